/*
 * Blocks jumping for server players while the No Jumping challenge runs on their server. Ground
 * jumps and liquid jumps are cancelled at their head. Attempts to set the jumping flag to true are
 * dropped, so the flag keeps its previous value. Other living entities, client-side players and
 * servers without the challenge are unaffected.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$blockGroundJump(CallbackInfo callbackInfo) {
        // Only ServerPlayer instances continue past this point; mobs and client-side players leave
        // here.
        if (!((Object) this instanceof ServerPlayer serverPlayer)) {
            return;
        }

        MinecraftServer server = serverPlayer.level().getServer();
        if (server == null || !ChallengeSessionManager.isNoJumpingRunning(server)) {
            return;
        }

        // Cancelling at the head skips the whole jump, including the upward velocity it would
        // apply.
        callbackInfo.cancel();
    }

    @Inject(method = "jumpInLiquid", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$blockLiquidJump(TagKey<Fluid> fluidTag, CallbackInfo callbackInfo) {
        if (!((Object) this instanceof ServerPlayer serverPlayer)) {
            return;
        }

        MinecraftServer server = serverPlayer.level().getServer();
        if (server == null || !ChallengeSessionManager.isNoJumpingRunning(server)) {
            return;
        }

        callbackInfo.cancel();
    }

    @Inject(method = "setJumping", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$forceDisableJumpingFlag(boolean jumping, CallbackInfo callbackInfo) {
        // Setting jumping to false is never blocked, so the flag can still be cleared while the
        // challenge runs.
        if (!jumping || !((Object) this instanceof ServerPlayer serverPlayer)) {
            return;
        }

        MinecraftServer server = serverPlayer.level().getServer();
        if (server == null || !ChallengeSessionManager.isNoJumpingRunning(server)) {
            return;
        }

        callbackInfo.cancel();
    }
}
