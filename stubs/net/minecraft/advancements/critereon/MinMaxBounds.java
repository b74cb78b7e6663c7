// Stand-in for Minecraft's MinMaxBounds: only what CraftFlow calls.
package net.minecraft.advancements.critereon;

import javax.annotation.Nullable;

public abstract class MinMaxBounds<T extends Number> {
    @Nullable protected final T min;
    @Nullable protected final T max;

    protected MinMaxBounds(@Nullable T min, @Nullable T max) { this.min = min; this.max = max; }

    /** isAny */
    public boolean m_55327_() { return min == null && max == null; }

    public static class Ints extends MinMaxBounds<Integer> {
        public static final Ints f_55364_ = new Ints(null, null);

        /**
         * Public here; Minecraft keeps it private behind factories like exactly.
         */
        public Ints(@Nullable Integer min, @Nullable Integer max) { super(min, max); }
    }
}
