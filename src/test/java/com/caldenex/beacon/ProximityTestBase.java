package com.caldenex.beacon;

import android.app.Application;

import com.caldenex.beacon.test.Event;
import com.caldenex.beacon.test.EventManager;
import com.caldenex.mall.ctfhoko.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import proximitystub.ProximityStubServer;

/**
 * What the SDK's tests share: a stub server on a free port, a debug-mode config pointing at it with
 * the data file's key and secret, the events that EventManager logs, and the beacons in the air
 * that AltBeacon's BeaconSimulator hands to its BeaconService.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProximityTestBase {

    static final String UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    static final String KEY = "mall-demo-key";
    static final String SECRET = "mall-demo-secret";

    /** Notifications open the app's MainActivity, with an icon that Android already has. */
    static final NotificationCenter.NotificationBuilderDelegate OPEN_MAIN_ACTIVITY =
            new NotificationCenter.NotificationBuilderDelegate() {
                @Override
                public int getIcon() {
                    return android.R.drawable.ic_dialog_info;
                }

                @Override
                public Class getActivityClass() {
                    return MainActivity.class;
                }
            };

    Application app;
    ProximityStubServer server;
    ProximityConfig config;
    final List<Event> events = new ArrayList<>();
    volatile List<Beacon> inTheAir = Collections.emptyList();

    @Before
    public void setUpHostAndServer() throws Exception {
        AndroidHost.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = new ProximityStubServer(0, ProximityStubServer.DATA_FILE);
        config = new ProximityConfig(server.getUrl(), KEY, SECRET, UUID, false);
        config.setNotificationBuilderDelegate(OPEN_MAIN_ACTIVITY);
        EventManager.getInstance().attachListener(events::add);
        BeaconManager.setBeaconSimulator(() -> inTheAir);
    }

    @After
    public void stopManagerAndServer() {
        ProximityManager.sharedInstance().stop();
        server.stop();
    }

    /** A beacon of the config's UUID, major 1; a stronger signal is nearer. */
    static Beacon beacon(int minor, int rssi) {
        return new Beacon.Builder().setId1(UUID).setId2("1").setId3(String.valueOf(minor))
                .setRssi(rssi).setTxPower(-59).build();
    }

    /** What an app does, with Android's part done by AndroidHost. */
    ProximityManager start() throws Exception {
        AndroidHost.enableBluetooth();
        AndroidHost.bindBeaconService(app);
        ProximityManager manager = ProximityManager.sharedInstance().setup(app, config);
        manager.start();
        return manager;
    }

    <T extends Event> List<T> eventsOf(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Event event : new ArrayList<>(events)) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }
}
