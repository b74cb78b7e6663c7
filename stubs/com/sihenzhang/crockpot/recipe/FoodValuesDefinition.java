// Stand-in for CrockPot's FoodValuesDefinition: only what CraftFlow calls (plus host registration per item).
package com.sihenzhang.crockpot.recipe;

import com.sihenzhang.crockpot.base.FoodCategory;
import com.sihenzhang.crockpot.base.FoodValues;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class FoodValuesDefinition {
    private static final Map<Item, FoodValues> VALUES = new LinkedHashMap<>();

    private FoodValuesDefinition() {}

    public static void register(Item item, FoodValues values) {
        VALUES.put(item, values);
    }

    public static FoodValues getFoodValues(ItemStack stack, Level level) {
        FoodValues values = VALUES.get(stack.m_41720_());
        return values == null ? FoodValues.merge(List.of()) : values;
    }

    public static List<ItemStack> getMatchedItems(FoodCategory category, Level level) {
        List<ItemStack> result = new ArrayList<>();
        VALUES.forEach((item, values) -> { if (values.get(category) > 0) result.add(new ItemStack(item)); });
        return result;
    }
}
