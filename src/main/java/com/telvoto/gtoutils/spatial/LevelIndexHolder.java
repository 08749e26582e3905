/*
 * Lets an object carry the slot array that LevelStore reads, grows and clears. null means no array
 * has been attached yet, and LevelStore.releaseAll sets it back to null.
 */
package com.telvoto.gtoutils.spatial;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public interface LevelIndexHolder {

    @Nullable
    Object[] gtoutils$slots();

    void gtoutils$setSlots(@Nullable Object[] slots);
}
