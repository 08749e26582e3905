package com.telvoto.gtoutils.spatial;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * Cell-level enumeration of a region stored as 16×16×16 sections.
 *
 * <p>
 * Each cell's value is first checked against a palette predicate, which whole
 * sections holding a single value can answer at once, and only then against the
 * caller's per-cell test. A {@link BlockPos} is created only for cells that
 * pass both.
 *
 * <p>
 * The box-wise methods ({@link #betweenClosed}, {@link #inRange}) emit their
 * matches in ascending z, then y, then x order.
 *
 * <p>
 * The radius-sorted method ({@link #withinManhattan}) walks the region in bands
 * of taxicab distance from the centre and emits its matches nearest first.
 *
 * <p>
 * All test-and-collect methods take an {@code int limit} and collect at most
 * that many matches; pass {@link Integer#MAX_VALUE} for no limit.
 */
public final class SectionScan {

    /**
     * Cap on the number of sections a sorted scan may cover; larger regions use
     * the brute walk.
     */
    private static final int MAX_SECTIONS = 1 << 24;
    /**
     * Cells a limited box scan visits in order before switching to the
     * section walk.
     */
    private static final int HEAD_CELLS = 1024;
    /**
     * Taxicab distance covered by {@link #withinManhattan}'s first band when a
     * limit is given.
     */
    private static final int FIRST_BAND = 8;
    // Utility class, prevent instantiation
    private SectionScan() {
    }

    /** A section's cell reader, independent of how the section stores them. */
    public interface Sections<T> {

        /**
         * The section's value when one value fills its whole cell volume, else
         * {@code null}.
         */
        @Nullable
        T seek(int sectionX, int sectionY, int sectionZ);

        /** Whether {@code get} may return a value {@code matching} accepts. */
        boolean mayContain(Predicate<? super T> matching);

        /** The value at in-section coordinates in [0, 15]. */
        T get(int inX, int inY, int inZ);
    }

    /**
     * The caller's per-cell test, run only for cells whose value already passed
     * the palette predicate. The position may be a reused mutable instance, so
     * it must not be stored.
     */
    public interface CellTest<T> {

        boolean test(T value, BlockPos pos);
    }

    /**
     * Appends up to {@code limit} positions of {@code [minX,maxX] × [minY,maxY] ×
     * [minZ,maxZ]} (in ascending z, y, x order) with a matching value and a true
     * test to {@code results}, and returns how many were appended. An inverted
     * interval on any axis is an empty region.
     */
    public static <T> int betweenClosed(
            Sections<T> sections,
            int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ,
            Predicate<? super T> matching,
            CellTest<? super T> testing,
            int limit,
            Collection<? super BlockPos> results) {
        // Box-only scan: with no range, the centre arguments are unused.
        return closed(sections, minX, minY, minZ, maxX, maxY, maxZ, null, 0, 0, 0,
                matching, testing, limit, results);
    }

    /**
     * Like {@link #betweenClosed} but restricted to the cells {@code range}
     * reaches from the centre; sections the range cannot reach are skipped
     * whole.
     */
    public static <T> int inRange(
            Sections<T> sections,
            int centerX, int centerY, int centerZ,
            BlockRange range,
            Predicate<? super T> matching,
            CellTest<? super T> testing,
            int limit,
            Collection<? super BlockPos> results) {
        if (range.isEmpty())
            return 0;
        // Long arithmetic then clamping keeps a box near the int limits from wrapping; e.g. centre
        // Integer.MAX_VALUE − 5 with radius 10 gives maxX = Integer.MAX_VALUE.
        int minX = clamp((long) centerX - range.radiusX());
        int maxX = clamp((long) centerX + range.radiusX());
        int minY = clamp((long) centerY - range.radiusY());
        int maxY = clamp((long) centerY + range.radiusY());
        int minZ = clamp((long) centerZ - range.radiusZ());
        int maxZ = clamp((long) centerZ + range.radiusZ());

        return closed(sections, minX, minY, minZ, maxX, maxY, maxZ, range, centerX, centerY, centerZ,
                matching, testing, limit, results);
    }

    /**
     * Collects up to {@code limit} positions of a closed int box, optionally
     * clipped to a {@code range} around the centre.
     *
     * <p>
     * A limited scan first visits up to {@link #HEAD_CELLS} cells in order and
     * returns if that settles the result. Otherwise the remaining cells are
     * walked section by section, their packed keys collected, and the least
     * {@code limit} of them emitted. Boxes too wide for the packed keys or
     * covering too many sections use the brute walk.
     */
    private static <T> int closed(
            Sections<T> sections,
            int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ,
            @Nullable BlockRange range,
            int centerX, int centerY, int centerZ,
            Predicate<? super T> matching,
            CellTest<? super T> testing,
            int limit,
            Collection<? super BlockPos> results) {
        // A limit below 1 or an inverted axis yields 0 and leaves results untouched.
        if (limit < 1 || minX > maxX || minY > maxY || minZ > maxZ)
            return 0;
        // Bits per axis offset: a span of 99 needs 7 bits, a span of 0 needs none.
        int bitsX = bits((long) maxX - minX);
        int bitsY = bits((long) maxY - minY);
        int bitsZ = bits((long) maxZ - minZ);
        // Section indices use >> 4, which floors for negatives too, so x = -1 falls in section -1
        // and x = 0 in section 0.
        long sectionCount = (long) ((maxX >> 4) - (minX >> 4) + 1) * ((maxY >> 4) - (minY >> 4) + 1)
                * ((maxZ >> 4) - (minZ >> 4) + 1);
        // Keys must fit in 63 bits so they stay non-negative and sort as signed longs in z, y, x
        // order; the initial bound of -1 then lies below every key.
        if (bitsX + bitsY + bitsZ > 63 || sectionCount > MAX_SECTIONS)
            return closedBrute(sections, minX, minY, minZ, maxX, maxY, maxZ, range, centerX, centerY,
                    centerZ, matching, testing, limit, results);

        Keys keys = new Keys(limit);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        int shiftZ = bitsX + bitsY;
        long bound = -1L; // key of the last cell the head scan visited
        // With no limit every cell must be visited anyway, so the head scan is skipped.
        if (limit != Integer.MAX_VALUE) {
            int cells = 0;
            boolean resolved = true;
            // Long counters let a loop up to Integer.MAX_VALUE end instead of wrapping.
            scan: for (long z = minZ; z <= maxZ; z++) {
                for (long y = minY; y <= maxY; y++) {
                    long lo = minX, hi = maxX;
                    if (range != null) {
                        long reach = rowHalfWidth(range, y - centerY, z - centerZ);
                        if (reach < 0L)
                            continue;
                        lo = Math.max(minX, centerX - reach);
                        hi = Math.min(maxX, centerX + reach);
                    }
                    for (long x = lo; x <= hi; x++) {
                        // Stops at cell 1025 before testing it; bound holds the last tested cell's
                        // key, so the section walk resumes after it.
                        if (cells++ == HEAD_CELLS) {
                            resolved = false;
                            break scan;
                        }
                        // Worked key: x span 99 (bitsX 7) and y span 9 (bitsY 4) with offsets x 5,
                        // y 3, z 2 give 2<<11 | 3<<7 | 5 = 4485. Keys rise in visiting order.
                        long key = ((z - minZ) << shiftZ) | ((y - minY) << bitsX) | (x - minX);
                        T value = valueAt(sections, (int) x, (int) y, (int) z);
                        if (matching.test(value) && testing.test(value, mutable.m_122178_((int) x, (int) y, (int) z))) {
                            keys.add(key);
                            // Head-scan keys arrive ascending, so the first limit matches are
                            // already the least.
                            if (keys.size >= limit)
                                break scan;
                        }
                        bound = key;
                    }
                }
            }
            // Resolved means the whole region fit within the head scan.
            if (resolved || keys.size >= limit)
                return emitClosed(keys, minX, minY, minZ, bitsX, bitsY, results);
        }
        int sectionMaxZ = maxZ >> 4;
        for (int sectionZ = minZ >> 4; sectionZ <= sectionMaxZ; sectionZ++) {
            int z0 = Math.max(minZ, sectionZ << 4), z1 = Math.min(maxZ, (sectionZ << 4) + 15);
            // every later cell sorts past the collected keys
            if (keys.size >= limit && (long) (z0 - minZ) << shiftZ > keys.bound())
                break;
            int sectionMaxY = maxY >> 4;
            for (int sectionY = minY >> 4; sectionY <= sectionMaxY; sectionY++) {
                int y0 = Math.max(minY, sectionY << 4), y1 = Math.min(maxY, (sectionY << 4) + 15);
                int sectionMaxX = maxX >> 4;
                for (int sectionX = minX >> 4; sectionX <= sectionMaxX; sectionX++) {
                    int x0 = Math.max(minX, sectionX << 4), x1 = Math.min(maxX, (sectionX << 4) + 15);
                    // Skips sections whose nearest cell lies beyond the range.
                    if (range != null && !range.reaches(axisDistance(centerX, x0, x1),
                            axisDistance(centerY, y0, y1), axisDistance(centerZ, z0, z1)))
                        continue;
                    // the section's last cell was already covered by the head scan
                    if (((((long) (z1 - minZ) << shiftZ) | ((long) (y1 - minY) << bitsX) | (x1 - minX))) <= bound)
                        continue;
                    // A uniform section answers the palette predicate once for all its cells; a
                    // mixed one is skipped when mayContain rules out every match.
                    T uniform = sections.seek(sectionX, sectionY, sectionZ);
                    boolean scanning = uniform == null;
                    if (scanning ? !sections.mayContain(matching) : !matching.test(uniform))
                        continue;
                    // Long counters, as in the head scan, so a section ending at Integer.MAX_VALUE
                    // ends its loops instead of wrapping.
                    for (long z = z0; z <= z1; z++) {
                        for (long y = y0; y <= y1; y++) {
                            long lo = x0, hi = x1;
                            if (range != null) {
                                long reach = rowHalfWidth(range, y - centerY, z - centerZ);
                                if (reach < 0L)
                                    continue;
                                lo = Math.max(x0, centerX - reach);
                                hi = Math.min(x1, centerX + reach);
                            }
                            for (long x = lo; x <= hi; x++) {
                                long key = ((z - minZ) << shiftZ) | ((y - minY) << bitsX) | (x - minX);
                                // Cells at or before bound were already tested by the head scan.
                                if (key <= bound)
                                    continue;
                                T value = uniform;
                                if (scanning) {
                                    value = sections.get((int) x & 15, (int) y & 15, (int) z & 15);
                                    if (!matching.test(value))
                                        continue;
                                }
                                // Sections are not visited in key order, so there is no early stop
                                // here; emitClosed keeps only the least limit keys.
                                if (testing.test(value, mutable.m_122178_((int) x, (int) y, (int) z)))
                                    keys.add(key);
                            }
                        }
                    }
                }
            }
        }
        return emitClosed(keys, minX, minY, minZ, bitsX, bitsY, results);
    }

    /**
     * Sorts the packed keys, keeps the least {@code limit} of them and decodes
     * those into positions.
     */
    private static int emitClosed(Keys keys, int minX, int minY, int minZ, int bitsX, int bitsY,
            Collection<? super BlockPos> results) {
        // After compact the keys are sorted ascending and at most limit remain.
        keys.compact();
        // Decoding inverts the packing: x in the low bitsX bits, y in the next bitsY, z above.
        long maskX = (1L << bitsX) - 1, maskY = (1L << bitsY) - 1;
        for (int i = 0; i < keys.size; i++) {
            long key = keys.data[i];
            results.add(new BlockPos(minX + (int) (key & maskX), minY + (int) ((key >>> bitsX) & maskY),
                    minZ + (int) (key >>> (bitsX + bitsY))));
        }
        return keys.size;
    }

    /**
     * Appends up to {@code limit} positions of the box of the given radii around
     * the centre to {@code results}, nearest first by taxicab distance from the
     * centre, and returns how many were appended.
     *
     * <p>
     * With a limit, the first band covers distances up to {@value #FIRST_BAND}
     * and each further band doubles the covered distance, until the limit is met
     * or the whole box has been scanned. Sections are visited nearest first and
     * the walk stops once no section can hold a key below the collected ones.
     */
    public static <T> int withinManhattan(
            Sections<T> sections,
            int centerX, int centerY, int centerZ,
            int radiusX, int radiusY, int radiusZ,
            Predicate<? super T> matching,
            CellTest<? super T> testing,
            int limit,
            Collection<? super BlockPos> results) {
        if (limit < 1 || radiusX < 0 || radiusY < 0 || radiusZ < 0)
            return 0;

        // Offsets dx + radiusX range over 0 to 2·radiusX, hence bits of twice the radius; bitsD
        // covers the largest distance, radiusX + radiusY + radiusZ.
        int bitsX = bits(2L * radiusX);
        int bitsY = bits(2L * radiusY);
        int bitsZ = bits(2L * radiusZ);
        int bitsD = bits((long) radiusX + radiusY + radiusZ);
        // the box of the radii around the centre, in long so it cannot overflow
        long boxMinX = (long) centerX - radiusX, boxMaxX = (long) centerX + radiusX;
        long boxMinY = (long) centerY - radiusY, boxMaxY = (long) centerY + radiusY;
        long boxMinZ = (long) centerZ - radiusZ, boxMaxZ = (long) centerZ + radiusZ;
        long sectionsX = (boxMaxX >> 4) - (boxMinX >> 4) + 1;
        long sectionsY = (boxMaxY >> 4) - (boxMinY >> 4) + 1;
        long sectionsZ = (boxMaxZ >> 4) - (boxMinZ >> 4) + 1;
        // use the brute walk when the keys cannot hold distance and offsets, the
        // box covers too many sections, or it leaves the int range
        if (bitsD + bitsX + bitsY + bitsZ > 63 || sectionsX * sectionsY * sectionsZ > MAX_SECTIONS
                || boxMinX < Integer.MIN_VALUE || boxMaxX > Integer.MAX_VALUE
                || boxMinY < Integer.MIN_VALUE || boxMaxY > Integer.MAX_VALUE
                || boxMinZ < Integer.MIN_VALUE || boxMaxZ > Integer.MAX_VALUE)
            return withinManhattanBrute(sections, centerX, centerY, centerZ, radiusX, radiusY, radiusZ,
                    matching, testing, limit, results);

        int secX0 = (int) (boxMinX >> 4), secY0 = (int) (boxMinY >> 4), secZ0 = (int) (boxMinZ >> 4);
        int scanX = (int) sectionsX, scanY = (int) sectionsY, scanZ = (int) sectionsZ;
        // At most MAX_SECTIONS = 2^24 entries, so each index fits the low 24 bits of its packed
        // entry.
        long[] order = new long[scanX * scanY * scanZ];
        int count = 0;
        for (int iz = 0; iz < scanZ; iz++) {
            long dz = axisDistance(centerZ, Math.max(boxMinZ, ((long) (secZ0 + iz)) << 4),
                    Math.min(boxMaxZ, (((long) (secZ0 + iz)) << 4) + 15));
            for (int iy = 0; iy < scanY; iy++) {
                long dy = axisDistance(centerY, Math.max(boxMinY, ((long) (secY0 + iy)) << 4),
                        Math.min(boxMaxY, (((long) (secY0 + iy)) << 4) + 15));
                for (int ix = 0; ix < scanX; ix++) {
                    long dx = axisDistance(centerX, Math.max(boxMinX, ((long) (secX0 + ix)) << 4),
                            Math.min(boxMaxX, (((long) (secX0 + ix)) << 4) + 15));
                    // Packs the section's least taxicab distance above bit 24 and its index below,
                    // so sorting orders by distance, ties by index.
                    order[count] = ((dx + dy + dz) << 24) | count;
                    count++;
                }
            }
        }
        Arrays.sort(order); // nearest sections first
        Keys keys = new Keys(limit);
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();

        int shiftX = bitsX + bitsY + bitsZ;
        int shiftZ = bitsY + bitsZ;
        long radiusSum = (long) radiusX + radiusY + radiusZ;

        // distances [lo + 1, hi] are the current band
        long lo = -1L, hi = limit == Integer.MAX_VALUE ? radiusSum : Math.min(radiusSum, FIRST_BAND);

        // each band scans only its own distances, so no cell is collected twice
        while (true) {
            for (long packed : order) {
                long secDistance = packed >>> 24;
                // Entries are sorted by least distance, so once one passes the band, or, when
                // full, the distance of the limit-th key, no later section can add a key that
                // would be kept.
                if (secDistance > hi || (keys.size >= limit && secDistance > (keys.bound() >>> shiftX)))
                    break;
                int o = (int) (packed & 0xFFFFFF);
                // Index decoding matches the fill order: x fastest, then y, then z.
                int sx = secX0 + o % scanX, sy = secY0 + o / scanX % scanY, sz = secZ0 + o / (scanX * scanY);

                int x0 = (int) Math.max(boxMinX, ((long) sx) << 4), x1 = (int) Math.min(boxMaxX, (((long) sx) << 4) + 15);
                int y0 = (int) Math.max(boxMinY, ((long) sy) << 4), y1 = (int) Math.min(boxMaxY, (((long) sy) << 4) + 15);
                int z0 = (int) Math.max(boxMinZ, ((long) sz) << 4), z1 = (int) Math.min(boxMaxZ, (((long) sz) << 4) + 15);

                // skip sections whose farthest cell lies within an already scanned band
                long reachX = axisReach(centerX, x0, x1), reachY = axisReach(centerY, y0, y1), reachZ = axisReach(centerZ, z0, z1);
                // A section scanned in an earlier band has nothing new in this one.
                if (reachX + reachY + reachZ <= lo)
                    continue;

                T uniform = sections.seek(sx, sy, sz);
                boolean scanning = uniform == null;
                if (scanning ? !sections.mayContain(matching) : !matching.test(uniform))
                    continue;

                // Long counters, so a box ending at Integer.MAX_VALUE ends the loops.
                for (long z = z0; z <= z1; z++) {
                    int dz = (int) (z - centerZ);
                    for (long y = y0; y <= y1; y++) {
                        int dy = (int) (y - centerY);
                        long base = (long) Math.abs(dy) + Math.abs(dz);
                        // tail is the largest |dx| still inside the band, head the least |dx| past
                        // the previous band; e.g. lo 8, hi 16 and base 5 give head 4 and tail 11.
                        long tail = hi - base;
                        if (tail < 0L)
                            continue;
                        long head = Math.max(0L, lo + 1L - base);
                        if (head > tail)
                            continue;
                        // Head 0 means no part of the row lies in an earlier band, so one run from
                        // -tail to tail covers it.
                        if (head == 0L) {
                            scanRow(sections, uniform, (int) Math.max(x0, centerX - tail), (int) Math.min(x1, centerX + tail),
                                    y, z, centerX, dy, dz, radiusX, radiusY, radiusZ, bitsZ, shiftZ, shiftX,
                                    matching, testing, mutable, keys);
                        } else {
                            // Otherwise |dx| < head was scanned in earlier bands; the two runs
                            // leave that middle out.
                            scanRow(sections, uniform, (int) Math.max(x0, centerX - tail), (int) Math.min(x1, centerX - head),
                                    y, z, centerX, dy, dz, radiusX, radiusY, radiusZ, bitsZ, shiftZ, shiftX,
                                    matching, testing, mutable, keys);
                            scanRow(sections, uniform, (int) Math.max(x0, centerX + head), (int) Math.min(x1, centerX + tail),
                                    y, z, centerX, dy, dz, radiusX, radiusY, radiusZ, bitsZ, shiftZ, shiftX,
                                    matching, testing, mutable, keys);
                        }
                    }
                }
            }
            // A full buffer ends the scan, since later bands only hold larger distances.
            if (keys.size >= limit || hi >= radiusSum)
                return emitManhattan(keys, centerX, centerY, centerZ, radiusX, radiusY, radiusZ, bitsX, bitsY, bitsZ, results);
            lo = hi;
            // Bands double: with a limit, hi goes 8, 16, 32 and so on, capped at radiusSum; lo
            // starts at -1 so the first band includes distance 0.
            hi = Math.min(radiusSum, hi * 2);
        }
    }

    /**
     * Tests the cells {@code [from, to]} of one x-run and adds the keys of the
     * matches: taxicab distance, then the x, y and z offsets. {@code uniform} is
     * the section's single value, or {@code null} to read each cell through
     * {@link Sections#get} and the palette predicate.
     */
    private static <T> void scanRow(
            Sections<T> sections,
            @Nullable T uniform,
            int from, int to,
            long y, long z,
            int centerX, int dy, int dz,
            int radiusX, int radiusY, int radiusZ,
            int bitsZ, int shiftZ, int shiftX,
            Predicate<? super T> matching,
            CellTest<? super T> testing,
            BlockPos.MutableBlockPos mutable,
            Keys keys) {
        int inY = (int) y & 15, inZ = (int) z & 15;
        // Key layout from the top: distance, dx + radiusX, dy + radiusY, radiusZ − dz. Z is stored
        // reversed, so at equal distance, x and y, the larger z sorts first.
        long rowKey = (((long) (dy + radiusY) << bitsZ) | (radiusZ - dz));
        long rowRest = (long) Math.abs(dy) + Math.abs(dz);
        for (long x = from; x <= to; x++) {
            T value = uniform;
            // A null uniform means a mixed section: each cell is read and filtered by the palette
            // predicate.
            if (value == null) {
                value = sections.get((int) x & 15, inY, inZ);
                if (!matching.test(value))
                    continue;
            }
            if (testing.test(value, mutable.m_122178_((int) x, (int) y, (int) z))) {
                int dx = (int) (x - centerX);
                keys.add(((rowRest + Math.abs(dx)) << shiftX) | ((long) (dx + radiusX) << shiftZ) | rowKey);
            }
        }
    }

    /** Sorts the keys, keeps the least {@code limit} and decodes them into positions. */
    private static int emitManhattan(Keys keys, int centerX, int centerY, int centerZ,
            int radiusX, int radiusY, int radiusZ, int bitsX, int bitsY, int bitsZ,
            Collection<? super BlockPos> results) {
        int shiftZ = bitsY + bitsZ;
        keys.compact();
        long maskX = (1L << bitsX) - 1, maskY = (1L << bitsY) - 1, maskZ = (1L << bitsZ) - 1;
        for (int i = 0; i < keys.size; i++) {
            long key = keys.data[i];
            // Reverses scanRow's packing, including the reversed z offset.
            int dx = (int) ((key >>> shiftZ) & maskX) - radiusX;
            int dy = (int) ((key >>> bitsZ) & maskY) - radiusY;
            int dz = radiusZ - (int) (key & maskZ);
            results.add(new BlockPos(centerX + dx, centerY + dy, centerZ + dz));
        }
        return keys.size;
    }

    // Fallbacks

    /**
     * Plain voxel-order walk of the box, without sorting.
     */
    static <T> int betweenClosedBrute(
            Sections<T> sections,
            int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ,
            Predicate<? super T> matching,
            CellTest<? super T> testing,
            int limit,
            Collection<? super BlockPos> results) {
        return closedBrute(sections, minX, minY, minZ, maxX, maxY, maxZ, null, 0, 0, 0,
                matching, testing, limit, results);
    }

    static <T> int inRangeBrute(
            Sections<T> sections,
            int centerX, int centerY, int centerZ,
            BlockRange range,
            Predicate<? super T> matching,
            CellTest<? super T> testing,
            int limit,
            Collection<? super BlockPos> results) {
        if (range.isEmpty())
            return 0;
        return closedBrute(sections,
                clamp((long) centerX - range.radiusX()), clamp((long) centerY - range.radiusY()),
                clamp((long) centerZ - range.radiusZ()), clamp((long) centerX + range.radiusX()),
                clamp((long) centerY + range.radiusY()), clamp((long) centerZ + range.radiusZ()),
                range, centerX, centerY, centerZ, matching, testing, limit, results);
    }

    private static <T> int closedBrute(
            Sections<T> sections,
            int minX, int minY, int minZ,
            int maxX, int maxY, int maxZ,
            @Nullable BlockRange range, int centerX, int centerY, int centerZ,
            Predicate<? super T> matching, CellTest<? super T> testing,
            int limit, Collection<? super BlockPos> results) {
        // Same empty-input rule as the sorted scan.
        if (limit < 1 || minX > maxX || minY > maxY || minZ > maxZ)
            return 0;
        int collected = 0;
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // Long counters let maxX = Integer.MAX_VALUE end the loop instead of wrapping.
        for (long z = minZ; z <= maxZ; z++) {
            for (long y = minY; y <= maxY; y++) {
                for (long x = minX; x <= maxX; x++) {
                    if (range != null && !range.reaches(
                            Math.abs(x - centerX), Math.abs(y - centerY), Math.abs(z - centerZ)))
                        continue;
                    T value = valueAt(sections, (int) x, (int) y, (int) z);
                    if (matching.test(value) && testing.test(value, mutable.m_122178_((int) x, (int) y, (int) z))) {
                        results.add(mutable.m_7949_());
                        // Cells come in z, y, x order, so the first limit matches are the answer
                        // and the walk stops there.
                        if (++collected >= limit)
                            return collected;
                    }
                }
            }
        }
        return collected;
    }

    static <T> int withinManhattanBrute(
            Sections<T> sections,
            int centerX, int centerY, int centerZ,
            int radiusX, int radiusY, int radiusZ,
            Predicate<? super T> matching,
            CellTest<? super T> testing,
            int limit,
            Collection<? super BlockPos> results) {
        if (limit < 1 || radiusX < 0 || radiusY < 0 || radiusZ < 0)
            return 0;
        int collected = 0;
        // Matches are emitted in this iteration's own order and collection stops at limit; no
        // sorting takes place.
        for (BlockPos pos : BlockPos.m_121925_(
                new BlockPos(centerX, centerY, centerZ), radiusX, radiusY, radiusZ)) {
            T value = valueAt(sections, pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            if (!matching.test(value) || !testing.test(value, pos))
                continue;
            results.add(pos.m_7949_());
            if (++collected >= limit)
                break;
        }
        return collected;
    }

    private static <T> T valueAt(Sections<T> sections, int x, int y, int z) {
        // Uniform sections answer without reading in-section coordinates.
        T uniform = sections.seek(x >> 4, y >> 4, z >> 4);
        return uniform != null ? uniform : sections.get(x & 15, y & 15, z & 15);
    }

    /**
     * Half-width in x of the range's row at the given y and z offsets, or -1 when
     * the row lies outside the range.
     */
    private static long rowHalfWidth(BlockRange range, long dy, long dz) {
        long dyA = Math.abs(dy), dzA = Math.abs(dz);
        // Beyond the y or z radius the row is empty whatever the shape.
        if (dyA > range.radiusY() || dzA > range.radiusZ())
            return -1L;
        if (range.shape() == BlockRange.Shape.BOX)
            return range.radiusX();
        // Other shapes keep dx² + dy² + dz² ≤ radiusSq; e.g. radiusSq 25, dy 3 and dz 0 leave rest
        // 16 and a half-width of 4.
        long rest = range.radiusSq() - dyA * dyA - dzA * dzA;
        if (rest < 0L)
            return -1L;
        // exact integer square root, correcting the floating-point estimate
        long half = (long) Math.sqrt(rest);
        // A double estimate can be off by one for large values; these loops settle on
        // floor(sqrt(rest)).
        while (half * half > rest)
            half--;
        while ((half + 1) * (half + 1) <= rest)
            half++;
        // The half-width never exceeds the x radius.
        return Math.min(half, range.radiusX());
    }

    private static int clamp(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }

    /** Largest |position − center| over the closed interval [lo, hi]. */
    private static long axisReach(long center, long lo, long hi) {
        return Math.max(Math.abs(lo - center), Math.abs(hi - center));
    }


    /**
     * Distance from {@code center} into the closed interval [lo, hi]; zero when it
     * lies within.
     */
    private static long axisDistance(long center, long lo, long hi) {
        return center < lo ? lo - center : center > hi ? center - hi : 0L;
    }

    /** Least b such that {@code span < 2^b}. */
    private static int bits(long span) {
        // bits(0) is 0, bits(1) is 1, bits(99) is 7; a negative span gives 64.
        return 64 - Long.numberOfLeadingZeros(span);
    }

    /**
     * A buffer of packed cell keys of which only the least {@code limit} are kept
     * once sorted; while sorted and full, keys past the current bound are
     * dropped on arrival.
     */
    private static final class Keys {

        final int limit;
        long[] data = new long[16];
        int size;
        /**
         * An empty buffer counts as sorted.
         */
        boolean sorted = true;

        Keys(int limit) {
            this.limit = limit;
        }

        void add(long key) {
            // Once sorted and full, a key past the limit-th least can never be kept.
            if (sorted && size >= limit && key > data[limit - 1])
                return;
            if (size == data.length) {
                // Before growing, a buffer already holding limit or more keys is sorted and cut to
                // limit, so it grows only until it passes limit.
                if (size >= limit)
                    compact();
                if (size == data.length)
                    data = Arrays.copyOf(data, size * 2);
            }
            data[size++] = key;
            sorted = false;
        }

        /** The limit-th least key, dropping anything that sorts past it. */
        long bound() {
            compact();
            return data[limit - 1];
        }

        void compact() {
            if (!sorted) {
                Arrays.sort(data, 0, size);
                sorted = true;
            }
            // Truncation is valid only after sorting, which the lines above guarantee.
            if (size > limit)
                size = limit;
        }
    }
}
