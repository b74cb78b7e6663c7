/*
 * Appends a wireless terminal's machine bindings to its item tooltip on the client. Forge calls
 * onTooltip through the event-bus registration. It stops unless the stack is a wireless terminal
 * and Screen.m_96637_() returns true; otherwise it adds a header with the binding count, then one
 * line per binding built from the block name, dimension name and position. Every added line goes
 * through styled.
 */
package com.calvaria.craftflow.client;

import com.calvaria.craftflow.server.WirelessMachineBinding;
import com.calvaria.craftflow.server.WirelessTerminalHelper;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.heike233.chapterofyuusha3.utils.TextBuilder;

@Mod.EventBusSubscriber(modid = "craftflow", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WirelessMachineBindingTooltip {
    private WirelessMachineBindingTooltip() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (!WirelessTerminalHelper.isWirelessTerminal(stack) || !Screen.m_96637_()) {
            return;
        }

        List<WirelessMachineBinding.Binding> bindings = WirelessMachineBinding.readBindings(stack);
        // A terminal with no bindings gets no header either.
        if (bindings.isEmpty()) {
            return;
        }

        event.getToolTip().add(styled(Component.m_237110_(
                "tooltip.craftflow.machine_binding.header_count",
                bindings.size()
        )));
        for (WirelessMachineBinding.Binding binding : bindings) {
            Block block = ForgeRegistries.BLOCKS.getValue(binding.blockId());
            // Falls back to the raw block id when the registry returns null.
            String blockName = block == null ? binding.blockId().toString() : block.m_49954_().getString();
            // Produces, for example, "- <block>  <dimension> [10, 64, -3]", with two spaces after
            // the block name.
            String line = "- " + blockName + "  " + dimensionName(binding) + " " + formatPos(binding);
            event.getToolTip().add(styled(Component.m_237113_(line)));
        }
    }

    private static String formatPos(WirelessMachineBinding.Binding binding) {
        return "[" + binding.pos().m_123341_() + ", " + binding.pos().m_123342_() + ", " + binding.pos().m_123343_() + "]";
    }

    private static String dimensionName(WirelessMachineBinding.Binding binding) {
        ResourceLocation dimensionId = binding.dimension().m_135782_();
        // Builds a translation key from the dimension id and resolves it to text;
        // minecraft:overworld becomes dimension.minecraft.overworld.
        return Component.m_237115_("dimension." + dimensionId.m_135827_() + "." + dimensionId.m_135815_()).getString();
    }

    /**
     * Applies the TextBuilder spectrum gradient. If that library cannot be linked at runtime, the
     * LinkageError is caught and the plain component is returned, so the tooltip still shows.
     */
    private static Component styled(Component text) {
        try {
            return TextBuilder.of(text).spectrumGradient().build();
        } catch (LinkageError ignored) {
            return text;
        }
    }
}
