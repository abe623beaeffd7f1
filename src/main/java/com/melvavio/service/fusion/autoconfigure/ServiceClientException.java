/*
 * Carries a failed remote client call together with the URL it targeted and the request body it
 * sent, so error handlers can log or replay it; the flag tells whether the failure came from a
 * fire-and-forget call that no caller waited on.
 */
package com.melvavio.service.fusion.autoconfigure;

/**
 * Client调用异常
 */
public class ServiceClientException extends RuntimeException {
    private String url;
    private String body;
    private boolean isAsynchronous;

    /**
     * Defaults to a synchronous failure, one the caller sees directly.
     */
    public ServiceClientException(Throwable cause, String url, String body) {
        this(cause, url, body, false);
    }

    public ServiceClientException(Throwable cause, String url, String body, boolean isAsynchronous) {
        super(cause);
        this.url = url;
        this.body = body;
        this.isAsynchronous = isAsynchronous;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isAsynchronous() {
        return isAsynchronous;
    }

    public void setAsynchronous(boolean asynchronous) {
        isAsynchronous = asynchronous;
    }
}
