// Stand-in for Youkai's Homecoming pot machines: an item handler (also its ITEM_HANDLER capability), a heat
// flag the host sets, and plain recipe cooking on ticks.
package dev.xkmc.youkaishomecoming.content.pot.base;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

public abstract class BasePotBlockEntity extends BlockEntity {
    protected final ItemStackHandler items;
    public boolean heated = true;
    private int progress;

    protected BasePotBlockEntity(BlockPos pos, BlockState state, int slots) {
        super(null, pos, state);
        items = new ItemStackHandler(slots);
    }

    public boolean isHeated() {
        return heated;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> items).cast() : super.getCapability(cap, side);
    }

    /** Cooks once slots [from, to] (and the container slot, if any) hold a recipe of this type; the result goes to out. */
    protected void cook(Class<? extends BasePotRecipe> type, int from, int to, int containerSlot, int out) {
        if (!isHeated() || (out > to && !items.getStackInSlot(out).m_41619_())) return;
        List<ItemStack> inputs = new ArrayList<>();
        for (int i = from; i <= to; i++) inputs.add(items.getStackInSlot(i));
        ItemStack container = containerSlot < 0 ? ItemStack.f_41583_ : items.getStackInSlot(containerSlot);
        BasePotRecipe recipe = m_58904_().m_7465_().m_44051_().stream().filter(type::isInstance).map(BasePotRecipe.class::cast)
                .filter(r -> r.matchesItems(inputs) && (containerSlot < 0 || ItemStack.m_41656_(r.getContainer(), container)))
                .findFirst().orElse(null);
        if (recipe == null) { progress = 0; return; }
        if (++progress < recipe.time()) return;
        progress = 0;
        for (int i = from; i <= to; i++) items.setStackInSlot(i, ItemStack.f_41583_);
        if (containerSlot >= 0) items.setStackInSlot(containerSlot, ItemStack.f_41583_);
        items.setStackInSlot(out, recipe.m_8043_(null));
        m_6596_();
    }
}
