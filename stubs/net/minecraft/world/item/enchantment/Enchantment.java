// Stand-in for Minecraft's Enchantment: only what CraftFlow calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public class Enchantment {
    private final String descriptionId;

    /** (host) an enchantment named by its translation key, e.g. "enchantment.minecraft.sharpness". */
    public Enchantment(String descriptionId) { this.descriptionId = descriptionId; }

    public String m_44704_() { return descriptionId; }
    /**
     * Plain number; Minecraft shows translated level numerals.
     */
    public Component m_44700_(int level) { return Component.m_237115_(descriptionId).m_130946_(" " + level); }
}
