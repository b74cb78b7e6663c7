// Stand-in for Minecraft's Ingredient: a set of matching stacks, given directly or by an item tag.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0], null);
    public static final Ingredient EMPTY = f_43901_;

    private final ItemStack[] stacks;
    @Nullable private final TagKey<Item> tag;

    protected Ingredient(ItemStack[] stacks, @Nullable TagKey<Item> tag) {
        this.stacks = stacks;
        this.tag = tag;
    }

    public static Ingredient m_43927_(ItemStack... stacks) {
        ItemStack[] kept = Arrays.stream(stacks).filter(s -> !s.m_41619_()).toArray(ItemStack[]::new);
        return kept.length == 0 ? f_43901_ : new Ingredient(kept, null);
    }
    public static Ingredient m_43929_(ItemLike... items) {
        return m_43927_(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }
    public static Ingredient m_43921_(Stream<ItemStack> stacks) { return m_43927_(stacks.toArray(ItemStack[]::new)); }
    public static Ingredient m_204132_(TagKey<Item> tag) { return new Ingredient(new ItemStack[0], tag); }

    public ItemStack[] m_43908_() {
        if (tag == null) return stacks;
        List<ItemStack> out = new ArrayList<>();
        // Tag members are read again on every call, while Minecraft resolves an ingredient's items
        // once and caches them.
        for (Item item : tag.hostMembers()) out.add(new ItemStack(item));
        return out.toArray(ItemStack[]::new);
    }
    public ItemStack[] getItems() { return m_43908_(); }

    @Override public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (this == f_43901_ || m_43947_()) return stack.m_41619_();
        if (tag != null) return stack.m_204117_(tag);
        for (ItemStack candidate : stacks) if (stack.m_150930_(candidate.m_41720_())) return true;
        return false;
    }

    public boolean m_43947_() { return m_43908_().length == 0; }
    public boolean isEmpty() { return m_43947_(); }
    /** Forge: a simple ingredient matches by item alone, ignoring NBT. */
    public boolean isSimple() { return true; }

    @Override public String toString() { return "Ingredient" + (tag != null ? tag : Arrays.toString(stacks)); }
}
