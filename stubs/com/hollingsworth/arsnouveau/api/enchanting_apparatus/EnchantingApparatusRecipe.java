// Stand-in for Ars Nouveau's EnchantingApparatusRecipe: only what CraftFlow reads (reagent, pedestal items, result).
package com.hollingsworth.arsnouveau.api.enchanting_apparatus;

import com.hollingsworth.arsnouveau.common.block.tile.ArcanePedestalTile;
import com.hollingsworth.arsnouveau.common.block.tile.EnchantingApparatusTile;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

public class EnchantingApparatusRecipe implements Recipe<Container> {
    public static final RecipeType<EnchantingApparatusRecipe> TYPE = RecipeType.simple(new ResourceLocation("ars_nouveau", "enchanting_apparatus"));
    private final ResourceLocation id;
    public final Ingredient reagent;
    public final List<Ingredient> pedestalItems;
    public final ItemStack result;

    public EnchantingApparatusRecipe(ResourceLocation id, Ingredient reagent, List<Ingredient> pedestalItems, ItemStack result) {
        this.id = id;
        this.reagent = reagent;
        this.pedestalItems = pedestalItems;
        this.result = result;
    }

    public boolean isMatch(List<ItemStack> pedestals, ItemStack reagentStack) {
        return reagent.test(reagentStack) && ArcanePedestalTile.matchAll(pedestalItems, pedestals);
    }

    public ItemStack getResult(List<ItemStack> pedestals, ItemStack reagentStack, EnchantingApparatusTile tile) {
        return result.m_41777_();
    }

    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result.m_41777_(); }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
