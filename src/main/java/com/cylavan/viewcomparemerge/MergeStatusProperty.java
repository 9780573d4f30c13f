package com.cylavan.viewcomparemerge;

import com.cylavan.EnumeratedValue;
import com.cylavan.Item;
import com.cylavan.Translations;
import com.cylavan.Type;
import com.cylavan.TypedResource;
import com.cylavan.View;

public class MergeStatusProperty extends ViewCompareMergeProperty {

	public MergeStatusProperty(Type type) {
		super(	type,
				ID,
				NAME,
				"MERGESTATUS",
				new EnumeratedValue[] {
						new EnumeratedValue(ID_NOT_COMPARED, new Translations(Res.getString("MERGESTATUS_NOT_COMPARED"))),// not compared
						new EnumeratedValue(ID_UNCHANGED, new Translations(Res.getString("MERGESTATUS_UNCHANGED"))),// unchanged (no difference)
						new EnumeratedValue(ID_RESOLVED, new Translations(Res.getString("MERGESTATUS_RESOLVED"))),// resolved
						new EnumeratedValue(ID_UNRESOLVED, new Translations(Res.getString("MERGESTATUS_UNRESOLVED"))),// unresolved (file or property merge unresolved, or needs review)
						new EnumeratedValue(ID_CHANGED, new Translations(Res.getString("MERGESTATUS_CHANGED")))// changed (for compare only)
				});

        // These fields can only be looked up after the superclass constructor has registered the
        // values, so they are null until then.
        VALUE_NOT_COMPARED = findValue(ID_NOT_COMPARED);
        VALUE_UNCHANGED = findValue(ID_UNCHANGED);
        VALUE_RESOLVED = findValue(ID_RESOLVED);
        VALUE_UNRESOLVED = findValue(ID_UNRESOLVED);
        VALUE_CHANGED = findValue(ID_CHANGED);
    }

	public static final String NAME = "VCMMergeStatus";
	public static final int ID = 3207425;
    public static final int ID_NOT_COMPARED = 0;
    public static final int ID_UNCHANGED = 1;
    public static final int ID_RESOLVED = 2;
    public static final int ID_UNRESOLVED = 3;
    public static final int ID_CHANGED = 4;

    public EnumeratedValue VALUE_NOT_COMPARED = null;// not compared
    public EnumeratedValue VALUE_UNCHANGED = null;// unchanged (no difference)
    public EnumeratedValue VALUE_RESOLVED = null;// resolved
    public EnumeratedValue VALUE_UNRESOLVED = null;// unresolved (file or property merge unresolved, or needs review)
    public EnumeratedValue VALUE_CHANGED = null;// changed (for compare only)

	protected Object calculate(TypedResource m) {
        EnumeratedValue mergeStatus = getMergeStatus((Item)m);
		return toValue(mergeStatus);
	}

	/**
	 * Returns null for a null item, an item outside a MergePreview, or a preview with no session.
	 */
	private EnumeratedValue getMergeStatus(Item item) {

		if (item == null)
			return null;

		View view = item.getView();
		if (view instanceof MergePreview)
		{
			MergePreview mergePreview = (MergePreview)view;
			Session session = mergePreview.getSession();
			if (session == null)
				return null;

			// Items whose type is outside the session's scope are not compared, so no difference
			// is looked up for them.
			if(!session.isIncluded((Item.Type)item.getType()) ) {
				return VALUE_NOT_COMPARED;
			}

			ItemDifference diff = session.getDifferencesForMergedItem(item);


			if(diff != null) // get the status from the diff
			{
			   return getMergeStatus(diff);
			}
			else
			{
				if(session.getOptions().getVerboseDifferences((Item.Type)item.getType()) )
					return VALUE_NOT_COMPARED;// with verbose differences, a missing difference means not compared
				else
					return VALUE_UNCHANGED;   // otherwise not compared and unchanged items can't be told apart,
											  // so default to unchanged
			}
		}

		return null;
	}

	/**
	 * The order matters. No difference gives unchanged. A compare session gives changed without
	 * looking at resolution. A merge is unresolved for an open file or property merge, or when it
	 * needs review. Anything else is resolved.
	 */
	EnumeratedValue getMergeStatus(ItemDifference diff) {
		if( !diff.getDifferenceType().isDifference() ) {
			return VALUE_UNCHANGED;
		} else if( diff.getSession().getMergeType().equals( MergeType.COMPARE ) ){
			return VALUE_CHANGED;
		} else if (diff.isUnresolvedFileMerge() || diff.isUnresolvedPropertyMerge() ) {
			return VALUE_UNRESOLVED;
		} else if( diff.getAction().equals( MergeAction.NEEDS_REVIEW ) ) {
			return VALUE_UNRESOLVED;
		} else { // just resolved
			return VALUE_RESOLVED;
		}
	}
}
