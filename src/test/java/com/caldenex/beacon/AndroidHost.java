package com.caldenex.beacon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import com.caldenex.beacon.test.EventManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.altbeacon.beacon.BeaconIntentProcessor;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.BeaconService;
import org.altbeacon.beacon.service.MonitoringStatus;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the part of Android's work that Robolectric leaves to its caller, for the tests and the
 * example: binds AltBeacon's BeaconService, hands the intents that it starts to
 * BeaconIntentProcessor, and runs the main looper while the HTTP threads answer.
 */
final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * The SDK's and AltBeacon's singletons outlive a test in one sandbox; a new application needs
     * new ones.
     */
    static void resetSingletons() {
        ReflectionHelpers.setStaticField(ProximityManager.class, "_sharedInstance", null);
        ReflectionHelpers.setStaticField(NotificationCenter.class, "_singleton", null);
        ReflectionHelpers.setStaticField(NotificationCenter.class, "mListensers", new ArrayList<NotificationListener>());
        ReflectionHelpers.setStaticField(EventManager.class, "_EventManager", null);
        ReflectionHelpers.setStaticField(BeaconManager.class, "client", null);
        ReflectionHelpers.setStaticField(MonitoringStatus.class, "sInstance", null);
        BeaconManager.setBeaconSimulator(null);
        BeaconManager.setDistanceModelUpdateUrl(null);
    }

    static void enableBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * Android would bind AltBeacon's real BeaconService; Robolectric answers bindService with a
     * null binder unless told which one to hand out.
     */
    static void bindBeaconService(Application app) {
        Intent intent = new Intent(app, BeaconService.class);
        BeaconService service = Robolectric.buildService(BeaconService.class, intent).create().get();
        // With a simulator, AltBeacon 2.9.2 runs getApplicationInfo().flags &= FLAG_DEBUGGABLE. On
        // Android that changes the service process's own copy; under Robolectric it would wipe the
        // package manager's record (FLAG_INSTALLED too), so the service gets its own copy here.
        ApplicationInfo own = new ApplicationInfo(app.getApplicationInfo());
        ReflectionHelpers.setField(service, "mBase", new ContextWrapper(app.getBaseContext()) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                return own;
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BeaconService.class), service.onBind(intent));
    }

    /** Runs the main looper for the given time, in steps, handing over what BeaconService starts. */
    static void run(Application app, long millis) {
        for (long ran = 0; ran < millis; ran += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            deliverStartedServices(app);
        }
    }

    /**
     * Runs the main looper, 100 ms of its clock for every 10 ms of real time that the HTTP threads
     * get, until the condition holds; false after a thousand steps.
     */
    static boolean await(Application app, BooleanSupplier condition) throws InterruptedException {
        for (int step = 0; step < 1000; step++) {
            run(app, 100);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Robolectric only records startService; Android would run BeaconIntentProcessor. */
    private static void deliverStartedServices(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (BeaconIntentProcessor.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(BeaconIntentProcessor.class, intent).create().handleIntent();
            }
        }
    }
}
