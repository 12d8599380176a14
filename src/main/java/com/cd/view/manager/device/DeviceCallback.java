/*
 * Lifecycle calls a channel passes on to its players: teardown and memory pressure.
 */
package com.cd.view.manager.device;

/**
 * What a device hands on to the videos of its channels.
 */
interface DeviceCallback {
    /** The device is going away: stop and release everything. */
    void onDestroy();

    void onTrimMemory(int level);
}
