package com.cylavan.util;

import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.Vector;

/**
 * Formats TimeSpan values according to a compact
 * format string.
 * <P>
 * Fields are indicated with shortcodes:
 * <UL>
 *   <LI>y: Years
 *   <LI>n: Months
 *   <LI>w: Weeks
 *   <LI>d: Days
 *   <LI>h: Hours
 *   <LI>m: Minutes
 *   <LI>s: Seconds
 *   <LI>f: Milliseconds
 * </UL>
 * A number before the shortcode sets the minimum number of
 * digits shown.  A = followed by a number and a shortcode
 * (e.g., "h=6m") makes the field count in units of that size.
 * <P>
 * A field can be given decimals by specifying a period, the
 * minimum number of digits, a colon, and the maximum number
 * of digits.  For example, "h.3:4" shows the hours with three
 * decimals that can be followed by one more zero-suppressed digit.
 * <P>
 * Square brackets enclose an optional part of the format that
 * is only output when it takes up part of the time span.
 * <P>
 * Characters enclosed in quotes are always taken to be literal.
 * Any other characters that are not field codes are literal too.
 * <P>
 * A plus (+) after a field appends the localized unit name and a
 * minus (-) the localized abbreviation, singular when the value
 * is one and plural otherwise.
 * The localized strings are obtained from the resource
 * strings YEAR, YEARS, ABBREV_YEAR, and ABBREV_YEARS,
 * MONTH, MONTHS, ABBREV_MONTH, and ABBREV_MONTHS,
 * WEEK, WEEKS, ABBREV_WEEK, and ABBREV_WEEKS,
 * DAY, DAYS, ABBREV_DAY, and ABBREV_DAYS,
 * HOUR, HOURS, ABBREV_HOUR, ABBREV_HOURS,
 * MINUTE, MINUTES, ABBREV_MINUTE, and ABBREV_MINUTES,
 * SECOND, SECONDS, ABBREV_SECOND, and ABBREV_SECONDS,
 * MILLISECOND, MILLISECONDS, ABBREV_MILLISECOND, and ABBREV_MILLISECONDS.
 * <P>
 * Negative time spans are formatted as their magnitude
 * preceded by "(-) ".
 * @see com.cylavan.util.TimeSpan
 */
public final class TimeSpanFormatter
{
    /**
     * Describes a single term of a compiled format.
     */
    private interface Term
    {
        /**
         * Formats this term for the specified time span.
         * @param s Text buffer to contain the output.
         * @param ts TimeSpan value to be formatted.
         * @return The rest of the time span value.
         */
        TimeSpan format(final StringBuffer s, final TimeSpan ts);
    }

    /** Represents a literal string within the output. */
    private static final class LiteralTerm implements Term
    {
        /**
         * Appended as is; an empty literal, from "''", adds nothing.
         */
        String m_literal;

        public LiteralTerm(final String literal)
        {
            m_literal = literal;
        }

        /**
         * Emits the field into the string
         * buffer.  This literal value never
         * contributes to the ts.
         * @param s StringBuffer to hold the string.
         * @param ts Input TimeSpan value.
         * @return TimeSpan unmodified by this
         * term.
         */
        public TimeSpan format(final StringBuffer s, final TimeSpan ts)
        {
            // Literals consume none of the span, so the next term sees the same remainder.
            s.append(m_literal);
            return ts;
        }
    }

    /**
     * Represents a data field of a timespan,
     * such as hours, days, etc., including
     * formatting properties and any unit label.
     */
    private static final class FieldTerm implements Term
    {
        boolean m_bIsLeastSig = false;
        char m_name;
        int m_width;
        TimeSpan m_unit;
        int m_min;
        int m_max;
        char m_label;
        String m_pattern;
        DecimalFormat m_format;

        public FieldTerm(final char name, final int width, final TimeSpan unit, final int min, final int max, final char label, final boolean isLeastSig)
        {
            m_name = name;
            m_width = width;
            m_unit = unit;
            m_min = min;
            m_max = max;
            m_label = label;
            // The isLeastSig argument is not stored. initialize marks the last parsed field after
            // the whole format is compiled.
            m_bIsLeastSig = false;

            m_pattern = EMPTY;

            // Width 2 gives "00", padding to two digits. Width 0 gives "#########0", which prints
            // at least one digit.
            if(m_width > 0)
            {
                for(int i = 0; i < m_width; ++i)
                {
                    m_pattern += '0';
                }
            }
            else
            {
                m_pattern = DEFAULT_WIDTH;
            }

            // "s.0:7" with width 2 gives "00.#######" and "h.3:4" gives "#########0.000#". No '#'
            // is added when max is not above min.
            if(m_min > 0 || m_max > 0)
            {
                m_pattern += '.';
            }

            if(m_min > 0)
            {
                for(int i= 0; i < m_min; ++i)
                {
                    m_pattern += '0';
                }
            }

            if(m_max > 0)
            {
                for(int i = 0; i < m_max - m_min; ++i)
                {
                    m_pattern += '#';
                }
            }
            m_format = new DecimalFormat(m_pattern);
        }

        /******************************
         *  Implement the Term interface.
         *  *****************************/

        /**
         * Formats this FieldTerm.
         * @see com.cylavan.util.TimeSpanFormatter.Term#format(java.lang.StringBuffer, com.cylavan.util.TimeSpan)
         */
        public TimeSpan format(final StringBuffer s, final TimeSpan ts)
        {
            StringBuffer sb = null;
            final double totalHours = ts.toHours();
            final double unitHours = m_unit.toHours();
            // The 1E-6 is in units of this field, so a count just under a whole number is not
            // truncated down.
            final double val = totalHours / unitHours + 1E-6;
            String text = EMPTY;
            // Plain fields are truncated to whole units so the rest flows to smaller fields. The
            // least significant field and fields with decimals are rounded by DecimalFormat.
            if(m_bIsLeastSig || m_min > 0 || m_max > 0)
            {
                text = m_format.format(totalHours / unitHours);
            }
            else
            {
                text = m_format.format((long) val);
            }
            sb = new StringBuffer(text);

            // The printed text is reparsed so the amount consumed matches exactly what was shown.
            final Double parsedVal = new Double(m_format.parse(text, new ParsePosition(0)).doubleValue());
            TimeSpan remaining = null;
            {
                final double remainingHours = parsedVal.doubleValue() * unitHours;
                // The remainder is never negative: when rounding printed more than the span held,
                // the remainder is ZERO.
                if(remainingHours < totalHours)
                {
                    remaining = TimeSpan.fromHours(totalHours - remainingHours);
                }
                else
                {
                    remaining = TimeSpan.ZERO;
                }
            }

            // Only a value of exactly 1 is singular; 0 and 1.5 take the plural label.
            final boolean isPlural = parsedVal.doubleValue() == 1 ? false : true;

            if(m_label != 0)
            {
                // The label arrays follow the order of fieldNames and hold eight entries, one for
                // each letter from 'y' to 'f'.
                final int idx = m_name == 'u' ? fieldNames.indexOf('h') : fieldNames.indexOf(m_name);
                sb.append(' ');

                if(m_label == '+')
                {
                    if(isPlural)
                    {
                        sb.append(longPlural[idx]);
                    }
                    else
                    {
                        sb.append(longSingle[idx]);
                    }
                }
                else if(m_label == '-')
                {
                    if(isPlural)
                    {
                        sb.append(shortPlural[idx]);
                    }
                    else
                    {
                        sb.append(shortSingle[idx]);
                    }
                }
            }

            s.append(sb);

            return remaining;
        }
    }

    /**
     * Represents a complete optional sub-format, which is
     * only output when its terms take up part of the span.
     */
    private static final class OptionalTerm implements Term
    {
        /**
         * Filled by run from the bracketed text after construction; the constructor argument is
         * not used.
         */
        Vector m_terms = new Vector();

        public OptionalTerm(final String format)
        {
        }

        public TimeSpan format(final StringBuffer s, final TimeSpan ts)
        {
            TimeSpan remaining = ts;
            StringBuffer sb = new StringBuffer();
            final Object[] terms = m_terms.toArray();
            for(int i = 0; i < terms.length; i++)
            {
                final Term term = (Term) terms[i];
                remaining = term.format(sb, remaining);
            }
            // The bracketed output is kept only when its terms consumed some of the span at tick
            // precision. Otherwise the remainder equals the input, so dropping the text loses
            // nothing.
            if(TimeSpan.compare(remaining, ts) != 0)
            {
                s.append(sb);
            }
            return remaining;
        }
    }

    private static final String EMPTY = "";
    
    private static final String DEFAULT_WIDTH = "#########0";

    /**
     * The position of each letter indexes the label arrays. 'h' and 'u' both take the default unit
     * of one hour.
     */
    private static final String fieldNames = "ynwdhmsfu";

    /**
     * All labels are read once, when the class is initialized.
     */
    private static String sYear = Res.getString("YEAR"); //$NON-NLS-1$
    private static String sMonth = Res.getString("MONTH"); //$NON-NLS-1$
    private static String sWeek = Res.getString("WEEK"); //$NON-NLS-1$
    private static String sDay = Res.getString("DAY"); //$NON-NLS-1$
    private static String sHour = Res.getString("HOUR"); //$NON-NLS-1$
    private static String sMinute = Res.getString("MINUTE"); //$NON-NLS-1$
    private static String sSecond = Res.getString("SECOND"); //$NON-NLS-1$
    private static String sMillisecond = Res.getString("MILLISECOND"); //$NON-NLS-1$

    private static String longSingle[] = {sYear, sMonth, sWeek, sDay, sHour, sMinute, sSecond, sMillisecond};
   
    private static String sYears = Res.getString("YEARS"); //$NON-NLS-1$
    private static String sMonths = Res.getString("MONTHS"); //$NON-NLS-1$
    private static String sWeeks = Res.getString("WEEKS"); //$NON-NLS-1$
    private static String sDays = Res.getString("DAYS"); //$NON-NLS-1$
    private static String sHours = Res.getString("HOURS"); //$NON-NLS-1$
    private static String sMinutes = Res.getString("MINUTES"); //$NON-NLS-1$
    private static String sSeconds = Res.getString("SECONDS"); //$NON-NLS-1$
    private static String sMilliseconds = Res.getString("MILLISECONDS"); //$NON-NLS-1$

    private static String longPlural[] = {sYears, sMonths, sWeeks, sDays, sHours, sMinutes, sSeconds, sMilliseconds};

    private static String sAbbrevYear = Res.getString("ABBREV_YEAR"); //$NON-NLS-1$
    private static String sAbbrevMonth = Res.getString("ABBREV_MONTH"); //$NON-NLS-1$
    private static String sAbbrevWeek = Res.getString("ABBREV_WEEK"); //$NON-NLS-1$
    private static String sAbbrevDay = Res.getString("ABBREV_DAY"); //$NON-NLS-1$
    private static String sAbbrevHour = Res.getString("ABBREV_HOUR"); //$NON-NLS-1$
    private static String sAbbrevMinute = Res.getString("ABBREV_MINUTE"); //$NON-NLS-1$
    private static String sAbbrevSecond = Res.getString("ABBREV_SECOND"); //$NON-NLS-1$
    private static String sAbbrevMillisecond = Res.getString("ABBREV_MILLISECOND"); //$NON-NLS-1$

    private static String shortSingle[] = {sAbbrevYear, sAbbrevMonth, sAbbrevWeek, sAbbrevDay, sAbbrevHour, sAbbrevMinute, sAbbrevSecond, sAbbrevMillisecond};
   
    private static String sAbbrevYears = Res.getString("ABBREV_YEARS"); //$NON-NLS-1$
    private static String sAbbrevMonths = Res.getString("ABBREV_MONTHS"); //$NON-NLS-1$
    private static String sAbbrevWeeks = Res.getString("ABBREV_WEEKS"); //$NON-NLS-1$
    private static String sAbbrevDays = Res.getString("ABBREV_DAYS"); //$NON-NLS-1$
    private static String sAbbrevHours = Res.getString("ABBREV_HOURS"); //$NON-NLS-1$
    private static String sAbbrevMinutes = Res.getString("ABBREV_MINUTES"); //$NON-NLS-1$
    private static String sAbbrevSeconds = Res.getString("ABBREV_SECONDS"); //$NON-NLS-1$
    private static String sAbbrevMilliseconds = Res.getString("ABBREV_MILLISECONDS"); //$NON-NLS-1$

    private static String shortPlural[] = {sAbbrevYears, sAbbrevMonths, sAbbrevWeeks, sAbbrevDays, sAbbrevHours, sAbbrevMinutes, sAbbrevSeconds, sAbbrevMilliseconds};

    Vector m_terms;

    /**
     * This is the last FieldTerm parsed, including fields inside brackets.
     */
    FieldTerm m_leastSig;

    //
    // Constructors.
    //

    /**
     * Compiles a format string into
     * a formatter instance for
     * later use.  For example:
     * "2h:2m:2s.0:7"
     * @param format The format string.
     * @see #format
     * @see com.cylavan.util.TimeSpan#toString
     * @see com.cylavan.util.TimeSpan#parse
     */
    public TimeSpanFormatter(final String format)
    {
        // The unit is passed on to initialize, which never uses it.
        initialize(format, TimeSpan.fromHours(1));
    }

    /**
     * Compiles a format string into
     * a formatter instance for
     * later use.
     * @param format The format string.
     * @param unit Not used by the formatter.
     * @see #format
     */
    public TimeSpanFormatter(final String format, final TimeSpan unit)
    {
        initialize(format, unit);
    }

    //
    // Helper methods
    //

    private void initialize(final String format, final TimeSpan unit)
    {
        m_terms = new Vector();
        m_leastSig = null;
        run(format, m_terms);
        if(m_leastSig != null)
        {
            m_leastSig.m_bIsLeastSig = true;
        }
    }

    private void run(final String format, final Vector terms)
    {
        String f = format;
        // Each parseNext call consumes at least one character, so this loop always ends.
        while(!f.equals(EMPTY))
        {
            f = parseNext(f, terms);
        }
    }

    private String parseNext(final String f, final Vector terms)
    {
        char c = f.charAt(0);
        if(c == '[')
        {
            int end = 0;
            String remaining = EMPTY;
            int nesting = 0;
            // Nesting is tracked so that "[a[b]c]" is one optional part. When the loop stops, end
            // is one past the matching ']'.
            for(nesting = 1, end = 1; end < f.length() && nesting > 0; ++end)
            {
                c = f.charAt(end);
                if(c == '[')
                {
                    nesting++;
                }
                else if(c == ']')
                {
                    nesting--;
                }
            }
            if(nesting == 0)
            {
                // "[d.]2h" gives the inner text "d." and leaves "2h" to parse.
                final String substr = f.substring(1, end - 1);
                final OptionalTerm term = new OptionalTerm(substr);
                terms.addElement(term);
                run(substr, term.m_terms);
                return f.substring(end);
            }
            return parseUnquotedLiteral(f, terms);
        }

        if(c == '"' || c == '\'')
        {
            return parseQuotedLiteral(f, c, terms);
        }
        else if(fieldNames.indexOf(c) != -1)
        {
            return parseFieldTerm(f, terms);
        }
        else if(Character.isDigit(c))
        {
            int idx;
            // Digits count as a width only when a field letter follows, as in "2h"; otherwise the
            // first digit is emitted as a literal.
            for(idx = 1; f.length() > idx && Character.isDigit(f.charAt(idx)); ++idx)
            {
                ;
            }
            if(f.length() > idx && fieldNames.indexOf(f.charAt(idx)) != -1)
            {
                return parseFieldTerm(f, terms);
            }
        }
        else
        {
            return parseUnquotedLiteral(f, terms);
        }
        return parseUnquotedLiteral(f, terms);
    }

    private String parseQuotedLiteral(final String f, final char quote, final Vector terms)
    {
        String enclosed = EMPTY;
        String remaining = EMPTY;
        int end = 0;
        end = f.indexOf(quote, 1);
        // With no closing quote, the opening quote is emitted as a one-character literal.
        if(end == -1)
        {
            return parseUnquotedLiteral(f, terms);
        }
        else
        {
            enclosed = f.substring(1, end);
            // Skips the opening quote, the contents and the closing quote.
            remaining = f.substring(1 + enclosed.length() + 1);
            terms.addElement(new LiteralTerm(enclosed));
            return remaining;
        }
    }

    private String parseUnquotedLiteral(final String f, final Vector terms)
    {
        // Unquoted literals are taken one character at a time, so "::" becomes two terms.
        final int len = 1;
        terms.addElement(new LiteralTerm(f.substring(0, len)));
        return f.substring(len);
    }

    private String parseFieldTerm(final String f, final Vector terms)
    {
        int idx = 0;
        int width = 0;
        String numText = null;
        char field = 0;
        TimeSpan unit = null;
        int min = 0, max = 0;
        char label = 0;
        boolean isLeastSig = false;
        String decimalsText = EMPTY;
        isLeastSig = true;
        for(idx = 0; idx < f.length() && fieldNames.indexOf(f.charAt(idx)) == -1; ++idx)
        {
            ;
        }
        if(idx > 0)
        {
            // parseNext only sends text here whose prefix before the field letter is all digits.
            width = Integer.parseInt(f.substring(0, idx));
        }
        field = f.charAt(idx++);
        // "h=6m" counts hours in units of 6 minutes. The field letter still selects the labels,
        // and 90 minutes prints as 15.
        if(idx < f.length() && f.charAt(idx) == '=')
        {
            idx++;

            int start = idx;
            for( ; idx < f.length() && fieldNames.indexOf(f.charAt(idx)) == -1 ; ++idx)
            {
                ;
            }

            // A number and a field letter must follow '='. Otherwise the text throws here or in
            // the number conversion below.
            final char field2 = f.charAt(idx);

            numText = getLeadingDouble(f.substring(start));
            final double n = new Double(numText).doubleValue();
            switch(field2)
            {
            case 'y':
                unit = TimeSpan.fromYears(n);
                break;
            case 'n':
                unit = TimeSpan.fromMonths(n);
                break;
            case 'd':
                unit = TimeSpan.fromDays(n);
                break;
            case 'w':
                unit = TimeSpan.fromWeeks(n);
                break;
            case 'm':
                unit = TimeSpan.fromMinutes(n);
                break;
            case 's':
                unit = TimeSpan.fromSeconds(n);
                break;
            case 'f':
                unit = TimeSpan.fromMilliseconds(n);
                break;
            default:
                unit = TimeSpan.fromHours(n);
            }

            // Steps past the unit letter after '='.
            idx++;
        }
        else
        {
            switch(field)
            {
            case 'y':
                unit = TimeSpan.fromYears(1);
                break;
            case 'n':
                unit = TimeSpan.fromMonths(1);
                break;
            case 'd':
                unit = TimeSpan.fromDays(1);
                break;
            case 'w':
                unit = TimeSpan.fromWeeks(1);
                break;
            case 'm':
                unit = TimeSpan.fromMinutes(1);
                break;
            case 's':
                unit = TimeSpan.fromSeconds(1);
                break;
            case 'f':
                unit = TimeSpan.fromMilliseconds(1);
                break;
            default:
                unit = TimeSpan.fromHours(1);
            }
        }
        // A period counts as decimals only when a digit follows, so the '.' in "[d.]" stays a
        // literal.
        if(idx + 1 < f.length() && f.charAt(idx) == '.' && Character.isDigit(f.charAt(idx + 1)))
        {
            idx++;
            decimalsText = getLeadingDigits(f.substring(idx));
            if(!decimalsText.equals(EMPTY))
            {
                min = Integer.parseInt(decimalsText);
                idx += decimalsText.length();
            }
            // A colon is part of the field only directly after the decimal minimum, so in "2h:2m"
            // it is a literal.
            if(idx < f.length() && f.charAt(idx) == ':')
            {
                idx++;
                String decimalsText2 = getLeadingDigits(f.substring(idx));
                if(!decimalsText2.equals(EMPTY))
                {
                    max = Integer.parseInt(decimalsText2);
                    idx += decimalsText2.length();
                }
            }
        }
        if(idx < f.length() && (f.charAt(idx) == '+' || f.charAt(idx) == '-'))
        {
            label = f.charAt(idx++);
        }
        final FieldTerm term = new FieldTerm(field, width, unit, min, max, label, isLeastSig);
        terms.addElement(term);
        // Overwritten for every field, so the last field in the format wins.
        m_leastSig = term;
        return f.substring(idx);
    }

    private String getLeadingDigits(final String src)
    {
        int idx = 0;
        while(idx < src.length() && Character.isDigit(src.charAt(idx)))
        {
            ++idx;
        }
        return src.substring(0, idx);
    }

    private String getLeadingDouble(final String src)
    {
        final StringBuffer sb = new StringBuffer();
        for(int idx = 0; idx < src.length(); ++idx)
        {
            final char c = src.charAt(idx);
            // This collects the leading run of digits, '-' and '.', and is empty when there is
            // none.
            if(c != '-' && c != '.' && !Character.isDigit(c))
            {
                break;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    //
    // Public methods and properties.
    //

    /**
     * Formats the time span using this formatter.
     * @param ts Time span to be formatted.
     * @return Resulting string.
     */
    public String format(final TimeSpan ts)
    {
        final boolean isNegative = ts.toHours() < 0 ? true : false;
        TimeSpan remaining;
        StringBuffer sb = new StringBuffer();
        remaining = ts;
        // Negative spans are formatted by magnitude and marked with the prefix below.
        if(isNegative) remaining = remaining.negate();
        Object[] terms = m_terms.toArray();
        for(int i = 0; i < terms.length; i++)
        {
            final Term term = (Term)terms[i];
            // Terms run in format order. Each receives what the previous fields left, so larger
            // units must come before smaller ones.
            remaining = term.format(sb, remaining);
        }
        if(isNegative)
        {
            sb.insert(0, "(-) "); //$NON-NLS-1$
        }
        return sb.toString();
    }
}
