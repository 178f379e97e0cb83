// Stand-in for Brigadier's BoolArgumentType (the library cannot be had here): accepts true or false.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class BoolArgumentType implements ArgumentType<Boolean> {
    private BoolArgumentType() {}

    public static BoolArgumentType bool() {
        return new BoolArgumentType();
    }

    public static boolean getBool(CommandContext<?> context, String name) {
        return context.getArgument(name, Boolean.class);
    }

    @Override
    public Boolean parse(String word) throws CommandSyntaxException {
        // An empty word gets this invalid-bool error here; Brigadier reports an expected-bool
        // error instead.
        if (word.equals("true") || word.equals("false")) {
            return Boolean.valueOf(word);
        }
        throw new CommandSyntaxException(() -> "Invalid bool, expected true or false but found '" + word + "'");
    }
}
