/*
 * Models a label inside a view, held as a Label_Data record that stores typed fields next to a
 * by-name property map. Reads go through getData, which prefers a pending copy (m_newData) over
 * the cached record. Writes go through setValue or getMyNewData, which copy the cached record on
 * the first change, so nothing cached is altered until update or setCachedObject. update sends the
 * pending state to the server through LabelMethods, either creating or modifying the label, and
 * then reads the label back. Label_Cache keeps the records for a view, refreshes them from the
 * server or from MPX events, and forwards each event to marshalers on their event queues.
 * LabelMethods wraps every server request in a LabelCommand subclass that pushes the arguments and
 * pops the results.
 */
package com.cylavan;

import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.Platform;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Label class represents a label, which marks a group of Items with a
 * symbolic name. Labels are view labels by default; they can also be
 * revision labels or build labels.
 */
public final class Label extends LiveObject {
	/**
	 * Builds a new WebCacheLabel around this label on every call, so each caller gets its own
	 * proxy bound to the given context.
	 */
	LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
		return new Label.WebCacheLabel(context, this);
	}
	
	/**
	 * Proxy that forwards each read to the wrapped Label held in m_liveObject. Each setter calls
	 * makeWritable before it changes the wrapped label.
	 */
	public static class WebCacheLabel extends LiveObject.WebCacheLiveObject {
		/**
		 * Copies the proxy's view and creates a view label in that copy, passing false for the
		 * revision flag. It wraps the result and marks the proxy writable at once, because the
		 * label exists only to be edited.
		 */
		public static Label.WebCacheLabel create(ArtifactCacheManager.Context context, View.WebCacheView proxyContainer, String name, String desc, DateTime time, boolean isBuildLabel) {
			Label label = ((View)proxyContainer.m_liveObject).copy().createViewLabel(name, desc, time, false, isBuildLabel);
			Label.WebCacheLabel proxy = new Label.WebCacheLabel(context, label);
			proxy.m_isWritable = true;
			return proxy;
		}
		
		/**
		 * Package-private, so proxies are built only through getProxy or create.
		 */
		WebCacheLabel(ArtifactCacheManager.Context context, Label label) {
			super(context, label);
		}
		
		public String getName() {
			return ((Label)m_liveObject).getName();
		}
		
		public boolean isBuildLabel() {
			return ((Label)m_liveObject).isBuildLabel();
		}

		public DateTime getRevisionTime() {
			return ((Label)m_liveObject).getRevisionTime();
		}

		/**
		 * Computed as the negation of the revision flag, so a proxy reports exactly one of the two
		 * kinds, as Label itself does.
		 */
		public boolean isViewLabel() {
			return !isRevisionLabel();
		}

		public boolean isRevisionLabel() {
			return ((Label)m_liveObject).isRevisionLabel();
		}

		public boolean isDeleted() {
			return ((Label)m_liveObject).isDeleted();
		}

		public boolean isLocked() {
			return ((Label)m_liveObject).isLocked();
		}

		/**
		 * Calls makeWritable before the change, as setDescription does, so the wrapped label can
		 * be modified.
		 */
		public void setName(String name) {
			makeWritable();
			((Label)m_liveObject).setName(name);
		}
		
		public String getDescription() {
			return ((Label)m_liveObject).getDescription();
		}
		
		public void setDescription(String desc) {
			makeWritable();
			((Label)m_liveObject).setDescription(desc);
		}
	}

	/**
	 * The Type implementation that describes Label
	 */
	public static final class Type extends LiveObject.Type {
		/**
		 * The type name for Label
		 */
		public static final String NAME = "Label"; 
		
		/**
		 * Only the enclosing package can build this type, from the server's metadata for the Label
		 * type.
		 */
		protected Type(Server server, com.cylavan.Type.MetaData type) {
			super(server, type);
		}
		
		/**
		 * The Property that represents the label time of Labels
		 */
		public static final class LabelTimeProperty extends DateTimeProperty {
			/**
			 * The name of the LabelTimeProperty: "LabelTime"
			 */
			public final static String NAME = "LabelTime";
			
			/**
			 * Built only by Label.Type.getProperty when the server metadata lists a property whose
			 * internal name is "LabelTime".
			 */
			LabelTimeProperty(Label.Type type, Property.MetaData property) {
				super(type, property);
			}
		}
		
		/**
		 * The Property that represents the MemberID numerical identifier of Labels
		 */
		public static final class MemberIDProperty extends IntegerProperty {
			/**
			 * The name of the MemberIDProperty: "MemberID"
			 */
			public final static String NAME = "MemberID";
			
			/**
			 * Built only by Label.Type.getProperty for the "MemberID" internal name.
			 */
			MemberIDProperty(Label.Type type, Property.MetaData property) {
				super(type, property);
			}
		}
		
		/**
		 * Maps each internal property name from the server metadata to a typed Property subclass,
		 * and hands any other name to the superclass. For example, "LabelTime" yields
		 * LabelTimeProperty and "ViewID" yields ViewProperty. PropertyCollection casts the result
		 * of find using these same names, so mapping one of them to a different class here would
		 * make that cast throw ClassCastException.
		 */
		protected Property getProperty(Property.MetaData data) {
			String propertyName = data.getInternalName();
			
			if ( propertyName.equals("CreatedUserID") )
				return new LiveObject.Type.CreatedByProperty(this, data);
			else if ( propertyName.equals("CreatedTime") )
				return new LiveObject.Type.CreatedTimeProperty(this, data);
			else if ( propertyName.equals("DeletedUserID") )
				return new LiveObject.Type.DeletedByProperty(this, data);
			else if ( propertyName.equals("DeletedTime") )
				return new LiveObject.Type.DeletedTimeProperty(this, data);
			else if ( propertyName.equals("Name") )
				return new LiveObject.Type.NameProperty(this, data);			
			else if ( propertyName.equals("Description") )
				return new LiveObject.Type.DescriptionProperty(this, data);
			else if ( propertyName.equals("ID") )
				return new TypedResource.Type.IDProperty(this, data);			
			else if ( propertyName.equals("ProjectID") )
				return new TypedResource.Type.ProjectProperty(this, data);			
			else if ( propertyName.equals("ViewID") )
				return new TypedResource.Type.ViewProperty(this, data);			
			else if ( propertyName.equals(Label.Type.LabelTimeProperty.NAME) )
				return new Label.Type.LabelTimeProperty(this, data);
			else if ( propertyName.equals(Label.Type.MemberIDProperty.NAME) )
				return new Label.Type.MemberIDProperty(this, data);
			else if ( propertyName.equals("Flags") ) 
		        return new FlagsProperty(this, data);
			else
				return super.getProperty(data);
		}
		
		/**
		 * Holds typed handles to the Label properties. Java runs these field initializers after
		 * the super constructor returns, so find already sees the properties array passed in when
		 * each field is resolved.
		 */
		public static final class PropertyCollection extends com.cylavan.PropertyCollection {
			protected PropertyCollection(Label.Type type, Property[] properties) {
				super(type, properties);
			}
			
			/**
			 * Each handle is looked up once per collection instance by the same internal name that
			 * getProperty switches on.
			 */
			public final TypedResource.Type.ProjectProperty PROJECT = (TypedResource.Type.ProjectProperty)find("ProjectID");
			
			public final TypedResource.Type.ViewProperty VIEW = (TypedResource.Type.ViewProperty)find("ViewID");
			
			public final CreatedByProperty CREATED_BY = (CreatedByProperty)find("CreatedUserID");
			
			public final CreatedTimeProperty CREATED_TIME = (CreatedTimeProperty)find("CreatedTime");
			
			public final DeletedByProperty DELETED_BY = (DeletedByProperty)find("DeletedUserID");

			public final DeletedTimeProperty DELETED_TIME = (DeletedTimeProperty)find("DeletedTime");
			
			public final LiveObject.Type.DescriptionProperty DESCRIPTION = 
				(LiveObject.Type.DescriptionProperty)find("Description");
			
			public final LiveObject.Type.NameProperty NAME = 
				(LiveObject.Type.NameProperty)find("Name");
			
			public final LabelTimeProperty LABEL_TIME = (LabelTimeProperty)find(LabelTimeProperty.NAME);
			
			public final TypedResource.Type.IDProperty ID = 
				(TypedResource.Type.IDProperty)find("ID");
			
			public final MemberIDProperty MEMBER_ID = (MemberIDProperty)find(MemberIDProperty.NAME);
			
			public final LiveObject.Type.FlagsProperty FLAGS = (LiveObject.Type.FlagsProperty)find("Flags");
		}

		/**
		 * Factory hook that makes the type's collection an instance of
		 * Label.Type.PropertyCollection, which Label.getProperties casts to.
		 */
		protected com.cylavan.PropertyCollection newPropertyCollection(Property[] properties) {
			return new PropertyCollection(this, properties);
		}
	}
	
	/**
	 * Creates a new Label as a copy of this Label
	 * @return Returns a copy of of this Label
	 */
	public Label copy() {
		// NEXT_BUILD has a null type and the fixed ID -2, so copying it is refused with
		// IllegalStateException.
		if ( this == Label.NEXT_BUILD )
			throw new java.lang.IllegalStateException();
		
		// Duplicates the current data, including any pending edits and the modified mask, so
		// changes to the copy leave this label untouched. The copy also shares this label's view.
		Label mine = new Label(m_view, (Label_Data)getData().copy());
		copyInto(mine);
		return mine; 
	}
	
	/**
	 * Copies the owning IDs and clone ID, and shares the same LabelMethods instance, so the copy
	 * sends its commands through the view that instance was built on.
	 */
	void copyInto(TypedResource output) {
		Label bOutput = (Label)output;
		super.copyInto(bOutput);
		bOutput.m_owningProjectID = m_owningProjectID;
		bOutput.m_owningViewID    = m_owningViewID;
		bOutput.m_cloneID 		  = m_cloneID;
		bOutput.m_labelMethods	  = m_labelMethods;
	}
	
	/**
	 * Returns the property collection of the Label type
	 * @return the property collection of the Label type
	 */
	public Type.PropertyCollection getProperties() {
		// Looks up the Label type through the server on every call. getServer() returns null for a
		// label built without a view, such as NEXT_BUILD.
		return (Type.PropertyCollection)getServer().getTypes().LABEL.getProperties();
	}
	
	/**
	 * An enumeration class that represents the label scope used when attaching  
	 * labels or detaching them from Items.
	 */
	public static final class Scope {
		/**
		 * The Scope that signifies only the Item itself is to be labeled.
		 */ 
		public final static Scope ITEM_ONLY = new Scope(0, Res.getString("SCOPE_ITEM_ONLY"));
		/**
		 * The Scope that signifies the Item and its contents are to be labeled.
		 */ 
		public final static Scope ITEM_AND_CONTENTS = new Scope(1, Res.getString("SCOPE_ITEM_AND_CONTENTS"));
		/**
		 * The Scope that signifies the Item and its whole tree are to be labeled.
		 */
		public final static Scope ITEM_TREE = new Scope(2, Res.getString("SCOPE_ITEM_TREE"));
		
		/**
		 * Array containing all defined scopes.
		 */
		public final static Scope[] ALL = new Scope[] {ITEM_ONLY, ITEM_AND_CONTENTS, ITEM_TREE}; 
		
		/**
		 * Returns a Scope object by its assigned ID or null if no such Scope found.  
		 * @param id the ID of the Scope
		 * @return Scope for the specified ID or null, if not found
		 */
		public static Scope fromID(int id) {
			// Linear scan over ALL. For example, 1 returns ITEM_AND_CONTENTS, and an ID outside 0
			// to 2, such as 5, returns null.
			for (int i=0; i<ALL.length; i++) {
				if ( ALL[i].getID() == id )
					return ALL[i];
			}
			return null;
		} 
		
		/**
		 * The value sent over the wire for attach and detach commands, and the only value that
		 * equals and hashCode use.
		 */
		private final int m_id;
		
		/**
		 * Display name read from the resource bundle; it plays no part in comparison.
		 */
		private final String m_name;
		
		/**
		 * Private, so the three constants in ALL are the only instances that exist.
		 */
		private Scope(int id, String name) {
			m_id = id;
			m_name = name;
		}
		
		/**
		 * Returns the name of this Scope
		 * @return the name of this Scope
		 */
		public String getName() { 
			return m_name;
		}
		
		/**
		 * Returns the numeric ID assigned to this Scope
		 * @return the numeric ID assigned to this Scope
		 */
		public int getID() { return m_id; }
		
		/**
		 * Compares IDs only, matching hashCode. Since the constructor is private, this amounts to
		 * identity for the three constants.
		 */
		public boolean equals(Object o) {
			if ( this == o )
				return true;
			if ( o instanceof Scope )
				return m_id == ((Scope)o).m_id; 
			return false; 
		}
		
		public int hashCode() {
			return m_id;
		}
	}
	
	/**
	 * Special Label object that indicates the next build.
	 */
	public final static Label NEXT_BUILD = new Label(null, new Label_Data(-2,null));

	/**
	 * The view this label lives in. It is passed to LabelMethods, registered with in update, and
	 * dereferenced by getOwningView and getDebugString. It is null only for a label built without
	 * a view.
	 */
	private View m_view;
	/**
	 * Created lazily by getLabelMethods and shared with copies through copyInto.
	 */
	private LabelMethods m_labelMethods;
	/**
	 * Both owning IDs default to -1, meaning unknown. getOwningView returns null when either is
	 * still -1 and the context view's ID does not match.
	 */
	private int m_owningProjectID = -1;
	private int m_owningViewID = -1;
	/**
	 * Sent as the first argument of createLabel in update and reset to -1 once the label is
	 * created. It is carried over by copyInto and compared by isEqualTo.
	 */
	private int m_cloneID = -1;

	private static com.cylavan.Type getType(Server server) {
		return server.getTypes().LABEL; 
	}
	
	/**
	 * Ensures the type's properties are loaded before its type data is read, so the new record is
	 * built against complete metadata.
	 */
	private static Label_Data newData(Server server) {
		com.cylavan.Type type = getType(server);
		type.ensureProperties();
		return new Label_Data(type.getTypeData());
	}

	/**
	 * Every getter reads through here, so unsaved edits in m_newData are visible at once. Without
	 * pending edits it falls back to the cached record, which getCachedObject creates if it is
	 * missing.
	 */
	private Label_Data getData() {
		return (Label_Data) (m_newData == null ? getCachedObject() : m_newData);
	}
	
	/**
	 * Copy-on-write. The first write copies the current data and later writes reuse that copy, so
	 * the cached record stays as the server last sent it until the copy is promoted or dropped.
	 */
	private Label_Data getMyNewData() {
		if (m_newData == null) {
			m_newData = (Label_Data) getData().copy();
		}
		return (Label_Data) m_newData;
	}
	
	/**
	 * Promotes the pending copy to the cached record, clears its mask and drops the pending
	 * reference. It does nothing when there are no pending edits.
	 */
	void setCachedObject() {
		if (m_newData != null) {
			super.setCachedObject((Cacheable) m_newData);
			((Label_Data)m_newData).clearModifiedMask();
			m_newData = null;
		}
	}
	
	/**
	 * Mirrors the data fields into property values through setValue. Because setValue writes to
	 * the pending copy and the name, description and time setters set mask bits, calling this
	 * leaves a pending copy that reports isModified true. update clears that mask right after
	 * calling it.
	 */
	private void setProperties(Label_Data data) {
		setValue(getProperties().CREATED_TIME, data.getCreatedTime());
		setValue(getProperties().DESCRIPTION, data.getDescription());
		setValue(getProperties().NAME, data.getName());
		setValue(getProperties().LABEL_TIME, data.getTime());
		setValue(getProperties().ID, new Integer(data.getID()));
		setValue(getProperties().CREATED_BY, new Integer(data.getCreatedUserID()));
	}
	
	void setView(View view) { m_view = view; }
	
	/**
	 * Compares field by field: the current data, the owning project and view IDs, and the clone
	 * ID. equals, by contrast, uses only the ID and the server.
	 */
	public boolean isEqualTo(Label label) {
		if ( this == label )
			return true;
		if ( label == null )
			return false;
		if ( !getData().isEqualTo(label.getData()) )
			return false;
		if ( m_owningProjectID != label.m_owningProjectID )
			return false;
		if ( m_owningViewID != label.m_owningViewID )
			return false;
		if ( m_cloneID != label.m_cloneID )
			return false;
		return true;
	}

	/**
	 * The type comes from the view's server, and a null view gives a null type, as for NEXT_BUILD.
	 * The owning IDs default to the given view. Properties are mirrored only when the data was
	 * filled by readGuts, because hasRetrievedData is false for a freshly built record.
	 */
	Label(
		View view,
		Label_Data data) {
			
		super(view == null ? null : view.getProject().getServer().getTypes().LABEL, data);
		m_view = view;
						
		if (view != null) {
			setOwningProjectID(view.getProject().getID());
			setOwningViewID(view.getID());
			
			if (data.hasRetrievedData())
				setProperties(data);
		}
	}
	
	/**
	 * Used when a label is listed in one view but owned by another. After chaining, it overwrites
	 * the owning IDs with those of owning_view, which must be non-null whenever view_label_is_in
	 * is non-null.
	 */
	Label(View view_label_is_in, View owning_view, Label_Data data) {
		this(view_label_is_in, data);
		
		m_view = view_label_is_in;
		
		if (m_view != null) {
			setOwningProjectID(owning_view.getProject().getID());
			setOwningViewID(owning_view.getID());
		}
	}
			
	/**
	 * Stamps the created time and user straight onto the cached record rather than through
	 * getMyNewData, so these stamps set no modified bits and create no pending copy.
	 */
	Label(View parentView) {
		this(parentView, newData(parentView.getProject().getServer()));
		((Label_Data)getCachedObject()).setCreatedTime(DateTime.now());
		((Label_Data)getCachedObject()).setCreatedUserID(getServer().getCommandUser());
	}

	/**
	 * Each setter writes into a pending copy and sets modified bits. The ID stays -1, so isNew is
	 * true and the first update creates the label on the server. A null name, description or time
	 * is rejected by the setters.
	 */
	Label(
		View parentView, 
		String name, 
		String description, 
		DateTime time,
		boolean buildLabel,
		boolean revisionLabel) {
			
		this(parentView, 
			 new Label_Data(parentView.getServer().getTypes().LABEL.getTypeData()));
			
		setName(name);
		setDescription(description);
		setTime(time);
		setBuildLabel(buildLabel);
		setRevisionLabel(revisionLabel);
	}
	
	/**
	 * Returns the View in which this Label is created
	 * @return the View in which this Label is created
	 */
	public View getView() { return m_view; }
	/**
	 * Returns the Server that owns this Label
	 * @return the Server that owns this Label
	 */
	public Server getServer() {
		// Null for a label built without a view, whose type is null.
		if (m_type == null)
			return null;
		return m_type.getServer();
	}
	/**
	 * Returns the internal ID assigned to this Label
	 * @return the internal ID assigned to this Label
	 */
	public int getID() { return getData().getID(); }
	/**
	 * Returns the owning View for this Label
	 * @return the owning View for this Label 
	 */
	public View getOwningView() {
		
		// Fast path when the owning view is the context view. Otherwise it resolves the project
		// and then the view by their stored IDs, returning null when an ID is unknown or the
		// project is not found. m_view must be non-null.
		if (m_owningViewID == m_view.getViewID())
			return m_view;
	
		if( m_owningViewID == -1 || m_owningProjectID == -1 )
			return null;
		Project p = m_view.getServer().findProject(m_owningProjectID);
		if( p == null )
			return null;
		return p.findView(m_owningViewID);
	}
	
	/**
	 * True when any bit of the current data's mask is set. Only the name, description, build,
	 * time, revision-type and lock setters set bits.
	 */
	public boolean isModified() {
		return getData().isModified();
	}
	
	/**
	 * True while the current data's ID is -1. It becomes false once update stores the ID the
	 * server assigned.
	 */
	public boolean isNew() {
		return getData().isNew();
	}
	
	/**
	 * Returns the name assigned to this Label 
	 * @return the name assigned to this Label
	 */
	public String getName() {
		return getData().getName();
	}
	
	/**
	 * Formats through a resource key, using the canonical name of "ConfigLabel" and this label's
	 * name.
	 */
	public String getDisplayName() {
		return Res.formatKey(
					"INSTANCE_OF_TYPE_WITH_STRING_NAME_FMT",
					new Object[] {
						com.cylavan.Type.MetaData.getCanonicalName("ConfigLabel"),
						getName()});
	}

	/**
	 * Sets the name of this label
	 * @param name the name to assign to this Label
	 */
	public void setName(String name) {
		// The value goes through setValue, which updates both the property map and the typed name
		// field of the pending copy.
		if (name == null)
			Assert.nullArgument("String");
		setValue(getProperties().NAME, name);
	}
	
	/**
	 * Returns the description assigned to this Label
	 * @return the description assigned to this label
	 */
	public String getDescription() {
		return getData().getDescription();
	}
	
	/**
	 * Sets the description assigned to this Label
	 * @param description the description for this Label
	 */
	public void setDescription(String description) {
		// Same path as setName, so the DESCRIPTION bit is set and isModified becomes true.
		if (description == null)
			Assert.nullArgument("String");
		setValue(getProperties().DESCRIPTION, description);
	}
	
	/**
	 * Returns whether this Label is a build label.
	 * @return true if this Label is a build label, false otherwise
	 */
	public boolean isBuildLabel() {
		return getData().isBuildLabel();
	}
	
	/**
	 * Returns the label time for this Label.
	 * @return the label time for this Label.
	 */
	public DateTime getTime() {
		return getData().getTime();
	}
	
	/**
	 * Sets the label time for the given Label.
	 * @param time the label time for this Label
	 */
	public void setTime(DateTime time) {
		// Same path, setting the TIME bit. The label time is sent as an OA time by createLabel and
		// writeGuts.
		if (time == null)
			Assert.nullArgument("DateTime");
		setValue(getProperties().LABEL_TIME, time);
	}
	
	/**
	 * Returns the revision time for this Label.
	 * @return the revision time for this Label
	 */
	public DateTime getRevisionTime() {
		return getData().getRevisionTime();
	}
	
	/**
	 * An inverse of method isRevisionLabel().
	 * @return true if this label is not revision label, false otherwise
	 */
	public boolean isViewLabel() {
		return !isRevisionLabel();
	}
	
	/**
	 * Returns whether this Label is a revision label.
	 * @return true if this Label is a revision label, false otherwise
	 */
	public boolean isRevisionLabel() {
		return getData().isRevisionLabel();
	}
	
	/**
	 * Returns whether this Label is deleted.
	 * @return true if deleted, false otherwise
	 */
	public boolean isDeleted() {
		return getData().isDeleted();
	}
	
	/**
	 * Returns whether this Label is locked.
	 * @return true if locked, false otherwise.
	 */
	public boolean isLocked() {
		return getData().isLocked();
	}
	
	/**
	 * Sets the lock on this Label
	 * @param value true to lock, false to unlock
	 */
	public void setLocked(boolean value) {
		// Writes the pending copy directly and sets the LOCK bit. The property map is not touched,
		// because Flags is not mirrored.
		getMyNewData().setLocked(value);
	}
	
	/**
	 * Attaches this Label to a ViewMember
	 * @param member the ViewMember to attach to
	 * @see attachTo(Folder, Scope)
	 */
	public void attachTo(ViewMember member) {
		// createIfNeeded runs first, so a new label is created on the server and getID returns the
		// assigned ID rather than -1. The member's current object ID and modified time are sent
		// with ITEM_ONLY scope.
		if (member == null)
			Assert.nullArgument("ViewMember");
		createIfNeeded();
		getLabelMethods().attachLabel(
			getID(), 
			member.getVMID(), 
			member.getObjectID(), 
			member.getModifiedTime(),
			Scope.ITEM_ONLY.getID());
	}
	
	/**
	 * Attaches this Label to a Folder with a scope that defines whether
	 * the attach applies to only the Folder, its contents or the entire subtree.
	 * @param folder the Folder to attach to
	 * @param scope the Scope that defines nesting of labeling
	 * @see Scope
	 * @see attachTo(ViewMember)
	 */
	public void attachTo(Folder folder, Scope scope) {
		// Uses the folder's command VMID and the caller's scope. LabelMethods.attachLabel rejects
		// scope IDs outside the three constants.
		if ( folder == null )
			Assert.nullArgument("Folder");
		if ( scope == null )
			Assert.nullArgument("Scope");
		createIfNeeded();
		getLabelMethods().attachLabel(
			getID(),
			folder.getCommandVMID(),
			folder.getObjectID(),
			folder.getModifiedTime(),
			scope.getID());
	}
	
	/**
	 * Attaches this Label to a given revision of an Item.
	 * @param item the Item to attach the label to
	 * @param objectID the object ID of the revision
	 * @param revision_time the revision time of the given Item
	 * @see moveItem(Item)
	 * @see attachTo(ViewMember)
	 */
	public void moveItem(Item item, int objectID, DateTime revision_time) {
		// Sends the caller's object ID and revision time in place of the item's current ones, so
		// the label can be pinned to an earlier revision of the item.
		if (item == null)
			Assert.nullArgument("Item");
		if (revision_time == null)
			Assert.nullArgument("DateTime");	
		createIfNeeded();
		getLabelMethods().attachLabel(
			getID(), 
			item.getCommandVMID(),
			objectID,
			revision_time,
			Scope.ITEM_ONLY.getID());
	}
	
	/**
	 * Attaches this Label to the current revision of an Item.
	 * @param item the Item to attach the label to
	 * @see moveItem(Item,int,DateTime)
	 * @see attachTo(ViewMember)
	 */
	public void moveItem(Item item) {
		// Uses the item's current object ID and modified time, and like the folder case sends the
		// command VMID rather than getVMID.
		if (item == null)
			Assert.nullArgument("Item");
		createIfNeeded();
		getLabelMethods().attachLabel(
			getID(), 
			item.getCommandVMID(),
			item.getObjectID(),
			item.getModifiedTime(),
			Scope.ITEM_ONLY.getID());
	}
	
	/**
	 * Attaches this Label to each ViewMember in the given collection.
	 * Does nothing if the collection is empty.
	 * @param labelTargets the ViewMembers to attach the label to
	 * @see attachTo(ViewMember)
	 */
	public void attachTo(ViewMemberCollection labelTargets) {
		// An empty collection returns before createIfNeeded, so nothing is created on the server.
		// Otherwise it builds parallel arrays, one index per member, all with ITEM_ONLY scope.
		// attachLabels sends a single bulk command when there is more than one member: three
		// members become one command carrying a count of 3.
		if (labelTargets == null)
			Assert.nullArgument("ViewMemberCollection");
		if (labelTargets.size() == 0)
			return;
		createIfNeeded();
		Object[] temp = labelTargets.toArray();
		int[] vmEventIDs = new int[temp.length];
		int[] objectIDs = new int[temp.length];
		DateTime[] modifiedTimes = new DateTime[temp.length];
		int[] scopes = new int[temp.length];
		for (int i = 0; i < temp.length; i++) {
			ViewMember target = (ViewMember)temp[i];
			vmEventIDs[i] = target.getVMID();
			objectIDs[i] = target.getObjectID();
			modifiedTimes[i] = target.getModifiedTime();
			scopes[i] = Scope.ITEM_ONLY.getID();
		}
		getLabelMethods().attachLabels(getID(), vmEventIDs, objectIDs, modifiedTimes, scopes);
	}
	
	/**
	 * Attaches this Label to the given ViewMembers using the given
	 * ViewConfiguration.
	 * @param labelTargets the ViewMembers to attach to
	 * @param labelTargetConfig the ViewConfiguration to use when attaching to
	 * the label target objects
	 * @see ViewConfiguration
	 * @see ViewMember
	 */
	public void attachTo(ViewMemberCollection labelTargets, ViewConfiguration labelTargetConfig) {
		// Calls createIfNeeded before the size check, so a new label is created even when the
		// collection is empty. Only VMIDs are sent, followed by the serialized configuration.
		if (labelTargets == null)
			Assert.nullArgument("int[]");
		if (labelTargetConfig == null)
			Assert.nullArgument("ViewConfiguration");
		createIfNeeded();
		if (labelTargets.size() == 0)
			return;
		Object[] temp = labelTargets.toArray();
		int[] vmEventIDs = new int[temp.length];
		for (int i = 0; i < temp.length; i++) {
			vmEventIDs[i] = ((ViewMember)temp[i]).getVMID();
		}
		getLabelMethods().attachToItems(getID(), vmEventIDs, labelTargetConfig);
	}
	
	/**
	 * Detaches this Label from the given ViewMembers.
	 * Does nothing if the collection is empty.
	 * @param labelTargetsIDs the ViewMembers to detach from
	 */
	public void detachFrom(ViewMemberCollection labelTargetsIDs) {
		// Does not call createIfNeeded, so it acts on the label's current ID. An empty collection
		// returns without a server call.
		if (labelTargetsIDs == null)
			Assert.nullArgument("int[]");
		if (labelTargetsIDs.isEmpty())
			return;
		Object[] temp = labelTargetsIDs.toArray();
		int[] vmEventIDs = new int[temp.length];
		for (int i = 0; i < temp.length; i++) {
			vmEventIDs[i] = ((ViewMember)temp[i]).getVMID();
		}
		getLabelMethods().detachFromItems(getID(), vmEventIDs);
	}
	
	/**
	 * Detaches this Label from a Folder using the given scope.
	 * @param target the Folder to detach the label from
	 * @param scope the scope to use in detaching
	 * @see Scope
	 */
	public void detachFrom(Folder target, Scope scope) {
		if (target == null)
			Assert.nullArgument("Folder");
		if (scope == null)
			Assert.nullArgument("Scope");
		// Sends the folder's command VMID with the caller's scope. Scope validation happens in
		// LabelMethods.detachLabel.
		getLabelMethods().detachLabel(getID(), target.getCommandVMID(), scope.getID());
	}
	
	/**
	 * Detaches this Label from a ViewMember.
	 * @param target the ViewMember to detach from
	 */
	public void detachFrom(ViewMember target) {
		if (target == null)
			Assert.nullArgument("ViewMember");
		getLabelMethods().detachLabel(getID(), target.getVMID(), Scope.ITEM_ONLY.getID());
	}
	
	/**
	 * Returns those of the given ViewMembers to which this Label is attached.
	 * New ViewMembers are sent with an ID of 0.
	 * @param labelTargets the ViewMembers to check
	 * @return the labeled ViewMembers
	 */
	public ViewMemberCollection getLabeledItems(ViewMemberCollection labelTargets) {
		// New members are sent with ID 0. The server returns the IDs of the labeled members, each
		// returned ID is mapped back to a given member through find, and IDs that match no member
		// are dropped.
		if (labelTargets == null)
			Assert.nullArgument("int[]");
		createIfNeeded();
		Object[] temp = labelTargets.toArray();
		int[] vmEventIDs = new int[temp.length];
		for (int i = 0; i < temp.length; i++) {
			ViewMember target = (ViewMember)temp[i];
			vmEventIDs[i] = target.isNew() ? 0 : target.getVMID();
		}
		int[] ids = getLabelMethods().getLabeledItems(getID(), vmEventIDs);
		ViewMemberCollection out = new ViewMemberCollection();
		for (int i = 0; i < ids.length; i++) {
			ViewMember found = find(temp, ids[i]);
			if (found != null)
				out.add(found, false);
		}
		return out;
	}
	
	/**
	 * Linear search comparing getID against the returned ID, returning the first match or null.
	 * Over the whole result this costs a number of comparisons equal to the product of the two
	 * sizes.
	 */
	private ViewMember find(Object[] temp, int vmid) {
		for (int i = 0; i < temp.length; i++) {
			if (((ViewMember)temp[i]).getID() == vmid){
				return (ViewMember)temp[i];
			}
		}
		return null;
	}
	
	/**
	 * Brings the server in line with local state. It creates the label if new, or sends a modify
	 * if the mask is nonzero, then registers the label with the view, re-reads it from the server
	 * and clears the mask. ensureUpdateableForWorkflow runs first, and NEXT_BUILD is rejected.
	 */
	public void update() {
		ensureUpdateableForWorkflow();
		if (this == NEXT_BUILD)
			throw new java.lang.IllegalStateException();
		LabelMethods labelMethods = getLabelMethods();
		if (isNew()) {
			Label_Data data = getData();
			// Creation sends the fields of the current data, which here is the pending copy
			// holding the values from the setters, with the label time converted to OA time.
			int id = 
				labelMethods.createLabel(
					m_cloneID,
					data.getName(),
					data.getDescription(),
					data.isBuildLabel(),
					data.getTime().toOATime(),
					data.isRevisionLabel(),
					data.isLocked()
				);
			// The pending copy is dropped and the new ID is written to the cached record through
			// getData. Clearing m_cloneID means a later create does not reuse the clone source.
			m_newData = null;
			m_cloneID = -1;
			getData().setID(id);			
		}
		else {
			if ( isModified() ) {
				// LabelCommand10 serializes this label's current data with writeGuts using the
				// NON_ITEM fields.
				labelMethods.modifyLabel(this);
				int id = getID();
				m_newData = null;
				// setID goes through setValue, so it starts a fresh pending copy holding the ID,
				// with no mask bits set, because setID on the record sets none.
				setID(id);
			}
		}
		m_view.registerLabel(this);
		// LabelCommand09 reads the server's fields into getData() through readGuts, which also
		// mirrors them into properties.
		labelMethods.getLabelInfo(this);
		setProperties(getData());
		// The setProperties calls set the NAME, DESCRIPTION and TIME bits in the pending copy.
		// Clearing them here leaves isModified false after a successful update.
		getData().clearModifiedMask();
		// unbindWorkflow is the counterpart of ensureUpdateableForWorkflow and is reached only
		// when nothing above threw.
		unbindWorkflow();
	}

	/**
	 * Builds a multi-line dump joined with the platform EOL. The "Workflow" line shows the
	 * build-label flag, and the times are rebuilt from OA time and formatted with toLocalString(1,
	 * 1). m_view must be non-null.
	 */
	public String getDebugString() {
		StringBuffer temp = new StringBuffer();
		String eolStr = Platform.getEOL();
		temp.append("Label: ");
		temp.append(getName());
		temp.append(" id: ");
		temp.append(getID());
		temp.append(eolStr + "Desc: ");
		temp.append(getDescription());
		temp.append(eolStr + "Workflow: ");
		temp.append(isBuildLabel());
		temp.append(eolStr + "Revision Label: ");
		temp.append(isRevisionLabel());
		temp.append(eolStr + "Time: ");
		temp.append(new DateTime(getTime().toOATime()).toLocalString(1, 1));
		temp.append(eolStr + "Revision Time: ");
		temp.append(new DateTime(getRevisionTime().toOATime()).toLocalString(1, 1));
		temp.append(eolStr + "Locked: " + isLocked());
		temp.append(eolStr + "Owning ProjectID: " + m_owningProjectID);
		temp.append(eolStr + "Owning ViewID   : " + m_owningViewID);
		temp.append(eolStr + "View Context ID: " + m_view.getID());
		temp.append(eolStr);
		return temp.toString();
	}
	
	public String toString() {
		return getName();
	}
	
	/**
	 * Two labels are equal when their IDs match and their servers are equal or their repository
	 * IDs match; the server check returns false only when both differ. Both labels need a view
	 * with a project. This matches hashCode, which uses only the ID.
	 */
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		if (other instanceof Label) {
			Label l = (Label) other;
						
			Server this_server = getView().getProject().getServer();
			Server that_server = l.getView().getProject().getServer();
			
			if ((! this_server.equals(that_server)) && (! this_server.getRepositoryID().equals(that_server.getRepositoryID()))) {
				return false;
			}
			
			if (getID() != l.getID()) {
				return false;
			}
			
			return true;
			
		}
		else {
			return false;
		}
	}
	
	/**
	 * Returns the ID, so a new label hashes as -1 until update stores its server-assigned ID, and
	 * its hash changes at that point.
	 */
	public int hashCode()
	{
		return getID();
	}
	
	/**
	 * Deletes this Label on the server, marks it as deleted, discards it from
	 * the label cache and refreshes the labels of its View.
	 */
	public void remove() {
		// The steps run in order: delete on the server, mark the label deleted locally, drop its
		// cache entry, call setAllDirty on the cache, then refresh the view's labels. The ID is
		// captured first and reused for each step.
		if ( this == NEXT_BUILD )
			throw new IllegalStateException();

		final int id = getID();
		
		getLabelMethods().deleteLabel(id);

		// Writes the deleted flag into the pending copy. setDeleted sets no mask bit, so this
		// alone does not make isModified true.
		setDeleted(true);

		final Label_Cache cache = getView().getViewCacheManager().getLabelCache();
		
		cache.discard(id);
		
		cache.setAllDirty();
		
		getView().refreshLabels();
	}
	
	public DateTime getCreatedTime() {
		return getData().getCreatedTime();
	}
	
	public User getCreatedBy() {
		// Looks the creator up by the stored user ID among the server's cached users.
		return getServer().findCachedUser(getData().getCreatedUserID());
	}
	
	/**
	 * Gets the raw value through getDefaultValue, then converts it by property kind: an object
	 * property turns an Integer ID into an object through transformTRV, and an array property
	 * turns an int[] through transform. Other properties return the raw value.
	 */
	public Object getValue(Property property) throws NoSuchPropertyException {
		Object temp;
		temp = getDefaultValue(property);
		if (property instanceof ObjectProperty)
			temp = transformTRV((ObjectProperty) property, getServer(), (Integer) temp);
		else if (property instanceof ObjectArrayProperty)
			temp = transform((ObjectArrayProperty) property, getServer(), (int[])temp);
		return temp;
	}
	
	/**
	 * The pending copy is consulted only when it holds a value for this property ID; otherwise the
	 * cached record is read by property ID. A null property returns null.
	 */
	Object getDefaultValue(Property property) {
		Object out = null;
		if ( property == null )
			return out;
		
		int pid = property.getID();		 
		Label_Data data = (Label_Data) m_newData;
		
		if ( data != null && data.hasValueForPid(pid) ) {
			out = property.toValue(data.get(data.indexForPid(pid)));
		} else {
			data = (Label_Data) getCachedObject();
			out = property.toValue(data.getByPid(pid));
		}
		
		return out;		
	}

	/**
	 * Sets a value for a given property. The unconverted value is also
	 * applied to the matching field of the Label's internal data.
	 * @param property the Property to set value on
	 * @param value the value to assign
	 * @throws NoSuchPropertyException if property is not known
	 * @throws ClassCastException if value is not castable to property's type
	 */
	public Object setValue(Property property, Object value)
		throws NoSuchPropertyException, ClassCastException {
			
		// A null property throws IllegalArgumentException. The value is converted through
		// ensureProperty before the typed fields are touched, then the converted value is stored
		// by name in the pending copy, and the method returns what putByName returns.
		if ( property == null )
			throw new IllegalArgumentException();
			
		String name = property.getName();
		Object converted = ensureProperty(name).toValue(value);
		// Passes the unconverted value, so for the six mirrored properties a value of the wrong
		// type throws ClassCastException there, after conversion but before the map is updated.
		setNewLabelData(property, value);
		return getMyNewData().putByName(name, converted);
	}
	
	boolean hasValue(String name) {
		// Goes through getMyNewData, so even this query creates a pending copy when none exists.
		return getMyNewData().hasValueForName(name);
	}
	
	/**
	 * Keeps the typed fields in step with the property map for description, name, label time, ID,
	 * creator and created time. The checks are independent ifs, and other properties update only
	 * the map. ID and creator expect Integer values.
	 */
	private void setNewLabelData(Property property, Object value) {
		if ( property.equals(getProperties().DESCRIPTION) )
			getMyNewData().setDescription((String)value);
		if ( property.equals(getProperties().NAME) )
			getMyNewData().setName((String)value);
		if ( property.equals(getProperties().LABEL_TIME) ) 
			getMyNewData().setTime((DateTime) value);
		if ( property.equals(getProperties().ID) )
			getMyNewData().setID(((Integer)value).intValue());
		if ( property.equals(getProperties().CREATED_BY) )
			getMyNewData().setCreatedUserID(((Integer)value).intValue());
		if ( property.equals(getProperties().CREATED_TIME) )
			getMyNewData().setCreatedTime((DateTime)value);
	}
	
	/**
	 * Creates and caches an empty record when the superclass has none, so getData never returns
	 * null.
	 */
	Cacheable getCachedObject() {
		Cacheable out = super.getCachedObject();
		if ( out == null ) {
			out = new Label_Data(getType().getTypeData());
			setCachedObject(out);
		}
		return out;
	}
	
	/**
	 * Discards unsaved edits. Label_Cache.updateInPlace calls it for every ref, so refreshed cache
	 * data becomes visible to those labels.
	 */
	protected void clearNewData() {
		if (m_newData != null)
			m_newData = null;
	}
	
	/**
	 * Only new labels, those with ID -1, reach update. That creates the label on the server and
	 * registers it with its view.
	 */
	private void createIfNeeded() {
		if (isNew())
			update();
	}

	void setDeleted(boolean value) {
		getMyNewData().setDeleted(value);
	}
	
	protected void setID(int id) {
		// Uses setValue, so the ID lands both in the property map and in the typed field of the
		// pending copy.
		setValue(getProperties().ID, new Integer(id));
	}
	
	void setOwningProjectID(int projectID) {
		m_owningProjectID = projectID;
	}
	
	void setOwningViewID(int viewID) {
		m_owningViewID = viewID;
	}
	
	void setBuildLabel(boolean value) {
		getMyNewData().setBuildLabel(value);
	}
	
	void setRevisionLabel(boolean value) {
		getMyNewData().setRevisionLabel(value);
	}
	
	/**
	 * Reads the NON_ITEM fields into the current data, which is the pending copy if one exists,
	 * then mirrors them into properties. This leaves the NAME, DESCRIPTION and TIME bits set.
	 */
	protected void readGuts(Command command) throws IOException {
		getData().readGuts(command);
		setProperties(getData());
	}
	
	/**
	 * Writes the NON_ITEM fields of the current data: ID, name, description, build flag, time,
	 * revision-type flag and lock.
	 */
	protected void writeGuts(Command command) throws IOException {
		getData().writeGuts(command);
	}

	/**
	 * Built lazily on the label's view. Copies share this instance through copyInto.
	 */
	private LabelMethods getLabelMethods() {
		if (m_labelMethods == null)
			m_labelMethods = new LabelMethods(m_view);
		return m_labelMethods;
	}
	
	/**
	 * Repository key that Label_Cache hands to fetch and newCacheRef: the view whose labels are
	 * fetched, plus whether deleted labels are included.
	 */
	static final class Label_Repository {
		private View m_view;
		private boolean m_bIncludeDeleted;
		
		public Label_Repository(View view, boolean bIncludeDeleted) {
			m_view = view;
			m_bIncludeDeleted = bIncludeDeleted;
		}
		
		public View getView() { return m_view; }
		
		public boolean includeDeleted() { return m_bIncludeDeleted; }
	};

	/**
	 * Caches the label records for a server. Records come either from a full fetch through
	 * LabelMethods or from MPX events, and each event is forwarded to the marshalers registered
	 * for the matching event queue.
	 */
	static final class Label_Cache extends TypedResource_Cache {
		/**
		 * Bits of the Flags value carried by MPX events. For example, flags 0x30000001 yield
		 * build, locked and revision all true, while 0 yields all three false.
		 */
		private static final int LABEL_REVISION = 0x0001;
		private static final int LABEL_WORKFLOW = 0x10000000;
		private static final int LABEL_LOCKED   = 0x20000000;
		
		/**
		 * Keys for reading field values out of an MPX event. They must match the event's value
		 * names.
		 */
		private String m_NAME = "Name";
		private String m_DESCRIPTION = "Description";
		private String m_LABEL_TIME = "LabelTime";
		private String m_FLAGS = "Flags";
		private String m_DELETED_USER_ID = "DeletedUserID";

		/**
		 * Posted once to each event queue, so the same record built from one event reaches the
		 * marshalers that belong to that queue.
		 */
		private static final class RunnableEx01 implements Runnable {
			private final Label_Data m_data;
			private final MPXEventQueue m_queue;
			private final MPXEvent.MPXObjectEvent m_event;
			private final Label_Cache m_cache;

			private RunnableEx01(Label_Cache cache, Label_Data data,
					MPXEventQueue queue, MPXEvent.MPXObjectEvent event) {
				m_data = data;
				m_queue = queue;
				m_event = event;
				m_cache = cache;
			}

			public void run() {
				m_cache.invokeMPXLabelEventMarshalers(m_queue, m_event, m_data);
			}
		}

		Label_Cache(Server_CacheManager parent, Label.Type class_type) {
			super(parent, class_type);
		}
		
		/**
		 * Builds a fresh record from the event's values and returns null when the server is
		 * missing or disconnected. The revision time is set equal to the label time. The label
		 * counts as deleted when DeletedUserID is not -1 or the verb is "Delete". The mask is
		 * cleared so the record reads as unmodified.
		 */
		private Label_Data getLabelData(MPXEvent.MPXObjectEvent event) {
			Server server = event.m_scm.getServer();
			if (server == null || !server.isConnected())
				return null;
			Label.Type temp = server.getTypes().LABEL;
			temp.ensureProperties();
			Label_Data out = new Label_Data(server.getTypes().LABEL.getTypeData());
			
			out.setID(event.getObjectID());
			out.setName((String)event.getValue(m_NAME));
			out.setDescription((String)event.getValue(m_DESCRIPTION));
			DateTime labelTime = (DateTime)event.getValue(m_LABEL_TIME);
			out.setTime(labelTime);
			out.setRevisionTime(labelTime);
			
			// The casts assume Flags, DeletedUserID and CreatedUserID arrive as Integer and the
			// times as DateTime; a missing value would throw here.
			int flags = ((Integer)event.getValue(m_FLAGS)).intValue();
			out.setBuildLabel((flags & LABEL_WORKFLOW) != 0);
			out.setRevisionLabel( (flags & LABEL_REVISION) != 0);
			out.setLocked((flags & LABEL_LOCKED) != 0);
			
			boolean deleted = (((Integer)event.getValue(m_DELETED_USER_ID)).intValue() != -1);
			if (event.getEventVerb().equals("Delete")) 
				deleted = true;
			out.setDeleted(deleted);

			out.setCreatedTime((DateTime)event.getValue("CreatedTime"));
			out.setCreatedUserID(((Integer)event.getValue("CreatedUserID")).intValue());

			out.clearModifiedMask();
			
			return out;
		}

		/**
		 * Synchronized, so cache updates from events do not interleave. "New" stores the record,
		 * "Modify" and "Delete" touch only entries already cached, and any other verb marks
		 * everything dirty. Every queue is notified whatever the verb, but only after the record
		 * was built.
		 */
		synchronized void handleMPXLabelEvent(MPXEvent.MPXObjectEvent event) {
			Server parent = (getParent() == null ? null : getParent().getServer());
			if (parent == null || !parent.isConnected())
				return;
			Label.Type temp = parent.getTypes().LABEL;
			temp.ensureProperties();
			String verb = event.getEventVerb();
			Label_Data data = getLabelData(event);
			if (data == null) {
				return;
			}
			if (verb.equals("New")) {
				OnLabelAdded(event, data);
			} else if (verb.equals("Modify")) {
				OnLabelChanged(event, data);
			} else if (verb.equals("Delete")) {
				OnLabelDeleted(event, data);
			} else {
				setAllDirty();
			}
			
			MPXEventQueue queues[] = getEventQueues();
			for (int i=0; i<queues.length; i++) {
				MPXEventQueue queue = queues[i];
				queue.postEvent(new RunnableEx01(this, data, queue, event));
			}
		}

		/**
		 * Fetches all labels with an empty ID array and stores each one. It then resolves refs to
		 * IDs. When resolving succeeds, it rebuilds the arrays from the cache and drops IDs that
		 * are no longer cached. For example, with 3 fetched and 1 missing, the arrays shrink to 2;
		 * with none missing, the rebuilt arrays are kept at their original size.
		 */
		public void refreshAllImpl(Object repository, Vector refs, long changeStampID) {
			Cacheable[] cached = fetch(repository, new int[0]);
			int count = cached.length;
			
			for (int i=0; i<count; i++) {
				Cacheable value = cached[i];
				set(value);
			}
			
			int[] fIDs = new int[count];
			for (int i = 0; i < count; i++) {
				fIDs[i] = cached[i].getID();
			}
			Vector objects = new Vector();
			Vector ids = new Vector();
			if (resolveReferencesToIDs(refs, fIDs)){
				boolean isIDsRequested = false;
				for (int i = 0; i < count; i++) {
					cached[i] = getCached(fIDs[i]);
					if (cached[i] != null){
						objects.add(cached[i]);
						ids.add(new Integer(fIDs[i]));
					}else{
						isIDsRequested = true;
					}
				}
				if (isIDsRequested){
					cached = (Cacheable[])objects.toArray(new Cacheable[0]);
					fIDs = new int[ids.size()];
					for (int i = 0; i < ids.size(); i++) {
						fIDs[i] = ((Integer)ids.get(i)).intValue();
					}
				}
			}
			
			updateInPlace(repository, refs, cached);
		}
		
		/**
		 * A dirty cache forces a refresh no matter what the superclass decides.
		 */
		public synchronized boolean isRefreshAllRequired(Vector refs, long changeStampID) {
			if (isCacheDirty())
				return true;
			return super.isRefreshAllRequired(refs, changeStampID);
		}
		
		/**
		 * When a refresh is needed and the cache is dirty or MPX is unavailable, it fetches from
		 * the server and then clears the dirty flag. Otherwise MPX events have kept the cache
		 * current, so it reuses the cached records and only updates the refs. Either way it
		 * returns the parent's timestamp.
		 */
		public long refreshAll(Object repository, Vector refs, long changeStampID) {
			if (isRefreshAllRequired(refs, changeStampID)) {
				if( isCacheDirty() || !isMPXAvailable() ) {
					refreshAllImpl(repository, refs, changeStampID);
					setCacheDirty(false);
				} else {
					int ids[] = getCachedIDs();
					Cacheable[] cached = getCached(ids);
					resolveReferencesToIDs(refs, ids);
					updateInPlace(repository, refs, cached);
				}
			}
			return getParent().getTimestamp();
			
		}
		
		/**
		 * After the superclass update, it clears the pending data of each ref so those labels read
		 * the refreshed records. Every ref is cast to Label.
		 */
		public void updateInPlace(Object repository, Vector refs, Cacheable[] cacheables) {
			super.updateInPlace(repository, refs, cacheables);
			Object[] temp = refs.toArray();
			for(int i = 0; i < temp.length; i++) {
				((Label)temp[i]).clearNewData();
			}
		}
		
		/**
		 * Starts true, so the first refreshAll fetches from the server.
		 */
		private boolean m_bCacheDirty = true;
		
		public void setCacheDirty(boolean value) { m_bCacheDirty = value; }
		public boolean isCacheDirty() { return m_bCacheDirty; }
		
		/**
		 * Stores the record whether or not the label was cached before.
		 */
		private void OnLabelAdded(MPXEvent.MPXObjectEvent event, Label_Data data) {
			set(data);
		}
		
		/**
		 * Only replaces entries already cached, so labels that were never loaded stay unloaded
		 * until a full fetch.
		 */
		private void OnLabelChanged(MPXEvent.MPXObjectEvent event, Label_Data data) {
			Label_Data cachedData = (Label_Data) getCached(event.getObjectID());
			if (cachedData != null)
				set(data);
		}
		
		/**
		 * Discards only entries already cached; the record built from the event is not stored.
		 */
		private void OnLabelDeleted(MPXEvent.MPXObjectEvent event, Label_Data data) {
			Label_Data cachedData = (Label_Data) getCached(event.getObjectID());
			if (cachedData != null)
				discard(event.getObjectID());	
		}
		
		private MPXEventQueue[] getEventQueues() {
			return ((Server_CacheManager)getParent()).getEventQueues();
		}
		
		/**
		 * Iterates over a snapshot of the keys, so marshalers can be added or removed during
		 * dispatch. Only those whose queue is the given queue receive the event, and null entries
		 * are skipped.
		 */
		private void invokeMPXLabelEventMarshalers(MPXEventQueue queue, MPXEvent.MPXObjectEvent event, 
			Label_Data data) {
			Object temp[] = m_MPXLabelEventMarshalers.keySet().toArray();
			for (int i=0; i<temp.length; i++) {
				View.LabelEvent_Marshaler client = (View.LabelEvent_Marshaler)temp[i];
				if (client == null || client.getEventQueue() != queue) 
					continue;
				client.handleMPXLabelEvent(event, data);
			}
		}
		
		/**
		 * Used as a set, with each client as both key and value. Hashtable synchronizes the
		 * individual put and remove calls.
		 */
		Hashtable m_MPXLabelEventMarshalers = new Hashtable();
		
		public void addMPXLabelEventMarshaler(View.LabelEvent_Marshaler client) {
			m_MPXLabelEventMarshalers.put(client, client);
		}
		
		public void removeMPXLabelEventMarshaler(View.LabelEvent_Marshaler client) {
			m_MPXLabelEventMarshalers.remove(client);
		}

		/**
		 * Ignores ids and fetches every view and revision label of the repository's view,
		 * including deleted ones when the repository asks for them. A null repository or one of
		 * another class goes to Assert.internalError, and if that returns the method returns an
		 * empty array.
		 */
		protected Cacheable[] fetch(Object repositoryObject, int[] ids) {
				if (repositoryObject == null) {
					Assert.internalError("Label_Cache.fetchAll(), repository=null");
				} 

				if (repositoryObject instanceof Label_Repository) {
					Label_Repository repository = (Label_Repository) repositoryObject;

					View view = repository.getView();

					int projectID = view.getProject().getID();
					int viewID = view.getID();

					LabelMethods labelMethods = new LabelMethods(view);

					return labelMethods.getLabelsData(projectID, viewID, -1, true, true, repository.includeDeleted());
				}
				else {
					Assert.internalError("Label_Cache.fetchAll(), repository.getClass().getName()=" + repositoryObject.getClass().getName());
				}

				return new Cacheable[0];
		}

		/**
		 * Runs a full fetch and keeps only the IDs, in fetch order.
		 */
		public int[] fetchAllIDs(Object repositoryObject) {
			Cacheable[] cacheables = fetch(repositoryObject, new int[0]);
			int count = cacheables.length;

			int[] IDs = new int[count];

			for (int i=0; i<IDs.length; i++) {
				Cacheable cacheable = cacheables[i];

				IDs[i] = cacheable.getID();
			}

			return IDs;
		}

		/**
		 * Wraps the record in a Label on the repository's view. The owning IDs default to that
		 * view.
		 */
		public CacheRef newCacheRef(Object repositoryObject, Cacheable cacheable) {
			Label_Repository repository = (Label_Repository) repositoryObject;

			return new Label(repository.getView(), (Label_Data) cacheable);
		}
	};
	
	/**
	 * Label record with typed fields plus the inherited property map. The bit constants select
	 * fields for readGuts and writeGuts, and the same bits serve as modified-mask flags.
	 */
	static final class Label_Data extends TypedResource_Data {
		/**
		 * Bit positions shared by the modified mask and the read and write modes. For example,
		 * NON_ITEM combines 0x1F, 0x300 and 0x3000 into 0x331F. It leaves out REVISION_TIME, so
		 * reading with NON_ITEM derives the revision time from the label time.
		 */
		static final int ID           = (1 << 0);
		static final int NAME         = (1 << 1);
		static final int DESCRIPTION  = (1 << 2);
		static final int WORKFLOW     = (1 << 3);
		static final int TIME 		  = (1 << 4);
		static final int REVISION_TIME= (1 << 5);
		
		static final int LABEL_TYPE   = (1 << 8);
		static final int LOCK		  = (1 << 9);
		static final int CREATED_TIME = (1 << 12);
		static final int CREATED_USER = (1 << 13);
		
		static final int NON_ITEM     = 
				ID | 
				NAME | 
				DESCRIPTION | 
				WORKFLOW |
				TIME | 
				LABEL_TYPE | 
				LOCK |
				CREATED_TIME |
				CREATED_USER;
						
		/**
		 * Equals 0x323, which is ID, NAME, REVISION_TIME, LABEL_TYPE and LOCK. ALL_PROPS at -1
		 * sets every bit.
		 */
		static final int ITEM         = (1 << 0) | (1 << 1) | (1 << 5) | (1 << 8) | (1 << 9);
		static final int ALL_PROPS = -1;

		/**
		 * An ID of -1 marks a label not yet created on the server. isNew tests exactly that value.
		 */
		private int m_id          = -1;
		private String m_name     = "";
		private String m_description = "";
		private boolean m_bBuildLabel = false;
		/**
		 * Times default to OA time 0.0. CmdGetDeletedObjectIDs also reads 0.0 as "not deleted".
		 */
		private DateTime m_time = new DateTime(0.0);
		private DateTime m_revTime = new DateTime(0.0);

		private boolean m_bRevisionLabel = false;
		private boolean m_bDeleted = false;
		private boolean m_bLocked = false;
		
		/**
		 * Set only by the name, description, build, time, revision-type and lock setters. Changes
		 * to ID, deleted, revision time and the created fields leave it untouched.
		 */
		private int m_modifiedMask = 0;

		private DateTime m_createdTime = new DateTime(0.0);
		private int m_createdUserID = -1;
		
		/**
		 * Set by readGuts. The Label constructor mirrors properties only when this is true.
		 */
		private boolean m_dataLoaded = false;
		
		Label_Data(com.cylavan.Type.MetaData type) {
			super(type);
		}
		
		/**
		 * Used for NEXT_BUILD, which gets ID -2 and a null type, so isNew is false for it.
		 */
		private Label_Data(int id, com.cylavan.Type.MetaData type) {
			this(type);
			m_id = id;
		}

		int getID() {
			return m_id;
		}
		
		/**
		 * Compares every typed field except the mask and the loaded flag. The property map is not
		 * compared.
		 */
		boolean isEqualTo(Cacheable cacheable) {
			if (this == cacheable) {
				return true;
			}
			if (cacheable != null && cacheable instanceof Label_Data) {
				Label_Data data = (Label_Data) cacheable;

				return (m_id == data.m_id) &&
					m_name.equals(data.m_name) &&
					m_description.equals(data.m_description) &&
					(m_bBuildLabel == data.m_bBuildLabel) &&
					m_time.equals(data.m_time) &&
					m_createdTime.equals(data.m_createdTime) &&
					m_revTime.equals(data.m_revTime) &&
					(m_bRevisionLabel == data.m_bRevisionLabel) &&
					(m_bDeleted == data.m_bDeleted) &&
					(m_createdUserID == data.m_createdUserID) &&
					(m_bLocked == data.m_bLocked);
			}
			else {
				return false;
			}
		}
		
		void setID(int newID) {
			m_id = newID;
		}
		
		boolean isNew() {
			return m_id == -1;
		}
		
		String getName() {
			return m_name;
		}
		
		void setName(String name) {
			m_name = name;
			m_modifiedMask |= NAME;
		}
		 
		String getDescription() {
			return m_description;
		}
		 
		void setDescription(String description) {
			m_description = description;
			m_modifiedMask |= DESCRIPTION;
		}
		
		boolean isBuildLabel() {
			return m_bBuildLabel;
		}
		
		void setBuildLabel(boolean value) {
			m_bBuildLabel = value;
			m_modifiedMask |= WORKFLOW;
		}
		
		DateTime getTime() {
			return m_time;
		}
		
		void setTime(DateTime value) {
			m_time = value;
			m_modifiedMask |= TIME;
		}
		
		DateTime getCreatedTime() { return m_createdTime; }
		void setCreatedTime(DateTime value) { m_createdTime = value; }
		int getCreatedUserID() { return m_createdUserID; }
		void setCreatedUserID(int value) { m_createdUserID = value; }

		DateTime getRevisionTime() {
			return m_revTime;
		}
		
		void setRevisionTime(DateTime value) {
			m_revTime = value;
		}
		
		boolean isRevisionLabel() {
			return m_bRevisionLabel;
		}
		
		void setRevisionLabel(boolean value) {
			m_bRevisionLabel = value;
			m_modifiedMask |= LABEL_TYPE;
		}
		
		boolean isDeleted() {
			return m_bDeleted;
		}
		
		void setDeleted(boolean value) {
			m_bDeleted = value;
		}
		
		boolean isLocked() {
			return m_bLocked;
		}
		
		void setLocked(boolean locked) {
			m_bLocked = locked;
			m_modifiedMask |= LOCK;
		}
		
		boolean isModified() {
			return m_modifiedMask != 0;
		}
		
		void clearModifiedMask() {
			m_modifiedMask = 0;
		}
			
		/**
		 * Reads the NON_ITEM field set, so the revision time is set from the label time.
		 */
		void readGuts(Command command) throws IOException {
			readGuts(command, Label_Data.NON_ITEM);
		}

		boolean hasRetrievedData() {
			return m_dataLoaded;
		}
		
		/**
		 * The new record shares this record's type data and takes every field through copyInto,
		 * including the mask. The loaded flag is not copied and stays false in the copy.
		 */
		Object copy() {
			Label_Data output = new Label_Data(m_typeData);
			copyInto(output);
			return output;
		}

		/**
		 * Copies field by field; the DateTime objects are shared by reference, not duplicated.
		 */
		void copyInto(Label_Data output) {
			copyMembersTo(output);
			output.m_bBuildLabel = m_bBuildLabel;
			output.m_bDeleted = m_bDeleted;
			output.m_bLocked = m_bLocked;
			output.m_bRevisionLabel = m_bRevisionLabel;
			output.m_createdTime = m_createdTime;
			output.m_createdUserID = m_createdUserID;
			output.m_description = m_description;
			output.m_id = m_id;
			output.m_name = m_name;
			output.m_revTime = m_revTime;
			output.m_time = m_time;
			output.m_modifiedMask = m_modifiedMask;
		} 

		/**
		 * Reads the selected fields in a fixed bit order, which must match the server's layout.
		 * Fields not selected keep their values, except the revision time, which is reset from the
		 * label time when its bit is absent. Only ID, name, description, time and the created
		 * fields are also put into the property map. The mask is left as it was.
		 */
		void readGuts(Command cmd, int modes)
			throws IOException {
			if((modes & ID) != 0) {
				m_id = cmd.readInt();
				putByName("ID", new Integer(m_id));
			}
			if((modes & NAME) != 0) {
				m_name = cmd.readString();
				putByName("Name", m_name);
			}
			if((modes & DESCRIPTION) != 0) {
				m_description = cmd.readString();
				putByName("Description", m_description);
			}			
			if((modes & WORKFLOW) != 0) {
				m_bBuildLabel = cmd.readBoolean();
			}
			if((modes & TIME) != 0) {
				m_time = new DateTime(cmd.readTime());
				putByName(Label.Type.LabelTimeProperty.NAME, m_time);
			}
			if((modes & REVISION_TIME) != 0) {
				m_revTime = new DateTime(cmd.readTime());
			}
			else {
				// With NON_ITEM, a label time of OA 45000.5 gives a revision time of 45000.5.
				m_revTime = new DateTime(m_time.toOATime());
			}
			if((modes & LABEL_TYPE) != 0) {
				m_bRevisionLabel = cmd.readBoolean();
			}
			if ((modes & LOCK) != 0) {
				m_bLocked = cmd.readBoolean();
			}
			if ((modes & CREATED_TIME) != 0) {
				m_createdTime = new DateTime(cmd.readTime());
				putByName("CreatedTime", m_createdTime);
			}
			if ((modes & CREATED_USER) != 0) {
				m_createdUserID = cmd.readInt();
				putByName("CreatedUserID", new Integer(m_createdUserID));
			}
			m_dataLoaded = true;
		}

		void writeGuts(Command cmd)
			throws IOException {
			writeGuts(cmd, NON_ITEM);
		}
		
		/**
		 * Writes the same bit order as readGuts. There are no branches for CREATED_TIME or
		 * CREATED_USER, so NON_ITEM writes seven fields.
		 */
		void writeGuts(Command cmd, int modes)
			throws IOException {

			if((modes & ID) != 0) {
				cmd.writeInt(getID());
			}
			if((modes & NAME) != 0) {
				cmd.writeString(getName());
			}
			if((modes & DESCRIPTION) != 0) {
				cmd.writeString(getDescription());
			}
			if ((modes & WORKFLOW) != 0) {
				cmd.writeBoolean(isBuildLabel());
			}
			if((modes & TIME) != 0) {
				cmd.writeTime(getTime().toOATime());
			}
			if((modes & REVISION_TIME) != 0) {
				cmd.writeTime(getRevisionTime().toOATime());
			}				
			if((modes & LABEL_TYPE) != 0) {
				cmd.writeBoolean(isRevisionLabel());
			}
			if ((modes & LOCK) != 0) {
				cmd.writeBoolean(isLocked());
			}
		}
	};

	/**
	 * Server operations for labels. Each public method builds one LabelCommand subclass and
	 * executes it, and results come back through arrays or vectors that pop fills in. m_owningView
	 * is used only by getLabelArray.
	 */
	static final class LabelMethods
	{
		private View m_view;
		private View m_owningView;

		public LabelMethods(View view)
		{
			m_view = view;
			m_owningView = m_view;
		}

		public LabelMethods(View view, View owningView)
		{
			m_view = view;
			m_owningView = owningView;
		}
		
		public Label[] getLabels(int pjid, int vwid, int labelID, boolean includeView, boolean includeRevision, boolean includeDeleted)
		{
			// Wraps each record in a Label that uses this instance's listing view and owning view.
			return getLabelArray(getLabelsData(pjid, vwid, labelID, includeView, includeRevision, includeDeleted));
		}

		/**
		 * Ensures the type's properties are loaded before LabelCommand01 reads the type data in
		 * its constructor. When deleted labels are included, a second server call marks which ones
		 * are deleted.
		 */
		public Label_Data[] getLabelsData(int pjid, int vwid, int labelID, boolean includeView, boolean includeRevision, boolean includeDeleted)
		{
			Vector v = new Vector();
			
			m_view.getProject().
				getServer().
					getTypes().
						LABEL.ensureProperties();
			new LabelCommand01(this, m_view, v, includeRevision, labelID, includeView, pjid, includeDeleted, vwid).execute();
			
			if (includeDeleted) {
				markDeletedLabels(v);
			}

			return (Label_Data[]) (v.toArray(new Label_Data[v.size()]));
		}
		
		/**
		 * Checks the scope and the revision time before building the command.
		 */
		public void attachLabel(int id, int vmeventid, int objectid, DateTime revision_time, int scope) 
		{
			validateScope("attachLabel", scope);
			if (revision_time == null)
				Assert.nullArgument("DateTime");
			new LabelCommand02(this, m_view, scope, vmeventid, objectid, id, revision_time).execute();
		}

		/**
		 * Checks every scope and every revision time before one bulk command is built, so an
		 * invalid entry stops the whole batch before anything is sent.
		 */
		private void bulkAttachLabels(int id, int[] vmeventids, int[] objectids, DateTime[] revision_times, int[] scopes) 
		{
			validateScopes("bulkAttachLabels", scopes);
			validateRevisionTimes(revision_times);

			new LabelCommand03(this, m_view, vmeventids, scopes, objectids, revision_times, id).execute();
		}
		
		/**
		 * The four arrays must be non-null and of equal length. More than one entry goes as one
		 * bulk command, exactly one entry goes through attachLabel, and an empty set sends
		 * nothing.
		 */
		public void attachLabels(
			int id, 
			int[] vmeventids, 
			int[] objectids, 
			DateTime[] revision_times,
			int[] scopes
		) {
			Assert.argIsTrue(vmeventids != null && 
											 objectids != null &&
												revision_times != null &&
												scopes != null &&
												vmeventids.length == objectids.length &&
											 vmeventids.length == revision_times.length &&
											 vmeventids.length == scopes.length,
											 "attachLabels");
			if(vmeventids.length > 1) {
				bulkAttachLabels(id, vmeventids, objectids, revision_times, scopes);
			} else {
				for(int i = 0; i < vmeventids.length; i++) {
					attachLabel(id, vmeventids[i], objectids[i], revision_times[i], scopes[i]);
				}
			}        
		}
		
		/**
		 * The same scope check as attach, then a single detach command.
		 */
		public void detachLabel(int id, int vmeventid, int scope) {
			validateScope("detachLabel", scope);
			new LabelCommand04(this, m_view, id, scope, vmeventid).execute();	
		}
		
		public void attachToItems(int id, int[] vmeventids, ViewConfiguration viewcfg) {
			if (viewcfg == null)
				Assert.nullArgument("ViewConfiguration");
			new LabelCommand05(this, m_view, viewcfg, vmeventids, id).execute();
		}
		
		public void detachFromItems(int id, int[] vmeventids) {
			if (vmeventids == null)
				Assert.nullArgument("int[]");
			new LabelCommand06(this, m_view, id, vmeventids).execute();  
		}
		
		/**
		 * The command's pop fills the one-slot array, which carries the returned ID array back out
		 * of the command object.
		 */
		public int[] getLabeledItems(int id, int[] vmeventids) {
			if (vmeventids == null)
				Assert.nullArgument("int[]");
			int[][] result = new int[1][];
			new LabelCommand07(this, m_view, id, result, vmeventids).execute();
			return result[0];
		}
		
		/**
		 * Rejects a null name or description, then returns the new label ID that the command pops.
		 */
		public int createLabel(int cloneViewLabelID, String name, String desc, boolean workflow, double labeltime, boolean revlabel, boolean locked) {
			final int[] result = new int[1];
			if (name == null)
				Assert.nullArgument("String", "name");
			if (desc == null)
				Assert.nullArgument("String", "desc");
			new LabelCommand08(this, m_view, cloneViewLabelID, result, name, workflow, revlabel, locked, desc, labeltime).execute();
			return result[0];
		}
		
		public void getLabelInfo(Label label) {
			new LabelCommand09(this, m_view, label).execute();
		}
		
		public void modifyLabel(Label label) {
			new LabelCommand10(this, m_view, label).execute();
		}
		
		public void deleteLabel(int labelID) {
			new LabelCommand11(this, m_view, labelID).execute();
		}
		
		/**
		 * Deletes by ID. Retry follows the shared edit-command rule.
		 */
		private static final class LabelCommand11 extends LabelCommand
		{
			private final int labelID;

			private LabelCommand11(LabelMethods metl, View vw, int labelID) {
				super(metl, vw);
				this.labelID = labelID;
			}

			public boolean isRetrySupported()
			{
				return isRetrySupportedForEditCommand();
			}

			public void push(Command command) throws IOException {
				command.writeInt(labelID);
			}

			public int getCommandID()
			{
				return 10206;
			}

			public String getCommandName()
			{
				return "PROJ_CMD_LABEL_DELETE";
			}
		} // deleteLabel

		
		/**
		 * The label serializes its own current data, so pending edits are what the server
		 * receives.
		 */
		private static final class LabelCommand10 extends LabelCommand {
			private final Label label;

			private LabelCommand10(LabelMethods metl, View vw, Label label)
			{
				super(metl, vw);
				this.label = label;
			}

			public boolean isRetrySupported()
			{
				return true;
			}

			public void push(Command command) throws IOException {
				label.writeGuts(command);
			}

			public int getCommandID()
			{
				return 10203;
			}

			public String getCommandName()
			{
				return "PROJ_CMD_LABEL_SET_PROPERTIES";
			}
		} // modifyLabel

		/**
		 * pop feeds the response into the label's readGuts, which updates its data and mirrors the
		 * properties.
		 */
		private static final class LabelCommand09 extends LabelCommand
		{
			private final Label label;

			private LabelCommand09(LabelMethods metl, View vw, Label label)
			{
				super(metl, vw);
				this.label = label;
			}

			protected boolean isRetrySupported()
			{
				return true;
			}

			public void push(Command command) throws IOException {
				command.writeInt(label.getID());
			}

			public void pop(Command command) throws IOException {
				label.readGuts(command);
			}

			public int getCommandID()
			{
				return 10202;
			}

			public String getCommandName()
			{
				return "PROJ_CMD_LABEL_GET_PROPERTIES";
			}
		} // getLabelInfo

		/**
		 * Pushes the create fields and then the clone source ID, and pops the new label's ID into
		 * result[0].
		 */
		private static final class LabelCommand08 extends LabelCommand
		{
			private final int cloneViewLabelID;

			private final int[] result;

			private final String name;

			private final boolean workflow;
			private final boolean revlabel;
			private final boolean locked;
			private final String desc;
			private final double labeltime;

			private LabelCommand08(LabelMethods metl, View vw, int cloneViewLabelID, int[] result,
								   String name, boolean workflow, boolean revlabel, boolean locked, String desc,
								   double labeltime)
			{
				super(metl, vw);
				this.cloneViewLabelID = cloneViewLabelID;
				this.result = result;
				this.name = name;
				this.workflow = workflow;
				this.revlabel = revlabel;
				this.locked = locked;
				this.desc = desc;
				this.labeltime = labeltime;
			}

			protected boolean isRetrySupported()
			{
				return isRetrySupportedForEditCommand();
			}

			public void push(Command command) throws IOException {
				writeCreateLabelInfo(command, name, desc,
					workflow, labeltime, revlabel, locked);
				command.writeInt(cloneViewLabelID);
			}

			public void pop(Command command) throws IOException {
				result[0] = command.readInt();
			}

			public int getCommandID()
			{
				return 10222;
			}

			public String getCommandName()
			{
				return "PROJ_CMD_LABEL_CREATE_EX";
			}
		} // createLabel

		/**
		 * Sends the label ID and the candidate member IDs, and pops the labeled IDs into
		 * result[0].
		 */
		private static final class LabelCommand07 extends LabelCommand
		{
			private final int labelID;
			private final int[][] result;
			private final int[] itemIDs;

			private LabelCommand07(LabelMethods metl, View vw, int labelID, int[][] result, int[] itemIDs)
			{
				super(metl, vw);
				this.labelID = labelID;
				this.result = result;
				this.itemIDs = itemIDs;
			}

			protected boolean isRetrySupported()
			{
				return true;
			}

			public void push(Command command) throws IOException {
				command.writeInt(labelID);
				command.writeIntArray(itemIDs);
			}

			public void pop(Command command) throws IOException {
				result[0] = command.readIntArray();
			}

			public int getCommandID()
			{
				return 10229;
			}

			public String getCommandName()
			{
				return "PROJ_CMD_LABEL_GETITEMIDS";
			}
		} // getLabeledItems

		/**
		 * Sends the label ID and every member ID in one command.
		 */
		private static final class LabelCommand06 extends LabelCommand
		{
			private final int labelID;
			private final int[] itemIDs;

			private LabelCommand06(LabelMethods metl, View vw, int labelID, int[] itemIDs)
			{
				super(metl, vw);
				this.labelID = labelID;
				this.itemIDs = itemIDs;
			}

			protected boolean isRetrySupported()
			{
				return isRetrySupportedForEditCommand();
			}

			public void push(Command command) throws IOException {
				command.writeInt(labelID);
				command.writeIntArray(itemIDs);
			}

			public int getCommandID()
			{
				return 10226;
			}

			public String getCommandName()
			{
				return "PROJ_CMD_LABEL_DETACH_ITEMS";
			}
		} // detachFromItems

		/**
		 * Pushes the label ID, then the member IDs, then the serialized view configuration, in
		 * that order.
		 */
		private static final class LabelCommand05 extends LabelCommand
		{
			private final ViewConfiguration config;
			private final int[] itemIDs;
			private final int labelID;

			private LabelCommand05(LabelMethods metl, View vw, ViewConfiguration config, int[] itemIDs,
								   int labelID)
			{
				super(metl, vw);
				this.config = config;
				this.itemIDs = itemIDs;
				this.labelID = labelID;
			}

			protected boolean isRetrySupported()
			{
				return true;
			}

			public void push(Command command) throws IOException {
				command.writeInt(labelID);
				command.writeIntArray(itemIDs);
				config.writeGuts(command);
			}

			public int getCommandID()
			{
				return 10224;
			}

			public String getCommandName()
			{
				return "PROJ_CMD_LABEL_ATTACH_ITEMS";
			}
		} // attachToItems

		/**
		 * Pushes the label ID, member ID and scope, plus a trailing empty int array in the same
		 * position as in the attach commands.
		 */
		private static final class LabelCommand04 extends LabelCommand
		{
			private final int labelID;
			private final int scope;
			private final int itemID;

			private LabelCommand04(LabelMethods metl, View vw, int labelID, int scope, int itemID)
			{
				super(metl, vw);
				this.labelID = labelID;
				this.scope = scope;
				this.itemID = itemID;
			}

			protected boolean isRetrySupported()
			{
				return isRetrySupportedForEditCommand();
			}

			public void push(Command command) throws IOException {
				command.writeInt(labelID);
				command.writeInt(itemID);
				command.writeInt(scope);
				command.writeIntArray(new int[0]);
			}

			public int getCommandID()
			{
				return 10225;
			}

			public String getCommandName()
			{
				return "PROJ_CMD_LABEL_DETACH_EX";
			}
		}

		/**
		 * Bulk form of LabelCommand02 with the same command ID. A count prefix comes first, then
		 * each row repeats the label ID followed by the six fields that LabelCommand02 sends. For
		 * example, two items write 1 + 2×6 fields.
		 */
		private static final class LabelCommand03 extends LabelCommand
		{
			private final int[] itemIDs;
			private final int[] scopes;
			private final int[] objectIDs;
			private final DateTime[] revisionTimes;
			private final int labelID;
            
			private LabelCommand03(LabelMethods metl, View vw, int[] itemIDs, int[] scopes, int[] objectIDs,
								   DateTime[] revisionTimes, int labelID)
			{
				super(metl, vw);
				this.itemIDs = itemIDs;
				this.scopes = scopes;
				this.objectIDs = objectIDs;
				this.revisionTimes = revisionTimes;
				this.labelID = labelID;
			}

			protected boolean isRetrySupported()
			{
				return true;
			}

			public boolean isBulkCommand()
			{
				return true;
			}

			public void push(Command command) throws IOException {
				if(isBulkCommand())
					command.writeInt(itemIDs.length);
				for (int i = 0; i < itemIDs.length; i++) {
					command.writeInt(labelID);

					command.writeInt(itemIDs[i]);
					command.writeInt(objectIDs[i]);
					command.writeTime(revisionTimes[i].toOATime());
					command.writeInt(scopes[i]);
					command.writeIntArray(new int[0]);
				}
			}

			public int getCommandID()
			{
				return 10223;
			}

			public String getCommandName()
			{
				return "PROJ_CMD_LABEL_ATTACH_EX";
			}
		}

		/**
		 * Single attach: the label ID, member ID, object ID, revision time as OA time, scope, and
		 * an empty int array.
		 */
		private static final class LabelCommand02 extends LabelCommand
		{
			private final int scope;
			private final int itemID;
			private final int objectID;
			private final int labelID;
			private final DateTime revisionTime;

			private LabelCommand02(LabelMethods metl, View vw, int scope, int itemID, int objectID,
								   int labelID, DateTime revisionTime)
			{
				super(metl, vw);
				this.scope = scope;
				this.itemID = itemID;
				this.objectID = objectID;
				this.labelID = labelID;
				this.revisionTime = revisionTime;
			}

			protected boolean isRetrySupported()
			{
				return true;
			}

			public void push(Command command) throws IOException {
				command.writeInt(labelID);
				command.writeInt(itemID);
				command.writeInt(objectID);
				command.writeTime(revisionTime.toOATime());
				command.writeInt(scope);
				command.writeIntArray(new int[0]);
			}

			public int getCommandID()
			{
				return 10223;
			}

			public String getCommandName()
			{
				return "PROJ_CMD_LABEL_ATTACH_EX";
			}
		}

		/**
		 * Reads the label type data once, at construction, through the view of the LabelMethods
		 * instance. pop then builds each record from that metadata.
		 */
		private static final class LabelCommand01 extends LabelCommand
		{
			private final Vector v;
			private final boolean includeRevision;
			private final int itemID;
			private final boolean includeView;
			private final int projectID;
			private final boolean includeDeleted;
			private final int viewID;
			private com.cylavan.Type.MetaData m_metaData;
			
			private LabelCommand01(LabelMethods metl, View vw, Vector v, boolean includeRevision,
								   int itemID, boolean includeView, int projectID, boolean includeDeleted, int viewID)
			{
				super(metl, vw);
				this.v = v;
				this.includeRevision = includeRevision;
				this.itemID = itemID;
				this.includeView = includeView;
				this.projectID = projectID;
				this.includeDeleted = includeDeleted;
				this.viewID = viewID;
				m_metaData = m_label.m_view.getProject().getServer().getTypes().LABEL.getTypeData();
			}

			protected boolean isRetrySupported()
			{
				return true;
			}

			/**
			 * The leading -1 and the field order form the request layout. itemID carries the view
			 * member ID passed by ViewMember.getMyLabels, and -1 requests every label of the view.
			 */
			public void push(Command command) throws IOException {
				command.writeInt(-1);
				command.writeInt(projectID);
				command.writeInt(viewID);

				command.writeInt(itemID);
				command.writeBoolean(includeView);
				command.writeBoolean(includeRevision);
				command.writeBoolean(includeDeleted);
			}

			/**
			 * Clears v first, so records from an earlier pop are not kept. fields_mask comes from
			 * the server and selects which fields each record carries. Properties the response
			 * does not carry get defaults: the requested project and view, not deleted, flags 0
			 * and member ID 0.
			 */
			public void pop(Command command) throws IOException {
				v.removeAllElements();
				
				int fields_mask = command.readInt();
				int count = command.readInt();
				for(int labels = 0; labels < count; labels++) {
					Label_Data label = new Label_Data(m_metaData);
					label.readGuts(command, fields_mask);
					label.putByName("ProjectID", new Integer(projectID));
					label.putByName("ViewID", new Integer(viewID));
					label.putByName("DeletedUserID", new Integer(-1));
					label.putByName("DeletedTime", new DateTime(0.0));
					label.putByName("Flags", new Integer(0));
					label.putByName(Label.Type.MemberIDProperty.NAME, new Integer(0));
					v.addElement(label);
				}
			}

			public int getCommandID()
			{
				return 10221;
			}

			public String getCommandName()
			{
				return "PROJ_CMD_LABEL_GET_INFO_EX";
			}
		} // getLabelsData

		/**
		 * Base for label commands. The route is built from each subclass's ID and name, and the
		 * empty push and pop defaults let commands with no arguments or results omit them.
		 */
		private abstract static class LabelCommand extends CmdMacroProjectSpecificCommand
		{
			protected LabelMethods m_label;

			public LabelCommand(LabelMethods metl, View vw)
			{
				super(vw.getProject().getServer(), vw);
				m_label = metl;
			}

			public void push(Command command) throws IOException { }

			public void pop(Command command) throws IOException { }

			protected abstract int getCommandID();

			protected abstract String getCommandName();

			CommandRoute getCommandRoute()
			{
				return new CommandRoute(Integer.MIN_VALUE, 0, getCommandID(), getCommandName());
			}
		}
        
		/**
		 * Writes a leading -1, then name, description, build flag, label time and revision flag;
		 * this order must match what the server reads.
		 */
		private static  void writeCreateLabelInfo(Command command, String name, String desc, boolean workflow,
									double labeltime, boolean revisionlabel, boolean locked)
			throws IOException
		{
			command.writeInt(-1);

			command.writeString(name);
			command.writeString(desc);
			command.writeBoolean(workflow);
			command.writeTime(labeltime);
			command.writeBoolean(revisionlabel);
			// the locked flag is only sent to servers at revision level 55 or later
			if(command.getRevisionLevel() >= 55) {
				command.writeBoolean(locked);
			}
		}
		
		/**
		 * Calls Assert.internalError, naming the method, for any value other than the three Scope
		 * IDs.
		 */
		private void validateScope (String method, int scope) {
			if (scope != Scope.ITEM_TREE.getID() &&
				scope != Scope.ITEM_AND_CONTENTS.getID() &&
				scope != Scope.ITEM_ONLY.getID())
				Assert.internalError("LabelMethods." + method + "(), scope=" + scope);
		}
		
		private void validateScopes (String method, int[] scopes) {
			for (int i = 0; i < scopes.length; ++i) {
				validateScope(method, scopes[i]);
			}
		}
		
		/**
		 * Rejects the first null revision time found in the array.
		 */
		private void validateRevisionTimes(DateTime[] revtimes) {
			for(int i = 0; i < revtimes.length; i++) {
				if (revtimes[i] == null)
					Assert.nullArgument("DateTime");
			}
		}
		
		/**
		 * Builds one Label per record, each with the listing view and the owning view.
		 */
		public Label[] getLabelArray(Label_Data[] labelDataArray) {
			int leng = labelDataArray.length;
			
			Label[] labels = new Label[leng];
			
			for (int i=0; i<leng; i++) {
				labels[i] = new Label(m_view, m_owningView, labelDataArray[i]);
			}
			
			return labels;
		}

		/**
		 * Resets every record to not deleted, then sends one query for all IDs and maps each
		 * returned deleted ID back through the hash. Returned IDs not in the list are ignored, and
		 * an empty list returns without a server call.
		 */
		protected void markDeletedLabels(Vector labelDataVector) {
			Label_Data[] dataArray = (Label_Data[]) (labelDataVector.toArray(new Label_Data[0]));
			int count = dataArray.length;
			
			if (count == 0) {
				return;
			}

			int[] labelIDs = new int[count];
			Hashtable labelIDHash = new Hashtable();
			
			for (int i=0; i<count; i++) {
				Label_Data data = dataArray[i];

				int labelID = data.getID();
				data.setDeleted(false);
				labelIDs[i] = labelID;
				
				labelIDHash.put(new Integer(labelID), data);
			}

			Server server = m_view.getServer();
			Label.Type labelType = server.getTypes().LABEL;

			int classID = labelType.getClassID();
			
			// Get deleted Label IDs
			CmdGetDeletedObjectIDs command = new CmdGetDeletedObjectIDs(server, classID, labelIDs);
			command.execute();
			
			int[] deletedIDs = command.getDeletedIDs();
			
			for (int i=0; i<deletedIDs.length; i++) {
				Integer deletedID = new Integer(deletedIDs[i]);
				Label_Data data = (Label_Data) labelIDHash.get(deletedID);
				
				if (data != null) {
					data.setDeleted(true);
				}
			}
		}
		
		/**
		 * Global service command that asks which of the given IDs of one class are deleted.
		 */
		private static final class CmdGetDeletedObjectIDs extends CmdMacroGlobalServiceCommand {
			private int m_classID;
			private int[] m_ids;
			private int[] m_deletedIDs;
			
			public CmdGetDeletedObjectIDs(Server server, int classID, int[] ids) {
				super(server, 0xffff);
				
				m_classID = classID;
				m_ids = ids;
			}

			public boolean isRetrySupported() {
				return true;
			}

			public int[] getDeletedIDs() {
				return m_deletedIDs;
			}

			public void push(Command cmd) throws IOException {
				cmd.writeInt(m_classID);
				cmd.writeIntArray(m_ids);
			}

			/**
			 * Skips a leading block of ints, then reads the row count. If there are rows, it reads
			 * the column count n and each column's type code. Each row supplies an ID, an ignored
			 * time and the deleted time; a nonzero deleted time marks the ID as deleted. A string
			 * follows, and the columns from index 3 to n-1 are consumed by their type codes so the
			 * stream stays aligned.
			 */
			public void pop(Command cmd) throws IOException {
				int count = cmd.readInt();
				
				for (int i=0; i<count; i++) {
					cmd.readInt();
				}
				
				count = cmd.readInt();
				
				Vector v = new Vector();
				
				if (count > 0) {
					int n = cmd.readInt();
					int[] settable = new int[n];
					
					for (int i=0; i<n; i++) {
						settable[i] = cmd.readInt();
					}
					
					for (int i=0; i<count; i++) {
						int id = cmd.readInt();
						cmd.readTime();
						DateTime deletedTime = new DateTime(cmd.readTime());

						boolean isDeleted = (deletedTime.toOATime() != 0.0);

						if (isDeleted) {
							v.addElement(new Integer(id));
						}
						
						cmd.readString();

						// skip the remaining columns of the row
						for (int j=3; j<n; j++) {
							Variant.gobbleType(cmd, settable[j]);
						}
					}
				}
				
				// Converts the collected IDs to an int array. For example, rows with deleted times
				// 0.0, 45000.0 and 0.0 yield one ID.
				Integer[] deletedIDs = (Integer[]) (v.toArray(new Integer[0]));

				m_deletedIDs = new int[deletedIDs.length];
				for (int i=0; i<v.size(); i++) {
					m_deletedIDs[i] = deletedIDs[i].intValue();
				}
			}

			private static final CommandRoute m_route = 
				new CommandRoute(16777216, 393216, 1152, "PROJ_CMD_CATALOG_LOADSET");

			CommandRoute getCommandRoute() {
				return m_route;
			}
		}
	}
}
