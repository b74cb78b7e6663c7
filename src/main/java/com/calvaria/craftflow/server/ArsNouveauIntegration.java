/*
 * Turns three kinds of recipes (apparatus, imbuement and glyph), recognised only by runtime class
 * name, into planner entries and starts them on a real machine for a player. execute looks the
 * recipe up by id, finds a matching block entity (a wireless binding first, then a box scan around
 * the player) and checks it is idle. It then pulls the ingredients from player storage into an
 * Extraction and places or feeds them into the machine. Completion is handed to
 * AsyncSpecialOutputTracker, and any failure after extraction returns the extracted copies. Every
 * access to the other mod goes through reflection: field, invoke and invokeStatic yield null
 * instead of throwing, while setField throws.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class ArsNouveauIntegration {
    /**
     * Held as strings and compared with getClass().getName() or a superclass walk, so these types
     * are never referenced directly; only invokeStatic loads one of them by name.
     */
    private static final String APPARATUS_RECIPE = "com.hollingsworth.arsnouveau.api.enchanting_apparatus.EnchantingApparatusRecipe";
    private static final String IMBUEMENT_RECIPE = "com.hollingsworth.arsnouveau.common.crafting.recipes.ImbuementRecipe";
    private static final String GLYPH_RECIPE = "com.hollingsworth.arsnouveau.common.crafting.recipes.GlyphRecipe";
    private static final String APPARATUS_TILE = "com.hollingsworth.arsnouveau.common.block.tile.EnchantingApparatusTile";
    private static final String IMBUEMENT_TILE = "com.hollingsworth.arsnouveau.common.block.tile.ImbuementTile";
    private static final String SCRIBES_TILE = "com.hollingsworth.arsnouveau.common.block.tile.ScribesTile";
    private static final String PEDESTAL_TILE = "com.hollingsworth.arsnouveau.common.block.tile.ArcanePedestalTile";
    /**
     * Block ids in the "ars_nouveau" namespace, one per Kind, used only as keys for
     * WirelessMachineBinding.lookupBlockPosition.
     */
    private static final ResourceLocation APPARATUS = id("enchanting_apparatus");
    private static final ResourceLocation IMBUEMENT = id("imbuement_chamber");
    private static final ResourceLocation SCRIBES = id("scribes_table");
    /**
     * Half-extents of the fallback scan: dx and dz run from -8 to 8 and dy from -4 to 4, so up to
     * 17 × 9 × 17 = 2601 positions are checked.
     */
    private static final int SEARCH_XZ = 8;
    private static final int SEARCH_Y = 4;

    private ArsNouveauIntegration() {}

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("ars_nouveau", path);
    }

    /**
     * A null recipe gives a null kind, so the && stops before output and requirements are read. A
     * recognised recipe still needs an output stack that passes the m_41619_ check and at least
     * one non-empty ingredient.
     */
    public static boolean isSupported(@Nullable Recipe<?> recipe) {
        return kind(recipe) != null &&
                !output(recipe).m_41619_() &&
                !requirements(recipe).isEmpty();
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createEntry(Recipe<?> recipe, Level level) {
        if (!isSupported(recipe)) return null;
        ItemStack output = output(recipe);
        List<IngredientRequirement> requirements = requirements(recipe);
        return new CraftingPlanManager.SpecialRecipeEntry(
                recipe.m_6423_(), output,
                requirements.stream().map(IngredientRequirement::displayStack).toList(),
                requirements);
    }

    /**
     * Returns true once the craft has been started, not when it finishes; every false path has
     * already sent the player an error message.
     */
    public static boolean execute(ServerPlayer player, ResourceLocation recipeId,
                                  @Nullable Object storageScope, boolean includeSpecialStorage,
                                  boolean outputRemote) {
        Recipe<?> recipe = player.m_284548_().m_7465_().m_44043_(recipeId).orElse(null);
        Kind kind = kind(recipe);
        if (kind == null || !isSupported(recipe)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.ars.recipe_invalid");
            return false;
        }
        Machine machine = findMachine(player, kind);
        if (machine == null) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.ars.machine_missing");
            return false;
        }
        // Must run before ready, because for glyph recipes the idle fields are read from the logic
        // tile that normalize substitutes.
        machine = normalize(machine, kind);
        if (!ready(machine, kind)) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.ars.machine_busy");
            return false;
        }
        return switch (kind) {
            case APPARATUS -> executeApparatus(player, recipe, machine, storageScope, includeSpecialStorage, outputRemote);
            case IMBUEMENT -> executeImbuement(player, recipe, machine, storageScope, includeSpecialStorage, outputRemote);
            case GLYPH -> executeGlyph(player, recipe, machine, storageScope, includeSpecialStorage, outputRemote);
        };
    }

    private static boolean executeApparatus(ServerPlayer player, Recipe<?> recipe, Machine machine,
                                            @Nullable Object storageScope, boolean includeSpecialStorage,
                                            boolean outputRemote) {
        // pedestalItems is filtered by ingredients, so the pedestal count check below compares
        // against non-empty ingredients only.
        List<Ingredient> pedestalIngredients = ingredients(field(recipe, "pedestalItems"));
        List<Container> pedestals = emptyPedestals(machine, "pedestalList");
        // A null list means the tile exposes no iterable pedestalList or one of its pedestals is
        // occupied. Extra empty pedestals are fine: with 3 ingredients and 5 empty pedestals, only
        // the first 3 in list order are filled.
        if (pedestals == null || pedestals.size() < pedestalIngredients.size()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.ars.pedestal_missing");
            return false;
        }

        // extract sends its own error and returns whatever it already took, so a null here needs
        // no further cleanup.
        Extraction extracted = extract(player, storageScope, includeSpecialStorage,
                ingredient(field(recipe, "reagent")), pedestalIngredients);
        if (extracted == null) return false;
        try {
            machine.container().m_6836_(0, extracted.center());
            placePedestals(pedestals, extracted.pedestals());
            // Computed after placement because getResult is given the pedestal stacks, the center
            // and the tile; if it yields no usable stack, the recipe's static output is used
            // instead.
            ItemStack result = dynamicApparatusOutput(recipe, machine.entity(), extracted);
            // attemptCraft must return exactly Boolean.TRUE. A missing method or a thrown
            // exception makes invoke return null, which takes the rollback path.
            if (result.m_41619_() || !Boolean.TRUE.equals(invoke(machine.entity(), "attemptCraft",
                    machine.container().m_8020_(0), player))) {
                rollbackMachine(machine, pedestals);
                rollback(player, storageScope, extracted.all());
                SpecialRecipeHelper.sendError(player, "message.craftflow.ars.start_failed");
                return false;
            }
            // Shared by all trackers of this craft. The main tracker sets it the first time slot 0
            // matches the result, so remainder trackers still fire after the slot changes again.
            AtomicBoolean completed = new AtomicBoolean();
            // Index i lines up with the pedestals list because placePedestals filled pedestals in
            // the same order. Only ingredients with a non-empty crafting remainder get a tracker.
            for (int i = 0; i < extracted.pedestals().size(); i++) {
                ItemStack remainder = extracted.pedestals().get(i).getCraftingRemainingItem();
                if (!remainder.m_41619_()) {
                    AsyncSpecialOutputTracker.expectWhen(player, ((BlockEntity) pedestals.get(i)).m_58899_(), remainder,
                            storageScope, true, 6000, () -> completed.get() ||
                                    ItemStack.m_150942_(machine.container().m_8020_(0), result));
                }
            }
            // Only the main result follows outputRemote; the remainder trackers above always pass
            // true.
            AsyncSpecialOutputTracker.expectWhen(player, machine.pos(), result, storageScope,
                    outputRemote, 6000, () -> {
                        boolean done = ItemStack.m_150942_(machine.container().m_8020_(0), result);
                        if (done) completed.set(true);
                        return done;
                    });
            changed(machine, pedestals);
            SpecialRecipeHelper.sendSuccess(player, "message.craftflow.ars.started", result.m_41786_());
            return true;
        } catch (Throwable ex) {
            rollbackMachine(machine, pedestals);
            rollback(player, storageScope, extracted.all());
            CraftFlow.LOGGER.error("[Ars Nouveau] apparatus start failed", ex);
            SpecialRecipeHelper.sendError(player, "message.craftflow.ars.start_failed");
            return false;
        }
    }

    private static boolean executeImbuement(ServerPlayer player, Recipe<?> recipe, Machine machine,
                                            @Nullable Object storageScope, boolean includeSpecialStorage,
                                            boolean outputRemote) {
        List<Ingredient> pedestalIngredients = ingredients(field(recipe, "pedestalItems"));
        // Imbuement tiles report their pedestals through getNearbyPedestals rather than a
        // pedestalList field.
        List<Container> pedestals = emptyPedestals(machine, "getNearbyPedestals");
        if (pedestals == null || pedestals.size() < pedestalIngredients.size()) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.ars.pedestal_missing");
            return false;
        }
        Extraction extracted = extract(player, storageScope, includeSpecialStorage,
                ingredient(field(recipe, "input")), pedestalIngredients);
        if (extracted == null) return false;
        try {
            // If the tile has no recipe field, setField throws before anything is placed, and the
            // catch block returns the extracted items.
            setField(machine.entity(), "recipe", null);
            machine.container().m_6836_(0, extracted.center());
            placePedestals(pedestals, extracted.pedestals());
            // The recipe checks itself against the tile after the items are placed; anything other
            // than Boolean.TRUE undoes the placement.
            if (!Boolean.TRUE.equals(invoke(recipe, "isMatch", machine.entity()))) {
                rollbackMachine(machine, pedestals);
                rollback(player, storageScope, extracted.all());
                SpecialRecipeHelper.sendError(player, "message.craftflow.ars.start_failed");
                return false;
            }
            ItemStack result = output(recipe);
            AtomicBoolean completed = new AtomicBoolean();
            // Imbuement pedestal ingredients are counted as reusable in requirements, so each
            // placed stack is expected back from its own pedestal once the main result appears.
            for (int i = 0; i < extracted.pedestals().size(); i++) {
                Container pedestal = pedestals.get(i);
                ItemStack expected = extracted.pedestals().get(i).m_41777_();
                // These trackers and the main one use 24000 instead of the 6000 the other two
                // recipe kinds pass.
                AsyncSpecialOutputTracker.expectWhen(player, ((net.minecraft.world.level.block.entity.BlockEntity) pedestal)
                        .m_58899_(), expected, storageScope, true, 24000,
                        () -> completed.get() || ItemStack.m_150942_(machine.container().m_8020_(0), result));
            }
            AsyncSpecialOutputTracker.expectWhen(player, machine.pos(), result, storageScope,
                    outputRemote, 24000, () -> {
                        boolean done = ItemStack.m_150942_(machine.container().m_8020_(0), result);
                        if (done) completed.set(true);
                        return done;
                    });
            changed(machine, pedestals);
            SpecialRecipeHelper.sendSuccess(player, "message.craftflow.ars.started", result.m_41786_());
            return true;
        } catch (Throwable ex) {
            rollbackMachine(machine, pedestals);
            rollback(player, storageScope, extracted.all());
            CraftFlow.LOGGER.error("[Ars Nouveau] imbuement start failed", ex);
            SpecialRecipeHelper.sendError(player, "message.craftflow.ars.start_failed");
            return false;
        }
    }

    private static boolean executeGlyph(ServerPlayer player, Recipe<?> recipe, Machine machine,
                                        @Nullable Object storageScope, boolean includeSpecialStorage,
                                        boolean outputRemote) {
        // Both values may be null if the field or static method is absent. Example: exp 30 and a
        // total of 20 fails with 30 in the message, while a null exp skips the check entirely.
        Number requiredExperience = number(field(recipe, "exp"));
        Number totalExperience = number(invokeStatic(SCRIBES_TILE, "getTotalPlayerExperience", player));
        // The check is skipped whenever player.m_7500_() is true; a null total with a non-null
        // requirement counts as too little experience.
        if (!player.m_7500_() && requiredExperience != null &&
                (totalExperience == null || totalExperience.intValue() < requiredExperience.intValue())) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.ars.experience_missing",
                    requiredExperience.intValue());
            return false;
        }
        List<Ingredient> inputs = ingredients(field(recipe, "inputs"));
        // Glyph recipes have no center, so every input lands in extracted.pedestals(), which here
        // is only the list of stacks to feed.
        Extraction extracted = extract(player, storageScope, includeSpecialStorage, null, inputs);
        if (extracted == null) return false;
        boolean recipeStarted = false;
        try {
            // The return value is ignored; success is judged by whether the tile's recipe field
            // now holds this exact recipe instance.
            invoke(machine.entity(), "setRecipe", recipe, player);
            if (field(machine.entity(), "recipe") != recipe) {
                // Nothing has been fed to the tile yet, so returning the extracted copies is
                // enough and resetGlyph is not needed.
                rollback(player, storageScope, extracted.all());
                SpecialRecipeHelper.sendError(player, "message.craftflow.ars.experience_missing",
                        requiredExperience == null ? 0 : requiredExperience.intValue());
                return false;
            }
            // From here on the tile holds recipe state, so any failure must go through resetGlyph
            // instead of a plain rollback.
            recipeStarted = true;
            for (ItemStack item : extracted.pedestals()) {
                // Each input is fed as a copy. On the first non-TRUE result, resetGlyph returns
                // every extracted copy, including ones for inputs the tile already took.
                if (!Boolean.TRUE.equals(invoke(machine.entity(), "consumeStack", item.m_41777_()))) {
                    resetGlyph(machine, player, storageScope, extracted.all(),
                            requiredExperience == null ? 0 : requiredExperience.intValue());
                    SpecialRecipeHelper.sendError(player, "message.craftflow.ars.start_failed");
                    return false;
                }
            }
            ItemStack result = output(recipe);
            // Unlike the other kinds, there is no completion condition and no pedestal, so changed
            // gets an empty list.
            AsyncSpecialOutputTracker.expect(player, machine.pos(), result, storageScope, outputRemote, 6000);
            changed(machine, List.of());
            SpecialRecipeHelper.sendSuccess(player, "message.craftflow.ars.started", result.m_41786_());
            return true;
        } catch (Throwable ex) {
            if (recipeStarted) {
                resetGlyph(machine, player, storageScope, extracted.all(),
                        requiredExperience == null ? 0 : requiredExperience.intValue());
            } else {
                rollback(player, storageScope, extracted.all());
            }
            CraftFlow.LOGGER.error("[Ars Nouveau] glyph start failed", ex);
            SpecialRecipeHelper.sendError(player, "message.craftflow.ars.start_failed");
            return false;
        }
    }

    private static void resetGlyph(Machine machine, ServerPlayer player, @Nullable Object storageScope,
                                   List<ItemStack> extracted, int experience) {
        // Clearing consumedStacks first keeps the tile from holding inputs that rollback is about
        // to return to storage.
        if (field(machine.entity(), "consumedStacks") instanceof List<?> consumed) consumed.clear();
        // The three writes share one try, so if a field is missing, the writes after it are
        // skipped silently.
        try {
            setField(machine.entity(), "recipe", null);
            setField(machine.entity(), "crafting", false);
            setField(machine.entity(), "craftingTicks", 0);
        } catch (ReflectiveOperationException ignored) {
        }
        // The amount is the recipe's exp value, or 0 when it was absent, in which case nothing is
        // given back.
        if (!player.m_7500_() && experience > 0) player.m_6756_(experience);
        rollback(player, storageScope, extracted);
        changed(machine, List.of());
    }

    @Nullable
    private static Extraction extract(ServerPlayer player, @Nullable Object storageScope,
                                      boolean includeSpecialStorage, @Nullable Ingredient center,
                                      List<Ingredient> pedestals) {
        // all holds copies of every extracted stack, center first, for rollback. pedestalStacks
        // keeps the extracted stacks themselves, in ingredient order, for placement or feeding.
        List<ItemStack> all = new ArrayList<>();
        List<ItemStack> pedestalStacks = new ArrayList<>();
        var backpackHandlers = MaterialSources.getBackpackHandlers(player);
        // One simulatedUsage map and one backpack handler list are shared across every
        // extractIngredient call in this extraction.
        HashMap simulatedUsage = new HashMap<>();
        ItemStack centerStack = ItemStack.f_41583_;
        // With no center, centerStack stays ItemStack.f_41583_ and is not added to all. Example: a
        // center plus 2 pedestal ingredients gives all size 3 and pedestals size 2.
        if (center != null && !center.m_43947_()) {
            centerStack = SpecialRecipeHelper.extractIngredient(center, player.m_150109_(), simulatedUsage,
                    backpackHandlers, storageScope, CraftingPlanManager.isIngredientNbtExact(center), includeSpecialStorage);
            if (centerStack.m_41619_()) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.material.extract_failed");
                return null;
            }
            all.add(centerStack.m_41777_());
        }
        for (Ingredient ingredient : pedestals) {
            ItemStack stack = SpecialRecipeHelper.extractIngredient(ingredient, player.m_150109_(), simulatedUsage,
                    backpackHandlers, storageScope, CraftingPlanManager.isIngredientNbtExact(ingredient), includeSpecialStorage);
            if (stack.m_41619_()) {
                // Returns everything taken so far; on a center failure all is still empty, so
                // nothing needs to be returned there.
                rollback(player, storageScope, all);
                SpecialRecipeHelper.sendError(player, "message.craftflow.material.extract_failed");
                return null;
            }
            all.add(stack.m_41777_());
            pedestalStacks.add(stack);
        }
        return new Extraction(centerStack, pedestalStacks, all);
    }

    private static ItemStack dynamicApparatusOutput(Recipe<?> recipe, Object tile, Extraction extracted) {
        // Arguments are passed in the order pedestal list, center, tile, and invokeType picks the
        // first public getResult whose parameter types accept them.
        Object result = invoke(recipe, "getResult", extracted.pedestals(), extracted.center(), tile);
        return result instanceof ItemStack stack && !stack.m_41619_() ? stack.m_41777_() : output(recipe);
    }

    private static void placePedestals(List<Container> pedestals, List<ItemStack> stacks) {
        // Needs at least as many pedestals as stacks, which the callers' size check guarantees
        // because extract yields one stack per non-empty ingredient.
        for (int i = 0; i < stacks.size(); i++) pedestals.get(i).m_6836_(0, stacks.get(i));
    }

    @Nullable
    private static List<Container> emptyPedestals(Machine machine, String listMethod) {
        // Entries that are not BlockPos are skipped, as are positions without a Container whose
        // class chain includes the pedestal tile class.
        Object raw = invoke(machine.entity(), listMethod);
        if (!(raw instanceof Iterable<?> iterable)) return null;
        List<Container> result = new ArrayList<>();
        for (Object value : iterable) {
            if (!(value instanceof BlockPos pos)) continue;
            net.minecraft.world.level.block.entity.BlockEntity tile = machine.level().m_7702_(pos);
            if (!(tile instanceof Container container) || !hasSuperclass(tile, PEDESTAL_TILE)) continue;
            // A single non-empty pedestal voids the whole list, and callers report that as
            // pedestal_missing.
            if (!container.m_7983_()) return null;
            result.add(container);
        }
        return result;
    }

    private static void rollbackMachine(Machine machine, List<Container> pedestals) {
        // Runs before rollback returns the extracted copies, so placed items are dropped from the
        // machine and pedestals first.
        machine.container().m_6211_();
        for (Container pedestal : pedestals) pedestal.m_6211_();
        changed(machine, pedestals);
    }

    private static void rollback(ServerPlayer player, @Nullable Object storageScope, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                // A copy is returned for each stack; empty entries are skipped.
                SpecialRecipeHelper.returnToBestStorage(player, storageScope, stack.m_41777_());
            }
        }
    }

    private static void changed(Machine machine, List<Container> pedestals) {
        machine.container().m_6596_();
        // Old and new state are the same block state, taken from the machine entity; the same call
        // is repeated for each pedestal that is a BlockEntity.
        machine.level().m_7260_(machine.pos(), machine.entity().m_58900_(), machine.entity().m_58900_(), 3);
        for (Container pedestal : pedestals) {
            pedestal.m_6596_();
            if (pedestal instanceof net.minecraft.world.level.block.entity.BlockEntity tile) {
                machine.level().m_7260_(tile.m_58899_(), tile.m_58900_(), tile.m_58900_(), 3);
            }
        }
    }

    private static boolean ready(Machine machine, Kind kind) {
        // The machine container must pass m_7983_ for any kind. A missing field reads as null, so
        // it never blocks readiness.
        if (!machine.container().m_7983_()) return false;
        if (kind == Kind.APPARATUS && Boolean.TRUE.equals(field(machine.entity(), "isCrafting"))) return false;
        if (kind == Kind.GLYPH) {
            if (Boolean.TRUE.equals(field(machine.entity(), "crafting"))) return false;
            Object consumed = field(machine.entity(), "consumedStacks");
            // Glyph tiles are busy while crafting is TRUE or consumedStacks is a non-empty List;
            // imbuement needs only the container check.
            return !(consumed instanceof List<?> list) || list.isEmpty();
        }
        return true;
    }

    private static Machine normalize(Machine machine, Kind kind) {
        if (kind != Kind.GLYPH) return machine;
        // Only used when getLogicTile returns a block entity that is also a Container; the
        // returned Machine then carries the logic tile's position.
        Object logic = invoke(machine.entity(), "getLogicTile");
        if (logic instanceof net.minecraft.world.level.block.entity.BlockEntity tile && tile instanceof Container container) {
            return new Machine(machine.level(), tile.m_58899_(), tile, container);
        }
        return machine;
    }

    @Nullable
    private static Machine findMachine(ServerPlayer player, Kind kind) {
        ResourceLocation blockId = switch (kind) {
            case APPARATUS -> APPARATUS;
            case IMBUEMENT -> IMBUEMENT;
            case GLYPH -> SCRIBES;
        };
        // A bound machine is used only when the binding applies, has a level and a position, and a
        // matching tile still stands there; otherwise the scan runs.
        var bound = WirelessMachineBinding.lookupBlockPosition(player, blockId);
        if (bound.applicable() && bound.level() != null && bound.pos() != null) {
            Machine boundMachine = machine(bound.level(), bound.pos(), kind);
            if (boundMachine != null) return boundMachine;
        }
        ServerLevel level = player.m_284548_();
        BlockPos center = player.m_20183_();
        // The first match wins in scan order (dx outermost, dz innermost), not the nearest one. A
        // match at dx = -8 is found before one at dx = 0. Only the player's current level is
        // scanned.
        for (int dx = -SEARCH_XZ; dx <= SEARCH_XZ; dx++) {
            for (int dy = -SEARCH_Y; dy <= SEARCH_Y; dy++) {
                for (int dz = -SEARCH_XZ; dz <= SEARCH_XZ; dz++) {
                    Machine machine = machine(level, center.m_7918_(dx, dy, dz), kind);
                    if (machine != null) return machine;
                }
            }
        }
        return null;
    }

    @Nullable
    private static Machine machine(ServerLevel level, BlockPos pos, Kind kind) {
        net.minecraft.world.level.block.entity.BlockEntity tile = level.m_7702_(pos);
        if (!(tile instanceof Container container)) return null;
        String className = switch (kind) {
            case APPARATUS -> APPARATUS_TILE;
            case IMBUEMENT -> IMBUEMENT_TILE;
            case GLYPH -> SCRIBES_TILE;
        };
        // Matching on the class chain lets subclasses of the tile class count as the same machine.
        return hasSuperclass(tile, className) ? new Machine(level, pos, tile, container) : null;
    }

    @Nullable
    private static Kind kind(@Nullable Recipe<?> recipe) {
        if (recipe == null) return null;
        String className = recipe.getClass().getName();
        // Imbuement and glyph need an exact class match; only apparatus recipes also match through
        // subclasses.
        if (className.equals(IMBUEMENT_RECIPE)) return Kind.IMBUEMENT;
        if (className.equals(GLYPH_RECIPE)) return Kind.GLYPH;
        if (hasSuperclass(recipe, APPARATUS_RECIPE)) return Kind.APPARATUS;
        return null;
    }

    private static ItemStack output(@Nullable Recipe<?> recipe) {
        if (recipe == null) return ItemStack.f_41583_;
        // Apparatus recipes keep their output in result, the other two in output; a missing or
        // non-ItemStack field gives ItemStack.f_41583_.
        Object raw = field(recipe, kind(recipe) == Kind.IMBUEMENT || kind(recipe) == Kind.GLYPH ? "output" : "result");
        return raw instanceof ItemStack stack ? stack.m_41777_() : ItemStack.f_41583_;
    }

    private static List<IngredientRequirement> requirements(@Nullable Recipe<?> recipe) {
        Kind kind = kind(recipe);
        if (kind == null) return List.of();
        List<IngredientRequirement> result = new ArrayList<>();
        if (kind != Kind.GLYPH) {
            // Apparatus reads its center from reagent and imbuement from input; an absent or
            // m_43947_ center adds no requirement.
            Ingredient center = ingredient(field(recipe, kind == Kind.APPARATUS ? "reagent" : "input"));
            if (center != null && !center.m_43947_()) result.add(IngredientRequirement.of(center, 1));
        }
        String listName = kind == Kind.GLYPH ? "inputs" : "pedestalItems";
        for (Ingredient ingredient : ingredients(field(recipe, listName))) {
            // Example: an apparatus recipe with a reagent and 4 pedestal items yields 5
            // requirements of 1 each. Imbuement pedestal items are added as reusable.
            result.add(kind == Kind.IMBUEMENT
                    ? IngredientRequirement.reusable(ingredient)
                    : IngredientRequirement.of(ingredient, 1));
        }
        return result;
    }

    @Nullable
    private static Ingredient ingredient(@Nullable Object raw) {
        return raw instanceof Ingredient ingredient ? ingredient : null;
    }

    private static List<Ingredient> ingredients(@Nullable Object raw) {
        // A non-iterable value gives an empty list; entries that are not Ingredient or that pass
        // m_43947_ are dropped.
        if (!(raw instanceof Iterable<?> iterable)) return List.of();
        List<Ingredient> result = new ArrayList<>();
        for (Object object : iterable) {
            if (object instanceof Ingredient ingredient && !ingredient.m_43947_()) result.add(ingredient);
        }
        return result;
    }

    private static boolean hasSuperclass(Object value, String className) {
        // Only the superclass chain is walked; interfaces are never compared.
        Class<?> current = value.getClass();
        while (current != null) {
            if (current.getName().equals(className)) return true;
            current = current.getSuperclass();
        }
        return false;
    }

    @Nullable
    private static Object field(@Nullable Object instance, String name) {
        if (instance == null) return null;
        // The first class in the chain that declares the name wins, so a subclass field hides a
        // superclass one. A null return cannot be told apart from a field that holds null.
        for (Class<?> current = instance.getClass(); current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(instance);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return null;
    }

    private static void setField(Object instance, String name, @Nullable Object value) throws ReflectiveOperationException {
        for (Class<?> current = instance.getClass(); current != null; current = current.getSuperclass()) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                field.set(instance, value);
                return;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Nullable
    private static Object invokeStatic(String className, String methodName, Object... args) {
        try {
            // initialize is false, so the class is loaded with this class's loader but not
            // initialised here; any failure, including the class not being found, yields null.
            return invokeType(Class.forName(className, false, ArsNouveauIntegration.class.getClassLoader()),
                    null, methodName, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static Object invoke(@Nullable Object instance, String methodName, Object... args) {
        if (instance == null) return null;
        // Uses the runtime class, so only public methods, inherited ones included, can be reached.
        return invokeType(instance.getClass(), instance, methodName, args);
    }

    @Nullable
    private static Object invokeType(Class<?> type, @Nullable Object instance,
                                     String methodName, Object... args) {
        try {
            // getMethods order is unspecified, so among several compatible overloads the one
            // chosen is not fixed. A void method and a failed call both return null.
            for (Method method : type.getMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) continue;
                boolean compatible = true;
                Class<?>[] expected = method.getParameterTypes();
                for (int i = 0; i < expected.length; i++) {
                    // A null argument fits any non-primitive parameter. A non-null argument must
                    // be assignable to the declared type, so a boxed value never fits a primitive
                    // parameter.
                    if (args[i] == null) {
                        if (expected[i].isPrimitive()) compatible = false;
                    } else if (!expected[i].isAssignableFrom(args[i].getClass())) compatible = false;
                }
                if (compatible) return method.invoke(instance, args);
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static Number number(@Nullable Object raw) {
        // Gives null for a missing field as well as for a non-numeric value.
        return raw instanceof Number number ? number : null;
    }

    /**
     * The switches in execute, findMachine and machine each cover all three constants.
     */
    private enum Kind { APPARATUS, IMBUEMENT, GLYPH }

    /**
     * For glyph recipes after normalize, pos, entity and container all refer to the logic tile.
     */
    private record Machine(ServerLevel level, BlockPos pos,
                           net.minecraft.world.level.block.entity.BlockEntity entity, Container container) {}

    /**
     * center is ItemStack.f_41583_ when the recipe has none. pedestals holds the stacks that get
     * placed or fed, and all holds copies (center first) for rollback.
     */
    private record Extraction(ItemStack center, List<ItemStack> pedestals, List<ItemStack> all) {}
}
