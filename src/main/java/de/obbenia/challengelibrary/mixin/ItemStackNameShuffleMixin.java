/*
 * Gives items a shuffled hover name on the client while Name/Texture Shuffle is active, using
 * NameTextureShuffleState both to decide and to supply the name.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.client.ChallengeClientState;
import de.obbenia.challengelibrary.client.NameTextureShuffleState;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ItemStack.class)
public abstract class ItemStackNameShuffleMixin {

    @Inject(method = "getHoverName", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$shuffleHoverName(CallbackInfoReturnable<Component> callbackInfo) {
        if (!ChallengeClientState.isNameTextureShuffleActive()) {
            return;
        }

        ItemStack self = (ItemStack) (Object) this;
        // Empty stacks and stacks with a custom name keep their normal name.
        if (self.isEmpty() || self.getCustomName() != null) {
            return;
        }

        ItemStack remapped = NameTextureShuffleState.remapStack(self);
        // Identity comparison: when remapStack returns the same instance, the item is treated as
        // unmapped and keeps its original name.
        if (remapped == self) {
            return;
        }

        // The name is looked up from the original stack, not the remapped one.
        callbackInfo.setReturnValue(NameTextureShuffleState.mappedNameFor(self));
    }
}
