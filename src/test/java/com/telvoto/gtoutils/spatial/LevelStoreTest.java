/*
 * Checks LevelStore, which holds one lazily made value per store and level, and LevelBlockIndex on
 * top of it. get makes the value on its first call and returns that same object afterwards,
 * getIfPresent never makes one, release drops one store's value for one level, and releaseAll
 * drops every store's value for that level. A supplier that returns null makes get throw
 * NullPointerException.
 */
package com.telvoto.gtoutils.spatial;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** Job 11: per-level stores on the slots the Level mixin gives every level. */
class LevelStoreTest {

    @Test
    void storesCreateOncePerLevelAndReleaseTheirOwnSlotOrAll() {
        // Both stores use the same supplier, yet each keeps its own value per level.
        LevelStore<List<String>> a = LevelStore.create(ArrayList::new);
        LevelStore<List<String>> b = LevelStore.create(ArrayList::new);
        Level one = new Level(0, 1, false);
        Level two = new Level(0, 1, false);

        assertNull(a.getIfPresent(one));
        List<String> first = a.get(one);
        assertSame(first, a.get(one));
        assertSame(first, a.getIfPresent(one));
        assertNotSame(first, a.get(two));
        assertNotNull(b.get(one));

        // Releasing a from level one leaves b's value there.
        a.release(one);
        assertNull(a.getIfPresent(one));
        assertNotNull(b.getIfPresent(one));
        // After release, get builds a fresh value rather than returning the old one.
        assertNotSame(first, a.get(one));

        // releaseAll clears every store's value for level one and leaves level two untouched.
        LevelStore.releaseAll(one);
        assertNull(a.getIfPresent(one));
        assertNull(b.getIfPresent(one));
        assertNotNull(a.getIfPresent(two));

        // A store made after a level's slots exist grows them and keeps the others' values.
        LevelStore<Object> late = LevelStore.create(Object::new);
        assertNull(late.getIfPresent(two));
        assertNotNull(late.get(two));
        assertNotNull(a.getIfPresent(two));

        assertThrows(NullPointerException.class, () -> LevelStore.create(() -> null).get(one));
    }

    @Test
    void levelBlockIndexKeepsOneIndexPerLevel() {
        LevelBlockIndex<String> indexes = LevelBlockIndex.create();
        Level level = new Level(0, 1, false);
        assertNull(indexes.getIfPresent(level));
        indexes.get(level).put(1, 2, 3, "x");
        assertSame(indexes.get(level), indexes.getIfPresent(level));
        indexes.release(level);
        assertNull(indexes.getIfPresent(level));
        // After release, get gives a new, empty index instead of the one that held x.
        assertTrue(indexes.get(level).isEmpty());
    }
}
