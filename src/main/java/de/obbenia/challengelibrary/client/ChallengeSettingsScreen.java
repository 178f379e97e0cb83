/*
 * A tabbed settings screen that reads and writes ChallengeLibraryConfig directly. init rebuilds
 * every widget on each call: four tab buttons, the rows for the current category, and a Done
 * button. Tab clicks and several buttons change state and then call init again, so labels pick up
 * fresh config values. When built with forceTimerOnlyMode, init pins the category to TIMER and
 * disables the other tabs, and extractRenderState draws a notice. The colour, position and
 * best-time detail screens receive this screen as parent, and onClose returns to the screen passed
 * in.
 */
package de.obbenia.challengelibrary.client;

import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ChallengeSettingsScreen extends Screen {
    private final Screen parent;
    private final boolean forceTimerOnlyMode;
    /**
     * Kept across init calls so a rebuild stays on the same tab; starts on GENERAL.
     */
    private Category category = Category.GENERAL;
    private boolean timerOnlyMode = false;

    public ChallengeSettingsScreen(Screen parent, boolean forceTimerOnlyMode) {
        super(Component.translatable("challenge-library.settings.title"));
        this.parent = parent;
        this.forceTimerOnlyMode = forceTimerOnlyMode;
    }

    @Override
    protected void init() {
        // Re-copied from the constructor flag on every init, so timer-only mode cannot be left
        // from inside this screen.
        timerOnlyMode = forceTimerOnlyMode;
        if (timerOnlyMode && category != Category.TIMER) {
            category = Category.TIMER;
        }

        // init is re-entered from button callbacks, so old widgets must be removed first or each
        // rebuild would stack a second set on top.
        this.clearWidgets();
        int centerX = this.width / 2;
        int y = 20;

        Button generalTab;
        Button timerTab;
        Button uiTab;
        Button dataTab;

        int tabW = 95;
        int tabH = 20;
        int tabGap = 5;
        // 95*4 + 5*3 = 395 px for the whole tab row; with width 854, centerX is 427 and tabStartX
        // is 427 - 197 = 230.
        int tabTotal = tabW * 4 + tabGap * 3;
        int tabStartX = centerX - tabTotal / 2;

        generalTab = this.addRenderableWidget(Button.builder(Component.translatable("challenge-library.settings.tab.general"),
                        b -> {
                            category = Category.GENERAL;
                            init();
                        })
                .bounds(tabStartX, y, tabW, tabH).build());

        timerTab = this.addRenderableWidget(Button.builder(Component.translatable("challenge-library.settings.tab.timer"),
                        b -> {
                            category = Category.TIMER;
                            init();
                        })
                .bounds(tabStartX + tabW + tabGap, y, tabW, tabH).build());

        uiTab = this.addRenderableWidget(Button.builder(Component.translatable("challenge-library.settings.tab.ui"),
                        b -> {
                            category = Category.UI;
                            init();
                        })
                .bounds(tabStartX + (tabW + tabGap) * 2, y, tabW, tabH).build());

        dataTab = this.addRenderableWidget(Button.builder(Component.translatable("challenge-library.settings.tab.data"),
                        b -> {
                            category = Category.DATA;
                            init();
                        })
                .bounds(tabStartX + (tabW + tabGap) * 3, y, tabW, tabH).build());

        // The TIMER tab stays clickable; the others are greyed out but still drawn so the layout
        // does not shift.
        if (timerOnlyMode) {
            generalTab.active = false;
            uiTab.active = false;
            dataTab.active = false;
            timerTab.active = true;
        }

        // Rows are 310 px wide, so starting 155 px left of centre centres them.
        int left = centerX - 155;
        int top = 60;
        int rowH = 22;

        switch (category) {
            case GENERAL -> initGeneral(left, top, rowH);
            case TIMER -> initTimer(left, top, rowH);
            case UI -> initUi(left, top, rowH);
            case DATA -> initData(left, top, rowH);
        }

        // Anchored to the bottom edge so it stays visible at any window height.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> this.onClose())
                .bounds(centerX - 100, this.height - 28, 200, 20).build());
    }

    /**
     * Rows are placed 24 px apart by fixed offsets; the h argument only sets each row's height.
     */
    private void initGeneral(int left, int top, int h) {
        this.addRenderableWidget(makeToggle(left, top, 310, h,
                Component.translatable("challenge-library.settings.general.auto_start"),
                ChallengeLibraryConfig.isAutoStartOnWorldJoin(),
                ChallengeLibraryConfig::setAutoStartOnWorldJoin));

        this.addRenderableWidget(makeToggle(left, top + 24, 310, h,
                Component.translatable("challenge-library.settings.general.extra_info"),
                ChallengeLibraryConfig.isShowExtraInfoMessages(),
                ChallengeLibraryConfig::setShowExtraInfoMessages));

        this.addRenderableWidget(makeToggle(left, top + 48, 310, h,
                Component.translatable("challenge-library.settings.general.allow_menu"),
                ChallengeLibraryConfig.isAllowInGameChallengeMenu(),
                ChallengeLibraryConfig::setAllowInGameChallengeMenu));

        // Built separately because switching it on goes through a confirmation screen instead of
        // writing the config at once.
        this.addRenderableWidget(makeIncompatibleToggle(left, top + 72, 310, h));

        this.addRenderableWidget(makeToggle(left, top + 96, 310, h,
                Component.translatable("challenge-library.settings.general.shared_death"),
                ChallengeLibraryConfig.isSharedDeathEnabled(),
                value -> {
                    ChallengeLibraryConfig.setSharedDeathEnabled(value);
                    // The local config is always updated, but the server is told only while a
                    // level is loaded and the connection accepts this payload type.
                    if (minecraft != null && minecraft.level != null
                            && net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.canSend(
                            de.obbenia.challengelibrary.challenge.ChallengeNetworking.SetSharedDeathEnabledPayload.TYPE)) {
                        net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                                new de.obbenia.challengelibrary.challenge.ChallengeNetworking.SetSharedDeathEnabledPayload(value));
                    }
                }));
    }

    private void initTimer(int left, int top, int h) {
        this.addRenderableWidget(makeToggle(left, top, 310, h,
                Component.translatable("challenge-library.settings.timer.enabled"),
                ChallengeLibraryConfig.isTimerEnabled(),
                ChallengeLibraryConfig::setTimerEnabled));

        // The label embeds the current hex string; the picker gets this screen as parent so it can
        // come back here.
        this.addRenderableWidget(Button.builder(Component.translatable("challenge-library.settings.timer.color", ChallengeLibraryConfig.getTimerColorHex()),
                        b -> minecraft.setScreenAndShow(new TimerColorPickerScreen(this)))
                .bounds(left, top + 24, 310, h).build());

        this.addRenderableWidget(Button.builder(Component.translatable("challenge-library.settings.timer.format", formatLabel()),
                        b -> {
                            String current = ChallengeLibraryConfig.getTimerFormat();
                            // Cycles MM_SS → HH_MM_SS → WORDS → MM_SS; any unrecognised stored
                            // value goes to MM_SS.
                            String next = "MM_SS".equals(current) ? "HH_MM_SS" : "HH_MM_SS".equals(current) ? "WORDS" : "MM_SS";
                            ChallengeLibraryConfig.setTimerFormat(next);
                            // Rebuilds so the button label shows the sample for the new format.
                            init();
                        })
                .bounds(left, top + 48, 310, h).build());

        this.addRenderableWidget(Button.builder(Component.translatable("challenge-library.settings.timer.scale", ChallengeLibraryConfig.getTimerScalePercent()),
                        b -> {
                            int[] values = {75, 100, 125, 150, 175, 200};
                            int current = ChallengeLibraryConfig.getTimerScalePercent();
                            // If the stored percent is not in the list, idx stays 0 and the next
                            // value is 100. From 200, idx is 5 and (5 + 1) % 6 = 0 wraps to 75.
                            int idx = 0;
                            for (int i = 0; i < values.length; i++) {
                                if (values[i] == current) idx = i;
                            }
                            ChallengeLibraryConfig.setTimerScalePercent(values[(idx + 1) % values.length]);
                            init();
                        })
                .bounds(left, top + 72, 310, h).build());

        this.addRenderableWidget(Button.builder(
                        Component.translatable("challenge-library.settings.timer.position_title"),
                        b -> minecraft.setScreenAndShow(new TimerPositionScreen(this)))
                .bounds(left, top + 96, 152, h).build());

        this.addRenderableWidget(Button.builder(
                        Component.translatable("challenge-library.settings.timer.reset_position"),
                        b -> {
                            // Negative coordinates make the HUD overlay fall back to its default
                            // placement, because it uses stored positions only when both are ≥ 0.
                            ChallengeLibraryConfig.setTimerPosX(-1.0f);
                            ChallengeLibraryConfig.setTimerPosY(-1.0f);
                        })
                .bounds(left + 158, top + 96, 152, h).build());
    }

    private void initUi(int left, int top, int h) {
        this.addRenderableWidget(makeToggle(left, top, 310, h,
                Component.translatable("challenge-library.settings.ui.chat_colors"),
                ChallengeLibraryConfig.isPerChallengeChatColors(),
                ChallengeLibraryConfig::setPerChallengeChatColors));
    }

    private void initData(int left, int top, int h) {
        this.addRenderableWidget(makeToggle(left, top, 310, h,
                Component.translatable("challenge-library.settings.data.persist"),
                ChallengeLibraryConfig.isPersistDataAcrossRestart(),
                ChallengeLibraryConfig::setPersistDataAcrossRestart));

        this.addRenderableWidget(Button.builder(Component.translatable("challenge-library.settings.data.export"), b -> exportBestTime())
                .bounds(left, top + 24, 152, h).build());
        this.addRenderableWidget(Button.builder(Component.translatable("challenge-library.settings.data.reset"), b -> {
                    // Rebuilding afterwards makes every toggle on this tab show the restored
                    // defaults.
                    ChallengeLibraryConfig.resetAllSettings();
                    init();
                })
                .bounds(left + 158, top + 24, 152, h).build());

        // Anchored to the bottom: the best row plus two history rows end at height - 44, above the
        // Done button at height - 28.
        int listTop = this.height - 112;
        long best = ChallengeLibraryConfig.getBestTimeSeconds();
        // A negative stored value means no best time exists; it is shown as zeros.
        String bestText = best < 0 ? "00:00:00" : ChallengeTimerHudOverlay.formatForDisplay(best, "HH_MM_SS");
        Button bestButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("challenge-library.settings.data.best", bestText), b -> {})
                .bounds(left, listTop, 232, h).build());
        // Disabled so it acts as a read-only label; its click handler does nothing.
        bestButton.active = false;

        this.addRenderableWidget(Button.builder(
                        Component.translatable("challenge-library.settings.data.details.button"),
                        b -> minecraft.setScreenAndShow(new BestTimeDetailsScreen(this)))
                .bounds(left + 236, listTop, 74, h).build());

        // Sorts a local copy ascending by seconds, so index 0 is the fastest run.
        java.util.List<ChallengeLibraryConfig.BestTimeEntry> history = new java.util.ArrayList<>(ChallengeLibraryConfig.getBestTimesHistory());
        history.sort(java.util.Comparator.comparingLong(ChallengeLibraryConfig.BestTimeEntry::seconds));

        // Only the two fastest runs fit here; the details screen and the export list all of them.
        int listMax = 2;
        int shown = Math.min(listMax, history.size());
        for (int i = 0; i < shown; i++) {
            ChallengeLibraryConfig.BestTimeEntry entry = history.get(i);
            // Produces rows such as "1. 00:12:05 | …", with the death count filled into the
            // translated value text.
            String text = (i + 1) + ". " + ChallengeTimerHudOverlay.formatForDisplay(entry.seconds(), "HH_MM_SS")
                    + " | " + Component.translatable("challenge-library.settings.data.details.value", Integer.toString(entry.deaths())).getString();
            Button row = this.addRenderableWidget(Button.builder(Component.literal(text), b -> {})
                    .bounds(left, listTop + 24 + i * 24, 310, h).build());
            row.active = false;
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets are drawn first, so the notice and preview are drawn over them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (timerOnlyMode) {
            Component notice = Component.literal("Only timer settings are available in this world/server.");
            graphics.text(this.font, notice, this.width / 2 - this.font.width(notice) / 2, 46, 0xFFFFD080, false);
        }
        // The timer preview is drawn only on the TIMER tab.
        if (category != Category.TIMER) {
            return;
        }

        // 45296 s is 12 h 34 min 56 s, so the preview reads "12:34:56" for HH_MM_SS, "12h, 34min,
        // 56s" for WORDS and "754:56" for MM_SS.
        String preview = ChallengeTimerHudOverlay.formatForDisplay(45296L, ChallengeLibraryConfig.getTimerFormat());
        // Stored hex is parsed as RGB; OR-ing in 0xFF000000 forces full opacity, and unparsable
        // input falls back to 0xFFD700.
        int color = ChallengeTimerHudOverlay.parseHexColor(ChallengeLibraryConfig.getTimerColorHex(), 0xFFD700) | 0xFF000000;
        // Percent to factor: 150 becomes 1.5.
        float scale = ChallengeLibraryConfig.getTimerScalePercent() / 100.0f;

        int x = this.width / 2 - 80;
        int y = this.height / 2 + 62;
        graphics.text(this.font, Component.translatable("challenge-library.settings.timer.preview"), x, y - 14, 0xFFFFFFFF, false);

        // Translating before scaling makes the text grow from its top-left corner at (x, y).
        // Popping the matrix keeps the scale from leaking into later drawing.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.text(this.font, Component.literal(preview), 0, 0, color, true);
        graphics.pose().popMatrix();
    }

    /**
     * Sample text for the format button. Any value other than HH_MM_SS or WORDS gets the MM_SS
     * sample, matching the fallback in the cycle order.
     */
    private Component formatLabel() {
        String mode = ChallengeLibraryConfig.getTimerFormat();
        if ("HH_MM_SS".equals(mode)) {
            return Component.literal("12:00:00");
        }
        if ("WORDS".equals(mode)) {
            return Component.literal("12h, 0min, 00s");
        }
        return Component.literal("12:00");
    }

    /**
     * Adapts a plain Consumer to CycleButton's callback, so each click passes the new on/off value
     * straight to the config setter.
     */
    private CycleButton<Boolean> makeToggle(int x, int y, int w, int h, Component label, boolean initial, java.util.function.Consumer<Boolean> onChange) {
        return CycleButton.onOffBuilder(initial)
                .create(x, y, w, h, label, (button, value) -> onChange.accept(value));
    }

    /**
     * Switching on writes nothing here. The setting is saved only in the confirm callback, which
     * then reopens this screen and calls init so the toggle matches the config. Switching off
     * applies at once: it clears the flag, resets the selection to NONE alone, and sends that
     * selection to the server while a level is loaded.
     */
    private CycleButton<Boolean> makeIncompatibleToggle(int x, int y, int w, int h) {
        return CycleButton.onOffBuilder(ChallengeLibraryConfig.isAllowIncompatibleChallenges())
                .create(x, y, w, h,
                        Component.translatable("challenge-library.settings.general.allow_incompatible"),
                        (button, value) -> {
                            if (value) {
                                if (minecraft != null) {
                                    minecraft.setScreenAndShow(new ChallengeChangeConfirmScreen(
                                            this,
                                            Component.translatable("challenge-library.settings.incompatible_warning.title"),
                                            Component.translatable("challenge-library.settings.incompatible_warning.message"),
                                            Component.translatable("challenge-library.screen.confirm_change.yes"),
                                            Component.translatable("challenge-library.screen.confirm_change.no"),
                                            () -> {
                                                ChallengeLibraryConfig.setAllowIncompatibleChallenges(true);
                                                if (minecraft != null) {
                                                    minecraft.setScreenAndShow(this);
                                                    init();
                                                }
                                            }
                                    ));
                                }
                                // Stops the on-branch from falling through into the switch-off
                                // code below.
                                return;
                            }

                            ChallengeLibraryConfig.setAllowIncompatibleChallenges(false);
                            ChallengeLibraryConfig.setSelectedChallenges(java.util.EnumSet.of(
                                    de.obbenia.challengelibrary.challenge.ChallengeType.NONE));
                            if (minecraft != null && minecraft.level != null) {
                                net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking.send(
                                        de.obbenia.challengelibrary.challenge.ChallengeNetworking.SelectChallengesPayload
                                                .of(java.util.EnumSet.of(
                                                        de.obbenia.challengelibrary.challenge.ChallengeType.NONE)));
                            }
                        });
    }

    /**
     * Writes every stored best time, fastest first, to a timestamped text file in the game
     * directory and reports the result in chat.
     */
    private void exportBestTime() {
        java.util.List<ChallengeLibraryConfig.BestTimeEntry> history = new java.util.ArrayList<>(ChallengeLibraryConfig.getBestTimesHistory());
        history.sort(java.util.Comparator.comparingLong(ChallengeLibraryConfig.BestTimeEntry::seconds));

        StringBuilder content = new StringBuilder();
        content.append("Challenge Library - Best Times").append(System.lineSeparator()).append(System.lineSeparator());
        int idx = 1;
        for (ChallengeLibraryConfig.BestTimeEntry entry : history) {
            java.util.List<String> selectedNames = new java.util.ArrayList<>();
            for (String id : entry.challengeIds()) {
                // Ids that fromId cannot resolve are skipped; if none resolve, the entry lists
                // "-".
                de.obbenia.challengelibrary.challenge.ChallengeType type = de.obbenia.challengelibrary.challenge.ChallengeType.fromId(id);
                if (type != null) selectedNames.add(type.displayNameComponent().getString());
            }
            content.append(idx++).append(". ")
                    .append(ChallengeTimerHudOverlay.formatForDisplay(entry.seconds(), "HH_MM_SS"))
                    .append(System.lineSeparator());
            content.append("   Deaths: ").append(entry.deaths()).append(System.lineSeparator());
            content.append("   Challenges: ").append(selectedNames.isEmpty() ? "-" : String.join(", ", selectedNames))
                    .append(System.lineSeparator());
            content.append("   Saved: ").append(entry.createdAtIso()).append(System.lineSeparator());
            content.append(System.lineSeparator());
        }

        // An empty history still produces a file containing the header and this line.
        if (history.isEmpty()) {
            content.append("No best times saved yet.").append(System.lineSeparator());
        }

        try {
            // Without a client instance there is no game directory, so nothing is written.
            if (minecraft == null) {
                return;
            }
            // The name has one-second resolution; Files.writeString truncates an existing file, so
            // two exports in the same second share one file.
            String filenameTime = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            Path out = minecraft.gameDirectory.toPath().resolve("challenge-library-best-times-" + filenameTime + ".txt");
            Files.writeString(out, content.toString(), StandardCharsets.UTF_8);
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.sendSystemMessage(Component.translatable("challenge-library.settings.data.export.saved")
                        .append(Component.literal(" " + out.toAbsolutePath())));
            }
        } catch (IOException e) {
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.sendSystemMessage(Component.translatable("challenge-library.settings.data.export.failed"));
            }
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing to the game.
        if (minecraft != null) minecraft.setScreenAndShow(parent);
    }

    private enum Category {
        GENERAL,
        TIMER,
        UI,
        DATA
    }
}
