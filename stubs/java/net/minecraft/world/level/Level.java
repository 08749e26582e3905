// Stand-in for Minecraft 1.20.1's Level: the members the mod calls, and loading, unloading and
// block states for the example and tests to drive it as the game does. Not the game.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class Level implements LevelAccessor {

    private final int minSection;
    private final int maxSection;
    private final boolean debug;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    /** Sections minSection (inclusive) to maxSection (exclusive) in height. */
    public Level(int minSection, int maxSection, boolean debug) {
        this.minSection = minSection;
        this.maxSection = maxSection;
        this.debug = debug;
    }

    public boolean m_46659_() {
        return debug;
    }

    public int m_151560_() {
        return minSection;
    }

    public int m_151561_() {
        return maxSection;
    }

    /** The loaded chunk, or an empty one where none is loaded. */
    public LevelChunk m_6325_(int x, int z) {
        LevelChunk chunk = chunks.get(key(x, z));
        return chunk != null ? chunk : new EmptyLevelChunk(this, new ChunkPos(x, z));
    }

    /** Void air outside the height or in a chunk that is not loaded. */
    public BlockState m_8055_(BlockPos pos) {
        LevelChunkSection section = section(pos);
        return section == null ? Blocks.f_50626_.m_49966_()
                : section.m_62982_(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15);
    }

    public LevelChunk loadChunk(int x, int z) {
        return chunks.computeIfAbsent(key(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    /** Marks every block entity of the chunk removed, as the game does when a chunk unloads. */
    public void unloadChunk(int x, int z) {
        LevelChunk chunk = chunks.remove(key(x, z));
        if (chunk != null) {
            List<BlockEntity> unloaded = List.copyOf(chunk.m_62954_().values());
            chunk.m_62954_().clear();
            unloaded.forEach(BlockEntity::setRemoved);
        }
    }

    /** False where the position is outside the height or its chunk is not loaded. */
    public boolean setBlockState(BlockPos pos, BlockState state) {
        LevelChunkSection section = section(pos);
        if (section != null) {
            section.setBlockState(pos.m_123341_() & 15, pos.m_123342_() & 15, pos.m_123343_() & 15, state);
        }
        return section != null;
    }

    private LevelChunkSection section(BlockPos pos) {
        int sectionY = pos.m_123342_() >> 4;
        LevelChunk chunk = chunks.get(key(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        return chunk == null || sectionY < minSection || sectionY >= maxSection
                ? null : chunk.m_183278_(chunk.m_151566_(sectionY));
    }

    private static long key(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }
}
