// Stand-in for Touhou Little Maid's PowerCapability: only what CraftFlow calls. A player's Power value.
package com.github.tartaricacid.touhoulittlemaid.capability;

public class PowerCapability {
    private float power;

    public float get() { return power; }
    public void set(float power) { this.power = power; }
    public void add(float amount) { this.power += amount; }
    public void min(float amount) { this.power -= amount; }
}
