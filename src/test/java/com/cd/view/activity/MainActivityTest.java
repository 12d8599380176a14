/*
 * Checks the main screen's navigation and the visibility hints that BaseFragment passes to its
 * subclasses. The first test clicks the side menu and the tabs, then checks which fragment is
 * shown and which screen is started. The second test runs a minimal HintFragment in a plain
 * Activity and records each hint callback in order. Each test first resets the local broadcast
 * manager, so receivers left by earlier tests' screens stay silent.
 */
package com.cd.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cd.view.R;
import com.cd.view.TestSupport;
import com.cd.view.activity.device.AddDeviceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshBroadcasts();
    }

    /**
     * Its view is an empty View, so only BaseFragment's own handling of show, hide, pause and
     * resume produces the recorded hints.
     */
    public static class HintFragment extends BaseFragment {
        final List<String> hints = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new View(getActivity());
        }

        @Override
        public void onUserVisibleHint() {
            hints.add("visible");
        }

        @Override
        public void onUserInvisibleHint() {
            hints.add("invisible");
        }
    }

    @Test
    public void menuAndTabsReachTheAppsScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View menu = main.findViewById(R.id.menu_layout);
        main.findViewById(R.id.left_menu).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());

        main.findViewById(R.id.menu_playback).performClick();
        // Fragment transactions are posted to the main looper, so the looper is idled before
        // checking which fragment is hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(main.mVideoFragment.isHidden());
        assertTrue(main.mPlaybackFragment.isVisible());
        assertTrue(main.findViewById(R.id.tab_playback).isSelected());

        main.findViewById(R.id.tab_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.mPlaybackFragment.isHidden());
        assertTrue(main.mVideoFragment.isVisible());

        // The playback pick closed the menu, so it is opened again before clicking add device.
        main.showMenuLayout();
        main.findViewById(R.id.menu_add_device).performClick();
        // Robolectric records the started intent instead of launching AddDeviceActivity, so only
        // the intent's target class is checked.
        assertEquals(AddDeviceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hintsFollowShowHideAndPauseResume() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        HintFragment shown = new HintFragment();
        HintFragment hidden = new HintFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, shown)
                .add(android.R.id.content, hidden).hide(hidden).commitNow();
        // A fragment added hidden in the same transaction gets no hint at all, not even an
        // invisible one.
        assertEquals(List.of("visible"), shown.hints);
        assertTrue(hidden.hints.isEmpty());

        activity.getFragmentManager().beginTransaction().hide(shown).show(hidden).commitNow();
        assertEquals(List.of("visible", "invisible"), shown.hints);
        assertEquals(List.of("visible"), hidden.hints);

        // Pause sends invisible and resume sends visible only to the fragment now shown. hidden
        // gains two entries, while shown stays at its two.
        controller.pause();
        controller.resume();
        assertEquals(List.of("visible", "invisible", "visible"), hidden.hints);
        assertEquals(2, shown.hints.size());
        assertFalse(shown.isVisible());
    }
}
