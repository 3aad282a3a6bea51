package com.caldenex.beacon.http;

public interface HttpResponseHandler<T> {

    /**
     * error is null when the request succeeded.
     */
    void onResponse(T result, Throwable error);
}
