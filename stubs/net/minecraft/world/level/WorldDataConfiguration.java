// Stand-in for Minecraft's WorldDataConfiguration (the game cannot be had here): carried through LevelSettings untouched.
package net.minecraft.world.level;

public record WorldDataConfiguration() {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
