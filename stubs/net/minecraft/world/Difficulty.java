// Stand-in for Minecraft's Difficulty (the game cannot be had here): the difficulty a new world starts on.
package net.minecraft.world;

public enum Difficulty {
    NORMAL
}
