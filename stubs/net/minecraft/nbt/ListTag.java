// Stand-in for Minecraft's ListTag (the game cannot be had here): an ordered list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    public double getDoubleOr(int index, double fallback) {
        return index < size() ? get(index).asNumber().map(Number::doubleValue).orElse(fallback) : fallback;
    }

    public float getFloatOr(int index, float fallback) {
        return index < size() ? get(index).asNumber().map(Number::floatValue).orElse(fallback) : fallback;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(tag -> copy.add(tag.copy()));
        return copy;
    }
}
