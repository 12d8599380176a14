/*
 * Stand-in for the push SDK's message: the title, text and the extra key/value pairs of a push.
 */
package com.umeng.message.entity;

import java.util.Map;

public class UMessage {

    public String title;
    public String text;
    public Map<String, String> extra;
}
