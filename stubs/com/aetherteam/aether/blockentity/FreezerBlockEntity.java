// Stand-in for the Aether's FreezerBlockEntity: only what CraftFlow calls (its fuel table; the host fills it).
package com.aetherteam.aether.blockentity;

import com.aetherteam.aether.recipe.recipes.item.FreezingRecipe;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public class FreezerBlockEntity extends AbstractAetherFurnaceBlockEntity {
    private static final Map<Item, Integer> FUELS = new LinkedHashMap<>();

    public FreezerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, FreezingRecipe.class, FUELS);
    }

    public static Map<Item, Integer> getFreezingMap() {
        return FUELS;
    }
}
