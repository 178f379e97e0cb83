// Stand-in for Minecraft's FogRenderer (the game cannot be had here): builds the fog for a frame from the
// render distance; uploading it to the GPU is not here.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

public class FogRenderer {
    /** Fog ends at the edge of the render distance and fades over its last chunk. */
    public FogData setupFog(Camera camera, int renderDistanceChunks, DeltaTracker deltaTracker, float darkenWorldAmount, ClientLevel level) {
        FogData fogData = new FogData();
        float end = renderDistanceChunks * 16.0f;
        fogData.renderDistanceStart = Math.max(0.0f, end - 16.0f);
        fogData.environmentalStart = fogData.renderDistanceStart;
        fogData.renderDistanceEnd = end;
        fogData.environmentalEnd = end;
        fogData.skyEnd = end;
        fogData.cloudEnd = end;
        return fogData;
    }

    public void updateBuffer(FogData fogData) {
    }
}
