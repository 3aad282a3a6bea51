/*
 * Robolectric test that launching MainActivity loads the launch page into the Cordova WebView and
 * that the app's bundled www assets contain index.html.
 */
package com.caldenex.mall.ctfhoko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchLoadsConfiguredLaunchPageIntoCordovaWebView() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // CordovaActivity gives its WebView the id 100
        WebView webView = activity.findViewById(100);
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(Arrays.asList(activity.getAssets().list("www")).contains("index.html"));
    }
}
