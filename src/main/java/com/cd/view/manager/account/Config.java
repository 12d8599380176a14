/*
 * Wraps the "config" SharedPreferences with typed getters and setters, each under a fixed key.
 * Per-device values add the serial to the key, and per-channel image values add the serial and the
 * channel index. Every setter uses apply(), so the in-memory value changes at once and the write
 * to disk happens in the background. Getters that take a default fall back to the caller's value;
 * the others have fixed defaults.
 */
package com.cd.view.manager.account;

import android.content.Context;
import android.content.SharedPreferences;

import com.cd.view.manager.device.Device;

/**
 * The app's settings, kept in SharedPreferences: current device and channel, grid per device,
 * definition, sound, image params per device and channel, time-axis scale, playback state, and
 * the alarm and network-speed switches.
 */
public class Config {

    static final String PREFS = "config";

    private final SharedPreferences mPrefs;

    Config(Context context) {
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getCurrentDevice() {
        // Empty until a device has been chosen.
        return mPrefs.getString("current_device", "");
    }

    public void setCurrentDevice(String deviceSn) {
        mPrefs.edit().putString("current_device", deviceSn).apply();
    }

    public int getCurrentChannel(Device device) {
        // Keyed by serial, so each device remembers its own channel; index 0 until one is set.
        return mPrefs.getInt("current_channel_" + device.getDeviceSn(), 0);
    }

    public void setCurrentChannel(Device device, int channelIndex) {
        mPrefs.edit().putInt("current_channel_" + device.getDeviceSn(), channelIndex).apply();
    }

    /** 1 (1x1), 2 (2x2), 3 (zero-channel page) or 9 (3x3); 0 when never set. */
    public int getDeviceGridSize(String deviceSn) {
        // 0 means no size has been stored for this serial.
        return mPrefs.getInt("grid_size_" + deviceSn, 0);
    }

    public void setDeviceGridSize(String deviceSn, int gridSize) {
        mPrefs.edit().putInt("grid_size_" + deviceSn, gridSize).apply();
    }

    public int getVideoType(int defaultType) {
        return mPrefs.getInt("video_type", defaultType);
    }

    public void setVideoType(int videoType) {
        mPrefs.edit().putInt("video_type", videoType).apply();
    }

    public boolean getEnableSound() {
        // Sound, alarms and network-speed stats all default to on until a value is stored.
        return mPrefs.getBoolean("enable_sound", true);
    }

    public void setEnableSound(boolean enable) {
        mPrefs.edit().putBoolean("enable_sound", enable).apply();
    }

    public boolean getEnableAlarm() {
        // This class has no setter for enable_alarm, so here it reads true unless the key was
        // written some other way.
        return mPrefs.getBoolean("enable_alarm", true);
    }

    public boolean getEnableNetworkStats() {
        return mPrefs.getBoolean("enable_network_stats", true);
    }

    /**
     * The caller supplies the default scale used before one is stored.
     */
    public int getTimeAxisScale(int defaultScale) {
        return mPrefs.getInt("time_axis_scale", defaultScale);
    }

    public void setPlayBackState(boolean playing) {
        mPrefs.edit().putBoolean("playback_state", playing).apply();
    }

    public void setPlayBackTime(long time) {
        mPrefs.edit().putLong("playback_time", time).apply();
    }

    public int getVideoBrightValue(String deviceSn, int channelIndex, int defaultValue) {
        return mPrefs.getInt(imageKey("bright", deviceSn, channelIndex), defaultValue);
    }

    public void setVideoBrightValue(String deviceSn, int channelIndex, int value) {
        mPrefs.edit().putInt(imageKey("bright", deviceSn, channelIndex), value).apply();
    }

    public int getVideoContrastValue(String deviceSn, int channelIndex, int defaultValue) {
        return mPrefs.getInt(imageKey("contrast", deviceSn, channelIndex), defaultValue);
    }

    public void setVideoContrastValue(String deviceSn, int channelIndex, int value) {
        mPrefs.edit().putInt(imageKey("contrast", deviceSn, channelIndex), value).apply();
    }

    public int getVideoSaturationValue(String deviceSn, int channelIndex, int defaultValue) {
        return mPrefs.getInt(imageKey("saturation", deviceSn, channelIndex), defaultValue);
    }

    public void setVideoSaturationValue(String deviceSn, int channelIndex, int value) {
        mPrefs.edit().putInt(imageKey("saturation", deviceSn, channelIndex), value).apply();
    }

    /**
     * Builds keys such as "contrast_<sn>_1" for channel 1; the three image values share this shape
     * and differ only in the prefix.
     */
    private static String imageKey(String name, String deviceSn, int channelIndex) {
        return name + "_" + deviceSn + "_" + channelIndex;
    }
}
