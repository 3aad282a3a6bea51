/*
 * Turns ranged beacons into notifications. The RangeNotifier from getRangeNotifier sends each
 * batch to the current ProximityApiClient's pulse, which reports back to onGetNotifications.
 * Results go to the statically registered listeners or, when none are registered, are posted as
 * system notifications using the icon and activity from the delegate. One instance is shared
 * through Builder.build, and the listener list is static and guarded by the class lock.
 */
package com.caldenex.beacon;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class NotificationCenter implements NotificationListener {

  private static final String TAG = "NotificationCenter";

  /**
   * Extra key under which the Parcelable Notification is put into the intent that opens the
   * activity.
   */
  public static final String NOTIFICTION_KEY = "proximity_notification";
  private static NotificationCenter _singleton;
  private Context mContext;
  private NotificationBuilderDelegate mNotificationBuilderDelegate;
  private final RangeNotifier mBeaconNotifier = new RangeNotifier() {

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, final Region region) {
      ProximityUtility.log("NotificationCenter: get beacon %d", beacons.size());
      ProximityApiClient apiClient = ProximityManager.sharedInstance().getCurrentApiClient();
      // Passing this center as the listener routes the pulse response back into
      // onGetNotifications.
      apiClient.pulse(beacons, NotificationCenter.this);
    }
  };
  /**
   * Shared by all callers and changed only by the static synchronized methods, which lock
   * NotificationCenter.class.
   */
  private static Collection<NotificationListener> mListensers =
      new ArrayList<NotificationListener>();

  public static class Builder {

    public NotificationCenter build(final Context context, NotificationBuilderDelegate delegate) {

      // Creates the instance only on the first call; later calls reuse it.
      if (_singleton == null) {

        _singleton = new NotificationCenter();
      }

      // Every call overwrites the context and delegate, even on an existing instance, so the last
      // caller's delegate is used.
      _singleton.mContext = context;
      _singleton.mNotificationBuilderDelegate = delegate;
      return _singleton;
    }
  }


  // Without registered listeners, notifications are shown as local notifications.
  @Override
  public void onGetNotifications(Notification[] notifications, Throwable error) {
    synchronized (NotificationCenter.class) { // the lock addListener and removeListener take
      if (mListensers.isEmpty()) {
        sendNotifications(notifications);
      } else {
        notifyListeners(notifications, error);
      }
    }
  }

  public RangeNotifier getRangeNotifier() {
    return mBeaconNotifier;
  }

  /**
   * A listener already present, judged by its equals, is not added a second time.
   */
  public static synchronized void addListener(NotificationListener listener) {
    if (!mListensers.contains(listener)) {
      mListensers.add(listener);
    }
  }

  public static synchronized void removeListener(NotificationListener listener) {
    if (mListensers.contains(listener)) {
      mListensers.remove(listener);
    }
  }

  /**
   * Called with the class lock held, so the list cannot be changed by addListener or
   * removeListener from another thread meanwhile.
   */
  private void notifyListeners(Notification[] notifications, Throwable error) {
    for (NotificationListener listener : mListensers) {
      listener.onGetNotifications(notifications, error);
    }
  }

  private void sendNotifications(Notification[] notifications) {
    // A failed pulse delivers null here, so nothing is posted in that case.
    if (notifications == null || notifications.length == 0) {
      return;
    }
    for (Notification notification : notifications) {
      sendLocalNotification(notification);
    }
  }

  /**
   * Supplies the small icon resource and the activity that a tap on the notification opens.
   */
  public interface NotificationBuilderDelegate {
    public int getIcon();

    public Class getActivityClass();
  }

  private void sendLocalNotification(Notification notification) {

    // Without a delegate there is no icon or target activity, so nothing is posted.
    if (mNotificationBuilderDelegate != null) {
      Class activityClass = mNotificationBuilderDelegate.getActivityClass();
      NotificationCompat.Builder mBuilder =
          new NotificationCompat.Builder(mContext)
              .setSmallIcon(mNotificationBuilderDelegate.getIcon())
              .setContentTitle(notification.alert).setAutoCancel(true)
              .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
              .setLights(255, 1500, 1000);
      Intent targetIntent = new Intent(mContext, activityClass);
      targetIntent.putExtra(NOTIFICTION_KEY, notification);
      // A unique action keeps each pending intent distinct.
      targetIntent.setAction(Long.toString(System.currentTimeMillis()));
      TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
      // Adds the activity's declared parent activities to the back stack, so Back from the opened
      // activity goes to its parent.
      stackBuilder.addParentStack(activityClass);
      stackBuilder.addNextIntent(targetIntent);
      PendingIntent resultPendingIntent =
          stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
      mBuilder.setContentIntent(resultPendingIntent);
      NotificationManager mNotificationManager =
          (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
      // A random id keeps each post from replacing an earlier notification, unless two draws
      // happen to collide.
      mNotificationManager.notify(new Random().nextInt(), mBuilder.build());
    }
  }
}
