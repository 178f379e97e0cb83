/*
 * Cancels a server player's jump from the ground at the start of the method whenever the player's
 * server reports a running no-jumping challenge.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$blockJumpFromGround(CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a ServerPlayer subtype
        // at compile time.
        ServerPlayer player = (ServerPlayer) (Object) this;
        MinecraftServer server = player.level().getServer();
        // Without a server there is no session to check, so the jump proceeds.
        if (server == null) {
            return;
        }

        if (ChallengeSessionManager.isNoJumpingRunning(server)) {
            // Cancelling at HEAD skips the entire jump.
            ci.cancel();
        }
    }
}
