/*
 * A beacon event built from an array whose description is always empty instead of BeaconEvent's
 * pairs.
 */
package com.caldenex.beacon.test;

import org.altbeacon.beacon.Beacon;

public class PulseEvent extends BeaconEvent {

    public PulseEvent(Beacon[] beacons) {
        super(beacons);
    }

    @Override
    public String getDescription() {
        return "";
    }
}
