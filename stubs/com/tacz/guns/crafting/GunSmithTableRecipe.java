// Stand-in for TACZ's GunSmithTableRecipe: only what CraftFlow calls.
package com.tacz.guns.crafting;

import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public class GunSmithTableRecipe implements Recipe<Container> {
    public static final RecipeType<GunSmithTableRecipe> TYPE = RecipeType.simple(new ResourceLocation("tacz", "gun_smith_table_crafting"));
    private final ResourceLocation id;
    private final ItemStack output;
    private final List<GunSmithTableIngredient> inputs;

    public GunSmithTableRecipe(ResourceLocation id, ItemStack output, List<GunSmithTableIngredient> inputs) {
        this.id = id;
        this.output = output;
        this.inputs = inputs;
    }

    public ItemStack getOutput() {
        return output;
    }

    public List<GunSmithTableIngredient> getInputs() {
        return inputs;
    }

    @Override
    public ResourceLocation m_6423_() {
        return id;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess access) {
        return output.m_41777_();
    }

    @Override
    public RecipeType<?> m_6671_() {
        return TYPE;
    }
}
