package net.talrolor.panic.button;

import java.lang.reflect.Field;

/** Reads a field that a screen or a stand-in keeps to itself. */
public class Fields {
    @SuppressWarnings("unchecked")
    public static <T> T get(Object owner, String name) throws Exception {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
