package com.baidu.down.request.taskmanager;

/**
 * Holds what the downloads share: their HTTP client and their blocks.
 */
public class BinaryTaskMng {
    private final ByteArrayInfoMng mByteArrayInfoMng = new ByteArrayInfoMng();
    private final DownloadHttpClient mHttpClient = new DownloadHttpClient();

    public ByteArrayInfoMng getByteArrayInfoMng() {
        return mByteArrayInfoMng;
    }

    public DownloadHttpClient getHttpClient() {
        return mHttpClient;
    }
}
