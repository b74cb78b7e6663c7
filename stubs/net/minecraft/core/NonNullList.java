// Stand-in for Minecraft's NonNullList: only what CraftFlow calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class NonNullList<E> extends ArrayList<E> {
    private final E defaultValue;

    private NonNullList(E defaultValue) { this.defaultValue = defaultValue; }

    public static <E> NonNullList<E> m_122779_() { return new NonNullList<>(null); }
    public static <E> NonNullList<E> create() { return m_122779_(); }

    /**
     * Minecraft's sized and of() lists are fixed-size and refuse a null default; here both can
     * grow and any default is taken.
     */
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        NonNullList<E> list = new NonNullList<>(defaultValue);
        list.addAll(Collections.nCopies(size, defaultValue));
        return list;
    }

    @SafeVarargs
    public static <E> NonNullList<E> m_122783_(E defaultValue, E... values) {
        NonNullList<E> list = new NonNullList<>(defaultValue);
        list.addAll(Arrays.asList(values));
        return list;
    }

    @Override public E set(int index, E value) {
        if (value == null) throw new NullPointerException();
        return super.set(index, value);
    }

    @Override public boolean add(E value) {
        if (value == null) throw new NullPointerException();
        return super.add(value);
    }

    @Override public void clear() {
        if (defaultValue == null) super.clear();
        else for (int i = 0; i < size(); i++) super.set(i, defaultValue);
    }
}
