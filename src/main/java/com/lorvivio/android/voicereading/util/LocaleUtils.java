/*
 * Turns a Locale into a "language-country-variant" string of three-letter ISO codes and parses
 * such strings back into a Locale, with a wrapper that lists a Locale by its display name.
 */
package com.lorvivio.android.voicereading.util;

import java.util.Locale;

public class LocaleUtils {

    public static final String LOCALE_DELIMITER = "-";
    
    public static class TTSLocale {
        public Locale mLocale;

        public TTSLocale(Locale locale) {
            mLocale = locale;
        }

        @Override
        public String toString() {
            return mLocale.getDisplayName();
        }
    }
    
    public static String getLocaleString(Locale locale) {
        if (locale == null) return null;
        return locale.getISO3Language()
                + LOCALE_DELIMITER + locale.getISO3Country()
                + LOCALE_DELIMITER + locale.getVariant();
    }
    
    public static Locale getLocaleFromString(String localeString) {
        if (localeString == null)
            return null;
        
        Locale loc = null;
        // split drops trailing empty fields, so "eng-USA-" with no variant gives two fields and
        // becomes Locale("eng", "USA"). More than three fields returns null.
        String[] fields = localeString.split(LOCALE_DELIMITER);
        if (fields.length == 1) {
            loc = new Locale(fields[0]);
        } else if (fields.length == 2) {
            loc = new Locale(fields[0], fields[1]);
        } else if (fields.length == 3) {
            loc = new Locale(fields[0], fields[1], fields[2]);
        } 

        return loc;
    }
    
}
