package com.cylavan.viewcomparemerge;

import com.cylavan.Property;
import com.cylavan.Type;

import java.util.List;
import java.util.Vector;

/**
 * Helpers shared by the session's reports.
 */
final class VCMReporter
{
	private VCMReporter()
	{
	}

	/**
	 * The properties of the type with the given names, in the order given. A name the type does
	 * not have (older servers lack some) is left out.
	 */
	static List getProperties(Type type, String[] names)
	{
		Vector result = new Vector();
		for (int i = 0; i < names.length; i++)
		{
			Property property = type.getProperties().find(names[i]);
			if (property != null)
			{
				result.add(property);
			}
		}
		return result;
	}
}
