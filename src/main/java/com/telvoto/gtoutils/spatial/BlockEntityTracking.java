/*
 * Owns the one Tracker for block entities and its Access adapter, which reads each block entity's
 * holder, position, liveness and probed bitmask through the mixin interfaces; added and removed
 * forward lifecycle events to it, and setVisible adds or removes every block entity of a chunk
 * when the chunk's shown state changes.
 */
package com.telvoto.gtoutils.spatial;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class BlockEntityTracking {

    static final Tracker<BlockEntity> TRACKER = new Tracker<>(new Tracker.Access<>() {
        @Override
        public @Nullable LevelIndexHolder holder(BlockEntity be) {
            // Yields null when m_58904_ returns anything that is not a LevelIndexHolder, including
            // null.
            return be.m_58904_() instanceof LevelIndexHolder holder ? holder : null;
        }

        @Override
        public BlockPos pos(BlockEntity be) {
            return be.m_58899_();
        }

        @Override
        public boolean live(BlockEntity be) {
            return !be.m_58901_();
        }

        @Override
        public int probedMask(BlockEntity be) {
            return ((TrackedBlockEntity) be).gtoutils$probedMask();
        }

        @Override
        public void setProbedMask(BlockEntity be, int mask) {
            ((TrackedBlockEntity) be).gtoutils$setProbedMask(mask);
        }
    });

    private BlockEntityTracking() {}

    public static void added(BlockEntity be) {
        TRACKER.added(be);
    }

    public static void removed(BlockEntity be) {
        TRACKER.removed(be);
    }

    /**
     * Adds or removes a chunk's block entities when the chunk is shown or hidden.
     */
    public static void setVisible(LevelChunk chunk, boolean visible) {
        TrackedChunk tracked = (TrackedChunk) chunk;
        // Proceeds only on a change: showing needs hidden to be true, and hiding needs it to be
        // false.
        if (tracked.gtoutils$hidden() != visible) {
            return; // already there
        }
        // Flipped before the loop, so a repeat call made during the loop returns at once.
        tracked.gtoutils$setHidden(!visible);
        for (BlockEntity be : chunk.m_62954_().values()) {
            if (visible) {
                TRACKER.added(be);
            } else {
                TRACKER.removed(be);
            }
        }
    }
}
