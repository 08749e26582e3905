/*
 * Sorts lists of items by the block position that a supplied function reads from each item, in one
 * of two orders. The first order compares m_123343_, then m_123342_, then m_123341_. The second
 * ranks items by Manhattan distance from a center and breaks ties by the per-axis offsets. Each
 * sort method first tries a packed path: it builds one long key per item from the position's
 * offsets and the item's original index, sorts the keys with Arrays.sort, and refills the list
 * from a snapshot. If the packed path does not apply, it falls back to List.sort with the matching
 * comparator.
 */
package com.telvoto.gtoutils.spatial;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;

public final class BlockOrder {

    private BlockOrder() {}

    /**
     * Compares m_123343_ first, then m_123342_, then m_123341_. Every comparison calls pos on both
     * items again.
     */
    public static <T> Comparator<T> betweenClosed(Function<? super T, ? extends BlockPos> pos) {
        return (a, b) -> {
            var pa = pos.apply(a);
            var pb = pos.apply(b);
            int c = Integer.compare(pa.m_123343_(), pb.m_123343_());
            if (c != 0) return c;
            c = Integer.compare(pa.m_123342_(), pb.m_123342_());
            if (c != 0) return c;
            return Integer.compare(pa.m_123341_(), pb.m_123341_());
        };
    }

    public static <T> void sortBetweenClosed(List<T> list, Function<? super T, ? extends BlockPos> pos) {
        int n = list.size();
        // A list with 0 or 1 items is already in order, so it is left untouched.
        if (n < 2) return;

        // The limit is 1 << 20, which is 1,048,576, because the low 20 bits of each key hold the
        // item's index. The largest index, 0xFFFFF, still fits in those bits.
        if (n <= (1 << 20) && sortClosedPacked(list, pos)) return;

        list.sort(betweenClosed(pos));
    }

    /**
     * Returns false without changing the list when the offsets cannot all fit in the key. The
     * caller then uses the comparator instead.
     */
    private static <T> boolean sortClosedPacked(List<T> list, Function<? super T, ? extends BlockPos> pos) {
        int n = list.size();

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            BlockPos p = pos.apply(list.get(i));
            minX = Math.min(minX, p.m_123341_());
            minY = Math.min(minY, p.m_123342_());
            minZ = Math.min(minZ, p.m_123343_());
            maxX = Math.max(maxX, p.m_123341_());
            maxY = Math.max(maxY, p.m_123342_());
            maxZ = Math.max(maxZ, p.m_123343_());
        }

        // Spans are computed in long because max - min can overflow an int, for example when the
        // maximum is Integer.MAX_VALUE and the minimum is Integer.MIN_VALUE. A span of 15 needs 4
        // bits. A span of 0 needs 0 bits, so that axis takes no room in the key.
        int bx = bits((long) maxX - minX);
        int by = bits((long) maxY - minY);
        int bz = bits((long) maxZ - minZ);
        // 43 bits of offsets plus 20 bits of index make 63 bits. The key therefore stays
        // non-negative, and the signed order of Arrays.sort matches the field order.
        if (bx + by + bz > 43) return false;

        long[] keys = new long[n];
        for (int i = 0; i < n; i++) {
            BlockPos p = pos.apply(list.get(i));
            // The Z offset goes in the highest field, then Y, then X, so numeric key order matches
            // betweenClosed.
            // Offsets are subtracted in long, like the spans, since one can exceed Integer.MAX_VALUE.
            long k = (((long) p.m_123343_() - minZ) << (bx + by))
                   | (((long) p.m_123342_() - minY) << bx)
                   | ((long) p.m_123341_() - minX);
            // The index in the low 20 bits makes every key distinct. Items at equal positions
            // therefore keep their original relative order.
            keys[i] = (k << 20) | i;
        }
        Arrays.sort(keys);

        // The snapshot is needed because list.set overwrites slots whose items may still have to
        // be read.
        Object[] items = list.toArray();
        for (int i = 0; i < n; i++) {
            // The mask recovers the original index, which selects the item from the snapshot.
            list.set(i, (T) items[(int) (keys[i] & 0xFFFFF)]);
        }
        return true;
    }

    /**
     * Returns the number of bits needed to hold values from 0 to span. For example, 0 gives 0, 1
     * gives 1, 15 gives 4 and 16 gives 5.
     */
    private static int bits(long span) {
        return 64 - Long.numberOfLeadingZeros(span);
    }

    /**
     * The center components are held as long, so each offset is subtracted in long. Ties on
     * distance go first to the smaller m_123341_ offset, then to the smaller m_123342_ offset,
     * then to the larger m_123343_ offset.
     */
    public static <T> Comparator<T> withinManhattan(BlockPos center, Function<? super T, ? extends BlockPos> pos) {
        long cx = center.m_123341_(), cy = center.m_123342_(), cz = center.m_123343_();
        return (a, b) -> {
            var pa = pos.apply(a);
            var pb = pos.apply(b);
            long ax = pa.m_123341_() - cx, ay = pa.m_123342_() - cy, az = pa.m_123343_() - cz;
            long bx = pb.m_123341_() - cx, by = pb.m_123342_() - cy, bz = pb.m_123343_() - cz;

            int c = Long.compare(Math.abs(ax) + Math.abs(ay) + Math.abs(az),
                    Math.abs(bx) + Math.abs(by) + Math.abs(bz));
            if (c != 0) return c;
            c = Long.compare(ax, bx);
            if (c != 0) return c;
            c = Long.compare(ay, by);
            if (c != 0) return c;
            return Long.compare(bz, az);
        };
    }

    public static <T> void sortWithinManhattan(List<T> list, BlockPos center, Function<? super T, ? extends BlockPos> pos) {
        int n = list.size();
        if (n < 2) return;

        // The packed path is used only when every offset lies within ±63 on each axis, so that
        // each offset fits in a 7-bit field.
        if (n <= (1 << 20) && withinPackedRange(list, center, pos)) {
            sortPacked(list, center, pos);
            return;
        }

        list.sort(withinManhattan(center, pos));
    }

    /**
     * Returns false at the first item with an offset beyond 63 on any axis. Differences are taken
     * in long so that extreme coordinates cannot wrap.
     */
    private static <T> boolean withinPackedRange(List<T> list, BlockPos center, Function<? super T, ? extends BlockPos> pos) {
        int cx = center.m_123341_(), cy = center.m_123342_(), cz = center.m_123343_();
        int n = list.size();
        for (int i = 0; i < n; i++) {
            BlockPos p = pos.apply(list.get(i));
            if (Math.abs((long) p.m_123341_() - cx) > 63
                    || Math.abs((long) p.m_123342_() - cy) > 63
                    || Math.abs((long) p.m_123343_() - cz) > 63) {
                return false;
            }
        }
        return true;
    }

    /**
     * The key holds, from high bits to low: the distance d at bit 41, dx + 64 at bit 34, dy + 64
     * at bit 27, 64 - dz at bit 20, and the index in the low 20 bits. Storing 64 - dz makes a
     * larger dz sort first, which matches the comparator's last tie-break. For example, offset (1,
     * 0, -1) gives d = 2 and the fields 65, 64 and 65.
     */
    private static <T> void sortPacked(List<T> list, BlockPos center, Function<? super T, ? extends BlockPos> pos) {
        int n = list.size();
        int cx = center.m_123341_(), cy = center.m_123342_(), cz = center.m_123343_();

        long[] keys = new long[n];
        for (int i = 0; i < n; i++) {
            BlockPos p = pos.apply(list.get(i));
            // Int subtraction is enough here because withinPackedRange has already bounded every
            // offset to ±63.
            int dx = p.m_123341_() - cx, dy = p.m_123342_() - cy, dz = p.m_123343_() - cz;
            long d = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);

            keys[i] = (d << 41)
                    | ((long) (dx + 64) << 34)
                    | ((long) (dy + 64) << 27)
                    | ((long) (64 - dz) << 20)
                    | i;
        }
        Arrays.sort(keys);

        Object[] items = list.toArray();
        for (int i = 0; i < n; i++) {
            list.set(i, (T) items[(int) (keys[i] & 0xFFFFF)]);
        }
    }
}
