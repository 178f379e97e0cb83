// Stand-in for Minecraft's Heightmap (the game cannot be had here): the heightmap type this mod asks a level for.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
