// Stand-in for Minecraft's DamageType (the game cannot be had here): a kind of damage, known by its registry key.
package net.minecraft.world.damagesource;

public final class DamageType {
}
