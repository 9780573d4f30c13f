package com.cylavan.util;

/**
 * Comparator type interface
 *
 * @see java.util.Comparator
 */
public interface SortCompare
{
    /**
     * Compare two objects for sorting
     *
     * @param o1 comparison item 1
     * @param o2 comparison item 2
     * @return negative integer if o1 < o2, zero if o1 == o2, and positive integer if o1 > o2
     */
    public int compare(Object o1, Object o2);
}
