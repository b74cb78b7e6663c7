/*
 * Records which recipe id produced each altar recipe wrapper that the maid mod builds for JEI. The
 * hook runs at the end of the lambda inside AltarRecipeMaker.getAltarRecipes that receives the
 * recipe's path, inputs, output, level and description together with the shared wrapper list. It
 * stores the list's current last wrapper in TouhouMaidAltarRecipeIds against recipePath.
 */
package com.calvaria.craftflow.mixin;

import com.github.tartaricacid.touhoulittlemaid.compat.jei.altar.AltarRecipeMaker;
import com.github.tartaricacid.touhoulittlemaid.compat.jei.altar.AltarRecipeWrapper;
import com.calvaria.craftflow.client.TouhouMaidAltarRecipeIds;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AltarRecipeMaker.class, remap = false)
public abstract class TouhouMaidAltarRecipeMakerMixin {
    /**
     * The target is the generated lambda name, so the parameter list must match that lambda
     * exactly for the injection to apply.
     */
    @Inject(method = "lambda$getAltarRecipes$2", at = @At("TAIL"), remap = false)
    private static void craftflow$captureRecipeId(List<AltarRecipeWrapper> recipes, ResourceLocation recipePath,
                                                  NonNullList<Ingredient> inputs, ItemStack output, float level,
                                                  String description, CallbackInfo ci) {
        // The empty check keeps get(size - 1) from reading index -1. The pairing relies on the
        // last element being the wrapper for this recipePath when the lambda returns.
        if (!recipes.isEmpty()) {
            TouhouMaidAltarRecipeIds.put(recipes.get(recipes.size() - 1), recipePath);
        }
    }
}
