// Stand-in for Minecraft's TitleScreen (the game cannot be had here): the main menu's Singleplayer and
// Realms ("menu.online") buttons; Realms is not here, so its button does nothing.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        int y = height / 4 + 48;
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"), button -> minecraft.setScreenAndShow(new SelectWorldScreen(this)))
                .bounds(width / 2 - 100, y, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("menu.online"), button -> {
                })
                .bounds(width / 2 - 100, y + 24, 200, 20).build());
    }
}
