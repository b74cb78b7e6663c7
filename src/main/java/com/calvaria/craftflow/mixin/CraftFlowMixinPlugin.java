/*
 * Mixin config plugin that decides whether each mixin applies from its simple class name and which
 * mods are present. GuiGraphicsAccessor always applies, named cases need their own mod, and any
 * other mixin needs jei. The other callbacks do nothing, and getMixins adds none.
 */
package com.calvaria.craftflow.mixin;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class CraftFlowMixinPlugin implements IMixinConfigPlugin {
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Accepts slash or dot separators and keeps only the last segment, e.g.
        // "a/b/TouhouMaidFoo" becomes "TouhouMaidFoo".
        String normalized = mixinClassName.replace('/', '.');
        int separator = normalized.lastIndexOf('.');
        String simpleName = separator >= 0
                ? normalized.substring(separator + 1)
                : normalized;
        if (simpleName.equals("GuiGraphicsAccessor")) {
            return true;
        }
        // Checked before the TouhouMaid prefix rule, so this invoker needs only touhou_little_maid
        // and not jei.
        if (simpleName.equals("TouhouMaidBlockAltarInvoker")) {
            return isLoaded("touhou_little_maid");
        }
        if (simpleName.equals("BeyondNetedItemMixin")) {
            return isLoaded("beyonddimensions");
        }
        if (simpleName.equals("EmiRecipeScreenMixin")) {
            return isLoaded("emi");
        }
        if (simpleName.startsWith("TouhouMaid")) {
            return isLoaded("jei") && isLoaded("touhou_little_maid");
        }
        return isLoaded("jei");
    }

    /**
     * Asks LoadingModList first; if it is null, lacks the mod, or throws, ModList is asked
     * instead. Any Throwable from ModList yields false.
     */
    private boolean isLoaded(String modId) {
        try {
            LoadingModList loading = LoadingModList.get();
            if (loading != null && loading.getModFileById(modId) != null) {
                return true;
            }
        } catch (Throwable ignored) {
            // Fall back to ModList below.
        }
        try {
            return ModList.get().isLoaded(modId);
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return Collections.emptyList();
    }

    @Override
    public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
    }

    @Override
    public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
    }
}
