// Stand-in for Minecraft's LevelChunk (the game cannot be had here): a snapshot of one chunk's sections and block entities.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities;

    public LevelChunk(LevelChunkSection[] sections, Map<BlockPos, BlockEntity> blockEntities) {
        this.sections = sections;
        this.blockEntities = blockEntities;
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
