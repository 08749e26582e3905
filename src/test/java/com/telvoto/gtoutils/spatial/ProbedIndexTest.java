/*
 * Checks ProbedBlockEntityIndex: block entities classified PROBE or CANDIDATE are tracked as they
 * are set into chunks, and a PROBE member is run through its probe the first time a query covers
 * its section, after which that section counts as swept. A shared counter of probe calls shows
 * that each member is probed once, and again only after it is removed and set back. Both indexes
 * under test are made once for the class after mod loading, and one index past the last slot must
 * throw IllegalStateException. Other tests cover a query too wide to sweep its sections and a
 * probe that queries its own index.
 */
package com.telvoto.gtoutils.spatial;

import static com.telvoto.gtoutils.spatial.Host.place;
import static com.telvoto.gtoutils.spatial.Host.pos;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvoto.gtoutils.spatial.Host.Chest;
import com.telvoto.gtoutils.spatial.Host.Furnace;
import com.telvoto.gtoutils.spatial.ProbedBlockEntityIndex.Kind;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.fml.loading.ModLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 4: the probed index, and the sweeping rules it rests on. */
class ProbedIndexTest {

    /**
     * Counts every probe call of lit across all tests; each test reads it before acting and checks
     * only the difference.
     */
    static final AtomicInteger probes = new AtomicInteger();
    /** Lit furnaces are probed; chests are candidates unless locked. */
    static ProbedBlockEntityIndex lit;
    /** Its probe queries this same index again. */
    static ProbedBlockEntityIndex nested;

    static Kind kind(Class<?> type) {
        return type == Furnace.class ? Kind.PROBE : type == Chest.class ? Kind.CANDIDATE : Kind.NONE;
    }

    @BeforeAll
    static void loadMod() throws Exception {
        ModLoader.load();
        // Thirty others first, so the two under test hold the last probe bits, the sign bit among them.
        for (int i = 0; i < 30; i++) {
            ProbedBlockEntityIndex.create(type -> Kind.NONE, be -> false);
        }
        // The third argument keeps locked chests out of the candidates.
        lit = ProbedBlockEntityIndex.create(ProbedIndexTest::kind, be -> {
            probes.incrementAndGet();
            return ((Furnace) be).lit;
        }, be -> !(be instanceof Chest c && c.locked));
        nested = ProbedBlockEntityIndex.create(ProbedIndexTest::kind, be -> {
            BlockPos p = be.m_58899_();
            // The inner query runs 64 blocks further in z, where aProbeMayQueryItsOwnIndexAgain
            // places three more furnaces, so it has members of its own to handle while the outer
            // query is probing.
            nested.query(be.m_58904_(), pos(p.m_123341_(), p.m_123342_(), p.m_123343_() + 64), BlockRange.box(1), null,
                    new ArrayList<>());
            return true;
        });
        // Thirty fillers plus the two indexes under test take 32 slots, so a 33rd create must
        // throw.
        assertThrows(IllegalStateException.class, () -> ProbedBlockEntityIndex.create(type -> Kind.NONE, be -> false));
    }

    private static Set<BlockEntity> query(ProbedBlockEntityIndex index, Level level, BlockPos center, int box) {
        List<BlockEntity> found = new ArrayList<>();
        // The returned count must equal the number of entities added to found.
        int count = index.query(level, center, BlockRange.box(box), null, found);
        assertEquals(found.size(), count);
        return Set.copyOf(found);
    }

    @Test
    void membersAreProbedOnceWhenAQueryFirstCoversTheirSection() {
        Level level = new Level(0, 16, false);
        Chest chest = place(level, new Chest(5, 70, 5, false));
        place(level, new Chest(6, 70, 5, true));
        Furnace hot = place(level, new Furnace(7, 70, 5, true));
        place(level, new Furnace(8, 70, 5, false));
        // Before any sweep only the unlocked chest is a candidate; the final count of 3 shows
        // furnaces join once their probe passes.
        assertEquals(1, lit.candidateCount(level));
        assertEquals(0, lit.sweptSectionCount(level));

        int before = probes.get();
        BlockPos center = pos(8, 72, 8);
        // box(4) around (8, 72, 8) covers x 4 to 12 at y 70, so all four entities are in reach;
        // the sweep probes both furnaces, and only the lit one and the unlocked chest are
        // returned.
        assertEquals(Set.of(chest, hot), query(lit, level, center, 4));
        assertEquals(1, lit.sweptSectionCount(level));
        assertEquals(2, probes.get() - before);
        assertSame(hot, lit.findAny(level, center, BlockRange.box(4), be -> be instanceof Furnace));
        List<BlockEntity> seen = new ArrayList<>();
        lit.forEach(level, center, BlockRange.box(4), null, seen::add);
        assertEquals(Set.of(chest, hot), Set.copyOf(seen));
        // findAny and forEach over the already swept section run no further probes.
        assertEquals(2, probes.get() - before);

        // Pushed into the swept section: probed by the next covering query.
        Furnace late = place(level, new Furnace(9, 70, 5, true));
        assertEquals(Set.of(chest, hot, late), query(lit, level, center, 4));
        assertEquals(3, probes.get() - before);

        // Removed, then back: probed again.
        LevelChunk chunk = level.loadChunk(0, 0);
        // After removal hot is gone from the results, and setting it back makes it a member again,
        // so the next query probes it: four probes in all.
        chunk.removeBlockEntity(hot.m_58899_());
        assertEquals(Set.of(chest, late), query(lit, level, center, 4));
        chunk.setBlockEntity(hot);
        assertEquals(Set.of(chest, hot, late), query(lit, level, center, 4));
        assertEquals(4, probes.get() - before);
        // The three candidates are the unlocked chest and the two lit furnaces that passed their
        // probe.
        assertEquals(3, lit.candidateCount(level));
    }

    @Test
    void aQueryOverTooManySectionsSweepsAmbientlyAndMarksNoSection() {
        Level level = new Level(0, 16, false);
        Furnace far = place(level, new Furnace(500, 70, 500, true));
        int before = probes.get();
        // box(600) reaches far at (500, 70, 500) but covers too many sections to sweep each one,
        // so far is probed while no section is marked.
        assertSame(far, lit.findAny(level, pos(0, 70, 0), BlockRange.box(600), null));
        assertEquals(0, lit.sweptSectionCount(level));
        // The section's own sweep later finds the member stamped and does not probe it again.
        assertSame(far, lit.findAny(level, pos(500, 70, 500), BlockRange.box(2), null));
        assertEquals(1, lit.sweptSectionCount(level));
        // Across both queries far was probed only once.
        assertEquals(1, probes.get() - before);
    }

    @Test
    void aProbeMayQueryItsOwnIndexAgain() {
        Level level = new Level(0, 16, false);
        List<Furnace> outer = new ArrayList<>();
        // Three unlit furnaces near z 1 and three more at z 65; this probe ignores lit and always
        // returns true.
        for (int x = 1; x <= 3; x++) {
            outer.add(place(level, new Furnace(x, 70, 1, false)));
            place(level, new Furnace(x, 70, 65, false));
        }
        // The outer query must give exactly the three near furnaces, with the inner queries run
        // from each probe leaving it undisturbed.
        assertEquals(Set.copyOf(outer), query(nested, level, pos(2, 70, 1), 1));
    }
}
