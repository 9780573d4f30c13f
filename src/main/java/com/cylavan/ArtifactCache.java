/*
 * Keeps a cache of projects, views and their members for one server login, and answers lookups
 * from it only after checking each caller's read rights through an AccessRightsManager. The
 * constructor logs on and registers an ArtifactListener. The cacheViewMembers family loads members
 * on demand and records in m_typeCache which type and view pairs are loaded, while refresh
 * re-reads changed data and clears the memoized query and folder-tree results. Server events reach
 * ArtifactListener, which updates rights and the trace index and forwards proxy events to
 * listeners registered in m_eventDelegate. Traces are indexed by both endpoints in m_traceManager,
 * so getTraces can answer for a member or a project. close tears everything down once and leaves
 * isOpen false.
 */
package com.cylavan;

import com.cylavan.events.FilterEvent;
import com.cylavan.events.FilterListener;
import com.cylavan.events.FolderUpdateEvent;
import com.cylavan.events.FolderUpdateListener;
import com.cylavan.events.GroupEvent;
import com.cylavan.events.GroupListener;
import com.cylavan.events.ItemUpdateEvent;
import com.cylavan.events.ItemUpdateListener;
import com.cylavan.events.LabelEvent;
import com.cylavan.events.LabelListener;
import com.cylavan.events.ProjectEvent;
import com.cylavan.events.ProjectListener;
import com.cylavan.events.QueryEvent;
import com.cylavan.events.QueryListener;
import com.cylavan.events.TypeEvent;
import com.cylavan.events.TypeListener;
import com.cylavan.events.UserEvent;
import com.cylavan.events.UserListener;
import com.cylavan.events.ViewEvent;
import com.cylavan.events.ViewListener;
import com.cylavan.events.ViewMemberUpdateEvent;
import com.cylavan.events.ViewMemberUpdateListener;
import com.cylavan.events.WebCacheFilterListener;
import com.cylavan.events.WebCacheGroupListener;
import com.cylavan.events.WebCacheLabelListener;
import com.cylavan.events.WebCacheProjectListener;
import com.cylavan.events.WebCacheQueryListener;
import com.cylavan.events.WebCacheTypeListener;
import com.cylavan.events.WebCacheUserListener;
import com.cylavan.events.WebCacheViewListener;
import com.cylavan.events.WebCacheViewMemberListener;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;

import java.util.Vector;

/**
 * One instance per server login. Lookups return empty arrays or null rather than failing once the
 * instance is closed, because nearly every entry point checks isOpen first.
 */
public final class ArtifactCache
{
    /**
     * Connection created and logged on by the constructor. close disconnects it and sets it to
     * null, which is one of the two conditions isOpen tests.
     */
    private Server m_server;
    /**
     * Keyed by type name. "Project" maps an Integer project ID to its Project, and "View" maps an
     * Integer view ID to its View. Each view-member type name maps a View to itself, marking that
     * the view's members of that type are loaded. Loaded-checks such as isViewCached and getTypes
     * rely on these marker entries.
     */
    private Variant.TSHashMap m_typeCache;
    /**
     * Holds the ACE data behind every hasRights and hasContainerRights answer. It is filled as
     * projects, views, types and members are cached, and close sets it to null.
     */
    private AccessRightsManager m_accessRightsCache;
    /**
     * Projects entered by cacheProject. A full refresh walks them to refresh their views.
     */
    private Variant.TSArray m_cachedProjects;
    /**
     * Views entered by cacheView. refresh(null) walks them to drop deleted ones and re-read stale
     * member types.
     */
    private Variant.TSArray m_cachedViews;

    /**
     * Identifies a view member by view ID and member ID only, so a live member and a link pointing
     * at it produce equal keys in m_traceManager.
     */
    private static final class Key
    {
        int m_viewID;
        int m_memberID;

        /**
         * Built from a live member, as when traces or members are registered or removed.
         */
        Key(ViewMember viewMember)
        {
            m_viewID = viewMember.getView().getID();
            m_memberID = viewMember.getVMID();
        }

        /**
         * Built from a link endpoint. For the same member this yields a key equal to the one built
         * from the member itself, so a trace registered through its link can be looked up from the
         * member.
         */
        Key(LinkValue linkValue)
        {
            m_viewID = linkValue.getViewID();
            m_memberID = linkValue.getVMID();
        }

        /**
         * Example: view 5 and member 2 give 5 + 37 * 2 = 79. Distinct pairs may share a hash, for
         * example view 42 and member 1 also give 79; equals then tells them apart.
         */
        public int hashCode()
        {
            return m_viewID + 37 * m_memberID;
        }

        public boolean equals(Object object)
        {
            if (this == object)
                return true;
            
            // Another Key counts as equal when both its view ID and its member ID are equal.
            if (object instanceof Key)
                return m_viewID == ((Key)object).m_viewID && m_memberID == ((Key)object).m_memberID;
                
            // Non-Key objects, such as the URL strings also used as m_traceManager keys, never
            // equal a Key.
            return false;
        }
    }

    /**
     * One listener instance receives every server, project, view, type, filter, query, label and
     * member event for this cache. Each handler returns early if the cache is closed or the event
     * carries no object. Otherwise it updates rights, the trace index or the type cache, and then
     * looks up m_eventDelegate to forward a proxy event. The proxy context is built from the
     * manager's GUID and the logged-in user's ID.
     */
    private static final class ArtifactListener implements FolderUpdateListener, ItemUpdateListener, ViewMemberUpdateListener, ProjectListener, ViewListener, FilterListener, QueryListener, UserListener, GroupListener, TypeListener, LabelListener
    {
        /**
         * Back-reference used to reach the cache's private state.
         */
        private ArtifactCache m_cache;

        private ArtifactListener(ArtifactCache cache)
        {
            m_cache = cache;
        }

        /**
         * A new member is registered as a trace endpoint holder, since registerTrace ignores
         * non-trace types. Its rights are populated, and the event is then forwarded.
         */
        public void added(ViewMemberUpdateEvent arg0)
        {
            ViewMember newViewMember = arg0.getNewViewMember();

            if ( newViewMember == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            // Runs before populate. Both steps complete before any listener sees the member, so a
            // listener that queries back finds the member's rights and traces already recorded.
            m_cache.registerTrace(newViewMember, false);
            m_cache.populate(newViewMember);

            // Two-level lookup filled by addViewMemberListener: type, then view, then listener. A
            // type with no registered views yields null and nothing is forwarded.
            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(newViewMember.getType());

            if ( views != null )
            {
                WebCacheViewMemberListener listener = (WebCacheViewMemberListener)views.get(newViewMember.getView());

                if ( listener != null )
                {
                    // The forwarded object is a proxy built from the live member for the logged-in
                    // user, not the live member itself.
                    listener.viewMemberAdded(new NetMonitor.CommandProcessorPasswordEventEx().nwWCVwMmbrEvnt(( ViewMember.WebCacheViewMember)newViewMember.getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * A changed trace is re-put under its endpoints; the put under the same Key replaces the
         * earlier entry. Rights are not repopulated here.
         */
        public void changed(ViewMemberUpdateEvent arg0)
        {
            ViewMember newViewMember = arg0.getNewViewMember();

            if ( newViewMember == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            m_cache.registerTrace(newViewMember, false);

            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(newViewMember.getType());

            if ( views != null )
            {
                WebCacheViewMemberListener listener = (WebCacheViewMemberListener)views.get(newViewMember.getView());

                if ( listener != null )
                {
                    listener.viewMemberChanged(new NetMonitor.CommandProcessorPasswordEventEx().nwWCVwMmbrEvnt(( ViewMember.WebCacheViewMember)newViewMember.getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));

                }
            }
        }

        /**
         * The old member's rights are dropped and its trace entries removed before listeners are
         * told, so a listener querying back no longer finds it.
         */
        public void removed(ViewMemberUpdateEvent arg0)
        {
            ViewMember oldViewMember = arg0.getOldViewMember();

            if ( oldViewMember == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            // Removes the member's ACE entry so later rights checks for it no longer rely on stale
            // data.
            m_cache.removeSecurable(oldViewMember);
            m_cache.registerTrace(oldViewMember, true);

            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(oldViewMember.getType());

            if ( views != null )
            {
                WebCacheViewMemberListener listener = (WebCacheViewMemberListener)views.get(oldViewMember.getView());

                if ( listener != null )
                {
                    listener.viewMemberRemoved(new NetMonitor.CommandProcessorPasswordEventEx().nwWCVwMmbrEvnt(( ViewMember.WebCacheViewMember)oldViewMember.getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * Items are not passed to registerTrace here; only their rights are populated before
         * forwarding.
         */
        public void itemAdded(ItemUpdateEvent arg0)
        {
            Item newItem = arg0.getNewItem();

            if ( newItem == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            m_cache.populate(newItem);

            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(newItem.getType());

            if ( views != null )
            {
                WebCacheViewMemberListener listener = (WebCacheViewMemberListener)views.get(newItem.getView());

                if ( listener != null )
                {
                    listener.viewMemberAdded(new NetMonitor.CommandProcessorPasswordEventEx().nwWCVwMmbrEvnt(( ViewMember.WebCacheViewMember)newItem.getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));

                }
            }
        }

        /**
         * A move drops the rights entry of the old item object and populates one for the new
         * object, so the entry is rebuilt from the item as it is after the move.
         */
        public void itemMoved(ItemUpdateEvent arg0)
        {
            Item newItem = arg0.getNewItem();

            if ( newItem == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            m_cache.removeSecurable(arg0.getOldItem());
            m_cache.populate(newItem);

            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(newItem.getType());

            if ( views != null )
            {
                // Looks up the listener by the view of the moved item, which is the same object
                // newItem refers to.
                WebCacheViewMemberListener listener = (WebCacheViewMemberListener)views.get(arg0.getNewItem().getView());

                if ( listener != null )
                {
                    listener.viewMemberMoved(new NetMonitor.CommandProcessorPasswordEventEx().nwWCVwMmbrEvnt(( ViewMember.WebCacheViewMember)newItem.getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));

                }
            }
        }

        /**
         * Forward only; changes do not alter cached rights or the trace index.
         */
        public void itemChanged(ItemUpdateEvent arg0)
        {
            Item newItem = arg0.getNewItem();

            if ( newItem == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(newItem.getType());

            if ( views != null )
            {
                WebCacheViewMemberListener listener = (WebCacheViewMemberListener)views.get(newItem.getView());

                if ( listener != null )
                {
                    listener.viewMemberChanged(new NetMonitor.CommandProcessorPasswordEventEx().nwWCVwMmbrEvnt(( ViewMember.WebCacheViewMember)newItem.getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * Removal drops rights only; the item stays in the view's member list, and find filters
         * deleted members.
         */
        public void itemRemoved(ItemUpdateEvent arg0)
        {
            Item oldItem = arg0.getOldItem();

            if ( oldItem == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            // Without this the rights manager would keep an ACE entry for an item that no longer
            // exists.
            m_cache.removeSecurable(oldItem);

            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(arg0.getOldItem().getType());

            if ( views != null )
            {
                WebCacheViewMemberListener listener = (WebCacheViewMemberListener)views.get(arg0.getOldItem().getView());

                if ( listener != null )
                {
                    listener.viewMemberRemoved(new NetMonitor.CommandProcessorPasswordEventEx().nwWCVwMmbrEvnt(( ViewMember.WebCacheViewMember)arg0.getOldItem().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * Same pattern as itemAdded, but for folders; the listener is found under the folder type.
         */
        public void folderAdded(FolderUpdateEvent arg0)
        {
            Folder newFolder = arg0.getNewFolder();

            if ( newFolder == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            m_cache.populate(newFolder);

            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(newFolder.getType());

            if ( views != null )
            {
                WebCacheViewMemberListener listener = (WebCacheViewMemberListener)views.get(newFolder.getView());

                if ( listener != null )
                {
                    listener.viewMemberAdded(new NetMonitor.CommandProcessorPasswordEventEx().nwWCVwMmbrEvnt(( ViewMember.WebCacheViewMember)newFolder.getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * Same rebuild as itemMoved: the old folder's rights entry is dropped and the new one
         * populated.
         */
        public void folderMoved(FolderUpdateEvent arg0)
        {
            Folder newFolder = arg0.getNewFolder();

            if ( newFolder == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            m_cache.removeSecurable(arg0.getOldFolder());
            m_cache.populate(newFolder);

            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(newFolder.getType());

            if ( views != null )
            {
                WebCacheViewMemberListener listener = (WebCacheViewMemberListener)views.get(newFolder.getView());

                if ( listener != null )
                {
                    listener.viewMemberMoved(new NetMonitor.CommandProcessorPasswordEventEx().nwWCVwMmbrEvnt(( ViewMember.WebCacheViewMember)newFolder.getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * Forward only, as for items.
         */
        public void folderChanged(FolderUpdateEvent arg0)
        {
            Folder newFolder = arg0.getNewFolder();

            if ( newFolder == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(newFolder.getType());

            if ( views != null )
            {
                WebCacheViewMemberListener listener = (WebCacheViewMemberListener)views.get(newFolder.getView());

                if ( listener != null )
                {
                    listener.viewMemberChanged(new NetMonitor.CommandProcessorPasswordEventEx().nwWCVwMmbrEvnt(( ViewMember.WebCacheViewMember)newFolder.getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * Besides the folder's own rights, remove(Folder) marks the folder's direct non-folder
         * members deleted and drops their trace keys and rights.
         */
        public void folderRemoved(FolderUpdateEvent arg0)
        {
            Folder oldFolder = arg0.getOldFolder();

            if ( oldFolder == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            m_cache.removeSecurable(oldFolder);
            // Must run after removeSecurable. remove(Folder) also removes the folder's rights
            // entry, and then walks the folder's contents.
            m_cache.remove(oldFolder);

            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(oldFolder.getType());

            if ( views != null )
            {
                WebCacheViewMemberListener listener = (WebCacheViewMemberListener)views.get(oldFolder.getView());

                if ( listener != null )
                {
                    listener.viewMemberRemoved(new NetMonitor.CommandProcessorPasswordEventEx().nwWCVwMmbrEvnt(( ViewMember.WebCacheViewMember)oldFolder.getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * The project listener is stored directly under the PROJECT type, not in a nested map,
         * because addProjectListener puts it there.
         */
        public void projectAdded(ProjectEvent arg0)
        {
            if ( arg0.getProject() == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            // Populates rights for the new project so getProjects can grant access without waiting
            // for a refresh.
            m_cache.populate(arg0.getProject());

            WebCacheProjectListener projects = (WebCacheProjectListener)m_cache.m_eventDelegate.get(m_cache.m_server.getTypes().PROJECT);

            if ( projects != null )
            {
                projects.projectAdded(new NetMonitor.CommandProcessorPasswordEventEx().nwWCPrjctEvnt(( Project.WebCacheProject)arg0.getProject().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
            }
        }

        /**
         * Forward only; no cached state changes.
         */
        public void projectChanged(ProjectEvent arg0)
        {
            if ( arg0.getProject() == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            WebCacheProjectListener projects = (WebCacheProjectListener)m_cache.m_eventDelegate.get(m_cache.m_server.getTypes().PROJECT);

            if ( projects != null )
            {
                projects.projectChanged(new NetMonitor.CommandProcessorPasswordEventEx().nwWCPrjctEvnt(( Project.WebCacheProject)arg0.getProject().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
            }
        }

        /**
         * Deletion removes the project's rights, then its cached views and project entry, then
         * forwards the event. Last, it drops the view listener keyed by this project.
         */
        public void projectDeleted(ProjectEvent arg0)
        {
            if ( arg0.getProject() == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            m_cache.removeSecurable(arg0.getProject());
            // remove(Project) removes each of the project's views that the logged-in user can
            // read, then the project entry, then the project's URL-keyed trace map.
            m_cache.remove(arg0.getProject());

            WebCacheProjectListener projects = (WebCacheProjectListener)m_cache.m_eventDelegate.get(m_cache.m_server.getTypes().PROJECT);

            if ( projects != null )
            {
                projects.projectDeleted(new NetMonitor.CommandProcessorPasswordEventEx().nwWCPrjctEvnt(( Project.WebCacheProject)arg0.getProject().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
            }

            // View listeners are keyed by Project inside the VIEW delegate map (see
            // addViewListener). The deleted project's entry is dropped so it can no longer receive
            // view events.
            Variant.TSHashMap views = (Variant.TSHashMap)m_cache.m_eventDelegate.get(m_cache.m_server.getTypes().VIEW);

            if ( views != null )
            {
                views.remove(arg0.getProject());
            }
        }

        /**
         * View listeners are found by the view's project inside the VIEW delegate map.
         */
        public void viewAdded(ViewEvent arg0)
        {
            if ( arg0.getView() == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            // Populates rights for the new view so findView can grant access right away.
            m_cache.populate(arg0.getView());

            Variant.TSHashMap projects = (Variant.TSHashMap)m_cache.m_eventDelegate.get(m_cache.m_server.getTypes().VIEW);

            if ( projects != null )
            {
                WebCacheViewListener listener = (WebCacheViewListener)projects.get(arg0.getView().getProject());

                if ( listener != null )
                {
                    listener.viewAdded(new NetMonitor.CommandProcessorPasswordEventEx().nwWCViewEvnt(( View.WebCacheView)arg0.getView().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * Forward only.
         */
        public void viewChanged(ViewEvent arg0)
        {
            if ( arg0.getView() == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            Variant.TSHashMap projects = (Variant.TSHashMap)m_cache.m_eventDelegate.get(m_cache.m_server.getTypes().VIEW);

            if ( projects != null )
            {
                WebCacheViewListener listener = (WebCacheViewListener)projects.get(arg0.getView().getProject());

                if ( listener != null )
                {
                    listener.viewChanged(new NetMonitor.CommandProcessorPasswordEventEx().nwWCViewEvnt(( View.WebCacheView)arg0.getView().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * After forwarding, the deleted view is removed from every nested delegate map. Member and
         * label listeners are keyed by View, so this unregisters them all.
         */
        public void viewDeleted(ViewEvent arg0)
        {
            if ( arg0.getView() == null || // cache is closed...
                 !m_cache.m_cacheOpen )
            {
                return;
            }

            m_cache.removeSecurable(arg0.getView());
            // remove(View) clears the view's members from the trace index, the rights manager and
            // every type map, then closes it.
            m_cache.remove(arg0.getView());

            Variant.TSHashMap projects = (Variant.TSHashMap)m_cache.m_eventDelegate.get(m_cache.m_server.getTypes().VIEW);

            if ( projects != null )
            {
                WebCacheViewListener listener = (WebCacheViewListener)projects.get(arg0.getView().getProject());

                if ( listener != null )
                {
                    listener.viewDeleted(new NetMonitor.CommandProcessorPasswordEventEx().nwWCViewEvnt(( View.WebCacheView)arg0.getView().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }

            // Values are either nested maps or listeners stored directly (PROJECT, USER, GROUP,
            // and the server key for type events). The instanceof test skips the listeners.
            Object[] typeToViews = m_cache.m_eventDelegate.values();

            for ( int i = 0; i < typeToViews.length; i++ )
            {
                if ( typeToViews[i] instanceof Variant.TSHashMap )
                {
                    ((Variant.TSHashMap)typeToViews[i]).remove(arg0.getView());
                }
            }
        }

        /**
         * Filter handlers test isOpen(), which also needs a non-null server, and also guard a null
         * event and a filter with no type.
         */
        public void filterAdded(FilterEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getFilter() == null ||
                 arg0.getFilter().getType() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            // The per-type map is shared: view-member listeners sit under View keys and the filter
            // listener under the string key "FILTER".
            Variant.TSHashMap classIDsToFilters = (Variant.TSHashMap)m_cache.m_eventDelegate.get(arg0.getFilter().getType());

            if ( classIDsToFilters != null )
            {
                WebCacheFilterListener listener = (WebCacheFilterListener)classIDsToFilters.get("FILTER");

                if ( listener != null )
                {
                    // A WebCacheFilter is built directly around the live filter instead of going
                    // through getProxy.
                    listener.filterAdded(new NetMonitor.CommandProcessorPasswordEventEx().nwWCFltrEvnt(new Filter.WebCacheFilter(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()), arg0.getFilter())));
                }
            }
        }

        /**
         * Same lookup as filterAdded; only the listener method differs.
         */
        public void filterChanged(FilterEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getFilter() == null ||
                 arg0.getFilter().getType() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            Variant.TSHashMap classIDsToFilters = (Variant.TSHashMap)m_cache.m_eventDelegate.get(arg0.getFilter().getType());

            if ( classIDsToFilters != null )
            {
                WebCacheFilterListener listener = (WebCacheFilterListener)classIDsToFilters.get("FILTER");

                if ( listener != null )
                {
                    listener.filterChanged(new NetMonitor.CommandProcessorPasswordEventEx().nwWCFltrEvnt(new Filter.WebCacheFilter(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()), arg0.getFilter())));
                }
            }
        }

        /**
         * Same lookup as filterAdded. Nothing in this cache is removed, since filters are reloaded
         * through cacheType.
         */
        public void filterDeleted(FilterEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getFilter() == null ||
                 arg0.getFilter().getType() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            Variant.TSHashMap classIDsToFilters = (Variant.TSHashMap)m_cache.m_eventDelegate.get(arg0.getFilter().getType());

            if ( classIDsToFilters != null )
            {
                WebCacheFilterListener listener = (WebCacheFilterListener)classIDsToFilters.get("FILTER");

                if ( listener != null )
                {
                    listener.filterDeleted(new NetMonitor.CommandProcessorPasswordEventEx().nwWCFltrEvnt(new Filter.WebCacheFilter(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()), arg0.getFilter())));
                }
            }
        }

        /**
         * Query handlers mirror the filter handlers and use the "QUERY" key in the same per-type
         * map.
         */
        public void queryAdded(QueryEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getQuery() == null ||
                 arg0.getQuery().getType() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            // Returns the same map that holds view and "FILTER" entries for this type.
            Variant.TSHashMap classIDsToQueries = (Variant.TSHashMap)m_cache.m_eventDelegate.get(arg0.getQuery().getType());

            if ( classIDsToQueries != null )
            {
                WebCacheQueryListener listener = (WebCacheQueryListener)classIDsToQueries.get("QUERY");

                if ( listener != null )
                {
                    listener.queryAdded(new NetMonitor.CommandProcessorPasswordEventEx().nwWCQryEvnt(new Query.WebCacheQuery(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()), arg0.getQuery())));
                }
            }
        }

        /**
         * Same lookup as queryAdded.
         */
        public void queryChanged(QueryEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getQuery() == null ||
                 arg0.getQuery().getType() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            Variant.TSHashMap classIDsToQueries = (Variant.TSHashMap)m_cache.m_eventDelegate.get(arg0.getQuery().getType());

            if ( classIDsToQueries != null )
            {
                WebCacheQueryListener listener = (WebCacheQueryListener)classIDsToQueries.get("QUERY");

                if ( listener != null )
                {
                    listener.queryChanged(new NetMonitor.CommandProcessorPasswordEventEx().nwWCQryEvnt(new Query.WebCacheQuery(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()), arg0.getQuery())));
                }
            }
        }

        /**
         * Same lookup as queryAdded; only forwarded.
         */
        public void queryDeleted(QueryEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getQuery() == null ||
                 arg0.getQuery().getType() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            Variant.TSHashMap classIDsToQueries = (Variant.TSHashMap)m_cache.m_eventDelegate.get(arg0.getQuery().getType());

            if ( classIDsToQueries != null )
            {
                WebCacheQueryListener listener = (WebCacheQueryListener)classIDsToQueries.get("QUERY");

                if ( listener != null )
                {
                    listener.queryDeleted(new NetMonitor.CommandProcessorPasswordEventEx().nwWCQryEvnt(new Query.WebCacheQuery(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()), arg0.getQuery())));
                }
            }
        }

        /**
         * The type listener is stored under the Server object itself (see addTypeListener), so one
         * listener serves every type.
         */
        public void typeChanged(TypeEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getType() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            WebCacheTypeListener listener = (WebCacheTypeListener)m_cache.m_eventDelegate.get(m_cache.getServer());

            if ( listener != null )
            {
                listener.typeChanged(new NetMonitor.CommandProcessorPasswordEventEx().nwWCTypEvnt(arg0.getType().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
            }
        }

        /**
         * Same as typeChanged except for the listener method called.
         */
        public void typeAdded(TypeEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getType() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            WebCacheTypeListener listener = (WebCacheTypeListener)m_cache.m_eventDelegate.get(m_cache.getServer());

            if ( listener != null )
            {
                listener.typeAdded(new NetMonitor.CommandProcessorPasswordEventEx().nwWCTypEvnt(arg0.getType().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
            }
        }

        /**
         * Any group change discards the rights manager's cached user-group data first, because
         * membership decides which ACEs apply to a user.
         */
        public void groupAdded(GroupEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getGroup() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            // Runs before forwarding, so a listener that checks rights sees the new membership.
            m_cache.m_accessRightsCache.discardUserGroups();

            WebCacheGroupListener listener = (WebCacheGroupListener)m_cache.m_eventDelegate.get(m_cache.getServer().getTypes().GROUP);

            if ( listener != null )
            {
                listener.groupAdded(new NetMonitor.CommandProcessorPasswordEventEx().nwWCGrpEvnt(( Group.WebCacheGroup)arg0.getGroup().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
            }
        }

        /**
         * Same as groupAdded: discard memberships, then forward.
         */
        public void groupChanged(GroupEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getGroup() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            m_cache.m_accessRightsCache.discardUserGroups();

            WebCacheGroupListener listener = (WebCacheGroupListener)m_cache.m_eventDelegate.get(m_cache.getServer().getTypes().GROUP);

            if ( listener != null )
            {
                listener.groupChanged(new NetMonitor.CommandProcessorPasswordEventEx().nwWCGrpEvnt(( Group.WebCacheGroup)arg0.getGroup().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
            }
        }

        /**
         * Same as groupAdded: discard memberships, then forward.
         */
        public void groupDeleted(GroupEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getGroup() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            m_cache.m_accessRightsCache.discardUserGroups();

            WebCacheGroupListener listener = (WebCacheGroupListener)m_cache.m_eventDelegate.get(m_cache.getServer().getTypes().GROUP);

            if ( listener != null )
            {
                listener.groupDeleted(new NetMonitor.CommandProcessorPasswordEventEx().nwWCGrpEvnt(( Group.WebCacheGroup)arg0.getGroup().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
            }
        }

        /**
         * User events discard the same user-group data as group events before forwarding.
         */
        public void userAdded(UserEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getUser() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            m_cache.m_accessRightsCache.discardUserGroups();

            WebCacheUserListener listener = (WebCacheUserListener)m_cache.m_eventDelegate.get(m_cache.getServer().getTypes().USER);

            if ( listener != null )
            {
                listener.userAdded(new NetMonitor.CommandProcessorPasswordEventEx().nwWCUsrEvnt(( User.WebCacheUser)arg0.getUser().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
            }
        }

        /**
         * Same as userAdded.
         */
        public void userChanged(UserEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getUser() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            m_cache.m_accessRightsCache.discardUserGroups();

            WebCacheUserListener listener = (WebCacheUserListener)m_cache.m_eventDelegate.get(m_cache.getServer().getTypes().USER);

            if ( listener != null )
            {
                listener.userChanged(new NetMonitor.CommandProcessorPasswordEventEx().nwWCUsrEvnt(( User.WebCacheUser)arg0.getUser().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
            }
        }

        /**
         * Same as userAdded.
         */
        public void userDeleted(UserEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getUser() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            m_cache.m_accessRightsCache.discardUserGroups();

            WebCacheUserListener listener = (WebCacheUserListener)m_cache.m_eventDelegate.get(m_cache.getServer().getTypes().USER);

            if ( listener != null )
            {
                listener.userDeleted(new NetMonitor.CommandProcessorPasswordEventEx().nwWCUsrEvnt(( User.WebCacheUser)arg0.getUser().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
            }
        }

        /**
         * Label listeners are keyed by the label's view inside the LABEL delegate map (see
         * addLabelListener).
         */
        public void labelAdded(LabelEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getLabel() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            Variant.TSHashMap labels = (Variant.TSHashMap)m_cache.m_eventDelegate.get(m_cache.getServer().getTypes().LABEL);

            if ( labels != null )
            {
                WebCacheLabelListener listener = (WebCacheLabelListener)labels.get(arg0.getLabel().getView());

                if ( listener != null )
                {
                    listener.labelAdded(new NetMonitor.CommandProcessorPasswordEventEx().nwWCLblEvnt(( Label.WebCacheLabel)arg0.getLabel().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * Same lookup as labelAdded.
         */
        public void labelChanged(LabelEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getLabel() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            Variant.TSHashMap labels = (Variant.TSHashMap)m_cache.m_eventDelegate.get(m_cache.getServer().getTypes().LABEL);

            if ( labels != null )
            {
                WebCacheLabelListener listener = (WebCacheLabelListener)labels.get(arg0.getLabel().getView());

                if ( listener != null )
                {
                    listener.labelChanged(new NetMonitor.CommandProcessorPasswordEventEx().nwWCLblEvnt(( Label.WebCacheLabel)arg0.getLabel().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }

        /**
         * Same lookup as labelAdded; only forwarded.
         */
        public void labelDeleted(LabelEvent arg0)
        {
            if ( arg0 == null || // cache is closed
                 arg0.getLabel() == null ||
                 !m_cache.isOpen() )
            {
                return;
            }

            Variant.TSHashMap labels = (Variant.TSHashMap)m_cache.m_eventDelegate.get(m_cache.getServer().getTypes().LABEL);

            if ( labels != null )
            {
                WebCacheLabelListener listener = (WebCacheLabelListener)labels.get(arg0.getLabel().getView());

                if ( listener != null )
                {
                    listener.labelDeleted(new NetMonitor.CommandProcessorPasswordEventEx().nwWCLblEvnt(( Label.WebCacheLabel)arg0.getLabel().getProxy(new ArtifactCacheManager.Context(m_cache.getManager().getGUID(), m_cache.getServer().getLoggedInUser().getID()))));
                }
            }
        }
    }

    /**
     * Entry point used for every member that is added, changed, removed or loaded. Members of
     * non-trace types return at once, and a trace is indexed under both its source and its target.
     */
    void registerTrace(ViewMember viewMember, boolean removing)
    {
        if ( viewMember.getType() instanceof com.cylavan.Trace.Type == false )
            return;

        Trace trace = (Trace)viewMember;
        // Source first, then target. The two calls are independent, so a trace with one external
        // end is still indexed under its other end.
        registerTrace(trace, trace.getSource(), removing);
        registerTrace(trace, trace.getTarget(), removing);
    }

    /**
     * Keeps m_traceManager in step for one endpoint of a trace. Links that are not CylaVan links,
     * and links into another repository, are skipped. An endpoint this cache holds is keyed by
     * Key, with the trace's own Key inside. An endpoint it does not hold is keyed by the link URL,
     * with the trace object as both key and value inside.
     */
    private void registerTrace(Trace trace, LinkValue value, boolean removing)
    {
        // A missing endpoint, or one that is not a CylaVan link, is not indexed.
        if ( value == null || !value.isCylaVanLink() )
            return;

        // Links into another repository are skipped, because their endpoints can never be found in
        // this cache.
        if ( !m_server.getRepositoryID().equals(value.getServer().getRepositoryID()) )
            return;

        // find resolves the link only when it is internal, its view and type are cached and the
        // member is not deleted. Only then is the Key form used.
        if ( find(value) != null )
        {
            Variant.TSHashMap viewMembers = (Variant.TSHashMap)m_traceManager.get(new Key(value));

            if ( viewMembers == null )
            {
                viewMembers = new Variant.TSHashMap();
                // The Key map is created on first use, and any URL-keyed map for the same endpoint
                // is dropped at the same time. From then on the endpoint is indexed by Key only.
                m_traceManager.put(new Key(value), viewMembers);
                m_traceManager.remove(value.getURL());
            }

            // Removal matches by Key(trace), so a different object for the same trace still
            // removes the entry.
            if ( removing )
                viewMembers.remove(new Key(trace));
            else
                viewMembers.put(new Key(trace), trace);
        }
        else
        {
            // Endpoints not held in this cache are indexed by their link URL string.
            // getTraces(User, Project) reads these by project URL.
            Variant.TSHashMap viewMembers = (Variant.TSHashMap)m_traceManager.get(value.getURL());

            if ( viewMembers == null )
            {
                viewMembers = new Variant.TSHashMap();
                m_traceManager.put(value.getURL(), viewMembers);
            }

            // The URL-keyed maps use the trace object as key, so removal relies on Trace equality
            // rather than Key.
            if ( removing )
                viewMembers.remove(trace);
            else
                viewMembers.put(trace, trace);
        }
    }

    /**
     * Returns a map used as a set of folders for selectBy's parent test. With no root, the set is
     * every folder of the view. When deep is false, it is the root alone. When deep is true, it is
     * the root's whole subtree, memoized in m_flattenedFolderTree.
     */
    private Variant.TSHashMap flattenFolderTree(View view, Folder folderTree, boolean deep)
    {
        if (folderTree == null)
        {
            Variant.TSHashMap results = new Variant.TSHashMap();
            // A null root means the whole view is in scope, so every folder is added without
            // consulting the memo.
            Object[] result = view.getViewMembersEx(m_server.getTypes().FOLDER);

            for ( int i = 0; i < result.length; i++ )
            {
                results.put(result[i], result[i]);
            }

            return results;
        }
        else if (deep == false)
        {
            Variant.TSHashMap results = new Variant.TSHashMap();
            results.put(folderTree, folderTree);
            return results;
        }
        
        // The memo is keyed by the root folder object and emptied at the end of every refresh and
        // in close, so a subtree is flattened at most once between refreshes.
        Variant.TSHashMap results = (Variant.TSHashMap)m_flattenedFolderTree.get(folderTree);

        if (results == null)
        {
            Vector folderMembers = new Vector();
            // Fills folderMembers with the subtree through the marshaler's helper; the elements
            // are then copied into a set-like map.
            Folder.FolderTreeEvent_Marshaler.flattenFolderTree(folderTree, folderMembers, -1);
            results = new Variant.TSHashMap();
            Object[] objects = folderMembers.toArray();
    
            for ( int i = 0; i < objects.length; i++ )
            {
                results.put(objects[i], objects[i]);
            }

            m_flattenedFolderTree.put(folderTree, results);
        }

        return results;
    }

    /**
     * Evaluates a query over one type's members in a view and memoizes the result by every input.
     * Members are kept when they pass the query and are either not Items, have no parent folder,
     * or have a parent in the flattened root tree. Results are sorted by groups when given.
     */
    private ViewMember[] selectBy(View view, ViewMember.Type viewMemberType, Query query, User user, Filter.Grouping[] groups, Folder root, boolean deep)
    {
        // The user is dropped unless the query evaluates in user context. Such results are then
        // cached under a null user and shared across users. For example, a null query always
        // yields a null user and a null context.
        if (query == null ||
            user == null ||
            query.isEvaluatedInUserContext(user.getType().getClassID()) == false)
            user = null;

        Query.Context context = null;

        if ( user != null )
            context = new Query.Context(user);

        // The memo key combines type, view, query, the possibly nulled user, groupings, root and
        // deep, so any difference in these forces a fresh evaluation.
        ViewMemberListManager.QueryCache queryCache = new ViewMemberListManager.QueryCache(viewMemberType, view, query == null ? null : query, user, groups, root, deep);
        Vector memberVector = (Vector)m_evaluatedQueries.get(queryCache);

        // A cache hit returns a new array built from the stored Vector, so callers cannot alter
        // the stored result.
        if ( memberVector != null )
            return (ViewMember[])memberVector.toArray(new ViewMember[memberVector.size()]);

        Variant.TSHashMap rootTree = flattenFolderTree(view, root, deep);
        ViewMemberListManager.ViewMemberList result = new ViewMemberListManager.ViewMemberList();
        Object[] viewMembers = view.getViewMembersEx(viewMemberType);

        for ( int j = 0; j < viewMembers.length; j++ )
        {
            ViewMember member = (ViewMember)viewMembers[j];

            // Example: an Item whose parent folder F2 lies under root F1. With deep false the tree
            // is {F1} and the Item is dropped; with deep true the tree holds F2 and the Item is
            // kept. Non-Item members skip the folder test.
            if ( (query == null || query.evaluate(context, member)) &&
                 (member.getType() instanceof com.cylavan.Item.Type == false ||
                  member.getParentFolder() == null ||
                  (rootTree.size() > 0 && rootTree.containsKey(member.getParentFolder())) )
                )
                result.addItem(member);
        }
        // Sorting happens before memoizing, so cached results keep the group order.
        if (groups != null && groups.length > 0)
        {
            ViewMemberListManager.ViewMemberListSortCollection col = new ViewMemberListManager.ViewMemberListSortCollection(result);
            col.sort(groups);
        }

        memberVector = new Vector();
        ViewMember[] members = result.toArray();
        
        for (int i=0; i < members.length; i++)
            memberVector.add(members[i]);

        // Stored until the next refresh or close clears m_evaluatedQueries.
        m_evaluatedQueries.put(queryCache, memberVector);

        return (ViewMember[])memberVector.toArray(new ViewMember[memberVector.size()]);
    }

    /**
     * Shared one-permission collection used for every read check on projects, views, filters,
     * queries, members and traces.
     */
    private static final PermissionCollection forRead = new PermissionCollection(Permission.GENERIC_SEE_OBJECT);
    /**
     * Checked by canSeeLinks, but only on servers that report release 13 features.
     */
    private static final PermissionCollection forLinkRead = new PermissionCollection(Permission.ITEM_SEE_LINKS);
    /**
     * Set true at construction and false at the start of close. Listener handlers test it so
     * events arriving during or after close are ignored.
     */
    private boolean m_cacheOpen;
    /**
     * The single ArtifactListener registered with the server, projects, views and types. close
     * unregisters it from the server and sets it to null.
     */
    private ArtifactListener m_updater;
    /**
     * Trace index. Keys are Key objects for cached endpoints and URL strings for other endpoints.
     * Values are maps of traces, keyed by Key(trace) or by the trace object to match.
     */
    private Variant.TSHashMap m_traceManager;
    /**
     * When set, this cache is a baseline limited to one view. find searches only it, findView and
     * isViewCached reject other view IDs, and refresh does nothing.
     */
    View m_rolledBackView;
    private ArtifactCacheManager m_cacheManager;
    /**
     * Touched by most lookups; exposed through getLastUsedAt.
     */
    private DateTime m_lastUsed;
    /**
     * Keyed by Integer view ID; set on view lookups, member lookups and trace reads.
     */
    private Variant.TSHashMap m_viewLastUsed;

    // for each TYPE, defines the object (like listener) that should
    // receive the event, keyed by the object responsible for the dispatch
    private Variant.TSHashMap m_eventDelegate;
    /**
     * Deleted users are stored under Integer IDs and deleted groups under "Group" plus the ID, so
     * a user 7 and a group 7 do not clash.
     */
    private Variant.TSHashMap m_deletedPrincipals;
    
    /**
     * Memo for selectBy, keyed by ViewMemberListManager.QueryCache. It is cleared by refresh and
     * close, so results never outlive a refresh.
     */
    private transient Variant.TSHashMap m_evaluatedQueries;
    /**
     * Memo for flattenFolderTree keyed by root folder; cleared with m_evaluatedQueries.
     */
    private transient Variant.TSHashMap m_flattenedFolderTree;
    /**
     * Kept from the ServerInfo so the constructor can hand it to JobRunner.register.
     */
    String m_password;

    /**
     * Construction logs on and verifies the login's server rights before any state is built, so a
     * login without rights throws with the connection already closed. Non-client caches also keep
     * the connection alive, do a full refresh and register with JobRunner. Every cache then
     * populates project rights and loads type properties.
     */
    ArtifactCache(ServerInfo serverInfo, ArtifactCacheManager manager, boolean client)
    {
        if ( serverInfo == null )
            Assert.nullArgument("ServerInfo");

        // Sets a static flag on ACE, which affects every cache in the process, not only this one.
        ACE.gUseACENames = false;

        Server server = new Server(serverInfo.getHost(), serverInfo.getPort());
            
        server.logOn(serverInfo.getUserName(), serverInfo.getPassword());
        // Throws after disconnecting if the login lacks any of the three server rights.
        validateLoginUser(server);

        // Enabling MPX is attempted only when available and not yet on. Any failure is swallowed,
        // so the cache still opens without it.
        if ( server.isMPXAvailable() && !server.isMPXEnabled() )
        {
            try
            {
                server.enableMPX();
            }
            catch (Throwable t)
            {
            }
        }

        // Client caches skip keep-alive, and below they also skip the initial refresh and
        // JobRunner registration.
        if ( !client && server.hasInactivityTimeout() )
        {
            server.setKeepAlive(true);
        }

        // Assigned before the maps and the listener are built, because AccessRightsManager and the
        // listener registrations below use it.
        m_server = server;

        m_cachedProjects = new Variant.TSArray();
        m_cachedViews = new Variant.TSArray();
        m_eventDelegate = new Variant.TSHashMap();
        m_typeCache = new Variant.TSHashMap();
        m_deletedPrincipals = new Variant.TSHashMap();
        m_accessRightsCache = new AccessRightsManager(m_server);
        m_updater = new ArtifactListener(this);

        // Only server-wide listeners are added here. Project, view, type and member listeners are
        // added as those objects are cached.
        m_server.addProjectListener(m_updater);
        m_server.addUserListener(m_updater);
        m_server.addGroupListener(m_updater);
        m_server.addTypeListener(m_updater);

        m_traceManager = new Variant.TSHashMap();
        m_viewLastUsed = new Variant.TSHashMap();
        m_cacheManager = manager;
        m_lastUsed = DateTime.now();
        m_cacheOpen = true;
        m_evaluatedQueries = new Variant.TSHashMap();
        m_flattenedFolderTree = new Variant.TSHashMap();
        m_password = serverInfo.getPassword();

        if ( !client )
        {
            // refresh(null) takes the full path: types, principals, projects and every cached
            // view.
            refresh(null);
            JobRunner.register(this, m_password);
        }

        // Rights for all projects are populated even for client caches, so getProjects and
        // findProject can check access at once.
        m_accessRightsCache.populateAll(m_server.getProjects());

        // make sure each Type object holds its properties
        Type[] types = (Type[])m_server.getTypes().toArray(new Type[0]);
        
        // Calls ensureProperties on every type up front, so later member loading can use
        // type.getProperties().
        for ( int i = 0; i < types.length; i++ )
        {
            types[i].ensureProperties();
        }
    }

    /**
     * One filter listener per type under the key "FILTER"; a second registration replaces the
     * first.
     */
    void addFilterListener(Type classID, WebCacheFilterListener listener)
    {
        Variant.TSHashMap classIDsToFilters = getDelegate(classID);
        classIDsToFilters.put("FILTER", listener);
    }

    void addQueryListener(Type classID, WebCacheQueryListener listener)
    {
        Variant.TSHashMap classIDsToQueries = getDelegate(classID);
        classIDsToQueries.put("QUERY", listener);
    }

    /**
     * One listener per type and view; a second registration for the same pair replaces the first.
     */
    void addViewMemberListener(Type classID, View view, WebCacheViewMemberListener listener)
    {
        Variant.TSHashMap classIDsToViews = getDelegate(classID);
        classIDsToViews.put(view, listener);
    }

    /**
     * One label listener per view.
     */
    void addLabelListener(View view, WebCacheLabelListener listener)
    {
        Variant.TSHashMap labelsToViews = getDelegate(m_server.getTypes().LABEL);
        labelsToViews.put(view, listener);
    }

    /**
     * Stored directly, not in a nested map, so only one project listener exists; a new one
     * replaces it.
     */
    void addProjectListener(WebCacheProjectListener listener)
    {
        m_eventDelegate.put(m_server.getTypes().PROJECT, listener);
    }

    void addUserListener(WebCacheUserListener listener)
    {
        m_eventDelegate.put(m_server.getTypes().USER, listener);
    }

    void addGroupListener(WebCacheGroupListener listener)
    {
        m_eventDelegate.put(m_server.getTypes().GROUP, listener);
    }

    /**
     * Keyed by the Server object itself rather than a type, so type events need no type lookup.
     */
    void addTypeListener(WebCacheTypeListener listener)
    {
        m_eventDelegate.put(m_server, listener);
    }

    /**
     * One view listener per project, found by the view's project when view events arrive.
     */
    void addViewListener(Project key, WebCacheViewListener listener)
    {
        Variant.TSHashMap projectsToViews = getDelegate(m_server.getTypes().VIEW);
        projectsToViews.put(key, listener);
    }

    /**
     * Creates the nested map on first use. It must not be called for keys whose value is a
     * listener stored directly (PROJECT, USER, GROUP, the server), because the cast would fail.
     */
    private Variant.TSHashMap getDelegate(Type classID)
    {
        Variant.TSHashMap delegate = (Variant.TSHashMap)m_eventDelegate.get(classID);

        if ( delegate == null )
        {
            delegate = new Variant.TSHashMap();
            m_eventDelegate.put(classID, delegate);
        }

        return delegate;
    }

    /**
     * Returns null for a live cache. For a baseline it returns a context of repository GUID,
     * baseline view ID and the view configuration's stored value as dateTime.
     */
    ArtifactCacheManager.Context getContext()
    {
        if ( m_rolledBackView == null )
            return null;

        ViewConfiguration config = m_rolledBackView.getConfiguration();

        ArtifactCacheManager.Context context = new ArtifactCacheManager.Context();
        context.guid = getServer().getRepositoryID().getCanonicalFormat();
        context.viewID = m_rolledBackView.getID();
        context.dateTime = config.m_value;
        return context;
    }

    /**
     * Requires replication, component administration and system-policy rights together.
     */
    static void validateLoginUser(Server server)
    {
        ServerAdministration admin = server.getAdministration();
        PermissionCollection permissions = new PermissionCollection();
        permissions.add(Permission.SERVER_REPLICATION_RIGHTS, false);
        permissions.add(Permission.SERVER_ADMINISTER_COMPONENT_RIGHTS, false);
        permissions.add(Permission.SERVER_VIEW_SYSTEM_POLICY, false);

        if ( !admin.hasPermissions(permissions) )
        {
            // Disconnects before throwing so a rejected login does not keep its connection.
            server.disconnect();
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("USER_DOES_NOT_HAVE_ACCESS_RIGHTS", Res.getString("USER_DOES_NOT_HAVE_ACCESS_RIGHTS"));
        }
    }

    /**
     * Synchronized and idempotent: a second call returns at once. Logged-on users are read while
     * the server is still usable, then the cache is marked closed and each resource is released.
     * Failures in closing views, logging off users or unhooking listeners are swallowed so the
     * teardown always finishes.
     */
    synchronized void close()
    {
        if ( !m_cacheOpen )
            return;

        // Captured before m_rolledBackView is cleared, since several later steps depend on it.
        boolean isLiveCache = m_rolledBackView == null;
        User.WebCacheUser[] users = null;

        if ( isLiveCache )
        {
            ArtifactCacheManager.Context context = new ArtifactCacheManager.Context(m_cacheManager.getGUID(), m_server.getLoggedInUser().getID());
            // Read before m_cacheOpen is cleared, because the context needs the live server and
            // logged-in user.
            users = context.getServer().getAllLoggedOnUsers();
        }

        // Cleared early so listener callbacks that arrive during teardown return without touching
        // maps being cleared.
        m_cacheOpen = false;

        m_traceManager.clear();

        if ( m_rolledBackView != null )
        {
            remove(m_rolledBackView);
        }

        m_rolledBackView = null;

        // Cached views are keyed by Integer ID; each is closed on its own so one failure does not
        // stop the rest.
        Variant.TSHashMap views = (Variant.TSHashMap)m_typeCache.get("View");

        if ( views != null )
        {
            Object[] closeMe = views.values();

            for ( int i = 0; i < closeMe.length; i++ )
            {
                try
                {
                    ((View)closeMe[i]).close();
                }
                catch (Throwable t)
                {
                    // don't let this fail
                }
            }
        }

        if (isLiveCache)
        {
            // Each logged-on user is logged off through JobRunner; a failure for one user is
            // caught so the others are still processed.
            for (int i = 0; i < users.length; i++)
            {
                try
                {
                    JobRunner.logoff((User)users[i].m_liveObject, m_cacheManager);
                }
                catch (Throwable t)
                {
                    // catch throwables so users don't
                    // prevent the entire logoff process
                }
            }
        }

        // Holds the server's lock while it is unhooked and disconnected.
        synchronized (m_server)
        {
            try
            {
                if ( isLiveCache )
                {
                    ArtifactCacheManager.Context context = new ArtifactCacheManager.Context(m_cacheManager.getGUID(), m_server.getLoggedInUser().getID());
                    // Only a live cache was registered with JobRunner, so only it unregisters.
                    JobRunner.unregister(m_server.getRepositoryID(), ArtifactCacheManager.getTipKey(context));
                }
    
                m_server.removeProjectListener(m_updater);
                m_server.removeUserListener(m_updater);
                m_server.removeGroupListener(m_updater);
                m_server.removeTypeListener(m_updater);
                m_server.disconnect();
            }
            catch(Throwable t)
            {
                // not too much we can do, since we're closing the cache
                // besides we have to finish this method
            }
    
            // After m_server is null, isOpen returns false even if m_cacheOpen were set again.
            m_updater = null;
            m_server = null;
    
            m_typeCache.clear();
            m_deletedPrincipals.clear();
            m_eventDelegate.clear();
            m_evaluatedQueries.clear();
            m_flattenedFolderTree.clear();
            m_accessRightsCache = null;
        }
    }

    public DateTime getLastUsedAt()
    {
        return m_lastUsed;
    }

    /**
     * Returns VALUE_NOT_SET both for a null view and for a view never looked up.
     */
    public DateTime getLastUsedAt(View.WebCacheView view)
    {
        if ( view == null )
            return DateTime.VALUE_NOT_SET;

        // Looked up by Integer view ID, matching how findView and the member lookups record it.
        DateTime result = (DateTime)m_viewLastUsed.get(new Integer(view.getID()));

        if ( result == null )
            return DateTime.VALUE_NOT_SET;

        return result;
    }

    public boolean isBaseline()
    {
        return m_rolledBackView != null;
    }

    /**
     * Null for a live cache; otherwise the baseline view's configuration time.
     */
    public DateTime getBaselineTime()
    {
        return isBaseline() ? m_rolledBackView.getConfigurationTime() : null;
    }

    /**
     * Both the open flag and a live server are required; close clears both.
     */
    public boolean isOpen()
    {
        return m_cacheOpen && m_server != null;
    }

    /**
     * Reloads users and groups only when the server says a refresh is due. The getters whose
     * results are discarded are called for their effect on the user and group objects, so later
     * rights checks and lookups find the values already read.
     */
    private void cachePrincipals()
    {
        if ( !isOpen() )
            return;

        // True when no user or account refresh is needed; release 12 servers report accounts,
        // older ones users. With no admin refresh required and this true, the method returns
        // without work.
        boolean refreshUsers = !m_server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() ? !m_server.isRefreshUsersRequired() : !m_server.isRefreshAccountsRequired();

        if ( !m_server.getAdministration().isRefreshRequired() && refreshUsers )
            return;

        m_server.getAdministration().refresh();

        m_server.refreshAccounts();

        User[] users = m_server.getAdministration().getUsers();
        Group[] groups = m_server.getAdministration().getGroups();

        if ( m_server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() )
        {
            // Release 12 servers load all memberships in one call; older ones get group IDs per
            // user below.
            m_server.getAdministration().populateGroupMembershipForAllUsers();
        }

        for ( int i = 0; i < users.length; i++ )
        {
            users[i].getLogOnName();
            users[i].getGroups();

            if ( !m_server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() )
            {
                users[i].getGroupIDs();
            }

            // read the user's picture content
            if ( m_server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() )
            {
                // A user's picture is bound to this server and read into bytes, so it can be
                // served from the cache.
                Content picture = users[i].getPicture();

                if ( picture != null )
                {
                    picture.setServer(m_server);
                    picture.toBytes();
                }
            }
        }

        // Loads member user IDs for every group in one call before the per-group loop.
        Group.fetchAllMemberUserIDs(m_server.getAdministration());

        for ( int i = 0; i < groups.length; i++ )
        {
            groups[i].getDescription();
            groups[i].getSubGroups();
            groups[i].getUsers();

            Group parent = groups[i].getParent();

            // Attaches each group to its parent's group list.
            if ( parent != null )
                parent.addGroupAccount(groups[i]);
        }
    }

    /**
     * Refreshes a type's filters and queries, populates rights for each, and hooks the shared
     * listener so filter and query events reach this cache. refresh calls it again whenever the
     * type reports a refresh is due.
     */
    private void cacheType(ViewMember.Type type)
    {
        if ( !isOpen() )
            return;

        if ( type == null )
            Assert.nullArgument("Type");

        // Must run before getFilters and getQueries so the rights below are built from current
        // definitions.
        type.refreshFiltersAndQueries();

        Variant.TSHashMap filterHash = new Variant.TSHashMap();
        Variant.TSHashMap queryHash = new Variant.TSHashMap();

        Vector secureables = new Vector();
        Filter[] filters = type.getFilters();

        for ( int i = 0; i < filters.length; i++ )
        {
            secureables.add(filters[i]);
            filterHash.put(Variant.toInteger(filters[i].getID()), filters[i]);
        }

        Query[] queries = type.getQueries();

        for ( int i = 0; i < queries.length; i++ )
        {
            secureables.add(queries[i]);
            queryHash.put(Variant.toInteger(queries[i].getID()), queries[i]);
        }

        // Filters and queries go into one populateAll call.
        m_accessRightsCache.populateAll((ISecurable[])secureables.toArray(new ISecurable[secureables.size()]));

        type.addFilterQueryListener(m_updater);
    }

    /**
     * Caches a project once, keyed by ID: refresh, rights, views, then a view listener. The ID
     * entry is made last, so if a step throws, the next call tries again.
     */
    void cacheProject(Project p)
    {
        if ( p == null )
            Assert.nullArgument("Project");

        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get("Project");

        // Returns early if the ID is already present, so repeated cacheView calls for views of one
        // project cost one map lookup.
        if ( types != null && types.containsKey(Variant.toInteger(p.getID())) )
            return;

        if ( types == null )
        {
            types = new Variant.TSHashMap();
            m_typeCache.put("Project", types);
        }

        Variant.TSHashMap cache = (Variant.TSHashMap)m_typeCache.get("Project");

        p.refresh();
        m_accessRightsCache.populateAll(new ISecurable[] { p });

        if ( p.isRefreshViewsRequired() )
            p.refreshViews();

        // Hooks the shared listener so view events for this project reach ArtifactListener.
        p.addViewListener(m_updater);

        View[] views = p.getViews();

        for ( int i = 0; i < views.length; i++ )
        {
            try
            {
                // One view's refresh failure does not stop caching of the project or its other
                // views.
                views[i].refresh(); // don't let this fail
            }
            catch (Throwable t)
            {
            }
        }

        // Rights for all the project's views are populated after their refresh.
        m_accessRightsCache.populateAll(views);

        m_cachedProjects.put(p);

        cache.put(Variant.toInteger(p.getID()), p);
    }

    Server getServer()
    {
        return m_server;
    }

    public ArtifactCacheManager getManager()
    {
        return m_cacheManager;
    }

    /**
     * Looks in the server's administration first, then among deleted users, so owners of old data
     * still resolve.
     */
    User findUser(int userID)
    {
        if ( !isOpen() )
            return null;

        m_lastUsed = DateTime.now();

        User user = m_server.getAdministration().findUser(userID);

        if ( user != null )
            return user;

        return findDeletedUser(m_server, userID);
    }

    /**
     * On a key not yet seen, fetches the whole deleted-user list and stores every entry. An ID
     * that is not a deleted user stays absent, so each later lookup of it fetches the list again.
     */
    private User findDeletedUser(Server server, int userID)
    {
        Integer key = new Integer(userID);

        if ( !m_deletedPrincipals.containsKey(key) )
        {
            User[] users = JobRunner.getDeletedUsers(server);

            for ( int i = 0; i < users.length; i++ )
            {
                m_deletedPrincipals.put(Variant.toInteger(users[i].getID()), users[i]);
            }
        }

        return (User)m_deletedPrincipals.get(key);
    }

    /**
     * Same scheme as findDeletedUser with string keys, for example group 7 is stored as "Group7".
     */
    private Group findDeletedGroup(Server server, int groupID)
    {
        String key = "Group" + groupID;

        if ( !m_deletedPrincipals.containsKey(key) )
        {
            Group[] groups = JobRunner.getDeletedGroups(server);

            for ( int i = 0; i < groups.length; i++ )
            {
                m_deletedPrincipals.put("Group" + groups[i].getID(), groups[i]);
            }
        }

        return (Group)m_deletedPrincipals.get(key);
    }

    /**
     * Administration first, then deleted groups, as in findUser.
     */
    Group findGroup(int groupID)
    {
        if ( !isOpen() )
            return null;

        m_lastUsed = DateTime.now();

        Group group = m_server.getAdministration().findGroup(groupID);

        if ( group != null )
            return group;

        return findDeletedGroup(m_server, groupID);
    }

    /**
     * Returns the administration's list as is, with no per-user rights filtering.
     */
    User[] getUsers()
    {
        if ( !isOpen() )
            return new User[0];

        m_lastUsed = DateTime.now();

        return m_server.getAdministration()._getUsers();
    }

    Group[] getGroups()
    {
        if ( !isOpen() )
            return new Group[0];

        m_lastUsed = DateTime.now();

        return m_server.getAdministration()._getGroups();
    }

    /**
     * Only projects already in the type cache are considered, and each must pass the read check
     * for this user.
     */
    Project[] getProjects(User user)
    {
        if ( user == null )
            Assert.nullArgument("User");

        if ( !isOpen() )
            return new Project[0];

        m_lastUsed = DateTime.now();
        // The access time is recorded for the user even when no project is returned.
        m_cacheManager.setLastAccessTime(user.getID());

        Project[] projects = new Project[0];
        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get("Project");

        if ( types != null )
            projects = (Project[])types.values(new Project[0]);

        Vector permitted = new Vector();

        for ( int i = 0; i < projects.length; i++ )
        {
            if ( canAccessForReading(user, projects[i]) )
            {
                permitted.add(projects[i]);
            }
        }

        return (Project[])permitted.toArray(new Project[permitted.size()]);
    }

    View[] getViews(User user, Project project)
    {
        return getViews(user, project, true);
    }

    /**
     * Views of one project that the user may read. With needsProxy, a project from another Server
     * instance is first swapped for this server's copy. Matching is by project ID, so the swap
     * does not change which views match.
     */
    private View[] getViews(User user, Project project, boolean needsProxy)
    {
        if ( project == null )
            return new View[0];

        if ( needsProxy )
        {
            if ( project.getServer() != m_server )
                project = m_server.findProject(project.getID());
        }
    
        View[] all = getViews(user, false);
        Vector permitted = new Vector();

        for ( int i = 0; i < all.length; i++ )
        {
            if ( project.getID() == all[i].getProject().getID() )
            {
                permitted.add(all[i]);
            }
        }

        return (View[])permitted.toArray(new View[permitted.size()]);
    }

    View[] getViews(User user)
    {
        return getViews(user, true);
    }

    /**
     * Every cached view the user can read. A view needs both container rights on its parent and
     * read rights on itself.
     */
    private View[] getViews(User user, boolean improveSpeed)
    {
        if ( user == null )
            Assert.nullArgument("User");

        if ( !isOpen() )
            return new View[0];

        m_lastUsed = DateTime.now();
        m_cacheManager.setLastAccessTime(user.getID());

        View[] views = new View[0];
        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get("View");

        if ( types != null )
            views  = (View[])types.values(new View[0]);

        Vector permitted = new Vector();

        for ( int i = 0; i < views.length; i++ )
        {
            if ( hasContainerRights(user, views[i], forRead, false) &&
                 hasRights(user, views[i], forRead, false) )
            {
                permitted.add(views[i]);
            }
        }

        return (View[])permitted.toArray(new View[permitted.size()]);
    }

    /**
     * Resolves a view for a proxy user and returns a proxy with a copied context. A baseline cache
     * returns null for any other view ID.
     */
    public View.WebCacheView findView(User.WebCacheUser user, int viewID)
    {
        if ( user == null )
            Assert.nullArgument("User");

        if ( m_rolledBackView != null )
        {
            if ( m_rolledBackView.getID() != viewID )
                return null;
        }

        View view = findView((User)user.m_liveObject, viewID);

        if ( view == null )
            return null;

        // Copies the context so setting the view ID and time does not change the user's own
        // context.
        ArtifactCacheManager.Context context = user.getContext().copy();
        context.viewID = view.getID();

        // Baseline proxies carry the baseline time, so reads through them see the historical
        // configuration.
        if ( m_rolledBackView != null )
            context.dateTime = getBaselineTime().toOATime();

        return (View.WebCacheView)view.getProxy(context);
    }

    /**
     * In a baseline cache only the baseline view counts as cached; otherwise the view must be in
     * the "View" map.
     */
    public boolean isCached(View.WebCacheView view)
    {
        if ( view == null || !isOpen() )
            return false;

        if ( m_rolledBackView != null )
            return m_rolledBackView.getID() == view.getID();

        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get("View");

        if ( types != null )
        {
            View v = (View)types.get(new Integer(view.getID()));

            if ( v != null )
                return true;
        }

        return false;
    }

    /**
     * True only when the view is cached and the type's map holds the live view, that is, that
     * type's members were loaded for it.
     */
    public boolean isCached(View.WebCacheView view, ViewMember.Type.WebCacheViewMemberType type)
    {
        if ( type == null )
            return false;

        if ( !isCached(view) )
            return false;

        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get(type.getName());

        if ( types != null && types.containsKey(view.m_liveObject) )
            return true;

        return false;
    }

    /**
     * Cached view by ID, or null when closed, not cached or not readable.
     */
    View findView(User user, int viewID)
    {
        if ( !isOpen() )
            return null;

        if ( user == null )
            Assert.nullArgument("User");

        m_lastUsed = DateTime.now();
        m_cacheManager.setLastAccessTime(user.getID());

        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get("View");

        if ( types != null )
        {
            View view = (View)types.get(new Integer(viewID));

            if ( view != null )
            {
                // The last-used time is recorded before the rights check, so it changes even when
                // the user is refused.
                m_viewLastUsed.put(Variant.toInteger(viewID), DateTime.now());
            }

            if ( view != null &&
                 hasContainerRights(user, view, forRead, false) &&
                 hasRights(user, view, forRead, false) )
            {
                return view;
            }
        }

        return null;
    }

    /**
     * Cached project by ID, or null when closed, not cached or not readable.
     */
    Project findProject(User user, int projectID)
    {
        if ( !isOpen() )
            return null;

        if ( user == null )
            Assert.nullArgument("User");

        m_lastUsed = DateTime.now();
        m_cacheManager.setLastAccessTime(user.getID());

        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get("Project");

        if ( types != null )
        {
            Project project = (Project)types.get(new Integer(projectID));

            if ( project != null && canAccessForReading(user, project) )
                return project;
        }

        return null;
    }

    /**
     * Returns a read-only collection of the member types loaded for a view the user can read. A
     * null or unreadable view yields an empty read-only collection.
     */
    TypeCollection getTypes(User user, View view)
    {
        if ( view == null )
        {
            TypeCollection emptyCollection = new TypeCollection((Type)null);
            emptyCollection.setReadOnly(true);
            return emptyCollection;
        }

        View permitted = findView(user, view.getID());

        if ( permitted == null )
        {
            TypeCollection emptyCollection = new TypeCollection((Type)null);
            emptyCollection.setReadOnly(true);
            return emptyCollection;
        }

        Vector allowedTypes = new Vector();
        Type[] types = (Type[])m_server.getTypes().toArray(new Type[0]);

        for ( int i = 0; i < types.length; i++ )
        {
            if ( types[i] instanceof ViewMember.Type )
            {
                Variant.TSHashMap viewsToTypes = (Variant.TSHashMap)m_typeCache.get(types[i].getName());

                // A type counts only when its map holds the permitted view object, the same marker
                // cacheViewMembers writes.
                if ( viewsToTypes != null && viewsToTypes.containsKey(permitted) )
                    allowedTypes.add(types[i]);
            }
        }

        ViewMember.Type[] permittedTypes = (ViewMember.Type[])allowedTypes.toArray(new ViewMember.Type[0]);
        TypeCollection collection = new TypeCollection(permittedTypes);
        collection.setReadOnly(true);
        return collection;
    }

    /**
     * The baseline view is set before caching, so cacheView and all later calls treat this
     * instance as historical.
     */
    void cacheRolledBackView(View view)
    {
        m_rolledBackView = view;
        cacheView(m_rolledBackView);
    }

    /**
     * Caches a view once, keyed by ID. Its project, labels, a label listener and rights for the
     * view and its promotion states are loaded. The ID entry is made before those steps run.
     */
    private void cacheView(View view)
    {
        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get("View");

        if ( types != null && types.containsKey(Variant.toInteger(view.getID())) )
            return;

        if ( types == null )
        {
            types = new Variant.TSHashMap();
            m_typeCache.put("View", types);
        }

        Variant.TSHashMap cache = (Variant.TSHashMap)m_typeCache.get("View");

        cache.put(Variant.toInteger(view.getID()), view);
        // The project is cached too, so getProjects and findProject can resolve the view's parent.
        cacheProject(view.getProject());
        view.refresh();

        view.refreshLabels();
        view.refreshActiveLabels();
        view.addLabelListener(m_updater);
        m_accessRightsCache.populate(view);
        m_accessRightsCache.populateAll(view.getPromotionModel().getPromotionStates());
        m_cachedViews.put(view);
    }

    /**
     * Loads a view's folder tree once, marks the view in the "Folder" map, then re-registers
     * traces from views listed under "Trace". Endpoints among these folders can now be found, so
     * those traces move from URL keys to Key keys.
     */
    private void cacheFolders(View view)
    {
        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get("Folder");

        // The marker is written only after loading finishes, so a failed load is retried next
        // time.
        if ( types != null && types.containsKey(view) )
            return;

        if ( types == null )
        {
            types = new Variant.TSHashMap();
            m_typeCache.put("Folder", types);
        }

        Folder.Type folderClassID = m_server.getTypes().FOLDER;

        // The folder type's filters and queries, then the view itself, are cached before the tree
        // is populated.
        cacheType(folderClassID);
        cacheView(view);

        view.getRootFolder().populate(folderClassID, folderClassID.getProperties(), -1);
        refreshContentProperties(view, folderClassID);

        // Hooks the shared listener so folder add, move, change and remove events reach
        // ArtifactListener.
        view.addFolderUpdateListener(m_updater);
        Object[] folders = view.getViewMembersEx(folderClassID);
        Folder[] securableFolders = new Folder[folders.length];

        for ( int i = 0; i < folders.length; i++ )
        {
            securableFolders[i] = (Folder)folders[i];
        }

        m_accessRightsCache.populateAll(securableFolders);

        Variant.TSHashMap cache = (Variant.TSHashMap)m_typeCache.get("Folder");
        cache.put(view, view);

        // Keys under "Trace" are the views whose traces were loaded.
        Variant.TSHashMap traceScopes = (Variant.TSHashMap)m_typeCache.get("Trace");

        if ( traceScopes != null )
        {
            View[] traceScopeViews = (View[])traceScopes.keys(new View[0]);

            for ( int i = 0; i < traceScopeViews.length; i++ )
            {
                Trace.Type traceType = traceScopeViews[i].getServer().getTypes().TRACE;
                Object[] traces = traceScopeViews[i].getViewMembersEx(traceType);

                for ( int j = 0; j < traces.length; j++ )
                {
                    registerTrace((Trace)traces[j], false);
                }
            }
        }
    }

    /**
     * Loads one item type for a view. Folder types go to cacheFolders. Other items need the view's
     * folders first, because selectBy keeps an item only if its parent folder is in the flattened
     * tree.
     */
    void cacheItems(View view, Item.Type classID)
    {
        if ( classID == null )
            return;

        if ( classID instanceof Folder.Type )
        {
            cacheFolders(view);
            return;
        }

        // the folders of the view must be cached first
        Variant.TSHashMap folderCache = (Variant.TSHashMap)m_typeCache.get("Folder");

        if ( folderCache == null || !folderCache.containsKey(view) )
        {
            cacheFolders(view);
        }

        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get(classID.getName());

        // Returns early when this item type is already marked for the view.
        if ( types != null && types.containsKey(view) )
            return;

        if ( types == null )
        {
            types = new Variant.TSHashMap();
            m_typeCache.put(classID.getName(), types);
        }

        // A view from another Server instance is swapped for this server's copy, after refreshing
        // projects and the project's views so the lookup can succeed.
        if ( view.getProject().getServer() != m_server )
        {
            m_server.refreshProjects();
            m_server.findProject(view.getProject().getID()).refreshViews();
            view = m_server.findView(view.getID());
        }

        // The type is likewise swapped by name for this server's instance.
        if ( classID.getServer() != m_server )
            classID = (Item.Type)m_server.getTypes().find(classID.getName());

        cacheType(classID);
        cacheView(view);

        m_accessRightsCache.populate(view, classID);
        m_accessRightsCache.populate(view.getProject(), classID);

        Variant.TSHashMap folders = (Variant.TSHashMap)m_typeCache.get("Folder");

        // Items are loaded and marked only when the view's folders are marked cached.
        if ( folders.containsKey(view) )
        {
            view.getRootFolder().populate(classID, classID.getProperties(), -1);
            refreshContentProperties(view, classID);

            // Hooks the shared listener for this item type so item events reach ArtifactListener.
            view.addItemUpdateListener(m_updater, classID);
    
            Object[] objects = view.getViewMembersEx(classID);
            Item[] securableItems = new Item[objects.length];
        
            for ( int i = 0; i < objects.length; i++ )
            {
                securableItems[i] = (Item)objects[i];
            }
    
            m_accessRightsCache.populateAll(securableItems);
    
            Variant.TSHashMap cache = (Variant.TSHashMap)m_typeCache.get(classID.getName());
            cache.put(view, view);
        }

        // Traces already loaded are re-registered for the same reason as in cacheFolders: the new
        // items may be their endpoints.
        Variant.TSHashMap traceScopes = (Variant.TSHashMap)m_typeCache.get("Trace");

        if ( traceScopes != null )
        {
            View[] traceScopeViews = (View[])traceScopes.keys(new View[0]);

            for ( int i = 0; i < traceScopeViews.length; i++ )
            {
                Trace.Type traceType = traceScopeViews[i].getServer().getTypes().TRACE;
                Object[] traces = traceScopeViews[i].getViewMembersEx(traceType);

                for ( int j = 0; j < traces.length; j++ )
                {
                    registerTrace((Trace)traces[j], false);
                }
            }
        }
    }

    /**
     * Public wrapper that unwraps the proxy view and type before calling the live-object overload.
     */
    public void cacheViewMembers(View.WebCacheView view, ViewMember.Type.WebCacheViewMemberType classID)
    {
        if ( view == null )
            Assert.nullArgument("View");

        if ( classID == null )
            Assert.nullArgument("Type");

        cacheViewMembers(view.getView(), (ViewMember.Type)classID.m_type);
    }

    /**
     * Unwraps each proxy type and passes the array on, so traces are still loaded last.
     */
    public void cacheViewMembers(View.WebCacheView view, ViewMember.Type.WebCacheViewMemberType[] classIDs)
    {
        if ( view == null )
            Assert.nullArgument("View");

        if ( classIDs == null )
            Assert.nullArgument("Types");

        ViewMember.Type[] typeArray = new ViewMember.Type[classIDs.length];

        for ( int i = 0; i < classIDs.length; i++ )
        {
            typeArray[i] = (ViewMember.Type)classIDs[i].m_type;
        }

        cacheViewMembers(view.getView(), typeArray);
    }

    /**
     * Baseline-only entry: the live overload throws IllegalStateException when no baseline view is
     * set.
     */
    public void cacheViewMembers(ViewMember.Type.WebCacheViewMemberType[] classIDs)
    {
        if ( classIDs == null )
            Assert.nullArgument("Types");

        ViewMember.Type[] typeArray = new ViewMember.Type[classIDs.length];

        for ( int i = 0; i < classIDs.length; i++ )
        {
            typeArray[i] = (ViewMember.Type)classIDs[i].m_type;
        }

        cacheViewMembers(typeArray);
    }

    /**
     * Loads one member type for a view and marks it in m_typeCache. Item types go to cacheItems;
     * others are loaded, their rights populated, a listener hooked and their traces registered. In
     * a baseline cache, a different view throws IllegalStateException.
     */
    void cacheViewMembers(View view, ViewMember.Type classID)
    {
        if ( !isOpen() )
            return;

        if ( view == null )
            Assert.nullArgument("View");

        if ( classID == null )
            Assert.nullArgument("Type");

        if ( m_rolledBackView != null )
        {
            if ( m_rolledBackView != view )
                throw new IllegalStateException(Res.getString("ERROR_HISTORICAL_CACHE"));
        }

        // A type from another Server instance is swapped by name for this server's copy, so map
        // keys and listeners use this server's objects.
        if ( classID.getServer() != m_server )
            classID = (ViewMember.Type)m_server.getTypes().find(classID.getName());

        if ( classID instanceof Item.Type )
        {
            cacheItems(view, (Item.Type)classID);
            return;
        }

        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get(classID.getName());

        // Returns early when the type is already marked for this view.
        if ( types != null && types.containsKey(view) )
            return;

        if ( types == null )
        {
            types = new Variant.TSHashMap();
            m_typeCache.put(classID.getName(), types);
        }

        if ( view.getProject().getServer() != m_server )
        {
            m_server.refreshProjects();
            m_server.findProject(view.getProject().getID()).refreshViews();
            view = m_server.findView(view.getID());
        }

        cacheType(classID);
        m_accessRightsCache.populate(view, classID);
        m_accessRightsCache.populate(view.getProject(), classID);
        cacheView(view);

        // Loads all member properties of the type in one go through the collection's cache.
        view.getViewMembers(classID).getCache().populate(classID.getProperties());
        refreshContentProperties(view, classID);

        // Hooks the shared listener for this type so member events reach ArtifactListener.
        view.addViewMemberUpdateListener(m_updater, classID);

        Object[] objects = view.getViewMembersEx(classID);
        ViewMember[] securableViewMembers = new ViewMember[objects.length];

        for ( int i = 0; i < objects.length; i++ )
        {
            securableViewMembers[i] = (ViewMember)objects[i];
        }

        m_accessRightsCache.populateAll(securableViewMembers);

        Variant.TSHashMap cache = (Variant.TSHashMap)m_typeCache.get(classID.getName());
        cache.put(view, view);

        // Runs after the view is marked for this type, so find can resolve links among these
        // members. Non-trace members return at once from registerTrace.
        for ( int i = 0; i < securableViewMembers.length; i++ )
        {
            registerTrace(securableViewMembers[i], false);
        }

        // Change packages also load their change data.
        if ( classID instanceof ChangePackage.Type )
        {
            view.getChangePackages().getChangeCache().populate();
        }
    }

    /**
     * Caches several types for one view, holding back a trace type until all others are done.
     */
    void cacheViewMembers(View view, ViewMember.Type[] types)
    {
        if ( !isOpen() )
            return;

        if ( view == null )
            Assert.nullArgument("View");

        if ( types == null )
            Assert.nullArgument("Types");

        // Traces are held back so their endpoint types are cached first. registerTrace can then
        // index each endpoint by Key instead of URL.
        Trace.Type traceType = null;

        for ( int i = 0; i < types.length; i++ )
        {
            if ( types[i] instanceof Trace.Type )
            {
                traceType = (Trace.Type)types[i];
            }
            else
            {
                cacheViewMembers(view, types[i]);
            }
        }

        // special case, always will load traces last...
        if ( traceType != null )
        {
            cacheViewMembers(view, traceType);
        }
    }

    /**
     * Caches the given types for the baseline view, still loading traces last; throws when this is
     * a live cache.
     */
    void cacheViewMembers(ViewMember.Type[] types)
    {
        if ( !isOpen() )
            return;

        if ( types == null )
            Assert.nullArgument("Types");

        if ( m_rolledBackView == null )
            throw new IllegalStateException(Res.getString("ERROR_NOT_HISTORICAL_CACHE"));

        cacheViewMembers(m_rolledBackView, types);
    }

    /**
     * These four delegate straight to the rights manager without any open check.
     */
    boolean isCached(ISecurable obj)
    {
        return m_accessRightsCache.isCached(obj);
    }

    boolean isCached(ISecurableContainer container, com.cylavan.Type classID)
    {
        return m_accessRightsCache.isCached(container, classID);
    }

    ACE[] getRights(ISecurable obj)
    {
        return m_accessRightsCache.getRights(obj);
    }

    ACE[] getRights(ISecurableContainer container, com.cylavan.Type classID)
    {
        return m_accessRightsCache.getRights(container, classID);
    }

    /**
     * Read access on the object itself, resolving it to this server's copy first.
     */
    boolean canAccessForReading(Principal user, ISecurable securable)
    {
        return hasRights(user, securable, forRead, true);
    }

    /**
     * Servers without release 13 features have no link-visibility right, so everyone may see
     * links.
     */
    boolean canSeeLinks(Principal user, ISecurable securable)
    {
        if ( securable.getServer().getSupportedFeatures().supportsReleaseThirteenZeroFeatures() )
        {
            return hasRights(user, securable, forLinkRead, true);
        }
        return true;
    }

    /**
     * Read access on the object's parent container for the object's type, resolving the object
     * first.
     */
    boolean canAccessContainerForReading(Principal user, ISecurable securable)
    {
        return hasContainerRights(user, securable, forRead, true);
    }

    /**
     * Grants only when the cache is open and the rights manager allows the permissions. The object
     * and the principal are first swapped for this server's copies, so rights data stored for this
     * server applies.
     */
    boolean hasRights(Principal user, ISecurable securable, PermissionCollection permission, boolean needsProxy)
    {
        if ( !isOpen() )
            return false;

        if ( user == null )
            Assert.nullArgument("Principal");

        if ( securable == null )
            Assert.nullArgument("ISecurable");

        if ( permission == null )
            Assert.nullArgument("PermissionCollection");

        if ( needsProxy )
        {
            // With needsProxy false, the caller must already pass this server's object.
            if ( securable.getServer() != m_server )
                securable = m_server.findSecurable(securable);
        }

        if ( user.getServer() != m_server )
        {
            ArtifactCacheManager.Context context = new ArtifactCacheManager.Context(m_server.getRepositoryID().toString(), m_server.getLoggedInUser().getID());
            // Groups are looked up with a context for this repository and logged-in user; other
            // principals are looked up as users.
            user = user instanceof Group ? m_cacheManager.findGroup(user.getID(), context) : m_cacheManager.findUser(user.getID());
        }

        // A principal that cannot be found on this server ends in an assertion instead of a silent
        // refusal.
        if ( user == null )
            Assert.nullArgument("Principal");

        return m_accessRightsCache.isAccessGranted(user, permission, securable);
    }

    /**
     * Checks one permission on a container for a type; the permission is wrapped into a
     * one-element collection.
     */
    boolean hasContainerRights(Principal user, ISecurableContainer obj, com.cylavan.Type classID, Permission permission)
    {
        if ( !isOpen() )
            return false;

        if ( user == null )
            Assert.nullArgument("Principal");

        if ( obj == null )
            Assert.nullArgument("ISecurableContainer");

        if ( classID == null )
            Assert.nullArgument("Type");

        if ( permission == null )
            Assert.nullArgument("PermissionCollection");

        m_lastUsed = DateTime.now();

        // The type is resolved by name so map lookups in the rights manager use this server's
        // type.
        if ( classID.getServer() != m_server )
            classID = m_server.getTypes().find(classID.getName());

        if ( user.getServer() != m_server )
        {
            com.cylavan.ArtifactCacheManager.Context context = new ArtifactCacheManager.Context(m_server.getRepositoryID().toString(), m_server.getLoggedInUser().getID());
            user = user instanceof Group ? m_cacheManager.findGroup(user.getID(), context) : m_cacheManager.findUser(user.getID());
        }

        if ( user == null )
            Assert.nullArgument("Principal");

        PermissionCollection permissions = new PermissionCollection(new Permission[] { permission });
        return m_accessRightsCache.isAccessGranted(user, permissions, obj, classID);
    }

    /**
     * Checks the permission on the object's parent container for the object's type, for example on
     * a view when the object is one of its items.
     */
    boolean hasContainerRights(Principal user, ISecurable securable, PermissionCollection permission, boolean needsParentProxy)
    {
        if ( !isOpen() )
            return false;

        if ( user == null )
            Assert.nullArgument("Principal");

        if ( securable == null )
            Assert.nullArgument("ISecurable");

        if ( permission == null )
            Assert.nullArgument("PermissionCollection");

        if ( needsParentProxy )
        {
            if ( securable.getServer() != m_server )
                securable = m_server.findSecurable(securable);
        }

        m_lastUsed = DateTime.now();

        if ( user.getServer() != m_server )
        {
            com.cylavan.ArtifactCacheManager.Context context = new ArtifactCacheManager.Context(m_server.getRepositoryID().toString(), m_server.getLoggedInUser().getID());
            user = user instanceof Group ? m_cacheManager.findGroup(user.getID(), context) : m_cacheManager.findUser(user.getID());
        }

        if ( user == null )
            Assert.nullArgument("Principal");

        com.cylavan.ISecurableContainer parent = securable.getParentContainer();
        com.cylavan.Type classID = securable.getType();

        return m_accessRightsCache.isAccessGranted(user, permission, parent, classID);
    }

    /**
     * Filters of a type that the user may read. The type is looked up by name here, so a type from
     * another server instance works.
     */
    Filter[] getFilters(User user, com.cylavan.Type classID)
    {
        Filter[] filterArray = new Filter[0];

        if ( !isOpen() )
            return filterArray;

        if ( user == null )
            Assert.nullArgument("User");

        if ( classID == null )
            Assert.nullArgument("Type");

        m_lastUsed = DateTime.now();
        m_cacheManager.setLastAccessTime(user.getID());

        Filter[] filters = m_server.getTypes().find(classID.getName())._getFilters();
        Vector allowedFilters = new Vector();

        for ( int i = 0; i < filters.length; i++ )
        {
            // Both container-level and object-level read rights are required.
            if ( canAccessContainerForReading(user, filters[i]) &&
                 canAccessForReading(user, filters[i]) )
            {
                allowedFilters.add(filters[i]);
            }
        }

        return (Filter[])allowedFilters.toArray(new Filter[allowedFilters.size()]);
    }

    /**
     * One filter by ID, or null when closed, not found or not readable.
     */
    Filter getFilter(User user, com.cylavan.Type classID, int id)
    {
        if ( !isOpen() )
            return null;

        if ( user == null )
            Assert.nullArgument("User");

        if ( classID == null )
            Assert.nullArgument("Type");

        m_lastUsed = DateTime.now();
        m_cacheManager.setLastAccessTime(user.getID());

        Filter filter = m_server.getTypes().find(classID.getName()).getFilter(id);

        if ( filter == null )
            return null;

        if ( canAccessContainerForReading(user, filter) &&
             canAccessForReading(user, filter) )
        {
            return filter;
        }

        return null;
    }

    /**
     * One filter by name, with the same checks as the ID overload.
     */
    Filter getFilter(User user, com.cylavan.Type classID, String name)
    {
        if ( !isOpen() )
            return null;

        if ( user == null )
            Assert.nullArgument("User");

        if ( classID == null )
            Assert.nullArgument("Type");

        m_lastUsed = DateTime.now();
        m_cacheManager.setLastAccessTime(user.getID());

        Filter filter = m_server.getTypes().find(classID.getName()).getFilter(name);

        if ( filter == null )
            return null;

        if ( canAccessContainerForReading(user, filter) &&
             canAccessForReading(user, filter) )
        {
            return filter;
        }

        return null;
    }

    /**
     * Queries of a type the user may read, with the same two checks as getFilters.
     */
    Query[] getQueries(User user, com.cylavan.Type classID)
    {
        Query[] queryArray = new Query[0];

        if ( !isOpen() )
            return queryArray;

        if ( user == null )
            Assert.nullArgument("User");

        if ( classID == null )
            Assert.nullArgument("Type");

        m_lastUsed = DateTime.now();
        m_cacheManager.setLastAccessTime(user.getID());

        Query[] queries = m_server.getTypes().find(classID.getName())._getQueries();
        Vector allowedQueries = new Vector();

        for ( int i = 0; i < queries.length; i++ )
        {
            if ( canAccessContainerForReading(user, queries[i]) &&
                 canAccessForReading(user, queries[i]) )
            {
                allowedQueries.add(queries[i]);
            }
        }

        return (Query[])allowedQueries.toArray(new Query[allowedQueries.size()]);
    }

    /**
     * One query by ID, or null when closed, not found or not readable.
     */
    Query getQuery(User user, com.cylavan.Type classID, int id)
    {
        if ( !isOpen() )
            return null;

        if ( user == null )
            Assert.nullArgument("User");

        if ( classID == null )
            Assert.nullArgument("Type");

        m_lastUsed = DateTime.now();
        m_cacheManager.setLastAccessTime(user.getID());

        Query query = m_server.getTypes().find(classID.getName())._getQuery(id);

        if ( query == null )
            return null;

        if ( canAccessContainerForReading(user, query) &&
             canAccessForReading(user, query) )
        {
            return query;
        }

        return null;
    }

    /**
     * One query by name, with the same checks as the ID overload.
     */
    Query getQuery(User user, com.cylavan.Type classID, String name)
    {
        if ( !isOpen() )
            return null;

        if ( user == null )
            Assert.nullArgument("User");

        if ( classID == null )
            Assert.nullArgument("Type");

        m_lastUsed = DateTime.now();
        m_cacheManager.setLastAccessTime(user.getID());

        Query query = m_server.getTypes().find(classID.getName())._getQuery(name);

        if ( query == null )
            return null;

        if ( canAccessContainerForReading(user, query) &&
             canAccessForReading(user, query) )
        {
            return query;
        }

        return null;
    }

    /**
     * Members of the filter's type under a folder. A saved filter is re-fetched on this server and
     * must be readable; a new one is retargeted to this server's type. Folder types use the folder
     * selectBy, others the memoized selectBy. Deleted and unreadable members are dropped from the
     * result.
     */
    ViewMember[] getViewMembers(User user, Filter filter, Folder folder, boolean includeSubfolders)
    {
        if ( !isOpen() )
            return new ViewMember[0];

        if ( user == null )
            Assert.nullArgument("User");

        if ( filter == null )
            Assert.nullArgument("Filter");

        if ( folder == null )
            Assert.nullArgument("Folder");

        if ( folder.getProject().getServer() != m_server )
        {
            // A folder from another Server instance is swapped for this server's folder, found
            // through its project and view.
            folder = m_server.findProject(folder.getProject().getID()).findView(folder.getView().getID()).findFolder(folder.getID());
        }

        ViewMember.Type classID = (ViewMember.Type)filter.getType();
        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get(classID.getName());

        // An empty array when the type was never cached for any view.
        if ( types == null )
            return new ViewMember[0];

        m_lastUsed = DateTime.now();
        m_viewLastUsed.put(Variant.toInteger(folder.getView().getID()), DateTime.now());
        m_cacheManager.setLastAccessTime(user.getID());
        
        Vector allowedViewMembers = new Vector();
        View view = folder.getView();
        // The user is re-fetched through the manager so rights checks use this cache's principal
        // object.
        User user1 = m_cacheManager.findUser(user.getID());
        ViewMember.Type classID1 = (ViewMember.Type)m_server.getTypes().find(classID.getName());

        // Saved filters are checked for read rights; an unreadable one returns an empty array
        // instead of partial results.
        if ( !filter.isNew() )
        {
            filter = m_server.getTypes().find(classID1.getClassID()).getFilter(filter.getID());

            if ( !canAccessContainerForReading(user1, filter) ||
                 !canAccessForReading(user1, filter) )
            {
                return new ViewMember[0];
            }
        }
        else
        {
            // Unsaved filters are changed in place to point at this server's type.
            filter.setType(classID1);
            Query filterQuery = filter.getQuery();

            if ( filterQuery != null )
                filterQuery.setType(classID1);
        }

        Folder root = view.findFolder(folder.getID());
        // Non-null only when this type was loaded for the view.
        Object o = types.get(view);
        Vector results = new Vector();

        if ( o != null )
        {
            if ( classID1 instanceof Folder.Type )
            {
                results = selectBy((View)o, filter.getQuery(), user1, root, includeSubfolders);
            }
            else
            {
                // Non-folder members are sorted by the filter's groupings before rights filtering,
                // which keeps their order.
                ViewMember[] members = selectBy(view, classID1, filter.getQuery(), user1, filter.getGroupings(), root, includeSubfolders);

                for ( int i = 0; i < members.length; i++ )
                {
                    results.add(members[i]);
                }
            }

            Object[] permittedViewMembers = results.toArray();
            
            for ( int i = 0; i < permittedViewMembers.length; i++ )
            {
                ISecurable securable = (ISecurable)permittedViewMembers[i];

                // The deleted test comes first, so rights are not checked for members already
                // marked deleted.
                if ( !securable.isDeleted() && canAccessContainerForReading(user1, securable) && canAccessForReading(user1, securable) )
                    allowedViewMembers.add(permittedViewMembers[i]);
            }
        }

        return (ViewMember[])allowedViewMembers.toArray(new ViewMember[allowedViewMembers.size()]);
    }

    /**
     * Selects folders of a view that pass the query; the root folder itself is never included.
     * A folder is kept when its parent lies in the flattened tree of root (root alone unless
     * deep), as the other selectBy keeps items. Unlike the other selectBy, the result is not
     * memoized.
     */
    private Vector selectBy(View view, Query query, User user, Folder root, boolean deep)
    {
        Object[] viewMembers = view.getViewMembersEx(m_server.getTypes().FOLDER);
        Variant.TSHashMap tree = flattenFolderTree(view, root, deep);

        if (query == null ||
            user == null ||
            query.isEvaluatedInUserContext(user.getType().getClassID()) == false)
            user = null;

        Query.Context context = null;

        if ( user != null )
        {
            context = new Query.Context(user);
        }

        Vector memberVector = new Vector();
        
        for ( int j = 0; j < viewMembers.length; j++ )
        {
            ViewMember member = (ViewMember)viewMembers[j];
    
            if ( (query == null || query.evaluate(context, member)) &&
                  root.getID() != member.getID() &&
                  member.getParentFolder() != null && tree.containsKey(member.getParentFolder()) )
            {
                memberVector.add(member);
            }
        }

        return memberVector;
    }

    /**
     * Every readable member of a type in a view. Folders come straight from the view; other types
     * go through selectBy with no query, rooted at the view's root and deep, so items anywhere in
     * the tree are included.
     */
    ViewMember[] getViewMembers(User user, View view, ViewMember.Type classID)
    {
        if ( !isOpen() )
            return new ViewMember[0];

        if ( user == null )
            Assert.nullArgument("User");

        if ( view == null )
            Assert.nullArgument("View");

        if ( classID == null )
            Assert.nullArgument("Type");

        if ( view.getProject().getServer() != m_server )
        {
            view = m_server.findProject(view.getProject().getID()).findView(view.getID());
        }

        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get(classID.getName());

        if ( types == null )
            return new ViewMember[0];

        m_lastUsed = DateTime.now();
        m_viewLastUsed.put(Variant.toInteger(view.getID()), DateTime.now());
        m_cacheManager.setLastAccessTime(user.getID());
        
        Vector allowedViewMembers = new Vector();
        User user1 = m_cacheManager.findUser(user.getID());
        ViewMember.Type classID1 = (ViewMember.Type)m_server.getTypes().find(classID.getName());
        
        Object o = types.get(view);
        Vector results = new Vector();

        if ( o != null )
        {
            if ( classID1 instanceof Folder.Type )
            {
                Object[] folders = view.getViewMembersEx(classID1);

                for ( int i = 0; i < folders.length; i++ )
                {
                    results.add(folders[i]);
                }
            }
            else
            {
                ViewMember[] members = selectBy(view, classID1, null, user1, null, view.getRootFolder(), true);

                for ( int i = 0; i < members.length; i++ )
                {
                    results.add(members[i]);
                }
            }

            Object[] permittedViewMembers = results.toArray();
            
            for ( int i = 0; i < permittedViewMembers.length; i++ )
            {
                ISecurable securable = (ISecurable)permittedViewMembers[i];

                if ( !securable.isDeleted() && canAccessContainerForReading(user1, securable) && canAccessForReading(user1, securable) )
                    allowedViewMembers.add(permittedViewMembers[i]);
            }
        }

        return (ViewMember[])allowedViewMembers.toArray(new ViewMember[allowedViewMembers.size()]);
    }

    /**
     * The view's root folder, returned through findViewMember, so it is null unless folders are
     * cached and the user may read it.
     */
    Folder getRootFolder(User user, View view)
    {
        if ( !isOpen() )
            return null;

        if ( user == null )
            Assert.nullArgument("User");

        if ( view == null )
            Assert.nullArgument("View");

        if ( view.getProject().getServer() != m_server )
            view = m_server.findProject(view.getProject().getID()).findView(view.getID());

        Folder root = view.getRootFolder();
        return (Folder)findViewMember(user, root);
    }

    /**
     * Direct children of one folder, without rights filtering. Folders are matched by parent, and
     * other types by selectBy with deep false, so the tree holds only the parent. An empty Vector
     * results when closed or when the type is not loaded for the parent's view.
     */
    private Vector getCachedViewMembers(User user, Folder parent, ViewMember.Type classID)
    {
        Vector results = new Vector();

        if ( !isOpen() )
            return results;

        if ( user == null )
            Assert.nullArgument("User");

        if ( parent == null )
            Assert.nullArgument("Folder");

        if ( classID == null )
            Assert.nullArgument("Type");

        if ( parent.getProject().getServer() != m_server )
        {
            parent = m_server.findProject(parent.getProject().getID()).findView(parent.getView().getID()).findFolder(parent.getID());
        }

        m_lastUsed = DateTime.now();
        m_viewLastUsed.put(Variant.toInteger(parent.getView().getID()), DateTime.now());
        m_cacheManager.setLastAccessTime(user.getID());

        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get(classID.getName());

        if ( types == null )
            return results;

        if ( types.get(parent.getView()) == null )
            return results;

        User user1 = m_cacheManager.findUser(user.getID());
        ViewMember.Type classID1 = (ViewMember.Type)m_server.getTypes().find(classID.getName());

        if ( classID1 instanceof Folder.Type )
        {
            Object[] folders = parent.getView().getViewMembersEx(classID1);

            for ( int i = 0; i < folders.length; i++ )
            {
                Folder folder = (Folder)folders[i];

                if ( parent.equals(folder.getParentFolder()) )
                    results.add(folder);
            }
        }
        else
        {
            ViewMember[] members = selectBy(parent.getView(), classID1, null, user1, null, parent, false);

            for ( int i = 0; i < members.length; i++ )
            {
                results.add(members[i]);
            }
        }

        return results;
    }

    /**
     * The folder's children of a type, minus deleted and unreadable ones, sorted by the filter.
     */
    ViewMember[] getViewMembers(User user, Folder parent, ViewMember.Type classID, Filter filter)
    {
        Vector results = getCachedViewMembers(user, parent, classID);
        Vector allowedViewMembers = new Vector();

        Object[] permittedViewMembers = results.toArray();

        for ( int i = 0; i < permittedViewMembers.length; i++ )
        {
            ISecurable securable = (ISecurable)permittedViewMembers[i];

            if ( !securable.isDeleted() && canAccessContainerForReading(user, securable) && canAccessForReading(user, securable) )
                allowedViewMembers.add(permittedViewMembers[i]);
        }

        Vector sortedVector = ViewMemberListManager.sort(allowedViewMembers, filter);
        return (ViewMember[])sortedVector.toArray(new ViewMember[sortedVector.size()]);
    }

    /**
     * Top-level tree items under a folder: a parent ID of -1 marks an item with no tree parent, as
     * getParent also treats it. These are then filtered by read rights and sorted.
     */
    TreeItem[] getRootTreeItems(User user, Folder parent, TreeItem.Type classID, Filter filter)
    {
        Vector results = getCachedViewMembers(user, parent, classID);
        Vector rootTreeItems = new Vector();

        for ( int i = 0; i < results.size(); i++ )
        {
            TreeItem treeItem = (TreeItem)results.get(i);

            if ( !treeItem.isDeleted() && treeItem.getParentID() == -1 )
                rootTreeItems.add(treeItem);
        }

        results = rootTreeItems;
        Vector allowedViewMembers = new Vector();

        Object[] permittedViewMembers = results.toArray();

        for ( int i = 0; i < permittedViewMembers.length; i++ )
        {
            ISecurable securable = (ISecurable)permittedViewMembers[i];

            if ( canAccessContainerForReading(user, securable) && canAccessForReading(user, securable) )
                allowedViewMembers.add(permittedViewMembers[i]);
        }

        Vector sortedVector = ViewMemberListManager.sort(allowedViewMembers, filter);
        return (TreeItem[])sortedVector.toArray(new TreeItem[sortedVector.size()]);
    }

    /**
     * The tree parent of an item, or null when the item or its parent cannot be read.
     */
    TreeItem getParent(User user, TreeItem treeItem)
    {
        if ( !isOpen() )
            return null;

        if ( user == null )
            Assert.nullArgument("User");

        if ( treeItem == null )
            Assert.nullArgument("TreeItem");

        m_cacheManager.setLastAccessTime(user.getID());

        if ( findViewMember(user, treeItem) == null )
            return null;

        TreeItem result = null;

        TreeItem item = (TreeItem)find(treeItem);

        if ( item != null )
        {
            if ( item.getParentID() != -1 )
            {
                // Re-fetches the item from its view so the parent comes from the view's current
                // member.
                TreeItem cacheItem = (TreeItem)item.getView().findViewMember((TreeItem.Type)item.getType(), item.getVMID());
                result = cacheItem == null ? null : cacheItem.getParent();
            }
        }

        return result != null ? (TreeItem)findViewMember(user, result) : null;
    }

    /**
     * The parent folder, or null when the folder or its parent cannot be read.
     */
    Folder getParent(User user, Folder folder)
    {
        if ( !isOpen() )
            return null;

        if ( user == null )
            Assert.nullArgument("User");

        if ( folder == null )
            Assert.nullArgument("Folder");

        m_cacheManager.setLastAccessTime(user.getID());

        if ( findViewMember(user, folder) == null )
            return null;

        Folder result = null;
        Folder item = (Folder)find(folder);
        Folder cacheItem = (Folder)item.getView().findViewMember((Folder.Type)item.getType(), item.getVMID());
        result = cacheItem == null ? null : cacheItem.getParentFolder();
        return result != null ? (Folder)findViewMember(user, result) : null;
    }

    /**
     * Child folders of a folder, readable and sorted, through getViewMembers with the folder's own
     * type.
     */
    Folder[] getChildren(User user, Folder parent, Filter filter)
    {
        if ( parent == null )
            Assert.nullArgument("Folder");

        ViewMember[] vm = getViewMembers(user, parent, (Folder.Type)parent.getType(), filter);
        Folder[] results = new Folder[vm.length];

        for ( int i = 0; i < vm.length; i++ )
        {
            results[i] = (Folder)vm[i];
        }

        return results;
    }

    /**
     * Readable children of a tree item. Each child is checked through findViewMember, so hidden
     * ones are left out before sorting.
     */
    TreeItem[] getChildren(User user, TreeItem treeItem, Filter filter)
    {
        if ( !isOpen() )
            return new TreeItem[0];

        if ( user == null )
            Assert.nullArgument("User");

        if ( treeItem == null )
            Assert.nullArgument("TreeItem");

        if ( findViewMember(user, treeItem) == null )
            return new TreeItem[0];

        TreeItem[] result = new TreeItem[0];

        TreeItem item = (TreeItem)find(treeItem);

        if ( item != null )
        {
            TreeItem cacheItem = (TreeItem)item.getView().findViewMember((TreeItem.Type)item.getType(), item.getVMID());

            if ( cacheItem != null )
            {
                result = cacheItem.getChildren();
            }
        }

        Vector allowedResults = new Vector();

        for ( int i = 0; i < result.length; i++ )
        {
            ViewMember member = findViewMember(user, result[i]);

            if ( member != null )
                allowedResults.add(member);
        }

        Vector sortedVector = ViewMemberListManager.sort(allowedResults, filter);
        return (TreeItem[])sortedVector.toArray(new TreeItem[sortedVector.size()]);
    }

    /**
     * For each item, true only when the user can see it and its cached copy has children. When the
     * cache is closed, the array keeps its default of all false.
     */
    boolean[] haveChildren(User user, TreeItem[] items)
    {
        if ( user == null )
            Assert.nullArgument("User");

        if ( items == null )
            Assert.nullArgument("TreeItem");

        boolean[] gotChildren = new boolean[items.length];

        if ( !isOpen() )
            return gotChildren;

        for ( int i = 0; i < items.length; i++ )
        {
            if ( findViewMember(user, items[i]) == null )
                gotChildren[i] = false;
            else
            {
                TreeItem item = (TreeItem)find(items[i]);
                TreeItem cacheItem = (TreeItem)item.getView().findViewMember((TreeItem.Type)item.getType(), item.getVMID());
                gotChildren[i] = cacheItem != null && cacheItem.hasChildren();
            }
        }

        return gotChildren;
    }

    /**
     * Proxy form of findViewMember. For a Task, the task attributes are queried before the proxy
     * is returned.
     */
    ViewMember.WebCacheViewMember findViewMember(User.WebCacheUser user, int viewID, String classID, int viewMemberID)
    {
        if ( user == null )
            Assert.nullArgument("User");

        ViewMember viewMember = findViewMember((User)user.m_liveObject, viewID, classID, viewMemberID);

        // bring all task attributes to the client...
        if ( viewMember instanceof Task )
            JobRunner.queryTaskAttributes((User)user.m_liveObject, m_cacheManager, (Task)viewMember);

        if ( viewMember == null )
            return null;

        return (ViewMember.WebCacheViewMember)viewMember.getProxy(user.getContext());
    }

    /**
     * Looks up by view ID, type name and member ID, so the result is this cache's object even if a
     * copy from elsewhere is passed.
     */
    ViewMember findViewMember(User user, ViewMember viewMember)
    {
        return findViewMember(user, viewMember.getView().getID(), viewMember.getType().getName(), viewMember.getVMID());
    }

    /**
     * Finds a member without rights checks, used where the caller has already checked or only
     * needs presence.
     */
    private ViewMember find(ViewMember viewMember)
    {
        return find(viewMember.getView().getID(), viewMember.getVMID(), viewMember.getType().getName());
    }

    /**
     * Only internal links can point into this cache, so any other link yields null.
     */
    private ViewMember find(LinkValue link)
    {
        if ( !link.isInternalLink() )
            return null;

        return find(link.getViewID(), link.getVMID(), link.getType().getName());
    }

    /**
     * True when the view is cached and the type's members were loaded for it. A baseline cache
     * rejects every other view ID.
     */
    boolean isViewCached(View view, com.cylavan.ViewMember.Type type)
    {
        if ( m_rolledBackView != null )
        {
            if ( m_rolledBackView.getID() != view.getID() )
                return false;
        }

        Variant.TSHashMap types = (Variant.TSHashMap)m_typeCache.get("View");

        if ( types != null )
        {
            View v = (View)types.get(new Integer(view.getID()));

            // When the "View" map does not exist yet, this step is skipped and the answer depends
            // on the type map alone.
            if ( v == null )
                return false;
        }

        types = (Variant.TSHashMap)m_typeCache.get(type.getName());

        return types != null && types.containsKey(view);
    }

    /**
     * Finds a non-deleted member whose view and type are marked cached. In a baseline cache the
     * baseline view is searched whatever view ID is passed.
     */
    private ViewMember find(int viewID, int itemID, String typeName)
    {
        View view = m_rolledBackView;

        if ( view == null )
            view = m_server.findView(viewID);

        if ( view == null )
            return null;

        ViewMember.Type type = (ViewMember.Type)m_server.getTypes().find(typeName);

        if ( type == null )
            return null;

        if ( typeName != null )
        {
            // Members of a type not loaded for this view are treated as not found, even if the
            // server object holds them.
            if ( !isViewCached(view, type) )
                return null;

            ViewMember viewMember = view.findViewMember(type, itemID);

            if ( viewMember != null && !viewMember.isDeleted() )
            {
                return viewMember;
            }
        }

        return null;
    }

    ViewMember findViewMember(User user, int viewID, String classID, int viewMemberID)
    {
        return findViewMember(user, viewID, classID, viewMemberID, false);
    }

    /**
     * Finds a member for a user; with findHiddenFolders the read checks are skipped. The view's
     * last-used time is recorded before the lookup, even when nothing is found.
     */
    ViewMember findViewMember(User user, int viewID, String classID, int viewMemberID, boolean findHiddenFolders)
    {
        if ( !isOpen() )
            return null;

        if ( user == null )
            Assert.nullArgument("User");

        m_lastUsed = DateTime.now();
        m_viewLastUsed.put(Variant.toInteger(viewID), DateTime.now());
        m_cacheManager.setLastAccessTime(user.getID());

        ViewMember vm = find(viewID, viewMemberID, classID);

        if ( vm == null )
            return null;

        User user1 = m_cacheManager.findUser(user.getID());
        ViewMember vm2 = vm;
        // Re-fetches from the member's own view so the returned object is the view's current
        // instance.
        vm2 = vm2.getView().findViewMember((ViewMember.Type)vm2.getType(), vm2.getVMID());

        if ( vm2 != null &&
             (findHiddenFolders || (canAccessContainerForReading(user1, vm2) && canAccessForReading(user1, vm2))) )
        {
            return vm2;
        }

        return null;
    }

    void populate(ISecurable securable)
    {
        m_accessRightsCache.populate(securable);
    }

    void removeSecurable(ISecurable securable)
    {
        m_accessRightsCache.remove(securable);
    }

    void removeSecurableContainer(ISecurableContainer container, com.cylavan.Type type)
    {
        m_accessRightsCache.remove(container, type);
    }

    /**
     * Re-reads stale data in a live cache; a baseline cache is never refreshed. A null argument
     * does a full refresh. An empty collection refreshes types, principals and projects but not
     * views. A non-empty collection refreshes only the views and types of the members it lists.
     * Both memos are cleared at the end in every case.
     */
    void refresh(ViewMemberCollection vmForType)
    {
        if ( !isOpen() )
            return;

        if ( m_rolledBackView != null )
            return;

        // Yields the processor before the potentially long refresh.
        Thread.yield();

        boolean refreshAccessRights = false;

        // Compares the server's count of received access-rights events with the last one handled.
        // Example: received 5, handled 3, so handled becomes 5 and rights are repopulated for
        // everything visited below.
        if ( m_server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() &&
             m_server.getServerCacheManager().m_accessRightsEventReceived > m_accessRightsCache.m_lastAccessRightsEventProcessed )
        {
            m_accessRightsCache.m_lastAccessRightsEventProcessed = m_server.getServerCacheManager().m_accessRightsEventReceived;
            refreshAccessRights = true;
        }

        if ( vmForType == null || vmForType.isEmpty() )
        {
            TypeCollection classIDs = m_server.getTypes();

            if ( classIDs.isRefreshRequired() )
                classIDs.refresh();

            ViewMember.Type[] types = classIDs.getViewMemberTypes();

            for ( int i = 0; i < types.length; i++ )
            {
                com.cylavan.Type ct = (com.cylavan.Type)types[i];

                // Filters and queries are reloaded only for types that report a refresh is due.
                if ( ct.isRefreshFiltersAndQueriesRequired() )
                    cacheType((ViewMember.Type)ct);

                if ( refreshAccessRights )
                {
                    m_accessRightsCache.populateAll(ct.getFilters());
                    m_accessRightsCache.populateAll(ct.getQueries());
                }
            }

            cachePrincipals();

            // After refreshing projects, their settings are read in one call through the project
            // collection's cache.
            if ( m_server.isRefreshProjectsRequired() )
            {
                m_server.refreshProjects();
                m_server.getProjectCollection().getCache().readAllProjectSettings(m_server);
            }

            if ( refreshAccessRights )
            {
                m_accessRightsCache.populateAll((Project[])m_server.getAvailableProjects().toArray(new Project[0]));
            }

            Object[] objects = m_cachedProjects.toArray();

            for ( int i = 0; i < objects.length; i++ )
            {
                Project project = (Project)objects[i];

                // A failed view refresh for one project is ignored so other projects are still
                // processed.
                try
                {
                    if ( project.isRefreshViewsRequired() )
                        project.refreshViews();
                }
                catch (Throwable t)
                {
                }

                Object[] views = project.getViewsEx();

                for ( int j = 0; j < views.length; j++ )
                {
                    View view = (View)views[j];

                    try
                    {
                        view.refresh();
                    }
                    catch (Throwable t)
                    {
                        // don't let this stop subsequent views from being refreshed
                    }
                }

                if ( refreshAccessRights )
                {
                    m_accessRightsCache.populateAll(project.getViews());
                }
            }
        }

        // Only a null argument reaches this block. For an empty collection the first block has
        // run, this one is skipped, and the branch below is skipped because the collection is
        // empty.
        if ( vmForType == null )
        {
            Object[] objects = m_cachedViews.toArray();

            for ( int j = 0; j < objects.length; j++ )
            {
                View view = (View)objects[j];

                // Views found deleted are removed from the rights manager and from every cache map
                // instead of being refreshed.
                if (view.isDeleted())
                {
                    m_accessRightsCache.remove(view);
                    remove(view);
                }
                else
                {
                    try
                    {
                        view.refresh();

                        if ( view.isRefreshLabelsRequired() )
                            view.refreshLabels();

                        if ( view.isRefreshActiveLabelsRequired() )
                            view.refreshActiveLabels();
                    }
                    catch (Throwable t)
                    {
                        // dont let this stop subsequent views from being refreshed
                    }
    
                    if (refreshAccessRights)
                    {
                        m_accessRightsCache.populateAll(view.getPromotionModel().getPromotionStates());
                    }
    
                    // Folders are refreshed separately from the other types, and only when the
                    // view reports them stale.
                    if ( view.isRefreshRequired(m_server.getTypes().FOLDER) )
                    {
                        view.refreshFolders();
                        refreshContentProperties(view, m_server.getTypes().FOLDER);
                    }
    
                    ViewMember.Type[] types = m_server.getTypes().getViewMemberTypes();
    
                    for ( int i = 0; i < types.length; i++ )
                    {
                        // folders are refreshed through refreshFolders() above
                        if ( types[i] instanceof Folder.Type )
                        {
                            continue;
                        }
    
                        Variant.TSHashMap viewMembers = (Variant.TSHashMap)m_typeCache.get(types[i].getName());
    
                        // A type is refreshed only when it was loaded for this view and the view
                        // reports it stale.
                        if ( viewMembers != null && viewMembers.containsKey(view) &&
                             view.isRefreshRequired(types[i]) ) 
                        {
                            try
                            {
                                if ( types[i] instanceof Item.Type )
                                {
                                    // Items are refreshed through the root folder with the type's
                                    // properties.
                                    view.getRootFolder().refreshItems((Item.Type)types[i], types[i].getProperties(), -1);
                                }
                                else
                                {
                                    view.getViewMembers(types[i]).getCache().refresh();
    
                                    if ( types[i] instanceof ChangePackage.Type )
                                    {
                                        view.getChangePackages().getChangeCache().refresh();
                                    }
                                }
    
                                refreshContentProperties(view, types[i]);
                            }
                            catch (Throwable t)
                            {
                                // don't let any failures in a loop stop all subsequent processing
                            }
                        }
    
                        // Rights for every member of the type are repopulated whenever an
                        // access-rights event is pending, even if the members were not stale.
                        if (refreshAccessRights)
                        {
                            m_accessRightsCache.populateAll((ISecurable[])view.getViewMembers(types[i]).toArray(new ISecurable[0]));
                        }
                    }
                }
            }
        }
        else if ( !vmForType.isEmpty() )
        {
            // for each of the retrieved types, store each view and each
            // type...
            Variant.TSHashMap views = new Variant.TSHashMap();
            // Both maps are used as sets: every view and every type that appears among the changed
            // members.
            Variant.TSHashMap types = new Variant.TSHashMap();

            for ( int i = 0; i < vmForType.size(); i++ )
            {
                // Each changed member contributes its view and type, and any pending transactional
                // move on it is cleared.
                ViewMember change = vmForType.getAt(i);
                views.put(change.getView(), vmForType.getAt(i).getView());
                types.put(change.getType(), vmForType.getAt(i).getType());

                // unmove the item from the folder while making
                // sure it won't be moved again as a result of a
                // tip event
                if ( change instanceof Item )
                {
                    if ( ((Item)change).getFolderForTransactionalMove() != null )
                        ((Item)change).setFolderForTransactionalMove(null);
                }

                // unmove the treeitem from the folder while making
                // sure it won't be moved again as a result of a
                // tip event
                if ( change instanceof TreeItem )
                {
                    if ( ((TreeItem)change).getTreeParentForTransactionalMove() != null )
                        ((TreeItem)change).setTreeParentForTransactionalMove(null);
                }
            }

            // refresh the folders of each involved view whose folders are cached
            Object folderCache = m_typeCache.get("Folder");

            // Folders are refreshed only for involved views whose folders are cached.
            if ( folderCache != null )
            {
                Variant.TSHashMap folders = (Variant.TSHashMap)folderCache;

                View[] fieldGroup = (View[])views.keys(new View[0]);

                for ( int i = 0; i < fieldGroup.length; i++ )
                {
                    if ( folders.get(fieldGroup[i]) != null )
                    {
                        try
                        {
                            fieldGroup[i].refreshFolders();
                        }
                        catch (Throwable t)
                        {
                            // don't let any failures in a loop stop all subsequent processing
                        }
                    }
                }
            }

            // Each involved member type is refreshed in each involved view that has it loaded;
            // folders were handled above.
            Type[] recoverTypes = (Type[])types.keys(new Type[0]);

            for ( int i = 0; i < recoverTypes.length; i++ )
            {
                // ignore folders since they were taken care of while
                // processing filled folders.
                if ( recoverTypes[i] instanceof ViewMember.Type &&
                     recoverTypes[i] instanceof Folder.Type == false )
                {
                    // Skipped when the type was never cached for any view.
                    Object cached = m_typeCache.get(recoverTypes[i].getName());

                    if ( cached != null )
                    {
                        Variant.TSHashMap fieldGroup = (Variant.TSHashMap)cached;
                        View[] fieldGroup2 = (View[])views.keys(new View[0]);

                        for ( int j = 0; j < fieldGroup2.length; j++ )
                        {
                            if ( fieldGroup.get(fieldGroup2[j]) != null )
                            {
                                if ( recoverTypes[i] instanceof Item.Type )
                                {
                                    fieldGroup2[j].getRootFolder().refreshItems((Item.Type)recoverTypes[i], recoverTypes[i].getProperties(), -1);
                                }
                                else
                                {
                                    fieldGroup2[j].getViewMembers((ViewMember.Type)recoverTypes[i]).getCache().refresh();
    
                                    if ( recoverTypes[i] instanceof ChangePackage.Type )
                                    {
                                        fieldGroup2[j].getChangePackages().getChangeCache().refresh();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Collects the views' current instances of the changed members so one cache refresh
            // and one rights refresh cover them all.
            ViewMemberCollection uniqueObjects = new ViewMemberCollection();

            // find all unique view members so the cache can be
            // refreshed for all the views.
            for ( int i = 0; i < vmForType.size(); i++ )
            {
                ViewMember change = vmForType.getAt(i);
                uniqueObjects.add(change.getView().findViewMember((ViewMember.Type)change.getType(), change.getVMID()), false);
            }

            // trigger a server round trip
            uniqueObjects.getCache().refresh();

            // now refresh all the access rights
            m_accessRightsCache.refresh((ISecurable[])uniqueObjects.toArray(new ISecurable[uniqueObjects.size()]));

            // Content values of the refreshed members are bound to this server and read into bytes
            // so they can be served from the cache.
            ViewMember[] triggerContents = (ViewMember[])uniqueObjects.toArray(new ViewMember[uniqueObjects.size()]);

            for ( int k = 0; k < triggerContents.length; k++ )
            {
                ContentProperty[] contents = triggerContents[k].getType().getContentProperties();

                if ( contents.length > 0 )
                {
                    for ( int f = 0; f < contents.length; f++ )
                    {
                        Object content = triggerContents[k].getValue(contents[f]);

                        if ( content instanceof Content )
                        {
                            ((Content)content).setServer(m_server);
                            ((Content)content).toBytes();
                        }
                    }
                }
            }
        }

        // Both memos are cleared after every refresh path, so no selectBy or folder-tree result
        // outlives the data it was built from.
        m_evaluatedQueries.clear();
        m_flattenedFolderTree.clear();
    }

    /**
     * For every member of a type in a view, each Content value is bound to this server and read
     * into bytes. Types without content properties are skipped.
     */
    private void refreshContentProperties(View view, ViewMember.Type classID)
    {
        ContentProperty[] contents = classID.getContentProperties();

        if ( contents.length > 0 )
        {
            Object[] objects = view.getViewMembersEx(classID);

            for ( int f = 0; f < contents.length; f++ )
            {
                for ( int k = 0; k < objects.length; k++ )
                {
                    Object content = ((ViewMember)objects[k]).getValue(contents[f]);

                    if ( content instanceof Content )
                    {
                        ((Content)content).setServer(m_server);
                        ((Content)content).toBytes();
                    }
                }
            }
        }
    }

    /**
     * Public wrapper that unwraps the proxy project before removing it.
     */
    public void remove(Project.WebCacheProject project)
    {
        if ( project == null )
            Assert.nullArgument("Project");

        remove(project.getProject());
    }

    /**
     * Removes the project's views that the logged-in user can read, then its type-cache entry and
     * its URL-keyed trace map.
     */
    void remove(Project project)
    {
        View[] removeMe = getViews(m_server.getLoggedInUser(), project, false);

        for ( int i = 0; i < removeMe.length; i++ )
        {
            remove(removeMe[i]);
        }

        Variant.TSHashMap viewsToTypes = (Variant.TSHashMap)m_typeCache.get("Project");

        if ( viewsToTypes != null )
        {
            viewsToTypes.remove(new Integer(project.getID()));
        }
        // Traces stored under the project's URL are dropped when a live server and trace index
        // exist.
        if ((m_server != null) && (m_traceManager != null))
            m_traceManager.remove(m_server.getApplication().toCylaVanURL(project));
    }

    /**
     * Public wrapper that unwraps the proxy view before removing it.
     */
    public void remove(View.WebCacheView view)
    {
        if ( view == null )
            Assert.nullArgument("View");

        remove(view.getView());
    }

    /**
     * Removes a cached view: its folders' and members' trace keys and rights, its traces anywhere
     * in the trace index, and its marker in every type map. It then drops the view entry and
     * closes the view. Views not in the "View" map are left alone.
     */
    void remove(View view)
    {
        if ( !isOpen() )
            return;

        if ( view == null )
            Assert.nullArgument("View");

        Variant.TSHashMap actualViews = (Variant.TSHashMap)m_typeCache.get("View");

        if ( actualViews != null )
        {
            if ( actualViews.containsKey(new Integer(view.getID())) )
            {
                // Starts empty so the later removal calls receive an empty array when folders are
                // not cached or listing them fails.
                Folder[] removeThisFolder = new Folder[0];
                Variant.TSHashMap folders = (Variant.TSHashMap)m_typeCache.get("Folder");

                if ( folders != null )
                {
                    if ( folders.get(view) != null )
                    {
                        try
                        {
                            Object[] objects = view.getViewMembersEx(m_server.getTypes().FOLDER);
                            removeThisFolder = new Folder[objects.length];

                            for ( int j = 0; j < objects.length; j++ )
                            {
                                removeThisFolder[j] = (Folder)objects[j];
                            }
                        }
                        catch (Throwable t)
                        {
                            // don't allow this to stop future operations on this cache
                        }
                    }

                    if ( removeThisFolder != null )
                    {
                        for ( int i = 0; i < removeThisFolder.length; i++ )
                        {
                            m_traceManager.remove(new Key(removeThisFolder[i]));
                        }
                    }

                    // Removes rights for each folder, for the view's folder container, and for
                    // each folder as container of the folder type.
                    m_accessRightsCache.remove((ISecurable[])removeThisFolder);
                    m_accessRightsCache.remove(view, m_server.getTypes().FOLDER);
                    m_accessRightsCache.remove(removeThisFolder, m_server.getTypes().FOLDER);
                }

                Type[] types = (Type[])m_server.getTypes().toArray(new Type[0]);

                for ( int i = 0; i < types.length; i++ )
                {
                    if ( types[i] instanceof ViewMember.Type )
                    {
                        if ( types[i] instanceof Folder.Type == false )
                        {
                            Variant.TSHashMap obj = (Variant.TSHashMap)m_typeCache.get(types[i].getName());

                            if ( obj != null && obj.get(view) != null )
                            {
                                ViewMember[] remove = new ViewMember[0];

                                try
                                {
                                    // Listing failures are caught so the remaining types are still
                                    // removed.
                                    Object[] objects = view.getViewMembersEx((ViewMember.Type)types[i]);
                                    remove = new ViewMember[objects.length];

                                    for ( int j = 0; j < objects.length; j++ )
                                    {
                                        remove[j] = (ViewMember)objects[j];
                                    }
                                }
                                catch (Throwable t)
                                {
                                    // don't allow this to stop future operations on this cache
                                }

                                for ( int j = 0; j < remove.length; j++ )
                                {
                                    m_traceManager.remove(new Key(remove[j]));
                                }

                                // Removes the members' own rights, then container rights of the
                                // view and of each folder for this type.
                                m_accessRightsCache.remove((ISecurable[])remove);
                                m_accessRightsCache.remove(view, types[i]);
                                m_accessRightsCache.remove(removeThisFolder, types[i]);
                            }
                        }
                    }
                }

                // Scans every trace map, because traces of this view may be indexed under
                // endpoints in other views.
                Object[] vmoCache = m_traceManager.values();
                int vid = view.getID();

                for ( int i = 0; i < vmoCache.length; i++ )
                {
                    Variant.TSHashMap map = (Variant.TSHashMap)vmoCache[i];
                    Trace[] traces = (Trace[])map.values(new Trace[0]);

                    for ( int j = 0; j < traces.length; j++ )
                    {
                        if ( traces[j].getView().getID() == vid )
                        {
                            // Both removal forms are tried because Key-keyed maps use Key(trace)
                            // and URL-keyed maps use the trace object.
                            map.remove(new Key(traces[j]));
                            map.remove(traces[j]);
                        }
                    }
                }

                Type[] typesToTypes = (Type[])m_server.getTypes().toArray(new Type[0]);

                // The view's marker is removed from every member type map, including folders.
                for ( int i = 0; i < typesToTypes.length; i++ )
                {
                    if ( typesToTypes[i] instanceof ViewMember.Type )
                    {
                        Variant.TSHashMap obj = (Variant.TSHashMap)m_typeCache.get(typesToTypes[i].getName());

                        if ( obj != null )
                            obj.remove(view);
                    }
                }

                Variant.TSHashMap types1 = (Variant.TSHashMap)m_typeCache.get("View");
                types1.remove(new Integer(view.getID()));
                m_cachedViews.remove(view);
                // Closed only after every map has released it.
                view.close();
            }
        }
    }

    /**
     * Handles a deleted folder: each non-folder member whose direct parent is that folder loses
     * its trace key and rights and is marked deleted, and so is the folder itself.
     */
    private void remove(Folder folder)
    {
        if ( folder == null )
            return;

        View view = folder.getView();
        Type[] types = (Type[])m_server.getTypes().toArray(new Type[0]);

        for ( int i = 0; i < types.length; i++ )
        {
            if ( types[i] instanceof ViewMember.Type )
            {
                if ( types[i] instanceof Folder.Type == false )
                {
                    Variant.TSHashMap obj = (Variant.TSHashMap)m_typeCache.get(types[i].getName());

                    if ( obj != null && obj.get(view) != null )
                    {
                        Object[] objects = view.getViewMembersEx((ViewMember.Type)types[i]);

                        for ( int j = 0; j < objects.length; j++ )
                        {
                            ViewMember vm = (ViewMember)objects[j];

                            if ( vm.getParentFolder() != null && vm.getParentFolder().getID() == folder.getID() )
                            {
                                m_traceManager.remove(new Key(vm));
                                m_accessRightsCache.remove(vm);
                                // Marked deleted so find and the member lookups, which skip
                                // deleted members, no longer return it.
                                vm.markDeleted(true, false);
                            }
                        }
                    }
                }
            }
        }

        m_traceManager.remove(new Key(folder));

        m_accessRightsCache.remove(folder);
    }

    /**
     * True when the link resolves to a non-deleted member of a cached view and type.
     */
    private boolean cachesViewMember(LinkValue linkValue)
    {
        return find(linkValue) != null;
    }

    /**
     * Traces attached to one member, filtered for the user. Links must be visible on the member,
     * and each trace must be undeleted and readable.
     */
    Trace[] getTraces(User user, ViewMember vm)
    {
        if ( !isOpen() )
            return new Trace[0];

        if ( user == null )
            Assert.nullArgument("User");

        if ( vm == null )
            Assert.nullArgument("ViewMember");

        // A member from another Server instance is swapped for this server's copy before its Key
        // is built.
        if ( vm.getProject().getServer() != m_server )
            vm = m_server.findProject(vm.getProject().getID()).findView(vm.getView().getID()).findViewMember((ViewMember.Type)vm.getType(), vm.getVMID());

        Key key = new Key(vm);
        Variant.TSHashMap vmoCache = (Variant.TSHashMap)m_traceManager.get(key);

        // An empty array when no trace touches the member.
        if ( vmoCache == null )
            return new Trace[0];

        m_lastUsed = DateTime.now();
        m_viewLastUsed.put(Variant.toInteger(vm.getView().getID()), DateTime.now());
        m_cacheManager.setLastAccessTime(user.getID());

        // The link-visibility check is on the member, so it hides all its traces at once.
        if ( !canSeeLinks(user, vm) )
            return new Trace[0];

        Vector allowedTraces = new Vector();
        Trace[] traces = (Trace[])vmoCache.values(new Trace[0]);

        for ( int i = 0; i < traces.length; i++ )
        {
            ISecurable securable = (ISecurable)traces[i];

            if ( !securable.isDeleted() && canAccessContainerForReading(user, securable) && canAccessForReading(user, securable) )
                allowedTraces.add(traces[i]);
        }

        return (Trace[])allowedTraces.toArray(new Trace[allowedTraces.size()]);
    }

    /**
     * Traces whose endpoint is the project, found under the project's URL key, filtered the same
     * way as member traces.
     */
    Trace[] getTraces(User user, Project proj)
    {
        if ( !isOpen() )
            return new Trace[0];

        if ( user == null )
            Assert.nullArgument("User");

        if ( proj == null )
            Assert.nullArgument("Project");

        if ( proj.getServer() != m_server )
            proj = m_server.findProject(proj.getID());

        Variant.TSHashMap vmoCache = (Variant.TSHashMap)m_traceManager.get(m_server.getApplication().toCylaVanURL(proj));

        if ( vmoCache == null )
            return new Trace[0];

        m_lastUsed = DateTime.now();
        m_cacheManager.setLastAccessTime(user.getID());

        Vector allowedTraces = new Vector();
        Trace[] traces = (Trace[])vmoCache.values(new Trace[0]);

        for ( int i = 0; i < traces.length; i++ )
        {
            ISecurable securable = (ISecurable)traces[i];

            if ( !securable.isDeleted() && canAccessContainerForReading(user, securable) && canAccessForReading(user, securable) )
                allowedTraces.add(traces[i]);
        }

        return (Trace[])allowedTraces.toArray(new Trace[allowedTraces.size()]);
    }

    /**
     * The far endpoints of a member's traces. The source is used unless its member ID equals vm's,
     * then the target. Example: a trace from member 10 to 20 gives 20 when asked for 10, and 10
     * when asked for 20. Only internal, readable, undeleted endpoints of the requested class are
     * kept.
     */
    ViewMember[] getTraceEndPoints(User user, ViewMember vm, ViewMember.Type traceLinkType)
    {
        Trace[] traces = getTraces(user, vm);
        Vector allowedEndPoints = new Vector();

        for ( int i = 0; i < traces.length; i++ )
        {
            LinkValue link = traces[i].getSource();

            if (link != null)
            {
                if ( link.getVMID() == vm.getVMID() )
                {
                    link = traces[i].getTarget();
                }
            }

            // Non-internal links cannot resolve in this cache and are skipped.
            if (link == null ||
                link.isInternalLink() == false)
               continue;

            ViewMember member = findViewMember(user, link.getViewID(), link.getType().getName(), link.getVMID());

            // A null traceLinkType accepts every class.
            if ( member != null && !member.isDeleted() && (traceLinkType == null || traceLinkType.getClassID() == link.getClassID()) )
                allowedEndPoints.add(member);
        }

        return (ViewMember[])allowedEndPoints.toArray(new ViewMember[allowedEndPoints.size()]);
    }

    /**
     * Resolves one end of a trace for a user. The result is null unless all of these hold: the
     * link is a CylaVan link, the trace is cached and in this repository, the user may read its
     * view, and the endpoint is cached, readable and has visible links.
     */
    ViewMember findViewMember(User user, Trace trace, boolean source)
    {
        if ( !isOpen() )
            return null;

        if ( user == null )
            Assert.nullArgument("User");

        if ( trace == null )
            Assert.nullArgument("Trace");

        LinkValue link = source ? trace.getSource() : trace.getTarget();

        if ( link == null || !link.isCylaVanLink() )
            return null;

        // The trace itself must be a cached, non-deleted member.
        if ( find(trace) == null )
            return null;

        ViewMember cacheItem2 = null;

        // The trace's project must belong to this cache's repository.
        if ( getServer().getRepositoryID().equals(trace.getProject().getServer().getRepositoryID()) )
        {
            View view = findView(user, trace.getView().getID());

            if ( view != null )
            {
                if ( cachesViewMember(link) )
                {
                    ViewMember cacheItem = findViewMember(user, link.getViewID(), link.getType().getName(), link.getVMID()); 

                    if ( cacheItem != null )
                    {
                        // The resolved member comes from link.resolveTo on the cached member, and
                        // link visibility is then checked on it.
                        cacheItem2 = link.resolveTo(cacheItem, false);

                        if ( !canSeeLinks(user, cacheItem2) )
                            return null;

                        // The resolved copy takes the cached member's parent folder.
                        cacheItem2.setParentFolder(cacheItem.m_parentFolder);
                    }
                }
            }
        }

        return cacheItem2;
    }
}
