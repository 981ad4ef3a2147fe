/*
 * JavaScript bridge that saves base64 data from a web page as a file or a gallery image. The
 * JavaScript methods validate input on the calling thread, then queue the work on one daemon
 * writer thread. There writeEncoded hands the chosen BlobWriter an EncodedPayload, and
 * writeEncodedUnit streams the decoded bytes through copyDecoded under a 10485760-byte cap. Every
 * outcome is reported as a toast posted to the main looper, and notify maps page-side error codes
 * to the same toasts.
 */
package com.eltevik.app;

import R.DownloadThreadFactory;
import R.StringInputStream;

import tasks.PostedTask;

import support.BridgeCompanion;
import support.BridgeWriter;
import support.EncodedPayload;
import support.MediaSaver;
import support.SizeLimitException;

import app.callback.BlobWriter;
import callback.Block;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

import kotlin.collections.SetsKt;
import kotlin.io.CloseableKt;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import text.StringUtils;

import kotlin.text.StringsKt;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BlobBridge {
    private final Context appContext;
    private final Handler mainHandler;
    /**
     * Single-thread executor, so saves run one at a time in submission order.
     */
    private final ExecutorService writer;

    public BlobBridge(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.appContext = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.writer = Executors.newSingleThreadExecutor(new DownloadThreadFactory(0));
    }

    /**
     * Daemon thread, so a pending save does not on its own keep the JVM alive.
     */
    public static Thread createWriterThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "sample-blob-save");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Toast failures are logged, not propagated.
     */
    public static void showToastOnMain(BlobBridge blobBridge, String text) {
        try {
            Toast.makeText(blobBridge.appContext, text, Toast.LENGTH_SHORT).show();
        } catch (Throwable th) {
            Log.w(TAG, "toast failed", th);
        }
    }

    @JavascriptInterface
    public final void notify(String message) {
        String code;
        // Keeps the text before the first ':' after trimming, upper-cased in the root locale: "
        // blob_too_large: 12MB" becomes "BLOB_TOO_LARGE".
        if (message == null || (code = StringUtils.substringBefore(StringsKt.trim(message).toString(), ':').toUpperCase(Locale.ROOT)) == null) {
            code = null;
        }
        if (code != null) {
            switch (code) {
                case "BLOB_SAVE_FAILED": toastResource(R.string.download_failed); return;
                case "BLOB_TOO_LARGE": toastResource(R.string.download_too_large); return;
                case "BLOB_READ_FAILED":
                case "BLOB_FETCH_FAILED": toastResource(R.string.download_unsupported); return;
            }
        }
        // Reached only for null input or an unknown code, since every matched case returns.
        Log.w(TAG, "ignored bridge notify code");
    }

    @JavascriptInterface
    public final void saveBase64(String name, String type, String base64) {
        // Null or blank MIME types fall back to application/octet-stream.
        String mimeType = type == null ? "application/octet-stream" : StringsKt.isBlank(type) ? "application/octet-stream" : type;
        enqueueEncodedSave(name, mimeType, base64, R.string.download_started, new BridgeWriter(this, 1));
    }

    @JavascriptInterface
    public final void saveImageToGallery(String name, String type, String base64) {
        // Lower-cases, cuts at ';' and trims, so "IMAGE/PNG; charset=x" becomes "image/png"; a
        // null type becomes the empty string, which is rejected.
        String mime = type == null ? null : StringsKt.trim(StringUtils.substringBefore(type.toLowerCase(Locale.ROOT), ';')).toString();
        if (mime == null) {
            mime = "";
        }
        if (!ALLOWED_IMAGE_MIMES.contains(mime)) {
            toastResource(R.string.download_failed);
        } else {
            enqueueEncodedSave(name, mime, base64, R.string.download_image_saved, new BridgeWriter(this, 0));
        }
    }

    private final void copyDecoded(String encoded, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Decoding streams from the string in 8192-byte chunks instead of building the whole
        // decoded array.
        Base64InputStream in = new Base64InputStream(new StringInputStream(encoded), Base64.DEFAULT);
        long total = 0;
        try {
            while (true) {
                int read = in.read(buffer);
                if (read <= 0) {
                    break;
                }
                total += read;
                // The limit is checked before writing, so the chunk that crosses 10485760 bytes
                // never reaches the output.
                if (total > 10485760) throw new SizeLimitException("decoded content exceeds limit");
                out.write(buffer, 0, read);
            }
        } catch (Throwable th) {
            // closes the stream without hiding the original failure
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(in, th);
            }
        }
        in.close();
        // A payload that decodes to nothing is an error even though no exception was raised.
        if (total == 0) throw new IOException("decoded content is empty");
    }

    private final void toast(String text) {
        this.mainHandler.post(new PostedTask(this, 1, text));
    }

    /**
     * A failed resource lookup silently drops the toast.
     */
    private final void toastResource(int messageId) {
        String string;
        try {
            string = this.appContext.getString(messageId);
        } catch (Throwable th) {
            return;
        }
        Intrinsics.checkNotNull(string);
        toast(string);
    }

    private final void enqueueEncodedSave(String name, String mimeType, String base64, int messageId, BlobWriter blobWriter) {
        // Null data counts as empty and fails at once.
        String encoded = base64 == null ? "" : base64;
        if (encoded.length() == 0) {
            toastResource(R.string.download_failed);
            return;
        }
        // 13981016 is the base64 length of the decoded cap: ceil(10485760 / 3) * 4 = 3495254 * 4,
        // so longer input cannot fit and is rejected before queuing.
        if (encoded.length() > MAX_ENCODED_LENGTH) {
            toastResource(R.string.download_too_large);
            return;
        }
        String resolved = MediaSaver.resolveFileName(name, mimeType);
        // An empty resolved name falls back to "sample_" plus the current millis and the MIME
        // type's extension.
        String fileName = resolved.length() == 0 ? "sample_" + System.currentTimeMillis() + MediaSaver.extensionFor(mimeType) : resolved;
        this.writer.execute(() -> {
            writeEncoded(fileName, mimeType, encoded, messageId, blobWriter);
        });
    }

    private final void writeEncoded(String fileName, String mimeType, String encoded, int messageId, BlobWriter blobWriter) {
        // Runs on the writer thread; on success it shows the resource id the caller passed, such
        // as download_started or download_image_saved.
        try {
            blobWriter.write(fileName, mimeType, new EncodedPayload(this, encoded));
            toastResource(messageId);
        } catch (SizeLimitException unused) {
            toastResource(R.string.download_too_large);
        } catch (SecurityException unused) {
            toastResource(R.string.download_denied);
        } catch (Throwable th) {
            Log.w(TAG, "save blob failed", th);
            toastResource(R.string.download_failed);
        }
    }

    public static final BridgeCompanion Companion = new BridgeCompanion();
    public static final String JS_NAME = "Hao858Blob";
    private static final String TAG = "SampleBlobBridge";
    private static final long MAX_ENCODED_LENGTH = 13981016;
    private static final Set<String> ALLOWED_IMAGE_MIMES = SetsKt.setOf(new String[]{"image/png", "image/jpeg", "image/webp"});

    /**
     * Adapter that streams the decoded payload into out via copyDecoded.
     */
    public static Unit writeEncodedUnit(BlobBridge blobBridge, String encoded, OutputStream out) throws IOException {
        Intrinsics.checkNotNullParameter(out, "out");
        blobBridge.copyDecoded(encoded, out);
        return Unit.INSTANCE;
    }

    /**
     * Passes the name, MIME type and writer block to MediaSaver.saveFile.
     */
    public static Unit saveBase64Unit(BlobBridge blobBridge, String name, String mimeType, Block out) throws IOException {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(mimeType, "m");
        Intrinsics.checkNotNullParameter(out, "out");
        MediaSaver.saveFile(blobBridge.appContext, name, mimeType, out);
        return Unit.INSTANCE;
    }

    public static Unit saveImageToGalleryUnit(BlobBridge blobBridge, String name, String mimeType, Block out) throws IOException {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(mimeType, "m");
        Intrinsics.checkNotNullParameter(out, "out");
        Context context = blobBridge.appContext;
        // API 29+ writes through MediaStore images into Pictures/Sample; older versions save into
        // the Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Intrinsics.checkNotNullExpressionValue(uri, "EXTERNAL_CONTENT_URI");
            MediaSaver.saveToMediaStore(context, uri, Environment.DIRECTORY_PICTURES + "/Sample", name, mimeType, out);
        } else {
            MediaSaver.saveToDirectory(context, Environment.DIRECTORY_PICTURES, name, mimeType, true, out);
        }
        return Unit.INSTANCE;
    }
}
