/*
 * Draws the challenge timer on the HUD and supplies the time formatting and hex-colour parsing
 * that the settings screen reuses for its preview. render decides whether to show, derives elapsed
 * seconds from world game time, then formats, colours, scales and positions the text. topHudOffset
 * lets other overlays move down when the timer sits at the top.
 */
package de.obbenia.challengelibrary.client;

import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class ChallengeTimerHudOverlay {
    private ChallengeTimerHudOverlay() {
    }

    public static int topHudOffset() {
        // 20 px of room for the timer when it is drawn at the top.
        return ChallengeLibraryConfig.isTimerAtTop() ? 20 : 0;
    }

    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.gui.hud.isHidden() || minecraft.level == null) {
            return;
        }
        // Hidden when the timer is disabled or the library is unavailable in this world. It also
        // hides when there is no active selection and no manual timer; because
        // isTimerOnlyWorldMode is true whenever a level exists and no selection is active, that
        // last case is reached only without a level.
        if (!ChallengeLibraryConfig.isTimerEnabled() || !ChallengeClientState.isChallengeLibraryAvailableInCurrentWorld()
                || (!ChallengeClientState.hasActiveChallengeSelection()
                && !ChallengeClientState.isManualTimerRunning()
                && !isTimerOnlyWorldMode())) {
            return;
        }

        long worldTick = minecraft.level.getGameTime();
        long startTick = ChallengeClientState.getStartWorldTick();
        long seconds;
        // Game time runs at 20 ticks per second: worldTick 2400 with start 400 gives 100 s. A
        // started challenge wins, then a manual timer; otherwise total world time is shown.
        if (ChallengeClientState.isStarted() && startTick > 0L) {
            seconds = Math.max(0L, (worldTick - startTick) / 20L);
        } else if (ChallengeClientState.isManualTimerRunning()) {
            long manualStart = ChallengeClientState.getManualTimerStartWorldTick();
            seconds = Math.max(0L, (worldTick - manualStart) / 20L);
        } else {
            seconds = Math.max(0L, worldTick / 20L);
        }
        String text = formatForDisplay(seconds, ChallengeLibraryConfig.getTimerFormat());
        int color = parseHexColor(ChallengeLibraryConfig.getTimerColorHex(), 0xFFD700) | 0xFF000000;
        float scale = ChallengeLibraryConfig.getTimerScalePercent() / 100.0f;

        float px = ChallengeLibraryConfig.getTimerPosX();
        float py = ChallengeLibraryConfig.getTimerPosY();

        int textW = minecraft.font.width(text);
        int x;
        int y;
        // Stored positions are fractions of the GUI size, and the text is centred on that point.
        // With width 400, px 0.5, textW 40 and scale 1, x = 200 - 20 = 180.
        if (px >= 0.0f && py >= 0.0f) {
            x = (int) (graphics.guiWidth() * px - (textW * scale) / 2.0f);
            y = (int) (graphics.guiHeight() * py - (minecraft.font.lineHeight * scale) / 2.0f);
        } else {
            int defaultY = ChallengeLibraryConfig.isTimerAtTop() ? 6 : graphics.guiHeight() - 70;
            x = (int) ((graphics.guiWidth() - textW * scale) / 2.0f);
            y = defaultY;
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.text(minecraft.font, Component.literal(text), 0, 0, color, true);
        graphics.pose().popMatrix();
    }

    private static boolean isTimerOnlyWorldMode() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return false;
        }
        return !ChallengeClientState.hasActiveChallengeSelection();
    }

    /**
     * Hours are never capped, and MM_SS does not roll minutes into hours. For 3725 s this gives
     * "01:02:05", "1h, 2min, 05s" or "62:05". Any unrecognised format falls through to MM_SS.
     */
    public static String formatForDisplay(long totalSeconds, String format) {
        long s = totalSeconds % 60;
        long m = (totalSeconds / 60) % 60;
        long h = totalSeconds / 3600;
        if ("HH_MM_SS".equals(format)) {
            return String.format("%02d:%02d:%02d", h, m, s);
        }
        if ("WORDS".equals(format)) {
            if (h > 0) {
                return String.format("%dh, %dmin, %02ds", h, m, s);
            }
            return String.format("%dmin, %02ds", totalSeconds / 60, s);
        }
        return String.format("%02d:%02d", totalSeconds / 60, s);
    }

    public static int parseHexColor(String hex, int fallback) {
        if (hex == null) {
            return fallback;
        }
        // Strips one leading "#", so "#FF8800" and "FF8800" both parse to 0xFF8800; null or
        // unparsable text returns the fallback.
        String normalized = hex.startsWith("#") ? hex.substring(1) : hex;
        try {
            return Integer.parseInt(normalized, 16);
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
