/*
 * Turns a set of beacons into a payload of BeaconChallenge entries, one per beacon in input order,
 * with appState fixed at 1.
 */
package com.caldenex.beacon.model;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;

public class ShakeChallenge {
    public int appState;
    public BeaconChallenge[] beacons;

    public ShakeChallenge(Collection<Beacon> beacons) {
        appState = 1;
        // The collection is copied to an array in its iteration order so both constructors can
        // share initWithArray; an empty collection gives an empty beacons array.
        Beacon[] array = new Beacon[beacons.size()];
        array = beacons.toArray(array);
        initWithArray(array);
    }

    public ShakeChallenge(Beacon[] beacons) {
        appState = 1;
        initWithArray(beacons);
    }

    private void initWithArray(Beacon[] beacons) {
        this.beacons = new BeaconChallenge[beacons.length];
        for (int i = 0; i < beacons.length; i++) {
            BeaconChallenge bc = new BeaconChallenge(beacons[i]);
            this.beacons[i] = bc;
        }
    }
}
