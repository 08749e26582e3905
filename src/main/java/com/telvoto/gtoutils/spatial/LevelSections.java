/*
 * Adapts a Level to SectionScan.Sections so that block scans can work one 16-block section at a
 * time. For each section, the scan calls seek. seek either returns one state that stands for the
 * whole section, or returns null, after which mayContain and get read cells relative to that
 * section. The last chunk fetched is kept, so seeks within the same chunk column reuse it. Each
 * static helper builds a fresh instance because the instance holds mutable cursor state.
 */
package com.telvoto.gtoutils.spatial;

import java.util.Collection;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

public final class LevelSections implements SectionScan.Sections<BlockState> {

    private final Level level;
    private final boolean debug;
    /**
     * Reused by get for level lookups, so reading a cell allocates no new position.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

 
    /**
     * Chunk coordinates of the cached chunk. chunk stays null until the first seek.
     */
    private int chunkX;
    private int chunkZ;
    @Nullable
    private LevelChunk chunk;

    @Nullable
    private LevelChunkSection section;
    /**
     * Block coordinates of the current section's origin, which are the section coordinates times
     * 16. For example, section -1 starts at block -16.
     */
    private int baseX, baseY, baseZ;

    public LevelSections(Level level) {
        this.level = level;
        // Read once here. When it is true, seek never exposes a section, and every get goes
        // through the level.
        this.debug = level.m_46659_();
    }

    /**
     * match serves as the palette predicate, paired with a cell test that accepts every cell.
     */
    public static int betweenClosed(Level level, BlockPos a, BlockPos b,
            Predicate<? super BlockState> match, int limit, Collection<? super BlockPos> out) {
        return betweenClosed(level, a, b, match, (s, p) -> true, limit, out);
    }

    public static int betweenClosed(Level level, BlockPos a, BlockPos b,
            Predicate<? super BlockState> palette, SectionScan.CellTest<? super BlockState> test,
            int limit, Collection<? super BlockPos> out) {
        // The corners may come in any order. A per-axis min and max passes the lower and upper
        // bounds.
        return SectionScan.betweenClosed(new LevelSections(level),
                Math.min(a.m_123341_(), b.m_123341_()),
                Math.min(a.m_123342_(), b.m_123342_()),
                Math.min(a.m_123343_(), b.m_123343_()),
                Math.max(a.m_123341_(), b.m_123341_()),
                Math.max(a.m_123342_(), b.m_123342_()),
                Math.max(a.m_123343_(), b.m_123343_()),
                palette, test, limit, out);
    }

    public static int inRange(Level level, BlockPos center, BlockRange range,
            Predicate<? super BlockState> match, int limit, Collection<? super BlockPos> out) {
        return inRange(level, center, range, match, (s, p) -> true, limit, out);
    }

    public static int inRange(Level level, BlockPos center, BlockRange range,
            Predicate<? super BlockState> palette, SectionScan.CellTest<? super BlockState> test,
            int limit, Collection<? super BlockPos> out) {
        return SectionScan.inRange(new LevelSections(level),
                center.m_123341_(), center.m_123342_(), center.m_123343_(),
                range, palette, test, limit, out);
    }

    public static int withinManhattan(Level level, BlockPos center, int rx, int ry, int rz,
            Predicate<? super BlockState> match, int limit, Collection<? super BlockPos> out) {
        return withinManhattan(level, center, rx, ry, rz, match, (s, p) -> true, limit, out);
    }

    public static int withinManhattan(Level level, BlockPos center, int rx, int ry, int rz,
            Predicate<? super BlockState> palette, SectionScan.CellTest<? super BlockState> test,
            int limit, Collection<? super BlockPos> out) {
        return SectionScan.withinManhattan(new LevelSections(level),
                center.m_123341_(), center.m_123342_(), center.m_123343_(),
                rx, ry, rz, palette, test, limit, out);
    }

    @Override
    @Nullable
    public BlockState seek(int sectionX, int sectionY, int sectionZ) {
        // Section Y values outside the range [m_151560_, m_151561_) are answered with the default
        // state of Blocks.f_50626_ for the whole section, without loading a chunk.
        if (sectionY < level.m_151560_() || sectionY >= level.m_151561_()) {
            return Blocks.f_50626_.m_49966_();
        }

        // The chunk is fetched again only when the column differs from the cached one.
        if (chunk == null || chunkX != sectionX || chunkZ != sectionZ) {
            chunk = level.m_6325_(sectionX, sectionZ);
            chunkX = sectionX;
            chunkZ = sectionZ;
        }
        // An EmptyLevelChunk is answered with the same single state for the whole section.
        if (chunk instanceof EmptyLevelChunk) {
            return Blocks.f_50626_.m_49966_();
        }

        // The base coordinates are set before the debug branch because get uses them when section
        // is null.
        baseX = sectionX << 4;
        baseY = sectionY << 4;
        baseZ = sectionZ << 4;
        if (debug) {
            section = null;
            return null;
        }

        // The section index comes from m_151566_ applied to sectionY.
        LevelChunkSection s = chunk.m_183278_(chunk.m_151566_(sectionY));
        // When m_188008_ reports true, the whole section is answered with the default state of
        // Blocks.f_50016_.
        if (s.m_188008_()) {
            return Blocks.f_50016_.m_49966_();
        }
        section = s;
        return null;
    }

    @Override
    public boolean mayContain(Predicate<? super BlockState> palette) {
        // With no section to consult (the debug path), the answer is always true, so the scan
        // falls back to testing each cell.
        return section == null || section.m_63002_(palette);
    }

    @Override
    public BlockState get(int localX, int localY, int localZ) {
        if (section == null) {
            // The debug path reads through the level with absolute coordinates built from the base
            // coordinates plus the local ones.
            return level.m_8055_(cursor.m_122178_(baseX + localX, baseY + localY, baseZ + localZ));
        }
        return section.m_62982_(localX, localY, localZ);
    }
}
