package com.cylavan;

import com.cylavan.events.ItemUpdateEvent;
import com.cylavan.events.ItemUpdateListener;

import java.util.Hashtable;

/**
 * Collects events raised during an item refresh into a Snapshot, then replays them coalesced per
 * item ID.
 */
final class ItemEventNotifier extends ItemEventHelper 
{
    public ItemEventNotifier(Folder refreshFolder)
    {
    }

    /**
     * Each table is keyed by item ID, so a later event for the same item replaces an earlier one.
     * A move is recorded both as a remove of the old ID and as an add of the new ID.
     */
    public static final class Snapshot implements ItemUpdateListener 
    {
        private Hashtable 
            m_adds = new Hashtable(), 
            m_changes = new Hashtable(), 
            m_removes = new Hashtable();

        public void itemAdded(ItemUpdateEvent ex) {m_adds.put(new Integer(ex.getNewItem().getItemID()), ex);}
        public void itemMoved(ItemUpdateEvent ex) {
            m_removes.put(new Integer(ex.getOldItem().getItemID()), ex);
            m_adds.put(new Integer(ex.getNewItem().getItemID()), ex);
        }   
        public void itemChanged(ItemUpdateEvent ex) {m_changes.put(new Integer(ex.getNewItem().getItemID()), ex);}
        public void itemRemoved(ItemUpdateEvent ex) {m_removes.put(new Integer(ex.getOldItem().getItemID()), ex);}
    }
    
    interface ItemEventScope	
    {
        // Note, when necessary, the Folder param is the parent folder.
        // In all other cases, the Folder object is the notifying folder 
        public boolean isMyEvent(Folder folder, Item item); 
        public boolean isEqualTo(ItemEventScope scope);
    }

    

    public Snapshot onBeginRefreshItems()	{return new Snapshot();}
    
    public void onEndRefreshItems(Snapshot ss)		
    {
        /*		
         handle Adds/removes in the following order:
         1. issue notification for all adds; an add with a matching remove is a move
         2. issue notification for all remaining changes
         3. issue notification for all remaining removes
        */
        final Object[] keys = ss.m_adds.keySet().toArray();
        // Hashtable key order is unspecified, so the order of notifications within each step is
        // not defined.
        for (int i = 0; i < keys.length; i++) 
        {
            ItemUpdateEvent up = (ItemUpdateEvent)ss.m_adds.get(keys[i]), up2;
            Item newItem = up.getNewItem();
            Integer itemID = new Integer(newItem.getItemID());
            // if change is detected for this item before the add is processed, then
            // use the currently obtained item as the base
            if ((up2 = (ItemUpdateEvent)ss.m_changes.get(itemID)) != null)
            {
                newItem = up2.getNewItem();
                // Dropped here so step 2 does not report the change again.
                ss.m_changes.remove(itemID);
            }
            // if remove is detected for this item before the add is processed, then
            // call onItemMoved to notify listeners.
            if ((up2 = (ItemUpdateEvent)ss.m_removes.get(itemID)) != null)
            {
                onItemMoved(up2.getOldItem(), newItem);
                // Dropped here so step 3 does not also report the item as removed.
                ss.m_removes.remove(itemID);
            }
            else
            {
                onItemAdded(newItem);
            }
        }
        final Object[] changes = ss.m_changes.keySet().toArray();
        for (int i = 0; i < changes.length; i++) 
        {
            ItemUpdateEvent up = (ItemUpdateEvent)ss.m_changes.get(changes[i]); 
            onItemChanged(up.getOldItem(), up.getNewItem());
        }
        final Object[] removes = ss.m_removes.keySet().toArray();
        for (int i = 0; i < removes.length; i++) 
        {
            onItemRemoved(
                ((ItemUpdateEvent)ss.m_removes.get(removes[i])).getOldItem()
                );
        }
    }
}
