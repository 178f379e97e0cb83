// Stand-in for Minecraft's LeavesBlock (the game cannot be had here): marks leaf blocks.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;

public class LeavesBlock extends Block {
    public LeavesBlock() {
        super(false, FluidState.EMPTY);
    }
}
