// Stand-in for Minecraft's FogRenderer (the game cannot be had here): the two members a mixin targets; only the
// Mixin loader would run them, so they build empty fog and upload nothing.
package net.minecraft.client.renderer.fog;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;

public class FogRenderer {
    public FogData setupFog(Camera camera, int renderDistanceChunks, DeltaTracker deltaTracker, float darkenWorldAmount, ClientLevel level) {
        return new FogData();
    }

    public void updateBuffer(FogData fogData) {
    }
}
