/*
 * The string helpers that BlobBridge uses, with Kotlin's meaning: whitespace is Character's.
 */
package text;

public final class StringUtils {
    private StringUtils() {}

    /** The text before the first delimiter, or all of it when there is none. */
    public static String substringBefore(String value, char delimiter) {
        int index = value.indexOf(delimiter);
        return index < 0 ? value : value.substring(0, index);
    }

    public static CharSequence trim(String value) {
        int start = 0;
        int end = value.length();
        while (start < end && Character.isWhitespace(value.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(value.charAt(end - 1))) {
            end--;
        }
        return value.subSequence(start, end);
    }

    public static boolean isBlank(String value) {
        return trim(value).length() == 0;
    }
}
