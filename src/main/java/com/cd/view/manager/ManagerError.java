/*
 * Maps manager-layer error codes, all zero or negative, to localized message strings. The named
 * constants cover the codes other classes test against. The progress codes -335 to -338 only get
 * messages here.
 */
package com.cd.view.manager;

import android.content.Context;

import com.cd.view.R;

/**
 * Error codes of the manager layer and their messages.
 * 0 done; -23 video not started; -307 bad playback time; -320 device offline; -335..-338 video
 * progress (requested, opened, buffering, buffered); -2010 unknown serial; -2011 wrong user or
 * password; -2012 device already added; -2013 bound to another owner; -2014 invalid channel;
 * -2015 refused by the device; -2016 no recording at the requested time.
 */
public class ManagerError {

    public static final int ERROR_VIDEO_NOT_STARTED = -23;
    public static final int ERROR_INVALID_TIME = -307;
    public static final int ERROR_DEVICE_OFFLINE = -320;
    public static final int ERROR_UNKNOWN_SN = -2010;
    public static final int ERROR_WRONG_PASSWORD = -2011;
    public static final int ERROR_DEVICE_EXISTS = -2012;
    public static final int ERROR_OWNED_BY_OTHER = -2013;
    public static final int ERROR_INVALID_CHANNEL = -2014;
    public static final int ERROR_DEVICE_REFUSED = -2015;
    public static final int ERROR_NO_RECORD = -2016;

    /**
     * Looks up the string resource for a known code. Any other code gets the generic unknown-error
     * string with the number passed as a format argument, so -999, for example, yields that
     * message with -999 filled in rather than an exception.
     */
    public static String getErrorMessage(Context context, int error) {
        int res;
        switch (error) {
            // 0 has a message too, so a successful result can be passed here.
            case 0: res = R.string.manager_error_0; break;
            case -23: res = R.string.manager_error_23; break;
            case -307: res = R.string.manager_error_307; break;
            case -320: res = R.string.manager_error_320; break;
            case -335: res = R.string.manager_error_335; break;
            case -336: res = R.string.manager_error_336; break;
            case -337: res = R.string.manager_error_337; break;
            case -338: res = R.string.manager_error_338; break;
            case -2010: res = R.string.manager_error_2010; break;
            case -2011: res = R.string.manager_error_2011; break;
            case -2012: res = R.string.manager_error_2012; break;
            case -2013: res = R.string.manager_error_2013; break;
            case -2014: res = R.string.manager_error_2014; break;
            case -2015: res = R.string.manager_error_2015; break;
            case -2016: res = R.string.manager_error_2016; break;
            // Returns straight away because this message takes the code as a format argument,
            // unlike the fixed strings of the cases above.
            default:
                return context.getString(R.string.manager_error_unknown, error);
        }
        return context.getString(res);
    }
}
