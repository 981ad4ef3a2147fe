package com.eltevik.app;

import static com.eltevik.app.Engine.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import R.RemoteVersion;

import config.AppConfig;

import java.io.File;
import java.time.Duration;
import java.nio.charset.StandardCharsets;

import kotlin.collections.SetsKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {
    private static final byte[] APK = "apk bytes".getBytes(StandardCharsets.UTF_8);
    private static final String APK_SHA256 = "9379CFB95416438572C33E2C2E03F1FDBDB10E4668CFBDB7BBD0E3049463AC33";

    private LocalHttpsServer server;
    private ShadowPackageManager packages;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File part;

    @Before
    public void setUp() throws Exception {
        server = new LocalHttpsServer();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        packages = shadowOf(pm);
        packages.getInternalMutablePackageInfo("com.eltevik.app").signingInfo = signedBy("installed-cert");
        packages.setCanRequestPackageInstalls(true);
        part = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/update-2.apk.part");
        apkSignedBy("installed-cert");
        AppConfig.INSTANCE.setStartUrl("https://example.com/");
        AppConfig.INSTANCE.setAllowedHosts(SetsKt.setOf("example.com"));
        AppConfig.INSTANCE.setVersionManifestUrl(server.url("/version.json"));
        AppConfig.INSTANCE.setInitialized(true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static SigningInfo signedBy(String certificate) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[]{new Signature(certificate.getBytes(StandardCharsets.UTF_8))});
        return info;
    }

    private void apkSignedBy(String certificate) {
        PackageInfo apk = new PackageInfo();
        apk.packageName = "com.eltevik.app";
        apk.signingInfo = signedBy(certificate);
        packages.setPackageArchiveInfo(part.getAbsolutePath(), apk);
    }

    private byte[] manifest(String apkUrl, String sha256, int minSupported) throws Exception {
        JSONObject json = new JSONObject().put("latestVersionCode", 2).put("versionName", "1.1.0")
                .put("downloadUrl", apkUrl).put("sha256", sha256).put("changelog", "修复问题")
                .put("minSupportedVersionCode", minSupported);
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        server.serve("/version.json", 200, body);
        return body;
    }


    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app and waits for the update dialog. */
    private AlertDialog startAndOffer() throws InterruptedException {
        controller = Engine.launch();
        activity = controller.get();
        await(() -> dialog() != null);
        return dialog();
    }

    /** Presses install or retry and returns the message of the failure dialog that follows. */
    private String installUntilFailure() throws InterruptedException {
        AlertDialog before = dialog();
        click(DialogInterface.BUTTON_POSITIVE);
        String failed = activity.getString(R.string.ui_update_failed_title);
        await(() -> dialog() != before && failed.equals(shadowOf(dialog()).getTitle()));
        return shadowOf(dialog()).getMessage().toString();
    }

    @Test
    public void manifestOffersUpdateThatDownloadsChecksAndStartsInstaller() throws Exception {
        File stale = new File(RuntimeEnvironment.getApplication().getCacheDir(), "updates/old.apk");
        stale.getParentFile().mkdirs();
        assertTrue(stale.createNewFile());
        manifest(server.serve("/app.apk", 200, APK), APK_SHA256, 0);

        AlertDialog offer = startAndOffer();
        assertFalse("the app start empties cache/updates", stale.exists());
        assertEquals(activity.getString(R.string.ui_update_message, "1.0.0", "1.1.0", "修复问题"),
                shadowOf(offer).getMessage().toString());
        assertTrue(shadowOf(offer).isCancelable());
        assertEquals(View.VISIBLE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.ui_update_downloading), shadowOf(dialog()).getTitle());

        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.eltevik.app.fileprovider/updates/update-2.apk", install.getDataString());
        assertArrayEquals(APK, java.nio.file.Files.readAllBytes(new File(part.getParent(), "update-2.apk").toPath()));
        assertFalse(part.exists());
        assertEquals(activity.getString(R.string.msg_update_installing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forcedUpdateHasNoLaterButtonAndCannotBeCancelled() throws Exception {
        manifest(server.url("/app.apk"), "", 2);
        AlertDialog offer = startAndOffer();
        assertEquals(activity.getString(R.string.ui_update_force_title), shadowOf(offer).getTitle());
        assertFalse(shadowOf(offer).isCancelable());
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void hashAndSignerMismatchFailWithTheirMessages() throws Exception {
        manifest(server.serve("/app.apk", 200, "tampered".getBytes(StandardCharsets.UTF_8)), APK_SHA256, 0);
        startAndOffer();
        assertEquals(activity.getString(R.string.msg_update_hash_mismatch), installUntilFailure());
        assertFalse(part.exists());

        server.serve("/app.apk", 200, APK);
        apkSignedBy("someone-else");
        assertEquals(activity.getString(R.string.msg_update_signature_mismatch), installUntilFailure());
        assertFalse(part.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void declaredAndReceivedLengthsPastSixtyFourMebibytesFail() throws Exception {
        byte[] huge = new byte[64 * 1024 * 1024 + 1];
        manifest(server.serve("/app.apk", 200, huge), "", 0);
        startAndOffer();
        assertEquals(activity.getString(R.string.msg_update_too_large), installUntilFailure());

        server.serve("/app.apk", 200, huge, 0, true);
        assertEquals(activity.getString(R.string.msg_update_too_large), installUntilFailure());
    }

    @Test
    public void cancelStopsDownloadWithToastOnly() throws Exception {
        manifest(server.serve("/app.apk", 200, APK, 500, false), "", 0);
        startAndOffer();
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog progress = dialog();
        click(DialogInterface.BUTTON_NEGATIVE);
        await(() -> activity.getString(R.string.msg_update_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("no failure dialog", progress, dialog());
        assertFalse(part.exists());
    }

    @Test
    public void nonHttpsApkFailsAndFailureDialogRetriesOrOpensBrowser() throws Exception {
        String plain = "http://127.0.0.1:9/app.apk";
        manifest(plain, "", 0);
        startAndOffer();
        assertEquals(activity.getString(R.string.msg_update_download_failed), installUntilFailure());
        assertEquals("retry downloads again", activity.getString(R.string.msg_update_download_failed),
                installUntilFailure());
        assertEquals("only the manifest was fetched", 1, server.requests.size());

        click(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(plain, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutInstallPermissionUpdateWaitsForSettingsAndResumes() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        manifest(server.serve("/app.apk", 200, APK), "", 0);
        startAndOffer();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.ui_install_permission_title), shadowOf(dialog()).getTitle());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.eltevik.app", settings.getDataString());

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("still parked", activity.getString(R.string.ui_install_permission_title), shadowOf(dialog()).getTitle());
        packages.setCanRequestPackageInstalls(true);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void manifestArrivingAfterDestroyShowsNoOffer() throws Exception {
        server.serve("/version.json", 200, manifest(server.url("/app.apk"), "", 0), 1000, false);
        controller = Engine.launch();
        controller.pause().stop().destroy();
        await(() -> !server.requests.isEmpty());
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());
    }

    @Test
    public void destroyDismissesProgressAndLateFailureShowsNoDialog() throws Exception {
        manifest(server.serve("/app.apk", 500, new byte[0], 1000, false), "", 0);
        startAndOffer();
        click(DialogInterface.BUTTON_POSITIVE);
        AlertDialog progress = dialog();
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        await(() -> server.requests.size() == 2);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("no failure dialog", progress, dialog());
    }

    @Test
    public void badManifestShowsNothing() throws Exception {
        server.serve("/version.json", 200, "{not json".getBytes(StandardCharsets.UTF_8));
        controller = Engine.launch();
        await(() -> !server.requests.isEmpty());
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog());

        assertNull(AppConfig.INSTANCE.parseUpdateManifest("{\"latestVersionCode\":2,\"versionName\":\"1.1\"}"));
        RemoteVersion version = AppConfig.INSTANCE.parseUpdateManifest(
                "{\"latestVersionCode\":3,\"versionName\":\" 1.2 \",\"downloadUrl\":\"https://example.com/a.apk\"}");
        assertEquals(new RemoteVersion(3, "1.2", "https://example.com/a.apk", "", "", 0), version);
    }
}
