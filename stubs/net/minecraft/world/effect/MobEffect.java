// Stand-in for Minecraft's MobEffect (the game cannot be had here): an effect kind, known by its name.
package net.minecraft.world.effect;

public record MobEffect(String name) {
}
