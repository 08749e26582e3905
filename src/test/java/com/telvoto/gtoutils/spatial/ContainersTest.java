/*
 * Checks BlockRange, BlockOctree and BlockIndex against plain models. BlockRange is probed through
 * contains at chosen offsets, including at the int limits. Each container runs a random sequence
 * of inserts, removals and lookups that is mirrored into a HashMap, and checkQueries then fires
 * random range queries at it through the Spatial adapter and recomputes every answer by filtering
 * that map. Further tests pin the nearest-search tie rule, squared distances that overflow long,
 * the index's version counter, removal by identity, and queries run again from inside a filter.
 */
package com.telvoto.gtoutils.spatial;

import static com.telvoto.gtoutils.spatial.Host.pos;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Job 10: BlockRange, BlockOctree and BlockIndex against plain models. */
class ContainersTest {

    static final int MAX = Integer.MAX_VALUE;
    static final int MIN = Integer.MIN_VALUE;

    @Test
    void rangesReachWhatTheirShapeHolds() {
        // sphere(5) holds offsets whose squared length is at most 25: (3, 4, 0) gives 9 + 16 = 25
        // and is held, while (3, 4, 1) gives 26 and is not.
        BlockRange five = BlockRange.sphere(5);
        assertTrue(five.contains(3, 4, 0));
        assertTrue(five.contains(-5, 0, 0));
        assertFalse(five.contains(3, 4, 1));
        assertFalse(five.contains(6, 0, 0));
        // A radius r and the squared radius r * r must build equal ranges.
        assertEquals(five, BlockRange.sphereSq(25));
        // 30 is not a square, so the x radius is its floor root 5; (5, 2, 1) gives 25 + 4 + 1 = 30
        // and is held, (5, 2, 2) gives 33 and is not.
        BlockRange thirty = BlockRange.sphereSq(30);
        assertEquals(5, thirty.radiusX());
        assertTrue(thirty.contains(5, 2, 1));
        assertFalse(thirty.contains(5, 2, 2));
        assertNotEquals(five, thirty);
        // (60, -80, 0) lies exactly on the shell: 3600 + 6400 = 10000.
        BlockRange hundred = BlockRange.sphere(100);
        assertTrue(hundred.contains(60, -80, 0));
        assertFalse(hundred.contains(60, -80, 1));
        // box takes one radius per axis, so (-1, 2, -3) is a corner and y 3 is one past the y
        // radius 2.
        BlockRange box = BlockRange.box(1, 2, 3);
        assertTrue(box.contains(-1, 2, -3));
        assertFalse(box.contains(0, 3, 0));
        // A negative radius on any axis empties the box, and a negative sphere radius or squared
        // radius holds not even the origin.
        assertTrue(BlockRange.box(1, -1, 1).isEmpty());
        assertFalse(BlockRange.sphere(-1).contains(0, 0, 0));
        assertFalse(BlockRange.sphereSq(-1).contains(0, 0, 0));
    }

    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void rangesHoldAtTheIntLimits() {
        // Long.MAX_VALUE as a squared radius clamps the x radius to MAX; (MAX, MAX, 0) has squared
        // length 2 * (2^31 - 1)^2 = 9223372028264841218, just under Long.MAX_VALUE, so it is held.
        BlockRange widest = BlockRange.sphereSq(Long.MAX_VALUE);
        assertEquals(MAX, widest.radiusX());
        assertTrue(widest.contains(MAX, MAX, 0));
        // sphere(MAX) has squared radius (2^31 - 1)^2. Three such squares sum past Long.MAX_VALUE,
        // (MAX, 1, 0) is one past the shell, and MIN + 1 is -MAX, exactly on it.
        BlockRange sphere = BlockRange.sphere(MAX);
        assertFalse(sphere.contains(MAX, MAX, MAX));
        assertFalse(sphere.contains(MAX, 1, 0));
        assertTrue(sphere.contains(MIN + 1, 0, 0));
    }

    @Test
    void nearestHoldsWhenThreeSquaresPassLongMax() {
        // A's squared distance passes Long.MAX_VALUE; B, whose sum stays under it, is nearer.
        BlockIndex<String> index = new BlockIndex<>();
        index.put(BlockIndex.MIN_XZ, 0, BlockIndex.MIN_XZ, "A");
        index.put(BlockIndex.MAX_XZ, 0, BlockIndex.MAX_XZ, "B");
        // box(MAX) holds every offset here, so only the distance decides which of the two points
        // is returned.
        assertEquals("B", index.findNearest(1500000000, MAX, 1500000000, BlockRange.box(MAX), null));
        // Leaves of one point each put the farther point's sum against B's node bound.
        for (int leaf : new int[] {1, BlockOctree.DEFAULT_LEAF_CAPACITY}) {
            BlockOctree<String> tree = new BlockOctree<>(BlockIndex.MIN_XZ, BlockIndex.MIN_Y, BlockIndex.MIN_XZ,
                    BlockIndex.MAX_XZ, BlockIndex.MAX_Y, BlockIndex.MAX_XZ, leaf);
            tree.insert(BlockIndex.MIN_XZ, 0, BlockIndex.MIN_XZ, "A");
            tree.insert(BlockIndex.MAX_XZ, 0, BlockIndex.MAX_XZ, "B");
            assertEquals("B", tree.findNearest(1500000000, MAX, 1500000000, BlockRange.box(MAX), null));
        }
    }

    /** The query surface that BlockOctree and BlockIndex share. */
    interface Spatial {
        /**
         * query returns how many values it added to out; checkQueries compares that count with the
         * number of distinct matching values.
         */
        int query(int x, int y, int z, BlockRange range, Predicate<Integer> filter, Collection<Integer> out);

        Integer findAny(int x, int y, int z, BlockRange range, Predicate<Integer> filter);

        Integer findNearest(int x, int y, int z, BlockRange range, Predicate<Integer> filter);
    }

    /** Random range queries against the model: matches, some match, and the nearest. */
    static void checkQueries(Map<BlockPos, Integer> model, Spatial spatial, Random random, int spread) {
        // Sixty queries: every third uses a box with radii r, r / 2 and r + 1, the rest a sphere
        // of radius r, and odd q adds a filter that drops multiples of 3.
        for (int q = 0; q < 60; q++) {
            int cx = random.nextInt(spread) - spread / 2, cy = random.nextInt(spread) - spread / 2;
            int cz = random.nextInt(spread) - spread / 2;
            // r lies in [0, spread / 3), so spread 100 gives radii 0 to 32.
            int r = random.nextInt(spread / 3);
            BlockRange range = q % 3 == 0 ? BlockRange.box(r, r / 2, r + 1) : BlockRange.sphere(r);
            Predicate<Integer> filter = q % 2 == 0 ? null : v -> v % 3 != 0;
            // Expected matches are the model entries whose offset from the center the range holds
            // and whose value passes the filter, or every entry in range when there is no filter.
            List<Map.Entry<BlockPos, Integer>> expected = model.entrySet().stream()
                    .filter(e -> range.contains(e.getKey().m_123341_() - cx, e.getKey().m_123342_() - cy,
                            e.getKey().m_123343_() - cz) && (filter == null || filter.test(e.getValue())))
                    .toList();
            Set<Integer> values = new HashSet<>();
            expected.forEach(e -> values.add(e.getValue()));
            List<Integer> found = new ArrayList<>();
            assertEquals(values.size(), spatial.query(cx, cy, cz, range, filter, found));
            assertEquals(values, Set.copyOf(found));
            // findAny must return null exactly when nothing matches, and otherwise one of the
            // matching values.
            Integer any = spatial.findAny(cx, cy, cz, range, filter);
            assertEquals(values.isEmpty(), any == null);
            assertTrue(any == null || values.contains(any));
            // The expected nearest has the least squared distance, summed in long; ties go to
            // BlockOrder.betweenClosed applied to each position with its first and last
            // coordinates swapped.
            Integer nearest = expected.stream().min(Comparator.<Map.Entry<BlockPos, Integer>>comparingLong(e -> {
                long dx = e.getKey().m_123341_() - cx, dy = e.getKey().m_123342_() - cy, dz = e.getKey().m_123343_() - cz;
                return dx * dx + dy * dy + dz * dz;
            }).thenComparing(e -> e.getKey(), BlockOrder.betweenClosed((BlockPos p) -> pos(p.m_123343_(), p.m_123342_(),
                    p.m_123341_())))).map(Map.Entry::getValue).orElse(null);
            assertEquals(nearest, spatial.findNearest(cx, cy, cz, range, filter));
        }
    }

    @Test
    void octreeKeepsItsPointsThroughSplitsRemovalsAndCompaction() {
        Random random = new Random(11);
        for (int leaf : new int[] {1, 2, 32}) {
            // Spans of 100 and 32 round up to a cube of 128 from the min corner.
            BlockOctree<Integer> tree = new BlockOctree<>(-40, -8, -40, 59, 23, 59, leaf);
            Map<BlockPos, Integer> model = new HashMap<>();
            // Both inserts lie outside the tree: x -41 is below the min corner -40, and 88 is -40
            // + 128, one past the cube's last cell 87.
            assertFalse(tree.insert(-41, 0, 0, 1));
            assertFalse(tree.insert(88, 0, 0, 1));
            // The value inserted at each step is the step itself, so all inserted values differ.
            for (int step = 1000; step < 5000; step++) {
                // Points fall in x and z from -40 to -11 and in y from -8 to 21, so positions
                // repeat often and inserts, removals and lookups keep hitting held points.
                BlockPos p = pos(random.nextInt(30) - 40, random.nextInt(30) - 8, random.nextInt(30) - 40);
                int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
                // Ops 0 to 5 insert, 6 to 9 remove, 10 compacts and 11 reads.
                int op = random.nextInt(12);
                if (op < 6) {
                    // insert must refuse an occupied position and keep the old value, just as
                    // putIfAbsent does on the model.
                    assertEquals(!model.containsKey(p), tree.insert(x, y, z, step));
                    model.putIfAbsent(p, step);
                } else if (op < 10) {
                    assertEquals(model.remove(p), tree.remove(x, y, z));
                } else if (op == 10) {
                    // compact returns the number of points it kept, which must equal the model
                    // size.
                    assertEquals(model.size(), tree.compact());
                } else {
                    assertEquals(model.get(p), tree.get(x, y, z));
                }
                assertEquals(model.size(), tree.size());
            }
            // (87, 119, 87) is the cube's far corner: -40 + 127 = 87 in x and z, -8 + 127 = 119 in
            // y.
            assertTrue(tree.insert(87, 119, 87, 7));
            model.put(pos(87, 119, 87), 7);
            checkQueries(model, new Spatial() {
                public int query(int x, int y, int z, BlockRange r, Predicate<Integer> f, Collection<Integer> out) {
                    return tree.query(x, y, z, r, f, out);
                }

                public Integer findAny(int x, int y, int z, BlockRange r, Predicate<Integer> f) {
                    return tree.findAny(x, y, z, r, f);
                }

                public Integer findNearest(int x, int y, int z, BlockRange r, Predicate<Integer> f) {
                    return tree.findNearest(x, y, z, r, f);
                }
            }, random, 100);
            List<Integer> all = new ArrayList<>();
            tree.forEach(all::add);
            assertEquals(Set.copyOf(model.values()), Set.copyOf(all));
            assertEquals(all.size(), model.size());
            // assertSame holds for 7 because Integer.valueOf caches small values, so the stored
            // value and the boxed 7 in the lambda are one object.
            assertSame(7, tree.findAny(v -> v == 7));
            // After clear the tree is empty and takes new points again, the far corner included.
            tree.clear();
            assertEquals(0, tree.size());
            assertNull(tree.get(87, 119, 87));
            assertTrue(tree.insert(87, 119, 87, 7));
        }
    }

    @Test
    void octreeBreaksNearestTiesByLeastXYZ() {
        // All five points lie at distance 1 from the origin, so the tie rule alone decides: least
        // x picks west; without west, x is 0 for up, south and north, y is 0 for south and north,
        // and the least z picks north.
        BlockOctree<String> tree = new BlockOctree<>(-8, -8, -8, 7, 7, 7, 1);
        tree.insert(1, 0, 0, "east");
        tree.insert(0, 1, 0, "up");
        tree.insert(0, 0, 1, "south");
        tree.insert(0, 0, -1, "north");
        tree.insert(-1, 0, 0, "west");
        assertEquals("west", tree.findNearest(0, 0, 0, BlockRange.sphere(2), null));
        assertEquals("north", tree.findNearest(0, 0, 0, BlockRange.sphere(2), v -> !v.equals("west")));
    }

    @Test
    void blockIndexKeepsItsValuesAcrossRegions() {
        Random random = new Random(5);
        BlockIndex<Integer> index = new BlockIndex<>();
        Map<BlockPos, Integer> model = new HashMap<>();
        for (int step = 1000; step < 6000; step++) {
            // x and z span -600 to 599 and y -300 to 299, so the values spread far beyond one
            // small area of the index.
            BlockPos p = pos(random.nextInt(1200) - 600, random.nextInt(600) - 300, random.nextInt(1200) - 600);
            // The version must change on every put of a new step value and on a removal that took
            // something, and stay the same on a removal that found nothing.
            int version = index.version();
            if (random.nextInt(3) > 0) {
                model.put(p, step);
                assertTrue(index.put(p, step));
                assertEquals(step, index.get(p));
                assertNotEquals(version, index.version());
            } else {
                boolean held = model.remove(p) != null;
                assertEquals(held, index.remove(p) != null);
                assertEquals(held, version != index.version());
            }
            assertEquals(model.size(), index.size());
        }
        Spatial spatial = new Spatial() {
            public int query(int x, int y, int z, BlockRange r, Predicate<Integer> f, Collection<Integer> out) {
                return index.query(x, y, z, r, f, out);
            }

            public Integer findAny(int x, int y, int z, BlockRange r, Predicate<Integer> f) {
                return index.findAny(x, y, z, r, f);
            }

            public Integer findNearest(int x, int y, int z, BlockRange r, Predicate<Integer> f) {
                return index.findNearest(x, y, z, r, f);
            }
        };
        // Spread 1200 gives query radii 0 to 399.
        checkQueries(model, spatial, random, 1200);
        // A radius far past the occupied regions takes the sparse branch.
        List<Integer> all = new ArrayList<>();
        // box(MAX) holds every position, so the count and the values must be the whole model.
        assertEquals(model.size(), index.query(0, 0, 0, BlockRange.box(MAX), null, all));
        assertEquals(Set.copyOf(model.values()), Set.copyOf(all));
        List<Integer> each = new ArrayList<>();
        index.forEach(each::add);
        assertEquals(model.size(), each.size());
    }

    @Test
    void blockIndexRulesOnIdentityVersionBoundsAndNesting() {
        BlockIndex<String> index = new BlockIndex<>();
        // Two equal strings that are distinct objects show whether removal compares identity or
        // equality.
        String a = new String("a");
        String copy = new String("a");
        // A y past MAX_Y or an x below MIN_XZ is refused.
        assertFalse(index.put(0, BlockIndex.MAX_Y + 1, 0, a));
        assertFalse(index.put(BlockIndex.MIN_XZ - 1, 0, 0, a));
        assertTrue(index.put(-1, 0, 0, a));
        int version = index.version();
        // Putting the same object at the same place again returns true and leaves the version
        // unchanged.
        assertTrue(index.put(-1, 0, 0, a));
        assertEquals(version, index.version());
        // Removal with an equal but different object, or with null, fails; only the stored object
        // removes it.
        assertFalse(index.remove(-1, 0, 0, copy));
        assertFalse(index.remove(-1, 0, 0, null));
        assertTrue(index.remove(pos(-1, 0, 0), a));
        assertNull(index.get(-1, 0, 0));

        // Two values at distance 1 in different regions: the least x wins the tie.
        index.put(-1, 0, 0, "west");
        index.put(1, 0, 0, "east");
        index.put(0, 0, -1, "north");
        assertEquals("west", index.findNearest(0, 0, 0, BlockRange.sphere(3), null));

        // A filter that queries the same index does not disturb the outer query.
        index.put(300, 0, 0, "far");
        List<String> found = new ArrayList<>();
        // The filter's inner query at x 300 finds only far and returns 1, so every candidate
        // passes; the outer query must still give just the three values within box(2).
        index.query(0, 0, 0, BlockRange.box(2), v -> index.query(300, 0, 0, BlockRange.box(1), null,
                new ArrayList<>()) == 1, found);
        assertEquals(Set.of("west", "east", "north"), Set.copyOf(found));
        // Nor does a nearest search run from a filter on the same region: the rejected "q" must
        // not make the outer search forget "p", its best so far.
        index.put(12, 0, 0, "p");
        index.put(11, 0, 0, "q");
        index.put(15, 0, 0, "r");
        // From x 10, q is at distance 1, p at 2 and r at 5; the inner search at y 100 finds
        // nothing, so the filter rejects only q and p must win.
        assertEquals("p", index.findNearest(10, 0, 0, BlockRange.sphere(20),
                v -> index.findNearest(10, 100, 10, BlockRange.sphere(1), null) == null && !v.equals("q")));

        // clear changes the version only when it removed something; a second clear on the empty
        // index leaves it as it was.
        version = index.version();
        index.clear();
        assertEquals(0, index.size());
        assertNotEquals(version, index.version());
        version = index.version();
        index.clear();
        assertEquals(version, index.version());
    }
}
