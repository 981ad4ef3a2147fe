/*
 * Declares one write step that stores a named, typed encoded payload, possibly failing with
 * IOException.
 */
package app.callback;

import java.io.IOException;

import kotlin.Unit;
import support.EncodedPayload;

/** Writes a decoded blob into a destination. */
public interface BlobWriter {
    Unit write(String displayName, String mimeType, EncodedPayload block) throws IOException;
}
