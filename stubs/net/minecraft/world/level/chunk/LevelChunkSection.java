// Stand-in for Minecraft's LevelChunkSection (the game cannot be had here): 16x16x16 block states.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;

    public LevelChunkSection(PalettedContainer<BlockState> states) {
        this.states = states;
    }

    /**
     * Scans every state; Minecraft instead checks a stored non-air count.
     */
    public boolean hasOnlyAir() {
        boolean[] onlyAir = {true};
        states.getAll(state -> onlyAir[0] &= state.isAir());
        return onlyAir[0];
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }
}
