/*
 * A beacon event built from a collection of detected beacons; it uses BeaconEvent's description.
 */
package com.caldenex.beacon.test;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;

public class DetectEvent extends BeaconEvent {

    public DetectEvent(Collection<Beacon> beacons) {
        super(beacons);
    }

}
