// Stand-in for Minecraft's Gui (the game cannot be had here): the open screen and whether the HUD is hidden (never here).
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public static class Hud {
        /** The game hides the HUD on F1, which is not here. */
        public boolean isHidden() {
            return false;
        }
    }
}
