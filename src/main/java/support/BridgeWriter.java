/*
 * Picks where the bridge saves: kind 0 into the gallery, any other kind into Downloads.
 */
package support;

import app.callback.BlobWriter;

import com.eltevik.app.BlobBridge;

import java.io.IOException;

import kotlin.Unit;

public final class BridgeWriter implements BlobWriter {
    public final int kind;
    public final BlobBridge bridge;

    public BridgeWriter(BlobBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final Unit write(String displayName, String mimeType, EncodedPayload block) throws IOException {
        switch (kind) {
            case 0:
                return BlobBridge.saveImageToGalleryUnit(bridge, displayName, mimeType, block);
            default:
                return BlobBridge.saveBase64Unit(bridge, displayName, mimeType, block);
        }
    }
}
