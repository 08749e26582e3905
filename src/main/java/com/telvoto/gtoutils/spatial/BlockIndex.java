/*
 * Keeps at most one value per block position in a sparse map from packed region keys to
 * BlockOctree instances, each covering one 256-block cube; a region is created by its first put
 * and dropped when a remove empties it. Point operations find the region by shifting coordinates,
 * while range queries first gather overlapping regions through regionsIn and then ask each octree.
 * size counts occupied positions and version increments on every change. A depth counter lets the
 * outermost query reuse one scratch list.
 */
package com.telvoto.gtoutils.spatial;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

public final class BlockIndex<T> {

    /**
     * x and z span -2^25 to 2^25-1, so x >> 8 lies in -2^17 to 2^17-1 and, offset by 2^17, fits
     * the 18 bits regionKey gives each horizontal axis.
     */
    public static final int MIN_XZ = -33554432;
    public static final int MAX_XZ = 33554431;
    /**
     * y spans -2^11 to 2^11-1, so y >> 8 lies in -8 to 7 and ry + 128 lies in 120 to 135, inside
     * the low 8 key bits.
     */
    public static final int MIN_Y = -2048;
    public static final int MAX_Y = 2047;

    /** 256-block regions: small enough for sparse data, large enough to keep the map tiny. */
    static final int REGION_SHIFT = 8;

    static final int REGION_SIZE = 1 << REGION_SHIFT;

    private final Long2ObjectOpenHashMap<BlockOctree<T>> regions = new Long2ObjectOpenHashMap<>();

    /**
     * Reused only at the outermost query level; nested queries get their own list.
     */
    private final ArrayList<BlockOctree<T>> scratch = new ArrayList<>();

    /**
     * Number of query calls currently running on this index; regionsIn hands out scratch only when
     * it is zero.
     */
    private int depth;
    private int size;
    private int version;

    // Packs region coordinates into one key: rx in the high bits, rz in the next 18 bits, ry in the low 8.
    private static long regionKey(int rx, int ry, int rz) {
        // Example: (300, -5, -1) gives rx 1, ry -1 and rz -1, since the shift rounds toward
        // negative infinity, so the rx, rz and ry fields hold 131073, 131071 and 127; the offsets
        // keep every field non-negative, so the OR never spreads sign bits across fields.
        return (long) (rx + (1 << 17)) << 26 | (long) (rz + (1 << 17)) << 8 | (ry + 128);
    }

    /** The region holding {@code (x,y,z)}, or {@code null}. */
    private BlockOctree<T> region(int x, int y, int z) {
        return regions.get(regionKey(x >> REGION_SHIFT, y >> REGION_SHIFT, z >> REGION_SHIFT));
    }

    // ====================================================================================================== bounds

    public boolean inBounds(int x, int y, int z) {
        return x >= MIN_XZ && x <= MAX_XZ && z >= MIN_XZ && z <= MAX_XZ && y >= MIN_Y && y <= MAX_Y;
    }

    // ============================================================================================================== mutation

    public boolean put(int x, int y, int z, T value) {
        // Out-of-range positions are refused with false and leave size and version unchanged.
        if (!inBounds(x, y, z)) {
            return false;
        }
        int rx = x >> REGION_SHIFT;
        int ry = y >> REGION_SHIFT;
        int rz = z >> REGION_SHIFT;
        long key = regionKey(rx, ry, rz);

        BlockOctree<T> tree = regions.get(key);
        if (tree == null) {
            // The region origin is the region index shifted back; for example, x = 300 gives
            // 256..511 and x = -1 gives -256..-1 on that axis.
            int ox = rx << REGION_SHIFT;
            int oy = ry << REGION_SHIFT;
            int oz = rz << REGION_SHIFT;
            tree = new BlockOctree<>(ox, oy, oz, ox + REGION_SIZE - 1, oy + REGION_SIZE - 1, oz + REGION_SIZE - 1);
            regions.put(key, tree);
        }

        T old = tree.get(x, y, z);
        // Compared by identity: storing the same instance again returns true without bumping
        // version, while an equal but distinct object replaces the old one.
        if (old == value) {
            return true;
        }
        // A replacement leaves size unchanged; only a newly occupied position increments it.
        if (old != null) {
            // Drop the old value before inserting its replacement.
            tree.remove(x, y, z);
        } else {
            size++;
        }
        tree.insert(x, y, z, value);
        version++;
        return true;
    }

    public boolean put(BlockPos pos, T value) {
        return put(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), value);
    }

    /** @return the removed value, or {@code null} when the position held no match. */
    public @Nullable T remove(int x, int y, int z) {
        if (!inBounds(x, y, z)) {
            return null;
        }
        long key = regionKey(x >> REGION_SHIFT, y >> REGION_SHIFT, z >> REGION_SHIFT);
        BlockOctree<T> tree = regions.get(key);
        if (tree == null) {
            return null;
        }
        T removed = tree.remove(x, y, z);
        if (removed == null) {
            return null;
        }
        size--;
        version++;
        // Emptied regions leave the map, so its size stays equal to the number of occupied regions
        // that regionsIn compares the cell count against.
        if (tree.isEmpty()) {
            regions.remove(key);
        }
        return removed;
    }

    public @Nullable T remove(BlockPos pos) {
        return remove(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    // ====================================================================================================== conditional

    /** Removes the position only if it currently holds {@code expected}. */
    public boolean remove(int x, int y, int z, T expected) {
        // Identity match, so a null expected never removes anything; the position is looked up
        // twice, once here and once inside remove.
        if (expected != null && get(x, y, z) == expected) {
            remove(x, y, z);
            return true;
        }
        return false;
    }

    public boolean remove(BlockPos pos, T expected) {
        return remove(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), expected);
    }

    public @Nullable T get(int x, int y, int z) {
        if (!inBounds(x, y, z)) {
            return null;
        }
        BlockOctree<T> tree = region(x, y, z);
        return tree == null ? null : tree.get(x, y, z);
    }

    public @Nullable T get(BlockPos pos) {
        return get(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    // ===================================================================================================== region math

    /**
     * Every existing region the query box can touch, with the box clamped to the index bounds.
     */
    private List<BlockOctree<T>> regionsIn(int x, int y, int z, BlockRange range) {
        // Callers raise depth only after this call, so a nested query started from a filter or
        // consumer sees depth above zero and gets a new list instead of clearing the one the outer
        // query is iterating.
        List<BlockOctree<T>> out = depth == 0 ? scratch : new ArrayList<>();
        out.clear();
        if (range.isEmpty() || size == 0) {
            return out;
        }

        // Bounds are computed in long so adding a large radius cannot overflow int, then clamped
        // to the index limits.
        long minX = Math.max((long) x - range.radiusX(), MIN_XZ);
        long maxX = Math.min((long) x + range.radiusX(), MAX_XZ);
        long minY = Math.max((long) y - range.radiusY(), MIN_Y);
        long maxY = Math.min((long) y + range.radiusY(), MAX_Y);
        long minZ = Math.max((long) z - range.radiusZ(), MIN_XZ);
        long maxZ = Math.min((long) z + range.radiusZ(), MAX_XZ);
        // The box misses the index bounds entirely; for example, y = 5000 with radius 10 gives a
        // minY of 4990, which is above MAX_Y.
        if (minX > maxX || minY > maxY || minZ > maxZ) {
            return out;
        }

        int rx0 = (int) minX >> REGION_SHIFT, rx1 = (int) maxX >> REGION_SHIFT;
        int ry0 = (int) minY >> REGION_SHIFT, ry1 = (int) maxY >> REGION_SHIFT;
        int rz0 = (int) minZ >> REGION_SHIFT, rz1 = (int) maxZ >> REGION_SHIFT;

        // Number of region cells the box covers; a box spanning 40 by 1 by 40 regions gives 1600
        // cells, so with 12 stored regions it is cheaper to test those 12 entries than to probe
        // 1600 keys.
        long cells = (long) (rx1 - rx0 + 1) * (ry1 - ry0 + 1) * (rz1 - rz0 + 1);
        if (cells > regions.size()) {
            // Huge radius over sparse data: scanning existing regions beats probing empty cells.
            for (var e : regions.long2ObjectEntrySet()) {
                long k = e.getLongKey();
                // Unpacks the key in reverse of regionKey: the low 8 bits minus 128 give ry, the
                // next 18 bits minus 2^17 give rz, and the bits from 26 up minus 2^17 give rx.
                int ry = (int) (k & 0xFF) - 128;
                int rz = (int) ((k >>> 8) & 0x3FFFF) - (1 << 17);
                int rx = (int) (k >>> 26) - (1 << 17);
                if (rx >= rx0 && rx <= rx1 && ry >= ry0 && ry <= ry1 && rz >= rz0 && rz <= rz1) {
                    out.add(e.getValue());
                }
            }
            return out;
        }

        // This x, z, y order, or the map's iteration order in the sparse branch, decides the order
        // in which regions are visited and therefore which match findAny returns.
        for (int rx = rx0; rx <= rx1; rx++) {
            for (int rz = rz0; rz <= rz1; rz++) {
                for (int ry = ry0; ry <= ry1; ry++) {
                    BlockOctree<T> tree = regions.get(regionKey(rx, ry, rz));
                    if (tree != null) {
                        out.add(tree);
                    }
                }
            }
        }
        return out;
    }

    // ================================================================================================= spatial queries

    /** Calls {@code sink} for every match within {@code range} that passes {@code filter}. */
    public void query(int x, int y, int z, BlockRange range, Predicate<? super T> filter, Consumer<? super T> sink) {
        List<BlockOctree<T>> trees = regionsIn(x, y, z, range);
        // Raised only after regionsIn has taken its list and lowered in finally, so a throwing
        // filter or consumer cannot leave depth stuck above zero, which would stop scratch from
        // ever being reused.
        depth++;
        try {
            for (int i = 0, n = trees.size(); i < n; i++) {
                trees.get(i).query(x, y, z, range, filter, sink);
            }
        } finally {
            depth--;
        }
    }

    /** @return the number of matches appended to {@code out}. */
    public int query(int x, int y, int z, BlockRange range, Predicate<? super T> filter, Collection<? super T> out) {
        int before = out.size();
        List<BlockOctree<T>> trees = regionsIn(x, y, z, range);
        depth++;
        try {
            for (int i = 0, n = trees.size(); i < n; i++) {
                trees.get(i).query(x, y, z, range, filter, out);
            }
        } finally {
            depth--;
        }
        return out.size() - before;
    }

    public int query(BlockPos center, BlockRange range, Predicate<? super T> filter, Collection<? super T> out) {
        return query(center.m_123341_(), center.m_123342_(), center.m_123343_(), range, filter, out);
    }

    /** Early-exit: the first match found, or {@code null}. */
    public @Nullable T findAny(int x, int y, int z, BlockRange range, Predicate<? super T> filter) {
        List<BlockOctree<T>> trees = regionsIn(x, y, z, range);
        depth++;
        try {
            for (int i = 0, n = trees.size(); i < n; i++) {
                T v = trees.get(i).findAny(x, y, z, range, filter);
                if (v != null) {
                    return v;
                }
            }
            return null;
        } finally {
            depth--;
        }
    }

    public @Nullable T findAny(BlockPos center, BlockRange range, Predicate<? super T> filter) {
        return findAny(center.m_123341_(), center.m_123342_(), center.m_123343_(), range, filter);
    }

    public @Nullable T findNearest(int x, int y, int z, BlockRange range, Predicate<? super T> filter) {
        List<BlockOctree<T>> trees = regionsIn(x, y, z, range);
        depth++;
        try {
            // Equal distances are broken by the smallest x, then y, then z, so the result does not
            // depend on the order the regions are visited in.
            T best = null;
            long bd2 = 0;
            int bx = 0, by = 0, bz = 0;
            for (int i = 0, n = trees.size(); i < n; i++) {
                BlockOctree<T> tree = trees.get(i);
                T v = tree.findNearest(x, y, z, range, filter);
                if (v == null) {
                    continue;
                }
                // Read straight after the same tree's findNearest call that produced v.
                long d2 = tree.lastNearestD2();
                int vx = tree.lastNearestX(), vy = tree.lastNearestY(), vz = tree.lastNearestZ();
                // Example: matches at squared distance 25 with x = 10 and x = 4 tie on distance,
                // so x = 4 wins; y and then z decide only when x is also equal.
                if (best == null || Long.compareUnsigned(d2, bd2) < 0
                        || d2 == bd2 && (vx != bx ? vx < bx : vy != by ? vy < by : vz < bz)) {
                    best = v;
                    bd2 = d2;
                    bx = vx;
                    by = vy;
                    bz = vz;
                }
            }
            return best;
        } finally {
            depth--;
        }
    }

    public @Nullable T findNearest(BlockPos center, BlockRange range, Predicate<? super T> filter) {
        return findNearest(center.m_123341_(), center.m_123342_(), center.m_123343_(), range, filter);
    }

    // ===================================================================================== level-wide predicate scans

    public void forEach(Consumer<? super T> action) {
        // Visits every region in the map's iteration order, with no range test.
        for (BlockOctree<T> tree : regions.values()) {
            tree.forEach(action);
        }
    }

    public @Nullable T findAny(Predicate<? super T> filter) {
        // Stops at the first match in map iteration order, so which match is returned depends on
        // the hash map layout, not on any position.
        for (BlockOctree<T> tree : regions.values()) {
            T v = tree.findAny(filter);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    // ================================================================================================== inspection

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Bumps on every change to the contents.
     */
    public int version() {
        return version;
    }

    public void clear() {
        if (size == 0) {
            return;
        }
        regions.clear();
        size = 0;
        version++;
    }

    /** The number of allocated regions. */
    int regionCount() {
        return regions.size();
    }
}
