package com.baidu.down.request.taskmanager;

import android.content.Context;

/**
 * The one entry to the download machinery, made on first call.
 */
public class TaskFacade {
    private static TaskFacade sInstance;
    private final BinaryTaskMng mBinaryTaskMng = new BinaryTaskMng();

    public static synchronized TaskFacade getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TaskFacade();
        }
        return sInstance;
    }

    public BinaryTaskMng getBinaryTaskMng() {
        return mBinaryTaskMng;
    }
}
