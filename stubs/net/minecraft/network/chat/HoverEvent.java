// Stand-in for Minecraft's chat HoverEvent (the game cannot be had here): the show-text hover this mod uses.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
