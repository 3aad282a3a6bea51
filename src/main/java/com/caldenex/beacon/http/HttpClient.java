package com.caldenex.beacon.http;

/**
 * Sends the SDK's requests to the proximity API. ProximityConfig.setHttpClient lets an app bring its
 * own; otherwise setup() creates an AndroidSyncHttpClient.
 */
public interface HttpClient {

    /**
     * Every request's relative path is appended to this URL.
     */
    void setServerUrl(String serverUrl);

    HttpRequest newRequest();

    /**
     * Sends the request and hands the result to its response handler.
     */
    void addRequestToQueue(HttpRequest request);

    /**
     * Sent with every request; setting a header again replaces its value.
     */
    void addHeader(String name, String value);
}
