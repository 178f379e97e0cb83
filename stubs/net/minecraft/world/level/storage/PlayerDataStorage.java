// Stand-in for Minecraft's PlayerDataStorage (the game cannot be had here): holds load, the member a mixin targets;
// only the Mixin loader would run it, so it finds no stored data.
package net.minecraft.world.level.storage;

import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.players.NameAndId;

public class PlayerDataStorage {
    public Optional<CompoundTag> load(NameAndId nameAndId, String playerId) {
        return Optional.empty();
    }
}
