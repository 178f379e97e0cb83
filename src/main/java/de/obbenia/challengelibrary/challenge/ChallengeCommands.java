/*
 * Registers Brigadier command trees for /challenge and /timer through Fabric's command
 * registration event, sending each subcommand to a private handler. The handlers look up the
 * per-server session with ChallengeSessionManager.get. The select, start, stop, restart, off and
 * config handlers first reject a player who fails isAllowed by throwing a CommandSyntaxException,
 * while non-player sources such as the console skip that check. The selected-challenge set uses
 * ChallengeType.NONE as a marker for "nothing chosen", and select, start, stop, restart and the
 * timer read that marker to decide what is permitted. Outcomes are reported through sendSuccess or
 * sendFailure, and handlers return 1 on success and 0 on refusal.
 */
package de.obbenia.challengelibrary.challenge;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/**
 * Registers /challenge and manual /timer commands using Brigadier.
 */
public final class ChallengeCommands {
  /**
   * Private so the class, which holds only static members, cannot be instantiated.
   */
  private ChallengeCommands() {}

  /**
   * Only hooks a callback into the registration event, so the trees are built when the dispatcher
   * is populated rather than at call time; this must run before that event fires or neither
   * command exists.
   */
  public static void register() {
    CommandRegistrationCallback.EVENT.register(
        (dispatcher, registryAccess, environment) -> {
          // Both restart and reset map to executeRestart, and off maps to executeClear. The
          // shareddeath option accepts a bare bool, the literals enable or disable, or enabled
          // followed by a bool, and every form lands in executeConfigSharedDeath. Suggestions from
          // ChallengeType.ids() are hints only: any single word parses, and the handlers do the
          // real validation through fromId.
          dispatcher.register(
              Commands.literal("challenge")
                  .then(
                      Commands.literal("select")
                          .then(
                              Commands.argument("challenge", StringArgumentType.word())
                                  .suggests(
                                      (context, builder) ->
                                          SharedSuggestionProvider.suggest(ChallengeType.ids(), builder))
                                  .executes(
                                      context ->
                                          executeSelect(
                                              context.getSource(),
                                              StringArgumentType.getString(context, "challenge")))))
                  .then(
                      Commands.literal("start")
                          .executes(context -> executeStart(context.getSource())))
                  .then(
                      Commands.literal("stop")
                          .executes(context -> executeStop(context.getSource())))
                  .then(
                      Commands.literal("restart")
                          .executes(context -> executeRestart(context.getSource())))
                  .then(
                      Commands.literal("reset")
                          .executes(context -> executeRestart(context.getSource())))
                  .then(
                      Commands.literal("compass")
                          .executes(context -> executeCompass(context.getSource())))
                  .then(
                      Commands.literal("off")
                          .executes(context -> executeClear(context.getSource())))
                  .then(
                      Commands.literal("status")
                          .executes(context -> executeStatus(context.getSource())))
                  .then(
                      Commands.literal("describe")
                          .then(
                              Commands.argument("challenge", StringArgumentType.word())
                                  .suggests(
                                      (context, builder) ->
                                          SharedSuggestionProvider.suggest(ChallengeType.ids(), builder))
                                  .executes(
                                      context ->
                                          executeDescribe(
                                              context.getSource(),
                                              StringArgumentType.getString(context, "challenge")))))
                  .then(
                      Commands.literal("config")
                          .then(
                              Commands.literal("shareddeath")
                                  .then(
                                      Commands.argument("value", BoolArgumentType.bool())
                                          .executes(
                                              context ->
                                                  executeConfigSharedDeath(
                                                      context.getSource(),
                                                      BoolArgumentType.getBool(context, "value"))))
                                  .then(
                                      Commands.literal("enable")
                                          .executes(
                                              context ->
                                                  executeConfigSharedDeath(context.getSource(), true)))
                                  .then(
                                      Commands.literal("disable")
                                          .executes(
                                              context ->
                                                  executeConfigSharedDeath(context.getSource(), false)))
                                  .then(
                                      Commands.literal("enabled")
                                          .then(
                                              Commands.argument("value", BoolArgumentType.bool())
                                                  .executes(
                                                      context ->
                                                          executeConfigSharedDeath(
                                                              context.getSource(),
                                                              BoolArgumentType.getBool(context, "value"))))))));

          // Both /timer branches share one handler and differ only in the boolean flag.
          dispatcher.register(
              Commands.literal("timer")
                  .then(
                      Commands.literal("start")
                          .executes(context -> executeTimerControl(context.getSource(), true)))
                  .then(
                      Commands.literal("stop")
                          .executes(context -> executeTimerControl(context.getSource(), false))));
        });
  }

  /**
   * Changes no session state itself and only sends a manual timer packet to clients. No isAllowed
   * check is made here, so any source that can run the command reaches the packet send.
   */
  private static int executeTimerControl(CommandSourceStack source, boolean start) {
    ChallengeSessionManager.Session session =
        ChallengeSessionManager.get(source.getServer());
    
    // Only starting is ever blocked, and only while a real challenge is running. If the selection
    // is NONE, or the session is not started, start goes through; stop is never blocked.
    if (start && session.isStarted() && !session.getSelectedChallenges().contains(ChallengeType.NONE)) {
        source.sendFailure(Component.translatable("challenge-library.timer.manual.blocked_by_challenge"));
        return 0;
    }

    // A player source targets only that player's own client, and the broadcast below is skipped.
    if (source.getPlayer() != null) {
      ChallengeNetworking.sendManualTimerControl(source.getPlayer(), start);
      return 1;
    }
    
    // Command was not run by a player, send to all players
    for (net.minecraft.server.level.ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
        ChallengeNetworking.sendManualTimerControl(player, start);
    }
    return 1;
  }

  /**
   * The description is sent to one player's client, so a non-player source returns 0 with no
   * message. An unknown id also returns 0 silently, unlike select, which throws.
   */
  private static int executeDescribe(CommandSourceStack source, String challengeId)
      throws CommandSyntaxException {
    if (source.getPlayer() == null) {
      return 0;
    }
    ChallengeType type = ChallengeType.fromId(challengeId);
    if (type != null) {
      ChallengeNetworking.sendShowDescription(source.getPlayer(), type);
      return 1;
    }
    return 0;
  }

  /**
   * Toggles one challenge in the selection and keeps NONE exclusive with real challenges. For
   * example, starting from {NONE}, selecting A gives {A}. Selecting A again gives the empty set,
   * which becomes {NONE}. Selecting none from {A, B} gives {NONE}.
   */
  private static int executeSelect(CommandSourceStack source, String challengeId)
      throws CommandSyntaxException {
    // Only player sources are checked. Console and command blocks always reach the selection
    // logic.
    if (source.getPlayer() != null
        && !ChallengeSessionManager.get(source.getServer()).isAllowed(source.getPlayer())) {
      throw new SimpleCommandExceptionType(
              Component.translatable("challenge-library.command.no_permission"))
          .create();
    }
    ChallengeType challengeType = ChallengeType.fromId(challengeId);
    if (challengeType == null) {
      // The error message lists every valid id joined with ", " so the user can see the accepted
      // values.
      throw new SimpleCommandExceptionType(
              Component.translatable(
                  "challenge-library.command.challenge.invalid",
                  String.join(", ", ChallengeType.ids())))
          .create();
    }

    ChallengeSessionManager.Session session = ChallengeSessionManager.get(source.getServer());
    Set<ChallengeType> currentChallenges = session.getSelectedChallenges();
    // The change is built on a copy, so the session is not touched until selectChallenges.
    // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, so this relies on
    // the session returning an EnumSet or a non-empty set.
    Set<ChallengeType> newChallenges = EnumSet.copyOf(currentChallenges);

    // Choosing NONE discards every real challenge rather than toggling NONE.
    if (challengeType == ChallengeType.NONE) {
      newChallenges.clear();
      newChallenges.add(ChallengeType.NONE);
    } else {
      newChallenges.remove(ChallengeType.NONE);
      // A second select of an already chosen challenge removes it. If that leaves nothing, NONE is
      // put back so the set is never empty.
      if (newChallenges.contains(challengeType)) {
        newChallenges.remove(challengeType);
        if (newChallenges.isEmpty()) {
          newChallenges.add(ChallengeType.NONE);
        }
      } else {
        newChallenges.add(challengeType);
        // The compatibility check runs only when the config forbids incompatible mixes. If
        // findConflict returns null even though areCompatible failed, no exception is thrown and
        // the mix is applied.
        if (!ChallengeLibraryConfig.isAllowIncompatibleChallenges()
            && !ChallengeType.areCompatible(newChallenges)) {
          ChallengeType[] conflict = ChallengeType.findConflict(newChallenges);
          if (conflict != null) {
            // The first two entries of the conflict array are shown as the clashing pair in the
            // message.
            throw new SimpleCommandExceptionType(
                    Component.translatable(
                        "challenge-library.command.challenge.conflict",
                        conflict[0].displayNameComponent(),
                        conflict[1].displayNameComponent()))
                .create();
          }
        }
      }
    }

    // This is reached only after every check has passed, so any exception thrown above leaves the
    // stored selection unchanged.
    session.selectChallenges(newChallenges);
    return 1;
  }

  /**
   * Checks run in this order: permission, then an empty selection, then an already running
   * session, and only then the choice between resume and a fresh start.
   */
  private static int executeStart(CommandSourceStack source) throws CommandSyntaxException {
    if (source.getPlayer() != null
        && !ChallengeSessionManager.get(source.getServer()).isAllowed(source.getPlayer())) {
      throw new SimpleCommandExceptionType(
              Component.translatable("challenge-library.command.no_permission"))
          .create();
    }
    ChallengeSessionManager.Session session = ChallengeSessionManager.get(source.getServer());
    if (session.getSelectedChallenges().contains(ChallengeType.NONE)) {
      source.sendFailure(Component.translatable("challenge-library.command.challenge.none_selected"));
      return 0;
    }
    if (session.isStarted()) {
      source.sendFailure(
          Component.translatable("challenge-library.command.challenge.already_running"));
      return 0;
    }
    
    // A positive start tick is taken as an earlier run to continue, so resume() is used. A start
    // tick of 0 or below goes to start().
    boolean resumed = session.getStartWorldTick() > 0;
    
    if (resumed) {
      if (!session.resume()) {
        source.sendFailure(Component.translatable("challenge-library.command.challenge.resume_failed"));
        return 0;
      }
      if (source.getPlayer() != null) {
        // Only the player who issued the command has an open screen closed. Other players' screens
        // are left as they are.
        source.getPlayer().closeContainer();
      }
      source.sendSuccess(
          () -> Component.translatable("challenge-library.command.challenge.resumed"), false);
      return 1;
    }

    if (!session.start()) {
      source.sendFailure(Component.translatable("challenge-library.command.challenge.start_failed"));
      return 0;
    }
    
    // Close any open screen for this player when starting
    if (source.getPlayer() != null) {
      source.getPlayer().closeContainer();
    }
    
    source.sendSuccess(
        () -> Component.translatable("challenge-library.command.challenge.started"), false);
    return 1;
  }

  /**
   * Each refusal has its own message: nothing selected, not running, or session.stop() returning
   * false.
   */
  private static int executeStop(CommandSourceStack source) throws CommandSyntaxException {
    if (source.getPlayer() != null
        && !ChallengeSessionManager.get(source.getServer()).isAllowed(source.getPlayer())) {
      throw new SimpleCommandExceptionType(
              Component.translatable("challenge-library.command.no_permission"))
          .create();
    }
    ChallengeSessionManager.Session session = ChallengeSessionManager.get(source.getServer());
    if (session.getSelectedChallenges().contains(ChallengeType.NONE)) {
      source.sendFailure(Component.translatable("challenge-library.command.challenge.none_selected"));
      return 0;
    }
    if (!session.isStarted()) {
      source.sendFailure(Component.translatable("challenge-library.command.challenge.not_running"));
      return 0;
    }
    if (!session.stop()) {
      source.sendFailure(Component.translatable("challenge-library.command.challenge.stop_failed"));
      return 0;
    }
    source.sendSuccess(
        () -> Component.translatable("challenge-library.command.challenge.stopped"), false);
    return 1;
  }

  /**
   * Unlike start and stop, there is no isStarted check here, so whether restarting an idle session
   * is allowed depends on session.restart's return value.
   */
  private static int executeRestart(CommandSourceStack source) throws CommandSyntaxException {
    if (source.getPlayer() != null
        && !ChallengeSessionManager.get(source.getServer()).isAllowed(source.getPlayer())) {
      throw new SimpleCommandExceptionType(
              Component.translatable("challenge-library.command.no_permission"))
          .create();
    }
    ChallengeSessionManager.Session session = ChallengeSessionManager.get(source.getServer());
    if (session.getSelectedChallenges().contains(ChallengeType.NONE)) {
      source.sendFailure(Component.translatable("challenge-library.command.challenge.none_selected"));
      return 0;
    }
    if (!session.restart()) {
      source.sendFailure(
          Component.translatable("challenge-library.command.challenge.restart_failed"));
      return 0;
    }
    source.sendSuccess(
        () -> Component.translatable("challenge-library.command.challenge.restarted"), false);
    return 1;
  }

  /**
   * Succeeds for any permitted source. A running session is stopped first, and the return value of
   * stop is ignored. The selection is then forced to {NONE}, so later start, stop and restart
   * calls refuse until a new challenge is selected.
   */
  private static int executeClear(CommandSourceStack source) throws CommandSyntaxException {
    if (source.getPlayer() != null
        && !ChallengeSessionManager.get(source.getServer()).isAllowed(source.getPlayer())) {
      throw new SimpleCommandExceptionType(
              Component.translatable("challenge-library.command.no_permission"))
          .create();
    }
    ChallengeSessionManager.Session session = ChallengeSessionManager.get(source.getServer());
    if (session.isStarted()) {
      session.stop();
    }
    session.selectChallenges(EnumSet.of(ChallengeType.NONE));
    source.sendSuccess(
        () -> Component.translatable("challenge-library.command.challenge.cleared"), false);
    return 1;
  }

  /**
   * Read-only, with no permission check. The running state comes from isStarted alone, not from
   * the timer or the selection.
   */
  private static int executeStatus(CommandSourceStack source) {
    ChallengeSessionManager.Session session = ChallengeSessionManager.get(source.getServer());
    Component status =
        session.isStarted()
            ? Component.translatable("challenge-library.status.running")
            : Component.translatable("challenge-library.status.waiting");
    // Display names are flattened to plain strings and joined. For example, {A, B} gives "A, B",
    // and {NONE} shows NONE's own display name. The result is wrapped in a literal component
    // because it is already text.
    String names = session.getSelectedChallenges().stream()
        .map(c -> c.displayNameComponent().getString())
        .collect(Collectors.joining(", "));
    source.sendSuccess(
        () ->
            Component.translatable(
                "challenge-library.command.challenge.status", Component.literal(names), status),
        false);
    return 1;
  }

  /**
   * Changes the global ChallengeLibraryConfig flag rather than session state, so the change is not
   * tied to the current selection or run.
   */
  private static int executeConfigSharedDeath(CommandSourceStack source, boolean value)
      throws CommandSyntaxException {
    if (source.getPlayer() != null
        && !ChallengeSessionManager.get(source.getServer()).isAllowed(source.getPlayer())) {
      throw new SimpleCommandExceptionType(
              Component.translatable("challenge-library.command.no_permission"))
          .create();
    }
    ChallengeLibraryConfig.setSharedDeathEnabled(value);
    String key =
        value
            ? "challenge-library.command.config.shareddeath.enabled"
            : "challenge-library.command.config.shareddeath.disabled";
    source.sendSuccess(() -> Component.translatable(key), false);
    return 1;
  }

  /**
   * There is no isAllowed check, and the selection is not consulted. A player source gets one
   * compass. A non-player source gives one to every online player. Both replies are literal
   * English text rather than translation keys.
   */
  private static int executeCompass(CommandSourceStack source) {
    ChallengeSessionManager.Session session = ChallengeSessionManager.get(source.getServer());
    net.minecraft.server.level.ServerPlayer player = source.getPlayer();
    if (player != null) {
      session.giveItemCompass(player);
      source.sendSuccess(() -> Component.literal("Item Compass given."), false);
    } else {
      for (net.minecraft.server.level.ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
        session.giveItemCompass(p);
      }
      source.sendSuccess(() -> Component.literal("Item Compass given to all players."), false);
    }
    return 1;
  }


}
