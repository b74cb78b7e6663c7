// Stand-in for Youkai's Homecoming's DryingRackRecipe: only what CraftFlow reads.
package dev.xkmc.youkaishomecoming.content.pot.rack;

import dev.xkmc.youkaishomecoming.content.pot.base.BasePotRecipe;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class DryingRackRecipe extends BasePotRecipe {
    public DryingRackRecipe(ResourceLocation id, List<Ingredient> ingredients, ItemStack result, ItemStack container, int time) {
        super(id, ingredients, result, container, time);
    }
}
