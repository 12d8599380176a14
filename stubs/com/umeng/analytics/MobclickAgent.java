/*
 * Stand-in for the analytics SDK's agent: keeps the settings it is given and sends nothing.
 */
package com.umeng.analytics;

public class MobclickAgent {

    static boolean sCatchUncaughtExceptions;
    static boolean sActivityDurationTrack = true;

    public static void setCatchUncaughtExceptions(boolean enable) {
        sCatchUncaughtExceptions = enable;
    }

    public static void openActivityDurationTrack(boolean enable) {
        sActivityDurationTrack = enable;
    }
}
