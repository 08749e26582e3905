/*
 * Keeps one BlockIndex per Level, created on first use by a LevelStore whose factory is
 * BlockIndex::new. The public methods take a Level, and LevelStore casts it to LevelIndexHolder.
 * The package-private methods take the holder directly.
 */
package com.telvoto.gtoutils.spatial;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class LevelBlockIndex<T> {

    private final LevelStore<BlockIndex<T>> store = LevelStore.create(BlockIndex::new);

    private LevelBlockIndex() {}

    public static <T> LevelBlockIndex<T> create() {
        return new LevelBlockIndex<>();
    }

    public BlockIndex<T> get(Level level) {
        return store.get(level);
    }

    @Nullable
    public BlockIndex<T> getIfPresent(Level level) {
        return store.getIfPresent(level);
    }

    public void release(Level level) {
        store.release(level);
    }

    /**
     * Creates the index through the store if it does not exist yet.
     */
    BlockIndex<T> forHolder(LevelIndexHolder holder) {
        return store.forHolder(holder);
    }

    @Nullable
    BlockIndex<T> forHolderIfPresent(LevelIndexHolder holder) {
        return store.forHolderIfPresent(holder);
    }

    void releaseHolder(LevelIndexHolder holder) {
        store.releaseHolder(holder);
    }
}
