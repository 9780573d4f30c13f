package com.cylavan;

import com.cylavan.events.FolderEvent;
import com.cylavan.events.FolderListener;
import com.cylavan.events.ItemIDEvent;
import com.cylavan.events.ItemIDListener;
import com.cylavan.events.ItemListEvent;
import com.cylavan.events.ItemListListener;
import com.cylavan.events.ViewEvent;
import com.cylavan.events.ViewListener;
import com.cylavan.util.Assert;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

public class View
  extends LiveObject
  implements ISecurable, ISecurableContainer
{
  /**
   * Turns item-list, folder and view-member events into per-item ID events for one item type.
   * Keeps the last known item IDs per folder ID and the folder of each item ID; these two maps
   * must be changed together.
   */
  private static final class ItemIDEvent_Marshaler
    extends MPXEventMarshalerImpl
    implements ItemListListener, MPXViewMemberEvent_Marshaler, FolderListener
  {
    private View m_view;
    private com.cylavan.Type m_type;
    private String[] m_propertyNames;
    private Hashtable m_FolderIDtoItemList = new Hashtable();
    private Hashtable m_ItemIDtoFolder = new Hashtable();

    // Drops every listener once the view is deleted
    private static final class ViewDeletedAdapter extends ViewAdapter
    {
      private final ItemIDEvent_Marshaler m_marshaler;
      ViewDeletedAdapter(ItemIDEvent_Marshaler marshaler)
      {
        super();
        m_marshaler = marshaler;
      }
      public void viewDeleted(ViewEvent event)
      {
        m_marshaler.removeAll();
      }
    }

    private abstract static class ViewAdapter implements ViewListener
    {
      public void viewAdded(ViewEvent event)
      {
      }
      public void viewChanged(ViewEvent event)
      {
      }
    }

    public ItemIDEvent_Marshaler(View view, com.cylavan.Type type)
    {
      super(view.getServer());
      m_view = view;
      m_type = type;
      // Only item IDs are compared, so only the ID property is refreshed.
      m_propertyNames = new String[1];
      m_propertyNames[0] = "ID";
      m_view.addViewListener(new ViewDeletedAdapter(this));
    }

    /**
     * Matches on the wrapped listener's identity, whatever its scope.
     */
    public synchronized boolean hasListener(EventListener listener)
    {
      Object[] keys = m_listeners.keySet().toArray();
      for(int i = 0; i < keys.length; i++)
      {
        if(((MyListener)keys[i]).m_listener == listener)
        {
          return true;
        }
      }
      return false;
    }

    /**
     * Only the first listener subscribes to the upstream marshalers, builds the baseline and
     * starts the queue. Later listeners are just added to the map. Entries are keyed by the new
     * MyListener object itself, so adding the same listener and scope twice yields two entries.
     */
    public synchronized void addListener(ItemIDListener listener, ItemEventNotifier.ItemEventScope scope)
    {
      MyListener entry = new MyListener(listener, scope);
      m_listeners.put(entry, entry);
      if(m_listeners.size() == 1 && getServer() != null)
      {
        m_view.getItemListEventMarshaler(m_type).addListener(this, null);
        m_view.getViewConfigCacheManager().getItemTypeCacheManager(m_type).getItemCache().addMPXViewMemberEventMarshaler(this);
        m_view.getFolderEventMarshaler().addListener(this, null);
        // init runs with notify false, so items already present at subscription time raise no
        // itemAdded events.
        init();
        getEventQueue().start();
      }
    }

    /**
     * Removes at most one entry: the first whose listener is the same object and whose scope is
     * null on both sides or isEqualTo. When the last entry goes, the queue is stopped before
     * unsubscribing upstream.
     */
    public synchronized void removeListener(ItemIDListener listener, ItemEventNotifier.ItemEventScope scope)
    {
      if(m_listeners.size() == 0)
      {
        return;
      }
      Object[] keys = m_listeners.keySet().toArray();
      for(int i = 0; i < keys.length; i++)
      {
        MyListener entry = (MyListener)keys[i];
        if(entry.m_listener == listener && (scope == null) == (entry.m_scope == null)
          && (scope == null || scope.isEqualTo(entry.m_scope)))
        {
          m_listeners.remove(entry);
          break;
        }
      }
      if(m_listeners.size() == 0 && getServer() != null)
      {
        getEventQueue().stop();
        m_view.getItemListEventMarshaler(m_type).removeListener(this, null);
        m_view.getViewConfigCacheManager().getItemTypeCacheManager(m_type).getItemCache().removeMPXViewMemberEventMarshaler(this);
        m_view.getFolderEventMarshaler().removeListener(this, null);
      }
    }

    private void removeAll()
    {
      m_listeners.clear();
      removeListener(null, null);
    }

    public synchronized void itemsChanged(ItemListEvent event)
    {
      updateFolder(event.getFolder(), false, true);
    }

    /**
     * Refreshes the ID property of all gathered lists in one call before diffing each list.
     */
    private void updateFolder(Folder folder, boolean recursive, boolean notify)
    {
      Vector itemLists = gatherItemLists(folder, recursive);
      Item_CacheRefCollection.refresh(itemLists, m_propertyNames, null, true);
      Object[] lists = itemLists.toArray();
      for(int i = 0; i < lists.length; i++)
      {
        updateItemList((Item_CacheRefCollection)lists[i], notify);
      }
    }

    private void updateItemList(Item_CacheRefCollection items, boolean notify)
    {
      updateItemList(items.getFolder(), getItemIDs(items), notify);
    }

    private int[] getItemIDs(Item_CacheRefCollection items)
    {
      Object[] refs = items.getRefs();
      int count = refs.length;
      int[] IDs = new int[count];
      for(int i = 0; i < count; i++)
      {
        IDs[i] = ((Item)refs[i]).getItemID();
      }
      return IDs;
    }

    /**
     * Diffs the folder's last stored IDs against newIDs. With old {1,2,3} and new {2,3,4}, item 4
     * gets itemAdded, item 1 gets itemRemoved, and the stored list becomes {2,3,4}. The
     * item-to-folder map is updated even when notify is false.
     */
    private void updateItemList(Folder folder, int[] newIDs, boolean notify)
    {
      int[] oldIDs = getItemIDs(folder);
      Hashtable oldSet = new Hashtable(oldIDs.length);
      for(int i = 0; i < oldIDs.length; i++)
      {
        oldSet.put(new Integer(oldIDs[i]), Boolean.TRUE);
      }
      Hashtable newSet = new Hashtable(newIDs.length);
      for(int i = 0; i < newIDs.length; i++)
      {
        Integer ID = new Integer(newIDs[i]);
        newSet.put(ID, Boolean.TRUE);
        if(!oldSet.containsKey(ID))
        {
          if(notify)
          {
            onItemAdded(folder, ID);
          }
          setFolderForItem(ID, folder);
        }
      }
      for(int i = 0; i < oldIDs.length; i++)
      {
        Integer ID = new Integer(oldIDs[i]);
        if(!newSet.containsKey(ID))
        {
          if(notify)
          {
            onItemRemoved(folder, ID);
          }
          setFolderForItem(ID, null);
        }
      }
      setItemIDs(folder, newIDs);
    }

    private void onItemAdded(Folder folder, int itemID)
    {
      ItemIDEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwItmdE(itemID);
      // Iterates over a copy of the keys, so listeners added or removed during delivery do not
      // disturb the loop.
      Object[] keys = m_listeners.keySet().toArray();
      for(int i = 0; i < keys.length; i++)
      {
        MyListener entry = (MyListener)keys[i];
        if(entry.isListener(folder, event))
        {
          entry.m_listener.itemAdded(event);
        }
      }
    }

    private void onItemRemoved(Folder folder, int itemID)
    {
      ItemIDEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwItmdE(itemID);
      Object[] keys = m_listeners.keySet().toArray();
      for(int i = 0; i < keys.length; i++)
      {
        MyListener entry = (MyListener)keys[i];
        if(entry.isListener(folder, event))
        {
          entry.m_listener.itemRemoved(event);
        }
      }
    }

    private static final class MyListener
    {
      public ItemIDListener m_listener;
      public ItemEventNotifier.ItemEventScope m_scope;
      MyListener(ItemIDListener listener, ItemEventNotifier.ItemEventScope scope)
      {
        m_listener = listener;
        m_scope = scope;
      }
      /**
       * A null scope receives everything. Otherwise the scope decides by folder alone, and the
       * event is not consulted.
       */
      public boolean isListener(Folder folder, ItemIDEvent event)
      {
        if(m_scope == null)
        {
          return true;
        }
        if(m_scope.isMyEvent(folder, null))
        {
          return true;
        }
        return false;
      }
    }

    /**
     * Items with no tracked folder produce no event. This covers IDs not yet seen by init or by a
     * folder update.
     */
    public void handleMPXViewMemberEvent(int itemID, ViewMember.ViewMember_Data data)
    {
      if(getServer() != null && m_view != null && m_view.getServer().isConnected())
      {
        Folder folder = getFolderForItemID(itemID);
        if(folder != null)
        {
          ItemIDEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwItmdE(itemID);
          Object[] keys = m_listeners.keySet().toArray();
          for(int i = 0; i < keys.length; i++)
          {
            MyListener entry = (MyListener)keys[i];
            if(entry.isListener(folder, event))
            {
              entry.m_listener.itemChanged(event);
            }
          }
        }
      }
    }

    public synchronized void folderAdded(FolderEvent event)
    {
      Folder newFolder = event.getNewFolder();
      if(newFolder != null)
      {
        updateFolder(newFolder, false, true);
      }
    }

    public synchronized void folderChanged(FolderEvent event)
    {
    }

    public synchronized void folderMoved(FolderEvent event)
    {
    }

    /**
     * Diffing against no IDs sends itemRemoved for every item tracked in the folder. The folder's
     * entry is then dropped.
     */
    public synchronized void folderRemoved(FolderEvent event)
    {
      Folder oldFolder = event.getOldFolder();
      if(oldFolder != null)
      {
        updateItemList(oldFolder, EMPTY_IDS, true);
        setItemIDs(oldFolder, null);
      }
    }

    /**
     * Clears both maps and walks the whole tree from the root, so the baseline covers every
     * folder.
     */
    private void init()
    {
      m_FolderIDtoItemList.clear();
      m_ItemIDtoFolder.clear();
      updateFolder(m_view.getFolderEventMarshaler().getRootFolder(), true, false);
    }

    private Vector gatherItemLists(Folder folder, boolean recursive)
    {
      Vector itemLists = new Vector();
      gatherItemLists(folder, itemLists, recursive);
      return itemLists;
    }

    /**
     * Depth first, each folder before its subfolders.
     */
    private void gatherItemLists(Folder folder, Vector itemLists, boolean recursive)
    {
      itemLists.addElement(new Item_CacheRefCollection(folder, m_type));
      if(recursive)
      {
        Folder[] subFolders = folder.getSubFolders();
        for(int i = 0; i < subFolders.length; i++)
        {
          gatherItemLists(subFolders[i], itemLists, true);
        }
      }
    }

    /**
     * Shared by every caller, so it must never be written into.
     */
    private static int[] EMPTY_IDS = new int[0];

    /**
     * A folder never seen before reads as empty, so its first update reports every item in it as
     * added.
     */
    private int[] getItemIDs(Folder folder)
    {
      Integer folderID = new Integer(folder.getItemID());
      int[] IDs = (int[])m_FolderIDtoItemList.get(folderID);
      if(IDs == null)
      {
        IDs = EMPTY_IDS;
      }
      return IDs;
    }

    /**
     * A null array removes the folder's entry instead of storing null.
     */
    private void setItemIDs(Folder folder, int[] IDs)
    {
      Integer folderID = new Integer(folder.getItemID());
      if(IDs != null)
      {
        m_FolderIDtoItemList.put(folderID, IDs);
      }
      else
      {
        m_FolderIDtoItemList.remove(folderID);
      }
    }

    private void setFolderForItem(Integer itemID, Folder folder)
    {
      if(folder != null)
      {
        m_ItemIDtoFolder.put(itemID, folder);
      }
      else
      {
        m_ItemIDtoFolder.remove(itemID);
      }
    }

    private Folder getFolderForItemID(int itemID)
    {
      return getFolderForItemID(new Integer(itemID));
    }

    private Folder getFolderForItemID(Integer itemID)
    {
      return (Folder)m_ItemIDtoFolder.get(itemID);
    }
  }

  /**
   * Each added ref always refreshes the cached object, but the ref is appended only when no ref
   * with the same ID is already held, so IDs stay unique.
   */
  private static final class Label_CacheRefCollection extends NamedCacheRefCollection
  {
    public Label_CacheRefCollection(Label.Label_Cache cache, Label.Label_Repository source)
    {
      super(cache, source);
    }
    Label_CacheRefCollection(Label_CacheRefCollection other)
    {
      super(other);
    }
    public void add(CacheRef ref)
    {
      ((Label.Label_Cache)m_cache).set(ref.getCachedObject());
      if(getByID(((Label)ref).getID()) == null)
      {
        super.add(ref);
      }
    }
  }
  final static class View_Cache extends TypedResource_Cache
  {
    View_Cache(Server_CacheManager parent, View.Type type)
    {
      super(parent, type);
    }
    /**
     * Reuses cached data where present, otherwise makes a blank record holding only the ID.
     * Properties are then fetched in one batch when the server supports the 12.5 features, or view
     * by view otherwise. The server is taken from the first view, so all IDs are expected to share
     * one server.
     */
    protected Cacheable[] fetch(Object source, int[] IDs)
    {
      Repository repository = (Repository)source;
      TypedResource.TypedResource_Data[] answer = new TypedResource.TypedResource_Data[IDs.length];
      View[] views = new View[IDs.length];
      if (IDs.length == 0)
      {
    	  return new Cacheable[0];
      }

      // Without release 12.5 features, properties are fetched one view at a time
	  Server server = repository.getView(IDs[0]).getServer();
	  boolean isViewGetPropertiesSupported = server.getSupportedFeatures().supportsReleaseTwelveFiveFeatures();

      for(int i = 0; i < answer.length; i++)
      {
        int ID = IDs[i];
        View view = repository.getView(ID);
        views[i] = view;
        TypedResource.TypedResource_Data data = (TypedResource.TypedResource_Data)getCached(ID);
        if(data == null)
        {
          data = new TypedResource.TypedResource_Data(view.getServer().getTypes().VIEW.getTypeData());
          data.setID(ID);
        }
        answer[i] = data;

    	if (!isViewGetPropertiesSupported)
    	{
    		Project.View_Cmd_GetProperties.execute(server, new View[] { view }, new TypedResource.TypedResource_Data[] { data });
    	}
      }
	  if (isViewGetPropertiesSupported)
	  {
		  if (IDs.length > 0)
		  {
			  Project.View_Cmd_GetProperties.execute(server, views, answer);
		  }
	  }

      return answer;
    }

    public CacheRef newCacheRef(Object parent, Cacheable obj)
    {
      final Project project = (Project)parent;
      Server server = project.getServer();
      final TypedResource.TypedResource_Data data = (TypedResource.TypedResource_Data)obj;
      final View ref = new View(server, project, data);
      return ref;
    }
    /**
     * Indexes the given views by ID; a later view with the same ID replaces an earlier one.
     */
    static final class Repository
    {
      private final Hashtable m_views;
      private final boolean m_bAllProperties;

      Repository(Vector views, boolean allProperties)
      {
        Hashtable views2 = new Hashtable();
        for(Object ref1 : views.toArray())
        {
          View view = (View)ref1;
          views2.put(new Integer(view.getID()), view);
        }
        m_views = views2;
        m_bAllProperties = allProperties;
      }
      View getView(int ID)
      {
        View view = (View)m_views.get(new Integer(ID));
        // An unknown ID raises an internal error; null comes back only if Assert returns.
        if(view == null)
        {
          Assert.internalError("View_Cache.Repository.getView(" + ID + ")");
        }
        return view;
      }
      boolean isAllProperties()
      {
        return m_bAllProperties;
      }
    }

    // Per-view tables, keyed by view ID, holding workflows and displayable properties
    private Hashtable m_workflow = new Hashtable();

    Workflow getWorkflow(View view, ViewMember.Type extendedItemType)
    {
      if(view == null || extendedItemType == null)
      {
        return null;
      }
      Hashtable views = (Hashtable)m_workflow.get(new Integer(view.getID()));
      if(views == null)
      {
        return null;
      }
      return (Workflow)views.get(new Integer(extendedItemType.getID()));
    }
    /**
     * The per-view table is created on demand. Workflows are keyed by the type's integer ID, while
     * displayable properties share the same table keyed by the type name string.
     */
    void setWorkflow(View view, ViewMember.Type extendedItemType, Workflow workflow)
    {
      if(view == null || extendedItemType == null)
      {
        return;
      }
      Hashtable views = (Hashtable)m_workflow.get(new Integer(view.getID()));
      if(views == null)
      {
        views = new Hashtable();
        m_workflow.put(Variant.toInteger(view.getID()), views);
      }
      views.put(Variant.toInteger(extendedItemType.getID()), workflow);
    }
    void setDisplayableProperties(View view, com.cylavan.Type type, com.cylavan.PropertyCollection properties)
    {
      if(view == null || type == null)
      {
        return;
      }
      Hashtable types = (Hashtable)m_workflow.get(new Integer(view.getID()));
      if(types == null)
      {
        types = new Hashtable();
        m_workflow.put(Variant.toInteger(view.getID()), types);
      }
      types.put(Variant.toString(type.getName()), properties);
    }
    com.cylavan.PropertyCollection getDisplayableProperties(View view, com.cylavan.Type type)
    {
    	if (view == null)
    			return null;
      Hashtable types = (Hashtable)m_workflow.get(new Integer(view.getID()));
      if(types == null)
      {
        return null;
      }
      return (com.cylavan.PropertyCollection)types.get(type.getName());
    }
    //
    // MPX support
    //
    private boolean m_bMPXEnabled = true;
    private Hashtable m_MPXViewEventMarshalers = new Hashtable();
    public boolean isMPXAvailable()
    {
      return super.isMPXAvailable() && m_bMPXEnabled;
    }
    /**
     * Replaces cached data with an empty record carrying only the ID instead of removing it. An ID
     * not in the cache is left alone. The empty record fails isFullyPopulated, so the next access
     * refetches.
     */
    public void discard(int ID)
    {
      TypedResource.TypedResource_Data oldValue = (TypedResource.TypedResource_Data)getCached(ID);
      if(oldValue != null)
      {
        TypedResource.TypedResource_Data newValue = new TypedResource.TypedResource_Data(getTypeData());
        newValue.setID(ID);
        set(newValue);
      }
    }
    /**
     * Runs on the queue's thread and delivers only to marshalers bound to that queue.
     */
    private static final class RunnableEx implements Runnable
    {
      private final MPXEventQueue m_queue;
      private final TypedResource.TypedResource_Data m_data;
      private final MPXEvent.MPXObjectEvent m_event;
      private final View_Cache m_cache;
      private RunnableEx(View_Cache cache, MPXEventQueue queue, TypedResource.TypedResource_Data data, MPXEvent.MPXObjectEvent event)
      {
        m_queue = queue;
        m_data = data;
        m_event = event;
        m_cache = cache;
      }
      public void run()
      {
        m_cache.invokeMPXViewEventMarshalers(m_queue, m_event, m_data);
      }
    }
    /**
     * New, Modify and Delete update the cache; any other verb marks everything dirty. The event is
     * posted to every queue in every case. Nothing happens when the type has no properties,
     * because getData then returns null.
     */
    synchronized void handleMPXViewEvent(MPXEvent.MPXObjectEvent event)
    {
      String verb = event.getEventVerb();

      TypedResource.TypedResource_Data data = getData(event);
      if(data != null)
      {
        if(verb.equals("New"))
        {
          OnViewAdded(event, data);
        }
        else if(verb.equals("Modify"))
        {
          OnViewChanged(event, data);
        }
        else if(verb.equals("Delete"))
        {
          OnViewDeleted(event, data);
        }
        else
        {
          setAllDirty();
        }
        // Inject the event in the event queue
        MPXEventQueue[] queues = getEventQueues();
        for(int i = 0; i < queues.length; i++)
        {
          MPXEventQueue queue = queues[i];
          queue.postEvent(new RunnableEx(this, queue, data, event));
        }
      }
    }
    /**
     * Without MPX every rep is refreshed. With MPX only dirty or incompletely populated views are,
     * and the server is not contacted when there are none.
     */
    public void refresh(Object source, Vector reps)
    {
      Repository repository = (Repository)source;
      Vector vReps = null;
      if(!isMPXAvailable())
      {
        vReps = reps;
      }
      else
      {
        vReps = new Vector();
        if(!checkRefresh(reps, repository.isAllProperties(), vReps))
        {
          return;
        }
      }
      internalRefresh(source, vReps);
    }
    public boolean isRefreshIDsRequired(long lastModified)
    {
      return lastModified < getIDsLastModified();
    }
    public void markViewMPXEnabled(boolean state)
    {
      m_bMPXEnabled = state;
    }
    /**
     * With a null output vector it returns true at the first view needing refresh. Otherwise it
     * collects all such views and returns whether any were found.
     */
    public boolean checkRefresh(Vector reps, boolean bAllProperties, Vector refilteredReps)
    {
      Enumeration iter = (reps).elements();
      while(iter.hasMoreElements())
      {
        View view = (View)iter.nextElement();
        TypedResource.TypedResource_Data data =
          (TypedResource.TypedResource_Data)view.getCachedObject();
        if(data.isDirty() || (bAllProperties && !isFullyPopulated(data)))
        {
          if(refilteredReps == null)
          {
            return true;
          }
          else
          {
            refilteredReps.addElement(view);
          }
        }
      }
      return refilteredReps == null ? false : refilteredReps.size() > 0;
    }
    public boolean isFetchRequired(Cacheable toCheck, Object source)
    {
      if(super.isFetchRequired(toCheck, source))
      {
        return true;
      }
      if(!isFullyPopulated((TypedResource.TypedResource_Data)toCheck))
      {
        return true;
      }
      return false;
    }
    public boolean isFullyPopulated(TypedResource.TypedResource_Data data)
    {
      for(int propertyIndex = 0; propertyIndex < getTypeData().getCacheablePropertyCount(); propertyIndex++)
      {
        if(!data.hasValue(propertyIndex))
        {
          return false;
        }
      }
      return true;
    }
    /**
     * Adding or deleting a view changes the set of IDs, so the ID list is marked modified; a
     * change does not.
     */
    private void OnViewAdded(MPXEvent.MPXObjectEvent event, TypedResource.TypedResource_Data data)
    {
      set(data);
      setIDsModified();
    }
    private void OnViewChanged(MPXEvent.MPXObjectEvent event, TypedResource.TypedResource_Data data)
    {
      set(data);
    }
    private void OnViewDeleted(MPXEvent.MPXObjectEvent event, TypedResource.TypedResource_Data data)
    {
      discard(data.getID());
      setIDsModified();
    }
    /**
     * Properties whose value cannot be stored are skipped, so the returned record may be only
     * partly filled.
     */
    private TypedResource.TypedResource_Data getData(MPXEvent.MPXObjectEvent event)
    {
      if(getTypeData().hasProperties())
      {
        TypedResource.TypedResource_Data data =
          new TypedResource.TypedResource_Data(getTypeData());
        String[] propNames = event.getPropertyNames();
        for(int i = 0; i < propNames.length; i++)
        {
          String pname = propNames[i];
          try
          {
            try
            {
              data.putByName(pname, event.getValue(pname));
            }
            catch(RuntimeException e)
            {
              // Properties that cannot be stored are skipped
            }
          }
          catch(Exception e)
          {
          }
        }
        return data;
      }
      return null;
    }
    private MPXEventQueue[] getEventQueues()
    {
      return ((Server_CacheManager)getParent()).getEventQueues();
    }
    private void invokeMPXViewEventMarshalers(MPXEventQueue queue, MPXEvent.MPXObjectEvent event, TypedResource.TypedResource_Data data)
    {
    	Object[] eventListeners = m_MPXViewEventMarshalers.keySet().toArray();
    	for (int i = 0; i < eventListeners.length; i++)
    	{
              ViewEvent_Marshaler marshaler = (ViewEvent_Marshaler)eventListeners[i];
              // A marshaler receives the event only from its own queue, so each event reaches it
              // once even though it is posted to every queue.
              if(marshaler != null && marshaler.getEventQueue() == queue)
              {
                marshaler.handleMPXViewEvent(event, data);
              }
    	}
    }
    public void addMPXViewEventMarshaler(ViewEvent_Marshaler marshaler)
    {
      m_MPXViewEventMarshalers.put(marshaler, marshaler);
    }
    public void removeMPXViewEventMarshaler(ViewEvent_Marshaler marshaler)
    {
      m_MPXViewEventMarshalers.remove(marshaler);
    }
	/**
	 * Always raises an internal error; an empty array comes back only if Assert returns.
	 */
	@Override
	public int[] fetchAllIDs(Object source) 
	{
		Assert.internalError("View_Cache.fetchAllIDs()");
		return new int[0];
	}
  }
  
  // Member variables
  private View_Cache m_cache;

}
