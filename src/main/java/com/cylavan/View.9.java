package com.cylavan;

import com.cylavan.events.FolderEvent;
import com.cylavan.events.FolderListener;
import com.cylavan.events.FolderTreeEvent;
import com.cylavan.events.FolderTreeListener;
import com.cylavan.events.ItemEvent;
import com.cylavan.events.ItemListEvent;
import com.cylavan.events.ItemListListener;
import com.cylavan.events.ItemListener;
import com.cylavan.events.ViewEvent;
import com.cylavan.events.ViewListener;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a view in the CylaVan repository.
 */
public class View extends LiveObject implements ISecurable, ISecurableContainer
{
  /**
   * Forwards folder content events of one item type to the registered item list listeners.
   */
  static final class ItemListEvent_Marshaler extends MPXEventMarshalerImpl implements FolderTreeListener
  {
    private static final class ItemListViewAdapter extends ViewAdapter
    {
      private final ItemListEvent_Marshaler m_marshaler;

      ItemListViewAdapter(ItemListEvent_Marshaler marshaler)
      {
        this.m_marshaler = marshaler;
      }

      public void viewDeleted(ViewEvent evt)
      {
        m_marshaler.removeAll();
      }
    }

    private static abstract class ViewAdapter implements ViewListener
    {
      public void viewAdded(ViewEvent evt)
      {
      }

      public void viewChanged(ViewEvent evt)
      {
      }
    }

    private View m_view;
    private com.cylavan.Type m_type;

    public ItemListEvent_Marshaler(View view,
                                   com.cylavan.Type type)
    {
      super(view.getServer());
      m_view = view;
      m_type = type;

      // When the view is deleted, the adapter clears all registered listeners.
      m_view.addViewListener(new ItemListViewAdapter(this));
    }

    public synchronized boolean hasListener(EventListener listener)
    {
      for (Object key : m_listeners.keySet().toArray())
      {
        if (((MyListener)key).m_listener == listener) return true;
      }
      return false;
    }

    private static final class MyListener
    {
      public ItemListListener m_listener;
      public ItemEventNotifier.ItemEventScope m_scope; // filter
      MyListener(ItemListListener listener, ItemEventNotifier.ItemEventScope scope)
      {
        m_listener = listener;
        m_scope = scope;
      }
      public boolean isListener(ItemListEvent event)
      {
        // A null scope matches every folder. Only the folder is checked, because a list event
        // carries no single item.
        return m_scope == null || (m_scope.isMyEvent(event.getFolder(), null));
      }
    }

    public synchronized void addListener(ItemListListener listener,
                                         ItemEventNotifier.ItemEventScope scope)
    {
      MyListener myListener = new MyListener(listener, scope);
      // MyListener does not override equals, so each add makes a separate entry. Adding the same
      // listener twice needs two removes.
      m_listeners.put(myListener, myListener);
      // Only the first listener subscribes to the sources and starts the queue. Later listeners
      // share that subscription.
      if (m_listeners.size() == 1 && getServer() != null)
      {
        m_view.getViewConfigCacheManager().getFolderCacheManager().addMPXFolderContentEventMarshaler(this);

        // folderTreeChanged does nothing here. This registration lasts exactly as long as this
        // marshaler has listeners, and findFolder looks folders up through that marshaler.
        m_view.getFolderTreeEventMarshaler().addListener(this, null);
        getEventQueue().start();
      }
    }

    public synchronized void removeListener(ItemListListener listener,
                                            ItemEventNotifier.ItemEventScope scope)
    {
      if (m_listeners.size() == 0) return;

      for (Object key : m_listeners.keySet().toArray())
      {
        MyListener myListener = (MyListener)key;
        // A null scope only matches an entry registered with a null scope. A non-null scope must
        // match by isEqualTo. Only the first matching entry is removed.
        if (myListener.m_listener == listener &&
            (scope == null) == (myListener.m_scope == null))
        {
          if (scope == null || scope.isEqualTo(myListener.m_scope))
          {
            m_listeners.remove(myListener);
            break;
          }
        }
      }

      // When the last listener is removed, the queue is stopped before detaching from the sources.
      if (m_listeners.size() == 0 && getServer() != null)
      {
        getEventQueue().stop();

        m_view.getViewConfigCacheManager().getFolderCacheManager().removeMPXFolderContentEventMarshaler(this);

        m_view.getFolderTreeEventMarshaler().removeListener(this, null);
      }
    }

    private void removeAll()
    {
      m_listeners.clear();
      removeListener(null, null);
    }

    synchronized void handleMPXFolderContentEvent(MPXEvent.MPXFolderContentEvent event)
    {
      // if there are no listeners, ignore the event
      if (m_listeners.size() == 0 || getServer() == null ||
        m_view == null || !m_view.getServer().isConnected())
        return;

      if (event.getClassID() != m_type.getClassID())
        // ignore event if it is for a different type than listeners want
        return;

      Folder folder = findFolder(event.getFolderID());
      // Events for folders that the folder tree marshaler cannot resolve are dropped.
      if (folder != null)
      {
        ItemListEvent itemListEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwItmLstE(folder, m_type);

        // if it should be sent to a listener, send it
        for (Object key : m_listeners.keySet().toArray())
        {
          MyListener myListener = (MyListener)key;
          if (myListener.isListener(itemListEvent))
          {
            myListener.m_listener.itemsChanged(itemListEvent);
          }
        }
      }
    }

    public void folderTreeChanged(FolderTreeEvent evt)
    {
    }

    public Folder findFolder(int folderID)
    {
      return m_view.getFolderTreeEventMarshaler().findFolder(folderID);
    }
  }

  /**
   * Tracks the items of one type in all folders of the view and sends item added, moved, removed and changed events to the
   * registered item listeners.
   */
  private static final class ItemEvent_Marshaler extends MPXEventMarshalerImpl implements ItemListListener, MPXViewMemberEvent_Marshaler,FolderListener
  {
    private static final class ItemViewAdapter extends ViewAdapter
    {
      private final ItemEvent_Marshaler m_marshaler;

      private ItemViewAdapter(ItemEvent_Marshaler marshaler)
      {
        this.m_marshaler = marshaler;
      }

      public void viewDeleted(ViewEvent evt)
      {
        m_marshaler.removeAll();
      }
    }

    private static abstract class ViewAdapter implements ViewListener
    {
      public void viewAdded(ViewEvent evt)
      {
      }

      public void viewChanged(ViewEvent evt)
      {
      }
    }

    private View m_view;
    private com.cylavan.Type m_type;
    private String[] m_propertyNames;
    private Hashtable m_itemLists = new Hashtable(); // folderID -> ItemList
    private Hashtable m_allItems = new Hashtable(); // itemID -> Item

    public ItemEvent_Marshaler(View view,
                               com.cylavan.Type type)
    {
      super(view.getServer());
      m_view = view;
      m_type = type;

      initPropertyNames();

      m_view.addViewListener(new ItemViewAdapter(this));
    }

    public synchronized boolean hasListener(EventListener listener)
    {
      for (Object key : m_listeners.keySet().toArray())
      {
        if (((MyListener)key).m_listener == listener) return true;
      }
      return false;
    }

    private static final class MyListener
    {
      public ItemListener m_listener;
      public ItemEventNotifier.ItemEventScope m_scope; // filter
      MyListener(ItemListener listener, ItemEventNotifier.ItemEventScope scope)
      {
        m_listener = listener;
        m_scope = scope;
      }
      public boolean isListener(ItemEvent event)
      {
        // A null scope gets every event. Otherwise the event matches when either the new or the
        // old item is in scope, so a move into or out of the scope still reaches the listener.
        if (m_scope == null) return true;

        Item item = event.getNewItem();
        if (item != null && m_scope.isMyEvent(item.getParentFolder(), item)) return true;

        item = event.getOldItem();
        if (item != null && m_scope.isMyEvent(item.getParentFolder(), item)) return true;

        return false;
      }
    }

    public synchronized void addListener(ItemListener listener,
                                         String[] propertyNames,
                                         ItemEventNotifier.ItemEventScope scope)
    {
      MyListener myListener = new MyListener(listener, scope);
      m_listeners.put(myListener, myListener);
      // Merges the requested property names before the first listener subscribes, so that
      // initItemLists refreshes with the merged list.
      cachePropertyNames(propertyNames);
      if (m_listeners.size() == 1 && getServer() != null)
      {
        // Subscribes to the item list marshaler of the same type; its itemsChanged calls drive the
        // diff in itemsChanged here. Item lists are filled before the event queue starts.
        m_view.getItemListEventMarshaler(m_type).addListener(this, null);
        m_view.getViewConfigCacheManager().getItemTypeCacheManager(m_type).getItemCache().addMPXViewMemberEventMarshaler(this);
        m_view.getFolderEventMarshaler().addListener(this, null);
        initItemLists();
        getEventQueue().start();
      }
    }

    public synchronized void removeListener(ItemListener listener,
                                            ItemEventNotifier.ItemEventScope scope)
    {
      if (m_listeners.size() == 0) return;

      for (Object key : m_listeners.keySet().toArray())
      {
        MyListener myListener = (MyListener)key;
        if (myListener.m_listener == listener &&
            (scope == null) == (myListener.m_scope == null))
        {
          if (scope == null || scope.isEqualTo(myListener.m_scope))
          {
            m_listeners.remove(myListener);
            break;
          }
        }
      }
      if (m_listeners.size() == 0 && getServer() != null)
      {
        getEventQueue().stop();
        m_view.getViewConfigCacheManager().getItemTypeCacheManager(m_type).getItemCache().removeMPXViewMemberEventMarshaler(this);
        m_view.getFolderEventMarshaler().removeListener(this, null);
        m_view.getItemListEventMarshaler(m_type).removeListener(this, null);
      }
    }

    private void removeAll()
    {
      m_listeners.clear();
      removeListener(null, null);
    }

    //
    // ItemListListener impl.
    //

    public synchronized void itemsChanged(ItemListEvent event)
    {
      // Waits for the server message stream to settle first, so the refresh below sees as many
      // pending changes as it can. The wait is at most five polls of 100 ms, about 500 ms.
      waitForEvents();

      Folder rootFolder = m_view.getFolderEventMarshaler().getRootFolder();
      // Only lists whose isRefreshRequired is true are gathered, so only those folders are
      // compared.
      Vector itemLists = gatherItemLists(rootFolder);

      // during refresh, the caches can change
      int oldListCount = itemLists.size();
      // Copies are taken before the refresh so the old state survives it. Entry i here belongs to
      // entry i of itemLists, and both loops below depend on that pairing.
      Vector oldFullItemLists = new Vector(oldListCount);
      for (Object itemList : itemLists.toArray())
      {
        Object[] items = ((Item_CacheRefCollection)itemList).getRefs();
        Vector fullItemList = new Vector(items.length);
        for (int i = 0; i < items.length; i++)
        {
          Item copy = ((Item)items[i]).copyItem(1);
          fullItemList.addElement(copy);
        }
        oldFullItemLists.addElement(fullItemList);
      }
      refresh(itemLists);
      Hashtable newItems = new Hashtable(); // itemID -> item
      // All removal passes must finish before any add pass. A move found here is recorded in
      // newItems, and the add pass for the destination list then skips it. For example, item 7
      // moving from folder A to folder B is reported once as a move, not as a remove plus an add.
      for (int i = 0; i < oldListCount; i++)
      {
        Vector oldItems = (Vector)oldFullItemLists.elementAt(i);
        Item_CacheRefCollection newItemList = (Item_CacheRefCollection)itemLists.elementAt(i);
        Vector newItemList_ = Item_CacheRefCollection.toVector(newItemList.getRefs());
        findRemovedItems(oldItems, newItemList_, newItems);
      }
      for (int i = 0; i < oldListCount; i++)
      {
        Vector oldItems = (Vector)oldFullItemLists.elementAt(i);
        Item_CacheRefCollection newItemList = (Item_CacheRefCollection)itemLists.elementAt(i);
        Vector newItemList_ = Item_CacheRefCollection.toVector(newItemList.getRefs());
        findAddedItems(oldItems, newItemList_, newItems);
      }
    }

    // Note: This waits for events to come in a reasonably
    // idle state. It isn't 100%, but it's pretty good.
    private void waitForEvents()
    {
      if (getServer() != null)
      {
        int messageCount = m_cacheManager.getMPXMessageCount();
        int retries = 5;
        while (retries-- > 0)
        {
          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException ex)
          {
          }
          int newMessageCount = m_cacheManager.getMPXMessageCount();
          if (newMessageCount <= messageCount)
          {
            return;
          }
          messageCount = newMessageCount;
        }
      }
    }

    private void findRemovedItems(Vector oldItems,
                                  Vector newItems,
                                  Hashtable newlyAddedItems)
    {
      // put new ones into a hashtable for easy lookup and to avoid nested loops
      Hashtable newItems_ = new Hashtable(newItems.size());
      for (Object newItem_ : newItems.toArray())
      {
        Item item = (Item)newItem_;
        Integer key = new Integer(item.getItemID());
        newItems_.put(key, item);
      }

      for (Object oItem : oldItems.toArray())
      {
        Item item = (Item)oItem;
        if (newItems_.get(new Integer(item.getItemID())) == null) // item is no longer in this list
        {
          // find and compare old and new items
          Item newItem = findItem(item.getItemID());
          if (newItem == null) // item disappeared
          {
            // send notifications the item's gone
            onItemRemoved(item);
          }
          else // item just moved -- this is NOT an add/delete operation.
          {
            // send notifications the item moved
            onItemMoved(item, newItem);
            // save away so we don't get duplicate add event
            newlyAddedItems.put(new Integer(newItem.getItemID()), newItem);
          }
        }
      }
    }

    private void findAddedItems(Vector oldItems,
                                Vector newItems,
                                Hashtable newlyAddedItems)
    {
      // put old ones into a hashtable for easy lookup and to avoid nested loops
      Hashtable oldItems_ = new Hashtable(oldItems.size());
      for (Object oItem : oldItems.toArray())
      {
        Item item = (Item)oItem;
        oldItems_.put(new Integer(item.getItemID()), item);
      }

      for (Object nItem : newItems.toArray())
      {
        Item item = (Item)nItem;
        if (oldItems_.get(new Integer(item.getItemID())) == null)
        {
          // item isn't new if a recent execution of findRemovedItems added it
          if (newlyAddedItems.get(new Integer(item.getItemID())) == null)
          {
            onItemAdded(item);
          }
        }
      }
    }

    private void onItemAdded(Item item)
    {
      Item copy = makeItemForEvent(item);
      ItemEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwItmE(null, copy);

      for (Object key : m_listeners.keySet().toArray())
      {
        MyListener myListener = (MyListener)key;
        if (myListener.isListener(event))
        {
          myListener.m_listener.itemAdded(event);
        }
      }
    }

    private void onItemMoved(Item oldItem, Item newItem)
    {
      Item copy1 = makeItemForEvent(oldItem);
      Item copy2 = makeItemForEvent(newItem);
      ItemEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwItmE(copy1, copy2);

      for (Object key : m_listeners.keySet().toArray())
      {
        MyListener myListener = (MyListener)key;
        if (myListener.isListener(event))
        {
          myListener.m_listener.itemMoved(event);
        }
      }
    }

    private void onItemRemoved(Item item)
    {
      Item copy = makeItemForEvent(item);
      ItemEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwItmE(copy, null);

      for (Object key : m_listeners.keySet().toArray())
      {
        MyListener myListener = (MyListener)key;
        if (myListener.isListener(event))
        {
          myListener.m_listener.itemRemoved(event);
        }
      }
    }

    //
    // MPXViewMemberEvent_Marshaler impl.
    //

    public void handleMPXViewMemberEvent(int itemID, ViewMember.ViewMember_Data data)
    {
      // ignore the event when the server is not connected
      if (getServer() == null || m_view == null || !m_view.getServer().isConnected()) return;

      // Only items already indexed from a refreshed list produce change events.
      Item item = findItem(itemID);
      if (item == null) return;

      // Copies are taken before and after applying the new data, so the event carries both the old
      // and the new state of the same item.
      Item copy1 = makeItemForEvent(item);
      item.setCachedObject(data);
      Item copy2 = makeItemForEvent(item);
      ItemEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwItmE(copy1, copy2);

      for (Object key : m_listeners.keySet().toArray())
      {
        MyListener myListener = (MyListener)key;
        if (myListener.isListener(event))
        {
          myListener.m_listener.itemChanged(event);
        }
      }
    }

    private Item makeItemForEvent(Item item)
    {
      // The copy gives listeners an item that later cache updates do not alter, and it is typed as
      // this marshaler's type.
      Item copy = item.copyItem(1);
      copy.updateType(m_type);
      return copy;
    }

    //
    // Perform indexing of folders.
    //

    public synchronized void folderAdded(FolderEvent evt)
    {
      // The new folder's list is created and refreshed, and each of its items is then reported as
      // added.
      Folder folder = evt.getNewFolder();
      if (folder != null)
      {
        Item_CacheRefCollection itemList = getItemList(folder);
        refresh(itemList);

        for (Object item : itemList.getRefs())
        {
          onItemAdded((Item)item);
        }
      }
    }

    public synchronized void folderMoved(FolderEvent evt)
    {
    }

    public synchronized void folderChanged(FolderEvent evt)
    {
    }

    /**
     * Each item of the removed folder is reported as removed and dropped from both indexes. A
     * folder that was never indexed produces no events.
     */
    public synchronized void folderRemoved(FolderEvent evt)
    {
      Folder folder = evt.getOldFolder();
      if (folder != null)
      {
        Item_CacheRefCollection itemList = findItemList(folder.getItemID());
        if (itemList != null)
        {
          for (Object ref : itemList.getRefs())
          {
            Item item = (Item)ref;
            onItemRemoved(item);
            m_allItems.remove(new Integer(item.getItemID()));
          }
          m_itemLists.remove(new Integer(folder.getItemID()));
        }
      }
    }

    /**
     * With no descriptors the names stay null. If the first descriptor is primary, only its name
     * is used; otherwise the names of all descriptors are used.
     */
    private void initPropertyNames()
    {
      m_propertyNames = null;
      Property[] descriptorList = m_type.getDescriptors();

      if (descriptorList.length > 0)
      {
        Property leaderProperty = (descriptorList[0]);

        if ((leaderProperty.isPrimaryDescriptor()))
        {
          m_propertyNames = new String[1];
          m_propertyNames[0] = leaderProperty.getName();
        }
        else
        {
          m_propertyNames = new String[descriptorList.length];

          for (int i = 0; i < descriptorList.length; i++)
          {
            Property descriptor = (descriptorList[i]);
            m_propertyNames[i] = descriptor.getName();
          }
        }
      }
    }

    /**
     * A null m_propertyNames, or null or empty requested names, leaves m_propertyNames null. Once
     * it is null, later calls keep it null. Names are merged without regard to case: {"Name"} plus
     * {"name", "Status"} gives {"Name", "Status"}.
     */
    private void cachePropertyNames(String[] propertyNames)
    {
      if (m_propertyNames == null || propertyNames == null
        || propertyNames.length == 0)
      {
        m_propertyNames = null;
        return;
      }
      Hashtable missingProperties = new Hashtable();
      for (int i = 0; i < m_propertyNames.length; i++)
      {
        missingProperties.put(m_propertyNames[i].toLowerCase(), Boolean.TRUE);
      }
      Vector extraPropertyNames = new Vector();
      for (int i = 0; i < propertyNames.length; i++)
      {
        String name = propertyNames[i];
        if (!missingProperties.containsKey(name.toLowerCase()))
        {
          extraPropertyNames.addElement(name);
        }
      }
      if (extraPropertyNames.size() > 0)  // if more than I have
      {
        // add extra names to me
        String[] oldPropertyNames = m_propertyNames;
        m_propertyNames = new String[oldPropertyNames.length + extraPropertyNames.size()];
        for (int i = 0; i < oldPropertyNames.length; i++)
        {
          m_propertyNames[i] = oldPropertyNames[i];
        }
        String[] extraPropertyNames_ = (String[])extraPropertyNames.toArray(new String[0]);
        for (int i = 0; i < extraPropertyNames_.length; i++)
        {
          m_propertyNames[oldPropertyNames.length + i] = extraPropertyNames_[i];
        }
      }
    }

    private void initItemLists()
    {
      m_itemLists.clear(); // important to do this so that old refs don't stick around
      refreshAll();
    }

    private void refreshAll()
    {
      // Clearing first means the index holds only items from the lists refreshed now.
      m_allItems.clear();
      refresh(gatherItemLists(m_view.getFolderEventMarshaler().getRootFolder()));
    }

    private void refresh(Item_CacheRefCollection itemList)
    {
      Vector itemLists = new Vector();
      itemLists.addElement(itemList);
      refresh(itemLists);
    }

    private void refresh(Vector itemLists)
    {
      // Drops the current IDs of these lists before refreshing, so items that the refresh no
      // longer returns leave m_allItems. The IDs of items still present are put back below.
      if (m_allItems.size() > 0)
      {
        for (Object itemList : itemLists.toArray())
        {
          Object[] refs = ((Item_CacheRefCollection)itemList).getRefs();
          for (int i = 0; i < refs.length; i++)
          {
            Item item = (Item)refs[i];
            m_allItems.remove(new Integer(item.getItemID()));
          }
        }
      }
      Item_CacheRefCollection.refresh(itemLists, m_propertyNames, null, true);
      for (Object itemList : itemLists.toArray())
      {
        Object[] refs = ((Item_CacheRefCollection)itemList).getRefs();
        for (int i = 0; i < refs.length; i++)
        {
          Item item = (Item)refs[i];
          m_allItems.put(new Integer(item.getItemID()), item);
        }
      }
    }

    private Vector gatherItemLists(Folder folder)
    {
      Vector itemLists = new Vector();
      gatherItemLists(folder, itemLists);
      return itemLists;
    }

    private void gatherItemLists(Folder folder,
                                 Vector itemLists)
    {
      Item_CacheRefCollection itemList = getItemList(folder);
      // Subfolders are always visited, even when this folder's list needs no refresh.
      if (itemList.isRefreshRequired(null))
      {
        itemLists.addElement(itemList);
      }
      Folder[] subs = folder.getSubFolders();
      for (int i = 0; i < subs.length; i++)
      {
        Folder sub = subs[i];
        gatherItemLists(sub, itemLists);
      }
    }

    private Item_CacheRefCollection getItemList(Folder folder)
    {
      // Lists are created on demand and keyed by the folder's item ID. They persist until
      // folderRemoved or initItemLists clears them.
      Item_CacheRefCollection itemList = findItemList(folder.getItemID());

      if (itemList == null)
      {
        itemList = new Item_CacheRefCollection(folder, m_type);
        m_itemLists.put(new Integer(folder.getItemID()), itemList);
      }
      return itemList;
    }

    private Item_CacheRefCollection findItemList(int folderID)
    {
      return (Item_CacheRefCollection)m_itemLists.get(new Integer(folderID));
    }

    public Item findItem(int itemID)
    {
      return (Item)m_allItems.get(new Integer(itemID));
    }
  }
}
