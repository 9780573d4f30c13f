package com.cylavan;

import com.cylavan.events.FolderUpdateListener;
import com.cylavan.events.IFolderListener;
import com.cylavan.util.Assert;

import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Vector;

/**
 * FolderListManager manages multi-folder filtering and provides access to the
 * filtered folders
 */
public final class FolderListManager
{
	/** @sdk.hide */
	private transient Folder [] m_includedFolders;

    /** @sdk.hide */
    private transient boolean m_bListPopulated;

    /** @sdk.hide */
    private transient Variant.TSHashMap m_ilms;

    /**
     * encapsulates an excludable folder
     */
    private static final class ExcludableFolder
    {
        private Folder m_folder;
        private boolean m_bExcluded;

        ExcludableFolder(Folder folder, boolean bExcluded)
        {
            m_folder = folder;
            m_bExcluded = bExcluded;
        }

        void setExcludeFlag(boolean bExclude)
        {
            m_bExcluded = bExclude;
        }

        boolean isExcluded()
        {
            return m_bExcluded;
        }

        Folder getFolder()
        {
            return m_folder;
        }
    }

    private static Variant.TSHashMap m_NotInViewFolderPathToID = new Variant.TSHashMap();
    private static Variant.TSHashMap m_NotInViewFolderIDToFolder = new Variant.TSHashMap();
    /**
     * Synthetic IDs for folders not yet on the server start at -2 and count down, so each new path
     * gets its own negative ID and -1 is never handed out. These maps are static and shared by
     * every manager.
     */
    private static int m_nNextNotInViewFolderID = -2;


    private static final class FolderOperation
    {
        int m_nItemID;
        int m_nLevel;
        boolean m_bExcluded;
        int m_nContext = Filter.Context.SERVER.getID();
        
        FolderOperation(int nItemID, int nLevel, boolean isExcluded)
        {
            m_nItemID = nItemID;
            m_nLevel = nLevel;
            m_bExcluded = isExcluded;
        }
        FolderOperation(int nItemID, int nLevel, boolean isExcluded, int nContext)
        {
        	this (nItemID, nLevel, isExcluded);
            m_nContext = nContext;
        }
    }

    private Vector m_folderOperationList;

    private View m_view;

    /**
     * Constructs a FolderListManager for the given View
     */
    public FolderListManager(View view)
    {
        if (view == null)
            Assert.nullArgument("View");
        m_ilms = new Variant.TSHashMap();
        m_excludableFolderList = new Variant.TSHashMap();
        m_bListPopulated = false;
        m_folderOperationList = new Vector();
        m_flattenedFolderTree = new Variant.TSHashMap();
        m_view = view;
    }

    /**
     * Constructor by cloning FolderListManager
     * @param flm
     */
    public FolderListManager(FolderListManager flm)
    {
    	// A null flm passes a null view on, so the View argument check runs before the
    	// FolderListManager one.
    	this((flm != null ? flm.m_view : null), flm);
    }

    /**
     * Constructor by cloning FolderListManager and new view
     * @param flm
     */
    public FolderListManager(View v, FolderListManager flm)
    {
    	this (v);
    	if (flm == null)
    		Assert.nullArgument("FolderListManager");

    	// regarded as same FolderListManager but for different views when they have same view id.
    	if (v.getID() != flm.m_view.getViewID())
    		throw new IllegalArgumentException("View");

    	// Only the operation list is copied; the caches start empty and are rebuilt on first use
    	// against the new view. The clone is shallow, but FolderOperation entries are not modified
    	// after construction.
    	m_folderOperationList = (Vector) flm.m_folderOperationList.clone();
    }

    /**
     * Gets the View associated with the FolderListManager
     */
    public View getView()
    {
        return m_view;
    }

    /**
     * Includes a single Folder without its subfolders
     * @param folder
     */
    public void includeFolder(Folder folder)
    {
        includeFolders(folder, 0); // zero means no recursion
    }

    /**
     * Checks to see if the specified Folder belongs to the View associated
     * to the this FolderListManager
     */
    private void checkView(Folder folder)
    {
        if (!m_view.equals(folder.getView()))
            throw new IllegalArgumentException(Res
                    .getString("MISMATCH_VIEW_FOLDERS"));
    }

    /**
     * Includes a Folder for getFolder(s)
     * @param folder: Folder to include
     * @param nDepthLevel: how many levels of subfolders need to be included recursively EXCEPT excluded ones
     * 0 = just the one folder
     * 1 = the folder plus 1 set of sub-folders
     * 2 = folder plus 2 sets of sub-folders, etc...
     * -1 = infinite recursion
     */
    public void includeFolders(Folder folder, int nDepthLevel)
    {
    	addFolders (folder, nDepthLevel, false, Filter.Context.SERVER); 
    }


    /**
     * Includes a Folder for getFolder(s)
     * @param folder: Folder to include
     * @param nDepthLevel: how many levels of subfolders need to be included recursively EXCEPT excluded ones
     * 0 = just the one folder
     * 1 = the folder plus 1 set of sub-folders
     * 2 = folder plus 2 sets of sub-folders, etc...
     * -1 = infinite recursion
     */
    public void includeFolders(Folder folder, Filter.Context eParent, int nDepthLevel)
    {
    	addFolders (folder, nDepthLevel, false, eParent);
    }
    
    /**
     * Adds a Folder for getFolder(s)
     * @param folder: Folder to add
     * @param nDepthLevel: how many levels of subfolders need to be added recursively EXCEPT excluded ones
     * 0 = just the one folder
     * 1 = the folder plus 1 set of sub-folders
     * 2 = folder plus 2 sets of sub-folders, etc...
     * -1 = infinite recursion
     */
    private void addFolders(Folder folder, int nDepthLevel, boolean isExcluded, Filter.Context eParent)
    {
        // The cached result is dropped first, so the next getFolderArray rebuilds it.
        m_includedFolders = null;
        Filter.verifyContext(eParent == null ? -1 : eParent.getID());
        
        // given folder must be from the view associated with this manager
        checkView(folder);

        // retrieve the folder id
        int nFolderID = getFolderID(folder);
        
        // create a folderoperation entry
        synchronized (m_folderOperationList)
        {
            // Operations are kept in call order. populateExcludableList and MyFolderScope both
            // replay them in that order, so the order decides the result.
            m_folderOperationList.addElement(new FolderOperation(nFolderID, nDepthLevel, isExcluded, eParent.getID()));
        }
        // invalidates current list
        m_bListPopulated = false;
        // Registered list managers depend on the folder set, so they are marked dirty whenever it
        // changes.
        setIlmsDirty();
    }

    /**
     * Excludes a single Folder, without its subfolders, from later getFolder(s).
     * @param folder
     */
    public void excludeFolder(Folder folder)
    {
        excludeFolders(folder, 0); // zero means no recursion
    }

    /**
     * Excludes a Folder from later getFolder(s)
     * @param folder: Folder to exclude
     */
    public void excludeFolders(Folder folder, int nDepthLevel)
    {
    	addFolders (folder, nDepthLevel, true, Filter.Context.SERVER); 
    }
    
    /**
     * Excludes a Folder from later getFolder(s)
     * @param folder: Folder to exclude
     */
    public void excludeFolders(Folder folder, Filter.Context eParent, int nDepthLevel)
    {
    	addFolders (folder, nDepthLevel, true, eParent);
    }

    /**
     * Clear the current filter.
     */
    public void clear()
    {
        // empty collection of folder ids
        synchronized (m_folderOperationList)
        {
            m_folderOperationList.setSize(0);
        }
        clearCachedFolderList();
        setIlmsDirty();
    }

    /**
     * Gets a unique ID of a TSFolder for later searches in the array list
     *
     * @see Folder#getItemID()
     * @param folder
     * @return Returns unique Folder ID
     */
    public int getFolderID(Folder folder)
    {
        // A new folder has no item ID yet, so it is keyed by its path, and the same path always
        // maps to the same synthetic ID. For example, the first new path gets -2 and the next
        // distinct one gets -3. The folder first seen for a path is the one findFolderByID later
        // returns.
        if (folder.isNew())
        {
            // for folders that have no ID yet
            // return a unique integer based on the folder path and avoids conflicts
            // with another folder without ID
            String folderPath = folder.getPath();

            synchronized (m_NotInViewFolderPathToID)
            {
            Integer idObject = (Integer) m_NotInViewFolderPathToID.get(folderPath);
            if (idObject == null)
            {
                idObject = getInteger(m_nNextNotInViewFolderID--);
                m_NotInViewFolderPathToID.put(folderPath, idObject);
                m_NotInViewFolderIDToFolder.put(idObject, folder);
            }

            return idObject.intValue();
            }
        }
        else
        {
            return folder.getItemID();
        }
    }

    /**
     * Parses the folder array and returns the folder with given id else null.
     * If no folder is found with the given id, try to look in folders which are
     * not in View yet for it.
     * @param nFolderID unique Folder ID obtained from getFolderID
     * @return Returns the Folder object or null
     */
    private Folder findFolderByID(int nFolderID)
    {
        // The view is asked first and the static map of new folders is only a fallback, so a
        // folder found in the view wins over one recorded by path.
        Folder folder = m_view.findFolder(nFolderID);
        if (folder == null)
        {
            // folder must be new and not yet in server
            // so retrieve its instance from our local list 
            // with by simple hash-value
            folder = (Folder) m_NotInViewFolderIDToFolder.get(new Integer(nFolderID));
        }
        return folder;
    }

    /**
     * Modes 1 to 3 pick existing, new or all folders. Any other mode returns false, so
     * runOperation records nothing for that folder but still descends into its subfolders.
     */
    private boolean isOperable (Folder f, int nFilterMode)
    {
        boolean bOperable = false;
        switch (nFilterMode)
        {
        case 1: // existing folders only
            bOperable = !f.isNew();
            break;
        case 2: // new folders only
            bOperable = f.isNew();
            break;
        case 3: // all folders
            bOperable = true;
            break;
        }
        
        return bOperable;
    }
    
    /**
     * Populates the excludable folder list with all the
     * folders beneath each recursive folder included/excluded.
     * @param folder
     * @param nDepthLevel
     */

    private void runOperation(Folder folder, int nDepthLevel, boolean bExclude, int nFilterMode)
    {
        Integer idObject = getInteger(getFolderID(folder));
        // A folder touched by several operations keeps one entry, and its flag is set by the last
        // operation replayed. An exclude after a recursive include removes that subtree, while the
        // reverse order puts it back.
        ExcludableFolder excludableFolder = ((ExcludableFolder) m_excludableFolderList.get(idObject));
        if (isOperable(folder, nFilterMode))
        {
	        if (excludableFolder == null)
	        {
	            m_excludableFolderList.put(idObject, new ExcludableFolder(folder, bExclude));
	        }
	        else
	        {
	            // mark whether the folder is excluded or not
	            excludableFolder.setExcludeFlag(bExclude);
	        }
        }
        if (nDepthLevel == 0)
        {
            // do nothing, done
            return;
        }
        else
        {
            // prepare for next generation if any
            int nNewLevel = (nDepthLevel == -1) ? -1 : nDepthLevel - 1; // -1 == indefinite

            // retrive all subfolders and update them with their parent's properties
            Folder[] subfolders = folder.getSubFolders();

            for (int i = 0; i < subfolders.length; ++i)
            {
                runOperation(subfolders[i], nNewLevel, bExclude, nFilterMode);
            }
        }
    }

    /**
     * Here is where we must parse the list of folder operations
     * (includes & excludes) and populate the list of folders
     * that could be excluded.
     */
    private boolean populateExcludableList() throws IOException
    {
        boolean retVal = true;
        
        // loop through the list and process each operation
        synchronized (m_folderOperationList)
        {
            FolderOperation operation[] = (FolderOperation[]) m_folderOperationList.toArray(new FolderOperation[0]);
            for (int i = 0; i < operation.length; ++i)
            {
                // retrieve the folder associated with this id (could be null if non-existent in server)
                Folder folder = findFolderByID(operation[i].m_nItemID);
                // An operation whose folder can't be found is skipped and makes the result false;
                // the other operations still run.
                if (folder != null)
                {
                    // The operation's context ID is passed as the filter mode of isOperable. The
                    // server context walks the folder itself; any other context walks the tree
                    // that getFolderTree returns for that context and depth.
                    if (operation[i].m_nContext == Filter.Context.SERVER.getID())
                    	// grab the folder and iterate, if necessary, into its subfolders
                    	runOperation(folder, operation[i].m_nLevel, operation[i].m_bExcluded, operation[i].m_nContext);
                    else
                    	runOperation(folder.getFolderTree(Filter.Context.fromID(operation[i].m_nContext), operation[i].m_nLevel), operation[i].m_nLevel, operation[i].m_bExcluded, operation[i].m_nContext);
                }
                else
                    retVal = false;
            }
        }
        // This is set even when some folders were missing, so later calls don't repopulate until
        // clear, a new operation or clearCachedFolderList resets the flag.
        m_bListPopulated = true;
        return retVal;
    }

    /**
     * Gets the list of Folders
     */
    public ViewMemberCollection getFolders()
    {
        Folder[] folders = getFolderArray();

        ViewMemberCollection col = new ViewMemberCollection();
        col.setReadOnly(false);
        for (int i = 0; i < folders.length; i++)
            col.add(folders[i], false);
        col.setReadOnly(true);
        return col;
    }

    /**
     * Finds Folders by name  
     * @param name The folder name to match
     * @param ignoreCase true if names are to ignore case, false otherwise
     */
	public Folder[] findFolders(String name, boolean ignoreCase)
	{
		ViewMemberCollection fc = getFolders();
		PropertyCollection props = new PropertyCollection();
		Folder.Type.PropertyCollection pc = (Folder.Type.PropertyCollection)m_view.getServer().getTypes().FOLDER.getProperties();
		props.add(pc.NAME,false);
		props.add(pc.FOLDER_PATH,false);
		props.add(pc.WORKING_FOLDER,false);
		fc.getCache().populate(props);
		Folder folders[] = (Folder[])fc.toArray(new Folder[fc.size()]);
		Vector matches = new Vector();
		for (int i = 0; i < folders.length; i ++)
			if (ignoreCase)
			{    				
				if (folders[i].getName().equalsIgnoreCase(name))
					matches.add(folders[i]);
			}
			else
			{                   
				if (folders[i].getName().equals(name))
					matches.add(folders[i]);
			}
		return (Folder[])matches.toArray(new Folder[matches.size()]);
	}
	

    /**
     * All getFolder(s) calls eventually arrive here to return an array of
     * included Folders by parsing the FolderOperations and populating the
     * ExcludableFolderList.
     *
     * @return Returns an array of all the Folders included by the
     *         FolderListManager
     */
    Folder[] getFolderArray()
    {
    	// The cached array is never handed out. Callers get a clone, so changing the returned
    	// array can't alter later results.
    	Folder[] cachedFolders = m_includedFolders;
    	if (cachedFolders != null)
    	{
    		synchronized (cachedFolders)
    		{
    			return cachedFolders.clone();
    		}
    	}
    	
        if (!m_bListPopulated)
        {
            try
            {
                populateExcludableList();
            }
            catch (IOException e)
            {
                // The method declares no checked exception, so the IOException is rethrown as an
                // unchecked one.
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
            }
        }

        Vector folderVector = new Vector();

        // extract all folders from excludable list marked as inclusive
        if (m_excludableFolderList.size() > 0)
        {
            // Result order follows the map's keys, not the order in which operations were added.
            Object[] keys = m_excludableFolderList.keys();
            for (int i = 0; i < keys.length; ++i)
            {
                ExcludableFolder excluable = (ExcludableFolder) m_excludableFolderList.get(keys[i]);
                if (!excluable.isExcluded())
                {
                    folderVector.addElement(excluable.getFolder());
                }
            }
        }

        Folder[] includedFolders = (Folder[]) folderVector.toArray(new Folder[folderVector.size()]);
        // The cache keeps its own copy, separate from the array that is returned.
        m_includedFolders = includedFolders.clone();
        return includedFolders;
    }

    /**
     * Checks to see if the Folder is included in the subview (included regardless of
     * it may be a duplicate).
     */
    public boolean isFolderIncluded(Folder folder)
    {
        if (!m_bListPopulated)
        {
            try
            {
                populateExcludableList();
            }
            catch (IOException e)
            {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
            }
        }
        
        ExcludableFolder  f = (ExcludableFolder)m_excludableFolderList.get(getInteger(getFolderID(folder)));
        return f != null ? !f.isExcluded() : false;
    }

    /**
     * Refreshes the local cache of included folders. This only makes a
     * call to the root folder's refresh if it is necessary to do so.
     */
    public synchronized void refresh()
    {
    	if (isRefreshRequired())
    	{
	        m_view.refreshFolders();
	        clearCachedFolderList();
	        try
	        {
	            populateExcludableList();
	        }
	        catch (IOException e)
	        {
	            throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
	        }
    	}
    }

    /**
     * Clear all FolderList manager's caches
     */
    private void clearCachedFolderList()
    {
    	m_flattenedFolderTree.clear();
        m_excludableFolderList = new Variant.TSHashMap(); 
        m_bListPopulated = false;
        m_includedFolders = null;
    }
    
    /**
     * Checks to see if the Folders have any outdated state and
     * a refresh is needed.
     * @return <b>true</b> if the subview needs refreshing, otherwise
     *         <b>false</b>.
     */
    public boolean isRefreshRequired()
    {
        // see if the root folder of the subview needs refreshing
        if (!m_view.isRefreshFoldersRequired())
            return false;

        // make sure we have populated the list
        if (!m_bListPopulated)
        {
            try
            {
            	// If an operation's folder was missing, a refresh of the view may bring it in, so
            	// the view's dirty state becomes the answer.
            	if (!populateExcludableList())
            	{
            		// inherit the dirty state from the view
            		if (m_view.isRefreshFoldersRequired())
                    {
                        setIlmsDirty();
                        return true;
                    }
            	}
            }
            catch (IOException e)
            {
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
            }
        }

        // extract all folders from excludable list marked as inclusive
        // and ask them if a refresh is needed
        if (m_excludableFolderList.size() > 0)
        {
            Object[] keys = m_excludableFolderList.keys();
            for (int i = 0; i < keys.length; ++i)
            {
                ExcludableFolder excluable = (ExcludableFolder) m_excludableFolderList.get(keys[i]);
                // Only included folders are asked; excluded entries never force a refresh.
                if (!excluable.isExcluded() && excluable.getFolder().isRefreshFoldersRequired()) 
                {
                    setIlmsDirty();
					return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Discard the includedFolderList and all associated Folders.
     */
    public void discard()
    {
        // This may run the operation replay first, if the list is not yet populated.
        Folder[] folders = getFolderArray();
        for (int i = 0; i < folders.length; ++i)
        {
            folders[i].discard();
        }
		m_view.discardFolders();
	}
    
    private transient Variant.TSHashMap m_excludableFolderList;
    
    private transient Variant.TSHashMap m_flattenedFolderTree;
    
    /**
     * Registers the ViewMemberListManager with the FolderListManager.
     * @return        <b>true</b> if we have a new manager, otherwise
     *                <b>false</b>.
     * @param itemMgr ViewMemberListManager to register.
     */
	boolean registerIlm(ViewMemberListManager itemMgr)
	{
		boolean managerExists = false;
		
        // The manager is keyed by itself, so registering it twice keeps one entry and returns
        // false the second time.
        if (m_ilms.containsKey(itemMgr))
        	managerExists = true;
        
        else
			m_ilms.put(itemMgr, itemMgr);

        return !managerExists;
	}
    
	/**
	 * Unregisters the ViewMemberListManager from the FolderListManager.
	 * @param itemMgr ViewMemberListManager to unregister.
	 */
	void unregisterIlm(ViewMemberListManager itemMgr)
	{
		m_ilms.remove(itemMgr);
	}

	/**
	 * Sets all ViewMemberListManagers that have registered with this FolderListManager to 
	 * have a dirty cache.
	 */
	private void setIlmsDirty()
	{
	    Object[] keys = m_ilms.keys();

	    for (int i = 0; i < keys.length; i++)
		    ((ViewMemberListManager)m_ilms.get(keys[i])).setDirtyFlag(5, true);
	}
	
	/**
	 * Sets all registered ViewMemberListManagers that are equivalent
	 * to the one passed in to have a dirty cache. 
	 * @param newManager
	 */
	void setIlmsDirty(ViewMemberListManager newManager)
	{
	    Object[] keys = m_ilms.keys();

	    for (int i = 0; i < keys.length; i++)
		{
		    ViewMemberListManager alias = (ViewMemberListManager)m_ilms.get(keys[i]);
		    if (alias.isEquivalentTo(newManager))
			    alias.setDirtyFlag(5, true);
		}
	}

    /**
     * Adds a FolderListener to the current folder list
     */
	public void addFolderListener (IFolderListener opl)
	{
	    // A fresh scope on each call still matches the one registered, because isEqualTo compares
	    // only the parent manager. That is what lets removeFolderListener find it.
	    FolderEventHelper.FolderEventScope scope = new MyFolderScope(this);
		getView().addFolderListener(opl, scope);
	}

    /**
     * Removes a FolderListener the from the current folder list
     */
	public void removeFolderListener (IFolderListener opl)
	{
	    FolderEventHelper.FolderEventScope scope = new MyFolderScope(this);
		getView().removeFolderListener(opl, scope);
	}

	private static final class MyFolderScope implements FolderEventHelper.FolderEventScope
	{
	    private FolderListManager m_parent;
	    
	    MyFolderScope (FolderListManager parent)
	    {
	        m_parent = parent;
	    }
        public boolean isMyEvent(Folder f)
        {
            if (f == null)
                return false;
            
            boolean match = false;
            
            synchronized (m_parent.m_folderOperationList)
            {
                Object[] opList = m_parent.m_folderOperationList.toArray();
                for (int i = 0; i < opList.length; ++i)
                {
                    FolderOperation op = (FolderOperation)opList[i];
                    // Every operation whose range covers the folder is checked and the last one
                    // wins, the same rule the replay uses. Operations of every context count here.
                    if (isMyEvent(f, op.m_nItemID, op.m_nLevel))
                        match = !op.m_bExcluded;
                }
            }
            
            return match;
        }
        
        private boolean isMyEvent(Folder f, int nItemID, int nDepthLevel)
        {
            if (f == null)
                return false;
            
            if (f.getItemID() == nItemID)
                return true;
            
            if (nDepthLevel == 0)
                return false;

            // Same depth rule as runOperation: each step up uses one level, and a negative level
            // never reaches zero. With depth 1 on folder A, a child of A matches but a grandchild
            // does not.
            if (nDepthLevel > 0)
                nDepthLevel--;
            
            return isMyEvent(f.getParentFolder(), nItemID, nDepthLevel);
        }

        public boolean isEqualTo (FolderEventHelper.FolderEventScope other)
        {
            if (this == other)
                return true;
            if (other == null || !(other instanceof MyFolderScope))
                return false;

            return m_parent == ((MyFolderScope)other).m_parent;
        }
	}
	
	FolderEventHelper.FolderEventScope getFolderEventScope()
	{
	    return new MyFolderScope(this);
	}
	
	Integer getInteger(int i)
	{
	    return Variant.toInteger(i);
	}
	
	/**
     * Adds a FolderUpdateListener to the current folder list
     */
	public void addFolderUpdateListener (FolderUpdateListener opl)
	{
	    FolderEventHelper.FolderEventScope scope = new MyFolderScope(this);
		getView().addFolderUpdateListener(opl, scope);
	}

    /**
     * Removes a FolderUpdateListener the from the current folder list
     */
	public void removeFolderUpdateListener (FolderUpdateListener opl)
	{
	    FolderEventHelper.FolderEventScope scope = new MyFolderScope(this);
		getView().removeFolderUpdateListener(opl, scope);
	}
	
	public boolean isFullScope()
	{
	    boolean isFS = false;
	    
	    Object[] opList = m_folderOperationList.toArray();
	    for (int i = 0; i < opList.length; ++i)
	    {
	        FolderOperation op = (FolderOperation)opList[i];
	        // Local-context operations are ignored. A recursive include of the root makes this
	        // true, but any non-local exclude, wherever it stands in the list, ends the scan with
	        // false.
	        if (op.m_nContext != Filter.Context.LOCAL.getID())
	        {
		        if (!op.m_bExcluded &&
		            op.m_nLevel < 0 &&
		            op.m_nItemID == getView().getRootFolder().getItemID())
		        {
		            isFS = true;
		        }
		        else if (op.m_bExcluded)
		        {
		            isFS = false;
		            break;
		        }
	        }
	    }
	    
	    return isFS;
	}
  
    protected void saveTo(Writer stream)
    {
        try
        {
            stream.write(MessageFormat.format("<FolderListManager> viewid=\"{0}\"/>", Integer.toString(m_view.getID())));
            MessageFormat mf = new MessageFormat("<folderOperation itemId=\"{0}\" depth=\"{1}\" excluded=\"{2}\" context=\"{3}\"/>"); 
            stream.write("<FolderOperations>");
            for (int i = 0; i < m_folderOperationList.size(); i ++)
            {
                FolderOperation folderOp = (FolderOperation)m_folderOperationList.get(i);
                // Numbers are passed as strings because MessageFormat would otherwise apply the
                // locale's digit grouping, writing 1234 as "1,234".
                stream.write(mf.format(new Object[] { Integer.toString(folderOp.m_nItemID),
                										Integer.toString(folderOp.m_nLevel),
                										Variant.toBoolean(folderOp.m_bExcluded),
                										Integer.toString(folderOp.m_nContext) }));
            
            }
            stream.write("</FolderOperations>");
            stream.write("</FolderListManager>");
        }
        catch (IOException e)
        {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, e.getMessage(), e);
        }
    }

    /**
     * Flatten the folder tree.
     * @param root
     * @param bCache
     */
    Variant.TSHashMap flattenFolderTree(Folder root, boolean bCache)
    {
    	// With no root the result is the current set of included folders, rebuilt on each call and
    	// not cached.
    	if (root == null)
		{
    		Variant.TSHashMap flattenedFolderTree = new Variant.TSHashMap();
    		Folder[] fs = getFolderArray();
    		for (int nCurrentFolder = 0 ; nCurrentFolder < fs.length ; nCurrentFolder++)
				flattenedFolderTree.put(fs[nCurrentFolder], fs[nCurrentFolder]);
    		return flattenedFolderTree;
		}
    	// Without caching, only the root itself is returned, not its subfolders.
    	if (!bCache)
		{
    		Variant.TSHashMap flattenedFolderTree = new Variant.TSHashMap();
    		flattenedFolderTree.put(root, root);    		
    		return flattenedFolderTree;
		}
    	// Full subtrees are cached per root until clearCachedFolderList empties the cache. Keys
    	// and values are the same folder, so the map serves as a set.
    	Variant.TSHashMap flattenedFolderTree = (Variant.TSHashMap)m_flattenedFolderTree.get(root);
    	if (flattenedFolderTree == null)
    	{
			Vector flattenedFolderTreeV = new Vector();
			flattenedFolderTree = new Variant.TSHashMap();
	    	Folder.FolderTreeEvent_Marshaler.flattenFolderTree(root, flattenedFolderTreeV, -1);
    		Object[] fs = flattenedFolderTreeV.toArray();    		
    		for (int nCurrentFolder = 0 ; nCurrentFolder < fs.length ; nCurrentFolder++)
				flattenedFolderTree.put(fs[nCurrentFolder], fs[nCurrentFolder]);
    		m_flattenedFolderTree.put(root, flattenedFolderTree);
    	}
    	return flattenedFolderTree;
    }
}
