/*
 * Parses hex colour text into an ARGB int and rejects any other form with a single
 * IllegalArgumentException.
 */
package com.prinenix.ceylontvapp;

/**
 * Reads colours written as "#rrggbb" (opaque) or "#aarrggbb".
 */
public class ColorParser {

    /**
     * @param color "#rrggbb" or "#aarrggbb"
     * @return the colour as an ARGB int
     * @throws IllegalArgumentException if the text is not such a colour
     */
    public static int parse(String color) {
        if (color != null && color.startsWith("#")
                && (color.length() == 7 || color.length() == 9)) {
            try {
                long value = Long.parseLong(color.substring(1), 16);
                if (color.length() == 7) {
                    // Six digits carry no alpha, so the colour is made opaque: "#336699" parses to
                    // 0x336699 and becomes 0xff336699.
                    value |= 0xff000000L;
                }
                // The cast keeps the low 32 bits, so any alpha of 0x80 or above gives a negative
                // int.
                return (int) value;
            } catch (NumberFormatException e) {
                // Falls through to the exception below.
            }
        }
        throw new IllegalArgumentException("Unknown color: " + color);
    }
}
