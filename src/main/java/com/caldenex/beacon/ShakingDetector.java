package com.caldenex.beacon;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and calls its listener's onShake() when the phone is shaken: the
 * acceleration reaches SHAKE_THRESHOLD_GRAVITY times gravity, at most once per SHAKE_INTERVAL_MS.
 * The app starts and stops it.
 */
public class ShakingDetector implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
    private static final long SHAKE_INTERVAL_MS = 500;

    private final SensorManager mSensorManager;
    private final OnShakeListener mListener;
    private long mLastShakeTime;

    public ShakingDetector(Context context, OnShakeListener listener) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mListener = listener;
    }

    /**
     * Returns false when the device has no accelerometer.
     */
    public boolean start() {
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return accelerometer != null
                && mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void stop() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0] / SensorManager.GRAVITY_EARTH;
        float y = event.values[1] / SensorManager.GRAVITY_EARTH;
        float z = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(x * x + y * y + z * z);
        long now = System.currentTimeMillis();
        if (gForce >= SHAKE_THRESHOLD_GRAVITY && now - mLastShakeTime >= SHAKE_INTERVAL_MS) {
            mLastShakeTime = now;
            mListener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
