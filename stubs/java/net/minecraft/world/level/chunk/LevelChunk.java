// Stand-in for Minecraft 1.20.1's LevelChunk: the members the mod calls, and setting and removing
// block entities as the game does. Not the game.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {

    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.m_151561_() - level.m_151560_()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        return blockEntities;
    }

    public ChunkPos m_7697_() {
        return pos;
    }

    /** The index in m_183278_ of the section at section y. */
    public int m_151566_(int sectionY) {
        return sectionY - level.m_151560_();
    }

    public LevelChunkSection m_183278_(int index) {
        return sections[index];
    }

    /**
     * Sets the block entity live in this chunk; one already at its position is then marked
     * removed.
     */
    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntity.setLevel(level);
        blockEntity.clearRemoved();
        BlockEntity old = blockEntities.put(blockEntity.m_58899_(), blockEntity);
        if (old != null && old != blockEntity) {
            old.setRemoved();
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity removed = blockEntities.remove(pos);
        if (removed != null) {
            removed.setRemoved();
        }
    }
}
