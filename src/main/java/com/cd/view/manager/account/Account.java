/*
 * Holds one process-wide account. A singleton that init fills from the "account"
 * SharedPreferences, where devices and alarms are stored as JSON arrays, plus the Config,
 * NetworkStats and CurrentAccount built from the same context. init must run before the other
 * methods, since most of them read mContext, mConfig or mNetworkStats. Devices sit in a
 * synchronized list read through copies; alarms sit in a plain list guarded by its own monitor,
 * and every change to them is written to storage and announced by a local broadcast. Two static
 * daemon pools serve the whole manager layer: a scheduled one of four threads and a cached one.
 */
package com.cd.view.manager.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.cd.view.manager.ApplicationCallback;
import com.cd.view.manager.device.Device;
import com.cd.view.manager.networkStats.NetworkStats;
import com.cd.view.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The account in use: its devices (kept in SharedPreferences), settings, folders and unread
 * alarms, and the shared thread pools of the manager layer.
 */
public class Account implements ApplicationCallback {

    static final String TAG = Account.class.getSimpleName();

    /**
     * Local broadcast sent on every alarm change. EXTRA_DEVICE_SN carries the serial of a new
     * alarm, or null after mark-all-read; EXTRA_UNREAD_COUNT carries the unread total at send
     * time.
     */
    public static final String ACTION_DEVICE_ALARM_CHANGED = "action.ydt.device_alarm_changed";
    public static final String EXTRA_DEVICE_SN = "extra_device_sn";
    public static final String EXTRA_UNREAD_COUNT = "extra_unread_count";

    static final String PREFS = "account";
    static final String KEY_DEVICES = "devices";
    static final String KEY_ALARMS = "alarms";
    static final String KEY_SIGNED_IN_USER = "signed_in_user";

    public interface InitCallback {
        void onInit(int error, Object tag);
    }

    public interface AddDeviceCallback {
        /**
         * owner is whatever Device.checkAccount put into its one-element array, or null if it put
         * nothing there.
         */
        void onAddDevice(int error, String owner, Object tag);
    }

    private static final Account smInstance = new Account();

    /**
     * Daemon threads, so the pools never keep the process alive; both are created with the class
     * and shared by every caller of getTimerPool and getThreadPool.
     */
    private static final ScheduledExecutorService smTimerPool =
        Executors.newScheduledThreadPool(4, new DaemonFactory("ydt-timer"));
    private static final ExecutorService smThreadPool =
        Executors.newCachedThreadPool(new DaemonFactory("ydt-worker"));

    private Context mContext;
    /**
     * Volatile because LoadingActivity reads it on the UI thread while init may set it on another
     * thread.
     */
    private volatile boolean mInited;
    private final List<Device> mDevices = Collections.synchronizedList(new ArrayList<Device>());
    /**
     * A plain list: every access is inside synchronized (mAlarms), and saveAlarms relies on its
     * callers holding that lock.
     */
    private final List<Alarm> mAlarms = new ArrayList<Alarm>();
    private Config mConfig;
    private NetworkStats mNetworkStats;
    private CurrentAccount mCurrentAccount;

    public static Account getInstance() {
        return smInstance;
    }

    public static ScheduledExecutorService getTimerPool() {
        return smTimerPool;
    }

    public static ExecutorService getThreadPool() {
        return smThreadPool;
    }

    /**
     * Loads the account state of this app (devices, settings, alarms), starts connecting the
     * devices and answers 0. Calling it again (a new process or host) reloads everything.
     */
    public void init(Context context, InitCallback callback, Object tag) {
        // Nothing below changes it, so the callback always receives 0.
        int error = 0;
        synchronized (this) {
            // Each device from a previous init gets onDestroy before the list is cleared, and the
            // old NetworkStats is stopped before it is replaced, so a second call does not leave
            // old instances running beside the new ones.
            for (Device device : getMyDevices()) {
                device.onDestroy();
            }
            mDevices.clear();
            if (mNetworkStats != null) {
                mNetworkStats.stop();
            }
            // The application context is kept so the singleton does not hold an activity; the
            // passed context is the fallback when there is none.
            mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            SharedPreferences sp = prefs();
            // A missing key gives null, which makes CurrentAccount report the local account.
            mCurrentAccount = new CurrentAccount(sp.getString(KEY_SIGNED_IN_USER, null));
            mConfig = new Config(mContext);
            mNetworkStats = new NetworkStats(mContext);
            try {
                // The "[]" default makes a first run load an empty list. A JSONException ends
                // loading at the bad entry: entries read before it are kept, and the callback
                // still gets 0.
                JSONArray devices = new JSONArray(sp.getString(KEY_DEVICES, "[]"));
                for (int i = 0; i < devices.length(); i++) {
                    mDevices.add(Device.fromJson(devices.getJSONObject(i)));
                }
                synchronized (mAlarms) {
                    mAlarms.clear();
                    JSONArray alarms = new JSONArray(sp.getString(KEY_ALARMS, "[]"));
                    for (int i = 0; i < alarms.length(); i++) {
                        mAlarms.add(Alarm.fromJson(alarms.getJSONObject(i)));
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "读取账户数据失败 " + e);
            }
            // Set inside the lock and after loading, so a reader that sees true finds the lists
            // filled.
            mInited = true;
        }
        Log.i(TAG, "Account初始化完成，设备数=" + mDevices.size());
        // Logins and the stats start run after the lock is released, so device.login() never runs
        // while the instance lock is held.
        for (Device device : getMyDevices()) {
            device.login();
        }
        if (mConfig.getEnableNetworkStats()) {
            mNetworkStats.start();
        }
        if (callback != null) {
            // Called on the caller's thread, before init returns.
            callback.onInit(error, tag);
        }
    }

    public boolean isInited() {
        return mInited;
    }

    public Context getContext() {
        return mContext;
    }

    SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public CurrentAccount getCurrentAccount() {
        return mCurrentAccount;
    }

    public Config getConfig() {
        return mConfig;
    }

    public NetworkStats getNetworkStats() {
        return mNetworkStats;
    }

    /** A copy of the account's devices, in the order they were added. */
    public List<Device> getMyDevices() {
        // Copying under the list's own lock lets callers iterate while other threads add devices.
        synchronized (mDevices) {
            return new ArrayList<Device>(mDevices);
        }
    }

    public Device findDeviceBySn(String sn) {
        // A null serial finds nothing.
        if (sn == null) {
            return null;
        }
        synchronized (mDevices) {
            for (Device device : mDevices) {
                if (sn.equals(device.getDeviceSn())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Checks the serial, user and password with the device on the thread pool and answers on that
     * thread: 0 (the device joins the account, is saved and connects), -2012 (already added), or
     * the device's error (-2010 unknown serial, -2011 wrong user/password, -2013 with the owner).
     */
    public void addDeviceBySn(final String sn, final String user, final String password,
                              final AddDeviceCallback callback, final Object tag) {
        // The duplicate check and the device check run on a worker, and the callback is invoked on
        // that worker too, so UI callers must post back to the UI thread themselves.
        smThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                // One-element array through which Device.checkAccount can hand back the owner; it
                // stays null otherwise.
                String[] owner = new String[1];
                int error;
                // A serial already in the list answers -2012 without calling checkAccount.
                if (findDeviceBySn(sn) != null) {
                    error = com.cd.view.manager.ManagerError.ERROR_DEVICE_EXISTS;
                } else {
                    error = Device.checkAccount(sn, user, password, owner);
                }
                if (0 == error) {
                    // The new device gets an empty name, which the screens show as its serial.
                    Device device = new Device(sn, "", user, password);
                    mDevices.add(device);
                    // Stored before login is started.
                    saveDevices();
                    Log.i(TAG, "添加设备" + sn);
                    device.login();
                }
                if (callback != null) {
                    callback.onAddDevice(error, owner[0], tag);
                }
            }
        });
    }

    /** Writes the device list (with what each device last reported) to the app's storage. */
    public synchronized void saveDevices() {
        // Synchronized on the instance so two saves do not interleave; the list is read through a
        // copy.
        JSONArray array = new JSONArray();
        try {
            for (Device device : getMyDevices()) {
                array.put(device.toJson());
            }
        } catch (JSONException e) {
            Log.e(TAG, "保存设备失败 " + e);
        }
        // commit() writes synchronously, so the calling thread waits for the disk.
        prefs().edit().putString(KEY_DEVICES, array.toString()).commit();
    }

    public File getPictureDir() {
        return makeDir("picture");
    }

    public File getRecordDir() {
        return makeDir("record");
    }

    private File makeDir(String name) {
        // Folders sit under the app's private files directory and are created on first request.
        File dir = new File(mContext.getFilesDir(), name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** An alarm pushed for a device of the account. */
    public static class Alarm {
        public String deviceSn;
        public String alarmId;
        public long time;
        public boolean read;

        /**
         * The short keys "sn", "id", "time" and "read" are the stored form; fromJson reads the
         * same keys.
         */
        JSONObject toJson() throws JSONException {
            JSONObject jo = new JSONObject();
            jo.put("sn", deviceSn);
            jo.put("id", alarmId);
            jo.put("time", time);
            jo.put("read", read);
            return jo;
        }

        static Alarm fromJson(JSONObject jo) {
            Alarm alarm = new Alarm();
            // Missing keys load as empty strings, 0 and false, so an entry without "read" comes
            // back unread.
            alarm.deviceSn = jo.optString("sn");
            alarm.alarmId = jo.optString("id");
            alarm.time = jo.optLong("time");
            alarm.read = jo.optBoolean("read");
            return alarm;
        }
    }

    /** Records an unread alarm and broadcasts action.ydt.device_alarm_changed. */
    public void onAlarmNotification(String deviceSn, String alarmId) {
        Alarm alarm = new Alarm();
        alarm.deviceSn = deviceSn;
        alarm.alarmId = alarmId;
        // Stamped with the arrival time on this phone.
        alarm.time = System.currentTimeMillis();
        synchronized (mAlarms) {
            // Appended at the end, so the stored list runs from oldest to newest; getAlarms
            // reverses it for display.
            mAlarms.add(alarm);
            saveAlarms();
        }
        Log.i(TAG, "收到报警 " + deviceSn + " " + alarmId);
        // Broadcast outside the alarm lock; the unread count is recounted when the intent is
        // built.
        sendAlarmChanged(deviceSn);
    }

    /** The alarms, newest first. */
    public List<Alarm> getAlarms() {
        synchronized (mAlarms) {
            List<Alarm> list = new ArrayList<Alarm>(mAlarms);
            // Reversing a copy leaves the stored order unchanged.
            Collections.reverse(list);
            return list;
        }
    }

    public int getAllUnreadCount() {
        // A full scan on each call; for example, three alarms with one read give 2.
        int count = 0;
        synchronized (mAlarms) {
            for (Alarm alarm : mAlarms) {
                if (!alarm.read) {
                    count++;
                }
            }
        }
        return count;
    }

    public void markAllAlarmsRead() {
        synchronized (mAlarms) {
            for (Alarm alarm : mAlarms) {
                alarm.read = true;
            }
            // Saved inside the lock, so the stored list matches what was just marked.
            saveAlarms();
        }
        // A null serial signals that the change is not about one device.
        sendAlarmChanged(null);
    }

    private void saveAlarms() {
        JSONArray array = new JSONArray();
        try {
            for (Alarm alarm : mAlarms) {
                array.put(alarm.toJson());
            }
        } catch (JSONException e) {
            Log.e(TAG, "保存报警失败 " + e);
        }
        // Written with commit(), so a new alarm is on disk before its broadcast goes out.
        prefs().edit().putString(KEY_ALARMS, array.toString()).commit();
    }

    private void sendAlarmChanged(String deviceSn) {
        Intent intent = new Intent(ACTION_DEVICE_ALARM_CHANGED);
        intent.putExtra(EXTRA_DEVICE_SN, deviceSn);
        intent.putExtra(EXTRA_UNREAD_COUNT, getAllUnreadCount());
        // Only receivers in this process that are registered with LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    public void onForeground() {
        // Stats start only when the setting allows them, as in init.
        if (mConfig.getEnableNetworkStats()) {
            mNetworkStats.start();
        }
        for (Device device : getMyDevices()) {
            device.onForeground();
        }
    }

    @Override
    public void onBackground() {
        // Stopped whatever the setting, since stop is also called when stats were never started.
        mNetworkStats.stop();
        for (Device device : getMyDevices()) {
            device.onBackground();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        for (Device device : getMyDevices()) {
            device.onTrimMemory(level);
        }
    }

    /** The account in use: the local one unless a signed-in user is stored. */
    public static class CurrentAccount {
        private final String mUser;

        CurrentAccount(String user) {
            mUser = user;
        }

        public boolean isLocalAccount() {
            return mUser == null;
        }
    }

    /**
     * Names threads with the prefix plus a counter starting at 1, for example ydt-worker-1, then
     * ydt-worker-2.
     */
    static class DaemonFactory implements ThreadFactory {
        private final String mName;
        private final AtomicInteger mCount = new AtomicInteger();

        DaemonFactory(String name) {
            mName = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, mName + "-" + mCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
