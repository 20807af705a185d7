/*
 * Manages over-the-air web bundle updates for a Capacitor app. At cold start,
 * applyActiveBundleBeforeBridge loads the saved state through OtaCore, picks the active bundle
 * directory and writes its path into Capacitor's serverBasePath preference. Once the bridge
 * exists, attach exposes a JavaScript interface, polls the WebView until the first screen renders
 * so the launch can be confirmed, and starts a background thread. That thread checks the update
 * endpoint, downloads a newer bundle and, for mandatory updates, asks the user to restart. Every
 * state load and save here, and every access to sActiveDir, happens under LOCK, because the main
 * thread, the worker thread and JavaScript interface calls all reach them.
 */
package com.norrevel.app.ota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.norrevel.app.MainActivity;
import com.norrevel.app.R;
import com.getcapacitor.Bridge;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

public final class OtaUpdateManager {
    private static final String TAG = "NorrevelOta";
    private static final String JS_INTERFACE = "NorrevelOta";
    private static final String CAP_PREFS_NAME = "CapWebViewSettings";
    private static final String CAP_KEY_SERVER_BASE_PATH = "serverBasePath";
    /**
     * Polling every 700 ms with a 30 s deadline allows at most about 42 polls. Each poll also
     * waits for the script result, so there are usually fewer.
     */
    private static final long FIRST_RENDER_POLL_MS = 700L;
    private static final long FIRST_RENDER_TIMEOUT_MS = 30_000L;
    /**
     * Returns 'error' for Chrome error pages and for about: or data: URLs. Returns 'wait' until
     * the document is complete and the body has either a matching app root or at least one child.
     * Any exception also maps to 'wait', so a transient failure doesn't end the watch.
     */
    private static final String FIRST_RENDER_JS =
        "(function(){try{var u=String(location.href||'');"
            + "if(u.indexOf('chrome-error')>=0||u.indexOf('about:')===0||u.indexOf('data:')===0){return 'error';}"
            + "if(document.readyState!=='complete'){return 'wait';}"
            + "var b=document.body;if(!b){return 'wait';}"
            + "var root=document.querySelector('#app,.taro_page,.taro-tabbar__panel');"
            + "if(!root&&b.childElementCount===0){return 'wait';}"
            + "return 'ok';}catch(e){return 'wait';}})()";

    private static final Object LOCK = new Object();
    /**
     * Bundle directory chosen at cold start or after a confirmed launch. A null value means no OTA
     * directory is in use.
     */
    private static File sActiveDir;
    private static final OtaCore.Log LOG = new OtaCore.Log() {
        @Override
        public void log(String message) {
            Log.i(TAG, message);
        }
    };

    private OtaUpdateManager() {}

    public static void applyActiveBundleBeforeBridge(Activity activity) {
        try {
            File root = otaRoot(activity);
            File stateFile = OtaCore.stateFile(root);
            synchronized (LOCK) {
                OtaCore.State state = OtaCore.loadState(stateFile);
                String apkVersion = apkVersion(activity);
                // Runs before decideActiveDir, so the decision sees the state already reset for
                // the installed APK version.
                OtaCore.resetIfBinaryChanged(root, state, apkVersion, LOG);
                File active = OtaCore.decideActiveDir(root, state, LOG);
                // Persists the path before saveState. If a later step throws, the catch below
                // overwrites it with an empty path.
                persistServerBasePath(activity, active);
                sActiveDir = active;
                // Saves whatever the reset and decide calls changed in the state.
                OtaCore.saveState(stateFile, state);
            }
        } catch (Throwable e) {
            Log.w(TAG, "OTA 冷启动决策失败，回退内置 www", e);
            try {
                // Even this fallback write may fail, and that failure is swallowed so startup
                // continues.
                persistServerBasePath(activity, null);
            } catch (Throwable ignored) {}
        }
    }

    private static void persistServerBasePath(Context context, File activeDir) {
        // apply() updates the in-memory preferences at once and writes them to disk
        // asynchronously.
        context.getSharedPreferences(CAP_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(CAP_KEY_SERVER_BASE_PATH, activeDir == null ? "" : activeDir.getAbsolutePath())
            .apply();
    }

    public static void attach(final Activity activity, final Bridge bridge) {
        // Without a WebView, nothing runs: no interface, no watcher and no update check.
        if (bridge == null || bridge.getWebView() == null) return;
        try {
            // An injection failure is only logged, so the watcher and the update check still
            // start.
            bridge.getWebView().addJavascriptInterface(new JsBridge(activity), JS_INTERFACE);
        } catch (Throwable e) {
            Log.w(TAG, "注入 OTA JS 桥失败（不影响原生轮询）", e);
        }
        watchFirstRender(activity, bridge);
        startCheck(activity);
    }

    private static void watchFirstRender(final Activity activity, final Bridge bridge) {
        File active;
        synchronized (LOCK) {
            active = sActiveDir;
        }
        // Confirmation is needed only when an OTA directory was chosen at cold start.
        if (active == null) {
            return;
        }
        new FirstRenderWatcher(activity, bridge, active).start();
    }

    /**
     * Runs on the main looper. run() evaluates the probe script, and onReceiveValue either
     * confirms, stops or reposts itself. The deadline is fixed at construction, so the 30 s count
     * starts when attach runs.
     */
    private static final class FirstRenderWatcher implements Runnable, ValueCallback<String> {
        private final Activity activity;
        private final Bridge bridge;
        private final File expected;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final long deadline = System.currentTimeMillis() + FIRST_RENDER_TIMEOUT_MS;

        FirstRenderWatcher(Activity activity, Bridge bridge, File expected) {
            this.activity = activity;
            this.bridge = bridge;
            this.expected = expected;
        }

        void start() {
            handler.postDelayed(this, FIRST_RENDER_POLL_MS);
        }

        @Override
        public void run() {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (System.currentTimeMillis() > deadline) {
                Log.w(TAG, "OTA: 首屏确认超时（本次不标记成功）");
                return;
            }
            String actualBase = bridge.getServerBasePath();
            // If the bridge is serving from a different base path, success is not recorded for a
            // bundle that was never loaded.
            if (actualBase == null || !actualBase.equals(expected.getAbsolutePath())) {
                Log.w(TAG, "OTA: WebView 实际基址=" + actualBase
                    + "，非预期 OTA 目录，跳过确认");
                return;
            }
            WebView webView = bridge.getWebView();
            if (webView == null) {
                return;
            }
            // The result arrives in onReceiveValue on the main thread.
            webView.evaluateJavascript(FIRST_RENDER_JS, this);
        }

        @Override
        public void onReceiveValue(String value) {
            // evaluateJavascript returns a JSON-encoded string, so the value "\"ok\"" arrives with
            // its quotes and becomes ok here.
            String v = stripQuotes(value);
            if ("ok".equals(v)) {
                OtaUpdateManager.confirmSuccess(activity);
                return;
            }
            if ("error".equals(v)) {
                // Stops polling without marking success.
                Log.w(TAG, "OTA: WebView 加载出错页面，等待下次启动回滚");
                return;
            }
            // 'wait' or any unexpected value schedules another poll after 700 ms.
            handler.postDelayed(this, FIRST_RENDER_POLL_MS);
        }
    }

    private static void startCheck(final Activity activity) {
        // The application context is used for state and network work. The activity is kept only to
        // show the dialog.
        final Context ctx = activity.getApplicationContext();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checkAndDownload(ctx, activity);
                } catch (Throwable e) {
                    Log.w(TAG, "OTA 检查/下载失败（忽略，不影响使用）", e);
                }
            }
        }, "norrevel-ota");
        // A daemon thread does not keep the process alive. Any exception inside is logged and
        // dropped.
        worker.setDaemon(true);
        worker.start();
    }

    private static void checkAndDownload(Context context, Activity activity) throws IOException {
        File root = otaRoot(context);
        File stateFile = OtaCore.stateFile(root);
        String current;
        synchronized (LOCK) {
            OtaCore.State state = OtaCore.loadState(stateFile);
            // An empty currentVersion falls back to the APK versionName. For example, "" and
            // "1.4.0" give "1.4.0" as the version sent to the server.
            current = state.currentVersion.length() > 0 ? state.currentVersion : apkVersion(context);
        }
        // The network request runs outside the lock, so callers using the lock are not blocked
        // during it.
        String url = buildCheckUrl(context, current);
        String body = OtaCore.downloadToString(url);
        OtaCore.UpdateInfo info = OtaCore.parseCheckResponse(body, current);
        if (info.upToDate) {
            Log.i(TAG, "OTA: 已是最新（current=" + current + "）");
            return;
        }
        synchronized (LOCK) {
            // The state is reloaded because another thread may have changed it while the request
            // ran. A version already pending or already current is skipped.
            OtaCore.State state = OtaCore.loadState(stateFile);
            if (info.latestVersion.equals(state.pendingVersion)) {
                Log.i(TAG, "OTA: " + info.latestVersion + " 已在待生效队列，等待冷启动");
                return;
            }
            if (info.latestVersion.equals(state.currentVersion)) {
                return;
            }
        }
        // The bundle download also runs outside the lock. The state is reloaded again before the
        // result is applied.
        File zip = OtaCore.downloadFile(root, info.latestVersion);
        OtaCore.downloadToFile(info.bundleUrl, zip, LOG);
        boolean changed;
        synchronized (LOCK) {
            OtaCore.State state = OtaCore.loadState(stateFile);
            changed = OtaCore.applyDownloaded(root, stateFile, state, info, zip, LOG);
        }
        // The dialog appears only when applyDownloaded reports a change and the server marked the
        // update mandatory.
        if (changed && info.mandatory) {
            showMandatoryDialog(activity, info);
        }
    }

    private static String buildCheckUrl(Context context, String current) {
        // Strips every trailing slash, so "base/api//" becomes "base/api" before
        // "/app/update/check" is appended.
        String base = context.getString(R.string.ota_api_base).replaceAll("/+$", "");
        String platform = context.getString(R.string.ota_platform);
        String channel = context.getString(R.string.ota_channel);
        StringBuilder url = new StringBuilder();
        url.append(base).append("/app/update/check?platform=")
            .append(encode(platform))
            .append("&current=").append(encode(current))
            .append("&channel=").append(encode(channel));
        return url.toString();
    }

    private static String encode(String value) {
        try {
            // Null becomes an empty string, and spaces encode as '+', so "1.2 beta" becomes
            // "1.2+beta". An encoding failure yields an empty string.
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Called both by the render watcher on the main thread and from page JavaScript. After marking
     * success, it recomputes the active directory from currentVersion. For example, "2.0.1" maps
     * to versionDir(root, "2.0.1"), which is kept only if hasIndex passes. Otherwise the stored
     * path is cleared.
     */
    static void confirmSuccess(Context context) {
        try {
            File root = otaRoot(context);
            File stateFile = OtaCore.stateFile(root);
            synchronized (LOCK) {
                OtaCore.State state = OtaCore.loadState(stateFile);
                OtaCore.markLaunchSuccess(state, LOG);
                OtaCore.saveState(stateFile, state);
                File current = state.currentVersion.length() == 0
                    ? null
                    : OtaCore.versionDir(root, state.currentVersion);
                sActiveDir = OtaCore.hasIndex(current) ? current : null;
                persistServerBasePath(context, sActiveDir);
            }
        } catch (Throwable e) {
            Log.w(TAG, "OTA 成功确认失败（忽略）", e);
        }
    }

    /**
     * The text is resolved on the calling worker thread, and the dialog itself is posted to the UI
     * thread.
     */
    private static void showMandatoryDialog(final Activity activity, OtaCore.UpdateInfo info) {
        final String title = localized(activity, "版本更新", "App update");
        String notes = localized(activity, info.notesZh, info.notesEn);
        final String message = notes.length() > 0
            ? notes
            : localized(activity, "已下载新版本，需要重启应用完成更新。", "A new version has been downloaded. Please restart to finish updating.");
        final String confirm = localized(activity, "立即重启更新", "Restart now");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The activity may have closed while the download ran.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                try {
                    new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                restartApp(activity);
                            }
                        })
                        .show();
                } catch (Throwable e) {
                    Log.w(TAG, "强更弹窗失败", e);
                }
            }
        });
    }

    private static void restartApp(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TASK with NEW_TASK discards the current task and starts MainActivity in a fresh
        // one. finish() then closes this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * English is chosen when the default locale's language starts with "en"; otherwise Chinese. A
     * blank preferred text falls back to the other language. For example, under locale "fr" with
     * zh null and en "Update", the result is "Update". If both are null, the result is "".
     */
    private static String localized(Context context, String zh, String en) {
        String lang = Locale.getDefault().getLanguage();
        boolean english = lang != null && lang.toLowerCase(Locale.US).startsWith("en");
        String preferred = english ? en : zh;
        if (preferred == null || preferred.trim().length() == 0) {
            preferred = english ? zh : en;
        }
        return preferred == null ? "" : preferred;
    }

    public static File otaRoot(Context context) {
        return new File(context.getFilesDir(), "ota");
    }

    /**
     * Returns "" when the package lookup fails or versionName is null.
     */
    private static String apkVersion(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    private static String stripQuotes(String value) {
        if (value == null) return "";
        String text = value.trim();
        // Removes one pair of surrounding double quotes only. For example, "\"ok\"" becomes ok,
        // while "\"" (length 1) is returned unchanged.
        if (text.length() >= 2 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"') {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    public static String otaRootUri(Context context) {
        // A file: URI for the same directory that otaRoot returns.
        return Uri.fromFile(otaRoot(context)).toString();
    }

    public static String activeVersion(Context context) {
        File root = otaRoot(context);
        synchronized (LOCK) {
            // May return an empty string when no OTA version is current.
            return OtaCore.loadState(OtaCore.stateFile(root)).currentVersion;
        }
    }

    public static final class JsBridge {
        private final Activity activity;
        private final Context context;

        JsBridge(Activity activity) {
            this.activity = activity;
            this.context = activity.getApplicationContext();
        }

        @JavascriptInterface
        public void markLaunchSuccess() {
            OtaUpdateManager.confirmSuccess(context);
        }

        @JavascriptInterface
        public String getActiveVersion() {
            return OtaUpdateManager.activeVersion(context);
        }

        @JavascriptInterface
        public String getCurrentVersion() {
            String active = OtaUpdateManager.activeVersion(context);
            // Falls back to the APK versionName, matching the version that checkAndDownload
            // reports to the server.
            return active.length() > 0 ? active : OtaUpdateManager.apkVersion(context);
        }

        @JavascriptInterface
        public String getPendingVersion() {
            File root = OtaUpdateManager.otaRoot(context);
            synchronized (OtaUpdateManager.LOCK) {
                return OtaCore.loadState(OtaCore.stateFile(root)).pendingVersion;
            }
        }

        @JavascriptInterface
        public void restartApp() {
            if (activity == null) return;
            // Restarting touches the activity, so it is posted to the UI thread and skipped if the
            // activity is already closing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    OtaUpdateManager.restartApp(activity);
                }
            });
        }
    }
}
