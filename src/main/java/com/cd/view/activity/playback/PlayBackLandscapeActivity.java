/*
 * Shows recorded video from a device's channels full screen in landscape, with a week strip for
 * picking the day, a time axis for the time of day, speed buttons, side menus and a search panel
 * for record files. The playback instant is built from two parts: the day selected in the week
 * strip and the hour, minute and second on the axis. Dragging the axis stops playback, and a
 * one-shot Timer task restarts it about 500 ms after the drag ends. Menus hide themselves through
 * a periodic task that checks a nanoTime deadline, which each showMenuView call pushes forward.
 * Leaving by back or by turning to portrait puts time, play state, speed and channel into the
 * result intent and the account config.
 */
package com.cd.view.activity.playback;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.cd.view.activity.BaseActivity;
import com.cd.view.activity.video.VideoIntent;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.cd.view.manager.device.DeviceChannel;
import com.cd.view.manager.device.RecordFileInfo;
import com.cd.view.util.ScreenOrientation;
import com.cd.view.widget.GesturePlaySurfaceView;
import com.cd.view.widget.GridVideoView;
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
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/*
 * 视频回放界面 【横屏】
 */
public class PlayBackLandscapeActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Each flag is a distinct single bit, so callers combine flags with | and showMenuView and
	 * hideMenuView test them with &. VIDEO_MENU covers the top, bottom and right menus, and
	 * VIDEO_LOCK covers the lock button.
	 */
	final static int MENU_FLAG_NONE = 0x00;
    final static int MENU_FLAG_VIDEO_MENU = 0x01;
    final static int MENU_FLAG_VIDEO_CHANNEL_MENU = 0x04;
    final static int MENU_FLAG_VIDEO_WEEK_VIEW = 0x02;
    final static int MENU_FLAG_VIDEO_LOCK = 0x10;
    /**
     * This 500 ms delay is used twice: the week strip waits this long after a date change before
     * moving the axis, and OnPlayBack runs this long after an axis drag ends.
     */
    static final long ACTION_TIME = 500;
    /**
     * OnHideMenu runs every 2000 ms. A deadline that passes between two runs is caught by the next
     * run, so menus vanish between 9 and about 11 seconds after the last show.
     */
    static final int HIDE_MENU_PERIOD = 2000;
    /**
     * The delay is kept in nanoseconds (9,000,000,000) because showMenuView adds it to
     * System.nanoTime().
     */
    static final long HIDE_MENU_DELAY_TIME = TimeUnit.SECONDS.toNanos(9);
    static final int PLAY_BACK_PERIOD = 500;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_playback_landscape);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    // If the intent has no start time, playback starts at the current moment.
	    mStartTime = getIntent().getLongExtra("playback_time", System.currentTimeMillis());
	    
	    initData();

	    initView();
	    
	    // load returns a nonzero id once the sound is queued. onClickMenuSnapshot plays the sound
	    // only when the id is nonzero.
	    mSnapshotSoundId = mSoundPool.load(this, R.raw.snapshot, 1);
	    
	    initVideo();
	    
	    initMenuVideoTop();
	    
	    // Turning the device to either portrait orientation acts like back. That sets the result
	    // and leaves, unless the screen is locked, because onBackPressed ignores back while
	    // locked.
	    mScreenOrientation = new ScreenOrientation(this);
	    mScreenOrientation.setScreenOrientationListener(new ScreenOrientation.OnScreenOrientationListener() {
	        @Override
	        public void onScreenOrientation(int screenOrientation) {
	            switch (screenOrientation) {
	                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
	                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
	                    onBackPressed();
	                    break;
	            }
	        }
	    });
	        
	}
	

	/**
	 * Picks the device and channel to play from the account config, using the serial and channel
	 * index that were last stored there. mChannel may be null. signRecordOfWeekView checks for
	 * that before querying.
	 */
	private void initData() {
		// Both extras fall back to defaults: not playing, and speed 1.0. initVideo maps exactly
		// 1.0 to the normal button, exactly 2.0 to double, and any other value to four.
		mIsPlaying = getIntent().getBooleanExtra("isplay", false);
		mVideoSpeed = getIntent().getFloatExtra("playback_speed", 1.0f);
		mDevices = mAccount.getMyDevices();
		mDeviceChannel = new DeviceChannel();
        String deviceSn = mAccount.getConfig().getCurrentDevice();
        mDeviceChannel.device = mAccount.findDeviceBySn(deviceSn);
        int channelIndex = mAccount.getConfig().getCurrentChannel(mDeviceChannel.device);
        mChannel = mDeviceChannel.device.getChannel(channelIndex);
        // The zero channel, last shown in live view, has no recordings: channel 0 is played.
        if (mChannel != null && mChannel.isZeroChannel()) {
            mChannel = mDeviceChannel.device.getChannel(0);
        }
	}

	/**
	 * Builds the pager and the bottom and right menus. initVideo reads the speed buttons and the
	 * time axis created here, so this must run first.
	 */
	private void initView() {
	    initVideoGridPagerView();
	    initMenuVideoBottom();
	    initMenuVideoRight();
	}
	
	/**
	 * All five buttons route to this activity's onClick switch.
	 */
	private void initMenuVideoRight() {
		findViewById(R.id.capture_menu).setOnClickListener(this);
		findViewById(R.id.record_menu).setOnClickListener(this);
		findViewById(R.id.mute_menu).setOnClickListener(this);
		findViewById(R.id.btn_lock).setOnClickListener(this);
		findViewById(R.id.search_menu).setOnClickListener(this);
	}
	
	private void initVideo() {
		// The pager is first given null and then the device channel. It then turns to the page
		// that holds mChannel.
		mVideoGridPagerView.setDeviceChannel(null);
        mVideoGridPagerView.setDeviceChannel(mDeviceChannel);
        int pageIndex = mVideoGridPagerView.getPageOfChannel(mChannel);
        mVideoGridPagerView.setCurrentPage(pageIndex);
        
        // The floats are compared exactly. A speed of 4.0f or 0.5f both select the four-times
        // button.
        if (mVideoSpeed == 1.0f) {
        	speedNormalBtn.setSelected(true);
			speedDoubleBtn.setSelected(false);      		
			speedFourBtn.setSelected(false);
        } else if (mVideoSpeed == 2.0f) {
        	speedNormalBtn.setSelected(false);
			speedDoubleBtn.setSelected(true);      		
			speedFourBtn.setSelected(false);
        } else {
        	speedNormalBtn.setSelected(false);
			speedDoubleBtn.setSelected(false);      		
			speedFourBtn.setSelected(true);
        }
        mVideoGridPagerView.setSpeed(mVideoSpeed);
        // Playback is restarted at the axis time only if the pager already reports playing after
        // the channel was set.
        if (mVideoGridPagerView.isPlaying()) {
        	mVideoGridPagerView.startVideo(mTimeAxisView.getVideoTime());
        }
	}
	
	
	/**
	 * Sets up the pager for playback: no automatic preview, stretch to fill, sound on, video
	 * gestures on. Page-swipe gestures stay off until unlock turns them on.
	 */
	private void initVideoGridPagerView() {
	    mVideoGridPagerView = (VideoGridPagerView) findViewById(R.id.video_grid_pager_view);
	    mVideoGridPagerView.setPageMargin(new ColorDrawable(Color.BLACK), getResources().getDimensionPixelSize(R.dimen.padding_huge));
	    mVideoGridPagerView.setVideoViewMargin(
	            getResources().getDimensionPixelSize(R.dimen.padding_line),
	            getResources().getDimensionPixelSize(R.dimen.padding_line));
	    mVideoGridPagerView.setAutoPlayPreviewVideo(false);
	    mVideoGridPagerView.setScaleType(GesturePlaySurfaceView.GestureScaleType.FIT_XY);
	    mVideoGridPagerView.setSound(true);
	    mVideoGridPagerView.setVideoGesture(true);
	    mVideoGridPagerView.setScrollGesture(false);
	    mVideoGridPagerView.setOnVideoGridPageChangeListener(new VideoGridPagerView.OnVideoGridPageChangeListener() {
	        @Override
	        public void onPageChanged(GridVideoView gvv, int pageIndex, List<Channel> channelList) {
	            if (channelList != null && channelList.size() > 0) {
	                Channel channel = channelList.get(0);
	                mTimeAxisView.setChannel(channel);
	                mAccount.getConfig().setCurrentChannel(channel.getParentDevice(), channel.getIndex());
	            }
	            View menuPlayPause = findViewById(R.id.btn_play_video);
	            menuPlayPause.setSelected(mVideoGridPagerView.isPlaying());
	        }

	        @Override
	        public void onGridSizeChanged(int rowCount, int columnCount) {
	        }

	        @Override
	        public void onCurrentDeviceChanged(Device currentDevice, Device lastDevice) {
	            if (currentDevice != null) {
	                mAccount.getConfig().setCurrentDevice(currentDevice.getDeviceSn());
	            }
	        }
	    });
	    
	    mVideoGridPagerView.setOnItemClickListener(new VideoGridPagerView.OnItemClickListener() {
	        @Override
	        public void onItemClick(GridVideoView gvv, int pageIndex, Channel channel) {
	        	if (mLockFlag) {
	        		View lockBtn = findViewById(R.id.btn_lock);
	        		if (lockBtn.isShown()) {
	        			hideMenuView(MENU_FLAG_VIDEO_LOCK);
	        		} else {
	        			showMenuView(MENU_FLAG_VIDEO_LOCK);
	        		}
	        	} else {
	        		View menuVideoTop = findViewById(R.id.top_menu);
	        		if (menuVideoTop.isShown()) {
	        			hideMenuView(MENU_FLAG_VIDEO_MENU | MENU_FLAG_VIDEO_LOCK);
	        		} else {
	        			showMenuView(MENU_FLAG_VIDEO_MENU | MENU_FLAG_VIDEO_LOCK);
	        		}
	        	}
	        }
	    });
	}
	
	/**
	 * Every call pushes the hide deadline to now plus 9 s, even when nothing becomes visible.
	 * Repeated calls therefore keep the menus up.
	 */
	private void showMenuView(int flag) {
        mHideMenuTime = System.nanoTime() + HIDE_MENU_DELAY_TIME;

        if ((flag & MENU_FLAG_VIDEO_MENU) != 0) {
            hideMenuView(MENU_FLAG_VIDEO_CHANNEL_MENU);
            
            View menuVideoTop = findViewById(R.id.top_menu);
            View menuVideoBottom = findViewById(R.id.bottom_menu);
            // The isShown check stops a slide-in from replaying on a menu that is already showing.
            // The bottom menu follows the top menu's state and is not checked on its own.
            if (!menuVideoTop.isShown()) {
            	menuVideoTop.setVisibility(View.VISIBLE);
            	menuVideoBottom.setVisibility(View.VISIBLE);
                Animation animationTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
                Animation animationBottom = AnimationUtils.loadAnimation(this, R.anim.slide_in_bottom);
                
                menuVideoTop.startAnimation(animationTop);
                menuVideoBottom.startAnimation(animationBottom);
            }
            
            View menuRight = findViewById(R.id.menu_right);
            if (!menuRight.isShown()) {
            	menuRight.setVisibility(View.VISIBLE);
            	Animation animationRight = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
            	
            	menuRight.startAnimation(animationRight);
            }
            
        }
		
        if ((flag & MENU_FLAG_VIDEO_LOCK) != 0) {
            View lockBtn = findViewById(R.id.btn_lock);
            if (!lockBtn.isShown()) {
            	lockBtn.setVisibility(View.VISIBLE);
            	Animation animationLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            	
            	lockBtn.startAnimation(animationLeft);
            }
        }
        
    }
	
	/**
	 * Hides the flagged menus with slide-out animations, each guarded by isShown so hidden views
	 * are left alone. The hide deadline is not touched; the next showMenuView resets it.
	 */
	private void hideMenuView(int flag) {
        if ((flag & MENU_FLAG_VIDEO_MENU) !=0) {
			View menuVideoTop = findViewById(R.id.top_menu);
            View menuVideoBottom = findViewById(R.id.bottom_menu);
            if (menuVideoTop.isShown()) {
				menuVideoTop.setVisibility(View.GONE);
				menuVideoBottom.setVisibility(View.GONE);
				
	            Animation animationTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
	            Animation animationBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
	            
	            menuVideoTop.startAnimation(animationTop);
	            menuVideoBottom.startAnimation(animationBottom);

            }
            
			View menuRight = findViewById(R.id.menu_right);
            if (menuRight.isShown()) {
            	menuRight.setVisibility(View.GONE);
            	Animation animationRight = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
                
                menuRight.startAnimation(animationRight);
            }
            
        }
        
        if ((flag & MENU_FLAG_VIDEO_LOCK) != 0) {
        	View lockBtn = findViewById(R.id.btn_lock);
            if (lockBtn.isShown()) {
            	lockBtn.setVisibility(View.GONE);
            	Animation animationLeft = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
                
                lockBtn.startAnimation(animationLeft);
            }
        }
    }
	
	/**
	 * One stream on the music channel is enough for the single snapshot click sound. onDestroy
	 * releases the pool.
	 */
	final SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
	/**
	 * 0 means no sound loaded. onCreate sets the real id.
	 */
	int mSnapshotSoundId = 0;
	
	long					 mStartTime;
    /**
     * Handle to the periodic OnHideMenu task. onResume schedules it only when this is null, and
     * onPause cancels it and resets it to null.
     */
    ScheduledFuture<?>       mHideMenuFuture;
    PlaybackWeekView         mWeekView;
    VideoGridPagerView		 mVideoGridPagerView;
    ScreenOrientation        mScreenOrientation;
    TimeAxisView			 mTimeAxisView;
    List<Device>             mDevices;
    DeviceChannel            mDeviceChannel;
    Channel                  mChannel;

    TextView	mMouthText;
    View        mPreviousMonthBtn;
    View        mNextMonthBtn;
    /**
     * First day of the week last reported by onWeekChanged. A new record query runs only when this
     * value changes.
     */
    long        mWeekDate;
    
    /**
     * The English locale keeps Latin digits in the time shown under the axis, whatever the device
     * language.
     */
    final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    int     mMenuFlag = MENU_FLAG_NONE;
    boolean mLockFlag;
    /**
     * nanoTime deadline for hiding the menus. It stays 0 until the first showMenuView, which
     * onResume calls before it schedules OnHideMenu.
     */
    long    mHideMenuTime = 0;
    /**
     * Copy of the last successful, non-empty record-day flags from signRecordOfWeekView.
     */
    List<Boolean> mIsHaveRecords = new ArrayList<Boolean>();
    boolean				isChangePage;
    View				speedNormalBtn;
    View				speedDoubleBtn;
    View				speedFourBtn;
    
    /**
     * Whether playback should run. onWeekChanged restarts video when this is true, the play button
     * keeps it in step with the pager, and a channel change clears it.
     */
    boolean					mIsPlaying;
    /**
     * A cancelled Timer cannot schedule again. For that reason it is set to null after cancel, and
     * onEndGrag creates a new one when needed.
     */
    Timer 					mPlayBackTimer = new Timer();
    /**
     * Current playback speed: 1, PLAY_SPEED_FAST or PLAY_SPEED_VERY_FAST, as chosen by the speed
     * buttons.
     */
    float					mVideoSpeed = 1;
    
    static final float 	PLAY_SPEED_FAST = 2f;
    static final float  PLAY_SPEED_VERY_FAST = 4f;
    
    /**
     * Wires the top menu: back, month arrows and the week strip. Next-month starts disabled, so
     * the start week is treated as the latest that can be reached.
     */
    private void initMenuVideoTop() {
    	findViewById(R.id.title_left).setOnClickListener(this);
        mPreviousMonthBtn = findViewById(R.id.month_previous);
        mPreviousMonthBtn.setOnClickListener(this);
        mNextMonthBtn = findViewById(R.id.month_next);
        mNextMonthBtn.setOnClickListener(this);
        mNextMonthBtn.setEnabled(false);
        mNextMonthBtn.setSelected(true);
        mWeekView = (PlaybackWeekView) findViewById(R.id.playback_week_view);
        mMouthText = (TextView) findViewById(R.id.month_text);
		// Zero-padded "yyyy-MM" strings sort in calendar order, so month 09 compares below 10.
		// onWeekChanged relies on this for its string comparisons against the strip's limits.
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM");
		mWeekView.setSelectedDate(mStartTime, true);
		mWeekView.scrollToDate(mStartTime);
		mWeekView.setOnDateChangeListener(new PlaybackWeekView.OnDateChangeListener() {
			@Override
			public void onSelectedDateChanged(final long date) {
				
	    		mVideoGridPagerView.stopVideo();
	    		findViewById(R.id.btn_play_video).setSelected(false);
	        	mVideoGridPagerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						TimeAxisView timeAxisView = (TimeAxisView) findViewById(R.id.time_axis_view);
						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(date);
    				
						int year = calendar.get(Calendar.YEAR);
						int month = calendar.get(Calendar.MONTH);
						int day = calendar.get(Calendar.DATE);
    				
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
	        	
	        	// Showing the menus also restarts the 9 s hide countdown after a date pick.
	        	showMenuView(MENU_FLAG_VIDEO_MENU | MENU_FLAG_VIDEO_LOCK);
			}
			@Override
			public void onWeekChanged(long[] date) {
				
				Calendar ca = Calendar.getInstance();
        		ca.setTimeInMillis(date[0]);
        		mMouthText.setText(format.format(ca.getTime()));
        		String changedMinDate = format.format(date[0]);
        		String changedMaxDate = format.format(date[6]);
        		String minDate = format.format(mWeekView.getMinTime());
        		String maxDate = format.format(mWeekView.getMaxTime());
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
        		
        		// Record marks are queried only when the week really changed. A repeated report
        		// for the same week skips the dialog and the query.
        		if (mWeekDate != date[0]) {
        			signRecordOfWeekView(date[0], date[6]);
        		}

        		mWeekDate = date[0];
        		
        		// If playback was wanted, it restarts at the axis time after a week change.
        		if (mIsPlaying) {
    				mVideoGridPagerView.startVideo(mTimeAxisView.getVideoTime());
    			}
        		View playBtn = findViewById(R.id.btn_play_video);
        		playBtn.setSelected(mVideoGridPagerView.isPlaying());
			}
		});
		mMouthText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the month label scrolls the strip back to the selected day.
				Calendar date = Calendar.getInstance();
				date.setTimeInMillis(mWeekView.getSelectedDate());
				mWeekView.scrollToDate(date.getTimeInMillis());
			}
		});
		
		findViewById(R.id.time_back).setOnClickListener(this);
    }
    
    /**
     * Wires the bottom menu: speed buttons, channel menu, time axis and play button. The axis
     * starts at mStartTime, with a scale read from the account config.
     */
    private void initMenuVideoBottom() {
    	
    	speedNormalBtn = findViewById(R.id.btn_play_speed_normal);
    	speedDoubleBtn = findViewById(R.id.btn_play_speed_double);
    	speedFourBtn = findViewById(R.id.btn_play_speed_four);
    	
    	findViewById(R.id.channel_menu).setOnClickListener(this);
    	
    	mTimeAxisView = (TimeAxisView) findViewById(R.id.time_axis_view);
    	mTimeAxisView.setVideoTime(mStartTime);
    	mTimeAxisView.setTimeAxisScale(mAccount.getConfig().getTimeAxisScale(0));
    	
    	mTimeAxisView.setTimeAxisListener(new TimeAxisView.TimeAxisListener() {
			@Override
			public void onUpdateVideoTime(TimeAxisView v, long timeInMillis) {
				Calendar time = Calendar.getInstance();
				time.setTimeInMillis(timeInMillis);
				TextView timeText = (TextView) findViewById(R.id.video_playing_time);
				String newText = mSimpleDateFormat.format(time.getTime());
				if (!newText.contentEquals(timeText.getText())) {
					timeText.setText(newText);
				}
			}

			@Override
			public void onBeginDrag(TimeAxisView v) {
				if (mVideoGridPagerView.isPlaying()) {
					mVideoGridPagerView.stopVideo();
			    }
				View playBtn = findViewById(R.id.btn_play_video);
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
				mPlayBackTimer.schedule(new OnPlayBack(), ACTION_TIME);
			}
		});
    	TextView videoTime = ((TextView) findViewById(R.id.video_playing_time));
    	videoTime.setText(mSimpleDateFormat.format(mTimeAxisView.getVideoTime()));
    	final View playBtn = findViewById(R.id.btn_play_video);
    	playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoGridPagerView.isPlaying()) {
                    mVideoGridPagerView.stopVideo();
                } else {
                    mVideoGridPagerView.setSpeed(mVideoSpeed);
                    mVideoGridPagerView.startVideo(mTimeAxisView.getVideoTime());
                }
                playBtn.setSelected(mVideoGridPagerView.isPlaying());
                mIsPlaying = mVideoGridPagerView.isPlaying();
                mWeekView.setSelectedDate(mTimeAxisView.getVideoTime(), false);
				mWeekView.scrollToDate(mTimeAxisView.getVideoTime());
                
                
            }
        });
    	
    	// The three speed handlers work the same way. Tapping the button that is already selected
    	// does nothing. Otherwise the new speed is stored, the buttons are reselected, and
    	// playback restarts at the axis time only if the pager is playing; a stopped pager picks
    	// up the speed on its next start.
    	speedNormalBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!speedNormalBtn.isSelected()) {
					mVideoSpeed = 1;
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
    
    
    /**
     * Asks mChannel which days between beginTime and endTime have recordings and marks them on the
     * week strip. A progress dialog stays up until the callback answers. If there is no channel,
     * the dialog is closed at once.
     */
    private void signRecordOfWeekView(long beginTime, long endTime) {
    	final PromptDialog dlg = PromptDialog.show(this, R.string.device_playback_query, false);
    	if (mChannel != null) {
    		mChannel.findRecordDate(beginTime, endTime, new Channel.FindRecordDateCallBack() {
				@Override
				public void OnFindRecordDateCallBack(final int error, final List<Boolean> isHaveRecordDates) {
					// The list comes from the channel's callback and is handled on the UI thread
					// by posting to the pager. Every answer closes the dialog; on an error or an
					// empty result, the old marks stay as they are.
					mVideoGridPagerView.post(new Runnable() {
						@Override
						public void run() {
							dlg.dismiss();
							if (error == 0 && isHaveRecordDates != null && isHaveRecordDates.size()>0) {
								mIsHaveRecords.clear();
								mIsHaveRecords.addAll(isHaveRecordDates);
            		         
								mWeekView.setRecordIdentification(isHaveRecordDates);
							}
						}
					});
				}
    		});
    	} else {
    		dlg.dismiss();
    	}
    }
    
    @Override
    protected void onPause() {
        super.onPause();

        mScreenOrientation.disable();

        mVideoGridPagerView.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mHideMenuFuture != null) {
            mHideMenuFuture.cancel(false);
            mHideMenuFuture = null;
        }
        
        if (mPlayBackTimer != null) {
			mPlayBackTimer.cancel();
			mPlayBackTimer = null;
		}
    }

    @Override
    protected void onResume() {
        super.onResume();

        mScreenOrientation.enable();

        mVideoGridPagerView.onResume();

        View playBtn = findViewById(R.id.btn_play_video);

    	playBtn.setSelected(mVideoGridPagerView.isPlaying());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mLockFlag) {
        	View lockBtn = findViewById(R.id.btn_lock);
        	if (lockBtn.isShown()) {
        		hideMenuView(MENU_FLAG_VIDEO_LOCK);
        	} else {
        		showMenuView(MENU_FLAG_VIDEO_LOCK);
        	}
        } else {
        	View menuVideoTop = findViewById(R.id.top_menu);
        	if (menuVideoTop.isShown()) {
        		hideMenuView(MENU_FLAG_VIDEO_MENU | MENU_FLAG_VIDEO_LOCK);
        	} else {
        		showMenuView(MENU_FLAG_VIDEO_MENU | MENU_FLAG_VIDEO_LOCK);
        	}
        }
        
        if (mHideMenuFuture == null) {
            // The shared pool runs OnHideMenu on a background thread, which is why OnHideMenu
            // switches to the UI thread before touching views.
            mHideMenuFuture = Account.getTimerPool().scheduleWithFixedDelay(new OnHideMenu(), 0, HIDE_MENU_PERIOD, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs on the pool thread every HIDE_MENU_PERIOD ms. Once the deadline has passed, it hides
     * every menu on the UI thread. For example, with a show at time 0, the deadline is 9 s, and
     * the runs at 0, 2, 4, 6 and 8 s do nothing; the run at 10 s hides. Later runs repeat the
     * hide, which has no effect because hideMenuView checks isShown.
     */
    class OnHideMenu implements Runnable {
        @Override
        public void run() {
            if (mHideMenuTime < System.nanoTime()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideMenuView(MENU_FLAG_VIDEO_MENU | MENU_FLAG_VIDEO_CHANNEL_MENU | MENU_FLAG_VIDEO_LOCK | MENU_FLAG_VIDEO_WEEK_VIEW);
                    }
                });
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mSoundPool.release();
    }

    @Override
    public void onBackPressed() {
        if (!mLockFlag) {
            onSetResultIntent();
            super.onBackPressed();
        }
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_left:
			onBackPressed();
			break;
        case R.id.month_previous:
            // Moves the strip one month back from the first day of the shown week. Next-month is
            // enabled, because going back always leaves a later month to return to.
            Calendar date = Calendar.getInstance();
            date.setTimeInMillis(mWeekView.getCurrentWeekDates()[0]);
            date.add(Calendar.MONTH, -1);
            mWeekView.scrollToDate(date.getTimeInMillis());
            mNextMonthBtn.setEnabled(true);
            mNextMonthBtn.setSelected(false);
            break;
        case R.id.month_next:
            // Moves the strip one month forward from the first day of the shown week and enables
            // previous-month. onWeekChanged then sets both arrows again from the strip's limits.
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
        	
        	// 5 * 60 * 1000 is 300,000 ms, so this jumps to five minutes before now. The week
        	// strip and the axis both move there.
        	long nowTime = System.currentTimeMillis() - 5 * 60 * 1000;
        	
        	mWeekView.scrollToDate(nowTime);
        	mWeekView.setSelectedDate(nowTime, true);
        	
        	mTimeAxisView.setVideoTime(nowTime);

        	View playBtn = findViewById(R.id.btn_play_video);
        	playBtn.setSelected(mVideoGridPagerView.isPlaying());
        	
    		Toast.makeText(this, getResources().getString(R.string.playback_go_back_time), Toast.LENGTH_SHORT).show();
        	
    		// Playback starts again only when the pager reports not playing. It always restarts at
    		// normal speed, and the speed buttons are reset to match.
    		if (!mVideoGridPagerView.isPlaying()) {
    			mVideoSpeed = 1;
    			mVideoGridPagerView.setSpeed(mVideoSpeed);
    			mVideoGridPagerView.startVideo(mTimeAxisView.getVideoTime());
            	playBtn.setSelected(mVideoGridPagerView.isPlaying());
            	
				speedNormalBtn.setSelected(true);
				speedDoubleBtn.setSelected(false);      		
				speedFourBtn.setSelected(false);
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
        	View muteBtn = findViewById(R.id.mute_menu);
        	// The mute button's selected state means the sound is off. Each press flips the
        	// pager's sound and shows a toast for the new state.
        	if (mVideoGridPagerView.getSound()) {
        		mVideoGridPagerView.setSound(false);
        		muteBtn.setSelected(true);
        		RealViewToast.makeShow(this, getResources().getString(R.string.playback_sound_off), R.drawable.result_failed, Toast.LENGTH_SHORT);
        	} else {
        		mVideoGridPagerView.setSound(true);
        		muteBtn.setSelected(false);
        		RealViewToast.makeShow(this, getResources().getString(R.string.playback_sound_on), R.drawable.result_success, Toast.LENGTH_SHORT);
        	}
			break;
        case R.id.btn_lock:
        	if (mLockFlag)  {
        		onClickMenuUnlock();
        	} else {
        		onClickMenuLock();
        	}
        	break;
		case R.id.search_menu:
			onClickMenuSearch();
		default:
			break;
		}
		
	}
	
	/**
	 * Hides the main menus while the search panel slides in from the right. The panel's dismiss
	 * listener brings them back.
	 */
	private void onClickMenuSearch() {
		hideMenuView(MENU_FLAG_VIDEO_MENU);
		SearchMenuWindow searchMenuWindow = new SearchMenuWindow(this);
		searchMenuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				showMenuView(MENU_FLAG_VIDEO_MENU);
			}
		});
		searchMenuWindow.showAtLocation(getWindow().getDecorView(), Gravity.RIGHT, 0, 0);
	}
	
	/**
     * 锁屏
     */
	void onClickMenuLock() {
    	// Locking turns off all pager gestures and hides the menus and lock button. After that, a
    	// video tap toggles only the lock button, and back does nothing.
    	mLockFlag = true;
    	View menuLock = findViewById(R.id.btn_lock);
    	menuLock.setSelected(true);
    	mVideoGridPagerView.setVideoGesture(false);
    	mVideoGridPagerView.setGridGesture(false);
    	mVideoGridPagerView.setScrollGesture(false);

        hideMenuView(MENU_FLAG_VIDEO_MENU | MENU_FLAG_VIDEO_LOCK);
    }
    
    /**
     * 解锁
     */
    void onClickMenuUnlock() {
        // Unlocking turns video and page-swipe gestures back on and shows the menus with the lock
        // button.
        mLockFlag = false;
        View menuUnlock = findViewById(R.id.btn_lock);
        menuUnlock.setSelected(false);
        mVideoGridPagerView.setVideoGesture(true);
        mVideoGridPagerView.setScrollGesture(true);

        showMenuView(MENU_FLAG_VIDEO_MENU | MENU_FLAG_VIDEO_LOCK);
    }
    
    void onClickMenuSnapshot(final View anchor) {
    	// Takes one snapshot into the account's picture folder. An empty list counts as failure.
    	// On success, a toast, the click sound and a short fade out and back in of the current
    	// page follow, with a black background behind the page during the fade.
    	List<File> snapshotFiles = mVideoGridPagerView.snapshot(mAccount.getPictureDir());
    	if (snapshotFiles.isEmpty()) {
    		String msg = getResources().getString(R.string.video_save_snapshot_fail);
    		RealViewToast.makeShow(this, msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
    	} else {
    		String msg = getResources().getString(R.string.video_save_snapshot_success);
	    	RealViewToast.makeShow(this, msg, R.drawable.result_success, Toast.LENGTH_SHORT);
    		if (mSnapshotSoundId != 0) {
				mSoundPool.play(mSnapshotSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
			}

			final GridVideoView gvv = mVideoGridPagerView.getCurrentPageView();
			if (gvv != null) {
				ObjectAnimator fadeOut = ObjectAnimator.ofFloat(gvv, "alpha", 1f, 0f);
				fadeOut.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
				ObjectAnimator fadeIn = ObjectAnimator.ofFloat(gvv, "alpha", 0f, 1f);
				fadeIn.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
				
				AnimatorSet animatorSet = new AnimatorSet();
				animatorSet.playSequentially(fadeOut, fadeIn);
				animatorSet.addListener(new Animator.AnimatorListener() {
					
					// Holds the pager background saved at the start, so that both end and cancel
					// can restore it.
					Drawable mBackgroundDrawable = null;

					@Override
					public void onAnimationStart(Animator animation) {
						anchor.setSelected(true);
						mBackgroundDrawable = mVideoGridPagerView.getBackground();
						mVideoGridPagerView.setBackgroundColor(Color.BLACK);
					}
					@Override
					public void onAnimationRepeat(Animator animation) {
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
				});
				animatorSet.start();
				
			}
    	}
    }

    /**
     * 获取当前的回放时间
     */
    long getPlayTime() {
    	// Builds the play time from the day selected in the week strip and the hour, minute and
    	// second on the axis. For example, day D with the axis at 09:05:30 gives D 09:05:30.
    	// Unlike the date-change handler, no clamp to now is applied.
    	long time = mWeekView.getSelectedDate();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        
        int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		
		calendar.setTimeInMillis(mTimeAxisView.getVideoTime());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int seconds = calendar.get(Calendar.SECOND);
		calendar.set(year, month, day, hour, minute, seconds);
		
        return calendar.getTimeInMillis();
    }
    
    /**
     * 频道选择
     **/
    void onClickMenuDevice() {
        // Each device is wrapped in a DeviceChannel with only the device set. If there are no
        // devices, the list stays empty and no menu opens.
        List<DeviceChannel> deviceChannels = new ArrayList<DeviceChannel>();
        if (mDevices != null) {
            for (Device device : mDevices) {
                DeviceChannel dc = new DeviceChannel();
                dc.device = device;
                deviceChannels.add(dc);
            }
        }
        
        if (deviceChannels != null && !deviceChannels.isEmpty()) {
        	hideMenuView(MENU_FLAG_VIDEO_MENU);
            Channel firstChannel = null;
            // The popup is told which channel is current: the first channel on the current page,
            // or null if the page has none.
            List<Channel> channels = mVideoGridPagerView.getCurrentPageChannels();
            if (!channels.isEmpty()) {
                firstChannel = channels.get(0);
            }
            final Channel currentChannel = firstChannel;

            final DeviceMenuWindow popupWindow = new DeviceMenuWindow(this, deviceChannels, currentChannel, true);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The check compares object identity. Choosing the same channel object changes
                    // nothing, while a different channel switches the pager, stores device and
                    // channel in the config, and resets playing state and speed to 1.
                    if (popupWindow.mResultOk && popupWindow.mChannel != null
                            && !(currentChannel == popupWindow.mChannel)) {
                    	mVideoGridPagerView.setDeviceChannel(popupWindow.mDeviceChannel);
                    	int pageIndex = mVideoGridPagerView.getPageOfChannel(popupWindow.mChannel);
                    	mVideoGridPagerView.setCurrentPage(pageIndex);
                    	mChannel = popupWindow.mChannel;
                        
                    	mAccount.getConfig().setCurrentDevice(popupWindow.mDeviceChannel.device.getDeviceSn());
                    	mAccount.getConfig().setCurrentChannel(popupWindow.mDeviceChannel.device, popupWindow.mChannel.getIndex());
                        
                        mIsPlaying = false;
                        mVideoSpeed = 1;
						speedNormalBtn.setSelected(true);
						speedDoubleBtn.setSelected(false);      		
						speedFourBtn.setSelected(false);
                    }

                    // The record marks for the shown week are queried again on every dismiss,
                    // including a cancel, and the main menus come back.
                    long[] weekDates = mWeekView.getCurrentWeekDates();
                    
                    signRecordOfWeekView(weekDates[0], weekDates[6]);
                    showMenuView(MENU_FLAG_VIDEO_MENU);
                }
            });
            popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0);
        }
    }

    /**
     * Side panel for finding the selected day's record files between two picked times and starting
     * playback from one of them. The last search result is kept in mRecordFileInfos.
     */
    class SearchMenuWindow extends PopupWindow {
		private Context mContext;
		List<RecordFileInfo> mRecordFileInfos;
		
		public SearchMenuWindow(Context context) {
			super(context);
			
			mContext = context;
			mRecordFileInfos = new ArrayList<RecordFileInfo>();
			View view = LayoutInflater.from(context).inflate(R.layout.item_playback_recordfile, null);
			setContentView(view);
			initView(view, mRecordFileInfos);

		    // 窗口的宽
		    // 需要设置以下才能让点击外面和BACK消失
		    DisplayMetrics dm = context.getResources().getDisplayMetrics();
		    int width = dm.widthPixels;
		    
		    setHeight(WindowManager.LayoutParams.MATCH_PARENT);
		    // The panel takes three fifths of the screen width. On a 1920-pixel-wide display, 1920
		    // * 3 / 5 = 1152 pixels.
		    setWidth(width * 3 / 5);
		    
		    setFocusable(true);
		    setOutsideTouchable(true);
		    setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		    setAnimationStyle(R.style.right_menu_anim_style);
		}
		
		private void initView(View view, final List<RecordFileInfo> recordFileInfos) {
			
			final TimePicker beginTimePicker = (TimePicker) view.findViewById(R.id.begin_time_picker);
			// FOCUS_BLOCK_DESCENDANTS keeps the pickers' inner fields from taking focus. Both
			// pickers show 24-hour time.
			beginTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
			beginTimePicker.setIs24HourView(true);
			final TimePicker endTimePicker = (TimePicker) view.findViewById(R.id.end_time_picker);
			endTimePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
			endTimePicker.setIs24HourView(true);
			final ListView recordFileView = (ListView) view.findViewById(R.id.recordfile_list_view);
			TextView searchBtn = (TextView) view.findViewById(R.id.search_btn);
			
			final TextView recordNum = (TextView) view.findViewById(R.id.record_num);
			searchBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					mRecordFileInfos.clear();
					
					// Both ends use the day selected in the week strip, with seconds set to 0. For
					// example, begin 08:15 and end 09:00 search from 08:15:00 to 09:00:00 on that
					// day. The end is built from the start's year, month and day, so both always
					// fall on the same date.
					Calendar startTime = Calendar.getInstance();
					Date date = new Date(mWeekView.getSelectedDate());
					startTime.setTime(date);
					startTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE),
							beginTimePicker.getCurrentHour(), beginTimePicker.getCurrentMinute(), 0);
					Calendar endTime = Calendar.getInstance();
					endTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH), startTime.get(Calendar.DATE),
							endTimePicker.getCurrentHour(), endTimePicker.getCurrentMinute(), 0);
					// The result replaces the field. The list handed to initView is not the one
					// the adapter shows. The call runs on the UI thread.
					mRecordFileInfos = mChannel.findRecordFiles(startTime.getTimeInMillis(), endTime.getTimeInMillis(), true);
					String numStr = getResources().getString(R.string.record_num);
					// The record_num string is formatted with the number of files found.
					recordNum.setText(String.format(numStr, mRecordFileInfos.size()));
					// Each search builds a new adapter over the result that has just been
					// returned.
					RecordListAdapter recordListAdapter = new RecordListAdapter(mContext, mRecordFileInfos);
					recordFileView.setAdapter(recordListAdapter);
				}
			});
		}
		
		/**
		 * Lists each record file as its start and stop time. Tapping a row plays from that file's
		 * start.
		 */
		class RecordListAdapter extends BaseAdapter {
			
			private List<RecordFileInfo> mRecordFileInfos;
			private Context mContext;
			
			public RecordListAdapter(Context context, List<RecordFileInfo> infos) {
				mContext = context;
				mRecordFileInfos = infos;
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
				// Every row reports the same id, 0.
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder viewHolder = null;
				// The row view and its holder are reused when the ListView passes back a recycled
				// convertView.
				final LayoutInflater inflater = LayoutInflater.from(mContext);
				if (convertView == null) {
					viewHolder = new ViewHolder();
					convertView = inflater.inflate(R.layout.item_record_file, null);
					viewHolder.mRecordText = (TextView) convertView.findViewById(R.id.record_title);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				
				final RecordFileInfo recordFileInfo = mRecordFileInfos.get(position);
				// Times are formatted in the device's default zone, giving rows such as
				// 08:15:00-08:45:30.
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");

				Date startDate = new Date(recordFileInfo.startTime);
		        String dateString = formatter.format(startDate);
		        
				Date endDate = new Date(recordFileInfo.stopTime);
		        String endDateString = formatter.format(endDate);
		        
				viewHolder.mRecordText.setText(dateString + "-" + endDateString);
				
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Starts playback at the file's start time at speed 1 and resets the speed
						// buttons. Dismissing the panel runs its dismiss listener, which shows the
						// menus again.
						mVideoSpeed = 1;
						mVideoGridPagerView.setSpeed(mVideoSpeed);
						mVideoGridPagerView.startVideo(recordFileInfo.startTime);
						View playBtn = findViewById(R.id.btn_play_video);
		                playBtn.setSelected(mVideoGridPagerView.isPlaying());
						
						speedNormalBtn.setSelected(true);
						speedDoubleBtn.setSelected(false);      		
						speedFourBtn.setSelected(false);
		                SearchMenuWindow.this.dismiss();
					}
				});
				return convertView;
			}
			class ViewHolder {
				private TextView mRecordText;
			}
		}
    }
    
    private void onShowTimePicker() {

        final TimePickerPopupWindow timerPickerWindow = new TimePickerPopupWindow(this);

        hideMenuView(MENU_FLAG_VIDEO_MENU);
        
        timerPickerWindow.mOkBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                long time = mWeekView.getSelectedDate();
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(time);

                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DATE);
            
                int hour = timerPickerWindow.mTimePicker.getCurrentHour();
                int minute = timerPickerWindow.mTimePicker.getCurrentMinute();
            
                calendar.set(year, month, day, hour, minute, 0);
            
                mTimeAxisView.setVideoTime(calendar.getTimeInMillis());
            
                mVideoGridPagerView.stopVideo();
                mVideoGridPagerView.startVideo(calendar.getTimeInMillis());
            
                View playBtn = findViewById(R.id.btn_play_video);
                playBtn.setSelected(mVideoGridPagerView.isPlaying());
            
                timerPickerWindow.dismiss();
                showMenuView(MENU_FLAG_VIDEO_MENU);
            }
        });
        timerPickerWindow.mCancelBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                timerPickerWindow.dismiss();
                showMenuView(MENU_FLAG_VIDEO_MENU);
            }
        });

        timerPickerWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

	
	/**
     * 录像
     */
    void onClickMenuRecord(final View anchor) {
        // A press while recording stops it, and onRecordStopped then reports the result. Otherwise
        // recording starts into the account's record folder.
        if (mVideoGridPagerView.isRecording()) {
        	mVideoGridPagerView.stopRecord();
        } else {
        	boolean started = mVideoGridPagerView.startRecord(mAccount.getRecordDir(), new VideoGridPagerView.OnRecordListener() {
				@Override
				public void onRecordStopped(List<File> fileList) {
					// An empty file list means the recording failed. In both cases the button is
					// deselected and the record-time layout fades out if it is visible.
					if (fileList.isEmpty()) {
						String msg = getString(R.string.video_save_record_fail);
						RealViewToast.makeShow(PlayBackLandscapeActivity.this, msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
					} else {
						String msg = getString(R.string.video_save_record_success);
						RealViewToast.makeShow(PlayBackLandscapeActivity.this, msg, R.drawable.result_success, Toast.LENGTH_SHORT);
					}

	                anchor.setSelected(false);
	                
                	View layoutRecordTime = findViewById(R.id.layout_record_time);
                	if (layoutRecordTime.getVisibility() == View.VISIBLE) {
                    	layoutRecordTime.setVisibility(View.GONE);
                		Animation animation = AnimationUtils.loadAnimation(PlayBackLandscapeActivity.this, R.anim.fade_out);
                		layoutRecordTime.startAnimation(animation);
                	}
				}
            });
            // On a successful start, the button is selected, the record-time layout fades in, and
            // the blinking dot and duration loops begin. Both loops stop on their own once the
            // pager stops recording.
            if (started) {
            	String msg = getResources().getString(R.string.video_record_start);
            	RealViewToast.makeShow(this, msg, R.drawable.result_success, Toast.LENGTH_SHORT);
                anchor.setSelected(true);
                
                View layoutRecordTime = findViewById(R.id.layout_record_time);
                if (layoutRecordTime.getVisibility() != View.VISIBLE) {
                	layoutRecordTime.setVisibility(View.VISIBLE);
                	Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
                	layoutRecordTime.startAnimation(animation);
                }
                
                updateRecordOval(true);
                updateRecordTime(System.nanoTime());
            } else {
            	String msg = getResources().getString(R.string.video_save_record_fail);
            	RealViewToast.makeShow(this, msg, R.drawable.result_failed, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * 闪烁符号
     */
    void updateRecordOval(final boolean showOval) {
        // Sets the dot visible or invisible, then reschedules itself with the opposite state every
        // 750 ms while recording. One full blink therefore takes 1.5 s.
        View recordOval = findViewById(R.id.record_oval);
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
     * 录像文件时间
     */
    void updateRecordTime(final long startTime) {
        // Whole seconds since startTime, measured with nanoTime so that wall-clock changes do not
        // matter. For example, 125.4 s becomes 125, shown as 2 minutes and 5 seconds.
        int seconds = (int) ((System.nanoTime() - startTime) / TimeUnit.SECONDS.toNanos(1));
        int minute = seconds / 60;
        int second = seconds % 60;

        String recordTimeFormatter = getResources().getString(R.string.record_time_formatter);
        String text = String.format(recordTimeFormatter, minute, second);

        TextView recordDuration = (TextView) findViewById(R.id.record_duration);
        recordDuration.setText(text);

        // Refreshing every 500 ms keeps the displayed duration within about half a second of the
        // real one.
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
     *  设置返回结果
     */
    void onSetResultIntent() {
        // Uses the same extra keys that onCreate and initData read. It also saves the play time
        // and play state in the account config.
        Intent intent = new Intent();
        intent.putExtra("playback_time", getPlayTime());
        intent.putExtra("isplay", mVideoGridPagerView.isPlaying());
        intent.putExtra("playback_speed", mVideoSpeed);
        mAccount.getConfig().setPlayBackTime(getPlayTime());
        mAccount.getConfig().setPlayBackState(mVideoGridPagerView.isPlaying());

        VideoIntent.setDevices(intent, mAccount.getMyDevices());
        // The current channel is added only when the current page has at least one channel.
        List<Channel> channelList = mVideoGridPagerView.getCurrentPageChannels();
        if (!channelList.isEmpty()) {
            Channel firstChannel = channelList.get(0);
            VideoIntent.setCurrentChannel(intent, firstChannel);
        }
        VideoIntent.setGridSize(intent, mVideoGridPagerView.getGridRowCount(), mVideoGridPagerView.getGridColumnCount());

        setResult(RESULT_OK, intent);
    }
    
    
    /**
     * Runs once on the Timer thread after an axis drag and posts its work to the UI thread. If the
     * pager is not playing, it restarts at the axis time at speed 1 and resets the speed buttons.
     * In every case the week strip moves to the axis's day.
     */
    class OnPlayBack extends TimerTask {
		@Override
		public void run() {
			mVideoGridPagerView.post(new Runnable() {
				@Override
				public void run() {
					TimeAxisView 	timeAxisView = (TimeAxisView) findViewById(R.id.time_axis_view);
					View playBtn = findViewById(R.id.btn_play_video);
					
					if (!mVideoGridPagerView.isPlaying()) {
						mVideoSpeed = 1;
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
