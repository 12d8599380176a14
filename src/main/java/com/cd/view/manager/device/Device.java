/*
 * Holds one device of the account: login data, parameters read at login, the channel list with an
 * optional zero channel, the connection state and the talkback flag. login() queues performLogin
 * on the thread pool, which, under a lock, connects through mHbNet, rebuilds or renames the
 * channels, saves the account and then sets the state, broadcasting any change locally. Alarm,
 * talkback and video requests check state 1 before using mHbNet. Lifecycle events fan out to every
 * channel, the zero channel included, and toJson/fromJson save and restore the device without
 * connecting, so a restored device stays at -1 until it logs in.
 */
package com.cd.view.manager.device;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cd.view.manager.ApplicationCallback;
import com.cd.view.manager.ManagerError;
import com.cd.view.manager.account.Account;
import com.cd.view.util.Log;
import com.hanbang.netsdk.AlarmInInformation;
import com.hanbang.netsdk.BaseNetControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A DVR/NVR of the account: its login data, the parameters it reported, its channels (and zero
 * channel), its connection state (1 online, 0 offline, -1 not yet known), alarm inputs and
 * talkback. It connects through mHbNet on the thread pool and broadcasts each state change as
 * action.ydt.device_connection_state_changed.
 */
public class Device implements ApplicationCallback, DeviceCallback {

    static final String TAG = Device.class.getSimpleName();

    public static final String ACTION_CONNECTION_STATE_CHANGED = "action.ydt.device_connection_state_changed";
    /**
     * Extras of the broadcast: the serial, the new state, and whether the channel list changed.
     */
    public static final String EXTRA_DEVICE_SN = "extra_device_sn";
    public static final String EXTRA_CONNECTION_STATE = "extra_connection_state";
    public static final String EXTRA_CHANNEL_CHANGED = "extra_channel_changed";

    public interface StartTalkbackCallback {
        void onStartTalkback(int error, Object tag);
    }

    public interface GetAlarmInStatusCallBack {
        void OnGetAlarmInStatus(List<AlarmInInformation> alarmInInformations, Object tag);
    }

    public interface SetAlarmInStatusCallBack {
        void OnSetAlarmInStatus(int error, Object tag);
    }

    /** What the device reported at its last login. */
    public static class DeviceParam {
        public String deviceName;
        public int networkType;
        public int alarmInCount;
    }

    final String mDeviceSn;
    final String mName;
    final String mUser;
    final String mPassword;
    /**
     * The one connection used for everything on this device; it is final and is logged out in
     * onDestroy.
     */
    final BaseNetControl mHbNet = new BaseNetControl();
    final DeviceParam mDeviceParam = new DeviceParam();
    /**
     * Copy-on-write so readers on any thread can iterate while performLogin changes the list;
     * getChannels still returns its own copy.
     */
    final List<Channel> mChannels = new CopyOnWriteArrayList<Channel>();
    /**
     * Volatile because setChannels replaces it on a pool thread while other threads read it.
     */
    volatile Channel mZeroChannel;
    /**
     * -1 before the first login attempt ends and again after onDestroy; otherwise 1 or 0.
     */
    volatile int mConnectionState = -1;
    volatile boolean mTalkbacking;
    /**
     * Serializes performLogin so two queued logins never connect at once.
     */
    private final Object mLoginLock = new Object();

    public Device(String deviceSn, String name, String user, String password) {
        mDeviceSn = deviceSn;
        // A null name is stored as empty; deviceName falls back to the serial until a login
        // reports the real one.
        mName = name == null ? "" : name;
        mUser = user;
        mPassword = password;
        mDeviceParam.deviceName = deviceSn;
    }

    /**
     * Checks serial, user and password with the device, and whether it is bound to an owner
     * (owner[0] gets it). 0, -2010 unknown serial, -2011 wrong user/password, -2013 bound to
     * another owner. Blocks: call it off the UI thread.
     */
    public static int checkAccount(String deviceSn, String user, String password, String[] owner) {
        // A separate connection, so checking does not touch any Device's state.
        BaseNetControl net = new BaseNetControl();
        int error = net.login(deviceSn, user, password);
        if (0 == error) {
            String deviceOwner = net.getOwner();
            // Logout only follows a successful login; owner[0] is written only when an owner is
            // set, so the caller's array needs at least one slot.
            net.logout();
            if (deviceOwner != null && !deviceOwner.isEmpty()) {
                owner[0] = deviceOwner;
                error = ManagerError.ERROR_OWNED_BY_OTHER;
            }
        }
        return error;
    }

    public String getDeviceSn() {
        return mDeviceSn;
    }

    /** The name the user gave the device; may be empty. */
    public String getName() {
        return mName;
    }

    public DeviceParam getDeviceParam() {
        return mDeviceParam;
    }

    public int getConnectionState() {
        return mConnectionState;
    }

    /** The channels (without the zero channel), in index order. */
    public List<Channel> getChannels() {
        return new ArrayList<Channel>(mChannels);
    }

    /** The channel with this index (the zero channel's index is the channel count), else null. */
    public Channel getChannel(int index) {
        // Regular channels are looked up by position; with 4 channels, index 4 can only be the
        // zero channel and index 5 gives null.
        if (index >= 0 && index < mChannels.size()) {
            return mChannels.get(index);
        }
        Channel zero = mZeroChannel;
        if (zero != null && zero.getIndex() == index) {
            return zero;
        }
        return null;
    }

    /** The channel that shows all channels in one picture, or null when the device has none. */
    public Channel getZeroChannel() {
        return mZeroChannel;
    }

    public int getAlarmInStatusCount() {
        return mDeviceParam.alarmInCount;
    }

    /** Connects to the device on the thread pool (once at a time). */
    public void login() {
        Account.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                performLogin();
            }
        });
    }

    void performLogin() {
        synchronized (mLoginLock) {
            // Already online: a second queued login returns without reconnecting or broadcasting.
            if (1 == mConnectionState) {
                return;
            }
            int error = mHbNet.login(mDeviceSn, mUser, mPassword);
            boolean channelChanged = false;
            if (0 == error) {
                mDeviceParam.deviceName = mHbNet.getDeviceName();
                mDeviceParam.networkType = mHbNet.getNetworkType();
                mDeviceParam.alarmInCount = mHbNet.getAlarmInCount();
                // Names are read one by one so setChannels gets the device's full list in index
                // order.
                int count = mHbNet.getChannelCount();
                String[] names = new String[count];
                for (int i = 0; i < count; i++) {
                    names[i] = mHbNet.getChannelName(i);
                }
                // The channel changes are applied before the state is set, so listeners of the
                // broadcast already see the new list.
                channelChanged = setChannels(names, mHbNet.hasZeroChannel());
                Log.i(TAG, this + "登录成功，通道数=" + count);
                // Saved so the new names and counts survive a restart through toJson.
                Account.getInstance().saveDevices();
            } else {
                Log.w(TAG, this + "登录失败，error=" + error);
            }
            // Set on both paths, so a failed first login turns -1 into 0 and broadcasts it.
            setConnectionState(0 == error ? 1 : 0, channelChanged);
        }
    }

    /** Makes the channel list match the device; true when the channels changed. */
    boolean setChannels(String[] names, boolean zeroChannel) {
        // A count change, or a zero channel appearing or disappearing, counts as a change even if
        // every name matches.
        boolean changed = names.length != mChannels.size() || zeroChannel != (mZeroChannel != null);
        // A different count rebuilds every channel: the old ones are destroyed, stopping their
        // players, and the new ones start with no players.
        if (names.length != mChannels.size()) {
            for (Channel channel : mChannels) {
                channel.onDestroy();
            }
            List<Channel> list = new ArrayList<Channel>();
            for (int i = 0; i < names.length; i++) {
                list.add(new Channel(this, i, names[i], false));
            }
            mChannels.clear();
            mChannels.addAll(list);
        } else {
            for (int i = 0; i < names.length; i++) {
                Channel channel = mChannels.get(i);
                // Same count: names are updated in place, so running video keeps its Channel; a
                // null name from the device leaves the old one.
                if (names[i] != null && !names[i].equals(channel.getName())) {
                    channel.mName = names[i];
                    changed = true;
                }
            }
        }
        Channel zero = mZeroChannel;
        // The zero channel's index must equal the channel count; going from 4 to 8 channels
        // destroys the zero channel at index 4 and makes a new one at index 8.
        if (zeroChannel && (zero == null || zero.getIndex() != names.length)) {
            if (zero != null) {
                zero.onDestroy();
            }
            mZeroChannel = new Channel(this, names.length, null, true);
        } else if (!zeroChannel && zero != null) {
            zero.onDestroy();
            mZeroChannel = null;
        }
        return changed;
    }

    void setConnectionState(int state, boolean channelChanged) {
        // No broadcast when nothing changed, so repeated failed logins stay quiet.
        if (state == mConnectionState && !channelChanged) {
            return;
        }
        mConnectionState = state;
        // The state is stored even without a context; only the broadcast is skipped.
        Context context = Account.getInstance().getContext();
        if (context != null) {
            Intent intent = new Intent(ACTION_CONNECTION_STATE_CHANGED);
            intent.putExtra(EXTRA_DEVICE_SN, mDeviceSn);
            intent.putExtra(EXTRA_CONNECTION_STATE, state);
            intent.putExtra(EXTRA_CHANNEL_CHANGED, channelChanged);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            Log.i(TAG, this + "发送连接状态广播，state=" + state + "，channelChanged=" + channelChanged);
        }
    }

    /** Reads the states of the given alarm inputs on the thread pool; null when offline. */
    public void getAlarmInStatus(int reserved, final List<Integer> alarmIndexes, List<Integer> reserved2,
                                 final GetAlarmInStatusCallBack callback, final Object tag) {
        // Copied on the caller's thread so later changes to the caller's list do not affect the
        // request.
        final List<Integer> indexes = new ArrayList<Integer>(alarmIndexes);
        Account.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                List<AlarmInInformation> list = null;
                // When offline, the callback gets null rather than an empty list.
                if (1 == mConnectionState) {
                    list = mHbNet.getAlarmInStatus(indexes);
                }
                if (callback != null) {
                    callback.OnGetAlarmInStatus(list, tag);
                }
            }
        });
    }

    /** Sends one alarm input's state to the device on the thread pool. */
    public void setAlarmInStatus(final AlarmInInformation info, final SetAlarmInStatusCallBack callback, final Object tag) {
        Account.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                int error = 1 == mConnectionState ? mHbNet.setAlarmInStatus(info) : ManagerError.ERROR_DEVICE_OFFLINE;
                if (callback != null) {
                    callback.OnSetAlarmInStatus(error, tag);
                }
            }
        });
    }

    /** Opens a talk session with the device on the thread pool. */
    public void startTalkback(final StartTalkbackCallback callback, final Object tag) {
        Account.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                int error;
                if (1 != mConnectionState) {
                    error = ManagerError.ERROR_DEVICE_OFFLINE;
                } else if (mTalkbacking) {
                    error = 0;
                } else {
                    error = mHbNet.startTalk();
                    // The flag is set only when the device accepted the session.
                    mTalkbacking = 0 == error;
                }
                Log.i(TAG, Device.this + "开启对讲，error=" + error);
                if (callback != null) {
                    callback.onStartTalkback(error, tag);
                }
            }
        });
    }

    public void stopTalkback() {
        if (mTalkbacking) {
            // Cleared before stopTalk so a second call does nothing.
            mTalkbacking = false;
            mHbNet.stopTalk();
            Log.i(TAG, this + "关闭对讲");
        }
    }

    public boolean isTalkbacking() {
        return mTalkbacking;
    }

    /** Stops recording and video on every channel. */
    public void stopAll() {
        // Recording is stopped before the video it records; the zero channel is included.
        for (Channel channel : allChannels()) {
            channel.stopRecord();
            channel.stopVideo();
        }
    }

    List<Channel> allChannels() {
        // A copy plus the zero channel, taken once, so a concurrent setChannels does not change
        // what is iterated.
        List<Channel> list = new ArrayList<Channel>(mChannels);
        Channel zero = mZeroChannel;
        if (zero != null) {
            list.add(zero);
        }
        return list;
    }

    @Override
    public void onForeground() {
        // Both 0 and -1 start a new login in the background.
        if (1 != mConnectionState) {
            login();
        }
        for (Channel channel : allChannels()) {
            channel.onForeground();
        }
    }

    @Override
    public void onBackground() {
        // Talkback is closed before the channels hear of the background.
        stopTalkback();
        for (Channel channel : allChannels()) {
            channel.onBackground();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        for (Channel channel : allChannels()) {
            channel.onTrimMemory(level);
        }
    }

    /** The device leaves the account or the account reloads: stop everything and log out. */
    @Override
    public void onDestroy() {
        stopTalkback();
        for (Channel channel : allChannels()) {
            channel.onDestroy();
        }
        // Logged out only after every channel has stopped its players.
        mHbNet.logout();
        // Set directly, so no broadcast is sent for this state.
        mConnectionState = -1;
    }

    /** The device as the account keeps it on disk. */
    public JSONObject toJson() throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("sn", mDeviceSn);
        jo.put("name", mName);
        jo.put("user", mUser);
        jo.put("password", mPassword);
        // The parameters are saved so a restored device can show them before it connects.
        jo.put("deviceName", mDeviceParam.deviceName);
        jo.put("networkType", mDeviceParam.networkType);
        jo.put("alarmInCount", mDeviceParam.alarmInCount);
        jo.put("zeroChannel", mZeroChannel != null);
        JSONArray names = new JSONArray();
        for (Channel channel : mChannels) {
            // getName stores an unnamed channel under its CHnn default.
            names.put(channel.getName());
        }
        jo.put("channels", names);
        return jo;
    }

    public static Device fromJson(JSONObject jo) throws JSONException {
        Device device = new Device(jo.getString("sn"), jo.optString("name"), jo.getString("user"), jo.getString("password"));
        // Missing keys fall back: deviceName to the serial, the counts to 0, and the channel list
        // to empty.
        device.mDeviceParam.deviceName = jo.optString("deviceName", device.mDeviceSn);
        device.mDeviceParam.networkType = jo.optInt("networkType");
        device.mDeviceParam.alarmInCount = jo.optInt("alarmInCount");
        JSONArray names = jo.optJSONArray("channels");
        String[] array = new String[names == null ? 0 : names.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = names.getString(i);
        }
        // The channels are built from the stored names without connecting; the state stays at -1.
        device.setChannels(array, jo.optBoolean("zeroChannel"));
        return device;
    }

    @Override
    public String toString() {
        return "设备" + mDeviceSn;
    }
}
