// The example: plays the host's part on the stand-in game of stubs/ and calls the mod as another mod
// would. Run it with the command in README.md, which attaches the stand-in loader.
package example;

import com.telvoto.gtoutils.spatial.BlockEntityIndex;
import com.telvoto.gtoutils.spatial.BlockRange;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.loading.ModLoader;

public final class Example {

    static final class Furnace extends BlockEntity {
        Furnace(BlockPos pos) {
            super(pos);
        }

        @Override
        public String toString() {
            BlockPos pos = m_58899_();
            return "furnace at (" + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_() + ")";
        }
    }

    static final class Chest extends BlockEntity {
        Chest(BlockPos pos) {
            super(pos);
        }
    }

    public static void main(String[] args) throws Exception {
        // Mod loading: the host constructs the mod, and a calling mod creates its index.
        ModLoader.load();
        BlockEntityIndex<Furnace> furnaces = BlockEntityIndex.create(Furnace.class);

        // A level of three chunks in a row, each with a furnace and a chest.
        Level level = new Level(-4, 20, false);
        ClientChunkCache cache = new ClientChunkCache(1);
        for (int chunkX = 0; chunkX < 3; chunkX++) {
            LevelChunk chunk = level.loadChunk(chunkX, 0);
            chunk.setBlockEntity(new Furnace(new BlockPos(chunkX * 16 + 4, 64, 4)));
            chunk.setBlockEntity(new Chest(new BlockPos(chunkX * 16 + 5, 64, 4)));
            cache.receiveChunk(chunk);
        }

        BlockPos center = new BlockPos(0, 64, 0);
        List<Furnace> found = new ArrayList<>();
        furnaces.query(level, center, BlockRange.sphere(24), null, found);
        System.out.println("furnaces within 24 of " + center + ": " + found);
        System.out.println("nearest furnace to (40, 64, 4): "
                + furnaces.findNearest(level, 40, 64, 4, BlockRange.box(64), null));

        // The client's view moves away from chunk 0: its furnace leaves the index.
        cache.updateViewCenter(2, 0);
        System.out.println("furnaces after the view moved to chunk (2, 0): " + furnaces.size(level));

        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        System.out.println("furnaces after the level unloaded: " + furnaces.size(level));
    }
}
