/*
 * Keeps the mod's settings in one JSON file in the Fabric config directory and holds the loaded
 * object in a static cache. Every public accessor is static and synchronized and goes through
 * loadInternal, which reads the file once and writes defaults when the file is missing, empty or
 * unreadable. Each setter changes one field and then saveInternal rewrites the whole file. Most
 * numeric options must match a fixed list of allowed values; anything else is replaced by a
 * default, and some getters also write that correction back to disk. Challenge selections are
 * stored as id strings and turned into ChallengeType values through fromId.
 */
package de.obbenia.challengelibrary.challenge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.obbenia.challengelibrary.ChallengeLibraryMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Instances are the Gson-mapped shape of the JSON file. The field initializers are the defaults,
 * used for a fresh file and, through the implicit no-argument constructor, for keys absent from a
 * file being read.
 */
public final class ChallengeLibraryConfig {
	/**
	 * Pretty printing writes the file indented, one key per line, so it stays readable when edited
	 * by hand.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Resolved against the Fabric config directory in configPath; also the base name of the ".bak"
	 * copy made when reading fails.
	 */
	private static final String FILE_NAME = "challenge-library.json";

	/**
	 * Ids in ChallengeType.id() form. Ids that fromId does not recognise are skipped when the list
	 * is turned back into types.
	 */
	private List<String> selectedChallenges = List.of(ChallengeType.NONE.id());
	/** Letzte Spieler-Auswahl (ohne Zwangs-Kombinationen). */
	private List<String> lastManualSelectedChallenges = List.of(ChallengeType.NONE.id());
	/**
	 * Each of the six ints from here on must equal a value in its matching ALLOWED array below.
	 * Each initializer equals the fallback its normalize method returns, so a rejected value ends
	 * up as the default.
	 */
	private int findItemOrDieMinutes = 10;
	private int dontStopMovingSeconds = 3;
	private int changingGravitySeconds = 30;
	private int ultraFogRenderDistanceChunks = 2;
	private int blockCooldownSeconds = 60;
	private int higherLevelBiggerBorderIncrease = 1;
	private boolean autoStartOnWorldJoin = false;
	private boolean showExtraInfoMessages = true;
	private boolean allowInGameChallengeMenu = true;
	/**
	 * Also the value restored by getTimerColorHex and setTimerColorHex when the stored or given
	 * string is null or blank.
	 */
	private String timerColorHex = "#FFD700";
	private boolean timerEnabled = true;
	/**
	 * Accepted values are MM_SS, WORDS and HH_MM_SS; anything else becomes MM_SS.
	 */
	private String timerFormat = "MM_SS";
	private int timerScalePercent = 100;
	private boolean timerAtTop = false;
	private float timerPosX = -1f; // -1 = Standardposition
	private float timerPosY = -1f; // -1 = Standardposition
	private boolean perChallengeChatColors = true;
	/**
	 * When false, saveInternal writes only the display, timer and best-time fields. Everything
	 * else reaches the file as its default, while the cached instance keeps the live values.
	 */
	private boolean persistDataAcrossRestart = true;
	/**
	 * -1 means no best time is recorded. setBestTimeSeconds maps any negative input to -1, and
	 * getBestTimesHistory builds an entry from this field only when it is 0 or more.
	 */
	private long bestTimeSeconds = -1;
	/**
	 * Written together with bestTimeDeaths by setBestTimeDetails, separately from bestTimeSeconds.
	 */
	private List<String> bestTimeChallengeIds = List.of();
	private int bestTimeDeaths = 0;
	/**
	 * Grows by one entry per addBestTimeEntry call; the list is replaced on each append, never
	 * changed in place.
	 */
	private List<BestTimeEntry> bestTimesHistory = List.of();
	private boolean manualTimerRunning = false;
	/**
	 * Stored exactly as given, with no range check.
	 */
	private long manualTimerStartWorldTick = 0;
	// Random Challenges
	private boolean randomChallengesActive = false;
	/**
	 * Ids of the challenges random mode may pick. Unknown ids are dropped when read, and an empty
	 * pool stays empty.
	 */
	private List<String> randomChallengesPool = List.of();
	private int randomChallengesIntervalMinutes = 5;
	private int randomFindItemSearchRadius = 30;

	// FindItem: Zielblock-Umriss
	private boolean findItemTargetBlockOutline = false;

	// Kombinations-Erlaubnis
	private boolean allowIncompatibleChallenges = false;

	// Shared Death (standardmäßig an)
	private boolean sharedDeathEnabled = true;

	// Legacy-Kompatibilität (ältere Config-Dateien)
	private String defaultChallenge = null;

	/**
	 * The normalize methods scan these arrays for an exact match. Any other value, including zero
	 * or a negative, falls back to the fixed default.
	 */
	private static final int[] FIND_ITEM_ALLOWED_MINUTES = {5, 10, 15};
	private static final int[] DONT_STOP_MOVING_ALLOWED_SECONDS = {3, 4, 5};
	private static final int[] CHANGING_GRAVITY_ALLOWED_SECONDS = {10, 30, 60};
	private static final int[] ULTRA_FOG_ALLOWED_CHUNKS = {2, 4, 6};
	private static final int[] BLOCK_COOLDOWN_ALLOWED_SECONDS = {30, 60, 120};
	private static final int[] HIGHER_LEVEL_BIGGER_BORDER_ALLOWED_INCREASE = {1, 2, 4};
	private static final int[] TIMER_SCALE_ALLOWED = {75, 100, 125, 150, 175, 200};
	private static final int[] RANDOM_CHALLENGES_ALLOWED_INTERVALS = {3, 5, 10};
	private static final int[] RANDOM_FIND_ITEM_SEARCH_RADIUS_ALLOWED = {20, 30, 40};

	/**
	 * A non-empty selectedChallenges list wins over the legacy field. The result is an EnumSet, so
	 * callers iterate it in enum declaration order.
	 */
	public static synchronized Set<ChallengeType> getSelectedChallenges() {
		ChallengeLibraryConfig config = loadInternal();
		Set<ChallengeType> result = EnumSet.noneOf(ChallengeType.class);

		if (config.selectedChallenges != null && !config.selectedChallenges.isEmpty()) {
			for (String id : config.selectedChallenges) {
				ChallengeType type = ChallengeType.fromId(id);
				if (type != null) {
					result.add(type);
				}
			}
			// Example: a list holding only ids that fromId rejects yields an empty set, so NONE is
			// returned. It is not saved, so the stored list still holds those ids.
			return result.isEmpty() ? EnumSet.of(ChallengeType.NONE) : result;
		}

		// Migration von altem single default challenge
		if (config.defaultChallenge != null) {
			// Legacy single-id field from older files, read only when the list is null or empty.
			// Nothing is saved here; the legacy value stays until a selection setter clears it.
			ChallengeType legacy = ChallengeType.fromId(config.defaultChallenge);
			if (legacy != null) {
				result.add(legacy);
			}
		}
		// The result is never empty: with no list and no usable legacy id, it falls back to NONE.
		if (result.isEmpty()) {
			result.add(ChallengeType.NONE);
		}
		return result;
	}

	/**
	 * Also records the set as the last manual selection, so getLastManualSelectedChallenges
	 * returns it afterwards.
	 */
	public static synchronized void setSelectedChallenges(Set<ChallengeType> challenges) {
		setSelectedChallengesInternal(challenges, true);
	}

	/**
	 * Setzt die aktiven Challenges, ohne die gespeicherte „letzte Auswahl“ zu überschreiben.
	 */
	public static synchronized void setSelectedChallengesWithoutUpdatingManual(Set<ChallengeType> challenges) {
		setSelectedChallengesInternal(challenges, false);
	}

	/**
	 * Falls back to the current selection when the manual list is null or empty. The final
	 * fallback is NONE, so the result is never empty.
	 */
	public static synchronized Set<ChallengeType> getLastManualSelectedChallenges() {
		ChallengeLibraryConfig config = loadInternal();
		Set<ChallengeType> result = EnumSet.noneOf(ChallengeType.class);
		List<String> source = config.lastManualSelectedChallenges;
		if (source == null || source.isEmpty()) {
			source = config.selectedChallenges;
		}
		if (source != null) {
			for (String id : source) {
				ChallengeType type = ChallengeType.fromId(id);
				if (type != null) {
					result.add(type);
				}
			}
		}
		return result.isEmpty() ? EnumSet.of(ChallengeType.NONE) : result;
	}

	private static void setSelectedChallengesInternal(Set<ChallengeType> challenges, boolean updateManualSelection) {
		ChallengeLibraryConfig config = loadInternal();
		// Iterating the EnumSet gives ids in enum order. toList() produces an unmodifiable list.
		config.selectedChallenges = challenges.stream().map(ChallengeType::id).toList();
		if (updateManualSelection) {
			// Both fields then refer to the same unmodifiable list. Every write in this class
			// replaces a list rather than changing one in place.
			config.lastManualSelectedChallenges = config.selectedChallenges;
		}
		// Clearing the legacy id means getSelectedChallenges never falls back to it again once
		// this save lands.
		config.defaultChallenge = null;
		saveInternal(config);
	}

	/**
	 * Returns the first non-NONE type in enum order. Example: a selection of {NONE, X} gives X,
	 * and {NONE} alone gives NONE.
	 */
	public static synchronized ChallengeType getDefaultChallenge() {
		for (ChallengeType type : getSelectedChallenges()) {
			if (type != ChallengeType.NONE) return type;
		}
		return ChallengeType.NONE;
	}

	/**
	 * Either branch replaces the whole selection with a single type and also overwrites the last
	 * manual selection, through setSelectedChallenges.
	 */
	public static synchronized void setDefaultChallenge(ChallengeType challengeType) {
		if (challengeType == ChallengeType.NONE) {
			setSelectedChallenges(EnumSet.of(ChallengeType.NONE));
		} else {
			setSelectedChallenges(EnumSet.of(challengeType));
		}
	}

	/**
	 * Read-and-repair: a stored value outside {5, 10, 15} is replaced and saved. Example: 7 in the
	 * file returns 10, and the file then holds 10.
	 */
	public static synchronized int getFindItemOrDieMinutes() {
		ChallengeLibraryConfig config = loadInternal();
		int validated = normalizeFindItemMinutes(config.findItemOrDieMinutes);
		if (validated != config.findItemOrDieMinutes) {
			config.findItemOrDieMinutes = validated;
			saveInternal(config);
		}
		return validated;
	}

	/**
	 * The input is normalized before storing, so setFindItemOrDieMinutes(8) stores 10.
	 */
	public static synchronized void setFindItemOrDieMinutes(int minutes) {
		ChallengeLibraryConfig config = loadInternal();
		config.findItemOrDieMinutes = normalizeFindItemMinutes(minutes);
		saveInternal(config);
	}

	/**
	 * Same read-and-repair flow, checked against {3, 4, 5} with fallback 3.
	 */
	public static synchronized int getDontStopMovingSeconds() {
		ChallengeLibraryConfig config = loadInternal();
		int validated = normalizeDontStopMovingSeconds(config.dontStopMovingSeconds);
		if (validated != config.dontStopMovingSeconds) {
			config.dontStopMovingSeconds = validated;
			saveInternal(config);
		}
		return validated;
	}

	public static synchronized void setDontStopMovingSeconds(int seconds) {
		ChallengeLibraryConfig config = loadInternal();
		config.dontStopMovingSeconds = normalizeDontStopMovingSeconds(seconds);
		saveInternal(config);
	}

	/**
	 * Same read-and-repair flow, checked against {10, 30, 60} with fallback 30.
	 */
	public static synchronized int getChangingGravitySeconds() {
		ChallengeLibraryConfig config = loadInternal();
		int validated = normalizeChangingGravitySeconds(config.changingGravitySeconds);
		if (validated != config.changingGravitySeconds) {
			config.changingGravitySeconds = validated;
			saveInternal(config);
		}
		return validated;
	}

	public static synchronized void setChangingGravitySeconds(int seconds) {
		ChallengeLibraryConfig config = loadInternal();
		config.changingGravitySeconds = normalizeChangingGravitySeconds(seconds);
		saveInternal(config);
	}

	/**
	 * Same read-and-repair flow, checked against {2, 4, 6} chunks with fallback 2.
	 */
	public static synchronized int getUltraFogRenderDistanceChunks() {
		ChallengeLibraryConfig config = loadInternal();
		int validated = normalizeUltraFogRenderDistanceChunks(config.ultraFogRenderDistanceChunks);
		if (validated != config.ultraFogRenderDistanceChunks) {
			config.ultraFogRenderDistanceChunks = validated;
			saveInternal(config);
		}
		return validated;
	}

	public static synchronized void setUltraFogRenderDistanceChunks(int chunks) {
		ChallengeLibraryConfig config = loadInternal();
		config.ultraFogRenderDistanceChunks = normalizeUltraFogRenderDistanceChunks(chunks);
		saveInternal(config);
	}

	/**
	 * Same read-and-repair flow, checked against {30, 60, 120} with fallback 60.
	 */
	public static synchronized int getBlockCooldownSeconds() {
		ChallengeLibraryConfig config = loadInternal();
		int validated = normalizeBlockCooldownSeconds(config.blockCooldownSeconds);
		if (validated != config.blockCooldownSeconds) {
			config.blockCooldownSeconds = validated;
			saveInternal(config);
		}
		return validated;
	}

	public static synchronized void setBlockCooldownSeconds(int seconds) {
		ChallengeLibraryConfig config = loadInternal();
		config.blockCooldownSeconds = normalizeBlockCooldownSeconds(seconds);
		saveInternal(config);
	}

	/**
	 * Same read-and-repair flow, checked against {1, 2, 4} with fallback 1.
	 */
	public static synchronized int getHigherLevelBiggerBorderIncrease() {
		ChallengeLibraryConfig config = loadInternal();
		int validated = normalizeHigherLevelBiggerBorderIncrease(config.higherLevelBiggerBorderIncrease);
		if (validated != config.higherLevelBiggerBorderIncrease) {
			config.higherLevelBiggerBorderIncrease = validated;
			saveInternal(config);
		}
		return validated;
	}

	public static synchronized void setHigherLevelBiggerBorderIncrease(int increase) {
		ChallengeLibraryConfig config = loadInternal();
		config.higherLevelBiggerBorderIncrease = normalizeHigherLevelBiggerBorderIncrease(increase);
		saveInternal(config);
	}

	/**
	 * The plain boolean getters return the cached field as it is; there is nothing to validate.
	 */
	public static synchronized boolean isAutoStartOnWorldJoin() {
		return loadInternal().autoStartOnWorldJoin;
	}

	public static synchronized void setAutoStartOnWorldJoin(boolean value) {
		ChallengeLibraryConfig config = loadInternal();
		config.autoStartOnWorldJoin = value;
		saveInternal(config);
	}

	public static synchronized boolean isShowExtraInfoMessages() {
		return loadInternal().showExtraInfoMessages;
	}

	public static synchronized void setShowExtraInfoMessages(boolean value) {
		ChallengeLibraryConfig config = loadInternal();
		config.showExtraInfoMessages = value;
		saveInternal(config);
	}

	public static synchronized boolean isAllowInGameChallengeMenu() {
		return loadInternal().allowInGameChallengeMenu;
	}

	public static synchronized void setAllowInGameChallengeMenu(boolean value) {
		ChallengeLibraryConfig config = loadInternal();
		config.allowInGameChallengeMenu = value;
		saveInternal(config);
	}

	public static synchronized String getTimerColorHex() {
		ChallengeLibraryConfig config = loadInternal();
		// A null value (from a file that sets it to null) or a blank one is reset to the default
		// gold hex and saved. Other strings are returned without any format check.
		if (config.timerColorHex == null || config.timerColorHex.isBlank()) {
			config.timerColorHex = "#FFD700";
			saveInternal(config);
		}
		return config.timerColorHex;
	}

	public static synchronized void setTimerColorHex(String hex) {
		ChallengeLibraryConfig config = loadInternal();
		config.timerColorHex = (hex == null || hex.isBlank()) ? "#FFD700" : hex;
		saveInternal(config);
	}

	public static synchronized boolean isTimerEnabled() {
		return loadInternal().timerEnabled;
	}

	public static synchronized void setTimerEnabled(boolean enabled) {
		ChallengeLibraryConfig config = loadInternal();
		config.timerEnabled = enabled;
		saveInternal(config);
	}

	public static synchronized String getTimerFormat() {
		ChallengeLibraryConfig config = loadInternal();
		// The equals calls are written constant-first so a null timerFormat fails all three tests
		// and is reset instead of throwing.
		if (!("MM_SS".equals(config.timerFormat) || "WORDS".equals(config.timerFormat) || "HH_MM_SS".equals(config.timerFormat))) {
			config.timerFormat = "MM_SS";
			saveInternal(config);
		}
		return config.timerFormat;
	}

	public static synchronized void setTimerFormat(String format) {
		ChallengeLibraryConfig config = loadInternal();
		// The comparison is case-sensitive, so "words" or null both store MM_SS.
		config.timerFormat = ("WORDS".equals(format) || "HH_MM_SS".equals(format)) ? format : "MM_SS";
		saveInternal(config);
	}

	public static synchronized int getTimerScalePercent() {
		ChallengeLibraryConfig config = loadInternal();
		// Example: a hand-edited 110 is not in TIMER_SCALE_ALLOWED, so 100 is returned and written
		// back.
		int validated = normalizeTimerScale(config.timerScalePercent);
		if (validated != config.timerScalePercent) {
			config.timerScalePercent = validated;
			saveInternal(config);
		}
		return validated;
	}

	public static synchronized void setTimerScalePercent(int percent) {
		ChallengeLibraryConfig config = loadInternal();
		config.timerScalePercent = normalizeTimerScale(percent);
		saveInternal(config);
	}

	public static synchronized boolean isTimerAtTop() {
		return loadInternal().timerAtTop;
	}

	public static synchronized void setTimerAtTop(boolean value) {
		ChallengeLibraryConfig config = loadInternal();
		config.timerAtTop = value;
		saveInternal(config);
	}

	/**
	 * -1 marks the default position, as noted at the field. Any other float is returned and stored
	 * without a range check.
	 */
	public static synchronized float getTimerPosX() {
		return loadInternal().timerPosX;
	}

	public static synchronized void setTimerPosX(float x) {
		ChallengeLibraryConfig config = loadInternal();
		config.timerPosX = x;
		saveInternal(config);
	}

	public static synchronized float getTimerPosY() {
		return loadInternal().timerPosY;
	}

	public static synchronized void setTimerPosY(float y) {
		ChallengeLibraryConfig config = loadInternal();
		config.timerPosY = y;
		saveInternal(config);
	}

	public static synchronized boolean isPerChallengeChatColors() {
		return loadInternal().perChallengeChatColors;
	}

	public static synchronized void setPerChallengeChatColors(boolean value) {
		ChallengeLibraryConfig config = loadInternal();
		config.perChallengeChatColors = value;
		saveInternal(config);
	}

	public static synchronized boolean isPersistDataAcrossRestart() {
		return loadInternal().persistDataAcrossRestart;
	}

	public static synchronized void setPersistDataAcrossRestart(boolean value) {
		ChallengeLibraryConfig config = loadInternal();
		config.persistDataAcrossRestart = value;
		saveInternal(config);
	}

	public static synchronized long getBestTimeSeconds() {
		return loadInternal().bestTimeSeconds;
	}

	public static synchronized void setBestTimeSeconds(long seconds) {
		ChallengeLibraryConfig config = loadInternal();
		// Clamps with -1 as the floor, so -5 stores -1 ("no best time") and 0 is a valid
		// zero-second time.
		config.bestTimeSeconds = Math.max(-1, seconds);
		saveInternal(config);
	}

	public static synchronized List<String> getBestTimeChallengeIds() {
		ChallengeLibraryConfig config = loadInternal();
		// Returns a copy, so callers cannot change the cached list.
		return config.bestTimeChallengeIds == null ? List.of() : List.copyOf(config.bestTimeChallengeIds);
	}

	public static synchronized int getBestTimeDeaths() {
		ChallengeLibraryConfig config = loadInternal();
		// Negative counts from the file read as 0, but the stored value is left unchanged.
		return Math.max(0, config.bestTimeDeaths);
	}

	/**
	 * Does not touch bestTimeSeconds, so callers set the time separately with setBestTimeSeconds.
	 * A null set stores an empty list.
	 */
	public static synchronized void setBestTimeDetails(Set<ChallengeType> challenges, int deaths) {
		ChallengeLibraryConfig config = loadInternal();
		config.bestTimeChallengeIds = challenges == null
				? List.of()
				: challenges.stream().map(ChallengeType::id).toList();
		config.bestTimeDeaths = Math.max(0, deaths);
		saveInternal(config);
	}

	public static synchronized void addBestTimeEntry(long seconds, Set<ChallengeType> challenges, int deaths) {
		ChallengeLibraryConfig config = loadInternal();
		// The stored list may be an unmodifiable List.of(), so it is copied into an ArrayList
		// before appending.
		List<BestTimeEntry> history = config.bestTimesHistory == null ? new ArrayList<>() : new ArrayList<>(config.bestTimesHistory);
		history.add(new BestTimeEntry(
				Math.max(0, seconds),
				challenges == null ? List.of() : challenges.stream().map(ChallengeType::id).toList(),
				Math.max(0, deaths),
				Instant.now().toString()
		));
		config.bestTimesHistory = history;
		saveInternal(config);
	}

	public static synchronized List<BestTimeEntry> getBestTimesHistory() {
		ChallengeLibraryConfig config = loadInternal();
		List<BestTimeEntry> history = config.bestTimesHistory == null ? List.of() : List.copyOf(config.bestTimesHistory);
		// For files that have a single best time but no history, one entry is built from the
		// legacy fields. It is not saved, and its timestamp is the time of this call, so it
		// changes from call to call.
		if (history.isEmpty() && config.bestTimeSeconds >= 0) {
			history = List.of(new BestTimeEntry(
					config.bestTimeSeconds,
					config.bestTimeChallengeIds == null ? List.of() : config.bestTimeChallengeIds,
					Math.max(0, config.bestTimeDeaths),
					Instant.now().toString()
			));
		}
		return history;
	}

	public static synchronized boolean isManualTimerRunning() {
		return loadInternal().manualTimerRunning;
	}

	public static synchronized void setManualTimerRunning(boolean running) {
		ChallengeLibraryConfig config = loadInternal();
		config.manualTimerRunning = running;
		saveInternal(config);
	}

	public static synchronized long getManualTimerStartWorldTick() {
		return loadInternal().manualTimerStartWorldTick;
	}

	public static synchronized void setManualTimerStartWorldTick(long tick) {
		ChallengeLibraryConfig config = loadInternal();
		config.manualTimerStartWorldTick = tick;
		saveInternal(config);
	}

	public static synchronized boolean isRandomChallengesActive() {
		return loadInternal().randomChallengesActive;
	}

	public static synchronized void setRandomChallengesActive(boolean active) {
		ChallengeLibraryConfig config = loadInternal();
		config.randomChallengesActive = active;
		saveInternal(config);
	}

	public static synchronized Set<ChallengeType> getRandomChallengesPool() {
		Set<ChallengeType> set = EnumSet.noneOf(ChallengeType.class);
		// Unlike the selection getters, this has no NONE fallback: an empty or fully unknown pool
		// gives an empty set.
		for (String id : loadInternal().randomChallengesPool) {
			ChallengeType type = ChallengeType.fromId(id);
			if (type != null) set.add(type);
		}
		return set;
	}

	public static synchronized void setRandomChallengesPool(Set<ChallengeType> pool) {
		ChallengeLibraryConfig config = loadInternal();
		// Stored in enum order, because the EnumSet iterates that way.
		config.randomChallengesPool = pool.stream().map(ChallengeType::id).toList();
		saveInternal(config);
	}

	public static synchronized int getRandomChallengesIntervalMinutes() {
		return loadInternal().randomChallengesIntervalMinutes;
	}

	public static synchronized void setRandomChallengesIntervalMinutes(int minutes) {
		ChallengeLibraryConfig config = loadInternal();
		// Any value other than 3, 5 or 10 is stored as 5.
		config.randomChallengesIntervalMinutes = normalizeRandomInterval(minutes);
		saveInternal(config);
	}

	public static synchronized int getRandomFindItemSearchRadius() {
		ChallengeLibraryConfig config = loadInternal();
		// Read-and-repair against {20, 30, 40}. Example: 25 returns 30 and is saved as 30.
		int validated = normalizeRandomFindItemSearchRadius(config.randomFindItemSearchRadius);
		if (validated != config.randomFindItemSearchRadius) {
			config.randomFindItemSearchRadius = validated;
			saveInternal(config);
		}
		return validated;
	}

	public static synchronized void setRandomFindItemSearchRadius(int radius) {
		ChallengeLibraryConfig config = loadInternal();
		config.randomFindItemSearchRadius = normalizeRandomFindItemSearchRadius(radius);
		saveInternal(config);
	}

	public static synchronized boolean isFindItemTargetBlockOutline() {
		return loadInternal().findItemTargetBlockOutline;
	}

	public static synchronized void setFindItemTargetBlockOutline(boolean enabled) {
		ChallengeLibraryConfig config = loadInternal();
		config.findItemTargetBlockOutline = enabled;
		saveInternal(config);
	}

	public static synchronized boolean isAllowIncompatibleChallenges() {
		return loadInternal().allowIncompatibleChallenges;
	}

	public static synchronized void setAllowIncompatibleChallenges(boolean enabled) {
		ChallengeLibraryConfig config = loadInternal();
		config.allowIncompatibleChallenges = enabled;
		saveInternal(config);
	}

	public static synchronized boolean isSharedDeathEnabled() {
		return loadInternal().sharedDeathEnabled;
	}

	public static synchronized void setSharedDeathEnabled(boolean enabled) {
		ChallengeLibraryConfig config = loadInternal();
		config.sharedDeathEnabled = enabled;
		saveInternal(config);
	}

	/**
	 * Example: 7 is not in {3, 5, 10}, so 5 is returned.
	 */
	private static int normalizeRandomInterval(int minutes) {
		for (int allowed : RANDOM_CHALLENGES_ALLOWED_INTERVALS) {
			if (allowed == minutes) return minutes;
		}
		return 5;
	}

	private static int normalizeRandomFindItemSearchRadius(int radius) {
		for (int allowed : RANDOM_FIND_ITEM_SEARCH_RADIUS_ALLOWED) {
			if (allowed == radius) return radius;
		}
		return 30;
	}

	/**
	 * Replaces the cached instance with a fresh default object. Its persistDataAcrossRestart is
	 * true, so every field is written out at its default.
	 */
	public static synchronized void resetAllSettings() {
		saveInternal(new ChallengeLibraryConfig());
	}

	/**
	 * Setzt Challenge-Optionen (Zeiten, gewählte Challenges, Zufallsmodus …) auf Standard,
	 * ohne Anzeige, Timer-Layout, Bestzeit oder andere Nicht-Challenge-Einstellungen anzufassen.
	 */
	public static synchronized void resetChallengeGameplaySettings() {
		// Left untouched here: lastManualSelectedChallenges, sharedDeathEnabled,
		// persistDataAcrossRestart and all display, timer and best-time fields.
		ChallengeLibraryConfig config = loadInternal();
		config.selectedChallenges = List.of(ChallengeType.NONE.id());
		config.findItemOrDieMinutes = 10;
		config.dontStopMovingSeconds = 3;
		config.changingGravitySeconds = 30;
		config.ultraFogRenderDistanceChunks = 2;
		config.blockCooldownSeconds = 60;
		config.higherLevelBiggerBorderIncrease = 1;
		config.randomChallengesActive = false;
		config.randomChallengesPool = List.of();
		config.randomChallengesIntervalMinutes = 5;
		config.randomFindItemSearchRadius = 30;
		config.findItemTargetBlockOutline = false;
		config.allowIncompatibleChallenges = false;
		config.defaultChallenge = null;
		saveInternal(config);
	}

	/**
	 * A linear scan over a three-element array. The fallback matches the field initializer.
	 */
	private static int normalizeFindItemMinutes(int minutes) {
		for (int allowed : FIND_ITEM_ALLOWED_MINUTES) {
			if (allowed == minutes) {
				return minutes;
			}
		}
		return 10;
	}

	private static int normalizeDontStopMovingSeconds(int seconds) {
		for (int allowed : DONT_STOP_MOVING_ALLOWED_SECONDS) {
			if (allowed == seconds) {
				return seconds;
			}
		}
		return 3;
	}

	private static int normalizeChangingGravitySeconds(int seconds) {
		for (int allowed : CHANGING_GRAVITY_ALLOWED_SECONDS) {
			if (allowed == seconds) {
				return seconds;
			}
		}
		return 30;
	}

	private static int normalizeUltraFogRenderDistanceChunks(int chunks) {
		for (int allowed : ULTRA_FOG_ALLOWED_CHUNKS) {
			if (allowed == chunks) {
				return chunks;
			}
		}
		return 2;
	}

	private static int normalizeBlockCooldownSeconds(int seconds) {
		for (int allowed : BLOCK_COOLDOWN_ALLOWED_SECONDS) {
			if (allowed == seconds) {
				return seconds;
			}
		}
		return 60;
	}

	private static int normalizeHigherLevelBiggerBorderIncrease(int increase) {
		for (int allowed : HIGHER_LEVEL_BIGGER_BORDER_ALLOWED_INCREASE) {
			if (allowed == increase) {
				return increase;
			}
		}
		return 1;
	}

	/**
	 * Example: 80 is not in the allowed list of scales, so 100 is returned.
	 */
	private static int normalizeTimerScale(int percent) {
		for (int allowed : TIMER_SCALE_ALLOWED) {
			if (allowed == percent) return percent;
		}
		return 100;
	}

	/**
	 * Stays null until the first load or save. After that the file is not read again, so hand
	 * edits made while the game runs are overwritten by the next save.
	 */
	private static ChallengeLibraryConfig INSTANCE = null;

	/**
	 * Not synchronized itself. Every caller is a static synchronized method, so the class lock
	 * already guards INSTANCE.
	 */
	private static ChallengeLibraryConfig loadInternal() {
		if (INSTANCE != null) return INSTANCE;
		Path path = configPath();
		// On first run the defaults are written. saveInternal also stores them in INSTANCE, so
		// later calls use the cache.
		if (!Files.exists(path)) {
			ChallengeLibraryConfig fresh = new ChallengeLibraryConfig();
			saveInternal(fresh);
			return fresh;
		}

		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			ChallengeLibraryConfig read = GSON.fromJson(reader, ChallengeLibraryConfig.class);
			// Gson returns null for an empty file, which is treated as a missing file: defaults
			// are written.
			if (read == null) {
				ChallengeLibraryConfig fallback = new ChallengeLibraryConfig();
				saveInternal(fallback);
				return fallback;
			}
			// Only a successful parse is cached here; the other paths cache through saveInternal.
			INSTANCE = read;
			return read;
		} catch (IOException | JsonSyntaxException exception) {
			ChallengeLibraryMod.LOGGER.warn("Konnte Config nicht laden, nutze Standardwerte.", exception);
			// The unreadable file is kept beside the new one before the defaults overwrite it.
			try {
				// REPLACE_EXISTING keeps only the most recent bad file in the ".bak" sibling, for
				// example challenge-library.json.bak.
				Files.copy(path, path.resolveSibling(path.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException copyException) {
				ChallengeLibraryMod.LOGGER.warn("Could not back up the unreadable config.", copyException);
			}
			// The file is overwritten only after the copy attempt, so the bad content is kept
			// whenever the copy succeeds.
			ChallengeLibraryConfig fallback = new ChallengeLibraryConfig();
			saveInternal(fallback);
			return fallback;
		}
	}

	/**
	 * INSTANCE is set before writing, so the in-memory change holds even if the write fails.
	 * Failures are logged, not thrown.
	 */
	private static void saveInternal(ChallengeLibraryConfig config) {
		INSTANCE = config;
		Path path = configPath();
		try {
			// Creates the config directory when it does not exist yet, before the writer opens the
			// file.
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				ChallengeLibraryConfig toWrite = config;
				// Non-persist mode writes a default object with only the fields below copied over.
				// Selections, durations, random mode, shared death and the other challenge options
				// come back as defaults after a restart.
				if (!config.persistDataAcrossRestart) {
					toWrite = new ChallengeLibraryConfig();
					// Persistiere global weiterhin Nicht-Challenge-Darstellung (Timer/Nachrichten)
					toWrite.persistDataAcrossRestart = false;
					toWrite.autoStartOnWorldJoin = config.autoStartOnWorldJoin;
					toWrite.showExtraInfoMessages = config.showExtraInfoMessages;
					toWrite.allowInGameChallengeMenu = config.allowInGameChallengeMenu;
					toWrite.timerColorHex = config.timerColorHex;
					toWrite.timerEnabled = config.timerEnabled;
					toWrite.timerFormat = config.timerFormat;
					toWrite.timerScalePercent = config.timerScalePercent;
					toWrite.timerAtTop = config.timerAtTop;
					toWrite.timerPosX = config.timerPosX;
					toWrite.timerPosY = config.timerPosY;
					toWrite.perChallengeChatColors = config.perChallengeChatColors;
					// Manuelle Timer- und Bestzeit-Daten ebenfalls übernehmen.
					toWrite.manualTimerRunning = config.manualTimerRunning;
					toWrite.manualTimerStartWorldTick = config.manualTimerStartWorldTick;
					toWrite.bestTimeSeconds = config.bestTimeSeconds;
					toWrite.bestTimeChallengeIds = config.bestTimeChallengeIds;
					toWrite.bestTimeDeaths = config.bestTimeDeaths;
					toWrite.bestTimesHistory = config.bestTimesHistory;
				}
				// Because toWrite may be a separate object, the cached INSTANCE can hold values
				// the file does not.
				GSON.toJson(toWrite, writer);
			}
		} catch (IOException exception) {
			ChallengeLibraryMod.LOGGER.error("Konnte Config nicht speichern: {}", path, exception);
		}
	}

	private static Path configPath() {
		// FabricLoader supplies the config directory; the file name is appended to it.
		return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
	}

	/**
	 * A mutable class rather than a record, so Gson can fill its fields from the history array in
	 * the JSON file.
	 */
	public static final class BestTimeEntry {
		private long seconds;
		private List<String> challengeIds;
		private int deaths;
		private String createdAtIso;

		public BestTimeEntry(long seconds, List<String> challengeIds, int deaths, String createdAtIso) {
			this.seconds = seconds;
			this.challengeIds = challengeIds;
			this.deaths = deaths;
			this.createdAtIso = createdAtIso;
		}

		public long seconds() { return seconds; }
		/**
		 * Entries read from JSON may lack these keys. The accessors return an empty list or an
		 * empty string instead of null.
		 */
		public List<String> challengeIds() { return challengeIds == null ? List.of() : challengeIds; }
		public int deaths() { return deaths; }
		public String createdAtIso() { return createdAtIso == null ? "" : createdAtIso; }
	}
}
