// Stand-in for Forge's LoadingModList: answers from the same loaded mod ids as ModList.
package net.minecraftforge.fml.loading;

import net.minecraftforge.fml.ModList;

public class LoadingModList {
    private static final LoadingModList INSTANCE = new LoadingModList();

    public static LoadingModList get() { return INSTANCE; }

    /** The mod's file info, or null when the mod is not loaded. */
    public Object getModFileById(String modId) { return ModList.get().isLoaded(modId) ? modId : null; }
}
