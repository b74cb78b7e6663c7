// Stand-in for Forbidden Arcanus's Ritual (a datapack registry entry): the fields CraftFlow reads by name.
package com.stal111.forbidden_arcanus.common.block.entity.forge.ritual;

import com.stal111.forbidden_arcanus.common.block.entity.forge.essence.EssencesDefinition;
import com.stal111.forbidden_arcanus.common.block.entity.forge.ritual.result.CreateItemResult;
import java.util.List;
import net.minecraft.world.item.crafting.Ingredient;

public class Ritual {
    final EssencesDefinition essences;
    final Ingredient mainIngredient;
    final List<RitualInput> inputs;
    final CreateItemResult result;
    final RitualRequirements requirements;

    public Ritual(List<RitualInput> inputs, Ingredient mainIngredient, CreateItemResult result,
                  EssencesDefinition essences, RitualRequirements requirements) {
        this.inputs = inputs; this.mainIngredient = mainIngredient; this.result = result;
        this.essences = essences; this.requirements = requirements;
    }
}
