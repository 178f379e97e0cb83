/*
 * Hooks the start of every container-menu click and, for server players only, cancels the click
 * when the one-inventory-slot challenge is running and OneInventorySlotChallenge judges this slot,
 * button and input to be blocked. Clicks by any other player fall through to the vanilla body
 * unchanged.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;
import de.obbenia.challengelibrary.challenge.OneInventorySlotChallenge;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
public abstract class AbstractContainerMenuMixin {
    /**
     * Runs before the vanilla body, so cancelling keeps the locked-slot markers where they are.
     */
    @Inject(method = "clicked", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$blockLockedSlotClick(int slot, int button, ContainerInput input, Player player, CallbackInfo ci) {
        // Only server players are checked; the client follows the server's slot updates.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        // The level's server can be null here, and the null check below keeps that case away from
        // the session lookup.
        MinecraftServer server = serverPlayer.level().getServer();
        // The running check comes first, so shouldBlockContainerClick is only consulted while that
        // challenge is active.
        if (server != null && ChallengeSessionManager.isOneInventorySlotRunning(server)
                && OneInventorySlotChallenge.shouldBlockContainerClick(serverPlayer, slot, input, button)) {
            ci.cancel();
        }
    }
}
