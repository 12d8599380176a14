/*
 * Inflates widget_real_view_toast with the given icon resource and text, puts it in a custom Toast
 * centred on screen and shows it at once. The duration is passed to Toast unchanged.
 */
package com.cd.view.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cd.view.R;

/**
 * A toast with an icon (success or failure) above its text, in the middle of the screen.
 */
public class RealViewToast {

    public static void makeShow(Context context, String text, int drawable, int duration) {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_real_view_toast, null);
        ((ImageView) view.findViewById(R.id.toast_icon)).setImageResource(drawable);
        ((TextView) view.findViewById(R.id.toast_text)).setText(text);
        // The toast is built on the application context, not directly on the context passed in.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
