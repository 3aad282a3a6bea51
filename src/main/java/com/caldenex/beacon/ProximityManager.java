/*
 * Runs proximity detection as a single shared manager on top of the AltBeacon library. setup()
 * stores the context and config and builds the API client, and start() then configures the
 * BeaconManager with the config's parsers and scan periods. start() also watches a region for the
 * configured UUID through a RegionBootstrap whose enter and exit callbacks start and stop ranging.
 * Each ranging result is logged as an event, forwarded on the main thread to the registered
 * RangeNotifiers, and recorded in a ScanedBeaconManager whose recent beacons shake(consumer) sends
 * to the server. setup must come before start, because start reads both the context and the
 * config.
 */
package com.caldenex.beacon;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.RemoteException;

import com.caldenex.beacon.campaign.CampaignBase;
import com.caldenex.beacon.http.HttpClient;
import com.caldenex.beacon.model.CustomerInfo;
import com.caldenex.beacon.test.DetectEvent;
import com.caldenex.beacon.test.EnterRegionEvent;
import com.caldenex.beacon.test.EventManager;
import com.caldenex.beacon.test.ExitRegionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

public final class ProximityManager {
	public static final String VERSION = "1.1.10";

	private final static String TAG = "ProximityManager";

	/**
	 * Set by setup(); start() uses it and the bootstrap notifier returns it as the application
	 * context.
	 */
	Context mContext;
	private BeaconManager mBeaconManager;
	private Region mBeaconsRegion;
	private RegionBootstrap mRegionBootstrap;

	private BackgroundPowerSaver mBackgroundPowerSaver;

	ProximityConfig mProximityConfig;

	/**
	 * Lets startRange and stopRange act only on a real change, so repeated enter or exit callbacks
	 * start or stop ranging once; both methods are synchronized around it.
	 */
	private boolean isDuringRanging = false;
	private NotificationCenter mNotificationCenter;
	private ProximityApiClient mApiClient;

	private static ProximityManager _sharedInstance;

    /**
     * Every listener here receives each ranging result; registerRangeNotifier keeps at most one
     * entry per object.
     */
    private List<RangeNotifier> mRangeListeners = new ArrayList<RangeNotifier>();

	public interface CampaignConsumer {

		/**
		 * Callback when message is got or updated from your server
		 * 
		 * 1. if no message available from the server, then messages will be null
		 * and error will be null 2. if error got from reqest, then error will
		 * not be null
		 * 
		 * @param messages
		 *            List of Ad in the callback
		 * @param error
		 *            Error details
		 */
		public void onGetCampaign(CampaignBase[] messages, Throwable error);
	}
	
	/**
	 * Null until setup() has been called.
	 */
	public ProximityApiClient getCurrentApiClient(){
		return mApiClient;
	}

	/**
	 * Created on the first call and returned on every later one; the private constructor leaves
	 * this as the only way to get a manager.
	 */
	public static ProximityManager sharedInstance() {

		if (_sharedInstance == null) {
			_sharedInstance = new ProximityManager();
		}

		return _sharedInstance;
	}

	private ProximityManager() {
	}

    /**
     * Given to the BeaconManager while ranging. Each pass records a DetectEvent, forwards the
     * beacons to the listeners, then refreshes the scanned list that shake(consumer) reads.
     */
    private RangeNotifier mRangeNotifier = new RangeNotifier() {
        long currentTimeMillis = System.currentTimeMillis();
        Beacon lastBeacon = null;
        @Override
        public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            EventManager.getInstance().addEvent(new DetectEvent(beacons));
            notifiyOthers(beacons, region);
            addBeaconInRange(beacons);
        }

    };

	/**
	 * Uses the config's HttpClient when one is set, else an AndroidSyncHttpClient, and returns
	 * this so start() can be chained.
	 */
	public ProximityManager setup(final Context context,
			final ProximityConfig config) {

		mContext = context;
		mProximityConfig = config;
		
		HttpClient currentHttpClient = mProximityConfig.getHttpClient();
		if ( currentHttpClient == null){
			currentHttpClient = new AndroidSyncHttpClient(context);
		}

		// ProximityConfig has already appended the API path to this URL, so the client gets the
		// full base address.
		currentHttpClient.setServerUrl(mProximityConfig.mServerUrl);
		mApiClient = new ProximityApiClient(context, currentHttpClient);

		return this;
	}

	public ProximityConfig getConfiguration() {

		return this.mProximityConfig;
	}

	public void start() throws 
        BluetoothNotSupportException, 
        BluetoothDisabledException {

		// Stopping first means a second start disables the earlier bootstrap and ranging before
		// new ones are built.
		stop();

		boolean isBlueToothEnabled = false;

		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth, so this throws before any
		// scanning state is built.
		if (bluetoothAdapter == null) {
			throw new BluetoothNotSupportException();
		} else {
			isBlueToothEnabled = bluetoothAdapter.isEnabled();
		}

        ProximityConfig config = getConfiguration();
        // Logging is on only outside production mode.
        ProximityUtility.enableLog = !config.mIsProductionMode;

		// saves battery while the app is in the background
		mBackgroundPowerSaver = new BackgroundPowerSaver(
				mContext.getApplicationContext());
        mBeaconManager = BeaconManager.getInstanceForApplication(mContext);
        
        
		for(BeaconParser bp : config.mBeaconParsers){
			// a repeated start() finds its parsers there already
			if (!mBeaconManager.getBeaconParsers().contains(bp)) {
				mBeaconManager.getBeaconParsers().add(bp);
			}
		}
		
		// Periods are in milliseconds; the config's defaults are 1100 ms of scanning followed by
		// 3000 ms of pause, in both background and foreground.
		mBeaconManager.setBackgroundScanPeriod(config.getBackgroundScanPeriod());
		mBeaconManager.setBackgroundBetweenScanPeriod(config.getBackgroundBetweenScanPeriod());
		mBeaconManager.setForegroundScanPeriod(config.getForegroundScanPeriod());
		mBeaconManager.setForegroundBetweenScanPeriod(config.getForegroundBetweenScanPeriod());
		// Only the first identifier is fixed; the two null identifiers match beacons of any value
		// in those fields.
		mBeaconsRegion = new Region("bootstrap region",
				Identifier.parse(this.getConfiguration().mBeaconUUID), null,
				null);
		
		// wake up the app when the region is entered or left
		mRegionBootstrap = new RegionBootstrap(mBootStrapNotifier,
				mBeaconsRegion);
		
		NotificationCenter.Builder notificationCenterBuilder = new NotificationCenter.Builder();
		
		mNotificationCenter = notificationCenterBuilder.build(mContext, this.getConfiguration().getNotificationBuilderDelegate());
		
		// Puts the notification center in the fan-out list so it sees every ranging result.
		this.registerRangeNotifier(mNotificationCenter.getRangeNotifier());

		// This is thrown only after everything above is built, so the region bootstrap and
		// notification center already exist when the caller catches it.
		if (!isBlueToothEnabled) {
			throw new BluetoothDisabledException();
		}

	}

	public void stop() {

		// This must run before the manager and region are cleared, because stopRange uses both.
		// Registered listeners are left in place.
		this.stopRange();

		if (mRegionBootstrap != null) {
			mRegionBootstrap.disable();
		}

		mBeaconManager = null;
		mBeaconsRegion = null;

		mBackgroundPowerSaver = null;
		
		mNotificationCenter = null;
	}

	public boolean registerConsumer(CampaignConsumer consumer) {

        return true;
	}

    /**
     * Compares by identity, ignores a notifier that is already present, and returns true in both
     * cases.
     */
    boolean registerRangeNotifier(RangeNotifier notifierToBeAdd) {
		for(RangeNotifier notifierExisted : mRangeListeners){
			if(notifierExisted == notifierToBeAdd){
				return true;
			}
		}
		
		mRangeListeners.add(notifierToBeAdd);
		return true;
	}

    /**
     * Returns false when the notifier was not registered.
     */
    boolean unregisterRangeNotifier(RangeNotifier notifierToRemove) {
		boolean result = false;
		
		for(RangeNotifier notifierExisted : mRangeListeners){
			if(notifierExisted == notifierToRemove){
				result = mRangeListeners.remove(notifierToRemove);
				break;
			}
		}
		
		return result;
	}


	/**
	 * Returns true only when ranging was off. The flag is set before the library calls, so it
	 * stays true even when a RemoteException is only logged.
	 */
	public final synchronized boolean startRange() {

        boolean result = false;
		if ( !this.isDuringRanging ) {
            this.isDuringRanging = true;
            try {
                mBeaconManager.setRangeNotifier(mRangeNotifier);
				mBeaconManager.startRangingBeaconsInRegion(this.mBeaconsRegion);
			} catch (RemoteException e) {
				ProximityUtility.error(e);
			}
            
            ProximityUtility.log("range is started");

            result = true;
		}

		return result;
	}

	/**
	 * Mirrors startRange and returns true only when ranging was on.
	 */
	public final synchronized boolean stopRange() {

        boolean result = false;
		if ( this.isDuringRanging ) {
            this.isDuringRanging = false;		

			try {
				mBeaconManager.setRangeNotifier(null);
				mBeaconManager.stopRangingBeaconsInRegion(this.mBeaconsRegion);
			} catch (RemoteException e) {
                ProximityUtility.error(e);
			}

            ProximityUtility.log("range is stopped");

            // Emptying the scanned list makes shake(consumer) do nothing until a new ranging pass
            // refills it.
            mScanedBeaconManager.clear();

            result = true;
		}

        return result;
	}

	private void notifiyOthers(final Collection<Beacon> beacons,
			final Region region) {

		// Posting moves each listener call onto the main thread, off the ranging callback's
		// thread.
		ProximityUtility.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				if (mRangeListeners.size() > 0) {
					// A copy: a listener may unregister itself while it runs (ShakingListener does).
					for (RangeNotifier listener : new ArrayList<RangeNotifier>(mRangeListeners)) {
						listener.didRangeBeaconsInRegion(beacons, region);
					}
				}				
			}
		});
	}
	
	/**
	 * ScanedBeaconManager.add refreshes an equal beacon already in the list or appends a new one;
	 * the first add to an empty list starts its clean timer.
	 */
	private void addBeaconInRange(Collection<Beacon> beacons){
		if(beacons.size() > 0){
			for(Beacon b: beacons){
                mScanedBeaconManager.add(b);
			}
		}
	}

	private ScanedBeaconManager mScanedBeaconManager = new ScanedBeaconManager();

	/**
	 * Each event carries the time since the opposite event, or 0 when none has happened yet. For
	 * example, an exit at 10000 ms followed by an enter at 25000 ms gives an EnterRegionEvent of
	 * 15000.
	 */
	private BootstrapNotifier mBootStrapNotifier = new BootstrapNotifier() {
		long exitTime = 0;
		long enterTime = 0;

		@Override
		public Context getApplicationContext() {
			return mContext;
		}

		@Override
		public void didEnterRegion(Region region) {
			enterTime = System.currentTimeMillis();
            if (exitTime == 0) {
                EventManager.getInstance().addEvent(new EnterRegionEvent(region, 0));

                ProximityUtility.log("enter region: %s", region.getId1());
            } else {
                EventManager.getInstance().addEvent(new EnterRegionEvent(region, enterTime - exitTime));

                ProximityUtility.log("enter region: %s, leave:%d",  region.getId1(), enterTime - exitTime);
            }

			// Entering the region starts ranging; the exit callback below stops it, and stopping
			// also clears the scanned list.
			startRange();
		}

		@Override
		public void didExitRegion(Region region) {
			exitTime = System.currentTimeMillis();
            if (enterTime == 0) {
                EventManager.getInstance().addEvent(new ExitRegionEvent(region, 0));

                ProximityUtility.log("exit region: %s",  region.getId1());
            } else {
                EventManager.getInstance().addEvent(new ExitRegionEvent(region, exitTime - enterTime));

                ProximityUtility.log("exit region: %s, stay:%d",   region.getId1(), exitTime - enterTime);
            }

			stopRange();
		}

		@Override
		public void didDetermineStateForRegion(int state, Region region) {
			return;
		}

	};

	// ///////////////
	// API EXPOSING //
	// ///////////////

	public final void shake(CampaignConsumer consumer) {
		// Uses only the beacons still in the scanned list, each seen within its valid duration
		// (1000 ms by default). When the list is empty the consumer is not called at all.
		if (!mScanedBeaconManager.isEmpty()) {
			this.shake(mScanedBeaconManager.toBeaconArray(), consumer);
		}
    }

	public final void shake(Beacon[] beacons, CampaignConsumer consumer) {

		// Nothing happens before setup(). With beacons and a consumer, the request goes to the API
		// client. With no beacons, the consumer gets an error in debug mode and two nulls
		// otherwise. A null consumer gets nothing.
		if (mApiClient != null){

			if (beacons != null && beacons.length > 0 && consumer != null) {
				mApiClient.shake(beacons, consumer);
            } else if (consumer != null) {

				if (isDebug()) {
					consumer.onGetCampaign(null, new Error(
							"no sign resources"));
				} else {

					consumer.onGetCampaign(null, null);
				}
			}
		}

	}

	public final void getCampaignMessage(String messageId, CampaignConsumer consumer) {
		if (mApiClient != null){
			// A null or empty id never reaches the API client; the consumer is answered as in
			// shake.
			if (messageId == null || "".equals(messageId)) {
				if (isDebug()) {
					consumer.onGetCampaign(null, new Error(
							"message id is missing"));
				} else {

					consumer.onGetCampaign(null, null);
				}
			} else {
				mApiClient.getCampaignMessage(messageId, consumer);
			}
		}
	}

	public final void updateCustomerInfo(CustomerInfo customerInfo){
		// Ignored before setup() or when the customer info is null.
		if(mApiClient != null && customerInfo != null){
			mApiClient.updateCustomer(customerInfo);
		}
	}
	
	public final void updateDevicePushToken(String pushToken){
		// Ignored before setup() or when the token is null or empty.
		if(mApiClient != null && (pushToken != null && !pushToken.isEmpty())){
			mApiClient.updateDevicePushToken(pushToken);
		}
	}

	public final boolean isDebug(){
		// Starts as true, so debug is reported until a config exists; only a production-mode
		// config makes this false.
		boolean result = true;
		if(mProximityConfig != null){
			if(!mProximityConfig.mIsProductionMode){
				result = true;
			} else {
				result = false;
			}
		}
		
		return result;
	}
}
