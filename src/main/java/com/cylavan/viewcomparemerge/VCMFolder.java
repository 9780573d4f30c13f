/*
 * Builds and maintains one folder of a merge-preview view by mirroring a folder from a compare
 * session's view, which it keeps in m_target. Each constructor copies the target through the
 * session, assigns a VMID, registers the pair with MergePreview.map and then eagerly builds a
 * VCMFolder for every target subfolder. Item lists are produced on demand: getItems first adds
 * unchanged target items through addUnchangedItems and addChild, then reads the session's
 * collection for this folder and filters it in getUnchangedActiveItems. addChild, removeItem, swap
 * and discardItems keep m_itemsMap and the MergePreview mapping in step. Property values reach
 * preview items by populating their compare-view peers and copying the values over in
 * updatePreviewItem.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.Audit;
import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.Property;
import com.cylavan.PropertyCollection;
import com.cylavan.RecycleBin;
import com.cylavan.Server;
import com.cylavan.Task;
import com.cylavan.View;
import com.cylavan.ViewMemberCollection;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.FileUtils;
import com.cylavan.util.Platform;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;
import java.util.WeakHashMap;

public final class VCMFolder extends Folder
{
	/**
	 * Compare-view folder mirrored by this preview folder; the three-argument constructor leaves
	 * it null, while getPathFragment, isPopulated, addSubFolders and the counting and item methods
	 * read it.
	 */
	private Folder m_target;

	/**
	 * Maps compare-view items (keys) to the preview item made for them in this folder; keys are
	 * weak, so an entry goes away once its key item is no longer strongly referenced. addChild
	 * fills it for non-folder children only.
	 */
	private WeakHashMap m_itemsMap;

	/**
	 * Type name to PreviewState for this folder alone, filled by other package code; null means
	 * nothing was recorded here, and getChangeState then relies only on the subfolders.
	 */
	Hashtable m_typeChanges;

	/**
	 * Flag passed to session.copyItem and copyFrom so that copies are made without populating
	 * their contents.
	 */
	static final int COPY_NO_POPULATE = 1;

	/**
	 * Fixed set of four states; a lower int marks a more significant state, and getChangeState
	 * keeps the minimum, so conflicts outrank changes, which outrank merely compared items.
	 */
	public static final class PreviewState
	{
		private int m_previewState = -1;

		/**
		 * Package-private, so outside code is limited to the four shared constants.
		 */
		PreviewState(int previewState)
		{
			m_previewState = previewState;
		}

		public static final PreviewState HAS_CONFLICTS = new PreviewState(0);
		public static final PreviewState HAS_CHANGES = new PreviewState(1);
		public static final PreviewState HAS_COMPARED_ITEMS = new PreviewState(2);
		public static final PreviewState HAS_NO_COMPARED_ITEMS = new PreviewState(3);
		public static final PreviewState[] ALL =
		{
			HAS_CONFLICTS,
			HAS_CHANGES,
			HAS_COMPARED_ITEMS, HAS_NO_COMPARED_ITEMS
		};

		/**
		 * Looks up a resource string on each call; a state outside 0 to 3, possible only through
		 * the package-private constructor, throws IllegalStateException.
		 */
		public String getName()
		{
			switch (m_previewState)
			{
				case 0:
					return Res.getString("HASCONFLICTS");
				
				case 1:
					return Res.getString("HASCHANGES");
				
				case 2:
					return Res.getString("HASCOMPAREDITEMS");
				
				case 3:
					return Res.getString("HASNOCOMPAREDITEMS");
				
				default:
					throw new IllegalStateException();
			}
		}

		public String toString()
		{
			return getName();
		}

		/**
		 * Equality goes by the int value, yet getPreviewState and getChangeState compare states
		 * with ==, so they depend on the shared constants being used.
		 */
		public boolean equals(Object obj)
		{
			if (this == obj)
			{
				return true;
			}
			if (obj instanceof PreviewState)
			{
				return ((PreviewState) obj).toInt() == this.toInt();
			}
			return false;
		}

		public int hashCode()
		{
			return m_previewState;
		}

		public int toInt()
		{
			return m_previewState;
		}
	}

	/**
	 * Root form: the parent is cleared and the VMID is the target's own ID. The view is set first
	 * because the session is reached through it, and the folder is mapped before addSubFolders so
	 * that the whole subtree is registered in the same pass.
	 */
	protected VCMFolder(Server server, Folder target, View view)
	{
		super(server);

		this.setView(view);
		m_itemsMap = new WeakHashMap();

		this.m_target = target;
		this.copyFrom((Folder) ((MergePreview) view).getSession().copyItem(m_target, COPY_NO_POPULATE), COPY_NO_POPULATE);
		this.setParentFolder(null);
		setVMID(m_target.getID());
		// Fresh per-folder item collections, so nothing is shared with the copied target.
		m_itemCollections = new Hashtable<>();
		((MergePreview)view).map(this, target);
		this.setAlternatePathFragment(null);
		addSubFolders();
	}

	/**
	 * Child form, called from addSubFolders and addChild; vmidInternal is normally the target
	 * child's ID.
	 */
	VCMFolder(VCMFolder vcmFolderParent, Folder target, View view, int vmidInternal)
	{
		super(vcmFolderParent);
		this.setView(view);
		m_itemsMap = new WeakHashMap();

		this.m_target = target;
		this.copyFrom((Folder) ((MergePreview) view).getSession().copyItem(m_target, COPY_NO_POPULATE), COPY_NO_POPULATE);
		this.setParentFolder(vcmFolderParent);
		m_itemCollections = new Hashtable<>();
		// When the session compares two different views and the target lies in the source compare
		// view, the passed ID is replaced: a new target keeps its own VMID, and otherwise the
		// session hands out a fresh preview VMID.
		if (((MergePreview)getView()).getSession().getSourceView() != ((MergePreview)getView()).getSession().getTargetView() && target.getView() == ((MergePreview)getView()).getSession().getSourceViewForCompare())
		{
			if (target.isNew())
				vmidInternal = target.getVMID();
			else
				vmidInternal = ((MergePreview)getView()).getSession().getNextVMIDForPreview();
		}
		setVMID(vmidInternal);
		((MergePreview)view).map(this, target);
		this.setAlternatePathFragment(null);
		addSubFolders();
	}

	/**
	 * Builds a bare folder with no target, no view mapping and no subfolders; only m_itemsMap is
	 * set up.
	 */
	VCMFolder(Folder source, String fieldBaseName, String alternatePath)
	{
		super(source, fieldBaseName, alternatePath);
		this.m_target = null;
		m_itemsMap = new WeakHashMap();
	}

	/**
	 * Returns the filtered item list (expandDifferences true) as a collection that the session
	 * marks read-only.
	 */
	public ViewMemberCollection getItems(Item.Type type)
	{
		ViewMemberCollection vmc = new ViewMemberCollection(getItems(type, true));
		((MergePreview) getView()).getSession().setReadOnly(vmc, true);
		return vmc;
	}

	/**
	 * Rebases an absolute fragment that equals the target's under the session's preview root,
	 * keeping everything from the first path delimiter on. For example, with "\" as the delimiter,
	 * "C:\work\src" gives the tail "\work\src", and the result is the preview root followed by
	 * that tail. Any other fragment is returned as is.
	 */
	public String getPathFragment()
	{
		String path = super.getPathFragment();
		if (FileUtils.isAbsolute(path) && path.equals(m_target.getPathFragment()))
		{
			MergePreview mv = (MergePreview) getView();
			String pathTail = path.substring(path.indexOf(Platform.getFilePathDelimiter()));
			return new File(mv.getSession().getPreviewRoot().getAbsolutePath(), pathTail).getAbsolutePath();
		}

		return path;
	}

	/**
	 * Calls findItem(type, -1) on both compare views before any items are read, as refreshItems
	 * and countItems also do. Folder types come straight from the inherited subfolders; for other
	 * types, a folder that is not new first gets its unchanged target items added as children.
	 */
	protected Item[] getItems(Item.Type type, boolean expandDifferences)
	{
		Session session = ((MergePreview) getView()).getSession();
		View sourceViewForCompare = session.getSourceViewForCompare();
		sourceViewForCompare.findItem(type, -1);
		View targetViewForCompare = session.getTargetViewForCompare();
		targetViewForCompare.findItem(type, -1);
		((MergePreview) getView()).addTypeToItemIDMap(type);
		Item[] items = null;
		String typeName = type.getName();

		if (type instanceof Folder.Type)
		{
			items = super.getSubFolders();
			return getUnchangedActiveItems(items, type, expandDifferences);
		}
		else
		{
			verifyNotDisembodied();

			if (!isNew())
			{
				addUnchangedItems(type);
			}

			items = ((MergePreview) getView()).getSession().getItemCollection(this, typeName);

			return getUnchangedActiveItems(items, type, expandDifferences);
		}
	}

	/**
	 * Returns the input untouched when expandDifferences is false, which traverseChildren relies
	 * on to see every item. Otherwise it keeps a filtered subset, in the original order.
	 */
	private Item[] getUnchangedActiveItems(Item[] items, com.cylavan.Type type, boolean expandDifferences)
	{
		Property delUserProperty = null;
		if (type.getProperties().find("ItemDeletedUserID") != null)
			delUserProperty = type.getProperties().find("ItemDeletedUserID");
		Property delTimeProperty = null;
		if (type.getProperties().find("ItemDeletedTime") != null)
			delTimeProperty = type.getProperties().find("ItemDeletedTime");
		if (expandDifferences)
		{
			Vector v = new Vector();
			// One-view compare: items unknown to the session or already deleted get the deletion
			// user and time fetched in one batch before isDeleted and getDeletedTime are read
			// below.
			if (((MergePreview) getView()).isOneViewCompare())
			{
				ViewMemberCollection vmc = new ViewMemberCollection();
				for (int i = 0; i < items.length; i++)
				{
					if (((MergePreview) getView()).getSession().checkUnknown(items[i]) || items[i].isDeleted())
					{
						vmc.add(items[i]);
					}
				}
				Vector vecProps = new Vector();
				if (delUserProperty != null)
					vecProps.add(delUserProperty);
				if (delTimeProperty != null)
					vecProps.add(delTimeProperty);
				vmc.getCache().populate(new PropertyCollection((Property[]) vecProps.toArray(new Property[vecProps.size()])));

				// An item deleted before the configuration time is dropped; one deleted at or
				// after it is kept, as is every item that is not deleted.
				DateTime configDate = ((MergePreview) getView()).getConfigurationTimeEx();
				for (int i = 0; i < items.length; i++)
					if (items[i].isDeleted() && items[i].getDeletedTime().isBefore(configDate))
					{
						// skip items deleted before the configuration time
					}
					else
						v.add(items[i]);
			}
			else
			//two views compare, remove deleted items without differences
			{
				// cache the deleting user for items not known to the session
				if (delUserProperty != null)
				{
					// Batches the deleting-user lookup only for unknown items whose cache was
					// discarded or lacks that property, so values already cached are not fetched
					// again.
					ViewMemberCollection vmc = new ViewMemberCollection();
					for (int i = 0; i < items.length; i++)
					{
						if (((MergePreview) getView()).getSession().checkUnknown(items[i])
										&& (items[i].getCache().isDiscarded() || !items[i].isCachedProperty(delUserProperty)))
						{
							vmc.add(items[i]);
						}
					}
					vmc.getCache().populate(new PropertyCollection(delUserProperty));
				}

				// Two-view compare keeps an item when the session holds differences for it or when
				// it is not deleted; deleted items without differences are dropped.
				for (int i = 0; i < items.length; i++)
				{
					if (((MergePreview) getView()).getSession().getDifferencesForMergedItem(items[i]) != null
									|| (expandDifferences && !items[i].isDeleted()))
					{
						v.add(items[i]);
					}
				}
			}

			items = ScopeHelper.toArray(v);
		}

		return items;
	}

	/**
	 * The public subfolder list is always the filtered one.
	 */
	public Folder[] getSubFolders()
	{
		return getSubFolders(true);
	}

	private Folder[] getSubFolders(boolean expandDifferences)
	{
		Folder[] folders = super.getSubFolders();
		Item[] items = getUnchangedActiveItems(folders, getType(), expandDifferences);
		Folder[] ret;
		// Equal lengths mean nothing was filtered out, so the inherited array is returned without
		// copying; otherwise each kept item is cast back to Folder, which holds because the input
		// contained only folders.
		if (folders.length == items.length)
			ret = folders;
		else
		{
			ret = new Folder[items.length];
			for (int i = 0; i < items.length; i++)
				ret[i] = (Folder) items[i];
		}
		return ret;
	}

	/**
	 * A new folder has no compare-view counterpart, so it always reports unpopulated; otherwise
	 * the target's state decides.
	 */
	public boolean isPopulated(Item.Type type)
	{
		if (isNew())
			return false;
		return m_target.isPopulated(type);
	}

	/**
	 * Populating a preview folder means refreshing it, so both overloads end in refreshItems.
	 */
	public void populate(Item.Type type, PropertyCollection props, int depth)
	{
		refreshItems(type, props, depth);
	}

	public void populate(Item.Type type, int depth)
	{
		populate(type, null, depth);
	}

	/**
	 * A null props means every property of the type is checked.
	 */
	public boolean isRefreshItemsRequired(Item.Type type, PropertyCollection props, int depth)
	{
		View sourceViewForCompare = ((MergePreview) getView()).getSession().getSourceViewForCompare();
		sourceViewForCompare.findItem(type, -1);
		View targetViewForCompare = ((MergePreview) getView()).getSession().getTargetViewForCompare();
		targetViewForCompare.findItem(type, -1);
		return isRefreshRequired(type, props == null ? type.getProperties().toArray() : props.toArray(), depth);
	}

	/**
	 * Collects the preview items (originalVMC) and their compare-view peers (vmc) to the given
	 * depth, populates the peers with the requested properties plus deletion time and user, copies
	 * the values into the preview items, and then discards the peer caches that held nothing
	 * before the call. It returns early when every preview item already caches every requested
	 * property.
	 */
	public void refreshItems(Item.Type type, PropertyCollection props, int depth)
	{
		View sourceViewForCompare = ((MergePreview) getView()).getSession().getSourceViewForCompare();
		sourceViewForCompare.findItem(type, -1);
		View targetViewForCompare = ((MergePreview) getView()).getSession().getTargetViewForCompare();
		targetViewForCompare.findItem(type, -1);
		Object[] propArray;
		Object[] items;
		if (null == props)
			props = type.getProperties();
		propArray = props.toArray();
		if (!isRefreshRequired(type, propArray, depth))
			return;
		ViewMemberCollection originalVMC = new ViewMemberCollection();
		if (getType().equals(type))
			originalVMC.add(this);
		traverseChildren(this, originalVMC, type, depth, true);
		ViewMemberCollection vmc = new ViewMemberCollection();
		if (getType().equals(type))
			vmc.add(m_target);
		traverseChildren(this, vmc, type, depth, false);
		items = vmc.toArray();
		int j;
		// Records hasCachedProperties per peer before populating; only the peers for which this
		// was false get their cache discarded at the end.
		Hashtable cacheDiscarded = new Hashtable();
		for (j = 0; j < items.length; j++)
			cacheDiscarded.put(items[j], new Boolean(((Item) items[j]).hasCachedProperties()));
		Vector v = new Vector();
		for (j = 0; j < propArray.length; j++)
			v.add(propArray[j]);
		if (null != type.getProperties().find("ItemDeletedTime"))
			v.add(type.getProperties().find("ItemDeletedTime"));
		if (null != type.getProperties().find("ItemDeletedUserID"))
			v.add(type.getProperties().find("ItemDeletedUserID"));
		Property pp[] = new Property[v.size()];
		for (j = 0; j < pp.length; j++)
			pp[j] = (Property) v.get(j);
		props = new PropertyCollection();
		props.addAll(pp);

		vmc.getCache().populate(props);
		items = originalVMC.toArray();
		for (j = 0; j < items.length; j++)
			updatePreviewItem((Item) items[j], ((MergePreview) getView()).findPeer((Item) items[j]), pp);
		items = vmc.toArray();
		for (j = 0; j < items.length; j++)
			if (!((Boolean) cacheDiscarded.get(items[j])).booleanValue())
				((Item) items[j]).getCache().discard();
	}

	/**
	 * Returns true as soon as any preview item misses any requested property; in a one-view
	 * compare, a missing ItemDeletedTime also forces a refresh, because the deleted-item filter
	 * reads that value.
	 */
	private boolean isRefreshRequired(Item.Type type, Object[] props, int depth)
	{
		ViewMemberCollection vmc = new ViewMemberCollection();
		if (getType().equals(type))
			vmc.add(this);
		traverseChildren(this, vmc, type, depth, true);
		Object[] items = vmc.toArray();
		for (int j = 0; j < items.length; j++)
		{
			Item item = (Item) items[j];
			for (int i = 0; i < props.length; i++)
			{
				if (!item.isCachedProperty((Property) props[i]))
					return true;
				if (((MergePreview) getView()).isOneViewCompare() && !item.isCachedProperty(type.getProperties().find("ItemDeletedTime")))
					return true;
			}
		}
		return false;
	}

	/**
	 * Depth 0 covers only this folder, a positive depth drops by one per level, and a negative
	 * depth never reaches 0 and so covers the whole subtree; depth 1, for example, adds this
	 * folder and its direct subfolders. With source true the preview items themselves are added,
	 * otherwise their peers from findPeer. New subfolders are skipped.
	 */
	private void traverseChildren(Folder folder, ViewMemberCollection vmc, Item.Type type, int depth, boolean source)
	{
		Item[] items = ((VCMFolder) folder).getItems(type, false);

		if (source)
			vmc.addAll(items);
		else
		{
			for (int j = 0; j < items.length; j++)
			{
				vmc.add(((MergePreview) getView()).findPeer(items[j]));
			}
		}
		if (depth != 0)
		{
			if (depth > 0)
				depth--;
			Folder[] subFolders = folder.getSubFolders();
			for (int j = 0; j < subFolders.length; j++)
				if (!subFolders[j].isNew())
					traverseChildren(subFolders[j], vmc, type, depth, source);
		}
	}

	/**
	 * Does nothing at all when the session includes the type, not even the inherited discard. Keys
	 * are first copied to an array, so removing entries during the loop does not disturb
	 * iteration; each removed preview item is also unmapped from MergePreview.
	 */
	public void discardItems(Item.Type type, int depth)
	{
		if (((MergePreview) getView()).getSession().isIncluded(type))
			return;
		Object[] itemKeys = ScopeHelper.toArray(m_itemsMap.keySet());
		for (int j = 0; j < itemKeys.length; j++)
		{
			Item item = (Item) itemKeys[j];
			if (item.getType().getName().equals(type.getName()))
			{
				Object k = m_itemsMap.remove(item);
				((MergePreview) getView()).unmap(k);
			}
		}
		if (depth != 0)
		{
			if (depth > 0)
				depth--;
			Folder[] subFolders = getSubFolders(false);
			for (int j = 0; j < subFolders.length; j++)
				subFolders[j].discardItems(type, depth);
		}
		super.discardItems(type, depth);
	}

	/**
	 * For a recycle-bin source view, deleted folders are excluded while counting and included
	 * again afterwards. Unchanged targets are added to the count only in a verbose preview, for
	 * included types other than Audit.
	 */
	public long countItems(com.cylavan.Item.Type type, int depth)
	{
		View view = ((MergePreview) getView()).getSession().getSourceViewForCompare();
		if (view instanceof RecycleBin)
			((RecycleBin)view).setIncludeDeletedFolders(false);
		view.findItem(type, -1);
		((MergePreview) getView()).getSession().getTargetViewForCompare().findItem(type, -1);
		long countFull;
		Session session = ((MergePreview) getView()).getSession();
		if (session.isVerbosePreview() && !(type instanceof Audit.Type) && session.isIncluded(type))
			countFull = getCount(type, depth) + countUnchangedTargets(type, depth);
		else
			countFull = getCount(type, depth);
		if (view instanceof RecycleBin)
			((RecycleBin)view).setIncludeDeletedFolders(true);
		return countFull;
	}

	/**
	 * Counts target items that have no recorded difference, checked on the side matching the view
	 * that m_target belongs to, and that the preview view cannot find by item ID. Recursion
	 * follows the same depth rules as traverseChildren and skips new subfolders.
	 */
	private long countUnchangedTargets(com.cylavan.Item.Type type, int depth)
	{
		long count = 0;
		((MergePreview) getView()).addTypeToItemIDMap(type);
		Object[] targets = m_target.getItems(type).toArray();
		boolean sourceIsSame = (m_target.getView().equals(((MergePreview) getView()).getSession().getSourceViewForCompare()));
		for (int j = 0; j < targets.length; j++)
		{
			if (sourceIsSame)
			{
				if (((MergePreview)getView()).getSession().getDifferencesForSourceItem((Item) targets[j]) == null
				&& getView().findItem(type, ((Item) targets[j]).getItemID()) == null)
					count++;
			}
			else if (((MergePreview)getView()).getSession().getDifferencesForTargetItem((Item) targets[j]) == null
			&& getView().findItem(type, ((Item) targets[j]).getItemID()) == null)
				count++;
		}
		if (depth != 0)
		{
			if (depth > 0)
				depth--;
			Folder[] subFolders = getSubFolders();
			for (int j = 0; j < subFolders.length; j++)
			{
				if (!subFolders[j].isNew())
				{
					count += ((VCMFolder) subFolders[j]).countUnchangedTargets(type, depth);
				}
			}
		}
		return count;
	}

	/**
	 * Builds one child VCMFolder per target subfolder, passing the child's ID as the suggested
	 * VMID; each child recurses in turn, so the full tree exists once the root constructor
	 * returns.
	 */
	private void addSubFolders()
	{
		Folder[] subfolders = new Folder[m_target.getSubFolders().length];
		for (int i = 0; i < m_target.getSubFolders().length; i++)
		{
			Folder child = m_target.getSubFolders()[i];
			int peerID = child.getID();
			subfolders[i] = new VCMFolder(this, child, getView(), peerID);
		}
		this.setChildren(subfolders);
	}

	/**
	 * Uses the target item when there is no source item or once the session is committed, and the
	 * source item otherwise.
	 */
	Item addChild(ItemDifference difference, Item parentItem)
	{
		if (difference.getSourceItem() == null || difference.getSession().getSessionState().equals(Session.State.COMMITTED))
			return addChild(difference.getTargetItem(), parentItem);

		return addChild(difference.getSourceItem(), parentItem);
	}

	/**
	 * Returns the preview item for child, creating it at most once per child through the
	 * m_itemsMap check. The root folder of child's view always maps to this folder, which must be
	 * the preview root. parentItem, when given, is reused as the preview item; when null, a fresh
	 * unpopulated copy of child is made.
	 */
	Item addChild(Item child, Item parentItem)
	{
		if (((MergePreview)getView()).getSession().getSessionState().equals(Session.State.COMMITTED) && child == null)
			return null;
		if (m_itemsMap.containsKey(child))
			return (Item) m_itemsMap.get(child);

		if ((child instanceof Folder) && child.getView().getRootFolder().equals(child))
		{
			if (!getView().getRootFolder().equals(this))
				Assert.internalError("VCMFolder.addChild");
			((MergePreview) getView()).map(this, child);
			resetMyCache(child);
			return this;
		}

		// The VMID defaults to child's ID; a parentItem with an ID of 0 or less supplies its own,
		// and an included item from the source compare view in a two-view compare gets a fresh
		// preview VMID.
		int vmidInternal = child.getID();
		if (parentItem != null && parentItem.getID() <= 0)
			vmidInternal = parentItem.getID();
		else if (((MergePreview) getView()).getSession().isIncluded(((Item.Type) child.getType())) && ((MergePreview)getView()).getSession().isIncluded(child))
		{
			Session session = ((MergePreview)getView()).getSession();
			if (child.getView() == session.getSourceViewForCompare() &&
				session.getSourceViewForCompare() !=  session.getTargetViewForCompare())
				vmidInternal = ((MergePreview)getView()).getSession().getNextVMIDForPreview();
		}

		if (parentItem == null)
			parentItem = ((MergePreview) getView()).getSession().copyItem(child, COPY_NO_POPULATE);		
		else
		{
			// A reused file's working copy is deleted only when its full name lies under the
			// session's root directory; after that, the server-side cached values of child are
			// copied over, and the item is marked clean.
			if ((parentItem instanceof com.cylavan.File) && ((com.cylavan.File)parentItem).isWorkingFileAvailable())
			{			
				if (((com.cylavan.File)parentItem).getFullName().startsWith(((MergePreview)getView()).getSession().getRootDirectory()))
					(new File(((com.cylavan.File)parentItem).getFullName())).delete();
			}
			
			Object[] properties = child.getType().getProperties().toArray();
			for (int i = 0; i < properties.length; i++)
			{
				Property property = (Property)properties[i];
				if (!property.isClientCalculated())
				{
					Object obj = ((MergePreview)getView()).getSession().getCacheValue(child,property.getName());
					if (obj != null)
						((MergePreview)getView()).getSession().setCacheValue(parentItem,property.getName(),obj);
				}			
			}
			((MergePreview)getView()).getSession().markClean(parentItem);
		}
			
		Item item;

		if (parentItem instanceof Folder)
		{
			// A reused VCMFolder is moved from its old parent to this one. For a plain folder, an
			// existing preview peer is reset and moved in the same way, or else a new VCMFolder is
			// built, which recurses into its own subfolders.
			if (parentItem instanceof VCMFolder)
			{
				if (parentItem.getParentFolder() != null)
					((VCMFolder) parentItem.getParentFolder()).deleteSubFolder((VCMFolder) parentItem);
				this.addSubFolder((VCMFolder) parentItem);
				item = parentItem;
			}
			else
			{
				VCMFolder peer = ((MergePreview) getView()).findPeerVCMFolder((Folder)(parentItem));
				if (peer != null)
				{
					peer.resetMyCache(parentItem);
					if (peer.getParentFolder() != null)
						((VCMFolder) peer.getParentFolder()).deleteSubFolder(peer);
					this.addSubFolder(peer);
				}
				else
				{
					peer = new VCMFolder(this, (Folder)(parentItem), getView(), vmidInternal);
				}
				item = peer;
			}
		}
		else
		{
			// Non-folders are detached from their previous parent, and the child made by
			// makeMyChild is added here, while parentItem itself is what gets returned and mapped.
			removeItem(parentItem, parentItem.getParentFolder());
			addItem(makeMyChild(parentItem, vmidInternal));
			item = parentItem;
		}

		if (!(child instanceof Folder))
			m_itemsMap.put(child, item);
		((MergePreview) getView()).map(item, child);
		return item;
	}

	/**
	 * A null parent resolves to the preview root, and the own target resolves to this folder; any
	 * other folder is looked up through MergePreview.
	 */
	VCMFolder find(Folder parent)
	{
		if (parent == null)
			return (VCMFolder)getView().getRootFolder();

		if (m_target.equals(parent))
			return this;

		return ((MergePreview) getView()).findPeerVCMFolder(parent);
	}

	Item find(Item item)
	{
		if (item == null)
			return null;
		if (!m_itemsMap.containsKey(item))
			return null;
		return (Item) m_itemsMap.get(item);
	}

	/**
	 * Does nothing when parent is null or has no preview counterpart. A folder is removed by
	 * rebuilding the preview parent's child array without it; a non-folder is removed through its
	 * m_itemsMap entry, which is dropped at the same time.
	 */
	void removeItem(Item child, Folder parent)
	{
		if (parent == null)
			return;

		VCMFolder peerParent = find(parent);
		if (peerParent != null)
		{
			if (child instanceof Folder)
			{
				Folder folderToRemove = null;
				if (child instanceof VCMFolder)
					folderToRemove = (VCMFolder) child;
				else
					folderToRemove = ((MergePreview) getView()).findPeerVCMFolder((Folder)child);
				Folder[] kids = peerParent.getSubFolders();
				if (kids.length > 0)
				{
					Vector v = new Vector();
					for (int i = 0; i < kids.length; i++)
						if (!kids[i].equals(folderToRemove))
							v.add(kids[i]);

					Folder[] updatedKids = new Folder[v.size()];
					for (int i = 0; i < updatedKids.length; i++)
						updatedKids[i] = (Folder) v.get(i);
					peerParent.setChildren(updatedKids);
				}
			}
			else if (peerParent.m_itemsMap.containsKey(child))
				peerParent.removeItem((Item) peerParent.m_itemsMap.remove(child));
		}
	}

	void swap(ItemDifference diff)
	{
		swap(diff, diff.getMergedItem());
	}

	/**
	 * Puts the difference's original merged item in place of child: folders go through replace,
	 * and other items are swapped only when this folder holds child. Nothing happens when either
	 * item is null.
	 */
	void swap(ItemDifference diff, Item child)
	{
		Item mergedItem = diff.getOriginalMergedItem();
		if (child == null || mergedItem == null)
			return;
		Item sourceItem = diff.getSourceItem();
		Item targetItem = diff.getTargetItem();
		if (child instanceof VCMFolder)
		{
			replace((Folder) child, (Folder) mergedItem);
		}
		else
		{
			if (findItem(child))
			{
				removeItem(child);
				addItem(mergedItem);
			}
		}
		// point the source and target keys at the original merged item
		if (m_itemsMap.containsKey(sourceItem))
			m_itemsMap.put(sourceItem, mergedItem);
		if (m_itemsMap.containsKey(targetItem))
			m_itemsMap.put(targetItem, mergedItem);
	}

	/**
	 * For task types, one process-usage property (the first of the two names present) is fetched
	 * for all targets in a single batch before the loop.
	 */
	private void addUnchangedItems(com.cylavan.Item.Type type)
	{
		Session session = ((MergePreview) this.getView()).getSession();
		View targetView = session.getTargetViewForCompare();
		Object[] targets = m_target.getItems(type).toArray();
		// cache the task process usage property for all targets at once
		if(type instanceof Task.Type)
		{

			String processUsageHasValue = null;
			if (type.getProperties().find("StTaskProcessUsage") != null)
				processUsageHasValue = "StTaskProcessUsage";
			else if (type.getProperties().find("Usr_TaskProcessUsage") != null)
				processUsageHasValue = "Usr_TaskProcessUsage";
			if (processUsageHasValue != null)
			{
				ViewMemberCollection vmc = new ViewMemberCollection();
				vmc.addAll(targets);
				PropertyCollection pc = new PropertyCollection(type.getProperties().find(processUsageHasValue));
				vmc.getCache().populate(pc);
			}
		}
		ItemDifference vmiTarget = null;
		// The difference is looked up on the target side when m_target belongs to the target
		// compare view, and on the source side otherwise; only targets without any difference are
		// added, each as a fresh copy through addChild.
		for (int j = 0; j < targets.length; j++)
		{
			if ((m_target.getView()).getViewID() == targetView.getViewID())
				vmiTarget = session.getDifferencesForTargetItem((Item) targets[j]);
			else
				vmiTarget = session.getDifferencesForSourceItem((Item) targets[j]);
			if (vmiTarget == null)
				addChild((Item)targets[j], null);
		}
	}
	
	/**
	 * Fills the properties that peer lacks with the session's default values taken from target.
	 * The first loop populates target once, with all the properties, as soon as one needed value
	 * is missing there; target's cache is discarded afterwards if it held nothing before.
	 */
	void updatePreviewItem(Item peer, Item target, Object[] props)
	{
		if (target == null || peer == null)
			return;
		if (props == null)
			props = (Property[]) peer.getType().getProperties().toArray(new Property[0]);
		boolean b = target.hasCachedProperties();
		for (int i = 0; i < props.length; i++)
		{
			if (peer.isCachedProperty((Property) props[i]))
				continue;
			if (!target.isCachedProperty((Property) props[i]))
			{
				PropertyCollection pc = new PropertyCollection();
				pc.addAll(props);
				target.getCache().populate(pc);
				break;
			}
		}
		for (int i = 0; i < props.length; i++)
		{
			if (peer.isCachedProperty((Property) props[i]))
				continue;
			if (target.isCachedProperty((Property) props[i]))
			{
				((MergePreview) getView()).getSession().setCacheValue(peer, ((Property) props[i]).getName(), ((MergePreview) getView()).getSession().getDefaultValue(
								target, (Property) props[i]));
			}
		}
		if (!b)
			target.getCache().discard();
	}
	
	/**
	 * Handles one property that is neither cached on peer nor client-calculated, finding the
	 * target by peer's VMID in the view of m_target and restoring the target's empty cache
	 * afterwards.
	 */
	void updatePreviewItem(Item peer, Property p)
	{
		if (peer != null && !peer.isCachedProperty(p) && !p.isClientCalculated())
		{
			Item target = null;
			if (!p.isClientCalculated())
				target = (m_target.getView()).findItem((Item.Type) (peer.getType()), peer.getVMID());
			Object[] props = new Object[] { p };
			if (target != null)
			{
				boolean b = target.hasCachedProperties();
				PropertyCollection pc = new PropertyCollection();
				pc.addAll(props);
				target.getCache().populate(pc);
				updatePreviewItem(peer, target, props);
				if (!b)
					target.getCache().discard();
			}
		}
	}

	/**
	 * New folders always report HAS_NO_COMPARED_ITEMS. Otherwise "no compared items" is raised to
	 * HAS_COMPARED_ITEMS when a session type is in full scope: for a null type, any of them
	 * counts; for a named type, only the type with the same name counts. For example, a named type
	 * found but not in full scope sets i to -1, and the result stays unchanged.
	 */
	public PreviewState getPreviewState(Item.Type type)
	{
		if (isNew())
			return PreviewState.HAS_NO_COMPARED_ITEMS;
		((MergePreview) getView()).rescanForChangesIfNeeded();
		PreviewState r = getChangeState(type);
		if (r == PreviewState.HAS_NO_COMPARED_ITEMS)
		{
			Session session = ((MergePreview) getView()).getSession();
			Object[] types = session.getItemTypes().toArray();
			int i;
			for (i = types.length - 1; i >= 0; i--)
			{
				if (type == null)
				{
					if (session.isFullScope((Item.Type) types[i]))
						break;
				}
				else
				{
					String typeName = type.getName();
					if (typeName.equals(((Item.Type) types[i]).getName()))
					{
						if (!session.isFullScope((Item.Type) types[i]))
							i = -1;
						break;
					}
				}
			}
			if (i >= 0)
				r = PreviewState.HAS_COMPARED_ITEMS;
		}
		return r;
	}

	/**
	 * Takes the minimum state over this folder's recorded entries (all of them when type is null)
	 * and, recursively, over every subfolder; the scan stops once HAS_CONFLICTS is reached, since
	 * no state ranks higher.
	 */
	private PreviewState getChangeState(com.cylavan.Type type)
	{
		PreviewState result = PreviewState.HAS_NO_COMPARED_ITEMS;
		if (m_typeChanges != null)
		{
			if (type == null)
			{
				PreviewState[] s = new PreviewState[m_typeChanges.size()];
				Object[] keys = m_typeChanges.keySet().toArray();
				for (int i = 0; i < keys.length; i++)
					s[i] = (PreviewState) m_typeChanges.get(keys[i]);

				if (m_typeChanges.size() == 1)
					result = s[0];
				else
				{
					for (int i = 0; i < s.length; i++)
						if (result.toInt() > s[i].toInt())
							result = s[i];
				}
			}
			else
			{
				PreviewState f = (PreviewState) m_typeChanges.get(type.getName());
				if (f != null)
					result = f;
			}
		}
		Folder[] kids = getSubFolders();
		for (int i = 0; i < kids.length && result != PreviewState.HAS_CONFLICTS; i++)
			if (kids[i] instanceof VCMFolder)
			{
				PreviewState ds = ((VCMFolder) kids[i]).getChangeState(type);
				if (result.toInt() > ds.toInt())
					result = ds;
			}

		return result;
	}

	/**
	 * An equal child that is new replaces the existing entry, while an equal child that is not new
	 * is ignored. A VCMFolder whose target is in the target compare view also replaces a sibling
	 * whose target is in the source view, when the comparer pairs the two.
	 */
	protected void addSubFolder(Folder child)
	{
		Folder[] kids = getSubFolders();
		for (int i = 0; i < kids.length; i++)
			if (kids[i].equals(child))
			{
				if (child.isNew())
				{
					deleteSubFolder(kids[i]);
					addSubFolder(child);
				}
				return;
			}
			else if (!child.isNew() && (child instanceof VCMFolder))
			{
				// A target-view folder replaces an existing subfolder that is its
				// source-view counterpart, so the folder does not show up twice
				Session session = ((MergePreview) getView()).getSession();
				View s = session.getSourceViewForCompare();
				View t = session.getTargetViewForCompare();
				if ((((VCMFolder) child).m_target != null) && ((VCMFolder) child).m_target.getView().getViewID() == t.getViewID())
				{
					if ((((VCMFolder) kids[i]).m_target != null) && ((VCMFolder) kids[i]).m_target.getView().getViewID() == s.getViewID())
					{
						Item itemChild = session.m_comparer.find(s, ((VCMFolder) child).m_target);
						if (((VCMFolder) kids[i]).m_target.equals(itemChild))
						{
							deleteSubFolder(kids[i]);
							addSubFolder(child);
							return;
						}
					}
				}
			}

		super.addSubFolder(child);
	}

	protected void deleteSubFolder(Folder child)
	{
		super.deleteSubFolder(child);
	}

	/**
	 * Looks up the counterpart of source in the view of m_target by source's item ID and type.
	 */
	Item getTargetItem(Item source)
	{

		return (m_target.getView()).findItem((Item.Type)  ( source.getType()), source.getItemID());
	}

	/**
	 * Joins the preview's view key and this folder's item ID; a view key "v" and ID 42, for
	 * example, give "v-42".
	 */
	protected String getFolderKey()
	{
		return new StringBuffer().append(((MergePreview) getView()).getViewKey()).append("-").append(getItemID()).toString();
	}

	/**
	 * Adds the child made by makeMyChild but returns the unattached copy.
	 */
	Item copyItem(Item source)
	{
		Item item = ((MergePreview) getView()).getSession().copyItem(source, COPY_NO_POPULATE);
		Item item2 = makeMyChild(item, item.getID());
		addItem(item2);
		return item;
	}

	/**
	 * Skips the add when the view already finds an item of the same type and ID, so repeated adds
	 * leave a single entry.
	 */
	protected void addItem(Item item)
	{
		if (getView().findItem(((Item.Type) item.getType()), item.getID()) == null)
			super.addItem(item);
	}
}
