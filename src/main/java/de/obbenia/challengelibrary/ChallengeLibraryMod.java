/*
 * Wires the mod's server-side behaviour at start-up. It registers network receivers that let
 * permitted players change the challenge selection and settings, commands, server lifecycle and
 * tick hooks, and player join, respawn and death hooks. It also registers guards that can veto
 * block breaking, item use and block placement. Each group is registered through safeRegister, so
 * a group that throws is logged and the later groups still register. Almost every handler
 * delegates to ChallengeSessionManager, either through static queries keyed by the server or
 * through the per-server object from get(server); setting changes are written to
 * ChallengeLibraryConfig before the session manager is told about them.
 */
package de.obbenia.challengelibrary;

import de.obbenia.challengelibrary.challenge.ChallengeCommands;
import de.obbenia.challengelibrary.challenge.ChallengeLibraryConfig;
import de.obbenia.challengelibrary.challenge.ChallengeNetworking;
import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;
import de.obbenia.challengelibrary.challenge.ChallengeType;
import de.obbenia.challengelibrary.challenge.OneInventorySlotChallenge;

import java.util.EnumSet;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetHeldSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Entry point for the shared Challenge Library framework. */
public class ChallengeLibraryMod implements ModInitializer {
    public static final String MOD_ID = "challenge-library";
    /**
     * Shared logger; safeRegister reports each group's success or failure through it.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        // Payload types are registered before any receiver is attached, and in the same group, so
        // if registerPayloads throws, none of the five receivers below get registered.
        safeRegister("network payloads", () -> {
        ChallengeNetworking.registerPayloads();

        // Multi-select: ids that fromId cannot resolve are dropped and duplicates collapse in the
        // EnumSet. For example, ids ["unknown"] end up as the set {NONE}.
        ServerPlayNetworking.registerGlobalReceiver(ChallengeNetworking.SelectChallengesPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            // Only a known player who fails isAllowed is ignored, and silently; a null player
            // skips the check and the request goes through. Every receiver below uses the same
            // guard.
            if (player != null && !ChallengeSessionManager.get(context.server()).isAllowed(player)) {
                return;
            }
            Set<ChallengeType> challenges = EnumSet.noneOf(ChallengeType.class);
            for (String id : payload.ids()) {
                ChallengeType type = ChallengeType.fromId(id);
                if (type != null) {
                    challenges.add(type);
                }
            }
            // An empty selection becomes NONE rather than an empty set, so selectChallenges always
            // receives at least one type.
            if (challenges.isEmpty()) {
                challenges.add(ChallengeType.NONE);
            }
            ChallengeSessionManager.get(context.server()).selectChallenges(challenges);
        });

        // Single-select: unlike the multi-select receiver, an unresolvable id changes nothing at
        // all instead of falling back to NONE.
        ServerPlayNetworking.registerGlobalReceiver(ChallengeNetworking.SelectChallengePayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            if (player != null && !ChallengeSessionManager.get(context.server()).isAllowed(player)) {
                return;
            }
            ChallengeType type = ChallengeType.fromId(payload.challengeId());
            if (type != null) {
                ChallengeSessionManager.get(context.server()).selectChallenges(EnumSet.of(type));
            }
        });

        ServerPlayNetworking.registerGlobalReceiver(ChallengeNetworking.SetHigherLevelBorderIncreasePayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            if (player != null && !ChallengeSessionManager.get(context.server()).isAllowed(player)) {
                return;
            }
            // The config is updated first so that the notification below sees the new value.
            ChallengeLibraryConfig.setHigherLevelBiggerBorderIncrease(payload.increase());
            ChallengeSessionManager.onHigherLevelBorderSettingChanged(context.server());
        });

        ServerPlayNetworking.registerGlobalReceiver(ChallengeNetworking.SetSharedDeathEnabledPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            if (player != null && !ChallengeSessionManager.get(context.server()).isAllowed(player)) {
                return;
            }
            // Only the config changes here; no session callback follows.
            ChallengeLibraryConfig.setSharedDeathEnabled(payload.enabled());
        });

        ServerPlayNetworking.registerGlobalReceiver(ChallengeNetworking.SelectRandomChallengesPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            if (player != null && !ChallengeSessionManager.get(context.server()).isAllowed(player)) {
                return;
            }
            // Unlike the selection receivers, the pool may stay empty here; it is stored with no
            // NONE fallback.
            Set<ChallengeType> pool = EnumSet.noneOf(ChallengeType.class);
            for (String id : payload.ids()) {
                ChallengeType type = ChallengeType.fromId(id);
                if (type != null) {
                    pool.add(type);
                }
            }
            // Pool, interval and active flag are all written before onRandomModeSettingChanged
            // runs, so the session reacts to the complete new settings.
            ChallengeLibraryConfig.setRandomChallengesPool(pool);
            ChallengeLibraryConfig.setRandomChallengesIntervalMinutes(payload.intervalMinutes());
            ChallengeLibraryConfig.setRandomChallengesActive(payload.active());
            ChallengeSessionManager.get(context.server()).onRandomModeSettingChanged();
        });
        });

        safeRegister("commands", ChallengeCommands::register);

        safeRegister("server lifecycle + tick events", () -> {
            // Static method references: these callbacks receive the server and locate the session
            // themselves.
            ServerLifecycleEvents.SERVER_STARTED.register(ChallengeSessionManager::onServerStarted);
            ServerLifecycleEvents.SERVER_STOPPING.register(ChallengeSessionManager::onServerStopping);
            ServerTickEvents.END_SERVER_TICK.register(ChallengeSessionManager::onEndServerTick);
        });

        // The server comes from the join callback, and the joining player is taken from the
        // connection handler.
        safeRegister("join event", () -> ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
            ChallengeSessionManager.get(server).onPlayerJoin(handler.player)
        ));

        // Both the old and the new player objects and the alive flag reach the session. The server
        // is read from the new player.
        safeRegister("respawn event", () -> ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
            ChallengeSessionManager.get(newPlayer.level().getServer()).onPlayerRespawn(oldPlayer, newPlayer, alive)
        ));

        safeRegister("death event", () -> ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            // Player deaths go to the session; other deaths reach the mob drop randomizer.
            if (entity instanceof ServerPlayer player) {
                ChallengeSessionManager.get(player.level().getServer()).onPlayerDeath(player, damageSource);
            } else if (entity.level() instanceof ServerLevel level) {
                ChallengeSessionManager.get(level.getServer()).modifyEntityDrops(level, entity);
            }
        }));

        safeRegister("interaction guards", () -> {
            // Returning true lets the break go ahead. Non-server players are never blocked; for
            // server players the higher-level border check on the block position decides.
            PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
                !(player instanceof ServerPlayer serverPlayer)
                    || ChallengeSessionManager.canBreakBlockForHigherLevelBorder(serverPlayer.level().getServer(), pos));

            // Checks run in order and the first failure wins: a challenge waiting to start blocks
            // every item use, then disabled tools under no-tools, then the locked-slot marker,
            // which is checked only while the one-slot challenge runs.
            UseItemCallback.EVENT.register((player, level, hand) -> {
                if (!(player instanceof ServerPlayer serverPlayer)) {
                    return InteractionResult.PASS;
                }
                if (ChallengeSessionManager.isChallengeWaitingToStart(serverPlayer.level().getServer())) {
                    return InteractionResult.FAIL;
                }
                if (ChallengeSessionManager.isNoToolsRunning(serverPlayer.level().getServer())
                    && ChallengeSessionManager.isDisabledToolItem(serverPlayer.getItemInHand(hand))) {
                    return InteractionResult.FAIL;
                }
                if (!ChallengeSessionManager.isOneInventorySlotRunning(serverPlayer.level().getServer())) {
                    return InteractionResult.PASS;
                }
                return OneInventorySlotChallenge.isLockedSlotMarker(serverPlayer.getItemInHand(hand))
                    ? InteractionResult.FAIL
                    : InteractionResult.PASS;
            });

            UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
                if (!(player instanceof ServerPlayer serverPlayer)) {
                    return InteractionResult.PASS;
                }
                if (ChallengeSessionManager.isChallengeWaitingToStart(serverPlayer.level().getServer())) {
                    return InteractionResult.FAIL;
                }
                // Unlike the item-use guard, the locked-slot marker is rejected here without
                // checking whether the one-slot challenge is running.
                if (OneInventorySlotChallenge.isLockedSlotMarker(serverPlayer.getItemInHand(hand))) {
                    return InteractionResult.FAIL;
                }
                if (ChallengeSessionManager.isNoToolsRunning(serverPlayer.level().getServer())
                    && ChallengeSessionManager.isDisabledToolItem(serverPlayer.getItemInHand(hand))) {
                    return InteractionResult.FAIL;
                }
                // The block cooldown applies only while that challenge runs and only to held
                // BlockItems; other held items pass.
                if (!ChallengeSessionManager.isBlockCooldownRunning(serverPlayer.level().getServer())) {
                    return InteractionResult.PASS;
                }
                Item item = serverPlayer.getItemInHand(hand).getItem();
                if (!(item instanceof BlockItem blockItem)) {
                    return InteractionResult.PASS;
                }
                Block block = blockItem.getBlock();
                ChallengeSessionManager.Session session = ChallengeSessionManager.get(serverPlayer.level().getServer());
                if (!session.canPlaceBlock(serverPlayer, block)) {
                    // The session decides how often the warning may be shown, and the send is
                    // recorded right after it goes out.
                    if (session.shouldSendBlockCooldownMessage(serverPlayer)) {
                        long remainingTicks = session.getBlockCooldownRemainingTicks(serverPlayer, block);
                        // Ticks are rounded up to whole seconds at 20 ticks per second: 21 ticks
                        // give (21+19)/20 = 2, 20 give 1, 1 gives 1, and 0 gives 0.
                        long seconds = (remainingTicks + 19) / 20;
                        serverPlayer.sendSystemMessage(Component.translatable(
                            "challenge-library.block_cooldown.warning", block.getName(), seconds
                        ).withStyle(ChatFormatting.RED));
                        session.recordBlockCooldownMessageSent(serverPlayer);
                    }
                    // Resend the held stack and selected slot so the client matches the server again.
                    serverPlayer.getInventory().setChanged();
                    serverPlayer.inventoryMenu.broadcastChanges();
                    int selectedSlot = serverPlayer.getInventory().getSelectedSlot();
                    // The selected hotbar slot has a different index in the open menu than in the
                    // inventory, so the menu slots are searched for the one backed by the player's
                    // inventory at that slot. Its menu index goes into the packet, together with
                    // the current state id and a copy of the main-hand stack.
                    for (var slot : serverPlayer.containerMenu.slots) {
                        if (slot.container == serverPlayer.getInventory() && slot.getContainerSlot() == selectedSlot) {
                            serverPlayer.connection.send(new ClientboundContainerSetSlotPacket(
                                serverPlayer.containerMenu.containerId,
                                serverPlayer.containerMenu.getStateId(),
                                slot.index,
                                serverPlayer.getMainHandItem().copy()
                            ));
                        }
                    }
                    // The selected slot is resent as well, so the client's held slot matches the
                    // server.
                    serverPlayer.connection.send(new ClientboundSetHeldSlotPacket(selectedSlot));
                    return InteractionResult.FAIL;
                }
                // A placement is recorded only once the cooldown check has passed, and before the
                // placement itself runs; the session takes it back on its next tick if the block
                // did not land.
                session.onBlockPlaced(serverPlayer, block, hitResult.getBlockPos());
                // PASS lets normal placement continue after the placement has been recorded.
                return InteractionResult.PASS;
            });
        });
    }

    /**
     * Throwable is caught, so Errors are logged as well as exceptions, with the stack trace. The
     * success line is logged only when the whole task finishes. A task that throws partway leaves
     * the registrations made before the throw in place.
     */
    private static void safeRegister(String area, Runnable task) {
        try {
            task.run();
            LOGGER.info("Registered {}", area);
        } catch (Throwable throwable) {
            LOGGER.error("Failed to register {}. Mod will keep running with reduced features.", area, throwable);
        }
    }
}
