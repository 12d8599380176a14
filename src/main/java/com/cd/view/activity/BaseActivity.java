/*
 * Gives every activity the shared Account singleton in mAccount. It is set in onCreate before the
 * framework's own onCreate runs.
 */
package com.cd.view.activity;

import android.app.Activity;
import android.os.Bundle;

import com.cd.view.manager.account.Account;

/**
 * Base of the app's activities: gives each the account in use.
 */
public class BaseActivity extends Activity {

    protected Account mAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mAccount = Account.getInstance();
        super.onCreate(savedInstanceState);
    }
}
