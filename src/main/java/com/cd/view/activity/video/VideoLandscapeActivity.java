/*
 * Shows one device's live channels full-screen in landscape, paged through a VideoGridPagerView as
 * 1, 4 or 9 cell grids or a single zero-channel page, with top and bottom bars and side panels for
 * sound, talkback, recording, snapshots, picture adjustment, definition, PTZ and alarm inputs.
 * Each user action pushes mHideMenuTime, a System.nanoTime deadline, into the future; the
 * pool-thread OnHideMenu task checks it every two seconds and posts hideMenu to the main thread
 * once it has passed. Which panels are open is kept as bits in mMenuFlag, which only showMenu and
 * hideMenu change. PTZ buttons write an action code into mPtzAction and a snapshot of the page's
 * channels into mPtzChannels, and PtzActionTimer sends them from the timer pool every 200 ms. The
 * timers and broadcast receivers are started in onResume and stopped in onPause, and the
 * per-device grid mode is saved in the account config as 1, 2, 9 or 3 (the zero-channel page).
 */
package com.cd.view.activity.video;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cd.view.R;
import com.cd.view.activity.BaseActivity;
import com.cd.view.activity.playback.PlayBackLandscapeActivity;
import com.cd.view.manager.ManagerError;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.cd.view.manager.device.DeviceChannel;
import com.cd.view.util.Log;
import com.cd.view.util.ScreenOrientation;
import com.cd.view.widget.DefinitionView;
import com.cd.view.widget.GesturePlaySurfaceView;
import com.cd.view.widget.GridVideoView;
import com.cd.view.widget.PromptDialog;
import com.cd.view.widget.RealViewToast;
import com.cd.view.widget.VideoGridPagerView;
import com.hanbang.netsdk.AlarmInInformation;
import com.hanbang.netsdk.VideoParam;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 用以全屏预览
 */
public class VideoLandscapeActivity extends BaseActivity {
    String TAG = "VideoLandscapeActivity";
    static final int HIDE_MENU_DELAY_TIME_MS = 9000;
    /**
     * Converts the 9000 ms delay to nanoseconds (9,000,000,000) so it can be added directly to
     * System.nanoTime(); the long literal makes the product long, because 9000 * 1000000 computed
     * as int would overflow.
     */
    static final long HIDE_MENU_DELAY_TIME = HIDE_MENU_DELAY_TIME_MS * 1000000L;
    /**
     * Fixed delay between runs of OnHideMenu. Combined with the 9 s deadline, a menu that is left
     * alone hides somewhere between about 9 and 11 seconds after the last touch, depending on
     * where the check falls.
     */
    static final int HIDE_MENU_PERIOD = 2000;
    /**
     * Period of PtzActionTimer and also the wait before the delayed stop tasks run after a zoom,
     * focus or iris button is released.
     */
    static final int PTZ_ACTION_PERIOD = 200; // ms

    /**
     * Panel bits for mMenuFlag. Each is a distinct power of two, so several can be combined with |
     * and tested with &; for example OnHideMenu passes 1 | 2 | 8 | 16 = 27 to close the bars,
     * adjust, clarity and definition panels in one call.
     */
    static final int MENU_FLAG_NONE = 0;
    static final int MENU_FLAG_VIDEO_MENU = 1;
    static final int MENU_FLAG_VIDEO_RIGHT_ADJUST = 2;
    static final int MENU_FLAG_VIDEO_RIGHT_TALK = 4;
    static final int MENU_FLAG_VIDEO_RIGHT_CLARITY = 8;
    static final int MENU_FLAG_VIDEO_BOTTOM_DEFINITION = 16;
    static final int MENU_FLAG_VIDEO_RIGHT_PTZ = 32;
    static final int MENU_FLAG_VIDEO_RIGHT_ALARM = 64;

    VideoGridPagerView mVideoGridPagerView;

    RecyclerView mRecyclerView;
    TextView mChannelCount, mChannelName;
    ImageView mMute, mTab_ptz, mTab_adjust, mDefinitionTab, mAlarmTab;
    View Screen4, Screen1, Screen9, ScreenMore;
    TextView mDefinitionText;
    LinearLayout mBottomLayoutInner;
    View mPreviewLayout, mAdjustLayout, mAlarmLayout, mRecord, mPTZLayout;
    TextView mBrightnessValue, mSaturationValue, mContrastValue, mSpeedText;
    View layoutRecordTime;
    TextView recordDuration;
    View recordOval;
    SeekBar mSeekBarBrightness, mSeekBarSaturation, mSeekBarContrast;// 亮度饱和度对比度

    ScreenOrientation mScreenOrientation;
    PopupWindow mScreenPopupWindow;

    View mLockScreen;

    DefinitionView mDefinitionView;

    /**
     * Handle of the repeating OnHideMenu task; it is non-null only between onResume and onPause,
     * and onResume uses null to avoid scheduling a second copy.
     */
    ScheduledFuture<?> mHideMenuFuture;
    /**
     * Nanosecond deadline after which OnHideMenu hides the menus. It is written on the main thread
     * by every interaction and read on the timer pool thread.
     */
    long mHideMenuTime = 0;
    /**
     * Non-null while the PTZ sender is scheduled; createPtzTimer and closePtzTimer use null as the
     * "not running" test, so both are safe to call repeatedly.
     */
    ScheduledFuture<?> mPtzActionFuture = null;
    /**
     * Code that PtzActionTimer sends on each tick; the touch handlers set it on press and set it
     * back to 0 on release or cancel.
     */
    int mPtzAction = 0;
    /**
     * Snapshot of the current page's channels, taken when a PTZ button is pressed. Both the PTZ
     * timer and the delayed stop tasks send their codes to this list. The timer reads it on the
     * pool thread, so the timer and changePtzChannels hold its lock.
     */
    final List<Channel> mPtzChannels = new ArrayList<Channel>();
    /**
     * Set by initVideo so that the next onGridSizeChanged or onPageChanged callback is skipped,
     * because initVideo writes the channel label and tab states itself; whichever callback runs
     * first clears it again.
     */
    boolean isSetDevice = false;

    /**
     * Single-stream pool used for the snapshot sound; it is released in onDestroy.
     */
    final SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
    /**
     * The snapshot click only plays a sound when this holds a nonzero sound id.
     */
    int mSnapshotSoundId = 0;

    /**
     * Bit set of the panels currently open, built from the MENU_FLAG constants.
     */
    int mMenuFlag = MENU_FLAG_NONE;

    BroadcastReceiver mDeviceConnectionStateReceiver = null;
    BroadcastReceiver mNetworkStatsReceiver = null;
    /**
     * While true the back key is ignored, grid and scroll gestures are off, and a tap on the video
     * only shows or hides the lock button.
     */
    boolean mLockFlag = false;

    /**
     * Picture parameters shared by the three sliders: initVideoParam seeds all three fields, and
     * each slider release updates one field and sends the whole set.
     */
    VideoParam mParam = new VideoParam();

    static final String IS_COME_FROM_PLAYBACK = "isComeFromPlayBack";
    /**
     * Request code for PlayBackLandscapeActivity, matched again in onActivityResult.
     */
    static final int REQUEST_PLAYBACK_LANDSCAPE_ACTIVITY = 50;
    /**
     * Alarm input list from the most recent query on the alarm tab; it is replaced on each query
     * and edited in place when an adapter row is tapped.
     */
    List<AlarmInInformation> mAlarmInInformations = new ArrayList<AlarmInInformation>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initView looks up its views, and
        // initScreenOrientationListener only builds the receivers that onResume later registers.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_landscape);
        initView();
        initScreenOrientationListener();
        Log.i(TAG, "onCreate");
    }

    /**
     * Creates the orientation watcher and both broadcast receivers. Nothing is registered here:
     * registration happens in onResume and is undone in onPause, so the receivers only run while
     * the screen is in the foreground.
     */
    private void initScreenOrientationListener() {
        //屏幕方向改变
        mScreenOrientation = new ScreenOrientation(this);
        mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                // Turning the phone upright leaves this screen the same way the back button does:
                // the result intent is set first so the caller gets the current channel and grid
                // size, then onBackPressed runs, which does nothing while the screen is locked.
                switch (screenOrientation) {
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        VideoLandscapeActivity.this.onSetResultIntent();
                        VideoLandscapeActivity.this.onBackPressed();
                        break;
                }
            }
        });

        //设备的连接状态
        mDeviceConnectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String deviceSn = intent.getStringExtra("extra_device_sn");
                int connectionState = intent.getIntExtra("extra_connection_state", 0);
                intent.getBooleanExtra("extra_channel_changed", false);
                // Connection state 0 is treated as a disconnect and 1 as a connect; any other
                // value leaves the screen unchanged.
                if (connectionState == 0) {
                    //设备断开时停止录像和小屏对讲
                    Device mDevice = mVideoGridPagerView.getCurrentPageChannels().get(0).getParentDevice();
                    String currentDeviceSn = mDevice.getDeviceSn();
                    if (currentDeviceSn.equals(deviceSn)) {
                        // Recording is stopped and its UI reset directly here, so the record
                        // button and timer do not keep showing a recording from a device that has
                        // gone away.
                        if (mVideoGridPagerView.isRecording()) {
                            mVideoGridPagerView.stopRecord();
                            hideRecordTime();
                            mRecord.setSelected(false);
                        }
                        hideMenu(MENU_FLAG_VIDEO_RIGHT_TALK);
                    }
                } else if (connectionState == 1) {
                    Device currentDevice = mVideoGridPagerView.getCurrentDevice();
                    // The alarm tab is re-evaluated on each connection, so it follows whatever
                    // alarm input count the device reports at that moment: enabled with the normal
                    // icon when the count is positive, disabled with the unsupported icon
                    // otherwise.
                    int alarmOutStatusNum = currentDevice.getAlarmInStatusCount();
                    if (alarmOutStatusNum > 0) {
                        mAlarmTab.setEnabled(true);
                        mAlarmTab.setImageResource(R.drawable.tab_alarm_set);
                    } else {
                        mAlarmTab.setEnabled(false);
                        mAlarmTab.setImageResource(R.drawable.tab_bar_output_no_suport);
                    }
                }
            }
        };

        //监听网络状况
        mNetworkStatsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                double txSpeed = intent.getDoubleExtra("extra_tx_speed", 0);
                double rxSpeed = intent.getDoubleExtra("extra_rx_speed", 0);
                // Upload and download rates are added into one figure for the speed label in the
                // top bar.
                updateNetworkStats(txSpeed + rxSpeed);
            }
        };
    }

    /**
     * Picks the unit by size: below 1024 * 1024 the value is divided by 1024 and passed to the KB
     * format, otherwise it is divided by 1024 * 1024 and passed to the MB format. For example
     * 512000 passes 500.0 to the KB format and 3145728 passes 3.0 to the MB format.
     */
    void updateNetworkStats(double speed) {
        String text;
        if (speed < 1024 * 1024) {
            String format = getResources().getString(R.string.network_stats_format_kb);
            text = String.format(format, speed / 1024);
        } else {
            String format = getResources().getString(R.string.network_stats_format_mb);
            text = String.format(format, speed / (1024 * 1024));
        }
        mSpeedText.setText(text);
    }

    /**
     * Order matters: the pager must exist before the menus are set up, because the right menu
     * reads and writes it, and all tab views must have been found before initVideo enables or dims
     * them.
     */
    void initView() {
        initVideoGridPagerView();
        initMenuVideoTop();
        initMenuVideoBottom();
        initMenuVideoRight();

        VideoIntent videoIntent = VideoIntent.from(getIntent());
        initVideo(videoIntent);

    }

    /**
     * When videoIntent is null nothing is set up: no device is given to the pager and the labels
     * keep their layout defaults.
     */
    void initVideo(VideoIntent videoIntent) {
        if (videoIntent != null) {
            // Raised before setDevice, setGridSize and setCurrentPage, so the page callback that
            // these calls may trigger does not overwrite the labels written below.
            isSetDevice = true;
            List<Device> devices = mAccount.getMyDevices();
            Channel currentChannel = videoIntent.getCurrentChannel();

            // With no channel in the intent, the first channel of the first device is used. If
            // there is no device or that device has no channels, the screen finishes.
            if (currentChannel == null && !devices.isEmpty()) {
                Device firstDevice = devices.get(0);
                List<Channel> channels = firstDevice.getChannels();
                if (!channels.isEmpty()) {
                    currentChannel = channels.get(0);
                }
            }

            Device currentDevice = null;
            if (currentChannel != null) {
                currentDevice = currentChannel.getParentDevice();
            } else {
                // No device or no channel to show: the screen closes.
                finish();
                return;
            }

            mVideoGridPagerView.setDevice(currentDevice);
            int alarmOutStatusNum = currentDevice.getAlarmInStatusCount();
            if (alarmOutStatusNum > 0) {
                mAlarmTab.setEnabled(true);
                mAlarmTab.setImageResource(R.drawable.tab_alarm_set);
            } else {
                mAlarmTab.setEnabled(false);
                mAlarmTab.setImageResource(R.drawable.tab_bar_output_no_suport);
            }
            // The grid size is applied before the page is looked up, because which page holds a
            // channel depends on how many cells each page has.
            mVideoGridPagerView.setGridSize(videoIntent.getGridRowCount(), videoIntent.getGridColumnCount());
            int pageIndex = mVideoGridPagerView.getPageOfChannel(currentChannel);
            mVideoGridPagerView.setCurrentPage(pageIndex);

            // The title shows the device name, or the serial number when the name is empty; an
            // empty result leaves the label as it was.
            String name = "";
            if (currentDevice != null) {
                if (currentDevice.getName().isEmpty()) {
                    name = currentDevice.getDeviceSn();
                } else {
                    name = currentDevice.getName();
                }
            }
            if (!name.isEmpty()) {
                mChannelName.setText(name);
            }
            // The pager starts with sound on in initVideoGridPagerView; here the saved preference
            // replaces that, and the mute button's selected state mirrors it.
            mVideoGridPagerView.setSound(mAccount.getConfig().getEnableSound());
            mMute.setSelected(mAccount.getConfig().getEnableSound());
            //预览页面的选中状态
            String text = "";
            // A one-row grid is single view and enables the four tabs, except when the device has
            // a zero channel and its saved grid size is 3, meaning the zero-channel page is shown.
            // Every multi-cell grid dims and disables the tabs.
            if (videoIntent.getGridRowCount() == 1) {//一画面
                mMute.setEnabled(true);
                mTab_adjust.setEnabled(true);
                mDefinitionTab.setEnabled(true);
                mTab_ptz.setEnabled(true);
                mTab_ptz.setImageResource(R.drawable.tab_ptz);
                mMute.setImageResource(R.drawable.tab_voice);
                mTab_adjust.setImageResource(R.drawable.tab_adjust);
                mDefinitionTab.setImageResource(R.drawable.tab_definition);

                // A device with one channel turns grid gestures off, so pinching cannot switch it
                // to a multi-cell layout, and the label reads "total 1 channel".
                if (currentDevice.getChannels().size() == 1) {
                    mVideoGridPagerView.setGridGesture(false);
                    text = getString(R.string.preview_total) + " 1 " + getString(R.string.preview_channel);
                } else {
                    if (currentDevice.getZeroChannel() != null) {
                        if (mAccount.getConfig().getDeviceGridSize(currentDevice.getDeviceSn()) == 3) {
                            // With a zero channel, the last page is the zero-channel page, so the
                            // page count minus one is shown as the channel count. For example,
                            // with 9 pages the zero-channel page reads "total 8 channels" and page
                            // index 2 reads "3/8".
                            text = getString(R.string.preview_total) + " " + (mVideoGridPagerView.getPageCount() - 1) + " "
                                    + getString(R.string.preview_channels);
                            mMute.setImageResource(R.drawable.tab_voice_d);
                            mTab_ptz.setImageResource(R.drawable.tab_ptz_d);
                            mTab_adjust.setImageResource(R.drawable.tab_adjust_d);
                            mDefinitionTab.setImageResource(R.drawable.tab_definition_d);

                            mMute.setEnabled(false);
                            mTab_adjust.setEnabled(false);
                            mDefinitionTab.setEnabled(false);
                            mTab_ptz.setEnabled(false);
                        } else {
                            text = (mVideoGridPagerView.getCurrentPage() + 1) + "/"
                                    + (mVideoGridPagerView.getPageCount() - 1);
                        }
                    } else {
                        // Without a zero channel the label is simply page/pages; for example, page
                        // index 0 of 4 pages reads "1/4".
                        text = (mVideoGridPagerView.getCurrentPage() + 1) + "/"
                                + (mVideoGridPagerView.getPageCount());
                    }
                }
            } else {
                text = (mVideoGridPagerView.getCurrentPage() + 1) + "/"
                        + (mVideoGridPagerView.getPageCount());
                mMute.setImageResource(R.drawable.tab_voice_d);
                mTab_ptz.setImageResource(R.drawable.tab_ptz_d);
                mTab_adjust.setImageResource(R.drawable.tab_adjust_d);
                mDefinitionTab.setImageResource(R.drawable.tab_definition_d);
                mMute.setEnabled(false);
                mTab_adjust.setEnabled(false);
                mDefinitionTab.setEnabled(false);
                mTab_ptz.setEnabled(false);
            }
            mChannelCount.setText(text);
        }
    }

    private void initMenuVideoRight() {
        //清晰度
        mDefinitionText = (TextView) findViewById(R.id.definition_text);
        mDefinitionView = (DefinitionView) findViewById(R.id.slide_select);
        // 40 is the fallback when no type is saved. The stored types map to slider positions as
        // 10→3 (high quality), 20→2 (balanced), 30→1 (smooth) and 40→0 (speed); any other value
        // leaves the slider and text untouched.
        int type = mAccount.getConfig().getVideoType(40);
        mVideoGridPagerView.setVideoType(type);
        switch (type) {
            case 10:
                mDefinitionView.setSelectedIndex(3);
                mDefinitionText.setText(getString(R.string.video_type_high_quality));
                break;
            case 20:
                mDefinitionView.setSelectedIndex(2);
                mDefinitionText.setText(getString(R.string.video_type_balanced));
                break;
            case 30:
                mDefinitionView.setSelectedIndex(1);
                mDefinitionText.setText(getString(R.string.video_type_smooth));
                break;
            case 40:
                mDefinitionView.setSelectedIndex(0);
                mDefinitionText.setText(getString(R.string.video_type_speed));
                break;
        }

        // Returning false lets the slider handle the touch itself; the listener only pushes back
        // the menu hide deadline while the user drags.
        mDefinitionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                return false;
            }
        });
        // Inverse of the mapping above: the chosen position is turned back into a type code, which
        // is saved in the config, applied to the pager and named in the text.
        mDefinitionView.setonSelectedListener(new DefinitionView.onSelectedListener() {
            @Override
            public void onSelected(int index) {
                switch (index) {
                    case 0:
                        mAccount.getConfig().setVideoType(40);
                        mVideoGridPagerView.setVideoType(40);
                        mDefinitionText.setText(getString(R.string.video_type_speed));
                        break;
                    case 1:
                        mAccount.getConfig().setVideoType(30);
                        mVideoGridPagerView.setVideoType(30);
                        mDefinitionText.setText(getString(R.string.video_type_smooth));
                        break;
                    case 2:
                        mAccount.getConfig().setVideoType(20);
                        mVideoGridPagerView.setVideoType(20);
                        mDefinitionText.setText(getString(R.string.video_type_balanced));
                        break;
                    case 3:
                        mAccount.getConfig().setVideoType(10);
                        mVideoGridPagerView.setVideoType(10);
                        mDefinitionText.setText(getString(R.string.video_type_high_quality));
                        break;
                }
            }
        });
        //锁屏
        mLockScreen = findViewById(R.id.lock_screen);
        mLockScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                // Each tap flips the lock. Locking hides the bars and disables grid and scroll
                // gestures; unlocking shows the bars again and re-enables both gestures.
                mLockFlag = !mLockFlag;
                mLockScreen.setSelected(mLockFlag);
                if (mLockFlag) {
                    hideMenu(VideoLandscapeActivity.MENU_FLAG_VIDEO_MENU);
                    // hideMenu(MENU_FLAG_VIDEO_MENU) makes the lock button invisible, so it is
                    // made visible again afterwards; this keeps a way to unlock on screen.
                    mLockScreen.setVisibility(View.VISIBLE);
                    mVideoGridPagerView.setGridGesture(false);
                    mVideoGridPagerView.setScrollGesture(false);
                } else {
                    showMenu(VideoLandscapeActivity.MENU_FLAG_VIDEO_MENU);
                    mVideoGridPagerView.setGridGesture(true);
                    mVideoGridPagerView.setScrollGesture(true);
                }
            }
        });

        //调节
        mBrightnessValue = (TextView) findViewById(R.id.brightness_value);
        mSaturationValue = (TextView) findViewById(R.id.saturation_value);
        mContrastValue = (TextView) findViewById(R.id.contrast_value);
        mSeekBarBrightness = (SeekBar) findViewById(R.id.seekBar_Brightness);
        mSeekBarSaturation = (SeekBar) findViewById(R.id.seekBar_Saturation);
        mSeekBarContrast = (SeekBar) findViewById(R.id.seekBar_contrast);

        // The labels start from the sliders' layout progress; initVideoParam replaces both the
        // positions and the labels with the saved values when the adjust panel opens.
        mBrightnessValue.setText(String.valueOf(mSeekBarBrightness.getProgress()));
        mSaturationValue.setText(String.valueOf(mSeekBarSaturation.getProgress()));
        mContrastValue.setText(String.valueOf(mSeekBarContrast.getProgress()));

        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Runs once per release. Only the field of the bar that was moved is updated, but
                // all three values are saved under the device serial number and channel index, and
                // the full set is sent to the page's first channel.
                Channel mChannel = mVideoGridPagerView.getCurrentPageChannels().get(0);
                switch (seekBar.getId()) {
                    case R.id.seekBar_Brightness:
                        mParam.brightValue = seekBar.getProgress();
                        break;
                    case R.id.seekBar_Saturation:
                        mParam.saturationValue = seekBar.getProgress();
                        break;
                    case R.id.seekBar_contrast:
                        mParam.contrastValue = seekBar.getProgress();
                        break;
                }
                Device mDevice = mVideoGridPagerView.getCurrentDevice();
                Channel mCurrentChannel = mVideoGridPagerView.getCurrentPageChannels().get(0);
                mAccount.getConfig().setVideoBrightValue(mDevice.getDeviceSn(), mCurrentChannel.getIndex(), mParam.brightValue);
                mAccount.getConfig().setVideoContrastValue(mDevice.getDeviceSn(), mCurrentChannel.getIndex(), mParam.contrastValue);
                mAccount.getConfig().setVideoSaturationValue(mDevice.getDeviceSn(), mCurrentChannel.getIndex(), mParam.saturationValue);

                // The whole shared parameter set is sent, so the untouched fields carry the values
                // initVideoParam loaded when the panel opened.
                mChannel.setDeviceVideoImageParam(mParam, null, null);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any bar movement refreshes all three labels from the current positions, which
                // keeps the labels correct whichever bar is dragged.
                mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                mBrightnessValue.setText(String.valueOf(mSeekBarBrightness.getProgress()));
                mSaturationValue.setText(String.valueOf(mSeekBarSaturation.getProgress()));
                mContrastValue.setText(String.valueOf(mSeekBarContrast.getProgress()));
            }
        };
        mSeekBarBrightness.setOnSeekBarChangeListener(listener);
        mSeekBarSaturation.setOnSeekBarChangeListener(listener);
        mSeekBarContrast.setOnSeekBarChangeListener(listener);


        mPreviewLayout = findViewById(R.id.preview_layout);
        mAdjustLayout = findViewById(R.id.adjust_layout);
        mRecord = findViewById(R.id.record);
        View mCapture = findViewById(R.id.capture);
        final ImageView mIntercom = (ImageView) findViewById(R.id.intercom);
        mMute = (ImageView) findViewById(R.id.voice);

        //回放
        View playBackBtn = findViewById(R.id.playback);
        playBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current channel is saved before leaving for playback, so the remembered
                // channel is valid when it is read back there.
                saveDeviceInfo();
                Intent intent = new Intent(VideoLandscapeActivity.this, PlayBackLandscapeActivity.class);
                startActivityForResult(intent, REQUEST_PLAYBACK_LANDSCAPE_ACTIVITY);
            }
        });

        //声音
        mMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                // The pager's sound state decides the direction of the toggle; the pager, the
                // button's selected state and the saved preference are always changed together.
                if (mVideoGridPagerView.getSound()) {
                    mVideoGridPagerView.setSound(false);
                    mMute.setSelected(false);
                    mAccount.getConfig().setEnableSound(false);
                    String msg = getResources().getString(R.string.playback_sound_off);
                    RealViewToast.makeShow(VideoLandscapeActivity.this, msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                } else {
                    mVideoGridPagerView.setSound(true);
                    mMute.setSelected(true);
                    mAccount.getConfig().setEnableSound(true);
                    String msg = getResources().getString(R.string.playback_sound_on);
                    RealViewToast.makeShow(VideoLandscapeActivity.this, msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                }
            }
        });

        //对讲
        mIntercom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
                // An empty page has no device to talk to, so only a failure toast is shown.
                if (channels.isEmpty()) {
                    String msg = getResources().getString(R.string.ERR_CANCELLED);
                    RealViewToast.makeShow(VideoLandscapeActivity.this, msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
                } else {
                    Channel channel = channels.get(0);
                    final Device device = channel.getParentDevice();
                    // Talkback is a device-level state, reached through the page's first channel;
                    // a second tap while it is running stops it.
                    if (device.isTalkbacking()) {
                        device.stopTalkback();
                        mIntercom.setSelected(false);
                        String msg = getResources().getString(R.string.video_voice_intercom_end);
                        RealViewToast.makeShow(VideoLandscapeActivity.this, msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                    } else {
                        final PromptDialog dlg = PromptDialog.show(v.getContext(),
                                R.string.video_voice_intercom_opening, false);
                        device.startTalkback(new Device.StartTalkbackCallback() {
                            @Override
                            public void onStartTalkback(final int error, Object tag) {
                                dlg.dismiss();
                                // v.post moves the result onto the main thread before the button
                                // and toasts are changed; error 0 means talkback started, and any
                                // other code is turned into a message by ManagerError.
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (error == 0) {
                                            mIntercom.setSelected(true);
                                            String msg = getResources().getString(R.string.video_voice_intercom_start);
                                            RealViewToast.makeShow(VideoLandscapeActivity.this, msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                                        } else {
                                            mIntercom.setSelected(false);
                                            String message = ManagerError.getErrorMessage(v.getContext(), error);
                                            RealViewToast.makeShow(VideoLandscapeActivity.this, message, R.drawable.result_failed, Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                            }
                        }, null);
                    }
                }
            }
        });

        //录像
        mRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                // The stop branch changes no view itself; the button and the time display are
                // reset in onRecordStopped, which also reports whether any file was saved.
                if (mVideoGridPagerView.isRecording()) {
                    mVideoGridPagerView.stopRecord();
                } else {
                    File recordDir = mAccount.getRecordDir();
                    boolean started = mVideoGridPagerView.startRecord(recordDir, new VideoGridPagerView.OnRecordListener() {
                        @Override
                        public void onRecordStopped(List<File> fileList) {
                            // An empty file list is reported as a failed save, anything else as
                            // success; in both cases the button is deselected and the time display
                            // hidden.
                            if (fileList.isEmpty()) {
                                String msg = getResources().getString(R.string.video_save_record_fail);
                                RealViewToast.makeShow(VideoLandscapeActivity.this, msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
                            } else {
                                String msg = getResources().getString(R.string.video_save_record_success);
                                RealViewToast.makeShow(VideoLandscapeActivity.this, msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                            }
                            v.setSelected(false);
                            hideRecordTime();
                        }
                    });
                    // startRecord reports whether recording began; only then is the button
                    // selected and the elapsed time display started.
                    if (started) {
                        String msg = getResources().getString(R.string.video_record_start);
                        RealViewToast.makeShow(VideoLandscapeActivity.this, msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                        v.setSelected(true);
                        showRecordTime();
                    } else {
                        String msg = getResources().getString(R.string.video_save_record_fail);
                        RealViewToast.makeShow(VideoLandscapeActivity.this, msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        //抓拍
        mCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                // Snapshots of the page are written to the account's picture folder; an empty
                // result list counts as a failure.
                List<File> snapshotFiles = mVideoGridPagerView.snapshot(mAccount.getPictureDir());
                if (snapshotFiles.isEmpty()) {
                    String msg = getResources().getString(R.string.video_save_snapshot_fail);
                    RealViewToast.makeShow(VideoLandscapeActivity.this, msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
                } else {
                    String msg = getResources().getString(R.string.video_save_snapshot_success);
                    RealViewToast.makeShow(VideoLandscapeActivity.this, msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                    if (mSnapshotSoundId != 0) {
                        mSoundPool.play(mSnapshotSoundId, 1, 1, 0, 0, 1);
                    }
                    GridVideoView gvv = mVideoGridPagerView.getCurrentPageView();
                    if (gvv != null) {
                        // A short flash: the current page fades to transparent and back, each step
                        // lasting the platform's short animation time, played one after the other.
                        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(gvv, "alpha", 1f, 0f);
                        fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(gvv, "alpha", 0f, 1f);
                        fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playSequentially(fadeOut, fadeIn);
                        animatorSet.addListener(new Animator.AnimatorListener() {
                            Drawable mBackgroundDrawable = null;

                            @Override
                            public void onAnimationStart(Animator animation) {
                                v.setSelected(true);
                                // The pager background is set to black for the flash and the
                                // previous drawable is restored both when the animation ends and
                                // when it is cancelled.
                                mBackgroundDrawable = mVideoGridPagerView.getBackground();
                                mVideoGridPagerView.setBackgroundColor(Color.BLACK);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                v.setSelected(false);
                                mVideoGridPagerView.setBackground(mBackgroundDrawable);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                v.setSelected(false);
                                mVideoGridPagerView.setBackground(mBackgroundDrawable);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        animatorSet.start();
                    }
                }
            }
        });

        //云台
        mPTZLayout = findViewById(R.id.ptz_layout);
        initPTZView();
    }

    /**
     * 调节界面参数初始化
     */
    private void initVideoParam(Channel channel) {
        // Loads the saved brightness, saturation and contrast for the device serial number and
        // channel index, with 60 as the default for each, into the sliders, their labels and the
        // shared parameter set.
        Device mDevice = mVideoGridPagerView.getCurrentDevice();

        int BrightValueData = mAccount.getConfig().getVideoBrightValue(mDevice.getDeviceSn(), channel.getIndex(), 60);
        int SaturationValueData = mAccount.getConfig().getVideoSaturationValue(mDevice.getDeviceSn(), channel.getIndex(), 60);
        int ContrastValueData = mAccount.getConfig().getVideoContrastValue(mDevice.getDeviceSn(), channel.getIndex(), 60);
        mSeekBarBrightness.setProgress(BrightValueData);
        mSeekBarSaturation.setProgress(SaturationValueData);
        mSeekBarContrast.setProgress(ContrastValueData);
        // The shared parameter set starts from the same values, so a release also sends the
        // stored values of the bars it did not move.
        mParam.brightValue = BrightValueData;
        mParam.saturationValue = SaturationValueData;
        mParam.contrastValue = ContrastValueData;
        mBrightnessValue.setText(String.valueOf(BrightValueData));
        mSaturationValue.setText(String.valueOf(SaturationValueData));
        mContrastValue.setText(String.valueOf(ContrastValueData));
    }

    private void initPTZView() {
        // Closing the panel also stops the PTZ sender, so no code keeps being sent after the panel
        // is gone.
        findViewById(R.id.close_ptz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu(MENU_FLAG_VIDEO_RIGHT_PTZ);
                closePtzTimer();
            }
        });

        final View menuPtzCenter = findViewById(R.id.menu_ptz_auto_change);
        menuPtzCenter.setClickable(true);
        menuPtzCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The centre button refreshes the channel snapshot, then toggles auto mode,
                // sending code 15 to start it and 0 to stop it directly to each channel rather
                // than through the timer.
                changePtzChannels();
                if (!mAutoChangeFlag) {
                    mAutoChangeFlag = true;
                    menuPtzCenter.setSelected(true);
                    for (Channel channel : mPtzChannels) {
                        channel.getPtzControl().control(15);
                    }
                } else {
                    mAutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                    for (Channel channel : mPtzChannels) {
                        channel.getPtzControl().control(0);
                    }
                }
            }
        });
        View menuPtzLeft = findViewById(R.id.menu_ptz_left);
        menuPtzLeft.setClickable(true);
        menuPtzLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The four direction buttons share one pattern: press takes a snapshot of the
                // page's channels and sets the direction code; release or cancel sets 0, so the
                // timer sends a single stop and then goes quiet.
                mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                // Leaving auto mode: closePtzTimer runs while mAutoChangeFlag is still true, so it
                // deselects the centre button and sends 0 to the snapshot; only then is the flag
                // cleared and a fresh timer started.
                if (mAutoChangeFlag) {
                    closePtzTimer();
                    mAutoChangeFlag = false;
                    createPtzTimer();
                    menuPtzCenter.setSelected(false);
                }
                // A zoom, focus or iris release may have closed the timer, so every touch makes sure
                // it runs; createPtzTimer does nothing while one exists.
                createPtzTimer();
                // createPtzTimer runs before this switch because a newly created timer resets
                // mPtzAction to 0; setting the code first would lose the press.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        changePtzChannels();
                        // The left button sends code 3; right, up and down use 4, 1 and 2 below.
                        mPtzAction = 3;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mPtzAction = 0;
                        break;
                }
                // Returning false leaves the view's own touch handling in place, so it still shows
                // its pressed state.
                return false;
            }
        });
        View menuPtzRight = findViewById(R.id.menu_ptz_right);
        menuPtzRight.setClickable(true);
        menuPtzRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                if (mAutoChangeFlag) {
                    closePtzTimer();
                    mAutoChangeFlag = false;
                    createPtzTimer();
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        changePtzChannels();
                        mPtzAction = 4;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mPtzAction = 0;
                        break;
                }
                return false;
            }
        });
        View menuPtzUp = findViewById(R.id.menu_ptz_up);
        menuPtzUp.setClickable(true);
        menuPtzUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                if (mAutoChangeFlag) {
                    closePtzTimer();
                    mAutoChangeFlag = false;
                    createPtzTimer();
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        changePtzChannels();
                        mPtzAction = 1;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mPtzAction = 0;
                        break;
                }
                return false;
            }
        });
        View menuPtzDown = findViewById(R.id.menu_ptz_down);
        menuPtzDown.setClickable(true);
        menuPtzDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                if (mAutoChangeFlag) {
                    closePtzTimer();
                    mAutoChangeFlag = false;
                    createPtzTimer();
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        changePtzChannels();
                        mPtzAction = 2;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mPtzAction = 0;
                        break;
                }
                return false;
            }
        });

        //3.聚焦
        View focusNearBtn = findViewById(R.id.menu_ptz_fouce_near);
        focusNearBtn.setClickable(true);
        focusNearBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(TAG, "ptzZoomIn.setOnTouchListener");
                if (mAutoChangeFlag) {
                    closePtzTimer();
                    mAutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                // Focus, iris and zoom buttons differ from the direction buttons on release: after
                // setting 0 they wait one period before stopping the sender, as the delayed tasks
                // below show.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        changePtzChannels();
                        mPtzAction = 12;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mPtzAction = 0;
                        // mAlarmLayout only serves as a main-thread handler here. Waiting one PTZ
                        // period gives the running timer a tick to send 0 before closePtzTimer
                        // cancels it.
                        mAlarmLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                }
                return false;
            }
        });
        View focusFarBtn = findViewById(R.id.menu_ptz_fouce_far);
        focusFarBtn.setClickable(true);
        focusFarBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(TAG, "ptzZoomOut.setOnTouchListener");
                if (mAutoChangeFlag) {
                    closePtzTimer();
                    mAutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        mAutoChangeFlag = false;
                        changePtzChannels();
                        mPtzAction = 11;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mPtzAction = 0;
                        mAlarmLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                }
                return false;
            }
        });


        //5.调整光圈
        View irisAddBtn = findViewById(R.id.menu_ptz_iris_add);
        irisAddBtn.setClickable(true);
        irisAddBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mAutoChangeFlag) {
                    closePtzTimer();
                    mAutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The iris buttons return true on press and release, consuming the event
                        // so the view's own touch handling does not run for them.
                        mPtzAction = 13;
                        menuPtzCenter.setSelected(false);
                        mAutoChangeFlag = false;
                        changePtzChannels();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPtzAction = 0;
                        mAlarmLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        return true;
                }
                return false;
            }
        });

        //6.调整光圈
        View irisMinusBtn = findViewById(R.id.menu_ptz_iris_minus);
        irisMinusBtn.setClickable(true);
        irisMinusBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mAutoChangeFlag) {
                    closePtzTimer();
                    mAutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mPtzAction = 14;
                        menuPtzCenter.setSelected(false);
                        mAutoChangeFlag = false;
                        changePtzChannels();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPtzAction = 0;
                        mAlarmLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Releasing iris-minus sends 0 straight to the snapshot after one
                                // period instead of closing the timer, so the sender keeps running
                                // afterwards.
                                for (Channel channel : mPtzChannels) {
                                    channel.getPtzControl().control(0);
                                }

                            }
                        }, PTZ_ACTION_PERIOD);
                        return true;
                }
                return false;
            }
        });

        //7.缩小
        View zoomOutBtn = findViewById(R.id.menu_ptz_zoom_out);
        zoomOutBtn.setClickable(true);
        zoomOutBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mAutoChangeFlag) {
                    closePtzTimer();
                    mAutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        mAutoChangeFlag = false;
                        changePtzChannels();
                        mPtzAction = 9;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mPtzAction = 0;
                        mAlarmLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                }
                return false;
            }
        });

        //8.放大
        View zoomInBtn = findViewById(R.id.menu_ptz_zoom_in);
        zoomInBtn.setClickable(true);
        zoomInBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mAutoChangeFlag) {
                    closePtzTimer();
                    mAutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        mAutoChangeFlag = false;
                        changePtzChannels();
                        mPtzAction = 10;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mPtzAction = 0;
                        mAlarmLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                }
                return false;
            }
        });
    }

    /**
     * 根据三个tab按钮控制右边界面显示
     *
     * @param enabled
     */
    private void setTabsEnabled(boolean enabled) {
        // Enabling restores all four tabs, deselects adjust, PTZ and definition, switches back to
        // the normal icons and re-applies the saved sound state to the mute button. Disabling only
        // dims the icons and blocks clicks, leaving the selection states as they are.
        if (enabled) {
            mMute.setEnabled(true);
            mTab_adjust.setEnabled(true);
            mTab_ptz.setEnabled(true);
            mDefinitionTab.setEnabled(true);

            mTab_adjust.setSelected(false);
            mTab_ptz.setSelected(false);
            mDefinitionTab.setSelected(false);

            mMute.setImageResource(R.drawable.tab_voice);
            mTab_adjust.setImageResource(R.drawable.tab_adjust);
            mTab_ptz.setImageResource(R.drawable.tab_ptz);
            mDefinitionTab.setImageResource(R.drawable.tab_definition);

            mMute.setSelected(mAccount.getConfig().getEnableSound());
        } else {
            mMute.setEnabled(false);
            mTab_adjust.setEnabled(false);
            mTab_ptz.setEnabled(false);
            mDefinitionTab.setEnabled(false);

            mMute.setImageResource(R.drawable.tab_voice_d);
            mTab_adjust.setImageResource(R.drawable.tab_adjust_d);
            mTab_ptz.setImageResource(R.drawable.tab_ptz_d);
            mDefinitionTab.setImageResource(R.drawable.tab_definition_d);
        }
    }

    void showRecordTime() {
        // Fades the time display in only when it is hidden, then starts the blinking dot and the
        // elapsed-time counter with the current time as their start.
        if (layoutRecordTime.getVisibility() != View.VISIBLE) {
            layoutRecordTime.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            layoutRecordTime.startAnimation(animation);
        }
        updateRecordOval(true);
        updateRecordTime(System.nanoTime());
    }

    /**
     * Toggles the dot every 750 ms while the pager reports recording; when recording stops the
     * loop ends on whichever visibility it last set.
     */
    void updateRecordOval(final boolean showOval) {
        recordOval.setVisibility(showOval ? View.VISIBLE : View.INVISIBLE);
        if (mVideoGridPagerView.isRecording()) {
            recordOval.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRecordOval(!showOval);
                }
            }, 750);
        }
    }

    //更新录像时间
    void updateRecordTime(final long startTime) {
        // Elapsed whole seconds since startTime; integer division truncates, so 125.7 s becomes
        // 125, shown as minute 2 and second 5.
        int seconds = (int) ((System.nanoTime() - startTime) / 1000000000);
        int minute = seconds / 60;
        int second = seconds % 60;

        final String recordTimeFormatter = getResources().getString(R.string.record_time_formatter);
        String text = String.format(recordTimeFormatter, minute, second);
        recordDuration.setText(text);

        // The display refreshes every 500 ms, twice per second, so a new second appears without a
        // full second's lag, and the loop ends once recording stops.
        if (mVideoGridPagerView.isRecording()) {
            recordDuration.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRecordTime(startTime);
                }
            }, 500);
        }
    }

    void hideRecordTime() {
        // Fades out only when visible, so calling this twice (from the connection receiver and
        // from onRecordStopped) animates once.
        if (layoutRecordTime.getVisibility() == View.VISIBLE) {
            layoutRecordTime.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            layoutRecordTime.startAnimation(animation);
        }
    }

    private void initMenuVideoBottom() {
        final View screenLayout = findViewById(R.id.screen);

        mAlarmLayout = findViewById(R.id.alarm_layout_view);
        mRecyclerView = (RecyclerView) findViewById(R.id.id_recyclerview_horizontal);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        //显示屏幕分割模式的组件
        final View pupoView = View.inflate(getApplication(), R.layout.screen_popuwindow_layout, null);
        ScreenMore = pupoView.findViewById(R.id.screen_more);
        Screen4 = pupoView.findViewById(R.id.screen4);
        Screen1 = pupoView.findViewById(R.id.screen1);
        Screen9 = pupoView.findViewById(R.id.screen9);

        ScreenMore.setOnClickListener(mScreenListener);
        Screen4.setOnClickListener(mScreenListener);
        Screen1.setOnClickListener(mScreenListener);
        Screen9.setOnClickListener(mScreenListener);
        //屏幕设置事件监听
        screenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen button stays selected while its popup is open; the dismiss listener
                // clears it.
                screenLayout.setSelected(true);

                mScreenPopupWindow = new PopupWindow();
                // A view can have only one parent, so the reused content is detached from the
                // previous popup before it is set on the new one.
                if (pupoView.getParent() != null) {
                    ((ViewGroup) pupoView.getParent()).removeAllViews();
                }

                mScreenPopupWindow.setContentView(pupoView);
                mScreenPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                mScreenPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

                // A focusable, outside-touchable popup with a background closes on taps outside
                // it.
                mScreenPopupWindow.setFocusable(true);
                mScreenPopupWindow.setOutsideTouchable(true);
                mScreenPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mScreenPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        screenLayout.setSelected(false);
                    }
                });
                pupoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Each tap adds a listener to the reused view, so it removes itself once run.
                        pupoView.removeOnLayoutChangeListener(this);
                        WindowManager wm = getWindowManager();
                        int width = wm.getDefaultDisplay().getWidth();

                        // Popup width is one fifth of the display width, e.g. 1920 px gives 384
                        // px; the layout is only reset when the width actually differs.
                        int desireWidth = width / 5;

                        ViewGroup.LayoutParams paramsOpenScreen = pupoView.getLayoutParams();
                        if (desireWidth != paramsOpenScreen.width) {
                            paramsOpenScreen.width = desireWidth;
                            pupoView.setLayoutParams(paramsOpenScreen);
                        }
                    }
                });
                //设置分屏组件的选中状态
                int grid = mAccount.getConfig().getDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn());
                Screen1.setSelected(false);
                Screen4.setSelected(false);
                ScreenMore.setSelected(false);
                Screen9.setSelected(false);
                switch (grid) {
                    case 1:
                        Screen1.setSelected(true);
                        break;
                    case 2:
                        Screen4.setSelected(true);
                        break;
                    case 3:
                        ScreenMore.setSelected(true);
                        break;
                    case 9:
                        Screen9.setSelected(true);
                        break;
                    default:
                        break;
                }

                List<DeviceChannel> list = mVideoGridPagerView.getDevices();
                if (!list.isEmpty()) {
                    // The zero-channel option appears only when the device has a zero channel, and
                    // the 4 and 9 options only when it has more than one channel.
                    if (list.get(0).device.getZeroChannel() != null) {
                        ScreenMore.setVisibility(View.VISIBLE);
                    }
                    int ChannelCount = list.get(0).getChannels(false).size();
                    if (ChannelCount > 1) {
                        Screen4.setVisibility(View.VISIBLE);
                        Screen9.setVisibility(View.VISIBLE);
                    }

                    // The popup opens above the tapped button at the left edge: its y is the
                    // button's top minus the measured popup height minus 6 px, e.g. 1000 − 300 − 6
                    // = 694. It only opens when the pager has at least one device.
                    int[] location = new int[2];
                    // 获取有关点击的视图的整数的位置，X和Y
                    v.getLocationOnScreen(location);
                    //设置展示pop的内容，需要测试其宽高
                    pupoView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    //获取所需的像素点值
                    int popupHeight = pupoView.getMeasuredHeight();
                    // 展示popup窗口
                    mScreenPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, (location[1] - popupHeight - 6));
                }
            }
        });

        mBottomLayoutInner = (LinearLayout) findViewById(R.id.bottom_layout_inner);
        mBottomLayoutInner.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Centres the tab row when it is narrower than the window: the spare width is
                // split, so a 1500 px row in a 1920 px window gets a 210 px left margin, and the
                // next arrow is hidden because nothing is left to scroll to.
                final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                        mBottomLayoutInner.getLayoutParams();
                int width = right - left;

                WindowManager wm = getWindowManager();
                int WindowWidth = wm.getDefaultDisplay().getWidth();

                final int spareWidth = WindowWidth - width;

                // The margin check stops the loop in which applying the margin triggers another
                // layout and another change.
                if (spareWidth > 0 && params.leftMargin != spareWidth / 2) {
                    // The new margin is applied 100 ms later from a posted task instead of being
                    // changed inside the layout callback.
                    mBottomLayoutInner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            params.leftMargin = spareWidth / 2;
                            mBottomLayoutInner.setLayoutParams(params);
                            findViewById(R.id.next_arrow).setVisibility(View.INVISIBLE);
                        }
                    }, 100);
                }
            }
        });

        //通道切换
        final HorizontalScrollView scrollViewLayout = (HorizontalScrollView) findViewById(R.id.tab_scroll_layout);
        final View previous_arrow = findViewById(R.id.previous_arrow);
        final View next_arrow = findViewById(R.id.next_arrow);
        scrollViewLayout.setOnTouchListener(new View.OnTouchListener() {
            private int lastX = 0;

            // Polls the scroll position every 100 ms after the finger lifts, until two readings
            // match, meaning a fling has settled; only then are the arrows updated.
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    View scroller = (View) msg.obj;
                    if (lastX == scroller.getScrollX()) {
                        // Arrows hide within 100 px of each end. For example, a 3000 px wide row
                        // in a 1000 px view scrolled to 1950 leaves 3000 − 1950 − 1000 = 50, so
                        // the next arrow hides.
                        View view = scrollViewLayout.getChildAt(0);
                        //滑动到底部的时候
                        if ((view.getMeasuredWidth() - scrollViewLayout.getScrollX()) -
                                scrollViewLayout.getWidth() < 100) {
                            next_arrow.setVisibility(View.INVISIBLE);
                        } else {
                            next_arrow.setVisibility(View.VISIBLE);
                        }
                        //滑动到顶部的时候
                        if (scrollViewLayout.getScrollX() < 100) {
                            previous_arrow.setVisibility(View.INVISIBLE);
                        } else {
                            previous_arrow.setVisibility(View.VISIBLE);
                        }
                    } else {
                        handler.sendMessageDelayed(handler.obtainMessage(0, scroller), 100);
                        lastX = scroller.getScrollX();
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Dragging the row deselects the screen button; lifting the finger starts the
                // settle polling above.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        screenLayout.setSelected(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        handler.sendMessageDelayed(handler.obtainMessage(0, v), 100);
                        break;
                }
                return false;
            }
        });

        mTab_ptz = (ImageView) findViewById(R.id.tab_ptz);
        mTab_adjust = (ImageView) findViewById(R.id.tab_adjust);
        //云台控制tab
        mTab_ptz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening PTZ hides the bars, shows the PTZ panel and starts the sender, which
                // stays idle until a button sets a code.
                hideMenu(MENU_FLAG_VIDEO_MENU);
                showMenu(MENU_FLAG_VIDEO_RIGHT_PTZ);
                createPtzTimer();
            }
        });

        //调节tab
        mTab_adjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu(MENU_FLAG_VIDEO_MENU);
                showMenu(MENU_FLAG_VIDEO_RIGHT_ADJUST);
            }
        });

        //清晰度tab

        mDefinitionTab = (ImageView) findViewById(R.id.definition);
        mDefinitionTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(MENU_FLAG_VIDEO_BOTTOM_DEFINITION);
            }
        });

        //报警开关tab
        mAlarmTab = (ImageView) findViewById(R.id.alarm_set_image);
        mAlarmTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the alarm panel queries the states of all alarm inputs, passing indexes
                // 0 to count − 1 for both list arguments, with a prompt dialog shown until the
                // answer arrives.
                showMenu(MENU_FLAG_VIDEO_RIGHT_ALARM);
                final PromptDialog dlg = PromptDialog.show(VideoLandscapeActivity.this, R.string.device_playback_query, false);
                final Device device = mVideoGridPagerView.getCurrentDevice();
                int alarmInStatusCount = device.getAlarmInStatusCount();
                List<Integer> alarmIndexs = new ArrayList<Integer>();
                for (int i = 0; i < alarmInStatusCount; i++) {
                    alarmIndexs.add(i);
                }
                device.getAlarmInStatus(0, alarmIndexs, alarmIndexs, new Device.GetAlarmInStatusCallBack() {
                    @Override
                    public void OnGetAlarmInStatus(List<AlarmInInformation> alarmInInformations, Object flag) {
                        // A null or empty answer dismisses the dialog and shows the failure toast,
                        // leaving the previous list and adapter as they were.
                        if (alarmInInformations == null || alarmInInformations.size() == 0) {
                            mAlarmLayout.post(new Runnable() {
                                @Override
                                public void run() {
                                    dlg.dismiss();
                                    Toast.makeText(VideoLandscapeActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                                }
                            });
                            return;
                        }
                        // The list is kept so row taps can edit and resend entries; its alarm
                        // types are copied into the byte array the adapter draws.
                        mAlarmInInformations = alarmInInformations;
                        final byte[] inStatus = new byte[alarmInInformations.size()];
                        for (int i = 0; i < alarmInInformations.size(); i++) {
                            inStatus[i] = alarmInInformations.get(i).alarmType;
                        }
                        // View work is posted through mAlarmLayout, so the dialog and adapter are
                        // changed on the main thread.
                        mAlarmLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                dlg.dismiss();
                                if (inStatus != null && inStatus.length > 0) {
                                    MyRecyclerAdapter adapter = new MyRecyclerAdapter(inStatus);
                                    mRecyclerView.setAdapter(adapter);
                                } else {
                                    Toast.makeText(VideoLandscapeActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                    }
                }, null);

            }
        });
    }

    private void initMenuVideoTop() {
        mSpeedText = (TextView) findViewById(R.id.speed_text);
        mChannelCount = (TextView) findViewById(R.id.channel_text);
        recordOval = findViewById(R.id.record_oval);
        layoutRecordTime = findViewById(R.id.layout_record_time);
        recordDuration = (TextView) findViewById(R.id.record_duration);
        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button sets the result before leaving, the same as turning the phone
                // upright.
                onSetResultIntent();
                onBackPressed();
            }
        });

        mChannelName = (TextView) findViewById(R.id.channel_name);
    }

    void initVideoGridPagerView() {
        mVideoGridPagerView = (VideoGridPagerView) findViewById(R.id.video_grid_pager_view);
        mVideoGridPagerView.setPageMargin(new ColorDrawable(Color.BLACK),
                getResources().getDimensionPixelSize(R.dimen.padding_huge));
        mVideoGridPagerView.setVideoViewMargin(getResources()
                        .getDimensionPixelSize(R.dimen.padding_line),
                getResources().getDimensionPixelSize(R.dimen.padding_line));

        // The pager starts with sound on and every gesture enabled; initVideo and the lock button
        // change these afterwards.
        mVideoGridPagerView.setAutoPlayPreviewVideo(true);
        mVideoGridPagerView.setScaleType(GesturePlaySurfaceView.GestureScaleType.FIT_XY);
        mVideoGridPagerView.setSound(true);
        mVideoGridPagerView.setVideoGesture(true);
        mVideoGridPagerView.setScrollGesture(true);
        mVideoGridPagerView.setGridGesture(true);
        mVideoGridPagerView.setVideoType(mAccount.getConfig().getVideoType(40));

        mVideoGridPagerView.setOnVideoGridPageChangeListener(new VideoGridPagerView.OnVideoGridPageChangeListener() {
            @Override
            public void onGridSizeChanged(int gridRowCount, int gridColumnCount) {
                // The first callback after initVideo is skipped, since initVideo already set the
                // label and tabs for that layout.
                if (isSetDevice) {
                    isSetDevice = false;
                } else {
                    String text;
                    Device currentDevice = mVideoGridPagerView.getCurrentDevice();
                    // With a zero channel, a 1x1 grid on the last page means the zero-channel page
                    // (saved as 3, tabs off); any other single page is saved as 1 with tabs on.
                    // Rows 2 and otherwise save 2 and 9, with tabs off in both.
                    if (currentDevice.getZeroChannel() != null) {
                        if (gridRowCount == 1) {
                            if (mVideoGridPagerView.getCurrentPage() == mVideoGridPagerView.getPageCount() - 1) {
                                text = getString(R.string.preview_total) + " " + (mVideoGridPagerView.getPageCount() - 1)
                                        + " " + getString(R.string.preview_channels);
                                ScreenMore.setSelected(true);
                                Screen4.setSelected(false);
                                Screen1.setSelected(false);
                                Screen9.setSelected(false);
                                mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 3);

                                setTabsEnabled(false);
                            } else {
                                setTabsEnabled(true);
                                ScreenMore.setSelected(false);
                                Screen4.setSelected(false);
                                Screen9.setSelected(false);
                                Screen1.setSelected(true);

                                text = (mVideoGridPagerView.getCurrentPage() + 1) + "/"
                                        + (mVideoGridPagerView.getPageCount() - 1);
                                mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 1);
                            }
                        } else if (gridRowCount == 2) {
                            setTabsEnabled(false);
                            ScreenMore.setSelected(false);
                            Screen4.setSelected(true);
                            Screen1.setSelected(false);
                            Screen9.setSelected(false);
                            text = (mVideoGridPagerView.getCurrentPage() + 1) + "/"
                                    + (mVideoGridPagerView.getPageCount());
                            mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 2);
                        } else {
                            setTabsEnabled(false);
                            ScreenMore.setSelected(false);
                            Screen4.setSelected(false);
                            Screen1.setSelected(false);
                            Screen9.setSelected(true);
                            text = (mVideoGridPagerView.getCurrentPage() + 1) + "/"
                                    + (mVideoGridPagerView.getPageCount());
                            mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 9);
                        }
                    } else {
                        if (gridRowCount == 1) {
                            // Without a zero channel, single view is saved as 1 with tabs on;
                            // every other row count is saved as 2, with the tabs off and the
                            // four-grid option selected.
                            setTabsEnabled(true);
                            Screen4.setSelected(false);
                            Screen9.setSelected(false);
                            Screen1.setSelected(true);
                            mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 1);
                        } else {
                            setTabsEnabled(false);
                            Screen4.setSelected(true);
                            Screen1.setSelected(false);
                            Screen9.setSelected(false);
                            mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 2);
                        }

                        text = (mVideoGridPagerView.getCurrentPage() + 1) + "/"
                                + (mVideoGridPagerView.getPageCount());
                    }

                    mChannelCount.setText(text);
                }
            }

            @Override
            public void onPageChanged(GridVideoView currentGridVideoView, int currentPageIndex,
                                      List<Channel> currentChannels) {
                // Handles a page swipe or jump: it remembers the first channel as current, closes
                // the adjust panel because its sliders were loaded for the previous page's
                // channel, and refreshes the grid mode, selection and label.
                if (isSetDevice) {
                    isSetDevice = false;
                } else {
                    String text;
                    Device currentDevice = mVideoGridPagerView.getCurrentDevice();
                    if (currentDevice != null) {
                        if (!currentChannels.isEmpty()) {
                            mAccount.getConfig().setCurrentChannel(currentChannels.get(0).getParentDevice(), currentChannels.get(0).getIndex());
                        }
                        hideMenu(MENU_FLAG_VIDEO_RIGHT_ADJUST);
                        if (currentDevice.getZeroChannel() != null) {
                            int separate = mAccount.getConfig().getDeviceGridSize(currentDevice.getDeviceSn());
                            // With a zero channel, a one-channel page whose saved mode is neither
                            // 2 nor 9 is single view; the last page becomes mode 3 with "total N
                            // channels", any other page becomes mode 1 with "page/(pages − 1)".
                            if (currentChannels.size() == 1 && separate != 2 && separate != 9) {
                                if (mVideoGridPagerView.getPageCount() - 1 == currentPageIndex) {
                                    text = getString(R.string.preview_total) + " " + (mVideoGridPagerView.getPageCount() - 1) + " "
                                            + getString(R.string.preview_channels);
                                    mAccount.getConfig().setDeviceGridSize(currentChannels.get(0).getParentDevice().getDeviceSn(), 3);
                                    ScreenMore.setSelected(true);
                                    Screen4.setSelected(false);
                                    Screen1.setSelected(false);
                                    Screen9.setSelected(false);
                                    setTabsEnabled(false);
                                } else {
                                    mAccount.getConfig().setDeviceGridSize(currentChannels.get(0).getParentDevice().getDeviceSn(), 1);
                                    text = (mVideoGridPagerView.getCurrentPage() + 1) + "/"
                                            + (mVideoGridPagerView.getPageCount() - 1);
                                    ScreenMore.setSelected(false);
                                    Screen4.setSelected(false);
                                    Screen9.setSelected(false);
                                    Screen1.setSelected(true);
                                    setTabsEnabled(true);
                                }
                            } else if (separate == 2) {
                                text = (mVideoGridPagerView.getCurrentPage() + 1) + "/"
                                        + (mVideoGridPagerView.getPageCount());
                                ScreenMore.setSelected(false);
                                Screen4.setSelected(true);
                                Screen1.setSelected(false);
                                mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 2);
                                setTabsEnabled(false);
                            } else {
                                text = (mVideoGridPagerView.getCurrentPage() + 1) + "/"
                                        + (mVideoGridPagerView.getPageCount());
                                ScreenMore.setSelected(false);
                                Screen4.setSelected(false);
                                Screen1.setSelected(false);
                                Screen9.setSelected(true);
                                mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 9);
                                setTabsEnabled(false);
                            }
                        } else {
                            // Without a zero channel the mode is inferred from how many channels
                            // the page holds: 1 gives mode 1, up to 4 gives mode 2, more gives
                            // mode 9.
                            if (currentChannels.size() == 1) {
                                ScreenMore.setSelected(false);
                                Screen4.setSelected(false);
                                Screen9.setSelected(false);
                                Screen1.setSelected(true);
                                setTabsEnabled(true);
                                mAccount.getConfig().setDeviceGridSize(currentChannels.get(0).getParentDevice().getDeviceSn(), 1);
                            } else if (currentChannels.size() <= 4) {
                                ScreenMore.setSelected(false);
                                Screen4.setSelected(true);
                                Screen1.setSelected(false);
                                Screen9.setSelected(false);
                                setTabsEnabled(false);
                                mAccount.getConfig().setDeviceGridSize(currentChannels.get(0).getParentDevice().getDeviceSn(), 2);
                            } else {
                                ScreenMore.setSelected(false);
                                Screen4.setSelected(false);
                                Screen1.setSelected(false);
                                Screen9.setSelected(true);
                                setTabsEnabled(false);
                                mAccount.getConfig().setDeviceGridSize(currentChannels.get(0).getParentDevice().getDeviceSn(), 9);
                            }
                            text = (mVideoGridPagerView.getCurrentPage() + 1) + "/"
                                    + (mVideoGridPagerView.getPageCount());
                        }
                        mChannelCount.setText(text);
                    }

                }
            }

            @Override
            public void onCurrentDeviceChanged(Device currentDevice, Device lastDevice) {
                // The pager's current device is saved by serial number each time it changes.
                mAccount.getConfig().setCurrentDevice(currentDevice.getDeviceSn());
            }
        });

        mVideoGridPagerView.setOnItemClickListener(new VideoGridPagerView.OnItemClickListener() {
            @Override
            public void onItemClick(GridVideoView gridVideoView, int position, Channel channel) {
                // While locked, taps only show or hide the lock button, and showing it also pushes
                // back the hide deadline.
                if (mLockFlag) {
                    if (mLockScreen.getVisibility() == View.VISIBLE) {
                        mLockScreen.setVisibility(View.INVISIBLE);
                    } else {
                        mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
                        mLockScreen.setVisibility(View.VISIBLE);
                    }
                } else {
                    // 隐藏调节菜单
                    if ((mMenuFlag & VideoLandscapeActivity.MENU_FLAG_VIDEO_RIGHT_ADJUST) != 0) {
                        // When unlocked, a tap closes the first open side panel in this order:
                        // adjust, clarity, definition, alarm; an open talk panel swallows the tap.
                        // Otherwise it toggles the bars, and showing them also closes an open PTZ
                        // panel through showMenu.
                        hideMenu(VideoLandscapeActivity.MENU_FLAG_VIDEO_RIGHT_ADJUST);
                    } else if ((mMenuFlag & VideoLandscapeActivity.MENU_FLAG_VIDEO_RIGHT_TALK) != 0) {
                        // 对讲菜单不处理
                    } else if ((mMenuFlag & VideoLandscapeActivity.MENU_FLAG_VIDEO_RIGHT_CLARITY) != 0) {
                        hideMenu(VideoLandscapeActivity.MENU_FLAG_VIDEO_RIGHT_CLARITY);
                    } else if ((mMenuFlag & VideoLandscapeActivity.MENU_FLAG_VIDEO_BOTTOM_DEFINITION) != 0) {
                        hideMenu(VideoLandscapeActivity.MENU_FLAG_VIDEO_BOTTOM_DEFINITION);
                    } else if ((mMenuFlag & VideoLandscapeActivity.MENU_FLAG_VIDEO_RIGHT_ALARM) != 0) {
                        hideMenu(VideoLandscapeActivity.MENU_FLAG_VIDEO_RIGHT_ALARM);
                    } else if ((mMenuFlag & VideoLandscapeActivity.MENU_FLAG_VIDEO_MENU) == 0) {
                        showMenu(VideoLandscapeActivity.MENU_FLAG_VIDEO_MENU);
                    } else {
                        hideMenu(VideoLandscapeActivity.MENU_FLAG_VIDEO_MENU);
                    }
                }
            }
        });
    }

    /**
     * 屏幕模式单击事件
     */
    View.OnClickListener mScreenListener = new View.OnClickListener() {
        String text = "";

        @Override
        public void onClick(View v) {
            // The popup is dismissed first, so it closes even when the chosen option leaves the
            // layout unchanged.
            mScreenPopupWindow.dismiss();
            Device currentDevice = mVideoGridPagerView.getCurrentDevice();
            if (currentDevice.getZeroChannel() != null) {
                switch (v.getId()) {
                    case R.id.screen_more:
                        // The zero-channel option saves 3 and moves to the zero-channel page in
                        // single view.
                        mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 3);
                        setVideoGridPagerViewMoreGrid();
                        break;
                    case R.id.screen4:
                        // The previous mode is read before it is overwritten, because it decides
                        // which page to land on after the grid changes.
                        int SeparateState4 = mAccount.getConfig().getDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn());
                        mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 2);
                        // The page's first channel is captured before setGridSize, since
                        // regridding changes what the current page holds.
                        Channel currentChannel4 = mVideoGridPagerView.getCurrentPageChannels().get(0);
                        mVideoGridPagerView.setGridSize(2, 2);
                        // Coming from the zero-channel page (3) lands on page 0, because that page
                        // matches no numbered page; coming from single view lands on the page
                        // holding the previous channel; from 9 the pager keeps its own page.
                        if (SeparateState4 == 3) {
                            mVideoGridPagerView.setCurrentPage(0);
                        } else if (SeparateState4 == 1) {
                            if (currentChannel4 != null) {
                                int index = mVideoGridPagerView.getPageOfChannel(currentChannel4);
                                mVideoGridPagerView.setCurrentPage(index);
                            }
                        }
                        break;
                    case R.id.screen1:
                        int SeparateState1 = mAccount.getConfig().getDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn());
                        mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 1);

                        Channel currentChannel1 = mVideoGridPagerView.getCurrentPageChannels().get(0);
                        mVideoGridPagerView.setGridSize(1, 1);
                        if (SeparateState1 == 3) {
                            mVideoGridPagerView.setCurrentPage(0);
                        } else if (SeparateState1 == 2) {
                            if (currentChannel1 != null) {
                                int index = mVideoGridPagerView.getPageOfChannel(currentChannel1);
                                mVideoGridPagerView.setCurrentPage(index);
                            }
                        }
                        break;
                    case R.id.screen9:
                        int SeparateState9 = mAccount.getConfig().getDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn());
                        mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 9);
                        Channel currentChannel9 = mVideoGridPagerView.getCurrentPageChannels().get(0);
                        mVideoGridPagerView.setGridSize(3, 3);
                        // For the nine-grid both the single and four-grid modes follow the
                        // captured channel; only the zero-channel mode goes to page 0.
                        if (SeparateState9 == 3) {
                            mVideoGridPagerView.setCurrentPage(0);
                        } else if (SeparateState9 == 1) {
                            if (currentChannel9 != null) {
                                int index = mVideoGridPagerView.getPageOfChannel(currentChannel9);
                                mVideoGridPagerView.setCurrentPage(index);
                            }
                        } else {
                            if (currentChannel9 != null) {
                                int index = mVideoGridPagerView.getPageOfChannel(currentChannel9);
                                mVideoGridPagerView.setCurrentPage(index);
                            }
                        }
                        break;
                }
            } else {
                // Without a zero channel every option saves its mode, regrids and lands on the
                // page holding the previous first channel.
                switch (v.getId()) {
                    case R.id.screen4:
                        mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 2);
                        Channel currentChannel4 = mVideoGridPagerView.getCurrentPageChannels().get(0);
                        mVideoGridPagerView.setGridSize(2, 2);
                        if (currentChannel4 != null) {
                            int index = mVideoGridPagerView.getPageOfChannel(currentChannel4);
                            mVideoGridPagerView.setCurrentPage(index);
                        }
                        break;
                    case R.id.screen1:
                        mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 1);
                        Channel currentChannel1 = mVideoGridPagerView.getCurrentPageChannels().get(0);
                        mVideoGridPagerView.setGridSize(1, 1);
                        if (currentChannel1 != null) {
                            int index = mVideoGridPagerView.getPageOfChannel(currentChannel1);
                            mVideoGridPagerView.setCurrentPage(index);
                        }
                        break;
                    case R.id.screen9:
                        mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 9);
                        Channel currentChannel9 = mVideoGridPagerView.getCurrentPageChannels().get(0);
                        mVideoGridPagerView.setGridSize(3, 3);
                        if (currentChannel9 != null) {
                            int index = mVideoGridPagerView.getPageOfChannel(currentChannel9);
                            mVideoGridPagerView.setCurrentPage(index);
                        }
                        break;
                }
            }
        }
    };

    /**
     * 设置fragment的视图分割模式
     */
    private void setVideoGridPagerViewMoreGrid() {
        List<DeviceChannel> list = mVideoGridPagerView.getDevices();
        // Only a first device with a zero channel has a zero-channel page; it is the last page of
        // a 1x1 grid, so the grid is set to 1x1 before jumping to getPageCount() − 1.
        if (!list.isEmpty() && list.get(0).device.getZeroChannel() != null) {
            mVideoGridPagerView.setGridSize(1, 1);
            mVideoGridPagerView.setCurrentPage(mVideoGridPagerView.getPageCount() - 1);
        }
    }

    /**
     * 跟据传入的id显示相应的组件
     *
     * @param menuFlag MENU_FLAG_VIDEO_MENU
     *                 MENU_FLAG_VIDEO_RIGHT_ADJUST
     *                 MENU_FLAG_VIDEO_RIGHT_TALK
     *                 MENU_FLAG_VIDEO_RIGHT_CLARITY
     *                 MENU_FLAG_VIDEO_BOTTOM_DEFINITION
     *                 MENU_FLAG_VIDEO_RIGHT_PTZ
     *                 MENU_FLAG_VIDEO_RIGHT_ALARM
     */
    private void showMenu(int menuFlag) {
        // Showing any panel pushes the hide deadline 9 s ahead.
        mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;

        if ((menuFlag & MENU_FLAG_VIDEO_MENU) != 0) { // 视频菜单
            // The lock button is shown even while locked, and the early return then skips every
            // other flag in the same call, so the bars and side panels stay closed.
            mLockScreen.setVisibility(View.VISIBLE);
            if (mLockFlag) {
                return;
            }
            // The side panels are closed before the bars appear, so the bars and a side panel are
            // never open together.
            hideMenu(MENU_FLAG_VIDEO_RIGHT_ADJUST); // 先设置为不可见状态
            hideMenu(MENU_FLAG_VIDEO_RIGHT_TALK); // 先设置为不可见状态
            hideMenu(MENU_FLAG_VIDEO_RIGHT_CLARITY); // 先设置为不可见状态
            hideMenu(MENU_FLAG_VIDEO_BOTTOM_DEFINITION); // 先设置为不可见状态
            hideMenu(MENU_FLAG_VIDEO_RIGHT_PTZ);//ptz
            final View menuVideoTop = findViewById(R.id.top_layout);
            final View menuVideoBottom = findViewById(R.id.bottom_layout);
            // The slide-in animation plays only when the bars were hidden, so repeated calls do
            // not restart it.
            if (menuVideoTop.getVisibility() != View.VISIBLE) {
                menuVideoTop.setVisibility(View.VISIBLE);
                menuVideoBottom.setVisibility(View.VISIBLE);
                Animation animationTop = AnimationUtils.loadAnimation(VideoLandscapeActivity.this, R.anim.slide_in_top);
                Animation animationBottom = AnimationUtils.loadAnimation(VideoLandscapeActivity.this, R.anim.slide_in_bottom);
                menuVideoTop.startAnimation(animationTop);
                menuVideoBottom.startAnimation(animationBottom);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_MENU;
        }
        if ((menuFlag & MENU_FLAG_VIDEO_RIGHT_CLARITY) != 0) {
            // Each side panel closes the bars before it opens, keeping them mutually exclusive.
            hideMenu(MENU_FLAG_VIDEO_MENU);
            if (mPreviewLayout.getVisibility() != View.VISIBLE) {
                mPreviewLayout.setVisibility(View.VISIBLE);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_RIGHT_CLARITY;
        }
        if ((menuFlag & MENU_FLAG_VIDEO_RIGHT_PTZ) != 0) {//显现右侧的ptz菜单，并隐藏视频菜单
            hideMenu(MENU_FLAG_VIDEO_MENU);
            if (mPreviewLayout.getVisibility() != View.VISIBLE) {
                mPTZLayout.setVisibility(View.VISIBLE);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_RIGHT_PTZ;
        }
        if ((menuFlag & MENU_FLAG_VIDEO_RIGHT_ALARM) != 0) {
            hideMenu(MENU_FLAG_VIDEO_MENU);
            if (mAlarmLayout.getVisibility() != View.VISIBLE) {
                mAlarmLayout.setVisibility(View.VISIBLE);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_RIGHT_ALARM;
        }
        if ((menuFlag & MENU_FLAG_VIDEO_RIGHT_ADJUST) != 0) {//显示调节右侧菜单
            hideMenu(MENU_FLAG_VIDEO_MENU);
            if (mAdjustLayout.getVisibility() != View.VISIBLE) {
                mAdjustLayout.setVisibility(View.VISIBLE);
                // The sliders are loaded for the page's first channel only when the adjust panel
                // becomes visible; a call while it is already open keeps the user's edits.
                Channel channel = mVideoGridPagerView.getCurrentPageChannels().get(0);
                initVideoParam(channel);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_RIGHT_ADJUST;
        }
        if ((menuFlag & MENU_FLAG_VIDEO_BOTTOM_DEFINITION) != 0) {
            hideMenu(MENU_FLAG_VIDEO_MENU);
            if (mPreviewLayout.getVisibility() != View.VISIBLE) {
                mPreviewLayout.setVisibility(View.VISIBLE);
            }
            mMenuFlag |= MENU_FLAG_VIDEO_BOTTOM_DEFINITION;
        }
    }

    /**
     * 跟据传入的id隐藏相应的组件
     *
     * @param menuFlag MENU_FLAG_VIDEO_MENU
     *                 MENU_FLAG_VIDEO_RIGHT_ADJUST
     *                 MENU_FLAG_VIDEO_RIGHT_TALK
     *                 MENU_FLAG_VIDEO_RIGHT_CLARITY
     *                 MENU_FLAG_VIDEO_BOTTOM_DEFINITION
     *                 MENU_FLAG_VIDEO_RIGHT_PTZ
     *                 MENU_FLAG_VIDEO_RIGHT_ALARM
     */
    private void hideMenu(int menuFlag) {
        // Every hideMenu call also dismisses the grid-selection popup, so an auto-hide or panel
        // change never leaves it floating.
        if (mScreenPopupWindow != null) {
            mScreenPopupWindow.dismiss();
        }
        if ((menuFlag & MENU_FLAG_VIDEO_MENU) != 0) { // 视频菜单
            final View menuVideoTop = findViewById(R.id.top_layout);
            final View menuVideoBottom = findViewById(R.id.bottom_layout);

            // The lock button hides together with the bars; the lock click and the locked tap
            // handler make it visible again when needed.
            mLockScreen.setVisibility(View.INVISIBLE);

            if (menuVideoTop.getVisibility() == View.VISIBLE) {
                menuVideoTop.setVisibility(View.INVISIBLE);
                menuVideoBottom.setVisibility(View.INVISIBLE);
                Animation animationTop = AnimationUtils.loadAnimation(VideoLandscapeActivity.this, R.anim.slide_out_top);
                Animation animationBottom = AnimationUtils.loadAnimation(VideoLandscapeActivity.this, R.anim.slide_out_bottom);
                menuVideoTop.startAnimation(animationTop);
                menuVideoBottom.startAnimation(animationBottom);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_MENU;
        }
        if ((menuFlag & MENU_FLAG_VIDEO_RIGHT_CLARITY) != 0) {
            if (mPreviewLayout.getVisibility() == View.VISIBLE) {
                mPreviewLayout.setVisibility(View.INVISIBLE);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_RIGHT_CLARITY;
        }
        if ((menuFlag & MENU_FLAG_VIDEO_RIGHT_PTZ) != 0) {
            // The PTZ sender is stopped only when the panel was actually visible; the flag bit is
            // cleared either way.
            if (mPTZLayout.getVisibility() == View.VISIBLE) {
                mPTZLayout.setVisibility(View.INVISIBLE);
                closePtzTimer();
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_RIGHT_PTZ;
        }
        if ((menuFlag & MENU_FLAG_VIDEO_RIGHT_ALARM) != 0) {
            if (mAlarmLayout.getVisibility() == View.VISIBLE) {
                mAlarmLayout.setVisibility(View.GONE);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_RIGHT_ALARM;
        }
        if ((menuFlag & MENU_FLAG_VIDEO_RIGHT_ADJUST) != 0) {
            if (mAdjustLayout.getVisibility() == View.VISIBLE) {
                mAdjustLayout.setVisibility(View.INVISIBLE);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_RIGHT_ADJUST;
        }
        if ((menuFlag & MENU_FLAG_VIDEO_BOTTOM_DEFINITION) != 0) {
            if (mPreviewLayout.getVisibility() == View.VISIBLE) {
                mPreviewLayout.setVisibility(View.INVISIBLE);
            }
            mMenuFlag &= ~MENU_FLAG_VIDEO_BOTTOM_DEFINITION;
        }
    }

    /**
     * True while the centre button's auto mode is running. A direction, zoom, focus or iris press,
     * or closePtzTimer, ends it and sends 0 to the snapshot channels.
     */
    boolean mAutoChangeFlag = false;

    /**
     * 获取云台操作设备数组
     */
    void changePtzChannels() {
        // List.equals compares element by element, so the snapshot is rebuilt only when the page's
        // channels differ from it.
        List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
        synchronized (mPtzChannels) {
            if (!mPtzChannels.equals(channels)) {
                mPtzChannels.clear();
                mPtzChannels.addAll(channels);
            }
        }
    }

    /**
     * Does nothing while a sender exists. A new one starts with mPtzAction reset to 0, so a code
     * left from an earlier press is not sent, and its first tick runs without delay.
     */
    void createPtzTimer() {
        if (mPtzActionFuture == null) {
            mPtzAction = 0;
            mPtzActionFuture = Account.getTimerPool().scheduleWithFixedDelay(
                    new PtzActionTimer(), 0, PTZ_ACTION_PERIOD, TimeUnit.MILLISECONDS);
            Log.i(TAG, "createPtzTimer");
        }
    }

    void closePtzTimer() {
        if (mPtzActionFuture != null) {
            // cancel(false) does not interrupt a tick already in progress. Afterwards, if auto
            // mode was on, the centre button is deselected and 0 is sent to the snapshot.
            mPtzActionFuture.cancel(false);
            mPtzActionFuture = null;
            if (mAutoChangeFlag) {
                mAutoChangeFlag = false;
                findViewById(R.id.menu_ptz_auto_change).setSelected(false);
                for (Channel channel : mPtzChannels) {
                    channel.getPtzControl().control(0);
                }
            }
            Log.i(TAG, "closePtzTimer");
        }
    }

    void onSetResultIntent() {
        // Returns the page's first channel, when there is one, and the current grid size to the
        // calling screen as the result intent.
        Intent intent = new Intent();
        List<Channel> channelList = mVideoGridPagerView.getCurrentPageChannels();
        if (!channelList.isEmpty()) {
            Channel firstChannel = channelList.get(0);
            VideoIntent.setCurrentChannel(intent, firstChannel);
        }
        VideoIntent.setGridSize(intent, mVideoGridPagerView.getGridRowCount(), mVideoGridPagerView.getGridColumnCount());
        this.setResult(RESULT_OK, intent);
    }

    /**
     * 存储当前选中的设备信息
     */
    void saveDeviceInfo() {
        // If the current page index is at least the first device's channel count, the page is not
        // a numbered channel (with 8 channels, page 8 is the zero-channel page), so channel 0 is
        // saved as current instead.
        List<DeviceChannel> deviceList = mVideoGridPagerView.getDevices();
        if (deviceList != null && !deviceList.isEmpty()) {
            List<Device> devices = mAccount.getMyDevices();
            if (devices != null && devices.size() > 0) {
                Device device = mVideoGridPagerView.getDevices().get(0).device;
                if (device != null && mVideoGridPagerView.getCurrentPage() >= device.getChannels().size()) {
                    mAccount.getConfig().setCurrentChannel(device, 0);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the screen is locked the back key does nothing, and so does the
        // orientation-triggered exit that calls this method.
        if (!mLockFlag) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The hide-menu task is created only once per resume and cancelled in onPause; the
        // deadline is reset so the menus do not vanish right after returning.
        if (mHideMenuFuture == null) {
            mHideMenuFuture = Account.getTimerPool().
                    scheduleWithFixedDelay(new OnHideMenu(),
                            0, HIDE_MENU_PERIOD, TimeUnit.MILLISECONDS);
        }
        mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;
        mScreenOrientation.enable();
        mVideoGridPagerView.onResume();
        // The PTZ sender stopped in onPause runs again while its panel is open.
        if (mPTZLayout.getVisibility() == View.VISIBLE) {
            createPtzTimer();
        }

        // The screen stays on only while this activity is in the foreground; onPause clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Both receivers listen on the app's local broadcast manager and are unregistered in
        // onPause, so they never fire while the screen is paused.
        IntentFilter connectionStateFilter = new IntentFilter("action.ydt.device_connection_state_changed");
        localBroadcastManager.registerReceiver(mDeviceConnectionStateReceiver, connectionStateFilter);
        try {
            IntentFilter networkStatsFilter = new IntentFilter("action.ydt.network_stats");
            localBroadcastManager.registerReceiver(mNetworkStatsReceiver, networkStatsFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScreenOrientation.disable();
        mVideoGridPagerView.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        try {
            localBroadcastManager.unregisterReceiver(mDeviceConnectionStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            localBroadcastManager.unregisterReceiver(mNetworkStatsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Talkback on the page's device is stopped on pause and the intercom button is deselected,
        // so it is not left running in the background.
        List<Channel> list = mVideoGridPagerView.getCurrentPageChannels();
        if (list != null && !list.isEmpty()) {
            Device device = list.get(0).getParentDevice();
            if (device.isTalkbacking()) {
                device.stopTalkback();
                findViewById(R.id.intercom).setSelected(false);
            }
        }

        if (mHideMenuFuture != null) {
            mHideMenuFuture.cancel(false);
            mHideMenuFuture = null;
        }
        // Stopping the PTZ sender here is paired with onResume, which restarts it when the PTZ
        // panel is still visible.
        closePtzTimer();
        Log.i(TAG, "onPause");
        saveDeviceInfo();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The sound pool is released only when the activity is destroyed, since it is created with
        // the instance.
        mSoundPool.release();
        Log.i(TAG, "onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PLAYBACK_LANDSCAPE_ACTIVITY:
                // When playback returns OK, this screen passes a flag telling its caller it came
                // from playback and closes too; any other result keeps it open.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent();
                    intent.putExtra(IS_COME_FROM_PLAYBACK, true);
                    this.setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    /**
     * Runs on the timer pool thread. Once the deadline has passed it posts hideMenu to the main
     * thread for the bars and the adjust, clarity and definition panels (mask 27); the PTZ, talk
     * and alarm panels stay open.
     */
    class OnHideMenu implements Runnable {
        @Override
        public void run() {
            if (mHideMenuTime < System.nanoTime()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 隐藏视频菜单
                        hideMenu(MENU_FLAG_VIDEO_MENU | MENU_FLAG_VIDEO_RIGHT_ADJUST
                                | MENU_FLAG_VIDEO_RIGHT_CLARITY | MENU_FLAG_VIDEO_BOTTOM_DEFINITION);
                    }
                });

            }
        }
    }

    class PtzActionTimer implements Runnable {
        /**
         * 定时记录之前的按钮
         */
        int mLastPtzAction = 0;

        @Override
        public void run() {
            // Sends while a code is held and once more after release. Trace: last 0, code 3 → send
            // 3; code 3 → send 3 again; released to 0 → last 3 ≠ 0, send 0; next tick with 0 and
            // last 0 → nothing sent.
            if (mLastPtzAction != mPtzAction || mLastPtzAction != 0) {
                // The snapshot is iterated under its lock, so changePtzChannels cannot rebuild it
                // in the middle of a tick.
                synchronized (mPtzChannels) {
                    for (Channel channel : mPtzChannels) {
                        channel.getPtzControl().control(mPtzAction);
                    }
                }
                mLastPtzAction = mPtzAction;
            }

        }
    }

    /**
     * 自定义Adapter
     */
    class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.MyViewHolder> {
        /**
         * One byte per alarm input, taken from the alarm types; 0 is drawn with the pressed image
         * and any other value with the normal one.
         */
        private byte[] mInStatus;

        public MyRecyclerAdapter(byte[] inStatus) {
            mInStatus = inStatus;
        }


        //创建View，被LayoutManager所用
        @Override
        public MyRecyclerAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(
                    LayoutInflater.from(VideoLandscapeActivity.this).inflate(
                            R.layout.set_alarm_out_status, parent, false));
        }

        //将数据与界面进行绑定的操作
        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // The position is stored as the view tag, and the click handler reads it back to find
            // which entry to change.
            holder.itemView.setTag(position);
            final byte status = mInStatus[position];
            holder.mPositionText.setText("" + (position + 1));
            if (status == 0) {
                holder.mStatusImg.setImageResource(R.drawable.output_press);
            } else {
                holder.mStatusImg.setImageResource(R.drawable.output);
            }

            //单击监听
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlarmInInformation inInformation = null;
                    byte[] changes = new byte[mInStatus.length];
                    for (int i = 0; i < changes.length; i++) {
                        // Only the tapped index's entry is taken from mAlarmInInformations and
                        // sent.
                        if ((Integer) v.getTag() == i) {
                            changes[i] = 1;
                            inInformation = mAlarmInInformations.get(i);
                        } else {
                            changes[i] = 0;
                        }
                    }

                    // The type flips: 0 becomes 1 and any nonzero value becomes 0. The list entry
                    // is changed before sending, so a success can rebuild the rows straight from
                    // the list.
                    if (status == 0) {
                        inInformation.alarmType = 1;
                    } else {
                        inInformation.alarmType = 0;
                    }
                    final PromptDialog dlg = PromptDialog.show(VideoLandscapeActivity.this, R.string.device_modifying, false);
                    final Device device = mVideoGridPagerView.getCurrentDevice();
                    device.setAlarmInStatus(inInformation, new Device.SetAlarmInStatusCallBack() {
                        @Override
                        public void OnSetAlarmInStatus(int errorCode, Object flag) {
                            // On success the byte array is rebuilt from the edited list and a new
                            // adapter is set on the main thread, through a post on mAlarmLayout.
                            if (errorCode == 0) {
                                final byte[] inStatus = new byte[mAlarmInInformations.size()];
                                for (int j = 0; j < mAlarmInInformations.size(); j++) {
                                    inStatus[j] = mAlarmInInformations.get(j).alarmType;
                                }
                                mAlarmLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dlg.dismiss();
                                        if (inStatus != null && inStatus.length > 0) {
                                            MyRecyclerAdapter adapter = new MyRecyclerAdapter(inStatus);
                                            mRecyclerView.setAdapter(adapter);
                                        } else {
                                            Toast.makeText(VideoLandscapeActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                // Refused: the row keeps the state the device still has.
                                mAlarmInInformations.get(position).alarmType = status;
                                // On failure the entry has its old type back and the dialog
                                // closes; the adapter is not replaced, so the rows keep showing
                                // the old states.
                                dlg.dismiss();
                            }
                        }
                    }, null);
                }
            });
        }

        //返回View的个数
        @Override
        public int getItemCount() {
            // The row count comes from the current device's alarm input count each time the
            // RecyclerView asks.
            final Device device = mVideoGridPagerView.getCurrentDevice();
            return device.getAlarmInStatusCount();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView mPositionText;
            ImageView mStatusImg;

            public MyViewHolder(View view) {
                super(view);
                mPositionText = (TextView) view.findViewById(R.id.position_text);
                mStatusImg = (ImageView) view.findViewById(R.id.status_img);
                // Position numbers are drawn in white.
                mPositionText.setTextColor(Color.WHITE);
            }
        }
    }
}
