package com.cd.view.activity.video;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cd.view.R;
import com.cd.view.activity.BaseFragment;
import com.cd.view.activity.MainActivity;
import com.cd.view.activity.device.AddDeviceActivity;
import com.cd.view.activity.device.ModifyChannelNameActivity;
import com.cd.view.activity.notice.NoticeActivity;
import com.cd.view.manager.ManagerError;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.cd.view.manager.device.DeviceChannel;
import com.cd.view.manager.networkStats.NetworkStats;
import com.cd.view.util.Log;
import com.cd.view.util.ScreenOrientation;
import com.cd.view.widget.DefinitionView;
import com.cd.view.widget.GesturePlaySurfaceView;
import com.cd.view.widget.GridVideoView;
import com.cd.view.widget.NoDeviceView;
import com.cd.view.widget.PromptDialog;
import com.cd.view.widget.RealViewToast;
import com.cd.view.widget.VideoGridPagerView;
import com.hanbang.netsdk.AlarmInInformation;
import com.hanbang.netsdk.VideoParam;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 视频预览Fragment
 *
 */
public class MainVideoFragment extends BaseFragment {
    static final String TAG = MainVideoFragment.class.getSimpleName();

    /**
     * Request code for the VideoLandscapeActivity started by onScreenOrientationLandscape;
     * onActivityResult acts only on results carrying this code together with RESULT_OK.
     */
    static final int REQUEST_VIDEO_LANDSCAPE_ACTIVITY = 40;

    static final int REQUEST_PLAYBACK_LANDSCAPE_ACTIVITY = 51;

    /**
     * Period in milliseconds used three ways: the first delay of PtzActionTimer, the gap between
     * its runs, and the wait after a PTZ button is released before closePtzTimer runs, which
     * leaves the timer one run in which to send the stop code 0.
     */
    static final int PTZ_ACTION_PERIOD = 200;

    //==========相关view
    /**
     * 录像时间布局
     */
    View layoutRecordTime;

    /*主菜单*/
    RelativeLayout mMenuLayout;

    /**
     * 录像时长
     */
    TextView recordDuration;

    /**
     * 录像状态
     */
    View recordOval;


    //==========底部按钮
    /**
     * 底部按钮
     */
    LinearLayout mBottomLayout;

    // 视频通道个数
    TextView mChannelCount;

    /**
     * Header text; initData and setCurrentDevice put the device name here, or its serial number
     * when the name is empty, and initData shows the no-device string when the account has no
     * devices.
     */
    TextView mTitle;

    // 调整
    LinearLayout mAdjust;

    /**
     * Tab icon that setTabsEnabled switches between the normal drawable and its "_d" drawable; the
     * PTZ, definition and mute icons are switched the same way.
     */
    ImageView mAdjustImage;

    /**
     * Adjust tab label whose colour shows its state: 0xFF3CBAFF while its panel is open,
     * 0xFF929292 when closed, 0xffd8d8d8 when the tab is disabled.
     */
    TextView mAdjustText;

    // 云台
    LinearLayout mPTZ;

    ImageView mPTZImage;

    TextView mPTZText;
    // 标清
    LinearLayout mDefinition;

    // 录像
    LinearLayout mRecord;

    // 回放
    LinearLayout mPlayback;

    // 抓图
    LinearLayout mCapture;

    // 对讲
    LinearLayout mIntercom;

    /**
     * Image inside the talkback popup that changeIntercom builds; its drawable is cast to
     * AnimationDrawable and started there.
     */
    ImageView mTalkImage;//开启动画

    // 清晰度文字
    TextView mTextDefinition;

    //报警规则
    LinearLayout mAlarmSet;

    ImageView mMuteImage;

    ImageView mDefinitionImage;

    TextView mMuteText;

    TextView mDefinitionText;

    // 静音
    LinearLayout mMute;
    //==========相关view


    //报警
    TextView mAlarmText;

    /**
     * Alarm tab icon; it is set to tab_bar_output_no_suport whenever the current device reports no
     * alarm inputs.
     */
    ImageView mAlarmImage;

    /**
     * 全屏状态
     */
    View mFullScreen;

    /**
     * 菜单按钮
     */
    LinearLayout mMenuBtn;

    /**
     * 设备列表
     */

    LinearLayout mDeviceListBtn;

    /**
     * 语音窗口
     */
    PopupWindow mInercomPopupWindow;

    /**
     * 屏幕窗口
     */
    PopupWindow mScreenPopupWindow;


    View mVideoLayout;

    /**
     * 预览视图控制条
     */
    View mVideoMenuLayout;

    /**
     * 调节面板
     */
    View mAdjustLayout;

    /**
     * 无设备提示
     */
    NoDeviceView mNoDevice;

    /**
     * 亮度
     */
    SeekBar mBrightness;

    /**
     * 色度
     */
    SeekBar mSaturation;

    /**
     * 对比度
     */
    SeekBar mContrast;

    /**
     * PTZ control panel; onPauseSettings checks its visibility to decide whether to close the PTZ
     * timer, and setTabsEnabled checks it to keep the PTZ tab selected.
     */
    View mPTZLayout;

    /**
     * 标清布局
     */
    View mDefinitionLayout;

    /**
     * 清晰度视图
     */
    DefinitionView mDefinitionView;

    /**
     * 报警布局
     */
    View mAlarmLayout;

    LinearLayout mIntercomLayout;

    ImageView mCloseIntercom;

    /**
     * Paged grid of live video cells; most handlers ask it for the current device, the channels on
     * the current page and the page count instead of keeping their own copy.
     */
    VideoGridPagerView mVideoGridPagerView;

    /**
     * Horizontal list of alarm-input switches; the alarm tab and each successful switch tap give
     * it a new MyRecyclerAdapter built from the latest status bytes.
     */
    RecyclerView mRecyclerView;

    /**
     * Shows the combined transmit and receive figure that updateNetworkStats formats.
     */
    TextView mSpeedText;

    /**
     * 网速布局
     */
    View speedLayout;


    /**
     * 报警信息
     */
    List<AlarmInInformation> mAlarmInInformations;

    /**
     * PTZ中心按钮
     */
    View menuPtzCenter;

    /**
     * 是否刚通过setCurrentDevice切换了设备
     */
    boolean isSetDevice = false;


    /**
     * 报警输入个数
     */
    int alarmOutStatusNum;

    /**
     * 当前是否从横向界面返回
     */
    boolean isComeFrimLandscape = false;


    /**
     * Handle to the scheduled PtzActionTimer; null means no timer, and createPtzTimer and
     * closePtzTimer both test for null, so through them at most one timer is scheduled at a time.
     */
    ScheduledFuture<?> mPtzActionFuture = null;

    /**
     * Action code that the PTZ buttons set on the main thread and PtzActionTimer reads on the
     * timer thread; 0 means stop, and each button writes its own fixed code on touch-down.
     */
    int mPtzAction = 0;

    /**
     * Channels that PTZ commands go to. The main thread replaces the contents while the timer
     * thread iterates them; Vector synchronizes each single call, and the replacement and the
     * timer's loop hold its lock as a whole.
     */
    final List<Channel> mPtzChannels = new Vector<Channel>();

    /**
     * 预览控制CODE
     * =1单一
     * =2四分屏
     * =3多分屏
     */
    int mVideoSeparateState = 0;

    /**
     * 音效播放池
     */
    final SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

    /**
     * 抓拍音效
     */
    int mSnapshotSoundId = 0;

    /**
     * 是否自动调节
     */
    boolean AutoChangeFlag = false;

    /**
     * 网速广播
     */
    BroadcastReceiver mNetworkStatsReceiver = null;

    /**
     * 网络广播
     */
    BroadcastReceiver mConnectivityReceiver = null;

    /**
     * 设备状态广播
     */
    BroadcastReceiver mDeviceConnectionStateReceiver = null;

    /**
     * 报警广播
     */
    BroadcastReceiver mDeviceAlarmReceiver = null;

    /**
     * 当前预览通道
     */
    Channel mCurrentChannel = null;

    /**
     * 是否对讲
     */
    boolean isIntercom = false;

    /**
     * Orientation watcher created in onCreate; onResumeSettings enables it and onPauseSettings
     * disables it, so turning the phone opens the landscape screen only while this page is shown.
     */
    ScreenOrientation mScreenOrientation;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // SoundPool.load hands back an id at once while decoding continues in the background; the
        // capture handler plays the sound only when that id is non-zero, and onDestroy releases
        // the pool.
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        mSnapshotSoundId = mSoundPool.load(getActivity(), R.raw.snapshot, 1);
        initScreenOrientationListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters: initView finds the views and sets up mVideoGridPagerView, initData needs
        // those views to show the chosen device, and initBroadcastReceiver only creates the
        // receivers, which stay unregistered until onResumeSettings. The alarm-info list is
        // created first so it is non-null from the start; the alarm tab later replaces it with the
        // device's answer.
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_video, null);
        mAlarmInInformations = new ArrayList<AlarmInInformation>();
        initView(view);
        initData(null);
        initBroadcastReceiver();
        return view;
    }

    /**
     * 初始化屏幕方向监听
     */
    private void initScreenOrientationListener() {
        Log.i(TAG, "initBroadCastReceiver()");
        mScreenOrientation = new ScreenOrientation(getActivity());
        mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
            @Override
            public void onScreenOrientation(int screenOrientation) {
                // The isAdded test keeps the listener from touching views or starting an activity
                // while the fragment is detached. Only the landscape and reverse-landscape values
                // act; portrait and any other value are ignored.
                if (isAdded()) {
                    switch (screenOrientation) {
                        case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                            onScreenOrientationLandscape();
                            Log.i(TAG, "initBroadCastReceiver().case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:");
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the pool loaded in onCreate; the field is final, so the snapshot sound needs a
        // new fragment instance to play again.
        mSoundPool.release();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onUserInvisibleHint() {
        // Losing the visibility hint tears the page down through onPauseSettings: receivers off,
        // talkback and PTZ stopped, video paused, keep-screen-on cleared.
        super.onUserInvisibleHint();
        Log.i(TAG, "onUserInvisibleHint()_start");
        onPauseSettings();
        List<DeviceChannel> deviceList = mVideoGridPagerView.getDevices();
        if ((deviceList == null) || deviceList.isEmpty()) {
            return;
        }
        Log.i(TAG, "onUserInvisibleHint()_end");
    }

    @Override
    public void onUserVisibleHint() {
        // Regaining the hint restores what onPauseSettings undid and reloads the device unless the
        // landscape screen has just handed one back.
        super.onUserVisibleHint();
        Log.i(TAG, "onUserVisibleHint()");
        onResumeSettings();
    }

    void onPauseSettings() {
        Log.i(TAG, "onPauseSettings()_start");
        // Each unregister sits in its own try block so that one that throws, such as a receiver
        // that was never registered with that context, does not leave the others registered.
        try {
            getActivity().unregisterReceiver(mConnectivityReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        try {
            localBroadcastManager.unregisterReceiver(mDeviceConnectionStateReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            localBroadcastManager.unregisterReceiver(mNetworkStatsReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            localBroadcastManager.unregisterReceiver(mDeviceAlarmReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Talkback belongs to the device of the first channel on the page; it is stopped and the
        // intercom tab cleared so no audio link stays open while the page is hidden.
        List<Channel> list = mVideoGridPagerView.getCurrentPageChannels();
        if (!((list == null || list.isEmpty()))) {
            Device d = list.get(0).getParentDevice();
            if (d.isTalkbacking()) {
                isIntercom = false;
                d.stopTalkback();
                mIntercom.setSelected(false);
            }
        }
        // Remembers the first visible channel; initData on resume reopens its page unless the
        // saved device serial number matches a device, in which case that device's saved channel
        // is taken instead.
        List<Channel> cs = mVideoGridPagerView.getCurrentPageChannels();
        if (!((cs == null) || (cs.isEmpty()))) {
            mCurrentChannel = cs.get(0);
        }

        // Clears the keep-screen-on flag that onResumeSettings adds, so the display may sleep
        // while no video is shown.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mVideoGridPagerView.onPause();
        mScreenOrientation.disable();
        // PTZ commands come only from the buttons wired in initPTZView, so the timer is closed
        // here only when the PTZ panel is visible.
        if (mPTZLayout.getVisibility() == View.VISIBLE) {
            closePtzTimer();
        }
        Log.i(TAG, "onPauseSettings()_end");
    }

    void onResumeSettings() {
        Log.i(TAG, "onResumeSettings()_start");
        // Keeps the display awake while live video is shown; onPauseSettings clears the flag
        // again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The speed-readout setting is read again on every resume, so a change made on another
        // page takes effect here.
        if (mAccount.getConfig().getEnableNetworkStats()) {
            speedLayout.setVisibility(View.VISIBLE);
        } else {
            speedLayout.setVisibility(View.GONE);
        }

        mVideoGridPagerView.onResume();

        mScreenOrientation.enable();// 方向手机监听打开
        // Shows the current rate at once instead of waiting for the next network-stats broadcast;
        // receive and transmit are summed just as the broadcast handler does.
        NetworkStats networkStats = mAccount.getNetworkStats();
        updateNetworkStats(networkStats.getRxSpeed() + networkStats.getTxSpeed());
        // Recomputes the unread-alarm badge, since alarm broadcasts were not received while
        // paused.
        showAlarmOval();
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // The alarm and speed receivers are registered inside try blocks, the connection-state
        // receiver without one; each only gets local broadcasts whose action equals its filter
        // string.
        try {
            IntentFilter deviceAlarmFilter = new IntentFilter("action.ydt.device_alarm_changed");
            localBroadcastManager.registerReceiver(mDeviceAlarmReceiver, deviceAlarmFilter);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            IntentFilter networkStatsFilter = new IntentFilter("action.ydt.network_stats");
            localBroadcastManager.registerReceiver(mNetworkStatsReceiver, networkStatsFilter);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        IntentFilter connectionStateFilter = new IntentFilter("action.ydt.device_connection_state_changed");
        localBroadcastManager.registerReceiver(mDeviceConnectionStateReceiver, connectionStateFilter);
        // When onActivityResult has just loaded the channel handed back by the landscape screen,
        // it has set isComeFrimLandscape, and the reload is skipped so that channel is not
        // replaced by one chosen again from the saved config; the flag is cleared either way.
        if (isComeFrimLandscape == true) {
            // 进入横屏之后还有数据就不用跟新
        } else {
            initData(null);
        }
        isComeFrimLandscape = false;
        Log.i(TAG, "onResumeSettings()_end");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult( int requestCode, int resultCode, Intent data )_start");
        // Only a RESULT_OK from the landscape screen is acted on. If that screen reports it
        // switched to playback, the host MainActivity shows the playback page; otherwise the
        // result intent names the channel to show, which initData receives through
        // VideoIntent.from.
        switch (requestCode) {
            case REQUEST_VIDEO_LANDSCAPE_ACTIVITY:
                if (Activity.RESULT_OK == resultCode) {
                    if (data.getBooleanExtra("isComeFromPlayBack", false)) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.playBackFragment();
                    } else {
                        isComeFrimLandscape = true;
                        initData(VideoIntent.from(data));
                    }
                }
                break;
        }
        Log.i(TAG, "onActivityResult( int requestCode, int resultCode, Intent data )_end");
    }

    /**
     * 初始化view
     *
     * @param view
     */
    void initView(final View view) {
        // Finds the widgets and wires their listeners; it runs once per inflated view from
        // onCreateView, before initData, and reads sound, network-speed and video-type settings
        // from mAccount's config.
        Log.i(TAG, "initView( final View view )_start");
        mMuteImage = (ImageView) view.findViewById(R.id.mute_img);
        mAdjustImage = (ImageView) view.findViewById(R.id.adjust_image);
        mPTZImage = (ImageView) view.findViewById(R.id.ptz_image);
        mDefinitionImage = (ImageView) view.findViewById(R.id.definition_image);

        mMuteText = (TextView) view.findViewById(R.id.mute_text);
        mAdjustText = (TextView) view.findViewById(R.id.adjust_text);
        mPTZText = (TextView) view.findViewById(R.id.ptz_text);
        mTextDefinition = (TextView) view.findViewById(R.id.definitiontext);
        mFullScreen = view.findViewById(R.id.full_screen);
        // Unread-alarm badge; showAlarmOval decides its visibility.
        mAlarmOval = view.findViewById(R.id.msg_num);
        //实例化recyclerview
        mRecyclerView = (RecyclerView) view.findViewById(R.id.id_recyclerview_horizontal);
        //添加线性布局管理器
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        //设置布局管理器
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The full-screen button takes the same path as turning the phone to landscape.
        mFullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mFullScreen.setOnClickListener");
                onScreenOrientationLandscape();
            }
        });

        // Tapping the alarm area opens NoticeActivity with a slide-in transition.
        view.findViewById(R.id.alarm_layout).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "view.findViewById( R.id.alarm_layout ).setOnClickListener");
                Intent intent = new Intent(getActivity(), NoticeActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        // Must run before the code below, which calls mVideoGridPagerView methods such as
        // setVideoType.
        initVideoGridPagerView(view);

        // 主菜单
        mVideoMenuLayout = view.findViewById(R.id.videomenulayout);

        // 预览视图
        mVideoLayout = view.findViewById(R.id.video_layout);
        mTitle = (TextView) view.findViewById(R.id.device_name);
        mBottomLayout = (LinearLayout) view.findViewById(R.id.bottom);

        speedLayout = view.findViewById(R.id.speed_layout);
        // GONE rather than INVISIBLE, so the speed area takes no room when network stats are
        // turned off.
        if (mAccount.getConfig().getEnableNetworkStats()) {
            speedLayout.setVisibility(View.VISIBLE);
        } else {
            speedLayout.setVisibility(View.GONE);
        }
        mCloseIntercom = (ImageView) view.findViewById(R.id.close_intercom);

        mMenuLayout = (RelativeLayout) view.findViewById(R.id.videomenulayout);
        recordDuration = (TextView) view.findViewById(R.id.record_duration);
        layoutRecordTime = view.findViewById(R.id.layout_record_time);
        recordOval = view.findViewById(R.id.record_oval);
        mMenuBtn = (LinearLayout) view.findViewById(R.id.left_menu);
        mDeviceListBtn = (LinearLayout) view.findViewById(R.id.device_list_btn);
        mNoDevice = (NoDeviceView) view.findViewById(R.id.no_device);
        // With no devices this view asks the user to add one; its button opens AddDeviceActivity.
        mNoDevice.mDescription.setText(R.string.device_no_device_add);
        mNoDevice.mAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mNoDevice.mAction.setOnClickListener");
                Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        final TextView BrightnessValue = (TextView) view.findViewById(R.id.brightness_value);
        final TextView SaturationValue = (TextView) view.findViewById(R.id.saturation_value);
        final TextView ContrastValue = (TextView) view.findViewById(R.id.contrast_value);
        // One VideoParam is reused for every drag; it is filled from all three bars each time, so
        // the device always receives the full set of values.
        final VideoParam mParam = new VideoParam();
        // One listener serves all three bars. onProgressChanged rewrites all three labels
        // whichever bar moved, and it also fires when initVideoParam sets progress from code.
        SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                Log.i(TAG, "onProgressChanged");
                BrightnessValue.setText(String.valueOf(mBrightness.getProgress()));
                SaturationValue.setText(String.valueOf(mSaturation.getProgress()));
                ContrastValue.setText(String.valueOf(mContrast.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "onStartTrackingTouch");
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Values are sent only when a drag ends, so one drag gives one device command
                // rather than one per step. They go to the first channel on the page and are saved
                // under the current device's serial number and that channel's index: brightness 75
                // on channel index 2 is stored as the bright value for (serial, 2) and read back
                // by initVideoParam. An empty page saves and sends nothing.
                Log.i(TAG, "onStopTrackingTouch");
                if (!mVideoGridPagerView.getCurrentPageChannels().isEmpty()) {

                    Channel c = mVideoGridPagerView.getCurrentPageChannels().get(0);
                    mParam.brightValue = mBrightness.getProgress();
                    mParam.contrastValue = mContrast.getProgress();
                    mParam.saturationValue = mSaturation.getProgress();

                    // 主预览设备
                    Device device = mVideoGridPagerView.getCurrentDevice();

                    mAccount.getConfig().setVideoBrightValue(device.getDeviceSn(), c.getIndex(), mParam.brightValue);
                    mAccount.getConfig().setVideoContrastValue(device.getDeviceSn(), c.getIndex(), mParam.contrastValue);
                    mAccount.getConfig().setVideoSaturationValue(device.getDeviceSn(), c.getIndex(), mParam.saturationValue);
                    c.setDeviceVideoImageParam(mParam, null, null);
                }
            }
        };


        // 云台布局
        mPTZLayout = view.findViewById(R.id.ptz_layout);

        // 调节布局
        mAdjustLayout = view.findViewById(R.id.adjust_layout);
        mBrightness = (SeekBar) view.findViewById(R.id.seekBar_Brightness);
        mContrast = (SeekBar) view.findViewById(R.id.seekBar_contrast);
        mSaturation = (SeekBar) view.findViewById(R.id.seekBar_Saturation);

        // All three bars share the listener built above.
        mBrightness.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mContrast.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSaturation.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        // Labels start from each bar's progress as inflated; initVideoParam sets the saved values
        // later, when the adjust panel opens.
        BrightnessValue.setText(String.valueOf(mBrightness.getProgress()));
        SaturationValue.setText(String.valueOf(mSaturation.getProgress()));
        ContrastValue.setText(String.valueOf(mContrast.getProgress()));

        mAdjust = (LinearLayout) view.findViewById(R.id.tab_adjust);
        mPTZ = (LinearLayout) view.findViewById(R.id.tab_ptz);
        mDefinition = (LinearLayout) view.findViewById(R.id.tab_definition);
        mAlarmSet = (LinearLayout) view.findViewById(R.id.tab_alarm_set);
        mAlarmText = (TextView) view.findViewById(R.id.alarm_set_text);
        mAlarmImage = (ImageView) view.findViewById(R.id.alarm_set_image);

        // The four tabs share mTablistener, which tells them apart by view id.
        mAdjust.setOnClickListener(mTablistener);
        mPTZ.setOnClickListener(mTablistener);
        mDefinition.setOnClickListener(mTablistener);
        mAlarmSet.setOnClickListener(mTablistener);

        initPTZView(view);


        // 清晰度布局
        mDefinitionLayout = view.findViewById(R.id.difinition_layout);

        mDefinitionView = (DefinitionView) view.findViewById(R.id.slide_select);
        mDefinitionText = (TextView) view.findViewById(R.id.definition_text);


        // 40 is only the fallback when no video type is saved. Saved types map to slider positions
        // 10 → 3 (high quality), 20 → 2 (balanced), 30 → 1 (smooth), 40 → 0 (speed); any other
        // value leaves slider and label as inflated. The same table appears in setTabsEnabled and
        // in the definition tab.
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


        // The reverse of the table above: slider index 0, 1, 2, 3 becomes type 40, 30, 20, 10.
        // Each choice is saved, applied to the pager and shown as text; an index outside 0..3
        // changes nothing.
        mDefinitionView.setonSelectedListener(new DefinitionView.onSelectedListener() {
            @Override
            public void onSelected(int index) {
                Log.i(TAG, "mDefinitionView.setonSelectedListener");
                switch (index) {
                    //标清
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

        mAlarmLayout = view.findViewById(R.id.alarm_layout_view);

        // The grid-size button builds a new popup view and window on every tap.
        final View screenLayout = view.findViewById(R.id.screen);
        // 屏幕布局
        screenLayout.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(final View v) {
                Log.i(TAG, "screenLayout.setOnClickListener");
                // The adjust, definition and PTZ labels are greyed because opening this popup also
                // closes their panels further down.
                mAdjustText.setTextColor(0xFF929292);
                mTextDefinition.setTextColor(0xFF929292);
                mPTZText.setTextColor(0xFF929292);
                final View mPopuview = View.inflate(getActivity(), R.layout.screen_popuwindow_layout, null);


                final View ScreenMore = mPopuview.findViewById(R.id.screen_more);
                final View Screen4 = mPopuview.findViewById(R.id.screen4);
                final View Screen1 = mPopuview.findViewById(R.id.screen1);
                final View Screen9 = mPopuview.findViewById(R.id.screen9);
                // Each tap replaces the window held here; onScreenOrientationLandscape dismisses
                // whichever window this field holds.
                mScreenPopupWindow = null;
                mScreenPopupWindow = new PopupWindow();
                OnClickListener mScreenListener = new OnClickListener() {

                    String text = "";

                    @Override
                    public void onClick(View v) {
                        // The popup is dismissed first, then the chosen layout applied. Choices
                        // are saved as a grid-size code per device serial number: 1 for one cell,
                        // 2 for 2×2, 9 for 3×3, and 3 for the single zero-channel page that
                        // devices with a zero channel show after their ordinary channels.
                        Log.i(TAG, "View.OnClickListener mScreenListener");
                        mScreenPopupWindow.dismiss();
                        Device mCurrentDevice = mVideoGridPagerView.getCurrentDevice();

                        //是否有零通道
                        if (mCurrentDevice.getZeroChannel() != null) {

                            switch (v.getId()) {
                                case R.id.screen_more:
                                    // "More" shows the extra last page in a 1×1 grid.
                                    mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 3);
                                    setVideoGridPagerViewMoreGrid();
                                    break;

                                case R.id.screen9:

                                    // The old code is read before the new one is written so the
                                    // target page can depend on the layout the user came from.
                                    int SeparateState = mAccount.getConfig().getDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn());
                                    mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 9);
                                    // The first channel on the page is taken before setGridSize
                                    // changes what the page holds.
                                    Channel firstChannel9 = null;
                                    if (!mVideoGridPagerView.getCurrentPageChannels().isEmpty()) {
                                        firstChannel9 = mVideoGridPagerView.getCurrentPageChannels().get(0);
                                    }
                                    mVideoGridPagerView.setGridSize(3, 3);
                                    // Coming from the zero-channel page (code 3), the 3×3 view
                                    // opens at page 0; from any other layout it opens on the page
                                    // holding the channel that was first on screen, so that
                                    // channel stays in view.
                                    if (SeparateState == 3) {
                                        mVideoGridPagerView.setCurrentPage(0);
                                    } else if (SeparateState == 1) {
                                        if (firstChannel9 != null) {
                                            int index = mVideoGridPagerView.getPageOfChannel(firstChannel9);
                                            mVideoGridPagerView.setCurrentPage(index);
                                        }
                                    } else {
                                        if (firstChannel9 != null) {
                                            int index = mVideoGridPagerView.getPageOfChannel(firstChannel9);
                                            mVideoGridPagerView.setCurrentPage(index);
                                        }
                                    }
                                    break;
                                case R.id.screen4:
                                    int SeparateState4 = mAccount.getConfig().getDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn());
                                    mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 2);
                                    Channel firstChannel4 = null;
                                    if (!mVideoGridPagerView.getCurrentPageChannels().isEmpty()) {
                                        firstChannel4 = mVideoGridPagerView.getCurrentPageChannels().get(0);
                                    }
                                    mVideoGridPagerView.setGridSize(2, 2);
                                    if (SeparateState4 == 3) {
                                        mVideoGridPagerView.setCurrentPage(0);
                                    } else if (SeparateState4 == 1) {
                                        if (firstChannel4 != null) {
                                            int index = mVideoGridPagerView.getPageOfChannel(firstChannel4);
                                            mVideoGridPagerView.setCurrentPage(index);
                                        }
                                    } else {
                                        if (firstChannel4 != null) {
                                            int index = mVideoGridPagerView.getPageOfChannel(firstChannel4);
                                            mVideoGridPagerView.setCurrentPage(index);
                                        }
                                    }
                                    break;
                                case R.id.screen1:

                                    int SeparateState1 = mAccount.getConfig().getDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn());
                                    mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 1);

                                    Channel firstChannel1 = null;
                                    if (!mVideoGridPagerView.getCurrentPageChannels().isEmpty()) {
                                        firstChannel1 = mVideoGridPagerView.getCurrentPageChannels().get(0);
                                    }
                                    mVideoGridPagerView.setGridSize(1, 1);

                                    // Leaving the zero-channel page goes to page 0 and leaving 2×2
                                    // goes to the page of the first visible channel; coming from 9
                                    // or 1, the page is whatever setGridSize leaves.
                                    if (SeparateState1 == 3) {
                                        mVideoGridPagerView.setCurrentPage(0);
                                    } else if (SeparateState1 == 2) {
                                        if (firstChannel1 != null) {
                                            int index = mVideoGridPagerView.getPageOfChannel(firstChannel1);
                                            mVideoGridPagerView.setCurrentPage(index);
                                        }
                                    }
                                    break;
                            }


                        } else {
                            // Without a zero channel, the four- and one-cell choices save their
                            // code and keep the first visible channel on screen.
                            switch (v.getId()) {
                                case R.id.screen4:

                                    mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 2);
                                    Channel firstChannel4 = null;
                                    if (!mVideoGridPagerView.getCurrentPageChannels().isEmpty()) {
                                        firstChannel4 = mVideoGridPagerView.getCurrentPageChannels().get(0);
                                    }
                                    mVideoGridPagerView.setGridSize(2, 2);
                                    if (firstChannel4 != null) {
                                        int index = mVideoGridPagerView.getPageOfChannel(firstChannel4);
                                        mVideoGridPagerView.setCurrentPage(index);
                                    }
                                    break;
                                case R.id.screen1:
                                    mAccount.getConfig().setDeviceGridSize(mVideoGridPagerView.getCurrentDevice().getDeviceSn(), 1);
                                    Channel firstChannel1 = null;
                                    if (!mVideoGridPagerView.getCurrentPageChannels().isEmpty()) {
                                        firstChannel1 = mVideoGridPagerView.getCurrentPageChannels().get(0);
                                    }
                                    mVideoGridPagerView.setGridSize(1, 1);
                                    if (firstChannel1 != null) {
                                        int index = mVideoGridPagerView.getPageOfChannel(firstChannel1);
                                        mVideoGridPagerView.setCurrentPage(index);
                                    }
                                    break;
                                case R.id.screen9:
                                    // The 3×3 choice in this branch only resizes the grid; no code
                                    // is written to the config here.
                                    mVideoGridPagerView.setGridSize(3, 3);
                                    break;
                            }
                        }

                    }
                };
                // One listener handles all four options and tells them apart by view id.
                ScreenMore.setOnClickListener(mScreenListener);
                Screen4.setOnClickListener(mScreenListener);
                Screen1.setOnClickListener(mScreenListener);
                Screen9.setOnClickListener(mScreenListener);

                // Opening this popup closes the other bottom panels and clears their tabs.
                mAdjustLayout.setVisibility(View.GONE);
                mAdjust.setSelected(false);
                mPTZLayout.setVisibility(View.GONE);
                mPTZ.setSelected(false);
                mDefinitionLayout.setVisibility(View.GONE);
                mDefinition.setSelected(false);

                // The button stays selected while the popup is open; the dismiss listener clears
                // it.
                screenLayout.setSelected(true);


                if (mPopuview.getParent() != null) {
                    ((ViewGroup) mPopuview.getParent()).removeAllViews();
                }
                // Focusable, outside-touchable and a transparent background together let a touch
                // outside the popup, or the back key, dismiss it.
                mScreenPopupWindow.setContentView(mPopuview);
                mScreenPopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                mScreenPopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                mScreenPopupWindow.setFocusable(true);
                mScreenPopupWindow.setOutsideTouchable(true);
                mScreenPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                mScreenPopupWindow.setOnDismissListener(new OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        screenLayout.setSelected(false);
                    }
                });
                // After each layout pass the popup content is forced to one fifth of the display
                // width, e.g. 216 px on a display 1080 px wide. The width is written only when it
                // differs, which keeps setLayoutParams from setting off layout after layout;
                // isAdded guards a detached fragment.
                mPopuview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        Log.i(TAG, "mPopuview.addOnLayoutChangeListener");
                        if (isAdded()) {
                            WindowManager wm = getActivity().getWindowManager();
                            int width = wm.getDefaultDisplay().getWidth();
                            int desireWidth = width / 5;
                            ViewGroup.LayoutParams paramsOpenScreen = mPopuview.getLayoutParams();

                            if (desireWidth != paramsOpenScreen.width) {
                                paramsOpenScreen.width = desireWidth;
                                mPopuview.setLayoutParams(paramsOpenScreen);
                            }
                        }
                    }
                });
                // Marks the option matching the saved code: 1 → single, 2 → four, 3 → more, 9 →
                // nine. With no current device the default 1 marks the single option; an unknown
                // code marks none.
                int gridSize = 1;
                Device currentDevice = mVideoGridPagerView.getCurrentDevice();
                if (currentDevice != null) {
                    gridSize = mAccount.getConfig().getDeviceGridSize(currentDevice.getDeviceSn());
                }
                ScreenMore.setSelected(false);
                Screen4.setSelected(false);
                Screen1.setSelected(false);
                Screen9.setSelected(false);
                switch (gridSize) {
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

                }
                // Options follow the pager's first device entry: "more" only when it has a zero
                // channel, four and nine only when it has more than one channel. With no device
                // entries the popup is built but not shown.
                List<DeviceChannel> list = mVideoGridPagerView.getDevices();
                if (!(list.isEmpty())) {
                    if (list.get(0).device.getZeroChannel() != null) {
                        ScreenMore.setVisibility(View.VISIBLE);
                    } else {
                        ScreenMore.setVisibility(View.GONE);
                    }
                    int ChannelCount = list.get(0).getChannels(false).size();
                    if (ChannelCount > 1) {
                        Screen4.setVisibility(View.VISIBLE);
                        Screen9.setVisibility(View.VISIBLE);
                    } else {
                        Screen4.setVisibility(View.GONE);
                        Screen9.setVisibility(View.GONE);
                    }
                    // The popup is measured with UNSPECIFIED to learn its natural height before
                    // showing, then placed at the left edge with its bottom 6 px above the tapped
                    // button: a button top at y = 1700 and a 300-px popup give y = 1394.
                    int[] location = new int[2];
                    v.getLocationOnScreen(location);
                    mPopuview.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

                    int popupHeight = mPopuview.getMeasuredHeight();
                    mScreenPopupWindow.showAtLocation(v, Gravity.NO_GRAVITY, 0, location[1] - popupHeight - 6);
                }
            }
        });
        // After the bottom bar lays out, the right scroll arrow is hidden when the bar is narrower
        // than the screen, meaning all tabs fit. This only hides it; the scroll handler below can
        // show it again.
        mBottomLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.i(TAG, "onLayoutChange");
                WindowManager wm = getActivity().getWindowManager();
                int width = wm.getDefaultDisplay().getWidth();
                int realWidth = right - left;
                if (realWidth < width) {
                    view.findViewById(R.id.next_arrow).setVisibility(View.INVISIBLE);
                }
            }
        });
        mMenuBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mMenuBtn.setOnClickListener");
                // The host must be MainActivity; the cast fails with any other activity.
                MainActivity activity = (MainActivity) getActivity();
                activity.showMenuLayout();
            }
        });

        mDeviceListBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the host's device list pre-set to the serial number of the device on
                // screen, or to an empty serial number when the page has no channels.
                Log.i(TAG, "mDeviceListBtn.setOnClickListener");
                MainActivity activity = (MainActivity) getActivity();
                List<Channel> list = mVideoGridPagerView.getCurrentPageChannels();
                if (list != null && list.size() > 0) {
                    Channel c = mVideoGridPagerView.getCurrentPageChannels().get(0);
                    activity.showDeviceList(c.getParentDevice().getDeviceSn());
                } else {
                    activity.showDeviceList("");
                }

            }
        });

        mSpeedText = (TextView) view.findViewById(R.id.speed_text);
        final HorizontalScrollView scrollViewLayout = (HorizontalScrollView) view.findViewById(R.id.tab_scroll_layout);
        final View previous_arrow = view.findViewById(R.id.previous_arrow);
        final View next_arrow = view.findViewById(R.id.next_arrow);
        // Arrow visibility can be judged only once a fling ends, so on finger-up the scroll
        // position is polled every 100 ms until two polls agree. The listener returns false so the
        // scroll view still handles each touch itself.
        scrollViewLayout.setOnTouchListener(new View.OnTouchListener() {
            private int lastX = 0;

            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Log.i(TAG, " handleMessage( Message msg )");
                    View scroller = (View) msg.obj;
                    // Equal positions in two polls mean scrolling stopped; otherwise another poll
                    // is queued and the position remembered. lastX starts at 0, so lifting the
                    // finger while still at 0 updates the arrows on the first poll.
                    if (lastX == scroller.getScrollX()) {
                        //mScrollLayout停止滚动
                        View content = scrollViewLayout.getChildAt(0);
                        // Within 100 px of the right end hides the next arrow: content 1500 px
                        // wide, view 1080 px, scrollX 350 give 1500 − 350 − 1080 = 70 < 100, so it
                        // is hidden.
                        if ((content.getMeasuredWidth() - scrollViewLayout.getScrollX() - scrollViewLayout.getWidth()) < 100) {
                            //最右
                            next_arrow.setVisibility(View.INVISIBLE);
                        } else {
                            next_arrow.setVisibility(View.VISIBLE);
                        }
                        // Within 100 px of the left end hides the previous arrow.
                        if ((scrollViewLayout.getScrollX()) < 100) {
                            //最左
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
                Log.i(TAG, "onTouch( View v, MotionEvent event )");
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        handler.sendMessageDelayed(handler.obtainMessage(0, v), 100);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Any drag across the tab row clears the selected look of the grid-size
                        // button.
                        screenLayout.setSelected(false);
                        break;
                }
                return false;
            }
        });
        mChannelCount = (TextView) view.findViewById(R.id.chanelcount);
        mRecord = (LinearLayout) view.findViewById(R.id.record);
        mPlayback = (LinearLayout) view.findViewById(R.id.playback);
        mCapture = (LinearLayout) view.findViewById(R.id.capture);
        mIntercom = (LinearLayout) view.findViewById(R.id.intercom);
        mMute = (LinearLayout) view.findViewById(R.id.mute_layout);

        // The mute tab starts from the saved sound setting: selected and blue when sound is on,
        // grey when off.
        mMute.setSelected(mAccount.getConfig().getEnableSound());
        if (mAccount.getConfig().getEnableSound()) {
            mMuteText.setTextColor(0xFF3CBAFF);
        } else {
            mMuteText.setTextColor(0xFF929292);
        }


        mPlayback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mPlayback.setOnClickListener");
                MainActivity activity = (MainActivity) getActivity();
                // Playback is shown by the host MainActivity, which must be the hosting activity.
                activity.playBackFragment();
            }
        });

        mRecord.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.i(TAG, " mRecord.setOnClickListener");
                // One button starts and stops recording; whether a recording runs is asked of the
                // pager, not kept here.
                if (mVideoGridPagerView.isRecording()) {
                    mVideoGridPagerView.stopRecord();
                } else {
                    // Recording goes to the account's record directory. On stop, a non-empty file
                    // list sends a media-scanner broadcast for that directory and a success toast,
                    // an empty list a failure toast; either way the button is cleared and the
                    // timer hidden.
                    boolean started = mVideoGridPagerView.startRecord(mAccount.getRecordDir(), new VideoGridPagerView.OnRecordListener() {
                        @Override
                        public void onRecordStopped(List<File> fileList) {
                            if (!fileList.isEmpty()) {
                                Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                Uri uri = Uri.fromFile(mAccount.getRecordDir());
                                intent.setData(uri);
                                getActivity().sendBroadcast(intent);
                                String msg = getResources().getString(R.string.video_save_record_success);
                                RealViewToast.makeShow(getActivity(), msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                            } else {
                                String msg = getResources().getString(R.string.video_save_record_fail);
                                RealViewToast.makeShow(getActivity(), msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
                            }
                            v.setSelected(false);
                            hideRecordTime();
                        }
                    });
                    // Only a started recording selects the button and starts the elapsed-time
                    // display; a refused start shows the failure text and leaves the button
                    // unselected.
                    if (started) {
                        String msg = getResources().getString(R.string.video_record_start);
                        RealViewToast.makeShow(getActivity(), msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                        v.setSelected(true);
                        showRecordTime();
                    } else {
                        String msg = getResources().getString(R.string.video_save_record_fail);
                        RealViewToast.makeShow(getActivity(), msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        mCapture.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                Log.i(TAG, " mCapture.setOnClickListener");
                // Snapshots are written to the account's picture directory and the returned list
                // holds the saved files; an empty list counts as failure.
                List<File> snapshotFiles = mVideoGridPagerView.snapshot(mAccount.getPictureDir());
                if (snapshotFiles.isEmpty()) {
                    String msg = getResources().getString(R.string.video_save_snapshot_fail);
                    RealViewToast.makeShow(getActivity(), msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
                } else {
                    String msg = getResources().getString(R.string.video_save_snapshot_success);
                    RealViewToast.makeShow(getActivity(), msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                    // The shutter sound plays only if SoundPool.load gave a non-zero id in
                    // onCreate.
                    if (mSnapshotSoundId != 0) {
                        mSoundPool.play(mSnapshotSoundId, 1f, 1f, 0, 0, 1f);
                    }

                    // Flashes the current page: alpha 1 → 0 then 0 → 1, each over the platform's
                    // short animation time, while the pager background is black so the flash looks
                    // dark. The button is selected for the length of the flash.
                    final GridVideoView gvv = mVideoGridPagerView.getCurrentPageView();
                    if (gvv != null) {
                        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(gvv, "alpha", 1f, 0f);
                        fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
                        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(gvv, "alpha", 0f, 1f);
                        fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));

                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playSequentially(fadeOut, fadeIn);
                        animatorSet.addListener(new Animator.AnimatorListener() {

                            // The pager background captured when the flash starts and put back on
                            // its end or cancel.
                            Drawable mBackgroundDrawable = null;

                            @Override
                            public void onAnimationStart(Animator animation) {
                                Log.i(TAG, "onAnimationStart( Animator animation )");
                                v.setSelected(true);
                                mBackgroundDrawable = mVideoGridPagerView.getBackground();
                                mVideoGridPagerView.setBackgroundColor(0xFF000000);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                Log.i(TAG, "onAnimationEnd( Animator animation )");
                                v.setSelected(false);
                                mVideoGridPagerView.setBackground(mBackgroundDrawable);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                Log.i(TAG, "onAnimationCancel( Animator animation )");
                                v.setSelected(false);
                                mVideoGridPagerView.setBackground(mBackgroundDrawable);
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                                Log.i(TAG, "onAnimationRepeat( Animator animation )");
                            }
                        });
                        animatorSet.start();
                    }

                }
            }
        });
        mIntercom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {

                Log.i(TAG, "mIntercom.setOnClickListener_start");
                // Talkback is started and stopped on the device of the first channel on the page;
                // with no channels a cancelled-error toast appears instead.
                final List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
                if (channels.isEmpty()) {
                    String msg = getResources().getString(R.string.ERR_CANCELLED);
                    RealViewToast.makeShow(getActivity(), msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
                } else {
                    final Channel channel = channels.get(0);
                    final Device device = channel.getParentDevice();
                    // Here the device's own talkback state decides the toggle, not isIntercom.
                    if (device.isTalkbacking()) {
                        isIntercom = false;
                        device.stopTalkback();
                        v.setSelected(false);
                        String msg = getResources().getString(R.string.video_voice_intercom_end);
                        RealViewToast.makeShow(getActivity(), msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                    } else {
                        // A progress dialog that cannot be cancelled stays up until the device's
                        // start callback arrives.
                        final PromptDialog dlg = PromptDialog.show(v.getContext(), R.string.video_voice_intercom_opening,
                                false);

                        device.startTalkback(new Device.StartTalkbackCallback() {
                            @Override
                            public void onStartTalkback(final int error, Object tag) {
                                Log.i(TAG, "onStartTalkback( final int error, Object tag )_start");
                                dlg.dismiss();
                                // The result is applied through v.post, so the selected state, the
                                // flag and the toast change on the view's UI thread. Error 0 means
                                // success; any other code is turned into text by ManagerError.
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.i(TAG, "v.post( new Runnable()_start");
                                        if (error == 0) {
                                            v.setSelected(true);
                                            isIntercom = true;
                                            String msg = getResources().getString(R.string.video_voice_intercom_start);
                                            RealViewToast.makeShow(getActivity(), msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                                        } else {
                                            isIntercom = false;
                                            v.setSelected(false);
                                            String message = ManagerError.getErrorMessage(v.getContext(), error);
                                            RealViewToast.makeShow(getActivity(), message, R.drawable.result_failed, Toast.LENGTH_SHORT);
                                        }
                                        Log.i(TAG, "v.post( new Runnable()_end");
                                    }
                                });
                                Log.i(TAG, "onStartTalkback( final int error, Object tag )_end");
                            }
                        }, null);
                    }
                    Log.i(TAG, "mIntercom.setOnClickListener_end");
                }
            }
        });

        mMute.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "mMute.setOnClickListener_start");
                // The pager's own sound state decides the toggle; the new state is saved so
                // initData and setTabsEnabled restore it later.
                if (mVideoGridPagerView.getSound()) {
                    mMute.setSelected(false);
                    mMuteText.setTextColor(0xFF929292);
                    mVideoGridPagerView.setSound(false);
                    mAccount.getConfig().setEnableSound(false);
                    String msg = getResources().getString(R.string.playback_sound_off);
                    RealViewToast.makeShow(getActivity(), msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                } else {
                    mMute.setSelected(true);
                    mMuteText.setTextColor(0xFF3CBAFF);
                    mVideoGridPagerView.setSound(true);
                    mAccount.getConfig().setEnableSound(true);
                    String msg = getResources().getString(R.string.playback_sound_on);
                    RealViewToast.makeShow(getActivity(), msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                }
                Log.i(TAG, "mMute.setOnClickListener_end");
            }
        });
        Log.i(TAG, "initView( final View view )_end");
    }

    /**
     * 切换语音对讲
     *
     * @param state
     */
    private void changeIntercom(boolean state) {
        // With true, builds a full-width popup at the bottom of the window with the talk animation
        // and a close button, and every dismissal of it runs closeIntercom. With false, dismisses
        // that popup if one exists, which ends talkback through the same listener.
        Log.i(TAG, "changeIntercom( boolean state )");
        if (state) {
            mInercomPopupWindow = new PopupWindow(getActivity());
            View view = View.inflate(getActivity(), R.layout.popuwindow_intercom, null);
            mTalkImage = (ImageView) view.findViewById(R.id.talk_animation);
            AnimationDrawable drawable = (AnimationDrawable) mTalkImage.getDrawable();
            drawable.start();

            view.findViewById(R.id.close_intercom).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mInercomPopupWindow.dismiss();
                }
            });
            mInercomPopupWindow.setContentView(view);
            mInercomPopupWindow.setAnimationStyle(R.style.bottom_menu_anim_style);
            mInercomPopupWindow.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            mInercomPopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            // Focusable but not outside-touchable, so touches outside do not close it; the close
            // button or the back key does.
            mInercomPopupWindow.setOutsideTouchable(false);
            mInercomPopupWindow.setFocusable(true);
            mInercomPopupWindow.setBackgroundDrawable(new ColorDrawable(0xCCFFFFFF));
            mInercomPopupWindow.setTouchable(true);
            mInercomPopupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            // Set right after showAtLocation, so every later dismissal, the close button included,
            // stops talkback through closeIntercom.
            mInercomPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    closeIntercom();
                }
            });
        } else {
            if (mTalkImage != null) {
                AnimationDrawable drawable = (AnimationDrawable) mTalkImage.getDrawable();
                drawable.start();
            }
            if (mInercomPopupWindow != null) {
                mInercomPopupWindow.dismiss();
            }
        }
    }

    private void closeIntercom() {
        // Stops talkback only when isIntercom is set, i.e. a start from this page reported
        // success. With an empty page it shows the cancelled-error toast, also when called from
        // setCurrentDevice or the connection receiver.
        Log.i(TAG, "closeIntercom()_start");
        final List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
        if (channels.isEmpty()) {
            String msg = getResources().getString(R.string.ERR_CANCELLED);
            RealViewToast.makeShow(getActivity(), msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
        } else {
            final Channel channel = channels.get(0);
            final Device device = channel.getParentDevice();
            if (isIntercom) {
                isIntercom = false;
                device.stopTalkback();
                mIntercom.setSelected(false);
                String msg = getResources().getString(R.string.video_voice_intercom_end);
                RealViewToast.makeShow(getActivity(), msg, R.drawable.result_success, Toast.LENGTH_SHORT);
            }
            Log.i(TAG, "closeIntercom()_end");
        }
    }


    /**
     * 配置预览视图,预览视图监听器
     *
     * @param view
     */
    void initVideoGridPagerView(View view) {
        // Sets up the pager once, from initView: black page gaps of padding_huge, cell gaps of
        // padding_line, the saved video type (fallback 40), auto-play, FIT_XY scaling, the saved
        // sound state, and scroll and grid gestures on. The listeners below keep the channel
        // counter, the tabs and the saved grid code in step with what the pager shows.
        Log.i(TAG, "initVideoGridPagerView( View view )_start");
        mVideoGridPagerView = (VideoGridPagerView) view.findViewById(R.id.video_grid_pager_view);
        mVideoGridPagerView.setPageMargin(new ColorDrawable(0xFF000000), getResources().getDimensionPixelSize(
                R.dimen.padding_huge));
        mVideoGridPagerView.setVideoViewMargin(getResources().getDimensionPixelSize(R.dimen.padding_line),
                getResources().getDimensionPixelSize(R.dimen.padding_line));
        mVideoGridPagerView.setVideoType(mAccount.getConfig().getVideoType(40));
        mVideoGridPagerView.setAutoPlayPreviewVideo(true);
        mVideoGridPagerView.setScaleType(GesturePlaySurfaceView.GestureScaleType.FIT_XY);
        mVideoGridPagerView.setSound(mAccount.getConfig().getEnableSound());
        mVideoGridPagerView.setScrollGesture(true);
        mVideoGridPagerView.setGridGesture(true);
        mVideoGridPagerView.setOnVideoGridPageChangeListener(new VideoGridPagerView.OnVideoGridPageChangeListener() {

            @Override
            public void onGridSizeChanged(int rowCount, int columnCount) {
                // The first event after setCurrentDevice is swallowed by clearing isSetDevice,
                // because setCurrentDevice sets the counter and tabs itself; whichever of this and
                // onPageChanged fires first clears it.
                Log.i(TAG, "onGridSizeChanged( int rowCount, int columnCount )");
                if (isSetDevice == true) {
                    isSetDevice = false;

                } else {
                    String text;
                    Device mCurrentDevice = mVideoGridPagerView.getCurrentDevice();
                    if (mCurrentDevice != null) {
                        // A device with a zero channel has one page more than it has channels, so
                        // counts shown subtract one. If the pager reports 9 pages in 1×1 view, the
                        // last page (index 8) shows "total 8 channels" and saves code 3, while
                        // page index 3 shows "4/8" and saves 1.
                        if (mCurrentDevice.getZeroChannel() != null) {

                            if (rowCount == 1) {
                                if (mVideoGridPagerView.getCurrentPage() == (mVideoGridPagerView.getPageCount() - 1)) {
                                    text = getString(R.string.preview_total) + " " + (mVideoGridPagerView.getPageCount() - 1) + " "
                                            + getString(R.string.preview_channels);
                                    mFullScreen.setVisibility(View.GONE);
                                    mAccount.getConfig().setDeviceGridSize(mCurrentDevice.getDeviceSn(), 3);
                                    setTabsEnabled(false);
                                } else {
                                    setTabsEnabled(true);
                                    mFullScreen.setVisibility(View.VISIBLE);
                                    text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + (mVideoGridPagerView.getPageCount() - 1);
                                    mAccount.getConfig().setDeviceGridSize(mCurrentDevice.getDeviceSn(), 1);
                                }
                            } else {
                                // In grids of two or more rows the per-channel tabs and full
                                // screen are off; rowCount 2 saves code 2, any other count saves
                                // 9.
                                if (rowCount == 2) {
                                    setTabsEnabled(false);
                                    mFullScreen.setVisibility(View.GONE);
                                    text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                                    mAccount.getConfig().setDeviceGridSize(mCurrentDevice.getDeviceSn(), 2);
                                } else {
                                    setTabsEnabled(false);
                                    mFullScreen.setVisibility(View.GONE);
                                    text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                                    mAccount.getConfig().setDeviceGridSize(mCurrentDevice.getDeviceSn(), 9);
                                }
                            }
                        } else {
                            // Without a zero channel the saved code follows the row count: 1 → 1,
                            // 2 → 2, anything else → 9, and the counter reads page/pages, e.g.
                            // "2/4".
                            if (rowCount == 1) {
                                setTabsEnabled(true);
                                mFullScreen.setVisibility(View.VISIBLE);
                                mAccount.getConfig().setDeviceGridSize(mCurrentDevice.getDeviceSn(), 1);
                            } else {
                                if (rowCount == 2) {
                                    setTabsEnabled(false);
                                    mFullScreen.setVisibility(View.GONE);
                                    mAccount.getConfig().setDeviceGridSize(mCurrentDevice.getDeviceSn(), 2);
                                } else {
                                    setTabsEnabled(false);
                                    mFullScreen.setVisibility(View.GONE);
                                    mAccount.getConfig().setDeviceGridSize(mCurrentDevice.getDeviceSn(), 9);
                                }
                            }
                            text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                        }
                        mChannelCount.setText(text);
                    }
                }
            }

            @Override
            public void onPageChanged(GridVideoView gvv, int pageIndex, List<Channel> channelList) {
                Log.i(TAG, "onPageChanged( GridVideoView gvv, int pageIndex,\n List<Channel> channelList )");
                // An empty page changes nothing, not even the saved channel.
                if ((channelList == null) || channelList.isEmpty()) {
                    return;
                }
                // The first channel on the page becomes its device's saved channel, which initData
                // and setCurrentDevice use to reopen this page; this is stored even when
                // isSetDevice makes the rest be skipped.
                mAccount.getConfig().setCurrentChannel(channelList.get(0).getParentDevice(), channelList.get(0).getIndex());
                if (isSetDevice == true) {
                    isSetDevice = false;

                } else {
                    Device currentDevice = mVideoGridPagerView.getCurrentDevice();
                    if (currentDevice != null) {
                        int separate = mAccount.getConfig().getDeviceGridSize(currentDevice.getDeviceSn());
                        // Code 0 means no layout has been saved for this device yet; then only the
                        // saved channel is updated.
                        if (separate != 0) {
                            String text;
                            if (currentDevice.getZeroChannel() != null) {
                                int separateState = mAccount.getConfig().getDeviceGridSize(currentDevice.getDeviceSn());
                                // With a zero channel a one-channel page can be a 1×1 channel view
                                // or the zero-channel page, so the saved code decides: one channel
                                // and a code other than 2 or 9 counts as 1×1, and on the last page
                                // as the zero-channel page, saved as 3.
                                if (channelList.size() == 1 && separateState != 2 && separateState != 9) {
                                    if ((mVideoGridPagerView.getPageCount() - 1) == pageIndex) {
                                        text = getString(R.string.preview_total) + " " + (mVideoGridPagerView.getPageCount() - 1) + " " + getString(R.string.preview_channels);
                                        mAccount.getConfig().setDeviceGridSize(channelList.get(0).getParentDevice().getDeviceSn(), 3);
                                        setTabsEnabled(false);
                                        mFullScreen.setVisibility(View.GONE);
                                    } else {
                                        mAccount.getConfig().setDeviceGridSize(channelList.get(0).getParentDevice().getDeviceSn(), 1);
                                        text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + (mVideoGridPagerView.getPageCount() - 1);
                                        setTabsEnabled(true);
                                        mFullScreen.setVisibility(View.VISIBLE);
                                    }
                                } else {

                                    // Multi-cell pages keep code 2; any other code is saved as 9.
                                    if (separateState == 2) {
                                        setTabsEnabled(false);
                                        text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                                        mFullScreen.setVisibility(View.GONE);
                                        mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 2);
                                    } else {
                                        setTabsEnabled(false);
                                        text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                                        mFullScreen.setVisibility(View.GONE);
                                        mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 9);
                                    }
                                }


                            } else {
                                // Without a zero channel the layout is inferred from the page's
                                // channel count: 1 → code 1, up to 4 → 2, more → 9, so a page of 6
                                // channels saves 9. A device with one channel in total shows
                                // "total 1 channel" instead of a page counter.
                                if (channelList.size() == 1) {
                                    setTabsEnabled(true);
                                    mFullScreen.setVisibility(View.VISIBLE);
                                    mAccount.getConfig().setDeviceGridSize(channelList.get(0).getParentDevice().getDeviceSn(), 1);
                                    if (currentDevice.getChannels().size() == 1) {
                                        text = getString(R.string.preview_total) + " 1 " + getString(R.string.preview_channel);
                                    } else {
                                        text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                                    }
                                } else if (channelList.size() <= 4) {
                                    setTabsEnabled(false);
                                    mFullScreen.setVisibility(View.GONE);
                                    mAccount.getConfig().setDeviceGridSize(channelList.get(0).getParentDevice().getDeviceSn(), 2);
                                    text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                                } else {
                                    setTabsEnabled(false);
                                    mFullScreen.setVisibility(View.GONE);
                                    mAccount.getConfig().setDeviceGridSize(channelList.get(0).getParentDevice().getDeviceSn(), 9);
                                    text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                                }
                            }
                            mChannelCount.setText(text);

                            //报警
                            alarmOutStatusNum = currentDevice.getAlarmInStatusCount();
                            // The alarm tab is enabled only when the device reports at least one
                            // alarm input, and the alarm panel is closed on every page change
                            // handled here.
                            if (alarmOutStatusNum > 0) {

                                mAlarmSet.setEnabled(true);
                                mAlarmText.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
                                mAlarmImage.setImageResource(R.drawable.tab_alarm_set);
                                mAlarmSet.setSelected(false);
                            } else {
                                mAlarmSet.setEnabled(false);
                                mAlarmText.setTextColor(0xffd8d8d8);
                                mAlarmImage.setImageResource(R.drawable.tab_bar_output_no_suport);
                            }
                            mAlarmLayout.setVisibility(View.GONE);
                            // An open adjust panel is refilled with the saved values of the new
                            // first channel.
                            if (mAdjustLayout.getVisibility() == View.VISIBLE) {
                                initVideoParam(channelList.get(0));
                            }
                        }
                    }
                }
            }

            @Override
            public void onCurrentDeviceChanged(Device currentDevice, Device lastDevice) {
                Log.i(TAG, "onCurrentDeviceChanged( Device currentDevice, Device lastDevice )");
                // Saves the serial number of the newly shown device so initData reopens it next
                // time.
                mAccount.getConfig().setCurrentDevice(currentDevice.getDeviceSn());
            }
        });
        mVideoGridPagerView.setOnItemDoubleClickListener(new VideoGridPagerView.OnItemDoubleClickListener() {

            @Override
            public void onItemDoubleClick(GridVideoView gvv, int pageIndex, Channel channel) {
                Log.i(TAG, "onItemDoubleClick( GridVideoView gvv, int pageIndex,\n" +
                        "                            Channel channel )");
            }
        });
        mVideoGridPagerView.setOnItemClickListener(new VideoGridPagerView.OnItemClickListener() {
            @Override
            public void onItemClick(GridVideoView gvv, int pageIndex, Channel channel) {
                Log.i(TAG, "onItemClick( GridVideoView gvv, int pageIndex, Channel channel )");
            }
        });
        mVideoGridPagerView.setOnItemLongClickListener(new VideoGridPagerView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(GridVideoView gvv, int pageIndex, Channel channel) {
                Log.i(TAG, "onItemLongClick( GridVideoView gvv, int pageIndex, Channel channel )");
                // A long press on a cell renames its channel; the zero channel has no name of its own.
                if (channel != null && !channel.isZeroChannel()) {
                    // The channel editor receives the device serial number and, under "position",
                    // the channel index.
                    Intent intent = new Intent(getActivity(), ModifyChannelNameActivity.class);
                    intent.putExtra(ModifyChannelNameActivity.REQUEST_DEVICE_SN, channel.getParentDevice().getDeviceSn());
                    intent.putExtra("position", channel.getIndex());
                    startActivity(intent);
                }
            }
        });
        Log.i(TAG, "initVideoGridPagerView( View view )_end");
    }

    /**
     * 初始化数据
     *
     * @param videoIntent
     */
    void initData(VideoIntent videoIntent) {
        // Chooses the device and channel to show, then sets grid, counter, sound and alarm tab to
        // match. A non-null videoIntent, from the landscape screen, names the channel; with null
        // the saved device serial number and its saved channel are used, and if neither leads to a
        // device in the account list the first device is shown.
        Log.i(TAG, "initData(VideoIntent videoIntent)");
        List<Device> deviceList = mAccount.getMyDevices();
        Device currentDevice = null;
        // 上次浏览的设备sn
        String lastDeviceSn = mAccount.getConfig().getCurrentDevice();
        // With no devices the pager is left as it was; only the title, the no-device view and the
        // bottom bar change.
        if (deviceList == null || deviceList.isEmpty()) {
            mTitle.setText(R.string.preview_title_nodevice);
            mNoDevice.setVisibility(View.VISIBLE);
            mBottomLayout.setVisibility(View.GONE);
            Log.i(TAG, "initData(VideoIntent videoIntent)_end");
            return;
        } else {
            mNoDevice.setVisibility(View.GONE);
            mBottomLayout.setVisibility(View.VISIBLE);
        }

        if (videoIntent == null) {
            // An empty saved serial number skips the search, and mCurrentChannel keeps whatever
            // onPauseSettings stored. If several devices match, the last one in the list wins.
            if (!lastDeviceSn.isEmpty()) {
                Device device = null;
                for (Device d : deviceList) {
                    if (d.getDeviceSn().equals(lastDeviceSn)) {
                        device = d;
                        int channelIndex = mAccount.getConfig().getCurrentChannel(device);
                        mCurrentChannel = device.getChannel(channelIndex);
                    }
                }
            }
        } else {
            mCurrentChannel = videoIntent.getCurrentChannel();
        }
        // The parent device is matched by identity (==) against the account list, so a channel
        // whose Device object is not one returned by getMyDevices falls back to the first device.
        if (mCurrentChannel != null) {
            if (!deviceList.isEmpty()) {
                for (Device d : deviceList) {
                    if (d == mCurrentChannel.getParentDevice()) {
                        currentDevice = d;
                    }
                }
            }

        }
        if (currentDevice == null) {
            currentDevice = deviceList.get(0);
        }
        // The saved code is read before setDevice so the new device's own layout is restored.
        int VideoSeparateState = mAccount.getConfig().getDeviceGridSize(currentDevice.getDeviceSn());
        mVideoGridPagerView.setDevice(currentDevice);

        mTitle.setText(currentDevice.getName().isEmpty() ? currentDevice.getDeviceSn() : currentDevice.getName());
        String text = "";
        int ChannelCount = currentDevice.getChannels().size();

        // Grid gestures are turned on first; only single-channel devices in 1×1 turn them off
        // again below.
        mVideoGridPagerView.setGridGesture(true);
        // Codes: 2 → 2×2, 3 → 1×1 on the last, zero-channel page, 9 → 3×3, 1 → 1×1, 0 → first
        // visit, decided below. Any other value leaves the grid as setDevice left it and the
        // counter empty.
        if (VideoSeparateState == 2) {
            mVideoGridPagerView.setScrollGesture(true);
            mVideoGridPagerView.setGridSize(2, 2);
            text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
            setTabsEnabled(false);

        } else {
            if (VideoSeparateState == 3) {
                text = getString(R.string.preview_total) + " " + ChannelCount + " " + getString(R.string.preview_channels);
                mVideoGridPagerView.setGridSize(1, 1);
                mVideoGridPagerView.setCurrentPage(mVideoGridPagerView.getPageCount() - 1);
                setTabsEnabled(false);
                mFullScreen.setVisibility(View.GONE);
            } else if (VideoSeparateState == 9) {
                mVideoGridPagerView.setScrollGesture(true);
                mVideoGridPagerView.setGridSize(3, 3);
                text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                setTabsEnabled(false);
            } else if (VideoSeparateState == 1) {
                mFullScreen.setVisibility(View.VISIBLE);
                mVideoGridPagerView.setGridSize(1, 1);
                setTabsEnabled(true);
                if (currentDevice.getChannels().size() == 1) {
                    mVideoGridPagerView.setGridGesture(false);
                    text = getString(R.string.preview_total) + " " + ChannelCount + " " + getString(R.string.preview_channel);
                } else {
                    // In 1×1 each channel has its own page, so the counter divides by the channel
                    // count: page index 2 of a 16-channel device reads "3/16".
                    text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + ChannelCount;
                }

            } else if (VideoSeparateState == 0) {
                // On a first visit a device with a zero channel opens on its zero-channel page and
                // saves 3; this returns early, so the counter, mute tab, jump to mCurrentChannel
                // and alarm tab below are not updated.
                if (currentDevice.getZeroChannel() != null) {
                    mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 3);
                    mVideoGridPagerView.setGridSize(1, 1);
                    mVideoGridPagerView.setCurrentPage(mVideoGridPagerView.getPageCount() - 1);
                    setTabsEnabled(false);
                    return;
                }
                // Otherwise one channel gives a 1×1 view with the grid gesture off and code 1,
                // more channels a 2×2 grid and code 2.
                if (ChannelCount == 1) {
                    setTabsEnabled(true);
                    mFullScreen.setVisibility(View.VISIBLE);
                    mVideoGridPagerView.setGridSize(1, 1);
                    mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 1);
                    text = getString(R.string.preview_total) + " " + ChannelCount + " " + getString(R.string.preview_channel);
                    mVideoGridPagerView.setGridGesture(false);
                } else {
                    setTabsEnabled(false);
                    mVideoGridPagerView.setGridSize(2, 2);
                    mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 2);
                    text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                }
            }
        }
        mChannelCount.setText(text);
        // Mute looks active only in 1×1 view; in other layouts its label is drawn in the disabled
        // grey, though the pager's sound is still set from the config.
        if (VideoSeparateState == 1) {
            if (mAccount.getConfig().getEnableSound()) {
                mMuteText.setTextColor(0xFF3CBAFF);
                mMute.setSelected(mAccount.getConfig().getEnableSound());
            } else {
                mMuteText.setTextColor(0xFF929292);
                mMute.setSelected(mAccount.getConfig().getEnableSound());
            }
        } else {

            mMuteText.setTextColor(0xffd8d8d8);
        }
        mVideoGridPagerView.setSound(mAccount.getConfig().getEnableSound());

        // The jump comes after the grid size is set, because the page that holds a channel depends
        // on the grid size.
        if (mCurrentChannel != null) {
            int pageIndex = mVideoGridPagerView.getPageOfChannel(mCurrentChannel);
            mVideoGridPagerView.setCurrentPage(pageIndex);
        }

        //报警
        alarmOutStatusNum = currentDevice.getAlarmInStatusCount();
        // The alarm tab is usable only when the device reports one or more alarm inputs.
        if (alarmOutStatusNum > 0) {

            mAlarmSet.setEnabled(true);
            mAlarmText.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
            mAlarmImage.setImageResource(R.drawable.tab_alarm_set);
            mAlarmSet.setSelected(false);
        } else {
            mAlarmSet.setEnabled(false);
            mAlarmText.setTextColor(0xffd8d8d8);
            mAlarmImage.setImageResource(R.drawable.tab_bar_output_no_suport);
        }
        Log.i(TAG, "initData(VideoIntent videoIntent)_end");
    }

    private void setTabsEnabled(boolean enabled) {
        // Called with true for 1×1 channel views and with false for multi-cell and zero-channel
        // views. Enabling resets the four tabs, then reselects whichever of the adjust, PTZ and
        // definition panels is still visible and restores sound and definition from the config.
        // Disabling greys the tabs and hides the three panels. The alarm tab is handled apart,
        // from the alarm-input count.
        Log.i(TAG, "setDisable(boolean flag)_start");
        if (enabled) {
            mMute.setEnabled(true);
            mAdjust.setEnabled(true);
            mPTZ.setEnabled(true);
            mDefinition.setEnabled(true);
            mAdjust.setSelected(false);
            mPTZ.setSelected(false);
            mDefinition.setSelected(false);

            mMuteImage.setImageResource(R.drawable.tab_voice);
            mAdjustImage.setImageResource(R.drawable.tab_adjust);
            mPTZImage.setImageResource(R.drawable.tab_ptz);
            mDefinitionImage.setImageResource(R.drawable.tab_definition);


            mMuteText.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
            mAdjustText.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
            mPTZText.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
            mTextDefinition.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
            mMute.setSelected(mAccount.getConfig().getEnableSound());
            if (mAccount.getConfig().getEnableSound()) {
                mMuteText.setTextColor(0xFF3CBAFF);
            } else {
                mMuteText.setTextColor(0xFF929292);
            }
            mVideoGridPagerView.setSound(mAccount.getConfig().getEnableSound());
            if (mAdjustLayout.getVisibility() == View.VISIBLE) {
                mAdjust.setSelected(true);
                mAdjustText.setTextColor(0xFF3CBAFF);
            }
            if (mPTZLayout.getVisibility() == View.VISIBLE) {
                mPTZ.setSelected(true);
                mPTZText.setTextColor(0xFF3CBAFF);
            }
            if (mDefinitionLayout.getVisibility() == View.VISIBLE) {
                mDefinition.setSelected(true);
                mTextDefinition.setTextColor(0xFF3CBAFF);
            }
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
        } else {
            mMute.setEnabled(false);
            mAdjust.setEnabled(false);
            mPTZ.setEnabled(false);
            mDefinition.setEnabled(false);

            mMuteImage.setImageResource(R.drawable.tab_voice_d);
            mAdjustImage.setImageResource(R.drawable.tab_adjust_d);
            mPTZImage.setImageResource(R.drawable.tab_ptz_d);
            mDefinitionImage.setImageResource(R.drawable.tab_definition_d);

            mMuteText.setTextColor(0xffd8d8d8);
            mAdjustText.setTextColor(0xffd8d8d8);
            mPTZText.setTextColor(0xffd8d8d8);
            mTextDefinition.setTextColor(0xffd8d8d8);

            mAdjustLayout.setVisibility(View.GONE);
            mPTZLayout.setVisibility(View.GONE);
            mDefinitionLayout.setVisibility(View.GONE);

        }
        Log.i(TAG, "setDisable(boolean flag)_end");
    }

    /**
     * 选择设备时setDevice
     *
     * @param currentDevice
     */
    public void setCurrentDevice(Device currentDevice) {
        // Public entry for switching the shown device. It ends talkback and PTZ control and closes
        // every panel, then restores the device's saved grid code and channel much as initData
        // does, first showing page 0 in the 2×2 and 1×1 cases. isSetDevice is raised before
        // setDevice so the first pager callback it sets off does not overwrite the counter and
        // tabs set here. A null device only closes things.
        Log.i(TAG, "setCurrentDevice( Device currentDevice )_start");
        closeIntercom();
        closePtzTimer();
        mAdjustLayout.setVisibility(View.GONE);
        mPTZLayout.setVisibility(View.GONE);
        mDefinitionLayout.setVisibility(View.GONE);
        mAlarmLayout.setVisibility(View.GONE);
        if (currentDevice != null) {
            mTitle.setText(currentDevice.getName().isEmpty() ? currentDevice.getDeviceSn() : currentDevice.getName());
            isSetDevice = true;
            String text = "";
            int ChannelCount = currentDevice.getChannels().size();
            int currentChannelIndex = mAccount.getConfig().getCurrentChannel(currentDevice);
            Channel currentChannel = currentDevice.getChannel(currentChannelIndex);
            // The saved code goes into the field mVideoSeparateState, the same field
            // setVideoGridPagerViewMoreGrid sets.
            mVideoSeparateState = mAccount.getConfig().getDeviceGridSize(currentDevice.getDeviceSn());
            mVideoGridPagerView.setGridGesture(true);
            mVideoGridPagerView.setDevice(currentDevice);
            if (mVideoSeparateState == 2) {
                mFullScreen.setVisibility(View.GONE);
                mVideoGridPagerView.setGridSize(2, 2);
                mVideoGridPagerView.setCurrentPage(0);
                // The counter is taken while page 0 is shown, e.g. "1/4"; the final jump to the
                // saved channel does not update it.
                text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                setTabsEnabled(false);
            } else {
                if (mVideoSeparateState == 3) {
                    mFullScreen.setVisibility(View.GONE);
                    text = getString(R.string.preview_total) + " " + ChannelCount + " " + getString(R.string.preview_channels);
                    mVideoGridPagerView.setGridSize(1, 1);
                    mVideoGridPagerView.setCurrentPage(mVideoGridPagerView.getPageCount() - 1);
                    setTabsEnabled(false);
                } else if (mVideoSeparateState == 9) {
                    mFullScreen.setVisibility(View.GONE);
                    mVideoGridPagerView.setGridSize(3, 3);
                    text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                    setTabsEnabled(false);
                } else {
                    if (mVideoSeparateState == 1) {
                        mVideoGridPagerView.setGridSize(1, 1);
                        mVideoGridPagerView.setCurrentPage(0);
                        setTabsEnabled(true);

                        mFullScreen.setVisibility(View.VISIBLE);
                        if (ChannelCount == 1) {
                            text = getString(R.string.preview_total) + " " + ChannelCount + " " + getString(R.string.preview_channel);
                            mVideoGridPagerView.setGridGesture(false);
                        } else {
                            text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + ChannelCount;
                        }
                    } else {
                        if (mVideoSeparateState == 0) {
                            // A first visit to a zero-channel device returns early, so the alarm
                            // tab, counter and jump to the saved channel below are skipped.
                            if (currentDevice.getZeroChannel() != null) {
                                mFullScreen.setVisibility(View.GONE);
                                mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 3);
                                mVideoGridPagerView.setGridSize(1, 1);
                                mVideoGridPagerView.setCurrentPage(mVideoGridPagerView.getPageCount() - 1);
                                setTabsEnabled(false);
                                return;
                            } else {
                                if (currentDevice.getChannels().size() == 1) {
                                    mFullScreen.setVisibility(View.VISIBLE);
                                    setTabsEnabled(true);
                                    mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 1);
                                    mVideoGridPagerView.setGridSize(1, 1);
                                    text = getString(R.string.preview_total) + " " + ChannelCount + " " + getString(R.string.preview_channel);
                                    mVideoGridPagerView.setGridGesture(false);
                                } else {
                                    setTabsEnabled(false);
                                    mFullScreen.setVisibility(View.GONE);
                                    mAccount.getConfig().setDeviceGridSize(currentDevice.getDeviceSn(), 2);
                                    mVideoGridPagerView.setGridSize(2, 2);
                                    text = mVideoGridPagerView.getCurrentPage() + 1 + "/" + mVideoGridPagerView.getPageCount();
                                }
                            }


                        }
                    }
                }
            }
            alarmOutStatusNum = currentDevice.getAlarmInStatusCount();
            if (alarmOutStatusNum > 0) {
                mAlarmSet.setEnabled(true);
                mAlarmText.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
                mAlarmImage.setImageResource(R.drawable.tab_alarm_set);
                mAlarmSet.setSelected(false);
            } else {
                mAlarmSet.setEnabled(false);
                mAlarmText.setTextColor(0xffd8d8d8);
                mAlarmImage.setImageResource(R.drawable.tab_bar_output_no_suport);
            }
            mChannelCount.setText(text);
            // The page comes from the saved channel index read above, so the device reopens where
            // the user left it.
            int pageIndex = mVideoGridPagerView.getPageOfChannel(currentChannel);
            mVideoGridPagerView.setCurrentPage(pageIndex);

        }
        Log.i(TAG, "setCurrentDevice( Device currentDevice )_end");

    }

    private void setVideoGridPagerViewMoreGrid() {
        // Used by the "more" option: shows the zero-channel page of the pager's first device in a
        // 1×1 grid; for a device without a zero channel only mVideoSeparateState changes.
        Log.i(TAG, "setVideoGridPagerViewMoreGrid()_start");
        mVideoSeparateState = 1;
        List<DeviceChannel> list = mVideoGridPagerView.getDevices();
        if (!(list.isEmpty())) {
            if (list.get(0).device.getZeroChannel() != null) {
                mVideoGridPagerView.setGridSize(1, 1);
                mVideoGridPagerView.setCurrentPage(mVideoGridPagerView.getPageCount() - 1);
            } else {
                Log.i(TAG, "setVideoGridPagerViewMoreGrid()_end");
            }
        }
    }


    /**
     * 初始化广播监听
     */
    void initBroadcastReceiver() {
        // Creates the four receivers; onResumeSettings registers three of them with
        // LocalBroadcastManager and onPauseSettings tries to unregister all four. Each handler
        // checks isAdded before touching views.
        Log.i(TAG, "initBroadcastReceiver()");
        mNetworkStatsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "onReceive( Context context, Intent intent )");
                if (isAdded()) {
                    // A missing extra counts as 0; the two rates are summed into one figure.
                    double txSpeed = intent.getDoubleExtra("extra_tx_speed", 0);
                    double rxSpeed = intent.getDoubleExtra("extra_rx_speed", 0);
                    updateNetworkStats(txSpeed + rxSpeed);
                }

            }
        };
        mConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "mConnectivityReceiver.onReceive( Context context, Intent intent )");
                // Only logs whether a network is connected; a null active network counts as not
                // connected.
                if (isAdded()) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean connected = false;
                    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
                    if (activeNetworkInfo != null) {
                        connected = activeNetworkInfo.isConnected();
                    }
                    Log.i(TAG, "接收android.net.conn.CONNECTIVITY_CHANGE广播，connected=" + connected);
                }

            }
        };
        mDeviceAlarmReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i(TAG, "mDeviceAlarmReceiver.onReceive( Context context, Intent intent )");
                if (isAdded()) {
                    // The serial number and unread count are only logged; the badge is recomputed
                    // from the account's total unread count.
                    String deviceSn = intent.getStringExtra("extra_device_sn");
                    int unreadCount = intent.getIntExtra("extra_unread_count", 0);
                    Log.i(TAG, "接收action.ydt.device_alarm_changed广播, sn=" + deviceSn + ", unreadCount=" + unreadCount);
                    showAlarmOval();
                }
            }
        };

        mDeviceConnectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isAdded()) {
                    Log.i(TAG, "mDeviceConnectionStateReceiver.onReceive( Context context, Intent intent )");
                    String deviceSn = intent.getStringExtra("extra_device_sn");
                    int connectionState = intent.getIntExtra("extra_connection_state", 0);
                    intent.getBooleanExtra("extra_channel_changed", false);
                    // State 0 for the device on the current page stops its recording, hides the
                    // record timer, clears the record button and ends talkback; state 0 for
                    // another device is ignored. State 1 refreshes the alarm tab from the current
                    // device's alarm-input count. Other states do nothing.
                    if (connectionState == 0) {
                        List<Channel> currentChannelList = mVideoGridPagerView.getCurrentPageChannels();
                        if ((currentChannelList == null) || currentChannelList.isEmpty()) {
                            return;
                        }
                        Device mDevice = currentChannelList.get(0).getParentDevice();
                        String currentDeviceSn = mDevice.getDeviceSn();
                        if (currentDeviceSn.equals(deviceSn)) {
                            if (mVideoGridPagerView.isRecording()) {
                                mVideoGridPagerView.stopRecord();
                                hideRecordTime();
                                mRecord.setSelected(false);
                            }
                            closeIntercom();
                        }
                    } else if (connectionState == 1) {
                        Device device = mVideoGridPagerView.getCurrentDevice();
                        // A local count; the field alarmOutStatusNum is not updated here.
                        int alarmOutStatusNum = device.getAlarmInStatusCount();
                        if (alarmOutStatusNum > 0) {
                            mAlarmSet.setEnabled(true);
                            mAlarmText.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
                            mAlarmImage.setImageResource(R.drawable.tab_alarm_set);
                            mAlarmSet.setSelected(false);
                        } else {
                            mAlarmSet.setEnabled(false);
                            mAlarmText.setTextColor(0xffd8d8d8);
                            mAlarmImage.setImageResource(R.drawable.tab_bar_output_no_suport);
                        }
                    }

                }
            }
        };
    }


    void updateNetworkStats(double speed) {
        Log.i(TAG, "updateNetworkStats( double speed )");
        String text;
        // 1 << 20 is 1,048,576. Below it the value is divided by 1024 and shown in the KB format,
        // from it upward divided by 1,048,576 and shown in the MB format: 512,000 gives 500 and
        // 3,145,728 gives 3 before formatting.
        if (speed < 1 << 20) {
            String format = getResources().getString(R.string.network_stats_format_kb);
            text = String.format(format, speed / 1024.0);
        } else {
            String format = getResources().getString(R.string.network_stats_format_mb);
            text = String.format(format, speed / (1 << 20));
        }
        mSpeedText.setText(text);
    }

    /**
     * Unread-alarm badge, found in initView.
     */
    View mAlarmOval;


    public void showAlarmOval() {
        Log.i(TAG, " showAlarmOval()");
        // The badge shows only when alarms are turned on in the config and something is unread;
        // otherwise it takes no room.
        boolean isAlarmOn = mAccount.getConfig().getEnableAlarm();
        if (isAlarmOn && mAccount.getAllUnreadCount() > 0) {
            mAlarmOval.setVisibility(View.VISIBLE);
        } else {
            mAlarmOval.setVisibility(View.GONE);
        }
    }

    /**
     * 显示录像时间
     */
    void showRecordTime() {
        Log.i(TAG, "showRecordTime()");
        // Fades in only when hidden, so repeated calls do not restart the animation. Blinking and
        // the elapsed time then start, with the start time taken now, so the display counts from
        // this call.
        if (layoutRecordTime.getVisibility() != View.VISIBLE) {
            layoutRecordTime.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            layoutRecordTime.startAnimation(animation);
        }
        updateRecordOval(true);
        updateRecordTime(System.nanoTime());
    }

    private void initVideoParam(Channel channel) {
        Log.i(TAG, "initVideoParam(Channel channel)");

        // Values are kept per device serial number and channel index, 60 each when none is saved.
        // setProgress fires onProgressChanged, which refreshes the labels, but not
        // onStopTrackingTouch, so nothing is sent to the device.
        Device d = mVideoGridPagerView.getCurrentDevice();
        int BrightValue = mAccount.getConfig().getVideoBrightValue(d.getDeviceSn(), channel.getIndex(), 60);
        int SaturationValue = mAccount.getConfig().getVideoSaturationValue(d.getDeviceSn(), channel.getIndex(), 60);
        int ContrastValue = mAccount.getConfig().getVideoContrastValue(d.getDeviceSn(), channel.getIndex(), 60);
        mBrightness.setProgress(BrightValue);
        mContrast.setProgress(ContrastValue);
        mSaturation.setProgress(SaturationValue);

    }


    /**
     * 录像时闪烁录像标记点
     *
     * @param showOval
     */
    void updateRecordOval(final boolean showOval) {
        Log.i(TAG, "updateRecordOval( final boolean showOval )");
        // Each call shows or hides the dot and, while recording, schedules the opposite state 750
        // ms later: shown at 0 ms, hidden at 750, shown at 1500. Once recording stops nothing more
        // is scheduled and the dot keeps its last state; hideRecordTime hides the whole layout.
        recordOval.setVisibility(showOval ? View.VISIBLE : View.INVISIBLE);

        if (mVideoGridPagerView.isRecording()) {
            recordOval.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "updateRecordOval( final boolean showOval )run()");
                    updateRecordOval(!showOval);
                }
            }, 750);
        }
    }

    /**
     * 当前录像时长
     *
     * @param startTime
     */
    void updateRecordTime(final long startTime) {
        Log.i(TAG, "updateRecordTime( final long startTime )");
        // Elapsed nanoseconds divided by 10^9 give whole seconds, split into minutes and seconds:
        // 125 s shows as minute 2, second 5. It repeats every 500 ms while recording, so the
        // display trails the true time by up to about half a second.
        int seconds = (int) ((System.nanoTime() - startTime) / 1000000000);
        int minute = seconds / 60;
        int second = seconds % 60;
        String recordTimeFormatter = getResources().getString(R.string.record_time_formatter);
        String text = String.format(recordTimeFormatter, minute, second);
        recordDuration.setText(text);
        if (mVideoGridPagerView.isRecording()) {
            recordDuration.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateRecordTime(startTime);
                }
            }, 500);
        }
    }

    /**
     * 隐藏录像
     */
    void hideRecordTime() {
        Log.i(TAG, "hideRecordTime()");
        // Fades out only when shown, so a call while hidden does nothing.
        if (layoutRecordTime.getVisibility() == View.VISIBLE) {
            layoutRecordTime.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            layoutRecordTime.startAnimation(animation);
        }
    }


    /**
     * 从account中获取device以及channel
     *
     * @param videoIntent
     */
    void initVideo(VideoIntent videoIntent) {
        // Shows the channel named by videoIntent, or the first channel of the first device when it
        // names none; a null videoIntent does nothing. The device is that channel's parent, or
        // null when no channel was found.
        Log.i(TAG, "initVideo( VideoIntent videoIntent )");
        if (videoIntent != null) {
            List<Device> deviceList = mAccount.getMyDevices();
            Channel currentChannel = videoIntent.getCurrentChannel();
            if ((currentChannel == null) && !deviceList.isEmpty()) {
                Device firstDevice = deviceList.get(0);
                List<Channel> allChannels = firstDevice.getChannels();
                if (!allChannels.isEmpty()) {
                    currentChannel = allChannels.get(0);
                }
            }
            Device currentDevice = null;
            if (currentChannel != null) {
                currentDevice = currentChannel.getParentDevice();
            }
            mVideoGridPagerView.setDevice(currentDevice);
            int pageIndex = mVideoGridPagerView.getPageOfChannel(currentChannel);
            mVideoGridPagerView.setCurrentPage(pageIndex);
        }

    }


    /**
     * 控制云台方法
     */
    private void initPTZView(View view) {
        Log.i(TAG, "initPTZView(View view)");
        // Wires the PTZ panel. The center button toggles automatic movement for the channels on
        // the page. The other buttons, on each touch event, end automatic mode and make sure the
        // timer exists; on touch-down they refresh mPtzChannels and set their own action code, and
        // on lift or cancel they set 0 and stop motion shortly after.
        menuPtzCenter = view.findViewById(R.id.menu_ptz_auto_change);
        menuPtzCenter.setClickable(true);
        menuPtzCenter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "menuPtzCenter.setOnClickListener");
                // Target channels are refreshed first so the command reaches the page now shown.
                changePtzChannels();

                // Starting sends code 15 to each target channel once and stopping sends 0; these
                // go out directly, not through the timer.
                if (AutoChangeFlag == false) {
                    AutoChangeFlag = true;
                    menuPtzCenter.setSelected(true);
                    for (Channel c : mPtzChannels) {
                        c.getPtzControl().control(15);
                    }
                } else {
                    AutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                    for (Channel c : mPtzChannels) {
                        c.getPtzControl().control(0);
                    }
                }


            }
        });
        final ImageView ptzLeft = (ImageView) view.findViewById(R.id.menu_ptz_left);
        ptzLeft.setClickable(true);
        ptzLeft.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(TAG, "ptzLeft.setOnTouchListener");
                // closePtzTimer runs while AutoChangeFlag is still true, so if a timer exists it
                // also sends 0 to the channels; the flag is cleared afterwards.
                if (AutoChangeFlag) {
                    closePtzTimer();
                    AutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                // createPtzTimer must come before changePtzChannels on touch-down: creating a
                // timer clears mPtzChannels and resets the action to 0, so the reverse order would
                // leave the new timer with no channels. It is called on every touch event but
                // creates a timer only when none exists.
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        changePtzChannels();
                        mPtzAction = 3;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Setting 0 lets the timer's next run send a single stop command; closing
                        // only after PTZ_ACTION_PERIOD leaves time for that run.
                        mPtzAction = 0;
                        //云台快速移动到某位置之后停止时抖动
                        //延时删除
                        mAdjust.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        final ImageView ptzRight = (ImageView) view.findViewById(R.id.menu_ptz_right);
        ptzRight.setClickable(true);
        ptzRight.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(TAG, "ptzRight.setOnTouchListener");
                if (AutoChangeFlag) {
                    closePtzTimer();
                    AutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        changePtzChannels();
                        mPtzAction = 4;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPtzAction = 0;
                        //云台快速移动到某位置之后停止时抖动
                        //延时删除
                        mAdjust.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        final ImageView ptzUp = (ImageView) view.findViewById(R.id.menu_ptz_up);
        ptzUp.setClickable(true);
        ptzUp.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(TAG, "ptzUp.setOnTouchListener");
                if (AutoChangeFlag) {
                    closePtzTimer();
                    AutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        AutoChangeFlag = false;
                        changePtzChannels();
                        mPtzAction = 1;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPtzAction = 0;
                        //云台快速移动到某位置之后停止时抖动
                        //延时删除
                        mAdjust.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        final ImageView ptzDown = (ImageView) view.findViewById(R.id.menu_ptz_down);
        ptzDown.setClickable(true);
        ptzDown.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(TAG, "ptzDown.setOnTouchListener");
                if (AutoChangeFlag) {
                    closePtzTimer();
                    AutoChangeFlag = false;
                    // The inner createPtzTimer makes a new timer right after closing the old one;
                    // the call after the if then finds it and does nothing.
                    createPtzTimer();
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        AutoChangeFlag = false;
                        changePtzChannels();
                        mPtzAction = 2;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPtzAction = 0;
                        //云台快速移动到某位置之后停止时抖动
                        //延时删除
                        mAdjust.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        final ImageView ptzZoomIn = (ImageView) view.findViewById(R.id.menu_ptz_fouce_near);
        ptzZoomIn.setClickable(true);
        ptzZoomIn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(TAG, "ptzZoomIn.setOnTouchListener");
                if (AutoChangeFlag) {
                    closePtzTimer();
                    AutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        changePtzChannels();
                        mPtzAction = 12;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPtzAction = 0;
                        //云台快速移动到某位置之后停止时抖动
                        //延时删除
                        mAdjust.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        final ImageView ptzZoomOut = (ImageView) view.findViewById(R.id.menu_ptz_fouce_far);
        ptzZoomOut.setClickable(true);
        ptzZoomOut.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.i(TAG, "ptzZoomOut.setOnTouchListener");
                if (AutoChangeFlag) {
                    closePtzTimer();
                    AutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        AutoChangeFlag = false;
                        changePtzChannels();
                        mPtzAction = 11;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPtzAction = 0;
                        //云台快速移动到某位置之后停止时抖动
                        //延时删除
                        mAdjust.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        final ImageView irisAddBtn = (ImageView) view.findViewById(R.id.menu_ptz_iris_add);
        irisAddBtn.setClickable(true);
        irisAddBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (AutoChangeFlag) {
                    closePtzTimer();
                    AutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }

                createPtzTimer();
                // Unlike the direction buttons, the iris buttons return true for down, up and
                // cancel, consuming those events, and false for the rest.
                boolean ret = true;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mPtzAction = 13;
                        menuPtzCenter.setSelected(false);
                        AutoChangeFlag = false;
                        changePtzChannels();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPtzAction = 0;
                        // 云台快速移动到某位置之后停止时抖动
                        // 延时删除
                        mAdjust.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                    default:
                        ret = false;
                        break;
                }
                return ret;
            }
        });
        final ImageView irisMinusBtn = (ImageView) view.findViewById(R.id.menu_ptz_iris_minus);
        irisMinusBtn.setClickable(true);
        irisMinusBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (AutoChangeFlag) {
                    closePtzTimer();
                    AutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }

                createPtzTimer();
                boolean ret = true;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mPtzAction = 14;
                        menuPtzCenter.setSelected(false);
                        AutoChangeFlag = false;
                        changePtzChannels();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPtzAction = 0;
                        // 云台快速移动到某位置之后停止时抖动
                        // 延时删除
                        mAdjust.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for (Channel c : mPtzChannels) {
                                    c.getPtzControl().control(0);
                                }
                            }
                        }, 200);
                        break;
                    default:
                        ret = false;
                        break;
                }
                return ret;
            }
        });

        final ImageView zoomOutBtn = (ImageView) view.findViewById(R.id.menu_ptz_zoom_out);
        zoomOutBtn.setClickable(true);
        zoomOutBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (AutoChangeFlag) {
                    closePtzTimer();
                    AutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        AutoChangeFlag = false;
                        changePtzChannels();
                        mPtzAction = 9;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPtzAction = 0;
                        //云台快速移动到某位置之后停止时抖动
                        //延时删除
                        mAdjust.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        final ImageView zoomInBtn = (ImageView) view.findViewById(R.id.menu_ptz_zoom_in);
        zoomInBtn.setClickable(true);
        zoomInBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (AutoChangeFlag) {
                    closePtzTimer();
                    AutoChangeFlag = false;
                    menuPtzCenter.setSelected(false);
                }
                createPtzTimer();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        menuPtzCenter.setSelected(false);
                        AutoChangeFlag = false;
                        changePtzChannels();
                        mPtzAction = 10;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mPtzAction = 0;
                        //云台快速移动到某位置之后停止时抖动
                        //延时删除
                        mAdjust.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                closePtzTimer();
                            }
                        }, PTZ_ACTION_PERIOD);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * 创建云台事件
     */
    void createPtzTimer() {
        // Starts the repeating PTZ task on the shared Account timer pool only when none exists;
        // the first run comes PTZ_ACTION_PERIOD after scheduling and each later one
        // PTZ_ACTION_PERIOD after the previous run ends. A new timer starts from no channels and
        // action 0.
        Log.i(TAG, "createPtzTimer()");
        if (mPtzActionFuture == null) {
            mPtzChannels.clear();
            mPtzAction = 0;
            mPtzActionFuture = Account.getTimerPool().scheduleWithFixedDelay(new PtzActionTimer(), PTZ_ACTION_PERIOD,
                    PTZ_ACTION_PERIOD, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * 关闭云台
     */
    void closePtzTimer() {
        // cancel(false) lets a run in progress finish and stops later ones. In automatic mode it
        // also clears the mode and sends 0 to the channels; with no timer the call changes
        // nothing.
        Log.i(TAG, " closePtzTimer()");
        if (mPtzActionFuture != null) {
            mPtzActionFuture.cancel(false);
            mPtzActionFuture = null;
            if (AutoChangeFlag) {
                AutoChangeFlag = false;
                menuPtzCenter.setSelected(false);
                for (Channel c : mPtzChannels) {
                    c.getPtzControl().control(0);
                }

            }
        }

    }


    /**
     * 更新云台控制的通道
     */
    void changePtzChannels() {
        Log.i(TAG, " changePtzChannels()");
        // List.equals compares elements in order, so the list is rebuilt only when the page shows
        // different channels.
        List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
        synchronized (mPtzChannels) {
            if (!mPtzChannels.equals(channels)) {
                mPtzChannels.clear();
                mPtzChannels.addAll(channels);
            }
        }
    }

    /**
     * 定时发送云台动作
     */
    class PtzActionTimer implements Runnable {

        /**
         * Last code this timer sent; each new timer starts from 0.
         */
        int mLastPtzAction = 0;

        @Override
        public void run() {
            Log.i(TAG, "PtzActionTimer implements Runnable");
            // Sends when the code changed or the last one sent was not 0, so a held button repeats
            // its code every period and a release sends 0 once. Trace: code 3 held → 3 sent every
            // 200 ms; release sets 0 → next run sends 0 and stores it → later runs send nothing.
            if ((mLastPtzAction != mPtzAction) || (mLastPtzAction != 0)) {
                synchronized (mPtzChannels) {
                    for (Channel c : mPtzChannels) {
                        c.getPtzControl().control(mPtzAction);
                    }
                }
                mLastPtzAction = mPtzAction;
            }
        }
    }

    /**
     * 底部Tab点击
     */
    View.OnClickListener mTablistener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Keeps one bottom panel open at a time: each tab hides the others, then toggles its
            // own. The three labels are greyed first and only the opened tab turns blue. Using the
            // adjust or definition tab, or closing the PTZ panel, also closes the PTZ timer.
            Log.i(TAG, " View.OnClickListener mTablistener");
            mAdjustText.setTextColor(0xFF929292);
            mTextDefinition.setTextColor(0xFF929292);
            mPTZText.setTextColor(0xFF929292);
            switch (v.getId()) {
                case R.id.tab_adjust:
                    mPTZ.setSelected(false);
                    mDefinition.setSelected(false);
                    mAlarmText.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
                    mAlarmSet.setSelected(false);
                    mDefinitionLayout.setVisibility(View.GONE);
                    mPTZLayout.setVisibility(View.GONE);
                    mAlarmLayout.setVisibility(View.GONE);
                    if (mAdjustLayout.getVisibility() == View.VISIBLE) {
                        mAdjust.setSelected(false);
                        mAdjustLayout.setVisibility(View.GONE);
                    } else {
                        mAdjust.setSelected(true);
                        mAdjustLayout.setVisibility(View.VISIBLE);
                        mAdjustText.setTextColor(0xFF3CBAFF);
                        Channel c = null;
                        if (!mVideoGridPagerView.getCurrentPageChannels().isEmpty()) {
                            c = mVideoGridPagerView.getCurrentPageChannels().get(0);
                        }
                        // Loads the saved picture values of the first channel on the page into the
                        // bars.
                        initVideoParam(c);
                    }
                    closePtzTimer();
                    break;
                case R.id.tab_ptz:
                    mAdjust.setSelected(false);
                    mDefinition.setSelected(false);
                    mAlarmText.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
                    mAlarmSet.setSelected(false);
                    mAdjustLayout.setVisibility(View.GONE);
                    mDefinitionLayout.setVisibility(View.GONE);
                    mAlarmLayout.setVisibility(View.GONE);
                    if (mPTZLayout.getVisibility() == View.VISIBLE) {
                        mPTZ.setSelected(false);
                        mPTZLayout.setVisibility(View.GONE);
                        closePtzTimer();
                    } else {
                        mPTZ.setSelected(true);
                        mPTZText.setTextColor(0xFF3CBAFF);
                        mPTZLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case R.id.tab_definition:
                    mPTZ.setSelected(false);
                    mAdjust.setSelected(false);
                    mAlarmText.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
                    mAlarmSet.setSelected(false);
                    mAdjustLayout.setVisibility(View.GONE);
                    mPTZLayout.setVisibility(View.GONE);
                    mAlarmLayout.setVisibility(View.GONE);
                    if (mDefinitionLayout.getVisibility() == View.VISIBLE) {
                        mDefinition.setSelected(false);
                        mDefinitionLayout.setVisibility(View.GONE);
                    } else {
                        mDefinition.setSelected(true);
                        mTextDefinition.setTextColor(0xFF3CBAFF);
                        mDefinitionLayout.setVisibility(View.VISIBLE);
                        // Re-syncs slider and label with the saved type, using the same table as
                        // initView.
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
                    }
                    closePtzTimer();
                    break;
                case R.id.tab_alarm_set:
                    mAdjust.setSelected(false);
                    mDefinition.setSelected(false);
                    mPTZ.setSelected(false);
                    mAdjustLayout.setVisibility(View.GONE);
                    mDefinitionLayout.setVisibility(View.GONE);
                    mPTZLayout.setVisibility(View.GONE);
                    if (mAlarmLayout.getVisibility() == View.VISIBLE) {
                        mAlarmText.setTextColor(getActivity().getResources().getColor(R.color.tab_text));
                        mAlarmSet.setSelected(false);
                        mAlarmLayout.setVisibility(View.GONE);
                    } else {
                        //等待对话框显示
                        final PromptDialog dlg = PromptDialog.show(getActivity(), R.string.device_playback_query, false);
                        //获取设备
                        final Device d = mVideoGridPagerView.getCurrentDevice();
                        //获取报警通道数量
                        int channelCount = d.getAlarmInStatusCount();
                        // Alarm inputs are queried by index 0 to count − 1; a count of 4 gives [0,
                        // 1, 2, 3], passed as both id lists.
                        final List<Integer> channelIdArray = new ArrayList<Integer>();
                        for (int i = 0; i < channelCount; i++) {
                            channelIdArray.add(i);
                        }
                        d.getAlarmInStatus(0, channelIdArray, channelIdArray, new Device.GetAlarmInStatusCallBack() {
                            @Override
                            public void OnGetAlarmInStatus(final List<AlarmInInformation> list, Object tag) {
                                // A null or empty answer only closes the dialog and leaves the
                                // panel closed. Otherwise the answer replaces
                                // mAlarmInInformations, which the row taps change in place, and
                                // each input's alarmType byte becomes one row.
                                if (list != null && list.size() != 0) {
                                    mAlarmInInformations = list;
                                    final byte[] inStatus = new byte[list.size()];
                                    for (int i = 0; i < list.size(); i++) {
                                        inStatus[i] = list.get(i).alarmType;
                                    }
                                    // Opening the panel and setting a new adapter are posted to
                                    // the panel's UI thread.
                                    mAlarmLayout.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dlg.dismiss();
                                            if (inStatus.length > 0) {
                                                mAlarmSet.setSelected(true);
                                                mAlarmText.setTextColor(0xFF3CBAFF);
                                                mAlarmLayout.setVisibility(View.VISIBLE);
                                                MyRecyclerAdapter adapter = new MyRecyclerAdapter(inStatus);
                                                mRecyclerView.setAdapter(adapter);
                                            } else {
                                                Toast.makeText(getActivity(), R.string.login_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {
                                    dlg.dismiss();
                                }
                            }


                        }, null);


                    }
                    break;
            }
        }
    };


    /**
     * One row per alarm input; a tap flips that input on the device and rebuilds the list on
     * success.
     */
    class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.MyViewHolder> {
        /**
         * Snapshot of each input's alarmType when this adapter was made; each tap reads its row's
         * byte from here.
         */
        private byte[] mInStatus;

        public MyRecyclerAdapter(byte[] inStatus) {
            this.mInStatus = inStatus;
        }


        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.set_alarm_out_status, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // The position is kept as the tag so the tap handler can find which entry of
            // mAlarmInInformations to change.
            holder.itemView.setTag(position);
            final byte status = mInStatus[position];
            // Rows are numbered from 1: position 0 shows "1".
            holder.mPositionText.setText(position + 1 + "");
            // Status 0 shows the output_press image, any other value the output image.
            if (status == 0) {
                holder.mStatusImg.setImageResource(R.drawable.output_press);
            } else {
                holder.mStatusImg.setImageResource(R.drawable.output);
            }
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlarmInInformation inInformation = null;
                    // The tapped entry is found by comparing each index with the row's tag;
                    // changes marks it with 1 and the rest with 0.
                    final byte[] changes = new byte[mInStatus.length];
                    for (int i = 0; i < changes.length; i++) {
                        if ((int) v.getTag() == i) {
                            changes[i] = 1;
                            inInformation = mAlarmInInformations.get(i);
                        } else {
                            changes[i] = 0;
                        }
                    }
                    // The entry in the shared list is flipped before the request, 0 becoming 1 and
                    // any other value 0, and that entry is what setAlarmInStatus receives: a row
                    // showing 0, when tapped, sends alarmType 1.
                    if (status == 0) {
                        inInformation.alarmType = 1;
                    } else {
                        inInformation.alarmType = 0;
                    }
                    final PromptDialog dlg = PromptDialog.show(getActivity(), R.string.device_modifying, false);
                    //获取设备
                    final Device d = mVideoGridPagerView.getCurrentDevice();
                    d.setAlarmInStatus(inInformation, new Device.SetAlarmInStatusCallBack() {
                        @Override
                        public void OnSetAlarmInStatus(int errorCode, Object tag) {

                            // On success the list, which already holds the new value, is copied
                            // again into bytes and a new adapter replaces the old one, so the row
                            // shows its new image.
                            if (errorCode == 0) {
                                final byte[] inStatus = new byte[mAlarmInInformations.size()];
                                for (int i = 0; i < mAlarmInInformations.size(); i++) {
                                    inStatus[i] = mAlarmInInformations.get(i).alarmType;
                                }
                                mAlarmLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dlg.dismiss();
                                        if (inStatus.length > 0) {
                                            mAlarmSet.setSelected(true);
                                            mAlarmText.setTextColor(0xFF3CBAFF);
                                            mAlarmLayout.setVisibility(View.VISIBLE);
                                            MyRecyclerAdapter adapter = new MyRecyclerAdapter(inStatus);
                                            mRecyclerView.setAdapter(adapter);
                                        } else {
                                            Toast.makeText(getActivity(), R.string.login_failed, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                // Refused: the row keeps the state the device still has.
                                mAlarmInInformations.get(position).alarmType = status;
                                dlg.dismiss();
                            }
                        }
                    }, null);
                }
            });
        }

        @Override
        public int getItemCount() {
            // The row count is the current device's alarm-input count.
            Device device = mVideoGridPagerView.getCurrentDevice();
            return device.getAlarmInStatusCount();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            TextView mPositionText;
            ImageView mStatusImg;

            public MyViewHolder(View view) {
                super(view);
                mPositionText = (TextView) view.findViewById(R.id.position_text);
                mStatusImg = (ImageView) view.findViewById(R.id.status_img);
            }
        }
    }

    /**
     * 屏幕横屏事件
     */
    void onScreenOrientationLandscape() {
        // Closes the grid popup and every bottom panel, then, when the account has devices, opens
        // VideoLandscapeActivity for a result with all devices, the first channel on the page if
        // any, the current rows and columns, and grouping by device off; onActivityResult takes
        // its answer. With no devices nothing is opened.
        Log.i(TAG, "onScreenOrientationLandscape()");
        if (mScreenPopupWindow != null) {
            mScreenPopupWindow.dismiss();
        }
        mAdjustLayout.setVisibility(View.GONE);
        mPTZLayout.setVisibility(View.GONE);
        mDefinitionLayout.setVisibility(View.GONE);
        mAlarmLayout.setVisibility(View.GONE);

        List<Device> deviceList = mAccount.getMyDevices();
        if (deviceList != null && !deviceList.isEmpty()) {
            Intent intent = new Intent(getActivity(), VideoLandscapeActivity.class);
            VideoIntent.setDevices(intent, mAccount.getMyDevices());

            List<Channel> channelList = mVideoGridPagerView.getCurrentPageChannels();
            if (!channelList.isEmpty()) {
                Channel firstChannel = channelList.get(0);
                VideoIntent.setCurrentChannel(intent, firstChannel);
            }
            VideoIntent.setGridSize(intent, mVideoGridPagerView.getGridRowCount(), mVideoGridPagerView.getGridColumnCount());
            VideoIntent.setGroupByDevice(intent, false);
            startActivityForResult(intent, REQUEST_VIDEO_LANDSCAPE_ACTIVITY);
        }

    }
}
