/*
 * Adds a blue button beside JEI recipe layouts whose recipes a CraftFlow integration can handle,
 * right after JEI has drawn them. For each layout on the page it runs checks in a fixed order: the
 * gem-cutting id lookup, the maid-altar and wishing-fountain wrappers, the ritual class name,
 * market entries, and then integration tests on plain Recipe objects. The first check that yields
 * a recipe id registers a button with BlueButtonPositions, aligned under JEI's transfer button or
 * near the layout's right edge. On click, the button refreshes the cached storage flags and then
 * either opens CraftQuantityScreen or stores a pending parent in CraftingPlanScreen and sends a
 * PreviewRequestPayload to the server.
 */
package com.calvaria.craftflow.mixin;

import com.github.tartaricacid.touhoulittlemaid.compat.jei.altar.AltarRecipeWrapper;
import com.github.tartaricacid.touhoulittlemaid.crafting.AltarRecipe;
import com.github.tartaricacid.touhoulittlemaid.init.InitRecipes;
import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.client.BlueButtonPositions;
import com.calvaria.craftflow.client.TouhouMaidAltarRecipeIds;
import com.calvaria.craftflow.client.WishingFountainRecipeIds;
import com.calvaria.craftflow.client.gui.CraftQuantityScreen;
import com.calvaria.craftflow.client.gui.CraftingPlanScreen;
import com.calvaria.craftflow.config.CraftFlowConfig;
import com.calvaria.craftflow.network.PreviewRequestPayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;
import com.calvaria.craftflow.server.AetherAltarIntegration;
import com.calvaria.craftflow.server.AetherFreezerIntegration;
import com.calvaria.craftflow.server.ApotheosisGemCuttingIntegration;
import com.calvaria.craftflow.server.ArsNouveauIntegration;
import com.calvaria.craftflow.server.BasicProcessingIntegration;
import com.calvaria.craftflow.server.CookingIntegration;
import com.calvaria.craftflow.server.CrockPotIntegration;
import com.calvaria.craftflow.server.CrystalInfusionIntegration;
import com.calvaria.craftflow.server.CuttingBoardIntegration;
import com.calvaria.craftflow.server.EidolonCrucibleIntegration;
import com.calvaria.craftflow.server.EidolonWorktableIntegration;
import com.calvaria.craftflow.server.FarmingForBlockheadsIntegration;
import com.calvaria.craftflow.server.ForgeRitualIntegration;
import com.calvaria.craftflow.server.GoetyCursedInfuserIntegration;
import com.calvaria.craftflow.server.GoetyIntegration;
import com.calvaria.craftflow.server.ImmortalersDelightIntegration;
import com.calvaria.craftflow.server.MalumIntegration;
import com.calvaria.craftflow.server.MalumRunicWorkbenchIntegration;
import com.calvaria.craftflow.server.MalumSpiritCrucibleIntegration;
import com.calvaria.craftflow.server.MalumWeepingWellIntegration;
import com.calvaria.craftflow.server.ProcessingRecipeIntegration;
import com.calvaria.craftflow.server.TaczIntegration;
import com.calvaria.craftflow.server.TerraCurioIntegration;
import com.calvaria.craftflow.server.TouhouMaidAltarIntegration;
import com.calvaria.craftflow.server.WissenCrystallizerIntegration;
import com.calvaria.craftflow.server.WizardsRebornIntegration;
import com.calvaria.craftflow.server.YoukaiFermentationIntegration;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.common.util.ImmutableRect2i;
import mezz.jei.gui.recipes.RecipeLayoutWithButtons;
import mezz.jei.gui.recipes.RecipeTransferButton;

import net.blay09.mods.farmingforblockheads.api.IMarketEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraftforge.network.PacketDistributor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 在 RecipeGuiLayouts.draw() 结束后为支持的配方登记蓝按钮，
 * 并将其位置注册到 {@link BlueButtonPositions}
 */
@Mixin(targets = "mezz.jei.gui.recipes.RecipeGuiLayouts", remap = false)
public class RecipeGuiLayoutsMixin {

    /**
     * JEI's list of the layouts on the current page, each paired with its buttons; it is read
     * after JEI's draw has finished with it for this frame.
     */
    @Shadow private List<RecipeLayoutWithButtons<?>> recipeLayoutsWithButtons;

    /**
     * Matched exactly against getClass().getName(), so a subclass of the ritual class gets no
     * button.
     */
    @Unique
    private static final String FA_RITUAL_CLASS = "com.stal111.forbidden_arcanus.common.block.entity.forge.ritual.Ritual";
    /**
     * Every blue button is 13 by 13; MARGIN is the gap kept from the region's edge, used only by
     * the fallback placement.
     */
    @Unique
    private static final int BTN_W = 13, BTN_H = 13, MARGIN = 2;
    /**
     * ARGB fills with full alpha, passed to BlueButtonPositions.add as the normal and hovered
     * colours of every button registered here.
     */
    @Unique
    private static final int C_FLAT_NORMAL=0xFF2C2C2E, C_FLAT_HOVER=0xFF3A3A3C;

    /**
     * Injected at TAIL, so JEI has already laid out this frame's recipes and transfer buttons
     * before their areas are read; the returned Optional is left untouched.
     */
    @Inject(
            method = "draw",
            at = @At("TAIL")
    )
    private void craftflow$drawSpecialButtons(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            CallbackInfoReturnable<Optional<IRecipeLayoutDrawable<?>>> cir
    ) {
        // recipeLayoutsWithButtons 为 null 时跳过
        if (this.recipeLayoutsWithButtons == null) return;
        
        // The ritual lookup and the maid fallback both read mc.f_91073_, so the whole pass is
        // skipped while either field is null.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;

        // Each layout is handled on its own, and a `continue` in any branch ends the checks for
        // that layout only.
        for (RecipeLayoutWithButtons<?> lwb : this.recipeLayoutsWithButtons) {
            try {
                IRecipeLayoutDrawable<?> drawable = lwb.recipeLayout();
                Object recipeRaw = drawable.getRecipe();
                // Compared by string so the ritual class is never loaded when that mod is absent.
                String className = recipeRaw.getClass().getName();

                // Apotheosis 宝石切割 —— 获取 ResourceLocation
                try {
                    // Returns non-null only for recipes this integration recognises; if its
                    // classes cannot be linked, the catch below lets the layout fall through to
                    // the later checks.
                    ResourceLocation apotheosisRl =
                            ApotheosisGemCuttingIntegration.getJeiRecipeId(recipeRaw);
                    if (apotheosisRl != null) {
                        int[] pos = transferButtonAlignedPosition(lwb, drawable);
                        // The lambda runs at click time, not draw time: updateCache must run first
                        // so that hasWirelessCached and shouldUseRemoteStorage return fresh
                        // values, and mc.f_91080_ is read as the parent screen at that moment.
                        BlueButtonPositions.add(pos[0], pos[1], BTN_W, BTN_H, () -> {
                            BlueButtonPositions.updateCache(mc);
                            boolean wirelessAvailable = BlueButtonPositions.hasWirelessCached();
                            boolean rsAvailable = BlueButtonPositions.shouldUseRemoteStorage();
                            CraftQuantityScreen.open(apotheosisRl, mc.f_91080_,
                                    rsAvailable,
                                    wirelessAvailable);
                        }, C_FLAT_NORMAL, C_FLAT_HOVER);
                        // The first branch that registers a button wins, so a layout never gets
                        // two blue buttons from this loop.
                        continue;
                    }
                } catch (NoClassDefFoundError ignored) {
                    // Apotheosis 未安装，跳过
                }

                // Touhou Little Maid altar wrapper bridge.
                if (TouhouMaidAltarRecipeIds.isWrapper(recipeRaw)) {
                    // Unlike the gem-cutting branch, this branch has no NoClassDefFoundError
                    // guard; a linkage failure here reaches the outer Throwable catch and skips
                    // the layout.
                    ResourceLocation maidRl = TouhouMaidAltarRecipeIds.get(recipeRaw);
                    if (maidRl == null) {
                        // No cached id for this wrapper: fall back to matching power cost, output and inputs.
                        maidRl = resolveMaidRecipeId(recipeRaw, mc);
                    }
                    // With neither a cached id nor a match from the recipe scan, the layout gets
                    // no button and none of the later checks runs for it.
                    if (maidRl == null) continue;
                    final ResourceLocation finalMaidRl = maidRl;
                    int[] maidPos = transferButtonAlignedPosition(lwb, drawable);
                    BlueButtonPositions.add(maidPos[0], maidPos[1], BTN_W, BTN_H, () -> {
                        BlueButtonPositions.updateCache(mc);
                        boolean wirelessAvailable = BlueButtonPositions.hasWirelessCached();
                        boolean rsAvailable = BlueButtonPositions.shouldUseRemoteStorage();
                        // The parent screen and both flags are stored before the request is sent,
                        // so they are already set when the preview request leaves the client.
                        CraftingPlanScreen.setPendingParent(mc.f_91080_, rsAvailable, wirelessAvailable);
                        PseudoCraftNetwork.CHANNEL.send(
                                PacketDistributor.SERVER.noArg(),
                                new PreviewRequestPayload(finalMaidRl, rsAvailable));
                    }, C_FLAT_NORMAL, C_FLAT_HOVER);
                    continue;
                }

                // Wishing fountain wrapper
                if (WishingFountainRecipeIds.isWrapper(recipeRaw)) {
                    // resolve receives mc and may return null, in which case the layout is
                    // skipped.
                    ResourceLocation wishRl = WishingFountainRecipeIds.resolve(recipeRaw, mc);
                    if (wishRl == null) continue;
                    int[] wishPos = transferButtonAlignedPosition(lwb, drawable);
                    BlueButtonPositions.add(wishPos[0], wishPos[1], BTN_W, BTN_H, () -> {
                        BlueButtonPositions.updateCache(mc);
                        boolean wirelessAvailable = BlueButtonPositions.hasWirelessCached();
                        boolean rsAvailable = BlueButtonPositions.shouldUseRemoteStorage();
                        CraftQuantityScreen.open(wishRl, mc.f_91080_, rsAvailable, wirelessAvailable);
                    }, C_FLAT_NORMAL, C_FLAT_HOVER);
                    continue;
                }

                // ForbiddenArcanus ritual
                if (className.equals(FA_RITUAL_CLASS)) {
                    // The ritual id is looked up with mc.f_91073_, which was checked for null
                    // before the loop started.
                    ResourceLocation faRl = ForgeRitualIntegration.getRitualId(recipeRaw, mc.f_91073_);
                    if (faRl == null) continue;
                    int[] faPos = transferButtonAlignedPosition(lwb, drawable);
                    BlueButtonPositions.add(faPos[0], faPos[1], BTN_W, BTN_H, () -> {
                        BlueButtonPositions.updateCache(mc);
                        boolean wirelessAvailable = BlueButtonPositions.hasWirelessCached();
                        boolean rsAvailable = BlueButtonPositions.shouldUseRemoteStorage();
                        CraftingPlanScreen.setPendingParent(mc.f_91080_, rsAvailable, wirelessAvailable);
                        PseudoCraftNetwork.CHANNEL.send(
                                PacketDistributor.SERVER.noArg(),
                                new PreviewRequestPayload(faRl, rsAvailable));
                    }, C_FLAT_NORMAL, C_FLAT_HOVER);
                    continue;
                }

                // FarmingForBlockheads 市场条目
                boolean fbMarketEntry = false;
                // The flag starts false, so if the market-entry class cannot be linked, the layout
                // falls through to the standard Recipe checks.
                try {
                    fbMarketEntry = FarmingForBlockheadsIntegration.isMarketEntry(recipeRaw);
                } catch (NoClassDefFoundError ignored) {}
                if (fbMarketEntry) {
                    // The cast depends on isMarketEntry having returned true just above.
                    ResourceLocation marketRl = FarmingForBlockheadsIntegration.id((IMarketEntry) recipeRaw);
                    int[] marketPos = transferButtonAlignedPosition(lwb, drawable);
                    BlueButtonPositions.add(marketPos[0], marketPos[1], BTN_W, BTN_H, () -> {
                        BlueButtonPositions.updateCache(mc);
                        boolean wirelessAvailable = BlueButtonPositions.hasWirelessCached();
                        boolean rsAvailable = BlueButtonPositions.shouldUseRemoteStorage();
                        CraftQuantityScreen.open(marketRl, mc.f_91080_, rsAvailable, wirelessAvailable);
                    }, C_FLAT_NORMAL, C_FLAT_HOVER);
                    continue;
                }

                // 标准 Recipe
                if (recipeRaw instanceof Recipe<?> recipe) {
                    // Cutting Board —— 在排除 CraftingRecipe 之前单独处理
                    boolean isCb = false;
                    // Like the other flags, this test is guarded, so a missing class simply leaves
                    // isCb false.
                    try {
                        isCb = CuttingBoardIntegration.isRecipe(recipe);
                    } catch (NoClassDefFoundError ignored) {}
                    if (isCb) {
                        int[] pos = transferButtonAlignedPosition(lwb, drawable);
                        // The id is captured at draw time, so a click sends the id of the recipe
                        // that was on screen when the button was registered.
                        ResourceLocation rl = recipe.m_6423_();
                        BlueButtonPositions.add(pos[0], pos[1], BTN_W, BTN_H, () -> {
                            BlueButtonPositions.updateCache(mc);
                            boolean wirelessAvailable = BlueButtonPositions.hasWirelessCached();
                            boolean rsAvailable = BlueButtonPositions.shouldUseRemoteStorage();
                            CraftQuantityScreen.open(rl, mc.f_91080_, rsAvailable, wirelessAvailable);
                        }, C_FLAT_NORMAL, C_FLAT_HOVER);
                        continue;
                    }

                    // Any CraftingRecipe that reaches this line gets no blue button.
                    if (recipe instanceof CraftingRecipe) continue;

                    // Every detector below runs, with no short-circuit between them; config
                    // masking comes afterwards, and the OR of all flags decides whether a button
                    // is registered.
                    boolean isMalumSpirit = false, isSpiritFocusing = false;
                    boolean isWeepingWell = false, isRunicWorkbench = false;
                    boolean isGoetyRitual = false, isGoetyCursed = false;
                    boolean isWizardsArcane = false, isWizardsCrystal = false;
                    boolean isCrystalInfusion = false;
                    boolean isEidolonCrucible = false, isEidolonWorktable = false;
                    boolean isProcessing = false;
                    boolean isTacz = false;
                    boolean isTerraCurio = false;
                    boolean isImmortalersDelight = false;
                    boolean isCooking = false;
                    boolean isArsNouveau = false;
                    boolean isCrockPot = false;
                    boolean isYoukai = false;
                    boolean isAetherFreezer = false;
                    boolean isAetherAltar = false;

                    // Each detector sits in its own try, so one integration whose classes are
                    // missing leaves only its own flag false.
                    try { isMalumSpirit = MalumIntegration.isSpiritInfusionRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isSpiritFocusing = MalumSpiritCrucibleIntegration.isSpiritFocusingRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isWeepingWell = MalumWeepingWellIntegration.isWeepingWellRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isRunicWorkbench = MalumRunicWorkbenchIntegration.isRunicWorkbenchRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isGoetyRitual  = GoetyIntegration.isRitualRecipe(recipe) || GoetyIntegration.isBrazierRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isGoetyCursed  = GoetyCursedInfuserIntegration.isCursedInfuserRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isWizardsArcane = WizardsRebornIntegration.isArcaneIteratorRecipe(recipe) || WizardsRebornIntegration.isArcaneWorkbenchRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isWizardsCrystal = WissenCrystallizerIntegration.isWissenCrystallizerRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isCrystalInfusion = CrystalInfusionIntegration.isCrystalInfusionRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isEidolonCrucible = EidolonCrucibleIntegration.isCrucibleRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isEidolonWorktable = EidolonWorktableIntegration.isWorktableRecipe(recipe); } catch (NoClassDefFoundError ignored) {}

                    // These calls catch LinkageError, which covers NoClassDefFoundError as well as
                    // other linking failures.
                    try { isProcessing   = BasicProcessingIntegration.isSupported(recipe); } catch (LinkageError ignored) {}
                    // ProcessingRecipeIntegration is consulted only when
                    // BasicProcessingIntegration said no, so either one can set isProcessing.
                    if (!isProcessing) {
                        try { isProcessing = ProcessingRecipeIntegration.isSupported(recipe); } catch (LinkageError ignored) {}
                    }

                    try { isTacz = TaczIntegration.isRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isTerraCurio    = TerraCurioIntegration.isWorkshopRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isImmortalersDelight = ImmortalersDelightIntegration.isEnchantalCoolerRecipe(recipe); } catch (NoClassDefFoundError ignored) {}
                    try { isCooking = CookingIntegration.isSupported(recipe); } catch (LinkageError ignored) {}
                    try { isArsNouveau = ArsNouveauIntegration.isSupported(recipe); } catch (LinkageError ignored) {}
                    try { isCrockPot = CrockPotIntegration.isSupported(recipe); } catch (LinkageError ignored) {}
                    try { isYoukai = YoukaiFermentationIntegration.isSupported(recipe); } catch (LinkageError ignored) {}
                    try { isAetherFreezer = AetherFreezerIntegration.isSupported(recipe); } catch (LinkageError ignored) {}
                    try { isAetherAltar = AetherAltarIntegration.isSupported(recipe); } catch (LinkageError ignored) {}

                    // 按配置关闭对应集成
                    if (!CraftFlowConfig.isEnabled("MalumIntegration"))          { isMalumSpirit = false; isSpiritFocusing = false; isWeepingWell = false; isRunicWorkbench = false; }
                    // Detection has already run, so a disabled integration still has its test
                    // evaluated and only its result is discarded; isProcessing, isCrystalInfusion
                    // and isTacz have no config key here.
                    if (!CraftFlowConfig.isEnabled("GoetyIntegration"))           { isGoetyRitual = false; isGoetyCursed = false; }
                    if (!CraftFlowConfig.isEnabled("WizardsRebornIntegration"))   { isWizardsArcane = false; isWizardsCrystal = false; }
                    if (!CraftFlowConfig.isEnabled("EidolonCrucibleIntegration")) { isEidolonCrucible = false; isEidolonWorktable = false; }
                    if (!CraftFlowConfig.isEnabled("CookingIntegration"))         { isCooking = false; }
                    if (!CraftFlowConfig.isEnabled("TerraCurioIntegration"))      { isTerraCurio = false; }
                    if (!CraftFlowConfig.isEnabled("ImmortalersDelightIntegration")) { isImmortalersDelight = false; }
                    if (!CraftFlowConfig.isEnabled("ArsNouveauIntegration"))      { isArsNouveau = false; }
                    if (!CraftFlowConfig.isEnabled("CrockPotIntegration"))        { isCrockPot = false; }
                    if (!CraftFlowConfig.isEnabled("YoukaiFermentationIntegration")) { isYoukai = false; }
                    if (!CraftFlowConfig.isEnabled("AetherFreezerIntegration"))   { isAetherFreezer = false; }
                    if (!CraftFlowConfig.isEnabled("AetherAltarIntegration"))     { isAetherAltar = false; }

                    // 任一启用的集成支持该配方时登记按钮
                    if (isProcessing || isMalumSpirit || isSpiritFocusing
                            || isWeepingWell || isRunicWorkbench
                            || isGoetyRitual || isGoetyCursed
                            || isWizardsArcane || isWizardsCrystal || isCrystalInfusion
                            || isEidolonCrucible || isEidolonWorktable
                            || isTerraCurio || isImmortalersDelight || isCooking
                            || isTacz
                            || isArsNouveau || isCrockPot || isYoukai
                            || isAetherFreezer || isAetherAltar) {

                        // Placement is computed once per registration, using the same rule as
                        // every other branch.
                        int[] pos = transferButtonAlignedPosition(lwb, drawable);
                        ResourceLocation rl = recipe.m_6423_();

                        // 按是否为“输入型界面”决定走数量界面还是预览界面
                        boolean inputType = (isProcessing || isMalumSpirit || isSpiritFocusing
                                || isWeepingWell || isRunicWorkbench
                                || isGoetyCursed || isEidolonWorktable || isTerraCurio || isImmortalersDelight
                                || isCooking || isArsNouveau || isCrockPot
                                || isYoukai || isAetherFreezer || isAetherAltar);

                        // inputType is fixed when the button is registered. For example, an
                        // Eidolon crucible recipe with only isEidolonCrucible set gives inputType
                        // false, so a click sends a preview request; an Eidolon worktable recipe
                        // opens the quantity screen instead.
                        BlueButtonPositions.add(pos[0], pos[1], BTN_W, BTN_H, () -> {
                            BlueButtonPositions.updateCache(mc);
                            boolean wirelessAvailable = BlueButtonPositions.hasWirelessCached();
                            boolean rsAvailable = BlueButtonPositions.shouldUseRemoteStorage();
                            if (inputType) {
                                CraftQuantityScreen.open(rl, mc.f_91080_, rsAvailable, wirelessAvailable);
                            } else {
                                CraftingPlanScreen.setPendingParent(mc.f_91080_, rsAvailable, wirelessAvailable);
                                PseudoCraftNetwork.CHANNEL.send(
                                        PacketDistributor.SERVER.noArg(),
                                        new PreviewRequestPayload(rl, rsAvailable));
                            }
                        }, C_FLAT_NORMAL, C_FLAT_HOVER);
                    }
                }
            } catch (Throwable t) {
                // 单个条目的处理失败不应中断整帧
                // 这里吞异常但走 LOGGER.debug 供开发排错，不影响其他按钮
                CraftFlow.LOGGER.debug("Skipping one JEI recursive button", t);
            }
        }
    }

    @Unique
    private static boolean isRsCraftAvailable(Minecraft mc) {
        return BlueButtonPositions.hasWirelessCached() || BlueButtonPositions.isRsGridCached();
    }

    /**
     * Places the button from the region height alone. With regionH 120: 120*55/100 = 66 and 13/2 =
     * 6, giving the m_110086_ value plus 60. With regionH 80: 80 - 13 - 2, giving that value plus
     * 65, just above the bottom margin.
     */
    @Unique
    private static int calcButtonY(Rect2i rr) {
        int regionH = rr.m_110091_();
        if (regionH > 100) {
            return rr.m_110086_() + regionH * 55 / 100 - BTN_H / 2;
        }
        return rr.m_110086_() + regionH - BTN_H - MARGIN;
    }

    /**
     * 按能量消耗、输出物品和非空原料匹配女仆祭坛配方，返回其 id
     */
    @Unique
    private static ResourceLocation resolveMaidRecipeId(Object recipeRaw, Minecraft mc) {
        if (!(recipeRaw instanceof AltarRecipeWrapper wrapper)) return null;
        if (mc.f_91073_ == null) return null;
        // Scans every recipe of type ALTAR_CRAFTING and returns the first one that passes all the
        // checks below, so if two recipes are identical, the earlier one in iteration order is
        // chosen.
        for (AltarRecipe recipe : mc.f_91073_.m_7465_().m_44013_(InitRecipes.ALTAR_CRAFTING)) {
            // Power costs are floats, so they count as equal when within 0.001 of each other
            // rather than compared exactly.
            if (Math.abs(recipe.getPowerCost() - wrapper.getPowerCost()) > 1.0e-3f) continue;
            ItemStack out = TouhouMaidAltarIntegration.getOutputItem(recipe, mc.f_91073_);
            if (!ItemStack.m_150942_(out, wrapper.getOutput())) continue;
            // Ingredients for which m_43947_ is true are dropped before comparing; what remains is
            // matched by position against the wrapper's input lists.
            List<Ingredient> rIngs = recipe.m_7527_().stream()
                    .filter(ing -> !ing.m_43947_()).toList();
            List<List<ItemStack>> wIngs = wrapper.getInputs();
            // A difference in count rules the recipe out before any per-slot test runs.
            if (rIngs.size() != wIngs.size()) continue;
            boolean allMatch = true;
            for (int i = 0; i < rIngs.size() && allMatch; i++) {
                Ingredient ing = rIngs.get(i);
                // Ingredient is used as a Predicate<ItemStack>: a slot matches if any stack shown
                // for that slot passes it, and the loop condition stops at the first slot that
                // fails.
                allMatch = wIngs.get(i).stream().anyMatch(ing);
            }
            if (allMatch) return recipe.m_6423_();
        }
        return null;
    }

    /**
     * 蓝按钮放在 JEI 转移按钮正下方；取不到转移按钮时按配方区域右侧计算位置
     */
    @Unique
    private static int[] transferButtonAlignedPosition(RecipeLayoutWithButtons<?> lwb, IRecipeLayoutDrawable<?> drawable) {
        // A missing or not yet initialised transfer button sends placement to the fallback below.
        RecipeTransferButton transferButton = lwb.transferButton();
        if (transferButton != null && transferButton.isInitialized()) {
            // The accessor exposes the icon button wrapped by JEI's transfer button, since its
            // area is what gives the on-screen position.
            var iconButton = ((GuiIconToggleButtonAccessor) transferButton).craftflow$getButton();
            ImmutableRect2i transferArea = iconButton.getArea();
            if (transferArea != null && !transferArea.isEmpty()) {
                // Same x, with y at the bottom edge of the transfer area: a transfer area at (100,
                // 50) with height 13 places the blue button at (100, 63), directly beneath it.
                return new int[] {
                        transferArea.getX(),
                        transferArea.getY() + transferArea.getHeight()
                };
            }
        }
        // Fallback: the button's right edge sits MARGIN inside the region's right edge. For a
        // region at x 10 with width 150, that is 10 + 150 - 13 - 2 = 145; the y value comes from
        // calcButtonY.
        Rect2i rr = drawable.getRectWithBorder();
        int buttonX = rr.m_110085_() + rr.m_110090_() - BTN_W - MARGIN;
        return new int[] { buttonX, calcButtonY(rr) };
    }
}
