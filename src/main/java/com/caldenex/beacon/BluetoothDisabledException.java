package com.caldenex.beacon;

/**
 * Thrown by ProximityManager.start() while Bluetooth is turned off.
 */
public class BluetoothDisabledException extends Exception {

    public BluetoothDisabledException() {
        super("Bluetooth is disabled");
    }
}
