package com.cylavan;

import com.cylavan.events.ItemUpdateListener;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
* This is the restorable items view, or "recycle bin" view.
*/
public class RecycleBin extends View
{
	/**
	 * Defaults list deleted folders and deleted items but not active items. The folder flag starts
	 * true so the first isRefreshFoldersRequired call always returns true.
	 */
	private boolean m_bIncludeDeletedFolders = true;
	private boolean m_bIncludeActiveItems = false;
	private boolean m_bIncludeDeletedItems = true;
	private boolean m_isFolderSettingsChanged = true;
	/**
	 * Server cache timestamp of the last change to an item setting. Item lists valid only as of
	 * this time or earlier must be refetched; it starts at 0.
	 */
	private long m_ItemSettingsTimestamp = 0;
	private DateTime m_startTime = DateTimeProperty.VALUE_NOT_SET , m_endTime= DateTimeProperty.VALUE_NOT_SET;
	private View m_tip;

	/**
	 * For a non-tip configuration, the end time comes from the configured time or from the time of
	 * the label reached through the promotion state or label. If none resolves, it stays
	 * VALUE_NOT_SET. Deleted-folder queries and deleted-only item queries go through m_tip, which
	 * is a separate tip view unless this view is itself the tip.
	 */
	RecycleBin(View source)
	{
		super(source, source.getConfiguration());
		//Set up the end time as appropriate for the configuration.
		ViewConfiguration config = getConfiguration();
		boolean isTip = config.isTip();
		if (!isTip)
		{
			if (config.isTimeBased())
			{
				m_endTime = config.getTime();
			}
			else
			{
				// -1 means no label was found, and the end time is then left unset.
				int labelID = -1;
				if (config.isPromotionStateBased())
				{
					int stateID = config.getPromotionState().getID();
					//Find the state in the source view:
					PromotionModel model = source.getPromotionModel();
					PromotionState[] states = model.getPromotionStates();
					for (int i = 0; i < states.length; i++)
					{
						PromotionState state = states[i];
						if (state.getID() == stateID)
						{
							Label l = state.getLabel();
							// A matching promotion state with no label leaves labelID at -1.
							labelID = l != null ? l.getID() : -1;
							break;
						}
					}
				}
				else if (config.isLabelBased())
				{
					labelID = (config.getLabel() == null) ? -1 : config.getLabel().getID();
				}
				if (labelID != -1)
				{
					// The label is matched by ID among this view's labels. An ID with no match
					// leaves the end time unset.
					Label[] labels = getLabels();
					for (int i =0; i < labels.length; i++)
						if (labels[i].getID() == labelID)
						{
							m_endTime = labels[i].getTime();
							break;
						}
				}
			}
			// This view creates the tip view and owns it, and close() closes it.
			m_tip = new View(source, ViewConfiguration.createTip());
		}
		else
		{
			//This *is* the tip.
			m_tip = this;
		}
	}

	public void close()
	{
		// When this is the tip, m_tip refers to this view, so closing it here would recurse into
		// this method.
		if(m_tip != this)
		{
			m_tip.close();
		}
		super.close();
	}

	/**
	* Gets whether deleted folders will be retrieved the next time the view is refreshed.
	* @return true if deleted folders will be retrieved; otherwise false
	*/
	public boolean getIncludeDeletedFolders()
	{
		return m_bIncludeDeletedFolders;
	}

	/**
	* Sets whether deleted folders should be retrieved the next time the view is refreshed.
	* @param includeDeletedFolders true if deleted folders should be retrieved; otherwise false
	*/
	public void setIncludeDeletedFolders(boolean includeDeletedFolders)
	{
		if (m_bIncludeDeletedFolders != includeDeletedFolders)
		{
			m_bIncludeDeletedFolders = includeDeletedFolders;
			m_isFolderSettingsChanged = true;
		}
	}

	/**
	* Gets whether deleted items will be retrieved the next time the view is refreshed.
	* @return true if deleted items will be retrieved; otherwise false
	*/
	public boolean getIncludeDeletedItems()
	{
		return m_bIncludeDeletedItems;
	}

	/**
	* Sets whether deleted items should be retrieved the next time the view is refreshed.
	* @param includeDeletedItems true if deleted items should be retrieved; otherwise false
	*/
	public void setIncludeDeletedItems(boolean includeDeletedItems)
	{
		if (m_bIncludeDeletedItems != includeDeletedItems)
		{
			m_bIncludeDeletedItems = includeDeletedItems;
			m_ItemSettingsTimestamp = getTimestamp();
			// Active and deleted items can never both be off. Turning one off through its setter
			// forces the other on.
			if (!m_bIncludeDeletedItems)
				m_bIncludeActiveItems = true;
		}
	}

	/**
	* Gets whether active items will be retrieved the next time the view is refreshed.
	* @return true if active items will be retrieved; otherwise false
	*/
	public boolean getIncludeActiveItems()
	{
		return m_bIncludeActiveItems;
	}

	/**
	* Sets whether active items should be retrieved the next time the view is refreshed.
	* @param includeActiveItems true if active items should be retrieved; otherwise false
	*/
	public void setIncludeActiveItems(boolean includeActiveItems)
	{
		if (m_bIncludeActiveItems != includeActiveItems)
		{
			m_bIncludeActiveItems = includeActiveItems;
			// Recording the timestamp makes item lists fetched up to now report that they need a
			// refresh.
			m_ItemSettingsTimestamp = getTimestamp();
			if (!m_bIncludeActiveItems)
				m_bIncludeDeletedItems = true;
		}
	}

	/**
	* Gets a DateTime which specifies the earliest time an item may have been marked as deleted and still
	* will be retrieved the next time the view is refreshed.
	* @return the lower limit, or DateTimeProperty.VALUE_NOT_SET if there is no lower limit
	*/
	public DateTime getDeletedAsOf()
	{
		return m_startTime;
	}

	/**
	* Sets a DateTime which specifies the earliest time an item may have been marked as deleted and still
	* will be retrieved the next time the view is refreshed. If null, there is no lower limit.
	* @param lowerLimit the lower limit or null
	*/
	public void setDeletedAsOf(DateTime lowerLimit)
	{
		// Null is normalised to VALUE_NOT_SET so the equality test compares like with like. A
		// changed lower limit invalidates both folders and items.
		if (lowerLimit == null)
			lowerLimit = DateTimeProperty.VALUE_NOT_SET;
		if (!lowerLimit.equals(m_startTime))
		{
			m_startTime = lowerLimit;
			m_isFolderSettingsChanged = true;
			m_ItemSettingsTimestamp = getTimestamp();
		}
	}

	public boolean isRefreshFoldersRequired()
	{
		if (m_isFolderSettingsChanged)
			return true;
		return super.isRefreshFoldersRequired();
	}

	private long getTimestamp()
	{
		return getViewCacheManager().getServerCacheManager().getTimestamp();
	}

	/**
	 * For example, with settings changed at server timestamp 500, lists valid as of 500 or earlier
	 * refresh and lists valid as of 501 do not.
	 */
	protected boolean isRefreshItemsRequired(long itemsValidAsOf)
	{
		return itemsValidAsOf <= m_ItemSettingsTimestamp;
	}

	protected Folder refreshRootFolder()
	{
		Folder rootFolder;
		Hashtable preserveFolders;
		Folder[] populateFolders;
		int[] populateFolderParents;

		// Deleted folders from the previous refresh are detached before the base refresh and kept
		// by item ID. Reloaded deleted folders can then reuse the same objects.
		preserveFolders = new Hashtable();
		removeDeletedFolders(getRootFolderObject(), preserveFolders);
		rootFolder = super.refreshRootFolder();
		m_isFolderSettingsChanged = false;
		if (getIncludeDeletedFolders())
		{
			//Get the deleted folders:
			View_Cmd_GetDeletedFolders cmdDeleted = new View_Cmd_GetDeletedFolders(m_tip, m_startTime, m_endTime);
			cmdDeleted.execute();
			populateFolders = cmdDeleted.getDeletedFolders();
			populateFolderParents = cmdDeleted.getParentIDs();
			if (populateFolders != null)
			{
				//Populate the deleted folders:
				populateDeletedFolders(rootFolder, populateFolders, populateFolderParents, preserveFolders);
			}
		}
		return rootFolder;
	}

	/**
	 * These are the same steps as refreshRootFolder, but the live tree comes from getRootFolder()
	 * instead of being refreshed.
	 */
	Folder getDeletedFolders()
	{
		Hashtable preserveFolders;
		Folder rootFolder;
		Folder[] populateFolders;
		int[] populateFolderParents;

		preserveFolders = new Hashtable();
		removeDeletedFolders(getRootFolderObject(), preserveFolders);
		rootFolder = super.getRootFolder();
		if (getIncludeDeletedFolders())
		{
			//Get the deleted folders:
			View_Cmd_GetDeletedFolders cmdDeleted = new View_Cmd_GetDeletedFolders(m_tip, m_startTime, m_endTime);
			cmdDeleted.execute();
			populateFolders = cmdDeleted.getDeletedFolders();
			populateFolderParents = cmdDeleted.getParentIDs();
			if (populateFolders != null)
			{
				//Populate the deleted folders:
				populateDeletedFolders(rootFolder, populateFolders, populateFolderParents, preserveFolders);
			}
		}
		return rootFolder;
	}

	private static final class View_Cmd_GetDeletedFolders extends CmdMacroProjectSpecificCommand
		{
			/**
			 * OA times stay 0 for a null begin or end time.
			 */
			private double m_beginTime = 0, m_endTime = 0;
			private Folder[] m_folders;
			private int[] m_parentIDs;
			private View m_view;

			public View_Cmd_GetDeletedFolders(View view)
			{
				super(view.getServer(), view);
				m_view = view;
			}

			public View_Cmd_GetDeletedFolders(View view, DateTime beginTime)
			{
				this(view);
				if(beginTime != null)
				{
					m_beginTime = beginTime.toOATime();
				}
			}

			/**
			 * Creates a new instance of View_Cmd_GetDeletedFolders with specified command arguments beginTime and endTime
			 */
			public View_Cmd_GetDeletedFolders(View view, DateTime beginTime, DateTime endTime)
			{
				this(view, beginTime);
				if(endTime != null)
				{
					m_endTime = endTime.toOATime();
				}
			}

			/**
			 * Returns the m_parentIDs value set when the command is executed.
			 *
			 */
			public int[] getParentIDs()
			{
				return m_parentIDs;
			}

			public Folder[] getDeletedFolders()
			{
				return m_folders;
			}

			/**
			 * Specifies that the command may be retried if the server becomes disconnected.
			 */
			public boolean isRetrySupported()
			{
				return true;
			}

			/**
			 * Called to push the commands input arguments.
			 * @param cmd The command whose input arguments are being pushed.
			 */
			public void push(Command cmd)
				throws IOException
			{
				// The server reads the begin time first, then the end time.
				cmd.writeDouble(m_beginTime);
				cmd.writeDouble(m_endTime);
			}

			/**
			 * Called to pop the command's output arguments.
			 * @param cmd The command whose output arguments are being popped.
			 */
			public void pop(Command cmd)
				throws IOException
			{
				// Each record in the reply is the VMID, name, deleted time, deleting user ID and
				// parent ID, in that order. A count of zero or less leaves both arrays null, which
				// callers treat as no deleted folders.
				int cDel = cmd.readInt();
				if (cDel > 0)
				{
					m_folders = new Folder[cDel];
					m_parentIDs = new int[cDel];
					Server server = m_view.getServer();
					for (int i = 0; i < cDel; i++)
					{
						Folder folder = new Folder(server, m_view);
						folder.setVMID(cmd.readInt());
						folder.initializeReplicaValue("Name", cmd.readString());
						folder.markDeleted(true, false);
						folder.initializeReplicaValue("ItemDeletedTime", DateTime.fromOATime(cmd.readDouble()));
						folder.initializeReplicaValue("ItemDeletedUserID", new Integer(cmd.readInt()));
						m_folders[i] = folder;
						m_parentIDs[i] = cmd.readInt();
					}
				}
			}

			CommandRoute getCommandRoute()
			{
				return m_route;
			}

			private static final CommandRoute m_route =
				new CommandRoute(Integer.MIN_VALUE,
						0, 10027,
						"PROJ_CMD_GET_DELETED_FOLDERS");
		}

	/**
	 * The subfolder list is read after the folder is detached, so the detached subtree is still
	 * walked and deleted descendants are kept too.
	 */
	private void removeDeletedFolders(Folder folder, Hashtable preserveFolders)
	{
		if (folder != null)
		{
			if (folder.isDeleted())
			{
				preserveFolders.put(new Integer(folder.getItemID()), folder);
				Folder parent = folder.getParentFolderWithoutRetrieval();
				if (parent != null)
					parent.deleteSubFolder(folder);
			}
			Folder[] subFolders = folder.getSubFolders();
			for (int i = 0; i < subFolders.length; i++)
				removeDeletedFolders(subFolders[i], preserveFolders);
		}
	}
	/**
	 * Each deleted folder takes over any existing object with the same item ID, keeping that
	 * object's identity. It is attached under a parent found first in the existing tree, then
	 * among the new folders. A folder whose parent is in neither table stays unattached.
	 */
	private void populateDeletedFolders(Folder parent, Folder[] folders, int[] parentIDs, Hashtable deletedFoldersToPreserve)
	{
		final int cFolder = folders.length;
		if (cFolder != parentIDs.length)
			Assert.internalError("RecycleBin.populateDeletedFolders()");
		int i;
		Folder nu;
		Hashtable hashNew;

		//Make table of existing folders so we can ensure consistency.
		hashFolders(parent, deletedFoldersToPreserve);

		//Now, put all the new folders in a table so we can find them in order to resolve hierarchy issues.
		hashNew = new Hashtable();
		for (i = 0; i < folders.length; i++)
			hashFolders(folders[i], hashNew);

		for (i = 0; i < cFolder; i++)
		{
			nu = folders[i];
			// The folders were built against the tip view, so they are rebound to this view.
			nu.setView(this);
			Integer folderID = new Integer(nu.getItemID());
			Folder previousSubFolder = (Folder)deletedFoldersToPreserve.get(folderID);
			if (previousSubFolder != null)
			{
				//Place all the new info in the placeholder and preserve the object identity
				Folder from = previousSubFolder.getParentFolderWithoutRetrieval();
				if (from != null)
					from.deleteSubFolder(previousSubFolder);
				previousSubFolder.setCachedObject(nu.getCacheData());
				previousSubFolder.setNewData(null);
				nu = previousSubFolder;
			}
			Integer parentID = new Integer(parentIDs[i]);
			Folder parentFolder = (Folder)deletedFoldersToPreserve.get(parentID);
			if (parentFolder == null)
				parentFolder = (Folder)hashNew.get(parentID);
			if (parentFolder != null)
				parentFolder.addSubFolder(nu);
		}
	}

	/**
	 * A later folder with the same item ID replaces the earlier entry.
	 */
	private static void hashFolders(Folder folder, Hashtable hash)
	{
		hash.put(new Integer(folder.getItemID()), folder);
		Folder[] subFolders = folder.getSubFolders();
		for (int i = 0; i < subFolders.length; i++)
			hashFolders(subFolders[i], hash);
	}

	protected void refeshItemLists(String typeName, Vector collections, ItemUpdateListener listener)
	{
		com.cylavan.Type itemType;

		itemType = getServer().getTypes().find(typeName);
		//Ensure that the type's properties are loaded as well.
		itemType.ensureProperties();
		// Deleted only: query the tip with the time bounds. Active only: use a plain query. Both:
		// use the combined command.
		if (getIncludeDeletedItems() && !getIncludeActiveItems())
		{
			//Deleted only.
			Item_Cmd_GetDeletedVMIDs.execute(getServer(), m_tip, itemType, collections, m_startTime, m_endTime, listener);
		}
		else if (!getIncludeDeletedItems() && getIncludeActiveItems())
		{
			//Non-deleted only
			Item_Cmd_GetVMIDs.execute(getServer(), this, itemType, collections, listener);
		}
		else if (getIncludeDeletedItems() && getIncludeActiveItems())
		{
			new GetAllIDsCmd(this, itemType, collections, listener).execute();
		}
	}

	/**
	 * Merges active item IDs from non-deleted folders with deleted item IDs from all folders.
	 * m_deletedIDs records which IDs to mark deleted.
	 */
	private static final class GetAllIDsCmd extends Item_Cmd_GetVMIDs
	{
		private RecycleBin m_bin;
		private final com.cylavan.Type m_type;
		private final Vector m_collections;
		private final Hashtable m_deletedIDs = new Hashtable();

		private static final class Item_Cmd_GetDeletedVMIDsEx extends Item_Cmd_GetDeletedVMIDs
		{
			private final GetAllIDsCmd m_cmd;
			private final Hashtable hashtable;
			private Item_Cmd_GetDeletedVMIDsEx(GetAllIDsCmd cmd, Server server, View viewData, com.cylavan.Type type, Vector collections, DateTime startTime, DateTime endTime, ItemUpdateListener listener, Hashtable hashtable)
			{
				super(server, viewData, type, collections, startTime, endTime, listener);
				this.hashtable = hashtable;
				m_cmd = cmd;
			}

			protected void updateItems(int folderID, int[] itemIDs)
			{
				final Integer key = new Integer(folderID);
				int[] oldIDs = (int[])hashtable.get(key);
				oldIDs = m_cmd.combineItemIDs(oldIDs, itemIDs);
				hashtable.put(key, oldIDs);
			}
		}

		private static final class Item_Cmd_GetVMIDsEx extends Item_Cmd_GetVMIDs
		{
			private final Hashtable hashtable;

			private Item_Cmd_GetVMIDsEx(Server server, View viewData, com.cylavan.Type type, Vector collections, ItemUpdateListener listener, Hashtable hashtable)
			{
				super(server, viewData, type, collections, listener);
				this.hashtable = hashtable;
			}

			protected void updateItems(int folderID, int[] itemIDs)
			{
				hashtable.put(new Integer(folderID), itemIDs);
			}
		}

		public GetAllIDsCmd(RecycleBin viewData, com.cylavan.Type type, Vector collections, ItemUpdateListener listener)
		{
			super(viewData.getServer(), viewData, type, collections, listener);
			m_collections = collections;
			m_bin = viewData;
			m_type = type;
		}

		public void execute()
		{
			Hashtable combinedIDs;

			Vector undeletedFolders = new Vector();
			Item_CacheRefCollection[] collections = (Item_CacheRefCollection[])m_collections.toArray((new Item_CacheRefCollection[0]));
			final int cCollections = collections.length;
			ViewMemberCollection vm = new ViewMemberCollection();
			com.cylavan.Type artifactType = null;
			for (int i = 0; i < cCollections; i++)
			{
				Folder f = collections[i].getFolder();
				vm.add(f, false);
				artifactType = f.getType();
			}
			// The folder type is taken from the last collection. These properties are loaded for
			// all folders in one call before each folder's deleted state is read.
			if (artifactType != null)
				vm.getCache().populate(new PropertyCollection(artifactType.propertiesForNames(new String[] { "ID", "RootObjectID", "RevisionNumber", "PathRevision" })));
			for (int i = 0; i < cCollections; i++)
			{
				Item_CacheRefCollection c = collections[i];
				if (!c.getFolder().isDeleted())
					undeletedFolders.addElement(c);
			}
			combinedIDs = new Hashtable();
			// Active IDs must be stored first, because the deleted query merges into each folder's
			// existing list.
			if (undeletedFolders.size() > 0)
			{
				Item_Cmd_GetVMIDs cmd;

				cmd = new Item_Cmd_GetVMIDsEx(m_bin.getServer(), m_bin, m_type, undeletedFolders, null, combinedIDs);
				cmd.execute();
				cmd.updateItems();
			}
			// Audit types never get deleted item IDs.
			if (!(m_type instanceof Audit.Type) && m_collections.size() > 0)
			{
				Item_Cmd_GetDeletedVMIDs cmd;

				cmd = new Item_Cmd_GetDeletedVMIDsEx(this, m_bin.getServer(), m_bin.m_tip, m_type, m_collections, m_bin.m_startTime, m_bin.m_endTime, null, combinedIDs);
				cmd.execute();
			}
			// Each folder's merged list is passed to the base handling, and then everything is
			// applied in one updateItems() call.
			Object[] objects = combinedIDs.keySet().toArray();
			for (int i = 0; i < objects.length; i++)
			{
				Integer folderID = (Integer)objects[i];
				int[] itemIDs = (int[])combinedIDs.get(folderID);
				updateItems(folderID.intValue(), itemIDs);
			}
			updateItems();
		}

		/**
		 * Old IDs keep their order and unseen new IDs are appended. For example, old [1,2] and new
		 * [2,3] give [1,2,3] with 3 marked deleted. ID 2 is marked deleted only when this bin is
		 * its own tip. With no old list, every new ID is marked deleted.
		 */
		private int[] combineItemIDs(int[] oldIDs, int[] newIDs)
		{
			if (oldIDs == null || oldIDs.length == 0)
			{
				final int cNewIDs = newIDs.length;
				for (int i = 0; i < cNewIDs; i++)
					m_deletedIDs.put(new Integer(newIDs[i]), Boolean.TRUE);
				return newIDs;
			}
			else
			{
				Hashtable hash = new Hashtable();
				Vector v = new Vector();
				for (int i = 0, cOldIDs = oldIDs.length; i < cOldIDs; i++)
				{
					Integer id = new Integer(oldIDs[i]);
					v.addElement(id);
					hash.put(id, Boolean.TRUE);
				}
				for (int i = 0, cNewIDs = newIDs.length; i < cNewIDs; i++)
				{
					Integer id = new Integer(newIDs[i]);
					if (hash.get(id) == null)
					{
						v.addElement(id);
						hash.put(id, Boolean.TRUE);
						m_deletedIDs.put(id, Boolean.TRUE);
					}
					else if (m_bin == m_bin.m_tip)
						m_deletedIDs.put(id, Boolean.TRUE);
				}
				Integer[] ids = (Integer[])v.toArray(new Integer[0]);
				int[] newIDArray = new int[ids.length];
				for (int i = 0; i < ids.length; i++)
					newIDArray[i] = ids[i].intValue();
				return newIDArray;
			}
		}

		protected void markDeleted(Item item)
		{
			// The lookup uses the command VMID, the same IDs that combineItemIDs recorded.
			item.markDeleted(m_deletedIDs.get(new Integer(item.getCommandVMID())) != null, false);
		}
	}

	/**
	 * Both times must be non-null because the constructor converts them directly. The time bounds
	 * are written after the base command's arguments.
	 */
	private static class Item_Cmd_GetDeletedVMIDs extends Item_Cmd_GetVMIDs
	{
		private double m_beginTime, m_endTime;

		public static void execute(Server server, View viewData, com.cylavan.Type type, Vector collections, DateTime startTime, DateTime endTime, ItemUpdateListener listener)
		{
			Item_Cmd_GetDeletedVMIDs itemCmd;

			itemCmd = new Item_Cmd_GetDeletedVMIDs(server, viewData, type, collections, startTime, endTime, listener);
			itemCmd.m_beginTime = startTime.toOATime();
			itemCmd.execute();
			itemCmd.updateItems();
		}

		protected Item_Cmd_GetDeletedVMIDs(Server server, View viewData, com.cylavan.Type type, Vector collections, DateTime startTime, DateTime endTime, ItemUpdateListener listener)
		{
			super(server, viewData, type, collections, listener);
			m_beginTime = startTime.toOATime();
			m_endTime = endTime.toOATime();
		}

		/**
		 * Called to push the command's input arguments.
		 * @param cmd The command whose input arguments are being pushed.
		 */
		public void push(Command cmd)
			throws IOException
		{
			super.push(cmd);
			cmd.writeDouble(m_beginTime);
			cmd.writeDouble(m_endTime);
		}

		protected void markDeleted(Item item)
		{
			// Everything this command returns is marked deleted.
			item.markDeleted(true, false);
		}

		private static final CommandRoute m_route =
			new CommandRoute(Integer.MIN_VALUE,
					524288, 2008,
					"PROJ_CMD_GET_FOLDER_DELETED_ITEMS");

		CommandRoute getCommandRoute()
		{
			return m_route;
		}
	}
}
