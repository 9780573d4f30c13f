/*
 * Models a sprint item and gives three views of it: the live Sprint, the WebCacheSprint wrapper
 * and the nested Type. The live Sprint reads and writes its values through the typed fields of its
 * PropertyCollection. The WebCacheSprint wrapper, returned by getProxy, holds the live Sprint and
 * changes values by property name through setValue. The nested Type turns each internal property
 * name from server metadata into a specific Property class, and PropertyCollection then exposes
 * those objects as typed fields. Linked stories come from traces on the live object, or from trace
 * end points in the artifact cache for the wrapper.
 */
package com.cylavan;

import com.cylavan.util.Date;

import java.util.Vector;

/**
 *  Represents a Sprint item.
 * 
 */
public class Sprint extends Item
{
	/**
	 * Builds a new wrapper around this Sprint with the given cache context on every call, so two
	 * calls give two distinct wrapper objects.
	 */
	LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
		return new WebCacheSprint(context, this);
	}
	
	/**
	 * WebCache counterpart to Sprint.
	 */
	public static class WebCacheSprint extends WebCacheItem {
		WebCacheSprint(ArtifactCacheManager.Context context, Sprint liveObject) { 
			super (context, liveObject); 
		}
		
		/**
		 * Looks up the server type registered under "Sprint" and lets WebCacheItem.create make the
		 * item in the folder. The cast holds only if that create returns the Sprint wrapper for
		 * this type.
		 */
		public static WebCacheSprint create(ArtifactCacheManager.Context context, Folder.WebCacheFolder folder) {
			return (WebCacheSprint) WebCacheItem.create(context, folder, (Item.Type.WebCacheItemType) context.getServer().findType(Type.NAME));
		}
		
		/**
		 * The wrapper's m_liveObject is the Sprint passed to the constructor, so this cast matches
		 * what was stored there.
		 */
		Sprint getSprint() { return (Sprint) m_liveObject; }
			
		/**
		 * Reads the name from the wrapped live Sprint, not from the wrapper's own value store;
		 * setName below writes through setValue on the wrapper.
		 */
		public String getName() 
		{ 
			return getSprint().getName(); 
		}
		
		public void setName(String pName) 
		{ 
			setValue(Type.NameProperty.NAME, pName);
		}
		
		public String getDescription() 
		{ 
			return getSprint().getDescription(); 
		}
		
		public void setDescription(String pDescription) 
		{ 
			// The literal "Description" must match the internal name that Type.getProperty maps to
			// DescriptionProperty, or the value is stored under a name no property knows.
			setValue("Description", pDescription);
		}
		
		/**
		 * Asks the artifact cache for the end points of this Sprint's traces, limited to the STORY
		 * type and filtered for the context's user. Each one is then wrapped in a new
		 * WebCacheStory. The result has exactly as many entries as end points, so it is
		 * zero-length when nothing is linked.
		 */
		public com.cylavan.Story.WebCacheStory[] getStories() 
		{
			ViewMember[] stories = m_context.getArtifactCache().getTraceEndPoints(
					m_context.getUserEx(),
					(ViewMember)m_liveObject,
					m_context.getServerEx().getTypes().STORY);
			
			com.cylavan.Story.WebCacheStory[] result = new com.cylavan.Story.WebCacheStory[stories.length]; 
			for (int i=0; i<stories.length;++i) { 
				// The cast relies on the cache returning only Story instances for the STORY type
				// filter; any other ViewMember would throw ClassCastException here.
				Story storyPeer = (Story)stories[i]; 
				result[i] = new Story.WebCacheStory(m_context, storyPeer);
			}
			return result; 
		}
		
		public User.WebCacheUser getOwner()
		{
			// Casts whatever the wrapper's value store holds for "Owner" to a WebCacheUser.
			return (com.cylavan.User.WebCacheUser) getValue(Type.OwnerProperty.NAME);
		}
		
		public Date getStartDate() 
		{ 
			return (Date) getValue(Type.StartDateProperty.NAME);
		}
		
		public void setStartDate(Date pDate) 
		{ 
			setValue(Type.StartDateProperty.NAME, pDate);
		}
		
		public Date getEndDate() 
		{ 
			return (Date) getValue(Type.EndDateProperty.NAME);
		}
		
		public void setEndDate(Date pDate) 
		{ 
			setValue(Type.EndDateProperty.NAME, pDate);
		}
			
		/**
		 * Stores the owner as an Integer user ID rather than the user object, using -1 for no
		 * owner. For example, a user with ID 42 gives Integer(42), and null gives Integer(-1).
		 */
		public void setOwner(User.WebCacheUser user)
		{
			int intValue = -1;
			if (user != null)
				intValue = user.getID();
			
			setValue(Type.OwnerProperty.NAME, new Integer(intValue));
		}
	}
	
	/**
	 * Creates a new empty Sprint
	 * 
	 * @param owner The owning Folder for the Sprint
	 * 
	 * @return The Sprint that has been created
	 */
	public static Sprint create(com.cylavan.Folder owner) 
	{
		// Goes through the server's type registry, so the new item gets the Sprint Type and its
		// property collection. The cast assumes the SPRINT type's createItem produces a Sprint.
		return (Sprint) owner.getServer().getTypes().SPRINT.createItem(owner);
	}
	
	/**
	 * Package-private, so Sprints are made through create or the type machinery, with the type
	 * name fixed to "Sprint".
	 */
	Sprint(com.cylavan.Server server, com.cylavan.View view)
	{
		super(Type.NAME, server, view);
	}

	/**
	 * Provides access to the Sprint Type information.
	 * 
	 */
	public final static class Type extends com.cylavan.Item.Type
	{
		/**
		 * The common Sprint type name. Every Sprint
		 * Artifact has this same name.
		 */
		public final static String NAME = "Sprint"; //$NON-NLS-1$

		protected Type(com.cylavan.Server pServer, com.cylavan.Type.MetaData pTypeMetaData)
		{
			super(pServer, pTypeMetaData);
		}
		
		/**
		 * Maps an internal property name from server metadata to the Property subclass that
		 * PropertyCollection later casts to. Checks run top to bottom and the first match wins.
		 * Names not listed fall through to the superclass mapping, so each typed field below needs
		 * its name handled here for its cast to succeed.
		 */
		protected com.cylavan.Property getProperty(com.cylavan.Property.MetaData pMetaData)
		{
			String name = pMetaData.getInternalName();
			
			// Simple Properties
			if (name.equals(NameProperty.NAME)) return new NameProperty(this, pMetaData);
			// "Description" uses the shared LiveObject description property rather than a
			// Sprint-specific class.
			if (name.equals("Description")) return new com.cylavan.LiveObject.Type.DescriptionProperty(this, pMetaData);
			
			// Object Properties
			if (name.equals(OwnerProperty.NAME)) return new OwnerProperty(this, pMetaData);
			
			// Date Properties
			if (name.equals(StartDateProperty.NAME)) return new StartDateProperty(this, pMetaData);
			// Both date properties are DateProperty subclasses, so the getters can cast their
			// values to Date.
			if (name.equals(EndDateProperty.NAME)) return new EndDateProperty(this, pMetaData);
			
			// Inherited properties needed
			if (name.equals("CreatedTime")) return new com.cylavan.LiveObject.Type.CreatedTimeProperty(this, pMetaData);
			// The metadata names for user fields end in "UserID", while the classes are named
			// "...By", for example CreatedUserID maps to CreatedByProperty.
			if (name.equals("CreatedUserID")) return new com.cylavan.LiveObject.Type.CreatedByProperty(this, pMetaData);
			if (name.equals("DeletedTime")) return new com.cylavan.LiveObject.Type.DeletedTimeProperty(this, pMetaData);
			if (name.equals("DeletedUserID")) return new com.cylavan.LiveObject.Type.DeletedByProperty(this, pMetaData);
			if (name.equals("EndModifiedTime")) return new com.cylavan.TrackedObject.Type.EndModifiedTimeProperty(this, pMetaData);
			if (name.equals("RevisionNumber")) return new VersionedObject.Type.RevisionNumberProperty(this, pMetaData);
			if (name.equals("RevisionFlags")) return new VersionedObject.Type.RevisionFlagsProperty(this, pMetaData);
			if (name.equals("ShortComment")) return new VersionedObject.Type.ShortCommentProperty(this, pMetaData);
			if (name.equals("CommentID")) return new VersionedObject.Type.CommentIDProperty(this, pMetaData);
			if (name.equals("AttachmentCount")) return new com.cylavan.ViewMember.Type.AttachmentCountProperty(this, pMetaData);
			if (name.equals("AttachmentIDs")) return new com.cylavan.ViewMember.Type.AttachmentIDsProperty(this, pMetaData);
			if (name.equals("AttachmentNames")) return new com.cylavan.ViewMember.Type.AttachmentNamesProperty(this, pMetaData);
			if (name.equals("DotNotation")) return new com.cylavan.ViewMember.Type.DotNotationProperty(this, pMetaData);
			if (name.equals("Comment")) return new com.cylavan.ViewMember.Type.CommentProperty(this, pMetaData);
			if (name.equals("ConfigurationTime")) return new com.cylavan.ViewMember.Type.ConfigurationTimeProperty(this, pMetaData);
	        // This block and the ones after it cover names that the parent item types define,
	        // giving Sprint the same concrete classes those types would produce.
	        if (name.equals("ReadOnly")) return new com.cylavan.ViewMember.Type.IsReadOnlyProperty(this, pMetaData);
	        if (name.equals("ExclusiveLocker")) return new com.cylavan.ViewMember.Type.ExclusiveLockerProperty(this, pMetaData);
	        if (name.equals("NonExclusiveLockers")) return new com.cylavan.ViewMember.Type.NonExclusiveLockersProperty(this, pMetaData);
	        if (name.equals("ShareState")) return new com.cylavan.ViewMember.Type.ShareStateProperty(this, pMetaData);
	        if (name.equals("ItemDeletedTime")) return new com.cylavan.ViewMember.Type.ItemDeletedTimeProperty(this, pMetaData);
	        if (name.equals("ItemDeletedUserID")) return new com.cylavan.ViewMember.Type.ItemDeletedByProperty(this, pMetaData);
	        if (name.equals("FlagUserList")) return new com.cylavan.ViewMember.Type.FlaggedByUsersProperty(this, pMetaData);
	        if (name.equals("ReadStatusUserList")) return new com.cylavan.ViewMember.Type.UnreadByUsersProperty(this, pMetaData);
			
			if (name.equals(NameProperty.NAME)) return new NameProperty(this, pMetaData);
			if (name.equals("ID")) return new com.cylavan.TypedResource.Type.IDProperty(this, pMetaData);
			if (name.equals("ModifiedTime")) return new com.cylavan.TrackedObject.Type.ModifiedTimeProperty(this, pMetaData);
			if (name.equals("ModifiedUserID")) return new com.cylavan.TrackedObject.Type.ModifiedByProperty(this, pMetaData);
			if (name.equals("Description")) return new com.cylavan.LiveObject.Type.DescriptionProperty(this, pMetaData);
			if (name.equals("ExternalReference")) return new com.cylavan.Item.Type.ExternalReferenceProperty(this, pMetaData);
			if (name.equals("NotificationCount")) return new com.cylavan.Item.Type.NotificationCountProperty(this, pMetaData);
			if (name.equals("NotificationIDs")) return new com.cylavan.Item.Type.NotificationIDsProperty(this, pMetaData);
			
			if (name.equals("RootObjectID")) return new com.cylavan.ViewMember.Type.RootObjectIDProperty(this, pMetaData);
			if (name.equals("ParentObjectID")) return new com.cylavan.ViewMember.Type.ParentObjectIDProperty(this, pMetaData);
			if (name.equals("ParentRevision")) return new com.cylavan.ViewMember.Type.ParentBranchRevisionProperty(this, pMetaData);
			// The metadata name "PathRevision" maps to ParentBranchLengthProperty; the
			// PARENT_BRANCH_LENGTH field looks up the same name.
			if (name.equals("PathRevision")) return new com.cylavan.ViewMember.Type.ParentBranchLengthProperty(this, pMetaData);
			if (name.equals("ViewID")) return new TypedResource.Type.ViewProperty(this, pMetaData);
			
			return super.getProperty(pMetaData);
		}
		
		/**
		 * Gives typed, named access to the Property objects built by getProperty. Each field's
		 * cast type is the class getProperty creates for the name it looks up.
		 */
		public static class PropertyCollection extends com.cylavan.Item.Type.PropertyCollection
		{
			protected PropertyCollection(Type pParent, com.cylavan.Property[] pProperties)
			{
				super(pParent, pProperties);
			}
			
			/**
			 * Java runs these field initializers only after the superclass constructor returns, so
			 * find can search the properties passed to super. Moving the lookups into code that
			 * runs before that call would leave nothing to find.
			 */
			public final NameProperty NAME = (NameProperty) find(NameProperty.NAME);
			public final TypedResource.Type.IDProperty ID = (TypedResource.Type.IDProperty) find("ID");
			public final com.cylavan.LiveObject.Type.DescriptionProperty DESCRIPTION = (com.cylavan.LiveObject.Type.DescriptionProperty) find("Description");
			public final OwnerProperty OWNER = (OwnerProperty) find(OwnerProperty.NAME);
			public final StartDateProperty START_DATE = (StartDateProperty) find(StartDateProperty.NAME);
			public final EndDateProperty END_DATE = (EndDateProperty) find(EndDateProperty.NAME);
			public final Item.Type.NotificationCountProperty NOTIFICATION_COUNT = (Item.Type.NotificationCountProperty) find("NotificationCount");
			public final Item.Type.NotificationIDsProperty NOTIFICATION_IDS = (Item.Type.NotificationIDsProperty) find("NotificationIDs"); 
			
			public final ViewMember.Type.AttachmentCountProperty ATTACHMENT_COUNT = (ViewMember.Type.AttachmentCountProperty) find("AttachmentCount");
			public final ViewMember.Type.AttachmentIDsProperty ATTACHMENT_IDS = (ViewMember.Type.AttachmentIDsProperty) find("AttachmentIDs");
			public final ViewMember.Type.AttachmentNamesProperty ATTACHMENT_NAMES = (ViewMember.Type.AttachmentNamesProperty) find("AttachmentNames");
			public final ViewMember.Type.FlaggedByUsersProperty FLAGGED_BY_USERS = (ViewMember.Type.FlaggedByUsersProperty) find("FlagUserList");
			
			public final LiveObject.Type.CreatedTimeProperty CREATED_TIME = (LiveObject.Type.CreatedTimeProperty) find("CreatedTime");
			public final LiveObject.Type.CreatedByProperty CREATED_BY = (LiveObject.Type.CreatedByProperty) find("CreatedUserID");
			public final LiveObject.Type.DeletedTimeProperty DELETED_TIME = (LiveObject.Type.DeletedTimeProperty) find("DeletedTime");
			public final LiveObject.Type.DeletedByProperty DELETED_BY = (LiveObject.Type.DeletedByProperty) find("DeletedUserID");
			public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME = (TrackedObject.Type.ModifiedTimeProperty) find("ModifiedTime");
			public final TrackedObject.Type.ModifiedByProperty MODIFIED_BY = (TrackedObject.Type.ModifiedByProperty) find("ModifiedUserID");
			public final TrackedObject.Type.EndModifiedTimeProperty END_MODIFIED_TIME = (TrackedObject.Type.EndModifiedTimeProperty) find("EndModifiedTime");
			public final VersionedObject.Type.RevisionNumberProperty REVISION_NUMBER = (VersionedObject.Type.RevisionNumberProperty) find("RevisionNumber");
			public final VersionedObject.Type.RevisionFlagsProperty REVISION_FLAGS = (VersionedObject.Type.RevisionFlagsProperty) find("RevisionFlags");
			public final VersionedObject.Type.ShortCommentProperty SHORT_COMMENT = (VersionedObject.Type.ShortCommentProperty) find("ShortComment");
			public final VersionedObject.Type.CommentIDProperty COMMENT_ID = (VersionedObject.Type.CommentIDProperty) find("CommentID");
			
		    public final ViewMember.Type.DotNotationProperty DOT_NOTATION = (ViewMember.Type.DotNotationProperty) find("DotNotation");
		    public final ViewMember.Type.CommentProperty COMMENT = (ViewMember.Type.CommentProperty) find("Comment");
		    public final ViewMember.Type.ConfigurationTimeProperty CONFIGURATION_TIME = (ViewMember.Type.ConfigurationTimeProperty) find("ConfigurationTime");
		    public final ViewMember.Type.IsReadOnlyProperty IS_READ_ONLY = (ViewMember.Type.IsReadOnlyProperty) find("ReadOnly");
		    public final ViewMember.Type.ExclusiveLockerProperty EXCLUSIVE_LOCKER = (ViewMember.Type.ExclusiveLockerProperty) find("ExclusiveLocker");
		    public final ViewMember.Type.NonExclusiveLockersProperty NON_EXCLUSIVE_LOCKERS = (ViewMember.Type.NonExclusiveLockersProperty) find("NonExclusiveLockers");
		    public final ViewMember.Type.ShareStateProperty SHARE_STATE = (ViewMember.Type.ShareStateProperty) find("ShareState");
		    public final ViewMember.Type.ItemDeletedTimeProperty ITEM_DELETED_TIME = (ViewMember.Type.ItemDeletedTimeProperty) find("ItemDeletedTime");
		    public final ViewMember.Type.ItemDeletedByProperty ITEM_DELETED_BY = (ViewMember.Type.ItemDeletedByProperty) find("ItemDeletedUserID");
		    public final ViewMember.Type.UnreadByUsersProperty UNREAD_BY_USERS = (ViewMember.Type.UnreadByUsersProperty) find("ReadStatusUserList");
			
		    public final ViewMember.Type.RootObjectIDProperty ROOT_OBJECT_ID = (ViewMember.Type.RootObjectIDProperty) find("RootObjectID"); 
		    public final ViewMember.Type.ParentObjectIDProperty PARENT_OBJECT_ID = (ViewMember.Type.ParentObjectIDProperty) find("ParentObjectID");
		    public final ViewMember.Type.ParentBranchRevisionProperty PARENT_BRANCH_REVISION = (ViewMember.Type.ParentBranchRevisionProperty) find("ParentRevision");
		    public final ViewMember.Type.ParentBranchLengthProperty PARENT_BRANCH_LENGTH = (ViewMember.Type.ParentBranchLengthProperty) find("PathRevision");
		    public final TypedResource.Type.ViewProperty VIEW = (TypedResource.Type.ViewProperty) find("ViewID");
		}
		
		/**
		 * Overriding this factory is what makes getType().getProperties() return the Sprint
		 * PropertyCollection, which the cast in Sprint.getProperties depends on.
		 */
		protected com.cylavan.PropertyCollection newPropertyCollection(com.cylavan.Property[] properties)
		{
			return new PropertyCollection(this, properties);
		}
		
		public static final class NameProperty extends TextProperty
		{
			/**
			 * Internal name "Name", shared by getProperty, the NAME field and the wrapper's
			 * setName.
			 */
			public final static String NAME = "Name"; //$NON-NLS-1$
			
			NameProperty(Type pParent, MetaData pMetaData)
			{
				super(pParent, pMetaData);
			}
		}
		
		public static final class OwnerProperty extends ObjectProperty
		{
			/**
			 * Internal name "Owner". Its value is set as an Integer user ID by both setOwner
			 * methods.
			 */
			public final static String NAME = "Owner"; //$NON-NLS-1$
			
			OwnerProperty(Type pParent, MetaData pMetaData)
			{
				super(pParent, pMetaData);
			}
		}
		
		public static final class StartDateProperty extends DateProperty
		{
			public final static String NAME = "StartDate"; //$NON-NLS-1$
			
			StartDateProperty(Type pParent, MetaData pMetaData)
			{
				super(pParent, pMetaData);
			}
		}
		
		public static final class EndDateProperty extends DateProperty
		{
			public final static String NAME = "EndDate"; //$NON-NLS-1$
			
			EndDateProperty(Type pParent, MetaData pMetaData)
			{
				super(pParent, pMetaData);
			}
		}
		
		/**
		 * Sprints report no assignable property, so callers get null and must handle it.
		 */
		public com.cylavan.Property getAssignableProperty()
		{
			return null;
		}
	}
	
	/**
	 * Get the properties supported by this Sprint
	 * 
	 * @return A PropertyCollection for this Sprint
	 */
	public Type.PropertyCollection getProperties()
	{
		// The cast holds because this item's Type builds its collection through the overridden
		// newPropertyCollection.
		return (Type.PropertyCollection)getType().getProperties();
	}
	
	public String getName()
	{
		return getStringValue(getProperties().NAME);
	}
	
	public void setName(String pName)
	{
		setValue(getProperties().NAME, pName);
	}
	
	public String getDescription()
	{
		return getStringValue(getProperties().DESCRIPTION);
	}
	
	public void setDescription(String pDescription)
	{
		setValue(getProperties().DESCRIPTION, pDescription);
	}
	
	public User getOwner()
	{
		// Casts the stored owner value to User; setOwner stores an Integer ID, so this relies on
		// getValue resolving the ObjectProperty's value to a User.
		return (User)getValue(getProperties().OWNER);
	}
	
	public Date getStartDate()
	{
		return (Date)getValue(getProperties().START_DATE);
	}
	
	public void setStartDate(Date pDate)
	{
		setValue(getProperties().START_DATE, pDate);
	}
	
	public Date getEndDate()
	{
		return (Date)getValue(getProperties().END_DATE);
	}
	
	public void setEndDate(Date pDate)
	{
		setValue(getProperties().END_DATE, pDate);
	}
	
	public void setOwner(User pOwner)
	{
		// Same encoding as the wrapper's setOwner: the owner's ID, or -1 when pOwner is null.
		int intValue = -1;
		if (pOwner != null)
			intValue = pOwner.getID();
		
		setValue(getProperties().OWNER, new Integer(intValue));
	}
	
	/**
	 * Returns an array containing the Stories that are linked to this Sprint.
	 * If there are no Stories linked to the Sprint, then an empty array will be
	 * returned.
	 */
	public Story[] getStories() 
	{
		// Collects matches in a Vector first, because the number of Story links is not known until
		// every trace has been checked.
		Vector v = new Vector();
		// Walks this Sprint's traces as returned by getTraces(false), by index.
		TraceCollection traces = getTraces(false);
		for (int i = 0; i < traces.size(); i++) 
		{
			// A trace can link the Sprint in either direction, so the source is checked first and
			// the target only if the source is not a Story. If both ends are Stories, only the
			// source is added.
			Trace trace = traces.getAt(i);
			LinkValue linkValue = trace.getSource();
			// Only internal links are turned into an item; other links give null, and null fails
			// the instanceof test and is skipped. toCylaVanItem is called only after the
			// isInternalLink check.
			ViewMember item = (linkValue.isInternalLink()) ? linkValue.toCylaVanItem() : null;
			if (item instanceof Story) 
			{
				v.add(item);
			} 
			else 
			{
				// Reached when the source is not a Story, which includes external links and the
				// Sprint itself at the source end.
				linkValue = trace.getTarget();
				item = (linkValue.isInternalLink()) ? linkValue.toCylaVanItem() : null;
				if (item instanceof Story) 
				{
					// Nothing removes repeats, so a Story linked through two traces appears twice.
					// For example, traces with a Story source, a Story target and an external
					// source give an array of two.
					v.add(item);
				}
			}
		}
		// Passing an array of exactly v.size() makes toArray fill and return that same typed
		// array. With no matches the size is zero, giving the empty array the Javadoc promises
		// instead of null.
		Story[] result = new Story[v.size()];
		v.toArray(result);
		return result;
	}
}
