/*
 * Exercises eating from a Refined Storage network through its grid screen. Each test stocks the
 * network with openGrid and usually grants the Gnaws gift effect. It then presses a food button by
 * its label, reads the foods drawn on the confirmation screen through preview, and confirms or
 * cancels. Finally it checks what is left in the network, the player's food state and the chat.
 * The food mods and the charm slot come from the host test game, which is started with those mod
 * ids.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.calvaria.craftflow.client.FoodBlacklistCache;
import com.calvaria.craftflow.client.gui.FoodBlacklistScreen;
import com.calvaria.craftflow.client.gui.FoodEatingConfirmScreen;
import com.calvaria.craftflow.network.FoodEatingConfirmPayload;
import com.calvaria.craftflow.network.PseudoCraftNetwork;
import com.illusivesoulworks.diet.api.DietApi;
import com.illusivesoulworks.diet.common.capability.DietCapability;
import com.refinedmods.refinedstorage.api.util.Action;
import com.refinedmods.refinedstorage.apiimpl.network.Network;
import com.refinedmods.refinedstorage.apiimpl.network.node.GridNetworkNode;
import com.refinedmods.refinedstorage.container.GridContainerMenu;
import com.refinedmods.refinedstorage.screen.grid.GridScreen;
import com.tarinoita.solsweetpotato.SOLSweetPotatoConfig;
import com.tarinoita.solsweetpotato.tracking.FoodTracker;

import org.junit.jupiter.api.Test;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import top.theillusivec4.curios.api.CuriosApi;

/** Eating from a Refined Storage network: the grid screen's food buttons, the preview, the confirmation and the blacklist. */
class FoodEatingTest {
    /**
     * Berry, bread and steak carry nutrition 4, 5 and 8 with saturation 0.3, 0.6 and 0.8; the
     * pebble is not food.
     */
    static final Item BERRY = food("food_test:berry", 4, 0.3F), BREAD = food("food_test:bread", 5, 0.6F),
            STEAK = food("food_test:steak", 8, 0.8F), PEBBLE = TestGame.item("food_test:pebble"),
            PARASITE = TestGame.item("moonstone:parasite");
    static final MobEffect GNAWS_GIFT = ForgeRegistries.MOB_EFFECTS.register("crockpot:gnaws_gift", new MobEffect());

    static {
        // Berry is the only fruit and bread the only grain; steak belongs to no diet group.
        DietApi.hostAddGroup("fruits", 0.0F, BERRY);
        DietApi.hostAddGroup("grains", 0.0F, BREAD);
    }

    final TestGame game = TestGame.start("refinedstorage", "diet", "curios", "crockpot", "moonstone");
    /**
     * There is one network per test instance, and every openGrid call adds to it, so stock from an
     * earlier call stays.
     */
    final Network net = new Network();

    static Item food(String id, int nutrition, float saturation) {
        return TestGame.item(id, new Item(new Item.Properties().m_41489_(new FoodProperties(nutrition, saturation))));
    }

    /** Stocks the network and opens its grid: the server menu, then the client's grid screen. */
    GridScreen openGrid(Object... itemsAndCounts) {
        // Arguments come as item and count pairs; an odd number of arguments ends in an
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < itemsAndCounts.length; i += 2) {
            net.insertItem(new ItemStack((Item) itemsAndCounts[i]), (Integer) itemsAndCounts[i + 1], Action.PERFORM);
        }
        GridContainerMenu menu = new GridContainerMenu(new GridNetworkNode(net), 1);
        game.player.hostOpenMenu(menu);
        game.mc.m_91152_(new GridScreen(menu, Component.m_237113_("Grid")));
        game.tick();
        return (GridScreen) game.mc.f_91080_;
    }

    void gnawsGift() { game.player.m_7292_(new MobEffectInstance(GNAWS_GIFT, 6000)); }

    static String text(String key) { return Component.m_237115_(key).getString(); }

    List<String> buttons() {
        return game.mc.f_91080_.m_6702_().stream().filter(w -> w instanceof Button)
                .map(w -> ((Button) w).m_6035_().getString()).toList();
    }

    /** Clicks the open screen where the button with this label sits. */
    void press(String key) {
        Screen screen = game.mc.f_91080_;
        Button button = screen.m_6702_().stream().filter(w -> w instanceof Button b && b.m_6035_().getString().equals(text(key)))
                .map(w -> (Button) w).findFirst().orElseThrow(() -> new AssertionError("no button " + key + " in " + buttons()));
        // Scans every point of a 427 by 240 area row by row and clicks the first one the button
        // accepts, so the click lands where the widget is actually placed.
        for (int y = 0; y < 240; y++) for (int x = 0; x < 427; x++) {
            if (button.m_5953_(x, y)) { screen.m_6375_(x, y, 0); return; }
        }
        throw new AssertionError("button " + key + " is off screen");
    }

    /** Presses a food button on the grid and waits for the confirmation screen; returns the foods it shows. */
    List<Item> preview(String buttonKey) {
        press(buttonKey);
        // Waits for the confirmation screen, then reads the foods from the items drawn on it.
        game.tickUntil(() -> game.mc.f_91080_ instanceof FoodEatingConfirmScreen);
        return game.render().hostItems.stream().map(i -> i.stack().m_41720_()).toList();
    }

    void confirm() {
        // The message count is taken first so that the wait ends on a new message, not on an older
        // one.
        int before = game.messages().size();
        game.clickKey("gui.craftflow.food.confirm.action");
        game.tickUntil(() -> game.messages().size() > before);
    }

    int stored(Item item) {
        // Sums the sizes of every cached network stack of this item, so several stacks of one item
        // count together.
        return net.getItemStorageCache().getList().getStacks().stream().filter(e -> e.getStack().m_150930_(item))
                .mapToInt(e -> e.getStack().m_41613_()).sum();
    }

    String lastMessage() { return game.messages().get(game.messages().size() - 1); }

    @Test
    void gridScreenGetsFoodButtonsOnlyWithGnawsGift() {
        openGrid(BREAD, 3, PEBBLE, 1);
        // No buttons appear without the effect. After two ticks the client cache lists bread but
        // not the pebble.
        assertEquals(List.of(), buttons());
        game.tick(2);
        assertEquals(List.of(ForgeRegistries.ITEMS.getKey(BREAD)), FoodBlacklistCache.getRsFoods());

        gnawsGift();
        CuriosApi.hostSlots(game.player, "charm", 1).setStackInSlot(0, new ItemStack(PARASITE));
        openGrid();
        // With the effect and a parasite in the charm slot, the buttons appear in this order:
        // parasite, diet, diversity, eat all, blacklist.
        assertEquals(List.of(text("gui.craftflow.food.parasite"), text("gui.craftflow.food.diet"),
                text("gui.craftflow.food.diversity"), text("gui.craftflow.food.eat_all"),
                text("gui.craftflow.food.blacklist")), buttons());
    }

    @Test
    void eatAllEatsOneOfEachNeverEatenFoodOnConfirm() {
        gnawsGift();
        // Bread is already recorded as eaten, so eat all skips it; the pebble is skipped because
        // it is not food.
        com.cazsius.solcarrot.tracking.FoodList.get(game.player).addFood(BREAD);
        GridScreen grid = openGrid(BERRY, 3, BREAD, 2, STEAK, 1, PEBBLE, 4);
        game.player.m_36324_().m_38705_(5);
        game.player.m_36324_().m_38717_(0.0F);

        assertEquals(List.of(BERRY, STEAK), preview("gui.craftflow.food.eat_all"));
        assertTrue(game.render().hostText.contains(Component.m_237110_("gui.craftflow.food.confirm.types", 2, 2).getString()));
        confirm();

        assertEquals(List.of(2, 2, 0, 4), List.of(stored(BERRY), stored(BREAD), stored(STEAK), stored(PEBBLE)));
        // Food level 5 plus 4 from the berry and 8 from the steak gives 17. Saturation gains 4 ×
        // 0.3 × 2 = 2.4 and 8 × 0.8 × 2 = 12.8, together 15.2.
        assertEquals(17, game.player.m_36324_().m_38702_());
        assertEquals(15.2F, game.player.m_36324_().m_38722_(), 1e-4);
        var carrot = com.cazsius.solcarrot.tracking.FoodList.get(game.player);
        assertTrue(carrot.hasEaten(BERRY) && carrot.hasEaten(STEAK));
        // The completed message is built from the mode name, the type count and an empty last
        // argument.
        assertTrue(lastMessage().contains(Component.m_237110_("message.craftflow.food.completed", "食用所有食物", "2 种", "").getString()));
        // The very same grid screen object is shown again after eating.
        assertSame(grid, game.mc.f_91080_);
    }

    @Test
    void diversityEatsTheFoodsThatRaiseDiversity() {
        gnawsGift();
        SOLSweetPotatoConfig.hostSet(32, 1);
        // The berry is already tracked, so only bread and steak can raise diversity. One of each
        // is eaten, which takes diversity to 3.
        FoodTracker.updateFoodList(BERRY, game.player);
        openGrid(BERRY, 5, BREAD, 5, STEAK, 5);

        assertEquals(List.of(BREAD, STEAK), preview("gui.craftflow.food.diversity"));
        confirm();

        assertEquals(List.of(5, 4, 4), List.of(stored(BERRY), stored(BREAD), stored(STEAK)));
        assertEquals(3.0, com.tarinoita.solsweetpotato.tracking.FoodList.get(game.player).foodDiversity());
    }

    @Test
    void dietFillsEachGroupGreedily() {
        gnawsGift();
        openGrid(BERRY, 10, BREAD, 10, STEAK, 3);

        // Bread is listed before berry, and steak is left out because it belongs to no group.
        assertEquals(List.of(BREAD, BERRY), preview("gui.craftflow.food.diet"));
        assertTrue(game.render().hostText.contains(Component.m_237110_("gui.craftflow.food.confirm.portions", 9, 2).getString()));
        confirm();

        // Five berries and four bread are eaten, nine portions over two foods, which brings both
        // groups to 1.0.
        assertEquals(List.of(5, 6, 3), List.of(stored(BERRY), stored(BREAD), stored(STEAK)));
        var values = DietCapability.get(game.player).orElse(null).getValues();
        assertEquals(1.0F, values.get("fruits"), 1e-5);
        assertEquals(1.0F, values.get("grains"), 1e-5);
    }

    @Test
    void parasiteIsFedUntilFull() {
        gnawsGift();
        ItemStack parasite = new ItemStack(PARASITE);
        // Starting from sizeLevel 880 and lvl 2, ten steaks bring the parasite to 900 and lvl 3,
        // and no berries are fed.
        parasite.m_41784_().m_128405_("sizeLevel", 880);
        parasite.m_41784_().m_128405_("lvl", 2);
        CuriosApi.hostSlots(game.player, "charm", 1).setStackInSlot(0, parasite);
        openGrid(BERRY, 20, STEAK, 20);

        assertEquals(List.of(STEAK), preview("gui.craftflow.food.parasite"));
        confirm();

        assertEquals(List.of(20, 10), List.of(stored(BERRY), stored(STEAK)));
        CompoundTag tag = CuriosApi.hostSlots(game.player, "charm", 1).getStackInSlot(0).m_41783_();
        assertEquals(List.of(900, 3), List.of(tag.m_128451_("sizeLevel"), tag.m_128451_("lvl")));
    }

    @Test
    void modesWithNothingToGainTellThePlayer() {
        gnawsGift();
        ItemStack parasite = new ItemStack(PARASITE);
        parasite.m_41784_().m_128405_("sizeLevel", 900);
        // At sizeLevel 900 the parasite is already full, matching the 900 of 900 in the final
        // message.
        CuriosApi.hostSlots(game.player, "charm", 1).setStackInSlot(0, parasite);
        FoodTracker.updateFoodList(BERRY, game.player);
        openGrid(BERRY, 2, STEAK, 2);

        // The two diversity presses differ only in the config values set before them. The first
        // expects the inactive message with 2 and 2; the second expects the message that storage
        // holds nothing that raises diversity.
        SOLSweetPotatoConfig.hostSet(32, 3);
        press("gui.craftflow.food.diversity");
        game.tick(2);
        assertTrue(lastMessage().contains(Component.m_237110_("message.craftflow.food.diversity_inactive", 2, 2).getString()), lastMessage());
        SOLSweetPotatoConfig.hostSet(1, 1);
        press("gui.craftflow.food.diversity");
        game.tick(2);
        assertTrue(lastMessage().contains("RS中没有能提升食物多样性的食物"), lastMessage());

        // With the berries gone only steak remains, and it belongs to no diet group, so diet has
        // nothing to offer.
        net.extractItem(new ItemStack(BERRY), 2, Action.PERFORM);
        press("gui.craftflow.food.diet");
        game.tick(2);
        assertTrue(lastMessage().contains("RS中没有能提升Diet膳食值的食物"), lastMessage());

        press("gui.craftflow.food.parasite");
        game.tick(2);
        assertTrue(lastMessage().contains(Component.m_237110_("message.craftflow.food.parasite_full", 900, 900).getString()), lastMessage());
        // None of these modes opens a confirmation screen and nothing is eaten: the berries are at
        // 0 only because the test extracted them, and steak stays at 2.
        assertInstanceOf(GridScreen.class, game.mc.f_91080_);
        assertEquals(List.of(0, 2), List.of(stored(BERRY), stored(STEAK)));
    }

    @Test
    void blacklistedFoodsAreLeftOutOfThePreview() {
        gnawsGift();
        openGrid(BERRY, 1, BREAD, 1);
        game.tick(2);
        press("gui.craftflow.food.blacklist");
        assertInstanceOf(FoodBlacklistScreen.class, game.mc.f_91080_);
        GuiGraphics.HostItem berry = game.render().hostItems.stream().filter(i -> i.stack().m_150930_(BERRY)).findFirst().orElseThrow();
        // Clicks 8 right of and 8 below the berry's drawn position to hit its icon before saving.
        game.mc.f_91080_.m_6375_(berry.x() + 8, berry.y() + 8, 0);
        game.clickKey("gui.craftflow.common.save");
        game.tick(2);

        // The blacklist is saved in the player's persistent data under craftflow:food_blacklist as
        // a list of item ids.
        assertEquals("food_test:berry", game.player.getPersistentData().m_128437_("craftflow:food_blacklist", 8).m_128778_(0));
        assertInstanceOf(GridScreen.class, game.mc.f_91080_);
        // After saving, the grid is back and eat all previews only bread.
        assertEquals(List.of(BREAD), preview("gui.craftflow.food.eat_all"));
    }

    @Test
    void cancelOrUnknownNonceEatsNothing() {
        gnawsGift();
        openGrid(BERRY, 1);

        preview("gui.craftflow.food.eat_all");
        game.clickKey("gui.craftflow.common.cancel");
        game.tick(2);
        assertInstanceOf(GridScreen.class, game.mc.f_91080_);

        preview("gui.craftflow.food.eat_all");
        // A confirm carrying nonce 42, which the server never issued, is sent directly before the
        // screen's own confirm.
        PseudoCraftNetwork.CHANNEL.sendToServer(new FoodEatingConfirmPayload(42L, true));
        game.tick(2);
        game.clickKey("gui.craftflow.food.confirm.action");
        game.tick(2);

        assertEquals(1, stored(BERRY));
        // Through the cancel, the unknown nonce and the confirm that follows, the berry is never
        // eaten and no chat message arrives.
        assertTrue(game.messages().isEmpty(), game.messages().toString());
    }
}
