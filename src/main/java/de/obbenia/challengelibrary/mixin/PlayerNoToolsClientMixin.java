/*
 * Client-side counterpart of the server No Tools hooks. While ChallengeClientState reports No
 * Tools active and the main-hand item is a disabled tool, the player mines at speed 1.0. The
 * player counts as having the correct tool only for blocks that need none. These are the same
 * answers the server hooks give, so client-side mining prediction matches what the server allows.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;
import de.obbenia.challengelibrary.client.ChallengeClientState;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
public abstract class PlayerNoToolsClientMixin {

    @Inject(method = "getDestroySpeed", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$syncNoToolsDestroySpeedClient(BlockState state, CallbackInfoReturnable<Float> callbackInfo) {
        Player player = (Player) (Object) this;
        if (!ChallengeClientState.isNoToolsActive()) {
            return;
        }

        if (!ChallengeSessionManager.isDisabledToolItem(player.getMainHandItem())) {
            return;
        }

        // 1.0 replaces the tool's speed, the same value the server hook returns.
        callbackInfo.setReturnValue(1.0f);
    }

    @Inject(method = "hasCorrectToolForDrops", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$syncNoToolsDropsClient(BlockState state, CallbackInfoReturnable<Boolean> callbackInfo) {
        Player player = (Player) (Object) this;
        if (!ChallengeClientState.isNoToolsActive()) {
            return;
        }

        if (!ChallengeSessionManager.isDisabledToolItem(player.getMainHandItem())) {
            return;
        }

        // Stone requires the correct tool, so this yields false and its drops are denied; dirt
        // does not, so this yields true.
        callbackInfo.setReturnValue(!state.requiresCorrectToolForDrops());
    }
}
