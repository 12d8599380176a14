/*
 * Stand-in for the DVR network SDK's device connection (BaseNetControl). Instead of talking to a
 * device over the network it works on a SimulatedDevice from the table devices.json: it checks
 * the login, keeps channel names, image params, alarm-input states, the last PTZ action and the
 * talk session on that device, streams timestamped live frames while a channel is open, answers
 * record files and record days from the recorded segments, and after startPlayback hands
 * getPlaybackData the frames of those segments from the start time on. No sockets, no addresses.
 *
 * Frames are plain byte blocks: "HBFR", width (2 bytes), height (2 bytes), channel (1 byte),
 * frame type (1 byte: 1 audio, 2 I-frame, 3 P-frame), timestamp (8 bytes), then filler payload.
 * The decoder stand-in (com.hanbang.playsdk.PlaySDK) reads this header.
 */
package com.hanbang.netsdk;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class BaseNetControl {

    /** Error codes the simulated devices answer (the app's ManagerError has their messages). */
    public static final int ERROR_OFFLINE = -320;
    public static final int ERROR_UNKNOWN_SN = -2010;
    public static final int ERROR_WRONG_PASSWORD = -2011;
    public static final int ERROR_INVALID_CHANNEL = -2014;
    public static final int ERROR_REFUSED = -2015;
    public static final int ERROR_NO_RECORD = -2016;

    public interface NetDataCallback {
        enum DataType {
            DATA_TYPE_AUDIO, DATA_TYPE_IFRAME, DATA_TYPE_PFRAME
        }

        void onDisconnected();

        void onNetData(DataType type, byte[] data, int nOffset, int nValidLength, long nTimestamp);
    }

    static final int FRAME_INTERVAL_MS = 40;      // 25 fps
    static final int FRAMES_PER_BLOCK = 25;       // an I-frame each second
    static final int FRAMES_PER_DATA_BLOCK = 4;   // a playback data block (all frames)
    static final int AUDIO_EVERY_FRAMES = 2;      // one audio frame every 80 ms
    static final int HEADER = 18;
    static final int I_FRAME_SIZE = 20000;
    static final int P_FRAME_SIZE = 5000;
    static final int AUDIO_FRAME_SIZE = 320;
    static final int PLAYBACK_WIDTH = 1280;
    static final int PLAYBACK_HEIGHT = 720;

    private static final AtomicLong smRxBytes = new AtomicLong();
    private static final AtomicLong smTxBytes = new AtomicLong();
    private static final ScheduledExecutorService smStreamPool = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "netsdk-stream");
        t.setDaemon(true);
        return t;
    });

    private SimulatedDevice mDevice;
    private final Map<Integer, ScheduledFuture<?>> mLive = new HashMap<>();
    private final Map<Integer, NetDataCallback> mLiveCallbacks = new HashMap<>();
    private final Map<Integer, PlaybackSession> mPlayback = new HashMap<>();

    /** Bytes received from and sent to all simulated devices since the process started. */
    public static long getTotalRxBytes() {
        return smRxBytes.get();
    }

    public static long getTotalTxBytes() {
        return smTxBytes.get();
    }

    /** 0, ERROR_UNKNOWN_SN or ERROR_WRONG_PASSWORD. */
    public synchronized int login(String sn, String user, String password) {
        smTxBytes.addAndGet(64);
        SimulatedDevice device = SimulatedDevice.find(sn);
        if (device == null) {
            return ERROR_UNKNOWN_SN;
        }
        if (!device.user.equals(user) || !device.password.equals(password)) {
            return ERROR_WRONG_PASSWORD;
        }
        mDevice = device;
        smRxBytes.addAndGet(256);
        return 0;
    }

    /** Closes every stream of this connection (their callbacks hear onDisconnected). */
    public void logout() {
        List<NetDataCallback> callbacks = new ArrayList<>();
        synchronized (this) {
            for (ScheduledFuture<?> f : mLive.values()) {
                f.cancel(false);
            }
            callbacks.addAll(mLiveCallbacks.values());
            mLive.clear();
            mLiveCallbacks.clear();
            for (PlaybackSession s : mPlayback.values()) {
                s.closed = true;
                callbacks.add(s.callback);
            }
            mPlayback.clear();
            if (mDevice != null && mDevice.talking) {
                mDevice.talking = false;
            }
            mDevice = null;
        }
        for (NetDataCallback cb : callbacks) {
            cb.onDisconnected();
        }
    }

    public synchronized String getOwner() {
        return mDevice == null ? null : mDevice.owner;
    }

    public synchronized String getDeviceName() {
        return mDevice == null ? null : mDevice.deviceName;
    }

    public synchronized int getNetworkType() {
        return mDevice == null ? 0 : mDevice.networkType;
    }

    public synchronized int getChannelCount() {
        return mDevice == null ? 0 : mDevice.channelCount();
    }

    public synchronized boolean hasZeroChannel() {
        return mDevice != null && mDevice.zeroChannel;
    }

    public synchronized int getAlarmInCount() {
        return mDevice == null ? 0 : mDevice.alarmIn.length;
    }

    public String getChannelName(int channel) {
        SimulatedDevice d = device();
        if (d == null || channel < 0 || channel >= d.channelCount()) {
            return null;
        }
        synchronized (d) {
            return d.channelNames[channel];
        }
    }

    public int setChannelName(int channel, String name) {
        SimulatedDevice d = device();
        if (d == null) {
            return ERROR_OFFLINE;
        }
        if (channel < 0 || channel >= d.channelCount() || name == null) {
            return ERROR_INVALID_CHANNEL;
        }
        smTxBytes.addAndGet(64 + name.length());
        synchronized (d) {
            d.channelNames[channel] = name;
        }
        return 0;
    }

    public int setVideoParam(int channel, VideoParam param) {
        SimulatedDevice d = device();
        if (d == null) {
            return ERROR_OFFLINE;
        }
        if (channel < 0 || channel >= d.channelCount() || param == null) {
            return ERROR_INVALID_CHANNEL;
        }
        smTxBytes.addAndGet(64);
        synchronized (d) {
            VideoParam kept = d.videoParams[channel];
            kept.brightValue = param.brightValue;
            kept.contrastValue = param.contrastValue;
            kept.saturationValue = param.saturationValue;
        }
        return 0;
    }

    /** A copy of the image params the device holds for a channel, or null. */
    public VideoParam getVideoParam(int channel) {
        SimulatedDevice d = device();
        if (d == null || channel < 0 || channel >= d.channelCount()) {
            return null;
        }
        synchronized (d) {
            VideoParam copy = new VideoParam();
            copy.brightValue = d.videoParams[channel].brightValue;
            copy.contrastValue = d.videoParams[channel].contrastValue;
            copy.saturationValue = d.videoParams[channel].saturationValue;
            return copy;
        }
    }

    public int ptzControl(int channel, int action) {
        SimulatedDevice d = device();
        if (d == null) {
            return ERROR_OFFLINE;
        }
        if (channel < 0 || channel >= d.channelCount()) {
            return ERROR_INVALID_CHANNEL;
        }
        smTxBytes.addAndGet(32);
        synchronized (d) {
            d.lastPtzAction[channel] = action;
        }
        return 0;
    }

    /** The last PTZ action code the device received on a channel, -1 if none. */
    public int getLastPtzAction(int channel) {
        SimulatedDevice d = device();
        if (d == null || channel < 0 || channel >= d.channelCount()) {
            return -1;
        }
        synchronized (d) {
            return d.lastPtzAction[channel];
        }
    }

    /** The states of the given alarm inputs, or null when offline. */
    public List<AlarmInInformation> getAlarmInStatus(List<Integer> indexes) {
        SimulatedDevice d = device();
        if (d == null) {
            return null;
        }
        List<AlarmInInformation> list = new ArrayList<>();
        synchronized (d) {
            for (Integer index : indexes) {
                if (index != null && index >= 0 && index < d.alarmIn.length) {
                    AlarmInInformation info = new AlarmInInformation();
                    info.alarmIndex = index;
                    info.alarmType = d.alarmIn[index];
                    list.add(info);
                }
            }
        }
        smRxBytes.addAndGet(16 * list.size());
        return list;
    }

    public int setAlarmInStatus(AlarmInInformation info) {
        SimulatedDevice d = device();
        if (d == null) {
            return ERROR_OFFLINE;
        }
        if (info == null || info.alarmIndex < 0 || info.alarmIndex >= d.alarmIn.length) {
            return ERROR_INVALID_CHANNEL;
        }
        smTxBytes.addAndGet(32);
        synchronized (d) {
            d.alarmIn[info.alarmIndex] = info.alarmType;
        }
        return 0;
    }

    /** Opens the device's talk session; ERROR_REFUSED when another one is already open. */
    public int startTalk() {
        SimulatedDevice d = device();
        if (d == null) {
            return ERROR_OFFLINE;
        }
        synchronized (d) {
            if (d.talking) {
                return ERROR_REFUSED;
            }
            d.talking = true;
        }
        return 0;
    }

    public void stopTalk() {
        SimulatedDevice d = device();
        if (d != null) {
            synchronized (d) {
                d.talking = false;
            }
        }
    }

    public boolean isTalking() {
        SimulatedDevice d = device();
        if (d == null) {
            return false;
        }
        synchronized (d) {
            return d.talking;
        }
    }

    /**
     * Opens a live stream: from now on, a video frame every 40 ms (an I-frame each second) and an
     * audio frame every 80 ms, stamped with the current time. videoType picks the picture size
     * (10 1920x1080, 20 1280x720, 30 704x576, else 352x288).
     */
    public synchronized int startRealPlay(final int channel, int videoType, final NetDataCallback callback) {
        if (mDevice == null) {
            return ERROR_OFFLINE;
        }
        if (!mDevice.isStreamChannel(channel)) {
            return ERROR_INVALID_CHANNEL;
        }
        if (mLive.containsKey(channel)) {
            return 0;
        }
        final int width;
        final int height;
        switch (videoType) {
            case 10: width = 1920; height = 1080; break;
            case 20: width = 1280; height = 720; break;
            case 30: width = 704; height = 576; break;
            default: width = 352; height = 288; break;
        }
        smTxBytes.addAndGet(64);
        Runnable tick = new Runnable() {
            int frame = 0;

            @Override
            public void run() {
                synchronized (callback) {
                    if (!isCancelled()) {
                        sendFrame();
                    }
                }
            }

            boolean isCancelled() {
                synchronized (BaseNetControl.this) {
                    return mLiveCallbacks.get(channel) != callback;
                }
            }

            void sendFrame() {
                long now = System.currentTimeMillis();
                boolean iFrame = frame % FRAMES_PER_BLOCK == 0;
                deliver(callback, iFrame ? 2 : 3, width, height, channel, now);
                if (frame % AUDIO_EVERY_FRAMES == 0) {
                    deliver(callback, 1, width, height, channel, now);
                }
                frame++;
            }
        };
        mLiveCallbacks.put(channel, callback);
        mLive.put(channel, smStreamPool.scheduleAtFixedRate(tick, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS));
        return 0;
    }

    /** Closes the live stream; once it returns no more frames of it come. */
    public void stopRealPlay(int channel) {
        ScheduledFuture<?> f;
        NetDataCallback callback;
        synchronized (this) {
            f = mLive.remove(channel);
            callback = mLiveCallbacks.remove(channel);
        }
        if (f != null) {
            f.cancel(false);
            synchronized (callback) {
                // waits for a frame being delivered
            }
        }
    }

    /**
     * Opens playback of a channel's recordings between startTime and stopTime. Data flows only
     * when asked for with getPlaybackData. ERROR_NO_RECORD when nothing is recorded in between.
     */
    public synchronized int startPlayback(int channel, long startTime, long stopTime, NetDataCallback callback) {
        if (mDevice == null) {
            return ERROR_OFFLINE;
        }
        if (channel < 0 || channel >= mDevice.channelCount()) {
            return ERROR_INVALID_CHANNEL;
        }
        smTxBytes.addAndGet(64);
        boolean any = false;
        for (long[] r : mDevice.recordings(channel)) {
            if (r[1] > startTime && r[0] <= stopTime) {
                any = true;
                break;
            }
        }
        if (!any) {
            return ERROR_NO_RECORD;
        }
        PlaybackSession old = mPlayback.remove(channel);
        if (old != null) {
            old.closed = true;
        }
        PlaybackSession s = new PlaybackSession();
        s.channel = channel;
        s.cursor = startTime;
        s.stopTime = stopTime;
        s.callback = callback;
        s.device = mDevice;
        mPlayback.put(channel, s);
        return 0;
    }

    /** Closes the playback; once it returns no more data of it comes. */
    public void stopPlayback(int channel) {
        PlaybackSession s;
        synchronized (this) {
            s = mPlayback.remove(channel);
        }
        if (s != null) {
            s.closed = true;
            synchronized (s) {
                // waits for a delivery in progress to end
            }
        }
    }

    /**
     * Sends the next blocks of an open playback on a stream thread: 4 frames (160 ms) each when
     * all frames are asked for (dataType 0), one I-frame (a second) each for I-frames only (1). Gaps between recordings are skipped;
     * nothing comes after the stop time. Returns 0 when the request is taken.
     */
    public synchronized int getPlaybackData(int channel, final int blocks, final int dataType) {
        final PlaybackSession s = mPlayback.get(channel);
        if (s == null) {
            return ERROR_INVALID_CHANNEL;
        }
        smTxBytes.addAndGet(32);
        smStreamPool.execute(new Runnable() {
            @Override
            public void run() {
                s.send(blocks, dataType);
            }
        });
        return 0;
    }

    /**
     * The record files of a channel on the day that holds the given time: each recorded stretch of
     * that day cut into files of at most an hour. type 0xFF means every type. Null when offline.
     */
    public List<RecordFileParam> findRecordFile(int channel, int type, long time) {
        SimulatedDevice d = device();
        if (d == null) {
            return null;
        }
        smTxBytes.addAndGet(64);
        long dayStart = dayStart(time);
        long dayStop = dayStart + 24L * 3600 * 1000;
        List<RecordFileParam> files = new ArrayList<>();
        for (long[] r : d.recordings(channel)) {
            if (type != 0xFF && type != r[2]) {
                continue;
            }
            long start = Math.max(r[0], dayStart);
            long stop = Math.min(r[1], dayStop);
            while (start < stop) {
                long end = Math.min(stop, start + 3600L * 1000);
                files.add(new RecordFileParam(start, end, (int) r[2], bytesBetween(start, end)));
                start = end;
            }
        }
        smRxBytes.addAndGet(32 * files.size());
        return files;
    }

    /**
     * byte[31]: entry i is 1 when the channel has a recording on day i + 1 of the month (month
     * 0-based, as java.util.Calendar counts). Null when offline.
     */
    public byte[] queryRecordDayInMonth(int channel, int year, int month, int reserved, int type) {
        SimulatedDevice d = device();
        if (d == null) {
            return null;
        }
        smTxBytes.addAndGet(32);
        byte[] days = new byte[31];
        Calendar c = Calendar.getInstance();
        for (long[] r : d.recordings(channel)) {
            if (type != 0xFF && type != r[2]) {
                continue;
            }
            for (long t = r[0]; t < r[1]; ) {
                c.setTimeInMillis(t);
                if (c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month) {
                    days[c.get(Calendar.DAY_OF_MONTH) - 1] = 1;
                }
                c.setTimeInMillis(dayStart(t));
                c.add(Calendar.DATE, 1);
                t = c.getTimeInMillis();
            }
        }
        smRxBytes.addAndGet(31);
        return days;
    }

    private synchronized SimulatedDevice device() {
        return mDevice;
    }

    /** Midnight of the day that holds the given time. */
    static long dayStart(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    static long bytesBetween(long start, long stop) {
        long seconds = (stop - start) / 1000;
        return seconds * (I_FRAME_SIZE + (FRAMES_PER_BLOCK - 1) * P_FRAME_SIZE
            + FRAMES_PER_BLOCK / AUDIO_EVERY_FRAMES * AUDIO_FRAME_SIZE + HEADER * 40);
    }

    static void deliver(NetDataCallback callback, int frameType, int width, int height, int channel, long timestamp) {
        int size = frameType == 2 ? I_FRAME_SIZE : frameType == 3 ? P_FRAME_SIZE : AUDIO_FRAME_SIZE;
        byte[] data = new byte[HEADER + size];
        ByteBuffer b = ByteBuffer.wrap(data);
        b.put((byte) 'H').put((byte) 'B').put((byte) 'F').put((byte) 'R');
        b.putShort((short) width).putShort((short) height);
        b.put((byte) channel).put((byte) frameType).putLong(timestamp);
        for (int i = HEADER; i < data.length; i++) {
            data[i] = (byte) (timestamp + i);
        }
        smRxBytes.addAndGet(data.length);
        NetDataCallback.DataType type = frameType == 2 ? NetDataCallback.DataType.DATA_TYPE_IFRAME
            : frameType == 3 ? NetDataCallback.DataType.DATA_TYPE_PFRAME : NetDataCallback.DataType.DATA_TYPE_AUDIO;
        callback.onNetData(type, data, 0, data.length, timestamp);
    }

    static class PlaybackSession {
        int channel;
        long cursor;
        long stopTime;
        NetDataCallback callback;
        SimulatedDevice device;
        volatile boolean closed;

        /**
         * A block is 4 frames (160 ms) of all frames, or one I-frame (a second) when only
         * I-frames are asked for. An I-frame comes every 25 frames from a recording's start.
         */
        synchronized void send(int blocks, int dataType) {
            List<long[]> recordings = device.recordings(channel);
            int framesPerBlock = dataType == 0 ? FRAMES_PER_DATA_BLOCK : 1;
            for (int b = 0; b < blocks && !closed; b++) {
                for (int f = 0; f < framesPerBlock && !closed; f++) {
                    long[] current = null;
                    for (long[] r : recordings) {
                        if (r[1] > cursor) {
                            current = r;
                            break;
                        }
                    }
                    if (current == null) {
                        return;
                    }
                    if (cursor < current[0]) {
                        cursor = current[0];
                    }
                    long frameNo = (cursor - current[0]) / FRAME_INTERVAL_MS;
                    if (dataType != 0 && frameNo % FRAMES_PER_BLOCK != 0) {
                        // Only I-frames: on to the next I-frame position.
                        frameNo = (frameNo / FRAMES_PER_BLOCK + 1) * FRAMES_PER_BLOCK;
                        cursor = current[0] + frameNo * FRAME_INTERVAL_MS;
                        if (cursor >= current[1]) {
                            f--;
                            continue;
                        }
                    }
                    if (cursor >= stopTime) {
                        return;
                    }
                    boolean iFrame = frameNo % FRAMES_PER_BLOCK == 0;
                    deliver(callback, iFrame ? 2 : 3, PLAYBACK_WIDTH, PLAYBACK_HEIGHT, channel, cursor);
                    if (dataType == 0 && frameNo % AUDIO_EVERY_FRAMES == 0) {
                        deliver(callback, 1, PLAYBACK_WIDTH, PLAYBACK_HEIGHT, channel, cursor);
                    }
                    cursor = current[0] + (frameNo + 1) * FRAME_INTERVAL_MS;
                }
            }
        }
    }
}
