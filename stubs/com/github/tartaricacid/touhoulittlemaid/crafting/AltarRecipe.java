// Stand-in for Touhou Little Maid's AltarRecipe: only what CraftFlow calls. Shapeless match of up to six inputs.
package com.github.tartaricacid.touhoulittlemaid.crafting;

import com.github.tartaricacid.touhoulittlemaid.init.InitRecipes;
import com.github.tartaricacid.touhoulittlemaid.inventory.AltarRecipeInventory;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class AltarRecipe implements Recipe<AltarRecipeInventory> {
    private final ResourceLocation id;
    private final NonNullList<Ingredient> inputs;
    private final ItemStack result;
    private final float powerCost;
    @Nullable private final EntityType<?> entityType;

    /** An item craft when entityType is null, else an entity craft with an empty result. */
    public AltarRecipe(ResourceLocation id, float powerCost, ItemStack result, @Nullable EntityType<?> entityType, Ingredient... inputs) {
        this.id = id;
        this.powerCost = powerCost;
        this.result = result;
        this.entityType = entityType;
        this.inputs = NonNullList.m_122779_();
        for (Ingredient input : inputs) this.inputs.add(input);
    }

    public float getPowerCost() { return powerCost; }
    public boolean isItemCraft() { return entityType == null; }
    @Nullable public EntityType<?> getEntityType() { return entityType; }

    public boolean matches(AltarRecipeInventory inv, Level level) { return m_5818_(inv, level); }

    @Override public boolean m_5818_(AltarRecipeInventory inv, Level level) {
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inv.m_6643_(); i++) if (!inv.m_8020_(i).m_41619_()) items.add(inv.m_8020_(i));
        int needed = 0;
        for (Ingredient ingredient : inputs) {
            if (ingredient.m_43947_()) continue;
            needed++;
            ItemStack found = null;
            for (ItemStack item : items) if (ingredient.test(item)) { found = item; break; }
            if (found == null) return false;
            items.remove(found);
        }
        return needed > 0 && items.isEmpty();
    }

    @Override public NonNullList<Ingredient> m_7527_() { return inputs; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public RecipeType<?> m_6671_() { return InitRecipes.ALTAR_CRAFTING; }
}
