package com.cylavan;

import com.cylavan.events.FolderUpdateListener;
import com.cylavan.events.ItemUpdateListener;
import com.cylavan.events.ViewMemberUpdateListener;

/**
 * Generates the list of changes between two configurations of
 * the contents of a view.
 *
 * <p>The differ works on its own copy of the given view. Each call to
 * compare(ViewConfiguration, ViewConfiguration) refreshes that copy in the
 * first configuration with listeners disabled, then switches it to the second
 * configuration, refreshes again with listeners enabled and fires the
 * resulting update events to the registered listeners.</p>
 *
 * @see com.cylavan.View
 * @see com.cylavan.ViewConfiguration
 *
 * @see com.cylavan.events.FolderUpdateListener
 * @see com.cylavan.events.ItemUpdateListener
 * @see com.cylavan.events.ViewMemberUpdateListener
 */

public final class ViewConfigurationDiffer
{
	private View m_view;
	private RefreshEventSource m_impl;

	/**
	 * Creates a new ViewConfigurationDiffer on a copy of the given
	 * view.  The backing view is not affected by this operation.
	 *
	 * @param view The view backing the ViewConfigurationDiffer.
	 */
	public ViewConfigurationDiffer(View view) {
		m_view = new View(view, ViewConfiguration.createTip());
		m_impl = new RefreshEventSource(m_view);
		m_impl.setListenersEnabled(false);
	}

	//
	// Folder events
	//

	/**
	 * Adds the given event listener for folder update events.
	 *
	 * @param listener The listener to add.
	 */
	public synchronized void addFolderUpdateListener(FolderUpdateListener listener) {
		m_impl.addFolderUpdateListener(listener);
	}

	/**
	 * Removes the given event listener for folder update events.
	 *
	 * @param listener The listener to remove.
	 */
	public synchronized void removeFolderUpdateListener(FolderUpdateListener listener) {
		m_impl.removeFolderUpdateListener(listener);
	}

	//
	// Item events
	//

	/**
	 * Adds the given event listener for item update events
	 * of the given Type.
	 *
	 * @param oType The Type to listen for events on.
	 * @param listener The listener to add.
	 */
	public synchronized void addItemUpdateListener(ItemUpdateListener listener, Item.Type oType) {
		m_impl.addItemUpdateListener(listener, oType);
	}

	/**
	 * Removes the given event listener for item update events
	 * of the given Type.
	 *
	 * @param oType The Type to listen for events on.
	 * @param listener The listener to remove.
	 */
	public synchronized void removeItemUpdateListener(ItemUpdateListener listener, Item.Type oType) {
		m_impl.removeItemUpdateListener(listener, oType);
	}

	//
	// Other View member events
	//

	/**
	 * Adds the given event listener for view member update events
	 * of the given Type.
	 *
	 * @param oType The Type to listen for events on.
	 * @param listener The listener to add.
	 */
	public synchronized void addViewMemberUpdateListener(ViewMemberUpdateListener listener, ViewMember.Type oType) {
		m_impl.addViewMemberUpdateListener(listener, oType);
	}

	/**
	 * Removes the given event listener for view member update events
	 * of the given Type.
	 *
	 * @param oType The Type to listen for events on.
	 * @param listener The listener to remove.
	 */
	public synchronized void removeViewMemberUpdateListener(ViewMemberUpdateListener listener, ViewMember.Type oType) {
		m_impl.removeViewMemberUpdateListener(listener, oType);
	}

	/**
	 * Marks the given property as required for view refreshes.
	 *
	 * @param oType The view member class to adjust property requirements for.
	 * @param prop The property required.
	 *
	 * @see #setAllPropertiesRequired
	 * @see #addRequiredProperties
	 */
	public void addRequiredProperty(ViewMember.Type oType, Property prop) {
		m_impl.addRequiredPropertyName(oType, prop.getName());
	}

	/**
	 * Marks the given set of properties as required for view
	 * refreshes.
	 *
	 * @param oType The view member class to adjust property requirements for.
	 * @param props The properties required.
	 *
	 * @see #setAllPropertiesRequired
	 * @see #addRequiredProperty
	 */
	public void addRequiredProperties(ViewMember.Type oType, PropertyCollection props) {
		Object[] oa = props.toArray();
		String[] sa = new String[oa.length];
		for (int i = 0; i < oa.length; i++)
			sa[i] = ((Property)oa[i]).getName();

		m_impl.addRequiredPropertyNames(oType, sa);
	}

	/**
	 * Marks all properties as required for view refreshes.
	 *
	 * @param oType The view member class to adjust property requirements for.
	 *
	 * @see #addRequiredProperty
	 * @see #addRequiredProperties
	 */
	public void setAllPropertiesRequired(ViewMember.Type oType) {
		m_impl.setAllPropertyNamesRequired(oType);
	}

	/**
	 * Compares the two configurations and fires the change events
	 * from the first to the second to the registered listeners.
	 *
	 * @param vc1 The configuration to compare from.
	 * @param vc2 The configuration to compare to.
	 */
	public synchronized void compare(ViewConfiguration vc1, ViewConfiguration vc2) {
		m_impl.setListenersEnabled(false);
		m_view.setConfiguration(vc1);
		m_impl.refresh();
		m_view.setConfiguration(vc2);
		m_impl.setListenersEnabled(true);
		m_impl.refresh();
		m_impl.fireEvents();
		m_impl.setListenersEnabled(false);
	}

	/**
	 * Close this view configuration differ by closing its copied view.
	 */
	public void close() {
		m_view.close();	// Throw away copied view
	}

}
