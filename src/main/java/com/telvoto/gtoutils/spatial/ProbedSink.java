package com.telvoto.gtoutils.spatial;

import com.telvoto.gtoutils.spatial.ProbedBlockEntityIndex.Kind;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

import org.jetbrains.annotations.Nullable;

/**
 * Sink that keeps, per level, the set of members that passed a probe predicate. Members are
 * classified by class into candidates (admitted directly when pushed) and probe members (tested
 * lazily when a query first touches their section).
 *
 * <p>A section is swept once, the first time a query covers it; sections stay marked as swept.
 * Probe members pushed into an already-swept section are recorded in {@code fresh} and probed by
 * the next query whose range covers them.
 */
final class ProbedSink<E> extends Tracker.Sink<E> {

    /** Beyond this many sections a single query sweeps ambiently instead of section-by-section. */
    static final int MAX_SECTIONS = 4096;

    private final Predicate<? super E> probe;
    @Nullable
    private final Predicate<? super E> admit;
    private final Tracker.Access<E> access;
    private final TypedSink<E, E> all;
    private final int bit;
    private final ClassValue<Kind> kinds;

    static final class State<E> {
        final BlockIndex<E> candidates = new BlockIndex<>();
        /** Probe members pushed into already-swept sections that have not been probed yet. */
        final BlockIndex<E> fresh = new BlockIndex<>();
        final LongOpenHashSet swept = new LongOpenHashSet();
        /** Reused query scratch for the outermost sweep; nested sweeps (tracked by
         *  {@link #depth}) get their own list. */
        final ArrayList<E> scratch = new ArrayList<>();
        int depth;
    }

    private final LevelStore<State<E>> store = LevelStore.create(State::new);

    ProbedSink(Tracker<E> tracker, TypedSink<E, E> all,
               Function<Class<?>, Kind> classifier,
               Predicate<? super E> probe, @Nullable Predicate<? super E> admit) {
        // Each sink owns one bit of the shared probed mask, so several sinks probe the same member
        // independently.
        this.bit = tracker.allocateProbeBit();
        this.access = tracker.access();
        this.all = all;
        this.probe = probe;
        this.admit = admit;
        // The result is cached per class, and a null from the classifier means the class is not
        // tracked.
        this.kinds = new ClassValue<>() {
            @Override
            protected Kind computeValue(Class<?> type) {
                Kind kind = classifier.apply(type);
                return kind == null ? Kind.NONE : kind;
            }
        };
    }

    @Override
    boolean accepts(Class<?> type) {
        return kinds.get(type) != Kind.NONE;
    }

    @Override
    void added(LevelIndexHolder holder, E member, BlockPos pos) {
        Kind kind = kinds.get(member.getClass());
        // Candidates skip the probe; only the admit filter applies, once, at push time.
        if (kind == Kind.CANDIDATE) {
            if (admit != null && !admit.test(member)) {
                return;
            }
            store.forHolder(holder).candidates.put(pos, member);
            return;
        }
        // A member appearing inside an already-swept section would never be swept again;
        // record it so the next covering query probes it.
        State<E> state = store.forHolderIfPresent(holder);
        if (state != null && state.swept.contains(SectionPos.m_175568_(pos))) {
            state.fresh.put(pos, member);
        }
    }

    @Override
    void removed(LevelIndexHolder holder, E member, BlockPos pos) {
        // Clear this sink's probed bit so the member is probed again if it comes back.
        int probed = access.probedMask(member);
        if ((probed & bit) != 0) {
            access.setProbedMask(member, probed & ~bit);
        }
        State<E> state = store.forHolderIfPresent(holder);
        if (state == null) {
            return;
        }
        state.candidates.remove(pos, member);
        state.fresh.remove(pos, member);
    }

    void forEach(LevelIndexHolder holder, int x, int y, int z, BlockRange range,
                 @Nullable Predicate<? super E> predicate, Consumer<? super E> consumer) {
        State<E> state = prepare(holder, x, y, z, range);
        if (state == null || state.candidates.isEmpty()) {
            return;
        }
        state.candidates.query(x, y, z, range, predicate, consumer);
    }

    int query(LevelIndexHolder holder, int x, int y, int z, BlockRange range,
              @Nullable Predicate<? super E> predicate, Collection<? super E> out) {
        State<E> state = prepare(holder, x, y, z, range);
        return state == null || state.candidates.isEmpty()
                ? 0 : state.candidates.query(x, y, z, range, predicate, out);
    }

    @Nullable
    E findAny(LevelIndexHolder holder, int x, int y, int z, BlockRange range,
              @Nullable Predicate<? super E> predicate) {
        State<E> state = prepare(holder, x, y, z, range);
        return state == null || state.candidates.isEmpty()
                ? null : state.candidates.findAny(x, y, z, range, predicate);
    }

    int candidateCount(LevelIndexHolder holder) {
        State<E> state = store.forHolderIfPresent(holder);
        return state == null ? 0 : state.candidates.size();
    }

    int sweptSectionCount(LevelIndexHolder holder) {
        State<E> state = store.forHolderIfPresent(holder);
        return state == null ? 0 : state.swept.size();
    }

    int freshCount(LevelIndexHolder holder) {
        State<E> state = store.forHolderIfPresent(holder);
        return state == null ? 0 : state.fresh.size();
    }

    /**
     * Sweeps every section the range touches that has not been swept yet, then sweeps the queried
     * range for fresh members. Returns the level's state, or {@code null} when there is none and
     * nothing needed sweeping.
     */
    @Nullable
    private State<E> prepare(LevelIndexHolder holder, int x, int y, int z, BlockRange range) {
        BlockIndex<E> source = all.index(holder);
        // Candidates are admitted directly, so existing state is still returned for them to be
        // queried.
        if (source == null || source.isEmpty() || range.isEmpty()) {
            return store.forHolderIfPresent(holder);
        }
        State<E> state = store.forHolder(holder);
        // Widening to long keeps x plus or minus the radius from overflowing int. Each axis is
        // clamped to BlockIndex's bounds, so the casts below are exact.
        long minX = Math.max(x - (long) range.radiusX(), BlockIndex.MIN_XZ);
        long maxX = Math.min(x + (long) range.radiusX(), BlockIndex.MAX_XZ);
        long minY = Math.max(y - (long) range.radiusY(), BlockIndex.MIN_Y);
        long maxY = Math.min(y + (long) range.radiusY(), BlockIndex.MAX_Y);
        long minZ = Math.max(z - (long) range.radiusZ(), BlockIndex.MIN_XZ);
        long maxZ = Math.min(z + (long) range.radiusZ(), BlockIndex.MAX_XZ);
        if (minX <= maxX && minY <= maxY && minZ <= maxZ) {
            // The cast binds before the shift, and the arithmetic shift floors negative
            // coordinates: -1 >> 4 is -1. So blocks -1..17 cover sections -1..1.
            int sx0 = (int) minX >> 4;
            int sx1 = (int) maxX >> 4;
            int sy0 = (int) minY >> 4;
            int sy1 = (int) maxY >> 4;
            int sz0 = (int) minZ >> 4;
            int sz1 = (int) maxZ >> 4;
            // Computed in long because clamped horizontal spans can reach 2^21 sections each.
            // Example: a 16 by 16 by 16 section box gives exactly 4096, which still sweeps per
            // section.
            long sections = (long) (sx1 - sx0 + 1) * (sy1 - sy0 + 1) * (sz1 - sz0 + 1);
            if (sections > MAX_SECTIONS) {
                // Large region: one ambient query over the whole range; no section is marked swept.
                sweep(state, source, x, y, z, range, Integer.MIN_VALUE, 0, 0);
                return state;
            }
            for (int sx = sx0; sx <= sx1; sx++) {
                for (int sz = sz0; sz <= sz1; sz++) {
                    for (int sy = sy0; sy <= sy1; sy++) {
                        // add returns false for a section already swept, so each section is swept
                        // at most once per level.
                        if (state.swept.add(SectionPos.m_123209_(sx, sy, sz))) {
                            // A box of radius 8 around the section centre spans 17 blocks and
                            // spills one block into the next section. sweep filters those out by
                            // section.
                            sweep(state, source, (sx << 4) + 8, (sy << 4) + 8, (sz << 4) + 8,
                                    BlockRange.box(8), sx, sy, sz);
                        }
                    }
                }
            }
            if (!state.fresh.isEmpty()) {
                // Probe members that appeared in already-swept sections within the queried range.
                sweep(state, state.fresh, x, y, z, range, Integer.MIN_VALUE, 0, 0);
            }
            return state;
        }
        return state;
    }

    /**
     * Probes the source members inside the bounds whose probed bit is not yet set, restricted to a
     * single section when {@code sx != Integer.MIN_VALUE}. Members passing the admit filter, the
     * liveness check and the probe become candidates.
     */
    private void sweep(State<E> state, BlockIndex<E> source, int x, int y, int z, BlockRange range,
                       int sx, int sy, int sz) {
        boolean section = sx != Integer.MIN_VALUE;
        // A probe or admit callback may query this sink again. Only the outermost call reuses the
        // shared scratch, so nested calls cannot clear a list still being iterated.
        List<E> found = state.depth == 0 ? state.scratch : new ArrayList<>();
        found.clear();
        source.query(x, y, z, range, null, found);
        if (found.isEmpty()) {
            return;
        }
        state.depth++;
        try {
            int n = found.size();
            for (int i = 0; i < n; i++) {
                E member = found.get(i);
                // The source holds every member of the level. Candidates were admitted when
                // pushed, and other kinds are never probed.
                if (kinds.get(member.getClass()) != Kind.PROBE) {
                    continue;
                }
                BlockPos pos = access.pos(member);
                if (section && (pos.m_123341_() >> 4 != sx || pos.m_123342_() >> 4 != sy
                        || pos.m_123343_() >> 4 != sz)) {
                    continue;
                }
                int probed = access.probedMask(member);
                if ((probed & bit) != 0) {
                    continue;
                }
                // Stamp before the predicate so a re-entrant sweep skips this member.
                access.setProbedMask(member, probed | bit);
                // An ambient sweep may reach a member still waiting in fresh. It is dropped there
                // so fresh holds only unstamped members.
                if (!section && !state.fresh.isEmpty()) {
                    state.fresh.remove(pos, member);
                }
                if ((admit == null || admit.test(member))
                        && access.live(member) && probe.test(member)) {
                    state.candidates.put(pos, member);
                }
            }
        } finally {
            state.depth--;
            found.clear();
        }
    }
}
