/*
 * Defines a scope as a set of folders combined with an item type filter. The constructors store a
 * prospective folder list in m_newFolders and an ItemTypeScope in m_types; when no types or an
 * empty collection is given, the filter defaults to the server's FILE type. refresh must run
 * before getItems, getIncludedRevision, isUnambiguouslyInScope, populate and countItems. It copies
 * the folder list into the session's compare source view as m_currentFolders and rebuilds
 * m_parents from it. rebuild re-resolves the folders by ID in the session's source view, and
 * saveTo and restoreFrom write and read the type scope and the folder list.
 */
package com.cylavan.viewcomparemerge;

import com.cylavan.File;
import com.cylavan.Filter;
import com.cylavan.Folder;
import com.cylavan.FolderListManager;
import com.cylavan.Item;
import com.cylavan.Type;
import com.cylavan.TypeCollection;
import com.cylavan.util.Assert;
import com.cylavan.xml.XMLElement;

import java.io.Writer;
import java.util.Vector;

public class FolderScope extends Scope
{


	
	/**
	 * Non-recursive and with no type filter, so only this folder itself is in scope, with the
	 * default FILE type.
	 */
	public FolderScope(Folder parent)
	{
		this(parent, false);
	}

	
	public FolderScope(Folder parent, Item.Type type)
	{
		this(parent, false, type);
	}

	
	public FolderScope(Folder parent, TypeCollection types)
	{
		this(parent, false, types);
	}

	
	/**
	 * A null TypeCollection is passed on, so init falls back to the FILE type.
	 */
	public FolderScope(Folder parent, boolean recursive)
	{
		this(parent, recursive, (TypeCollection)null);
	}

	
	public FolderScope(Folder parent, boolean recursive, Item.Type type)
	{
		// A single type is wrapped in a one-element collection; a null type means the default FILE
		// filter.
		this(parent, recursive, type == null ? (TypeCollection)null :
								 new TypeCollection(new Type[] { type }));
	}

	
	/**
	 * The folder list is built in the parent's own view, not a session view, and becomes
	 * m_newFolders; m_currentFolders stays null until refresh.
	 */
	public FolderScope(Folder parent, boolean recursive, TypeCollection types)
	{
		// Begin Argument checking
		if (parent == null)
		{
			Assert.nullArgument("Folder");
		}
		// End Argument checking

		// Build the folder list
		FolderListManager folders = new FolderListManager(parent.getView());

		// Depth -1 includes all subfolder levels, 0 only the folder itself
		folders.includeFolders(parent, recursive ? -1 : 0);

		// Build the ItemTypeScope
		ItemTypeScope it = null;

		// A null collection and an empty one both leave it null, so init substitutes the FILE
		// default; an empty TypeCollection therefore means all files, not no types.
		if (types != null)
		{
			if (types.size() > 0)
			{
				it = new ItemTypeScope( types);
			}
		}

		init(folders, it);
	}

	
	public FolderScope(FolderListManager folders)
	{
		this(folders, (TypeCollection)null);
	}

	
	public FolderScope(FolderListManager folders, Item.Type type)
	{
		this(folders, type == null ? (TypeCollection)null :
								  new TypeCollection(new Type[] { type }));
	}

	
	/**
	 * The given manager is stored as is in m_newFolders, so later changes the caller makes to it
	 * are seen by this scope.
	 */
	public FolderScope(FolderListManager folders, TypeCollection types)
	{
		// Begin Argument checking
		if (folders == null)
		{
			Assert.nullArgument("FolderListManager");
		}
		// End Argument checking

		// Build the ItemTypeScope
		ItemTypeScope it = null;

		if (types != null)
		{
			if (types.size() > 0)
			{
				it = new ItemTypeScope(types);
			}
		}

		init(folders, it);
	}

	/**
	 * Used by restoreFrom with an already built ItemTypeScope; a null value still gets the FILE
	 * default in init.
	 */
	private FolderScope(FolderListManager folders, ItemTypeScope types)
	{
		init(folders, types);
	}

	
	/**
	 * Every constructor ends here, so each new scope starts unrefreshed, with no current folders
	 * and no parents.
	 */
	private void init(FolderListManager folders, ItemTypeScope types)
	{
		m_currentFolders = null;
		m_parents = null;

		if (folders == null)
		{
			Assert.internalError("FolderScope.init(), folders=null");
		}

		if (types == null)
		{
			// All file types in scope
			File.Type t = folders.getView().getServer().getTypes().FILE;

			types = new ItemTypeScope(t);
		}

		m_newFolders  = folders;
		m_types = types;
	}

	
	/**
	 * Joins the display names of at most the first two folders. For folders A, B, C the loop stops
	 * after B with n=2, and the result is "A, B" wrapped by the ETC resource.
	 */
	public String getDescription()
	{
		String s = "";

		if (m_newFolders != null)
		{
			Folder[] folders = (Folder[])m_newFolders.getFolders().toArray(new Folder[0]);

			String names = "";
			int n = 0;

			for (int i=0; i < folders.length; i++)
			{
				if (n > 0)
				{
					names += ", ";
				}

				names += folders[i].getDisplayName();

				if (++n > 1)
				{
					break;
				}
			}

			// This also fires with exactly two folders, so "A, B" gets the ETC wrapping even
			// though nothing was cut; one folder gives its bare name, and none gives "".
			if (n > 1)
			{
				s = Res.formatKey("ETC", new String[] { names });
			}
			else if (n > 0)
			{
				s = names;
			}
		}

		return s;
	}

	/**
	 * Returns true only when the type filter covers the whole type and the folder list is full.
	 * The refreshed list is used if there is one, otherwise the prospective list.
	 */
	public boolean isFullScope(Item.Type type)
	{
		if (m_types == null)
		{
			Assert.internalError("FolderScope.isFullScope(), types=null");
		}

		if (m_types.isFullScope(type) == false)
		{
			return false;
		}
		else if (m_currentFolders != null)
		{
			return m_currentFolders.isFullScope();
		}
		else
		{
			if (m_newFolders == null)
			{
				Assert.internalError("FolderScope.isFullScope(), folders=null");
			}

			return (m_newFolders.isFullScope());
		}
	}

	/**
	 * Each call replaces the current list and the parents from scratch. It builds them in
	 * getSourceViewForCompare, not getSourceView, which is why isLegal checks the view the folders
	 * belong to.
	 */
	public void refresh(Session session)
	{
		if (m_newFolders == null)
		{
			Assert.internalError("FolderScope.refresh()");
		}

		m_currentFolders = new FolderListManager(session.getSourceViewForCompare(), m_newFolders);

		m_currentFolders.refresh();

		m_parents = new ScopeHelper();

		Folder[] folders = (Folder[])m_currentFolders.getFolders().toArray(new Folder[0]);

		// Parents are added first and the explicit ones removed afterwards, both from the same
		// refreshed folder array.
		m_parents.addImpliedParentsOf(folders);

		m_parents.removeExplicitParents(folders);
	}

	
	/**
	 * m_parents is only set by refresh, so refresh must come first.
	 */
	void populate(Session session)
	{
		m_parents.populate(session);
	}

	/**
	 * Folders missing from the new source view are dropped silently. The returned scope keeps the
	 * same type filter but is unrefreshed.
	 */
	Scope rebuild(Session session)
	{
		// Recreate the new folder scope in the new source view
		FolderListManager folders = new FolderListManager(session.getSourceView());

		Folder[] folderList = (Folder[])m_newFolders.getFolders().toArray(new Folder[0]);

		for (int i=0; i < folderList.length; i++)
		{
			Folder f = session.getSourceView().findFolder(folderList[i].getID());

			if (f != null)
			{
				folders.includeFolder(f);
			}
		}

		return new FolderScope(folders, m_types.getItemTypes());
	}

	public TypeCollection getItemTypes()
	{
		if (m_types == null)
		{
			Assert.internalError("FolderScope.getItemTypes()");
		}

		return (m_types.getItemTypes());
	}

	/**
	 * For folder types, explicit folders come first, then implied parents, each vetted by
	 * getIncludedRevision. For other types, each current folder's items of that type go through
	 * the same check.
	 */
	Item[] getItems(Item.Type type)
	{
		// Throw an exception if currentFolders == null because this scope may have
		// not been properly (or partially) created (try refreshing to fix).
		if (m_currentFolders == null)
		{
			throw new IllegalStateException();
		}

		if (m_parents == null)
		{
			Assert.internalError("FolderScope.getItems()");
		}

		Vector items = new Vector();

		Folder[] folders = (Folder[])m_currentFolders.getFolders().toArray(new Folder[0]);

		if (type instanceof Folder.Type)
		{
			// Call getIncludedRevision() to decide if each folder
			// is actually part of the scope

			int i;

			for (i=0; i < folders.length; i++)
			{
				Item item = getIncludedRevision(folders[i]);

				if (item != null)
				{
					items.add(item);
				}
			}

			// Add the implied parents that aren't already in the list

			Item[] parents = m_parents.getImpliedParents();

			for (i=0; i < parents.length; i++)
			{
				Item item = getIncludedRevision(parents[i]);

				if (item != null)
				{
					// A parent that is also an explicit folder is added only once; Vector.contains
					// compares with equals.
					if (items.contains(item) == false)
					{
						items.add(item);
					}
				}
			}
		}
		else
		{
			for (int i=0; i < folders.length; i++)
			{
				Item[] fileItems = (Item[])folders[i].getItems(type).toArray(new Item[0]);

				for (int j=0; j < fileItems.length; j++)
				{
					Item item = getIncludedRevision(fileItems[j]);

					if (item != null)
					{
						items.add(item);
					}
				}
			}
		}

		return (ScopeHelper.toArray(items));
	}

	/**
	 * Returns the item itself or null. Folders pass if they are listed or are implied parents,
	 * regardless of m_types. Other items also need an included type and a listed parent folder.
	 */
	public Item getIncludedRevision(Item item)
	{
		if (item == null)
		{
			Assert.nullArgument("Item");
		}

		// Throw an ISE because this scope may not be properly created
		if (m_currentFolders == null)
		{
			throw new IllegalStateException();
		}

		if (m_parents == null)
		{
			Assert.internalError("FolderScope.getIncludedRevision()");
		}

		if (item instanceof Folder)
		{
			Folder folder = (Folder)item;

			if (m_currentFolders.isFolderIncluded(folder))
			{
				// The folder is in the current folder list

				return folder;
			}
			else if (m_parents.isImpliedParent(folder))
			{
				// The folder is an implied parent of the scope

				return folder;
			}
		}
		else if (m_types.isIncluded((Item.Type)item.getType()))
		{
			// Disembodied items never reach the parent-folder test, so they always get null.
			if (item.isDisembodied() == false)
			{
				Folder f = item.getParentFolder();

				if (m_currentFolders.isFolderIncluded(f))
				{
					return item;
				}
			}
		}

		return null;
	}

	/**
	 * Only folders in the refreshed list count; files and implied parents always give false.
	 */
	boolean isUnambiguouslyInScope(Item item)
	{
		if (item == null)
		{
			Assert.nullArgument("Item");
		}

		if (m_currentFolders == null)
		{
			throw new IllegalStateException();
		}

		if (item instanceof Folder)
		{
			Folder folder = (Folder)item;

			if (m_currentFolders.isFolderIncluded(folder))
			{
				// The folder is in the current folder list

				return true;
			}
		}

		return false;
	}

	
	boolean isImplicitlyInScope(Folder folder)
	{
		if (folder == null)
		{
			Assert.nullArgument("Folder");
		}

		if (m_parents == null)
		{
			Assert.internalError("FolderScope.isImplicitlyInScope()");
		}

		return m_parents.isImpliedParent(folder);
	}

	/**
	 * Always true for a folder scope, where ItemListScope returns false.
	 */
	boolean areUnmatchedTargetsInScope()
	{
		return true;
	}

	boolean areNotInViewFilesInScope()
	{
		return true;
	}

	/**
	 * Returns the prospective list, not the refreshed one; session is not used.
	 */
	Object getTypesInScope(Session session)
	{
		// The folders that were explicitly added to the folder scope

		return m_newFolders.getFolders().toArray();
	}

	/**
	 * False when any prospective or refreshed folder belongs to a view other than the session's
	 * source view.
	 */
	boolean isLegal(Session session)
	{
		// Make sure any prospective scope folders are in the current source view.
		if (m_newFolders != null)
		{
			Folder[] h = (Folder[])m_newFolders.getFolders().toArray(new Folder[0]);

			for (int i=0; i < h.length; i++)
			{
				if (h[i].getView().equals(session.getSourceView()) == false)
				{
					return false;
				}
			}
		}

		// Make sure any current scope folders have been updated to point to
		// folders in the current source view.
		if (m_currentFolders != null)
		{
			Folder[] h = (Folder[])m_currentFolders.getFolders().toArray(new Folder[0]);

			for (int i=0; i < h.length; i++)
			{
				if (h[i].getView().equals(session.getSourceView()) == false)
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Needs refresh, since it reads m_currentFolders. With 2 types and 3 folders it sums 6
	 * per-folder counts, each called with 0 as its second argument.
	 */
	int countItems()
	{
		Folder[] fh = (Folder[])m_currentFolders.getFolders().toArray(new Folder[0]);

		Object[] th = m_types.getItemTypes().toArray();

		int n = 0;

		for (int i=0; i < th.length; i++)
		{
			m_currentFolders.getView().findItem((Item.Type)th[i], -1);

			for (int j=0; j < fh.length; j++)
			{
				n += fh[j].countItems((Item.Type)th[i], 0);
			}
		}

		return n;
	}

	/**
	 * Writes the type scope first, then the prospective folder list; a throwaway Session does the
	 * folder list writing.
	 */
	void saveTo(Writer writer)
	{
		if (m_types == null)
		{
			throw new IllegalStateException();
		}
		else if (m_newFolders == null)
		{
			throw new IllegalStateException();
		}

		ScopeHelper.save(m_types, writer);

		Session temp = new Session();

		temp.saveTo(m_newFolders, writer);
	}

	/**
	 * Reads the "Scope" and "FolderListManager" children by name and builds the scope through the
	 * private constructor, so no null-type check is repeated.
	 */
	static FolderScope restoreFrom(Session session, XMLElement element)
	{
		ItemTypeScope types = (ItemTypeScope)ScopeHelper.restore(session, element.getChild("Scope"));

		FolderListManager folders = restoreFolderListManager(session, element.getChild("FolderListManager"));

		return new FolderScope(folders, types);
	}

	
	/**
	 * Each child of FolderOperations is one include or exclude operation, applied in element
	 * order. The folder is found by ID in the view that getViewForRestore picks for the FOLDER
	 * type.
	 */
	private static FolderListManager restoreFolderListManager(Session session, XMLElement element)
	{
		if (element.getName().equals("FolderListManager") == false)
		{
			Assert.internalError("FolderScope.restoreFolderListManager(), name=\"" + element.getName() + "\"");
		}

		FolderListManager flm = new FolderListManager(session.getSourceView());

		XMLElement[] autoOps = element.getChild("FolderOperations").getChildren();

		for (int i=0; i < autoOps.length; i++)
		{
			XMLElement autoOp = autoOps[i];

			// Boolean(String) is true only for "true", ignoring case, so a missing attribute makes
			// the operation an include.
			boolean excluded  = (new Boolean(autoOp.getAttributeValue("excluded"))).booleanValue();
			// Integer.parseInt throws NumberFormatException if an attribute is missing or not
			// numeric.
			int folderID      = Integer.parseInt(autoOp.getAttributeValue("itemId"));
			int depth         = Integer.parseInt(autoOp.getAttributeValue("depth"));
			int contextID     = Integer.parseInt(autoOp.getAttributeValue("context"));

			Folder temp = ScopeHelper.getViewForRestore(session, session.getServer().getTypes().FOLDER,
																folderID).findFolder(folderID);

			// Operations whose folder is no longer found are skipped rather than failing the
			// restore.
			if (temp != null)
			{
				if (excluded == false)
				{
					flm.includeFolders(temp, Filter.Context.fromID(contextID), depth);
				}
				else
				{
					flm.excludeFolders(temp, Filter.Context.fromID(contextID), depth);
				}
			}
		}

		return flm;
	}

	/**
	 * The folder list as configured or restored; only refresh derives anything from it.
	 */
	private FolderListManager m_newFolders;
	/**
	 * Copy of m_newFolders in the compare source view; null until refresh.
	 */
	private FolderListManager m_currentFolders;
	/**
	 * Never null once init has run.
	 */
	private ItemTypeScope m_types;
	/**
	 * Implied parent folders of the refreshed list; null until refresh.
	 */
	private ScopeHelper m_parents;
}
