/*
 * Checks LevelSections' block-state scans over a small level against a walk that reads every block
 * through the level. A seeded level is built with the debug flag off and on, and each scan is run
 * for three target states and three limits. betweenClosed and inRange must equal the walk in its
 * z, y, x order, while withinManhattan must equal the walk's hits sorted by
 * BlockOrder.withinManhattan and cut to the limit.
 */
package com.telvoto.gtoutils.spatial;

import static com.telvoto.gtoutils.spatial.Host.pos;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Job 7: block-state scans over a level, against a plain walk that reads each block. */
class LevelSectionsTest {

    static final BlockState AIR = Blocks.f_50016_.m_49966_();
    static final BlockState VOID = Blocks.f_50626_.m_49966_();
    static final BlockState ORE = new Block().m_49966_();
    static final BlockState STONE = new Block().m_49966_();

    /**
     * Sections 0 to 3 in height; chunks (0, 0) and (-1, 0) loaded, (0, -1) not. Stone and ore in
     * the lower two sections, the upper two all air.
     */
    static Level level(boolean debug) {
        Level level = new Level(0, 4, debug);
        level.loadChunk(0, 0);
        level.loadChunk(-1, 0);
        Random random = new Random(7);
        // 1500 seeded placements, about a quarter of them ore, at x -16 to 15, y 0 to 31 and z 0
        // to 15, which is the two loaded chunks in their lower two sections.
        for (int i = 0; i < 1500; i++) {
            level.setBlockState(pos(random.nextInt(32) - 16, random.nextInt(32), random.nextInt(16)),
                    random.nextInt(4) == 0 ? ORE : STONE);
        }
        return level;
    }

    /** The box in z, y, x order, each block read through the level. */
    static List<BlockPos> walk(Level level, BlockPos min, BlockPos max, Predicate<BlockPos> in,
            Predicate<BlockState> match, int limit) {
        List<BlockPos> out = new ArrayList<>();
        for (int z = min.m_123343_(); z <= max.m_123343_(); z++) {
            for (int y = min.m_123342_(); y <= max.m_123342_(); y++) {
                // The limit is checked only in the innermost loop, so after it is reached the
                // outer loops run on without adding anything.
                for (int x = min.m_123341_(); x <= max.m_123341_() && out.size() < limit; x++) {
                    BlockPos p = pos(x, y, z);
                    if (in.test(p) && match.test(level.m_8055_(p))) {
                        out.add(p);
                    }
                }
            }
        }
        return out;
    }

    @Test
    void scansFindWhatEachBlockReadsAsInTheirOrder() {
        // a and b are opposite corners with the coordinates mixed, and the expected walk runs from
        // the per-axis min to the per-axis max; z down to -20 also reaches the unloaded chunk (0,
        // -1).
        BlockPos a = pos(9, 70, -20);
        BlockPos b = pos(-30, -5, 20);
        BlockPos min = pos(-30, -5, -20);
        BlockPos max = pos(9, 70, 20);
        BlockPos center = pos(-2, 20, 3);
        for (boolean debug : new boolean[] {false, true}) {
            Level level = level(debug);
            // ORE is the state the builder placed; AIR and VOID are run as well, so each scan is
            // checked for three states.
            for (BlockState state : new BlockState[] {ORE, AIR, VOID}) {
                Predicate<BlockState> match = s -> s == state;
                for (int limit : new int[] {1, 40, Integer.MAX_VALUE}) {
                    List<BlockPos> found = new ArrayList<>();
                    LevelSections.betweenClosed(level, a, b, match, limit, found);
                    assertEquals(walk(level, min, max, p -> true, match, limit), found);

                    found.clear();
                    BlockRange sphere = BlockRange.sphere(9);
                    LevelSections.inRange(level, center, sphere, match, limit, found);
                    // sphere(9) around (-2, 20, 3) bounds x -11 to 7, y 11 to 29 and z -6 to 12,
                    // and the walk keeps only the offsets the range holds.
                    assertEquals(walk(level, pos(-11, 11, -6), pos(7, 29, 12),
                            p -> sphere.contains(p.m_123341_() + 2, p.m_123342_() - 20, p.m_123343_() - 3), match,
                            limit), found);

                    found.clear();
                    LevelSections.withinManhattan(level, center, 6, 5, 4, match, limit, found);
                    // Radii 6, 5 and 4 around (-2, 20, 3) give the box x -8 to 4, y 15 to 25 and z
                    // -1 to 7; every hit is collected, sorted nearest first, then cut to the
                    // limit.
                    List<BlockPos> nearest = walk(level, pos(-8, 15, -1), pos(4, 25, 7), p -> true, match,
                            Integer.MAX_VALUE);
                    nearest.sort(BlockOrder.withinManhattan(center, p -> p));
                    assertEquals(nearest.subList(0, Math.min(limit, nearest.size())), found);
                }
            }
            // The cell test sees only blocks that passed the palette predicate.
            List<BlockPos> found = new ArrayList<>();
            // The palette predicate passes only ORE and the cell test further keeps x below 0, so
            // the result must equal a walk that applies both.
            LevelSections.betweenClosed(level, a, b, s -> s == ORE, (s, p) -> s == ORE && p.m_123341_() < 0, 50,
                    found);
            assertEquals(walk(level, min, max, p -> p.m_123341_() < 0, s -> s == ORE, 50), found);
        }
    }
}
