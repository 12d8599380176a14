/*
 * Plays back recorded video for the account's devices: a week strip picks the day, a time axis
 * picks the time of day, and VideoGridPagerView plays the chosen channel from the merged instant.
 * Visibility hints drive the lifecycle: onUserVisibleHint runs initData, then initVideo, then
 * onResumeSettings, and onUserInvisibleHint runs onPauseSettings to undo the receiver, screen
 * flag, orientation listening and restart timer. mVideoSpeed, mChannel and the three speed
 * buttons' selection are shared state that each playback-starting path keeps in step, several of
 * them by resetting to 1x. Rotating to landscape or pressing full screen hands play state, time
 * and speed to PlayBackLandscapeActivity, and onActivityResult restores them. Dragging the time
 * axis stops playback, and a Timer restarts it shortly after the drag ends.
 */
package com.cd.view.activity.playback;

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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cd.view.R;
import com.cd.view.activity.BaseFragment;
import com.cd.view.activity.MainActivity;
import com.cd.view.activity.device.AddDeviceActivity;
import com.cd.view.activity.notice.NoticeActivity;
import com.cd.view.activity.video.VideoIntent;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.cd.view.manager.device.DeviceChannel;
import com.cd.view.manager.device.RecordFileInfo;
import com.cd.view.util.Log;
import com.cd.view.util.ScreenOrientation;
import com.cd.view.widget.GesturePlaySurfaceView;
import com.cd.view.widget.GridVideoView;
import com.cd.view.widget.NoDeviceView;
import com.cd.view.widget.PlaybackWeekView;
import com.cd.view.widget.PromptDialog;
import com.cd.view.widget.RealViewToast;
import com.cd.view.widget.TimeAxisView;
import com.cd.view.widget.TimePickerPopupWindow;
import com.cd.view.widget.VideoGridPagerView;
import com.cd.view.wxapi.DeviceMenuWindow;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment is itself the click listener for the month buttons, time_back, the alarm layout and
 * the bottom menu items; onClick dispatches on the view id.
 */
public class MainPlaybackFragment extends BaseFragment implements View.OnClickListener {
	final static String TAG = MainPlaybackFragment.class.getSimpleName();

	/**
	 * Used both by the full-screen button and by the landscape-rotation path, so onActivityResult
	 * handles either return through the same case.
	 */
	final static int REQUEST_VIDEO_LANDSCAPE_ACTIVITY = 40;

	// 隐藏工具栏时间
	final static long HIDE_MENU_DELAY_TIME = 9L * 1000 * 1000000;
	/**
	 * Milliseconds: the delay before a newly picked date is applied to the time axis, and the
	 * delay after a drag ends before OnPlayBack restarts playback.
	 */
	final static long ACTION_TIME = 500;

	/**
	 * Rates passed to setSpeed; initVideo tests mVideoSpeed against 1 and 2, and any other value
	 * highlights the 4x button.
	 */
	final static float PLAY_SPEED_FAST = 2.0f;
	final static float PLAY_SPEED_VERY_FAST = 4.0f;

	final static int PLAY_BACK_PERIOD = 500;

	/**
	 * Formats the playing-time label; the locale is fixed so the text does not follow the device
	 * locale.
	 */
	final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

	/**
	 * Root of the inflated layout; every later findViewById lookup goes through it.
	 */
	View mView;

	ScreenOrientation mScreenOrientation;

	/**
	 * Set by initData; initVideo reads its size, so initData must run first and the list is null
	 * before the first visible hint.
	 */
	List<Device> mDevices;
	/**
	 * Device plus channel filter handed to the grid; built from the saved config in initData, or
	 * in initVideo from the first device with filter channel 0 when the config gives no usable
	 * device or channel.
	 */
	DeviceChannel mDeviceChannel;
	VideoGridPagerView mVideoGridPagerView;

	View mBottomMenu;
	View mAlarmOval;

	/**
	 * First day of the week whose record marks were last requested; onWeekChanged skips a new
	 * query when the reported week starts on the same day.
	 */
	long mWeekDate;

	TimeAxisView mTimeAxisView;
	View mFullBtn;
	View speedNormalBtn;
	View speedDoubleBtn;
	View speedFourBtn;
	TextView mMouthText;
	PlaybackWeekView mWeekView;

	/**
	 * Created in onCreateView but registered only in onResumeSettings and unregistered in
	 * onPauseSettings.
	 */
	UpdateUIBroadcastReceiver mBroadcastReceiver;
	NoDeviceView mNoDevice;
	View mVideoLayout;
	View mTimeText;
	View mPreviousMonthBtn;
	View mNextMonthBtn;

	boolean isComeFromLandscape;
	/**
	 * Applied through setSpeed before each startVideo; holds 1, 2 or 4 from the buttons, or
	 * whatever float the landscape activity returns.
	 */
	float mVideoSpeed = 1.0f;
	/**
	 * At most one stream at a time on the music stream; created with the fragment object and
	 * released in onDestroy.
	 */
	final SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	/**
	 * Id returned by SoundPool.load; the shutter sound is played only when this is non-zero.
	 */
	int mSnapshotSoundId = 0;
	/**
	 * Per-day record flags from the last successful week query, replaced as a whole on each one.
	 */
	List<Boolean> mIsHaveRecords = new ArrayList<Boolean>();
	/**
	 * A cancelled java.util.Timer rejects new tasks, so every cancel also nulls this field and
	 * onEndGrag creates a fresh Timer when it finds null.
	 */
	Timer mPlayBackTimer = new Timer();

	/**
	 * Channel being played; the search window queries its record files and labels every result row
	 * with its index.
	 */
	Channel mChannel;
	boolean mHidden;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The pool lives as long as the fragment object, so it is released here rather than when
		// the view goes away.
		mSoundPool.release();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");

		View view = inflater.inflate(R.layout.fragment_playback, null);
		mView = view;
		initView(view);
		// Loading runs in the background; the id is kept at once and used later by
		// onClickMenuSnapshot.
		mSnapshotSoundId = mSoundPool.load(getActivity(), R.raw.snapshot, 1);
		mScreenOrientation = new ScreenOrientation(getActivity());
		// Only the two landscape orientations open the landscape activity; other values are
		// ignored, and isAdded() keeps the handler from using getActivity() after detach.
		mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
			@Override
			public void onScreenOrientation(int screenOrientation) {
				if (isAdded()) {
					switch (screenOrientation) {
						case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
						case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
							onScreenOrientationLandscape();
							break;
					}
				}
			}
		});
		mBroadcastReceiver = new UpdateUIBroadcastReceiver();

		return view;
	}

	/**
	 * Reads the saved current device by serial number; when no device matches, device stays null
	 * and mChannel keeps its earlier value, and initVideo then falls back to the first device.
	 */
	private void initData() {
		mDevices = mAccount.getMyDevices();
		mDeviceChannel = new DeviceChannel();
		String deviceSn = mAccount.getConfig().getCurrentDevice();
		mDeviceChannel.device = mAccount.findDeviceBySn(deviceSn);
		if (mDeviceChannel.device != null) {
			// The saved channel index may point past the device's channels, in which case
			// getChannel's result is checked before use.
			int channelIndex = mAccount.getConfig().getCurrentChannel(mDeviceChannel.device);
			mChannel = mDeviceChannel.device.getChannel(channelIndex);
			// The zero channel, last shown in live view, has no recordings: channel 0 is played.
			if (mChannel != null && mChannel.isZeroChannel()) {
				mChannel = mDeviceChannel.device.getChannel(0);
			}

		}
	}

	/**
	 * initMenuVideoTop must run before initMenuVideoBottom, because the latter reads
	 * mWeekView.getMinTime() and the speed-button fields are set there for later listeners.
	 */
	void initView(final View view) {
		// 预警消息提示
		mAlarmOval = view.findViewById(R.id.msg_num);

		// 打开左侧菜单
		View leftMenu = view.findViewById(R.id.left_menu);
		leftMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assumes the host activity is MainActivity; the cast fails under any other host.
				final MainActivity activity = (MainActivity) getActivity();
				activity.showMenuLayout();
			}
		});

		mNoDevice = (NoDeviceView) view.findViewById(R.id.no_device);
		mNoDevice.mDescription.setText(R.string.device_no_device_add);
		mNoDevice.mAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getActivity(), AddDeviceActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		// 视频部分
		mVideoLayout = view.findViewById(R.id.video_layout);
		// 时间轴
		mTimeAxisView = (TimeAxisView) view.findViewById(R.id.time_axis_view);

		mTimeText = view.findViewById(R.id.video_playing_time);

		// 底部Menu
		mBottomMenu = view.findViewById(R.id.bottom_menu);

		// 初始化视频播放窗口
		initVideoGridPagerView(view);

		// 初始化顶部菜单功能视图
		initMenuVideoTop(view);

		// 初始化底部菜单功能视图
		initMenuVideoBottom(view);

		// Next month starts disabled; onWeekChanged recomputes both month buttons whenever the
		// week strip reports a week.
		mPreviousMonthBtn = view.findViewById(R.id.month_previous);
		mPreviousMonthBtn.setOnClickListener(this);
		mNextMonthBtn = view.findViewById(R.id.month_next);
		mNextMonthBtn.setOnClickListener(this);
		mNextMonthBtn.setEnabled(false);
		mNextMonthBtn.setSelected(true);
	}

	private void initMenuVideoTop(final View view) {

		final View alarmView = view.findViewById(R.id.alarm_layout);
		alarmView.setOnClickListener(this);
		mWeekView = (PlaybackWeekView) view.findViewById(R.id.playback_week_view);
		mMouthText = (TextView) view.findViewById(R.id.month_text);
		// yyyy-MM strings are zero-padded, so comparing them as text orders months correctly, e.g.
		// "-09" sorts before "-10"; onWeekChanged relies on this for the month-button limits.
		final SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM" );
		String nowTime = format.format(new Date());
		mMouthText.setText(nowTime);

		mWeekView.setOnDateChangeListener(new PlaybackWeekView.OnDateChangeListener() {
			@Override
			public void onSelectedDateChanged(final long date) {

				// Playback stops and the play button is cleared at once; the time axis is moved
				// ACTION_TIME later.
				mVideoGridPagerView.stopVideo();
				mView.findViewById(R.id.btn_play_video).setSelected(false);
				mVideoGridPagerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						final TimeAxisView timeAxisView = (TimeAxisView) mView.findViewById(R.id.time_axis_view);
						final Calendar calendar = Calendar.getInstance();

						calendar.setTimeInMillis(date);
						int year = calendar.get(Calendar.YEAR);
						int month = calendar.get(Calendar.MONTH);
						int day = calendar.get(Calendar.DAY_OF_MONTH);

						calendar.setTimeInMillis(timeAxisView.getVideoTime());
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);
						int seconds = calendar.get(Calendar.SECOND);
						calendar.set(year, month, day, hour, minute, seconds);

						if (calendar.getTimeInMillis() > System.currentTimeMillis()) {
							timeAxisView.setVideoTime(System.currentTimeMillis());
						} else {
							timeAxisView.setVideoTime(calendar.getTimeInMillis());
						}
					}
				}, ACTION_TIME);
			}

			@Override
			public void onWeekChanged(long[] date) {
				final Calendar ca = Calendar.getInstance();
				ca.setTimeInMillis(date[0]);
				mMouthText.setText(format.format(ca.getTime()));
				String changedMinDate = format.format(date[0]);
				String changedMaxDate = format.format(date[6]);
				String minDate = format.format(mWeekView.getMinTime());
				String maxDate = format.format(mWeekView.getMaxTime());
				// Limits are checked at month granularity: a week whose last day falls in the week
				// strip's maximum month disables next, and one whose first day falls in its
				// minimum month disables previous.
				if (changedMaxDate.compareTo(maxDate) >= 0) {
					mNextMonthBtn.setEnabled(false);
					mNextMonthBtn.setSelected(true);
				} else {
					mNextMonthBtn.setEnabled(true);
					mNextMonthBtn.setSelected(false);
				}
				if (changedMinDate.compareTo(minDate) <= 0) {
					mPreviousMonthBtn.setEnabled(false);
					mPreviousMonthBtn.setSelected(true);
				} else {
					mPreviousMonthBtn.setEnabled(true);
					mPreviousMonthBtn.setSelected(false);
				}

				//having read the record of the channel's signs
				if (mDevices != null && mDevices.size() > 0) {
					if (mWeekDate != date[0]) {
						signRecordOfWeekView(date[0], date[6]);
					}
					mWeekDate = date[0];
				}

			}
		});
		mMouthText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar time = Calendar.getInstance();
				time.setTimeInMillis(mWeekView.getSelectedDate());
				mWeekView.scrollToDate(time.getTimeInMillis());
			}
		});
		view.findViewById(R.id.time_back).setOnClickListener(this);
	}

	/**
	 * Queries record days for the grid's current device, using the current page index as the
	 * channel index; with no device or channel nothing is shown or queried.
	 */
	private void signRecordOfWeekView(final long beginTime, final long endTime) {
		Device device = mVideoGridPagerView.getCurrentDevice();
		if (device != null) {
			final Channel channel = device.getChannel(mVideoGridPagerView.getCurrentPage());
			if (channel != null) {
				final PromptDialog dlg = PromptDialog.show(getActivity(), R.string.device_playback_query, false);
				channel.findRecordDate(beginTime, endTime, new Channel.FindRecordDateCallBack() {
					@Override
					public void OnFindRecordDateCallBack(final int error, final List<Boolean> isHaveRecordDates) {
						// Every answer closes the dialog; marks and mIsHaveRecords are replaced
						// only on error 0 with a non-empty list. The UI update is posted because
						// the callback thread is not known to be the UI thread.
						mVideoGridPagerView.post(new Runnable() {
							@Override
							public void run() {
								dlg.dismiss();
								if (error == 0 && isHaveRecordDates != null && isHaveRecordDates.size() > 0) {
									mIsHaveRecords.clear();
									mIsHaveRecords.addAll(isHaveRecordDates);
									mWeekView.setRecordIdentification(isHaveRecordDates);
								}
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Sets up the playback grid: black page margins, no preview autoplay, FIT_XY scaling, sound
	 * on, and the page-change listener that keeps the time axis, config and speed state in step.
	 */
	void initVideoGridPagerView(final View view) {
		// 全屏
		mFullBtn = view.findViewById(R.id.full_screen_btn);

		// 播放窗口
		mVideoGridPagerView = (VideoGridPagerView) view.findViewById(R.id.video_grid_pager_view);
		mVideoGridPagerView.setPageMargin(new ColorDrawable(Color.BLACK), getResources().getDimensionPixelSize(R.dimen.padding_huge));
		mVideoGridPagerView.setVideoViewMargin(getResources().getDimensionPixelSize(R.dimen.padding_line), getResources().getDimensionPixelSize(R.dimen.padding_line));
		mVideoGridPagerView.setAutoPlayPreviewVideo(false);
		mVideoGridPagerView.setScaleType(GesturePlaySurfaceView.GestureScaleType.FIT_XY);

		mVideoGridPagerView.setSound(true);
		mVideoGridPagerView.setVideoGesture(true);
		mVideoGridPagerView.setScrollGesture(false);
		mVideoGridPagerView.setOnVideoGridPageChangeListener(new VideoGridPagerView.OnVideoGridPageChangeListener() {

			@Override
			public void onGridSizeChanged(int rowCount, int columnCount) {
			}

			@Override
			public void onPageChanged(GridVideoView gvv, int pageIndex, List<Channel> channelList) {
				final TimeAxisView timeAxisView = (TimeAxisView) view.findViewById(R.id.time_axis_view);
				// An empty page leaves the time axis and the saved channel unchanged.
				if (!channelList.isEmpty()) {
					final Channel firstChannel = channelList.get(0);
					timeAxisView.setChannel(firstChannel);
					mAccount.getConfig().setCurrentChannel(channelList.get(0).getParentDevice(), channelList.get(0).getIndex());
				}

				// 更新播放状态
				View playBtn = view.findViewById(R.id.btn_play_video);
				playBtn.setSelected(mVideoGridPagerView.isPlaying());

				// 更新视频播放速度
				mVideoSpeed = 1.0f;
				speedNormalBtn.setSelected(true);
				speedDoubleBtn.setSelected(false);
				speedFourBtn.setSelected(false);

			}

			@Override
			public void onCurrentDeviceChanged(Device currentDevice, Device lastDevice) {
				// A null current device is not written to the config.
				if (currentDevice != null) {
					mAccount.getConfig().setCurrentDevice(currentDevice.getDeviceSn());
				}
			}
		});

		mFullBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extra keys isplay, playback_time and playback_speed are the ones
				// onActivityResult reads back; playback_time is getPlayTime's merge of selected
				// day and axis time.
				final Intent intent = new Intent(getActivity(), PlayBackLandscapeActivity.class);
				intent.putExtra("isplay", mVideoGridPagerView.isPlaying());
				intent.putExtra("playback_time", getPlayTime());
				intent.putExtra("playback_speed", mVideoSpeed);
				startActivityForResult(intent, REQUEST_VIDEO_LANDSCAPE_ACTIVITY);
			}
		});
	}

	/**
	 * Wires the bottom menu, the speed buttons and the time axis; depends on mWeekView and
	 * mVideoGridPagerView already being set by the earlier init methods.
	 */
	void initMenuVideoBottom(final View view) {
		view.findViewById(R.id.record_menu).setOnClickListener(this);
		view.findViewById(R.id.capture_menu).setOnClickListener(this);
		view.findViewById(R.id.mute_menu).setOnClickListener(this);
		view.findViewById(R.id.channel_menu).setOnClickListener(this);
		view.findViewById(R.id.search_menu).setOnClickListener(this);
		speedNormalBtn = view.findViewById(R.id.btn_play_speed_normal);
		speedDoubleBtn = view.findViewById(R.id.btn_play_speed_double);
		speedFourBtn = view.findViewById(R.id.btn_play_speed_four);

		final TimeAxisView timeAxisView = (TimeAxisView) view.findViewById(R.id.time_axis_view);
		// Axis scale comes from the saved config, looked up with argument 0.
		timeAxisView.setTimeAxisScale(mAccount.getConfig().getTimeAxisScale(0));

		// Gives the axis the same lower time bound the week strip reports.
		timeAxisView.setMinRecordTime(mWeekView.getMinTime());
		timeAxisView.setTimeAxisListener(new TimeAxisView.TimeAxisListener() {
			@Override
			public void onUpdateVideoTime(final TimeAxisView v, final long timeInMillis) {
				final TextView timeText = (TextView) view.findViewById(R.id.video_playing_time);
				String newText = mSimpleDateFormat.format(timeInMillis);
				// Text is replaced only when the formatted second changes, e.g. two updates within
				// one second format alike and cost no setText.
				if (!newText.contentEquals(timeText.getText())) {
					timeText.setText(newText);
				}
			}

			@Override
			public void onBeginDrag(TimeAxisView v) {
				if (mVideoGridPagerView.isPlaying()) {
					mVideoGridPagerView.stopVideo();
				}
				View playBtn = view.findViewById(R.id.btn_play_video);
				playBtn.setSelected(mVideoGridPagerView.isPlaying());
				if (mPlayBackTimer != null) {
					mPlayBackTimer.cancel();
					mPlayBackTimer = null;
				}
			}

			@Override
			public void onEndGrag(TimeAxisView v) {
				if (mPlayBackTimer == null) {
					mPlayBackTimer = new Timer();
				}
				mPlayBackTimer.schedule( new OnPlayBack(), ACTION_TIME);
			}
		});

		TextView videoTime = (TextView) view.findViewById(R.id.video_playing_time);
		videoTime.setText(mSimpleDateFormat.format(timeAxisView.getVideoTime()));

		// 播放
		final View playBtn = view.findViewById(R.id.btn_play_video);
		// Toggles playback; starting uses the current mVideoSpeed and the axis time, and the
		// button's selection follows isPlaying() afterwards rather than the intended state.
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TimeAxisView timeAxisView = (TimeAxisView) view.findViewById(R.id.time_axis_view);
				if (mVideoGridPagerView.isPlaying()) {
					mVideoGridPagerView.stopVideo();
					playBtn.setSelected(mVideoGridPagerView.isPlaying());
				} else {
					mVideoGridPagerView.setSpeed(mVideoSpeed);
					mVideoGridPagerView.startVideo(timeAxisView.getVideoTime());
					playBtn.setSelected(mVideoGridPagerView.isPlaying());
				}

				// In either case the week strip selects and scrolls to the day now on the axis.
				mWeekView.setSelectedDate(timeAxisView.getVideoTime(), false);
				mWeekView.scrollToDate(timeAxisView.getVideoTime());
			}
		});

		// 正常播放
		speedNormalBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the already selected speed does nothing. While playing, playback
				// restarts at the axis time with the new speed; while stopped, the speed is only
				// stored for the next start. The 2x and 4x buttons below follow the same pattern.
				if (!speedNormalBtn.isSelected()) {
					mVideoSpeed = 1.0f;
					speedNormalBtn.setSelected(true);
					speedDoubleBtn.setSelected(false);
					speedFourBtn.setSelected(false);
					if (mVideoGridPagerView.isPlaying()) {
						mVideoGridPagerView.setSpeed(mVideoSpeed);
						mVideoGridPagerView.startVideo(mTimeAxisView.getVideoTime());
					}
				}
			}
		});

		// 增加播放速度
		speedDoubleBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!speedDoubleBtn.isSelected()) {
					mVideoSpeed = PLAY_SPEED_FAST;
					speedDoubleBtn.setSelected(true);
					speedFourBtn.setSelected(false);
					speedNormalBtn.setSelected(false);
					if (mVideoGridPagerView.isPlaying()) {
						mVideoGridPagerView.setSpeed(mVideoSpeed);
						mVideoGridPagerView.startVideo(mTimeAxisView.getVideoTime());
					}
				}
			}
		});

		// 增加播放速度
		speedFourBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!speedFourBtn.isSelected()) {
					mVideoSpeed = PLAY_SPEED_VERY_FAST;
					speedFourBtn.setSelected(true);
					speedDoubleBtn.setSelected(false);
					speedNormalBtn.setSelected(false);
					if (mVideoGridPagerView.isPlaying()) {
						mVideoGridPagerView.setSpeed(mVideoSpeed);
						mVideoGridPagerView.startVideo(mTimeAxisView.getVideoTime());
					}
				}
			}
		});
	}

	@Override
	public void onUserVisibleHint() {
		super.onUserVisibleHint();
		initData();
		initVideo();
		onResumeSettings();
	}

	@Override
	public void onUserInvisibleHint() {
		super.onUserInvisibleHint();
		onPauseSettings();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_VIDEO_LANDSCAPE_ACTIVITY:
				if (Activity.RESULT_OK == resultCode) {
					isComeFromLandscape = true;

					long startTime = data.getLongExtra("playback_time", 0L);
					boolean isPlaying = data.getBooleanExtra("isplay", false);
					// 设置视频时间
					mWeekView.setSelectedDate(startTime, true);
					mWeekView.scrollToDate(startTime);

					final TimeAxisView timeAxisView = (TimeAxisView) mView.findViewById(R.id.time_axis_view);
					timeAxisView.setVideoTime(startTime);
					//设置刚刚选择的通道
					final VideoIntent videoIntent = VideoIntent.from(data);
					final List<DeviceChannel> deviceChannels = videoIntent.getDeviceChannels();
					// Grouped by device, the grid gets the first DeviceChannel whose channels
					// include the current channel; if none match, the grid keeps its previous
					// channels. Otherwise the whole list is shown.
					if (videoIntent.getGroupByDevice()) {
						for (DeviceChannel dc : deviceChannels) {
							List<Channel> channels = dc.getChannels(true);
							if (channels.contains(videoIntent.getCurrentChannel())) {
								mVideoGridPagerView.setDeviceChannel(dc);
								break;
							}
						}
					} else {
						mVideoGridPagerView.setDeviceChannels(deviceChannels);
					}

					int pageIndex = mVideoGridPagerView.getPageOfChannel(videoIntent.getCurrentChannel());
					mVideoGridPagerView.setCurrentPage(pageIndex);
					// The speed comes after the page: a page change resets it to 1x.
					mVideoSpeed = data.getFloatExtra("playback_speed", 1.0f);
					mVideoGridPagerView.setSpeed(mVideoSpeed);
					// Playback restarts only when landscape was playing, though the speed is
					// applied either way.
					if (isPlaying) {
						mVideoGridPagerView.startVideo(timeAxisView.getVideoTime());
					}
					View playBtn = mView.findViewById(R.id.btn_play_video);
					playBtn.setSelected(mVideoGridPagerView.isPlaying());
				}
				break;
		}
	}

	/**
	 * Badge shows only when alarms are enabled and at least one message is unread; called on
	 * resume and on each alarm broadcast.
	 */
	private void showAlarmOval() {
		// 显示预警消息
		final boolean isAlarmOn = mAccount.getConfig().getEnableAlarm();
		if (isAlarmOn && mAccount.getAllUnreadCount() > 0) {
			mAlarmOval.setVisibility(View.VISIBLE);
		} else {
			mAlarmOval.setVisibility(View.GONE);
		}
	}

	/**
	 * With no devices, the playback views are hidden and NoDeviceView is shown. Otherwise the
	 * speed buttons are re-highlighted from mVideoSpeed (1 to normal, 2 to double, anything else
	 * to four) and the grid is pointed at the saved channel or, failing that, channel 0 of the
	 * first device.
	 */
	private void initVideo() {
		final View playLayout = mView.findViewById(R.id.play_layout);
		// Requires initData to have set mDevices; a null list would fail here.
		if (mDevices.size() > 0) {
			mNoDevice.setVisibility(View.GONE);
			mVideoLayout.setVisibility(View.VISIBLE);
			mTimeText.setVisibility(View.VISIBLE);
			mTimeAxisView.setVisibility(View.VISIBLE);
			playLayout.setVisibility(View.VISIBLE);
			mBottomMenu.setVisibility(View.VISIBLE);
			if (mVideoSpeed == 1) {
				speedNormalBtn.setSelected(true);
				speedDoubleBtn.setSelected(false);
				speedFourBtn.setSelected(false);
			} else if (mVideoSpeed == 2) {
				speedNormalBtn.setSelected(false);
				speedDoubleBtn.setSelected(true);
				speedFourBtn.setSelected(false);
			} else {
				speedNormalBtn.setSelected(false);
				speedDoubleBtn.setSelected(false);
				speedFourBtn.setSelected(true);
			}
			if (mDeviceChannel != null && mDeviceChannel.device != null && mChannel != null) {
				mVideoGridPagerView.refreshCurrentPage();
				mVideoGridPagerView.setDeviceChannel(mDeviceChannel);
				final int pageIndex = mVideoGridPagerView.getPageOfChannel(mChannel);
				mVideoGridPagerView.setCurrentPage(pageIndex);
			} else {
				mDeviceChannel = new DeviceChannel();
				mDeviceChannel.device = mDevices.get(0);
				mDeviceChannel.channelFilter.add(0);
				mChannel = mDevices.get(0).getChannel(0);
				mVideoGridPagerView.refreshCurrentPage();
				mVideoGridPagerView.setDeviceChannel(mDeviceChannel);
				final int pageIndex = mVideoGridPagerView.getPageOfChannel(mChannel);
				mVideoGridPagerView.setCurrentPage(pageIndex);
			}
		} else {
			mNoDevice.setVisibility(View.VISIBLE);
			mVideoLayout.setVisibility(View.GONE);
			mTimeText.setVisibility(View.GONE);
			mTimeAxisView.setVisibility(View.GONE);
			playLayout.setVisibility(View.GONE);
			mBottomMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Reached only while ScreenOrientation is enabled, which onResumeSettings does only when the
	 * grid has devices.
	 */
	void onScreenOrientationLandscape() {
		final Intent intent = new Intent(getActivity(), PlayBackLandscapeActivity.class);
		// Passes the play state, time and speed, as the full-screen button does.
		intent.putExtra("isplay", mVideoGridPagerView.isPlaying());
		intent.putExtra("playback_time", getPlayTime());
		intent.putExtra("playback_speed", mVideoSpeed);
		startActivityForResult(intent, REQUEST_VIDEO_LANDSCAPE_ACTIVITY);
	}

	/**
	 * Combines the week strip's selected day with the axis time of day, e.g. selected day D and
	 * axis at 08:15:30 on another day gives D 08:15:30; unlike the date-change path, the result is
	 * not clamped to now.
	 */
	long getPlayTime() {
		final long time = mWeekView.getSelectedDate();
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		final int year = calendar.get(Calendar.YEAR);
		final int month = calendar.get(Calendar.MONTH);
		final int day = calendar.get(Calendar.DAY_OF_MONTH);

		final TimeAxisView timeAxisView = (TimeAxisView) mView.findViewById(R.id.time_axis_view);
		calendar.setTimeInMillis(timeAxisView.getVideoTime());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		calendar.set(year, month, day, hour, minute, seconds);
		return calendar.getTimeInMillis();

	}

	/**
	 * Undoes onResumeSettings; cancelling the timer keeps a pending OnPlayBack from restarting
	 * playback while the fragment is hidden.
	 */
	void onPauseSettings() {
		mVideoGridPagerView.onPause();
		mScreenOrientation.disable();
		// 取消接收预警提醒广播
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		mVideoGridPagerView.getCurrentDevice();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (mPlayBackTimer != null) {
			mPlayBackTimer.cancel();
			mPlayBackTimer = null;
		}
		final List<DeviceChannel> deviceList = mVideoGridPagerView.getDevices();
		if (deviceList != null && deviceList.isEmpty()) {

		}
	}

	void onResumeSettings() {
		mVideoGridPagerView.onResume();
		// 更新播放状态
		View playBtn = mView.findViewById(R.id.btn_play_video);
		playBtn.setSelected(mVideoGridPagerView.isPlaying());
		// 屏幕常亮
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 屏幕方向
		if (mVideoGridPagerView.getDevices() != null && mVideoGridPagerView.getDevices().size() > 0) {
			mScreenOrientation.enable();
		} else {
			mScreenOrientation.disable();
		}
		// 显示预警消息
		showAlarmOval();
		// 注册接收预警提醒广播
		IntentFilter alarmFilter = new IntentFilter();
		alarmFilter.addAction("action.ydt.device_alarm_changed");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, alarmFilter);

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.month_previous://上一月
				// Moves one month back from the first day of the shown week; Calendar.add clamps
				// the day, e.g. the 31st minus one month into a 30-day month gives the 30th.
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(mWeekView.getCurrentWeekDates()[0]);
				date.add(Calendar.MONTH, -1);
				mWeekView.scrollToDate(date.getTimeInMillis());
				mNextMonthBtn.setEnabled(true);
				mNextMonthBtn.setSelected(false);
				break;
			case R.id.month_next://下一月
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(mWeekView.getCurrentWeekDates()[0]);
				calendar.add(Calendar.MONTH, 1);
				mWeekView.scrollToDate(calendar.getTimeInMillis());
				mPreviousMonthBtn.setEnabled(true);
				mPreviousMonthBtn.setSelected(false);
				break;
			case R.id.time_back:
				if (mVideoGridPagerView.isPlaying()) {
					mVideoGridPagerView.stopVideo();
				}
				// 5 * 60 * 1000 = 300000 ms, so the jump lands five minutes before now.
				long nowTime = System.currentTimeMillis() - 5 * 60 * 1000;
				mWeekView.scrollToDate(nowTime);
				mWeekView.setSelectedDate(nowTime, true);
				final TimeAxisView timeAxis = (TimeAxisView) mView.findViewById(R.id.time_axis_view);
				timeAxis.setVideoTime(nowTime);
				View playBtn = mView.findViewById(R.id.btn_play_video);
				Toast.makeText(getActivity(), getResources().getString(R.string.playback_go_back_time), Toast.LENGTH_SHORT).show();
				mPreviousMonthBtn.setSelected(false);
				mPreviousMonthBtn.setEnabled(true);
				// Playback was stopped above, so whenever stopVideo leaves isPlaying false this
				// branch restarts at 1x from the new axis time and resets the speed buttons.
				if (!mVideoGridPagerView.isPlaying()) {
					mVideoSpeed = 1.0f;
					mVideoGridPagerView.setSpeed(mVideoSpeed);
					mVideoGridPagerView.startVideo(timeAxis.getVideoTime());
					playBtn.setSelected(mVideoGridPagerView.isPlaying());
					speedNormalBtn.setSelected(true);
					speedDoubleBtn.setSelected(false);
					speedFourBtn.setSelected(false);
				}
				break;
			case R.id.alarm_layout: {
				final Intent intent = new Intent(getActivity(), NoticeActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
				break;
			case R.id.channel_menu:
				onClickMenuDevice();
				break;
			case R.id.capture_menu:
				onClickMenuSnapshot(v);
				break;
			case R.id.record_menu:
				onClickMenuRecord(v);
				break;
			case R.id.mute_menu:
				final View muteBtn = mView.findViewById(R.id.mute_menu);
				// The mute button is selected while sound is off.
				if (mVideoGridPagerView.getSound()) {
					mVideoGridPagerView.setSound(false);
					muteBtn.setSelected(true);
					RealViewToast.makeShow(getActivity(), getResources().getString(R.string.playback_sound_off), R.drawable.result_failed, Toast.LENGTH_SHORT);
				} else {
					mVideoGridPagerView.setSound(true);
					muteBtn.setSelected(false);
					RealViewToast.makeShow(getActivity(), getResources().getString(R.string.playback_sound_on), R.drawable.result_success, Toast.LENGTH_SHORT);
				}
				break;
			case R.id.search_menu:
				onClickMenuSearch();
				break;
		}
	}

	/**
	 * Opens the record-file search window at the bottom of the activity's decor view.
	 */
	private void onClickMenuSearch() {
		SearchMenuWindow searchMenuWindow = new SearchMenuWindow(getActivity());
		searchMenuWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * OK merges the selected day with the picker's hour and minute (seconds zero), moves the axis
	 * there and restarts playback at 1x; set() keeps the millisecond field from the selected date.
	 */
	private void onShowTimePicker() {

		final TimePickerPopupWindow timerPickerWindow = new TimePickerPopupWindow(getActivity());
		timerPickerWindow.mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final long time = mWeekView.getSelectedDate();
				final Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(time);
				final int year = calendar.get(Calendar.YEAR);
				final int month = calendar.get(Calendar.MONTH);
				final int day = calendar.get(Calendar.DAY_OF_MONTH);

				final int hour = timerPickerWindow.mTimePicker.getCurrentHour();
				final int minute = timerPickerWindow.mTimePicker.getCurrentMinute();
				calendar.set(year, month, day, hour, minute, 0);

				final TimeAxisView timeAxisView = (TimeAxisView) mView.findViewById(R.id.time_axis_view);
				timeAxisView.setVideoTime(calendar.getTimeInMillis());

				mVideoGridPagerView.stopVideo();
				mVideoSpeed = 1.0f;
				mVideoGridPagerView.setSpeed(mVideoSpeed);
				mVideoGridPagerView.startVideo(calendar.getTimeInMillis());

				View playBtn = mView.findViewById(R.id.btn_play_video);
				playBtn.setSelected(mVideoGridPagerView.isPlaying());
				speedNormalBtn.setSelected(true);
				speedDoubleBtn.setSelected(false);
				speedFourBtn.setSelected(false);

				timerPickerWindow.dismiss();
			}
		});
		timerPickerWindow.mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				timerPickerWindow.dismiss();
			}
		});
		timerPickerWindow.showAtLocation(mView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Toggles recording into the account's record directory. If startRecord returns false, only a
	 * failure toast appears. On success the button is selected, the record-time layout fades in,
	 * and the blinking dot and elapsed-time loops start; stopping is reported through
	 * onRecordStopped.
	 */
	void onClickMenuRecord(final View anchor) {
		if (mVideoGridPagerView.isRecording()) {
			mVideoGridPagerView.stopRecord();
		} else {
			final boolean started = mVideoGridPagerView.startRecord(mAccount.getRecordDir(), new VideoGridPagerView.OnRecordListener() {
				@Override
				public void onRecordStopped(final List<File> fileList) {
					// An empty file list means nothing was saved, so a failure message is shown;
					// either way the button and record-time layout are reset.
					if (fileList.isEmpty()) {
						final String msg = getString(R.string.video_save_record_fail);
						RealViewToast.makeShow(getActivity(), msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
					} else {
						final String msg = getString(R.string.video_save_record_success);
						RealViewToast.makeShow(getActivity(), msg, R.drawable.result_success, Toast.LENGTH_SHORT);
					}

					anchor.setSelected(false);

					View layoutRecordTime = mView.findViewById(R.id.layout_record_time);
					if (layoutRecordTime.getVisibility() == View.VISIBLE) {
						layoutRecordTime.setVisibility(View.GONE);
						Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
						layoutRecordTime.startAnimation(animation);
					}

				}
			});

			if (started) {
				String msg = getResources().getString(R.string.video_record_start);
				RealViewToast.makeShow(getActivity(), msg, R.drawable.result_success, Toast.LENGTH_SHORT);

				anchor.setSelected(true);
				View layoutRecordTime = mView.findViewById(R.id.layout_record_time);
				if (layoutRecordTime.getVisibility() != View.VISIBLE) {
					layoutRecordTime.setVisibility(View.VISIBLE);
					Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
					layoutRecordTime.startAnimation(animation);
				}
				updateRecordOval(true);
				updateRecordTime(System.nanoTime());
			} else {
				String msg = getResources().getString(R.string.video_save_record_fail);
				RealViewToast.makeShow(getActivity(), msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Flips the dot's visibility every 750 ms while recording; the loop ends at the first tick
	 * after isRecording() turns false.
	 */
	void updateRecordOval(final boolean showOval) {

		final View recordOval = mView.findViewById(R.id.record_oval);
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

	/**
	 * Elapsed time uses System.nanoTime, so wall-clock changes do not affect it. Integer division
	 * truncates, e.g. 125.9 s gives 125, shown as minute 2 and second 5 through
	 * record_time_formatter. It refreshes every 500 ms while recording.
	 */
	void updateRecordTime(final long startTime) {

		final int seconds = (int) ((System.nanoTime() - startTime) / 1000000000);
		final int minute = seconds / 60;
		final int second = seconds % 60;

		final String recordTimeFormatter = getResources().getString(R.string.record_time_formatter);
		final String text = String.format(recordTimeFormatter, minute, second);

		final TextView recordDuration = (TextView) mView.findViewById(R.id.record_duration);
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

	// 拍照
	void onClickMenuSnapshot(final View anchor) {
		// One file per captured video; an empty list is treated as failure.
		final List<File> snapshotFiles = mVideoGridPagerView.snapshot(mAccount.getPictureDir());
		if (snapshotFiles.isEmpty()) {
			String msg = getResources().getString(R.string.video_save_snapshot_fail);
			RealViewToast.makeShow(getActivity(), msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
		} else {
			String msg = getResources().getString(R.string.video_save_snapshot_success);
			RealViewToast.makeShow(getActivity(), msg, R.drawable.result_success, Toast.LENGTH_SHORT);
			// The shutter sound plays only if loading returned a non-zero id.
			if (mSnapshotSoundId != 0) {
				mSoundPool.play(mSnapshotSoundId, 1, 1, 0, 0, 1);
			}

			// Flash effect: the current page fades out and back in over two short animation
			// durations while the grid background is black, and the button stays selected during
			// the flash.
			final GridVideoView gvv = mVideoGridPagerView.getCurrentPageView();
			if (gvv != null) {

				final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(gvv, "alpha", 1f, 0f);
				fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));

				final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(gvv, "alpha", 0f, 1f);
				fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));

				final AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playSequentially(fadeOut, fadeIn);

				animatorSet.addListener(new Animator.AnimatorListener() {
					// Captured at animation start so both end and cancel put the grid's earlier
					// background back.
					Drawable mBackgroundDrawable = null;

					@Override
					public void onAnimationStart(Animator animation) {
						anchor.setSelected(true);
						mBackgroundDrawable = mVideoGridPagerView.getBackground();
						mVideoGridPagerView.setBackgroundColor(Color.BLACK);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						anchor.setSelected(false);
						mVideoGridPagerView.setBackground(mBackgroundDrawable);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
						anchor.setSelected(false);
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

	/**
	 * Offers every device, each with no channel filter, in a channel picker that preselects the
	 * current page's first channel.
	 */
	void onClickMenuDevice() {
		List<DeviceChannel> deviceChannels = new ArrayList<DeviceChannel>();
		if (mDevices != null) {
			for (Device device : mDevices) {
				DeviceChannel dc = new DeviceChannel();
				dc.device = device;
				deviceChannels.add(dc);
			}
		}
		if (deviceChannels != null && !deviceChannels.isEmpty()) {
			Channel firstChannel = null;
			final List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
			if (!channels.isEmpty()) {
				firstChannel = channels.get(0);
			}
			final Channel currentChannel = firstChannel;

			final DeviceMenuWindow popupWindow = new DeviceMenuWindow(getActivity(), deviceChannels, currentChannel, false);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {

					// Acts only on OK with a channel that is a different object from the
					// preselected one. It shows that device's channels, moves to the channel's
					// page, refreshes the week marks, and saves device, channel and a grid size of
					// 1 in the config.
					if (popupWindow.mResultOk && popupWindow.mChannel != null && currentChannel != popupWindow.mChannel) {
						mVideoGridPagerView.setDeviceChannel(popupWindow.mDeviceChannel);
						final int pageIndex = mVideoGridPagerView.getPageOfChannel(popupWindow.mChannel);
						mVideoGridPagerView.setCurrentPage(pageIndex);
						mChannel = popupWindow.mChannel;
						final long[] weekDates = mWeekView.getCurrentWeekDates();
						signRecordOfWeekView(weekDates[0], weekDates[6]);
						mAccount.getConfig().setCurrentDevice(popupWindow.mDeviceChannel.device.getDeviceSn());
						mAccount.getConfig().setCurrentChannel(popupWindow.mChannel.getParentDevice(), popupWindow.mChannel.getIndex());
						mAccount.getConfig().setDeviceGridSize(popupWindow.mDeviceChannel.device.getDeviceSn(), 1);
					}
				}
			});
			popupWindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}

	/**
	 * Record-file search popup: two time pickers bound a search on the selected day, and tapping a
	 * result plays it.
	 */
	class SearchMenuWindow extends PopupWindow {
		private Context mContext;
		List<RecordFileInfo> mRecordFileInfos;

		public SearchMenuWindow(Context context) {
			super(context);
			mContext = context;
			mRecordFileInfos = new ArrayList<RecordFileInfo>();
			final View view = LayoutInflater.from(context).inflate(R.layout.item_playback_recordfile, null);
			setContentView(view);
			initView(view,mRecordFileInfos);

			// Full width and two thirds of the screen height; focusable with outside touch
			// enabled, and a transparent background, which PopupWindow relies on for outside-touch
			// dismissal.
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			final int height = dm.heightPixels;
			setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			setHeight(height * 2 / 3);
			setFocusable(true);
			setOutsideTouchable(true);
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			setAnimationStyle(R.style.bottom_menu_anim_style);
		}

		private void initView(final View view, final List<RecordFileInfo> recordFileInfos) {
			final TimePicker beginTimePicker = (TimePicker) view.findViewById(R.id.begin_time_picker);
			// Blocking descendant focus keeps the pickers' text fields from taking focus, so
			// values change by scrolling.
			beginTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			beginTimePicker.setIs24HourView(true);
			final TimePicker endTimePicker = (TimePicker) view.findViewById(R.id.end_time_picker);
			endTimePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			endTimePicker.setIs24HourView(true);
			final ListView recordFileView = (ListView) view.findViewById(R.id.recordfile_list_view);
			final TextView searchBtn = (TextView) view.findViewById(R.id.search_btn);
			final TextView recordNum = (TextView) view.findViewById(R.id.record_num);

			searchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mRecordFileInfos != null) {
						mRecordFileInfos.clear();
					}
					// The start is the selected day at the begin picker's hour and minute. The end
					// is the same day at the end picker's time, so an end earlier than the start
					// gives a reversed range as is. Calendar.set keeps milliseconds, from the
					// selected date for start and from now for end.
					final Calendar startTime = Calendar.getInstance();
					Date date = new Date(mWeekView.getSelectedDate());
					startTime.setTime(date);
					startTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), beginTimePicker.getCurrentHour(), beginTimePicker.getCurrentMinute(), 0);
					final Calendar endTime = Calendar.getInstance();
					endTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE), endTimePicker.getCurrentHour(), endTimePicker.getCurrentMinute(), 0);

					// The search result replaces the list.
					mRecordFileInfos = mChannel.findRecordFiles(startTime.getTimeInMillis(), endTime.getTimeInMillis(), true);
					String numStr = getResources().getString(R.string.record_num);
					recordNum.setText(String.format(numStr, mRecordFileInfos.size()));

					// A new adapter is built for every search around the returned list; mChannel
					// must be non-null before this runs.
					RecordListAdapter recordListAdapter = new RecordListAdapter(mContext, mRecordFileInfos);
					recordFileView.setAdapter(recordListAdapter);
				}
			});
		}


		/**
		 * Caches a row's two text views in the row's tag so recycled rows skip findViewById.
		 */
		class ViewHolder {
			TextView mRecordText;
			TextView mChannelIndex;
		}
		/**
		 * Shows the list it was given, with no copy; a null list gives zero rows, and every item
		 * id is 0.
		 */
		class RecordListAdapter extends BaseAdapter {
			private Context mContext;
			private List<RecordFileInfo> mRecordFileInfos;

			public RecordListAdapter(Context context, List<RecordFileInfo> infos) {
				this.mContext = context;
				this.mRecordFileInfos = infos;
			}

			@Override
			public int getCount() {
				return mRecordFileInfos != null ? mRecordFileInfos.size() : 0;
			}

			@Override
			public Object getItem(int position) {
				return mRecordFileInfos != null ? mRecordFileInfos.get(position) : null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder;
				LayoutInflater inflater = LayoutInflater.from(mContext);
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = inflater.inflate(R.layout.item_record_file, null);
					viewHolder.mRecordText = (TextView) convertView.findViewById(R.id.record_title);
					viewHolder.mChannelIndex = (TextView) convertView.findViewById(R.id.channel_index);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				// Row text is start and stop time as HH:mm:ss-HH:mm:ss.
				final RecordFileInfo recordFileInfo = mRecordFileInfos.get(position);
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

				Date startDate = new Date(recordFileInfo.startTime);
				String dateString = formatter.format(startDate);

				Date endDate = new Date(recordFileInfo.stopTime);
				String endDateString = formatter.format(endDate);

				viewHolder.mRecordText.setText(dateString + "-" + endDateString);

				String channelStr = "CH";
				// Every row is labelled with mChannel as a 1-based, two-digit number: index 0
				// gives CH01 and index 11 gives CH12.
				int channelIndex = mChannel.getIndex() + 1;
				if (channelIndex < 10) {
					channelStr += "0" + channelIndex;
				} else {
					channelStr += channelIndex;
				}
				viewHolder.mChannelIndex.setText(channelStr);
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Playing a row starts at the record's start time at 1x, resets the speed
						// buttons and closes the search window.
						mVideoSpeed = 1.0f;
						mVideoGridPagerView.setSpeed(mVideoSpeed);
						mVideoGridPagerView.startVideo(recordFileInfo.startTime);

						View playBtn = mView.findViewById(R.id.btn_play_video);
						playBtn.setSelected(mVideoGridPagerView.isPlaying());
						speedNormalBtn.setSelected(true);
						speedDoubleBtn.setSelected(false);
						speedFourBtn.setSelected(false);

						SearchMenuWindow.this.dismiss();

					}
				});
				return convertView;
			}
		}
	}

	private class UpdateUIBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// isAdded() keeps a late broadcast from touching views after the fragment is detached.
			if (isAdded()) {
				showAlarmOval();
			}
		}
	}

	/**
	 * Runs on the Timer thread, so its work is posted to the grid's UI thread. There it restarts
	 * at 1x only if nothing is playing, and in either case makes the week strip follow the axis
	 * day.
	 */
	class OnPlayBack extends TimerTask {
		@Override
		public void run() {
			mVideoGridPagerView.post(new Runnable() {
				@Override
				public void run() {
					final TimeAxisView timeAxisView = (TimeAxisView) mView.findViewById(R.id.time_axis_view);
					final View playBtn = mView.findViewById(R.id.btn_play_video);

					if (!mVideoGridPagerView.isPlaying()) {
						mVideoSpeed = 1.0f;
						mVideoGridPagerView.setSpeed(mVideoSpeed);
						mVideoGridPagerView.startVideo(timeAxisView.getVideoTime());
						playBtn.setSelected(mVideoGridPagerView.isPlaying());
						speedNormalBtn.setSelected(true);
						speedDoubleBtn.setSelected(false);
						speedFourBtn.setSelected(false);
					}
					mWeekView.setSelectedDate(timeAxisView.getVideoTime(), false);
					mWeekView.scrollToDate(timeAxisView.getVideoTime());
				}
			});
		}
	}
}
