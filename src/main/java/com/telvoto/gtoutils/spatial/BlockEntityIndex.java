package com.telvoto.gtoutils.spatial;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Typed view onto the shared block entity tracker. Each instance owns one registered sink, and
 * that sink holds a separate BlockIndex per level.
 */
public final class BlockEntityIndex<T> {

    private final TypedSink<BlockEntity, T> sink;

    private BlockEntityIndex(TypedSink<BlockEntity, T> sink) {
        this.sink = sink;
    }

    /** Indexes every BlockEntity that is an instance of {@code type}. */
    public static <T> BlockEntityIndex<T> create(Class<T> type) {
        return create(type, null);
    }

    /** Indexes every BlockEntity that is an instance of {@code type} and passes {@code admit}. */
    public static <T> BlockEntityIndex<T> create(Class<T> type, @Nullable Predicate<? super T> admit) {
        // Every call registers another sink with the tracker, so create once and keep the result.
        // Calling create per query would keep adding sinks.
        return new BlockEntityIndex<>(BlockEntityTracking.TRACKER.register(new TypedSink<>(type, admit)));
    }

    /** The shared index over every BlockEntity in the world. Prefer this over registering your own. */
    public static BlockEntityIndex<BlockEntity> all() {
        return All.INDEX;
    }

    // Holder class: the shared index is created and registered on the first call to all().
    private static final class All {

        static final BlockEntityIndex<BlockEntity> INDEX = BlockEntityIndex.create(BlockEntity.class);
    }

    TypedSink<BlockEntity, T> sink() {
        return sink;
    }

    /**
     * Null when this level holds no index for this sink. Every query below then answers as if the
     * index were empty.
     */
    private @Nullable BlockIndex<T> index(Level level) {
        return sink.index((LevelIndexHolder) level);
    }

    // ================================================================================================== geometric queries

    /** Adds every match passing {@code filter} within {@code range} of {@code (x,y,z)} to {@code out}; returns how many. */
    public int query(Level level, int x, int y, int z, BlockRange range, @Nullable Predicate<? super T> filter, Collection<? super T> out) {
        BlockIndex<T> index = index(level);
        // A missing index counts as zero matches, and nothing is appended to out.
        return index == null ? 0 : index.query(x, y, z, range, filter, out);
    }

    public int query(Level level, BlockPos center, BlockRange range, @Nullable Predicate<? super T> filter, Collection<? super T> out) {
        return query(level, center.m_123341_(), center.m_123342_(), center.m_123343_(), range, filter, out);
    }

    /** Passes every match passing {@code filter} within {@code range} to {@code action}. */
    public void forEach(Level level, int x, int y, int z, BlockRange range,
                                       @Nullable Predicate<? super T> filter, Consumer<? super T> action) {
        BlockIndex<T> index = index(level);
        if (index != null) {
            // This goes to the consumer overload of BlockIndex.query, so matches go straight to
            // action without a collection.
            index.query(x, y, z, range, filter, action);
        }
    }

    public void forEach(Level level, BlockPos center, BlockRange range, @Nullable Predicate<? super T> filter, Consumer<? super T> action) {
        forEach(level, center.m_123341_(), center.m_123342_(), center.m_123343_(), range, filter, action);
    }

    /** Early-exit: the first match found, or {@code null}. */
    public @Nullable T findAny(Level level, int x, int y, int z, BlockRange range, @Nullable Predicate<? super T> filter) {
        BlockIndex<T> index = index(level);
        return index == null ? null : index.findAny(x, y, z, range, filter);
    }

    public @Nullable T findAny(Level level, BlockPos center, BlockRange range, @Nullable Predicate<? super T> filter) {
        return findAny(level, center.m_123341_(), center.m_123342_(), center.m_123343_(), range, filter);
    }

    /** The match closest to {@code (x,y,z)}, with a deterministic tie-break. */
    public @Nullable T findNearest(Level level, int x, int y, int z, BlockRange range, @Nullable Predicate<? super T> filter) {
        BlockIndex<T> index = index(level);
        return index == null ? null : index.findNearest(x, y, z, range, filter);
    }

    public @Nullable T findNearest(Level level, BlockPos center, BlockRange range, @Nullable Predicate<? super T> filter) {
        return findNearest(level, center.m_123341_(), center.m_123342_(), center.m_123343_(), range, filter);
    }

    // ================================================================================================== level-wide queries

    /** Early-exit level-wide predicate scan: the first match, or {@code null}. */
    public @Nullable T findAny(Level level, Predicate<? super T> filter) {
        BlockIndex<T> index = index(level);
        // This scans the whole level rather than a range, so its cost grows with the number of
        // indexed values.
        return index == null ? null : index.findAny(filter);
    }

    public void forEach(Level level, Consumer<? super T> action) {
        BlockIndex<T> index = index(level);
        if (index != null) {
            index.forEach(action);
        }
    }

    // ================================================================================================== exact lookups

    /** The indexed value at {@code pos}, or {@code null}. */
    public @Nullable T get(Level level, BlockPos pos) {
        BlockIndex<T> index = index(level);
        // The lookup is by exact position. A value at a neighbouring block is never returned.
        return index == null ? null : index.get(pos);
    }

    public int size(Level level) {
        BlockIndex<T> index = index(level);
        return index == null ? 0 : index.size();
    }

    /**
     * Bumps on every change to the level's index.
     */
    public int version(Level level) {
        BlockIndex<T> index = index(level);
        // A level with no index reports 0, the same as a fresh index, so a cached version shows no
        // change until the first insertion.
        return index == null ? 0 : index.version();
    }
}
