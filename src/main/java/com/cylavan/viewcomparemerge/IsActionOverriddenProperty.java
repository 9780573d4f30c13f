/*
 * A yes/no property of an item in a merge preview view. It gives YES when the item's difference
 * action differs from its default action and NO when they are equal. It gives toValue(null) when
 * no difference is found: the item is null, its view is not a MergePreview, the preview has no
 * session, or the session is only a compare.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.EnumeratedValue;
import com.cylavan.Item;
import com.cylavan.Translations;
import com.cylavan.Type;
import com.cylavan.TypedResource;
import com.cylavan.View;

public class IsActionOverriddenProperty extends ViewCompareMergeProperty
{

	public static final String NAME = "VCMIsActionOverridden";
	public static final int ID = 3207429;

	private static final int ID_NO = 0;

	/**
	 * Instance initializers run after the super constructor, so findValue can already see the two
	 * values registered there.
	 */
	public EnumeratedValue NO_VALUE = findValue(ID_NO);

	private static final int ID_YES = 1;

	public EnumeratedValue YES_VALUE = findValue(ID_YES);

	public IsActionOverriddenProperty(Type owner)
	{
		super(owner, ID, NAME, "IS_ACTION_OVERRIDDEN", new EnumeratedValue[]
									  {
										new EnumeratedValue(ID_NO, Translations.NO),
										new EnumeratedValue(ID_YES, Translations.YES)
									  });
	}

	
	protected Object calculate(TypedResource res)
	{
		ItemDifference id = getDiffForItem((Item)res);

		if (id == null)
		{
			return toValue(null);
		}
		else
		{
			return toValue(id.getAction().equals(id.getDefaultAction()) ? NO_VALUE
									   : YES_VALUE);
		}
	}

	/**
	 * Compare sessions are skipped, so a plain comparison always yields null here.
	 */
	private ItemDifference getDiffForItem(Item item)
	{
		ItemDifference id = null;

		if (item != null)
		{
			View v = item.getView();

			if (v instanceof MergePreview)
			{
				Session session = ((MergePreview)v).getSession();

				if (session != null)
				{
					if (session.getMergeType().equals(MergeType.COMPARE) == false)
					{
						id = session.getDifferencesForMergedItem(item);
					}
				}
			}
		}

		return id;
	}
}
