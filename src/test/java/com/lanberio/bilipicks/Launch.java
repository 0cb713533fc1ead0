/*
 * The start: opens the app under Robolectric as a TV launcher does, through the manifest's
 * LEANBACK_LAUNCHER activity, with the system property url as the "url" extra when it is given, and
 * prints the page that the WebView loaded and its user agent.
 */
package com.lanberio.bilipicks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> start(String url) throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER).setPackage(app.getPackageName());
        final String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        intent.setClassName(app, name);
        if (url != null) intent.putExtra("url", url);
        return Robolectric.buildActivity((Class<MainActivity>) Class.forName(name), intent).setup();
    }

    @Test
    public void main() throws Exception {
        final MainActivity activity = start(System.getProperty("url")).get();
        System.out.println(shadowOf(activity.web).getLastLoadedUrl());
        System.out.println(activity.web.getSettings().getUserAgentString());
    }
}
