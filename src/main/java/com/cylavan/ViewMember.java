package com.cylavan;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;

import java.io.IOException;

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
				int pcnt=cmd.readInt();
				for(int j=0;j<pcnt;j++)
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
		WebCacheViewMember(ArtifactCacheManager.Context cntxt,ViewMember viewMember)
		{
			super(cntxt,viewMember);
		}
        public View.WebCacheView getView() {
            View view = ((ViewMember)m_liveObject).getView();
            return new View.WebCacheView(m_cntxt, view);
		}
		
		public void lock(LockType lockType, boolean lockSubitems)
		{
            ArtifactCacheManager cm = getManager();
            JobRunner.lock(m_cntxt.getUserEx(),cm,new ViewMemberCollection((ViewMember) m_liveObject),lockType,lockSubitems);
		}
		
		public void lock()
		{
            // The default lock is exclusive and includes subitems.
            lock(LockType.EXCLUSIVE, true);
		}
		
        public User.WebCacheUser getLocker() {
            User locker = ((ViewMember) m_liveObject).getLocker();
            // A null locker stays null instead of being wrapped.
            return locker == null ? null : (User.WebCacheUser) locker.getProxy(m_cntxt);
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
            JobRunner.assign(m_cntxt.getUserEx(),m_cntxt.getArtifactCacheManager(), (ViewMember) m_liveObject, rights);
		}

		public ACE.WebCacheACE[] getRights()
		{
            return JobRunner.queryRights(m_cntxt.getUserEx(),m_cntxt.getArtifactCacheManager(), (ViewMember) m_liveObject);
		}
		
        public WebCacheViewMember[] getHistory() {
            ViewMember[] history = (ViewMember[]) JobRunner.queryHistory(m_cntxt.getUserEx(), m_cntxt.getArtifactCacheManager(), new ViewMemberCollection((ViewMember) m_liveObject))
                    .getHistory((ViewMember) m_liveObject).toArray(new ViewMember[0]);
            ViewMember.Type.WebCacheViewMemberType type = (ViewMember.Type.WebCacheViewMemberType) m_liveObject.getType().getProxy(m_cntxt);
            // TypeCollection supplies an array of the proxy type's runtime class, sized to the
            // history, and the loop fills it in the same order.
            WebCacheViewMember[] result = TypeCollection.toArray(type, history.length);
			
			for(int i=0;i<result.length;i++)
					result[i]=(WebCacheViewMember)history[i].getProxy(m_cntxt);				
			return result;
		}

		public Share.WebCacheShare[] getShareTree()
		{
            Share[] shareTree = JobRunner.queryShareTree(m_cntxt.getUserEx(),m_cntxt.getArtifactCacheManager(), (ViewMember) m_liveObject);
            Share.WebCacheShare[] result = new Share.WebCacheShare[shareTree.length];

            for (int i = 0; i < shareTree.length; i++)
                result[i] = new Share.WebCacheShare(m_cntxt, shareTree[i]);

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

            m_liveObject = JobRunner.save(m_cntxt.getUserEx(),cm,(ViewMember) m_liveObject, comment);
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
                result[i] = new Content.WebCacheContent(m_cntxt, xrefs[i]);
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
            Trace[] traces = m_cntxt.getArtifactCache().getTraces(m_cntxt.getUserEx(),(ViewMember) m_liveObject);
            Trace.WebCacheTrace[] result = new Trace.WebCacheTrace[traces.length];
            for (int i = 0; i < traces.length; i++)
                result[i] = new Trace.WebCacheTrace(m_cntxt, traces[i]);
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
            m_liveObject = JobRunner.pinTo(m_cntxt.getUserEx(),m_cntxt.getArtifactCacheManager(), (ViewMember) m_liveObject, behavior);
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
                if (users[i].getID() == m_cntxt.userID) {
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
                JobRunner.markAsRead(m_cntxt.getUserEx(), m_cntxt.getArtifactCacheManager(), (ViewMember) m_liveObject, state);
			}
		}
		
	}
}
