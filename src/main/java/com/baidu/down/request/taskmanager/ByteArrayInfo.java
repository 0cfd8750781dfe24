package com.baidu.down.request.taskmanager;

/**
 * A block of downloaded bytes and the file position they belong at.
 */
public class ByteArrayInfo {
    public byte[] mByteArray;
    public int mByteArrayLength;
    public long mFilePos;
}
