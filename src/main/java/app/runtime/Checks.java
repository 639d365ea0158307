/*
 * Argument checks shared by the function objects.
 */
package app.runtime;

public final class Checks {
    public static void checkNotNull(String name, Object value) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }
}
