package com.cylavan;
import com.cylavan.events.ViewMemberUpdateEvent;
import com.cylavan.events.ViewMemberUpdateListener;
import com.cylavan.exceptions.LockingException;
import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.DotNotation;
import com.cylavan.util.MD5;
import com.cylavan.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.EventListener;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * <p>ViewMember is an abstract class that is the base class for all the main objects that can be placed into a view.
 * <P>
 * Call {@link #getView()} to find the {@link View} of which this object is
 * a member.
 *
 * @see View
 */
public abstract class ViewMember extends VersionedObject implements LockableObject, ISecurable
{
	private static final String EMPTY_STRING=""; //$NON-NLS-1$
	/** Command that fetches the share references of an item. */
    private abstract static class ItemRefsCommand extends com.cylavan.CommandMacro
	{
        public ItemRefsCommand(ViewMember vm)
		{
			m_theItem=vm;			
		}

        public abstract Share[] getReferences();

        ViewMember m_theItem;
        private final CommandRoute m_route =
				  new CommandRoute(
				        Integer.MIN_VALUE,
				        0,
				        10062,
				        "PROJ_CMD_GET_ITEM_REFERENCES"
				    );
        CommandRoute getCommandRoute()
		{
			return m_route;
		}
	}
    private final static class ItemRefsCommandEx extends ItemRefsCommand
	{
		private com.cylavan.Type m_type;
        private ItemRefsCommandEx(ViewMember vm, Server server)
		{
			super(vm);
			// The SHARE type is resolved once here and used for every Share built in pop.
			m_type=server.getTypes().SHARE;
		}
		public boolean isRetrySupported()
		{
			return true;
		}
        public Share[] getReferences()
		{
			return m_refs;
		}
        public void push(Command cmd) throws IOException
		{
			// The request is the view member ID, object ID and revision number, in that order. pop
			// expects the reply for exactly this item, so reordering these writes breaks the
			// exchange.
			cmd.writeInt(m_theItem.getCommandVMID());
			cmd.writeInt(m_theItem.getObjectID());
			cmd.writeInt(m_theItem.getRevisionNumber());
		}
        public void pop(Command cmd) throws IOException
		{
			// Reply layout: a share count, then for each share a property count followed by that
			// many (property ID, Variant) pairs. A count of zero yields an empty array, not null.
			int cnt=cmd.readInt();
			m_refs=new Share[cnt];
			for(int t=0;t<cnt;t++)
			{
				Share ref=new Share(m_type);
				int propertyCount=cmd.readInt();
				for(int j=0;j<propertyCount;j++)
				{
					int pid=cmd.readInt();
					Variant v=Variant.read(cmd);
					ref.setByPropertyID(pid,v.getData());
				}				
				m_refs[t]=ref;
			}
		}
		Share[] m_refs;
	}
	private final static class CacheServiceEx implements CacheService
	{
		private final ViewMember m_vm;

		private CacheServiceEx(ViewMember vm)
		{
			m_vm=vm;
		}

		public void populate()
		{
			populate(new com.cylavan.PropertyCollection());
		}

		public void populate(com.cylavan.PropertyCollection properties)
		{
			// A null collection is forwarded as a null array. An empty collection becomes an empty
			// array.
			m_vm.populate(properties==null ? null : (Property[])properties.toArray(new Property[0]));
		}

		/**
		 * Always reports populated, whatever the member holds.
		 */
		public boolean isPopulated()
		{
			return true;
		}

		public boolean isPopulated(com.cylavan.PropertyCollection properties)
		{
			return m_vm.isPopulated(properties==null ? null : (Property[])properties.toArray(new Property[0]));
		}

		public boolean isRefreshRequired(com.cylavan.PropertyCollection properties)
		{
			return m_vm.isRefreshRequired(properties==null ? null : (Property[])properties.toArray(new Property[0]));
		}

		public void refresh(com.cylavan.PropertyCollection properties)
		{
			m_vm.refresh(properties==null ? null : (Property[])properties.toArray(new Property[0]));
		}

		public boolean isDiscarded()
		{
			return m_vm.isDiscarded();
		}

		public void discard()
		{
			m_vm.discard();
		}

		public boolean areElementsPopulated()
		{
			return true;
		}

		public boolean isRefreshRequired()
		{
			return isRefreshRequired(new com.cylavan.PropertyCollection());
		}

		public void refresh()
		{
			refresh(new com.cylavan.PropertyCollection());
		}
	}
	protected Folder m_parentFolder;
	/**Indicates that this object is disembodied.
	 **/
	protected boolean m_disembodied=false;
	protected View m_view;
	
    public static final class LockType extends EnumeratedValue
	{
        private static final long serialVersionUID = -4390002769579089696L;

		private String m_name;
		private int m_id;

        public static final LockType UNLOCKED = new LockType(Res.getString("LOCK_TYPE_UNLOCKED"), 0);
        public static final LockType EXCLUSIVE = new LockType("LOCK_TYPE_EXCLUSIVE", 1);
        public static final LockType NON_EXCLUSIVE = new LockType("LOCK_TYPE_NON_EXCLUSIVE", 2);
        public static final LockType UNCHANGED = new LockType("LOCK_TYPE_UNCHANGED", 3);

        private LockType(String name,int id)
		{
			m_name=name;
			m_id=id;
		}

		public String getName() {
			return m_name;
		}

		public int getID() {
			return m_id;
		}

        public static final LockType[] ALL = {
                UNLOCKED, EXCLUSIVE, NON_EXCLUSIVE, UNCHANGED
				};
		
        public static LockType fromID( int id )
		{
			// Returns null for any ID outside 0 to 3.
			for( int t=0; t<ALL.length; t++)
			{
				if( ALL[t].getID()==id)
					return ALL[t];
			}
			return null;
		}

        /**
         * Unlike fromID, an unknown code is an internal error rather than a quiet null.
         */
        static LockType get( EnumeratedValue ev )
		{
			switch( ev.getCode() )
			{
			case 0:
				return UNLOCKED;
			case 1:
				return EXCLUSIVE;
			case 2:
				return NON_EXCLUSIVE;
			case 3:
				return UNCHANGED;
			default:
				Assert.internalError("LockType::get");
				return null;
			}
		}

        public static LockType fromValue(EnumeratedValue ev)
		{
			// The shared constant is reused only when it comes from the same server. ev's state is
			// copied into that constant, so the constant reflects the last value read for it.
			if (ev!=null && ev.getParentProperty() instanceof ViewMember.Type.MyLockProperty) {
				for (int t = 0; t < ALL.length; t++) {
					if (ALL[t].getID() == ev.getCode() && sameServer(ALL[t], ev)) {
						ev.copyInto(ALL[t]);
						return ALL[t];
					}
				}
			}
			// Otherwise a fresh instance keeps the raw code. Any code other than 0, 1 or 2 gets
			// the unchanged name. Because equals compares IDs, the fresh instance still equals the
			// constant with that code.
			if (ev!=null && ev.getParentProperty() instanceof ViewMember.Type.MyLockProperty) {
				String name = EMPTY_STRING;

				if (ev.getCode() == 0) {
					name = Res.getString("LOCK_TYPE_UNLOCKED");
				} else if (ev.getCode() == 1) {
					name = Res.getString("LOCK_TYPE_EXCLUSIVE");
				} else if (ev.getCode() == 2) {
					name = Res.getString("LOCK_TYPE_NON_EXCLUSIVE");
				} else {
					name = Res.getString("LOCK_TYPE_UNCHANGED");
				}

				LockType res = new LockType(name, ev.getCode());
				ev.copyInto(res);
				return res;
			}
			return null;
		}
		
		/**
		 * Equality and hashing use only the ID, so resolved instances and the static constants can
		 * be mixed in sets and maps.
		 */
		public boolean equals(Object o)
		{
			if(this==o)
			{
				return true;
			}
			if(o instanceof LockType)
			{
				return this.m_id==((LockType)o).m_id;
			}
			return false;
		}

		public int hashCode()
		{
			return this.m_id;
		}
	}
	
	public static final class ShareState extends EnumeratedValue
	{
        private static final long serialVersionUID = -6873950768873083774L;
		private final int m_id;

		private ShareState( int id )
		{
		    m_id = id;
		}
		public int getID() 
		{
			return m_id;
		}
		public int getCode()
		{
			return this.getID();
		}
		
        /**
         * Share state IDs start at 1, so fromID(0) returns null.
         */
        public static final ShareState NOT_SHARED = new ShareState(1);
        public static final ShareState ROOT_SHARE = new ShareState(2);
        public static final ShareState DERIVED_SHARE = new ShareState(3);

        public static final ShareState[] ALL = {
                NOT_SHARED, ROOT_SHARE, DERIVED_SHARE
				};
		
        public static ShareState fromValue(EnumeratedValue ev)
		{
			if (ev!=null && ev.getParentProperty() instanceof ViewMember.Type.ShareStateProperty) {
				for (int t = 0; t < ALL.length; t++) {
					if (ALL[t].getID() == ev.getCode() && sameServer(ALL[t], ev)) {
						ev.copyInto(ALL[t]);
						return ALL[t];
					}
				}
			}
			// A code the constants don't cover is kept as a new instance rather than dropped.
			if (ev!=null && ev.getParentProperty() instanceof ViewMember.Type.ShareStateProperty) {
				ShareState res = new ShareState(ev.getCode());
				ev.copyInto(res);
				return res;
			}
			return null;
		}
		
		public static ShareState fromID( int id )
		{
			for( int t=0; t<ALL.length; t++)
			{
				if( ALL[t].getID() == id)
					return ALL[t];
			}
			return null;
		}
		
		public boolean equals(Object o)
		{
			if(this==o)
			{
				return true;
			}
			if(o instanceof ShareState)
			{
				return this.m_id==((ShareState)o).m_id;
			}
			return false;
		}

		public int hashCode()
		{
			return this.m_id;
		}
	}
	
	public static final class MyLock extends EnumeratedValue
	{
        private static final long serialVersionUID = -3673534658751272402L;
		private final int m_id;
		
		private MyLock( int id)
		{
		    m_id=id;
		}
		
		public int getID() {
			return m_id;
		}

		public int getCode() {
			return this.getID();
		}
		
        public static final MyLock NOT_LOCKED_BY_ME = new MyLock(0);
        public static final MyLock EXCLUSIVELY_LOCKED_BY_ME = new MyLock(1);
        public static final MyLock NON_EXCLUSIVELY_LOCKED_BY_ME = new MyLock(2); 

        public static final MyLock[] ALL = {
                NOT_LOCKED_BY_ME, EXCLUSIVELY_LOCKED_BY_ME, NON_EXCLUSIVELY_LOCKED_BY_ME
				};

        /**
         * Codes outside 0 to 2 raise an internal error.
         */
        static MyLock get( EnumeratedValue ev )
		{
			switch( ev.getCode() )
			{
            case 0:
                return NOT_LOCKED_BY_ME;
            case 1:
                return EXCLUSIVELY_LOCKED_BY_ME;
            case 2:
                return NON_EXCLUSIVELY_LOCKED_BY_ME;
                default:
                    Assert.internalError("MyLock::get");
                    return null;
			}
		}
		
		public static MyLock fromID(int id)
		{
			for( int t=0; t<ALL.length; t++)
			{
				if( ALL[t].getID() == id)
					return ALL[t];
			}
			return null;
		}		
		public static MyLock fromValue(EnumeratedValue ev)
		{
			if (ev!=null && ev.getParentProperty() instanceof ViewMember.Type.MyLockProperty) {
				for (int t = 0; t < ALL.length; t++) {
					if (ALL[t].getID() == ev.getCode() && sameServer(ALL[t], ev)) {
						ev.copyInto(ALL[t]);
						return ALL[t];
					}
				}
			}
			if (ev!=null && ev.getParentProperty() instanceof ViewMember.Type.MyLockProperty) {
				MyLock res = new MyLock(ev.getCode());
				ev.copyInto(res);
				return res;
			}
			return null;
		}

		public boolean equals(Object o)
		{
			if(this==o)
			{
				return true;
			}
			if(o instanceof MyLock)
			{
				return this.m_id==((MyLock)o).m_id;
			}
			return false;
		}

		public int hashCode()
		{
			return this.m_id;
		}		
	}
	
	private int m_VMID;
	private boolean m_markForDelete;
    private Content[] m_content;

	LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
		return new WebCacheViewMember(context,this);
	}

    public static class WebCacheViewMember extends VersionedObject.WebCacheVersionedObject implements ArtifactCacheManager.Securable
	{
		WebCacheViewMember(ArtifactCacheManager.Context context,ViewMember viewMember)
		{
			super(context,viewMember);
		}
        public View.WebCacheView getView() {
            View view = ((ViewMember)m_liveObject).getView();
            return new View.WebCacheView(m_context, view);
		}
		
		public void lock(LockType lockType, boolean lockSubitems)
		{
            ArtifactCacheManager cm = getManager();
            JobRunner.lock(m_context.getUserEx(),cm,new ViewMemberCollection((ViewMember) m_liveObject),lockType,lockSubitems);
		}
		
		public void lock()
		{
            // The default lock is exclusive and includes subitems.
            lock(LockType.EXCLUSIVE, true);
		}
		
        public User.WebCacheUser getLocker() {
            User locker = ((ViewMember) m_liveObject).getLocker();
            // A null locker stays null instead of being wrapped.
            return locker == null ? null : (User.WebCacheUser) locker.getProxy(m_context);
		}
		
		public String getComment()
		{
			return ((ViewMember) m_liveObject).getComment();
		}

		public void unlock()
		{
            // Unlocking uses the same path, with UNLOCKED and no subitems.
            lock(LockType.UNLOCKED, false);
		}
		public void setRights(ACE.WebCacheACE[] rights)
		{
            JobRunner.assign(m_context.getUserEx(),m_context.getArtifactCacheManager(), (ViewMember) m_liveObject, rights);
		}

		public ACE.WebCacheACE[] getRights()
		{
            return JobRunner.queryRights(m_context.getUserEx(),m_context.getArtifactCacheManager(), (ViewMember) m_liveObject);
		}
		
        public WebCacheViewMember[] getHistory() {
            ViewMember[] history = (ViewMember[]) JobRunner.queryHistory(m_context.getUserEx(), m_context.getArtifactCacheManager(), new ViewMemberCollection((ViewMember) m_liveObject))
                    .getHistory((ViewMember) m_liveObject).toArray(new ViewMember[0]);
            ViewMember.Type.WebCacheViewMemberType type = (ViewMember.Type.WebCacheViewMemberType) m_liveObject.getType().getProxy(m_context);
            // TypeCollection supplies an array of the proxy type's runtime class, sized to the
            // history, and the loop fills it in the same order.
            WebCacheViewMember[] result = TypeCollection.toArray(type, history.length);
			
			for(int i=0;i<result.length;i++)
					result[i]=(WebCacheViewMember)history[i].getProxy(m_context);				
			return result;
		}

		public Share.WebCacheShare[] getShareTree()
		{
            Share[] shareTree = JobRunner.queryShareTree(m_context.getUserEx(),m_context.getArtifactCacheManager(), (ViewMember) m_liveObject);
            Share.WebCacheShare[] result = new Share.WebCacheShare[shareTree.length];

            for (int i = 0; i < shareTree.length; i++)
                result[i] = new Share.WebCacheShare(m_context, shareTree[i]);

			return result;
		}
		
		/**
		 * A history revision takes the snapshot time of the member as it is currently found in its
		 * view, and this happens before the save. After the save the proxy wraps the object the
		 * save returned, and it is read-only again.
		 */
		public void updateRevisionComent(String comment)
		{
			if(isFromHistory()) {
				View.WebCacheView view = getView();
				ViewMember.Type.WebCacheViewMemberType itemType = (ViewMember.Type.WebCacheViewMemberType) getType();
				WebCacheViewMember viewMember = view.findViewMember(itemType, getID());
				((ViewMember) m_liveObject).setSnapshotTime( ((ViewMember) viewMember.m_liveObject).getSnapshotTime() );
			}
            makeWritable();
            ArtifactCacheManager cm = getManager();

            m_liveObject = JobRunner.save(m_context.getUserEx(),cm,(ViewMember) m_liveObject, comment);
			m_isWritable = false;
		}

        public Content.WebCacheContent[] getAttachments() {
            // The cached attachment array is preferred. Only when it is null are attachments
            // fetched from the member.
            Content[] xrefs = ((ViewMember)m_liveObject).m_content;
            if (xrefs == null)
                xrefs = ((ViewMember)m_liveObject).getAttachments();
            Content.WebCacheContent[] result = new Content.WebCacheContent[xrefs.length];
            for (int i = 0; i < xrefs.length; i++)
                result[i] = new Content.WebCacheContent(m_context, xrefs[i]);
            return result;
		}
		
        public void setAttachments(Content.WebCacheContent[] xrefs) {
            // A null array leaves attachments unchanged. An empty array replaces them with none.
            if (xrefs == null) return;
            makeWritable();
            Content[] nativeArray = new Content[xrefs.length];
            for (int i = 0; i < nativeArray.length; i++)
                nativeArray[i] = xrefs[i].getContent();
            ((ViewMember)m_liveObject).transactAttachments(nativeArray);
		}		

        public Trace.WebCacheTrace[] getTraces() {
            Trace[] traces = m_context.getArtifactCache().getTraces(m_context.getUserEx(),(ViewMember) m_liveObject);
            Trace.WebCacheTrace[] result = new Trace.WebCacheTrace[traces.length];
            for (int i = 0; i < traces.length; i++)
                result[i] = new Trace.WebCacheTrace(m_context, traces[i]);
			return result;
		}

		/**
		 * The members of the given type at the far ends of this member's traces that the user may
		 * read: traces from this member (Direction.FROM), to it (TO), or either way (ANY or null).
		 * They come in the order of the filter's groupings, in an array of the type's proxy class.
		 */
		WebCacheViewMember[] getTracedResources(ViewMember.Type.WebCacheViewMemberType type, TraceFinder.Direction direction, Filter.WebCacheFilter filter)
		{
			ViewMember vm = (ViewMember)m_liveObject;
			Trace[] traces = m_context.getArtifactCache().getTraces(m_context.getUserEx(), vm);
			Vector ends = new Vector();
			for (int i = 0; i < traces.length; i++)
			{
				// A trace from this member leads to its target, one to it leads to its source.
				boolean from = traces[i].getSource() != null && traces[i].getSource().getVMID() == vm.getVMID();
				if (direction == (from ? TraceFinder.Direction.TO : TraceFinder.Direction.FROM))
					continue;
				LinkValue link = from ? traces[i].getTarget() : traces[i].getSource();
				if (link == null || !link.isInternalLink() || link.getClassID() != type.m_type.getClassID())
					continue;
				ViewMember end = m_context.getArtifactCache().findViewMember(m_context.getUserEx(), link.getViewID(), link.getType().getName(), link.getVMID());
				if (end != null && !end.isDeleted())
					ends.add(end);
			}
			ends = ViewMemberListManager.sort(ends, filter == null ? null : filter.m_filter);
			WebCacheViewMember[] result = TypeCollection.toArray(type, ends.size());
			for (int i = 0; i < result.length; i++)
				result[i] = (WebCacheViewMember)((ViewMember)ends.get(i)).getProxy(m_context);
			return result;
		}

        public String getDisplayValue(Property.WebCacheProperty property) {
            // A null property gives an empty string.
            if (property == null) return EMPTY_STRING;
            return ((ViewMember)m_liveObject).getDisplayValue(property.m_property);
		}

		public boolean isDeleted()
		{
			return ((ViewMember)m_liveObject).isDeleted();
		}

        public boolean isFloating() {
            ViewMember viewMember = (ViewMember)m_liveObject;
            // A ConfigurationTime of VALUE_NOT_SET means the member floats with the view tip.
            DateTime configurationTime = viewMember.getDateTimeValue(viewMember.getType().getProperties().find("ConfigurationTime"));
            return DateTimeProperty.VALUE_NOT_SET.equals(configurationTime);
		}

        public boolean isPinned() {
            return !isFloating();
		}
		
		public void pinTo(DateTime configurationTime)
		{
			// A null time means float to the tip. If the member is already floating, nothing is
			// done.
			if(configurationTime==null && this.isFloating()) return;

            ViewMember viewMember = (ViewMember) m_liveObject;
            // Pinning to the time the member already has is a no-op. For a null request on a
            // pinned member this comparison is false, so the member is floated.
            if (viewMember.getDateTimeValue(viewMember.getType().getProperties().find("ConfigurationTime")).equals(configurationTime))
                return;
            ViewConfiguration config = (configurationTime == null ? ViewConfiguration.createTip() : ViewConfiguration.createFrom(configurationTime));
            ViewMemberBehavior behavior = new ViewMemberBehavior(config);
            // The proxy now wraps the object that pinning returned.
            m_liveObject = JobRunner.pinTo(m_context.getUserEx(),m_context.getArtifactCacheManager(), (ViewMember) m_liveObject, behavior);
		}

		public void unpin()
		{
			this.pinTo(null);
		}
		
		public boolean isUnread()
		{
            // "Unread" here means the current user's ID is in ReadStatusUserList.
            User.WebCacheUser[] users = (User.WebCacheUser[]) super.getValue("ReadStatusUserList");
            for (int i = 0; i < users.length; i++) {
                if (users[i].getID() == m_context.userID) {
                    return true;
                }
            }
            return false;
		}

		public void modifyReadStatus(boolean state)
		{
			String tn = getType().getName();
			// Read status cannot be changed for folders or files.
			if("Folder".equals(tn) || "File".equals(tn))
									throw new IllegalStateException(tn);
			// The job runs only when the current state differs from the requested one. For
			// example, passing true when the member is unread marks it read, and passing true when
			// it is already read does nothing.
			if(isUnread()==state)
			{
                JobRunner.markAsRead(m_context.getUserEx(), m_context.getArtifactCacheManager(), (ViewMember) m_liveObject, state);
			}
		}
		
	}


	public
	static	class		Type
				extends		VersionedObject.Type
	{
		public static final String NAME = "ViewMember";
		protected
		Type( final Server server, final com.cylavan.Type.MetaData md )
		{
			super( server, md );
		}

		/**
		 * Wraps this type for the web artifact cache, so its properties are created through the
		 * factory methods below.
		 */
		com.cylavan.Type.WebCacheType getProxy( final ArtifactCacheManager.Context context )
		{
			return new WebCacheViewMemberType( context, this );
		}

		public static class 		WebCacheViewMemberType
		extends com.cylavan.Type.WebCacheType
		{
			/**
			 * Every factory method binds the new web cache property to this type and the cache
			 * context under the given name.
			 */
			WebCacheViewMemberType( final ArtifactCacheManager.Context context,
						final ViewMember.Type 	    type )
			{
				super( context, type );
			}

			public BooleanProperty.WebCacheBooleanProperty newBooleanProperty( final String name )
			{
				return BooleanProperty.WebCacheBooleanProperty.create( m_context, this, name );
			}

			public ContentProperty.WebCacheContentProperty newContentProperty( final String name )
			{
				return ContentProperty.WebCacheContentProperty.create( m_context, this, name );
			}

			public DateProperty.WebCacheDateProperty newDateProperty( final String name )
			{
				return DateProperty.WebCacheDateProperty.create( m_context, this, name );
			}

			public DateTimeProperty.WebCacheDateTimeProperty newDateTimeProperty( final String name )
			{
				return DateTimeProperty.WebCacheDateTimeProperty.create( m_context, this, name );
			}

			public DoubleProperty.WebCacheDoubleProperty newDoubleProperty( final String name )
			{
				return DoubleProperty.WebCacheDoubleProperty.create( m_context, this, name );
			}

			public EnumeratedProperty.WebCacheEnumeratedProperty newEnumeratedProperty( final String name )
			{
				return EnumeratedProperty.WebCacheEnumeratedProperty.create( m_context, this, name );
			}

			public IntegerProperty.WebCacheIntegerProperty newIntegerProperty( final String name )
			{
				return IntegerProperty.WebCacheIntegerProperty.create( m_context, this, name );
			}

			public LongIntegerProperty.WebCacheLongIntegerProperty newLongIntegerProperty( final String name )
			{
				return LongIntegerProperty.WebCacheLongIntegerProperty.create( m_context, this, name );
			}

			public MapProperty.WebCacheMapProperty newMapProperty( final String name )
			{
				return MapProperty.WebCacheMapProperty.create( m_context, this, name );
			}

			public ObjectArrayProperty.WebCacheObjectArrayProperty newUserArrayProperty( final String name )
			{
				return ObjectArrayProperty.WebCacheObjectArrayProperty.createUserArrayProperty( m_context, this, name );
			}

			public ObjectArrayProperty.WebCacheObjectArrayProperty newGroupArrayProperty( final String name )
			{
				return ObjectArrayProperty.WebCacheObjectArrayProperty.createGroupArrayProperty( m_context, this, name );
			}

			public ObjectProperty.WebCacheObjectProperty newUserProperty( final String name )
			{
				return ObjectProperty.WebCacheObjectProperty.createUserProperty( m_context, this, name );
			}

			public ObjectProperty.WebCacheObjectProperty newGroupProperty( final String name )
			{
				return ObjectProperty.WebCacheObjectProperty.createGroupProperty( m_context, this, name );
			}

			public TextProperty.WebCacheTextProperty newTextProperty( final String name )
			{
				return TextProperty.WebCacheTextProperty.create( m_context, this, name );
			}

			public TimeSpanProperty.WebCacheTimeSpanProperty newTimeSpanProperty( final String name )
			{
				return TimeSpanProperty.WebCacheTimeSpanProperty.create( m_context, this, name );
			}

		}

		public
		static	final class ShareStateProperty
				extends		EnumeratedProperty
		{
			public static final String NAME = "ShareState";
			protected ShareStateProperty( final ViewMember.Type type, final Property.MetaData pmd )
			{
				super( type, pmd );
			}

			protected
			EnumeratedValue createInstance( final int id )
			{
				return ShareState.fromID( id );
			}

			public
			EnumeratedValue fromValue( final ShareState e )
			{
				// Null maps to null. Otherwise the value is looked up by the enum's ID among this
				// property's values.
				return e == null ? null : findValue( e.getID() );
			}

			protected
			EnumeratedValue[] toEnumeratedValues( Object list )
			{
				// A ShareState argument is converted to its EnumeratedValue before the base
				// conversion. Other inputs pass through unchanged.
				if( list instanceof ShareState ) {
					list = fromValue( (ShareState)list );
				}
				return super.toEnumeratedValues( list );
			}
		}

		public
		static	final class CommentProperty
				extends		TextProperty
		{
			public static final String NAME = "Comment";
			protected CommentProperty( final ViewMember.Type type, final Property.MetaData pmd )
			{
				super( type, pmd );
			}
		}

		public
		static	final class NonExclusiveLockersProperty
				extends		TextProperty
		{
			public static final String NAME = "NonExclusiveLockers";
			protected NonExclusiveLockersProperty( final ViewMember.Type type, final Property.MetaData pmd )
			{
				super( type, pmd );
			}
		}

		public
		static	final class ExclusiveLockerProperty
				extends		ObjectProperty
		{
			public static final String NAME = "ExclusiveLocker";
			protected ExclusiveLockerProperty( final ViewMember.Type type, final Property.MetaData pmd )
			{
				super( type, pmd );
			}
		}

		public
		static	final class ConfigurationTimeProperty
				extends DateTimeProperty
		{
			public static final String  NAME = "ConfigurationTime";
			protected ConfigurationTimeProperty( final ViewMember.Type type, final Property.MetaData pmd )
			{
				super( type, pmd );
			}
		}

		public
		static final class IsReadOnlyProperty
				extends BooleanProperty
		{
			public static final String NAME = "ReadOnly";
			protected IsReadOnlyProperty( final ViewMember.Type type, final Property.MetaData pmd )
			{
				super( type, BooleanProperty.fixup( pmd ) );
			}
		}

		public static final class MyLockProperty
		extends			EnumeratedProperty
		{
			private static final String CLIENTPROP_USER_LOCK_STATE_name = "MyLock";
			private static final int CLIENTPROP_USER_LOCK_STATE_id = 3207170;
			static final String CLIENTPROP_MY_LOCK_method = "getMyLockType";
			public static final String NAME = CLIENTPROP_USER_LOCK_STATE_name;

			protected MyLockProperty( final ViewMember.Type type )
			{
				// Client-side enumerated property with a fixed ID and default 0. Its values 0, 1
				// and 2 must stay aligned with the IDs that MyLock.fromID accepts.
				super(
					type,
					CLIENTPROP_USER_LOCK_STATE_id,
					0,
					CLIENTPROP_USER_LOCK_STATE_name,
					NameUtils.getTranslations( "GENERIC_MY_LOCK" ),
					2,
					-1,
					new Variant( 0 ),
					new EnumeratedValue[] {
										  new EnumeratedValue( 0,
															   NameUtils.getTranslations( "MY_LOCK_NOT_LOCKED_BY_ME" ) ),
										  new EnumeratedValue( 1,
															   NameUtils.getTranslations( "MY_LOCK_EXCLUSIVELY_LOCKED_BY_ME" ) ),
										  new EnumeratedValue( 2,
															   NameUtils.getTranslations( "MY_LOCK_NON_EXCLUSIVELY_LOCKED_BY_ME" ) )
					}
				);

				// MyLock is derived from the exclusive locker and the non-exclusive lockers, so
				// those two are registered as its dependents.
				setDependentProperties( new Property[] {
					type.getProperties().find( ExclusiveLockerProperty.NAME ),
					type.getProperties().find( NonExclusiveLockersProperty.NAME )
				});

				setMethod( CLIENTPROP_MY_LOCK_method );
			}

			//---------------------------------------------------------------------------

			protected
			EnumeratedValue createInstance( final int id )
			{
				return MyLock.fromID( id );
			}

			public
			EnumeratedValue fromValue( final MyLock e )
			{
				return e == null ? null : findValue( e.getID() );
			}

			protected
			EnumeratedValue[] toEnumeratedValues( Object list )
			{
				// A MyLock argument is converted to its EnumeratedValue before the base
				// conversion. Other inputs pass through unchanged.
				if( list instanceof MyLock ) {
					list = fromValue( (MyLock)list );
				}
				return super.toEnumeratedValues( list );
			}

			// from getMyLockType method of item/view member
			protected
			Object calculate( final TypedResource e )
			{
				// A ViewMember yields the ID of its lock state as an Integer. Any other resource
				// yields the first default value, or null when there are no defaults.
				if( e instanceof ViewMember )
				{
					return new Integer( ((ViewMember)e).getMyLockType().getID() );
				}
				// Fallback for resources that are not view members.
				final EnumeratedValue default_value[] = super.getDefaultValues();
				return default_value.length > 0 ? default_value[ 0 ] : null;
			}

		}

		//-------------------------------------------------------------------------

		public static final
		class	ViewMemberIDProperty
			extends IntegerProperty
		{
			public static final String NAME = "ViewMemberID";
			private static final int ID = 3207174;

			//---------------------------------------------------------------------------
			ViewMemberIDProperty( final ViewMember.Type t )
			{
				super(
					t,
					ID,
					0,
					NAME,
					NameUtils.getTranslations( "VMID" ),
					1,
					-1,
					new Variant( 0 )
				);
			}

			//---------------------------------------------------------------------------

			public
			boolean isStored()
			{
				return true;
			}

			public
			boolean isCalculated()
			{
				return true;
			}

			public
			boolean isHeader()
			{
				return false;
			}

			public
			boolean isSysDefined()
			{
				return true;
			}

			public
			boolean isUserDefined()
			{
				return false;
			}

			public		boolean
			isClientCalculated()
			{
				return true;
			}

			public		boolean
			isServerCalculated()
			{
				return false;
			}

			public		boolean
			isGenericCalculated()
			{
				return false;
			}

			public
			boolean isPrimaryDescriptor()
			{
				return false;
			}

			public
			boolean isDescriptor()
			{
				return false;
			}

			public
			boolean isUserModifiable()
			{
				return false;
			}

			public
			boolean isAdvanced()
			{
				return false;
			}

			public
			boolean isDisabled()
			{
				return false;
			}

			public
			boolean isEnabled()
			{
				return true;
			}

			public
			boolean isViewSpecific()
			{
				return false;
			}

			public
			boolean
			isRevisionIndependent()
			{
				return false;
			}

			public
			boolean isItemProperty()
			{
				return false;
			}

			protected
			Object calculate( final TypedResource e )
			{
				// The resource must be a ViewMember; any other TypedResource fails the cast.
				return toValue( new Integer( ((ViewMember)e).getVMID() ) );
			}
		}

		public
		static final class ResponsibilityProperty
		extends ObjectProperty
		{
			 public final static String NAME = "Responsibility";
			 ResponsibilityProperty( final ViewMember.Type t,
									final Property.MetaData md )
			 {
				 super( t, md );
			 }
		}

		public
		static final class IsBranchOnChangeProperty
			extends BooleanProperty
		{
			public static final String NAME = "BranchOnChange";
			protected IsBranchOnChangeProperty( final ViewMember.Type type, final Property.MetaData pmd )
			{
				super( type, BooleanProperty.fixup( pmd ) );
			}
		}

		public static final
		class	ParentBranchRevisionProperty
			extends IntegerProperty
		{
			public static final String NAME = "ParentRevision";

			//---------------------------------------------------------------------------
			protected ParentBranchRevisionProperty( final ViewMember.Type t,
			                                        final Property.MetaData pmd )
			{
				super( t, pmd );
			}

		}

		public static final
		class	ParentObjectIDProperty
			extends IntegerProperty
		{
			public static final String NAME = "ParentObjectID";

			//---------------------------------------------------------------------------
			ParentObjectIDProperty( final ViewMember.Type t,
			                        final Property.MetaData pmd )
			{
				super( t, pmd );
			}
		}

		public static final
		class	RootObjectIDProperty
			extends IntegerProperty
		{
			public static final String NAME = "RootObjectID";

			//---------------------------------------------------------------------------
			protected RootObjectIDProperty( final ViewMember.Type t,
			                                final Property.MetaData pmd )
			{
				super( t, pmd );
			}
		}

		public static final
		class	ParentBranchLengthProperty
			extends IntegerProperty
		{
			public static final String NAME = "PathRevision";

			//---------------------------------------------------------------------------
			ParentBranchLengthProperty ( final ViewMember.Type t,
			                          final Property.MetaData pmd )
			{
				super( t, pmd );
			}
		}

		public
		static final class DotNotationProperty
			extends TextProperty
		{
			public static final String NAME = "DotNotation";

			protected DotNotationProperty( final ViewMember.Type type, final Property.MetaData pmd )
			{
				super( type, pmd );
			}
		}

		/**
		 * Property of a view member's external ID.
		 */
		public final static class ExternalIDProperty extends TextProperty
		{
			public final static String NAME = "ExternalID";

			ExternalIDProperty( final com.cylavan.Type type, final Property.MetaData data )
			{
				super( type, data );
			}
		}

		/**
		 * Property of a view member's external URL.
		 */
		public final static class ExternalURLProperty extends TextProperty
		{
			public final static String NAME = "ExternalURL";

			ExternalURLProperty( final com.cylavan.Type type, final Property.MetaData data )
			{
				super( type, data );
			}
		}

		public static final
		class	AttachmentCountProperty
		extends			IntegerProperty
		{
			public static final String NAME = "AttachmentCount";

			protected AttachmentCountProperty( final ViewMember.Type t,
											   final Property.MetaData pmd )
			{
				super( t, pmd );
			}
		}

		public static final
		class	AttachmentIDsProperty
			extends			ObjectArrayProperty
		{
			public static final String NAME = "AttachmentIDs";

			protected AttachmentIDsProperty( final ViewMember.Type t,
											 final Property.MetaData pmd )
			{
				super( t, pmd );
			}
		}

		public static final
		class	AttachmentNamesProperty
		extends			TextProperty
		{
			public static final String NAME = "AttachmentNames";

			protected AttachmentNamesProperty( final ViewMember.Type t,
											   final Property.MetaData pmd )
			{
				super( t, pmd );
			}
		}

		public static final
		class	ItemDeletedTimeProperty
		extends			DateTimeProperty
		{
			public static final String NAME = "ItemDeletedTime";
			ItemDeletedTimeProperty ( final ViewMember.Type t,
			                          final Property.MetaData pmd )
			{
				super( t, pmd );
			}
		}

		public static final
		class	ItemDeletedByProperty
		extends			ObjectProperty
		{
			public static final String NAME = "ItemDeletedUserID";
			ItemDeletedByProperty ( final ViewMember.Type t,
			                        final Property.MetaData pmd )
			{
				super( t, pmd );
			}
		}

		public static final
		class	UnreadByUsersProperty
		extends			ObjectArrayProperty
		{
			public static final String NAME = "ReadStatusUserList";

			protected UnreadByUsersProperty( final ViewMember.Type t,
											   final Property.MetaData pmd )
			{
				super( t, pmd );
			}
		}

		public static final
		class	FlaggedByUsersProperty
		extends			ObjectArrayProperty
		{
			public static final String NAME = "FlagUserList";

			protected FlaggedByUsersProperty( final ViewMember.Type t,
										 	  final Property.MetaData pmd )
			{
				super( t, pmd );
			}
		}

		//-------------------------------------------------------------------------

		public static final
		class	IsUnreadProperty
			extends BooleanProperty
		{
			private static final int CLIENTPROP_READ_STATUS_id = 3207171;
			private static final String CLIENTPROP_READ_STATUS_method = "isUnread";
			public static final String NAME = "ReadStatus";

			IsUnreadProperty( final com.cylavan.Type t )
			{
				// Two-valued property, 0 for read and 1 for unread, computed by the isUnread
				// method.
				super(
					t,
					CLIENTPROP_READ_STATUS_id,
					0,
					NAME,
					NameUtils.getTranslations( "CHANGEREQUEST_READ_STATUS" ),
					12,
					-1,
					new Variant( 0 ),
					new EnumeratedValue[] {
						new EnumeratedValue( 0, NameUtils.getTranslations("READ_STATUS_READ") ),
						new EnumeratedValue( 1, NameUtils.getTranslations("READ_STATUS_UNREAD") ),
					}
				);
				setMethod( CLIENTPROP_READ_STATUS_method );

				// Read status is derived from the unread-by-users list, which is its only
				// dependent.
				setDependentProperties( new Property[] {
					t.getProperties().find( ViewMember.Type.UnreadByUsersProperty.NAME )
				});
			}
		}

		//-------------------------------------------------------------------------

		public static final
		class	IsBookmarkedProperty
			extends BooleanProperty
		{
			private static final int CLIENTPROP_FLAG_id = 3207172;
			private static final String CLIENTPROP_FLAG_method = "isBookmarked";
			public static final String NAME = "Bookmark";

			IsBookmarkedProperty( final com.cylavan.Type t )
			{
				// Two-valued property, 0 for no flag and 1 for flagged, computed by the
				// isBookmarked method.
				super(
					t,
					CLIENTPROP_FLAG_id,
					0,
					NAME,
					NameUtils.getTranslations( "GENERIC_FLAG" ),
					12,
					-1,
					new Variant( 0 ),
					new EnumeratedValue[] {
						new EnumeratedValue( 0, NameUtils.getTranslations("FLAG_NO") ),
						new EnumeratedValue( 1, NameUtils.getTranslations("FLAG_YES") ),
					}
				);
				setMethod( CLIENTPROP_FLAG_method );

				// Bookmark state is derived from the flagged-by-users list, which is its only
				// dependent.
				setDependentProperties( new Property[] {
					t.getProperties().find( ViewMember.Type.FlaggedByUsersProperty.NAME )
				});
			}

		}

		//-------------------------------------------------------------------------

		protected
		com.cylavan.PropertyCollection newPropertyCollection( final Property[] properties )
		{
			// Each ViewMember type builds this subclass, so every view member type carries the
			// MY_LOCK and VIEWMEMBER_ID properties.
			return new PropertyCollection( this, properties );
		}

		public
		static
		class	PropertyCollection
					extends		com.cylavan.PropertyCollection
		{
			public final MyLockProperty MY_LOCK;
			public final ViewMemberIDProperty VIEWMEMBER_ID;

			protected PropertyCollection( final ViewMember.Type t, final Property[] properties )
			{
				super( t, properties );

				// The collection is unlocked only while the client-calculated properties are
				// added. The finally block relocks it even if a property constructor throws.
				setReadOnly( false );

				try {
					// These fields are final and assigned inside the try, so a constructor
					// exception aborts construction before the collection is used.
					VIEWMEMBER_ID = new ViewMemberIDProperty( t );
					add( VIEWMEMBER_ID, false );

					MY_LOCK = new MyLockProperty( t );
					add( MY_LOCK, false );

					// Only types that carry the ReadStatusUserList property get the ReadStatus
					// property, and likewise FlagUserList for Bookmark. Other types expose
					// neither.
					if( find( UnreadByUsersProperty.NAME ) != null )
						add( new IsUnreadProperty( t ), false );

					if( find( FlaggedByUsersProperty.NAME ) != null )
						add( new IsBookmarkedProperty( t ), false );
				}
				finally {
					setReadOnly( true );
				}
			}
		}

		com.cylavan.Type.MetaData refreshPropertyMaps( final com.cylavan.Type.MetaData ptm, final com.cylavan.Type.MetaData metaData )
		{
			final com.cylavan.Type.MetaData ret = super.refreshPropertyMaps( ptm, metaData );

			{
				// Any of the three attachment properties may be absent. Each one present lists the
				// other two as its dependents, so the links are symmetric.
				Property attachmentCount = getProperties().find( AttachmentCountProperty.NAME );
				Property attachmentIDs = getProperties().find( AttachmentIDsProperty.NAME );
				Property attachmentNames = getProperties().find( AttachmentNamesProperty.NAME );

				if( attachmentCount != null ) {
					com.cylavan.PropertyCollection dependent = new com.cylavan.PropertyCollection();

					dependent.add( attachmentIDs );
					dependent.add( attachmentNames );

					attachmentCount.setDependentProperties(
						(Property[])dependent.toArray( new Property[ 0 ] )
					);
				}

				if( attachmentIDs != null ) {
					com.cylavan.PropertyCollection dependent = new com.cylavan.PropertyCollection();

					dependent.add( attachmentCount );
					dependent.add( attachmentNames );

					attachmentIDs.setDependentProperties(
						(Property[])dependent.toArray( new Property[ 0 ] )
					);
				}

				if( attachmentNames != null ) {
					com.cylavan.PropertyCollection dependent = new com.cylavan.PropertyCollection();

					dependent.add( attachmentCount );
					dependent.add( attachmentIDs );

					attachmentNames.setDependentProperties(
						(Property[])dependent.toArray( new Property[ 0 ] )
					);
				}
			}

			return ret;
		}

		Workflow getWorkflow()
		{
			return super.getWorkflow();
		}

		ViewMember newViewMember( final View view )
		{
			// The server picks the member's class for this type.
			return getServer().newViewMember( this, view );
		}

		ViewMemberCollection newViewMemberCollection( final View view )
		{
			return new ViewMemberCollection( view, this );
		}

		Item createItemEx( final Folder f )
		{
			// A new item of this type in the folder; the server picks its class.
			final Item item = getServer().newItem( this, f.getView() );
			item.setParentFolder( f );
			return item;
		}

		BitSet getBitsForNames( final ViewMember_Cache cache )
		{
			// The bits of all the properties of this type.
			return cache.getBitsForPropertyNames( this, getProperties().getPropertyNames() );
		}

		Item[] swapInPlace( final Folder parent, final Item[] items )
		{
			// Each item is replaced by an instance of the component class registered for the value
			// of its identifying property; items of unregistered types stay as they are. A given
			// parent becomes the items' parent folder.
			final Property prop = getIdentifyingProperty();
			for( int i = 0; i < items.length; i++ )
			{
				items[ i ] = Server.createInstance( prop, items[ i ] );
				if( parent != null )
					items[ i ].setParentFolder( parent );
			}
			return items;
		}

		Item swapInPlace( final Folder parent, final Item item )
		{
			return swapInPlace( parent, new Item[] { item } )[ 0 ];
		}

		Property getIdentifyingProperty()
		{
			// The property registered for this type name, whose value names the component class.
			final String name = Server.lookUpRegisteredProperty( getName() );
			return name == null ? null : getProperties().find( name );
		}
	}

	//---------------------------------------------------------------------------

	protected ViewMember( final String typename, final Server srv, final View view )
	{
		// With a null server the type is null. Otherwise the name must resolve to a ViewMember
		// type, or the cast fails.
		this( srv != null ? (ViewMember.Type)srv.getTypes().typeForName( typename ) : null, srv, view );
	}

	protected ViewMember( final com.cylavan.Type type, final View view )
	{
		// The view must be non-null, because the server is taken from its project.
		this( type, view.getProject().getServer(), view );
	}

	protected ViewMember( final com.cylavan.Type type )
	{
		super( type );
	}

	protected ViewMember( final com.cylavan.Type t, final TypedResource.TypedResource_Data data )
	{
		super( t, data );
	}

	protected ViewMember( final com.cylavan.Type type, final Server srv, final View view )
	{
		super( type );
		// New members receive a fresh ID from getNextID and are validated and attached to the view
		// by initialize.
		initialize( type, view, srv, getNextID() );
	}

	//---------------------------------------------------------------------------

	protected
	Object invoke( final String method )
		throws IOException
	{
		// These method names match the strings passed to setMethod by the client-calculated
		// properties. Renaming either side breaks the dispatch to isUnread, isBookmarked or
		// getMyLockType. Unknown names go to the superclass.
		if( Type.IsUnreadProperty.CLIENTPROP_READ_STATUS_method.equals( method ) )
			return new Boolean( isUnread() );

		if( Type.IsBookmarkedProperty.CLIENTPROP_FLAG_method.equals( method ) )
			return new Boolean( isBookmarked() );

		if( Type.MyLockProperty.CLIENTPROP_MY_LOCK_method.equals( method ) )
			return getMyLockType();

		return super.invoke( method );
	}

	//---------------------------------------------------------------------------

	void initialize( final com.cylavan.Type type, final View view, final Server srv, int vmid )
	{
		// With a server, the type name must be known to its type list, otherwise thrwTNFE is
		// called. With a null server the check is skipped.
		if(	srv != null &&
			srv.getTypes().find( type.getName() ) == null
		  )
			new ProtocolException.CommandExceptionEx().thrwTNFE( type.getName(), srv );

		setVMID( vmid );
		setView( view );
		// markClean runs after setVMID and setView, so a freshly initialized member starts with no
		// pending changes.
		markClean();
	}

	public
	ViewMember copy()
	{
		// Options 0 means the source is populated before copying.
		return copyViewMember( 0 );
	}

	ViewMember copyViewMember( final int copyOptions )
	{
		final Server srv = getProject().getServer();
		// The copy is created by the server for the same type and view as the source, then filled
		// by copyInto.
		final ViewMember vm = srv.newViewMember( getType(), getView() );
		copyInto( vm, copyOptions );
		return vm;
	}

	void copyInto( final ViewMember dest, final int copyOptions )
	{
		// without option bit 1 the source is populated before copying
		if( (copyOptions & 1 ) == 0 )
		{
			try {
				populate();
			}
			catch( final ServerException e ) {
				if( getServer().isInTransaction() )
					throw e;
			}
		}

		super.copyInto( dest );

		// These fields are private to ViewMember and are copied here, after the superclass has
		// copied its own state.
		dest.m_VMID = m_VMID;
		dest.m_bIsNew = m_bIsNew;
		dest.m_disembodied = m_disembodied;
		// The dirty bits are cloned, so later edits on either object never mark the other dirty.
		// The content array is assigned by reference, so both objects share one array.
		dest.m_dirtyProperties = (BitSet)m_dirtyProperties.clone();
		dest.m_bIsFromHistory = m_bIsFromHistory;
		dest.m_markForDelete = m_markForDelete;
		dest.m_content = m_content;
	}

	//---------------------------------------------------------------------------

	public
	boolean equals( final Object o )
	{
		if( this == o )
			return true;

		boolean equals = false;

		if( o instanceof ViewMember )
		{
			// Equality requires the same ID and a positive compare result. Objects of other
			// classes are never equal.
			equals =
				getID() == ((ViewMember)o).getID()
				&& compare( this, (ViewMember) o );
		}

		return equals;
	}

	//---------------------------------------------------------------------------

	private static final class BranchableObjectImpl
	{
		private final	ViewMember m_impl;

		public BranchableObjectImpl(ViewMember m_impl)
		{
			this.m_impl = m_impl;
		}

		public int getRootObjectID()
		{
			return getRootObjectID( m_impl );
		}

		static int getRootObjectID( final ViewMember item )
		{
			return item.getIntegerValue( item.getType().getProperties().find( "RootObjectID" ) );
		}

		public int getViewVersion()
		{
			return getViewVersion( m_impl );
		}

		static int getViewVersion( final ViewMember item )
		{
			// The view version is 1 plus the parent revision, plus the revision number only when
			// the type defines RevisionNumber. For example, parent revision 3 and revision number
			// 2 give 6. Without RevisionNumber the same item gives 4.
			return 1 + item.getParentRevision() + ( item.getType().getProperties().find( "RevisionNumber" ) != null ? item.getRevisionNumber() : 0 );
		}

		public int getParentRevision()
		{
			return getParentRevision( m_impl );
		}

		static int getParentRevision( final ViewMember item )
		{
			// This reads the default value of the PathRevision property (the
			// ParentBranchLengthProperty name) and casts it to Integer. A missing value yields 0.
			final Object defaultObj = item.getDefaultValue( item.getType().getProperties().find( "PathRevision" ) );

			if( defaultObj != null )
			{
				return ((Integer)defaultObj).intValue();
			}

			return 0;
		}

	}

	
	private boolean compare(ViewMember one, ViewMember two) {
		Type t1 = (Type)one.getType();
		Type t2 = (Type)two.getType();
		
		// Members match only when both have a type with the same ID and both servers report an
		// equal repository ID. Anything missing gives false.
		if (t1 == null || t2 == null)
			return false;
		
		if (t1.getID() != t2.getID())
			return false;
		
		Server s1 = t1.getServer();
		Server s2 = t2.getServer();
		
		if (s1 == null || s2 == null)
			return false;
		
		if (!s1.hasRepositoryID() || !s2.hasRepositoryID())
			return false;
		
		return s1.getRepositoryID().equals(s2.getRepositoryID());
		
	}
	
	/**
	 * The hash is the VMID, which setVMID can change. A member whose VMID changes while it sits in
	 * a hash-based collection will not be found there again.
	 */
	public int hashCode()
	{
		return m_VMID;
	}
	
    public boolean isEqualTo(ViewMember vm) {
        if (this == vm)
            return true;
        
        // Both members need a view here, since their view IDs are read. Pending attachments are
        // compared by array identity, so equal but distinct arrays count as different.
        if ( (vm == null) 
                || (vm.m_VMID != m_VMID)
                || (vm.m_view.getID() != m_view.getID())
                || (vm.m_bIsNew != m_bIsNew)
                || (vm.m_disembodied != m_disembodied)
                || (vm.m_markForDelete != m_markForDelete)
                || (vm.m_content != m_content)
                || (vm.m_bIsFromHistory != m_bIsFromHistory))
            return false;

        // Both members are added to one collection and its cache is populated before the
        // superclass comparison runs.
        ViewMemberCollection testThis = new ViewMemberCollection();
        testThis.add(this, false);
        
        testThis.add(vm, false);
       
        CacheService cs = testThis.getCache();
        cs.populate();
        
        return super.isEqualTo(vm);
    }
	
	/*-------------------------------------------------------------------
	 * METHODS
	 *-------------------------------------------------------------------
	 */
	
	/**
	 * Returns the value used to reference this object in cache.
	 * @return the value used to track this object
	 */
	int getRefID()
	{
		return getVMID();
	}
	
	/**This method retrieves the cached item held by this view member Object.
	 * @return The cached item.
	 **/
	Cacheable getCachedObject ()
	{
		Cacheable c = super.getCachedObject();
		if (c == null)
		{
			// The data is created on first use and keyed by the current VMID, so the member must
			// have a type by then.
			c = new ViewMember_Data(getVMID(), getType().getTypeData());
			setCachedObject(c);
		}
		return c;
	}
	
	/**This method stores a cached item.
	 * @param cache The new cached item.
	 **/
	void setCachedObject (Cacheable cache)
	{
		super.setCachedObject (cache);
	}
	
	void setNewData (TypedResource.TypedResource_Data newData)
	{
		m_newData = newData;
	}
	
	/**
	 * Resets the dirty properties in this ViewMember.
	 */
	public void markClean()
	{
		setNewData(null);
		
		com.cylavan.Type t = getType();
		// The dirty set is sized to the type's cacheable properties. Without a type, the old set
		// is kept.
		if (t != null)
			m_dirtyProperties = new BitSet(t.getCacheablePropertyCount());	
	}
	
	/**This method is called to mark an Item as deleted.  This means that the object has
	 * already been marked as deleted on the server, so there is no reason to do this again.
	 * Instead, this simply sets a flag in the ViewMember_Data structure marking it as deleted.
	 *@param toDelete If true, then the object should be marked for deletion.
	 *@param forceClear If true together with toDelete, the cached deletion time and user are discarded.
	 **/
	void markDeleted(boolean toDelete, boolean forceClear)
	{
		// The superclass getter is used so that no cached data is created here. A member with no
		// cached data is left unchanged.
		ViewMember_Data c = (ViewMember_Data)super.getCachedObject();
		
		if (c == null)
			return;
		
		ViewMember_Data d = c;
	
		//If we are already marked properly, then there is no need to change anything.
		if ((c.isDeleted() != null) && (c.isDeleted().booleanValue() != toDelete))
		{
			//work on a copy of the cached data
			d = (ViewMember_Data) c.copy();
			setCachedObject(d);
			c.setDirty(true);
		}
		
		// forceClear has no effect unless toDelete is also true.
		if ((forceClear) && (toDelete))
		{
			discardCachedValue(getType().indexForName("ItemDeletedTime"));
			discardCachedValue(getType().indexForName("ItemDeletedUserID"));
			discardCachedValue(getType().indexForName("DeletedTime"));
			discardCachedValue(getType().indexForName("DeletedUserID"));
		}
		
		d.setDeleted(toDelete);
	}
	
	/**Call this method to obtain the view where this item resides.
	 *@return The view.
	 **/
	public View getView()
	{
		return m_view;
	}
	
	Project getProject()
	{
		return m_view == null ? null: m_view.getProject();
	}
	
	/**Call this method to set the view for this item.
	 *@param view The view object.
	 **/
	void setView(View view)
	{
		m_view = view;
	}
	
	/**View member ID.  This ID is a short term internal object identifier.  If unique
	 * identifier is needed, use the object ID.
	 *@return The view member ID.
	 **/
	public int getVMID()
	{
		return m_VMID;
	}
	
	/**View member ID to be used for command operation.
	 *@return The view member ID, or -1 if it is not set.
	 */
	int getCommandVMID()
	{
		// Every negative VMID is reported as -1.
		if (m_VMID <= -1)
			return -1;
		
		return m_VMID;
	}
	
	/**Call this method to set a VMID for this item.  This method ensures that the given VMID
	 * is propagated to the cached data.
	 *@param vmid The vmid to set.
	 **/
	public void setVMID(int vmid)
	{
		// Any non-negative VMID clears the new flag. This runs before the early return, so it also
		// applies when the VMID is unchanged.
		if (vmid > -1)
			setNew(false);
		
		if (vmid == m_VMID) { 
			return;
		}
		
		m_VMID = vmid;
		
		// Without a type, only the field is updated and the cached data is not touched.
		if (getType() == null)
			return;
		
		// The superclass getter avoids creating data. Existing data with a different ID is
		// replaced by an updated copy, and the previous object is not altered.
		ViewMember_Data d = (ViewMember_Data)super.getCachedObject();
		if (d != null) {
			if (vmid != d.getID()) {
				d = (ViewMember_Data)d.copy();
				d.setVMID(vmid);
				setCachedObject(d);
			}
		}
	}
	
	/**
	 * View member ID.  This ID is a short term internal object identifier.  If unique
	 * identifier is needed, use the object ID.
	 *@return The view member ID.
	 **/
	public int getID()
	{
		return getVMID();
	}
	
	/**Determines whether this item is read-only.  It does
	 * in turn invoke the view's isReadOnly(ViewMember) method when the item has a view.
	 * 
	 *@return True if this item is read-only.  False otherwise.
	 **/
	public boolean isReadOnly()
	{
	    if (getView() == null)
	        return amIReadOnly();
	    
	    return getView().isReadOnly(this);
	}
	
	// Checks local information only:
	// ViewMember.ReadOnly, View.getConfiguration->isTip(), View.isReadOnly
	boolean amIReadOnly()
	{
		// new item is not read-only
		if (isNew())
			return false;
		
		// A member with no view, or a disembodied one, is never read-only.
		if (getView() == null || isDisembodied())
			return false;
		
		// 1. first, check the ReadOnly property
	    com.cylavan.Type itemType = getType();
		// ReadOnly is optional per type. When it is set, it wins even in a floating Tip view.
		if (itemType.getProperties().find("ReadOnly") != null &&
		    getBooleanValue(itemType.getProperties().find("ReadOnly")))
	        return true;
		
	    // 2. If this item's view is a floating view of 
	    // the Tip configuration, then the item is not read-only.
	    ViewConfiguration vwCfg = getView().getConfiguration();
	    if (vwCfg.isTip() == true)
	        return false;
		
	    // 3. Do we have read-only access?
	    return getView().isReadOnly();
	}

    /**
     * Returns an array of integers; the AttachmentIDs are trimmed to the attachment count.
     */
    public int[] getIntegerArrayValue(Property property)
    {
		// AttachmentIDs is returned trimmed to the effective attachment count rather than as
		// stored.
		if (property.getName().equals("AttachmentIDs"))
            return getAttachmentIDs();

        return super.getIntegerArrayValue(property);
    }
    
    /**Call this method to specify a comment for the current revision of this item.
     * To obtain the comment, use getValue with the "Comment" field name.
     * @param comment The new comment for the current revision of this item.
     **/
    public void updateRevisionComment(String comment)
    {
        View vw = getView();
        if (vw == null)
            updateMyRevisionComment(comment);
        else
            vw.updateRevisionComment(this, comment);
    }

    void updateMyRevisionComment(String comment)
    {
        if (comment == null)
            Assert.nullArgument("String");

        int vmid       = getVMID();

        // A VMID of -1 marks an item that has not been saved, which has no revision to comment on.
        if (vmid == -1)
        {
            String errMsg = Res.getString("NEW_ITEM_UPDATE_REVISION_COMMENT");
            throw new IllegalStateException(errMsg);
        }
        
        int objectID   = getObjectID();
        int version    = getRevisionNumber();

        CmdUpdateRevisionComment cmd = new CmdUpdateRevisionComment( vmid, objectID, version, comment);
		Server server = getServer();
		cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession( getView()).getID(), getType().getClassID());

        // The cached server-calculated Comment is dropped. For anything but a folder, the new text
        // is stored directly instead of being fetched again.
        Property commentProp = getType().getProperties().find("Comment");
        removeCachedServerCalculatedProperty(commentProp);
        // since we already have the new value, don't bother to refresh the cache
        if (!(this instanceof Folder))
            initializeReplicaValue(commentProp, comment);
    }

    /**
     * Updates the revision comment for the specified revision of an object
     */
    private static final class CmdUpdateRevisionComment extends CommandMacro
    {
        /**
         *  CmdUpdateRevisionComment
         */
        public CmdUpdateRevisionComment( int vmid, int objectID, int version, String comment)
        {
            m_itemID = vmid;
            m_objectID = objectID;
            m_version = version;
            m_comment = comment;
        }

        @Override
        public boolean isRetrySupported()
        {
            // This command can always be retried, since it only sends fixed values.
            return true;
        }

        /**
         * @param command
         * @throws IOException
         */
        @Override
        public void push( Command command ) throws IOException
        {
            // The server reads the fields in this order: view member ID, object ID, revision
            // number, comment.
            command.writeInt(m_itemID);
            command.writeInt(m_objectID);
            command.writeInt(m_version);
            command.writeString(m_comment);
        }

        @Override
        public void pop( Command command ) throws IOException
        {
        }

        private int m_itemID;
        private int m_objectID;
        private int m_version;
        private String m_comment;

        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE,
                                                                     524288,
                                                                     2031,
                                                                     "PROJ_CMD_UPDATE_REVISION_COMMENT");

        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }
    
    void executeCommand(CommandMacro cmd)
    {
		Server server = getServer();
		// The project component ID is sent here, while updateMyRevisionComment sends the type's
		// class ID.
		cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(getView()).getID(), server.getComponentID(ServerComponentInfo.PROJECT));
	}
	
	/**
	 * Retrieve the configuration behavior for this object within the current view.
	 * 
	 * @return the configuration behavior for this object within the current view.
	 */
	public ViewMemberBehavior getBehavior ()
	{
	    if (getView() == null)
	        return getMyViewMemberBehavior();
	    
	    return getView().getBehavior(this);
	}
	
	/**
	 * Fetch the behavior object for myself as an standalone object.
	 * 
	 * @return the behavior object for myself as an standalone object.
	 */
	ViewMemberBehavior getMyViewMemberBehavior ()
	{
		// The behaviour of a disembodied member cannot be read.
		verifyNotDisembodied();
		// A standalone collection holding only this member supplies its behaviour.
		ViewMemberCollection coll = new ViewMemberCollection(this);
		return coll.getViewMemberBehavior().getBehavior(this);
	}
	
	/**Set the behavior of how this object should behave in the current view
	 * configuration for this object.
	 * 
	 * After the behavior is set, the given behavior object is filled in from
	 * this object's current behavior, using getBehavior.
	 * 
	 * @param behavior the behavior flags on this item.
	 */
	public void setBehavior ( ViewMemberBehavior behavior)
	{
		setBehavior(behavior, false);
	}
	
	/**Second parameter indicates whether the given behavior object is left
	 * as it is. If false, the behavior object is afterwards set from this
	 * object's current behavior.
	 */
	void setBehavior(ViewMemberBehavior behavior, boolean useIncomingBehavior)
	{
		if (behavior == null)
			Assert.nullArgument("ViewMemberBehavior");
		
		if (getView() == null)
		    setMyBehavior(behavior);
		else
		    getView().setBehavior(this, behavior);

        // The caller's behaviour object is overwritten with the behaviour actually in effect after
        // the change.
        if (! useIncomingBehavior)
            behavior.setFrom(getBehavior());
	}
	
	void setMyBehavior(ViewMemberBehavior behavior)
	{
		verifyNotDisembodied();
		// The current data is marked dirty and then replaced by a copy, so the new behaviour is
		// applied to fresh data.
		Cacheable c = getCachedObject();
		c.setDirty(true);
		
		c = (Cacheable)c.copy();
		setCachedObject((ViewMember_Data)c);
		
		ViewMemberCollection.BehaviorContainer bc = new ViewMemberCollection.BehaviorContainer();
		bc.setBehavior(this, behavior);
		ViewMemberCollection.setViewMemberBehavior(bc);
		
		ViewConfiguration_CacheManager cmg = getView().getViewConfigCacheManager();
		
		ViewMember_CacheManager vcm = cmg.getViewMemberCacheManager(getType());
		Cache cache = vcm.getCache();
		cache.discard(getVMID());

		refresh();			
	}
	
	/**Set the behavior of this object to float with the tip revision.
	 */
	public void setFloatingConfiguration()
	{
	    // Unlike setBehavior, this does not copy the resulting behaviour back into any object.
	    ViewMemberBehavior behavior = new ViewMemberBehavior(ViewConfiguration.createTip());
	    if (getView() == null)
	        setMyBehavior(behavior);
	    else
	        getView().setBehavior(this, behavior);
	}
	
	/**Sets the configuration of this object so that it is bound to the given
	 * configuration instead of following the current view configuration.
	 * 
	 * @param config the configuration that will bind with this member.
	 */
	public void setFixedConfiguration(ViewConfiguration config)
	{
	    ViewMemberBehavior behavior = new ViewMemberBehavior(config);
        if (getView() == null)
            setMyBehavior(behavior);
        else
            getView().setBehavior(this, behavior);
	}
	
	/**Set the option of whether this object should branch on change or not.
	 * 
	 * @param branchOnChange true if you want your objects to branch
	 * whenever the object changes and false otherwise.
	 */
	public void setBranchOnChange(boolean branchOnChange)
	{
	    ViewMemberBehavior behavior = new ViewMemberBehavior(branchOnChange);
	    if (getView() == null)
	        setMyBehavior(behavior);
	    else
	        getView().setBehavior(this,  behavior);
	}
	
	String unsetDirtyComment()
	{
		String comment = "";
		try
		{
			String commentPropName = "Comment";
			if ( isDirty(commentPropName) )
			{
				// A null comment is returned as "". The dirty flag is cleared, so a second call
				// returns "" until the comment is changed again.
				comment = getStringValue(getType().getProperties().find(commentPropName));
				if (comment == null)
					comment = "";
				
				setDirty(commentPropName, false);
			}
		}
		catch (NoSuchPropertyException e)
		{
			// A type without a Comment property yields "".
			comment = "";
		}
		
		return comment;
	}
    
    /**
     * Retrieves all properties with unsaved changes. Client calculated and server
     * calculated properties are not returned.
     */
	Property[] getDirtyProperties()
	{
		Property[] allProps = (Property[])getType().getProperties().toArray(new Property[] {});
		int numProps = allProps.length;
		Vector list = new Vector();
		for (int i=0; i < numProps; i++)
		{
			Property p = allProps[i];
			
			// Client-calculated and server-calculated properties are never reported as dirty.
			if (p.isClientCalculated())
			    continue;
				
			if (p.isServerCalculated())
			    continue;
			
			// Dirty state is tracked by cache index, not by position in the property list.
			int k = p.getCacheIndex();
			if (! isDirtyProperty(k))
			    continue;

			list.addElement(p);
		}

		return (Property[])list.toArray(new Property[list.size()]);
	}

    /**
     * Retrieves an attachment from the attachment list.
     * @param attachmentID ID of the attachment
     * @param out OutputStream the attachment content will be written to.
     * @param server
     * @throws IOException
     */
    void getAttachment(int attachmentID, OutputStream out, Server server) throws IOException
    {
        new CmdGetAttachment(attachmentID, out)
                .execute(server.useConnection(), server.getSession().getID(), 0, getType().getClassID());
    }

    /**
     * Command that retrieves an attachment from the attachment list
     */
    private static final class CmdGetAttachment extends CommandMacro
    {
        /**
         * CmdGetAttachment constructor
         * @param attachmentID ID of the attachment
         * @param out OutputStream the attachment content will be written to.
         */
        public CmdGetAttachment( int attachmentID, OutputStream out)
        {
            m_id = attachmentID;
            m_out = out;
            m_bCanRetry = true;
        }

        @Override
        public boolean isRetrySupported()
        {
            return m_bCanRetry;
        }

        /**
         * @param command
         * @throws IOException
         */
        @Override
        public void push( Command command ) throws IOException
        {
            command.writeInt(m_id);
        }

        /**
         * @param command
         * @throws IOException
         */
        @Override
        public void pop( Command command ) throws IOException
        {
            InputStream in = null;
            MD5 md5gen = new MD5();
			Server server = command.getServer();
            boolean useCompression = SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(), server.getCommandAPIRevisionLevel(),
                    (short) 100, "1.93");
            
            // Retry is allowed only until pop starts. After that, bytes may already be in m_out
            // and cannot be replayed.
            m_bCanRetry = false;
            
            if (useCompression)
            {
                // From 1.93 the server sends a flag before the chunk stream. When it is true, the
                // chunks are gzip-compressed.
                boolean hasGZIPchunks = false;
                try
                {
                    hasGZIPchunks = command.readBoolean();
                    
                    if (hasGZIPchunks)                
                    {
                        command.setHasGZIPContents(true);
                        in = new GZIPInputStream(command.getChunkStream());
                    }
                    else
                    {
                        in = command.getChunkStream();
                    }
                    StreamUtils.bufferedTransfer(in, m_out, 65536,md5gen);
                }
                finally
                {
                    // The GZIP reading flags are reset in finally, so the command returns to plain
                    // reading even when the transfer fails. Only the input stream is closed here;
                    // m_out is left open.
                    if (hasGZIPchunks)                
                    {
                        command.setHasGZIPContents(false);
                        command.setReadingGZIPContents(false);
                    }
                    if (in != null)
                    {
                        in.close();
                    }
                }
            }
            else    // BEHAVIOR PRE 1.93
            {
                // Before 1.93 the stream is copied directly and flushed, but not closed.
                command.readStream(m_out);
                m_out.flush();
            }
        }

        private OutputStream m_out;
        private int m_id;
        private boolean m_bCanRetry;

        private static final CommandRoute m_route = new CommandRoute(16777216,
                                                                     131072,
                                                                     1016,
                                                                     "PROJ_CMD_LIST_GET_ATTACHMENT");
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }

    }
    
	    
    /**
     *  CmdCreateAttachment
     * 
     * Command that adds an attachment to the attachment list.
     * The source stream is not closed by the command.
     */
    private static final class CmdCreateAttachment extends CommandMacro
    {
        public CmdCreateAttachment( Content content, InputStream src)
        {
            m_content = content;
            m_name = m_content.getName();
            m_source = src;
        }

        /**
         * @return int
         */
        public int getAttachmentID()
        {
            return m_id;
        }

        @Override
        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }

        /**
         * @param command
         * @throws IOException
         */
        @Override
        public void push( Command command ) throws IOException
        {
            Server server = command.getServer();
            boolean useHiveSave = SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(), server.getCommandAPIRevisionLevel(),
                    (short) 100, "1.82");
            boolean sendSizeAsLong = SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(), server.getCommandAPIRevisionLevel(),
                    (short) 100, "1.87");
            
            // The write order must be kept. From 1.82: a saved flag; if saved, the MD5, hive ID
            // and compression level, and from 1.87 also the size as a long. The name follows. The
            // content stream is sent only when it was not already saved, or always before 1.82.
            if (useHiveSave)
            {
                command.writeBoolean(m_content.isSaved());
                if (m_content.isSaved())
                {
                    command.writeBlob(m_content.getMD5().getData());
                    command.writeInt(m_content.getHiveID());
                    command.writeInt(m_content.getCompressionLevel());
                    if (sendSizeAsLong)
                    {
                        command.writeLong(m_content.getSize());
                    }
                }
            }
            
            command.writeString(m_name);
            if (!useHiveSave)        //    BEHAVIOR PRE 1.82
            {
                command.writeStream(m_source, null);
            }
            else
            {
                if (!m_content.isSaved())
                {
                    command.writeFileStream(m_source, m_content.getSize(), null);
                }
            }
        }

        /**
         * @param command
         * @throws IOException
         */
        @Override
        public void pop( Command command ) throws IOException
        {
            m_id = command.readInt();
        }

        private InputStream m_source;
        private String m_name;
        private int m_id;
        private Content m_content;

        private static final CommandRoute m_route = new CommandRoute(16777216,
                                                                     131072,
                                                                     1015,
                                                                     "PROJ_CMD_LIST_ADD_ATTACHMENT");
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

	/** Creates an attachment on the server
	 * @param content Content that describes the attachment. The name of this content is used to set the name of the attachment.
	 * @param src InputStream that contains the attachment. This stream will not be closed by the command, so the caller must be sure to close it when the command returns.
	 * @return the id of the attachment added
	 */
	private int createAttachment(Content content, InputStream src) throws IOException
	{
		Server server = getServer();
        content.getMD5();
        Content.checkVault(server, new Object[] { content });
        
		//    Perform the command.
		CmdCreateAttachment cmd = new CmdCreateAttachment(content, src);
		cmd.execute( server.useConnection(), server.getSession().getID(), 0, getType().getClassID());
		// The ID is the value the server returned in pop.
		return cmd.getAttachmentID();
	}
	
	/**Returns the attachment IDs from the cached object.  This method does not refresh the
	 * object.
	 **/
	int[] getAttachmentIDs()
	{
		/* Get the data that is to be parsed. */
		int numAttachments = getAttachmentCount();
		// IDs beyond the effective count are dropped. Example: an effective count of 3 with 5
		// stored IDs returns the first 3.
		int[] IDs = Property.toObjectIDArray(getCachedValue(getType().getProperties().find("AttachmentIDs")));
		int[] IDs2 = new int[numAttachments];
		
		for (int i = 0; i < IDs2.length; i++)
		{
			IDs2[i] = IDs[i];
		}
		
		return IDs2;
	}
	
	/**Returns the attachment names from the cached object.  This method does not refresh the
	 * object.
	 **/
	String[] getAttachmentNames()
	{
		int numAttachments = getAttachmentCount();
		String[] names = getStringArray("AttachmentNames","\n", false);
		String[] names2 = new String[numAttachments];
		
		for (int i = 0; i < names2.length; i++)
		{
			names2[i] = names[i];
		}
		
		return names2;
	}
	
	/**This method sets the attachments for an Item.
	 **/
	void setAttachments(String[] names, int[] IDs)
	{
		int i;
		
		//Check inputs
		if (names == null)
			Assert.nullArgument("String[]", "names");
		
		if (IDs == null)
			Assert.nullArgument("int[]", "IDs");
		
		int count = IDs.length;
		
		// Names and IDs are paired by index, so both arrays must be the same length.
		if (names.length != count)
		{
			String errMsg = Res.getString("ATTACHMENT_NAMES_AND_IDS_MUST_MATCH");
			throw new IllegalArgumentException(errMsg);
		}
		
		String allStrings = "";
		String oneString;
		
		//Create the string with the correct separator value.
		for (i = 0; i < count; i++)
		{
			//Get the current string.
			oneString = names[i];
			
			// Names are joined with newlines and split on them again when read, so a name
			// containing a newline would shift every later name.
			if (oneString.indexOf("\n") != -1) // newline
			{
				String errMsg = Res.getString("ATTACHMENT_NAME_CONTAIN_NEWLINE");
				throw new IllegalArgumentException(errMsg);
			}
			
			if (i > 0)
			{
				// Example: {"a.txt", "b.txt"} becomes "a.txt\nb.txt". Empty arrays give "" and a
				// count of 0.
				allStrings = allStrings + "\n";
			}
			
			allStrings = allStrings + oneString;
		}
		
		//  Set the attachment names, ids and count.

		setCachedValue("AttachmentNames", allStrings);
		setCachedValue("AttachmentIDs", IDs);
		setCachedValue("AttachmentCount", new Integer(count));
	}
	
	/** This method removes a single attachment from the array cached for this object.
	 * @param attToRemove The id of the attachment to remove
	 */
	private void removeAttachment(int attToRemove)
	{
		/* Get the array of attachments. */
		int[] attachments = getAttachmentIDs();
		int i, k;
		
		/* Find the ID of the attachment in the part list. */
		int removeIndex = -1;
		
		// Only the first matching ID is removed. An ID that is absent throws.
		for (i = 0; i < attachments.length; i++)
		{
			if (attachments[i] == attToRemove)
			{
				removeIndex = i;
				break;
			}
		}
		
		if (removeIndex == -1)
		{
			String errMsg = Res.getString("ATTACHMENT_ID_MISSING");
			throw new IllegalArgumentException(errMsg);
		}
		
		/* Remove the objects from the list. */
		String newSIds = "";
		
		k = 0;
		String[] names = getAttachmentNames();
		
		// Names are trimmed to the same count as the IDs, so the index found among the IDs is
		// normally within the names.
		if (removeIndex >= names.length)
		{
			Assert.internalError("Item.removeAttachment()");
		}
	
		for (i = 0; i < names.length; i++)
		{
			if (i == removeIndex)
			{
				continue;
			}
			
			//If we are currently using the first element, then just assign it.
			// Otherwise, append the new element, including a newline,
			//   to the string.
			if (k++ == 0)
			{
				newSIds = names[i];
			}
			else
			{
				newSIds = newSIds + "\n" + names[i];
			}
		}
		
		//Set the values
		com.cylavan.Type t = getType();
		removeFromIntegerArray(t.getProperties().find("AttachmentCount"), t.getProperties().find("AttachmentIDs"), attToRemove);
		setCachedValue("AttachmentNames", newSIds);
	}
	
	/**This method returns the number of attachments for this current object, as stated
	 * by the cached data.  The count is limited to the number of cached attachment IDs
	 * and attachment names.
	 **/
	private int getAttachmentCount()
	{
	    /* Get the data that is to be parsed. */
		com.cylavan.PropertyCollection ptc = getType().getProperties();
		// The count is the smallest of the stored count, the number of IDs and the number of
		// names. Example: count 5, 4 IDs and 3 names gives 3. The ID and name getters therefore
		// never index past either array.
		int countVal1 = ((Integer)getCachedValue(ptc.find("AttachmentCount"))).intValue();
		
		int countVal2 = Property.toObjectIDArray(getCachedValue(ptc.find("AttachmentIDs"))).length;
		int countVal3 = getStringArray("AttachmentNames", "\n", false).length;
		
		if (countVal1 > countVal2)
			countVal1 = countVal2;
		
		if (countVal1 > countVal3)
			countVal1 = countVal3;
		
		return countVal1;
	}
	
	/**Returns an array of attachments associated with this object.
	 *@return An array of attachments or an empty array if this object's type
	 * has no attachments.
	 **/
	public Content[] getAttachments()
	{
		// A type without an AttachmentIDs property has no attachments, so an empty array is
		// returned.
		if (getType().getProperties().find( "AttachmentIDs") == null)
		{
			return new Content[]{};
		}
		
		int[] IDs = getAttachmentIDs();
		String[] names = getAttachmentNames();
		
		Content[] list = new Content[IDs.length];

		for (int i = 0; i < IDs.length; i++)
		{
		    list[i] = new Content();
			list[i].setAttachmentSource(this, IDs[i]);
			list[i].setName(names[i]);
		}
		
		return list;
	}
	
	// Saves the pending attachments of the members that are not marked for deletion
	static void saveAttachments(ViewMemberCollection vmc)
	{
		int j;
		for (j = 0; j < vmc.size(); j++)
		{
			ViewMember vm = vmc.getAt(j);
			
			// Members marked for deletion keep their pending attachments and are not saved.
			if (vm.isMarkedForDelete())
            	continue; 
			
			if (vm.m_content == null)
				continue;
			
			vm.setAttachments(vm.m_content);
			// Pending attachments are cleared once handed over, so a second save does not send
			// them again.
			vm.m_content = null;
		}
	}
	
	void transactAttachments(Content[] contentArray)
	{
		// A null array is rejected, but an empty one is accepted and stored.
		if (contentArray == null)
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("ERROR_ATTACHMENT_NAME_REQUIRED",
					Res.getString("ERROR_ATTACHMENT_NAME_REQUIRED"));

		// The array is kept by reference until saveAttachments runs.
		m_content = contentArray;
	}

  
  public void setAttachments( Content[] contents )
  {
    // Attachments need the AttachmentIDs property on this member's type. Without it the call fails
    // before any content is checked or written.
    if( getType().getProperties().find( "AttachmentIDs" ) == null )
      throw new ProtocolException.CommandExceptionEx()
                .nwSDKRE( "ERROR_UNSUBSCRIBED_TO_ATTACHMENT_SERVICE_FMT",
                          Res.formatKey( "ERROR_UNSUBSCRIBED_TO_ATTACHMENT_SERVICE_FMT",
                                         new String[] { getType().getName() } ) );
    
    // A null array is treated as an empty list, so the final call sets no attachments at all.
    if (contents == null) contents = new Content[0];
    
    Hashtable ACIDs = new Hashtable();
    
    for (int i = 0; i < contents.length; i++)
    {
      if( contents[i].getName() == null )
        throw new ProtocolException.CommandExceptionEx()
                  .nwSDKRE( "ERROR_ATTACHMENT_NAME_REQUIRED", Res.getString( "ERROR_ATTACHMENT_NAME_REQUIRED" ) );
      
      // Only contents that already have an ID and whose container is this member are gathered
      // here. Contents from another container are not gathered.
      if (contents[i].getID() != -1 &&
          equals(contents[i].getAttachmentContainer()) == true)
        ACIDs.put(new Integer(contents[i].getID()), contents[i]);
        
      // A content with ID -1 is new. Its stream is opened and closed here only as a check, so a
      // missing stream fails before any attachment is created or removed.
      if (contents[i].getID() == -1)
      {
        try
        {
          InputStream in = contents[i].getStreamFromDataSource();
          if (in != null)
            in.close();
          else
            throw new ProtocolException.CommandExceptionEx()
                      .nwSDKRE( "ERROR_ATTACHMENT_STREAM_REQUIRED_FMT",
                                Res.formatKey( "ERROR_ATTACHMENT_STREAM_REQUIRED_FMT",
                                               new String[] { contents[i].getName() } ) );
        }
        catch(IOException e)
        {
          // Only the message of the IOException is kept in the thrown command exception.
          throw new ProtocolException.CommandExceptionEx()
                    .nwSDKRE( null, e.getMessage() );          
        }          
      }      
    }
    
    // After this loop, ACIDs holds only the member's current attachment IDs that no gathered
    // content refers to.
    int[] attachmentIDs = getAttachmentIDs();
    Hashtable referenced = ACIDs;
    ACIDs = new Hashtable();
    
    for (int i = 0; i < attachmentIDs.length; i++)
      if (!referenced.containsKey(new Integer(attachmentIDs[i])))
        ACIDs.put(new Integer(attachmentIDs[i]), new Integer(attachmentIDs[i]));
      
    
    // New contents are created in a second pass. The stream is opened again because the check
    // above closed it.
    for (int i = 0; i < contents.length; i++)
    {
      if (contents[i].getID() == -1)
      {
        InputStream in = null;
        int attachmentID = -1;
        
        try
        {        
          in = contents[i].getStreamFromDataSource();
          attachmentID = createAttachment(contents[i], in);
        }
        catch( IOException e )
        {          
          throw new ProtocolException.CommandExceptionEx()
                    .nwSDKRE( null, e.getMessage() );          
        }
        finally
        {
         // Errors from close are ignored, so an attachment that was already created is still
         // recorded below.
         if (in != null)
           try { in.close(); } catch(IOException e) {}
        }
          
        // set the ID of the newly created attachment
        contents[i].setAttachmentSource(this, attachmentID);
      }
    }
    
    // now delete the unreferenced attachments
    Object[] toRemove = ACIDs.keySet().toArray();
    for (int i = 0; i < toRemove.length; i++)
      removeAttachment(((Integer)(toRemove[i])).intValue());
      
    // pass the final attachment IDs and names on
    
    int[] attachmentIDs2 = new int[contents.length];
    String[] attachmentNames = new String[contents.length];
    
    // Both arrays follow the order of contents. New contents now carry the IDs set by
    // setAttachmentSource.
    for (int i = 0; i < contents.length; i++)
    {
      attachmentIDs2[i] = contents[i].getID();
      attachmentNames[i] = contents[i].getName();
    }
    
    setAttachments(attachmentNames, attachmentIDs2);
  } 
  
  
  /**
   * Returns null for non-branchable types. Otherwise a new wrapper is built on every call.
   */
  private BranchableObjectImpl getBranchableObject()
  {
    if (getType().isBranchable() == false)
      return null;
      
    return new BranchableObjectImpl(this);
  }
  
  public boolean isBranchable()
  {
    return getType().isBranchable();
  }
  
  @Override
	public int getViewVersion()
  {
    BranchableObjectImpl ba = getBranchableObject(); 
    if (ba != null)
      return ba.getViewVersion();
      
    return super.getViewVersion();  
  }
  
  @Override
	public int getRootObjectID()
  {
    BranchableObjectImpl ba = getBranchableObject(); 
    if (ba != null)
      return ba.getRootObjectID();
      
    return super.getRootObjectID();
  }
  
  /**
   * Non-branchable members report parent revision 0.
   */
  public int getParentRevision()
  {
    BranchableObjectImpl ba = getBranchableObject(); 
    if (ba != null)
      return ba.getParentRevision();

    return 0;
  }
   
   
  /**
   * Gets the name of the user with the given ID from the server,
   * or null if no such user is found.
   */
  String getMyUserName( int id )
  {
    User user = getServer().findUser( id );
    if (user != null)
      return user.getName();
      
    return null;    
  }
  
  /**
   * Returns the lock type that the current user holds on this viewMember.
   */
  public LockType getMyLockType()
  {
    // This reads through the view, while getLocker and getExclusiveLocker read the cached value.
    Integer exclLocker = (Integer)getDefaultValue( getType().getProperties().find( "ExclusiveLocker" ) );
    final int myUserID = getProject().getServer().getSession().getUserID();    
    // An exclusive lock is checked first, so a user holding both kinds of lock gets EXCLUSIVE.
    if(exclLocker!=null && exclLocker.intValue() == myUserID)
      return LockType.EXCLUSIVE;
      
    String currentUser = getMyUserName( myUserID );
    
    String nonExclLocker = getStringValue(getType().getProperties().find( "NonExclusiveLockers" ));
    // The name is matched as a substring of the locker list, not as an exact entry. A user whose
    // name cannot be found is never reported as a non-exclusive locker.
    if (currentUser != null && nonExclLocker != null && nonExclLocker.indexOf(currentUser) != -1)
      return LockType.NON_EXCLUSIVE;
        
    return LockType.UNLOCKED;    
  }

  /**
   * Locker The locker of this viewMember.
   */
  public User getLocker()
  {
    Integer lockerID = (Integer)getCachedValue( "ExclusiveLocker" );
    if(lockerID == null)
      return null;
    return getProject().getServer().findCachedUser( lockerID );
  }
  

  /**
   * This method returns the user who holds an exclusive lock on the item
   *
   * @returns the user which holds an exclusive lock, or null if there's none
   */
  public User getExclusiveLocker()
  {
  	Integer lockerID = (Integer)getCachedValue( "ExclusiveLocker" );
    if(lockerID==null)
      return null;
    return getProject().getServer().findCachedUser( lockerID );
  }

  
  /**
   * This method exclusively locks an item
   */
  public void lockExclusive()
  {
    putLock(LockType.EXCLUSIVE, false);
  }
  
  /**
   * This method exclusively locks an item
   * @param skipMarkerRules passed on with the lock request
   */
  public void lockExclusive(final boolean skipMarkerRules)
  {
    putLock(LockType.EXCLUSIVE, skipMarkerRules);
  }
  
  /**
   * This method locks an item in the non-exclusive mode.
   */
  public void lockNonExclusive()  
  {
    putLock(LockType.NON_EXCLUSIVE, false);
  }
  
  /**
   * This method removes a lock from an item
   */
  public void unlock()
  {
    putLock(LockType.UNLOCKED, false);
  }

  /**
   * Set the lock type of this viewMember to newLockType.
   * @param newLockType The new lock type of this viewMember.
   * @param skipMarkerRules passed on with the lock request
   */
  public void putLock( LockType newLockType, boolean skipMarkerRules )
  {    
    getView().putLock(this, newLockType, skipMarkerRules);
  } 

  void putMyLock( LockType newLockType, boolean skipMarkerRules )
  {    
    Server server = getServer();
    // UNCHANGED sends nothing to the server.
    if(LockType.UNCHANGED.equals(newLockType))
      return;    
    if(LockType.EXCLUSIVE.equals(newLockType))
    {
      Property exlusiveLockProp = getType().getProperties().find( "ExclusiveLocker" );
      // If the type has no ExclusiveLocker property, an exclusive lock request returns silently.
      if(exlusiveLockProp==null)
        return;
      User currentLocker = getExclusiveLocker();
      int currentLockerID = currentLocker == null ? -1 : currentLocker.getID();
      // already locked exclusively by the command user
      if( hasMyValues( new Property[]{ exlusiveLockProp } ) && server.getCommandUser() == currentLockerID )
        return;
    }
      
    
    CmdLockViewMember cmd = new CmdLockViewMember( this, newLockType.getID(), skipMarkerRules );
    
    try
    {
      cmd.execute(server.useConnection(),
                  server.getSession().getID(),
                  server.getViewSession(getView()).getID(),
                  getType().getClassID() );
    }
    catch(LockingException e)
    {
      // The exception is tied to this member before it is rethrown to the caller.
      new ProtocolException.CommandExceptionEx().setVM( e, this );
      throw e;
    }
    
    
    // Runs only when execute returned without a LockingException.
    cmd.populateNonExclusiveLockers();    
  }  
 
  /**
   * Helper that builds a comma separated list of the names of the given users
   */
  String getNonExclusiveLockers(int[] ids)
  {
    // Example: ids {3, 7} with names "a" and "b" give "a, b". An empty array gives "".
    String users = "";
    for(int i=0; i<ids.length; i++)
    {
      final int id = ids[i];
      String name = null;
      User user = getServer().findUser( id );
      // For an unknown user, name stays null, and string concatenation appends the text "null".
      if (user != null)
      {
        name = user.getName();
        if (name == null) name = "";
      }
      // The separator depends on the text built so far, so if the first name is empty the next
      // name gets no leading ", ".
      if (users.equals("") == false)
        users += ", ";
      users += name;
    }
    return users;
  }
  
  /**
   * Get all Labels attached to this ViewMember.
   * @return an array of labels attached to this ViewMember. Note that only
   * labels attached to this ViewMember will be returned, not labels attached
   * to other ViewMembers that were previous versions of this ViewMember.
   * @see #getAllLabels()
   */
  public Label[] getAttachedLabels()
  {
    return getView().getLabels(this, false);
  }

  /**
   * Get all Labels in the View containing this ViewMember
   * that are associated with this ViewMember or any previous version
   * of this ViewMember.
   * This method differs from {@link #getAttachedLabels()}
   * in that it also returns labels attached to any of the previous versions
   * of this ViewMember.
   * @see #getAttachedLabels()
   */
  public Label[] getAllLabels()
  {
    return getView().getLabels(this, true);
  }
  
  Label[] getMyLabels(boolean includePrevious)
  {
    // Fails for a disembodied member that has no parent folder.
    verifyNotDisembodied();
    
    View view = getView();
    // The project ID is passed in the root position of getLabels.
    int rootID = view.getProject().getID();
    int nViewID = view.getID();
    int nItemID = getVMID();
    Label[] labels = null;
    
    // Serializes label lookups made through this member.
    synchronized(this)
    {
      Label.LabelMethods lm = new Label.LabelMethods( view );
      labels = lm.getLabels( rootID,nViewID,nItemID,true,true,includePrevious);      
    }

    return  labels;
  }
  
  
  /**
   * Gets the item from the history of this item that corresponds to the
   * specified label.
   * @return the corresponding item, or <code>null</code> if there is none
   */
  public ViewMember getFromHistory(Label filter)
  {
    ViewMemberCollection collection = new ViewMemberCollection(this);
    ViewMemberCollection matches = collection.getFromHistory(filter);
    // If several items match, only the first one is returned.
    return matches.size() > 0 ? matches.getAt(0) : null;
  }
  

  /**
   * Gets the item from the history of this item that corresponds to the
   * specified promotion state.
   * @return the corresponding item, or <code>null</code> if there is none
   * @see #getFromHistory(Label)
   */
  public ViewMember getFromHistory(PromotionState filter)
  {
    ViewMemberCollection collection = new ViewMemberCollection(this);
    ViewMemberCollection matches = collection.getFromHistory(filter);
    return matches.size() > 0 ? matches.getAt(0) : null;
  }
 
  /**
   * Gets the item from the history of this item that corresponds to the
   * specified date and time.
   * @return the corresponding item, or <code>null</code> if there is none
   * @see #getFromHistory(Label)
   */
  public ViewMember getFromHistory(DateTime filter)
  {
    ViewMemberCollection collection = new ViewMemberCollection(this);
    ViewMemberCollection matches = collection.getFromHistory(filter);
    return matches.size() > 0 ? matches.getAt(0) : null;
  }
  
  /**
   * Does nothing.
   */
  void setParentFolder( Folder parentFolder )
  {
  }
  
  /**
   * Gets a corresponding item from the history of this item based on the view 
   * version to which it corresponds.
   * @param viewVersion the view version of the item to be retrieved
   * @return the item from the history with a view version equal
   * to the parameter passed in, or <code>null</code> if no such item exists
   * @see #getFromHistory(Label)
   */
  public ViewMember getFromHistory(final int viewVersion)
  {
    // Linear scan of a snapshot of the history. The first item with an equal view version wins.
    synchronized(this)
    {
      ViewMember result = null;
      Object[] history = getHistory().toArray();    
      for(int i=0; i<history.length; i++)
      {
        ViewMember vm = (ViewMember)history[i];
        if(vm.getViewVersion()==viewVersion)
        {
          result = vm;
          break;
        }
      }
      return result;
    }
  }
  
  
  /**
   * Gets the history of this item, through its view if it has one.
   * @return the history of this item
   */
  public ViewMemberCollection getHistory()
  {    
    // A member without a view builds its history from a standalone collection.
    if( m_view != null )
      return getView().getHistory(this);    
    return getMyViewMemberHistory();
  }
  ViewMemberCollection getMyViewMemberHistory()
  {
    ViewMemberCollection vmc = new ViewMemberCollection(this);
    return vmc.getHistory().getHistory(this);
  }
  
  DateTime getSnapshotTime()
  {
    return ((ViewMember_Data)getCachedObject()).getSnapshotTime();
  }
  
  void setSnapshotTime(DateTime newTime)
  {
    ((ViewMember_Data)getCachedObject()).setSnapshotTime(newTime);
  }
  
  void setDisembodied( boolean b )
  {
    m_disembodied = b;
  }
  
  /**
   * Checks to see if this item is disembodied.
   * @return <code>true</code> if this item is disembodied, <code>false</code> otherwise
   * @see #isNew()
   */
  public boolean isDisembodied()
  {
    return m_disembodied;
  }
  
  /**
   * Internal helper method to throw disembodied exception, if appropriate.
   */
  void verifyNotDisembodied()
  {
    // Throws only when the member is disembodied and has no parent folder. In every other case it
    // returns quietly.
    if( !isDisembodied() )
      return;
    if( m_parentFolder != null )
      return;
    new ProtocolException.CommandExceptionEx()
        .thrwDE( getDisembodiedMessage(), this );
  }
  
  String getDisembodiedMessage()
  {
    return Res.getString( "DISEMBODIED_ITEM_OPERATION" );
  }
  
  /**
   * Removes this item from the repository.
   */
  public void remove()
  {
    removeMyself();
  }

  /**
   * Specialized remove for view members.
   */
  void removeMyself()
  {    
    // A new member has no server copy, so nothing is sent.
    if (isNew() == true)
      return;
      
    CmdDeleteViewMember cmd = new CmdDeleteViewMember(getVMID());
    
    Server s = getServer();
    
    cmd.execute(s.useConnection(), 
                s.getSession().getID(),
                s.getViewSession(getView()).getID(),
                getType().getClassID());
    
    // Only plain view member types are removed from the view collection and announced here. Item
    // and TreeItem types are not handled by this block.
    if (getType() instanceof ViewMember.Type &&
        (getType() instanceof Item.Type) == false &&
        (getType() instanceof TreeItem.Type) == false)
    {                       
        ViewMemberCollection vmc = getView().getViewMembers((ViewMember.Type)getType());
        vmc.removeViewMember(this);
        
        ViewMemberEventNotifier n = getView().getViewMemberNotifier(getType(), false);
        if (n != null)
          n.onViewMemberRemoved(this);
    }        
  }
    
  private final static class CmdDeleteViewMember
    extends CommandMacro
  {
    private int m_itemid;
    
    public CmdDeleteViewMember( int itemid )
    {
      m_itemid = itemid;
    }
    
    public boolean isRetrySupported()
    {
      return isRetrySupportedForEditCommand();
    }
    public void push( Command cmd )
      throws IOException
    {
      // The delete request carries only the item ID, and no reply data is read.
      cmd.writeInt(m_itemid);
    }
    public void pop( Command cmd )
      throws IOException
    {
    }
    
    private final static CommandRoute m_route = new CommandRoute( Integer.MIN_VALUE,
                                  524288,
                                  2005,
                                  "PROJ_CMD_DELETE_ITEM" );
    
    CommandRoute getCommandRoute()
    {
      return m_route; 
    }
  }
   
  
  /**
   * Updates this item. Only the attributes which have been set or changed
   * are updated.
   */
  public void update()
  {
    // When nothing is dirty, pending new data is simply discarded.
    if (isDirty())
    {
      ensureUpdateableForWorkflow();
      getView().update( this, false, true );
      unbindWorkflow();
    }
    else 
      m_newData = null;    
  }
  
  static class SharedData
  {
    Property[] objectProperties;
    String comment;
    ViewMember_Data olddata;
    boolean bNew;
    
    SharedData( Property[] objectProperties, String comment, ViewMember_Data olddata, boolean bNew )
    {
      this.objectProperties = objectProperties;
      this.comment = comment;
      this.olddata = olddata;
      this.bNew = bNew;
    }
  }

  void updateMyself(boolean bStagedProperties, boolean bFireCallbacks)
  {    
    SharedData data = null;
    
    {            
      // The order matters: preUpdate swaps in the copy of the data, putObject sends the dirty
      // properties, then postUpdate registers the member and fires events.
      data = preUpdate();
      putObject(data, true);
    }
    
    postUpdate(data.bNew, bFireCallbacks, data.olddata);
  }
  
  SharedData preUpdate()
  {    
    boolean bNew = isNew();
    
    if (bNew == true)
    {
      // New members must not be disembodied without a parent folder.
      verifyNotDisembodied();
      
      // The collection must exist before postUpdate calls addViewMember.
      getView().getViewMembers((ViewMember.Type)getType()); // this just ensures that the collection has been created
    }
        
    ViewMember_Data olddata = (ViewMember_Data)getCachedObject();    
    // The old data is marked dirty and kept for change notification. The copy becomes the live
    // cached data that the reply fills in.
    olddata.setDirty(true);
    ViewMember_Data newdata = (ViewMember_Data)olddata.copy();
    setCachedObject(newdata);
    
    Property[] objectProperties = getDirtyProperties();
    // The dirty comment is taken and cleared here, so it is sent at most once.
    String comment = unsetDirtyComment();
    
    return new SharedData(objectProperties, comment, olddata, bNew);
  }
  
  void postUpdate(boolean bNew, boolean bFireCallbacks, ViewMember_Data olddata)
  {
    if (bNew == true)
    {
      getView().addViewMember(this);
    }      
    
    markClean();
        
    if (bFireCallbacks == true)
    {
      ViewMemberEventNotifier n = getView().getViewMemberNotifier(getType(), false);
      if (n != null)
      {
        if (bNew == true)
          n.onViewMemberAdded(this);
        else // changed item
        {          
          // The "old" member passed to listeners is a copy that carries the data from before the
          // update.
          ViewMember old = copyViewMember(1);
          old.setCachedObject(olddata);
          n.onViewMemberChanged(old, this);
        }          
      } 
    }    
  }

  CommandMacro putObject(SharedData data, boolean executeImmediately)  
  {
    Property[] objectProperties = data.objectProperties;
    String comment = data.comment;    
    
    // A new member is always sent, even with no dirty properties. An existing member with nothing
    // dirty is not sent.
    if (isNew() == true ||
          objectProperties.length > 0) // there are properties to save
    {      
      Server server = getServer();
      
      final CmdPutViewMemberData put = new CmdPutViewMemberData(
                                this,
                                objectProperties,
                                comment,
                                new TypedResource_Marshaler(),
                                0,
                                false,
                                data);    
      // Bulk callers get the unexecuted command to batch. Null means either that nothing needed
      // saving or that the command already ran.
      if(!executeImmediately)
        return put;
      put.execute( server.useConnection(),
                   server.getSession().getID(),
                   server.getViewSession(getView()).getID(),
                   getType().getClassID() );
      
    }  
    return null;
  }
  
  void forceUpdate()
  {
    View view = getView();
    Server server = getServer();
    
    // Unlike updateMyself, this path neither marks the member clean nor fires callbacks, and it
    // carries no SharedData.
    String comment = unsetDirtyComment();    
    
    CmdPutViewMemberData data = new CmdPutViewMemberData( this,
                                                          getDirtyProperties(),
                                                          comment,
                                                          new TypedResource_Marshaler(),
                                                          1, // forced
                                                          true, // isForceUpdate
                                                          null );
    data.execute( server.useConnection(),
                  server.getSession().getID(),
                  server.getViewSession(view).getID(),
                  getType().getClassID() );
  }
  
  final static class CmdBulkViewMemberUpdate
    extends CmdPutViewMemberData
  {
    private Vector m_commands = new Vector();
    
    public CmdBulkViewMemberUpdate()
    {
    }
        
    public void add( CmdPutViewMemberData cmd )
    {
      m_commands.addElement(cmd);
    }
    
    public boolean isRetrySupported()
    {
      Object[] cmds = m_commands.toArray();
      
      // A bulk update can be retried only if every batched command allows retry.
      for (int i = 0; i < cmds.length; i++)
        if (((CmdPutViewMemberData)cmds[i]).isRetrySupported() == false)
          return false;
          
      return true;          
    }
    
    public void prepareForRetry()
    {
      Object[] cmds = m_commands.toArray();
      
      for (int i = 0; i < cmds.length; i++)
        ((CmdPutViewMemberData)cmds[i]).prepareForRetry();      
    }
    
    public boolean isBulkCommand()
    {
      return true;
    }
            
    public void push( Command cmd )
      throws IOException
    {
      // The count is written first, then each command in insertion order. pop must read the
      // replies in that same order.
      cmd.writeInt(m_commands.size());
      
      Object[] cmds = m_commands.toArray();

      for (int i = 0; i < cmds.length; i++)
        ((CmdPutViewMemberData)cmds[i]).push(cmd);
    }
    
    public void pop( Command cmd )
      throws IOException
    {
      Object[] cmds = m_commands.toArray();

      for (int i = 0; i < cmds.length; i++)
        ((CmdPutViewMemberData)cmds[i]).pop(cmd);
    }
    
    Hashtable getVMs()
    {
      Hashtable result = new Hashtable();
      
      // This maps each member to its SharedData. A member added twice keeps the last entry, and a
      // command with null data would make Hashtable.put throw.
      CmdPutViewMemberData[] datas =
          (CmdPutViewMemberData[])m_commands.toArray(new CmdPutViewMemberData[m_commands.size()]);
          
      for (int i = 0; i < datas.length; i++)
      {
        result.put(datas[i].getViewMember(), datas[i].getData());
      }
      
      return result;
    }         
  }
  
  static class CmdPutViewMemberData
    extends CommandMacro
  {
    private ViewMember    m_vm;
    private Property[]    m_unsavedProperties;
    private int           m_newVMID;
    private TypedResource_Marshaler m_marshaler;
    private String  m_reason;
    private int m_flags;
    private boolean m_isForceUpdate;
    private SharedData m_data;
    private Folder m_root;
    private PropertyCollection m_properties;
    
    private CmdPutViewMemberData()
    {
    }
    
    public CmdPutViewMemberData( ViewMember vm,
                                 Property[] unsavedProperties,
                                 String reason,
                                 TypedResource_Marshaler marshaler,
                                 int flags,
                                 boolean isForceUpdate,
                                 SharedData data )
    {
      m_vm = vm;
      m_unsavedProperties = unsavedProperties;
      m_reason = reason;
      m_marshaler = marshaler;
      m_flags = flags;
      m_isForceUpdate = isForceUpdate;
      m_data = data;
      // m_root is set only for embodied members. push relies on this and writes -1 for disembodied
      // ones.
      if(!m_vm.isDisembodied())
        m_root = m_vm.getView().getRootFolder();
      m_properties = m_vm.getType().getProperties();
    }
    
    SharedData getData() { return m_data; }
    
    public boolean isRetrySupported()
    {
      return isRetrySupportedForEditCommand();
    }
    
    public int getViewMemberID()
    {
      return m_newVMID;
    }
    
    public void push( Command cmd )
      throws IOException
    {
      // Wire order: force flag, member ID, root folder ID, properties, reason, snapshot time,
      // flags.
      cmd.writeInt(m_isForceUpdate ? 1 : 0);
      cmd.writeInt(m_vm.getCommandVMID());

      if (m_vm.isDisembodied())
        cmd.writeInt(-1);
      else
        cmd.writeInt(m_root.getCommandVMID());
      
      m_marshaler.writeItemProperties(this.m_vm,this.m_unsavedProperties,cmd);
      cmd.writeString(this.m_reason);
      cmd.writeTime(m_vm.getSnapshotTime().toOATime());
      cmd.writeInt(m_flags);
    }
    
    public void pop( Command cmd )
      throws IOException
    {
      m_newVMID = cmd.readInt();

      // The returned ID is applied only to new members, so existing members keep their ID.
      if (m_vm.isNew() == true)
      {
        m_vm.setVMID(m_newVMID);
      }
      
      // The time precedes the item data in the reply, but the snapshot time is set only after
      // readItem has run.
      double newTime = cmd.readTime();

      m_marshaler.readItem(this.m_vm,cmd,m_properties);
      m_vm.setSnapshotTime(new DateTime(newTime));
      // A successful save always clears the deleted mark.
      m_vm.markDeleted( false, false );
    }
    private final static CommandRoute m_route = new CommandRoute( Integer.MIN_VALUE,
                                  524288,
                                  2004,
                                  "PROJ_CMD_UPDATE_ITEM" );
    
    CommandRoute getCommandRoute()
    {
      return m_route; 
    }
    
    ViewMember getViewMember() { return m_vm; }     
 }
  
   /**
   * Gets the value of a property of this item
   *
   * @param property the desired property
   * @return res value of the property. <b>Note:</b> you must cast the
   * <code>res</code> to the appropriate Java value type,
   * depending on the <code>PropertyType</code> of the desired property
   * @exception NoSuchPropertyException Thrown if the specified property
   * does not exist
   * @see #getCachedValue(String)
   */
  public Object getValue( final Property property )
    throws NoSuchPropertyException
  {
    Object val = getDefaultValue(property);

    // Object properties hold an Integer ID and array properties hold an int[]. Both are turned
    // into objects here, and other types are returned as read.
    if (property instanceof ObjectProperty) 
      val = transform((ObjectProperty)property, (Integer)val);
    else if (property instanceof ObjectArrayProperty) 
      val = transform( (ObjectArrayProperty)property, getProject().getServer(), (int[])val);          

    return val;
  }  
    
  public Object getDefaultValue( final Property property )
  {
    View view = getView();
    // Returns null when the property or the view is null, rather than throwing.
    return (property==null || view==null ? null : property.toValue(view.getValue(this, property)));
  }  


    /**
     * Converts the integer ID held by an object property into the object
     * it refers to. Returns <b>null</b> if the ID is not set or the object
     * cannot be found.
     */
    private Object transform(ObjectProperty prop, Integer id) {
        if (id == null || prop == null) {
            return null;
        }
        // An ID of -1 means the reference is not set.
        if (id.intValue() == -1) {
            return null;
        }

        com.cylavan.Type type = getProject().getServer().getTypes().find(prop.getClassIDOfValue());
        if (type instanceof User.Type) {
            return getProject().getServer().findCachedUser(id);
        }
        if (type instanceof Group.Type) {
            return getProject().getServer().findCachedGroup(id);
        }
        if (type instanceof Project.Type) {
            // The current view's project, and below the current view itself, are returned directly
            // before asking the server.
            int projectID = id;
            if (getView().getProject().getID() == projectID) {
                return getView().getProject();
            }
            return getServer().findProject(projectID);
        }
        if (type instanceof View.Type) {
            int viewID = id;
            if (getView().getID() == viewID) {
                return getView();
            }
            if (getProject().findView(viewID) != null) {
                return getProject().findView(viewID);
            }
            return getServer().findView(viewID);
        }
        if (type instanceof Label.Type) {
            int labelID = id;
            // The label is looked up in the current view first. After that, the project's
            // accessible views are searched in order, and the first match wins.
            Label label = getView().findLabel(labelID);
            if (label != null) {
                return label;
            }
            // Look for the label in the other accessible views of the project
            View[] views = getView().getProject().getAccessibleViews();
            for (int i = 0; i < views.length; i++) {
                Label other = views[i].findLabel(labelID);
                if (other != null) {
                    return other;
                }
            }
        }
        else {
            // Only User, Group, Project, View and Label references are handled here.
            Assert.internalError("ViewMember::transform " + type.getName());
        }
        return null;
    }

    /**
     * Returns the value of the specified property. The attachment count
     * and attachment IDs are computed directly, client-calculated
     * properties are calculated, and all others come from the cache.
     * This method is for internal use only.
     */
    Object getMyValue(Property prop)
        throws NoSuchPropertyException {

        if (prop == null) {
            return null;
        }
        else if (prop.getName().equals("AttachmentCount")) {
            // The attachment count and IDs are matched by property name. They are computed on each
            // call rather than read from the cache.
            return new Integer(getAttachmentCount());
        }
        else if (prop.getName().equals("AttachmentIDs")) {
            return getAttachmentIDs();
        }
        else {
            return prop.isClientCalculated() ?
                prop.calculate(this) : getCachedValue(prop);
        }
    }

    /**
     * Returns the value of the specified property using the property's
     * integer property ID rather than its string name.
     * This method is for internal use only.
     *
     * @param id the internal ID of the property that is to be returned.
     *
     * @return the value of the specified property.
     */
    Object getByPropertyID(int id) throws NoSuchPropertyException {
        Property prop = getType().getProperties().find(id);

        if (prop == null) {
            // An unknown ID is reported through thrwNSPE with the type name and the ID.
            new ProtocolException.CommandExceptionEx().thrwNSPE(getType().getName(), id);
        }
        return getDefaultValue(prop);
    }

    /**
     * Sets the value of the property that's associated with the specified
     * property identifier. The return value is the object value previously
     * associated with the property.
     *
     * @param prop the property that is to be updated.
     * @param value the new value of the specified property.
     * @return an object that represents what the value of the property
     *   was before the update operation.
     *
     * @throws ClassCastException the specified value
     *   cannot be cast to the proper data type for the specified property.
     * @throws com.cylavan.exceptions.NoSuchPropertyException the specified
     *   property isn't associated with <b>this</b> object.
     * @throws java.lang.IllegalArgumentException the specified property
     *    is <b>null</b>.
     */

    public Object setValue(Property prop, Object value) throws
        ClassCastException, NoSuchPropertyException {

        if (prop == null) {
            throw new IllegalArgumentException();
        }

        // Validation runs before the value is written to the cache.
        validateForPut(prop.getName(), prop, value);
        return setCachedValue(prop, value);
    }

    /**
     * Sets the value of the specified property using the property's
     * integer property ID rather than its string name.
     * This method is for internal use only.
     */
    Object setByPropertyID(int id, Object value)
        throws ClassCastException, NoSuchPropertyException {

        Property prop = getType().getProperties().find(id);

        if (prop == null) {
            // An unknown ID is reported through thrwNSPE with the type name and the ID.
            new ProtocolException.CommandExceptionEx().thrwNSPE(getType().getName(), id);
        }
        return setValue(prop, value);
    }

    /**
     * Returns <b>true</b> if all of the specified properties
     * have been retrieved from the server. If the argument
     * is <b>null</b> or empty, returns <b>true</b> if all properties
     * have been retrieved.
     *
     * @param properties the <code>Property</code> objects for which
     *   to check caching status.
     *
     * @see #populate(Property[])
     */

    boolean isPopulated(Property[] properties) {
        if (getView() != null) {
            return getView().hasValues(this, properties);
        } else {
            return hasMyValues(properties);
        }
    }

    /**
     * See description of View.hasValues()
     */
    boolean hasMyValues(Property[] properties) {
        // A null or empty list means every cacheable property must be present.
        if (properties == null || properties.length == 0) {
            return hasAllValues();
        }

        ViewMember_Data vmdata = (ViewMember_Data)super.getCachedObject();
        // With specific properties asked for, missing or empty data means nothing is cached. Full
        // data means everything is.
        if (vmdata == null || vmdata.isEmpty()) {
            return false;
        }
        else if (vmdata.isFull()) {
            return true;
        }

        for (int i=0; i < properties.length; i++) {
            int cacheIndex = properties[i].getCacheIndex();
            // A non-negative index is checked directly. An index of -1 marks a property without
            // its own slot, which counts as present only when all its dependents are cached. Other
            // negative indices are not checked.
            if (cacheIndex >= 0) {
                if (!hasValue(cacheIndex)) {
                    return false;
                }
            }
            else if (cacheIndex == -1) {
                Property[] dependents = properties[i].getMyDependents();
                for (int si=0; si < dependents.length; si++) {
                    if (!hasValue(dependents[si].getCacheIndex())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Gets the new data for this view member, and if there isn't any
     * then it creates it.
     */
    TypedResource_Data getNewData() {
        // New data is created lazily from the type's data on first use.
        if(m_newData == null) {
            m_newData = new TypedResource_Data(m_type.getTypeData());
        }
        return m_newData;
    }

    /**
     * Called by the cache during refresh/populate operations to
     * initialize a property to a new value.
     */
    void initializeCachedProperty(Property prop, Object value) {
        initializeReplicaValue(prop, value);
    }

    /**
     * Initialize the value of a replica property, given the property's
     * string name. In a view member, replica properties are cached
     * by this method.
     */
    void initializeReplicaValue(String prop_name, Object value) {

        int cacheIndex = indexForName(prop_name);
        // A property without a cache slot is not stored. The object is still marked not new either
        // way.
        if (cacheIndex >= 0) {
            getReplica().put(cacheIndex, value);
        }
        setNew(false);
    }

    /**
     * Initialize the value of a replica property, given the property
     * to initialize. In a view member, replica properties
     * are cached by this method.
     */
    void initializeReplicaValue(Property prop, Object value) {

        int cacheIndex = prop.getCacheIndex();
        // A property without a cache slot is not stored. The object is still marked not new either
        // way.
        if (cacheIndex >= 0) {
            getReplica().put(cacheIndex, value);
        }
        setNew(false);
    }

    void discardCachedValue(int cacheIndex) {
        // With no cached object there is no replica to remove a value from.
        if (getCachedObject() != null) {
            getReplica().remove(cacheIndex);
        }
    }

    /**
     * Returns from the cache the value of a property, given the string
     * name of the property.
     */
    public Object getCachedValue(String prop_name) throws NoSuchPropertyException {
        return getCachedValue(getType().getProperties().find(prop_name));
    }

    /**
     * Returns the replica value of the given property. If the value has
     * not been cached yet, a new object gets the generic default value and
     * any other object retrieves its data from the server.
     */
    Object getReplicaValue(Property prop) {

        int cacheIndex = prop.getCacheIndex();
        if (!getReplica().hasValue(cacheIndex)) {
            // A new object has nothing on the server to fetch, so the generic default is stored in
            // the replica and later reads find it there.
            if (isNew()) {
                getReplica().put(cacheIndex, prop.getGenericDefaultValue());
            }
            else {
                String failedSite =
                    getType().getName()+".get(\""+prop.getName()+"\")";
                // The property that forced a server round trip is recorded on the server for the
                // duration of the fetch. The finally block clears it even when the fetch throws.
                getProject().getServer().setPropertyTriggersServerFetch(prop.getName());
                try {
                    NetMonitor.println(
                        Res.formatKey("FETCH_TRIGGERED_NET_MONITOR_MSG_FMT", new Object[] { failedSite }));
                    // If the cached data was laid out for a different number of cacheable
                    // properties than the property's type now has, its slots do not match the
                    // property's cache index, so it is dropped before the fetch refills it.
                    if (((ViewMember_Data)getCachedObject()).m_typeData.getCacheablePropertyCount()
                        != prop.getType().getCacheablePropertyCount()) {
                        //The replica data doesn't match the new property, so
                        //throw out the replica
                        setCachedObject(null);
                    }
                    retrieveReplicatedData(getProject().getServer());
                }
                finally {
                    getProject().getServer().setPropertyTriggersServerFetch(null);
                }
            }
        }
        return getReplica().get(cacheIndex);
    }

    /**
     * Returns from the cache the value of the given property, going through
     * the view when this object belongs to one.
     */
    Object getCachedValue(Property prop) {
        if (m_view != null) {
            return getView().getCachedValue(this, prop);
        }
        else {
            return getMyCachedValue(prop);
        }
    }

    /**
     * Returns from the cache the value of the given property without going
     * through the view. A newly set value takes precedence over the
     * replica value.
     */
    Object getMyCachedValue(Property prop) {
        int cacheIndex = prop.getCacheIndex();
        return hasNewValue(cacheIndex) ?
            getNewData().get(cacheIndex) :
            getReplicaValue(prop);
    }

    /**
     * Sets the value of a property in the cache, given the property's
     * string name.
     */
    public Object setCachedValue(String prop_name, Object value) {
        return setCachedValue(getType().getProperties().find(prop_name), value);
    }

    /**
     * Sets the value of a property in the cache, given the property
     * to set.
     */
    public Object setCachedValue(Property prop, Object value) {
        //Before setting the value, validate the workflow transition that is
        //happening as a result of the change to the cache
        authorizeForWorkflow(prop, value);

        return setValueEx(prop, value, false);
    }

    Object setValueEx(Property prop, Object value, boolean ignoreFlowOrder) {
        Object result = null;
        if (getView() != null) {
            result = getView().setCachedValue(this, prop, value);
        }
        else {
            result = setMyCachedValue(prop, value);
        }

        // Only a caller passing true skips re-syncing the cache with the workflow. setCachedValue
        // always passes false.
        if (!ignoreFlowOrder) {
            //Make sure the cache agrees with the workflow.
            initializeFromWorkflow(prop);
        }

        return result;
    }

    /**
     * Sets the value of a property in the cache, given the property
     * to set, without going through the view.
     */
    Object setMyCachedValue(Property prop, Object value) {
        Object result = null;
        Object obj = null;
        // A non-null value is converted with the property's toValue. A null value is replaced by
        // the property's own null value, so the cache never holds a raw null for a set property.
        if (value != null) {
            obj = prop.toValue(value);
        }
        else {
            obj = getNullValue(prop);
        }

        // A comment is always flagged as dirty.
        boolean dirty_state = true;

        // Every property except Comment is flagged dirty only when the converted value differs
        // from the replica value. The new value is stored in either case, so an unchanged value is
        // kept but not sent as a change.
        if (!prop.getName().equals("Comment")) {
            //If the value is the same as the current value, then it
            //really isn't a dirtying operation.  If it is the same,
            //then store the new value, but don't flag the property
            //as dirty.
            dirty_state = !Property.areValuesEqual(obj, getReplicaValue(prop));
        }

        int cacheIndex = prop.getCacheIndex();
        result = getNewData().put(cacheIndex, obj);
        setDirty(cacheIndex, dirty_state);
        return result;
    }

    /**
     * Returns <b>true</b> if all cacheable properties of this object
     * have values.
     */
    boolean hasAllValues() {
        // Cacheable properties occupy slots 0 through count minus 1.
        for (int i=0; i < getType().getCacheablePropertyCount(); i++) {
            if (!hasValue(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieves the properties of this object from the server and updates
     * the cache with the results.
     */
    void retrieveReplicatedData() {
        retrieveReplicatedData(getServer());
    }

    void retrieveReplicatedData(Server server) {
        Vector v = new Vector();
        v.addElement(this);
        new PopulateViewMembers(server).populateValues(v, null, false);
    }

    /**
     * Returns a read-only collection of the traces of this artifact,
     * optionally including its links as traces.
     *
     * @param link <b>true</b> to include the links of this artifact;
     * <b>false</b> to leave them out.
     * @return a read-only <code>TraceCollection</code>.
     *
     * @see #findLinks()
     */
    public TraceCollection getTraces(boolean link) {
        TraceCollection tmcTraces = new TraceCollection();
        if (link) {
            // Links come first in the collection, followed by the traces found by the trace
            // finder. The result is read-only.
            Link links[] = findLinks();
            for (int i = 0; i < links.length; i++) {
                Trace t = new LinkToTraceAdapter(links[i]);
                // The adapter is marked not new only while it is added to the collection. It is
                // set back to new right after.
                t.m_bIsNew = false;
                tmcTraces.add(t);
                t.m_bIsNew = true;
            }
        }

        TraceCollection dot = getServer().getApplication().getTraceFinder().getTraces(this, TraceFinder.Direction.ANY, TraceFinder.PinType.ANY);
        Trace[] ats = (Trace[]) dot.toArray(new Trace[dot.size()]);
        for (int i = 0; i < ats.length; i++) {
            tmcTraces.add(ats[i]);
        }

        tmcTraces.setReadOnly(true);
        return tmcTraces;
    }

    /**
     * Returns an array of all <code>Link</code> objects emanating
     * from or pointing to the current object.
     *
     * @return an array of <code>Link</code> objects.
     */
    public Link[] findLinks() {
        Server server = getServer();
        ViewMember vm = getView().getPeerViewMemberForServerView(this);
        // Without a peer member in the server view there is nothing to ask the server about, so no
        // links are returned.
        if (vm == null) {
            return new Link[0];
        }

        if (vm instanceof Item && !vm.isDisembodied()) {
            Folder folder = ((Item)vm).getParentFolder();
            if (folder != null) {
                folder.getObjectID();
            }
        }

        // The command runs under the view session of the peer member's view, not necessarily this
        // object's view.
        CmdGetLinks cgl = new CmdGetLinks(vm);
        cgl.execute(server.useConnection(),
                    server.getSession().getID(),
                    server.getViewSession(vm.getView()).getID(),
                    server.getComponentID(com.cylavan.ServerComponentInfo.PROJECT));
        return cgl.getLinks();
    }

    /**
     * Command macro for PROJ_CMD_LINK_GET_INFO
     */
    static class CmdGetLinks extends com.cylavan.CommandMacro {
        private ViewMember m_vm;
        private Link m_links[];

        /**
         * Construct a command to get all links to or from the specified view
         * member object.
         *
         * @param vm the view member object used to search for links.
         */
        public CmdGetLinks(ViewMember vm) {
            m_vm = vm;
        }

        /**
         * After a successful execution, returns a <b>Link[]</b> of the
         * <code>Link</code> objects.
         *
         * @return an array of <code>Link</code> objects.
         */
        public Link[] getLinks() {
            return m_links;
        }

        /**
         * Returns <b>true</b> to indicate that this command can be
         * automatically retried.
         */
        public boolean isRetrySupported() {
            return (true);
        }

        /**
         * Pushes the request data onto the argument stack.
         */
        public void push(com.cylavan.Command cmd)
            throws java.io.IOException {

            if (m_vm == null) {
                com.cylavan.util.Assert.internalError("CmdGetLinks.push()");
            }
            pushImpl(cmd, m_vm);
        }

        protected static void pushImpl(com.cylavan.Command cmd, ViewMember vm)
            throws java.io.IOException {

            // The request is this member's command VMID followed by a time of 0.0.
            cmd.writeInt(vm.getCommandVMID());
            cmd.writeTime(0.0D);
        }

        /**
         * Pops the response data off of the result stack.
         */
        public void pop(com.cylavan.Command cmd)
            throws java.io.IOException {

            if (m_vm == null) {
                com.cylavan.util.Assert.internalError("CmdGetLinks.pop()");
            }
            m_links = popImpl(cmd, m_vm);
        }

        protected static Link[] popImpl(com.cylavan.Command cmd, ViewMember vm)
            throws java.io.IOException {

            // The response is a count followed by that many link records. A count of zero yields
            // an empty array.
            int n = cmd.readInt();
            Link[] links = new Link[n];
            for (int i = 0; i < n; i++) {
                links[i] = readLink(cmd, vm);
            }
            return links;
        }

        private static Link readLink(com.cylavan.Command cmd, ViewMember vm)
            throws java.io.IOException {

            Server server = vm.getServer();
            Link lnk = new Link(vm, server, vm.getView());
            lnk.setID(cmd.readInt());
            lnk.setCreatedUserID(cmd.readInt());
            lnk.setCreatedTime(new com.cylavan.util.DateTime(cmd.readTime()));

            // Fields must be read in exactly the order the server writes them. Each link record is
            // parent view ID, parent type ID, parent dot notation, then the child fields and
            // finally the comment.
            int viewIDParent = cmd.readInt();
            int typeIDParent = cmd.readInt();
            String dotNotParent = cmd.readString();
            // The parent endpoint's folder is the item's parent folder object ID. It stays -1 for
            // a non-Item, a disembodied item, or an item without a folder.
            int itemIDParent = -1;
            if (vm instanceof Item) {
                Item item = (Item)vm;
                if (!item.isDisembodied()) {
                    Folder folder = item.getParentFolder();
                    if (folder != null) {
                        itemIDParent = folder.getObjectID();
                    }
                }
            }
            Link.Endpoint epParent = new Link.Endpoint(
                lnk, vm.getType(), vm.getCommandVMID(),
                viewIDParent, typeIDParent, new DotNotation(dotNotParent),
                vm.getView().getViewID(), itemIDParent
            );

            int kidViewID = cmd.readInt();
            // The parent folder item ID comes between the child's view ID and the child's folder
            // ID in the stream.
            lnk.setParentFolderItemID(cmd.readInt());
            int kidFolderID =
                cmd.readInt();

            int kidVMID =
                cmd.readInt();
            com.cylavan.Type t =
                server.getTypes().find(cmd.readInt());
            int viewIDKid = cmd.readInt();
            int typeIDKid = cmd.readInt();
            // These two strings are part of the record but not kept. They are read only to advance
            // the stream to the child's dot notation.
            cmd.readString();
            cmd.readString();
            String dotNotKid = cmd.readString();
            Link.Endpoint epKid = new Link.Endpoint(
                lnk, t, kidVMID,
                viewIDKid, typeIDKid, new DotNotation(dotNotKid),
                kidViewID, kidFolderID
            );

            lnk.setComment(cmd.readString());
            lnk.setParentEndpoint(epParent);
            lnk.setChildEndpoint(epKid);
            return lnk;
        }

        private static final CommandRoute m_route
            = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10300,
            "PROJ_CMD_LINK_GET_INFO"
        );

        com.cylavan.CommandRoute getCommandRoute() {
            return m_route;
        }

    }


    /**
     * Returns the text value of the specified property in a
     * presentation-friendly form.
     *
     * @param prop the property that is to be returned.
     *
     * @return a <code>String</code> that represents the value of the
     * property.
     */
    public String getDisplayValue(Property prop) {
        return prop.getDisplayValue(getDefaultValue(prop));
    }

    /**
     * Discards all properties from the cache. If any properties are
     * modified and the <code>save()</code> operation has not been called
     * before this method, those changes will be lost.
     */
    void discard() {
        if (getView() == null) {
            discardMyself();
        } else {
            getView().discard(this);
        }
    }

    void validateForPut(String prop_name, Property prop, Object value) {
        if (!isDisembodied() && m_parentFolder != null && !m_parentFolder.isDisembodied()) {
            getServer();
        }
        super.validateForPut(prop_name, prop, value);
    }

    /**
     * Discards all properties of this object from the local cache.
     * If any properties have been inserted or modified, and the
     * changes have not been saved to the server, the values are
     * destroyed. An object from history keeps its ID and revision number.
     */
    void discardMyself() {
        // Only an object that is not from history has an entry under its VMID in the view's member
        // cache to drop.
        if (!isFromHistory()) {
            getView().getViewConfigCacheManager().getViewMemberCacheManager(getType()).getCache().discard(getVMID());
        }
        Object id = null;
        Object reviNum = null;
        // ID and RevisionNumber must be read before the cached object is cleared, because clearing
        // removes them. For an object from history they are put back afterwards, so it still
        // identifies the same revision.
        if (isFromHistory()) {
            id = getCachedValue("ID");
            reviNum = getCachedValue("RevisionNumber");
        }
        setCachedObject(null);
        if (isFromHistory()) {
            getReplica().putByName("ID", id);
            getReplica().putByName("RevisionNumber", reviNum);
        }
        markClean();
    }

    boolean isDiscarded() {
        ViewMember_Data vmdata = (ViewMember_Data)super.getCachedObject();
        // Data counts as discarded when it is missing, or when it is empty and its deleted state
        // is still unknown.
        if (vmdata == null || (vmdata.isDeleted() == null && vmdata.isEmpty())) {
            return true;
        }
        return false;
    }


    void markForTransactionalDeletion(boolean delete) {
        m_markForDelete = delete;
    }

    boolean isMarkedForDelete() {
        return m_markForDelete;
    }

    /**
     * Returns <b>true</b> if the ViewMember has been deleted.  This will return
     * <b>false</b> for a ViewMember that is new and not yet in the repository or
     * for a ViewMember from history.
     *
     * @return <b>true</b> if the ViewMember has been deleted.  Otherwise
     *         <b>false</b>.
     */
    public boolean isDeleted()
    {
        if (!isNew() && !isFromHistory())
        {
            //If the object is not new and not from history then it may have
            //been discarded, so make sure all properties are cached
            if (isDiscarded() == true)
            {
                refresh();
            }

            //If the ViewMember is not yet marked deleted, then we need to check
            //the server to see if it is actually deleted.
            if (((ViewMember_Data)getCachedObject()).isDeleted() == null)
            {
                // The deleted state is set to false before the lookup, so it is no longer unknown.
                // It is raised to true only when ItemDeletedUserID is set and is not -1.
                markDeleted(false, false);
                Integer delUser =
                    (Integer)getDefaultValue(
                        getType().getProperties().find("ItemDeletedUserID"));
                if(delUser != null && delUser.intValue() != -1)
                {
                    markDeleted(true, false);
                }
            }
            return ((ViewMember_Data)getCachedObject()).isDeleted();
        }
        return false;
    }

    /**
     * Returns the time the ViewMember was deleted.  If the ViewMember has not been
     * deleted then the <code>DateTimeProperty.VALUE_NOT_SET</code> value will be returned.
     * To make sure the ViewMember has been deleted <code>isDeleted()</code> can be called.
     *
     * @return if the <code>ViewMember</code> has been deleted then the time it was deleted.
     *         otherwise <code>DateTimeProperty.VALUE_NOT_SET</code>.
     *
     * @see #isDeleted()
     */
    public DateTime getDeletedTime()
    {
        // An object that is not deleted reports VALUE_NOT_SET instead of reading ItemDeletedTime.
        if(isDeleted())
        {
            return getDateTimeValue(
                getType().getProperties().find("ItemDeletedTime") );
        }
        else
        {
            return DateTimeProperty.VALUE_NOT_SET;
        }
    }

    /**
     * Returns the <code>User</code> who deleted the ViewMember, or
     * <b>null</b> if it has not been deleted.
     */
    public User getDeletedBy()
    {
        if(isDeleted())
        {
            return(User)getValue(
                getType().getProperties().find("ItemDeletedUserID") );
        }
        else
        {
            return null;
        }
    }



    /**
     * Populates the <code>View</code> member with all properties
     * from the server.
     *
     * @see #populate(Property[])
     */

    void populate() {
        populate((Property[])null);
    }

    /**
     * Populates all specified properties from the server.
     *
     * @param propertyList the properties that are to be populated.
     *
     * @see #populate()
     */
    void populate(Property[] propertyList) {
        // The type's properties are ensured before the view decides what to fetch.
        getType().ensureProperties();
        getView().populate(this, propertyList);
    }

    /**
     * Worker method. View members calls this method once they have decided
     * that a given set of "populate" properties must be actually sought
     * from the server.
     * @param propertyList a list of properties that are to be populated.
     */
    void populateMyself(Property[] propertyList) {
        String[] populateNames = null;

        if (propertyList != null) {
            populateNames = new String[propertyList.length];
            for (int i=0; i < propertyList.length; i++) {
                populateNames[i] = propertyList[i].getName();
            }
        }
        Vector v = new Vector();
        v.addElement(this);
        // Disembodied objects and objects from history are populated without the view cache and
        // without a change event. A new object that is neither of these is not fetched at all.
        if (isDisembodied() || isFromHistory()) {
            new PopulateViewMembers(getServer()).populateValues(v, populateNames, false);
        }
        else {
            if (!isNew()) {
                // The old cached object is kept so the change event can tell whether the populate
                // replaced it.
                Cacheable cachedOld = super.getCachedObject();
                PopulateViewMembers populator = new PopulateViewMembers(getServer());
                populator.populateValues(v, populateNames, true);
                fireChangedEvent(cachedOld);
            }
        }
    }

    /**
     * Returns <B>true</B> if any of the properties in this View Member
     * require a refresh.
     */
    boolean isRefreshRequired() {
        return isRefreshRequired((Property[])null);
    }

    /**
     * Returns <B>true</B> if the given properties of this View Member
     * require a refresh.
     *
     * @param properties the properties to check.
     */
    boolean isRefreshRequired(Property[] properties) {
        return getView().isRefreshPropertiesRequired(this, properties);
    }
    /**
     * This is a worker method that performs the bulk of the work
     * for <B>isRefreshRequired</B>
     */
    boolean isRefreshMyPropertiesRequired(Property[] properties) {
        final String[] populateNames;

        if (properties == null) {
            populateNames = null;
        }
        else {
            populateNames = new String[properties.length];
            for (int i=0; i < properties.length; i++) {
                populateNames[i] = properties[i].getName();
            }
        }

        // Objects outside the view cache cannot tell which values are current, so they always
        // report that a refresh is needed.
        if (isDisembodied() || isFromHistory()) {
            // A disembodied object or one from history always
            // needs a refresh.
            return true;
        }

        Vector v = new Vector();
        v.addElement(this);
        return getView().getViewConfigCacheManager().
            getViewMemberCacheManager(getType()).getCache().isRefreshRequired(v.toArray(), populateNames);
    }

    /**
     * Refreshes all properties from the server. If a property has
     * been modified but not saved, those modifications will be lost.
     *
     * @see #isRefreshRequired()
     * @see #refresh(Property[])
     */
    void refresh() {
        refresh((Property[])null);
    }

    /**
     * Refreshes the specified properties from the server. If the properties
     * are modified and the <code>save()</code> operation has not been called,
     * changes to those properties will be lost.
     *
     * @param properties the properties that are to be refreshed.
     *
     * @see #isRefreshRequired(Property[])
     * @see #refresh()
     */
    void refresh(Property[] properties) {
        // The type's properties are ensured before the view decides what to refresh.
        getType().ensureProperties();
        getView().refresh(this, properties);
    }

    /**
     * Worker method.  The ViewMember uses this method to refresh some or all
     * of its properties, as requested by the caller.
     *
     * @param refresh_property_list the list of properties to refresh.
     */
    void refreshMyself(Property[] refresh_property_list) {
        java.lang.String[] populateNames = null;

        if (refresh_property_list != null) {
            populateNames = new String[refresh_property_list.length];
            for (int i=0; i < refresh_property_list.length; i++) {
                populateNames[i] = refresh_property_list[i].getName();
            }
        }

        if (isRefreshRequired(refresh_property_list)) {
            // A disembodied object or one from history is emptied and fully repopulated. Any other
            // object is refreshed through the view's member cache and reports the change.
            if (isDisembodied() || isFromHistory()) {
                discard();  // If it's disembodied, discard everything
                populate(refresh_property_list);
            }
            else {
                Cacheable cachedOld = getCachedObject();
                Vector v = new Vector();
                v.addElement(this);
                getView().getViewConfigCacheManager().getViewMemberCacheManager(getType()).getCache().refresh(getView(), v, populateNames, null);
                fireChangedEvent(cachedOld);
            }
        }
    }

    public CacheService getCache()
    {
        return new CacheServiceEx(this);
    }

    void fireChangedEvent(Cacheable old) {
        // The comparison is by reference. A change event fires only when a populate or refresh
        // installed a different cached object. The copy carries the old data, so a listener
        // receives both the old and the current state.
        if (!(old == getCachedObject())) {
            ViewMember copy = null;
            ViewMemberEventNotifier chaNotify = getView().getViewMemberNotifier(getType(), false);
            if (chaNotify != null) {
                copy = copyViewMember(1);
                copy.setCachedObject(old);
                chaNotify.onViewMemberChanged(copy, this);
            }
        }
    }
    /**
     * Returns the rights that are associated with <b>this</b> object. If the
     * object has no view, returns the ACL of this object; otherwise the
     * view supplies the ACL.
     */
    public ACE[] getRights() {
        if (getView() == null) {
            return getMyACL();
        }
        else {
            return getView().getACL(this);
        }
    }

    ACE[] getMyACL() {
        verifyNotDisembodied();

        final int[] oids = new int[]{ getVMID() };
        ISecurable[] securables = new ISecurable[]{this};
        SecurityAccess.GetACLDetails detail = SecurityAccess.getItemACL(getServer(), getView(), oids, securables, true);
        return SecurityAccess.ACEManager.fromRaw(detail.exists(getVMID()), detail.getAceManagers(getVMID()), this);
    }

    ACE[] getCachedRights() {
        verifyNotDisembodied();

        final int[] oids = new int[]{ getVMID() };
        ISecurable[] securables = new ISecurable[]{this};
        // Unlike getMyACL, this passes false. When no details come back, the result is an empty
        // ACE array rather than null.
        SecurityAccess.GetACLDetails detail = SecurityAccess.getItemACL(getServer(), getView(), oids, securables, false);
        if(detail == null)
        {
            return SecurityAccess.ZERO_ACES;
        }
        return SecurityAccess.ACEManager.fromRaw(detail.exists(getVMID()), detail.getAceManagers(getVMID()), this);
    }

    /**
     * Returns the <code>ISecurableContainer</code> that holds this
     * ViewMember, which is its View.
     */
    public ISecurableContainer getParentContainer() {
        return getView();
    }

    /**
     * Returns <B>true</B> if the current user has each of the given Permissions.
     * Returns <B>false</B> if any one of the Permissions are not held.
     */
    public boolean hasPermissions(PermissionCollection coll){
        // A null collection counts as holding no permissions.
        if (coll == null) {
            return false;
        }

        if (getView() == null) {
            return hasMyPermission(coll.getPermissions());
        }
        else {
            return getView().hasPermission(this, coll.getPermissions());
        }
    }

    boolean hasMyPermission(int rightsFlag) {
        verifyNotDisembodied();
        return SecurityAccess.itemAccessTest(getServer(),
                getView(), getVMID(), rightsFlag);
    }

    /**
     * Precondition: prop is server-calculated and has no unsaved change; either violation is an
     * internal error. The value is removed from both the cache and any pending new data, and the
     * dirty flag is cleared.
     */
    void removeCachedServerCalculatedProperty(Property prop)
    {
        if (!prop.isServerCalculated())
            Assert.internalError("ViewMember.removeCachedServerCalculatedProperty(), !prop.isServerCalculated()");
        int index = prop.getCacheIndex();
        if (isDirtyProperty(index))
            Assert.internalError("ViewMember.removeCachedServerCalculatedProperty(), isDirty( index )");
        discardCachedValue(index);
        if (m_newData != null)
            getNewData().remove(index);
        setDirty(index, false);
    }

    /**
     * Sets the ACL for this ViewMember. If the ViewMember belongs to a View,
     * the ACL is set through that View.
     * See {@link View#setACL(ViewMember, ACE[])}
     * @param aces aces to apply
     */
    public void setRights(ACE[] aces)
    {
        // A member of a View has its ACL set through that View; otherwise it is set directly.
        if (getView() == null)
            setMyACL(aces);
        else                       
            getView().setACL(this, aces);
    }

    void setMyACL(ACE[] aces)
    {
        verifyNotDisembodied();
        // Setting the ACL needs a live object, and the verify call on the previous line enforces
        // that.
        SecurityAccess.setItemACL(getServer(), getView(), getVMID(), getObjectID(), getType().getID(), aces);
    }

    /**
     * Returns the Folder to which this item belongs.
     * @return the ViewMember's Folder
     */
    protected Folder getParentFolder()
    {
        verifyNotDisembodied();
        // The parent folder is fetched from the server once and then cached in m_parentFolder.
        if (m_parentFolder == null)
        {
            m_parentFolder = getServer().getParentFolder(this);
        }
        return m_parentFolder;
    }

    /**
     * True only when both views come from the same server, viewA has a parent view, that parent is
     * accessible, and its view ID equals viewB's. With no parent view the result is false.
     */
    static boolean isReverseShare(View viewA, View viewB)
    {
        if (!fromSameServer(viewA, viewB))
            return false;

        // Am I a reverse-share from viewA?
        View parentView = viewA.getParentView();
        if (parentView != null)
        {
            if (!parentView.isAccessible())
                return false;

            if (parentView.getViewID() == viewB.getViewID())
                return true;
        }
        return false;
    }

    static boolean fromSameServer(View viewA, View viewB)
    {
        // The servers count as the same when they are the same object or share a repository ID.
        return viewA.getServer() == viewB.getServer()
                || viewA.getServer()
                        .getRepositoryID()
                        .equals(viewB.getServer().getRepositoryID());
    }

    static boolean fromSameServer(ViewMember viewMember,
            ViewMember viewMember2)
    {
        return fromSameServer(viewMember.getView(), viewMember2.getView());
    }

    /**
     * Shares this item into the target Folder.
     * @param target the Target Folder to add the item to.
     * @return the shared item
     * @throws IllegalArgumentException if the Target Folder is from a
     *         different Server than the current object.
     */
    ViewMember shareImpl(Folder target, boolean increaseVersionAfterShare,
            boolean deduceSharedVersion, boolean canCollideNames,
            boolean isReversing, boolean isRrsImplicityReverseShare)
    {
        if (target == null)
            Assert.nullArgument("Folder");
        if (!fromSameServer(target, this))
            throw new IllegalArgumentException(Res // $NON-NLS-1
                    .getString("SHARE_ITEMS_WITHIN_SAME_SERVER"));
        target.verifyNotDisembodied();
        
        Server server = getServer();
        com.cylavan.Type type = getType();

        // The share is taken as of this item's modification time. The command may replace that
        // time for an implicit reverse share.
        CmdShareItem cmd = new CmdShareItem(target, this,
                deduceSharedVersion, ViewConfiguration
                        .createFrom(getModifiedTime()), canCollideNames,
                isReversing, isRrsImplicityReverseShare);
        cmd.execute(server.useConnection(), server.getSession().getID(), server
                .getViewSession(target.getView()).getID(), type.getClassID());
        // The command added the item to the target folder
        ViewMember itemReference = server.newViewMember(type, target.getView());
        // The new item's VMID is known only from the server's reply, so it is set after execute.
        itemReference.setVMID(cmd.getItemID());
        itemReference.getType().ensureProperties();

        copySharedProperties(itemReference);
        // The cached values are copied before the new item is added to the target View's
        // collection, so the collection holds the item with its values in place.
        attach(itemReference, target);

        // With MPX enabled, this item's cached ShareState is dropped so the next read reflects the
        // new share.
        if (getServer().isMPXEnabled())
            discardCachedValue(getType().indexForName("ShareState")); // $NON-NLS-1

        return itemReference;
    }

    private static final class CmdShareItem extends CommandMacro
    {
        public CmdShareItem(Folder folder, ViewMember vm,
                boolean incVerAfterShare, ViewConfiguration shareConfig,
                boolean setMasterReparentVerID, boolean reverseShare,
                boolean isRrsImplicitReverseShare)
        {
            m_vm = vm;
            m_folder = folder;
            m_view = m_vm.getView();
            // Items are read at the View's configuration, except deleted ones.
            m_config = m_view.getConfiguration();

            // A deleted item is read at its own modification time.
            if (m_vm.isDeleted())
                m_config = ViewConfiguration.createFrom(m_vm.getModifiedTime());
            m_shareConfig = shareConfig;
            m_branchOnShare = setMasterReparentVerID;
            m_nativeReverseShare = reverseShare;
            // An implicit native reverse share is made at the current server time.
            if (m_nativeReverseShare && isRrsImplicitReverseShare)
                m_shareConfig = ViewConfiguration
                        .createFrom(DateTime.CURRENT_SERVER_TIME);
        }

        @Override
        public boolean isRetrySupported()
        {
            // Retry follows the rule for edit commands, while the read-only commands in this class
            // always allow retry.
            return isRetrySupportedForEditCommand();
        }

        public int getItemID()
        {
            return m_newVMID;
        }

        /**
         * The field order of this request is fixed. Exactly one item is sent, which is why pop
         * expects a count of 1.
         */
        public void push(Command cmd) throws IOException
        {
            cmd.writeGUID(m_vm.getServer().getRepositoryID());
            cmd.writeInt(m_view.getViewID());
            m_config.writeGuts(cmd);
            cmd.writeInt(m_folder.getCommandVMID());
            cmd.writeInt(1);
            cmd.writeInt(m_vm.getCommandVMID());
            // Should we increase item version number after sharing
            cmd.writeBoolean(true);
            cmd.writeBoolean(m_nativeReverseShare);
            m_shareConfig.writeGuts(cmd);
            cmd.writeBoolean(m_branchOnShare);
            // The object ID is sent only when branching on share; otherwise -1.
            cmd.writeInt(m_branchOnShare ? m_vm.getObjectID() : -1);
        }

        public void pop(Command cmd) throws IOException
        {
            int count = cmd.readInt();
            if (count != 1)
                Assert.internalError("CmdShareItem.pop(), count=" + count + "."); // $NON-NLS-1$ // $NON-NLS-2
            m_newVMID = cmd.readInt();
        }

        private ViewMember m_vm;
        private View m_view;
        private ViewConfiguration m_config;
        private ViewConfiguration m_shareConfig;

        private boolean m_branchOnShare;
        private boolean m_nativeReverseShare;
        private Folder m_folder;
        private int m_newVMID;
        CommandRoute getCommandRoute()
        { return m_route; }
        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE, 524288, 
            2022,
            "PROJ_CMD_SHARE_ITEMS" );
    }

    /**
     * Copies every non-client-calculated, non-view-specific property that has a value here into
     * child's cache, and drops child's view-specific values. Client-calculated properties and
     * properties without a value here are left alone.
     */
    void copySharedProperties(ViewMember child)
    {
        Object[] propArray = getType().getProperties().toArray();
        ViewMember_Data data = (ViewMember_Data)child
                .getCachedObject();
        for (int i = 0; i < propArray.length; i++)
        {
            Property prop = (Property) propArray[i];
            if (!prop.isClientCalculated() && !prop.isViewSpecific()
                    && hasValue(prop.getName()))
            {
                data.putByName(prop.getName(), getDefaultValue(prop));
            } else if (prop.isViewSpecific())
            {
                int index = data.indexForName(prop.getName());
                data.remove(index);
            }
        }
        // The child is marked undeleted and clean so the copied values are not treated as pending
        // edits.
        data.setDeleted(false);
        data.setDirty(false);
    }

    /**
     * Defaults: use the tip, do not reuse the version, use the current time.
     */
    public Hashtable reverseShareToImpl(Folder target, View tip, Item sourceItem,
            ViewMemberBehavior theBehavior, Share share)
    {
        return reverseShareToImpl(target, tip, true, sourceItem, false, true,
                theBehavior, share);
    }

    /**
     * Reverse-Shares this item back into the target Folder.
     * @param toFolder
     *            The reverse-shared object will be located under this Folder
     * @param tipView
     *            The tip View of this item's View, or null to have it
     *            created here.
     * @param sourceItem
     *            The reverse-sharing result must have the same content as this
     *            item, so its property values override the newly
     *            reverse-shared values.
     * @return a table mapping the reverse-shared ViewMember to the
     *         ViewMember it was shared from.
     * @throws IllegalArgumentException
     *             if tipView is not the tip of this item's View
     */
    Hashtable reverseShareToImpl(Folder toFolder, View tipView, boolean useTip,
            ViewMember sourceItem, boolean reuseVersion, boolean useCurrentTime,
            ViewMemberBehavior theBehavior, Share share)
    {
        if (toFolder == null)
            Assert.nullArgument("Folder"); // $NON-NLS-1

        verifyNotDisembodied();
        View theView = getView();

        // A supplied tipView must have the same ID as this item's View and a tip configuration;
        // otherwise the call is rejected before anything is shared.
        if (tipView != null
                && (theView.getID() != tipView.getID() || !tipView
                        .getConfiguration().isTip()))
        {
            String msg = Res.getString("REVERSE_SHARE_FROM_WRONG_VIEW"); // $NON-NLS-1
            throw new IllegalArgumentException(msg);
        }

        ViewConfiguration cfg = theView.getConfiguration();

        // Only a tip, non-history object is shared directly; anything else is redirected to the
        // tip's copy of the same VMID.
        if (!isFromHistory() && cfg.isTip())
        {
            Folder parent = getParentImpl();
            Server server = getProject().getServer();
            boolean startedTransaction = false;
            // The transaction is started only when none is open, and only then committed or rolled
            // back here; a transaction the caller already holds is left for the caller to finish.
            if (!(startedTransaction = !server.isInTransaction()))
            {
                // Leave it
            } else
                server.beginTransaction();

            ViewMember reversed = null;
            boolean savedChildren = false;
            try
            {
                try
                {
                    // A missing sourceItem marks the reverse share as implicit, which makes the
                    // command share at the current server time.
                    reversed = reverseShareImpl(toFolder, useTip,
                            sourceItem == null ? true : false);
                } catch (ServerException ex)
                {
                    throw ex;
                }

                // The sourceItem and reversed must have the same content.
                ViewMember src = reversed, trg = this;
                // A differing version means the reversed item must be rolled back to sourceItem's
                // content. A branchable item first gets a comment and a forced update on this
                // object before the values are copied.
                if (sourceItem != null
                        && src.getViewVersion() != sourceItem.getViewVersion())
                {

                    if (isBranchable())
                    {
                        trg.setComment(Res // $NON-NLS-1
                                .getString("BRANCH_AFTER_REVERSE_SHARE_NON_TIP"));
                        trg.forceUpdate();
                    }
                    String rev = sourceItem.getDotNotation().toString();
                    src.makeRevisionFrom(sourceItem, Res.formatKey( // $NON-NLS-1
                            "REVERSE_SHARE_OF_NON_TIP_CAUSES_ROLLBACK_FMT", //$NON-NLS-1
                            new Object[] { rev }), true, null);

                }

                if (startedTransaction)
                    server.commitTransaction();
            } catch (Throwable x)
            {
                if (startedTransaction)
                    server.rollbackTransaction();

                rollbackReverseShare(reversed, toFolder, parent, savedChildren);
                if (x instanceof RuntimeException)
                    throw (RuntimeException) x;
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(x);
            }
            Hashtable rs = new Hashtable();
            rs.put(reversed, this);

            discardLockProperties(this, reversed);

            return rs;
        }
        // Not from the tip: reverse-share the tip's version of this item.
        else
        {
            if (tipView == null)
                tipView = new View(theView, ViewConfiguration.createTip());

            ViewMember tipReference = tipView.findViewMember(
                    (ViewMember.Type) getType(), getVMID());

            if (tipReference == null)
            {
                String msg = Res.getString("REVERSE_SHARE_ITEM_MISSING_FROM_TIP"); // $NON-NLS-1
                throw new IllegalStateException(msg);
            }
            // When the tip already holds this version no content rollback is needed, so null is
            // passed and the version check in the tip branch is skipped.
            ViewMember refNum = this;
            if (tipReference.getViewVersion() == getViewVersion())
                refNum = null;
            // The recursive call runs on the tip's copy, so it takes the tip branch; its view must
            // match tipView or the argument check throws.
            return tipReference.reverseShareToImpl(toFolder, tipView, true,
                    refNum, true, useCurrentTime, theBehavior, share);
        }
    }

    ViewMember reverseShareImpl(Folder toFolder, boolean reuseVersion,
            boolean reverseWasImplicit)
    {
        return shareImpl(toFolder, reuseVersion, true, true, true,
                reverseWasImplicit);
    }

    Folder getParentImpl()
    {
        return getView().getRootFolder();
    }

    /**
     * Copies the non-calculated, user-modifiable property values of srcItem
     * into this object and, if updateNow is set and something changed,
     * updates it with the given comment.
     */
    void makeRevisionFrom(ViewMember srcItem, String message, boolean updateNow,
            java.io.File associatedFile)
    {
        // For branchable types, srcItem must share this item's root object.
        if (m_type.isBranchable() && this.getRootObjectID() != srcItem.getRootObjectID())
            Assert.internalError("Item.makeRevisionFrom()");

        Property[] properties = (Property[]) getType()
                .getProperties().toArray(new Property[0]);
        Property prop;
        for (int i = 0; i < properties.length; i++)
        {
            prop = properties[i];
            // Only non-calculated, user-modifiable properties are copied.
            if (!prop.isCalculated())
                if (prop.isUserModifiable())
                    setCachedValue(prop, srcItem.getDefaultValue(prop));
        }
        // Nothing is sent when the copy changed nothing; the comment is set only when an update
        // follows.
        if (updateNow && isDirty())
        {
            if (message != null)
                setComment(message);
            update();
        }
    }

    /**
     * Both objects use the cache index from src's type, so both rely on the same layout for these
     * properties.
     */
    private static void discardLockProperties(ViewMember src, ViewMember trg)
    {
        // Discard the cached lock properties of both objects.
        int index = src.getType().indexForName("ExclusiveLocker"); // $NON-NLS-1
        ((ViewMember_Data) src.getCachedObject())
                .remove(index);
        ((ViewMember_Data) trg.getCachedObject())
                .remove(index);
        index = src.getType().indexForName("NonExclusiveLockers"); // $NON-NLS-1
        ((ViewMember_Data) src.getCachedObject())
                .remove(index);
        ((ViewMember_Data) trg.getCachedObject())
                .remove(index);
    }

    void rollbackReverseShare(ViewMember INOUTreverseShared, Folder target,
            Folder oldParent, boolean savedChildren)
    {
        // A null reversed item means the share never completed, so there is nothing to detach or
        // discard.
        if (INOUTreverseShared != null)
        {
            if (target != null)
                detach(INOUTreverseShared, target);
            INOUTreverseShared.discard();
        }
    }

    void attach(ViewMember reverseShared, Folder target)
    {
        ViewMemberCollection col = target.getView().getViewMembers(
                (ViewMember.Type) reverseShared.getType());
        // The collection is opened for writing only for the add and is made read-only again in
        // finally, even if add throws.
        try
        {
            col.setReadOnly(false);
            col.add(reverseShared, false);
        } finally
        {
            col.setReadOnly(true);
        }
    }

    void detach(ViewMember reverseShared, Folder target)
    {
        ViewMemberCollection col = target.getView().getViewMembers(
                (ViewMember.Type) reverseShared.getType());
        try
        {
            col.setReadOnly(false);
            col.remove(reverseShared);
        } finally
        {
            col.setReadOnly(true);
        }
    }

    /**
     * The type is looked up by name in the given server's type table, so that server must define a
     * type with the same name.
     */
    void relocate(Server server, View srcServerView)
    {
        m_type = server.getTypes().find(getType().getName());
        setView(srcServerView);
    }

    boolean isFirstShareOfNewBranch(Share derivedItem)
    {
        return derivedItem != null ? derivedItem.isFirstOfItsBranch() : false;
    }

    boolean isRootShareImpl()
    {
        com.cylavan.Type itemType = getType();
        com.cylavan.Property propShareState;
        // ShareState, when the type has it, decides the answer: anything other than DERIVED_SHARE
        // is a root share. The value is populated first if it is not cached.
        if (itemType.getProperties().find("ShareState") != null)
        { // $NON-NLS-1
            propShareState = itemType.getProperties().find("ShareState"); // $NON-NLS-1
            if (!hasValue(propShareState.getName()))
                populate();
            if (isPopulated(new Property[] { propShareState }))
            {
                return getIntegerValue(propShareState) != ShareState.DERIVED_SHARE
                        .getID();
            }
        }
        // Without ShareState, the share tree decides. No share, or an IllegalStateException from
        // the parent lookup, yields false.
        Share share = getShare();
        if (share != null)
        {
            try
            {
                return share.getParentShare() == null;
            } catch (IllegalStateException e)
            {
                return false;
            }
        } else
            return false;
    }

    /**
     * Gets the Item Reference object associated with this ViewMember, if the
     * Item is shared.
     * @return the specific Item Reference associated with the current item, or
     *         null if no Item Reference number exists.
     */
    public Share getShare(ViewConfiguration config)
    {
        verifyNotDisembodied();
        getServer().getTypes().SHARE.ensureProperties();
        Server server = getServer();
        CmdGetItemReference cmd = new CmdGetItemReference(
                server.getTypes().SHARE, getCommandVMID(), config);
        cmd.execute(server.useConnection(), server.getSession().getID(),
                server.getViewSession(getView()).getID(), server.getComponentID(
                        ServerComponentInfo.PROJECT));
        // Every call sends a server request, and the reply is not cached.
        return cmd.getItemReference();
    }

    private static final class CmdGetItemReference extends CommandMacro
    {
        CommandRoute getCommandRoute()
        { return m_route; }
        
        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE, 0, 
            10063,
            "PROJ_CMD_GET_ITEM_REFERENCE" );

        public CmdGetItemReference(com.cylavan.Type type, int itemID,
                ViewConfiguration config)
        {
            m_itemID = itemID;
            m_config = config;
            m_type = type;
        }

        @Override
        public boolean isRetrySupported()
        {
            return true;
        }

        public Share getItemReference()
        {
            return m_itemReference;
        }

        public void push(Command cmd) throws IOException
        {
            cmd.writeInt(m_itemID);
            m_config.writeGuts(cmd);
        }

        public void pop(Command cmd) throws IOException
        {
            // A reply with a count of 0 still yields a Share, one with no property values set.
            m_itemReference = new Share(m_type);
            int count = cmd.readInt();
            for (int i = 0; i < count; i++)
            {
                int propID = cmd.readInt();
                Variant v = Variant.read(cmd);
                m_itemReference.setByPropertyID(propID, v.getData());
            }
        }

        private int m_itemID;
        private ViewConfiguration m_config;
        private Share m_itemReference;
        private com.cylavan.Type m_type;
    }

    /**
     * Gets the item reference that is directly associated with this object, if
     * any.
     * @return the Item Reference associated with the specific item, or null if
     *         there is none.
     */
    public Share getShare()
    {
        // All shares are fetched, and the one with this item's VMID is returned; null if none
        // matches.
        Share[] refs = getAllShares();
        for (int i = 0; i < refs.length; i++)
        {
            Share ref = refs[i];
            if (ref.getVMID() == getVMID())
                return ref;
        }
        return null;
    }

    /**
     * Gets all of the Item Reference objects for the current item
     * @return an array of all the Item References for this item.
     */
    public Share[] getAllShares()
    {
        verifyNotDisembodied();
        getServer().getTypes().SHARE.ensureProperties();
        return getReferencesImpl();
    }

    private Share[] getReferencesImpl()
    {
        Server server = getServer();
        // The request is made for the peer object in the server view, with ID and RevisionNumber
        // populated first.
        ViewMember viewMember = getView().getPeerViewMemberForServerView(this);
        com.cylavan.Type itemRefsType = viewMember.getType();
        Property[] properties = new Property[2];
        
        properties[0] = itemRefsType.getProperties().find("ID");
        properties[1] = itemRefsType.getProperties().find("RevisionNumber"); //$NON-NLS-1
        viewMember.populate(properties);
        ItemRefsCommand cmd = new ItemRefsCommandEx(viewMember,
                server);
        cmd.execute(server.useConnection(), server.getSession().getID(), server
                .getViewSession(viewMember.getView()).getID(), server
                .getComponentID(ServerComponentInfo.PROJECT));
        Share[] itemRefs = cmd.getReferences();

        // Set up the parent/children relationship among item references.
        buildShareTree(itemRefs);

        return itemRefs;
    }

    /**
     * Establishes the parent/child relationships between item references in a
     * flat list containing one or more item reference trees packed in a
     * depth-first order. References left over after the first tree get no
     * children.
     * @param itemRefs
     *            all the item references for an item.
     */
    private void buildShareTree(Share[] itemRefs)
    {
        // References come depth-first, each followed by its derived subtree. For example,
        // A(derived 2), B(0), C(1), D(0), E gives A the children B and C, gives C the child D,
        // returns index 4, and leaves E with null children.
        if (itemRefs != null && itemRefs.length > 0)
        {
            int lastIndex = buildShareTree(itemRefs[0], null, 1, itemRefs);
            if (lastIndex != itemRefs.length)
            {
                for (int i = lastIndex; i < itemRefs.length; i++)
                {
                    Share node = itemRefs[i];
                    node.setChildren(null);
                }
            }
        }
    }

    /**
     * Recursively builds the Item Reference tree below one node.
     * @param child  the node whose children are collected
     * @param currentNode  the parent of child
     * @param currentIndex  the index of the next unused reference in itemRefs
     * @param itemRefs  the references in depth-first order
     * @return the index of the first reference not taken into the tree
     */
    private int buildShareTree(Share child,
            Share currentNode, int currentIndex,
            Share[] itemRefs)
    {
        // Set up the current parent - child relationship
        child.setParent(currentNode);
        int count = child.getDerivedCount();
        Share[] childArray = new Share[count];
        // When the list runs out early, the remaining slots of childArray stay null, so a node can
        // report more derived children than it has non-null entries.
        for (int i = 0; i < count; i++)
        {
            // Stop taking children when the list runs out.
            if (currentIndex < itemRefs.length)
            {
                Share nextChild = itemRefs[currentIndex++];
                currentIndex = buildShareTree(nextChild, child, currentIndex, itemRefs);
                childArray[i] = nextChild; // Remember derived item
            }
        }
        // Set the children
        child.setChildren(childArray);
        // Returning the advanced index lets the caller continue after this whole subtree, not just
        // after this node.
        return currentIndex;
    }

    /**
     * Returns true exactly when the current user's ID is in ReadStatusUserList. A missing list
     * gives false.
     */
    public boolean isUnread()
    {
        Object objets = getDefaultValue(getType().getProperties().find("ReadStatusUserList")); // $NON-NLS-1
        if (objets == null)
        {
            return false;
        }
        int[] curList = (int[]) objets;
        int userId = this.getProject().getServer().getSession().getUserID();
        for( int i = 0; i < curList.length; i++ )
            if( curList[ i ] == userId )
                return true;
        return false;
    }

    /**
     * Sets the read status of this Item for the current user. If the Item
     * belongs to a View, the change is made through that View.
     * @param markAsRead
     *            the read status to set.
     */
    public void modifyReadStatus(boolean markAsRead)
    {
        if (getView() == null)
        {
            modifyMyReadStatusForUser(markAsRead);
        } else
        {
            getView().modifyReadStatusForUser(this, markAsRead);
        }
    }

    void modifyMyReadStatusForUser(boolean read)
    {
        String typeTypeName = getType().getName();
        if ("Folder".equals(typeTypeName) || "File".equals(typeTypeName)) //$NON-NLS-1 //$NON-NLS-2
        {
            // Folder and File types are rejected with IllegalStateException.
            throw new IllegalStateException(typeTypeName);
        } else
        {
            // The refresh makes the following check use the server's current list.
            refresh();
            // The command is sent only when isUnread() equals the requested value; otherwise the
            // call does nothing.
            if (isUnread() != read)
                return;
            modifyMyReadStatusForUserEx(read);
        }
    }

    void modifyMyReadStatusForUserEx(boolean read)
    {
        int vmid = getVMID(); 

        CmdListSetRead cmd = new CmdListSetRead(vmid, read);
        cmd.execute(getServer().useConnection(), getServer().getSession()
                .getID(), getServer().getViewSession(getView()).getID(),
                getType().getClassID());

        // Drop the cached read status list so it is fetched again.
        int indexOfFlagList = getType().getProperties().find("ReadStatusUserList") // $NON-NLS-1
                .getCacheIndex();
        // Dropping the cached list makes the next isUnread() fetch it again.
        discardCachedValue(indexOfFlagList);
    }

    /**
     * Checks if the item is bookmarked.
     * @return Returns true if the item has been marked with the Flag
     */
    public boolean isBookmarked()
    {
        // Returns true exactly when the current user's ID is in FlagUserList. A missing list gives
        // false.
        Object objets = getDefaultValue(getType().getProperties().find("FlagUserList")); // $NON-NLS-1
        if (objets == null)
        {
            return false;
        }
        int[] curList = (int[]) objets;
        int userId = this.getProject().getServer().getSession().getUserID();
        for( int i = 0; i < curList.length; i++ )
            if( curList[ i ] == userId )
                return true;
        return false;
    }

    /**
     * Marks the item with the "bookmark" flag, or removes the mark, depending on
     * <code>flag</code> value. If the item belongs to a View, the change is
     * made through that View.
     * @param flag <code>true</code> to set a mark, <code>false</code> to reset a mark.
     */
    public void modifyBookmark(boolean flag)
    {
        // A member of a View has its flag changed through that View.
        if (getView() == null)
        {
            modifyMyFlagForUser(flag);
        } else
        {
            getView().modifyFlagForUser(this, flag);
        }
    }

    static final class CmdListSetRead extends CommandMacro
    {
        /**
         * Convenience constructor for a single item ID.
         */
        public CmdListSetRead(int id, boolean setAsRead)
        {
            m_itemIDs = new int[] { id };
            m_bSetAsRead = setAsRead;
        }

        public CmdListSetRead(int[] ids, boolean setAsRead)
        {
            m_itemIDs = ids;
            m_bSetAsRead = setAsRead;
        }

        @Override
        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            cmd.writeIntArray(m_itemIDs);
            cmd.writeBoolean(m_bSetAsRead);
        }

        /**
         * The reply carries no data.
         */
        public void pop(Command cmd) throws IOException
        {
        }

        private int[] m_itemIDs;
        private boolean m_bSetAsRead;
        CommandRoute getCommandRoute()
        { return m_route; }
        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE, 65536, 
            1014,
            "PROJ_CMD_LIST_SET_READ" );
    }


  /**
   * Sets or clears the flag for the current user on this object
   *
   * @param set true if the flag is to be set; false if the flag is to be cleared
   */
  void modifyMyFlagForUser(boolean set) {
    // Flags are not kept on folders, so they are rejected before any server call.
    if ("Folder".equals(getType().getName())) {
      throw new IllegalStateException("Folder");
    }

    // Get the view-member ID
    int vmID = getVMID();
    // Create the particular command
    CmdSetBookmark cmd = new CmdSetBookmark(vmID, set);
    // Get the server
    Server server = getServer();
    // Execute the command
    cmd.execute(server.useConnection(), server.getSession().getID(),
                server.getViewSession(getView()).getID(), getType().getClassID());

    // Flag user list could have been updated. So discard the cache
    int flagList_Index = getType().getProperties().find("FlagUserList").getCacheIndex();
    discardCachedValue(flagList_Index);
  }

  /**
   * Command that sets or clears the flag on one or more view members.
   */
  static final class CmdSetBookmark
      extends CommandMacro {

    public CmdSetBookmark(final int viewMemberID, final boolean set) {
      m_itemIDs = new int[] {viewMemberID};
      m_flagged = set;
    }

    /**
     * The array is kept, not copied, so changes made to it before execution change what is sent.
     */
    public CmdSetBookmark(final int[] viewMemberIDs, final boolean toSet) {
      m_itemIDs = viewMemberIDs;
      m_flagged = toSet;
    }

    public boolean isRetrySupported() {
      return true;
    }

    /**
     * Sends the ID count, the IDs, then the flag. The server returns no data, so pop reads
     * nothing.
     */
    public void push(Command cmd) throws java.io.IOException {
      int howMany = m_itemIDs.length;
      cmd.writeInt(howMany);
      for (int vmid = 0; vmid < howMany; vmid++) {
        cmd.writeInt(m_itemIDs[vmid]);
      }
      cmd.writeBoolean(m_flagged);
    }

    public void pop(Command cmd) throws java.io.IOException {
    }

    private int[] m_itemIDs;
    private boolean m_flagged;

    private static final CommandRoute m_route =
        new CommandRoute(Integer.MIN_VALUE,
                         1048576,
                         1001,
                         "PROJ_CMD_SET_BOOKMARK");

    CommandRoute getCommandRoute() {
      return m_route;
    }
  }

  /**
   * Get the list of VMR that matches the ViewMember's vmid
   */
  public ViewMemberRevision[] getViewMemberRevisions() {
    // The revision type's properties are loaded first because pop sets values by property ID.
    getServer().getTypes().VIEW_MEMBER_REVISION.ensureProperties();
    return CmdGetViewMemberRevisions.getViewMemberRevisions(this);
  }

  private static final class CmdGetViewMemberRevisions
      extends CmdMacroProjectSpecificCommand {

    public static ViewMemberRevision[] getViewMemberRevisions(final ViewMember vm) {
      ViewMemberRevision.Type type =
          vm.getServer().getTypes().VIEW_MEMBER_REVISION;
      final CmdGetViewMemberRevisions c =
          new CmdGetViewMemberRevisions(vm.getServer(), vm.getView(), type,
                                        vm.getCommandVMID());
      c.execute();
      return c.getViewMemberRevisions();
    }

    public CmdGetViewMemberRevisions(com.cylavan.Server server, final com.cylavan.View view,
                                     final com.cylavan.Type type, int vmid) {
      super(server, view);
      m_itemID = vmid;
      m_config = view.getConfiguration();
      m_type = type;
    }

    public ViewMemberRevision[] getViewMemberRevisions() {
      return m_ViewMemberRevisions;
    }

    public boolean isRetrySupported() {
      return true;
    }

    public void push(Command cmd) throws java.io.IOException {
      cmd.writeInt(m_itemID);
      m_config.writeGuts(cmd);
    }

    /**
     * Each revision arrives as a count of pairs of property ID and value. Pairs are applied in the
     * order read.
     */
    public void pop(Command cmd) throws java.io.IOException {
      final Vector v = new Vector();
      int numViewMemberRevisions = cmd.readInt();
      for (int i = 0; i < numViewMemberRevisions; i++) {
        final ViewMemberRevision rev = new ViewMemberRevision(m_type);
        int pairCount = cmd.readInt();
        for (int iPair = 0; iPair < pairCount; iPair++) {
          final int pid = cmd.readInt();
          final Variant var = Variant.read(cmd);
          rev.setByPropertyID(pid, var.getData());
        }
        v.addElement(rev);
      }
      m_ViewMemberRevisions = (ViewMemberRevision[])v.toArray(new ViewMemberRevision[v.size()]);
    }

    private ViewMemberRevision[] m_ViewMemberRevisions;
    private int m_itemID;
    private ViewConfiguration m_config;
    private com.cylavan.Type m_type;

    private static final CommandRoute m_route =
        new CommandRoute(Integer.MIN_VALUE,
                         0,
                         10065,
                         "PROJ_CMD_GET_ITEM_REVISIONS");

    CommandRoute getCommandRoute() {
      return m_route;
    }
  }

  Workflow getWorkflow() {
    // Null when the member has no view.
    return m_view == null ? null : m_view.getWorkflow((ViewMember.Type) getType());
  }

  /**
   * Per-member cached values keyed by view member ID. isDeleted stays null until a fetch sets it,
   * and the snapshot time stays at time zero until an item is stamped.
   */
  static class ViewMember_Data
      extends TypedResource.TypedResource_Data {
    ViewMember_Data(final int vmID, final com.cylavan.Type.MetaData typeData) {
      super(typeData);
      m_VMID = vmID;
    }

    Object copy() {
      final ViewMember_Data copy = new ViewMember_Data(m_VMID, m_typeData);
      copyInto(copy);
      return copy;
    }

    /**
     * The VMID travels through the constructor. Here the deleted flag and snapshot time are copied
     * along with the property values.
     */
    void copyInto(final ViewMember_Data copy) {
      copyMembersTo(copy);
      copy.m_bIsDeleted = m_bIsDeleted;
      copy.m_snapshotTime = m_snapshotTime;
    }

    int getID() {
      return m_VMID;
    }

    void setVMID(int vmID) {
      m_VMID = vmID;
    }

    DateTime getSnapshotTime() {
      return m_snapshotTime;
    }

    void setSnapshotTime(DateTime t) {
      m_snapshotTime = t;
    }

    void setDeleted(boolean b) {
      // Boolean.TRUE and Boolean.FALSE are singletons
      m_bIsDeleted = b ? isTrue : isFalse;
    }

    Boolean isDeleted() {
      return m_bIsDeleted;
    }

    private int m_VMID;
    private DateTime m_snapshotTime = ZERO_DATE;
    protected Boolean m_bIsDeleted;
    private static Boolean isTrue = Boolean.TRUE;
    private static Boolean isFalse = Boolean.FALSE;
    private final static DateTime ZERO_DATE = new DateTime(0d);
  }

  /**
   * Cache of view member data.
   */
  static class ViewMember_Cache
      extends TypedResource_Cache {

    ViewMember_Cache(final ViewMember_CacheManager mgr,
                     final com.cylavan.Type.MetaData typeData) {
      super(mgr.getServerCacheManager(), typeData);
      m_mgr = mgr;
    }

    public void populate(View p_view, Vector p_newElements, BitSet p_properties, EventListener p_listener) {
      Vector tviews = new Vector();
      Object tvarray[] = p_newElements.toArray();
      // Newly created view members are skipped.
      for (int i=0; i<tvarray.length; i++) {
        ViewMember tview = (ViewMember)tvarray[i];
        if (!tview.isNew()) {
          final ViewMember_Data data = (ViewMember_Data)tview.getCachedObject();
          if (!data.hasValues(p_properties)) {
            tviews.addElement(tview);
          }
        }
      }

      if (tviews.size() > 0) {
        // refresh is false, so every collected item is fetched.
        Repository rep = new Repository(p_view, p_properties, false/*refresh*/, p_listener);
        internalRefresh(rep, tviews);
      }
    }

    public void populate(com.cylavan.View view, Vector p_newViewMembers,
                         String[] p_propertyNames, EventListener p_listener) {
      if (p_newViewMembers.size() > 0) {
        // Property names are resolved against the first element's type, so all elements are taken
        // to share it. An empty vector does nothing.
        final ViewMember vm = (ViewMember)p_newViewMembers.elementAt(0);
        BitSet bs = getBitsForPropertyNames(vm.getType(), p_propertyNames);
        populate(view, p_newViewMembers, bs, p_listener);
      }
    }

    /**
     * This method determines if a <code>refresh</code> of the specified cached objects
     * is required, to ensure that
     *
     * <ol>
     *   <li>The property values of the objects have the 'freshest' possible values.</li>
     *   <li>Those specific property values of the object are loaded into memory.</li>
     * </ol>
     *
     * @param cacheables The <code>Cacheables</code> to examine.
     * @param reqBits    The <code>BitSet</code> of properties whose values should be fresh.
     * @return true if one or more of the cacheables require a refresh.
     * @see #refresh(View, Vector, BitSet, EventListener)
     */
    public boolean isRefreshRequired(Object[] cacheables, BitSet reqBits) {
      // Without MPX cached values cannot be known to be current, so a refresh is always reported.
      if (!isMPXAvailable()) {
        return true;
      }
      return (checkRefresh(cacheables, reqBits, (Vector)null));
    }

    public boolean isRefreshRequired(Object[] cacheables,
                                     String[] propertyNames) {
      BitSet reqBits;
      // An empty array never needs a refresh. Names are resolved against the first element's type.
      if (cacheables.length > 0) {
        reqBits = getBitsForPropertyNames(( (ViewMember)cacheables[0]).getType(),
                                          propertyNames);
        return (isRefreshRequired(cacheables, reqBits));
      }
      return false;
    }

    public void refresh(View view, Vector itemsToRefresh,
                        BitSet dataRequested, EventListener listener) {
      Object identity = null;
      Vector itemsToFetch = null;
      // First pass, determine if refresh is necessary and can be done with new protocol...
      if (isMPXAvailable()) {
        // Optimized behavior...
        itemsToFetch = new Vector();
        // With MPX only stale items are fetched, and nothing is sent when none are stale.
        if (!checkRefresh(itemsToRefresh.toArray(),
                          dataRequested, itemsToFetch)) {
          return;
        }
      }
      else {
        /*
         * Backwards compatible behavior - refresh all the given items.
         */
        itemsToFetch = itemsToRefresh;
      }

      // refresh is true here, so isFetchRequired lets the base cache skip entries that are fresh
      // and complete.
      Repository rep = new Repository(view, dataRequested, true, listener);

      internalRefresh(rep, itemsToFetch);
    }

    public void refresh(com.cylavan.View view, Vector itemsToRefresh,
                        String[] properties, EventListener listener) {
      if (itemsToRefresh.size() > 0) {
        final ViewMember vm = (ViewMember)itemsToRefresh.elementAt(0);
        BitSet bitset = getBitsForPropertyNames(vm.getType(), properties);
        refresh(view, itemsToRefresh, bitset, listener);
      }
    }

    public Server_CacheManager getServerCacheManager() {
      return m_mgr.getServerCacheManager();
    }

    public ViewConfiguration_CacheManager getViewConfigCacheManager() {
      return m_mgr.getViewConfigCacheManager();
    }

    /**
     * An item is stale when dirty or missing any requested value. With a null list it returns true
     * at the first stale item. Otherwise it collects every stale item and returns whether any were
     * found.
     */
    public boolean checkRefresh(Object[] p_viewMemberObjects, BitSet p_propBits, Vector updateList) {
      for (int e = 0; e < p_viewMemberObjects.length; e++) {
        // Get the View Member object
        ViewMember vm = (ViewMember)p_viewMemberObjects[e];
        // Get the cached object
        final ViewMember_Data tdata = (ViewMember_Data)vm.getCachedObject();

        if (tdata.isDirty() || !tdata.hasValues(p_propBits)) {
          if (updateList == null) {
            // No way to 'update' just a few items...
            return true;
          }
          else {
            updateList.addElement(vm);
          }
        }
      }

      return updateList != null && updateList.size() > 0;
    }

    @Override
    public boolean isFetchRequired(Cacheable cacheable, Object param) {
      Repository rep = (Repository)param;
      // For populate requests every listed entry is fetched. populate has already dropped complete
      // items.
      if (rep.isRefresh()) {
        return super.isFetchRequired(cacheable, rep) || !((ViewMember_Data)cacheable).hasValues(rep.getBits());
      }
      return true;
    }

    @Override
    public Cacheable set(Cacheable newIncoming) {
      ViewMember_Data incoming = (ViewMember_Data) newIncoming;
      ViewMember_Data existing = null;
      if (incoming != null) {
        Integer key = Variant.toInteger(incoming.getID());
        existing = (ViewMember_Data) m_contents.get(key);
        boolean modified = false;
        boolean reindex  = false;
        if (existing != null) {
          int numProperties = incoming.size();
          final boolean mpxAvailable = isMPXAvailable();
          final boolean incomingHasRevisionNumber = incoming.hasIndexForName("RevisionNumber");
          final boolean incomingHasID             = incoming.hasIndexForName("ID");
          final Integer reqRevNum = incomingHasRevisionNumber ? (Integer) incoming.getByName("RevisionNumber") : null;
          final Integer curRevNum = incomingHasRevisionNumber ? (Integer) existing.getByName("RevisionNumber") : null;
          // A missing revision number on either side counts as newer, so only two known numbers
          // where the incoming one is not greater block the carry-over below. curRevNum is read
          // only when the incoming data has a revision number.
          final boolean knownToBeNewerRev = reqRevNum == null || curRevNum == null ? true : reqRevNum.intValue() >  curRevNum.intValue();
          final Integer reqID = incomingHasID ? (Integer) incoming.getByName("ID") : null;
          final Integer curID = incomingHasID ? (Integer) existing.getByName("ID") : null;
          // The same rule applies to ID: if either value is missing, the incoming data counts as
          // newer and as having the same ID.
          final boolean knownToBeNewerID  = reqID == null || curID == null ? true : reqID.intValue() >  curID.intValue();
          final boolean sameID            = reqID == null || curID == null ? true : reqID.intValue() == curID.intValue();
          for (int i = 0; i < numProperties; i++) {
            if (incoming.hasValue(i)) {
              if (!existing.hasValue(i)) {
                modified = true;
                // Without MPX, a value that only the incoming data has also forces a reindex. With
                // MPX it is just a modification.
                if (!mpxAvailable) reindex = true;
              } else if (!Property.areValuesEqual(incoming.get(i), existing.get(i))) {
                modified = reindex = true;
              }
            } else {
              // Incoming does not have a value
              if (existing.hasValue(i)) {
                if (mpxAvailable) {
                  // With MPX, a value the incoming data lacks is copied over from the cached entry
                  // when the incoming data is known to be newer. That is either a greater ID, or
                  // the same ID with a greater revision. Such a copy alone does not count as a
                  // modification.
                  if (knownToBeNewerID || (sameID && knownToBeNewerRev)) {
                    // Keep the existing value in the newer incoming data
                    incoming.put(i, existing.get(i));
                  }
                } else {
                  // Without MPX, losing a value makes the incoming data replace the cached entry
                  // and forces a reindex.
                  modified = reindex = true;
                }
              }
            } // end if (incoming has value...
          } // end for i < numProperties...
        } else {
          modified = true;
        }
        // reindex is only ever set when a cached entry exists. That entry is marked dirty and its
        // object-ID mapping is removed before the incoming data is mapped.
        if (reindex) {
          existing.setDirty(true);
          removeViewMemberIDForObjectID(existing);
        }
        if (modified) {
          // With reindex the old entry was already marked dirty above.
          if (existing != null && !reindex) {
            existing.setDirty(true);
          }
          // The stored entry is always clean. The returned value is the incoming data when it
          // replaced the cache, otherwise the unchanged cached entry. It is null only for null
          // input.
          incoming.setDirty(false);
          m_contents.put(key, incoming);
          setModified();
          addViewMemberIDForObjectID(incoming);
          existing = incoming;
        } else if (existing != null) {
          existing.setDirty(false);
        }
      }
      return existing;
    }

    @Override
    protected Cacheable[] fetch(Object p_param, int[] p_IDs) {
      final Repository rep = (Repository)p_param;
      final View view = rep.getView();
      return ViewMember_Cmd_GetData.fetch(view, (ViewMember.Type)view.getServer().getTypes().find(getClassID()),
                                          p_IDs, rep.getBits());
    }

    /**
     * Runs the MPX view member event marshalers for one view member.
      * Carries the cache, queue, ID and data so dispatch can run later on the queue.
     */
    private static final class RunnableEx
        implements Runnable {
      private final MPXEventQueue q;
      private final int vmID;
      private final ViewMember_Data data;
      private final ViewMember_Cache m_cache;

      private RunnableEx(ViewMember_Cache cache, MPXEventQueue queue,
                         final int viewMemberID, ViewMember_Data vmData) {
        q = queue;
        vmID = viewMemberID;
        data = vmData;
        m_cache = cache;
      }

      public void run() {
        m_cache.invokeMPXViewMemberEventMarshalers(q, vmID, data);
      }
    }

    /**
     * Parameters of a populate or refresh request.
         * Describes one load: the view, the property bits to fetch, whether to refresh, and an
         * optional listener for changes.
     */
    static final class Repository {
      Repository(View view, BitSet bits, boolean refresh, EventListener listener) {
        m_view = view;
        m_bits = bits;
        m_bRefresh = refresh;
        m_listener = listener;
      }

      public View getView() {
        return m_view;
      }

      public BitSet getBits() {
        return m_bits;
      }

      public boolean isRefresh() {
        return m_bRefresh;
      }

      public EventListener getListener() {
        return m_listener;
      }

      private View m_view;
      private BitSet m_bits;
      private boolean m_bRefresh;
      private EventListener m_listener;
    }

    /**
     * Command that fetches the data of view members from the server.
     */
    private static final class ViewMember_Cmd_GetData
        extends CmdMacroComponentServiceCommand {
      private static final int OLD_ITEM_CHUNK_SIZE = 500;

      /**
       * This helper method fetches the data of the given view members, chunking
       * the requests to get data from the server.
       *
       * @param view         The view the items belong to.
       * @param itemType     The type of the items to fetch.
       * @param p_IDs        The ids of the items to fetch.
       * @param p_properties The bitset of properties to fetch for each item.
       * @return An array of fetched item data.
       */
      static ViewMember_Data[] fetch(final View view,
                                            final ViewMember.Type itemType,
                                            final int[] p_IDs,
                                            final BitSet p_properties) {
        final int chunkSize = getChunkSize(view.getServer(), p_IDs.length);
        final Vector items = new Vector(p_IDs.length);
        final int[][] chunks = chunk(p_IDs, chunkSize);
        // Progress is sized to the total ID count. Each chunk's pop adds its own count. The
        // finally block resets progress to 0 even when a chunk fails.
        itemType.getServer().initCommandProgress(p_IDs.length);
        try {
          for (int chunk = 0; chunk < chunks.length; chunk++) {
            final ViewMember_Data[] chunkItems =
                fetchChunk(view, itemType, chunks[chunk], p_properties);
            for (int j = 0; j < chunkItems.length; j++) {
              items.addElement(chunkItems[j]);
            }
          }
        }
        finally {
          itemType.getServer().initCommandProgress(0);
        }
        return (ViewMember_Data[])items.toArray(new ViewMember_Data[items.size()]);
      }

      /**
       * This function actually makes the command calls and processes results needed
       * by {@link #fetch(View,ViewMember.Type,int[],BitSet)}
       *
       * @param view     - The view the items belong to
       * @param itemType - The type of the items
       * @param p_IDs    - The IDs of the items, i.e. the ViewMemberIDs
       * @param reqBits  - Specifies which properties should be populated
       */
      private static ViewMember_Data[] fetchChunk(final View view,
                                            final ViewMember.Type itemType,
                                            final int[] p_IDs,
                                            final BitSet reqBits) {
        final Server server = view.getServer();
        final ViewMember_Cmd_GetData cmd = new ViewMember_Cmd_GetData(server, view, itemType, p_IDs, reqBits);
        cmd.execute();
        return cmd.m_result;
      }

      /**
       * This method breaks up the items with missing properties to fetch into small
       * chunk sizes.
       *
       * @param p_IDs The IDs array to break into chunks.
       * @param par   The maximum size of a chunk.
       * @return An array of int arrays of IDs - one int array per chunk.
       */
      private static int[][] chunk(final int[] p_IDs, final int par) {
        // par must be positive. 1250 IDs with par 500 give 3 chunks of 500, 500 and 250, in the
        // original order.
        final boolean evenlyDivisible = p_IDs.length % par == 0;
        final int chunkCount = p_IDs.length / par + (evenlyDivisible ? 0 : 1);
        final int[][] IDchunks = new int[chunkCount][];
        int numItemsRemaining = p_IDs.length;
        int startIndex = 0;

        for (int i = 0; i < chunkCount; i++) {
          final int currChunkSize =
              numItemsRemaining < par ? numItemsRemaining : par;
          final int[] currChunk = new int[currChunkSize];
          System.arraycopy(p_IDs, startIndex, currChunk, 0, currChunkSize);
          startIndex += currChunkSize;
          IDchunks[i] = currChunk;
          numItemsRemaining -= currChunkSize;
        }

        return IDchunks;
      }

      private ViewMember_Cmd_GetData(final Server server, final View view,
                          final ViewMember.Type itemTyp, final int[] p_vmIDs,
                          final BitSet p_bits) {
        super(server, view, itemTyp);
        itemTyp.ensureProperties();
        m_typ = itemTyp;
        m_vmIDs = p_vmIDs;
        m_bits = p_bits;
      }

      public boolean isRetrySupported() {
        return true;
      }

      /**
       * Wire order: count of requested properties, their property IDs, 1, a zero time, the ID
       * count, the IDs, the tip configuration, and a zero time. Only bits below the cacheable
       * property count are sent, and the count must match the IDs written.
       */
      public void push(Command cmd) throws java.io.IOException {
        final int numProps = m_typ.getCacheablePropertyCount();
        int numBitsSet = 0;
        for (int iBit = 0; iBit < numProps; iBit++) {
          if (m_bits.get(iBit)) {
            numBitsSet++;
          }
        }
        cmd.writeInt(numBitsSet);

        for (int iBit = 0; iBit < numProps; iBit++) {
          if (m_bits.get(iBit)) {
            // Convert the bit position to the Property ID ...
            int pid = m_typ.pidForIndex(iBit);
            cmd.writeInt(pid);
          }
        }

        cmd.writeInt(1);
        cmd.writeTime(0d);
        int cVMs = m_vmIDs.length;
        // Result instances are built here rather than in the constructor, so a retried command
        // starts from fresh instances. fetchChunk reads m_result after execute.
        m_result = new ViewMember_Data[cVMs];
        Hashtable instances = new Hashtable();
        cmd.writeInt(cVMs);
        for (int iInstance = 0; iInstance < cVMs; iInstance++) {
          final int vmid = m_vmIDs[iInstance];
          cmd.writeInt(vmid);
          ViewMember_Data instance = new ViewMember_Data(vmid, m_typ.getTypeData());
          m_result[iInstance] = instance;
          Integer id = new Integer(vmid);
          // Duplicate IDs each get their own data instance, grouped under one key, so the
          // marshaler can fill every copy.
          if (!instances.containsKey(id)) {
            instances.put(id, new Vector());
          }
          ((Vector)instances.get(id)).add(instance);
        }
        m_IDsToData = instances;
        ViewConfiguration cfg = ViewConfiguration.createTip();
        cfg.writeGuts(cmd);
        cmd.writeTime(0d);
      }

      public void pop(Command cmd) throws java.io.IOException {
        // The server timestamp is read before both matrices and stamped on every item as its
        // snapshot time.
        DateTime tStamp = new DateTime(cmd.readTime());
        // The first matrix holds live items and the second deleted ones. The deleted flag is set
        // from which matrix an item came in.
        Vector vusers = VariantMatrix_Reader.read(cmd, new Item_VariantMatrix_Marshaler(m_typ, m_IDsToData, tStamp));
        for (int i = 0; i < vusers.size(); i++)
          ((ViewMember_Data)vusers.get(i)).setDeleted(false);
        Vector dUsers = VariantMatrix_Reader.read(cmd, new Item_VariantMatrix_Marshaler(m_typ, m_IDsToData, tStamp));
        for (int i = 0; i < dUsers.size(); i++)
          ((ViewMember_Data)dUsers.get(i)).setDeleted(true);
        cmd.getServer().incrementCommandProgress(m_vmIDs.length);
      }

      private ViewMember.Type m_typ;
      private int[] m_vmIDs;
      private BitSet m_bits;
      private ViewMember_Data[] m_result;
      private Hashtable m_IDsToData;

      private static int getChunkSize(Server server, int itemCnt) {
        short crevel = server.getRevisionLevel();
        String commandRevision = server.getCommandAPIRevisionLevel();
        final boolean isNewEnough = SystemRevisionNumbers.equalOrGreater(crevel, commandRevision, (short) 100, "1.93");
        // Servers below the revision checked here always get fixed chunks of 500.
        if (!isNewEnough) return OLD_ITEM_CHUNK_SIZE;
        // Figure out the number of chunks needed to do all the items in
        // no more than NEW_ITEM_MAX_CHUNKS chunks
        int numberOfChunksNeeded = (itemCnt + NEW_ITEM_CHUNK_SIZE - 1) / NEW_ITEM_CHUNK_SIZE;
        int numberToChunk = NEW_ITEM_MAX_CHUNKS > 0 && numberOfChunksNeeded > NEW_ITEM_MAX_CHUNKS ? NEW_ITEM_MAX_CHUNKS : numberOfChunksNeeded;
        return (itemCnt + numberToChunk - 1) / numberToChunk;
      }

      private static int NEW_ITEM_CHUNK_SIZE = 1000;
      private static int NEW_ITEM_MAX_CHUNKS = 4;

      private static final CommandRoute m_route =
          new CommandRoute(Integer.MIN_VALUE,
                           524288,
                           2002,
                           "PROJ_CMD_REFRESH_ITEMS");

      CommandRoute getCommandRoute() {
        return m_route;
      }
    }

    /**
     * Marshaler that stamps each read item with the snapshot time.
     */
    private static final class Item_VariantMatrix_Marshaler
        extends TypedResource_VariantMatrix_Marshaler {
      Item_VariantMatrix_Marshaler(ViewMember.Type type,
                                   Hashtable keyedObjs, DateTime tStamp) {
        super(type, keyedObjs);
        m_updateTime = tStamp;
      }

      public void endItem(Object item) {
        // Null items are not stamped.
        if (item != null) {
          ((ViewMember_Data) item).setSnapshotTime(m_updateTime);
        }
      }

      private DateTime m_updateTime;
    }
        
		/*
		   Copy the member before the update so that listeners get
		   both the old and the new state
		 */
        public void updateCachedObject(Object repositoryObj, CacheRef ref, Cacheable updateObj)
        {
        	// The old copy is made only when a listener will receive it. It must be taken before
        	// super.updateCachedObject changes the member.
        	Repository repository = (Repository)repositoryObj;
        	EventListener listener = repository.getListener();
        	ViewMember member = (ViewMember)ref;
        	ViewMember copy = null;
        	if (listener != null)
        		copy = member.copyViewMember(1);
        	super.updateCachedObject(repository, ref, updateObj);
        	if (listener != null)
        		onChanged(copy, member, listener);
        }
        
        protected void onChanged(ViewMember from, ViewMember to, EventListener listener)
        {
        	// Listeners of any other type are silently not notified.
        	if (listener instanceof ViewMemberUpdateListener)
        	{
	        	ViewMemberUpdateEvent event = new ViewMemberUpdateEvent(from, to);
	        	((ViewMemberUpdateListener)listener).changed(event);
        	}
        }
                
        /**
         * This cache does not create refs or list IDs itself. Reaching these methods reports an
         * internal error.
         */
        public CacheRef newCacheRef(Object repositoryObj, Cacheable nIDOrValue)
        {
        	Assert.internalError("ViewMember_Cache.newCacheRef()");
        	return null;
        }

        public int[] fetchAllIDs(Object repositoryObj)
        {
        	Assert.internalError("ViewMember_Cache.fetchAllIDs()");
        	return new int[0];
        }

        /**
         * The index entry is removed before super.discard, because getObjectID reads the cached
         * data. Uncached IDs are ignored.
         */
        public void discard(int nID)
		{
			ViewMember_Data vm = (ViewMember_Data)getCached(nID);
			if (vm != null)
			{
				removeViewMemberIDForObjectID(vm);
				super.discard(nID);
			}
		}
		
		/**
		 * The object-ID index must be cleared with the cache, or it would point at view members no
		 * longer held.
		 */
		public void discardAll()
		{
			super.discardAll();
			m_ObjectIDsToViewMemberIDs.clear();
		}

        /**
        	Return a BitSet representing the named properties
        */
        BitSet getBitsForPropertyNames(com.cylavan.Type type, String[] propNames)
        {
        	refreshTypeInfo(type);
        	return getBitsForPropertyNames(propNames);
        }

		private void refreshTypeInfo(com.cylavan.Type type)
		{
			// The type must match this cache's type, or the property indices would belong to a
			// different class.
			if (type.getClassID() != getTypeData().getID())
				Assert.internalError(
					"ViewMember_Cache.refreshTypeInfo(), typeClassID="
					+ type.getClassID()
					+ ", getTypeData().getID()="
					+ getTypeData().getID());
			int size = type.getCacheablePropertyCount();
			int idIndex = type.indexForName("ID");
			// Type info is rebuilt only the first time, or when the type now reports more
			// cacheable properties and has an ID property. A smaller or ID-less type never
			// replaces tables that are already built.
			if ((m_nCacheableProperties == -1)
				|| ((m_nCacheableProperties < size) && (idIndex > -1)))
			{
				m_nCacheableProperties = size;
				Property[] values = (Property[])type.getProperties().toArray(new Property[0]);
				for (int i = 0; i < values.length; i++)
				{
					Property property = values[i];
					m_PidToIsRevisionIndependent.put(
								Variant.toInteger(property.getID()),
								Variant.toBoolean(property.isRevisionIndependent()));
					BitSet propBits = new BitSet(m_nCacheableProperties);
					setBitsForProperty(propBits, property);
					m_PropertyNamesToBitSets.put(Variant.toString(property.getName()),
												   propBits);
				}
				REVISION_NUMBER = "RevisionNumber";
				if (idIndex != -1)
					OBJECT_ID_INDEX = idIndex;
				else
					OBJECT_ID_INDEX = type.indexForName("ID");
				REVISION_NUMBER_INDEX = type.indexForName("RevisionNumber");
				CONFIGURATION_TIME_INDEX = type.indexForName("ConfigurationTime");
			}
		}
		
        private BitSet getBitsForPropertyNames(String[] propNames)
        {
        	// Returns null until refreshTypeInfo has run once.
        	if (m_nCacheableProperties == -1)
        		return null;
        	BitSet bits = new BitSet(m_nCacheableProperties);
			// An empty name array is treated like null, so it selects every cacheable property.
			if ((propNames != null) && (propNames.length == 0))
				propNames = null;
			if (propNames != null)
			{
		        for (int i = 0;
		        			i < propNames.length;
		        			i++)
		        {
		        	BitSet propBits = (BitSet)m_PropertyNamesToBitSets.get(propNames[i]);
		        	if (propBits != null)
		            	bits.or(propBits);
		        }
			    // ID, revision number and configuration time are always added to a named subset.
			    // getObjectID, getRevisionNumber and getConfigurationTime read these indices from
			    // cached data.
			    bits.set(OBJECT_ID_INDEX);
			    if (REVISION_NUMBER_INDEX >= 0)
					bits.set(REVISION_NUMBER_INDEX);
			    if (CONFIGURATION_TIME_INDEX >= 0)
					bits.set(CONFIGURATION_TIME_INDEX);
			}
			else
			{
				for (int i = 0; i < m_nCacheableProperties; i++)
					bits.set(i);				
			}
        	return bits;
        }
        
        private void setBitsForProperty(BitSet bits, Property property)
        {
        	// A client-calculated property has no cache slot of its own. It selects, recursively,
        	// the bits of the properties it depends on. A negative cache index sets no bit.
        	if (!property.isClientCalculated())
        	{
	        	int cacheIndex = property.getCacheIndex();
	        	if (cacheIndex >= 0)
        			bits.set(cacheIndex);
        	}
        	else
        	{
        		Property[] dependents = property.getMyDependents();
	        	for (int j = 0; j < dependents.length; j++)
	        		setBitsForProperty(bits, dependents[j]);
        	}
        }
        
        /**
         * Only the first m_nCacheableProperties bits are compared. A null sup covers only a null
         * sub.
         */
        boolean isSubsetOf(BitSet sub, BitSet sup)
        {
        	boolean bResult = true;
        	if (sup != null)
        	{
				for (int i = 0;
					(i < m_nCacheableProperties) && bResult;
					i++)
					bResult = !sub.get(i) || sup.get(i);
        	}
        	else
        	{
        		if (sub != null)
        			bResult = false;
        	}
        	return bResult;
        }
        
        public int[] getViewMemberIDsForObjectID(int nObjectID)
        {
        	int[] viewMemberIDs = (int[])m_ObjectIDsToViewMemberIDs.
								get(new Integer(nObjectID));
        	return viewMemberIDs;
        }
        
        private void addViewMemberIDForObjectID(ViewMember_Data data)
        {
        	int nObjectID, nViewMemberID;
        	
        	if (data != null)
        	{
	        	nViewMemberID = getViewMemberID(data);
	        	nObjectID = getObjectID(data);
        	
	        	addViewMemberIDForObjectID(nViewMemberID, nObjectID);
        	}
        }
        
        /**
         * An object ID of -1 is never indexed. A view member ID already listed is not added twice.
         */
        private void addViewMemberIDForObjectID(int nViewMemberID, int nObjectID)
        {
            if (nObjectID != -1)
            {
	        	int[] viewMemberIDs = getViewMemberIDsForObjectID(nObjectID);
	        	int index = findViewMemberID(nViewMemberID, viewMemberIDs);
	        	if (index < 0)
	        	{
	        		int[] temp;
	        		if (viewMemberIDs != null)
	        		{
	        			// The array is replaced, not edited, so a caller still looping over an
	        			// array returned earlier is not disturbed.
	        			temp = new int[viewMemberIDs.length + 1];
	        			System.arraycopy(
	        				viewMemberIDs,
	        				0,
	        				temp,
	        				0,
	        				viewMemberIDs.length);
	        			temp[viewMemberIDs.length] = nViewMemberID;
	        		}
					else
					{
						temp = new int[1];
						temp[0] = nViewMemberID;
					}
					m_ObjectIDsToViewMemberIDs.put(
								Variant.toInteger(nObjectID),
								temp);
            	}
        	}
        }

        private void removeViewMemberIDForObjectID(ViewMember_Data vmData)
        {
        	int nObjectID, nViewMemberID;
        	
        	if (vmData != null)
        	{
	        	nViewMemberID = getViewMemberID(vmData);
        		nObjectID = getObjectID(vmData);
	        	removeViewMemberIDForObjectID(nViewMemberID, nObjectID);
        	}
        }
        
        /**
         * Example: removing 7 from [4, 7, 9] (index 1) copies [4], then [9], giving [4, 9].
         * Removing the only ID drops the key.
         */
        private void removeViewMemberIDForObjectID(int nViewMemberID, int nObjectID)
        {
			int[] viewMemberIDs = getViewMemberIDsForObjectID(nObjectID);
        	int index = findViewMemberID(nViewMemberID, viewMemberIDs); 

        	if (index >= 0)
        	{
        		if (viewMemberIDs.length > 1)
        		{
        			int[] temp = new int[viewMemberIDs.length - 1];
        			System.arraycopy(
        					viewMemberIDs,
        					0,
        					temp,
        					0,
        					index);
        					           
        			System.arraycopy(
        					viewMemberIDs,
        					index + 1,
        					temp,
        					index,
        					viewMemberIDs.length - index - 1);
        			m_ObjectIDsToViewMemberIDs.put(
								Variant.toInteger(nObjectID),
								temp);
        		}
        		else
					m_ObjectIDsToViewMemberIDs.remove(new Integer(nObjectID));
        	}
        }
        
        private static int findViewMemberID(int nViewMemberID, int[] viewMemberIDs)
        {
        	int index = -1;
        	
        	if (viewMemberIDs != null)
        	{
				for (int i = 0; i < viewMemberIDs.length; i++)
					if (viewMemberIDs[i] == nViewMemberID)
					{
						index = i; break;
					}
        	}
        	return index;
        }
        
        /*package*/ int getViewMemberID(ViewMember_Data vmData)
        {
        	return vmData.getID();
        }
        /*package*/ int getObjectID(ViewMember_Data vmData)
        {
        	// Returns -1 when the data has no object ID, and such data is left out of the index.
        	int objectID = -1;
        	Integer objectIDObj = (Integer)vmData.get(OBJECT_ID_INDEX);
        	if (objectIDObj != null)
        		objectID = objectIDObj.intValue();
        	return objectID;
        }
        /*package*/ DateTime getConfigurationTime(ViewMember_Data vmData)
        {
        	// Reports an internal error when the type has no ConfigurationTime property.
        	if (CONFIGURATION_TIME_INDEX < 0)
        		Assert.internalError(
					"ViewMember_Cache.getConfigurationTime(), CONFIGURATION_TIME_INDE="
					+ CONFIGURATION_TIME_INDEX);
			return (DateTime)vmData.get(CONFIGURATION_TIME_INDEX);
		}
		
    	/*package*/ int getRevisionNumber(ViewMember_Data vmData)
    	{
        	// Returns -1 when the data holds no revision number.
        	int revisionNumber = -1;
        	Integer revisionNumberObj = (Integer)vmData.get(REVISION_NUMBER_INDEX);
        	if (revisionNumberObj != null)
        		revisionNumber = revisionNumberObj.intValue();
        	return revisionNumber;
    	}
		
    	int getRevisionNumber(MPXEvent.MPXPropertiesEvent	event)
    	{
        	int revisionNumber = -1;
        	Integer revisionNumberObj = (Integer)event.getValue(REVISION_NUMBER);
        	if (revisionNumberObj != null)
        		revisionNumber = revisionNumberObj.intValue();
        	return revisionNumber;
    	}
    	
        /**
         * Synchronized so that events for the same cache are applied one at a time. Any verb other
         * than New, Modify or ModifyRevision only marks the object's view members dirty.
         */
        synchronized void handleMPXObjectEvent(MPXEvent.MPXObjectEvent event)
        {
        	String verb = event.getEventVerb();
        	if (verb.equals("New"))
        		OnObjectAdded(event);
        	else
        		if (verb.equals("Modify"))
        			OnObjectChanged(event);
        		else
        		{
	        		if (verb.equals("ModifyRevision"))
	        			OnObjectRevisionChanged(event);
	        		else
	        			setObjectDirty(event.getObjectID());
        		}
        }
        
        public void OnObjectAdded(MPXEvent.MPXObjectEvent event)
        {
        	/* NOOP */
        }
        
        public void OnObjectChanged(MPXEvent.MPXObjectEvent event)
        {
    		int objectID = event.getObjectID();
        	// Without a configuration time index, configured members can't be told apart, so every
        	// view member of the object is marked dirty instead.
        	if (CONFIGURATION_TIME_INDEX < 0)
		    	setAllViewMembersDirty(objectID);
        	else
        	{
				try
				{
	        		try
	        		{				
		        		int[] viewMemberIDs = getViewMemberIDsForObjectID(objectID);
		        		if ((viewMemberIDs != null) && (viewMemberIDs.length > 0))
		        		{
			            	for (int i = 0; i < viewMemberIDs.length; i++)
			            	{
			            		int viewMemberID = viewMemberIDs[i];
			            		// A failure while updating one view member marks only that member
			            		// dirty. The outer handlers mark all of the object's members dirty
			            		// when the lookup itself fails. Each level catches
			            		// RuntimeException and then any checked Exception.
			            		try
				        		{
			            			try
									{
					            		ViewMember_Data vmData = (ViewMember_Data)getCached(viewMemberID);
					            		if ((vmData != null) &&
									        (getObjectID(vmData) == objectID))
				            			{
				                        	boolean revisionIndependentOnly;
					            			DateTime cachedConfigTime = getConfigurationTime(vmData);
					            			// A null or zero configuration time counts as not
					            			// configured. Such members take every property in the
					            			// event, while configured ones take only
					            			// revision-independent properties.
					            			boolean notConfigured = 
					            				(cachedConfigTime == null) ||
					            				(cachedConfigTime.toOATime() == 0.0);
					            			if (notConfigured)
					            				revisionIndependentOnly = false;
					            			else
					            				revisionIndependentOnly = true;
				                        	updateCachedProperties(viewMemberID, event, revisionIndependentOnly);
				            			}
									}
									catch (RuntimeException e)
									{
										setViewMemberDirty(viewMemberID);
									}
				        		}
				        		catch (Exception e)
				        		{
				        			setViewMemberDirty(viewMemberID);
				        		}
	            			}
		            	}
	        		}
	        		catch (RuntimeException e)
	        		{
		        		setAllViewMembersDirty(objectID);
	        		}
				}
	        	catch (Exception e)
	        	{
	        		setAllViewMembersDirty(objectID);
	        	}
        	}
        }
        
        public void OnObjectRevisionChanged(MPXEvent.MPXObjectEvent event)
        {
    		int objectID = event.getObjectID();
        	try
        	{
				try
				{
		    		int[] viewMemberIDs = getViewMemberIDsForObjectID(objectID);
		    		if ((viewMemberIDs != null) && (viewMemberIDs.length > 0))
		    		{
		    			int nRevision = getRevisionNumber(event);
		            	for (int i = 0; i < viewMemberIDs.length; i++)
		            	{
		            		int viewMemberID = viewMemberIDs[i];
			            	try
			        		{
			            		try
								{
			            			ViewMember_Data vmData = (ViewMember_Data)getCached(viewMemberID);
			            			if (vmData != null)
			            			{
				            			int viewMemberObjectID = getObjectID(vmData);
				            			int viewMemberRevisionNumber = getRevisionNumber(vmData);
				
				                    	// A revision change applies only to members that hold that
				                    	// same object and exact revision number.
				                    	if ((viewMemberObjectID == objectID) &&
				                    	    (viewMemberRevisionNumber == nRevision))
	                    				{
				                        	updateCachedProperties(viewMemberID, event, false);
	                    				}
			            			}
								}
								catch (RuntimeException e)
								{
									setViewMemberDirty(viewMemberID);
								}
			        		}
			        		catch (Exception e)
			        		{
			        			setViewMemberDirty(viewMemberID);
			        		}
	            		}
		    		}
				}
	    		catch (RuntimeException e)
	    		{
	        		setAllViewMembersDirty(objectID);
	    		}
	        }
	        catch (Exception e)
	        {
	    		setAllViewMembersDirty(objectID);
	        }
        }

        void setAllViewMembersDirty(int nObjectID)
        {
        	int[] viewMemberIDs = getViewMemberIDsForObjectID(nObjectID);
        	if (viewMemberIDs != null)
        	{
            	for (int i = 0; i < viewMemberIDs.length; i++)
            	{
            		int viewMemberID = viewMemberIDs[i];
            		setViewMemberDirty(viewMemberID);
            		// A null payload tells listeners the member changed without supplying new
            		// data.
            		onViewMemberEvent(viewMemberID, null);
            	}
        	}
        }

        public void updateCachedProperties(int nViewMemberID,
                                         MPXEvent.MPXPropertiesEvent event,
                                         boolean revisionIndependentOnly)
        {
        	int nID;
        	final com.cylavan.Type.MetaData typeData = getTypeData();
			ViewMember_Data vmData = new ViewMember_Data(nViewMemberID, typeData);
            Integer[] properties = event.getPropertyIDs();
            
            Type_CacheManager typeMgr = getServerCacheManager().
				     getTypeCacheManager(typeData.getID());
        	for (int i = 0;
        			i < properties.length;
        			i++)
            {
        		Integer propIDObj = properties[i];
        		int nPid = propIDObj.intValue();
            	// A PID missing from the revision-independence table counts as revision-dependent,
            	// so configured members skip it.
            	if (!revisionIndependentOnly ||
            		isRevisionIndependent(propIDObj))
				{
	                Object value = event.getValue(propIDObj);
	                Property property = typeMgr.propertyForPID(propIDObj);
					if (property != null)
	                	value = property.toValue(value);
					// Properties the type has no index for are dropped.
					nID = typeData.indexForPid(nPid);
					if (nID >= 0)
					{
						// ConfigurationTime is stored from an event only when
						// m_supportsLockItemsAtViewTipConfiguration is set.
						if (m_supportsLockItemsAtViewTipConfiguration ||
							!property.getName().equals("ConfigurationTime"))
							vmData.put(nID, value);
					}
				}
            }

            // If set() updates the existing cached object in place, keep its old dirty flag.
            ViewMember_Data oldData = (ViewMember_Data)m_contents.get(new Integer(vmData.getID()));
			// The snapshot is read before set() because set() may return that same object after
			// updating it in place. If it did, the snapshot would already be lost.
			boolean wasDirty = (oldData == null ? false : oldData.isDirty());          
            ViewMember_Data data = (ViewMember_Data)set(vmData);
            if (oldData != null && oldData == data)
            	data.setDirty(wasDirty);
            
        	// Listeners receive the data built from this event, not the merged cached object, so
        	// they see only the properties the event carried.
        	onViewMemberEvent(nViewMemberID, vmData);
        }
                
        private boolean isRevisionIndependent(Integer propIDObj)
		{
        	Boolean booleanObj = (Boolean)m_PidToIsRevisionIndependent.
									get(propIDObj);
        	return (booleanObj == null ? false : booleanObj.booleanValue());
		}

		public void setViewMemberDirty(int nViewMemberID)
		{
    		ViewMember_Data vmData = (ViewMember_Data)getCached(nViewMemberID);
    		if (vmData != null)
    			vmData.setDirty(true);
		}
		
		private void onViewMemberEvent(int nViewMemberID, 
									   ViewMember_Data data)
    	{
        	MPXEventQueue[] eventQueues = getEventQueues();
			Runnable r;
			MPXEventQueue q;
			// One runnable is posted per event queue. Each marshaler is then invoked only from the
			// queue it is registered with.
			for (int i = 0; i < eventQueues.length; i++)
			{
				q = eventQueues[i];
				r = new RunnableEx(this, q, nViewMemberID, data);
				q.postEvent(r);
			}
    	}
    	
    	private MPXEventQueue[] getEventQueues()
		{
			return m_mgr.getServerCacheManager().getEventQueues();
		}
    	
        protected void invokeMPXViewMemberEventMarshalers(MPXEventQueue q, int nViewMemberID, 
															ViewMember_Data data)
		{
			// Keys are copied to an array first, so adding or removing a marshaler during dispatch
			// does not affect this loop.
			Object[] marshalers = m_MPXViewMemberEventMarshalers.keySet().toArray();
			for (int i = 0; i < marshalers.length; i++)
			{
				MPXViewMemberEvent_Marshaler marshaler = (MPXViewMemberEvent_Marshaler)marshalers[i];
				if ((marshaler == null) || (marshaler.getEventQueue() != q))
					continue;
				marshaler.handleMPXViewMemberEvent(nViewMemberID, data);
			}
		}
        	
		void addMPXViewMemberEventMarshaler(MPXViewMemberEvent_Marshaler marshaler)
		{
			// The table is used as a set, with the marshaler as both key and value.
			m_MPXViewMemberEventMarshalers.put(marshaler, marshaler);
		}
		void removeMPXViewMemberEventMarshaler(MPXViewMemberEvent_Marshaler marshaler)
		{
			m_MPXViewMemberEventMarshalers.remove(marshaler);
		}

		public void dump()
		{
			System.out.println("----------------------------------------------------");
			System.out.println(getTypeData().getName() + 
							   " ViewMember_Cache #" +
							   System.identityHashCode(this) + ":");
			super.dump();
			System.out.println("----------------------------------------------------");
		}

        /**
         * -1 means type info has not been loaded yet.
         */
    int m_nCacheableProperties = -1;
    int OBJECT_ID_INDEX = -1;
    int REVISION_NUMBER_INDEX = -1;
    String REVISION_NUMBER = null;
    int CONFIGURATION_TIME_INDEX = -1;
        /**
         * Maps an object ID to the IDs of all cached view members of that object.
         */
    Hashtable m_ObjectIDsToViewMemberIDs = new Hashtable();
    Hashtable m_PropertyNamesToBitSets = new Hashtable();
    Hashtable m_PidToIsRevisionIndependent = new Hashtable();
    ViewMember_CacheManager m_mgr;
    private boolean m_supportsLockItemsAtViewTipConfiguration = true;

    protected Hashtable m_MPXViewMemberEventMarshalers = new Hashtable();

    public static final int COPY_NO_POPULATE = 1;
  }
}
