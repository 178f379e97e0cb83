/*
 * Shows every challenge type as a toggle button in a scrollable column, with a scrollbar, a save
 * button and a cancel button. Clicks edit a working copy of the selection, which is compared with
 * the copy loaded from ChallengeLibraryConfig when saving. `init` computes the list bounds and
 * `maxScroll`, builds the buttons and places them through `applyScrollLayout`. Wheel, click and
 * drag handlers all change `scrollOffset` and then re-run that layout. The thumb methods convert
 * between offset and thumb position in both directions.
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
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class ChallengeSelectionScreen extends Screen {
	private static final int BUTTON_WIDTH = 200;
	private static final int BUTTON_HEIGHT = 20;
	private static final int ROW_SPACING = 26;
	private static final int SCROLL_STEP = 20;
	private static final int SCROLLBAR_WIDTH = 8;
	private static final int SCROLLBAR_GAP = 8;
	private static final int SCROLLBAR_MIN_THUMB_HEIGHT = 18;
	/**
	 * Fixes the row order: a type's index here decides its row, so NONE is always the first row.
	 */
	private static final List<ChallengeType> CHALLENGE_ORDER = List.of(
			ChallengeType.NONE,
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
			ChallengeType.HIGHER_LEVEL_BIGGER_BORDER,
			ChallengeType.NETHER_START);

	private final Screen parent;
	/**
	 * Kept unchanged so that saving can tell whether the edited selection differs from the loaded
	 * one.
	 */
	private final Set<ChallengeType> originalChallenges;
	/**
	 * Working copy edited by the toggles; held in an EnumSet, so iteration follows the enum's
	 * declaration order.
	 */
	private final Set<ChallengeType> selectedChallenges;
	private final Map<ChallengeType, Button> challengeButtons = new EnumMap<>(ChallengeType.class);
	private Button saveButton;
	private Button cancelButton;
	/**
	 * Pixels the list is shifted upward, kept within 0..maxScroll; the remaining fields are
	 * written by `init` and read by the scroll, drag and render code.
	 */
	private int scrollOffset = 0;
	private int maxScroll = 0;
	private int listTop = 0;
	private int listBottom = 0;
	private int scrollbarX = 0;
	private boolean draggingScrollbar = false;
	/**
	 * Distance from the thumb's top to the point where it was grabbed, so the thumb does not jump
	 * when a drag starts.
	 */
	private int scrollbarDragYOffset = 0;

	public ChallengeSelectionScreen(Screen parent) {
		super(Component.translatable("challenge-library.screen.title"));
		this.parent = parent;
		this.originalChallenges = ChallengeLibraryConfig.getSelectedChallenges();
		this.selectedChallenges = EnumSet.copyOf(originalChallenges);
	}

	@Override
	protected void init() {
		int centerX = this.width / 2;
		// The list starts a fifth of the way down but never above y=24, leaving room for the title
		// drawn 20 px higher.
		int top = Math.max(24, this.height / 5);
		int bottomButtonsY = this.height - 28;
		int hintY = bottomButtonsY - 14;
		this.listTop = top;
		// Forces the list area to be at least one button tall even on very short windows.
		this.listBottom = Math.max(this.listTop + BUTTON_HEIGHT, hintY - 8);

		// Scrollbar sits to the right of the list.
		this.scrollbarX = centerX + (BUTTON_WIDTH / 2) + SCROLLBAR_GAP;

		// Example with all 16 types on a 240 px high screen: listTop=48, listBottom=190,
		// listHeight=143, contentHeight=16*26-6=410, so maxScroll=267.
		int listHeight = this.listBottom - this.listTop + 1;
		int contentHeight = Math.max(0, (CHALLENGE_ORDER.size() * ROW_SPACING) - (ROW_SPACING - BUTTON_HEIGHT));
		this.maxScroll = Math.max(0, contentHeight - listHeight);
		// `init` runs again on resize, so an offset kept from a taller window is clamped to the
		// new maximum.
		this.scrollOffset = Math.min(this.scrollOffset, this.maxScroll);

		// Rebuilt on every `init` so that the map holds only the widgets of the current layout.
		challengeButtons.clear();
		for (ChallengeType type : CHALLENGE_ORDER) {
			// All buttons start on the same row; `applyScrollLayout` spreads them out afterwards.
			Button button = addRenderableWidget(Button.builder(getLineFor(type), ignored -> handleButtonClick(type))
					.bounds(centerX - (BUTTON_WIDTH / 2), top, BUTTON_WIDTH, BUTTON_HEIGHT)
					.build());
			challengeButtons.put(type, button);
		}

		saveButton = addRenderableWidget(Button.builder(Component.translatable("challenge-library.screen.save"), ignored -> saveAndClose())
				.bounds(centerX - (BUTTON_WIDTH / 2), bottomButtonsY, 98, BUTTON_HEIGHT)
				.build());

		cancelButton = addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL, ignored -> onClose())
				.bounds(centerX + 2, bottomButtonsY, 98, BUTTON_HEIGHT)
				.build());

		applyScrollLayout();
		updateButtonLabelsAndState();

		// Runs after the label update, which sets `active` on every button, so this lock is not
		// overwritten.
		if (ChallengeClientState.isUhcFailed()) {
			for (Button b : challengeButtons.values()) {
				b.active = false;
			}
			saveButton.active = false;
		}
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		super.extractRenderState(graphics, mouseX, mouseY, delta);
		int centerX = this.width / 2;
		// Same formula as in `init`, so the title stays 20 px above the list.
		int top = Math.max(24, this.height / 5);
		graphics.text(this.font, this.title, centerX - this.font.width(this.title) / 2, top - 20, 0xFFFFFFFF, true);
		// The hint and the scrollbar appear only when the content is taller than the list area.
		if (this.maxScroll > 0) {
			Component hint = Component.translatable("challenge-library.screen.scroll_hint");
			graphics.text(this.font, hint, centerX - (BUTTON_WIDTH / 2), this.listBottom + 8, 0xFFAAAAAA, false);
			renderScrollbar(graphics);
		}
		if (ChallengeClientState.isUhcFailed()) {
			Component uhcTitle = Component.translatable("challenge-library.uhc.failed.title").withStyle(ChatFormatting.RED, ChatFormatting.BOLD);
			Component uhcMessage = Component.translatable("challenge-library.uhc.failed").withStyle(ChatFormatting.RED);
			graphics.text(this.font, uhcTitle, centerX - this.font.width(uhcTitle) / 2, 10, 0xFFFF0000, true);
			graphics.text(this.font, uhcMessage, centerX - this.font.width(uhcMessage) / 2, 22, 0xFFFF0000, true);
		}
	}

	private void saveAndClose() {
		boolean inWorld = minecraft != null && minecraft.level != null;
		// EnumSet equality compares contents, so toggling a challenge on and back off counts as
		// unchanged.
		boolean selectionChanged = !selectedChallenges.equals(originalChallenges);
		if (inWorld && selectionChanged) {
			// In a world a changed selection needs confirmation first; the confirm screen gets the
			// apply step as its callback.
			minecraft.setScreenAndShow(new ChallengeChangeConfirmScreen(this, this::applySelectionAndClose));
			return;
		}

		applySelectionAndClose();
	}

	/**
	 * Called either directly or by the confirm screen; it stores the selection in the config and
	 * then returns to the parent.
	 */
	private void applySelectionAndClose() {
		ChallengeLibraryConfig.setSelectedChallenges(selectedChallenges);
		// Outside a world, saving a manual selection exits Random Challenges mode.
		// Inside a world, the selection is sent to the server.
		if (minecraft != null && minecraft.level == null) {
			ChallengeLibraryConfig.setRandomChallengesActive(false);
		}
		if (minecraft != null && minecraft.level != null) {
			ClientPlayNetworking.send(ChallengeNetworking.SelectChallengesPayload.of(selectedChallenges));
		}
		onClose();
	}

	private void handleButtonClick(ChallengeType challengeType) {
		// Buttons are already disabled in random mode; this also blocks a click that arrives
		// anyway.
		if (ChallengeClientState.isRandomChallengesActive()) {
			return;
		}
		toggleSelection(challengeType);
	}

	/**
	 * Keeps NONE exclusive: picking NONE clears the rest, picking anything else removes NONE, and
	 * removing the last real challenge puts NONE back. Example: {NO_JUMPING}, click NO_JUMPING
	 * gives {NONE}.
	 */
	private void toggleSelection(ChallengeType challengeType) {
		if (challengeType == ChallengeType.NONE) {
			selectedChallenges.clear();
			selectedChallenges.add(ChallengeType.NONE);
		} else {
			selectedChallenges.remove(ChallengeType.NONE);
			if (selectedChallenges.contains(challengeType)) {
				selectedChallenges.remove(challengeType);
				if (selectedChallenges.isEmpty()) {
					selectedChallenges.add(ChallengeType.NONE);
				}
			} else {
				selectedChallenges.add(challengeType);
			}
		}
		updateButtonLabelsAndState();
	}

	private void updateButtonLabelsAndState() {
		// Nothing to update before `init` has built the buttons.
		if (challengeButtons.isEmpty()) {
			return;
		}
		for (ChallengeType type : CHALLENGE_ORDER) {
			Button button = challengeButtons.get(type);
			if (button != null) {
				updateButton(button, type);
			}
		}
		applyScrollLayout();
	}

	private void updateButton(Button button, ChallengeType type) {
		button.setMessage(getLineFor(type));

		// NONE is always enabled.
		if (type == ChallengeType.NONE) {
			button.active = true;
			button.setTooltip(null);
			return;
		}

		boolean isSelected = selectedChallenges.contains(type);
		boolean allowIncompatible = ChallengeLibraryConfig.isAllowIncompatibleChallenges();

		// Only unselected types are checked for conflicts, so a selected type always stays
		// clickable and can be turned off. The first conflicting selection, in enum order, is
		// named in the tooltip.
		if (!isSelected && !allowIncompatible) {
			ChallengeType blockingSelected = null;
			for (ChallengeType selected : selectedChallenges) {
				if (selected == ChallengeType.NONE) {
					continue;
				}
				// Only the candidate's own conflict set is consulted.
				if (type.getConflicts().contains(selected)) {
					blockingSelected = selected;
					break;
				}
			}

			if (blockingSelected != null) {
				button.active = false;
				button.setTooltip(Tooltip.create(Component.translatable(
						"challenge-library.screen.conflict",
						blockingSelected.displayNameComponent()).withStyle(ChatFormatting.RED)));
			} else {
				button.active = true;
				button.setTooltip(null);
			}
		} else {
			button.active = true;
			button.setTooltip(null);
		}

		// Random mode overrides the result above and disables every button except NONE, which has
		// already returned.
		if (ChallengeClientState.isRandomChallengesActive()) {
			button.active = false;
			if (type != ChallengeType.NONE) {
				button.setTooltip(Tooltip.create(Component.translatable("challenge-library.random_mode.active.tooltip").withStyle(ChatFormatting.GOLD)));
			}
		}
	}

	private void applyScrollLayout() {
		int centerX = this.width / 2;
		int index = 0;
		for (ChallengeType type : CHALLENGE_ORDER) {
			Button button = challengeButtons.get(type);
			if (button == null) {
				continue;
			}

			// Example: offset 30 puts row 1 at 48+26-30=44 and row 0 at 18.
			int y = listTop + (index * ROW_SPACING) - scrollOffset;
			button.setX(centerX - (BUTTON_WIDTH / 2));
			button.setY(y);

			// A row counts as visible while any part of it overlaps the list area, so a button may
			// extend up to one button height below `listBottom`.
			button.visible = y + BUTTON_HEIGHT >= listTop && y <= listBottom;
			index++;
		}

		// The bottom buttons are pinned to the bottom again on every layout pass.
		if (saveButton != null) {
			saveButton.setY(this.height - 28);
		}
		if (cancelButton != null) {
			cancelButton.setY(this.height - 28);
		}
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		// Without overflow there is nothing to scroll, so the event goes to the default handling.
		if (maxScroll <= 0) {
			return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
		}

		// Allow wheel scrolling only while the pointer is vertically over the list area.
		if (mouseY < listTop || mouseY > listBottom + BUTTON_HEIGHT) {
			return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
		}

		// `signum` makes every wheel notch move exactly 20 px whatever its magnitude; scrolling up
		// (positive) lowers the offset. Example: offset 10, scrollY=1 gives -10, which is clamped
		// to 0.
		int nextOffset = scrollOffset - (int) Math.signum(scrollY) * SCROLL_STEP;
		nextOffset = Math.max(0, Math.min(maxScroll, nextOffset));
		// At an edge the offset does not change, so the event is passed on instead of being
		// consumed.
		if (nextOffset != scrollOffset) {
			scrollOffset = nextOffset;
			applyScrollLayout();
			return true;
		}

		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		double mouseX = event.x();
		double mouseY = event.y();

		// Right click on a challenge button opens its description.
		if (event.button() == 1) {
			for (Map.Entry<ChallengeType, Button> entry : challengeButtons.entrySet()) {
				ChallengeType challengeType = entry.getKey();
				Button button = entry.getValue();
				// Hidden rows are skipped, so a button scrolled out of view cannot open a
				// description.
				if (!button.visible || !button.isMouseOver(mouseX, mouseY)) {
					continue;
				}

				// NONE has no description; the click is still consumed so it does not reach the
				// button.
				if (challengeType == ChallengeType.NONE) {
					return true;
				}

				if (minecraft != null) {
					button.playDownSound(minecraft.getSoundManager());
					minecraft.setScreenAndShow(new ChallengeDescriptionScreen(this, challengeType));
				}
				return true;
			}
		}

		// A left click on the track either grabs the thumb or, when it lands outside the thumb,
		// jumps so the thumb is centred under the pointer.
		if (maxScroll > 0 && event.button() == 0 && isOverScrollbar(mouseX, mouseY)) {
			int thumbTop = getScrollbarThumbTop();
			int thumbHeight = getScrollbarThumbHeight();
			if (mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight) {
				draggingScrollbar = true;
				scrollbarDragYOffset = (int) mouseY - thumbTop;
			} else {
				centerScrollbarTo((int) mouseY);
			}
			return true;
		}

		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
		if (draggingScrollbar && event.button() == 0) {
			double mouseY = event.y();
			// Subtracting the grab offset keeps the same point of the thumb under the pointer.
			int targetThumbTop = (int) mouseY - scrollbarDragYOffset;
			setScrollOffsetFromThumbTop(targetThumbTop);
			return true;
		}
		return super.mouseDragged(event, deltaX, deltaY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		// Ends a scrollbar drag; any other release goes to the default handling.
		if (event.button() == 0 && draggingScrollbar) {
			draggingScrollbar = false;
			return true;
		}
		return super.mouseReleased(event);
	}

	private void renderScrollbar(GuiGraphicsExtractor graphics) {
		int trackLeft = scrollbarX;
		int trackRight = scrollbarX + SCROLLBAR_WIDTH;
		int trackTop = listTop;
		int trackBottom = listBottom;

		graphics.fill(trackLeft, trackTop, trackRight, trackBottom, 0xAA2B2B2B);

		int thumbTop = getScrollbarThumbTop();
		int thumbHeight = getScrollbarThumbHeight();
		// The thumb is drawn brighter while it is being dragged.
		int thumbColor = draggingScrollbar ? 0xFFD0D0D0 : 0xFFB0B0B0;
		graphics.fill(trackLeft + 1, thumbTop, trackRight - 1, thumbTop + thumbHeight, thumbColor);
	}

	private boolean isOverScrollbar(double mouseX, double mouseY) {
		// Inclusive bounds that match the track drawn in `renderScrollbar`.
		return mouseX >= scrollbarX
				&& mouseX <= scrollbarX + SCROLLBAR_WIDTH
				&& mouseY >= listTop
				&& mouseY <= listBottom;
	}

	private int getScrollbarThumbTop() {
		// Maps offset/maxScroll onto the free travel of the track. With the example above: thumb
		// 50, travel 92, and offset 267 puts the top at 140, so the thumb ends at 190.
		int trackHeight = Math.max(1, listBottom - listTop);
		int thumbHeight = getScrollbarThumbHeight();
		int travel = Math.max(1, trackHeight - thumbHeight);
		if (maxScroll <= 0) {
			return listTop;
		}
		// Checked before dividing, so the division never uses a zero `maxScroll`.
		float progress = (float) scrollOffset / (float) maxScroll;
		return listTop + Math.round(progress * travel);
	}

	/**
	 * The thumb size reflects the visible share of the content, limited to 18 px at least and the
	 * track height at most. Example: round(143/410*142)=50.
	 */
	private int getScrollbarThumbHeight() {
		int trackHeight = Math.max(1, listBottom - listTop);
		int listHeight = Math.max(1, listBottom - listTop + 1);
		int contentHeight = Math.max(1, (CHALLENGE_ORDER.size() * ROW_SPACING) - (ROW_SPACING - BUTTON_HEIGHT));
		int rawThumbHeight = Math.round((float) listHeight / (float) contentHeight * trackHeight);
		return Math.max(SCROLLBAR_MIN_THUMB_HEIGHT, Math.min(trackHeight, rawThumbHeight));
	}

	private void centerScrollbarTo(int mouseY) {
		int thumbHeight = getScrollbarThumbHeight();
		int desiredTop = mouseY - (thumbHeight / 2);
		setScrollOffsetFromThumbTop(desiredTop);
	}

	/**
	 * The inverse of `getScrollbarThumbTop`: the thumb is clamped into its travel range and that
	 * fraction of `maxScroll` becomes the offset. Example: top 94 gives 46/92=0.5, so the offset
	 * is round(133.5)=134.
	 */
	private void setScrollOffsetFromThumbTop(int thumbTop) {
		int trackHeight = Math.max(1, listBottom - listTop);
		int thumbHeight = getScrollbarThumbHeight();
		int travel = Math.max(1, trackHeight - thumbHeight);
		int clampedThumbTop = Math.max(listTop, Math.min(listTop + travel, thumbTop));
		float progress = (float) (clampedThumbTop - listTop) / (float) travel;
		scrollOffset = Math.round(progress * maxScroll);
		applyScrollLayout();
	}

	private Component getLineFor(ChallengeType type) {
		// A selected type is shown in green with a check mark; an unselected type shows an empty
		// box.
		if (selectedChallenges.contains(type)) {
			return Component.literal("[✓] ").withStyle(ChatFormatting.GREEN)
					.append(type.displayNameComponent().copy().withStyle(ChatFormatting.GREEN));
		}
		return Component.literal("[ ] ").withStyle(ChatFormatting.GRAY)
				.append(type.displayNameComponent());
	}

	@Override
	public void onClose() {
		if (minecraft != null) {
			minecraft.setScreenAndShow(parent);
		}
	}
}
