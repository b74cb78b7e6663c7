// Stand-in for Ars Nouveau's ImbuementRecipe: only what CraftFlow reads, plus the chamber's match.
package com.hollingsworth.arsnouveau.common.crafting.recipes;

import com.hollingsworth.arsnouveau.common.block.tile.ArcanePedestalTile;
import com.hollingsworth.arsnouveau.common.block.tile.ImbuementTile;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public class ImbuementRecipe implements Recipe<Container> {
    public static final RecipeType<ImbuementRecipe> TYPE = RecipeType.simple(new ResourceLocation("ars_nouveau", "imbuement"));
    private final ResourceLocation id;
    public final Ingredient input;
    public final List<Ingredient> pedestalItems;
    public final ItemStack output;

    public ImbuementRecipe(ResourceLocation id, Ingredient input, List<Ingredient> pedestalItems, ItemStack output) {
        this.id = id;
        this.input = input;
        this.pedestalItems = pedestalItems;
        this.output = output;
    }

    public boolean isMatch(ImbuementTile tile) {
        return input.test(tile.m_8020_(0)) && ArcanePedestalTile.matchAll(pedestalItems, tile.pedestalStacks());
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return output.m_41777_(); }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
