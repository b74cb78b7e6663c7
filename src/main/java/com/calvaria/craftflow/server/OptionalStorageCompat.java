/*
 * Gives server code one way to read, pull from and push into a networked storage from another mod,
 * reached only through reflection on class and member names, so nothing fails to load when that
 * mod is absent. provider() picks the backend from the player's open menu, a bound wireless
 * terminal or the loaded mods. snapshot(), extract() and insert() then go to the matching Toms or
 * Beyond helpers. Those helpers share a per-thread snapshot keyed by player UUID and server tick.
 * Each successful pull or push adjusts that snapshot's stack list in place, so later calls in the
 * same tick see updated counts without querying the mod again.
 */
package com.calvaria.craftflow.server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.fml.ModList;

/**
 * Best-effort compatibility for network UI storage mods.
 *
 * Toms Storage is read from an open terminal menu or from the terminal a
 * carried wireless terminal is bound to. Beyond Dimensions is read from its
 * active dimensional network storage.
 */
public final class OptionalStorageCompat {
    private enum Provider {
        NONE,
        REFINED_STORAGE,
        BEYOND_DIMENSIONS,
        TOMS_STORAGE
    }

    private OptionalStorageCompat() {
    }

    /**
     * Precedence is an open Toms menu, then an open Beyond menu, then a Toms wireless terminal
     * that resolves to a block entity. Only if none of these decide does the first loaded mod in
     * the order refinedstorage, beyonddimensions, toms_storage win. A null player skips straight
     * to the mod checks. A null open menu is turned into "" so the prefix tests just fail.
     */
    private static Provider provider(Player player) {
        if (player != null) {
            String menu = player.f_36096_ == null ? "" : player.f_36096_.getClass().getName();
            if (menu.startsWith("com.tom.storagemod.gui.")) {
                return Provider.TOMS_STORAGE;
            }
            if (menu.startsWith("com.wintercogs.beyonddimensions.common.menu.")) {
                return Provider.BEYOND_DIMENSIONS;
            }
            if (ModList.get().isLoaded("toms_storage") && resolveTomsTerminal(player) != null) {
                return Provider.TOMS_STORAGE;
            }
        }
        if (ModList.get().isLoaded("refinedstorage")) {
            return Provider.REFINED_STORAGE;
        }
        if (ModList.get().isLoaded("beyonddimensions")) {
            return Provider.BEYOND_DIMENSIONS;
        }
        if (ModList.get().isLoaded("toms_storage")) {
            return Provider.TOMS_STORAGE;
        }
        return Provider.NONE;
    }

    /**
     * Returns a new list built by copyStacks, so a caller that edits it leaves the cached
     * snapshot's list untouched.
     */
    public static List<ItemStack> snapshot(Player player) {
        if (player == null || !hasProvider(player)) {
            return List.of();
        }
        return switch (provider(player)) {
            case BEYOND_DIMENSIONS -> copyStacks(beyondSnapshot(player).stacks());
            case TOMS_STORAGE -> copyStacks(tomsSnapshot(player).stacks());
            default -> List.of();
        };
    }

    /**
     * A backend counts only if it is reachable now: Toms needs its menu open or a resolved
     * terminal, and Beyond needs its menu open or a non-null network storage. The Beyond check is
     * wrapped because loading its classes can throw when the mod is partly present. Any other
     * provider gives false.
     */
    public static boolean hasProvider(Player player) {
        if (player == null) {
            return false;
        }
        Provider provider = provider(player);
        if (provider == Provider.TOMS_STORAGE) {
            return isTomsMenu(player) || tomsSnapshot(player).terminal() != null;
        } else if (provider == Provider.BEYOND_DIMENSIONS) {
            try {
                return isBeyondMenu(player) || beyondSnapshot(player).storage() != null;
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    public static boolean isBeyondProvider(Player player) {
        return player != null && provider(player) == Provider.BEYOND_DIMENSIONS && hasProvider(player);
    }

    /**
     * Pulls at most one matching item per call on the Toms and Beyond paths. Every other provider,
     * and every failure, yields ItemStack.f_41583_.
     */
    public static ItemStack extract(Player player, Ingredient ingredient, boolean exact) {
        return switch (provider(player)) {
            case BEYOND_DIMENSIONS -> extractBeyond(player, ingredient, exact);
            case TOMS_STORAGE -> extractToms(player, ingredient, exact);
            default -> ItemStack.f_41583_;
        };
    }

    /**
     * A helper returning null means the stack was not handled at all, so the caller gets the whole
     * stack back through m_41777_, as if nothing was stored.
     */
    public static ItemStack insert(Player player, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        return switch (provider(player)) {
            case BEYOND_DIMENSIONS -> {
                ItemStack remainder = insertBeyond(player, stack);
                yield remainder == null ? stack.m_41777_() : remainder;
            }
            case TOMS_STORAGE -> {
                ItemStack remainder = insertToms(player, stack);
                yield remainder == null ? stack.m_41777_() : remainder;
            }
            default -> stack.m_41777_();
        };
    }

    private static boolean hasTomsContext(Player player) {
        return provider(player) == Provider.TOMS_STORAGE
                && (isTomsMenu(player) || tomsSnapshot(player).terminal() != null);
    }

    private static boolean isTomsMenu(Player player) {
        return player.f_36096_ != null
                && player.f_36096_.getClass().getName().startsWith("com.tom.storagemod.gui.");
    }

    /**
     * Beyond menus count only when the class sits in the mod's menu package and its simple text
     * contains "Craft" or "Net".
     */
    private static boolean isBeyondMenu(Player player) {
        if (player.f_36096_ == null) {
            return false;
        }
        String name = player.f_36096_.getClass().getName();
        return name.startsWith("com.wintercogs.beyonddimensions.common.menu.")
                && (name.contains("Craft") || name.contains("Net"));
    }

    /**
     * Uses the snapshot's terminal when there is one. Otherwise it falls back to the open menu:
     * first by pulling each ingredient option from the menu's terminal, then by simulating a
     * PULL_ONE click on a listed entry and taking the result from the player inventory.
     */
    private static ItemStack extractToms(Player player, Ingredient ingredient, boolean exact) {
        TomsSnapshot snapshot = tomsSnapshot(player);
        Object terminal = snapshot.terminal();
        if (terminal != null) {
            ItemStack extracted = extractTomsFromTerminal(terminal,
                    selectedCandidate(snapshot.stacks(), snapshot.looseMatches(), snapshot.exactMatches(), ingredient, exact),
                    ingredient,
                    exact);
            // Shrinks the cached counts, so a repeated request in the same tick can move on to
            // another candidate once this one runs out.
            if (!extracted.m_41619_()) {
                consumeCached(snapshot.stacks(), extracted);
            }
            return extracted;
        }
        if (!isTomsMenu(player)) {
            return ItemStack.f_41583_;
        }

        try {
            Object terminalObj = player.f_36096_.getClass().getMethod("getTerminal").invoke(player.f_36096_);
            Class<?> itemClass = Class.forName("com.tom.storagemod.util.StoredItemStack");
            for (ItemStack candidate : ingredient.m_43908_()) {
                // In exact mode, only options whose m_41782_ is true are requested on this path.
                if (candidate.m_41619_() || exact && !candidate.m_41782_()) {
                    continue;
                }
                Object request = itemClass.getConstructor(ItemStack.class).newInstance(candidate.m_255036_(1));
                Method pull = terminalObj.getClass().getMethod("pullStack", itemClass, long.class);
                ItemStack extractedStored = invokeStack(pull.invoke(terminalObj, request, 1L), "getActualStack", "getStack");
                if (!extractedStored.m_41619_() && ingredient.test(extractedStored)) {
                    consumeCached(snapshot.stacks(), extractedStored);
                    return extractedStored;
                }
            }

            Field itemListField = findField(player.f_36096_.getClass(), "itemListClient", "itemList");
            if (itemListField == null) {
                return ItemStack.f_41583_;
            }
            itemListField.setAccessible(true);
            List<?> entries = (List<?>) itemListField.get(player.f_36096_);
            for (Object item : entries) {
                ItemStack stored = invokeStack(item, "getActualStack", "getStack");
                if (stored.m_41619_() || !ingredient.test(stored)) {
                    continue;
                }
                if (exact && !sameExact(stored, ingredient)) {
                    continue;
                }
                // onInteract is looked up per entry because its first parameter type is the
                // entry's own runtime class.
                Method onInteract = player.f_36096_.getClass().getMethod("onInteract",
                        item.getClass(),
                        Class.forName("com.tom.storagemod.gui.StorageTerminalMenu$SlotAction"),
                        boolean.class);
                Object pullOne = Enum.valueOf((Class) Class.forName("com.tom.storagemod.gui.StorageTerminalMenu$SlotAction"), "PULL_ONE");
                onInteract.invoke(player.f_36096_, item, pullOne, true);
                // The simulated click is expected to move the item into the player inventory, so
                // the result is recovered from there by matching the ingredient.
                ItemStack extracted = takeFromInventory(player, ingredient, exact);
                if (!extracted.m_41619_()) {
                    consumeCached(snapshot.stacks(), extracted);
                    return extracted;
                }
            }
        } catch (Throwable ignored) {
        }
        return ItemStack.f_41583_;
    }

    /**
     * Returns null when no route handled the stack. The menu path first tries pushStack on the
     * terminal. If that changes nothing, it grows the first matching entry in the menu's item list
     * by the whole count and calls m_38946_ on the menu.
     */
    private static ItemStack insertToms(Player player, ItemStack stack) {
        TomsSnapshot snapshot = tomsSnapshot(player);
        Object terminal = snapshot.terminal();
        if (terminal != null) {
            ItemStack remainder = pushTomsToTerminal(terminal, stack);
            updateAfterInsert(snapshot.stacks(), stack, remainder);
            return remainder;
        }
        if (!isTomsMenu(player)) {
            return null;
        }

        try {
            Object terminalObj = player.f_36096_.getClass().getMethod("getTerminal").invoke(player.f_36096_);
            ItemStack result = (ItemStack) terminalObj.getClass().getMethod("pushStack", ItemStack.class)
                    .invoke(terminalObj, stack.m_41777_());
            // Example: pushing 64 that returns 10 leaves a count below 64, so updateAfterInsert
            // adds the accepted 54 to the cached list.
            if (result != null && result.m_41613_() < stack.m_41613_()) {
                updateAfterInsert(snapshot.stacks(), stack, result);
                return result;
            }
            if (result != null && result.m_41619_()) {
                updateAfterInsert(snapshot.stacks(), stack, result);
                return ItemStack.f_41583_;
            }
        } catch (Throwable ignored) {
        }

        try {
            // Note the field order here is itemList first, the reverse of the extract path.
            Field itemListField = findField(player.f_36096_.getClass(), "itemList", "itemListClient");
            if (itemListField == null) {
                return null;
            }
            itemListField.setAccessible(true);
            List<?> entries = (List<?>) itemListField.get(player.f_36096_);
            for (Object item : entries) {
                ItemStack existing = invokeStack(item, "getActualStack", "getStack");
                if (!existing.m_41619_() && ItemStack.m_150942_(existing, stack)) {
                    item.getClass().getMethod("grow", long.class).invoke(item, (long) stack.m_41613_());
                    player.f_36096_.m_38946_();
                    addCached(snapshot.stacks(), stack);
                    return ItemStack.f_41583_;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Requests one unit at a time through StoredItemStack. The snapshot's chosen stack is tried
     * alone; only when there is none are all of the ingredient's m_43908_ options tried in order.
     * A pulled stack is kept only if it passes the ingredient test and, in exact mode, sameExact.
     */
    private static ItemStack extractTomsFromTerminal(Object terminal, ItemStack selected, Ingredient ingredient,
                                                     boolean exact) {
        try {
            Class<?> itemClass = Class.forName("com.tom.storagemod.util.StoredItemStack");
            List<ItemStack> requests = new ArrayList<>();
            if (!selected.m_41619_()) {
                requests.add(selected);
            }
            if (requests.isEmpty()) {
                requests.addAll(List.of(ingredient.m_43908_()));
            }
            for (ItemStack candidate : requests) {
                if (candidate.m_41619_() || exact && !sameExact(candidate, ingredient)) {
                    continue;
                }
                Object request = itemClass.getConstructor(ItemStack.class).newInstance(candidate.m_255036_(1));
                Method pull = terminal.getClass().getMethod("pullStack", itemClass, long.class);
                ItemStack extracted = invokeStack(pull.invoke(terminal, request, 1L), "getActualStack", "getStack");
                if (!extracted.m_41619_() && ingredient.test(extracted)
                        && (!exact || sameExact(extracted, ingredient))) {
                    return extracted;
                }
            }
        } catch (Throwable ignored) {
        }
        return ItemStack.f_41583_;
    }

    /**
     * Distinguishes two outcomes: a thrown error gives null (not handled), while a null remainder
     * from pushStack is reported as the full stack left over.
     */
    private static ItemStack pushTomsToTerminal(Object terminal, ItemStack stack) {
        try {
            ItemStack remainder = (ItemStack) terminal.getClass().getMethod("pushStack", ItemStack.class)
                    .invoke(terminal, stack.m_41777_());
            return remainder == null ? stack.m_41777_() : remainder;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scans slots from index 0 and takes m_41620_(1) from the first slot that matches. Which item
     * comes back therefore depends on slot order, not on which slot the click filled.
     */
    private static ItemStack takeFromInventory(Player player, Ingredient ingredient, boolean exact) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_() && ingredient.test(stack) && (!exact || sameExact(stack, ingredient))) {
                return stack.m_41620_(1);
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * True when any non-rejected option listed by the ingredient matches the stack under
     * ItemStack.m_150942_, a stricter test than Ingredient.test alone.
     */
    private static boolean sameExact(ItemStack stack, Ingredient ingredient) {
        for (ItemStack acceptable : ingredient.m_43908_()) {
            if (!acceptable.m_41619_() && ItemStack.m_150942_(stack, acceptable)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors extractTomsFromTerminal: try the cached candidate first, else every ingredient
     * option, asking the storage's extract for one unit each time. A returned stack that fails the
     * ingredient or exact test is skipped and the next candidate is tried.
     */
    private static ItemStack extractBeyond(Player player, Ingredient ingredient, boolean exact) {
        try {
            BeyondSnapshot snapshot = beyondSnapshot(player);
            Object storage = snapshot.storage();
            if (storage == null) {
                return ItemStack.f_41583_;
            }
            Class<?> keyClass = Class.forName("com.wintercogs.beyonddimensions.api.storage.key.impl.ItemStackKey");
            Method extract = storage.getClass().getMethod("extract",
                    Class.forName("com.wintercogs.beyonddimensions.api.storage.key.IStackKey"), long.class,
                    boolean.class, boolean.class);
            List<ItemStack> candidates = new ArrayList<>();
            ItemStack selected = selectedCandidate(snapshot.stacks(), snapshot.looseMatches(), snapshot.exactMatches(), ingredient, exact);
            if (!selected.m_41619_()) {
                candidates.add(selected);
            }
            if (candidates.isEmpty()) {
                candidates.addAll(List.of(ingredient.m_43908_()));
            }
            for (ItemStack candidateStack : candidates) {
                if (candidateStack.m_41619_()) {
                    continue;
                }
                Object key = keyClass.getConstructor(ItemStack.class).newInstance(candidateStack.m_255036_(1));
                Object amount = extract.invoke(storage, key, 1L, false, true);
                ItemStack matched = (ItemStack) amount.getClass().getMethod("toStack").invoke(amount);
                if (matched.m_41619_() || !ingredient.test(matched) || exact && !sameExact(matched, ingredient)) {
                    continue;
                }
                consumeCached(snapshot.stacks(), matched);
                return matched;
            }
        } catch (Throwable ignored) {
        }
        return ItemStack.f_41583_;
    }

    /**
     * Sends the full count with a key built from a one-item form of the stack, and reads the
     * leftover through amount(). Example: inserting 64 with leftover 20 returns m_255036_(20), and
     * the cache grows by 44. A leftover of 0 or less returns ItemStack.f_41583_, and all 64 are
     * added.
     */
    private static ItemStack insertBeyond(Player player, ItemStack stack) {
        try {
            BeyondSnapshot snapshot = beyondSnapshot(player);
            Object storage = snapshot.storage();
            if (storage == null) {
                return null;
            }
            Class<?> keyClass = Class.forName("com.wintercogs.beyonddimensions.api.storage.key.impl.ItemStackKey");
            Object key = keyClass.getConstructor(ItemStack.class).newInstance(stack.m_255036_(1));
            Method insert = storage.getClass().getMethod("insert",
                    Class.forName("com.wintercogs.beyonddimensions.api.storage.key.IStackKey"), long.class, boolean.class);
            Object remainder = insert.invoke(storage, key, (long) stack.m_41613_(), false);
            long leftover = (Long) remainder.getClass().getMethod("amount").invoke(remainder);
            // Leftover is a long, so it is capped at Integer.MAX_VALUE before narrowing to an int
            // count.
            ItemStack result = leftover <= 0 ? ItemStack.f_41583_ : stack.m_255036_((int) Math.min(Integer.MAX_VALUE, leftover));
            updateAfterInsert(snapshot.stacks(), stack, result);
            return result;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null when the player has no primary network. Reflection failures propagate to the
     * caller.
     */
    private static Object beyondStorage(Player player) throws ReflectiveOperationException {
        Class<?> netClass = Class.forName("com.wintercogs.beyonddimensions.api.dimensionnet.DimensionsNet");
        Object net = netClass.getMethod("getPrimaryNetFromPlayer", Player.class).invoke(null, player);
        return net == null ? null : netClass.getMethod("getUnifiedStorage").invoke(net);
    }

    /**
     * Prefers the terminal's own getStacks map. If that is missing or gives nothing, it reads the
     * first of itemList, itemListClient or itemListClientSorted found on the menu. Any error,
     * including a null open menu, ends in an empty list.
     */
    private static List<ItemStack> snapshotToms(Player player) {
        try {
            AbstractContainerMenu menu = player.f_36096_;
            if (!menu.getClass().getName().startsWith("com.tom.storagemod.gui.")) {
                return List.of();
            }

            Object terminal = invokeObject(menu, "getTerminal");
            if (terminal != null) {
                List<ItemStack> remoteList = snapshotTomsRemote(terminal);
                if (!remoteList.isEmpty()) {
                    return remoteList;
                }
            }

            Field field = findField(menu.getClass(), "itemList", "itemListClient", "itemListClientSorted");
            if (field == null) {
                return List.of();
            }
            field.setAccessible(true);
            List<?> source = (List<?>) field.get(menu);
            List<ItemStack> stacks = new ArrayList<>();
            for (Object item : source) {
                ItemStack stack = invokeStack(item, "getActualStack", "getStack");
                if (!stack.m_41619_()) {
                    long quantity = invokeLong(item, "getQuantity", stack.m_41613_());
                    // Counts are clamped to between 1 and Integer.MAX_VALUE. A quantity of 0
                    // becomes 1, and 3,000,000,000 becomes 2,147,483,647.
                    stack.m_41764_((int) Math.min(Integer.MAX_VALUE, Math.max(1L, quantity)));
                    stacks.add(stack);
                }
            }
            return stacks;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    @Nullable
    private static Object invokeObject(Object target, String method) {
        try {
            return target.getClass().getMethod(method).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Expects getStacks to return a map whose keys wrap the stored stacks. The map value is used
     * as the quantity when it is a Number; otherwise getQuantity on the key is used, with the
     * stack's own count as the last fallback.
     */
    private static List<ItemStack> snapshotTomsRemote(Object terminal) {
        if (terminal == null) {
            return List.of();
        }
        try {
            Object stacks = terminal.getClass().getMethod("getStacks").invoke(terminal);
            List<ItemStack> list = new ArrayList<>();
            if (stacks instanceof Map<?, ?> map) {
                for (Object key : map.keySet()) {
                    ItemStack stack = invokeStack(key, "getActualStack", "getStack");
                    if (!stack.m_41619_()) {
                        long quantity = map.get(key) instanceof Number number
                                ? number.longValue()
                                : invokeLong(key, "getQuantity", stack.m_41613_());
                        stack.m_41764_((int) Math.min(Integer.MAX_VALUE, Math.max(1L, quantity)));
                        list.add(stack);
                    }
                }
            }
            return list;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Only server players are resolved, because looking up the bound dimension needs the server's
     * level table. Each carried item must be a Toms wireless terminal whose tag holds BindX,
     * BindY, BindZ and BindDim. The bound position must pass m_46805_ in that level and hold a
     * terminal block entity. The first one that passes every check is returned.
     */
    private static Object resolveTomsTerminal(Player player) {
        if (!(player instanceof ServerPlayer serverPlayer) || !ModList.get().isLoaded("toms_storage")) {
            return null;
        }
        try {
            for (ItemStack terminalStack : WirelessTerminalHelper.findTerminals(player)) {
                if (terminalStack.m_41619_()) {
                    continue;
                }
                String itemName = terminalStack.m_41720_().getClass().getName();
                if (!itemName.startsWith("com.tom.storagemod.item.") || !itemName.contains("WirelessTerminal")) {
                    continue;
                }
                CompoundTag tag = terminalStack.m_41783_();
                if (tag == null || !tag.m_128441_("BindX") || !tag.m_128441_("BindY")
                        || !tag.m_128441_("BindZ") || !tag.m_128441_("BindDim")) {
                    continue;
                }
                ResourceLocation dim = ResourceLocation.m_135820_(tag.m_128461_("BindDim"));
                if (dim == null) {
                    continue;
                }
                ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, dim);
                ServerLevel level = serverPlayer.f_8924_.m_129880_(key);
                BlockPos pos = new BlockPos(tag.m_128451_("BindX"), tag.m_128451_("BindY"), tag.m_128451_("BindZ"));
                if (level == null || !level.m_46805_(pos)) {
                    continue;
                }
                BlockEntity blockEntity = level.m_7702_(pos);
                if (!isTomTerminalEntity(blockEntity)) {
                    continue;
                }
                try {
                    Object ok = blockEntity.getClass().getMethod("canInteractWith", Player.class).invoke(blockEntity, player);
                    if (ok instanceof Boolean value && !value) {
                        continue;
                    }
                } catch (ReflectiveOperationException ignored) {
                    // Terminals without a usable canInteractWith check are accepted.
                }
                return blockEntity;
            }
        } catch (Throwable ignored) {
            return null;
        }
        return null;
    }

    /**
     * Walks the superclass chain so subclasses of either terminal block entity also match. A null
     * argument gives false.
     */
    private static boolean isTomTerminalEntity(Object blockEntity) {
        for (Class<?> current = blockEntity == null ? null : blockEntity.getClass(); current != null; current = current.getSuperclass()) {
            if (current.getName().equals("com.tom.storagemod.tile.StorageTerminalBlockEntity")
                    || current.getName().equals("com.tom.storagemod.tile.CraftingTerminalBlockEntity")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each entry of getStorage is turned into a stack through toStack, and entries that are not
     * ItemStacks are dropped.
     */
    private static List<ItemStack> snapshotBeyond(Object storage) {
        try {
            if (storage == null) {
                return List.of();
            }
            Object snapshotList = storage.getClass().getMethod("getStorage").invoke(storage);
            List<ItemStack> list = new ArrayList<>();
            for (Object item : (List<?>) snapshotList) {
                Object stack = item.getClass().getMethod("toStack").invoke(item);
                if (stack instanceof ItemStack value && !value.m_41619_()) {
                    list.add(value.m_41777_());
                }
            }
            return list;
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Rebuilding only when the player or tick changes means one network query per player per tick
     * on this thread. Both match maps start empty with every rebuild.
     */
    private static BeyondSnapshot beyondSnapshot(Player player) {
        int tick = serverTick(player);
        BeyondSnapshot cached = BEYOND_SNAPSHOT.get();
        if (cached != null && cached.playerId().equals(player.m_20148_()) && cached.serverTick() == tick) {
            return cached;
        }
        Object storage = null;
        try {
            storage = beyondStorage(player);
        } catch (ReflectiveOperationException ignored) {
            // Storage stays null when the network cannot be reached reflectively.
        }
        BeyondSnapshot snapshot = new BeyondSnapshot(player.m_20148_(), tick, storage, snapshotBeyond(storage),
                new IdentityHashMap<>(), new IdentityHashMap<>());
        BEYOND_SNAPSHOT.set(snapshot);
        return snapshot;
    }

    /**
     * Terminal resolution prefers a bound wireless terminal and falls back to the open menu's
     * getTerminal. Stacks come from the menu view whenever a Toms menu is open, and from the
     * terminal's getStacks only when it is not.
     */
    private static TomsSnapshot tomsSnapshot(Player player) {
        int tick = serverTick(player);
        TomsSnapshot cached = TOMS_SNAPSHOT.get();
        if (cached != null && cached.playerId().equals(player.m_20148_()) && cached.serverTick() == tick) {
            return cached;
        }
        Object terminal = resolveTomsTerminal(player);
        if (terminal == null && isTomsMenu(player)) {
            try {
                terminal = player.f_36096_.getClass().getMethod("getTerminal").invoke(player.f_36096_);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        List<ItemStack> stacks;
        if (terminal != null) {
            stacks = isTomsMenu(player) ? snapshotToms(player) : snapshotTomsRemote(terminal);
        } else {
            stacks = snapshotToms(player);
        }
        TomsSnapshot snapshot = new TomsSnapshot(player.m_20148_(), tick, terminal, stacks,
                new IdentityHashMap<>(), new IdentityHashMap<>());
        TOMS_SNAPSHOT.set(snapshot);
        return snapshot;
    }

    /**
     * Any Player that is not a ServerPlayer gets Integer.MIN_VALUE, so for it the tick part of the
     * cache key stays the same between calls.
     */
    private static int serverTick(Player player) {
        if (player instanceof ServerPlayer serverPlayer) {
            return serverPlayer.f_8924_.m_129921_();
        }
        return Integer.MIN_VALUE;
    }

    private static List<ItemStack> copyStacks(List<ItemStack> stacks) {
        List<ItemStack> copy = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) {
                copy.add(stack.m_41777_());
            }
        }
        return copy;
    }

    /**
     * The match maps are IdentityHashMaps, so a cached choice is found only with the same
     * Ingredient instance. A cached stack is reused while it still passes isCandidate; since
     * consumeCached shrinks the list's stacks in place, a used-up one fails and the search runs
     * again. The search takes stacks whose m_41782_ is false before those where it is true, and
     * clears the entry when nothing matches.
     */
    private static ItemStack selectedCandidate(List<ItemStack> stacks,
                                               Map<Ingredient, ItemStack> loose,
                                               Map<Ingredient, ItemStack> exact,
                                               Ingredient ingredient,
                                               boolean strictNbt) {
        Map<Ingredient, ItemStack> cache = strictNbt ? exact : loose;
        ItemStack cached = cache.get(ingredient);
        if (isCandidate(cached, ingredient, strictNbt)) {
            return cached;
        }
        for (int pass = 0; pass < 2; pass++) {
            boolean wantTagged = pass == 1;
            for (ItemStack stack : stacks) {
                if (!stack.m_41619_() && stack.m_41782_() == wantTagged && isCandidate(stack, ingredient, strictNbt)) {
                    cache.put(ingredient, stack);
                    return stack;
                }
            }
        }
        cache.remove(ingredient);
        return ItemStack.f_41583_;
    }

    private static boolean isCandidate(ItemStack stack, Ingredient ingredient, boolean strictNbt) {
        return stack != null
                && !stack.m_41619_()
                && ingredient.test(stack)
                && (!strictNbt || sameExact(stack, ingredient));
    }

    /**
     * Spreads the extracted count over matching cached stacks in list order. Example: cached
     * stacks of 3 and 5 with 4 extracted take 3 from the first and 1 from the second.
     */
    private static void consumeCached(List<ItemStack> stacks, ItemStack extracted) {
        int remaining = extracted.m_41613_();
        for (ItemStack stack : stacks) {
            if (remaining <= 0) {
                break;
            }
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, extracted)) {
                int take = Math.min(stack.m_41613_(), remaining);
                stack.m_41774_(take);
                remaining -= take;
            }
        }
    }

    /**
     * A null remainder means the backend never handled the stack, so the cache is left alone. The
     * accepted amount never goes below zero.
     */
    private static void updateAfterInsert(List<ItemStack> stacks, ItemStack inserted, ItemStack remainder) {
        if (remainder == null) {
            return;
        }
        int accepted = Math.max(0, inserted.m_41613_() - remainder.m_41613_());
        if (accepted > 0) {
            addCached(stacks, inserted.m_255036_(accepted));
        }
    }

    /**
     * Merges into the first stack that matches under m_150942_, capping the sum at
     * Integer.MAX_VALUE. Without a match, it appends a new stack made with m_41777_.
     */
    private static void addCached(List<ItemStack> stacks, ItemStack addition) {
        if (addition.m_41619_()) {
            return;
        }
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_() && ItemStack.m_150942_(stack, addition)) {
                stack.m_41764_((int) Math.min(Integer.MAX_VALUE, (long) stack.m_41613_() + addition.m_41613_()));
                return;
            }
        }
        stacks.add(addition.m_41777_());
    }

    /**
     * Names are tried in the order given, each through the whole superclass chain.
     * getDeclaredField can return non-public fields, which is why callers call setAccessible
     * before reading. Returns null if no name is found anywhere.
     */
    private static Field findField(Class<?> type, String... names) {
        for (String name : names) {
            Class<?> current = type;
            while (current != null) {
                try {
                    return current.getDeclaredField(name);
                } catch (NoSuchFieldException ignored) {
                    current = current.getSuperclass();
                }
            }
        }
        return null;
    }

    /**
     * The first named method that exists and returns an ItemStack wins. A missing method, or a
     * result of another type, moves on to the next name.
     */
    private static ItemStack invokeStack(Object target, String... methods) {
        for (String method : methods) {
            try {
                Object result = target.getClass().getMethod(method).invoke(target);
                if (result instanceof ItemStack stack) {
                    return stack.m_41777_();
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return ItemStack.f_41583_;
    }

    private static long invokeLong(Object target, String method, long fallback) {
        try {
            Object value = target.getClass().getMethod(method).invoke(target);
            return value instanceof Number number ? number.longValue() : fallback;
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    /**
     * Holds the storage handle, its stack list for the tick, and per-ingredient chosen stacks for
     * loose and exact matching.
     */
    private record BeyondSnapshot(UUID playerId, int serverTick, Object storage, List<ItemStack> stacks,
                                  Map<Ingredient, ItemStack> looseMatches,
                                  Map<Ingredient, ItemStack> exactMatches) {
    }

    private record TomsSnapshot(UUID playerId, int serverTick, Object terminal, List<ItemStack> stacks,
                                Map<Ingredient, ItemStack> looseMatches,
                                Map<Ingredient, ItemStack> exactMatches) {
    }

    /**
     * One cached snapshot per thread for each backend. A call for a different player replaces the
     * previous player's snapshot.
     */
    private static final ThreadLocal<BeyondSnapshot> BEYOND_SNAPSHOT = new ThreadLocal<>();
    private static final ThreadLocal<TomsSnapshot> TOMS_SNAPSHOT = new ThreadLocal<>();
}
