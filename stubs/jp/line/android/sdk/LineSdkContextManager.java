/*
 * Stand-in for the LINE SDK's context manager: remembers the application context and does nothing else.
 */
package jp.line.android.sdk;

import android.content.Context;

public class LineSdkContextManager {

    static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
