/*
 * Shows the fastest saved run from the config's best-time history, using disabled buttons as
 * read-only rows. The rows are deaths, a challenges heading, the challenge names and the formatted
 * time, stacked 24 pixels apart from y = 38. A back button at the bottom returns to the parent
 * screen.
 */
package de.obbenia.challengelibrary.client;

import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import de.obbenia.challengelibrary.challenge.ChallengeType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BestTimeDetailsScreen extends Screen {
    private final Screen parent;

    public BestTimeDetailsScreen(Screen parent) {
        super(Component.translatable("challenge-library.settings.data.details.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int centerX = this.width / 2;
        int y = 38;
        // The history is copied into a new list before sorting, so the config's list keeps its
        // order. After sorting by seconds ascending, index 0 is the shortest run: e.g. times 900,
        // 600 and 1200 select the 600-second entry.
        List<ChallengeLibraryConfig.BestTimeEntry> history = new ArrayList<>(ChallengeLibraryConfig.getBestTimesHistory());
        history.sort(Comparator.comparingLong(ChallengeLibraryConfig.BestTimeEntry::seconds));
        ChallengeLibraryConfig.BestTimeEntry entry = history.isEmpty() ? null : history.get(0);

        // With no history the time shows 00:00:00 and the deaths row shows 0.
        String bestText = entry == null
                ? "00:00:00"
                : ChallengeTimerHudOverlay.formatForDisplay(entry.seconds(), "HH_MM_SS");

        Button deaths = this.addRenderableWidget(Button.builder(
                Component.translatable("challenge-library.settings.data.details.value", Integer.toString(entry == null ? 0 : entry.deaths())),
                button -> {
                }
        ).bounds(centerX - 100, y, 200, 20).build());
        deaths.active = false;
        y += 24;

        // Ids that ChallengeType.fromId does not resolve are skipped. If none resolve, the
        // translated none text is shown instead of an empty row.
        List<String> challengeNames = new ArrayList<>();
        for (String id : entry == null ? List.<String>of() : entry.challengeIds()) {
            ChallengeType type = ChallengeType.fromId(id);
            if (type != null) {
                challengeNames.add(type.displayNameComponent().getString());
            }
        }
        String joined = challengeNames.isEmpty()
                ? Component.translatable("challenge-library.settings.data.details.none").getString()
                : String.join(", ", challengeNames);

        Button challengesLabel = this.addRenderableWidget(Button.builder(
                Component.translatable("challenge-library.settings.data.details.challenges"),
                button -> {
                }
        ).bounds(centerX - 100, y, 200, 20).build());
        challengesLabel.active = false;
        y += 24;

        // This row is 300 pixels wide, 100 more than the others, to fit the comma-joined names.
        Button challenges = this.addRenderableWidget(Button.builder(
                Component.literal(joined),
                button -> {
                }
        ).bounds(centerX - 150, y, 300, 20).build());
        challenges.active = false;
        y += 24;

        Button best = this.addRenderableWidget(Button.builder(
                Component.translatable("challenge-library.settings.data.best", bestText),
                button -> {
                }
        ).bounds(centerX - 100, y, 200, 20).build());
        best.active = false;

        this.addRenderableWidget(Button.builder(Component.translatable("gui.back"), button -> this.onClose())
                .bounds(centerX - 100, this.height - 28, 200, 20)
                .build());
    }

    /**
     * Returns to the screen that opened this one instead of closing the GUI.
     */
    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(this.parent);
        }
    }
}
