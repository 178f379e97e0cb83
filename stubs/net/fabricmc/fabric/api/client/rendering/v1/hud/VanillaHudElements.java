// Stand-in for Fabric API's VanillaHudElements (the API cannot be had here): ids of the game's own HUD parts.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier OVERLAY_MESSAGE = Identifier.parse("minecraft:overlay_message");
}
