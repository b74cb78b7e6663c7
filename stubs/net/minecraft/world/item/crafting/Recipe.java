// Stand-in for Minecraft's Recipe: only what CraftFlow calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
    ResourceLocation m_6423_();
    ItemStack m_8043_(RegistryAccess registryAccess);
    RecipeType<?> m_6671_();

    default ResourceLocation getId() { return m_6423_(); }
    default NonNullList<Ingredient> m_7527_() { return NonNullList.m_122779_(); }
    /**
     * Minecraft's Recipe gives matches and assemble no body; here matches defaults to false and
     * assemble to a copy of the result.
     */
    default boolean m_5818_(C container, Level level) { return false; }
    default ItemStack m_5874_(C container, RegistryAccess registryAccess) { return m_8043_(registryAccess).m_41777_(); }

    default NonNullList<ItemStack> m_7457_(C container) {
        NonNullList<ItemStack> remaining = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < remaining.size(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (stack.hasCraftingRemainingItem()) remaining.set(i, stack.getCraftingRemainingItem());
        }
        return remaining;
    }
}
