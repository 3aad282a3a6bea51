/*
 * Connects a page in a WebView to native beacon data. Ranging callbacks from the shared
 * ProximityManager fill a ScanedBeaconManager. Navigations to caibeacon URLs are caught and
 * answered by loading a javascript: URL that calls caibeaconBridgeService.response with the
 * request name, null and a value. The ranging callback and returnAroundBeacons lock the same
 * manager object. destroy() takes the callback back off the shared ProximityManager, which the
 * constructor registered it with.
 */
package com.caldenex.beacon;

import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BeaconWebViewClient extends WebViewClient {


  private final static long BEACON_VALID_TIME = 5000;
  private static final String SCHEME = "caibeacon";
  private static final String GET_SERVER_URL = "getServerUrl";
  private static final String GET_ACCESS_TOKEN = "getAccessToken";
  private static final String GET_AROUND_BEACONS = "getAroundBeacons";
  
  /**
   * The notifier reads mScanedBeaconManager only when it is called, not when it is created. The
   * constructor registers it after both fields are set.
   */
  private RangeNotifier mRangeNotifer = new RangeNotifier() {
    
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
      
      // Takes the same lock as returnAroundBeacons, so a snapshot is never built while a batch is
      // half added.
      synchronized (BeaconWebViewClient.this.mScanedBeaconManager) {

        for (Beacon beacon : beacons) {
          
          mScanedBeaconManager.add(beacon);
        }
      }
    }
  };
  
  private ScanedBeaconManager mScanedBeaconManager = new ScanedBeaconManager(BEACON_VALID_TIME);

  public BeaconWebViewClient() {
    
    ProximityManager proximityManager = ProximityManager.sharedInstance();
    proximityManager.registerRangeNotifier(mRangeNotifer);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, final String url) {

    Uri loadUri = Uri.parse(url);
    if (loadUri.getScheme().equalsIgnoreCase(SCHEME)) {

      String urlHost = loadUri.getHost();
      switch (urlHost) {
        case GET_SERVER_URL:
          returnServerUrl(view);
          break;
        case GET_ACCESS_TOKEN:
          returnAccessToken(view);
          break;
        case GET_AROUND_BEACONS:
          returnAroundBeacons(view);
          break;
      }
    } else {

      view.loadUrl(url);
    }
    return true;
  }

  private void returnAroundBeacons(WebView view) {
    
    synchronized(mScanedBeaconManager) {
    
      // The second %s is inserted unquoted, so the page receives a JavaScript literal: null or the
      // array from makeJsonString.
      String jsTemplate = "javascript:caibeaconBridgeService.response(\"%s\", null, %s)";
  
      String json = "null";
      // With no tracked beacons the page gets null rather than an empty array.
      if (mScanedBeaconManager != null && mScanedBeaconManager.size() > 0) {
        
        json = ProximityUtility.makeJsonString(mScanedBeaconManager.toBeaconArray());
        
      }
  
      view.loadUrl(String.format(jsTemplate, GET_AROUND_BEACONS, json));
    }
  }

  private void returnAccessToken(WebView view) {

    ProximityManager proximityManager = ProximityManager.sharedInstance();
    ProximityApiClient proximityApiClient = proximityManager.getCurrentApiClient();
    String jsTemplate = "javascript:caibeaconBridgeService.response(\"%s\", null, \"%s\")";
    // When there is no client or the origins differ, nothing is loaded and the page gets no
    // response at all.
    if (proximityApiClient != null) {

      // Only a page of the API server's origin, the one the token's cookie is set for, gets it.
      if (originOf(String.valueOf(view.getUrl()))
          .equalsIgnoreCase(originOf(proximityManager.getConfiguration().mServerUrl))) {

        view.loadUrl(String.format(jsTemplate, GET_ACCESS_TOKEN, proximityApiClient.getAccessToken()));
      }
    }
  }

  private void returnServerUrl(WebView view) {
    ProximityManager proximityManager = ProximityManager.sharedInstance();
    ProximityConfig proximityConfig = proximityManager.getConfiguration();
    String jsTemplate = "javascript:caibeaconBridgeService.response(\"%s\", null, \"%s\")";
    if (proximityConfig != null) {

      // A server URL with a path is answered as only its scheme and authority.
      String serverUrl = originOf(proximityConfig.mServerUrl);
      view.loadUrl(String.format(jsTemplate, GET_SERVER_URL, serverUrl));
    }
  }

  // scheme://authority: what getServerUrl answers, and the origin the access token is kept to
  private static String originOf(String url) {
    Uri uri = Uri.parse(url);
    return String.format("%s://%s", uri.getScheme(), uri.getAuthority());
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
  }
  
  public void destroy() {
    
    ProximityManager.sharedInstance().unregisterRangeNotifier(mRangeNotifer);
    mRangeNotifer = null;
    mScanedBeaconManager.clear();
    mScanedBeaconManager = null;
  }
}
