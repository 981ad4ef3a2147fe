/*
 * One step that takes a value, here the output stream that a saver opened, and writes into it.
 */
package callback;

import java.io.IOException;

public interface Block {
    Object invoke(Object value) throws IOException;
}
