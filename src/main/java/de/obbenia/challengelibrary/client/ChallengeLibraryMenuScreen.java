/*
 * Entry menu of the challenge library, showing five stacked buttons. They lead to manual challenge
 * world creation, random challenge selection, challenge maps, settings, and back to the parent
 * screen. The sub-screens get this menu as their parent, so leaving them returns here. In
 * timer-only mode the first three buttons are greyed out, leaving only settings and back usable.
 */
package de.obbenia.challengelibrary.client;

import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;

public class ChallengeLibraryMenuScreen extends Screen {
    private final Screen parent;
    private final boolean timerOnlyMode;

    public ChallengeLibraryMenuScreen(Screen parent, boolean timerOnlyMode) {
        super(Component.translatable("challenge-library.menu.title"));
        this.parent = parent;
        this.timerOnlyMode = timerOnlyMode;
    }

    @Override
    protected void init() {
        int buttonWidth = 200;
        int buttonHeight = 20;
        int buttonSpacing = 24;
        int centerX = this.width / 2;
        // The stack starts 40 px above the middle and each button sits 24 px under the one before.
        // Back gets an extra 8 px gap; with a height of 240 the buttons start at 80 and back lands
        // at 80 + 96 + 8 = 184.
        int startY = this.height / 2 - 40;

        Button challengesButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("challenge-library.menu.challenges"),
                        button -> {
                            // Before a world is created, random mode is switched off. The last
                            // manual challenge selection is copied back in as the current
                            // selection, so a random pick from earlier is not carried into the new
                            // world.
                            ChallengeLibraryConfig.setRandomChallengesActive(false);
                            ChallengeLibraryConfig.setSelectedChallengesWithoutUpdatingManual(
                                    ChallengeLibraryConfig.getLastManualSelectedChallenges()
                            );
                            if (this.minecraft != null) {
                                // The callback handed to openFresh shows this menu's parent rather
                                // than the menu itself.
                                CreateWorldScreen.openFresh(this.minecraft, () -> this.minecraft.setScreenAndShow(this.parent));
                            }
                        })
                .bounds(centerX - buttonWidth / 2, startY, buttonWidth, buttonHeight)
                .build());

        Button randomButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("challenge-library.menu.random_challenges"),
                        button -> this.minecraft.setScreenAndShow(new RandomChallengeSelectionScreen(this)))
                .bounds(centerX - buttonWidth / 2, startY + buttonSpacing, buttonWidth, buttonHeight)
                .build());

        Button mapsButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("challenge-library.menu.challenge_maps"),
                        button -> this.minecraft.setScreenAndShow(new ChallengeMapsScreen(this)))
                .bounds(centerX - buttonWidth / 2, startY + buttonSpacing * 2, buttonWidth, buttonHeight)
                .build());

        Button settingsButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("challenge-library.menu.settings"),
                        button -> this.minecraft.setScreenAndShow(new ChallengeSettingsScreen(this, this.timerOnlyMode)))
                .bounds(centerX - buttonWidth / 2, startY + buttonSpacing * 3, buttonWidth, buttonHeight)
                .build());

        Button backButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("gui.back"),
                        button -> this.minecraft.setScreenAndShow(this.parent))
                .bounds(centerX - buttonWidth / 2, startY + buttonSpacing * 4 + 8, buttonWidth, buttonHeight)
                .build());

        // Disabled buttons stay visible but ignore clicks. Settings remains reachable and receives
        // timerOnlyMode so it can limit itself the same way.
        if (this.timerOnlyMode) {
            challengesButton.active = false;
            randomButton.active = false;
            mapsButton.active = false;
            settingsButton.active = true;
            backButton.active = true;
        }
    }

    @Override
    public void onClose() {
        // Escape or any other close leads back to the parent, not to a sub-screen.
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(this.parent);
        }
    }
}
