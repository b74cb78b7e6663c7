// Stand-in for Minecraft's BlockEntity: position, level, state and (Forge) capabilities.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public class BlockEntity implements ICapabilityProvider {
    @Nullable private final BlockEntityType<?> type;
    protected final BlockPos f_58858_;
    @Nullable protected Level f_58857_;
    private BlockState blockState;
    private boolean removed;

    public BlockEntity(@Nullable BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos.m_7949_();
        this.blockState = state;
    }

    public BlockPos m_58899_() { return f_58858_; }
    @Nullable public Level m_58904_() { return f_58857_; }
    @Nullable public Level getLevel() { return f_58857_; }
    public void m_142339_(Level level) { this.f_58857_ = level; }
    public BlockState m_58900_() { return blockState; }
    public void m_155250_(BlockState state) { this.blockState = state; }
    public void m_6596_() {}
    public boolean m_58901_() { return removed; }
    public void m_7651_() { removed = true; }

    /** (host) one game tick of this block entity; a machine stand-in does its work here. */
    public void hostTick() {}

    /**
     * Always empty in this stub, while Forge's block entity also returns capabilities that other
     * code has attached to it.
     */
    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) { return LazyOptional.empty(); }
}
