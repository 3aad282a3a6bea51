/*
 * Base event stamped with its creation time, with an empty default description.
 */
package com.caldenex.beacon.test;

import java.util.Date;

public class Event {
    private Date mDate = new Date();

    public Date getDate() {
        return mDate;
    }

    public String getDescription() {
        return "";
    }
}
