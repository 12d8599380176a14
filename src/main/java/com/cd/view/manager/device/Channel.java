/*
 * Wraps one device channel and routes video calls to one of two lazily created players: LiveVideo
 * for live video and Playback for recordings. The player last started is kept in mCurrentVideo, so
 * state, snapshot, record and sound calls reach it, and starting one kind first stops the other.
 * Sound and speed are kept on the channel and applied to a player when it is created or started.
 * Device requests such as renaming and PTZ run on the account's thread pool after checking that
 * the device is online (state 1). Device lifecycle events go on to whichever players exist.
 */
package com.cd.view.manager.device;

import android.content.Context;

import com.cd.view.manager.ApplicationCallback;
import com.cd.view.manager.ManagerError;
import com.cd.view.manager.account.Account;
import com.cd.view.util.Log;
import com.hanbang.netsdk.VideoParam;
import com.hanbang.playsdk.PlaySDK;
import com.hanbang.playsdk.PlaySurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A camera channel of a device (or the device's zero channel, which shows all channels in one
 * picture). It plays live video (start time 0) through LiveVideo and recorded video (a start
 * time) through Playback, and hands on snapshot, record, PTZ, image params and record searches.
 */
public class Channel implements ApplicationCallback, DeviceCallback {

    static final String TAG = Channel.class.getSimpleName();

    public interface StartVideoCallback {
        /**
         * error 0 with the picture size once video shows; -335 requested, -336 opened, -337/-338
         * buffering; anything else is a failure (message from ManagerError).
         */
        void onStartVideo(int error, int width, int height, Object tag);
    }

    public interface SetNameCallback {
        void onSetName(int error, Object tag);
    }

    public interface SetVideoImageParamCallback {
        void onSetVideoImageParam(int error, Object tag);
    }

    public interface FindRecordDateCallBack {
        void OnFindRecordDateCallBack(int error, List<Boolean> isHaveRecordDates);
    }

    /** Pan/tilt/zoom of the channel: each action code goes to the device as it is. */
    public class PtzControl {
        public void control(final int action) {
            Account.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    // An offline device is not asked at all; the result is only logged, since
                    // control has no callback.
                    int error = 1 == mParentDevice.getConnectionState()
                        ? mParentDevice.mHbNet.ptzControl(mIndex, action) : ManagerError.ERROR_DEVICE_OFFLINE;
                    Log.i(TAG, Channel.this + "云台动作" + action + "，error=" + error);
                }
            });
        }
    }

    final Device mParentDevice;
    /**
     * Position in the device's channel list; the zero channel's index equals the channel count, so
     * it never clashes with a real channel.
     */
    final int mIndex;
    /**
     * Volatile because setName and Device.setChannels write it on pool threads while getName may
     * read it on any thread.
     */
    volatile String mName;
    final boolean mZeroChannel;
    final PtzControl mPtzControl = new PtzControl();
    private LiveVideo mLiveVideo;
    private Playback mPlayback;
    /**
     * The player started last; each getter reads it once into a local because startVideo may
     * replace it from another thread.
     */
    private volatile BaseVideo mCurrentVideo;
    /**
     * Kept on the channel so that a player created or started later gets the same sound and speed
     * settings.
     */
    private volatile boolean mEnableSound = true;
    private volatile float mSpeed = 1.0f;

    Channel(Device parentDevice, int index, String name, boolean zeroChannel) {
        mParentDevice = parentDevice;
        mIndex = index;
        mName = name;
        mZeroChannel = zeroChannel;
    }

    public int getIndex() {
        return mIndex;
    }

    /** The name the device keeps for the channel ("CH01" style when it has none). */
    public String getName() {
        String name = mName;
        if (name == null || name.isEmpty()) {
            // Index 0 gives "CH01" and index 11 gives "CH12".
            return String.format(java.util.Locale.US, "CH%02d", mIndex + 1);
        }
        return name;
    }

    public Device getParentDevice() {
        return mParentDevice;
    }

    public boolean isZeroChannel() {
        return mZeroChannel;
    }

    /**
     * Which channel of a zero-channel picture lies at (xRatio, yRatio) (fractions of the picture):
     * the picture is a square grid of the channels in index order. -1 on an empty cell.
     */
    public int hitTest(float xRatio, float yRatio) {
        int count = mParentDevice.mChannels.size();
        // With no channels there is nothing to hit, and this also avoids a zero-size grid.
        if (count == 0) {
            return -1;
        }
        // Example: 5 channels give grid ceil(sqrt 5) = 3; (0.5, 0.9) gives column 1, row 2, index
        // 7, which is not below 5, so -1. Ratios outside 0..1 are clamped to the edge cells.
        int grid = (int) Math.ceil(Math.sqrt(count));
        int column = Math.min(grid - 1, Math.max(0, (int) (xRatio * grid)));
        int row = Math.min(grid - 1, Math.max(0, (int) (yRatio * grid)));
        int index = row * grid + column;
        return index < count ? index : -1;
    }

    /** Renames the channel on the device (thread pool); the callback comes on that thread. */
    public void setName(final String name, final SetNameCallback callback, final Object tag) {
        Account.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                int error;
                if (1 != mParentDevice.getConnectionState()) {
                    error = ManagerError.ERROR_DEVICE_OFFLINE;
                } else {
                    error = mParentDevice.mHbNet.setChannelName(mIndex, name);
                    // The local name and the saved device list change only when the device
                    // accepted the new name.
                    if (0 == error) {
                        mName = name;
                        Account.getInstance().saveDevices();
                    }
                }
                Log.i(TAG, Channel.this + "修改名称为" + name + "，error=" + error);
                if (callback != null) {
                    callback.onSetName(error, tag);
                }
            }
        });
    }

    /** Sends brightness, contrast and saturation to the device (thread pool). */
    public void setDeviceVideoImageParam(final VideoParam param, final SetVideoImageParamCallback callback, final Object tag) {
        Account.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                int error = 1 == mParentDevice.getConnectionState()
                    ? mParentDevice.mHbNet.setVideoParam(mIndex, param) : ManagerError.ERROR_DEVICE_OFFLINE;
                if (callback != null) {
                    callback.onSetVideoImageParam(error, tag);
                }
            }
        });
    }

    public PtzControl getPtzControl() {
        return mPtzControl;
    }

    /**
     * Created on first use under the channel's lock, so concurrent callers share one instance.
     */
    synchronized LiveVideo liveVideo() {
        if (mLiveVideo == null) {
            mLiveVideo = new LiveVideo(this);
        }
        return mLiveVideo;
    }

    /**
     * A new playback player takes the speed and sound chosen before it existed.
     */
    synchronized Playback playback() {
        if (mPlayback == null) {
            mPlayback = new Playback(this);
            mPlayback.setSpeed(mSpeed);
            mPlayback.mEnableSound = mEnableSound;
        }
        return mPlayback;
    }

    /**
     * Starts video on the viewport: live when startTime is 0 (videoType 10/20/30/40 picks the
     * definition), else playback from startTime. The other kind is stopped first. Progress and
     * the result come through the callback, on worker threads.
     */
    public void startVideo(PlaySurfaceView viewport, long startTime, int videoType, StartVideoCallback callback, Object tag) {
        BaseVideo video;
        BaseVideo other;
        // startTime 0 picks live video; the other player is read under the lock because it is
        // created under the same lock.
        if (0 == startTime) {
            video = liveVideo();
            synchronized (this) {
                other = mPlayback;
            }
        } else {
            video = playback();
            synchronized (this) {
                other = mLiveVideo;
            }
        }
        // Only a running other player is stopped, so switching kinds does not leave two streams
        // open.
        if (other != null && other.mState != 0) {
            other.stopVideo();
        }
        // Set before starting, so getVideoState and snapshot follow the new player even while it
        // is still connecting.
        mCurrentVideo = video;
        // Sound is applied before start so the new stream begins with the channel's setting.
        video.setSound(mEnableSound);
        video.startVideo(viewport, startTime, videoType, callback, tag);
    }

    /** Stops the video (the last picture is kept on disk first). */
    public void stopVideo() {
        BaseVideo video = mCurrentVideo;
        if (video != null) {
            // Bit 4 means a picture is shown; without it there is nothing to save.
            if (0 != (video.mState & 4)) {
                saveLastPicture(video);
            }
            video.stopVideo();
        }
    }

    /** State bits of the current video: 1 requested, 2 stream open, 4 picture shown. */
    public int getVideoState() {
        BaseVideo video = mCurrentVideo;
        return video == null ? 0 : video.mState;
    }

    public boolean isVideoPlaybacking() {
        BaseVideo video = mCurrentVideo;
        // True only for a playback that already shows a picture, not one still connecting.
        return video instanceof Playback && 0 != (video.mState & 4);
    }

    /** Timestamp (ms) of the picture shown last, 0 when none. */
    public long getVideoTimestamp() {
        BaseVideo video = mCurrentVideo;
        return video == null ? 0 : video.getVideoTimestamp();
    }

    public void setSound(boolean enable) {
        mEnableSound = enable;
        BaseVideo video = mCurrentVideo;
        if (video != null) {
            video.setSound(enable);
        }
    }

    /** Playback speed (1, 2, 4...); live video ignores it. */
    public void setVideoSpeed(float speed) {
        // Stored even when no playback player exists yet; playback() applies it on creation.
        mSpeed = speed;
        Playback playback;
        synchronized (this) {
            playback = mPlayback;
        }
        if (playback != null) {
            playback.setSpeed(speed);
        }
    }

    /** A JPEG of the picture shown now, or null. */
    public byte[] snapshot() {
        BaseVideo video = mCurrentVideo;
        // A snapshot needs a shown picture (bit 4); before that the result is null.
        if (video == null || 0 == (video.mState & 4)) {
            return null;
        }
        return video.mPlayer.snapshot();
    }

    public boolean startRecord(String path, PlaySDK.OnRecordFileListener listener) {
        BaseVideo video = mCurrentVideo;
        // Recording also needs a shown picture; otherwise false is returned without calling the
        // player.
        if (video == null || 0 == (video.mState & 4)) {
            return false;
        }
        return video.startRecord(path, listener);
    }

    public void stopRecord() {
        BaseVideo video = mCurrentVideo;
        if (video != null) {
            video.stopRecord();
        }
    }

    /** The picture shown last before the video stopped, kept on disk; null when none. */
    public File getLastPictureFile() {
        File file = lastPictureFile();
        // Only an existing regular file counts, so a path that was never written gives null.
        return file != null && file.isFile() ? file : null;
    }

    File lastPictureFile() {
        // Without a context there is no cache directory to use, so both reading and saving give
        // up.
        Context context = Account.getInstance().getContext();
        if (context == null) {
            return null;
        }
        File dir = new File(context.getCacheDir(), "last_picture");
        // Example: serial S and index 2 give last_picture/S_2.jpg in the app cache; the zero
        // channel has its own index and so its own file.
        return new File(dir, mParentDevice.getDeviceSn() + "_" + mIndex + ".jpg");
    }

    void saveLastPicture(BaseVideo video) {
        final byte[] jpeg = video.mPlayer.snapshot();
        final File file = lastPictureFile();
        if (jpeg == null || file == null) {
            return;
        }
        // The last_picture directory may not exist yet; mkdirs does nothing when it does.
        file.getParentFile().mkdirs();
        // The file is overwritten on each save; a write error is only logged and does not stop the
        // video from stopping.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            Log.w(TAG, this + "保存最后一帧失败 " + e);
        }
    }

    /**
     * Record files of the day of startTime (withinRange false: cached per day, fetched in the
     * background, null until known) or those overlapping startTime..endTime (withinRange true;
     * empty for a window not begun yet).
     */
    public List<RecordFileInfo> findRecordFiles(long startTime, long endTime, boolean withinRange) {
        if (withinRange) {
            // A null search result becomes an empty list, so callers of the range form never get
            // null.
            List<RecordFileInfo> files = playback().findSearchRecordFiles(startTime, endTime);
            return files == null ? new ArrayList<RecordFileInfo>() : files;
        }
        return playback().findRecordFiles(startTime);
    }

    /** For each day from beginDate to endDate, whether it has recordings (callback on a worker). */
    public void findRecordDate(long beginDate, long endDate, FindRecordDateCallBack callBack) {
        playback().findRecordDate(beginDate, endDate, callBack);
    }

    @Override
    public void onForeground() {
        // Iterates a snapshot taken under the lock, so the players are called without holding it.
        for (BaseVideo video : videos()) {
            if (video instanceof ApplicationCallback) {
                ((ApplicationCallback) video).onForeground();
            }
        }
    }

    @Override
    public void onBackground() {
        // The picture is saved before the players hear of the background, because a player may
        // stop its video there and lose the picture.
        BaseVideo video = mCurrentVideo;
        if (video != null && 0 != (video.mState & 4)) {
            saveLastPicture(video);
        }
        for (BaseVideo v : videos()) {
            if (v instanceof ApplicationCallback) {
                ((ApplicationCallback) v).onBackground();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        for (BaseVideo video : videos()) {
            // Only players that are DeviceCallbacks get memory and destroy events.
            if (video instanceof DeviceCallback) {
                ((DeviceCallback) video).onTrimMemory(level);
            }
        }
    }

    @Override
    public void onDestroy() {
        for (BaseVideo video : videos()) {
            if (video instanceof DeviceCallback) {
                ((DeviceCallback) video).onDestroy();
            }
        }
    }

    /**
     * A fresh array of the existing players, live first; empty when neither was ever created.
     */
    synchronized BaseVideo[] videos() {
        if (mLiveVideo != null && mPlayback != null) {
            return new BaseVideo[]{mLiveVideo, mPlayback};
        } else if (mLiveVideo != null) {
            return new BaseVideo[]{mLiveVideo};
        } else if (mPlayback != null) {
            return new BaseVideo[]{mPlayback};
        }
        return new BaseVideo[0];
    }

    @Override
    public String toString() {
        return mParentDevice.getDeviceSn() + (mZeroChannel ? "零通道" : "通道" + (mIndex + 1));
    }
}
