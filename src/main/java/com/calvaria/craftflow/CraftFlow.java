/*
 * Bootstraps the mod: the constructor registers the common config, this instance and several
 * handler classes on the Forge event bus, sets up networking, warns when no recipe-viewer or
 * storage mod is present, and registers integration classes by name only when their target mod
 * exists. Instance handlers then reset preview planning, optional ritual caches and the recipe
 * index on server-side level unload and on tag reload, and clear per-player state on logout.
 * Optional integrations are reached only through reflection by class name, and failures there are
 * caught and then logged or ignored.
 */
package com.calvaria.craftflow;

import com.mojang.logging.LogUtils;
import com.calvaria.craftflow.config.CraftFlowConfig;
import com.calvaria.craftflow.crafting.CraftingPlanManager;
import com.calvaria.craftflow.network.PseudoCraftNetwork;
import com.calvaria.craftflow.server.PreviewPlanningService;
import com.calvaria.craftflow.server.ServerPseudoCraftRegistration;
import com.calvaria.craftflow.server.WirelessMachineBinding;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TagsUpdatedEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.LoadingModList;

import org.slf4j.Logger;

/**
 * CraftFlow - Pseudo Crafting Mod
 * Simulates recipes and dynamically crafts ingredients
 */
@Mod(CraftFlow.MOD_ID)
public class CraftFlow {
    public static final String MOD_ID = "craftflow";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Read on logout; the constructor sets it to true, and the first failed logout call sets it to
     * false, so later logouts skip that reflective call.
     */
    private static boolean serverRecipeHandlerAvailable = false;

    public CraftFlow() {
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.COMMON,
                CraftFlowConfig.SPEC,
                "craftflow.toml"
        );

        MinecraftForge.EVENT_BUS.register(this);

        // Set before network registration so that registration receives true.
        serverRecipeHandlerAvailable = true;
        MinecraftForge.EVENT_BUS.register(ServerPseudoCraftRegistration.class);
        PseudoCraftNetwork.register(serverRecipeHandlerAvailable);

        // These checks only log warnings; loading continues either way.
        boolean jeiLoaded = isModLoaded("jei");
        boolean emiLoaded = isModLoaded("emi");
        if (!jeiLoaded && !emiLoaded) {
            LOGGER.warn("[CraftFlow] neither JEI nor EMI is installed; recipe buttons are unavailable");
        }

        boolean rsLoaded = isModLoaded("refinedstorage");
        boolean bdLoaded = isModLoaded("beyonddimensions");
        boolean tomsLoaded = isModLoaded("toms_storage");
        if (!rsLoaded && !bdLoaded && !tomsLoaded) {
            LOGGER.warn("[CraftFlow] no supported storage mod is installed");
        }
        MinecraftForge.EVENT_BUS.register(WirelessMachineBinding.class);
        // Each integration is named by a string, so its class, which may refer to the other mod's
        // types, is only loaded when that mod is present.
        registerOptional("touhou_little_maid", "com.calvaria.craftflow.server.TouhouMaidAltarIntegration");
        registerOptional("malum", "com.calvaria.craftflow.server.MalumIntegration");
        registerOptional("wishing_fountain", "com.calvaria.craftflow.server.WishingFountainIntegration");
        // This integration needs two mods, while registerOptional itself checks only the first ID.
        if (isModLoaded("betterbounty") && isModLoaded("bountiful")) {
            registerOptional("betterbounty", "com.calvaria.craftflow.server.BountySubmissionIntegration");
        }
        LOGGER.info("[CraftFlow] loaded without server authorization gate");
    }

    /**
     * Class.forName with initialize=false loads the class without running its static initializers;
     * registering the Class object subscribes its static event methods. Catching Throwable also
     * covers linkage errors from absent dependencies, so a broken integration only logs a warning.
     */
    private static void registerOptional(String modId, String className) {
        if (!isModLoaded(modId)) return;
        try {
            Class<?> integration = Class.forName(className, false, CraftFlow.class.getClassLoader());
            MinecraftForge.EVENT_BUS.register(integration);
            LOGGER.debug("[CraftFlow] optional integration enabled: {}", modId);
        } catch (Throwable e) {
            LOGGER.warn("[CraftFlow] optional integration unavailable: {}", modId, e);
        }
    }

    /**
     * Looks up a public no-argument static method and invokes it with a null receiver; an
     * exception thrown by the target arrives wrapped in InvocationTargetException, which is a
     * ReflectiveOperationException, while linkage errors are Errors and pass through.
     */
    private static void invokeOptionalStatic(String className, String methodName) throws ReflectiveOperationException {
        Class<?> integration = Class.forName(className, false, CraftFlow.class.getClassLoader());
        integration.getMethod(methodName).invoke(null);
    }

    private static void invokeOptionalStatic(String className, String methodName, Class<?> paramType, Object arg)
            throws ReflectiveOperationException {
        Class<?> integration = Class.forName(className, false, CraftFlow.class.getClassLoader());
        integration.getMethod(methodName, paramType).invoke(null, arg);
    }

    /**
     * The loading mod list is checked first because it is filled early, during mod construction;
     * ModList is the fallback, and any failure in either counts as not loaded.
     */
    private static boolean isModLoaded(String modId) {
        try {
            LoadingModList loadingMods = LoadingModList.get();
            if (loadingMods != null && loadingMods.getModFileById(modId) != null) return true;
        } catch (Throwable ignored) {}
        try {
            return ModList.get().isLoaded(modId);
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Dimension load event.
     */
    @SubscribeEvent
    public void onLevelLoad(LevelEvent.Load event) {
    }

    @SubscribeEvent
    public void onLevelUnload(LevelEvent.Unload event) {
        // Client levels and accessors that are not a Level are skipped, so this reset runs only
        // for server-side levels.
        if (!(event.getLevel() instanceof Level level) || level.isClientSide) {
            return;
        }
        PreviewPlanningService.cancelAll();
        // Only reflective failures, such as an absent ritual class or method, are caught and
        // ignored here.
        try { invokeOptionalStatic("com.calvaria.craftflow.server.ForgeRitualIntegration", "clearDynamicCaches"); } catch (ReflectiveOperationException ignored) {}
        CraftingPlanManager.invalidateIndex();
    }

    /**
     * Tag reload: reset recipe-data-derived caches and the optional ritual caches.
     */
    @SubscribeEvent
    public void onTagsUpdated(TagsUpdatedEvent event) {
        // Same reset as on level unload, but without a side check, so it runs wherever the tag
        // event fires.
        PreviewPlanningService.cancelAll();
        try { invokeOptionalStatic("com.calvaria.craftflow.server.ForgeRitualIntegration", "clearDynamicCaches"); } catch (ReflectiveOperationException ignored) {}
        CraftingPlanManager.invalidateIndex();
    }

    @SubscribeEvent
    public void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;
    }

    /**
     * Server-side: player logout - clear pending state.
     * Wrapped in broad exception handling to prevent crashes from API incompatibilities.
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer serverPlayer)) return;

        if (serverRecipeHandlerAvailable) {
            try {
                invokeOptionalStatic("com.calvaria.craftflow.server.ServerPseudoCraftHandler", "clearPlayerState", ServerPlayer.class, serverPlayer);
            } catch (Throwable t) {
                // Nothing in this class sets the flag back except the constructor, so the handler
                // stays skipped for the rest of the run.
                serverRecipeHandlerAvailable = false;
                LOGGER.warn("[CraftFlow] recipe handler became unavailable", t);
            }
        }
        // Cancel any in-flight preview planning for this player.
        PreviewPlanningService.cancel(serverPlayer.getUUID());
        // Each cleanup runs only when its mod is loaded, and any Throwable from it is ignored.
        if (ModList.get().isLoaded("betterbounty")) {
            try { invokeOptionalStatic("com.calvaria.craftflow.server.BountySubmissionIntegration", "clear", UUID.class, serverPlayer.getUUID()); }
            catch (Throwable ignored) {}
        }
        if (ModList.get().isLoaded("touhou_little_maid")) {
            try { invokeOptionalStatic("com.calvaria.craftflow.server.TouhouMaidAltarIntegration", "clearPending", UUID.class, serverPlayer.getUUID()); }
            catch (Throwable ignored) {}
        }
        // Unlike the two cleanups above, only reflective and linkage failures are caught here, and
        // they are logged.
        if (ModList.get().isLoaded("refinedstorage")) {
            try {
                invokeOptionalStatic("com.calvaria.craftflow.server.WirelessTerminalResultHandler", "onPlayerDisconnect", ServerPlayer.class, serverPlayer);
            } catch (ReflectiveOperationException | LinkageError e) {
                LOGGER.warn("Skipping unavailable Refined Storage logout integration", e);
            }
        }
    }
}
