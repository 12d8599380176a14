/*
 * Stand-in for the push SDK's message handler: builds the notification shown for a push.
 */
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    public Notification getNotification(Context context, UMessage uMessage) {
        return new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(uMessage.title)
                .setContentText(uMessage.text)
                .build();
    }
}
