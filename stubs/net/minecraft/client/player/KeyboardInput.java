// Stand-in for Minecraft's KeyboardInput (the game cannot be had here): reads the held keys each tick; of
// the movement keys only jump has a mapping here.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    public void tick() {
        keyPresses = new Input(false, false, false, false, options.keyJump.isDown(), false, false);
    }
}
