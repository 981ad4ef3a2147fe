/*
 * Kotlin's substringBefore with its default missing-delimiter value, which Java cannot call
 * through kotlin.text.StringsKt.
 */
package text;

public final class StringUtils {
    private StringUtils() {}

    /** The text before the first delimiter, or all of it when there is none. */
    public static String substringBefore(String value, char delimiter) {
        int index = value.indexOf(delimiter);
        return index < 0 ? value : value.substring(0, index);
    }
}
