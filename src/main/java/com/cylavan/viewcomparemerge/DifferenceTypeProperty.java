/*
 * Exposes an item's difference type as an enumerated property, with a value only for items of a
 * MergePreview view. The enumeration is built on each constructor call from DifferenceType.getAll,
 * using each type's ID as the code and its description as the text, so fromDifferenceType and
 * toDifferenceType map between codes and DifferenceType objects in both directions.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.EnumeratedValue;
import com.cylavan.Item;
import com.cylavan.Translations;
import com.cylavan.Type;
import com.cylavan.TypedResource;
import com.cylavan.View;

public class DifferenceTypeProperty extends ViewCompareMergeProperty
{
	public static final String NAME = "VCMDifferenceType";
	public static final int ID = 3249227 - 41801;
	
	private static EnumeratedValue[] getMyValues()
	{
		final DifferenceType[] diffTypes = DifferenceType.getAll();
		EnumeratedValue[] result = new EnumeratedValue[diffTypes.length];
		for (int i = 0; i < diffTypes.length; i++)
		{
			final DifferenceType diffType = diffTypes[i];
			int key = diffType.getID();
			String value = diffType.getDescription();
			result[i] = new EnumeratedValue(key, new Translations(value));
		}
		return result;
	}
	
	public DifferenceTypeProperty(Type itemType)
	{
		super(itemType, ID, NAME, "DIFFTYPE", getMyValues());
	}
	
	protected Object calculate(TypedResource tr)
	{
		return toValue(getDifferenceType((Item)tr));
	}
	
	/**
	 * Returns null unless the item belongs to a MergePreview whose session holds an ItemDifference
	 * for it.
	 */
	private EnumeratedValue getDifferenceType(Item item)
	{
		if (item == null)
		{
			return null;
		}
		
		final View view = item.getView();
		if (view instanceof MergePreview)
		{
			final Session session = ((MergePreview) view).getSession();
			if (session != null)
			{
				final ItemDifference diff = session.getDifferencesForMergedItem(item);
				
				if (diff != null)
				{
					return fromDifferenceType(diff.getDifferenceType());
				}
			}
		}
		return null;
	}
	
	public EnumeratedValue fromDifferenceType(DifferenceType id)
	{
		return findValue(id.getID());
	}
	
	/**
	 * Searches all difference types for a matching code one by one; a code that matches none
	 * returns null.
	 */
	public static DifferenceType toDifferenceType(EnumeratedValue value)
	{
		final DifferenceType[] allDiffTypes = DifferenceType.getAll();
		for (int i = 0; i < allDiffTypes.length; i++)
		{
			final DifferenceType diffType = allDiffTypes[i];
			if (value.getCode() == diffType.getID())
			{
				return diffType;
			}
		}
		
		return null;
	}
}
