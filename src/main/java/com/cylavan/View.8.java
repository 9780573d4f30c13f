package com.cylavan;
import com.cylavan.events.FolderTreeEvent;
import com.cylavan.events.FolderTreeListener;
import com.cylavan.events.LabelEvent;
import com.cylavan.events.LabelListener;
import com.cylavan.events.NotificationEvent;
import com.cylavan.events.NotificationListener;
import com.cylavan.events.ViewEvent;
import com.cylavan.events.ViewListener;
import com.cylavan.events.ViewMemberEvent;
import com.cylavan.events.ViewMemberListener;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

public class View
    extends com.cylavan.LiveObject
    implements ISecurable, ISecurableContainer
{
    /**
     * Routes label events from the MPX cache to LabelListener objects registered on one view. The
     * listener map is used as a set, with each listener stored as its own key and value.
     */
    static final class LabelEvent_Marshaler
        extends com.cylavan.MPXEventMarshalerImpl
    {
        public LabelEvent_Marshaler(View view)
        {
            super(view.getServer());
            view_ = view;
            view_.addViewListener(new LabelViewAdapter(this));
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            return m_listeners.containsKey(listener);
        }

        public synchronized void addListener(LabelListener listener)
        {
            // A listener already present is not added again, so a second add is a no-op and one
            // remove fully detaches it.
            if (m_listeners.containsKey(listener))
            {
                return;
            }
            m_listeners.put(listener, listener);
            // Only the first listener hooks this marshaler into the label cache and starts the
            // event queue. Later adds reuse that registration.
            if (m_listeners.size() == 1  &&  getServer() != null)
            {
                view_.getViewConfigCacheManager().getViewCacheManager().getLabelCache().addMPXLabelEventMarshaler(this);
                getEventQueue().start();
            }
        }

        public synchronized void removeListener(LabelListener listener)
        {
            if (m_listeners.size() == 0)
            {
                return;
            }
            if (listener != null)
            {
                m_listeners.remove(listener);
            }
            // When the last listener goes, the queue is stopped before unregistering from the
            // label cache. This is the reverse of the order used in addListener.
            if (m_listeners.size() == 0  &&  getServer() != null)
            {
                getEventQueue().stop();
                view_.getViewConfigCacheManager().getViewCacheManager().getLabelCache().removeMPXLabelEventMarshaler(this);
            }
        }

        private void removeAll()
        {
            m_listeners.clear();
            removeListener(null);
        }

        /**
         * Label events reach listeners only while the project's server is still connected. Events
         * that arrive while the server is disconnected are dropped, not queued.
         */
        synchronized void handleMPXLabelEvent(MPXEvent.MPXObjectEvent event, Label.Label_Data objectData)
        {
            if (m_listeners.size() > 0  &&  getServer() != null  &&  view_ != null  &&  view_.getProject().getServer().isConnected())
            {
                Label label = new Label(view_, objectData);
                LabelEvent labelEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwLblE(label);
                String eventVerb = event.getEventVerb();
                // The loop walks a snapshot of the keys, so a listener that adds or removes
                // listeners from inside its callback does not disturb this pass. Every listener
                // receives the same LabelEvent instance.
                Object[] values = m_listeners.keySet().toArray();
                for (int i = 0; i < values.length; i++)
                {
                    LabelListener listener = (LabelListener)values[i];
                    // Verbs other than New, Modify and Delete produce no callback.
                    if (eventVerb.equals("New"))
                    {
                        listener.labelAdded(labelEvent);
                    }
                    else if (eventVerb.equals("Modify"))
                    {
                        listener.labelChanged(labelEvent);
                    }
                    else if (eventVerb.equals("Delete"))
                    {
                        listener.labelDeleted(labelEvent);
                    }
                }
            }
        }

        private View view_;

        private abstract static class ViewAdapter
            implements ViewListener
        {
            public void viewAdded(ViewEvent event)
            {
            }

            public void viewChanged(ViewEvent event)
            {
            }
        }

        private final static class LabelViewAdapter
            extends ViewAdapter
        {
            LabelViewAdapter(LabelEvent_Marshaler notificationMarshalerImpl)
            {
                notificationMarshalerImpl_ = notificationMarshalerImpl;
            }

            public void viewDeleted(ViewEvent event)
            {
                notificationMarshalerImpl_.removeAll();
            }

            private final LabelEvent_Marshaler notificationMarshalerImpl_;
        }
    }

    /**
     * Delivers per-user notification events for one item type in a view. Each registration is
     * wrapped in a MyListener together with its optional scope.
     */
    static final class NotificationEvent_Marshaler
        extends com.cylavan.MPXEventMarshalerImpl
        implements FolderTreeListener
    {
        public NotificationEvent_Marshaler(View view, com.cylavan.Type type)
        {
            super(view.getServer());
            view_ = view;
            type_ = type;
            // The user ID is captured once, when the marshaler is built. Later events are filtered
            // against this value.
            userID_ = view_.getServer().getLoggedInUser().getID();
            view_.addViewListener(new NotificationViewAdapter(this));
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            // The match uses listener identity alone, whatever scope the listener was registered
            // with.
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener myListener = (MyListener)keys[i];
                if (myListener.listener_ == listener)
                {
                    return true;
                }
            }
            return false;
        }

        public synchronized void addListener(NotificationListener listener, ItemEventNotifier.ItemEventScope scope)
        {
            // MyListener keeps identity equality, so every call adds a new entry. Adding the same
            // listener twice makes it receive each notification twice.
            MyListener myListener = new MyListener(listener, scope);
            m_listeners.put(myListener, myListener);
            // On the first listener, the marshaler joins the notify stream and the folder tree
            // marshaler, then starts the queue. The final checkNotifications delivers items that
            // were already pending before anyone listened.
            if (m_listeners.size() == 1  &&  getServer() != null)
            {
                m_cacheManager.addMPXNotifyEventMarshaler(this);
                view_.getFolderTreeEventMarshaler().addListener(this, null);
                getEventQueue().start();
                checkNotifications();
            }
        }

        public synchronized void removeListener(NotificationListener listener, ItemEventNotifier.ItemEventScope scope)
        {
            if (m_listeners.size() == 0)
            {
                return;
            }
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener myListener = (MyListener)keys[i];
                // Scopes match when both are null, or when the given scope isEqualTo the stored
                // one. Only the first matching entry is removed.
                if (myListener.listener_ == listener  &&  (scope == null) == (myListener.scope_ == null)  &&  (scope == null  ||  scope.isEqualTo(myListener.scope_)))
                {
                    m_listeners.remove(myListener);
                    break;
                }
            }
            if (m_listeners.size() == 0  &&  getServer() != null)
            {
                // The queue is stopped and the cache registration dropped only while the server is
                // connected. The folder tree listener is removed in either case.
                if (view_.getServer().isConnected())
                {
                    getEventQueue().stop();
                    m_cacheManager.removeMPXNotifyEventMarshaler(this);
                }
                view_.getFolderTreeEventMarshaler().removeListener(this, null);
            }
        }

        private void removeAll()
        {
            m_listeners.clear();
            removeListener(null, null);
        }

        public synchronized void folderTreeChanged(FolderTreeEvent event)
        {
        }

        /**
         * Only New events for this marshaler's class ID that name the logged-in user cause a
         * re-query. The event itself is not forwarded; listeners get items from
         * getNewNotificationItems.
         */
        public synchronized void handleMPXNotifyEvent(MPXEvent.MPXNotifyEvent event)
        {
            if (event.getClassID() == type_.getClassID()  &&  event.getEventVerb().equals("New"))
            {
                if (isEventForUser(event.getUserIDs()))
                {
                    checkNotifications();
                }
            }
        }

        private boolean isEventForUser(int[] userIDs)
        {
            // An empty user ID array never matches.
            for (int i = 0; i < userIDs.length; i++)
            {
                if (userID_ == userIDs[i])
                {
                    return true;
                }
            }
            return false;
        }

        private void checkNotifications()
        {
            if (m_listeners.size() > 0  &&  getServer() != null  &&  view_ != null  &&  view_.getServer().isConnected())
            {
                ViewMemberCollection vmc = view_.getNewNotificationItems((Item.Type)type_);
                for (int i = 0; i < vmc.size(); i++)
                {
                    Item item = (Item)vmc.get(i);
                    // Null entries in the collection are skipped, not reported.
                    if (item != null)
                    {
                        notify(new NetMonitor.CommandProcessorPasswordEventEx().nwNtfctnE(item));
                    }
                }
            }
        }

        private void notify(NotificationEvent event)
        {
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener listener = (MyListener)keys[i];
                if (listener.isListener(event.getItem()))
                {
                    listener.listener_.notify(event);
                }
            }
        }

        private View view_;
        private com.cylavan.Type type_;
        private int userID_;

        private final static class MyListener
        {
            MyListener(NotificationListener listener, ItemEventNotifier.ItemEventScope scope)
            {
                this.listener_ = listener;
                this.scope_ = scope;
            }

            /**
             * A null scope accepts every item. Otherwise the item and its parent folder are both
             * passed to the scope.
             */
            public boolean isListener(Item item)
            {
                if (scope_ == null)
                {
                    return true;// no scope: every item matches
                }
                return scope_.isMyEvent(item.getParentFolder(), item);
            }

            public NotificationListener listener_;
            public ItemEventNotifier.ItemEventScope scope_;
        }

        private abstract static class ViewAdapter
            implements ViewListener
        {
            public void viewAdded(ViewEvent event)
            {
            }

            public void viewChanged(ViewEvent event)
            {
            }
        }

        private final static class NotificationViewAdapter
            extends ViewAdapter
        {
            NotificationViewAdapter(NotificationEvent_Marshaler notificationMarshalerImpl)
            {
                notificationMarshalerImpl_ = notificationMarshalerImpl;
            }

            public void viewDeleted(ViewEvent event)
            {
                notificationMarshalerImpl_.removeAll();
            }

            private final NotificationEvent_Marshaler notificationMarshalerImpl_;
        }
    }

    /**
     * Tracks view members of one type and turns server events into changed, added and removed
     * callbacks. VMs_ holds the last known set of members.
     */
    static final class ViewMemberEvent_Marshaler
        extends com.cylavan.MPXEventMarshalerImpl
        implements MPXViewMemberEvent_Marshaler
    {
        public ViewMemberEvent_Marshaler(View view, com.cylavan.Type type)
        {
            super(view.getServer());
            view_ = view;
            type_ = type;
            initProperties();
            view_.addViewListener(new ViewMemberViewAdapter(this));
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener myListener = (MyListener)keys[i];
                if (myListener.listener_ == listener)
                {
                    return true;
                }
            }
            return false;
        }

        public synchronized void addListener(ViewMemberListener listener, String[] propertiesNames, ViewMemberListManager.ViewMemberEventScope scope)
        {
            // Like the notification marshaler, each add creates a distinct entry, even for a
            // listener and scope that are already registered.
            MyListener myListener = new MyListener(listener, scope);
            m_listeners.put(myListener, myListener);
            // This runs on every add, before the registration check. Passing null or an empty name
            // array clears properties_ entirely.
            cacheProperties(propertiesNames);
            if (m_listeners.size() == 1  &&  getServer() != null)
            {
                // On the first listener the marshaler registers with both the member cache and the
                // folder content stream. initVMs fills VMs_ before the queue starts, so early
                // events can find their members.
                view_.getViewConfigCacheManager().getViewMemberCacheManager(type_).getCache().addMPXViewMemberEventMarshaler(this);
                view_.getViewConfigCacheManager().getViewMemberCacheManager(type_).addMPXFolderContentEventMarshaler(this);
                initVMs();
                getEventQueue().start();
            }
        }

        public synchronized void removeListener(ViewMemberListener listener, ViewMemberListManager.ViewMemberEventScope scope)
        {
            if (m_listeners.size() == 0)
            {
                return;
            }
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener myListener = (MyListener)keys[i];
                if (myListener.listener_ == listener  &&  (scope == null) == (myListener.scope_ == null)  &&  (scope == null  ||  scope.isEqualTo(myListener.scope_)))
                {
                    m_listeners.remove(myListener);
                    break;
                }
            }
            if (m_listeners.size() == 0  &&  getServer() != null)
            {
                getEventQueue().stop();
                view_.getViewConfigCacheManager().getViewMemberCacheManager(type_).getCache().removeMPXViewMemberEventMarshaler(this);
                view_.getViewConfigCacheManager().getFolderCacheManager().removeMPXFolderContentEventMarshaler(this);
            }
        }

        private void removeAll()
        {
            m_listeners.clear();
            removeListener(null, null);
        }

        public void handleMPXViewMemberEvent(int vmID, ViewMember.ViewMember_Data vmData)
        {
            if (getServer() != null)
            {
                ViewMember vm = findViewMember(vmID);
                // Events for a vmID not present in VMs_ are ignored.
                if (vm != null)
                {
                    // The pre-change copy must be taken before setCachedObject overwrites the
                    // cached data. The two copies let listeners compare the old and new state.
                    ViewMember preViewMember = makeViewMemberForEvent(vm);
                    vm.setCachedObject(vmData);
                    ViewMember postViewMember = makeViewMemberForEvent(vm);
                    ViewMemberEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwVwMmbrE(preViewMember, postViewMember);
                    Object[] keys = m_listeners.keySet().toArray();
                    for (int i = 0; i < keys.length; i++)
                    {
                        MyListener myListener = (MyListener)keys[i];
                        if (myListener.isListener(event))
                        {
                            myListener.listener_.viewMemberChanged(event);
                        }
                    }
                }
            }
        }

        private ViewMember makeViewMemberForEvent(ViewMember vm)
        {
            // Listeners get a detached copy retyped to this marshaler's type. Later cache updates
            // to vm therefore do not change an event that was already sent.
            ViewMember vmForEvent = vm.copyViewMember(1);
            vmForEvent.updateType(type_);
            return vmForEvent;
        }

        private static final class MyListener
        {
            MyListener(ViewMemberListener listener, ViewMemberListManager.ViewMemberEventScope scope)
            {
                this.listener_ = listener;
                this.scope_ = scope;
            }

            public boolean isListener(ViewMemberEvent event)
            {
                // With a scope, an event matches if either side is in scope. This lets a removal
                // (no new member) or an addition (no old member) be tested against the side that
                // exists.
                if (scope_ == null)
                {
                    return true;// no scope: every event matches
                }
                ViewMember vm = event.getNewViewMember();
                if (vm != null  &&  scope_.isMyEvent(vm))
                {
                    return true;
                }
                vm = event.getOldViewMember();
                if (vm != null  &&  scope_.isMyEvent(vm))
                {
                    return true;
                }
                return false;
            }

            public ViewMemberListener listener_;
            public ViewMemberListManager.ViewMemberEventScope scope_;
        }

        private abstract static class ViewAdapter
            implements ViewListener
        {
            public void viewAdded(ViewEvent event)
            {
            }

            public void viewChanged(ViewEvent event)
            {
            }
        }

        private final static class ViewMemberViewAdapter
            extends ViewAdapter
        {
            ViewMemberViewAdapter(ViewMemberEvent_Marshaler marshaler)
            {
                marshaler_ = marshaler;
            }

            /**
             * Deleting the view detaches every listener of this marshaler.
             */
            public void viewDeleted(ViewEvent event)
            {
                marshaler_.removeAll();
            }

            private final ViewMemberEvent_Marshaler marshaler_;
        }

        private void initProperties()
        {
            properties_ = null;
            // If the first descriptor is primary, only it is kept. Otherwise every descriptor of
            // the type is kept.
            Property[] primaryPropertyDescriptors = type_.getDescriptors();
            if (primaryPropertyDescriptors.length > 0)
            {
                if (primaryPropertyDescriptors[0].isPrimaryDescriptor())
                {
                    // The first descriptor is the primary one: use it alone
                    properties_ = new Property[1];
                    properties_[0] = primaryPropertyDescriptors[0];
                }
                else
                {
                    // Use all of the descriptors for this type
                    properties_ = new Property[primaryPropertyDescriptors.length];
                    for (int i = 0; i < primaryPropertyDescriptors.length; i++)
                    {
                        properties_[i] = primaryPropertyDescriptors[i];
                    }
                }
            }
        }

        private void cacheProperties(String[] propertyNames)
        {
            if (properties_ == null  ||  propertyNames == null  ||  propertyNames.length == 0)
            {
                properties_ = null;
                return;
            }
            // Names are compared in lower case, so differences in case do not add a property
            // twice. Duplicates inside propertyNames itself are not merged.
            Hashtable haveDescriptors = new Hashtable();
            for (int i = 0; i < properties_.length; i++)
            {
                haveDescriptors.put(properties_[i].getName().toLowerCase(), Boolean.TRUE);
            }
            Vector propsToAdd = new Vector();
            for (int i = 0; i < propertyNames.length; i++)
            {
                String propertyName = propertyNames[i];
                if (!haveDescriptors.containsKey(propertyName.toLowerCase()))
                {
                    propsToAdd.addElement(propertyName);
                }
            }
            if (propsToAdd.size() <= 0)
            {
                return;// nothing new to add
            }
            // Append manually
            Property[] newProperties = new Property[properties_.length + propsToAdd.size()];
            for (int i = 0; i < properties_.length; i++)
            {
                newProperties[i] = properties_[i];
            }
            String[] propertyNamesArray = (String[])propsToAdd.toArray(new String[0]);
            for (int i = 0; i < propertyNamesArray.length; i++)
            {
                newProperties[properties_.length + i] = type_.getProperties().find(propertyNamesArray[i]);
            }
            properties_ = newProperties;
        }

        private void initVMs()
        {
            refreshAll();
        }

        public ViewMember findViewMember(int vmID)
        {
            return (ViewMember)VMs_.get(new Integer(vmID));
        }

        // Waits briefly, at most five times, until the MPX message count stops growing.
        private void waitForEvents()
        {
            if (getServer() != null)
            {
                // This waits at most five 100 ms sleeps, about 500 ms, and returns as soon as one
                // interval passes with no new MPX messages. An interrupt only cuts one sleep
                // short.
                int eventCountStart = m_cacheManager.getMPXMessageCount();
                int numberOfTries = 5;
                while (numberOfTries-- > 0)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    int eventCountNow = m_cacheManager.getMPXMessageCount();
                    if (eventCountNow > eventCountStart)
                    {
                        // More events have arrived; go round again and see if everything has stabilized.
                        eventCountStart = eventCountNow;
                    }
                    else
                    {
                        return;
                    }
                }
            }
        }

        synchronized void handleMPXFolderContentEvent(MPXEvent.MPXFolderContentEvent folderEvent)
        {
            if (view_.getServer().isConnected())
            {
                if (m_listeners.size() > 0)
                {
                    if (folderEvent.getClassID() == type_.getClassID())
                    {
                        // Copy all current ViewMembers, so that we can generate removed and added events later.
                        Hashtable oldVMs = new Hashtable();
                        Object[] values = VMs_.values().toArray();
                        for (int i = 0; i < values.length; i++)
                        {
                            ViewMember vm = (ViewMember)values[i];
                            ViewMember preEvent = vm.copyViewMember(1);
                            oldVMs.put(preEvent, vm);
                        }

                        // The wait lets a burst of related MPX messages settle before the
                        // collection is re-read.
                        waitForEvents();

                        ViewMemberCollection currentViewMembers = view_.getViewMembers((ViewMember.Type)type_);
                        currentViewMembers.getCache().refresh();
                        {
                            Hashtable tableOfViewMembers = new Hashtable();
                            for (int i = 0; i < currentViewMembers.size(); i++)
                            {
                                ViewMember vm = currentViewMembers.getAt(i);
                                tableOfViewMembers.put(Variant.toInteger(vm.getID()), vm);
                            }
                            // VMs_ is replaced with the refreshed set before the diff runs, so
                            // listener callbacks already see the new table.
                            VMs_ = tableOfViewMembers;
                        }

                        // See if any viewmembers have gone away
                        findRemovedViewMembers(oldVMs, currentViewMembers);

                        // See if any viewmembers have been added
                        findAddedViewMembers(oldVMs, currentViewMembers);
                    }
                }
            }
        }

        private void findRemovedViewMembers(Hashtable oldVMs, ViewMemberCollection currentViewMembers)
        {
            Object[] values = oldVMs.keySet().toArray();
            for (int i = 0; i < values.length; i++)
            {
                ViewMember oldViewMember = (ViewMember)values[i];
                // A member counts as removed when its VMID is absent from the refreshed
                // collection.
                ViewMember currentViewMember = currentViewMembers.find(oldViewMember.getVMID());
                if (currentViewMember == null)
                {
                    onViewMemberRemoved(oldViewMember);
                    // Mark associated ViewMember as deleted
                    ViewMember associatedViewMember = (ViewMember)oldVMs.get(oldViewMember);
                    associatedViewMember.markDeleted(true, false);
                }
            }
        }

        private void onViewMemberRemoved(ViewMember oldViewMember)
        {
            // Make a copy for this event
            ViewMember preEvent = makeViewMemberForEvent(oldViewMember);
            ViewMemberEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwVwMmbrE(preEvent, null);
            Object[] values = m_listeners.keySet().toArray();
            for (int i = 0; i < values.length; i++)
            {
                MyListener myListener = (MyListener)values[i];
                if (myListener.isListener(event))
                {
                    myListener.listener_.viewMemberRemoved(event);
                }
            }
        }

        private void findAddedViewMembers(Hashtable oldVMs, ViewMemberCollection currentViewMembers)
        {
            // Copy the hashtable by flipping from Hashtable(VM:VM) to Hashtable(VMID:VM).
            Hashtable oldVMIDs = new Hashtable(oldVMs.size());
            {
                Object[] values = oldVMs.keySet().toArray();
                for (int i = 0; i < values.length; i++)
                {
                    ViewMember vm = (ViewMember)values[i];
                    oldVMIDs.put(new Integer(vm.getVMID()), vm);
                }
            }
            // Now look for items that aren't in oldVMIDs/previous.
            {
                Object[] values = currentViewMembers.toArray();
                for (int i = 0; i < values.length; i++)
                {
                    ViewMember vm = (ViewMember)values[i];
                    ViewMember oldVM = (ViewMember)oldVMIDs.get(new Integer(vm.getVMID()));
                    if (oldVM == null)
                    {
                        // Not in the previous list -- must be new.
                        onViewMemberAdded(vm);
                    }
                }
            }
        }

        private void onViewMemberAdded(ViewMember vm)
        {
            // Make a copy for this event
            ViewMember vmForEvent = makeViewMemberForEvent(vm);
            ViewMemberEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwVwMmbrE(null, vmForEvent);
            Object[] values = m_listeners.keySet().toArray();
            for (int i = 0; i < values.length; i++)
            {
                MyListener listener = (MyListener)values[i];
                if (listener.isListener(event))
                {
                    listener.listener_.viewMemberAdded(event);
                }
            }
        }

        private void refreshAll()
        {
            // VMs_ is built only once, on the first call. Later calls only refresh the cache of
            // the existing members, and only when a refresh is required.
            if (VMs_ == null)
            {
                ViewMemberCollection vmMembers = view_.getViewMembers((ViewMember.Type)type_);
                Hashtable tableOfViewMembers = new Hashtable();
                for (int i = 0; i < vmMembers.size(); i++)
                {
                    ViewMember vm = vmMembers.getAt(i);
                    tableOfViewMembers.put(Variant.toInteger(vm.getID()), vm);
                }
                VMs_ = tableOfViewMembers;
            }
            ViewMemberCollection vmitems = new ViewMemberCollection();
            vmitems.addAll(VMs_.values().toArray());
            if (vmitems.getCache().isRefreshRequired())
            {
                vmitems.getCache().refresh();
            }
        }

        private View view_;
        private com.cylavan.Type type_;
        private Property[] properties_;
        // Cached view members, keyed by their ID.
        private Hashtable VMs_;
    }
}
