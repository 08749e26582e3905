// Stand-in for Minecraft 1.20.1's ClientChunkCache: the client's chunk storage around its view
// centre, with the members the mod's client mixins reach. Not the game.
package net.minecraft.client.multiplayer;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache {

    volatile Storage f_104410_;

    public ClientChunkCache(int viewRadius) {
        f_104410_ = new Storage(viewRadius);
    }

    /** Stores a chunk received from the server; one outside the view is dropped. */
    public void receiveChunk(LevelChunk chunk) {
        f_104410_.put(chunk);
    }

    public void updateViewCenter(int x, int z) {
        f_104410_.viewCenterX = x;
        f_104410_.viewCenterZ = z;
    }

    /** A new storage for the new radius, holding the stored chunks in range of it. */
    public void updateViewRadius(int viewRadius) {
        Storage old = f_104410_;
        if (viewRadius != old.chunkRadius) {
            Storage storage = new Storage(viewRadius);
            storage.viewCenterX = old.viewCenterX;
            storage.viewCenterZ = old.viewCenterZ;
            for (int i = 0; i < old.f_104466_.length(); i++) {
                LevelChunk chunk = old.f_104466_.get(i);
                if (chunk != null) {
                    storage.put(chunk);
                }
            }
            f_104410_ = storage;
        }
    }

    /** A chunk keeps its slot until another chunk takes it, so chunks out of view stay stored. */
    final class Storage {

        final AtomicReferenceArray<LevelChunk> f_104466_;
        final int chunkRadius;
        private final int viewRange;
        volatile int viewCenterX;
        volatile int viewCenterZ;

        Storage(int chunkRadius) {
            this.chunkRadius = chunkRadius;
            this.viewRange = chunkRadius * 2 + 1;
            this.f_104466_ = new AtomicReferenceArray<>(viewRange * viewRange);
        }

        /** Takes the chunk's slot if the chunk is in view. */
        void put(LevelChunk chunk) {
            ChunkPos pos = chunk.m_7697_();
            if (m_104500_(pos.f_45578_, pos.f_45579_)) {
                f_104466_.set(Math.floorMod(pos.f_45579_, viewRange) * viewRange
                        + Math.floorMod(pos.f_45578_, viewRange), chunk);
            }
        }

        /** Whether the chunk is in view of the centre. */
        boolean m_104500_(int x, int z) {
            return Math.abs(x - viewCenterX) <= chunkRadius && Math.abs(z - viewCenterZ) <= chunkRadius;
        }
    }
}
