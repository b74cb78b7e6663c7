/*
 * Draws and handles input for the entries that RecipeTransferButtonMixin registers on JEI's
 * recipes screen. At the start of each m_88315_ render the entry list is cleared and the
 * remote-storage cache refreshed, so only entries added during that render remain. At the end of
 * the render every entry is drawn with a "+" label, and a tooltip appears when the mouse is over
 * one. A left press inside an entry runs its callback and stops JEI from handling it, and a left
 * release there is swallowed too. Closing the screen clears the entries, the cache and
 * CraftingPlanScreen's pending state.
 */
package com.calvaria.craftflow.mixin;

import com.calvaria.craftflow.client.BlueButtonPositions;
import com.calvaria.craftflow.client.gui.CraftingPlanScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "mezz.jei.gui.recipes.RecipesGui", remap = false)
public class RecipesGuiMixin {

    @Unique
    private static final int C_BTN = -16087809;
    @Unique
    private static final int C_BTN_H = -12542721;
    @Unique
    private static final int C_TXT = -4990977;
    @Unique
    private static final int C_TXT_H = -1;

    /**
     * Clearing first is what keeps the list from growing across frames, because every transfer
     * button adds its entry again during this render.
     */
    @Inject(method = "m_88315_", at = @At("HEAD"))
    private void craftflow$beforeRender(GuiGraphics graphics, int mouseX, int mouseY, float pt, CallbackInfo ci) {
        BlueButtonPositions.clear();
        BlueButtonPositions.updateCache(Minecraft.m_91087_());
    }

    /**
     * Runs after JEI has drawn everything, so the entries are painted on top of JEI's own widgets.
     */
    @Inject(method = "m_88315_", at = @At("TAIL"))
    private void craftflow$afterRender(GuiGraphics graphics, int mouseX, int mouseY, float pt, CallbackInfo ci) {
        Font font = Minecraft.m_91087_().f_91062_;
        List<int[]> all = BlueButtonPositions.getAll();
        for (int i = 0; i < all.size(); i++) {
            int[] btn = all.get(i);
            int bx = btn[0], by = btn[1], bw = btn[2], bh = btn[3];

            // The bounds are half-open. With bx=10 and bw=20, x values 10 to 29 count as hovered
            // and 30 does not.
            boolean isHovered = mouseX >= bx && mouseX < bx + bw
                    && mouseY >= by && mouseY < by + bh;

            int bg = isHovered ? C_BTN_H : C_BTN;
            graphics.m_280509_(bx, by, bx + bw, by + bh, bg);
            int innerColor = isHovered ? -14975026 : -16295267;
            // The second rectangle is inset by 1 on every side, so a 1-pixel ring of bg stays
            // visible around innerColor. The inner value also switches with hover.
            graphics.m_280509_(bx + 1, by + 1, bx + bw - 1, by + bh - 1, innerColor);

            int tx = bx + bw / 2;
            // Vertically offsets the label by half of (bh - 8). For bh=20 that is by + 6, while tx
            // is the horizontal middle of the entry.
            int ty = by + (bh - 8) / 2;
            graphics.m_280137_(font, "+", tx, ty, isHovered ? C_TXT_H : C_TXT);
        }

        // A negative index means no entry is under the mouse. The tooltip is drawn after the loop
        // so it sits above every entry.
        int hoverIdx = BlueButtonPositions.hitTestIndex(mouseX, mouseY);
        if (hoverIdx >= 0) {
            graphics.m_280557_(font,
                    Component.m_237115_("tooltip.craftflow.recursive_crafting"),
                    mouseX, mouseY);
        }
    }

    /**
     * Only button 0 is handled. Setting the return value to true cancels JEI's own m_6375_, so a
     * click on an entry cannot also reach the transfer button or recipe area beneath it.
     */
    @Inject(method = "m_6375_", at = @At("HEAD"), cancellable = true)
    private void craftflow$onMouseClicked(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (button == 0) {
            int idx = BlueButtonPositions.hitTestIndex(mouseX, mouseY);
            if (idx >= 0) {
                BlueButtonPositions.triggerClick(idx);
                cir.setReturnValue(true);
            }
        }
    }

    /**
     * Clearing here stops entries and callbacks from a closed screen from being hit-tested later.
     * The pending plan state is dropped at the same time.
     */
    @Inject(method = "m_7379_", at = @At("HEAD"))
    private void craftflow$onClose(CallbackInfo ci) {
        BlueButtonPositions.clear();
        BlueButtonPositions.invalidateCache();
        CraftingPlanScreen.clearPendingState();
    }

    /**
     * The release is consumed only when the matching area is hit, so JEI still receives releases
     * everywhere else.
     */
    @Inject(method = "m_6348_", at = @At("HEAD"), cancellable = true)
    private void craftflow$onMouseReleased(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (button == 0) {
            int idx = BlueButtonPositions.hitTestIndex(mouseX, mouseY);
            if (idx >= 0) {
                cir.setReturnValue(true);  // 蓝钮区域内的释放事件不再交给 JEI
            }
        }
    }
}
