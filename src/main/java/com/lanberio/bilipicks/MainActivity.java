/*
 * Runs the remote TV page full screen in a WebView and routes remote-control keys to it. onCreate
 * sets up the view, exposes AppBridge to the page as BiliPicksApp, and loads HOME or an allowed
 * "url" extra. dispatchKeyEvent asks the page's tvKey function about each mapped key, and
 * KeyResult acts on the answer. Updates run on a separate Updater thread and report back through
 * updateState, which moves to the UI thread and calls the page's tvUpdateState.
 */
package com.lanberio.bilipicks;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class MainActivity extends Activity {
    static final String SITE_HOST = "tvpicks.example";
    static final String HOME = "https://" + SITE_HOST + "/bili/tv.html";
    static final int SYNTH_SCAN = 0xB1B1; //pressKey 合成事件的扫描码, 用来认出自己发的键

    /**
     * Static handle to the live activity, so InstallReceiver can report install errors without a
     * reference of its own.
     */
    static MainActivity current;

    FrameLayout root;
    WebView web;
    String startUrl = HOME;
    /**
     * Set when the main document fails to load; while true, keys never reach the page, and only OK
     * (reload startUrl) and back (finish) act.
     */
    boolean offline;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        current = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WebView.setWebContentsDebuggingEnabled(true);

        root = new FrameLayout(this);
        root.setBackgroundColor(0xFF0B1220);
        web = new WebView(this);
        web.setBackgroundColor(0xFF0B1220);
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        web.requestFocus();

        final WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        // The version code goes after the UA's trailing slash, so every request names the app
        // build, e.g. "BiliPicksTV/12" for version 12.
        ws.setUserAgentString(UA + versionCode());
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(false);
        ws.setTextZoom(100);

        web.setWebViewClient(new Client(this));
        web.setWebChromeClient(new Chrome());
        web.addJavascriptInterface(new AppBridge(this), "BiliPicksApp");

        // The extra replaces HOME only when allowed accepts its host; anything else is ignored.
        final String extra = getIntent().getStringExtra("url");
        if (extra != null && allowed(Uri.parse(extra))) startUrl = extra;
        web.loadUrl(startUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String url = intent.getStringExtra("url");
        if (url != null && allowed(Uri.parse(url))) {
            startUrl = url;
            offline = false;
            web.loadUrl(url);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        web.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
    }

    @Override
    protected void onDestroy() {
        if (current == this) current = null;
        // The WebView is detached and destroyed, and the field is then nulled, so any Js posted
        // after this point sees null and skips its script.
        root.removeView(web);
        web.destroy();
        web = null;
        super.onDestroy();
    }

    //遥控器按键先交给网页的 tvKey 处理, 网页没接再按默认方式处理
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getScanCode() == SYNTH_SCAN) return true; //自己合成的键不再处理
        final String name = keyName(event.getKeyCode());
        if (name == null) return super.dispatchKeyEvent(event);
        // Up events of mapped keys never reach the page here, because KeyResult builds its own up
        // event for keys the page passes back.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true; //抬起事件吃掉
        // Arrows and media keys still auto-repeat while held, e.g. holding right keeps moving, but
        // a held OK fires once.
        if (event.getRepeatCount() > 0 && (name.equals("ok") || name.equals("back") || name.equals("menu"))) return true; //点选/返回/弹窗不能连按
        if (offline) {
            if (name.equals("ok")) {
                offline = false;
                web.loadUrl(startUrl);
            } else if (name.equals("back")) finish();
            return true;
        }
        // The name comes only from keyName's fixed set of lowercase words, so it can sit inside
        // the quotes. The script yields 'none' when the page has no tvKey. Its answer arrives
        // later in KeyResult, so the event is consumed now either way.
        web.evaluateJavascript("window.tvKey ? tvKey('" + name + "') : 'none'", new KeyResult(this, name, event));
        return true;
    }

    /**
     * Sends a down/up pair straight to the WebView, not through the activity's dispatchKeyEvent.
     * The up event is stamped 30 ms after the down.
     */
    void pressKey(int keyCode) {
        final long now = SystemClock.uptimeMillis();
        web.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, SYNTH_SCAN));
        web.dispatchKeyEvent(new KeyEvent(now, now + 30, KeyEvent.ACTION_UP, keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, SYNTH_SCAN));
    }

    static boolean allowed(Uri url) {
        final String host = url.getHost();
        if (host == null) return false;
        if (host.equals(SITE_HOST) || host.endsWith("." + SITE_HOST)) return true;
        return "http".equals(url.getScheme()) && ipv4(host) && (host.startsWith("192.168.") || host.startsWith("10."));
    }

    /**
     * Needs four dot-separated groups of one to three digits, each at most 255. Limit -1 keeps
     * empty groups, so "10.0.0." splits into four parts with an empty last one and fails.
     */
    private static boolean ipv4(String host) {
        final String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String p : parts) {
            if (p.isEmpty() || p.length() > 3) return false;
            for (int i = 0; i < p.length(); i++) {
                if (p.charAt(i) < '0' || p.charAt(i) > '9') return false;
            }
            if (Integer.parseInt(p) > 255) return false;
        }
        return true;
    }

    /**
     * Several codes share one name, so enter and numpad enter act like the D-pad centre; null
     * leaves the key to Android.
     */
    static String keyName(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "right";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER: return "ok";
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE: return "back";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "prev";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "playpause";
            case KeyEvent.KEYCODE_MENU: return "menu";
            default: return null;
        }
    }

    /**
     * evaluateJavascript hands back a JSON-encoded result, so a page returning exit arrives as
     * "\"exit\"" with the quotes, and undefined arrives as "null".
     */
    static class KeyResult implements ValueCallback<String> {
        final MainActivity activity;
        final String key;
        final KeyEvent event;

        KeyResult(MainActivity activity, String key, KeyEvent event) {
            this.activity = activity;
            this.key = key;
            this.event = event;
        }

        @Override
        public void onReceiveValue(String result) {
            final String value = String.valueOf(result);
            // unhandled means the page did not take the key: tvKey was missing ("none"), or it
            // returned nothing ("null", and a null callback value through String.valueOf).
            final boolean unhandled = "\"none\"".equals(value) || "null".equals(value);
            if ("\"exit\"".equals(value)) {
                activity.finish();
            } else if ("\"space\"".equals(value)) {
                activity.pressKey(KeyEvent.KEYCODE_SPACE);
            } else if ("\"seek+\"".equals(value)) {
                activity.pressKey(KeyEvent.KEYCODE_DPAD_RIGHT);
            } else if ("\"seek-\"".equals(value)) {
                activity.pressKey(KeyEvent.KEYCODE_DPAD_LEFT);
            } else if (unhandled && "back".equals(key)) {
                // An unhandled back goes through WebView history first and closes the activity
                // only from the first page.
                if (activity.web.canGoBack()) activity.web.goBack();
                else activity.finish();
            } else if (unhandled) {
                activity.web.dispatchKeyEvent(event); //没吃就原样回给网页, 浏览器自己的焦点导航照常
                // The real up event was swallowed in dispatchKeyEvent, so a matching up is built
                // from the stored down event.
                activity.web.dispatchKeyEvent(KeyEvent.changeAction(event, KeyEvent.ACTION_UP));
            }
        }
    }

    /**
     * Returns 0 when the lookup fails, so in that case any manifest versionCode above 0 counts as
     * newer in Updater.
     */
    int versionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    String versionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    //state: 更新按钮的状态, msg: 附带的文字(版本号或者原因)
    void updateState(String state, String msg) {
        // Called from the update thread too, so the script is posted to the UI thread.
        // JSONObject.quote turns both strings into JS string literals, e.g. ("download","45")
        // becomes tvUpdateState("download","45"). The && guard does nothing if the page lacks the
        // function.
        runOnUiThread(new Js(this, "window.tvUpdateState && tvUpdateState(" + JSONObject.quote(state) + "," + JSONObject.quote(msg) + ")"));
    }

    //跳到"安装未知应用"的授权页, 找不到就退到安全设置
    void openInstallPermissionSettings() {
        final Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            } catch (ActivityNotFoundException e2) {
                // Reached only when neither settings screen exists on the device.
                updateState("error", "这台设备找不到「允许安装未知应用」的设置，只能用 U 盘或 adb 装新版");
            }
        }
    }

    /**
     * Runs one script on the UI thread, and skips it if onDestroy has nulled web between posting
     * and running.
     */
    static class Js implements Runnable {
        final MainActivity activity;
        final String code;

        Js(MainActivity activity, String code) {
            this.activity = activity;
            this.code = code;
        }

        @Override
        public void run() {
            if (activity.web != null) activity.web.evaluateJavascript(code, null);
        }
    }

    static class AppBridge {
        final MainActivity activity;

        AppBridge(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public int versionCode() {
            return activity.versionCode();
        }

        @JavascriptInterface
        public String versionName() {
            return activity.versionName();
        }

        @JavascriptInterface
        public void update() {
            // The static flag allows one update at a time. It is set here before the thread starts
            // and cleared only in Updater.run's finally.
            if (Updater.running) return;
            Updater.running = true;
            new Thread(new Updater(activity), "bilipicks-update").start();
        }
    }

    static class Client extends WebViewClient {
        final MainActivity activity;

        Client(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return request.isForMainFrame() && !allowed(request.getUrl());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failures of subresources or frames leave the page alone; only a failed main document
            // switches to the offline page.
            if (!request.isForMainFrame()) return;
            activity.offline = true;
            view.loadDataWithBaseURL(null, "<html><body style='margin:0;background:#0b1220;color:#c3cede;font:28px sans-serif;display:flex;flex-direction:column;align-items:center;justify-content:center;height:100vh'><b style='font-size:40px;color:#fff;margin-bottom:20px'>连不上网</b>检查一下投影仪的网络，然后按 OK 重试</body></html>", "text/html", "utf-8", null);
        }
    }

    static class Chrome extends WebChromeClient {
        //默认视频封面换成 1x1 的透明图
        @Override
        public Bitmap getDefaultVideoPoster() {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    /**
     * Desktop-style user agent; onCreate appends the version code after the final slash.
     */
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.158 Safari/537.36 BiliPicksTV/";
}
