package com.eltevik.app;

import static com.eltevik.app.Engine.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.DownloadListener;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadAndBridgeTest {
    private MainActivity activity;
    private DownloadListener listener;
    private ShadowContentResolver media;
    private LocalHttpsServer server;
    private final ByteArrayOutputStream download = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        activity = Engine.start().get();
        listener = shadowOf(activity.webView).getDownloadListener();
        media = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        for (int id = 1; id <= 3; id++) {
            media.registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "" + id), download);
            media.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id), image);
        }
        server = new LocalHttpsServer();
    }

    @After
    public void stop() {
        server.close();
    }


    private void awaitToast(int text) throws InterruptedException {
        String expected = activity.getString(text);
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    private ContentValues saved(int index) {
        return media.getInsertStatements().get(index).getContentValues();
    }

    @Test
    public void httpsDownloadSavesBodyIntoDownloadsWithPageUserAgent() throws Exception {
        byte[] body = "report body".getBytes(StandardCharsets.UTF_8);
        String url = server.serve("/files/get", 200, body, "Content-Disposition", "attachment; filename=\"report.pdf\"");
        listener.onDownloadStart(url, "PageAgent/1", null, "application/pdf", body.length);
        assertEquals(activity.getString(R.string.msg_download_started), ShadowToast.getTextOfLatestToast());

        awaitToastText(activity.getString(R.string.msg_download_saved, "report.pdf"));
        assertArrayEquals(body, download.toByteArray());
        assertEquals("report.pdf", saved(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", saved(0).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("PageAgent/1", server.requests.get(0).getFirst("User-Agent"));
    }

    private void awaitToastText(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void failingHttpsFetchShowsFailureAndSavesNothing() throws Exception {
        listener.onDownloadStart(server.url("/missing.bin"), "ua", null, null, 0);
        awaitToast(R.string.msg_blob_download_failed);
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ShadowToast.reset();
        listener.onDownloadStart("https://127.0.0.1:" + closedPort + "/a.bin", "ua", null, null, 0);
        awaitToast(R.string.msg_blob_download_failed);
        assertTrue(media.getInsertStatements().isEmpty());
    }

    @Test
    public void blobDownloadsRunInPageHttpOpensOutsideOtherSchemesRefused() {
        listener.onDownloadStart("blob:https://example.com/5f1c", "ua", null, "image/png", 10);
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertTrue(script, script.matches("(?s).*__save\\(\"blob:https:\\\\/\\\\/example.com\\\\/5f1c\", \"hao858_\\d+\\.png\"\\);.*"));

        listener.onDownloadStart(" http://example.com/a.zip ", "ua", null, null, 0);
        assertEquals(activity.getString(R.string.msg_download_blocked_http), ShadowToast.getTextOfLatestToast());
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://example.com/a.zip", outside.getDataString());

        listener.onDownloadStart("ftp://example.com/a.zip", "ua", null, null, 0);
        assertEquals(activity.getString(R.string.msg_download_unsupported_scheme), ShadowToast.getTextOfLatestToast());
    }

    private BlobBridge bridge() {
        return (BlobBridge) shadowOf(activity.webView).getJavascriptInterface(BlobBridge.JS_NAME);
    }

    private static String base64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Test
    public void bridgeSavesDecodedDataIntoDownloadsAndImagesIntoGallery() throws Exception {
        byte[] data = "hello bridge".getBytes(StandardCharsets.UTF_8);
        bridge().saveBase64("../dir/notes:1.txt", "text/plain", base64(data));
        awaitToast(R.string.download_started);
        assertArrayEquals(data, download.toByteArray());
        assertEquals("notes_1.txt", saved(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        bridge().saveBase64(" ", "text/plain", base64(data));
        await(() -> media.getInsertStatements().size() == 2);
        assertTrue(saved(1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("sample_\\d+\\.txt"));

        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        ShadowToast.reset();
        bridge().saveImageToGallery("pic.png", "IMAGE/PNG; q=1", base64(png));
        awaitToast(R.string.download_image_saved);
        assertArrayEquals(png, image.toByteArray());
        ContentValues picture = saved(2);
        assertEquals("Pictures/Sample", picture.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", picture.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }

    @Test
    public void bridgeRefusesEmptyOversizedAndNonImageData() throws Exception {
        bridge().saveBase64("a.bin", "application/octet-stream", "");
        awaitToast(R.string.download_failed);
        ShadowToast.reset();
        bridge().saveImageToGallery("a.gif", "image/gif", base64(new byte[]{1}));
        awaitToast(R.string.download_failed);

        ShadowToast.reset();
        char[] tooLong = new char[13981017];
        Arrays.fill(tooLong, 'A');
        bridge().saveBase64("big.bin", "application/octet-stream", new String(tooLong));
        awaitToast(R.string.download_too_large);
        assertTrue(media.getInsertStatements().isEmpty());

        ShadowToast.reset();
        bridge().saveBase64("big.bin", "application/octet-stream", base64(new byte[10485761]));
        awaitToast(R.string.download_too_large);
        List<Uri> deleted = media.getDeletedUris();
        assertEquals("the partly written entry is removed",
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), deleted.get(0));
        assertTrue(download.size() <= 10485760);
    }

    @Test
    public void bridgeNotifyMapsPageErrorCodesToToasts() {
        String[][] codes = {
            {"BLOB_SAVE_FAILED", "download_failed"}, {" blob_too_large: 12MB", "download_too_large"},
            {"BLOB_READ_FAILED", "download_unsupported"}, {"BLOB_FETCH_FAILED", "download_unsupported"}};
        for (String[] code : codes) {
            ShadowToast.reset();
            bridge().notify(code[0]);
            shadowOf(Looper.getMainLooper()).idle();
            int id = activity.getResources().getIdentifier(code[1], "string", activity.getPackageName());
            assertEquals(code[0], activity.getString(id), ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
        bridge().notify("SOMETHING_ELSE");
        bridge().notify(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void finishedAllowedPageGetsBlobClickHook() {
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://example.com/");
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        assertNotNull(script);
        assertTrue(script.contains("window.__hao858BlobHook = true"));
        assertTrue(script.contains("window[\"Hao858Blob\"]"));
    }
}
