package com.telvoto.gtoutils.spatial;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

final class Tracker<E> {

    /**
     * How the tracker reads and updates the state of its tracked elements.
     */
    interface Access<E> {
        /**
         * The owning level's holder, or {@code null} when there is none.
         */
        @Nullable
        LevelIndexHolder holder(E element);

        /**
         * The element's current position.
         */
        BlockPos pos(E element);

        /**
         * Whether the element is live.
         */
        boolean live(E element);

        int probedMask(E element);

        void setProbedMask(E element, int mask);
    }

    /**
     * One index's view of this tracker's events.
     *
     * <p>
     * {@code accepts} runs once per concrete class when that class's dispatch
     * table is built.
     */
    abstract static class Sink<E> {
        abstract boolean accepts(Class<?> type);

        abstract void added(LevelIndexHolder holder, E element, BlockPos pos);

        abstract void removed(LevelIndexHolder holder, E element, BlockPos pos);
    }

    private final Access<E> access;
    private final List<Sink<E>> sinks = new CopyOnWriteArrayList<>();
    // per-class list of the sinks that accept it
    private final ClassValue<Sink<E>[]> byClass = new ClassValue<Sink<E>[]>() {
        @Override
        protected Sink<E>[] computeValue(Class<?> type) {
            List<Sink<E>> list = new ArrayList<>();
            for (Sink<E> sink : sinks)
                if (sink.accepts(type))
                    list.add(sink);
            return list.toArray(new Sink[0]);
        }
    };
    private volatile boolean started;
    private int probeBits;

    Tracker(Access<E> access) {
        this.access = access;
    }

    Access<E> access() {
        return access;
    }

    synchronized <S extends Sink<E>> S register(S sink) {
        // Started flips on the first added or removed event; registration must come before it.
        if (started)
            throw new IllegalStateException(
                    "block entity indexes must be created during mod loading, before any level loads block entities");
        sinks.add(sink);
        return sink;
    }

    /** Hands out the next unused bit of the probed mask. */
    synchronized int allocateProbeBit() {
        // An int mask has 32 bits; the 32nd call returns 1 << 31, a negative int.
        if (probeBits >= 32)
            throw new IllegalStateException("too many probed indexes (max 32)");
        return 1 << probeBits++;
    }

    boolean started() {
        return started;
    }

    private void start() {
        synchronized (this) {
            started = true;
        }
    }

    void added(E e) {
        // The first event closes registration.
        if (!started)
            start();
        Sink<E>[] targets = byClass.get(e.getClass());
        // Classes no sink accepts return before the holder lookup.
        if (targets.length == 0)
            return;
        LevelIndexHolder holder = access.holder(e);
        // Elements with no owning holder reach no sink.
        if (holder == null)
            return;
        BlockPos pos = access.pos(e);
        for (Sink<E> sink : targets)
            sink.added(holder, e, pos);
    }

    void removed(E e) {
        if (!started)
            start();
        Sink<E>[] targets = byClass.get(e.getClass());
        if (targets.length == 0)
            return;
        LevelIndexHolder holder = access.holder(e);
        if (holder == null)
            return;
        BlockPos pos = access.pos(e);
        for (Sink<E> sink : targets)
            sink.removed(holder, e, pos);
    }
}
