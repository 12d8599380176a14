/*
 * Builds a dialog from widget_prompt_dialog that shows the given message. The static show methods
 * create it, show it at once and return it, so the caller can dismiss it when the request ends.
 */
package com.cd.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.cd.view.R;

/**
 * A small progress dialog with a message, shown while a request runs.
 */
public class PromptDialog extends Dialog {

    PromptDialog(Context context, String message, boolean cancelable) {
        super(context, R.style.widget_dialog);
        setContentView(R.layout.widget_prompt_dialog);
        ((TextView) findViewById(R.id.prompt_message)).setText(message);
        // cancelable decides only whether the back key closes it; a touch outside never does.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(false);
    }

    public static PromptDialog show(Context context, int message, boolean cancelable) {
        // Resolves the string resource and continues with the String overload.
        return show(context, context.getString(message), cancelable);
    }

    public static PromptDialog show(Context context, String message, boolean cancelable) {
        PromptDialog dialog = new PromptDialog(context, message, cancelable);
        dialog.show();
        return dialog;
    }
}
