// Stand-in for Goety's RitualRecipe: only what CraftFlow calls.
package com.Polarice3.Goety.common.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/** Dark altar ritual: activation item on the altar, ingredients on pedestals, souls per second for duration seconds. */
public class RitualRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    private final String craftType;
    private final Ingredient activationItem;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;
    private final int soulCost;
    private final int duration;
    private final String research;
    public EntityType<?> entityToSummon, entityToConvert, entityToConvertInto;
    public boolean sacrifice;

    public RitualRecipe(ResourceLocation id, String craftType, Ingredient activationItem, NonNullList<Ingredient> ingredients,
                        ItemStack result, int soulCost, int duration, String research) {
        this.id = id;
        this.craftType = craftType;
        this.activationItem = activationItem;
        this.ingredients = ingredients;
        this.result = result;
        this.soulCost = soulCost;
        this.duration = duration;
        this.research = research;
    }

    public Ingredient getActivationItem() { return activationItem; }
    public String getCraftType() { return craftType; }
    /** Souls drawn per second. */
    public int getSoulCost() { return soulCost; }
    /** In seconds. */
    public int getDuration() { return duration; }
    public String getResearch() { return research; }
    public boolean isSummoning() { return entityToSummon != null; }
    public EntityType<?> getEntityToSummon() { return entityToSummon; }
    public boolean isConversion() { return entityToConvert != null && entityToConvertInto != null; }
    public EntityType<?> getEntityToConvert() { return entityToConvert; }
    public EntityType<?> getEntityToConvertInto() { return entityToConvertInto; }
    public boolean requiresSacrifice() { return sacrifice; }

    @Override public NonNullList<Ingredient> m_7527_() { return ingredients; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public RecipeType<?> m_6671_() { return ModRecipeSerializer.RITUAL_TYPE.get(); }
}
