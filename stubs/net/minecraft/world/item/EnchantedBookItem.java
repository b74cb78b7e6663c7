// Stand-in for Minecraft's EnchantedBookItem: only what CraftFlow calls (stores the enchantment in the book's tag).
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Item.Properties properties) { super(properties); }

    public static void m_41153_(ItemStack book, EnchantmentInstance instance) {
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", instance.f_44947_.m_44704_());
        entry.m_128405_("lvl", instance.f_44948_);
        ListTag list = book.m_41784_().m_128437_("StoredEnchantments", 10);
        // Appends duplicates; Minecraft keeps one per enchantment.
        list.add(entry);
        book.m_41784_().m_128365_("StoredEnchantments", list);
    }
}
