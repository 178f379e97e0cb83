// Stand-in for Minecraft's Frustum (the game cannot be had here): visibility tests against the view volume
// of a projection matrix, done by JOML's FrustumIntersection.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4fc;

public class Frustum {
    private final FrustumIntersection intersection;

    public Frustum(Matrix4fc projection) {
        this.intersection = new FrustumIntersection(projection);
    }

    public boolean isVisible(AABB aabb) {
        return intersection.testAab((float) aabb.minX, (float) aabb.minY, (float) aabb.minZ, (float) aabb.maxX, (float) aabb.maxY, (float) aabb.maxZ);
    }

    public boolean pointInFrustum(double x, double y, double z) {
        return intersection.testPoint((float) x, (float) y, (float) z);
    }

    /** Block boxes hold inclusive maxima, so they reach to max + 1. */
    public int cubeInFrustum(BoundingBox box) {
        return cubeInFrustum(box.minX(), box.minY(), box.minZ(), box.maxX() + 1.0, box.maxY() + 1.0, box.maxZ() + 1.0);
    }

    /** FrustumIntersection.INSIDE, INTERSECT or OUTSIDE (-3); JOML names the culling plane instead of OUTSIDE. */
    public int cubeInFrustum(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        int result = intersection.intersectAab((float) minX, (float) minY, (float) minZ, (float) maxX, (float) maxY, (float) maxZ);
        return result >= 0 ? FrustumIntersection.OUTSIDE : result;
    }
}
