/*
 * Exposes two members of the client chunk cache's inner Storage class through the
 * ClientChunkVisibility.View interface: gtoutils$chunks returns the shadowed f_104466_ array and
 * gtoutils$inRange forwards to the shadowed m_104500_, so visibility code can reach both through
 * that interface.
 */
package com.telvoto.gtoutils.mixin.client;

import com.telvoto.gtoutils.spatial.ClientChunkVisibility;

import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(targets = "net.minecraft.client.multiplayer.ClientChunkCache$Storage")
public abstract class ClientChunkStorageMixin implements ClientChunkVisibility.View {

    @Shadow
    @Final
    AtomicReferenceArray<LevelChunk> f_104466_;

    @Shadow
    abstract boolean m_104500_(int x, int z);

    @Override
    public AtomicReferenceArray<LevelChunk> gtoutils$chunks() {
        return f_104466_;
    }

    @Override
    public boolean gtoutils$inRange(int x, int z) {
        return m_104500_(x, z);
    }
}
