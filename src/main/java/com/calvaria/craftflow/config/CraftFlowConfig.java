/*
 * Defines the mod's integration switches and answers whether a named integration is enabled. The
 * static block builds a Forge config spec with an integrations section of boolean entries that all
 * default to true, keeping each value handle in a map. isEnabled turns an integration class name
 * into one of those keys and reads the current value.
 */
package com.calvaria.craftflow.config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Built-in integration switches.
 */
public final class CraftFlowConfig {
    /**
     * Maps each config key to its value handle; insertion order follows the key array.
     */
    private static final Map<String, ForgeConfigSpec.BooleanValue> SPECIAL = new LinkedHashMap<>();
    public static final ForgeConfigSpec SPEC;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder()
                .comment("CraftFlow optional recursive integrations; basic vanilla crafting is always enabled")
                .push("integrations");
        // Defines 24 keys in one section, each defaulting to true.
        for (String key : new String[] {
                "cooking", "cutting_board", "processing", "terra_curio", "immortalers_delight",
                "farming_for_blockheads", "malum", "goety", "wizards_reborn", "wissen_crystallizer",
                "forbidden_arcanus", "eidolon", "crystal_infusion", "touhou_little_maid",
                "wishing_fountain", "tacz", "bounty_submission", "apotheosis", "ars_nouveau",
                "crockpot", "youkai_fermentation", "aether_freezer", "aether_altar", "food_eating"
        }) {
            SPECIAL.put(key, b.define(key, true));
        }
        b.pop();
        SPEC = b.build();
    }

    private CraftFlowConfig() {}

    public static boolean isEnabled(String id) {
        // Several integration names share one key, so for example all four Malum names follow the
        // single malum switch.
        String key = switch (id) {
            case "CookingIntegration" -> "cooking";
            case "CuttingBoardIntegration" -> "cutting_board";
            case "ProcessingRecipeIntegration", "BasicProcessingIntegration" -> "processing";
            case "TerraCurioIntegration" -> "terra_curio";
            case "ImmortalersDelightIntegration" -> "immortalers_delight";
            case "FarmingForBlockheadsIntegration" -> "farming_for_blockheads";
            case "WissenCrystallizerIntegration" -> "wissen_crystallizer";
            case "MalumIntegration", "MalumSpiritCrucibleIntegration", "MalumRunicWorkbenchIntegration",
                 "MalumWeepingWellIntegration" -> "malum";
            case "GoetyIntegration", "GoetyCursedInfuserIntegration" -> "goety";
            case "WizardsRebornIntegration" -> "wizards_reborn";
            case "EidolonCrucibleIntegration", "EidolonWorktableIntegration" -> "eidolon";
            case "CrystalInfusionIntegration" -> "crystal_infusion";
            case "ApotheosisGemCuttingIntegration" -> "apotheosis";
            case "ArsNouveauIntegration" -> "ars_nouveau";
            case "CrockPotIntegration" -> "crockpot";
            case "YoukaiFermentationIntegration" -> "youkai_fermentation";
            case "AetherFreezerIntegration" -> "aether_freezer";
            case "AetherAltarIntegration" -> "aether_altar";
            case "ForgeRitualIntegration" -> "forbidden_arcanus";
            case "TouhouMaidAltarIntegration" -> "touhou_little_maid";
            case "WishingFountainIntegration" -> "wishing_fountain";
            case "TaczIntegration" -> "tacz";
            case "BountySubmissionIntegration" -> "bounty_submission";
            case "FoodEatingIntegration" -> "food_eating";
            // Other names are simply lowercased; "Cooking" would reach the cooking key, while a
            // name with no matching key falls through to enabled.
            default -> id.toLowerCase(Locale.ROOT);
        };
        var value = SPECIAL.get(key);
        // Any integration without a switch, including basic crafting, counts as enabled.
        if (value == null) return true;
        // If reading the value throws, the integration is treated as enabled rather than turned
        // off.
        try { return value.get(); } catch (RuntimeException e) { return true; }
    }
}
