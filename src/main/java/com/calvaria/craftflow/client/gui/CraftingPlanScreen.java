/*
 * Displays a server-built crafting plan as a scrolling column of step cards, lets the player cycle
 * each step's recipe variant, and sends the confirmed step list back to the server. The flow spans
 * a round trip: a caller stores the parent screen and options in the static pending fields, the
 * server answers through onPlanResponse, and that method turns the payload into a CraftingPlan
 * with buildDisplayPlan and opens a new instance seeded from the pending state. Changing a variant
 * calls requestReplan, which refills the same pending fields and asks the server for a fresh plan,
 * so each reply replaces the screen. Rendering rebuilds the arrow and recipe hit lists every
 * frame, and the click handler tests against the lists from the most recent frame. Recipe tooltips
 * use the recipe viewer bridge first and otherwise a cached built-in preview, with a special
 * layout for one mod's worktable recipes.
 */
package com.calvaria.craftflow.client.gui;

import com.github.tartaricacid.touhoulittlemaid.crafting.AltarRecipe;
import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.client.BlueButtonPositions;
import com.calvaria.craftflow.client.ModernJeiRenderer;
import com.calvaria.craftflow.client.recipe.RecipeViewerPreviewBridge;
import com.calvaria.craftflow.crafting.CraftingGridSize;
import com.calvaria.craftflow.crafting.CraftingPlan;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.CraftingStep;
import com.calvaria.craftflow.crafting.IngredientRequirement;
import com.calvaria.craftflow.message.CraftFlowMessage;
import com.calvaria.craftflow.network.PreviewResponsePayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;
import com.calvaria.craftflow.network.PseudoCraftPayload;
import com.calvaria.craftflow.network.RecipeSelectionPayload;
import com.calvaria.craftflow.server.BountySubmissionIntegration;
import com.calvaria.craftflow.server.CookingIntegration;
import com.calvaria.craftflow.server.FarmingForBlockheadsIntegration;
import com.calvaria.craftflow.server.ForgeRitualIntegration;
import com.calvaria.craftflow.server.MalumIntegration;
import com.calvaria.craftflow.server.ProcessingRecipeIntegration;
import com.calvaria.craftflow.server.SpecialRecipePluginRegistry;
import com.calvaria.craftflow.server.TouhouMaidAltarIntegration;
import com.calvaria.craftflow.server.WizardsRebornIntegration;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.blay09.mods.farmingforblockheads.api.IMarketEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

/**
 * Shows the crafting plan sent by the server, lets the player switch recipe variants per step
 * and sends the confirmed plan back for execution.
 */
public class CraftingPlanScreen extends Screen {

    /**
     * Layout metrics in GUI pixels: SLOT is the size of one item slot, and it is also the vertical
     * step between rows in cards and grids.
     */
    private static final int SLOT = 18;
    private static final int GAP = 8;
    private static final int PAD = 16;
    private static final int CARD_PAD_X = 14;
    /**
     * STEP_LABEL_W and ARROW_W are used only for width estimates in getStepContentWidth. The drawn
     * positions come from the real label text width instead.
     */
    private static final int STEP_LABEL_W = 86;
    private static final int ARROW_W = 14;
    private static final int BTN_H = 24;
    /**
     * Each unit of scroll delta moves the content by this many pixels, so a delta of 1.0 changes
     * scrollOffset by 20.
     */
    private static final int SCROLL_SPEED = 20;
    private static final ResourceLocation EIDOLON_RECIPE_PAGE = ResourceLocation.fromNamespaceAndPath("eidolon", "textures/gui/jei_page_bg.png");
    private static final ResourceLocation EIDOLON_WORKTABLE_BACKGROUND = ResourceLocation.fromNamespaceAndPath("eidolon", "textures/gui/codex_worktable_page.png");

    private static final int C_LABEL = 0xFFFFFFFF;
    private static final int C_SEC = 0xFF9AA4B2;
    private static final int C_TERT = 0xFF667085;
    private static final int C_BLUE = 0xFF0A84FF;
    private static final int C_BLUE_H = 0xFF1E90FF;
    private static final int C_ORANGE = 0xFFFFB14A;

    /**
     * The plan is fixed for the life of this instance. Variant changes mutate its steps in place,
     * and a fresh instance with a new plan then arrives from the server.
     */
    private final CraftingPlan plan;
    private final Screen parent;
    /**
     * rsCraft is where materials come from and decides the header pill. outputToRs is where
     * results go, starts out equal to rsCraft, and is toggled by the middle footer button.
     */
    private final boolean rsCraft;
    private boolean outputToRs;
    private final int requestedCount;
    /**
     * Flattened per-slot item list from the server, laid out step after step in grid order.
     * getProjectedItem indexes into it.
     */
    private final List<ItemStack> projectedInputs;
    @Nullable
    private Screen underlyingParent;
    private boolean wirelessTerminal;

    /**
     * Click rectangles recorded during rendering. ArrowHit marks a previous or next variant arrow
     * for a step, and RecipeHit marks the recipe icon that opens a tooltip.
     */
    private record ArrowHit(int x, int y, int w, int h, int stepIndex, boolean isRight) {}
    private record RecipeHit(int x, int y, int w, int h, CraftingStep step) {}
    private final List<ArrowHit> arrowHits = new ArrayList<>();
    private final List<RecipeHit> recipeHits = new ArrayList<>();
    /**
     * Built-in previews keyed by recipe id, so the reflection and ingredient expansion in
     * recipePreview run once per id for this instance.
     */
    private final Map<ResourceLocation, RecipePreview> recipePreviewCache = new HashMap<>();

    private int scrollOffset;
    private int cancelX, cancelY, cancelW;
    private int confirmX, confirmY, confirmW;
    private int modeX, modeY, modeW;
    /**
     * Start time for the open animation and the staggered card slide-in. The constructor resets
     * it, and so does the initialisation override.
     */
    private long openedAtMs;

    /**
     * Static state that carries the caller's context across the server round trip. onPlanResponse
     * reads it and clears it before building the next screen, so only one request's context is
     * ever held.
     */
    private static Screen sPendingParent;
    @Nullable private static Screen sPendingUnderlyingParent;
    private static boolean sPendingRsCraft;
    private static boolean sPendingOutputToRs;
    private static boolean sPendingWirelessTerminal;
    /**
     * Defaults to 1 so that a response arriving without a prior setPendingParent still produces a
     * count of at least 1.
     */
    private static int sPendingRequestedCount = 1;

    /**
     * Convenience constructor for a single requested craft.
     */
    public CraftingPlanScreen(CraftingPlan plan, Screen parent, boolean rsCraft, List<ItemStack> inputs) {
        this(plan, parent, rsCraft, inputs, 1);
    }

    /**
     * requestedCount is clamped to at least 1, and null inputs become an empty list, so later code
     * never checks either for null or zero.
     */
    public CraftingPlanScreen(CraftingPlan plan, Screen parent, boolean rsCraft, List<ItemStack> inputs, int requestedCount) {
        super(Component.m_237115_("gui.craftflow.plan.title"));
        this.plan = plan;
        this.parent = parent;
        this.rsCraft = rsCraft;
        this.outputToRs = rsCraft;
        this.requestedCount = Math.max(1, requestedCount);
        this.projectedInputs = inputs != null ? inputs : new ArrayList<>();
        this.wirelessTerminal = false;
        this.openedAtMs = System.currentTimeMillis();
    }

    /**
     * Refreshes the BlueButtonPositions cache only when client.f_91074_ is present, then passes
     * the cached wireless flag on.
     */
    public static void waitForServer(CraftingRecipe target, Screen parent, boolean rsCraft) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ != null) BlueButtonPositions.updateCache(client);
        waitForServer(target, parent, rsCraft, BlueButtonPositions.hasWirelessCached());
    }

    /**
     * Records the pending context for the coming server response. sPendingRequestedCount is not
     * touched here, so it keeps whatever value it held before.
     */
    public static void waitForServer(CraftingRecipe target, Screen parent, boolean rsCraft, boolean wirelessTerminal) {
        sPendingParent = parent;
        sPendingUnderlyingParent = findUnderlyingParent(parent);
        sPendingRsCraft = rsCraft;
        sPendingOutputToRs = rsCraft;
        sPendingWirelessTerminal = wirelessTerminal;
    }

    /**
     * Same cache refresh as waitForServer, then stores the context with a requested count of 1.
     */
    public static void setPendingParent(Screen parent, boolean rsCraft) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ != null) BlueButtonPositions.updateCache(client);
        setPendingParent(parent, rsCraft, BlueButtonPositions.hasWirelessCached());
    }

    public static void setPendingParent(Screen parent, boolean rsCraft, boolean wirelessTerminal) {
        setPendingParent(parent, rsCraft, wirelessTerminal, 1);
    }

    /**
     * Full form of the pending-state setup. The count is clamped to at least 1, so 0 or a negative
     * value becomes 1.
     */
    public static void setPendingParent(Screen parent, boolean rsCraft, boolean wirelessTerminal, int requestedCount) {
        sPendingParent = parent;
        sPendingUnderlyingParent = findUnderlyingParent(parent);
        sPendingRsCraft = rsCraft;
        sPendingOutputToRs = rsCraft;
        sPendingWirelessTerminal = wirelessTerminal;
        sPendingRequestedCount = Math.max(1, requestedCount);
    }

    /**
     * Resets every pending field to its default. It is called on each response and from the close
     * override, so stale context cannot leak into a later request.
     */
    public static void clearPendingState() {
        sPendingParent = null;
        sPendingUnderlyingParent = null;
        sPendingRsCraft = false;
        sPendingOutputToRs = false;
        sPendingWirelessTerminal = false;
        sPendingRequestedCount = 1;
    }

    /**
     * Handles the server's plan reply, whether it comes from the first request or from a replan
     * triggered on this screen.
     */
    public static void onPlanResponse(PreviewResponsePayload payload) {
        CraftFlow.LOGGER.info("[Flow] onPlanResponse: success={}, steps={}, spirit={}",
                payload.isSuccess(), payload.getStepOptions().size(), payload.getSpiritStepIndices().size());
        Minecraft client = Minecraft.m_91087_();

        // On failure the error text goes to the chat of client.f_91074_ and the pending state is
        // cleared. The screen switches back only when a plan screen is currently shown, which
        // leaves any other screen the player has moved to in place.
        if (!payload.isSuccess()) {
            Screen fallback = sPendingParent;
            if (client.f_91074_ != null) {
                client.f_91074_.m_5661_(CraftFlowMessage.error(payload.getErrorMessage()), false);
            }
            clearPendingState();
            if (client.f_91080_ instanceof CraftingPlanScreen && fallback != null) {
                client.m_91152_(fallback);
            }
            return;
        }

        // Reads all pending values before clearing them. If there is no pending parent, the screen
        // showing right now becomes the return target.
        Screen returnScreen = sPendingParent != null ? sPendingParent : client.f_91080_;
        Screen underlying = sPendingUnderlyingParent;
        boolean wirelessTerminal = sPendingWirelessTerminal;
        boolean outToRs = sPendingOutputToRs;
        int requestedCount = sPendingRequestedCount;

        clearPendingState();

        // Without client.f_91073_ there is no recipe manager to resolve ids against, so the
        // response is dropped. The pending state has already been cleared at this point.
        if (client.f_91073_ == null) return;

        CraftingPlan plan = buildDisplayPlan(
                payload.getStepOptions(),
                payload.getStepRepeatCounts(),
                payload.getSpiritStepIndices(),
                payload.getSpiritIngredients(),
                payload.getSelectedPathIndices(),
                client.f_91073_
        );

        // When every step was skipped, nothing is opened and the current screen stays as it is.
        if (plan == null || plan.getSteps().isEmpty()) return;

        // The new screen takes rsCraft and the projected inputs from the payload. The output
        // destination, wrapped screen and wireless flag come from the pending state, so a replan
        // keeps the player's current choices.
        CraftingPlanScreen planScreen = new CraftingPlanScreen(
                plan, returnScreen, payload.isRsCraft(), payload.getProjectedInputs(), requestedCount);
        planScreen.outputToRs = outToRs;
        planScreen.underlyingParent = underlying;
        planScreen.wirelessTerminal = wirelessTerminal;
        client.m_91152_(planScreen);
    }

    /**
     * Finds another screen held in one of the parent's fields, e.g. the screen a wrapper screen was opened from.
     */
    @Nullable
    private static Screen findUnderlyingParent(@Nullable Screen parent) {
        if (parent == null) return null;

        // Walks the class and each of its superclasses, looking for fields typed as Screen. The
        // first non-null value other than parent itself wins. Any reflective failure on a field is
        // swallowed, and the search moves on to the next field.
        for (Class<?> type = parent.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Screen.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(parent);
                        if (value instanceof Screen screen && screen != parent) {
                            return screen;
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
        }

        return null;
    }

    /**
     * Turns the parallel payload lists into a plan. Index i of stepOptions, repeatCounts and
     * selectedPathIndices describe the same step, while spiritInputs holds one entry per special
     * step, in order.
     */
    private static CraftingPlan buildDisplayPlan(
            List<List<ResourceLocation>> stepOptions,
            List<Integer> repeatCounts,
            List<Integer> spiritStepIndices,
            List<List<ItemStack>> spiritInputs,
            List<Integer> selectedPathIndices,
            Level level) {
        RecipeManager recipeManager = level.m_7465_();
        CraftingPlan plan = null;
        int spiritIndex = 0;

        // Steps with no options, and crafting steps whose ids resolve to no CraftingRecipe, are
        // skipped. Plan step positions can therefore fall behind payload indices.
        for (int i = 0; i < stepOptions.size(); i++) {
            List<ResourceLocation> options = stepOptions.get(i);
            if (options.isEmpty()) continue;

            // A missing repeat count defaults to 1, and a count of 0 or below is raised to 1.
            int repeatCount = i < repeatCounts.size() ? Math.max(1, repeatCounts.get(i)) : 1;

            // Payload indices listed as special take the non-crafting path. The selected index
            // there counts into the raw options list.
            if (spiritStepIndices.contains(i)) {
                int chosen = selectSpecialRecipeIndex(options, i, selectedPathIndices);
                ResourceLocation recipeId = options.get(chosen);
                ItemStack result = findSpecialResult(recipeManager, recipeId, level);

                // spirit inputs are listed only for special steps, in their order
                List<ItemStack> inputs = spiritIndex < spiritInputs.size()
                        ? spiritInputs.get(spiritIndex)
                        : List.of();
                // The counter advances only on special steps. For example, if special steps sit at
                // payload indices 1 and 4, they get spiritInputs entries 0 and 1.
                spiritIndex++;

                // Whichever step is added first gives the ItemStack that the CraftingPlan is built
                // from.
                if (plan == null) {
                    plan = new CraftingPlan(result);
                }

                CraftingStep step = new CraftingStep(options, result, inputs);
                step.setSelectedIndex(chosen);
                step.setRepeatCount(repeatCount);
                Recipe<?> resolvedRecipe = recipeManager.m_44043_(recipeId).orElse(null);
                // Bounty submission ids get a fixed label. Every other id is named by
                // SpecialRecipePluginRegistry, which is passed the resolved recipe, or null when
                // the id is unknown to the recipe manager.
                step.setExecutionName(BountySubmissionIntegration.isSubmissionId(recipeId)
                        ? Component.m_237115_("gui.craftflow.plan.executor.bounty")
                        : SpecialRecipePluginRegistry.displayName(recipeId, resolvedRecipe, level));
                plan.addStep(step);
            } else {
                // Only ids that resolve to a CraftingRecipe count as variants. The chosen index is
                // therefore a position in this filtered list, not in options.
                List<CraftingRecipe> variants = new ArrayList<>();
                for (ResourceLocation id : options) {
                    recipeManager.m_44043_(id).filter(r -> r instanceof CraftingRecipe)
                            .ifPresent(r -> variants.add((CraftingRecipe) r));
                }
                if (variants.isEmpty()) continue;

                int chosen = selectRecipeIndex(variants, i, selectedPathIndices);
                CraftingRecipe primary = variants.get(chosen);
                // The grid size of the chosen variant is stored on the step. getCardHeight and
                // getStepContentWidth later size the card from it.
                int[] grid = CraftingGridSize.of(primary);

                if (plan == null) {
                    plan = new CraftingPlan(primary.m_8043_(level.m_9598_()));
                }

                CraftingStep step = new CraftingStep(variants, grid[0], grid[1]);
                step.setSelectedIndex(chosen);
                step.setRepeatCount(repeatCount);
                step.setExecutionName(Component.m_237115_("gui.craftflow.plan.craft"));
                plan.addStep(step);
            }
        }

        return plan;
    }

    /**
     * Uses the server's selection when it is a valid index into variants, and otherwise the first
     * variant. For example, a selection of 3 with 2 variants gives 0.
     */
    private static int selectRecipeIndex(List<CraftingRecipe> variants, int stepIndex, List<Integer> selectedPathIndices) {
        if (stepIndex < selectedPathIndices.size()) {
            int selected = selectedPathIndices.get(stepIndex);
            if (selected >= 0 && selected < variants.size()) {
                return selected;
            }
        }

        return 0;
    }

    /**
     * Same bounds rule as selectRecipeIndex, applied to the raw option ids of a special step.
     */
    private static int selectSpecialRecipeIndex(List<ResourceLocation> options, int stepIndex, List<Integer> selectedPathIndices) {
        if (stepIndex < selectedPathIndices.size()) {
            int selected = selectedPathIndices.get(stepIndex);
            if (selected >= 0 && selected < options.size()) {
                return selected;
            }
        }
        return 0;
    }

    /**
     * Resolves the output of a non-crafting recipe by trying each optional mod integration in turn.
     */
    private static ItemStack findSpecialResult(RecipeManager recipeManager, ResourceLocation recipeId, Level level) {
        // Each source is tried only while the result is still empty. Its call is wrapped so that a
        // missing optional mod, which shows up as NoClassDefFoundError or another LinkageError,
        // only skips that source.
        ItemStack result = ItemStack.f_41583_;
        try {
            // Bounty submissions show the item held by client.f_91074_ with the count set to 1, or
            // Items.f_42516_ when there is no player or the hand is empty.
            if (BountySubmissionIntegration.isSubmissionId(recipeId)) {
                Minecraft client = Minecraft.m_91087_();
                if (client.f_91074_ != null) {
                    ItemStack held = client.f_91074_.m_21205_();
                    if (!held.m_41619_()) return held.m_255036_(1);
                }
                return new ItemStack(Items.f_42516_);
            }
        } catch (NoClassDefFoundError ignored) {
        }

        try {
            // Farming for Blockheads market ids are resolved through their market entry, and the
            // entry's output is copied so that the display cannot alter it.
            if (FarmingForBlockheadsIntegration.isMarketRecipeId(recipeId)) {
                IMarketEntry entry = FarmingForBlockheadsIntegration.findEntry(recipeId);
                if (entry != null) return entry.getOutputItem().m_41777_();
            }
        } catch (NoClassDefFoundError ignored) {
        }

        // Recipes known to the recipe manager try their own result first. After that come the
        // Create-style processing, Malum, Wizards Reborn, cooking and maid-altar adapters, in that
        // order.
        Optional<?> recipe = recipeManager.m_44043_(recipeId);
        if (recipe.isPresent()) {
            Recipe<?> r = (Recipe<?>) recipe.get();
            result = r.m_8043_(level.m_9598_());
            if (result.m_41619_()) {
                try { result = ProcessingRecipeIntegration.getOutput(r, level); } catch (LinkageError ignored) {}
            }
            if (result.m_41619_()) {
                try { result = MalumIntegration.getOutputItem(r, level); } catch (LinkageError ignored) {}
            }
            if (result.m_41619_()) {
                try { result = WizardsRebornIntegration.getOutputItem(r, level); } catch (LinkageError ignored) {}
            }
            if (result.m_41619_()) {
                try { result = CookingIntegration.output(r, level); } catch (LinkageError ignored) {}
            }
            if (result.m_41619_()) {
                try {
                    if (r instanceof AltarRecipe altarRecipe) {
                        result = TouhouMaidAltarIntegration.getOutputItem(altarRecipe, level);
                    }
                } catch (LinkageError ignored) {}
            }
        }

        // Ids the recipe manager does not know are looked up directly by each integration. Malum
        // counts only when the recipe is a spirit infusion.
        if (result.m_41619_()) {
            try {
                Recipe<?> malum = MalumIntegration.findRecipe(recipeId, level);
                if (malum != null && MalumIntegration.isSpiritInfusionRecipe(malum))
                    result = MalumIntegration.getOutputItem(malum, level).m_41777_();
            } catch (LinkageError ignored) {}
        }

        if (result.m_41619_()) {
            try {
                Recipe<?> processing = ProcessingRecipeIntegration.findRecipe(recipeId, level);
                if (processing != null)
                    result = ProcessingRecipeIntegration.getOutput(processing, level);
            } catch (LinkageError ignored) {}
        }

        // Ritual and CraftingPlanManager lookups catch every Throwable, not only linkage errors,
        // so any failure inside them just moves on to the next source.
        if (result.m_41619_()) {
            try {
                ItemStack ritual = ForgeRitualIntegration.getRitualOutputItem(recipeId, level);
                if (ritual != null && !ritual.m_41619_()) result = ritual;
            } catch (Throwable ignored) {}
        }

        if (result.m_41619_()) {
            try {
                CraftingPlanManager.SpecialRecipeEntry entry = CraftingPlanManager.findSpecialRecipe(recipeId, level);
                if (entry != null && !entry.output().m_41619_()) result = entry.output().m_41777_();
            } catch (Throwable ignored) {}
        }

        // If nothing produced an item, the step still gets a visible Items.f_42686_ result instead
        // of an empty slot, and the id is logged.
        if (result.m_41619_()) {
            result = new ItemStack(Items.f_42686_);
            CraftFlow.LOGGER.warn("[buildDisplayPlan] Special recipe not found: {}", recipeId);
        }

        return result;
    }

    @Override
    protected void m_7856_() {
        // Every initialisation restarts the open animation and resets scrolling. The button
        // rectangles are then recomputed, because they depend on the current screen size.
        super.m_7856_();
        this.scrollOffset = 0;
        this.openedAtMs = System.currentTimeMillis();
        layoutButtons();
    }

    @Override
    public void m_7379_() {
        // Clears any pending request state, then hands getReturnScreen's choice to m_91152_.
        clearPendingState();
        Minecraft client = Minecraft.m_91087_();
        client.m_91152_(getReturnScreen(client));
    }

    /**
     * Computes the footer button rectangles from the same panel geometry that rendering uses. The
     * total width is 82 + 10 + 92 + 10 + 82 = 276, centred in the panel and placed PAD pixels
     * above its bottom edge.
     */
    private void layoutButtons() {
        m_169413_();
        int panelW = calcPanelWidth();
        int panelH = calcPanelHeight();
        int panelX = (this.f_96543_ - panelW) / 2;
        int panelY = Math.max(8, (this.f_96544_ - panelH) / 2);
        int cancelW = 82;
        int modeW = 92;
        int gap = 10;
        int totalW = cancelW + gap + modeW + gap + cancelW;
        int buttonsX = panelX + (panelW - totalW) / 2;
        int buttonY = panelY + panelH - PAD - BTN_H;
        this.cancelX = buttonsX;
        this.cancelY = buttonY;
        this.cancelW = cancelW;
        this.modeX = cancelX + cancelW + gap;
        this.modeY = buttonY;
        this.modeW = modeW;
        this.confirmX = modeX + modeW + gap;
        this.confirmY = buttonY;
        this.confirmW = cancelW;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;

        // openProgress is milliseconds since opening divided by 260. popOpen is 1 minus the eased
        // value, which pushes the panel down by up to 12 pixels at the start.
        float openProgress = (System.currentTimeMillis() - openedAtMs) / 260.0F;
        float easedOpen = ModernJeiRenderer.easeOutCubic(openProgress);
        float popOpen = 1.0F - ModernJeiRenderer.easeOutBack(openProgress);
        ModernJeiRenderer.backdrop(g, this.f_96543_, this.f_96544_, easedOpen);

        int panelW = calcPanelWidth();
        int panelH = calcPanelHeight();
        int panelX = (this.f_96543_ - panelW) / 2;
        int panelY = Math.max(8, (this.f_96544_ - panelH) / 2) + Math.round(popOpen * 12.0F);

        // The scroll region starts 48 pixels below the panel top and ends 58 pixels above the
        // panel bottom. With panel height 58 + visible + 68, that leaves a region visible + 20
        // pixels tall.
        int scrollTop = panelY + 48;
        int scrollBot = panelY + panelH - PAD - 42;

        ModernJeiRenderer.panel(g, panelX, panelY, panelW, panelH, easedOpen);
        renderHeader(g, panelX, panelY, panelW, easedOpen);

        // Hit lists are rebuilt from scratch each frame, so clicks only ever match controls that
        // were drawn on the last frame.
        this.arrowHits.clear();
        this.recipeHits.clear();

        RegistryAccess registryAccess = client.f_91073_.m_9598_();
        // Clips to the scroll area, with 4 extra pixels above it. The matching call after the loop
        // ends the clipping before the footer and tooltip are drawn.
        g.m_280588_(panelX + PAD, scrollTop - 4, panelX + panelW - PAD, scrollBot);

        int y = scrollTop + 4 - this.scrollOffset;
        // Step labels count crafts, not cards. With repeat counts 1, 3 and 1, the cards read 01,
        // 02-04 and 05.
        int displayStep = 1;
        for (int stepIndex = 0; stepIndex < plan.getSteps().size(); stepIndex++) {
            CraftingStep step = plan.getSteps().get(stepIndex);
            String stepLabel = formatStepRange(displayStep, step.getRepeatCount());
            int cardH = getCardHeight(step);

            // Only cards that overlap the clipped region are drawn, but y and the label counter
            // advance for every card, so later cards keep their positions.
            if (y + cardH > scrollTop - 4 && y < scrollBot) {
                // cards slide in one after another
                float cardOpen = ModernJeiRenderer.easeOutCubic((System.currentTimeMillis() - this.openedAtMs - stepIndex * 34L) / 210.0F);
                // Each card eases in over 210 ms, starting 34 ms after the one above it, and
                // slides up from 12 pixels lower.
                int cardY = y + Math.round((1.0F - cardOpen) * 12.0F);
                int cardW = getCardWidth(step);
                int cardX = getCardX(panelX, panelW, cardW);
                ModernJeiRenderer.card(g, cardX, cardY, cardW, cardH, easedOpen * cardOpen, step.isSpirit());
                if (step.isSpirit()) {
                    renderSpecialStep(g, step, stepLabel, stepIndex,
                            cardX + CARD_PAD_X, cardY + 8, mouseX, mouseY, easedOpen * cardOpen);
                } else {
                    renderCraftStep(g, step, stepLabel, stepIndex,
                            cardX + CARD_PAD_X, cardY + 8, registryAccess, mouseX, mouseY, easedOpen * cardOpen);
                }
            }

            y += cardH + GAP;
            displayStep += step.getRepeatCount();
        }

        g.m_280618_();
        renderScrollProgress(g, panelX, scrollBot, panelW, easedOpen);
        renderFooterButtons(g, mouseX, mouseY, easedOpen);
        renderRecipeTooltip(g, mouseX, mouseY);
    }

    private void renderHeader(GuiGraphics g, int panelX, int panelY, int panelW, float alpha) {
        Font font = this.f_96547_;
        g.m_280056_(font, "CraftFlow", panelX + PAD, panelY + 10, ModernJeiRenderer.alpha(C_BLUE_H, alpha), false);
        g.m_280653_(font, this.f_96539_, panelX + panelW / 2, panelY + 10, ModernJeiRenderer.alpha(0xFFFFFFFF, alpha));

        // The pill shows the material source and is sized to the translated text plus 22 pixels of
        // padding.
        String sourceLabel = Component.m_237115_(rsCraft ? "gui.craftflow.plan.materials.storage" : "gui.craftflow.plan.materials.local").getString();
        int pillW = font.m_92895_(sourceLabel) + 22;
        int pillX = panelX + panelW - PAD - pillW;
        ModernJeiRenderer.pill(g, pillX, panelY + 6, pillW, 18, alpha, rsCraft);
        drawCentered(g, font, sourceLabel, pillX + pillW / 2, panelY + 11, ModernJeiRenderer.alpha(0xFFFFFFFF, alpha));
    }

    /**
     * Lays out a special step: an orange label row with the optional repeat count and variant
     * switch, then one row of input slots, an arrow and the result slot.
     */
    private void renderSpecialStep(GuiGraphics g, CraftingStep step, String stepLabel, int stepIndex, int x, int y,
                                   int mouseX, int mouseY, float alpha) {
        drawStepNumber(g, stepLabel, x, y - 1, true, alpha);
        renderRecipeButton(g, step, x, y + 15, mouseX, mouseY, alpha);

        // Content starts at least 30 pixels right of the card padding, or 10 pixels past the step
        // label when the label is wider, so long labels such as 10-15 do not overlap.
        int ingredientX = x + Math.max(30, this.f_96547_.m_92895_(stepLabel) + 10);
        String label = step.getExecutionName().getString();
        g.m_280056_(this.f_96547_, label, ingredientX, y, ModernJeiRenderer.alpha(C_ORANGE, alpha), false);
        int nextX = renderRepeatCount(g, step, ingredientX + this.f_96547_.m_92895_(label) + 8, y, alpha);
        if (step.getOptionCount() > 1) renderRecipeSwitch(g, step, stepIndex, nextX, y, mouseX, mouseY, alpha);

        y += SLOT;
        for (ItemStack stack : step.getSpiritInputs()) {
            if (stack.m_41619_()) continue;
            // Inputs and the result are drawn multiplied by the repeat count. For example, a stack
            // of 2 repeated 4 times shows 8.
            drawSlot(g, scaledForRepeat(stack, step.getRepeatCount()), ingredientX, y, alpha);
            ingredientX += SLOT;
        }
        drawArrow(g, ingredientX + 9, y + 4, alpha);
        drawSlot(g, scaledForRepeat(step.getSpiritResult(), step.getRepeatCount()), ingredientX + 34, y, alpha);
    }

    /**
     * Lays out a crafting step: a label row, then the recipe grid drawn slot by slot from expand,
     * then an arrow and the result scaled by the repeat count.
     */
    private void renderCraftStep(GuiGraphics g, CraftingStep step, String stepLabel, int stepIndex, int x, int y, RegistryAccess registryAccess,
                                 int mouseX, int mouseY, float alpha) {
        drawStepNumber(g, stepLabel, x, y - 1, false, alpha);
        renderRecipeButton(g, step, x, y + 15, mouseX, mouseY, alpha);

        int gridX = x + Math.max(30, this.f_96547_.m_92895_(stepLabel) + 10);
        int nextX = gridX;
        String label = Component.m_237115_("gui.craftflow.plan.craft").getString();
        g.m_280056_(this.f_96547_, label, nextX, y, ModernJeiRenderer.alpha(C_SEC, alpha), false);
        nextX = renderRepeatCount(g, step, nextX + this.f_96547_.m_92895_(label) + 8, y, alpha);
        if (step.getOptionCount() > 1) renderRecipeSwitch(g, step, stepIndex, nextX, y, mouseX, mouseY, alpha);

        y += SLOT;

        CraftingRecipe recipe = step.getRecipe();
        // A crafting step with no current recipe keeps only its header row.
        if (recipe == null) return;

        int[] grid = CraftingGridSize.of(recipe);
        int gw = grid[0];
        int gh = grid[1];
        Ingredient[] ingredients = expand(recipe, gw, gh);

        for (int row = 0; row < gh; row++) {
            for (int col = 0; col < gw; col++) {
                int sx = gridX + col * SLOT;
                int sy = y + row * SLOT;
                ItemStack display = ItemStack.f_41583_;
                // Ingredients fill the grid row by row. In a 3-wide grid, row 1 column 2 is index
                // 5.
                int idx = row * gw + col;
                if (idx < ingredients.length && ingredients[idx] != null && !ingredients[idx].m_43947_()) {
                    // Empty or missing ingredients leave a blank slot. Filled slots show the
                    // server-projected item when it still applies.
                    display = scaledForRepeat(getProjectedItem(stepIndex, idx, ingredients[idx]), step.getRepeatCount());
                }
                drawSlot(g, display, sx, sy, alpha);
            }
        }

        int arrowX = gridX + gw * SLOT + 10;
        // The arrow is centred against the grid height. With 3 rows, the offset is (54 - 8) / 2 =
        // 23 pixels.
        int arrowY = y + (gh * SLOT - 8) / 2;
        drawArrow(g, arrowX, arrowY, alpha);
        drawSlot(g, scaledForRepeat(recipe.m_8043_(registryAccess), step.getRepeatCount()), arrowX + ARROW_W + 10, y, alpha);
    }

    /**
     * Draws "< n/m >" and records a hit box for each arrow, 2 pixels wider than its glyph and 12
     * pixels tall. It returns the x position after the switch.
     */
    private int renderRecipeSwitch(GuiGraphics g, CraftingStep step, int stepIndex, int x, int y, int mouseX, int mouseY, float alpha) {
        int prevW = this.f_96547_.m_92895_("<");
        boolean prevHover = hover(mouseX, mouseY, x, y, prevW + 2, 12);
        g.m_280056_(this.f_96547_, "<", x, y, ModernJeiRenderer.alpha(prevHover ? 0xFFFFFFFF : C_TERT, alpha), false);
        this.arrowHits.add(new ArrowHit(x, y, prevW + 2, 12, stepIndex, false));

        int countX = x + prevW + 5;
        String count = (step.getSelectedIndex() + 1) + "/" + step.getOptionCount();
        g.m_280056_(this.f_96547_, count, countX, y, ModernJeiRenderer.alpha(C_SEC, alpha), false);

        int nextX = countX + this.f_96547_.m_92895_(count) + 5;
        int nextW = this.f_96547_.m_92895_(">");
        boolean nextHover = hover(mouseX, mouseY, nextX, y, nextW + 2, 12);
        g.m_280056_(this.f_96547_, ">", nextX, y, ModernJeiRenderer.alpha(nextHover ? 0xFFFFFFFF : C_TERT, alpha), false);
        this.arrowHits.add(new ArrowHit(nextX, y, nextW + 2, 12, stepIndex, true));
        return nextX + nextW + 4;
    }

    private void renderScrollProgress(GuiGraphics g, int panelX, int scrollBot, int panelW, float alpha) {
        int total = calcTotalHeight();
        int viewport = getContentViewHeight();
        // The bar appears only when the content is taller than the viewport. It shows the bottom
        // edge of the view, scrollOffset + viewport, out of the total height.
        if (total <= viewport) return;
        ModernJeiRenderer.progressBar(g, panelX + PAD, scrollBot + 5, panelW - PAD * 2,
                this.scrollOffset + viewport, total, alpha);
    }

    /**
     * Hover tests use the same rectangles as the click handler, so the highlight matches what a
     * click will do.
     */
    private void renderFooterButtons(GuiGraphics g, int mouseX, int mouseY, float alpha) {
        boolean cancelHov = hover(mouseX, mouseY, this.cancelX, this.cancelY, this.cancelW, BTN_H);
        boolean modeHov = hover(mouseX, mouseY, this.modeX, this.modeY, this.modeW, BTN_H);
        boolean confirmHov = hover(mouseX, mouseY, this.confirmX, this.confirmY, this.confirmW, BTN_H);

        ModernJeiRenderer.button(g, this.cancelX, this.cancelY, this.cancelW, BTN_H, alpha, cancelHov, false);
        drawCentered(g, this.f_96547_, Component.m_237115_("gui.craftflow.common.cancel").getString(),
                this.cancelX + this.cancelW / 2, this.cancelY + 8, ModernJeiRenderer.alpha(cancelHov ? 0xFFFFFFFF : C_BLUE_H, alpha));

        // The mode button is passed outputToRs as its highlighted state, and its label follows the
        // current destination.
        ModernJeiRenderer.button(g, this.modeX, this.modeY, this.modeW, BTN_H, alpha, modeHov, this.outputToRs);
        String modeText = Component.m_237115_(this.outputToRs
                ? "gui.craftflow.plan.destination.storage"
                : "gui.craftflow.plan.destination.inventory").getString();
        drawCentered(g, this.f_96547_, modeText,
                this.modeX + this.modeW / 2, this.modeY + 8, ModernJeiRenderer.alpha(modeHov ? 0xFFFFFFFF : C_BLUE_H, alpha));

        ModernJeiRenderer.button(g, this.confirmX, this.confirmY, this.confirmW, BTN_H, alpha, confirmHov, true);
        drawCentered(g, this.f_96547_, Component.m_237115_("gui.craftflow.plan.execute").getString(),
                this.confirmX + this.confirmW / 2, this.confirmY + 8, ModernJeiRenderer.alpha(0xFFFFFFFF, alpha));
    }

    private void drawStepNumber(GuiGraphics g, String label, int x, int y, boolean orange, float alpha) {
        int color = orange ? C_ORANGE : C_BLUE;
        g.m_280056_(this.f_96547_, label, x, y + 2, ModernJeiRenderer.alpha(color, alpha), false);
    }

    private void renderRecipeButton(GuiGraphics g, CraftingStep step, int x, int y, int mouseX, int mouseY, float alpha) {
        // Steps without a recipe id get no icon and no tooltip hit box.
        if (step.getRecipeId() == null) return;
        ModernJeiRenderer.slot(g, x, y, 16, alpha, hover(mouseX, mouseY, x, y, 16, 16));
        g.m_280480_(new ItemStack(Items.f_42750_), x, y);
        this.recipeHits.add(new RecipeHit(x, y, 16, 16, step));
    }

    /**
     * Only the first hovered icon is handled. The tooltip is then drawn after the footer, so it
     * overlays everything else.
     */
    private void renderRecipeTooltip(GuiGraphics g, int mouseX, int mouseY) {
        for (RecipeHit hit : this.recipeHits) {
            if (!hover(mouseX, mouseY, hit.x, hit.y, hit.w, hit.h)) continue;
            ResourceLocation id = hit.step.getRecipeId();
            if (id == null) return;
            // prefer the recipe viewer's own rendering, fall back to the built-in preview
            if (RecipeViewerPreviewBridge.render(id, hit.step.getExecutionName(), g, this.f_96547_, this.f_96543_, this.f_96544_, mouseX, mouseY)) return;
            var preview = recipePreview(hit.step);
            if (preview != null) {
                renderRecipePreview(g, hit.step, preview, mouseX, mouseY);
            }
            return;
        }
    }

    /**
     * Builds and caches a preview description. Crafting steps use their grid as is, while other
     * steps try the Eidolon worktable layout, then the recipe's own ingredient list, then the
     * step's spirit inputs.
     */
    @Nullable
    private RecipePreview recipePreview(CraftingStep step) {
        ResourceLocation id = step.getRecipeId();
        if (id == null) return null;
        RecipePreview cached = this.recipePreviewCache.get(id);
        if (cached != null) return cached;

        RecipePreview created;
        if (!step.isSpirit() && step.getRecipe() != null) {
            CraftingRecipe recipe = step.getRecipe();
            int[] grid = CraftingGridSize.of(recipe);
            Ingredient[] expanded = expand(recipe, grid[0], grid[1]);
            List<IngredientRequirement> inputs = new ArrayList<>(expanded.length);
            // Null grid cells become Ingredient.f_43901_, which keeps each remaining input at its
            // grid position.
            for (Ingredient ingredient : expanded) inputs.add(IngredientRequirement.of(ingredient == null ? Ingredient.f_43901_ : ingredient, 1));
            ItemStack output = Minecraft.m_91087_().f_91073_ == null ? ItemStack.f_41583_
                    : recipe.m_8043_(Minecraft.m_91087_().f_91073_.m_9598_()).m_41777_();
            created = new RecipePreview(grid[0], grid[1], List.copyOf(inputs), output, PreviewLayout.GRID);
        } else {
            List<IngredientRequirement> inputs = new ArrayList<>();
            PreviewLayout layout = PreviewLayout.GRID;
            Minecraft client = Minecraft.m_91087_();
            if (client.f_91073_ != null) {
                Recipe<?> modRecipe = client.f_91073_.m_7465_().m_44043_(id).orElse(null);
                if (modRecipe != null) {
                    if (isEidolonWorktable(modRecipe)) {
                        List<IngredientRequirement> core = reflectedIngredients(modRecipe, "getCore", 9);
                        List<IngredientRequirement> outer = reflectedIngredients(modRecipe, "getOuter", 4);
                        // Worktable layout is used only when both reflected arrays have the exact
                        // expected lengths. Otherwise the generic ingredient list is tried.
                        if (core.size() == 9 && outer.size() == 4) {
                            inputs.addAll(core);
                            inputs.addAll(outer);
                            layout = PreviewLayout.EIDOLON_WORKTABLE;
                        }
                    }
                    if (inputs.isEmpty()) {
                        for (Ingredient ingredient : modRecipe.m_7527_()) {
                            if (!ingredient.m_43947_()) inputs.add(IngredientRequirement.of(ingredient, 1));
                        }
                    }
                }
            }
            if (inputs.isEmpty()) {
                for (ItemStack input : step.getSpiritInputs()) if (!input.m_41619_()) inputs.add(IngredientRequirement.of(input));
            }
            // A flat input list is wrapped into rows of at most 3. For example, 5 inputs give a 3
            // by 2 grid, and 0 inputs give 1 by 1.
            int width = Math.min(3, Math.max(1, inputs.size()));
            int height = Math.max(1, (inputs.size() + width - 1) / width);
            created = new RecipePreview(width, height, List.copyOf(inputs), step.getSpiritResult().m_41777_(), layout);
        }

        this.recipePreviewCache.put(id, created);
        return created;
    }

    private void renderRecipePreview(GuiGraphics g, CraftingStep step, RecipePreview preview, int mouseX, int mouseY) {
        if (preview.layout == PreviewLayout.EIDOLON_WORKTABLE) {
            renderEidolonWorktablePreview(g, step, preview, mouseX, mouseY);
            return;
        }

        // preferredW is the grid width plus 69 pixels for padding, the arrow and the output slot.
        // A 3 by 3 grid gives 123, and the popup is widened if the title is longer.
        int gw = Math.max(1, preview.gridWidth);
        int gh = Math.max(1, preview.gridHeight);
        int gridW = gw * 18;
        int gridH = gh * 18;
        int preferredW = 9 + gridW + 10 + 14 + 9 + 18 + 9;
        int popupW = Math.max(preferredW, this.f_96547_.m_92852_(step.getExecutionName()) + 18);
        int popupH = 27 + gridH + 9;
        int x = mouseX + 14;
        int y = mouseY + 10;
        // The popup flips to the left of the cursor when it would cross the right edge, and shifts
        // up when it would cross the bottom. Both coordinates are then kept at least 4 pixels from
        // the top and left.
        if (x + popupW > this.f_96543_ - 4) x = mouseX - popupW - 14;
        if (y + popupH > this.f_96544_ - 4) y = this.f_96544_ - popupH - 4;
        x = Math.max(4, x);
        y = Math.max(4, y);

        // The popup is drawn inside a pushed pose translated by 400 on the third axis. The pose is
        // popped at the end so that later drawing is unaffected.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        ModernJeiRenderer.recipePopover(g, x, y, popupW, popupH, 1.0F);

        g.m_280614_(this.f_96547_, step.getExecutionName(), x + 9, y + 8, -4199700, false);

        int contentX = x + (popupW - preferredW) / 2;
        int originX = contentX + 9;
        int originY = y + 27;
        // Preview cells beyond the input list are drawn as empty slots, so the grid shape stays
        // complete.
        for (int slot = 0; slot < gw * gh; slot++) {
            int sx = originX + (slot % gw) * 18;
            int sy = originY + (slot / gw) * 18;
            ModernJeiRenderer.slot(g, sx, sy, 18, 1.0F, false);
            if (slot < preview.inputs.size()) {
                ItemStack stack = variant(preview.inputs.get(slot), slot);
                if (!stack.m_41619_()) {
                    g.m_280480_(stack, sx + 1, sy + 1);
                    g.m_280302_(this.f_96547_, stack, sx + 1, sy + 1, null);
                }
            }
        }

        int arrowX = originX + gridW + 10;
        int arrowY = originY + (gridH - 8) / 2;
        ModernJeiRenderer.arrowPill(g, arrowX - 3, arrowY - 3, 14, 14, 1.0F);
        g.m_280137_(this.f_96547_, ">", arrowX - 3 + 7, arrowY, -3681569);

        int outX = arrowX + 14 + 9;
        int outY = originY + (gridH - 18) / 2;
        ModernJeiRenderer.slot(g, outX, outY, 18, 1.0F, false);
        if (!preview.output.m_41619_()) {
            g.m_280480_(preview.output, outX + 1, outY + 1);
            g.m_280302_(this.f_96547_, preview.output, outX + 1, outY + 1, null);
        }

        g.m_280168_().m_85849_();
    }

    /**
     * The popup has a fixed page size of 138 by 172 pixels and uses the same edge flipping and
     * clamping as the grid preview.
     */
    private void renderEidolonWorktablePreview(GuiGraphics g, CraftingStep step, RecipePreview preview, int mouseX, int mouseY) {
        int pageW = 138, pageH = 172;
        int popupW = Math.max(156, this.f_96547_.m_92852_(step.getExecutionName()) + 18);
        int popupH = 27 + pageH + 9;
        int x = mouseX + 14, y = mouseY + 10;
        if (x + popupW > this.f_96543_ - 4) x = mouseX - popupW - 14;
        if (y + popupH > this.f_96544_ - 4) y = this.f_96544_ - popupH - 4;
        x = Math.max(4, x);
        y = Math.max(4, y);
        int pageX = x + (popupW - pageW) / 2;
        int pageY = y + 27;

        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0F, 0F, 400F);
        ModernJeiRenderer.recipePopover(g, x, y, popupW, popupH, 1F);
        g.m_280614_(this.f_96547_, step.getExecutionName(), x + 9, y + 8, -4199700, false);
        g.m_280218_(EIDOLON_RECIPE_PAGE, pageX, pageY, 0, 0, pageW, pageH);
        g.m_280218_(EIDOLON_WORKTABLE_BACKGROUND, pageX + 5, pageY + 4, 0, 0, 128, 160);

        // 3x3 core grid, then the four outer slots (top, right, bottom, left), then the output
        for (int i = 0; i < 9; i++) renderPreviewItem(g, preview, i, pageX + 44 + (i % 3) * 17, pageY + 37 + (i / 3) * 17);
        renderPreviewItem(g, preview, 9, pageX + 61, pageY + 15);
        renderPreviewItem(g, preview, 10, pageX + 100, pageY + 54);
        renderPreviewItem(g, preview, 11, pageX + 61, pageY + 93);
        renderPreviewItem(g, preview, 12, pageX + 22, pageY + 54);
        renderPreviewItem(g, preview.output, pageX + 61, pageY + 133);
        g.m_280168_().m_85849_();
    }

    /**
     * Out-of-range indices draw nothing, which lets the fixed worktable positions tolerate shorter
     * input lists.
     */
    private void renderPreviewItem(GuiGraphics g, RecipePreview preview, int index, int x, int y) {
        if (index >= 0 && index < preview.inputs.size()) renderPreviewItem(g, variant(preview.inputs.get(index), index), x, y);
    }

    private void renderPreviewItem(GuiGraphics g, ItemStack stack, int x, int y) {
        if (stack == null || stack.m_41619_()) return;
        g.m_280480_(stack, x, y);
        g.m_280302_(this.f_96547_, stack, x, y, null);
    }

    private static boolean isEidolonWorktable(Recipe<?> recipe) {
        return recipe.getClass().getName().equals("elucent.eidolon.recipe.WorktableRecipe");
    }

    /**
     * Calls the named public no-argument method and accepts only an array of exactly
     * expectedLength. Entries that are not an Ingredient become Ingredient.f_43901_ so slot
     * positions hold, and any reflective or runtime failure yields an empty list.
     */
    private static List<IngredientRequirement> reflectedIngredients(Recipe<?> recipe, String methodName, int expectedLength) {
        try {
            Object value = recipe.getClass().getMethod(methodName).invoke(recipe);
            if (value == null || !value.getClass().isArray()) return List.of();
            int length = Array.getLength(value);
            if (length != expectedLength) return List.of();
            List<IngredientRequirement> values = new ArrayList<>(length);
            for (int index = 0; index < length; index++) {
                Object entry = Array.get(value, index);
                values.add(IngredientRequirement.of(entry instanceof Ingredient ingredient ? ingredient : Ingredient.f_43901_, 1));
            }
            return List.copyOf(values);
        } catch (ReflectiveOperationException ignored) {
            return List.of();
        } catch (RuntimeException ignored) {
            return List.of();
        }
    }

    /**
     * Picks one of the ingredient's matching stacks, cycling every second.
     */
    private static ItemStack variant(IngredientRequirement requirement, int offset) {
        if (requirement == null || requirement.isEmpty()) return ItemStack.f_41583_;
        ItemStack[] variants = requirement.ingredient().m_43908_();
        if (variants.length == 0) return ItemStack.f_41583_;
        // The index is seconds since the epoch plus three times the slot offset, taken modulo the
        // option count. For example, at 100 seconds, offset 2 and 4 options gives 106 mod 4 = 2,
        // so neighbouring slots cycle out of step.
        ItemStack choice = variants[Math.floorMod((int) ((System.currentTimeMillis() / 1000L) + offset * 3L), variants.length)];
        return choice.m_41619_() ? ItemStack.f_41583_ : choice.m_255036_(Math.max(1, requirement.count()));
    }

    /**
     * Returns the x position for the next element. It is unchanged when the count is 1 or less,
     * because nothing is drawn.
     */
    private int renderRepeatCount(GuiGraphics g, CraftingStep step, int x, int y, float alpha) {
        if (step.getRepeatCount() <= 1) {
            return x;
        }
        String text = "x" + step.getRepeatCount();
        g.m_280056_(this.f_96547_, text, x, y, ModernJeiRenderer.alpha(0xFFFFFFFF, alpha), false);
        return x + this.f_96547_.m_92895_(text) + 8;
    }

    /**
     * For example, start 3 with count 4 gives 03-06, and count 1 gives 03.
     */
    private static String formatStepRange(int startStep, int count) {
        int endStep = startStep + Math.max(1, count) - 1;
        if (count <= 1) {
            return formatStepNumber(startStep);
        }
        return formatStepNumber(startStep) + "-" + formatStepNumber(endStep);
    }

    /**
     * Pads single-digit numbers to two digits. 7 becomes 07, and 12 stays 12.
     */
    private static String formatStepNumber(int value) {
        return value < 10 ? "0" + value : Integer.toString(value);
    }

    private static ItemStack scaledForRepeat(ItemStack stack, int repeatCount) {
        if (stack == null || stack.m_41619_()) return ItemStack.f_41583_;
        // Multiplies in long and caps at Integer.MAX_VALUE, so large repeat counts cannot wrap to
        // a negative stack size.
        long count = (long) stack.m_41613_() * Math.max(1, repeatCount);
        return stack.m_255036_((int) Math.min(Integer.MAX_VALUE, count));
    }

    private void drawSlot(GuiGraphics g, ItemStack stack, int x, int y, float alpha) {
        ModernJeiRenderer.slot(g, x, y, SLOT, alpha, false);
        if (!stack.m_41619_()) {
            g.m_280480_(stack, x + 1, y + 1);
            g.m_280302_(this.f_96547_, stack, x + 1, y + 1, null);
        }
    }

    /**
     * Copies the recipe's ingredients in list order into a gw by gh array. Extra entries are
     * dropped and missing ones stay null, and the callers handle that.
     */
    private Ingredient[] expand(CraftingRecipe recipe, int gw, int gh) {
        Ingredient[] arr = new Ingredient[gw * gh];
        List<Ingredient> list = recipe.m_7527_();
        for (int i = 0; i < list.size() && i < arr.length; i++) arr[i] = list.get(i);
        return arr;
    }

    /**
     * Returns the item the server projected for this slot; the projection only holds while every step up to
     * this one still uses its first recipe variant, otherwise the ingredient's own item is shown.
     */
    private ItemStack getProjectedItem(int currentStepIndex, int slotIndex, Ingredient fallback) {
        // Any step up to and including this one that is not on its first variant makes the server
        // projection stale.
        boolean hasSubstitution = false;
        for (int i = 0; i <= currentStepIndex && i < plan.getSteps().size(); i++)
            if (plan.getSteps().get(i).getSelectedIndex() != 0) { hasSubstitution = true; break; }

        if (!hasSubstitution) {
            int offset = 0;
            // The projection's offset for this step is the sum of the grid areas of earlier
            // crafting steps. For example, a 3 by 3 step and then a 2 by 2 step put slot 1 of the
            // third step at 9 + 4 + 1 = 14.
            for (int i = 0; i < currentStepIndex && i < plan.getSteps().size(); i++) {
                CraftingStep step = plan.getSteps().get(i);
                if (step.isSpirit()) continue;
                CraftingRecipe r = step.getRecipe();
                if (r == null) continue;
                int[] stepGrid = CraftingGridSize.of(r);
                offset += stepGrid[0] * stepGrid[1];
            }
            int idx = offset + slotIndex;
            if (idx < projectedInputs.size()) { ItemStack s = projectedInputs.get(idx); if (!s.m_41619_()) return s; }
        }

        // Falls back to one of the ingredient's matching stacks, chosen by slot index, with the
        // count set to 1.
        ItemStack[] options = fallback.m_43908_();
        return options[slotIndex % options.length].m_255036_(1);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 is handled here, in the order confirm, destination toggle, cancel, then
        // variant arrows. The first rectangle that matches consumes the click.
        if (button == 0) {
            if (hover(mouseX, mouseY, this.confirmX, this.confirmY, this.confirmW, BTN_H)) { onConfirm(); return true; }
            if (hover(mouseX, mouseY, this.modeX, this.modeY, this.modeW, BTN_H)) {
                this.outputToRs = !this.outputToRs;
                return true;
            }
            if (hover(mouseX, mouseY, this.cancelX, this.cancelY, this.cancelW, BTN_H)) {
                Minecraft client = Minecraft.m_91087_();
                client.m_91152_(getReturnScreen(client));
                return true;
            }
            for (ArrowHit hit : arrowHits) {
                if (hover(mouseX, mouseY, hit.x, hit.y, hit.w, hit.h)) {
                    CraftingStep step = plan.getSteps().get(hit.stepIndex);
                    // The step's selection is changed locally first, then a replan is requested.
                    // The current screen stays until the server's answer replaces it.
                    if (hit.isRight) step.selectNext(); else step.selectPrev();
                    requestReplan(hit.stepIndex);
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Asks the server for a new plan with the changed step's recipe moved to the end of the id list.
     */
    private void requestReplan(int changedStepIndex) {
        // The server receives every step's id in plan order, with the changed step's id moved to
        // the end. For example, [a, b, c] with step 0 changed becomes [b, c, a].
        List<ResourceLocation> recipeIds = new ArrayList<>();
        ResourceLocation targetRecipeId = null;
        // The id of the current last step is sent as well, alongside the reordered list.
        ResourceLocation oldTargetRecipeId = plan.getSteps().isEmpty()
                ? null
                : plan.getSteps().get(plan.getSteps().size() - 1).getRecipeId();
        for (CraftingStep step : plan.getSteps()) {
            ResourceLocation recipeId = step.getRecipeId();
            if (recipeId != null) {
                recipeIds.add(recipeId);
            }
        }
        if (changedStepIndex >= 0 && changedStepIndex < plan.getSteps().size()) {
            targetRecipeId = plan.getSteps().get(changedStepIndex).getRecipeId();
        }
        if (targetRecipeId != null) {
            // remove deletes only the first occurrence of the id, then the id is appended at the
            // end.
            recipeIds.remove(targetRecipeId);
            recipeIds.add(targetRecipeId);
        }
        // With no ids there is nothing to request, so only the button layout is refreshed.
        if (recipeIds.isEmpty()) {
            layoutButtons();
            return;
        }

        // Refills the pending state from this screen, so that onPlanResponse rebuilds the next
        // screen with the same parent, options and requested count.
        sPendingParent = this.parent;
        sPendingUnderlyingParent = this.underlyingParent;
        sPendingRsCraft = this.rsCraft;
        sPendingOutputToRs = this.outputToRs;
        sPendingWirelessTerminal = this.wirelessTerminal;
        sPendingRequestedCount = this.requestedCount;
        PseudoCraftNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(),
                new RecipeSelectionPayload(recipeIds, oldTargetRecipeId, this.rsCraft, this.requestedCount));
    }

    /**
     * Sends the current plan for execution as parallel lists that have one entry per step with a
     * recipe id.
     */
    private void onConfirm() {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null) {
            CraftFlow.LOGGER.warn("[Flow] onConfirm: player null");
            return;
        }

        CraftFlow.LOGGER.info("[Flow] onConfirm: plan steps={}, rsCraft={}", plan.getSteps().size(), rsCraft);

        List<ResourceLocation> orderedIds = new ArrayList<>();
        List<Integer> orderedRepeatCounts = new ArrayList<>();
        List<Integer> spiritStepIndices = new ArrayList<>();
        List<Integer> selectedPathIndices = new ArrayList<>();

        for (CraftingStep step : plan.getSteps()) {
            ResourceLocation id = step.getRecipeId();
            if (id == null) continue;
            // Special-step indices count positions in orderedIds, not plan positions. A step with
            // a null id is skipped and shifts the later indices down.
            int executionIndex = orderedIds.size();
            orderedIds.add(id);
            orderedRepeatCounts.add(step.getRepeatCount());
            selectedPathIndices.add(step.getSelectedIndex());
            if (step.isSpirit()) {
                spiritStepIndices.add(executionIndex);
            }
        }

        // An empty list is reported to the player and no packet is sent. The screen stays open.
        if (orderedIds.isEmpty()) {
            client.f_91074_.m_5661_(CraftFlowMessage.error(Component.m_237115_("message.craftflow.plan.empty")), false);
            return;
        }

        CraftFlow.LOGGER.info("[Flow] onConfirm sending: ids={}, special={}, rsCraft={}", orderedIds.size(), spiritStepIndices.size(), rsCraft);
        PseudoCraftNetwork.CHANNEL.send(PacketDistributor.SERVER.noArg(),
                new PseudoCraftPayload(orderedIds, orderedRepeatCounts, rsCraft, spiritStepIndices, selectedPathIndices, outputToRs, requestedCount));
        client.m_91152_(getReturnScreen(client));
    }

    private Screen getReturnScreen(Minecraft client) {
        // The wrapped screen is preferred only while the current menu is a Refined Storage grid
        // and such a screen was found. Every other case returns to the parent.
        return isCurrentRsGrid(client) && underlyingParent != null ? underlyingParent : parent;
    }

    private static boolean isCurrentRsGrid(Minecraft client) {
        if (client.f_91074_ == null || client.f_91074_.f_36096_ == null) return false;
        // Compares class names along the menu's class hierarchy, so subclasses of the grid menu
        // also match.
        for (Class<?> type = client.f_91074_.f_36096_.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getName().equals("com.refinedmods.refinedstorage.container.GridContainerMenu")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int total = calcTotalHeight();
        int viewport = getContentViewHeight();
        if (total > viewport) {
            // The new offset is clamped to the range 0 to total minus viewport. When everything
            // fits, the event is passed on to the superclass.
            this.scrollOffset = Math.max(0, Math.min(this.scrollOffset - (int) (delta * SCROLL_SPEED), total - viewport));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Sum of card heights with GAP between cards but none after the last. For example, two cards
     * 90 pixels tall give 90 + 8 + 90 = 188.
     */
    private int calcTotalHeight() {
        int h = 0;
        for (CraftingStep step : plan.getSteps()) h += getCardHeight(step) + GAP;
        return Math.max(0, h - GAP);
    }

    private int getCardHeight(CraftingStep step) {
        // A header row, the body and bottom padding, each 18 pixels. A special step is 54 pixels
        // tall, and a crafting step with 3 grid rows is 90.
        return 18 + (step.isSpirit() ? SLOT : step.getGridHeight() * SLOT) + 18;
    }

    private void drawArrow(GuiGraphics g, int x, int y, float alpha) {
        g.m_280056_(this.f_96547_, "→", x, y, ModernJeiRenderer.alpha(C_SEC, alpha), false);
    }

    /**
     * The panel height minus 110 pixels, which works out to the visible content height plus 16.
     */
    private int getContentViewHeight() {
        return calcPanelHeight() - PAD - 94;
    }

    private int calcPanelWidth() {
        int maxCard = 0;
        for (CraftingStep step : plan.getSteps()) {
            maxCard = Math.max(maxCard, getCardWidth(step));
        }
        // At least 360 pixels, or the widest card plus padding, but never more than the screen
        // width minus 72.
        return Math.min(this.f_96543_ - 72, Math.max(360, maxCard + PAD * 2));
    }

    private int calcPanelHeight() {
        // Content shows in full up to the screen height minus 148, never capped below 96 pixels.
        // The panel adds 58 pixels above the content and 68 below.
        int visible = Math.min(calcTotalHeight(), Math.max(96, this.f_96544_ - 22 - 126));
        return 58 + visible + 68;
    }

    private static void drawCentered(GuiGraphics g, Font font, String text, int centerX, int y, int color) {
        g.m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, false);
    }

    private int getCardX(int panelX, int panelW, int cardW) {
        return panelX + (panelW - cardW) / 2;
    }

    private int getCardWidth(CraftingStep step) {
        int core = getStepContentWidth(step);
        // Cards are at least 300 pixels wide. For example, a special step with 10 inputs needs 324
        // pixels of content plus 28 of padding, which gives 352.
        return Math.max(300, core + CARD_PAD_X * 2);
    }

    private int getStepContentWidth(CraftingStep step) {
        if (step.isSpirit()) {
            int leftW = STEP_LABEL_W + Math.max(1, step.getSpiritInputs().size()) * SLOT + 16;
            return leftW + ARROW_W + 10 + SLOT;
        }
        // Estimates a crafting step's width from the label allowance plus its grid width. For
        // example, a 3-wide grid gives 140 + 10 + 14 + 10 + 18 = 192.
        int leftW = Math.max(STEP_LABEL_W, STEP_LABEL_W + step.getGridWidth() * SLOT);
        return leftW + 10 + ARROW_W + 10 + SLOT;
    }

    /**
     * The rectangle is half-open, so a point on the right or bottom edge falls outside. Adjacent
     * hit boxes therefore never both match.
     */
    private static boolean hover(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private enum PreviewLayout { GRID, EIDOLON_WORKTABLE }

    /**
     * The grid size is used only by the GRID layout. The worktable layout reads inputs by fixed
     * index: 0 to 8 are the core grid and 9 to 12 are the outer slots.
     */
    private record RecipePreview(int gridWidth, int gridHeight, List<IngredientRequirement> inputs, ItemStack output, PreviewLayout layout) {}
}
