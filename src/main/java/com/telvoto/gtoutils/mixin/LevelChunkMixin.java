package com.telvoto.gtoutils.mixin;

import com.telvoto.gtoutils.spatial.TrackedChunk;

import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Gives every LevelChunk the hidden flag that client view changes toggle. */
@Mixin(LevelChunk.class)
public abstract class LevelChunkMixin implements TrackedChunk {

    /** A new chunk starts visible, so its block entities are tracked as they are set. */
    @Unique
    private boolean gtoutils$isHidden;

    @Override
    public boolean gtoutils$hidden() {
        return gtoutils$isHidden;
    }

    @Override
    public void gtoutils$setHidden(boolean hidden) {
        gtoutils$isHidden = hidden;
    }
}
