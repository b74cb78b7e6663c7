// Stand-in for Youkai's Homecoming's moka pot: inputs in slots 0-3, cup in slot 5, the drink in slot 6.
package dev.xkmc.youkaishomecoming.content.pot.moka;

import dev.xkmc.youkaishomecoming.content.pot.base.BasePotBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class MokaMakerBlockEntity extends BasePotBlockEntity {
    public MokaMakerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state, 7);
    }

    @Override
    public void hostTick() {
        cook(MokaRecipe.class, 0, 3, 5, 6);
    }
}
