package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it opens a session on resume,
 * closes it on pause and writes both, with the session's length, to the log instead of sending them.
 */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";
    private static long sessionStart;

    public static void onResume(Context context) {
        sessionStart = SystemClock.elapsedRealtime();
        Log.i(TAG, "session start: " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        long length = SystemClock.elapsedRealtime() - sessionStart;
        Log.i(TAG, "session end: " + context.getClass().getName() + ", " + length + " ms");
    }
}
