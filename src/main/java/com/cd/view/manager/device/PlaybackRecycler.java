/*
 * Keeps a bounded, thread-safe list of parked playbacks. add() accepts one only while enabled and
 * below MAX_PARKED, remove() takes one back out, and enable(false) empties the list; every method
 * locks on the instance.
 */
package com.cd.view.manager.device;

import java.util.ArrayList;
import java.util.List;

/**
 * Parks stopped playbacks (paused, stream still open) so that coming back to them is quick. It
 * refuses a playback when full or disabled; the caller then stops it for good.
 */
class PlaybackRecycler {

    static final int MAX_PARKED = 4;

    private final List<Playback> mParked = new ArrayList<>();
    private boolean mEnabled = true;

    synchronized boolean add(Playback playback) {
        if (!mEnabled) {
            return false;
        }
        // Re-adding a playback that is already parked counts as success and takes no second slot,
        // even when the list is full.
        if (mParked.contains(playback)) {
            return true;
        }
        // With MAX_PARKED at 4, a fifth distinct playback gets false while four are parked.
        if (mParked.size() >= MAX_PARKED) {
            return false;
        }
        mParked.add(playback);
        return true;
    }

    synchronized void remove(Playback playback) {
        mParked.remove(playback);
    }

    /** Disabling drops the parked list (their owners stop them on their own). */
    synchronized void enable(boolean enable) {
        mEnabled = enable;
        if (!enable) {
            mParked.clear();
        }
    }

    synchronized int size() {
        return mParked.size();
    }
}
