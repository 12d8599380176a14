/*
 * Turns three fragment lifecycle signals into one pair of visible and invisible hooks. onResume
 * and onHiddenChanged report visible only when the fragment is both resumed and not hidden, and
 * onPause always reports invisible. dispatchUserVisible drops repeated states, so each hook fires
 * once per real change. Subclasses override onUserVisibleHint and onUserInvisibleHint to react.
 */
package com.cd.view.activity;

import android.app.Fragment;
import android.os.Bundle;

import com.cd.view.manager.account.Account;

/**
 * Base of the app's fragments: gives each the account in use, and calls onUserVisibleHint() /
 * onUserInvisibleHint() when the fragment becomes shown or hidden to the user, by a tab switch
 * (show/hide) or by the activity's resume and pause.
 */
public class BaseFragment extends Fragment {

    protected Account mAccount;

    /**
     * Last state reported to the hooks; it starts false, so the first resume of a shown fragment
     * fires onUserVisibleHint.
     */
    private boolean mUserVisible;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mAccount = Account.getInstance();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) {
            dispatchUserVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dispatchUserVisible(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hide or show while the fragment is paused is not reported here; the next onResume
        // picks up the state through isHidden().
        if (isResumed()) {
            dispatchUserVisible(!hidden);
        }
    }

    private void dispatchUserVisible(boolean visible) {
        if (visible != mUserVisible) {
            mUserVisible = visible;
            if (visible) {
                onUserVisibleHint();
            } else {
                onUserInvisibleHint();
            }
        }
    }

    /**
     * The fragment has become visible to the user.
     */
    public void onUserVisibleHint() {
    }

    /**
     * The fragment is no longer visible to the user.
     */
    public void onUserInvisibleHint() {
    }
}
