/*
 * Plays a channel's live stream through the player held by BaseVideo. performDispatchVideo
 * collapses the queued start and stop commands, then performStartVideo asks the device for the
 * stream and sets bit 1 of mState. Data arrives on LiveCallback: the first usable packet opens the
 * player (bit 2, -336), and the player's size callback sets bit 4 and reports 0 with the size.
 * performStopVideo clears everything and broadcasts action.ydt.video_stopped, while a start for a
 * stream already showing only resumes the player and replays the size.
 */
package com.cd.view.manager.device;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cd.view.manager.ApplicationCallback;
import com.cd.view.manager.ManagerError;
import com.cd.view.manager.account.Account;
import com.cd.view.util.Log;
import com.hanbang.netsdk.BaseNetControl;
import com.hanbang.playsdk.PlaySDK;

/**
 * Live video of a channel: opens the device's live stream for the chosen definition, feeds the
 * player and reports -335 (requested), -336 (stream open) and 0 with the picture size.
 */
class LiveVideo extends BaseVideo implements DeviceCallback, ApplicationCallback {

    static final String TAG = LiveVideo.class.getSimpleName();

    /** Buffer mode of the player for live streams (play as they come). */
    static final int BUFFER_MODE_REALTIME = 1;

    /**
     * Definition of the open stream; a start with another type closes the stream and reopens it.
     */
    private volatile int mVideoType;

    LiveVideo(Channel parentChannel) {
        super(parentChannel);
    }

    @Override
    public String toString() {
        return mParentChannel.get() + "实时视频";
    }

    @Override
    void performDispatchVideo() {
        // Only the last queued command is carried out in full, and stops that came in between
        // still run so nothing stays open. Example: START, STOP, START runs one stop and then the
        // last start, and the first START is released unused.
        VideoCommand last = null;
        VideoCommand cmd;
        while ((cmd = mCommandQueue.poll()) != null) {
            if (last != null) {
                if (STOP_VIDEO == last.cmdId) {
                    performStopVideo();
                }
                VideoCommand.release(last);
            }
            last = cmd;
        }
        if (last != null) {
            if (START_VIDEO == last.cmdId) {
                performStartVideo(last.videoType);
            } else {
                performStopVideo();
            }
            VideoCommand.release(last);
        }
    }

    void performStartVideo(int videoType) {
        Channel.StartVideoCallback callback = mStartVideoCallback;
        Object tag = mTag.get();
        Channel channel = mParentChannel.get();
        if (channel == null) {
            return;
        }
        Device device = channel.getParentDevice();
        // An offline device fails at once without touching the stream.
        if (1 != device.getConnectionState()) {
            if (callback != null) {
                callback.onStartVideo(ManagerError.ERROR_DEVICE_OFFLINE, 0, 0, tag);
            }
            return;
        }
        if (0 != mState && videoType != mVideoType) {
            // Another definition: the stream is opened again.
            performStopVideo();
        }
        int error = 0;
        int width = 0;
        int height = 0;
        mLockVideo.lock();
        try {
            // Only an idle stream is requested; a stream still opening (bits 1 or 2 without 4) is
            // left alone, and the caller only gets the progress codes.
            if (0 == mState) {
                error = device.mHbNet.startRealPlay(channel.getIndex(), videoType, new LiveCallback());
                if (0 == error) {
                    mVideoType = videoType;
                    mState |= 1;
                    Log.i(TAG, this + "请求视频，类型=" + videoType);
                }
            } else if (0 != (mState & 4)) {
                // Already showing: the player resumes on the current viewport and the known size
                // is reported at once.
                restartVideo();
                width = mShownWidth;
                height = mShownHeight;
            }
        } finally {
            mLockVideo.unlock();
        }
        if (callback != null) {
            if (0 != error) {
                callback.onStartVideo(error, 0, 0, tag);
            } else if (width > 0) {
                callback.onStartVideo(0, width, height, tag);
            } else {
                // Requested but not yet shown: -335 now, plus -336 if the stream was already open;
                // 0 follows later from PictureSizeChanged.
                callback.onStartVideo(-335, 0, 0, tag);
                if (0 != (mState & 2)) {
                    callback.onStartVideo(-336, 0, 0, tag);
                }
            }
        }
    }

    /**
     * Size of the shown picture, kept so a repeat start can report it; 0 while stopped.
     */
    volatile int mShownWidth;
    volatile int mShownHeight;

    void performStopVideo() {
        mLockVideo.lock();
        try {
            // Acts only on a started stream, so repeated stops send only one broadcast.
            if (0 != mState) {
                Channel channel = mParentChannel.get();
                Device device = channel.getParentDevice();
                device.mHbNet.stopRealPlay(channel.getIndex());
                // The listener is removed before the player closes; PictureSizeChanged also
                // ignores events once mState is 0.
                mPlayer.setOnPictureSizeChangedListener(null);
                mPlayer.closeStream();
                mState = 0;
                mShownWidth = 0;
                mShownHeight = 0;
                Intent intent = new Intent("action.ydt.video_stopped");
                intent.putExtra("extra_device_sn", device.getDeviceSn());
                intent.putExtra("extra_channel_index", channel.getIndex());
                LocalBroadcastManager.getInstance(Account.getInstance().getContext()).sendBroadcast(intent);
                Log.i(TAG, this + "关闭视频");
            }
        } finally {
            mLockVideo.unlock();
        }
    }

    @Override
    boolean pauseVideo() {
        return mPlayer.pause();
    }

    @Override
    boolean restartVideo() {
        boolean playing = mPlayer.play();
        if (playing) {
            // The viewport is set again because it may differ from the one the stream was opened
            // on.
            mPlayer.setPlaySurfaceView(mRefViewport.get());
        }
        return playing;
    }

    @Override
    public void onDestroy() {
        performStopVideo();
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onForeground() {
    }

    @Override
    public void onBackground() {
        // Recording is stopped before the video so the recorded file ends while the stream still
        // runs.
        stopRecord();
        stopVideo();
    }

    class LiveCallback implements BaseNetControl.NetDataCallback {
        @Override
        public void onDisconnected() {
            Log.w(TAG, LiveVideo.this + "连接断开");
            // A dropped connection stops the video the same way a user stop does.
            stopVideo();
        }

        @Override
        public void onNetData(DataType type, byte[] data, int nOffset, int nValidLength, long nTimestamp) {
            // Data after a stop, or before the request bit is set, is dropped.
            if (0 == (mState & 1)) {
                return;
            }
            if (!mPlayer.isOpened()) {
                // Each packet is offered to openStream until one succeeds; then the player is
                // bound to the viewport and set up for live play at speed 1.
                if (mPlayer.openStream(data, nOffset, nValidLength)) {
                    mPlayer.setPlaySurfaceView(mRefViewport.get());
                    mPlayer.setOnPictureSizeChangedListener(new PictureSizeChanged());
                    mPlayer.setBufferMode(BUFFER_MODE_REALTIME);
                    mPlayer.setSpeed(1.0f);
                    setSound(mEnableSound);
                    mPlayer.play();
                    // Bit 2 marks the stream as open; the picture bit follows when the player
                    // reports a size.
                    mState |= 2;
                    Channel.StartVideoCallback callback = mStartVideoCallback;
                    if (callback != null) {
                        callback.onStartVideo(-336, 0, 0, mTag.get());
                    }
                }
            }
            if (mPlayer.isOpened()) {
                int frameType = 0;
                // Audio maps to 1, I-frames to 2 and P-frames to 3; any other type is passed in as
                // 0.
                switch (type) {
                    case DATA_TYPE_AUDIO:
                        frameType = 1;
                        break;
                    case DATA_TYPE_IFRAME:
                        frameType = 2;
                        break;
                    case DATA_TYPE_PFRAME:
                        frameType = 3;
                        break;
                }
                mPlayer.inputData(data, nOffset, nValidLength, frameType, nTimestamp);
            }
        }
    }

    class PictureSizeChanged implements PlaySDK.OnPictureSizeChangedListener {
        @Override
        public void onPictureSizeChanged(PlaySDK player, int width, int height) {
            Channel channel = mParentChannel.get();
            // Ignores sizes that arrive after a stop (mState 0) or once the channel is gone.
            if (channel == null || 0 == (mState & 3)) {
                return;
            }
            // Bit 4 marks a shown picture, which Channel needs for snapshot, record and
            // saveLastPicture.
            mState |= 4;
            mShownWidth = width;
            mShownHeight = height;
            Channel.StartVideoCallback callback = mStartVideoCallback;
            if (callback != null) {
                callback.onStartVideo(0, width, height, mTag.get());
            }
            Intent intent = new Intent("action.ydt.video_started");
            intent.putExtra("extra_device_sn", channel.getParentDevice().getDeviceSn());
            intent.putExtra("extra_channel_index", channel.getIndex());
            intent.putExtra("extra_video_width", width);
            intent.putExtra("extra_video_height", height);
            LocalBroadcastManager.getInstance(Account.getInstance().getContext()).sendBroadcast(intent);
            Log.i(TAG, LiveVideo.this + "视频尺寸" + width + "*" + height);
        }
    }
}
