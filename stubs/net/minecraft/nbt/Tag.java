// Stand-in for Minecraft's NBT Tag (the game cannot be had here): a value in a compound or list.
package net.minecraft.nbt;

import java.util.Optional;

public interface Tag {
    Tag copy();

    default Optional<Number> asNumber() {
        return Optional.empty();
    }
}
