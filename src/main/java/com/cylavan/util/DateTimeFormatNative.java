package com.cylavan.util;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * Implementation of DateTimeFormat that uses a native library for localized date&time formatting.
 */
final class DateTimeFormatNative extends DateTimeFormat {

    /** Name of the library to load. */
    private static final String LIBRARY = "CylaVan.FileAccess"; //$NON-NLS-1$

    /** Whether the native library has been loaded successfully. */
    private static boolean m_bNativeLoaded = false;

    /** Underlying Java DateFormat related object used when native formatting is not enabled. */
    private java.text.DateFormat m_df = null;

    /** Whether to use native implementation for full date&time formatting. */
    private boolean m_bUseNative = false;
    /**
     * Read only when m_bUseNative is true; otherwise m_df does the formatting.
     */
    private boolean m_bDateOnly = false;

    // correction for the midnight seconds rounding down
    private static final int WIN32_MIDNIGHT_SECONDS = 59;
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;
    /**
     * 59 / 86,400 ≈ 0.000683 of a day, that is, 59 seconds in OLE units.
     */
    private static final double WIN32_MIDNIGHT_FRACTION = WIN32_MIDNIGHT_SECONDS / (double) SECONDS_PER_DAY;

    /**
     * Native method that formats the given OLE date in a localized format.
     *
     * @param d
     *        OLE date
     * @param bOnlyDate
     *        Whether to format only date portion of the OLE date. When set to <code>false</code> both date and time part
     *        of OLE date will be formatted in a localized format.
     * @return Localized date and/or time part of the OLE date.
     */
    private static native String getDateTimeNative(double d, boolean bOnlyDate);


    /**
     * If the native library has not been loaded, then load it.
     */
    private static void init() {
        // On failure the flag stays false, so the next construction tries to load the library
        // again.
        if (!m_bNativeLoaded) {
            try {
                System.loadLibrary(LIBRARY);
                m_bNativeLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                throw new Assert.CommandExceptionEx().nwSDKRE(
                        "NATIVE_LIBRARY_NOT_FOUND_FMT", //$NON-NLS-1$
                        Res.formatKey("NATIVE_LIBRARY_NOT_FOUND_FMT", new Object[]{LIBRARY}), //$NON-NLS-1$
                        e
                );
            }
        }
    }


    /**
     * Loads the native library if needed.
     */
    protected DateTimeFormatNative() {
        super();

        // Every factory loads the library here, including the ones that format with
        // java.text.DateFormat.
        init();
    }

    /**
     * Returns new DateTimeFormat instance for formatting date in user locale in a localized format.
     */
    public static DateTimeFormat getLocalDateInstanceNative() {
        DateTimeFormatNative dtfn = new DateTimeFormatNative();
        dtfn.m_bUseNative = true;
        dtfn.m_bDateOnly = true;

        return dtfn;
    }

    /**
     * Returns new DateTimeFormat instance for formatting date&time in user locale in a localized format.
     */
    public static DateTimeFormat getLocalDateTimeInstanceNative() {
        DateTimeFormatNative dtfn = new DateTimeFormatNative();
        dtfn.m_bUseNative = true;
        dtfn.m_bDateOnly = false;

        return dtfn;
    }

    /**
     * Returns new DateTimeFormat instance for formatting time in user locale in a localized format.
     */
    public static DateTimeFormatNative getTimeInstanceNative(int style) {
        DateTimeFormatNative dtfn = new DateTimeFormatNative();
        dtfn.m_df = java.text.DateFormat.getTimeInstance(style);

        return dtfn;
    }


    /**
     * Returns new DateTimeFormat instance for formatting date in user locale in a localized format.
     */
    public static DateTimeFormatNative getDateInstanceNative(int style) {
        DateTimeFormatNative dtfn = new DateTimeFormatNative();
        dtfn.m_df = java.text.DateFormat.getDateInstance(style);

        return dtfn;
    }


    /**
     * Returns new DateTimeFormat instance for formatting date&time in user locale in a localized format.
     */
    public static DateTimeFormatNative getDateTimeInstanceNative(int dateStyle, int timeStyle) {
        DateTimeFormatNative dtfn = new DateTimeFormatNative();
        dtfn.m_df = java.text.DateFormat.getDateTimeInstance(dateStyle, timeStyle);

        return dtfn;
    }


    /**
     * Formats given date time.
     */
    public String format(DateTime datetime) {
        if (m_bUseNative) {
            // Shift to local time.
            TimeZone curTimeZone = TimeZone.getDefault();
            // The offset is taken at that instant, so daylight saving applies. The shifted value
            // is stored as if it were UTC, so the native call sees local wall-clock time; e.g.
            // UTC+2 adds 7,200,000 ms, 1/12 of a day.
            int curOffset = curTimeZone.getOffset(datetime.toJavaMsec());
            long date = datetime.toJavaMsec() + curOffset;
            DateTime newDate = new DateTime(date);

            double oleTime = newDate.toOATime();

            // True only at exactly local midnight, when the value is a whole number of OLE days.
            if (!m_bDateOnly && (oleTime == Math.round(oleTime))) // whole day, might be with 59 seconds remainder
            {
                // The native call gets midnight plus 59 seconds, and the text is rewritten from
                // ":00:59" to ":00:00". If no such pattern is found the rewrite returns null, and
                // the unshifted value is formatted below.
                String hackRet = adjustWin32Midnight(getDateTimeNative(adjustWin32Midnight(oleTime), false));

                if (hackRet != null) {
                    return hackRet;
                }

            }

            return getDateTimeNative(oleTime, m_bDateOnly);
        } else {
            // Java format for date&time or time only.
            return m_df.format(datetime.toJavaDate());
        }
    }

    private double adjustWin32Midnight(double d) {
        return d + WIN32_MIDNIGHT_FRACTION;
    }

    /**
     * Finds the last "59" and requires a separator, "00" and the same separator before it; e.g.
     * "12:00:59 AM" becomes "12:00:00 AM". Returns null when the text does not match.
     */
    private String adjustWin32Midnight(String x) {

        String seconds = Integer.toString(WIN32_MIDNIGHT_SECONDS);
        String minutes = "00"; //$NON-NLS-1$
        int minutesLength = minutes.length();

        // Find seconds
        int secondsIndex = x.lastIndexOf(seconds);
        if (secondsIndex < 0) {
            return null;
        }
        // Guarantees secondsIndex is at least 5, so the charAt and substring indexes below stay in
        // bounds.
        if (secondsIndex <= minutesLength + seconds.length()) {
            return null;
        }

        char sep = x.charAt(secondsIndex - 1);
        if (x.charAt(secondsIndex - minutesLength - 2) != sep) {
            return null;
        }

        if (!minutes.equals(x.substring(secondsIndex - minutesLength - 1, secondsIndex - 1))) {
            return null;
        }

        // Create modified date with the seconds replaced by "00"
        StringBuffer secondBuf = new StringBuffer();
        secondBuf.append(x.substring(0, secondsIndex));
        // "00" also serves as the replacement for the seconds digits.
        secondBuf.append(minutes);
        secondBuf.append(x.substring(secondsIndex + seconds.length()));

        return secondBuf.toString();
    }
}
