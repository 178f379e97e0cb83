// Stand-in for Minecraft's AbstractSliderButton (the game cannot be had here): a value from 0 to 1 that a
// click sets from where along the slider it lands.
package net.minecraft.client.gui.components;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        value = Math.max(0.0, Math.min(1.0, (event.x() - getX()) / width));
        applyValue();
        updateMessage();
    }
}
