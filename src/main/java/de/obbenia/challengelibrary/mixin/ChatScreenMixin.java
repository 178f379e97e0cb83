/*
 * Intercepts clicks on chat text on the client. When the clicked style carries a run-command click
 * event for exactly "/challenge start" or "/challenge stop", the command is sent to the server and
 * the click is reported as handled, so the original handler never runs. The event's action and
 * command text are read by reflection over its declared no-argument methods, not through fixed
 * accessors. Every other click falls through to normal handling.
 */
package de.obbenia.challengelibrary.mixin;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(ChatScreen.class)
public abstract class ChatScreenMixin {

    @Inject(method = "handleComponentClicked", at = @At("HEAD"), cancellable = true)
    private void challengeLibrary$bypassCommandConfirmation(
            Style style,
            boolean shiftDown,
            CallbackInfoReturnable<Boolean> callbackInfo
    ) {
        if (style == null || style.getClickEvent() == null) {
            return;
        }

        ClickEvent clickEvent = style.getClickEvent();
        boolean isRunCommand = false;
        String command = null;

        try {
            // Each zero-argument method is probed: one returning ClickEvent.Action supplies the
            // action, and one returning String with one of the listed names supplies the command
            // text.
            for (Method method : clickEvent.getClass().getDeclaredMethods()) {
                if (method.getParameterCount() == 0) {
                    if (method.getReturnType() == ClickEvent.Action.class) {
                        Object action = method.invoke(clickEvent);
                        if (action == ClickEvent.Action.RUN_COMMAND) {
                            isRunCommand = true;
                        }
                    } else if (method.getReturnType() == String.class) {
                        String name = method.getName();
                        if (name.equals("command") || name.equals("getValue") || name.equals("value") || name.equals("actionValue")) {
                            command = (String) method.invoke(clickEvent);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Only exact matches count, including the leading slash. If reflection failed,
        // isRunCommand stays false or command stays null, and the click goes to normal handling.
        if (isRunCommand && command != null && (command.equals("/challenge start") || command.equals("/challenge stop"))) {
            Minecraft client = Minecraft.getInstance();
            if (client.player != null && client.player.connection != null) {
                // sendCommand takes the command without its slash, so "/challenge start" is sent
                // as "challenge start".
                client.player.connection.sendCommand(command.substring(1));
                // Setting a return value at the head cancels the original method. Without a player
                // or a connection, the click instead falls through.
                callbackInfo.setReturnValue(true);
            }
        }
    }
}
