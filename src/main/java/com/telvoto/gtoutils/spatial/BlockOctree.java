package com.telvoto.gtoutils.spatial;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A point octree over integer block positions inside a fixed cubic region.
 * <p>
 * Coordinates are absolute and converted to octree-local (0-based) by subtracting
 * {@code origin}. Points outside the region are rejected.
 * <p>
 * Memory: every node is {@code 8} {@code int} slots in a flat array; every leaf block is its
 * own slice of two flat pools (coordinates {@code int[3k]} / values {@code Object[k]}) with a
 * stack of released blocks for reuse, so query traversal touches flat arrays only — no
 * per-leaf, per-point or per-node objects.
 * <p>
 * Not thread safe.
 */
public final class BlockOctree<T> {
    /** Default maximum number of points stored in a leaf before it splits. */
    public static final int DEFAULT_LEAF_CAPACITY = 32;

    private static final int INITIAL_LEAF_CAPACITY = 4;   // leaves start small, double up
    private static final int NODE_INTS = 8;
    /**
     * LEAF is -1 while child pointers are 1-based and never negative, so slot 0 alone tells a leaf
     * from an internal node.
     */
    private static final int LEAF = -1;
    private static final int ROOT = 0;

    private static final Object NOT_FOUND = new Object();

    private final int originX;
    private final int originY;
    private final int originZ;
    /** {@code rootSize == 1 << shift}. */
    private final int shift;
    private final int rootSize;
    private final int leafCapacity;
    private final int initialCapacity;

    /** Flat nodes, 8 ints each. Internal node: 1-based child pointers (0 == none). Leaf: LEAF at
     *  [+0], pool start at [+1], count at [+2], capacity at [+3]. */
    private int[] nodes;
    private int nodeTop = 1;          // the root is always slot 0
    private int freeNode;             // free-list head for nodes, 1-based, 0 == empty

    /** Coordinate pool: leaf points live here, 3 ints each; values is the parallel list. */
    private int[] coords;
    private Object[] values;
    private int poolTop;
    /** Stack of released pool blocks. */
    private int[] freeStart;
    private int[] freeCap;
    private int freeTop;

    /** Reused by split() — only ever live inside one split's local use. */
    private int[] scratchCoords;
    private Object[] scratchValues;
    private int[] scratchOctant;
    private int[] scratchCount;
    private int[] scratchPrefix;
    private int[] scratchCursor;

    /** The capacity of the block most recently handed out by {@link #allocBlock} — the real
     *  size, wherever the block came from (free list / grown pool / exact pool). */
    private int allocatedCapacity;
    private int size;

    // working state of the current findNearest; squared distances are unsigned, as each of the
    // three squares is below 2^62 but their sum can pass Long.MAX_VALUE
    private long nearestD2;
    private int nearestX;
    private int nearestY;
    private int nearestZ;
    private Object nearestValue;

    // result of the last successful findNearest, in absolute coordinates
    private long lastNearestD2;
    private int lastNearestX;
    private int lastNearestY;
    private int lastNearestZ;

    /** A region whose X and Z extents share the bounds {@code [xzMin, xzMax]}, spanning
     *  {@code [yMin, yMax]} on Y. */
    public BlockOctree(int xzMin, int xzMax, int yMin, int yMax) {
        // Maps to (minX, minY, minZ, maxX, maxY, maxZ), with X and Z both taking xzMin and xzMax.
        this(xzMin, yMin, xzMin, xzMax, yMax, xzMax, DEFAULT_LEAF_CAPACITY);
    }

    /** A bounding box over the block-coordinate corner pair {@code (min, max)}, subdivided
     *  down to {@code DEFAULT_LEAF_CAPACITY} per leaf. */
    public BlockOctree(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this(minX, minY, minZ, maxX, maxY, maxZ, DEFAULT_LEAF_CAPACITY);
    }

    public BlockOctree(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int leafCapacity) {
        if (maxX < minX || maxY < minY || maxZ < minZ) {
            throw new IllegalArgumentException("max must be >= min");
        }
        if (leafCapacity < 1) {
            throw new IllegalArgumentException("leafCapacity must be >= 1");
        }
        // Local coordinates must be non-negative and the root cube must be representable as an
        // int.
        long span = Math.max((long) maxX - minX,
                Math.max((long) maxY - minY, (long) maxZ - minZ)) + 1;
        // Rounds the span up to a power of two: span 100 gives 99, which has 57 leading zeros, so
        // s = 7 and the cube is 128. Span 128 also gives 7, and span 1 gives s = 0.
        int s = 64 - Long.numberOfLeadingZeros(span - 1);         // 2^s >= span (s = 0 for span 1)
        // Caps the cube at 2^30, so 1 << s and every node size stay positive ints.
        if (s > Integer.SIZE - 2) {
            throw new IllegalArgumentException("region span too large: " + span);
        }
        int size = 1 << s;
        // Keeping origin + size at or below 2^31 means the local interval [0, size) never wraps
        // around int, so the wrapping subtraction and mask test in insert, get and remove accept
        // exactly the points in the cube.
        if ((long) minX + size > Integer.MAX_VALUE + 1L
                || (long) minY + size > Integer.MAX_VALUE + 1L
                || (long) minZ + size > Integer.MAX_VALUE + 1L) {
            throw new IllegalArgumentException("region origin + cube size overflows int");
        }
        this.shift = s;
        this.rootSize = size;
        // The corner is the local origin: world/block coords are stored minus it, so in-bounds test
        // is a single mask and nodes hold small non-negative local edges.
        this.originX = minX;
        this.originY = minY;
        this.originZ = minZ;
        this.leafCapacity = leafCapacity;
        // Capped at leafCapacity so a new leaf never starts larger than the split threshold.
        this.initialCapacity = Math.min(INITIAL_LEAF_CAPACITY, leafCapacity);
        // Room for two nodes; allocNode grows it as needed.
        this.nodes = new int[NODE_INTS * 2];
        this.coords = new int[3 * initialCapacity];
        this.values = new Object[initialCapacity];
        this.freeStart = new int[2];
        this.freeCap = new int[2];
        initLeaf(ROOT, initialCapacity);
    }

    // ===== public ops =====

    /** Inserts {@code value} at {@code (x, y, z)}, splitting/growing as needed. Returns
     *  {@code false} if the point lies outside the bounds or already holds a value (it is
     *  left untouched).
     *  @throws NullPointerException if {@code value} is null */
    public boolean insert(int x, int y, int z, T value) {
        if (value == null) {
            throw new NullPointerException("value");
        }
        // Subtract the corner into the non-negative local frame once.
        x -= originX;
        y -= originY;
        z -= originZ;
        // A negative local value has its sign bit set and any value >= 2^shift has a higher bit
        // set, so one unsigned shift rejects both: with shift 7, locals 128 and -1 both give
        // nonzero. The bounds are the whole cube, so with min 0 and max 99 (cube 128), local 120
        // is still accepted.
        if (((x | y | z) >>> shift) != 0) {
            return false;                                        // out of bounds
        }
        int node = ROOT;
        int s = shift;
        for (;;) {
            int base = node << 3;
            if (nodes[base] == LEAF) {
                int start = nodes[base + 1];
                int count = nodes[base + 2];
                int j = start * 3;
                for (int i = 0; i < count; i++, j += 3) {
                    if (coords[j] == x && coords[j + 1] == y && coords[j + 2] == z) {
                        return false;                            // already present
                    }
                }
                // The split threshold is the point count, not the block size, because a reused
                // free block can be larger than leafCapacity.
                if (count != leafCapacity) {
                    if (count == nodes[base + 3]) {
                        start = growLeaf(node, count);           // may move the points
                    }
                    int pos = (start + count) * 3;
                    coords[pos] = x;
                    coords[pos + 1] = y;
                    coords[pos + 2] = z;
                    values[start + count] = value;
                    nodes[base + 2] = count + 1;
                    size++;
                    return true;
                }
                if (s == 0) {
                    return false;                                // a unit cell cannot split
                }
                split(node, s - 1);                              // children sized 2^(s-1)
                base = node << 3;
            }
            // After a split the loop falls through to here with s still at the leaf's level,
            // matching split(node, s - 1). The target octant may have no child yet, and it then
            // gets a fresh leaf.
            int idx = octant(x, y, z, s - 1);
            s--;
            int enc = nodes[base + idx];
            if (enc == 0) {
                // Allocate the child into a local, then store — allocNode grows the flat array
                // and would otherwise clobber a caller-held `base`.
                int child = allocNode();
                initLeaf(child, initialCapacity);
                // Stored only after allocNode has returned, so the write lands in the current
                // nodes array. In nodes[base + idx] = allocNode() the array reference is read
                // before the call, and the store would go into the discarded copy if allocNode
                // grew it.
                nodes[base + idx] = child + 1;   // 1-based child pointer
                node = child;
            } else {
                node = enc - 1;
            }
        }
    }

    /** Returns the value at {@code (x, y, z)}, or {@code null} if the point is absent. */
    public T get(int x, int y, int z) {
        x -= originX;
        y -= originY;
        z -= originZ;
        if (((x | y | z) >>> shift) != 0) {
            return null;
        }
        int node = ROOT;
        int s = shift;
        for (;;) {
            int base = node << 3;
            if (nodes[base] == LEAF) {
                int start = nodes[base + 1];
                int count = nodes[base + 2];
                int j = start * 3;
                for (int i = 0; i < count; i++, j += 3) {
                    if (coords[j] == x && coords[j + 1] == y && coords[j + 2] == z) {
                        return (T) values[start + i];
                    }
                }
                return null;
            }
            if (s == 0) {
                return null;
            }
            int idx = octant(x, y, z, s - 1);
            s--;
            int enc = nodes[base + idx];
            if (enc == 0) {
                return null;
            }
            node = enc - 1;
        }
    }

    /** {@code true} iff a value is stored at {@code (x, y, z)}. */
    public boolean contains(int x, int y, int z) {
        // insert rejects null values, so null from get always means absent.
        return get(x, y, z) != null;
    }

    /** Removes the value at {@code (x, y, z)}. Emptied child leaves are freed and their pooled
     *  block reused; the tree never shrinks its backing arrays here (call {@link #compact()}
     *  to repack the coordinate pool). Returns the removed value, or {@code null} if the point
     *  was absent. */
    public T remove(int x, int y, int z) {
        x -= originX;
        y -= originY;
        z -= originZ;
        if (((x | y | z) >>> shift) != 0) {
            return null;                                         // out of bounds
        }
        Object removed = removeNode(ROOT, x, y, z, shift);
        // NOT_FOUND is private and never stored, so it cannot be confused with a removed value.
        if (removed == NOT_FOUND) {
            return null;                                         // not present
        }
        size--;
        return (T) removed;
    }

    /** The number of points held. O(1). */
    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /** Resets the tree to empty while keeping its (possibly grown) backing capacity. */
    public void clear() {
        // Only [0, poolTop) can hold references. Node slots are not wiped here because allocNode
        // and initLeaf overwrite whatever they reuse.
        Arrays.fill(values, 0, poolTop, null);   // drop value references for GC
        nodeTop = 1;
        freeNode = 0;
        poolTop = 0;
        freeTop = 0;
        size = 0;
        // The root is rebuilt as an empty leaf, and its stale slots 4..7 are ignored because a
        // leaf reads only slots 0..3.
        initLeaf(ROOT, initialCapacity);
    }

    /** {@code true} iff {@code (x, y, z)} falls inside the octree's cubic bounds. */
    public boolean inBounds(int x, int y, int z) {
        // Since >>> binds tighter than ==, this is (... >>> shift) == 0, the same mask test as
        // insert.
        return ((x - originX) | (y - originY) | (z - originZ)) >>> shift == 0;
    }

    /**
     * Repacks the live points densely into fresh pools, dropping all released blocks, and
     * returns the number of points repacked (0 when empty).
     */
    public int compact() {
        if (size == 0) {
            return 0;
        }
        int slots = Math.max(64, size);
        int[] newCoords = new int[slots * 3];
        Object[] newValues = new Object[slots];
        int write = repack(ROOT, newCoords, newValues, 0);
        coords = newCoords;
        values = newValues;
        poolTop = write;
        // The free stack described blocks of the old pools, so it is dropped along with them.
        freeTop = 0;
        return write;
    }

    private int repack(int node, int[] newCoords, Object[] newValues, int write) {
        int base = node << 3;
        if (nodes[base] == LEAF) {
            int start = nodes[base + 1];
            int count = nodes[base + 2];
            if (count > 0) {
                System.arraycopy(coords, start * 3, newCoords, write * 3, count * 3);
                System.arraycopy(values, start, newValues, write, count);
                nodes[base + 1] = write;
                // Every repacked leaf is full, so the first insert into any of them goes through
                // growLeaf.
                nodes[base + 3] = count;             // dense: capacity == count
                write += count;
            } else {
                // An empty leaf keeps a zero-length slice, and growLeaf gives it one slot on the
                // next insert.
                nodes[base + 1] = write;
                nodes[base + 3] = 0;
            }
            return write;
        }
        for (int i = 0; i < NODE_INTS; i++) {
            int enc = nodes[base + i];
            if (enc != 0) {
                write = repack(enc - 1, newCoords, newValues, write);
            }
        }
        return write;
    }

    // ===== queries =====
    // Centres are widened to long before the origin is subtracted, so the local offset cannot
    // overflow.

    /**
     * Walks the tree and yields matches into {@code sink} — one traversal per call.
     * Exact: every yielded point lies within {@code range} of the centre and passes
     * {@code filter} (a null filter accepts all). Allocation-free.
     */
    public void query(int cx, int cy, int cz, BlockRange range, Predicate<? super T> filter, Consumer<? super T> sink) {
        if (range.isEmpty() || size == 0) {
            return;
        }
        // Coordinates and range are both in the local frame: subtract the corner from the centre.
        query(ROOT, 0, 0, 0, rootSize, (long) cx - originX, (long) cy - originY, (long) cz - originZ, range, filter,
                sink, false);
    }

    /** Yields *all* matches into {@code out}; returns how many were added. */
    public int query(int cx, int cy, int cz, BlockRange range, Predicate<? super T> filter, Collection<? super T> out) {
        if (range.isEmpty() || size == 0) {
            return 0;
        }
        int before = out.size();
        query(ROOT, 0, 0, 0, rootSize, (long) cx - originX, (long) cy - originY, (long) cz - originZ, range, filter,
                out::add, false);
        // Counts the growth of out, so values the collection rejects, such as one a Set already
        // holds, are not counted.
        return out.size() - before;
    }

    /** Returns some value within {@code range} of the centre that passes {@code filter}, or
     *  {@code null}. The winner is the first match in traversal order; the membership test is
     *  the same as {@link #query}, early-exiting and allocation-free. */
    public T findAny(int cx, int cy, int cz, BlockRange range, Predicate<? super T> filter) {
        if (range.isEmpty() || size == 0) {
            return null;
        }
        Object r = findAny(ROOT, 0, 0, 0, rootSize, (long) cx - originX, (long) cy - originY, (long) cz - originZ,
                range, filter, false);
        return r == NOT_FOUND ? null : (T) r;
    }

    /** Returns the value nearest the centre by squared Euclidean distance among points
     *  within {@code range} that pass {@code filter}; ties break by smallest
     *  {@code (x, y, z)} for determinism. Branch-and-bound: skips nodes whose nearest corner
     *  is out of range or farther than the best found so far. */
    public T findNearest(int cx, int cy, int cz, BlockRange range, Predicate<? super T> filter) {
        if (range.isEmpty() || size == 0) {
            return null;
        }
        // A filter may search this tree again; the outer search's working state is set aside and
        // put back on return.
        long outerD2 = nearestD2;
        int outerX = nearestX, outerY = nearestY, outerZ = nearestZ;
        Object outerValue = nearestValue;
        nearestD2 = -1L;                                 // the largest unsigned value
        nearestValue = null;
        findNearest(ROOT, 0, 0, 0, rootSize, (long) cx - originX, (long) cy - originY, (long) cz - originZ, range,
                filter);
        T result = (T) nearestValue;
        // Restored to the outer value, null outside a filter, so the field does not keep the result
        // reachable after the call.
        nearestValue = outerValue;
        // On a miss the previous lastNearest values are kept, so they always describe the most
        // recent successful call.
        if (result != null) {
            lastNearestD2 = nearestD2;
            lastNearestX = nearestX + originX;
            lastNearestY = nearestY + originY;
            lastNearestZ = nearestZ + originZ;
        }
        nearestD2 = outerD2;
        nearestX = outerX;
        nearestY = outerY;
        nearestZ = outerZ;
        return result;
    }

    /** Squared distance (unsigned) and absolute position of the result of the most recent
     *  successful {@link #findNearest}. */
    long lastNearestD2() {
        return lastNearestD2;
    }

    int lastNearestX() {
        return lastNearestX;
    }

    int lastNearestY() {
        return lastNearestY;
    }

    int lastNearestZ() {
        return lastNearestZ;
    }

    /** Returns any value passing {@code filter}, ignoring range. */
    public T findAny(Predicate<? super T> filter) {
        if (size == 0) {
            return null;
        }
        Object r = findAnyAll(ROOT, filter);
        return r == NOT_FOUND ? null : (T) r;
    }

    /** Visits every stored value (traversal order). */
    public void forEach(Consumer<? super T> action) {
        // An empty tree is a root leaf with count 0, so nothing is visited.
        forEach(ROOT, action);
    }

    // ===== internals =====

    /** Octant index (0..7) of a local point, selected by the given {@code bit} of each
     *  coordinate. */
    private static int octant(int x, int y, int z, int bit) {
        // Bit layout: x in bit 0, y in bit 1, z in bit 2. For bit 3 with x = 8, y = 0, z = 12 the
        // result is 1 | 0 | 4 = 5. The child-origin offsets in the queries decode the same layout
        // (i & 1, i & 2, i & 4), so both must change together.
        return (x >>> bit & 1) | ((y >>> bit & 1) << 1) | ((z >>> bit & 1) << 2);
    }

    private int allocNode() {
        int idx;
        if (freeNode != 0) {
            idx = freeNode - 1;
            // A freed node keeps the next free index, 1-based, in its slot 0.
            freeNode = nodes[idx << 3];
        } else {
            idx = nodeTop++;
            int needed = (idx + 1) << 3;
            if (needed > nodes.length) {
                nodes = Arrays.copyOf(nodes, Math.max(needed, nodes.length << 1));
            }
        }
        int base = idx << 3;
        // Zeroed because a reused node, from the free list or after clear, still holds old
        // pointers or leaf fields, and an internal node relies on 0 meaning no child.
        for (int i = 0; i < NODE_INTS; i++) {
            nodes[base + i] = 0;
        }
        return idx;
    }

    /** Returns {@code idx} to the free list — only ever the leaf left empty by {@link #remove}. */
    private void freeNode(int idx) {
        int base = idx << 3;
        // Slot 0 gets the next free index, which is never LEAF (-1).
        nodes[base] = freeNode;
        freeNode = idx + 1;
    }

    /** Reuses the most recently released block if it holds {@code >= capacity} (the actual
     *  capacity lands in {@link #allocatedCapacity} — a reused larger block keeps its real
     *  size), otherwise extends the pool. */
    private int allocBlock(int capacity) {
        if (freeTop > 0) {
            int top = freeTop - 1;
            int available = freeCap[top];
            // Only the top of the stack is examined. A fitting block lower down is not searched
            // for, and if the top is too small the pool is extended instead.
            if (available >= capacity) {
                freeTop = top;
                allocatedCapacity = available;
                return freeStart[top];
            }
        }
        int slots = coords.length / 3;
        if (poolTop + capacity > slots) {
            int grown = slots;
            // Doubles from the current slot count: 4 slots with poolTop 4 and a request of 8 grow
            // to 16.
            while (grown < poolTop + capacity) {
                grown <<= 1;
            }
            coords = Arrays.copyOf(coords, grown * 3);
            values = Arrays.copyOf(values, grown);
        }
        int start = poolTop;
        poolTop += capacity;
        allocatedCapacity = capacity;
        return start;
    }

    private void releaseBlock(int start, int capacity) {
        if (freeTop == freeStart.length) {
            // freeStart starts at length 2, so doubling never stalls at zero.
            freeStart = Arrays.copyOf(freeStart, freeTop << 1);
            freeCap = Arrays.copyOf(freeCap, freeTop << 1);
        }
        freeStart[freeTop] = start;
        freeCap[freeTop] = capacity;
        freeTop++;
    }

    private void initLeaf(int node, int capacity) {
        int start = allocBlock(capacity);
        int base = node << 3;
        nodes[base] = LEAF;
        nodes[base + 1] = start;
        nodes[base + 2] = 0;
        nodes[base + 3] = allocatedCapacity;   // the real capacity, not the request
    }

    /** Doubles a leaf's block (capped at leafCapacity), moving its points. Returns the new start. */
    private int growLeaf(int node, int count) {
        int base = node << 3;
        int oldStart = nodes[base + 1];
        int oldCapacity = nodes[base + 3];
        // With leafCapacity 32, count 4 in capacity 4 wants 8, and capacity 16 wants 32. With
        // leafCapacity 5, capacity 4 wants 5. The count + 1 term covers a leaf that compact left
        // at capacity 0 or 3.
        int wanted = Math.min(Math.max(count + 1, oldCapacity << 1), leafCapacity);
        int start = allocBlock(wanted);
        int capacity = allocatedCapacity;          // free list or grown pool: both may exceed request
        System.arraycopy(coords, oldStart * 3, coords, start * 3, count * 3);
        System.arraycopy(values, oldStart, values, start, count);
        // Released only after the copy, since the next allocBlock that fits can hand this same
        // block straight back.
        releaseBlock(oldStart, oldCapacity);
        nodes[base + 1] = start;
        nodes[base + 3] = capacity;
        return start;
    }

    /** Converts {@code node} (a full leaf) into an internal node, sorting its points by octant
     *  in place and creating one dense leaf per occupied octant over the leaf's own slice. */
    private void split(int node, int childShift) {
        int base = node << 3;
        int start = nodes[base + 1];
        int count = nodes[base + 2];
        if (scratchCoords == null) {
            scratchCoords = new int[leafCapacity * 3];
            scratchValues = new Object[leafCapacity];
            scratchOctant = new int[leafCapacity];
            scratchCount = new int[NODE_INTS];
            scratchPrefix = new int[NODE_INTS];
            scratchCursor = new int[NODE_INTS];
        }
        // Bucket the points by octant (counting sort through scratch).
        int[] octantOf = scratchOctant;
        int[] countByOctant = scratchCount;
        Arrays.fill(countByOctant, 0);
        int j = start * 3;
        for (int i = 0; i < count; i++, j += 3) {
            int idx = octant(coords[j], coords[j + 1], coords[j + 2], childShift);
            octantOf[i] = idx;
            countByOctant[idx]++;
        }
        int[] prefix = scratchPrefix;
        for (int i = 0, sum = 0; i < NODE_INTS; i++) {
            prefix[i] = sum;
            sum += countByOctant[i];
        }
        int[] cursor = scratchCursor;
        System.arraycopy(prefix, 0, cursor, 0, NODE_INTS);
        int[] sortedCoords = scratchCoords;
        Object[] sortedValues = scratchValues;
        j = start * 3;
        // Stable: points keep their relative order within each octant.
        for (int i = 0; i < count; i++, j += 3) {
            int pos = cursor[octantOf[i]]++;
            sortedCoords[pos * 3] = coords[j];
            sortedCoords[pos * 3 + 1] = coords[j + 1];
            sortedCoords[pos * 3 + 2] = coords[j + 2];
            sortedValues[pos] = values[start + i];
        }
        // Copy back over this leaf's slice, drop references, allocate the children.
        System.arraycopy(sortedCoords, 0, coords, start * 3, count * 3);
        System.arraycopy(sortedValues, 0, values, start, count);
        // Clears the scratch copies so scratchValues does not keep values reachable between
        // splits.
        Arrays.fill(sortedValues, 0, count, null);
        for (int i = 0; i < NODE_INTS; i++) {
            int childCount = countByOctant[i];
            if (childCount == 0) {
                nodes[base + i] = 0;
                continue;
            }
            int child = allocNode();
            int childBase = child << 3;
            nodes[childBase] = LEAF;
            // Children are carved out of the parent's own slice at their prefix offsets, with
            // capacity equal to count, so the next insert into any of them goes through growLeaf
            // and moves that child to a block of its own.
            nodes[childBase + 1] = start + prefix[i];
            nodes[childBase + 2] = childCount;
            nodes[childBase + 3] = childCount;               // dense: capacity == count
            nodes[base + i] = child + 1;
        }
    }

    /** Removes the exact point at local {@code (x, y, z)} below level {@code s}. Frees an
     *  emptied child leaf (its block returns to the pool's free list); interior nodes are
     *  kept once created. Returns the removed value, or {@link #NOT_FOUND} if absent. */
    private Object removeNode(int node, int x, int y, int z, int s) {
        int base = node << 3;
        if (nodes[base] == LEAF) {
            int start = nodes[base + 1];
            int count = nodes[base + 2];
            int j = start * 3;
            for (int i = 0; i < count; i++, j += 3) {
                if (coords[j] == x && coords[j + 1] == y && coords[j + 2] == z) {
                    Object old = values[start + i];
                    // Swap-with-last keeps the leaf's points contiguous in O(1), but it changes
                    // their order and therefore which match findAny returns first.
                    int last = count - 1;
                    if (i != last) {
                        int lastCoord = (start + last) * 3;
                        coords[j] = coords[lastCoord];
                        coords[j + 1] = coords[lastCoord + 1];
                        coords[j + 2] = coords[lastCoord + 2];
                        values[start + i] = values[start + last];
                    }
                    values[start + last] = null;            // drop the reference
                    nodes[base + 2] = last;
                    return old;
                }
            }
            return NOT_FOUND;               // not present
        }
        if (s == 0) {
            return NOT_FOUND;
        }
        int idx = octant(x, y, z, s - 1);
        int enc = nodes[base + idx];
        if (enc == 0) {
            return NOT_FOUND;
        }
        int child = enc - 1;
        Object removed = removeNode(child, x, y, z, s - 1);
        if (removed != NOT_FOUND) {
            int childBase = child << 3;
            // Only leaf children that have dropped to zero points are freed. The root is never
            // freed, and an internal node left with no children stays internal.
            if (nodes[childBase] == LEAF && nodes[childBase + 2] == 0) {
                releaseBlock(nodes[childBase + 1], nodes[childBase + 3]);
                freeNode(child);
                nodes[base + idx] = 0;
            }
        }
        return removed;
    }

    /** Distance from {@code c} to the interval {@code [lo, hi]}: 0 inside, else the
     *  distance to the nearer bound. */
    private static long gap(long c, int lo, int hi) {
        return c < lo ? lo - c : c > hi ? c - hi : 0L;
    }

    /** Longest absolute delta from {@code c} to {@code [lo, hi]} — the farthest any point of the
     *  interval can be, used to recognise a node fully inside the search range. */
    private static long far(long c, int lo, int hi) {
        return Math.max(Math.abs(c - lo), Math.abs(c - hi));
    }

    /** Depth-first query over local coordinates. {@code inside} short-circuits all range
     *  pruning for a subtree that is wholly within the range — equivalent, since a point in
     *  such a subtree passes every {@code reaches} test by containment. */
    private void query(int node, int ox, int oy, int oz, int size, long cx, long cy, long cz,
                       BlockRange range, Predicate<? super T> filter, Consumer<? super T> sink, boolean inside) {
        if (!inside) {
            // Node origins are always multiples of their size (each child adds 0 or half), so
            // OR-ing in size - 1 gives the inclusive upper edge: ox 64 with size 32 gives 95.
            int hiX = ox | (size - 1);
            int hiY = oy | (size - 1);
            int hiZ = oz | (size - 1);
            if (!range.reaches(gap(cx, ox, hiX), gap(cy, oy, hiY), gap(cz, oz, hiZ))) {
                return;                                  // nearest point out of range — nothing here
            }
            // If even the farthest point of the node is within range, every point below it is too,
            // so descendants skip both the node test and the per-point test.
            inside = range.reaches(far(cx, ox, hiX), far(cy, oy, hiY), far(cz, oz, hiZ));
        }
        int base = node << 3;
        if (nodes[base] == LEAF) {
            int start = nodes[base + 1];
            int count = nodes[base + 2];
            if (inside) {
                for (int i = 0; i < count; i++) {
                    T v = (T) values[start + i];
                    if (filter == null || filter.test(v)) {
                        sink.accept(v);
                    }
                }
                return;
            }
            int j = start * 3;
            for (int i = 0; i < count; i++, j += 3) {
                // Int coordinates minus a long centre widen to long, so neither the subtraction
                // nor abs can overflow.
                if (range.reaches(Math.abs(coords[j] - cx), Math.abs(coords[j + 1] - cy), Math.abs(coords[j + 2] - cz))) {
                    T v = (T) values[start + i];
                    if (filter == null || filter.test(v)) {
                        sink.accept(v);
                    }
                }
            }
            return;
        }
        int half = size >>> 1;
        for (int i = 0; i < NODE_INTS; i++) {
            int enc = nodes[base + i];
            if (enc != 0) {
                query(enc - 1, ox + (((i & 1) == 0) ? 0 : half), oy + (((i & 2) == 0) ? 0 : half),
                        oz + (((i & 4) == 0) ? 0 : half), half, cx, cy, cz, range, filter, sink, inside);
            }
        }
    }

    /** Like {@link #query} but returns the first yielded match and unwinds immediately. */
    private Object findAny(int node, int ox, int oy, int oz, int size, long cx, long cy, long cz,
                           BlockRange range, Predicate<? super T> filter, boolean inside) {
        if (!inside) {
            int hiX = ox | (size - 1);
            int hiY = oy | (size - 1);
            int hiZ = oz | (size - 1);
            if (!range.reaches(gap(cx, ox, hiX), gap(cy, oy, hiY), gap(cz, oz, hiZ))) {
                return NOT_FOUND;
            }
            inside = range.reaches(far(cx, ox, hiX), far(cy, oy, hiY), far(cz, oz, hiZ));
        }
        int base = node << 3;
        if (nodes[base] == LEAF) {
            int start = nodes[base + 1];
            int count = nodes[base + 2];
            int j = start * 3;
            for (int i = 0; i < count; i++, j += 3) {
                if (inside || range.reaches(Math.abs(coords[j] - cx), Math.abs(coords[j + 1] - cy), Math.abs(coords[j + 2] - cz))) {
                    Object v = values[start + i];
                    if (filter == null || filter.test((T) v)) {
                        return v;
                    }
                }
            }
            return NOT_FOUND;
        }
        int half = size >>> 1;
        for (int i = 0; i < NODE_INTS; i++) {
            int enc = nodes[base + i];
            if (enc != 0) {
                Object r = findAny(enc - 1, ox + (((i & 1) == 0) ? 0 : half), oy + (((i & 2) == 0) ? 0 : half),
                        oz + (((i & 4) == 0) ? 0 : half), half, cx, cy, cz, range, filter, inside);
                if (r != NOT_FOUND) {
                    return r;
                }
            }
        }
        return NOT_FOUND;
    }

    /** Branch-and-bound nearest search updating {@link #nearestD2}/{@link #nearestValue}. */
    private void findNearest(int node, int ox, int oy, int oz, int size, long cx, long cy, long cz,
                             BlockRange range, Predicate<? super T> filter) {
        int hiX = ox | (size - 1);
        int hiY = oy | (size - 1);
        int hiZ = oz | (size - 1);
        long mx = gap(cx, ox, hiX);
        long my = gap(cy, oy, hiY);
        long mz = gap(cz, oz, hiZ);
        if (!range.reaches(mx, my, mz)) {
            return;
        }
        // Strictly greater, so a node at exactly the best distance is still visited and can win
        // the smallest-(x, y, z) tie-break.
        if (Long.compareUnsigned(mx * mx + my * my + mz * mz, nearestD2) > 0) {
            return;                                      // the nearest POINT below can't beat the best
        }
        int base = node << 3;
        if (nodes[base] == LEAF) {
            int start = nodes[base + 1];
            int count = nodes[base + 2];
            int j = start * 3;
            for (int i = 0; i < count; i++, j += 3) {
                int x = coords[j];
                int y = coords[j + 1];
                int z = coords[j + 2];
                long dx = Math.abs(x - cx);
                long dy = Math.abs(y - cy);
                long dz = Math.abs(z - cz);
                if (!range.reaches(dx, dy, dz)) {
                    continue;
                }
                long d2 = dx * dx + dy * dy + dz * dz;
                // Local and absolute coordinates differ by the same origin, so lexicographic order
                // on local values matches absolute order.
                if (Long.compareUnsigned(d2, nearestD2) > 0 || (d2 == nearestD2 && nearestValue != null && !lexLess(x, y, z))) {
                    continue;
                }
                // Because the distance tests run first, the filter is called only for points that
                // would replace the current best.
                T v = (T) values[start + i];    // distance tests before the filter call
                if (filter == null || filter.test(v)) {
                    nearestD2 = d2;
                    nearestX = x;
                    nearestY = y;
                    nearestZ = z;
                    nearestValue = v;
                }
            }
            return;
        }
        int half = size >>> 1;
        for (int i = 0; i < NODE_INTS; i++) {
            int enc = nodes[base + i];
            if (enc != 0) {
                findNearest(enc - 1, ox + (((i & 1) == 0) ? 0 : half), oy + (((i & 2) == 0) ? 0 : half),
                        oz + (((i & 4) == 0) ? 0 : half), half, cx, cy, cz, range, filter);
            }
        }
    }

    /** Deterministic tie-break: lexicographically smallest local {@code (x, y, z)} wins. */
    private boolean lexLess(int x, int y, int z) {
        if (x != nearestX) {
            return x < nearestX;
        }
        if (y != nearestY) {
            return y < nearestY;
        }
        return z < nearestZ;
    }

    private Object findAnyAll(int node, Predicate<? super T> filter) {
        int base = node << 3;
        if (nodes[base] == LEAF) {
            int start = nodes[base + 1];
            int count = nodes[base + 2];
            for (int i = 0; i < count; i++) {
                Object v = values[start + i];
                if (filter == null || filter.test((T) v)) {
                    return v;
                }
            }
            return NOT_FOUND;
        }
        for (int i = 0; i < NODE_INTS; i++) {
            int enc = nodes[base + i];
            if (enc != 0) {
                Object r = findAnyAll(enc - 1, filter);
                if (r != NOT_FOUND) {
                    return r;
                }
            }
        }
        return NOT_FOUND;
    }

    private void forEach(int node, Consumer<? super T> action) {
        int base = node << 3;
        if (nodes[base] == LEAF) {
            int start = nodes[base + 1];
            int count = nodes[base + 2];
            for (int i = 0; i < count; i++) {
                action.accept((T) values[start + i]);
            }
            return;
        }
        for (int i = 0; i < NODE_INTS; i++) {
            int enc = nodes[base + i];
            if (enc != 0) {
                forEach(enc - 1, action);
            }
        }
    }
}
