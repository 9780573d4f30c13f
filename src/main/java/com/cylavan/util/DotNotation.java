package com.cylavan.util;

import java.io.Serializable;
import java.util.Vector;

/**
 * Class that implements CylaVan-style "dot notation" for revision numbers.
 * <p>
 * Revision#'s have this form for branched revisions...
 * <br>
 * &nbsp;&nbsp;&nbsp;
 * <code>[int].[int].[int].[int]...</code> contains an even number (2 or more) ints
 * <p>
 * ...and for trunk revisions:
 * <br>
 * &nbsp;&nbsp;&nbsp;
 * <code>[1].[int]</code> ints
 *
 */
public class DotNotation implements Serializable {

    private static final long serialVersionUID = -1410395289099666282L;

    /**
     * Parse a dot notation string and create a DotNotation instance from it.
     * <p>
     * Note: an odd number of parts is padded to an even number; any other
     * policy must be enforced by other code (the server).
     *
     * @param   s a string in dot notation
     * @throws  java.lang.IllegalArgumentException if the input string cannot be parsed as a dot notation rev#
     */
    public DotNotation(String s) {
        // parse always returns an even count of at least two, so assertValid passes. A non-numeric
        // part throws NumberFormatException, which is an IllegalArgumentException.
        this(parse(s));
        assertValid();
    }

    /**
     * Create a new dot notation revision from an existing one.
     *
     * @param   othr the revision to copy
     */
    public DotNotation(DotNotation othr) {
        if (othr == null) {
            Assert.nullArgument("DotNotation"); //$NON-NLS-1$
        }

        // Copies the array, so getNext, getPrevious and getBranchRoot can change the copy without
        // touching the source.
        m_parts = new int[othr.m_parts.length];

        for (int dest = 0; dest < m_parts.length; dest++) {
            m_parts[dest] = othr.m_parts[dest];
        }

        assertValid();
    }

    /**
     * Create a new dot notation revision from an array of integers.
     *
     * @param   revParts an array of the revision's parts
     */
    private DotNotation(int[] revParts) {
        // Takes the array without copying it; every caller passes a newly built array.
        m_parts = revParts;
        assertValid();
    }

    /**
     * Takes a string and splits it into tokens based on the given delimiter
     * string, similar to the method of the same name in {@link String}.
     * All whitespace will be trimmed from the token strings.
     * Empty tokens between delimiters will be ignored.
     * <br>
     * Note: a string with no tokens as defined above is not illegal;
     * it will return an array with zero elements.
     *
     * @param s string to split
     * @param delim delimiter string for tokens
     * @return array of tokens, in order, from this string
     */
    static String[] split(String s, String delim) {
        // null gives an empty array rather than an exception.
        if (s == null) {
            return new String[0];
        }

        Vector tempValues = new Vector();

        // Emptiness is tested before trimming, so a whitespace-only token is kept as "". e.g.
        // "1..2." gives {"1", "2"}, but "1. .2" gives {"1", "", "2"}.
        while (s.length() > 0) {
            int indexOfTok = s.indexOf(delim);
            String substr;

            if (indexOfTok < 0) {
                substr = s;
                tempValues.addElement(substr.trim());
                break;
            }

            substr = s.substring(0, indexOfTok);
            // Skips the whole delimiter, so delimiters longer than one character work.
            s = s.substring(indexOfTok + delim.length());

            if (substr.length() > 0) {
                tempValues.addElement(substr.trim());
            }
        }

        String[] tokens = null;

        tokens = (String[]) tempValues.toArray(new String[tempValues.size()]);

        return tokens;
    }


    /**
     * Parse a dot notation string for revision#'s. This algorithm is quite
     * lax when parsing string forms of revision#'s. Specifically, it pads the
     * parts to an even number of at least two.
     *
     * @param dotStr dot notation string to parse
     * @return an array of the integer parts of the dot notation
     * @throws IllegalArgumentException if the input string cannot be parsed as a dot notation rev#
     */
    private static int[] parse(String dotStr) {
        String[] strParts = split(dotStr, "."); //$NON-NLS-1$

        int minNumParts = strParts.length;

        // Pads to at least two parts, then to an even count: "" gives 1.0, "3" gives 3.0, and
        // "1.2.3" gives 1.2.3.0.
        if (minNumParts < 2) {
            minNumParts = 2;
        }


        if ((minNumParts & 1) != 0) {
            minNumParts++;
        }

        int[] parts = new int[minNumParts];

        // Kept only when there are no tokens; otherwise the first token overwrites it. Padded
        // slots stay 0.
        parts[0] = 1;
        parts[minNumParts - 1] = 0;


        int partNum = 0;

        for (int ix = 0; ix < strParts.length; ix++) {
            String str = strParts[ix].trim();
            // Non-numeric text throws NumberFormatException; negative numbers are accepted.
            parts[partNum++] = Integer.parseInt(str);
        }

        return parts;
    }

    private void assertValid() {
        // Rejects an odd count or fewer than two parts. The message is built with toString of the
        // parts as they stand.
        if ((m_parts.length < 2) || ((m_parts.length & 1) != 0)) {
            Assert.internalError("DotNotation=\"" + this + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Compute the revision# of the root of the current revision's branch.
     *
     * @return revision# of the root of the current revision's branch
     */
    public DotNotation getBranchRoot() {
        DotNotation branchRoot = new DotNotation(this);
        branchRoot.m_parts[branchRoot.m_parts.length - 1] = 0;

        return branchRoot;
    }

    /**
     * Get the current revision's branch revision. This is the last integer in the
     * revision's dot notation string representation.
     *
     * @return revision's branch revision
     */
    public int getBranchRevision() {
        return m_parts[m_parts.length - 1];
    }

    /**
     * Determine if this revision is a branched revision.
     *
     * @return true if this is a branched revision, false if it is a trunk revision
     */
    public boolean isBranched() {
        return m_parts.length > 2;
    }

    /**
     * Compute the parent of this revision. If this revision is not branched,
     * then this method returns null.
     *
     * @return a new DotNotation instance containing the parent of this revision
     */
    public DotNotation getParent() {
        int len = m_parts.length - 2;

        if (len < 2) {
            return null;       // no parent
        }

        int[] parts = new int[len];

        for (int ix = 0; ix < len; ix++) {
            parts[ix] = m_parts[ix];
        }

        return new DotNotation(parts);
    }

    /**
     * Get the length of the history of this revision: the number of revisions
     * on all the branches leading to this revision, including this revision.
     *
     * @return the length of the history of this revision
     */
    public int getHistoryLength() {
        int len = 0;

        for (int ix = 1; ix < m_parts.length; ix += 2) {
            len += (m_parts[ix] + 1);
        }

        return len;
    }

    /**
     * Get the next revision in the current revision's minor sequence.
     *
     * @return next revision in current revision's minor sequence
     */
    public DotNotation getNext() {
        DotNotation next = new DotNotation(this);
        next.m_parts[next.m_parts.length - 1]++;

        return next;
    }


    /**
     * Get the previous revision in the current revision's minor sequence. If
     * this revision is at the beginning of its minor, then its parent will be
     * returned (i.e. the revision on which this revision is based). If this
     * revision is the first (that is, it <i>is</i> 1.0), then this method will
     * return null.
     *
     * @return returns revision's predecessor, or null if this is the root revision (1.0)
     */
    public DotNotation getPrevious() {
        if (getBranchRevision() > 0) {
            DotNotation prev = new DotNotation(this);
            prev.m_parts[prev.m_parts.length - 1]--;

            return prev;
        }

        return getParent();
    }


    /**
     * Identify if one revision is on the same branch as another revision.
     *
     * @param   other the other revision instance
     * @return true if this revision is on the same branch as <code>other</code>, false otherwise
     */
    public boolean isOnSameBranchAs(DotNotation other) {
        if (other == null) {
            Assert.nullArgument("DotNotation"); //$NON-NLS-1$
        }

        final int[] lhs = m_parts;
        final int[] rhs = other.m_parts;

        final int length = lhs.length;

        if (length != rhs.length) {
            return false;
        }

        for (int ix = 0; ix < length - 1; ix++) {
            if (lhs[ix] != rhs[ix]) {
                return false;
            }
        }

        return true;
    }


    /**
     * Identify if this revision is an ancestor (NOT a parent) of the given
     * revision. One revision is an ancestor of another if the parent chain of
     * the first revision is the beginning segment of the second revision's
     * parent chain.
     *
     * @param   other the other revision instance
     * @return true if this revision is an ancestor of <code>other</code>, false otherwise
     * @see #getParent
     */
    public boolean isAncestorOf(DotNotation other) {
        if (other == null) {
            Assert.nullArgument("DotNotation"); //$NON-NLS-1$
        }

        final int mylen = m_parts.length;

        if (mylen > other.m_parts.length) {
            return false;
        }

        for (int ix = 0; ix < mylen - 1; ix++) {
            if (m_parts[ix] != other.m_parts[ix]) {
                return false;
            }
        }

        if ((m_parts[mylen - 1] > other.m_parts[mylen - 1])) {
            return false;
        }

        return true;
    }

    /**
     * Compute the common ancestor of two revisions. The implementation identifies
     * the common parts of the left and right dot notation parts, and truncates
     * the array at the first non-matching part. If this does not result in an
     * even # of array elements, an extra one is added. The minor revision is set
     * to the minimum of the two input revisions minor revs.
     * <br>
     * The above allows an input parameter to have more array elements than this
     * instance, with the constraint that the prefix of the parameter must match
     * this instance's array.
     *
     * @param other the other dot notation instance with which to compute the common ancestor
     * @return the common ancestor of this revision & <code>other</code>, or null if there is no common ancestor (effectively, if the trunk revs are different)
     */
    public DotNotation getCommonAncestor(DotNotation other) {
        if (other == null) {
            Assert.nullArgument("DotNotation"); //$NON-NLS-1$
        }

        int matchLen = 0;

        for (; (matchLen < m_parts.length) && (matchLen < other.m_parts.length); matchLen++) {
            if (m_parts[matchLen] != other.m_parts[matchLen]) {
                break;
            }
        }

        // Happens only when the first parts differ.
        if (matchLen <= 0) {
            return null;
        }


        if ((matchLen & 1) != 0) {
            matchLen++;
        }

        int[] parts = new int[matchLen];

        for (int ix = 0; ix < matchLen - 1; ix++) {
            parts[ix] = m_parts[ix];
        }

        parts[matchLen - 1] = Math.min(m_parts[matchLen - 1], other.m_parts[matchLen - 1]);

        return new DotNotation(parts);
    }

    /**
     * Compare this revision to another revision. The comparison is made part by
     * part numerically; if one is a prefix of the other, the shorter one comes first.
     *
     * @param   other the other revision instance
     * @return 0 if this revision is the same as <code>other</code>, -1 if this revision is before <code>other</code>, and 1 if it is after <code>other</code>
     * @see #compare(DotNotation,DotNotation)
     */
    public int compareTo(DotNotation other) {
        return compare(this, other);
    }

    /**
     * Compare two revision instances. The comparison is made part by part
     * numerically; if one is a prefix of the other, the shorter one comes first.
     *
     * @param   lhs the left hand side of the comparison
     * @param   rhs the right hand side of the comparison
     * @return 0 if <code>lhs</code> is the same as <code>rhs</code>, -1 if <code>lhs</code> is before <code>rhs</code>, and 1 if it is after <code>rhs</code>
     */
    public static int compare(DotNotation lhs, DotNotation rhs) {
        return compare(lhs.m_parts, rhs.m_parts);
    }

    private static int compare(int[] lhs, int[] rhs) {
        for (int ix = 0; (ix < lhs.length) && (ix < rhs.length); ix++) {
            int res = lhs[ix] - rhs[ix];

            if (res < 0) {
                return -1;
            }

            if (res > 0) {
                return 1;
            }
        }

        if (lhs.length < rhs.length) {
            return -1;
        }

        if (lhs.length > rhs.length) {
            return 1;
        }

        return 0;
    }


    /**
     * Create a string representation of the dot notation.
     *
     * @return string representation of dot notation
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        for (int ix = 0; ix < m_parts.length; ix++) {
            if (ix > 0) {
                buf.append('.');
            }

            buf.append(m_parts[ix]);
        }

        return buf.toString();
    }


    /**
     * Identify if two revisions are the same revision.
     * <br>
     * Note that effectively, {@link #compare} can be used to determine if two
     * revisions are the same revision. This method is provided as an alternate
     * method for determining this apparently very common comparison.
     *
     * @see #compare(DotNotation,DotNotation)
     * @param   other the other revision to compare
     * @return true if this is the same revision as <code>other</code>, false otherwise
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // Equal means the same length and the same parts; instanceof lets subclasses compare by
        // parts too.
        if (other instanceof DotNotation) {
            final int[] lhs = m_parts;
            final int[] rhs = ((DotNotation) other).m_parts;

            final int length = lhs.length;

            if (length != rhs.length) {
                return false;
            }

            for (int ix = 0; ix < length; ix++) {
                if (lhs[ix] != rhs[ix]) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }


    /**
     * Compute a hashcode for this revision.
     *
     * @return the hashcode of this revision
     */
    public int hashCode() {
        int hc = 0;

        for (int ix = 0; ix < m_parts.length; ix++) {
            // Same parts give the same hash, which matches equals; e.g. 1.2 gives 1*37 + 2 = 39.
            // Overflow simply wraps.
            hc = hc * 37 + m_parts[ix];
        }

        return hc;
    }


    /**
     * Always an even number of parts, at least two; every constructor checks this through
     * assertValid. Only newly made copies are ever changed.
     */
    private final int[] m_parts;
}
