/*
 * Pairs a device with a channel filter and lists the channels a grid should show; equality by
 * device identity and filter lets a grid keep what it plays.
 */
package com.cd.view.manager.device;

import java.util.ArrayList;
import java.util.List;

/**
 * A device and the channels of it to show: channelFilter holds channel indexes, empty means all.
 */
public class DeviceChannel {
    public Device device;
    public final List<Integer> channelFilter = new ArrayList<Integer>();

    /**
     * The channels to show, in index order; the zero channel comes last and only for a single
     * (1x1) grid.
     */
    public List<Channel> getChannels(boolean singleGrid) {
        List<Channel> list = new ArrayList<Channel>();
        if (device == null) {
            return list;
        }
        // Example: a filter of [0, 2] on a 4-channel device gives channels 0 and 2; an empty
        // filter gives 0 to 3.
        for (Channel channel : device.getChannels()) {
            if (channelFilter.isEmpty() || channelFilter.contains(channel.getIndex())) {
                list.add(channel);
            }
        }
        Channel zero = device.getZeroChannel();
        // The zero channel is added only for a 1x1 grid, and only when the filter is empty or
        // holds its index (the channel count).
        if (singleGrid && zero != null && (channelFilter.isEmpty() || channelFilter.contains(zero.getIndex()))) {
            list.add(zero);
        }
        return list;
    }

    /** The same device and filter: a grid given an equal list keeps what it plays. */
    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceChannel && ((DeviceChannel) o).device == device
            && ((DeviceChannel) o).channelFilter.equals(channelFilter);
    }

    @Override
    public int hashCode() {
        // identityHashCode matches equals, which compares devices by reference.
        return System.identityHashCode(device) * 31 + channelFilter.hashCode();
    }
}
