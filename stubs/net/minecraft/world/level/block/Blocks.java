// Stand-in for Minecraft's Blocks (the game cannot be had here): the blocks this mod and its tests name; each is
// registered in BuiltInRegistries.BLOCK as minecraft:<constant name in lower case>.
package net.minecraft.world.level.block;

import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = new Block(false, FluidState.EMPTY);
    public static final Block STONE = new Block(true, FluidState.EMPTY);
    public static final Block DIRT = new Block(false, FluidState.EMPTY);
    public static final Block GRASS_BLOCK = new Block(false, FluidState.EMPTY);
    public static final Block GRAVEL = new Block(false, FluidState.EMPTY);
    public static final Block NETHERRACK = new Block(true, FluidState.EMPTY);
    public static final Block OBSIDIAN = new Block(true, FluidState.EMPTY);
    public static final Block WATER = new Block(false, new FluidState(FluidTags.WATER));
    public static final Block LAVA = new Block(false, new FluidState(FluidTags.LAVA));
}
