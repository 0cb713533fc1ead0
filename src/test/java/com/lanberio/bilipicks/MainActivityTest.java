/*
 * Drives MainActivity under Robolectric through Launch.start and inspects it through
 * ShadowTvWebView, the shadow of its WebView, which keeps every script and key event it gets. Key
 * tests go through press, which dispatches a key and, when that caused a script, answers it
 * through the script's callback as the page would. WebViewClient tests call the client directly
 * with proxy requests. The other tests cover window setup, lifecycle calls passed on to the
 * WebView, the link allow-list, the offline screen and the version bridge.
 */
package com.lanberio.bilipicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Set anew by start in each test; web is the shadow of activity.web, so its recorded scripts
     * and keys belong to this activity's WebView.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowTvWebView web;

    void start(String url) throws Exception {
        controller = Launch.start(url);
        activity = controller.get();
        web = Shadow.extract(activity.web);
    }

    /**
     * Every method but isForMainFrame answers with the parsed Uri, which is enough for a client
     * that reads only getUrl and isForMainFrame.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : Uri.parse(url));
    }

    /** Presses a key and hands the page's answer to tvKey's callback; false when the page was not asked. */
    boolean press(int keyCode, String answer) {
        // A script added during the dispatch is the only sign that the activity asked the page,
        // since the shadow appends to scripts on each evaluateJavascript.
        final int asked = web.scripts.size();
        // Every key given here must be consumed by the activity, whether or not it reaches the
        // page.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        if (web.scripts.size() == asked) return false;
        // The answer comes as evaluateJavascript delivers it, JSON-encoded: a string result
        // arrives quoted, as "\"done\"", and a missing one as null.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        return true;
    }

    @Test
    public void startsFullScreenOnTheHomePage() throws Exception {
        start(null);
        final int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The root's background must be this opaque color (alpha FF).
        assertEquals(0xFF0B1220, ((ColorDrawable) activity.root.getBackground()).getColor());
        assertTrue(activity.web.getSettings().getJavaScriptEnabled());
        assertTrue(activity.web.getSettings().getDomStorageEnabled());
        assertTrue(activity.web.getSettings().getUserAgentString().endsWith(" BiliPicksTV/1"));
        assertTrue(web.getJavascriptInterface("BiliPicksApp") instanceof MainActivity.AppBridge);
        assertEquals(MainActivity.HOME, web.getLastLoadedUrl());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
        // Destroying the activity must clear the static current reference.
        assertNull(MainActivity.current);
    }

    @Test
    public void opensAnAllowedLinkAtStartAndLater() throws Exception {
        // A plain-http page on a private LAN address is accepted at launch.
        start("http://192.168.1.20:8080/tv.html");
        assertEquals("http://192.168.1.20:8080/tv.html", web.getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra("url", "https://m.tvpicks.example/x"));
        assertEquals("https://m.tvpicks.example/x", web.getLastLoadedUrl());
        // A later link to a host off the list is dropped, so the last loaded page stays unchanged.
        controller.newIntent(new Intent().putExtra("url", "https://evil.example/"));
        assertEquals("https://m.tvpicks.example/x", web.getLastLoadedUrl());
    }

    @Test
    public void ignoresALinkThatIsNotAllowed() throws Exception {
        start("https://evil.example/tv.html");
        assertEquals(MainActivity.HOME, web.getLastLoadedUrl());
    }

    @Test
    public void allowListRules() {
        // tvpicks.example and its subdomains pass, but a host that only ends in the same letters,
        // with no dot before them, does not.
        assertTrue(MainActivity.allowed(Uri.parse("https://tvpicks.example/a")));
        assertTrue(MainActivity.allowed(Uri.parse("https://cdn.tvpicks.example/a")));
        assertFalse(MainActivity.allowed(Uri.parse("https://eviltvpicks.example/a")));
        // Plain http passes only for the 10.x and 192.168.x ranges shown; the same LAN host over
        // https fails, as do the 172.16 range and an address with an empty last part.
        assertTrue(MainActivity.allowed(Uri.parse("http://10.0.0.2/tv.html")));
        assertTrue(MainActivity.allowed(Uri.parse("http://192.168.0.9/tv.html")));
        assertFalse(MainActivity.allowed(Uri.parse("https://192.168.0.9/tv.html")));
        assertFalse(MainActivity.allowed(Uri.parse("http://172.16.0.1/tv.html")));
        assertFalse(MainActivity.allowed(Uri.parse("http://10.0.0./tv.html")));
    }

    @Test
    public void staysOnAllowedPages() throws Exception {
        start(null);
        final WebViewClient client = web.getWebViewClient();
        // true means the client stops the navigation: main-frame loads off the list are blocked,
        // while allowed pages and subframe loads, even from other hosts, go ahead.
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://evil.example/", true)));
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://tvpicks.example/bili/list.html", true)));
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://evil.example/frame.html", false)));
    }

    @Test
    public void mappedKeysGoToTheTvKeyOfThePage() throws Exception {
        start(null);
        // DPAD_CENTER is asked as 'ok'; the answer "done" means the page handled it, so no key is
        // passed on to the WebView.
        assertTrue(press(KeyEvent.KEYCODE_DPAD_CENTER, "\"done\""));
        assertEquals("window.tvKey ? tvKey('ok') : 'none'", web.getLastEvaluatedJavascript());
        assertTrue(web.keys.isEmpty());
        assertFalse(activity.isFinishing());
        assertTrue(press(KeyEvent.KEYCODE_ESCAPE, "\"exit\""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void answersOfTvKeyPressKeysOrFallBack() throws Exception {
        start(null);
        // The answers "space", "seek+" and "seek-" make the activity send down/up pairs of SPACE,
        // DPAD_RIGHT and DPAD_LEFT, and a null answer passes DPAD_UP on as a down/up pair too.
        press(KeyEvent.KEYCODE_MENU, "\"space\"");
        press(KeyEvent.KEYCODE_MEDIA_NEXT, "\"seek+\"");
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "\"seek-\"");
        press(KeyEvent.KEYCODE_DPAD_UP, "null");
        final int[] codes = {KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP};
        assertEquals(8, web.keys.size());
        // Pair i/2 holds one code, down at even i and up at odd i; for example i=5 is the
        // DPAD_LEFT up. The first six carry SYNTH_SCAN, while the DPAD_UP pair keeps the scan code
        // 0 of the pressed key.
        for (int i = 0; i < 8; i++) {
            final KeyEvent key = web.keys.get(i);
            assertEquals(codes[i / 2], key.getKeyCode());
            assertEquals(i % 2 == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, key.getAction());
            assertEquals(i < 6 ? MainActivity.SYNTH_SCAN : 0, key.getScanCode());
        }
        // A synthetic key coming back through the activity is not asked about again.
        final int asked = web.scripts.size();
        assertTrue(activity.dispatchKeyEvent(web.keys.get(0)));
        assertEquals(asked, web.scripts.size());
    }

    @Test
    public void unhandledBackGoesBackThenCloses() throws Exception {
        start(null);
        // With history, an unhandled BACK (answer "none") calls goBack once and keeps the activity
        // open.
        web.setCanGoBack(true);
        press(KeyEvent.KEYCODE_BACK, "\"none\"");
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        // Without history, a null answer closes the activity instead.
        press(KeyEvent.KEYCODE_BACK, "null");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upHeldAndUnmappedKeysAreNotAsked() throws Exception {
        start(null);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        // The last constructor argument is the repeat count, so these are held keys: held CENTER,
        // BACK and MENU are consumed but not asked.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 1)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 1)));
        // KEYCODE_A has no mapping; only the absence of a script is checked, not whether it was
        // consumed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(web.scripts.isEmpty());
        // A held DPAD_RIGHT, repeat count 3, is still asked as 'right', so arrows repeat while
        // held.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 3)));
        assertEquals("window.tvKey ? tvKey('right') : 'none'", web.getLastEvaluatedJavascript());
    }

    @Test
    public void offlineScreenRetriesOnOkAndClosesOnBack() throws Exception {
        start(null);
        final WebViewClient client = web.getWebViewClient();
        // An error for a subresource, here a script of the page, does not switch to the offline
        // screen.
        client.onReceivedError(activity.web, request("https://tvpicks.example/bili/app.js", false), null);
        assertFalse(activity.offline);
        // A failed main-frame load does, and loads the offline text through loadDataWithBaseURL.
        client.onReceivedError(activity.web, request(MainActivity.HOME, true), null);
        assertTrue(activity.offline);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("连不上网"));
        assertFalse(press(KeyEvent.KEYCODE_DPAD_RIGHT, null));
        // HOME is already the last URL from launch, so loading about:blank first makes the next
        // check prove that OK itself reloaded HOME.
        activity.web.loadUrl("about:blank");
        assertFalse(press(KeyEvent.KEYCODE_DPAD_CENTER, null));
        assertFalse(activity.offline);
        assertEquals(MainActivity.HOME, web.getLastLoadedUrl());
        client.onReceivedError(activity.web, request(MainActivity.HOME, true), null);
        // BACK on the offline screen closes the activity without asking the page.
        assertFalse(press(KeyEvent.KEYCODE_BACK, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void givesThePageTheInstalledVersion() throws Exception {
        start(null);
        final MainActivity.AppBridge bridge = (MainActivity.AppBridge) web.getJavascriptInterface("BiliPicksApp");
        // The bridge reports the installed package's versionCode 1 and versionName "1.0".
        assertEquals(1, bridge.versionCode());
        assertEquals("1.0", bridge.versionName());
    }
}
