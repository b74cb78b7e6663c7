// Stand-in for Minecraft's SingleItemRecipe: only what CraftFlow calls.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Keeps no group or serializer, both of which Minecraft's constructor takes.
 */
public abstract class SingleItemRecipe implements Recipe<Container> {
    private final RecipeType<?> type;
    private final ResourceLocation id;
    protected final Ingredient f_44409_;
    protected final ItemStack f_44410_;

    protected SingleItemRecipe(RecipeType<?> type, ResourceLocation id, Ingredient ingredient, ItemStack result) {
        this.type = type;
        this.id = id;
        this.f_44409_ = ingredient;
        this.f_44410_ = result;
    }

    @Override public boolean m_5818_(Container container, Level level) { return f_44409_.test(container.m_8020_(0)); }
    @Override public NonNullList<Ingredient> m_7527_() { NonNullList<Ingredient> list = NonNullList.m_122779_(); list.add(f_44409_); return list; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return f_44410_; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeType<?> m_6671_() { return type; }
}
