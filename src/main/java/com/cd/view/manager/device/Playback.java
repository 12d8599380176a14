/*
 * Plays back recorded video for one channel of a device. A start asks the device's network object
 * for a stream to the end of that day, PlaybackCallback opens and feeds the player with it, and
 * buffer listeners set how many blocks a periodic timer requests next. mState gains bit 1 after
 * the network start, bit 2 once the player opens and bit 4 once a picture size arrives with both
 * set, and performStopVideo clears it under mLockVideo. Record-file and record-day lookups return
 * cached results at once and refresh them on the account thread pool, so a first call may return
 * null or false.
 */
package com.cd.view.manager.device;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.cd.view.manager.ApplicationCallback;
import com.cd.view.manager.ManagerError;
import com.cd.view.manager.account.Account;
import com.cd.view.util.Log;
import com.hanbang.netsdk.BaseNetControl;
import com.hanbang.netsdk.RecordFileParam;
import com.hanbang.playsdk.PlaySDK;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Receives application lifecycle and memory events through ApplicationCallback, so each instance
 * can drop caches and stop when the app leaves the foreground.
 */
@SuppressWarnings("deprecation")
class Playback extends BaseVideo implements DeviceCallback, ApplicationCallback{
	final static String TAG = Playback.class.getSimpleName();

    FileOutputStream mOutputStream;
	
	/**
	 * Block counts handed to getPlaybackData by the request timer; zero means no request is
	 * pending.
	 */
	final static int REQUEST_NO_DATA = 0;
	final static int REQUEST_SMALL_DATA = 60;
	final static int REQUEST_LARGE_DATA = 100;

	/**
	 * Volatile because buffer listeners, start and pause write it while the timer thread reads and
	 * clears it.
	 */
	volatile int mRequestData = REQUEST_NO_DATA;
	

	final static int REQUEST_TIMER_PERIOD = 1000;
	/**
	 * Non-null while the request timer is scheduled; start, stop and destroy change it only under
	 * mLockVideo.
	 */
	ScheduledFuture<?> mRequestFuture = null;

	/**
	 * A recovered playback keeps its running stream only if its timestamp lies within 5000 ms of
	 * the requested time; otherwise it is stopped and started anew.
	 */
	final static long MAX_PLAYBACK_TIME_OFFSET = 5000;
	final static float DEFAULT_VIDEO_FRAME_RATE = 25.0f;
	final static float I_VIDEO_FRAME_RATE = 1.0f;
	
	final static int DATA_TYPE_ALL = 0;
	final static int DATA_TYPE_ONLY_I = 1;

	/**
	 * Consecutive record files whose gap is at most 10 s are joined into one entry by mergeFiles.
	 */
	final static long MERGE_FILE_INTERVAL = 10 * 1000;
	/**
	 * Minimum age, in ms, of a cached lookup before it is asked for again.
	 */
	final static long UPDATE_RECORD_FILES_PERIOD = 120 * 1000;

	/**
	 * Static, so every Playback shares one place where paused playbacks are parked for reuse.
	 */
	final static PlaybackRecycler smPlaybackRecycler = new PlaybackRecycler();
	
	Playback(Channel parentChannel) {
		super(parentChannel);
	}
	
	@Override
	public String toString() {
		return mParentChannel.get().toString() + "回放";
	}

    String path = Environment.getExternalStorageDirectory()+"/20171106"+".264";
	
	@Override
	public void onDestroy() {
		// performStopVideo cancels the timer only when mState is nonzero, so it is cancelled again
		// here whatever the state.
		performStopVideo();
		
		mLockVideo.lock();
		Log.e(TAG,"------------lock3");
		try {
            if (mRequestFuture != null) {
                mRequestFuture.cancel(false);
                mRequestFuture = null;
            }
            mRequestData = REQUEST_NO_DATA;
		} finally {
			mLockVideo.unlock();
            Log.e(TAG,"------------unlock3");
		}
		
		// Removed last so that a destroyed playback cannot stay parked.
		smPlaybackRecycler.remove(this);
	}

	@Override
	public void onTrimMemory(int level) {
		// Only the two most severe levels drop the per-day file cache; findRecordFiles then builds
		// entries again and fetches them anew. The record-day lists are kept.
		switch (level) {
		case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
		case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
			mLockRecordFileIndex.lock();
			try {
				mRecordFileIndex.clear();
			} finally {
				mLockRecordFileIndex.unlock();
			}
			break;
		}
	}
	
	@Override
	public void onForeground() {
		// Parking in the recycler is allowed again.
		smPlaybackRecycler.enable(true);
	}
	
	@Override
	public void onBackground() {
		// Going to the background stops playback fully and disables parking in the recycler until
		// the app returns to the foreground. Parking goes off first: the stop runs on a worker.
		smPlaybackRecycler.enable(false);
		stopRecord();
		stopVideo();
	}

	@Override
	void setSpeed(float speed) {
		if (mPlayer.isOpened()) {
			if ((speed <= 1.0f) && (mSpeed > 1.0f)) {
				mPlayer.resetBuffer(0);
				mPlayer.setVideoFrameRate(DEFAULT_VIDEO_FRAME_RATE);
			} else if ((speed > 1.0f) && (mSpeed <= 1.0f)) {
				mPlayer.resetBuffer(0);
			}
			mPlayer.setSpeed(speed);
		}

		mSpeed = speed;
	}

	@Override
	void performDispatchVideo() {
		boolean continueDispatch = true;
		while (continueDispatch) {
			VideoCommand cmd = mCommandQueue.poll();
			if (cmd == null) {
				break;
			}
			
			if (mCommandQueue.isEmpty()) {
				switch (cmd.cmdId) {
				case START_VIDEO:
					onRecoverPlayback(cmd.startTime);
					break;
				case STOP_VIDEO:
					onRecyclePlayback();
					break;
				}
				continueDispatch = false;
			} else {
				switch (cmd.cmdId) {
				case STOP_VIDEO:
					onRecyclePlayback();
					break;
				}
			}
			VideoCommand.release(cmd);
		}
	}

	/**
	 * Errors go to the start callback, not to the return value. On the first start the device
	 * streams from startTime to 23:59:59 of the same local day, keeping startTime's milliseconds:
	 * a start at 14:30:00.250 stops at 23:59:59.250.
	 */
	void performStartVideo(long startTime) {
		Channel.StartVideoCallback callback = mStartVideoCallback;
		Object tag = mTag.get();
		
		if (startTime <= 0) {
			if (callback != null) {
				callback.onStartVideo(ManagerError.ERROR_INVALID_TIME, 0, 0, tag);
			}
			return;
		}

		Channel channel = mParentChannel.get();
		Device device = channel.getParentDevice();

		// Any connection state other than 1 is reported as ERROR_DEVICE_OFFLINE.
		if (1 != device.getConnectionState()) {
			if (callback != null) {
				callback.onStartVideo(ManagerError.ERROR_DEVICE_OFFLINE, 0, 0, tag);
			}
			return;
		}

		// This stays as the reported error unless one of the branches below clears it.
		int error = ManagerError.ERROR_VIDEO_NOT_STARTED;
		mLockVideo.lock();
		Log.e(TAG,"------------lock1");
		try {
            // A zero state means nothing is running, so the network stream must be started.
            if (0 == mState) {
                Calendar stopTime = Calendar.getInstance();
                stopTime.setTimeInMillis(startTime);
                stopTime.set(Calendar.HOUR_OF_DAY, 23);
                stopTime.set(Calendar.MINUTE, 59);
                stopTime.set(Calendar.SECOND, 59);

                switch (device.mDeviceParam.networkType) {
                case 65536:
                    error = device.mHbNet.startPlayback(channel.getIndex(), startTime, stopTime.getTimeInMillis(), new PlaybackCallback());
                    break;
                default:

                    Log.e("playback","start Playback");
                    error = device.mHbNet.startPlayback(channel.getIndex(), startTime, stopTime.getTimeInMillis(), new PlaybackCallback());
                    Log.e("playback","end Playback");
                    break;
                }
                if (0 == error) {
                    Log.i(TAG, this + "开始播放，时间戳=" + startTime);
                    // Bit 1 marks the network stream as running; the player opens only when the
                    // first data arrives in PlaybackCallback.
                    mState |= 1;
                    if (callback != null) {
                        callback.onStartVideo(-335, 0, 0, tag);
                    }
                }
            } else if (0 != (mState & 3)) {
                if (callback != null) {
                    callback.onStartVideo(-335, 0, 0, tag);
                }
                if (0 != (mState & 2)) {
                    if (callback != null) {
                        callback.onStartVideo(-336, 0, 0, tag);
                    }
                    restartVideo();
                }
                error = 0;
            }

            if (0 == error) {
                // Each successful start asks for a large block on the next timer run. The timer is
                // scheduled only once, with no initial delay and a fixed delay after each run.
                mRequestData = REQUEST_LARGE_DATA;

                if (null == mRequestFuture) {
                    mRequestFuture = Account.getTimerPool().scheduleWithFixedDelay(new OnRequestDataTimer(), 0L, REQUEST_TIMER_PERIOD, TimeUnit.MILLISECONDS);
                }
            }
		} finally {
			mLockVideo.unlock();
            Log.e(TAG,"------------unlock1");
		}
		
		// Reported after the lock is released, so the callback does not run while mLockVideo is
		// held.
		if (0 != error) {
			if (callback != null) {
				callback.onStartVideo(error, 0, 0, tag);
			}
		}
	}

	/**
	 * Tears down only when mState is nonzero. The network stream is stopped first, so no more data
	 * is fed in. Then the listeners are detached and the timer cancelled before the player stream
	 * closes, so nothing requests more data for the closing stream.
	 */
	void performStopVideo() {
		mLockVideo.lock();
        Log.e(TAG,"------------lock2");
        try {
            if (0 != mState) {
                Channel channel = mParentChannel.get();
                Device device = channel.getParentDevice();

                device.mHbNet.stopPlayback(channel.getIndex());
                Log.e(TAG,"stop playback finish net");
                mPlayer.setOnPictureSizeChangedListener(null);
                mPlayer.setOnBufferStateListener(null);

                if (mRequestFuture != null) {
                    mRequestFuture.cancel(false);
                    mRequestFuture = null;
                }
                mRequestData = REQUEST_NO_DATA;

                mPlayer.closeStream();

                // A zero state makes the next performStartVideo do a full network start.
                mState = 0;

                // Sent only when something was running, so stopping an idle playback broadcasts
                // nothing.
                Intent intent = new Intent("action.ydt.video_stopped");
                intent.putExtra("extra_device_sn", device.getDeviceSn());
                intent.putExtra("extra_channel_index", channel.getIndex());
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Account.getInstance().getContext());
                lbm.sendBroadcast(intent);
                Log.i(TAG, this + "发送action.ydt.video_stopped广播");
            }
        } finally {
            try {
                if (mOutputStream != null) {
                    mOutputStream.close();
                    mOutputStream = null;
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            Log.e(TAG,"stop playback finally");
            mLockVideo.unlock();
            Log.e(TAG,"------------unlock2");
        }
	}
	
	/**
	 * Taken out of the recycler first, so it is not evicted while being reused. For example, a
	 * current timestamp of 100000 with a request for 103000 differs by 3000, so the stream is kept
	 * and performStartVideo resumes it. A request for 106000 differs by 6000, so the stream is
	 * stopped and started again.
	 */
	void onRecoverPlayback(long startTime) {
		smPlaybackRecycler.remove(this);

		if (Math.abs(getVideoTimestamp() - startTime) > MAX_PLAYBACK_TIME_OFFSET) {
			performStopVideo();
		}
		performStartVideo(startTime);
	}

	/**
	 * Only a playback that reached bit 4 is parked. If the recycler refuses it, because parking is
	 * disabled or add fails, it is stopped fully; if it is accepted, it is only paused.
	 */
	void onRecyclePlayback() {
		boolean needRecycle = false;
		if (0 != (mState & 4)) { 
			needRecycle = true;
		}

		if (needRecycle) {
			if (!smPlaybackRecycler.add(this)) {
				performStopVideo();
			} else {
				pauseVideo();
			}
		} else {
			performStopVideo();
		}
	}

	@Override
	boolean pauseVideo() {
		if (PlaySDK.PLAY_STATE_PAUSED != mPlayer.getPlayState()) {
			mPlayer.pause();
			Log.i(TAG, this + "暂停播放，时间戳=" + getVideoTimestamp());
		}
		mRequestData = REQUEST_NO_DATA;
		mState &= ~4;
		return true;
	}

	@Override
	boolean restartVideo() {
		boolean playing = mPlayer.play();
		if (playing) {
			mPlayer.setPlaySurfaceView(mRefViewport.get());
			Log.i(TAG, this + "恢复播放，时间戳=" + getVideoTimestamp() + "，视口=" + mPlayer.getPlaySurfaceView());
		}
		return playing;
	}

	/**
	 * Cache entry for one day: list stays null until a fetch stores a result, and lastQueryTime is
	 * the wall-clock time of the last fetch started or stored.
	 */
	class RecordFileItem {
		long lastQueryTime;
		List<RecordFileInfo> list;
	}
	/**
	 * Zero-padded, most-significant-first keys, so for four-digit years string order matches date
	 * order, which the date loops rely on.
	 */
	final SimpleDateFormat 		mKeyFormat = new SyncDateFormat("yyyy-MM-dd", Locale.US);
	final SimpleDateFormat 		mMonFormat = new SyncDateFormat("yyyy-MM", Locale.US);
	/**
	 * Day key to cached files; additions and removals take mLockRecordFileIndex.
	 */
	final Map<String, RecordFileItem> mRecordFileIndex = new HashMap<>();
	ReentrantLock mLockRecordFileIndex = new ReentrantLock();
	/**
	 * Days known to have recordings; entries are only ever added.
	 */
	final List<String>	 mRecordDateList = java.util.Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Months whose day list is complete; the current month is never added, so it keeps being
	 * queried.
	 */
	final List<String>	 mFullFoundMonList = java.util.Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Wall-clock time when a query for the current month was last scheduled by findRecordDay.
	 */
	long mLastFindTime;
	
	/**
	 * Returns the cached list for the local day containing findDate without waiting; a fetch, when
	 * needed, runs on the pool.
	 */
	List<RecordFileInfo> findRecordFiles(long findDate) {
		Calendar startTime = Calendar.getInstance();
		startTime.setTimeInMillis(findDate);
		startTime.set(Calendar.HOUR_OF_DAY, 0);
		startTime.set(Calendar.MINUTE, 0);
		startTime.set(Calendar.SECOND, 0);
		startTime.set(Calendar.MILLISECOND, 0);
		
		Calendar currentTime = Calendar.getInstance();
		// A day starting after now returns null and creates no entry.
		if (startTime.getTimeInMillis() > currentTime.getTimeInMillis()) {
			return null;
		}

		String fileDate = mKeyFormat.format(startTime.getTime());
		
		mLockRecordFileIndex.lock();
        RecordFileItem item = null;
		try {
			item = mRecordFileIndex.get(fileDate);
		} finally {
			mLockRecordFileIndex.unlock();
		}

		// Refresh rules: a new key gets a placeholder and a fetch. A null or empty list is fetched
		// again only after 2 minutes. A non-empty list fetched on its own day is also refreshed
		// after 2 minutes. A non-empty list last fetched on a later day is kept for good.
		boolean needFind = false;
		if (null == item) {
			mLockRecordFileIndex.lock();
			try {
                item = new RecordFileItem();
                item.lastQueryTime = currentTime.getTimeInMillis();
                item.list = null;
                mRecordFileIndex.put(fileDate, item);
            } catch (Exception e) {
                e.printStackTrace();
			} finally {
				mLockRecordFileIndex.unlock();
			}
			needFind = true;
		} else {
			if (null == item.list) {
				if (item.lastQueryTime + UPDATE_RECORD_FILES_PERIOD < currentTime.getTimeInMillis()) {
					item.lastQueryTime = currentTime.getTimeInMillis();
					needFind = true;
				}
			} else {
				Calendar lastQueryTime = Calendar.getInstance();
				lastQueryTime.setTimeInMillis(item.lastQueryTime);
				if(item.list.isEmpty() && item.lastQueryTime + UPDATE_RECORD_FILES_PERIOD < currentTime.getTimeInMillis()){
				    item.lastQueryTime = currentTime.getTimeInMillis();
                    needFind = true;
                } else if (lastQueryTime.get(Calendar.YEAR) == startTime.get(Calendar.YEAR)
						&& lastQueryTime.get(Calendar.MONTH) == startTime.get(Calendar.MONTH)
						&& lastQueryTime.get(Calendar.DAY_OF_MONTH) == startTime.get(Calendar.DAY_OF_MONTH)) {
					// Last asked for on its own day, the list may still grow.
					if (item.lastQueryTime + UPDATE_RECORD_FILES_PERIOD < currentTime.getTimeInMillis()) {
						item.lastQueryTime = currentTime.getTimeInMillis();
						needFind = true;
					}
				}
			}
		}
		
		// The caller gets the old list or null now; the result shows up on a later call.
		if (needFind) {
			try {
				Account.getThreadPool().execute(new Runnable() {
					@Override
					public void run() {
						performFindRecordFiles(startTime.getTimeInMillis());
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return item == null ? null : item.list;
	}

	/**
	 * Runs on a pool thread and does nothing when startTime is 0 or the device is not in state 1.
	 * An empty result is stored, but a null result from mergeFiles is not. In that case the entry
	 * keeps its null list and the 2-minute wait.
	 */
	void performFindRecordFiles(long startTime) {
		final long measureTime = System.nanoTime();	

		List<RecordFileInfo> mergedList = null;
		if (0 != startTime) {
			Channel channel = mParentChannel.get();
			Device device = channel.getParentDevice();
			if (1 == device.getConnectionState()) {
				List<RecordFileParam> fileList = device.mHbNet.findRecordFile(channel.getIndex(), 0xFF, startTime);
                mergedList = mergeFiles(fileList);
				if (mergedList != null) {
					mLockRecordFileIndex.lock();
					try {
						String fileDate = mKeyFormat.format(new Date(startTime));
						RecordFileItem item = mRecordFileIndex.get(fileDate);
						// The entry may be gone if onTrimMemory cleared the index meanwhile, so a
						// new one is made.
						if(null == item){
                            item = new RecordFileItem();
                            item.lastQueryTime = System.currentTimeMillis();
                            item.list = mergedList;

                            mRecordFileIndex.put(fileDate, item);
                        }else {
                            item.list = mergedList;
                        }

						Log.i(TAG, "记录" + this + "的" + fileDate + "录像文件信息，共" + mergedList.size() + "段，用时" + (System.nanoTime() - measureTime) / 1000000 + "ms");
						for (RecordFileInfo info: mergedList) {
							Log.i(TAG, info.toString());
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						mLockRecordFileIndex.unlock();
					}
				}
            }
        }
	}

	List<RecordFileInfo> findSearchRecordFiles(final long findDate, final long endDate) {
	    List<RecordFileInfo> recordFileInfos = null;
        // The day's files come from the per-day index, which fetches them in the background when
        // they are not known yet, so that a search repeated finds them.
        recordFileInfos = getSearchRecordFiles(findDate,endDate,findRecordFiles(findDate));
        // For a date not in the future, an empty window result starts a direct fetch on the pool;
        // the empty, non-null list is returned meanwhile. A future date returns null.
        final Calendar currentTime = Calendar.getInstance();
        if (findDate <= currentTime.getTimeInMillis()) {
            if(recordFileInfos == null || recordFileInfos.size() == 0){
                try {
                    final List<RecordFileInfo> foundFiles = recordFileInfos;
                    Account.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            performSearchFindRecordFiles(findDate, endDate,foundFiles);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return recordFileInfos;
        }
        return null;
    }

    /**
     * Unlike performFindRecordFiles, this always stamps lastQueryTime. The cache gets the full day
     * list, while the logged count and entries are those inside the search window.
     */
    void performSearchFindRecordFiles(long startTime, long endTime,List<RecordFileInfo> items) {
        final long measureTime = System.nanoTime();

        List<RecordFileInfo> mergedList = null;
        if (0 != startTime) {
            Channel channel = mParentChannel.get();
            Device device = channel.getParentDevice();
            if (1 == device.getConnectionState()) {
                List<RecordFileParam> fileList = device.mHbNet.findRecordFile(channel.getIndex(), 0xFF, startTime);
                mergedList = mergeFiles(fileList);
                List<RecordFileInfo> dayList = mergedList;
                mergedList = getSearchRecordFiles(startTime, endTime,mergedList);
                if (dayList != null) {
                    mLockRecordFileIndex.lock();
                    try {
                        String fileDate = mKeyFormat.format(new Date(startTime));
                        // The day's files go to the index, so that the search repeated lists them.
                        RecordFileItem item = mRecordFileIndex.get(fileDate);
                        if (null == item) {
                            item = new RecordFileItem();
                            mRecordFileIndex.put(fileDate, item);
                        }
                        item.lastQueryTime = System.currentTimeMillis();
                        item.list = dayList;
                        Log.i(TAG, "记录" + this + "的" + fileDate + "录像文件信息，共" + mergedList.size() + "段，用时" + (System.nanoTime() - measureTime) / 1000000 + "ms");
                        for (RecordFileInfo info: mergedList) {
                            Log.i(TAG, info.toString());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        mLockRecordFileIndex.unlock();
                    }
                }
            }
        }
    }

    /**
     * Keeps files that overlap the window, bounds included, as copies so that clipping never
     * alters cached lists. Only the first and last copies are clipped. For a 10:00–11:00 window,
     * files 9:50–10:10 and 10:50–11:20 become 10:00–10:10 and 10:50–11:00. Null or empty input
     * gives an empty list, never null.
     */
    List<RecordFileInfo> getSearchRecordFiles(long seatchBeginTime, long seatchEndTime,List<RecordFileInfo> items){
        List<RecordFileInfo> recordFileInfos = new ArrayList<>();
        if (items != null && items.size() != 0) {
            for (RecordFileInfo item : items) {
                if (item.stopTime >= seatchBeginTime && item.startTime <= seatchEndTime) {
                    RecordFileInfo info = new RecordFileInfo();
                    info.startTime = item.startTime;
                    info.stopTime = item.stopTime;
                    info.fileSize = item.fileSize;
                    info.fileType = item.fileType;
                    recordFileInfos.add(info);
                }
            }
            if (recordFileInfos != null &&recordFileInfos.size()>0) {
                long infoStarTime = recordFileInfos.get(0).startTime;
                if (infoStarTime < seatchBeginTime) {
                    recordFileInfos.get(0).startTime = seatchBeginTime;
                }
                long infoEndTime = recordFileInfos.get(recordFileInfos.size()-1).stopTime;
                if (infoEndTime > seatchEndTime) {
                    recordFileInfos.get(recordFileInfos.size() - 1).stopTime =seatchEndTime;
                }
            }
        }
        return  recordFileInfos;
    }

	/**
	 * Walks the device list in order and compares each file only with the last merged entry; a
	 * merged entry keeps the type of its first file. Null input gives null, and entries that are
	 * null or have a zero start or stop are skipped. For example, 10:00:00–10:05:00 then
	 * 10:05:08–10:10:00 have an 8 s gap and become 10:00:00–10:10:00, while a next file at
	 * 10:10:20 starts a new entry.
	 */
	List<RecordFileInfo> mergeFiles(List<RecordFileParam> srcList) {
		LinkedList<RecordFileInfo> mergedList = null;
		if(srcList != null) {
            mergedList = new LinkedList<>();
            for (RecordFileParam info: srcList) {
                if (info != null) {
                    if ((0 != info.getStartTime()) && (0 != info.getStopTime())) {
                        boolean addNew = false;
                        if (mergedList.isEmpty()) {
                            addNew = true;
                        } else {
                            RecordFileInfo lastInfo = mergedList.getLast();
                            long lastStart = lastInfo.startTime;
                            long lastStop = lastInfo.stopTime;
                            long start = info.getStartTime();
                            long stop = info.getStopTime();
                            // Size is added only when the file extends the entry's end.
                            if (lastStart <= start && lastStop >= start) {
                                // lastStart--start....--lastStop/stop--
                                if (stop >= lastStop) {
                                    lastInfo.stopTime = stop;
                                    lastInfo.fileSize += info.getFileSize();
                                }
                            } else if (start <= lastStart && stop >= lastStart) {
                                // start--lastStart....--stop--lastStop/
                                lastInfo.startTime = start;
                                if (stop >= lastStop) {
                                    lastInfo.stopTime = stop;
                                }
                                // Here the size is set to this file's size rather than added to
                                // the entry's total.
                                lastInfo.fileSize = info.getFileSize();
                            } else if (lastStop <= start && (lastStop + MERGE_FILE_INTERVAL) >= start) {
                                // lastStart--lastStop...--start--stop, gap within the merge interval
                                lastInfo.stopTime = stop;
                                lastInfo.fileSize += info.getFileSize();
                            } else {
                                addNew = true;
                            }
                        }
                        if (addNew) {
                            RecordFileInfo newInfo = new RecordFileInfo();
                            newInfo.startTime = info.getStartTime();
                            newInfo.stopTime = info.getStopTime();
                            newInfo.fileType = info.getFileType();
                            newInfo.fileSize = info.getFileSize();
                            mergedList.add(newInfo);
                        }
                    }
                }
            }
        }else{
            return  null;
        }
		return mergedList;
	}
	
	/**
	 * One Boolean per local day, from beginDate's day through endDate's day inclusive, read from
	 * the cache; each day may schedule a month query. 30 January to 2 February gives four entries,
	 * and a begin after the end gives an empty list.
	 */
	public List<Boolean> findRecordDate(long beginDate, long endDate) {
		List<Boolean> findList = new ArrayList<>();
		Calendar beginCld = Calendar.getInstance();
		Calendar endCld = Calendar.getInstance();
		beginCld.setTimeInMillis(beginDate);
		endCld.setTimeInMillis(endDate);

		String beginDay = mKeyFormat.format(beginCld.getTime());
		String endDay = mKeyFormat.format(endCld.getTime());
		while (beginDay.compareTo(endDay) <= 0) {
			findList.add(findRecordDay(beginCld.getTime()));
			beginCld.add(Calendar.DATE, 1);
			beginDay = mKeyFormat.format(beginCld.getTime());
		}
		return findList;
	}

	/**
	 * Runs entirely on the pool. Months of the two endpoints that are not yet complete are queried
	 * synchronously before the day loop.
	 */
	public void findRecordDate(long beginDate, long endDate, final Channel.FindRecordDateCallBack callBack) {
		final Calendar beginCld = Calendar.getInstance();
		final Calendar endCld = Calendar.getInstance();
		beginCld.setTimeInMillis(beginDate);
		endCld.setTimeInMillis(endDate);

		Account.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// Months not known yet are asked for first, so that the answer holds their days.
				for (Calendar c : new Calendar[]{beginCld, endCld}) {
					if (!mFullFoundMonList.contains(mMonFormat.format(c.getTime()))) {
						performFindRecordMon(c.getTimeInMillis());
					}
				}
				String beginDay = mKeyFormat.format(beginCld.getTime());
				String endDay = mKeyFormat.format(endCld.getTime());
				List<Boolean> findList = new ArrayList<>();
				while (beginDay.compareTo(endDay) <= 0) {
					android.util.Log.e(TAG, "findRecordDate: find begin" + beginDay + " end:" + endDay);
					findList.add(findRecordDay(beginCld.getTime()));
					beginCld.add(Calendar.DATE, 1);
					beginDay = mKeyFormat.format(beginCld.getTime());
				}

				if (callBack != null) {
					// Always reports 0.
					callBack.OnFindRecordDateCallBack(0, findList);
				}
			}
		});
	}
	
	/**
	 * True only if the day is already in mRecordDateList; otherwise a month query may be scheduled
	 * on the pool and false returned.
	 */
	Boolean findRecordDay(final Date findDate) {
		Boolean hasRecord = false;

		Calendar curCld = Calendar.getInstance();
		String findDay = mKeyFormat.format(findDate);
		String findMon = mMonFormat.format(findDate);

		String curDay = mKeyFormat.format(curCld.getTime());
		String curMon = mMonFormat.format(curCld.getTime());
		if (mRecordDateList.contains(findDay)) {
			hasRecord = true;
		} else {
			Boolean needFind = false;
			if (!mFullFoundMonList.contains(findMon)) {
				needFind = true;
				// Throttling applies only when the last scheduled query was in the current month.
				if (mLastFindTime != 0) {
					Calendar lastCld = Calendar.getInstance();
					lastCld.setTimeInMillis(mLastFindTime);
					String lastFindMon = mMonFormat.format(lastCld.getTime());
					String lastFindDay = mKeyFormat.format(lastCld.getTime());
					if (lastFindMon.equals(curMon)) {
						if (lastFindDay.compareTo(findDay) > 0) { // find time old
							needFind = false;
						} else if (findDay.equals(curDay)) { // find day is current date
							// check interval
							if (curCld.getTimeInMillis() - mLastFindTime < UPDATE_RECORD_FILES_PERIOD) {
								needFind = false;
							}
						}
					}
				}
			}

			if (needFind) {
                // Only queries for the current month advance the throttle time.
                if (findMon.equals(curMon)) {
                    mLastFindTime = System.currentTimeMillis();
                }

                try {
                    Account.getThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            performFindRecordMon(findDate.getTime());
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
		}
		return hasRecord;
	}
	
	/**
	 * Marks each day the device flags in the month, and completes the month only when it is not
	 * the current one. curMon is taken while findDate still holds now, before findDate is moved to
	 * startTime.
	 */
	void performFindRecordMon(final long startTime) {
		if (0 != startTime) {
			Channel channel = mParentChannel.get();
			Device device = channel.getParentDevice();
			if (1 == device.getConnectionState()) {
				Calendar findDate = Calendar.getInstance();
				String curMon = mMonFormat.format(findDate.getTime());
				findDate.setTimeInMillis(startTime);
				String findMon = mMonFormat.format(new Date(startTime));
				byte[] recordDateInfo = device.mHbNet.queryRecordDayInMonth(channel.getIndex(), findDate.get(Calendar.YEAR), findDate.get(Calendar.MONTH), 0, 0xFF);
				// Element i stands for day i + 1; any nonzero byte counts as a recorded day.
				for (int i = 0; i < 31; ++i) {
					if (recordDateInfo[i] != 0) {
						Calendar c = Calendar.getInstance();
						c.set(findDate.get(Calendar.YEAR), findDate.get(Calendar.MONTH), i + 1);
						String dateString = mKeyFormat.format(c.getTime());
						if (!mRecordDateList.contains(dateString)) {
							mRecordDateList.add(dateString);
						}
					}
				}
				if (!findMon.equals(curMon) 
						&& !mFullFoundMonList.contains(findMon)) {
					mFullFoundMonList.add(findMon);
				}
			}
		}
	}
	
	/**
	 * tryLock skips a run while a previous one is still busy. MIN_REQUEST_DATA_INTERVAL is 3 ×
	 * 1000 × 1000000 ns, or 3 s, compared against System.nanoTime.
	 */
	class OnRequestDataTimer implements Runnable {
		private final static long MIN_REQUEST_DATA_INTERVAL = 3L * 1000 * 1000000;
		private final Lock serialLock = new ReentrantLock();
		private long lastRequestTime = 0;

		@Override
		public void run() {
			if (serialLock.tryLock()) {
				try {
					onRequestData();
				} finally {
					serialLock.unlock();
				}
			}
		}
		
		private void onRequestData() {
			Channel channel = mParentChannel.get();
			Device device = channel.getParentDevice();
			final long currentTime = System.nanoTime();

			// Requests go out only for these network types, and only when blocks are pending, at
			// least 3 s have passed and the device is in state 1. The pending count is then
			// cleared, so each listener request is sent once.
			switch (device.mDeviceParam.networkType) {
			case 1:
			case 16:
            case 4096:
				if ((mRequestData > REQUEST_NO_DATA) && 
						(lastRequestTime + MIN_REQUEST_DATA_INTERVAL < currentTime) && 
						(1 == device.getConnectionState())) {
					device.mHbNet.getPlaybackData(channel.getIndex(), 
							mRequestData, mSpeed <= 1.0f ? DATA_TYPE_ALL : DATA_TYPE_ONLY_I);
					Log.i(TAG, "请求" + mRequestData + "块数据");
					mRequestData = REQUEST_NO_DATA;
					lastRequestTime = currentTime;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Receives stream data from the network start; onDisconnected does nothing.
	 */
	class PlaybackCallback implements BaseNetControl.NetDataCallback {
		@Override
		public void onDisconnected() {
		}

		@Override
		public void onNetData(DataType type, byte[] data, int nOffset, int nValidLength, long nTimestamp) {
			// The first packet that opens the player sets it up. If opening fails, the next packet
			// tries again.
			if (!mPlayer.isOpened()) {
		        Log.e("playback","playSDK OPEN");
                if (mPlayer.openStream(data, nOffset, nValidLength)) {
                    try {
                        mOutputStream = new FileOutputStream(path);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                    }
					Log.e("playback","VIEW OPEN");
                    mPlayer.setPlaySurfaceView(mRefViewport.get());
					mPlayer.setOnPictureSizeChangedListener(new PictureSizeChanged());
					mPlayer.setOnBufferStateListener(new BufferState());
					mPlayer.setBufferMode(3);
					mPlayer.setBufferCountMax(10000);

					mPlayer.setVideoFrameRate(mSpeed <= 1.0f ? DEFAULT_VIDEO_FRAME_RATE : I_VIDEO_FRAME_RATE);
					mPlayer.setSpeed(mSpeed);
					setSound(mEnableSound);
					mPlayer.play();

					// Bit 2 marks the player as open; bit 4 also needs the first picture size.
					mState |= 2;

					Object tag = mTag.get();
					Channel.StartVideoCallback callback = mStartVideoCallback;
					if (callback != null) {
						callback.onStartVideo(-336, 0, 0, tag);
					}
				}
			}
			
			if (mPlayer.isOpened()) {
                int nFrameType = 0;
				switch (type) {
				case DATA_TYPE_AUDIO:
                    nFrameType = 1;
					break;
				case DATA_TYPE_IFRAME:
                    nFrameType = 2;
					break;
				case DATA_TYPE_PFRAME:
                    nFrameType = 3;
					break;
				default:
					break;
				}
				mPlayer.inputData(data, nOffset, nValidLength, nFrameType, nTimestamp);

				try {
                    if (mOutputStream != null) {
                        mOutputStream.write(data, nOffset, nValidLength);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}
		
		/**
		 * State 0 asks for a large block and state 2 stops requests; state 1 only reports.
		 */
		class BufferState implements PlaySDK.OnBufferStateListener {
			@Override
			public void onBufferStateChanged(PlaySDK player, int oldState, int newState, float bufferingPercent) {
				Channel.StartVideoCallback callback = mStartVideoCallback;
				Object tag = mTag.get();

				switch (newState) {
				case 0:
					mRequestData = REQUEST_LARGE_DATA;
					if (callback != null) {
						callback.onStartVideo(-337, 0, 0, tag);
					}
					break;
					
				case 1:
					if (callback != null) {
						callback.onStartVideo(-338, 0, 0, tag);
					}
					break;
					
				case 2:
					mRequestData = REQUEST_NO_DATA;
					if (callback != null) {
						callback.onStartVideo(-338, 0, 0, tag);
					}
					break;
				}
			}

			@Override
			public void onBufferStateAlmostChange(PlaySDK player, boolean almostEmpty) {
				// Almost empty raises the pending count to at least 60 without lowering a pending
				// 100; any other change clears it.
				if (almostEmpty) {
					if (mRequestData < REQUEST_SMALL_DATA) {
						mRequestData = REQUEST_SMALL_DATA;
					}
				} else {
					mRequestData = REQUEST_NO_DATA;
				}
			}
		}
		
		/**
		 * Sets bit 4 only once both bits 1 and 2 are set. While bit 4 is set, each size change
		 * reports 0 with the size and broadcasts the start again. After pauseVideo clears bit 4,
		 * the next size change sets it again.
		 */
		class PictureSizeChanged implements PlaySDK.OnPictureSizeChangedListener {
			@Override
			public void onPictureSizeChanged(PlaySDK player, int width, int height) {
				Channel channel = mParentChannel.get();
				Device device = channel.getParentDevice();
                Log.e("playback","chu tu ");
				if ((0 != (mState & 1)) &&
						(0 != (mState & 2))) {
					mState |= 4;
				}
				
				if (0 != (mState & 4)) {
					Channel.StartVideoCallback callback = mStartVideoCallback;
					Object tag = mTag.get();
					if (callback != null) {
						callback.onStartVideo(0, width, height, tag);
					}
					
					Intent intent = new Intent("action.ydt.video_started");
					intent.putExtra("extra_device_sn", device.getDeviceSn());
					intent.putExtra("extra_channel_index", channel.getIndex());
					intent.putExtra("extra_video_width", width);
					intent.putExtra("extra_video_height", height);
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(Account.getInstance().getContext());
					lbm.sendBroadcast(intent);
					Log.i(TAG, Playback.this + "发送action.ydt.video_started广播，视频尺寸" + width + "*" + height);
				}
			}
		}
	}
}
