/*
 * Lets the player choose which challenges random mode may draw from and how many minutes pass
 * between draws. It saves the choice to ChallengeLibraryConfig and, inside a world, also sends it
 * to the server. The fixed list of toggles scrolls inside the band between listTop and listBottom:
 * init computes that band and maxScroll, applyScrollLayout places the buttons for the current
 * scrollOffset, and the scrollbar helpers convert between offset and thumb position.
 * Right-clicking a toggle opens its description. Fewer than two selected challenges disables
 * saving and starting.
 */
package de.obbenia.challengelibrary.client;

import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking;
import de.obbenia.challengelibrary.challenge.ChallengeType;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class RandomChallengeSelectionScreen extends Screen {
	private static final int BUTTON_WIDTH = 200;
	private static final int BUTTON_HEIGHT = 20;
	private static final int ROW_SPACING = 26;
	private static final int SCROLL_STEP = 20;
	private static final int SCROLLBAR_WIDTH = 8;
	private static final int SCROLLBAR_GAP = 8;
	private static final int SCROLLBAR_MIN_THUMB_HEIGHT = 18;

	/**
	 * Row order from top to bottom; its size sets the height of the scrollable content.
	 */
	private static final List<ChallengeType> CHALLENGE_POOL_ORDER = List.of(
			ChallengeType.ONE_INVENTORY_SLOT,
			ChallengeType.NEW_CHUNK_RANDOM_MOB,
			ChallengeType.FIND_THE_ITEM_OR_DIE,
			ChallengeType.DONT_STOP_MOVING,
			ChallengeType.BLOCK_DROP_RANDOMIZER,
			ChallengeType.MOB_DROP_RANDOMIZER,
			ChallengeType.NAME_TEXTURE_SHUFFLE,
			ChallengeType.CHANGING_GRAVITY,
			ChallengeType.NO_JUMPING,
			ChallengeType.ULTRA_FOG,
			ChallengeType.ULTRA_HARDCORE,
			ChallengeType.BLOCK_COOLDOWN,
			ChallengeType.NO_TOOLS,
			ChallengeType.HIGHER_LEVEL_BIGGER_BORDER
	);

	private final Screen parent;
	/**
	 * Working copy of the configured pool; the toggles edit it, and it is written back only on
	 * save or start.
	 */
	private final Set<ChallengeType> selectedPool;
	private int intervalMinutes;
	/**
	 * Read from the config once at construction and passed unchanged by saveAndClose.
	 */
	private boolean randomModeActive;
	private final Map<ChallengeType, Button> challengeButtons = new EnumMap<>(ChallengeType.class);
	private Button intervalButton;
	private Button startButton;
	private Button saveButton;
	private Button cancelButton;
	/**
	 * Pixels the list is scrolled down, kept within 0..maxScroll.
	 */
	private int scrollOffset = 0;
	private int maxScroll = 0;
	private int listTop = 0;
	private int listBottom = 0;
	private int scrollbarX = 0;
	private boolean draggingScrollbar = false;
	/**
	 * Distance from the thumb's top to the point where it was grabbed, so dragging keeps that
	 * point under the cursor.
	 */
	private int scrollbarDragYOffset = 0;

	/**
	 * Static so it outlives this screen while world creation is open; while it is true, onClose
	 * does not switch random mode off.
	 */
	public static boolean skipToGeneration = false;

	public RandomChallengeSelectionScreen(Screen parent) {
		super(Component.translatable("challenge-library.random_selection.title"));
		this.parent = parent;
		this.selectedPool = EnumSet.copyOf(ChallengeLibraryConfig.getRandomChallengesPool());
		this.intervalMinutes = ChallengeLibraryConfig.getRandomChallengesIntervalMinutes();
		this.randomModeActive = ChallengeLibraryConfig.isRandomChallengesActive();
	}

	@Override
	protected void init() {
		int centerX = this.width / 2;
		int top = 40;
		// Layout is built from the bottom up: the save/cancel row is 28 px above the bottom, the
		// interval/start row 24 px above that, and the list ends 8 px higher. With height 240 the
		// rows land at 212 and 188 and the list spans 70..180.
		int bottomButtonsY = this.height - 28;
		int configButtonsY = bottomButtonsY - 24;
		this.listTop = top + 30;
		this.listBottom = configButtonsY - 8;
		this.scrollbarX = centerX + BUTTON_WIDTH / 2 + SCROLLBAR_GAP;

		int listHeight = Math.max(1, this.listBottom - this.listTop + 1);
		// Rows are 26 px apart but the last button is only 20 px tall, so 14 rows give 14*26-6 =
		// 358 px; against a 111 px list, maxScroll becomes 247.
		int contentHeight = Math.max(1, CHALLENGE_POOL_ORDER.size() * ROW_SPACING - (ROW_SPACING - BUTTON_HEIGHT));
		this.maxScroll = Math.max(0, contentHeight - listHeight);
		// init runs again on resize, so an offset from the old size is clamped to the new maximum.
		this.scrollOffset = Math.min(this.scrollOffset, this.maxScroll);

		// Resizing rebuilds every widget, so buttons from the previous init are dropped first.
		this.challengeButtons.clear();

		for (ChallengeType type : CHALLENGE_POOL_ORDER) {
			// Buttons start at listTop; applyScrollLayout then moves each to its row.
			Button button = addRenderableWidget(Button.builder(getLineFor(type), pressed -> togglePoolSelection(type))
					.bounds(centerX - BUTTON_WIDTH / 2, this.listTop, BUTTON_WIDTH, BUTTON_HEIGHT)
					.build());
			this.challengeButtons.put(type, button);
		}

		this.intervalButton = addRenderableWidget(Button.builder(
				Component.translatable("challenge-library.random_selection.interval", this.intervalMinutes),
					pressed -> cycleInterval())
				.bounds(centerX - BUTTON_WIDTH / 2, configButtonsY, 98, BUTTON_HEIGHT)
				.build());

		// Inside a world the button starts random mode; otherwise it opens world creation.
		Component startBtnText = this.minecraft != null && this.minecraft.level != null ? 
			Component.translatable("challenge-library.random_selection.start") : 
			Component.translatable("selectWorld.create");

		this.startButton = addRenderableWidget(Button.builder(startBtnText, pressed -> saveAndStart())
				.bounds(centerX + 2, configButtonsY, 98, BUTTON_HEIGHT)
				.build());

		this.saveButton = addRenderableWidget(Button.builder(Component.translatable("challenge-library.screen.save"), pressed -> saveAndClose())
				.bounds(centerX - BUTTON_WIDTH / 2, bottomButtonsY, 98, BUTTON_HEIGHT)
				.build());

		this.cancelButton = addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, pressed -> onClose())
				.bounds(centerX + 2, bottomButtonsY, 98, BUTTON_HEIGHT)
				.build());

		applyScrollLayout();
		updateButtonLabelsAndState();
	}

	private void cycleInterval() {
		// Cycles 3 → 5 → 10 → 3; any other value, such as one loaded from the config, jumps to 3.
		if (this.intervalMinutes == 3) {
			this.intervalMinutes = 5;
		} else if (this.intervalMinutes == 5) {
			this.intervalMinutes = 10;
		} else {
			this.intervalMinutes = 3;
		}
		this.intervalButton.setMessage(Component.translatable("challenge-library.random_selection.interval", this.intervalMinutes));
	}

	private void toggleStatus() {
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);
		int centerX = this.width / 2;
		graphics.text(this.font, title, centerX - this.font.width(title) / 2, 8, 0xFFFFFFFF, true);

		Component instruction = Component.translatable("challenge-library.random_selection.instruction");
		graphics.text(this.font, instruction, centerX - this.font.width(instruction) / 2, 22, 0xFFFFCC00, true);

		// Same two-challenge minimum that greys out the save and start buttons.
		if (this.selectedPool.size() < 2) {
			Component warning = Component.translatable("challenge-library.random_selection.empty_pool_warning");
			graphics.text(this.font, warning, centerX - this.font.width(warning) / 2, 36, 0xFFFF0000, true);
		}

		// The scrollbar appears only when the content is taller than the list.
		if (this.maxScroll > 0) {
			renderScrollbar(graphics);
		}
	}

	private void saveAndStart() {
		ChallengeLibraryConfig.setRandomChallengesPool(this.selectedPool);
		ChallengeLibraryConfig.setRandomChallengesIntervalMinutes(this.intervalMinutes);
		ChallengeLibraryConfig.setRandomChallengesActive(true);
		ChallengeLibraryConfig.setSelectedChallengesWithoutUpdatingManual(EnumSet.of(ChallengeType.NONE));

		if (this.minecraft != null) {
			// In a world the server is told to start random mode with this pool and interval, and
			// the screen closes back to the game.
			if (this.minecraft.level != null) {
				// In-game switch
				ClientPlayNetworking.send(ChallengeNetworking.SelectRandomChallengesPayload.of(this.selectedPool, this.intervalMinutes, true));
				this.minecraft.setScreenAndShow(null);
			} else {
				// Creating new world
				skipToGeneration = true;
				CreateWorldScreen.openFresh(this.minecraft, () -> {
					skipToGeneration = false;
					this.minecraft.setScreenAndShow(parent);
				});
			}
		}
	}

	/**
	 * Saves pool and interval but leaves the active flag as it was read at construction; in a
	 * world the server gets those same values.
	 */
	private void saveAndClose() {
		ChallengeLibraryConfig.setRandomChallengesPool(this.selectedPool);
		ChallengeLibraryConfig.setRandomChallengesIntervalMinutes(this.intervalMinutes);

		if (this.minecraft != null && this.minecraft.level != null) {
			ClientPlayNetworking.send(ChallengeNetworking.SelectRandomChallengesPayload.of(this.selectedPool, this.intervalMinutes, this.randomModeActive));
		}
		onClose();
	}

	@Override
	public void onClose() {
		// Outside a world, leaving without a pending world creation switches random mode off in
		// the config, and this also happens after saveAndClose.
		if (!skipToGeneration && this.minecraft != null && this.minecraft.level == null) {
			ChallengeLibraryConfig.setRandomChallengesActive(false);
		}
		if (this.minecraft != null) {
			this.minecraft.setScreenAndShow(this.parent);
		}
	}

	private void togglePoolSelection(ChallengeType type) {
		if (selectedPool.contains(type)) {
			selectedPool.remove(type);
		} else {
			selectedPool.add(type);
		}
		updateButtonLabelsAndState();
	}

	private void updateButtonLabelsAndState() {
		for (ChallengeType type : CHALLENGE_POOL_ORDER) {
			Button button = challengeButtons.get(type);
			if (button != null) {
				button.setMessage(getLineFor(type));
			}
		}

		// Random mode needs at least two challenges; with only one selected, save and start stay
		// greyed out.
		boolean hasSelection = this.selectedPool.size() >= 2;
		if (this.saveButton != null) {
			this.saveButton.active = hasSelection;
		}
		if (this.startButton != null) {
			this.startButton.active = hasSelection;
		}

		applyScrollLayout();
	}

	private Component getLineFor(ChallengeType type) {
		boolean selected = selectedPool.contains(type);
		Component prefix = selected ? Component.literal("[✓] ").withStyle(ChatFormatting.GREEN) : Component.literal("[ ] ").withStyle(ChatFormatting.GRAY);
		return Component.empty().append(prefix).append(type.displayNameComponent());
	}

		/**
		 * Row i sits at listTop + i*26 - scrollOffset and is visible while any part overlaps the
		 * band. With offset 30, row 0 lands at listTop-30 and is hidden, while row 1 lands at
		 * listTop-4 and stays visible because its bottom is inside.
		 */
		private void applyScrollLayout() {
			int centerX = this.width / 2;
			int index = 0;
			for (ChallengeType type : CHALLENGE_POOL_ORDER) {
				Button button = challengeButtons.get(type);
				if (button == null) {
					continue;
				}
				int y = this.listTop + index * ROW_SPACING - this.scrollOffset;
				button.setX(centerX - BUTTON_WIDTH / 2);
				button.setY(y);
				button.visible = y + BUTTON_HEIGHT >= this.listTop && y <= this.listBottom;
				index++;
			}
		}

		@Override
		public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
			// With nothing to scroll, the wheel event falls through to the default handling.
			if (this.maxScroll <= 0) {
				return false;
			}
			// One notch up (1.0) lowers the offset by 20 px; the int cast drops fractions, so 0.3
			// moves 6 px, and the result is clamped to 0..maxScroll.
			this.scrollOffset = Math.max(0, Math.min(this.maxScroll, this.scrollOffset - (int) (verticalAmount * SCROLL_STEP)));
			applyScrollLayout();
			return true;
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
			double mouseX = event.x();
			double mouseY = event.y();

			// A right-click on a visible toggle opens that challenge's description with this
			// screen as parent, and consumes the click without toggling.
			if (event.button() == 1) {
				for (Map.Entry<ChallengeType, Button> entry : this.challengeButtons.entrySet()) {
					ChallengeType challengeType = entry.getKey();
					Button button = entry.getValue();
					if (!button.visible || !button.isMouseOver(mouseX, mouseY)) {
						continue;
					}
					if (this.minecraft != null) {
						button.playDownSound(this.minecraft.getSoundManager());
						this.minecraft.setScreenAndShow(new ChallengeDescriptionScreen(this, challengeType, true));
					}
					return true;
				}
			}

			if (this.maxScroll > 0 && event.button() == 0 && isOverScrollbar(mouseX, mouseY)) {
				int thumbTop = getScrollbarThumbTop();
				int thumbHeight = getScrollbarThumbHeight();
				// A click on the thumb starts a drag; a click elsewhere on the track jumps so the
				// thumb centers on the cursor.
				if (mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight) {
					this.draggingScrollbar = true;
					this.scrollbarDragYOffset = (int) mouseY - thumbTop;
				} else {
					centerScrollbarTo((int) mouseY);
				}
				return true;
			}

			return super.mouseClicked(event, doubleClick);
		}

		@Override
		public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
			// Only drags that began on the thumb are handled here; all others go to the default
			// handling.
			if (this.draggingScrollbar && event.button() == 0) {
				double mouseY = event.y();
				int targetThumbTop = (int) mouseY - this.scrollbarDragYOffset;
				setScrollOffsetFromThumbTop(targetThumbTop);
				return true;
			}
			return super.mouseDragged(event, dragX, dragY);
		}

		@Override
		public boolean mouseReleased(MouseButtonEvent event) {
			// Only the left button ends a drag, matching the button that started it.
			if (event.button() == 0 && this.draggingScrollbar) {
				this.draggingScrollbar = false;
				return true;
			}
			return super.mouseReleased(event);
		}

		private void renderScrollbar(GuiGraphicsExtractor graphics) {
			int trackLeft = this.scrollbarX;
			int trackRight = trackLeft + SCROLLBAR_WIDTH;
			int trackTop = this.listTop;
			int trackBottom = this.listBottom;

			graphics.fill(trackLeft, trackTop, trackRight, trackBottom, 0xAA2B2B2B);

			int thumbTop = getScrollbarThumbTop();
			int thumbHeight = getScrollbarThumbHeight();
			int thumbColor = this.draggingScrollbar ? 0xFFD0D0D0 : 0xFFB0B0B0;
			// The thumb is inset one pixel on each side and drawn lighter while dragged.
			graphics.fill(trackLeft + 1, thumbTop, trackRight - 1, thumbTop + thumbHeight, thumbColor);
		}

		private boolean isOverScrollbar(double mouseX, double mouseY) {
			// Bounds are inclusive and cover the 8 px track beside the list.
			return mouseX >= this.scrollbarX && mouseX <= this.scrollbarX + SCROLLBAR_WIDTH && mouseY >= this.listTop && mouseY <= this.listBottom;
		}

		/**
		 * Maps scrollOffset linearly onto the thumb's travel: a 110 px track with a 34 px thumb
		 * gives a travel of 76, so an offset of 247 out of 247 puts the thumb at listTop+76.
		 */
		private int getScrollbarThumbTop() {
			int trackHeight = Math.max(1, this.listBottom - this.listTop);
			int thumbHeight = getScrollbarThumbHeight();
			int travel = Math.max(1, trackHeight - thumbHeight);
			if (this.maxScroll <= 0) {
				return this.listTop;
			}
			float progress = (float) this.scrollOffset / (float) this.maxScroll;
			return this.listTop + Math.round(progress * travel);
		}

		private int getScrollbarThumbHeight() {
			int trackHeight = Math.max(1, this.listBottom - this.listTop);
			int listHeight = Math.max(1, this.listBottom - this.listTop + 1);
			int contentHeight = Math.max(1, CHALLENGE_POOL_ORDER.size() * ROW_SPACING - (ROW_SPACING - BUTTON_HEIGHT));
			// Thumb length scales with the visible fraction, e.g. 111/358 of a 110 px track ≈ 34
			// px; it is capped at the track height and then raised to at least 18 px.
			int rawThumbHeight = Math.round(((float) listHeight / (float) contentHeight) * trackHeight);
			return Math.max(SCROLLBAR_MIN_THUMB_HEIGHT, Math.min(trackHeight, rawThumbHeight));
		}

		/**
		 * Subtracting half the thumb height makes the clicked point the thumb's middle.
		 */
		private void centerScrollbarTo(int mouseY) {
			int thumbHeight = getScrollbarThumbHeight();
			int desiredTop = mouseY - (thumbHeight / 2);
			setScrollOffsetFromThumbTop(desiredTop);
		}

		/**
		 * Inverse of getScrollbarThumbTop: it clamps the thumb into its travel, then scales. A
		 * thumb top 38 px into a 76 px travel gives progress 0.5 and offset round(123.5) = 124 of
		 * 247.
		 */
		private void setScrollOffsetFromThumbTop(int thumbTop) {
			int trackHeight = Math.max(1, this.listBottom - this.listTop);
			int thumbHeight = getScrollbarThumbHeight();
			int travel = Math.max(1, trackHeight - thumbHeight);
			int clampedThumbTop = Math.max(this.listTop, Math.min(this.listTop + travel, thumbTop));
			float progress = (float) (clampedThumbTop - this.listTop) / (float) travel;
			this.scrollOffset = Math.round(progress * this.maxScroll);
			applyScrollLayout();
		}
}
