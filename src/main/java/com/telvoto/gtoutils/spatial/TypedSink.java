package com.telvoto.gtoutils.spatial;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * One type-specific filtered view over a {@link Tracker}: keeps only positions whose value is a
 * {@link #type} and, if set, passes {@link #admit}, stored in a per-holder {@link BlockIndex}.
 */
final class TypedSink<E, T> extends Tracker.Sink<E> {

    private final Class<T> type;
    @Nullable
    private final Predicate<? super T> admit;
    /** Per-holder type-filtered index. */
    private final LevelBlockIndex<T> store = LevelBlockIndex.create();

    TypedSink(Class<T> type, @Nullable Predicate<? super T> admit) {
        this.type = type;
        this.admit = admit;
    }

    @Override
    boolean accepts(Class<?> valueType) {
        // Subtypes count too, so a sink for an interface accepts every implementing class.
        return type.isAssignableFrom(valueType);
    }

    @Override
    void added(LevelIndexHolder holder, E value, BlockPos pos) {
        // type.cast throws ClassCastException if the value is not a T.
        var candidate = type.cast(value);
        // A null admit stores every value.
        if (admit == null || admit.test(candidate)) store.forHolder(holder).put(pos, candidate);
    }

    @Override
    void removed(LevelIndexHolder holder, E value, BlockPos pos) {
        // Looks up without creating, so removing from a holder that never stored anything does
        // nothing.
        var blockIndex = store.forHolderIfPresent(holder);
        if (blockIndex != null) blockIndex.remove(pos, type.cast(value));
    }

    /**
     * The view's index for a holder, or {@code null} if none has been created for it yet.
     */
    @Nullable
    BlockIndex<T> index(LevelIndexHolder holder) {
        return store.forHolderIfPresent(holder);
    }
}
