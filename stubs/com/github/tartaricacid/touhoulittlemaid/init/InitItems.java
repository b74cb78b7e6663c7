// Stand-in for Touhou Little Maid's InitItems: only what CraftFlow calls.
package com.github.tartaricacid.touhoulittlemaid.init;

import com.github.tartaricacid.touhoulittlemaid.item.ItemEntityPlaceholder;
import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class InitItems {
    public static final Supplier<Item> POWER_POINT = register("power_point", new Item(new Item.Properties()));
    public static final Supplier<Item> ENTITY_PLACEHOLDER = register("entity_placeholder", new ItemEntityPlaceholder());

    private static Supplier<Item> register(String name, Item item) {
        // Registers at class load; the real mod's DeferredRegister waits for Forge's registry
        // event.
        Item registered = ForgeRegistries.ITEMS.register("touhou_little_maid:" + name, item);
        return () -> registered;
    }

    private InitItems() {}
}
