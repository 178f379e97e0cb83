/*
 * Forces a short fog on the client while Ultra Fog is active, either by the client state or on the
 * integrated singleplayer server. The distances are written twice: into the FogData that setupFog
 * returns, and again into the FogData given to updateBuffer. This way the uploaded buffer gets the
 * Ultra Fog values even if the data changed after setupFog. Both paths use one helper that derives
 * every distance from the configured Ultra Fog chunk count.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;
import de.obbenia.challengelibrary.client.ChallengeClientState;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.server.IntegratedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FogRenderer.class)
public abstract class FogRendererMixin {

    /**
     * The client flag is checked first. The integrated-server lookup covers singleplayer; when
     * connected to a remote server, getSingleplayerServer is null, so only the client flag counts.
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

    private static void challengeLibrary$applyFogValues(FogData fogData) {
        float distanceEnd = ChallengeLibraryConfig.getUltraFogRenderDistanceChunks();
        // Fog starts one unit before it ends, clamped at zero. For example, a configured 4 gives
        // start 3 and end 4, and 0.5 gives start 0 and end 0.5.
        float distanceStart = Math.max(0.0f, distanceEnd - 1.0f);

        fogData.renderDistanceStart = distanceStart;
        fogData.environmentalStart = distanceStart;
        fogData.renderDistanceEnd = distanceEnd;
        fogData.environmentalEnd = distanceEnd;

        // Keep sky/cloud layers aligned to Ultra Fog.
        fogData.skyEnd = distanceEnd;
        fogData.cloudEnd = distanceEnd;
    }

    // Modify the freshly built fog profile.
    @Inject(method = "setupFog", at = @At("RETURN"))
    private void challengeLibrary$applyUltraFog(
            Camera camera,
            int renderDistanceChunks,
            DeltaTracker deltaTracker,
            float darkenWorldAmount,
            ClientLevel level,
            CallbackInfoReturnable<FogData> callbackInfo
    ) {
        if (!challengeLibrary$isUltraFogActive()) {
            return;
        }

        FogData fogData = callbackInfo.getReturnValue();
        // A null fog profile is left alone.
        if (fogData == null) {
            return;
        }

        challengeLibrary$applyFogValues(fogData);
    }

    @Inject(method = "updateBuffer", at = @At("HEAD"))
    private void challengeLibrary$enforceUltraFogInBuffer(FogData fogData, CallbackInfo callbackInfo) {
        // Runs before the buffer is written, so the uploaded values are the Ultra Fog ones.
        if (!challengeLibrary$isUltraFogActive() || fogData == null) {
            return;
        }

        challengeLibrary$applyFogValues(fogData);
    }
}
