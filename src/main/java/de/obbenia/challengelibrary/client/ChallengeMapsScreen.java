/*
 * Offers a one-chunk challenge map. A left click runs OneChunkMapCreator on a background thread
 * while a status line reports progress. On success the player leaves any open world, sees the
 * world list, and the new world opens shortly after. The generate button is disabled for the whole
 * run and re-enabled only on failure. A right click on it opens a description screen instead.
 */
package de.obbenia.challengelibrary.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChallengeMapsScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChallengeMapsScreen.class);

    private final Screen parent;
    /**
     * Text drawn under the generate button; replaced while a copy runs and when it ends.
     */
    private Component status = Component.translatable("challenge-library.map.status.idle");
    private Button oneChunkButton;

    public ChallengeMapsScreen(Screen parent) {
        super(Component.translatable("challenge-library.menu.challenge_maps"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int buttonWidth = 200;
        int buttonHeight = 20;
        int centerX = this.width / 2;
        int y = this.height / 2 - 20;

        this.oneChunkButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("challenge-library.map.one_chunk.generate"),
                        button -> this.generateOneChunkMap())
                .bounds(centerX - buttonWidth / 2, y, buttonWidth, buttonHeight)
                .build());

        this.addRenderableWidget(Button.builder(
                        CommonComponents.GUI_BACK,
                        button -> this.onClose())
                .bounds(centerX - buttonWidth / 2, this.height - 30, buttonWidth, buttonHeight)
                .build());
    }

    private void generateOneChunkMap() {
        if (this.minecraft == null || this.oneChunkButton == null) {
            return;
        }

        // Disabled first so the button cannot start a second copy while one is still running.
        this.oneChunkButton.active = false;
        this.status = Component.translatable("challenge-library.map.status.copying");
        // The directory is read on the client thread and captured as a Path, so the background
        // task needs no client access.
        Path gameDirectory = this.minecraft.gameDirectory.toPath();

        // Any exception is logged and rethrown unchecked, since the supplier cannot throw checked
        // exceptions; the future then completes with that error.
        CompletableFuture.supplyAsync(() -> {
            try {
                return OneChunkMapCreator.createFromSourceWorld(gameDirectory);
            } catch (Exception e) {
                LOGGER.error("Failed to generate one chunk map", e);
                throw new RuntimeException(e.getMessage(), e);
            }
        }).whenComplete((result, error) -> this.minecraft.execute(() -> {
            if (error != null) {
                LOGGER.error("Map generation failed with error", error);
                this.status = Component.translatable("challenge-library.map.status.error",
                        error.getCause() != null ? error.getCause().getMessage() : error.getMessage());
                if (this.oneChunkButton != null) {
                    this.oneChunkButton.active = true;
                }
                return;
            }

            Path worldPath = gameDirectory.resolve("saves").resolve(result.worldFolderName());
            Path levelDat = worldPath.resolve("level.dat");
            // Even after a reported success, the world is only opened if its level.dat exists.
            // Otherwise the error names the folder and the button can be used again.
            if (!Files.isRegularFile(levelDat)) {
                this.status = Component.translatable("challenge-library.map.status.error",
                        "level.dat fehlt: " + worldPath);
                if (this.oneChunkButton != null) {
                    this.oneChunkButton.active = true;
                }
                return;
            }

            // Success text comes from the key and detail the creator returned.
            this.status = Component.translatable(result.messageKey(), result.detail());
            if (this.minecraft.level != null) {
                // An open world is left first, so the new one is not opened while another is still
                // loaded.
                this.minecraft.disconnectFromWorld(Component.translatable("menu.savingLevel"));
            }
            // The world list is shown first. About 150 ms later the new folder is opened, hopping
            // back to the client thread from the delayed executor. If opening is abandoned, the
            // callback shows a fresh world list with no parent.
            this.minecraft.setScreenAndShow(new SelectWorldScreen(this));
            CompletableFuture.delayedExecutor(150, TimeUnit.MILLISECONDS).execute(() -> this.minecraft.execute(() ->
                    this.minecraft.createWorldOpenFlows().openWorld(result.worldFolderName(), () -> this.minecraft.setScreenAndShow(new SelectWorldScreen(null)))
            ));
        }));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Mouse button 1 is the right button. A right click over the visible generate button opens
        // its description instead of generating. The click sound is played here, and true is
        // returned so the click is not passed on to the button.
        if (event.button() == 1
                && oneChunkButton != null
                && oneChunkButton.visible
                && oneChunkButton.isMouseOver(event.x(), event.y())) {
            if (this.minecraft != null) {
                this.oneChunkButton.playDownSound(this.minecraft.getSoundManager());
                this.minecraft.setScreenAndShow(new OneChunkMapDescriptionScreen(this));
            }
            return true;
        }

        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        int centerX = this.width / 2;
        // Title at 20 px from the top. The status goes 12 px below the middle, just under the
        // button, whose 20 px top sits 20 px above the middle, in grey without a shadow.
        graphics.text(this.font, this.title, centerX - this.font.width(this.title) / 2, 20, 0xFFFFFFFF, true);
        graphics.text(this.font, this.status, centerX - this.font.width(this.status) / 2, this.height / 2 + 12, 0xFFAAAAAA, false);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one, even while a generation is still running.
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(this.parent);
        }
    }
}
