/*
 * Fans item update notifications out to registered listeners, each optionally limited by a scope,
 * and expands version jumps into a step-by-step sequence of events. Registrations live in one
 * Vector of listener/scope pairs, which is changed only under this object's lock. Each fire method
 * copies that Vector to an array and calls every entry whose scope accepts the event's new or old
 * item. The on* methods turn raw item states into events, walking an item's history when its view
 * version shows that intermediate changes were missed. The ItemUpdateListener methods forward
 * ready-made events unchanged.
 */
package com.cylavan;

import com.cylavan.events.ItemUpdateEvent;
import com.cylavan.events.ItemUpdateListener;
import com.cylavan.exceptions.ServerException;

import java.util.Vector;

class ItemEventHelper implements ItemUpdateListener 
{
    public ItemEventHelper() {m_listeners = new Vector();}
    
    
    /**
     * Returns true when this exact pair is already registered or when the new entry is the only
     * one, so a caller can detect the first registration; duplicates are matched by reference on
     * both listener and scope and are never added twice.
     */
    synchronized boolean addListener(ItemUpdateListener listener, ItemEventNotifier.ItemEventScope scope)
    {
        MyListener[] listeners = (MyListener[])m_listeners.toArray(new MyListener[0]);
        
        for (int i = 0; i < listeners.length; i++) 
            if ((listeners[i].m_listener == listener) && (listeners[i].m_scope == scope))
                return true;
        m_listeners.addElement(new MyListener(listener, scope));
        return (m_listeners.size() == 1);
    }
    
    /**
     * Removes at most the first matching entry and returns true only when none remain, so the
     * caller can tell the last registration went away; returns false at once if nothing is
     * registered.
     */
    synchronized boolean removeListener(ItemUpdateListener listener, ItemEventNotifier.ItemEventScope scope)
    {
        if (m_listeners.size() == 0)
            return false;
        Object[] os = m_listeners.toArray();
        for (int i = 0; i < os.length; i++) 
        {
            MyListener current = (MyListener)os[i];
            if (
                (current.m_listener == listener) &&
                ((scope == null) == (current.m_scope == null)) &&
                ((scope == null) || (scope.isEqualTo(current.m_scope)))
               )
            {
                m_listeners.removeElement(current);
                break;
            }
        }
        return (m_listeners.size() == 0);
    }

    /**
     * Pairs a listener with the scope it registered under; a null scope means the listener
     * receives every event.
     */
    private static final class MyListener
    {
        MyListener(ItemUpdateListener listener, ItemEventNotifier.ItemEventScope scope)
        {
            m_listener = listener; 
            m_scope = scope; 
        } 
        public ItemUpdateListener m_listener = null;
        public ItemEventNotifier.ItemEventScope m_scope = null;

        /**
         * Accepts the event if either the new or the old item falls in scope, checked against that
         * item's parent folder, so an item leaving the scope is still reported.
         */
        public boolean isListener(ItemUpdateEvent ex)
        {
            if (m_scope == null)
                return true;
            Item item = ex.getNewItem();
            if ((item != null) && m_scope.isMyEvent(item.getParentFolder(), item))
                    return true;
            item = ex.getOldItem();
            if ((item != null) && m_scope.isMyEvent(item.getParentFolder(), item))
                    return true;
            return false;
        }
    }
    //// Distributed Notifications 
    

    public void onItemAdded(Item item)  
    {   
        // A view version above 1 means there is history to replay. For a history array h0, h1, h2
        // this reports add(null, h2), then change(h2, h1) and change(h1, h0), walking from the
        // last index toward index 0.
        if (item.getViewVersion() > 1)
        {
            // The item added to the list is not the latest version.   
            // Determine whether it was re-added (had a updated history record), 
            // and handle rename or moved events as needed.
            Object[] os = null;
            // If the history cannot be fetched, os stays null and a single plain add is reported
            // below.
            try { os = item.getHistory().toArray(); }
            catch(ServerException ex) {}
            if (os != null)
            {
                int i = os.length - 1;
                Item prev = (Item)os[i];
                fireItemAdded(new ItemUpdateEvent(null, prev));
                for (i--; i >= 0; i--) 
                {
                    Item cur = (Item)os[i];
                    fireItemChanged(new ItemUpdateEvent(prev, cur));
                    prev = cur;
                }
                return;
            }
            
        }
        // Otherwise report a plain add
        fireItemAdded(new ItemUpdateEvent(null, item));
    }
    
    
    public void itemAdded(ItemUpdateEvent ex)   {   fireItemAdded(ex); }
    private void fireItemAdded(ItemUpdateEvent ex)
    {
        // Works on an array copy, so registrations changed while listeners run do not disturb this
        // loop.
        Object[] os = m_listeners.toArray();
        MyListener listener;
        for (int i = 0; i < os.length; i++) 
            if ((listener = (MyListener)os[i]).isListener(ex)) 
                listener.m_listener.itemAdded(ex);
    }
    
    
    public void onItemChanged(Item oldItem, Item newItem)   
    {
        int oid = oldItem.getViewVersion();
        int nid = newItem.getViewVersion();
        // Equal view versions report nothing.
        if (nid != oid) 
        {
            // Example: old version 2, new version 5, history versions 5,4,3,2,1 at indices 0 to 4;
            // versions 1 and 2 only advance prevItem, then change(2,3), change(3,4) and
            // change(4,5) fire and the loop stops at version 5.
            if ((nid > oid + 1))
            {
                // Two or more changes were cached before we were notified.  
                // Walk the change history and notify listeners for each change since the old version.
                // Some of the changes will identify renames or moves.
                Object[] os = null;
                try { os = newItem.getHistory().toArray(); }
                catch(ServerException ex) { }
                if (os != null)
                {
                    int id = 0;
                    Item prevItem = (Item)os[os.length - 1];
                    for (int i = os.length - 1; i >= 0; i--) 
                    {
                        Item curItem = (Item)os[i];
                        id = curItem.getViewVersion();
                        if (id > oid) 
                            fireItemChanged(new ItemUpdateEvent(prevItem, curItem));
                        if (id >= nid)
                            break;
                        prevItem = curItem;
                    }
                    return;
                }
                // Else we fall through
            }
            // Reached for a one-step change, or when the history could not be fetched, reporting
            // the two states directly.
            fireItemChanged(new ItemUpdateEvent(oldItem, newItem));
        }
    }   
    
    public void itemChanged(ItemUpdateEvent ex) {fireItemChanged(ex);}
    private void fireItemChanged(ItemUpdateEvent ex)
    {
        Object[] os = m_listeners.toArray();
        MyListener listener;
        for (int i = 0; i < os.length; i++) 
            if ((listener = (MyListener)os[i]).isListener(ex)) 
                listener.m_listener.itemChanged(ex);
    }
    
    
    
    
    public void onItemMoved(Item oldItem, Item newItem)     
    {
        // The change is reported before the move, so listeners see the new content ahead of the
        // move event.
        onItemChanged(oldItem, newItem);
        fireItemMoved(new ItemUpdateEvent(oldItem, newItem));
    }
    
    
    public void itemMoved(ItemUpdateEvent ex)  {fireItemMoved(ex);}
    private void fireItemMoved(ItemUpdateEvent ex)
    {
        Object[] os = m_listeners.toArray();

        MyListener listener;
        for (int i = 0; i < os.length; i++) 
            if ((listener = (MyListener)os[i]).isListener(ex)) 
                listener.m_listener.itemMoved(ex);
    }
        
    
    public void onItemRemoved(Item item)    
    {
        fireItemRemoved(new ItemUpdateEvent(item, null));
    }
    
    
    public void itemRemoved(ItemUpdateEvent ex)    {fireItemRemoved(ex);}
    private void fireItemRemoved(ItemUpdateEvent ex)
    {
        Object[] os = m_listeners.toArray();
        MyListener listener;
        for (int i = 0; i < os.length; i++) 
            if ((listener = (MyListener)os[i]).isListener(ex)) 
                listener.m_listener.itemRemoved(ex);
    }
    
    
    
    /**
     * Holds MyListener entries; only addListener and removeListener change it, both under this
     * object's lock.
     */
    private Vector m_listeners = null;
}
