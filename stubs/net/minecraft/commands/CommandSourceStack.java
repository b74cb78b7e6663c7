// Stand-in for Minecraft's CommandSourceStack: only what CraftFlow calls (a player or the server as source).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import javax.annotation.Nullable;

public class CommandSourceStack {
    @Nullable private final ServerPlayer player;

    public CommandSourceStack(@Nullable ServerPlayer player) { this.player = player; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }

    /** sendFailure: shown to the player; the server console only logs. */
    public void m_81352_(Component message) {
        if (player != null) player.m_213846_(message);
    }
}
