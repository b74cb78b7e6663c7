// Stand-in for Minecraft's Items: only the items CraftFlow names, registered under vanilla ids.
package net.minecraft.world.item;

import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    /**
     * Only these eight items are declared, while Minecraft's Items declares every vanilla item.
     */
    public static final Item f_41852_ = register("air");
    public static final Item f_42127_ = register("barrier");
    public static final Item f_42446_ = register("bucket");
    public static final Item f_42516_ = register("paper");
    public static final Item f_42517_ = register("book");
    public static final Item f_42686_ = register("structure_void");
    public static final Item f_42690_ = register("enchanted_book", new Item.Properties().m_41487_(1));
    public static final Item f_42750_ = register("knowledge_book", new Item.Properties().m_41487_(1));

    private Items() {}

    private static Item register(String path) { return register(path, new Item.Properties()); }
    private static Item register(String path, Item.Properties properties) {
        return ForgeRegistries.ITEMS.register("minecraft:" + path, new Item(properties));
    }
}
