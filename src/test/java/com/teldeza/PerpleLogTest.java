/*
 * Under Robolectric, each PerpleLog level call is made once with IsDebug off and once with it on.
 * ShadowLog shows which calls reached android Log: two entries (error and info) when off, seven
 * when on.
 */
package com.teldeza;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.util.Log;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * PerpleLog writes verbose, debug and warning only in debug mode, error and info always.
 */
@RunWith(RobolectricTestRunner.class)
public class PerpleLogTest {
    private static final String TAG = "PerpleLogTest";

    @After
    public void resetDebug() {
        // IsDebug is a static flag, so it is reset to keep this test's setting out of other tests.
        PerpleSDK.IsDebug = false;
    }

    @Test
    public void debugModeOpensVerboseDebugAndWarning() {
        PerpleSDK.IsDebug = false;
        logEveryLevel();
        assertEquals(Arrays.asList(Log.ERROR, Log.INFO), loggedLevels());

        // Clearing ShadowLog makes the second list hold only the debug-mode batch.
        ShadowLog.clear();
        PerpleSDK.IsDebug = true;
        logEveryLevel();
        // The JSONObject overload of d and the throwable overload of w log at the same levels as
        // their string forms, so DEBUG and WARN each appear twice.
        assertEquals(Arrays.asList(Log.VERBOSE, Log.DEBUG, Log.DEBUG, Log.WARN, Log.WARN, Log.ERROR, Log.INFO),
                loggedLevels());
    }

    private static void logEveryLevel() {
        PerpleLog.v(TAG, "v");
        PerpleLog.d(TAG, "d");
        PerpleLog.d(TAG, new JSONObject());
        PerpleLog.w(TAG, "w");
        PerpleLog.w(TAG, "w", new Exception("w"));
        PerpleLog.e(TAG, "e");
        PerpleLog.i(TAG, "i");
    }

    private static List<Integer> loggedLevels() {
        List<Integer> levels = new ArrayList<>();
        // Only entries under TAG are kept, in the order they were logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(TAG)) {
            levels.add(item.type);
        }
        return levels;
    }
}
