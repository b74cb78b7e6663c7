// Stand-in for Minecraft's AbstractFurnaceBlockEntity: cooks slot 0 into slot 2 on ticks while fuel from slot 1 burns.
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class AbstractFurnaceBlockEntity extends BlockEntity implements Container {
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(3, ItemStack.f_41583_);
    private final RecipeType<?> recipeType;
    private int litTime;
    private int cookingProgress;

    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state, RecipeType<?> recipeType) {
        super(null, pos, state);
        this.recipeType = recipeType;
    }

    /** getFuel: burn ticks of each fuel item that is registered. */
    public static Map<Item, Integer> m_58423_() {
        // Holds only eight fuels; Minecraft's table also covers the log and plank tags and many
        // other items.
        Map<Item, Integer> fuels = new LinkedHashMap<>();
        String[] ids = {"lava_bucket", "coal_block", "blaze_rod", "coal", "charcoal", "oak_log", "oak_planks", "stick"};
        int[] ticks = {20000, 16000, 2400, 1600, 1600, 300, 300, 100};
        for (int i = 0; i < ids.length; i++) {
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation("minecraft", ids[i]));
            if (item != null && ForgeRegistries.ITEMS.containsKey(new ResourceLocation("minecraft", ids[i]))) fuels.put(item, ticks[i]);
        }
        return fuels;
    }

    @Override public int m_6643_() { return items.size(); }
    @Override public ItemStack m_8020_(int slot) { return items.get(slot); }
    /**
     * Unlike Minecraft, putting a different item in the input slot does not reset cooking
     * progress.
     */
    @Override public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); }

    @Override public void hostTick() {
        Level level = m_58904_();
        if (level == null || level.m_5776_()) return;
        boolean wasLit = litTime > 0;
        if (litTime > 0) litTime--;
        AbstractCookingRecipe recipe = items.get(0).m_41619_() ? null : recipe(level);
        ItemStack result = recipe == null ? ItemStack.f_41583_ : recipe.m_8043_(level.m_9598_());
        ItemStack out = items.get(2);
        boolean canCook = !result.m_41619_() && (out.m_41619_()
                || ItemStack.m_150942_(out, result) && out.m_41613_() + result.m_41613_() <= out.m_41741_());
        if (litTime <= 0 && canCook) {
            Integer burn = m_58423_().get(items.get(1).m_41720_());
            if (burn != null && !items.get(1).m_41619_()) {
                litTime = burn;
                // Fuel only shrinks; Minecraft leaves an empty bucket after burning a lava bucket.
                items.get(1).m_41774_(1);
            }
        }
        if (litTime > 0 && canCook) {
            if (++cookingProgress >= recipe.m_43753_()) {
                cookingProgress = 0;
                if (out.m_41619_()) items.set(2, result.m_41777_()); else out.m_41769_(result.m_41613_());
                items.get(0).m_41774_(1);
            }
        } else {
            // Progress resets at once; in Minecraft an unlit furnace lowers it by two per tick.
            cookingProgress = 0;
        }
        BlockState state = m_58900_();
        if (wasLit != litTime > 0 && state.m_61138_(AbstractFurnaceBlock.f_48684_)) {
            level.m_7731_(m_58899_(), state.m_61124_(AbstractFurnaceBlock.f_48684_, litTime > 0), 3);
        }
    }

    private AbstractCookingRecipe recipe(Level level) {
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            if (recipe.m_6671_() == recipeType && recipe instanceof AbstractCookingRecipe cooking && cooking.m_5818_(this, level)) return cooking;
        }
        return null;
    }
}
