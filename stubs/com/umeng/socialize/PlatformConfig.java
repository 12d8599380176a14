/*
 * Stand-in for the social-share SDK's platform keys: keeps the keys it is given and shares nothing.
 */
package com.umeng.socialize;

import java.util.HashMap;
import java.util.Map;

public class PlatformConfig {

    static final Map<String, String[]> sPlatforms = new HashMap<>();

    public static void setWeixin(String appId, String appSecret) {
        sPlatforms.put("weixin", new String[]{appId, appSecret});
    }

    public static void setSinaWeibo(String appKey, String appSecret) {
        sPlatforms.put("sina", new String[]{appKey, appSecret});
    }

    public static void setQQZone(String appId, String appKey) {
        sPlatforms.put("qzone", new String[]{appId, appKey});
    }

    public static void setTwitter(String consumerKey, String consumerSecret) {
        sPlatforms.put("twitter", new String[]{consumerKey, consumerSecret});
    }
}
