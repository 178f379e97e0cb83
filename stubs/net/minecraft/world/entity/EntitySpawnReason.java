// Stand-in for Minecraft's EntitySpawnReason (the game cannot be had here): why an entity was created.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    EVENT
}
