/*
 * Exposes the merge action of an item as an enumerated property value, for items shown in a merge
 * preview. The value set holds one entry per MergeAction, and calculate finds the session's
 * difference for the item and maps its action to the matching value. It yields null when the view
 * is not a MergePreview, the session is null or a compare, or no difference exists.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.EnumeratedValue;
import com.cylavan.Item;
import com.cylavan.Translations;
import com.cylavan.Type;
import com.cylavan.TypedResource;
import com.cylavan.View;

public class MergeActionProperty extends ViewCompareMergeProperty {

	protected MergeActionProperty(Type type, int id, String name, String label) {
		super(type, id, name, label, getMyValues());
	}

    /**
     * Each value's code is the action's ID, which is what lets fromMergeAction and toMergeAction
     * map in both directions.
     */
    private static EnumeratedValue[] getMyValues() {
        MergeAction[] mergeActions = MergeAction.getAllActions();
        EnumeratedValue[] values = new EnumeratedValue[mergeActions.length];

        for (int i = 0; i<  mergeActions.length; i++ ) {
            MergeAction ma = mergeActions[i];

            int id = ma.getID();
            String name = ma.getName();

            values[i] = new EnumeratedValue(id,new Translations(name));
        }
        return values;
    }

	public static final String NAME = "VCMMergeAction";
	public static final int ID = 3207427;

	public MergeActionProperty(Type type) {
		this(type, ID, NAME, "MERGE_ACTION");
	}

	protected Object calculate(TypedResource m) {
		EnumeratedValue mergeAction = getMergeAction((Item)m);
		return toValue(mergeAction);
	}

	private EnumeratedValue getMergeAction(Item item) {

		if (item != null) {
			View view = item.getView();
			if (view instanceof MergePreview)
			{
				MergePreview mp = (MergePreview) view;
				Session session = mp.getSession();

				// A compare session carries no merge actions, so it yields no value.
				if (session != null && !session.getMergeType().equals( MergeType.COMPARE ))
				{
					final ItemDifference diff = session.getDifferencesForMergedItem( item );
					if (diff != null)
					{
						return fromMergeAction(getTheAction(diff));
					}
				}
			}
		}

		return null;
	}

	/**
	 * Protected so that a subclass can take a different action from the difference.
	 */
	protected MergeAction getTheAction(ItemDifference diff)
	{
		return diff.getAction();
	}

	public EnumeratedValue fromMergeAction(MergeAction theAction) {
		return findValue( theAction.getID() );
	}

	/**
	 * Linear search by code; returns null when no action has that ID.
	 */
	public static MergeAction toMergeAction(EnumeratedValue enumValue) {
		MergeAction[] mergeActions = MergeAction.getAllActions();
		for (int i = 0; i<  mergeActions.length; i++ ) {
			MergeAction ma = mergeActions[i];
			if (enumValue.getCode() == ma.getID() ) {
				return ma;
			}
		}
		return null;
	}
}
