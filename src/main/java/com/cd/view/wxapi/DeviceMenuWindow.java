/*
 * Builds a popup list of devices and their channels, from which the user picks one channel; the
 * caller reads the public result fields once the window has closed. The constructor flattens the
 * device list into two parallel lists, mRows and mRowDeviceChannels, that share the same
 * positions. RowAdapter and the click listener both read those lists by list position. Device rows
 * are disabled and have their own view type, so only channel rows can be clicked, and recycled
 * views are never reused across the two layouts.
 */
package com.cd.view.wxapi;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cd.view.R;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.cd.view.manager.device.DeviceChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu of the devices' channels to pick one from: each device's name, then its channels, the
 * current channel marked. A pick sets mResultOk, mChannel and mDeviceChannel (the entry of the
 * list that holds the channel) and closes the menu. In landscape it slides in on the right, else
 * from the bottom.
 */
public class DeviceMenuWindow extends PopupWindow {
    /**
     * Stays false when the menu closes without a pick, such as on a touch outside it or a back
     * press, so callers must check it before reading mChannel and mDeviceChannel.
     */
    public boolean mResultOk = false;
    public Channel mChannel = null;
    public DeviceChannel mDeviceChannel = null;

    /**
     * Compared by reference in getView, so a row is marked only when it is this very Channel
     * instance.
     */
    final Channel mCurrentChannel;
    /**
     * The rows: a DeviceChannel for a device's name, a Channel for each of its channels.
     */
    final List<Object> mRows = new ArrayList<Object>();
    /**
     * Parallel to mRows: entry i is the DeviceChannel that row i belongs to, and a device row maps
     * to itself. Both lists must always grow together, or a click hands back the wrong device.
     */
    final List<DeviceChannel> mRowDeviceChannels = new ArrayList<DeviceChannel>();

    public DeviceMenuWindow(Context context, List<DeviceChannel> deviceChannels, Channel current, boolean landscape) {
        super(LayoutInflater.from(context).inflate(R.layout.widget_device_menu, null));
        mCurrentChannel = current;
        if (deviceChannels != null) {
            for (DeviceChannel dc : deviceChannels) {
                // Entries without a device get no row at all, neither a device row nor channel
                // rows, because getView reads the device's name and serial.
                if (dc.device == null) {
                    continue;
                }
                mRows.add(dc);
                mRowDeviceChannels.add(dc);
                // Example: two devices with 4 and 2 channels give 8 rows, with device rows at
                // positions 0 and 5.
                for (Channel channel : dc.getChannels(false)) {
                    mRows.add(channel);
                    mRowDeviceChannels.add(dc);
                }
            }
        }

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        if (landscape) {
            // Uses the larger screen side so the size does not depend on the current orientation.
            // On a 1920x1080 screen the landscape menu is 640 wide and the portrait one 960 tall.
            setWidth(Math.max(dm.widthPixels, dm.heightPixels) / 3);
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            setAnimationStyle(R.style.right_menu_anim_style);
        } else {
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setHeight(Math.max(dm.widthPixels, dm.heightPixels) / 2);
            setAnimationStyle(R.style.bottom_menu_anim_style);
        }
        // Focusable and outside-touchable let a back press or an outside touch close the menu with
        // no pick, leaving mResultOk false.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.widget_menu_background)));

        ListView list = (ListView) getContentView().findViewById(R.id.device_menu_list);
        list.setAdapter(new RowAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object row = mRows.get(position);
                // Device rows are already disabled by isEnabled; the type check still keeps such a
                // click from counting as a pick.
                if (row instanceof Channel) {
                    mChannel = (Channel) row;
                    mDeviceChannel = mRowDeviceChannels.get(position);
                    mResultOk = true;
                    dismiss();
                }
            }
        });
    }

    class RowAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mRows.size();
        }

        @Override
        public Object getItem(int position) {
            return mRows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a device row and type 1 a channel row. This lets the ListView hand getView
            // only a convertView inflated from the matching layout, which keeps the reuse in
            // getView correct.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return mRows.get(position) instanceof Channel ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return mRows.get(position) instanceof Channel;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = mRows.get(position);
            TextView view;
            if (convertView == null) {
                int layout = row instanceof Channel ? R.layout.widget_device_menu_channel : R.layout.widget_device_menu_device;
                view = (TextView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            } else {
                view = (TextView) convertView;
            }
            if (row instanceof Channel) {
                Channel channel = (Channel) row;
                view.setText(channel.getName());
                // Set on every bind so that a recycled view does not keep the mark of the row it
                // showed before.
                view.setSelected(channel == mCurrentChannel);
            } else {
                Device device = ((DeviceChannel) row).device;
                String name = device.getName();
                // An absent or empty name falls back to the device serial.
                view.setText(name == null || name.isEmpty() ? device.getDeviceSn() : name);
            }
            return view;
        }
    }
}
