// Stand-in for Minecraft's Entity: position, level, id, persistent data, capabilities.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public abstract class Entity implements ICapabilityProvider {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final int id = NEXT_ID.getAndIncrement();
    private final EntityType<?> type;
    protected Level level;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private boolean removed;
    private final CompoundTag persistentData = new CompoundTag();
    private final RandomSource random = new RandomSource();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public UUID m_20148_() { return uuid; }
    public UUID getUUID() { return uuid; }
    public int m_19879_() { return id; }
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public Level level() { return level; }
    public void hostSetLevel(Level level) { this.level = level; }

    /**
     * Stores only the three coordinates; Minecraft's setPos also updates the bounding box and the
     * cached block and chunk positions.
     */
    public void m_6034_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }
    public BlockPos m_20183_() { return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z)); }
    public double m_20275_(double ox, double oy, double oz) {
        double dx = x - ox, dy = y - oy, dz = z - oz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Only sets the flag; Minecraft's discard also records a removal reason and notifies the
     * level's entity callback.
     */
    public void m_146870_() { removed = true; }
    public boolean m_213877_() { return removed; }
    public RandomSource m_217043_() { return random; }
    public CompoundTag getPersistentData() { return persistentData; }

    /** (host) one game tick of this entity; nothing by default. */
    public void hostTick() {}

    private final java.util.List<ICapabilityProvider> attachedCapabilities = new java.util.ArrayList<>();
    /** (host) what Forge's AttachCapabilitiesEvent does: a mod's provider answers for this entity too. */
    public void hostAttachCapability(ICapabilityProvider provider) { attachedCapabilities.add(provider); }

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        for (ICapabilityProvider p : attachedCapabilities) { LazyOptional<T> o = p.getCapability(cap, side); if (o.isPresent()) return o; }
        return LazyOptional.empty();
    }
}
