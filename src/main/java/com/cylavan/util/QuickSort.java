package com.cylavan.util;

/**
 * QuickSort class an implementation of quick-sort algorithm.
 *
 */
public final class QuickSort
{
    private QuickSort() { super(); }


    /**
     * The one-element pivot holder is shared by every recursive call. An empty Sortable gives ub
     * -1, so nothing is sorted.
     */
    public static void sort(Sortable sortable )
    {
        Object pivot[] = new Object[1];
        sortRange(sortable, 0, sortable.getSize()-1, pivot );
    }

    /**
     * Sort an array of objects using an instance of SortCompare
     *
     * @param compare  SortCompare to compare objects with.
     */
    public static void sortArray(Object [] sortable, SortCompare compare)
    {
        sortRange(sortable, 0, sortable.length-1, compare);
    }

    private final static class StringCompare implements SortCompare
    {
        public final int compare(Object left, Object right)
        {
            return ((String)left).compareTo((String)right);
        }
    }

    public static void sortStrings( String[] strings )
    {
        // A null element throws NullPointerException from compareTo.
        sortRange( strings, 0, strings.length - 1, new StringCompare() );
    }


    public static void sortInts( int[] ints )
    {
        sortRange( ints, 0, ints.length - 1 );
    }


    /**
     * Hoare-style partition. Elements equal to the pivot may end up on either side, so the sort is
     * not stable. Recursion depth can reach the element count on adversarial input.
     */
    private static void sortRange(Sortable sortable, int lb, int ub, Object pivot[] )
    {
        // save the bounds, since we are going to mangle them
        int lowB = lb;
        int highB = ub;

        if (ub > lb)
        {
            // use the middle element as the partition element
            pivot[0] = sortable.get(lb+(ub-lb)/2);

            // loop until lb passes ub
            while (lb <= ub)
            {
                // advance lb as long as the current object is less than the pivot
                while (lb < highB && sortable.compare(sortable.get(lb), pivot[0]) < 0)
                    lb++;

                // scoot back while the current object is greater than pivot
                while (ub > lowB && sortable.compare(sortable.get(ub),pivot[0]) > 0)
                    ub--;

                // if lb > ub, that indicates the subelements have been processed
                if (lb <= ub)
                {
                    // swap the current lb and ub, then continue processing
                    swap(sortable, lb,ub);
                    // Both bounds move after every swap, even when both elements equal the pivot,
                    // which guarantees the loop ends.
                    lb++;
                    ub--;
                }
            }


            // sort the remaining segments as well
            if(lowB < ub)
                sortRange(sortable,  lowB,ub,pivot);
            if(lb < highB)
                sortRange(sortable, lb,highB,pivot);

        }
    }

    private static void swap(Sortable sortable, int i, int j)
    {
        // swap two elements
        Object o = sortable.get(j);

        sortable.set(j, sortable.get(i));
        sortable.set(i, o);
    }

    /**
     * Same partition scheme as the Sortable version, working directly on an Object array.
     */
    private static void sortRange(Object sortable[], int lb, int ub, SortCompare compare )
    {
        int lowB = lb;
        int highB = ub;

        if (ub > lb)
        {
            Object pivot = sortable[lb+(ub-lb)/2];

            while (lb <= ub)
            {
                while (lb < highB && compare.compare(sortable[lb], pivot) < 0)
                    lb++;
                while (ub > lowB && compare.compare(sortable[ub], pivot) > 0)
                    ub--;

                if (lb <= ub)
                {
                    // swap the current lb and ub
                    swap(sortable, lb,ub);
                    lb++;
                    ub--;
                }
            }

            if(lowB < ub)
                sortRange(sortable,  lowB,ub, compare);
            if(lb < highB)
                sortRange(sortable, lb,highB, compare);
        }
    }

    /**
     * Same partition scheme, on primitive ints with no comparator.
     */
    private static void sortRange( int[] ints, int lb, int ub )
    {
        int lowB = lb;
        int highB = ub;

        if( ub > lb )
        {
            int pivot = ints[ lb + ( ub - lb ) / 2 ];

            while( lb <= ub )
            {
                while( lb < highB && ints[ lb ] < pivot )
                    lb++;
                while( ub > lowB && ints[ ub ] > pivot )
                    ub--;

                if( lb <= ub )
                {
                    // swap the current lb and ub
                    swap( ints, lb, ub );
                    lb++;
                    ub--;
                }
            }

            if( lowB < ub )
                sortRange( ints,  lowB, ub );
            if( lb < highB )
                sortRange( ints, lb, highB );
        }
    }


    private static void swap(Object arr[], int i, int j)
    {
        // swap two elements
        Object o = arr[j];
        arr[j] = arr[i];
        arr[i] = o;
    }

    private static void swap( int[] ints, int i, int j )
    {
        // swap two elements
        int o = ints[j];
        ints[j] = ints[i];
        ints[i] = o;
    }
}
