/*
 * Writes a config file that sets processing to false under integrations, then starts the game. It
 * checks that a plan needing a stonecutter step fails with a "Missing" message, while a plan
 * needing a smelting step still starts with that smelting recipe. The file must exist before
 * TestGame.start, and restoreDefaults deletes it after every test in the class has run.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.SmeltingRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** A user switches an integration off in config/craftflow.toml: its recipes leave the plans, the others stay. */
class ConfigToggleTest {
    private static final Path CONFIG = Path.of("config", "craftflow.toml");

    @AfterAll
    static void restoreDefaults() throws Exception {
        Files.deleteIfExists(CONFIG);
    }

    @Test
    void switchedOffIntegrationIsLeftOutOfPlans() throws Exception {
        Files.createDirectories(CONFIG.getParent());
        // The file holds only this one setting, tab-indented under the integrations table.
        Files.writeString(CONFIG, "[integrations]\n\tprocessing = false\n");
        TestGame game = TestGame.start();
        Item stone = TestGame.item("minecraft:stone");
        Item ore = TestGame.item("minecraft:iron_ore");
        Item ingot = TestGame.item("minecraft:iron_ingot");
        Item slab = TestGame.item("minecraft:stone_slab");
        game.recipe(new StonecutterRecipe(new ResourceLocation("minecraft:stone_slab_from_stonecutting"), Ingredient.m_43929_(stone), new ItemStack(slab, 2)));
        game.recipe(new SmeltingRecipe(new ResourceLocation("minecraft:iron_ingot"), Ingredient.m_43929_(ore), new ItemStack(ingot), 200));
        Item wall = TestGame.item("craftflow_test:slab_wall");
        Item bars = TestGame.item("craftflow_test:iron_bars");
        game.shapeless("craftflow_test:slab_wall", new ItemStack(wall), slab);
        game.shapeless("craftflow_test:iron_bars", new ItemStack(bars), ingot);
        game.give(stone, 1);
        game.give(ore, 1);

        // The slab comes only from the stonecutter recipe, so with that recipe left out the wall
        // plan is null and the first chat message reports what is missing.
        assertNull(game.plan("craftflow_test:slab_wall", 1));
        assertTrue(game.messages().get(0).contains("Missing"), game.messages().toString());
        game.plan("craftflow_test:iron_bars", 1);
        // The smelting recipe stays in plans, so the bars plan begins by smelting the ore into the
        // ingot.
        assertEquals(new ResourceLocation("minecraft:iron_ingot"), game.planSteps().get(0).getRecipeId());
    }
}
