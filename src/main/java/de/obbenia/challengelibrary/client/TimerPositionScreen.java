/*
 * Editor screen where the player drags a preview of the timer text over a grid to choose its
 * position, stored as fractions of screen width and height. Rendering and mouseClicked compute the
 * text's top-left corner from posX and posY with the same formula, so the hit test matches what is
 * drawn. Pressing on the text starts a drag, and mouseDragged updates posX and posY without
 * snapping. mouseReleased snaps the center to the grid and writes both values to the config, while
 * closing only returns to the parent screen.
 */
package de.obbenia.challengelibrary.client;

import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Ein graphischer Editor zur Positionierung des Timers.
 * Unterstützt Drag & Drop und zeigt ein Raster an.
 */
public class TimerPositionScreen extends Screen {

    private static final Identifier PREVIEW_TEXTURE = Identifier.parse("challenge-library:textures/gui/timer_preview.png");

    private final Screen parent;
    private boolean dragging = false;
    /**
     * Distance from the press point to the text center, kept so the text does not jump under the
     * cursor while dragging.
     */
    private double dragOffsetX = 0;
    private double dragOffsetY = 0;

    /**
     * Relative position of the text center in 0..1; a negative or NaN value selects the default
     * centered layout.
     */
    private float posX, posY;
    private final int GRID_SPACING = 10; // Rasterabstand in Pixeln

    public TimerPositionScreen(Screen parent) {
        super(Component.translatable("challenge-library.settings.timer.position_title"));
        this.parent = parent;
        this.posX = ChallengeLibraryConfig.getTimerPosX();
        this.posY = ChallengeLibraryConfig.getTimerPosY();
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(centerX - 50, this.height - 24, 100, 20).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Immer das Vorschau-Bild rendern
        graphics.blit(PREVIEW_TEXTURE, 0, 0, this.width, this.height, 0, 1, 0, 1);
    }
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // Raster in halbtransparentem Weiss, Mittellinien in Rot
        for (int x = 0; x <= this.width; x += GRID_SPACING) {
            // Lines closer than 5 pixels to the screen center are drawn opaque red; with width 400
            // that is only x=200, and every other line is white at low alpha.
            int color = Math.abs(x - this.width / 2) < 5 ? 0xFFFF0000 : 0x40FFFFFF; // Rot fuer Mitte, Weiss fuer Raster
            graphics.fill(x, 0, x + 1, this.height, color);
        }
        for (int y = 0; y <= this.height; y += GRID_SPACING) {
            int color = Math.abs(y - this.height / 2) < 5 ? 0xFFFF0000 : 0x40FFFFFF;
            graphics.fill(0, y, this.width, y + 1, color);
        }

        // Rendern des eigentlichen Timer-Textes mit Skalierung
        String timerText = ChallengeTimerHudOverlay.formatForDisplay(45296, ChallengeLibraryConfig.getTimerFormat());
        // The configured color gets full alpha added, and the scale converts the percentage, e.g.
        // 150 becomes 1.5.
        int color = ChallengeTimerHudOverlay.parseHexColor(ChallengeLibraryConfig.getTimerColorHex(), 0xFFD700) | 0xFF000000;

        float scale = ChallengeLibraryConfig.getTimerScalePercent() / 100.0f;
        int textWidth = this.font.width(timerText);
        int px, py;

        // Default layout: horizontally centered using the scaled width, with a fixed top or bottom
        // offset; e.g. width 400 and text width 50 at scale 1.5 give px=(400-75)/2=162.
        if (!(posX >= 0 && posY >= 0)) {
            int baseY = ChallengeLibraryConfig.isTimerAtTop() ? 6 : this.height - 70;
            px = (int) ((this.width - (textWidth * scale)) / 2.0f);
            py = baseY;
        } else {
            // posX and posY mark the text center, so half the scaled size is subtracted; with
            // width 400, posX 0.5 and a scaled width of 75, px=(int)162.5=162.
            px = (int) (this.width * posX - (textWidth * scale) / 2.0f);
            py = (int) (this.height * posY - (this.font.lineHeight * scale) / 2.0f);
        }

        // Hervorhebung der Position (wenn man zieht)
        if (dragging) {
            int pw = (int)(textWidth * scale);
            int ph = (int)(this.font.lineHeight * scale);
            int frameColor = 0xFFFF0000; // Rot
            int border = 4;
            // Four one-pixel fills form a red outline 4 pixels outside the scaled text box.
            graphics.fill(px - border, py - border, px + pw + border, py - border + 1, frameColor);
            graphics.fill(px - border, py - border, px - border + 1, py + ph + border, frameColor);
            graphics.fill(px - border, py + ph + border - 1, px + pw + border, py + ph + border, frameColor);
            graphics.fill(px + pw + border - 1, py - border, px + pw + border, py + ph + border, frameColor);
        }

        // Text selbst
        graphics.pose().pushMatrix();
        // Translating before scaling keeps px and py in unscaled screen pixels while the text is
        // drawn scaled at the origin; popMatrix limits the scale to this text.
        graphics.pose().translate(px, py);
        graphics.pose().scale(scale, scale);
        graphics.text(this.font, Component.literal(timerText), 0, 0, color, true);
        graphics.pose().popMatrix();

        // Hinweis oben links
        graphics.text(this.font, Component.translatable("challenge-library.settings.timer.position_hint"),
                5, 5, 0xFFFFFFFF, true);
    }
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets such as the Done button get the click first.
        if (super.mouseClicked(event, doubleClick)) return true;
        if (event.button() == 0) { // Linke Maustaste
            // Hier nutzen wir eine kleine Approximation der Text-Boundaries (Scale/Pos wie in config)
            String timerText = ChallengeTimerHudOverlay.formatForDisplay(45296, ChallengeLibraryConfig.getTimerFormat());
            int textWidth = this.font.width(timerText);
            float scale = ChallengeLibraryConfig.getTimerScalePercent() / 100.0f;

            int px, py;
            // Must mirror the placement formula in extractRenderState, otherwise the clickable
            // area would differ from the drawn text.
            if (!(posX >= 0 && posY >= 0)) {
                int baseY = ChallengeLibraryConfig.isTimerAtTop() ? 6 : this.height - 70;
                px = (int) ((this.width - (textWidth * scale)) / 2.0f);
                py = baseY;
            } else {
                px = (int) (this.width * posX - (textWidth * scale) / 2.0f);
                py = (int) (this.height * posY - (this.font.lineHeight * scale) / 2.0f);
            }

            double mx = event.x();
            double my = event.y();

            if (mx >= px && mx <= px + textWidth * scale && my >= py && my <= py + this.font.lineHeight * scale) {
                dragging = true;
                // The offset is measured from the text center, because later mouse positions minus
                // this offset are passed to updatePosition as center coordinates.
                dragOffsetX = mx - (px + (textWidth * scale) / 2.0f);
                dragOffsetY = my - (py + (this.font.lineHeight * scale) / 2.0f);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (dragging) {
            // Only posX and posY change while dragging; the config is untouched until release.
            updatePosition(event.x() - dragOffsetX, event.y() - dragOffsetY, false);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (event.button() == 0 && dragging) {
            dragging = false;
            // Einrasten auf Raster
            updatePosition(event.x() - dragOffsetX, event.y() - dragOffsetY, true);
            ChallengeLibraryConfig.setTimerPosX(posX);
            ChallengeLibraryConfig.setTimerPosY(posY);
            return true;
        }
        return super.mouseReleased(event);
    }

    private void updatePosition(double centerX, double centerY, boolean snap) {
        // Berechnet die relative Position basierend auf der Center-Koordinate des Textes

        double newX = centerX;
        double newY = centerY;

        if (snap) {
            // Rounds the center pixel to the nearest multiple of 10, e.g. 123 becomes 120, which
            // on a 400-wide screen stores posX 0.3.
            newX = Math.round(newX / GRID_SPACING) * GRID_SPACING;
            newY = Math.round(newY / GRID_SPACING) * GRID_SPACING;
        }

        // Dividing by the screen size makes the stored value independent of resolution. The clamp
        // afterwards keeps both values in 0..1, so after any drag the default centered layout is
        // no longer used.
        posX = (float) (newX / this.width);
        posY = (float) (newY / this.height);

        // Clamping
        if (posX < 0) posX = 0;
        if (posX > 1) posX = 1;
        if (posY < 0) posY = 0;
        if (posY > 1) posY = 1;
    }

    @Override
    public void onClose() {
        // No config write is needed here, because the position was already saved on mouse release.
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(parent);
        }
    }
}
