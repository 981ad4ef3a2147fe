/*
 * The app's own https downloads: the executor that HttpsDownloadTask runs on, the fetch that saves
 * the body into Downloads through MediaSaver, and the system DownloadManager route used before
 * Android 10.
 */
package R;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

import support.MediaSaver;

public final class DownloadUtils {
    public static final ExecutorService executor = Executors.newCachedThreadPool(new DownloadThreadFactory(1));

    private DownloadUtils() {}

    /**
     * Fetches url with the page's user agent. The name comes from the URL, the Content-Disposition
     * and the MIME type, each taken from the response when the page gave none. A status outside
     * 2xx throws DownloadException before anything is saved.
     */
    public static DownloadResult fetch(Context context, String url, String userAgent, String contentDisposition,
                                       String mimeType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            if (userAgent != null && !userAgent.isEmpty()) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new DownloadException("http " + status);
            }
            String disposition = contentDisposition != null ? contentDisposition
                    : connection.getHeaderField("Content-Disposition");
            String mime = mimeType != null && !mimeType.isEmpty() ? mimeType : connection.getContentType();
            if (mime == null || mime.isEmpty()) {
                mime = "application/octet-stream";
            }
            String fileName = URLUtil.guessFileName(url, disposition, mime);
            try (InputStream input = connection.getInputStream()) {
                MediaSaver.saveFile(context, fileName, mime, out -> {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        ((OutputStream) out).write(buffer, 0, read);
                    }
                    return Unit.INSTANCE;
                });
            }
            return new DownloadSuccess(fileName);
        } finally {
            connection.disconnect();
        }
    }

    /** Hands the download to the system DownloadManager, which saves into the public Downloads folder. */
    public static long enqueueSystemDownload(Context context, String url, String userAgent,
                                             String contentDisposition, String mimeType) {
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        if (userAgent != null && !userAgent.isEmpty()) {
            request.addRequestHeader("User-Agent", userAgent);
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }
}
