package com.baidu.down.task;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Receives the responses of a download and tells the caller how it goes.
 */
public abstract class DownloadListener {
    /** True until the caller stops the download. */
    public volatile boolean active = true;
    /** True until a response shows that the server cannot resume. */
    public boolean rangeSupported = true;

    /**
     * Consumes one response and returns the file position reached.
     */
    public abstract long handleResponse(HttpUriRequest request, HttpResponse response)
            throws IOException;

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onCancelled() {
    }

    public void sendFailure(Exception e, byte[] responseBody) {
    }

    public void sendFailureMessage(Exception e, String responseBody) {
    }
}
