package R;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import tasks.DownloadResultTask;

public final class HttpsDownloadTask implements Runnable {
    public final Context context;
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;
    public final Handler handler;
    public final MainActivityCallback callback;

    public HttpsDownloadTask(Context context, String url, String userAgent, String contentDisposition,
                             String mimeType, Handler handler, MainActivityCallback callback) {
        this.context = context;
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void run() {
        DownloadResult downloadResult;
        try {
            // A null context fails here and is caught below like any other error.
            Intrinsics.checkNotNull(context);
            downloadResult = DownloadUtils.fetch(context, url, userAgent, contentDisposition, mimeType);
        } catch (Throwable th) {
            Log.w("ShellDownloads", "https download failed", th);
            downloadResult = new DownloadFailure(th.getClass().getSimpleName());
        }
        // Posting moves delivery onto the Handler's thread, so the result task does not run on the
        // download thread.
        handler.post(new DownloadResultTask(callback, 2, downloadResult));
    }
}
