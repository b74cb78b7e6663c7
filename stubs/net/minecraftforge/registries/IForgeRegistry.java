// Stand-in for Forge's IForgeRegistry: a Minecraft registry under Forge's name.
package net.minecraftforge.registries;

public class IForgeRegistry<T> extends net.minecraft.core.Registry<T> {
}
