// Stand-in for Minecraft 1.20.1's LevelChunkSection: 16x16x16 block states with a palette of the
// states ever set in it. Not the game.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {

    private static final BlockState AIR = Blocks.f_50016_.m_49966_();

    /** Null until a state is first set: all air. */
    private BlockState[] states;
    private final List<BlockState> palette = new ArrayList<>(List.of(AIR));
    private int nonAir;

    public BlockState m_62982_(int x, int y, int z) {
        BlockState state = states == null ? null : states[index(x, y, z)];
        return state == null ? AIR : state;
    }

    /** Whether every cell is air. */
    public boolean m_188008_() {
        return nonAir == 0;
    }

    /** Whether any state of the palette passes; the palette may hold states no cell has now. */
    public boolean m_63002_(Predicate<? super BlockState> predicate) {
        for (BlockState state : palette) {
            if (predicate.test(state)) {
                return true;
            }
        }
        return false;
    }

    public void setBlockState(int x, int y, int z, BlockState state) {
        BlockState old = m_62982_(x, y, z);
        nonAir += (isAir(state) ? 0 : 1) - (isAir(old) ? 0 : 1);
        if (states == null) {
            states = new BlockState[4096];
        }
        states[index(x, y, z)] = state;
        if (!palette.contains(state)) {
            palette.add(state);
        }
    }

    private static boolean isAir(BlockState state) {
        return state == AIR || state == Blocks.f_50626_.m_49966_();
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }
}
