/*
 * Stand-in for the DVR network SDK's record-file entry: one recorded file found on a simulated
 * device (times in ms since the epoch, size in bytes).
 */
package com.hanbang.netsdk;

public class RecordFileParam {
    private final long mStartTime;
    private final long mStopTime;
    private final int mFileType;
    private final long mFileSize;

    public RecordFileParam(long startTime, long stopTime, int fileType, long fileSize) {
        mStartTime = startTime;
        mStopTime = stopTime;
        mFileType = fileType;
        mFileSize = fileSize;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getStopTime() {
        return mStopTime;
    }

    public int getFileType() {
        return mFileType;
    }

    public long getFileSize() {
        return mFileSize;
    }
}
