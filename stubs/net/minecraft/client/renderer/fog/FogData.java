// Stand-in for Minecraft's FogData (the game cannot be had here): where each kind of fog starts and ends, in blocks.
package net.minecraft.client.renderer.fog;

public class FogData {
    public float environmentalStart;
    public float renderDistanceStart;
    public float environmentalEnd;
    public float renderDistanceEnd;
    public float skyEnd;
    public float cloudEnd;
}
