/*
 * Checks that opening the launcher screen initialises the Account singleton and hands off to
 * MainActivity. Without any looper idling, the test reads the intent Robolectric recorded and
 * whether LoadingActivity finished itself. So the account init and the hand-off both happen during
 * setup() itself.
 */
package com.cd.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cd.view.TestSupport;
import com.cd.view.activity.login.LoadingActivity;
import com.cd.view.manager.account.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBroadcasts();
    }

    @Test
    public void launcherOpensMainActivityOnceTheAccountIsReady() {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        assertTrue(Account.getInstance().isInited());
        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());
    }
}
