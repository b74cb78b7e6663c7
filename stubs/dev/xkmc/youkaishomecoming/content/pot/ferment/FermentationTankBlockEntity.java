// Stand-in for Youkai's Homecoming's fermentation tank: items and one fluid tank (its capabilities). With the
// lid closed over a recipe's ingredients and fluid, it ferments on ticks, leaves the results and opens the lid.
package dev.xkmc.youkaishomecoming.content.pot.ferment;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.items.ItemStackHandler;

public class FermentationTankBlockEntity extends BlockEntity {
    private static final int CAPACITY = 4000;
    private final ItemStackHandler items = new ItemStackHandler(4);
    private FluidStack fluid = FluidStack.EMPTY;
    @Nullable
    private SimpleFermentationRecipe recipe;
    private int progress;

    private final IFluidHandler tank = new IFluidHandler() {
        public int getTanks() { return 1; }
        public FluidStack getFluidInTank(int tank) { return fluid; }

        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty() || (!fluid.isEmpty() && !fluid.isFluidEqual(resource))) return 0;
            int filled = Math.min(resource.getAmount(), CAPACITY - fluid.getAmount());
            if (action == FluidAction.EXECUTE && filled > 0) fluid = new FluidStack(resource.getFluid(), fluid.getAmount() + filled);
            return filled;
        }

        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (fluid.isEmpty() || !fluid.isFluidEqual(resource)) return FluidStack.EMPTY;
            int drained = Math.min(resource.getAmount(), fluid.getAmount());
            FluidStack out = new FluidStack(fluid.getFluid(), drained);
            if (action == FluidAction.EXECUTE) fluid = drained == fluid.getAmount() ? FluidStack.EMPTY : new FluidStack(fluid.getFluid(), fluid.getAmount() - drained);
            return out;
        }
    };

    public FermentationTankBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        if (cap == ForgeCapabilities.ITEM_HANDLER) return LazyOptional.of(() -> items).cast();
        if (cap == ForgeCapabilities.FLUID_HANDLER) return LazyOptional.of(() -> tank).cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void hostTick() {
        BlockState state = m_58900_();
        if (state.m_61143_(FermentationTankBlock.OPEN)) return;
        if (recipe == null) {
            progress = 0;
            recipe = m_58904_().m_7465_().m_44051_().stream().filter(SimpleFermentationRecipe.class::isInstance)
                    .map(SimpleFermentationRecipe.class::cast).filter(this::matches).findFirst().orElse(null);
            return;
        }
        if (++progress < recipe.time) return;
        for (int i = 0; i < items.getSlots(); i++) items.setStackInSlot(i, ItemStack.f_41583_);
        for (int i = 0; i < recipe.results.size() && i < items.getSlots(); i++) items.setStackInSlot(i, recipe.results.get(i).m_41777_());
        fluid = recipe.outputFluid.copy();
        recipe = null;
        m_58904_().m_7731_(m_58899_(), state.m_61124_(FermentationTankBlock.OPEN, true), 3);
        m_6596_();
    }

    private boolean matches(SimpleFermentationRecipe r) {
        boolean fluidOk = r.inputFluid.isEmpty() ? fluid.isEmpty()
                : fluid.isFluidEqual(r.inputFluid) && fluid.getAmount() >= r.inputFluid.getAmount();
        List<ItemStack> left = new ArrayList<>();
        for (int i = 0; i < items.getSlots(); i++) if (!items.getStackInSlot(i).m_41619_()) left.add(items.getStackInSlot(i));
        for (Ingredient ingredient : r.ingredients) {
            ItemStack hit = left.stream().filter(ingredient::test).findFirst().orElse(null);
            if (hit == null) return false;
            left.remove(hit);
        }
        return fluidOk && left.isEmpty();
    }
}
