// Stand-in for Minecraft's WorldBorder (the game cannot be had here): a square of the given size around a center.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;
    private int warningBlocks = 5;
    private int warningTime = 15;

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public void setWarningBlocks(int warningBlocks) {
        this.warningBlocks = warningBlocks;
    }

    public void setWarningTime(int warningTime) {
        this.warningTime = warningTime;
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    public double getSize() {
        return size;
    }

    /** A block is inside when its corner lies in [center - size/2, center + size/2) on both axes. */
    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2.0;
        return pos.getX() >= centerX - half && pos.getX() < centerX + half
                && pos.getZ() >= centerZ - half && pos.getZ() < centerZ + half;
    }
}
