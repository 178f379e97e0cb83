// Stand-in for Minecraft's CommandBuildContext (the game cannot be had here): passed to command registration, unused by this mod.
package net.minecraft.commands;

public interface CommandBuildContext {
}
