/*
 * Robolectric tests of the game's Android side: launching the manifest's launcher activity, the
 * view it shows, the music flag, purchase results, the exit dialog and the analytics session
 * logged on resume and pause. ShadowShopHandler takes the place of ShopHandler's native methods
 * and records each call in a static list. launch clears that list after setup, so each test sees
 * only the calls it makes itself. GameInterface keeps its billing result and music flag in static
 * fields, which resetBilling sets back to 2 and true after every test. Purchases go through buy,
 * which idles the main looper so that posted work and its toast have run before anything is
 * checked.
 */
package com.SynoBex.Me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import cn.cmgame.billing.api.GameInterface;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.manifest.ActivityData;
import org.robolectric.manifest.AndroidManifest;
import org.robolectric.manifest.IntentFilterData;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MyNewWorldTest.ShadowShopHandler.class)
public class MyNewWorldTest {
    /** Records the native calls that the game's library would receive. */
    @Implements(ShopHandler.class)
    public static class ShadowShopHandler {
        /**
         * The list is static because the shadowed methods are static, and it is shared by every
         * test.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected static void nativeHideWaitingLayer(int size) {
            calls.add("hide " + size);
        }

        @Implementation
        protected static void nativeBuySuccess(int waitTime) {
            calls.add("success " + waitTime);
        }
    }

    private ActivityController<? extends Activity> controller;

    /** Starts the game as the launcher does: the manifest's launcher activity, created and resumed. */
    @Before
    public void launch() throws Exception {
        // This is the same manifest the app is built from. If several activities carry the
        // launcher category, the last one found is used.
        AndroidManifest manifest = new AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null);
        String launcher = null;
        for (ActivityData activity : manifest.getActivityDatas().values()) {
            for (IntentFilterData filter : activity.getIntentFilters()) {
                if (filter.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                    launcher = activity.getName();
                }
            }
        }
        // setup drives the activity through create, start and resume, so a session start is
        // already logged when a test begins.
        controller = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup();
        ShadowShopHandler.calls.clear();
    }

    @After
    public void resetBilling() {
        // These are static, so without this reset a result set in one test would answer the
        // purchases of the next.
        GameInterface.setBillingResult(2);
        GameInterface.setMusicEnabled(true);
    }

    private static String buy(String id) {
        MyNewWorld.show1(id);
        // Without idling, work that show1 posts to the main thread, and the toast it shows, would
        // not have happened yet.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void applicationComesFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
    }

    @Test
    public void launcherShowsTheGameView() {
        MyNewWorld game = (MyNewWorld) controller.get();
        // The launched activity must have become the static instance, and its handler must be set.
        assertSame(game, MyNewWorld._instance);
        assertTrue(MyNewWorld._hander != null);
        ViewGroup content = game.findViewById(android.R.id.content);
        Cocos2dxGLSurfaceView view = (Cocos2dxGLSurfaceView) content.getChildAt(0);
        // These private fields of the view's EGL config chooser hold the sizes it was given, in
        // order red, green, blue, alpha, depth and stencil. The expected values are 5-6-5 colour,
        // no alpha, 16-bit depth and 8-bit stencil.
        Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");
        int[] sizes = new int[6];
        String[] names = {"mRedSize", "mGreenSize", "mBlueSize", "mAlphaSize", "mDepthSize", "mStencilSize"};
        for (int i = 0; i < names.length; i++) {
            sizes[i] = (Integer) ReflectionHelpers.getField(chooser, names[i]);
        }
        assertEquals("[5, 6, 5, 0, 16, 8]", Arrays.toString(sizes));
    }

    @Test
    public void musicFlagFollowsTheBillingSdk() {
        // turnOffMusic answers 1 while the SDK reports music on, and 0 once it is off.
        assertEquals(1, MyNewWorld.turnOffMusic());
        GameInterface.setMusicEnabled(false);
        assertEquals(0, MyNewWorld.turnOffMusic());
    }

    @Test
    public void paidPurchasesNotifyTheGame() {
        // Result 1 is a paid purchase. Item 1 shows [003] in its toast and item 2 shows [001].
        // Together the two purchases produce exactly one hide call with 2, followed by one success
        // call with 10.
        GameInterface.setBillingResult(1);
        assertEquals("购买道具：[003] 成功！", buy("1"));
        assertEquals("购买道具：[001] 成功！", buy("2"));
        assertEquals("[hide 2, success 10]", ShadowShopHandler.calls.toString());
    }

    @Test
    public void unpaidAndCancelledPurchasesOnlyShowAToast() {
        // With no result set, a purchase answers 2 and shows the failure toast. Result 3 shows the
        // cancel toast, and neither case reaches the native methods.
        assertEquals("购买道具：[003] 失败！", buy("1"));
        GameInterface.setBillingResult(3);
        assertEquals("购买道具：[001] 取消！", buy("2"));
        assertTrue(ShadowShopHandler.calls.isEmpty());
    }

    @Test
    public void otherItemsAreIgnoredAndNonNumbersThrow() {
        // An id with no item behind it shows no toast at all.
        buy("3");
        assertEquals(0, ShadowToast.shownToastCount());
        try {
            MyNewWorld.show1("x");
            // This AssertionError is not caught by the NumberFormatException handler, so it fails
            // the test whenever show1 accepts "x".
            throw new AssertionError("no NumberFormatException");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void cancelledExitKeepsTheGame() {
        MyNewWorld.exitGame();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button cancels the exit, so the activity must keep running.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("取消退出", ShadowToast.getTextOfLatestToast());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void resumeAndPauseOpenAndCloseAnAnalyticsSession() {
        // The end line also carries the session length in milliseconds, which varies from run to
        // run, so only prefixes are compared.
        assertTrue(lastAnalyticsLog().startsWith("session start: com.SynoBex.Me.MyNewWorld"));
        controller.pause();
        assertTrue(lastAnalyticsLog().startsWith("session end: com.SynoBex.Me.MyNewWorld"));
    }

    private static String lastAnalyticsLog() {
        // At least one entry must exist under the tag, or get(-1) throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobclickAgent");
        return logs.get(logs.size() - 1).msg;
    }
}
