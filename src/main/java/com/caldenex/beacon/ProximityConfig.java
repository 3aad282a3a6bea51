package com.caldenex.beacon;

import com.caldenex.beacon.http.HttpClient;

import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconParser;

/**
 * Settings read by ProximityManager.setup() and start(). The four scan periods are copied into the
 * BeaconManager only inside start(), so changing them afterwards has no effect until start() runs
 * again.
 */
public class ProximityConfig {
	public String mAppKey;
	public String mAppSecret;
	public String mBeaconUUID;
	public String mServerUrl;
	/**
	 * Every constructor overwrites this default with its production argument.
	 */
	public boolean mIsProductionMode = true;

	List<BeaconParser> mBeaconParsers = new ArrayList<BeaconParser>();
	private final static String URL_SURFFIX = "/api/v1";
	/**
	 * Defaults give a 1100 ms scan followed by a 3000 ms pause, a cycle of 4100 ms, in both
	 * background and foreground.
	 */
	private long mBackgroundScanPeriod = 1100L;
    private long mBackgroundBetweenScanPeriod = 3000L;
    private long mForegroundScanPeriod = 1100L;
    private long mForegroundBetweenScanPeriod = 3000L;

	private NotificationCenter.NotificationBuilderDelegate notificationBuilderDelegate;

	private HttpClient httpClient;
	
	public ProximityConfig(String serverUrl, String appKey, String appSecret,
			String beaconUUID, boolean production) {
		// A null serverUrl throws NullPointerException here. Example: " host/ " becomes
		// "host/api/v1".
		this.mServerUrl = buildUrl(serverUrl);
		this.mAppKey = appKey;
		this.mAppSecret = appSecret;
		this.mBeaconUUID = beaconUUID;
		this.mIsProductionMode = production;

		// Layout in BeaconParser syntax: bytes 2-3 must equal 0215, then identifiers of 16, 2 and
		// 2 bytes at 4-19, 20-21 and 22-23, and the power byte at 24. mBeaconUUID is matched
		// against the first, 16-byte identifier.
		this.mBeaconParsers.add(new BeaconParser()
				.setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
	}

    /**
     * create basic config in production mode
     *
     * @param serverUrl server's domain, you don't have to include the additional path in end position
     * @param appKey app key
     * @param appSecret app secret
     * @param beaconUUID UUID of the beacons to monitor
     * @return the created config
     */
    public static ProximityConfig buildBasicConfig(String serverUrl, String appKey, String appSecret, String beaconUUID) {
        ProximityConfig config = new ProximityConfig(serverUrl, appKey, appSecret, beaconUUID, true);

        return config;
    }
	
	/**
	 * Same as buildBasicConfig: production mode on.
	 */
	public ProximityConfig(String serverUrl, String appKey, String appSecret,
			String beaconUUID) {
        this(serverUrl, appKey, appSecret, beaconUUID, true);
	}

	private String buildUrl(String serverUrl){
        String fullUrl = serverUrl.trim();

        // Only one trailing slash is dropped: "host//" becomes "host//api/v1".
        if (fullUrl.endsWith("/")) {
            // remove the last char, that should be "/"
            fullUrl = fullUrl.substring(0, fullUrl.length() - 1);
        }
        fullUrl += URL_SURFFIX;
        return fullUrl;
    }

    /**
     * @return the background scan period in millisecond
     */
    long getBackgroundScanPeriod() {
        return mBackgroundScanPeriod;
    }

    /**
     * define background scan period in millisecond. This period will be repeated whenever the app is in the background.
     * @param backgroundScanPeriod the backgroundScanPeriod to set
     */
    public void setBackgroundScanPeriod(long backgroundScanPeriod) {
        this.mBackgroundScanPeriod = backgroundScanPeriod;
    }

    /**
     * the amount of time after background scan ends that a new scan will begin in milliecond.
     * This is the time when ProximityManager will not detect any beacons.
     * @return the backgroundBetweenScanPeriod
     */
    long getBackgroundBetweenScanPeriod() {
        return mBackgroundBetweenScanPeriod;
    }

    /**
     *  define the amount of time after background scan ends that a new scan will begin in milliecond
     * @param backgroundBetweenScanPeriod the backgroundBetweenScanPeriod to set
     */
    public void setBackgroundBetweenScanPeriod(long backgroundBetweenScanPeriod) {
        this.mBackgroundBetweenScanPeriod = backgroundBetweenScanPeriod;
    }

    /**
     * @return the mForegroundScanPeriod
     */
    public long getForegroundScanPeriod() {
        return mForegroundScanPeriod;
    }

    /**
     * define foreground scan period in millisecond. This period will be repeated whenever the app is in the foreground.
     * @param foregroundScanPeriod the mForegroundScanPeriod to set
     */
    public void setForegroundScanPeriod(long foregroundScanPeriod) {
        this.mForegroundScanPeriod = foregroundScanPeriod;
    }

    /**
     * @return the foregroundBetweenScanPeriod
     */
    public long getForegroundBetweenScanPeriod() {
        return mForegroundBetweenScanPeriod;
    }

    /**
     *  define the amount of time after foreground scan ends that a new scan will begin in milliecond
     * @param foregroundBetweenScanPeriod the foregroundBetweenScanPeriod to set
     */
    public void setForegroundBetweenScanPeriod(long foregroundBetweenScanPeriod) {
        this.mForegroundBetweenScanPeriod = foregroundBetweenScanPeriod;
    }

    public NotificationCenter.NotificationBuilderDelegate getNotificationBuilderDelegate() {
        return notificationBuilderDelegate;
    }

    public void setNotificationBuilderDelegate(NotificationCenter.NotificationBuilderDelegate notificationBuilderDelegate) {
        this.notificationBuilderDelegate = notificationBuilderDelegate;
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * When this is left null, setup() creates an AndroidSyncHttpClient. Either way setup() sets
     * the client's server URL to mServerUrl, replacing whatever it held.
     */
    public void setHttpClient(HttpClient httpClient) {
        this.httpClient = httpClient;
    }
}
