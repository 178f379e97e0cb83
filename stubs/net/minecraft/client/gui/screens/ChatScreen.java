// Stand-in for Minecraft's ChatScreen (the game cannot be had here): a mixin targets its click handling.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class ChatScreen extends Screen {
    public ChatScreen() {
        super(Component.translatable("chat_screen.title"));
    }

    /** Clicked chat text: nothing acts on it here, so the click is reported as not handled. */
    public boolean handleComponentClicked(Style style, boolean shiftDown) {
        return false;
    }
}
