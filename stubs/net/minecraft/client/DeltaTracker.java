// Stand-in for Minecraft's DeltaTracker (the game cannot be had here): frame timing, which no caller reads here.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ZERO = new DeltaTracker() {
    };
}
