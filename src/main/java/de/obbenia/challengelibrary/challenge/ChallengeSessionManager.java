package de.obbenia.challengelibrary.challenge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.BrushItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class ChallengeSessionManager {
    private ChallengeSessionManager() {
    }

    public static Session get(MinecraftServer server) {
        // Sessions are created lazily and load their saved state on first access. Later calls for
        // the same server instance reuse that object until onServerStopping removes it.
        return SESSIONS.computeIfAbsent(server, Session::load);
    }

    public static void onServerStarted(MinecraftServer server) {
        // Runs before the session is loaded below, so the first load comes after the stored player
        // data has been repaired.
        repairStoredPlayerData(server);
        if (!ChallengeLibraryConfig.isPersistDataAcrossRestart()) {
            ChallengeLibraryConfig.resetChallengeGameplaySettings();
        }
        get(server);
    }

    public static void onServerStopping(MinecraftServer server) {
        if (!ChallengeLibraryConfig.isPersistDataAcrossRestart()) {
            ChallengeLibraryConfig.resetChallengeGameplaySettings();
        }
        // The session is removed before saving. Any later get for this server builds a new session
        // from the state file. A null result means nothing ever loaded a session for this server.
        Session session = SESSIONS.remove(server);
        if (session != null) {
            session.onServerStoppingInternal();
            // Saved after the stopping hook, so changes made by that hook are written too.
            session.save();
        }
    }

    /**
     * Ticking also creates the session if nothing has loaded it yet.
     */
    public static void onEndServerTick(MinecraftServer server) {
        get(server).tick();
    }

    /**
     * Each of these checks needs both a started run and the challenge in the selection. A selected
     * but not yet started challenge reports false.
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

    public static void onHigherLevelBorderSettingChanged(MinecraftServer server) {
        get(server).onHigherLevelBorderSettingChanged();
    }

    /**
     * Null and empty stacks are never tools. The check first matches the registry path suffix, so
     * any registered item with one of these suffixes counts. For example, "diamond_pickaxe"
     * matches "_pickaxe". The class checks then catch tools whose names carry no such suffix.
     */
    public static boolean isDisabledToolItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        Item item = stack.getItem();
        String itemPath = BuiltInRegistries.ITEM.getKey(item).getPath();
        boolean namedTool = itemPath.endsWith("_pickaxe")
                || itemPath.endsWith("_axe")
                || itemPath.endsWith("_shovel")
                || itemPath.endsWith("_hoe")
                || itemPath.endsWith("_sword")
                || itemPath.endsWith("_mace")
                || itemPath.endsWith("_hammer")
                || itemPath.endsWith("_mattock")
                || itemPath.endsWith("_spear");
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
     * A selection containing NONE means no challenge, even if other types are in the set.
     */
    public static boolean isChallengeWaitingToStart(MinecraftServer server) {
        Session session = get(server);
        return !session.started && !session.selectedChallenges.contains(ChallengeType.NONE);
    }

    public static void enforcePreStartFreeze(ServerPlayer player) {
        enforcePreStartFreeze(player, false);
    }

    /**
     * This uses the same condition as isChallengeWaitingToStart: players are frozen only while a
     * real selection is waiting to start. A player whose level has no server is left alone.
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

    public enum SourceType {
        BLOCK,
        CONTAINER,
        MOB,
        ITEM_ENTITY
    }

    /**
     * Holds all challenge state for one server. It is built through load, which reads the state
     * file before the session is handed out.
     */
    public static final class Session {
        private final MinecraftServer server;
        private final Path statePath;
        private final Path debugLogPath;
        private final Map<UUID, Vec3> frozenPositions = new HashMap<>();
        private final Map<UUID, MovementSpeed> frozenMovementSpeeds = new HashMap<>();
        private final Set<Long> visitedChunks = new HashSet<>();
        private final Deque<EntityType<?>> randomChunkMobBag = new ArrayDeque<>();
        private ActiveChunkMobChallenge activeChunkMobChallenge;
        private final Map<UUID, Long> lastChunkLockHintTick = new HashMap<>();
        private final Map<UUID, Long> lastCannotLeaveHintTick = new HashMap<>();
        private final Map<UUID, Long> cannotLeaveHintVisibleUntilTick = new HashMap<>();

        public boolean hasEscapedNether(ServerPlayer player) {
            return escapedNetherPlayers.contains(player.getUUID());
        }
        private Item currentFindItemTarget = Items.AIR;
        private BlockPos findItemTargetPos = null;
        private SourceType findItemTargetSource = null;
        private UUID findItemTargetEntityId = null;
        private net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> findItemTargetDimension = null;
        private BlockPos findItemTargetCompassOffsetPos = null;
        private boolean randomFindItemRoundCompleted;
        private long findItemRoundStartTick;
        private Boolean previousTickFreezeState;
        private final Map<UUID, Vec3> lastPositions = new HashMap<>();
        private final Map<UUID, Integer> stationaryTicks = new HashMap<>();
        private final Map<UUID, Long> dontStopMovingGraceUntilTick = new HashMap<>();
        /**
         * 8 * 20 = 160 ticks, which is 8 seconds at 20 ticks per second.
         */
        private static final long DONT_STOP_MOVING_TELEPORT_GRACE_TICKS = 8 * 20L;
        /**
         * 2 * 20 = 40 ticks, which is 2 seconds.
         */
        private static final long FIND_ITEM_TIMER_TELEPORT_GRACE_TICKS = 2 * 20L;
        private final Map<UUID, DeathSnapshot> lastDeathSnapshots = new HashMap<>();
        private final Map<String, String> blockDropMap = new HashMap<>();
        private final Map<String, String> mobDropMap = new HashMap<>();
        private final Deque<Item> recentFindItemTargets = new ArrayDeque<>();
        /**
         * These durations start from the config when the session is built and are read again on
         * every selectChallenges call.
         */
        private long findItemRoundDurationTicks = minutesToTicks(ChallengeLibraryConfig.getFindItemOrDieMinutes());
        private int dontStopMovingSecondsLimit = ChallengeLibraryConfig.getDontStopMovingSeconds();
        private long changingGravityIntervalTicks = secondsToTicks(ChallengeLibraryConfig.getChangingGravitySeconds());
        private boolean changingGravityLowGravity;
        private long changingGravityNextToggleTick;
        private final Set<UUID> forceSpectatorOnRespawn = new HashSet<>();
        private final Map<UUID, Long> pendingNetherTeleportAtTick = new HashMap<>();
        private final Set<UUID> netherVisitedPlayers = new HashSet<>();
        private final Set<UUID> escapedNetherPlayers = new HashSet<>();
        private final Map<UUID, Long> netherEscapeSuppressedUntilTick = new HashMap<>();
        private final Map<UUID, Long> overworldSinceTick = new HashMap<>();
        private final Map<UUID, Map<Block, Long>> lastBlockPlacedTick = new HashMap<>();
        private final Map<UUID, Long> lastBlockCooldownMessageTick = new HashMap<>();
        private long blockCooldownTicks = secondsToTicks(ChallengeLibraryConfig.getBlockCooldownSeconds());
        /**
         * -1 means no find-item timer grace is active.
         */
        private long findItemTimerGraceUntilTick = -1L;
        private double higherLevelBorderCenterX;
        private double higherLevelBorderCenterZ;
        private boolean higherLevelBorderCenterInitialized;
        /**
         * The -1 sentinels never match a real diameter or level, so the first border check always
         * treats the border as changed.
         */
        private double lastHigherLevelBorderDiameter = -1.0;
        private int lastHigherLevelBorderLevel = -1;
        /**
         * NONE is the "no challenge" state. The set is replaced, never shared, in
         * selectChallenges.
         */
        private Set<ChallengeType> selectedChallenges = EnumSet.of(ChallengeType.NONE);
        private boolean started;
        private boolean uhcFailed;
        private long startWorldTick;
        private boolean isResettingAfterDeath;
        private long lastChallengeStateSyncTick = -1L;
        private long randomModeNextSwitchTick = -1L;
        private long randomModeWarningAnnouncedForSwitchTick = -1L;
        private boolean randomChallengesActive;
        private UUID backupControllerUuid;
        private boolean bestTimeSavedForCurrentRun = false;
        private int runDeaths = 0;

        private Session(MinecraftServer server, Path statePath) {
            this.server = server;
            this.statePath = statePath;
            // The debug log name carries the session's creation time, so each load writes its own
            // file. The stamp uses no colons, which keeps it usable as a file name.
            this.debugLogPath = server.getWorldPath(LevelResource.ROOT)
                    .resolve("logs")
                    .resolve("challenge-library-debug-" + LocalDateTime.now().format(DEBUG_LOG_FILE_STAMP) + ".log");
        }

        private static Session load(MinecraftServer server) {
            // State lives in the world's data folder, so each world keeps its own challenge state.
            Path statePath = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(STATE_FILE);
            Session session = new Session(server, statePath);
            session.loadInternal();
            session.debug("Session loaded. selected=" + session.selectedChallenges + ", started=" + session.started
                    + ", uhcFailed=" + session.uhcFailed + ", startWorldTick=" + session.startWorldTick);
            return session;
        }

        /**
         * This returns the live set, not a copy. Changing it changes the session's selection
         * without saving.
         */
        public Set<ChallengeType> getSelectedChallenges() {
            return selectedChallenges;
        }

        public boolean isStarted() {
            return started;
        }

        public long getStartWorldTick() {
            return startWorldTick;
        }

        public void selectChallenges(Set<ChallengeType> challenges) {
            // The config values are read again before the failed-UHC check, so even a rejected
            // selection picks up new durations.
            findItemRoundDurationTicks = resolveFindItemRoundDurationTicksForCurrentSelection();
            dontStopMovingSecondsLimit = ChallengeLibraryConfig.getDontStopMovingSeconds();
            changingGravityIntervalTicks = secondsToTicks(ChallengeLibraryConfig.getChangingGravitySeconds());
            blockCooldownTicks = secondsToTicks(ChallengeLibraryConfig.getBlockCooldownSeconds());
            // After a failed UHC run, any selection other than NONE is refused. Nothing is cleared
            // or saved in that case; clients are only resynced.
            if (uhcFailed && !challenges.contains(ChallengeType.NONE)) {
                broadcast(Component.translatable("challenge-library.uhc.failed").withStyle(ChatFormatting.RED));
                syncChallengeStateToAll();
                return;
            }
            // Choosing NONE is the only way shown here to clear the failed-UHC flag.
            if (uhcFailed && challenges.contains(ChallengeType.NONE)) {
                uhcFailed = false;
                debug("uhcFailed reset via NONE selection");
            }
            // All leftovers from the previous run are wiped before the new selection is stored, so
            // no freeze, drop map or Nether progress carries over.
            clearChallengeArtifacts();
            clearFreezeEffects();
            frozenPositions.clear();
            mobDropMap.clear();
            escapedNetherPlayers.clear();
            netherVisitedPlayers.clear();
            higherLevelBorderCenterInitialized = false;
            lastHigherLevelBorderDiameter = -1.0;
            lastHigherLevelBorderLevel = -1;
            // EnumSet.copyOf throws IllegalArgumentException for an empty collection that is not
            // itself an EnumSet, so callers must pass at least one type. Copying also keeps later
            // changes to the caller's set out of the session.
            selectedChallenges = EnumSet.copyOf(challenges);
            started = false;
            randomChallengesActive = false;
            randomModeNextSwitchTick = -1L;
            startWorldTick = 0;
            runDeaths = 0;
            updateController();
            updateWorldHardcoreFlag();
            // The selection is saved before the broadcast and any auto-start, so a failure there
            // still leaves the new selection on disk.
            save();
            debug("selectChallenges -> " + selectedChallenges);
            syncChallengeStateToAll();
            broadcastChallengeSelection(challenges);
            // Auto-start applies only to a real selection, never to NONE.
            if (ChallengeLibraryConfig.isAutoStartOnWorldJoin() && !challenges.contains(ChallengeType.NONE)) {
                start();
            }
        }

        private void broadcastChallengeSelection(Set<ChallengeType> challenges) {
            if (challenges.contains(ChallengeType.NONE)) {
                broadcast(Component.translatable("challenge-library.session.selected", ChallengeType.NONE.displayNameComponent()));
                return;
            }

            // The plural key is used only for more than one challenge. A single challenge and NONE
            // share the singular key.
            String key = challenges.size() > 1 ? "challenge-library.session.selected.plural" : "challenge-library.session.selected";
            broadcast(Component.translatable(key, createColoredNamesWithButtons(challenges))
                    .withStyle(ChatFormatting.WHITE));
            // The start button is shown only when auto-start is off, because otherwise start()
            // runs right after this broadcast.
            if (!ChallengeLibraryConfig.isAutoStartOnWorldJoin()) {
                broadcast(createStartButton());
            }
        }

        private MutableComponent createColoredNamesWithButtons(Set<ChallengeType> challenges) {
            MutableComponent component = Component.empty();
            int count = 0;

            for (ChallengeType c : challenges) {
                // A separator goes before every name except the first, giving "A [?], B [?]" with
                // no trailing comma.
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

        private MutableComponent createDescriptionButton(ChallengeType type) {
            ChatFormatting buttonColor = ChallengeLibraryConfig.isPerChallengeChatColors() ? type.color() : ChatFormatting.WHITE;
            // Clicking the button runs "/challenge describe <id>" as the player, so the id must
            // stay valid as a command argument.
            return Component.translatable("challenge-library.chat.describe_button")
                    .withStyle(style -> style
                            .withColor(buttonColor)
                            .withBold(true)
                            .withClickEvent(new ClickEvent.RunCommand("/challenge describe " + type.id()))
                            .withHoverEvent(new HoverEvent.ShowText(Component.translatable("challenge-library.chat.describe_button.hover", type.displayNameComponent())))
                    );
        }

        /**
         * Records where and how a player was facing when they died, including the dimension, so
         * the spot can be used across dimensions.
         */
        private record DeathSnapshot(
                net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
                Vec3 position,
                float yaw,
                float pitch
        ) {
            private static DeathSnapshot capture(ServerPlayer player) {
                return new DeathSnapshot(player.level().dimension(), player.position(), player.getYRot(), player.getXRot());
            }
        }

    }

    private record MovementSpeed(float walking, float flying) {
    }

    /**
     * Stores the mob by its runtime entity id and its type as a string id, not by direct reference
     * to the entity.
     */
    private record ActiveChunkMobChallenge(int chunkX, int chunkZ, int mobEntityId, String entityTypeId) {
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String STATE_FILE = "challenge-library-state.json";
    private static final DateTimeFormatter DEBUG_LOG_FILE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final DateTimeFormatter DEBUG_LOG_LINE_STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String CHUNK_TARGET_MOB_TAG = "challenge_library_chunk_target_mob";
    /**
     * ResourceKey.create only names a registry entry. A damage type with this id must also be
     * registered in the data for the key to resolve.
     */
    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> STOPPED_MOVING_DAMAGE_TYPE =
            net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DAMAGE_TYPE,
                    net.minecraft.resources.Identifier.parse("challenge-library:stopped_moving")
            );
    private static final net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> FAILED_TO_FIND_ITEM_DAMAGE_TYPE =
            net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DAMAGE_TYPE,
                    net.minecraft.resources.Identifier.parse("challenge-library:failed_to_find_item")
            );
    /**
     * Keyed by server identity, so two server objects never share a session even if they compare
     * equal.
     */
    private static final Map<MinecraftServer, Session> SESSIONS = new IdentityHashMap<>();

    /**
     * Built once when the class loads, from the registry at that moment. The Ender Dragon and any
     * type that cannot be summoned never enter the pool.
     */
    private static final List<EntityType<?>> RANDOM_CHUNK_MOB_POOL = BuiltInRegistries.ENTITY_TYPE.stream()
            .filter(type -> type != EntityTypes.ENDER_DRAGON)
            .filter(net.minecraft.world.entity.EntityType::canSummon)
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

}
