// Stand-in for the Aether's furnace-like machines: slot 0 input, 1 fuel, 2 result; burns fuel from its own
// table and cooks its own recipe class on ticks.
package com.aetherteam.aether.blockentity;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractAetherFurnaceBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(3, ItemStack.f_41583_);
    private final Class<? extends AbstractCookingRecipe> recipeClass;
    private final Map<Item, Integer> fuels;
    private int litTime, progress;

    protected AbstractAetherFurnaceBlockEntity(BlockPos pos, BlockState state, Class<? extends AbstractCookingRecipe> recipeClass, Map<Item, Integer> fuels) {
        super(null, pos, state);
        this.recipeClass = recipeClass;
        this.fuels = fuels;
    }

    @Override public int m_6643_() { return 3; }
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }
    @Override public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); }

    @Override
    public void hostTick() {
        if (litTime > 0) litTime--;
        SimpleContainer input = new SimpleContainer(items.get(0).m_255036_(1));
        AbstractCookingRecipe recipe = items.get(0).m_41619_() ? null : m_58904_().m_7465_().m_44051_().stream()
                .filter(recipeClass::isInstance).map(AbstractCookingRecipe.class::cast)
                .filter(r -> r.m_5818_(input, m_58904_())).findFirst().orElse(null);
        if (recipe == null) { progress = 0; return; }
        ItemStack result = recipe.m_5874_(input, m_58904_().m_9598_());
        ItemStack out = items.get(2);
        if (!out.m_41619_() && (!ItemStack.m_150942_(out, result) || out.m_41613_() + result.m_41613_() > out.m_41741_())) return;
        if (litTime <= 0) {
            Integer burn = fuels.get(items.get(1).m_41720_());
            // An unlit stub keeps its progress when no fuel is left, while vanilla furnace ticks,
            // which the Aether's machines use, take two off cooking progress each unlit tick.
            if (items.get(1).m_41619_() || burn == null) return;
            litTime = burn;
            items.get(1).m_41774_(1);
        }
        if (++progress < recipe.m_43753_()) return;
        progress = 0;
        if (out.m_41619_()) items.set(2, result); else out.m_41769_(result.m_41613_());
        items.get(0).m_41774_(1);
        m_6596_();
    }
}
