// Stand-in for Minecraft's PalettedContainer (the game cannot be had here): 4096 values indexed by y, z, x.
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Consumer;

public class PalettedContainer<T> {
    private final List<T> values;

    public PalettedContainer(List<T> values) {
        this.values = values;
    }

    public T get(int x, int y, int z) {
        return values.get((y << 8) | (z << 4) | x);
    }

    public void getAll(Consumer<T> consumer) {
        values.forEach(consumer);
    }
}
