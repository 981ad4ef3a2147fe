/*
 * Picks one RandomSource in the static initializer, so the SDK check runs once per process and
 * every caller shares the same source.
 */
package random;

import platform.BuildVersion;

import randomimpl.DefaultRandomSource;

public abstract class RandomProvider {
    public static final RandomSource source;

    static {
        // Below SDK 34 (or a known lower level) a thread-local source is used.
        Integer num = BuildVersion.sdkVersion;
        source = (num == null || num.intValue() >= 34) ? new DefaultRandomSource() : new ThreadLocalRandomSource();
    }

    public RandomProvider() {}

    public RandomProvider(int i) {}
}
