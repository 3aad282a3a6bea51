package com.caldenex.mall.ctfhoko;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: launches MainActivity under Robolectric, the Android host here, and prints the
 * URL that its Cordova WebView loaded. Run by the README's start command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CordovaActivity gives its WebView the id 100
        WebView webView = activity.findViewById(100);
        System.out.println("MainActivity started; its WebView loaded " + shadowOf(webView).getLastLoadedUrl());
    }
}
