// Stand-in for Wizards Reborn's ArcanePedestalBlockEntity: only what CraftFlow calls. One slot, also offered as the item-handler capability.
package mod.maxbogomol.wizards_reborn.common.block.arcane_pedestal;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.wrapper.InvWrapper;

public class ArcanePedestalBlockEntity extends BlockEntity {
    private final SimpleContainer itemHandler = new SimpleContainer(1);
    private final InvWrapper wrapper = new InvWrapper(itemHandler);

    public ArcanePedestalBlockEntity(BlockPos pos, BlockState state) { super(null, pos, state); }

    public Container getItemHandler() { return itemHandler; }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> wrapper).cast() : super.getCapability(cap, side);
    }
}
