// Stand-in for Forbidden Arcanus's ritual input: an ingredient and how many pedestals hold it (fields read by name).
package com.stal111.forbidden_arcanus.common.block.entity.forge.ritual;

import net.minecraft.world.item.crafting.Ingredient;

public class RitualInput {
    final Ingredient ingredient;
    final int amount;

    public RitualInput(Ingredient ingredient, int amount) { this.ingredient = ingredient; this.amount = amount; }
}
