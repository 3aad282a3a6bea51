package com.caldenex.beacon;

public interface NotificationListener {

    /**
     * Called with the notifications that a pulse got back, or with the error that it met.
     */
    public void onGetNotifications(Notification[] notifications, Throwable error);
}
