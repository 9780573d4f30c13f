package com.cylavan;
import com.cylavan.events.FolderUpdateEvent;
import com.cylavan.events.FolderUpdateListener;
import com.cylavan.events.ItemUpdateEvent;
import com.cylavan.events.WebCacheLabelListener;
import com.cylavan.events.WebCacheViewMemberListener;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import java.util.Vector;

/**
 * Represents a CylaVan project view.  Each project has its own hierarchy of views.
 * @see CheckinManager
 * @see CheckoutManager
 * @see Label
 * @see Folder
 * @see Item
 */
public class View extends LiveObject implements ISecurable, ISecurableContainer
{
	/**
	 * Folder listener that, on folder removal, reports each loaded item of the removed folder as
	 * removed to that item type's notifier in the owning view. The other folder events are left as
	 * no-ops by FolderUpdateAdapter.
	 */
	private static final class FolderUpdateAdapterEx extends FolderUpdateAdapter
	{
		FolderUpdateAdapterEx(View v)
		{
			m_view = v;
		}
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
				// Types the folder has not populated are skipped, so getItems is only called where
				// the folder already holds items to report.
				if (!folder.isPopulated((Item.Type)t))
				{
					continue;
				}
				final ItemEventNotifier n = m_view.getItemNotifier(t, false);
				// Types with no notifier in this view get no removal events.
				if (n == null)
				{
					continue;
				}
				final Object[] items = folder.getItems((Item.Type)t).toArray();
				for (int j = 0; j < items.length; ++j)
				{
					final Item item = (Item)items[j];
					// A removal event carries no replacement item, hence the null second argument.
					final ItemUpdateEvent e = new ItemUpdateEvent(item, null);
					n.itemRemoved(e);
				}
			}
		}

		private final View m_view;
	}

	/**
	 * BRANCH_ALL and BRANCH_NONE occupy separate bits above the low 16 bits, clear of the SCOPE
	 * bits.
	 */
	final static int BRANCH_ALL = 0x00010000;
	final static int BRANCH_NONE = 0x00020000;
	/**
	 * SCOPE_SELF | SCOPE_ALLPROPERTIES gives SCOPE_DEFAULT = 0x3.
	 */
	final static int SCOPE_SELF = 0x1;
	final static int SCOPE_ALLPROPERTIES = 0x2;
	/**
	 * The default scope value: self and all properties.
	 */
	final static int SCOPE_DEFAULT = SCOPE_SELF | SCOPE_ALLPROPERTIES;
	final static int READ_ONLY = 0x10000000;
	/**
	 * Class IDs of the types shared into this view at creation. WebCacheView.update() fills it
	 * only for a new view with queued shares; otherwise it is left as it was.
	 */
	int[] m_typesSharedOnCreate;

	LiveObject.WebCacheLiveObject getProxy(final ArtifactCacheManager.Context c)
	{
		return new WebCacheView(c, this);
	}

	public static class WebCacheView extends LiveObject.WebCacheLiveObject implements ArtifactCacheManager.Securable, ArtifactCacheManager.SecurableContainer
	{
		private TypeCollection m_types;

		protected WebCacheView(ArtifactCacheManager.Context c, View v)
		{
			super(c, v);
		}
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
			if(p == null || root == null)
				Assert.nullArgument("prnt == null || root == null");
			final View pm = (View)p.m_liveObject;
			// The new view is built from the parent's live view and the parent's root folder path,
			// with the given root folder and configuration.
			final View nv
				= new View(pm, true, false, name, desc, (Folder)root.m_liveObject, pm.getRootFolder().getPath(), cfg, true);
			final WebCacheView v = new WebCacheView(c, nv);
			v.m_isWritable = true;
			// Folders are always queued for sharing, so update() on a view built here includes at
			// least the Folder type's class ID.
			final com.cylavan.Type t = c.getServer().findType("Folder");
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
			// Shares only matter when creating a view. Once the view exists, the call does nothing
			// and queues nothing.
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
			return new CheckoutManager.WebCacheCheckoutManager(m_cntxt, cm);
		}
		/**
		 * Applies any changes made to this view back to the CylaVan server.
		 */
		public void update()
		{
			// The shared types are converted to class IDs before super.update(), so they are in
			// place when the new view is written. For an existing view the list is ignored.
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
			super.update();
			// Copied after super.update(), so the context carries the view's ID as it stands after
			// the write, including for a view just created.
			m_cntxt.viewID = ((View)m_liveObject).getID();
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
			// Works on a copy so this view's own context keeps its viewID. The project proxy gets
			// viewID -1.
			final ArtifactCacheManager.Context c = m_cntxt.copy();
			c.viewID = -1;
			return new Project.WebCacheProject(c, ((View)m_liveObject).getProject());
		}
		/**
		 * Returns the set of labels associated with this view.
		 * @return An array of label objects.
		 */
		public Label.WebCacheLabel[] getLabels()
		{
			final Label[] ll = getView().getLabels();
			final Label.WebCacheLabel[] hh = new Label.WebCacheLabel[ll.length];
			for (int i = 0; i < ll.length; ++i)
			{
				hh[i] = new Label.WebCacheLabel(m_cntxt, ll[i]);
			}
			return hh;
		}
		/**
		 * Returns the set of active labels of this view.
		 * @see #getLabels ()
		 */
		public Label.WebCacheLabel[] getActiveLabels()
		{
			final Label[] ll = getView().getActiveLabels();
			final Label.WebCacheLabel[] hh = new Label.WebCacheLabel[ll.length];
			for (int i = 0; i < ll.length; ++i)
			{
				hh[i] = new Label.WebCacheLabel(m_cntxt, ll[i]);
			}
			return hh;
		}
		/**
		 * Locates and returns the label with the given ID, or null if there is none.
		 */
		public Label.WebCacheLabel findLabel(final int i)
		{
			final Label l = getView().findLabel(i);
			if (l == null)
			{
				return null;
			}
			return new Label.WebCacheLabel(m_cntxt, l);
		}
		/**
		 * Returns all the views which derive from this view.
		 */
		public WebCacheView[] getDerivedViews()
		{
			// Each derived view is resolved by ID through a project proxy rather than wrapped
			// directly.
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
			// Returns null when there is no cache, the view is not cached, or the cache has no
			// root for it.
			final ArtifactCache c = m_cntxt.getArtifactCache();
			if (c == null)
			{
				return null;
			}
			if(!c.isCached(this))
			{
				return null;
			}
			final Folder f = c.getRootFolder(m_cntxt.getUserEx(), (View)m_liveObject);
			if (f == null)
			{
				return null;
			}
			return new Folder.WebCacheFolder(m_cntxt, f);
		}
		public void setRights(final ACE.WebCacheACE[] aa)
		{
			JobRunner.assign(m_cntxt.getUserEx(), m_cntxt.getArtifactCacheManager(), (View)m_liveObject, aa);
		}
		public ACE.WebCacheACE[] getRights()
		{
			return JobRunner.queryRights(m_cntxt.getUserEx(), m_cntxt.getArtifactCacheManager(), (View)m_liveObject);
		}
		public void setRights(final com.cylavan.Type.WebCacheType t, final ACE.WebCacheACE[] aa)
		{
			JobRunner.assign(m_cntxt.getUserEx(), m_cntxt.getArtifactCacheManager(), (View)m_liveObject, aa, t.m_type);
		}
		public ACE.WebCacheACE[] getRights(final com.cylavan.Type.WebCacheType t)
		{
			return JobRunner.queryRights(m_cntxt.getUserEx(), m_cntxt.getArtifactCacheManager(), (View)m_liveObject, t.m_type);
		}
		/**
		 * Searches in this view for the given view member with the specified ID.
		 */
		public ViewMember.WebCacheViewMember findViewMember(final ViewMember.Type.WebCacheViewMemberType t, final int id)
		{
			// Returns null for a null type, no cache, an uncached type, or an unknown ID.
			if (t == null)
			{
				return null;
			}
			final ArtifactCache c = m_cntxt.getArtifactCache();
			if (c == null)
			{
				return null;
			}
			if(!c.isCached(this, t))
			{
				return null;
			}
			final String s = t.getName();
			final ViewMember vm = c.findViewMember(m_cntxt.getUserEx(), m_liveObject.getID(), s, id);
			return (vm == null)? null : (ViewMember.WebCacheViewMember)vm.getProxy(m_cntxt);
		}
		/**
		 * Returns all the view members of the specified type belonging to this view.
		 * <p><b>Note:</b>Folders are a special case.  If the system detects the specified type is for folders, the method will
		 * also include the root folder.
		 */
		public ViewMember.WebCacheViewMember[] getViewMembers(final ViewMember.Type.WebCacheViewMemberType t, final Filter.WebCacheFilter f)
		{
			// Returns an empty array, never null, when the type is null, there is no root folder,
			// there is no cache, or the type is not cached here.
			final Folder.WebCacheFolder root = getRootFolder();
			if ((t == null) || (root == null))
			{
				return new ViewMember.WebCacheViewMember[0];
			}
			final ArtifactCache c = m_cntxt.getArtifactCache();
			if (c == null)
			{
				return new ViewMember.WebCacheViewMember[0];
			}
			if(!c.isCached(this, t))
			{
				return new ViewMember.WebCacheViewMember[0];
			}
			if (t instanceof Item.Type.WebCacheItemType)
			{
				// For folders the root is prepended. For example, three matching subfolders yield
				// four entries, with the root first.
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
					return (Folder.WebCacheFolder[])v.toArray(new Folder.WebCacheFolder[sz]);
				}
				return root.getItems((Item.Type.WebCacheItemType)t, f, true);
			}
			final ViewMember[] vv = c.getViewMembers(m_cntxt.getUserEx(), getView(), (ViewMember.Type)t.m_type);
			final ViewMember.WebCacheViewMember[] hh = (ViewMember.WebCacheViewMember[])TypeCollection.toArray(t, vv.length);
			for (int i = 0; i < vv.length; ++i)
			{
				hh[i] = (ViewMember.WebCacheViewMember)vv[i].getProxy(m_cntxt);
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
			return new CheckinManager.WebCacheCheckinManager(m_cntxt, cm);
		}
		/**
		 * Modifies the type of the given view.
		 */
		public void setViewType(final ViewType vt)
		{
			// The proxy is made writable before the live view is changed.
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
			final ArtifactCache c = m_cntxt.getArtifactCache();
			final TypeCollection tc = c.getTypes(m_cntxt.getUserEx(), (View)m_liveObject);
			final com.cylavan.Type[] tt = (com.cylavan.Type[])tc.toArray(new com.cylavan.Type[tc.size()]);
			final ViewMember.Type.WebCacheViewMemberType[] t1 = new ViewMember.Type.WebCacheViewMemberType[tt.length];
			for (int i = 0; i < tt.length; ++i)
			{
				t1[i] = (ViewMember.Type.WebCacheViewMemberType)tt[i].getProxy(m_cntxt);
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
			// A null listener or type is ignored without error.
			if ((t == null) || (wl == null))
			{
				return;
			}
			final ArtifactCache c = m_cntxt.getArtifactCache();
			c.addViewMemberListener(t.m_type, getView(), wl);
		}
		/**
		 * This method permits a listener to be notified of changes to the labels of this view.
		 * @see LabelListener
		 */
		public void addLabelListener(final WebCacheLabelListener ll)
		{
			// A null listener is ignored without error.
			if (ll == null)
			{
				return;
			}
			final ArtifactCache c = m_cntxt.getArtifactCache();
			c.addLabelListener(getView(), ll);
		}
		public void setDefaultPath(final String defaultPath)
		{
			// The proxy is made writable before the live view is changed.
			makeWritable();
			((View)m_liveObject).setDefaultPath(defaultPath);
		}
		public String getDefaultPath()
		{
			return ((View)m_liveObject).getDefaultPath();
		}
	}
	/**
	 * Single-bit flags (0x1, 0x2, 0x4, 0x8) that can be combined, e.g. ROOT | BRANCH = 0x6.
	 */
	final static int REFERENCE = 0x00000001;
	final static int ROOT = 0x00000002;
	final static int BRANCH = 0x00000004;
	final static int NON_DERIVED = 0x00000008;
	private final static String EMPTY = "";
	/**
	 * Has the same value as REFERENCE, so the two cannot share one flag word without becoming
	 * indistinguishable.
	 */
	private final static int BRANCH_ON_SHARE = 0x00000001;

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
	 * Fixed set of view types with IDs 0 to 3. Equality and hash code depend only on the ID.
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
		public static final ViewType UNKNOWN = new ViewType(0);
		public static final ViewType MAIN = new ViewType(1);
		public static final ViewType SANDBOX = new ViewType(2);
		public static final ViewType RELEASE = new ViewType(3);
		public static final ViewType[] ALL = {UNKNOWN, MAIN, SANDBOX, RELEASE};
		/**
		 * Accepts only values whose parent property is View.Type.TypeProperty; anything else,
		 * including null, gives null.
		 */
		public static ViewType fromValue(final EnumeratedValue v)
		{
			if (v != null && v.getParentProperty() instanceof View.Type.TypeProperty)
			{
				for (int i = 0; i < ALL.length; ++i)
				{
					// A known ID on the same server returns the shared constant, with copyInto
					// applied to that constant itself rather than to a fresh instance.
					if (ALL[i].getID() == v.getCode() && sameServer(ALL[i], v))
					{
						v.copyInto(ALL[i]);
						return ALL[i];
					}
				}
			}
			// Reached only when no constant matched, so an unknown code or another server yields a
			// new instance carrying v's code.
			if (v != null && v.getParentProperty() instanceof View.Type.TypeProperty)
			{
				final ViewType vt = new ViewType(v.getCode());
				v.copyInto(vt);
				return vt;
			}
			return null;
		}
		/**
		 * Only IDs 0 to 3 resolve, e.g. fromID(2) returns SANDBOX. Any other ID gives null.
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
		 * A ViewType created by fromValue for code 2 equals SANDBOX, and hashCode returns the ID,
		 * so the two agree.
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

}
