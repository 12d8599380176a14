/*
 * Lets one SimpleDateFormat instance be shared by serializing its two core format and parse
 * overrides; the inherited convenience format(Date) and parse(String) pass through them.
 */
package com.cd.view.manager.device;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A SimpleDateFormat that may be shared by threads: formatting and parsing are serialized.
 */
class SyncDateFormat extends SimpleDateFormat {

    SyncDateFormat(String pattern, Locale locale) {
        super(pattern, locale);
    }

    /**
     * Holding the instance lock for the whole call stops another thread from changing the
     * formatter's internal Calendar partway through.
     */
    @Override
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
        return super.format(date, toAppendTo, pos);
    }

    @Override
    public synchronized Date parse(String text, ParsePosition pos) {
        return super.parse(text, pos);
    }
}
