/*
 * Finds the wireless storage terminals a player carries and resolves the storage network that one
 * of them is bound to. findTerminals scans the player's indexed stacks and recurses into any stack
 * that exposes a Forge item handler. When Curios is loaded, it then appends terminals worn in
 * curio slots. getWirelessNetwork walks that list and reads node coordinates plus a dimension, or
 * a network UUID, from each stack's tag, then looks the network up in Refined Storage through
 * reflection by class and method name. Failures in reflection, handlers or Curios access are
 * swallowed and treated as "nothing found".
 */
package com.calvaria.craftflow.server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.fml.ModList;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public class WirelessTerminalHelper {

    /**
     * Runs the full scan, including nested containers and Curios, just to test whether the result
     * is non-empty.
     */
    public static boolean hasWirelessTerminal(Player player) {
        return !findTerminals(player).isEmpty();
    }

    public static List<ItemStack> findTerminals(Player player) {
        List<ItemStack> terminals = new ArrayList<>();
        // A fresh visited set is used per top-level stack, so the recursion guard only covers that
        // stack's own tree of nested handlers.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (isWirelessTerminal(stack)) terminals.add(stack);
            collectNestedTerminals(stack, terminals, new HashSet<>());
        }
        // Curios terminals go after every inventory and nested terminal, so getWirelessNetwork
        // tries them last.
        tryAddCuriosTerminals(player, terminals);
        return terminals;
    }

    /**
     * Depth-first: a terminal is added before its own contents are searched, so a terminal held
     * inside another comes after its container in the list.
     */
    private static void collectNestedTerminals(ItemStack container, List<ItemStack> terminals, Set<ItemStack> visited) {
        // visited.add both tests and records the stack, so a handler that exposes a stack already
        // on this walk stops the recursion instead of looping.
        if (container.m_41619_() || !visited.add(container)) return;
        // Anything thrown by a handler, including errors, is swallowed, so a faulty container item
        // only contributes the terminals found before the throw.
        try {
            // The capability is queried with a null side; a stack without an item handler adds
            // nothing.
            container.getCapability(ForgeCapabilities.ITEM_HANDLER, null).ifPresent(handler -> {
                for (int s = 0; s < handler.getSlots(); s++) {
                    ItemStack sub = handler.getStackInSlot(s);
                    if (sub.m_41619_()) continue;
                    if (isWirelessTerminal(sub)) terminals.add(sub);
                    collectNestedTerminals(sub, terminals, visited);
                }
            });
        } catch (Throwable ignored) {}
    }

    /** 遍历所有终端找到第一个能拿到网络的 */
    @Nullable
    public static Object getWirelessNetwork(ServerPlayer player) {
        // The first terminal in findTerminals order whose tag resolves to a network wins, so
        // inventory terminals take priority over worn ones.
        for (ItemStack stack : findTerminals(player)) {
            Object net = resolveNetwork(stack, player);
            if (net != null) return net;
        }
        // Curios terminals were already tried in the loop above; this resolves the first worn
        // terminal again and returns its result, which may be null.
        ItemStack curio = findCuriosTerminal(player);
        if (curio != null) return resolveNetwork(curio, player);
        return null;
    }

    @Nullable
    private static Object resolveNetwork(ItemStack stack, ServerPlayer player) {
        // A stack with no tag carries no binding and resolves to null.
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return null;

        // A position binding is tried first. For example, NodeX=10, NodeY=64, NodeZ=-5 and
        // Dimension "minecraft:overworld" give a lookup at (10, 64, -5) in that level. The UUID is
        // used only when this data is absent or finds nothing.
        BlockPos pos = getNodePos(tag);
        ResourceKey<Level> dim = getNodeDimension(tag);
        if (pos != null && dim != null) {
            Object net = getNetworkByPos(player, pos, dim);
            if (net != null) return net;
        }
        // The NetworkId entry is read as a UUID and searched as a fallback.
        if (tag.m_128403_("NetworkId")) {
            Object net = getNetworkByUuid(player, tag.m_128342_("NetworkId"));
            if (net != null) return net;
        }
        return null;
    }

    @Nullable
    private static Object getNetworkByPos(ServerPlayer player, BlockPos pos, ResourceKey<Level> dim) {
        try {
            // Resolves the level for the stored dimension key before the network manager is asked.
            ServerLevel level = player.f_8924_.m_129880_(dim);
            // An unknown or unloaded dimension has no network at these coordinates.
            if (level == null) return null;
            // Reflective chain API.instance() → getNetworkManager(level) → getNetwork(pos). A
            // missing class or method, or any exception thrown along the way, ends in null.
            Class<?> apiCls = Class.forName("com.refinedmods.refinedstorage.apiimpl.API");
            Object api = apiCls.getMethod("instance").invoke(null);
            Object nm = api.getClass().getMethod("getNetworkManager", ServerLevel.class).invoke(api, level);
            return nm.getClass().getMethod("getNetwork", BlockPos.class).invoke(nm, pos);
        } catch (Exception ignored) {}
        return null;
    }

    @Nullable
    private static Object getNetworkByUuid(ServerPlayer player, UUID uuid) {
        try {
            Class<?> apiCls = Class.forName("com.refinedmods.refinedstorage.apiimpl.API");
            Object api = apiCls.getMethod("instance").invoke(null);
            // The level is taken from the player rather than from the tag, so a UUID lookup only
            // searches the level the player is currently in.
            Object nm = api.getClass().getMethod("getNetworkManager", ServerLevel.class)
                    .invoke(api, player.m_284548_());
            return nm.getClass().getMethod("getNetwork", UUID.class).invoke(nm, uuid);
        } catch (Exception ignored) {}
        return null;
    }

    @Nullable
    private static ItemStack findCuriosTerminal(Player player) {
        // Curios API classes are touched only after this check. LinkageError is caught as well, so
        // a Curios version with different signatures gives null instead of crashing.
        if (!ModList.get().isLoaded("curios")) return null;
        try {
            var opt = CuriosApi.getCuriosInventory(player).resolve();
            if (opt.isEmpty()) return null;
            var inv = opt.get();
            // Stops at the first worn terminal; the other curio slots are not examined.
            var result = inv.findFirstCurio(WirelessTerminalHelper::isWirelessTerminal);
            return result.map(SlotResult::stack).orElse(null);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    private static void tryAddCuriosTerminals(Player player, List<ItemStack> terminals) {
        if (!ModList.get().isLoaded("curios")) return;
        try {
            var opt = CuriosApi.getCuriosInventory(player).resolve();
            if (opt.isEmpty()) return;
            var inv = opt.get();
            // Every slot of every curio slot type is checked, but unlike the inventory scan, curio
            // stacks are not searched for nested terminals.
            for (Map.Entry<String, ICurioStacksHandler> entry : inv.getCurios().entrySet()) {
                var itemHandler = entry.getValue().getStacks();
                for (int i = 0; i < itemHandler.getSlots(); i++) {
                    ItemStack stack = itemHandler.getStackInSlot(i);
                    if (!stack.m_41619_() && isWirelessTerminal(stack)) {
                        terminals.add(stack);
                    }
                }
            }
        } catch (Exception | LinkageError ignored) {}
    }

    /**
     * Classification goes by the item class's fully qualified name, not by registry ID or tags, so
     * renaming or moving a class in one of these packages changes the result.
     */
    public static boolean isWirelessTerminal(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        String cn = stack.m_41720_().getClass().getName();
        // Under the Refined Storage packages, the name needs both "Wireless" and one of "Grid" or
        // "Terminal": "…refinedstorage.item.WirelessGridItem" matches, while
        // "…refinedstorage.item.GridItem" does not.
        if (cn.startsWith("com.refinedmods.refinedstorage.") || cn.startsWith("com.refinedmods.refinedstorageaddons.")) {
            return cn.contains("Wireless") && (cn.contains("Grid") || cn.contains("Terminal"));
        }
        // In this package, any class name containing "Terminal" matches, wireless or not.
        if (cn.startsWith("com.tom.storagemod.item.")) {
            return cn.contains("WirelessTerminal") || cn.contains("Terminal");
        }
        if (cn.startsWith("com.wintercogs.beyonddimensions.common.item.")) {
            return cn.contains("Terminal");
        }
        return false;
    }

    @Nullable
    private static BlockPos getNodePos(CompoundTag tag) {
        // All three coordinate keys must be present; a partial set yields no position and leaves
        // only the UUID fallback.
        if (tag.m_128441_("NodeX") && tag.m_128441_("NodeY") && tag.m_128441_("NodeZ")) {
            return new BlockPos(tag.m_128451_("NodeX"), tag.m_128451_("NodeY"), tag.m_128451_("NodeZ"));
        }
        return null;
    }

    @Nullable
    private static ResourceKey<Level> getNodeDimension(CompoundTag tag) {
        if (tag.m_128441_("Dimension")) {
            // A dimension string that fails to parse gives null here, so no position lookup is
            // attempted.
            ResourceLocation loc = ResourceLocation.m_135820_(tag.m_128461_("Dimension"));
            if (loc != null) return ResourceKey.m_135785_(Registries.f_256858_, loc);
        }
        return null;
    }
}
