/*
 * Drives levels, chunks and the client chunk view through placing, replacing, removing and
 * unloading block entities, and checks that three shared indexes follow every change. The indexes
 * are built once in loadMod and reused by every test, so each test makes its own fresh Level to
 * keep its counts apart. Range queries are checked with worked positions on one row of x. Later
 * tests move the client view's centre and radius, and post a level unload on the Forge event bus,
 * expecting the indexes to drop exactly what left.
 */
package com.telvoto.gtoutils.spatial;

import static com.telvoto.gtoutils.spatial.Host.place;
import static com.telvoto.gtoutils.spatial.Host.pos;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telvoto.gtoutils.spatial.Host.Chest;
import com.telvoto.gtoutils.spatial.Host.Furnace;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.fml.loading.ModLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 3, 5 and 6: the mod loaded on the stand-in world, its indexes fed by the world. */
class WorldTest {

    /**
     * Shared by all tests; they must exist before any block entity event, because creation after
     * one throws, as the refusal test asserts.
     */
    static BlockEntityIndex<Furnace> furnaces;
    static BlockEntityIndex<Chest> unlockedChests;
    static BlockEntityIndex<BlockEntity> all;

    @BeforeAll
    static void loadMod() throws Exception {
        // Loads the mod first, so that Level, LevelChunk, BlockEntity and ClientChunkCache objects
        // built afterwards carry the mod's hooks, which the first test checks.
        ModLoader.load();
        furnaces = BlockEntityIndex.create(Furnace.class);
        // The predicate leaves locked chests out, so a chest built with true is never found here.
        unlockedChests = BlockEntityIndex.create(Chest.class, chest -> !chest.locked);
        all = BlockEntityIndex.all();
    }

    @Test
    void modLoadGivesTheWorldItsHooks() {
        Level level = new Level(0, 16, false);
        assertInstanceOf(LevelIndexHolder.class, level);
        assertInstanceOf(TrackedChunk.class, level.loadChunk(0, 0));
        assertInstanceOf(TrackedBlockEntity.class, new Furnace(0, 0, 0, false));
        // Radius 2 gives a storage of 5 by 5 chunk slots.
        assertInstanceOf(ClientChunkVisibility.View.class, ClientChunkVisibility.storage(new ClientChunkCache(2)));
    }

    @Test
    void blockEntitiesFollowTheirLifecycleIntoAndOutOfEveryIndex() {
        Level level = new Level(0, 16, false);
        BlockPos at = pos(1, 2, 3);
        // Position (1, 2, 3) lies in chunk (0, 0), since 1 >> 4 and 3 >> 4 are both 0; the removal
        // below goes through that chunk.
        Furnace furnace = place(level, new Furnace(1, 2, 3, false));
        assertSame(furnace, furnaces.get(level, at));
        assertSame(furnace, all.get(level, at));

        // A locked chest replaces the furnace: the chest index's admit refuses it.
        Chest locked = place(level, new Chest(1, 2, 3, true));
        assertNull(furnaces.get(level, at));
        assertNull(unlockedChests.get(level, at));
        assertSame(locked, all.get(level, at));
        Chest unlocked = place(level, new Chest(1, 2, 3, false));
        assertSame(unlocked, unlockedChests.get(level, at));
        assertSame(unlocked, all.get(level, at));

        level.loadChunk(0, 0).removeBlockEntity(at);
        assertNull(unlockedChests.get(level, at));
        assertEquals(0, all.size(level));

        // Chunk (1, 0) covers x 16 to 31, so both block entities below land in it, and unloading
        // it marks both removed.
        LevelChunk loaded = level.loadChunk(1, 0);
        loaded.setBlockEntity(new Furnace(17, 2, 3, false));
        loaded.setBlockEntity(new Chest(18, 2, 3, false));
        assertEquals(2, all.size(level));
        level.unloadChunk(1, 0);
        assertEquals(0, all.size(level));
        assertEquals(0, furnaces.size(level));
    }

    @Test
    void anIndexCreatedAfterTheFirstBlockEntityEventIsRefused() {
        // Placing any block entity fires an event, so the test does not depend on which tests ran
        // before it.
        place(new Level(0, 16, false), new Furnace(0, 0, 0, false));
        assertThrows(IllegalStateException.class, () -> BlockEntityIndex.create(Furnace.class));
    }

    @Test
    void typedIndexAnswersRangeLevelWideAndExactQueries() {
        Level level = new Level(0, 16, false);
        Furnace a = place(level, new Furnace(0, 64, 0, false));
        Furnace b = place(level, new Furnace(10, 64, 0, false));
        Furnace c = place(level, new Furnace(40, 64, 0, true));
        place(level, new Chest(1, 64, 0, false));

        List<Furnace> found = new ArrayList<>();
        // Around (0, 64, 0) with radius 10: a is at 0 and b at exactly 10, so both count; c is 40
        // away and the chest is not a furnace.
        assertEquals(2, furnaces.query(level, 0, 64, 0, BlockRange.sphere(10), null, found));
        assertEquals(Set.of(a, b), Set.copyOf(found));
        found.clear();
        // The returned number is how many entities were added to found; the filter drops a,
        // leaving only b.
        assertEquals(1, furnaces.query(level, pos(0, 64, 0), BlockRange.box(10), f -> f != a, found));
        assertEquals(List.of(b), found);
        found.clear();
        // A box of 30 around x = 40 spans x 10 to 70, taking b and c; a, at x = 0, is 40 away.
        furnaces.forEach(level, pos(40, 64, 0), BlockRange.box(30), null, found::add);
        assertEquals(Set.of(b, c), Set.copyOf(found));
        found.clear();
        // Only c was built with its flag true, so only it passes the lit filter.
        furnaces.forEach(level, 40, 64, 0, BlockRange.box(30), f -> f.lit, found::add);
        assertEquals(List.of(c), found);

        assertSame(c, furnaces.findAny(level, 40, 64, 0, BlockRange.sphere(5), null));
        // From x = 25 the nearest furnaces, b and c, are each 15 away, beyond 5.
        assertNull(furnaces.findAny(level, pos(25, 64, 0), BlockRange.sphere(5), null));
        // From x = 20, b is 10 away while a and c are 20.
        assertSame(b, furnaces.findNearest(level, pos(20, 64, 0), BlockRange.box(64), null));
        // a and c tie at distance 20 without b; the least x wins.
        assertSame(a, furnaces.findNearest(level, 20, 64, 0, BlockRange.box(64), f -> f != b));

        assertSame(c, furnaces.findAny(level, f -> f.lit));
        found.clear();
        furnaces.forEach(level, found::add);
        assertEquals(Set.of(a, b, c), Set.copyOf(found));
        assertSame(b, furnaces.get(level, pos(10, 64, 0)));
        assertNull(furnaces.get(level, pos(11, 64, 0)));
        assertEquals(3, furnaces.size(level));

        // Only a change of version is asserted, not its value.
        int version = furnaces.version(level);
        level.loadChunk(0, 0).removeBlockEntity(pos(10, 64, 0));
        assertNotEquals(version, furnaces.version(level));
        assertEquals(2, furnaces.size(level));

        // A level that never held a block entity gives zero counts, null results and version 0.
        Level empty = new Level(0, 16, false);
        assertEquals(0, furnaces.query(empty, 0, 64, 0, BlockRange.sphere(10), null, found));
        assertNull(furnaces.findNearest(empty, 0, 64, 0, BlockRange.sphere(10), null));
        assertNull(furnaces.findAny(empty, f -> true));
        assertNull(furnaces.get(empty, pos(0, 64, 0)));
        assertEquals(0, furnaces.size(empty));
        assertEquals(0, furnaces.version(empty));
    }

    @Test
    void blockEntitiesOutOfTheClientViewLeaveAndComeBack() {
        Level level = new Level(0, 16, false);
        // Radius 1 gives a 3 by 3 storage; slot = floorMod(z, 3) * 3 + floorMod(x, 3), so chunks
        // 0, 1 and 2 fill slots 0, 1 and 2.
        ClientChunkCache cache = new ClientChunkCache(1);
        // Centring on chunk 1 before the chunks arrive keeps all three in view, so none is dropped
        // on receipt.
        cache.updateViewCenter(1, 0);
        for (int chunkX = 0; chunkX < 3; chunkX++) {
            LevelChunk chunk = level.loadChunk(chunkX, 0);
            chunk.setBlockEntity(new Furnace(chunkX * 16, 64, 0, false));
            cache.receiveChunk(chunk);
        }
        assertEquals(3, furnaces.size(level));

        // Chunk 0 is now 2 from the centre, beyond radius 1: its furnace leaves every index,
        // though the chunk stays stored.
        cache.updateViewCenter(2, 0);
        assertNull(furnaces.get(level, pos(0, 64, 0)));
        assertEquals(2, furnaces.size(level));
        assertEquals(2, all.size(level));
        cache.updateViewCenter(0, 0);
        // Back in view, the index again holds the very object the chunk holds at that position.
        assertSame(level.loadChunk(0, 0).m_62954_().get(pos(0, 64, 0)), furnaces.get(level, pos(0, 64, 0)));
        assertNull(furnaces.get(level, pos(32, 64, 0)));

        // Chunk 2 stayed stored out of view; a wider radius shows it, a narrower one hides 1 and 2.
        cache.updateViewRadius(2);
        assertEquals(3, furnaces.size(level));
        // With radius 0 the storage is one slot, and only chunk 0, the centre, is kept.
        cache.updateViewRadius(0);
        assertEquals(1, furnaces.size(level));
    }

    @Test
    void levelUnloadDropsThatLevelsIndexStateOnly() {
        Level unloading = new Level(0, 16, false);
        Level staying = new Level(0, 16, false);
        place(unloading, new Furnace(0, 64, 0, false));
        place(staying, new Furnace(0, 64, 0, false));

        // Unloading one level clears its index state and leaves the other level's furnace counted.
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(unloading));
        assertNull(((LevelIndexHolder) unloading).gtoutils$slots());
        assertEquals(0, furnaces.size(unloading));
        assertEquals(1, furnaces.size(staying));
        // An accessor that is not a Level carries no index state and is skipped.
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(new LevelAccessor() {}));
    }
}
