package com.zenvira.smartio.models;

/**
 * A calendar event's DURATION (RFC 2445), e.g. "PT1H", "P1D", "P2W", "-PT15M" or "P3600S" as
 * calendar providers write it; durationString keeps the text, "" when there is none.
 */
public class EventDuration {
    public String durationString = "";
    public int sign = 1;
    public int weeks;
    public int days;
    public int hours;
    public int minutes;
    public int seconds;

    /**
     * Reads "[+|-]P" followed by numbers each ending in W, D, H, M or S; a "T" may stand before
     * the time part. Throws IllegalArgumentException for anything else.
     */
    public void parse(String text) {
        String s = text.trim();
        int i = 0;
        int len = s.length();
        sign = 1;
        weeks = days = hours = minutes = seconds = 0;
        if (i < len && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
            sign = s.charAt(i) == '-' ? -1 : 1;
            i++;
        }
        if (i >= len || s.charAt(i) != 'P') {
            throw new IllegalArgumentException("Duration must start with P: " + text);
        }
        i++;
        int number = 0;
        boolean hasDigits = false;
        for (; i < len; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                number = number * 10 + (c - '0');
                hasDigits = true;
                continue;
            }
            if (c == 'T' && !hasDigits) {
                continue; // start of the time part
            }
            if (!hasDigits) {
                throw new IllegalArgumentException("Bad duration: " + text);
            }
            switch (c) {
                case 'W': weeks = number; break;
                case 'D': days = number; break;
                case 'H': hours = number; break;
                case 'M': minutes = number; break;
                case 'S': seconds = number; break;
                default: throw new IllegalArgumentException("Bad duration: " + text);
            }
            number = 0;
            hasDigits = false;
        }
        if (hasDigits) {
            throw new IllegalArgumentException("Duration number without unit: " + text);
        }
        durationString = text;
    }

    public long getMillis() {
        long totalSeconds = (((weeks * 7L + days) * 24L + hours) * 60L + minutes) * 60L + seconds;
        return sign * totalSeconds * 1000L;
    }
}
