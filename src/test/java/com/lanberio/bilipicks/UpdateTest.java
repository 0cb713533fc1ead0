/*
 * Runs the app's self-update end to end against TvPicksSite, which serves target/test-site over
 * HTTPS on the loopback for the whole class. Each test publishes an APK and a tv-app.json manifest
 * into its bili folder, calls the bridge's update, waits until Updater.running drops and idles the
 * main looper, then compares the tvUpdateState scripts that reached the page. Installs go through
 * the ShadowDeviceSession shadow, which keeps the written bytes and the commit's status receiver,
 * so a test can send the installer's status itself.
 */
package com.lanberio.bilipicks;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadow.api.Shadow;

import site.TvPicksSite;

/*
 * Conscrypt is off here: as the first provider it breaks the JDK's own TLS, which the app's
 * HttpsURLConnection is under Robolectric (ECFieldF2m in sun.security.ssl.NamedGroup's init).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UpdateTest {
    /** What the build publishes, and the same update under another package name. */
    static final File BUILT = new File("target/site/bili");
    /**
     * APP is the build's own APK; OTHER is that update built under another package name.
     */
    static final File APP = new File(BUILT, "app.apk");
    static final File OTHER = new File("target/other.apk");

    /** The folder that the stand-in serves to these tests. */
    static final File SITE = new File("target/test-site");
    /**
     * Files written here are served under the /bili/ path.
     */
    static final File BILI = new File(SITE, "bili");

    static HttpsServer site;

    @BeforeClass
    public static void startSite() throws Exception {
        // The folder must exist before publish copies into it; start binds port 443 on the
        // loopback.
        BILI.mkdirs();
        site = TvPicksSite.start(SITE);
    }

    @AfterClass
    public static void stopSite() {
        // Stops at once, with no delay for exchanges still running.
        site.stop(0);
    }

    Application app;
    PackageManager pm;
    MainActivity activity;
    ShadowTvWebView web;

    @Before
    public void start() throws Exception {
        // Each test gets a fresh activity on the home page, and with it a new bridge and recording
        // shadow.
        activity = Launch.start(null).get();
        web = Shadow.extract(activity.web);
        app = RuntimeEnvironment.getApplication();
        pm = app.getPackageManager();
    }

    static JSONObject built() throws Exception {
        // Read anew on each call, so a test can change fields with put without touching the
        // build's file.
        return new JSONObject(new String(Files.readAllBytes(new File(BUILT, "tv-app.json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Puts apk and manifest on the site. As a device's parser would, the download's archive info is
     * the APK's own, which Robolectric reads only without GET_SIGNATURES.
     */
    void publish(File apk, JSONObject manifest) throws Exception {
        Files.copy(apk.toPath(), new File(BILI, "app.apk").toPath(), REPLACE_EXISTING);
        Files.write(new File(BILI, "tv-app.json").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
        // Registers, for the cache file update.apk, the archive info read from the published APK
        // with flags 0, so the app sees that APK's package as a device's parser would.
        shadowOf(pm).setPackageArchiveInfo(new File(activity.getCacheDir(), "update.apk").getPath(), pm.getPackageArchiveInfo(apk.getPath(), 0));
    }

    /** Presses the page's update button and returns the scripts that reached the page once Updater is done. */
    List<String> update() throws Exception {
        // Cleared so only this update's scripts are returned.
        web.scripts.clear();
        ((MainActivity.AppBridge) web.getJavascriptInterface("BiliPicksApp")).update();
        while (Updater.running) Thread.sleep(10);
        // Runs what was posted to the main looper, so scripts sent from the updater arrive before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return web.scripts;
    }

    static String page(String state, String msg) {
        // For example page("latest", "1.0") gives window.tvUpdateState &&
        // tvUpdateState("latest","1.0"); msg goes into the quotes as it is, unescaped.
        return "window.tvUpdateState && tvUpdateState(\"" + state + "\",\"" + msg + "\")";
    }

    String lastState() throws Exception {
        final List<String> states = update();
        return states.get(states.size() - 1);
    }

    /** Publishes the build's update with the right to install, and returns the last state of the update. */
    String install() throws Exception {
        // The right to install is granted first, so the flow goes past the permission step to the
        // session.
        shadowOf(pm).setCanRequestPackageInstalls(true);
        publish(APP, built());
        return lastState();
    }

    /** Sends the installer's status through the committed session's receiver. */
    void installerSends(int status, Intent extras) throws Exception {
        // The status goes in as EXTRA_STATUS on the given extras; idling the main looper lets the
        // app's receiver run before the test checks.
        ShadowDeviceSession.committed.sendIntent(app, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alreadyLatest() throws Exception {
        // A versionCode of 1, the same as installed, ends at "latest" with no download step.
        publish(APP, built().put("versionCode", 1));
        assertEquals(Arrays.asList(page("checking", ""), page("latest", "1.0")), update());
    }

    @Test
    public void withoutTheRightToInstallOpensItsSettings() throws Exception {
        shadowOf(pm).setCanRequestPackageInstalls(false);
        publish(APP, built());
        // Without the right, the APK is still downloaded and verified before the page is told
        // "permission" and the settings screen opens for this package.
        assertEquals(Arrays.asList(page("checking", ""), page("download", "100"), page("verify", ""), page("permission", "")), update());
        final Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.lanberio.bilipicks", settings.getDataString());
    }

    @Test
    public void installsTheNewVersionThroughASession() throws Exception {
        // Reset so the assertNotNull below proves that this run committed.
        ShadowDeviceSession.committed = null;
        assertEquals(page("install", "1.1"), install());
        assertArrayEquals(Files.readAllBytes(APP.toPath()), ShadowDeviceSession.written.toByteArray());
        assertNotNull(ShadowDeviceSession.committed);
    }

    @Test
    public void failuresEndAsErrors() throws Exception {
        // With no manifest the site answers 404, and the page shows that status in its error.
        new File(BILI, "tv-app.json").delete();
        assertEquals(page("error", "网站返回 404"), lastState());
        // An apk URL over plain http, or on another host, fails the same check.
        publish(APP, built().put("apk", "http://tvpicks.example/bili/app.apk"));
        assertEquals(page("error", "安装包地址不对"), lastState());
        publish(APP, built().put("apk", "https://other.example/bili/app.apk"));
        assertEquals(page("error", "安装包地址不对"), lastState());
        publish(APP, built().put("sha256", "00"));
        assertEquals(page("error", "安装包校验没通过，可能没下载完整，再按一次试试"), lastState());
        // OTHER's real SHA-256 as 64 hex digits: signum 1 keeps the BigInteger positive and %064x
        // restores leading zeros the number drops, so the checksum passes and only the package
        // check fails.
        final String sha256 = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(OTHER.toPath()))));
        publish(OTHER, built().put("sha256", sha256));
        assertEquals(page("error", "安装包不是 BiliPicks"), lastState());
    }

    @Test
    public void pendingUserActionOpensTheConfirmation() throws Exception {
        install();
        // The confirmation intent carried in EXTRA_INTENT must be started with
        // FLAG_ACTIVITY_NEW_TASK.
        installerSends(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent().putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        final Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", confirm.getAction());
        assertTrue((confirm.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void otherOutcomesReachThePage() throws Exception {
        install();
        web.scripts.clear();
        // Success sends nothing to the page.
        installerSends(PackageInstaller.STATUS_SUCCESS, new Intent());
        assertTrue(web.scripts.isEmpty());
        installerSends(PackageInstaller.STATUS_FAILURE_ABORTED, new Intent());
        assertEquals(page("error", "取消了安装"), web.getLastEvaluatedJavascript());
        // The installer's EXTRA_STATUS_MESSAGE is appended to the error text.
        installerSends(PackageInstaller.STATUS_FAILURE_STORAGE, new Intent().putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "空间不够"));
        assertEquals(page("error", "安装没成功：空间不够"), web.getLastEvaluatedJavascript());
    }
}
