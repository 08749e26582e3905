package com.telvoto.gtoutils.mixin;

import com.telvoto.gtoutils.spatial.TrackedBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Gives every BlockEntity the per-index "already probed" bitmask the tracker needs. */
@Mixin(BlockEntity.class)
public abstract class BlockEntityMixin implements TrackedBlockEntity {

    /**
     * One bit per registered index. A new block entity starts at zero, so no index has marked it
     * as probed yet.
     */
    @Unique
    private int gtoutils$probed;

    @Override
    public int gtoutils$probedMask() {
        return gtoutils$probed;
    }

    @Override
    public void gtoutils$setProbedMask(int mask) {
        gtoutils$probed = mask;
    }
}
