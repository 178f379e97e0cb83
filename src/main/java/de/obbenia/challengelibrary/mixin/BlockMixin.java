/*
 * Hooks block drop computation on the server: after BlockBehaviour.getDrops builds its list, that
 * same list object is passed to the challenge session manager of the level's server. Nothing here
 * replaces the return value, so any change has to act on the list that getDrops returns.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.class)
public abstract class BlockMixin {

    @Inject(method = "getDrops", at = @At("RETURN"), cancellable = true)
    private void challengeLibrary$randomizeDrops(
            BlockState blockState,
            LootParams.Builder builder,
            CallbackInfoReturnable<List<ItemStack>> callbackInfo
    ) {
        ServerLevel level = builder.getLevel();
        // Without a server level there is no server to look up a session for, so the drops are
        // returned unchanged.
        if (level == null) {
            return;
        }

        ChallengeSessionManager.get(level.getServer())
                .modifyBlockDrops(level, blockState, callbackInfo.getReturnValue());
    }
}
