package com.alnedor.ninholettreaunefemme;

import java.util.Locale;

/**
 * Formats a time in milliseconds as "m:ss" (65000 -> "1:05").
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
