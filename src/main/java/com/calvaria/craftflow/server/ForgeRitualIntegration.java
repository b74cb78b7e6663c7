/*
 * Lets the crafting planner list, preview and run rituals from an external forge mod, using
 * reflection and no compile-time types from that mod. Ritual objects come from a registry named by
 * a reflected key. They become SpecialRecipeEntry values, and ids are recovered from them by
 * registry lookup or by a structural fingerprint. execute runs a chain of checks, then places
 * materials on the forge and nearby pedestals and starts the ritual through a proxy callback. On
 * failure the callback rolls back; on success it queues a PendingRecovery. onServerTick later
 * drains that queue and returns enhancers and the output. All state is static and shared.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.crafting.IngredientRequirement;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.items.IItemHandler;

/**
 * Holds only static members. The class handles, the registry key and the starter ingredient stay
 * cached for the whole run. The ritual registry and the fingerprint map are rebuilt after
 * clearDynamicCaches.
 */
public class ForgeRitualIntegration {

    /**
     * isForgeRitual compares this name with the exact runtime class name, so an instance of a
     * subclass does not match.
     */
    private static final String FA_RITUAL_CLASS = "com.stal111.forbidden_arcanus.common.block.entity.forge.ritual.Ritual";

    /**
     * Half-width of every block scan here. findForge covers 17 by 9 by 17 positions around the
     * player, because its vertical range is fixed at minus 4 to 4. The pedestal scans cover 17 by
     * 17 by 17 positions around the forge.
     */
    private static final int PEDESTAL_SEARCH_RADIUS = 8;

    /**
     * ensureClasses fills these once, and each stays null when its class cannot be loaded. Callers
     * then either give up or skip the related test. For example, findEmptyPedestals drops its
     * block-entity type test when PEDESTAL_BLOCK_ENTITY_CLASS is null.
     */
    @Nullable private static Class<?> HEPHAESTUS_FORGE_BLOCK_CLASS;
    @Nullable private static Class<?> PEDESTAL_BLOCK_ENTITY_CLASS;
    @Nullable private static Class<?> RITUAL_STARTER_ITEM_CLASS;
    @Nullable private static Class<?> CREATE_ITEM_RESULT_CLASS;
    @Nullable private static Class<?> BOOLEAN_CONSUMER_CLASS;

    /**
     * Set before any lookup is made, so absent classes are searched for at most once per run;
     * nothing in this class resets it.
     */
    private static boolean classesLoaded = false;

    /**
     * faKeySearched makes the first attempt final: after it, getFARegistryKey returns the cached
     * key, including null after a failure.
     */
    @Nullable private static ResourceKey<?> faRitualKey = null;
    private static boolean faKeySearched = false;

    /**
     * Resolved against whatever RegistryAccess was passed first; clearDynamicCaches nulls it so
     * the next caller resolves it again.
     */
    @Nullable private static Registry<?> cachedRitualRegistry = null;

    /**
     * Maps buildFingerprint strings to ritual ids as a fallback for getRitualId. When two rituals
     * produce the same fingerprint, the id met later in registry iteration overwrites the earlier
     * one.
     */
    private static final HashMap<String, ResourceLocation> fingerprintMap = new HashMap<>();
    private static boolean fingerprintBuilt = false;

    /**
     * Everything onServerTick needs to finish one started ritual without the original call. It
     * holds the player and dimension used to find the forge again, the enhancer slots this run
     * filled, and a copy of the expected output, which is empty when none can be predicted. It
     * also keeps the network and output routing used for returns, and the server tick after which
     * the entry is dropped.
     */
    private record PendingRecovery(UUID playerId, ResourceKey<Level> dimension,
                                   BlockPos forgePos, List<Integer> enhancerSlots,
                                   ItemStack expectedOutput, @Nullable Object network,
                                   boolean outputRemote, int expiresAt) {
    }

    /**
     * Only registerRitualRecovery and onServerTick touch this list, and both are static
     * synchronized, so they share the class lock.
     */
    private static final List<PendingRecovery> PENDING_RECOVERIES = new ArrayList<>();

    // ============================================================
    // 缓存清理
    // ============================================================

    public static void clearDynamicCaches() {
        // Only registry-derived data is dropped here. Class handles, the registry key and the
        // starter ingredient are left as they are, so a later change in those is not picked up.
        cachedRitualRegistry = null;
        fingerprintMap.clear();
        fingerprintBuilt = false;
    }

    // ============================================================
    // 类加载
    // ============================================================

    private static void ensureClasses() {
        // The flag is set before the lookups run, so a missing class is not retried. These are
        // plain static fields with no synchronization.
        if (classesLoaded) return;
        classesLoaded = true;

        HEPHAESTUS_FORGE_BLOCK_CLASS = forName("com.stal111.forbidden_arcanus.common.block.HephaestusForgeBlock");
        PEDESTAL_BLOCK_ENTITY_CLASS = forName("com.stal111.forbidden_arcanus.common.block.entity.PedestalBlockEntity");
        RITUAL_STARTER_ITEM_CLASS = forName("com.stal111.forbidden_arcanus.common.item.RitualStarterItem");
        CREATE_ITEM_RESULT_CLASS = forName("com.stal111.forbidden_arcanus.common.block.entity.forge.ritual.result.CreateItemResult");
        // tryStartRitual receives a callback of this fastutil type. When it is absent, execute
        // rolls back before starting anything.
        BOOLEAN_CONSUMER_CLASS = forName("it.unimi.dsi.fastutil.booleans.BooleanConsumer");
    }

    /**
     * Catches Throwable, not only ClassNotFoundException, so linkage or initialisation errors in
     * the target class also yield null instead of propagating.
     */
    @Nullable
    private static Class<?> forName(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    private static ResourceKey<?> getFARegistryKey() {
        // Reads the public static RITUAL field of the external registries class. A failure is
        // logged once, and the key stays null for every later call.
        if (faKeySearched) return faRitualKey;
        faKeySearched = true;
        try {
            Class<?> faRegistriesClass = Class.forName("com.stal111.forbidden_arcanus.core.registry.FARegistries");
            Field field = faRegistriesClass.getField("RITUAL");
            field.setAccessible(true);
            faRitualKey = (ResourceKey<?>) field.get(null);
        } catch (Throwable e) {
            CraftFlow.LOGGER.error("[ForgeRitual] getFARegistryKey FAILED: {}", e.toString());
        }
        return faRitualKey;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static Registry<?> getRitualRegistry(RegistryAccess registryAccess) {
        // Two strategies are tried in turn. First comes the lookup on registryAccess; if it
        // throws, the code searches RegistryManager.ACTIVE reflectively. The first Registry
        // obtained is cached until clearDynamicCaches.
        if (cachedRitualRegistry != null) return cachedRitualRegistry;
        ResourceKey<?> key = getFARegistryKey();
        if (key == null) return null;

        try {
            // If this throws, the method does not return; it falls through to the reflective
            // search below.
            cachedRitualRegistry = registryAccess.m_175515_((ResourceKey<Registry<Object>>) key);
            return cachedRitualRegistry;
        } catch (Throwable e) {
            CraftFlow.LOGGER.error("[ForgeRitual] registryOrThrow FAILED: {}", e.toString());
        }

        try {
            Class<?> registryManagerClass = Class.forName("net.minecraftforge.registries.RegistryManager");
            Object activeRegistry = registryManagerClass.getField("ACTIVE").get(null);
            for (Method m : activeRegistry.getClass().getMethods()) {
                if (!m.getName().equals("getRegistry") || m.getParameterCount() != 1) continue;
                m.setAccessible(true);
                try {
                    // Each one-parameter getRegistry overload is tried first with the ResourceKey
                    // and then with key.m_135782_(). A type mismatch throws inside invoke, which
                    // is ignored so the search moves on to the next attempt.
                    Object reg = m.invoke(activeRegistry, key);
                    if (reg instanceof Registry<?> r) {
                        cachedRitualRegistry = r;
                        return cachedRitualRegistry;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    Object reg = m.invoke(activeRegistry, key.m_135782_());
                    if (reg instanceof Registry<?> r) {
                        cachedRitualRegistry = r;
                        return cachedRitualRegistry;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            CraftFlow.LOGGER.error("[ForgeRitual] RegistryManager fallback FAILED: {}", e.toString());
        }
        // A null result is not cached, so every later call repeats both strategies.
        return null;
    }

    // ============================================================
    // 仪式查询
    // ============================================================

    public static boolean isForgeRitual(Object ritual) {
        // Compares class names only, so the check works without the ritual class being loaded
        // here.
        return ritual.getClass().getName().equals(FA_RITUAL_CLASS);
    }

    /**
     * True when the id, or its rewrite under the forge ritual path, resolves in the registry. A
     * failure in the lookup is reported as false rather than thrown.
     */
    public static boolean isForgeRitualId(ServerLevel level, ResourceLocation id) {
        try {
            Registry<?> registry = getRitualRegistry(level.m_9598_());
            return registry != null && getRitualFromRegistry(registry, id) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Upgrade-tier rituals count as handled here, although collectEntries leaves them out.
     */
    public static boolean handlesId(ResourceLocation id, Level level) {
        return getRitualByIdAnyLevel(id, level) != null;
    }

    /**
     * collectEntries skips upgrade-tier rituals. This reports true for their ids, so the planner
     * can build them on demand with createFinalEntry.
     */
    public static boolean isFinalOnlyId(ResourceLocation id, Level level) {
        Object ritual = getRitualByIdAnyLevel(id, level);
        return ritual != null && isUpgradeTierRitual(ritual);
    }

    /**
     * Walks every key of the ritual registry. It skips upgrade-tier rituals and any ritual for
     * which createRitualEntry returns null. An unresolved registry gives an empty list, not an
     * error.
     */
    public static List<CraftingPlanManager.SpecialRecipeEntry> collectEntries(Level level) {
        List<CraftingPlanManager.SpecialRecipeEntry> entries = new ArrayList<>();
        Registry<?> registry = getRitualRegistry(level.m_9598_());
        if (registry == null) return entries;

        for (ResourceLocation id : registry.m_6566_()) {
            Object ritual = registry.m_7745_(id);
            if (ritual == null || isUpgradeTierRitual(ritual)) continue;
            CraftingPlanManager.SpecialRecipeEntry entry = createRitualEntry(id, ritual, level);
            if (entry != null) entries.add(entry);
        }
        return entries;
    }

    @Nullable
    public static CraftingPlanManager.SpecialRecipeEntry createFinalEntry(ResourceLocation id, Level level) {
        // Builds the entry for one id without the upgrade-tier filter, and through
        // getRitualFromRegistry it also accepts the short form of an id.
        Object ritual = getRitualByIdAnyLevel(id, level);
        if (ritual == null) return null;
        return createRitualEntry(id, ritual, level);
    }

    @Nullable
    private static Object getRitualByIdAnyLevel(ResourceLocation id, Level level) {
        try {
            Registry<?> registry = getRitualRegistry(level.m_9598_());
            if (registry != null) return getRitualFromRegistry(registry, id);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The output is read from the ritual's private result field. The first choice is the result's
     * getResult stack when that stack is present and not m_41619_. Failing that, a result whose
     * class simple name contains UpgradeTier yields a stack of the registered hephaestus_forge
     * block item. Every other case, and any exception, returns null, and createRitualEntry then
     * builds no entry.
     */
    @Nullable
    public static net.minecraft.world.item.ItemStack getRitualOutputItem(ResourceLocation id, Level level) {
        try {
            Object ritual = getRitualByIdAnyLevel(id, level);
            if (ritual == null) return null;

            Object result = getField(ritual.getClass(), ritual, "result");
            if (result == null) return null;

            try {
                Object outputStack = invoke(result, "getResult");
                // A throwing or missing getResult is ignored here so the UpgradeTier branch below
                // can still answer.
                if (outputStack instanceof net.minecraft.world.item.ItemStack stack && !stack.m_41619_()) {
                    return stack;
                }
            } catch (Throwable ignored) {
            }

            // This is a substring test on the simple class name. isUpgradeTierRitual uses the same
            // test, so both places agree on what counts as an upgrade ritual.
            if (result.getClass().getSimpleName().contains("UpgradeTier")) {
                ItemLike forgeItem = BuiltInRegistries.f_256975_.m_7745_(
                        ResourceLocation.m_135820_("forbidden_arcanus:hephaestus_forge"));
                return new net.minecraft.world.item.ItemStack(forgeItem);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns false when the result field is missing, so such rituals are treated as ordinary
     * ones.
     */
    private static boolean isUpgradeTierRitual(Object ritual) {
        Object result = getResult(ritual);
        return result != null && result.getClass().getSimpleName().contains("UpgradeTier");
    }

    /**
     * Requirement order is fixed. The main ingredient comes first with amount 1, then each input
     * with its amount, then one entry for each enhancer item. Display stacks follow the same
     * order, minus empty ones. Example: main X, inputs 2 A and 3 B, and enhancer E give X×1, A×2,
     * B×3, E×1. Without a usable output there is no entry, even when the materials are readable.
     */
    @Nullable
    private static CraftingPlanManager.SpecialRecipeEntry createRitualEntry(ResourceLocation id, Object ritual, Level level) {
        net.minecraft.world.item.ItemStack outputStack = getRitualOutputItem(id, level);
        if (outputStack == null || outputStack.m_41619_()) return null;

        List<IngredientRequirement> requirements = new ArrayList<>();
        Ingredient mainIngredient = getMainIngredient(ritual);
        // Empty ingredients are left out, and so are inputs with a non-positive amount.
        if (mainIngredient != null && !mainIngredient.m_43947_()) {
            requirements.add(IngredientRequirement.of(mainIngredient, 1));
        }

        List<?> inputs = getInputs(ritual);
        if (inputs != null) {
            for (Object input : inputs) {
                Ingredient ingredient = getInputIngredient(input);
                int amount = getInputAmount(input);
                if (ingredient != null && !ingredient.m_43947_() && amount > 0) {
                    requirements.add(IngredientRequirement.of(ingredient, amount));
                }
            }
        }

        for (Item enhancerItem : getRequiredEnhancerItems(ritual)) {
            requirements.add(IngredientRequirement.of(Ingredient.m_43929_(enhancerItem), 1));
        }

        List<net.minecraft.world.item.ItemStack> displayStacks = requirements.stream()
                .map(IngredientRequirement::displayStack)
                .filter(stack -> !stack.m_41619_())
                .toList();
        return new CraftingPlanManager.SpecialRecipeEntry(id, outputStack.m_41777_(),
                displayStacks, requirements);
    }

    // ============================================================
    // 反射工具
    // ============================================================

    @Nullable
    private static Object getField(Class<?> clazz, Object obj, String fieldName) {
        // Looks only at fields declared on clazz itself, not inherited ones, and forces access
        // first. A missing field or any access failure returns null, which every caller treats as
        // absent data.
        try {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.get(obj);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Used only for fingerprints. It prefers the item's registry key string; it falls back to the
     * item's toString when there is no key, and to its identity hash if anything throws.
     */
    private static String getItemName(net.minecraft.world.item.ItemStack stack) {
        try {
            ResourceLocation rl = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            return rl != null ? rl.toString() : stack.m_41720_().toString();
        } catch (Throwable e) {
            return String.valueOf(System.identityHashCode(stack.m_41720_()));
        }
    }

    /**
     * Calls the first public method, inherited ones included, whose name and parameter count match
     * and whose parameter types accept every non-null argument. Primitive parameters accept their
     * wrapper type. Example: invoke(be, "setStack", 4, stack) matches setStack(int, ItemStack),
     * because the boxed 4 is an Integer and primWrap(int) returns Integer. A method that is not
     * found, an exception, and a genuine null result all return null.
     */
    @Nullable
    private static Object invoke(Object target, String methodName, Object... args) {
        try {
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(methodName) || m.getParameterCount() != args.length) continue;
                Class<?>[] pt = m.getParameterTypes();
                boolean match = true;
                for (int i = 0; i < pt.length; i++) {
                    // A null argument cannot exclude an overload. With nulls present, the first
                    // match in getMethods order wins, and the Java class library does not define
                    // that order.
                    if (args[i] == null) continue;
                    if (pt[i].isPrimitive()) {
                        Class<?> wrapped = primWrap(pt[i]);
                        if (wrapped == null || !wrapped.isInstance(args[i])) {
                            match = false;
                            break;
                        }
                    } else if (!pt[i].isInstance(args[i])) {
                        match = false;
                        break;
                    }
                }
                if (!match) continue;
                m.setAccessible(true);
                // An exception thrown by the invoked method reaches the catch below and ends the
                // search, so later overloads are never tried.
                return m.invoke(target, args);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Maps each of the eight primitive types to its wrapper, so invoke can test boxed arguments
     * with isInstance; any other class gives null, which fails the match.
     */
    @Nullable
    private static Class<?> primWrap(Class<?> pc) {
        if (pc == int.class) return Integer.class;
        if (pc == boolean.class) return Boolean.class;
        if (pc == long.class) return Long.class;
        if (pc == double.class) return Double.class;
        if (pc == float.class) return Float.class;
        if (pc == short.class) return Short.class;
        if (pc == byte.class) return Byte.class;
        if (pc == char.class) return Character.class;
        return null;
    }

    /**
     * Finds a block state property by the name from m_61708_. This lets the forge's activated and
     * tier properties be read without access to their static fields.
     */
    @Nullable
    private static Property<?> findProperty(BlockState state, String name) {
        for (Property<?> prop : state.m_61147_()) {
            if (prop.m_61708_().equals(name)) return prop;
        }
        return null;
    }

    /**
     * Tries value() and then get(). A holder whose value() exists but returns null also gets the
     * get() attempt.
     */
    @Nullable
    private static Object getHolderValue(Object holder) {
        Object value = invoke(holder, "value");
        if (value == null) value = invoke(holder, "get");
        return value;
    }

    // ============================================================
    // 指纹缓存
    // ============================================================

    private static String buildFingerprint(Object ritual) {
        // The fingerprint joins several parts, each closed by a vertical bar. They are the
        // essences' toString, the first stack of the main ingredient, one amount@item pair per
        // input, the result class name, the tier, and each enhancer's item field. Example:
        // essences <e>, main m, inputs 2 a and 1 b, tier 2 give E=<e>|M=m|2@a,1@b,|R=<class>|T=2|.
        // Only the first stack of each ingredient is used, so ingredients that differ only after
        // it give equal text.
        StringBuilder sb = new StringBuilder();
        try {
            Class<?> cls = ritual.getClass();

            Object essences = getField(cls, ritual, "essences");
            sb.append("E=").append(essences).append('|');

            Object mainIng = getField(cls, ritual, "mainIngredient");
            if (mainIng instanceof Ingredient ing) {
                net.minecraft.world.item.ItemStack[] items = ing.m_43908_();
                if (items.length > 0) sb.append("M=").append(getItemName(items[0])).append('|');
            }

            Object inputsObj = getField(cls, ritual, "inputs");
            if (inputsObj instanceof List<?> inputs) {
                for (Object input : inputs) {
                    Object ingredient = getField(input.getClass(), input, "ingredient");
                    Object amount = getField(input.getClass(), input, "amount");
                    // A missing amount is written as 1, the same default getInputAmount uses.
                    sb.append(amount instanceof Integer n ? n.intValue() : 1);
                    if (ingredient instanceof Ingredient ing) {
                        net.minecraft.world.item.ItemStack[] items = ing.m_43908_();
                        if (items.length > 0) sb.append("@").append(getItemName(items[0]));
                    }
                    sb.append(",");
                }
                sb.append('|');
            }

            Object result = getField(cls, ritual, "result");
            if (result != null) sb.append("R=").append(result.getClass().getName()).append('|');

            Object requirements = getField(cls, ritual, "requirements");
            if (requirements != null) {
                Object tier = getField(requirements.getClass(), requirements, "tier");
                sb.append("T=").append(tier).append('|');

                Object enhancers = getField(requirements.getClass(), requirements, "enhancers");
                if (enhancers instanceof List<?> list && !list.isEmpty()) {
                    sb.append("EN=");
                    for (Object h : list) {
                        Object item = getHolderValue(h);
                        if (item != null) sb.append(getField(item.getClass(), item, "item")).append(',');
                    }
                    sb.append('|');
                }
            }
        } catch (Throwable e) {
            // Discards partial text so a failure does not produce a truncated fingerprint. The
            // class name plus identity hash is unique to this object, so it cannot match a
            // different instance.
            sb.setLength(0);
            sb.append(ritual.getClass().getName()).append('@').append(System.identityHashCode(ritual));
        }
        return sb.toString();
    }

    /**
     * Reads cachedRitualRegistry directly rather than resolving it; getRitualId tries
     * getRitualRegistry first, which usually fills it. The flag is set before the map is filled.
     * The map is therefore built at most once between clearDynamicCaches calls, even if the
     * registry is still null or some entries throw.
     */
    private static void ensureFingerprintCache() {
        if (fingerprintBuilt) return;
        fingerprintBuilt = true;
        try {
            Registry<?> registry = cachedRitualRegistry;
            if (registry == null) return;
            for (ResourceLocation id : registry.m_6566_()) {
                try {
                    Object ritual = registry.m_7745_(id);
                    if (ritual == null) continue;
                    fingerprintMap.put(buildFingerprint(ritual), id);
                } catch (Throwable e) {
                    CraftFlow.LOGGER.error("[ForgeRitual] Fingerprint failed for {}: {}", id, e.toString());
                }
            }
        } catch (Throwable e) {
            CraftFlow.LOGGER.error("[ForgeRitual] Fingerprint cache FAILED: {}", e.toString());
        }
    }

    /**
     * Tries a reverse lookup of the object in the registry first. If that gives null or throws, it
     * falls back to the fingerprint map, which covers ritual objects the registry lookup does not
     * recognise. Null means neither approach found an id.
     */
    @Nullable
    public static ResourceLocation getRitualId(Object ritual, Level level) {
        try {
            Registry<?> registry = getRitualRegistry(level.m_9598_());
            if (registry != null) {
                ResourceLocation regId = ((Registry<Object>) registry).m_7981_(ritual);
                if (regId != null) return regId;
            }
        } catch (Throwable ignored) {
        }

        ensureFingerprintCache();
        return fingerprintMap.get(buildFingerprint(ritual));
    }

    /**
     * ServerLevel variant used by preview and execute. A failure is returned as null, and both
     * callers report that as an unknown ritual.
     */
    @Nullable
    private static Object getRitualById(ResourceLocation id, ServerLevel level) {
        try {
            Registry<?> registry = getRitualRegistry(level.m_9598_());
            return registry != null ? getRitualFromRegistry(registry, id) : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Tries the id as given, then its rewritten form. Example: forbidden_arcanus:foo misses, so
     * forbidden_arcanus:hephaestus_forge/ritual/foo is tried next.
     */
    @Nullable
    private static Object getRitualFromRegistry(Registry<?> registry, ResourceLocation id) {
        Object ritual = registry.m_7745_(id);
        if (ritual != null) return ritual;

        ResourceLocation legacyId = toForgeRitualPath(id);
        return legacyId == null ? null : registry.m_7745_(legacyId);
    }

    /**
     * Only ids in that one namespace with a path free of slashes are rewritten; everything else
     * gives null. Paths that are already nested are therefore never prefixed twice.
     */
    @Nullable
    private static ResourceLocation toForgeRitualPath(ResourceLocation id) {
        if (!"forbidden_arcanus".equals(id.m_135827_())) return null;

        String path = id.m_135815_();
        if (path.contains("/")) return null;

        return new ResourceLocation(id.m_135827_(), "hephaestus_forge/ritual/" + path);
    }

    // ============================================================
    // 基座 / 锻造炉 工具
    // ============================================================

    private static boolean isPedestalBlock(BlockState state) {
        // Compares the block's registry id with the two pedestal ids; a block with no id is not a
        // pedestal.
        ResourceLocation rl = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
        if (rl == null) return false;
        String id = rl.toString();
        return "forbidden_arcanus:darkstone_pedestal".equals(id) || "forbidden_arcanus:magnetized_darkstone_pedestal".equals(id);
    }

    /**
     * Reads the private stack field declared on the block entity's own class first, then falls
     * back to a public getStack(). Null means neither produced an ItemStack, and
     * findEmptyPedestals counts that as empty.
     */
    @Nullable
    private static net.minecraft.world.item.ItemStack getPedestalStack(BlockEntity be) {
        try {
            Field field = be.getClass().getDeclaredField("stack");
            field.setAccessible(true);
            Object stack = field.get(be);
            if (stack instanceof net.minecraft.world.item.ItemStack itemStack) return itemStack;
        } catch (Throwable ignored) {
        }
        Object result = invoke(be, "getStack");
        return result instanceof net.minecraft.world.item.ItemStack itemStack ? itemStack : null;
    }

    /**
     * execute calls this once per extracted input. rollbackAll later reads the pedestal back
     * through getPedestalStack and returns whatever it finds there.
     */
    private static void setPedestalStack(BlockEntity be, net.minecraft.world.item.ItemStack stack) {
        try {
            invoke(be, "setStackAndSync", stack);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Forwards the level and the simulate flag to clearStack; rollbackAll always passes false.
     */
    private static void clearPedestalStack(BlockEntity be, Level level, boolean simulate) {
        try {
            invoke(be, "clearStack", level, simulate);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads a forge slot through getStack(int). By this class's convention, slots 0 to 3 hold
     * enhancers and slot 4 holds the main item.
     */
    @Nullable
    private static net.minecraft.world.item.ItemStack getForgeSlot(BlockEntity be, int slot) {
        Object result = invoke(be, "getStack", slot);
        return result instanceof net.minecraft.world.item.ItemStack itemStack ? itemStack : null;
    }

    /**
     * The counterpart of getForgeSlot; it is used for enhancer slots 0 to 3 and, through
     * setMainSlot, for slot 4.
     */
    private static void setForgeSlot(BlockEntity be, int slot, net.minecraft.world.item.ItemStack stack) {
        invoke(be, "setStack", slot, stack);
    }

    /**
     * Tries getEssences() on the forge first, then getCurrentEssences() on its essence manager.
     * The returned object is opaque here and only passed to hasMoreThan, forEach, get and
     * updateValidRitual.
     */
    @Nullable
    private static Object getForgeEssences(BlockEntity be) {
        Object essences = invoke(be, "getEssences");
        if (essences != null) return essences;

        Object manager = invoke(be, "getEssenceManager");
        return manager != null ? invoke(manager, "getCurrentEssences") : null;
    }

    /**
     * Only an explicit Boolean TRUE counts as active. A missing manager or a failed call reads as
     * not active, both in execute and in onServerTick.
     */
    private static boolean isRitualActive(BlockEntity be) {
        Object ritualManager = invoke(be, "getRitualManager");
        return ritualManager != null && Boolean.TRUE.equals(invoke(ritualManager, "isRitualActive"));
    }

    /**
     * execute calls this once every item is in place, passing the essences it read earlier, just
     * before tryStartRitual.
     */
    private static void updateValidRitual(BlockEntity be, Object essencesAtTime) {
        Object ritualManager = invoke(be, "getRitualManager");
        if (ritualManager != null) invoke(ritualManager, "updateValidRitual", essencesAtTime);
    }

    /**
     * Returns the storage object that execute passes as the first argument to tryStartRitual; null
     * makes execute roll back.
     */
    @Nullable
    private static Object getEssenceStorage(BlockEntity be) {
        Object essenceManager = invoke(be, "getEssenceManager");
        return essenceManager != null ? invoke(essenceManager, "getStorage") : null;
    }

    /**
     * execute requires this slot to be empty before it places the main ingredient, and recovery
     * later collects the output from it.
     */
    @Nullable
    private static net.minecraft.world.item.ItemStack getMainSlot(BlockEntity be) {
        return getForgeSlot(be, 4);
    }

    private static void setMainSlot(BlockEntity be, net.minecraft.world.item.ItemStack stack) {
        setForgeSlot(be, 4, stack);
    }

    /**
     * A wirelessly bound forge whose activated property is TRUE wins outright. Otherwise the code
     * scans around the player for forge blocks with activated TRUE and a block entity. It keeps
     * the one with the smallest m_123331_ distance to the player's position. Null means no usable
     * forge, and execute reports that.
     */
    @Nullable
    private static BlockEntity findForge(ServerPlayer player) {
        ensureClasses();
        if (HEPHAESTUS_FORGE_BLOCK_CLASS == null) return null;

        ServerLevel level = player.m_284548_();
        WirelessMachineBinding.Lookup wirelessForge = WirelessMachineBinding.lookupBlock(player,
                ResourceLocation.fromNamespaceAndPath("forbidden_arcanus", "hephaestus_forge"));
        if (wirelessForge.applicable() && wirelessForge.value() != null) {
            BlockState wirelessState = wirelessForge.value().m_58900_();
            // A bound forge that is not activated, or lacks the property, is passed over, and the
            // nearby scan runs instead.
            Property<?> wirelessActivated = findProperty(wirelessState, "activated");
            if (wirelessActivated != null && Boolean.TRUE.equals(wirelessState.m_61143_(wirelessActivated))) {
                return wirelessForge.value();
            }
        }
        BlockPos playerPos = player.m_20183_();
        BlockEntity nearest = null;
        double minDist = Double.MAX_VALUE;

        for (int dx = -PEDESTAL_SEARCH_RADIUS; dx <= PEDESTAL_SEARCH_RADIUS; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dz = -PEDESTAL_SEARCH_RADIUS; dz <= PEDESTAL_SEARCH_RADIUS; dz++) {
                    BlockPos pos = playerPos.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);
                    if (!HEPHAESTUS_FORGE_BLOCK_CLASS.isInstance(state.m_60734_())) continue;
                    Property<?> activated = findProperty(state, "activated");
                    if (activated == null || !Boolean.TRUE.equals(state.m_61143_(activated))) continue;
                    BlockEntity be = level.m_7702_(pos);
                    if (be == null) continue;
                    double dist = pos.m_123331_(playerPos);
                    // The comparison is strict, so among forges at equal distance the first one
                    // found in dx, dy, dz order is kept.
                    if (dist < minDist) { minDist = dist; nearest = be; }
                }
            }
        }
        return nearest;
    }

    /**
     * Returns the raw property value. execute treats a null or non-Integer value as tier 1.
     */
    @Nullable
    private static Object getTierFromState(BlockState state) {
        Property<?> tier = findProperty(state, "tier");
        return tier != null ? state.m_61143_(tier) : null;
    }

    /**
     * Returns, in dx, dy, dz scan order, the pedestal block entities around the forge whose stack
     * is null or m_41619_. execute fills pedestals in this order. A position must pass the
     * block-entity class test, which is skipped when that class is missing, and also the block id
     * test.
     */
    private static List<BlockEntity> findEmptyPedestals(ServerLevel level, BlockPos forgePos) {
        ensureClasses();
        List<BlockEntity> list = new ArrayList<>();
        for (int dx = -PEDESTAL_SEARCH_RADIUS; dx <= PEDESTAL_SEARCH_RADIUS; dx++) {
            for (int dy = -PEDESTAL_SEARCH_RADIUS; dy <= PEDESTAL_SEARCH_RADIUS; dy++) {
                for (int dz = -PEDESTAL_SEARCH_RADIUS; dz <= PEDESTAL_SEARCH_RADIUS; dz++) {
                    BlockPos pos = forgePos.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);
                    BlockEntity be = level.m_7702_(pos);
                    if (be == null || (PEDESTAL_BLOCK_ENTITY_CLASS != null && !PEDESTAL_BLOCK_ENTITY_CLASS.isInstance(be))) continue;
                    if (!isPedestalBlock(state)) continue;
                    net.minecraft.world.item.ItemStack pedestalStack = getPedestalStack(be);
                    if (pedestalStack == null || pedestalStack.m_41619_()) list.add(be);
                }
            }
        }
        return list;
    }

    /**
     * Uses the same scan and filters as findEmptyPedestals, minus the stack test. execute uses it
     * only to tell having no pedestals apart from having too few empty ones.
     */
    private static int countTotalPedestals(ServerLevel level, BlockPos forgePos) {
        ensureClasses();
        int count = 0;
        for (int dx = -PEDESTAL_SEARCH_RADIUS; dx <= PEDESTAL_SEARCH_RADIUS; dx++) {
            for (int dy = -PEDESTAL_SEARCH_RADIUS; dy <= PEDESTAL_SEARCH_RADIUS; dy++) {
                for (int dz = -PEDESTAL_SEARCH_RADIUS; dz <= PEDESTAL_SEARCH_RADIUS; dz++) {
                    BlockPos pos = forgePos.m_7918_(dx, dy, dz);
                    BlockState state = level.m_8055_(pos);
                    BlockEntity be = level.m_7702_(pos);
                    if (be == null || (PEDESTAL_BLOCK_ENTITY_CLASS != null && !PEDESTAL_BLOCK_ENTITY_CLASS.isInstance(be))) continue;
                    if (isPedestalBlock(state)) count++;
                }
            }
        }
        return count;
    }

    // ============================================================
    // 仪式访问
    // ============================================================

    private static List<Item> getRequiredEnhancerItems(Object ritual) {
        // Follows requirements, then enhancers, a list of holders. Each holder is unwrapped with
        // getHolderValue, and its item field is kept when it is an Item. Rituals without
        // requirements or enhancers give an empty list. Duplicates stay, so an enhancer listed
        // twice is required and placed twice.
        List<Item> items = new ArrayList<>();
        try {
            Object requirements = getField(ritual.getClass(), ritual, "requirements");
            if (requirements == null) return items;

            Object enhancersObj = getField(requirements.getClass(), requirements, "enhancers");
            if (!(enhancersObj instanceof List<?> enhancers)) return items;

            for (Object holder : enhancers) {
                Object enhancerItem = getHolderValue(holder);
                if (enhancerItem == null) continue;
                Object item = getField(enhancerItem.getClass(), enhancerItem, "item");
                if (item instanceof Item i) items.add(i);
            }
        } catch (Throwable e) {
            CraftFlow.LOGGER.error("[ForgeRitual] getRequiredEnhancerItems FAILED: {}", e.toString());
        }
        return items;
    }

    /**
     * Empties forge slots 0 to 3 into the best storage, so execute's enhancer placement starts
     * from free slots. Each stack is returned as a copy before its slot is set empty.
     */
    private static void clearEnhancers(BlockEntity be, ServerPlayer player, @Nullable Object network) {
        for (int i = 0; i < 4; i++) {
            net.minecraft.world.item.ItemStack forgeStack = getForgeSlot(be, i);
            if (forgeStack == null || forgeStack.m_41619_()) continue;
            SpecialRecipeHelper.returnToBestStorage(player, network, forgeStack.m_41777_());
            setForgeSlot(be, i, net.minecraft.world.item.ItemStack.f_41583_);
        }
    }

    /**
     * Computed once and never reset. A run without the starter class, or with no registered
     * starter items, keeps the Ingredient.f_43901_ fallback for good.
     */
    @Nullable private static Ingredient cachedStarterIngredient;
    private static boolean starterIngredientCached;

    /**
     * Scans the whole item registry once. Every item that is an instance of the starter class goes
     * in as a single stack, so extraction can match any of them.
     */
    private static Ingredient getStarterItemIngredient() {
        if (starterIngredientCached) return cachedStarterIngredient;
        ensureClasses();
        if (RITUAL_STARTER_ITEM_CLASS == null) {
            cachedStarterIngredient = Ingredient.f_43901_;
            starterIngredientCached = true;
            return cachedStarterIngredient;
        }

        List<net.minecraft.world.item.ItemStack> stacks = new ArrayList<>();
        for (Item item : BuiltInRegistries.f_257033_) {
            if (RITUAL_STARTER_ITEM_CLASS.isInstance(item)) stacks.add(new net.minecraft.world.item.ItemStack(item));
        }
        cachedStarterIngredient = stacks.isEmpty() ? Ingredient.f_43901_
                : Ingredient.m_43927_(stacks.toArray(new net.minecraft.world.item.ItemStack[0]));
        starterIngredientCached = true;
        return cachedStarterIngredient;
    }

    /**
     * Checks the main inventory first, then every stack from listAllAvailableStacks across
     * backpacks and the network. A stack qualifies only when canStartRitual(stack) on its item
     * returns TRUE. A failure during the wider scan is logged and treated as not found.
     */
    private static boolean hasStarterItem(Inventory inventory, List<IItemHandler> backpackHandlers, @Nullable Object network) {
        ensureClasses();
        if (RITUAL_STARTER_ITEM_CLASS == null) return false;

        for (int i = 0; i < inventory.m_6643_(); i++) {
            net.minecraft.world.item.ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && RITUAL_STARTER_ITEM_CLASS.isInstance(stack.m_41720_())) {
                Object result = invoke(stack.m_41720_(), "canStartRitual", stack);
                if (Boolean.TRUE.equals(result)) return true;
            }
        }

        try {
            for (net.minecraft.world.item.ItemStack stack : SpecialRecipeHelper.listAllAvailableStacks(inventory, backpackHandlers, network)) {
                if (stack.m_41619_() || !RITUAL_STARTER_ITEM_CLASS.isInstance(stack.m_41720_())) continue;
                Object result = invoke(stack.m_41720_(), "canStartRitual", stack);
                if (Boolean.TRUE.equals(result)) return true;
            }
        } catch (Throwable e) {
            CraftFlow.LOGGER.warn("[ForgeRitual] starter item scan failed: {}", e.toString());
        }
        return false;
    }

    /**
     * Starter items in the main inventory are used first. Otherwise one is pulled from backpacks
     * or network, put into the inventory (or dropped if full, with its use spent first), and an
     * inventory starter that can start a ritual has one use spent. A stack with uses above 1 is
     * decremented; at 1 or with unreadable uses the stack shrinks by 1.
     */
    private static boolean consumeStarterItem(ServerPlayer player, Inventory inventory,
                                              List<IItemHandler> backpackHandlers, @Nullable Object network) {
        ensureClasses();
        if (RITUAL_STARTER_ITEM_CLASS == null) return false;

        for (int i = 0; i < inventory.m_6643_(); i++) {
            net.minecraft.world.item.ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_() && RITUAL_STARTER_ITEM_CLASS.isInstance(stack.m_41720_())) {
                Object result = invoke(stack.m_41720_(), "canStartRitual", stack);
                if (Boolean.TRUE.equals(result)) {
                    Object usesObj = invoke(stack.m_41720_(), "getRemainingUses", stack);
                    if (usesObj instanceof Integer uses) {
                        if (uses > 1) invoke(stack.m_41720_(), "setRemainingUses", stack, uses - 1);
                        else stack.m_41774_(1);
                    } else {
                        stack.m_41774_(1);
                    }
                    return true;
                }
            }
        }

        // Extraction here gets a fresh cache map and false as its last argument, so any starter
        // stack can be taken. One that cannot start a ritual goes back to the best storage, and
        // the method reports false.
        net.minecraft.world.item.ItemStack starter = SpecialRecipeHelper.extractIngredient(
                getStarterItemIngredient(), inventory, new HashMap<>(), backpackHandlers, network, false);
        if (!starter.m_41619_()) {
            Object result = invoke(starter.m_41720_(), "canStartRitual", starter);
            if (!Boolean.TRUE.equals(result)) {
                SpecialRecipeHelper.returnToBestStorage(player, network, starter);
                return false;
            }
            if (!inventory.m_36054_(starter)) {
                // A full inventory leaves the starter out of the scan below, so its use is spent
                // before it is dropped.
                Object usesObj = invoke(starter.m_41720_(), "getRemainingUses", starter);
                if (usesObj instanceof Integer uses && uses > 1) invoke(starter.m_41720_(), "setRemainingUses", starter, uses - 1);
                else starter.m_41774_(1);
                player.m_36176_(starter, false);
                return true;
            }
            // Once the add succeeds, this scan reaches the added starter, or an earlier inventory
            // stack that can start a ritual, and spends one use from the first one it finds.
            // Example: remaining uses of 3 become 2, while at 1 the stack count drops by one.
            for (int i = 0; i < inventory.m_6643_(); i++) {
                net.minecraft.world.item.ItemStack stack = inventory.m_8020_(i);
                if (stack.m_41619_() || !RITUAL_STARTER_ITEM_CLASS.isInstance(stack.m_41720_())) continue;
                result = invoke(stack.m_41720_(), "canStartRitual", stack);
                if (!Boolean.TRUE.equals(result)) continue;
                Object usesObj = invoke(stack.m_41720_(), "getRemainingUses", stack);
                if (usesObj instanceof Integer uses) {
                    if (uses > 1) invoke(stack.m_41720_(), "setRemainingUses", stack, uses - 1);
                    else stack.m_41774_(1);
                } else {
                    stack.m_41774_(1);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These accessors read the ritual's private fields by name. A missing or mistyped field yields
     * null, or 1 for an amount or a tier.
     */
    @Nullable
    private static Ingredient getMainIngredient(Object ritual) {
        Object obj = getField(ritual.getClass(), ritual, "mainIngredient");
        return obj instanceof Ingredient ing ? ing : null;
    }

    @Nullable
    private static List<?> getInputs(Object ritual) {
        Object obj = getField(ritual.getClass(), ritual, "inputs");
        return obj instanceof List<?> list ? list : null;
    }

    @Nullable
    private static Object getRequirements(Object ritual) {
        return getField(ritual.getClass(), ritual, "requirements");
    }

    @Nullable
    private static Object getRitualEssences(Object ritual) {
        return getField(ritual.getClass(), ritual, "essences");
    }

    @Nullable
    private static Object getResult(Object ritual) {
        return getField(ritual.getClass(), ritual, "result");
    }

    @Nullable
    private static Ingredient getInputIngredient(Object input) {
        Object obj = getField(input.getClass(), input, "ingredient");
        return obj instanceof Ingredient ing ? ing : null;
    }

    /**
     * A missing or non-Integer amount counts as 1. Other values pass through unchanged, and each
     * caller applies its own filtering.
     */
    private static int getInputAmount(Object input) {
        Object obj = getField(input.getClass(), input, "amount");
        return obj instanceof Integer n ? n : 1;
    }

    /**
     * Null requirements, or a missing tier, mean tier 1, which any forge satisfies because execute
     * also reads an unknown forge tier as 1.
     */
    private static int getRequiredTier(Object requirements) {
        if (requirements == null) return 1;
        Object obj = getField(requirements.getClass(), requirements, "tier");
        return obj instanceof Integer n ? n : 1;
    }

    /**
     * Returns a stack only for create-item results. The execute callback uses it to decide whether
     * the main slot should be collected once the ritual ends.
     */
    @Nullable
    private static net.minecraft.world.item.ItemStack getCreateItemResultOutput(Object result) {
        ensureClasses();
        if (CREATE_ITEM_RESULT_CLASS == null || !CREATE_ITEM_RESULT_CLASS.isInstance(result)) return null;
        Object out = invoke(result, "getResult");
        return out instanceof net.minecraft.world.item.ItemStack stack ? stack : null;
    }

    /**
     * Only an explicit TRUE passes, so a hasMoreThan call that cannot be made counts as
     * insufficient essences.
     */
    private static boolean essencesHasMoreThan(Object essences, Object required) {
        return Boolean.TRUE.equals(invoke(essences, "hasMoreThan", required));
    }

    /**
     * A reflection failure skips the whole iteration silently. execute's shortage message then
     * lists nothing.
     */
    private static void essencesForEach(Object essences, java.util.function.BiConsumer<Object, Integer> consumer) {
        try {
            Method m = essences.getClass().getMethod("forEach", java.util.function.BiConsumer.class);
            m.invoke(essences, consumer);
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the stacks shown in the preview. It takes the main ingredient's first stack with
     * count 1 and each input's first stack through m_255036_ with the input amount. It then adds
     * one stack for each enhancer. An ingredient with no stacks, or whose first stack is m_41619_,
     * adds nothing.
     */
    private static List<net.minecraft.world.item.ItemStack> collectNeededItems(Object ritual) {
        List<net.minecraft.world.item.ItemStack> needed = new ArrayList<>();
        Ingredient mainIngredient = getMainIngredient(ritual);
        if (mainIngredient != null) {
            net.minecraft.world.item.ItemStack[] stacks = mainIngredient.m_43908_();
            if (stacks.length > 0 && !stacks[0].m_41619_()) needed.add(stacks[0].m_255036_(1));
        }

        List<?> inputs = getInputs(ritual);
        if (inputs != null) {
            for (Object input : inputs) {
                Ingredient ing = getInputIngredient(input);
                if (ing == null) continue;
                int amount = getInputAmount(input);
                net.minecraft.world.item.ItemStack[] stacks = ing.m_43908_();
                if (stacks.length > 0 && !stacks[0].m_41619_()) needed.add(stacks[0].m_255036_(amount));
            }
        }

        for (Item enhancerItem : getRequiredEnhancerItems(ritual)) {
            needed.add(new net.minecraft.world.item.ItemStack(enhancerItem, 1));
        }
        return needed;
    }

    /**
     * True only when the main ingredient has a first stack and that stack is not m_41619_.
     * Otherwise execute leaves the main slot alone completely.
     */
    private static boolean hasMainIngredient(Object ritual) {
        Ingredient mainIngredient = getMainIngredient(ritual);
        if (mainIngredient == null) return false;
        net.minecraft.world.item.ItemStack[] stacks = mainIngredient.m_43908_();
        return stacks.length > 0 && !stacks[0].m_41619_();
    }

    // ============================================================
    // 预览
    // ============================================================

    public static void handlePreview(ServerPlayer player, ResourceLocation ritualId, boolean online,
                                      @Nullable Object network) {
        // Exceptions are logged with their stack trace and sent to the player as a preview error,
        // so they never reach the caller.
        try {
            handlePreviewInternal(player, ritualId, online, network);
        } catch (Exception e) {
            CraftFlow.LOGGER.error("[ForgeRitual] handlePreview FAILED", e);
            SpecialRecipeHelper.sendPreviewError(player, "message.craftflow.forge_ritual.preview_failed", e.getMessage());
        }
    }

    /**
     * Counts and a dry availability check cover the inventory, backpacks and network without
     * extracting anything. Unlike execute, this makes no forge, tier, essence, pedestal or starter
     * check, so canCraft reflects only the materials.
     */
    private static void handlePreviewInternal(ServerPlayer player, ResourceLocation ritualId, boolean online,
                                               @Nullable Object network) {
        Object ritual = getRitualById(ritualId, player.m_284548_());
        if (ritual == null) { SpecialRecipeHelper.sendPreviewError(player, "\u4eea\u5f0f\u4e0d\u5b58\u5728"); return; }

        Inventory inventory = player.m_150109_();
        List<IItemHandler> backpackHandlers = MaterialSources.getBackpackHandlers(player);

        var counts = SpecialRecipeHelper.countAllAvailable(inventory, backpackHandlers, network);
        List<net.minecraft.world.item.ItemStack> needed = collectNeededItems(ritual);

        boolean canCraft = SpecialRecipeHelper.checkNeededStacksDry(needed,
                SpecialRecipeHelper.listAllAvailableStacks(inventory, backpackHandlers, network));

        SpecialRecipeHelper.sendSpecialPreviewWithRecursion(player, ritualId, needed, counts, network,
                player.m_284548_(), online, canCraft);
    }

    // ============================================================
    // 仪式执行
    // ============================================================

    public static void execute(ServerPlayer player, ResourceLocation ritualId, boolean online) {
        // Looks up the network from the online flag and passes online as both remote flags.
        execute(player, ritualId, SpecialRecipeHelper.getNetwork(player, online, null), online, online);
    }

    /**
     * Having a network is what sets both remote flags here; passing null keeps the output local.
     */
    public static void execute(ServerPlayer player, ResourceLocation ritualId, @Nullable Object network) {
        execute(player, ritualId, network, network != null, network != null);
    }

    /**
     * Only outputRemote is forwarded. Exceptions from executeInternal are logged with their stack
     * trace and reported to the player as a failure.
     */
    public static void execute(ServerPlayer player, ResourceLocation ritualId, @Nullable Object network,
            boolean remote, boolean outputRemote) {
        try {
            executeInternal(player, ritualId, network, outputRemote);
        } catch (Exception e) {
            CraftFlow.LOGGER.error("[ForgeRitual] execute FAILED", e);
            SpecialRecipeHelper.sendError(player, "message.craftflow.forge_ritual.failed", e.getMessage());
        }
    }

    /**
     * Checks run in a fixed order before any material moves. They cover the ritual, the forge,
     * tier, essences, whether a ritual is active, the main slot, inputs, pedestal counts, the
     * starter, and then a dry check of every material. The enhancer slots are emptied before the
     * main-slot check, so an early return after that point leaves them empty. Once extraction
     * begins, any shortfall or setup failure goes through rollbackAll.
     */
    private static void executeInternal(ServerPlayer player, ResourceLocation ritualId, @Nullable Object network,
                                         boolean outputRemote) {
        ServerLevel level = player.m_284548_();
        Object ritual = getRitualById(ritualId, level);
        if (ritual == null) { SpecialRecipeHelper.sendError(player, "\u4eea\u5f0f\u4e0d\u5b58\u5728"); return; }

        Inventory inventory = player.m_150109_();
        List<IItemHandler> backpackHandlers = MaterialSources.getBackpackHandlers(player);

        BlockEntity forgeBe = findForge(player);
        if (forgeBe == null) { SpecialRecipeHelper.sendError(player, "\u9644\u8fd1\u6ca1\u6709\u5df2\u6fc0\u6d3b\u7684\u8d6b\u83f2\u65af\u6258\u65af\u953b\u9020\u7089"); return; }

        Object forgeTier = getTierFromState(level.m_8055_(forgeBe.m_58899_()));
        int requiredTier = getRequiredTier(getRequirements(ritual));
        // Example: a tier-3 ritual at a tier-2 forge stops here, and a forge whose tier is missing
        // or not an Integer counts as tier 1.
        if ((forgeTier instanceof Integer t ? t : 1) < requiredTier) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.forge_ritual.tier_needed", requiredTier);
            return;
        }

        Object forgeEssences = getForgeEssences(forgeBe);
        if (forgeEssences == null) { SpecialRecipeHelper.sendError(player, "\u65e0\u6cd5\u8bfb\u53d6\u953b\u9020\u7089\u7cbe\u534e"); return; }

        Object requiredEssences = getRitualEssences(ritual);
        if (requiredEssences == null) { SpecialRecipeHelper.sendError(player, "\u65e0\u6cd5\u8bfb\u53d6\u4eea\u5f0f\u7cbe\u534e\u9700\u6c42"); return; }

        // Reached only when hasMoreThan is not TRUE. Each required essence is then compared with
        // the forge's get(essence), and the message lists entries such as name current/required; a
        // failed lookup is shown as a question mark for the current value.
        if (!essencesHasMoreThan(forgeEssences, requiredEssences)) {
            ArrayList<String> shortages = new ArrayList<>();
            essencesForEach(requiredEssences, (essence, required) -> {
                try {
                    int current = (int) forgeEssences.getClass().getMethod("get", essence.getClass()).invoke(forgeEssences, essence);
                    if (current < required) shortages.add(essence + " " + current + "/" + required);
                } catch (Exception e) {
                    shortages.add(essence + " ?/" + required);
                }
            });
            SpecialRecipeHelper.sendError(player, "message.craftflow.forge_ritual.essence_shortage", String.join(", ", shortages));
            return;
        }

        if (isRitualActive(forgeBe)) { SpecialRecipeHelper.sendError(player, "\u953b\u9020\u7089\u6b63\u5728\u8fdb\u884c\u4eea\u5f0f"); return; }

        List<Item> requiredEnhancers = getRequiredEnhancerItems(ritual);
        clearEnhancers(forgeBe, player, network);
        List<Integer> enhancerSlots = new ArrayList<>();

        boolean mainIngredientNeeded = hasMainIngredient(ritual);
        if (mainIngredientNeeded) {
            net.minecraft.world.item.ItemStack mainSlot = getMainSlot(forgeBe);
            if (mainSlot == null) { SpecialRecipeHelper.sendError(player, "\u65e0\u6cd5\u8bfb\u53d6\u953b\u9020\u7089\u4e3b\u69fd\u4f4d"); return; }
            if (!mainSlot.m_41619_()) { SpecialRecipeHelper.sendError(player, "\u953b\u9020\u7089\u4e3b\u69fd\u4f4d\u4e0d\u4e3a\u7a7a"); return; }
        }

        List<?> inputs = getInputs(ritual);
        if (inputs == null) { SpecialRecipeHelper.sendError(player, "\u65e0\u6cd5\u8bfb\u53d6\u4eea\u5f0f\u8f93\u5165"); return; }

        // Sums every input's amount, including inputs with a null ingredient that the extraction
        // loop later skips. Example: inputs 2 A and 3 B need 5 empty pedestals, one for each
        // extracted unit.
        int totalInputs = 0;
        for (Object input : inputs) totalInputs += getInputAmount(input);

        BlockPos forgePos = forgeBe.m_58899_();
        List<BlockEntity> emptyPedestals = findEmptyPedestals(level, forgePos);
        int totalPedestals = countTotalPedestals(level, forgePos);

        // Zero pedestals gets its own message. Otherwise, too few empty pedestals produce a
        // message with the required, total and empty counts.
        if (totalPedestals == 0) { SpecialRecipeHelper.sendError(player, "\u953b\u9020\u7089\u9644\u8fd1\u6ca1\u6709\u4eea\u5f0f\u57fa\u5ea7"); return; }
        if (emptyPedestals.size() < totalInputs) {
            SpecialRecipeHelper.sendError(player, "message.craftflow.forge_ritual.pedestals_needed", totalInputs, totalPedestals, emptyPedestals.size());
            return;
        }

        // A player whose f_35937_ ability flag is set skips the starter requirement here, and the
        // callback skips spending a use as well.
        if (!player.m_150110_().f_35937_ && !hasStarterItem(inventory, backpackHandlers, network)) {
            SpecialRecipeHelper.sendError(player, "\u6ca1\u6709\u4eea\u5f0f\u542f\u52a8\u7269\u54c1");
            return;
        }

        // The snapshot is taken once, and every dry check below reuses it.
        List<net.minecraft.world.item.ItemStack> dryStacks = SpecialRecipeHelper.listAllAvailableStacks(inventory, backpackHandlers, network);
        if (mainIngredientNeeded) {
            Ingredient mi = getMainIngredient(ritual);
            if (mi != null && !SpecialRecipeHelper.checkIngredientDryStacks(mi, 1, dryStacks)) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.material.main_missing", SpecialRecipeHelper.getIngredientName(mi));
                return;
            }
        }
        for (Object input : inputs) {
            Ingredient ing = getInputIngredient(input);
            if (ing == null) continue;
            int amount = getInputAmount(input);
            if (!SpecialRecipeHelper.checkIngredientDryStacks(ing, amount, dryStacks)) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.material.missing_count", SpecialRecipeHelper.getIngredientName(ing), amount);
                return;
            }
        }
        for (Item enhancerItem : requiredEnhancers) {
            if (!SpecialRecipeHelper.checkIngredientDryStacks(Ingredient.m_43929_(enhancerItem), 1, dryStacks)) {
                SpecialRecipeHelper.sendError(player, "message.craftflow.material.catalyst_missing", new net.minecraft.world.item.ItemStack(enhancerItem).m_41786_());
                return;
            }
        }

        Map<Item, Integer> extractCache = new HashMap<>();
        List<BlockEntity> placedPedestals = new ArrayList<>();

        if (mainIngredientNeeded) {
            Ingredient mi = getMainIngredient(ritual);
            if (mi == null) { SpecialRecipeHelper.sendError(player, "\u7f3a\u5c11\u4e3b\u6750\u6599"); return; }
            // The exact-NBT flag comes from the ingredient itself, through isIngredientNbtExact.
            net.minecraft.world.item.ItemStack extracted = SpecialRecipeHelper.extractIngredient(
                    mi, inventory, extractCache, backpackHandlers, network, CraftingPlanManager.isIngredientNbtExact(mi));
            // Returns without rollback because nothing has been placed on the forge or pedestals
            // at this point.
            if (extracted.m_41619_()) { SpecialRecipeHelper.sendError(player, "\u7f3a\u5c11\u4e3b\u6750\u6599"); return; }
            setMainSlot(forgeBe, extracted);
        }

        // pIdx walks emptyPedestals in scan order; the pedestal count check above keeps it inside
        // the list while amounts stay at one or more.
        int pIdx = 0;
        boolean rollback = false;
        outer:
        for (Object input : inputs) {
            Ingredient ing = getInputIngredient(input);
            if (ing == null) continue;
            int amount = getInputAmount(input);
            for (int i = 0; i < amount; i++) {
                net.minecraft.world.item.ItemStack extracted = SpecialRecipeHelper.extractIngredient(
                        ing, inventory, extractCache, backpackHandlers, network, CraftingPlanManager.isIngredientNbtExact(ing));
                // An empty extraction partway through leaves the earlier pedestals filled. The
                // labelled break leaves both loops, and rollbackAll returns exactly the items in
                // placedPedestals.
                if (extracted.m_41619_()) { rollback = true; break outer; }
                BlockEntity pedestal = emptyPedestals.get(pIdx++);
                setPedestalStack(pedestal, extracted);
                placedPedestals.add(pedestal);
            }
        }

        if (!rollback) {
            // slot only moves forward through forge slots 0 to 3, skipping occupied ones.
            // enhancerSlots records the slots this run filled, for rollback and recovery. Example:
            // with slots 0 and 2 occupied, two enhancers go into 1 and 3, and a third runs past 4
            // and triggers rollback.
            int slot = 0;
            for (Item enhancerItem : requiredEnhancers) {
                net.minecraft.world.item.ItemStack extracted = SpecialRecipeHelper.extractIngredient(
                        Ingredient.m_43929_(enhancerItem), inventory, extractCache, backpackHandlers, network, false);
                if (extracted.m_41619_()) { rollback = true; break; }
                while (slot < 4) {
                    net.minecraft.world.item.ItemStack forgeStack = getForgeSlot(forgeBe, slot);
                    if (forgeStack == null || forgeStack.m_41619_()) break;
                    slot++;
                }
                if (slot >= 4) { rollback = true; break; }
                setForgeSlot(forgeBe, slot, extracted);
                enhancerSlots.add(slot);
                slot++;
            }
        }

        if (rollback) {
            rollbackAll(forgeBe, placedPedestals, enhancerSlots, level, player, network);
            SpecialRecipeHelper.sendError(player, "\u6750\u6599\u4e0d\u8db3\uff0c\u5df2\u56de\u6eda");
            return;
        }

        // Runs after every item is placed and before tryStartRitual, using the essences read
        // during the checks.
        updateValidRitual(forgeBe, forgeEssences);

        Object essencesStorage = getEssenceStorage(forgeBe);
        // Each failure from here on has materials already placed, so every early return first
        // calls rollbackAll.
        if (essencesStorage == null) {
            rollbackAll(forgeBe, placedPedestals, enhancerSlots, level, player, network);
            SpecialRecipeHelper.sendError(player, "\u65e0\u6cd5\u83b7\u53d6\u7cbe\u534e\u5b58\u50a8");
            return;
        }

        Object ritualManager = invoke(forgeBe, "getRitualManager");
        if (ritualManager == null) {
            rollbackAll(forgeBe, placedPedestals, enhancerSlots, level, player, network);
            SpecialRecipeHelper.sendError(player, "\u65e0\u6cd5\u83b7\u53d6\u4eea\u5f0f\u7ba1\u7406\u5668");
            return;
        }

        // 仪式能否启动由 BooleanConsumer 回调告知；启动成功才扣除启动物品，失败则回滚已放置的材料。
        if (BOOLEAN_CONSUMER_CLASS == null) {
            rollbackAll(forgeBe, placedPedestals, enhancerSlots, level, player, network);
            SpecialRecipeHelper.sendError(player, "BooleanConsumer \u7c7b\u52a0\u8f7d\u5931\u8d25");
            return;
        }

        // The proxy implements BooleanConsumer through a handler. Besides accept, it answers
        // toString, hashCode and equals itself, and returns null for every other method. The
        // lambda captures this call's inventory, placedPedestals and enhancerSlots, so rollback
        // and recovery act only on what this run placed.
        Object callback = Proxy.newProxyInstance(
                ForgeRitualIntegration.class.getClassLoader(),
                new Class<?>[]{BOOLEAN_CONSUMER_CLASS},
                (proxy, method, methodArgs) -> {
                    if (!"accept".equals(method.getName())) {
                        if ("toString".equals(method.getName())) return "[BooleanConsumer proxy]";
                        if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                        if ("equals".equals(method.getName())) return proxy == methodArgs[0];
                        return null;
                    }
                    if (methodArgs.length != 1) return method.invoke(proxy, methodArgs);
                    // The boolean passed to accept decides the outcome: true leads to the success
                    // path, and false rolls back every placement.
                    if ((Boolean) methodArgs[0]) {
                        if (!player.m_150110_().f_35937_) {
                            consumeStarterItem(player, inventory, backpackHandlers, network);
                        }

                        // 只有 CreateItemResult 仪式有可预期的输出物品，用于完成后从主槽位回收
                        String outputName = "\u4eea\u5f0f\u8fdb\u884c\u4e2d";
                        net.minecraft.world.item.ItemStack expectedOutput = net.minecraft.world.item.ItemStack.f_41583_;
                        Object resultObj = getResult(ritual);
                        if (resultObj != null) {
                            net.minecraft.world.item.ItemStack outStack = getCreateItemResultOutput(resultObj);
                            if (outStack != null) {
                                outputName = outStack.m_41786_().getString();
                                expectedOutput = outStack.m_41777_();
                            }
                        }
                        SpecialRecipeHelper.sendSuccess(player, "message.craftflow.forge_ritual.started", outputName);

                        // A ritual with neither an expected output nor enhancers placed by this
                        // run is not tracked, so nothing is collected from the forge afterwards.
                        if (!expectedOutput.m_41619_() || !enhancerSlots.isEmpty()) {
                            // 6000 is the time limit in server ticks; registerRitualRecovery
                            // raises any value below 200 up to 200.
                            registerRitualRecovery(forgeBe, player, enhancerSlots,
                                    expectedOutput, network, outputRemote, 6000);
                        }
                    } else {
                        rollbackAll(forgeBe, placedPedestals, enhancerSlots,
                                level, player, network);
                        SpecialRecipeHelper.sendError(player, "\u4eea\u5f0f\u65e0\u6cd5\u542f\u52a8\uff0c\u8bf7\u68c0\u67e5\u6761\u4ef6");
                    }
                    return null;
                }
        );

        // The storage and the proxy are the only arguments. The outcome arrives through accept on
        // the callback, not through this call's return value.
        invoke(ritualManager, "tryStartRitual", essencesStorage, callback);
    }

    // ============================================================
    // 仪式的基于 TICK 的完成回收
    // ============================================================

    private static synchronized void registerRitualRecovery(BlockEntity be, ServerPlayer player,
            List<Integer> enhancerSlots, net.minecraft.world.item.ItemStack expectedOutput,
            @Nullable Object network, boolean outputRemote, int fallbackTicks) {
        // Stores the forge position through m_7949_, copies of the slot list and expected output,
        // and an expiry computed from the server's m_129921_ plus at least 200. Example:
        // registered at 10000 with 6000 gives expiresAt 16000.
        PENDING_RECOVERIES.add(new PendingRecovery(player.m_20148_(), player.m_284548_().m_46472_(),
                be.m_58899_().m_7949_(), List.copyOf(enhancerSlots), expectedOutput.m_41777_(), network,
                outputRemote, player.f_8924_.m_129921_() + Math.max(200, fallbackTicks)));
    }

    /**
     * Runs only in the END phase, and returns at once when the queue is empty. An expired entry is
     * dropped with a warning. Otherwise the entry waits while the player is offline, the level is
     * missing, m_46805_ fails for the forge position, the block entity is gone, or a ritual is
     * still active. An entry with an expected output also waits for a non-empty main slot. When
     * ready, recorded enhancers and then the main output are handed back, and the entry is
     * removed.
     */
    public static synchronized void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING_RECOVERIES.isEmpty()) return;
        int now = event.getServer().m_129921_();
        Iterator<PendingRecovery> iterator = PENDING_RECOVERIES.iterator();
        while (iterator.hasNext()) {
            PendingRecovery recovery = iterator.next();
            // The comparison is strict, so an entry is still processed on its own expiry tick.
            if (now > recovery.expiresAt()) {
                CraftFlow.LOGGER.warn("[ForgeRitual] Completion recovery timed out at {}: expected={}",
                        recovery.forgePos(), recovery.expectedOutput());
                iterator.remove();
                continue;
            }
            ServerPlayer player = event.getServer().m_6846_().m_11259_(recovery.playerId());
            ServerLevel level = event.getServer().m_129880_(recovery.dimension());
            if (player == null || level == null || !level.m_46805_(recovery.forgePos())) continue;
            BlockEntity be = level.m_7702_(recovery.forgePos());
            if (be == null || isRitualActive(be)) continue;

            net.minecraft.world.item.ItemStack main = getMainSlot(be);
            // Waiting here for a present, non-empty main slot guarantees that main is non-null
            // when the output branch below reads it.
            if (!recovery.expectedOutput().m_41619_() && (main == null || main.m_41619_())) continue;

            for (int slot : recovery.enhancerSlots()) {
                net.minecraft.world.item.ItemStack stack = getForgeSlot(be, slot);
                if (stack != null && !stack.m_41619_()) {
                    SpecialRecipeHelper.returnToBestStorage(player, recovery.network(), stack.m_41777_());
                    setForgeSlot(be, slot, net.minecraft.world.item.ItemStack.f_41583_);
                }
            }

            if (!recovery.expectedOutput().m_41619_()) {
                net.minecraft.world.item.ItemStack output = main.m_41777_();
                setMainSlot(be, net.minecraft.world.item.ItemStack.f_41583_);
                if (recovery.outputRemote()) SpecialRecipeHelper.returnToBestStorage(player, recovery.network(), output);
                else SpecialRecipeHelper.returnToPlayer(player, output);
                // The item is handed over even when it differs from the expected one; only the
                // mismatch is logged.
                if (!matchesExpectedOutput(recovery.expectedOutput(), output)) {
                    CraftFlow.LOGGER.warn("[ForgeRitual] Recovered unexpected main-slot item at {}: expected={}, actual={}",
                            recovery.forgePos(), recovery.expectedOutput(), output);
                }
                CraftFlow.LOGGER.info("[ForgeRitual] Recovered main output {} x{} from {}",
                        output.m_41786_().getString(), output.m_41613_(), recovery.forgePos());
            }
            iterator.remove();
        }
    }

    /**
     * Compares only the item itself, ignoring count and any other stack data, and a null or empty
     * output never matches.
     */
    private static boolean matchesExpectedOutput(net.minecraft.world.item.ItemStack expected,
            @Nullable net.minecraft.world.item.ItemStack output) {
        return output != null && !output.m_41619_() && output.m_41720_() == expected.m_41720_();
    }

    private static void rollbackAll(BlockEntity forgeBe, List<BlockEntity> placedPedestals,
                                     List<Integer> enhancerSlots, ServerLevel level,
                                     ServerPlayer player, @Nullable Object network) {
        // The main slot is emptied into storage unconditionally, even for a ritual without a main
        // ingredient. Next, each pedestal this run filled is returned and cleared, and then each
        // recorded enhancer slot. Every item is returned as a copy before its source is cleared.
        net.minecraft.world.item.ItemStack mainStack = getMainSlot(forgeBe);
        if (mainStack != null && !mainStack.m_41619_())
            SpecialRecipeHelper.returnToBestStorage(player, network, mainStack.m_41777_());
        setMainSlot(forgeBe, net.minecraft.world.item.ItemStack.f_41583_);

        for (BlockEntity pedestal : placedPedestals) {
            net.minecraft.world.item.ItemStack ps = getPedestalStack(pedestal);
            if (ps != null && !ps.m_41619_())
                SpecialRecipeHelper.returnToBestStorage(player, network, ps.m_41777_());
            clearPedestalStack(pedestal, level, false);
        }

        for (int slot : enhancerSlots) {
            net.minecraft.world.item.ItemStack fs = getForgeSlot(forgeBe, slot);
            if (fs != null && !fs.m_41619_()) {
                SpecialRecipeHelper.returnToBestStorage(player, network, fs.m_41777_());
                setForgeSlot(forgeBe, slot, net.minecraft.world.item.ItemStack.f_41583_);
            }
        }
    }
}
