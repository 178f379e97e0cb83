// Stand-in for Minecraft's BoundingBox (the game cannot be had here): an integer box with inclusive maxima.
package net.minecraft.world.level.levelgen.structure;

public record BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
}
