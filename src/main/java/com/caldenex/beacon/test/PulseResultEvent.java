/*
 * An event whose description is just the result text given at construction.
 */
package com.caldenex.beacon.test;

public class PulseResultEvent extends Event{
    private final String mResult;

    public PulseResultEvent(String result){
        mResult = result;
    }

    @Override
    public String getDescription() {
        return mResult;
    }
}
