// Stand-in for BetterBounty's BountyLogic: only what CraftFlow calls, written from its callers. A bounty is any
// stack whose tag holds "BountyData" with a list "Objectives" of {type: item|item_tag|criteria, content, amount,
// completed}; submitting takes the item objectives from the player's inventory plus the given container or
// network and uses up the bounty.
package com.calvaria.betterbounty;

import com.refinedmods.refinedstorage.api.network.INetwork;
import com.refinedmods.refinedstorage.api.util.Action;
import com.refinedmods.refinedstorage.api.util.StackListEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

public final class BountyLogic {
    public enum ObjectiveType { ITEM, ITEM_TAG, CRITERIA }

    public static class BountyRequirement {
        public final ObjectiveType type;
        public final int amount;
        public final String content;
        private final boolean completed;

        BountyRequirement(ObjectiveType type, String content, int amount, boolean completed) {
            this.type = type; this.content = content; this.amount = amount; this.completed = completed;
        }

        public ItemStack createDisplayStack(int count) {
            Item item = type == ObjectiveType.ITEM ? ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(content)) : null;
            return item == null ? ItemStack.f_41583_ : new ItemStack(item, count);
        }

        public boolean isCriteriaCompleted() { return completed; }

        Predicate<ItemStack> matcher() {
            ResourceLocation id = ResourceLocation.m_135820_(content);
            if (id == null) return s -> false;
            if (type == ObjectiveType.ITEM_TAG) {
                TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_, id);
                return s -> s.m_204117_(tag);
            }
            Item item = ForgeRegistries.ITEMS.getValue(id);
            return s -> item != null && s.m_150930_(item);
        }
    }

    /** Where, besides the player's inventory, the objectives are taken from. */
    private interface Source {
        int count(Predicate<ItemStack> matcher);
        void take(Predicate<ItemStack> matcher, int amount);
    }

    private BountyLogic() {}

    public static boolean isBounty(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41782_() && stack.m_41783_().m_128441_("BountyData");
    }

    public static List<BountyRequirement> getRequirements(ItemStack stack) {
        List<BountyRequirement> out = new ArrayList<>();
        if (!isBounty(stack)) return out;
        ListTag objectives = stack.m_41783_().m_128469_("BountyData").m_128437_("Objectives", 10);
        for (int i = 0; i < objectives.size(); i++) {
            CompoundTag o = objectives.m_128728_(i);
            ObjectiveType type = switch (o.m_128461_("type")) {
                case "item_tag" -> ObjectiveType.ITEM_TAG;
                case "criteria" -> ObjectiveType.CRITERIA;
                default -> ObjectiveType.ITEM;
            };
            out.add(new BountyRequirement(type, o.m_128461_("content"), o.m_128451_("amount"), o.m_128471_("completed")));
        }
        return out;
    }

    public static boolean trySubmitBountyFromContainer(ServerPlayer player, ItemStack bounty, IItemHandler handler) {
        return submit(player, bounty, new Source() {
            public int count(Predicate<ItemStack> m) {
                int n = 0;
                for (int i = 0; i < handler.getSlots(); i++) if (m.test(handler.getStackInSlot(i))) n += handler.getStackInSlot(i).m_41613_();
                return n;
            }
            public void take(Predicate<ItemStack> m, int amount) {
                for (int i = 0; i < handler.getSlots() && amount > 0; i++)
                    if (m.test(handler.getStackInSlot(i))) amount -= handler.extractItem(i, amount, false).m_41613_();
            }
        });
    }

    public static boolean trySubmitBountyFromNetwork(ServerPlayer player, ItemStack bounty, INetwork network) {
        return submit(player, bounty, new Source() {
            public int count(Predicate<ItemStack> m) {
                int n = 0;
                for (StackListEntry<ItemStack> e : network.getItemStorageCache().getList().getStacks()) if (m.test(e.getStack())) n += e.getStack().m_41613_();
                return n;
            }
            public void take(Predicate<ItemStack> m, int amount) {
                for (StackListEntry<ItemStack> e : network.getItemStorageCache().getList().getStacks())
                    if (amount > 0 && m.test(e.getStack())) amount -= network.extractItem(e.getStack(), Math.min(amount, e.getStack().m_41613_()), Action.PERFORM).m_41613_();
            }
        });
    }

    private static boolean submit(ServerPlayer player, ItemStack bounty, Source source) {
        List<BountyRequirement> requirements = getRequirements(bounty);
        Inventory inv = player.m_150109_();
        for (BountyRequirement r : requirements) {
            boolean met = r.type == ObjectiveType.CRITERIA ? r.completed
                : countInventory(inv, bounty, r.matcher()) + source.count(r.matcher()) >= r.amount;
            if (!met) {
                player.m_213846_(Component.m_237113_("Bounty objectives are not complete"));
                return false;
            }
        }
        for (BountyRequirement r : requirements) {
            if (r.type == ObjectiveType.CRITERIA) continue;
            int left = r.amount;
            for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
                ItemStack s = inv.m_8020_(i);
                if (s == bounty || !r.matcher().test(s)) continue;
                int take = Math.min(left, s.m_41613_());
                s.m_41774_(take);
                left -= take;
            }
            if (left > 0) source.take(r.matcher(), left);
        }
        bounty.m_41774_(1);
        player.m_213846_(Component.m_237113_("Bounty complete!"));
        return true;
    }

    private static int countInventory(Inventory inv, ItemStack bounty, Predicate<ItemStack> m) {
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i) != bounty && m.test(inv.m_8020_(i))) n += inv.m_8020_(i).m_41613_();
        return n;
    }
}
