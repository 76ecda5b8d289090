/*
 * Static helpers that turn milliseconds, seconds and byte counts into display text for playback
 * and download progress; none of them keeps state.
 */
package com.prinenix.ceylontvapp;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Texts for playback times, durations and download sizes.
 */
public class TimeFormatter {

    /**
     * A playback position as "m:ss". Minutes are not wrapped into hours, so 75 minutes give
     * "75:00". 0 and negative values give "0:00".
     * 
     * @param ms position in milliseconds
     */
    public static String formatTime(int ms) {
        // Partial seconds are dropped, so 59999 ms gives "0:59" and 61000 ms gives "1:01".
        int seconds = (ms > 0) ? ms / 1000 : 0;
        return (seconds / 60) + ":" + twoDigits(seconds % 60);
    }

    /**
     * A track length as "m:ss", or "h:mm:ss" from one hour on.
     * 
     * @param seconds length in seconds
     */
    public static String formatDuration(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Example: 3725 seconds gives hours 1, minutes 2 and seconds 5, so "1:02:05"; 125 seconds
        // gives "2:05".
        final int hours = seconds / 3600;
        final int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return hours + ":" + twoDigits(minutes) + ":" + twoDigits(seconds % 60);
        }
        return minutes + ":" + twoDigits(seconds % 60);
    }

    /**
     * Fills a format with two arguments, such as "%1$s of %2$s", with readable sizes of the bytes
     * done and the total.
     */
    public static String formatProgressBytes(Context context, long bytes, long total, String fmt2) {
        // Both sizes go through Formatter.formatFileSize, so they follow the context's locale and
        // units.
        return String.format(fmt2, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, total));
    }

    /**
     * Fills a format with one argument with a readable size of the bytes done, for downloads of
     * unknown length.
     */
    public static String formatBytesProgress(Context context, long bytes, String fmt1) {
        return String.format(fmt1, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Scales a byte count to whole KiB, so that both a progress bar's progress and its max fit an
     * int in the same unit.
     */
    public static int scaleBytes(long bytes) {
        // Shifting right by 10 divides by 1024 and drops the remainder, so 1536 bytes give 1;
        // counts of 2 TiB or more no longer fit the int cast.
        return (int) (bytes >> 10);
    }

    private static String twoDigits(int value) {
        // Pads only single digits, so 5 gives "05"; the callers pass values from 0 to 59.
        return (value < 10) ? "0" + value : String.valueOf(value);
    }
}
