/*
 * Checks a JSON manifest next to the home page for a newer build, downloads and hashes the APK,
 * verifies it and hands it to PackageInstaller. It runs on its own thread from AppBridge.update,
 * reports each stage through MainActivity.updateState, and turns any exception into an "error"
 * state. The install outcome comes back later to InstallReceiver through the session's
 * PendingIntent.
 */
package com.lanberio.bilipicks;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class Updater implements Runnable {
    /**
     * Set on the bridge thread and cleared on the update thread, hence volatile.
     */
    static volatile boolean running;

    final MainActivity activity;

    Updater(MainActivity activity) {
        this.activity = activity;
    }

    static String manifestUrl() {
        return MainActivity.HOME.substring(0, 29) + "tv-app.json";
    }

    @Override
    public void run() {
        try {
            work();
        } catch (Exception e) {
            activity.updateState("error", e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            // Cleared after success, an early return or an error alike, so the page can start
            // another try.
            running = false;
        }
    }

    //查清单, 下载并校验安装包(SHA-256、包名、版本、签名), 再交给系统安装
    void work() throws Exception {
        activity.updateState("checking", "");
        // The timestamp query and open's no-cache header keep a cached manifest from hiding a new
        // version.
        final URL base = new URL(manifestUrl() + "?t=" + System.currentTimeMillis());
        final JSONObject manifest = new JSONObject(new String(get(base), "UTF-8"));
        if (manifest.getInt("versionCode") <= activity.versionCode()) {
            activity.updateState("latest", activity.versionName());
            return;
        }
        // apk resolves against the manifest URL, so a relative "app.apk" lands in the same
        // directory. The result must be https on the manifest's host.
        final URL apkUrl = new URL(base, manifest.getString("apk"));
        if (!"https".equals(apkUrl.getProtocol()) || !apkUrl.getHost().equals(base.getHost())) {
            throw new Exception("安装包地址不对");
        }

        // Lowercased to match download's lowercase hex output.
        final String sha256 = manifest.getString("sha256").toLowerCase(Locale.ROOT);
        final File apk = new File(activity.getCacheDir(), "update.apk");
        final String got = download(apkUrl, apk);
        activity.updateState("verify", "");
        if (!got.equals(sha256)) throw new Exception("安装包校验没通过，可能没下载完整，再按一次试试");

        final PackageManager pm = activity.getPackageManager();
        final String pkgName = activity.getPackageName();
        final PackageInfo newInfo = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (newInfo == null || !pkgName.equals(newInfo.packageName)) throw new Exception("安装包不是 BiliPicks");
        if (newInfo.versionCode <= activity.versionCode()) { //安装包本身不比现在装的新, 就当没有新版
            activity.updateState("latest", activity.versionName());
            return;
        }
        final PackageInfo oldInfo = pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
        if (newInfo.signatures != null && !Arrays.equals(newInfo.signatures, oldInfo.signatures)) {
            throw new Exception("新版的签名和现在装的不一样，要先卸载再装");
        }

        //还没有安装未知应用的权限就先去开
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !pm.canRequestPackageInstalls()) {
            // The update stops here. Pressing update again after granting the permission starts
            // over and downloads the APK again.
            activity.updateState("permission", "");
            activity.openInstallPermissionSettings();
            return;
        }

        final PackageInstaller installer = pm.getPackageInstaller();
        final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(pkgName);
        final int id = installer.createSession(params);
        final PackageInstaller.Session session = installer.openSession(id);
        try {
            // The full file length is declared up front, and the bytes are copied in under the
            // name base.apk.
            try (OutputStream out = session.openWrite("base.apk", 0, apk.length());
                 InputStream in = new FileInputStream(apk)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                session.fsync(out);
            }

            final Intent intent = new Intent(activity, InstallReceiver.class);
            // The session id as request code gives each session its own PendingIntent instead of
            // updating an earlier one.
            final PendingIntent pi = PendingIntent.getBroadcast(activity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            activity.updateState("install", manifest.optString("versionName"));
            session.commit(pi.getIntentSender());
        } finally {
            session.close();
        }
    }

    /**
     * Only an exact 200 passes; any other code, such as 404, becomes an exception whose message
     * the page shows.
     */
    static HttpURLConnection open(URL url) throws Exception {
        final HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setConnectTimeout(15000);
        http.setReadTimeout(30000);
        http.setRequestProperty("Cache-Control", "no-cache");
        if (http.getResponseCode() != HttpURLConnection.HTTP_OK) throw new Exception("网站返回 " + http.getResponseCode());
        return http;
    }

    static byte[] get(URL url) throws Exception {
        try (InputStream in = open(url).getInputStream()) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    //边下边算 SHA-256, 进度每 5% 报一次
    String download(URL url, File dest) throws Exception {
        final HttpURLConnection http = open(url);
        // -1 when the server sends no length, in which case progress stays at 0%.
        final long total = http.getContentLength();
        final MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
            final byte[] buffer = new byte[65536];
            long done = 0;
            int lastStep = -1;
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                sha.update(buffer, 0, n);
                done += n;
                final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                // Reports only when the 5% bucket changes, e.g. 37% is bucket 7, so a known-length
                // download sends at most 21 progress updates instead of one per 64 KB chunk.
                if (percent / 5 != lastStep) {
                    lastStep = percent / 5;
                    activity.updateState("download", String.valueOf(percent));
                }
            }
        }
        final StringBuilder hex = new StringBuilder();
        // %02x gives two lowercase digits per byte, so the 32-byte digest becomes 64 hex
        // characters for comparison with the manifest's sha256.
        for (byte b : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }
}
