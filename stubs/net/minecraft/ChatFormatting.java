// Stand-in for Minecraft's ChatFormatting: only the colours CraftFlow uses.
package net.minecraft;

public enum ChatFormatting { AQUA, GREEN, RED, WHITE, YELLOW, GRAY, GOLD }
