package com.cylavan.viewcomparemerge;

import com.cylavan.Type;

/**
 * Enumerated property listing the default actions that are applicable to an item.
 * <p>A set of hard-coded ViewCompare/Merge defaults are used to determine the default action that should be selected by default from the list of applicable actions.</p>
 */
public class DefaultActionProperty extends MergeActionProperty
{
	public static final String NAME = "VCMDefaultAction";
	/**
	 * Shares its base number with DifferenceTypeProperty, which subtracts 41801, so the offsets
	 * must stay distinct.
	 */
	public static final int ID = 3249227 - 41799;

	/**
	 * Constructs a new DefaultActionProperty object.
	 * 
	 * @param itemType type of the item to query for this property.
	 */
	public DefaultActionProperty(Type itemType)
	{
		super(itemType, ID, NAME, "DEFAULT_ACTION");
	}

	/**
	 * {@inheritDoc}
	 * <p>This implementation queries and returns the result of <code>ItemDifference.getDefaultAction</code>.</p>
	 * 
	 * @see #calculate(TypedResource)
	 */
	protected MergeAction getTheAction(ItemDifference diff)
	{
		// The property value is whatever the difference reports as its default action.
		return diff.getDefaultAction();
	}
}
