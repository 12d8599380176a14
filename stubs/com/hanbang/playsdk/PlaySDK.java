/*
 * Stand-in for the video decoder/renderer SDK (PlaySDK). It does not decode: it opens a stream of
 * the frames that the network SDK stand-in produces (header "HBFR", width, height, channel, frame
 * type, timestamp), holds the video frames it is given, and the audio frames while sound is on,
 * and while playing moves its timestamp forward at speed x real time through them, playing out
 * each frame it passes. It reports the picture size of the frames it shows and its buffer state
 * from the video it holds, gives a JPEG of a plain frame of that size for a snapshot, and while
 * recording writes the frames it plays out to the record file, calling the record listener when
 * that file ends. It draws nothing on the surface it is given and has no audio output.
 */
package com.hanbang.playsdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class PlaySDK {

    public interface OnPictureSizeChangedListener {
        void onPictureSizeChanged(PlaySDK player, int width, int height);
    }

    /** Buffer states: 0 empty (waiting for data), 1 playing from the buffer, 2 full. */
    public interface OnBufferStateListener {
        void onBufferStateChanged(PlaySDK player, int oldState, int newState, float bufferingPercent);

        void onBufferStateAlmostChange(PlaySDK player, boolean almostEmpty);
    }

    public interface OnRecordFileListener {
        void onRecordErrorFile(PlaySDK player, int errorCode);

        void onRecordFileEnd(PlaySDK player, String filePath);
    }

    /** Play states answered by getPlayState(). */
    public static final int PLAY_STATE_STOPPED = 0;
    public static final int PLAY_STATE_PAUSED = 1;
    public static final int PLAY_STATE_PLAYING = 2;

    static final int TICK_MS = 40;
    static final long ALMOST_EMPTY_MS = 5000;
    static final long ALMOST_EMPTY_CLEARED_MS = 10000;
    static final long GAP_JUMP_MS = 1000;
    static final int HEADER = 18;

    private static final ScheduledExecutorService smTicker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "playsdk-render");
        t.setDaemon(true);
        return t;
    });

    static class Frame {
        long timestamp;
        int width;
        int height;
        byte[] data;
    }

    private boolean mOpened;
    private int mPlayState = PLAY_STATE_STOPPED;
    private final ArrayDeque<Frame> mFrames = new ArrayDeque<>();
    private final ArrayDeque<Frame> mAudioFrames = new ArrayDeque<>();
    private boolean mSound = true;
    private long mPosition;
    private boolean mPositionSet;
    private long mShownTimestamp;
    private int mShownWidth;
    private int mShownHeight;
    private int mBufferState;
    private boolean mAlmostEmpty = true;
    private float mSpeed = 1.0f;
    private float mFrameRate = 25.0f;
    private int mBufferMode;
    private int mBufferCountMax = 1000;
    private long mLastTick;
    private ScheduledFuture<?> mTick;
    private PlaySurfaceView mSurfaceView;
    private boolean mSizeReported;
    private OnPictureSizeChangedListener mPictureSizeListener;
    private OnBufferStateListener mBufferStateListener;
    private FileOutputStream mRecordStream;
    private String mRecordPath;
    private OnRecordFileListener mRecordListener;

    public static String getVersion() {
        return "1.0.0-stand-in";
    }

    /** Opens the stream from its first block; false when the block is not a stream frame. */
    public synchronized boolean openStream(byte[] data, int offset, int length) {
        if (mOpened) {
            return true;
        }
        if (parse(data, offset, length) == null) {
            return false;
        }
        mOpened = true;
        mPlayState = PLAY_STATE_PAUSED;
        forgetFrames();
        mAlmostEmpty = true;
        mTick = smTicker.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                tick();
            }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
        return true;
    }

    public void closeStream() {
        stopRecordFile();
        synchronized (this) {
            if (mTick != null) {
                mTick.cancel(false);
                mTick = null;
            }
            mOpened = false;
            mPlayState = PLAY_STATE_STOPPED;
            forgetFrames();
        }
    }

    /** Drops the frames held and what was shown of them, as a stream opens or closes. */
    private void forgetFrames() {
        mFrames.clear();
        mAudioFrames.clear();
        mPositionSet = false;
        mShownTimestamp = 0;
        mShownWidth = 0;
        mShownHeight = 0;
        mBufferState = 0;
    }

    public synchronized boolean isOpened() {
        return mOpened;
    }

    /**
     * Takes a frame (frameType 1 audio, 2 I, 3 P): video frames are held for showing, audio
     * frames for playing while sound is on. False when closed or the buffer is full.
     */
    public boolean inputData(byte[] data, int offset, int length, int frameType, long timestamp) {
        List<Runnable> events = new ArrayList<>();
        boolean taken;
        synchronized (this) {
            if (!mOpened) {
                return false;
            }
            Frame frame = parse(data, offset, length);
            taken = true;
            if (frame != null && (frameType == 2 || frameType == 3)) {
                if (mFrames.size() >= mBufferCountMax) {
                    taken = false;
                } else {
                    frame.timestamp = timestamp;
                    frame.data = Arrays.copyOfRange(data, offset, offset + length);
                    mFrames.addLast(frame);
                }
            } else if (frame != null && frameType == 1 && mSound && mAudioFrames.size() < mBufferCountMax) {
                frame.timestamp = timestamp;
                frame.data = Arrays.copyOfRange(data, offset, offset + length);
                mAudioFrames.addLast(frame);
            }
            bufferEvents(events);
        }
        fire(events);
        return taken;
    }

    public synchronized boolean play() {
        if (!mOpened) {
            return false;
        }
        if (mPlayState != PLAY_STATE_PLAYING) {
            mPlayState = PLAY_STATE_PLAYING;
            mLastTick = System.nanoTime();
        }
        return true;
    }

    public synchronized boolean pause() {
        if (!mOpened) {
            return false;
        }
        mPlayState = PLAY_STATE_PAUSED;
        return true;
    }

    /** PLAY_STATE_STOPPED (closed), PLAY_STATE_PAUSED or PLAY_STATE_PLAYING. */
    public synchronized int getPlayState() {
        return mPlayState;
    }

    /** Drops the held frames; the next frame given sets the position. */
    public void resetBuffer(int reserved) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            mFrames.clear();
            mAudioFrames.clear();
            mPositionSet = false;
            bufferEvents(events);
        }
        fire(events);
    }

    public synchronized void setSpeed(float speed) {
        mSpeed = speed;
    }

    /** Sound off drops the audio held and the audio that comes until it is on again. */
    public synchronized void setSound(boolean on) {
        mSound = on;
        if (!on) {
            mAudioFrames.clear();
        }
    }

    public synchronized boolean isSoundOn() {
        return mSound;
    }

    public synchronized void setVideoFrameRate(float frameRate) {
        mFrameRate = frameRate;
    }

    public synchronized void setBufferMode(int mode) {
        mBufferMode = mode;
    }

    public synchronized void setBufferCountMax(int count) {
        mBufferCountMax = count;
    }

    public synchronized void setPlaySurfaceView(PlaySurfaceView view) {
        mSurfaceView = view;
        // A surface set anew hears the picture size again with the next frame shown.
        mSizeReported = false;
    }

    public synchronized PlaySurfaceView getPlaySurfaceView() {
        return mSurfaceView;
    }

    public synchronized void setOnPictureSizeChangedListener(OnPictureSizeChangedListener l) {
        mPictureSizeListener = l;
    }

    public synchronized void setOnBufferStateListener(OnBufferStateListener l) {
        mBufferStateListener = l;
    }

    /** Timestamp of the frame shown last, 0 before any. */
    public synchronized long getPlayedTimestamp() {
        return mShownTimestamp;
    }

    /** A JPEG of a plain frame of the shown picture size, or null before any picture. */
    public byte[] snapshot() {
        int width;
        int height;
        synchronized (this) {
            width = mShownWidth;
            height = mShownHeight;
        }
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.eraseColor(0xFF303840);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        bitmap.recycle();
        return ok ? out.toByteArray() : null;
    }

    /** Starts writing the frames played out to filePath; false when closed or it can't. */
    public synchronized boolean startRecordFile(String filePath, OnRecordFileListener listener) {
        if (!mOpened || mRecordPath != null) {
            return false;
        }
        try {
            mRecordStream = new FileOutputStream(filePath);
        } catch (IOException e) {
            return false;
        }
        mRecordPath = filePath;
        mRecordListener = listener;
        return true;
    }

    public synchronized boolean isRecording() {
        return mRecordPath != null;
    }

    /**
     * Closes the record file, then calls the listener's onRecordFileEnd (after a write error
     * too: the listener has heard onRecordErrorFile before).
     */
    public void stopRecordFile() {
        OnRecordFileListener listener;
        String path;
        synchronized (this) {
            if (mRecordPath == null) {
                return;
            }
            closeRecordStream();
            listener = mRecordListener;
            path = mRecordPath;
            mRecordListener = null;
            mRecordPath = null;
        }
        if (listener != null) {
            listener.onRecordFileEnd(this, path);
        }
    }

    private void closeRecordStream() {
        if (mRecordStream != null) {
            try {
                mRecordStream.close();
            } catch (IOException ignored) {
            }
            mRecordStream = null;
        }
    }

    /** While recording, a frame played out goes to the record file. */
    private void record(Frame frame, List<Runnable> events) {
        if (mRecordStream != null) {
            try {
                mRecordStream.write(frame.data);
            } catch (IOException e) {
                events.add(recordError(-1));
            }
        }
    }

    /** A write failed: writing stops and the listener hears onRecordErrorFile. */
    private Runnable recordError(final int code) {
        final OnRecordFileListener listener = mRecordListener;
        closeRecordStream();
        return new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecordErrorFile(PlaySDK.this, code);
                }
            }
        };
    }

    void tick() {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            if (!mOpened) {
                return;
            }
            long now = System.nanoTime();
            long elapsed = (now - mLastTick) / 1000000;
            mLastTick = now;
            if (mPlayState != PLAY_STATE_PLAYING || mFrames.isEmpty()) {
                bufferEvents(events);
            } else {
                Frame head = mFrames.peekFirst();
                if (!mPositionSet || head.timestamp > mPosition + GAP_JUMP_MS) {
                    mPosition = head.timestamp;
                    mPositionSet = true;
                } else {
                    mPosition += (long) (elapsed * mSpeed);
                }
                Frame shown = null;
                while (!mFrames.isEmpty() && mFrames.peekFirst().timestamp <= mPosition) {
                    shown = mFrames.pollFirst();
                    record(shown, events);
                }
                while (!mAudioFrames.isEmpty() && mAudioFrames.peekFirst().timestamp <= mPosition) {
                    record(mAudioFrames.pollFirst(), events);
                }
                if (mFrames.isEmpty() && shown != null) {
                    // Ran dry: the picture stays on the last frame until more data comes.
                    mPosition = shown.timestamp;
                }
                if (shown != null) {
                    mShownTimestamp = shown.timestamp;
                    if (shown.width != mShownWidth || shown.height != mShownHeight || !mSizeReported) {
                        mShownWidth = shown.width;
                        mShownHeight = shown.height;
                        mSizeReported = true;
                        final OnPictureSizeChangedListener l = mPictureSizeListener;
                        final int w = shown.width;
                        final int h = shown.height;
                        if (l != null) {
                            events.add(new Runnable() {
                                @Override
                                public void run() {
                                    l.onPictureSizeChanged(PlaySDK.this, w, h);
                                }
                            });
                        }
                    }
                }
                bufferEvents(events);
            }
        }
        fire(events);
    }

    /** Works out the buffer state from the held frames and queues the listener calls. */
    private void bufferEvents(List<Runnable> events) {
        final OnBufferStateListener l = mBufferStateListener;
        int count = mFrames.size();
        final int newState = count == 0 ? 0 : (count >= mBufferCountMax * 9 / 10 ? 2 : 1);
        final int oldState = mBufferState;
        final float percent = mBufferCountMax > 0 ? Math.min(100f, count * 100f / mBufferCountMax) : 0f;
        if (newState != oldState) {
            mBufferState = newState;
            if (l != null) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        l.onBufferStateChanged(PlaySDK.this, oldState, newState, percent);
                    }
                });
            }
        }
        long ahead = count == 0 ? 0 : mFrames.peekLast().timestamp - (mPositionSet ? mPosition : mFrames.peekFirst().timestamp);
        Boolean almost = null;
        if (!mAlmostEmpty && ahead < ALMOST_EMPTY_MS) {
            almost = true;
        } else if (mAlmostEmpty && ahead > ALMOST_EMPTY_CLEARED_MS) {
            almost = false;
        }
        if (almost != null) {
            mAlmostEmpty = almost;
            final boolean value = almost;
            if (l != null) {
                events.add(new Runnable() {
                    @Override
                    public void run() {
                        l.onBufferStateAlmostChange(PlaySDK.this, value);
                    }
                });
            }
        }
    }

    private static void fire(List<Runnable> events) {
        for (Runnable r : events) {
            r.run();
        }
    }

    static Frame parse(byte[] data, int offset, int length) {
        if (data == null || length < HEADER || offset < 0 || offset + length > data.length
            || data[offset] != 'H' || data[offset + 1] != 'B' || data[offset + 2] != 'F' || data[offset + 3] != 'R') {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(data, offset, length);
        b.position(offset + 4);
        Frame f = new Frame();
        f.width = b.getShort() & 0xFFFF;
        f.height = b.getShort() & 0xFFFF;
        b.get();
        b.get();
        f.timestamp = b.getLong();
        return f;
    }
}
