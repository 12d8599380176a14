/*
 * Hosts the two main tabs as fragments in R.id.main_content and switches between them by hide and
 * show, so each tab keeps its state. The live-view fragment is added at creation and the playback
 * one only on first use; both are first looked up by tag, because a recreated activity gets them
 * back from the fragment manager. Every click first closes the left menu, then switches tab or
 * starts the add-device or notice screen. showDeviceList is the path by which a picked device
 * reaches the live-view fragment.
 */
package com.cd.view.activity;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cd.view.R;
import com.cd.view.activity.device.AddDeviceActivity;
import com.cd.view.activity.notice.NoticeActivity;
import com.cd.view.activity.playback.MainPlaybackFragment;
import com.cd.view.activity.video.MainVideoFragment;
import com.cd.view.manager.device.Device;

import java.util.List;

/**
 * Main screen: a live-view tab and a playback tab, a left menu and the account's device list.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tags under which the fragments are added, so they can be found again after the activity is
     * recreated.
     */
    static final String TAG_VIDEO = "video";
    static final String TAG_PLAYBACK = "playback";

    MainVideoFragment mVideoFragment;
    MainPlaybackFragment mPlaybackFragment;
    View mMenuLayout;
    View mTabVideo;
    View mTabPlayback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mMenuLayout = findViewById(R.id.menu_layout);
        mTabVideo = findViewById(R.id.tab_video);
        mTabPlayback = findViewById(R.id.tab_playback);
        int[] clickIds = {R.id.tab_video, R.id.tab_playback, R.id.menu_layout, R.id.menu_video,
                R.id.menu_playback, R.id.menu_add_device, R.id.menu_notice};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }

        // On a restored activity the fragment manager already holds the fragments, so adding new
        // ones here would put a second copy into the container.
        mVideoFragment = (MainVideoFragment) getFragmentManager().findFragmentByTag(TAG_VIDEO);
        mPlaybackFragment = (MainPlaybackFragment) getFragmentManager().findFragmentByTag(TAG_PLAYBACK);
        if (mVideoFragment == null) {
            mVideoFragment = new MainVideoFragment();
            getFragmentManager().beginTransaction().add(R.id.main_content, mVideoFragment, TAG_VIDEO).commit();
        }
        // Marked selected on every creation, restored or not.
        mTabVideo.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The menu closes on any click, including a click on the menu layout itself, which matches
        // no branch below and so only closes it.
        mMenuLayout.setVisibility(View.GONE);
        if (id == R.id.tab_video || id == R.id.menu_video) {
            videoFragment();
        } else if (id == R.id.tab_playback || id == R.id.menu_playback) {
            playBackFragment();
        } else if (id == R.id.menu_add_device) {
            startActivity(new Intent(this, AddDeviceActivity.class));
        } else if (id == R.id.menu_notice) {
            startActivity(new Intent(this, NoticeActivity.class));
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open menu; only with the menu closed does it leave the activity.
        if (mMenuLayout.getVisibility() == View.VISIBLE) {
            mMenuLayout.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Opens the left menu.
     */
    public void showMenuLayout() {
        mMenuLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the live-view tab.
     */
    public void videoFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Null until the playback tab has been opened once, so before then there is nothing to
        // hide.
        if (mPlaybackFragment != null) {
            transaction.hide(mPlaybackFragment);
        }
        transaction.show(mVideoFragment).commit();
        mTabVideo.setSelected(true);
        mTabPlayback.setSelected(false);
    }

    /**
     * Shows the playback tab; it is created the first time.
     */
    public void playBackFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction().hide(mVideoFragment);
        // Created on the first switch to playback; later switches only show it.
        if (mPlaybackFragment == null) {
            mPlaybackFragment = new MainPlaybackFragment();
            transaction.add(R.id.main_content, mPlaybackFragment, TAG_PLAYBACK);
        } else {
            transaction.show(mPlaybackFragment);
        }
        transaction.commit();
        mTabVideo.setSelected(false);
        mTabPlayback.setSelected(true);
    }

    /**
     * Lists the account's devices with the given one marked; a pick shows that device in the
     * live-view tab.
     */
    public void showDeviceList(String deviceSn) {
        final List<Device> devices = mAccount.getMyDevices();
        String[] names = new String[devices.size()];
        // Stays -1 when no device has the given serial, or the serial is null, which leaves the
        // dialog with no item checked.
        int checked = -1;
        for (int i = 0; i < names.length; ++i) {
            Device device = devices.get(i);
            // A device with an empty name is listed by its serial instead.
            names[i] = device.getName().isEmpty() ? device.getDeviceSn() : device.getName();
            if (device.getDeviceSn().equals(deviceSn)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.main_device_list)
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which indexes names, and names was built from devices in the same order,
                        // so it maps back to the picked device; devices is the copy taken when the
                        // dialog opened.
                        mVideoFragment.setCurrentDevice(devices.get(which));
                    }
                })
                .show();
    }
}
