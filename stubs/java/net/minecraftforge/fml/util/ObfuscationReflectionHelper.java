// Stand-in for Forge 47's ObfuscationReflectionHelper: only findField.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

public final class ObfuscationReflectionHelper {

    private ObfuscationReflectionHelper() {}

    /** The declared field of that runtime name, made accessible. */
    public static Field findField(Class<?> clazz, String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException("no field " + fieldName + " in " + clazz.getName(), e);
        }
    }
}
