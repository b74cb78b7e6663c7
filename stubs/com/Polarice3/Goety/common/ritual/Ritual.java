// Stand-in for Goety's Ritual: only what CraftFlow calls.
package com.Polarice3.Goety.common.ritual;

public final class Ritual {
    /** How far from the dark altar its pedestals may stand. */
    public static final int PEDESTAL_RANGE = 8;

    private Ritual() { }
}
