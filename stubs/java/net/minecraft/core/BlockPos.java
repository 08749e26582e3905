// Stand-in for Minecraft 1.20.1's BlockPos: only the members the mod, its example and tests call.
package net.minecraft.core;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class BlockPos {

    private int x;
    private int y;
    private int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return x;
    }

    public int m_123342_() {
        return y;
    }

    public int m_123343_() {
        return z;
    }

    /** An immutable copy. */
    public BlockPos m_7949_() {
        return this;
    }

    /**
     * The positions of the box of radii (rx, ry, rz) around center, nearest first by taxicab
     * distance, then by x offset ascending, y offset ascending and z offset descending. The
     * returned position is one mutable instance, moved on each step.
     */
    public static Iterable<BlockPos> m_121925_(BlockPos center, int rx, int ry, int rz) {
        int cx = center.x, cy = center.y, cz = center.z;
        long maxDistance = (long) rx + ry + rz;
        return () -> new Iterator<>() {
            private final MutableBlockPos cursor = new MutableBlockPos();
            private long distance;
            private long dx;
            private long dy;
            /** 0: the +dz cell is next, 1: the -dz cell, 2: this (dx, dy) row is done. */
            private int side;
            private boolean ready;

            @Override
            public boolean hasNext() {
                while (!ready && distance <= maxDistance) {
                    long dz = distance - Math.abs(dx) - Math.abs(dy);
                    if (side == 0 && dz <= rz || side == 1) {
                        cursor.m_122178_((int) (cx + dx), (int) (cy + dy), (int) (cz + (side == 0 ? dz : -dz)));
                        side = side == 0 && dz != 0 ? 1 : 2;
                        ready = true;
                    } else {
                        side = 0;
                        if (dy < Math.min(ry, distance - Math.abs(dx))) {
                            dy++;
                        } else if (dx < Math.min(rx, distance)) {
                            dx++;
                            dy = -Math.min(ry, distance - Math.abs(dx));
                        } else if (++distance <= maxDistance) {
                            dx = -Math.min(rx, distance);
                            dy = -Math.min(ry, distance - Math.abs(dx));
                        }
                    }
                }
                return ready;
            }

            @Override
            public BlockPos next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                ready = false;
                return cursor;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }

    public static class MutableBlockPos extends BlockPos {

        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            set(x, y, z);
            return this;
        }

        @Override
        public BlockPos m_7949_() {
            return new BlockPos(m_123341_(), m_123342_(), m_123343_());
        }
    }

    void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
