// Stand-in for Minecraft's InteractionHand (the game cannot be had here): which hand a use comes from.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND
}
