// Stand-in for Minecraft's ClientInput (the game cannot be had here): the movement keys held this tick.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;

public class ClientInput {
    public Input keyPresses = Input.EMPTY;
}
