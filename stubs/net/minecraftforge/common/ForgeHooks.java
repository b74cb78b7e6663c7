// Stand-in for Forge's ForgeHooks: only what CraftFlow calls. Burn times come from the vanilla furnace fuel table.
package net.minecraftforge.common;

import javax.annotation.Nullable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

public final class ForgeHooks {
    private ForgeHooks() {}
    private static final ThreadLocal<net.minecraft.world.entity.player.Player> CRAFTING_PLAYER = new ThreadLocal<>();
    public static void setCraftingPlayer(@Nullable net.minecraft.world.entity.player.Player player) { CRAFTING_PLAYER.set(player); }

    /**
     * Skips Forge's per-item burn time and fuel event.
     */
    public static int getBurnTime(ItemStack stack, @Nullable RecipeType<?> recipeType) {
        return stack.m_41619_() ? 0 : AbstractFurnaceBlockEntity.m_58423_().getOrDefault(stack.m_41720_(), 0);
    }
}
