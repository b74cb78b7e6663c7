// Stand-in for Youkai's Homecoming's steamer: food in its slots, the steamed food ends up in slot 0.
package dev.xkmc.youkaishomecoming.content.pot.steamer;

import dev.xkmc.youkaishomecoming.content.pot.base.BasePotBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SteamerBlockEntity extends BasePotBlockEntity {
    public SteamerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 4);
    }

    @Override
    public void hostTick() {
        cook(SteamingRecipe.class, 0, items.getSlots() - 1, -1, 0);
    }
}
