// Stand-in for Minecraft's FoodData: a player's hunger and saturation, raised by eating.
package net.minecraft.world.food;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Has no exhaustion, starvation or regeneration, which Minecraft's FoodData runs each tick; levels
 * change only through these calls.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public void m_38707_(int nutrition, float saturationModifier) {
        foodLevel = Math.min(nutrition + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + nutrition * saturationModifier * 2.0F, foodLevel);
    }
    public void m_38712_(Item item, ItemStack stack) {
        FoodProperties fp = stack.getFoodProperties(null);
        if (item.m_41472_() && fp != null) m_38707_(fp.m_38744_(), fp.m_38745_());
    }
    public int m_38702_() { return foodLevel; }
    public float m_38722_() { return saturationLevel; }
    public void m_38705_(int level) { foodLevel = level; }
    public void m_38717_(float level) { saturationLevel = level; }
}
