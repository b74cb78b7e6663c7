// Stand-in for Farmer's Delight's CookingPotBlockEntity: cooks slots 0-5 into a meal while heated from below.
package vectorwing.farmersdelight.common.block.entity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

import vectorwing.farmersdelight.common.crafting.CookingPotRecipe;

/** Slots: 0-5 ingredients, 6 meal, 7 container, 8 served output. */
public class CookingPotBlockEntity extends BlockEntity {
    private final ItemStackHandler inventory = new ItemStackHandler(9);
    private int cookTime;

    /**
     * The block entity type passed to super is null here, whereas Farmer's Delight passes its
     * registered cooking pot type.
     */
    public CookingPotBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public ItemStackHandler getInventory() { return inventory; }

    /** Heated when a lit campfire-style block stands right below. */
    public boolean isHeated() {
        Level level = m_58904_();
        if (level == null) return false;
        BlockState below = level.m_8055_(m_58899_().m_7918_(0, -1, 0));
        // This stub reads only this one property of the block below, whereas Farmer's Delight also
        // counts tagged heat sources and heat conducted through tagged blocks.
        return below.m_61138_(CampfireBlock.f_51227_) && below.m_61143_(CampfireBlock.f_51227_);
    }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // Every side, and null, gets the whole nine-slot inventory here, whereas Farmer's Delight
        // hands out separate input and output handlers by side.
        return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> inventory).cast() : LazyOptional.empty();
    }

    @Override public void hostTick() {
        Level level = m_58904_();
        CookingPotRecipe recipe = level == null || level.m_5776_() || !isHeated() ? null : recipe(level);
        // Any stack in slot 6 or 8 stops cooking here, whereas Farmer's Delight keeps adding
        // matching meals up to the stack limit.
        if (recipe == null || !inventory.getStackInSlot(6).m_41619_() || !inventory.getStackInSlot(8).m_41619_()) {
            cookTime = 0;
            return;
        }
        if (++cookTime < recipe.getCookTime()) return;
        cookTime = 0;
        for (int slot = 0; slot < 6; slot++) inventory.extractItem(slot, 1, false);
        ItemStack meal = recipe.m_8043_(level.m_9598_()).m_41777_();
        ItemStack container = recipe.getOutputContainer();
        boolean served = container.m_41619_() || ItemStack.m_41656_(inventory.getStackInSlot(7), container);
        if (served && !container.m_41619_()) inventory.extractItem(7, 1, false);
        inventory.setStackInSlot(served ? 8 : 6, meal);
        m_6596_();
    }

    /** The recipe whose every ingredient takes one distinct non-empty input slot, with no slot left over. */
    @Nullable
    private CookingPotRecipe recipe(Level level) {
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            if (!(recipe instanceof CookingPotRecipe pot)) continue;
            List<ItemStack> left = new ArrayList<>();
            for (int slot = 0; slot < 6; slot++) if (!inventory.getStackInSlot(slot).m_41619_()) left.add(inventory.getStackInSlot(slot));
            boolean all = !left.isEmpty();
            for (Ingredient ingredient : pot.m_7527_()) {
                ItemStack match = left.stream().filter(ingredient).findFirst().orElse(null);
                if (match == null) { all = false; break; }
                left.remove(match);
            }
            if (all && left.isEmpty()) return pot;
        }
        return null;
    }
}
