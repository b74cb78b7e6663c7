// Stand-in for Ars Nouveau's GlyphRecipe: only what CraftFlow reads (inputs, output, experience).
package com.hollingsworth.arsnouveau.common.crafting.recipes;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public class GlyphRecipe implements Recipe<Container> {
    public static final RecipeType<GlyphRecipe> TYPE = RecipeType.simple(new ResourceLocation("ars_nouveau", "glyph"));
    private final ResourceLocation id;
    public final List<Ingredient> inputs;
    public final ItemStack output;
    public final int exp;

    public GlyphRecipe(ResourceLocation id, List<Ingredient> inputs, ItemStack output, int exp) {
        this.id = id;
        this.inputs = inputs;
        this.output = output;
        this.exp = exp;
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return output.m_41777_(); }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
