// Stand-in for Minecraft's BlockHitResult (the game cannot be had here): the block a use-on-block click hit.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult {
    private final BlockPos blockPos;

    public BlockHitResult(BlockPos blockPos) {
        this.blockPos = blockPos.immutable();
    }

    public BlockPos getBlockPos() {
        return blockPos;
    }
}
