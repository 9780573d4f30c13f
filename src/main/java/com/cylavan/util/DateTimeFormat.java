package com.cylavan.util;

import java.text.DateFormat;

/**
 * Formats DateTime values for display. On Win32 a native implementation is used, elsewhere
 * java.text.DateFormat.
 */
public abstract class DateTimeFormat {

    /** Format varieties.*/
    public static final int SHORT = java.text.DateFormat.SHORT;
    /** Format varieties.*/
    public static final int LONG = java.text.DateFormat.LONG;


    /** Does nothing. */
    protected DateTimeFormat() {
    }

    /** Returns new DateTimeFormat instance for formatting date&time in user locale in a localized format. */
    public static DateTimeFormat getLocalDateTimeInstance() {
        // On Win32 the native class loads its library during construction and throws if the
        // library is missing; there is no fallback to the Java formatter.
        if (Platform.isWin32()) {
            return DateTimeFormatNative.getLocalDateTimeInstanceNative();
        } else {
            // Same SHORT date and LONG time styles as DateTime.toLocalString.
            return getDateTimeInstance(SHORT, LONG);
        }
    }

    /** Returns new DateTimeFormat instance for formatting date in user locale in a localized format. */
    public static DateTimeFormat getLocalDateInstance() {
        if (Platform.isWin32()) {
            return DateTimeFormatNative.getLocalDateInstanceNative();
        } else {
            return getDateInstance(SHORT);
        }
    }

    /** Returns new DateTimeFormat instance for formatting time in user locale in a localized format. */
    public static DateTimeFormat getTimeInstance(int style) {
        // Only SHORT and LONG are accepted; MEDIUM and FULL are rejected, although
        // java.text.DateFormat supports them.
        if ((style != SHORT) && (style != LONG)) {
            throw new IllegalArgumentException(Res.formatKey("INVALID_TIME_STYLE_FMT", new Object[]{new Integer(style)})); //$NON-NLS-1$
        }

        // The native class also formats time-only values with java.text.DateFormat, but it still
        // requires its library to load.
        if (Platform.isWin32()) {
            return DateTimeFormatNative.getTimeInstanceNative(style);
        } else {
            return DateTimeFormatJava.getTimeInstanceJava(style);
        }
    }

    /** Returns new DateTimeFormat instance for formatting date in user locale in a localized format. */
    public static DateTimeFormat getDateInstance(int style) {
        if ((style != SHORT) && (style != LONG)) {
            throw new IllegalArgumentException(Res.formatKey("INVALID_DATE_STYLE_FMT", new Object[]{new Integer(style)})); //$NON-NLS-1$
        }

        if (Platform.isWin32()) {
            return DateTimeFormatNative.getDateInstanceNative(style);
        } else {
            return DateTimeFormatJava.getDateInstanceJava(style);
        }
    }

    /**
     * Returns new DateTimeFormat instance for formatting date&time in user locale in a localized format.
     */
    public static DateTimeFormat getDateTimeInstance(int dateStyle, int timeStyle) {
        if ((dateStyle != SHORT) && (dateStyle != LONG)) {
            throw new IllegalArgumentException(Res.formatKey("INVALID_DATE_STYLE_FMT", new Object[]{new Integer(dateStyle)})); //$NON-NLS-1$
        }

        if ((timeStyle != SHORT) && (timeStyle != LONG)) {
            throw new IllegalArgumentException(Res.formatKey("INVALID_TIME_STYLE_FMT", new Object[]{new Integer(timeStyle)})); //$NON-NLS-1$
        }

        if (Platform.isWin32()) {
            return DateTimeFormatNative.getDateTimeInstanceNative(dateStyle, timeStyle);
        } else {
            return DateTimeFormatJava.getDateTimeInstanceJava(dateStyle, timeStyle);
        }
    }

    /** Formats given date time. */
    abstract public String format(DateTime datetime);


    /**
     * Wraps one java.text.DateFormat per instance. DateFormat is not thread-safe, so an instance
     * should not be shared between threads.
     */
    private static final class DateTimeFormatJava extends DateTimeFormat {
        private java.text.DateFormat m_df = null;

        /**
         * Does nothing.
         */
        protected DateTimeFormatJava() {
            super();
        }


        /**
         * Returns new DateTimeFormat instance for formatting time in user locale in a localized format.
         */
        public static DateTimeFormatJava getTimeInstanceJava(int style) {
            DateTimeFormatJava dtfj = new DateTimeFormatJava();
            dtfj.m_df = java.text.DateFormat.getTimeInstance(style);

            return dtfj;
        }


        /**
         * Returns new DateTimeFormat instance for formatting date in user locale in a localized format.
         */
        public static DateTimeFormatJava getDateInstanceJava(int style) {
            DateTimeFormatJava dtfj = new DateTimeFormatJava();
            dtfj.m_df = java.text.DateFormat.getDateInstance(style);

            return dtfj;
        }


        /**
         * Returns new DateTimeFormat instance for formatting date&time in user locale in a localized format.
         */
        public static DateTimeFormatJava getDateTimeInstanceJava(int dateStyle, int timeStyle) {
            DateTimeFormatJava dtfj = new DateTimeFormatJava();
            dtfj.m_df = java.text.DateFormat.getDateTimeInstance(dateStyle, timeStyle);

            return dtfj;
        }


        /**
         * Formats given date time.
         */
        public String format(DateTime datetime) {
            // Formats in the formatter's default time zone at whole-second precision. Throws
            // IllegalArgumentException for out-of-range values.
            return m_df.format(datetime.toJavaDate());
        }
    }
}
