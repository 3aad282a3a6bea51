package com.caldenex.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.caldenex.beacon.test.DetectEvent;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.Test;

/** The web bridge. */
public class BeaconWebViewClientTest extends ProximityTestBase {

    /**
     * The first %s is the asked name and the second the JSON value, for example a quoted URL for
     * getServerUrl.
     */
    private static final String RESPONSE = "javascript:caibeaconBridgeService.response(\"%s\", null, %s)";

    private String ask(WebView view, BeaconWebViewClient client, String url) {
        assertTrue(client.shouldOverrideUrlLoading(view, url));
        return shadowOf(view).getLastLoadedUrl();
    }

    @Test
    public void bridgeAnswersServerUrlTokenAndAroundBeaconsAndLoadsOtherUrls() throws Exception {
        ProximityManager manager = start();
        WebView view = new WebView(app);
        BeaconWebViewClient client = new BeaconWebViewClient();
        view.setWebViewClient(client);
        // Before any beacon has been ranged, the answer's value is null.
        assertEquals(String.format(RESPONSE, "getAroundBeacons", "null"),
                ask(view, client, "caibeacon://getAroundBeacons"));

        inTheAir = Arrays.asList(beacon(1, -55));
        // The token exists only after authentication, which the beacon in the air brings about.
        assertTrue(AndroidHost.await(app, () -> manager.getCurrentApiClient().getAccessToken() != null));
        assertEquals(String.format(RESPONSE, "getServerUrl", "\"" + server.getUrl() + "\""),
                ask(view, client, "caibeacon://getServerUrl"));
        view.loadUrl("https://other.example/page.html");
        // With another host's page loaded the client answers nothing, so the last loaded URL is
        // still that page.
        assertEquals("https://other.example/page.html", ask(view, client, "caibeacon://getAccessToken"));
        view.loadUrl(server.getUrl() + "/page.html"); // the token goes to the server's pages alone
        assertEquals(String.format(RESPONSE, "getAccessToken", "\"" + manager.getCurrentApiClient().getAccessToken() + "\""),
                ask(view, client, "caibeacon://getAccessToken"));
        String around = ask(view, client, "caibeacon://getAroundBeacons");
        String prefix = String.format(RESPONSE, "getAroundBeacons", "");
        // Formatted with an empty value, the prefix ends in ", )"; without its last character it
        // is everything before the JSON array. The answer's last character is the closing
        // parenthesis, so the substring below is just the array, expected to hold the one beacon
        // in the air.
        assertTrue(around.startsWith(prefix.substring(0, prefix.length() - 1)));
        assertEquals(1, JsonParser.parseString(around.substring(prefix.length() - 1, around.length() - 1))
                .getAsJsonArray().size());
        assertEquals("https://localhost/index.html", ask(view, client, "https://localhost/index.html"));

        client.destroy();
        // After destroy(), the SDK's own ranging must go on producing detect events.
        int detected = eventsOf(DetectEvent.class).size();
        AndroidHost.run(app, 10000); // a notifier left registered would now meet its emptied cache
        assertTrue(eventsOf(DetectEvent.class).size() > detected);
    }
}
