package cn.cmgame.billing.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the carrier billing SDK, which is not rebuilt here. It charges nothing: every
 * purchase answers unpaid (result 2) unless a test sets another result code.
 */
public class GameInterface {
    private static int billingResult = 2;
    private static boolean musicEnabled = true;

    public interface IPayCallback {
        void onResult(int resultCode, String billingIndex, Object arg);
    }

    public interface GameExitCallback {
        void onConfirmExit();

        void onCancelExit();
    }

    /** For tests only: the result code that the next purchases answer. */
    public static void setBillingResult(int resultCode) {
        billingResult = resultCode;
    }

    /** For tests only: the music setting that isMusicEnabled reports. */
    public static void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }

    public static void initializeApp(Activity activity) {
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static void doBilling(Context context, boolean isShowUI, boolean isRepeated,
                                 String billingIndex, String cpParam, IPayCallback callback) {
        callback.onResult(billingResult, billingIndex, null);
    }

    public static void exit(Context context, final GameExitCallback callback) {
        new AlertDialog.Builder(context)
                .setMessage("退出游戏？")
                .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onConfirmExit();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancelExit();
                    }
                })
                .show();
    }
}
