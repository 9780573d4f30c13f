/*
 * Models one project view held by the server as a live object. It keeps the view's ID, project,
 * parent and derived views, configuration, root folder, per-type item ID tables and label
 * collections, and it reads or writes properties through View_Cache and project command macros. A
 * view made by a child-view constructor stays new until update() sends the create command,
 * reapplies the properties deferred in m_unsavedNewProperties and links the view to its parent and
 * project. Folder and item lookups go through getRootFolder and initializeItemsForType, which fill
 * m_ItemIDsByType. Each marshaler subscribes to cache events only while it has listeners, and
 * drops them all when its view is deleted.
 */
package com.cylavan;
import com.cylavan.events.FolderEvent;
import com.cylavan.events.FolderListener;
import com.cylavan.events.FolderTreeEvent;
import com.cylavan.events.FolderTreeListener;
import com.cylavan.events.FolderUpdateEvent;
import com.cylavan.events.FolderUpdateListener;
import com.cylavan.events.IFolderListener;
import com.cylavan.events.IItemListener;
import com.cylavan.events.ItemEvent;
import com.cylavan.events.ItemIDEvent;
import com.cylavan.events.ItemIDListener;
import com.cylavan.events.ItemListEvent;
import com.cylavan.events.ItemListListener;
import com.cylavan.events.ItemListener;
import com.cylavan.events.ItemUpdateEvent;
import com.cylavan.events.ItemUpdateListener;
import com.cylavan.events.LabelEvent;
import com.cylavan.events.LabelListener;
import com.cylavan.events.NotificationEvent;
import com.cylavan.events.NotificationListener;
import com.cylavan.events.ProjectEvent;
import com.cylavan.events.ProjectListener;
import com.cylavan.events.TypeEvent;
import com.cylavan.events.TypeListener;
import com.cylavan.events.ViewEvent;
import com.cylavan.events.ViewListener;
import com.cylavan.events.ViewMemberEvent;
import com.cylavan.events.ViewMemberListener;
import com.cylavan.events.ViewMemberUpdateEvent;
import com.cylavan.events.ViewMemberUpdateListener;
import com.cylavan.events.WebCacheLabelListener;
import com.cylavan.events.WebCacheViewMemberListener;
import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.MD5;
import com.cylavan.util.Platform;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a CylaVan project view.  Each project has its own hierarchy of views.
 * <p>
 * A view of a project. It keeps its ID, configuration, caches and labels. For a view not yet
 * created it also keeps the settings that are used only at create time.
 * <p>
 * A view lazily creates one event marshaler or notifier per listener kind. Per-type marshalers are
 * keyed by the type's class ID. The public add methods drop null arguments and check access rights
 * before registering.
 * @see CheckinManager
 * @see CheckoutManager
 * @see Label
 * @see Folder
 * @see Item
 */
public class View extends LiveObject implements ISecurable, ISecurableContainer
{
	/**
	 * Folder update listener that addItemUpdateListener registers once, with bUnPopulated set to
	 * true, when the first item update listener arrives. It turns the removal of a folder into
	 * itemRemoved calls on the item notifiers that already exist, so item listeners hear about
	 * items that vanished along with their folder.
	 */
	private static final class FolderUpdateAdapterEx extends FolderUpdateAdapter
	{
		FolderUpdateAdapterEx(View v)
		{
			m_view = v;
		}
		/**
		 * Walks every server type and keeps only item types that the removed folder has populated
		 * and that already have a notifier. getItemNotifier is called with false, so no notifier
		 * is created here. For each kept type, every item of that type in the folder produces one
		 * removal event.
		 */
		public void folderRemoved(final FolderUpdateEvent event)
		{
			final Folder folder = event.getOldFolder();
			final Object[] types = folder.getProject().getServer().getTypes().toArray();
			for (int i = 0; i < types.length; ++i)
			{
				final com.cylavan.Type t = (com.cylavan.Type)types[i];
				if (!(t instanceof Item.Type))
				{
					continue;
				}
				if (!folder.isPopulated((Item.Type)t))
				{
					continue;
				}
				final ItemEventNotifier n = m_view.getItemNotifier(t, false);
				if (n == null)
				{
					continue;
				}
				final Object[] items = folder.getItems((Item.Type)t).toArray();
				for (int j = 0; j < items.length; ++j)
				{
					final Item item = (Item)items[j];
					// The removed item is the old value and the new value is null, which is the
					// shape of an item removal event.
					final ItemUpdateEvent e = new ItemUpdateEvent(item, null);
					n.itemRemoved(e);
				}
			}
		}

		private final View m_view;
	}

	/**
	 * Flag masks of the Flags property. BRANCH_ALL and BRANCH_NONE hold the masks that isBranchAll
	 * and isBranchNone test (0x10000 and 0x20000), and READ_ONLY holds the mask that isReadOnly
	 * tests.
	 */
	final static int BRANCH_ALL = 0x00010000;
	final static int BRANCH_NONE = 0x00020000;
	/**
	 * Scope bits that can be combined with OR. SCOPE_DEFAULT is 0x1 | 0x2, which is 3.
	 */
	final static int SCOPE_SELF = 0x1;
	final static int SCOPE_ALLPROPERTIES = 0x2;
	/**
	 * The default scope value: self and all properties.
	 */
	final static int SCOPE_DEFAULT = SCOPE_SELF | SCOPE_ALLPROPERTIES;
	/**
	 * Same value as the mask in isReadOnly, so a Flags value of 0x10000000 or any value with that
	 * bit set reads as read-only.
	 */
	final static int READ_ONLY = 0x10000000;
	// Item types shared at create view time:
	//    -2 means share no items
	//    -1 means share all items
	//    otherwise, use the type id list to indicate which types to share.	
	int[] m_typesSharedOnCreate;

	/**
	 * Returns a new proxy object for every call, each bound to the given context, so two calls
	 * never return the same object even for the same context.
	 */
	LiveObject.WebCacheLiveObject getProxy(final ArtifactCacheManager.Context c)
	{
		return new WebCacheView(c, this);
	}

	/**
	 * Proxy over a View for use inside an ArtifactCacheManager.Context. Reads are passed to the
	 * wrapped view (m_liveObject), and setters go through the proxy base class's setValue with
	 * property names. Folder, member and root lookups ask the context's ArtifactCache and answer
	 * null or an empty array when the cache is missing or holds no data for this view.
	 */
	public static class WebCacheView extends LiveObject.WebCacheLiveObject implements ArtifactCacheManager.Securable, ArtifactCacheManager.SecurableContainer
	{
		/**
		 * Types queued by shareItems while the wrapped view is still new. update() turns them into
		 * the class-ID list that the create command sends. The field stays null until the first
		 * shareItems call.
		 */
		private TypeCollection m_types;

		protected WebCacheView(ArtifactCacheManager.Context c, View v)
		{
			super(c, v);
		}
		/**
		 * Builds an unsaved child view of p that is variant, writable and branched. Its root
		 * folder comes from root, and its working folder is the path of p's own root folder. The
		 * view is wrapped as a writable proxy, and the Folder type is queued so folder items are
		 * shared. Nothing reaches the server until update() is called on the result.
		 */
		public static WebCacheView create
		(
			final ArtifactCacheManager.Context c,
			final WebCacheView p,
			final String name,
			final String desc,
			final Folder.WebCacheFolder root,
			final ViewConfiguration cfg
		)
		{
			// Both the parent proxy and the root folder proxy are dereferenced just below, so null
			// arguments are reported before any view is built.
			if(p == null || root == null)
				Assert.nullArgument("prnt == null || root == null");
			final View pm = (View)p.m_liveObject;
			// The arguments are, in order: variant view true, read-only false, then name,
			// description, root folder, working folder, configuration, and branched true.
			final View nv
				= new View(pm, true, false, name, desc, (Folder)root.m_liveObject, pm.getRootFolder().getPath(), cfg, true);
			final WebCacheView v = new WebCacheView(c, nv);
			v.m_isWritable = true;
			// The type is looked up by name through the context's server, and shareItems casts it
			// to an item type. Every view created this way therefore shares folders.
			final com.cylavan.Type.WebCacheType t = c.getServer().findType("Folder");
			v.shareItems((Item.Type.WebCacheItemType)t);
			return v;
		}
		/**
		 * Specifies an item share.  The item share will not take place however until
		 * the update () method is called on this object.  Only has an effect on a new view.
		 * @param t Non-null type object.  This type defines the items which should be shared into
		 * this view's configuration.
		 * @see #update()
		 */
		public void shareItems(final Item.Type.WebCacheItemType t)
		{
			// Once the view exists on the server, the share list can no longer be sent, so the
			// call does nothing.
			if (!m_liveObject.isNew())
			{
				return;
			}
			if (m_types == null)
			{
				m_types = new TypeCollection();
			}
			m_types.add(t.m_type, false);
		}
		/**
		 * Returns a manager which can check items out of this view.
		 */
		public CheckoutManager.WebCacheCheckoutManager createCheckoutManager(final CheckoutOptions options)
		{
			final CheckoutManager cm = ((View)m_liveObject).createCheckoutManager(options);
			return new CheckoutManager.WebCacheCheckoutManager(m_context, cm);
		}
		/**
		 * Applies any changes made to this view back to the CylaVan server.
		 */
		public void update()
		{
			// For a new view, copies the class IDs of the queued types into the wrapped view's
			// m_typesSharedOnCreate before the base update runs the create. The create command
			// then sends exactly these IDs. If shareItems was never called, the field keeps the
			// empty array that intiialize set.
			if (m_liveObject.isNew())
			{
				final Object[] types = (m_types == null)? null : m_types.toArray();
				if (types != null)
				{
					((View)m_liveObject).m_typesSharedOnCreate = new int[types.length];
					for (int i = 0; i < types.length; ++i)
					{
						((View)m_liveObject).m_typesSharedOnCreate[i] = ((com.cylavan.Type)types[i]).getClassID();
					}
				}
			}
			// For a new view the base update leads to View.update, which creates the view and
			// gives it a server ID.
			super.update();
			// Points the context at the view's server ID after the update, so later calls made
			// through this context address the saved view.
			m_context.viewID = ((View)m_liveObject).getID();
		}
		View getView()
		{
			return (View)m_liveObject;
		}
		/**
		 * Retrieves the project that this view belongs to.
		 */
		public Project.WebCacheProject getProject()
		{
			// Works on a copy of the context with viewID set to -1. The project proxy is then not
			// tied to this view, and this proxy's own context stays unchanged.
			final ArtifactCacheManager.Context c = m_context.copy();
			c.viewID = -1;
			return new Project.WebCacheProject(c, ((View)m_liveObject).getProject());
		}
		/**
		 * Returns the set of labels associated with this view.
		 * @return An array of label objects.
		 */
		public Label.WebCacheLabel[] getLabels()
		{
			// Wraps every label of the wrapped view in this proxy's context. The result has the
			// same length and order as View.getLabels().
			final Label[] ll = getView().getLabels();
			final Label.WebCacheLabel[] hh = new Label.WebCacheLabel[ll.length];
			for (int i = 0; i < ll.length; ++i)
			{
				hh[i] = new Label.WebCacheLabel(m_context, ll[i]);
			}
			return hh;
		}
		/**
		 * Returns the set of active labels of this view.
		 * @see #getLabels ()
		 */
		public Label.WebCacheLabel[] getActiveLabels()
		{
			// Same as getLabels, but based on the wrapped view's active labels, which already
			// leave out deleted ones.
			final Label[] ll = getView().getActiveLabels();
			final Label.WebCacheLabel[] hh = new Label.WebCacheLabel[ll.length];
			for (int i = 0; i < ll.length; ++i)
			{
				hh[i] = new Label.WebCacheLabel(m_context, ll[i]);
			}
			return hh;
		}
		/**
		 * Locates and returns the label with the given ID, or null if there is none.
		 */
		public Label.WebCacheLabel findLabel(final int i)
		{
			// A null result from the wrapped view stays null instead of being wrapped. The special
			// IDs -1 and -2 are handled inside View.findLabel.
			final Label l = getView().findLabel(i);
			if (l == null)
			{
				return null;
			}
			return new Label.WebCacheLabel(m_context, l);
		}
		/**
		 * Returns all the views which derive from this view.
		 */
		public WebCacheView[] getDerivedViews()
		{
			// Resolves each derived view by ID through the project proxy, so every element carries
			// a context at project level. If findView returns null for an ID, that null is stored
			// in the array as well.
			final Project.WebCacheProject p = getProject();
			final View[] tt = ((View)m_liveObject).getDerivedViews();
			final Vector v = new Vector();
			for (int i = 0; i < tt.length; ++i)
			{
				final WebCacheView t = p.findView(tt[i].getID());
				v.add(t);
			}
			return (WebCacheView[])v.toArray(new WebCacheView[0]);
		}
		/**
		 * Retrieves the parent view ( assumes a view hierarchy ) for this view.  If this view
		 * has no parent, this method will return null.
		 */
		public WebCacheView getParentView()
		{
			// A root view has no parent and gives null. Otherwise the parent is found again
			// through a project proxy, so it gets the same kind of context as getDerivedViews
			// gives.
			final View p = ((View)m_liveObject).getParentView();
			if (p == null)
			{
				return null;
			}
			return getProject().findView(p.getID());
		}
		/**
		 * Obtains the folder which is the root of this view, or null if this view is not cached.
		 */
		public Folder.WebCacheFolder getRootFolder()
		{
			// Returns null in three cases: the context has no artifact cache, this view is not
			// cached, or the cache has no root folder for the context's user.
			final ArtifactCache c = m_context.getArtifactCache();
			if (c == null)
			{
				return null;
			}
			if(!c.isCached(this))
			{
				return null;
			}
			final Folder f = c.getRootFolder(m_context.getUserEx(), (View)m_liveObject);
			if (f == null)
			{
				return null;
			}
			return new Folder.WebCacheFolder(m_context, f);
		}
		/**
		 * Rights changes and queries through the proxy go through JobRunner with the context's
		 * user and cache manager instead of View.setRights and View.getRights. The overloads that
		 * take a type apply to members of that type inside the view.
		 */
		public void setRights(final ACE.WebCacheACE[] aa)
		{
			JobRunner.assign(m_context.getUserEx(), m_context.getArtifactCacheManager(), (View)m_liveObject, aa);
		}
		public ACE.WebCacheACE[] getRights()
		{
			return JobRunner.queryRights(m_context.getUserEx(), m_context.getArtifactCacheManager(), (View)m_liveObject);
		}
		public void setRights(final com.cylavan.Type.WebCacheType t, final ACE.WebCacheACE[] aa)
		{
			JobRunner.assign(m_context.getUserEx(), m_context.getArtifactCacheManager(), (View)m_liveObject, aa, t.m_type);
		}
		public ACE.WebCacheACE[] getRights(final com.cylavan.Type.WebCacheType t)
		{
			return JobRunner.queryRights(m_context.getUserEx(), m_context.getArtifactCacheManager(), (View)m_liveObject, t.m_type);
		}
		/**
		 * Searches in this view for the given view member with the specified ID.
		 */
		public ViewMember.WebCacheViewMember findViewMember(final ViewMember.Type.WebCacheViewMemberType t, final int id)
		{
			// Returns null for a null type, a missing cache, or a view and type pair that the
			// cache has not stored. Otherwise the member is looked up by this view's ID, the
			// type's name and the given ID.
			if (t == null)
			{
				return null;
			}
			final ArtifactCache c = m_context.getArtifactCache();
			if (c == null)
			{
				return null;
			}
			if(!c.isCached(this, t))
			{
				return null;
			}
			final String s = t.getName();
			final ViewMember vm = c.findViewMember(m_context.getUserEx(), m_liveObject.getID(), s, id);
			return (vm == null)? null : (ViewMember.WebCacheViewMember)vm.getProxy(m_context);
		}
		/**
		 * Returns all the view members of the specified type belonging to this view.
		 * <p><b>Note:</b>Folders are a special case.  If the system detects the specified type is for folders, the method will
		 * also include the root folder.
		 */
		public ViewMember.WebCacheViewMember[] getViewMembers(final ViewMember.Type.WebCacheViewMemberType t, final Filter.WebCacheFilter f)
		{
			// The root folder is fetched first, because a null root already means the view is not
			// cached. Every failed check gives an empty array, never null, so callers can loop
			// over the result without testing it.
			final Folder.WebCacheFolder root = getRootFolder();
			if ((t == null) || (root == null))
			{
				return new ViewMember.WebCacheViewMember[0];
			}
			final ArtifactCache c = m_context.getArtifactCache();
			if (c == null)
			{
				return new ViewMember.WebCacheViewMember[0];
			}
			if(!c.isCached(this, t))
			{
				return new ViewMember.WebCacheViewMember[0];
			}
			// Item types are gathered by a walk down from the root folder; the true argument asks
			// for that recursive walk. Other view member types come straight from the cache.
			if (t instanceof Item.Type.WebCacheItemType)
			{
				// For the Folder type the root is put first and the gathered folders follow. A
				// root with two folders below it gives three entries, with the root at index 0.
				if (t.getName().equals("Folder"))
				{
					final Item.WebCacheItem[] ff = root.getItems((Item.Type.WebCacheItemType)t, f, true);
					final Vector v = new Vector();
					v.add(root);
					for (int j = 0; j < ff.length; ++j)
					{
						v.add(ff[j]);
					}
					final int sz = v.size();
					// The array has the type Folder.WebCacheFolder[], so every element gathered
					// here must be a folder proxy.
					return (Folder.WebCacheFolder[])v.toArray(new Folder.WebCacheFolder[sz]);
				}
				return root.getItems((Item.Type.WebCacheItemType)t, f, true);
			}
			// Members of types that are not items are read from the cache for this view and the
			// underlying type, then each one is wrapped through its own getProxy.
			final ViewMember[] vv = c.getViewMembers(m_context.getUserEx(), getView(), (ViewMember.Type)t.m_type);
			final ViewMember.WebCacheViewMember[] hh = TypeCollection.toArray(t, vv.length);
			for (int i = 0; i < vv.length; ++i)
			{
				hh[i] = (ViewMember.WebCacheViewMember)vv[i].getProxy(m_context);
			}
			return hh;
		}
		/**
		 * Retrieves the Full format name for this view.  The full name
		 * is a fully qualified name in the view tree rooted at the project root view.
		 */
		public String getFullName()
		{
			return ((View)m_liveObject).getFullName();
		}
		/**
		 * Reports the deleted status of this view.
		 */
		public boolean isDeleted()
		{
			return ((View)m_liveObject).isDeleted();
		}
		/**
		 * Reports the reference status of this view.
		 */
		public boolean isReference()
		{
			return ((View)m_liveObject).isReference();
		}
		/**
		 * Reports the read-only status of this view.
		 */
		public boolean isReadOnly()
		{
			return ((View)m_liveObject).isReadOnly();
		}
		/**
		 * Reports the root status of this view.
		 */
		public boolean isRoot()
		{
			return ((View)m_liveObject).isRoot();
		}
		/**
		 * Reports the branch status of this view.
		 */
		public boolean isBranch()
		{
			return ((View)m_liveObject).isBranch();
		}
		/**
		 * Reports the non-derived status of this view.
		 */
		public boolean isNonDerived()
		{
			return ((View)m_liveObject).isNonDerived();
		}
		/**
		 * Reports the branch all status of this view.
		 */
		public boolean isBranchAll()
		{
			return ((View)m_liveObject).isBranchAll();
		}
		/**
		 * Reports the branch none status of this view.
		 */
		public boolean isBranchNone()
		{
			return ((View)m_liveObject).isBranchNone();
		}
		/**
		 * Reports the branch-on-share status of this view.
		 */
		public boolean isBranchOnShare()
		{
			return ((View)m_liveObject).isBranchOnShare();
		}
		/**
		 * Returns the name of this view.
		 */
		public String getName()
		{
			return ((View)m_liveObject).getName();
		}
		/**
		 * Gives this view a new name.
		 */
		public void setName(final String name)
		{
			// Setters write through the proxy's setValue by property name instead of calling the
			// wrapped view's setter. "Name" and "Description" are also the names that
			// View.setValue does not defer for a new view.
			super.setValue("Name", name);
		}
		/**
		 * Returns the start effective date of this view.
		 */
		public DateTime getStartDate()
		{
			return ((View)m_liveObject).getStartDate();
		}
		/**
		 * Sets the start effective date of this view.
		 */
		public void setStartDate(final DateTime t)
		{
			// "StartDate" and "EndDate" are the same strings as StartDateProperty.NAME and
			// EndDateProperty.NAME.
			super.setValue("StartDate", t);
		}
		/**
		 * Returns the end effective date of this view.
		 */
		public DateTime getEndDate()
		{
			return ((View)m_liveObject).getEndDate();
		}
		/**
		 * Sets the end effective date of this view.
		 */
		public void setEndDate(final DateTime t)
		{
			super.setValue("EndDate", t);
		}
		/**
		 * Retrieves the view's description.
		 */
		public String getDescription()
		{
			return ((View)m_liveObject).getDescription();
		}
		/**
		 * Sets a description for this view.
		 */
		public void setDescription(final String newDesc)
		{
			super.setValue("Description", newDesc);
		}
		/**
		 * Returns a manager which you can use to check in files to this view.
		 */
		public CheckinManager.WebCacheCheckinManager createCheckinManager(final CheckinOptions options)
		{
			final CheckinManager cm = ((View)m_liveObject).createCheckinManager(options);
			return new CheckinManager.WebCacheCheckinManager(m_context, cm);
		}
		/**
		 * Modifies the type of the given view.
		 */
		public void setViewType(final ViewType vt)
		{
			// The proxy is marked writable before the wrapped view is changed directly.
			// View.setViewType also checks the server's supported features.
			makeWritable();
			((View)m_liveObject).setViewType(vt);
		}
		/**
		 * Retrieves the type of the given view.
		 */
		public ViewType getViewType()
		{
			return ((View)m_liveObject).getViewType();
		}
		/**
		 * Reports what item types have been at least partially cached in this view.
		 */
		public ViewMember.Type.WebCacheViewMemberType[] getCachedTypes()
		{
			// Unlike the other lookups here, this method uses the context's ArtifactCache without
			// testing it for null, so the view must have a cache. Each cached type is returned as
			// its proxy, in the order of the cache's collection.
			final ArtifactCache c = m_context.getArtifactCache();
			final TypeCollection tc = c.getTypes(m_context.getUserEx(), (View)m_liveObject);
			final com.cylavan.Type[] tt = (com.cylavan.Type[])tc.toArray(new com.cylavan.Type[tc.size()]);
			final ViewMember.Type.WebCacheViewMemberType[] t1 = new ViewMember.Type.WebCacheViewMemberType[tt.length];
			for (int i = 0; i < tt.length; ++i)
			{
				t1[i] = (ViewMember.Type.WebCacheViewMemberType)tt[i].getProxy(m_context);
			}
			return t1;
		}
		public ViewConfiguration getConfiguration()
		{
			return ((View)m_liveObject).getConfiguration();
		}
		/**
		 * This method permits a listener to be notified of changes to view members of the
		 * specified type in this view.
		 * @see ViewMemberListener
		 */
		public void addViewMemberListener(final WebCacheViewMemberListener wl, final ViewMember.Type.WebCacheViewMemberType t)
		{
			// Null arguments are ignored without any signal. The registration is kept by the
			// ArtifactCache, not by the wrapped view's own marshalers, so
			// View.removeViewMemberListener does not reach it.
			if ((t == null) || (wl == null))
			{
				return;
			}
			final ArtifactCache c = m_context.getArtifactCache();
			c.addViewMemberListener(t.m_type, getView(), wl);
		}
		/**
		 * This method permits a listener to be notified of changes to the labels of this view.
		 * @see LabelListener
		 */
		public void addLabelListener(final WebCacheLabelListener ll)
		{
			if (ll == null)
			{
				return;
			}
			final ArtifactCache c = m_context.getArtifactCache();
			c.addLabelListener(getView(), ll);
		}
		/**
		 * View.setDefaultPath writes the default path fragment of the root folder, so the wrapped
		 * view must be able to load its root folder.
		 */
		public void setDefaultPath(final String defaultPath)
		{
			makeWritable();
			((View)m_liveObject).setDefaultPath(defaultPath);
		}
		public String getDefaultPath()
		{
			return ((View)m_liveObject).getDefaultPath();
		}
	}
	/**
	 * Masks for the Flags property: isReference tests 1, isBranch tests 4 and isNonDerived tests
	 * 8, the same values as these constants. ROOT is not tested by isRoot, which checks whether
	 * there is a parent view.
	 */
	final static int REFERENCE = 0x00000001;
	final static int ROOT = 0x00000002;
	final static int BRANCH = 0x00000004;
	final static int NON_DERIVED = 0x00000008;
	private final static String EMPTY = "";
	/**
	 * Bit in ShareFlags, a property separate from Flags, that isBranchOnShare and setBranchOnShare
	 * read and write. Its value is 1.
	 */
	private final static int BRANCH_ON_SHARE = 0x00000001;

	/**
	 * Gives empty bodies for every FolderUpdateListener callback except folderRemoved, so
	 * FolderUpdateAdapterEx only has to implement that one.
	 */
	private abstract static class FolderUpdateAdapter implements FolderUpdateListener
	{
		public void folderAdded(FolderUpdateEvent event)
		{}
		public void folderChanged(FolderUpdateEvent event)
		{}
		public void folderMoved(FolderUpdateEvent event)
		{}
	}

	/**
	 * Enumerated view types that are compared by ID alone. equals and hashCode use only m_id, so a
	 * ViewType built by fromValue for a known ID also equals the matching constant.
	 */
	public static final class ViewType extends EnumeratedValue
	{
		private static final long serialVersionUID = -9002218511208119716L;
		private ViewType(final int id)
		{
			m_id = id;
		}
		public int getID()
		{
			return m_id;
		}
		public int getCode()
		{
			return getID();
		}
		/**
		 * IDs 0 to 3 are the constants in ALL. fromID finds only these IDs and returns null for
		 * any other.
		 */
		public static final ViewType UNKNOWN = new ViewType(0);
		public static final ViewType MAIN = new ViewType(1);
		public static final ViewType SANDBOX = new ViewType(2);
		public static final ViewType RELEASE = new ViewType(3);
		public static final ViewType[] ALL = {UNKNOWN, MAIN, SANDBOX, RELEASE};
		/**
		 * Accepts only values whose parent property is the view type's TypeProperty; null and any
		 * other value give null. A known ID on the same server returns the shared constant, after
		 * v.copyInto has been called on it. For example, code 2 gives SANDBOX. An unknown code
		 * such as 7, or a known code when the server differs, gives a new ViewType after the same
		 * copy.
		 */
		public static ViewType fromValue(final EnumeratedValue v)
		{
			if (v != null && v.getParentProperty() instanceof View.Type.TypeProperty)
			{
				for (int i = 0; i < ALL.length; ++i)
				{
					if (ALL[i].getID() == v.getCode() && sameServer(ALL[i], v))
					{
						v.copyInto(ALL[i]);
						return ALL[i];
					}
				}
			}
			if (v != null && v.getParentProperty() instanceof View.Type.TypeProperty)
			{
				final ViewType vt = new ViewType(v.getCode());
				v.copyInto(vt);
				return vt;
			}
			return null;
		}
		/**
		 * Linear search over ALL. fromID(5) gives null, so getViewType returns null for a stored
		 * type ID that is not listed.
		 */
		public static ViewType fromID(final int id)
		{
			for (int i = 0; i < ALL.length; ++i)
			{
				if (ALL[i].getID() == id)
				{
					return ALL[i];
				}
			}
			return null;
		}
		/**
		 * Equality by ID matches hashCode, which returns the ID itself. MAIN therefore hashes to
		 * 1.
		 */
		public boolean equals(final Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o instanceof ViewType)
			{
				return m_id == ((ViewType)o).m_id;
			}
			return false;
		}
		public int hashCode()
		{
			return m_id;
		}
		private final int m_id;
	}




  /**
   * Server ID of the view, -1 while it has none. getID returns it directly when it is not -1, and
   * isAccessible treats -1 as inaccessible unless the view is new.
   */
  protected     int                          m_nViewID;
  private       Project                      m_project;
  /**
   * Names from the root view down to this one, joined by slashes. buildFullName sets it in
   * update(), and the base-view constructor copies it from the base. It is empty before either
   * runs.
   */
  private       String                       m_fullName;
  private       String                        m_sRootDir;
  private       String                        m_sOverrideRootDir;
  /**
   * Set by refreshCache once properties have been loaded. populate and isRefreshRequired test it,
   * and discard clears it.
   */
  private       boolean                      m_bPopulated;
  /**
   * Set by discard, and cleared again after retrieveProperties refreshes the view. While it is set
   * and the view is not deleted, getDefaultValue fetches properties again on every read of a
   * cached property.
   */
  private       boolean                      m_bDiscarded;
  private       View                         m_parentView;
  /**
   * Base configuration sent with the create command. It is the tip configuration when none was
   * given, and its isTip decides whether createView asks the server to copy the full
   * configuration.
   */
  private       ViewConfiguration            m_configForCreate;
  private       boolean                      m_bIsVariantView;
  private       boolean                      m_bIsROView;
  /**
   * Command VMID of the root folder chosen for the create command, or -1 for the branched-variant
   * constructor.
   */
  private       int                          m_nRootFolderID;       // root folder id for create view (only)
  private       String                       m_defaultWorkingFolder;// to use for create view (only)
  
  private       boolean                      m_bIsBranched;         // for create view (only)
	
	/**
	 * Server metadata for the view type. getProperty maps each internal property name to a typed
	 * Property subclass, so that PropertyCollection can expose them as typed fields. Names it does
	 * not match are passed to the base class.
	 */
	public static final class Type extends LiveObject.Type {
    public static final String NAME = "View";

    protected Type(Server server, com.cylavan.Type.MetaData metaData) {
      super(server, metaData);
    }

    protected Property getProperty(Property.MetaData metaData) {
      Property property = null;
      // Matching is by exact internal name with case counted. A new view property needs a branch
      // in this chain and a field in PropertyCollection. The promotion-state property is built
      // from metadata passed through ObjectProperty.fixup with the PROMOTION_STATE type.
      String internalName = metaData.getInternalName();
      if (internalName.equals("CreatedUserID"))
        return new LiveObject.Type.CreatedByProperty(this, metaData); 
      else if (internalName.equals("CreatedTime"))
        return new LiveObject.Type.CreatedTimeProperty(this, metaData); 
      else if (internalName.equals("DeletedUserID"))
        return new LiveObject.Type.DeletedByProperty(this, metaData); 
      else if (internalName.equals("DeletedTime"))
        return new LiveObject.Type.DeletedTimeProperty(this, metaData); 
      else if (internalName.equals("Name"))
        return new LiveObject.Type.NameProperty(this, metaData); 
      else if (internalName.equals("Description"))
        return new LiveObject.Type.DescriptionProperty(this, metaData); 
      else if (internalName.equals("ID"))
        return new TypedResource.Type.IDProperty(this, metaData); 
      else if (internalName.equals(RootFolderIDProperty.NAME))
    	  return new RootFolderIDProperty(this, metaData);
      else if (internalName.equals(PromotionStateProperty.NAME))
        return new PromotionStateProperty(this, ObjectProperty.fixup(metaData, getServer().getTypes().PROMOTION_STATE));
      else if (internalName.equals(IsDeleteCompleteProperty.NAME))
        return new IsDeleteCompleteProperty(this, metaData);
      else if (internalName.equals("Flags"))
        return new LiveObject.Type.FlagsProperty(this, metaData);
      else if (internalName.equals(ShareFlagsProperty.NAME))
        return new ShareFlagsProperty(this, metaData);
      else if (internalName.equals("WorkingFolder"))
        return new LiveObject.Type.WorkingFolderProperty(this, metaData); 
      else if (internalName.equals(IsPurgedProperty.NAME))
        return new IsPurgedProperty(this, metaData); 
      else if (internalName.equals(ParentViewProperty.NAME))
        return new ParentViewProperty(this, metaData); 
      else if (internalName.equals(ResolvedViewProperty.NAME))
        return new ResolvedViewProperty(this, metaData); 
      else if (internalName.equals("ProjectID"))
        return new TypedResource.Type.ProjectProperty(this, metaData); 
    else if (internalName.equals(BaseConfigurationTypeProperty.NAME))
      return new BaseConfigurationTypeProperty(this, metaData); 
    else if (internalName.equals(BaseConfigurationDataProperty.NAME))
      return new BaseConfigurationDataProperty(this, metaData); 
    else if (internalName.equals(TypeProperty.NAME))
        return new TypeProperty(this, metaData); 
    else if (internalName.equals(StartDateProperty.NAME))
        return new StartDateProperty(this, metaData); 
    else if (internalName.equals(EndDateProperty.NAME))
        return new EndDateProperty(this, metaData); 
      else
        property = super.getProperty(metaData);
      // Only reached for names that none of the branches above matched, through the base class's
      // getProperty.
      return property;
    }

    /**
     * Returns the view-specific collection, so getProperties() can cast to Type.PropertyCollection
     * and reach the typed fields.
     */
    protected com.cylavan.PropertyCollection newPropertyCollection(Property[] properties) {
      return new PropertyCollection(this, properties);
    }

    /**
     * Bound to the internal name "RootMemberID".
     */
    public static final class RootFolderIDProperty extends IntegerProperty {
      public  static final String NAME = "RootMemberID";
      RootFolderIDProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }
    /**
     * Typed as a date-time, but getBaseConfiguration reads it as an OLE time number. For label and
     * promotion-state bases that number is cast to an int ID, so 42.0 means ID 42.
     */
    public static final class BaseConfigurationDataProperty extends DateTimeProperty {
    public  static final String NAME = "BaseConfigData";
    BaseConfigurationDataProperty(Type type, Property.MetaData metaData) {
      super(type, metaData);
    }
  }
    /**
     * Integer that getBaseConfiguration switches on. 0 means a configuration on the parent view
     * (or on this view when there is no parent), 1 a label, 2 a time and 3 a promotion state.
     */
    public static final class BaseConfigurationTypeProperty extends IntegerProperty {
    public  static final String NAME = "BaseConfigType";
    BaseConfigurationTypeProperty(Type type, Property.MetaData metaData) {
      super(type, metaData);
    }
  }

    /**
     * As an ObjectProperty, its raw Integer value is turned into an object by the transformTRV
     * call in getValue.
     */
    public static final class ResolvedViewProperty extends ObjectProperty {
      public  static final String NAME = "ResolvedViewID";
      ResolvedViewProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }
    public static final class ParentViewProperty extends ObjectProperty {
      public  static final String NAME = "ParentViewID";
      ParentViewProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }

    public static final class IsPurgedProperty extends BooleanProperty {
      public  static final String NAME = "IsViewPurged";
      IsPurgedProperty(Type type, Property.MetaData metaData) {
        super(type, fixup(metaData));
      }
    }

    /**
     * Also an ObjectProperty. getProperty passes its metadata through ObjectProperty.fixup with
     * the promotion-state type before building it.
     */
    public static final class PromotionStateProperty extends ObjectProperty {
      public  static final String NAME = "PromotionID";
      PromotionStateProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }

    public static final class IsDeleteCompleteProperty extends BooleanProperty {
      public  static final String NAME = "DeleteComplete";
      IsDeleteCompleteProperty(Type type, Property.MetaData metaData) {
        super(type, fixup(metaData));
      }
    }

    /**
     * Enumerated property whose values are ViewType instances. createInstance maps stored integers
     * through ViewType.fromID. A ViewType given by a caller is converted to this property's own
     * enumerated value by ID.
     */
    public static final class TypeProperty extends EnumeratedProperty
    {
        public static final String NAME = "Type";

        TypeProperty(Type paramType, Property.MetaData metaData)
        {
            super(paramType, metaData);
        }

        protected EnumeratedValue createInstance(int i)
        {
            return ViewType.fromID(i);
        }

        /**
         * A null ViewType stays null. Otherwise findValue is called with the ViewType's ID, so
         * MAIN looks up value 1.
         */
        public EnumeratedValue fromValue(ViewType viewType)
        {
            if(viewType == null)
                return null;
            else
                return findValue(viewType.getID());
        }

        /**
         * Lets callers pass a ViewType, as setViewType does, by converting it before the base
         * conversion. Other objects reach the base method unchanged.
         */
        protected EnumeratedValue[] toEnumeratedValues(Object obj)
        {
            if(obj instanceof ViewType)
                obj = fromValue((ViewType)obj);
            return super.toEnumeratedValues(obj);
        }
    }

    public static final class StartDateProperty extends DateTimeProperty {
      public  static final String NAME = "StartDate";
      StartDateProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }
    public static final class EndDateProperty extends DateTimeProperty {
      public  static final String NAME = "EndDate";
      EndDateProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }

	/**
	 * ShareFlags is a separate integer from Flags. Bit 1 of it is the branch-on-share setting.
	 */
	public static final class ShareFlagsProperty extends IntegerProperty {
      public  static final String NAME = "ShareFlags";
      ShareFlagsProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }
    

    /**
     * Each field is resolved by name through find once, when the collection is built. The casts
     * require each found property to be the subclass that getProperty built for that name. discard
     * tests NAME for null before it reads the view's name.
     */
    public static final class PropertyCollection extends com.cylavan.PropertyCollection {
      public  final   LiveObject.Type.CreatedByProperty       CREATED_BY        = (LiveObject.Type.CreatedByProperty)find("CreatedUserID");
      public  final   LiveObject.Type.CreatedTimeProperty     CREATED_TIME      = (LiveObject.Type.CreatedTimeProperty)find("CreatedTime");
      public  final   LiveObject.Type.DeletedByProperty       DELETED_BY        = (LiveObject.Type.DeletedByProperty)find("DeletedUserID");
      public  final   LiveObject.Type.DeletedTimeProperty     DELETED_TIME      = (LiveObject.Type.DeletedTimeProperty)find("DeletedTime");
      public  final   LiveObject.Type.NameProperty            NAME              = (LiveObject.Type.NameProperty)find("Name");
      public  final   LiveObject.Type.DescriptionProperty     DESCRIPTION       = (LiveObject.Type.DescriptionProperty)find("Description");
      public  final   TypedResource.Type.IDProperty                    ID                = (TypedResource.Type.IDProperty)find("ID");
      public  final   RootFolderIDProperty                   ROOT_FOLDER_ID  = (RootFolderIDProperty)find(RootFolderIDProperty.NAME);
      public  final   PromotionStateProperty                 PROMOTION_STATE  = (PromotionStateProperty)find(PromotionStateProperty.NAME);
      public final    BaseConfigurationDataProperty BASE_CONFIGURATION_DATA = (BaseConfigurationDataProperty)find(BaseConfigurationDataProperty.NAME);
      public final    BaseConfigurationTypeProperty BASE_CONFIGURATION_TYPE = (BaseConfigurationTypeProperty)find(BaseConfigurationTypeProperty.NAME);
      public final ResolvedViewProperty RESOLVED_VIEW = (ResolvedViewProperty)find(ResolvedViewProperty.NAME);
      public final ParentViewProperty PARENT_VIEW = (ParentViewProperty)find(ParentViewProperty.NAME);
      public  final   TypedResource.Type.ProjectProperty               PROJECT           = (TypedResource.Type.ProjectProperty)find("ProjectID");
      public  final   LiveObject.Type.FlagsProperty           FLAGS             = (LiveObject.Type.FlagsProperty)find("Flags");
      public  final   ShareFlagsProperty           SHARE_FLAGS             = (ShareFlagsProperty)find(ShareFlagsProperty.NAME);
      public  final   IsDeleteCompleteProperty               IS_DELETE_COMPLETE  = (IsDeleteCompleteProperty)find(IsDeleteCompleteProperty.NAME);
      public  final   IsPurgedProperty                       IS_PURGED         = (IsPurgedProperty)find(IsPurgedProperty.NAME);
      public  final   LiveObject.Type.WorkingFolderProperty   WORKING_FOLDER    = (LiveObject.Type.WorkingFolderProperty)find("WorkingFolder");
      public final    TypeProperty TYPE = (TypeProperty)find(TypeProperty.NAME);
      public final    StartDateProperty START_DATE = (StartDateProperty)find(StartDateProperty.NAME);
      public final    EndDateProperty END_DATE = (EndDateProperty)find(EndDateProperty.NAME);

      protected PropertyCollection(Type dtype, Property[] aprops) {
        super(dtype, aprops);
      }
    }
  }

  /**
   * The cast relies on Type.newPropertyCollection having built a view-specific collection.
   */
  public Type.PropertyCollection getProperties() {
    return (Type.PropertyCollection)getType().getProperties();
  }

  /**
   * Create a child view of this view sharing all of its items.
   * @param newViewName the name of the new view.
   * @param newViewDescription the description of the new view.
   * @param rootDirectory the root folder of the new view.
   * @param workingFolder the working folder of the new view.
   * @param cfg the configuration of the new view.
   * @param newViewIsBranched whether the new view is branched.
   * @return a live object representing the newly created view.
   **/
  public View createChildViewShareAllItems(String newViewName, String newViewDescription,
    Folder rootDirectory, String workingFolder, ViewConfiguration cfg,
    boolean newViewIsBranched)
  {
    // Nothing reaches the server here; the caller must call update() on the returned view. The
    // constructor throws IllegalArgumentException if the name, description, root folder or working
    // folder is null. The variant flag is true and the read-only flag false.
    View newView = new View(this,true,false,newViewName, newViewDescription,
    		rootDirectory,workingFolder,cfg, newViewIsBranched);
    
	int[] typeIds =  {-1};  // all types
	newView.m_typesSharedOnCreate = typeIds;
    return newView;
  }

  /**
   * Create a child view of this view - default shared items
   * @param newViewName the name of the new view.
   * @param newViewDescription the description of the new view.
   * @param rootDirectory the root folder of the new view.
   * @param workingFolder the working folder of the new view.
   * @param cfg the configuration of the new view.
   * @param newViewIsBranched whether the new view is branched.
   * @return a live object representing the newly created view.
   **/
  public View createChildViewShareDefaultItems(String newViewName, String newViewDescription,
	Folder rootDirectory, String workingFolder, ViewConfiguration cfg,
	boolean newViewIsBranched)
  {
	View newView = new View(this,true,false,newViewName, newViewDescription,
			rootDirectory,workingFolder, cfg, newViewIsBranched);
    
    // An empty list, unlike {-1} for all types or {-2} for none, is what the default-sharing
    // factory sends.
    int[] typeIds =  {};  // default types
    newView.m_typesSharedOnCreate = typeIds;
	return newView;
  }
  /**
   * Create a child view of this view sharing none of its items.
   * @param newViewName the name of the new view.
   * @param newViewDescription the description of the new view.
   * @param rootDirectory the root folder of the new view.
   * @param workingFolder the working folder of the new view.
   * @param cfg the configuration of the new view.
   * @param newViewIsBranched whether the new view is branched.
   * @return a live object representing the newly created view.
   **/
  public View createChildViewShareNoItems(String newViewName, String newViewDescription,
	Folder rootDirectory, String workingFolder, ViewConfiguration cfg,
	boolean newViewIsBranched)
  {
	View newView = new View(this,true,false,newViewName, newViewDescription,
			rootDirectory,workingFolder, cfg, newViewIsBranched);
		
    int[] typeIds =  {-2};  // no types
    newView.m_typesSharedOnCreate = typeIds;
	return newView;
  }
  /**
   * Create a child view of this view, sharing the specified item types.
   * @param newViewName the name of the new view.
   * @param newViewDescription the description of the new view.
   * @param rootDirectory the root folder of the new view.
   * @param workingFolder the working folder of the new view.
   * @param cfg the configuration of the new view.
   * @param newViewIsBranched whether the new view is branched.
   * @param typesToShare a collection of item types that will be shared among views (if any).
   * @return a live object representing the newly created view.
   **/
  public View createChildViewShareTheseItems(String newViewName, String newViewDescription,
	Folder rootDirectory, String workingFolder, ViewConfiguration cfg,
	boolean newViewIsBranched, TypeCollection typesToShare)
  {
      View newView = null;

      // A null collection falls back to the default factory. An empty collection that is not null
      // also gives an empty ID array, so both cases reach the server in the same way.
      Object[] arr = (typesToShare == null) ? null : typesToShare.toArray();
      if (arr == null) { // default
    	  newView = createChildViewShareDefaultItems(newViewName, newViewDescription, rootDirectory,
    			  workingFolder, cfg, newViewIsBranched);
		}
      else {
          newView = new View(this,true,false,newViewName, newViewDescription,
        		  rootDirectory,workingFolder, cfg, newViewIsBranched);
          // One class ID per type, in the collection's order. Two types with class IDs 5 and 9
          // give {5, 9}.
          int[] typeIds = new int[arr.length];
          
          for (int i=0; i<arr.length; i++) {
            com.cylavan.Type type = (com.cylavan.Type)arr[i];
            typeIds[i] = type.getClassID();
          }
          newView.m_typesSharedOnCreate = typeIds;
      }
    return newView;
  }

  /**
   * Wraps view data that the server already has. View_Cache.newCacheRef and copy both use it. The
   * ID is taken from data when data holds one; otherwise m_nViewID keeps the -1 that intiialize
   * sets.
   */
  View(Server server, Project project, TypedResource.TypedResource_Data data) {
	super(server.getTypes().VIEW, data);
    // Fills every collection field and sets the ID to -1 before the server or project is set.
    intiialize();
    setServer(server);
    setProject(project);

    if ((data != null) && data.hasValueForName("ID"))
      setViewID(data.getID());
  }

  /**
   * Builds an existing view with a known ID and names on the tip configuration.
   */
  View(Server server, Project project, int viewID, String fname, String description) {
    this(server, project, viewID, fname, description, ViewConfiguration.createTip());
  }

  /**
  * Create a new child view of the given parent view.
  */
  public View(View parentView, boolean variantView, boolean readOnlyView,
		  String newViewName, String newViewDescription,
		  Folder rootDirectory, String workingFolder,
		  ViewConfiguration cfg,
		  boolean newViewIsBranched) {
    // Delegates with ID -1, so the object starts with no server ID. The private constructor also
    // rejects a null server, which a null parent produces.
    this(parentView == null
            ? null
            : parentView.getProject().getServer(),
         parentView == null
            ? null
            : parentView.getProject(),
         -1,
         newViewName,
         newViewDescription,
         ViewConfiguration.createTip());

    // All five arguments are required. The check runs after delegation, so a view session has
    // already been opened for ID 0 when it throws.
    if ((parentView == null) || (newViewName == null) || (newViewDescription == null) || 
        (rootDirectory == null) || (workingFolder == null))
      throw new IllegalArgumentException();

    // setViewID(-1) in the delegated chain does not change m_bIsNew, so the flag is set explicitly
    // here. update() sees it and creates the view instead of saving properties.
    m_bIsNew                = true;
    // A null configuration means the tip configuration, so createView then asks for no full copy.
    this.m_configForCreate     = (cfg == null) ? ViewConfiguration.createTip() : cfg;

    this.m_parentView          = parentView;
    this.m_bIsVariantView      = variantView;
    this.m_bIsROView           = readOnlyView;
    // Only the folder's command VMID is kept, for the create command. The root folder reference is
    // cleared so that getRootFolder loads it after creation; m_bRootNeedsRefresh is still true
    // from intiialize.
    m_nRootFolderID          = rootDirectory.getCommandVMID();
    setRootFolder(null);

    this.m_defaultWorkingFolder= workingFolder;
    m_bIsBranched            = newViewIsBranched;
    
  }

  /**
   * Create a new branched variant view of the given parent view.
   * 
   * @param newViewName the name of the new view.
   * @param newViewDescription the description of the new view.
   * @param workingFolder the working folder of the new view.
   **/
  public View(View parentView, String newViewName, String newViewDescription,
              String workingFolder) 
  {
    // Builds an unsaved child with no chosen root folder, so m_nRootFolderID is -1. The view is
    // always variant, writable and branched, and its base configuration is the tip. Name,
    // description and working folder are required.
    this(parentView == null
           ? null
           : parentView.getServer(),
         parentView == null
           ? null
           : parentView.getProject(),
         -1,
          newViewName,
          newViewDescription,
         ViewConfiguration.createTip());

    if ((newViewName == null) || (newViewDescription == null) ||
        (workingFolder == null))
      throw new IllegalArgumentException();

    m_bIsNew               = true;
    this.m_configForCreate = ViewConfiguration.createTip();

    this.m_parentView      = parentView;
    this.m_bIsVariantView  = true;
    this.m_bIsROView       = false;
    m_nRootFolderID      = -1;
    setRootFolder(null);

    this.m_defaultWorkingFolder = workingFolder;
    m_bIsBranched             = true;

  }

  /**
   * Builds a second object for the same server view, seen through another configuration. It reuses
   * the base's ID, names, full name, parent and derived views, and registers itself with the
   * project through cacheRolledBackView. getRecycleBin uses it with a base configuration.
   */
  public View(View base, ViewConfiguration cfg) {
    super(base == null ? null : base.getServer().getTypes().VIEW, 
          new TypedResource.TypedResource_Data(base == null ? null : base.getServer().getTypes().VIEW.getTypeData())
    );
    if ((base == null) || (cfg == null))
      throw new IllegalArgumentException();

    // Collections must exist before init, because init calls setDerivedViews and setRootFolder.
    intiialize();
    init(base.getServer(), base.getProject(), base.getViewID(),
         base.getName(), base.getDescription(), cfg, base.getParentView(),
         base.getDerivedViews());
    setFullName(base.getFullName());
    base.getProject().cacheRolledBackView(this, cfg, false);
  }

  private View(Server server, Project project, int viewID, String fname,
               String description, ViewConfiguration cfg) {
    super(server == null ? null : server.getTypes().VIEW, 
          new TypedResource.TypedResource_Data(server == null ? null : server.getTypes().VIEW.getTypeData())
    );
    if (server == null)
      throw new IllegalArgumentException();

    intiialize();
    // init is given ID 0, so the view session is opened for 0 before setViewID stores the real ID.
    init(server, project, 0, fname, description, cfg, null, null);
    setViewID(viewID);
  }

  /**
   * Sets the server first, because setServer gives the view its cache, which later calls use.
   * setConfiguration clears the cache managers tied to an older configuration. The view session is
   * opened last, once every field is set.
   */
  private void init(Server server, Project project, int viewID, String fname,
                    String description, ViewConfiguration cfg, View parentView,
                    View[] subviews) 
  {
          setServer(server);
          setProject(project);
          setViewID(viewID);
          setInitialName(fname);
          setInitialDescription(description);
          setConfiguration(cfg);
          setParentView(parentView);
          setDerivedViews(subviews);
          setRootFolder(null);

          server.openViewSession(this, viewID);
     }

    /**
     * Returns the value of a Property for this View.
     *
     * @param property the Property for which the value is being requested 
     *
     * @return the value of the Property
     *
     * @throws NoSuchPropertyException if the source of the Property cannot
     * be found.
     **/
    public Object getValue(Property property)
      throws NoSuchPropertyException 
    {
      // Reads through getDefaultValue, so an unsaved new value is returned before the cached one.
      // Object properties hold an Integer ID and array properties an int[]; both are turned into
      // objects with the project's server.
      Object result = getDefaultValue(property); 
      if (property instanceof ObjectProperty) {
    	result = transformTRV((ObjectProperty)property, 
      			getProject().getServer(), (Integer)result);
      	
      }
      else if  (property instanceof ObjectArrayProperty) {
    	result = transform((ObjectArrayProperty)property, 
      			getProject().getServer(), (int[])result);
      }

      return result;
    }

   /**
   * Returns the value of a Property for this View, taking into account
   * changes made with setValue(). Properties are retrieved first if they
   * are not yet known.
   *
   * @param property the Property for which the value is being requested 
   *
   * @return the value associated with the supplied property, or null if
   * property is null.
   **/
    Object getDefaultValue(Property property) {
    // A null property gives null without touching the cache.
    if (property == null)
      return null;

    int pid = property.getID();

    Object result = null;
    // Values set but not yet saved are held in m_newData and are returned before the cache is
    // consulted.
    TypedResource.TypedResource_Data newData = this.m_newData;
    if ((newData != null) && newData.hasValueForPid(pid))
      result = property.toValue(newData.get(newData.indexForPid(pid)));
    else {
      // A fetch is skipped only when the cache already holds the property and the view is either
      // not discarded or deleted. After discard() with the name still cached, m_bDiscarded is true
      // and isDeleted false, so reading the name fetches properties again.
      boolean cacheExpired = hasValue(property.getName()) && (!m_bDiscarded || isDeleted()) ? false : true;
      if(cacheExpired)
          retrieveProperties();
      // Reads by property ID from the cached data, whether or not a refresh has just run.
      result = property.toValue(getCacheData().getByPid(pid));
    }
    return result;
  }
    
   /**
   * Sets the value of a Property for this View.
   *
   * @param property the Property for which the value is being set.
   * @param value the value being set for the Property.  This
   * value must be compatible with the Property.
   *
   * @return the value of the Property upon the completion, which may
   * be different from what was set.
   *
   * @throws ClassCastException if the supplied value cannot be assigned
   * to the property.
   * @throws NoSuchPropertyException if this object does not contain the
   * specified property.
   **/
  public Object setValue(Property property, Object value)
    throws NoSuchPropertyException, ClassCastException 
  {
        if (property == null)
          throw new IllegalArgumentException();

    // While the view is new, a property the create command does not carry is also stored in
    // m_unsavedNewProperties, so update() can reapply it once the view exists. Name, Description
    // and Flags, compared without case, are the exceptions. The write itself is done while holding
    // the lock of the cached data object.
    String pname = property.getName();
    if(m_bIsNew && !isSetOnViewCreate(pname))
        m_unsavedNewProperties.put(pname, value);
        Object result;


        synchronized (getCachedObject()) {
          result = super.setValue(property, value);
        }
        return result;
  }
  
    /**
   * Sets the value of a Property for this View, given the property id.
   *
   * @param id the id of the Property for which the value is being set.
   * @param value the value being set for the Property.  This
   * value must be compatible with the Property.
   *
   * @return the value of the Property upon the completion, which may
   * be different from what was set.
   *
   * @throws ClassCastException if the supplied value cannot be assigned
   * to the id.
   * @throws NoSuchPropertyException if this object does not contain a
   * Property that can be associated with the specified id.
   */
  Object setByPropertyID(int id, Object value)
    throws NoSuchPropertyException, ClassCastException 
  {
   // Looks the property up by ID in the type's collection. An unknown ID is passed, with the type
   // name, to the command exception helper.
   Property property = getType().getProperties().find(id);
   if (property == null) {
     // generate common exception
     new ProtocolException.CommandExceptionEx().thrwNSPE(getType().getName(), id);
   }
   return setValue(property, value);
  }

  /**
   * Loads properties only the first time. Later calls do nothing until discard resets
   * m_bPopulated; refresh re-reads when the cache says so.
   */
  public void populate() {
    if (!m_bPopulated)
      retrieveProperties();
  }

  /**
   * A new view, or one never populated, always reports true. Otherwise the view cache decides for
   * this view.
   */
  public boolean isRefreshRequired() {
    if (isNew() || !m_bPopulated)
      return true;
    return getCache().isRefreshRequired(this);

  }

  public void refresh() {
    if (isRefreshRequired())
      refreshCache();
  }

  /**
  * Create a copy of this object.
  */
  public View copy() {
    // Flags value 3 includes bit 2, so an accessible view is populated before it is copied.
    return copy(3);
  }

  View copy(int flags) {
    // Only bit 2 of flags is tested. With it, an accessible view loads its properties first so the
    // copy carries them.
    if (((flags & 2) != 0) &&
        isAccessible())
      populate();
    // The copy starts from null data and gets all its state from copyInto.
    View result = new View(m_project.getServer(), m_project, null);
    copyInto(result);
    return result;
  }

  /**
   * Shares, rather than clones, the root folder, configuration, caches, promotion model, label
   * collections and item ID tables, so changes made to these through either object are seen by
   * both. Derived views go into a new list, and unsaved properties into a new table.
   */
  void copyInto(TypedResource m) {
    View newView = (View)m;
    super.copyInto(newView);
    newView.m_bIsNew = this.m_bIsNew;
    newView.m_nViewID = this.m_nViewID;
    newView.setDerivedViews(this.getDerivedViews());
    newView.m_fullName = this.m_fullName;
    newView.m_sRootDir = this.m_sRootDir;
    newView.m_sOverrideRootDir = this.m_sOverrideRootDir;
    newView.m_rootFolder = this.m_rootFolder;
    newView.m_parentView = this.m_parentView;
    newView.m_bDiscarded = this.m_bDiscarded;
    newView.m_config = this.m_config;
    newView.m_promotionModel = this.m_promotionModel;
    newView.m_ItemIDsByType = this.m_ItemIDsByType;
    newView.m_viewCacheManager= this.m_viewCacheManager;
    newView.m_viewConfigCacheManager = this.m_viewConfigCacheManager;
    newView.m_labels = this.m_labels;
    newView.m_activeLabels = this.m_activeLabels;
    newView.m_bPopulated = this.m_bPopulated;
    if (m_unsavedNewProperties != null) {
	    // Copied entry by entry into a fresh table, so a later put or clear on one view's pending
	    // properties does not reach the other.
	    newView.m_unsavedNewProperties = new Hashtable();
		Object[] kss = m_unsavedNewProperties.keySet().toArray();
		for (int i=0; i< kss.length; i++) {
			Object key = kss[i];
		    Object val = m_unsavedNewProperties.get(key);
	        newView.m_unsavedNewProperties.put(key, val);
	    }
	}
    
  }

  /**
   * Tests identity first, then null, then loads both views and compares their typed resource data.
   * equals, by contrast, compares only project and ID.
   */
  public boolean isEqualTo(View that) {
    if (this == that)
      return true;

    if (that == null)
      return false;

    this.populate();
    that.populate();

    return getTypedResourceData().isEqualTo(that.getTypedResourceData());
  }

  /**
   * Returns whether this view is a reference view.
   * @return a boolean indicating whether the view is a reference view.
   **/
  public boolean isReference() {
    verifyAccessRights();
    // Bit 1 (REFERENCE). A Flags value of 5 has bits 1 and 4 set, so the view is both a reference
    // and a branch.
    return (getIntegerValue(getProperties().FLAGS) & 1) == 1;
  }
  
  public boolean isReadOnly() {
    verifyAccessRights();
    // Same mask as READ_ONLY. A Flags value of 0x10000001 gives true here and also in isReference.
    return (getIntegerValue(getProperties().FLAGS) & 0x10000000) == 0x10000000;
  }

  /**
   * Returns whether this is a root view.
   * @return a boolean indicating whether the view is a root view.
   **/
  public boolean isRoot() {
    verifyAccessRights();
      // Decided by the parent link, not by the ROOT bit, so a view whose parent was never set
      // reads as a root.
      return getParentView() == null;
  }

  /**
   * Returns whether this is a branch.
   * @return a boolean indicating whether the view is a branch view.
   **/
  public boolean isBranch() {
    verifyAccessRights();
      // Bit 4 (BRANCH), independent of BRANCH_ALL and BRANCH_NONE.
      return (getIntegerValue( getProperties().FLAGS) & 4) == 4;
  }

  /**
   * Returns whether this view is marked as non-derived.
   */
  public boolean isNonDerived() {
    verifyAccessRights();
    return (getIntegerValue(getProperties().FLAGS) & 8) == 8;

  }

  /**
   * Returns whether this view is marked as "All revisions are branched".
   */
  public boolean isBranchAll() {
    verifyAccessRights();
    // BRANCH_ALL bit. A Flags value of 0x10004 gives true here and in isBranch.
    return (getIntegerValue(getProperties().FLAGS) & 0x10000)  == 0x10000;
  }

  /**
   * Returns whether this view is marked as "No revisions are branched".
   */
  public boolean isBranchNone() {
    verifyAccessRights();
    return (getIntegerValue( getProperties().FLAGS) & 0x20000)  == 0x20000; 

  }

  /**
   * Returns whether this is a branch on share.
   * @return a boolean indicating whether the view is a branch on share.
   **/
  public boolean isBranchOnShare() {
    // Reads bit 1 of ShareFlags. A NoSuchPropertyException while reading is caught and treated as
    // false.
    verifyAccessRights();
    boolean b = false;
    try
      {
      b = (getIntegerValue( getProperties().SHARE_FLAGS) & 1) == 1;
      }
    catch(NoSuchPropertyException nsp)
      {
      // no share flags: not a branch on share
      }

    return b;
  }
  
  /**
   * Sets the View's isBranchOnShare property, which physically is turning on/off an extra bit in the ShareFlags property.
   * @throws NoSuchPropertyException
   */
  public void setBranchOnShare(boolean on)
  throws NoSuchPropertyException
  {
      // A new view has no ShareFlags on the server yet, so it starts from 0; otherwise the current
      // value is read and only bit 1 changes. ShareFlags 6 becomes 7 when turned on and stays 6
      // when turned off; 7 becomes 6 when turned off.
      verifyAccessRights();
      int f = m_bIsNew?0:getIntegerValue(getProperties().SHARE_FLAGS);
      int newFlags;
      if(on)  {
          // or in the branching-share flag
           newFlags = f | 1;
      }
      else
           newFlags = f & ~1; // unset the bit

      // For a new view, ShareFlags is not among the names sent on create, so setValue also queues
      // it for update() to apply after creation.
      setValue(getProperties().SHARE_FLAGS, new Integer(newFlags));
      
  }
  /**
   * Returns whether this view is new or has been created on the server.
   * @return a boolean indicating whether the view is accessible.
   **/
  public boolean isAccessible() {
      // True for an unsaved view or one with a server ID. verifyAccessRights throws when this is
      // false, so an existing view whose ID is still -1 cannot be read through the checked
      // getters.
      return m_bIsNew==true || m_nViewID != -1;
  }

  /**
   * Returns the ID or this View.
   *
   * @return the ID.
   **/
  public int getViewID() {
    verifyAccessRights();
    return getID();
  }

  public int getID()
  {
    // Uses the stored ID when known. Otherwise it reads the ID property, which may fetch
    // properties and, for a new view, gives the -1 that setViewID stored.
    if(m_nViewID != -1)
        return m_nViewID;
    return ((Integer)getValue(getProperties().ID)).intValue();
  }

  public Label[] getLabels() {
    verifyAccessRights();
    // Populates the lazily built collection of all labels, then copies its refs into a new array
    // of the same size.
    getLabelCacheRefCollection().populate();
    Vector vCache = getLabelCacheRefCollection().getRefs();
    Label []labels = (Label [])vCache.toArray(new Label[vCache.size()]);
    return labels;
  }

  public Label[] getActiveLabels() {
    verifyAccessRights();
    getActiveLabelCacheRefCollection().populate();
    Vector vCache = getActiveLabelCacheRefCollection().getRefs();
    // Labels marked deleted are left out, so the result can be shorter than the active collection.
    Vector vActive = new Vector();
    Object[] ls = vCache.toArray();
    for (int i=0; i<ls.length; i++) {
    	Label lc = (Label)ls[i];
    	if (!lc.isDeleted())
    		vActive.add(lc);
    }
    Label []activeLabels = (Label [])vActive.toArray(new Label[vActive.size()]);
    return activeLabels;
  }



/**
 *  Objects of type Label_CacheRefCollection are used internally to implement
 *  a cache of labels that belong to a View. View class uses this ref collection to refresh
 *  the labels of the view as necessary.
 */
    private static final class Label_CacheRefCollection extends NamedCacheRefCollection {

        /** Constructor, calls base class's constructor */
        public Label_CacheRefCollection(Label.Label_Cache labelCache, Label.Label_Repository repository) {
            super(labelCache, repository);
        }

        /** Copy constructor, calls base class's constructor */
        Label_CacheRefCollection(Label_CacheRefCollection source) {
            super(source);
        }

        /** register this Label with the Label cache */
        public void add(CacheRef ref) {
            // The label's cached data goes into the shared label cache before the duplicate check.
            // Registering a label again therefore updates its data even when the ref is not added
            // twice.
            Label.Label_Cache labelCache = (Label.Label_Cache) m_cache;
            labelCache.set(ref.getCachedObject());
            // If the current collection already contains an entry for this ref's id, don't add it.
            if (getByID(((Label) ref).getID()) != null) {
                return;
            }
            super.add(ref);
        }

    }

    private boolean m_isDeleted;

    /**
     * Child views of this view. addDerivedView keeps IDs unique, except for unsaved children with
     * ID -1, which are always added.
     */
    private Vector m_derivedViews;

    /**
     * True from construction, after discardFolders, and when refreshFolders finds a change.
     * getRootFolder reloads the tree and clears it only once a folder has been loaded.
     */
    private boolean m_bRootNeedsRefresh;

    // view-specific configuration...

    protected ViewConfiguration m_config;

    // the promotion model (cached from the server)...

    private PromotionModel m_promotionModel;

    // For each item type name, a table of its items keyed by ID...

    private Variant.TSHashMap m_ItemIDsByType;

    // Master collection of all labels...
    private Label_CacheRefCollection m_labels;

    /**
     * Update notifiers for view members, keyed by the type object itself.
     */
    private Hashtable m_viewMemberNotifiers;

    /**
     * Item update notifiers keyed by type name. An entry is removed with its last listener, and
     * findItem lifts one out for a short time while it loads a type.
     */
    private Hashtable m_itemNotifiers;

    /**
     * StatusMethod.DEFAULT until setStatusMethodOverride replaces it.
     */
    private StatusMethod m_viewStatusMethod;

    /**
     * Properties set on a new view that the create command does not carry. update() reapplies them
     * once the view exists, and discard clears them.
     */
    private Hashtable m_unsavedNewProperties;

    public Label findLabel(String labelName) {
        // Null or empty names return null at once. The match is exact and counts case, and the
        // first match wins.
        if (labelName == null || labelName.length() == 0) {
            return null;
        }
        // Search the active labels first.
        Label label = null;
        // Called for its side effect of building and populating the active collection. The refs
        // read next include labels marked deleted, which getActiveLabels would leave out.
        getActiveLabels();
        Object[] rgActiveLabels = getActiveLabelCacheRefCollection().getRefs().toArray();
        for (int i = 0; i < rgActiveLabels.length; i++) {
            label = (Label) rgActiveLabels[i];
            if (label.getName().equals(labelName)) {
                return label;
            }
        }
        // The label was not found in the active label collection;
        // search all labels of the view.
        Label[] rgLabels = getLabels();
        for (int i = 0; i < rgLabels.length; i++) {
            if (rgLabels[i].getName().equals(labelName)) {
                return rgLabels[i];
            }
        }
        return null;
    }

    public Label findLabel(int labelID) {
        // -1 stands for no label and gives null.
        if (labelID == -1) {
            return null;
        }
        // The shared NEXT_BUILD placeholder is returned without any cache or server access.
        if (labelID == -2) {
            return Label.NEXT_BUILD;
        }
        // the above 2 checks are for the special cases of no label and the dummy NextBuild label

        // First search in the active label collection.
        Label label = null;
        // Search order is the same as in findLabel(String): active labels first, then all labels
        // of the view.
        getActiveLabels();
        Object[] rgActiveLabels = getActiveLabelCacheRefCollection().getRefs().toArray();
        for (int i = 0; i < rgActiveLabels.length; i++) {
            label = (Label) rgActiveLabels[i];
            if (label.getID() == labelID) {
                return label;
            }
        }

        // If we are here, the object was not found in the active label collection.
        // Search all labels of the view.
        Label[] rgLabels = getLabels();
        for (int i = 0; i < rgLabels.length; i++) {
            if (rgLabels[i].getID() == labelID) {
                return rgLabels[i];
            }
        }
        return null;
    }

    public void discardActiveLabels() {
        // If there is a cache, set it to be dirty so that it refreshes when next demanded
        if (m_viewCacheManager != null && m_viewCacheManager.hasLabelCache()) {
            m_viewCacheManager.getLabelCache().setCacheDirty(true);
        }
        // Dropping the collection makes getActiveLabelCacheRefCollection build a new one on its
        // next use.
        m_activeLabels = null;
    }

    public boolean isRefreshActiveLabelsRequired() {
        // A collection that was never built holds nothing out of date, so false is returned
        // instead of building one.
        if (m_activeLabels == null) {
            return false;
        }
        return getActiveLabelCacheRefCollection().isRefreshRequired();
    }

    public void refreshActiveLabels() {
        verifyAccessRights();
        // The collection is built if needed. It is null only when no label cache is available, and
        // then nothing happens.
        Label_CacheRefCollection labels = getActiveLabelCacheRefCollection();
        if (labels != null) {
            labels.refresh();
        }
    }

    public Label[] fetchAllLabels() {
        // refresh a separate collection so that the view's own label collection is not touched
        Label_CacheRefCollection dummyCacheRef = new Label_CacheRefCollection(getViewCacheManager().getLabelCache(),
                new Label.Label_Repository(this, false));
        // Needs the view cache manager, so an unsaved view throws IllegalStateException when the
        // label cache is fetched.
        dummyCacheRef.refresh();
        return (Label[]) dummyCacheRef.getRefs().toArray(new Label[0]);
    }

    /**
     *  Retrieve the set of labels applicable to a view (the argument) from the
     *  reference of the current view
     *  
     * @param view Label collection is required from the perspective of this view 
     * @return Label[] 
     *
     */
    public Label[] fetchAllLabels(View view) {
        // The same view in the same project uses the local fetch. Otherwise LabelMethods is built
        // with both views and asked for the other view's labels by project ID and view ID.
        if (view.getID() == getID() && view.getProject().getID() == getProject().getID()) {
            return fetchAllLabels();
        }
        // must use the target view when fetching other labels
        Label.LabelMethods labelMethods = new Label.LabelMethods(this, view);
        return labelMethods.getLabels(view.getProject().getID(), view.getID(), -1, true, true, false);
    }

    /**
     *  Creates a view label with the given name, description and time.
     *  
     * @param pszLabel Name of the label.
     * @param pszDescription Description for the label.
     * @param oleDateTimeLabelTime Date for the label.
     * @param bAutoUpdate Flag passed to the server as the label's auto-update setting.
     * @param nStatusToken Flag passed to the server when the label is created.
     * @return The created label.
     */
    public Label createViewLabel(String pszLabel, String pszDescription, DateTime oleDateTimeLabelTime, boolean bAutoUpdate, boolean nStatusToken) {
        // Creates the label on the server with no source label (-1) and as a view label, not a
        // revision label. It then builds a local Label with the returned ID, loads its details and
        // registers it in this view's label collections. The label time is converted to an OLE
        // automation date before it is sent.
        Label.LabelMethods labelMethods = new Label.LabelMethods(this);
        double oleDateTimeLabel = oleDateTimeLabelTime.toOATime();

        int nLabelID = labelMethods.createLabel(-1, pszLabel, pszDescription, bAutoUpdate,
        oleDateTimeLabel, false, // m_bIsRevisionLabel
                nStatusToken);

        Label label = new Label(this);
        label.setID(nLabelID);
        labelMethods.getLabelInfo(label);

        registerLabel(label);

        return label;
    }

    /**
     * Creates a revision label for the view.
     * 
     * @param pszLabel Name of the label.
     * @param pszDescription Description for the label.
     * @param nStatusToken Flag passed to the server when the label is created.
     * @return The created label.
     */
    public Label createRevisionLabel(String pszLabel, String pszDescription, boolean nStatusToken) {
        Label.LabelMethods labelMethods = new Label.LabelMethods(this);
        // Revision labels are created with auto-update off and a time of 0.0. Only the revision
        // flag differs from the view-label path.
        int nLabelID = labelMethods.createLabel(-1, pszLabel, pszDescription, false, 0.0, true, nStatusToken);

        Label label = new Label(this);
        label.setID(nLabelID);
        labelMethods.getLabelInfo(label);

        registerLabel(label);

        return label;
    }

    /**
     * Creates a view label for the view, based on an existing label.
     * 
     * @param labelToClone The label to base the new one on.
     * @param pszLabel Name of the label.
     * @param pszDescription Description for the label.
     * @param bAutoUpdate Flag passed to the server as the label's auto-update setting.
     * @param nStatusToken Flag passed to the server when the label is created.
     * @return The newly created label.
     */
    public Label cloneViewLabel(Label labelToClone, String pszLabel, String pszDescription, boolean bAutoUpdate, boolean nStatusToken) {
        Label.LabelMethods labelMethods = new Label.LabelMethods(this);
        // Passing the source label's ID instead of -1 makes the new label based on it. The rest
        // matches createViewLabel except that the time is 0.0.
        int nLabelID = labelMethods.createLabel(labelToClone.getID(), pszLabel, pszDescription, bAutoUpdate, 0.0, false, nStatusToken);
        Label label = new Label(this);
        label.setID(nLabelID);
        labelMethods.getLabelInfo(label);

        registerLabel(label);

        return label;
    }

    /**
     * Creates a revision label for the view, based on an existing label.
     * 
     * @param labelToClone The label to base the new one on.
     * @param pszLabel Name of the label.
     * @param pszDescription Description for the label.
     * @param nStatusToken Flag passed to the server when the label is created.
     * @return The created label.
     */
    public Label cloneRevisionLabel(Label labelToClone, String pszLabel, String pszDescription, boolean nStatusToken) {
        Label.LabelMethods labelMethods = new Label.LabelMethods(this);
        // Same as cloneViewLabel, but with auto-update off and the revision flag set.
        int nLabelID = labelMethods.createLabel(labelToClone.getID(), pszLabel, pszDescription, false, 0.0, true, nStatusToken);
        Label label = new Label(this);
        label.setID(nLabelID);
        labelMethods.getLabelInfo(label);

        registerLabel(label);

        return label;
    }

    /**
     * Both promotion types get their property metadata before the model is read. The model is then
     * cached until refreshPromotionModel, a root reload in getRootFolder, or close clears it.
     */
    public PromotionModel getPromotionModel() {
        verifyAccessRights();
        getServer().getTypes().PROMOTION_MODEL.ensureProperties();
        getServer().getTypes().PROMOTION_STATE.ensureProperties();
        if (m_promotionModel == null) {
            m_promotionModel = getPromotionModel(getServer(), this);
        }
        return m_promotionModel;
    }

    // fetches the promotion model of the view from the server
    private static final PromotionModel getPromotionModel(Server server, View view) {
        // Runs the refresh command on the server connection with the session ID, this view's view
        // session ID and the project component ID. The command fills the model passed to it.
        PromotionModel model = new PromotionModel(view);
        new PromotionModel.CmdRefreshPromotionModel(model)
                .execute(server.useConnection(), server.getSession().getID(), server.getViewSession(view).getID(),
                server.getComponentID(ServerComponentInfo.PROJECT));
        return model;
    }

    public String getDefaultPath() {
        // Reads the stored WorkingFolder property, while setDefaultPath writes the root folder's
        // path fragment instead.
        return (String) getValue(getProperties().WORKING_FOLDER);
    }

    public void setDefaultPath(String path) {
        getRootFolder().setDefaultPathFragment(path);
    }

    public String getAlternatePath() {
        return getRootFolder().getAlternatePathFragment();
    }

    public void setAlternatePath(String path) {
        getRootFolder().setAlternatePathFragment(path);
    }

    public void setStatusMethodOverride(StatusMethod statusMethod) {
        // A null status method is reported through Assert.nullArgument. Any other value replaces
        // the default for this view.
        if (statusMethod == null) {
            Assert.nullArgument("StatusMethod");
        }
        this.m_viewStatusMethod = statusMethod;
    }

    public StatusMethod getStatusMethodOverride() {
        return m_viewStatusMethod;
    }

    public FileBasedStatusManager getFileStatusManager() {
        return StatusMethod.getStatusManager(this);
    }

    public String getPath() {
        // The alternate path wins when set. With no alternate path and a working folder of /work,
        // the result is /work.
        return getAlternatePath() != null ? getAlternatePath() : getDefaultPath();
    }

    Folder getRootFolderObject() {
        // Returns the field directly, with no access check or refresh, so it is null before the
        // first getRootFolder load.
        return m_rootFolder;
    }

    public Folder getRootFolder() {
        verifyAccessRights();
        // Folder type metadata must be loaded before folders are read.
        getProject().getServer().getTypes().FOLDER.ensureProperties();
        // On a reload, labels and the promotion model are dropped as well. An existing folder
        // notifier is told that a refresh begins, and is handed the snapshot afterwards so it can
        // report what changed.
        if (m_bRootNeedsRefresh) {
            m_labels = null;
            m_activeLabels = null;
            m_promotionModel = null;
            FolderEventNotifier folderNotifier = getFolderNotifier(false);
            FolderEventNotifier.Snapshot snapshot = null;
            if (folderNotifier != null) {
                snapshot = folderNotifier.onBeginRefreshFolders(m_rootFolder);
            }
            Folder folder = refreshRootFolder();
            // When the reload yields no folder, null is returned and the stale mark stays, so the
            // next call tries again.
            if (folder == null) {
                return null;
            }
            m_rootFolder = folder;
            m_bRootNeedsRefresh = false;
            // Rebuilds the Folder ID table from the new tree. initializeItemsForType uses
            // m_rootFolder, which is already set at this point.
            initializeItemsForType(com.cylavan.Type.MetaData.getCanonicalName("Folder"));
            if (folderNotifier != null) {
                folderNotifier.onEndRefreshFolders(m_rootFolder, snapshot);
            }
        }
        return m_rootFolder;
    }

    protected Folder refreshRootFolder() {
        // No folder cache means there is no tree to load.
        Folder.Folder_Cache folderCache = getFolderCache();
        if (folderCache == null) {
            return null;
        }
        // Refreshes every folder in the current tree. The first entry of the flattened list is the
        // root, and with no folders yet the current root (possibly null) is returned.
        Vector folderList = getFolderList();
        folderCache.refreshItems(this, folderList);
        // the first folder in the list is the root
        return folderList.size() > 0 ? (Folder) folderList.elementAt(0) : m_rootFolder;
    }

    public ViewConfiguration getConfiguration() {
        verifyAccessRights();
        if (m_config == null) {
            // Built lazily on this view with type 0 and time 0.0 when no configuration was set.
            m_config = new ViewConfiguration(0, 0.0, this);
        }
        return m_config;
    }

    DateTime getConfigurationTime() {
        // A tip configuration has no time. Time-based configurations return their time. Label and
        // promotion-state configurations are turned into a label ID and give that label's time
        // when this view has the label. A promotion state whose label has ID 12 gives label 12's
        // time; a missing state or label gives null.
        if (getConfiguration().isTip()) {
            return null;
        }
        DateTime time = null;
        ViewConfiguration configuration = getConfiguration();
        if (configuration.isTimeBased()) {
            time = configuration.getTime();
        }
        int labelID = -1;
        if (configuration.isPromotionStateBased()) {
            int stateID = configuration.getPromotionState().getID();
            PromotionState[] promotionStates = getPromotionModel().getPromotionStates();
            for (int i = 0; i < promotionStates.length; i++) {
                PromotionState state = promotionStates[i];
                if (state.getID() == stateID) {
                    Label label = state.getLabel();
                    if (label != null) {
                        labelID = label.getID();
                    }
                    break;
                }
            }
        } else if (configuration.isLabelBased()) {
            labelID = configuration.getLabel() == null ? -1 : configuration.getLabel().getID();
        }
        if (labelID != -1) {
            Label[] labels = getLabels();
            for (int i = 0; i < labels.length; i++) {
                if (labels[i].getID() == labelID) {
                    return labels[i].getTime();
                }
            }
            // The label was not among this view's labels, so the time-based value, usually null,
            // is returned.
            return time;
        }
        return time;
    }

    public ViewConfiguration getBaseConfiguration() {
        // An unsaved view has no stored base, so the parent's current configuration is used.
        if (isNew()) {
            return getParentView().getConfiguration();
        }

        verifyAccessRights();

        // BaseConfigType selects the kind, and BaseConfigData holds either the time or a parent
        // label or promotion-state ID cast from the number. Type 1 with data 42.0 gives a
        // configuration on parent label 42.
        int nType = getIntegerValue(getProperties().BASE_CONFIGURATION_TYPE);
        double oleDateTimeData = getDateTimeValue(getProperties().BASE_CONFIGURATION_DATA).toOATime();

        switch (nType) {
        case 1:
            return ViewConfiguration.createFrom(getParentView().findLabel((int) oleDateTimeData));

        case 2:
            return ViewConfiguration.createFrom(new DateTime(oleDateTimeData));

        case 0:
            return new ViewConfiguration(0, 0.0, getParentView() != null ? getParentView() : this);

        case 3:
            return ViewConfiguration.createFrom(getParentView().getPromotionModel().findPromotionState((int) oleDateTimeData));

        default:
            // An unknown type is reported as an internal error, after which null is returned.
            Assert.internalError("View.getBaseConfiguration(), nType=" + nType);
        }

        return null;
    }

    public DateTime getCreatedTime() {
        verifyAccessRights();
        return getDateTimeValue(getProperties().CREATED_TIME);
    }

    public String getDescription() {
        verifyAccessRights();
        return getStringValue(getProperties().DESCRIPTION);
    }

    public void setDescription(String description) {
        verifyAccessRights();
        setValue(getProperties().DESCRIPTION, description);
    }

    public void setViewType(ViewType newValue) {
        // The server's supported features are checked before access rights. The ViewType is
        // converted by TypeProperty.toEnumeratedValues on write.
        Server server = getProject().getServer();
        SupportedFeatures supportedFeatures = server.getSupportedFeatures();
        supportedFeatures.verifyIsRelease120Server();
        verifyAccessRights();
        setValue(getProperties().TYPE, newValue);
    }

    public ViewType getViewType() {
        Server server = getProject().getServer();
        SupportedFeatures supportedFeatures = server.getSupportedFeatures();
        supportedFeatures.verifyIsRelease120Server();
        // ViewType.fromID gives null for a stored ID it does not list.
        return ViewType.fromID(getIntegerValue(getProperties().TYPE));
    }

    public void setStartDate(DateTime startDate) {
        verifyAccessRights();
        setValue(getProperties().START_DATE, startDate);
    }

    public DateTime getStartDate() {
        Server server = getServer();
        SupportedFeatures supportedFeatures = server.getSupportedFeatures();
        // The end date setter and both date getters check the server's supported features first;
        // setStartDate goes straight to access rights.
        supportedFeatures.verifyIsRelease125Server();

        verifyAccessRights();
        return getDateTimeValue(getProperties().START_DATE);
    }

    public void setEndDate(DateTime endDate) {
        Server server = getServer();
        SupportedFeatures supportedFeatures = server.getSupportedFeatures();
        supportedFeatures.verifyIsRelease125Server();

        verifyAccessRights();
        setValue(getProperties().END_DATE, endDate);
    }

    public DateTime getEndDate() {
        Server server = getServer();
        SupportedFeatures supportedFeatures = server.getSupportedFeatures();
        supportedFeatures.verifyIsRelease125Server();

        verifyAccessRights();
        return getDateTimeValue(getProperties().END_DATE);
    }

    public String getFullName() {
        // Not recomputed when the view is renamed. Only update() or the base-view constructor sets
        // it.
        return m_fullName;
    }

    public Server getServer() {
        return getType().getServer();
    }

    public String getName() {
        return getStringValue(getProperties().NAME);
    }

    public void setName(String newName) {
        setValue(getProperties().NAME, newName);
    }

    public Project getProject() {
        return m_project;
    }

    public View getParentView() {
        return m_parentView;
    }

    public View[] getDerivedViews() {
        // Returns a new array on each call, so changing it does not change the view's list.
        return (View[]) m_derivedViews.toArray(new View[0]);
    }

    public View findDerivedView(String viewName) {
        View[] views = getDerivedViews();
        for (int i = 0; i < views.length; i++) {
            View derivedView = views[i];
            // Exact match on name, counting case. getName may load properties for each child it
            // looks at.
            if (derivedView.getName().equals(viewName)) {
                return derivedView;
            }
        }
        return null;
    }

    public CheckinManager createCheckinManager() {
        return new CheckinManager(this);
    }

    public CheckinManager createCheckinManager(CheckinOptions checkinOptions) {
        return new CheckinManager(this, checkinOptions);
    }

    public CheckoutManager createCheckoutManager() {
        return new CheckoutManager(this);
    }

    public CheckoutManager createCheckoutManager(CheckoutOptions checkoutOptions) {
        return new CheckoutManager(this, checkoutOptions);
    }

    public boolean hasPermissions(PermissionCollection permissions) {

        // Null permissions are refused without asking the server.
        if (permissions == null) {
            return false;
        }

        // Object-level test on this view's class ID and ID.
        return SecurityAccess.objectAccessTest(getServer(), this, getType().getClassID(), getID(), permissions.getPermissions());
    }

    public boolean hasPermissions(PermissionCollection permissions, com.cylavan.Type type) {

        // Null permissions or a null type give false.
        if (permissions == null || type == null) {
            return false;
        }

        // Tests the container ACL for members of the given type inside this view, using the same
        // level 1 and ID -1 as the other ACL calls here.
        return SecurityAccess.containerAccessTest(getServer(), this, 1, -1, type, permissions.getPermissions());
    }

    public ACE[] getRights() {
        verifyAccessRights();
        // The last argument asks for a fresh read. getCachedRights passes false and answers
        // ZERO_ACES when nothing is cached.
        SecurityAccess.GetACLDetails aclManager = SecurityAccess.getContainerACL(this.getServer(), this, 1, new int[] {
            -1
        }, true);
        return SecurityAccess.ACEManager.fromRaw(aclManager.exists(-1), aclManager.getAceManagers(-1), this);
    }

    /*package*/
    ACE[] getCachedRights() {
        verifyAccessRights();
        SecurityAccess.GetACLDetails aclManager = SecurityAccess.getContainerACL(this.getServer(), this, 1, new int[] {
            -1
        }, false);
        if (aclManager == null) {
            return SecurityAccess.ZERO_ACES;
        }
        return SecurityAccess.ACEManager.fromRaw(aclManager.exists(-1), aclManager.getAceManagers(-1), this);
    }

    public void setRights(ACE[] rights) {
        verifyAccessRights();
        SecurityAccess.setContainerACL(this.getServer(), this, 1, -1, rights);
    }

    public ACE[] getRights(com.cylavan.Type type) {
        // A null type gives null before the access check runs.
        if (type == null) return null;
        verifyAccessRights();
        SecurityAccess.GetACLDetails aclManager = SecurityAccess.getContainerLevelACL(this.getServer(), this, 1, new int[] {
            -1
        }, new ISecurableContainer[] {
            this
        }, type, true);
        return SecurityAccess.ACEManager.fromRaw(aclManager.exists(-1), aclManager.getAceManagers(-1), this);
    }

    /*package*/
    ACE[] getCachedRights(com.cylavan.Type type) {
        verifyAccessRights();
        SecurityAccess.GetACLDetails aclManager = SecurityAccess.getContainerLevelACL(this.getServer(), this, 1, new int[] {
            -1
        }, new ISecurableContainer[] {
            this
        }, type, false);
        if (aclManager == null) {
            return SecurityAccess.ZERO_ACES;
        }
        return SecurityAccess.ACEManager.fromRaw(aclManager.exists(-1), aclManager.getAceManagers(-1), this);
    }

    public void setRights(com.cylavan.Type type, ACE[] rules) {
        // A null type is ignored without any signal.
        if (type == null) return;
        verifyAccessRights();
        SecurityAccess.setContainerLevelACL(this.getServer(), this, 1, -1, this, type, rules);
    }

    public Folder findFolder(int nItemID) {
        return (Folder) findItem(getProject().getServer().getTypes().FOLDER, nItemID);
    }

    public Item findItem(Item.Type type, int nItemID) {
        // Loads a type's ID table on first use and answers from it afterwards. An ID missing from
        // the table gives null.
        if (type == null) {
            return null;
        }
        verifyAccessRights();
        String pszTypeKey = type.getName();
        Hashtable idCache = (Hashtable) m_ItemIDsByType.get(pszTypeKey);
        if (idCache == null) {
            // The type is not loaded yet; populate its items.

            // keep the item notifier out of the table while loading
            ItemEventNotifier noteListener = null;
            try {
                // When the call is made only to load a type (ID -1), the item notifier is lifted
                // out so initializeItemsForType takes no refresh snapshot for it. It is put back
                // afterwards even if loading throws.
                if (nItemID == -1) {
                    noteListener = (ItemEventNotifier) m_itemNotifiers.remove(pszTypeKey);
                }
                initializeItemsForType(pszTypeKey);
            } finally {
                if (noteListener != null) {
                    m_itemNotifiers.put(pszTypeKey, noteListener);
                }
            }

            // Read again after loading. initializeItemsForType stores a table for the name,
            // possibly an empty one.
            idCache = (Hashtable) m_ItemIDsByType.get(pszTypeKey);
        }
        Integer key = new Integer(nItemID);

        Item item = null;
        item = (Item) idCache.get(key);
        if (item == null) {
            return null; // no such object...
        }

        Item[] cachedItems = new Item[] {
            item
        };
        Folder parentFolder = item.getParentFolder();
        // The found item is passed through the type's swapInPlace with its parent folder, and
        // element 0 of the result is returned in its place.
        Item[] rgRetrievedItems = type.swapInPlace(parentFolder, cachedItems);

        return rgRetrievedItems[0];
    }

    public ViewMember findViewMember(ViewMember.Type type, int nItemID) {
        if (type == null) {
            return null;
        }
        // Members that are not items go through their view member collection. As in findItem, an
        // ID of -1 lifts the type's update notifier out while the collection is loaded, and the
        // notifier is put back afterwards.
        if (!(type instanceof Item.Type)) {
            ViewMemberEventNotifier noteListener = null;
            try {
                if (nItemID == -1) {
                    noteListener = (ViewMemberEventNotifier) m_viewMemberNotifiers.remove(type);
                }
                ViewMemberCollection colection = getViewMembers(type);
                return colection.find(nItemID);
            } finally {
                if (noteListener != null) {
                    m_viewMemberNotifiers.put(type, noteListener);
                }
            }
        } else {
            // Item types are handled by findItem, which loads the type's ID table.
            return findItem((Item.Type) type, nItemID);
        }
    }

    Hashtable getItemsForType(com.cylavan.Type type) {
        // Returns the live table when the type is loaded. Otherwise a new empty table is returned
        // that is not stored, so adding to it does not change the view.
        String key = type.getName();
        Hashtable obj = (Hashtable) m_ItemIDsByType.get(key);
        if (obj != null) {
            return obj;
        }

        // no items loaded for this type; return an empty table
        return new Hashtable();
    }

    // this method deletes this view from the db
    public void remove() {
        // Deletes on the server first, so a failing command leaves the local state as it was.
        View_Cmd_Delete.execute(getServer(), this);
        markDeleted();
        // remove this object from the parent view as well...
        if (m_parentView != null) {
            m_parentView.removeDerivedView(this);
        }
        // remove this from the map of views in the cache as well
        getProject().removeCachedView(this);
        // Cleared after unlinking, so the removed object no longer holds its children or item
        // tables. The view cache's ID list is then marked modified and the view is closed.
        m_derivedViews.clear();
        m_ItemIDsByType.clear();
        m_cache.setIDsModified();
        close();
    }

    /**
     * Project command for deleting a view. push and pop are empty, so the command carries only
     * what the base class writes for the view, and retries follow the rule for edit commands.
     */
    private static final class View_Cmd_Delete extends CmdMacroProjectSpecificCommand {

        public static void execute(Server server, View view) {
            new View_Cmd_Delete(server, view).execute();
        }

        public View_Cmd_Delete(Server server, View view) {
            super(server, view);
        }

        public boolean isRetrySupported() {
            return isRetrySupportedForEditCommand();
        }

        public void push(Command command) throws IOException {
        }

        public void pop(Command command) throws IOException {
        }

        CommandRoute getCommandRoute() {
            return m_route;
        }

        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10095,
                "PROJ_CMD_DELETE_VIEW");
    }

    protected void markDeleted() {
        // Only sets the flag. The two-argument form below also ignores bNotify.
        m_isDeleted = true;
    }

    void markDeleted(boolean isDeleted, boolean bNotify) {
        m_isDeleted = isDeleted;
    }

    public boolean isDeleted() {
        return m_isDeleted;
    }

    public void discard() {

        // A second call does nothing until the view is fetched again, which clears m_bDiscarded.
        if (!m_bDiscarded) {
            // The ID and name are read before the cached data is dropped, and only if present.
            // hasValue guards getViewID, so a view without an ID uses -1.
            boolean bLiveObjectIDAlreadyAvailable = hasValue("ID");
            int nServerViewID = bLiveObjectIDAlreadyAvailable ? getViewID() : -1;
            boolean bObjectNameAlreadyInitialized = getProperties().NAME != null;
            String initialName = bObjectNameAlreadyInitialized ? getName() : null;

            m_bPopulated = false;
            m_bDiscarded = true;

            synchronized (getCachedObject()) {
                Server_CacheManager cacheManager = (Server_CacheManager) m_cache.getParent();
                // Replaces the shared cache entry for this ID with an empty record that keeps only
                // the ID, so other readers of the cache fetch it again.
                cacheManager.getViewCache(getServer()).discard(nServerViewID);

                setCachedObject(null);

                // restore the ID and name so the view can be reloaded
                if (bLiveObjectIDAlreadyAvailable) {
                    setViewID(nServerViewID);
                }
                if (bObjectNameAlreadyInitialized) {
                    setInitialName(initialName);
                }
                // Pending new values and deferred properties are dropped along with the cached
                // data.
                m_newData = null;
                m_unsavedNewProperties.clear();
            }

        }
    }

    public void update() {
        // A new view is created on the server; an existing one has its changed properties saved.
        // Both paths then rebuild the full name, store the resource data as the cached object and
        // drop the pending new data.
        ensureUpdateableForWorkflow();

        if (isNew()) {
            // createView stores the server ID through setViewID, which clears m_bIsNew. The
            // setValue calls below are therefore not queued again.
            createView();

            // A second round trip is made only when deferred properties exist.
            if (!(m_unsavedNewProperties.isEmpty())) {
                Object[] keys = m_unsavedNewProperties.keySet().toArray();
                for (int i = 0; i < keys.length; i++) {
                    String key = (String) keys[i];
                    Property property = getType().getProperties().find(key);
                    setValue(property, m_unsavedNewProperties.get(key));
                }
                // now commit the remaining unsaved properties of the view
                updateView();
                m_unsavedNewProperties.clear();
            }
            // Add this object to the list of currently derived views from the parent
            if (m_parentView != null) {
                m_parentView.addDerivedView(this);
            }
            // The full name is built with an empty suffix, so it reflects the current chain of
            // parent views.
            m_fullName = buildFullName(this, "");
            getProject().cacheNewView(this);
        } else {
            updateView();
            m_fullName = buildFullName(this, "");
        }
        // Stores the resource data as the cached object after the save.
        setCachedObject(getTypedResourceData());

        m_newData = null;

        if (isNew()) {
            getProject().cacheNewView(this);
            m_bIsNew = false;
        }

        unbindWorkflow();
    }

    // recursively build up the view name
    private static String buildFullName(View view, String str) {
        // Prepends names up the parent chain, and every view below the root adds a leading slash.
        // Root Main, child Dev and grandchild Fix give Main/Dev/Fix: Fix becomes /Fix, then
        // /Dev/Fix, then Main/Dev/Fix.
        if (view == null) {
            return str;
        }
        String name = view.getName() + str;
        if (view.getParentView() != null) {
            name = "/" + name;
        }
        return buildFullName(view.getParentView(), name);
    }

    public void discardLabels() {
        // If there is a cache, set it to be dirty so that it refreshes when next demanded
        if (m_viewCacheManager != null && m_viewCacheManager.hasLabelCache()) {
            m_viewCacheManager.getLabelCache().setCacheDirty(true);
        }
        // Dropping the collection makes getLabelCacheRefCollection build a new one on its next
        // use.
        m_labels = null;
    }

    public boolean isRefreshLabelsRequired() {
        // A collection that was never built is not out of date, so none is built here.
        if (m_labels == null) {
            return false;
        }
        return getLabelCacheRefCollection().isRefreshRequired();
    }

    public void refreshLabels() {
        verifyAccessRights();
        Label_CacheRefCollection labels = getLabelCacheRefCollection();
        if (labels != null) {
            labels.refresh();
        }
    }

    public void refreshPromotionModel() {
        verifyAccessRights();
        // Forces a fetch by clearing the cached model before getPromotionModel.
        m_promotionModel = null;
        getPromotionModel();
    }

    public void refreshFolders() {
        verifyAccessRights();
        // Resets the item collections of every folder in the current tree. The tree itself is
        // reloaded only if the folder cache reports changes or the root is already marked stale.
        Vector folderList = getFolderList();
        Object[] folders = folderList.toArray();
        for (int i = 0; i < folders.length; i++) {
            ((Folder) folders[i]).resetItemCollections();
        }
        if (isRefreshFoldersRequired(folderList)) {
            m_bRootNeedsRefresh = true;
            getRootFolder();
        }
    }

    public boolean isRefreshFoldersRequired() {
        verifyAccessRights();
        return isRefreshFoldersRequired(getFolderList());
    }

    /**
     * View member collections keyed by type name, created on demand by getViewMemberCollection.
     */
    protected Hashtable m_vmCollections;
    
    /**
     * A null type gives false. With MPX available, folder types need a refresh while the tree is
     * stale. Item types are checked folder by folder from the root. Other types check their
     * collection's list, then the property bits the cache holds.
     */
    boolean isRefreshRequired( ViewMember.Type vmType )
    {
        if ( vmType == null ) return false;
        
        // No MPX: all folders require a refresh
        if ( !getServer().isMPXAvailable() ) return true;
        if ( m_bRootNeedsRefresh && vmType instanceof Folder.Type ) return true;
        
        if ( vmType instanceof Item.Type )
        {
            return isRefreshRequired( getRootFolder(), (Item.Type)vmType );
        }
        else
        {
            ViewMember_CacheRefCollection vmCollection = getViewMembers( vmType ).getCollection();
            if ( vmCollection.isRefreshListRequired() ) return true;
            BitSet nBits = ((ViewMember.Type)vmCollection.getType()).getBitsForNames( vmCollection.getManager().getCache() );
            if ( vmCollection.isRefreshPropertiesRequired( nBits ) ) return true;
        }
        
        return false;
    }
    
    /**
     * Depth-first over the subtree, returning at the first folder that needs a refresh. For
     * folders the folder cache is asked about this folder. For other item types this folder's
     * collection is checked if gatherItemCollections found one.
     */
    private boolean isRefreshRequired( Folder folder, Item.Type itemType )
    {
        if ( itemType instanceof Folder.Type )
        {
            Folder.Folder_Cache fc = getFolderCache();
            if ( fc.isRefreshFoldersRequired( folder ) ) return true;
        }
        else
        {
            Item_CacheRefCollection itemCollection = Folder.gatherItemCollections( folder, itemType.getName(), 0, false, null );
            if ( itemCollection != null )
            {
                if ( itemCollection.isRefreshItemsRequired() ) return true;
                BitSet nBits = ((Item.Type)itemCollection.getType()).getBitsForNames( itemCollection.getManager().getItemCache() );
                if ( itemCollection.isRefreshPropertiesRequired( nBits ) ) return true;
            }
        }
        
        Folder[] subFolders = folder.getSubFolders();
        for ( int i = 0; i < subFolders.length; ++i )
            if ( isRefreshRequired( subFolders[i], itemType ) ) return true;
        
        return false;
    }
    
    private boolean isRefreshFoldersRequired( Vector folders )
    {
        Folder.Folder_Cache fc = getFolderCache();
        // A stale root counts as changed without asking the cache.
        return m_bRootNeedsRefresh || fc.isRefreshFoldersRequired( folders );
    }
    
    public void discardFolders() {
        verifyAccessRights();
        // Nothing happens before the root is loaded. Otherwise the whole tree (-1) is discarded
        // from the folder type's cache and the root is cleared, so the next getRootFolder reloads
        // it.
        if ( m_rootFolder != null ) {
            ((Folder.Type)m_rootFolder.getType()).discard( m_rootFolder, -1 );
            m_bRootNeedsRefresh = true;
            m_rootFolder = null;
        }
    }
    
    public Item resolveLinkEndpoint( Link.Endpoint endpoint ) {
        // A null endpoint is reported through Assert.nullArgument and gives null.
        if ( endpoint == null ) {
            Assert.nullArgument( "LinkEndpoint" );
            return null;
        } else {
            verifyAccessRights();
            Item.Type type = (Item.Type)endpoint.getType();
            // Finds the current item by the endpoint's type and VMID in this view. A pinned
            // endpoint is then mapped to the matching revision.
            Item item = findItem( type, endpoint.getVMID() );
            if ( item != null )
                return resolveLinkEndpointToItem( endpoint, item );
            return null;
        }
    }
    
    public ViewMember getDisembodiedViewMember(  ViewMember.Type vmType, int vmid ) {
        // Builds a member object with only its VMID set, without loading it. Item types go through
        // getDisembodiedItem.
        if ( vmType == null )
            return null;
        if ( vmType instanceof Item.Type )
            return getDisembodiedItem( (Item.Type)vmType, vmid );
        else
            return getDisembodiedViewMemberEx( vmType, vmid );
    }
    
    ViewMember getDisembodiedViewMemberEx( ViewMember.Type vmType, int vmid ) {
        if ( vmType instanceof Item.Type )
            return getDisembodiedItemEx( (Item.Type)vmType, vmid );
        else {
            Server server = getServer();
            // The type is looked up again by name on this view's server, so the new member uses
            // that server's type object.
            ViewMember.Type pvtype = (ViewMember.Type)server.getTypes().find( vmType.getName() );
            ViewMember vm = server.newViewMember( pvtype, this, true, false );
            vm.setVMID( vmid );
            return vm;
        }
    }
    
    public Item getDisembodiedItem( Item.Type type, int itemID ) {
        if ( type == null )
            return null;
        return getDisembodiedItemEx( type, itemID );
    }
    
    Item getDisembodiedItemEx( Item.Type type, int itemID ) {
        Server server = getServer();
        // Same lookup by name as for view members. The new item gets only its ID as VMID and stays
        // detached until makeEmbodied is called.
        Item.Type pvtype = (Item.Type)server.getTypes().find( type.getName() );
        Item item = server.newItem( pvtype, this, true, false );
        item.setVMID( itemID );
        return item;
    }
    
    protected ChangePackage newChangePackage() {
        return new ChangePackage( this );
    }
    
    protected Trace newTrace() {
        return new Trace( this );
    }
    
    public ChangePackageCollection getChangePackages() {
        // The collection comes from getViewMemberCollection, so the cast requires the
        // CHANGE_PACKAGE type's newViewMemberCollection to return a ChangePackageCollection. The
        // same holds for TRACE in getTraces.
        return (ChangePackageCollection)getViewMembers( getServer().getTypes().CHANGE_PACKAGE );
    }
    
    public TraceCollection getTraces() {
        return (TraceCollection)getViewMembers( getServer().getTypes().TRACE );
    }
    
    public ViewMemberCollection getViewMembers( ViewMember.Type vmType ) {
        // A null type gives an empty collection. Item types return a read-only snapshot of the
        // type's ID table. Other types return the live collection cached for the type name.
        if ( vmType == null )
            return new ViewMemberCollection();
        
        if ( vmType instanceof Item.Type ) {
            
            if ( !(vmType instanceof Folder.Type) )
                // Force loading of the Folder items.
            {
                // Folders are loaded first, because items of other types are found through the
                // folder tree.
                Folder.Type FOLDER = vmType.getServer().getTypes().FOLDER;
                findItem( FOLDER, -1 );
            }
            
            // Force loading of items of the given type.
            Item.Type itemType = (Item.Type)vmType;
            findItem( itemType, -1 );
            
            // Build the ViewMemberCollection from all of the items in the hash table.
            Hashtable vmHash = (Hashtable)m_ItemIDsByType.get( vmType.getName() );
            ViewMemberCollection returnCollection = new ViewMemberCollection();
            
            // When the server has a registered property for the type name, each item is passed
            // through swapInPlace with its parent folder before it is added.
            String swap = Server.lookUpRegisteredProperty( vmType.getName() );
            
            Object[] values = vmHash.values().toArray();
            for ( int i = 0; i < values.length; ++i ) {
                Item it = (Item)values[i];
                returnCollection.add( swap == null ? it : vmType.swapInPlace( it.m_parentFolder, it ), false );
            }
            
            returnCollection.setReadOnly( true );
            return returnCollection;
            
        } else
            return getViewMemberCollection( vmType );
    }
    
    /**
     * Same loading as getViewMembers, but returns the raw values of the ID table, with no swap and
     * no read-only wrapper.
     */
    Object[] getViewMembersEx( ViewMember.Type vmType ) {
        if ( vmType instanceof Item.Type ) {
            
            if ( !(vmType instanceof Folder.Type) )
                // Force loading of the Folder items.
            {
                Folder.Type FOLDER = vmType.getServer().getTypes().FOLDER;
                findItem( FOLDER, -1 );
            }
            
            // Force loading of items of the given type.
            Item.Type itemType = (Item.Type)vmType;
            findItem( itemType, -1 );
            
            // Return all of the items in the hash table.
            Hashtable vmHash = (Hashtable)m_ItemIDsByType.get( vmType.getName() );
            return vmHash.values().toArray();
            
        } else
            return getViewMemberCollection( vmType ).toArray();
    }
    
    /**
     * Assigns a particular workflow for a type of view member within this view.
     *
     * @param   type
     *          the type of view member for which the workflow is to apply
     * @param   workflow
     *          the workflow to use
     */
    void setWorkflow( com.cylavan.Type type, Workflow workflow ) {
        // Stored in the view cache by view ID and type ID.
        getCache().setWorkflow( this, (ViewMember.Type)type, workflow );
    }
    
    /**
     * Gets the workflow for a particular view member type in this view.
     * The type may not have an explicit workflow assignment for this view.
     * In that case, we recursively check parent views and ultimately the project
     * to see if they have workflow assignments.
     *
     * @param   type
     *          the type of view member
     * @return
     *          the workflow, or null if not found
     */
    public Workflow getWorkflow( ViewMember.Type type ) {
        // Example: for a grandchild with no workflow and a workflow set only on the root view, the
        // parent link is followed twice and the root's workflow is returned.
        Workflow workflow = getCache().getWorkflow( this, type );
        if ( workflow == null ) {
            if ( getParentView() == null )
                return getProject().getWorkflow( type );
            else
                return getParentView().getWorkflow( type );
        } else
            return workflow;
    }
    
    /**
     * Sets the properties displayed in the viewer.
     *
     * @param   type
     *          the type of view member that these properties apply to
     * @param   properties
     *          the displayable properties for the type
     */
    void setDisplayableProperties( com.cylavan.Type type, com.cylavan.PropertyCollection properties ) {
        getCache().setDisplayableProperties( this, type, properties );
    }
    
    /**
     * Gets the properties displayed in the viewer of a particular type in this view.
     * The type may not have explicit props assignment for this view.
     * In that case, we recursively check parent views and ultimately the project
     * to see if they have props assignments.
     *
     * @param   type
     *          the type of view member
     * @return
     *          the props for the type
     */
    com.cylavan.PropertyCollection getDisplayableProperties( com.cylavan.Type type ) {
        // Same fallback chain as getWorkflow. The cache keys displayable properties by type name.
        com.cylavan.PropertyCollection props = getCache().getDisplayableProperties( this, type );
        if ( props == null ) {
            if ( getParentView() == null )
                return getProject().getDisplayableProperties( type );
            else
                return getParentView().getDisplayableProperties( type );
        } else
            return props;
    }
    
    protected void addViewMember( ViewMember vm ) {
        // Adds to the collection cached for the member's type, building that collection first if
        // needed.
        ViewMemberCollection membersByType = getViewMemberCollection( vm.getType() );
        if ( membersByType != null )
            membersByType.addViewMember( vm );
    }
    
    protected void removeViewMember( ViewMember vm ) {
        ViewMemberCollection membersByType = getViewMemberCollection( vm.getType() );
        if ( membersByType != null )
            membersByType.removeViewMember( vm );
    }
    
    private ViewMemberCollection getViewMemberCollection( com.cylavan.Type type ) {
        ViewMemberCollection c = null;
        // The collection is created while the table is locked, so two threads asking for the same
        // type name get the same collection.
        synchronized ( m_vmCollections ) {
            c = (ViewMemberCollection)m_vmCollections.get( type.getName() );
            if ( c == null ) {
                c = ((ViewMember.Type)type).newViewMemberCollection( this );
                m_vmCollections.put( type.getName(), c );
            }
        }
        return c;
    }
    
    void discardViewMemberCollection( com.cylavan.Type type ) {
        if ( type == null )
            return;
        synchronized ( m_vmCollections ) {
            m_vmCollections.remove( type.getName() );
        }
    }
    
    private void discardViewMemberCollections() {
        synchronized ( m_vmCollections ) {
            // Discards each collection's cache, then replaces the table. Collections handed out
            // earlier are no longer reachable from this view.
            Object[] key = m_vmCollections.keySet().toArray();
            for ( int i = 0; i < key.length; ++i ) {
                ViewMemberCollection c = (ViewMemberCollection)m_vmCollections.get( key[i] );
                c.getCache().discard();
            }
            m_vmCollections = new Hashtable();
        }
    }
    
    public boolean equals( Object o )
    {
        if ( this == o ) return true;
        // Two views are equal when they have the same project and ID, so a view, its copy and a
        // configuration-specific View of the same ID are all equal.
        if ( o instanceof View )
        {
            View other = (View)o;
            if ( getProject().equals( other.getProject() ) && (getID() == other.getID()) )
                return true;
        }
        return false;
    }
    
    public int hashCode()
    {
        // Matches equals: the project's hash times 37, plus the ID. A project hash of 5 and ID 3
        // give 188.
        return getProject().hashCode() * 37 + getID();
    }
    
    /**
     * Returns true if any new notification items are available.
     *
     * @param   itemType
     *          the type of item to check on
     * @return
     *          true if there are new notifications, false otherwise
     */
    public boolean hasNewNotificationItems( Item.Type itemType ) {
        // Types without notification support return false without a server call.
        if ( supportsNotifications( itemType ) )
            return new NotifyMethods( this ).listAnyNewItems( itemType );
        else
            return false;
    }
    
    /**
     * Holds the item ID, parent folder ID and item type that getNotificationItem needs to build an
     * item.
     */
    private static final class NotificationItem {
        private int m_itemID;
        private int m_parentFolderID;
        private Item.Type m_type;
        NotificationItem( View view, com.cylavan.Type type, int itemID, int parentFolderID, int who ) {
            m_itemID = itemID;
            m_parentFolderID = parentFolderID;
            m_type = (Item.Type)type;
        }
    }
    
    /**
     * Gets any new notification items that are available.
     *
     * @param   itemType
     *          the type of item to check on
     * @return
     *          the newly added items, may be a zero length collection
     */
    public ViewMemberCollection getNewNotificationItems( Item.Type itemType ) {
        ViewMemberCollection col = new ViewMemberCollection();
        // Always returns a read-only collection, which is empty when the type does not support
        // notifications. Each entry is built from its item ID and parent folder.
        if ( supportsNotifications( itemType ) ) {
            NotifyMethods m = new NotifyMethods( this );
            NotificationItem[] data = m.listGetNewItems( itemType );
            for ( int i = 0; i < data.length; ++i ) {
                col.add( getNotificationItem( data[i] ), false );
            }
        }
        col.setReadOnly( true );
        return col;
    }
    
    private Item getNotificationItem( NotificationItem ni ) {
        // Builds a detached item and attaches it to its parent folder.
        Item had = null;
        try {
            had = getDisembodiedItem( ni.m_type, ni.m_itemID );
            if ( had != null ) {
                // The folder tree marshaler's saved copy is tried first, and findFolder is the
                // fallback when the saved tree does not hold that folder.
                Folder parentFolder = getFolderTreeEventMarshaler().findFolder( ni.m_parentFolderID );
                if ( parentFolder == null )
                    parentFolder = findFolder( ni.m_parentFolderID );
                had.makeEmbodied( parentFolder );
            }
        } catch ( ServerException ex ) { throw ex; }
        return had;
    }
    
    /**
     * Runs the two notification list commands for one view. Each command writes its result into a
     * one-element array that the caller owns and reads after invokeCommand returns.
     */
    private static final class NotifyMethods {
        private View m_view;
        public NotifyMethods( View view ) {
            m_view = view;
        }
        
        /**
         * Reads one boolean reply in pop. Retries are always allowed for it.
         */
        private final class NotifyCommandEx extends NotifyCommand {
            private final boolean[] result;
            private NotifyCommandEx( NotifyMethods methods, com.cylavan.Type type, boolean[] result ) {
                super( methods, type );
                this.result = result;
            }
            public boolean isRetrySupported() {
                return true;
            }
            public void push( Command cmd ) throws IOException {
            }
            public void pop( Command cmd ) throws IOException {
                result[0] = cmd.readBoolean();
            }
            public int getCommandID() {
                return 1020;
            }
            public String getCommandName() {
                return "PROJ_CMD_LIST_ANY_NEWITEMS";
            }
        }
        
        /**
         * Reads three int arrays in order and builds one NotificationItem per entry of the first.
         * The arrays are indexed together, so the reply must give them equal lengths.
         */
        private static final class NotifyCommandExEx extends NotifyCommand {
            private final NotificationItem[][] result;
            private NotifyCommandExEx( NotifyMethods methods, com.cylavan.Type type, NotificationItem[][] result ) {
                super( methods, type );
                this.result = result;
            }
            public boolean isRetrySupported() {
                return isRetrySupportedForEditCommand();
            }
            public void push( Command cmd ) throws IOException {
            }
            public void pop( Command cmd ) throws IOException {
                int[] ids = cmd.readIntArray();
                int[] parents = cmd.readIntArray();
                int[] who = cmd.readIntArray();
                NotificationItem[] items = new NotificationItem[ids.length];
                for ( int i = 0; i < items.length; ++i ) {
                    items[i] = new NotificationItem( m_methods.m_view, getType(), ids[i], parents[i], who[i] );
                }
                result[0] = items;
            }
            public int getCommandID() {
                return 1021;
            }
            public String getCommandName() {
                return "PROJ_CMD_LIST_GET_NEWITEMS";
            }
        }
        
        /**
         * Base for the notification commands. It runs on the server connection with the session
         * ID, this view's view session ID and the type's class ID, and builds its route from the
         * subclass's command ID and name.
         */
        private abstract static class NotifyCommand extends CommandMacro {
            private final com.cylavan.Type m_type;
            protected final NotifyMethods m_methods;
            public NotifyCommand( NotifyMethods methods, com.cylavan.Type type ) {
                m_type = type;
                m_methods = methods;
            }
            public com.cylavan.Type getType() {
                return m_type;
            }
            public void invokeCommand() {
                execute( m_methods.m_view.getServer().useConnection(),
                    m_methods.m_view.getServer().getSession().getID(),
                    m_methods.m_view.getServer().getViewSession( m_methods.m_view ).getID(),
                    m_type.getClassID() );
            }
            public void push( Command cmd ) throws IOException {
            }
            public void pop( Command cmd ) throws IOException {
            }
            public abstract int getCommandID();
            public abstract String getCommandName();
            CommandRoute getCommandRoute() {
                return new CommandRoute( 0x80000000, 0x10000, getCommandID(), getCommandName() );
            }
        }
        
        public boolean listAnyNewItems( com.cylavan.Type type ) {
            // Results come back through one-element arrays, because the commands fill them during
            // pop.
            boolean[] result = new boolean[1];
            new NotifyCommandEx( this, type, result ).invokeCommand();
            return result[0];
        }
        
        public NotificationItem[] listGetNewItems( com.cylavan.Type type ) {
            NotificationItem[][] result = new NotificationItem[1][];
            new NotifyCommandExEx( this, type, result ).invokeCommand();
            return result[0];
        }
    }
    
    /**
     * Only types with a component GUID qualify, and even then project, file and audit types are
     * left out.
     */
    private static boolean supportsNotifications( com.cylavan.Type itemType ) {
        if ( itemType == null ) {
            return false;
        } else if ( itemType.getComponentGUID() == null ) {
            return false;
        } else if ( itemType instanceof Project.Type ) {
            return false;
        } else if ( itemType instanceof File.Type ) {
            return false;
        } else if ( itemType instanceof Audit.Type ) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Returns a string representation of this object.
     */
    public String toString()
    {
        // Returns the view's name, which may load properties.
        return getName();
    }
    
    /**
     * First, while the server is logged on, cached items of every item type and the folder tree
     * are discarded, and any error there is ignored. Then member collections, the promotion model,
     * item tables and labels are cleared, the configuration's cache manager is released, the
     * view's data is discarded, the view session is closed and the per-view cache manager is
     * removed. Errors in that second part are caught and ignored as well.
     */
    public void close()
    {
        // discard cached folder data if it is not yet discarded
        if ( m_rootFolder != null )
        {
            if ( getServer().isLoggedOn() )
            {
                try
                {
                    Object[] types = getServer().getTypes().toArray();
                    for ( int i = 0; i < types.length; ++i )
                    {
                        com.cylavan.Type t = (com.cylavan.Type)types[i];
                        
                        if ( t instanceof Item.Type )
                        {
                            m_rootFolder.discardItems( (Item.Type)t, -1 );
                        }
                    }
                    
                    discardFolders();
                }
                catch ( Throwable t )
                {
                }
            }
        }
        
        try
        {
            // Discard all cached ViewMember data so it is not around after the view was closed.
            discardViewMemberCollections();
            
            m_promotionModel = null;
            
            // Discard all the cached info for this view.
            m_ItemIDsByType.clear();
            m_labels = null;
            m_activeLabels = null;
            if ( m_viewCacheManager != null ) {
                m_viewCacheManager.discardViewConfigCacheManager( m_config );
            }
            
            // discard itself
            discard();
            
            // free underlying ViewSession and close View
            getServer().closeViewSession( this, m_nViewID );
            
            // Clean CacheManager of this instance of the view.
            int key = m_nViewID;
            View parent = this.getParentView();
            // hasValue is tested first, so isReference is asked only when Flags is already known.
            // A reference view with a parent uses the parent's ID as the key of its cache manager.
            if ( parent != null && this.hasValue( "Flags" ) && this.isReference() ) {
                // This View is a Cached Configuration.
                key = parent.m_nViewID;
            }
            
            Server_CacheManager svrCacheMgr = (Server_CacheManager)m_cache.getParent();
            // The per-view cache manager is removed only when the server cache holds no
            // configuration for this view's ID.
            if ( svrCacheMgr != null && !svrCacheMgr.hasViewConfigCached( m_nViewID ) )
                svrCacheMgr.removeViewCacheManager( key );
            m_viewCacheManager = null;
        }
        catch ( Throwable t )
        {
            // Do nothing
        }
    }
    
    public RecycleBin getRecycleBin()
    {
        View view = this;
        
        // For a read-only reference view based on a 'tip' configuration, use a new
        // view attached to this view's parent with this view's base configuration.
        // Otherwise the recycle bin belongs to this view itself.
        if ( isReadOnly() && getParentView() != null && this.isReference() && this.getConfiguration().isTip() )
        {
            // The substitute view registers itself with the project through the constructor that
            // takes a view and a configuration.
            view = new View( this.getParentView(), this.getBaseConfiguration() );
        }
        
        return new RecycleBin( view );
    }
    
    /**
     * Chooses the view in the same way as getRecycleBin and wraps it for the change session.
     */
    RecycleBin getRecycleBin( ChangeSession session ) {
        View view = this;
        if ( isReadOnly() && getParentView() != null && this.isReference() && this.getConfiguration().isTip() ) {
            view = new View( this.getParentView(), this.getBaseConfiguration() );
        }
        return new ChangeSession.VCMRecycleBin( session, view );
    }
    
    
    /**
     * Refreshes the membership of several view member collections in one command. push sends the
     * root folder command VMIDs of the collections' views and pop reads back an ID list for each
     * VMID. updateItems then reconciles each collection, and fireEvents reports added members
     * first and removed ones second.
     */
    private static final class ViewMember_Cmd_GetVMIDs extends CmdMacroComponentServiceCommand
    {
        private Vector/*<ViewMember_CacheRefCollection>*/ m_collections;
        private ViewMemberUpdateListener m_listener;
        private Vector/*ViewMember*/ m_added;
        private Vector/*ViewMember*/ m_removed;
        private Hashtable/*<Integer,int[]>*/ m_results;
        private Hashtable/*<Integer,ViewMember_CachedRefCollection>*/ m_VMIDsToCollection;
        
        
        public static void execute( Server server, View rootComponent, com.cylavan.Type type,
            Vector/*<ViewMember_CacheRefCollection>*/ collections, ViewMemberUpdateListener listener )
        {
            // Collections change only after the whole reply has been read, and events fire only
            // after every collection is updated.
            ViewMember_Cmd_GetVMIDs command = new ViewMember_Cmd_GetVMIDs( server, rootComponent, type,
                collections, listener );
            command.execute();
            command.updateItems();
            command.fireEvents();
        }
        
        public boolean isRetrySupported()
        {
            return true;
        }
        
        protected ViewMember_Cmd_GetVMIDs( Server server, View rootComponent,
            com.cylavan.Type type, Vector/*<ViewMember_CacheRefCollection>*/ collections,
            ViewMemberUpdateListener listener )
        {
            super( server, rootComponent, type );
            
            // A null collection list is an internal error.
            if ( collections == null )
                Assert.internalError( "ViewMember_Cmd_GetVMIDs.ViewMember_Cmd_GetVMIDs()" );
            
            m_added = new Vector();
            m_removed = new Vector();
            Hashtable VMIDsToCollection = new Hashtable();
            m_collections = collections;
            m_listener = listener;
            ViewMember_CacheRefCollection[] collectionArray =
                (ViewMember_CacheRefCollection[])m_collections.toArray( new ViewMember_CacheRefCollection[0] );
            for ( int i = 0; i < collectionArray.length; i++ )
            {
                ViewMember_CacheRefCollection col = collectionArray[i];
                // Each collection is keyed by its view's root folder command VMID. A later
                // collection with the same VMID replaces an earlier one in the table.
                Folder folder = col.getView().getRootFolder();
                int rootFolderID = folder.getCommandVMID();
                VMIDsToCollection.put( new Integer( rootFolderID ), col );
            }
            m_VMIDsToCollection = VMIDsToCollection;
            
            m_results = new Hashtable();
        }
        
        public void push( Command cmd ) throws IOException
        {
            Integer[] keys =
                (Integer[])m_VMIDsToCollection.keySet().toArray( new Integer[0] );
            int count = keys.length;
            
            // Wire format: a count, then that many VMIDs. pop expects a count, then for each entry
            // a VMID, a length and that many IDs.
            cmd.writeInt( count );
            for ( int i = 0; i < count; i++ )
            {
                int vmid = keys[i].intValue();
                cmd.writeInt( vmid );
            }
        }
        
        public void pop( Command cmd ) throws IOException
        {
            int count = cmd.readInt();
            for ( int i = 0; i < count; i++ )
            {
                int vmid = cmd.readInt();
                int len = cmd.readInt();
                int[] items = new int[len];
                for ( int j = 0; j < len; j++ )
                {
                    items[j] = cmd.readInt();
                }
                m_results.put( new Integer( vmid ), items );
            }
        }
        
        /**
         * For each VMID answered, resolveReferencesToIDs gets a copy of the collection's refs and
         * the ID list and fills m_removed. IDs from index refs.size() onward are made into new
         * members. With 3 refs after resolving and 5 IDs back, the IDs at indexes 3 and 4 become
         * new members.
         */
        private void updateItems()
        {
            Integer[] keys =
                (Integer[])m_results.keySet().toArray( new Integer[0] );
            for ( int i = 0; i < keys.length; i++ )
            {
                int key = keys[i].intValue();
                int[] vmids = (int[])m_results.get( keys[i] );
                ViewMember_CacheRefCollection collection = (ViewMember_CacheRefCollection)m_VMIDsToCollection.get( new Integer( key ) );
                collection.getType().ensureProperties();
                Vector refs = new Vector();
                ViewMember_CacheRefCollection.copyInto( collection.getRefs(), refs );
                ReferenceFactoryCache.resolveReferencesToIDs( refs, vmids, m_removed );
                Vector added = new Vector();
                for ( int j = refs.size(); j < vmids.length; j++ )
                {
                    ViewMember vm = collection.newViewMember( vmids[j] );
                    markNotDeleted( vm );
                    m_added.add( vm );
                    added.add( vm );
                }
                // New members are added before the removals are applied to the same collection.
                collection.addViewMembers( added.toArray() );
                collection.removeViewMembers( m_removed.toArray() );
            }
        }
        
        private void fireEvents()
        {
            // Added events carry a null old member and removed events a null new one. Without a
            // listener nothing is sent, though the collections are still updated.
            if ( m_listener != null )
            {
                Object[] added = m_added.toArray();
                for ( int i = 0; i < added.length; i++ )
                {
                    ViewMember vm = (ViewMember)added[i];
                    ViewMemberUpdateEvent event =
                        new ViewMemberUpdateEvent( null, vm );
                    m_listener.added( event );
                }
            }
            
            if ( m_listener != null )
            {
                Object[] removed = m_removed.toArray();
                for ( int i = 0; i < removed.length; i++ )
                {
                    ViewMember vm = (ViewMember)removed[i];
                    ViewMemberUpdateEvent event =
                        new ViewMemberUpdateEvent( vm, null );
                    m_listener.removed( event );
                }
            }
        }
        
        protected void markNotDeleted( ViewMember vm )
        {
            vm.markDeleted( false, false );
        }
        
        private final static CommandRoute m_route = new CommandRoute(
            0x80000000, 0x80000, 2001, "PROJ_CMD_GET_FOLDER_ITEMS" );
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
        
    } // ViewMember_Cmd_GetVMIDs
    
    protected void refeshViewMemberLists( com.cylavan.Type type,
        Vector/*<ViewMember_CacheRefCollection>*/ collections, ViewMemberUpdateListener listener )
    {
        Server server = getServer();
        
        // Type metadata is loaded before the command reads ID lists for the collections.
        type.ensureProperties();
        ViewMember_Cmd_GetVMIDs.execute( server, this, type, collections, listener );
    }
    
    protected void refeshItemLists( String internalName, Vector/*<Item_CacheRefCollection>*/ collections,
        ItemUpdateListener listener )
    {
        Server server = getServer();
        // The type is found by internal name on this view's server.
        com.cylavan.Type type = server.getTypes().find( internalName );
        type.ensureProperties();
        getRootFolder();  // Items need a root folder, so force creation of this folder object.
        Item_Cmd_GetVMIDs.execute( server, this, type, collections, listener );
    }



    // ----------------------------------------------------------------------
    // View events
    // ----------------------------------------------------------------------
    /**
     * Adds a ViewListener to this View.
     */
    public void addViewListener(ViewListener l)
    {
        if (l == null)
        {
            return;
        }
        verifyAccessRights();

        // View listeners are kept by the project's marshaler with this view's ID, so only events
        // for this view reach the listener.
        getViewEventMarshaler().addListener(l, this);
    }

    public void removeViewListener(ViewListener l)
    {
        // Matches the listener together with this view's ID. No access check is made for removal.
        getViewEventMarshaler().removeListener(l, this);
    }

    ViewEvent_Marshaler getViewEventMarshaler()
    {
        // One marshaler per project, shared by all its views.
        return getProject().getViewEventMarshaler();
    }

    // ----------------------------------------------------------------------
    // Label events
    // ----------------------------------------------------------------------
    public void addLabelListener(LabelListener l)
    {
        if (l == null)
        {
            return;
        }
        verifyAccessRights();

        getLabelEventMarshaler().addListener(l);
    }

    public void removeLabelListener(LabelListener l)
    {
        getLabelEventMarshaler().removeListener(l);
    }

    LabelEvent_Marshaler getLabelEventMarshaler()
    {
        // Double-checked creation on a volatile field, so one marshaler is built per view even
        // with concurrent callers.
        if (m_labelEventMarshaler== null)
        {
            synchronized (this)
            {
                if (m_labelEventMarshaler == null)
                    m_labelEventMarshaler = new LabelEvent_Marshaler(this);
            }
        }
        return m_labelEventMarshaler;
    }

    // ----------------------------------------------------------------------
    // Folder events
    // ----------------------------------------------------------------------
    public void addFolderListener(IFolderListener l)
    {
        if (l == null)
        {
            return;
        }
        verifyAccessRights();
        
        addFolderListener(l, null);
    }

    /**
     * A listener that implements both FolderTreeListener and FolderListener is registered with
     * both marshalers. One that implements neither raises IllegalArgumentException naming the two
     * accepted interfaces.
     */
    void addFolderListener(IFolderListener l, FolderEventHelper.FolderEventScope scope)
    {
        boolean bWasValid = false;

        if (l instanceof FolderTreeListener)
        {
            getFolderTreeEventMarshaler().addListener((FolderTreeListener) l, scope);
            bWasValid = true;
        }

        if (l instanceof FolderListener)
        {
            getFolderEventMarshaler().addListener((FolderListener) l, scope);
            bWasValid = true;
        }

        if (!bWasValid)
        {
            final String sExpected = Res.formatKey("LIST_FMT", new Object[] { FolderListener.class.getSimpleName(), FolderTreeListener.class.getSimpleName() });
            throw new IllegalArgumentException(Res.formatKey("UNRECOGNIZED_LISTENER_FMT", new Object[] { sExpected }));
        }
    }

    public void removeFolderListener(IFolderListener l)
    {
        removeFolderListener(l, null);
    }

    void removeFolderListener(IFolderListener l, FolderEventHelper.FolderEventScope scope)
    {
        // Each interface the listener implements is removed from its marshaler. Marshalers are
        // created here if needed.
        if (l instanceof FolderTreeListener)
            getFolderTreeEventMarshaler().removeListener((FolderTreeListener) l, scope);
        if (l instanceof FolderListener)
            getFolderEventMarshaler().removeListener((FolderListener) l, scope);
    }

    protected Folder.FolderTreeEvent_Marshaler getFolderTreeEventMarshaler()
    {
        // Same double-checked creation as getLabelEventMarshaler.
        if (m_folderTreeEventMarshaler == null)
        {
            synchronized (this)
            {
                if (m_folderTreeEventMarshaler == null)
                    m_folderTreeEventMarshaler = new Folder.FolderTreeEvent_Marshaler(this);
            }
        }
        return m_folderTreeEventMarshaler;
    }

    protected FolderEvent_Marshaler getFolderEventMarshaler()
    {
        // Construction reads the view's folder cache and adds a view listener, so it needs a saved
        // view.
        if (m_folderEventMarshaler == null)
        {
            synchronized (this)
            {
                if (m_folderEventMarshaler == null)
                    m_folderEventMarshaler = new FolderEvent_Marshaler(this);
            }
        }
        return m_folderEventMarshaler;
    }

    public void addFolderUpdateListener(FolderUpdateListener l)
    {
        if (l == null)
        {
            return;
        }
        verifyAccessRights();
        
        addFolderUpdateListener(l, null, false);
    }

    void addFolderUpdateListener(FolderUpdateListener l, FolderEventHelper.FolderEventScope scope)
    {
        addFolderUpdateListener(l, scope, false);
    }

    /**
     * bUnPopulated is passed to the notifier. FolderUpdateAdapterEx is the caller that sets it to
     * true.
     */
    void addFolderUpdateListener(FolderUpdateListener l, FolderEventHelper.FolderEventScope scope, boolean bUnPopulated)
    {
        getFolderNotifier(true).addListener(l, scope, bUnPopulated);
    }

    public void removeFolderUpdateListener(FolderUpdateListener l)
    {
        removeFolderUpdateListener(l, null);
    }

    void removeFolderUpdateListener(FolderUpdateListener l, FolderEventHelper.FolderEventScope scope)
    {
        // Locks the view itself, the same lock getFolderNotifier takes when it creates the
        // notifier.
        synchronized (this)
        {
            if (m_folderNotifier == null)
                return;

            // When removeListener returns true the notifier is dropped, and the next add builds a
            // new one on the current root folder.
            if (m_folderNotifier.removeListener(l, scope))
            {
                m_folderNotifier = null;
            }
        }
    }

    // Returns the folder notifier, creating it on demand when bCreate is set.
    protected FolderEventNotifier getFolderNotifier(boolean bCreate)
    {
        if (bCreate && m_folderNotifier == null)
        {
            synchronized (this)
            {
                // The new notifier is built on m_rootFolder as it is at creation time, which may
                // be null before the tree is loaded.
                if (m_folderNotifier == null)
                    m_folderNotifier = new FolderEventNotifier(m_rootFolder);
            }
        }
        return m_folderNotifier;
    }

    // ----------------------------------------------------------------------
    // ViewMember events
    // ----------------------------------------------------------------------
    public void addViewMemberListener(ViewMemberListener l, ViewMember.Type memberType)
    {
        if (l == null || memberType == null)
        {
            return;
        }
        verifyAccessRights();

        // Compute the property name list.
        String[] userPropertyNameList = null;
        // The names of the type's descriptor properties are passed, or null when the type has
        // none.
        Property[] descriptors = memberType.getDescriptors();
        if (descriptors.length > 0)
        {
            userPropertyNameList = new String[descriptors.length];
            for (int i = 0; i < descriptors.length; i++)
            {
                userPropertyNameList[i] = descriptors[i].getName();
            }
        }
        addViewMemberListenerImpl(l, memberType, userPropertyNameList, null);
    }

    public void addViewMemberListener(ViewMemberListener l, ViewMember.Type memberType, com.cylavan.PropertyCollection userPropertyNameList)
    {
        if (l == null || memberType == null || userPropertyNameList == null)
        {
            return;
        }
        verifyAccessRights();

        // The full property name list of the member type is used.
        String[] allMemberTypePropertyNames = memberType.getProperties().getPropertyNames();
        // The given collection decides only whether the call goes ahead. The marshaler receives
        // every property name of the type.
        addViewMemberListenerImpl(l, memberType, allMemberTypePropertyNames, null);
    }

    void addViewMemberListenerImpl(ViewMemberListener l, com.cylavan.Type memberType, String[] userPropertyNameList, ViewMemberListManager.ViewMemberEventScope scope)
    {
        getViewMemberEventMarshaler(memberType).addListener(l, userPropertyNameList, scope);
    }

    public void removeViewMemberListener(ViewMemberListener l, ViewMember.Type memberType)
    {
        removeViewMemberListenerImpl(l, memberType, null);
    }

    void removeViewMemberListenerImpl(ViewMemberListener l, ViewMember.Type memberType, ViewMemberListManager.ViewMemberEventScope scope)
    {
        // Gets the type's marshaler, creating it if absent.
        ViewMemberEvent_Marshaler m = getViewMemberEventMarshaler(memberType);

        Integer typeID = new Integer(memberType.getClassID());

        // If the listener is registered, the marshaler is dropped from the table before the
        // removal, so the next add builds a new marshaler.
        if (m.hasListener(l))
        {
            m_viewMemberEventMarshalers.remove(typeID);
        }

        m.removeListener(l, scope);
    }

    ViewMemberEvent_Marshaler getViewMemberEventMarshaler(com.cylavan.Type memberType)
    {
        // One marshaler per type class ID, created while the table is locked.
        Integer typeID = new Integer(memberType.getClassID());
        ViewMemberEvent_Marshaler m;

        synchronized (m_viewMemberEventMarshalers)
        {
            m = (ViewMemberEvent_Marshaler) m_viewMemberEventMarshalers.get(typeID);
            if (m == null)
            {
                m = new ViewMemberEvent_Marshaler(this, memberType);
                m_viewMemberEventMarshalers.put(typeID, m);
            }
        }

        return m;
    }

    // ----------------------------------------------------------------------
    // Item events
    // ----------------------------------------------------------------------
    public void addItemListener(IItemListener l, Item.Type t)
    {
        if (l == null || t == null)
        {
            return;
        }
        verifyAccessRights();
        
        addItemListener(l, t, (ItemEventNotifier.ItemEventScope) null);
    }

    public void addItemListener(IItemListener l, Item.Type type, com.cylavan.PropertyCollection userPropertyNameList)
    {
        if (l == null || type == null || userPropertyNameList == null)
        {
            return;
        }
        verifyAccessRights();
        
        // Compute the full property name list.
        String[] fullPropertyNameList = type.getProperties().getPropertyNames();

        addItemListener(l, type, fullPropertyNameList, (ItemEventNotifier.ItemEventScope) null);
    }

    void addItemListener(IItemListener l, com.cylavan.Type t, ItemEventNotifier.ItemEventScope scope)
    {
        // Compute the property name list.
        String[] fullPropertyNameList;
        // Only ItemListener implementations get descriptor names; the other listener kinds pass
        // null.
        if (l instanceof ItemListener)
        {
            Property[] descriptors = t.getDescriptors();
            if (descriptors.length > 0)
            {
                fullPropertyNameList = new String[descriptors.length];
                for (int i = 0; i < descriptors.length; i++)
                {
                    fullPropertyNameList[i] = descriptors[i].getName();
                }
            }
            else
                fullPropertyNameList = null;
        }
        else
        {
            fullPropertyNameList = null;
        }

        addItemListener(l, t, fullPropertyNameList, scope);
    }

    void addItemListener(IItemListener l, com.cylavan.Type t, String[] fullPropertyNameList, ItemEventNotifier.ItemEventScope scope)
    {
        // Each listener interface the object implements is registered with its own marshaler. A
        // NotificationListener is accepted even when the type does not support notifications, but
        // then nothing is registered for it.
        boolean bWasValid = false;

        if (l instanceof ItemListListener)
        {
            getItemListEventMarshaler(t).addListener((ItemListListener) l, scope);
            bWasValid = true;
        }

        if (l instanceof ItemIDListener)
        {
            getItemIDEventMarshaler(t).addListener((ItemIDListener) l, scope);
            bWasValid = true;
        }

        if (l instanceof ItemListener)
        {
            getItemEventMarshaler(t).addListener((ItemListener) l, fullPropertyNameList, scope);
            bWasValid = true;
        }

        if (l instanceof NotificationListener)
        {
            if (supportsNotifications(t))
            {
                getNotificationEventMarshaler(t).addListener((NotificationListener)l, scope);
            }
            bWasValid = true;
        }

        if (!bWasValid)
        {
            // Builds the message from the four accepted interface names by nesting LIST_FMT three
            // times.
            String sExpected = Res.formatKey("LIST_FMT", new Object[] { ItemListener.class.getSimpleName(), ItemIDListener.class.getSimpleName() });
            sExpected = Res.formatKey("LIST_FMT", new Object[] { sExpected, ItemListListener.class.getSimpleName() });
            sExpected = Res.formatKey("LIST_FMT", new Object[] { sExpected, NotificationListener.class.getSimpleName() });
            throw new IllegalArgumentException(Res.formatKey("UNRECOGNIZED_LISTENER_FMT", new Object[] { sExpected }));
        }
    }

    public void removeItemListener(IItemListener l, Item.Type t)
    {
        removeItemListener(l, t, null);
    }

    void removeItemListener(final IItemListener l, final com.cylavan.Type t, ItemEventNotifier.ItemEventScope scope)
    {
        // Creates all four marshalers for the type if they are missing.
        ItemListEvent_Marshaler m1 = getItemListEventMarshaler(t);
        ItemIDEvent_Marshaler m2 = getItemIDEventMarshaler(t);
        ItemEvent_Marshaler m3 = getItemEventMarshaler(t);
        NotificationEvent_Marshaler m4 = getNotificationEventMarshaler(t);

        Integer typeID = new Integer(t.getClassID());

        // Drops from their tables the marshalers the listener is registered with. The list
        // marshaler is also dropped when the ID or item marshaler is one of its listeners. The
        // removals from each marshaler follow.
        if (m1.hasListener(l))
        {
            m_itemListEventMarshalers.remove(typeID);
        }

        if (m2.hasListener(l))
        {
            if (m1.hasListener(m2))
            {
                m_itemListEventMarshalers.remove(typeID);
            }
            m_itemIDEventMarshalers.remove(typeID);
        }

        if (m3.hasListener(l))
        {
            if (m1.hasListener(m3))
            {
                m_itemListEventMarshalers.remove(typeID);
            }
            m_itemEventMarshalers.remove(typeID);
        }

        if (m4.hasListener(l))
        {
            m_notificationEventMarshalers.remove(typeID);
        }

        if (l instanceof ItemListListener)
            m1.removeListener((ItemListListener) l, scope);

        if (l instanceof ItemIDListener)
            m2.removeListener((ItemIDListener) l, scope);

        if (l instanceof ItemListener)
            m3.removeListener((ItemListener) l, scope);

        if (l instanceof NotificationListener)
            m4.removeListener((NotificationListener) l, scope);
    }

    protected ItemListEvent_Marshaler getItemListEventMarshaler(com.cylavan.Type t)
    {
        // Same pattern, keyed by class ID, as getViewMemberEventMarshaler. The two methods below
        // follow it for ID and notification marshalers.
        Integer typeID = new Integer(t.getClassID());
        ItemListEvent_Marshaler m;

        synchronized (m_itemListEventMarshalers)
        {
            m = (ItemListEvent_Marshaler) m_itemListEventMarshalers.get(typeID);
            if (m == null)
            {
                m = new ItemListEvent_Marshaler(this, t);
                m_itemListEventMarshalers.put(typeID, m);
            }
        }

        return m;
    }

    ItemIDEvent_Marshaler getItemIDEventMarshaler(com.cylavan.Type t)
    {
        Integer typeID = new Integer(t.getClassID());
        ItemIDEvent_Marshaler m;

        synchronized (m_itemIDEventMarshalers)
        {
            m = (ItemIDEvent_Marshaler) m_itemIDEventMarshalers.get(typeID);
            if (m == null)
            {
                m = new ItemIDEvent_Marshaler(this, t);
                m_itemIDEventMarshalers.put(typeID, m);
            }
        }

        return m;
    }

    ItemEvent_Marshaler getItemEventMarshaler(com.cylavan.Type t)
    {
        // The item marshaler is keyed by class ID as well, while item update notifiers are keyed
        // by type name.
        Integer typeID = new Integer(t.getClassID());
        ItemEvent_Marshaler m;

        synchronized (m_itemEventMarshalers)
        {
            m = (ItemEvent_Marshaler) m_itemEventMarshalers.get(typeID);
            if (m == null)
            {
                m = new ItemEvent_Marshaler(this, t);
                m_itemEventMarshalers.put(typeID, m);
            }
        }

        return m;
    }

    NotificationEvent_Marshaler getNotificationEventMarshaler(com.cylavan.Type t)
    {
        Integer typeID = new Integer(t.getClassID());
        NotificationEvent_Marshaler m;

        synchronized (m_notificationEventMarshalers)
        {
            m = (NotificationEvent_Marshaler) m_notificationEventMarshalers.get(typeID);
            if (m == null)
            {
                m = new NotificationEvent_Marshaler(this, t);
                m_notificationEventMarshalers.put(typeID, m);
            }
        }

        return m;
    }

    // ----------------------------------------------------------------------
    // Update listeners
    // ----------------------------------------------------------------------
    public void addItemUpdateListener(ItemUpdateListener l, Item.Type t)
    {
        if (l == null || t == null)
        {
            return;
        }
        verifyAccessRights();

        // Null arguments are dropped before the access check. The internal overload also adds the
        // folder-removed listener the first time.
        addItemUpdateListener(l, t, (ItemEventNotifier.ItemEventScope) null);
    }

    public void addViewMemberUpdateListener(ViewMemberUpdateListener l, ViewMember.Type memberType)
    {
        if (l == null || memberType == null)
        {
            return;
        }
        addViewMemberUpdateListenerImpl(l, memberType, null);
    }

    void addViewMemberUpdateListenerImpl(ViewMemberUpdateListener l, ViewMember.Type memberType, ViewMemberListManager.ViewMemberEventScope scope)
    {
        // Checks access rights itself, so internal callers are checked as well as the public one.
        verifyAccessRights();
        synchronized (m_viewMemberNotifiers)
        {
            // The notifier is created if missing while the table is locked.
            getViewMemberNotifier(memberType, true).addListener(l, scope);
        }
    }

    public void removeViewMemberUpdateListener(ViewMemberUpdateListener l, ViewMember.Type memberType)
    {
        removeViewMemberUpdateListenerImpl(l, memberType, null);
    }

    void removeViewMemberUpdateListenerImpl(ViewMemberUpdateListener l, ViewMember.Type memberType, ViewMemberListManager.ViewMemberEventScope scope)
    {
        synchronized (m_viewMemberNotifiers)
        {
            ViewMemberEventNotifier notifier = getViewMemberNotifier(memberType, false);
            if (notifier != null && notifier.removeListener(l, scope))
            {
                // Notifiers are keyed by the type object, not by class ID as the marshalers are.
                m_viewMemberNotifiers.remove(memberType);
            }
        }
    }

    /**
     * Command that refreshes item collections by the command VMIDs of their folders.
     */
    static class Item_Cmd_GetVMIDs
        extends CmdMacroComponentServiceCommand
    {
        /**
         * @param server    cylavan server
         * @param parent    parent View
         * @param type      item type
         * @param cachecoll the Item_CacheRefCollections to refresh
         * @param listener  optional listener to report the new/removed items to
         */
        protected Item_Cmd_GetVMIDs(Server server, View parent, com.cylavan.Type type, Vector cachecoll, ItemUpdateListener listener)
        {
            // An empty collection list is an internal error. Each collection is keyed by its
            // folder's command VMID.
            super(server, parent, type);
            if (cachecoll.size() <= 0)
                Assert.internalError("Item_Cmd_GetVMIDs.Item_Cmd_GetVMIDs()");
            m_collections = cachecoll;
            m_listener = listener;
            // Map each collection by the command VMID of its folder.
            Item_CacheRefCollection[] colls = (Item_CacheRefCollection[]) m_collections.toArray(new Item_CacheRefCollection[0]);
            for (int i = 0; i < colls.length; ++i)
            {
                Item_CacheRefCollection ccache = colls[i];
                int vmid = ccache.getFolder().getCommandVMID();
                m_VMIDsToCollection.put(new Integer(vmid), ccache);
            }
        }

        /**
         * Executes the command and updates the collections with the results.
         */
        public static void execute(Server server, View parent, com.cylavan.Type type, Vector cachecoll, ItemUpdateListener listener)
        {
            // Unlike the view member variant, listener calls happen inside updateItems, folder by
            // folder, while each collection is updated.
            Item_Cmd_GetVMIDs me = new Item_Cmd_GetVMIDs(server, parent, type, cachecoll, listener);
            me.execute();
            // now update the collections
            me.updateItems();
        }

        public boolean isRetrySupported() { return true; }
        /**
         * Write the ids for folders to refresh
         */
        public void push(Command cmd) throws IOException
        {
            // Sends the count, then the VMIDs, in the table's key order.
            Integer[] ihash = (Integer[]) m_VMIDsToCollection.keySet().toArray(new Integer[0]);
            int len = ihash.length;
            cmd.writeInt(len);
            for (int i = 0; i < len; ++i)
                cmd.writeInt(ihash[i].intValue());
        }

        /**
         *  Read all the item arrays indexed by the folders(commandvmid). items that are not in the array will be
         *  removed. items that don't exist will be added, if so they will be notified on the listener.
         */
        public void pop(Command cmd) throws IOException
        {
            // Reply: a folder count, then for each folder its command VMID, an ID count and the
            // IDs. Each list is stored by updateItems(int, int[]).
            int numfolders = cmd.readInt();
            for (int iftr = 0; iftr < numfolders; ++iftr)
            {
                int commandvmid = cmd.readInt();
                int numitemids = cmd.readInt();
                int[] ids = new int[numitemids];
                for (int iid = 0; iid < numitemids; ++iid)
                    ids[iid] = cmd.readInt();
                updateItems(commandvmid, ids);
            }
        }

        /**
         * Corresponding to the folder's vmid and the item ids do the refreshing
         */
        protected void updateItems()
        {
            // For each folder, refs missing from the reply are removed and IDs from index
            // crvect.size() onward become new items. itemAdded fires for each new item as it is
            // made. The new items are then added, and itemRemoved fires for each removed one.
            Integer[] folderdelimhash = (Integer[]) m_results.keySet().toArray(new Integer[0]);
            for (int i = 0; i < folderdelimhash.length; ++i)
            {
                int commandvmid = folderdelimhash[i].intValue();
                int[] ids = (int[]) m_results.get(folderdelimhash[i]);

                Item_CacheRefCollection ccache = (Item_CacheRefCollection) m_VMIDsToCollection.get(new Integer(commandvmid));
                // Type metadata must be loaded before new items are created.
                ccache.getType().ensureProperties();

                // Perform update on this collection ...
                Vector crvect = Item_CacheRefCollection.toVector(ccache.getRefs());
                Vector invect = new Vector();
                ReferenceFactoryCache.resolveReferencesToIDs(crvect, ids, invect);
                ccache.removeElements(invect.toArray());
                // Add the items that don't exist
                Vector outvect = new Vector();
                for (int inx = crvect.size(); inx < ids.length; ++inx)
                {
                    Item item = ccache.newItem(ids[inx]);
                    outvect.add(item);
                    // Called on every new item, so it starts with its deleted flag cleared.
                    markDeleted(item);
                    if (m_listener != null)
                        m_listener.itemAdded(new ItemUpdateEvent(null, item));
                }
                ccache.addItems(outvect.toArray());
                if (m_listener != null)
                {
                    Object[] oinvect = invect.toArray();
                    for (int j = 0; j < oinvect.length; ++j)
                    {
                        Item removedItem = (Item) oinvect[j];
                        ItemUpdateEvent ioue = new ItemUpdateEvent(removedItem, null);
                        m_listener.itemRemoved(ioue);
                    }
                }
            }
        }

        /**
         *  Marks a newly added item as not deleted.
         */
        protected void markDeleted(Item item)
        {
            item.markDeleted(false, false);
        }

        /**
         * Stores the item ids read for the folder with the given command VMID.
         */
        protected void updateItems(int vmid, int[] ids)
        {
            // Variant.toInteger boxes the VMID as the results key.
            m_results.put(Variant.toInteger(vmid), ids);
        }

        private Hashtable m_results = new Hashtable();
        private Hashtable m_VMIDsToCollection = new Hashtable();
        private ItemUpdateListener m_listener;
        private Vector m_collections;
        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 524288, 2001,
                "PROJ_CMD_GET_FOLDER_ITEMS");
        CommandRoute getCommandRoute() { return m_route; }
    }

    /**
     * Returns whether the items of this view must be refreshed since the given server timestamp.
     * A plain view never requires it; subclasses may override.
     */
    protected boolean isRefreshItemsRequired(long timestamp) {return false;}
    
    /**
     * Volatile so the unlocked null check in getFolderNotifier sees a notifier published under the
     * lock.
     */
    private volatile FolderEventNotifier m_folderNotifier = null;

    /**
     * Marshaler tables, all keyed by the type's class ID, created in intiialize.
     */
    private Hashtable m_viewMemberEventMarshalers;
    private Hashtable m_itemListEventMarshalers;
    private Hashtable m_itemIDEventMarshalers;
    private Hashtable m_itemEventMarshalers;
    private Hashtable m_notificationEventMarshalers;
    private volatile Folder.FolderTreeEvent_Marshaler m_folderTreeEventMarshaler;
    private volatile FolderEvent_Marshaler m_folderEventMarshaler;
    private volatile LabelEvent_Marshaler m_labelEventMarshaler;

    /**
     * Exists while any item notifier exists: added with the first item update listener and removed
     * when the last notifier goes.
     */
    private FolderUpdateListener m_folderRemovedListener;
    /**
     * Stops retrieveProperties from running again while a fetch is under way.
     */
    private boolean m_bRetrievingProperties;

    private Folder m_rootFolder; // root folder of the view

    /**
     * Reference to the cache to use for item and property obtained from this
     * view.
     */
    protected View_CacheManager m_viewCacheManager;

    /**
     * Reference to the corresponding ViewConfiguration cache manager.
     */
    private ViewConfiguration_CacheManager m_viewConfigCacheManager;

    /**
     * Cached collection of active labels.
     */
    private Label_CacheRefCollection m_activeLabels;

    /**
     * Function to get a member's notifier based on the item's <code>Type</code>
     */
    protected ViewMemberEventNotifier getViewMemberNotifier(com.cylavan.Type type, boolean bCreate)
    {
        ViewMemberEventNotifier vmen;

        // Lookup and creation happen under the table's lock.
        synchronized(m_viewMemberNotifiers)
        {
            // Retrieve the viewMember type event notifier
            vmen = (ViewMemberEventNotifier)m_viewMemberNotifiers.get(type);

            // Create one, if the viewMember type event notifier does not exist
            if(bCreate && vmen == null)
            {
                vmen = new ViewMemberEventNotifier();
                m_viewMemberNotifiers.put(type, vmen);
            }
        }

        return vmen;
    }

    /**
     * Function to add a type specific item listener
     */
    void addItemUpdateListener(ItemUpdateListener l, com.cylavan.Type type, ItemEventNotifier.ItemEventScope scope)
    {
        // The same lock covers the notifier table and the one-time setup of the folder listener,
        // so two first registrations add only one folder listener.
        synchronized(m_itemNotifiers)
        {
            getItemNotifier(type, true).addListener(l, scope);

            // Add a folderRemoved listener to remove the folder from the
            // m_itemNotifiers hash
            if(m_folderRemovedListener == null)
            {
                m_folderRemovedListener = new FolderUpdateAdapterEx(this);
                addFolderUpdateListener(m_folderRemovedListener, null, true);
            }
        }
    }

    /**
     * Function to remove a type specific item listener
     */
    public void removeItemUpdateListener(ItemUpdateListener l, Item.Type type)
    {
        // Call internal method, which is the same, but with a 'scope' parameter
        removeItemUpdateListener(l, type, null);
    }

    /**
     * Function to remove a type specific item listener (internal version)
     */
    void removeItemUpdateListener(ItemUpdateListener l, com.cylavan.Type type,
        ItemEventNotifier.ItemEventScope scope)
    {
        synchronized(m_itemNotifiers)
        {
            // Get and remove a listener from the type's item notifier if
            // possible
            ItemEventNotifier notifer = getItemNotifier(type, false);

            if(notifer != null &&
                notifer.removeListener(l, scope))
            {
                // Removed by type name, which is how getItemNotifier keys the table.
                m_itemNotifiers.remove(type.getName());

                // If there aren't any listeners, remove the folder remove
                // listener
                if(m_itemNotifiers.size() == 0)
                {
                    removeFolderUpdateListener(m_folderRemovedListener);
                    m_folderRemovedListener = null;
                }
            }
        }
    }

    /**
     * Fetch the <code>Item</code> event notifier for the specified type
     * 
     * @param type The <code>Type</code> to look for
     * @param bCreateIfMissing Whether to create one if missing
     * 
     * @return The event notifier for the given type
     */
    protected ItemEventNotifier getItemNotifier(com.cylavan.Type type, boolean bCreateIfMissing)
    {
        // Looks the notifier up by type name, the key used everywhere for item notifiers.
        return getItemNotifier(type.getName(), bCreateIfMissing);
    }

    /**
     * Fetch the <code>Item</code> event notifier for the specified type name
     * 
     * @param typeName The name of the type to look for
     * @param bCreateIfMissing Whether to create one if missing
     * 
     * @return The event notifier for the given type
     */
    protected ItemEventNotifier getItemNotifier(String typeName, boolean bCreateIfMissing)
    {
        ItemEventNotifier notifier;

        synchronized(m_itemNotifiers)
        {
            // Retrieve the item type event notifier
            notifier = (ItemEventNotifier)m_itemNotifiers.get(typeName);

            // Create one, if the item type event notifier does not exist and
            // should be created.
            if(bCreateIfMissing && notifier == null)
            {
                // The notifier captures m_rootFolder as it is at creation, which may be null
                // before the tree is loaded.
                notifier = new ItemEventNotifier(m_rootFolder);
                m_itemNotifiers.put(typeName, notifier);
            }
        }

        return notifier;
    }

    /**
     * Internal method to get the view's view configuration cache manager.
     * 
     * @return ViewConfiguration cache manager.
     */
    protected ViewConfiguration_CacheManager getViewConfigCacheManager()
    {
        // Built from the view cache manager for the current configuration. setConfiguration,
        // setViewID and setServer clear it so it is built again.
        if(m_viewConfigCacheManager == null)
        {
            // Synchronize because of contentions while creating the manager
            synchronized(this)
            {
                // Get it from the view manager
                m_viewConfigCacheManager = getViewCacheManager().getViewConfigCacheManager(getConfiguration(), true);
            }
        }

        return m_viewConfigCacheManager;
    }

    /**
     * Internal method to set the view's root folder.
     * 
     * @param folder The new root folder.
     */
    void setRootFolder(Folder folder)
    {
        m_rootFolder = folder;
    }

    /**
     * Internal method to set the view's full (hierachical) name.
     * 
     * @param sFullName The new full name.
     */
    protected void setFullName(String sFullName)
    {
        m_fullName = sFullName;
    }

    /**
     * Internal method to set the view's parent view.
     * 
     * @param view The new parent view.
     */
    protected void setParentView(View view)
    {
        m_parentView = view;
    }

    /**
     * Internal method to set the view's derived views.
     * 
     * @param views An array of derived views to add to the list.
     */
    protected void setDerivedViews(View[] views)
    {
        // Always replaces the list, then adds through addDerivedView so children with the same ID
        // are not listed twice.
        m_derivedViews = new Vector();

        if(views != null)
        {
            for(int i = 0; i < views.length; i++)
                addDerivedView(views[i]);
        }
    }

    /**
     * Internal method to add a derived views to the view's list.
     * 
     * @param view The derived view to add.
     */
    void addDerivedView(View view)
    {
        // Add the view if it is non-null and not already in the list.
        if(view != null)
        {
            // If we have yet to get a view ID, then we'll have to add it
            if(view.getID() == -1)
                m_derivedViews.add(view);
            else
            {
                // check if the view is already there, if not, then add it
                for(int i = 0; i < m_derivedViews.size(); i++)
                {
                    // Compares IDs, not objects. With children 4 and 7 listed, adding another
                    // object for 7 returns without a change.
                    if(view.getID() == ((View)m_derivedViews.get(i)).getID())
                        return;
                }

                m_derivedViews.add(view);
            }
        }
    }

    /**
     * Internal method to remove a derived view from the view's list.
     * 
     * @param view The derived view to remove.
     */
    void removeDerivedView(View view)
    {
        // removeElement uses equals, which matches on project and ID.
        if(m_derivedViews != null)
            m_derivedViews.removeElement(view);
    }

    protected void mapItem(Item item)
    {
        // Items with ID -1 are skipped.
        if(item.getID() == -1)
        {
            // this is an item not cached
            return;
        }
        String typeName = item.getType().getName();

        Hashtable typeData = (Hashtable)m_ItemIDsByType.get(typeName);

        // The item is added only when its type's table is already loaded. It is keyed by item ID
        // and replaces any entry with the same ID.
        if(typeData != null)
            typeData.put(Variant.toInteger(item.getItemID()), item);
    }

    protected void unmapItem(Item item)
    {
        String typeName = item.getType().getName();

        Hashtable typeData = (Hashtable)m_ItemIDsByType.get(typeName);

        if(typeData != null)
            typeData.remove(new Integer(item.getItemID()));
    }

    protected void addTypeToItemIDMap(com.cylavan.Type type)
    {
        String typeName = type.getName();

        // Creates an empty table only when none exists, so a loaded type is never cleared.
        if(m_ItemIDsByType.get(typeName) == null)
            m_ItemIDsByType.put(type.getName(), new Hashtable());
    }

    protected void clearItemsForType(String typeName)
    {
        // Without its table, the next findItem for the type loads it again.
        m_ItemIDsByType.remove(typeName);
    }

    void registerLabel(Label label)
    {
        // With no view cache manager there is no label cache, and only the collections are
        // updated.
        Label.Label_Cache c = null;
        View_CacheManager vcm = getViewCacheManager();

        if(vcm != null)
            c = vcm.getLabelCache();
        label.setCachedObject();

        // The fresh collection ties the label to this view even when neither of the view's own
        // collections has been built.
        Label_CacheRefCollection cefc = new Label_CacheRefCollection(c, new Label.Label_Repository(this, false));

        // Associates the label with its 'full' owner view
        cefc.add(label);

        // If we have a label collection of this view, add it there as well
        if(m_labels != null)
        {
            getLabelCacheRefCollection().add(label);
            // Reset the timestamp
            getLabelCacheRefCollection().setTimestamp(0);
        }

        // Ditto for active labels
        if(m_activeLabels != null)
        {
            getActiveLabelCacheRefCollection().add(label);
            // Reset the timestamp
            getActiveLabelCacheRefCollection().setTimestamp(0);
        }

        // Mark the label cache as changed
        if(c != null)
            c.setCacheDirty(true);
    }

    /**
     * Fetch the ID of this view
     */
    int getIdForAccessCheck()
    {
        // Returns the stored ID, -1 while unsaved, without reading any property.
        return m_nViewID;
    }

    /**
     * Fetch the folder cache for this view, used to manage folder items of
     * this view.
     * 
     * @return A cache for folder items
     */
    protected Folder.Folder_Cache getFolderCache()
    {
        // Returns null when no item type cache manager exists for the folder type;
        // refreshRootFolder treats that as having no tree.
        Server server = getProject().getServer();
        Folder.Type tFolder = server.getTypes().FOLDER;
        // Get the item type cache manager which will provide the cache
        ItemType_CacheManager itCache = getViewConfigCacheManager().getItemTypeCacheManager(tFolder, true);

        return itCache == null ? null : (Folder.Folder_Cache)itCache.getItemCache();
    }

    /**
     * Internal method to create a new label.
     * 
     * @param nIndex The ID of the label.
     * @return a newly-created label.
     */
    protected Label newLabel(int nIndex)
    {
        Label label = new Label(this);

        label.setID(nIndex);
        return label;
    }

    /**
     * Construct a linear list of all folders in this
     * view, from the root on down.
     */
    private Vector getFolderList()
    {
        // Empty before the root is loaded; otherwise the whole tree (depth -1) flattened with the
        // root first.
        Vector result = new Vector();

        if(m_rootFolder != null)
            Folder.FolderTreeEvent_Marshaler.flattenFolderTree(m_rootFolder, result, -1);
        return result;
    }

    /**
     * Internal method to convert a link endpoint to an item. This method can
     * return <code>null</code> if the endpoint is pinned and no revision of
     * the given item matches it.
     * 
     * @param endpoint The endpoint to resolve into an item.
     * @param item An item from which to resolve the endpoint.
     * @return the item that represents the target of the endpoint in this view.
     */
    private Item resolveLinkEndpointToItem(Link.Endpoint endpoint, Item item)
    {
        Item ret = null;

        // Unpinned endpoints follow the current item. Pinned ones need both object ID and revision
        // to match, checked against the current item first and then each history revision in
        // order. Pinned to revision 3 while the current item is 5, the history entry with revision
        // 3 is returned, or null if the history has none.
        if(endpoint.isPinned())
        {
            // If the tip item matches the endpoint, use it; otherwise try to
            // find the matching revision in the item's history.
            int objectID = endpoint.getObjectID();
            int revision = endpoint.getRevisionNumber();
            if(objectID == item.getObjectID() && revision == item.getRevisionNumber())
            {
                ret = item;
            }
            else
            {
                Object[] revisions = item.getHistory().toArray();
                for(int i = 0; i < revisions.length; i++)
                {
                    Item nextRevision = (Item)revisions[i];
                    if(objectID == nextRevision.getObjectID() &&
                        revision == nextRevision.getRevisionNumber())
                    {
                        ret = nextRevision;
                        break;
                    }
                }
            }
        }
        else
        {
            ret = item;
        }

        return ret;
    }

    /**
     * Set the view's parent project
     * 
     * @param project Set this view's parent project
     */
    void setProject(Project project)
    {
        m_project = project;
    }

    /**
     * Get the <code>View_CacheManager</code> designed to cache resources
     * associated (e.g. labels, etc) with this view.
     * 
     * @return The cache manager created for this object, or null if not
     *         available.
     */
    protected View_CacheManager getViewCacheManager()
    {
        // Asks the server cache manager for this view's manager the first time. An unsaved view
        // throws IllegalStateException, and a missing cache or cache parent gives null without
        // storing it.
        if(m_viewCacheManager == null)
        {
            verifyAccessRights();

            if(m_bIsNew)
                throw new IllegalStateException(Res.getString("VIEW_NOT_SAVED_YET"));

            if(m_cache == null || m_cache.getParent() == null)
                return null;

            // Get the server cache manager from this cache's parent
            Server_CacheManager manager = (Server_CacheManager)m_cache.getParent();

            // Create and associate a View_CacheManager with *this* view...
            m_viewCacheManager = manager.getViewCacheManager(this);
        }

        return m_viewCacheManager;
    }

    /**
     * Sets the name property of the view.
     * 
     * @param sName The new name to set the view to.
     */
    private void setInitialName(String sName)
    {
        // Writes straight into the cached data, so the name is not recorded as an unsaved change.
        getCacheData().putByName("Name", sName);
    }

    /**
     * Sets the description property of the view.
     * 
     * @param sDescription The new description for the view.
     */
    private void setInitialDescription(String sDescription)
    {
        getCacheData().putByName("Description", sDescription);
    }

    /**
     * Internal method to set the view's ID.
     * 
     * @param viewID The view's new ID.
     */
    protected void setViewID(int viewID)
    {
        // Stores the ID both in the field and in the cached ID property. Any ID other than -1
        // marks the view as created.
        m_nViewID = viewID;
        getCacheData().putByName("ID", new Integer(viewID));

        if(viewID != -1)
            m_bIsNew = false;

        // Reset cache-related data, which are now obsolete...
        m_viewCacheManager = null;
        m_viewConfigCacheManager = null;
    }

    /**
     * Fetch the label collection associated with this view, creating it on
     * first use.
     * 
     * @return The <code>Label_CacheRefCollection</code> object associated with
     *         this object, or null if no label cache is available
     */
    private Label_CacheRefCollection getLabelCacheRefCollection()
    {
        // Only create it if required.
        if(m_labels == null)
        {
            // The collection of all labels uses a repository flag of true, while the active
            // collection below uses false.
            View_CacheManager cm = getViewCacheManager();

            // No label cache available
            if(cm == null || cm.getLabelCache() == null)
                return null;

            m_labels = new Label_CacheRefCollection(cm.getLabelCache(), new Label.Label_Repository(this, true));
        }

        return m_labels;
    }

    /*
     * Same as getLabelCacheRefCollection, for the active labels.
     */
    private Label_CacheRefCollection getActiveLabelCacheRefCollection()
    {
        // Only create it if required.
        if(m_activeLabels == null)
        {
            View_CacheManager cm = getViewCacheManager();

            // No label cache available
            if(cm == null || cm.getLabelCache() == null)
                return null;

            m_activeLabels = new Label_CacheRefCollection(cm.getLabelCache(), new Label.Label_Repository(this, false));
        }
        return m_activeLabels;
    }

    /**
     * Internal method to set the view's configuration.
     * 
     * @param config The new configuration.
     */
    void setConfiguration(ViewConfiguration config)
    {
        // Before the configuration cache manager is dropped, everything in it is marked dirty, so
        // data cached under the old configuration is not reused.
        m_config = config;
        //Need to reset all top level view manager related things
        m_viewCacheManager = null;
        if(m_viewConfigCacheManager != null)
        {
            getViewConfigCacheManager().setAllDirty();
            m_viewConfigCacheManager = null;
        }
    }

    /**
     * Internal method to set the parent server.
     * 
     * @param s The new parent server.
     */
    private void setServer(Server s)
    {
        // Must be called before getViewCacheManager()!
        m_cache = s.getServerCacheManager().getViewCache(s);

        //Cleanup so it is re-acquired as it is now valid...
        m_viewCacheManager = null;
        m_viewConfigCacheManager = null;
    }

    /**
     * Builds the item identification number mapping dedicated to a given
     * <code>Type</code> in this view.
     * 
     * @param typeName The name of this <code>Type</code> to prepare the
     *                mapping cache for
     */
    protected void initializeItemsForType(String typeName)
    {
        // Builds the item ID table for one type name and replaces any previous table for it.
        // Folders come from flattening the tree. Other types come from populating every item
        // collection below the root, wrapped in the type notifier's begin and end refresh so that
        // listeners see what changed.
        Hashtable ID2RevIDMapping = new Hashtable();
        Vector folders = new Vector();
        // getRootFolder sets m_rootFolder before it calls back here for folders, so this branch
        // does not recurse.
        Folder rootFolder = m_rootFolder == null ? getRootFolder() : m_rootFolder;

        if(typeName.equals(com.cylavan.Type.MetaData.getCanonicalName("Folder")))
        {
            // Ok we don't like to use a vector in the mapping. We have to get
            // the
            // folders in the view reference list, so we can push them into a
            // hashtable
            Folder.FolderTreeEvent_Marshaler.flattenFolderTree(rootFolder, folders, -1);
            Object[] folderArray = folders.toArray();
            for(int k = 0; k < folderArray.length; k++)
            {
                Folder current = (Folder)folderArray[k];
                // Keyed by item ID, so a later folder with the same ID replaces the earlier one.
                ID2RevIDMapping.put(new Integer(current.getItemID()), current);
            }
        }
        else
        {
            // Get the item collections available for that type in this
            // folder hierachy
            Vector result = rootFolder.getItemCollections(typeName, -1);
            ItemEventNotifier notifier;
            ItemEventNotifier.Snapshot previousState = null;

            // Retrieve the notifier for this type, and make it capture the
            // current state before we load items.
            notifier = getItemNotifier(typeName, false);
            // Only an existing notifier takes a snapshot; findItem lifts the notifier out while a
            // type is loaded only to fill its table.
            if(notifier != null)
            {
                previousState = notifier.onBeginRefreshItems();
            }

            // Force the population of all item served by this collections and
            // fetch their caches one by one.
            Item_CacheRefCollection.populateItems(result, previousState);

            if(previousState != null)
            {
                // Notify listeners for all events that happened during the
                // refresh
                notifier.onEndRefreshItems(previousState);
            }

            // iterate over all of the collections and add their items to a
            // hashtable
            Object[] arr = result.toArray();
            for(int i = 0; i < arr.length; i++)
            {
                // For each collection, get the items it contains
                Item_CacheRefCollection thisGroup = (Item_CacheRefCollection)arr[i];
                Object[] arr2 = thisGroup.getRefs();
                for(int k = 0; k < arr2.length; k++)
                {
                    Item thisItem = (Item)arr2[k];
                    ID2RevIDMapping.put(new Integer(thisItem.getItemID()), thisItem);
                }
            }
        }

        // Store the mapping for this type
        m_ItemIDsByType.put(typeName, ID2RevIDMapping);
    }

    /**
     * Method tell us whether the given property name is all set on view
     * creation
     * or not.
     * 
     * @param name The property name to verify
     * 
     * @return Whether the property is set on view creation
     */
    private boolean isSetOnViewCreate(String name)
    {

        // Case-insensitive, so "NAME" also counts. Every other name set on a new view goes into
        // m_unsavedNewProperties.
        return name.equalsIgnoreCase("Name") ||
            name.equalsIgnoreCase("Description") ||
            name.equalsIgnoreCase("Flags");

    }

    /**
     * Method used to verify that this view is accessible to the current
     * user; throws a command exception if it is not.
     */
    private void verifyAccessRights()
    {
        // Throws the NO_ACCESS_RIGHTS command exception for a saved view that has no ID.
        if(!isAccessible())
        {
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("NO_ACCESS_RIGHTS", Res.getString("NO_ACCESS_RIGHTS"));
        }
    }

    private View_Cache getCache()
    {
        return m_cache;
    }

    private void refreshCache()
    {
        // Refreshes only this view, through a repository that asks for all properties, then marks
        // it populated.
        Vector vAll = new Vector();
        vAll.addElement(this);
        View_Cache.Repository vr = new View_Cache.Repository(vAll, true);
        View_Cache vc = getCache();
        vc.refresh(vr, vAll);

        m_bPopulated = true;
    }

    private void retrieveProperties()
    {
        verifyAccessRights();

        // A call made while a fetch is running returns at once. The flag is cleared in finally, so
        // an error does not block later fetches.
        if(m_bRetrievingProperties)
        {
            return;
        }

        try
        {
            m_bRetrievingProperties = true;

            // don't refresh if the object isn't saved
            if(!m_bIsNew)
            {
                refreshCache();

                m_bDiscarded = false;
            }
        }
        finally
        {
            m_bRetrievingProperties = false;
        }
    }

    private void updateView()
    {
        // Marks the cached data dirty, sends the changed properties, then completeUpdate stores
        // the new data under the current ID.
        getCacheData().setDirty(true);

        new View_Cmd_SetProperties(getServer(), m_project, this).execute();

        completeUpdate(m_nViewID);
    }

    /**
     * Internal class for updating the properties of a view.
     */
    private static final class View_Cmd_SetProperties extends CmdMacroProjectSpecificCommand
    {
        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE,
                0,
                10094,
                "PROJ_CMD_SET_VIEW_PROPERTIES");

        CommandRoute getCommandRoute()
        {
            return m_route;
        }

        private View m_view;
        Property[] typeProps;

        public static void execute(Server s, Project prj, View view)
        {
            new View_Cmd_SetProperties(s, prj, view).execute();
        }

        public View_Cmd_SetProperties(Server s, Project prj, View view)
        {
            super(s, view);
            m_view = view;
            // The property list is captured at construction. push sends only the properties this
            // view has values for.
            typeProps = (Property[])m_view.getType().getProperties().toArray(new Property[0]);
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            // Filter out "properties with no changes"
            Vector nonNull = new Vector();
            for(int i = 0; i < typeProps.length; i++)
            {
                if(m_view.hasValue(typeProps[i].getName()))
                {
                    nonNull.addElement(typeProps[i]);
                }
            }
            Property[] propertiesWithNewValues = (Property[])nonNull.toArray(new Property[nonNull.size()]);
            // Now marshal the values
            new TypedResource_Marshaler().writeItem(cmd, m_view, propertiesWithNewValues);
        }

        public void pop(Command cmd) throws IOException
        {
        }
    }

    private void createView()
    {
        // A configuration that is not the tip makes the server copy the full configuration.
        boolean copyFullConfig = !m_configForCreate.isTip();
        Server server = getServer();

        // The view type is sent only to servers that support it. getViewType also checks that
        // through verifyIsRelease120Server.
        View_Cmd_Create cmd = new View_Cmd_Create(server,
            m_bIsVariantView,
            m_bIsROView,
            getName(),
            getDescription(),
            m_nRootFolderID,
            m_defaultWorkingFolder,
            m_configForCreate,
            copyFullConfig,
            m_bIsBranched,
            m_typesSharedOnCreate,
            server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures() ? getViewType() : null);

        // Runs in the parent's view session, so the server creates the view under that parent.
        cmd.execute(server.useConnection(),
            server.getSession().getID(),
            server.getViewSession(m_parentView).getID(),
            server.getComponentID(ServerComponentInfo.PROJECT));

        // It's now been totally reloaded...
        getCache().setIDsModified();

        // The returned ID becomes this view's ID, which clears m_bIsNew.
        int nViewID = cmd.getID();
        setViewID(nViewID);

        completeUpdate(nViewID);
    }

    /**
     * Internal class for creating a view.
     */
    private static final class View_Cmd_Create extends CommandMacro
    {
        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE,
                0,
                10091,
                "PROJ_CMD_ADD_VIEW");

        CommandRoute getCommandRoute()
        {
            return m_route;
        }

        boolean m_bIsVariantView;
        boolean m_bIsROView;
        String m_name;
        String m_description;
        int m_nRootFolderID;
        String m_defaultWorkingFolder;
        ViewConfiguration m_baseConfig;
        boolean m_bIsFixed;
        boolean m_bIsBranched;
        boolean m_bUnused = false;
        int[] m_sharedTypeIDs;

        int m_viewType;

        // The new ID
        int m_nID = -1;

        public int getID()
        {
            return m_nID;
        }

        public View_Cmd_Create(Server s,
            boolean bIsVariantView,
            boolean bIsROView,
            String name,
            String description,
            int rootFolderID,
            String defaultWorkingFolder,
            ViewConfiguration baseConfig,
            boolean bIsFixed,
            boolean bIsBranched,
            int[] sharedTypeIDs,
            ViewType viewType)
        {
            m_bIsVariantView = bIsVariantView;
            m_bIsROView = bIsROView;
            m_name = name;
            m_description = description;
            m_nRootFolderID = rootFolderID;
            m_defaultWorkingFolder = defaultWorkingFolder;
            m_baseConfig = baseConfig;
            m_bIsFixed = bIsFixed;
            m_bIsBranched = bIsBranched;
            m_sharedTypeIDs = sharedTypeIDs;
            // A null view type is sent as UNKNOWN's ID, 0.
            m_viewType = viewType == null ? ViewType.UNKNOWN.getID() : viewType.getID();
        }

        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }

        public void push(Command cmd) throws IOException
        {
            // The order of fields is the wire format the server reads. The view type is appended
            // only for servers with the feature set that createView tests.
            cmd.writeBoolean(m_bIsVariantView);
            cmd.writeBoolean(m_bIsROView);
            cmd.writeString(m_name);
            cmd.writeString(m_description);
            cmd.writeInt(m_nRootFolderID);
            cmd.writeString(m_defaultWorkingFolder);
            m_baseConfig.writeGuts(cmd);
            cmd.writeBoolean(m_bIsFixed);
            cmd.writeBoolean(m_bIsBranched);
            cmd.writeBoolean(m_bUnused);
            cmd.writeIntArray(m_sharedTypeIDs);

            if(cmd.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
            {
                cmd.writeInt(m_viewType);
            }
        }

        public void pop(Command cmd) throws IOException
        {
            m_nID = cmd.readInt();
        }
    }

    private void completeUpdate(int nID)
    {
        // Takes the pending new data and clears m_newData first. It then stamps the ID, marks the
        // data clean and makes it both this view's cached object and the shared cache entry.
        TypedResource.TypedResource_Data newData = getNewData();
        m_newData = null;

        // Add ID and load.
        newData.putByName("ID", new Integer(nID)); // Update the newly
        // allocated ID

        // The new data is no longer dirty...
        newData.setDirty(false);

        setCachedObject(newData);
        getCache().set(newData); // Update the cache
    }

    //
    // ISecurableContainer implementation
    //
    public ISecurableContainer getParentContainer()
    {
        // The project is the security container above a view.
        return getProject();
    }

    /**
     * The protected methods from here on pass each operation to the member's own "My" method,
     * giving one view-level entry point per operation that subclasses can override.
     */
    protected ViewMember.ViewMember_Data getCachedObject(ViewMember vm)
    {
        return (ViewMember.ViewMember_Data)vm.getCachedObject();
    }

    protected void setCachedObject(Item vm, ViewMember.ViewMember_Data d)
    {
        vm.setCachedObject(d);
    }

    protected void update(ViewMember vm, boolean bForce, boolean bRecursive)
    {
        vm.updateMyself(bForce, bRecursive);
    }

    protected void putLock(ViewMember vm, ViewMember.LockType lockType, boolean status)
    {
        vm.putMyLock(lockType, status);
    }

    /**
     * Builds a report over several lines: the item's type, each property with its cached value,
     * the MPX state and profile, whether the item needs a refresh, and the view configuration.
     */
    protected String getDebugString(Item item)
    {
        StringBuffer buffer = new StringBuffer(200);
        String eol = Platform.getEOL();
        buffer.append(item.getType());
        buffer.append(" item" + eol);

        getDebugProperties(item, buffer);
        buffer.append("MPX information:" + eol);
        buffer.append("Is MPX Enabled?" + getServer().isMPXEnabled());
        buffer.append(eol);
        if(getServer().isMPXEnabled())
        {
            buffer.append(getServer().getCurrentMPXProfile());
            buffer.append(eol);
        }
        buffer.append("Is Refresh required for item properties?" + item.isRefreshRequired());
        buffer.append(eol);
        buffer.append("View configuration: " + getConfiguration());
        return buffer.toString();
    }

    private void getDebugProperties(Item item, StringBuffer buffer)
    {
        String eol = Platform.getEOL();
        // Lists each property with a [New Value] marker for unsaved values, or [not cached], one
        // per line.
        Object[] props = item.getType().getProperties().toArray();
        // put the item property values in the buffer
        for(int k = 0; k < props.length; k++)
        {
            String propertyName = ((Property)props[k]).getName();
            buffer.append(propertyName);
            buffer.append(": ");
            if(item.hasValue(item.indexForName(propertyName)))
            {
                buffer.append((item.hasNewValue(item.indexForName(propertyName)) ? " [New Value]: " : "") +
                    item.getDefaultValue((Property)props[k]));
            }
            else
            {
                buffer.append("[not cached]");
            }
            buffer.append(eol);
        }

        // put the item history collection in the buffer
        ViewMemberCollection history = getHistory(item);

        // The first item of the history
        Item curr = (Item)history.get(0);

        // Now that we have the item revision let's compare its property
        // values to the tip items.
        buffer.append("Property values different in Item History Revision Number[" + curr.getRevisionNumber() + "] compared to tip:");
        buffer.append(eol);
        // history.get(0) is compared with the item. Only properties whose values differ, or that
        // only the item has cached, are listed; otherwise " No changes" is written.
        boolean propertyDifferes = false;

        // Load the historical item to see its actual property values
        curr.populate();
        buffer.append(eol);

        props = curr.getType().getProperties().toArray();

        // Compare the historical property values with the tip item's
        for(int i = 0; i < props.length; i++)
        {
            Property elem = (Property)props[i];
            String propertyName = elem.getName();

            if(curr.hasValue(curr.indexForName(propertyName)))
            {
                Object propValue = curr.getValue(elem);
                if(!Property.areValuesEqual(propValue, item.getValue(elem)))
                {
                    buffer.append(propertyName);
                    buffer.append(": ");
                    buffer.append(propValue);
                    buffer.append(eol);
                    propertyDifferes = true;
                }
            }
            else if(item.hasValue(item.indexForName(propertyName)))
            {
                buffer.append(propertyName);
                buffer.append(": ");
                buffer.append("[not cached]");
                buffer.append(eol);
                propertyDifferes = true;
            }
        }

        if(!propertyDifferes)
        {
            buffer.append(" No changes");
            buffer.append(eol);
        }

        // Capture the view member cache dump by redirecting System.out
        ViewMember.ViewMember_Cache vmc = item.getView().getViewConfigCacheManager().getViewMemberCacheManager(
            item.getType()).getCache();
        // System.out is replaced by a buffer while vmc.dump() runs and restored afterwards, so the
        // dump text can be appended. The replacement is process-wide, so other threads printing
        // during the dump also write into the buffer.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = System.out;
        System.setOut(new PrintStream(baos));
        vmc.dump();
        buffer.append(baos.toString());
        System.setOut(ps);

    }


    protected ViewMemberCollection getHistory(ViewMember itemData)
    {
        return itemData.getMyViewMemberHistory();
    }

    protected Label[] getLabels(ViewMember itemData, boolean bForceRefresh)
    {
        return itemData.getMyLabels(bForceRefresh);
    }

    protected Object getValue(ViewMember itemData, Property prop)
    {
        return itemData.getMyValue(prop);
    }

    protected Object getCachedValue(ViewMember itemData, Property prop)
    {
        return itemData.getMyCachedValue(prop);
    }

    protected Object setCachedValue(ViewMember itemData, Property prop, Object value)
    {
        return itemData.setMyCachedValue(prop, value);
    }

    protected boolean isRefreshPropertiesRequired(ViewMember itemData, Property[] props)
    {
        return itemData.isRefreshMyPropertiesRequired(props);
    }

    protected void refresh(ViewMember itemData, Property[] props)
    {
        itemData.refreshMyself(props);
    }

    protected void populate(ViewMember itemData, Property[] props)
    {
        itemData.populateMyself(props);
    }

    protected String getViewKey()
    {
        return Integer.toString(getID());
    }

    protected int getStatus(File itemData, String sLocalPath) throws IOException
    {
        return itemData.getMyStatus(new FileWrapper(sLocalPath));
    }

    protected int getSyncViewVersion(File itemData)
    {
        return itemData.getMySyncViewVersion();
    }

    protected int getStatus(File itemData, MD5 md5)
    {
        return itemData.getMyStatus(md5);
    }

    protected int getStatus(File itemData, long nLastModifiedTime, DateTime lastModifiedDateTime)
    {
        return itemData.getMyStatus(nLastModifiedTime, lastModifiedDateTime);
    }

    protected File.Status updateStatus(File itemData) throws IOException
    {
        return itemData.updateMyStatus();
    }

    protected void updateStatus(File itemData, long nLocalFileSize, DateTime lastModifiedDateTime, MD5 md5)
    {
        itemData.updateMyStatus(nLocalFileSize, lastModifiedDateTime, md5);
    }

    protected void discard(ViewMember itemData)
    {
        itemData.discardMyself();
    }

    protected ViewMember getPeerViewMemberForServerView(ViewMember itemData)
    {
        return itemData;
    }

    protected void resyncStatus(File itemData, MD5 newServerArchiveMD5, long newServerArchiveFileSize, MD5 newFileMD5, long newFileSize, DateTime newFileTime)
    {
        itemData.resyncMyStatus(newServerArchiveMD5, newServerArchiveFileSize, newFileMD5, newFileSize, newFileTime);
    }

    protected boolean isReadOnly(ViewMember itemData)
    {
        return itemData.amIReadOnly();
    }

    protected void refreshCache(Object configInfo, Vector itemRecords, String[] propNames, EventListener listener)
    {
        ((ViewMember.ViewMember_Cache)configInfo).refresh(this, itemRecords, propNames, listener);
    }

    protected void modifyReadStatusForUser(ViewMember itemData, boolean newStatus)
    {
        itemData.modifyMyReadStatusForUser(newStatus);
    }

    protected void modifyFlagForUser(ViewMember itemData, boolean newStatus)
    {
        itemData.modifyMyFlagForUser(newStatus);
    }

    protected void updateRevisionComment(ViewMember itemData, String str)
    {
        itemData.updateMyRevisionComment(str);
    }

    /** Refreshes the work records of the given tasks. **/
    void populateWorkRecords(Task[] tasks)
    {
        // Empty input returns at once, and without a task cache manager nothing happens. Each
        // saved task has its ID, modified time and work record count loaded and its work records
        // marked dirty. One refresh then loads the records of all the tasks.
        if (tasks.length == 0)
            return;

        ViewConfiguration_CacheManager viewConfigCacheMgr = this.getViewConfigCacheManager();
        ViewMember_CacheManager viewMemberCacheMgr = viewConfigCacheMgr.getViewMemberCacheManager(getProject().getServer().getTypes().TASK.getTypeID());
        if (viewMemberCacheMgr == null)
            return;

        for (int i = 0; i < tasks.length; i++)
        {
            Task task = tasks[i];
            if (!task.isNew())
            {
                // Load the task's key property values before the refresh
                task.getDefaultValue(task.getProperties().ID);
                task.getDefaultValue(task.getProperties().MODIFIED_TIME);
                task.getDefaultValue(task.getProperties().WORK_RECORD_COUNT);

                // set work records as dirty, causing them to always be reloaded
                task.setWorkRecordsDirty();
            }
        }

        Item.Task_Cache task_Cache = (Item.Task_Cache)viewMemberCacheMgr.getCache();
        task_Cache.getWorkRecCacheRefCollection(tasks).refresh(tasks);
    }

    /** Refreshes the dependencies of the given tasks. **/
    void populateTaskDependencies(Task[] tasks)
    {
        // Same flow as populateWorkRecords, for task dependencies: saved tasks load ID and
        // modified time, are marked dirty, and one refresh covers all.
        if (tasks.length == 0)
            return;

        Server server = getProject().getServer();

        ViewConfiguration_CacheManager viewConfigCacheMgr = this.getViewConfigCacheManager();
        ViewMember_CacheManager viewMemberCacheMgr = viewConfigCacheMgr.getViewMemberCacheManager(server.getTypes().TASK.getTypeID());
        if (viewMemberCacheMgr == null)
            return;

        Item.Task_Cache task_Cache = (Item.Task_Cache)viewMemberCacheMgr.getCache();

        for (int i = 0; i < tasks.length; i++)
        {
            Task task = tasks[i];
            if (!task.isNew())
            {
                // Load the task's key property values before the refresh
                task.getDefaultValue(task.getProperties().ID);
                task.getDefaultValue(task.getProperties().MODIFIED_TIME);

                task.setTaskDependenciesDirty();
            }
        }

        task_Cache.getTaskDepCacheRefCollection(tasks).refresh(tasks);
    }

    /**
     * Shared base for the work-record and task-dependency caches. Records are fetched for a set of
     * tasks passed as the context, never by an ID list.
     */
    abstract static class TaskAttributes_Cache extends SimpleSecureResourceCache
    {
        protected Server        m_server;
        protected ViewMember_CacheManager m_mgr;

        public TaskAttributes_Cache(ViewMember_CacheManager mgr, int typeID)
        {
            super(mgr.getServerCacheManager(), typeID);
            m_mgr = mgr;
            m_server = getParent().getServer();
        }

        public abstract Cacheable[] fetchAll(Object context);

        public int[] fetchAllIDs(Object context)
        {
            // Fetching by ID list is not supported here and is reported as an internal error.
            Assert.internalError("ViewMember_Cache.fetchAllIDs()");
            return new int[0];
        }

        /** Creates a new reference object for the given data. **/
        public abstract CacheRef newCacheRef(Object context, Cacheable data);

        /** return true if entire cache requires refresh. **/
        public synchronized boolean isRefreshAllRequired(java.util.Vector references, long lRefreshTimeNanoSec)
        {
            // A cache never populated (time zero or less) or with no MPX refreshes everything.
            // Only work records and task dependencies are checked; other reference kinds are
            // skipped. Two work records, one of them dirty, give true.
            if( lRefreshTimeNanoSec <= 0)
                // Was not populated yet
                return true;

            if( !isMPXAvailable())
                return true;

            // Refresh everything if any one of the references is not marked dirty
            for(int i=0; i<references.size(); i++)
            {
                if (references.get(i) instanceof WorkRecord)
                {
                    WorkRecord wi = (WorkRecord)references.get(i);
                    if (!wi.isDirty())
                        return true;
                }
                else if (references.get(i) instanceof TaskDependency)
                {
                    TaskDependency wi = (TaskDependency)references.get(i);
                    if (!wi.isDirty())
                        return true;
                }
            }
            return false;
        }

        public Server_CacheManager getServerCacheManager() { return m_mgr.getServerCacheManager(); }
        public ViewConfiguration_CacheManager getViewConfigCacheManager() { return m_mgr.getViewConfigCacheManager(); }
    }

    static class WorkRecord_Cache extends TaskAttributes_Cache
    {
        public WorkRecord_Cache(ViewMember_CacheManager mgr, int typeID)
        {
            super(mgr, typeID);
        }

        /** Fetch all work records of the given tasks. **/
        public synchronized Cacheable[] fetchAll(Object context)
        {
            // The context is the Task array passed to refresh.
            Task[] tasks = (Task[])context;
            return ((Item.Task_Cache)m_mgr.getCache()).getWorkRecords(tasks);
        }

        /** Creates a new work record for the given data. **/
        public CacheRef newCacheRef(Object context, Cacheable data)
        {
            // Finds the owning task by comparing each task's object ID with StWorkTaskID. If
            // several match the last wins; with no match the record gets a null task.
            TypedResource.TypedResource_Data typedData = (TypedResource.TypedResource_Data)data;
            Task[] tasks = (Task[])context;
            java.lang.Integer nTaskID = (Integer)typedData.getByName("StWorkTaskID");
            Task task = null;
            // Find task for workrecord
            for (int i = 0; i < tasks.length; i++)
            {
                if (tasks[i].getObjectID() == nTaskID.intValue())
                {
                    task = tasks[i];
                }
            }
            return new WorkRecord(task, (TypedResource.TypedResource_Data)data);
        }
    }

    static class TaskDependency_Cache extends TaskAttributes_Cache
    {
        TaskDependency_Cache(ViewMember_CacheManager mgr, int typeID)
        {
            super(mgr, typeID);
        }

        /** Fetch all task dependencies of all given tasks. **/
        public synchronized Cacheable[] fetchAll(Object context)
        {
            Task[] tasks = (Task[])context;
            return ((Item.Task_Cache)m_mgr.getCache()).getTaskDependencies(tasks);
        }

        /** Creates a new task dependency for the given data. **/
        public CacheRef newCacheRef(Object context, Cacheable data)
        {
            // Dependencies are built from the data and the TASK_DEPENDENCY type; the context is
            // not used.
            TypedResource.TypedResource_Data typedData = (TypedResource.TypedResource_Data)data;
            return new TaskDependency(typedData, getServerCacheManager().getServer().getTypes().TASK_DEPENDENCY);
        }
    }

    /**
     * Get the work records of the given task.
     */
    protected WorkRecord[] getWorkRecords(Task task)
    {
        return task.getMyWorkRecords();
    }

    protected void fetchTaskDependencies(Task task)
    {
        task.fetchMyDependencies();
    }

    protected ViewMemberBehavior getBehavior(ViewMember itemData)
    {
        return itemData.getMyViewMemberBehavior();
    }

    protected void setBehavior(ViewMember itemData, ViewMemberBehavior newBehavior)
    {
        itemData.setMyBehavior(newBehavior);
    }

    protected boolean hasPermission(ViewMember itemData, int nPermissions)
    {
        return itemData.hasMyPermission(nPermissions);
    }

    protected ACE[] getACL(ViewMember itemData)
    {
        return itemData.getMyACL();
    }

    protected void setACL(ViewMember itemData, ACE[] acl)
    {
        itemData.setMyACL(acl);
    }

    protected void convertToNativeIIArchive(File itemData, boolean bVerify)
    {
        itemData.convertMeToNativeIIArchive(bVerify);
    }

    protected void sendMailWithAttachments(View view, User[] newsgroups, User[] users, User[] sysusers, String sSubject, String sBody, Server.EmailAttachment[] attachments)
    {
        getServer().sendMyMailWithAttachments(view, newsgroups, users, sysusers, sSubject, sBody, attachments);
    }

    protected void setPopulated(boolean b)
    {
        m_bPopulated = b;
    }

    protected boolean hasValues(ViewMember itemData, Property[] props)
    {
        return itemData.hasMyValues(props);
    }

    /**
     * Resets every field to its starting state: ID -1, empty tables and lists, the root marked
     * stale, the default status method and no shared types. Constructors call it before the server
     * and project are set.
     */
    private void intiialize()
    {
        m_isDeleted = false;
        m_nViewID = -1;

        m_derivedViews = new Vector();
        m_fullName = "";
        m_sRootDir = "";
        m_bPopulated = false;
        m_bDiscarded = false;
        m_bRootNeedsRefresh = true;

        m_ItemIDsByType = new Variant.TSHashMap();
        m_viewMemberNotifiers = new Hashtable();
        m_itemListEventMarshalers = new Hashtable();
        m_notificationEventMarshalers = new Hashtable();
        m_vmCollections = new Hashtable();
        m_viewMemberEventMarshalers = new Hashtable();

        m_itemNotifiers = new Hashtable();
        m_itemIDEventMarshalers = new Hashtable();
        m_itemEventMarshalers = new Hashtable();

        // true if this view is a variant view.
        m_bIsVariantView = false;
        m_bIsROView = false;

        m_defaultWorkingFolder = "";

        m_viewStatusMethod = StatusMethod.DEFAULT;
        m_typesSharedOnCreate = new int[0];
        m_unsavedNewProperties = new Hashtable();
        m_bRetrievingProperties = false;
    }

    /** Event marshaler for folder events. **/
    private static final class FolderEvent_Marshaler extends MPXEventMarshalerImpl
        implements FolderTreeListener, Folder.FolderTreeEvent_Marshaler.FolderTreeListenerEx, MPXViewMemberEvent_Marshaler
    {
        // View that our managed folderCofig belongs to.
        private View                            m_view;

        // Cache used to access current folders
        private Folder.Folder_Cache m_items;
        /**
         * Property bits for the ID alone, used when the saved folder copies are refreshed.
         */
        private BitSet                          m_bits;

        Folder                                  m_root;
        /**
         * Saved copies of the folder tree keyed by item ID, with m_root as their root. Events are
         * found by comparing these copies with the live tree.
         */
        Hashtable                               m_folders;

        /**
         * Registers a view listener that clears every listener when the view is deleted.
         */
        public FolderEvent_Marshaler(View view)
        {
            super(view.getServer());

            m_folders = new Hashtable();

            m_view = view;
            ViewConfiguration_CacheManager mgr = m_view.getViewConfigCacheManager();
            m_items = (Folder.Folder_Cache)mgr.getFolderCacheManager().getItemCache();

            Server svr = m_view.getServer();
            String[] propNames = { "ID" };
            Folder.Type folderType = svr.getTypes().FOLDER;
            m_bits = m_items.getBitsForPropertyNames(folderType, propNames);

            m_view.addViewListener(new ViewAdapterEx01(this));
        }

        public synchronized boolean hasListener(EventListener listener)
        {
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener item = (MyListener)keys[i];
                if (item.m_listener == listener)
                    return true;
            }
            return false;
        }

        /**
         * The first listener subscribes this marshaler to the folder tree marshaler and to folder
         * cache events, takes the initial copy of the tree and starts the event queue. Later
         * listeners only join the table.
         */
        synchronized void addListener(FolderListener listener, FolderEventHelper.FolderEventScope scope)
        {
            MyListener item = new MyListener(listener, scope);
            m_listeners.put(item, item);

            // Did we just register first listener?
            if (m_listeners.size() == 1)
            {
                if (getServer() != null) // Check if we did not set to NULL meanwhile
                {
                    m_view.getFolderTreeEventMarshaler().addListener(this, null);
                    m_items.addMPXViewMemberEventMarshaler(this);
                    // Get initial list of folders
                    initFolders();
                    getEventQueue().start();
                }
            }
        }

        /**
         * Matches by identity and equal scope (both null, or isEqualTo), and removes only the
         * first match. The last removal stops the queue and unsubscribes.
         */
        synchronized void removeListener(FolderListener listener, FolderEventHelper.FolderEventScope scope)
        {
            if (m_listeners.size() == 0)
                return;

            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener item = (MyListener)keys[i];
                if (item.m_listener == listener && (scope == null) == (item.m_scope == null) &&
                    (scope == null || scope.isEqualTo(item.m_scope)))
                {
                    m_listeners.remove(item);
                    break;
                }
            }

            // Did we just deregister last listener?
            if (m_listeners.size() == 0)
            {
                if (getServer() != null) // Check if we did not set to NULL meanwhile
                {
                    getEventQueue().stop();
                    m_view.getFolderTreeEventMarshaler().removeListener(this, null);
                    m_items.removeMPXViewMemberEventMarshaler(this);
                }
            }
        }

        private synchronized void removeAll()
        {
            // The queue and subscriptions are torn down only if there were listeners.
            boolean bHadListeners = m_listeners.size() > 0;
            m_listeners.clear();
            if (bHadListeners && getServer() != null)
            {
                getEventQueue().stop();
                m_view.getFolderTreeEventMarshaler().removeListener(this, null);
                m_items.removeMPXViewMemberEventMarshaler(this);
            }
        }

        /**
         * Clears the saved tree, reports the new root as added, then compares and saves the new
         * tree.
         */
        public synchronized void rootFolderCreated(FolderTreeEvent event)
        {
            // Clear the saved folder tree
            initFolders(null);
            onFolderAdded(event.getFolder());
            folderTreeChanged(event);
        }

        public synchronized void rootFolderDeleted(FolderTreeEvent event)
        {
            // Reports every saved folder as removed, children before their parents.
            onRemoveAllFolders(m_root);
        }

        private void onRemoveAllFolders(Folder folder)
        {
            if (null != folder)
            {
                Folder[] folders = folder.getSubFolders();
                for (int i = 0; i < folders.length; i++)
                    onRemoveAllFolders(folders[i]);

                onFolderRemoved(folder);
            }
        }

        public synchronized void folderTreeChanged(FolderTreeEvent event)
        {
            // The comparison must run before the save, because it compares the new tree with the
            // saved copies.
            Folder newRoot = event.getFolder();

            // Check if we have new folders or deleted ones based on
            // difference between old and new folder trees.
            diffFolderTree(newRoot);

            // Refresh list of folders
            saveFolderTree(newRoot);
        }

        private void diffFolderTree(Folder sv)
        {
            findRemovedFolders(sv.getItemID());
            findAddedFolders(sv);
        }

        /**
         * Walks the saved tree from parentID. A saved subfolder missing from the folder tree
         * marshaler's tree is reported removed, after its own subtree.
         */
        private void findRemovedFolders(int parentID)
        {
            Folder fold = findFolder(parentID);
            if (fold != null)
            {
                Folder[] subs = fold.getSubFolders();
                for (int i = 0; i < subs.length; i++)
                {
                    Folder sub = subs[i];
                    int subID = sub.getItemID();

                    findRemovedFolders(subID);

                    Folder updatedSub = m_view.getFolderTreeEventMarshaler().findFolder(subID);
                    if (null == updatedSub)
                        onFolderRemoved(sub);
                }
            }
        }

        private void onFolderRemoved(Folder removedFolder)
        {
            // The removal event has the saved folder as old and null as new.
            FolderEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwFldrE(removedFolder, null);
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener item = (MyListener)keys[i];
                if (item.isListener(event))
                    item.m_listener.folderRemoved(event);
            }
        }

        /**
         * Walks the new tree. A folder with no saved copy is reported added. One whose saved copy
         * has no parent or a different parent ID is reported moved, with the saved copy as old and
         * the live folder as new.
         */
        private void findAddedFolders(Folder newFolder)
        {
            int oldParentID = newFolder.getItemID();
            Folder[] subs2 = newFolder.getSubFolders();
            for (int i = 0; i < subs2.length; i++)
            {
                Folder oldSub = subs2[i];
                int oldSubID = oldSub.getItemID();

                Folder newSub = findFolder(oldSubID);
                if (null == newSub)
                {
                    onFolderAdded(oldSub);
                }
                else if (newSub.getParentFolder() == null ||
                         newSub.getParentFolder().getItemID() != oldParentID)
                {
                    // We have a folder that has relocated in the folder tree
                    onFolderMoved(newSub, oldSub);
                }

                findAddedFolders(oldSub);
            }
        }

        private void onFolderAdded(Folder addedFolder)
        {
            FolderEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwFldrE(null, addedFolder);
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener item = (MyListener)keys[i];
                if (item.isListener(event))
                    item.m_listener.folderAdded(event);
            }
        }

        private void onFolderMoved(Folder oldFolder, Folder newFolder)
        {
            FolderEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwFldrE(oldFolder, newFolder);
            Object[] keys = m_listeners.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
            {
                MyListener item = (MyListener)keys[i];
                if (item.isListener(event))
                    item.m_listener.folderMoved(event);
            }
        }

        // Stores folder event listener with its scope
        private final static class MyListener
        {
            public FolderListener                   m_listener;
            public FolderEventHelper.FolderEventScope               m_scope;

            MyListener(FolderListener listener, FolderEventHelper.FolderEventScope scope)
            {
                m_listener = listener;
                m_scope = scope;
            }

            public boolean isListener(FolderEvent event)
            {
                // With no scope every event matches; otherwise either folder of the event must be
                // in scope.
                if (m_scope == null)
                    return true;
                if (event.getNewFolder() != null &&
                    m_scope.isMyEvent(event.getNewFolder()))
                    return true;
                if (event.getOldFolder() != null &&
                    m_scope.isMyEvent(event.getOldFolder()))
                    return true;
                return false;
            }
        }

        // Receives notification when underlying folder is changed with item ID
        public void handleMPXViewMemberEvent(int nItemID, ViewMember.ViewMember_Data data)
        {
            // Acts only on folders that have a saved copy. It takes a copy before the change,
            // applies the new data (or refreshes from the server when none is given, ignoring
            // server errors) and fires folderChanged with both.
            if (getServer() != null && m_view != null &&
                m_view.getServer().isConnected())
            {
                Folder folder = findFolder(nItemID);
                if (folder != null)
                {
                    // Save old folder info
                    Folder oldFolder = (Folder)folder.copyItem(1);
                    Folder newFolder = folder;
                    // Apply new updated data to folder
                    if (data != null)
                    {
                        folder.setCachedObject(data);
                    }
                    else
                    {
                        try { folder.getCache().refresh(); }
                        catch (ServerException e) { }
                    }
                    // Fire event
                    FolderEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwFldrE(oldFolder, newFolder);
                    Object[] keys = m_listeners.keySet().toArray();
                    for (int i = 0; i < keys.length; i++)
                    {
                        MyListener item = (MyListener)keys[i];
                        if (item.isListener(event))
                            item.m_listener.folderChanged(event);
                    }
                }
            }
        }

        private void initFolders()
        {
            // Loads all child folders of the tree marshaler's root before copying the tree.
            Folder folderTreeRootFolder = m_view.getFolderTreeEventMarshaler().getRootFolder();
            folderTreeRootFolder.populate((Item.Type)folderTreeRootFolder.getType(), -1);	// Refresh all children folders

            initFolders(folderTreeRootFolder);
        }

        private void initFolders(Folder root)
        {
            // Delete old saved folder tree
            m_folders.clear();
            // The saved tree is cleared first; a null root leaves it empty.
            m_root = null;

            if (root != null)
            {
                // Build new folder tree
                saveFolderTree(root);
            }
        }

        private void saveFolderTree(Folder root)
        {
            Vector folders = new Vector();
            // New copies are collected so their properties can be refreshed in one call.
            saveFolderTree(root, folders);
            refreshProperties(folders);
        }

        /**
         * Copies each folder once (copyItem(1)) into m_folders, then links the copy's children and
         * parent to other copies, so the saved tree holds only copies. Parents are copied before
         * their children, so a child's parent lookup finds the copy. A folder without a parent
         * becomes m_root.
         */
        private Folder saveFolderTree(Folder folder, Vector folders)
        {
            // Has it be saved already?
            Folder f = findFolder(folder.getItemID());
            if (f == null)
            {
                // Clone it
                f = (Folder)folder.copyItem(1);
                m_folders.put(new Integer(folder.getItemID()), f);
                folders.addElement(f);
            }
            // Clone subfolders too
            Folder[] subs = folder.getSubFolders();
            int count = subs.length;
            Folder[] newChildren = new Folder[count];
            for (int i = 0; i < count; i++)
            {
                newChildren[i] = saveFolderTree(subs[i], folders);
            }
            // Modify it's children
            f.setChildren(newChildren);
            // Modify it's parent
            if (folder.getParentFolder() != null)
            {
                f.setParentFolder(findFolder(folder.getParentFolder().getItemID()));
            }
            else
            {
                m_root = f;
            }
            return f;
        }

        public Folder getRootFolder() { return m_root; }

        public Folder findFolder(int nFolderID)
        {
            return (Folder)m_folders.get(new Integer(nFolderID));
        }

        void refreshProperties(Vector modified)
        {
            // Two modified items with the same ID cannot appear,
            // so we safely save items to Vector, not to Hashtable
            m_items.refreshProperties(m_view, modified, m_bits);
        }

        /** View listener with empty default handlers. **/
        private abstract static class ViewAdapter implements ViewListener
        {
            public void viewAdded(ViewEvent event) { }
            public void viewChanged(ViewEvent event) { }
        }

        /** Removes all listeners of the marshaler when the view is deleted. **/
        private static final class ViewAdapterEx01 extends ViewAdapter
        {
            private final FolderEvent_Marshaler m_marshaler;

            ViewAdapterEx01(FolderEvent_Marshaler marshaler) { m_marshaler = marshaler; }

            /**
             * Clears all listeners when the view is deleted, which also stops the queue and
             * unsubscribes.
             */
            public void viewDeleted(ViewEvent event)
            {
                m_marshaler.removeAll();
            }
        }
    }


    /**
     * Forwards label events from the view's label cache to LabelListeners. It subscribes with the
     * first listener, unsubscribes with the last, and drops all listeners when the view is
     * deleted.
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
            // Listeners are their own keys, so adding one twice has no effect.
            if (m_listeners.containsKey(listener))
            {
                return;
            }
            m_listeners.put(listener, listener);
            if (m_listeners.size() == 1  &&  getServer() != null)
            {
                view_.getViewConfigCacheManager().getViewCacheManager().getLabelCache().addMPXLabelEventMarshaler(this);
                getEventQueue().start();
            }
        }

        /**
         * The last removal stops the queue and unsubscribes from the label cache; a listener that
         * is not registered changes nothing.
         */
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
            if (m_listeners.size() == 0  &&  getServer() != null)
            {
                getEventQueue().stop();
                view_.getViewConfigCacheManager().getViewCacheManager().getLabelCache().removeMPXLabelEventMarshaler(this);
            }
        }

        private synchronized void removeAll()
        {
            boolean bHadListeners = m_listeners.size() > 0;
            m_listeners.clear();
            if (bHadListeners  &&  getServer() != null)
            {
                getEventQueue().stop();
                view_.getViewConfigCacheManager().getViewCacheManager().getLabelCache().removeMPXLabelEventMarshaler(this);
            }
        }

        synchronized void handleMPXLabelEvent(MPXEvent.MPXObjectEvent event, Label.Label_Data objectData)
        {
            // Builds one Label from the event data, then calls labelAdded, labelChanged or
            // labelDeleted on each listener for the verbs New, Modify and Delete. Any other verb
            // notifies nobody.
            if (m_listeners.size() > 0  &&  getServer() != null  &&  view_ != null  &&  view_.getProject().getServer().isConnected())
            {
                Label label = new Label(view_, objectData);
                LabelEvent labelEvent = new NetMonitor.CommandProcessorPasswordEventEx().nwLblE(label);
                String eventVerb = event.getEventVerb();
                Object[] values = m_listeners.keySet().toArray();
                for (int i = 0; i < values.length; i++)
                {
                    LabelListener listener = (LabelListener)values[i];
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
     * Reports new notification items of one type. On the first listener it subscribes to notify
     * events and the folder tree, then checks once. Later notify events with this type, the verb
     * New and the logged-in user trigger another check.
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
            // The logged-in user's ID is read once, at construction.
            userID_ = view_.getServer().getLoggedInUser().getID();
            view_.addViewListener(new NotificationViewAdapter(this));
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

        public synchronized void addListener(NotificationListener listener, ItemEventNotifier.ItemEventScope scope)
        {
            MyListener myListener = new MyListener(listener, scope);
            m_listeners.put(myListener, myListener);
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
                if (myListener.listener_ == listener  &&  (scope == null) == (myListener.scope_ == null)  &&  (scope == null  ||  scope.isEqualTo(myListener.scope_)))
                {
                    m_listeners.remove(myListener);
                    break;
                }
            }
            // The queue and cache subscription are torn down only while connected. The folder tree
            // listener is removed either way.
            if (m_listeners.size() == 0  &&  getServer() != null)
            {
                if (view_.getServer().isConnected())
                {
                    getEventQueue().stop();
                    m_cacheManager.removeMPXNotifyEventMarshaler(this);
                }
                view_.getFolderTreeEventMarshaler().removeListener(this, null);
            }
        }

        private synchronized void removeAll()
        {
            boolean bHadListeners = m_listeners.size() > 0;
            m_listeners.clear();
            if (bHadListeners  &&  getServer() != null)
            {
                if (view_.getServer().isConnected())
                {
                    getEventQueue().stop();
                    m_cacheManager.removeMPXNotifyEventMarshaler(this);
                }
                view_.getFolderTreeEventMarshaler().removeListener(this, null);
            }
        }

        public synchronized void folderTreeChanged(FolderTreeEvent event)
        {
        }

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
            // With userID_ 7 and IDs {3, 7}, the loop returns true at the second entry.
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
            // Reads new items from the server and sends one event for each non-null item. It runs
            // only with listeners and a connected server.
            if (m_listeners.size() > 0  &&  getServer() != null  &&  view_ != null  &&  view_.getServer().isConnected())
            {
                ViewMemberCollection vmc = view_.getNewNotificationItems((Item.Type)type_);
                for (int i = 0; i < vmc.size(); i++)
                {
                    Item item = (Item)vmc.get(i);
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

            public boolean isListener(Item item)
            {
                // With no scope every item matches; otherwise the scope decides on the item's
                // parent folder and the item.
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
     * Tracks members of one view member type. MPX member events become viewMemberChanged with
     * copies taken before and after. Folder content events cause a re-read that yields added and
     * removed events.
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
            MyListener myListener = new MyListener(listener, scope);
            m_listeners.put(myListener, myListener);
            // Property names are merged into properties_ on every add. The first listener
            // subscribes to member and folder-content events, loads the members and starts the
            // queue.
            cacheProperties(propertiesNames);
            if (m_listeners.size() == 1  &&  getServer() != null)
            {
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
                view_.getViewConfigCacheManager().getViewMemberCacheManager(type_).removeMPXFolderContentEventMarshaler(this);
            }
        }

        private synchronized void removeAll()
        {
            boolean bHadListeners = m_listeners.size() > 0;
            m_listeners.clear();
            if (bHadListeners  &&  getServer() != null)
            {
                getEventQueue().stop();
                view_.getViewConfigCacheManager().getViewMemberCacheManager(type_).getCache().removeMPXViewMemberEventMarshaler(this);
                view_.getViewConfigCacheManager().getViewMemberCacheManager(type_).removeMPXFolderContentEventMarshaler(this);
            }
        }

        public void handleMPXViewMemberEvent(int vmID, ViewMember.ViewMember_Data vmData)
        {
            if (getServer() != null)
            {
                // Only members already known in VMs_ are reported. A copy before and a copy after
                // applying the new data form the event.
                ViewMember vm = findViewMember(vmID);
                if (vm != null)
                {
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
            // The copy is given this marshaler's type, so listeners see the type they registered
            // for.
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

            public void viewDeleted(ViewEvent event)
            {
                marshaler_.removeAll();
            }

            private final ViewMemberEvent_Marshaler marshaler_;
        }

        private void initProperties()
        {
            // properties_ stays null for a type without descriptors, and cacheProperties then
            // keeps it null.
            properties_ = null;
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
            // Null or empty names, or no current list, set the list to null. Otherwise names not
            // yet present, compared without case, are added. A list of [Name] with names {name,
            // Size} becomes [Name, Size].
            if (properties_ == null  ||  propertyNames == null  ||  propertyNames.length == 0)
            {
                properties_ = null;
                return;
            }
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
            // Waits at most five rounds of 100 ms and stops as soon as the MPX message count stops
            // growing. Counts 10, then 12, then 12 stop after the second sleep.
            if (getServer() != null)
            {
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
            // Copies the known members, waits for events to settle, refreshes the folder's items
            // for item types, re-reads the collection and replaces VMs_. It then reports removed
            // members, marking the originals deleted, and then added ones.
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
                            // Keys are the copies and values the live members, so a removal can
                            // mark the live object deleted.
                            oldVMs.put(preEvent, vm);
                        }

                        waitForEvents();

                        // An item type's members are re-read from the folder's item list, which the
                        // event marked dirty; refreshing it clears the view's items of the type.
                        Folder folder = type_ instanceof Item.Type ? view_.findFolder(folderEvent.getFolderID()) : null;
                        if (folder != null) folder.refreshItems((Item.Type)type_, null, 0);
                        ViewMemberCollection currentViewMembers = view_.getViewMembers((ViewMember.Type)type_);
                        currentViewMembers.getCache().refresh();
                        {
                            Hashtable tableOfViewMembers = new Hashtable();
                            for (int i = 0; i < currentViewMembers.size(); i++)
                            {
                                ViewMember vm = currentViewMembers.getAt(i);
                                tableOfViewMembers.put(Variant.toInteger(vm.getID()), vm);
                            }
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
            // Each copy's VMID is looked up in the current collection; a miss means the member is
            // gone.
            Object[] values = oldVMs.keySet().toArray();
            for (int i = 0; i < values.length; i++)
            {
                ViewMember oldViewMember = (ViewMember)values[i];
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
            // VMs_ is filled from the view's members the first time, then their cache is refreshed
            // if it needs it.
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
        // The scope is tested against the event's folder only.
        return m_scope == null || (m_scope.isMyEvent(event.getFolder(), null));
      }
    }

    public synchronized void addListener(ItemListListener listener,
                                         ItemEventNotifier.ItemEventScope scope)
    {
      MyListener myListener = new MyListener(listener, scope);
      m_listeners.put(myListener, myListener);
      // The first listener subscribes to folder-content events and to the folder tree, then starts
      // the queue.
      if (m_listeners.size() == 1 && getServer() != null)
      {
        m_view.getViewConfigCacheManager().getFolderCacheManager().addMPXFolderContentEventMarshaler(this);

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
        // Matches by identity and equal scope, and removes only the first match. The last removal
        // stops the queue and unsubscribes.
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

        m_view.getViewConfigCacheManager().getFolderCacheManager().removeMPXFolderContentEventMarshaler(this);

        m_view.getFolderTreeEventMarshaler().removeListener(this, null);
      }
    }

    private synchronized void removeAll()
    {
      boolean bHadListeners = m_listeners.size() > 0;
      m_listeners.clear();
      if (bHadListeners && getServer() != null)
      {
        getEventQueue().stop();
        m_view.getViewConfigCacheManager().getFolderCacheManager().removeMPXFolderContentEventMarshaler(this);
        m_view.getFolderTreeEventMarshaler().removeListener(this, null);
      }
    }

    synchronized void handleMPXFolderContentEvent(MPXEvent.MPXFolderContentEvent event)
    {
      // if there are no listeners, ignore the event
      if (m_listeners.size() == 0 || getServer() == null ||
        m_view == null || !m_view.getServer().isConnected())
        return;

      // Events for other types are dropped.
      if (event.getClassID() != m_type.getClassID())
        // ignore event if it is for a different type than listeners want
        return;

      // Events for folders absent from the folder tree marshaler's saved tree are dropped.
      Folder folder = findFolder(event.getFolderID());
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

    /**
     * Registered with the tree marshaler but acts on no tree change.
     */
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
        // With no scope every event matches; otherwise the new or the old item, with its parent
        // folder, must be in scope.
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
      cachePropertyNames(propertyNames);
      // The first listener subscribes to item list changes for the type, item events from the item
      // cache and folder events, then loads the items of all folders and starts the queue.
      if (m_listeners.size() == 1 && getServer() != null)
      {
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
      // The last removal stops the queue and unsubscribes from all three sources.
      if (m_listeners.size() == 0 && getServer() != null)
      {
        getEventQueue().stop();
        m_view.getViewConfigCacheManager().getItemTypeCacheManager(m_type).getItemCache().removeMPXViewMemberEventMarshaler(this);
        m_view.getFolderEventMarshaler().removeListener(this, null);
        m_view.getItemListEventMarshaler(m_type).removeListener(this, null);
      }
    }

    private synchronized void removeAll()
    {
      boolean bHadListeners = m_listeners.size() > 0;
      m_listeners.clear();
      if (bHadListeners && getServer() != null)
      {
        getEventQueue().stop();
        m_view.getViewConfigCacheManager().getItemTypeCacheManager(m_type).getItemCache().removeMPXViewMemberEventMarshaler(this);
        m_view.getFolderEventMarshaler().removeListener(this, null);
        m_view.getItemListEventMarshaler(m_type).removeListener(this, null);
      }
    }

    //
    // ItemListListener impl.
    //

    public synchronized void itemsChanged(ItemListEvent event)
    {
      // Copies the items of every stale list, refreshes, then runs all removal checks before any
      // addition check, so an item that changed folders is reported once as moved. Item 9 moving
      // from A to B is missing from A but found by findItem, so itemMoved fires and 9 is noted. In
      // B it is new but noted, so no itemAdded follows.
      waitForEvents();

      Folder rootFolder = m_view.getFolderEventMarshaler().getRootFolder();
      // Only lists that need a refresh are gathered, so folders whose lists are current produce no
      // events.
      Vector itemLists = gatherItemLists(rootFolder);

      // during refresh, the caches can change
      int oldListCount = itemLists.size();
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
      // Same waiting rule as in ViewMemberEvent_Marshaler: at most five 100 ms rounds, ending when
      // the message count stops growing.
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
          // Not in any list after the refresh means the item is gone; found elsewhere means it
          // moved.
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

      // Items not known in m_allItems are ignored. A copy before and a copy after applying the
      // data form the itemChanged event.
      Item item = findItem(itemID);
      if (item == null) return;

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
      Item copy = item.copyItem(1);
      copy.updateType(m_type);
      return copy;
    }

    //
    // Perform indexing of folders.
    //

    public synchronized void folderAdded(FolderEvent evt)
    {
      // Loads the new folder's list and reports each of its items as added.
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

    public synchronized void folderRemoved(FolderEvent evt)
    {
      // Reports each known item of the folder as removed, then forgets the folder's list and its
      // items.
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

    private void initPropertyNames()
    {
      m_propertyNames = null;
      // m_propertyNames stays null for a type without descriptors, and cachePropertyNames then
      // keeps it null.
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

    private void cachePropertyNames(String[] propertyNames)
    {
      // Same merge rule as cacheProperties. [Name] with {NAME, Size} becomes [Name, Size]; null or
      // empty input sets the list to null.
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
      m_allItems.clear();
      // Starts from the root of the folder marshaler's saved tree.
      refresh(gatherItemLists(m_view.getFolderEventMarshaler().getRootFolder()));
    }

    private void refresh(Item_CacheRefCollection itemList)
    {
      Vector itemLists = new Vector();
      itemLists.addElement(itemList);
      refresh(itemLists);
    }

    /**
     * Removes the lists' old items from m_allItems, refreshes with the tracked property names,
     * then adds the current items. m_allItems therefore maps each item ID to its latest item
     * across all lists.
     */
    private void refresh(Vector itemLists)
    {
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

    /**
     * Depth-first. Only lists that need a refresh are collected, but every subfolder is visited.
     */
    private void gatherItemLists(Folder folder,
                                 Vector itemLists)
    {
      Item_CacheRefCollection itemList = getItemList(folder);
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
      // One list per folder ID, created on first use and reused later.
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


  /**
   * Tracks only item IDs per folder. m_FolderIDtoItemList holds each folder's last known ID array
   * and m_ItemIDtoFolder the folder of each ID. List changes become itemAdded and itemRemoved
   * carrying only the ID, and member events become itemChanged for IDs with a known folder.
   */
  private static final class ItemIDEvent_Marshaler
    extends MPXEventMarshalerImpl
    implements ItemListListener, MPXViewMemberEvent_Marshaler, FolderListener
  {
    private View m_view;
    private com.cylavan.Type m_type;
    private String[] m_propertyNames;
    private Hashtable m_FolderIDtoItemList = new Hashtable();
    private Hashtable m_ItemIDtoFolder = new Hashtable();

    // Drops every listener once the view is deleted
    private static final class ViewDeletedAdapter extends ViewAdapter
    {
      private final ItemIDEvent_Marshaler m_marshaler;
      ViewDeletedAdapter(ItemIDEvent_Marshaler marshaler)
      {
        super();
        m_marshaler = marshaler;
      }
      public void viewDeleted(ViewEvent event)
      {
        m_marshaler.removeAll();
      }
    }

    private abstract static class ViewAdapter implements ViewListener
    {
      public void viewAdded(ViewEvent event)
      {
      }
      public void viewChanged(ViewEvent event)
      {
      }
    }

    public ItemIDEvent_Marshaler(View view, com.cylavan.Type type)
    {
      super(view.getServer());
      m_view = view;
      m_type = type;
      // Only the ID property is refreshed, since the events carry IDs alone.
      m_propertyNames = new String[1];
      m_propertyNames[0] = "ID";
      m_view.addViewListener(new ViewDeletedAdapter(this));
    }

    public synchronized boolean hasListener(EventListener listener)
    {
      Object[] keys = m_listeners.keySet().toArray();
      for(int i = 0; i < keys.length; i++)
      {
        if(((MyListener)keys[i]).m_listener == listener)
        {
          return true;
        }
      }
      return false;
    }

    public synchronized void addListener(ItemIDListener listener, ItemEventNotifier.ItemEventScope scope)
    {
      MyListener entry = new MyListener(listener, scope);
      m_listeners.put(entry, entry);
      // The first listener subscribes to item list changes, item cache events and folder events,
      // loads the IDs of the whole tree without events, and starts the queue.
      if(m_listeners.size() == 1 && getServer() != null)
      {
        m_view.getItemListEventMarshaler(m_type).addListener(this, null);
        m_view.getViewConfigCacheManager().getItemTypeCacheManager(m_type).getItemCache().addMPXViewMemberEventMarshaler(this);
        m_view.getFolderEventMarshaler().addListener(this, null);
        init();
        getEventQueue().start();
      }
    }

    public synchronized void removeListener(ItemIDListener listener, ItemEventNotifier.ItemEventScope scope)
    {
      if(m_listeners.size() == 0)
      {
        return;
      }
      Object[] keys = m_listeners.keySet().toArray();
      for(int i = 0; i < keys.length; i++)
      {
        MyListener entry = (MyListener)keys[i];
        if(entry.m_listener == listener && (scope == null) == (entry.m_scope == null)
          && (scope == null || scope.isEqualTo(entry.m_scope)))
        {
          m_listeners.remove(entry);
          break;
        }
      }
      if(m_listeners.size() == 0 && getServer() != null)
      {
        getEventQueue().stop();
        m_view.getItemListEventMarshaler(m_type).removeListener(this, null);
        m_view.getViewConfigCacheManager().getItemTypeCacheManager(m_type).getItemCache().removeMPXViewMemberEventMarshaler(this);
        m_view.getFolderEventMarshaler().removeListener(this, null);
      }
    }

    private synchronized void removeAll()
    {
      boolean bHadListeners = m_listeners.size() > 0;
      m_listeners.clear();
      if(bHadListeners && getServer() != null)
      {
        getEventQueue().stop();
        m_view.getItemListEventMarshaler(m_type).removeListener(this, null);
        m_view.getViewConfigCacheManager().getItemTypeCacheManager(m_type).getItemCache().removeMPXViewMemberEventMarshaler(this);
        m_view.getFolderEventMarshaler().removeListener(this, null);
      }
    }

    public synchronized void itemsChanged(ItemListEvent event)
    {
      updateFolder(event.getFolder(), false, true);
    }

    private void updateFolder(Folder folder, boolean recursive, boolean notify)
    {
      // Builds fresh collections, for one folder or for the whole subtree when recursive is set.
      // It refreshes them for the ID property and compares each with the stored IDs.
      Vector itemLists = gatherItemLists(folder, recursive);
      Item_CacheRefCollection.refresh(itemLists, m_propertyNames, null, true);
      Object[] lists = itemLists.toArray();
      for(int i = 0; i < lists.length; i++)
      {
        updateItemList((Item_CacheRefCollection)lists[i], notify);
      }
    }

    private void updateItemList(Item_CacheRefCollection items, boolean notify)
    {
      updateItemList(items.getFolder(), getItemIDs(items), notify);
    }

    private int[] getItemIDs(Item_CacheRefCollection items)
    {
      Object[] refs = items.getRefs();
      int count = refs.length;
      int[] IDs = new int[count];
      for(int i = 0; i < count; i++)
      {
        IDs[i] = ((Item)refs[i]).getItemID();
      }
      return IDs;
    }

    /**
     * Stored {1, 2} and new {2, 3} give itemAdded for 3 and itemRemoved for 1, then {2, 3} is
     * stored. With notify false, as in init, only the maps change.
     */
    private void updateItemList(Folder folder, int[] newIDs, boolean notify)
    {
      int[] oldIDs = getItemIDs(folder);
      Hashtable oldSet = new Hashtable(oldIDs.length);
      for(int i = 0; i < oldIDs.length; i++)
      {
        oldSet.put(new Integer(oldIDs[i]), Boolean.TRUE);
      }
      Hashtable newSet = new Hashtable(newIDs.length);
      for(int i = 0; i < newIDs.length; i++)
      {
        Integer ID = new Integer(newIDs[i]);
        newSet.put(ID, Boolean.TRUE);
        if(!oldSet.containsKey(ID))
        {
          if(notify)
          {
            onItemAdded(folder, ID);
          }
          setFolderForItem(ID, folder);
        }
      }
      for(int i = 0; i < oldIDs.length; i++)
      {
        Integer ID = new Integer(oldIDs[i]);
        if(!newSet.containsKey(ID))
        {
          if(notify)
          {
            onItemRemoved(folder, ID);
          }
          setFolderForItem(ID, null);
        }
      }
      setItemIDs(folder, newIDs);
    }

    private void onItemAdded(Folder folder, int itemID)
    {
      ItemIDEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwItmdE(itemID);
      Object[] keys = m_listeners.keySet().toArray();
      for(int i = 0; i < keys.length; i++)
      {
        MyListener entry = (MyListener)keys[i];
        if(entry.isListener(folder, event))
        {
          entry.m_listener.itemAdded(event);
        }
      }
    }

    private void onItemRemoved(Folder folder, int itemID)
    {
      ItemIDEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwItmdE(itemID);
      Object[] keys = m_listeners.keySet().toArray();
      for(int i = 0; i < keys.length; i++)
      {
        MyListener entry = (MyListener)keys[i];
        if(entry.isListener(folder, event))
        {
          entry.m_listener.itemRemoved(event);
        }
      }
    }

    private static final class MyListener
    {
      public ItemIDListener m_listener;
      public ItemEventNotifier.ItemEventScope m_scope;
      MyListener(ItemIDListener listener, ItemEventNotifier.ItemEventScope scope)
      {
        m_listener = listener;
        m_scope = scope;
      }
      public boolean isListener(Folder folder, ItemIDEvent event)
      {
        if(m_scope == null)
        {
          return true;
        }
        // The scope is tested against the folder of the item, since the event holds only an ID.
        if(m_scope.isMyEvent(folder, null))
        {
          return true;
        }
        return false;
      }
    }

    public void handleMPXViewMemberEvent(int itemID, ViewMember.ViewMember_Data data)
    {
      if(getServer() != null && m_view != null && m_view.getServer().isConnected())
      {
        // Only IDs placed in a folder by an earlier list update are reported.
        Folder folder = getFolderForItemID(itemID);
        if(folder != null)
        {
          ItemIDEvent event = new NetMonitor.CommandProcessorPasswordEventEx().nwItmdE(itemID);
          Object[] keys = m_listeners.keySet().toArray();
          for(int i = 0; i < keys.length; i++)
          {
            MyListener entry = (MyListener)keys[i];
            if(entry.isListener(folder, event))
            {
              entry.m_listener.itemChanged(event);
            }
          }
        }
      }
    }

    public synchronized void folderAdded(FolderEvent event)
    {
      Folder newFolder = event.getNewFolder();
      if(newFolder != null)
      {
        updateFolder(newFolder, false, true);
      }
    }

    public synchronized void folderChanged(FolderEvent event)
    {
    }

    public synchronized void folderMoved(FolderEvent event)
    {
    }

    public synchronized void folderRemoved(FolderEvent event)
    {
      Folder oldFolder = event.getOldFolder();
      if(oldFolder != null)
      {
        // An empty new list reports every stored ID as removed; the folder's entry is then
        // deleted.
        updateItemList(oldFolder, EMPTY_IDS, true);
        setItemIDs(oldFolder, null);
      }
    }

    private void init()
    {
      m_FolderIDtoItemList.clear();
      m_ItemIDtoFolder.clear();
      // Loads the whole tree from the folder marshaler's root without sending events.
      updateFolder(m_view.getFolderEventMarshaler().getRootFolder(), true, false);
    }

    private Vector gatherItemLists(Folder folder, boolean recursive)
    {
      Vector itemLists = new Vector();
      gatherItemLists(folder, itemLists, recursive);
      return itemLists;
    }

    private void gatherItemLists(Folder folder, Vector itemLists, boolean recursive)
    {
      itemLists.addElement(new Item_CacheRefCollection(folder, m_type));
      if(recursive)
      {
        Folder[] subFolders = folder.getSubFolders();
        for(int i = 0; i < subFolders.length; i++)
        {
          gatherItemLists(subFolders[i], itemLists, true);
        }
      }
    }

    /**
     * Shared empty array for unknown folders and removed folders. No code shown here writes into
     * it.
     */
    private static int[] EMPTY_IDS = new int[0];

    private int[] getItemIDs(Folder folder)
    {
      Integer folderID = new Integer(folder.getItemID());
      int[] IDs = (int[])m_FolderIDtoItemList.get(folderID);
      if(IDs == null)
      {
        IDs = EMPTY_IDS;
      }
      return IDs;
    }

    private void setItemIDs(Folder folder, int[] IDs)
    {
      Integer folderID = new Integer(folder.getItemID());
      if(IDs != null)
      {
        m_FolderIDtoItemList.put(folderID, IDs);
      }
      else
      {
        m_FolderIDtoItemList.remove(folderID);
      }
    }

    private void setFolderForItem(Integer itemID, Folder folder)
    {
      if(folder != null)
      {
        m_ItemIDtoFolder.put(itemID, folder);
      }
      else
      {
        m_ItemIDtoFolder.remove(itemID);
      }
    }

    private Folder getFolderForItemID(int itemID)
    {
      return getFolderForItemID(new Integer(itemID));
    }

    private Folder getFolderForItemID(Integer itemID)
    {
      return (Folder)m_ItemIDtoFolder.get(itemID);
    }
  }
  /**
   * Server-wide cache of view records. fetch fills records for the views listed in a Repository.
   * MPX view events update the records and are passed, on each event queue, to the
   * ViewEvent_Marshalers registered here. It also keeps per-view tables of workflows and
   * displayable properties.
   */
  final static class View_Cache extends TypedResource_Cache
  {
    View_Cache(Server_CacheManager parent, View.Type type)
    {
      super(parent, type);
    }
    protected Cacheable[] fetch(Object source, int[] IDs)
    {
      Repository repository = (Repository)source;
      TypedResource.TypedResource_Data[] answer = new TypedResource.TypedResource_Data[IDs.length];
      View[] views = new View[IDs.length];
      // The empty case returns before IDs[0] is read.
      if (IDs.length == 0)
      {
    	  return new Cacheable[0];
      }

      // Without release 12.5 features, properties are fetched one view at a time
	  Server server = repository.getView(IDs[0]).getServer();
	  // When the batch command is supported, all views go in one call after the loop; otherwise
	  // properties are fetched one view at a time inside it.
	  boolean isViewGetPropertiesSupported = server.getSupportedFeatures().supportsReleaseTwelveFiveFeatures();

      for(int i = 0; i < answer.length; i++)
      {
        int ID = IDs[i];
        View view = repository.getView(ID);
        views[i] = view;
        // A cached record is reused and filled in place; a missing one starts as an empty record
        // carrying only the ID.
        TypedResource.TypedResource_Data data = (TypedResource.TypedResource_Data)getCached(ID);
        if(data == null)
        {
          data = new TypedResource.TypedResource_Data(view.getServer().getTypes().VIEW.getTypeData());
          data.setID(ID);
        }
        answer[i] = data;

    	if (!isViewGetPropertiesSupported)
    	{
    		Project.View_Cmd_GetProperties.execute(server, new View[] { view }, new TypedResource.TypedResource_Data[] { data });
    	}
      }
	  if (isViewGetPropertiesSupported)
	  {
		  if (IDs.length > 0)
		  {
			  Project.View_Cmd_GetProperties.execute(server, views, answer);
		  }
	  }

      return answer;
    }

    public CacheRef newCacheRef(Object parent, Cacheable obj)
    {
      // The parent handed over by the cache is the project, and each ref is a new View over the
      // data.
      final Project project = (Project)parent;
      Server server = project.getServer();
      final TypedResource.TypedResource_Data data = (TypedResource.TypedResource_Data)obj;
      return new View(server, project, data);
    }
    /**
     * Maps each view ID to its View for the views being fetched. m_bAllProperties tells refresh
     * whether a partly loaded record counts as stale.
     */
    static final class Repository
    {
      private final Hashtable m_views;
      private final boolean m_bAllProperties;

      Repository(Vector views, boolean allProperties)
      {
        Hashtable views2 = new Hashtable();
        for(Object ref1 : views.toArray())
        {
          View view = (View)ref1;
          views2.put(new Integer(view.getID()), view);
        }
        m_views = views2;
        m_bAllProperties = allProperties;
      }
      View getView(int ID)
      {
        View view = (View)m_views.get(new Integer(ID));
        // An ID not handed to the repository is an internal error.
        if(view == null)
        {
          Assert.internalError("View_Cache.Repository.getView(" + ID + ")");
        }
        return view;
      }
      boolean isAllProperties()
      {
        return m_bAllProperties;
      }
    }

    // Per-view tables, keyed by view ID, holding workflows and displayable properties
    private Hashtable m_workflow = new Hashtable();

    /**
     * Looks up by view ID, then by type ID. Displayable properties share the same inner table for
     * a view but are keyed by type name, so both kinds of entry live side by side.
     */
    Workflow getWorkflow(View view, ViewMember.Type extendedItemType)
    {
      if(view == null || extendedItemType == null)
      {
        return null;
      }
      Hashtable views = (Hashtable)m_workflow.get(new Integer(view.getID()));
      if(views == null)
      {
        return null;
      }
      return (Workflow)views.get(new Integer(extendedItemType.getID()));
    }
    void setWorkflow(View view, ViewMember.Type extendedItemType, Workflow workflow)
    {
      if(view == null || extendedItemType == null)
      {
        return;
      }
      Hashtable views = (Hashtable)m_workflow.get(new Integer(view.getID()));
      if(views == null)
      {
        views = new Hashtable();
        m_workflow.put(Variant.toInteger(view.getID()), views);
      }
      views.put(Variant.toInteger(extendedItemType.getID()), workflow);
    }
    void setDisplayableProperties(View view, com.cylavan.Type type, com.cylavan.PropertyCollection properties)
    {
      if(view == null || type == null)
      {
        return;
      }
      // Uses the same per-view table as the workflows, keyed by type name.
      Hashtable types = (Hashtable)m_workflow.get(new Integer(view.getID()));
      if(types == null)
      {
        types = new Hashtable();
        m_workflow.put(Variant.toInteger(view.getID()), types);
      }
      types.put(Variant.toString(type.getName()), properties);
    }
    com.cylavan.PropertyCollection getDisplayableProperties(View view, com.cylavan.Type type)
    {
    	if (view == null)
    			return null;
      Hashtable types = (Hashtable)m_workflow.get(new Integer(view.getID()));
      if(types == null)
      {
        return null;
      }
      return (com.cylavan.PropertyCollection)types.get(type.getName());
    }
    //
    // MPX support
    //
    private boolean m_bMPXEnabled = true;
    private Hashtable m_MPXViewEventMarshalers = new Hashtable();
    /**
     * markViewMPXEnabled can switch MPX off for views even when the base cache has it on.
     */
    public boolean isMPXAvailable()
    {
      return super.isMPXAvailable() && m_bMPXEnabled;
    }
    public void discard(int ID)
    {
      // A cached record is replaced by an empty one carrying only the ID, so isFullyPopulated
      // fails and the next read fetches again. An ID that is not cached is left alone.
      TypedResource.TypedResource_Data oldValue = (TypedResource.TypedResource_Data)getCached(ID);
      if(oldValue != null)
      {
        TypedResource.TypedResource_Data newValue = new TypedResource.TypedResource_Data(getTypeData());
        newValue.setID(ID);
        set(newValue);
      }
    }
    /**
     * Carries one event to one queue, so each marshaler handles it on the queue it belongs to.
     */
    private static final class RunnableEx implements Runnable
    {
      private final MPXEventQueue m_queue;
      private final TypedResource.TypedResource_Data m_data;
      private final MPXEvent.MPXObjectEvent m_event;
      private final View_Cache m_cache;
      private RunnableEx(View_Cache cache, MPXEventQueue queue, TypedResource.TypedResource_Data data, MPXEvent.MPXObjectEvent event)
      {
        m_queue = queue;
        m_data = data;
        m_event = event;
        m_cache = cache;
      }
      public void run()
      {
        m_cache.invokeMPXViewEventMarshalers(m_queue, m_event, m_data);
      }
    }
    synchronized void handleMPXViewEvent(MPXEvent.MPXObjectEvent event)
    {
      // Builds a record from the event's properties. New and Modify store it, and New also marks
      // the ID list modified. Delete empties the cached record and marks the IDs modified. Any
      // other verb marks everything dirty.
      String verb = event.getEventVerb();

      TypedResource.TypedResource_Data data = getData(event);
      if(data != null)
      {
        if(verb.equals("New"))
        {
          OnViewAdded(event, data);
        }
        else if(verb.equals("Modify"))
        {
          OnViewChanged(event, data);
        }
        else if(verb.equals("Delete"))
        {
          OnViewDeleted(event, data);
        }
        else
        {
          setAllDirty();
        }
        // Inject the event in the event queue
        MPXEventQueue[] queues = getEventQueues();
        // The event is posted to every queue, and on each one only the marshalers owning that
        // queue handle it.
        for(int i = 0; i < queues.length; i++)
        {
          MPXEventQueue queue = queues[i];
          queue.postEvent(new RunnableEx(this, queue, data, event));
        }
      }
    }
    public void refresh(Object source, Vector reps)
    {
      Repository repository = (Repository)source;
      Vector vReps = null;
      // Without MPX every view given is refreshed. With MPX only those whose data is dirty, or not
      // fully loaded when all properties are asked for, are refreshed, and nothing happens when
      // none qualify.
      if(!isMPXAvailable())
      {
        vReps = reps;
      }
      else
      {
        vReps = new Vector();
        if(!checkRefresh(reps, repository.isAllProperties(), vReps))
        {
          return;
        }
      }
      internalRefresh(source, vReps);
    }
    public boolean isRefreshIDsRequired(long lastModified)
    {
      return lastModified < getIDsLastModified();
    }
    public void markViewMPXEnabled(boolean state)
    {
      m_bMPXEnabled = state;
    }
    /**
     * With a null output list it only answers whether any view qualifies and stops at the first.
     * Otherwise it collects every qualifying view and reports whether any was found.
     */
    public boolean checkRefresh(Vector reps, boolean bAllProperties, Vector refilteredReps)
    {
      Enumeration iter = (reps).elements();
      while(iter.hasMoreElements())
      {
        View view = (View)iter.nextElement();
        TypedResource.TypedResource_Data data =
          (TypedResource.TypedResource_Data)view.getCachedObject();
        if(data.isDirty() || (bAllProperties && !isFullyPopulated(data)))
        {
          if(refilteredReps == null)
          {
            return true;
          }
          else
          {
            refilteredReps.addElement(view);
          }
        }
      }
      return refilteredReps == null ? false : refilteredReps.size() > 0;
    }
    public boolean isFetchRequired(Cacheable toCheck, Object source)
    {
      if(super.isFetchRequired(toCheck, source))
      {
        return true;
      }
      if(!isFullyPopulated((TypedResource.TypedResource_Data)toCheck))
      {
        return true;
      }
      return false;
    }
    public boolean isFullyPopulated(TypedResource.TypedResource_Data data)
    {
      // Every cacheable property index must hold a value.
      for(int propertyIndex = 0; propertyIndex < getTypeData().getCacheablePropertyCount(); propertyIndex++)
      {
        if(!data.hasValue(propertyIndex))
        {
          return false;
        }
      }
      return true;
    }
    private void OnViewAdded(MPXEvent.MPXObjectEvent event, TypedResource.TypedResource_Data data)
    {
      set(data);
      setIDsModified();
    }
    private void OnViewChanged(MPXEvent.MPXObjectEvent event, TypedResource.TypedResource_Data data)
    {
      set(data);
    }
    private void OnViewDeleted(MPXEvent.MPXObjectEvent event, TypedResource.TypedResource_Data data)
    {
      discard(data.getID());
      setIDsModified();
    }
    private TypedResource.TypedResource_Data getData(MPXEvent.MPXObjectEvent event)
    {
      // Null when the type has no property metadata. Values that cannot be stored are skipped, so
      // the record may be partial.
      if(getTypeData().hasProperties())
      {
        TypedResource.TypedResource_Data data =
          new TypedResource.TypedResource_Data(getTypeData());
        String[] propNames = event.getPropertyNames();
        for(int i = 0; i < propNames.length; i++)
        {
          String pname = propNames[i];
          try
          {
            try
            {
              data.putByName(pname, event.getValue(pname));
            }
            catch(RuntimeException e)
            {
              // Properties that cannot be stored are skipped
            }
          }
          catch(Exception e)
          {
          }
        }
        return data;
      }
      return null;
    }
    private MPXEventQueue[] getEventQueues()
    {
      return ((Server_CacheManager)getParent()).getEventQueues();
    }
    private void invokeMPXViewEventMarshalers(MPXEventQueue queue, MPXEvent.MPXObjectEvent event, TypedResource.TypedResource_Data data)
    {
    	// Marshalers are their own keys; each is called only for the queue it owns.
    	Object[] eventListeners = m_MPXViewEventMarshalers.keySet().toArray();
    	for (int i = 0; i < eventListeners.length; i++)
    	{
              ViewEvent_Marshaler marshaler = (ViewEvent_Marshaler)eventListeners[i];
              if(marshaler != null && marshaler.getEventQueue() == queue)
              {
                marshaler.handleMPXViewEvent(event, data);
              }
    	}
    }
    public void addMPXViewEventMarshaler(ViewEvent_Marshaler marshaler)
    {
      m_MPXViewEventMarshalers.put(marshaler, marshaler);
    }
    public void removeMPXViewEventMarshaler(ViewEvent_Marshaler marshaler)
    {
      m_MPXViewEventMarshalers.remove(marshaler);
    }
	@Override
	public int[] fetchAllIDs(Object source) 
	{
		// Fetching every ID is not supported here and is reported as an internal error.
		Assert.internalError("View_Cache.fetchAllIDs()");
		return new int[0];
	}
  }
  
  // Member variables
  private View_Cache m_cache;

// Holds a nested event marshaler that relays view change events to listeners,
// plus a helper that tests whether a given view is an ancestor of a reference view.


	static final class ViewEvent_Marshaler extends MPXEventMarshalerImpl
		implements TypeListener
	{
		/**
		 * Clears all listeners when the project is deleted.
		 */
		private static final class ProjectAdapterEx extends ProjectAdapter
		{
			final private ViewEvent_Marshaler m_marshaler;
			ProjectAdapterEx(ViewEvent_Marshaler marshaler)
			{
				m_marshaler = marshaler;
			}
			public void projectDeleted(ProjectEvent e)
			{
				m_marshaler.removeAll();
			}
		}
		
		private abstract static class ProjectAdapter implements ProjectListener
		{
			public void projectAdded(ProjectEvent e)
			{
			}
			
			public void projectChanged(ProjectEvent e)
			{
			}
		}
	
		private Project m_project;
		private View_CacheRefCollection m_views;
		private String m_PROJECTID;
		public ViewEvent_Marshaler(Project project)
		{
			super(project.getServer());
			m_project = project;
			// The project's view collection is refreshed when the first listener arrives and
			// before each event that is not a Delete.
			m_views = new View_CacheRefCollection(m_project);
			m_PROJECTID = "ProjectID";		
			m_project.addProjectListener(new ProjectAdapterEx(this));
		}
		public synchronized boolean hasListener(EventListener eHandler)
		{
			Object[] listeners = m_listeners.keySet().toArray();
			for (int i = 0; i < listeners.length; ++ i)
				if (((MyListener)listeners[i]).m_listener == eHandler)
					return true;
					
			return false;
		}
		/**
		 * Entries are keyed by listener and view ID through MyListener.equals, so one listener can
		 * watch several views. The first entry subscribes to the view cache, starts the queue and
		 * loads the project's views.
		 */
		public synchronized void addListener(ViewListener viewHandler, View view)
		{
			MyListener listener = new MyListener(viewHandler, view);
			Server server = getServer();
			if (!m_listeners.containsKey(listener))
			{
				m_listeners.put(listener, listener);
				if (m_listeners.size() == 1 && server != null)
				{
					m_cacheManager.getViewCache(server).addMPXViewEventMarshaler(this);
					getEventQueue().start();
					m_views.refreshViews();
				}
			}
		}
		public synchronized void removeListener(ViewListener viewHandler, View view)
		{
			if (m_listeners.size() == 0) {
				return;
			}

			// A null view matches entries registered for all views, which have ID -1.
			int viewID = (view != null) ? view.getID() : (-1);
			Object[] listeners = m_listeners.keySet().toArray();
			for (int i = 0; i < listeners.length; ++i) {
				MyListener myListener = (MyListener) listeners[i];
				if (myListener.m_listener == viewHandler && myListener.m_ID == viewID) {
					m_listeners.remove(myListener);
					break;
				}
			}
			Server server = getServer();
			if ((m_listeners.size() == 0) && (server != null)){
				getEventQueue().stop();
				m_cacheManager.getViewCache(server).removeMPXViewEventMarshaler(this);
			}
		}
		private void removeAll(){
			m_listeners.clear();
			removeListener(null, null);
		}
		public void typeChanged(TypeEvent e) {
		}
		public void typeAdded(final TypeEvent e) {
		}  
		/**
		 * Events from other projects, and events for views nobody listens to, are ignored.
		 */
		synchronized void handleMPXViewEvent(MPXEvent.MPXObjectEvent objectEvent, 
				TypedResource.TypedResource_Data data)
		{
		   if (m_listeners.size() > 0 && getServer() != null 
                && m_project != null && m_project.getServer().isConnected())
			{
                int projectID = -1;
                // ProjectID stays -1 when the event lacks it or the value is not an Integer, and
                // the event is then dropped unless the project's own ID is -1.
                Object obj = objectEvent.getValue(m_PROJECTID);
                if (obj != null && obj instanceof Integer)
				{    
                    projectID = ((Integer)obj).intValue();
                }
				if (projectID != m_project.getID())
					return;

				int viewID = objectEvent.getObjectID();
				// Check if listeners exist for this view
                boolean foundListener = false;
				Object[] listeners = m_listeners.keySet().toArray();
				for (int i = 0; i < listeners.length; i++)
				{
					if (((MyListener)listeners[i]).isListener(viewID))
					{
					   foundListener = true;
					   break;
					}
				}
				if (!foundListener)
				{   
					return;
				}
				String eventType = objectEvent.getEventVerb();
				// Except on Delete, the project's view list is refreshed first so a new view can
				// be found.
				if (!eventType.equals("Delete"))
				{
					// Synchronize the m_views collection
					m_views.refreshViews();    
				} 
                View view = findView(m_views, viewID);
					
                if (view != null && view.isAccessible())  
				{
					// The view in the event is built from the event data and marked deleted for
					// Delete. Listeners get it, not the cached view.
					View eventView = new View(m_project.getServer(), m_project, data);
					if (eventType.equals("Delete"))
						eventView.markDeleted(true, false);

					ViewEvent evt = new NetMonitor.CommandProcessorPasswordEventEx().nwVwE(eventView);
					// See which listeners care about this view
					listeners = m_listeners.keySet().toArray();
					for (int i = 0; i < listeners.length; i++)
					{
						MyListener listener = (MyListener)listeners[i];
						if (listener.isListener(viewID))
						{
							ViewListener handler = listener.m_listener;
							if (eventType.equals("New"))
								handler.viewAdded(evt);
							else if (eventType.equals("Modify"))
								handler.viewChanged(evt);
							else if (eventType.equals("Delete"))
								handler.viewDeleted(evt);
						}
					}
				}
			}
		}
         
		private final static class MyListener
		{
			MyListener(ViewListener listener, View view)
			{
				m_listener = listener;
				if (view != null)
					m_ID = view.getID();
			}
			public ViewListener m_listener = null;
			public int m_ID = -1;    
			/**
			 * -1 means the listener watches every view.
			 */
			public boolean isListener(int viewID)
			{
				return (m_ID == -1 || m_ID == viewID);
			}
			public boolean equals(Object object)
			{
				if (object instanceof MyListener)
				{
					MyListener listener = (MyListener) object;
					return (listener.m_ID == m_ID) && (listener.m_listener == m_listener);
				}
				return false;
			}
			public int hashCode()
			{
				// A view ID of 4 and a listener hash of 10 give 158.
				return m_ID * 37 + m_listener.hashCode();
			}
		}
        /**
         * Linear search of the project's cached views by ID.
         */
        private View findView(View_CacheRefCollection views, int viewID)
        {
            // See if we know about this already.
            Object[] cachedViews = views.getRefs().toArray();
            for (int i = 0; i < cachedViews.length; ++i)
            {
                View cachedView = (View)cachedViews[i];
                if (cachedView.getID() == viewID)
                    return cachedView;
            }
            return null;
        }
     }

	/**
	 * Releases the manager kept for one configuration of this view.
	 */
	protected void discardViewConfigCacheManager( View_CacheManager cacheManager, ViewConfiguration viewConfig ){
		cacheManager.discardViewConfigCacheManager( viewConfig );
	}
	/**
	 * True only for a reference view that has viewID among its ancestors. For a reference view
	 * with parent 5 and grandparent 2, isReferentView(2) is true and isReferentView(9) is false.
	 */
	boolean isReferentView(int viewID) 
	{
		if (!isReference())
			return false;

		View p = getParentView();
		while (p != null)
		{
			if (p.getID() == viewID)
				return true;
			p = p.getParentView();
		}
		return false;
	}
}
