/*
 * Tests the SDK's beacon work through AltBeacon's real BeaconService, which AndroidHost binds and
 * whose started intents it delivers. It covers start() handing the config's scan periods, parser
 * and region to BeaconManager, and Bluetooth errors. It also covers entering and leaving the
 * region, ranging results on the main thread, the ScanedBeaconManager cache, and pulse
 * notifications going to listeners or posted to Android. Beacons come from ProximityTestBase's
 * inTheAir list, which a test may change between looper runs; time passes through AndroidHost.run
 * and await.
 */
package com.caldenex.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.caldenex.beacon.test.DetectEvent;
import com.caldenex.beacon.test.EnterRegionEvent;
import com.caldenex.beacon.test.ExitRegionEvent;
import com.caldenex.mall.ctfhoko.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.Region;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/** Monitoring, ranging and pulse notifications, through AltBeacon's real BeaconService. */
public class MonitoringTest extends ProximityTestBase {

    @Test
    public void startHandsTheConfigToBeaconManagerAndStopEndsMonitoring() throws Exception {
        // Four distinct values, so each assertion below can only match its own setting.
        config.setForegroundScanPeriod(700);
        config.setForegroundBetweenScanPeriod(2000);
        config.setBackgroundScanPeriod(900);
        config.setBackgroundBetweenScanPeriod(4000);
        ProximityManager manager = start();
        // Half a second of looper time lets the bound service take the settings and begin
        // monitoring.
        AndroidHost.run(app, 500);

        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        assertTrue(beaconManager.getBeaconParsers().contains(config.mBeaconParsers.get(0)));
        // The scan periods are read from BeaconManager's fields by reflection.
        assertEquals(700L, (long) ReflectionHelpers.getField(beaconManager, "foregroundScanPeriod"));
        assertEquals(2000L, (long) ReflectionHelpers.getField(beaconManager, "foregroundBetweenScanPeriod"));
        assertEquals(900L, (long) ReflectionHelpers.getField(beaconManager, "backgroundScanPeriod"));
        assertEquals(4000L, (long) ReflectionHelpers.getField(beaconManager, "backgroundBetweenScanPeriod"));
        // Exactly one region is monitored: the config's UUID with major and minor null, so it
        // matches any beacon of that UUID.
        assertEquals(Collections.singletonList(new Region("bootstrap region",
                Identifier.parse(UUID), null, null)),
                new ArrayList<>(beaconManager.getMonitoredRegions()));

        manager.stop();
        AndroidHost.run(app, 500);
        // After stop() and half a second of looper time, no region is monitored.
        assertTrue(beaconManager.getMonitoredRegions().isEmpty());
    }

    @Test
    public void bluetoothOffOrMissingIsReported() throws Exception {
        // Bluetooth is never enabled here, so the adapter is present but off.
        ProximityManager manager = ProximityManager.sharedInstance().setup(app, config);
        try {
            manager.start();
            fail("Bluetooth is off");
        } catch (BluetoothDisabledException expected) {
        }
        // With no adapter at all, start() reports the other exception; this case needs the adapter
        // removed, so it runs second.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        try {
            manager.start();
            fail("no Bluetooth adapter");
        } catch (BluetoothNotSupportException expected) {
        }
    }

    @Test
    public void enteringStartsRangingAndLeavingStopsIt() throws Exception {
        inTheAir = Arrays.asList(beacon(1, -60));
        start();
        // Ten seconds of looper time give exactly one enter event and ranging of one region.
        AndroidHost.run(app, 10000);
        assertEquals(1, eventsOf(EnterRegionEvent.class).size());
        assertEquals(1, BeaconManager.getInstanceForApplication(app).getRangedRegions().size());

        Thread.sleep(200); // the SDK times the stay by the wall clock
        inTheAir = Collections.emptyList();
        // Fifteen seconds with nothing in the air let the exit be reported and ranging end.
        AndroidHost.run(app, 15000);
        List<ExitRegionEvent> exits = eventsOf(ExitRegionEvent.class);
        assertEquals(1, exits.size());
        // The stay must cover at least the 200 ms wall-clock sleep above.
        assertTrue(exits.get(0).getDuration() >= 200);
        assertTrue(exits.get(0).getDescription().startsWith("Exit region: "));
        assertTrue(BeaconManager.getInstanceForApplication(app).getRangedRegions().isEmpty());
    }

    @Test
    public void rangingResultIsLoggedAndReachesListenersOnTheMainThread() throws Exception {
        // The weaker beacon is listed first in the air.
        inTheAir = Arrays.asList(beacon(2, -80), beacon(1, -55));
        List<Boolean> onMainThread = new ArrayList<>();
        ProximityManager manager = start();
        // Registered after start(); it records, for each non-empty result, whether it ran on the
        // main looper.
        manager.registerRangeNotifier((beacons, region) -> {
            if (!beacons.isEmpty()) {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });

        assertTrue(AndroidHost.await(app, () -> !onMainThread.isEmpty()));
        assertTrue(onMainThread.get(0));
        DetectEvent detect = eventsOf(DetectEvent.class).stream()
                .filter(e -> e.getBeacons().length == 2).findFirst().get();
        // The description of the pass that saw both beacons lists them as logged by the SDK.
        assertEquals("<1, 1>,<1, 2>", detect.getDescription());
    }

    @Test
    public void cacheKeepsOneEntryPerBeaconAndDropsStaleOnes() throws Exception {
        // Timer threads alive beforehand are recorded, so that only those started later are
        // counted.
        Set<Thread> timersBefore = newTimerThreads(Collections.emptySet());
        ScanedBeaconManager cache = new ScanedBeaconManager(300);
        cache.add(beacon(1, -60));
        // The same beacon with another RSSI replaces its entry, so two beacons give a size of 2.
        cache.add(beacon(1, -70));
        cache.add(beacon(2, -60));
        assertEquals(2, cache.size());

        // Polls every 50 ms for up to 5 s until the stale entries are gone.
        for (int waited = 0; waited < 5000 && !cache.isEmpty(); waited += 50) {
            Thread.sleep(50);
        }
        assertTrue(cache.isEmpty());

        cache.add(beacon(3, -60)); // refilled before the cleaner's next run: it starts again
        // Waits up to one second for any extra timer thread to end, then requires exactly one new
        // one.
        for (int waited = 0; waited < 1000 && newTimerThreads(timersBefore).size() > 1; waited += 50) {
            Thread.sleep(50);
        }
        assertEquals(1, newTimerThreads(timersBefore).size()); // no earlier cleaner timer left running
    }

    /**
     * Returns the threads named with java.util.Timer's default "Timer-" prefix that are not in
     * known.
     */
    private static Set<Thread> newTimerThreads(Set<Thread> known) {
        Set<Thread> timers = new HashSet<>(Thread.getAllStackTraces().keySet());
        timers.removeIf(thread -> known.contains(thread) || !thread.getName().startsWith("Timer-"));
        return timers;
    }

    @Test
    public void pulseNotificationsReachTheAddedListeners() throws Exception {
        // Three beacons, of which two notifications are expected, m-100 and m-200.
        inTheAir = Arrays.asList(beacon(1, -55), beacon(2, -70), beacon(9, -60));
        List<Notification> received = Collections.synchronizedList(new ArrayList<>());
        // With a listener added, the notifications go to it, and the end of the test checks that
        // none was posted to Android.
        NotificationCenter.addListener((notifications, error) -> received.addAll(Arrays.asList(notifications)));
        start();

        assertTrue(AndroidHost.await(app, () -> received.size() >= 2));
        // Authentication comes first: it is the first request the stub recorded.
        assertEquals("POST /auth/access-token", server.received.get(0));
        assertTrue(server.received.contains("POST /pulse"));
        List<String> mids = new ArrayList<>();
        for (Notification notification : received.subList(0, 2)) {
            mids.add(notification.mid);
        }
        // Sorted, since the two may arrive in either order.
        Collections.sort(mids);
        assertEquals(Arrays.asList("m-100", "m-200"), mids);
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void pulseWithoutListenersPostsAndroidNotifications() throws Exception {
        // No listener is added here, so the pulse result is posted as an Android notification.
        inTheAir = Arrays.asList(beacon(1, -55));
        start();
        NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        assertTrue(AndroidHost.await(app, () -> !shadowOf(notificationManager).getAllNotifications().isEmpty()));
        android.app.Notification posted = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals(android.R.drawable.ic_dialog_info, posted.getSmallIcon().getResId());
        assertEquals("Welcome to the mall", shadowOf(posted).getContentTitle());
        Intent[] intents = shadowOf(posted.contentIntent).getSavedIntents();
        // The last saved intent is the activity that the notification opens, with the SDK's
        // Notification as its extra.
        Intent target = intents[intents.length - 1];
        assertEquals(MainActivity.class.getName(), target.getComponent().getClassName());
        Notification carried = target.getParcelableExtra(NotificationCenter.NOTIFICTION_KEY);
        assertEquals("Welcome to the mall", carried.alert);
        assertEquals("m-100", carried.mid);
    }
}
