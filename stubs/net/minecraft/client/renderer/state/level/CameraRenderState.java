// Stand-in for Minecraft's CameraRenderState (the game cannot be had here): the camera's far plane and fog for a frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.fog.FogData;

public class CameraRenderState {
    public float depthFar;
    public FogData fogData;
}
