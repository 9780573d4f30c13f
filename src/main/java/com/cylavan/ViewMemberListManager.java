package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.QuickSort;
import com.cylavan.util.SortCompare;

import java.util.Vector;

/**
 * ViewMemberListManager lists the view members of one type: the items of an item type in the
 * folders a FolderListManager includes, or all members of a type in a view. The list is kept until
 * a filter or folder list it is registered with marks it dirty.
 */
public final class ViewMemberListManager
{
    /**
     * Decides which view member events a listener registered with this scope receives.
     */
    interface ViewMemberEventScope
    {
        public boolean isMyEvent(ViewMember vm);
        public boolean isEqualTo(ViewMemberEventScope scope);
    }

    private final ViewMember.Type m_type;
    private final View m_view;
    private final FolderListManager m_folderListManager;
    private ViewMemberCollection m_members;
    /**
     * One bit per cause, set by setDirtyFlag: 0 groupings, 1 context, 2 query, 3 columns,
     * 5 folders. Any set bit makes the next getViewMembers rebuild the list.
     */
    private int m_dirtyFlags;

    /**
     * Lists the items of the given type in the folders the FolderListManager includes.
     */
    public ViewMemberListManager(Item.Type type, FolderListManager flm)
    {
        if (type == null)
            Assert.nullArgument("Item.Type");
        if (flm == null)
            Assert.nullArgument("FolderListManager");
        m_type = type;
        m_view = flm.getView();
        m_folderListManager = flm;
        flm.registerIlm(this);
    }

    /**
     * Lists all members of the given type in the view.
     */
    public ViewMemberListManager(ViewMember.Type type, View view)
    {
        if (type == null)
            Assert.nullArgument("ViewMember.Type");
        if (view == null)
            Assert.nullArgument("View");
        m_type = type;
        m_view = view;
        m_folderListManager = null;
    }

    /**
     * The listed members, as a read-only collection.
     */
    public synchronized ViewMemberCollection getViewMembers()
    {
        if (m_members == null || m_dirtyFlags != 0)
        {
            ViewMemberCollection members = new ViewMemberCollection();
            if (m_folderListManager != null)
            {
                Folder[] folders = m_folderListManager.getFolderArray();
                for (int i = 0; i < folders.length; i++)
                    members.addAll(folders[i].getItems((Item.Type)m_type), false);
            }
            else
            {
                members.addAll(m_view.getViewMembers(m_type), false);
            }
            members.setReadOnly(true);
            m_members = members;
            m_dirtyFlags = 0;
        }
        return m_members;
    }

    /**
     * The listed members that match the query, evaluated for the logged-in user.
     */
    public ViewMember[] selectBy(Query query)
    {
        if (query == null)
            Assert.nullArgument("Query");
        Query.Context context = new Query.Context(m_view.getServer().getLoggedInUser());
        ViewMemberCollection members = getViewMembers();
        Vector result = new Vector();
        for (int i = 0; i < members.size(); i++)
        {
            ViewMember vm = members.getAt(i);
            if (query.evaluate(context, vm))
                result.add(vm);
        }
        return (ViewMember[])result.toArray(new ViewMember[result.size()]);
    }

    void setDirtyFlag(int flag, boolean dirty)
    {
        synchronized (this)
        {
            if (dirty)
                m_dirtyFlags |= (1 << flag);
            else
                m_dirtyFlags &= ~(1 << flag);
        }
    }

    /**
     * Two managers are equivalent when they list the same type from the same view and folder list.
     */
    boolean isEquivalentTo(ViewMemberListManager other)
    {
        if (other == this)
            return true;
        if (other == null)
            return false;
        return m_type.equals(other.m_type)
            && m_view.equals(other.m_view)
            && m_folderListManager == other.m_folderListManager;
    }

    /**
     * A copy of the members ordered by the filter's groupings and sorts; a null filter, or one
     * without groupings, keeps the order.
     */
    static Vector sort(Vector members, Filter filter)
    {
        ViewMemberList list = new ViewMemberList();
        for (int i = 0; i < members.size(); i++)
            list.addItem((ViewMember)members.get(i));
        if (filter != null)
            new ViewMemberListSortCollection(list).sort(filter.getGroupings());
        ViewMember[] sorted = list.toArray();
        Vector result = new Vector(sorted.length);
        for (int i = 0; i < sorted.length; i++)
            result.add(sorted[i]);
        return result;
    }

    /**
     * An ordered list of view members.
     */
    static final class ViewMemberList
    {
        private final Vector m_items = new Vector();

        void addItem(ViewMember vm)
        {
            m_items.add(vm);
        }

        ViewMember[] toArray()
        {
            return (ViewMember[])m_items.toArray(new ViewMember[m_items.size()]);
        }
    }

    /**
     * Sorts a ViewMemberList in place by a list of groupings, the first grouping deciding first.
     */
    static final class ViewMemberListSortCollection
    {
        private final ViewMemberList m_list;

        ViewMemberListSortCollection(ViewMemberList list)
        {
            m_list = list;
        }

        void sort(final Filter.Grouping[] groups)
        {
            if (groups == null || groups.length == 0)
                return;
            Object[] items = m_list.m_items.toArray();
            QuickSort.sortArray(items, new SortCompare()
            {
                public int compare(Object o1, Object o2)
                {
                    for (int i = 0; i < groups.length; i++)
                    {
                        Property p = groups[i].getProperty();
                        int cmp = groups[i].compareValues(sortValue((ViewMember)o1, p), sortValue((ViewMember)o2, p), p);
                        if (cmp != 0)
                            return cmp;
                    }
                    return 0;
                }
            });
            m_list.m_items.clear();
            for (int i = 0; i < items.length; i++)
                m_list.m_items.add(items[i]);
        }

        /**
         * Enumerated values are compared as arrays (Filter.Grouping.compareValues).
         */
        private static Object sortValue(ViewMember vm, Property p)
        {
            Object value = vm.getValue(p);
            if (p instanceof EnumeratedProperty)
                return (value == null) ? new EnumeratedValue[0] : ((EnumeratedProperty)p).toEnumeratedValues(value);
            return value;
        }
    }

    /**
     * Key of a memoized query result (ArtifactCache.selectBy): type, view, query, user, groupings,
     * root folder and depth.
     */
    static final class QueryCache
    {
        private final ViewMember.Type m_type;
        private final View m_view;
        private final Query m_query;
        private final User m_user;
        private final Filter.Grouping[] m_groups;
        private final Folder m_root;
        private final boolean m_deep;

        QueryCache(ViewMember.Type type, View view, Query query, User user, Filter.Grouping[] groups, Folder root, boolean deep)
        {
            m_type = type;
            m_view = view;
            m_query = query;
            m_user = user;
            // The groupings are copied: the caller's (a WebCacheGrouping's) may change later.
            m_groups = (groups == null) ? null : new Filter.Grouping[groups.length];
            for (int i = 0; m_groups != null && i < groups.length; i++)
                m_groups[i] = (Filter.Grouping)groups[i].copy();
            m_root = root;
            m_deep = deep;
        }

        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (!(obj instanceof QueryCache))
                return false;
            QueryCache other = (QueryCache)obj;
            if (m_deep != other.m_deep
                || !same(m_type, other.m_type)
                || !same(m_view, other.m_view)
                || !same(m_query, other.m_query)
                || !same(m_user, other.m_user)
                || !same(m_root, other.m_root))
                return false;
            int n = (m_groups == null) ? 0 : m_groups.length;
            int m = (other.m_groups == null) ? 0 : other.m_groups.length;
            if (n != m)
                return false;
            for (int i = 0; i < n; i++)
            {
                if (!m_groups[i].isEqualTo(other.m_groups[i]))
                    return false;
            }
            return true;
        }

        public int hashCode()
        {
            int h = (m_type == null) ? 0 : m_type.hashCode();
            h = h * 37 + ((m_view == null) ? 0 : m_view.hashCode());
            h = h * 37 + ((m_query == null) ? 0 : m_query.hashCode());
            h = h * 37 + ((m_user == null) ? 0 : m_user.hashCode());
            h = h * 37 + ((m_root == null) ? 0 : m_root.hashCode());
            return h * 2 + (m_deep ? 1 : 0);
        }

        private static boolean same(Object a, Object b)
        {
            return (a == null) ? (b == null) : a.equals(b);
        }
    }
}
