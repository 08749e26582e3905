/*
 * Runs on the client only and marks loaded chunks visible or hidden in BlockEntityTracking. It
 * reads the chunk storage object out of a ClientChunkCache by reflection and casts it to View.
 * sync walks the storage's chunk array and sets each chunk visible exactly when the View reports
 * its position in range. afterResize takes the storage object captured before a resize, hides the
 * chunks that appear only in that old storage, and then syncs the new one.
 */
package com.telvoto.gtoutils.spatial;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.jetbrains.annotations.ApiStatus;

@OnlyIn(Dist.CLIENT)
@ApiStatus.Internal
public final class ClientChunkVisibility {

    /**
     * The field is looked up once, when the class loads, and reused for every read.
     */
    private static final Field STORAGE =
            ObfuscationReflectionHelper.findField(ClientChunkCache.class, "f_104410_");

    private ClientChunkVisibility() {}

    public static Object storage(ClientChunkCache cache) {
        try {
            return STORAGE.get(cache);
        } catch (IllegalAccessException e) {
            // Turns a failed reflective read into an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws ClassCastException if the storage object does not implement View.
     */
    public static void sync(ClientChunkCache cache) {
        sync((View) storage(cache));
    }

    /**
     * previous is meant to be a storage(cache) result taken before the resize. When it is the same
     * object as the current storage, or is not a View, only sync runs.
     */
    public static void afterResize(ClientChunkCache cache, Object previous) {
        View now = (View) storage(cache);
        if (previous instanceof View old && old != now) {
            // An identity set is used because chunks carried over between storages are the same
            // objects, so no equals override is relied on.
            Set<LevelChunk> kept = Collections.newSetFromMap(new IdentityHashMap<>());
            AtomicReferenceArray<LevelChunk> current = now.gtoutils$chunks();
            for (int i = 0, n = current.length(); i < n; i++) {
                LevelChunk chunk = current.get(i);
                if (chunk != null) kept.add(chunk);
            }
            AtomicReferenceArray<LevelChunk> oldChunks = old.gtoutils$chunks();
            for (int i = 0, n = oldChunks.length(); i < n; i++) {
                LevelChunk chunk = oldChunks.get(i);
                // Chunks present in both storages skip this step, and sync(now) below sets their
                // visibility.
                if (chunk != null && !kept.contains(chunk)) {
                    BlockEntityTracking.setVisible(chunk, false);
                }
            }
        }
        sync(now);
    }

    /**
     * Empty slots are skipped. Each chunk's position comes from m_7697_, and its two fields are
     * passed to inRange.
     */
    private static void sync(View view) {
        AtomicReferenceArray<LevelChunk> chunks = view.gtoutils$chunks();
        for (int i = 0, n = chunks.length(); i < n; i++) {
            LevelChunk chunk = chunks.get(i);
            if (chunk != null) {
                ChunkPos pos = chunk.m_7697_();
                BlockEntityTracking.setVisible(chunk,
                        view.gtoutils$inRange(pos.f_45578_, pos.f_45579_));
            }
        }
    }

    public interface View {
        AtomicReferenceArray<LevelChunk> gtoutils$chunks();
        boolean gtoutils$inRange(int chunkX, int chunkZ);
    }
}
