/*
 * Base64 text from the page that decodes itself into the output stream a saver hands it.
 */
package support;

import callback.Block;

import com.eltevik.app.BlobBridge;

import java.io.IOException;
import java.io.OutputStream;

public final class EncodedPayload implements Block {
    public final BlobBridge bridge;
    public final String encoded;

    public EncodedPayload(BlobBridge bridge, String encoded) {
        this.bridge = bridge;
        this.encoded = encoded;
    }

    @Override
    public final Object invoke(Object out) throws IOException {
        return BlobBridge.writeEncodedUnit(bridge, encoded, (OutputStream) out);
    }
}
