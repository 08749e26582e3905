/*
 * Holds an immutable region around a center: either a sphere given by its squared radius or a box
 * given by a radius on each axis. Instances come only from the static factories. Spheres and boxes
 * with all radii from 0 to 64 equal are shared from caches, and any negative input returns a
 * shared empty instance. contains and reaches test an offset from the center against the region.
 */
package com.telvoto.gtoutils.spatial;

public final class BlockRange {

    public enum Shape { SPHERE, BOX }

    /**
     * Radii from 0 to 64 inclusive are cached, which is why the arrays have CACHED + 1 entries.
     */
    private static final int CACHED = 64;
    /**
     * Empty ranges store -1 in every field. isEmpty and reaches detect emptiness through rx < 0.
     */
    private static final BlockRange EMPTY_SPHERE = new BlockRange(Shape.SPHERE, -1, -1, -1, -1);
    private static final BlockRange EMPTY_BOX = new BlockRange(Shape.BOX, -1, -1, -1, -1);
    private static final BlockRange[] SPHERES = new BlockRange[CACHED + 1];
    private static final BlockRange[] BOXES = new BlockRange[CACHED + 1];

    static {
        for (int r = 0; r <= CACHED; r++) {
            SPHERES[r] = new BlockRange(Shape.SPHERE, r, r, r, (long) r * r);
            // Boxes store -1 as radiusSq because reaches never reads it for BOX.
            BOXES[r] = new BlockRange(Shape.BOX, r, r, r, -1);
        }
    }

    private final Shape shape;
    private final int rx, ry, rz;
    private final long radiusSq;

    private BlockRange(Shape shape, int rx, int ry, int rz, long radiusSq) {
        this.shape = shape;
        this.rx = rx;
        this.ry = ry;
        this.rz = rz;
        this.radiusSq = radiusSq;
    }

    public static BlockRange sphere(int radius) {
        if (radius < 0) return EMPTY_SPHERE;
        if (radius <= CACHED) return SPHERES[radius];
        // Radii above 64 are squared in long. For example, 100 becomes sphereSq(10000), which
        // gives r = 100.
        return sphereSq((long) radius * radius);
    }

    /**
     * radiusSq need not be a perfect square, and the bounding radius r becomes its integer square
     * root. For example, radiusSq 10 gives r = 3, and the offset (3, 1, 0) is inside because 9 + 1
     * ≤ 10.
     */
    public static BlockRange sphereSq(long radiusSq) {
        if (radiusSq < 0) return EMPTY_SPHERE;
        // Math.sqrt works on a double and can land one above or below the exact root for large
        // values. The two loops below correct r in either direction.
        int r = (int) Math.sqrt(radiusSq);
        while ((long) r * r > radiusSq) r--;
        // r stops at Integer.MAX_VALUE, where r + 1 would wrap; radiusSq then still bounds the sphere.
        while (r < Integer.MAX_VALUE && (long) (r + 1) * (r + 1) <= radiusSq) r++;
        return new BlockRange(Shape.SPHERE, r, r, r, radiusSq);
    }

    public static BlockRange box(int radius) {
        return box(radius, radius, radius);
    }

    public static BlockRange box(int rx, int ry, int rz) {
        if (rx < 0 || ry < 0 || rz < 0) return EMPTY_BOX;
        // Only equal radii use the cache. Any other box is a new instance, and equals compares
        // fields rather than identity.
        if (rx == ry && ry == rz && rx <= CACHED) return BOXES[rx];
        return new BlockRange(Shape.BOX, rx, ry, rz, -1);
    }

    public Shape shape() { return shape; }
    public int radiusX() { return rx; }
    public int radiusY() { return ry; }
    public int radiusZ() { return rz; }

    public long radiusSq() { return radiusSq; }

    public boolean isEmpty() { return rx < 0; }

    public boolean contains(int dx, int dy, int dz) {
        // Each offset is widened to long before Math.abs, so that Integer.MIN_VALUE becomes
        // positive instead of staying negative.
        return reaches(Math.abs((long) dx), Math.abs((long) dy), Math.abs((long) dz));
    }

    /**
     * Expects non-negative per-axis distances. Spheres reject points outside the bounding cube
     * before summing squares. Each square is below 2^62 there, but three of them can pass
     * Long.MAX_VALUE, so the third is taken from radiusSq instead of added.
     */
    public boolean reaches(long ax, long ay, long az) {
        if (rx < 0) return false;
        if (shape == Shape.BOX) return ax <= rx && ay <= ry && az <= rz;
        if (ax > rx || ay > ry || az > rz) return false;
        // Example: with radiusSq 10 and offsets (3, 1, 0), the test 9 + 1 ≤ 10 - 0 holds, so the
        // point is inside.
        return ax * ax + ay * ay <= radiusSq - az * az;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BlockRange other)) return false;
        return shape == other.shape && rx == other.rx && ry == other.ry && rz == other.rz
                && radiusSq == other.radiusSq;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields that equals compares, so equal ranges always give equal
        // hashes.
        int h = shape.hashCode();
        h = h * 31 + rx;
        h = h * 31 + ry;
        h = h * 31 + rz;
        return h * 31 + Long.hashCode(radiusSq);
    }

    @Override
    public String toString() {
        // A sphere prints only radiusSq, since its radii are derived from it. A cached sphere of
        // radius r therefore prints as sphereSq(r * r).
        return shape == Shape.SPHERE
                ? "BlockRange.sphereSq(" + radiusSq + ")"
                : "BlockRange.box(" + rx + ", " + ry + ", " + rz + ")";
    }
}
