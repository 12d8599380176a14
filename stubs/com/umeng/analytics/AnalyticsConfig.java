/*
 * Stand-in for the analytics SDK's settings: keeps what it is given and sends nothing.
 */
package com.umeng.analytics;

public class AnalyticsConfig {

    static boolean sEncrypt;

    public static void enableEncrypt(boolean enable) {
        sEncrypt = enable;
    }
}
