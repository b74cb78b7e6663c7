// Stand-in for Curios' CuriosApi: each living entity gets a curios inventory of named slot groups.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.function.Predicate;

public final class CuriosApi {
    private static final Map<LivingEntity, Inventory> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {}

    public static synchronized LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        // Curios syncs a player's slots to its client: the client player sees its server player's curios.
        LivingEntity owner = entity instanceof net.minecraft.client.player.LocalPlayer lp ? lp.hostServerPlayer() : entity;
        // Any living entity gets a present inventory from this static map, while Curios gives one
        // only to entities that have curios slots.
        return LazyOptional.of(() -> INVENTORIES.computeIfAbsent(owner, e -> new Inventory()));
    }

    /** (host) The slot group {@code id} of the entity (created with {@code size} slots when new), as a datapack would add it. */
    public static synchronized IDynamicStackHandler hostSlots(LivingEntity entity, String id, int size) {
        return INVENTORIES.computeIfAbsent(entity, e -> new Inventory()).groups
                .computeIfAbsent(id, k -> new Group(size)).getStacks();
    }

    private static final class Stacks extends ItemStackHandler implements IDynamicStackHandler {
        Stacks(int size) { super(size); }
    }

    private record Group(Stacks stacks) implements ICurioStacksHandler {
        Group(int size) { this(new Stacks(size)); }
        @Override public IDynamicStackHandler getStacks() { return stacks; }
    }

    private static final class Inventory implements ICuriosItemHandler {
        final Map<String, ICurioStacksHandler> groups = new LinkedHashMap<>();

        @Override public Map<String, ICurioStacksHandler> getCurios() { return groups; }

        @Override public Optional<SlotResult> findFirstCurio(Predicate<ItemStack> filter) {
            for (Map.Entry<String, ICurioStacksHandler> e : groups.entrySet()) {
                IDynamicStackHandler h = e.getValue().getStacks();
                for (int i = 0; i < h.getSlots(); i++) {
                    if (filter.test(h.getStackInSlot(i))) return Optional.of(new SlotResult(e.getKey(), i, h.getStackInSlot(i)));
                }
            }
            return Optional.empty();
        }
    }
}
