/*
 * Captures one detected beacon as a request-ready record: its identifiers, a proximity category
 * computed from the measured distance, and that raw distance as accuracy.
 */
package com.caldenex.beacon.model;

import com.caldenex.beacon.ProximityCalculator;

import java.util.Locale;

import org.altbeacon.beacon.Beacon;

class BeaconChallenge {
    private String proximityUUID;
    private int major;
    private int minor;
    private int appState;
    private int proximity;
    private double accuracy;


    public BeaconChallenge(Beacon bc) {
        // Locale.US keeps the uppercase UUID the same whatever the device language.
        proximityUUID = bc.getId1().toString().toUpperCase(Locale.US);
        major = bc.getId2().toInt();
        minor = bc.getId3().toInt();
        appState = 1;
        proximity = ProximityCalculator.getProximity(bc.getDistance());
        accuracy = bc.getDistance();
    }
}
