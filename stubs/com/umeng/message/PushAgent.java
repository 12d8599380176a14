/*
 * Stand-in for the push SDK's agent. No push service is reached: it keeps the settings and the
 * handlers it is given, so that a run can hand a message to them (getMessageHandler,
 * getNotificationClickHandler).
 */
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent sInstance;

    private final String mRegistrationId;
    private int mDisplayNotificationNumber;
    private boolean mNotificationOnForeground = true;
    private UmengMessageHandler mMessageHandler;
    private UmengNotificationClickHandler mNotificationClickHandler;

    private PushAgent(Context context) {
        // The ID here is always the package name plus ".push", set once the agent is built; the
        // real agent returns a device token issued by the push service.
        mRegistrationId = context.getPackageName() + ".push";
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PushAgent(context);
        }
        return sInstance;
    }

    public String getRegistrationId() {
        return mRegistrationId;
    }

    public void setDisplayNotificationNumber(int number) {
        mDisplayNotificationNumber = number;
    }

    public void setNotificaitonOnForeground(boolean show) {
        mNotificationOnForeground = show;
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        mMessageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return mMessageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        mNotificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return mNotificationClickHandler;
    }
}
