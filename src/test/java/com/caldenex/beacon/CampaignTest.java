/*
 * Tests campaign lookups through ProximityManager against the stub server. Shake is tried with the
 * cached beacons, with an explicit empty beacon array under both configs, and as triggered by
 * ShakingDetector on a simulated accelerometer; campaigns are also fetched by push message id.
 * Answers records each consumer call as a campaigns/error pair in call order, and the tests wait
 * on its size through AndroidHost.await. The last test also checks that each campaign keeps its
 * type through a Parcel and that the subclass follows the type that the server sent.
 */
package com.caldenex.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Parcel;

import com.caldenex.beacon.campaign.CampaignBase;
import com.caldenex.beacon.campaign.CustomCampaign;
import com.caldenex.beacon.campaign.PictureCampaign;
import com.caldenex.beacon.campaign.VideoCampaign;
import com.caldenex.beacon.campaign.WebSiteCampaign;
import com.caldenex.beacon.test.DetectEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Shake for campaigns and a push message's campaign. */
public class CampaignTest extends ProximityTestBase {

    /** What a CampaignConsumer got: one call's campaigns and error. */
    static class Answers implements ProximityManager.CampaignConsumer {
        /**
         * Each entry is {campaigns, error} for one call; index 0 is the first call.
         */
        final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onGetCampaign(CampaignBase[] messages, Throwable error) {
            calls.add(new Object[] {messages, error});
        }

        CampaignBase[] campaigns(int call) {
            return (CampaignBase[]) calls.get(call)[0];
        }

        Throwable error(int call) {
            return (Throwable) calls.get(call)[1];
        }

        /**
         * Lists one call's campaign ids in order; a call whose campaigns are null cannot be listed
         * this way.
         */
        List<String> ids(int call) {
            List<String> ids = new ArrayList<>();
            for (CampaignBase campaign : campaigns(call)) {
                ids.add(campaign.id);
            }
            return ids;
        }
    }

    private final Answers answers = new Answers();

    @Test
    public void shakeSendsTheCachedBeaconsNearestFirst() throws Exception {
        // The farther beacon (-85) is listed first, so the nearest-first order of the shake has to
        // come from the SDK, not from the simulator's list.
        inTheAir = Arrays.asList(beacon(2, -85), beacon(1, -55));
        ProximityManager manager = start();
        // Waits for a ranging pass that saw both beacons, so the cache holds both before the
        // shake.
        assertTrue(AndroidHost.await(app, () -> eventsOf(DetectEvent.class).stream()
                .anyMatch(detect -> detect.getBeacons().length == 2)));

        manager.shake(answers);

        assertTrue(AndroidHost.await(app, () -> !answers.calls.isEmpty()));
        // the stub answers in the order of the beacons: minor 1's campaigns, then minor 2's
        assertEquals(Arrays.asList("c-1", "c-4", "c-2", "c-3"), answers.ids(0));
        assertNull(answers.error(0));
    }

    @Test
    public void shakeWithoutBeaconsIsAnErrorInDebugModeOnly() {
        ProximityManager manager = ProximityManager.sharedInstance().setup(app, config);
        // An empty beacon array is answered at once, without a request, which is why error(0) can
        // be read with no wait.
        manager.shake(new Beacon[0], answers);
        assertEquals("no sign resources", answers.error(0).getMessage());

        // setup() on the shared instance swaps the config, so the same manager now runs with the
        // last argument true and answers with neither campaigns nor error.
        ProximityManager.sharedInstance().setup(app, new ProximityConfig(server.getUrl(), KEY, SECRET, UUID, true));
        manager.shake(new Beacon[0], answers);
        assertNull(answers.campaigns(1));
        assertNull(answers.error(1));
    }

    @Test
    public void shakingThePhoneSendsTheNextRangingResultOnce() throws Exception {
        inTheAir = Arrays.asList(beacon(2, -60));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer must be added to the shadow SensorManager, otherwise start() finds no
        // sensor and returns false.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ShakingDetector detector = new ShakingDetector(app, new ShakingListener(answers));
        assertTrue(detector.start());
        start();
        assertTrue(AndroidHost.await(app, () -> !eventsOf(DetectEvent.class).isEmpty()));

        // Worked value: sqrt(25² + 20² + 9.8²) ≈ 33.5 m/s², divided by 9.81 gives about 3.4 g,
        // above the 2.5 g threshold, so one shake fires.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {25f, 20f, 9.8f}).setTimestamp(1).build());
        assertTrue(AndroidHost.await(app, () -> !answers.calls.isEmpty()));
        int detected = eventsOf(DetectEvent.class).size();
        // Ten more seconds of ranging show that the single shake gives one answer and one POST
        // /shake, while detect events keep coming.
        AndroidHost.run(app, 10000);

        assertEquals(Arrays.asList("c-2", "c-3"), answers.ids(0));
        assertEquals(1, answers.calls.size());
        assertEquals(1, Collections.frequency(server.received, "POST /shake"));
        assertTrue(eventsOf(DetectEvent.class).size() > detected);
        detector.stop();
    }

    @Test
    public void pushMessageCampaignIsOfTheClassItsTypeNames() throws Exception {
        ProximityManager manager = ProximityManager.sharedInstance().setup(app, config);
        // One of these ids is expected to be unknown to the stub and answered with a 404 error.
        String[] mids = {"m-100", "m-200", "m-300", "m-400", "m-500", "m-999"};
        for (String mid : mids) {
            manager.getCampaignMessage(mid, answers);
        }
        // Queued last, yet it is call 0: an empty id is refused at once with no request, while the
        // others wait for HTTP answers.
        manager.getCampaignMessage("", answers);

        assertTrue(AndroidHost.await(app, () -> answers.calls.size() == mids.length + 1));
        assertEquals("message id is missing", answers.error(0).getMessage());
        List<Class<?>> classes = new ArrayList<>();
        int unknown = 0;
        for (int call = 1; call < answers.calls.size(); call++) {
            if (answers.campaigns(call) == null) {
                // The 404 shows up in the error text because a status that is not 2xx becomes an
                // IOException naming that status.
                assertTrue(answers.error(call).getMessage().contains("404"));
                unknown++;
                continue;
            }
            CampaignBase campaign = answers.campaigns(call)[0];
            classes.add(campaign.getClass());
            // The Parcel is written, rewound to position 0, and read back through CREATOR, which
            // must rebuild the same type.
            Parcel parcel = Parcel.obtain(); // as in an intent's extra
            campaign.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            assertEquals(campaign.type, CampaignBase.CREATOR.createFromParcel(parcel).type);
            if ("m-100".equals(campaign.mid)) {
                assertEquals("Spring collection", campaign.name);
                assertEquals(1772323200000L, campaign.getValidFrom().getTime());
                assertEquals(1803859199000L, campaign.getValidTo().getTime());
            }
        }
        // Sorted by simple name so the comparison does not depend on the order in which the HTTP
        // answers came back; the five known ids give one campaign of each class.
        Collections.sort(classes, (a, b) -> a.getSimpleName().compareTo(b.getSimpleName()));
        assertEquals(Arrays.asList(CampaignBase.class, CustomCampaign.class, PictureCampaign.class,
                VideoCampaign.class, WebSiteCampaign.class), classes);
        assertEquals(1, unknown);
    }
}
