/*
 * Holds the control flags for one HTTP request: a cancel flag that cancel() only sets for callers
 * to poll, an active flag, a flag to keep an upload, and the request itself so that abort() can
 * stop it.
 */
package com.pelsavio.safesync.humyo;

import org.apache.http.client.methods.HttpRequestBase;

public class RequestStatus {
    private HttpRequestBase httpReq = null;
    private Boolean notDeleteUpload = false;
    private Boolean cancelled = false;
    private boolean isActive = false;

    public RequestStatus(HttpRequestBase req) {
        httpReq = req;
    }

    public void setHttpReq(HttpRequestBase httpRequest) {
        httpReq = httpRequest;
    }

    public Boolean isNotDeleteUpload() {
        return notDeleteUpload;
    }

    public void setNotDeleteUpload(Boolean notDeleteUpload) {
        this.notDeleteUpload = notDeleteUpload;
    }

    public void cancel() {
        cancelled = true;
    }

    public Boolean isCancelled() {
        return cancelled;
    }

    /**
     * Returns true only when this call aborted the request, and false when there is no request or
     * it was already aborted.
     */
    public boolean abort() {
        if (httpReq == null)
            return false;
        if (!httpReq.isAborted()) {
            httpReq.abort();
            return true;
        }
        return false;
    }

    public Boolean isAborted() {
        if (httpReq == null)
            return false;
        return httpReq.isAborted();
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }
}
