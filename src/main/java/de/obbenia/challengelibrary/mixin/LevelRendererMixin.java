/*
 * Caps how far the client renders while Ultra Fog is active. At the head of LevelRenderer.render,
 * it sets the camera's far depth to the configured Ultra Fog distance and rewrites the fog
 * distances stored in the camera render state. The fog renderer hooks apply the same values, so
 * both agree on where fog starts and ends. Activity is decided the same way in both places: the
 * client state first, then the integrated server.
 */
package de.obbenia.challengelibrary.mixin;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;
import de.obbenia.challengelibrary.client.ChallengeClientState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.server.IntegratedServer;

import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelRenderer.class)
public abstract class LevelRendererMixin {

    /**
     * Mirrors the activity check in the fog renderer hooks, so view distance and fog switch on and
     * off together.
     */
    private static boolean challengeLibrary$isUltraFogActive() {
        if (ChallengeClientState.isUltraFogActive()) {
            return true;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return false;
        }

        IntegratedServer server = minecraft.getSingleplayerServer();
        return server != null && ChallengeSessionManager.isUltraFogRunning(server);
    }

    // Shorten the view distance and fog during Ultra Fog.
    @Inject(
            method = "render",
            at = @At("HEAD")
    )
    private void challengeLibrary$limitViewDistanceForUltraFog(
            GraphicsResourceAllocator resourceAllocator,
            DeltaTracker deltaTracker,
            boolean renderBlockOutline,
            CameraRenderState cameraRenderState,
            Matrix4fc frustumMatrix,
            GpuBufferSlice terrainFog,
            Vector4f fogColor,
            boolean shouldRenderSky,
            CallbackInfo callbackInfo
    ) {
        if (!challengeLibrary$isUltraFogActive()) {
            return;
        }

        float distanceEnd = ChallengeLibraryConfig.getUltraFogRenderDistanceChunks();
        // The start is one below the end and never negative: a configured 6 gives start 5 and end
        // 6.
        float distanceStart = Math.max(0.0f, distanceEnd - 1.0f);

        // Because depthFar is set before rendering begins, the whole frame uses the shortened far
        // distance.
        cameraRenderState.depthFar = distanceEnd;
        // When the render state has no fog profile, only the far depth changes.
        if (cameraRenderState.fogData != null) {
            cameraRenderState.fogData.renderDistanceStart = distanceStart;
            cameraRenderState.fogData.environmentalStart = distanceStart;
            cameraRenderState.fogData.renderDistanceEnd = distanceEnd;
            cameraRenderState.fogData.environmentalEnd = distanceEnd;
            cameraRenderState.fogData.skyEnd = distanceEnd;
            cameraRenderState.fogData.cloudEnd = distanceEnd;
        }
    }
}
