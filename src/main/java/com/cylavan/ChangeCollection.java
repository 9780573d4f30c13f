/*
 * Holds Change objects as a typed collection, filled either from a change package plus an item
 * difference or by reading a change from a server command stream. Its cache service loads nothing:
 * populate, refresh and isRefreshRequired accept only a null property collection and throw
 * UnsupportedOperationException otherwise. Discarding clears the collection, which then counts as
 * discarded.
 */
package com.cylavan;

import com.cylavan.viewcomparemerge.ItemDifference;

import java.io.IOException;

public class ChangeCollection extends CylaVanCollection
{
    protected static int getComponentID(Server server)
    {
        return server.getComponentID(ServerComponentInfo.CHANGEPACKAGE);
    }



    public CacheService getCache()
    {
        // Each call returns a new service object bound to this collection; the service keeps no
        // state beyond that reference.
        return new CacheServiceEx(this);
    }



    public ChangeCollection reverse()
    {
        // The superclass reversal is handed a new empty ChangeCollection as its target, so the
        // result keeps this subtype.
        return (ChangeCollection) super.reverse(new ChangeCollection());
    }

    public Change find(int id)
    {
        // Scans a snapshot array, so the first change with a matching ID wins; returns null when
        // none match.
        Object[] items = toArray();
        for (int i = 0; i < items.length; i++)
        {
            Change candidate = (Change) items[i];
            if (candidate.getID() == id)
                return candidate;
        }
        return null;
    }

    public ChangeCollection()
    {
        // The first construction loads com.cylavan.Change by name and stores it in changeClass;
        // later constructions reuse the stored class.
        super((changeClass==null?(changeClass=classForName("com.cylavan.Change")):changeClass));
    }



    public ChangeCollection(ChangeCollection other)
    {
        this();
        addAll(other);
    }



    /*
     * Adds a change built from the given change package and item difference.
     */
    protected void addChange(ChangePackage cp, ItemDifference diff)
    {
        add(new Change(cp, diff), false);
    }


    protected static void writeQuery(LinkValue selectorLink, Command cmd) throws IOException
    {
        selectorLink.toQueryVariant().writeGuts(cmd);
    }


    protected void addChange(Server server, Command input, View view) throws IOException
    {
        Change ip = new Change(server);
        ip.readFrom(input, view, true);
        add(ip, false);
    }

    private static final class CacheServiceEx implements CacheService
    {
        private final CylaVanCollection m_changes;


        private CacheServiceEx(CylaVanCollection changes)
        {
            m_changes = changes;
        }


        public void populate(PropertyCollection props)
        {
            if (props != null)
                throw new UnsupportedOperationException();
        }

        public void populate()
        {
            // A new empty collection is not null, so this no-argument form throws
            // UnsupportedOperationException; refresh() and isRefreshRequired() behave the same
            // way.
            populate(new PropertyCollection());
        }

        public boolean areElementsPopulated()
        {
            return true;
        }

        public boolean isPopulated(PropertyCollection props)
        {
            return true;
        }

        public boolean isPopulated()
        {
            return isPopulated(new PropertyCollection());
        }

        public boolean isRefreshRequired(PropertyCollection props)
        {
            if (props != null)
                throw new UnsupportedOperationException();
            return false;
        }

        public boolean isRefreshRequired()
        {
            return isRefreshRequired(new PropertyCollection());
        }

        public void refresh(PropertyCollection props)
        {
            if (props != null)
                throw new UnsupportedOperationException();
        }

        public void refresh()
        {
            refresh(new PropertyCollection());
        }


        public boolean isDiscarded()
        {
            // Reports discarded exactly when the collection is empty, so a newly built collection
            // also counts as discarded.
            return m_changes.isEmpty();
        }


        public void discard()
        {
            m_changes.clear();
        }
    }

    static Class changeClass;

    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (java.lang.ClassNotFoundException e)
        {
            // Rethrows as an unchecked error with the original exception as cause, so callers need
            // no throws clause.
            NoClassDefFoundError err = new NoClassDefFoundError();
            err.initCause(e);
            throw err;
        }
    }
}
