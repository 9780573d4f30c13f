/*
 * Collects folder, item and view-member update notifications from a View through private adapter
 * listeners, queues them as tasks, and replays them to client listeners only when fireEvents is
 * called. Changes and moves are queued with a modified or move time. Added and removed item and
 * view-member events, and removed folder events, are queued with time 0 and remembered in
 * m_addedEvents or m_removedEvents, so their created or deleted times can be populated in batches
 * just before firing. A type becomes enabled for refresh once a client listens to it or requires
 * one of its properties, and refresh then repopulates it with descriptor, timestamp and required
 * properties. The queue sorts by group, then time, then arrival number, runs tasks inside the
 * min/max time filter, and keeps the rest for a later fireEvents call.
 */
package com.cylavan;

import com.cylavan.events.FolderUpdateEvent;
import com.cylavan.events.FolderUpdateListener;
import com.cylavan.events.ItemUpdateEvent;
import com.cylavan.events.ItemUpdateListener;
import com.cylavan.events.ViewMemberUpdateEvent;
import com.cylavan.events.ViewMemberUpdateListener;
import com.cylavan.util.Assert;
import com.cylavan.util.QuickSort;
import com.cylavan.util.Sortable;

import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/*package*/ final class RefreshEventSource
{
/** Constructor */
	/*package*/ RefreshEventSource(
		View view )
	{
		// The view supplies the root folder, the server's type list and the registration points
		// where the adapters are attached and detached.
		m_view = view;
	}

	/*package*/ void addRequiredPropertyName(
		Type t,
		String name )
	{
		// Keyed by type name rather than by the Type object, so any Type with the same name shares
		// the list that getPopulatedPropertyNames merges in.
		String key = t.getName();
		Vector propNames = (Vector) m_requiredPropertyNames.get(key);
		if (propNames == null)
		{
			propNames = new Vector();
			m_requiredPropertyNames.put(key, propNames);
		}
		// Repeated calls with the same name leave a single entry.
		if (!propNames.contains(name))
			propNames.addElement(name);

		// Requiring a property also enables the type, so refresh populates it even when no
		// listener is registered; anything that isn't an Item.Type is treated as a view-member
		// type.
		if (t instanceof Item.Type)
			setItemTypeEnabled(t, true);
		else
			setViewMemberTypeEnabled(t, true);
	}

	/*package*/ void addRequiredPropertyNames(
		Type t,
		String[] names )
	{
		// Each name goes through addRequiredPropertyName, so duplicates are dropped and the type
		// is enabled; an empty array leaves the type's enabled state unchanged.
		for (int i = 0; i < names.length; i++)
			addRequiredPropertyName(t, names[i]);
	}

	/*package*/ void setAllPropertyNamesRequired(
		Type t )
	{
		// Marks each property the type reports at this moment as required; properties the type
		// reports later are not included.
		Property[] propArray = (Property[]) t.getProperties().toArray(new Property[0]);
		for (int i = 0; i < propArray.length; i++)
			addRequiredPropertyName(t, propArray[i].getName());
	}

	private Vector getRequiredPropertyNames(
		Type t )
	{
		// Returns null when nothing was ever required for this type name;
		// getPopulatedPropertyNames checks for that.
		String key = t.getName();
		return (Vector) m_requiredPropertyNames.get(key);
	}

	/*package*/ void refresh()
	{
		// refreshFolders runs before the root folder is fetched and populated, and each enabled
		// type is then refreshed starting from that same root.
		m_view.refreshFolders();
		Folder rootFolder = m_view.getRootFolder();

		// Populate the top folder.
		String[] propNames = getPopulatedPropertyNames(rootFolder.getType());
		// Unlike the per-type pass below, the root folder is populated whether or not its type is
		// enabled.
		rootFolder.populate((Item.Type) rootFolder.getType(), new PropertyCollection(rootFolder.getType().propertiesForNames(propNames)), -1);

		// Refresh everything enabled; types that aren't enabled are skipped.
		Type[] types = (Type[]) m_view.getServer().getTypes().toArray(new Type[0]);
		// Every type the server lists is visited; refresh(Folder, Type) skips the ones not
		// enabled.
		for (int i = 0; i < types.length; i++)
			refresh(rootFolder, types[i]);
	}

	private void refresh(
		Folder rootFolder,
		Type t )
	{
		// Types that are neither Item.Type nor ViewMember.Type are ignored; item types refresh
		// through the root folder, view-member types through the view's cache for that type.
		if (t instanceof Item.Type)
		{
			if (isItemTypeEnabled(t))
			{
				// Populate all related item views.
				String[] propNames = getPopulatedPropertyNames(t);
				rootFolder.refreshItems((Item.Type) t, new PropertyCollection(t.propertiesForNames(propNames)), -1);
			}
		}
		else if (t instanceof ViewMember.Type)
		{
			if (isViewMemberTypeEnabled(t))
			{
				// Populate all related view member caches.
				String[] propNames = getPopulatedPropertyNames(t);
				PropertyCollection props = new PropertyCollection(t.propertiesForNames(propNames));

				// View members are refreshed by reloading the type's collection cache with the
				// chosen properties rather than by walking the folder tree.
				ViewMemberCollection viewMembers = rootFolder.getView().getViewMembers((ViewMember.Type) t);
				viewMembers.getCache().refresh(props);
			}
		}
	}

	private boolean isItemTypeEnabled(
		Type t )
	{
		String key = t.getName();
		// Enablement is stored by type name, the same key used for required property names.
		return m_enabledItemTypes.contains(key);
	}

	private void setItemTypeEnabled(
		Type t,
		boolean enabled )
	{
		// Acts only on a change, so the Vector never holds a name twice and removal is attempted
		// only for a name that is present.
		if (isItemTypeEnabled(t) != enabled)
		{
			String key = t.getName();
			if (enabled)
				m_enabledItemTypes.addElement(key);
			else
				m_enabledItemTypes.removeElement(key);
		}
	}

	private boolean isViewMemberTypeEnabled(
		Type t )
	{
		String key = t.getName();
		return m_enabledViewMemberTypes.contains(key);
	}

	private void setViewMemberTypeEnabled(
		Type t,
		boolean enabled )
	{
		// Same rule as setItemTypeEnabled, but kept in a separate list, so item and view-member
		// enablement are tracked independently.
		if (isViewMemberTypeEnabled(t) != enabled)
		{
			String key = t.getName();
			if (enabled)
				m_enabledViewMemberTypes.addElement(key);
			else
				m_enabledViewMemberTypes.removeElement(key);
		}
	}

	private String[] getPopulatedPropertyNames(
		Type t )
	{
		// Builds the list in order: descriptor properties, then whichever of the four fixed
		// revision and timestamp properties the type has, then extra required names. Example:
		// descriptor Name, a ModifiedTime property and required Owner give Name, ModifiedTime,
		// Owner.
		Vector propNames = new Vector();

		Property[] propArray = (Property[]) t.getProperties().toArray(new Property[0]);
		for (int i = 0; i < propArray.length; i++)
		{
			Property p = propArray[i];
			if (p.isDescriptor())
				propNames.addElement(p.getName());
		}
		// ModifiedTime is read when queuing change events and CreatedTime when timing added
		// events, so both are populated here along with the descriptors.
		if (t.getProperties().find("PathRevision") != null)
			propNames.addElement("PathRevision");
		if (t.getProperties().find("RevisionNumber") != null)
			propNames.addElement("RevisionNumber");
		if (t.getProperties().find("CreatedTime") != null)
			propNames.addElement("CreatedTime");
		if (t.getProperties().find("ModifiedTime") != null)
			propNames.addElement("ModifiedTime");

		// Add any additionally-required properties to the list of properties to be populated.
		Vector required = getRequiredPropertyNames(t);
		if (required != null)
		{
			Object[] reqNames = required.toArray();
			for (int i = 0; i < reqNames.length; i++)
			{
				String name = (String) reqNames[i];
				// Names already listed above are skipped, so a required descriptor is not listed
				// twice.
				if (!propNames.contains(name))
					propNames.addElement(name);
			}
		}

		// The result is empty only when the type has no descriptors, none of the four fixed
		// properties and no required names.
		return (String[]) propNames.toArray(new String[propNames.size()]);
	}

/** Constants */

	private static final int GROUP_MOVE_FOLDER = SortingEventQueue.newGroupNumber();
	/**
	 * Group numbers come from a static counter starting at 1, and these fields initialise in
	 * declaration order. Folder moves therefore get a lower group than item moves, and because the
	 * timed group is 0, both sort after every timed event, with folder moves first.
	 */
	private static final int GROUP_MOVE_ITEM = SortingEventQueue.newGroupNumber();

/** Members */

	private View m_view;
	/**
	 * Holds each pending task between the View callbacks and fireEvents; events outside the filter
	 * window stay here across calls.
	 */
	private final SortingEventQueue m_queue = new SortingEventQueue();

	/**
	 * The one adapter registered on the View for folder events; it is created with the first
	 * folder listener, and null means none exists.
	 */
	private FolderUpdateListener m_myFolderListener;
	/**
	 * Client folder listeners; the queued folder tasks call into this helper when they run.
	 */
	private final FolderEventHelper m_folderListeners = new FolderEventHelper();

	/**
	 * Client item helpers are keyed by type name, while the adapters in m_itemListeners are keyed
	 * by the Type object itself; setListenersEnabled casts the adapter table's keys back to Type.
	 */
	private final Hashtable m_itemHelpers = new Hashtable();
	private final Hashtable m_itemListeners = new Hashtable();

	/**
	 * Same pairing for view-member types, but here both tables are keyed by the Type object.
	 */
	private final Hashtable m_viewMemberHelpers = new Hashtable();
	private final Hashtable m_viewMemberListeners = new Hashtable();

	/**
	 * Pending added events mapped to their queue Event handles, whose times queueAllAddedEvents
	 * fills in; m_removedEvents does the same with deleted times for folder, item and view-member
	 * removals.
	 */
	private java.util.Hashtable m_addedEvents = new java.util.Hashtable();
	private java.util.Hashtable m_removedEvents = new java.util.Hashtable();

/** Methods: event management */

	/*package*/ void setEventFilterMinTime(
		long minMsec )
	{
		// Timed events at or below this bound are held back unless marked added; see
		// SortingEventQueue.fireEvents.
		m_queue.setEventFilterMinTime(minMsec);
	}

	/*package*/ long getEventFilterMinTime()
	{
		return m_queue.getEventFilterMinTime();
	}

	/*package*/ void setEventFilterMaxTime(
		long maxMsec )
	{
		// Timed events later than this bound stay queued until a later fireEvents call.
		m_queue.setEventFilterMaxTime(maxMsec);
	}

	/*package*/ long getEventFilterMaxTime()
	{
		return m_queue.getEventFilterMaxTime();
	}

	/*package*/ long getLatestEventTime()
	{
		// Pending added and removed events still carry time 0 until fireEvents fills them in, so
		// they don't raise this value; 0 means nothing timed with a positive time is queued.
		return m_queue.getLatestEventTime();
	}

/** Methods: event listening */

	/*package*/ synchronized void addFolderUpdateListener(
		FolderUpdateListener listener )
	{
		// Client listeners are stored even while listening is disabled; the adapter is created
		// once and attached to the View only when listening is enabled, otherwise
		// setListenersEnabled(true) attaches it later.
		m_folderListeners.addListener(listener, null);
		if (m_myFolderListener == null)
		{
			m_myFolderListener = new FolderUpdateListenerEx(this);
			if (m_bListenersEnabled)
				m_view.addFolderUpdateListener(m_myFolderListener);
		}
	}

	/*package*/ synchronized void removeFolderUpdateListener(
		FolderUpdateListener listener )
	{
		// When the helper reports a removal, the adapter is detached from the View and dropped, so
		// the next addFolderUpdateListener creates and attaches a fresh one.
		if (m_folderListeners.removeListener(listener, null))
		{
			// Stop our queue from receiving further folder events.
			m_view.removeFolderUpdateListener(m_myFolderListener);

			m_myFolderListener = null;
		}
	}

	/*package*/ synchronized void addItemUpdateListener(
		ItemUpdateListener listener,
		Type type )
	{
		// The helper is created on first use for this type name and handed to the adapter, so
		// later listeners added to it receive events through that same adapter.
		ItemEventHelper helper = getItemEventHelper(type, true);
		helper.addListener(listener, null);

		if (getMyItemListener(type) == null)
		{
			ItemUpdateListenerEx myListener = new ItemUpdateListenerEx(this, helper);
			setMyItemListener(type, myListener);
			if (m_bListenersEnabled)
				m_view.addItemUpdateListener(myListener, (Item.Type) type);
		}

		// Listening enables the type, so refresh also repopulates its items.
		setItemTypeEnabled(type, true);
	}

	/*package*/ synchronized void removeItemUpdateListener(
		ItemUpdateListener listener,
		Type type )
	{
		// No helper means no listener was ever added under this type name, so nothing happens.
		ItemEventHelper helper = getItemEventHelper(type, false);
		if (helper != null && helper.removeListener(listener, null))
		{
			ItemUpdateListener myListener = getMyItemListener(type);
			if (myListener != null)
			{
				m_view.removeItemUpdateListener(myListener, (Item.Type) type);
				// The adapter is removed by Type object, matching how setMyItemListener stored it;
				// the helper and the type's enabled state stay in place.
				m_itemListeners.remove(type);
			}
		}
	}

	private ItemEventHelper getItemEventHelper(
		Type t,
		boolean createIfNotExists )
	{
		// Looked up by name, so Type objects sharing a name share one helper.
		String key = t.getName();
		ItemEventHelper helper = (ItemEventHelper) m_itemHelpers.get(key);
		if (createIfNotExists && helper == null)
		{
			helper = new ItemEventHelper();
			m_itemHelpers.put(key, helper);
		}
		return helper;
	}

	private ItemUpdateListener getMyItemListener(
		Type t )
	{
		// Keyed by the Type object, unlike the helper table.
		return (ItemUpdateListener) m_itemListeners.get(t);
	}

	private void setMyItemListener(
		Type t,
		ItemUpdateListener listener )
	{
		m_itemListeners.put(t, listener);
	}

	/*package*/ synchronized void addViewMemberUpdateListener(
		ViewMemberUpdateListener listener,
		Type type )
	{
		// Helper and adapter are both keyed by the Type object; the adapter forwards into this
		// helper.
		ViewMemberEventNotifier helper = getViewMemberEventHelper(type, true);
		helper.addListener(listener, null);

		if (getMyViewMemberListener(type) == null)
		{
			ViewMemberUpdateListenerEx myListener = new ViewMemberUpdateListenerEx(this, helper);
			setMyViewMemberListener(type, myListener);
			if (m_bListenersEnabled)
				m_view.addViewMemberUpdateListener(myListener, (ViewMember.Type) type);
		}

		// Enables the view-member type so refresh reloads its cache.
		setViewMemberTypeEnabled(type, true);
	}

	/*package*/ synchronized void removeViewMemberUpdateListener(
		ViewMemberUpdateListener listener,
		Type type)
	{
		ViewMemberEventNotifier helper = getViewMemberEventHelper(type, false);
		if (helper != null && helper.removeListener(listener, null))
		{
			ViewMemberUpdateListener myListener = getMyViewMemberListener(type);
			if (myListener != null)
			{
				m_view.removeViewMemberUpdateListener(myListener, (ViewMember.Type) type);
				// Only the adapter entry is dropped; the helper and the enabled state remain.
				m_viewMemberListeners.remove(type);
			}
		}
	}

	private ViewMemberEventNotifier getViewMemberEventHelper(
		Type t,
		boolean createIfNotExists )
	{
		ViewMemberEventNotifier helper = (ViewMemberEventNotifier) m_viewMemberHelpers.get(t);
		if (createIfNotExists && helper == null)
		{
			helper = new ViewMemberEventNotifier();
			m_viewMemberHelpers.put(t, helper);
		}
		return helper;
	}

	private ViewMemberUpdateListener getMyViewMemberListener(
		Type t )
	{
		return (ViewMemberUpdateListener) m_viewMemberListeners.get(t);
	}

	private void setMyViewMemberListener(
		Type t,
		ViewMemberUpdateListener listener )
	{
		m_viewMemberListeners.put(t, listener);
	}

/** Methods: enablement */

	/*package*/ synchronized void setListenersEnabled(
		boolean enable )
	{
		// An unchanged state returns early, so the adapters are not attached twice or detached
		// twice.
		if (enable == m_bListenersEnabled)
			return;

		// Deal with the folder update listener.
		if (m_myFolderListener != null)
		{
			if (enable)
				m_view.addFolderUpdateListener(m_myFolderListener);
			else
				m_view.removeFolderUpdateListener(m_myFolderListener);
		}

		// Deal with the rest of them generically.
		Object[] types = m_itemListeners.keySet().toArray();
		// Iterates a snapshot of the keys and attaches or detaches the adapter for each item type;
		// client helpers are untouched.
		for (int i = 0; i < types.length; i++)
		{
			Type type = (Type) types[i];
			ItemUpdateListener listener = (ItemUpdateListener) m_itemListeners.get(type);
			if (enable)
				m_view.addItemUpdateListener(listener, (Item.Type) type);
			else
				m_view.removeItemUpdateListener(listener, (Item.Type) type);
		}

		types = m_viewMemberListeners.keySet().toArray();
		for (int i = 0; i < types.length; i++)
		{
			Type type = (Type) types[i];
			ViewMemberUpdateListener listener = (ViewMemberUpdateListener) m_viewMemberListeners.get(type);
			if (enable)
				m_view.addViewMemberUpdateListener(listener, (ViewMember.Type) type);
			else
				m_view.removeViewMemberUpdateListener(listener, (ViewMember.Type) type);
		}

		// Set after the loops; while false, each queue method below drops incoming events.
		m_bListenersEnabled = enable;
	}

	/*package*/ boolean getListenersEnabled()
	{
		return m_bListenersEnabled;
	}

	/**
	 * Starts true, so adapters attach as soon as the first listener of each kind is added.
	 */
	private boolean					m_bListenersEnabled = true;
	/**
	 * Names of types that refresh repopulates; names are added when a listener is registered or a
	 * property is required.
	 */
	private Vector m_enabledItemTypes = new Vector();
	private Vector m_enabledViewMemberTypes = new Vector();
	/**
	 * Maps a type name to a Vector of property names that getPopulatedPropertyNames adds to the
	 * fixed set.
	 */
	private Hashtable m_requiredPropertyNames = new Hashtable();

/** Methods: event queuing */

	private void queueFolderAdded(
		FolderUpdateEvent event )
	{
		// Events arriving while listening is disabled are discarded, not buffered.
		if (!m_bListenersEnabled)
			return;

		// Folder additions are timed by the new folder's created time at once, unlike item and
		// view-member additions, which wait for batch population.
		long time = event.getNewFolder().getCreatedTime().toJavaMsec();
		FolderAddedTask task = new FolderAddedTask(this, event);
		m_queue.addTimedEvent(time, task);
	}

	private void queueFolderMoved(
		FolderUpdateEvent event )
	{
		if (!m_bListenersEnabled)
			return;
		
		FolderMovedTask task = new FolderMovedTask(this, event);

		Folder folder = event.getNewFolder();
		// The folder is passed to getItemMovedTime as an Item; 0 means no matching path revision
		// or a configuration that is neither tip nor time-based.
		long time = getItemMovedTime(folder);
		if (time != 0)
			m_queue.addTimedEvent(time, task);
		else
		{
			// No move time found; the untimed group sorts after all timed events.
			m_queue.addUntimedEvent(GROUP_MOVE_FOLDER, task);
		}
	}

	private void queueFolderChanged(
		FolderUpdateEvent event )
	{
		if (!m_bListenersEnabled)
			return;
		
		Folder folder = event.getNewFolder();
		// Folder changes are ordered by the folder's modified time.
		long time = folder.getModifiedTime().toJavaMsec();

		FolderChangedTask task = new FolderChangedTask(this, event);
		m_queue.addTimedEvent(time, task);
	}

	private void queueFolderRemoved(
		FolderUpdateEvent event )
	{
		if (!m_bListenersEnabled)
			return;
		
		FolderRemovedTask task = new FolderRemovedTask(this, event);
		// Queued with time 0; the returned handle is kept so queueAllRemovedEvents can set the
		// deleted time before sorting.
		m_removedEvents.put(event, m_queue.addEvent(task));
	}

	private void queueItemAdded(
		ItemEventHelper listeners,
		ItemUpdateEvent event )
	{
		if (!m_bListenersEnabled)
			return;
		
		ItemAddedTask task = new ItemAddedTask(listeners, event);
		// Time 0 until queueAllAddedEvents populates CreatedTime and writes it into this handle.
		m_addedEvents.put(event, m_queue.addEvent(task));
	}

	private void queueItemMoved(
		ItemEventHelper listeners,
		ItemUpdateEvent event )
	{
		if (!m_bListenersEnabled)
			return;
		
		ItemMovedTask task = new ItemMovedTask(listeners, event);

		Item item = event.getNewItem();
		// Same timing rule as folder moves, falling back to the item-move group.
		long time = getItemMovedTime(item);
		if (time != 0)
			m_queue.addTimedEvent(time, task);
		else
		{
			// No move time found; the untimed group sorts after all timed events.
			m_queue.addUntimedEvent(GROUP_MOVE_ITEM, task);
		}
	}

	private void queueItemChanged(
		ItemEventHelper listeners,
		ItemUpdateEvent event )
	{
		if (!m_bListenersEnabled)
			return;
		
		Item item = event.getNewItem();
		// Item changes sort by the item's modified time.
		long time = item.getModifiedTime().toJavaMsec();

		ItemChangedTask task = new ItemChangedTask(event, listeners);
		m_queue.addTimedEvent(time, task);
	}

	private void queueItemRemoved(
		ItemEventHelper listeners,
		ItemUpdateEvent event )
	{
		if (!m_bListenersEnabled)
			return;
		
		ItemRemovedTask task = new ItemRemovedTask(listeners, event);
		m_removedEvents.put(event, m_queue.addEvent(task));
	}

	private void queueViewMemberAdded(
		ViewMemberEventNotifier listeners,
		ViewMemberUpdateEvent event )
	{
		if (!m_bListenersEnabled)
			return;
		
		ViewMemberAddedTask task = new ViewMemberAddedTask(listeners, event);
		// Recorded with the item additions, so one batch populates CreatedTime for both kinds.
		m_addedEvents.put(event, m_queue.addEvent(task));
	}

	private void queueViewMemberChanged(
		ViewMemberEventNotifier listeners,
		ViewMemberUpdateEvent event )
	{
		if (!m_bListenersEnabled)
			return;
		
		ViewMember item = event.getNewViewMember();
		// View-member changes sort by the member's modified time.
		long time = item.getModifiedTime().toJavaMsec();

		ViewMemberChangedTask task = new ViewMemberChangedTask(event, listeners);
		m_queue.addTimedEvent(time, task);
	}

	private void queueViewMemberRemoved(
		ViewMemberEventNotifier listeners,
		ViewMemberUpdateEvent event )
	{
		if (!m_bListenersEnabled)
			return;
		
		ViewMemberRemovedTask task = new ViewMemberRemovedTask(listeners, event);
		// Recorded with folder and item removals and timed in the same pass.
		m_removedEvents.put(event, m_queue.addEvent(task));
	}

	private long getItemMovedTime(
		Item item )
	{
		// Returns the time of the first path revision whose parent folder ID matches the item's
		// current parent, which callers use as the move time; 0 means none was found. Example:
		// revisions under folders 12 and 40, with current parent 40, return the second revision's
		// time.
		Folder parentFolder = item.getParentFolder();
		if (parentFolder != null)
		{
			ViewConfiguration config = item.getView().getConfiguration();
			// Only tip and time-based configurations are searched; any other configuration returns
			// 0, and the move is queued in its untimed group.
			if (config.isTip() || config.isTimeBased())
			{
				ViewMemberRevision[] pathRevs = item.getViewMemberRevisions();
				int itemID = parentFolder.getItemID();
				for (int i = 0; i < pathRevs.length; i++)
				{
					ViewMemberRevision rev = pathRevs[i];
					if (rev.getParentFolderItemID() == itemID)
						return rev.getTime().toJavaMsec();
				}
			}
		}
		return 0;
	}

/** Methods: event firing */

	/*package*/ void fireEvents()
	{
		// Added and removed events get their real times first; otherwise they would keep time 0,
		// sort ahead of every timed event and be held by any min filter above 0.
		queueAllAddedEvents();
		queueAllRemovedEvents();
		m_queue.fireEvents();
	}

	private void queueAllAddedEvents()
	{
		// Snapshot of pending added events; each entry is an item or view-member event, since only
		// those two queue methods write here.
		Object[] added = m_addedEvents.keySet().toArray();
		// n ends equal to added.length, because each branch fills one slot.
		ViewMember[] items = new ViewMember[added.length];
		int n = 0;
		Property op = null;
		for (int i=0;i<added.length;i++){
		if(added[i]instanceof ItemUpdateEvent){
		ItemUpdateEvent event = (ItemUpdateEvent)added[i];
			items[n++] = event.getNewItem();
			// op ends up as the CreatedTime property of the last event's type; it is null when
			// there are no events or that type lacks CreatedTime, and then no population happens.
			op = event.getNewItem().getType().getProperties().find("CreatedTime");
		} else{
		ViewMemberUpdateEvent event =(ViewMemberUpdateEvent) added[i];
		items[n++]= event.getNewViewMember();
		op= event.getNewViewMember().getType().getProperties().find("CreatedTime");
		}
		}
		
		if (op != null){
		// All new members are placed in one collection, so CreatedTime is populated with a single
		// cache call rather than once per event.
		ViewMemberCollection viewMembers = new ViewMemberCollection(items);
		viewMembers.getCache().populate(new PropertyCollection(op));
		}
		long time = 0;
		// Sets each handle's time to the created time and marks it added, which lets fireEvents
		// run it even when that time is at or below the min filter.
		for (int i=0;i<added.length;i++){
		if(added[i]instanceof ItemUpdateEvent) {
			ItemUpdateEvent event = (ItemUpdateEvent)added[i];
			time = event.getNewItem().getCreatedTime().toJavaMsec();
			((SortingEventQueue.Event)m_addedEvents.get(event)).setTime(time);
			((SortingEventQueue.Event)m_addedEvents.get(event)).setAdded();
			}else{
			ViewMemberUpdateEvent event = (ViewMemberUpdateEvent)added[i];
			time = event.getNewViewMember().getCreatedTime().toJavaMsec();
			((SortingEventQueue.Event)m_addedEvents.get(event)).setTime(time);
			((SortingEventQueue.Event)m_addedEvents.get(event)).setAdded();
			}
			}
		// The queue keeps the Event handles; only the entries handled here are dropped from this
		// lookup, so entries queued meanwhile wait for the next pass.
		for (int i = 0; i < added.length; i++)
			m_addedEvents.remove(added[i]);
		}

	
	

	private void queueAllRemovedEvents()
	{
		// For each server type, old members of that type are gathered, their caches discarded and
		// their values repopulated together, so getDeletedTime below reads repopulated values.
		Type[] types = (Type[]) m_view.getServer().getTypes().toArray(new Type[0]);
		Object[] removed = m_removedEvents.keySet().toArray();
		for (int i = 0; i < types.length; i++)
		{
			Vector toPopulate = null;
			toPopulate = new Vector();
			for (int j = 0; j < removed.length; j++)
			{
				EventObject event = (EventObject) removed[j];
				ViewMember member;
				if (event instanceof ViewMemberUpdateEvent)
					member =((ViewMemberUpdateEvent) event).getOldViewMember();
				else if (event instanceof ItemUpdateEvent)
					member = (ViewMember) ((ItemUpdateEvent) event).getOldItem();
				else
					member = (ViewMember) ((FolderUpdateEvent) event).getOldFolder();
				// Matched by type name; members whose type name is not in the server's type list
				// are not repopulated.
				if (member.getType().getName().equals(types[i].getName()))
				{
					member.getCache().discard();
					toPopulate.add(member);
				}
			}
			
			PopulateViewMembers p = new PopulateViewMembers(m_view.getServer());
			// Runs once per server type, even when toPopulate is empty.
			p.populateValues(toPopulate, null, false);
		}
					
		long time = 0;
		for (int i = 0; i < removed.length; i++)
		{
			EventObject event = (EventObject) removed[i];
			ViewMember v;
			if (event instanceof ViewMemberUpdateEvent)
				v = ((ViewMemberUpdateEvent) event).getOldViewMember();
			else if (event instanceof ItemUpdateEvent)
				v = (ViewMember) ((ItemUpdateEvent) event).getOldItem();
			else
				v = (ViewMember) ((FolderUpdateEvent) event).getOldFolder();
			// Removals are timed by the old member's deleted time and marked added, so the min
			// filter does not hold them.
			time = v.getDeletedTime().toJavaMsec();
			((SortingEventQueue.Event) m_removedEvents.get(event)).setTime(time);
			((SortingEventQueue.Event) m_removedEvents.get(event)).setAdded();
		}
		// Only snapshotted keys are dropped; removals queued during this pass wait for the next
		// one.
		for (int i = 0; i < removed.length; i++)
			m_removedEvents.remove(removed[i]);
	}

/** Listener implementations */

	private static final class FolderUpdateListenerEx
		implements FolderUpdateListener
	{
		/**
		 * Registered on the View instead of the client listeners; each callback only queues a
		 * task, so clients hear nothing until fireEvents.
		 */
		FolderUpdateListenerEx(
			RefreshEventSource source )
		{
			m_source = source;
		}

		public void folderAdded(
			FolderUpdateEvent event )
		{
			m_source.queueFolderAdded(event);
		}

		public void folderMoved(
			FolderUpdateEvent event )
		{
			m_source.queueFolderMoved(event);
		}

		public void folderChanged(
			FolderUpdateEvent event )
		{
			m_source.queueFolderChanged(event);
		}

		public void folderRemoved(
			FolderUpdateEvent event )
		{
			m_source.queueFolderRemoved(event);
		}

		private final RefreshEventSource m_source;
	}


	private static final class ItemUpdateListenerEx
		implements ItemUpdateListener
	{
		private ItemUpdateListenerEx(
			RefreshEventSource source,
			ItemEventHelper refreshListeners )
		{
			// Holds the per-type helper, so queued item tasks reach that type's listeners without
			// a lookup at fire time.
			m_listeners = refreshListeners;
			m_source = source;
		}

		public void itemAdded(
			ItemUpdateEvent event )
		{
			m_source.queueItemAdded(m_listeners, event);
		}

		public void itemMoved(
			ItemUpdateEvent event )
		{
			m_source.queueItemMoved(m_listeners, event);
		}

		public void itemChanged(
			ItemUpdateEvent event )
		{
			m_source.queueItemChanged(m_listeners, event);
		}

		public void itemRemoved(
			ItemUpdateEvent event )
		{
			m_source.queueItemRemoved(m_listeners, event);
		}

		private final ItemEventHelper m_listeners;
		private final RefreshEventSource m_source;
	}

	private static final class ViewMemberUpdateListenerEx
		implements ViewMemberUpdateListener
	{
		private ViewMemberUpdateListenerEx(
			RefreshEventSource source,
			ViewMemberEventNotifier refreshListeners )
		{
			// Same as the item adapter: the helper captured here is passed into every queued
			// view-member task.
			m_listeners = refreshListeners;
			m_source = source;
		}

		public void added(
			ViewMemberUpdateEvent event )
		{
			m_source.queueViewMemberAdded(m_listeners, event);
		}

		public void changed(
			ViewMemberUpdateEvent event )
		{
			m_source.queueViewMemberChanged(m_listeners, event);
		}

		public void removed(
			ViewMemberUpdateEvent event )
		{
			m_source.queueViewMemberRemoved(m_listeners, event);
		}

		private final ViewMemberEventNotifier m_listeners;
		private final RefreshEventSource m_source;
	}

/** Runnables */

	private static final class FolderAddedTask
		implements Runnable
	{
 		/**
 		 * Each task replays one event to the client helper when the queue runs it; the folder
 		 * tasks reach the helper through the source.
 		 */
 		private FolderAddedTask(
			RefreshEventSource source,
			FolderUpdateEvent event )
		{
			m_event = event;
			m_source = source;
		}

		public void run()
		{
			m_source.m_folderListeners.folderAdded(m_event);
		}

		private final FolderUpdateEvent m_event;
		private final RefreshEventSource m_source;
	}

	private static final class FolderMovedTask
		implements Runnable
	{
 		private FolderMovedTask(
			RefreshEventSource source,
			FolderUpdateEvent event )
		{
			m_event = event;
			m_source = source;
		}

		public void run()
		{
			m_source.m_folderListeners.folderMoved(m_event);
		}

		private final FolderUpdateEvent m_event;
		private final RefreshEventSource m_source;
	}

	private static final class FolderChangedTask
		implements Runnable
	{
 		private FolderChangedTask(
			RefreshEventSource source,
			FolderUpdateEvent event )
		{
			m_event = event;
			m_source = source;
		}

		public void run()
		{
			m_source.m_folderListeners.folderChanged(m_event);
		}

		private final FolderUpdateEvent m_event;
		private final RefreshEventSource m_source;
	}

	private static final class FolderRemovedTask
		implements Runnable
	{
 		private FolderRemovedTask(
			RefreshEventSource source,
			FolderUpdateEvent event )
		{
			m_event = event;
			m_source = source;
		}

		public void run()
		{
			m_source.m_folderListeners.folderRemoved(m_event);
		}

		private final FolderUpdateEvent m_event;
		private final RefreshEventSource m_source;
	}

	private static final class ItemAddedTask
		implements Runnable
	{
 		/**
 		 * Item and view-member tasks hold their per-type helper directly.
 		 */
 		private ItemAddedTask(
			ItemEventHelper helper,
			ItemUpdateEvent event )
		{
			m_listeners = helper;
			m_event = event;
		}

		public void run()
		{
			m_listeners.itemAdded(m_event);
		}

		private final ItemEventHelper m_listeners;
		private final ItemUpdateEvent m_event;
	}

	private static final class ItemMovedTask
		implements Runnable
	{
 		private ItemMovedTask(
			ItemEventHelper helper,
			ItemUpdateEvent event )
		{
			m_listeners = helper;
			m_event = event;
		}

		public void run()
		{
			m_listeners.itemMoved(m_event);
		}

		private final ItemEventHelper m_listeners;
		private final ItemUpdateEvent m_event;
	}

	private static final class ItemChangedTask
		implements Runnable
	{
 		private ItemChangedTask(
			ItemUpdateEvent event,
			ItemEventHelper helper )
		{
			m_event = event;
			m_listeners = helper;
		}

		public void run()
		{
			m_listeners.itemChanged(m_event);
		}

		private final ItemUpdateEvent m_event;
		private final ItemEventHelper m_listeners;
	}

	private static final class ItemRemovedTask
		implements Runnable
	{
 		private ItemRemovedTask(
			ItemEventHelper helper,
			ItemUpdateEvent event )
		{
			m_listeners = helper;
			m_event = event;
		}

		public void run()
		{
			m_listeners.itemRemoved(m_event);
		}

		private final ItemEventHelper m_listeners;
		private final ItemUpdateEvent m_event;
	}

	private static final class ViewMemberAddedTask
		implements Runnable
	{
 		private ViewMemberAddedTask(
			ViewMemberEventNotifier helper,
			ViewMemberUpdateEvent event )
		{
			m_listeners = helper;
			m_event = event;
		}

		public void run()
		{
			m_listeners.added(m_event);
		}

		private final ViewMemberEventNotifier m_listeners;
		private final ViewMemberUpdateEvent m_event;
	}

	private static final class ViewMemberChangedTask
		implements Runnable
	{
 		private ViewMemberChangedTask(
			ViewMemberUpdateEvent event,
			ViewMemberEventNotifier helper )
		{
			m_event = event;
			m_listeners = helper;
		}

		public void run()
		{
			m_listeners.changed(m_event);
		}

		private final ViewMemberUpdateEvent m_event;
		private final ViewMemberEventNotifier m_listeners;
	}

	private static final class ViewMemberRemovedTask
		implements Runnable
	{
 		private ViewMemberRemovedTask(
			ViewMemberEventNotifier helper,
			ViewMemberUpdateEvent event )
		{
			m_listeners = helper;
			m_event = event;
		}

		public void run()
		{
			m_listeners.removed(m_event);
		}

		private final ViewMemberEventNotifier m_listeners;
		private final ViewMemberUpdateEvent m_event;
	}

/** Private nested class */

	private static final class SortingEventQueue
	{
	/** Constants */

		private static final int GROUP_TIMED = 0;

	/** Construction */

		public SortingEventQueue()
		{
			// Nothing to do.
		}

	/** Accessors */

		public void setEventFilterMinTime(
			long minMsec )
		{
			// The bounds are read at each fireEvents, so changing them can release held events on
			// the next call.
			m_nMinTime = minMsec;
		}

		public long getEventFilterMinTime()
		{
			return m_nMinTime;
		}

		public void setEventFilterMaxTime(
			long maxMsec )
		{
			m_nMaxTime = maxMsec;
		}

		public long getEventFilterMaxTime()
		{
			return m_nMaxTime;
		}

		public static int newGroupNumber()
		{
			// Static counter, so group numbers are unique across all queues; starting at 1 keeps
			// them above GROUP_TIMED, which places untimed groups after all timed events.
			return m_nextGroupNumber++;
		}

	/** Queuing */

		public Event addEvent(
			Runnable handler )
		{
			if (handler == null)
				Assert.nullArgument("Runnable");

			// Timed group with time 0; callers here later set the real time and the added flag
			// through the returned handle.
			SortingEventQueue.Event event = new SortingEventQueue.Event(this, GROUP_TIMED, 0, handler);
			addEvent(event);
			return event;
		}

		public void addTimedEvent(
			long time,
			Runnable handler )
		{
			if (handler == null)
				Assert.nullArgument("Runnable");

			SortingEventQueue.Event event = new SortingEventQueue.Event(this, GROUP_TIMED, time, handler);
			addEvent(event);
		}

		public void addUntimedEvent(
			int group,
			Runnable handler )
		{
			if (handler == null)
				Assert.nullArgument("Runnable");

			// Untimed events carry time 0, so within their group they are ordered by arrival
			// number alone.
			SortingEventQueue.Event event = new SortingEventQueue.Event(this, group, 0, handler);
			addEvent(event);
		}

		long getLatestEventTime()
		{
			// Returns 0 when no timed event is queued or none has a positive time.
			long maxTime = 0;
			synchronized (m_queue)
			{
				Object[] events = m_queue.toArray();
				for (int i = 0; i < events.length; i++)
				{
					SortingEventQueue.Event event = (SortingEventQueue.Event) events[i];
					if (event.isTimed() && event.getTime() > maxTime)
						maxTime = event.getTime();
				}
			}
			return maxTime;
		}

	/** Firing */

		public void fireEvents()
		{
			// Handlers run while the queue lock is held, so an addEvent from another thread waits
			// until firing ends.
			synchronized (m_queue)
			{
				// Pre-sort the events into their order of execution.
				sortEvents();

				// Loop through all the events in the event queue.
				Vector newQueue = new Vector();
				// The bounds are read once per pass, so a change made by a handler applies from
				// the next call.
				long minTime = getEventFilterMinTime();
				long maxTime = getEventFilterMaxTime();

				Object[] events = m_queue.toArray();
				for (int i = 0; i < events.length; i++)
				{
					SortingEventQueue.Event event = (SortingEventQueue.Event) events[i];

					boolean isInFilterRange = true;
					if (event.isTimed())
					{
						long eventTime = event.getTime();
						// Example with min 300 and max 1000: time 200 is held unless marked added,
						// 500 runs, and 1200 is held. Untimed events skip this test and always
						// run.
						if ((!event.isAdded() && eventTime <= minTime)
							|| eventTime > maxTime)
						{
							isInFilterRange = false;
						}
					}

					// Held events keep their sorted order in newQueue and are sorted again with
					// later arrivals on the next call.
					if (isInFilterRange)
						event.getHandler().run();
					else
						newQueue.addElement(event);
				}

				// Reset the event queue to exclude the events we just fired.
				m_queue.removeAllElements();
				m_queue = newQueue;
			}
		}

	/** Members */

		private static int m_nextGroupNumber = 1;
		/**
		 * Defaults let every timed event through except one timed exactly at Long.MIN_VALUE that
		 * isn't marked added.
		 */
		private long m_nMinTime = Long.MIN_VALUE;
		private long m_nMaxTime = Long.MAX_VALUE;
		private Vector m_queue = new Vector();
		/**
		 * Per-queue counter that gives each Event a unique arrival number for tie-breaking.
		 */
		private int m_nextEventNumber = 0;

	/** Static nested types */

		private static final class Event
		{
			public Event(
				SortingEventQueue queue,
				int group,
				long time,
				Runnable handler )
			{
				m_group = group;
				m_time = time;
				synchronized (queue)
				{
					// Synchronizing on the queue makes concurrent constructions draw distinct
					// numbers.
					m_number = queue.m_nextEventNumber++;
				}
				m_handler = handler;
			}

			public int getGroup()
			{
				return m_group;
			}

			public long getTime()
			{
				return m_time;
			}

			public long getEventNumber()
			{
				return m_number;
			}

			public Runnable getHandler()
			{
				return m_handler;
			}

			public boolean isTimed()
			{
				return getGroup() == GROUP_TIMED;
			}

			public boolean isAdded()
			{
				// True once queueAllAddedEvents or queueAllRemovedEvents has set the real time;
				// such events bypass the min filter.
				return m_isAdded;
			}

			public void setTime(
				long time)
			{
				// Sorting reads the time only when firing, so changing it before fireEvents moves
				// the event to its new place.
				m_time = time;
			}

			public void setAdded()
			{
				m_isAdded = true;
			}

			private boolean m_isAdded = false;
			private long m_time;
			private final int m_group;
			private final long m_number;
			private final Runnable m_handler;
		}

		private void addEvent(
			Event event )
		{
			// No need to sort the events; that only needs to happen right before firing them.
			synchronized (m_queue)
			{
				m_queue.addElement(event);
			}
		}

	/** Event sorting */

		private static final class EventQueueSortable
			implements Sortable
		{
			private final SortingEventQueue queue;

			EventQueueSortable(
				SortingEventQueue queue )
			{
				this.queue = queue;
			}

			public int compare(
				Object r1,
				Object r2 )
			{
				return compareEvents((Event) r1, (Event) r2);
			}

			public Object get(
				int i )
			{
				// Reads and writes the queue Vector in place, so QuickSort reorders m_queue
				// itself.
				return queue.m_queue.elementAt(i);
			}

			public void set(
				int i,
				Object value )
			{
				queue.m_queue.setElementAt(value, i);
			}

			public int getSize()
			{
				return queue.m_queue.size();
			}
		}

		private void sortEvents()
		{
			Sortable array = new EventQueueSortable(this);
			// Sorting happens only here, under the lock fireEvents holds, just before the events
			// run.
			QuickSort.sort(array);
		}

		/**
		 * Orders by group, then time, then arrival number; arrival numbers are unique within a
		 * queue, so two different events never compare equal. Example: (group 0, time 500, #3),
		 * (group 0, time 200, #7) and (group 2, time 0, #1) sort as #7, #3, #1.
		 */
		private static int compareEvents(
			Event r1,
			Event r2 )
		{
			// Compare groups.
			int nDiff = r1.getGroup() - r2.getGroup();
			if (nDiff != 0)
				return nDiff;

			// Compare timestamps.
			int nCompare = compare(r1.getTime(), r2.getTime());
			if (nCompare != 0)
				return nCompare;

			// Compare event numbers, which are unique within a queue.
			return compare(r1.getEventNumber(), r2.getEventNumber());
		}

		private static int compare(
			long a,
			long b )
		{
			// Reduces the difference to -1, 0 or 1 so the result fits the int returned to the
			// sorter.
			long n = a - b;
			if (n > 0L)
				return 1;
			else if (n < 0L)
				return -1;
			else
				return 0;
		}
	}
}
