/*
 * Describes leaving a region, showing its first identifier and the stay duration printed in
 * seconds.
 */
package com.caldenex.beacon.test;

import org.altbeacon.beacon.Region;

public class ExitRegionEvent extends RegionEvent {
    public final static String EVENT_PRINT_FORMAT = "Exit region: %s, stay@ %f s";
    public ExitRegionEvent(Region region, long duration) {
        super(region,duration);
    }

    @Override
    public String getDescription() {
        // A duration of 1500 prints 1.500000, and zero prints 0.000000.
        return String.format(EVENT_PRINT_FORMAT,getRegion().getId1(),getDuration()==0?getDuration():getDuration()/1000f);
    }
}
