// Stand-in for TACZ's GunSmithTableBlockEntity: only what CraftFlow calls.
package com.tacz.guns.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GunSmithTableBlockEntity extends BlockEntity {
    @Nullable
    private final ResourceLocation id;

    public GunSmithTableBlockEntity(BlockPos pos, BlockState state, @Nullable ResourceLocation id) {
        // Null block entity type here; TACZ passes its registered type.
        super(null, pos, state);
        this.id = id;
    }

    @Nullable
    public ResourceLocation getId() {
        return id;
    }
}
