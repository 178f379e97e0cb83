// Stand-in for Minecraft's LevelRenderer (the game cannot be had here): a mixin targets its frame render
// call; no world is drawn here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

public class LevelRenderer {
    public void render(GraphicsResourceAllocator resourceAllocator, DeltaTracker deltaTracker, boolean renderBlockOutline,
                       CameraRenderState cameraRenderState, Matrix4fc frustumMatrix, GpuBufferSlice terrainFog,
                       Vector4f fogColor, boolean shouldRenderSky) {
    }
}
