/*
 * Lets a chunk read and set a single boolean hidden flag.
 */
package com.telvoto.gtoutils.spatial;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public interface TrackedChunk {
    boolean gtoutils$hidden();
    void gtoutils$setHidden(boolean hidden);
}
