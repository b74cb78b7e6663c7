/*
 * Static helpers that wrap a chat component in a coloured "[CraftFlow] " prefix: red for error,
 * green for success, yellow for info.
 */
package com.calvaria.craftflow.message;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class CraftFlowMessage {
    private CraftFlowMessage() {
    }

    public static MutableComponent error(Component message) {
        return prefixed(message, ChatFormatting.RED);
    }

    public static MutableComponent success(Component message) {
        return prefixed(message, ChatFormatting.GREEN);
    }

    public static MutableComponent info(Component message) {
        return prefixed(message, ChatFormatting.YELLOW);
    }

    /**
     * The brackets take the severity colour and the name is AQUA; the message goes through m_6881_
     * and is then styled WHITE.
     */
    private static MutableComponent prefixed(Component message, ChatFormatting color) {
        return Component.m_237113_("[")
                .m_130940_(color)
                .m_7220_(Component.m_237113_("CraftFlow").m_130940_(ChatFormatting.AQUA))
                .m_7220_(Component.m_237113_("] ").m_130940_(color))
                .m_7220_(message.m_6881_().m_130940_(ChatFormatting.WHITE));
    }
}
