package reflection;

import java.lang.reflect.Constructor;

public final class ReflectionHelpers {
    /** Shared reflective access state; callers read it and nothing sets it here. */
    public static Object accessHelper;

    private ReflectionHelpers() {}

    /** Names the constructor as {@code pkg.Type#Type(param types)}. */
    public static String describe(Constructor<?> constructor) {
        StringBuilder description = new StringBuilder(constructor.getDeclaringClass().getName())
                .append('#').append(constructor.getDeclaringClass().getSimpleName()).append('(');
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            description.append(i > 0 ? ", " : "").append(parameterTypes[i].getSimpleName());
        }
        return description.append(')').toString();
    }
}
