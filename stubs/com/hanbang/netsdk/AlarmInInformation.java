/*
 * Stand-in for the DVR network SDK's alarm-input state: input index and its state (0 off, 1 on),
 * as kept by a simulated device.
 */
package com.hanbang.netsdk;

public class AlarmInInformation {
    public int alarmIndex;
    public byte alarmType;
}
