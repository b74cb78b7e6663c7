package com.calvaria.craftflow.mixin;

import mezz.jei.gui.elements.GuiIconButton;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accesses the {@link GuiIconButton} held in the {@code button} field of JEI's
 * {@code GuiIconToggleButton}, targeted by class name.
 */
@Mixin(targets = "mezz.jei.gui.elements.GuiIconToggleButton", remap = false)
public interface GuiIconToggleButtonAccessor {
    /**
     * Reads JEI's private button field on the toggle button, which is targeted by class name
     * rather than by type.
     */
    @Accessor("button")
    GuiIconButton craftflow$getButton();
}
