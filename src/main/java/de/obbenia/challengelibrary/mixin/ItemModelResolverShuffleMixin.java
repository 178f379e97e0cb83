/*
 * Substitutes the stack that appendItemLayers builds model layers from with the one
 * NameTextureShuffleState.remapStack returns, so the drawn model follows the remapped stack.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.client.NameTextureShuffleState;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ItemModelResolver.class)
public abstract class ItemModelResolverShuffleMixin {

    @ModifyVariable(
            method = "appendItemLayers",
            at = @At("HEAD"),
            argsOnly = true
    )
    private ItemStack challengeLibrary$shuffleItemRenderStack(ItemStack stack) {
        // Unlike the hover-name hook, this one checks no active flag, so any gating has to happen
        // inside remapStack, whose result is used as is.
        return NameTextureShuffleState.remapStack(stack);
    }
}
