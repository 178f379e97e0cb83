// Stand-in for Minecraft's SoundManager (the game cannot be had here): there is no audio here.
package net.minecraft.client.sounds;

public class SoundManager {
}
