/*
 * The single "no value" result that the bridge's write steps return.
 */
package lang;

public final class NoValue {
    public static final NoValue INSTANCE = new NoValue();

    private NoValue() {}
}
