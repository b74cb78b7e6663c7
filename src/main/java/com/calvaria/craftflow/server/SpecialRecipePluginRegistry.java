/*
 * Bridges the crafting planner to optional integration classes that are looked up by simple name
 * in this package and called as static methods through reflection. Most public queries walk the
 * active plugins in the fixed PLUGINS order, filtered by mod presence and config, and the first
 * plugin that claims a recipe decides the answer. Every call goes through invoke, which finds
 * public methods by name and argument count via a shared cache and checks argument types at
 * runtime. It returns null when no method fits, or the INVOCATION_FAILED sentinel when the call
 * throws. Execution also compares the player's error version before and after the plugin runs to
 * judge success.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.config.CraftFlowConfig;
import com.calvaria.craftflow.crafting.CraftingPlanManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;

/**
 * Invokes optional CraftFlow integration classes in {@code com.calvaria.craftflow.server} by name via
 * reflection, only when their source mod is loaded and the integration is enabled in the config.
 * Missing methods degrade to no-ops.
 */
public final class SpecialRecipePluginRegistry {

    /**
     * Sentinel that invoke returns when reflection or the plugin call throws. It is a private
     * plain Object, so it never passes an instanceof check or equals Boolean.TRUE, and callers
     * treat it as no answer. executionSucceeded rejects it by identity.
     */
    private static final Object INVOCATION_FAILED = new Object();
    /**
     * Caches public methods under a key of type, name and arity, for example
     * MalumIntegration#isSupported#1. Empty lists are cached too, so an absent class or method is
     * searched for only once per key. ConcurrentHashMap makes computeIfAbsent atomic per key.
     */
    private static final Map<String, List<Method>> METHOD_CACHE = new ConcurrentHashMap<>();

    /** Plugin types whose recipes are executed asynchronously. */
    private static final Set<String> ASYNC_PLUGIN_TYPES = Set.of(
            "FarmingForBlockheadsIntegration",
            "MalumIntegration",
            "MalumSpiritCrucibleIntegration",
            "MalumWeepingWellIntegration",
            "GoetyIntegration",
            "GoetyCursedInfuserIntegration",
            "WizardsRebornIntegration",
            "WissenCrystallizerIntegration",
            "ForgeRitualIntegration",
            "CrystalInfusionIntegration",
            "TouhouMaidAltarIntegration",
            "ImmortalersDelightIntegration",
            "ArsNouveauIntegration",
            "CrockPotIntegration",
            "YoukaiFermentationIntegration",
            "AetherFreezerIntegration",
            "AetherAltarIntegration",
            "CookingIntegration");

    /** Plugins that receive server ticks through their onServerTick hook. */
    private static final Set<String> TICK_PLUGIN_TYPES = Set.of(
            "ForgeRitualIntegration",
            "MalumSpiritCrucibleIntegration");

    /**
     * Order is significant, because every lookup takes the first active plugin that answers;
     * moving an entry changes which integration claims a shared recipe. A mod id of * marks a
     * plugin that needs no mod and is gated only by config, and one mod id may back several plugin
     * types.
     */
    private static final List<Plugin> PLUGINS = List.of(
            new Plugin("farmingforblockheads", "FarmingForBlockheadsIntegration"),
            new Plugin("farmersdelight", "CuttingBoardIntegration"),
            new Plugin("*", "CookingIntegration"),
            new Plugin("*", "TerraCurioIntegration"),
            new Plugin("immortalers_delight", "ImmortalersDelightIntegration"),
            new Plugin("*", "BasicProcessingIntegration"),
            new Plugin("lychee", "ProcessingRecipeIntegration"),
            new Plugin("tacz", "TaczIntegration"),
            new Plugin("apotheosis", "ApotheosisGemCuttingIntegration"),
            new Plugin("ars_nouveau", "ArsNouveauIntegration"),
            new Plugin("crockpot", "CrockPotIntegration"),
            new Plugin("youkaishomecoming", "YoukaiFermentationIntegration"),
            new Plugin("aether", "AetherFreezerIntegration"),
            new Plugin("aether", "AetherAltarIntegration"),
            new Plugin("malum", "MalumIntegration"),
            new Plugin("malum", "MalumSpiritCrucibleIntegration"),
            new Plugin("malum", "MalumWeepingWellIntegration"),
            new Plugin("malum", "MalumRunicWorkbenchIntegration"),
            new Plugin("goety", "GoetyIntegration"),
            new Plugin("goety", "GoetyCursedInfuserIntegration"),
            new Plugin("wizards_reborn", "WizardsRebornIntegration"),
            new Plugin("wizards_reborn", "WissenCrystallizerIntegration"),
            new Plugin("forbidden_arcanus", "ForgeRitualIntegration"),
            new Plugin("eidolon", "EidolonCrucibleIntegration"),
            new Plugin("eidolon", "EidolonWorktableIntegration"),
            new Plugin("wizards_reborn", "CrystalInfusionIntegration"),
            new Plugin("touhou_little_maid", "TouhouMaidAltarIntegration"),
            new Plugin("wishing_fountain", "WishingFountainIntegration"));

    private SpecialRecipePluginRegistry() {
    }

        /**
         * Returns the entry from the first active plugin whose two-argument createEntry yields a
         * SpecialRecipeEntry. A null result, the failure sentinel or any other type falls through
         * to the next plugin, and null comes back when all of them pass.
         */
        @Nullable
        public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
            for (Plugin p : activePlugins()) {
                Object result = invoke(p, "createEntry", recipe, level);
                if (result instanceof CraftingPlanManager.SpecialRecipeEntry entry) return entry;
            }
            return null;
        }

    public static List<CraftingPlanManager.SpecialRecipeEntry> collectEntries(Level level) {
        // Keyed by recipe id with putIfAbsent, so the first source to produce an id wins and later
        // duplicates are dropped. LinkedHashMap keeps first-insertion order for the returned list.
        Map<ResourceLocation, CraftingPlanManager.SpecialRecipeEntry> out = new LinkedHashMap<>();
        // Computed once and reused by both passes, instead of rereading the mod list and config
        // for each recipe.
        List<Plugin> active = activePlugins();
        // First pass offers every recipe to the plugins in order and stops at the first that
        // builds an entry, so at most one plugin claims each recipe here.
        for (Recipe<?> recipe : level.m_7465_().m_44051_()) {
            for (Plugin p : active) {
                // WishingFountainIntegration is left out of the per-recipe pass. It can still
                // contribute through its own collectEntries in the second pass.
                if (p.type().equals("WishingFountainIntegration")) continue;
                Object result = invoke(p, "createEntry", recipe, level);
                if (!(result instanceof CraftingPlanManager.SpecialRecipeEntry entry)) continue;
                out.putIfAbsent(entry.recipeId(), entry);
                break;
            }
        }
        // In the second pass, each plugin may list extra entries through collectEntries(level).
        // Any Iterable is accepted, and elements that are not entries are ignored.
        for (Plugin p : active) {
            Object result = invoke(p, "collectEntries", level);
            if (result instanceof Iterable<?> entries) {
                for (Object entry : entries) {
                    if (entry instanceof CraftingPlanManager.SpecialRecipeEntry special)
                        out.putIfAbsent(special.recipeId(), special);
                }
            }
            // The FarmingForBlockheadsIntegration plugin also turns each market registry entry
            // into a recipe entry through its one-argument createEntry.
            if (p.type().equals("FarmingForBlockheadsIntegration")) {
                // The registry class is loaded without initialization through this class's loader,
                // and getEntries is called as a static method. Any failure, including an absent
                // class, skips only the market entries and keeps the entries gathered so far.
                try {
                    Class<?> marketRegistry = Class.forName(
                            "net.blay09.mods.farmingforblockheads.registry.MarketRegistry",
                            false,
                            SpecialRecipePluginRegistry.class.getClassLoader());
                    Object entries = marketRegistry.getMethod("getEntries").invoke(null);
                    if (entries instanceof Iterable<?> marketEntries) {
                        for (Object marketEntry : marketEntries) {
                            Object special = invoke(p, "createEntry", marketEntry);
                            if (special instanceof CraftingPlanManager.SpecialRecipeEntry entry)
                                out.putIfAbsent(entry.recipeId(), entry);
                        }
                    }
                } catch (Throwable ignored) {
                    // Market registry unavailable; market entries are skipped.
                }
            }
        }
        // List.copyOf hands back an unmodifiable snapshot in map order.
        return List.copyOf(out.values());
    }

    /**
     * Asks the active plugins for a final-step entry for this recipe.
     * Returns null when no plugin claims it.
     */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createFinalEntry(@Nullable Recipe<?> recipe, Level level) {
        if (recipe == null) {
            return null;
        }
        for (Plugin p : activePlugins()) {
            // Only the two-argument createFinalEntry is tried here, so a plugin that offers just
            // createEntry is not asked.
            Object result = invoke(p, "createFinalEntry", recipe, level);
            if (result instanceof CraftingPlanManager.SpecialRecipeEntry entry) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Like {@link #createFinalEntry(Recipe, Level)}, but looks the entry up by recipe id, trying
     * {@code createFinalEntry(id, level)}, {@code createEntry(id, level)} and {@code createEntry(id)}
     * on each plugin in turn. Returns null when no plugin recognizes the id.
     */
    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createFinalEntry(ResourceLocation recipeId, Level level) {
        for (Plugin p : activePlugins()) {
            // All three forms are tried on one plugin before moving to the next. An earlier
            // plugin's one-argument createEntry therefore outranks a later plugin's
            // createFinalEntry.
            Object byId = invoke(p, "createFinalEntry", recipeId, level);
            if (byId instanceof CraftingPlanManager.SpecialRecipeEntry entry) {
                return entry;
            }
            Object fromRecipeId = invoke(p, "createEntry", recipeId, level);
            if (fromRecipeId instanceof CraftingPlanManager.SpecialRecipeEntry entry) {
                return entry;
            }
            Object legacy = invoke(p, "createEntry", recipeId);
            if (legacy instanceof CraftingPlanManager.SpecialRecipeEntry entry) {
                return entry;
            }
        }
        return null;
    }

    /**
     * True when any active plugin recognizes the recipe through isSupported or one of the
     * type-specific recognizers; false for null. Unlike isPluginRecipe, every recognizer name is
     * tried on every plugin. A plugin that does not declare a given method simply yields null for
     * it.
     */
    public static boolean isSpecial(@Nullable Recipe<?> recipe, Level level) {
        if (recipe == null) {
            return false;
        }
        for (Plugin p : activePlugins()) {
            // Identity comparison with Boolean.TRUE also rejects null (no such method) and
            // INVOCATION_FAILED; invoke returns booleans as the canonical instances.
            if (invoke(p, "isSupported", recipe) == Boolean.TRUE) {
                return true;
            }
            // Type-specific recognizers; plugins lacking a method yield null for it.
            if (invoke(p, "isSpiritInfusionRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isSpiritFocusingRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isWeepingWellRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isRitualRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isBrazierRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isCursedInfuserRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isArcaneIteratorRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isArcaneWorkbenchRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isWissenCrystallizerRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isRunicWorkbenchRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isWorktableRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isCrystalInfusionRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isCrucibleRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isAltarRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isWorkshopRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isEnchantalCoolerRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isCookingRecipe", recipe) == Boolean.TRUE
                    || invoke(p, "isRecipe", recipe) == Boolean.TRUE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether any active plugin reports this recipe as final-only through its
     * {@code isFinalOnly} hook. False for a null recipe or when no plugin claims it.
     */
    public static boolean isFinalOnly(@Nullable Recipe<?> recipe, Level level) {
        if (recipe == null) {
            return false;
        }
        for (Plugin p : activePlugins()) {
            // Boolean.TRUE.equals treats null, the failure sentinel and any result that is not a
            // Boolean as false.
            if (Boolean.TRUE.equals(invoke(p, "isFinalOnly", recipe))) {
                return true;
            }
        }
        return false;
    }

    /** Final-only check that also asks the plugins by recipe id. */
    public static boolean isFinalOnly(ResourceLocation id, @Nullable Recipe<?> recipe, Level level) {
        // The recipe-based hooks are asked first. The id hook isFinalOnlyId(id, level) then lets
        // plugins answer from the id alone, and that is the only path when recipe is null.
        if (recipe != null && isFinalOnly(recipe, level)) {
            return true;
        }
        for (Plugin p : activePlugins()) {
            if (Boolean.TRUE.equals(invoke(p, "isFinalOnlyId", id, level))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides by the first active plugin that owns the recipe: the answer is whether that plugin's
     * type is in ASYNC_PLUGIN_TYPES, and later plugins are not consulted. Example: a recipe first
     * claimed by MalumRunicWorkbenchIntegration returns false, even if a later async plugin would
     * also claim it.
     */
    public static boolean isAsync(ResourceLocation recipeId, @Nullable Recipe<?> recipe, Level level) {
        for (Plugin p : activePlugins()) {
            // Without a Recipe, each plugin may resolve the id itself through findRecipe.
            // Ownership is then checked by the recognizers, or by the id hooks when nothing
            // resolved.
            Recipe<?> resolved = recipe != null ? recipe : resolvePluginRecipe(p, recipeId, level);
            boolean ownsRecipe = resolved != null ? isPluginRecipe(p, resolved) : handlesId(p, recipeId, level);
            if (ownsRecipe) {
                return ASYNC_PLUGIN_TYPES.contains(p.type());
            }
        }
        return false;
    }

    /**
     * Finds the first owning plugin and prefers a Component from its displayName(recipe) hook.
     * Otherwise it builds one from the plugin's executor key, and it falls back to the generic
     * special key when no plugin owns the recipe.
     */
    public static Component displayName(ResourceLocation recipeId, @Nullable Recipe<?> recipe, Level level) {
        for (Plugin p : activePlugins()) {
            Recipe<?> resolved = recipe != null ? recipe : resolvePluginRecipe(p, recipeId, level);
            boolean ownsRecipe = resolved != null ? isPluginRecipe(p, resolved) : handlesId(p, recipeId, level);
            if (!ownsRecipe) {
                // A plugin whose recognizers reject the resolved recipe may still claim it by id.
                ownsRecipe = handlesId(p, recipeId, level);
            }
            if (!ownsRecipe) {
                continue;
            }
            // displayName is asked only when a recipe object exists; otherwise the key path is
            // used. Example: an id owned by MalumWeepingWellIntegration with no Component gives
            // the key gui.craftflow.plan.executor.weeping_well.
            Object name = resolved == null ? null : invoke(p, "displayName", resolved);
            if (name instanceof Component component) {
                return component;
            }
            return Component.m_237115_(displayKey(p.type()));
        }
        return Component.m_237115_("gui.craftflow.plan.special");
    }

    /**
     * Maps a plugin type to the suffix of its executor key. The two processing types share
     * processing, and an unlisted type gets special, giving gui.craftflow.plan.executor.special.
     */
    private static String displayKey(String type) {
        return "gui.craftflow.plan.executor." + switch (type) {
            case "FarmingForBlockheadsIntegration" -> "market";
            case "CuttingBoardIntegration" -> "cutting_board";
            case "CookingIntegration" -> "cooking";
            case "TerraCurioIntegration" -> "terra_workshop";
            case "ImmortalersDelightIntegration" -> "enchantal_cooler";
            case "BasicProcessingIntegration", "ProcessingRecipeIntegration" -> "processing";
            case "TaczIntegration" -> "gunsmith";
            case "ApotheosisGemCuttingIntegration" -> "gem_cutting";
            case "ArsNouveauIntegration" -> "ars_nouveau";
            case "CrockPotIntegration" -> "crockpot";
            case "YoukaiFermentationIntegration" -> "fermentation";
            case "AetherFreezerIntegration" -> "aether_freezer";
            case "AetherAltarIntegration" -> "aether_altar";
            case "MalumIntegration" -> "malum_altar";
            case "MalumSpiritCrucibleIntegration" -> "malum_spirit_crucible";
            case "MalumWeepingWellIntegration" -> "weeping_well";
            case "MalumRunicWorkbenchIntegration" -> "runic_workbench";
            case "GoetyIntegration" -> "goety";
            case "GoetyCursedInfuserIntegration" -> "goety_cursed_infuser";
            case "WizardsRebornIntegration" -> "wizards_reborn";
            case "WissenCrystallizerIntegration" -> "wissen_crystallizer";
            case "ForgeRitualIntegration" -> "hephaestus_forge";
            case "EidolonCrucibleIntegration" -> "eidolon_crucible";
            case "EidolonWorktableIntegration" -> "eidolon_worktable";
            case "CrystalInfusionIntegration" -> "crystal_infusion";
            case "TouhouMaidAltarIntegration" -> "maid_altar";
            case "WishingFountainIntegration" -> "wishing_fountain";
            default -> "special";
        };
    }

    /**
     * Forwards the server tick only to active plugins listed in TICK_PLUGIN_TYPES. A listed plugin
     * without a matching onServerTick(event) is skipped silently, and one that throws is logged on
     * every tick.
     */
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        for (Plugin p : activePlugins()) {
            if (TICK_PLUGIN_TYPES.contains(p.type())) {
                invoke(p, "onServerTick", event);
            }
        }
    }

    /**
     * Without an explicit flag, remote is true exactly when network is non-null. outputRemote
     * then copies remote.
     */
    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network) {
        // Defaults remote to whether a network is given.
        return execute(player, recipeId, network, network != null);
    }

    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network,
            boolean remote) {
        return execute(player, recipeId, network, remote, remote);
    }

    /**
     * Runs the recipe through the first active plugin that owns it, using the widest
     * {@code execute} overload the plugin offers.
     *
     * @param outputRemote flag passed on to plugins with a five-argument {@code execute}
     *
     * @return true if a plugin handled the recipe, the call did not fail or return false, and no
     *         new error was recorded for the player; false otherwise, including when no active
     *         plugin handles this recipe.
     */
    public static boolean execute(ServerPlayer player, ResourceLocation recipeId, @Nullable Object network,
            boolean remote, boolean outputRemote) {
        // The recipe is looked up by id in the player's level. A miss leaves each plugin to
        // resolve the id through findRecipe.
        Level level = player.m_284548_();
        // Snapshot of the player's error counter before the plugin runs. executionSucceeded
        // compares it afterwards, so an error the plugin records fails the call even if the plugin
        // returned true.
        long beforeErrorVersion = SpecialRecipeHelper.errorVersion(player);
        Recipe<?> recipe = level.m_7465_().m_44043_(recipeId).orElse(null);
        // Only the first owner with a compatible execute overload runs. An owner lacking one falls
        // through to later plugins, and false comes back if no plugin runs.
        for (Plugin p : activePlugins()) {
            Recipe<?> resolved = recipe != null ? recipe : resolvePluginRecipe(p, recipeId, level);
            boolean ownsRecipe = resolved != null
                    ? isPluginRecipe(p, resolved)
                    : handlesId(p, recipeId, level);
            if (!ownsRecipe) {
                continue;
            }
            // Overloads are tried from five arguments down to three, and then a last form that
            // passes only whether a network was given.
            if (hasCompatibleMethod(p, "execute", player, recipeId, network, remote, outputRemote)) {
                // The plugin's result decides the outcome at once. No narrower overload is tried,
                // even if this call fails.
                Object result = invoke(p, "execute", player, recipeId, network, remote, outputRemote);
                return executionSucceeded(player, result, beforeErrorVersion);
            }
            if (hasCompatibleMethod(p, "execute", player, recipeId, network, remote)) {
                Object result = invoke(p, "execute", player, recipeId, network, remote);
                return executionSucceeded(player, result, beforeErrorVersion);
            }
            if (hasCompatibleMethod(p, "execute", player, recipeId, network)) {
                Object result = invoke(p, "execute", player, recipeId, network);
                return executionSucceeded(player, result, beforeErrorVersion);
            }
            // The last form passes network != null as a Boolean, which fits a boolean parameter.
            // For example, a plugin declaring execute(ServerPlayer, ResourceLocation, boolean)
            // receives true when a network object was given; the three-argument check above never
            // matched it, because neither null nor a network object fits a primitive.
            if (hasCompatibleMethod(p, "execute", player, recipeId, network != null)) {
                Object result = invoke(p, "execute", player, recipeId, network != null);
                return executionSucceeded(player, result, beforeErrorVersion);
            }
        }
        return false;
    }

    /**
     * Asks the plugin's findRecipe(id, level) hook. Anything that is not a Recipe, including null
     * or the failure sentinel, becomes null.
     */
    @Nullable
    private static Recipe<?> resolvePluginRecipe(Plugin plugin, ResourceLocation recipeId, Level level) {
        Object recipe = invoke(plugin, "findRecipe", recipeId, level);
        return recipe instanceof Recipe<?> r ? r : null;
    }

    /**
     * True when the plugin claims the id through isMarketRecipeId(id) or handlesId(id, level); the
     * market hook is tried first.
     */
    private static boolean handlesId(Plugin plugin, ResourceLocation recipeId, Level level) {
        return Boolean.TRUE.equals(invoke(plugin, "isMarketRecipeId", recipeId))
                || Boolean.TRUE.equals(invoke(plugin, "handlesId", recipeId, level));
    }

    /**
     * Success needs three things: the call did not throw, the result is not Boolean false, and the
     * player's error version has not moved. A null or non-Boolean result counts as success. For
     * example, a void execute that records no error yields true, while a true result with an error
     * recorded meanwhile yields false.
     */
    private static boolean executionSucceeded(ServerPlayer player, @Nullable Object result, long beforeErrorVersion) {
        return result != INVOCATION_FAILED
                && (!(result instanceof Boolean success) || success)
                && SpecialRecipeHelper.errorVersion(player) == beforeErrorVersion;
    }

    /**
     * Asks only the recognizers tied to this plugin's type, unlike isSpecial. A type missing from
     * the switch gets no checks and never owns a resolved recipe, though it may still own an id
     * through handlesId when nothing resolves.
     */
    private static boolean isPluginRecipe(Plugin plugin, Recipe<?> recipe) {
        // Recognizer methods to try, in order, for each plugin type.
        String[] checks = switch (plugin.type()) {
            case "MalumIntegration" -> new String[]{"isSpiritInfusionRecipe"};
            case "MalumSpiritCrucibleIntegration" -> new String[]{"isSpiritFocusingRecipe"};
            case "MalumWeepingWellIntegration" -> new String[]{"isWeepingWellRecipe"};
            case "GoetyIntegration" -> new String[]{"isRitualRecipe", "isBrazierRecipe", "isMachineRecipe"};
            case "GoetyCursedInfuserIntegration" -> new String[]{"isCursedInfuserRecipe"};
            case "WizardsRebornIntegration" -> new String[]{"isArcaneIteratorRecipe", "isArcaneWorkbenchRecipe"};
            case "WissenCrystallizerIntegration" -> new String[]{"isWissenCrystallizerRecipe"};
            case "MalumRunicWorkbenchIntegration" -> new String[]{"isRunicWorkbenchRecipe"};
            case "EidolonCrucibleIntegration" -> new String[]{"isCrucibleRecipe"};
            case "EidolonWorktableIntegration" -> new String[]{"isWorktableRecipe"};
            case "CrystalInfusionIntegration" -> new String[]{"isCrystalInfusionRecipe"};
            case "TouhouMaidAltarIntegration" -> new String[]{"isAltarRecipe"};
            case "TaczIntegration", "CuttingBoardIntegration", "WishingFountainIntegration" ->
                new String[]{"isRecipe"};
            case "TerraCurioIntegration" -> new String[]{"isWorkshopRecipe"};
            case "ImmortalersDelightIntegration" -> new String[]{"isEnchantalCoolerRecipe"};
            case "ArsNouveauIntegration", "CrockPotIntegration", "YoukaiFermentationIntegration",
                    "AetherFreezerIntegration", "AetherAltarIntegration", "BasicProcessingIntegration",
                    "ProcessingRecipeIntegration" ->
                new String[]{"isSupported"};
            case "CookingIntegration" -> new String[]{"isCookingRecipe"};
            default -> new String[0];
        };
        // Any true answer claims the recipe. Null from an absent method, or the failure sentinel,
        // counts as no.
        for (String check : checks) {
            if (Boolean.TRUE.equals(invoke(plugin, check, recipe))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports whether invoke would find a method of this name and arity for these arguments, using
     * the same rules as compatible. A null needs a reference parameter, and the only primitive
     * accepted is boolean given a Boolean. Example: (player, id, null, true) fits
     * execute(ServerPlayer, ResourceLocation, Object, boolean), but not a method whose third
     * parameter is primitive. Errors yield false without logging.
     */
    private static boolean hasCompatibleMethod(Plugin plugin, String name, Object... args) {
        try {
            for (Method method : methods(plugin, name, args.length)) {
                Class<?>[] parameters = method.getParameterTypes();
                boolean compatible = true;
                for (int index = 0; index < parameters.length; ++index) {
                    if (args[index] == null) {
                        compatible &= !parameters[index].isPrimitive();
                        continue;
                    }
                    Class<?> argument = args[index].getClass();
                    if (parameters[index].isPrimitive()) {
                        compatible &= parameters[index] == boolean.class && argument == Boolean.class;
                    } else {
                        compatible &= parameters[index].isAssignableFrom(argument);
                    }
                }
                if (compatible) {
                    return true;
                }
            }
            return false;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Calls the first public method of this name and arity whose parameters accept the arguments.
     * It returns the plugin's result, null when no method fits or the class is absent, and
     * INVOCATION_FAILED with an error log when anything throws.
     */
    @Nullable
    private static Object invoke(Plugin plugin, String name, Object... args) {
        try {
            for (Method method : methods(plugin, name, args.length)) {
                if (!compatible(method.getParameterTypes(), args)) {
                    continue;
                }
                // Plugin methods are invoked as static. Exceptions, including those thrown inside
                // the plugin, are logged and reported as INVOCATION_FAILED. Reflection may box a
                // boolean result as a new Boolean, so it is made canonical for the identity checks.
                Object result = method.invoke(null, args);
                return result instanceof Boolean bool ? Boolean.valueOf(bool) : result;
            }
        } catch (Throwable throwable) {
            CraftFlow.LOGGER.error("[SpecialRecipePluginRegistry] {}.{} invocation failed",
                    plugin.type(), name, throwable);
            return INVOCATION_FAILED;
        }
        return null;
    }

    /**
     * Loads the plugin class from this package by its type name without initializing it, then
     * collects public methods, inherited ones included, with the exact name and parameter count. A
     * varargs method counts only by its declared arity. Any failure caches an empty list.
     */
    private static List<Method> methods(Plugin plugin, String name, int arity) {
        String key = plugin.type() + '#' + name + '#' + arity;
        return METHOD_CACHE.computeIfAbsent(key, ignored -> {
            try {
                Class<?> owner = Class.forName("com.calvaria.craftflow.server." + plugin.type(), false,
                        SpecialRecipePluginRegistry.class.getClassLoader());
                List<Method> matches = new ArrayList<>();
                for (Method method : owner.getMethods()) {
                    if (method.getName().equals(name) && method.getParameterCount() == arity) {
                        matches.add(method);
                    }
                }
                return List.copyOf(matches);
            } catch (Throwable ignored2) {
                return List.of();
            }
        });
    }

    /**
     * Checks each argument against its parameter type position by position; the arrays have equal
     * length because methods were filtered by arity. Among primitives only boolean is accepted, so
     * an Integer argument never matches an int parameter.
     */
    private static boolean compatible(Class<?>[] parameters, Object[] args) {
        for (int index = 0; index < parameters.length; ++index) {
            if (args[index] == null) {
                if (parameters[index].isPrimitive()) {
                    return false;
                }
                continue;
            }
            Class<?> argument = args[index].getClass();
            if (parameters[index].isPrimitive()) {
                if (parameters[index] != boolean.class || argument != Boolean.class) {
                    return false;
                }
            } else if (!parameters[index].isAssignableFrom(argument)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rebuilt on every call from the mod list and config, keeping PLUGINS order. A * entry skips
     * the mod check but still needs its type enabled in CraftFlowConfig.
     */
    private static List<Plugin> activePlugins() {
        List<Plugin> active = new ArrayList<>();
        for (Plugin plugin : PLUGINS) {
            if ((plugin.modId().equals("*") || ModList.get().isLoaded(plugin.modId()))
                    && CraftFlowConfig.isEnabled(plugin.type())) {
                active.add(plugin);
            }
        }
        return active;
    }

    /**
     * modId names the mod that must be loaded, or * for none. type is the simple class name in
     * this package and also the key for config, the async and tick sets, and display keys.
     */
    private record Plugin(String modId, String type) {
    }
}
