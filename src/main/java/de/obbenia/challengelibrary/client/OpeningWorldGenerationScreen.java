/*
 * Placeholder screen that, on its first tick, hands over to Minecraft's world creation screen and
 * shows the parent again when that screen's callback runs.
 */
package de.obbenia.challengelibrary.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;

public class OpeningWorldGenerationScreen extends Screen {

	private final Screen parent;
	private boolean opened = false;

	public OpeningWorldGenerationScreen(Screen parent) {
		super(Component.literal("Opening Challenges..."));
		this.parent = parent;
	}

	@Override
	public void tick() {
		if (!opened && this.minecraft != null) {
			// Set before opening so later ticks of this screen never open world creation a second
			// time.
			opened = true;
			CreateWorldScreen.openFresh(this.minecraft, () -> {
				this.minecraft.setScreenAndShow(parent);
			});
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		
		int x = (width - this.font.width(title)) / 2;
		int y = height / 2 - 10;
		
		graphics.text(this.font, title, x, y, 0xFFFFFFFF, true);
	}

	@Override
	public boolean shouldCloseOnEsc() {
		return false;
	}
}
