package com.cd.view.activity.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.manager.device.Channel;
import com.cd.view.manager.device.Device;
import com.hanbang.netsdk.BaseNetControl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModifyChannelNameTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBroadcasts();
    }

    static Activity open(String deviceSn, int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyChannelNameActivity.class)
                .putExtra(ModifyChannelNameActivity.REQUEST_DEVICE_SN, deviceSn).putExtra("position", position);
        return Robolectric.buildActivity(ModifyChannelNameActivity.class, intent).setup().get();
    }

    /** The name the simulated device keeps for the channel. */
    static String nameOnDevice(int channel) {
        BaseNetControl net = new BaseNetControl();
        assertEquals(0, net.login("HB00000002", "admin", "654321"));
        String name = net.getChannelName(channel);
        net.logout();
        return name;
    }

    @Test
    public void renamesAChannelOnTheDeviceAndCloses() throws Exception {
        Device device = TestSupport.addDevice("HB00000002", "admin", "654321");
        Activity a = open("HB00000002", 7);
        EditText name = a.findViewById(R.id.device_name);
        assertEquals("Roof", name.getText().toString());
        assertFalse(a.findViewById(R.id.save).isEnabled());
        name.setText("Roof camera #15");   // 15 characters, the most allowed
        a.findViewById(R.id.save).performClick();
        TestSupport.waitFor(a::isFinishing, 5000);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        try {
            assertEquals("Roof camera #15", nameOnDevice(7));
            assertEquals("Roof camera #15", device.getChannel(7).getName());
        } finally {
            device.getChannel(7).setName("Roof", null, null);   // the simulated devices outlive the test
            TestSupport.waitFor(() -> "Roof".equals(nameOnDevice(7)), 5000);
        }
    }

    @Test
    public void aLongNameADeviceErrorAndAnUnknownDeviceAreRefused() throws Exception {
        Device device = TestSupport.addDevice("HB00000002", "admin", "654321");
        Activity a = open("HB00000002", 2);
        EditText name = a.findViewById(R.id.device_name);
        a.findViewById(R.id.delete_btn).performClick();
        assertEquals("", name.getText().toString());
        assertFalse(a.findViewById(R.id.save).isEnabled());

        name.setText("Lobby camera #16");
        a.findViewById(R.id.save).performClick();
        assertEquals("A channel name can have at most 15 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        device.onDestroy();   // the connection drops
        name.setText("Hall");
        a.findViewById(R.id.save).performClick();
        TestSupport.waitFor(() -> "The device is offline".equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertFalse(a.isFinishing());
        assertEquals("Lobby", nameOnDevice(2));

        assertTrue(open("HB99999999", 0).isFinishing());
    }
}
