package com.cylavan;

/**
 * This interface represents service used to populate and refresh objects.
 *
 * @see      com.cylavan.Cache
 * @see      com.cylavan.PropertyCollection
 *
 */
public interface CacheService
{


    /**
	 * This method gets whether the elements of this object are populated.
	 */
	boolean isPopulated(PropertyCollection pc);

	/**
	 * This method populates the elements of this object if they haven't already.
	 */
	void populate(PropertyCollection pc);

	/**
	 * This method gets whether a refresh is required.
	 */
	boolean isRefreshRequired(PropertyCollection pc);

	/**
	 * This method refreshes the elements of this object.
	 */
	void refresh(PropertyCollection pc);

    /**
	 * This method returns true if we have been populated.
	 * If any of our elements are populated, then we count it as true.
	 */
	boolean isPopulated();

	/**
	 * This method returns true if the local data needs to be refreshed with
	 * the information from the database.
	 * If any of our elements need it, then we count it as true.
	 */
	boolean isRefreshRequired();

	/**
	 * This method load any dirty fields from the database.
	 */
	void populate();

	/**
	 * This method refreshes all elements in the collection.
	 * No exception is thrown if individual elements don't exist,
	 * but the collection will end up empty if they don't.
	 */
	void refresh();

    /**
     * This method returns true if the elements of this object are populated.
     */
    boolean areElementsPopulated();

    /**
     * This method returns true if this item has been discarded.
     */
    boolean isDiscarded();

	/**
	 * <P>This method discards this object and frees the resources it holds (other than those held
	 * by any child objects).</P>
	 */
	void discard();

}// end of CacheService.java
