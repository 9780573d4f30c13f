package com.cylavan.viewcomparemerge;

import com.cylavan.CheckinManager;
import com.cylavan.CheckinOptions;
import com.cylavan.CheckoutManager;
import com.cylavan.CheckoutOptions;
import com.cylavan.Folder;
import com.cylavan.Item;
import com.cylavan.View;
import com.cylavan.ViewConfiguration;
import com.cylavan.util.DateTime;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A view of the target view as it will be once the session is committed. Its folders are
 * VCMFolders; each preview item stands for a compared item of the source or target view, its
 * peer.
 */
public final class MergePreview extends View
{
	private final Session m_session;
	/** Preview item to compared item. */
	private final Hashtable m_peers = new Hashtable();
	/** Compared item to preview item. */
	private final Hashtable m_previews = new Hashtable();
	/** Names of the types whose items findItem looks up among the preview items. */
	private final Hashtable m_itemIDMapTypes = new Hashtable();
	private VCMFolder m_root = null;
	private int m_scannedChanges = -1;

	MergePreview(Session session)
	{
		super(session.getTargetViewForCompare(), session.getTargetViewForCompare().getConfiguration());
		m_session = session;
	}

	public Session getSession()
	{
		return m_session;
	}

	/**
	 * The root of the preview is a VCMFolder over the target root folder; it builds the folder
	 * tree of the target view.
	 */
	protected Folder refreshRootFolder()
	{
		if (m_root == null)
		{
			m_root = new VCMFolder(getServer(), m_session.getTargetViewForCompare().getRootFolder(), this);
		}
		return m_root;
	}

	/**
	 * A one-view compare compares a view with itself or with its working folders.
	 */
	boolean isOneViewCompare()
	{
		return m_session.getSourceView() == m_session.getTargetView();
	}

	void map(Item preview, Item compared)
	{
		m_peers.put(preview, compared);
		m_previews.put(compared, preview);
	}

	void unmap(Object preview)
	{
		if (preview == null)
			return;
		Object compared = m_peers.remove(preview);
		if (compared != null)
			m_previews.remove(compared);
	}

	/**
	 * The compared item a preview item stands for.
	 */
	Item findPeer(Item preview)
	{
		return preview == null ? null : (Item)m_peers.get(preview);
	}

	/**
	 * The preview folder that stands for a compared folder.
	 */
	VCMFolder findPeerVCMFolder(Folder compared)
	{
		Object preview = compared == null ? null : m_previews.get(compared);
		return preview instanceof VCMFolder ? (VCMFolder)preview : null;
	}

	/**
	 * The preview item that stands for a compared item.
	 */
	Item findPreview(Item compared)
	{
		return compared == null ? null : (Item)m_previews.get(compared);
	}

	/**
	 * The preview items of the type that the preview folder holds.
	 */
	Item[] getPreviewItems(Folder folder, String typeName)
	{
		Vector result = new Vector();
		Object[] previews = m_peers.keySet().toArray();
		for (int i = 0; i < previews.length; i++)
		{
			Item item = (Item)previews[i];
			if (item != folder && item.getParentFolder() == folder && item.getType().getName().equals(typeName))
				result.add(item);
		}
		return (Item[])result.toArray(new Item[result.size()]);
	}

	/**
	 * From now on items of the type are looked up by ID among the preview items.
	 */
	void addTypeToItemIDMap(Item.Type type)
	{
		m_itemIDMapTypes.put(type.getName(), type);
	}

	public Item findItem(Item.Type type, int nItemID)
	{
		if (!m_itemIDMapTypes.containsKey(type.getName()))
			return super.findItem(type, nItemID);

		Object[] previews = m_peers.keySet().toArray();
		for (int i = 0; i < previews.length; i++)
		{
			Item item = (Item)previews[i];
			if (item.getID() == nItemID && item.getType().getName().equals(type.getName()))
				return item;
		}
		return null;
	}

	/**
	 * The time the preview stands at: the configured time of a time-based view, the time of the
	 * label of a label-based view, and now otherwise.
	 */
	DateTime getConfigurationTimeEx()
	{
		ViewConfiguration config = getConfiguration();
		if (config.isTimeBased())
			return config.getTime();
		if (config.isLabelBased() && config.getLabel() != null)
			return config.getLabel().getTime();
		return new DateTime();
	}

	/**
	 * Recomputes the preview state of each folder and type when the differences changed since the
	 * last scan. A folder gets the most severe state of the differences whose preview items it
	 * holds.
	 */
	void rescanForChangesIfNeeded()
	{
		if (m_scannedChanges == m_session.getChangeCount())
			return;
		m_scannedChanges = m_session.getChangeCount();

		Object[] previews = m_previews.values().toArray();
		for (int i = 0; i < previews.length; i++)
		{
			if (previews[i] instanceof VCMFolder)
				((VCMFolder)previews[i]).m_typeChanges = null;
		}

		ItemDifference[] diffs = m_session.getDifferences();
		for (int i = 0; i < diffs.length; i++)
		{
			ItemDifference diff = diffs[i];
			Item preview = findPreview(diff.getTargetItem());
			if (preview == null)
				preview = findPreview(diff.getSourceItem());
			Folder parent = preview == null ? null : preview.getParentFolder();
			VCMFolder folder = parent instanceof VCMFolder ? (VCMFolder)parent : findPeerVCMFolder(diff.getTargetFolder());
			if (folder == null)
				continue;

			VCMFolder.PreviewState state;
			if (diff.isUnresolved())
				state = VCMFolder.PreviewState.HAS_CONFLICTS;
			else if (diff.getDifferenceType().isDifference() && !diff.getAction().equals(MergeAction.IGNORE))
				state = VCMFolder.PreviewState.HAS_CHANGES;
			else
				state = VCMFolder.PreviewState.HAS_COMPARED_ITEMS;

			if (folder.m_typeChanges == null)
				folder.m_typeChanges = new Hashtable();
			VCMFolder.PreviewState old = (VCMFolder.PreviewState)folder.m_typeChanges.get(diff.getType().getName());
			if (old == null || state.toInt() < old.toInt())
				folder.m_typeChanges.put(diff.getType().getName(), state);
		}
	}

	/**
	 * Differs from the key of the target view, so preview folders are cached apart from the
	 * target's folders.
	 */
	protected String getViewKey()
	{
		return "VCM" + super.getViewKey();
	}

	public CheckinManager createCheckinManager()
	{
		return new VCMCheckinManager(this);
	}

	public CheckinManager createCheckinManager(CheckinOptions checkinOptions)
	{
		return new VCMCheckinManager(this, checkinOptions);
	}

	public CheckoutManager createCheckoutManager()
	{
		return new VCMCheckoutManager(this);
	}

	public CheckoutManager createCheckoutManager(CheckoutOptions checkoutOptions)
	{
		return new VCMCheckoutManager(this, checkoutOptions);
	}
}
