// Stand-in for Minecraft's Item: only what CraftFlow calls (plus Forge's item extensions it relies on).
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final Properties properties;

    public Item(Properties properties) { this.properties = properties; }

    @Override public Item m_5456_() { return this; }
    public ItemStack m_7968_() { return new ItemStack(this); }
    public int m_41459_() { return properties.maxDamage > 0 ? 1 : properties.maxStack; }
    public int m_41462_() { return properties.maxDamage; }
    public boolean m_41472_() { return properties.food != null; }
    @Nullable public FoodProperties m_41473_() { return properties.food; }
    public boolean m_41470_() { return properties.remainder != null; }
    public ItemStack getCraftingRemainingItem(ItemStack stack) {
        return properties.remainder == null ? ItemStack.f_41583_ : new ItemStack(properties.remainder);
    }
    public boolean hasCraftingRemainingItem(ItemStack stack) { return m_41470_(); }

    public String m_5524_() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
    public String m_5671_(ItemStack stack) { return m_5524_(); }
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5671_(stack)); }

    /**
     * Always passes; Minecraft's default use starts eating when the item is food and the player
     * can eat, answering consume or fail.
     */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** Forge: a provider for the stack's capabilities (an item-handler backpack, say), or null. */
    @Nullable public ICapabilityProvider initCapabilities(ItemStack stack, @Nullable CompoundTag nbt) { return null; }

    /**
     * Gives the full namespaced id, whereas Minecraft's Item.toString gives only the path.
     */
    @Override public String toString() {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(this);
        return id == null ? super.toString() : id.toString();
    }

    public static class Properties {
        int maxStack = 64;
        int maxDamage;
        Item remainder;
        FoodProperties food;

        public Properties m_41487_(int maxStack) { this.maxStack = maxStack; return this; }
        public Properties m_41503_(int maxDamage) { this.maxDamage = maxDamage; return this; }
        public Properties m_41495_(Item remainder) { this.remainder = remainder; return this; }
        public Properties m_41489_(FoodProperties food) { this.food = food; return this; }
    }
}
