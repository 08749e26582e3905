/*
 * Hooks the client chunk cache so ClientChunkVisibility learns of view changes: after
 * updateViewCenter it calls sync, and for updateViewRadius it captures the storage at method entry
 * and, at method exit, passes that earlier storage with the cache to afterResize.
 */
package com.telvoto.gtoutils.mixin.client;

import com.telvoto.gtoutils.spatial.ClientChunkVisibility;

import net.minecraft.client.multiplayer.ClientChunkCache;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientChunkCache.class)
public abstract class ClientChunkCacheMixin {

    @Unique
    private Object gtoutils$previousStorage;

    @Inject(method = "updateViewCenter", at = @At("TAIL"))
    private void gtoutils$afterCenter(int x, int z, CallbackInfo ci) {
        ClientChunkVisibility.sync((ClientChunkCache) (Object) this);
    }

    // Remember the storage before the resize so the old and new visible sets can be compared.
    @Inject(method = "updateViewRadius", at = @At("HEAD"))
    private void gtoutils$beforeRadius(int viewDistance, CallbackInfo ci) {
        gtoutils$previousStorage = ClientChunkVisibility.storage((ClientChunkCache) (Object) this);
    }

    @Inject(method = "updateViewRadius", at = @At("TAIL"))
    private void gtoutils$afterRadius(int viewDistance, CallbackInfo ci) {
        Object previous = gtoutils$previousStorage;
        // Cleared before the call so the field holds the old storage only between the two
        // injections and does not keep it referenced afterwards.
        gtoutils$previousStorage = null;
        ClientChunkVisibility.afterResize((ClientChunkCache) (Object) this, previous);
    }
}
