/*
 * Runs the add-device flow: a back button that finishes the screen, and a container that receives
 * DeviceSnFragment on first creation.
 */
package com.cd.view.activity.device;

import android.os.Bundle;
import android.view.View;

import com.cd.view.R;
import com.cd.view.activity.BaseActivity;

/**
 * Adds a device to the account by its serial number, user name and password (DeviceSnFragment).
 */
public class AddDeviceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);
        findViewById(R.id.add_device_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // On recreation the fragment manager restores the fragment already in the container, so a
        // new one is added only when there is no saved state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.add_device_content, new DeviceSnFragment()).commit();
        }
    }
}
