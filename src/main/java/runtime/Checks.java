/*
 * Null checks for parameters, values and lateinit properties, failing with the exceptions that
 * Kotlin's own checks throw.
 */
package runtime;

import kotlin.UninitializedPropertyAccessException;

public final class Checks {
    private Checks() {}

    public static void requireParam(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void requireNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }

    public static void requireValue(Object value, String expression) {
        if (value == null) {
            throw new NullPointerException(expression + " must not be null");
        }
    }

    public static void throwUninitialized(String name) {
        throw new UninitializedPropertyAccessException("lateinit property " + name + " has not been initialized");
    }
}
