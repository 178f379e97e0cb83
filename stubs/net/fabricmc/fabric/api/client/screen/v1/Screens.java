// Stand-in for Fabric API's Screens (the API cannot be had here): access to a screen's widgets.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    /** The screen's own list: widgets added to it are shown and clicked like the screen's own. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.children();
    }
}
