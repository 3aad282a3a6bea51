/*
 * Sends the beacon API calls through an HttpClient and logs in on demand. The calls are pulse,
 * shake, campaign message lookup, and customer and device token updates. Each call builds a
 * request and hands it to addRequest, which queues it when an access token exists and otherwise
 * holds it and starts authenticate(). A successful login stores the token, adds a Bearer
 * Authorization header to the client, copies the token into a WebView cookie and releases the held
 * requests. Response handlers first run preCheckRequest, which on a 401 clears the token and
 * resubmits the request so it waits for a fresh login.
 */
package com.caldenex.beacon;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.caldenex.beacon.OpenUDID.OpenUDIDManager;
import com.caldenex.beacon.campaign.CampaignBase;
import com.caldenex.beacon.http.HttpClient;
import com.caldenex.beacon.http.HttpRequest;
import com.caldenex.beacon.http.HttpResponseHandler;
import com.caldenex.beacon.model.ClientInfo;
import com.caldenex.beacon.model.CustomerInfo;
import com.caldenex.beacon.model.PulseChallenge;
import com.caldenex.beacon.model.ShakeChallenge;
import com.caldenex.beacon.test.EventManager;
import com.caldenex.beacon.test.PulseEvent;
import com.caldenex.beacon.test.PulseResultEvent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.altbeacon.beacon.Beacon;

public class ProximityApiClient {

  private static final String TAG = "Proximity Api Client";
  private static final String CONTENT_TYPE = "application/json";

  /**
   * Null means not logged in; isChannelEstablished tests exactly this.
   */
  private String mAccessToken = null;
  private Context mContext = null;
  private HttpClient mHttpClient = null;
  /**
   * Requests waiting for a token, read and changed only under this instance's lock.
   */
  private Collection<HttpRequest> mOnHoldRequests = new ArrayList<HttpRequest>();
  /**
   * True while a login request is outstanding. It is set under the lock in authenticate and
   * cleared in the login callback.
   */
  private Boolean mLock4Login = false;

  public ProximityApiClient(Context context, HttpClient httpClient) {

    mContext = context;
    // CookieSyncManager.createInstance has to run before syncWebViewHeader calls
    // CookieSyncManager.getInstance.
    CookieSyncManager.createInstance(context);
    OpenUDIDManager.sync(context);
    mHttpClient = httpClient;
  }

  /**
   * Package-private so BeaconWebViewClient can hand the token to a page of the server's origin.
   */
  synchronized String getAccessToken() {

    return mAccessToken;
  }

  private synchronized void setAccessToken(String accessToken) {

    mAccessToken = accessToken;
  }

  private synchronized Collection<HttpRequest> getOnHoldRequests() {

    return mOnHoldRequests;
  }

  // Requests made before login are held until an access token is available. Synchronized like
  // processOnHoldRequsts(), so no request is held after the hold list is drained.
  private synchronized void addRequest(HttpRequest request) {
    if (isChannelEstablished()) {
      mHttpClient.addRequestToQueue(request);
    } else {
      getOnHoldRequests().add(request);
      // Avoids calling authenticate while a login is already out; authenticate checks the flag
      // again under the same lock.
      if (!mLock4Login) {
        authenticate();
      }
    }
  }

  private boolean isChannelEstablished() {

    return getAccessToken() != null;
  }

  public void pulse(Collection<Beacon> beacons, NotificationListener notificationListener) {
    if (beacons != null) {
      // A null collection is ignored, and an empty one ends in the array overload with no request.
      Beacon[] array = new Beacon[beacons.size()];
      beacons.toArray(array);
      pulse(array, notificationListener);
    }
  }

  public void pulse(Beacon[] beacons, final NotificationListener listener) {
    
    // Nothing is sent and the listener is not called for null or empty input.
    if (beacons == null || beacons.length == 0) {
      return;
    }
    PulseChallenge challenge = new PulseChallenge(beacons);
    final HttpRequest request = mHttpClient.newRequest();
    request.setMethod(HttpRequest.Method.POST);
    request.setRelativePath("/pulse");
    request.setBody(ProximityUtility.makeJsonString(challenge));
    request.setContentType(CONTENT_TYPE);
    request.setResponseHandler(new HttpResponseHandler<String>() {

      @Override
      public void onResponse(String result, Throwable error) {

        // On a 401 the handler stops here. The same request, with this same handler, is
        // resubmitted and handled again after a new login.
        if (preCheckRequest(request)) {
          Notification[] notifications = null;
          // On an error the listener receives null notifications along with the error.
          if (error == null) {

            ProximityUtility.log("pulse result: %s", result);
            EventManager.getInstance().addEvent(new PulseResultEvent(result));
            notifications = Notification.buildArrayFromJson(result);
          } else {

            ProximityUtility.error(error);
          }

          if (listener != null) {

            listener.onGetNotifications(notifications, error);
          }
        }
      }
    });
    addRequest(request);
    EventManager.getInstance().addEvent(new PulseEvent(beacons));
  }

  public void shake(Beacon[] beacons, final ProximityManager.CampaignConsumer consumer) {

    // Sorts the caller's array in place, nearest beacon first, before it is copied into the
    // challenge.
    Arrays.sort(beacons, new BeaconComparator());
    ShakeChallenge shakeChallenge = new ShakeChallenge(beacons);
    final HttpRequest request = mHttpClient.newRequest();
    request.setMethod(HttpRequest.Method.POST);
    request.setRelativePath("/shake");
    request.setBody(ProximityUtility.makeJsonString(shakeChallenge));
    request.setContentType(CONTENT_TYPE);
    request.setResponseHandler(new HttpResponseHandler<String>() {

      @Override
      public void onResponse(String result, Throwable error) {
        if (preCheckRequest(request)) {
          if (error == null) {
            Gson gson = new GsonBuilder().create();
            CampaignBase[] campaigns = gson.fromJson(result, CampaignBase[].class);
            // An empty campaign array is reported as onGetCampaign(null, null), the same as no
            // result.
            if (campaigns != null && campaigns.length > 0) {
              ProximityUtility.log("campaign: %s", campaigns[0].type);
              consumer.onGetCampaign(campaigns, null);
            } else {

              consumer.onGetCampaign(null, null);
            }
          } else {

            consumer.onGetCampaign(null, error);
          }
        }
      }
    });
    addRequest(request);
  }

  public void getCampaignMessage(String mid, final ProximityManager.CampaignConsumer consumer) {

    final HttpRequest request = mHttpClient.newRequest();
    request.setMethod(HttpRequest.Method.GET);
    // The mid goes into the path as given, so mid 42 requests /push-message/42/campaign.
    request.setRelativePath(String.format("/push-message/%s/campaign", mid));
    request.setContentType(CONTENT_TYPE);
    request.setResponseHandler(new HttpResponseHandler<String>() {

      @Override
      public void onResponse(String result, Throwable error) {
        if (preCheckRequest(request)) {
          if (error == null) {
            CampaignBase.Builder cBuilder = new CampaignBase.Builder();
            CampaignBase campaign = cBuilder.createCampaign(result);
            // A body that createCampaign cannot turn into a campaign is reported as
            // onGetCampaign(null, null).
            if (campaign != null) {

              consumer.onGetCampaign(new CampaignBase[] {campaign}, null);
            } else {

              consumer.onGetCampaign(null, null);
            }
          } else {

            consumer.onGetCampaign(null, error);
          }
        }
      }
    });
    addRequest(request);
  }

  // On 401 the token is dropped and the request queued again after re-login.
  private boolean preCheckRequest(HttpRequest request) {

    boolean result = true;
    // The 401 check comes before the handlers look at the error, so the other failures still reach
    // them.
    if (request.getStatusCode() == 401) {
      setAccessToken(null);
      // With the token now null, addRequest puts the request on hold and starts a login unless one
      // is already running.
      addRequest(request);
      result = false;
    }

    return result;
  }

  /**
   * Queues its request directly on mHttpClient, not through addRequest, which would hold the login
   * request until a login had happened.
   */
  private void authenticate() {

    synchronized (this) { // not on mLock4Login, a shared Boolean that is replaced inside
      if (mLock4Login) {

        return;
      }
      mLock4Login = true;
      ClientInfo clientInfo = ClientInfo.newClientInfo(mContext);

      HttpRequest request = mHttpClient.newRequest();
      
      request.setMethod(HttpRequest.Method.POST);
      request.setRelativePath("/auth/access-token");
      request.setBody(ProximityUtility.makeJsonString(clientInfo));
      request.setContentType(CONTENT_TYPE);
      request.setResponseHandler(new HttpResponseHandler<String>() {

        @Override
        public void onResponse(String result, Throwable error) {

          if (error == null && result != null) {

            try {

              // Expects a body like {"accessToken":"abc"}. A body without that key throws inside
              // this block, and the catch turns that into a logged error.
              JsonElement dataElem = new JsonParser().parse(result);
              JsonObject dataObj = dataElem.getAsJsonObject();
              if (dataObj != null) {

                mAccessToken = dataObj.get("accessToken").getAsString();
              }

              // An empty token string counts as no token, so the channel stays closed.
              if (mAccessToken != null && !"".equals(mAccessToken)) {
                // The header is set on the client before the held requests are released, and the
                // cookie is written in between.
                mHttpClient.addHeader("Authorization", "Bearer " + mAccessToken);
                syncWebViewHeader();
                processOnHoldRequsts();
              } else {
                mAccessToken = null;
              }
            } catch (Exception exp) {

              // Reassigning error lets an exception take the same logging path as a transport
              // error.
              error = exp;
            }
          }
          if (error != null) {

            ProximityUtility.error(error);
          }

          // Cleared after success and failure alike, so the next addRequest without a token starts
          // a new login. Held requests are released only by a successful one.
          mLock4Login = false;
        }
      });
      mHttpClient.addRequestToQueue(request);
    }
  }

  private void processOnHoldRequsts() {
    // Holds the lock addRequest uses while draining, so no request is added to the list between
    // the loop and clear().
    synchronized (this) {

      for (HttpRequest request : mOnHoldRequests) {

        mHttpClient.addRequestToQueue(request);
      }
      mOnHoldRequests.clear();
    }
  }

  // Shares the access token with web views through a cookie on the server URL.
  private void syncWebViewHeader() throws URISyntaxException {

    ProximityManager proximityManager = ProximityManager.sharedInstance();
    ProximityConfig config = proximityManager.getConfiguration();

    CookieManager webKitCookieManager = CookieManager.getInstance();
    CookieSyncManager cookieSyncManager = CookieSyncManager.getInstance();
    // Stores the cookie Authorization=Bearer plus the token under the configured server URL.
    webKitCookieManager.setCookie(config.mServerUrl,
        String.format("Authorization=Bearer %s", mAccessToken));

    // Asks the cookie store to persist the new cookie.
    cookieSyncManager.sync();
  }
  
  public void updateCustomer(CustomerInfo customerInfo) {
    
    final HttpRequest request = mHttpClient.newRequest();
    request.setMethod(HttpRequest.Method.POST);
    request.setRelativePath("/customer");
    request.setContentType(CONTENT_TYPE);
    request.setBody(ProximityUtility.makeJsonString(customerInfo));
    request.setResponseHandler(new HttpResponseHandler<String>() {

      @Override
      public void onResponse(String result, Throwable error) {

        // Apart from the 401 retry, the response and any error are ignored.
        if (!preCheckRequest(request)) {

          return;
        }
      }
    });
    this.addRequest(request);
  }

  public void updateDevicePushToken(String deviceToken) {
    
    final HttpRequest request = mHttpClient.newRequest();
    request.setMethod(HttpRequest.Method.POST);
    request.setRelativePath("/device");
    request.setContentType(CONTENT_TYPE);
    // The body is built by hand as {"deviceToken":"<token>"} with the token inserted as given.
    request.setBody(String.format("{\"deviceToken\":\"%s\"}", deviceToken));
    request.setResponseHandler(new HttpResponseHandler<String>() {

      @Override
      public void onResponse(String result, Throwable error) {

        if (!preCheckRequest(request)) {

          return;
        }
      }
    });
    this.addRequest(request);
  }
}
