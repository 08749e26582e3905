/*
 * Gives each store a unique slot number from a global counter. The value for a level lives at that
 * slot in an Object[] attached to the level through LevelIndexHolder, so one array per level holds
 * the values of all stores. get creates the value on first use from the factory and grows the
 * array when needed. getIfPresent never creates a value. release clears one store's slot, and
 * releaseAll drops the whole array.
 */
package com.telvoto.gtoutils.spatial;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class LevelStore<T> {

    /**
     * The counter is never decremented, so slot numbers are never reused.
     */
    private static final AtomicInteger SLOTS = new AtomicInteger();

    private final int slot = SLOTS.getAndIncrement();
    private final Supplier<? extends T> factory;

    private LevelStore(Supplier<? extends T> factory) {
        this.factory = Objects.requireNonNull(factory, "factory");
    }

    public static <T> LevelStore<T> create(Supplier<? extends T> factory) {
        return new LevelStore<>(factory);
    }

    public T get(Level level) {
        // Throws ClassCastException if the level does not implement LevelIndexHolder.
        return forHolder((LevelIndexHolder) level);
    }

    @Nullable
    public T getIfPresent(Level level) {
        return forHolderIfPresent((LevelIndexHolder) level);
    }

    public void release(Level level) {
        releaseHolder((LevelIndexHolder) level);
    }

    public static void releaseAll(Level level) {
        ((LevelIndexHolder) level).gtoutils$setSlots(null);
    }

    @SuppressWarnings("unchecked")
    T forHolder(LevelIndexHolder holder) {
        Object[] slots = holder.gtoutils$slots();
        if (slots != null && slot < slots.length) {
            Object value = slots[slot];
            if (value != null) {
                return (T) value;
            }
        }
        if (slots == null || slot >= slots.length) {
            // The array grows to at least slot + 1 and to the current store count, so stores that
            // already exist fit without another grow. For example, a length-2 array asked for slot
            // 4 while 6 stores exist becomes length 6.
            Object[] grown = new Object[Math.max(slot + 1, SLOTS.get())];
            if (slots != null) {
                System.arraycopy(slots, 0, grown, 0, slots.length);
            }
            slots = grown;
            // The grown array is attached before the slot is filled, and the entries already
            // present are copied over.
            holder.gtoutils$setSlots(slots);
        }
        // A null from the factory throws here, so a null slot always means that no value exists.
        T created = Objects.requireNonNull(factory.get(), "factory returned null");
        slots[slot] = created;
        return created;
    }

    @SuppressWarnings("unchecked")
    @Nullable
    T forHolderIfPresent(LevelIndexHolder holder) {
        Object[] slots = holder.gtoutils$slots();
        // Returns null when the array is missing, too short, or the slot has been cleared.
        return (slots == null || slot >= slots.length) ? null : (T) slots[slot];
    }

    void releaseHolder(LevelIndexHolder holder) {
        Object[] slots = holder.gtoutils$slots();
        if (slots != null && slot < slots.length) {
            // Only the slot is cleared, and the array keeps its length.
            slots[slot] = null;
        }
    }
}
