package R;

import com.eltevik.app.BlobBridge;

import java.util.concurrent.ThreadFactory;

public final class DownloadThreadFactory implements ThreadFactory {
    public final int kind;

    public DownloadThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0:
                return BlobBridge.createWriterThread(runnable);
            default:
                Thread downloadThread = new Thread(runnable, "shell-download");
                // As a daemon, this thread does not on its own keep the process running.
                downloadThread.setDaemon(true);
                return downloadThread;
        }
    }
}
