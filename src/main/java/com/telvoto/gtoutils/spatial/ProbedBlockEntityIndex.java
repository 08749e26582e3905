/*
 * Exposes block entity queries over a ProbedSink registered with BlockEntityTracking.TRACKER and
 * built on the sink of BlockEntityIndex.all(). The classifier maps a block entity class to a Kind,
 * and it is passed together with the probe and optional admit predicates to the sink. Every query
 * casts the Level to LevelIndexHolder and splits the center into three ints before delegating.
 */
package com.telvoto.gtoutils.spatial;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public final class ProbedBlockEntityIndex {

    /**
     * The Kind values returned by the classifier, which the ProbedSink receives.
     */
    public enum Kind { NONE, CANDIDATE, PROBE }

    private final ProbedSink<BlockEntity> sink;

    private ProbedBlockEntityIndex(ProbedSink<BlockEntity> sink) {
        this.sink = sink;
    }

    /**
     * Passes null for admit.
     */
    public static ProbedBlockEntityIndex create(Function<Class<?>, Kind> classifier,
            Predicate<? super BlockEntity> probe) {
        return create(classifier, probe, null);
    }

    public static ProbedBlockEntityIndex create(Function<Class<?>, Kind> classifier,
            Predicate<? super BlockEntity> probe,
            @Nullable Predicate<? super BlockEntity> admit) {
        Tracker<BlockEntity> tracker = BlockEntityTracking.TRACKER;
        TypedSink<BlockEntity, BlockEntity> all = BlockEntityIndex.all().sink();
        // Keeps the instance returned by register, not the one passed to it.
        return new ProbedBlockEntityIndex(tracker.register(
                new ProbedSink<>(tracker, all, classifier, probe, admit)));
    }

    /**
     * Returns the int from the sink and adds the results to out. filter may be null.
     */
    public int query(Level level, BlockPos center, BlockRange range,
            @Nullable Predicate<? super BlockEntity> filter, Collection<? super BlockEntity> out) {
        return sink.query((LevelIndexHolder) level, center.m_123341_(), center.m_123342_(),
                center.m_123343_(), range, filter, out);
    }

    public void forEach(Level level, BlockPos center, BlockRange range,
            @Nullable Predicate<? super BlockEntity> filter, Consumer<? super BlockEntity> action) {
        sink.forEach((LevelIndexHolder) level, center.m_123341_(), center.m_123342_(),
                center.m_123343_(), range, filter, action);
    }

    @Nullable
    public BlockEntity findAny(Level level, BlockPos center, BlockRange range,
            @Nullable Predicate<? super BlockEntity> filter) {
        return sink.findAny((LevelIndexHolder) level, center.m_123341_(), center.m_123342_(),
                center.m_123343_(), range, filter);
    }

    /**
     * Both counts are read from the sink for the given level.
     */
    public int candidateCount(Level level) {
        return sink.candidateCount((LevelIndexHolder) level);
    }

    public int sweptSectionCount(Level level) {
        return sink.sweptSectionCount((LevelIndexHolder) level);
    }
}
