// Stand-in for the Aether's AltarBlockEntity: only what CraftFlow calls (its fuel table; the host fills it).
package com.aetherteam.aether.blockentity;

import com.aetherteam.aether.recipe.recipes.item.EnchantingRecipe;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

public class AltarBlockEntity extends AbstractAetherFurnaceBlockEntity {
    private static final Map<Item, Integer> FUELS = new LinkedHashMap<>();

    public AltarBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, EnchantingRecipe.class, FUELS);
    }

    public static Map<Item, Integer> getEnchantingMap() {
        return FUELS;
    }
}
