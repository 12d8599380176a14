/*
 * Stand-in for the DVR network SDK's image parameters of a channel (brightness, contrast,
 * saturation), as sent to and kept by a simulated device.
 */
package com.hanbang.netsdk;

public class VideoParam {
    public int brightValue;
    public int contrastValue;
    public int saturationValue;
}
