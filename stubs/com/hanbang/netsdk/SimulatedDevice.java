/*
 * Stand-in for the DVR/NVR hardware behind the network SDK: one simulated device read from the
 * table devices.json shipped beside this file (serial, user, password, owner, channel names,
 * zero channel, alarm inputs, network type, recorded segments relative to today). It keeps what a
 * real device would keep while the app runs: channel names, image params, alarm-input states,
 * the last PTZ action per channel and the open talk session.
 */
package com.hanbang.netsdk;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SimulatedDevice {

    static final String TABLE = "com/hanbang/netsdk/devices.json";

    final String sn;
    final String user;
    final String password;
    final String owner;
    final String deviceName;
    final int networkType;
    final boolean zeroChannel;
    final String[] channelNames;
    final byte[] alarmIn;
    final VideoParam[] videoParams;
    final int[] lastPtzAction;
    final List<Segment> segments = new ArrayList<>();
    boolean talking;

    /** A recorded stretch: a day chosen relative to today, times of that day, channels. */
    static class Segment {
        int dayOffset;
        int monthOffset;
        int dayOfMonth;
        boolean byMonth;
        int startSecond;
        int stopSecond;   // -1 means "now"
        int type;
        int[] channels;   // null means every channel

        boolean hasChannel(int channel) {
            if (channels == null) {
                return true;
            }
            for (int c : channels) {
                if (c == channel) {
                    return true;
                }
            }
            return false;
        }

        /** {start, stop} in ms for the current date, or null when it lies in the future. */
        long[] resolve() {
            Calendar now = Calendar.getInstance();
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(BaseNetControl.dayStart(now.getTimeInMillis()));
            if (byMonth) {
                day.set(Calendar.DAY_OF_MONTH, 1);
                day.add(Calendar.MONTH, monthOffset);
                day.set(Calendar.DAY_OF_MONTH, Math.min(dayOfMonth, day.getActualMaximum(Calendar.DAY_OF_MONTH)));
            } else {
                day.add(Calendar.DATE, dayOffset);
            }
            long start = day.getTimeInMillis() + startSecond * 1000L;
            long stop = stopSecond < 0 ? now.getTimeInMillis() : day.getTimeInMillis() + stopSecond * 1000L;
            stop = Math.min(stop, now.getTimeInMillis());
            if (stop <= start) {
                return null;
            }
            return new long[]{start, stop};
        }
    }

    private static Map<String, SimulatedDevice> smDevices;

    static synchronized SimulatedDevice find(String sn) {
        if (smDevices == null) {
            smDevices = load();
        }
        return sn == null ? null : smDevices.get(sn.toUpperCase());
    }

    private SimulatedDevice(JSONObject jo) throws Exception {
        sn = jo.getString("sn");
        user = jo.getString("user");
        password = jo.getString("password");
        owner = jo.optString("owner", "");
        deviceName = jo.optString("deviceName", sn);
        networkType = jo.optInt("networkType", 1);
        zeroChannel = jo.optBoolean("zeroChannel", false);
        JSONArray names = jo.getJSONArray("channels");
        channelNames = new String[names.length()];
        videoParams = new VideoParam[names.length()];
        lastPtzAction = new int[names.length()];
        for (int i = 0; i < names.length(); i++) {
            channelNames[i] = names.getString(i);
            videoParams[i] = new VideoParam();
            videoParams[i].brightValue = 60;
            videoParams[i].contrastValue = 60;
            videoParams[i].saturationValue = 60;
            lastPtzAction[i] = -1;
        }
        alarmIn = new byte[jo.optInt("alarmInputs", 0)];
        JSONArray records = jo.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject r = records.getJSONObject(i);
            Segment s = new Segment();
            s.byMonth = r.has("monthOffset");
            s.dayOffset = r.optInt("dayOffset", 0);
            s.monthOffset = r.optInt("monthOffset", 0);
            s.dayOfMonth = r.optInt("dayOfMonth", 1);
            s.startSecond = parseTime(r.getString("start"));
            s.stopSecond = "now".equals(r.getString("stop")) ? -1 : parseTime(r.getString("stop"));
            s.type = r.optInt("type", 1);
            JSONArray ch = r.optJSONArray("channels");
            if (ch != null) {
                s.channels = new int[ch.length()];
                for (int j = 0; j < ch.length(); j++) {
                    s.channels[j] = ch.getInt(j);
                }
            }
            segments.add(s);
        }
    }

    static int parseTime(String hms) {
        String[] p = hms.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + (p.length > 2 ? Integer.parseInt(p[2]) : 0);
    }

    private static Map<String, SimulatedDevice> load() {
        Map<String, SimulatedDevice> map = new HashMap<>();
        try (InputStream in = SimulatedDevice.class.getClassLoader().getResourceAsStream(TABLE)) {
            if (in == null) {
                throw new IllegalStateException("device table " + TABLE + " missing from the class path");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONArray devices = new JSONObject(out.toString("UTF-8")).getJSONArray("devices");
            for (int i = 0; i < devices.length(); i++) {
                SimulatedDevice d = new SimulatedDevice(devices.getJSONObject(i));
                map.put(d.sn.toUpperCase(), d);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("bad device table " + TABLE, e);
        }
        return map;
    }

    int channelCount() {
        return channelNames.length;
    }

    /** The zero channel (all channels in one picture) streams at index channelCount(). */
    boolean isStreamChannel(int channel) {
        return channel >= 0 && (channel < channelNames.length || (zeroChannel && channel == channelNames.length));
    }

    /** Recorded stretches of a channel as {start, stop, type}, in time order. */
    synchronized List<long[]> recordings(int channel) {
        List<long[]> list = new ArrayList<>();
        for (Segment s : segments) {
            if (s.hasChannel(channel)) {
                long[] r = s.resolve();
                if (r != null) {
                    list.add(new long[]{r[0], r[1], s.type});
                }
            }
        }
        list.sort((a, b) -> Long.compare(a[0], b[0]));
        return list;
    }
}
