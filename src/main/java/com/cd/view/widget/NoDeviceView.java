/*
 * Builds a centred vertical column from the widget_no_device layout. It exposes the description
 * text and the action button as public fields, which the hosting screen fills and wires.
 */
package com.cd.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cd.view.R;

/**
 * Shown in place of the video when the account has no device: a description and an action
 * button, both set by the screen that shows it.
 */
public class NoDeviceView extends LinearLayout {
    public TextView mDescription;
    public Button mAction;

    public NoDeviceView(Context context) {
        super(context);
        initView(context);
    }

    public NoDeviceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    void initView(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Inflates into this view itself, so the lookups below find the children by id; both
        // constructors run this setup.
        LayoutInflater.from(context).inflate(R.layout.widget_no_device, this);
        mDescription = (TextView) findViewById(R.id.no_device_description);
        mAction = (Button) findViewById(R.id.no_device_action);
    }
}
