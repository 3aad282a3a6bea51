/*
 * Describes entering a region, showing its first identifier and a duration converted from
 * milliseconds to seconds.
 */
package com.caldenex.beacon.test;

import org.altbeacon.beacon.Region;

public class EnterRegionEvent extends RegionEvent {

    public final static String EVENT_PRINT_FORMAT = "Enter region: %s, leave@ %f s";

    public EnterRegionEvent(Region region, long duration) {
        super(region,duration);
    }

    @Override
    public String getDescription() {
        // Both ternary branches become float, so 0 prints 0.000000 and 2500 prints 2.500000.
        return String.format(EVENT_PRINT_FORMAT,getRegion().getId1(),getDuration()==0?getDuration():getDuration()/1000f);
    }
}
