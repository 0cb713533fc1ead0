/*
 * Test-only shadow: Robolectric's ShadowWebView keeps only the last script and no key events that
 * reach the WebView; this one keeps them all.
 */
package com.lanberio.bilipicks;

import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowTvWebView extends ShadowWebView {
    final List<KeyEvent> keys = new ArrayList<>();
    final List<String> scripts = new ArrayList<>();

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event) {
        keys.add(event);
        return true;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}
