// Stand-in for Minecraft's KeyboardInput (the game cannot be had here): the options a mixin reads and tick, the
// member it targets; only the Mixin loader would run tick, so it reads no keys.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    public void tick() {
    }
}
