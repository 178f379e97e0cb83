/*
 * Keeps one challenge session per running server and runs its rules from server hooks. A static
 * identity map builds each Session on first use from a JSON file in the world's data folder.
 * Lifecycle hooks repair player files and load the session at start, drive it once per server
 * tick, and save it at shutdown. The Session holds the selection, the started flag and
 * per-challenge tracking maps. Before a run it freezes players and the world; once started, its
 * tick applies each selected challenge. State changes save to disk before clients are synced and
 * chat messages go out.
 */
package de.obbenia.challengelibrary.challenge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.obbenia.challengelibrary.ChallengeLibraryMod;
import de.obbenia.challengelibrary.mixin.PrimaryLevelDataAccessor;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Static entry point with no instance state of its own: every per-server value lives in the
 * SESSIONS map and the nested Session, and the static helpers below only read or forward to it.
 */
public final class ChallengeSessionManager {
    /**
     * Private so the class serves only as a holder for static hooks and the nested types.
     */
    private ChallengeSessionManager() {
    }

    /**
     * Each static query goes through here, so the first query for a server also loads its state
     * from disk. SESSIONS compares servers by identity, so a different server object gets its own
     * session, and a server removed in onServerStopping is rebuilt fresh if queried again.
     */
    public static Session get(MinecraftServer server) {
        return SESSIONS.computeIfAbsent(server, Session::load);
    }

    /**
     * Player data files are repaired before the session is built, so the join hooks read sanitized
     * abilities, health and position. The final get call loads the session now rather than on the
     * first tick or query.
     */
    public static void onServerStarted(MinecraftServer server) {
        repairStoredPlayerData(server);
        if (!ChallengeLibraryConfig.isPersistDataAcrossRestart()) {
            ChallengeLibraryConfig.resetChallengeGameplaySettings();
        }
        get(server);
    }

    /**
     * The session is removed from the map before it saves, so any later get for this server builds
     * a new one instead of reusing stopped state. onServerStoppingInternal runs first so a paused
     * random-mode run is written with started set to false.
     */
    public static void onServerStopping(MinecraftServer server) {
        if (!ChallengeLibraryConfig.isPersistDataAcrossRestart()) {
            ChallengeLibraryConfig.resetChallengeGameplaySettings();
        }
        Session session = SESSIONS.remove(server);
        if (session != null) {
            session.onServerStoppingInternal();
            session.save();
        }
    }

    /**
     * Called once at the end of every server tick; loads the session if nothing has requested it
     * yet.
     */
    public static void onEndServerTick(MinecraftServer server) {
        get(server).tick();
    }

    /**
     * Each of these checks is true only while a run is started and the set holds that challenge; a
     * challenge that is selected but still waiting to start reports false.
     */
    public static boolean isUltraHardcoreRunning(MinecraftServer server) {
        Session session = get(server);
        return session.started && session.selectedChallenges.contains(ChallengeType.ULTRA_HARDCORE);
    }

    public static boolean isOneInventorySlotRunning(MinecraftServer server) {
        Session session = get(server);
        return session.started && session.selectedChallenges.contains(ChallengeType.ONE_INVENTORY_SLOT);
    }

    public static boolean isNoJumpingRunning(MinecraftServer server) {
        Session session = get(server);
        return session.started && session.selectedChallenges.contains(ChallengeType.NO_JUMPING);
    }

    public static boolean isUltraFogRunning(MinecraftServer server) {
        Session session = get(server);
        return session.started && session.selectedChallenges.contains(ChallengeType.ULTRA_FOG);
    }

    public static boolean isNameTextureShuffleRunning(MinecraftServer server) {
        Session session = get(server);
        return session.started && session.selectedChallenges.contains(ChallengeType.NAME_TEXTURE_SHUFFLE);
    }

    public static boolean isBlockCooldownRunning(MinecraftServer server) {
        Session session = get(server);
        return session.started && session.selectedChallenges.contains(ChallengeType.BLOCK_COOLDOWN);
    }

    public static boolean isNoToolsRunning(MinecraftServer server) {
        Session session = get(server);
        return session.started && session.selectedChallenges.contains(ChallengeType.NO_TOOLS);
    }

    public static boolean isHigherLevelBiggerBorderRunning(MinecraftServer server) {
        Session session = get(server);
        return session.started && session.selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER);
    }

    /**
     * Forwards to the session, which clears its cached border values and re-applies the border at
     * once if the challenge is running.
     */
    public static void onHigherLevelBorderSettingChanged(MinecraftServer server) {
        get(server).onHigherLevelBorderSettingChanged();
    }

    /**
     * Decides whether a stack counts as a tool for the No Tools challenge, first by the suffix of
     * its registry path and then by item class. Null and empty stacks count as no tool.
     */
    public static boolean isDisabledToolItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Item item = stack.getItem();
        // Only the path is used, so the namespace is ignored: a tool item from any namespace whose
        // path ends in one of the suffixes below is caught the same way.
        String itemPath = BuiltInRegistries.ITEM.getKey(item).getPath();
        // Worked example: "iron_pickaxe" ends with "_pickaxe" and matches, "mace" has no prefix so
        // it needs the exact equals check, and "stick" matches nothing and falls through to the
        // class checks.
        boolean namedTool = itemPath.endsWith("_pickaxe")
                || itemPath.endsWith("_axe")
                || itemPath.endsWith("_shovel")
                || itemPath.endsWith("_hoe")
                || itemPath.endsWith("_sword")
                || itemPath.endsWith("_mace")
                || itemPath.equals("mace")
                || itemPath.endsWith("_hammer")
                || itemPath.endsWith("_mattock")
                || itemPath.endsWith("_spear");
        // The class checks catch items whose paths carry none of the suffixes above, such as a
        // trident, bow, crossbow, fishing rod, shears, brush or flint and steel.
        return namedTool
                || item instanceof TridentItem
                || item instanceof BowItem
                || item instanceof CrossbowItem
                || item instanceof FishingRodItem
                || item instanceof ShearsItem
                || item instanceof BrushItem
                || item instanceof FlintAndSteelItem;
    }

    /**
     * True exactly while a real challenge is selected but not yet started; the same condition
     * makes syncWorldFreezeState freeze the tick rate.
     */
    public static boolean isChallengeWaitingToStart(MinecraftServer server) {
        Session session = get(server);
        return !session.started && !session.selectedChallenges.contains(ChallengeType.NONE);
    }

    /**
     * Convenience form that only teleports a player back when they have drifted from their locked
     * position.
     */
    public static void enforcePreStartFreeze(ServerPlayer player) {
        enforcePreStartFreeze(player, false);
    }

    /**
     * Hook for freezing one player before a run. A level that reports no server ends the call at
     * once, and nothing happens once a run is started or when NONE is selected.
     */
    public static void enforcePreStartFreeze(ServerPlayer player, boolean forceClientResync) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }
        Session session = get(server);
        if (session.started || session.selectedChallenges.contains(ChallengeType.NONE)) {
            return;
        }
        session.freezePlayer(player, forceClientResync);
    }

    /**
     * Records where a find-item target was found; isTargetItemStillPresent picks its check by this
     * value, such as a block state, a container slot, a living mob or a dropped item.
     */
    public enum SourceType {
        BLOCK,
        CONTAINER,
        MOB,
        ITEM_ENTITY
    }

    /**
     * Mutable state for one server's challenges, built only through load. Most fields are
     * per-player maps keyed by UUID; selectedChallenges and started decide which parts of tick
     * run.
     */
    public static final class Session {
        /**
         * Server this session belongs to; every world-tick reading below uses its overworld game
         * time, so timers count on one clock whichever dimension players are in.
         */
        private final MinecraftServer server;
        /**
         * JSON file that save writes and loadInternal reads.
         */
        private final Path statePath;
        /**
         * Per-session log file; its name carries the time the session was built, so each load
         * starts a new log.
         */
        private final Path debugLogPath;
        /**
         * Position each player is pinned to before a run, captured the first time freezePlayer
         * sees them and cleared whenever the freeze is lifted.
         */
        private final Map<UUID, Vec3> frozenPositions = new HashMap<>();
        /**
         * Walking and flying speeds captured before the freeze set them to zero, so
         * clearFreezeEffects can put back the player's own values.
         */
        private final Map<UUID, MovementSpeed> frozenMovementSpeeds = new HashMap<>();
        /**
         * Packed chunk x and z of every chunk that has already spawned a target mob. The key holds
         * no dimension, so each x and z pair triggers once across all levels.
         */
        private final Set<Long> visitedChunks = new HashSet<>();
        /**
         * Shuffled queue of mob types; nextChunkMobType refills it with a new shuffle only when it
         * is empty, so every type comes up once before any repeats.
         */
        private final Deque<EntityType<?>> randomChunkMobBag = new ArrayDeque<>();
        /**
         * The one locked chunk and its mob, or null when no player is held in a chunk; persisted
         * in the state file.
         */
        private ActiveChunkMobChallenge activeChunkMobChallenge;
        /**
         * Tick of the last chat hint per player, used to space lock hints at least 60 ticks apart.
         */
        private final Map<UUID, Long> lastChunkLockHintTick = new HashMap<>();
        /**
         * Tick of the last cannot-leave overlay per player, spaced the same 60 ticks.
         */
        private final Map<UUID, Long> lastCannotLeaveHintTick = new HashMap<>();
        /**
         * Tick at which each overlay hint is blanked again by updateCannotLeaveHintOverlays.
         */
        private final Map<UUID, Long> cannotLeaveHintVisibleUntilTick = new HashMap<>();

        /**
         * True once a player has spent the required time back in the overworld after visiting the
         * nether during a Nether Start run.
         */
        public boolean hasEscapedNether(ServerPlayer player) {
            return escapedNetherPlayers.contains(player.getUUID());
        }
        /**
         * Item players must find; AIR means no round is running, and several methods treat AIR as
         * an early-return signal.
         */
        private Item currentFindItemTarget = Items.AIR;
        /**
         * Position of the block, container, mob or item the target was drawn from; used for the
         * presence check and as the base of the compass offset.
         */
        private BlockPos findItemTargetPos = null;
        /**
         * Kind of source the target was drawn from; may be null after a load that had no stored
         * value.
         */
        private SourceType findItemTargetSource = null;
        /**
         * UUID of the mob or item entity source, or null for block and container sources.
         */
        private UUID findItemTargetEntityId = null;
        /**
         * Dimension of the source; compasses fall back to the holder's dimension when this is
         * null.
         */
        private ResourceKey<Level> findItemTargetDimension = null;
        /**
         * Point the item compasses aim at: the source position moved at random by up to 20 blocks
         * sideways and 4 up or down, so the compass only gives a rough direction.
         */
        private BlockPos findItemTargetCompassOffsetPos = null;
        /**
         * In random mode, set after one player finds the target so the rest of that interval has
         * no new round and no death when the mode switches.
         */
        private boolean randomFindItemRoundCompleted;
        /**
         * World tick at which the current find-item round began; elapsed time is measured from
         * here.
         */
        private long findItemRoundStartTick;
        /**
         * Null while the session is not holding the world frozen; otherwise the server's own
         * frozen flag from before the session froze it, put back when the freeze ends.
         */
        private Boolean previousTickFreezeState;
        /**
         * Last seen position per player for the Don't Stop Moving check.
         */
        private final Map<UUID, Vec3> lastPositions = new HashMap<>();
        /**
         * Consecutive ticks each player has not moved; removed whenever they move, sleep or are in
         * a grace window.
         */
        private final Map<UUID, Integer> stationaryTicks = new HashMap<>();
        /**
         * World tick until which each player is exempt from the Don't Stop Moving check after a
         * teleport or respawn.
         */
        private final Map<UUID, Long> dontStopMovingGraceUntilTick = new HashMap<>();
        /**
         * 8 seconds at 20 ticks per second, that is 160 ticks of movement grace.
         */
        private static final long DONT_STOP_MOVING_TELEPORT_GRACE_TICKS = 8 * 20L;
        /**
         * 2 seconds, that is 40 ticks added to the find-item deadline and the run timer after each
         * teleport.
         */
        private static final long FIND_ITEM_TIMER_TELEPORT_GRACE_TICKS = 2 * 20L;
        /**
         * Where each player died, so a forced-spectator respawn can put them back there; each
         * entry is removed when it is used.
         */
        private final Map<UUID, DeathSnapshot> lastDeathSnapshots = new HashMap<>();
        /**
         * Block id to item id for Block Drop Randomizer. Mappings are made lazily and persisted;
         * selectChallenges clears only mobDropMap, so block mappings last across re-selection.
         */
        private final Map<String, String> blockDropMap = new HashMap<>();
        /**
         * Entity type id to item id for Mob Drop Randomizer, filled the same lazy way.
         */
        private final Map<String, String> mobDropMap = new HashMap<>();
        /**
         * Up to 10 recent targets, oldest first; pickNextFindItemTarget avoids them while any
         * other candidate exists.
         */
        private final Deque<Item> recentFindItemTargets = new ArrayDeque<>();
        /**
         * These durations start from the config when the session is built and are read again on
         * every selectChallenges, start and resume call.
         */
        private long findItemRoundDurationTicks = minutesToTicks(ChallengeLibraryConfig.getFindItemOrDieMinutes());
        /**
         * Seconds without moving before a player is killed; converted to ticks on each check.
         */
        private int dontStopMovingSecondsLimit = ChallengeLibraryConfig.getDontStopMovingSeconds();
        /**
         * The interval is read from config the same way, so a config change takes effect at the
         * next selectChallenges, start or resume, not in the middle of a run.
         */
        private long changingGravityIntervalTicks = secondsToTicks(ChallengeLibraryConfig.getChangingGravitySeconds());
        /**
         * True during the low-gravity phase, when players get Levitation.
         */
        private boolean changingGravityLowGravity;
        /**
         * Tick of the next gravity toggle; zero or less makes the next check start a fresh cycle
         * in the normal phase.
         */
        private long changingGravityNextToggleTick;

        // Death handling
        private final Set<UUID> forceSpectatorOnRespawn = new HashSet<>();

        // Nether start challenge tracking
        private final Map<UUID, Long> pendingNetherTeleportAtTick = new HashMap<>();
        /**
         * Players seen in the nether during a Nether Start run; only these can count as escaped.
         */
        private final Set<UUID> netherVisitedPlayers = new HashSet<>();

        // Escape the nether challenge tracking
        private final Set<UUID> escapedNetherPlayers = new HashSet<>();
        /**
         * Tick until which an overworld stay does not count toward escape, set to now plus 120
         * ticks whenever a player is sent to the nether.
         */
        private final Map<UUID, Long> netherEscapeSuppressedUntilTick = new HashMap<>();
        /**
         * Tick at which a nether-visited player was first seen back in the overworld; cleared
         * while they are in the nether.
         */
        private final Map<UUID, Long> overworldSinceTick = new HashMap<>();
        /**
         * Per player and per block type, the world tick of the last counted placement.
         */
        private final Map<UUID, Map<Block, Long>> lastBlockPlacedTick = new HashMap<>();
        // Placements recorded by the use-block hook, checked on the next tick against the level.
        private final Map<UUID, PendingBlockPlacement> pendingBlockPlacements = new HashMap<>();
        /**
         * Tick of the last cooldown chat message per player, used to send at most one per second.
         */
        private final Map<UUID, Long> lastBlockCooldownMessageTick = new HashMap<>();

        // Block Cooldown challenge tracking
        private long blockCooldownTicks = secondsToTicks(ChallengeLibraryConfig.getBlockCooldownSeconds());
        /**
         * One deadline for all players: the find-item round cannot fail while the world tick is at
         * or before it; -1 means no grace yet.
         */
        private long findItemTimerGraceUntilTick = -1L;
        /**
         * Block coordinates the Higher Level Bigger Border grows around, fixed once per run and
         * persisted.
         */
        private double higherLevelBorderCenterX;
        private double higherLevelBorderCenterZ;

        // Higher Level Bigger Border tracking
        private boolean higherLevelBorderCenterInitialized;
        /**
         * -1 marks that no border has been applied in this run yet, so the first apply never
         * counts as growth.
         */
        private double lastHigherLevelBorderDiameter = -1.0;
        /**
         * Total player level at the last border update; a rise above it triggers the growth
         * message.
         */
        private int lastHigherLevelBorderLevel = -1;

        /**
         * Current selection; as long as it contains NONE, tick and the hooks treat the session as
         * having no challenge at all, whatever else is present.
         */
        private Set<ChallengeType> selectedChallenges = EnumSet.of(ChallengeType.NONE);
        /**
         * True while a run is in progress; false both before the first start and while stopped.
         */
        private boolean started;
        /**
         * Set when an Ultra Hardcore player dies; blocks every selection except NONE and every
         * start until NONE is chosen.
         */
        private boolean uhcFailed;
        /**
         * Overworld game time when the run began, shifted forward by teleport grace; zero means
         * there is no run to resume.
         */
        private long startWorldTick;
        /**
         * Set by a non-UHC death and cleared by the next respawn, which restarts the run timer and
         * state.
         */
        private boolean isResettingAfterDeath;
        /**
         * -1 makes the first periodic check sync at once.
         */
        private long lastChallengeStateSyncTick = -1L;
        /**
         * World tick of the next random-mode switch; zero or less means none is scheduled.
         */
        private long randomModeNextSwitchTick = -1L;
        /**
         * Equal to randomModeNextSwitchTick once the 10-second warning for that switch has been
         * sent, so it goes out only once.
         */
        private long randomModeWarningAnnouncedForSwitchTick = -1L;
        /**
         * Mirrors the random-mode setting; while true the session picks and rotates challenges on
         * its own.
         */
        private boolean randomChallengesActive;
        /**
         * On a dedicated server with no operator online, the one player allowed to control
         * challenges; null otherwise.
         */
        private UUID backupControllerUuid;

        // Best time tracking
        private boolean bestTimeSavedForCurrentRun = false;
        // Number of player deaths in the current run, stored with best-time entries.
        private int runDeaths = 0;

        /**
         * Only sets paths; loadInternal fills in the state afterwards.
         */
        private Session(MinecraftServer server, Path statePath) {
            this.server = server;
            this.statePath = statePath;
            // The timestamp is fixed here, so every debug line of this session goes to the same
            // file.
            this.debugLogPath = server.getWorldPath(LevelResource.ROOT)
                    .resolve("logs")
                    .resolve("challenge-library-debug-" + LocalDateTime.now().format(DEBUG_LOG_FILE_STAMP) + ".log");
        }

        /**
         * Builds the session for get, reading the stored state, and logs the loaded values to the
         * debug file.
         */
        private static Session load(MinecraftServer server) {
            Path statePath = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(STATE_FILE);
            Session session = new Session(server, statePath);
            session.loadInternal();
            session.debug("Session loaded. selected=" + session.selectedChallenges + ", started=" + session.started
                    + ", uhcFailed=" + session.uhcFailed + ", startWorldTick=" + session.startWorldTick);
            return session;
        }

        /**
         * Returns the live set, so a caller that changes it changes the session's selection.
         */
        public Set<ChallengeType> getSelectedChallenges() {
            return selectedChallenges;
        }

        public boolean isStarted() {
            return started;
        }

        /**
         * Zero when no run has begun; otherwise the overworld tick of the start plus any teleport
         * grace added since.
         */
        public long getStartWorldTick() {
            return startWorldTick;
        }

        /**
         * Replaces the selection and wipes challenge state. Durations are read from config first,
         * even if the selection is then refused. A failed UHC blocks any real selection; choosing
         * NONE clears that failure. Then the world and tracking are reset, the set is copied in,
         * the session is saved, clients are synced, and the choice is announced.
         */
        public void selectChallenges(Set<ChallengeType> challenges) {
            // Uses the old selection and the current random-mode flag, so the duration matches the
            // state before the new set is copied in.
            findItemRoundDurationTicks = resolveFindItemRoundDurationTicksForCurrentSelection();
            dontStopMovingSecondsLimit = ChallengeLibraryConfig.getDontStopMovingSeconds();
            changingGravityIntervalTicks = secondsToTicks(ChallengeLibraryConfig.getChangingGravitySeconds());
            blockCooldownTicks = secondsToTicks(ChallengeLibraryConfig.getBlockCooldownSeconds());
            // The failed state persists until NONE is chosen; the sync still runs so clients see
            // the refusal.
            if (uhcFailed && !challenges.contains(ChallengeType.NONE)) {
                broadcast(Component.translatable("challenge-library.uhc.failed").withStyle(ChatFormatting.RED));
                syncChallengeStateToAll();
                return;
            }
            if (uhcFailed && challenges.contains(ChallengeType.NONE)) {
                uhcFailed = false;
                debug("uhcFailed reset via NONE selection");
            }
            // Clears markers, chunk mobs, find-item, movement, gravity and cooldown state and
            // resets every world border before the flags change.
            clearChallengeArtifacts();
            clearFreezeEffects();
            frozenPositions.clear();
            mobDropMap.clear();
            escapedNetherPlayers.clear();
            netherVisitedPlayers.clear();
            higherLevelBorderCenterInitialized = false;
            lastHigherLevelBorderDiameter = -1.0;
            lastHigherLevelBorderLevel = -1;
            // Copied so later changes to the caller's set do not leak in; for an argument that is
            // not an EnumSet, EnumSet.copyOf needs at least one element.
            selectedChallenges = EnumSet.copyOf(challenges);
            started = false;
            randomChallengesActive = false;
            randomModeNextSwitchTick = -1L;
            // Zero here means a later resume is refused and the next start is fresh.
            startWorldTick = 0;
            runDeaths = 0;
            // The controller and hardcore flag are updated before save and sync, so clients get
            // the final values.
            updateController();
            updateWorldHardcoreFlag();
            save();
            debug("selectChallenges -> " + selectedChallenges);
            syncChallengeStateToAll();
            broadcastChallengeSelection(challenges);
            // With auto-start on, the run begins at once; otherwise broadcastChallengeSelection
            // has already posted a start button.
            if (ChallengeLibraryConfig.isAutoStartOnWorldJoin() && !challenges.contains(ChallengeType.NONE)) {
                start();
            }
        }

        /**
         * Announces the new selection in chat. NONE gets a plain message with no buttons;
         * otherwise each name is listed with its describe button, plus a start button unless
         * auto-start will start the run itself.
         */
        private void broadcastChallengeSelection(Set<ChallengeType> challenges) {
            if (challenges.contains(ChallengeType.NONE)) {
                broadcast(Component.translatable("challenge-library.session.selected", ChallengeType.NONE.displayNameComponent()));
                return;
            }

            // Plural key when two or more challenges are named, for example two challenges give
            // "selected.plural".
            String key = challenges.size() > 1 ? "challenge-library.session.selected.plural" : "challenge-library.session.selected";
            broadcast(Component.translatable(key, createColoredNamesWithButtons(challenges))
                    .withStyle(ChatFormatting.WHITE));
            if (!ChallengeLibraryConfig.isAutoStartOnWorldJoin()) {
                broadcast(createStartButton());
            }
        }

        /**
         * Builds a comma list of names, each followed by its describe button, for example "Name1
         * [button], Name2 [button]", with yellow commas and names in each challenge's color when
         * per-challenge colors are on.
         */
        private MutableComponent createColoredNamesWithButtons(Set<ChallengeType> challenges) {
            MutableComponent component = Component.empty();
            int count = 0;

            for (ChallengeType c : challenges) {
                if (count > 0) {
                    component.append(Component.literal(", ").withStyle(ChatFormatting.YELLOW));
                }
                ChatFormatting nameColor = ChallengeLibraryConfig.isPerChallengeChatColors() ? c.color() : ChatFormatting.WHITE;
                component.append(c.displayNameComponent().copy().withStyle(nameColor));
                component.append(" ");
                component.append(createDescriptionButton(c));
                count++;
            }

            return component;
        }

        /**
         * Clickable bold label that runs "/challenge describe <id>" and shows the challenge name
         * on hover.
         */
        private MutableComponent createDescriptionButton(ChallengeType type) {
            ChatFormatting buttonColor = ChallengeLibraryConfig.isPerChallengeChatColors() ? type.color() : ChatFormatting.WHITE;
            return Component.translatable("challenge-library.chat.describe_button")
                    .withStyle(style -> style
                            .withColor(buttonColor)
                            .withBold(true)
                            .withClickEvent(new ClickEvent.RunCommand("/challenge describe " + type.id()))
                            .withHoverEvent(new HoverEvent.ShowText(Component.translatable("challenge-library.chat.describe_button.hover", type.displayNameComponent())))
                    );
        }

        /**
         * Where and how a player faced at the moment of death, kept so a spectator respawn can put
         * them back at that spot and angle.
         */
        private record DeathSnapshot(
                ResourceKey<Level> dimension,
                Vec3 position,
                float yaw,
                float pitch
        ) {
            private static DeathSnapshot capture(ServerPlayer player) {
                return new DeathSnapshot(player.level().dimension(), player.position(), player.getYRot(), player.getXRot());
            }
        }

        // ---- Session Control ----

        public boolean start() {
            // Refresh settings from config
            this.findItemRoundDurationTicks = resolveFindItemRoundDurationTicksForCurrentSelection();
            // The config-based durations are refreshed before the guard, so they are up to date
            // even when the start is refused.
            this.dontStopMovingSecondsLimit = ChallengeLibraryConfig.getDontStopMovingSeconds();
            this.changingGravityIntervalTicks = secondsToTicks(ChallengeLibraryConfig.getChangingGravitySeconds());
            this.blockCooldownTicks = secondsToTicks(ChallengeLibraryConfig.getBlockCooldownSeconds());

            // Refuses to start while nothing real is selected, while already running, or after a
            // failed UHC run; callers get false and nothing changes.
            if (selectedChallenges.contains(ChallengeType.NONE) || started || uhcFailed) {
                return false;
            }

            started = true;
            // The run clock begins now on the overworld clock; a non-zero value is also what lets
            // resume continue this run later.
            startWorldTick = server.overworld().getGameTime();
            // Reset the best time flag and level tracking for this run
            this.lastHigherLevelBorderDiameter = -1.0;
            this.lastHigherLevelBorderLevel = -1;
            this.bestTimeSavedForCurrentRun = false;
            
            // Reset the higher level border center for this run
            this.higherLevelBorderCenterInitialized = false;
            
            // Reset escape tracking for new run
            this.escapedNetherPlayers.clear();
            
            // Hardcore is set only after started is true, so it turns on for an Ultra Hardcore
            // run.
            updateWorldHardcoreFlag();
            // The pre-start freeze is lifted and tracking cleared before the nether move and
            // one-slot checks below.
            clearFreezeEffects();
            clearChallengeArtifacts();

            frozenPositions.clear();
            // Clears the dragon advancement so trySaveBestTimeOnDragonKill can only count a kill
            // made during this run.
            revokeDragonAdvancement();

            // Play the start camera animation
            playStartCameraAnimation();

            // Teleport all players to Nether if Nether Start is active
            if (selectedChallenges.contains(ChallengeType.NETHER_START)) {
                // teleportToNether only schedules the move five ticks later;
                // tickPendingNetherTeleports then carries it out.
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (player.level().dimension() != Level.NETHER) {
                        teleportToNether(player);
                    }
                }
            }

            // Applied once here for the players present; tick repeats it every tick after that.
            if (selectedChallenges.contains(ChallengeType.ONE_INVENTORY_SLOT)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    OneInventorySlotChallenge.enforce(player);
                }
            }

            // Saved before syncing so the state on disk matches what clients are told.
            save();

            debug("start -> selected=" + selectedChallenges + ", worldTick=" + startWorldTick);

            syncChallengeStateToAll();

            // Names are joined as plain strings, so the colors and buttons of the selection
            // message are not used here.
            broadcast(Component.translatable(
                    "challenge-library.session.started",
                    Component.literal(selectedChallenges.stream()
                            .map(c -> c.displayNameComponent().getString())
                            .collect(Collectors.joining(", "))
                    )
            ).withStyle(ChatFormatting.GREEN));
            return true;
        }

        /**
         * Continues a stopped run instead of starting a new one. It needs a start tick greater
         * than zero and does not check uhcFailed. It keeps the find-item target, chunk mob, drop
         * maps and start tick, so the run timer keeps counting from the original start.
         */
        public boolean resume() {
            // Refresh settings from config
            this.findItemRoundDurationTicks = resolveFindItemRoundDurationTicksForCurrentSelection();
            this.dontStopMovingSecondsLimit = ChallengeLibraryConfig.getDontStopMovingSeconds();
            this.changingGravityIntervalTicks = secondsToTicks(ChallengeLibraryConfig.getChangingGravitySeconds());
            this.blockCooldownTicks = secondsToTicks(ChallengeLibraryConfig.getBlockCooldownSeconds());

            if (selectedChallenges.contains(ChallengeType.NONE) || started) {
                return false;
            }

            // Zero means no run was ever started or it was reset, so there is nothing to continue.
            if (startWorldTick <= 0L) {
                return false;
            }

            started = true;
            this.lastHigherLevelBorderDiameter = -1.0;
            this.lastHigherLevelBorderLevel = -1;
            this.bestTimeSavedForCurrentRun = false;
            updateWorldHardcoreFlag();
            clearFreezeEffects();
            frozenPositions.clear();

            // Re-sends the HUD target because stop cleared it on the clients.
            if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE) && currentFindItemTarget != Items.AIR) {
                broadcastFindItemTargetHud();
            }

            if (selectedChallenges.contains(ChallengeType.ONE_INVENTORY_SLOT)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    OneInventorySlotChallenge.enforce(player);
                }
            }

            save();

            debug("resume -> selected=" + selectedChallenges + ", worldTick=" + server.overworld().getGameTime());

            syncChallengeStateToAll();

            broadcast(Component.translatable(
                    "challenge-library.session.resumed",
                    Component.literal(selectedChallenges.stream()
                            .map(c -> c.displayNameComponent().getString())
                            .collect(Collectors.joining(", ")))
            ).withStyle(ChatFormatting.GREEN));
            return true;
        }

        /**
         * Pauses the run without clearing challenge state, so resume can continue it. Refused when
         * NONE is selected or nothing is running.
         */
        public boolean stop() {
            if (selectedChallenges.contains(ChallengeType.NONE) || !started) {
                return false;
            }

            started = false;
            this.bestTimeSavedForCurrentRun = false;
            updateWorldHardcoreFlag();

            // Only the HUD is cleared; the target item itself is kept for resume.
            if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) {
                clearFindItemTargetHud();
            }

            save();
            debug("stop -> selected=" + selectedChallenges + ", worldTick=" + server.overworld().getGameTime());

            syncChallengeStateToAll();

            broadcast(Component.translatable(
                    "challenge-library.session.stopped",
                    Component.literal(selectedChallenges.stream()
                            .map(c -> c.displayNameComponent().getString())
                            .collect(Collectors.joining(", ")))
            ).withStyle(ChatFormatting.RED));

            // The continue button runs the same "/challenge start" command as the start button.
            broadcast(createContinueButton());
            return true;
        }

        /**
         * Fully resets and starts again. A running run is stopped first so its stop message goes
         * out; all challenge state is cleared; the start tick is zeroed so start takes the fresh
         * path. The result is that of start, which is still false after a failed UHC run.
         */
        public boolean restart() {
            if (selectedChallenges.contains(ChallengeType.NONE)) {
                return false;
            }

            boolean wasStarted = started;

            if (wasStarted) {
                // A failed stop leaves the session unchanged and reports failure.
                if (!stop()) {
                    return false;
                }
            }

            // Clear old challenge state completely

            clearChallengeArtifacts();
            clearFreezeEffects();
            frozenPositions.clear();

            this.lastHigherLevelBorderDiameter = -1.0;
            this.lastHigherLevelBorderLevel = -1;
            this.higherLevelBorderCenterInitialized = false;
            this.bestTimeSavedForCurrentRun = false;
            this.runDeaths = 0;

            // Ensure next start is a fresh start, not a resume
            startWorldTick = 0L;

            // Saves the cleared state before start, which saves again on success.
            save();
            return start();
        }

        /**
         * Handles a respawn, in this order. First comes grace, then a forced-spectator return for
         * a player marked at death. Next, a nether redirect or a border clamp plus a move next to
         * another player. Then the started-only rules: the one-slot check, Nether Start, the UHC
         * end, and the delayed reset after a normal death. The alive flag is false for a death
         * respawn.
         */
        public void onPlayerRespawn(ServerPlayer oldPlayer, ServerPlayer newPlayer, boolean alive) {
            // Grace is given before any teleport here, so the following moves do not trip Don't
            // Stop Moving or the find-item timer at once.
            grantTeleportGrace(newPlayer, DONT_STOP_MOVING_TELEPORT_GRACE_TICKS, FIND_ITEM_TIMER_TELEPORT_GRACE_TICKS);

            // remove returns true only once, so the spectator switch happens on the first respawn
            // after the UHC death.
            if (forceSpectatorOnRespawn.remove(newPlayer.getUUID())) {
                restoreRespawnedPlayerToDeathDimension(oldPlayer, newPlayer);
                newPlayer.setGameMode(GameType.SPECTATOR);
                newPlayer.sendSystemMessage(Component.translatable("challenge-library.ultra_hardcore.spectator").withStyle(ChatFormatting.RED));
                debug("onPlayerRespawn -> forced spectator after UHC death: " + newPlayer.getGameProfile().name());
                return;
            }

            // Computed before the teleport, because teleportToNether only schedules the move and
            // the player is still in the overworld on the next lines.
            boolean needsImmediateNetherTransfer = selectedChallenges.contains(ChallengeType.NETHER_START)
                    && !escapedNetherPlayers.contains(newPlayer.getUUID())
                    && newPlayer.level().dimension() == Level.OVERWORLD;

            // Send players who respawn in the Overworld back to the Nether.
            if (selectedChallenges.contains(ChallengeType.NETHER_START)
                    && !escapedNetherPlayers.contains(newPlayer.getUUID())
                    && newPlayer.level().dimension() == Level.OVERWORLD) {
                long now = server.overworld().getGameTime();
                // 120 ticks is 6 seconds in which the overworld stay does not count toward
                // escaping the nether.
                netherEscapeSuppressedUntilTick.put(newPlayer.getUUID(), now + 120L);
                teleportToNether(newPlayer);
            }

            // Keep the player inside the higher level border when no nether transfer is pending.
            if (!needsImmediateNetherTransfer && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceSpawnInsideHigherLevelBorder(newPlayer);
            }

            // Place the player near another player when no nether transfer is pending.
            if (!needsImmediateNetherTransfer) {
                spawnNearAnotherPlayer(newPlayer);
            }

            // Re-apply at end in case spawnNearAnotherPlayer moved the player.
            if (!needsImmediateNetherTransfer && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceSpawnInsideHigherLevelBorder(newPlayer);
            }

            // Everything below needs a running, real challenge; before that only the placement
            // above applies.
            if (!started || selectedChallenges.contains(ChallengeType.NONE)) {
                return;
            }

            if (selectedChallenges.contains(ChallengeType.ONE_INVENTORY_SLOT)) {
                OneInventorySlotChallenge.enforce(newPlayer);
            }

            // Nether start applies to every respawn of a player who has not escaped yet.
            if (selectedChallenges.contains(ChallengeType.NETHER_START)
                && !escapedNetherPlayers.contains(newPlayer.getUUID())) {
                // teleportToNether returns early when a move for this player is already pending,
                // so the redirect above and this one schedule only a single teleport.
                long now = server.overworld().getGameTime();
                netherEscapeSuppressedUntilTick.put(newPlayer.getUUID(), now + 120L);
                teleportToNether(newPlayer);
            }

            // Handle UHC death immediately, no delay; a living respawn (leaving the End) is no death
            if (!alive && selectedChallenges.contains(ChallengeType.ULTRA_HARDCORE)) {
                // Reached when a death respawn happens while UHC is still selected and running,
                // that is when onPlayerDeath has not already ended the run. The session is reset
                // to NONE and the player becomes a spectator where they died.
                started = false;
                selectedChallenges = EnumSet.of(ChallengeType.NONE);
                startWorldTick = 0L;
                isResettingAfterDeath = false;
                updateWorldHardcoreFlag();
                clearFreezeEffects();
                clearChallengeArtifacts();
                frozenPositions.clear();
                save();

                // The newly respawned player object is synced on its own as well as through the
                // broadcast to all players.
                syncChallengeStateToAll();
                syncChallengeState(newPlayer);
                
                restoreRespawnedPlayerToDeathDimension(oldPlayer, newPlayer);
                newPlayer.setGameMode(GameType.SPECTATOR);
                newPlayer.sendSystemMessage(Component.translatable("challenge-library.ultra_hardcore.spectator").withStyle(ChatFormatting.RED));
                broadcast(Component.translatable("challenge-library.session.stopped", ChallengeType.ULTRA_HARDCORE.displayNameComponent()).withStyle(ChatFormatting.RED));
                broadcast(Component.translatable("challenge-library.uhc.failed").withStyle(ChatFormatting.RED));
                debug("onPlayerRespawn -> forced spectator for UHC: " + newPlayer.getGameProfile().name());
                return;
            }

            // Handle other challenges - use delayed reset
            if (isResettingAfterDeath) {
                // The timer starts again from this respawn, and challenge state is wiped as for a
                // new start.
                startWorldTick = server.overworld().getGameTime();
                clearFreezeEffects();
                clearChallengeArtifacts();
                frozenPositions.clear();
                revokeDragonAdvancement();
                // Applied once here so rules such as gravity or a new find-item target take effect
                // in the same tick as the reset.
                applyChallengeRules();
                save();
                syncChallengeStateToAll();

                debug("onPlayerRespawn reset-after-death -> old=" + oldPlayer.getGameProfile().name() + ", new=" + newPlayer.getGameProfile().name());
                broadcast(Component.translatable(
                        "challenge-library.session.restart_after_death",
                        oldPlayer.getName()
                ).withStyle(ChatFormatting.RED));
                // Cleared last so the death hook ignores further deaths until this reset is done.
                isResettingAfterDeath = false;
            }
        }

        /**
         * Records the death spot first, whatever the state. Only during a real running run does it
         * then announce the death with the cause and the active challenges. A UHC run ends on the
         * spot. Any other run is marked for reset at the next respawn, and with shared death on,
         * every other living player is killed.
         */
        public void onPlayerDeath(ServerPlayer player, net.minecraft.world.damagesource.DamageSource damageSource) {
            lastDeathSnapshots.put(player.getUUID(), DeathSnapshot.capture(player));

            // Track deaths for current run (only if the run is actually started)
            if (started) {
                // Counts every death while started, including deaths from shared death or from the
                // reset.
                this.runDeaths++;
            }

            // A death while a reset is already pending counts but gets no message and no further
            // effect, which stops shared-death kills from repeating.
            if (!started || selectedChallenges.contains(ChallengeType.NONE) || isResettingAfterDeath) {
                return;
            }

            // Get the death message to show what killed them
            Component deathMessage = damageSource.getLocalizedDeathMessage(player);
            
            // Get the active challenges for the death message
            Component activeChallenges = Component.literal(selectedChallenges.stream()
                    .map(c -> c.displayNameComponent().getString())
                    .collect(Collectors.joining(", ")));

            // Construct the detailed death message: [Player] [Death Message] [Active Challenges]
            broadcast(Component.translatable(
                    "challenge-library.session.death_details",
                    player.getName(),
                    deathMessage,
                    activeChallenges
            ).withStyle(ChatFormatting.DARK_RED));

            // Ultra Hardcore ends at the first death and sets uhcFailed, so nothing new can start
            // until NONE is chosen.
            if (selectedChallenges.contains(ChallengeType.ULTRA_HARDCORE)) {
                // Force this player to be put into spectator upon respawn.
                forceSpectatorOnRespawn.add(player.getUUID());

                // Immediately stop everything, then wait for normal vanilla respawn.
                started = false;
                selectedChallenges = EnumSet.of(ChallengeType.NONE);
                uhcFailed = true;
                startWorldTick = 0L;
                isResettingAfterDeath = false;
                updateWorldHardcoreFlag();
                clearFreezeEffects();
                clearChallengeArtifacts();
                frozenPositions.clear();
                save();

                syncChallengeStateToAll();
                debug("onPlayerDeath UHC -> " + player.getGameProfile().name());
                return;
            }

            // Set before shared-death kills, so each death those kills cause returns at the guard
            // above.
            isResettingAfterDeath = true;
            debug("onPlayerDeath -> " + player.getGameProfile().name());

            // Without shared death, only this player's respawn resets the run.
            if (!ChallengeLibraryConfig.isSharedDeathEnabled()) {
                return; // Don't show warning + don't kill if shared death is disabled
            }

            // Show warning only for multiplayer worlds
            if (server.getPlayerList().getPlayerCount() > 1) {
                // The warning appears only when more than one player is online.
                broadcast(Component.translatable(
                        "challenge-library.session.shared_death",
                        player.getName()
                ).withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
            }

            // Kill all other living players now
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                // Each kill calls onPlayerDeath again, which now returns early because
                // isResettingAfterDeath is set.
                if (other != player && other.isAlive()) {
                    other.kill(other.level());
                }
            }
        }

        /**
         * Brings a joining player up to date: sends the tick-rate state to the new player, grants
         * grace, updates the controller, fixes bad movement speeds and syncs challenge state. With
         * a challenge selected it then places the player, and either starts or resumes the run or
         * sends the intro. For a running run it instead sends the current state, HUD and compass
         * and removes freeze effects.
         */
        public void onPlayerJoin(ServerPlayer player) {
            // Sends the current tick-rate state, including any freeze, to the joining client.
            server.tickRateManager().updateJoiningPlayer(player);
            grantTeleportGrace(player, DONT_STOP_MOVING_TELEPORT_GRACE_TICKS, FIND_ITEM_TIMER_TELEPORT_GRACE_TICKS);

            updateController();
            // Fixes speeds left at zero or out of range, for example by a freeze that was never
            // lifted.
            sanitizeMovementSpeeds(player);
            debug("onPlayerJoin -> " + player.getGameProfile().name() + ", started=" + started + ", selected=" + selectedChallenges);

            syncChallengeState(player);

            // No challenge is selected: only a hint is shown, and none while random mode is about
            // to pick one.
            if (selectedChallenges.contains(ChallengeType.NONE)) {
                if (!randomChallengesActive) {
                    player.sendSystemMessage(Component.translatable("challenge-library.session.none_active_hint"));
                }
                return;
            }

            // Same redirect rule as on respawn: a Nether Start player who has not escaped and is
            // in the overworld is sent back before any other placement.
            boolean needsImmediateNetherTransfer = selectedChallenges.contains(ChallengeType.NETHER_START)
                    && !escapedNetherPlayers.contains(player.getUUID())
                    && player.level().dimension() == Level.OVERWORLD;

            // Nether start: immediately place newly joined overworld players in the Nether
            if (selectedChallenges.contains(ChallengeType.NETHER_START)
                && !escapedNetherPlayers.contains(player.getUUID())
                && player.level().dimension() == Level.OVERWORLD) {
                long now = server.overworld().getGameTime();
                netherEscapeSuppressedUntilTick.put(player.getUUID(), now + 120L);
                teleportToNether(player);
            }

            // Keep the player inside the higher level border when no nether transfer is pending.
            if (!needsImmediateNetherTransfer && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceSpawnInsideHigherLevelBorder(player);
            }

            // Place the player near another player when no nether transfer is pending.
            if (!needsImmediateNetherTransfer) {
                spawnNearAnotherPlayer(player);
            }

            // Re-apply at end in case spawnNearAnotherPlayer moved the player.
            if (!needsImmediateNetherTransfer && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceSpawnInsideHigherLevelBorder(player);
            }

            if (!started) {
                // Resume a paused random-mode run instead of restarting it
                if (randomChallengesActive && !selectedChallenges.contains(ChallengeType.NONE) && startWorldTick > 0L) {
                    this.resume();
                    return;
                }
                // Auto-start begins the run when the first player joins a waiting session.
                if (ChallengeLibraryConfig.isAutoStartOnWorldJoin() && !selectedChallenges.contains(ChallengeType.NONE)) {
                    start();
                    return;
                }
                // Send intro but don't give compass if not started
                sendIntro(player);
                ChallengeNetworking.sendFindItemTarget(player, Items.AIR);
            } else {
                // Same plural rule as the selection message, for example one challenge gives
                // "session.active".
                String key = selectedChallenges.size() > 1
                        ? "challenge-library.session.active.plural"
                        : "challenge-library.session.active";
                
                player.sendSystemMessage(Component.translatable(key, createColoredNamesWithButtons(selectedChallenges)).withStyle(ChatFormatting.WHITE));

                if (randomChallengesActive) {
                    player.sendSystemMessage(Component.translatable("challenge-library.random_mode.current_running", 
                            currentRandomChallengeName().copy().withStyle(ChatFormatting.AQUA))
                            .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
                }

                // Re-apply Nether Start redirection after joins.
                if (selectedChallenges.contains(ChallengeType.NETHER_START)
                        && player.level().dimension() == Level.OVERWORLD
                        && !escapedNetherPlayers.contains(player.getUUID())) {
                    // teleportToNether does nothing if the redirect above already scheduled the
                    // move.
                    long now = server.overworld().getGameTime();
                    netherEscapeSuppressedUntilTick.put(player.getUUID(), now + 120L);
                    teleportToNether(player);
                }

                syncFindItemHud(player);
                
                // Give compass only if active and Find the Item or Die is selected
                if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE) && currentFindItemTarget != Items.AIR) {
                    // giveItemCompass updates an existing compass in place or adds a new one, so
                    // rejoining does not pile up compasses.
                    giveItemCompass(player);
                }

                // Clear startup freeze effects when rejoining an already-running session.
                player.removeEffect(MobEffects.SLOWNESS);
                // The freeze effects last only 40 ticks; they are removed here so a player who
                // left during the pre-start freeze does not rejoin a running run still slowed.
                player.removeEffect(MobEffects.MINING_FATIGUE);
                player.removeEffect(MobEffects.WEAKNESS);
            }
        }

        /**
         * Per-tick driver. These steps run whatever the state: controller, world freeze, pending
         * nether moves, pending placements, random mode and the one-slot check. Without a real
         * selection it stops there. Before the start it freezes players and syncs from time to
         * time. During a run it applies No Tools, the border, the other challenge rules, outlines,
         * hints, best time, compasses and nether escape tracking.
         */
        public void tick() {
            updateController();

            // Freeze the world while a selected challenge waits to start.
            syncWorldFreezeState();

            // Pending nether moves are carried out before any rule reads player dimensions in this
            // tick.
            tickPendingNetherTeleports();
            // Placements from the previous tick are checked now that the level shows whether a
            // block actually appeared.
            tickPendingBlockPlacements();
            tickRandomMode();

            // Runs even before start and with no challenge running, whenever the one-slot
            // challenge is in the selection.
            if (selectedChallenges.contains(ChallengeType.ONE_INVENTORY_SLOT)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    OneInventorySlotChallenge.enforce(player);
                }
            }

            if (selectedChallenges.contains(ChallengeType.NONE)) {
                return;
            }

            // Before the start players stay pinned and no challenge rule runs; a periodic sync
            // keeps client displays current.
            if (!started) {
                freezePlayers();
                syncChallengeStatePeriodically();
                return;
            }

            if (selectedChallenges.contains(ChallengeType.NO_TOOLS)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    enforceNoToolsForPlayer(player);
                }
            }

            if (selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceHigherLevelBiggerBorder();
            }

            // Applied after the border update so new chunk mobs and find-item targets see this
            // tick's border.
            applyChallengeRules();
            updateFindItemTargetOutline();
            updateCannotLeaveHintOverlays();
            showTimer();
            trySaveBestTimeOnDragonKill();
            syncChallengeStatePeriodically();

            if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    updateItemCompassesInInventory(player);
                }
            }

            // Track Nether Start: mark players who have been in nether, track when they return to Overworld
            if (selectedChallenges.contains(ChallengeType.NETHER_START)) {
                // A player counts as escaped after visiting the nether and then staying at least
                // 40 ticks, 2 seconds, in the overworld outside any suppression window. Example:
                // back at tick 1000, no suppression, escaped at tick 1040.
                long now = server.overworld().getGameTime();
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    UUID playerId = player.getUUID();
                    
                    // Track if they've been in the nether
                    if (player.level().dimension() == Level.NETHER) {
                        // Being in the nether marks the visit and restarts the overworld timer, so
                        // a quick trip back and forth never adds up.
                        netherVisitedPlayers.add(playerId);
                        overworldSinceTick.remove(playerId); // Reset timer while in nether
                        continue;
                    }
                    
                    // If in overworld and they've been in nether before but not escaped yet
                    if (player.level().dimension() == Level.OVERWORLD 
                        && netherVisitedPlayers.contains(playerId) 
                        && !escapedNetherPlayers.contains(playerId)) {

                        // Ignore overworld ticks while the suppression window is active.
                        Long suppressedUntil = netherEscapeSuppressedUntilTick.get(playerId);
                        // During suppression the stay does not count; the window is removed once
                        // it ends, so the timer starts only afterwards.
                        if (suppressedUntil != null && now < suppressedUntil) {
                            continue;
                        }
                        netherEscapeSuppressedUntilTick.remove(playerId);

                        // Start timer if not started
                        long since = overworldSinceTick.computeIfAbsent(playerId, k -> now);
                        
                        // Only trigger escape if they've been in overworld for at least 2 seconds (40 ticks)
                        if (now - since >= 40L) {
                            // Each player is announced and saved once; afterwards Nether Start no
                            // longer sends them back.
                            escapedNetherPlayers.add(playerId);
                            broadcast(Component.translatable(
                                "challenge-library.nether_start.escaped",
                                player.getName()
                            ).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));

                            // Save immediately so their escaped status is persisted
                            save();
                        }
                    }
                }
            }
        }

        /**
         * Carries out nether moves whose due tick has come. Entries for players who left or were
         * removed are dropped, and later ones wait. The iterator removes entries safely while the
         * map is walked.
         */
        private void tickPendingNetherTeleports() {
            if (pendingNetherTeleportAtTick.isEmpty()) {
                return;
            }

            long now = server.overworld().getGameTime();
            Iterator<Map.Entry<UUID, Long>> it = pendingNetherTeleportAtTick.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> entry = it.next();
                UUID playerId = entry.getKey();
                long dueTick = entry.getValue();

                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                if (player == null || player.isRemoved()) {
                    it.remove();
                    continue;
                }

                if (now < dueTick) {
                    continue;
                }

                it.remove();
                // The entry is removed before the teleport so teleportToNether can schedule this
                // player again later.
                doTeleportToNetherNow(player);
            }
        }

        /**
         * Freezes the server tick rate while a challenge waits to start and puts the earlier state
         * back afterwards. Example: the server was not frozen, a challenge is chosen, the false
         * value is stored and the server freezes; at start it goes back to false and the stored
         * value becomes null.
         */
        private void syncWorldFreezeState() {
            boolean shouldFreezeWorld = !started
                    && !selectedChallenges.contains(ChallengeType.NONE);

            if (shouldFreezeWorld) {
                // Stored only on the first frozen tick, so the value saved is the one from before
                // the session froze the world.
                if (previousTickFreezeState == null) {
                    previousTickFreezeState = server.tickRateManager().isFrozen();
                }
                server.tickRateManager().setFrozen(true);
                return;
            }

            if (previousTickFreezeState != null) {
                server.tickRateManager().setFrozen(previousTickFreezeState);
                previousTickFreezeState = null;
            }
        }

        /**
         * Runs random mode. With NONE still selected it picks a first challenge at once and starts
         * it or posts a start button. While a run is going it warns 10 seconds before a switch,
         * then switches. An open find-item round ends with everyone's death at the switch. The
         * next switch is set one interval later.
         */
        private void tickRandomMode() {
            if (!randomChallengesActive) {
                return;
            }
            long worldTick = server.overworld().getGameTime();
            // The first pick happens here in tick, for example after a load that found random mode
            // on with NONE selected.
            if (selectedChallenges.contains(ChallengeType.NONE)) {
                rollRandomChallenge(false);
                if (ChallengeLibraryConfig.isAutoStartOnWorldJoin()) {
                    start();
                } else {
                    broadcast(createStartButton());
                }
                // The first interval counts from the pick, whether the run started or waits for
                // the button.
                randomModeNextSwitchTick = worldTick + minutesToTicks(ChallengeLibraryConfig.getRandomChallengesIntervalMinutes());
                save();
                return;
            }
            // A paused or waiting random run keeps its schedule; switches happen only while
            // started.
            if (!started) {
                return;
            }
            // No schedule yet, for example after a resume; one full interval is set from now.
            if (randomModeNextSwitchTick <= 0) {
                randomModeNextSwitchTick = worldTick + minutesToTicks(ChallengeLibraryConfig.getRandomChallengesIntervalMinutes());
                randomModeWarningAnnouncedForSwitchTick = -1;
            }
            long ticksUntilSwitch = randomModeNextSwitchTick - worldTick;
            // 200 ticks is 10 seconds; example: switch at tick 5000 gives the warning at tick
            // 4800, once.
            if (ticksUntilSwitch <= 200 && ticksUntilSwitch > 0 && randomModeWarningAnnouncedForSwitchTick != randomModeNextSwitchTick) {
                broadcast(Component.translatable("challenge-library.random_mode.switch_warning",
                                currentRandomChallengeName().copy().withStyle(ChatFormatting.AQUA))
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                randomModeWarningAnnouncedForSwitchTick = randomModeNextSwitchTick;
            }

            if (worldTick >= randomModeNextSwitchTick) {
                // A find-item round still open at the switch counts as failed: every living player
                // takes the maximum damage of the find-item damage type.
                if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)
                        && !randomFindItemRoundCompleted
                        && currentFindItemTarget != Items.AIR) {
                    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                        if (player.isAlive() && !player.isRemoved()) {
                            player.hurt(
                                    player.level().damageSources().source(FAILED_TO_FIND_ITEM_DAMAGE_TYPE),
                                    Float.MAX_VALUE
                            );
                        }
                    }
                    clearFindItemOrDieState();
                }

                rollRandomChallenge(true);
                randomModeNextSwitchTick = worldTick + minutesToTicks(ChallengeLibraryConfig.getRandomChallengesIntervalMinutes());
                randomModeWarningAnnouncedForSwitchTick = -1;
                // Saved after each switch so the new challenge and schedule last over a restart.
                save();
            }
        }

        /**
         * Picks one challenge at random from the config pool, leaving out NETHER_START and NONE,
         * and makes it the whole selection. An empty pool leaves everything unchanged. When
         * startNow is true the run starts right away, keeping an existing start tick. A find-item
         * pick gets the interval length as its round length, with a warning that is red when under
         * 10 minutes.
         */
        private void rollRandomChallenge(boolean startNow) {
            Set<ChallengeType> pool = ChallengeLibraryConfig.getRandomChallengesPool();
            pool.remove(ChallengeType.NETHER_START);
            pool.remove(ChallengeType.NONE);
            if (pool.isEmpty()) {
                return;
            }
            List<ChallengeType> list = pool.stream().toList();
            ChallengeType next = list.get(server.overworld().getRandom().nextInt(list.size()));
            // Cleared before the switch so the old challenge leaves no border, mob or target
            // behind.
            clearChallengeArtifacts();
            selectedChallenges = EnumSet.of(next);
            started = startNow;
            // An earlier start tick is kept, so the overall run timer goes on across switches.
            if (startNow && startWorldTick <= 0) {
                startWorldTick = server.overworld().getGameTime();
            }
            if (next == ChallengeType.FIND_THE_ITEM_OR_DIE) {
                int interval = ChallengeLibraryConfig.getRandomChallengesIntervalMinutes();
                // Example: a 5 minute interval gives a 6000 tick round, the same as the time to
                // the next switch.
                findItemRoundDurationTicks = minutesToTicks(interval);
                randomFindItemRoundCompleted = false;
                broadcast(Component.translatable("challenge-library.random_mode.find_item_warning", interval)
                        .withStyle(interval < 10 ? ChatFormatting.RED : ChatFormatting.GOLD, ChatFormatting.BOLD));
            } else {
                findItemRoundDurationTicks = minutesToTicks(ChallengeLibraryConfig.getFindItemOrDieMinutes());
                randomFindItemRoundCompleted = false;
            }
            broadcast(Component.translatable("challenge-library.random_mode.switched",
                            next.displayNameComponent().copy().withStyle(ChatFormatting.AQUA))
                    .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
            syncChallengeStateToAll();
        }

        /**
         * Reads the current randomChallengesActive config value (no param) and applies the side-effects.
         */
        public void onRandomModeSettingChanged() {
            // Applies the random-mode setting after it changes. Turning it on marks the config
            // selection as NONE without changing the saved manual choice, schedules the first
            // switch, picks a challenge and starts it or posts a start button. Turning it off
            // stops the run and brings back the last manual selection.
            randomChallengesActive = ChallengeLibraryConfig.isRandomChallengesActive();
            if (randomChallengesActive) {
                // The last manual selection is left alone so switching random mode off can bring
                // it back.
                ChallengeLibraryConfig.setSelectedChallengesWithoutUpdatingManual(EnumSet.of(ChallengeType.NONE));
                long worldTick = server.overworld().getGameTime();
                randomModeNextSwitchTick = worldTick + minutesToTicks(ChallengeLibraryConfig.getRandomChallengesIntervalMinutes());
                randomModeWarningAnnouncedForSwitchTick = -1;
                broadcast(Component.translatable("challenge-library.random_mode.started",
                                ChallengeLibraryConfig.getRandomChallengesIntervalMinutes())
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
                rollRandomChallenge(false);
                if (ChallengeLibraryConfig.isAutoStartOnWorldJoin()) {
                    start();
                } else {
                    broadcast(createStartButton());
                }
            } else {
                randomModeNextSwitchTick = -1;
                randomModeWarningAnnouncedForSwitchTick = -1;
                started = false;
                // copyOf needs a non-empty collection when it is not an EnumSet.
                selectedChallenges = EnumSet.copyOf(ChallengeLibraryConfig.getLastManualSelectedChallenges());
                ChallengeLibraryConfig.setSelectedChallengesWithoutUpdatingManual(selectedChallenges);
            }
            save();
            syncChallengeStateToAll();
        }

        /**
         * Enforces No Tools for one player: each tool in the inventory is reset to zero damage,
         * and any tool in a result slot of the open menu is removed so it cannot be taken out.
         * Changes to result slots are sent to the client only when one was actually cleared.
         */
        private void enforceNoToolsForPlayer(ServerPlayer player) {
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (!isDisabledToolItem(stack)) {
                    continue;
                }
                // Only damageable stacks that already carry damage are touched, which avoids
                // writing to every tool each tick.
                if (stack.isDamageableItem() && stack.getDamageValue() != 0) {
                    stack.setDamageValue(0);
                }
            }

            boolean changedCraftingResult = false;
            for (Slot slot : player.containerMenu.slots) {
                if (!(slot instanceof ResultSlot)) {
                    continue;
                }
                ItemStack stack = slot.getItem();
                if (!isDisabledToolItem(stack)) {
                    continue;
                }
                // Cleared through setByPlayer so the menu treats it like a player change.
                slot.setByPlayer(ItemStack.EMPTY);
                changedCraftingResult = true;
            }
            if (changedCraftingResult) {
                player.containerMenu.broadcastChanges();
            }
        }

        /**
         * Sizes every level's world border from the total level of all online players. Example:
         * total level 5 and an increase of 2 give a diameter of 2 + 5 × 2 = 12, centered on the
         * stored point. The center is not shifted because 12 is even. Nothing happens until a
         * center has been chosen.
         */
        private void enforceHigherLevelBiggerBorder() {
            ensureHigherLevelBorderCenterInitialized();
            if (!higherLevelBorderCenterInitialized) {
                return;
            }
            int increasePerLevel = ChallengeLibraryConfig.getHigherLevelBiggerBorderIncrease();
            int totalLevel = getTotalPlayerLevels();
            double diameter = 2.0D + (double) totalLevel * increasePerLevel;
            // Growth is announced only after a first update has set the level and only when the
            // total rose; a drop shrinks the border without a message.
            if (lastHigherLevelBorderLevel >= 0 && totalLevel > lastHigherLevelBorderLevel) {
                if (ChallengeLibraryConfig.isShowExtraInfoMessages()) {
                    broadcast(Component.translatable("challenge-library.higher_level_bigger_border.grown",
                                    (int) diameter,
                                    totalLevel)
                            .withStyle(ChatFormatting.GREEN));
                }
            }
            lastHigherLevelBorderLevel = totalLevel;
            lastHigherLevelBorderDiameter = diameter;
            double borderCenterX = getHigherLevelBorderCenterForDiameterX(diameter);
            double borderCenterZ = getHigherLevelBorderCenterForDiameterZ(diameter);
            // Each level gets the same center and size, so the border is at the same coordinates
            // in the nether and the end.
            for (ServerLevel level : server.getAllLevels()) {
                WorldBorder border = level.getWorldBorder();
                border.setCenter(borderCenterX, borderCenterZ);
                border.setSize(diameter);
                // Zero warning blocks removes the red edge warning while the border is this small.
                border.setWarningBlocks(0);
            }
        }

        /**
         * Compute the target border diameter for this level-based challenge:
         * base 2.0 + increase per total player level.
         */
        private double computeHigherLevelBorderDiameter(int increasePerLevel) {
            // Same formula as enforceHigherLevelBiggerBorder, used when the diameter is needed
            // without applying it.
            return 2.0D + (double) getTotalPlayerLevels() * increasePerLevel;
        }

        /** Sum of {@code experienceLevel} of every online player on the server. */
        private int getTotalPlayerLevels() {
            int totalLevel = 0;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                // Negative levels count as zero, so the total can never shrink the border below 2
                // blocks.
                totalLevel += Math.max(0, player.experienceLevel);
            }
            return totalLevel;
        }
        /**
         * Chooses the border center once per run and saves it. When Nether Start is combined, it
         * uses the first player found in the nether and waits until there is one. Otherwise it
         * uses the first online player, or 0, 0 when nobody is online.
         */
        private void ensureHigherLevelBorderCenterInitialized() {
            if (higherLevelBorderCenterInitialized) {
                return;
            }

            boolean netherBorderMode = started
                    && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)
                    && selectedChallenges.contains(ChallengeType.NETHER_START);
            if (netherBorderMode) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (player.level().dimension() == Level.NETHER) {
                        higherLevelBorderCenterX = player.blockPosition().getX();
                        higherLevelBorderCenterZ = player.blockPosition().getZ();
                        higherLevelBorderCenterInitialized = true;
                        save();
                        return;
                    }
                }
                // The center stays unset, so enforceHigherLevelBiggerBorder skips this tick and
                // tries again on the next one.
                return;
            }

            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            if (!players.isEmpty()) {
                ServerPlayer player = players.get(0);
                higherLevelBorderCenterX = player.blockPosition().getX();
                higherLevelBorderCenterZ = player.blockPosition().getZ();
            } else {
                higherLevelBorderCenterX = 0.0D;
                higherLevelBorderCenterZ = 0.0D;
            }
            higherLevelBorderCenterInitialized = true;
            save();
        }

        private double getHigherLevelBorderCenterForDiameterX(double diameter) {
            return higherLevelBorderCenterX + borderCenterOffsetForDiameter(diameter);
        }

        private double getHigherLevelBorderCenterForDiameterZ(double diameter) {
            return higherLevelBorderCenterZ + borderCenterOffsetForDiameter(diameter);
        }

        /**
         * Shifts the center by half a block for odd diameters so both edges fall on block
         * boundaries. Example: center 10 and diameter 3 give center 10.5 and edges 9 and 12;
         * diameter 4 keeps center 10 with edges 8 and 12.
         */
        private static double borderCenterOffsetForDiameter(double diameter) {
            int wholeDiameter = (int) Math.round(diameter);
            return (wholeDiameter & 1) == 0 ? 0.0D : 0.5D;
        }

        /**
         * Resets cached diameter and level and re-applies the border if the challenge is running.
         */
        private void onHigherLevelBorderSettingChanged() {
            // Both values are cleared so the next update counts as the first and no growth message
            // follows the settings change.
            lastHigherLevelBorderDiameter = -1;
            lastHigherLevelBorderLevel = -1;
            if (started && selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
                enforceHigherLevelBiggerBorder();
                save();
            }
        }

        /**
         * Moves a player inside the border if needed and on to a safe block. The inside area is
         * pulled in by half a block from each edge. Example: center 0 and diameter 4 give x from
         * -1.5 to 1.5. The height comes from findSafeStandingPos, or else from the surface plus
         * one. The player is teleported only when moved sideways, or when more than 2 blocks below
         * the target height.
         */
        private void enforceSpawnInsideHigherLevelBorder(ServerPlayer player) {
            if (!((Level) player.level() instanceof ServerLevel serverLevel)) {
                return;
            }
            // Makes sure a center exists; during the nether wait it can still be unset, in which
            // case the stored value is used as it stands.
            ensureHigherLevelBorderCenterInitialized();

            int increasePerLevel = ChallengeLibraryConfig.getHigherLevelBiggerBorderIncrease();
            double diameter = computeHigherLevelBorderDiameter(increasePerLevel);
            double centerX = getHigherLevelBorderCenterForDiameterX(diameter);
            double centerZ = getHigherLevelBorderCenterForDiameterZ(diameter);
            double half = diameter / 2.0;
            double minX = centerX - half + 0.5;
            double maxX = centerX + half - 0.5;
            double minZ = centerZ - half + 0.5;
            double maxZ = centerZ + half - 0.5;

            double targetX = Mth.clamp(player.getX(), minX, maxX);
            double targetZ = Mth.clamp(player.getZ(), minZ, maxZ);
            int targetBlockX = Mth.floor(targetX);
            int targetBlockZ = Mth.floor(targetZ);
            // The column is taken from the clamped position, so the height fits where the player
            // will stand.
            BlockPos safeFeet = findSafeStandingPos(serverLevel, targetBlockX, targetBlockZ);
            double targetY;
            if (safeFeet != null) {
                targetY = safeFeet.getY();
            } else {
                BlockPos surface = serverLevel.getHeightmapPos(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        new BlockPos(targetBlockX, serverLevel.getMinY(), targetBlockZ)
                );
                // Falls back to the block above the surface, but never below one block over the
                // level's minimum height.
                targetY = Math.max(serverLevel.getMinY() + 1.0, surface.getY() + 1.0);
            }
            // A 0.01 tolerance stops tiny position differences from teleporting the player again
            // and again.
            boolean needsCorrection = Math.abs(targetX - player.getX()) > 0.01
                    || Math.abs(targetZ - player.getZ()) > 0.01
                    || player.getY() < targetY - 2.0;
            if (!needsCorrection) {
                return;
            }
            player.teleport(new TeleportTransition(
                    serverLevel,
                    new Vec3(targetX, targetY, targetZ),
                    Vec3.ZERO,
                    player.getYRot(),
                    player.getXRot(),
                    TeleportTransition.DO_NOTHING
            ));
            // The clamp counts as a teleport and so gives the usual movement and timer grace.
            grantTeleportGrace(
                    player,
                    DONT_STOP_MOVING_TELEPORT_GRACE_TICKS,
                    FIND_ITEM_TIMER_TELEPORT_GRACE_TICKS
            );
        }

        /**
         * Auf dedizierten Servern wird, wenn kein Admin online ist, ein zufälliger Spieler als
         * Backup-Controller gewählt und der neue Zustand allen Clients mitgeteilt.
         */
        private void updateController() {
            // Keeps exactly one backup controller on a dedicated server with no operator online,
            // chosen at random, and clears it in every other case. Each change is synced to all
            // clients, since the controller affects what isAllowed reports. A controller who is
            // still online is kept.
            UUID previousController = backupControllerUuid;
            // Outside a dedicated server, isAllowed lets everyone control, so no backup is needed.
            if (!server.isDedicatedServer()) {
                if (backupControllerUuid != null) {
                    backupControllerUuid = null;
                    syncChallengeStateToAll();
                }
                return;
            }
            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            if (players.isEmpty()) {
                if (backupControllerUuid != null) {
                    backupControllerUuid = null;
                    syncChallengeStateToAll();
                }
                return;
            }

            boolean anyAdminOnline = false;
            for (ServerPlayer p : players) {
                if (server.getPlayerList().isOp(new NameAndId(p.getGameProfile()))) {
                    anyAdminOnline = true;
                    break;
                }
            }

            if (anyAdminOnline) {
                if (backupControllerUuid != null) {
                    backupControllerUuid = null;
                    syncChallengeStateToAll();
                }
                return;
            }

            // The current backup stays as long as they are online, so the role does not move every
            // tick.
            if (backupControllerUuid != null) {
                ServerPlayer current = server.getPlayerList().getPlayer(backupControllerUuid);
                if (current != null) {
                    return;
                }
            }

            ServerPlayer newController = players.get(server.overworld().getRandom().nextInt(players.size()));
            backupControllerUuid = newController.getUUID();
            debug("updateController -> new backup controller: " + newController.getGameProfile().name());
            newController.sendSystemMessage(Component.translatable("challenge-library.session.new_controller")
                    .withStyle(ChatFormatting.GOLD, ChatFormatting.ITALIC));
            // A sync to all only when the controller actually changed; the new controller is
            // always synced so they see their rights.
            if (!Objects.equals(previousController, backupControllerUuid)) {
                syncChallengeStateToAll();
            }
            syncChallengeState(newController);
        }

        /**
         * Prüft, ob ein Spieler die Challenges steuern darf.
         * Auf Singleplayer: immer wahr. Auf Server: nur Ops,
         * außer wenn keine_r der Admins online ist → dann Backup-Controller.
         */
        public boolean isAllowed(ServerPlayer player) {
            // Outside a dedicated server everyone may control. On a dedicated server operators may
            // always control. Others may control only while no operator is online and they are the
            // backup controller.
            if (!server.isDedicatedServer()) {
                return true;
            }
            if (server.getPlayerList().isOp(new NameAndId(player.getGameProfile()))) {
                return true;
            }

            List<ServerPlayer> players = server.getPlayerList().getPlayers();
            boolean anyAdminOnline = false;
            for (ServerPlayer p : players) {
                if (server.getPlayerList().isOp(new NameAndId(p.getGameProfile()))) {
                    anyAdminOnline = true;
                    break;
                }
            }
            if (anyAdminOnline) {
                return false;
            }

            // Comparing with a null backup gives false, so without a backup only operators can
            // control.
            return player.getUUID().equals(backupControllerUuid);
        }

        /**
         * Block Cooldown check for one block type: true unless this player placed that type less
         * than the cooldown ago. Example: a 100 tick cooldown and a placement at tick 1000 give
         * false at 1050 and true at 1100.
         */
        public boolean canPlaceBlock(ServerPlayer player, Block block) {
            if (!started || !selectedChallenges.contains(ChallengeType.BLOCK_COOLDOWN)) {
                return true;
            }

            Map<Block, Long> playerMap = lastBlockPlacedTick.get(player.getUUID());
            if (playerMap == null) {
                return true;
            }

            Long lastTick = playerMap.get(block);
            if (lastTick == null) {
                return true;
            }

            long worldTick = server.overworld().getGameTime();
            return (worldTick - lastTick) >= blockCooldownTicks;
        }

        /**
         * Ticks left before the player may place this type again, never below zero; zero when the
         * type was never recorded. It does not check whether the challenge is running.
         */
        public long getBlockCooldownRemainingTicks(ServerPlayer player, Block block) {
            Map<Block, Long> playerMap = lastBlockPlacedTick.get(player.getUUID());
            if (playerMap == null) {
                return 0;
            }

            Long lastTick = playerMap.get(block);
            if (lastTick == null) {
                return 0;
            }

            long worldTick = server.overworld().getGameTime();
            return Math.max(0, blockCooldownTicks - (worldTick - lastTick));
        }

        /**
         * Records the placement before it is known whether a block appears. The old tick is kept
         * so tickPendingBlockPlacements can undo the record if nothing was placed. The seven
         * candidate positions are the clicked block and its six neighbours, minus any that already
         * hold this block type.
         */
        public void onBlockPlaced(ServerPlayer player, Block block, BlockPos clickedPos) {
            Long previousTick = lastBlockPlacedTick
                    .computeIfAbsent(player.getUUID(), k -> new HashMap<>())
                    .put(block, server.overworld().getGameTime());
            // The block lands on the clicked spot or beside it; spots that hold it already are
            // left out.
            ServerLevel level = player.level();
            // Positions already holding the block are dropped so a block that was there before
            // cannot count as the new one.
            List<BlockPos> spots = Stream.of(clickedPos, clickedPos.above(), clickedPos.below(), clickedPos.offset(1, 0, 0),
                            clickedPos.offset(-1, 0, 0), clickedPos.offset(0, 0, 1), clickedPos.offset(0, 0, -1))
                    .filter(pos -> level.getBlockState(pos).getBlock() != block)
                    .toList();
            // Only the last click of a tick per player is kept; a new click replaces the earlier
            // pending entry.
            pendingBlockPlacements.put(player.getUUID(), new PendingBlockPlacement(level, block, spots, previousTick));
        }

        /**
         * A click that placed nothing (a chest opened, no room) takes its recorded placement back.
         */
        private void tickPendingBlockPlacements() {
            // Runs one tick after the clicks. If none of the candidate positions now holds the
            // block, the recorded tick goes back to its old value, or is removed when there was
            // none. All pending entries are cleared afterwards.
            pendingBlockPlacements.forEach((playerId, pending) -> {
                if (pending.spots().stream().noneMatch(pos -> pending.level().getBlockState(pos).getBlock() == pending.block())) {
                    Map<Block, Long> playerMap = lastBlockPlacedTick.getOrDefault(playerId, new HashMap<>());
                    if (pending.previousTick() == null) {
                        playerMap.remove(pending.block());
                    } else {
                        playerMap.put(pending.block(), pending.previousTick());
                    }
                }
            });
            pendingBlockPlacements.clear();
        }

        /**
         * One placement waiting to be checked: level, block type, candidate positions, and the
         * tick that was replaced, null if none.
         */
        private record PendingBlockPlacement(ServerLevel level, Block block, List<BlockPos> spots, Long previousTick) {
        }

        /**
         * Allows one cooldown message per second per player: true when no message was sent yet or
         * 20 or more ticks have passed.
         */
        public boolean shouldSendBlockCooldownMessage(ServerPlayer player) {
            long lastMsgTick = lastBlockCooldownMessageTick.getOrDefault(player.getUUID(), -1L);
            if (lastMsgTick < 0) {
                return true;
            }
            long worldTick = server.overworld().getGameTime();
            return (worldTick - lastMsgTick) >= 20;
        }

        public void recordBlockCooldownMessageSent(ServerPlayer player) {
            lastBlockCooldownMessageTick.put(player.getUUID(), server.overworld().getGameTime());
        }

        /**
         * Wendet die aktuell ausgewählten Challenges an.
         */
        private void applyChallengeRules() {
            // Runs the tick-based challenge rules in a fixed order; the other challenges act
            // through hooks, No Tools and the border in tick.
            if (selectedChallenges.contains(ChallengeType.NEW_CHUNK_RANDOM_MOB)) {
                enforceNewChunkRandomMobChallenge();
            }
            if (selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) {
                enforceFindTheItemOrDieChallenge();
            }
            if (selectedChallenges.contains(ChallengeType.DONT_STOP_MOVING)) {
                enforceDontStopMovingChallenge();
            }
            if (selectedChallenges.contains(ChallengeType.CHANGING_GRAVITY)) {
                enforceChangingGravityChallenge();
            }
        }

        /**
         * Modifiziert Block-Drops entsprechend der BLOCK_DROP_RANDOMIZER Challenge.
         */
        public void modifyBlockDrops(ServerLevel level, BlockState state, List<ItemStack> drops) {
            // Replaces block drops while Block Drop Randomizer runs. Each block type is given one
            // random item allowed in the level's dimension the first time it breaks; the mapping
            // is saved and reused. All drops become one stack of that item, sized by the first
            // original drop, or 1 when there was none.
            if (!started || !selectedChallenges.contains(ChallengeType.BLOCK_DROP_RANDOMIZER)) {
                return;
            }
            String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            String dropItemId = blockDropMap.get(blockId);

            if (dropItemId == null) {
                // The pool depends on the breaking level's dimension, but the mapping is keyed
                // only by block, so the first break sets the item for every dimension.
                List<Item> candidates = buildDimensionItemPool(level);
                if (candidates.isEmpty()) {
                    return;
                }
                Item randomItem = candidates.get(level.getRandom().nextInt(candidates.size()));
                dropItemId = BuiltInRegistries.ITEM.getKey(randomItem).toString();
                blockDropMap.put(blockId, dropItemId);
                save();
            }

            // An id that no longer exists in the item registry gives AIR, and the original drops
            // are then kept.
            Item dropItem = BuiltInRegistries.ITEM.getOptional(Identifier.parse(dropItemId)).orElse(Items.AIR);
            if (dropItem != Items.AIR) {
                // Example: a block that dropped 3 items first drops 3 of the mapped item.
                int count = drops.isEmpty() ? 1 : drops.get(0).getCount();
                drops.clear();
                drops.add(new ItemStack(dropItem, count));
            }
        }

        /**
         * Modifiziert Mob-Drops entsprechend der MOB_DROP_RANDOMIZER Challenge.
         * @return true wenn ein zufälliger Drop erzeugt wurde
         */
        public boolean modifyEntityDrops(ServerLevel level, LivingEntity entity) {
            // Spawns one random item at a dying mob while Mob Drop Randomizer runs, using a
            // per-type mapping made and saved the same way as for blocks. Returns true only when
            // an item was spawned, so the caller can skip the usual loot.
            if (!started || !selectedChallenges.contains(ChallengeType.MOB_DROP_RANDOMIZER)) {
                return false;
            }
            String entityTypeId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
            String dropItemId = mobDropMap.get(entityTypeId);

            if (dropItemId == null) {
                List<Item> candidates = buildDimensionItemPool(level);
                if (candidates.isEmpty()) {
                    return false;
                }
                Item randomItem = candidates.get(level.getRandom().nextInt(candidates.size()));
                dropItemId = BuiltInRegistries.ITEM.getKey(randomItem).toString();
                mobDropMap.put(entityTypeId, dropItemId);
                save();
            }

            Item dropItem = BuiltInRegistries.ITEM.getOptional(Identifier.parse(dropItemId)).orElse(Items.AIR);
            if (dropItem != Items.AIR) {
                entity.spawnAtLocation(level, new ItemStack(dropItem, 1));
                return true;
            }
            return false;
        }

        /**
         * Runs one find-item tick. With no target it picks one once any player is alive. If anyone
         * holds the target, they get a message and a new target follows; in random mode the round
         * ends instead. It then announces each whole remaining minute. After the time is up and
         * outside the grace deadline, every online player takes maximum damage and the round is
         * cleared.
         */
        private void enforceFindTheItemOrDieChallenge() {
            // Targets are drawn from a level chosen by resolveTargetLevel, never null in the shown
            // code.
            ServerLevel level = resolveTargetLevel();
            if (level == null) {
                return;
            }

            boolean randomFindItemMode = this.randomChallengesActive && this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE);
            // A random-mode round stays finished until the next switch resets the flag.
            if (randomFindItemMode && this.randomFindItemRoundCompleted) {
                return;
            }

            if (this.currentFindItemTarget == Items.AIR) {
                boolean hasAlivePlayer = false;
                for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                    if (!player.isAlive() || player.isRemoved()) {
                        continue;
                    }
                    hasAlivePlayer = true;
                    break;
                }

                if (!hasAlivePlayer) {
                    return;
                }

                // A failed pick has already sent a message and cleared the round, so this tick
                // stops.
                if (!this.pickNextFindItemTarget(level, true, null)) {
                    return;
                }
            }

            // Only the first player in list order who holds the item counts; others holding it are
            // not told in this tick.
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                if (this.hasTargetItem(player, this.currentFindItemTarget)) {
                    sendToPlayer(player, Component.translatable("challenge-library.find_item.found", player.getName(), this.currentFindItemName()).withStyle(ChatFormatting.GREEN));
                    if (randomFindItemMode) {
                        this.randomFindItemRoundCompleted = true;
                        broadcast(
                                Component.translatable("challenge-library.find_item.round_completed_random")
                                        .withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD));
                        clearFindItemTargetHud();
                        this.currentFindItemTarget = Items.AIR;
                        return;
                    }
                    this.pickNextFindItemTarget(player.level(), false, player);
                    return;
                }
            }

            // The minute message fires only on exact multiples of 1200 ticks. Example: a 6000 tick
            // round has 4800 ticks left at elapsed 1200, which gives "4".
            long worldTick = this.server.overworld().getGameTime();
            long elapsedTicks = worldTick - this.findItemRoundStartTick;
            long remainingTicks = this.findItemRoundDurationTicks - elapsedTicks;
            if (remainingTicks > 0L && remainingTicks % 1200L == 0L) {
                long remainingMinutes = remainingTicks / 1200L;
                broadcast(Component.translatable("challenge-library.find_item.remaining", Component.literal(String.valueOf(remainingMinutes)))
                        .withStyle(ChallengeType.FIND_THE_ITEM_OR_DIE.color()));
            }

            if (elapsedTicks < this.findItemRoundDurationTicks) {
                return;
            }

            // Even when the time is up, the round cannot fail at or before the grace deadline that
            // teleports push forward.
            if (worldTick <= this.findItemTimerGraceUntilTick) {
                return;
            }

            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                // Every online player takes damage, including players who are dead or spectating.
                player.hurt(player.level().damageSources().source(FAILED_TO_FIND_ITEM_DAMAGE_TYPE), Float.MAX_VALUE);
            }
            clearFindItemOrDieState();
        }

        /**
         * Kills players who stand still too long. Example: a 10 second limit gives 200 ticks. A
         * player who stays within 0.01 block for 200 ticks in a row takes maximum damage, with a
         * chat count each second. Grace and sleeping reset the count and update the stored
         * position.
         */
        private void enforceDontStopMovingChallenge() {
            int tickLimit = this.dontStopMovingSecondsLimit * 20;
            long worldTick = this.server.overworld().getGameTime();

            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                if (!player.isAlive()) {
                    continue;
                }

                long graceUntil = this.dontStopMovingGraceUntilTick.getOrDefault(player.getUUID(), -1L);
                if (worldTick <= graceUntil) {
                    // The position is updated during grace, so the first check after grace
                    // compares against a recent spot and not one from before the teleport.
                    this.stationaryTicks.remove(player.getUUID());
                    this.lastPositions.put(player.getUUID(), player.position());
                    continue;
                }

                if (player.isSleeping()) {
                    this.stationaryTicks.remove(player.getUUID());
                    this.lastPositions.put(player.getUUID(), player.position());
                    continue;
                }

                Vec3 lastPos = this.lastPositions.get(player.getUUID());
                Vec3 currentPos = player.position();
                this.lastPositions.put(player.getUUID(), currentPos);

                // 0.0001 is the square of 0.01, so any move under a hundredth of a block counts as
                // standing still; the first tick has no earlier position and counts as moving.
                if (lastPos != null && currentPos.distanceToSqr(lastPos) < 0.0001D) {
                    int ticks = this.stationaryTicks.getOrDefault(player.getUUID(), 0) + 1;
                    this.stationaryTicks.put(player.getUUID(), ticks);

                    // The warning shows the whole seconds so far, for example "3/10" after 60
                    // ticks.
                    if (ticks % 20 == 0) {
                        int seconds = ticks / 20;
                        sendToPlayer(player, Component.translatable("challenge-library.dont_stop_moving.warning", seconds + "/" + this.dontStopMovingSecondsLimit)
                                .withStyle(ChallengeType.DONT_STOP_MOVING.color()));
                    }

                    if (ticks >= tickLimit) {
                        player.hurt(player.level().damageSources().source(STOPPED_MOVING_DAMAGE_TYPE), Float.MAX_VALUE);
                        // The count restarts after the damage, so a player who survives gets
                        // another full limit.
                        this.stationaryTicks.remove(player.getUUID());
                    }
                } else {
                    this.stationaryTicks.remove(player.getUUID());
                }
            }
        }

        /**
         * Chooses which level find-item targets come from. With no players it is the overworld.
         * Under Nether Start, a living player still in the nether who has not escaped decides.
         * Otherwise it is the first living player, and failing that the first player.
         */
        private ServerLevel resolveTargetLevel() {
            List<ServerPlayer> players = this.server.getPlayerList().getPlayers();
            if (players.isEmpty()) {
                return this.server.overworld();
            }

            if (this.selectedChallenges.contains(ChallengeType.NETHER_START)) {
                for (ServerPlayer player : players) {
                    if (!player.isAlive() || player.isRemoved()) {
                        continue;
                    }
                    if (player.level().dimension() == Level.NETHER && !this.escapedNetherPlayers.contains(player.getUUID())) {
                        return player.level();
                    }
                }
            }

            for (ServerPlayer player : players) {
                if (player.isAlive() && !player.isRemoved()) {
                    return player.level();
                }
            }

            return players.get(0).level();
        }

        /**
         * Picks the next find-item target and sends it out. Candidates come from around players in
         * the level, and recent targets are avoided unless they are the only ones. A Nether Start
         * nether target prefers wood or tools in the player's chunk. Otherwise a mob source is
         * taken 30% of the time when there is one, else any candidate. It sets the target fields,
         * compass offset, history and round start, updates HUDs and compasses, and announces the
         * choice. It returns false and clears the round when nothing is left.
         */
        private boolean pickNextFindItemTarget(ServerLevel level, boolean firstTarget, ServerPlayer finder) {
            int searchRadius = getFindItemSearchRadius();
            // In random mode the radius comes from config; otherwise it is 50 blocks.
            List<TargetItemCandidate> candidates = buildNearbyItemPool(level, searchRadius, searchRadius);
            List<TargetItemCandidate> freshCandidates = new ArrayList<>();
            for (TargetItemCandidate c : candidates) {
                if (!this.recentFindItemTargets.contains(c.item())) {
                    freshCandidates.add(c);
                }
            }
            // When every candidate is recent, all are allowed again, so a small pool never runs
            // out.
            if (freshCandidates.isEmpty() && !candidates.isEmpty()) {
                freshCandidates = candidates;
            }

            if (freshCandidates.isEmpty()) {
                broadcast(Component.translatable("challenge-library.find_item.no_item_for_dimension")
                        .withStyle(ChallengeType.FIND_THE_ITEM_OR_DIE.color()));
                clearFindItemOrDieState();
                return false;
            }

            List<Item> itemCandidatesOnly = new ArrayList<>();
            for (TargetItemCandidate c : freshCandidates) {
                itemCandidatesOnly.add(c.item());
            }
            Item preferred = pickPreferredFindItemForNetherStart(level, itemCandidatesOnly, finder);
            TargetItemCandidate selected = null;
            if (preferred != Items.AIR) {
                for (TargetItemCandidate c : freshCandidates) {
                    if (c.item() == preferred) {
                        selected = c;
                        break;
                    }
                }
            }
            if (selected == null) {
                List<TargetItemCandidate> mobCandidates = new ArrayList<>();
                for (TargetItemCandidate c : freshCandidates) {
                    if (c.sourceType() == SourceType.MOB) {
                        mobCandidates.add(c);
                    }
                }
                // A 30% chance of choosing among mob sources when any exist; otherwise any
                // candidate, mobs included.
                if (!mobCandidates.isEmpty() && level.getRandom().nextFloat() < 0.3f) {
                    selected = mobCandidates.get(level.getRandom().nextInt(mobCandidates.size()));
                } else {
                    selected = freshCandidates.get(level.getRandom().nextInt(freshCandidates.size()));
                }
            }

            this.currentFindItemTarget = selected.item();
            this.findItemTargetPos = selected.pos();
            this.findItemTargetSource = selected.sourceType();
            this.findItemTargetEntityId = selected.entityId();
            this.findItemTargetDimension = selected.dimension();

            // The compass point is moved by a random direction and distance up to 20 blocks, cast
            // toward zero to whole blocks, plus a height change from -4 to 4.
            double angle = level.getRandom().nextDouble() * 2.0 * Math.PI;
            double distance = level.getRandom().nextDouble() * 20.0;
            int dx = (int) (Math.cos(angle) * distance);
            int dz = (int) (Math.sin(angle) * distance);
            int dy = level.getRandom().nextInt(9) - 4;
            this.findItemTargetCompassOffsetPos = selected.pos().offset(dx, dy, dz);

            // The history keeps the last 10 targets, the oldest dropped first.
            this.recentFindItemTargets.addLast(this.currentFindItemTarget);
            if (this.recentFindItemTargets.size() > 10) { // keep only the last 10 targets
                this.recentFindItemTargets.removeFirst();
            }
            // The round starts at the pick, so a target lost and picked again gets the full time.
            this.findItemRoundStartTick = this.server.overworld().getGameTime();
            this.randomFindItemRoundCompleted = false;
            broadcastFindItemTargetHud();
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                updateItemCompassesInInventory(player);
            }

            // Only the first target of a round hands out compasses; later targets update the
            // existing ones above.
            if (firstTarget) {
                broadcast(Component.translatable("challenge-library.find_item.new_target", currentFindItemName())
                        .withStyle(ChallengeType.FIND_THE_ITEM_OR_DIE.color()));
                giveItemCompassToAll();
                return true;
            }

            if (finder != null) {
                broadcast(Component.translatable("challenge-library.find_item.next_target", finder.getName(), currentFindItemName())
                        .withStyle(ChatFormatting.GOLD));
            } else {
                broadcast(Component.translatable("challenge-library.find_item.new_target", currentFindItemName())
                        .withStyle(ChatFormatting.GOLD));
            }
            return true;
        }

        /**
         * Fixed 50-block radius form.
         */
        private List<TargetItemCandidate> buildNearbyItemPool(ServerLevel level) {
            return buildNearbyItemPool(level, 50, 50);
        }

        /**
         * A random-mode find-item round lasts one switch interval; otherwise the config's
         * find-item minutes. Example: 5 minutes gives 6000 ticks.
         */
        private long resolveFindItemRoundDurationTicksForCurrentSelection() {
            boolean randomFindItemMode = this.randomChallengesActive && this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE);
            int minutes = randomFindItemMode ? ChallengeLibraryConfig.getRandomChallengesIntervalMinutes()
                    : ChallengeLibraryConfig.getFindItemOrDieMinutes();
            return minutesToTicks(minutes);
        }

        private int getFindItemSearchRadius() {
            boolean randomFindItemMode = this.randomChallengesActive && this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE);
            return randomFindItemMode ? ChallengeLibraryConfig.getRandomFindItemSearchRadius() : 50;
        }

        /**
         * Same radius for blocks and entities.
         */
        private List<TargetItemCandidate> buildNearbyItemPool(ServerLevel level, int radius) {
            return buildNearbyItemPool(level, radius, radius);
        }

        /**
         * Builds a pool of nearby items from entities, block drops and containers.
         */
        private List<TargetItemCandidate> buildNearbyItemPool(ServerLevel level, int blockRadius, int entityRadius) {
            // Collects possible targets near every player in the given level. Block types within
            // the radius give their usual drops, or the randomized drop, at one position per type.
            // Container items, mob drops from getCommonDrop and dropped items are added as well.
            // Each item must suit the dimension and, during the border challenge, lie inside the
            // border. With no players in the level or no results, it falls back to every allowed
            // registry item at the surface at 0, 0.
            List<ServerPlayer> players = server.getPlayerList().getPlayers().stream().filter(player -> !player.isRemoved() && player.level() == level).toList();
            if (players.isEmpty()) {
                return convertToCandidates(buildDimensionItemPool(level), level);
            }

            List<TargetItemCandidate> pool = new ArrayList<>();
            int blockRadiusSqr = blockRadius * blockRadius;
            int entityRadiusSqr = entityRadius * entityRadius;
            Map<Block, BlockPos> blockPositions = new HashMap<>();
            boolean limitToWorldBorder = selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER);
            var worldBorder = level.getWorldBorder();

            for (ServerPlayer player : players) {
                BlockPos center = player.blockPosition();
                int minX = center.getX() - blockRadius;
                int maxX = center.getX() + blockRadius;
                int minZ = center.getZ() - blockRadius;
                int maxZ = center.getZ() + blockRadius;

                // Chunk coordinates come from the radius square shifted by 4; unloaded chunks are
                // skipped so the scan never loads chunks.
                for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                    for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                        if (!level.hasChunk(cx, cz)) continue;
                        var chunk = level.getChunk(cx, cz);
                        var sections = chunk.getSections();
                        for (int i = 0; i < sections.length; i++) {
                            var section = sections[i];
                            if (section == null || section.hasOnlyAir()) continue;
                            // Section i covers the 16 heights starting at minY + 16 × i.
                            int sectionMinY = level.getMinY() + i * 16;
                            int sectionMaxY = sectionMinY + 15;
                            if (sectionMaxY < center.getY() - blockRadius || sectionMinY > center.getY() + blockRadius) continue;
                            // Whole sections farther than the radius from the player are skipped
                            // before the 4096 block reads inside them.
                            double distSqr = distanceToBoxSqr(center, (cx << 4), sectionMinY, (cz << 4), (cx << 4) + 15, sectionMaxY, (cz << 4) + 15);
                            if (distSqr > blockRadiusSqr) continue;
                            for (int y = 0; y < 16; y++) {
                                int worldY = sectionMinY + y;
                                if (worldY < center.getY() - blockRadius || worldY > center.getY() + blockRadius) continue;
                                for (int x = 0; x < 16; x++) {
                                    for (int z = 0; z < 16; z++) {
                                        BlockState state = section.getBlockState(x, y, z);
                                        if (state.isAir()) continue;
                                        int worldX = (cx << 4) + x;
                                        int worldZ = (cz << 4) + z;
                                        BlockPos worldPos = new BlockPos(worldX, worldY, worldZ);
                                        // During the border challenge, blocks outside the border
                                        // are left out so players are never asked for something
                                        // they cannot reach.
                                        if (limitToWorldBorder && !worldBorder.isWithinBounds(worldPos)) continue;
                                        double dSqr = center.distSqr(worldPos);
                                        if (dSqr > blockRadiusSqr) continue;
                                        // Only the first position per block type is kept, so each
                                        // type adds its drops once whatever its count.
                                        blockPositions.putIfAbsent(state.getBlock(), worldPos.immutable());
                                    }
                                }
                            }
                        }
                        // container inhalte prüfen
                        for (var blockEntity : chunk.getBlockEntities().values()) {
                            // Containers are checked per chunk, so a container within range of two
                            // players is added twice; duplicates only make that item more likely.
                            if (!(blockEntity instanceof Container container)) continue;
                            if (blockEntity.getBlockPos().distSqr(center) > blockRadiusSqr) continue;
                            if (limitToWorldBorder && !worldBorder.isWithinBounds(blockEntity.getBlockPos())) continue;
                            for (int i = 0; i < container.getContainerSize(); i++) {
                                ItemStack stack = container.getItem(i);
                                if (stack.isEmpty()) continue;
                                var item = stack.getItem();
                                if (!isItemAllowedForDimension(item, level.dimension())) continue;
                                pool.add(new TargetItemCandidate(item, blockEntity.getBlockPos().immutable(), SourceType.CONTAINER, null, level.dimension()));
                            }
                        }
                    }
                }
            }

            // blöcke und drops in candidates umwandeln
            for (Map.Entry<Block, BlockPos> entry : blockPositions.entrySet()) {
                // Each stored block type now gives its candidates at its stored position.
                Block block = entry.getKey();
                BlockPos pos = entry.getValue();
                if (block == Blocks.AIR) continue;

                // drops ermitteln
                List<ItemStack> drops = new ArrayList<>();
                // With randomized drops active, the candidate is the mapped item, and a first
                // mapping may be created and saved here.
                if (selectedChallenges.contains(ChallengeType.BLOCK_DROP_RANDOMIZER)) {
                    // drops der challenge verwenden
                    modifyBlockDrops(level, block.defaultBlockState(), drops);
                } else {
                    // normale drops ermitteln
                    var item = block.asItem();
                    // A simple table of common drops, not full loot tables. Example: stone gives
                    // cobblestone, iron ore gives raw iron, gravel gives both gravel and flint,
                    // and leaves give a stick plus the leaves.
                    if (item == Items.GRASS_BLOCK) {
                        drops.add(new ItemStack(Items.DIRT));
                    } else if (item == Items.STONE) {
                        drops.add(new ItemStack(Items.COBBLESTONE));
                    } else if (item == Items.DEEPSLATE) {
                        drops.add(new ItemStack(Items.COBBLED_DEEPSLATE));
                    } else if (item == Items.COAL_ORE || item == Items.DEEPSLATE_COAL_ORE) {
                        drops.add(new ItemStack(Items.COAL));
                    } else if (item == Items.IRON_ORE || item == Items.DEEPSLATE_IRON_ORE) {
                        drops.add(new ItemStack(Items.RAW_IRON));
                    } else if (item == Items.COPPER_ORE || item == Items.DEEPSLATE_COPPER_ORE) {
                        drops.add(new ItemStack(Items.RAW_COPPER));
                    } else if (item == Items.GOLD_ORE || item == Items.DEEPSLATE_GOLD_ORE) {
                        drops.add(new ItemStack(Items.RAW_GOLD));
                    } else if (item == Items.REDSTONE_ORE || item == Items.DEEPSLATE_REDSTONE_ORE) {
                        drops.add(new ItemStack(Items.REDSTONE));
                    } else if (item == Items.LAPIS_ORE || item == Items.DEEPSLATE_LAPIS_ORE) {
                        drops.add(new ItemStack(Items.LAPIS_LAZULI));
                    } else if (item == Items.DIAMOND_ORE || item == Items.DEEPSLATE_DIAMOND_ORE) {
                        drops.add(new ItemStack(Items.DIAMOND));
                    } else if (item == Items.EMERALD_ORE || item == Items.DEEPSLATE_EMERALD_ORE) {
                        drops.add(new ItemStack(Items.EMERALD));
                    } else if (item == Items.NETHER_GOLD_ORE) {
                        drops.add(new ItemStack(Items.GOLD_NUGGET));
                    } else if (item == Items.NETHER_QUARTZ_ORE) {
                        drops.add(new ItemStack(Items.QUARTZ));
                    } else if (item == Items.GRAVEL) {
                        drops.add(new ItemStack(Items.GRAVEL));
                        drops.add(new ItemStack(Items.FLINT));
                    } else if (block instanceof LeavesBlock) {
                        drops.add(new ItemStack(Items.STICK));
                        drops.add(new ItemStack(block.asItem()));
                    } else if (item != Items.AIR) {
                        drops.add(new ItemStack(item));
                    }
                }

                // kandidaten aus drops hinzufügen
                for (ItemStack stack : drops) {
                    var item = stack.getItem();
                    if (!isItemAllowedForDimension(item, level.dimension())) continue;
                    pool.add(new TargetItemCandidate(item, pos, SourceType.BLOCK, null, level.dimension()));
                }
            }

            // entities nahegelegene prüfen
            for (ServerPlayer player : players) {
                BlockPos center = player.blockPosition();
                // The box grows the player's hitbox by the entity radius; the distance check below
                // then trims it to a sphere.
                List<Entity> entities = level.getEntities((Entity) null, player.getBoundingBox().inflate(entityRadius), e -> e instanceof Mob || e instanceof ItemEntity);
                for (Entity entity : entities) {
                    if (entity instanceof Mob mob) {
                        if (mob.blockPosition().distSqr(center) > entityRadiusSqr) continue;
                        if (limitToWorldBorder && !worldBorder.isWithinBounds(mob.blockPosition())) continue;
                        var item = getCommonDrop(mob.getType());
                        if (item == Items.AIR || !isItemAllowedForDimension(item, level.dimension())) continue;
                        pool.add(new TargetItemCandidate(item, mob.blockPosition().immutable(), SourceType.MOB, mob.getUUID(), level.dimension()));
                    } else if (entity instanceof ItemEntity itemEntity) {
                        if (itemEntity.blockPosition().distSqr(center) > entityRadiusSqr) continue;
                        if (limitToWorldBorder && !worldBorder.isWithinBounds(itemEntity.blockPosition())) continue;
                        var item = itemEntity.getItem().getItem();
                        if (!isItemAllowedForDimension(item, level.dimension())) continue;
                        pool.add(new TargetItemCandidate(item, itemEntity.blockPosition().immutable(), SourceType.ITEM_ENTITY, itemEntity.getUUID(), level.dimension()));
                    }
                }
            }

            // fallback auf dimension pool wenn nichts gefunden wurde
            if (pool.isEmpty()) {
                // Nothing nearby matched, so every allowed item is offered, all placed at the
                // surface above 0, 0.
                return convertToCandidates(buildDimensionItemPool(level), level);
            }
            return pool;
        }

        /**
         * Konvertiert eine Liste von Items in TargetItemCandidates an der Oberflächenposition bei 0, 0
         */
        private List<TargetItemCandidate> convertToCandidates(List<Item> items, ServerLevel level) {
            // Wraps plain items as block candidates at the surface block above 0, 0 in the given
            // level, so each item has a position for the compass.
            List<TargetItemCandidate> candidates = new ArrayList<>();
            BlockPos surfacePos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(0, 0, 0));
            for (Item item : items) {
                candidates.add(new TargetItemCandidate(item, surfacePos, SourceType.BLOCK, null, level.dimension()));
            }
            return candidates;
        }

        /**
         * Checks whether the current find-item target still exists in its source.
         */
        private boolean isTargetItemStillPresent(ServerLevel level) {
            // Checks whether the target's source still holds it. False when no target or position
            // is set. True when the target's dimension or chunk is not loaded, so a target is
            // dropped only when the loss can be seen. Each source type has its own check.
            if (currentFindItemTarget == Items.AIR || findItemTargetPos == null) return false;

            // Welche Dimension gehört zum Target? Default: current level
            ServerLevel targetLevel = level;
            if (findItemTargetDimension != null && findItemTargetDimension != level.dimension()) {
                targetLevel = level.getServer().getLevel(findItemTargetDimension);
            }
            // An unknown dimension counts as present so the target is not replaced.
            if (targetLevel == null) {
                return true;
            }

            int cx = findItemTargetPos.getX() >> 4;
            int cz = findItemTargetPos.getZ() >> 4;
            if (!targetLevel.hasChunk(cx, cz)) return true;

            switch (findItemTargetSource) {
                case BLOCK -> {
                    BlockState state = targetLevel.getBlockState(findItemTargetPos);
                    if (state.isAir()) return false;

                    // normale drops oder bei aktiver challenge deren drops prüfen
                    List<ItemStack> drops = new ArrayList<>();
                    // With randomized drops, only the mapped drop counts, found through
                    // modifyBlockDrops, which may create the mapping.
                    if (selectedChallenges.contains(ChallengeType.BLOCK_DROP_RANDOMIZER)) {
                        modifyBlockDrops(targetLevel, state, drops);
                        for (ItemStack drop : drops) {
                            if (drop.is(currentFindItemTarget)) return true;
                        }
                        return false;
                    } else {
                        // normales drop gemäß vanilla
                        var item = state.getBlock().asItem();
                        // A block whose item is the target counts right away, for example a log
                        // when the target is that log.
                        if (item == currentFindItemTarget) return true;

                        // ores und drops
                        List<ItemStack> defaultDrops = new ArrayList<>();
                        // Same drop table as buildNearbyItemPool, so a target drawn from a block
                        // is recognised by the same rule.
                        if (item == Items.GRASS_BLOCK) {
                            defaultDrops.add(new ItemStack(Items.DIRT));
                        } else if (item == Items.STONE) {
                            defaultDrops.add(new ItemStack(Items.COBBLESTONE));
                        } else if (item == Items.DEEPSLATE) {
                            defaultDrops.add(new ItemStack(Items.COBBLED_DEEPSLATE));
                        } else if (item == Items.COAL_ORE || item == Items.DEEPSLATE_COAL_ORE) {
                            defaultDrops.add(new ItemStack(Items.COAL));
                        } else if (item == Items.IRON_ORE || item == Items.DEEPSLATE_IRON_ORE) {
                            defaultDrops.add(new ItemStack(Items.RAW_IRON));
                        } else if (item == Items.COPPER_ORE || item == Items.DEEPSLATE_COPPER_ORE) {
                            defaultDrops.add(new ItemStack(Items.RAW_COPPER));
                        } else if (item == Items.GOLD_ORE || item == Items.DEEPSLATE_GOLD_ORE) {
                            defaultDrops.add(new ItemStack(Items.RAW_GOLD));
                        } else if (item == Items.REDSTONE_ORE || item == Items.DEEPSLATE_REDSTONE_ORE) {
                            defaultDrops.add(new ItemStack(Items.REDSTONE));
                        } else if (item == Items.LAPIS_ORE || item == Items.DEEPSLATE_LAPIS_ORE) {
                            defaultDrops.add(new ItemStack(Items.LAPIS_LAZULI));
                        } else if (item == Items.DIAMOND_ORE || item == Items.DEEPSLATE_DIAMOND_ORE) {
                            defaultDrops.add(new ItemStack(Items.DIAMOND));
                        } else if (item == Items.EMERALD_ORE || item == Items.DEEPSLATE_EMERALD_ORE) {
                            defaultDrops.add(new ItemStack(Items.EMERALD));
                        } else if (item == Items.NETHER_GOLD_ORE) {
                            defaultDrops.add(new ItemStack(Items.GOLD_NUGGET));
                        } else if (item == Items.NETHER_QUARTZ_ORE) {
                            defaultDrops.add(new ItemStack(Items.QUARTZ));
                        } else if (item == Items.GRAVEL) {
                            defaultDrops.add(new ItemStack(Items.GRAVEL));
                            defaultDrops.add(new ItemStack(Items.FLINT));
                        } else if (state.getBlock() instanceof LeavesBlock) {
                            defaultDrops.add(new ItemStack(Items.STICK));
                            defaultDrops.add(new ItemStack(state.getBlock().asItem()));
                        } else if (item != Items.AIR) {
                            defaultDrops.add(new ItemStack(item));
                        }

                        for (ItemStack drop : defaultDrops) {
                            if (drop.is(currentFindItemTarget)) return true;
                        }

                        return false;
                    }
                }
                // A container counts while any slot still holds the item.
                case CONTAINER -> {
                    BlockEntity be = targetLevel.getBlockEntity(findItemTargetPos);
                    if (!(be instanceof Container container)) return false;
                    for (int i = 0; i < container.getContainerSize(); i++) {
                        ItemStack stack = container.getItem(i);
                        if (stack.is(currentFindItemTarget)) return true;
                    }
                    return false;
                }
                // A mob counts while it is alive and found by UUID in the target level.
                case MOB -> {
                    if (findItemTargetEntityId == null) return false;
                    Entity entity = targetLevel.getEntity(findItemTargetEntityId);
                    if (!(entity instanceof Mob mob) || !mob.isAlive()) return false;
                    return true;
                }
                // A dropped item counts while it exists and still holds the target.
                case ITEM_ENTITY -> {
                    if (findItemTargetEntityId == null) return false;
                    Entity entity = targetLevel.getEntity(findItemTargetEntityId);
                    if (!(entity instanceof ItemEntity itemEntity) || !itemEntity.isAlive()) return false;
                    if (itemEntity.getItem().is(currentFindItemTarget)) return true;
                    return false;
                }
            }
            return false;
        }

        /**
         * Prüft Inventar und Cursor auf das Ziel-Item.
         */
        private boolean hasTargetItem(ServerPlayer player, Item target) {
            // Looks for the target in every inventory slot and in the stack held on the menu
            // cursor, so an item being moved still counts.
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.isEmpty()) continue;
                if (stack.is(target)) return true;
            }
            ItemStack carried = player.containerMenu.getCarried();
            if (!carried.isEmpty() && carried.is(target)) return true;
            return false;
        }

        // ============ ITEM COMPASS ============

        /**
         * Gibt allen Spielern einen Item-Compass, wenn die FindTheItem Challenge aktiv ist
         */
        public void giveItemCompassToAll() {
            // Nothing is handed out unless find-item is selected; every online player gets one or
            // has theirs updated.
            if (!selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) return;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                giveItemCompass(player);
            }
        }

        /**
         * Aktualisiert den vorhandenen Item-Compass des Spielers oder gibt ihm einen neuen
         */
        public void giveItemCompass(ServerPlayer player) {
            // Updates the first item compass in the inventory to point at the current compass
            // point, or removes its target when none is set. Only when the inventory has none is
            // the prepared new compass added, or dropped at the player if the inventory is full.
            ItemStack compass = createItemCompass(player.level());

            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (isItemCompass(stack)) {
                    GlobalPos globalPos = null;
                    if (findItemTargetCompassOffsetPos != null) {
                        globalPos = GlobalPos.of(
                                findItemTargetDimension != null ? findItemTargetDimension : player.level().dimension(),
                                findItemTargetCompassOffsetPos
                        );
                    }

                    if (globalPos != null) {
                        stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(globalPos), false));
                    } else {
                        stack.remove(DataComponents.LODESTONE_TRACKER);
                    }

                    // The inventory is marked changed and the menu sends the new stack to the
                    // client.
                    player.getInventory().setChanged();
                    player.inventoryMenu.broadcastChanges();
                    return;
                }
            }

            if (!player.getInventory().add(compass)) {
                player.drop(compass, false);
            }
        }

        /**
         * Prüft ob der Stack ein Item-Compass ist
         */
        private boolean isItemCompass(ItemStack stack) {
            // An item compass is a compass whose custom data has the "item_compass" flag set to
            // true; other compasses are left alone.
            if (stack.isEmpty() || !stack.is(Items.COMPASS)) return false;
            CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
            if (customData == null || customData.isEmpty()) return false;
            return customData.copyTag().getBoolean("item_compass").orElse(false);
        }

        /**
         * Erstellt einen neuen Item-Compass
         */
        public ItemStack createItemCompass(ServerLevel level) {
            // Builds a new item compass with a name, two lore lines, the marker flag, and a
            // lodestone target at the compass point when one is set. The false argument means the
            // compass does not need a real lodestone to keep pointing.
            ItemStack compass = new ItemStack(Items.COMPASS);
            compass.set(DataComponents.CUSTOM_NAME, Component.literal("Item Compass").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            compass.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("Zeigt in die Richtung des Ziel-Items.").withStyle(ChatFormatting.GRAY),
                    Component.literal("Genauigkeit: 20 Blöcke.").withStyle(ChatFormatting.GRAY)
            )));

            CompoundTag tag = new CompoundTag();
            tag.putBoolean("item_compass", true);
            compass.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

            if (findItemTargetCompassOffsetPos != null) {
                GlobalPos globalPos = GlobalPos.of(
                        findItemTargetDimension != null ? findItemTargetDimension : level.dimension(),
                        findItemTargetCompassOffsetPos
                );
                compass.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(globalPos), false));
            }

            return compass;
        }

        // ====================================================================================
        // ITEM, BLOCK & COMPASS SYSTEM (Target, Pools & Interactions)
        // ====================================================================================

        // --- Entity & Inventory Tracking ---

        private void updateItemCompassesInInventory(ServerPlayer player) {
            // Keeps every item compass in the inventory and on the cursor pointing at the current
            // compass point; a compass whose stored dimension and position already match is left
            // untouched. Clients get one update, only if any stack changed. Does nothing outside a
            // running find-item round.
            if (!this.started || !this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)
                || this.currentFindItemTarget == Items.AIR) {
                return;
            }

            GlobalPos globalPos = null;
            if (this.findItemTargetCompassOffsetPos != null) {
                globalPos = GlobalPos.of(this.findItemTargetDimension != null ? this.findItemTargetDimension : player.level().dimension(), this.findItemTargetCompassOffsetPos);
            }

            boolean changed = false;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (this.isItemCompass(stack)) {
                    if (globalPos != null) {
                        LodestoneTracker currentTracker = stack.get(DataComponents.LODESTONE_TRACKER);
                        boolean needsUpdate = true;

                        if (currentTracker != null && currentTracker.target().isPresent()) {
                            GlobalPos currentPos = currentTracker.target().get();
                            // Dimensions are compared by reference and positions by value, so
                            // unchanged compasses are not written each tick.
                            if (currentPos.dimension() == globalPos.dimension() && currentPos.pos().equals(globalPos.pos())) {
                                needsUpdate = false;
                            }
                        }

                        if (needsUpdate) {
                            stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(globalPos), false));
                            changed = true;
                        }
                    } else if (stack.has(DataComponents.LODESTONE_TRACKER)) {
                        stack.remove(DataComponents.LODESTONE_TRACKER);
                        changed = true;
                    }
                }
            }

            ItemStack carried = player.containerMenu.getCarried();
            if (this.isItemCompass(carried)) {
                if (globalPos != null) {
                    LodestoneTracker currentTracker = carried.get(DataComponents.LODESTONE_TRACKER);
                    boolean needsUpdate = true;

                    if (currentTracker != null && currentTracker.target().isPresent()) {
                        GlobalPos currentPos = currentTracker.target().get();
                        if (currentPos.dimension() == globalPos.dimension() && currentPos.pos().equals(globalPos.pos())) {
                            needsUpdate = false;
                        }
                    }

                    if (needsUpdate) {
                        carried.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(Optional.of(globalPos), false));
                        changed = true;
                    }
                } else if (carried.has(DataComponents.LODESTONE_TRACKER)) {
                    carried.remove(DataComponents.LODESTONE_TRACKER);
                    changed = true;
                }
            }

            if (changed) {
                player.getInventory().setChanged();
                // Sync the player's inventory menu with the client.
                player.inventoryMenu.broadcastChanges();
                // An open menu other than the inventory is also updated, so its slots show the new
                // compass too.
                if (player.containerMenu != player.inventoryMenu) {
                    // Broadcast to the active containerMenu (e.g., furnace) so the client sees the updated slot items.
                    player.containerMenu.broadcastChanges();
                }
            }
        }

        // --- Nether Start Specific Logic ---

        private Item pickPreferredFindItemForNetherStart(ServerLevel level, List<Item> candidates, ServerPlayer finder) {
            // Under Nether Start in the nether, prefers a target that is also in the reference
            // player's own chunk: first one of the nether wood items or sticks, then a pickaxe or
            // axe. The finder is the reference player if usable, else the first living player in
            // the level. Returns AIR when none applies, so the caller picks as usual.
            if (!this.selectedChallenges.contains(ChallengeType.NETHER_START) || level.dimension() != Level.NETHER) {
                return Items.AIR;
            }

            ServerPlayer reference = finder;
            if (reference == null || reference.level() != level || !reference.isAlive() || reference.isRemoved()) {
                reference = null;
                for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                    if (player.level() == level && player.isAlive() && !player.isRemoved()) {
                        reference = player;
                        break;
                    }
                }
            }

            if (reference == null) {
                return Items.AIR;
            }

            // The chunk pool is a set, so each item counts once however often it appears there.
            Set<Item> chunkItems = this.buildCurrentChunkItemPool(level, reference.blockPosition());
            if (chunkItems.isEmpty()) {
                return Items.AIR;
            }

            List<Item> wood = new ArrayList<>();
            List<Item> tool = new ArrayList<>();
            for (Item candidate : candidates) {
                if (!chunkItems.contains(candidate)) {
                    continue;
                }
                if (NETHER_START_WOOD_TARGETS.contains(candidate)) {
                    wood.add(candidate);
                } else if (NETHER_START_TOOL_TARGETS.contains(candidate)) {
                    tool.add(candidate);
                }
            }

            // Wood wins over tools when both exist, each chosen at random within its group.
            if (!wood.isEmpty()) {
                return wood.get(level.getRandom().nextInt(wood.size()));
            }
            if (!tool.isEmpty()) {
                return tool.get(level.getRandom().nextInt(tool.size()));
            }

            return Items.AIR;
        }

        /**
         * Collects every item present in the chunk holding the position: block items of all
         * non-air states, container contents, mob drops and dropped items, each suited to the
         * dimension. An unloaded chunk gives an empty set.
         */
        private Set<Item> buildCurrentChunkItemPool(ServerLevel level, BlockPos center) {
            Set<Item> pool = new HashSet<>();
            int chunkX = center.getX() >> 4;
            int chunkZ = center.getZ() >> 4;

            if (!level.hasChunk(chunkX, chunkZ)) {
                return pool;
            }

            LevelChunk chunk = level.getChunk(chunkX, chunkZ);

            for (LevelChunkSection section : chunk.getSections()) {
                if (section != null && !section.hasOnlyAir()) {
                    // getAll walks the section's stored states, so every block in the section is
                    // checked.
                    section.getStates().getAll(state -> {
                        Block block = state.getBlock();
                        if (block != Blocks.AIR) {
                            Item item = block.asItem();
                            if (item != Items.AIR && isItemAllowedForDimension(item, level.dimension())) {
                                pool.add(item);
                            }
                        }
                    });
                }
            }

            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (blockEntity instanceof Container container) {
                    for (int i = 0; i < container.getContainerSize(); i++) {
                        ItemStack stack = container.getItem(i);
                        if (!stack.isEmpty() && isItemAllowedForDimension(stack.getItem(), level.dimension())) {
                            pool.add(stack.getItem());
                        }
                    }
                }
            }

            // The box spans the whole height of the level, so mobs above and below count too.
            AABB chunkBox = new AABB(chunkX * 16.0, level.getMinY(), chunkZ * 16.0,
                (chunkX * 16.0) + 16.0, level.getMaxY(), (chunkZ * 16.0) + 16.0);

            for (Entity entity : level.getEntities((Entity) null, chunkBox, e -> e instanceof Mob || e instanceof ItemEntity)) {
                if (entity instanceof Mob mob) {
                    Item commonDrop = getCommonDrop(mob.getType());
                    if (commonDrop != Items.AIR && isItemAllowedForDimension(commonDrop, level.dimension())) {
                        pool.add(commonDrop);
                    }
                } else if (entity instanceof ItemEntity itemEntity) {
                    Item item = itemEntity.getItem().getItem();
                    if (isItemAllowedForDimension(item, level.dimension())) {
                        pool.add(item);
                    }
                }
            }

            return pool;
        }

        /**
         * Every 10 ticks, shows each living player an outline around the nearest block of the
         * target within 20 blocks, when the setting is on and the target places a block. Targets
         * that are not blocks get no outline.
         */
        private void updateFindItemTargetOutline() {
            if (!this.started || !this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) {
                return;
            }

            if (!ChallengeLibraryConfig.isFindItemTargetBlockOutline() || this.currentFindItemTarget == Items.AIR) {
                return;
            }

            if (this.currentFindItemTarget instanceof BlockItem blockItem) {
                long now = this.server.overworld().getGameTime();
                if (now % 10 != 0) {
                    return;
                }

                Block targetBlock = blockItem.getBlock();

                for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                    if (!player.isAlive() || player.isRemoved() || !((Level) player.level() instanceof ServerLevel level)) {
                        continue;
                    }

                    BlockPos match = this.findNearestMatchingBlock(level, player.blockPosition(), targetBlock, 20);
                    if (match == null) {
                        continue;
                    }

                    this.showBlockOutlineParticles(player, match);
                }
            }
        }

        /**
         * Checks every offset in a cube of the given radius and keeps the nearest position inside
         * the sphere and the border that holds the block. For radius 20 that is up to 41 × 41 × 41
         * = 68,921 offsets. Offsets no nearer than the best so far are skipped before any block is
         * read. Returns null when none is found.
         */
        private BlockPos findNearestMatchingBlock(ServerLevel level, BlockPos center, Block targetBlock, int radius) {
            int radiusSqr = radius * radius;
            WorldBorder border = level.getWorldBorder();
            BlockPos best = null;
            int bestDistSqr = Integer.MAX_VALUE;

            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dy = -radius; dy <= radius; dy++) {
                        int distSqr = (dx * dx) + (dy * dy) + (dz * dz);
                        if (distSqr > radiusSqr || distSqr >= bestDistSqr) {
                            continue;
                        }

                        BlockPos pos = center.offset(dx, dy, dz);
                        if (!border.isWithinBounds(pos)) {
                            continue;
                        }
                        if (level.getBlockState(pos).getBlock() == targetBlock) {
                            bestDistSqr = distSqr;
                            best = pos.immutable();
                        }
                    }
                }
            }
            return best;
        }

        /**
         * Traces the 12 edges of the block with end rod particles sent only to this player. The
         * step is 0.25, and the 1.0001 limit makes sure t = 1.0 is included despite rounding,
         * which gives 5 points per edge and 60 particles per call.
         */
        private void showBlockOutlineParticles(ServerPlayer player, BlockPos blockPos) {
            ServerLevel level = player.level();
            double minX = blockPos.getX();
            double minY = blockPos.getY();
            double minZ = blockPos.getZ();
            double maxX = minX + 1.0;
            double maxY = minY + 1.0;
            double maxZ = minZ + 1.0;

            double step = 0.25;
            for (double t = 0.0; t <= 1.0001; t += step) {
                double x = minX + t;
                double y = minY + t;
                double z = minZ + t;

                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, minY, minZ, 1, 0.0, 0.0, 0.0, 0.0); // X-axis bottom front
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, minY, maxZ, 1, 0.0, 0.0, 0.0, 0.0); // X-axis bottom back
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, maxY, minZ, 1, 0.0, 0.0, 0.0, 0.0); // X-axis top front
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, maxY, maxZ, 1, 0.0, 0.0, 0.0, 0.0); // X-axis top back

                level.sendParticles(player, ParticleTypes.END_ROD, true, false, minX, y, minZ, 1, 0.0, 0.0, 0.0, 0.0); // Y-axis front left
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, minX, y, maxZ, 1, 0.0, 0.0, 0.0, 0.0); // Y-axis back left
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, maxX, y, minZ, 1, 0.0, 0.0, 0.0, 0.0); // Y-axis front right
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, maxX, y, maxZ, 1, 0.0, 0.0, 0.0, 0.0); // Y-axis back right

                level.sendParticles(player, ParticleTypes.END_ROD, true, false, minX, minY, z, 1, 0.0, 0.0, 0.0, 0.0); // Z-axis bottom left
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, minX, maxY, z, 1, 0.0, 0.0, 0.0, 0.0); // Z-axis top left
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, maxX, minY, z, 1, 0.0, 0.0, 0.0, 0.0); // Z-axis bottom right
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, maxX, maxY, z, 1, 0.0, 0.0, 0.0, 0.0); // Z-axis top right
            }
        }

        /**
         * Squared distance from a point to a box, zero inside it. Example: x is 20 against a box
         * from 0 to 15, so dx is 5; with y and z inside, the result is 25.
         */
        private double distanceToBoxSqr(BlockPos center, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
            double dx = Math.max(0, Math.max(minX - center.getX(), center.getX() - maxX));
            double dy = Math.max(0, Math.max(minY - center.getY(), center.getY() - maxY));
            double dz = Math.max(0, Math.max(minZ - center.getZ(), center.getZ() - maxZ));
            return (dx * dx) + (dy * dy) + (dz * dz);
        }

        /**
         * One typical drop per mob type for targets; types not listed give AIR and are skipped.
         */
        private Item getCommonDrop(EntityType<?> type) {
            if (type == EntityTypes.ZOMBIE) return Items.ROTTEN_FLESH;
            if (type == EntityTypes.SKELETON) return Items.BONE;
            if (type == EntityTypes.CREEPER) return Items.GUNPOWDER;
            if (type == EntityTypes.SPIDER) return Items.STRING;
            if (type == EntityTypes.ENDERMAN) return Items.ENDER_PEARL;
            if (type == EntityTypes.PIG) return Items.PORKCHOP;
            if (type == EntityTypes.COW) return Items.BEEF;
            if (type == EntityTypes.CHICKEN) return Items.CHICKEN;
            if (type == EntityTypes.SHEEP) return Items.MUTTON;
            if (type == EntityTypes.SQUID) return Items.INK_SAC;
            if (type == EntityTypes.GLOW_SQUID) return Items.GLOW_INK_SAC;
            if (type == EntityTypes.IRON_GOLEM) return Items.IRON_INGOT;
            if (type == EntityTypes.BLAZE) return Items.BLAZE_ROD;
            if (type == EntityTypes.GHAST) return Items.GHAST_TEAR;
            if (type == EntityTypes.MAGMA_CUBE) return Items.MAGMA_CREAM;
            if (type == EntityTypes.SLIME) return Items.SLIME_BALL;
            if (type == EntityTypes.WITHER_SKELETON) return Items.WITHER_SKELETON_SKULL;
            if (type == EntityTypes.PIGLIN) return Items.GOLD_NUGGET;
            if (type == EntityTypes.DROWNED) return Items.COPPER_INGOT;
            if (type == EntityTypes.GUARDIAN) return Items.PRISMARINE_SHARD;
            if (type == EntityTypes.ELDER_GUARDIAN) return Items.PRISMARINE_SHARD;
            if (type == EntityTypes.SHULKER) return Items.SHULKER_SHELL;
            if (type == EntityTypes.RABBIT) return Items.RABBIT_HIDE;
            if (type == EntityTypes.COD) return Items.COD;
            if (type == EntityTypes.SALMON) return Items.SALMON;
            return Items.AIR;
        }

        /**
         * Every registry item that isAllowedForDimension accepts for this level's dimension.
         */
        private static List<Item> buildDimensionItemPool(ServerLevel level) {
            ResourceKey<Level> dimension = level.dimension();
            List<Item> pool = new ArrayList<>();

            for (Item item : BuiltInRegistries.ITEM) {
                if (!isItemAllowedForDimension(item, dimension)) {
                    continue;
                }
                pool.add(item);
            }

            return pool;
        }

        /**
         * Filters items for a dimension. Items in NON_SURVIVAL_ITEMS and spawn eggs are refused,
         * as is any item whose description id contains "potion", "enchanted_book",
         * "suspicious_stew" or "tipped_arrow". The nether and the end accept only their own fixed
         * sets. The overworld refuses the listed nether and end items, and any other dimension
         * accepts the rest.
         */
        private static boolean isItemAllowedForDimension(Item item, ResourceKey<Level> dimension) {
            if (NON_SURVIVAL_ITEMS.contains(item)) {
                return false;
            }

            String itemName = item.getDescriptionId();
            // A substring test on the description id; for example any item whose id contains
            // "potion", such as a splash potion, is refused.
            if (itemName.contains("potion") || itemName.contains("enchanted_book") || itemName.contains("suspicious_stew") || itemName.contains("tipped_arrow")) {
                return false;
            }
            if (item instanceof SpawnEggItem) {
                return false;
            }

            if (dimension == Level.NETHER) {
                return NETHER_ONLY_ITEMS.contains(item);
            }
            if (dimension == Level.END) {
                return END_ONLY_ITEMS.contains(item);
            }
            if (dimension == Level.OVERWORLD && OVERWORLD_EXCLUDED_ITEMS.contains(item)) {
                return false;
            }

            return true;
        }

        // --- Random Chunk Mob Challenge ---

        private void enforceNewChunkRandomMobChallenge() {
            // Runs New Chunk Random Mob. Stray tagged mobs are removed first. While a tracked mob
            // lives, it glows, stays in its chunk, and every player is held in that chunk and
            // shown the hint. When it dies, players in that chunk are told. Otherwise, the first
            // suitable player to enter a new chunk gets a new mob there, which locks the chunk for
            // everyone.
            cleanupOrphanedChunkMobs();
            if (this.activeChunkMobChallenge != null) {
                ActiveChunkMobChallenge active = this.activeChunkMobChallenge;
                // The mob is searched in every level; a mob that cannot be found counts as
                // defeated.
                Mob trackedMob = getTrackedMob(active);
                if (trackedMob == null || !trackedMob.isAlive()) {
                    this.activeChunkMobChallenge = null;
                    Component mobName = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(active.entityTypeId()))
                        .map(EntityType::getDescription)
                        .orElse(Component.literal("Unknown"));
                    for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                        // Only chunk x and z are compared, so players at those coordinates in any
                        // dimension get the message.
                        if (player.chunkPosition().x() == active.chunkX() && player.chunkPosition().z() == active.chunkZ()) {
                            sendToPlayer(
                                player,
                                Component.translatable("challenge-library.chunk_mob.defeated", mobName)
                            );
                        }
                    }
                } else {
                    highlightTrackedMob(trackedMob);
                    enforceMobInsideChunk(trackedMob, active.chunkX(), active.chunkZ());
                    for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                        // Every online player, wherever they are, is moved into the locked chunk
                        // in the mob's level.
                        enforceChunkLock(player, active.chunkX(), active.chunkZ(), (ServerLevel) trackedMob.level());
                        showChunkLockHint(player, active);
                    }
                    return;
                }
            }

            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                if (!isEligibleForNewChunkMobInCurrentPhase(player)) {
                    continue;
                }

                ChunkPos currentChunk = player.chunkPosition();
                long chunkKey = ChunkPos.pack(currentChunk.x(), currentChunk.z());
                // add returns false for a chunk seen before, so each chunk position spawns at most
                // once.
                if (!this.visitedChunks.add(chunkKey)) {
                    continue;
                }

                Mob spawnedMob = spawnRandomMobForChunk(player.level(), currentChunk);
                if (spawnedMob == null) {
                    // A failed spawn forgets the chunk, so entering it again tries once more.
                    this.visitedChunks.remove(chunkKey);
                    player.sendSystemMessage(Component.translatable("challenge-library.chunk_mob.spawn_failed").withStyle(ChatFormatting.RED));
                    continue;
                }

                this.activeChunkMobChallenge = new ActiveChunkMobChallenge(currentChunk.x(), currentChunk.z(), spawnedMob.getId(), BuiltInRegistries.ENTITY_TYPE.getKey(spawnedMob.getType()).toString());
                highlightTrackedMob(spawnedMob);

                sendToPlayer(player,
                    Component.translatable("challenge-library.chunk_mob.spawned", spawnedMob.getType().getDescription())
                        .withStyle(ChallengeType.NEW_CHUNK_RANDOM_MOB.color())
                );
                return;
            }
        }

        /**
         * Under Nether Start, a player who has not escaped triggers chunk mobs only in the nether;
         * once escaped, anywhere.
         */
        private boolean isEligibleForNewChunkMobInCurrentPhase(ServerPlayer player) {
            if (!this.selectedChallenges.contains(ChallengeType.NETHER_START)) {
                return true;
            }

            if (this.escapedNetherPlayers.contains(player.getUUID())) {
                return true;
            }

            return player.level().dimension() == Level.NETHER;
        }

        /**
         * Tries up to as many times as there are pool types to spawn a random summonable mob on a
         * safe spot in the chunk. A failure takes the next type from the bag. A spawned mob is
         * made persistent and tagged so it can be found and removed later. Returns null when every
         * attempt fails.
         */
        private Mob spawnRandomMobForChunk(ServerLevel level, ChunkPos chunkPos) {
            if (RANDOM_CHUNK_MOB_POOL.isEmpty()) {
                return null;
            }

            int poolSize = RANDOM_CHUNK_MOB_POOL.size();
            for (int attempt = 0; attempt < poolSize; attempt++) {
                EntityType<?> randomType = this.nextChunkMobType(level);
                if (randomType == null) {
                    return null;
                }

                // Each try uses a random column within the chunk's 16 × 16 area.
                int x = chunkPos.getMinBlockX() + level.getRandom().nextInt(16);
                int z = chunkPos.getMinBlockZ() + level.getRandom().nextInt(16);
                BlockPos spawnPos = findSafeStandingPos(level, x, z);
                if (spawnPos == null) {
                    continue;
                }

                // Types that are not mobs are created and then discarded, and count as failed
                // tries.
                Entity created = randomType.create(level, EntitySpawnReason.EVENT);
                if (!(created instanceof Mob mob)) {
                    if (created != null) {
                        created.discard();
                    }
                    continue;
                }

                // Placed in the middle of the block, with its feet on the safe height.
                mob.snapTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, mob.getYRot(), mob.getXRot());

                if (!level.addFreshEntity(mob) || !mob.isAlive()) {
                    mob.discard();
                    continue;
                }

                mob.setPersistenceRequired();
                // The tag is how cleanupOrphanedChunkMobs and discardTrackedChunkMobs find these
                // mobs.
                mob.addTag(CHUNK_TARGET_MOB_TAG);
                return mob;
            }
            return null;
        }
        /**
         * Takes the next type from the bag and refills it with a new shuffle when empty, so each
         * type appears once per full pass.
         */
        private EntityType<?> nextChunkMobType(ServerLevel level) {
            if (this.randomChunkMobBag.isEmpty()) {
                this.randomChunkMobBag.addAll(createShuffledChunkMobBag(level));
            }
            return this.randomChunkMobBag.pollFirst();
        }

        // Fisher-Yates shuffle of the mob pool using the level's random source.
        private static Deque<EntityType<?>> createShuffledChunkMobBag(ServerLevel level) {
            // Walks from the last index down, swapping each element with a random one at or below
            // it, which gives an even shuffle.
            List<EntityType<?>> shuffled = new ArrayList<>(RANDOM_CHUNK_MOB_POOL);
            for (int i = shuffled.size() - 1; i > 0; i--) {
                int j = level.getRandom().nextInt(i + 1);
                EntityType<?> temp = shuffled.get(i);
                shuffled.set(i, shuffled.get(j));
                shuffled.set(j, temp);
            }
            return new ArrayDeque<>(shuffled);
        }

        /**
         * Looks up the stored runtime entity id from getId in each level in turn and returns the
         * first Mob found, else null.
         */
        private Mob getTrackedMob(ActiveChunkMobChallenge active) {
            for (ServerLevel level : this.server.getAllLevels()) {
                Entity tracked = level.getEntity(active.mobEntityId());
                if (tracked instanceof Mob mob) {
                    return mob;
                }
            }
            return null;
        }

        /**
         * A 40 tick glow refreshed every tick keeps the mob lit without end; the flags hide the
         * effect's particles and icon.
         */
        private void highlightTrackedMob(Mob mob) {
            mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 40, 0, true, false, false));
        }

        /**
         * Pulls a mob that left its chunk back within half a block of the chunk's edges and stops
         * its motion. Example: chunk 2 spans x from 32.5 to 47.5, so a mob at x 50 moves to 47.5.
         */
        private void enforceMobInsideChunk(Mob mob, int chunkX, int chunkZ) {
            ChunkPos mobChunk = mob.chunkPosition();
            if (mobChunk.x() == chunkX && mobChunk.z() == chunkZ) {
                return;
            }

            double minX = chunkX * 16.0 + 0.5;
            double maxX = chunkX * 16.0 + 15.5;
            double minZ = chunkZ * 16.0 + 0.5;
            double maxZ = chunkZ * 16.0 + 15.5;
            double clampedX = Mth.clamp(mob.getX(), minX, maxX);
            double clampedZ = Mth.clamp(mob.getZ(), minZ, maxZ);
            mob.snapTo(clampedX, mob.getY(), clampedZ, mob.getYRot(), mob.getXRot());
            mob.setDeltaMovement(0.0, 0.0, 0.0);
        }

        /**
         * Keeps a player in the locked chunk of the locked level. Inside it, the chunk border is
         * shown every 10 ticks. Outside, the player is clamped to the chunk's inner edges and
         * teleported back. The height is kept when the player is close by in the same level;
         * otherwise a safe spot is found. Teleport grace, the border and the cannot-leave hint
         * follow.
         */
        private void enforceChunkLock(ServerPlayer player, int lockedChunkX, int lockedChunkZ, ServerLevel lockedLevel) {
            ChunkPos playerChunk = player.chunkPosition();
            ServerLevel playerLevel = player.level();
            boolean sameChunk = playerChunk.x() == lockedChunkX && playerChunk.z() == lockedChunkZ;
            boolean sameLevel = playerLevel == lockedLevel;
            if (sameChunk && sameLevel) {
                if (this.server.overworld().getGameTime() % 10L == 0L) {
                    showChunkBorderParticles(player, lockedChunkX, lockedChunkZ);
                }
                return;
            }

            double minX = lockedChunkX * 16.0 + 0.5;
            double maxX = lockedChunkX * 16.0 + 15.5;
            double minZ = lockedChunkZ * 16.0 + 0.5;
            double maxZ = lockedChunkZ * 16.0 + 15.5;
            double targetX = Mth.clamp(player.getX(), minX, maxX);
            double targetZ = Mth.clamp(player.getZ(), minZ, maxZ);
            double targetY = player.getY();

            // Squared chunk distance above 2 means more than one diagonal step away, so the player
            // may be far below or above the chunk's ground; a new safe height is then looked up.
            if (!sameLevel || playerChunk.distanceSquared(new ChunkPos(lockedChunkX, lockedChunkZ)) > 2) {
                BlockPos safeFeet = findSafeStandingPos(lockedLevel, Mth.floor(targetX), Mth.floor(targetZ));
                if (safeFeet != null) {
                    targetY = safeFeet.getY();
                } else {
                    BlockPos surface = lockedLevel.getHeightmapPos(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            new BlockPos(Mth.floor(targetX), 0, Mth.floor(targetZ))
                    );
                    targetY = surface.getY() + 1.0;
                }
            }

            player.teleport(new TeleportTransition(
                    lockedLevel,
                    new Vec3(targetX, targetY, targetZ),
                    Vec3.ZERO,
                    player.getYRot(),
                    player.getXRot(),
                    TeleportTransition.DO_NOTHING
            ));
            // Grace is given so being pulled back does not also trip Don't Stop Moving or the
            // find-item timer.
            grantTeleportGrace(player, DONT_STOP_MOVING_TELEPORT_GRACE_TICKS, FIND_ITEM_TIMER_TELEPORT_GRACE_TICKS);
            player.setDeltaMovement(0.0, 0.0, 0.0);
            showChunkBorderParticles(player, lockedChunkX, lockedChunkZ);
            showChunkCannotLeaveHint(player);
        }

        /**
         * Sends the chat hint naming the locked mob at most every 60 ticks per player; an unknown
         * type shows "Unknown".
         */
        private void showChunkLockHint(ServerPlayer player, ActiveChunkMobChallenge active) {
            long worldTick = this.server.overworld().getGameTime();
            Long lastHint = this.lastChunkLockHintTick.get(player.getUUID());
            if (lastHint != null && worldTick - lastHint < 60L) {
                return;
            }

            this.lastChunkLockHintTick.put(player.getUUID(), worldTick);
            Component mobName = BuiltInRegistries.ENTITY_TYPE.getOptional(Identifier.parse(active.entityTypeId()))
                    .map(EntityType::getDescription)
                    .orElse(Component.literal("Unknown"));
            player.sendSystemMessage(Component.translatable(
                    "challenge-library.chunk_mob.actionbar",
                    mobName
            ).withStyle(ChallengeType.NEW_CHUNK_RANDOM_MOB.color()));
        }

        /**
         * Shows the cannot-leave overlay at most every 60 ticks per player and schedules it to be
         * blanked 20 ticks later.
         */
        private void showChunkCannotLeaveHint(ServerPlayer player) {
            long worldTick = this.server.overworld().getGameTime();
            Long lastHint = this.lastCannotLeaveHintTick.get(player.getUUID());
            if (lastHint != null && worldTick - lastHint < 60L) {
                return;
            }

            this.lastCannotLeaveHintTick.put(player.getUUID(), worldTick);
            this.cannotLeaveHintVisibleUntilTick.put(player.getUUID(), worldTick + 20L);
            player.sendOverlayMessage(Component.translatable("challenge-library.chunk_mob.cannot_leave")
                    .withStyle(ChatFormatting.RED));
        }

        /**
         * Blanks each overlay once its 20 ticks are over; players who left keep their entry until
         * they are next seen.
         */
        private void updateCannotLeaveHintOverlays() {
            if (this.cannotLeaveHintVisibleUntilTick.isEmpty()) {
                return;
            }

            long worldTick = this.server.overworld().getGameTime();
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                Long visibleUntil = this.cannotLeaveHintVisibleUntilTick.get(player.getUUID());
                if (visibleUntil != null && worldTick >= visibleUntil) {
                    player.sendOverlayMessage(Component.empty());
                    this.cannotLeaveHintVisibleUntilTick.remove(player.getUUID());
                }
            }
        }

        /**
         * Draws the chunk outline at the player's feet plus 0.2, with particles every 2 blocks
         * along each side, 8 per side, only for this player.
         */
        private void showChunkBorderParticles(ServerPlayer player, int chunkX, int chunkZ) {
            ServerLevel level = player.level();
            double y = player.getY() + 0.2;
            int minX = chunkX * 16;
            int maxX = minX + 15;
            int minZ = chunkZ * 16;
            int maxZ = minZ + 15;
            for (int step = 0; step < 16; step += 2) {
                double x = minX + step + 0.5;
                double z = minZ + step + 0.5;
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, y, minZ + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, x, y, maxZ + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, minX + 0.5, y, z, 1, 0.0, 0.0, 0.0, 0.0);
                level.sendParticles(player, ParticleTypes.END_ROD, true, false, maxX + 0.5, y, z, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        /**
         * Pins every online player for the pre-start freeze.
         */
        private void freezePlayers() {
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                freezePlayer(player, false);
            }
        }

        /**
         * Holds one player still before the run. The first call saves the position and speeds. The
         * player is teleported back when moved or when a resync is asked for, set to the first
         * hotbar slot, and has speeds and motion zeroed. Fall distance is reset, and strong
         * slowness, mining fatigue and weakness are refreshed for 40 ticks.
         */
        private void freezePlayer(ServerPlayer player, boolean forceClientResync) {
            Vec3 lockPosition = this.frozenPositions.computeIfAbsent(player.getUUID(), ignored -> player.position());
            this.frozenMovementSpeeds.computeIfAbsent(player.getUUID(), ignored -> new MovementSpeed(
                    player.getAbilities().getWalkingSpeed(),
                    player.getAbilities().getFlyingSpeed()
            ));

            // NaN values become zero so the teleport packet is never sent with NaN values.
            if (forceClientResync || player.distanceToSqr(lockPosition) > 0.0) {
                float yaw = Float.isNaN(player.getYRot()) ? 0.0F : player.getYRot();
                float pitch = Float.isNaN(player.getXRot()) ? 0.0F : player.getXRot();
                double x = Double.isNaN(lockPosition.x) ? 0.0 : lockPosition.x;
                double y = Double.isNaN(lockPosition.y) ? 0.0 : lockPosition.y;
                double z = Double.isNaN(lockPosition.z) ? 0.0 : lockPosition.z;
                player.connection.teleport(x, y, z, yaw, pitch);
            }
            // The slot change goes to the client directly so the held item matches what the server
            // expects.
            if (player.getInventory().getSelectedSlot() != 0) {
                player.getInventory().setSelectedSlot(0);
                player.connection.send(new ClientboundSetHeldSlotPacket(0));
            }
            // Only changed speeds are written, which avoids an abilities packet every tick.
            if (player.getAbilities().getWalkingSpeed() != 0.0F || player.getAbilities().getFlyingSpeed() != 0.0F) {
                player.getAbilities().setWalkingSpeed(0.0F);
                player.getAbilities().setFlyingSpeed(0.0F);
                player.onUpdateAbilities();
            }
            player.setDeltaMovement(0.0, 0.0, 0.0);
            player.setOnGround(true);
            player.resetFallDistance();

            // Effects last 40 ticks and are refreshed each tick, so they run out 2 seconds after
            // the freeze stops.
            player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 255, true, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, 40, 5, true, false, false));
            player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 5, true, false, false));
        }

        private void showTimer() {
        }

        /**
         * Lifts the freeze for every online player: removes the three effects, puts back saved
         * speeds, and fixes any speed still invalid. The maps are then cleared, so speeds saved
         * for players who went offline are dropped.
         */
        private void clearFreezeEffects() {
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                player.removeEffect(MobEffects.SLOWNESS);
                player.removeEffect(MobEffects.MINING_FATIGUE);
                player.removeEffect(MobEffects.WEAKNESS);
                MovementSpeed saved = this.frozenMovementSpeeds.remove(player.getUUID());
                if (saved != null) {
                    player.getAbilities().setWalkingSpeed(saved.walking());
                    player.getAbilities().setFlyingSpeed(saved.flying());
                    player.onUpdateAbilities();
                }
                // Covers players frozen before their speeds were saved, whose speeds would still
                // be zero.
                sanitizeMovementSpeeds(player);
            }
            this.frozenPositions.clear();
            this.frozenMovementSpeeds.clear();
        }

        /**
         * Gives every player an 8 tick slowness pulse as the run starts.
         */
        private void playStartCameraAnimation() {
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 8, 255, true, false, false));
            }
        }

        /**
         * Sets the world's hardcore flag to match whether an Ultra Hardcore run is going. It does
         * nothing when the world data is not PrimaryLevelData or the flag already matches.
         */
        private void updateWorldHardcoreFlag() {
            boolean shouldBeHardcore = this.started && this.selectedChallenges.contains(ChallengeType.ULTRA_HARDCORE);
            if (!(this.server.getWorldData() instanceof PrimaryLevelData primaryData)) {
                return;
            }

            LevelSettings current = primaryData.getLevelSettings();
            LevelSettings.DifficultySettings currentDifficulty = current.difficultySettings();
            if (currentDifficulty.hardcore() == shouldBeHardcore) {
                return;
            }

            // The settings are rebuilt with only the hardcore flag changed and written back
            // through the mixin accessor.
            LevelSettings updated = new LevelSettings(
                    current.levelName(),
                    current.gameType(),
                    new LevelSettings.DifficultySettings(
                            currentDifficulty.difficulty(),
                            shouldBeHardcore,
                            currentDifficulty.locked()
                    ),
                    current.allowCommands(),
                    current.dataConfiguration()
            );
            ((PrimaryLevelDataAccessor) primaryData).challengeLibrary$setSettings(updated);
            debug("updateWorldHardcoreFlag -> " + shouldBeHardcore);
        }

        /**
         * Resets walk and fly speed to 0.1 and 0.05 when either is not finite, zero or less, or
         * above 1; valid speeds are left as they are.
         */
        private void sanitizeMovementSpeeds(ServerPlayer player) {
            float walking = player.getAbilities().getWalkingSpeed();
            float flying = player.getAbilities().getFlyingSpeed();
            boolean invalidWalking = !Float.isFinite(walking) || walking <= 0.0F || walking > 1.0F;
            boolean invalidFlying = !Float.isFinite(flying) || flying <= 0.0F || flying > 1.0F;
            if (!invalidWalking && !invalidFlying) {
                return;
            }

            player.getAbilities().setWalkingSpeed(0.1F);
            player.getAbilities().setFlyingSpeed(0.05F);
            player.onUpdateAbilities();
            debug("sanitizeMovementSpeeds -> " + player.getGameProfile().name());
        }

        /**
         * Appends one timestamped line to the session log, creating the folder when needed; a
         * write error is only logged at debug level so it never breaks the caller.
         */
        private void debug(String message) {
            String line = "[" + LocalDateTime.now().format(DEBUG_LOG_LINE_STAMP) + "] " + message + System.lineSeparator();
            try {
                Files.createDirectories(this.debugLogPath.getParent());
                Files.writeString(
                        this.debugLogPath,
                        line,
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND
                );
            } catch (IOException exception) {
                ChallengeLibraryMod.LOGGER.debug("Could not write challenge debug log {}", this.debugLogPath, exception);
            }
        }

        /**
         * Removes every completed criterion of the dragon advancement from all online players, so
         * a kill before this run does not count for the best time; players offline at the time
         * keep theirs.
         */
        private void revokeDragonAdvancement() {
            Identifier dragonAdvancementId = Identifier.parse("minecraft:end/kill_dragon");
            AdvancementHolder advancement = this.server.getAdvancements().get(dragonAdvancementId);
            if (advancement == null) {
                return;
            }

            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
                for (String criterion : progress.getCompletedCriteria()) {
                    player.getAdvancements().revoke(advancement, criterion);
                }
            }
        }

        /**
         * Sends the waiting selection with describe and start buttons and clears the target HUD.
         */
        private void sendIntro(ServerPlayer player) {
            if (this.selectedChallenges.contains(ChallengeType.NONE)) {
                return;
            }

            String key = this.selectedChallenges.size() > 1
                    ? "challenge-library.session.selected.plural"
                    : "challenge-library.session.selected";
            player.sendSystemMessage(Component.translatable(key, createColoredNamesWithButtons(this.selectedChallenges)).withStyle(ChatFormatting.WHITE));
            player.sendSystemMessage(createStartButton());
            ChallengeNetworking.sendFindItemTarget(player, Items.AIR);
        }

        /**
         * Chat message to every player; false means a system chat line, not the action bar.
         */
        private void broadcast(Component text) {
            this.server.getPlayerList().broadcastSystemMessage(text, false);
        }

        private void sendToPlayer(ServerPlayer player, Component text) {
            player.sendSystemMessage(text);
        }

        /**
         * Bold green button that runs "/challenge start".
         */
        private static MutableComponent createStartButton() {
            return Component.translatable("challenge-library.session.start_button").withStyle(style -> style
                    .withColor(ChatFormatting.GREEN)
                    .withBold(true)
                    .withClickEvent(new ClickEvent.RunCommand("/challenge start"))
                    .withHoverEvent(new HoverEvent.ShowText(Component.translatable("challenge-library.session.start_button_hover")))
            );
        }

        private static MutableComponent createContinueButton() {
            return Component.translatable("challenge-library.session.continue_button").withStyle(style -> style
                    .withColor(ChatFormatting.GREEN)
                    .withBold(true)
                    .withClickEvent(new ClickEvent.RunCommand("/challenge start"))
                    .withHoverEvent(new HoverEvent.ShowText(Component.translatable("challenge-library.session.continue_button_hover")))
            );
        }

        /**
         * Sends one player the started flag, selection, their control right, UHC failure, start
         * tick and random-mode flag.
         */
        private void syncChallengeState(ServerPlayer player) {
            ChallengeNetworking.sendChallengeState(
                    player,
                    this.started,
                    this.selectedChallenges,
                    isAllowed(player),
                    this.uhcFailed,
                    this.startWorldTick,
                    this.randomChallengesActive
            );
        }

        private void syncChallengeStateToAll() {
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                syncChallengeState(player);
            }
        }

        /**
         * Every 101 ticks or more, or on the first call, syncs all clients. During a running
         * find-item round it also re-sends the HUD. If the target's source can be seen to be gone,
         * it announces the loss and picks a new target.
         */
        private void syncChallengeStatePeriodically() {
            long worldTick = this.server.overworld().getGameTime();
            if (this.lastChallengeStateSyncTick < 0L || worldTick - this.lastChallengeStateSyncTick > 100L) {
                this.lastChallengeStateSyncTick = worldTick;
                syncChallengeStateToAll();
                if (this.started && this.selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)) {
                    broadcastFindItemTargetHud();
                    ServerLevel level = resolveTargetLevel();
                    if (level != null && this.currentFindItemTarget != Items.AIR && !isTargetItemStillPresent(level)) {
                        Item lostItem = this.currentFindItemTarget;
                        broadcast(Component.translatable(
                                        "challenge-library.find_item.target_lost",
                                        new ItemStack(lostItem).getHoverName())
                                .withStyle(ChatFormatting.RED));
                        // The new target restarts the round timer, so losing a target resets the
                        // remaining time.
                        pickNextFindItemTarget(level, false, null);
                    }
                }
            }
        }

        /**
         * Clears what every challenge left behind: slot markers, chunk mobs and tracking, the
         * find-item round, movement, gravity and cooldown state. Then every level's border is
         * reset to the full default size centered at 0, 0.
         */
        private void clearChallengeArtifacts() {
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                OneInventorySlotChallenge.clearLockedSlotMarkers(player);
            }
            clearNewChunkRandomMobState();
            clearFindItemOrDieState();
            clearDontStopMovingState();
            clearChangingGravityState();
            clearBlockCooldownState();

            for (ServerLevel level : this.server.getAllLevels()) {
                WorldBorder border = level.getWorldBorder();
                border.setCenter(0.0, 0.0);
                // 2.9999984E7 is the diameter given to every border here, centered at 0, 0, with
                // warning values of 5 blocks and 15 seconds.
                border.setSize(2.9999984E7);
                border.setWarningBlocks(5);
                border.setWarningTime(15);
            }
        }

        private void clearBlockCooldownState() {
            this.lastBlockPlacedTick.clear();
            this.pendingBlockPlacements.clear();
        }

        private void clearDontStopMovingState() {
            this.stationaryTicks.clear();
            this.lastPositions.clear();
        }

        /**
         * Starts the next gravity cycle fresh in the normal phase and removes levitation from
         * every online player.
         */
        private void clearChangingGravityState() {
            this.changingGravityLowGravity = false;
            this.changingGravityNextToggleTick = 0L;
            for (ServerPlayer player : this.server.getPlayerList().getPlayers()) {
                player.removeEffect(MobEffects.LEVITATION);
            }
        }

        /**
         * Switches between normal and low gravity each interval. Example: a 30 second interval
         * gives 600 ticks. In low gravity, players whose eyes are not in water or lava get
         * Levitation. Those in liquid up to the body are also pushed up at least 0.15 per tick.
         * Players with their eyes in fluid lose the effect.
         */
        private void enforceChangingGravityChallenge() {
            long worldTick = server.overworld().getGameTime();
            // The first call after a reset starts in normal gravity and sets the first switch one
            // interval later.
            if (changingGravityNextToggleTick <= 0L) {
                changingGravityLowGravity = false;
                changingGravityNextToggleTick = worldTick + changingGravityIntervalTicks;
                if (ChallengeLibraryConfig.isShowExtraInfoMessages()) {
                    broadcast(Component.translatable("challenge-library.changing_gravity.state.normal")
                            .withStyle(ChallengeType.CHANGING_GRAVITY.color()));
                }
            } else if (worldTick >= changingGravityNextToggleTick) {
                changingGravityLowGravity = !changingGravityLowGravity;
                changingGravityNextToggleTick = worldTick + changingGravityIntervalTicks;
                Component message = changingGravityLowGravity
                        ? Component.translatable("challenge-library.changing_gravity.state.up")
                        : Component.translatable("challenge-library.changing_gravity.state.normal");
                if (ChallengeLibraryConfig.isShowExtraInfoMessages()) {
                    broadcast(message.copy().withStyle(ChallengeType.CHANGING_GRAVITY.color()));
                }
            }

            if (changingGravityLowGravity) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // Eyes in a fluid remove levitation, so a fully submerged player is not
                    // lifted.
                    boolean eyesInFluid = player.isEyeInFluid(FluidTags.WATER) || player.isEyeInFluid(FluidTags.LAVA);
                    if (!eyesInFluid) {
                        player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 40, 0, true, false, false));
                        // Apply direct upward velocity so players in liquid also rise naturally.
                        if (player.isInWater() || player.isInLava()) {
                            Vec3 delta = player.getDeltaMovement();
                            player.setDeltaMovement(delta.x, Math.max(delta.y, 0.15), delta.z);
                            // hurtMarked makes the server send the new motion to the client.
                            player.hurtMarked = true;
                        }
                    } else {
                        player.removeEffect(MobEffects.LEVITATION);
                    }
                }
            } else {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    player.removeEffect(MobEffects.LEVITATION);
                }
            }
        }

        /**
         * Display name of the current target, as shown on its hover text.
         */
        private Component currentFindItemName() {
            return new ItemStack(currentFindItemTarget).getHoverName();
        }

        /**
         * Removes every tagged chunk mob in every level and resets chunk tracking, the mob bag and
         * the hint timers.
         */
        private void clearNewChunkRandomMobState() {
            discardTrackedChunkMobs();
            visitedChunks.clear();
            randomChunkMobBag.clear();
            activeChunkMobChallenge = null;
            lastChunkLockHintTick.clear();
            lastCannotLeaveHintTick.clear();
            cannotLeaveHintVisibleUntilTick.clear();
        }

        /**
         * Ends the round: target AIR, start tick zero, random flag cleared, HUD cleared. The
         * source fields stay but are not used while the target is AIR.
         */
        private void clearFindItemOrDieState() {
            currentFindItemTarget = Items.AIR;
            findItemRoundStartTick = 0L;
            randomFindItemRoundCompleted = false;
            clearFindItemTargetHud();
        }

        private void clearFindItemTargetHud() {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                ChallengeNetworking.sendFindItemTarget(player, Items.AIR);
            }
        }

        /**
         * Sends the current target to every client's HUD, or clears it when there is none.
         */
        private void broadcastFindItemTargetHud() {
            if (currentFindItemTarget == Items.AIR) {
                clearFindItemTargetHud();
                return;
            }

            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                ChallengeNetworking.sendFindItemTarget(player, currentFindItemTarget);
            }
        }

        /**
         * Sends one player the target only while a find-item round is running; otherwise clears
         * the HUD.
         */
        private void syncFindItemHud(ServerPlayer player) {
            if (started
                    && selectedChallenges.contains(ChallengeType.FIND_THE_ITEM_OR_DIE)
                    && currentFindItemTarget != Items.AIR) {
                ChallengeNetworking.sendFindItemTarget(player, currentFindItemTarget);
                return;
            }

            ChallengeNetworking.sendFindItemTarget(player, Items.AIR);
        }

        /**
         * Removes every mob carrying the chunk tag in every level, tracked or not.
         */
        private void discardTrackedChunkMobs() {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity instanceof Mob mob && mob.entityTags().contains(CHUNK_TARGET_MOB_TAG)) {
                        mob.discard();
                    }
                }
            }
        }

        /**
         * Removes tagged mobs other than the tracked one, for example those left from an earlier
         * lock or load.
         */
        private void cleanupOrphanedChunkMobs() {
            Set<Integer> activeMobIds = new HashSet<>();
            if (activeChunkMobChallenge != null) {
                activeMobIds.add(activeChunkMobChallenge.mobEntityId());
            }

            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (entity instanceof Mob mob
                            && mob.entityTags().contains(CHUNK_TARGET_MOB_TAG)
                            && !activeMobIds.contains(mob.getId())) {
                        mob.discard();
                    }
                }
            }
        }

        /**
         * Fills the session from the state file. Without a file, or with persistence off, it takes
         * the selection and random flag from config and stays stopped. An empty file resets to
         * NONE and saves. A file that fails to read or parse resets to NONE, logs a warning and
         * saves. Otherwise each stored field is restored, and unknown ids or bad values are
         * skipped or become null.
         */
        private void loadInternal() {
            if (!Files.exists(statePath) || !ChallengeLibraryConfig.isPersistDataAcrossRestart()) {
                // The set starts as NONE, so it is cleared before the config selection is added.
                selectedChallenges.clear();
                selectedChallenges.addAll(ChallengeLibraryConfig.getSelectedChallenges());
                started = false;
                randomChallengesActive = ChallengeLibraryConfig.isRandomChallengesActive();
                randomModeNextSwitchTick = -1L;
                randomModeWarningAnnouncedForSwitchTick = -1L;
                return;
            }

            try (Reader reader = Files.newBufferedReader(statePath, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, which takes the reset branch below.
                StoredState storedState = GSON.fromJson(reader, StoredState.class);
                if (storedState == null) {
                    selectedChallenges.clear();
                    selectedChallenges.add(ChallengeType.NONE);
                    started = false;
                    randomChallengesActive = false;
                    randomModeNextSwitchTick = -1L;
                    randomModeWarningAnnouncedForSwitchTick = -1L;
                    startWorldTick = 0L;
                    save();
                    return;
                }
                selectedChallenges.clear();
                // Prefer the multi-select field; fall back to the single-select field
                if (storedState.selectedChallenges() != null) {
                    for (String id : storedState.selectedChallenges()) {
                        ChallengeType type = ChallengeType.fromId(id);
                        if (type != null) {
                            selectedChallenges.add(type);
                        }
                    }
                } else if (storedState.selectedChallenge() != null) {
                    ChallengeType type = ChallengeType.fromId(storedState.selectedChallenge());
                    if (type != null) {
                        selectedChallenges.add(type);
                    }
                }
                // A list with no known ids falls back to NONE so the set is never empty.
                if (selectedChallenges.isEmpty()) {
                    selectedChallenges.add(ChallengeType.NONE);
                }
                started = storedState.started();
                uhcFailed = storedState.uhcFailed();
                startWorldTick = storedState.startWorldTick();

                blockDropMap.clear();
                if (storedState.blockDropMap() != null) {
                    blockDropMap.putAll(storedState.blockDropMap());
                }

                mobDropMap.clear();
                if (storedState.mobDropMap() != null) {
                    mobDropMap.putAll(storedState.mobDropMap());
                }

                currentFindItemTarget = Items.AIR;
                if (storedState.currentFindItemTarget() != null) {
                    currentFindItemTarget = BuiltInRegistries.ITEM.getOptional(Identifier.parse(storedState.currentFindItemTarget()))
                            .orElse(Items.AIR);
                }
                findItemRoundStartTick = storedState.findItemRoundStartTick();

                recentFindItemTargets.clear();
                if (storedState.recentFindItemTargets() != null) {
                    for (String id : storedState.recentFindItemTargets()) {
                        Item item = BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).orElse(Items.AIR);
                        if (item != Items.AIR) {
                            recentFindItemTargets.add(item);
                        }
                    }
                }

                visitedChunks.clear();
                if (storedState.visitedChunks() != null) {
                    visitedChunks.addAll(storedState.visitedChunks());
                }

                activeChunkMobChallenge = storedState.activeChunkMobChallenge();
                higherLevelBorderCenterX = storedState.higherLevelBorderCenterX();
                higherLevelBorderCenterZ = storedState.higherLevelBorderCenterZ();
                higherLevelBorderCenterInitialized = storedState.higherLevelBorderCenterInitialized();
                boolean loadedRandomActive = storedState.randomChallengesActive();
                // A saved NONE selection with a switch tick above zero is read as random mode
                // still active, so the next tick picks a challenge.
                if (!loadedRandomActive && storedState.randomModeNextSwitchTick() > 0L
                        && selectedChallenges.contains(ChallengeType.NONE)) {
                    // NONE with a pending switch timer counts as active Random Mode.
                    loadedRandomActive = true;
                }
                randomChallengesActive = loadedRandomActive;
                randomModeNextSwitchTick = storedState.randomModeNextSwitchTick();
                randomModeWarningAnnouncedForSwitchTick = -1L;

                escapedNetherPlayers.clear();
                if (storedState.escapedNetherPlayers() != null) {
                    // UUID strings that do not parse are skipped, and the rest are kept.
                    for (String uuidStr : storedState.escapedNetherPlayers()) {
                        try {
                            escapedNetherPlayers.add(UUID.fromString(uuidStr));
                        } catch (Exception ignored) {
                        }
                    }
                }

                // Restore find-item target position
                if (storedState.findItemTargetPosSet()) {
                    // The position is used only when the stored flag says it was set, since a real
                    // position can be 0, 0, 0.
                    findItemTargetPos = new BlockPos(
                            storedState.findItemTargetX(),
                            storedState.findItemTargetY(),
                            storedState.findItemTargetZ()
                    );
                } else {
                    findItemTargetPos = null;
                }
                if (storedState.findItemTargetSource() != null) {
                    try {
                        findItemTargetSource = SourceType.valueOf(storedState.findItemTargetSource());
                    } catch (Exception ignored) {
                        findItemTargetSource = null;
                    }
                } else {
                    findItemTargetSource = null;
                }
                if (storedState.findItemTargetEntityId() != null) {
                    try {
                        findItemTargetEntityId = UUID.fromString(storedState.findItemTargetEntityId());
                    } catch (Exception ignored) {
                        findItemTargetEntityId = null;
                    }
                } else {
                    findItemTargetEntityId = null;
                }
                if (storedState.findItemTargetDimension() != null) {
                    try {
                        findItemTargetDimension = ResourceKey.create(
                                Registries.DIMENSION,
                                Identifier.parse(storedState.findItemTargetDimension())
                        );
                    } catch (Exception ignored) {
                        findItemTargetDimension = null;
                    }
                } else {
                    findItemTargetDimension = null;
                }
            } catch (IOException | JsonSyntaxException exception) {
                // The broken file is overwritten by the save below.
                ChallengeLibraryMod.LOGGER.warn("Could not load challenge state, resetting.", exception);
                selectedChallenges.clear();
                selectedChallenges.add(ChallengeType.NONE);
                started = false;
                randomChallengesActive = false;
                randomModeNextSwitchTick = -1L;
                randomModeWarningAnnouncedForSwitchTick = -1L;
                startWorldTick = 0L;
                save();
            }
        }

        /**
         * Name of the first real challenge in the set, or NONE's name when there is none.
         */
        private Component currentRandomChallengeName() {
            ChallengeType current = selectedChallenges.stream()
                    .filter(type -> type != ChallengeType.NONE)
                    .findFirst()
                    .orElse(ChallengeType.NONE);
            return current.displayNameComponent();
        }

        /**
         * Writes the whole state as pretty JSON when persistence is on; errors are logged and the
         * session goes on. The first selected id is also written in the older single-challenge
         * field so the field loadInternal falls back to is always filled.
         */
        public void save() {
            if (!ChallengeLibraryConfig.isPersistDataAcrossRestart()) {
                return;
            }

            try {
                Files.createDirectories(statePath.getParent());
                try (Writer writer = Files.newBufferedWriter(statePath, StandardCharsets.UTF_8)) {
                    List<String> recentItems = recentFindItemTargets.stream()
                            .map(item -> BuiltInRegistries.ITEM.getKey(item).toString())
                            .toList();
                    // AIR is written as its own id when there is no target, and loads back as AIR.
                    String findItemTargetId = BuiltInRegistries.ITEM.getKey(currentFindItemTarget).toString();
                    boolean posSet = findItemTargetPos != null;
                    // An unset position is written as 0, 0, 0 with the set flag false.
                    int targetX = posSet ? findItemTargetPos.getX() : 0;
                    int targetY = posSet ? findItemTargetPos.getY() : 0;
                    int targetZ = posSet ? findItemTargetPos.getZ() : 0;
                    String targetSource = findItemTargetSource != null ? findItemTargetSource.name() : null;
                    String targetEntityId = findItemTargetEntityId != null ? findItemTargetEntityId.toString() : null;
                    String targetDim = dimensionKeyToString(findItemTargetDimension);
                    StoredState storedState = new StoredState(
                            selectedChallenges.stream().findFirst().orElse(ChallengeType.NONE).id(),
                            selectedChallenges.stream().map(ChallengeType::id).toList(),
                            started,
                            uhcFailed,
                            startWorldTick,
                            blockDropMap,
                            mobDropMap,
                            findItemTargetId,
                            findItemRoundStartTick,
                            recentItems,
                            new ArrayList<>(visitedChunks),
                            activeChunkMobChallenge,
                            higherLevelBorderCenterX,
                            higherLevelBorderCenterZ,
                            higherLevelBorderCenterInitialized,
                            randomChallengesActive,
                            randomModeNextSwitchTick,
                            escapedNetherPlayers.stream().map(UUID::toString).toList(),
                            targetX, targetY, targetZ, posSet,
                            targetSource, targetEntityId, targetDim
                    );
                    GSON.toJson(storedState, writer);
                }
            } catch (IOException exception) {
                ChallengeLibraryMod.LOGGER.error("Could not save challenge state: {}", statePath, exception);
            }
        }

        /**
         * Stops a running random-mode run at shutdown so the saved state is paused; a join can
         * then resume it.
         */
        private void onServerStoppingInternal() {
            if (randomChallengesActive && started) {
                started = false;
            }
        }

        /**
         * Shows the teleport title and schedules the nether move 5 ticks later, carried out by
         * tickPendingNetherTeleports. A player already waiting is left unchanged, so calling this
         * twice schedules only one move.
         */
        private void teleportToNether(ServerPlayer player) {
            UUID playerId = player.getUUID();
            if (pendingNetherTeleportAtTick.containsKey(playerId)) {
                return;
            }
            // Send title to the joining player before they enter the nether
            player.connection.send(new ClientboundSetTitlesAnimationPacket(0, 8, 2));
            // Title timing is 0 ticks fade in, 8 ticks shown and 2 ticks fade out.
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("challenge-library.nether_start.teleporting.title")
                            .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD)
            ));
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable("challenge-library.nether_start.teleporting.subtitle")
                            .withStyle(ChatFormatting.GRAY)
            ));
            long now = server.overworld().getGameTime();
            pendingNetherTeleportAtTick.put(playerId, now + 5L);
        }

        /**
         * Moves a player to the nether. The spot is near another nether player if there is one;
         * else near the border center when the border and Nether Start are combined and a center
         * exists; else a newly made safe spawn. That spawn then becomes the border center in the
         * combined case. It plays the portal sound, keeps the chunk loaded, grants grace and
         * clears the title. With no nether level nothing happens.
         */
        private void doTeleportToNetherNow(ServerPlayer player) {
            ServerLevel nether = server.getLevel(Level.NETHER);
            if (nether == null) {
                return;
            }
            // Combo mode: Higher Level Bigger Border + Nether Start → spawn around the shared border center
            boolean netherBorderMode = selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)
                    && selectedChallenges.contains(ChallengeType.NETHER_START);

            // Find any other player already in the nether to spawn near
            BlockPos netherAnchor = findNetherSpawnAnchor(player);
            BlockPos spawnPos;
            if (netherAnchor != null) {
                spawnPos = findSafeNetherSpawnNear(nether, netherAnchor.getX(), netherAnchor.getZ());
            } else if (netherBorderMode && higherLevelBorderCenterInitialized) {
                // The center is rounded down to a block column before searching.
                spawnPos = findSafeNetherSpawnNear(nether, Mth.floor(higherLevelBorderCenterX), Mth.floor(higherLevelBorderCenterZ));
            } else {
                spawnPos = generateSafeNetherSpawn(nether);
                if (netherBorderMode && !higherLevelBorderCenterInitialized) {
                    higherLevelBorderCenterX = spawnPos.getX();
                    higherLevelBorderCenterZ = spawnPos.getZ();
                    higherLevelBorderCenterInitialized = true;
                    save();
                }
            }
            // The player arrives on the center of the spawn block, looking straight ahead.
            player.teleport(new TeleportTransition(nether,
                    Vec3.atBottomCenterOf(spawnPos),
                    Vec3.ZERO,
                    0.0f,
                    0.0f,
                    TeleportTransition.PLAY_PORTAL_SOUND.then(TeleportTransition.PLACE_PORTAL_TICKET)));
            grantTeleportGrace(player, DONT_STOP_MOVING_TELEPORT_GRACE_TICKS, FIND_ITEM_TIMER_TELEPORT_GRACE_TICKS);
            player.connection.send(new ClientboundClearTitlesPacket(false));
        }

        /**
         * Finds the block position of another nether player to use as a spawn anchor.
         * Returns null if no other player is currently in the nether.
         */
        private BlockPos findNetherSpawnAnchor(ServerPlayer joiningPlayer) {
            // The first other player in the nether, in list order, is used.
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                if (other == joiningPlayer || other.isRemoved()) {
                    continue;
                }
                if (other.level().dimension() == Level.NETHER) {
                    return other.blockPosition();
                }
            }
            return null;
        }

        /**
         * Finds a safe nether spawn near the given x/z, scanning upward along a ring of offsets.
         * Falls back to generateSafeNetherSpawn if no safe spot is found nearby.
         */
        private BlockPos findSafeNetherSpawnNear(ServerLevel nether, int centerX, int centerZ) {
            // Looks around a column for an air gap two blocks high above a solid block with no
            // fluid. The offsets run from -10 to 10 in steps of 2, giving 121 columns, each
            // checked from y 32 up to 99. If none is found, generateSafeNetherSpawn makes one.
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // Search a small ring around the anchor: offsets 0,2,-2,4,-4,6,-6,8,-8,10,-10
            int[] ring = {0, 2, -2, 4, -4, 6, -6, 8, -8, 10, -10};
            for (int dx : ring) {
                for (int dz : ring) {
                    int x = centerX + dx;
                    int z = centerZ + dz;
                    for (int y = 32; y < 100; y++) {
                        pos.set(x, y, z);
                        if (nether.getBlockState(pos).isAir()
                                && nether.getBlockState(pos.above()).isAir()
                                && !nether.getBlockState(pos.below()).isAir()
                                && nether.getFluidState(pos.below()).isEmpty()) {
                            return pos.immutable();
                        }
                    }
                }
            }
            // Fallback: general safe spawn in the nether
            return generateSafeNetherSpawn(nether);
        }

        /**
         * Moves a player to a safe spot near another player, preferring one in the same dimension;
         * nothing happens when there is no other player or no safe spot.
         */
        private void spawnNearAnotherPlayer(ServerPlayer player) {
            if (player == null || player.isRemoved()) {
                return;
            }

            ServerPlayer anchor = findSpawnAnchorPlayer(player);
            if (anchor == null) {
                return;
            }

            ServerLevel targetLevel = anchor.level();
            // The search follows the anchor's level, so the player can change dimension here.
            BlockPos targetPos = findSafeSpawnNearAnchor(targetLevel, anchor.blockPosition());
            if (targetPos == null) {
                return;
            }

            player.teleport(new TeleportTransition(
                    targetLevel,
                    Vec3.atBottomCenterOf(targetPos),
                    Vec3.ZERO,
                    player.getYRot(),
                    player.getXRot(),
                    TeleportTransition.DO_NOTHING
            ));
            grantTeleportGrace(player, DONT_STOP_MOVING_TELEPORT_GRACE_TICKS, FIND_ITEM_TIMER_TELEPORT_GRACE_TICKS);
        }

        // Keeps players in the same dimension they died in when respawning.
        private void restoreRespawnedPlayerToDeathDimension(ServerPlayer oldPlayer, ServerPlayer newPlayer) {
            // Teleports a respawned player back to where they died: first from the stored
            // snapshot, removed as it is used; else from the old player object's level and
            // position. Grace is granted either way.
            if (newPlayer == null) {
                return;
            }

            DeathSnapshot snapshot = lastDeathSnapshots.remove(newPlayer.getUUID());
            if (snapshot != null) {
                ServerLevel deathLevel = server.getLevel(snapshot.dimension());
                if (deathLevel != null) {
                    newPlayer.teleport(new TeleportTransition(
                            deathLevel,
                            snapshot.position(),
                            Vec3.ZERO,
                            snapshot.yaw(),
                            snapshot.pitch(),
                            TeleportTransition.DO_NOTHING
                    ));
                    // Give respawning players both timer grace and movement grace.
                    grantTeleportGrace(newPlayer, DONT_STOP_MOVING_TELEPORT_GRACE_TICKS, FIND_ITEM_TIMER_TELEPORT_GRACE_TICKS);
                    return;
                }
            }

            if (oldPlayer == null || oldPlayer.level() == null) {
                return;
            }

            ServerLevel deathLevel = server.getLevel(oldPlayer.level().dimension());
            if (deathLevel == null) {
                return;
            }

            newPlayer.teleport(new TeleportTransition(
                    deathLevel,
                    oldPlayer.position(),
                    Vec3.ZERO,
                    oldPlayer.getYRot(),
                    oldPlayer.getXRot(),
                    TeleportTransition.DO_NOTHING
            ));
            grantTeleportGrace(newPlayer, DONT_STOP_MOVING_TELEPORT_GRACE_TICKS, FIND_ITEM_TIMER_TELEPORT_GRACE_TICKS);
        }

        // Grants movement grace and timer grace after a teleport; the timer grace also shifts the run start.
        private void grantTeleportGrace(ServerPlayer player, long dontStopMovingGraceTicks, long timerGraceTicks) {
            // Gives a player movement grace and pushes the shared find-item deadline forward.
            // Movement grace is kept only under Nether Start; otherwise it is zero. merge keeps
            // the later of the old and new deadlines. During a running run the start tick also
            // moves forward by the timer grace. Example: a 40 tick grace at tick 1000 moves a
            // start tick of 500 to 540, so the shown elapsed time leaves out the teleport.
            if (player == null) {
                return;
            }

            if (!selectedChallenges.contains(ChallengeType.NETHER_START)) {
                dontStopMovingGraceTicks = 0L;
            }

            long now = server.overworld().getGameTime();
            long dontStopMovingUntil = now + Math.max(0L, dontStopMovingGraceTicks);
            long timerUntil = now + Math.max(0L, timerGraceTicks);

            dontStopMovingGraceUntilTick.merge(player.getUUID(), dontStopMovingUntil, Math::max);
            findItemTimerGraceUntilTick = Math.max(findItemTimerGraceUntilTick, timerUntil);
            // The start tick moves only for a real running run that has a start tick.
            if (timerGraceTicks > 0L && started && !selectedChallenges.contains(ChallengeType.NONE) && startWorldTick > 0L) {
                startWorldTick += timerGraceTicks;
                syncChallengeStateToAll();
            }
        }

        /**
         * Chooses another online player to spawn near: the first in the same dimension, else the
         * first other player at all, else null.
         */
        private ServerPlayer findSpawnAnchorPlayer(ServerPlayer joiningPlayer) {
            List<ServerPlayer> players = server.getPlayerList().getPlayers();

            ServerPlayer sameDimensionAnchor = null;
            ServerPlayer fallbackAnchor = null;

            for (ServerPlayer candidate : players) {
                if (candidate == joiningPlayer || candidate.isRemoved()) {
                    continue;
                }

                if (fallbackAnchor == null) {
                    fallbackAnchor = candidate;
                }

                if (candidate.level().dimension() == joiningPlayer.level().dimension()) {
                    sameDimensionAnchor = candidate;
                    break;
                }
            }

            return sameDimensionAnchor != null ? sameDimensionAnchor : fallbackAnchor;
        }

        private BlockPos findSafeSpawnNearAnchor(ServerLevel level, BlockPos anchorPos) {
            // The offsets run from -8 to 8 in steps of 2, giving 81 columns checked in order; the
            // first safe one wins.
            int[] offsets = new int[]{0, 2, -2, 4, -4, 6, -6, 8, -8};
            for (int dx : offsets) {
                for (int dz : offsets) {
                    int x = anchorPos.getX() + dx;
                    int z = anchorPos.getZ() + dz;
                    BlockPos feet = findSafeStandingPos(level, x, z);
                    if (feet != null) {
                        return feet;
                    }
                }
            }

            return null;
        }

        /**
         * Looks for a safe spot for the feet in one column, from 3 below to 3 above the surface
         * and within the level's limits. Example: surface 70 checks y 67 to 73. If none is found,
         * it tries the surface block, or the one above it when the surface is not air, and returns
         * null when that is not safe either.
         */
        private BlockPos findSafeStandingPos(ServerLevel level, int x, int z) {
            BlockPos surface = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, level.getMinY(), z));
            int startY = Math.max(level.getMinY() + 1, surface.getY() - 3);
            int endY = Math.min(level.getMaxY() - 2, surface.getY() + 3);

            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int y = startY; y <= endY; y++) {
                pos.set(x, y, z);
                if (isSafeFeetPosition(level, pos)) {
                    return pos.immutable();
                }
            }

            BlockPos fallback = surface;
            if (!level.getBlockState(fallback).isAir()) {
                fallback = fallback.above();
            }

            return isSafeFeetPosition(level, fallback) ? fallback : null;
        }

        /**
         * Safe means two air blocks with no fluid for feet and head, above a block that is not air
         * and holds no fluid.
         */
        private boolean isSafeFeetPosition(ServerLevel level, BlockPos feet) {
            if (!level.getBlockState(feet).isAir() || !level.getBlockState(feet.above()).isAir()) {
                return false;
            }

            if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.above()).isEmpty()) {
                return false;
            }

            BlockPos below = feet.below();
            return !level.getBlockState(below).isAir() && level.getFluidState(below).isEmpty();
        }

        /**
         * Picks a spawn point in the nether and makes it usable: places obsidian
         * below when that block is air or a fluid source, and clears the feet and
         * head blocks.
         *
         * @return The spawn position in the nether.
         */
        public BlockPos generateSafeNetherSpawn(ServerLevel nether) {
            // Find a partially safe air position
            BlockPos spawnPos = findSafeNetherSpawn(nether);

            // Ensure the block below is solid
            if (nether.getBlockState(spawnPos.below()).isAir() || nether.getFluidState(spawnPos.below()).isSource()) {
                // A missing or liquid floor becomes obsidian, so the player has something to stand
                // on.
                nether.setBlockAndUpdate(spawnPos.below(), Blocks.OBSIDIAN.defaultBlockState());
            }

            // Ensure there is no solid block inside the spawn position or above
            if (!nether.getBlockState(spawnPos).isAir()) {
                // Feet and head blocks are set to air, so the fallback spot from
                // findSafeNetherSpawn can be used too.
                nether.setBlockAndUpdate(spawnPos, Blocks.AIR.defaultBlockState());
            }

            if (!nether.getBlockState(spawnPos.above()).isAir()) {
                nether.setBlockAndUpdate(spawnPos.above(), Blocks.AIR.defaultBlockState());
            }

            return spawnPos;
        }

        /**
         * Searches a random chunk near the origin of the nether for a two-block
         * air gap above a solid, fluid-free block, trying 20 random columns
         * between y 32 and 99.
         *
         * @return The found position, or the chunk centre at y 64 if none was found.
         */
        private BlockPos findSafeNetherSpawn(ServerLevel nether) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            // The random value from -100 to 99 is shifted right by 4 after the subtraction, which
            // gives a chunk from -7 to 6 on each axis.
            int chunkX = nether.getRandom().nextInt(200) - 100 >> 4;
            int chunkZ = nether.getRandom().nextInt(200) - 100 >> 4;

            // Loads the chunk so the block reads below see real terrain.
            nether.getChunk(chunkX, chunkZ);

            for (int attempt = 0; attempt < 20; attempt++) {
                // Each of the 20 tries uses a random column in the chosen chunk.
                int x = (chunkX << 4) + nether.getRandom().nextInt(16);
                int z = (chunkZ << 4) + nether.getRandom().nextInt(16);

                for (int y = 32; y < 100; y++) {
                    pos.set(x, y, z);

                    if (nether.getBlockState(pos).isAir() && nether.getBlockState(pos.above()).isAir()) {
                        if (!nether.getBlockState(pos.below()).isAir() && nether.getFluidState(pos.below()).isEmpty()) {
                            return pos.immutable();
                        }
                    }
                }
            }

            // Failsafe return spot
            return new BlockPos((chunkX << 4) + 8, 64, (chunkZ << 4) + 8);
        }

        /**
         * Formats as minutes and seconds; minutes can go past 59. Example: 125 gives "02:05" and
         * 3725 gives "62:05".
         */
        private static String formatSeconds(long totalSeconds) {
            long minutes = totalSeconds / 60L;
            long seconds = totalSeconds % 60L;
            return String.format("%02d:%02d", minutes, seconds);
        }

        /**
         * Chooses a time format by name. Example for 3725 seconds: "HH_MM_SS" gives "01:02:05",
         * "WORDS" gives "1h, 2min, 05s", and any other name gives "62:05". Below an hour, WORDS
         * gives a form such as "2min, 05s".
         */
        private static String formatSecondsForMode(long totalSeconds, String mode) {
            if ("HH_MM_SS".equals(mode)) {
                long seconds = totalSeconds % 60L;
                long minutes = (totalSeconds / 60L) % 60L;
                long hours = totalSeconds / 3600L;
                return String.format("%02d:%02d:%02d", hours, minutes, seconds);
            }
            if ("WORDS".equals(mode)) {
                long seconds = totalSeconds % 60L;
                long minutes = (totalSeconds / 60L) % 60L;
                long hours = totalSeconds / 3600L;
                if (hours > 0L) {
                    return String.format("%dh, %dmin, %02ds", hours, minutes, seconds);
                }
                return String.format("%dmin, %02ds", totalSeconds / 60L, seconds);
            }
            return formatSeconds(totalSeconds);
        }

        /**
         * Turns a dimension key into its id string: fixed strings for the three standard
         * dimensions, otherwise the part after the last slash in the key's text form, and null
         * when that form does not match.
         */
        private static String dimensionKeyToString(ResourceKey<Level> key) {
            if (key == null) {
                return null;
            }
            if (key == Level.OVERWORLD) {
                return "minecraft:overworld";
            }
            if (key == Level.NETHER) {
                return "minecraft:the_nether";
            }
            if (key == Level.END) {
                return "minecraft:the_end";
            }

            // Fallback for custom dimensions: parse the location from the key representation
            String raw = key.toString(); // e.g. ResourceKey[minecraft:dimension / minecraft:overworld]
            int slash = raw.lastIndexOf('/');
            if (slash >= 0 && raw.endsWith("]")) {
                return raw.substring(slash + 1, raw.length() - 1).trim();
            }

            return null;
        }

        private static long minutesToTicks(int minutes) {
            // 20 ticks per second, so 1200 ticks per minute. The long factor keeps large inputs from
            // overflowing int.
            return 1200L * minutes;
        }

        /**
         * 20 ticks per second; for example 30 seconds gives 600 ticks.
         */
        private static long secondsToTicks(int seconds) {
            return 20L * seconds;
        }

        /**
         * Saves a best time once per run when any online player has the dragon advancement. The
         * time is whole seconds since the start tick. Runs under 10 seconds are ignored, and the
         * next player is checked. A time is stored, with the selection and death count, when there
         * is none yet or it beats the old one. The run is marked saved whether or not it was a
         * record.
         */
        private void trySaveBestTimeOnDragonKill() {
            if (!started || bestTimeSavedForCurrentRun || startWorldTick <= 0L) {
                return;
            }

            Identifier dragonAdvancementId = Identifier.parse("minecraft:end/kill_dragon");

            AdvancementHolder advancement = server.getAdvancements().get(dragonAdvancementId);
            if (advancement == null) {
                return;
            }

            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (!player.getAdvancements().getOrStartProgress(advancement).isDone()) {
                    continue;
                }

                // Example: 72,000 ticks since the start tick is 3600 seconds, shown as "01:00:00".
                long elapsedSeconds = Math.max(0L, (server.overworld().getGameTime() - startWorldTick) / 20L);
                if (elapsedSeconds < 10L) {
                    continue;
                }
                long best = ChallengeLibraryConfig.getBestTimeSeconds();
                if (best < 0L || elapsedSeconds < best) {
                    ChallengeLibraryConfig.setBestTimeSeconds(elapsedSeconds);
                    // Store compact details and append a history entry.
                    ChallengeLibraryConfig.setBestTimeDetails(selectedChallenges, runDeaths);
                    ChallengeLibraryConfig.addBestTimeEntry(elapsedSeconds, selectedChallenges, runDeaths);
                    broadcast(Component.translatable(
                            "challenge-library.best_time.saved",
                            formatSecondsForMode(elapsedSeconds, "HH_MM_SS")
                    ).withStyle(ChatFormatting.GOLD));
                }

                // Set even when the time was not a record, so only the first completion of a run
                // is judged.
                bestTimeSavedForCurrentRun = true;
                return;
            }
        }

    }

    /**
     * Speeds saved before the freeze zeroes them.
     */
    private record MovementSpeed(float walking, float flying) {
    }

    /**
     * The locked chunk, the runtime id of its mob and the mob's type id; written as part of the
     * state file.
     */
    private record ActiveChunkMobChallenge(int chunkX, int chunkZ, int mobEntityId, String entityTypeId) {
    }

    /**
     * Shared Gson with pretty printing; the record component names become the JSON keys.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String STATE_FILE = "challenge-library-state.json";
    private static final DateTimeFormatter DEBUG_LOG_FILE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final DateTimeFormatter DEBUG_LOG_LINE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Scoreboard tag that marks chunk challenge mobs so they can be found in any level.
     */
    private static final String CHUNK_TARGET_MOB_TAG = "challenge_library_chunk_target_mob";
    /**
     * Damage type used when Don't Stop Moving kills a player.
     */
    private static final ResourceKey<DamageType> STOPPED_MOVING_DAMAGE_TYPE =
            ResourceKey.create(
                    Registries.DAMAGE_TYPE,
                    Identifier.parse("challenge-library:stopped_moving")
            );

    /**
     * Damage type used to kill players who fail a find-item round.
     */
    private static final ResourceKey<DamageType> FAILED_TO_FIND_ITEM_DAMAGE_TYPE = ResourceKey.create(
            Registries.DAMAGE_TYPE,
            Identifier.parse("challenge-library:failed_to_find_item")
    );
    /**
     * Sessions by server object identity.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new IdentityHashMap<>();

    /**
     * Built once when the class loads: every registered entity type that can be summoned, except
     * the ender dragon.
     */
    private static final List<EntityType<?>> RANDOM_CHUNK_MOB_POOL = BuiltInRegistries.ENTITY_TYPE.stream()
            .filter(type -> type != EntityTypes.ENDER_DRAGON)
            .filter(EntityType::canSummon)
            .toList();

    /** Items treated as not obtainable in regular survival. */
    private static final Set<Item> NON_SURVIVAL_ITEMS = Set.of(
            Items.AIR,
            Items.BARRIER,
            Items.LIGHT,
            Items.COMMAND_BLOCK,
            Items.CHAIN_COMMAND_BLOCK,
            Items.REPEATING_COMMAND_BLOCK,
            Items.STRUCTURE_BLOCK,
            Items.STRUCTURE_VOID,
            Items.JIGSAW,
            Items.DEBUG_STICK,
            Items.KNOWLEDGE_BOOK,
            Items.BEDROCK,
            Items.SPAWNER,
            Items.REINFORCED_DEEPSLATE,
            Items.END_PORTAL_FRAME,
            Items.PETRIFIED_OAK_SLAB,
            Items.BUNDLE,
            Items.TRIAL_KEY,
            Items.OMINOUS_TRIAL_KEY,
            Items.FARMLAND,
            Items.DIRT_PATH,
            Items.BAMBOO,
            Items.PLAYER_HEAD,
            Items.ZOMBIE_HEAD,
            Items.CREEPER_HEAD,
            Items.SKELETON_SKULL,
            Items.WITHER_SKELETON_SKULL,
            Items.PIGLIN_HEAD,
            Items.TALL_GRASS,
            Items.SHORT_GRASS,
            Items.FERN,
            Items.LARGE_FERN,
            Items.DRAGON_HEAD
    );

    /** Nether and End items excluded in the overworld. */
    private static final Set<Item> OVERWORLD_EXCLUDED_ITEMS = Set.of(
            Items.NETHERRACK,
            Items.NETHER_BRICKS,
            Items.NETHER_BRICK,
            Items.NETHER_WART,
            Items.NETHER_QUARTZ_ORE,
            Items.QUARTZ,
            Items.QUARTZ_BLOCK,
            Items.SOUL_SAND,
            Items.SOUL_SOIL,
            Items.ANCIENT_DEBRIS,
            Items.CRIMSON_NYLIUM,
            Items.WARPED_NYLIUM,
            Items.BLACKSTONE,
            Items.BASALT,
            Items.GLOWSTONE,
            Items.BLAZE_ROD,
            Items.GHAST_TEAR,
            Items.MAGMA_CREAM,
            Items.ENDER_CHEST,
            Items.END_STONE,
            Items.END_STONE_BRICKS,
            Items.CHORUS_FRUIT,
            Items.POPPED_CHORUS_FRUIT,
            Items.PURPUR_BLOCK,
            Items.PURPUR_PILLAR,
            Items.ELYTRA,
            Items.SHULKER_SHELL,
            Items.DRAGON_BREATH,
            Items.DRAGON_EGG,
            Items.NETHERITE_SCRAP,
            Items.NETHERITE_INGOT,
            Items.NETHERITE_UPGRADE_SMITHING_TEMPLATE
    );

    /** Items treated as Nether-only. */
    private static final Set<Item> NETHER_ONLY_ITEMS = Set.of(
            Items.NETHERRACK,
            Items.NETHER_BRICKS,
            Items.NETHER_BRICK,
            Items.NETHER_WART,
            Items.NETHER_QUARTZ_ORE,
            Items.QUARTZ,
            Items.QUARTZ_BLOCK,
            Items.SOUL_SAND,
            Items.SOUL_SOIL,
            Items.ANCIENT_DEBRIS,
            Items.CRIMSON_NYLIUM,
            Items.WARPED_NYLIUM,
            Items.BLACKSTONE,
            Items.BASALT,
            Items.GLOWSTONE,
            Items.BLAZE_ROD,
            Items.GHAST_TEAR,
            Items.MAGMA_CREAM,
            Items.NETHERITE_SCRAP,
            Items.GILDED_BLACKSTONE,
            Items.NETHER_GOLD_ORE,
            Items.SHROOMLIGHT,
            Items.WARPED_FUNGUS,
            Items.CRIMSON_FUNGUS,
            Items.WEEPING_VINES,
            Items.TWISTING_VINES,
            Items.MAGMA_BLOCK,
            Items.BONE_BLOCK,
            Items.OBSIDIAN,
            Items.CRYING_OBSIDIAN,
            Items.GOLD_NUGGET,
            Items.GOLD_INGOT,
            Items.PIGLIN_BANNER_PATTERN
    );

    /** Items treated as End-only. */
    private static final Set<Item> END_ONLY_ITEMS = Set.of(
            Items.END_STONE,
            Items.END_STONE_BRICKS,
            Items.CHORUS_FRUIT,
            Items.POPPED_CHORUS_FRUIT,
            Items.PURPUR_BLOCK,
            Items.PURPUR_PILLAR,
            Items.PURPUR_STAIRS,
            Items.ELYTRA,
            Items.SHULKER_SHELL,
            Items.DRAGON_BREATH,
            Items.END_ROD,
            Items.CHORUS_FLOWER
    );

    /** Nether wood items and sticks used as targets for a Nether start. */
    private static final Set<Item> NETHER_START_WOOD_TARGETS = Set.of(
            Items.CRIMSON_STEM,
            Items.WARPED_STEM,
            Items.STRIPPED_CRIMSON_STEM,
            Items.STRIPPED_WARPED_STEM,
            Items.CRIMSON_HYPHAE,
            Items.WARPED_HYPHAE,
            Items.STRIPPED_CRIMSON_HYPHAE,
            Items.STRIPPED_WARPED_HYPHAE,
            Items.CRIMSON_PLANKS,
            Items.WARPED_PLANKS,
            Items.STICK
    );

    /** Pickaxes and axes used as targets for a Nether start. */
    private static final Set<Item> NETHER_START_TOOL_TARGETS = Set.of(
            Items.WOODEN_PICKAXE,
            Items.STONE_PICKAXE,
            Items.IRON_PICKAXE,
            Items.GOLDEN_PICKAXE,
            Items.DIAMOND_PICKAXE,
            Items.NETHERITE_PICKAXE,
            Items.WOODEN_AXE,
            Items.STONE_AXE,
            Items.IRON_AXE,
            Items.GOLDEN_AXE,
            Items.DIAMOND_AXE,
            Items.NETHERITE_AXE
    );

    /**
     * One possible find-item target: the item, where it was seen, the kind of source, the entity
     * UUID for mob and item sources, and the dimension.
     */
    public record TargetItemCandidate(Item item, BlockPos pos, SourceType sourceType, UUID entityId, ResourceKey<Level> dimension) {}

    /**
     * JSON form of the session state. Missing fields read as null or zero, so older files load
     * with empty maps, no target and an unset border center.
     */
    private record StoredState(
            String selectedChallenge,
            List<String> selectedChallenges,
            boolean started,
            boolean uhcFailed,
            long startWorldTick,
            Map<String, String> blockDropMap,
            Map<String, String> mobDropMap,
            String currentFindItemTarget,
            long findItemRoundStartTick,
            List<String> recentFindItemTargets,
            List<Long> visitedChunks,
            ActiveChunkMobChallenge activeChunkMobChallenge,
            double higherLevelBorderCenterX,
            double higherLevelBorderCenterZ,
            boolean higherLevelBorderCenterInitialized,
            boolean randomChallengesActive,
            long randomModeNextSwitchTick,
            List<String> escapedNetherPlayers,
            int findItemTargetX,
            int findItemTargetY,
            int findItemTargetZ,
            boolean findItemTargetPosSet,
            String findItemTargetSource,
            String findItemTargetEntityId,
            String findItemTargetDimension) {
    }

    /**
     * Allows breaking a block during a running border challenge only when the block overlaps the
     * border area widened to whole blocks. Example: center 0 and diameter 4 give x from -2 to 2,
     * so the block at x 1 may be broken and the block at x 2 may not. When the challenge is not
     * running, every block may be broken.
     */
    public static boolean canBreakBlockForHigherLevelBorder(MinecraftServer server, BlockPos pos) {
        Session session = get(server);
        if (!session.started || !session.selectedChallenges.contains(ChallengeType.HIGHER_LEVEL_BIGGER_BORDER)) {
            return true;
        }

        // Makes sure a center exists before the bounds are computed.
        session.ensureHigherLevelBorderCenterInitialized();
        int increasePerLevel = ChallengeLibraryConfig.getHigherLevelBiggerBorderIncrease();
        double diameter = session.computeHigherLevelBorderDiameter(increasePerLevel);
        double centerX = session.getHigherLevelBorderCenterForDiameterX(diameter);
        double centerZ = session.getHigherLevelBorderCenterForDiameterZ(diameter);

        double half = diameter / 2.0;
        // Rounding the edges outward lets any block the border crosses count as inside.
        double minX = Math.floor(centerX - half);
        double maxX = Math.ceil(centerX + half);
        double minZ = Math.floor(centerZ - half);
        double maxZ = Math.ceil(centerZ + half);

        double blockMinX = pos.getX();
        double blockMaxX = pos.getX() + 1.0D;
        double blockMinZ = pos.getZ();
        double blockMaxZ = pos.getZ() + 1.0D;

        boolean overlapsX = blockMaxX > minX && blockMinX < maxX;
        boolean overlapsZ = blockMaxZ > minZ && blockMinZ < maxZ;
        return overlapsX && overlapsZ;
    }

    /**
     * Checks both the newer and the older player data folder and logs how many files it rewrote.
     */
    private static void repairStoredPlayerData(MinecraftServer server) {
        Path root = server.getWorldPath(LevelResource.ROOT);
        Path modernPlayersPath = root.resolve("players").resolve("data");
        Path legacyPlayerDataPath = root.resolve("playerdata");

        int fixedFiles = 0;
        fixedFiles += repairPlayerDataDirectory(modernPlayersPath);
        fixedFiles += repairPlayerDataDirectory(legacyPlayerDataPath);

        if (fixedFiles > 0) {
            ChallengeLibraryMod.LOGGER.info("Repaired {} player data file(s) with invalid movement values.", fixedFiles);
        }
    }

    /**
     * Reads every .dat file in the folder as compressed NBT, fixes it, and writes it back only if
     * something changed. A file that cannot be read or written is logged and skipped, so one bad
     * file does not stop the rest.
     */
    private static int repairPlayerDataDirectory(Path directory) {
        if (!Files.isDirectory(directory)) {
            return 0;
        }

        int fixed = 0;
        try (Stream<Path> paths = Files.list(directory)) {
            // The cast turns the stream into something a for-each loop can walk, and the try block
            // closes the folder listing.
            for (Path path : (Iterable<Path>) paths::iterator) {
                if (!Files.isRegularFile(path) || !path.getFileName().toString().endsWith(".dat")) {
                    continue;
                }

                try {
                    CompoundTag rootTag = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
                    boolean changed = sanitizePlayerDataTag(rootTag);
                    if (!changed) {
                        continue;
                    }

                    NbtIo.writeCompressed(rootTag, path);
                    fixed++;
                } catch (Exception exception) {
                    ChallengeLibraryMod.LOGGER.warn("Could not repair player data file {}", path, exception);
                }
            }
        } catch (IOException exception) {
            ChallengeLibraryMod.LOGGER.warn("Could not scan player data directory {}", directory, exception);
        }

        return fixed;
    }

    /**
     * Puts player NBT values that are not finite or out of range back into range and returns true
     * when anything changed. Walk and fly speed are reset when not in 0 to 1. Health resets to 20
     * when not in 0 to 2048. Food, saturation, exhaustion, fall distance, air and fire are
     * clamped. A hotbar slot outside 0 to 8 becomes 0. Position, motion and rotation are checked
     * last.
     */
    public static boolean sanitizePlayerDataTag(CompoundTag rootTag) {
        boolean changed = false;

        CompoundTag abilities = rootTag.getCompound("abilities").orElse(null);
        if (abilities != null) {
            // A missing key reads as the default, which passes the check, so missing values are
            // never added.
            float walking = abilities.getFloatOr("walkSpeed", 0.1F);
            float flying = abilities.getFloatOr("flySpeed", 0.05F);

            if (!Float.isFinite(walking) || walking <= 0.0F || walking > 1.0F) {
                abilities.putFloat("walkSpeed", 0.1F);
                changed = true;
            }
            if (!Float.isFinite(flying) || flying <= 0.0F || flying > 1.0F) {
                abilities.putFloat("flySpeed", 0.05F);
                changed = true;
            }
        }

        // Health of 0 or below also resets to 20, so a player saved dead joins with full health.
        float health = rootTag.getFloatOr("Health", 20.0F);
        if (!Float.isFinite(health) || health <= 0.0F || health > 2048.0F) {
            rootTag.putFloat("Health", 20.0F);
            changed = true;
        }

        int foodLevel = rootTag.getIntOr("foodLevel", 20);
        int clampedFoodLevel = Mth.clamp(foodLevel, 0, 20);
        if (clampedFoodLevel != foodLevel) {
            rootTag.putInt("foodLevel", clampedFoodLevel);
            changed = true;
        }

        float saturation = rootTag.getFloatOr("foodSaturationLevel", 5.0F);
        // Example: a saturation of 25 becomes 20, and NaN becomes 5.
        float clampedSaturation = Float.isFinite(saturation) ? Mth.clamp(saturation, 0.0F, 20.0F) : 5.0F;
        if (clampedSaturation != saturation) {
            rootTag.putFloat("foodSaturationLevel", clampedSaturation);
            changed = true;
        }

        float exhaustion = rootTag.getFloatOr("foodExhaustionLevel", 0.0F);
        float clampedExhaustion = Float.isFinite(exhaustion) ? Mth.clamp(exhaustion, 0.0F, 40.0F) : 0.0F;
        if (clampedExhaustion != exhaustion) {
            rootTag.putFloat("foodExhaustionLevel", clampedExhaustion);
            changed = true;
        }

        double fallDistance = rootTag.getDoubleOr("fall_distance", 0.0D);
        double clampedFallDistance = Double.isFinite(fallDistance) ? Mth.clamp(fallDistance, 0.0D, 1024.0D) : 0.0D;
        if (clampedFallDistance != fallDistance) {
            rootTag.putDouble("fall_distance", clampedFallDistance);
            changed = true;
        }

        int air = rootTag.getIntOr("Air", 300);
        // Air is clamped to -20 through 300.
        int clampedAir = Mth.clamp(air, -20, 300);
        if (clampedAir != air) {
            rootTag.putInt("Air", clampedAir);
            changed = true;
        }

        // Fire ticks are clamped to -20 through 20000.
        int fire = rootTag.getIntOr("Fire", -20);
        int clampedFire = Mth.clamp(fire, -20, 20000);
        if (clampedFire != fire) {
            rootTag.putInt("Fire", clampedFire);
            changed = true;
        }

        int selectedSlot = rootTag.getIntOr("SelectedItemSlot", 0);
        if (selectedSlot < 0 || selectedSlot > 8) {
            rootTag.putInt("SelectedItemSlot", 0);
            changed = true;
        }

        changed |= sanitizePositionList(rootTag, "Pos");
        changed |= sanitizeMotionList(rootTag, "Motion");
        changed |= sanitizeRotationList(rootTag, "Rotation");

        return changed;
    }

    /**
     * Replaces a missing or short position list with 0, 64, 0. Otherwise each value is kept when
     * finite and in range: x and z within the 2.9999984E7 limit and y from -2048 to 4096.
     * Out-of-range values are clamped and values that are not finite become the defaults. The tag
     * is rewritten only when a value changed.
     */
    private static boolean sanitizePositionList(CompoundTag rootTag, String key) {
        ListTag list = rootTag.getList(key).orElse(null);
        if (list == null || list.size() < 3) {
            rootTag.put(key, createDoubleList(0.0D, 64.0D, 0.0D));
            return true;
        }

        double x = list.getDoubleOr(0, 0.0D);
        double y = list.getDoubleOr(1, 64.0D);
        double z = list.getDoubleOr(2, 0.0D);

        double safeX = Double.isFinite(x) ? Mth.clamp(x, -2.9999984E7D, 2.9999984E7D) : 0.0D;
        double safeY = Double.isFinite(y) ? Mth.clamp(y, -2048.0D, 4096.0D) : 64.0D;
        double safeZ = Double.isFinite(z) ? Mth.clamp(z, -2.9999984E7D, 2.9999984E7D) : 0.0D;

        if (safeX == x && safeY == y && safeZ == z) {
            return false;
        }

        rootTag.put(key, createDoubleList(safeX, safeY, safeZ));
        return true;
    }

    /**
     * Motion is clamped to -10 through 10 on each axis, values that are not finite become zero,
     * and a missing or short list becomes three zeros.
     */
    private static boolean sanitizeMotionList(CompoundTag rootTag, String key) {
        ListTag list = rootTag.getList(key).orElse(null);
        if (list == null || list.size() < 3) {
            rootTag.put(key, createDoubleList(0.0D, 0.0D, 0.0D));
            return true;
        }

        double x = list.getDoubleOr(0, 0.0D);
        double y = list.getDoubleOr(1, 0.0D);
        double z = list.getDoubleOr(2, 0.0D);

        double safeX = Double.isFinite(x) ? Mth.clamp(x, -10.0D, 10.0D) : 0.0D;
        double safeY = Double.isFinite(y) ? Mth.clamp(y, -10.0D, 10.0D) : 0.0D;
        double safeZ = Double.isFinite(z) ? Mth.clamp(z, -10.0D, 10.0D) : 0.0D;

        if (safeX == x && safeY == y && safeZ == z) {
            return false;
        }

        rootTag.put(key, createDoubleList(safeX, safeY, safeZ));
        return true;
    }

    /**
     * Any finite yaw is kept, pitch is clamped to -90 through 90, values that are not finite
     * become zero, and a list with fewer than two values becomes 0, 0.
     */
    private static boolean sanitizeRotationList(CompoundTag rootTag, String key) {
        ListTag list = rootTag.getList(key).orElse(null);
        if (list == null || list.size() < 2) {
            rootTag.put(key, createFloatList(0.0F, 0.0F));
            return true;
        }

        float yaw = list.getFloatOr(0, 0.0F);
        float pitch = list.getFloatOr(1, 0.0F);

        float safeYaw = Float.isFinite(yaw) ? yaw : 0.0F;
        float safePitch = Float.isFinite(pitch) ? Mth.clamp(pitch, -90.0F, 90.0F) : 0.0F;

        if (safeYaw == yaw && safePitch == pitch) {
            return false;
        }

        rootTag.put(key, createFloatList(safeYaw, safePitch));
        return true;
    }

    /**
     * Builds a three-value double list in the order NBT stores positions and motion.
     */
    private static ListTag createDoubleList(double x, double y, double z) {
        ListTag list = new ListTag();
        list.add(DoubleTag.valueOf(x));
        list.add(DoubleTag.valueOf(y));
        list.add(DoubleTag.valueOf(z));
        return list;
    }

    /**
     * Builds a yaw and pitch float list in the order NBT stores rotation.
     */
    private static ListTag createFloatList(float yaw, float pitch) {
        ListTag list = new ListTag();
        list.add(FloatTag.valueOf(yaw));
        list.add(FloatTag.valueOf(pitch));
        return list;
    }

}
