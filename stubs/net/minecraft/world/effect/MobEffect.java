// Stand-in for Minecraft's MobEffect: an effect type, looked up in ForgeRegistries.MOB_EFFECTS.
package net.minecraft.world.effect;

public class MobEffect {
    public MobEffect() {}
}
