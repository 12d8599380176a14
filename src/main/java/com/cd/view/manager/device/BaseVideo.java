/*
 * Serialises starting and stopping video for one channel. startVideo and stopVideo only record the
 * request and queue a pooled VideoCommand; dispatchVideo then submits a task to the shared thread
 * pool, and that task, holding mDispatchLock, lets the subclass's performDispatchVideo drain the
 * queue. Each call submits its own task but the lock admits one drain at a time, so commands are
 * handled in queue order and a later task may find the queue already empty. Viewport and tag are
 * held only weakly, so keeping them here does not stop them from being collected.
 */
package com.cd.view.manager.device;

import com.cd.view.manager.account.Account;
import com.hanbang.playsdk.PlaySDK;
import com.hanbang.playsdk.PlaySurfaceView;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The common base of a channel's live video and playback: the player, the state bits (1 network
 * stream started, 2 player stream open, 4 picture shown), the start request (viewport, callback,
 * tag) and the queue of start/stop commands that a worker of the thread pool works off through
 * performDispatchVideo.
 */
abstract class BaseVideo {

    static final int START_VIDEO = 1;
    static final int STOP_VIDEO = 2;

    /** A queued start or stop; instances are reused through obtain/release. */
    static class VideoCommand {
        /**
         * Shared by all videos and guarded by its own monitor. At most 16 spare commands are kept;
         * any beyond that are left to the garbage collector.
         */
        private static final ArrayDeque<VideoCommand> smPool = new ArrayDeque<>();
        private static final int MAX_POOL = 16;

        int cmdId;
        long startTime;
        int videoType;

        /**
         * Reuses a pooled command when one is free; all three fields are overwritten, so no value
         * from an earlier use survives.
         */
        static VideoCommand obtain(int cmdId, long startTime, int videoType) {
            VideoCommand cmd;
            synchronized (smPool) {
                cmd = smPool.poll();
            }
            if (cmd == null) {
                cmd = new VideoCommand();
            }
            cmd.cmdId = cmdId;
            cmd.startTime = startTime;
            cmd.videoType = videoType;
            return cmd;
        }

        /**
         * Callers must not touch cmd after release, since obtain may hand it out again at once.
         */
        static void release(VideoCommand cmd) {
            synchronized (smPool) {
                if (smPool.size() < MAX_POOL) {
                    smPool.push(cmd);
                }
            }
        }
    }

    /**
     * Weak, so a video does not keep its channel alive.
     */
    final WeakReference<Channel> mParentChannel;
    final ReentrantLock mLockVideo = new ReentrantLock();
    /**
     * Bit set of 1, 2 and 4 as described above; for example, 3 means the network stream started
     * and the player opened but no picture is shown yet.
     */
    volatile int mState;
    final PlaySDK mPlayer = new PlaySDK();
    volatile float mSpeed = 1.0f;
    volatile boolean mEnableSound = true;
    volatile WeakReference<PlaySurfaceView> mRefViewport = new WeakReference<PlaySurfaceView>(null);
    volatile WeakReference<Object> mTag = new WeakReference<Object>(null);
    volatile Channel.StartVideoCallback mStartVideoCallback;
    final ConcurrentLinkedQueue<VideoCommand> mCommandQueue = new ConcurrentLinkedQueue<>();
    private final Object mDispatchLock = new Object();

    BaseVideo(Channel parentChannel) {
        mParentChannel = new WeakReference<Channel>(parentChannel);
    }

    /** Queues a start (the viewport, callback and tag are those of the latest request). */
    void startVideo(PlaySurfaceView viewport, long startTime, int videoType, Channel.StartVideoCallback callback, Object tag) {
        // These fields are overwritten when the request is made, not when its command is handled,
        // so two queued starts both run with the latest viewport, callback and tag.
        mRefViewport = new WeakReference<PlaySurfaceView>(viewport);
        mTag = new WeakReference<Object>(tag);
        mStartVideoCallback = callback;
        mCommandQueue.add(VideoCommand.obtain(START_VIDEO, startTime, videoType));
        dispatchVideo();
    }

    void stopVideo() {
        // Time and type mean nothing for a stop, so both are 0.
        mCommandQueue.add(VideoCommand.obtain(STOP_VIDEO, 0, 0));
        dispatchVideo();
    }

    void dispatchVideo() {
        Account.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // One lock per video: drains of different videos can run in parallel on the pool,
                // while drains of the same video never overlap.
                synchronized (mDispatchLock) {
                    performDispatchVideo();
                }
            }
        });
    }

    /** Works off the command queue (on a worker, one dispatch at a time). */
    abstract void performDispatchVideo();

    abstract boolean pauseVideo();

    abstract boolean restartVideo();

    void setSpeed(float speed) {
        mSpeed = speed;
        // Applied to the player only while it is open; otherwise only mSpeed records it.
        if (mPlayer.isOpened()) {
            mPlayer.setSpeed(speed);
        }
    }

    void setSound(boolean enable) {
        mEnableSound = enable;
        mPlayer.setSound(enable);
    }

    long getVideoTimestamp() {
        return mPlayer.getPlayedTimestamp();
    }

    boolean startRecord(String path, PlaySDK.OnRecordFileListener listener) {
        return mPlayer.startRecordFile(path, listener);
    }

    void stopRecord() {
        mPlayer.stopRecordFile();
    }
}
