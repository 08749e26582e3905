/*
 * Checks SectionScan's sorted scans against their brute variants and against a plain z, y, x walk
 * of every cell. Grid computes its cells from their coordinates: seek moves it to a section and
 * returns 5 when that section is uniform and null otherwise, and get reads a cell relative to the
 * section last sought, so a get is only meaningful after a seek. Each scan is run over several
 * boxes, ranges, Manhattan radii, centers and limits, and a final test runs scans that end at
 * Integer.MAX_VALUE and Integer.MIN_VALUE.
 */
package com.telvoto.gtoutils.spatial;

import static com.telvoto.gtoutils.spatial.Host.pos;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Job 8: the sorted section scans against their brute variants and a plain walk of the cells. */
class SectionScanTest {

    static final int MAX = Integer.MAX_VALUE;
    static final int MIN = Integer.MIN_VALUE;
    static final int[] LIMITS = {1, 5, 100, MAX};

    /** Cells hold 0 to 4; a section whose coordinates sum to a multiple of 3 is all 5. */
    static final class Grid implements SectionScan.Sections<Integer> {
        /**
         * The section last passed to seek; get adds it, shifted by 4, to the in-section cell
         * coordinates.
         */
        private int sx, sy, sz;

        static int value(int x, int y, int z) {
            // x >> 4 floors, so x -1 lies in section -1, and floorMod keeps mixed-section values
            // in 0 to 4 even for negative sums.
            return uniform(x >> 4, y >> 4, z >> 4) ? 5 : Math.floorMod(x * 7 + y * 11 + z * 13 + (x * y ^ z), 5);
        }

        static boolean uniform(int sx, int sy, int sz) {
            // The sum is taken in long so that section coordinates near the int limits cannot
            // overflow; (0, 0, 0) is uniform, (1, 0, 0) is not.
            return Math.floorMod((long) sx + sy + sz, 3) == 0;
        }

        @Override
        public Integer seek(int sx, int sy, int sz) {
            this.sx = sx;
            this.sy = sy;
            this.sz = sz;
            return uniform(sx, sy, sz) ? 5 : null;
        }

        @Override
        public boolean mayContain(Predicate<? super Integer> matching) {
            // Only the mixed-section values 0 to 4 are tested, since 5 comes from seek alone.
            for (int v = 0; v < 5; v++) {
                if (matching.test(v)) return true;
            }
            return false;
        }

        @Override
        public Integer get(int x, int y, int z) {
            return value((sx << 4) + x, (sy << 4) + y, (sz << 4) + z);
        }
    }

    /** The box in z, y, x order. */
    static List<BlockPos> walk(long minX, long minY, long minZ, long maxX, long maxY, long maxZ,
            Predicate<BlockPos> test, int limit) {
        List<BlockPos> out = new ArrayList<>();
        // Long loop variables let a box end at MAX without the increment wrapping round and
        // looping forever.
        for (long z = minZ; z <= maxZ; z++) {
            for (long y = minY; y <= maxY; y++) {
                for (long x = minX; x <= maxX && out.size() < limit; x++) {
                    BlockPos p = pos((int) x, (int) y, (int) z);
                    if (test.test(p)) out.add(p);
                }
            }
        }
        return out;
    }

    /**
     * MATCH keeps 0 and the uniform value 5, so uniform sections match in every cell and mixed
     * ones only in part.
     */
    static final Predicate<Integer> MATCH = v -> v == 0 || v == 5;
    /**
     * CELL drops cells whose x + z is a multiple of 3; Java's % keeps the sign, so -3 % 3 is 0 and
     * such a cell is dropped too.
     */
    static final SectionScan.CellTest<Integer> CELL = (v, p) -> (p.m_123341_() + p.m_123343_()) % 3 != 0;

    static boolean matches(BlockPos p) {
        int v = Grid.value(p.m_123341_(), p.m_123342_(), p.m_123343_());
        return MATCH.test(v) && CELL.test(v, p);
    }

    @Test
    void boxScansGiveThePlainWalkInZYXOrder() {
        // A box across several sections with negative corners, exactly section (0, 0, 0), a 2 by 1
        // by 2 box straddling the section border at 0, and a single cell.
        int[][] boxes = {{-20, -3, -9, 21, 17, 30}, {0, 0, 0, 15, 15, 15}, {-1, 5, -1, 0, 5, 0}, {3, 3, 3, 3, 3, 3}};
        for (int[] b : boxes) {
            for (int limit : LIMITS) {
                List<BlockPos> expected = walk(b[0], b[1], b[2], b[3], b[4], b[5], SectionScanTest::matches, limit);
                List<BlockPos> sorted = new ArrayList<>();
                List<BlockPos> brute = new ArrayList<>();
                // The sorted scan returns how many positions it added.
                assertEquals(expected.size(), SectionScan.betweenClosed(new Grid(), b[0], b[1], b[2], b[3], b[4], b[5],
                        MATCH, CELL, limit, sorted));
                SectionScan.betweenClosedBrute(new Grid(), b[0], b[1], b[2], b[3], b[4], b[5], MATCH, CELL, limit, brute);
                assertEquals(expected, sorted);
                assertEquals(expected, brute);
            }
        }
        // No match in the first 1024 cells: the head scan gives way to the section walk.
        SectionScan.CellTest<Integer> late = (v, p) -> p.m_123343_() > 5;
        List<BlockPos> found = new ArrayList<>();
        // The cell test rejects every z up to 5, so with limit 3 the first hits come well past the
        // head cells.
        SectionScan.betweenClosed(new Grid(), 0, 0, 0, 40, 20, 40, MATCH, late, 3, found);
        assertEquals(walk(0, 0, 0, 40, 20, 40, p -> p.m_123343_() > 5
                && MATCH.test(Grid.value(p.m_123341_(), p.m_123342_(), p.m_123343_())), 3), found);

        // Limit 0 adds nothing, and a box whose min y 5 is above its max y 4 is empty.
        assertEquals(0, SectionScan.betweenClosed(new Grid(), 0, 0, 0, 9, 9, 9, MATCH, CELL, 0, found));
        assertEquals(0, SectionScan.betweenClosed(new Grid(), 0, 5, 0, 9, 4, 9, MATCH, CELL, MAX, found));
    }

    @Test
    void rangeScansKeepToTheRange() {
        // sphere(-1) holds nothing, so its expected list is empty without a walk.
        BlockRange[] ranges = {BlockRange.sphere(7), BlockRange.sphereSq(30), BlockRange.box(3, 6, 2), BlockRange.sphere(-1)};
        // Centers off the section borders, some negative, so ranges cross section boundaries.
        int[][] centers = {{0, 0, 0}, {-17, 33, 8}, {15, -16, -1}};
        for (BlockRange range : ranges) {
            for (int[] c : centers) {
                for (int limit : LIMITS) {
                    List<BlockPos> expected = range.isEmpty() ? List.of() : walk(
                            c[0] - range.radiusX(), c[1] - range.radiusY(), c[2] - range.radiusZ(),
                            c[0] + range.radiusX(), c[1] + range.radiusY(), c[2] + range.radiusZ(),
                            p -> range.contains(p.m_123341_() - c[0], p.m_123342_() - c[1], p.m_123343_() - c[2])
                                    && matches(p), limit);
                    List<BlockPos> sorted = new ArrayList<>();
                    List<BlockPos> brute = new ArrayList<>();
                    SectionScan.inRange(new Grid(), c[0], c[1], c[2], range, MATCH, CELL, limit, sorted);
                    SectionScan.inRangeBrute(new Grid(), c[0], c[1], c[2], range, MATCH, CELL, limit, brute);
                    assertEquals(expected, sorted);
                    assertEquals(expected, brute);
                }
            }
        }
    }

    @Test
    void manhattanScansGiveNearestFirst() {
        // Radius -1 in x makes the walk run from c + 1 down to c - 1, which yields nothing, while
        // radius 0 leaves a single cell.
        int[][] radii = {{5, 3, 7}, {0, 0, 0}, {20, 2, 20}, {-1, 0, 0}};
        int[][] centers = {{0, 0, 0}, {-17, 33, 8}, {15, -16, -1}};
        for (int[] r : radii) {
            for (int[] c : centers) {
                BlockPos center = pos(c[0], c[1], c[2]);
                List<BlockPos> all = walk(c[0] - r[0], c[1] - r[1], c[2] - r[2], c[0] + r[0], c[1] + r[1], c[2] + r[2],
                        SectionScanTest::matches, MAX);
                // Every hit, sorted nearest first; each limit must give exactly this list's
                // prefix.
                all.sort(BlockOrder.withinManhattan(center, p -> p));
                for (int limit : LIMITS) {
                    List<BlockPos> sorted = new ArrayList<>();
                    List<BlockPos> brute = new ArrayList<>();
                    SectionScan.withinManhattan(new Grid(), c[0], c[1], c[2], r[0], r[1], r[2], MATCH, CELL, limit, sorted);
                    SectionScan.withinManhattanBrute(new Grid(), c[0], c[1], c[2], r[0], r[1], r[2], MATCH, CELL, limit,
                            brute);
                    List<BlockPos> expected = all.subList(0, Math.min(limit, all.size()));
                    assertEquals(expected, sorted);
                    assertEquals(expected, brute);
                }
            }
        }
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void scansEndAtTheIntLimits() {
        // Everything matches, so each one-cell scan at a limit finds exactly its one cell.
        Predicate<Integer> any = v -> true;
        SectionScan.CellTest<Integer> all = (v, p) -> true;
        List<BlockPos> found = new ArrayList<>();
        assertEquals(1, SectionScan.betweenClosed(new Grid(), MAX, 0, 0, MAX, 0, 0, any, all, MAX, found));
        assertEquals(1, SectionScan.inRange(new Grid(), MAX, 0, 0, BlockRange.box(0), any, all, MAX, found));
        assertEquals(1, SectionScan.withinManhattan(new Grid(), MAX, 0, 0, 0, 0, 0, any, all, MAX, found));
        assertEquals(1, SectionScan.withinManhattan(new Grid(), 0, MAX, 0, 0, 0, 0, any, all, MAX, found));
        // found accumulates across the four calls, three hits at (MAX, 0, 0) and one at (0, MAX,
        // 0).
        assertEquals(List.of(pos(MAX, 0, 0), pos(MAX, 0, 0), pos(MAX, 0, 0), pos(0, MAX, 0)), found);

        // Boxes ending at both limits, scanned whole and with a limit.
        for (int limit : LIMITS) {
            List<BlockPos> brute = new ArrayList<>();
            List<BlockPos> sorted = new ArrayList<>();
            // x runs MAX - 20 to MAX, y MIN to MIN + 20 and z MAX - 3 to MAX, so every axis
            // touches an int limit.
            SectionScan.betweenClosedBrute(new Grid(), MAX - 20, MIN, MAX - 3, MAX, MIN + 20, MAX, MATCH, CELL, limit, brute);
            SectionScan.betweenClosed(new Grid(), MAX - 20, MIN, MAX - 3, MAX, MIN + 20, MAX, MATCH, CELL, limit, sorted);
            assertEquals(brute, sorted);
            brute.clear();
            sorted.clear();
            // Radius 3 from MAX - 3 reaches MAX in x and z, and from MIN + 3 reaches MIN in y.
            SectionScan.withinManhattanBrute(new Grid(), MAX - 3, MIN + 3, MAX - 3, 3, 3, 3, MATCH, CELL, limit, brute);
            SectionScan.withinManhattan(new Grid(), MAX - 3, MIN + 3, MAX - 3, 3, 3, 3, MATCH, CELL, limit, sorted);
            assertEquals(brute, sorted);
        }
    }
}
