package com.telvoto.gtoutils.mixin;

import com.telvoto.gtoutils.spatial.BlockEntityTracking;
import com.telvoto.gtoutils.spatial.TrackedBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives every BlockEntity the per-index "already probed" bitmask the tracker needs, and feeds the
 * tracker from the block entity's lifecycle.
 */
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

    /**
     * The game marks a block entity live when it is set into a chunk: chunk loaded, block placed,
     * or the entity replacing another.
     */
    @Inject(method = "clearRemoved", at = @At("TAIL"))
    private void gtoutils$afterClearRemoved(CallbackInfo ci) {
        BlockEntityTracking.added((BlockEntity) (Object) this);
    }

    /**
     * Removed, replaced or unloaded with its chunk. A replacement is set live before the old entity
     * is marked removed, and sinks remove by identity, so the replacement stays indexed.
     */
    @Inject(method = "setRemoved", at = @At("TAIL"))
    private void gtoutils$afterSetRemoved(CallbackInfo ci) {
        BlockEntityTracking.removed((BlockEntity) (Object) this);
    }
}
