package com.baidu.down.request.taskmanager;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * The downloads' HTTP client, shared by them. Redirects are off: the download worker follows them
 * itself.
 */
public class DownloadHttpClient extends DefaultHttpClient {
    private boolean mRangeSplitEnabled;

    public DownloadHttpClient() {
        super(new PoolingClientConnectionManager());
        HttpClientParams.setRedirecting(getParams(), false);
    }

    /** Whether a resent range is asked for in pieces of 300 KiB at most. */
    public boolean isRangeSplitEnabled() {
        return mRangeSplitEnabled;
    }

    public void setRangeSplitEnabled(boolean enabled) {
        mRangeSplitEnabled = enabled;
    }
}
