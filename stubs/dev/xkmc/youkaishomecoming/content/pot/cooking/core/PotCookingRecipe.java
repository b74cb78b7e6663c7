// Stand-in for Youkai's Homecoming's PotCookingRecipe: only what CraftFlow reads.
package dev.xkmc.youkaishomecoming.content.pot.cooking.core;

import dev.xkmc.youkaishomecoming.content.pot.base.BasePotRecipe;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class PotCookingRecipe extends BasePotRecipe {
    public PotCookingRecipe(ResourceLocation id, List<Ingredient> ingredients, ItemStack result, ItemStack container, int time) {
        super(id, ingredients, result, container, time);
    }
}
