/*
 * Narrows client-side visibility tests to the Ultra Fog volume. Each Frustum check first asks
 * UltraFogCullingState whether culling is active. If the box or point lies outside the volume, the
 * check answers "not visible" at once and skips the normal frustum test. Anything inside the
 * volume still goes through the regular test, so these hooks can only hide more, never show more.
 * Both cubeInFrustum hooks use require = 0, so a missing signature does not stop loading.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.client.UltraFogCullingState;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Frustum.class)
public abstract class FrustumMixin {

    // Result returned by cubeInFrustum for boxes outside the frustum.
    private static final int FRUSTUM_OUTSIDE = -3;

    // Clip AABBs against the Ultra Fog volume.
    @Inject(method = "isVisible", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$clipAabbForUltraFog(AABB aabb, CallbackInfoReturnable<Boolean> callbackInfo) {
        if (aabb == null || !UltraFogCullingState.isActive()) {
            return;
        }

        // A box that intersects the volume proceeds to the normal frustum test; only a miss
        // short-circuits to false.
        if (!UltraFogCullingState.intersectsBox(aabb.minX, aabb.minY, aabb.minZ, aabb.maxX, aabb.maxY, aabb.maxZ)) {
            callbackInfo.setReturnValue(false);
        }
    }

    // Clip points against the Ultra Fog volume.
    @Inject(method = "pointInFrustum", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$clipPointForUltraFog(double x, double y, double z, CallbackInfoReturnable<Boolean> callbackInfo) {
        if (!UltraFogCullingState.isActive()) {
            return;
        }

        // A point inside the volume goes on to the normal test.
        if (!UltraFogCullingState.containsPoint(x, y, z)) {
            callbackInfo.setReturnValue(false);
        }
    }

    // Clip block bounding boxes, reusing the same box clipping test.
    @Inject(
            method = "cubeInFrustum(Lnet/minecraft/world/level/levelgen/structure/BoundingBox;)I",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void challengeLibrary$clipBoundingBoxForUltraFog(BoundingBox boundingBox, CallbackInfoReturnable<Integer> callbackInfo) {
        if (boundingBox == null || !UltraFogCullingState.isActive()) {
            return;
        }

        // Minecraft's BoundingBox stores inclusive block-aligned maxima.
        if (!UltraFogCullingState.intersectsBox(
                boundingBox.minX(),
                boundingBox.minY(),
                boundingBox.minZ(),
                boundingBox.maxX() + 1.0,
                boundingBox.maxY() + 1.0,
                boundingBox.maxZ() + 1.0
        )) {
            // A one-block box with min and max both 5 is tested as 5 to 6 on each axis, which is
            // its full extent. Only when that range misses the volume is the outside code
            // returned, so callers cull it.
            callbackInfo.setReturnValue(FRUSTUM_OUTSIDE);
        }
    }

    // Clip raw box coordinates against the Ultra Fog volume.
    @Inject(
            method = "cubeInFrustum(DDDDDD)I",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void challengeLibrary$clipAabbCoordinatesForUltraFog(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            CallbackInfoReturnable<Integer> callbackInfo
    ) {
        if (!UltraFogCullingState.isActive()) {
            return;
        }

        // The coordinates are passed unchanged, unlike the BoundingBox variant, which adds one to
        // each maximum.
        if (!UltraFogCullingState.intersectsBox(minX, minY, minZ, maxX, maxY, maxZ)) {
            callbackInfo.setReturnValue(FRUSTUM_OUTSIDE);
        }
    }
}
