package com.cylavan.util;

/**
 * Data structure interface for an indexed collection that can be sorted.
 * The functions {@link #get(int)}, {@link #set(int, Object)},
 * {@link #compare(Object, Object)} and {@link #getSize()} are required.
 */
public interface Sortable
{
    /**
     * Compare function: greater than (pos. int), less than (neg. int), and equal (0).
     *
     * @param o1 object 1
     * @param o2 object 2
     * @return integer repr. comparison between the two
     */
    public int compare(Object o1, Object o2);

    /**
     * Get the object specified by index
     *
     * @param index index into data structure
     * @return object at index
     */
    public Object get(int index);

    /**
     * Set the object specified by index
     *
     * @param index  index into data structure
     * @param object set the {@link Object} object  into index of this object
     */
    public void set(int index, Object object);

    /**
     * Return the sortable size, or the size of the portion to be sorted
     *
     * @return size of the sortable range
     */
    public int getSize();
}
