/*
 * Keeps the updater's state as a JSON file under a root folder and moves web bundles through it. A
 * downloaded zip is unpacked into versions/<version> and recorded as pending. The next cold start
 * promotes it to current, unconfirmed, and a launch confirmation marks it good. A start that still
 * finds current unconfirmed deletes it and falls back to the last good version.
 * resetIfBinaryChanged, decideActiveDir and markLaunchSuccess change only the State object, so
 * nothing reaches disk until saveState runs; applyDownloaded saves on its own. The HTTP helpers
 * fetch the check answer and the bundle with fixed timeouts and reject non-2xx codes.
 */
package com.norrevel.app.ota;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The updater's state on disk, cold-start choice, rollback, update check parsing, download and
 * staging. Callers hold OtaUpdateManager.LOCK around every state read and write.
 */
final class OtaCore {
    /**
     * Both timeouts apply to every request made through open, so a stalled server fails a check or
     * download after 15 s without a connection or 60 s without data on a read.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    /**
     * Receives the updater's progress and rollback messages; the tests pass one that discards
     * them.
     */
    interface Log {
        void log(String message);
    }

    /** The string fields are never null; "" means none. */
    static final class State {
        /** The APK versionName the bundles belong to. */
        String apkVersion = "";
        /**
         * The version whose folder is served; "" means the built-in assets.
         */
        String currentVersion = "";
        /**
         * Unpacked and waiting; the next decideActiveDir either promotes it or drops it, and
         * clears it in both cases.
         */
        String pendingVersion = "";
        /** Where a failed launch goes back to; "" means the built-in assets. */
        String lastGoodVersion = "";
        /**
         * False from promotion until markLaunchSuccess; a cold start that finds it still false
         * while current is non-empty rolls back.
         */
        boolean currentConfirmed;
        /**
         * A version that failed to launch; applyDownloaded refuses to stage it again.
         */
        String rolledBackVersion = "";
    }

    /**
     * The parsed check answer; fields missing from the JSON stay "" or false.
     */
    static final class UpdateInfo {
        boolean upToDate;
        String latestVersion = "";
        String bundleUrl = "";
        boolean mandatory;
        String notesZh = "";
        String notesEn = "";
    }

    private OtaCore() {}

    static File stateFile(File root) {
        return new File(root, "state.json");
    }

    /** Never returns null. A missing or unreadable file gives a fresh State. */
    static State loadState(File file) {
        // Fields absent from the file keep "" or false, because optString and optBoolean return
        // those defaults.
        State state = new State();
        try (InputStream in = new FileInputStream(file)) {
            JSONObject json = new JSONObject(readAll(in));
            state.apkVersion = json.optString("apkVersion");
            state.currentVersion = json.optString("currentVersion");
            state.pendingVersion = json.optString("pendingVersion");
            state.lastGoodVersion = json.optString("lastGoodVersion");
            state.currentConfirmed = json.optBoolean("currentConfirmed");
            state.rolledBackVersion = json.optString("rolledBackVersion");
            return state;
        } catch (IOException | JSONException e) {
            return new State();
        }
    }

    /** Writes through a temporary file and a rename, so a crash never leaves half a file. */
    static void saveState(File file, State state) throws IOException {
        String text;
        try {
            text = new JSONObject()
                .put("apkVersion", state.apkVersion)
                .put("currentVersion", state.currentVersion)
                .put("pendingVersion", state.pendingVersion)
                .put("lastGoodVersion", state.lastGoodVersion)
                .put("currentConfirmed", state.currentConfirmed)
                .put("rolledBackVersion", state.rolledBackVersion)
                .toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Creates the ota root on the first save.
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes("UTF-8"));
            // The sync comes before the rename, so the new name never points at bytes that are
            // still only in cache.
            out.getFD().sync();
        }
        // On Android's Linux file systems renameTo replaces an existing state.json in one step; if
        // it fails, the old file stays and the .tmp is left behind.
        rename(tmp, file);
    }

    /**
     * Each bundle lives in root/versions/<version>; promotion, rollback and staging all find it
     * only through this path.
     */
    static File versionDir(File root, String version) {
        return new File(new File(root, "versions"), version);
    }

    /**
     * A folder counts as a usable bundle only if index.html is a regular file inside it; null,
     * meaning no current version, counts as unusable.
     */
    static boolean hasIndex(File dir) {
        return dir != null && new File(dir, "index.html").isFile();
    }

    /**
     * Bundles are built for one APK: when the recorded versionName differs, they are all dropped.
     * A first run only records the versionName.
     */
    static void resetIfBinaryChanged(File root, State state, String apkVersion, Log log) {
        // Example: recorded 1.0.0 and running 2.0.0 clears current, pending and last good, and
        // deletes the versions and download folders; currentConfirmed and rolledBackVersion keep
        // their values.
        if (state.apkVersion.length() > 0 && !state.apkVersion.equals(apkVersion)) {
            log.log("OTA: APK 版本 " + state.apkVersion + " → " + apkVersion + "，清除全部 OTA 包");
            state.currentVersion = "";
            state.pendingVersion = "";
            state.lastGoodVersion = "";
            deleteTree(new File(root, "versions"));
            deleteTree(new File(root, "download"));
        }
        // This is set in both cases, so the next start compares against this APK once the caller
        // saves the state.
        state.apkVersion = apkVersion;
    }

    /**
     * Runs at every cold start. A current version whose launch was never confirmed is rolled back
     * to the last good version (or the built-in assets); then a pending version with an index is
     * promoted, unconfirmed. Returns the folder to serve, or null for the built-in assets.
     */
    static File decideActiveDir(File root, State state, Log log) {
        // Only a non-empty, unconfirmed current rolls back, so the built-in assets are never
        // rolled back. Example: current 1.2.0 unconfirmed with last good 1.1.0 gives current
        // 1.1.0, confirmed, rolledBackVersion 1.2.0, and versions/1.2.0 deleted.
        if (state.currentVersion.length() > 0 && !state.currentConfirmed) {
            String failed = state.currentVersion;
            state.rolledBackVersion = failed;
            state.currentVersion = state.lastGoodVersion;
            // The fallback counts as confirmed. It was current, and either confirmed or just
            // rolled back to, when it became last good, so it is not rolled back again.
            state.currentConfirmed = true;
            deleteTree(versionDir(root, failed));
            log.log("OTA: " + failed + " 未确认启动成功，回滚到 "
                + (state.currentVersion.length() > 0 ? state.currentVersion : "内置 www"));
        }
        // This runs after the rollback, so a pending version is promoted on top of the fallback,
        // which then becomes the new last good.
        if (state.pendingVersion.length() > 0) {
            if (hasIndex(versionDir(root, state.pendingVersion))) {
                log.log("OTA: 启用待生效版本 " + state.pendingVersion);
                state.lastGoodVersion = state.currentVersion;
                state.currentVersion = state.pendingVersion;
                state.currentConfirmed = false;
            } else {
                log.log("OTA: 待生效版本 " + state.pendingVersion + " 缺少 index.html，丢弃");
            }
            // Cleared whether promoted or discarded, so each staged version gets exactly one
            // chance at promotion.
            state.pendingVersion = "";
        }
        // A current version whose folder has no index.html gives null rather than pointing the
        // WebView at a folder it cannot load.
        File current = state.currentVersion.length() == 0 ? null : versionDir(root, state.currentVersion);
        return hasIndex(current) ? current : null;
    }

    /**
     * Sets the flag in memory only; the caller must save the state for the confirmation to survive
     * the next cold start.
     */
    static void markLaunchSuccess(State state, Log log) {
        state.currentConfirmed = true;
        log.log("OTA: 启动成功确认 " + state.currentVersion);
    }

    /**
     * Reads the whole body as UTF-8. open has already thrown for non-2xx codes, and disconnect
     * runs even if reading fails.
     */
    static String downloadToString(String url) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            return readAll(in);
        } finally {
            connection.disconnect();
        }
    }

    /** latestVersion is up to date when it is empty or not newer than current. */
    static UpdateInfo parseCheckResponse(String body, String current) throws IOException {
        UpdateInfo info = new UpdateInfo();
        try {
            JSONObject json = new JSONObject(body);
            info.latestVersion = json.optString("latestVersion");
            info.bundleUrl = json.optString("bundleUrl");
            info.mandatory = json.optBoolean("mandatory");
            info.notesZh = json.optString("notesZh");
            info.notesEn = json.optString("notesEn");
        } catch (JSONException e) {
            // A body that is not a JSON object comes out as an IOException, the same type that
            // network failures raise.
            throw new IOException("OTA 检查响应无法解析", e);
        }
        // Example: latest 1.0 against current 1.0.0 compares equal because the missing part counts
        // as 0, so it is up to date. An empty latestVersion is up to date even when bundleUrl is
        // set.
        info.upToDate = info.latestVersion.length() == 0
            || compareVersions(info.latestVersion, current) <= 0;
        return info;
    }

    /** Compares by dotted numbers, so 1.10.0 is newer than 1.9.2. A missing part counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        // Loops over the longer array, and the first differing part decides. Example: 1.2 against
        // 1.2.1 ties on 1 and 2, then 0 < 1 gives -1.
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int order = Long.compare(versionPart(left, i), versionPart(right, i));
            if (order != 0) return order;
        }
        return 0;
    }

    /** The leading digits of a part, e.g. 3 for "3-beta". */
    private static long versionPart(String[] parts, int index) {
        // A part that starts with a non-digit, such as "rc1", yields "" and therefore 0, which
        // ties with a missing part.
        String digits = index < parts.length ? parts[index].trim().replaceAll("\\D.*", "") : "";
        return digits.length() == 0 ? 0 : Long.parseLong(digits);
    }

    /**
     * Creates root/download as a side effect, so the returned path can be written at once;
     * resetIfBinaryChanged deletes this folder.
     */
    static File downloadFile(File root, String version) {
        File dir = new File(root, "download");
        dir.mkdirs();
        return new File(dir, version + ".zip");
    }

    static void downloadToFile(String url, File file, Log log) throws IOException {
        HttpURLConnection connection = open(url);
        // Writes to <name>.tmp and renames only after the copy completes, so a broken download
        // never appears under the final name.
        File tmp = new File(file.getPath() + ".tmp");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
            copy(in, out);
        } finally {
            connection.disconnect();
        }
        // The rename runs after try-with-resources has closed both streams and the connection has
        // been dropped.
        rename(tmp, file);
        log.log("OTA: 已下载 " + file.getName() + "（" + file.length() + " 字节）");
    }

    /**
     * Unpacks the zip and stages it as pending for the next cold start. Returns false and changes
     * nothing when the version is already pending or current, or was rolled back.
     */
    static boolean applyDownloaded(File root, File stateFile, State state, UpdateInfo info, File zip, Log log)
        throws IOException {
        String version = info.latestVersion;
        // These are exact string comparisons, so 1.1 and 1.1.0 count as different here even though
        // compareVersions finds them equal.
        if (version.equals(state.pendingVersion) || version.equals(state.currentVersion)
            || version.equals(state.rolledBackVersion)) {
            return false;
        }
        // Unpacks into a scratch folder, first clearing leftovers from an earlier failed unpack,
        // so a half-written bundle never appears under versions.
        File tmp = new File(root, "unpack.tmp");
        deleteTree(tmp);
        unzip(zip, tmp);
        // index.html must sit at the top level of the zip, so a zip that nests everything inside
        // one folder is rejected.
        if (!hasIndex(tmp)) {
            deleteTree(tmp);
            throw new IOException("OTA 包 " + version + " 缺少 index.html");
        }
        File dir = versionDir(root, version);
        // Removes any folder left by an earlier copy of this version, because rename cannot
        // replace a non-empty folder.
        deleteTree(dir);
        dir.getParentFile().mkdirs();
        rename(tmp, dir);
        // Replaces any earlier pending version in the state, and saves it before the zip is
        // deleted.
        state.pendingVersion = version;
        saveState(stateFile, state);
        zip.delete();
        log.log("OTA: " + version + " 已解压，待下次冷启动生效");
        return true;
    }

    /**
     * getResponseCode sends the request and waits for the status, so the timeouts and the non-2xx
     * check both take effect here, before any caller reads the body.
     */
    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        int code = connection.getResponseCode();
        if (code < 200 || code >= 300) {
            connection.disconnect();
            throw new IOException("HTTP " + code + ": " + url);
        }
        return connection;
    }

    /**
     * Parent folders are created for each file entry because a zip need not list its directories.
     * copy stops at the end of the current entry, since ZipInputStream reads return -1 there.
     */
    private static void unzip(File zip, File dir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                File target = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            }
        }
    }

    /**
     * Decodes as UTF-8 regardless of any charset the server declares.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    /**
     * Loops until read returns -1; a read of 0 bytes writes nothing and the loop continues.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * renameTo reports failure only by returning false; throwing here stops callers before they
     * record state that depends on the move.
     */
    private static void rename(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            throw new IOException("重命名失败: " + from + " → " + to);
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty folder. A missing path gives
     * null from listFiles, and delete then just returns false.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
