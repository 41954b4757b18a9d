package com.zenvira.smartio.models;

/**
 * An event's RFC 2445 DURATION ("P1W", "P2DT3H", "-PT15M", "P3600S" ...), kept as the text the
 * calendar provider stores and as milliseconds.
 */
public class EventDuration {
    /** The DURATION text; empty when the event has none. */
    public String durationString = "";

    private int sign = 1;
    private long weeks, days, hours, minutes, seconds;

    /**
     * Reads a DURATION value. An empty value means no duration; anything else that is not a
     * DURATION throws IllegalArgumentException and leaves this unchanged.
     */
    public void parse(String text) {
        String s = text == null ? "" : text.trim();
        if (s.isEmpty()) {
            set("", 1, 0, 0, 0, 0, 0);
            return;
        }
        int i = 0;
        int sgn = 1;
        char c = s.charAt(0);
        if (c == '-' || c == '+') {
            sgn = c == '-' ? -1 : 1;
            i++;
        }
        if (i >= s.length() || Character.toUpperCase(s.charAt(i)) != 'P') {
            throw new IllegalArgumentException("Duration must start with P: " + text);
        }
        i++;
        long w = 0, d = 0, h = 0, m = 0, sec = 0;
        long n = 0;
        boolean digits = false, any = false;
        for (; i < s.length(); i++) {
            c = Character.toUpperCase(s.charAt(i));
            if (c >= '0' && c <= '9') {
                n = n * 10 + (c - '0');
                digits = true;
                continue;
            }
            if (c == 'T') {
                continue;
            }
            if (!digits) {
                throw new IllegalArgumentException("Bad duration: " + text);
            }
            switch (c) {
                case 'W': w = n; break;
                case 'D': d = n; break;
                case 'H': h = n; break;
                case 'M': m = n; break;
                case 'S': sec = n; break;
                default: throw new IllegalArgumentException("Bad duration: " + text);
            }
            n = 0;
            digits = false;
            any = true;
        }
        if (digits || !any) {
            throw new IllegalArgumentException("Bad duration: " + text);
        }
        set(s, sgn, w, d, h, m, sec);
    }

    private void set(String text, int sgn, long w, long d, long h, long m, long sec) {
        durationString = text;
        sign = sgn;
        weeks = w;
        days = d;
        hours = h;
        minutes = m;
        seconds = sec;
    }

    public long getMillis() {
        long secs = (((weeks * 7 + days) * 24 + hours) * 60 + minutes) * 60 + seconds;
        return sign * secs * 1000L;
    }
}
