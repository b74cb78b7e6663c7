/*
 * Lets a player eat food taken from a Refined Storage network, only while the crockpot gnaws_gift
 * effect is active, in two steps. eatAllFoods checks the effect and the network, then builds a
 * plan for the chosen mode: 0 gives unseen foods, 1 the best diversity gains, 2 a greedy Diet plan
 * and 3 a parasite fill plan. sendPreview stores the plan in PENDING under the player's UUID, with
 * a nonce and a 30-second expiry, and sends it to the client. handleConfirm takes that entry back,
 * checks everything again and pulls each planned portion from the network, feeding the player and,
 * for modes 2 and 3, the Diet tracker or the worn parasite. A blacklist of item ids kept in the
 * player's persistent NBT leaves those foods out of every plan.
 */
package com.calvaria.craftflow.server;

import com.cazsius.solcarrot.api.SOLCarrotAPI;
import com.cazsius.solcarrot.tracking.MaxHealthHandler;
import com.illusivesoulworks.diet.api.DietApi;
import com.illusivesoulworks.diet.api.type.IDietGroup;
import com.illusivesoulworks.diet.api.type.IDietTracker;
import com.illusivesoulworks.diet.common.capability.DietCapability;
import com.refinedmods.refinedstorage.api.network.INetwork;
import com.tarinoita.solsweetpotato.SOLSweetPotatoConfig;
import com.tarinoita.solsweetpotato.tracking.FoodList;
import com.tarinoita.solsweetpotato.tracking.FoodTracker;
import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.network.FoodBlacklistPayload;
import com.calvaria.craftflow.network.FoodEatingPreviewPayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * 暴食的馈赠 联动 RS 食物食用（预览后经玩家确认执行）。
 */
public final class FoodEatingIntegration {
    /**
     * Key in the player's persistent data that holds the blacklist as a list of item-id strings.
     */
    private static final String NBT_KEY_BLACKLIST = "craftflow:food_blacklist";
    /** 预览确认超时。 */
    private static final long CONFIRM_TTL_MS = 30_000L;

    /**
     * One outstanding plan: nonce ties the client's answer to this exact preview, mode decides the
     * side effects at confirm time, and each entry in foods uses its stack count as the number of
     * portions to extract.
     */
    private record PendingEat(long nonce, int mode, List<ItemStack> foods, long expiresAt) {}
    /**
     * Holds at most one plan per player, so a newer preview replaces an older one and the older
     * nonce stops matching.
     */
    private static final Map<UUID, PendingEat> PENDING = new HashMap<>();

    private FoodEatingIntegration() {}

    // ========= 黑名单持久化 =========

    public static Set<ResourceLocation> getBlacklist(Player player) {
        // Only string entries are read, and any entry whose parse returns null is dropped, so bad
        // ids vanish on the next read.
        Set<ResourceLocation> set = new HashSet<>();
        ListTag list = player.getPersistentData().m_128437_(NBT_KEY_BLACKLIST, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            ResourceLocation id = ResourceLocation.m_135820_(list.m_128778_(i));
            if (id != null) set.add(id);
        }
        return set;
    }

    /**
     * Overwrites the whole stored list; because the input is a Set, the stored list has no
     * duplicate ids.
     */
    public static void setBlacklist(Player player, Set<ResourceLocation> set) {
        ListTag list = new ListTag();
        for (ResourceLocation id : set) {
            list.add(StringTag.m_129297_(id.toString()));
        }
        player.getPersistentData().m_128365_(NBT_KEY_BLACKLIST, list);
    }

    /**
     * The blacklist is sent even when no network is found; the client then gets an empty food-id
     * list.
     */
    public static void syncBlacklistToClient(ServerPlayer sp) {
        INetwork net = getNetwork(sp);
        Set<ResourceLocation> bl = getBlacklist(sp);
        List<ResourceLocation> foods = Collections.emptyList();
        // The food list is not read for these ids, so it is not fetched, which keeps the sync
        // working without solapplepie.
        if (net != null) {
            foods = buildRsFoodIds(net, null);
        }
        PseudoCraftNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new FoodBlacklistPayload(bl, foods, true));
    }

    /**
     * The client's request simply triggers a full resync of the blacklist and the network's food
     * ids.
     */
    public static void handleBlacklistRequest(ServerPlayer sp) {
        syncBlacklistToClient(sp);
    }

    // ========= 执行入口 =========

    public static void eatAllFoods(ServerPlayer sp, int mode) {
        // If the effect is not registered, it is treated the same as the player not having it.
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(
                ResourceLocation.fromNamespaceAndPath("crockpot", "gnaws_gift"));
        if (effect == null || !sp.m_21023_(effect)) {
            SpecialRecipeHelper.sendError(sp, "需要暴食的馈赠效果");
            return;
        }

        INetwork net = getNetwork(sp);
        if (net == null) {
            SpecialRecipeHelper.sendError(sp, "无法连接RS网络");
            return;
        }

        // Diet and parasite modes are handled before the FoodList lookup, so they work without
        // that food list; any mode other than 1, 2 or 3 falls through to eat-all.
        if (mode == 2) { handleDietRequest(sp, net); return; }
        if (mode == 3) { handleParasiteRequest(sp, net); return; }

        FoodList fl = FoodList.get(sp);
        if (fl == null) {
            SpecialRecipeHelper.sendError(sp, "无法读取食物记录（请确认已安装 solapplepie）");
            return;
        }

        if (mode == 1) {
            handleDiversityRequest(sp, net, fl);
        } else {
            handleEatAllRequest(sp, net, fl);
        }
    }

    private static void handleEatAllRequest(ServerPlayer sp, INetwork net, FoodList fl) {
        // The plan holds one portion of each food that has not been eaten and is not blacklisted.
        List<ItemStack> preview = buildEatAllList(net, sp, fl, getBlacklist(sp));
        if (preview.isEmpty()) {
            SpecialRecipeHelper.sendError(sp, "RS中没有未吃过的食物");
            return;
        }
        sendPreview(sp, preview, false);
    }

    private static void handleDiversityRequest(ServerPlayer sp, INetwork net, FoodList fl) {
        // Diversity scoring is inactive below the configured minimum; for example, with a minimum
        // of 10 and 7 foods eaten, the player is told 3 are still needed and how many eligible
        // foods the network holds.
        int eaten = fl.getFoodsEaten();
        int min = SOLSweetPotatoConfig.minFoodsToActivate();
        if (eaten < min) {
            int remain = min - eaten;
            int eligible = countEligibleFoods(net, sp, fl, getBlacklist(sp));
            SpecialRecipeHelper.sendInfo(sp,
                    "message.craftflow.food.diversity_inactive", remain, eligible);
            return;
        }
        // The configured size is raised to at least 1, so the plan can never be asked for zero
        // entries.
        List<ItemStack> preview = buildTopDiversityList(net, sp, fl, getBlacklist(sp),
                Math.max(1, SOLSweetPotatoConfig.size()));
        if (preview.isEmpty()) {
            SpecialRecipeHelper.sendError(sp, "RS中没有能提升食物多样性的食物");
            return;
        }
        sendPreview(sp, preview, true);
    }

    /**
     * Diet classes are loaded inside the try block, so a missing Diet mod shows up as
     * NoClassDefFoundError and gets its own message.
     */
    private static void handleDietRequest(ServerPlayer sp, INetwork net) {
        try {
            IDietTracker tracker = DietCapability.get(sp).orElse(null);
            if (tracker == null) {
                SpecialRecipeHelper.sendError(sp, "无法获取Diet追踪器（请确认已安装Diet mod）");
                return;
            }
            List<ItemStack> preview = buildDietOptimalList(sp, net, tracker, getBlacklist(sp));
            if (preview.isEmpty()) {
                SpecialRecipeHelper.sendError(sp, "RS中没有能提升Diet膳食值的食物");
                return;
            }
            sendPreview(sp, preview, 2);
        } catch (NoClassDefFoundError e) {
            SpecialRecipeHelper.sendError(sp, "未安装 Diet 模组");
        } catch (Exception e) {
            CraftFlow.LOGGER.error("[Food] handleDietRequest failed", e);
            SpecialRecipeHelper.sendError(sp, "message.craftflow.food.diet_failed", e.getMessage());
        }
    }

    // ========= 确认并执行 =========

    public static void handleConfirm(ServerPlayer sp, long nonce, boolean confirmed) {
        // The entry is removed before any check, so any reply for this player uses up the stored
        // plan, including a cancel, a late reply or one with a wrong nonce.
        PendingEat pending = PENDING.remove(sp.m_20148_());
        if (pending == null || pending.nonce != nonce) return;
        if (!confirmed) return;

        // The expiry is checked only after a matching, accepted reply.
        if (pending.expiresAt < System.currentTimeMillis()) {
            SpecialRecipeHelper.sendError(sp, "确认超时，请重新操作");
            return;
        }

        // The effect and the network are checked again because either can change during the
        // preview window.
        MobEffect effect = ForgeRegistries.MOB_EFFECTS.getValue(
                ResourceLocation.fromNamespaceAndPath("crockpot", "gnaws_gift"));
        if (effect == null || !sp.m_21023_(effect)) {
            SpecialRecipeHelper.sendError(sp, "暴食的馈赠效果已消失");
            return;
        }

        INetwork net = getNetwork(sp);
        if (net == null) {
            SpecialRecipeHelper.sendError(sp, "无法连接RS网络");
            return;
        }

        // The tracker is looked up only for Diet plans and is null when Diet is absent; that null
        // also decides whether the solapplepie/solcarrot tracking runs later.
        IDietTracker tracker = (pending.mode == 2) ? getDietTracker(sp) : null;
        ItemStack parasite = ItemStack.f_41583_;
        // The parasite is searched for again because the plan stores no reference to it, and the
        // whole confirm is cancelled if it is no longer worn.
        if (pending.mode == 3) {
            parasite = findWornParasite(sp);
            if (parasite.m_41619_()) {
                SpecialRecipeHelper.sendError(sp, "灵质虫已取下，操作取消"); return;
            }
        }

        // 逐项从 RS 抽取并喂入玩家饱食度
        List<Item> consumedItems = new ArrayList<>();
        for (ItemStack entry : pending.foods) {
            // Each entry's count is raised to at least 1, so an entry always gets at least one
            // extraction attempt.
            int count = Math.max(1, entry.m_41613_());
            for (int i = 0; i < count; i++) {
                // Extracts one item per pass; the first failed extraction stops that entry's
                // remaining portions, and the loop moves on to the next entry.
                ItemStack extracted = MaterialSources.consumeFromNetwork(
                        Ingredient.m_43929_(entry.m_41720_()), net, sp);
                if (extracted == null || extracted.m_41619_()) break;

                // The copy is what gets fed to the player, the tracker and the parasite, and what
                // gets recorded.
                ItemStack food = extracted.m_41777_();
                sp.m_36324_().m_38712_(food.m_41720_(), food);
                if (tracker != null) tracker.consume(food);
                // Every extracted portion is also offered to the parasite, and feedParasite
                // ignores it once the parasite is full, so extra portions still feed the player.
                if (!parasite.m_41619_()) feedParasite(sp, parasite, food.m_41720_());
                consumedItems.add(food.m_41720_());
            }
        }

        // If no portion could be extracted, no tracking or sync is done.
        if (consumedItems.isEmpty()) {
            SpecialRecipeHelper.sendError(sp, "食物已从RS移除，无法食用");
            return;
        }

        // Diet is synced once after the loop instead of once per portion; parasite mode skips
        // food-list tracking; modes 0 and 1, and mode 2 without Diet, go to trackFoodEaten.
        if (tracker != null) {
            tracker.sync();
        } else if (pending.mode != 3) {
            trackFoodEaten(sp, consumedItems);
        }

        String modeLabel = switch (pending.mode) {
            case 1 -> "提升食物多样性";
            case 2 -> "一键满膳食";
            case 3 -> "一键满灵质虫";
            default -> "食用所有食物";
        };

        // With 5 portions of 3 different items the summary reads "5 份（3 种）"; when every portion is
        // a different item it reads "5 种".
        long distinct = consumedItems.stream().distinct().count();
        String summary = distinct == consumedItems.size()
                ? consumedItems.size() + " 种"
                : consumedItems.size() + " 份（" + distinct + " 种）";

        String parasiteInfo = "";
        if (pending.mode == 3 && !parasite.m_41619_()) {
            // The size is read after feeding and can exceed the cap because the last gain is added
            // in full, for example 880 + 40 = 920, which takes the "已满" branch.
            int newSize = parasite.m_41784_().m_128451_(PARASITE_NBT_SIZE);
            parasiteInfo = newSize > PARASITE_MAX_SIZE
                    ? "，储量 " + newSize + "（已满 " + PARASITE_MAX_SIZE + "）"
                    : "，储量 " + newSize + " / " + PARASITE_MAX_SIZE;
        }

        SpecialRecipeHelper.sendSuccess(sp, "message.craftflow.food.completed",
                modeLabel, summary, parasiteInfo);
    }

    /**
     * 记录食物食用，更新 solapplepie/solcarrot 计数器。
     */
    private static void trackFoodEaten(ServerPlayer sp, List<Item> consumedItems) {
        // On success the next item is tried; a NoClassDefFoundError breaks out of the loop because
        // the mod is absent; any other exception is logged and the next item is tried.
        for (Item item : consumedItems) {
            try {
                FoodTracker.updateFoodList(item, sp);
                continue;
            } catch (NoClassDefFoundError ignored) {
                // solapplepie 未加载
            } catch (Exception e) {
                CraftFlow.LOGGER.error("[Food] solapplepie updateFoodList failed for {}",
                        ForgeRegistries.ITEMS.getKey(item), e);
                continue;
            }
            break;
        }

        // 同步 solcarrot 记录
        try {
            // The solcarrot step runs on its own; the max-health modifier is refreshed only if at
            // least one addFood call returned true, but the food list is synced whenever the class
            // loads.
            var foodList = com.cazsius.solcarrot.tracking.FoodList.get(sp);
            boolean changed = false;
            for (Item i : consumedItems) {
                if (foodList.addFood(i)) changed = true;
            }
            if (changed) MaxHealthHandler.updateFoodHPModifier(sp);
            SOLCarrotAPI.syncFoodList(sp);
        } catch (NoClassDefFoundError ignored) {
        } catch (Exception e) {
            CraftFlow.LOGGER.error("[Food] solcarrot tracking failed", e);
        }
    }

    // ========= 灵质虫 =========

    private static final ResourceLocation PARASITE_ID =
            ResourceLocation.fromNamespaceAndPath("moonstone", "parasite");
    /**
     * NBT keys on the parasite stack for its stored amount and its level.
     */
    private static final String PARASITE_NBT_SIZE = "sizeLevel";
    private static final String PARASITE_NBT_LVL = "lvl";
    /**
     * The amount at which both planning and feeding stop.
     */
    private static final int PARASITE_MAX_SIZE = 900;
    /** 规划喂食份数上限。 */
    private static final int MAX_PARASITE_FOODS = 4000;

    /** 从玩家饰品栏查找灵质虫。 */
    private static ItemStack findWornParasite(ServerPlayer sp) {
        // If the item is not registered, or Curios is absent or fails, the result is the empty
        // stack; otherwise it is the first match found across all curio slot types.
        Item parasiteItem = ForgeRegistries.ITEMS.getValue(PARASITE_ID);
        if (parasiteItem == null) return ItemStack.f_41583_;
        try {
            Optional<ICuriosItemHandler> curiosOpt = CuriosApi.getCuriosInventory(sp).resolve();
            if (curiosOpt.isEmpty()) return ItemStack.f_41583_;
            ICuriosItemHandler curios = curiosOpt.get();
            for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
                IDynamicStackHandler stacks = entry.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ItemStack s = stacks.getStackInSlot(i);
                    // feedParasite later writes NBT on the stack returned here.
                    if (!s.m_41619_() && s.m_150930_(parasiteItem)) return s;
                }
            }
        } catch (NoClassDefFoundError ignored) {
        } catch (Exception e) {
            CraftFlow.LOGGER.error("[Food] findWornParasite failed", e);
        }
        return ItemStack.f_41583_;
    }

    /** 规划一键满灵质虫：按食物每份回能降序，填满储量为止。 */
    private static void handleParasiteRequest(ServerPlayer sp, INetwork net) {
        ItemStack parasite = findWornParasite(sp);
        if (parasite.m_41619_()) {
            SpecialRecipeHelper.sendError(sp, "未佩戴灵质虫"); return;
        }
        int sizeStart = parasite.m_41784_().m_128451_(PARASITE_NBT_SIZE);
        // A parasite already at or above the cap gets an info message instead of a plan.
        if (sizeStart >= PARASITE_MAX_SIZE) {
            SpecialRecipeHelper.sendInfo(sp, "message.craftflow.food.parasite_full",
                    sizeStart, PARASITE_MAX_SIZE); return;
        }
        int lvlStart = parasite.m_41784_().m_128451_(PARASITE_NBT_LVL);
        List<ItemStack> preview = buildParasiteList(sp, net, getBlacklist(sp), sizeStart, lvlStart);
        if (preview.isEmpty()) {
            SpecialRecipeHelper.sendError(sp, "RS中没有能提升灵质虫储量的食物"); return;
        }
        sendPreview(sp, preview, 3);
    }

    /**
     * 规划灵质虫喂食清单 — 对每份候选食物模拟 sizeLevel/lvl 增长后继续评估，
     * 直到储量 &gt;= {@link #PARASITE_MAX_SIZE} 或硬上限 {@link #MAX_PARASITE_FOODS} 为止。
     */
    private static List<ItemStack> buildParasiteList(ServerPlayer sp, INetwork net,
                                                     Set<ResourceLocation> blacklist,
                                                     int sizeStart, int lvlStart) {
        // Step 1: 汇总 RS 中所有食物 → 总库存（同 item 的多堆子堆合并）
        Map<Item, Integer> stock = new LinkedHashMap<>();
        // Stock counts are summed per item across all network stacks; unlike eat-all, there is no
        // shouldCount filter here, only the blacklist.
        for (var entry : net.getItemStorageCache().getList().getStacks()) {
            ItemStack stack = entry.getStack();
            if (stack.m_41619_()) continue;
            Item item = stack.m_41720_();
            if (!item.m_41472_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && blacklist.contains(id)) continue;
            stock.merge(item, stack.m_41613_(), Integer::sum);
        }
        record Candidate(Item item, int gain, int stock) {}
        List<Candidate> candidates = new ArrayList<>();
        for (var e : stock.entrySet()) {
            // Foods with no gain at the starting level are dropped for good: the divisor only
            // grows as the level rises, so their gain can never become positive later.
            int gain = parasiteGain(sp, e.getKey(), lvlStart);
            if (gain > 0) candidates.add(new Candidate(e.getKey(), gain, e.getValue()));
        }
        if (candidates.isEmpty()) return List.of();
        // Step 2: 按初始回能降序
        candidates.sort(Comparator.comparingInt(Candidate::gain).reversed());
        // Step 3: 按降序逐种喂，消耗库存到停手后再下一种
        Map<Item, Integer> eaten = new LinkedHashMap<>();
        int size = sizeStart;
        int lvl = lvlStart;
        int foodCount = 0;
        for (Candidate c : candidates) {
            int used = 0;
            // Worked case: size 850 gives level 2 (divisor 3), so a food with raw value 12 adds 4
            // per portion; after 12 portions the size is 898, and the 13th brings it to 902, which
            // ends the loop.
            while (size < PARASITE_MAX_SIZE && used < c.stock) {
                int gain = parasiteGain(sp, c.item, lvl);
                if (gain <= 0) break;
                eaten.merge(c.item, 1, Integer::sum);
                size += gain;
                used++;
                foodCount++;
                // The level is recomputed after every portion, so the next gain uses the divisor
                // for the new size.
                lvl = lvlForSize(size);
                // The portion cap is checked inside the loop and again after it, so that it stops
                // both loops.
                if (foodCount >= MAX_PARASITE_FOODS) break;
            }
            if (foodCount >= MAX_PARASITE_FOODS) break;
        }
        // One stack per item, with the count set to the planned number of portions, in the order
        // the items were first chosen.
        List<ItemStack> out = new ArrayList<>(eaten.size());
        for (var e : eaten.entrySet())
            out.add(new ItemStack(e.getKey(), e.getValue()));
        return out;
    }

    /** 从实际食物喂养一份到灵质虫 — 更新 sizeLevel 和 lvl。 */
    private static void feedParasite(ServerPlayer sp, ItemStack parasite, Item foodItem) {
        // Follows the planner's rules, so real feeding tracks the plan, and it writes both the
        // size and the level derived from it.
        CompoundTag tag = parasite.m_41784_();
        int size = tag.m_128451_(PARASITE_NBT_SIZE);
        if (size >= PARASITE_MAX_SIZE) return;
        int lvl = tag.m_128451_(PARASITE_NBT_LVL);
        int gain = parasiteGain(sp, foodItem, lvl);
        if (gain <= 0) return;
        size += gain;
        tag.m_128405_(PARASITE_NBT_SIZE, size);
        tag.m_128405_(PARASITE_NBT_LVL, lvlForSize(size));
    }

    /** 按熟练度返回单份食物提供的灵质虫经验 — 同时计算营养和饱和度。 */
    private static int parasiteGain(ServerPlayer sp, Item item, int lvl) {
        // Example: properties summing to 6.6 truncate to 6; that gives 3 at level 0 or 1, 2 at
        // level 2 and 1 at level 3 or above; any sum below the divisor gives 0, so the food is
        // useless.
        ItemStack food = new ItemStack(item);
        FoodProperties fp = food.getFoodProperties(sp);
        if (fp == null) return 0;
        int raw = (int) (fp.m_38744_() + fp.m_38745_());
        int divisor = lvl <= 1 ? 2 : (lvl == 2 ? 3 : 4);
        return raw / divisor;
    }

    /**
     * Thresholds of 300, 600 and the cap map the size to levels 1, 2 and 3; anything below 300 is
     * level 0.
     */
    private static int lvlForSize(int size) {
        if (size >= PARASITE_MAX_SIZE) return 3;
        if (size >= 600) return 2;
        if (size >= 300) return 1;
        return 0;
    }

    /** 获取 Diet 追踪器（无 Diet 时返回 null，不缓存）。 */
    private static @Nullable IDietTracker getDietTracker(ServerPlayer sp) {
        try {
            return DietCapability.get(sp).orElse(null);
        } catch (NoClassDefFoundError e) {
            return null;
        }
    }

    /**
     * Drops a player's outstanding plan, so any later confirm for it finds nothing and does
     * nothing.
     */
    public static void clearPending(UUID uuid) {
        PENDING.remove(uuid);
    }

    // ========= 构建预览列表 =========

    /**
     * 从 RS 中收集"未吃过"的食物（基于 solcarrot 记录）。
     */
    private static List<ItemStack> buildEatAllList(INetwork net, ServerPlayer sp,
                                                   FoodList fl, Set<ResourceLocation> blacklist) {
        List<ItemStack> result = new ArrayList<>();
        // seen keeps only the first stack of each item, so an item stored as several differing
        // stacks still appears once.
        Set<Item> seen = new HashSet<>();

        for (var entry : net.getItemStorageCache().getList().getStacks()) {
            ItemStack stack = entry.getStack();
            if (stack.m_41619_()) continue;
            Item item = stack.m_41720_();
            if (seen.contains(item)) continue;
            seen.add(item);

            if (!item.m_41472_()) continue;
            if (!SOLSweetPotatoConfig.shouldCount(item)) continue;
            if (hasEverEaten(sp, item, fl)) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && blacklist.contains(id)) continue;

            result.add(new ItemStack(item, 1));
        }
        return result;
    }

    /**
     * 用 solcarrot 判断；solcarrot 不在或出错时回落到 solapplepie 的记录。
     */
    private static boolean hasEverEaten(ServerPlayer sp, Item item, FoodList fl) {
        try {
            com.cazsius.solcarrot.tracking.FoodList carrotList =
                    com.cazsius.solcarrot.tracking.FoodList.get(sp);
            return carrotList.hasEaten(item);
        } catch (NoClassDefFoundError ignored) {
            return fl.hasEaten(item);
        } catch (Exception e) {
            CraftFlow.LOGGER.error("[Food] solcarrot hasEaten failed for {}",
                    ForgeRegistries.ITEMS.getKey(item), e);
            return fl.hasEaten(item);
        }
    }

    /** 按 foodDiversity 贡献排序取前 N */
    private static List<ItemStack> buildTopDiversityList(INetwork net, ServerPlayer sp,
                                                          FoodList fl, Set<ResourceLocation> blacklist,
                                                          int topN) {
        // Each food is scored alone against the current score, not against earlier picks; only
        // gains above 1e-9 count, which filters out floating-point noise.
        double currentScore = fl.foodDiversity();
        record Entry(ItemStack stack, double gain) {}
        List<Entry> entries = new ArrayList<>();
        Set<Item> seen = new HashSet<>();

        for (var entry : net.getItemStorageCache().getList().getStacks()) {
            ItemStack stack = entry.getStack();
            if (stack.m_41619_()) continue;
            Item item = stack.m_41720_();
            if (seen.contains(item)) continue;
            seen.add(item);

            if (!item.m_41472_()) continue;
            if (!SOLSweetPotatoConfig.shouldCount(item)) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && blacklist.contains(id)) continue;

            double newScore = fl.simulateFoodAdd(item);
            double gain = newScore - currentScore;
            if (gain > 1e-9) {
                entries.add(new Entry(new ItemStack(item, 1), gain));
            }
        }

        // Sorts by gain, highest first, and keeps the first topN; fewer are returned if fewer
        // foods improve the score.
        entries.sort(Comparator.comparingDouble(Entry::gain).reversed());
        List<ItemStack> result = new ArrayList<>();
        for (int i = 0; i < Math.min(topN, entries.size()); i++) {
            result.add(entries.get(i).stack());
        }
        return result;
    }

    /** 统计 RS 中未吃过且符合条件的食物数量（仅供 UI 信息提示，不执行） */
    private static int countEligibleFoods(INetwork net, ServerPlayer sp,
                                          FoodList fl, Set<ResourceLocation> blacklist) {
        // Uses the same filters as buildEatAllList, so the count equals the size of the list
        // eat-all would produce.
        int count = 0;
        Set<Item> seen = new HashSet<>();
        for (var entry : net.getItemStorageCache().getList().getStacks()) {
            ItemStack stack = entry.getStack();
            if (stack.m_41619_()) continue;
            Item item = stack.m_41720_();
            if (seen.contains(item)) continue;
            seen.add(item);
            if (!item.m_41472_()) continue;
            if (!SOLSweetPotatoConfig.shouldCount(item)) continue;
            if (hasEverEaten(sp, item, fl)) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && blacklist.contains(id)) continue;
            count++;
        }
        return count;
    }

    /**
     * 贪心：逐份选边际改善最大的食物（跳过无改善项），上限 {@link #MAX_DIET_FOODS}。
     * 基于运行中的已模拟营养值重新评估每份食物。
     */
    private static final int MAX_DIET_FOODS = 100;

    /**
     * Stock is summed per item; each candidate keeps its Diet group gains for a single portion and
     * may be picked again until its stock runs out.
     */
    private static List<ItemStack> buildDietOptimalList(ServerPlayer sp, INetwork net,
                                                        IDietTracker tracker,
                                                        Set<ResourceLocation> blacklist) {
        DietApi api = DietApi.getInstance();

        record Candidate(Item item, Map<IDietGroup, Float> gains, int stock) {}
        List<Candidate> candidates = new ArrayList<>();

        // 汇总 RS 中所有可食用物品的数量（同 item 的多堆子堆合并），再查询营养值分布
        Map<Item, Integer> stock = new LinkedHashMap<>();
        for (var entry : net.getItemStorageCache().getList().getStacks()) {
            ItemStack stack = entry.getStack();
            if (stack.m_41619_()) continue;
            Item item = stack.m_41720_();
            if (!item.m_41472_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null && blacklist.contains(id)) continue;
            stock.merge(item, stack.m_41613_(), Integer::sum);
        }
        for (var e : stock.entrySet()) {
            // Items with no Diet group values are not candidates.
            var resp = api.get(sp, new ItemStack(e.getKey(), 1)).get();
            if (resp.isEmpty()) continue;
            candidates.add(new Candidate(e.getKey(), resp, e.getValue()));
        }

        if (candidates.isEmpty()) return List.of();

        // 模拟评估：每轮选边际改善最大者，记一份
        Map<String, Float> simulated = new HashMap<>(tracker.getValues());
        Map<Item, Integer> eaten = new LinkedHashMap<>();
        for (int step = 0; step < MAX_DIET_FOODS; step++) {
            Candidate best = null;
            double bestScore = 0.0;
            for (Candidate cand : candidates) {
                // An item stops being a candidate once its planned portions reach its stock.
                if (eaten.getOrDefault(cand.item, 0) >= cand.stock) continue;
                double score = 0.0;
                for (var gain : cand.gains.entrySet()) {
                    float g = gain.getValue();
                    if (g <= 0) continue;
                    IDietGroup group = gain.getKey();
                    // Only headroom up to 1.0 counts; for example, a group at 0.8 with gain 0.3
                    // adds 0.2, and a group at 0.95 with gain 0.1 adds 0.05, for a score of 0.25.
                    float cur = simulated.getOrDefault(group.getName(), group.getDefaultValue());
                    float room = 1.0f - cur;
                    if (room <= 1e-6f) continue;
                    score += Math.min(g, room);
                }
                // Because the comparison is strict, a tie keeps the candidate met first, in
                // stock-map order.
                if (score > bestScore) { bestScore = score; best = cand; }
            }
            // Planning ends early when no candidate improves any group.
            if (best == null || bestScore <= 1e-6) break;
            eaten.merge(best.item, 1, Integer::sum);
            for (var gain : best.gains.entrySet()) {
                IDietGroup g = gain.getKey();
                float cur = simulated.getOrDefault(g.getName(), g.getDefaultValue());
                // All gains of the chosen food are applied, including non-positive ones, and each
                // result is clamped to the range 0 to 1.
                simulated.put(g.getName(), Mth.m_14036_(cur + gain.getValue(), 0.0f, 1.0f));
            }
        }

        List<ItemStack> result = new ArrayList<>(eaten.size());
        for (var e : eaten.entrySet())
            result.add(new ItemStack(e.getKey(), e.getValue()));
        return result;
    }

    // ========= 辅助方法 =========

    public static List<ResourceLocation> buildRsFoodIds(INetwork net, @Nullable FoodList fl) {
        List<ResourceLocation> result = new ArrayList<>();
        Set<Item> seen = new HashSet<>();
        for (var entry : net.getItemStorageCache().getList().getStacks()) {
            ItemStack stack = entry.getStack();
            if (stack.m_41619_()) continue;
            Item item = stack.m_41720_();
            if (seen.contains(item)) continue;
            seen.add(item);
            if (!item.m_41472_()) continue;
            ResourceLocation id = ForgeRegistries.ITEMS.getKey(item);
            if (id != null) result.add(id);
        }
        return result;
    }

    private static void sendPreview(ServerPlayer sp, List<ItemStack> foods, int mode) {
        // Each preview gets a new nonce and replaces any plan already stored for the player.
        long nonce = sp.m_217043_().m_188505_();
        PENDING.put(sp.m_20148_(), new PendingEat(nonce, mode, foods, System.currentTimeMillis() + CONFIRM_TTL_MS));
        PseudoCraftNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> sp),
                new FoodEatingPreviewPayload(nonce, mode, foods));
    }

    // mode 0=eat-all, 1=diversity
    private static void sendPreview(ServerPlayer sp, List<ItemStack> foods, boolean diversityMode) {
        sendPreview(sp, foods, diversityMode ? 1 : 0);
    }

    @Nullable
    private static INetwork getNetwork(ServerPlayer sp) {
        // The wireless-terminal network is tried first, then MaterialSources.getRsNetwork on
        // f_36096_; a result that is not an INetwork counts as no network.
        INetwork net = WirelessTerminalHelper.getWirelessNetwork(sp) instanceof INetwork n ? n : null;
        if (net == null) {
            net = MaterialSources.getRsNetwork(sp.f_36096_) instanceof INetwork n ? n : null;
        }
        return net;
    }
}
