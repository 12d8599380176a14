/*
 * Returns one per-install id, making and storing it on the first call and reading it back on every
 * later call.
 */
package com.cd.view.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable id for this install: a random UUID made on first use and kept in SharedPreferences.
 */
public class DeviceUniqueId {

    private static final String PREFS = "device_unique_id";
    private static final String KEY = "id";

    /**
     * Synchronized, so two first calls cannot each make and store a different id.
     */
    public static synchronized String getDeviceUniqueId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = sp.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit() writes synchronously, so the id is stored before it is returned.
            sp.edit().putString(KEY, id).commit();
        }
        return id;
    }
}
