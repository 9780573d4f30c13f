package com.cylavan.viewcomparemerge;

import com.cylavan.EnumeratedProperty;
import com.cylavan.EnumeratedValue;
import com.cylavan.Translations;
import com.cylavan.Type;

/**
 * Base of the client-calculated enumerated properties that show an item's state in a merge
 * preview. The value is calculated from the session of the item's MergePreview; the property ID
 * carries the client-calculated flags, so the SDK calls calculate instead of reading the cache.
 */
public abstract class ViewCompareMergeProperty extends EnumeratedProperty
{
	/**
	 * @param labelKey the Res key of the display name.
	 */
	protected ViewCompareMergeProperty(Type type, int id, String name, String labelKey, EnumeratedValue[] values)
	{
		super(type, id, 0, name, new Translations(Res.getString(labelKey)), 2, -1, null, values);
	}
}
