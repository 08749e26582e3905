// Stand-in for Minecraft 1.20.1's EmptyLevelChunk: what a level answers for a chunk not loaded.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class EmptyLevelChunk extends LevelChunk {

    public EmptyLevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }
}
