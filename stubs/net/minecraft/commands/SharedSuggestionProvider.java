// Stand-in for Minecraft's SharedSuggestionProvider (the game cannot be had here): offers each text to the builder.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> texts, SuggestionsBuilder builder) {
        for (String text : texts) {
            builder.suggest(text);
        }
        return builder.buildFuture();
    }
}
