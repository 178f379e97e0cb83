/*
 * While No Jumping is active on the client, runs after each KeyboardInput tick to release the jump
 * key binding and rebuild the computed key presses with jump forced to false. Every other movement
 * flag keeps the value read during this tick.
 */
package de.obbenia.challengelibrary.mixin;

import de.obbenia.challengelibrary.client.ChallengeClientState;

import net.minecraft.client.Options;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.KeyboardInput;
import net.minecraft.world.entity.player.Input;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(KeyboardInput.class)
public abstract class KeyboardInputMixin {

    /**
     * The client options, shadowed so the jump key binding can be reached.
     */
    @Shadow
    @Final
    private Options options;

    @Inject(method = "tick", at = @At("TAIL"))
    private void challengeLibrary$disableJumpKeyWhenNoJumpingActive(CallbackInfo callbackInfo) {
        if (!ChallengeClientState.isNoJumpingActive()) {
            return;
        }

        // Release the jump key binding and clear the jump input.
        this.options.keyJump.setDown(false);

        // The cast works because KeyboardInput is a ClientInput at runtime. Input holds its flags
        // as components, so a new one is built rather than edited.
        ClientInput self = (ClientInput) (Object) this;
        Input original = self.keyPresses;
        // The argument order is forward, backward, left, right, jump, shift, sprint; only the
        // fifth, jump, is forced off.
        self.keyPresses = new Input(
                original.forward(),
                original.backward(),
                original.left(),
                original.right(),
                false,
                original.shift(),
                original.sprint()
        );
    }
}
