/*
 * Holds the client's copy of the challenge state received from the server; update replaces it
 * wholesale and reset restores the defaults. Its getters answer questions from UI and rendering
 * code. The is...Active checks accept either the synced state or, in singleplayer, the integrated
 * server's session manager. Manual-timer values are not held here but are read and written through
 * the config.
 */
package de.obbenia.challengelibrary.client;

import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking;
import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;
import de.obbenia.challengelibrary.challenge.ChallengeType;

import java.util.EnumSet;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.item.ItemStack;

public final class ChallengeClientState {
    private static boolean started;
    /**
     * Never empty; NONE stands for no challenge chosen.
     */
    private static Set<ChallengeType> selectedChallenges = EnumSet.of(ChallengeType.NONE);
    private static boolean canOpenMenu;
    private static boolean uhcFailed;
    private static long startWorldTick;
    private static boolean randomChallengesActive;

    private ChallengeClientState() {
    }

    /**
     * Each call overwrites every field; nothing is merged with earlier values.
     */
    public static void update(
            boolean started,
            Set<ChallengeType> selectedChallenges,
            boolean canOpenMenu,
            boolean uhcFailed,
            long startWorldTick,
            boolean randomChallengesActive
    ) {
        ChallengeClientState.started = started;
        ChallengeClientState.canOpenMenu = canOpenMenu;
        ChallengeClientState.uhcFailed = uhcFailed;
        ChallengeClientState.startWorldTick = startWorldTick;
        ChallengeClientState.randomChallengesActive = randomChallengesActive;
        // EnumSet.copyOf throws on an empty collection that is not an EnumSet, so null and empty
        // are mapped to the NONE set first. Copying also keeps the caller's set from being shared.
        if (selectedChallenges == null || selectedChallenges.isEmpty()) {
            ChallengeClientState.selectedChallenges = EnumSet.of(ChallengeType.NONE);
            return;
        }
        ChallengeClientState.selectedChallenges = EnumSet.copyOf(selectedChallenges);
    }

    public static boolean canOpenMenu() {
        return canOpenMenu;
    }

    public static boolean isUhcFailed() {
        return uhcFailed;
    }

    public static boolean isStarted() {
        return started;
    }

    public static long getStartWorldTick() {
        return startWorldTick;
    }

    /**
     * True as long as NONE is absent, even if the run has not started.
     */
    public static boolean hasActiveChallengeSelection() {
        return !selectedChallenges.contains(ChallengeType.NONE);
    }

    /**
     * Restores the defaults: the menu is allowed, flags and start tick are cleared, and the
     * find-item HUD target and name-texture shuffle state are cleared too.
     */
    public static void reset() {
        started = false;
        selectedChallenges = EnumSet.of(ChallengeType.NONE);
        canOpenMenu = true;
        uhcFailed = false;
        startWorldTick = 0L;
        randomChallengesActive = false;
        FindItemTargetHudOverlay.setTarget(ItemStack.EMPTY);
        NameTextureShuffleState.reset();
    }

    public static boolean isRandomChallengesActive() {
        return randomChallengesActive;
    }

    /**
     * Stored in the config, with a negative tick clamped to 0.
     */
    public static void startManualTimer(long nowWorldTick) {
        ChallengeLibraryConfig.setManualTimerRunning(true);
        ChallengeLibraryConfig.setManualTimerStartWorldTick(Math.max(0L, nowWorldTick));
    }

    public static void stopManualTimer() {
        ChallengeLibraryConfig.setManualTimerRunning(false);
    }

    public static boolean isManualTimerRunning() {
        return ChallengeLibraryConfig.isManualTimerRunning();
    }

    public static long getManualTimerStartWorldTick() {
        return ChallengeLibraryConfig.getManualTimerStartWorldTick();
    }

    /**
     * Returns false without a loaded level and true when an integrated server runs. On a remote
     * server it is true only if the challenge-selection payload's channel can be sent to that
     * server.
     */
    public static boolean isChallengeLibraryAvailableInCurrentWorld() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return false;
        }
        if (minecraft.getSingleplayerServer() != null) {
            return true;
        }
        return ClientPlayNetworking.canSend(ChallengeNetworking.SelectChallengesPayload.TYPE);
    }

    /**
     * Synced state counts only while started. In singleplayer the integrated server is also asked
     * directly, so the answer holds even if the synced flags disagree; the three checks below
     * follow the same pattern.
     */
    public static boolean isNoJumpingActive() {
        if (started && selectedChallenges.contains(ChallengeType.NO_JUMPING)) {
            return true;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            IntegratedServer integratedServer = minecraft.getSingleplayerServer();
            if (integratedServer != null && ChallengeSessionManager.isNoJumpingRunning(integratedServer)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isUltraFogActive() {
        if (started && selectedChallenges.contains(ChallengeType.ULTRA_FOG)) {
            return true;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            IntegratedServer integratedServer = minecraft.getSingleplayerServer();
            if (integratedServer != null && ChallengeSessionManager.isUltraFogRunning(integratedServer)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNameTextureShuffleActive() {
        if (started && selectedChallenges.contains(ChallengeType.NAME_TEXTURE_SHUFFLE)) {
            return true;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            IntegratedServer integratedServer = minecraft.getSingleplayerServer();
            if (integratedServer != null && ChallengeSessionManager.isNameTextureShuffleRunning(integratedServer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On a remote server there is no integrated server, so only the synced state decides.
     */
    public static boolean isNoToolsActive() {
        if (started && selectedChallenges.contains(ChallengeType.NO_TOOLS)) {
            return true;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            IntegratedServer integratedServer = minecraft.getSingleplayerServer();
            if (integratedServer != null && ChallengeSessionManager.isNoToolsRunning(integratedServer)) {
                return true;
            }
        }
        return false;
    }
}
