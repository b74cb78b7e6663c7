// Stand-in for the Aether's AltarRepairRecipe: an altar recipe whose result is the damaged input, repaired.
package com.aetherteam.aether.recipe.recipes.item;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class AltarRepairRecipe extends EnchantingRecipe {
    public AltarRepairRecipe(ResourceLocation id, Ingredient ingredient, int cookingTime) {
        super(id, ingredient, ingredient.m_43908_().length == 0 ? ItemStack.f_41583_ : ingredient.m_43908_()[0].m_41777_(), cookingTime);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        ItemStack repaired = container.m_8020_(0).m_255036_(1);
        repaired.m_41721_(0);
        return repaired;
    }
}
