/*
 * Injects at the head of m_7203_ in the beyonddimensions NetedItem class. When the conditions
 * hold, it cancels the item's own handling for that use and returns a result built from the stack
 * in the hand.
 */
package com.calvaria.craftflow.mixin;

import com.calvaria.craftflow.server.WirelessMachineBinding;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.wintercogs.beyonddimensions.common.item.NetedItem", remap = false)
public abstract class BeyondNetedItemMixin {
    /**
     * remap = false, so the target class and method names are used exactly as written.
     */
    @Inject(method = "m_7203_", at = @At("HEAD"), cancellable = true)
    private void craftflow$suppressNativeBinding(
            Level level,
            Player player,
            InteractionHand hand,
            CallbackInfoReturnable<InteractionResultHolder<ItemStack>> cir
    ) {
        // The consume call is evaluated last, so short-circuiting runs it only for main-hand use
        // when f_46443_ is false.
        if (!level.f_46443_
                && hand == InteractionHand.MAIN_HAND
                && WirelessMachineBinding.consumeSuppressedBeyondUse(player)) {
            // Returns the stack currently in that hand, so the item is left as it was.
            cir.setReturnValue(InteractionResultHolder.m_19092_(
                    player.m_21120_(hand),
                    false
            ));
        }
    }
}
