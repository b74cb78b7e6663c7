// Stand-in for Wizards Reborn's ArcaneEnchantment: only what CraftFlow calls.
package mod.maxbogomol.wizards_reborn.api.arcaneenchantment;

import net.minecraft.network.chat.Component;

public class ArcaneEnchantment {
    private final String id;

    public ArcaneEnchantment(String id) { this.id = id; }

    public Component getFullname(int level) {
        return Component.m_237115_("arcane_enchantment." + id.replace(':', '.')).m_130946_(" " + level);
    }
}
