/*
 * Holds ChangePackage objects, either bound to one view or open to packages from several views,
 * and offers read-only filtered copies plus a cache service over the change collections of its
 * packages. Each filtered copy rebuilds its contents from a source collection and locks on the
 * source's sync root, so the source and its filters share one lock. Its cache service sends
 * populate, refresh and discard to the source's cache and then rebuilds the filter. The change
 * cache calls refreshChanges, which handles non-live change collections one package at a time and
 * batches live ones into one populate command per view.
 */
package com.cylavan;

/**
 * <code>ChangePackageCollection</code> represents a collection of ChangePackage
 * objects, either populated or not.
 * 
 */
public class ChangePackageCollection extends ViewMemberCollection
{
    /**
     * Creates a new empty collection for populating.
     */
    ChangePackageCollection(View view)
    {
        // Binds the collection to the view and to its server's change-package type; only code in
        // this package can call it.
        super(view, view.getServer().getTypes().CHANGE_PACKAGE,
                ChangePackage.class);
    }

    /**
     * Creates a new empty collection, initialized for multi-view access.
     */
    public ChangePackageCollection()
    {
        // Has no view, so packages from any number of views may be added.
        super(ChangePackage.class);
    }

    /**
     * Convenience constructor.
     * 
     * @param cp
     *            a ChangePackage to add.
     */
    public ChangePackageCollection(ChangePackage cp)
    {
        this();
        add(cp, false);
    }

    /**
     * Convenience constructor.
     * 
     * @param collection
     *            a collection of ChangePackage objects to add.
     */
    public ChangePackageCollection(ChangePackageCollection collection)
    {
        this();
        addAll(collection);
    }

    /**
     * Convenience constructor.
     * 
     * @param cps
     *            an array of ChangePackage objects to add.
     */
    public ChangePackageCollection(ChangePackage[] cps)
    {
        this();
        addAll(cps);
    }

    /**
     * Returns a collection of all active change packages in this collection.
     */
    public ChangePackageCollection getActive()
    {
        // The filter is built at once: if the source is already populated its matching packages
        // are copied, otherwise the source is populated first and then filtered.
        return new FCPCisActive(this);
    }

    /**
     * Returns a collection of all committed change packages in this collection.
     */
    public ChangePackageCollection getCommitted()
    {
        return new FCPisCommitted(this);
    }

    /**
     * Returns a collection of all change packages in this collection for which
     * the logged-on user is responsible.
     */
    public ChangePackageCollection getMyResponsibility()
    {
        return new FCPisMyResponsibility(this);
    }

    /**
     * A new service is made on each call and keeps no state of its own; it acts on each package's
     * change collection, not on the list of packages.
     */
    public CacheService getChangeCache()
    {
        return new CacheServiceEx02(this);
    }

    /**
     * With bPopulate true, each change collection that is not yet populated gets populated; with
     * it false, each one that needs a refresh gets refreshed. Example: packages P1 and P2 in view
     * A with live change collections that need work, and P3 with a non-live one, give an immediate
     * populate or refresh on P3's cache, then a single populate command for view A that covers P1
     * and P2.
     */
    private void refreshChanges(Object[] elements, boolean bPopulate)
    {
        // The same property set built from the elements is used for every package.
        PropertyCollection properties = new PropertyCollection();
        properties.addAll(elements, false);

        Variant.TSHashMap viewToChangePackageMap = new Variant.TSHashMap();

        Object[] packages = toArray();
        for (int i = 0; i < packages.length; i++)
        {
            ChangePackage cp = (ChangePackage) packages[i];
            ChangeCollection changes = cp.getChanges();
            CacheService cache = changes.getCache();
            // Only live change collections are deferred and batched; any other kind is handled
            // right away in this loop.
            if (changes instanceof ChangePackage.LiveChangeCollection)
            {
                // live change collections are grouped by view and populated
                // with one command per view
                if (bPopulate ? !cache.areElementsPopulated() : cache
                        .isRefreshRequired(properties))
                {
                    IdentityKey viewID = new IdentityKey(cp.getView());
                    ChangePackageCollection cpc = (ChangePackageCollection) viewToChangePackageMap
                            .get(viewID);
                    if (cpc == null)
                    {
                        // A map entry is created just before its first package is added, so each
                        // stored collection holds at least one package.
                        cpc = new ChangePackageCollection();
                        viewToChangePackageMap.put(viewID, cpc);
                    }
                    cpc.add(cp, false);
                }
            }
            else if (bPopulate)
            {
                cache.populate(properties);
            }
            else
            {
                cache.refresh(properties);
            }
        }

        Object[] viewIDs = viewToChangePackageMap.keys();
        for (int j = 0; j < viewIDs.length; j++)
        {
            ChangePackageCollection cpc = (ChangePackageCollection) viewToChangePackageMap
                    .get(viewIDs[j]);
            if (cpc.size() > 0)
            {
                // All packages in this collection share one view, so the first package supplies
                // the view and server for the command.
                ChangePackage changePackage = (ChangePackage) cpc.get(0);
                View view = changePackage.getView();
                CommandMacro command = ChangePackage.LiveChangeCollection
                        .getPopulateCommand(view, cpc);
                Server server = changePackage.getServer();
                // The command runs on the server's connection with the session ID, the view's
                // session ID and the change component ID.
                command.execute(server.useConnection(), server.getSession()
                        .getID(), server.getViewSession(view).getID(),
                        ChangeCollection.getComponentID(server));
            }
        }
    }

    /**
     * Holds the packages of m_impl that pass isMyChangePackage. It is read-only except inside
     * init and discard, and it locks on m_impl's sync root so the source and every filter over it share one
     * lock.
     */
    private static abstract class FilteredChangePackageCollection extends
            ChangePackageCollection
    {
        /**
         * The source collection, set before anything else in the constructor because getCache and
         * getSyncRoot both read it.
         */
        final ChangePackageCollection m_impl;

        public FilteredChangePackageCollection(ChangePackageCollection impl)
        {
            m_impl = impl;
            // The cache service forwards to m_impl, which is why it must already be set here; in
            // the else branch the service's populate takes the lock, populates the source and
            // calls init, so both branches end with a filtered list.
            if (getCache().areElementsPopulated())
            {
                synchronized (getSyncRoot())
                {
                    init();
                }
            }
            else
            {
                getCache().populate(new PropertyCollection());
            }
        }

        public Object getSyncRoot()
        {
            return m_impl.getSyncRoot();
        }

        protected abstract boolean isMyChangePackage(ChangePackage changePackage);

        /**
         * The caller must hold the sync root. The contents are rebuilt in full: read-only is
         * lifted, the list is cleared and every matching package is added again. The finally block
         * restores read-only even when a predicate or add throws.
         */
        private void init()
        {
            try
            {
                setReadOnly(false);

                clear();
                // Reads a snapshot of the source, so the loop does not walk the live source list.
                Object[] elements = m_impl.toArray();
                for (int i = 0; i < elements.length; i++)
                {
                    ChangePackage changePackage = (ChangePackage) elements[i];
                    if (isMyChangePackage(changePackage))
                        add(changePackage, false);
                }
            }
            finally
            {
                setReadOnly(true);
            }
        }

        /**
         * A new instance is made by each getCache call; every answer about population or refresh
         * comes from the source's cache, so instances stay consistent with one another.
         */
        private static final class CacheServiceEx01 implements CacheService
        {
            FilteredChangePackageCollection m_filteredCollection = null;

            CacheServiceEx01(FilteredChangePackageCollection filteredCollection)
            {
                m_filteredCollection = filteredCollection;
            }

            /**
             * @see com.cylavan.CacheService#populate(com.cylavan.PropertyCollection)
             */
            public void populate(PropertyCollection properties)
            {
                // If the source is already populated, nothing happens and init is not run again,
                // so the filter keeps its last contents.
                if (!areElementsPopulated())
                {
                    synchronized (m_filteredCollection.getSyncRoot())
                    {
                        m_filteredCollection.m_impl.getCache().populate(properties);
                        m_filteredCollection.init();
                    }
                }
            }

            /**
             * @see com.cylavan.CacheService#areElementsPopulated()
             */
            public boolean areElementsPopulated()
            {
                return m_filteredCollection.m_impl.getCache().areElementsPopulated();
            }

            /**
             * @see com.cylavan.CacheService#isPopulated(com.cylavan.PropertyCollection)
             */
            public boolean isPopulated(PropertyCollection properties)
            {
                return false;
            }

            /**
             * @see com.cylavan.CacheService#isRefreshRequired(com.cylavan.PropertyCollection)
             */
            public boolean isRefreshRequired(PropertyCollection properties)
            {
                return m_filteredCollection.m_impl.getCache().isRefreshRequired(properties);
            }

            /**
             * @see com.cylavan.CacheService#refresh(com.cylavan.PropertyCollection)
             */
            public void refresh(PropertyCollection properties)
            {
                // A refresh of the source is followed by init, so packages whose state changed
                // move into or out of the filter.
                if (isRefreshRequired(properties))
                {
                    synchronized (m_filteredCollection.getSyncRoot())
                    {
                        m_filteredCollection.m_impl.getCache().refresh(properties);
                        m_filteredCollection.init();
                    }
                }
            }

            /**
             * @see com.cylavan.CacheService#discard()
             */
            public void discard()
            {
                // Discards the source's cache as well, which also affects every other filter over
                // the same source; the list is then cleared with read-only lifted for the moment
                // and restored in finally.
                synchronized (m_filteredCollection.getSyncRoot())
                {
                    m_filteredCollection.m_impl.getCache().discard();
                    try
                    {
                        m_filteredCollection.setReadOnly(false);
                        m_filteredCollection.clear();
                    }
                    finally
                    {
                        m_filteredCollection.setReadOnly(true);
                    }
                }
            }

            /**
             * @see com.cylavan.CacheService#isPopulated()
             */
            public boolean isPopulated()
            {
                return isPopulated(new PropertyCollection());
            }

            /**
             * @see com.cylavan.CacheService#isRefreshRequired()
             */
            public boolean isRefreshRequired()
            {
                return isRefreshRequired(new PropertyCollection());
            }

            /**
             * @see com.cylavan.CacheService#populate()
             */
            public void populate()
            {
                populate(new PropertyCollection());
            }

            /**
             * @see com.cylavan.CacheService#refresh()
             */
            public void refresh()
            {
                refresh(new PropertyCollection());
            }

            /**
             * @see com.cylavan.CacheService#isDiscarded()
             */
            public boolean isDiscarded()
            {
                // Reports discarded whenever the filtered list is empty, which also happens when
                // no package matches the predicate.
                return m_filteredCollection.isEmpty();
            }

        }

        /**
         * @see com.cylavan.ChangePackageCollection#getCache()
         */
        public CacheService getCache()
        {
            // Returns a new stateless forwarding service on each call.
            return new CacheServiceEx01(this);
        }
    }

    private static final class FCPCisActive extends
            FilteredChangePackageCollection
    {
        private FCPCisActive(ChangePackageCollection impl)
        {
            super(impl);
        }

        /**
         * @see com.cylavan.ChangePackageCollection.FilteredChangePackageCollection#isMyChangePackage(com.cylavan.ChangePackage)
         */
        protected boolean isMyChangePackage(ChangePackage changePackage)
        {
            // Keeps a package only when it is active at the time init runs.
            return changePackage.isActive();
        }
    }

    private static final class FCPisCommitted extends
            FilteredChangePackageCollection
    {
        private FCPisCommitted(ChangePackageCollection impl)
        {
            super(impl);
        }

        /**
         * @see com.cylavan.ChangePackageCollection.FilteredChangePackageCollection#isMyChangePackage(com.cylavan.ChangePackage)
         */
        protected boolean isMyChangePackage(ChangePackage changePackage)
        {
            // Keeps a package only when it is committed at the time init runs.
            return changePackage.isCommitted();
        }

    }

    private static final class FCPisMyResponsibility extends
            FilteredChangePackageCollection
    {
        private FCPisMyResponsibility(ChangePackageCollection impl)
        {
            super(impl);
        }

        /**
         * @see com.cylavan.ChangePackageCollection.FilteredChangePackageCollection#isMyChangePackage(com.cylavan.ChangePackage)
         */
        protected boolean isMyChangePackage(ChangePackage changePackage)
        {
            // Keeps a package only when the logged-on user is responsible for it at the time init
            // runs.
            return changePackage.isMyResponsibility();
        }
    }

    /**
     * Combines the change caches of all packages in m_cpc into a single cache view.
     */
    private final static class CacheServiceEx02 implements CacheService
    {
        ChangePackageCollection m_cpc;

        CacheServiceEx02(ChangePackageCollection cpc)
        {
            m_cpc = cpc;
        }

        /**
         * @see com.cylavan.CacheService#populate(com.cylavan.PropertyCollection)
         */
        public void populate(PropertyCollection properties)
        {
            // The properties are turned into an array here, and refreshChanges builds a new
            // PropertyCollection from it.
            m_cpc.refreshChanges(properties.toArray(), true);
        }

        /**
         * @see com.cylavan.CacheService#areElementsPopulated()
         */
        public boolean areElementsPopulated()
        {
            // Returns false at the first package whose change cache is not populated; a collection
            // with no packages reports true.
            boolean bPopulated = true;
            Object[] elements = m_cpc.toArray();
            for (int i = 0; i < elements.length; i++)
            {
                ChangePackage changePackage = (ChangePackage) elements[i];
                if (changePackage.getChanges().getCache()
                        .areElementsPopulated() == false)
                    return false;
            }
            return bPopulated;
        }

        /**
         * @see com.cylavan.CacheService#isPopulated(com.cylavan.PropertyCollection)
         */
        public boolean isPopulated(PropertyCollection properties)
        {
            return false;
        }

        /**
         * @see com.cylavan.CacheService#isRefreshRequired(com.cylavan.PropertyCollection)
         */
        public boolean isRefreshRequired(PropertyCollection properties)
        {
            // Returns true at the first package whose change cache needs a refresh; a collection
            // with no packages reports false.
            boolean bRefreshRequired = false;
            Object[] elements = m_cpc.toArray();
            for (int i = 0; i < elements.length; i++)
            {
                ChangePackage changePackage = (ChangePackage) elements[i];
                if (changePackage.getChanges().getCache()
                        .isRefreshRequired(properties))
                    return true;
            }
            return bRefreshRequired;
        }

        /**
         * @see com.cylavan.CacheService#refresh(com.cylavan.PropertyCollection)
         */
        public void refresh(PropertyCollection properties)
        {
            m_cpc.refreshChanges(properties.toArray(), false);
        }

        /**
         * @see com.cylavan.CacheService#isDiscarded()
         */
        public boolean isDiscarded()
        {
            // Checks only whether the collection holds no packages; discard leaves the packages in
            // place, so this does not reflect the state of their change caches.
            return m_cpc.isEmpty();
        }

        /**
         * @see com.cylavan.CacheService#discard()
         */
        public void discard()
        {
            // Discards each package's change cache one by one; the list of packages is not
            // changed.
            Object[] elements = m_cpc.toArray();
            for (int i = 0; i < elements.length; i++)
            {
                ChangePackage changePackage = (ChangePackage) elements[i];
                changePackage.getChanges().getCache().discard();
            }
        }

        /**
         * @see com.cylavan.CacheService#isPopulated()
         */
        public boolean isPopulated()
        {
            // Each overload without arguments passes an empty PropertyCollection to its matching
            // method.
            return isPopulated(new PropertyCollection());
        }

        /**
         * @see com.cylavan.CacheService#isRefreshRequired()
         */
        public boolean isRefreshRequired()
        {
            return isRefreshRequired(new PropertyCollection());
        }

        /**
         * @see com.cylavan.CacheService#populate()
         */
        public void populate()
        {
            populate(new PropertyCollection());
        }

        /**
         * @see com.cylavan.CacheService#refresh()
         */
        public void refresh()
        {
            refresh(new PropertyCollection());
        }
    }
}
