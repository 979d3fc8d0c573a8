package com.zalnerio.tools.dates;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTools {

    /** The current time in the given SimpleDateFormat pattern, with ASCII digits (for file names). */
    public static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
