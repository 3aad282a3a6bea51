/*
 * Pairs a region with a duration that subclasses treat as milliseconds and print in seconds; both
 * values are fixed at construction.
 */
package com.caldenex.beacon.test;

import org.altbeacon.beacon.Region;

public class RegionEvent extends Event {
    private final Region mRegion;
    private final long mDuration;

    public RegionEvent(Region region, long duration) {
        mRegion = region;
        mDuration = duration;
    }

    public Region getRegion() {
        return mRegion;
    }

    public long getDuration() {
        return mDuration;
    }

}
