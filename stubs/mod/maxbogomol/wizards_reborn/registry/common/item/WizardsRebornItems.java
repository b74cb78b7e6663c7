// Stand-in for Wizards Reborn's WizardsRebornItems: only what CraftFlow calls (the arcane enchanted book, registered on first use).
package mod.maxbogomol.wizards_reborn.registry.common.item;

import java.util.function.Supplier;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

public class WizardsRebornItems {
    private static final Item BOOK = ForgeRegistries.ITEMS.register("wizards_reborn:arcane_enchanted_book", new Item(new Item.Properties().m_41487_(1)));
    public static final Supplier<Item> ARCANE_ENCHANTED_BOOK = () -> BOOK;
}
