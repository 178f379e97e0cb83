/*
 * Lets the player pick the timer color with three channel sliders and shows a live preview. The
 * constructor reads the stored hex color, with a fallback, and splits it into the r, g and b
 * fields. The sliders write back into those fields through callbacks, and rendering reads them
 * each frame for the preview and the hex label. Only the Done button stores the color; Cancel and
 * onClose just return to the parent screen, so other edits are discarded.
 */
package de.obbenia.challengelibrary.client;

import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;

import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Einfacher RGB-Farbwaehler fuer den Timer.
 */
public class TimerColorPickerScreen extends Screen {

    private final Screen parent;
    private int r, g, b;

    public TimerColorPickerScreen(Screen parent) {
        super(Component.translatable("challenge-library.settings.timer.color_picker"));
        this.parent = parent;

        // The color is packed as 0xRRGGBB, so shifting and masking extracts each 0–255 channel,
        // e.g. 0x12AB34 gives r=0x12, g=0xAB, b=0x34.
        int rgb = ChallengeTimerHudOverlay.parseHexColor(ChallengeLibraryConfig.getTimerColorHex(), 0xFFD700);
        this.r = (rgb >> 16) & 0xFF;
        this.g = (rgb >> 8) & 0xFF;
        this.b = rgb & 0xFF;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int y = this.height / 2 - 50;

        // Each slider starts at channel/255, and its callback assigns the rounded 0–255 value back
        // into the matching field. Because init builds the sliders from the current fields,
        // rebuilt widgets keep the values chosen so far.
        this.addRenderableWidget(new RgbSlider(centerX - 120, y, 240, 20, Component.literal("R"), r / 255.0, v -> r = v));
        this.addRenderableWidget(new RgbSlider(centerX - 120, y + 24, 240, 20, Component.literal("G"), g / 255.0, v -> g = v));
        this.addRenderableWidget(new RgbSlider(centerX - 120, y + 48, 240, 20, Component.literal("B"), b / 255.0, v -> b = v));

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> {
            // The color must be stored before onClose runs, since onClose only switches screens.
            ChallengeLibraryConfig.setTimerColorHex(getHex());
            onClose();
        }).bounds(centerX - 100, y + 88, 98, 20).build());

        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), button -> onClose())
                .bounds(centerX + 2, y + 88, 98, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        int y = this.height / 2 - 92;

        // Vorschau
        int color = (r << 16) | (g << 8) | b;
        String previewText = ChallengeTimerHudOverlay.formatForDisplay(45296, ChallengeLibraryConfig.getTimerFormat());
        int textWidth = this.font.width(previewText);

        graphics.text(this.font, Component.translatable("challenge-library.settings.timer.preview"), centerX - 40, y - 2, 0xFFFFFFFF, false);
        // The preview is centered by subtracting half its measured width. The alpha byte
        // 0xFF000000 is added because the fields hold only RGB.
        graphics.text(this.font, Component.literal(previewText), centerX - textWidth / 2, y + 12, 0xFF000000 | color, true);

        graphics.text(this.font, Component.translatable("challenge-library.settings.timer.color_hex", getHex()), centerX - 36, y + 30, 0xFFFFFFFF, false);
    }

    private String getHex() {
        // Two uppercase hex digits per channel, e.g. r=255, g=128, b=0 gives #FF8000.
        return String.format("#%02X%02X%02X", r, g, b);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(parent);
        }
    }

    /**
     * Slider that maps its 0.0–1.0 position to an integer channel value and forwards it through
     * the callback.
     */
    private static class RgbSlider extends AbstractSliderButton {
        private final IntConsumer onValue;
        private final Component label;

        public RgbSlider(int x, int y, int width, int height, Component label, double value, IntConsumer onValue) {
            super(x, y, width, height, Component.empty(), value);
            this.label = label;
            this.onValue = onValue;
            // The base constructor receives an empty message, so both calls run here to set the
            // label text and push the initial value; for a value of 0.5, round(127.5) gives 128.
            applyValue();
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            int v = (int) Math.round(this.value * 255.0);
            this.setMessage(Component.literal(label.getString() + ": " + v));
        }

        @Override
        protected void applyValue() {
            int v = (int) Math.round(this.value * 255.0);
            onValue.accept(v);
        }
    }
}
