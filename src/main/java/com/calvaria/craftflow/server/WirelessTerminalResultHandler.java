/*
 * Holds one pending crafting request per player UUID, made of the recipe, copies of the materials
 * and the network they came from, until a grid menu opens. setPendingRecipe must run before the
 * menu opens. onContainerOpened then fills the menu's crafting matrix reflectively if the menu is,
 * or extends, Refined Storage's GridContainerMenu, first sending any items already in the matrix
 * back out. The entry is removed on fill success or failure, by returnPendingToNetwork, and on
 * disconnect. Any other menu leaves it in place, and a ConcurrentHashMap holds the entries.
 */
package com.calvaria.craftflow.server;

import com.calvaria.craftflow.CraftFlow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;

public class WirelessTerminalResultHandler {

    /**
     * Keyed by player UUID. A second setPendingRecipe for the same player replaces the earlier
     * entry without returning its materials.
     */
    private static final Map<UUID, PendingCraft> PENDING = new ConcurrentHashMap<>();

    private record PendingCraft(CraftingRecipe recipe, List<ItemStack> materials, Object network) {}

    public static void setPendingRecipe(ServerPlayer player, CraftingRecipe recipe, List<ItemStack> materials, Object network) {
        // Each material is copied, so later changes to the caller's stacks do not alter what is
        // stored.
        List<ItemStack> copies = new ArrayList<>(materials.size());
        for (ItemStack m : materials) {
            copies.add(m.m_41777_());
        }
        PENDING.put(player.m_20148_(), new PendingCraft(recipe, copies, network));
        CraftFlow.LOGGER.info("[setPendingRecipe] stored {} materials for {}", materials.size(), player.m_36316_().getName());
    }

    public static void onContainerOpened(ServerPlayer player, AbstractContainerMenu menu) {
        // get, not remove: the entry has to survive menus that are not grids so a later grid can
        // still use it.
        PendingCraft pending = PENDING.get(player.m_20148_());
        if (pending == null) return;

        // 检查容器类型
        Class<?> menuClass = menu.getClass();
        CraftFlow.LOGGER.info("[onContainerOpened] menu: {}", menuClass.getSimpleName());

        // ★ 只处理 RS GridContainerMenu，其他容器直接跳过
        Class<?> cls = menuClass;
        // Walks up the superclass chain, so subclasses of the grid menu match by an exact name on
        // an ancestor.
        while (cls != null) {
            String cn = cls.getName();
            if (cn.equals("com.refinedmods.refinedstorage.container.GridContainerMenu")) {
                Container filled = null;
                try {
                    Object grid = cls.getMethod("getGrid").invoke(menu);
                    Object matrix = grid.getClass().getMethod("getCraftingMatrix").invoke(grid);
                    // A matrix that is not a Container cannot be filled, so the materials are sent
                    // back and the entry is dropped.
                    if (!(matrix instanceof Container craftMatrix)) {
                        CraftFlow.LOGGER.warn("[applyRecipe] matrix not Container: {}", matrix.getClass().getSimpleName());
                        returnToNetwork(player, pending); PENDING.remove(player.m_20148_()); return;
                    }

                    // 取出旧输入回网络
                    returnExistingMatrixItems(player, pending, craftMatrix);

                    // 填入新材料
                    filled = craftMatrix;
                    // The first nine materials go into slots 0–8 in order. With 4 materials, slots
                    // 0–3 are set and 4–8 stay empty, because returnExistingMatrixItems cleared
                    // them.
                    for (int i = 0; i < 9 && i < pending.materials().size(); i++) {
                        craftMatrix.m_6836_(i, pending.materials().get(i).m_41777_());
                    }
                    // Called once, after all slots are set, so the menu reacts to the complete
                    // layout rather than to each slot.
                    cls.getMethod("onCraftingMatrixChanged").invoke(menu);

                    CraftFlow.LOGGER.info("[applyRecipe] filled grid with {} materials", pending.materials().size());
                } catch (Exception e) {
                    CraftFlow.LOGGER.error("[applyRecipe] failed: {}", e.getMessage());
                    // Returns the pending materials, but matrix items cleared before the failure
                    // are not restored. Materials already placed are taken back out first when a
                    // network will take them, so they are not both in the matrix and in the network.
                    if (filled != null && pending.network() != null) for (int i = 0; i < Math.min(9, filled.m_6643_()); i++) filled.m_6836_(i, ItemStack.f_41583_);
                    returnToNetwork(player, pending); PENDING.remove(player.m_20148_()); return;
                }
                // On success the materials now live in the matrix, so the entry is removed and
                // nothing is returned.
                PENDING.remove(player.m_20148_());
                return;
            }
            cls = cls.getSuperclass();
        }

        // ★ 非 RS 容器 → pending 保留不丢弃
        CraftFlow.LOGGER.info("[onContainerOpened] not GridContainerMenu, pending materials kept");
    }

    private static void returnToNetwork(ServerPlayer player, PendingCraft pending) {
        // Does nothing when no network was recorded.
        if (pending == null || pending.network() == null) return;
        for (ItemStack mat : pending.materials()) {
            if (!mat.m_41619_()) {
                // A copy is inserted so the stored stack is left unchanged; a rejected remainder
                // is logged and given to the player, or dropped when the inventory is full.
                ItemStack remainder = MaterialSources.insertIntoNetwork(pending.network(), mat.m_41777_(), player);
                if (!remainder.m_41619_()) {
                    CraftFlow.LOGGER.warn("[returnToNetwork] network rejected {} x{}",
                            remainder.m_41786_().getString(), remainder.m_41613_());
                    SpecialRecipeHelper.returnToPlayer(player, remainder);
                }
                CraftFlow.LOGGER.info("[returnToNetwork] returned {} x{}", mat.m_41786_().getString(), mat.m_41613_());
            }
        }
    }

    private static void returnExistingMatrixItems(ServerPlayer player, PendingCraft pending, Container matrix) {
        // Only the first nine matrix slots are checked. Each non-empty slot is emptied before its
        // contents leave, so an item is never in both places.
        for (int i = 0; i < Math.min(9, matrix.m_6643_()); i++) {
            ItemStack old = matrix.m_8020_(i);
            if (!old.m_41619_()) {
                matrix.m_6836_(i, ItemStack.f_41583_);
                // 先尝试回网络，无网络或网络放不下的部分放回背包，背包满则掉落
                ItemStack remainder = pending.network() != null
                        ? MaterialSources.insertIntoNetwork(pending.network(), old.m_41777_(), player)
                        : old.m_41777_();
                SpecialRecipeHelper.returnToPlayer(player, remainder);
            }
        }
    }

    /** 回收 pending 材料 */
    public static void returnPendingToNetwork(ServerPlayer player, Object network) {
        // Removing first makes repeated calls harmless: only the first one finds an entry.
        PendingCraft pending = PENDING.remove(player.m_20148_());
        if (pending == null) return;
        // A network passed in takes priority over the one stored with the request.
        Object net = network != null ? network : pending.network();
        if (net == null) return;
        for (ItemStack mat : pending.materials()) {
            if (!mat.m_41619_()) {
                ItemStack remainder = MaterialSources.insertIntoNetwork(net, mat.m_41777_(), player);
                SpecialRecipeHelper.returnToPlayer(player, remainder);
                CraftFlow.LOGGER.info("[returnPending] returned {} x{}", mat.m_41786_().getString(), mat.m_41613_());
            }
        }
    }

    public static boolean hasPending(ServerPlayer player) {
        return PENDING.containsKey(player.m_20148_());
    }

    /** 玩家断线时回收 pending 材料到网络 */
    public static void onPlayerDisconnect(ServerPlayer player) {
        // The entry is removed even when no network was recorded; materials are returned only when
        // one was.
        PendingCraft pending = PENDING.remove(player.m_20148_());
        if (pending != null && pending.network() != null) {
            returnToNetwork(player, pending);
        }
    }
}
