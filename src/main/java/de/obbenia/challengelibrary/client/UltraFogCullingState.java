/*
 * Holds a static, client-wide culling region that callers query to test boxes and points. set
 * records whether culling is active and, if so, a 4x4 block column cell around the given position
 * that spans nine block levels. While culling is inactive, both queries accept everything and the
 * stored bounds are ignored.
 */
package de.obbenia.challengelibrary.client;

public final class UltraFogCullingState {
    private static boolean active = false;
    private static double minX;
    private static double maxXExclusive;
    private static double minY;
    private static double maxYExclusive;
    private static double minZ;
    private static double maxZExclusive;

    private UltraFogCullingState() {
    }

    public static void set(boolean isActive, double x, double y, double z) {
        active = isActive;
        if (!isActive) {
            return;
        }

        // Floor division snaps to the 4-block cell containing the coordinate, including negatives:
        // x=-1.5 gives floor(-0.375)=-1, so the cell is [-4, 0).
        int cellStartX = (int) Math.floor(x / 4.0D) * 4;
        int cellStartZ = (int) Math.floor(z / 4.0D) * 4;
        int baseY = (int) Math.floor(y);

        minX = cellStartX;
        maxXExclusive = cellStartX + 4.0D;

        minZ = cellStartZ;
        maxZExclusive = cellStartZ + 4.0D;

        // Four block levels below and above the player's block level.
        minY = baseY - 4.0D;
        // The exclusive upper bound baseY+5 covers levels baseY-4 through baseY+4.
        maxYExclusive = baseY + 5.0D;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean intersectsBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (!active) {
            return true;
        }

        // The parameters shadow the static minimums, hence the qualified names. The comparisons
        // are strict, so a box that only touches a cell face does not count.
        boolean intersectsX = maxX > UltraFogCullingState.minX && minX < maxXExclusive;
        boolean intersectsY = maxY > UltraFogCullingState.minY && minY < maxYExclusive;
        boolean intersectsZ = maxZ > UltraFogCullingState.minZ && minZ < maxZExclusive;
        return intersectsX && intersectsY && intersectsZ;
    }

    public static boolean containsPoint(double x, double y, double z) {
        if (!active) {
            return true;
        }

        // Bounds are half-open: a point lying on a max face is outside.
        return x >= minX && x < maxXExclusive
                && y >= minY && y < maxYExclusive
                && z >= minZ && z < maxZExclusive;
    }
}
