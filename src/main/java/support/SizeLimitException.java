/*
 * Thrown when decoded content passes the bridge's size cap.
 */
package support;

import java.io.IOException;

public final class SizeLimitException extends IOException {
    public SizeLimitException(String message) {
        super(message);
    }
}
