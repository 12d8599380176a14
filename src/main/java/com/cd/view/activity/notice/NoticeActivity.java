/*
 * Rebuilds the alarm list each time the screen resumes, one text row per alarm: the device's name,
 * or its serial if the device is unknown or unnamed, over the alarm time. It then marks every
 * alarm read, which saves them and broadcasts the alarm-changed action with the new unread count.
 */
package com.cd.view.activity.notice;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cd.view.R;
import com.cd.view.activity.BaseActivity;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Device;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the alarms pushed for the account's devices, newest first. Once shown they count as read.
 */
public class NoticeActivity extends BaseActivity {

    ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        mList = (ListView) findViewById(R.id.notice_list);
        // The ListView shows this view in place of the list whenever the adapter has no rows.
        mList.setEmptyView(findViewById(R.id.notice_empty));
    }

    @Override
    protected void onResume() {
        super.onResume();
        List<String> rows = new ArrayList<>();
        for (Account.Alarm alarm : mAccount.getAlarms()) {
            Device device = mAccount.findDeviceBySn(alarm.deviceSn);
            String name = (device == null || device.getName().isEmpty()) ? alarm.deviceSn : device.getName();
            // alarm.time is milliseconds since the epoch, as stamped by
            // Account.onAlarmNotification, formatted here in the phone's time zone.
            rows.add(name + "\n" + DateFormat.format("yyyy-MM-dd HH:mm:ss", alarm.time));
        }
        mList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // Called on every resume, so the listed alarms count as read as soon as the screen is in
        // front again.
        mAccount.markAllAlarmsRead();
    }
}
