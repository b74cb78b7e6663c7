// Stand-in for Brigadier's StringArgumentType: only what CraftFlow calls (string() = one word or a quoted phrase).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    public static StringArgumentType string() { return new StringArgumentType(); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }
    @Override public String parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() != '"') {
            String word = reader.readUnquotedString();
            // Throws here; Brigadier instead ends the word at that character.
            if (!word.matches("[0-9A-Za-z_.+-]+")) throw new CommandSyntaxException("Invalid unquoted string '" + word + "'");
            return word;
        }
        return reader.readString();
    }
}
