/*
 * Decides at launch whether the shared account still needs loading. If it is already initialised,
 * the main screen opens at once. Otherwise Account.init runs, and its callback, moved to the UI
 * thread, opens the main screen on error 0, or logs and shows a toast with the message for the
 * error code. On success this screen finishes itself.
 */
package com.cd.view.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.cd.view.R;
import com.cd.view.activity.BaseActivity;
import com.cd.view.activity.MainActivity;
import com.cd.view.manager.ManagerError;
import com.cd.view.manager.account.Account;
import com.cd.view.util.Log;
import com.cd.view.widget.RealViewToast;

/**
 * Launcher screen: opens the main screen once the account is ready.
 */
public class LoadingActivity extends BaseActivity {

    static final String TAG = LoadingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        if (mAccount.isInited()) {
            openMain();
        } else {
            mAccount.init(getApplicationContext(), new Account.InitCallback() {
                @Override
                public void onInit(final int error, Object tag) {
                    // Posted to the UI thread so the callback may arrive on any thread; starting
                    // an activity and showing a toast are done here.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (0 == error) {
                                openMain();
                            } else {
                                Log.e(TAG, "Account init error=" + error);
                                RealViewToast.makeShow(LoadingActivity.this, ManagerError.getErrorMessage(LoadingActivity.this, error), R.drawable.result_failed, Toast.LENGTH_SHORT);
                            }
                        }
                    });
                }
            }, null);
        }
    }

    void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the loading screen off the back stack, so Back on the main screen does
        // not return here.
        finish();
    }
}
