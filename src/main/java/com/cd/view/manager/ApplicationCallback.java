/*
 * Lets the app pass process-wide foreground, background and memory signals down to the manager
 * layer; Account implements it and forwards each signal to every device.
 */
package com.cd.view.manager;

/**
 * What the app hands on when it moves to the foreground or background, or is asked to trim memory.
 */
public interface ApplicationCallback {
    void onForeground();

    void onBackground();

    void onTrimMemory(int level);
}
