// Stand-in for Minecraft's PauseScreen (the game cannot be had here): "Back to Game" and "Save and Quit to Title".
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.translatable("menu.game"));
    }

    @Override
    protected void init() {
        int y = height / 4 + 8;
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> minecraft.setScreenAndShow(null))
                .bounds(width / 2 - 102, y, 204, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToMenu"), button -> {
                    minecraft.disconnectFromWorld(Component.translatable("menu.savingLevel"));
                    minecraft.setScreenAndShow(new TitleScreen());
                })
                .bounds(width / 2 - 102, y + 24, 204, 20).build());
    }
}
