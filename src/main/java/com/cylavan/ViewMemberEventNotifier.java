/*
 * Fans view member add, change and remove events out to registered listeners, each paired with an
 * optional scope that filters which members it hears about. Events arrive either directly through
 * the ViewMemberUpdateListener methods or through the onViewMember methods, which can use the
 * member's history to expand a multi-version jump into one event per version. During a refresh, a
 * Snapshot collects events keyed by member ID, and onEndRefreshViewMembers replays them as adds,
 * then changes, then removes. The listener list is a Vector: registration is synchronized, and
 * each dispatch loops over an array copy of the list.
 */
package com.cylavan;

import com.cylavan.events.ViewMemberUpdateEvent;
import com.cylavan.events.ViewMemberUpdateListener;
import com.cylavan.exceptions.ServerException;

import java.util.Vector;

/* package */ final class ViewMemberEventNotifier implements ViewMemberUpdateListener
{
    public ViewMemberEventNotifier()
    {
    }

    // Snapshot methods ////////////////////////////////////////////////////////////////////////////

    private static final class Snapshot implements ViewMemberUpdateListener
    {
        public Snapshot()
        {
        }

        /**
         * A later event for the same member ID replaces the earlier one, so each member keeps only
         * its last event of each kind.
         */
        public void added(ViewMemberUpdateEvent event)
        {
            m_adds.put(new Integer(event.getNewViewMember().getVMID()), event);
        }

        public void changed(ViewMemberUpdateEvent event)
        {
            m_changes.put(new Integer(event.getNewViewMember().getVMID()), event);
        }

        public void removed(ViewMemberUpdateEvent event)
        {
            // Removals are keyed by the old member, because a removal event carries no new one.
            m_removes.put(new Integer(event.getOldViewMember().getVMID()), event);
        }

        private Variant.TSHashMap m_adds = new Variant.TSHashMap();
        private Variant.TSHashMap m_changes = new Variant.TSHashMap();
        private Variant.TSHashMap m_removes = new Variant.TSHashMap();
    }

    public Snapshot onBeginRefreshViewMembers()
    {
        return new Snapshot();
    }

    public void onEndRefreshViewMembers(Snapshot snapshot)
    {
        // Adds go first. A change with the same ID is folded into the add and removed from
        // m_changes, so that member is not reported again by the change loop below.
        Object[] keys = snapshot.m_adds.keys();
        for (int i = 0; i < keys.length; i++)
        {
            // An added member that also changed is reported with its latest version.
            ViewMember viewmember = ((ViewMemberUpdateEvent) snapshot.m_adds.get(keys[i])).getNewViewMember();
            Integer key = new Integer(viewmember.getVMID());
            ViewMemberUpdateEvent change = (ViewMemberUpdateEvent) snapshot.m_changes.get(key);
            if (change != null)
            {
                viewmember = change.getNewViewMember();
                snapshot.m_changes.remove(key);
            }

            onViewMemberAdded(viewmember);
        }

        // Only changes to members not added in this refresh remain here.
        keys = snapshot.m_changes.keys();
        for (int i = 0; i < keys.length; i++)
        {
            ViewMemberUpdateEvent event = (ViewMemberUpdateEvent) snapshot.m_changes.get(keys[i]);
            onViewMemberChanged(event.getOldViewMember(), event.getNewViewMember());
        }

        // Removals are replayed last, after all adds and changes.
        keys = snapshot.m_removes.keys();
        for (int i = 0; i < keys.length; i++)
            onViewMemberRemoved(((ViewMemberUpdateEvent) snapshot.m_removes.get(keys[i])).getOldViewMember());
    }

    // Listeners ////////////////////////////////////////////////////////////////////////

    // returns true if this is the first listener registered.
    synchronized boolean addListener(ViewMemberUpdateListener listener, ViewMemberListManager.ViewMemberEventScope scope)
    {
        // The duplicate check compares both listener and scope by identity, so an equal but
        // distinct scope object registers a second entry.
        MyListener[] listeners = (MyListener[]) m_listeners.toArray(new MyListener[0]);
        for (int i = 0; i < listeners.length; ++i)
        {
            if (listeners[i].m_listener == listener && listeners[i].m_scope == scope)
                return false;
        }
        m_listeners.addElement(new MyListener(listener, scope));
        // True only when this call took the list from empty to one entry.
        return m_listeners.size() == 1;
    }

    // returns true if no listeners remain after the removal, false otherwise.
    synchronized boolean removeListener(ViewMemberUpdateListener listener, ViewMemberListManager.ViewMemberEventScope scope)
    {
        // An empty list gives false, so true reports only a removal that actually empties the
        // list.
        if (m_listeners.size() == 0)
            return false;

        Object[] values = m_listeners.toArray();
        for (int i = 0; i < values.length; ++i)
        {
            MyListener entry = (MyListener) values[i];
            // A null scope matches only a null entry scope; otherwise isEqualTo decides. Only the
            // first matching entry is removed.
            if (entry.m_listener == listener && ((scope == null) == (entry.m_scope == null)) && (scope == null || scope.isEqualTo(entry.m_scope)))
            {
                m_listeners.removeElement(entry);
                break;
            }
        }
        return m_listeners.size() == 0;
    }

    private static final class MyListener
    {
        MyListener(ViewMemberUpdateListener listener, ViewMemberListManager.ViewMemberEventScope scope)
        {
            m_listener = listener;
            m_scope = scope;
        }

        public boolean isListener(ViewMemberUpdateEvent event)
        {
            if (m_scope == null)
                return true; // null scope is wildcard -- we are listening to all events.

            // An added event has only a new member and a removed event only an old one, so both
            // sides are checked and each is guarded against null.
            ViewMember member = event.getNewViewMember();
            if (member != null && m_scope.isMyEvent(member))
                return true;

            member = event.getOldViewMember();
            if (member != null && m_scope.isMyEvent(member))
                return true;

            return false;
        }

        public ViewMemberUpdateListener m_listener;
        public ViewMemberListManager.ViewMemberEventScope m_scope;
    }

    // events ////////////////////////////////////////////////////////////////////////

    public void onViewMemberAdded(ViewMember viewmember)
    {
        // A member at view version 1 or below, or one whose history fetch throws ServerException,
        // is announced as a single add.
        if(viewmember.getViewVersion() > 1)
        {
            Object[] items = null;
            try
            {
                items = viewmember.getHistory().toArray();
            }
            catch (ServerException ex)
            {
                // ignored -- fall back to a single added event
            }
            if (items != null)
            {
                // The last history entry becomes the add, then each entry toward index 0 becomes a
                // change from its predecessor. For entries a, b, c at indices 0 to 2 this fires
                // add(c), change(c to b) and change(b to a).
                int max = items.length - 1;
                ViewMember prev = (ViewMember)items[max];
                fireViewMemberAdded(new ViewMemberUpdateEvent(null, prev));
                for (int i = max - 1; i >= 0; --i)
                {
                    viewmember = (ViewMember)items[i];

                    fireViewMemberChanged(new ViewMemberUpdateEvent(prev, viewmember));

                    prev = viewmember;
                }
                // Returns so that the single add below is not fired as well.
                return;
            }
        }

        fireViewMemberAdded(new ViewMemberUpdateEvent(null, viewmember));
    }

    public void added(ViewMemberUpdateEvent event)
    {
        fireViewMemberAdded(event);
    }

    private void fireViewMemberAdded(ViewMemberUpdateEvent event)
    {
        // Dispatches over an array copy of the Vector, so a listener added or removed during
        // dispatch does not disturb this loop; the changed and removed paths do the same.
        Object[] values = m_listeners.toArray();
        for(int i =0; i < values.length; i++)
        {
            MyListener listener = (MyListener) values[i];
            if (listener.isListener(event))
                listener.m_listener.added(event);
        }
    }

    public void onViewMemberChanged(ViewMember oldviewmember, ViewMember viewmember)
    {
        int oldViewVersion = oldviewmember.getViewVersion();
        int viewVersion = viewmember.getViewVersion();
        // Equal versions fire nothing, and a step of exactly one fires a single change with the
        // two given members.
        if(viewVersion != oldViewVersion)
        {
            if(viewVersion > 1 + oldViewVersion)
            {
                Object[] items = null;
                try
                {
                    items = viewmember.getHistory().toArray();
                }
                catch (ServerException ex)
                {
                    // ignored -- fall back to a single changed event
                }
                if (items != null)
                {
                    int max = items.length - 1;
                    ViewMember prev = (ViewMember)items[max];
                    int i;
                    // Walks from the last history entry toward index 0. It fires a change only for
                    // entries newer than the old version and stops at the first entry at or past
                    // the new version. Example: old 2, new 5, entries at indices 0 to 4 with
                    // versions 5, 4, 3, 2, 1 fire the changes 2 to 3, 3 to 4 and 4 to 5.
                    for (i = max; i >= 0; --i)
                    {
                        ViewMember obj = (ViewMember)items[i];
                        int ver = obj.getViewVersion();
                        if (ver > oldViewVersion)
                            fireViewMemberChanged(new ViewMemberUpdateEvent(prev, obj));
                        if (ver >= viewVersion)
                            break;
                        prev = obj;
                    }
                    return;
                }
                // else fall thru
            }

            fireViewMemberChanged(new ViewMemberUpdateEvent(oldviewmember, viewmember));
        }
    }

    public void changed(ViewMemberUpdateEvent event)
    {
        fireViewMemberChanged(event);
    }

    private void fireViewMemberChanged(ViewMemberUpdateEvent event)
    {
        Object[] values = m_listeners.toArray();
        for(int i =0; i < values.length; i++)
        {
            MyListener listener = (MyListener) values[i];
            if (listener.isListener(event))
                listener.m_listener.changed(event);
        }
    }

    public void onViewMemberRemoved(ViewMember viewmember)
    {
        // A removal carries the old member and a null new member.
        fireViewMemberRemoved(new ViewMemberUpdateEvent(viewmember, null));
    }

    public void removed(ViewMemberUpdateEvent event)
    {
        fireViewMemberRemoved(event);
    }

    private void fireViewMemberRemoved(ViewMemberUpdateEvent event)
    {
        Object[] values = m_listeners.toArray();
        for(int i =0; i < values.length; i++)
        {
            MyListener listener = (MyListener) values[i];
            if (listener.isListener(event))
                listener.m_listener.removed(event);
        }
    }

    /**
     * Holds MyListener entries pairing each listener with its scope.
     */
    private Vector m_listeners = new Vector();
}
