/*
 * Checks craftflow.mixins.json against the compiled mixin classes and against the mixin plugin.
 * The config's "mixins" and "client" arrays become a name-to-side map that must equal one built by
 * scanning the package directory with ASM for classes carrying @Mixin, each given its side here.
 * Then, for several sets of loaded client mods, shouldApplyMixin is asked about every found mixin,
 * and the accepted names, in name order, must match the expected list.
 */
package com.calvaria.craftflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvaria.craftflow.mixin.CraftFlowMixinPlugin;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

/** craftflow.mixins.json names every mixin of the package on its side, and the plugin applies each only with its mods. */
class MixinConfigTest {
    /**
     * Used both as the config's package value and, with dots turned to slashes, as the classpath
     * directory to scan.
     */
    static final String PACKAGE = "com.calvaria.craftflow.mixin";

    @Test
    void configListsEveryMixinOnItsSideAndThePluginAppliesEachForItsMods() throws IOException {
        JsonObject config;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("craftflow.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals(PACKAGE, config.get("package").getAsString());
        assertEquals(CraftFlowMixinPlugin.class.getName(), config.get("plugin").getAsString());
        Map<String, String> listed = new TreeMap<>();
        // TreeMap keeps the names sorted; a name listed in both arrays ends up as client, the
        // later put.
        for (String side : List.of("mixins", "client")) config.getAsJsonArray(side).forEach(name -> listed.put(name.getAsString(), side));

        Map<String, String> found = new TreeMap<>();
        // The package must resolve to a directory on disk; for a location inside a jar, listFiles
        // returns null.
        File dir = new File(getClass().getClassLoader().getResource(PACKAGE.replace('.', '/')).getFile());
        // Skips nested and anonymous classes, whose file names contain $.
        for (File file : dir.listFiles((d, name) -> name.endsWith(".class") && !name.contains("$"))) {
            ClassNode node = new ClassNode();
            // SKIP_CODE because only the header and annotations are read; @Mixin is kept in the
            // class file but not at runtime, so it shows among the invisible annotations.
            new ClassReader(java.nio.file.Files.readAllBytes(file.toPath())).accept(node, ClassReader.SKIP_CODE);
            if (node.invisibleAnnotations == null
                    || node.invisibleAnnotations.stream().noneMatch(a -> a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"))) continue;
            String name = node.name.substring(node.name.lastIndexOf('/') + 1);
            // Server-side logic (item use, the altar block) is common; everything drawing or clicking in a screen is client.
            found.put(name, name.equals("BeyondNetedItemMixin") || name.equals("TouhouMaidBlockAltarInvoker") ? "mixins" : "client");
        }
        // Fails on any mixin missing from the config, any config entry without a class, and any
        // mixin listed on the wrong side.
        assertEquals(found, listed);

        CraftFlowMixinPlugin plugin = new CraftFlowMixinPlugin();
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("jei", "AbstractContainerScreenAccessor GuiGraphicsAccessor GuiIconToggleButtonAccessor RecipeGuiLayoutsMixin RecipeTransferButtonMixin RecipesGuiMixin");
        expected.put("emi touhou_little_maid beyonddimensions", "BeyondNetedItemMixin EmiRecipeScreenMixin GuiGraphicsAccessor TouhouMaidBlockAltarInvoker");
        expected.put("jei touhou_little_maid", "AbstractContainerScreenAccessor GuiGraphicsAccessor GuiIconToggleButtonAccessor RecipeGuiLayoutsMixin RecipeTransferButtonMixin RecipesGuiMixin TouhouMaidAltarRecipeMakerMixin TouhouMaidBlockAltarInvoker");
        // With no mods loaded only GuiGraphicsAccessor is applied.
        expected.put("", "GuiGraphicsAccessor");
        for (Map.Entry<String, String> mods : expected.entrySet()) {
            // An empty key needs an explicit empty array, because "".split(" ") yields one empty
            // mod id.
            ModList.hostSetLoaded(Dist.CLIENT, mods.getKey().isEmpty() ? new String[0] : mods.getKey().split(" "));
            List<String> applied = new ArrayList<>();
            // found iterates in name order, so applied comes out sorted like the expected strings.
            for (String mixin : found.keySet()) {
                // Mixin hands the plugin slash- or dot-separated names.
                if (plugin.shouldApplyMixin("target", (PACKAGE + "." + mixin).replace('.', mixin.length() % 2 == 0 ? '/' : '.'))) applied.add(mixin);
            }
            assertEquals(mods.getValue(), String.join(" ", applied), "mods: " + mods.getKey());
        }
    }
}
