/*
 * Adds one nullable Object array to every Level, read and written only through the
 * LevelIndexHolder methods; it stays null until something calls the setter, and nothing here
 * allocates, copies or resizes it.
 */
package com.telvoto.gtoutils.mixin;

import com.telvoto.gtoutils.spatial.LevelIndexHolder;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Gives every Level a slot for its per-index state. */
@Mixin(Level.class)
public abstract class LevelMixin implements LevelIndexHolder {

    @Unique
    @Nullable
    private Object[] gtoutils$indexSlots;

    @Override
    @Nullable
    public Object[] gtoutils$slots() {
        return gtoutils$indexSlots;
    }

    @Override
    public void gtoutils$setSlots(@Nullable Object[] slots) {
        gtoutils$indexSlots = slots;
    }
}
