// Stand-in for Minecraft's Frustum (the game cannot be had here): the visibility tests a mixin targets; only the
// Mixin loader would run them, so each one plainly counts everything as inside.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;

public class Frustum {
    public boolean isVisible(AABB aabb) {
        return true;
    }

    public boolean pointInFrustum(double x, double y, double z) {
        return true;
    }

    public int cubeInFrustum(BoundingBox box) {
        return FrustumIntersection.INSIDE;
    }

    public int cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return FrustumIntersection.INSIDE;
    }
}
