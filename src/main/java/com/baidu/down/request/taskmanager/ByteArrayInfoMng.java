package com.baidu.down.request.taskmanager;

/**
 * Hands out the blocks that downloads read into.
 */
public class ByteArrayInfoMng {
    private static final int BYTE_ARRAY_SIZE = 16 * 1024;

    public ByteArrayInfo getByteArray() {
        ByteArrayInfo info = new ByteArrayInfo();
        info.mByteArray = new byte[BYTE_ARRAY_SIZE];
        return info;
    }
}
