/*
 * Sets up process-wide services before any activity runs: logging, the Account singleton, Umeng
 * analytics, social sharing and push handling, and the image loader. onCreate runs these in a
 * fixed order, and blocks until the account reports success. So the push handlers registered
 * afterwards can rely on mAccount being assigned. A lifecycle callback counts started activities
 * to tell the account and the push agent when the app moves between foreground and background.
 * Memory-trim events are logged and passed on to the account.
 */
package com.cd.view.application;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cd.view.activity.login.LoadingActivity;
import com.cd.view.activity.notice.NoticeActivity;
import com.cd.view.manager.ManagerError;
import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Device;
import com.cd.view.util.DeviceUniqueId;
import com.cd.view.util.Log;
import com.hanbang.playsdk.PlaySDK;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.PlatformConfig;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import jp.line.android.sdk.LineSdkContextManager;

import org.json.JSONObject;

public class YdtApplication extends Application {

    static final String TAG = YdtApplication.class.getSimpleName();

    /**
     * Assigned in initAccount during onCreate. onTrimMemory, the push handlers and the lifecycle
     * callbacks all dereference it, so they depend on that having run.
     */
    private Account mAccount;

    /**
     * Number of activities started but not yet stopped. A move from 0 to 1 marks foreground and a
     * move from 1 to 0 marks background.
     */
    private final AtomicInteger mRefActivity = new AtomicInteger();

    /**
     * Credentials handed to PlatformConfig in initUmeng for social sharing.
     */
    private static final String APP_ID_WX = "YOUR_WEIXIN_APP_ID";
    private static final String APP_SECRE_WX = "YOUR_WEIXIN_APP_SECRET";

    private static final String APP_KEY_WB = "YOUR_WEIBO_APP_KEY";
    private static final String APP_SECRET_WB = "YOUR_WEIBO_APP_SECRET";

    private static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
    private static final String APP_KEY_QQ = "YOUR_QQ_APP_KEY";

    /**
     * Runs before onCreate, so the log flag is in place before the first Log call.
     */
    public YdtApplication() {
        Log.setFlag(31);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        Log.i(TAG, "Device Unique ID=" + DeviceUniqueId.getDeviceUniqueId(this));
        Log.i(TAG, Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + ", API " + Build.VERSION.SDK_INT);
        Log.i(TAG, "加载libHBPlaySDK.so v" + PlaySDK.getVersion());
        // initAccount must come first: it blocks until the account reports success, and on failure
        // it ends the process, so later steps always see an initialised mAccount.
        initAccount();
        initUmeng(this);
        initImageLoader();
        registerActivityLifecycleCallbacks(new YdtActivityLifecycleCallbacks());
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        String levelName;
        // The switch only picks a name for the log line; any unlisted level logs as
        // TRIM_MEMORY_UNKNOWN.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
                levelName = "TRIM_MEMORY_RUNNING_MODERATE";
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                levelName = "TRIM_MEMORY_RUNNING_LOW";
                break;
            case TRIM_MEMORY_RUNNING_CRITICAL:
                levelName = "TRIM_MEMORY_RUNNING_CRITICAL";
                break;
            case TRIM_MEMORY_UI_HIDDEN:
                levelName = "TRIM_MEMORY_UI_HIDDEN";
                break;
            case TRIM_MEMORY_BACKGROUND:
                levelName = "TRIM_MEMORY_BACKGROUND";
                break;
            case TRIM_MEMORY_MODERATE:
                levelName = "TRIM_MEMORY_MODERATE";
                break;
            case TRIM_MEMORY_COMPLETE:
                levelName = "TRIM_MEMORY_COMPLETE";
                break;
            default:
                levelName = "TRIM_MEMORY_UNKNOWN";
                break;
        }
        Log.i(TAG, "onTrimMemory level=" + levelName);
        // The raw level, not the name, is forwarded to the account.
        mAccount.onTrimMemory(level);
    }

    /**
     * Enables crash capture and encrypted analytics, and turns off automatic activity duration
     * tracking. It then registers the sharing platforms and the Line SDK, and finally configures
     * push notifications.
     */
    void initUmeng(Context context) {
        Log.i(TAG, getDeviceId(context));
        MobclickAgent.setCatchUncaughtExceptions(true);
        AnalyticsConfig.enableEncrypt(true);
        MobclickAgent.openActivityDurationTrack(false);
        PlatformConfig.setWeixin(APP_ID_WX, APP_SECRE_WX);
        PlatformConfig.setSinaWeibo(APP_KEY_WB, APP_SECRET_WB);
        PlatformConfig.setQQZone(APP_ID_QQ, APP_KEY_QQ);
        PlatformConfig.setTwitter("YOUR_TWITTER_CONSUMER_KEY","YOUR_TWITTER_CONSUMER_SECRET");
        LineSdkContextManager.initialize(this);
        PushAgent pushAgent = PushAgent.getInstance(context);
        Log.i(TAG, "友盟消息推送device_token=" + pushAgent.getRegistrationId());
        pushAgent.setDisplayNotificationNumber(0);
        // If the account has not finished init, a tap opens LoadingActivity in a new task,
        // clearing activities above it. Otherwise NoticeActivity opens only when the payload's
        // deviceSn names a device the account knows; a message without extras or with an unknown
        // serial does nothing.
        pushAgent.setNotificationClickHandler(new UmengNotificationClickHandler() {
            @Override
            public void dealWithCustomAction(Context context, UMessage uMessage) {
                if (!mAccount.isInited()) {
                    Intent intent = new Intent(context, LoadingActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else {
                    if (uMessage.extra != null) {
                        String deviceSn = uMessage.extra.get("deviceSn");
                        Device device = mAccount.findDeviceBySn(deviceSn);
                        if (device != null) {
                            Intent intent = new Intent(context, NoticeActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    }
                }
            }
        });
        // Extras are treated as an alarm and passed to the account; a missing deviceSn or alarmId
        // key arrives as null. A message without extras instead makes the push agent show
        // notifications even in the foreground. Either way, the library's default notification is
        // returned.
        pushAgent.setMessageHandler(new UmengMessageHandler() {
            @Override
            public Notification getNotification(Context context, UMessage uMessage) {
                PushAgent pushAgent = PushAgent.getInstance(context);
                if (uMessage.extra != null && !uMessage.extra.isEmpty()) {
                    String deviceSn = uMessage.extra.get("deviceSn");
                    String alarmId = uMessage.extra.get("alarmId");
                    mAccount.onAlarmNotification(deviceSn, alarmId);
                } else {
                    pushAgent.setNotificaitonOnForeground(true);
                }
                return super.getNotification(context, uMessage);
            }
        });
    }

    /**
     * Returns a JSON string with "mac" and "device_id". device_id falls back from the telephony ID
     * to the MAC, then to ANDROID_ID, each time the previous value is empty. Any exception is
     * printed and null is returned.
     */
    String getDeviceId(Context context) {
        String id = null;
        try {
            JSONObject jo = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            String mac = wifi.getConnectionInfo().getMacAddress();
            jo.put("mac", mac);
            if (TextUtils.isEmpty(device_id)) {
                device_id = mac;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            jo.put("device_id", device_id);
            id = jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    void initImageLoader() {
        // The memory cache uses 12 percent of the app's available memory and keeps only one size
        // of each image. The disk cache sits in the app cache directory, drops files older than
        // 604800 seconds, and is capped at 50 * 1024 * 1024 = 52428800 bytes. LIFO loads the most
        // recent requests first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
            .denyCacheImageMultipleSizesInMemory()
            .memoryCacheSizePercentage(12)
            .diskCache(new LimitedAgeDiskCache(StorageUtils.getCacheDirectory(this), 604800))
            .diskCacheSize(50 * 1024 * 1024)
            .tasksProcessingOrder(QueueProcessingType.LIFO)
            .build();
        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    void initAccount() {
        // Starts with zero permits, so acquire below blocks the main thread until onInit releases
        // one on success. If the callback runs synchronously inside init, the permit already
        // exists and acquire returns at once.
        final Semaphore waitInit = new Semaphore(0);
        mAccount = Account.getInstance();
        mAccount.init(this, new Account.InitCallback() {
            @Override
            public void onInit(int error, Object tag) {
                if (error == 0) {
                    waitInit.release();
                } else {
                    String text = ManagerError.getErrorMessage(YdtApplication.this, error);
                    Log.e(TAG, "初始化Account失败，error=" + text);
                    // A non-zero error ends the process, with the error code as the exit status.
                    System.exit(error);
                }
            }
        }, null);

        try {
            waitInit.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    class YdtActivityLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Only the 0 to 1 transition counts as foreground. A new activity starts before the
            // previous one stops, so switching between screens just increments the count. Push
            // notifications are then suppressed while the app is visible.
            if (null != activity && 1 == mRefActivity.incrementAndGet()) {
                Log.i(TAG, "APP被切入前台");
                mAccount.onForeground();
                PushAgent.getInstance(activity).setNotificaitonOnForeground(false);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Only the last stop, from 1 to 0, counts as background. Notifications are shown again
            // from then on.
            if (null != activity && 0 == mRefActivity.decrementAndGet()) {
                Log.i(TAG, "APP被切入后台");
                mAccount.onBackground();
                PushAgent.getInstance(activity).setNotificaitonOnForeground(true);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
