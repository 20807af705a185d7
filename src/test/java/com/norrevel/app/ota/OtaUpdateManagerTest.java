package com.norrevel.app.ota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;

import com.norrevel.app.AppRun;
import com.norrevel.app.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import otaserver.OtaServer;

@RunWith(RobolectricTestRunner.class)
public class OtaUpdateManagerTest {
    /**
     * Discards messages from the direct OtaCore calls.
     */
    private static final OtaCore.Log LOG = message -> {};
    private final Context context = RuntimeEnvironment.getApplication();
    private final File root = OtaUpdateManager.otaRoot(context);
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    /**
     * Each call is a fresh cold start: setup runs onCreate, so the active bundle is decided again
     * from the state file.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Every call starts another activity, and so runs another cold start; "public" means the
     * built-in assets.
     */
    private String served() {
        return start().getBridge().getServerBasePath();
    }

    private String dir(String version) {
        return OtaCore.versionDir(root, version).getAbsolutePath();
    }

    private OtaCore.State state() {
        return OtaCore.loadState(OtaCore.stateFile(root));
    }

    /**
     * Imitates applyDownloaded without a zip: a folder holding an index.html, plus pendingVersion
     * in the saved state.
     */
    private void stage(String version) throws IOException {
        new File(dir(version)).mkdirs();
        Files.writeString(new File(dir(version), "index.html").toPath(), version);
        OtaCore.State state = state();
        state.pendingVersion = version;
        OtaCore.saveState(OtaCore.stateFile(root), state);
    }

    private static File zip(File file, String entry) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("<div id=app></div>".getBytes());
        }
        return file;
    }

    /**
     * Serves a single bundle from a channel folder named stable, with meta as the optional JSON of
     * extra check fields.
     */
    private void serve(String version, String meta) throws IOException {
        File dir = Files.createTempDirectory("ota").toFile();
        zip(new File(dir, "stable/" + version + ".zip"), "index.html");
        if (meta != null) Files.writeString(new File(dir, "stable/" + version + ".json").toPath(), meta);
        server = OtaServer.start(dir, 8787);
    }

    @Test
    public void coldStartServesBuiltInThenPromotesStagedVersion() throws Exception {
        assertEquals("public", served());
        // The base path is written as "" rather than left unset, since the null default would show
        // otherwise.
        assertEquals("", context.getSharedPreferences("CapWebViewSettings", 0).getString("serverBasePath", null));
        stage("1.1.0");
        // The next cold start promotes the staged version, so its folder is served and pending is
        // cleared.
        assertEquals(dir("1.1.0"), served());
        assertEquals("", state().pendingVersion);
    }

    @Test
    public void changedVersionNameDropsBundles() throws Exception {
        stage("1.1.0");
        start();
        OtaUpdateManager.confirmSuccess(context);
        // The confirmed 1.1.0 is dropped because the installed versionName changes before the next
        // start.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.0.0";
        assertEquals("public", served());
        assertEquals("", state().currentVersion);
        assertFalse(new File(root, "versions").exists());
    }

    @Test
    public void unconfirmedLaunchRollsBackToLastGoodOrBuiltIn() throws Exception {
        stage("1.1.0");
        start();
        // The first start promoted 1.1.0; this second start finds it unconfirmed, so it rolls back
        // to the built-in assets and deletes the folder.
        assertEquals("public", served());
        assertFalse(new File(dir("1.1.0")).exists());
        stage("1.2.0");
        start();
        OtaUpdateManager.confirmSuccess(context);
        stage("1.3.0");
        // Two cold starts in a row: the first promotes 1.3.0, unconfirmed, over the confirmed
        // 1.2.0, and the second rolls back to 1.2.0.
        assertEquals(dir("1.3.0"), served());
        assertEquals(dir("1.2.0"), served());
    }

    @Test
    public void firstRenderOkConfirmsAndErrorDoesNot() throws Exception {
        stage("1.1.0");
        MainActivity activity = start();
        // Runs main-looper work due within 700 ms, after which the last evaluateJavascript
        // callback is the updater's render watcher.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        ValueCallback<String> watcher = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback();
        // The callback receives a JSON-encoded string, hence the quotes; "error" leaves the launch
        // unconfirmed.
        watcher.onReceiveValue("\"error\"");
        assertFalse(state().currentConfirmed);
        watcher.onReceiveValue("\"ok\"");
        assertTrue(state().currentConfirmed);
        // This is another cold start, and the confirmed 1.1.0 survives it.
        assertEquals(dir("1.1.0"), served());
    }

    @Test
    public void confirmSuccessKeepsCurrentFolderAsBasePath() throws Exception {
        stage("1.1.0");
        start();
        // Clears the persisted base path, so the assertion shows that confirmSuccess writes it
        // again.
        context.getSharedPreferences("CapWebViewSettings", 0).edit().clear().commit();
        OtaUpdateManager.confirmSuccess(context);
        assertTrue(state().currentConfirmed);
        assertEquals(dir("1.1.0"), context.getSharedPreferences("CapWebViewSettings", 0).getString("serverBasePath", null));
    }

    @Test
    public void javascriptBridgeAnswersVersionsAndConfirms() throws Exception {
        MainActivity activity = start();
        OtaUpdateManager.JsBridge js = (OtaUpdateManager.JsBridge)
            shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("NorrevelOta");
        // Before any bundle is installed, the reported current version is "1.0.0", the same value
        // the update-check tests treat as installed.
        assertEquals("1.0.0", js.getCurrentVersion());
        stage("1.1.0");
        start();
        stage("1.2.0");
        // This js belongs to the first activity, yet it answers from the state left by the later
        // start: 1.1.0 active and current, 1.2.0 pending.
        assertEquals("1.1.0", js.getActiveVersion());
        assertEquals("1.1.0", js.getCurrentVersion());
        assertEquals("1.2.0", js.getPendingVersion());
        js.markLaunchSuccess();
        assertTrue(state().currentConfirmed);
        // The restart is checked only after the main looper has been drained.
        js.restartApp();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void queriesAnswerRootAndActiveVersion() throws Exception {
        assertEquals(new File(context.getFilesDir(), "ota"), OtaUpdateManager.otaRoot(context));
        assertEquals("file://" + root.getAbsolutePath(), OtaUpdateManager.otaRootUri(context));
        stage("1.1.0");
        start();
        assertEquals("1.1.0", OtaUpdateManager.activeVersion(context));
    }

    @Test
    public void newerBundleIsDownloadedAndStaged() throws Exception {
        // The server offers 1.1.0 above 1.0.0, so the background check downloads and stages it,
        // and the following served() start promotes it.
        serve("1.1.0", null);
        start();
        AppRun.awaitCheck();
        assertEquals("1.1.0", state().pendingVersion);
        assertEquals(dir("1.1.0"), served());
    }

    @Test
    public void upToDateAnswerStagesNothing() throws Exception {
        serve("1.0.0", null);
        start();
        AppRun.awaitCheck();
        assertEquals("", state().pendingVersion);
        // An equal version stops before downloadFile, so even the download folder is never
        // created.
        assertFalse(new File(root, "download").exists());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void mandatoryUpdateShowsDialogThatRestartsIntoIt() throws Exception {
        // notesZh is a single space under a zh-CN locale, yet the dialog shows notesEn, so blank
        // Chinese notes fall back to English.
        serve("1.1.0", "{\"mandatory\":true,\"notesZh\":\" \",\"notesEn\":\"Bug fixes\"}");
        MainActivity activity = start();
        AppRun.awaitCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
        assertEquals("Bug fixes", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        // The cold start after the restart runs the bundle the check staged.
        assertEquals(dir("1.1.0"), served());
    }

    @Test
    public void checkResponseComparesDottedNumbers() throws Exception {
        assertFalse(OtaCore.parseCheckResponse("{\"latestVersion\":\"1.10.0\"}", "1.9.2").upToDate);
        assertTrue(OtaCore.parseCheckResponse("{\"latestVersion\":\"1.9.2\"}", "1.10.0").upToDate);
        // 1.0 against 1.0.0 pads the missing part with 0, and an equal version counts as up to
        // date.
        assertTrue(OtaCore.parseCheckResponse("{\"latestVersion\":\"1.0\"}", "1.0.0").upToDate);
        assertTrue(OtaCore.parseCheckResponse("{\"latestVersion\":\"\"}", "1.0.0").upToDate);
    }

    @Test
    public void applyDownloadedRefusesBundleWithoutIndexOrRolledBack() throws Exception {
        OtaCore.State state = new OtaCore.State();
        OtaCore.UpdateInfo info = new OtaCore.UpdateInfo();
        info.latestVersion = "1.1.0";
        // The only entry is main.js, so the unpacked folder has no index.html and applyDownloaded
        // throws before touching the state.
        File noIndex = zip(new File(root, "download/1.1.0.zip"), "main.js");
        assertThrows(IOException.class,
            () -> OtaCore.applyDownloaded(root, OtaCore.stateFile(root), state, info, noIndex, LOG));
        assertEquals("", state.pendingVersion);
        // Even a valid zip is refused once its version is recorded as rolled back, returning
        // false.
        state.rolledBackVersion = "1.1.0";
        assertFalse(OtaCore.applyDownloaded(root, OtaCore.stateFile(root), state, info,
            zip(new File(root, "download/1.1.0.zip"), "index.html"), LOG));
    }
}
