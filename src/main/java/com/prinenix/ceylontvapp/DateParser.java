/*
 * Turns the date strings found in feeds into Dates. Text shaped like an ISO date goes to the ISO
 * patterns. Any other text has its day name cut off and a UT or Z zone rewritten as GMT, then goes
 * to the RFC 822 patterns. Patterns are tried in order, the first one that uses the whole text
 * wins, and null comes back when none does.
 */
package com.prinenix.ceylontvapp;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates found in feeds: RFC 822 ("Tue, 03 Jun 2008 11:05:30 GMT", also with a numeric
 * zone, a two-digit year or no seconds) and ISO 8601 ("2008-06-03T11:05:30Z", "2008-06-03").
 */
public class DateParser {

    /**
     * RFC 822 patterns, tried after any leading day name is cut off. "yy" also reads a four-digit
     * year as it is, and "z" also reads numeric zones such as +0100.
     */
    private static final String[] RFC822_PATTERNS = {
        "d MMM yy HH:mm:ss z",
        "d MMM yy HH:mm z"
    };

    private static final String[] ISO8601_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mmXXX",
        "yyyy-MM-dd"
    };

    /**
     * @param text a date in RFC 822 or ISO 8601 form
     * @return the date, or null if the text is null or in neither form
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        // A digit first and a dash fifth mark ISO: "2008-06-03" has '-' at index 4, while "Tue, 03
        // Jun" and "03 Jun 2008" do not.
        if (s.length() > 4 && Character.isDigit(s.charAt(0)) && s.charAt(4) == '-') {
            return parse(s, ISO8601_PATTERNS);
        }

        // RFC 822: the day name is optional, and "UT" or "Z" mean GMT.
        final int comma = s.indexOf(',');
        if (comma >= 0) {
            // "Tue, 03 Jun 2008 11:05:30 GMT" becomes "03 Jun 2008 11:05:30 GMT", which the
            // patterns expect.
            s = s.substring(comma + 1).trim();
        }
        if (s.endsWith(" UT") || s.endsWith(" Z")) {
            s = s.substring(0, s.lastIndexOf(' ')) + " GMT";
        }
        return parse(s, RFC822_PATTERNS);
    }

    private static Date parse(String s, String[] patterns) {
        for (String pattern : patterns) {
            // A new format is made for each pattern and call, since SimpleDateFormat keeps parse
            // state and is not thread-safe. Locale.US keeps English month names readable whatever
            // the device locale is.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields, such as a 32nd day, instead of
            // rolling them over into the next month.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(s, position);
            // The whole text must be used: parse alone would accept trailing rubbish.
            if (date != null && position.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }
}
