/*
 * Writes every VideoIntent extra into one Intent, reads it back through VideoIntent.from against
 * the devices the test account knows, and then reads a null intent to check the defaults the
 * getters fall back to.
 */
package com.cd.view.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.cd.view.TestSupport;
import com.cd.view.manager.device.Device;
import com.cd.view.manager.device.DeviceChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoIntentTest {

    @Test
    public void extrasRoundTripThroughTheAccountsDevices() throws Exception {
        // Only this serial is registered with the account; HB99999999 below never is, and that is
        // why the read is expected to drop its channel.
        Device nvr = TestSupport.addDevice("HB00000002", "admin", "654321");
        DeviceChannel some = new DeviceChannel();
        some.device = nvr;
        some.channelFilter.addAll(Arrays.asList(1, 3));
        DeviceChannel unknown = new DeviceChannel();
        unknown.device = new Device("HB99999999", "", "admin", "x");
        Intent intent = new Intent();
        // The unknown device is listed first, so the survivor has to move to index 0 with its
        // filter 1, 3 intact.
        VideoIntent.setDeviceChannels(intent, Arrays.asList(unknown, some));
        VideoIntent.setCurrentChannel(intent, nvr.getChannel(3));
        // Rows and columns get different values, so a swap between them shows in the reads below.
        VideoIntent.setGridSize(intent, 2, 3);
        VideoIntent.setGroupByDevice(intent, false);
        VideoIntent.setFunctionFlag(intent, VideoIntent.FUNCTION_FLAG_PLAYBACK_DEFAULT);

        VideoIntent read = VideoIntent.from(intent);
        // A serial the account does not know is dropped; the rest keep their channel filters.
        assertEquals(1, read.getDeviceChannels().size());
        assertEquals(nvr, read.getDeviceChannels().get(0).device);
        assertEquals(Arrays.asList(1, 3), read.getDeviceChannels().get(0).channelFilter);
        assertEquals(nvr.getChannel(3), read.getCurrentChannel());
        assertEquals(2, read.getGridRowCount());
        assertEquals(3, read.getGridColumnCount());
        assertFalse(read.getGroupByDevice());
        assertEquals(VideoIntent.FUNCTION_FLAG_PLAYBACK_DEFAULT, read.getFunctionFlag());

        // A null intent carries nothing, so every getter answers its default; none of them may
        // return what was written above.
        VideoIntent empty = VideoIntent.from(null);
        assertNull(empty.getCurrentChannel());
        assertEquals(1, empty.getGridRowCount());
        assertEquals(VideoIntent.FUNCTION_FLAG_MY_DEVICE_DEFAULT, empty.getFunctionFlag());
    }
}
