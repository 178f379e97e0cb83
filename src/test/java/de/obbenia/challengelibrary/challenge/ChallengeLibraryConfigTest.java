/*
 * Tests ChallengeLibraryConfig against a throwaway game folder. Before each test the "game.dir"
 * system property is pointed at a new temporary directory, and the cached static INSTANCE is
 * cleared by reflection, so the next getter or setter loads the settings from that folder. Calling
 * restart() in the middle of a test has the same effect, which makes it possible to check what
 * survived on disk. The folder other test classes share is remembered before the first test and
 * put back, with the cache cleared, after the last one.
 */
package de.obbenia.challengelibrary.challenge;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChallengeLibraryConfigTest {
    @TempDir
    Path gameDir;
    Path file;
    static String sharedGameDir;

    @BeforeAll
    static void rememberGameDir() {
        sharedGameDir = System.getProperty("game.dir");
    }

    /** Hands the other test classes their game folder and settings back. */
    @AfterAll
    static void restoreGameDir() throws Exception {
        // If no property was set before these tests, the last temporary folder stays in
        // "game.dir", but the cache is still cleared.
        if (sharedGameDir != null) {
            System.setProperty("game.dir", sharedGameDir);
        }
        restart();
    }

    @BeforeEach
    void useFreshGameDir() throws Exception {
        // The property has to change before restart() clears the cache, so the next load reads
        // this folder's config/challenge-library.json.
        System.setProperty("game.dir", gameDir.toString());
        file = gameDir.resolve("config/challenge-library.json");
        restart();
    }

    /** Drops the cached settings, as a game restart would. */
    private static void restart() throws Exception {
        // The settings are reloaded lazily: once the private static field is null, the next
        // accessor reads the file again.
        Field instance = ChallengeLibraryConfig.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    void missingFileGivesDefaultsAndWritesThem() {
        // Just reading a value with no file present yields the default of 10 minutes and writes
        // the defaults to disk.
        assertEquals(10, ChallengeLibraryConfig.getFindItemOrDieMinutes());
        assertTrue(Files.exists(file));
    }

    @Test
    void corruptFileGivesDefaultsAndWritesThem() throws Exception {
        Files.createDirectories(file.getParent());
        // Truncated JSON that cannot be parsed falls back to the defaults and replaces the file's
        // contents with them.
        Files.writeString(file, "{ \"timerFormat\": ");
        assertEquals("MM_SS", ChallengeLibraryConfig.getTimerFormat());
        assertTrue(Files.readString(file).contains("\"timerFormat\": \"MM_SS\""));
    }

    @Test
    void setValueIsReadBackFromDisk() throws Exception {
        ChallengeLibraryConfig.setDontStopMovingSeconds(5);
        restart();
        assertEquals(5, ChallengeLibraryConfig.getDontStopMovingSeconds());
    }

    @Test
    void withoutPersistenceGameplayResetsButTimerAndBestTimeStay() throws Exception {
        // With persistence turned off, the gameplay value of 15 minutes is back at its default of
        // 10 after a reload. The timer format, the best time and the persistence flag itself are
        // still stored.
        ChallengeLibraryConfig.setPersistDataAcrossRestart(false);
        ChallengeLibraryConfig.setFindItemOrDieMinutes(15);
        ChallengeLibraryConfig.setTimerFormat("WORDS");
        ChallengeLibraryConfig.setBestTimeSeconds(42);
        assertEquals(15, ChallengeLibraryConfig.getFindItemOrDieMinutes());
        restart();
        assertEquals(10, ChallengeLibraryConfig.getFindItemOrDieMinutes());
        assertEquals("WORDS", ChallengeLibraryConfig.getTimerFormat());
        assertEquals(42, ChallengeLibraryConfig.getBestTimeSeconds());
        assertFalse(ChallengeLibraryConfig.isPersistDataAcrossRestart());
    }

    @Test
    void bestTimeEntriesKeepTheirOrder() throws Exception {
        ChallengeLibraryConfig.addBestTimeEntry(100, EnumSet.of(ChallengeType.NO_JUMPING), 1);
        // Negative seconds are stored as 0. The entries come back in the order they were added,
        // and the second entry's ids read as no_jumping then ultra_fog.
        ChallengeLibraryConfig.addBestTimeEntry(-5, EnumSet.of(ChallengeType.ULTRA_FOG, ChallengeType.NO_JUMPING), 2);
        restart();
        List<ChallengeLibraryConfig.BestTimeEntry> history = ChallengeLibraryConfig.getBestTimesHistory();
        assertEquals(List.of(100L, 0L), history.stream().map(ChallengeLibraryConfig.BestTimeEntry::seconds).toList());
        assertEquals(List.of("no_jumping", "ultra_fog"), history.get(1).challengeIds());
    }
}
