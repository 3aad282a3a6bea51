/*
 * Runs the SDK end to end as an app would, under Robolectric against a ProximityStubServer, and
 * prints each event, posted notification and answer. The order matters: singletons are cleared
 * first, and the beacon simulator, Bluetooth and the bound BeaconService are in place before
 * setup() and start(). Each step then waits through AndroidHost.await, which runs the main looper
 * so that answers from the HTTP threads get delivered. The message id of the last posted
 * notification feeds getCampaignMessage. The shake and campaign callbacks share a one-element flag
 * array that the waits poll.
 */
package com.caldenex.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.caldenex.beacon.campaign.CampaignBase;
import com.caldenex.beacon.model.CustomerInfo;
import com.caldenex.beacon.test.EventManager;

import java.util.Arrays;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import proximitystub.ProximityStubServer;

/**
 * The SDK's example: does what an app does, against the stub server, under Robolectric, and prints
 * what comes back. Run by the README's example command, not by the test command.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // Singletons left by an earlier run in the same sandbox would keep the old application and
        // listeners, so they are cleared before anything is built.
        AndroidHost.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        ProximityStubServer server = new ProximityStubServer(0, ProximityStubServer.DATA_FILE);
        ProximityConfig config = new ProximityConfig(server.getUrl(), "mall-demo-key", "mall-demo-secret",
                "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", false);
        // The delegate decides what the posted Android notifications open; the loop below prints
        // that target activity from each one's content intent.
        config.setNotificationBuilderDelegate(ProximityTestBase.OPEN_MAIN_ACTIVITY);
        EventManager.getInstance().attachListener(event ->
                System.out.println("event " + event.getClass().getSimpleName() + ": " + event.getDescription()));

        // Two beacons of the config's UUID in the air, fed through AltBeacon's own BeaconService.
        BeaconManager.setBeaconSimulator(() -> Arrays.asList(ProximityTestBase.beacon(1, -55), ProximityTestBase.beacon(2, -75)));
        // Bluetooth must be on before start(), which otherwise throws BluetoothDisabledException,
        // and the service is bound so that BeaconManager gets a real binder rather than
        // Robolectric's null one.
        AndroidHost.enableBluetooth();
        AndroidHost.bindBeaconService(app);
        ProximityManager manager = ProximityManager.sharedInstance().setup(app, config);
        manager.start();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // await returns false after a thousand steps and that result is ignored here, so the loop
        // then prints whatever notifications did arrive.
        AndroidHost.await(app, () -> shadowOf(notifications).getAllNotifications().size() >= 2);
        String mid = null;
        for (android.app.Notification posted : shadowOf(notifications).getAllNotifications()) {
            // A PendingIntent can hold a stack of intents; the last one is the activity that the
            // notification opens, and it carries the SDK's Notification under NOTIFICTION_KEY.
            Intent[] intents = shadowOf(posted.contentIntent).getSavedIntents();
            Notification carried = intents[intents.length - 1].getParcelableExtra(NotificationCenter.NOTIFICTION_KEY);
            System.out.println("Android notification posted: \"" + shadowOf(posted).getContentTitle()
                    + "\", opens " + intents[intents.length - 1].getComponent().getShortClassName()
                    + " with message id " + carried.mid);
            // mid ends as the id of the last notification listed; with no notification it stays
            // null for getCampaignMessage below.
            mid = carried.mid;
        }

        // An array, because the lambdas may only capture effectively final locals; await reads the
        // value after each looper step.
        final boolean[] answered = new boolean[1];
        // Without a beacon argument, shake sends the beacons that ranging has cached.
        manager.shake((campaigns, error) -> {
            System.out.println("shake: " + describe(campaigns) + (error == null ? "" : ", error " + error));
            answered[0] = true;
        });
        AndroidHost.await(app, () -> answered[0]);

        // The flag is reset so that the next wait holds out for the campaign answer instead of
        // seeing the shake's.
        answered[0] = false;
        manager.getCampaignMessage(mid, (campaigns, error) -> {
            System.out.println("campaign of message " + (campaigns == null ? "none" : campaigns[0].mid) + ": "
                    + describe(campaigns) + (error == null ? "" : ", error " + error));
            answered[0] = true;
        });
        AndroidHost.await(app, () -> answered[0]);

        CustomerInfo customer = new CustomerInfo();
        customer.customerID = "cust-1001";
        customer.email = "ann@example.com";
        customer.name = "Ann";
        manager.updateCustomerInfo(customer);
        manager.updateDevicePushToken("example-push-token");
        // Both updates are sent on HTTP threads, so the wait lasts until the stub has recorded a
        // customer and a device token.
        AndroidHost.await(app, () -> !server.customers.isEmpty() && !server.deviceTokens.isEmpty());

        WebView view = new WebView(app);
        BeaconWebViewClient bridge = new BeaconWebViewClient();
        view.setWebViewClient(bridge);
        // Runs the looper for 5000 ms in 100 ms steps, handing on any started services, before the
        // bridge is asked.
        AndroidHost.run(app, 5000);
        for (String ask : new String[] {"getServerUrl", "getAccessToken", "getAroundBeacons"}) {
            // a page of the API server asks (only such a page gets the token); Robolectric's
            // getUrl() reports the last URL loaded, javascript: answers too, so it loads each time
            view.loadUrl(server.getUrl() + "/offers.html");
            // The bridge answers by loading a javascript: URL into the view, which is what
            // getLastLoadedUrl then returns.
            bridge.shouldOverrideUrlLoading(view, "caibeacon://" + ask);
            String loaded = shadowOf(view).getLastLoadedUrl();
            // Long answers are cut: a 300-character URL prints as its first 160 characters
            // followed by "...".
            System.out.println("web bridge " + ask + " -> " + (loaded.length() > 160 ? loaded.substring(0, 160) + "..." : loaded));
        }
        bridge.destroy();
        manager.stop();
        server.stop();
    }

    /**
     * null gives "no campaign"; an empty array gives an empty string; otherwise one bracketed
     * entry per campaign with class, id, name, type and validity, separated by spaces, with the
     * trailing space trimmed.
     */
    private static String describe(CampaignBase[] campaigns) {
        if (campaigns == null) {
            return "no campaign";
        }
        StringBuilder text = new StringBuilder();
        for (CampaignBase campaign : campaigns) {
            text.append(String.format("[%s %s \"%s\" type %d, valid %s to %s] ", campaign.getClass().getSimpleName(),
                    campaign.id, campaign.name, campaign.type, campaign.getValidFrom(), campaign.getValidTo()));
        }
        return text.toString().trim();
    }
}
