// Stand-in for Minecraft's FluidState (the game cannot be had here): empty, or the source of a liquid named by its tag.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);
    private final TagKey<Fluid> fluid;

    public FluidState(TagKey<Fluid> fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid == null;
    }

    public boolean isSource() {
        return fluid != null;
    }
}
