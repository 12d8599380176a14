/*
 * Follows an alarm push from arrival to reading. Handing a message to the push agent's handler
 * raises the account's unread count and shows the main screen's dot. Tapping the push starts
 * NoticeActivity for a known device, and opening that screen lists the alarm and zeroes the count,
 * so the dot hides when the main screen resumes. Further tests check that each tab's alarm button
 * opens the notice screen on the first tap and that a push for an unknown serial starts nothing.
 */
package com.cd.view.activity.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.MainActivity;
import com.cd.view.manager.account.Account;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AlarmNoticeTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBroadcasts();
    }

    /**
     * The message carries only extras: the device serial and a fixed alarm id. Its title and body
     * stay unset, and the handlers under test are fed nothing else.
     */
    static UMessage push(String deviceSn) {
        UMessage message = new UMessage();
        message.extra = new HashMap<>();
        message.extra.put("deviceSn", deviceSn);
        message.extra.put("alarmId", "42");
        return message;
    }

    @Test
    public void pushRaisesTheDotAndTheNoticeScreenListsAndClearsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Account account = Account.getInstance();
        TestSupport.addDevice("HB00000001", "admin", "123456");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View dot = main.get().findViewById(R.id.msg_num);
        assertEquals(View.GONE, dot.getVisibility());

        // getNotification is called directly, as on a real push arrival. Idling the main looper
        // then runs any UI-thread work the handler queued before the dot is checked.
        PushAgent.getInstance(app).getMessageHandler().getNotification(app, push("HB00000001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, account.getAllUnreadCount());
        assertEquals(View.VISIBLE, dot.getVisibility());

        // Tapping the push opens the notice screen for a device of the account.
        PushAgent.getInstance(app).getNotificationClickHandler().dealWithCustomAction(app, push("HB00000001"));
        // The click handler starts the screen from the application context, so the intent is read
        // from the application's shadow and not from an activity's.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NoticeActivity.class.getName(), next.getComponent().getClassName());

        // The main screen is paused and stopped while the notice screen is in front, so the dot
        // check after start/resume sees what the main screen shows on return.
        main.pause().stop();
        NoticeActivity notice = Robolectric.buildActivity(NoticeActivity.class, next).setup().get();
        ListView list = notice.findViewById(R.id.notice_list);
        assertEquals(1, list.getAdapter().getCount());
        // The single row's text begins with the device serial the push named.
        assertTrue(list.getAdapter().getItem(0).toString().startsWith("HB00000001"));
        // Opening the notice screen is enough to mark the alarm read.
        assertEquals(0, account.getAllUnreadCount());

        main.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void theAlarmDotOfEachTabOpensTheNoticeScreenOnTheFirstTap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The live tab's fragment is found by its "video" tag.
        main.getFragmentManager().findFragmentByTag("video").getView().findViewById(R.id.alarm_layout).performClick();
        assertEquals(NoticeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.playBackFragment();
        // Idling commits the fragment switch, so the "playback" tag can be found.
        shadowOf(Looper.getMainLooper()).idle();
        main.getFragmentManager().findFragmentByTag("playback").getView().findViewById(R.id.alarm_layout).performClick();
        assertEquals(NoticeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOnAPushForAnUnknownDeviceOpensNothing() {
        Application app = RuntimeEnvironment.getApplication();
        PushAgent.getInstance(app).getNotificationClickHandler().dealWithCustomAction(app, push("HB99999999"));
        // A serial not among the account's devices is ignored, and no activity intent is queued.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
