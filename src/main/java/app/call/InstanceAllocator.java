/*
 * Creates objects without running any constructor by calling Unsafe.allocateInstance, reaching the
 * Unsafe singleton through its private static field. The single shared instance is built in a
 * static initializer, so a failed reflective lookup surfaces as ExceptionInInitializerError when
 * the class is first used.
 */
package app.call;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/** Makes instances without running a constructor. */
public final class InstanceAllocator {
    public static final InstanceAllocator shared = new InstanceAllocator();

    private final Unsafe unsafe;

    private InstanceAllocator() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            unsafe = (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** Throws for interfaces, abstract classes and what else has no instances. */
    public Object allocate(Class<?> type) throws InstantiationException {
        // The new object's fields hold their zero values, since field initializers do not run
        // either.
        return unsafe.allocateInstance(type);
    }
}
