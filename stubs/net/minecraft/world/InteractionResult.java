// Stand-in for Minecraft's InteractionResult (the game cannot be had here): whether a use goes on or is refused.
package net.minecraft.world;

public enum InteractionResult {
    PASS,
    FAIL
}
