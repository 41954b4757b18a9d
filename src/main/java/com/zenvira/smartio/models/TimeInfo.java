/*
 * Accumulates per-phase timing totals, one long per TYPE_ constant, and all totals start at zero.
 * Callers add to a phase with addValue or overwrite it with setValue. They may divide the
 * duplicate-check or packing total by a count through updateAverage. The totals are then read
 * through getters or as a receiver or sender JSON report whose keys depend on the category.
 */
package com.zenvira.smartio.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.transfer2.CategoryList;

public class TimeInfo {

    /**
     * Phase selectors for addValue, setValue and updateAverage. A value outside 1 to 8 matches no
     * branch and is silently ignored.
     */
    public static final int TYPE_LOADING = 1;
    public static final int TYPE_DUPLICATE = 2;
    public static final int TYPE_PACKING = 3;
    public static final int TYPE_UNPACKING = 4;
    public static final int TYPE_PAUSE_RESUME = 5;
    public static final int TYPE_HASHMAP_LOAD = 6;
    public static final int TYPE_SOCKET_READ = 7;
    public static final int TYPE_SAVE_TIME = 8;

    /**
     * save_time has no getter or setter here. It changes only through addValue and setValue, and
     * is read only by receiverToJson, abc and toString.
     */
    private long load_time;
    private long duplicate_time;
    private long packet;
    private long unpack;
    private long pauseTime;
    private long hashmap_load_time;
    private long socket_read_time;
    private long save_time;

    /**
     * The division is integer division on longs and happens before the casts, so 10 over 3 gives
     * 3. A zero value, or a count of one or less, returns the value unchanged, which also avoids
     * dividing by zero.
     */
    private long computeAverage(long value, int number) {
        if (value != 0 && number > 1) {
            long newValue = (long) (float) (value / number);
            return newValue;
        }
        return value;
    }

    /**
     * Returns only the four receiver-side totals (unpack, pause, socket read and save) in the same
     * brace form as toString.
     */
    public String abc() {
        return "TimeInfo{" +
                ", unpack=" + unpack +
                ", pauseTime=" + pauseTime +
                ", socket_read_time=" + socket_read_time +
                ", save_time=" + save_time +
                '}';
    }

    /**
     * Adds the amount to the running total for the given phase. Unpacking, save and socket-read
     * updates also log the old value, the increment and the new total under the tag "report_11".
     */
    public void addValue(int type, long newValue) {
        if (type == TYPE_LOADING) {
            load_time = load_time + newValue;
        } else if (type == TYPE_DUPLICATE) {
            duplicate_time = duplicate_time + newValue;
        } else if (type == TYPE_PACKING) {
            packet = packet + newValue;
        } else if (type == TYPE_UNPACKING) {

            Log.v("report_11", "unpack time previous = " + unpack);
            Log.v("report_11", "unpack time value = " + newValue);
            unpack = unpack + newValue;

            Log.v("report_11", "unpack time new = " + unpack);

        } else if (type == TYPE_PAUSE_RESUME) {
            pauseTime = pauseTime + newValue;
        } else if (type == TYPE_HASHMAP_LOAD) {
            hashmap_load_time = hashmap_load_time + newValue;
        } else if (type == TYPE_SAVE_TIME) {
            Log.v("report_11", "save time previous = " + save_time);
            Log.v("report_11", "save time value = " + newValue);
            save_time = save_time + newValue;
            Log.v("report_11", "save time new value = " + save_time);

        } else if (type == TYPE_SOCKET_READ) {
            Log.v("report_11", "socket read time previous = " + socket_read_time);
            Log.v("report_11", "socket read time value = " + newValue);
            socket_read_time = socket_read_time + newValue;
            Log.v("report_11", "socket read time new value = " + socket_read_time);
        }
    }

    public long getDuplicate_time() {
        return duplicate_time;
    }

    public long getHashmap_load_time() {
        return hashmap_load_time;
    }

    public long getLoad_time() {
        return load_time;
    }

    public long getPacket() {
        return packet;
    }

    public long getPauseTime() {
        return pauseTime;
    }

    public long getSocket_read_time() {
        return socket_read_time;
    }

    public long getUnpack() {
        return unpack;
    }

    /**
     * Every value is written as a string. The save, pause, socket-read and unpacking totals always
     * appear. Contacts also add the load, hashmap-load and duplicate-check totals, calendars add
     * only the load total, and other categories add nothing more. The category must be non-null,
     * since equals is called on it.
     */
    public String receiverToJson(String category) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("save_time", String.valueOf(save_time));
            jsonObject.put("paused_time", String.valueOf(pauseTime));
            jsonObject.put("socket_read_time", String.valueOf(socket_read_time));
            jsonObject.put("de_packetization_time", String.valueOf(unpack));

            if (category.equals(CategoryList.contactsType)) {

                jsonObject.put("load_time", String.valueOf(load_time));
                jsonObject.put("hashmap_load_time", String.valueOf(hashmap_load_time));
                jsonObject.put("duplicate_check_time", String.valueOf(duplicate_time));

            } else {
                if (category.equals(CategoryList.calendarsType)) {

                    jsonObject.put("load_time", String.valueOf(load_time));
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();

    }

    /**
     * Reports the packing total as transfer_time, plus the pause total. The load total goes under
     * get_count_time for contacts and under load_time for every other category.
     */
    public String senderToJson(String category) {
        JSONObject jsonObject = new JSONObject();
        try {


            jsonObject.put("transfer_time", String.valueOf(packet));
            jsonObject.put("paused_time", String.valueOf(pauseTime));

            if (category.equals(CategoryList.contactsType)) {
                jsonObject.put("get_count_time", String.valueOf(load_time));
            } else {
                jsonObject.put("load_time", String.valueOf(load_time));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    public void setDuplicate_time(long duplicate_time) {
        this.duplicate_time = duplicate_time;
    }

    public void setHashmap_load_time(long hashmap_load_time) {
        this.hashmap_load_time = hashmap_load_time;
    }

    public void setLoad_time(long load_time) {
        this.load_time = load_time;
    }

    public void setPacket(long packet) {
        this.packet = packet;
    }

    public void setPauseTime(long pauseTime) {
        this.pauseTime = pauseTime;
    }

    public void setSocket_read_time(long socket_read_time) {
        this.socket_read_time = socket_read_time;
    }

    public void setUnpack(long unpack) {
        this.unpack = unpack;
    }

    /**
     * Overwrites the chosen total, except for the pause phase, which is added to exactly as in
     * addValue, so repeated pause calls accumulate.
     */
    public void setValue(int type, long newValue) {
        if (type == TYPE_LOADING) {
            load_time = newValue;
        } else if (type == TYPE_DUPLICATE) {
            duplicate_time = newValue;
        } else if (type == TYPE_PACKING) {
            packet = newValue;
        } else if (type == TYPE_UNPACKING) {
            unpack = newValue;
        } else if (type == TYPE_PAUSE_RESUME) {
            pauseTime = pauseTime + newValue;
        } else if (type == TYPE_HASHMAP_LOAD) {
            hashmap_load_time = newValue;
        } else if (type == TYPE_SOCKET_READ) {
            socket_read_time = newValue;
        } else if (type == TYPE_SAVE_TIME) {
            Log.v("report_1122", "yes ");
            save_time = newValue;
        }
    }

    @Override
    public String toString() {
        return "TimeInfo{" +
                "load_time=" + load_time +
                ", duplicate_time=" + duplicate_time +
                ", packet=" + packet +
                ", unpack=" + unpack +
                ", pauseTime=" + pauseTime +
                ", hashmap_load_time=" + hashmap_load_time +
                ", socket_read_time=" + socket_read_time +
                ", save_time=" + save_time +
                '}';
    }

    /**
     * Only the duplicate-check and packing totals are averaged; other types leave every field
     * untouched. Calling it twice divides twice: 90 with number 3 gives 30, then 10.
     */
    public void updateAverage(int type, int number) {
        if (type == TYPE_DUPLICATE) {
            duplicate_time = computeAverage(duplicate_time, number);
        } else if (type == TYPE_PACKING) {
            packet = computeAverage(packet, number);
        }
    }
}
