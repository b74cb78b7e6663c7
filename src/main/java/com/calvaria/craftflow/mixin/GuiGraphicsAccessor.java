package com.calvaria.craftflow.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accesses the pose stack held by {@link GuiGraphics}.
 */
@Mixin(GuiGraphics.class)
public interface GuiGraphicsAccessor {
    /**
     * Exposes the private pose field so callers can reach the transform stack.
     */
    @Accessor("pose")
    PoseStack craftflow$getPose();
}
