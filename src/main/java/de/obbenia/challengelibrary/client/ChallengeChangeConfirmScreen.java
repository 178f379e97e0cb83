/*
 * Generic yes/no dialog that shows its message as centred multi-line text, paints the title above
 * it while rendering, and places two buttons below. Yes only runs the supplied callback and does
 * not leave the screen, so the callback decides where to go next. No and escape both return to the
 * parent.
 */
package de.obbenia.challengelibrary.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ChallengeChangeConfirmScreen extends Screen {
    private final Screen parent;
    private final Runnable onConfirm;
    private final Component message;
    private final Component yesText;
    private final Component noText;

    public ChallengeChangeConfirmScreen(Screen parent, Runnable onConfirm) {
        this(
                parent,
                Component.translatable("challenge-library.screen.confirm_change.title"),
                Component.translatable("challenge-library.screen.confirm_change.message"),
                Component.translatable("challenge-library.screen.confirm_change.yes"),
                Component.translatable("challenge-library.screen.confirm_change.no"),
                onConfirm
        );
    }

    public ChallengeChangeConfirmScreen(
            Screen parent,
            Component title,
            Component message,
            Component yesText,
            Component noText,
            Runnable onConfirm
    ) {
        super(title);
        this.parent = parent;
        this.message = message;
        this.yesText = yesText;
        this.noText = noText;
        this.onConfirm = onConfirm;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        MultiLineTextWidget text = new MultiLineTextWidget(this.message, this.font)
                .setMaxWidth(this.width - 60)
                .setCentered(true);
        // The text block is centred 20 pixels above the screen centre. Its measured height also
        // places the buttons about 36 pixels below its lower edge, so longer messages push the
        // buttons down.
        text.setPosition(centerX - text.getWidth() / 2, centerY - text.getHeight() / 2 - 20);
        this.addRenderableWidget(text);

        // With a null callback the yes button does nothing.
        this.addRenderableWidget(Button.builder(this.yesText, button -> {
            if (this.onConfirm != null) {
                this.onConfirm.run();
            }
        }).bounds(centerX - 102, centerY + text.getHeight() / 2 + 16, 98, 20).build());

        // The two 98-pixel buttons leave an 8-pixel gap centred on the screen: yes spans
        // centerX-102 to centerX-4, no spans centerX+4 to centerX+102.
        this.addRenderableWidget(Button.builder(this.noText, button -> this.onClose())
                .bounds(centerX + 4, centerY + text.getHeight() / 2 + 16, 98, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int centerX = this.width / 2;
        int titleY = this.height / 2 - 56;
        // The title is drawn after the superclass pass so it sits on top, in opaque white ARGB
        // with a shadow, 56 pixels above the screen centre.
        graphics.text(this.font, this.title, centerX - this.font.width(this.title) / 2, titleY, 0xFFFFFFFF, true);
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(this.parent);
        }
    }
}
