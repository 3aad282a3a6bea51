/*
 * Tracks recently ranged beacons, keeping one entry per equal beacon together with the time it was
 * last seen. add(Beacon) refreshes or appends entries and starts a periodic clean timer when the
 * list was empty. The timer drops entries not seen within the valid duration and stops itself once
 * the list is empty. The timer task, add(Beacon) and toBeaconArray all synchronize on this
 * manager.
 */
package com.caldenex.beacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;

class ScanedBeaconManager implements Collection<ScanedBeacon> {

    private static final String TAG = "ScanedBeaconManager";

    // consider the duration as valid duration after the beacon is scanned, if duration has been exceeded, the
    // ScanedBeaconManager will remove it in its clean process
    private long mValidDuration = 1000L;

    /**
     * The interval between clean passes, and also the delay before the first one, in milliseconds.
     */
    private long mDurationBetweenClean = 1000L;

    private ArrayList<ScanedBeacon> mBeacons;

    private Timer mClearTimer;

    public ScanedBeaconManager() {
        mBeacons = new ArrayList<ScanedBeacon>();

        mClearTimer = new Timer();
    }

    /**
     * The argument sets how long a beacon stays valid, not the interval between clean passes.
     */
    public ScanedBeaconManager(long periodMils) {
        this();

        this.mValidDuration = periodMils;
    }

    public synchronized void startScheduledClean() {
        // clean scanedBeacon; a timer still running from an earlier start is stopped first

        mClearTimer.cancel();
        // A cancelled Timer cannot schedule again, so a new one replaces it.
        mClearTimer = new Timer();

        // The first run waits a period: at once, it could find the list still empty before the
        // add that started it, and stop itself for good.
        mClearTimer.schedule(new CleanTimerTask(), mDurationBetweenClean, mDurationBetweenClean);
    }

    public synchronized void stopScheduledClean() {
        // The timer is cancelled for good; the next add(Beacon) into an empty list creates a fresh
        // one.
        mClearTimer.cancel();
        mClearTimer.purge();
    }

    @Override
    public boolean add(ScanedBeacon object) {
        return mBeacons.add(object);
    }

    /**
     * Beacons are matched with equals; a match gets the current time and the newest Beacon object.
     * Returns true whether the beacon was refreshed or appended.
     */
    public synchronized boolean add(Beacon beacon) {
        boolean needToAdd = true;
        if (size() == 0) {
            startScheduledClean();
        }
        for (ScanedBeacon b : mBeacons) {
            if (b.mBeacon.equals(beacon)) {

                b.mScanedTime = System.currentTimeMillis();
                b.mBeacon = beacon;

                needToAdd = false;
                break;
            }
        }

        if (needToAdd) {
            ProximityUtility.log("add new beacon %s:%s", beacon.getId2(), beacon.getId3());

            return mBeacons.add(new ScanedBeacon(beacon));

        }

        return true;
    }

    @Override
    public boolean addAll(Collection<? extends ScanedBeacon> collection) {
        return mBeacons.addAll(collection);
    }

    @Override
    public void clear() {
        mBeacons.clear();
    }

    @Override
    public boolean contains(Object object) {
        return mBeacons.contains(object);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return mBeacons.containsAll(collection);
    }

    @Override
    public boolean isEmpty() {
        return mBeacons.isEmpty();
    }

    @Override
    public Iterator<ScanedBeacon> iterator() {
        return mBeacons.iterator();
    }

    @Override
    public boolean remove(Object object) {
        return mBeacons.remove(object);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return mBeacons.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return mBeacons.retainAll(collection);
    }

    @Override
    public int size() {
        return mBeacons.size();
    }

    @Override
    public Object[] toArray() {
        return mBeacons.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return mBeacons.toArray(array);
    }

    /**
     * Copies the beacons into a new array under the lock, so later cleaning does not change the
     * array handed to the API client.
     */
    public synchronized Beacon[] toBeaconArray() {
        Beacon result[] = new Beacon[mBeacons.size()];

        for (int i = 0; i < mBeacons.size(); i++) {
            ScanedBeacon b = mBeacons.get(i);

            result[i] = b.mBeacon;
        }

        return result;
    }

    private class CleanTimerTask extends TimerTask {
        private static final String TAG  = "Cleaner";
        @Override
        public void run() {
            // the manager's own lock, which add() and the callers that read the list hold
            synchronized (ScanedBeaconManager.this){

                // An empty list stops the timer, so no thread keeps running until beacons come
                // back.
                if(isEmpty()){
                    stopScheduledClean();
                } else {
                    // The index moves on only when an entry is kept, because removing one shifts
                    // the later entries down into its slot.
                    for(int i = 0; i < size();){
                        ScanedBeacon sBeacon = mBeacons.get(i);

                        if(!isValid(sBeacon)){
                            remove(sBeacon);

                            ProximityUtility.log("remove beacon because no longer touched %s:%s", sBeacon.mBeacon.getId2(),
                                    sBeacon.mBeacon.getId3());
                        } else {
                            i++;
                        }
                    }
                }
            }
        }
    }

    private synchronized boolean isValid(ScanedBeacon sBeacon) {
        // Valid while the last scan time plus the duration is later than now. For example, a
        // beacon scanned at 5000 ms with a 1000 ms duration stays until now reaches 6000 ms.
        return (sBeacon.getScanedTime() + mValidDuration) > System.currentTimeMillis();
    }
}
