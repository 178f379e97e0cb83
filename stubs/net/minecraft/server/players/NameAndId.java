// Stand-in for Minecraft's NameAndId (the game cannot be had here): a player's id and name, as the op list keys them.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) {
        this(profile.id(), profile.name());
    }
}
