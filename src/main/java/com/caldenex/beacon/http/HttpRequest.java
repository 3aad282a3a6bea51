package com.caldenex.beacon.http;

/**
 * One call to the proximity API. It may be sent more than once (after a 401 it is queued again), so
 * the client sets the status code on every send.
 */
public class HttpRequest {

    public enum Method {
        GET, POST
    }

    private Method mMethod = Method.GET;
    private String mRelativePath = "";
    private String mBody;
    private String mContentType;
    private HttpResponseHandler<String> mResponseHandler;
    private int mStatusCode;

    public Method getMethod() {
        return mMethod;
    }

    public void setMethod(Method method) {
        mMethod = method;
    }

    public String getRelativePath() {
        return mRelativePath;
    }

    public void setRelativePath(String relativePath) {
        mRelativePath = relativePath;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public HttpResponseHandler<String> getResponseHandler() {
        return mResponseHandler;
    }

    public void setResponseHandler(HttpResponseHandler<String> responseHandler) {
        mResponseHandler = responseHandler;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode) {
        mStatusCode = statusCode;
    }
}
