// Stand-in for CrockPot's CrockPotCookingRecipe: only what CraftFlow calls.
package com.sihenzhang.crockpot.recipe.cooking;

import com.sihenzhang.crockpot.base.FoodValues;
import com.sihenzhang.crockpot.recipe.cooking.requirement.IRequirement;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class CrockPotCookingRecipe implements Recipe<Container> {
    /**
     * RecipeType.simple only builds a type object named by this id and does not register it,
     * whereas CrockPot registers its recipe types in the game's recipe type registry.
     */
    public static final RecipeType<CrockPotCookingRecipe> TYPE = RecipeType.simple(new ResourceLocation("crockpot", "crock_pot_cooking"));
    private final ResourceLocation id;
    private final List<IRequirement> requirements;
    private final ItemStack result;
    private final int priority, potLevel, cookingTime;

    public CrockPotCookingRecipe(ResourceLocation id, int priority, List<IRequirement> requirements, ItemStack result, int potLevel, int cookingTime) {
        this.id = id;
        this.priority = priority;
        this.requirements = requirements;
        this.result = result;
        this.potLevel = potLevel;
        this.cookingTime = cookingTime;
    }

    public record Wrapper(List<ItemStack> items, FoodValues foodValues, int potLevel) {}

    public boolean matches(Wrapper wrapper, Level level) {
        return wrapper.potLevel() >= potLevel && requirements.stream().allMatch(r -> r.test(wrapper));
    }

    public ItemStack getResult() { return result; }
    public List<IRequirement> getRequirements() { return requirements; }
    public int getPriority() { return priority; }
    public int getPotLevel() { return potLevel; }
    public int getCookingTime() { return cookingTime; }
    @Override public ResourceLocation m_6423_() { return id; }
    @Override public ItemStack m_8043_(RegistryAccess access) { return result.m_41777_(); }
    @Override public RecipeType<?> m_6671_() { return TYPE; }
}
