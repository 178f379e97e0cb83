// Stand-in for Minecraft's Fluid (the game cannot be had here): only named as the type of fluid tags.
package net.minecraft.world.level.material;

public class Fluid {
}
