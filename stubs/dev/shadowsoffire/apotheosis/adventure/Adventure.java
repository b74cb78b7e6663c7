// Stand-in for Apotheosis' Adventure module: only the items CraftFlow calls.
package dev.shadowsoffire.apotheosis.adventure;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public final class Adventure {
    private Adventure() {}

    public static final class Items {
        private static final Item DUST = ForgeRegistries.ITEMS.register("apotheosis:gem_dust", new Item(new Item.Properties()));
        /**
         * A plain item here; Apotheosis registers its own gem item class.
         */
        private static final Item GEM_ITEM = ForgeRegistries.ITEMS.register("apotheosis:gem", new Item(new Item.Properties().m_41487_(1)));
        public static final Supplier<Item> GEM_DUST = () -> DUST;
        public static final Supplier<Item> GEM = () -> GEM_ITEM;

        private Items() {}
    }
}
