/*
 * Writes each message to logcat at debug level under the tag DebugLog.
 */
package io.core.log;

import android.util.Log;

public class DebugLog {

    public static boolean enabled;

    public static void log(String msg) {
        Log.d("DebugLog", msg);
    }
}
