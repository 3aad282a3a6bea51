package com.caldenex.beacon;

/**
 * Thrown by ProximityManager.start() on a device without a Bluetooth adapter.
 */
public class BluetoothNotSupportException extends Exception {

    public BluetoothNotSupportException() {
        super("Bluetooth is not supported on this device");
    }
}
