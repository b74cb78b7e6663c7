/*
 * On client screen initialisation, adds food buttons beside one specific storage grid screen. That
 * screen is matched by its exact class name and probed by reflection, and buttons are added only
 * when the config enables the feature, the storage mod is loaded and the grid is active. It asks
 * the server for a blacklist sync. Then, only if the player has the gnaws_gift effect, it places
 * up to five buttons in one column. Each eating button sends an EatAllFoodsPayload carrying a
 * mode, and the blacklist button opens the blacklist screen over the current screen.
 */
package com.calvaria.craftflow.client;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.client.gui.FoodBlacklistScreen;
import com.calvaria.craftflow.config.CraftFlowConfig;
import com.calvaria.craftflow.network.EatAllFoodsPayload;
import com.calvaria.craftflow.network.FoodBlacklistRequestPayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * Adds "EatAll" and optional Diet, Diversity, and Parasite buttons to the left of the RS
 * grid screen when the player has the crockpot:gnaws_gift effect.
 */
@Mod.EventBusSubscriber(modid = CraftFlow.MOD_ID, value = Dist.CLIENT)
public class FoodEatingButtons {

    /**
     * The width also sets the column's x position, so the buttons end 4 pixels left of the
     * screen's left edge.
     */
    private static final int BTN_W = 58;
    private static final int BTN_H = 20;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!CraftFlowConfig.isEnabled("FoodEatingIntegration")) return;
        if (!ModList.get().isLoaded("refinedstorage")) return;

        Screen screen = event.getScreen();
        // The match is exact, so subclasses of that screen get no buttons.
        if (!screen.getClass().getName().equals("com.refinedmods.refinedstorage.screen.grid.GridScreen")) {
            return;
        }

        try {
            // A reflection failure, a null grid or a result that is not a boolean leaves the
            // screen unchanged.
            Object grid = screen.getClass().getMethod("getGrid").invoke(screen);
            if (grid == null) return;
            if (!(boolean) grid.getClass().getMethod("isGridActive").invoke(grid)) return;
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // Request server blacklist sync
        PseudoCraftNetwork.CHANNEL.sendToServer(new FoodBlacklistRequestPayload());

        // The sync request above is sent before this effect check, so it goes out even when no
        // buttons end up shown.
        MobEffect gnawsGift = ForgeRegistries.MOB_EFFECTS.getValue(
                ResourceLocation.fromNamespaceAndPath("crockpot", "gnaws_gift"));
        // If the effect is not registered, no buttons are added.
        if (gnawsGift == null || !mc.player.hasEffect(gnawsGift)) return;

        int left;
        int top;
        int ySize;
        try {
            // Position and height are read reflectively because the screen's type is known here
            // only by name; any failure adds no buttons.
            left = (int) screen.getClass().getMethod("getGuiLeft").invoke(screen);
            top = (int) screen.getClass().getMethod("getGuiTop").invoke(screen);
            ySize = (int) screen.getClass().getMethod("getYSize").invoke(screen);
        } catch (ReflectiveOperationException | ClassCastException ignored) {
            return;
        }
        // Example: left=100, top=50, ySize=200 gives btnX=100-58-4=38 and btnY=50+200-46=204. With
        // gap 22 and height 20, buttons sit 2 pixels apart: blacklist at 226, diversity at 182,
        // diet at 160 and parasite at 138.
        int btnX = left - BTN_W - 4;
        int btnY = top + ySize - 46;
        int gap = 22;
        int blacklistY = btnY + gap;
        int diversityY = btnY - gap;
        int dietY = btnY - gap * 2;
        int parasiteY = btnY - gap * 3;

        // Rows have fixed positions, so a missing parasite or diet button leaves an empty slot
        // rather than shifting the others.
        if (isWearingParasite(mc.player)) {
            // Mode 3 is sent only while the item checked in isWearingParasite is equipped.
            event.addListener(Button.builder(
                    Component.translatable("gui.craftflow.food.parasite"),
                    btn -> PseudoCraftNetwork.CHANNEL.sendToServer(
                            new EatAllFoodsPayload(3))
            ).pos(btnX, parasiteY).size(BTN_W, BTN_H)
            .tooltip(Tooltip.create(
                    Component.translatable("tooltip.craftflow.food.parasite")))
            .build());
        }

        // Mode 2 is offered only when the diet mod is loaded.
        if (ModList.get().isLoaded("diet")) {
            event.addListener(Button.builder(
                    Component.translatable("gui.craftflow.food.diet"),
                    btn -> PseudoCraftNetwork.CHANNEL.sendToServer(
                            new EatAllFoodsPayload(2))
            ).pos(btnX, dietY).size(BTN_W, BTN_H)
            .tooltip(Tooltip.create(
                    Component.translatable("tooltip.craftflow.food.diet")))
            .build());
        }

        // Diversity button
        event.addListener(Button.builder(
                Component.translatable("gui.craftflow.food.diversity"),
                btn -> PseudoCraftNetwork.CHANNEL.sendToServer(
                        new EatAllFoodsPayload(true))
        ).pos(btnX, diversityY).size(BTN_W, BTN_H)
        .tooltip(Tooltip.create(
                Component.translatable("tooltip.craftflow.food.diversity")))
        .build());

        // EatAll button
        event.addListener(Button.builder(
                Component.translatable("gui.craftflow.food.eat_all"),
                btn -> PseudoCraftNetwork.CHANNEL.sendToServer(
                        new EatAllFoodsPayload(false))
        ).pos(btnX, btnY).size(BTN_W, BTN_H)
        .tooltip(Tooltip.create(
                Component.translatable("tooltip.craftflow.food.eat_all")))
        .build());

        // Blacklist button
        event.addListener(Button.builder(
                Component.translatable("gui.craftflow.food.blacklist"),
                btn -> FoodBlacklistScreen.open(mc.screen)
        ).pos(btnX, blacklistY).size(BTN_W, BTN_H)
        .tooltip(Tooltip.create(
                Component.translatable("tooltip.craftflow.food.blacklist")))
        .build());
    }

    /**
     * Returns false if the item is not registered, the curios inventory is absent, or any
     * exception or missing Curios class occurs. Otherwise it scans every slot of every curio type
     * and returns true at the first matching stack.
     */
    private static boolean isWearingParasite(Player player) {
        Item parasiteItem = ForgeRegistries.ITEMS.getValue(
                ResourceLocation.fromNamespaceAndPath("moonstone", "parasite"));
        if (parasiteItem == null) return false;
        try {
            var inv = CuriosApi.getCuriosInventory(player).resolve();
            if (inv.isEmpty()) return false;
            var curios = inv.get().getCurios();
            for (var entry : curios.entrySet()) {
                var stacks = entry.getValue().getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    if (stacks.getStackInSlot(i).is(parasiteItem)) return true;
                }
            }
        } catch (NoClassDefFoundError | Exception ignored) {}
        return false;
    }
}
