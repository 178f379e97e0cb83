/*
 * Cancels the effect of tools on mining while the No Tools challenge runs on the player's server.
 * With a disabled tool in the main hand, destroy speed is fixed at 1.0, and drops are allowed only
 * for blocks that do not require the correct tool. Both hooks answer at their head, so the normal
 * tool logic is skipped. Items not classed as disabled tools behave normally.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerNoToolsMixin {

    @Inject(method = "getDestroySpeed", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$disableToolMiningSpeed(BlockState state, CallbackInfoReturnable<Float> callbackInfo) {
        Player player = (Player) (Object) this;
        MinecraftServer server = player.level().getServer();
        // level().getServer() is null on a client-side level, so these hooks act only on the
        // server, and the client mixin covers prediction.
        if (server == null || !ChallengeSessionManager.isNoToolsRunning(server)) {
            return;
        }

        if (!ChallengeSessionManager.isDisabledToolItem(player.getMainHandItem())) {
            return;
        }

        // A pickaxe on stone would normally return its tool speed; here it gets 1.0, the
        // empty-hand baseline.
        callbackInfo.setReturnValue(1.0f);
    }

    @Inject(method = "hasCorrectToolForDrops", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$disableCorrectToolForDrops(BlockState state, CallbackInfoReturnable<Boolean> callbackInfo) {
        Player player = (Player) (Object) this;
        MinecraftServer server = player.level().getServer();
        if (server == null || !ChallengeSessionManager.isNoToolsRunning(server)) {
            return;
        }

        if (!ChallengeSessionManager.isDisabledToolItem(player.getMainHandItem())) {
            return;
        }

        // Blocks that need no tool stay harvestable, while blocks that need one yield no drops.
        callbackInfo.setReturnValue(!state.requiresCorrectToolForDrops());
    }
}
