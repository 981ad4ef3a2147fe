/*
 * Main-looper task that shows one of the bridge's toasts.
 */
package tasks;

import com.eltevik.app.BlobBridge;

public final class PostedTask implements Runnable {
    public final int kind;
    public final BlobBridge bridge;
    public final String text;

    public PostedTask(BlobBridge bridge, int kind, String text) {
        this.kind = kind;
        this.bridge = bridge;
        this.text = text;
    }

    @Override
    public final void run() {
        BlobBridge.showToastOnMain(bridge, text);
    }
}
