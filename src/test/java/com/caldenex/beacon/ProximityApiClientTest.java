/*
 * Checks how ProximityManager signs in to the stub proximity server and sends requests through
 * that sign-in: it signs in before the first request, signs in again and resends after a 401,
 * stops after a wrong secret, skips empty push tokens and uses a configured HttpClient. Each test
 * sets up the shared manager against the stub, triggers one call and waits through
 * AndroidHost.await until the server has kept something. It then checks the server's ordered
 * "METHOD /path" log and what the server stored under the client's token. ProximityTestBase
 * supplies a fresh server and reset singletons before each test.
 */
package com.caldenex.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.caldenex.beacon.http.HttpClient;
import com.caldenex.beacon.http.HttpRequest;
import com.caldenex.beacon.model.CustomerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import proximitystub.ProximityStubServer;

/** Sign-in to the proximity API and the requests that go through it. */
public class ProximityApiClientTest extends ProximityTestBase {

    /**
     * Takes the secret as a parameter so a test can pass a wrong one; the key, UUID and server URL
     * always come from the base class.
     */
    private ProximityManager setup(String secret) {
        return ProximityManager.sharedInstance().setup(app,
                new ProximityConfig(server.getUrl(), KEY, secret, UUID, false));
    }

    @Test
    public void firstRequestWaitsForSignInThenGoesOutWithTheToken() throws Exception {
        ProximityManager manager = setup(SECRET);
        CustomerInfo customer = new CustomerInfo();
        customer.customerID = "cust-7";
        customer.email = "ann@example.com";

        manager.updateCustomerInfo(customer);

        // The stub answers 401 to any request without a token it issued, so a kept customer means
        // the sign-in finished before POST /customer went out.
        assertTrue(AndroidHost.await(app, () -> !server.customers.isEmpty()));
        assertEquals(Arrays.asList("POST /auth/access-token", "POST /customer"), server.received);
        String token = manager.getCurrentApiClient().getAccessToken();
        // The customer is kept under the token the client now holds, which shows the request
        // carried that token.
        assertEquals("cust-7", server.customers.get(token).get("customerID").getAsString());
        assertEquals("ann@example.com", server.customers.get(token).get("email").getAsString());
        // The same token is also stored as an Authorization cookie for the configured server URL.
        assertEquals("Authorization=Bearer " + token,
                CookieManager.getInstance().getCookie(manager.getConfiguration().mServerUrl));
    }

    @Test
    public void unauthorizedRequestSignsInAgainAndIsResent() throws Exception {
        ProximityManager manager = setup(SECRET);
        manager.updateDevicePushToken("push-1");
        assertTrue(AndroidHost.await(app, () -> server.deviceTokens.containsValue("push-1")));
        String oldToken = manager.getCurrentApiClient().getAccessToken();

        // A new stub on the same port starts with no issued tokens and an empty log, so the
        // client's old token is now unknown and its next request gets a 401.
        int port = server.getPort();
        server.stop();
        server = new ProximityStubServer(port, ProximityStubServer.DATA_FILE);
        manager.updateDevicePushToken("push-2");

        assertTrue(AndroidHost.await(app, () -> server.deviceTokens.containsValue("push-2")));
        // The log shows the rejected POST /device, then a new sign-in, then the same request sent
        // again.
        assertEquals(Arrays.asList("POST /device", "POST /auth/access-token", "POST /device"), server.received);
        assertNotEquals(oldToken, manager.getCurrentApiClient().getAccessToken());
    }

    @Test
    public void wrongSecretGetsNoTokenAndSendsNothingElse() throws Exception {
        ProximityManager manager = setup("not-the-secret");
        manager.updateCustomerInfo(new CustomerInfo());

        // Waiting for the first request and then running the host a while longer gives any later
        // request time to reach the server before the log is checked.
        assertTrue(AndroidHost.await(app, () -> !server.received.isEmpty()));
        AndroidHost.run(app, 1000);
        assertEquals(Arrays.asList("POST /auth/access-token"), server.received);
        assertNull(manager.getCurrentApiClient().getAccessToken());
    }

    @Test
    public void pushTokenIsPostedAndAnEmptyOneSendsNothing() throws Exception {
        ProximityManager manager = setup(SECRET);
        // Both null and an empty string must send nothing; the single POST /device checked below
        // proves it.
        manager.updateDevicePushToken(null);
        manager.updateDevicePushToken("");
        manager.updateDevicePushToken("fcm-token-1");

        assertTrue(AndroidHost.await(app, () -> !server.deviceTokens.isEmpty()));
        assertEquals(Arrays.asList("POST /auth/access-token", "POST /device"), server.received);
        assertEquals("fcm-token-1", server.deviceTokens.get(manager.getCurrentApiClient().getAccessToken()));
    }

    @Test
    public void setupUsesTheConfiguredHttpClientWithTheApiUrl() throws Exception {
        List<String> seen = new ArrayList<>();
        AndroidSyncHttpClient real = new AndroidSyncHttpClient(app);
        // The URL has a trailing slash here; the expected list below shows setup passes it on
        // without the slash and with /api/v1 appended.
        ProximityConfig config = new ProximityConfig(server.getUrl() + "/", KEY, SECRET, UUID, false);
        // Delegates every call to a real AndroidSyncHttpClient and records the server URL and the
        // relative path of each queued request.
        config.setHttpClient(new HttpClient() {
            @Override
            public void setServerUrl(String serverUrl) {
                seen.add(serverUrl);
                real.setServerUrl(serverUrl);
            }

            @Override
            public HttpRequest newRequest() {
                return real.newRequest();
            }

            @Override
            public void addRequestToQueue(HttpRequest request) {
                seen.add(request.getRelativePath());
                real.addRequestToQueue(request);
            }

            @Override
            public void addHeader(String name, String value) {
                real.addHeader(name, value);
            }
        });

        ProximityManager.sharedInstance().setup(app, config).updateDevicePushToken("apns-2");

        assertTrue(AndroidHost.await(app, () -> !server.deviceTokens.isEmpty()));
        // setServerUrl comes first, then the sign-in request, then the device request.
        assertEquals(Arrays.asList(server.getUrl() + "/api/v1", "/auth/access-token", "/device"), seen);
    }
}
