package com.cylavan.viewcomparemerge;

import com.cylavan.CheckoutManager;
import com.cylavan.CheckoutOptions;
import com.cylavan.Property;
import com.cylavan.View;

/**
 * The check-out manager of a merge preview view. It opens to this package the helpers a merge
 * tool needs to fetch the revisions of a difference (see FileMergeAdapter).
 */
final class VCMCheckoutManager extends CheckoutManager
{
	VCMCheckoutManager(View v)
	{
		super(v);
	}

	VCMCheckoutManager(View v, CheckoutOptions options)
	{
		super(v, options);
	}

	protected Property[] getFilePropertiesForCheckout()
	{
		return super.getFilePropertiesForCheckout();
	}

	/**
	 * Populates the working folder, name and ID of the parent folders of the items.
	 */
	protected static void populateWorkingFolderProperty(Object[] items)
	{
		CheckoutManager.populateWorkingFolderProperty(items);
	}
}
