/*
 * Runnable that does one of two jobs by kind, reading its three untyped slots with casts that must
 * match that job. Kind 0 passes an activity, a RemoteVersion and a DownloadFile to
 * MainActivity.onInAppUpdateFinished. Any other kind builds an emoji font config on the target's
 * context, stores the supplied executor in the loader and calls p with a k_2 built from the
 * callback and the executor.
 */
package R;

import android.content.Context;

import androidx.emoji2.text.k_2;

import common.Closeables;
import common.EmojiInitTarget;

import com.eltevik.app.MainActivity;

import java.util.concurrent.ThreadPoolExecutor;

public final class BackgroundTask implements Runnable {
    public final int kind;
    /**
     * The slots hold activity, version and file for kind 0, and target, callback and executor
     * otherwise; a mismatch fails with ClassCastException in run.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public BackgroundTask(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                RemoteVersion remoteVersion = (RemoteVersion) this.second;
                DownloadFile downloadFile = (DownloadFile) this.third;
                MainActivity.onInAppUpdateFinished((MainActivity) this.first, remoteVersion, downloadFile);
                break;
            }
            default: {
                EmojiInitTarget target = (EmojiInitTarget) this.first;
                Closeables callback = (Closeables) this.second;
                ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.third;
                // Any Throwable, including the missing-provider case, goes to callback.onFailed
                // and the executor is shut down, so it accepts no further work.
                try {
                    androidx.emoji2.text.r_2 config = Closeables.createFontConfig((Context) target.context);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    androidx.emoji2.text.q_2 loader = (androidx.emoji2.text.q_2) config.a;
                    synchronized (loader.d) {
                        loader.f = threadPoolExecutor;
                    }
                    config.a.p(new k_2(callback, threadPoolExecutor));
                } catch (Throwable th) {
                    callback.onFailed(th);
                    threadPoolExecutor.shutdown();
                }
                break;
            }
        }
    }
}
