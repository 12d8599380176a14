/*
 * Builds the dialog from its layout with the dialog style and exposes each part as a public field,
 * so the caller can set the text, visibility, picker values and click listeners directly.
 */
package com.cd.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cd.view.R;

/**
 * A dialog with a title, two lines of text, a date picker, a time picker and two buttons; the
 * caller fills in or hides each part and sets the buttons' actions.
 */
public class ConfirmDialog extends Dialog {
    public TextView mTitle;
    public TextView mText1;
    public TextView mText2;
    public DatePicker mDatePicker;
    public TimePicker mTimePicker;
    public Button mButton1;
    public Button mButton2;

    public ConfirmDialog(Context context) {
        super(context, R.style.widget_dialog);
        // The content view must be set before the lookups below, which search it; an id missing
        // from the layout leaves its field null.
        setContentView(R.layout.widget_confirm_dialog);
        mTitle = (TextView) findViewById(R.id.confirm_title);
        mText1 = (TextView) findViewById(R.id.confirm_text1);
        mText2 = (TextView) findViewById(R.id.confirm_text2);
        mDatePicker = (DatePicker) findViewById(R.id.confirm_date_picker);
        mTimePicker = (TimePicker) findViewById(R.id.confirm_time_picker);
        mButton1 = (Button) findViewById(R.id.confirm_button1);
        mButton2 = (Button) findViewById(R.id.confirm_button2);
    }
}
