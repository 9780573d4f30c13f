package com.cylavan.viewcomparemerge;

import com.cylavan.ChangePackage;
import com.cylavan.ChangeSession;
import com.cylavan.CheckinManager;
import com.cylavan.CheckinOptions;
import com.cylavan.CheckoutManager;
import com.cylavan.CheckoutOptions;
import com.cylavan.CylaVanCollection;
import com.cylavan.DateTimeProperty;
import com.cylavan.Filter;
import com.cylavan.Folder;
import com.cylavan.FolderListManager;
import com.cylavan.Item;
import com.cylavan.MapProperty;
import com.cylavan.NetMonitor;
import com.cylavan.Property;
import com.cylavan.PropertyCollection;
import com.cylavan.RecycleBin;
import com.cylavan.Server;
import com.cylavan.Share;
import com.cylavan.Type;
import com.cylavan.TypeCollection;
import com.cylavan.View;
import com.cylavan.ViewConfiguration;
import com.cylavan.ViewMember;
import com.cylavan.ViewMemberBehavior;
import com.cylavan.ViewMemberCollection;
import com.cylavan.ViewMemberRevision;
import com.cylavan.events.CheckinEvent;
import com.cylavan.exceptions.CommandException;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.util.Base64;
import com.cylavan.util.DateTime;
import com.cylavan.util.Encoding;
import com.cylavan.util.Platform;
import com.cylavan.xml.XMLDocument;
import com.cylavan.xml.XMLElement;
import com.cylavan.xml.XMLException;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A view compare/merge session. A two-view session compares the items of a source view with the
 * matching items of a target view; a workspace session compares a view with its working folders.
 * compare() finds the ItemDifferences, each with its DifferenceType and the MergeAction to take;
 * commit() applies the actions to the target view (or, for a workspace session, checks files in
 * and out). The session keeps its working files (the vault of merged content, the preview
 * working folders) in a folder of its own, which remove() deletes.
 */
public class Session
{
	/**
	 * The life cycle of a session: connected to its views, compared, committed.
	 */
	public static final class State
	{
		private final int m_state;

		private State(int state)
		{
			m_state = state;
		}

		public static final State CONNECTED = new State(0);
		public static final State COMPARED = new State(1);
		public static final State COMMITTED = new State(2);

		public String getName()
		{
			switch (m_state)
			{
				case 0:
					return Res.getString("CONNECTED");
				case 1:
					return Res.getString("COMPARED");
				default:
					return Res.getString("COMMITTED");
			}
		}

		public String toString()
		{
			return getName();
		}

		static State fromInt(int state)
		{
			return state == 0 ? CONNECTED : (state == 1 ? COMPARED : COMMITTED);
		}
	}

	/**
	 * Finds the item of a view that matches an item of another view: a root folder matches the
	 * root folder, any other item the item with the same item ID.
	 */
	static final class Comparer
	{
		Item find(View view, Item item)
		{
			if (item == null || view == null)
				return null;
			if (item instanceof Folder && item.getParentFolder() == null)
				return view.getRootFolder();
			return view.findItem((Item.Type)item.getType(), item.getItemID());
		}
	}

	private final MergeType m_mergeType;
	private final View m_sourceView;
	private final View m_targetView;
	/**
	 * A workspace session compares its view with the working folders of that view.
	 */
	private final boolean m_workspace;
	private final Options m_options = new Options();
	private Scope m_scope = null;
	private State m_state = State.CONNECTED;
	private boolean m_readOnly = false;
	private final Vector m_differences = new Vector();
	/**
	 * Lookup tables of the differences by source, target and merged item; rebuilt on demand after
	 * a change.
	 */
	private Hashtable m_bySource = null;
	private Hashtable m_byTarget = null;
	private Hashtable m_byMerged = null;
	private int m_changeCount = 0;
	private final String m_originalDefaultComment;
	private ChangePackage m_changePackage = null;
	private Repository m_repository = null;
	private java.io.File m_rootDirectory = null;
	private MergePreview m_preview = null;
	private View m_sourceTip = null;
	private int m_nextVMIDForPreview = -2;
	/** Type name to the target view's FloatingShares of the type, while the compare runs. */
	private final Hashtable m_floatingShares = new Hashtable();
	/** Compared view to its recycle bin, while the compare runs. */
	private final Hashtable m_recycleBins = new Hashtable();

	final Comparer m_comparer = new Comparer();
	/** File revisions a commit checks in, each keyed by itself. */
	final Hashtable m_updateFiles = new Hashtable();
	/** IDs of the target folders this commit deleted, with their subfolders. */
	final Hashtable m_deletedFolders = new Hashtable();
	/** Source item (folder) to the target folder that matches it after the actions so far. */
	final Hashtable m_matchedFoldersInTarget = new Hashtable();
	/** Item to the behavior the commit gives it. */
	final Hashtable m_itemBehavior = new Hashtable();
	/** Source item to its share (item reference), which a reverse share goes through, as the commit began. */
	final Hashtable m_itemReference = new Hashtable();

	/**
	 * A session with no views, used only to build the session's exceptions where no session is at
	 * hand.
	 */
	Session()
	{
		m_mergeType = MergeType.COMPARE;
		m_sourceView = null;
		m_targetView = null;
		m_workspace = false;
		m_originalDefaultComment = "";
	}

	/**
	 * A workspace session: compares the view with its working folders.
	 */
	public Session(View view)
	{
		if (view == null)
			com.cylavan.util.Assert.nullArgument("View");
		m_mergeType = MergeType.REPLICATE;
		m_sourceView = view;
		m_targetView = view;
		m_workspace = true;
		MergeData.registerTypes(view.getServer().getTypes());
		m_originalDefaultComment = Res.formatKey("SESSION_NAME_WORKSPACE_FMT", new Object[]{ view.getName(), view.getServer().getAddress() });
	}

	/**
	 * A session that compares the source view with the target view and, unless the type is
	 * COMPARE, merges the differences into the target view.
	 */
	public Session(MergeType mergeType, View source, View target)
	{
		if (mergeType == null)
			com.cylavan.util.Assert.nullArgument("MergeType");
		if (source == null)
			com.cylavan.util.Assert.nullArgument("View");
		if (target == null)
			com.cylavan.util.Assert.nullArgument("View");
		if (target instanceof MergePreview)
			throw nwSDKRE("INVALID_VIEW_IS_PREVIEW_FMT", Res.formatKey("INVALID_VIEW_IS_PREVIEW_FMT", new Object[]{ Res.getString("TARGET") }));
		if (!mergeType.equals(MergeType.COMPARE) && source.getID() == target.getID())
			throw nwSDKRE("INVALID_VIEW_SAME_SOURCE_AND_TARGET", Res.getString("INVALID_VIEW_SAME_SOURCE_AND_TARGET"));
		m_mergeType = mergeType;
		m_sourceView = source;
		m_targetView = target;
		m_workspace = false;
		MergeData.registerTypes(target.getServer().getTypes());
		m_originalDefaultComment = Res.formatKey("DEFAULT_COMMENT", new Object[]{ mergeType.getName(), source.getName() });
	}

	//
	// Views, options and scope
	//

	public MergeType getMergeType()
	{
		return m_mergeType;
	}

	public View getSourceView()
	{
		return m_sourceView;
	}

	public View getTargetView()
	{
		return m_targetView;
	}

	/**
	 * The views the compare reads; a session compares its views as configured.
	 */
	View getSourceViewForCompare()
	{
		return m_sourceView;
	}

	View getTargetViewForCompare()
	{
		return m_targetView;
	}

	public Server getServer()
	{
		return m_targetView.getServer();
	}

	public Options getOptions()
	{
		return m_options;
	}

	public State getSessionState()
	{
		return m_state;
	}

	/**
	 * The scope must be set before the compare.
	 */
	public void setScope(Scope scope)
	{
		if (scope == null)
			com.cylavan.util.Assert.nullArgument("Scope");
		if (m_state != State.CONNECTED)
			throw nwSDKRE("ERROR_SESSION_COMPARED", Res.getString("ERROR_SESSION_COMPARED"));
		m_scope = scope;
	}

	/**
	 * Without a scope set, the session covers the files of the whole source view.
	 */
	private Scope getScope()
	{
		if (m_scope == null)
			m_scope = new FolderScope(m_sourceView.getRootFolder(), true);
		return m_scope;
	}

	TypeCollection getItemTypes()
	{
		return getScope().getItemTypes();
	}

	boolean isIncluded(Item.Type type)
	{
		Object[] types = getItemTypes().toArray();
		for (int i = 0; i < types.length; i++)
		{
			if (((Type)types[i]).getName().equals(type.getName()))
				return true;
		}
		return false;
	}

	/**
	 * An item of the target view is in scope when its match in the source view is, or when it has
	 * no match there.
	 */
	boolean isIncluded(Item item)
	{
		if (!isIncluded((Item.Type)item.getType()))
			return false;
		Item source = item.getView().getID() == m_sourceView.getID() ? item : m_comparer.find(m_sourceView, item);
		return source == null || getScope().getIncludedRevision(source) != null;
	}

	boolean isFullScope(Item.Type type)
	{
		return getScope().isFullScope(type);
	}

	/**
	 * The preview counts the unchanged items of the target view too when the options ask for
	 * verbose differences of a type the session covers.
	 */
	boolean isVerbosePreview()
	{
		Object[] types = getItemTypes().toArray();
		for (int i = 0; i < types.length; i++)
		{
			if (m_options.getVerboseDifferences((Item.Type)types[i]))
				return true;
		}
		return false;
	}

	public String getDefaultComment()
	{
		CheckinOptions options = m_options.getCheckinOptions();
		if (options != null && options.getCheckinReason() != null && options.getCheckinReason().length() > 0)
			return options.getCheckinReason();
		return m_originalDefaultComment;
	}

	String getOriginalDefaultComment()
	{
		return m_originalDefaultComment;
	}

	/**
	 * A read-only session can be looked at but not changed or committed.
	 */
	public void setReadOnly(boolean readOnly)
	{
		m_readOnly = readOnly;
	}

	public boolean isReadOnly()
	{
		return m_readOnly;
	}

	/**
	 * The change package the session records its changes in.
	 */
	protected void setChangePackage(ChangePackage cp)
	{
		m_changePackage = cp;
	}

	void verifyChangeable()
	{
		if (m_readOnly)
			throw nwSDKRE("READONLY_DOES_NOT_SUPPORT", Res.getString("READONLY_DOES_NOT_SUPPORT"));
		if (m_state == State.COMMITTED)
			throw nwSDKRE("ERROR_SESSION_COMMITTED", Res.getString("ERROR_SESSION_COMMITTED"));
	}

	//
	// Differences
	//

	public ItemDifference[] getDifferences()
	{
		return (ItemDifference[])m_differences.toArray(new ItemDifference[m_differences.size()]);
	}

	/**
	 * The difference whose source, target or merged item is the item. A preview item stands for
	 * its peer.
	 */
	public ItemDifference getDifferencesForMergedItem(Item item)
	{
		if (item == null)
			return null;
		if (m_preview != null && item.getView() == m_preview)
		{
			item = m_preview.findPeer(item);
			if (item == null)
				return null;
		}
		buildLookups();
		ItemDifference diff = (ItemDifference)m_byMerged.get(item);
		if (diff == null)
			diff = (ItemDifference)m_bySource.get(item);
		if (diff == null)
			diff = (ItemDifference)m_byTarget.get(item);
		return diff;
	}

	public ItemDifference getDifferencesForSourceItem(Item item)
	{
		buildLookups();
		return item == null ? null : (ItemDifference)m_bySource.get(item);
	}

	public ItemDifference getDifferencesForTargetItem(Item item)
	{
		buildLookups();
		return item == null ? null : (ItemDifference)m_byTarget.get(item);
	}

	/**
	 * True when the session holds no difference for the item.
	 */
	boolean checkUnknown(Item item)
	{
		return getDifferencesForMergedItem(item) == null;
	}

	private void buildLookups()
	{
		if (m_byMerged != null)
			return;
		m_bySource = new Hashtable();
		m_byTarget = new Hashtable();
		m_byMerged = new Hashtable();
		for (int i = 0; i < m_differences.size(); i++)
			addLookups((ItemDifference)m_differences.get(i));
	}

	private void addLookups(ItemDifference diff)
	{
		if (diff.getSourceItem() != null)
			m_bySource.put(diff.getSourceItem(), diff);
		if (diff.getTargetItem() != null)
			m_byTarget.put(diff.getTargetItem(), diff);
		if (diff.getMergedItem() != null)
			m_byMerged.put(diff.getMergedItem(), diff);
	}

	/**
	 * Called whenever a difference changed, so lookups and the preview are brought up to date.
	 */
	void differencesChanged()
	{
		m_bySource = null;
		m_byTarget = null;
		m_byMerged = null;
		m_changeCount++;
	}

	int getChangeCount()
	{
		return m_changeCount;
	}

	//
	// Compare
	//

	/**
	 * Finds the differences in scope and gives each its default action.
	 */
	public void compare()
	{
		if (m_state != State.CONNECTED)
			throw nwSDKRE("ALREADY_COMPARED", Res.getString("ALREADY_COMPARED"));
		Scope scope = getScope();
		if (!scope.isLegal(this))
			throw nwSDKRE("INVALID_SCOPE_SPECIFIED", Res.getString("INVALID_SCOPE_SPECIFIED"));
		scope.refresh(this);

		try
		{
			if (m_workspace)
				compareWorkspace(scope);
			else
				compareViews(scope);
		}
		finally
		{
			Object[] bins = m_recycleBins.values().toArray();
			for (int i = 0; i < bins.length; i++)
				((RecycleBin)bins[i]).close();
			m_recycleBins.clear();
			m_floatingShares.clear();
		}

		sortDifferences();
		m_state = State.COMPARED;
		differencesChanged();
	}

	/**
	 * Each file of the view in scope is compared with its working file by its status, and the
	 * files on disk that are not in the view become new files. A status record of a working file
	 * tells apart a file deleted on one side from a file never checked out.
	 */
	private void compareWorkspace(Scope scope)
	{
		com.cylavan.File.Type fileType = getServer().getTypes().FILE;
		try
		{
			Item[] files = scope.getItems(fileType);
			for (int i = 0; i < files.length; i++)
			{
				com.cylavan.File file = (com.cylavan.File)files[i];
				com.cylavan.File.Status status = file.getSmartStatus();
				int id;
				if (status.equals(com.cylavan.File.Status.CURRENT))
					continue;
				else if (status.equals(com.cylavan.File.Status.MODIFIED))
					id = 9910;
				else if (status.equals(com.cylavan.File.Status.MISSING))
					id = hasStatusRecord(file) ? 9915 : 9925;
				else if (status.equals(com.cylavan.File.Status.OUT_OF_DATE))
					id = 9930;
				else
					id = 9940;
				addDifference(fileType, DifferenceType.fromID(id), file, file);
			}

			if (!scope.areNotInViewFilesInScope())
				return;
			Hashtable inScope = new Hashtable();
			Item[] folders = scope.getItems(getServer().getTypes().FOLDER);
			for (int i = 0; i < folders.length; i++)
			{
				if (!scope.isUnambiguouslyInScope(folders[i]))
					continue;
				inScope.put(new Integer(folders[i].getID()), folders[i]);
				addNotInViewFiles(fileType, (Folder)folders[i]);
			}
			if (m_options.getFindNotInViewFolders())
				addNotInViewFolders(fileType, m_targetView.getRootFolder().getFolderTree(Filter.Context.BOTH, -1), inScope);
		}
		catch (IOException e)
		{
			throw nwSDKRE(null, e.getMessage(), e);
		}
	}

	/**
	 * Walks the folder tree of the view and its working folders; the files of a folder on disk
	 * that is not in the view, and of all folders under it, are new when its parent is in scope.
	 */
	private void addNotInViewFolders(com.cylavan.File.Type fileType, Folder folder, Hashtable inScope) throws IOException
	{
		Folder[] subFolders = folder.getSubFolders();
		for (int i = 0; i < subFolders.length; i++)
		{
			if (!subFolders[i].isNew())
				addNotInViewFolders(fileType, subFolders[i], inScope);
			else if (inScope.containsKey(new Integer(folder.getID())))
				addNotInViewTree(fileType, subFolders[i]);
		}
	}

	private void addNotInViewTree(com.cylavan.File.Type fileType, Folder folder) throws IOException
	{
		addNotInViewFiles(fileType, folder);
		Folder[] subFolders = folder.getSubFolders();
		for (int i = 0; i < subFolders.length; i++)
			addNotInViewTree(fileType, subFolders[i]);
	}

	/**
	 * A file on disk that is not in the view is new in the workspace, unless it has a status
	 * record: then it was checked out and has since been deleted from the view.
	 */
	private void addNotInViewFiles(com.cylavan.File.Type fileType, Folder folder) throws IOException
	{
		com.cylavan.File[] files = folder.getNotInViewFiles();
		for (int i = 0; i < files.length; i++)
		{
			int id = hasStatusRecord(files[i]) ? 9935 : 9905;
			addDifference(fileType, DifferenceType.fromID(id), files[i], files[i]);
		}
	}

	private boolean hasStatusRecord(com.cylavan.File file) throws IOException
	{
		return m_targetView.getFileStatusManager().getStatusInformation(new java.io.File(file.getFullName()),
			Platform.getCaseSensitiveFileNames()) != null;
	}

	/**
	 * Folders are compared first, so that folder differences come before those of their items.
	 */
	private void compareViews(Scope scope)
	{
		Folder.Type folderType = getServer().getTypes().FOLDER;
		compareType(scope, folderType);
		Object[] types = scope.getItemTypes().toArray();
		for (int i = 0; i < types.length; i++)
		{
			if (!(types[i] instanceof Folder.Type))
				compareType(scope, (Item.Type)types[i]);
		}
	}

	/**
	 * Matches each source item in scope with the target view, then adds the target items in the
	 * matching folders that have no match in the source view.
	 */
	private void compareType(Scope scope, Item.Type type)
	{
		Hashtable matched = new Hashtable();
		Item[] sources = scope.getItems(type);
		for (int i = 0; i < sources.length; i++)
		{
			Item target = m_comparer.find(m_targetView, sources[i]);
			if (target != null)
				matched.put(target, target);
			addDifference(type, sources[i], target);
		}

		if (!scope.areUnmatchedTargetsInScope())
			return;
		Item[] folders = scope.getItems(getServer().getTypes().FOLDER);
		for (int i = 0; i < folders.length; i++)
		{
			if (!scope.isUnambiguouslyInScope(folders[i]))
				continue;
			Folder targetFolder = (Folder)m_comparer.find(m_targetView, folders[i]);
			if (targetFolder == null)
				continue;
			Object[] targets = type instanceof Folder.Type ? targetFolder.getSubFolders() : targetFolder.getItems(type).toArray();
			for (int j = 0; j < targets.length; j++)
			{
				// A target item whose match in the source view is out of scope is left out.
				if (!matched.containsKey(targets[j]) && m_comparer.find(m_sourceView, (Item)targets[j]) == null)
					addDifference(type, null, (Item)targets[j]);
			}
		}
	}

	private void addDifference(Item.Type type, Item source, Item target)
	{
		DifferenceType dt = DifferenceType.lookup(getMatchState(type, source, target));
		if (dt == null || dt.isAlwaysIgnored())
			return;
		if (!dt.isDifference() && !m_options.getVerboseDifferences(type))
			return;
		addDifference(type, dt, source, target);
	}

	private void addDifference(Item.Type type, DifferenceType dt, Item source, Item target)
	{
		ItemDifference diff = new ItemDifference(this, type, dt, source, target);
		m_differences.add(diff);
		if (m_byMerged != null)
			addLookups(diff);
	}

	/**
	 * The conditions between a source item and its match. On one branch the higher revision is
	 * the modified one; on different branches each one beyond the base both last had in common
	 * (see setBranchesAndModified). Items whose folders do not
	 * match were moved: in the view whose folder the other view lacks, else in the view whose
	 * item came into its folder last (see movedTime). The difference of the parent folder,
	 * compared first, tells whether the parent is left out of the target: ignored, or failed (it
	 * needs review).
	 */
	private MatchState getMatchState(Item.Type type, Item source, Item target)
	{
		MatchState ms = new MatchState();
		ms.setItemType(type);
		ms.setMergeType(m_mergeType);
		boolean inSource = source != null;
		boolean inTarget = target != null && !target.isDeleted();
		ms.setItemPresentInSource(inSource);
		ms.setItemPresentInTarget(inTarget);
		ItemDifference parent = inSource ? getDifferencesForSourceItem(source.getParentFolder()) : getDifferencesForTargetItem(target.getParentFolder());
		boolean parentLeftOut = parent != null && (parent.getTargetItem() == null || parent.getTargetItem().isDeleted());
		ms.setParentFolderFailed(parentLeftOut && parent.getAction().equals(MergeAction.NEEDS_REVIEW));
		ms.setParentFolderIgnored(parentLeftOut && parent.getAction().equals(MergeAction.IGNORE));
		if (!inSource)
		{
			// A target item deleted in the source: compared with the source revision deleted.
			Item deleted = findInRecycleBin(m_sourceView, type, target);
			ms.setItemDeletedInSource(deleted != null);
			if (deleted != null && inTarget)
				setBranchesAndModified(ms, deleted, target);
		}
		if (!inTarget)
			ms.setItemDeletedInTarget(target != null || findInRecycleBin(m_targetView, type, source) != null);
		if (inSource)
		{
			Folder targetFolder = source.getParentFolder() == null ? null : (Folder)m_comparer.find(m_targetView, source.getParentFolder());
			ms.setTargetFolderHasFloatingShares(targetFolder != null && getFloatingShares(type).isIn(targetFolder));
			ms.setTargetViewHasMultipleFloatingSharesWithSameOID(getFloatingShares(type).count(source.getObjectID()) > 1);
			ms.setSourceItemOnRootBranch(source.getObjectID() == source.getRootObjectID());
		}
		if (!inSource || !inTarget)
			return ms;

		boolean branched = setBranchesAndModified(ms, source, target);
		ms.setItemReadOnlyInTarget(target.isReadOnly());
		ms.setTargetIsFloating(isFloating(target));
		ms.setTargetChildShareOfSource(!branched && isDerivedShare(target) && !isDerivedShare(source));
		ms.setSomeChangedPropertiesExcludedFromMerge(hasChangesLeftOut(type, source, target));
		if (source instanceof com.cylavan.File)
			ms.setItemsHaveSameContent(((com.cylavan.File)source).getMD5().equals(((com.cylavan.File)target).getMD5()));
		Folder sourceParent = source.getParentFolder();
		Folder targetParent = target.getParentFolder();
		boolean movedInSource = false, movedInTarget = false;
		if (sourceParent != null && targetParent != null)
		{
			Item sourceParentInTarget = m_comparer.find(m_targetView, sourceParent);
			if (sourceParentInTarget == null || sourceParentInTarget.getItemID() != targetParent.getItemID())
			{
				boolean newFolderInSource = sourceParentInTarget == null;
				boolean newFolderInTarget = m_comparer.find(m_sourceView, targetParent) == null;
				boolean targetLater = movedTime(target).isAfter(movedTime(source));
				movedInSource = newFolderInSource || !newFolderInTarget && !targetLater;
				movedInTarget = newFolderInTarget || !newFolderInSource && targetLater;
			}
		}
		ms.setItemMovedInSource(movedInSource);
		ms.setItemMovedInTarget(movedInTarget);
		return ms;
	}

	/**
	 * When the item came into its folder: the time of its first view member revision there (a
	 * move is a revision of the member's path, not of the item, so it leaves ModifiedTime).
	 */
	private static DateTime movedTime(Item item)
	{
		int folderID = item.getParentFolder().getItemID();
		ViewMemberRevision[] revisions = item.getViewMemberRevisions();
		for (int i = 0; i < revisions.length; i++)
		{
			if (revisions[i].getParentFolderItemID() == folderID)
				return revisions[i].getTime();
		}
		return null;
	}

	/**
	 * Whether the items are on different branches, and which was modified: on one branch the
	 * higher revision, on different branches each one whose revision is beyond the base both last
	 * had in common (MergeData.commonBase), or where none is known the later modified one.
	 */
	private static boolean setBranchesAndModified(MatchState ms, Item source, Item target)
	{
		boolean branched = source.getObjectID() != target.getObjectID();
		ms.setItemsInDifferentBranches(branched);
		if (branched)
		{
			int[] base = MergeData.commonBase(source, target);
			ms.setItemModifiedInSource(base != null ? source.getRevisionNumber() > base[0] : source.getModifiedTime().isAfter(target.getModifiedTime()));
			ms.setItemModifiedInTarget(base != null ? target.getRevisionNumber() > base[1] : target.getModifiedTime().isAfter(source.getModifiedTime()));
		}
		else
		{
			ms.setItemModifiedInSource(source.getRevisionNumber() > target.getRevisionNumber());
			ms.setItemModifiedInTarget(target.getRevisionNumber() > source.getRevisionNumber());
		}
		return branched;
	}

	/**
	 * A floating item follows the tip: its behavior pins it to no configuration time.
	 */
	private static boolean isFloating(Item item)
	{
		Property time = item.getType().getProperties().find("ConfigurationTime");
		return time != null && DateTimeProperty.VALUE_NOT_SET.equals(item.getDateTimeValue(time));
	}

	private static boolean isDerivedShare(Item item)
	{
		Property state = item.getType().getProperties().find("ShareState");
		return state != null && item.getIntegerValue(state) == ViewMember.ShareState.DERIVED_SHARE.getID();
	}

	/**
	 * The target view's floating shares of the type: derived shares that follow their share
	 * parent, found in one walk of the view a type.
	 */
	private FloatingShares getFloatingShares(Item.Type type)
	{
		FloatingShares shares = (FloatingShares)m_floatingShares.get(type.getName());
		if (shares == null)
		{
			shares = new FloatingShares(type);
			shares.add(m_targetView.getRootFolder());
			m_floatingShares.put(type.getName(), shares);
		}
		return shares;
	}

	/**
	 * How many floating shares the view holds of each object ID, and the IDs of the folders that
	 * hold one.
	 */
	private static final class FloatingShares
	{
		private final Item.Type m_type;
		private final PropertyCollection m_properties;
		private final Hashtable m_countByObjectID = new Hashtable();
		private final Hashtable m_folders = new Hashtable();

		FloatingShares(Item.Type type)
		{
			m_type = type;
			m_properties = new PropertyCollection((Property[])VCMReporter.getProperties(type, new String[]{ "ShareState", "ConfigurationTime" }).toArray(new Property[0]));
		}

		void add(Folder folder)
		{
			ViewMemberCollection items = m_type instanceof Folder.Type ? new ViewMemberCollection(folder.getSubFolders()) : folder.getItems(m_type);
			items.getCache().populate(m_properties);
			for (int i = 0; i < items.size(); i++)
			{
				Item item = (Item)items.get(i);
				if (isDerivedShare(item) && isFloating(item))
				{
					Integer count = (Integer)m_countByObjectID.get(new Integer(item.getObjectID()));
					m_countByObjectID.put(new Integer(item.getObjectID()), new Integer(count == null ? 1 : count.intValue() + 1));
					m_folders.put(new Integer(folder.getItemID()), folder);
				}
			}
			Folder[] subFolders = folder.getSubFolders();
			for (int i = 0; i < subFolders.length; i++)
				add(subFolders[i]);
		}

		int count(int objectID)
		{
			Integer count = (Integer)m_countByObjectID.get(new Integer(objectID));
			return count == null ? 0 : count.intValue();
		}

		boolean isIn(Folder folder)
		{
			return m_folders.containsKey(new Integer(folder.getItemID()));
		}
	}

	/**
	 * A property a user changes but the merge leaves out (attachments are merged as a whole) has
	 * different values in the two items.
	 */
	private boolean hasChangesLeftOut(Item.Type type, Item source, Item target)
	{
		Object[] properties = type.getProperties().toArray();
		for (int i = 0; i < properties.length; i++)
		{
			Property property = (Property)properties[i];
			if (property.isUserModifiable() && !m_options.isMergeable(property) && !Options.isAttachmentProperty(property)
				&& !Property.areValuesEqual(getDefaultValue(source, property), getDefaultValue(target, property)))
				return true;
		}
		return false;
	}

	/**
	 * The item as the view's recycle bin holds it, or null; the compare keeps one bin a view.
	 */
	private Item findInRecycleBin(View view, Item.Type type, Item item)
	{
		if (item == null)
			return null;
		RecycleBin bin = (RecycleBin)m_recycleBins.get(view);
		if (bin == null)
		{
			bin = getRecycleBin(view);
			m_recycleBins.put(view, bin);
		}
		return bin.findItem(type, item.getItemID());
	}

	/**
	 * The recycle bin of a compared view.
	 */
	protected RecycleBin getRecycleBin(View view)
	{
		return view.getRecycleBin();
	}

	/**
	 * Folders first, shallow before deep, then the other items, each group in compare order
	 * (Collections.sort is stable).
	 */
	private void sortDifferences()
	{
		Collections.sort(m_differences, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				return rank((ItemDifference)o1) - rank((ItemDifference)o2);
			}
		});
	}

	private static int rank(ItemDifference diff)
	{
		if (!(diff.getType() instanceof Folder.Type))
			return Integer.MAX_VALUE;
		int depth = 0;
		for (Folder f = diff.getOriginalMergedItem().getParentFolder(); f != null; f = f.getParentFolder())
			depth++;
		return depth;
	}

	//
	// Commit
	//

	/**
	 * True when the session is compared, may be changed, has an action to take and no difference
	 * that still needs review or an unresolved merge.
	 */
	public boolean canCommit()
	{
		if (m_state != State.COMPARED || m_readOnly || m_mergeType.equals(MergeType.COMPARE))
			return false;
		boolean hasAction = false;
		for (int i = 0; i < m_differences.size(); i++)
		{
			ItemDifference diff = (ItemDifference)m_differences.get(i);
			if (diff.isUnresolved())
				return false;
			if (!diff.getAction().equals(MergeAction.IGNORE))
				hasAction = true;
		}
		return hasAction;
	}

	public void commit()
	{
		if (m_readOnly)
			throw nwSDKRE("CANNOT_COMMIT_READONLY_SESSION", Res.getString("CANNOT_COMMIT_READONLY_SESSION"));
		if (m_state != State.COMPARED)
			throw nwSDKRE("MUST_COMPARE_PRIOR_TO_COMMIT", Res.getString("MUST_COMPARE_PRIOR_TO_COMMIT"));
		if (m_mergeType.equals(MergeType.COMPARE))
			throw nwSDKRE("COMPARE_DOES_NOT_SUPPORT", Res.getString("COMPARE_DOES_NOT_SUPPORT"));
		for (int i = 0; i < m_differences.size(); i++)
		{
			if (((ItemDifference)m_differences.get(i)).isUnresolved())
				throw nwSDKRE("MUST_RESOLVE_CONFLICTS_PRIOR_TO_COMMIT", Res.getString("MUST_RESOLVE_CONFLICTS_PRIOR_TO_COMMIT"));
		}

		if (m_workspace)
		{
			commitWorkspace();
			m_state = State.COMMITTED;
			differencesChanged();
			return;
		}
		// The actions and the change package that records them go in one transaction.
		m_changePackage = ChangeSession.recordCommit(this, m_changePackage, getSessionName(), new Runnable()
		{
			public void run()
			{
				commitViews();
				m_state = State.COMMITTED;
				differencesChanged();
			}
		});
	}

	/**
	 * The name of a view session, which a new change package of its commit takes: the merge
	 * type, the views it changes and the server.
	 */
	private String getSessionName()
	{
		String server = getServer().getAddress();
		if (m_mergeType.equals(MergeType.PROMOTE))
			return Res.formatKey("SESSION_NAME_PROMOTE_FMT", new Object[]{ m_sourceView.getName(), server });
		if (m_mergeType.equals(MergeType.REBASE))
			return Res.formatKey("SESSION_NAME_REBASE_FMT", new Object[]{ m_targetView.getName(), server });
		return Res.formatKey("SESSION_NAME_REPLICATE_FMT", new Object[]{ m_sourceView.getName(), m_targetView.getName(), server });
	}

	/**
	 * Checks in, checks out or deletes by action: a delete of a file not in the view deletes the
	 * working file, any other delete removes the item from the view.
	 */
	private void commitWorkspace()
	{
		Vector checkin = new Vector();
		Vector forceCheckin = new Vector();
		Vector checkout = new Vector();
		Vector forceCheckout = new Vector();
		try
		{
			for (int i = 0; i < m_differences.size(); i++)
			{
				ItemDifference diff = (ItemDifference)m_differences.get(i);
				com.cylavan.File file = (com.cylavan.File)diff.getSourceItem();
				MergeAction action = diff.getAction();
				if (action.equals(MergeAction.ADD) || action.equals(MergeAction.CHECKIN))
					checkin.add(file);
				else if (action.equals(MergeAction.CHECKIN_AND_OVERWRITE))
					forceCheckin.add(file);
				else if (action.equals(MergeAction.CHECKOUT))
					checkout.add(file);
				else if (action.equals(MergeAction.CHECKOUT_AND_OVERWRITE))
					forceCheckout.add(file);
				else if (action.equals(MergeAction.DELETE))
				{
					if (file.isNew())
					{
						java.io.File workingFile = new java.io.File(file.getFullName());
						workingFile.delete();
						m_targetView.getFileStatusManager().deleteStatusInformation(workingFile, Platform.getCaseSensitiveFileNames());
					}
					else
						file.remove();
				}
			}
		}
		catch (IOException e)
		{
			throw nwSDKRE(null, e.getMessage(), e);
		}
		checkin(checkin, false);
		checkin(forceCheckin, true);
		checkout(checkout, false);
		checkout(forceCheckout, true);
	}

	private void checkin(Vector files, boolean force)
	{
		if (files.size() == 0)
			return;
		CheckinOptions options = m_options.getCheckinOptions() == null ? new CheckinOptions(m_targetView) : new CheckinOptions(m_options.getCheckinOptions());
		if (force)
			options.setForceCheckin(true);
		CheckinManager manager = m_targetView.createCheckinManager(options);
		manager.checkin((com.cylavan.File[])files.toArray(new com.cylavan.File[files.size()]));
		manager.commit();
	}

	private void checkout(Vector files, boolean force)
	{
		if (files.size() == 0)
			return;
		CheckoutOptions options = new CheckoutOptions(m_targetView);
		options.setForceCheckout(force);
		CheckoutManager manager = m_targetView.createCheckoutManager(options);
		manager.checkout((com.cylavan.File[])files.toArray(new com.cylavan.File[files.size()]));
		manager.commit();
	}

	/**
	 * Applies the action of each difference in order (folders first), checks in the file
	 * revisions the actions built and gives the target items the behaviors the actions set.
	 */
	private void commitViews()
	{
		for (int i = 0; i < m_differences.size(); i++)
		{
			ItemDifference diff = (ItemDifference)m_differences.get(i);
			MergeAction action = diff.getAction();
			if (action.includes(MergeAction.RE_PIN) && diff.getTargetItem() != null)
				m_itemBehavior.put(diff.getTargetItem(), diff.getTargetItem().getBehavior());
			if ((action.includes(MergeAction.SHARE) || action.includes(MergeAction.REVERSE_SHARE)) && diff.getSourceItem() != null)
				m_itemBehavior.put(diff.getSourceItem(), diff.getSourceItem().getBehavior());
			Share share = action.includes(MergeAction.REVERSE_SHARE) && diff.getSourceItem() != null ? diff.getSourceItem().getShare() : null;
			if (share != null)
				m_itemReference.put(diff.getSourceItem(), share);
		}

		for (int i = 0; i < m_differences.size(); i++)
		{
			ItemDifference diff = (ItemDifference)m_differences.get(i);
			diff.getAction().apply(diff);
		}

		Object[] revisions = m_updateFiles.keySet().toArray();
		for (int i = 0; i < revisions.length; i++)
			((Revision)revisions[i]).checkin();
		m_updateFiles.clear();
		m_itemReference.clear();

		Object[] items = m_itemBehavior.keySet().toArray();
		for (int i = 0; i < items.length; i++)
		{
			Item item = (Item)items[i];
			if (item.getView().getID() == m_targetView.getID())
				item.setBehavior((ViewMemberBehavior)m_itemBehavior.get(item));
		}
		m_itemBehavior.clear();
	}

	/**
	 * A file revision to check in to the target: the merged content of its difference, or else
	 * the content of the source file.
	 */
	private final class Revision
	{
		private final com.cylavan.File m_target;
		private final com.cylavan.File m_source;
		private final java.io.File m_content;
		private final CheckinOptions m_checkinOptions;

		Revision(com.cylavan.File target, com.cylavan.File source, java.io.File content, CheckinOptions options)
		{
			m_target = target;
			m_source = source;
			m_content = content;
			m_checkinOptions = options;
		}

		void checkin()
		{
			java.io.File content = m_content;
			java.io.File temp = null;
			try
			{
				if (content == null)
				{
					temp = getTempFile(m_source.getName());
					CheckoutManager checkout = m_source.getView().createCheckoutManager();
					checkout.getOptions().setMarkUnlockedFilesReadOnly(false);
					checkout.getOptions().setForceCheckout(true);
					checkout.checkoutTo(m_source, temp);
					checkout.commit();
					m_source.getView().getFileStatusManager().deleteStatusInformation(temp, true);
					content = temp;
				}
				CheckinManager manager = m_target.getView().createCheckinManager(m_checkinOptions);
				manager.checkinFrom(m_target, content);
				manager.commit();
			}
			catch (IOException e)
			{
				throw nwSDKRE(null, e.getMessage(), e);
			}
			finally
			{
				if (temp != null)
					temp.delete();
			}
		}
	}

	/**
	 * The revision that checks the content of the target's difference in to the target file, or
	 * null when there is nothing to check in: no source content, or the same content. With
	 * updateNow the revision is checked in at once and null is returned.
	 */
	Object makeRevisionFrom(com.cylavan.File target, CheckinOptions options, boolean updateNow)
	{
		ItemDifference diff = getDifferencesForTargetItem(target);
		if (diff == null)
			return null;
		java.io.File content = diff.getMergedFileContent();
		com.cylavan.File source = diff.getSourceItem() instanceof com.cylavan.File ? (com.cylavan.File)diff.getSourceItem() : null;
		if (content == null && (source == null || source.getMD5().equals(target.getMD5())))
			return null;
		Revision revision = new Revision(target, source, content, options);
		if (!updateNow)
			return revision;
		revision.checkin();
		return null;
	}

	//
	// Merge preview
	//

	/**
	 * The preview of the target view with the differences in it; built on first use. As in
	 * VCMFolder.getItems, each type is looked up among the preview items before its items are
	 * added, so the server is never asked for the items of a preview folder that stands for a
	 * source folder (such a folder has no view member ID in the target).
	 */
	public MergePreview getMergePreview()
	{
		if (m_preview == null)
		{
			m_preview = new MergePreview(this);
			ItemDifference[] diffs = getDifferences();
			for (int i = 0; i < diffs.length; i++)
			{
				m_preview.addTypeToItemIDMap(diffs[i].getType());
				addItemDifferenceForPreview(diffs[i]);
			}
		}
		return m_preview;
	}

	/**
	 * Places the difference's item in the preview folder that matches its target folder.
	 */
	void addItemDifferenceForPreview(ItemDifference diff)
	{
		if (m_preview == null)
			return;
		VCMFolder folder = ((VCMFolder)m_preview.getRootFolder()).find(diff.getTargetFolder());
		if (folder != null)
			folder.addChild(diff, null);
		differencesChanged();
	}

	int getNextVMIDForPreview()
	{
		return m_nextVMIDForPreview--;
	}

	/**
	 * The preview items of the type that the preview folder holds.
	 */
	Item[] getItemCollection(VCMFolder folder, String typeName)
	{
		return m_preview == null ? new Item[0] : m_preview.getPreviewItems(folder, typeName);
	}

	//
	// Working files
	//

	/**
	 * The session's own folder in the temporary directory, made on first use.
	 */
	String getRootDirectory()
	{
		if (m_rootDirectory == null)
		{
			java.io.File temp = new java.io.File(Platform.getTempDirectoryPath());
			for (long stamp = System.currentTimeMillis(); m_rootDirectory == null; stamp++)
			{
				java.io.File folder = new java.io.File(temp, "VCM" + Long.toHexString(stamp));
				if (folder.mkdirs())
					m_rootDirectory = folder;
			}
		}
		return m_rootDirectory.getAbsolutePath();
	}

	java.io.File getVault()
	{
		java.io.File vault = new java.io.File(getRootDirectory(), "vault");
		vault.mkdirs();
		return vault;
	}

	java.io.File getPreviewRoot()
	{
		return new java.io.File(getRootDirectory(), "preview");
	}

	/**
	 * A new file with the name in the session's temporary folder; a number is put in front of the
	 * name when one with the name exists.
	 */
	java.io.File getTempFile(String name)
	{
		java.io.File folder = new java.io.File(getRootDirectory(), "temp");
		folder.mkdirs();
		java.io.File file = new java.io.File(folder, name);
		for (int i = 1; file.exists(); i++)
			file = new java.io.File(folder, i + name);
		return file;
	}

	Repository getRepository()
	{
		if (m_repository == null)
			m_repository = new Repository(this);
		return m_repository;
	}

	/**
	 * Deletes the session's working files and closes its preview.
	 */
	public void remove()
	{
		if (m_preview != null)
		{
			m_preview.close();
			m_preview = null;
		}
		if (m_rootDirectory != null)
		{
			deleteTree(m_rootDirectory);
			m_rootDirectory = null;
		}
		m_repository = null;
	}

	private static void deleteTree(java.io.File file)
	{
		java.io.File[] children = file.listFiles();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
				deleteTree(children[i]);
		}
		file.delete();
	}

	//
	// Session documents
	//

	/**
	 * Makes this session the record of a check-in: one committed difference for each change, of
	 * the difference type the change names.
	 */
	public void setCheckinChanges(ChangePackage cp, Object[] changes)
	{
		verifyChangeable();
		m_changePackage = cp;
		m_differences.clear();
		for (int i = 0; i < changes.length; i++)
		{
			ChangeSession.CheckinChange change = (ChangeSession.CheckinChange)changes[i];
			addDifference((Item.Type)change.getType(), DifferenceType.fromID(change.getChangeType()), change.getSource(), change.getTarget());
		}
		m_state = State.COMMITTED;
		differencesChanged();
	}

	/**
	 * Writes the session document: the views, the state, each difference with its items (type,
	 * item ID, object ID and revision), action and difference type, then the session's vault.
	 */
	public void saveTo(java.io.File file, boolean saveProperties) throws IOException
	{
		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Encoding.UTF_8.getPlatformName()));
		try
		{
			out.write(MessageFormat.format("<s m=\"{0}\" v=\"{1}\" w=\"{2}\" x=\"{3}\" p=\"{4}\">",
				new Object[]{ Integer.toString(m_mergeType.toInt()), Integer.toString(m_state.m_state),
							  Integer.toString(m_sourceView.getID()), Integer.toString(m_targetView.getID()),
							  Integer.toString(m_changePackage == null ? -1 : m_changePackage.getID()) }));
			for (int i = 0; i < m_differences.size(); i++)
			{
				ItemDifference diff = (ItemDifference)m_differences.get(i);
				out.write(MessageFormat.format("<d i=\"{0}\" a=\"{1}\">",
					new Object[]{ MergeData.lookupType.get(diff.getType().getName()), diff.getAction().toSerializedString() }));
				saveItem(out, "src", diff.getSourceItem());
				saveItem(out, "tgt", diff.getTargetItem());
				diff.getDifferenceType().saveTo(out);
				out.write("</d>");
			}
			getRepository().saveTo(out, saveProperties);
			out.write("</s>");
		}
		finally
		{
			out.close();
		}
	}

	private static void saveItem(Writer out, String name, Item item) throws IOException
	{
		if (item == null || item.isNew())
			return;
		out.write(MessageFormat.format("<{0} c=\"{1}\" o=\"{2}\" r=\"{3}\"/>",
			new Object[]{ name, Integer.toString(item.getItemID()), Integer.toString(item.getObjectID()), Integer.toString(item.getRevisionNumber()) }));
	}

	/**
	 * Writes the folders of the list, each as an operation that includes that folder alone, in
	 * the form FolderScope.restoreFrom reads.
	 */
	void saveTo(FolderListManager folders, Writer writer)
	{
		try
		{
			writer.write("<FolderListManager><FolderOperations>");
			Object[] list = folders.getFolders().toArray();
			for (int i = 0; i < list.length; i++)
			{
				writer.write(MessageFormat.format("<FolderOperation excluded=\"false\" itemId=\"{0}\" depth=\"0\" context=\"{1}\"/>",
					new Object[]{ Integer.toString(folders.getFolderID((Folder)list[i])), Integer.toString(Filter.Context.SERVER.getID()) }));
			}
			writer.write("</FolderOperations></FolderListManager>");
		}
		catch (IOException e)
		{
			throw nwSDKRE(null, e.getMessage(), e);
		}
	}

	/**
	 * The target revisions a committed session document records, found in the view.
	 */
	public static ViewMemberCollection resolve(View view, java.io.File file)
	{
		Session session = new Session(MergeType.COMPARE, view, view);
		ViewMemberCollection result = new ViewMemberCollection();
		XMLElement root;
		try
		{
			root = XMLDocument.build(file, false).getRootElement();
		}
		catch (XMLException e)
		{
			throw session.nwSDKRE(null, e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw session.nwSDKRE(null, e.getMessage(), e);
		}
		if (State.fromInt(Integer.parseInt(root.getAttributeValue("v"))) != State.COMMITTED)
			throw session.nwSDKRE("INVALID_SESSION_STATE", Res.getString("INVALID_SESSION_STATE"));

		XMLElement[] diffs = root.getChildren("d");
		for (int i = 0; i < diffs.length; i++)
		{
			XMLElement target = diffs[i].getChild("tgt");
			if (target == null)
				continue;
			Item.Type type = (Item.Type)view.getServer().getTypes().find((String)MergeData.lookupType.get(diffs[i].getAttributeValue("i")));
			Item item = view.findItem(type, Integer.parseInt(target.getAttributeValue("c")));
			if (item == null)
				continue;
			result.add(ScopeHelper.resolve(session, item, Integer.parseInt(target.getAttributeValue("o")),
				Integer.parseInt(target.getAttributeValue("r")), null, null));
		}
		return result;
	}

	//
	// Items
	//

	/**
	 * Fetches the compare properties of the items at once, type by type.
	 */
	void populateArray(Item[] items, boolean compare, boolean merge, boolean content)
	{
		Hashtable byType = new Hashtable();
		for (int i = 0; i < items.length; i++)
		{
			ViewMemberCollection vmc = (ViewMemberCollection)byType.get(items[i].getType());
			if (vmc == null)
			{
				vmc = new ViewMemberCollection();
				byType.put(items[i].getType(), vmc);
			}
			vmc.add(items[i]);
		}
		Object[] types = byType.keySet().toArray();
		for (int i = 0; i < types.length; i++)
		{
			((ViewMemberCollection)byType.get(types[i])).getCache().populate(propertiesFor((Type)types[i], m_options, compare, merge, content));
		}
	}

	/**
	 * The properties the session reads of the type's items: with compare, those that identify
	 * a revision and its place; with merge, those a merge copies; with content, the content
	 * digest of files.
	 */
	PropertyCollection propertiesFor(Type type, Options options, boolean compare, boolean merge, boolean content)
	{
		Vector result = new Vector();
		if (compare)
		{
			String[] names = new String[]{ "ID", "ItemID", "RootObjectID", "RevisionNumber", "DotNotation", "ModifiedTime", "Name", "Folder",
										   "ShareState", "ConfigurationTime" };
			result.addAll(VCMReporter.getProperties(type, names));
		}
		if (merge)
		{
			Object[] properties = type.getProperties().toArray();
			for (int i = 0; i < properties.length; i++)
			{
				if (options.isMergeable((Property)properties[i]) && !result.contains(properties[i]))
					result.add(properties[i]);
			}
		}
		if (content)
		{
			Property md5 = type.getProperties().find("MD5");
			if (md5 != null && !result.contains(md5))
				result.add(md5);
		}
		return new PropertyCollection((Property[])result.toArray(new Property[result.size()]));
	}

	/**
	 * The item's display name, with its revision when withRevision is set.
	 */
	String getDisplayName(Item item, boolean withRevision)
	{
		String name = item.getDisplayName();
		if (item.isDeleted())
			name = Res.formatKey("ITEM_DELETED_FMT", new Object[]{ name });
		if (withRevision)
			name = name + Res.formatKey("FILE_VERSION_SUFFIX_FMT", new Object[]{ Integer.toString(item.getRevisionNumber()) });
		return name;
	}

	/**
	 * The source view at its tip, for a reverse share.
	 */
	View getSourceTipConfig()
	{
		if (m_sourceTip == null)
			m_sourceTip = m_sourceView.getConfiguration().isTip() ? m_sourceView : new View(m_sourceView, ViewConfiguration.createTip());
		return m_sourceTip;
	}

	Item shareImpl(Item source, Folder folder)
	{
		return source.shareTo(folder);
	}

	/**
	 * Reverse-shares the source item into the folder; the table maps the new item to the item it
	 * was shared from.
	 */
	Hashtable reverseShareToImpl(Item source, Folder folder, View tip, ViewMemberBehavior behavior, Share share)
	{
		return source.reverseShareToImpl(folder, tip, source, behavior, share);
	}

	void setLock(Item item, int lockType)
	{
		ViewMemberCollection vmc = new ViewMemberCollection();
		vmc.add(item);
		if (lockType == ViewMember.LockType.EXCLUSIVE.getID())
			vmc.lockExclusive(false);
		else if (lockType == ViewMember.LockType.NON_EXCLUSIVE.getID())
			vmc.lockNonExclusive();
		else if (lockType == ViewMember.LockType.UNLOCKED.getID())
			vmc.unlock();
	}

	void setAttachments(Item target, Item source)
	{
		target.setAttachments(source.getAttachments());
	}

	Item copyItem(Item source, int flags)
	{
		return source.copyItem(flags);
	}

	Object getDefaultValue(ViewMember vm, Property property)
	{
		return vm.getDefaultValue(property);
	}

	void setCachedValue(ViewMember vm, Property property, Object value)
	{
		vm.setCachedValue(property, value);
	}

	Object getCacheValue(ViewMember vm, String propertyName)
	{
		return vm.getCachedValue(propertyName);
	}

	void setCacheValue(ViewMember vm, String propertyName, Object value)
	{
		vm.setCachedValue(propertyName, value);
	}

	void markClean(ViewMember vm)
	{
		vm.markClean();
	}

	void setVMID(ViewMember vm, int vmid)
	{
		vm.setVMID(vmid);
	}

	void setReadOnly(CylaVanCollection collection, boolean readOnly)
	{
		collection.setReadOnly(readOnly);
	}

	/**
	 * Records a target item the commit found already deleted. A deleted folder is recorded with
	 * its subfolders when recursive is set, so the items under it are skipped too.
	 */
	void markDeleted(Item item, boolean deleted, boolean recursive)
	{
		if (!(item instanceof Folder))
			return;
		if (deleted)
			m_deletedFolders.put(new Integer(item.getItemID()), Boolean.TRUE);
		else
			m_deletedFolders.remove(new Integer(item.getItemID()));
		if (recursive)
		{
			Folder[] subFolders = ((Folder)item).getSubFolders();
			for (int i = 0; i < subFolders.length; i++)
				markDeleted(subFolders[i], deleted, true);
		}
	}

	//
	// Values of the vault's stored properties
	//

	Boolean toBoolean(Boolean value)
	{
		return value;
	}

	Integer toInteger(Integer value)
	{
		return value;
	}

	Long toLong(Long value)
	{
		return value;
	}

	Double toDouble(Double value)
	{
		return value;
	}

	String toString(String value)
	{
		return value;
	}

	/**
	 * A map value is stored as the Base64 of its text, which the vault reads back as a string.
	 */
	String toString(MapProperty property, Object value)
	{
		return Base64.encode(property.getDisplayValue(value).getBytes());
	}

	//
	// Exceptions and events
	//

	SDKRuntimeException nwSDKRE(String key, String message)
	{
		return new CommandExceptionEx().nwSDKRE(key, message);
	}

	SDKRuntimeException nwSDKRE(String key, String message, Throwable t)
	{
		return new CommandExceptionEx().nwSDKRE(key, message, t);
	}

	/**
	 * Throws the DisembodiedException for the item.
	 */
	void thrwDE(String message, ViewMember vm)
	{
		new CommandExceptionEx().thrwDE(message, vm);
	}

	CheckinEvent nwChknE(CheckinManager manager, CheckinOptions options, java.io.File workingFile, com.cylavan.File file,
						 boolean finished, boolean successful, boolean canceled, com.cylavan.File.CheckInResult result, Throwable error)
	{
		return new NetMonitor.CommandProcessorPasswordEventEx().nwChknE(manager, options, workingFile, file, finished, successful, canceled, result, error);
	}

	/**
	 * Opens CommandException's exception helpers to this package.
	 */
	private static final class CommandExceptionEx extends CommandException
	{
		private static final long serialVersionUID = 4718270155862915061L;

		CommandExceptionEx()
		{
			super(null);
		}

		protected SDKRuntimeException nwSDKRE(String key, String message)
		{
			return super.nwSDKRE(key, message);
		}

		protected SDKRuntimeException nwSDKRE(String key, String message, Throwable t)
		{
			return super.nwSDKRE(key, message, t);
		}

		protected void thrwDE(String message, ViewMember vm)
		{
			super.thrwDE(message, vm);
		}
	}
}
