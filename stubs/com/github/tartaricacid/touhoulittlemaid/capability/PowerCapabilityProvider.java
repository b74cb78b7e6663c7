// Stand-in for Touhou Little Maid's PowerCapabilityProvider: only what CraftFlow calls. Attached to a player, it
// gives that player's Power.
package com.github.tartaricacid.touhoulittlemaid.capability;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;

public class PowerCapabilityProvider implements ICapabilityProvider {
    public static final Capability<PowerCapability> POWER_CAP = new Capability<>("touhou_little_maid:power");
    private final PowerCapability power = new PowerCapability();

    @Override public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return cap == POWER_CAP ? LazyOptional.of(() -> power).cast() : LazyOptional.empty();
    }
}
