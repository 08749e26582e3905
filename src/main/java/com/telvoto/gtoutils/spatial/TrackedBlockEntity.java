/*
 * Lets a block entity read and replace a whole int mask of probe bits.
 */
package com.telvoto.gtoutils.spatial;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public interface TrackedBlockEntity {
    int gtoutils$probedMask();
    void gtoutils$setProbedMask(int mask);
}
