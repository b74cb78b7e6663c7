// Stand-in for Minecraft's EntityType: a type marker.
package net.minecraft.world.entity;

/**
 * Holds nothing, unlike Minecraft's EntityType, which carries a factory, a size and a category.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> f_20461_ = new EntityType<>();
    public static final EntityType<net.minecraft.world.entity.player.Player> f_20532_ = new EntityType<>();
    public EntityType() {}
}
