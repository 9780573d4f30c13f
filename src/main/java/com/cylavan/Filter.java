package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.Platform;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>The filter object is used to specify a set of columns and a
 * grouping and sorting scheme, along with an optional query to
 * narrow down the set of items.</p>
 *
 * <p> A filter may have at most four levels of grouping and sorting.
 * A grouping cannot follow a sorting.</p>
 *
 * <p>All items in a view belong to the same artifact type, and 
 * you should only provide filters that reference the appropriate
 * artifact type for the view. </p> 
 *
 * @see View
 * @see Grouping
 * @see Query
 */
public final class Filter
  extends NamedCacheRef
  implements ISecurable
{

  // Pending changes. This is a copy of the cached data, made
  // by getNewData() when the first change is made; all changes
  // are made to this copy.
  private Filter_Data m_newData;
  private Type        m_type;

  // The ViewMemberListManagers registered with this filter.
  private Variant.TSHashMap m_ilms;
  private boolean     m_deleted;
  private boolean     m_bDirty;
  private ISecurableContainer m_parent;

  /**
   * The pending copy, once it exists, takes priority over cached data for every read.
   */
  private Filter_Data getData()
  {
    return (m_newData == null) ? (Filter_Data)getCachedObject() : m_newData;
  }

  /**
   * Returns the server to which this filter belongs.
   */
  public Server getServer()
  {
    return getType().getServer();
  }

  /**
   * Discards pending changes, so reads fall back to the cached data. The dirty flag is cleared
   * only if a pending copy existed.
   */
  protected void clearNewData()
  {
    if (m_newData != null)
    {
      m_newData = null;
      m_bDirty = false;
    }
  }

  /**
   * The cache comes from the filter's item type, which both constructors set.
   */
  private Filter_Cache getCache()
  {
    if (m_type == null)
    {
      // This should not occur, since m_type is always set in the
      // constructor.
      Assert.internalError("Filter.getCache(), type=null");
    }
    return m_type.getFilterCache();
  }

  /**
   * Pending changes go to a deep copy of the cached data, made on the first call. The cached
   * object stays as the server last reported it until update() and a cache refresh.
   */
  private Filter_Data getNewData()
  {
    if (m_newData == null)
    {
      m_newData = (Filter_Data)getData().copy();
    }
    return m_newData;
  }

  String getRefName()
  {
    return getName();
  }

  /** 
   * Create a new filter. A filter can be explicitly specified
   * to be public or private. A public filter is accessible
   * to all users of the repository. A private filter is owned
   * by the user who creates it.
   *
   *
   * @param type The artifact type with which the filter is associated.
   * @param name Unique filter name. 
   * @param context The context of the filter. The filter can either apply to
   * all items including Local items or only to remote items.
   * @param isPublic The flag to set the private/public permission
   * on the filter.
   *
   * @throws IllegalArgumentException if the name or context is null.
   */
  public Filter(ViewMember.Type type, String name, Context context, boolean isPublic)
  {
    // A public filter stores owner ID -1; a private one stores the logged-in user's ID. A null
    // context is passed as -1 so that verifyContext below rejects it with IllegalArgumentException
    // rather than a NullPointerException.
    super(new Filter_Data(type, name, 
                          context == null ? -1 : context.getID(), 
                          isPublic ? -1 : type.getServer().getLoggedInUser().getID()));
    initialize();
    verifyContext(context == null ? -1 : context.getID());
    if (name == null)
    {
      Assert.nullArgument("String");
    }
    m_type = type;
  }

  private void initialize()
  {
    m_ilms = new Variant.TSHashMap();

    m_deleted = false;
    m_bDirty = false;
  }

  /**
   * Builds a Filter around data from the cache. An unrecognised context, including 0, is changed
   * to SERVER in the passed data itself, not in a copy.
   */
  Filter(Type type, Filter_Data data)
  {
    super(data);
    initialize();
    int context = data.getContext();
    if (context != Context.SERVER.getID() &&
        context != Context.LOCAL.getID() &&
        context != Context.BOTH.getID())
    {
      // Fall back to SERVER for an unknown context.
      data.setContext(Context.SERVER.getID());
    }

    m_type = type;
  }

  /** 
   * Return a deep copy of the given filter.
   */
  public Filter copy()
  {
    Filter filterCopy = new Filter(m_type, (Filter_Data)getCachedObject());

    if (m_newData != null)
      filterCopy.m_newData = (Filter_Data) m_newData.copy();
    else
      filterCopy.m_newData = null;

    filterCopy.m_deleted = m_deleted;
    filterCopy.m_bDirty = m_bDirty;
    filterCopy.m_parent = m_parent;

    return filterCopy;
  }

  /**
   * Returns true if this filter and the argument hold the
   * same data and are otherwise related in the same way to 
   * other objects. Compares the item type, whether the filter
   * is deleted, is dirty, and parent. Also compares the ID,
   * name, owner, query ID, context, columns, and groups. Order
   * matters for columns and groups.
   */
  public boolean isEqualTo(Filter filter)
  {
    if (this == filter)
    {
      return true;
    }
    else if (filter == null)
    {
      return false;
    }
    if ((filter.m_type.getClassID() == m_type.getClassID()) &&
        (filter.m_deleted == m_deleted)                     &&
        (filter.m_bDirty == m_bDirty)                       &&
        (filter.m_parent == m_parent))
    {
      return getData().isEqualTo(filter.getData());
    }    
    return false;
  }

  /**
   * Returns true if the filter has changed since it was
   * last updated.
   * @see #update()
   */
  public boolean isDirty()
  {
    return m_bDirty;
  }

  /**
   * Returns true if the filter is public.
   */
  public boolean isPublic()
  {
    return getData().isPublic();
  }

  /**
   * Returns the item type with which this filter is associated.
   */
  public Type getType()
  {
    return m_type;
  }
  void setType(Type type)
  {
    m_type = type;
  }

  /**
   * Returns the set of properties for the filter. This includes the
   * properties referenced by the query or stored in columns, plus
   * any properties used for grouping or sorting, along with all
   * properties they depend on.
   * <p>The properties are re-arranged so that Column Properties are 
   * returned first, in the same order as the columns.
   */
  public PropertyCollection getProperties()
  {
    Hashtable filterProperties = new Hashtable();

    // sort/group information
    getGroupSortProperties(filterProperties);

    // add query properties, if any
    getQueryProperties(filterProperties);

    // add column information
    getColumnInfoProperties(filterProperties);
    
    Property[] propertyArray = (Property[])filterProperties.keySet().toArray(new Property[0]);
    Property[] resolvedAllPropertiesArray = (Property[])Property.resolveAllDependencies(
                                                 new PropertyCollection(propertyArray)).toArray(new Property[0]);

    Hashtable resolvedAllProperties = new Hashtable();
    for (int nCount = 0; nCount < resolvedAllPropertiesArray.length; nCount++)
      resolvedAllProperties.put(resolvedAllPropertiesArray[nCount],
                                resolvedAllPropertiesArray[nCount]);

    Property[] returnPropertyArray = new Property[resolvedAllPropertiesArray.length];

    //   First add the column properties, then all remaining ones
    int nPropertArrayCount = 0;
    Column[] columns = getColumns();
    
    // Each column property is removed when it is placed, so a property shown in two columns is
    // listed once, at its first column. Columns whose property is not in the resolved set are
    // skipped.
    for (int nCount = 0; nCount < columns.length; nCount++)
    {
      if (resolvedAllProperties.containsKey(columns[nCount].getProperty()))
        returnPropertyArray[nPropertArrayCount++] = (Property)resolvedAllProperties.remove(columns[nCount].getProperty());
    }

    // Every resolved property is placed exactly once, either as a column above or here, so the
    // array is filled to its full length. The remaining properties follow table order, not any
    // fixed order.
    if (resolvedAllProperties.size() > 0)
    {
      Property[] remainingProperties = (Property[])resolvedAllProperties.keySet().toArray(new Property[0]);
      for (int nCount = 0; nCount < remainingProperties.length; nCount++)
        returnPropertyArray[nPropertArrayCount++] = remainingProperties[nCount];
    }

    return new PropertyCollection(returnPropertyArray);
  }

  /** Get the unique identifier for this filter. */
  public int getID()
  {
    return getData().getID();
  }

  /** Returns the user owning the filter. */
  public User getOwnedBy()
  {
    return getServer().findCachedUser(getData().getUserID());
  }

  /**
   * <p>
   * Returns who created this filter.
   * </p>
   */
  public User getCreatedBy()
  {
    return getServer().findCachedUser(getData().getCreatedBy());
  }

  /**
   * <p>
   * Returns the date/time on which this filter was
   * created.
   * </p>
   */
  public DateTime getCreatedTime()
  {
    return getData().getCreatedTime();
  }

  /**
   * <p>
   * Returns the date/time on which this filter was 
   * last modified.
   * </p>
   */
  public DateTime getModifiedTime()
  {
    return getData().getModifiedTime();
  }

  /**
   * <p>
   * Returns who last modified this filter.
   * </p>
   */
  public User getModifiedBy()
  {
    return getServer().findCachedUser(getData().getModifiedBy());
  }

  /** 
   * Changes the filter from private to public. 
   */
  public void makePublic()
  {
    // An already public filter is left unchanged and not dirty.
    if (!isPublic())
    {
      getNewData().makePublic();
      m_bDirty = true;
    }
  }

 
  /**
   * Return the name of the filter.
   */
  public String getName()
  {
    return getData().getName();
  } 

  /** 
   * Change the filter name. The filter name must be unique
   * within the item type. 
   */
  public void setName(String name)
  {
    if (name == null)
    {
      Assert.nullArgument("String");
    }
    // Names are compared case sensitively; an equal name leaves the filter unchanged and not
    // dirty.
    if (!getName().equals(name))
    {
      getNewData().setName(name);
      m_bDirty = true;
    }
  }

  /**
   * Returns the query used to restrict the set of items shown
   * by this filter. Note that the query is optional.
   */
  public Query getQuery()
  {
    // A query ID of 0 or more is looked up on the item type. Otherwise the unsaved query kept by
    // setQuery is returned, which may be null.
    int iQueryID = getData().getQueryID();
    return ((iQueryID > -1) ? 
            m_type.getQuery(iQueryID) : 
            getData().getQuery());
  }

  /** 
   * Sets the query used to restrict the set of artifacts selected by
   * this view. The query must reference the same artifact type
   * as the filter.
   */
  public void setQuery(Query query)
  {
    // A null query is stored as query ID -1, which makes getQuery() fall back to the query held in
    // the filter data.
    int iQueryID = (query == null ? -1 : query.getID());
    if (getData().getQueryID() != iQueryID)
    {
      getNewData().setQueryID(iQueryID);
      // 2 is the flag this class passes to registered managers for query changes. It uses 0 for
      // groupings, 1 for context and 3 for columns.
      setIlmsDirty(2);
      m_bDirty = true;
    }

    // A query that is not yet saved is kept with the filter data,
    // so that getQuery() can return it; a null query clears it.
    if (query == null || query.isNew())
    {
      getNewData().setQuery(query);
    }
  }

  /**
   * Return the context instance for the current filter.
   */
  public Context getContext()
  {
    return Context.fromID(getData().getContext());
  }

  /** 
   * Set the context instance. Any existing context is overwritten.
   */
  public void setContext(Context context)
  {
    // Rejects a null context before it is dereferenced below. Context instances are the three
    // private singletons, so comparing by identity is enough.
    verifyContext(context == null ? -1 : context.getID());
    // A stored context of 0 reads back as null and is always replaced.
    if (getContext() == null || getContext() != context)
    {
      getNewData().setContext(context.getID());
      setIlmsDirty(1);
      m_bDirty = true;
    }
  }

  /**
   * Returns the set of groupings for a filter. There can be at most four groupings and
   * sortings, and no grouping follows a sorting.
   */
  public Grouping[] getGroupings()
  {
    // Creating the pending copy first means the returned array, and the Grouping objects in it,
    // belong to that copy. Changing them never alters the cached data, but the change is also not
    // marked dirty.
    getNewData();

    return getData().getGroupSort();
  }

  /**
   * Set the the groupings and sortings for the filter. There can be at most four groupings and
   * sortings, and no grouping may follow a sorting.
   */
  public void setGroupings(Grouping[] gsa)
  {
    verifyGroupSortInfo(gsa);
    getNewData().setGroupSort(gsa);
    setIlmsDirty(0);
    m_bDirty = true;
  }

  /**
   * Get the number grouping levels on this filter.
   */
  public int getGroupingDepth()
  {
    int iLev = 0;
    Grouping[] gsa = getGroupings();
    for (int i=0; (i<gsa.length) && gsa[i].isGroup(); i++)
    {
      ++iLev;
    }
    return iLev;
  }

  /**
   * Returns the information about the columns for the filter.
   */
  public Column[] getColumns()
  {
    // Creating the pending copy first means the returned Column objects belong to that copy rather
    // than to the cached data.
    getNewData();

    return getData().getColumnInfo();
  }

  /** 
   * Sets the information about the columns for the filter.
   * Use {@link #appendColumn(Property,int)} 
   * to append a new column to an existing column array.
   */
  public void setColumns(Column[] columns)
  {
    // An empty array clears the columns; null throws IllegalArgumentException.
    if (columns == null)
    {
      Assert.nullArgument("ColumnInfo[]");
    }
    getNewData().setColumnInfo(columns);
    setIlmsDirty(3);
    m_bDirty = true;
  }

  /** 
   * Appends a new column at the end of the current column array. If any column is to 
   * be appended to the filter, subsequent to setting the columns in a filter using
   * setColumns method, use of this method will preserve the current set of columns.
   */
  public Column appendColumn(Property property, int pixelWidth)
  {
    Column column = new Column(property, pixelWidth);
    Column[] currentColumns = getColumns();

    // Append the new column at end
    int iColCnt = currentColumns.length;
    Column[] newColumns = new Column[iColCnt + 1];
    for (int i = 0; i < iColCnt; i ++)
      newColumns[i] = currentColumns[i];
    newColumns[iColCnt] = column;

    // Set the new set of columns
    setColumns(newColumns);

    setIlmsDirty(3);
    m_bDirty = true;
    return column;
  }

  /**
   * Removes all the columns associated with the filter.
   */
  public void clearAllColumns()
  {
    getNewData().clearColumns();
    setIlmsDirty(3);
    m_bDirty = true;
  }

  /**
   * Removes all the groupings and sorts associated with the filter.
   */
  public void clearAllGroupings()
  {
      getNewData().clearGroupSortInfo();
      setIlmsDirty(0);      
      m_bDirty = true;
  }

  
  /**
   * Appends a new grouping or sorting in the filter. If any new grouping
   * or sorting needs to be added subsequent to setting the groupings, 
   * use of this method will preserve the current set of groupings.
   */
  public Grouping appendGrouping(Property property, boolean group)
  {
      Grouping grouping = new Grouping(property, group);
      Grouping[] currentGroupings = getGroupings();
      
      // Append the grouping or sorting at end
      int iColCnt = currentGroupings.length;
      Grouping[] newGroupings = new Grouping[iColCnt + 1];
      for (int i = 0; i < iColCnt; i ++)
          newGroupings[i] = currentGroupings[i];
      newGroupings[iColCnt] = grouping;
      
      // Need to verify if it does not conflict with the existing arrangement of sorting
      // and grouping
      verifyGroupSortInfo(newGroupings);
      
      // Set the new set of groupings
      setGroupings(newGroupings);
      
      setIlmsDirty(0);
      m_bDirty = true;
      return grouping;
  }
  
  /** 
   * Return true if the filter has not yet been added to the
   * repository. 
   */
  public boolean isNew()
  {
    return getData().isNew();
  }

  
  /**
   * Return true if the filter does not exist in the repository.
   */
  public boolean isDeleted()
  {
    return m_deleted;
  }

  /**
   * Update the filter data in the repository.
   */
  public void update() 
  {
    if (isDeleted())
    {
      throw new IllegalStateException(
        Res.getString("FILTER_HAS_BEEN_DELETED")); // NON-NLS-1
    }
    // A new filter is added and the cache's ID list is marked modified, since a new ID now exists.
    // An existing filter is modified and only its own cache entry is marked dirty.
    if (isNew())
    {
      new CmdFilterAdd(m_type.getServer(), 
                       m_type.getClassID(), 
                       getData()).execute();
      getCache().setIDsModified(); 
    }
    else
    {
      new CmdFilterModify(m_type.getServer(), 
                          m_type.getClassID(), 
                          getData()).execute();
      getCache().setObjectDirty(getID());
    }
    // Only the dirty flag is cleared here. The pending copy remains until the cache refresh calls
    // clearNewData().
    m_bDirty = false;
  }

  private static final class CmdFilterAdd extends CmdMacroComponentServiceCommand
  {
    private Filter_Data m_filterData;

    public CmdFilterAdd(Server server, int itemTypeID, Filter_Data filter)
    {
      super(server, null, itemTypeID);
      m_filterData = filter;
    }
    public boolean isRetrySupported()
    {
      return isRetrySupportedForEditCommand();
    }

    public void push(Command cmd)
      throws IOException
    {
      // The add request carries the public flag ahead of the filter fields. The modify request
      // sends the fields alone.
      cmd.writeBoolean(m_filterData.isPublic());
      m_filterData.writeGuts(cmd);
    }

    public void pop(Command cmd)
      throws IOException
    {
      int nID = cmd.readInt();
      m_filterData.setID(nID);

      // Check that the server version supports the dates and times.
      Server server = cmd.getServer();      
      // Only servers at or above this revision return the stamps. Older servers reply with the ID
      // alone, and reading further would misread the reply.
      if (SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(), 
                                               server.getCommandAPIRevisionLevel(), 
                                               (short) 100, 
                                               "1.99"))
      {
        // A newly added filter was created and last modified at the same moment by the same user,
        // so one time and one user ID fill both pairs of fields.
        DateTime curDate = new DateTime(cmd.readTime());
        m_filterData.setCreatedTime(curDate);
        m_filterData.setModifiedTime(curDate);
        int userID = cmd.readInt();
        m_filterData.setCreatedUserID(userID);
        m_filterData.setModifiedUserID(userID);      
      }      
    }

    private static final CommandRoute m_route =
      new CommandRoute(16777216, 
        262144, 1030, "PROJ_CMD_FILTER_ADD");  // NON-NLS-1
    CommandRoute getCommandRoute()
    {
      return m_route;
    }
  } // class CmdFilterAdd

  /**
   * <p>Delete the filter from the repository.</p>
   */
  public void delete()
  {
    // A filter that was never added cannot be deleted; this throws IllegalStateException. A filter
    // already deleted is left as is, with no command sent.
    if (isNew())
    {
      throw new IllegalStateException();
    }
    if (!isDeleted())
    {
      // The server command runs before any local state changes. If it throws, the filter is not
      // marked deleted and the cache is untouched.
      new CmdFilterDelete(m_type.getServer(), 
                          m_type.getClassID(), 
                          getData()).execute();
      getCache().setObjectDirty(getID());
      getCache().setIDsModified();
      markDeleted();
      getCache().setModified();
    }
  }

  private static final class CmdFilterModify extends CmdMacroComponentServiceCommand
  {
    private Filter_Data m_filterData;

    public CmdFilterModify(Server server, int itemTypeID, Filter_Data filter)
    {
      super(server, null, itemTypeID);
      m_filterData = filter;
    }
    public boolean isRetrySupported()
    {
      return true;
    }

    public void push(Command cmd)
      throws IOException
    {
      m_filterData.writeGuts(cmd);
    }

    public void pop(Command cmd)
      throws IOException
    {
      // The server's reply ID overwrites the stored ID, followed by the modification stamps on new
      // enough servers.
      int nID = cmd.readInt();
      m_filterData.setID(nID);

      // Check that the server version supports the dates and times.
      Server server = cmd.getServer();      
      if (SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(), 
                                               server.getCommandAPIRevisionLevel(), 
                                               (short) 100, 
                                               "1.99"))
      {
        DateTime modDate = new DateTime(cmd.readTime());
        m_filterData.setModifiedTime(modDate);
        int userID = cmd.readInt();
        m_filterData.setModifiedUserID(userID);      
      }
    }

    private static final CommandRoute m_route =
      new CommandRoute(16777216, 
        262144, 1031, "PROJ_CMD_FILTER_MODIFY");  // NON-NLS-1
    CommandRoute getCommandRoute()
    {
      return m_route;
    }
  } // class CmdFilterModify

  private static final class CmdFilterDelete extends CmdMacroComponentServiceCommand
  {
    private Filter_Data m_filterData;

    public CmdFilterDelete(Server server, int itemTypeID, Filter_Data filter)
    {
      super(server, null, itemTypeID);
      m_filterData = filter;
    }
    public boolean isRetrySupported()
    {
      return isRetrySupportedForEditCommand();
    }

    public void push(Command cmd)
      throws IOException
    {
      cmd.writeInt(m_filterData.getID());
    }

    public void pop(Command cmd)
      throws IOException
    {
      // no return data (not even error).
    }

    private static final CommandRoute m_route =
      new CommandRoute(16777216, 
        262144, 1034, "PROJ_CMD_FILTER_DELETE");  // NON-NLS-1
    CommandRoute getCommandRoute()
    {
      return m_route;
    }
  } // class CmdFilterDelete

  /** 
   * Returns the rights associated with this filter. Returns null
   * for a filter that has not yet been added to the repository.
   */
  public ACE[] getRights()
  {
    if (isNew())
    {
      return null;
    }
    else
    {
      SecurityAccess.GetACLDetails details =
        SecurityAccess.getComponentObjectACL(m_type, m_type.getFilterClassID(),
          new int[] { getID() }, true);
      return SecurityAccess.ACEManager.fromRaw(
        details.exists(getID()), details.getAceManagers(getID()), this);
    }
  }

  /** 
   * Returns the filter rights that are currently in the local cache. This method will not
   * issue a command to look up the rights from the server; it will use the cached
   * value if there is one, otherwise it will return an empty array. Returns null for
   * a new filter.
   *
   */
  ACE[] getCachedRights()
  {
    if (isNew())
    {
      return null;
    }
    else
    {
      SecurityAccess.GetACLDetails details =
        SecurityAccess.getComponentObjectACL(m_type, m_type.getFilterClassID(),
          new int[] { getID() }, false);
      // No cached ACL details means no rights are known, so an empty array is returned, not null.
      if (details == null)
      {
        // No ACLs exist
        return SecurityAccess.ZERO_ACES;
      }
      else
      {
        return SecurityAccess.ACEManager.fromRaw(
          details.exists(getID()), details.getAceManagers(getID()), this);
      }
    }
  }

  /** 
   * Sets the rights for this filter. This overrides the existing rights, so you
   * should specify a complete list of rights you want to have associated with
   * this filter.
   *
   */
  public void setRights(ACE[] rights)
  {
    // Rights of a filter not yet added are ignored without an error.
    if (!isNew())
      SecurityAccess.setComponentObjectACL(m_type, 
        m_type.getFilterClassID(), getID(), true, rights);
  }

  /** 
   * Returns true if the connected user has all of the access rights specified in
   * permission. If the current user lacks any of the rights specified in permission,
   * then this method returns false.
   */
  public boolean hasPermissions(PermissionCollection permission)
  {
    // A null permission set, or a filter not yet added, always tests false.
    if (permission == null || isNew())
    {
      return false;
    }
    return SecurityAccess.componentObjectAccessTest(m_type, m_type.getFilterClassID(),
      getID(), permission.getPermissions());
  }

  /**
   * Return the name of the filter. 
   */
  public String toString()
  {
    return getName();
  }
  
  /**
   * Returns a string containing a description of the object.
   */
  public String getDebugString()
  {
    StringBuffer sb = new StringBuffer();
    String eol = Platform.getEOL();

    sb.append("ItemType: ").append(m_type.getName()).append(eol); // NON-NLS-1
    sb.append("Deleted: ").append(m_deleted ? "true" : "false").append(eol); // NON-NLS-1 // NON-NLS-2
    sb.append("CachedData: ").append(getData().getDebugString()).append(eol); // NON-NLS-1
    sb.append(eol);
    return sb.toString();
  }
  
  protected void markDeleted()
  {
    m_deleted = true;
  }
  protected void setID(int nID)
  {
    getNewData().setID(nID);
  }

  // Make sure the groupings are valid.  Cannot follow a sort with a grouping.  
  private void verifyGroupSortInfo(Grouping[] gsa)
  {
    if (gsa == null)
    {
      Assert.nullArgument("GroupSort[]");
    }
    if (gsa.length > 4)
    {
      throw new IllegalArgumentException(
        Res.getString("ONLY_FOUR_LEVELS_GROUPING_SORTING_SUPPORTED")); // NON-NLS-1
    }
    boolean bHaveSort = false;
    for (int i=0; i<gsa.length; i++)
    {
      if (gsa[i].isSort())
      {
        bHaveSort = true;
      }
      else if (bHaveSort)
      {
        throw new IllegalArgumentException(
          Res.getString("A_GROUP_CANNOT_FOLLOW_A_SORT")); // NON-NLS-1
      }
    }
  }

  // Adds the querys properties to the given Hashtable.
  private void getQueryProperties(Hashtable propertyHT)
  {
    int iQueryID = getData().getQueryID();
    if (m_type.hasQuery(iQueryID))
    {	
      PropertyCollection queryProperties = m_type.getQuery(iQueryID).getProperties();

      for (int i = 0; i < queryProperties.size(); i++)
      {
        Property oneProperty = (Property) queryProperties.get(i);
        propertyHT.put(oneProperty, oneProperty); 
      }
    }
  }
  
  // Adds the group sort properties to the given Hashtable.
  private void getGroupSortProperties(Hashtable propertyHT)
  {
    Grouping[] groupings = getGroupings();
    Property oneProperty;
    for (int i = 0; i < groupings.length; i++)
    {
      oneProperty = groupings[i].getProperty();

      if (oneProperty != null)
        propertyHT.put(oneProperty, oneProperty);
    }
  }

  // Adds the column information properties to the given Hashtable.
  private void getColumnInfoProperties(Hashtable propertyHT)
  {
    Column[] columns = getColumns();
    Property oneProperty;

    for (int i = 0; i < columns.length; i++)
    {
      oneProperty = columns[i].getProperty();

      if (oneProperty != null)
        propertyHT.put(oneProperty, oneProperty);
    }
  }


  /**
   * Each manager is its own key, so registering it twice keeps a single entry.
   */
  void registerIlm(ViewMemberListManager ilm)
  {
    m_ilms.put(ilm, ilm);
  }

  static void verifyContext(int contextID)
  {
    if (contextID != Context.BOTH.getID() &&
        contextID != Context.LOCAL.getID() && 
        contextID != Context.SERVER.getID())
    {
      throw new IllegalArgumentException(
        Res.formatKey("INVALID_FILTER_DATA_CONTEXT_FMT", new Object[]{new Integer(contextID)})); // NON-NLS-1
    }
  }

  /**
   * Every registered manager is flagged with the same value. The keys are copied to an array
   * before the loop.
   */
  private void setIlmsDirty(int nDirtyFlags)
  {
    Object[] myILMs = m_ilms.keys();
    for (int i = 0; i < myILMs.length; i++)
    {
      ViewMemberListManager ilm = (ViewMemberListManager)m_ilms.get(myILMs[i]);
      ilm.setDirtyFlag(nDirtyFlags, true);
    }
  }

  /**
   * The container is created on first use and then reused for this filter.
   */
  public ISecurableContainer getParentContainer()
  {
    if (m_parent == null)
    {
      m_parent = new SecurableContainerEx(this);
    }
    return m_parent;
  }

  /**
   * Uses the item type's class ID and the filter ID. The ID changes when a new filter is added,
   * which changes this hash.
   */
  public int hashCode()
  {
    return getType().getClassID() + (37 * getID());
  }
  
  /**
   * Equal filters need the same ID, the same item type ID, and servers that both report the same
   * repository ID. Two distinct Filter objects are never equal if either server has no repository
   * ID.
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    
    boolean isEqual = false;
    if (obj instanceof Filter)
    {
      isEqual = (getID() == ((Filter) obj).getID());
      
      // Quick check: if the ids are not equal, we do not need to check further
      if (isEqual)
       // Check the repository id of item type of the two filters
       isEqual = compare(this, (Filter) obj);
    }
    return isEqual;
  }

  private boolean compare(Filter filter1, Filter filter2)
  {
    Type type1 = filter1.getType();
    Type type2 = filter2.getType();
    if (type1 != null && type2 != null)
    {
      if (type1.getID() == type2.getID())
      {
        Server server1 = type1.getServer();
        Server server2 = type2.getServer();
        if (server1 != null && server2 != null && 
            server1.hasRepositoryID() && server2.hasRepositoryID())
          return server1.getRepositoryID().equals(server2.getRepositoryID());
      }
    }
    return false;
  }

  //
  // Inner Classes
  //

  // The securable container of a filter: the filter rights of its item type.
  static final class SecurableContainerEx implements ISecurableContainer
  {
    Filter m_filter;

    SecurableContainerEx(Filter filter)
    {
      m_filter = filter;
    }

    public ISecurableContainer getParentContainer()
    {
      return null;
    }

    /**
     * A container answers only for the item type of its filter. Any other type name throws
     * IllegalArgumentException.
     */
    public ACE[] getRights(Type type)
    {
      if (m_filter.getType().getName().equals(type.getName()))
      {
        return SecurityAccess.getComponentLevelACL(type, type.getFilterClassID(), this, true);
      }
      throw new IllegalArgumentException(
        Res.formatKey("INVALID_CONTAINER_TYPE_FMT", new Object[]{type.getName()})); // NON-NLS-1
    }

    ACE[] getCachedRights(Type type)
    {
      if (m_filter.getType().getName().equals(type.getName()))
      {
        return SecurityAccess.getComponentLevelACL(type, type.getFilterClassID(), this, false);
      }
      throw new IllegalArgumentException(
        Res.formatKey("INVALID_CONTAINER_TYPE_FMT", new Object[]{type.getName()})); // NON-NLS-1
    }

    public void setRights(Type type, ACE[] rights)
    {
      if (m_filter.getType().getName().equals(type.getName()))
      {
        SecurityAccess.setComponentLevelACL(type, type.getFilterClassID(), true, rights);
        return;
      }
      throw new IllegalArgumentException(
        Res.formatKey("INVALID_CONTAINER_TYPE_FMT", new Object[]{type.getName()})); // NON-NLS-1
    }

    public boolean hasPermissions(PermissionCollection permission, Type type)
    {
      if (m_filter.getType().getName().equals(type.getName()))
      {
        return m_filter.getType().hasPermissions(permission);
      }
      throw new IllegalArgumentException(
        Res.formatKey("INVALID_CONTAINER_TYPE_FMT", new Object[]{type.getName()})); // NON-NLS-1
    }

    /**
     * The container's ID is the filter class ID of the item type, shared by all filters of that
     * type.
     */
    public int getID()
    {
      return m_filter.getType().getFilterClassID();
    }

    public Server getServer()
    {
      return m_filter.getType().getServer();
    }

    public boolean isDeleted()
    {
      return false;
    }
  } // class SecurableContainerEx

  public static final class Context
  {
    private Context(int id)
    {
      m_id = id;
    }

    public int getID()
    {
      return m_id;
    }

    /**
     * Returns null for an ID that is not 1, 2 or 3, including the 0 used before a context is read.
     */
    public static Context fromID(int id)
    {
      for (int i = 0; i < ALL.length; i ++)
      {
        if (ALL[i].getID() == id)
          return ALL[i];
      }

      // The ID was out of range
      return null;
    }

    /**
     * Only the three constants exist, because the constructor is private. Equality by ID therefore
     * agrees with identity.
     */
    public boolean equals(Object anObject)
    {
      if (this == anObject)
        return true;

      if (anObject instanceof Context)
      {
        return (m_id == (((Context)anObject).m_id));
      }

      return false;
    }

    public int hashCode()
    {
      return m_id;
    }

    private int m_id;

    /**
     * <p> The context value for a filter. A Filter's context options can be 
     * set to SERVER, LOCAL or BOTH. The implied semantics are:
     * <ul> 
     * <li> SERVER indicates that the filter applies to 
     * server items only.</li>
     * <li> LOCAL indicates that the filter applies to local items only.</li>
     * <li> BOTH indicates that the filter applies to both local
     * and server items.</li>
     * </ul>
     * </p>  
     */
    public static final Context SERVER = new Context(1);
    public static final Context LOCAL  = new Context(2);
    public static final Context BOTH   = new Context(3);

    static final Context [] ALL = {SERVER, LOCAL, BOTH};
  } // class Context

  /**
   * This class is used to specify column information that should be stored in the
   * filter. Each Column instance controls how a single column should be
   * represented in the UI.
   *
   * @see Filter#setColumns(com.cylavan.Filter.Column[])
   * @see Filter#getColumns()
   * @see Property
   */
  public static final class Column
  {
    // Column
    public static class WebCacheColumn
    {
        private Column m_column;
        private ArtifactCacheManager.Context m_context;
        /**
         * Wraps the given column without copying it, so the setters below change that Column
         * object.
         */
        WebCacheColumn(ArtifactCacheManager.Context context, Column c)
        {
          m_column = c;
          m_context = context;
        }
        public WebCacheColumn(ArtifactCacheManager.Context context, Property.WebCacheProperty prop, int width)
        {
           m_column = new Column(prop.m_property, width);
           m_context = context;
        }
        /**
         * Get the display width in pixels for this column. 
         */
        public int getPixelWidth()
        {
          return m_column.getPixelWidth();
        }

        /**
         * Get the property that this column represents
         */
        public Property.WebCacheProperty getProperty()
        {
          return m_column.getProperty().getProxy(m_context);
        }

        /**
         * Set the column display width in pixels.
         */
        public void setPixelWidth(int w)
        {
          m_column.setPixelWidth(w);
        }

        /**
         * Set the property that this column should represent.
         */
        public void setProperty(Property.WebCacheProperty prp)
        {
          if (prp != null) 
            m_column.setProperty(prp.m_property);
        }

        public boolean equals(Object obj)
        {
          if (this == obj)
            return true;

          if (obj instanceof WebCacheColumn)
            return (((WebCacheColumn)obj).m_column.equals(m_column));

          return false;
        }

         public int hashCode()
        {
            return m_column.hashCode();
        }
       
    }

    /**
     * Constructor.
     * @param property The property to be associated with the column.
     * @param pixelWidth The UI pixel width to be associated with the
     * column.
     * @throws IllegalArgumentException If the property is null.
     */
    public Column(Property property, int pixelWidth)
    {
      if (property == null)
        Assert.nullArgument("Column");

      m_width = pixelWidth;
      m_property = property;
    }

    /**
     * Returns a copy of this Column.
     */
    public Object copy()
    {
      return new Column(m_property, m_width);
    }

    /**
     * Get the property that this column represents
     */
    public Property getProperty()
    {
      return m_property;
    }

    /**
     * Set the property that this column should represent.
     * @throws IllegalArgumentException if property is null.
     */
    public void setProperty(Property prp)
    {
      if (prp == null)
        Assert.nullArgument("Column");

      m_property = prp;
    }

    /**
     * Get the display width in pixels for this column. 
     */
    public int getPixelWidth()
    {
      return m_width;
    }

    /**
     * Set the column display width in pixels.
     */
    public void setPixelWidth(int w)
    {
      m_width = w;
    }

    public String toString()
    {
      return getDebugString();
    }

    public String getDebugString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("[propID=0x").append(Integer.toHexString(m_property.getID())); // NON-NLS-1
      buf.append(", pixel width=").append(m_width).append("]"); // NON-NLS-1

      return buf.toString();
    }

    /**
     * Only the property ID goes into the hash. Columns that differ only in width share a hash but
     * are not equal.
     */
    public int hashCode()
    {
      return getProperty().getID();
    }

    /**
     * Delegates to isEqualTo().
     */
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;

      if (obj instanceof Column)
        return isEqualTo((Column)obj);

      return false;
    }

    public boolean isEqualTo(Column c)
    {
      if (this == c)
        return true;

      if (c != null)
        return (getProperty().getID() == c.getProperty().getID() &&
          getPixelWidth() == c.getPixelWidth());

      return false;
    }

    private int m_width;
    private Property m_property;
  }

  /**
   * Grouping instances define grouping and/or sorting settings for a filter. A set of Grouping
   * instances can be provided to the Filter object, using setGroupings(Grouping[] gsa).
   *
   * @see Filter#setGroupings(Grouping[])
   * @see Filter#getGroupings()
   * @see Property
   */
  public static class Grouping
  {
    public static class WebCacheGrouping
    {
        private Grouping m_grouping;
        private ArtifactCacheManager.Context m_context;
        /**
         * Wraps the given grouping without copying it, so the setters change that Grouping object.
         */
        WebCacheGrouping(ArtifactCacheManager.Context context, Grouping grouping)
        {
          m_grouping = grouping;
          m_context = context;
        }
        public WebCacheGrouping(ArtifactCacheManager.Context context, Property.WebCacheProperty property, boolean isGroup)
        {
           m_grouping = new Grouping(property.m_property, isGroup);
           m_context = context;
        }
    
        /**
         * Returns true if this object represents a Sort operation.
         */
        public boolean isSort()
        {
          return m_grouping.isSort();
        }

        /**
         * Returns true if this object represents a Grouping.
         */
        public boolean isGroup()
        {
          return m_grouping.isGroup();
        }

        /**
         * Returns the Property associated with this object.
         */
        public Property.WebCacheProperty getProperty()
        {
          return m_grouping.getProperty().getProxy(m_context);
        }

        /**
         * Set the Property to be used for this Grouping.
         * A null property is ignored.
         */
        public void setProperty(Property.WebCacheProperty purp)
        {
          if (purp != null) 
            m_grouping.setProperty(purp.m_property);
        }

        /**
         * Returns true if this object represents an ascending sort order.
         */
        public boolean isAscending()
        {
          return m_grouping.isAscending();
        }

        /**
         * Set the sort order for this object.
         */
        public void setAscending(boolean ascending)
        {
          m_grouping.setAscending(ascending);
        }

        /**
         * Returns true if this object represents a Grouping or Sort operation
         * that is case sensitive.
         */
        public boolean isCaseSensitive()
        {
          return m_grouping.isCaseSensitive();
        }

        /**
         * Sets the case sensitivity. If case sensitive is false,
         * comparisons will ignore the difference between upper case
         * and lower case letters.
         */
        public void setCaseSensitive(boolean bool)
        {
          m_grouping.setCaseSensitive(bool);
        }

        /**
         * Returns true if this object represents a Grouping or Sort
         * operation using the text representation of the
         * values. When this flag is false, enumerated
         * values are sorted using their sort order.
         * Otherwise, the display values are used.
         */
        public boolean isByTextValue()
        {
          return m_grouping.isByTextValue();
        }

        /**
         * This method controls whether properties are
         * compared by their string representation. When true, the
         * display values are used for grouping and sorting on
         * enumerations and objects.
         */
        public void setByTextValue(boolean bool)
        {
          m_grouping.setByTextValue(bool);
        }

        /**
         * Returns true if this object represents a Grouping or Sort
         * operation that considers a date value to use the date only,
         * ignoring time information.
         */
        public boolean isByDateOnly()
        {
          return m_grouping.isByDateOnly();
        }

        /**
         * Set this object to consider a date value to use
         * the date only, ignoring time information.
         */
        public void setByDateOnly(boolean bool)
        {
          m_grouping.setByDateOnly(bool);
       }

        public boolean equals(Object obj)
        {
          if (this == obj)
            return true;

          if (obj instanceof WebCacheGrouping)
            return (((WebCacheGrouping)obj).m_grouping.equals(m_grouping));

          return false;
        }

        public int hashCode()
        {
          return m_grouping.hashCode();
        }
    }      

    /**
     * Constructor.
     * @throws IllegalArgumentException if purp is null.
     */
    public Grouping(Property purp, boolean isGroup)
    {
      if (purp == null)
        Assert.nullArgument("GroupSort");

      m_group = isGroup;
      m_property = purp;
    }

    /**
     * Returns a copy of this Grouping object.
     */
    public Object copy()
    {
      Grouping gs = new Grouping(m_property, m_group);

      gs.setAscending(isAscending());
      gs.setCaseSensitive(isCaseSensitive());
      gs.setByDateOnly(isByDateOnly());
      gs.setByTextValue(isByTextValue());

      return gs;
    }

    /**
     * Returns true if this object represents a Sort operation.
     */
    public boolean isSort()
    {
      return !m_group;
    }

    /**
     * Returns true if this object represents a Grouping.
     */
    public boolean isGroup()
    {
      return m_group;
    }

    /**
     * Returns the Property associated with this object.
     */
    public Property getProperty()
    {
      return m_property;
    }

    /**
     * Set the Property to be used for this Grouping.
     * @throws IllegalArgumentException if purp is null.
     */
    public void setProperty(Property purp)
    {
      if (purp == null)
        Assert.nullArgument("GroupSort");

      m_property = purp;
    }

    /**
     * Returns true if this object represents an ascending sort order.
     */
    public boolean isAscending()
    {
      return m_ascending;
    }

    /**
     * Set the sort order for this object.
     */
    public void setAscending(boolean asc)
    {
      m_ascending = asc;
    }

    /**
     * Returns true if this object represents a Grouping or Sort operation
     * that is case sensitive.
     */
    public boolean isCaseSensitive()
    {
      return m_caseSensitive;
    }

    /**
     * Sets the case sensitivity. If case sensitive is false,
     * comparisons will ignore the difference between upper case
     * and lower case letters.
     */
    public void setCaseSensitive(boolean bool)
    {
      m_caseSensitive = bool;
    }

    /**
     * Returns true if this object represents a Grouping or Sort
     * operation using the text representation of the
     * values. When this flag is false, enumerated
     * values are sorted using their sort order.
     * Otherwise, the display values are used.
     */
    public boolean isByTextValue()
    {
      return m_byText;
    }

    /**
     * This method controls whether properties are
     * compared by their string representation. When true, the
     * display values are used for grouping and sorting on
     * enumerations and objects.
     */
    public void setByTextValue(boolean bool)
    {
      m_byText = bool;
    }

    /**
     * Returns true if this object represents a Grouping or Sort
     * operation that considers a date value to use the date only,
     * ignoring time information.
     */
    public boolean isByDateOnly()
    {
      return m_dateOnly;
    }

    /**
     * Set this object to consider a date value to use
     * the date only, ignoring time information.
     */
    public void setByDateOnly(boolean bool)
    {
      m_dateOnly = bool;
    }

    public String toString()
    {
      return getDebugString();
    }

    public String getDebugString()
    {
      StringBuffer buf = new StringBuffer();

      buf.append("["); // NON-NLS-1
      buf.append(isSort() ? "sort" : "group"); // NON-NLS-1
      buf.append(", "); // NON-NLS-1
      buf.append(isAscending() ? "ascending" : "descending"); // NON-NLS-1
      buf.append(", propID=0x").append(Integer.toHexString(m_property.getID())); // NON-NLS-1
      if (isByDateOnly()) buf.append(", date-only"); // NON-NLS-1
      if (isByTextValue()) buf.append(", by-text"); // NON-NLS-1
      if (!isCaseSensitive()) buf.append(", no-case"); // NON-NLS-1
      buf.append("]"); // NON-NLS-1

      return buf.toString();
    }

    int compareValues(Object rvalue, Object lvalue, 
      Property purp)
    {
      int cmp;

      // Null handling: a null rvalue compares greater than any value, so nulls sort last when
      // ascending and first after the descending negation. Two nulls compare equal.
      if (rvalue == null && lvalue == null)
      {
        return 0;
      }
      else if (rvalue == null)
      {
        return 1;
      }
      else if (lvalue == null)
      {
        return -1;
      }

      // Display text is used only for object and enumerated properties. For any other property
      // type the by-text flag has no effect here.
      if (isByTextValue() && ((purp instanceof ObjectProperty) || 
          (purp instanceof EnumeratedProperty)))
      {
        // Use the property's display values.
        String rText = purp.getDisplayValue(rvalue);
        String lText = purp.getDisplayValue(lvalue);
        cmp = Variant.compare(rText, lText, isByDateOnly(), !isCaseSensitive());
      }
      else if (purp instanceof EnumeratedProperty)
      {
        // Here we need to compare the sort order of each value.
        int rSortVal = 0, lSortVal = 0;
        if (((EnumeratedValue[])rvalue).length != 0)
        {
          for (int i=0; i<((EnumeratedValue[])rvalue).length; i++)
            rSortVal += (((EnumeratedValue[])rvalue)[i]).getSortOrder();
        }
        else 
          // An empty value gets a sort value of -1.
          rSortVal = -1;

        if (((EnumeratedValue[])lvalue).length != 0)
        {
          for (int i=0; i<((EnumeratedValue[])lvalue).length; i++)
            lSortVal += (((EnumeratedValue[])lvalue)[i]).getSortOrder();
        }
        else
          // An empty value gets a sort value of -1.
          lSortVal = -1;

        cmp = rSortVal - lSortVal;
      }
      else
      {
        cmp = Variant.compare(rvalue, lvalue, isByDateOnly(), 
          !isCaseSensitive());
      }
      // Descending order flips the sign of the comparison, so every rule above, including null
      // placement, is reversed.
      return (isAscending() ? cmp : (cmp * -1));
    }

    // Compares all settings, including the property ID
    public boolean isEqualTo(Grouping gs)
    {
      if (gs != null)
      {
        return (isGroup() == gs.isGroup() &&
           getProperty().getID() == gs.getProperty().getID() &&
           isAscending() == gs.isAscending() && 
           isByDateOnly() == gs.isByDateOnly() &&
           isCaseSensitive() == gs.isCaseSensitive() && 
           isByTextValue() == gs.isByTextValue());
      }
      return false;
    }

    public int hashCode()
    {
      return m_property.getID();
    }

    /**
     * Compares only the property IDs; use isEqualTo() to compare
     * all settings.
     */
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;

      if (!(obj instanceof Grouping))
        return false;
      
      return (hashCode() == obj.hashCode());
    }

    private Property m_property;
    private boolean m_group;
    /**
     * New groupings are ascending, case insensitive and compare raw values, not text or date only.
     */
    private boolean m_ascending = true;
    private boolean m_dateOnly = false;
    private boolean m_caseSensitive = false;
    private boolean m_byText = false;
  }

  //
  // This class is the actual data of a filter.
  //
  private static final class Filter_Data extends NamedCacheable
  {
    private Type m_type;
    private String m_name;
    private int m_id;
    private int m_userID;    
    private DateTime m_createdTime;
    private int m_createdUserID = -1;   
    private int m_modifiedUserID = -1;   
    private DateTime m_modifiedTime;
    private int m_queryID;
 
    private Query m_query;
    private int m_context;    
    private Grouping[] m_groupSortInfo;
    private Column[] m_columnInfo;

    // Comparison options
    private static final int E_BYTEXTVALUE    = 1;
    private static final int E_COMPARENOCASE  = 16;
    private static final int E_DATEONLY       = 256;

    // Grouping type and order
    private static final int E_SORT           = 1;
    private static final int E_GROUP          = 16;
    private static final int E_ASCENDING      = 256;
    private static final int E_DESCENDING     = 4096;

    Query getQuery()
    {
      return m_query;
    }
    void setQuery(Query query)
    {
      m_query = query;
    }

    /**
     * The group and column arrays and their elements are copied, so editing the copy's Grouping or
     * Column objects never changes the original.
     */
    Object copy()
    {
      Filter_Data fd = (Filter_Data)super.copy();

      fd.m_groupSortInfo = new Grouping[m_groupSortInfo.length];
      for (int i=0; i<m_groupSortInfo.length; i++)
      {
        fd.m_groupSortInfo[i] = (Grouping)m_groupSortInfo[i].copy();
      }

      fd.m_columnInfo = new Column[m_columnInfo.length];
      for (int i=0; i<m_columnInfo.length; i++)
      {
        fd.m_columnInfo[i] = (Column)m_columnInfo[i].copy();
      }
      fd.m_type = m_type;
      return fd;
    }

    Filter_Data(Type type, String name, int context, int userID)
    {
      this();
      m_type = type;
      if (name == null)
      {
        Assert.nullArgument("String");
      }
      m_name = name;
      m_context = context;
      m_userID = userID;
    }

    /**
     * Owner ID -1 marks a public filter. makePublic() sets it back to -1.
     */
    boolean isPublic()
    {
      return (m_userID == -1);
    }
    
    int getID()
    {
      return m_id;
    }
    int getUserID()
    {
      return m_userID;
    }

    public int getCreatedBy()
    {
        return m_createdUserID;
    }

    public DateTime getCreatedTime()
    {
        return m_createdTime;
    }
       
    public DateTime getModifiedTime()
    {
        return m_modifiedTime;
    }

    public int getModifiedBy()
    {
        return m_modifiedUserID;
    }
            
  
    String getName()
    {
      return m_name;
    }
    void setName(String name)
    {
      m_name = name;
    }

    int getQueryID()
    {
      return m_queryID;
    }
    void setQueryID(int queryID)
    {
      m_queryID = queryID;
    }

    int getContext()
    {
      return m_context;
    }
    void setContext(int context)
    {
      m_context = context;
    }

    Grouping[] getGroupSort()
    {
      return m_groupSortInfo;
    }
    void setGroupSort(Grouping[] gsa)
    {
      m_groupSortInfo = gsa;
    }

    Column[] getColumnInfo()
    {
      return m_columnInfo;
    }
    void setColumnInfo(Column[] cia)
    {
      m_columnInfo = cia;
    }

    void clearColumns()
    {
      m_columnInfo = new Column[0];
    }
    
    void clearGroupSortInfo()
    {
      m_groupSortInfo = new Grouping[0];
    }
    
    /**
     * A filter counts as new while its ID is -1 or below. CmdFilterAdd replaces the ID with the
     * one the server assigns.
     */
    boolean isNew()
    {
      return (m_id <= -1);
    }

    public String toString()
    {
      return m_name;
    }

    String getDebugString()
    {
      StringBuffer sb = new StringBuffer();
      String eol = Platform.getEOL();

      sb.append("FilterName   : ").append(m_name).append(eol); // NON-NLS-1
      sb.append("ID     : ").append(m_id).append(eol); // NON-NLS-1
      sb.append("UserID : ").append(m_userID).append(eol); // NON-NLS-1
      sb.append("Context: "); // NON-NLS-1
      switch (m_context)
      {
        case 1:
          sb.append("server items only").append(eol); // NON-NLS-1
          break;
        case 2:
          sb.append("local items only").append(eol); // NON-NLS-1
          break;
        case 3:
          sb.append("server and local items").append(eol); // NON-NLS-1
          break;
        default:
          sb.append("<invalid context: ").append(m_context).append(">").append(eol); // NON-NLS-1 // NON-NLS-2
          break;
      }
      sb.append("QueryID: ").append(m_queryID).append(eol); // NON-NLS-1
      sb.append("Visible Columns:").append(eol); // NON-NLS-1
      for (int i = 0; i < m_columnInfo.length; i++)
        sb.append("    ").append(m_columnInfo[i].getDebugString()).append(eol); // NON-NLS-1
      sb.append("GroupSortInfo:").append(eol); // NON-NLS-1
      for (int i = 0; i < m_groupSortInfo.length; i++)
        sb.append("    ").append(m_groupSortInfo[i].getDebugString()).append(eol); // NON-NLS-1

      return sb.toString();
    }

    private Filter_Data()
    {
      m_type = null;
      m_name = ""; // NON-NLS-1
      // Context 0 matches none of SERVER, LOCAL or BOTH. readGuts overwrites it, and
      // isContextEqual treats 0 as equal to SERVER.
      m_id = CacheRef.getNextID();
      m_userID = -1;   // public filter by default,
      m_queryID = -1; // start with default query.
      m_context = 0;
      m_groupSortInfo = new Grouping[0];
      m_columnInfo = new Column[0];
      m_query = null;
    }

    static Filter_Data readFilter(Command cmd, Type type)
      throws IOException
    {
      // The no-argument constructor leaves type, name and context at placeholders that readGuts
      // then fills from the reply.
      Filter_Data fd = new Filter_Data();
      fd.readGuts(cmd, type, type.getProperties()); 
      return fd;
    }

    void setID(int nID)
    {
      m_id = nID;
    }
    void setCreatedTime(DateTime date)
    {
        m_createdTime = date;
    }
    void setModifiedTime(DateTime date)
    {
        m_modifiedTime = date;
    }
    void setCreatedUserID(int createdId)
    {
        m_createdUserID =createdId;
    }
    void setModifiedUserID(int modId)
    {
        m_modifiedUserID = modId;
    } 
    void makePublic()
    {
      m_userID = -1;
    }

    /**
     * Reads fields in the exact order of the server reply. Unlike writeGuts, the reply carries
     * created and modified stamps, on new enough servers, between the user ID and the filter ID,
     * so the two methods cannot share one layout.
     */
    void readGuts(Command cmd, Type type, PropertyCollection purps)
      throws IOException
    {
      m_name = cmd.readString();
      m_userID = cmd.readInt();

      Server server = cmd.getServer();      
      if (SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(), 
                                               server.getCommandAPIRevisionLevel(), 
                                               (short) 100, 
                                               "1.99"))
      {
        m_createdTime = new DateTime(cmd.readTime());
        m_createdUserID = cmd.readInt();
        m_modifiedTime = new DateTime(cmd.readTime());
        m_modifiedUserID = cmd.readInt();      
      }

      m_id = cmd.readInt();

      // Widths and property IDs arrive as two separate arrays. The property ID array sets the
      // column count, and any column without a matching width gets 80 pixels. Widths [120] with
      // IDs [a, b] give columns of 120 and 80.
      int[] widths = cmd.readIntArray();
      int[] propIDs = cmd.readIntArray();
      m_columnInfo = new Column[propIDs.length];
      for (int i = 0; i < propIDs.length; i++)
      {
        int w = 80;
        if (i < widths.length)
        {
          w = widths[i];
        }
        // Columns and groupings refer to properties by ID, which are resolved against the item
        // type's properties.
        m_columnInfo[i] = new Column(purps.find(propIDs[i]), w);
      }

      int n = cmd.readInt();
      m_groupSortInfo = new Grouping[n];
      for (int i=0; i<n; i++)
      {
        int nQualifier = cmd.readInt();
        int nOptions = cmd.readInt();
        int nPropID = cmd.readInt();
    
        boolean isGroup = (nQualifier & E_GROUP) != 0;
        // Only the ascending bit is tested, so a qualifier with neither direction bit reads back
        // as descending. getTypeMask always sets exactly one of the two direction bits.
        boolean isAscending = (nQualifier & E_ASCENDING) != 0;
        boolean byDateOnly = (nOptions & E_DATEONLY) != 0;
        // The flag on the wire means "compare without case", so a Grouping is case sensitive only
        // when that bit is clear. getCompareMask sets the bit from !isCaseSensitive(), so a read
        // followed by a write keeps the setting.
        boolean caseSensitive = (nOptions & E_COMPARENOCASE) == 0;
        boolean byText = (nOptions & E_BYTEXTVALUE) != 0;
    
        Grouping gs = new Grouping(purps.find(nPropID), isGroup);
        gs.setAscending(isAscending);
        gs.setByDateOnly(byDateOnly);
        gs.setByTextValue(byText);
        gs.setCaseSensitive(caseSensitive);
    
        m_groupSortInfo[i] = gs;
      }

      m_queryID = cmd.readInt();
      m_context = cmd.readInt();
   }

    /**
     * Builds the options word from the comparison flags. A by-text, case-insensitive grouping
     * gives 1 | 16 = 17; adding date-only gives 273.
     */
    private int getCompareMask(Grouping gs)
    {
      int nOptions = 0;
      if (gs.isByTextValue())
        nOptions |= E_BYTEXTVALUE;
      if (!gs.isCaseSensitive())
        nOptions |= E_COMPARENOCASE;
      if (gs.isByDateOnly())
        nOptions |= E_DATEONLY;

      return nOptions;
    }

    /**
     * Builds the qualifier word: exactly one of sort or group, and exactly one of ascending or
     * descending. A descending group gives 16 | 4096 = 4112; an ascending sort gives 1 | 256 =
     * 257.
     */
    private int getTypeMask(Grouping gs)
    {
      int nQualifier = 0;

      if (gs.isSort())
        nQualifier |= E_SORT;
      else
        nQualifier |= E_GROUP;

      if (gs.isAscending())
        nQualifier |= E_ASCENDING;
      else
        nQualifier |= E_DESCENDING;

      return nQualifier;
    }

    void writeGuts(Command cmd)
      throws IOException
    {
      cmd.writeString(m_name);
      cmd.writeInt(m_userID);
      // Any ID of -1 or below means a filter not yet added, and all such IDs go out as -1.
      cmd.writeInt(m_id <= -1 ? -1 : m_id);      

      int n = m_columnInfo.length;
      // The column count is written twice, once ahead of the widths and once ahead of the property
      // IDs, matching the two arrays that readGuts reads.
      cmd.writeInt(n);
      for (int i = 0; i < n; i++)
      {
        cmd.writeInt(m_columnInfo[i].getPixelWidth());
      }      
      cmd.writeInt(n);
      for (int i = 0; i < n; i++)
      {
        cmd.writeInt(m_columnInfo[i].getProperty().getID());
      }
      
      n = m_groupSortInfo.length;
      cmd.writeInt(n);
      for (int i=0; i < n; i++)
      {
        Grouping gs = m_groupSortInfo[i];
        cmd.writeInt(getTypeMask(gs));
        cmd.writeInt(getCompareMask(gs));
        cmd.writeInt(gs.getProperty().getID());
      }

      cmd.writeInt(m_queryID);
      cmd.writeInt(m_context);
    }

    boolean isEqualTo(Cacheable cachedata)
    {
      if (this == cachedata)
      {
        return true;
      }

      if ((cachedata != null) && (cachedata instanceof Filter_Data))
      {
        Filter_Data data = (Filter_Data)cachedata;
        if (getID() == data.getID()         &&
            getName().equals(data.getName())       &&
            getUserID() == data.getUserID()        &&
            getQueryID() == data.getQueryID()      &&
            isContextEqual(this, data)         &&
           (isPublic() == data.isPublic()))
        {
          Grouping[] gs = getGroupSort();
          Grouping[] gs2 = data.getGroupSort();
          
          if (gs.length != gs2.length)
          {
             return false;
          }
 
          Column[] ca = getColumnInfo();
          Column[] ca2 = data.getColumnInfo();

          if (ca.length != ca2.length)
          {
            return false;
          }

          // Need to check each Grouping and Column for equality
          int iLength = gs.length;
          for (int nCount = 0; nCount < iLength; nCount++)
          {              
            if (!(gs[nCount].isEqualTo(gs2[nCount])))
            {
              return false;
            }
          }

          iLength = ca.length;
          for (int nCount = 0; nCount < iLength; nCount++)
          {              
            if (!(ca[nCount].isEqualTo(ca2[nCount])))
            {
              return false;
            }
          }
          return true;
        }
      }

      return false;
    }
  }

  // Compares the contexts of two filter datas, treating context 0
  // as equal to SERVER.
  private static boolean isContextEqual(Filter.Filter_Data fd1, Filter.Filter_Data fd2)
  {
    if (fd1.m_type != null && fd2.m_type != null && fd1.m_type.getID() != fd2.m_type.getID())
      return false;
    else if (fd1.getContext() == 0 && 
      fd2.getContext() == Context.SERVER.getID())
      return true;
    else if (fd1.getContext() == Context.SERVER.getID() &&
      fd2.getContext() == 0)
      return true;
    else if (fd1.getContext() == fd2.getContext())
      return true;

    return false;
  }

  // Reflect changes in Filters on the server.
  static final class Filter_Cache extends SimpleSecureResourceCache
  {
    Filter_Cache(Server_CacheManager mom, int id)
    {
      super(mom, id);
    }

    public synchronized void handleMPXFilterEvent(MPXEvent.MPXFilterEvent event)
    {
      String action = event.getEventVerb();

      // Update the cache for this change.
      if (action.equals("New"))
      {
        OnFilterAdded(event);
      }
      else if (action.equals("Modify"))
      {
        OnFilterChanged(event);
      }
      else if (action.equals("Delete"))
      {
        OnFilterDeleted(event);
      }
      else
      {
        // Unknown event: mark everything dirty.
        setAllDirty();
      }

      // Post the event to every event queue, so the marshalers
      // of each queue get it.
      //
      final MPXEventQueue[] queues = getEventQueues();
      for (int i = 0; i < queues.length; i++)
      {
        final MPXEventQueue queue = queues[i];
        queue.postEvent(new RunnableEx(this, event, queue));
      }
    }

    private void OnFilterAdded(MPXEvent.MPXFilterEvent event)
    {
      setIDsModified();
    }

    private void OnFilterChanged(MPXEvent.MPXFilterEvent event)
    {
      setObjectDirty(event.getObjectID());
    }

    private void OnFilterDeleted(MPXEvent.MPXFilterEvent event)
    {
      setIDsModified();
    }

    private MPXEventQueue[] getEventQueues()
    {
      return ((Server_CacheManager)this.getParent()).getEventQueues();
    }

    private void invokeMPXFilterEventMarshalers(MPXEventQueue currentQueue, MPXEvent.MPXFilterEvent event)
    {
      // The marshalers are copied to an array first, so adding or removing one during dispatch
      // does not disturb this loop.
      Object[] keys = m_MPXFilterEventMarshalers.keySet().toArray();
      for(int nCount = 0; nCount < keys.length; nCount++)
      {
        // Pass the event to each registered marshaler that belongs
        // to the current queue.
        Type.FilterEvent_Marshaler eventMarshaler = (Type.FilterEvent_Marshaler)keys[nCount];

        if (eventMarshaler != null && eventMarshaler.getEventQueue() == currentQueue)
          eventMarshaler.handleMPXFilterEvent(event);
      }
    }

    //   Filter Event related objects and methods
    //  *************************************************************
    //           Maintenance of cross reference List
    //                  Add, Remove
    //  *************************************************************

    // The registered event marshalers.
    // Key -- An EventMarshaler
    // Value -- Marshaler
    Hashtable m_MPXFilterEventMarshalers = new Hashtable();

    public void addMPXFilterEventMarshaler(Type.FilterEvent_Marshaler em)
    {
      m_MPXFilterEventMarshalers.put(em, em);
    }

    public void removeMPXFilterEventMarshaler(Type.FilterEvent_Marshaler em)
    {
      m_MPXFilterEventMarshalers.remove(em);
    }

    public synchronized Cacheable[] fetchAll(Object owner)
    {

      if (owner instanceof Type)
      {
        Type type = (Type)owner;
        Server server = type.getServer();
        type.ensureProperties();
                
        // Public and non-public filters come from two separate list commands. The result holds the
        // public ones first.
        CmdFilterGetList cmdPublic =
          new CmdFilterGetList(server, type, true);
        cmdPublic.execute();
        Filter_Data[] filters1 = cmdPublic.getFilterDatas();

        CmdFilterGetList cmdNonPublic =
          new CmdFilterGetList(server, type, false);
        cmdNonPublic.execute();
        Filter_Data[] filters2 = cmdNonPublic.getFilterDatas();

        // Join the two arrays into an array of cacheable
        Filter_Data[] data = 
          new Filter_Data[filters1.length + filters2.length];
        System.arraycopy(filters1, 0, data, 0, filters1.length);
        System.arraycopy(filters2, 0, 
          data, filters1.length, filters2.length);
        return data;
      }
      else
      {
        // Only an item type can own filters. Any other owner is an internal error, and an empty
        // list is returned if that call returns.
        Assert.internalError("Filter_Cache.fetchAll()");
        return new Cacheable[0];
      }
    }

    private static final class RunnableEx implements Runnable
    {
      private final MPXEvent.MPXFilterEvent m_event;
      private final MPXEventQueue m_queue;
      private Filter_Cache m_cache;

      private RunnableEx(Filter_Cache cache, MPXEvent.MPXFilterEvent event, MPXEventQueue que)
      {
        m_event = event;
        m_queue = que;
        m_cache = cache;
      }

      public void run(){ m_cache.invokeMPXFilterEventMarshalers(m_queue, m_event); }
    }

    private static final class CmdFilterGetList extends CmdMacroComponentServiceCommand
    {
         private boolean m_public;
         private Type m_type;
         private Filter_Data[] m_filterDatas;

         public CmdFilterGetList(Server server, Type type, boolean b)
         {
            super(server, null, type.getClassID());
            m_public = b;
            m_type = type;
         }
         public boolean isRetrySupported()
         {
            return true;
         }
         Filter_Data[] getFilterDatas()
         {
            return m_filterDatas;
         }
         public void push(Command cmd)
         throws IOException
         {
            cmd.writeBoolean(m_public);

            // Always send a zero time.
            cmd.writeTime(0.0);
         }
         public void pop(Command cmd)
         throws IOException
         {
            int n = cmd.readInt();
            m_filterDatas = new Filter_Data[n];
            for (int i=0; i<n; i++)
            {
               m_filterDatas[i] = Filter_Data.readFilter(cmd, m_type);
            }
         }
         private static final CommandRoute m_route =
           new CommandRoute(16777216, 
           262144, 1033, "PROJ_CMD_FILTER_GET_LIST");  // NON-NLS-1
         CommandRoute getCommandRoute()
         {
            return m_route;
         }
    } // FilterCmdGetList

    /**
     * Wraps cached data in a Filter only for an item type owner. The Filter constructor may
     * rewrite an unknown context in that data to SERVER.
     */
    public CacheRef newCacheRef(Object owner, Cacheable data)
    {
      if (owner instanceof Type)
      {
        Type type = (Type)owner;
        return new Filter(type, (Filter_Data)data);
      }
      else
      {
        Assert.internalError("Filter_Cache.newCacheRef()");
        return null;
      }
    }

    /**
     * After the base class refreshes the cached data, each refreshed filter drops its pending
     * copy. Otherwise getData() would keep returning the stale copy made before update().
     */
    public void updateInPlace(Object owner, Vector refsToUpdate, Cacheable[] remoteList)
    {     
      super.updateInPlace(owner, refsToUpdate, remoteList);
      
      Object[] updatedObjects = refsToUpdate.toArray();
      for (int nCount = 0; nCount < updatedObjects.length; nCount++)
        ((Filter) updatedObjects[nCount]).clearNewData();
    }

    /**
     * A filter with changes not yet sent forces a full refresh, so its cached data is reloaded
     * rather than patched.
     */
    public boolean isRefreshAllRequired(Vector vCurrentData, long lTimeStamp)
    {

      for (int nCount = 0; nCount < vCurrentData.size(); nCount++)
      {
        if (((Filter) vCurrentData.get(nCount)).isDirty())
          return true;
      }

      return super.isRefreshAllRequired(vCurrentData, lTimeStamp);
    }
  } // class Filter_Cache

  //
  // Web Cache
  //

  public static class WebCacheFilter implements ArtifactCacheManager.Securable
  {
    ArtifactCacheManager.Context m_context;
    Filter m_filter;
    boolean m_isWritable;
    WebCacheFilter(ArtifactCacheManager.Context context, Filter f)
    {
        if (context == null || f == null)
          Assert.nullArgument("context == null || fltr == null");
        m_context = context;
        m_filter = f;
        m_isWritable = false;
    } 
    /**
     * A filter created here is new and not shared, so it starts writable without a copy.
     */
    public static WebCacheFilter create(ArtifactCacheManager.Context cacheContext, 
      ViewMember.Type.WebCacheViewMemberType type, 
      String name, Context context, boolean isPublic)
    {
        if (type == null)
          return null;
        Filter f = new Filter((ViewMember.Type)type.m_type, name, context, isPublic);
        WebCacheFilter f2 = new WebCacheFilter(cacheContext, f);
        f2.m_isWritable = true;
        return f2;
    }
    public ArtifactCacheManager.Context getContext()
    {
      return m_context;
    }
    /**
     * Reports whether this wrapper holds a writable copy, which is set by the first edit and
     * cleared by update().
     */
    public boolean isDirty()
    {
      return m_isWritable;
    }

    public boolean isPublic()
    {
      return m_filter.isPublic();
    }

    public boolean isDeleted()
    {
      return m_filter.isDeleted();
    }
    public Type.WebCacheType getType()
    {
      Type t = m_filter.getType();
      if (t == null)
        return null;
      return t.getProxy(m_context);
    }
    public String getName()
    {
        return m_filter.getName();
    }

    public void setName(String name)
    {
        makeWritable();
        m_filter.setName(name);
    }


    /**
     * A null array is ignored. The wrapped Column objects are handed to the filter as they are,
     * not copied.
     */
    public void setColumns(Column.WebCacheColumn[] columns)
    {
        if (columns != null)
        {
            makeWritable();

            Column[] wcColumns = new Column[columns.length];
            for (int i = 0; i < columns.length; i++)
                wcColumns[i] = columns[i].m_column;
            m_filter.setColumns(wcColumns);
        }
    }

    public Column.WebCacheColumn[] getColumns()
    {
        // Get the columns of this Filter
        Column[] columns = m_filter.getColumns();

        // Convert the Columms to WebCache columns
        Column.WebCacheColumn[] wcColumns = new Column.WebCacheColumn[columns.length];
        for (int i = 0; i < columns.length; i++)
            wcColumns[i] = new Column.WebCacheColumn(m_context, columns[i]);
        return wcColumns;
    }

    public Grouping.WebCacheGrouping[] getGroupings()
    {
        // Get the groupings of this Filter
        Grouping[] groupings = m_filter.getGroupings();

        // Convert the groupings to WebCache groupings
        Grouping.WebCacheGrouping[] wcGroupings = new Grouping.WebCacheGrouping[groupings.length];
        for (int i = 0; i < groupings.length; i++)
            wcGroupings[i] = new Grouping.WebCacheGrouping(m_context, groupings[i]);

        return wcGroupings;
    }

    public Property.WebCacheProperty[] getProperties()
    {
   // Get the list of properties used by this filter
        Property[] props = (Property[]) m_filter.getProperties().toArray(new Property[0]);

        // Convert the properties to WebCache properties
        Property.WebCacheProperty[] wcProps = new Property.WebCacheProperty[props.length];
        for (int i = 0; i < props.length; i++)
            wcProps[i] = props[i].getProxy(m_context);

        return wcProps;
    }

    public int getGroupingDepth()
    {
        return m_filter.getGroupingDepth();
    }

    public void setGroupings(Grouping.WebCacheGrouping[] groupings)
    {
        if (groupings != null)
        {
            makeWritable();

            Grouping[] wcGroupings = new Grouping[groupings.length];
            for (int i = 0; i < groupings.length; i++)
                wcGroupings[i] = groupings[i].m_grouping;
            m_filter.setGroupings(wcGroupings);
        }
    }

    public Query.WebCacheQuery getQuery()
    {
        if (m_filter.getQuery() == null)
            return null;
        return new Query.WebCacheQuery(m_context, m_filter.getQuery());
    }

    public void setQuery(Query.WebCacheQuery query)
    {
        makeWritable();
        m_filter.setQuery(query == null ? null : query.m_query);
    }


    public void setContext(Context context)
    {
        makeWritable();
        m_filter.setContext(context);
    }

    public int getID()
    {
        return m_filter.getID();
    }

    public User.WebCacheUser getOwnedBy()
    {
        return (new User.WebCacheUser(m_context, m_filter.getOwnedBy()));
    }

    public User.WebCacheUser getCreatedBy()
    {
        return (new User.WebCacheUser(m_context, m_filter.getCreatedBy()));
    }

    public DateTime getCreatedTime()
    {
        return (m_filter.getCreatedTime());
    }

    public DateTime getModifiedTime()
    {
        return (m_filter.getModifiedTime());
    }

    public User.WebCacheUser getModifiedBy()
    {
        return (new User.WebCacheUser(m_context, m_filter.getModifiedBy()));
    }


    /**
     * Edits go to a private copy of the Filter, made on the first change, so a Filter shared
     * through the cache stays unchanged until update() saves it.
     */
    void makeWritable()
    {
      if (!m_isWritable)
      {
        m_filter = m_filter.copy();
        m_isWritable = true;
      }
    }

    /**
     * The saved filter returned by the job replaces the working copy, and later edits copy it
     * again.
     */
    public void update()
    {
      if (m_isWritable)
      {
        ArtifactCacheManager mgr = m_context.getArtifactCacheManager();
        m_filter = (Filter)JobRunner.save(m_context.getUserEx(), mgr, m_filter);        
        m_isWritable = false;
      }
    }

    public void remove()
    {
      ArtifactCacheManager mgr = m_context.getArtifactCacheManager();
      JobRunner.delete(m_context.getUserEx(), mgr, m_filter);            
    }

    // ACE
    public void setRights(ACE.WebCacheACE[] rightsEx)
    {
        JobRunner.assign(m_context.getUserEx(), m_context.getArtifactCacheManager(), m_filter, rightsEx);
    }

    public ACE.WebCacheACE[] getRights()
    {
        return JobRunner.queryRights(m_context.getUserEx(), m_context.getArtifactCacheManager(), m_filter);           
    }

    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;

        if (obj instanceof WebCacheFilter)
            return (((WebCacheFilter)obj).m_filter.equals(m_filter));

        return false;
    }

    public int hashCode()
    {
        return m_filter.hashCode();
    }

  } // class WebCacheFilter
}
