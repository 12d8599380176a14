/*
 * Plain holder for one recorded stretch's bounds, type and size, with a readable one-line form.
 */
package com.cd.view.manager.device;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A stretch of recording on a channel (times in ms, size in bytes), as merged from the device's
 * record files.
 */
public class RecordFileInfo {
    public long startTime;
    public long stopTime;
    public int fileType;
    public long fileSize;

    @Override
    public String toString() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // times print in the default time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return f.format(new Date(startTime)) + " ~ " + f.format(new Date(stopTime)) + "，类型=" + fileType + "，大小=" + fileSize;
    }
}
