// Stand-in for Minecraft's Camera (the game cannot be had here): a mixin's handler names it.
package net.minecraft.client;

public class Camera {
}
