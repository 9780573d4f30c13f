package com.cylavan.util;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Holds one instant as an OLE Automation date, a double counting days since 30-12-1899.
 * Conversions to and from Java milliseconds drop fractions of a second. The only writer is the
 * private setOleTime, so instances act as immutable values.
 */
public final class DateTime
        implements Serializable {

    /** OLE Automation date value: days since 30-12-1899. */
    private double m_OleTime;

    /** Shared UTC calendar. */
    static private Calendar m_calendar = null;


    static {
        // A zero-offset zone makes the calendar fields read and set as UTC, whatever the JVM
        // default time zone is.
        TimeZone utcTZ = new SimpleTimeZone(0, "UTC");
        m_calendar = new GregorianCalendar(utcTZ);
    }

    public static final DateTime EARLIEST_SUPPORTED_TIME = new DateTime(DateConversions.MIN_OLE);

    /**
     * Holds OLE 0.0, the same value as VALUE_NOT_SET, so the two compare equal and both print as
     * "N/A".
     */
    public static final DateTime CURRENT_SERVER_TIME = new DateTime(0.0);


    /**
     * Only m_OleTime is serialized; the static calendar is not. Keep this value so existing
     * serialized forms still load.
     */
    private static final long serialVersionUID = 2691813538401912318L;
    public static final double DATE_TIME_VALUE_NOT_SET = 0;
    /**
     * OLE 0 is also a real instant, midnight of 30-12-1899 UTC, but toLocalString and toDate treat
     * it as "not set".
     */
    public static final DateTime VALUE_NOT_SET = new DateTime(DATE_TIME_VALUE_NOT_SET);
    /**
     * Must stay below the static block that creates m_calendar, because static initializers run in
     * source order and getMinDateTime locks and uses it.
     */
    public static final DateTime MIN_VALUE = getMinDateTime();
    /**
     * Same bound as DateConversions.MAX_OLE_AS_MILLIS, the largest millisecond accepted; MAX_VALUE
     * itself is truncated to the whole second below it.
     */
    private static final long DATE_MAX = 253402300799999L;

    /* ms. */
    public static final DateTime MAX_VALUE =
            new DateTime(DATE_MAX);

    /**
     * One millisecond is 10,000 ticks, and ticks here count from 1970; e.g. 1,500 ms is 15,000,000
     * ticks.
     */
    private static final double TICKS_PER_MSEC = 10000.0;


    /** Initializes a new instance with the current date&time. */
    public DateTime() {
        setOleTime(oleTimeFromLong(new java.util.Date().getTime()));
    }

    /**
     * Initialize a new instance of Calendar with assumption the parameters are
     * applied to UTC  timezone.
     *
     * @param year
     *        Year
     * @param month
     *        Month [0, 11]
     * @param day
     *        day of month
     */
    public DateTime(int year, int month, int day) {
        this(year, month, day, 0, 0, 0);
    }

    /**
     * Creates a new instance of Calendar with assumption the parameters are
     * applied to UTC  timezone.
     *
     * @param year
     *        Year
     * @param month
     *        Month [0, 11]
     * @param day
     *        day of month
     * @param hour
     *        hour [0, 23]
     * @param minute
     *        minute [0, 59]
     * @param second
     *        seconds [0, 59]
     */
    public DateTime(int year, int month, int day, int hour, int minute, int second) {
        long longValue = 0;
        // m_calendar is shared and mutable, so every set/get sequence on it must hold its lock.
        synchronized (m_calendar) {
            // Month is zero-based and the calendar is lenient, so out-of-range fields roll over;
            // e.g. month 12 gives January of the next year.
            m_calendar.set(year, month, day, hour, minute, second);
            m_calendar.set(Calendar.MILLISECOND, 0);
            java.util.Date date = m_calendar.getTime();
            longValue = date.getTime();

        }
        setOleTime(oleTimeFromLong(longValue));

    }

    /**
     * Gets a DateTime object that is set to the current date and time on this computer.
     *
     * @return An object that is set to the current date and time.
     */
    public static DateTime now() {
        return new DateTime();
    }

    /**
     * Initializes a new instance using a specified OLE date and time value.
     *
     * @param oleTime
     *        An OLE Automation date number value.
     */
    public DateTime(double oleTime) {
        // No range check here: any double is stored, and an out-of-range value throws
        // IllegalArgumentException only when it is later converted to milliseconds, a Date, ticks
        // or a string.
        setOleTime(oleTime);
    }

    /**
     * Initializes a new instance using milliseconds since January 1, 1970 (January 1, 1970 = 0).
     *
     * @param javaMsec
     *        A number of milliseconds since January 1, 1970 (January 1, 1970 = 0).
     */
    public DateTime(long javaMsec) {
        // Throws IllegalArgumentException outside the DateConversions millisecond range.
        // Truncation is toward zero, so 1,500 becomes 1,000 and -1,500 becomes -1,000.
        setOleTime(oleTimeFromLong(javaMsec));
    }

    /**
     * Initializes a new instance from a Java <code>Date</code> object.
     *
     * @param date
     *        Date to initialize the object with.
     */
    public DateTime(java.util.Date date) {
        setOleTime(oleTimeFromLong(date.getTime()));
    }

    /**
     * Sets the internal date and time to a specified value. Note: this instance should still be considered immutable
     * after this call.
     *
     * @param oleTime
     *        An OLE Automation date number value.
     */
    private void setOleTime(double oleTime) {
        m_OleTime = oleTime;
    }

    // CHECKSTYLE:START
    /**
     * Returns the value of the internal date and time as a value.
     *
     * @return The value of the invoked object.
     */
    public double toOATime() {
        return m_OleTime;
    }

    // CHECKSTYLE:END

    /**
     * Returns the value of the internal date and time as milliseconds since January 1, 1970 (January 1, 1970 = 0).
     *
     * @return A number of milliseconds since January 1, 1970 (January 1, 1970 = 0)
     */
    public long toJavaMsec() {
        // Always a whole number of seconds. Throws IllegalArgumentException if the stored value
        // lies outside the supported OLE range.
        return fromOATimeToJavaMsec(m_OleTime);
    }

    /**
     * Returns the value of the internal date and time as ticks since January 1, 1970 (January 1, 1970 = 0).
     *
     * @return A number of ticks. Note: one milliseconds equals 10,000 ticks.
     */
    public long toTicks() {
        // Built from whole-second milliseconds, so the result is always a multiple of 10,000,000.
        return fromOATimeToTicks(toOATime());
    }

    /**
     * Returns a Java <code>Date</code> object instance representing the internal date and time.
     *
     * @return Date of the invoked object.
     */
    public java.util.Date toJavaDate() {
        return new java.util.Date(toJavaMsec());
    }

    /**
     * Creates a DateTime instance from a Java date.
     *
     * @param date
     *        Date to initialize the object with.
     * @return A DateTime instance created from the specified Java date.
     */
    public static DateTime fromJavaDate(java.util.Date date) {
        return new DateTime(date);
    }

    /**
     * Creates a DateTime instance from Java milliseconds.
     *
     * @param javaMsec
     *        A number of milliseconds since January 1, 1970 (January 1, 1970 = 0).
     * @return A DateTime instance created from the specified milliseconds.
     */
    public static DateTime fromJavaMsec(long javaMsec) {
        return new DateTime(javaMsec);
    }

    /**
     * Creates a DateTime instance from OLE Automation date.
     *
     * @param oleTime
     *        An OLE Automation date number value.
     * @return A DateTime instance created from specified OLE Automation date.
     */
    public static DateTime fromOATime(double oleTime) {
        return new DateTime(oleTime);
    }

    /**
     * Creates a DateTime instance from Java ticks.
     *
     * @param ticks
     *        A number of ticks since January 1, 1970 (January 1, 1970 = 0). Note: 1 millisecond = 10,000 ticks.
     * @return A DateTime instance created from the specified ticks.
     */
    public static DateTime fromTicks(long ticks) {
        // Sub-millisecond ticks are dropped first, then the seconds are truncated: 15,999,999
        // ticks gives 1,599 ms, which is stored as 1,000 ms.
        return new DateTime(fromTicksToJavaMsec(ticks));
    }

    /**
     * Converts OLE time to Java milliseconds date.
     *
     * @param oleTime
     *        OLE date to be converted.
     * @return Java milliseconds date.
     */
    public static long fromOATimeToJavaMsec(double oleTime) {
        return javaDateFromOleDate(oleTime).getTime();
    }

    /**
     * Converts OLE time to Java ticks date.
     *
     * @param oleTime
     *        OLE date to be converted.
     * @return Java ticks date.
     */
    public static long fromOATimeToTicks(double oleTime) {
        java.util.Date date = javaDateFromOleDate(oleTime);
        return fromJavaMsecToTicks(date.getTime());
    }


    /**
     * Converts Java milliseconds date to OLE Time.
     *
     * @param javaMsec
     *        Java msec date to be converted.
     * @return OLE Time.
     */
    public static double fromJavaMsecToOATime(long javaMsec) {
        return oleTimeFromLong(javaMsec);
    }

    /**
     * Converts Java milliseconds date to Java ticks.
     *
     * @param javaMsec
     *        Java msec date to be converted.
     * @return Java ticks.
     */
    public static long fromJavaMsecToTicks(long javaMsec) {
        // Computed through double. Results beyond the long range clamp to Long.MAX_VALUE or
        // Long.MIN_VALUE instead of wrapping.
        return new Double(javaMsec * TICKS_PER_MSEC).longValue();
    }


    /**
     * Converts Java ticks date to Java ms date.
     *
     * @param ticks
     *        Java ticks to be converted.
     * @return Java ms date.
     */
    public static long fromTicksToJavaMsec(long ticks) {
        // The narrowing conversion truncates toward zero: 15,999 ticks gives 1 ms, and -15,999
        // gives -1 ms.
        return new Double(ticks / TICKS_PER_MSEC).longValue();
    }

    /**
     * Returns noon (12:00 UTC) of the UTC day this instance lies in.
     *
     * @return DateTime that is Noon in UTC of this instance's day.
     */
    public DateTime getUTCNoon() {
        long longValue = 0;
        // toJavaDate is in whole seconds, so the calendar's MILLISECOND field is 0 and the result
        // is exactly 12:00:00.000.
        java.util.Date localDate = this.toJavaDate();

        synchronized (m_calendar) {

            m_calendar.setTime(localDate);
            int year = m_calendar.get(Calendar.YEAR);
            int month = m_calendar.get(Calendar.MONTH);
            // Fields come from the UTC calendar, so this is the UTC day: 23:30 UTC maps back to
            // 12:00 of the same day, never forward to the next.
            int day = m_calendar.get(Calendar.DATE);

            m_calendar.set(year, month, day, 12, 0, 0);

            java.util.Date date = m_calendar.getTime();
            longValue = date.getTime();

        }

        return new DateTime(longValue);
    }

    public String toString() {
        return toLocalString();
    }


    /** Converts OLE Automation date to date&time string. */
    public String toLocalString() {
        if (m_OleTime == DATE_TIME_VALUE_NOT_SET) {
            return "N/A";
        }

        java.util.Date date = javaDateFromOleDate(m_OleTime);

        // A new formatter on each call, because DateFormat instances are not thread-safe. Date is
        // SHORT, time LONG, in the JVM default zone.
        DateFormat dateFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);

        dateFormatter.setTimeZone(TimeZone.getDefault());

        return dateFormatter.format(date);
    }

    /** Converts OLE Automation date to date&time string. */
    public String toLocalString(int dateStyle, int timeStyle) {
        // Unlike toLocalString(), an unset value is not shown as "N/A"; it formats as the
        // 30-12-1899 instant.
        java.util.Date date = javaDateFromOleDate(m_OleTime);

        DateFormat dateFormatter = DateFormat.getDateTimeInstance(dateStyle, timeStyle);

        dateFormatter.setTimeZone(TimeZone.getDefault());

        return dateFormatter.format(date);
    }

    /**
     * Converts this date&time to a GMT string according to ISO8601 specified format.
     *
     * @return GMT string of this date&time.
     */
    public String toISO8601String() {
        return ISO8601.toGMTString(this.toJavaMsec());
    }


    private static DateTime getMinDateTime() {
        long longValue = 0;
        synchronized (m_calendar) {
            // Month index 1 is February, because Calendar months are zero-based.
            m_calendar.set(1900, 1, 1, 0, 0, 0);
            m_calendar.set(Calendar.MILLISECOND, 0);
            java.util.Date date = m_calendar.getTime();
            longValue = date.getTime();
        }
        return new DateTime(longValue);
    }

    /**
     * Converts any date to OLE date representation.
     *
     * @param javaDate
     *        Java date to be converted.
     * @return double value that is OLE number for the specified date.
     */
    private static final double oleTimeFromLong(long javaDate)
            throws IllegalArgumentException {
        // Truncate to whole seconds.
        return DateConversions.convertMillisToOLE(javaDate / 1000 * 1000);
    }

    /**
     * Converts OLE date to Java date.
     *
     * @param date
     *        OLE date to be converted.
     * @return Java date.
     */
    private static final java.util.Date javaDateFromOleDate(double date) {
        long dateAsLong;
        // Throws IllegalArgumentException outside MIN_OLE..MAX_OLE. The result is rounded to the
        // nearest millisecond, then truncated to the second below.
        dateAsLong = DateConversions.convertOLEToMillis(date);
        // Milliseconds are dropped.
        return new java.util.Date(dateAsLong / 1000 * 1000);
    }

    public int hashCode() {
        Double d = new Double(m_OleTime);
        return d.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || !(obj instanceof DateTime)) {
            return false;
        }

        // Double.equals treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==;
        // hashCode uses the same Double.
        Double elf = new Double(m_OleTime);
        Double edRhs = new Double(((DateTime) obj).m_OleTime);

        return elf.equals(edRhs);
    }


    /** Getting elapsed time. */
    public static TimeSpan getElapsedTime(DateTime smaller, DateTime bigger) {
        // Plain difference of OLE days, negative when smaller is the later one; e.g. 25570.25 and
        // 25569.0 give 1.25 days.
        return TimeSpan.fromDays(bigger.toOATime() - smaller.toOATime());

    }

    /** Adds a time span to a date&time. */
    public static DateTime add(DateTime dateTime, TimeSpan timeSpan) {
        // Day arithmetic on the raw value; the sum is neither range-checked nor cut to whole
        // seconds until it is converted.
        return new DateTime(dateTime.toOATime() + timeSpan.toDays());
    }

    /** Adds a time span to this date&time. */
    public DateTime add(TimeSpan timeSpan) {
        return DateTime.add(this, timeSpan);
    }

    /** Subtracts a time span from a date&time. */
    public static DateTime subtract(DateTime arg1, TimeSpan arg2) {
        return new DateTime(arg1.toOATime() - arg2.toDays());
    }

    /** Subtracts a time span from this date&time. */
    public DateTime subtract(TimeSpan timeSpan) {
        return DateTime.subtract(this, timeSpan);
    }

    /**
     * Converts this date&time to a date (GMT day).
     *
     * @return Date of this instance, or Date.VALUE_NOT_SET if not set or not representable.
     */
    public Date toDate() {
        double oleTime = this.toOATime();
        if (oleTime == DATE_TIME_VALUE_NOT_SET) {
            return Date.VALUE_NOT_SET;
        }

        if (oleTime == 0.5) {
            // 0.5 is also treated as not set.
            return Date.VALUE_NOT_SET;
        }

        // A private calendar for each call, so no lock on m_calendar is needed.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeZone(new SimpleTimeZone(0, "GMT"));
        // Out-of-range values throw IllegalArgumentException here. Only a rejection by the Date
        // constructor below becomes VALUE_NOT_SET.
        long javaMillis = this.toJavaMsec();

        java.util.Date dtTemp = new java.util.Date(javaMillis);
        calendar.setTime(dtTemp);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        try {
            return new Date(year, month, day);
        } catch (IllegalArgumentException e) {
            return Date.VALUE_NOT_SET;
        }
    }


    /**
     * Range-checked conversion between OLE days and milliseconds since 01-01-1970 UTC. Both
     * directions throw IllegalArgumentException outside the supported range, and both bounds are
     * inclusive.
     */
    private static final class DateConversions {
        /** Earliest supported time in milliseconds since 01-01-1970. */
        public static final long MIN_OLE_AS_MILLIS = -59011614000000L;


        /** Latest supported time in milliseconds since 01-01-1970. */
        public static final long MAX_OLE_AS_MILLIS = 253402300799999L; //milliseconds from 1970 to 9999

        /**
         * Reads constants declared further down. This works only because they are compile-time
         * constants, so they must stay constant expressions.
         */
        public static final double MIN_OLE = convertMillisToOLE(MIN_OLE_AS_MILLIS);
        public static final double MAX_OLE = convertMillisToOLE(MAX_OLE_AS_MILLIS);

        /**
         * Equals -ZERO_MILLIS_OLE * MILLIS_PER_DAY: 25,569 * 86,400,000 = 2,209,161,600,000. The
         * two constants must change together.
         */
        private static final long OLE_ZERO_MILLIS = -2209161600000L; // milliseconds between 01-01-1970 and 30-12-1899
        private static final long MILLIS_PER_DAY = 60 * 60 * 24 * 1000; // milliseconds in a single day
        private static final long ZERO_MILLIS_OLE = 25569; // # of days between '01-01-1970' and '30-12-1899'

        private static void validateOLEMillis(long millis) {
            if ((millis < MIN_OLE_AS_MILLIS) || (millis > MAX_OLE_AS_MILLIS)) {
                throw new IllegalArgumentException(Res.getString("MILLISECONDS_OUT_OF_OLE_RANGE"));
            }
        }


        private static void validateOLE(double OLEDateTime) {
            if ((OLEDateTime < MIN_OLE) || (OLEDateTime > MAX_OLE)) {
                throw new IllegalArgumentException(Res.getString("OLE_DATE_OUT_OF_RANGE"));
            }
        }


        /** Converts OLE time to milliseconds since '1-1-1970'. */
        public static long convertOLEToMillis(double OLEDateTime) {
            validateOLE(OLEDateTime);

            // e.g. 25569.5 gives 0.5 * 86,400,000 = 43,200,000 ms, noon of 01-01-1970.
            double millis = (OLEDateTime - ZERO_MILLIS_OLE) * MILLIS_PER_DAY;
            // Round half away from zero.
            millis += (millis < 0) ? -0.5 : 0.5;
            // The cast truncates toward zero, so together with the ±0.5 above, a product such as
            // 999.9999 becomes 1,000 instead of 999.
            return (long) (millis);
        }


        /**
         * Converts Java milliseconds to OLE time.
         *
         * @param javaMsec
         *        Java milliseconds date to be converted.
         * @return OLE number for the specified date.
         */
        public static double convertMillisToOLE(long javaMsec) {
            validateOLEMillis(javaMsec);

            // e.g. 0 ms gives 2,209,161,600,000 / 86,400,000 = 25569.0. This direction does no
            // rounding.
            double double_time = ((double) (javaMsec - OLE_ZERO_MILLIS)) / MILLIS_PER_DAY;

            return double_time;
        }

    }

    /**
     * Compares the raw OLE values without converting them, so out-of-range values never throw
     * here.
     */
    public int compareTo(DateTime other) {
        if (this.isBefore(other)) {
            return -1;
        } else if (this.isAfter(other)) {
            return 1;
        }

        return 0;
    }

    public boolean isBefore(DateTime dt) {
        return this.toOATime() < dt.toOATime();
    }

    public boolean isAfter(DateTime dt) {
        return this.toOATime() > dt.toOATime();
    }

}
