/*
 * A thin switch over android.util.Log: each method tests its own bit in one shared flag and drops
 * the message when that bit is off.
 */
package com.cd.view.util;

/**
 * App log: each level is switched on by a bit of the flag (1 info, 2 warning, 4 error; 31 turns
 * everything on) and written through android.util.Log.
 */
public class Log {

    public static final int FLAG_INFO = 1;
    public static final int FLAG_WARN = 2;
    public static final int FLAG_ERROR = 4;

    /**
     * Starts at 0, so nothing is written until setFlag() is called; volatile, so a change made on
     * one thread is seen by the others.
     */
    private static volatile int smFlag = 0;

    public static void setFlag(int flag) {
        smFlag = flag;
    }

    public static int getFlag() {
        return smFlag;
    }

    public static void i(String tag, String msg) {
        // Example: flag 5 (1 | 4) writes info and error messages but not warnings.
        if (0 != (smFlag & FLAG_INFO)) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (0 != (smFlag & FLAG_WARN)) {
            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (0 != (smFlag & FLAG_ERROR)) {
            android.util.Log.e(tag, msg);
        }
    }
}
