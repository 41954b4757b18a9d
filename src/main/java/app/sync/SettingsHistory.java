/*
 * Captures and restores device display settings as text snapshots of the form "value/code". Code 1
 * means screen-off timeout, 2 means brightness, and any other code means font scale.
 * captureSettings appends timeout and brightness entries to the snapshot list. recalculateChecksum
 * captures again and sums each entry's weight, which is the length of its text. restoreSetting
 * parses one snapshot and writes its value back through Settings.System.
 */
package app.sync;

import android.provider.Settings;

import com.zenvira.smartio.App;

import java.math.BigInteger;
import java.util.ArrayList;

public class SettingsHistory {
    public ArrayList<SettingsEntry> snapshots;
    public BigInteger checksum;
    /**
     * Read by restoreSetting: when it is 1, the brightness mode is set to 0 before the brightness
     * value is written.
     */
    public static int brightnessMode;

    public static int getFormatVersion() {
        return 2;
    }

    /**
     * The snapshot must contain "/" with the value before it, or split[1] throws. "30000/1" sets a
     * 30000 ms screen-off timeout, "128/2" sets brightness to 128, and "1.15/3" sets font scale to
     * 1.15. A non-numeric value throws NumberFormatException; otherwise the method returns true.
     */
    public static boolean restoreSetting(String index, String snapshot) {
        String[] split = snapshot.split("/");
        String value = split[0];
        String variable = split[1];

        if (variable.equals("1")) {
            //TIMEOUT
            int i = Integer.parseInt(value);
            Settings.System.putInt(App.getInstance().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, i);
            long currenttimeout = Settings.System.getLong(App.getInstance().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        } else if (variable.equals("2")) {
            //BRIGHTNESS
            int b = Integer.parseInt(value);

            if (brightnessMode == 1) {
                Settings.System.putInt(App.getInstance().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
            }

            Settings.System.putInt(App.getInstance().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, b);
        } else {
            //FONT SCALE
            float fontscale = Float.parseFloat(value);
            Settings.System.putFloat(App.getInstance().getContentResolver(), Settings.System.FONT_SCALE, fontscale);
        }
        return true;
    }

    public SettingsHistory() {
        snapshots = new ArrayList<SettingsEntry>();
        checksum = BigInteger.ZERO;
    }

    /**
     * Appends rather than replaces: each call adds a timeout entry and, if brightness can be read,
     * a brightness entry. A missing timeout is recorded as "-1/1". A missing brightness setting is
     * printed and skipped. An entry's weight is its text length: "30000/1" weighs 7.
     */
    public final void captureSettings() {
        //TIMEOUT
        long timeout = Settings.System.getLong(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
        String trackLabel = String.valueOf(timeout + "/1");
        SettingsEntry entry = new SettingsEntry(trackLabel, trackLabel.length());
        this.snapshots.add(entry);


        //BRIGHTNESS
        try {
            int b = Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            String bs = String.valueOf(b + "/2");
            SettingsEntry entryBS = new SettingsEntry(bs, bs.length());
            this.snapshots.add(entryBS);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
    }

    public int getSnapshotCount() {
        return this.snapshots.size();
    }

    /**
     * An index out of range returns null instead of throwing.
     */
    public SettingsEntry getSnapshot(int index) {
        if (index < 0 || index >= this.snapshots.size()) {
            return null;
        }

        return this.snapshots.get(index);
    }

    /**
     * Captures new entries before summing, so the checksum covers every entry captured so far.
     * Entries "30000/1" and "128/2" give 7 + 5 = 12; a second call with the same settings adds
     * them again, giving 24.
     */
    public void recalculateChecksum() {
        this.captureSettings();

        // Calculate checksum
        this.checksum = BigInteger.ZERO;
        SettingsEntry entry;

        for (int i = 0; i < this.snapshots.size(); i++) {
            entry = (SettingsEntry) snapshots.get(i);
            this.checksum = this.checksum.add(BigInteger.valueOf(entry.weight));
        }
    }

    public BigInteger getChecksum() {
        return this.checksum;
    }

    /**
     * An inner class, so each entry keeps a reference to its SettingsHistory. value holds the
     * snapshot text and weight is the number the checksum adds up.
     */
    public class SettingsEntry {
        public String value;
        public long weight;

        public SettingsEntry(String globalSetting, long weight) {
            this.value = globalSetting;
            this.weight = weight;
        }
    }

}
