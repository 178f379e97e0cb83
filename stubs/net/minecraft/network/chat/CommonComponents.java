// Stand-in for Minecraft's CommonComponents (the game cannot be had here): the shared button labels, in English.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_OK = Component.literal("OK");
    public static final Component GUI_CANCEL = Component.literal("Cancel");
    public static final Component GUI_BACK = Component.literal("Back");
}
