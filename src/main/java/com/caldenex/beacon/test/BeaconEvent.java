/*
 * Base for events that carry a beacon list. The list is kept as a private copy sorted by
 * BeaconComparator and is described as hex major/minor pairs.
 */
package com.caldenex.beacon.test;

import com.caldenex.beacon.BeaconComparator;

import java.util.Arrays;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;

public class BeaconEvent extends Event {
    protected final Beacon[] mBeacons;

    public BeaconEvent(Collection<Beacon> beacons) {
        mBeacons = beacons.toArray(new Beacon[0]);
        Arrays.sort(mBeacons, new BeaconComparator());
    }

    public BeaconEvent(Beacon[] beacons) {
        // Cloning first keeps the sort from reordering the caller's array.
        mBeacons = beacons.clone();
        Arrays.sort(mBeacons, new BeaconComparator());
    }

    /**
     * Returns the internal array itself, so any change a caller makes affects this event.
     */
    public Beacon[] getBeacons() {
        return mBeacons;
    }

    @Override
    public String getDescription() {
        StringBuilder builder = new StringBuilder();

        for (Beacon beacon : mBeacons) {
            // Each beacon adds "<major, minor>," in uppercase hex, so 10 and 255 give "<A, FF>,".
            // The last comma is then removed, and a list with no beacons gives an empty string.
            builder.append(String.format("<%X, %X>,", beacon.getId2().toInt(), beacon.getId3().toInt()));
        }
        if (builder.length() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }
}
