// Stand-in for Minecraft's MouseButtonEvent (the game cannot be had here): where a mouse button went down;
// button 0 is left, 1 is right.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
