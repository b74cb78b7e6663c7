/*
 * Runs CraftFlow end to end in a host-side world and prints what a player would see at each stage.
 * main parses option pairs, marks the requested mods loaded, constructs CraftFlow and registers
 * its subscribers, then builds a server with the recipes from addRecipes, logs a player in and
 * connects the client. It works the GUI only through click, which finds a label in a fresh draw of
 * the open screen and clicks it. It advances server and client together with tick until each
 * expected change appears. The steps run in a fixed order: quantity screen, MAX, typed count,
 * generate, plan screen, Execute.
 */
package com.calvaria.craftflow.example;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calvaria.craftflow.CraftFlow;
import com.calvaria.craftflow.client.gui.CraftQuantityScreen;
import com.calvaria.craftflow.client.gui.CraftingPlanScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Starts CraftFlow the way Forge would, builds a small world with vanilla-style recipes, and plays the player:
 * quantity screen, MAX, plan preview, Execute, then prints the chat and the inventory.
 *
 * Options: --recipe ID (default minecraft:crafting_table), --count N (1), --give ITEM=N,... (minecraft:oak_log=2),
 * --mods a,b,... (jei).
 */
public final class CraftFlowExample {
    private CraftFlowExample() {}

    public static void main(String[] args) throws InterruptedException {
        // Map.of gives an immutable map, so the defaults are copied into a mutable one before the
        // arguments overwrite them.
        Map<String, String> options = new LinkedHashMap<>(Map.of("recipe", "minecraft:crafting_table", "count", "1",
                "give", "minecraft:oak_log=2", "mods", "jei"));
        // Arguments are read as key/value pairs with a leading "--" stripped, so "--count 3" sets
        // count to 3. A last argument without a value is ignored, and keys other than the four
        // defaults are stored but never read.
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i].replaceFirst("^--", ""), args[i + 1]);

        // The mods are marked loaded before CraftFlow is constructed and before its subscribers
        // are registered.
        ModList.hostSetLoaded(Dist.CLIENT, options.get("mods").split(","));
        new CraftFlow();
        ModList.hostRegisterSubscribers(CraftFlow.class);

        MinecraftServer server = new MinecraftServer();
        addRecipes(server);
        ServerPlayer player = new ServerPlayer(server, server.m_129783_(), "Alex");
        server.hostLogin(player);
        Minecraft mc = Minecraft.m_91087_();
        mc.hostConnect(player);
        for (String give : options.get("give").split(",")) {
            // Each entry must have the form ITEM=N. Without "=", parts[1] throws an index
            // exception, and a non-numeric N throws NumberFormatException. An unknown ITEM id is
            // registered by item as a plain item.
            String[] parts = give.split("=");
            player.m_150109_().m_36054_(new ItemStack(item(parts[0]), Integer.parseInt(parts[1])));
        }
        System.out.println("Inventory before: " + inventory(player));

        ResourceLocation recipe = new ResourceLocation(options.get("recipe"));
        CraftQuantityScreen.open(recipe, null, false, false);
        EditBox box = (EditBox) mc.f_91080_.m_7222_();
        click(mc, "MAX");
        String before = box.m_94155_();
        // Waits until the MAX click changes the box, the screen closes, or 2000 ticks pass. Each
        // tick sleeps 2 ms, so if MAX yields the same text the box already held, the loop spends
        // at least four seconds before giving up.
        for (int tick = 0; tick < 2000 && mc.f_91080_ instanceof CraftQuantityScreen && box.m_94155_().equals(before); tick++) tick(server, mc);
        System.out.println("MAX craftable: " + box.m_94155_());

        box.m_94144_(options.get("count"));
        click(mc, Component.m_237115_("gui.craftflow.quantity.generate").getString());
        // Stops at the plan screen or at the first chat message; a message without a plan screen
        // is printed as the reason no plan came.
        for (int tick = 0; tick < 2000 && !(mc.f_91080_ instanceof CraftingPlanScreen) && player.hostMessages().isEmpty(); tick++) tick(server, mc);
        if (!(mc.f_91080_ instanceof CraftingPlanScreen)) {
            System.out.println("No plan: " + chat(player));
            return;
        }
        GuiGraphics plan = draw(mc);
        System.out.println("Plan screen shows: " + plan.hostText);
        System.out.println("Plan items drawn: " + plan.hostItems.stream()
                .map(item -> item.stack().m_41613_() + " " + item.stack().m_41786_().getString()).toList());

        click(mc, Component.m_237115_("gui.craftflow.plan.execute").getString());
        // From the example's view, Execute is finished once any chat message reaches the player,
        // or after 2000 ticks.
        for (int tick = 0; tick < 2000 && player.hostMessages().isEmpty(); tick++) tick(server, mc);
        System.out.println("Chat: " + chat(player));
        System.out.println("Inventory after: " + inventory(player));
    }

    /** Registers the example's items and recipes: logs to planks, planks to sticks and a crafting table, and a cake. */
    private static void addRecipes(MinecraftServer server) {
        Item milk = ForgeRegistries.ITEMS.register("minecraft:milk_bucket", new Item(new Item.Properties().m_41487_(1).m_41495_(Items.f_42446_)));
        Item planks = item("minecraft:oak_planks");
        // With the default give of two logs, this recipe yields eight planks, and the 2x2 crafting
        // table takes four, so the planks cover two tables.
        server.m_129894_().hostAdd(shapeless("minecraft:oak_planks", new ItemStack(planks, 4), item("minecraft:oak_log")));
        server.m_129894_().hostAdd(new ShapedRecipe(new ResourceLocation("minecraft:stick"), 1, 2,
                ingredients(planks, planks), new ItemStack(item("minecraft:stick"), 4)));
        server.m_129894_().hostAdd(new ShapedRecipe(new ResourceLocation("minecraft:crafting_table"), 2, 2,
                ingredients(planks, planks, planks, planks), new ItemStack(item("minecraft:crafting_table"))));
        server.m_129894_().hostAdd(shapeless("minecraft:cake", new ItemStack(item("minecraft:cake")),
                milk, item("minecraft:sugar"), item("minecraft:egg"), item("minecraft:wheat")));
    }

    private static ShapelessRecipe shapeless(String id, ItemStack result, Item... inputs) {
        return new ShapelessRecipe(new ResourceLocation(id), result, ingredients(inputs));
    }

    private static NonNullList<Ingredient> ingredients(Item... items) {
        NonNullList<Ingredient> list = NonNullList.m_122779_();
        for (Item item : items) list.add(Ingredient.m_43929_(item));
        return list;
    }

    private static Item item(String id) {
        Item existing = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
        return existing != null ? existing : ForgeRegistries.ITEMS.register(id, new Item(new Item.Properties()));
    }

    private static void tick(MinecraftServer server, Minecraft mc) throws InterruptedException {
        server.hostTick();
        mc.hostTick();
        Thread.sleep(2);
    }

    /**
     * Each call renders the current screen into a new GuiGraphics with the mouse at (-1, -1), so
     * the recorded text and items come from that one frame only.
     */
    private static GuiGraphics draw(Minecraft mc) {
        GuiGraphics graphics = new GuiGraphics();
        mc.f_91080_.m_88315_(graphics, -1, -1, 0.0F);
        return graphics;
    }

    /** Clicks the middle of the label as drawn on the open screen. */
    private static void click(Minecraft mc, String label) {
        for (GuiGraphics.HostText text : draw(mc).hostTextAt) {
            if (text.text().equals(label)) {
                // The click lands at the horizontal middle of the text and 4 below its top; only
                // the first drawn text equal to the label is used.
                mc.f_91080_.m_6375_(text.x() + text.width() / 2.0, text.y() + 4, 0);
                return;
            }
        }
        throw new IllegalStateException("no '" + label + "' on the screen");
    }

    private static List<String> chat(ServerPlayer player) {
        return player.hostMessages().stream().map(Component::getString).toList();
    }

    private static List<String> inventory(ServerPlayer player) {
        List<String> out = new ArrayList<>();
        // Lists only the stacks in f_35974_ that are not empty, each as its count followed by its
        // name text.
        for (ItemStack stack : player.m_150109_().f_35974_) if (!stack.m_41619_()) out.add(stack.m_41613_() + " " + stack.m_41786_().getString());
        return out;
    }
}
