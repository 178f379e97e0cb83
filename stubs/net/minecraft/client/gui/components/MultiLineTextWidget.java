// Stand-in for Minecraft's MultiLineTextWidget (the game cannot be had here): a text wrapped to a maximum
// width; its size follows from the Font stand-in. It only shows text and takes no clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class MultiLineTextWidget extends AbstractWidget {
    private final Font font;

    public MultiLineTextWidget(Component message, Font font) {
        super(0, 0, font.width(message), font.lineHeight, message);
        this.font = font;
        this.active = false;
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        int textWidth = font.width(getMessage());
        int max = Math.max(1, maxWidth);
        int lines = Math.max(1, (textWidth + max - 1) / max);
        this.width = Math.min(textWidth, max);
        this.height = lines * font.lineHeight;
        return this;
    }

    /** The text is recorded whole (GuiGraphicsExtractor), so its alignment does not show here. */
    public MultiLineTextWidget setCentered(boolean centered) {
        return this;
    }
}
