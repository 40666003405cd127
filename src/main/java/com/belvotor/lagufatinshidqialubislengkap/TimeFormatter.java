/*
 * Turns a millisecond count into text for the player's clock.
 */
package com.belvotor.lagufatinshidqialubislengkap;

// Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input counts as zero; 7325000 ms is 7325 s, giving 2 hours, 2 minutes and 5
        // seconds, so "2:02:05".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(java.util.Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
