/*
 * Returns, on each call to current(), whatever Random the randomHolder gives back.
 */
package random;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomSource {
    public final RandomHolder randomHolder = new RandomHolder();

    @Override
    public final Random current() {
        Object obj = this.randomHolder.get();
        return (Random) obj;
    }
}
