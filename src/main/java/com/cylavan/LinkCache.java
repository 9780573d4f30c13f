package com.cylavan;

import com.cylavan.events.LinkUpdateEvent;
import com.cylavan.events.LinkUpdateListener;
import com.cylavan.util.Assert;
import com.cylavan.util.GUID;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A cache of link relationships for a
 * {@link com.cylavan.ViewMember ViewMember} and its associated view.
 * <p>
 * All of the {@link com.cylavan.Link Link} instances returned by a single
 * cache are the exact same instances (or reflect the same underlying data). Any
 * change made to one affects them all.
 *
 * @see com.cylavan.Link
 * @see com.cylavan.ViewMember
 */
public final class LinkCache
{
	// --- Construction ---

	/**
	 * Creates a new, empty cache instance.
	 */
	public LinkCache()
	{
		// m_cache maps a Key to the Link array of one view member. A present key means the member
		// is populated, even with an empty array.
		m_cache = new Hashtable();
		m_listeners = new Vector();
	}

	// --- Populating ---

	/**
	 * Caches all links for the View and Item Type.
	 * @param view The view for which to cache all links.
	 * @param type The type of items for which to cache links.
	 */
	public void populate(View view, Item.Type type)
	{
		if (view == null)
		{
			Assert.nullArgument("View");
		}
		// -1 caches every item of the requested type in the whole view; type is checked by the
		// overload.
		populate(view.getRootFolder(), type, -1);
	}

	/**
	 * Caches all links for the folder (and its subfolders if requested) that
	 * have the specified Item Type.
	 * @param folder the folder for which to cache contained item links.
	 * @param type The type of items for which to cache links.
	 * @param recursionDepth <code>-1</code> (recursive all descendants),
	 *            <code>0</code> (no recursion -- just items that belong
	 *            directly to this folder) or the number of subfolder levels
	 *            to descend.
	 */
	public void populate(Folder folder, Item.Type type, int recursionDepth)
	{
		if (folder == null)
		{
			Assert.nullArgument("Folder");
		}
		if (type == null)
		{
			Assert.nullArgument("Type");
		}
		final ViewMemberCollection items = new ViewMemberCollection();
		gather(items, folder, type, recursionDepth);
		cache(folder.getView(), items, false);
	}

	/**
	 * Initializes the cache with link data for the specified
	 * {@link ViewMember ViewMembers}.
	 * @param members the items for which to cache links.
	 */
	public void populate(ViewMemberCollection members)
	{
		if (members == null)
		{
			Assert.nullArgument("ViewMembers");
		}
		cache(members, false);
	}

	/**
	 * Tests to see if the cache already contains link information for the
	 * specified {@link ViewMember ViewMember}.
	 * @param member the item for which to test.
	 * @return true if the links for item have been populated.
	 */
	public boolean isPopulated(ViewMember member)
	{
		if (member == null)
		{
			Assert.nullArgument("ViewMember");
		}
		final Key key = new Key(member);
		return m_cache.get(key) != null;
	}

	// --- Refreshing ---

	/**
	 * Refreshes all links for the View and Item Type.
	 * @param view The view for which to refresh all links.
	 * @param type The type of items for which to refresh links.
	 */
	public void refresh(View view, Item.Type type)
	{
		if (view == null)
		{
			Assert.nullArgument("View");
		}
		refresh(view.getRootFolder(), type, -1);
	}

	/**
	 * Refresh all links for the folder (and its subfolders if requested) that
	 * have the specified Item Type.
	 * @param folder the folder for which to refresh contained item links.
	 * @param type The type of items for which to refresh links.
	 * @param recursionDepth <code>-1</code> (recursive all descendants),
	 *            <code>0</code> (no recursion -- just items that belong
	 *            directly to this folder) or the number of subfolder levels
	 *            to descend.
	 */
	public void refresh(Folder folder, Item.Type type, int recursionDepth)
	{
		if (folder == null)
		{
			Assert.nullArgument("Folder");
		}
		if (type == null)
		{
			Assert.nullArgument("Type");
		}
		final ViewMemberCollection items = new ViewMemberCollection();
		gather(items, folder, type, recursionDepth);
		// Force re-reads every gathered item, even those already cached, and fires changed or
		// removed events for any differences.
		cache(folder.getView(), items, true);
	}

	/**
	 * Refreshes all links for the specified
	 * {@link ViewMember ViewMembers}.
	 * @param members the items for which to refresh links.
	 */
	public void refresh(ViewMemberCollection members)
	{
		if (members == null)
		{
			Assert.nullArgument("ViewMembers");
		}
		cache(members, true);
	}

	/**
	 * Refreshes all links for the specified {@link Item Item}.
	 * @param item the item for which to refresh links.
	 */
	public void refresh(Item item)
	{
		if (item == null)
		{
			Assert.nullArgument("Item");
		}
		final ViewMemberCollection list = new ViewMemberCollection();
		// A single item still goes through the collection path, so it uses a bulk request unless
		// it is disembodied.
		list.add(item, false);
		cache(list, true);
	}

	// --- Accessing ---

	/**
	 * Gets the cached links for an item. If no links for the item have been
	 * cached, they are read from the server and added to the cache.
	 * @param item the item for which to get links.
	 * @return the current links for the item.
	 */
	public Link[] getLinks(ViewMember item)
	{
		// A null item throws NullPointerException here from Key, not through Assert.
		final Key key = new Key(item);
		Link[] links = (Link[])m_cache.get(key);
		if (links == null)
		{
			// On a miss only this one item is read from the server, and caching it fires an added
			// event for each of its links.
			links = item.findLinks();
			cache(key, links);
		}
		return links;
	}

	// --- Events ---

	/**
	 * Adds a {@link LinkUpdateListener LinkUpdateListener} to the cache.
	 * LinkUpdateListeners are notified when the cache contents are inserted,
	 * changed or removed.
	 * @see LinkUpdateListener
	 * @param listener The listener to notify when cache contents are
	 *            inserted, changed or removed.
	 */
	public void addLinkUpdateListener(LinkUpdateListener listener)
	{
		// Synchronized to ensure thread-safe against
		// the internal event handling code.
		synchronized (m_listeners)
		{
			m_listeners.addElement(listener);
		}
	}

	/**
	 * Removes a {@link LinkUpdateListener LinkUpdateListener} from the cache.
	 * @see #addLinkUpdateListener(LinkUpdateListener listener)
	 * @param listener The listener to remove.
	 */
	public void removeLinkUpdateListener(LinkUpdateListener listener)
	{
		// Synchronized to ensure thread-safe against
		// the internal event handling code.
		synchronized (m_listeners)
		{
			m_listeners.removeElement(listener);
		}
	}

	// --- Private implementation ---

	private static final class Key
	{
		// --- Construction ---

		public Key(ViewMember member)
		{
			// Uses this(View,int) so it won't be out-of-sync with it.
			this(member.getView(), member.getVMID());
		}

		/**
		 * A view-level key with item ID -1. It is used only to group members by view and is never
		 * stored in m_cache.
		 */
		private Key(View view)
		{
			// Uses this(View,int) so it won't be out-of-sync with it.
			this(view, -1);
		}

		private Key(View view, int vmid)
		{
			m_viewID = view.getID();
			m_cfg = view.getConfiguration();
			m_itemID = vmid;
			final Server s = view.getServer();
			m_serverGUID = s.getRepositoryID();
		}

		private Key(Link link)
		{
			final View view = link.getView();
			final Link.Endpoint ep = link.getParentEndpoint();
			m_viewID = ep.getViewID();
			// For an endpoint in another view only the view ID is known, so the tip configuration
			// is assumed for it.
			m_cfg = m_viewID == view.getID() ? view.getConfiguration() : ViewConfiguration.createTip();
			m_itemID = ep.getVMID();
			final Server s = view.getServer();
			m_serverGUID = s.getRepositoryID();
		}

		// --- Common comparison interface ---

		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj == null || !(obj instanceof Key))
			{
				return false;
			}
			final Key other = (Key)obj;
			return m_itemID == other.m_itemID && m_viewID == other.m_viewID && isEqualTo(m_cfg, other.m_cfg)
					&& m_serverGUID.equals(other.m_serverGUID);
		}

		public int hashCode()
		{
			// Example: item 5 in view 2 starts as 5 * 37 + 2 = 187 before the configuration and
			// repository hashes are mixed in; int overflow just wraps.
			int result = m_itemID;
			result = result * 37 + m_viewID;
			result = result * 37 + m_cfg.hashCode();
			result = result * 37 + m_serverGUID.hashCode();
			return result;
		}

		private boolean isEqualTo(ViewConfiguration a, ViewConfiguration b)
		{
			if (a != null)
			{
				return a.equals(b);
			}
			if (b != null)
			{
				return b.equals(a);
			}
			return false;
		}

		// --- State ---

		private final int m_viewID;

		private final ViewConfiguration m_cfg;

		private final int m_itemID; // -1 for view

		private final GUID m_serverGUID;
	}

	// --- Populate Implementation ---

	private void gather(ViewMemberCollection items, Folder folder, Item.Type type, int recursionDepth)
	{
		items.addAll(folder.getItems(type), false);
		// -1 never reaches 0 and so descends through all subfolders. A positive depth counts down
		// per level, so 1 gathers this folder and its direct subfolders. Any other negative value
		// behaves like -1.
		if (recursionDepth != 0)
		{
			if (recursionDepth > 0)
			{
				--recursionDepth;
			}
			final Folder[] subfolders = folder.getSubFolders();
			for (int i = 0; i < subfolders.length; ++i)
			{
				gather(items, subfolders[i], type, recursionDepth);
			}
		}
	}

	private void cache(ViewMemberCollection items, boolean force)
	{
		final int c = items.size();
		// Also guards getAt(0) below against an empty collection.
		if (c <= 0)
		{
			return;
		}

		// First test to see if the ViewMembers list consists entirely
		// of ViewMembers belonging to the same View instance, so the
		// entire collection can be cached in a single bulk operation.

		View singleView = items.getAt(0).getView();
		for (int i = 0; i < c; ++i)
		{
			// need to resort to individual caching if any are disembodied
			// since the view approach is used by CmdBulkGetLinks and it
			// requires real ViewMembers.
			final ViewMember vm = items.getAt(i);
			// View instances are compared by reference. A single disembodied member sends the
			// whole collection down the grouping path.
			if (vm.isDisembodied() || singleView != vm.getView())
			{
				singleView = null;
				break;
			}
		}

		if (singleView != null)
		{
			cache(singleView, items, force);
			return;
		}

		// Organize the collection into multiple sub-collections
		// by what view each belongs to; disembodied members are
		// cached individually.

		final Hashtable byView = new Hashtable();
		final ViewMemberCollection dbItems = new ViewMemberCollection();
		for (int i = 0; i < c; ++i)
		{
			final ViewMember vm = items.getAt(i);
			if (vm.isDisembodied())
			{
				dbItems.add(vm, false);
			}
			else
			{
				// Grouping uses view ID, configuration and repository rather than the View
				// instance. Separate View objects for the same view therefore share one bulk
				// request, which runs against the first member's View.
				final Key key = new Key(vm.getView());
				ViewMemberCollection sub = (ViewMemberCollection)byView.get(key);
				if (sub == null)
				{
					byView.put(key, sub = new ViewMemberCollection());
				}
				sub.add(vm, false);
			}
		}

		final Object[] keys = byView.keySet().toArray();
		for (int i = 0; i < keys.length; ++i)
		{
			final ViewMemberCollection sub = (ViewMemberCollection)byView.get(keys[i]);
			// Groups are created on first add, so this is never empty.
			if (sub.size() > 0)
			{
				cache(sub.getAt(0).getView(), sub, force);
			}
		}

		// Disembodied members are read one by one with findLinks, one server call each, and are
		// re-read even when force is false.
		individualCache(dbItems);
	}

	private void cache(View view, ViewMemberCollection items, boolean force)
	{
		if (!force)
		{
			// Without force, members that already have an entry are dropped, so only uncached
			// members go to the server.
			items = getUncachedItems(items);
		}
		if (items.size() > 0)
		{
			// Parent folder IDs are loaded in one batch before the links request is sent.
			populateParentFolders(items);
			bulkCache(view, items);
		}
	}

	private ViewMemberCollection getUncachedItems(ViewMemberCollection items)
	{
		final ViewMemberCollection list = new ViewMemberCollection();
		for (int i = 0, c = items.size(); i < c; ++i)
		{
			final ViewMember item = items.getAt(i);
			if (!isPopulated(item))
			{
				list.add(item, false);
			}
		}
		return list;
	}

	private void populateParentFolders(ViewMemberCollection items)
	{
		TypedResource.Type.IDProperty idp = null;
		final Hashtable uncached = new Hashtable();
		for (int i = 0, c = items.size(); i < c; ++i)
		{
			final ViewMember vm = items.getAt(i);
			if (!(vm instanceof Item) || vm.isDisembodied())
			{
				continue;
			}
			final Folder folder = ((Item)vm).getParentFolder();
			if (folder == null)
			{
				continue;
			}
			if (idp == null)
			{
				// The ID property is taken from the first folder checked and used for all of them.
				idp = folder.getProperties().ID;
			}
			if (!folder.isCachedProperty(idp))
			{
				// Folders are deduplicated by instance, so a folder shared by many items is loaded
				// once. Distinct instances of the same folder are each loaded.
				uncached.put(new IdentityKey(folder), folder);
			}
		}
		if (!uncached.isEmpty())
		{
			final ViewMemberCollection list = new ViewMemberCollection();
			final Object[] keys = uncached.keySet().toArray();
			for (int i = 0; i < keys.length; ++i)
			{
				list.add((Folder)uncached.get(keys[i]), false);
			}
			final PropertyCollection props = new PropertyCollection(idp);
			list.getCache().populate(props);
		}
	}

	private static final class IdentityKey
	{
		public IdentityKey(Folder f)
		{
			m_folder = f;
		}

		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj instanceof IdentityKey)
			{
				return m_folder == ((IdentityKey)obj).m_folder;
			}
			return false;
		}

		// --- Implementation ---

		public int hashCode()
		{
			// Identity hashing matches the reference comparison in equals.
			return System.identityHashCode(m_folder);
		}

		public final Folder m_folder;
	}

	private void bulkCache(View view, ViewMemberCollection items)
	{
		final Server server = view.getServer();
		final CmdBulkGetLinks cmd = new CmdBulkGetLinks(items);
		// One round trip reads links for every member of the collection.
		cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(view).getID(), server
				.getComponentID(ServerComponentInfo.PROJECT));

		for (int i = 0, c = items.size(); i < c; ++i)
		{
			final ViewMember item = items.getAt(i);
			final Link[] links = cmd.getLinks(item);
			// Every member sent in the bulk request is expected to have a result; a missing one is
			// an internal error rather than being skipped.
			if (links == null)
			{
				Assert.internalError("LinkCache.bulkCache(), ItemID=" + item.getVMID());
			}
			cache(item, links);
		}
	}

	private void individualCache(ViewMemberCollection items)
	{
		for (int i = 0, c = items.size(); i < c; ++i)
		{
			final ViewMember item = items.getAt(i);
			final Link[] links = item.findLinks();
			cache(item, links);
		}
	}

	private void cache(ViewMember item, Link[] links)
	{
		final Key key = new Key(item);
		cache(key, links);
	}

	/*
	 * Copies the array of Links into the cache, reusing the cached instances
	 * for links that already exist and firing added, changed and removed
	 * events as appropriate.
	 */
	private void cache(Key key, Link[] links)
	{
		// Collect the currently cached links by link ID. Anything left over
		// after matching against the new array no longer exists, hence
		// excessHash.
		final Hashtable excessHash = new Hashtable();
		{
			final Link[] existingLinks = (Link[])m_cache.get(key);
			if (existingLinks != null)
			{
				for (int i = 0; i < existingLinks.length; ++i)
				{
					final Link existingLink = existingLinks[i];
					excessHash.put(new Integer(existingLink.getID()), existingLink);
				}
			}
		}

		// Matched entries in links are replaced by the cached instances. This same array, not a
		// copy, is then stored as the cache entry. So callers of getLinks receive the cache's own
		// array, and every Link for one ID stays a single object.
		for (int i = 0; i < links.length; ++i)
		{
			final Link updateLink = links[i];
			final Integer key2 = new Integer(updateLink.getID());
			final Link cachedLink = (Link)excessHash.get(key2);
			if (cachedLink == null)
			{
				updateLink.setCache(this);
				triggerAddedEvent(updateLink);
			}
			else
			{
				// Identity change is required so the cache always reflects the
				// same instance for the given ID. An existing instance is
				// overwritten with the new contents if they are different (so
				// the event fires).
				links[i] = cachedLink;

				if (!updateLink.isEqualTo(cachedLink))
				{
					// The copy is taken before copyInto overwrites the shared instance, so the
					// event can report the old contents.
					final Link oldCopy = cachedLink.copy();
					updateLink.copyInto(cachedLink);
					triggerChangedEvent(oldCopy, cachedLink);
				}
				// Once the ID is removed, a second link with the same ID later in links finds no
				// match and is treated as new, firing an added event.
				excessHash.remove(key2);
			}
		}

		// Go through and notify for the extra (old, now missing) items.
		final Object[] keys = excessHash.keySet().toArray();
		// All added, changed and removed events fire before the new array is stored. A listener
		// that reads the cache during them still sees the previous array for this key.
		for (int i = 0; i < keys.length; ++i)
		{
			final Link link = (Link)excessHash.get(keys[i]);
			link.setCache(null);
			triggerRemovedEvent(link);
		}

		// Now, put the output array in the cached items
		m_cache.put(key, links);
	}

	private static final class CmdBulkGetLinks extends ViewMember.CmdGetLinks
	{
		public CmdBulkGetLinks(ViewMemberCollection list)
		{
			// The bulk command has no single member. getLinks() without an argument is
			// unsupported, and results are read per member.
			super(null);
			m_list = list;
			m_links = new Link[m_list.size()][];
		}

		public boolean isBulkCommand()
		{
			return true;
		}

		public Link[] getLinks()
		{
			throw new UnsupportedOperationException();
		}

		public Link[] getLinks(ViewMember member)
		{
			if (m_links == null)
			{
				return null;
			}

			final int size = m_list.size();
			// Members are matched by reference using a cursor. Asking for members in list order
			// costs one comparison each, and any other member restarts a scan from index 0.
			// Example: with list [a, b, c], asking for c first scans to index 2 and leaves the
			// cursor at 3, so a following request for a scans again.
			if (m_iNext < 0 || m_iNext >= size || member != m_list.getAt(m_iNext))
			{
				m_iNext = 0;
				while (m_iNext < size)
				{
					if (member == m_list.getAt(m_iNext))
					{
						return m_links[m_iNext++];
					}
					++m_iNext;
				}
				return null;
			}
			return m_links[m_iNext++];
		}

		public void push(Command cmd) throws IOException
		{
			final int c = m_list.size();
			// The reply is read back in this same order in pop, so m_list must not change between
			// push and pop.
			cmd.writeInt(c);
			for (int i = 0; i < c; ++i)
			{
				pushImpl(cmd, m_list.getAt(i));
			}
		}

		public void pop(Command cmd) throws IOException
		{
			final int c = m_list.size();
			for (int i = 0; i < c; ++i)
			{
				m_links[i] = popImpl(cmd, m_list.getAt(i));
			}
		}

		// --- State ---

		private final ViewMemberCollection m_list;

		private final Link[][] m_links;

		private int m_iNext = 0;
	}

	// --- Events implementation ---

	private void triggerAddedEvent(Link link)
	{
		// Synchronized to ensure thread-safe against
		// adding/removing listeners from within listeners
		synchronized (m_listeners)
		{
			// make a local copy of the listeners and then loop
			// through them in a thread safe way.
			if (m_listeners.size() > 0)
			{
				// Added events carry no old link; removed events carry no new one.
				final LinkUpdateEvent ev = new LinkUpdateEvent(null, link);
				final Object[] array = m_listeners.toArray();
				for (int i = 0; i < array.length; ++i)
				{
					final LinkUpdateListener listener = (LinkUpdateListener)array[i];
					try
					{
						// A failing listener is reported by onException, and the remaining
						// listeners are still notified.
						listener.linkAdded(ev);
					}
					catch (Exception ex)
					{
						onException(ev, ex);
					}
				}
			}
		}
	}

	private void triggerChangedEvent(Link oldLink, Link newLink)
	{
		// Synchronized to ensure thread-safe against
		// adding/removing listeners from within listeners
		synchronized (m_listeners)
		{
			// make a local copy of the listeners and then loop
			// through them in a thread safe way.
			if (m_listeners.size() > 0)
			{
				final LinkUpdateEvent ev = new LinkUpdateEvent(oldLink, newLink);
				final Object[] array = m_listeners.toArray();
				for (int i = 0; i < array.length; ++i)
				{
					final LinkUpdateListener listener = (LinkUpdateListener)array[i];
					try
					{
						listener.linkChanged(ev);
					}
					catch (Exception ex)
					{
						onException(ev, ex);
					}
				}
			}
		}
	}

	private void triggerRemovedEvent(Link link)
	{
		// Synchronized to ensure thread-safe against
		// adding/removing listeners from within listeners
		synchronized (m_listeners)
		{
			// make a local copy of the listeners and then loop
			// through them in a thread safe way.
			if (m_listeners.size() > 0)
			{
				final LinkUpdateEvent ev = new LinkUpdateEvent(link, null);
				final Object[] array = m_listeners.toArray();
				for (int i = 0; i < array.length; ++i)
				{
					final LinkUpdateListener listener = (LinkUpdateListener)array[i];
					try
					{
						listener.linkRemoved(ev);
					}
					catch (Exception ex)
					{
						onException(ev, ex);
					}
				}
			}
		}
	}

	private void onException(LinkUpdateEvent ev, Exception ex)
	{
		System.out.println(Res.getString("UNCAUGHT_EXCEPTION_IN_EVENT_HANDLER"));
		System.out.println(ex.getMessage());
		ex.printStackTrace();
	}

	// --- Artifact Cache synchronization ---

	protected void notifyLinksAdded(Link[] links)
	{
		for (int i = 0; i < links.length; ++i)
		{
			notifyLinkAdded(links[i]);
		}
	}

	protected void notifyLinkAdded(Link link)
	{
		// Each end of a link has its own cache entry, so the link and its inverse are applied
		// separately, each under its own parent's key.
		linkAddedImpl(link);
		linkAddedImpl(link.inverse());
	}

	private void linkAddedImpl(Link link)
	{
		if (link.getID() == -1)
		{
			Assert.internalError("LinkCache.linkAddedImpl(), ID=-1");
		}
		final Key key = getKeyForLink(link);
		Link[] links = (Link[])m_cache.get(key);
		// Links aren't cached until actually read, so if nothing has been
		// cached for this key there is nothing to update and no event fires.
		if (links == null)
		{
			return;
		}
		// A link that is already in the cache is an internal error.
		for (int i = 0; i < links.length; ++i)
		{
			if (link.getID() == links[i].getID())
			{
				Assert.internalError("LinkCache.linkAddedImpl(), ID=" + link.getID());
			}
		}
		link.setCache(this);
		// A new, longer array replaces the entry instead of the old one being modified, so arrays
		// already handed out by getLinks keep their old length and contents.
		Link[] newLinks = new Link[links.length + 1];
		System.arraycopy(links, 0, newLinks, 0, links.length);
		newLinks[links.length] = link;
		m_cache.put(key, newLinks);
		triggerAddedEvent(link);
	}

	void notifyLinkChanged(Link oldLink, Link newLink)
	{
		if (oldLink == null)
		{
			Assert.internalError("LinkCache.notifyLinkChanged(), oldlink=null");
		}
		if (newLink == null)
		{
			Assert.internalError("LinkCache.notifyLinkChanged(), newlink=null");
		}
		// Equal links change nothing, and neither direction fires an event.
		if (!newLink.isEqualTo(oldLink))
		{
			linkChangedImpl(oldLink, newLink);
			linkChangedImpl(oldLink.inverse(), newLink.inverse());
		}
	}

	private void linkChangedImpl(Link oldLink, Link newLink)
	{
		if (oldLink.getID() != newLink.getID())
		{
			Assert.internalError("LinkCache.linkChangedImpl(), oldID=" + oldLink.getID() + "; newID=" + newLink.getID());
		}
		if (newLink.getID() == -1)
		{
			Assert.internalError("LinkCache.linkChangedImpl(), ID=-1");
		}
		final Key key = getKeyForLink(oldLink);
		final Link[] links = (Link[])m_cache.get(key);
		// Links aren't cached until actually read, so if nothing has been
		// cached for this key there is nothing to update and no event fires.
		if (links == null)
		{
			return;
		}
		for (int i = 0; i < links.length; ++i)
		{
			if (oldLink.getID() == links[i].getID())
			{
				// The new contents are copied into the cached instance so that it keeps its
				// identity. The event reports the caller's oldLink as the previous state.
				newLink.copyInto(links[i]);
				triggerChangedEvent(oldLink, links[i]);
				break;
			}
		}
		// A link missing from the cache is ignored -- see comment above.
	}

	void notifyLinkRemoved(Link link)
	{
		linkRemovedImpl(link);
		linkRemovedImpl(link.inverse());
	}

	private void linkRemovedImpl(Link link)
	{
		if (link.getID() == -1)
		{
			Assert.internalError("LinkCache.linkRemovedImpl(), ID=-1");
		}
		final Key key = getKeyForLink(link);
		final Link[] links = (Link[])m_cache.get(key);
		// Links aren't cached until actually read, so if nothing has been
		// cached for this key there is nothing to update and no event fires.
		if (links == null)
		{
			return;
		}
		for (int i = 0; i < links.length; ++i)
		{
			if (link.getID() == links[i].getID())
			{
				// Example: removing index 1 from three links copies index 0, then copies index 2
				// into position 1, leaving two. Only the first link with a matching ID is removed.
				final Link[] newLinks = new Link[links.length - 1];
				System.arraycopy(links, 0, newLinks, 0, i);
				System.arraycopy(links, i + 1, newLinks, i, newLinks.length - i);
				m_cache.put(key, newLinks);
				triggerRemovedEvent(link);
				break;
			}
		}
		// A link missing from the cache is ignored -- see comment above.
	}

	private Key getKeyForLink(Link link)
	{
		final ViewMember parent = link.getParentForCreate();
		// Without a parent for create, the key comes from the link's parent endpoint.
		return parent != null ? new Key(parent) : new Key(link);
	}

	// --- State ---

	private Hashtable m_cache;

	private Vector m_listeners;
}
