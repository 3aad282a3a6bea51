package com.caldenex.beacon;

import org.altbeacon.beacon.Beacon;

/**
 * A beacon held by ScanedBeaconManager, with the time it was last seen.
 */
class ScanedBeacon {

    Beacon mBeacon;
    long mScanedTime;

    ScanedBeacon(Beacon beacon) {
        mBeacon = beacon;
        mScanedTime = System.currentTimeMillis();
    }

    long getScanedTime() {
        return mScanedTime;
    }
}
