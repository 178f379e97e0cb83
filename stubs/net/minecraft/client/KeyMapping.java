// Stand-in for Minecraft's KeyMapping (the game cannot be had here): a key's queued presses.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final int keyCode;
    private int clickCount;

    /** The name and category only matter to the controls screen, which is not here. */
    public KeyMapping(String name, int keyCode, Category category) {
        this.keyCode = keyCode;
        ALL.add(this);
    }

    /** A press of the key: every mapping bound to it queues one click. */
    public static void click(int keyCode) {
        for (KeyMapping mapping : ALL) {
            if (mapping.keyCode == keyCode) {
                mapping.clickCount++;
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** The held state is read by the game's movement input, which is not here. */
    public void setDown(boolean down) {
    }

    public enum Category {
        MOVEMENT,
        MISC
    }
}
