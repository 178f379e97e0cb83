// Stand-in for Minecraft's chat Component (the game cannot be had here): text that renders to a plain string.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

public interface Component extends Message {
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
