// Stand-in for Minecraft's FoodProperties: nutrition and saturation of a food item.
package net.minecraft.world.food;

public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;

    /** (host) built directly instead of through the Builder. */
    public FoodProperties(int nutrition, float saturationModifier) {
        this.nutrition = nutrition; this.saturationModifier = saturationModifier;
    }
    public int m_38744_() { return nutrition; }
    public float m_38745_() { return saturationModifier; }
}
