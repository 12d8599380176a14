/*
 * Packs a video screen's launch parameters into Intent extras through static setters, and rebuilds
 * them on the receiving side with from(). Devices travel as serial numbers under indexed keys.
 * Each device can also carry an int array of channel indexes, stored under its own key plus
 * "Channel". from() resolves every serial through the Account singleton, so a serial the account
 * does not know is dropped. The current channel, grid size, grouping choice and a bit mask of
 * enabled screen functions use fixed keys and fall back to defaults when absent. The setters must
 * run on the Intent before it is sent.
 */
package com.cd.view.activity.video;

import android.content.Intent;

import com.cd.view.manager.account.Account;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.cd.view.manager.device.DeviceChannel;

import java.util.ArrayList;
import java.util.List;

final public class VideoIntent {
    /**
     * Each FUNCTION_FLAG_ constant is a single bit, bits 0 to 13, each used once, so features
     * combine with | and are tested with &. TALKBACK is bit 7 and LOCK is bit 6.
     */
    public final static int FUNCTION_FLAG_VIDEO_TYPE = 1;
    public final static int FUNCTION_FLAG_GRID = 1 << 1;
    public final static int FUNCTION_FLAG_DEVICE_LIST = 1 << 2;
    public final static int FUNCTION_FLAG_CHANNEL_LIST = 1 << 3;
    public final static int FUNCTION_FLAG_PLAYBACK = 1 << 4;
    public final static int FUNCTION_FLAG_PTZ = 1 << 5;
    public final static int FUNCTION_FLAG_TALKBACK = 1 << 7;
    public final static int FUNCTION_FLAG_LOCK = 1 << 6;
    public final static int FUNCTION_FLAG_SNAPSHOT = 1 << 8;
    public final static int FUNCTION_FLAG_RECORD = 1 << 9;
    public final static int FUNCTION_FLAG_PAGES = 1 << 10;
    public final static int FUNCTION_FLAG_TIME_AXIS = 1 << 11;
    public final static int FUNCTION_FLAG_CALENDAR = 1 << 12;
    public final static int FUNCTION_FLAG_PLAY_PAUSE = 1 << 13;

    /**
     * Shared and public defaults hold the same six bits: video type, channel list, lock, snapshot,
     * record and pages. That is 1|8|64|256|512|1024 = 1865, with no grid, device list, playback,
     * PTZ or talkback.
     */
    public final static int FUNCTION_FLAG_SHARED_DEVICE_DEFAULT =
        FUNCTION_FLAG_VIDEO_TYPE |
            FUNCTION_FLAG_CHANNEL_LIST |
            FUNCTION_FLAG_LOCK |
            FUNCTION_FLAG_SNAPSHOT |
            FUNCTION_FLAG_RECORD |
            FUNCTION_FLAG_PAGES;

    public final static int FUNCTION_FLAG_PUBLIC_DEVICE_DEFAULT =
        FUNCTION_FLAG_VIDEO_TYPE |
            FUNCTION_FLAG_CHANNEL_LIST |
            FUNCTION_FLAG_LOCK |
            FUNCTION_FLAG_SNAPSHOT |
            FUNCTION_FLAG_RECORD |
            FUNCTION_FLAG_PAGES;

    /**
     * Value 2039: every bit from 0 to 10 except channel list (8). This is also the field's initial
     * value and from()'s fallback when no flag extra is present.
     */
    public final static int FUNCTION_FLAG_MY_DEVICE_DEFAULT =
        FUNCTION_FLAG_VIDEO_TYPE |
            FUNCTION_FLAG_GRID |
            FUNCTION_FLAG_DEVICE_LIST |
            FUNCTION_FLAG_PLAYBACK |
            FUNCTION_FLAG_PTZ |
            FUNCTION_FLAG_LOCK |
            FUNCTION_FLAG_TALKBACK |
            FUNCTION_FLAG_SNAPSHOT |
            FUNCTION_FLAG_RECORD |
            FUNCTION_FLAG_PAGES;

    /**
     * Value 15172. Unlike the live-view defaults it leaves out the video type bit and adds time
     * axis, calendar and play/pause.
     */
    public final static int FUNCTION_FLAG_PLAYBACK_DEFAULT =
        FUNCTION_FLAG_DEVICE_LIST |
            FUNCTION_FLAG_LOCK |
            FUNCTION_FLAG_SNAPSHOT |
            FUNCTION_FLAG_RECORD |
            FUNCTION_FLAG_TIME_AXIS |
            FUNCTION_FLAG_CALENDAR |
            FUNCTION_FLAG_PLAY_PAUSE;

    /**
     * Public extra keys for playback state; nothing in this class reads or writes them.
     */
    public static final String PLAYBACK_TIME = "playback_time";
    public static final String PLAYBACK_SPEED = "playback_speed";
    public static final String PLAYBACK_ISPLAY = "isplay";

    /**
     * Filled only by from(). It stays empty when the intent is null or when no serial resolves to
     * a device.
     */
    private List<DeviceChannel> mDeviceChannels = new ArrayList<DeviceChannel>();
    /**
     * Stays null unless the current-device serial resolves through the account. What the channel
     * index maps to is decided by Device.getChannel.
     */
    private Channel mCurrentChannel = null;
    private int mGridRowCount = 1;
    private int mGridColumnCount = 1;
    private boolean mGroupByDevice = true;
    private int mFunctionFlag = FUNCTION_FLAG_MY_DEVICE_DEFAULT;

    /**
     * Keys are built by concatenation: device i uses REQUEST_DEVICE + i, and its filter uses that
     * key + REQUEST_CHANNEL. For example, the third device's filter sits under "Device2Channel".
     */
    private static final String REQUEST_DEVICE_COUNT = "DeviceCount";
    private static final String REQUEST_DEVICE = "Device";
    private static final String REQUEST_CHANNEL = "Channel";
    private static final String REQUEST_CURRENT_DEVICE = "CurrentDevice";
    private static final String REQUEST_CURRENT_CHANNEL = "CurrentChannel";
    private static final String REQUEST_GRID_ROW_COUNT = "GridRowCount";
    private static final String REQUEST_GRID_COLUMN_COUNT = "GridColumnCount";
    private static final String REQUEST_GROUP_BY_DEVICE = "GroupByDevice";
    private static final String REQUEST_FUNCTION_FLAG = "FunctionFlag";

    /**
     * Private, so instances exist only through from().
     */
    private VideoIntent() {

    }

    /**
     * A null intent yields every field's default: an empty list, a null channel, a 1x1 grid,
     * grouping by device and the my-device flag mask.
     */
    public static VideoIntent from(Intent intent) {
        VideoIntent videoIntent = new VideoIntent();
        if (null != intent) {
            Account account = Account.getInstance();
            videoIntent.mGridRowCount = intent.getIntExtra(REQUEST_GRID_ROW_COUNT, 1);
            videoIntent.mGridColumnCount = intent.getIntExtra(REQUEST_GRID_COLUMN_COUNT, 1);
            // The count is the writer's full list size, including entries it skipped. Those slots
            // have no serial extra, so getStringExtra returns null for them.
            int deviceCount = intent.getIntExtra(REQUEST_DEVICE_COUNT, 0);
            if (deviceCount > 0) {
                for (int i = 0; i < deviceCount; ++i) {
                    String deviceKey = REQUEST_DEVICE + i;
                    String deviceSn = intent.getStringExtra(deviceKey);
                    // Unresolved serials are skipped silently, so the list can be shorter than
                    // deviceCount and list positions need not match key indexes.
                    Device device = account.findDeviceBySn(deviceSn);
                    if (null != device) {
                        DeviceChannel dc = new DeviceChannel();
                        dc.device = device;
                        String channelKey = deviceKey + REQUEST_CHANNEL;
                        int[] channelFilterArray = intent.getIntArrayExtra(channelKey);
                        // No array means an empty channelFilter. The writer omits the array
                        // whenever the filter is empty, so an empty filter round-trips as no
                        // extra.
                        if (null != channelFilterArray) {
                            for (int index : channelFilterArray) {
                                dc.channelFilter.add(index);
                            }
                        }
                        videoIntent.mDeviceChannels.add(dc);
                    }
                }
            }
            String currentDeviceSn = intent.getStringExtra(REQUEST_CURRENT_DEVICE);
            Device currentDevice = account.findDeviceBySn(currentDeviceSn);
            if (null != currentDevice) {
                // -1 is used only when the device extra exists without a channel extra; both
                // setCurrentChannel overloads always write the two together.
                int currentChannelIndex = intent.getIntExtra(REQUEST_CURRENT_CHANNEL, -1);
                videoIntent.mCurrentChannel = currentDevice.getChannel(currentChannelIndex);
            }
            videoIntent.mGroupByDevice = intent.getBooleanExtra(REQUEST_GROUP_BY_DEVICE, true);
            videoIntent.mFunctionFlag = intent.getIntExtra(REQUEST_FUNCTION_FLAG, FUNCTION_FLAG_MY_DEVICE_DEFAULT);
        }
        return videoIntent;
    }

    /**
     * The count is written as the full list size, and i advances for every entry, including null
     * entries or entries without a device. Key indexes therefore match list positions. Example:
     * [A, null, B] writes DeviceCount=3, Device0=A's serial and Device2=B's serial, with no
     * Device1.
     */
    public static void setDeviceChannels(Intent intent, List<DeviceChannel> deviceChannels) {
        if (null != intent && null != deviceChannels) {
            intent.putExtra(REQUEST_DEVICE_COUNT, deviceChannels.size());
            int i = 0;
            for (DeviceChannel dc : deviceChannels) {
                if (null != dc && null != dc.device) {
                    String deviceKey = REQUEST_DEVICE + i;
                    intent.putExtra(deviceKey, dc.device.getDeviceSn());
                    // The array is written only when the filter has entries; its values are copied
                    // into an int[] in iteration order.
                    if (false == dc.channelFilter.isEmpty()) {
                        int[] channelFilterArray = new int[dc.channelFilter.size()];
                        int j = 0;
                        for (int index : dc.channelFilter) {
                            channelFilterArray[j++] = index;
                        }
                        String channelKey = deviceKey + REQUEST_CHANNEL;
                        intent.putExtra(channelKey, channelFilterArray);
                    }
                }
                ++i;
            }
        }
    }

    /**
     * Each device is wrapped with an empty filter, so no channel arrays are written. A null list
     * still writes DeviceCount=0, and a null device in the list is counted but gets no serial.
     */
    public static void setDevices(Intent intent, List<Device> devices) {
        List<DeviceChannel> deviceChannels = new ArrayList<DeviceChannel>();
        if (null != devices) {
            for (Device device : devices) {
                DeviceChannel dc = new DeviceChannel();
                dc.device = device;
                deviceChannels.add(dc);
            }
        }
        setDeviceChannels(intent, deviceChannels);
    }

    /**
     * A null deviceChannel writes DeviceCount=0, so from() yields an empty list.
     */
    public static void setDeviceChannel(Intent intent, DeviceChannel deviceChannel) {
        List<DeviceChannel> deviceChannels = new ArrayList<DeviceChannel>();
        if (null != deviceChannel) {
            deviceChannels.add(deviceChannel);
        }
        setDeviceChannels(intent, deviceChannels);
    }

    /**
     * Same as setDevices for one device: no channel filter, and a null device gives DeviceCount=0.
     */
    public static void setDevice(Intent intent, Device device) {
        List<DeviceChannel> deviceChannels = new ArrayList<DeviceChannel>();
        if (null != device) {
            DeviceChannel dc = new DeviceChannel();
            dc.device = device;
            deviceChannels.add(dc);
        }
        setDeviceChannels(intent, deviceChannels);
    }

    /**
     * Returns the internal list itself, so changes a caller makes are seen by later calls.
     */
    public List<DeviceChannel> getDeviceChannels() {
        return mDeviceChannels;
    }

    /**
     * Stores the parent device's serial and the channel index so from() can resolve the channel
     * back through the account. A null intent or channel writes nothing, which leaves from() with
     * a null current channel.
     */
    public static void setCurrentChannel(Intent intent, Channel channel) {
        if (null != intent && null != channel) {
            intent.putExtra(REQUEST_CURRENT_DEVICE, channel.getParentDevice().getDeviceSn());
            intent.putExtra(REQUEST_CURRENT_CHANNEL, channel.getIndex());
        }
    }

    /**
     * Lets the caller name a channel by serial and index without holding a Channel object; the
     * index is not checked here.
     */
    public static void setCurrentChannel(Intent intent, String deviceSn, int channelIndex) {
        if (null != intent && null != deviceSn) {
            intent.putExtra(REQUEST_CURRENT_DEVICE, deviceSn);
            intent.putExtra(REQUEST_CURRENT_CHANNEL, channelIndex);
        }
    }

    public Channel getCurrentChannel() {
        return mCurrentChannel;
    }

    /**
     * The counts are not validated; without this call, from() reads 1 for each.
     */
    public static void setGridSize(Intent intent, int rowCount, int columnCount) {
        if (null != intent) {
            intent.putExtra(REQUEST_GRID_ROW_COUNT, rowCount);
            intent.putExtra(REQUEST_GRID_COLUMN_COUNT, columnCount);
        }
    }

    public int getGridRowCount() {
        return mGridRowCount;
    }

    public int getGridColumnCount() {
        return mGridColumnCount;
    }

    public static void setGroupByDevice(Intent intent, boolean byDevice) {
        if (null != intent) {
            intent.putExtra(REQUEST_GROUP_BY_DEVICE, byDevice);
        }
    }

    public boolean getGroupByDevice() {
        return mGroupByDevice;
    }

    /**
     * Replaces the whole mask. Callers build it from the FUNCTION_FLAG_ constants, for example
     * FUNCTION_FLAG_PLAYBACK_DEFAULT.
     */
    public static void setFunctionFlag(Intent intent, int flag) {
        if (null != intent) {
            intent.putExtra(REQUEST_FUNCTION_FLAG, flag);
        }
    }

    public int getFunctionFlag() {
        return mFunctionFlag;
    }
}
