/*
 * Sends each queued HttpRequest on its own thread with a blocking HttpURLConnection to the server
 * URL plus the request's relative path, carrying every header added so far. The body, or the
 * IOException, goes back to the request's handler on the main thread. setServerUrl has to be
 * called before requests are queued. Headers live in a concurrent map because addHeader may run
 * while a worker thread copies them onto a connection.
 */
package com.caldenex.beacon;

import android.content.Context;

import com.caldenex.beacon.http.HttpClient;
import com.caldenex.beacon.http.HttpRequest;
import com.caldenex.beacon.http.HttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The default HttpClient: each queued request is sent with a blocking HttpURLConnection call on a
 * new thread, and its handler gets the response body, or an error for a failed call or a status
 * that is not 2xx, on the main thread.
 */
public class AndroidSyncHttpClient implements HttpClient {

    /**
     * Shared by every send; a repeated name replaces its value, and the concurrent map lets worker
     * threads iterate while addHeader puts.
     */
    private final Map<String, String> mHeaders = new ConcurrentHashMap<String, String>();
    /**
     * Read on the worker thread at send time; while it is unset the URL starts with "null", and
     * the resulting MalformedURLException reaches the handler as an IOException.
     */
    private String mServerUrl;

    /**
     * The context is not needed to send requests; the constructor matches ProximityManager.setup().
     */
    public AndroidSyncHttpClient(Context context) {
    }

    @Override
    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }

    @Override
    public HttpRequest newRequest() {
        return new HttpRequest();
    }

    @Override
    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    @Override
    public void addRequestToQueue(final HttpRequest request) {
        // The blocking network call runs off the caller's thread.
        ProximityUtility.runOnNewThread(new Runnable() {

            @Override
            public void run() {
                String result = null;
                Throwable error = null;
                try {
                    result = send(request);
                } catch (IOException e) {
                    error = e;
                }
                // Copied into final locals so that the inner Runnable can capture them; after a
                // send exactly one of body and failure is non-null.
                final String body = result;
                final Throwable failure = error;
                final HttpResponseHandler<String> handler = request.getResponseHandler();
                // Without a handler the response is dropped.
                if (handler != null) {
                    ProximityUtility.runOnMainThread(new Runnable() {

                        @Override
                        public void run() {
                            handler.onResponse(body, failure);
                        }
                    });
                }
            }
        });
    }

    private String send(HttpRequest request) throws IOException {
        // a resent request must not keep the status of its last send when this one gets none
        request.setStatusCode(0);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(mServerUrl + request.getRelativePath()).openConnection();
        try {
            connection.setRequestMethod(request.getMethod().name());
            for (Map.Entry<String, String> header : mHeaders.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (request.getContentType() != null) {
                connection.setRequestProperty("Content-Type", request.getContentType());
            }
            if (request.getBody() != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // getResponseCode sends the request and blocks until the status line is read.
            int status = connection.getResponseCode();
            request.setStatusCode(status);
            // For 4xx and 5xx the body comes from the error stream, which may be null, hence the
            // empty-string fallback.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in);
            // Any status outside 200–299 becomes an IOException such as "HTTP 401 from /pulse: …",
            // while the status stays set on the request for the caller to inspect.
            if (status < 200 || status >= 300) {
                throw new IOException(String.format("HTTP %d from %s: %s", status,
                        request.getRelativePath(), body));
            }
            return body;
        } finally {
            // In finally, so the connection is released on success and on every thrown error.
            connection.disconnect();
        }
    }

    /**
     * Reads to the end of the stream in 4 KB chunks, closes it, and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }
}
