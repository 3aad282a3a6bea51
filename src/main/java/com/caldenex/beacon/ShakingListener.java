/*
 * On a shake, registers a notifier that takes the next ranging result and sends its beacons to
 * ProximityManager.shake with the stored consumer.
 */
package com.caldenex.beacon;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class ShakingListener implements ShakingDetector.OnShakeListener {

    public static final String TAG = "ShakingListener";

    private final ProximityManager.CampaignConsumer mCampaignConsumer;

    public ShakingListener(ProximityManager.CampaignConsumer campaignConsumer) {
        super();
        this.mCampaignConsumer = campaignConsumer;
    }

    @Override
    public void onShake() {

        // Registration is by identity, so several shakes before the next ranging result still send
        // one request.
        ProximityManager.sharedInstance().registerRangeNotifier(mBeaconNotifer);
    }

    // handles only the next ranging result after a shake, then unregisters itself
    private final RangeNotifier mBeaconNotifer = new RangeNotifier() {

        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons,
                                            Region region) {
            // Unregistering first keeps later ranging passes from repeating the request;
            // notifiyOthers iterates over a copy of the list, so removing this notifier during the
            // loop is allowed.
            ProximityManager.sharedInstance().unregisterRangeNotifier(
                    this);

            ProximityManager.sharedInstance().shake(
                    beacons.toArray(new Beacon[0]), mCampaignConsumer);
        }
    };
}
