/*
 * Passes each loaded player data tag through ChallengeSessionManager.sanitizePlayerDataTag after
 * PlayerDataStorage.load returns, before the caller receives it.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerDataStorage.class)
public abstract class PlayerDataStorageMixin {

    @Inject(
            method = "load",
            at = @At("RETURN"),
            cancellable = true
    )
    private void challengeLibrary$repairInvalidPlayerData(
            NameAndId nameAndId,
            String playerId,
            CallbackInfoReturnable<Optional<CompoundTag>> callbackInfo
    ) {
        Optional<CompoundTag> loadedData = callbackInfo.getReturnValue();
        // When nothing is stored for this player, there is nothing to repair.
        if (loadedData.isEmpty()) {
            return;
        }

        CompoundTag playerData = loadedData.get();
        // The sanitizer reports whether it changed the tag; false leaves the original return value
        // in place.
        if (!ChallengeSessionManager.sanitizePlayerDataTag(playerData)) {
            return;
        }

        // Wraps the same tag instance the sanitizer worked on; no copy is made here.
        callbackInfo.setReturnValue(Optional.of(playerData));
    }
}
