package com.cylavan;

import com.cylavan.util.Assert;

/**
 * ChangePackageReplayGraph serves as a cache of <i>closed</i> replay paths for
 * a collection of ChangePackage objects.
 */
public final class ChangePackageReplayGraph
{
    public ChangePackageReplayGraph(View view)
    {
        this(view.getChangePackages());
    }

    public ChangePackageReplayGraph(ChangePackage changePackage)
    {
        this(new ChangePackageCollection(changePackage));
    }

    /**
     * Field initializers run before this body, so m_links and the two ID maps already exist.
     * m_cpIDToTracesMap must be set before populate, because getReplaySources reads it.
     */
    public ChangePackageReplayGraph(ChangePackageCollection changePackages)
    {
        m_cpIDToTracesMap = new Variant.TSHashMap();
        m_pathLengths = new Variant.TSHashMap();
        populate(changePackages);
    }

    /**
     * Grows the graph round by round until a round finds no package not seen before. Each package
     * is recorded once, keyed by VMID, so cycles stop the loop. Replay sources are followed only
     * for the initial packages. For example, starting from B where A replays into B and B into C:
     * round one adds B and collects A and C; round two adds them and follows only their targets.
     */
    private void populate(ChangePackageCollection changePackages)
    {
        if (changePackages == null)
            Assert.nullArgument("ChangePackageCollection"); //$NON-NLS-1$

        boolean bGetReplaySources = true;

        while (true)
        {
            ChangePackageCollection newChangePackages = new ChangePackageCollection();
            Object[] elements = changePackages.toArray();
            for (int i = 0; i < elements.length; i++)
            {
                ChangePackage cp = (ChangePackage) elements[i];
                Integer cpID = new Integer(cp.getVMID());
                if (!m_cpIDToCPMap.containsKey(cpID))
                {
                    newChangePackages.add(cp, false);
                    m_cpIDToCPMap.put(cpID, cp);

                    // Packages are also grouped by view ID. getChangePackagesFromView returns the
                    // collection held in this map.
                    Integer viewID = new Integer(cp.getView().getID());
                    ChangePackageCollection cpc = (ChangePackageCollection) m_viewIDToCPMap
                            .get(viewID);
                    if (cpc == null)
                    {
                        cpc = new ChangePackageCollection();
                        m_viewIDToCPMap.put(viewID, cpc);
                    }
                    cpc.add(cp, false);
                }
            }

            if (newChangePackages.size() > 0)
            {
                // Links for the new packages must be loaded before getReplaySources and
                // getReplayTargets read them through m_links.
                m_links.populate(newChangePackages);

                changePackages = new ChangePackageCollection();
                elements = newChangePackages.toArray();
                for (int i = 0; i < elements.length; i++)
                {
                    ChangePackage cp = (ChangePackage) elements[i];
                    if (bGetReplaySources)
                        changePackages.addAll(getReplaySources(cp), false);
                    changePackages.addAll(getReplayTargets(cp), false);
                }
                bGetReplaySources = false;
            }
            else
                // terminating condition
                break;
        }
        return;
    }

    /**
     * Returns true if the underlying cache contains the specified
     * ChangePackage, false otherwise.
     */
    public boolean contains(ChangePackage cp)
    {
        if (cp == null)
            Assert.nullArgument("ChangePackage"); //$NON-NLS-1$

        Integer cpID = new Integer(cp.getVMID());
        return m_cpIDToCPMap.containsKey(cpID);
    }

    /**
     * Returns true if the underlying cache contains at least one ChangePackage
     * from the specified View, false otherwise.
     */
    public boolean containsAnyChangePackagesFromView(View view)
    {
        if (view == null)
            Assert.nullArgument("View"); //$NON-NLS-1$

        Integer viewID = new Integer(view.getID());
        return m_viewIDToCPMap.containsKey(viewID);
    }

    /**
     * Returns a ChangePackageCollection consisting of all ChangePackage objects
     * in the underlying cache which are in the specified View.
     */
    public ChangePackageCollection getChangePackagesFromView(View view)
    {
        if (view == null)
            Assert.nullArgument("View"); //$NON-NLS-1$

        ChangePackageCollection changePackages = null;
        Integer viewID = new Integer(view.getID());
        changePackages = (ChangePackageCollection) m_viewIDToCPMap.get(viewID);
        if (changePackages == null)
            changePackages = new ChangePackageCollection();
        return changePackages;
    }

    public ChangePackageCollection getReplaySources(ChangePackage cp)
    {
        if (cp == null)
            Assert.nullArgument("ChangePackage"); //$NON-NLS-1$

        Integer cpID = new Integer(cp.getVMID());
        // Traces are fetched once per package and shared between the source and target lookups.
        if (!m_cpIDToTracesMap.containsKey(cpID))
        {
            TraceCollection traces = cp.getServer().getApplication()
                    .getTraceFinder().getTraces(cp, TraceFinder.Direction.ANY,
                            TraceFinder.PinType.ANY);
            m_cpIDToTracesMap.put(cpID, traces);
        }

        return ChangePackage.getReplays(cp, m_links.getLinks(cp), true, false,
                (TraceCollection) m_cpIDToTracesMap.get(cpID));
    }

    public ChangePackageCollection getReplayTargets(ChangePackage cp)
    {
        if (cp == null)
            Assert.nullArgument("ChangePackage"); //$NON-NLS-1$

        Integer cpID = new Integer(cp.getVMID());
        if (!m_cpIDToTracesMap.containsKey(cpID))
        {
            TraceCollection traces = cp.getServer().getApplication()
                    .getTraceFinder().getTraces(cp, TraceFinder.Direction.ANY,
                            TraceFinder.PinType.ANY);
            m_cpIDToTracesMap.put(cpID, traces);
        }

        // Same as getReplaySources apart from the two boolean flags.
        return ChangePackage.getReplays(cp, m_links.getLinks(cp), false, true,
                (TraceCollection) m_cpIDToTracesMap.get(cpID));
    }

    /**
     * Returns the number of replay steps between the two change packages.
     * The result is negative if the target was created before the source,
     * and zero if either change package is not in this graph or no replay
     * path connects them.
     * <p>
     * @param cp
     *            the source change package
     * @param cpTarget
     *            the target change package
     * @return the replay path length
     */
    public int getReplayPathLength(ChangePackage cp, ChangePackage cpTarget)
    {
        if (cp == null)
            Assert.nullArgument("ChangePackage", "source"); //$NON-NLS-1$ //$NON-NLS-2$
        if (cpTarget == null)
            Assert.nullArgument("ChangePackage", "target"); //$NON-NLS-1$ //$NON-NLS-2$

        int distance = 0;

        if (!contains(cp) || !contains(cpTarget))
            return distance;

        // The search always runs from the lower VMID to the higher, and the result is negated when
        // reversed. Source 9 and target 4 yields minus the length from 4 to 9.
        if (cp.getVMID() > cpTarget.getVMID())
            return -getReplayPathLength(cpTarget, cp);
        else
            return (getPathLength(cp, cpTarget));
    }

    /**
     * Depth-first search that returns the first path found, not necessarily the shortest.
     * A pair is marked with zero while its search runs, which guarantees it ends. A direct target gives 1;
     * one intermediate package gives 2.
     */
    private int getPathLength(ChangePackage cp, ChangePackage cpTarget)
    {
        if (cp.getVMID() >= cpTarget.getVMID())
            return 0;

        PathKey key = new PathKey(cp, cpTarget);

        Integer pathLength = (Integer) m_pathLengths.get(key);
        if (pathLength != null)
            return pathLength.intValue();

        int distance = 0;
        m_pathLengths.put(key, new Integer(0));
        Object[] elements = getReplayTargets(cp).toArray();
        for (int i = 0; i < elements.length; i++)
        {
            ChangePackage ccp = (ChangePackage) elements[i];
            if (ccp.getVMID() == cpTarget.getVMID())
            {
                distance = 1;
                break;
            }
            else
            {
                int localDistance = getPathLength(ccp, cpTarget);
                if (localDistance > 0)
                {
                    distance = 1 + localDistance;
                    break;
                }
            }
        }

        // Zero results are cached too, so unreachable pairs are not searched again.
        m_pathLengths.put(key, new Integer(distance));
        return distance;
    }

    /**
     * Only valid when the source VMID is below the target's, matching the guard in getPathLength.
     */
    private static final class PathKey
    {
        private final int m_source;
        private final int m_target;

        public PathKey(ChangePackage source, ChangePackage target)
        {
            m_source = source.getVMID();
            m_target = target.getVMID();

            if (m_source >= m_target)
                Assert.internalError("PathKey(" + m_source + ", " + m_target //$NON-NLS-1$ //$NON-NLS-2$
                        + ")"); //$NON-NLS-1$
        }

        public boolean equals(Object o)
        {
            if (this == o)
                return true;

            if (o instanceof PathKey)
            {
                PathKey key = (PathKey) o;
                return m_source == key.m_source && m_target == key.m_target;
            }
            return false;
        }

        public int hashCode()
        {
            // Multiplication binds before XOR: source 2 and target 5 give 74 ^ 5 = 79.
            return m_source * 37 ^ m_target;
        }
    }

    /**
     * Cache of the links of every node in this graph.
     * <p>
     */
    private LinkCache m_links = new LinkCache();

    /**
     * Internal instance of TSHashMap of distinct ChangePackage objects
     * hash-mapped by their ID's.
     * <p>
     */
    private Variant.TSHashMap m_cpIDToCPMap = new Variant.TSHashMap();

    /**
     * Internal instance of TSHashMap of view-id-to-change-package-collection
     * mappings.
     * <p>
     */
    private Variant.TSHashMap m_viewIDToCPMap = new Variant.TSHashMap();

    /**
     * Internal instance of TSHashMap of change-package-id-to-trace-collection
     * mappings.
     * <p>
     */
    private Variant.TSHashMap m_cpIDToTracesMap;

    /**
     * Memoized results of getPathLength, keyed by PathKey.
     */
    private Variant.TSHashMap m_pathLengths;
}
