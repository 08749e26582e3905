package com.telvoto.gtoutils.spatial;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The host's part in the tests: positions, placing, and block entities of two kinds. */
final class Host {

    private Host() {}

    static BlockPos pos(int x, int y, int z) {
        return new BlockPos(x, y, z);
    }

    /** Sets the block entity into its chunk, loading the chunk first if need be. */
    static <B extends BlockEntity> B place(Level level, B blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        level.loadChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4).setBlockEntity(blockEntity);
        return blockEntity;
    }

    static final class Furnace extends BlockEntity {
        final boolean lit;

        Furnace(int x, int y, int z, boolean lit) {
            super(pos(x, y, z));
            this.lit = lit;
        }
    }

    static final class Chest extends BlockEntity {
        final boolean locked;

        Chest(int x, int y, int z, boolean locked) {
            super(pos(x, y, z));
            this.locked = locked;
        }
    }
}
