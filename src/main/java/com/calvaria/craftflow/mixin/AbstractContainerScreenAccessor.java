/*
 * Mixin accessor that exposes AbstractContainerScreen's leftPos and topPos fields as getters on
 * any screen cast to this interface.
 */
package com.calvaria.craftflow.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    @Accessor("leftPos")
    int craftflow$getLeftPos();

    @Accessor("topPos")
    int craftflow$getTopPos();
}
