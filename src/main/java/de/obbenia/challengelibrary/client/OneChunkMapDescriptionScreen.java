/*
 * Shows the one-chunk map's title and translated description centered on screen, with an OK button
 * that returns to the screen it was opened from.
 */
package de.obbenia.challengelibrary.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class OneChunkMapDescriptionScreen extends Screen {

	private final Screen parent;

	public OneChunkMapDescriptionScreen(Screen parent) {
		super(Component.translatable("challenge-library.map.one_chunk.title"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		int centerX = width / 2;
		int centerY = height / 2;

		// Text wraps 60 px narrower than the screen, leaving 30 px on each side, and is centered
		// as a block set 10 px above the middle.
		MultiLineTextWidget textWidget = new MultiLineTextWidget(
			Component.translatable("challenge-library.map.one_chunk.description").withStyle(ChatFormatting.WHITE),
			font
		).setMaxWidth(width - 60).setCentered(true);

		textWidget.setPosition(centerX - textWidget.getWidth() / 2, centerY - textWidget.getHeight() / 2 - 10);
		addRenderableWidget(textWidget);

		// The button sits 20 px below the text block's bottom edge, so it follows the wrapped text
		// height; it is 200 px wide and centered on the screen.
		int buttonY = centerY + textWidget.getHeight() / 2 + 20;
		addRenderableWidget(Button.builder(CommonComponents.GUI_OK, button -> onClose())
			.bounds(centerX - 100, buttonY, 200, 20)
			.build());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		int centerX = width / 2;
		graphics.text(font, title, centerX - font.width(title) / 2, height / 2 - 60, 0xFFFFFFFF, true);
	}

	@Override
	public void onClose() {
		if (minecraft != null) {
			minecraft.setScreenAndShow(parent);
		}
	}
}
