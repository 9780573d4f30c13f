package com.cylavan;
import com.cylavan.exceptions.ServerException;

import java.io.IOException;
import java.util.BitSet;

public
abstract	class	ViewMember
                        extends			VersionedObject
                        implements		LockableObject,
						ISecurable

{
	protected		boolean				m_disembodied = false;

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
		com.cylavan.Type.WebCacheType getProxy( final ArtifactCacheManager.Context cntxt )
		{
			return new WebCacheViewMemberType( cntxt, this );
		}

		public static class 		WebCacheViewMemberType
		extends com.cylavan.Type.WebCacheType
		{
			/**
			 * Every factory method binds the new web cache property to this type and the cache
			 * context under the given name.
			 */
			WebCacheViewMemberType( final ArtifactCacheManager.Context cntxt,
						final ViewMember.Type 	    type )
			{
				super( cntxt, type );
			}

			public BooleanProperty.WebCacheBooleanProperty newBooleanProperty( final String name )
			{
				return BooleanProperty.WebCacheBooleanProperty.create( m_cntxt, this, name );
			}

			public ContentProperty.WebCacheContentProperty newContentProperty( final String name )
			{
				return ContentProperty.WebCacheContentProperty.create( m_cntxt, this, name );
			}

			public DateProperty.WebCacheDateProperty newDateProperty( final String name )
			{
				return DateProperty.WebCacheDateProperty.create( m_cntxt, this, name );
			}

			public DateTimeProperty.WebCacheDateTimeProperty newDateTimeProperty( final String name )
			{
				return DateTimeProperty.WebCacheDateTimeProperty.create( m_cntxt, this, name );
			}

			public DoubleProperty.WebCacheDoubleProperty newDoubleProperty( final String name )
			{
				return DoubleProperty.WebCacheDoubleProperty.create( m_cntxt, this, name );
			}

			public EnumeratedProperty.WebCacheEnumeratedProperty newEnumeratedProperty( final String name )
			{
				return EnumeratedProperty.WebCacheEnumeratedProperty.create( m_cntxt, this, name );
			}

			public IntegerProperty.WebCacheIntegerProperty newIntegerProperty( final String name )
			{
				return IntegerProperty.WebCacheIntegerProperty.create( m_cntxt, this, name );
			}

			public LongIntegerProperty.WebCacheLongIntegerProperty newLongIntegerProperty( final String name )
			{
				return LongIntegerProperty.WebCacheLongIntegerProperty.create( m_cntxt, this, name );
			}

			public MapProperty.WebCacheMapProperty newMapProperty( final String name )
			{
				return MapProperty.WebCacheMapProperty.create( m_cntxt, this, name );
			}

			public ObjectArrayProperty.WebCacheObjectArrayProperty newUserArrayProperty( final String name )
			{
				return ObjectArrayProperty.WebCacheObjectArrayProperty.createUserArrayProperty( m_cntxt, this, name );
			}

			public ObjectArrayProperty.WebCacheObjectArrayProperty newGroupArrayProperty( final String name )
			{
				return ObjectArrayProperty.WebCacheObjectArrayProperty.createGroupArrayProperty( m_cntxt, this, name );
			}

			public ObjectProperty.WebCacheObjectProperty newUserProperty( final String name )
			{
				return ObjectProperty.WebCacheObjectProperty.createUserProperty( m_cntxt, this, name );
			}

			public ObjectProperty.WebCacheObjectProperty newGroupProperty( final String name )
			{
				return ObjectProperty.WebCacheObjectProperty.createGroupProperty( m_cntxt, this, name );
			}

			public TextProperty.WebCacheTextProperty newTextProperty( final String name )
			{
				return TextProperty.WebCacheTextProperty.create( m_cntxt, this, name );
			}

			public TimeSpanProperty.WebCacheTimeSpanProperty newTimeSpanProperty( final String name )
			{
				return TimeSpanProperty.WebCacheTimeSpanProperty.create( m_cntxt, this, name );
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

				private				int				m_VMID;
				private				Content[]		m_content;
				private				boolean			m_markForDelete;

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
}
