/*
 * While No Tools is active on the client, replaces the first ItemStack argument of
 * submitArmWithItem with an empty stack whenever ChallengeSessionManager classes it as a disabled
 * tool, so the hand is drawn empty. Other items, and the inactive state, pass through untouched.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.challenge.ChallengeSessionManager;
import de.obbenia.challengelibrary.client.ChallengeClientState;

import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererNoToolsMixin {

    @ModifyVariable(method = "submitArmWithItem", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private ItemStack challengeLibrary$renderEmptyHandForDisabledTools(ItemStack itemStack) {
        if (!ChallengeClientState.isNoToolsActive()) {
            return itemStack;
        }

        if (!ChallengeSessionManager.isDisabledToolItem(itemStack)) {
            return itemStack;
        }

        // Only this render call's argument is replaced; nothing is written back to the inventory.
        return ItemStack.EMPTY;
    }
}
