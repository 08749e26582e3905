/*
 * Checks that BlockOrder's in-place sorts, sortBetweenClosed and sortWithinManhattan, leave a list
 * in exactly the order that a stable List.sort with the matching comparator gives. Random
 * positions are tagged with their input index and sorted at several spreads, so that items at
 * equal positions show whether input order survives. A second test sorts positions whose
 * differences do not fit in an int.
 */
package com.telvoto.gtoutils.spatial;

import static com.telvoto.gtoutils.spatial.Host.pos;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Job 9: the sorts give their comparators' order, equal positions in input order. */
class BlockOrderTest {

    static final int MAX = Integer.MAX_VALUE;
    static final int MIN = Integer.MIN_VALUE;

    /** A position with its input index, so that stability shows. */
    record Item(BlockPos pos, int index) {
    }

    /**
     * Key extractor handed to every sort and comparator, so the sorts read each position out of
     * its Item.
     */
    static final Function<Item, BlockPos> POS = Item::pos;

    /**
     * Each coordinate is nextInt(spread) - spread / 2: spread 4 gives -2 to 1, and spread MAX
     * gives -1073741823 to 1073741823, which stays inside int.
     */
    static List<Item> items(Random random, int n, int spread) {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            items.add(new Item(pos(random.nextInt(spread) - spread / 2, random.nextInt(spread) - spread / 2,
                    random.nextInt(spread) - spread / 2), i));
        }
        return items;
    }

    /**
     * Each position is tagged with its index in the argument list, so two equal positions still
     * differ as records.
     */
    static List<Item> items(BlockPos... positions) {
        List<Item> items = new ArrayList<>();
        for (BlockPos p : positions) items.add(new Item(p, items.size()));
        return items;
    }

    @Test
    void sortsGiveTheComparatorsOrderStably() {
        Random random = new Random(3);
        BlockPos center = pos(1, -2, 3);
        // Small spreads take the packed paths, wide ones the comparator fallbacks.
        for (int spread : new int[] {4, 100, 1 << 20, MAX}) {
            List<Item> items = items(random, 2000, spread);
            // Re-adding the first 500 items makes each of them occur twice; with spread 4 there
            // are only 64 distinct positions among 2500 items, so ties are everywhere.
            items.addAll(items.subList(0, 500));
            // List.sort is stable, so the expected list fixes where every tied item must land.
            List<Item> expected = new ArrayList<>(items);
            expected.sort(BlockOrder.betweenClosed(POS));
            List<Item> sorted = new ArrayList<>(items);
            BlockOrder.sortBetweenClosed(sorted, POS);
            assertEquals(expected, sorted);

            // Both lists already hold the betweenClosed order here, so the second pair of sorts
            // starts from the same input and must break ties the same way.
            expected.sort(BlockOrder.withinManhattan(center, POS));
            BlockOrder.sortWithinManhattan(sorted, center, POS);
            assertEquals(expected, sorted);
        }
    }

    @Test
    void packedSortHoldsSpansPastTheIntRange() {
        // The two z values differ by 4000000000, past what an int holds, so a difference taken in
        // int would wrap and reverse the order.
        List<Item> items = items(pos(0, 0, 2000000000), pos(0, 0, -2000000000));
        BlockOrder.sortBetweenClosed(items, POS);
        assertEquals(List.of(pos(0, 0, -2000000000), pos(0, 0, 2000000000)), items.stream().map(POS).toList());

        // MIN and MAX are 4294967295 apart in x, with 0 between them.
        items = items(pos(MIN, 0, 0), pos(MAX, 0, 0), pos(0, 0, 0));
        BlockOrder.sortBetweenClosed(items, POS);
        assertEquals(List.of(pos(MIN, 0, 0), pos(0, 0, 0), pos(MAX, 0, 0)), items.stream().map(POS).toList());
    }
}
