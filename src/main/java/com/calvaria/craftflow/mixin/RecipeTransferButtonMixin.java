/*
 * Registers a recursive-crafting entry below JEI's recipe transfer button each time that button
 * draws, provided the shown recipe is a CraftingRecipe and both f_91074_ and f_91073_ are set. The
 * entry is an area plus a click callback added to BlueButtonPositions; this class never draws it
 * itself. RecipesGuiMixin clears that list at the start of each RecipesGui render, draws the
 * registered areas afterwards and dispatches clicks to them. The callback reads the remote-storage
 * state again when clicked and opens CraftQuantityScreen with the recipe id from m_6423_().
 */
package com.calvaria.craftflow.mixin;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.client.BlueButtonPositions;
import com.calvaria.craftflow.client.gui.CraftQuantityScreen;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.common.util.ImmutableRect2i;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

// ================================================================================
// JEI 兼容层：在 JEI 配方转移按钮正下方注册一个蓝色按钮（递归合成入口）。
//
// 注入点：
//   方法：RecipeTransferButton.draw()
//   位置：@At("TAIL") —— JEI 原逻辑执行完毕后注入
//
// 工作流程：
//   1. 按钮未初始化时跳过
//   2. 仅处理合成配方（CraftingRecipe）
//   3. 判断当前打开的容器是否为工作台/背包
//   4. 读取原按钮区域，在其下方登记蓝钮及点击回调
//
// 蓝钮的绘制与点击分发由 RecipesGuiMixin 负责。
// ================================================================================
@Mixin(targets = "mezz.jei.gui.recipes.RecipeTransferButton", remap = false)
public class RecipeTransferButtonMixin {

    @Unique
    private static final int C_FLAT_NORMAL = -13882322;
    @Unique
    private static final int C_FLAT_HOVER = -12961220;

    // JEI 内部的配方布局，包含当前配方
    @Shadow
    @Final
    private IRecipeLayoutDrawable<?> recipeLayout;

    // 快速转移的错误信息
    @Shadow
    private IRecipeTransferError recipeTransferError;

    // 按钮是否已完成初始化
    @Shadow
    private boolean initialized;

    /**
     * Runs after JEI's own draw has finished, so the button area read below is the one JEI just
     * used. Because the list is cleared at the start of each RecipesGui render, one entry is added
     * per visible transfer button on every frame rather than once.
     */
    @Inject(method = "draw", at = @At("TAIL"))
    private void craftflow$draw(GuiGraphics graphics, int mouseX, int mouseY,
                                float partialTick, CallbackInfo ci) {
        // 未初始化时不注册蓝钮
        if (!this.initialized) {
            // The area and layout of an uninitialized button are not used, so no entry is
            // registered until JEI marks it initialized.
            return;
        }
        // 仅处理合成配方
        if (!(this.recipeLayout.getRecipe() instanceof CraftingRecipe recipe)) return;

        Minecraft mc = Minecraft.m_91087_();
        // Both must be non-null before the container check, which dereferences f_91074_.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        // 判断容器类型和网格大小
        boolean isCraftingTable;
        int gridSize;
        // The container type picks the grid size: CraftingMenu gives 3, InventoryMenu gives 2, and
        // any other container gives 0 with the flag set to false.
        if (mc.f_91074_.f_36096_ instanceof CraftingMenu) {
            isCraftingTable = true;
            gridSize = 3;
        } else if (mc.f_91074_.f_36096_ instanceof InventoryMenu) {
            isCraftingTable = true;
            gridSize = 2;
        } else {
            isCraftingTable = false;
            gridSize = 0;
        }
        int[] dim = getRecipeGridSize(recipe);
        boolean canFitInGrid = isCraftingTable && dim[0] <= gridSize && dim[1] <= gridSize;

        // 刷新无线终端与 RS 网格状态缓存
        BlueButtonPositions.updateCache(mc);
        boolean hasWireless = BlueButtonPositions.hasWirelessCached();
        boolean rsGrid = BlueButtonPositions.isRsGridCached();
        boolean useRemoteStorage = hasWireless || rsGrid;

        // 蓝钮视觉位置：贴在原按钮正下方
        ImmutableRect2i btnArea = ((GuiIconToggleButtonAccessor) this).craftflow$getButton().getArea();
        int btnX = btnArea.getX();
        int btnY = btnArea.getY();
        int btnW = btnArea.getWidth();
        int btnH = btnArea.getHeight();

        // The entry keeps the original button's x, width and height and starts where it ends. For
        // example, a button at y=40 with height 12 gives an entry at y=52 that covers y 52 to 63.
        int blueBtnY = btnY + btnH;  // 紧贴原按钮下方

        // The callback captures mc and recipe only, so each click re-checks state through
        // BlueButtonPositions instead of using the hasWireless or rsGrid values from draw time.
        // The remote flag comes from shouldUseRemoteStorage, and the parent is whatever f_91080_
        // holds at the moment of the click.
        BlueButtonPositions.add(btnX, blueBtnY, btnW, btnH, () -> {
            // 点击时重新读取状态，避免远程状态变化后沿用旧值
            BlueButtonPositions.updateCache(mc);
            boolean curWireless = BlueButtonPositions.hasWirelessCached();
            boolean curUseRS = BlueButtonPositions.shouldUseRemoteStorage();
            Screen curParent = mc.f_91080_;
            // The parent is logged as "null" when f_91080_ is empty, so the log line itself never
            // throws.
            CraftFlow.LOGGER.info("[Flow] blue button clicked: recipe={}, rsCraft={}, parent={}",
                recipe.m_6423_(), curUseRS, curParent != null ? curParent.getClass().getSimpleName() : "null");
            CraftQuantityScreen.open(recipe.m_6423_(), curParent, curUseRS, curWireless);
        }, C_FLAT_NORMAL, C_FLAT_HOVER);
    }

    // ================================================================================
    // 获取配方的网格尺寸。
    //
    // 作用：用于判断当前配方是否放得下目标容器的合成网格。
    //
    // 返回值：int[2] = {width, height}。
    //
    // 逐条分析：
    //   - ShapedRecipe（有序配方）：直接取配方的宽和高。
    //   - 其他配方：统计非空材料数量。
    // ================================================================================
    private int[] getRecipeGridSize(CraftingRecipe recipe) {
        // For a shaped recipe the result is its two stored dimensions, {m_44220_(), m_44221_()}.
        if (recipe instanceof ShapedRecipe shaped) {
            return new int[]{shaped.m_44220_(), shaped.m_44221_()};
        }
        // 无序配方或其他类型：按 min(非空材料数, 3) x 1 近似处理
        int count = (int) recipe.m_7527_().stream()
                .filter(s -> !s.m_43947_()).count();
        return new int[]{Math.min(count, 3), 1};
    }
}
