package com.cylavan;

import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.QuickSort;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a {@link Group}, which is a collection of {@link User} objects.
 */
public final class Group extends Principal {
	/**
	 * {@link WebCacheLiveObject} base-class getter for this class
	 * 
	 * @param context
	 *            underlying {@link ArtifactCacheManager}
	 * @return proper {@link WebCacheLiveObject}
	 */
	WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
		// A new group gets its own wrapper. A saved group is looked up on the server by ID.
		if (isNew())
			return new WebCacheGroup(context, this);
		else
			return context.getServer().findGroup(getID());
	}

	/**
	 * Artifact cache wrapper for this class
	 */
	public static class WebCacheGroup extends WebCachePrincipal {
		WebCacheGroup(ArtifactCacheManager.Context context, Group liveObject) {
			super(context, liveObject);
		}

		public static WebCacheGroup create(ArtifactCacheManager.Context context) {
			Group group = new Group(context.getArtifactCacheManager()
					.getCache(context).getServer());
			WebCacheGroup wcGroup = new WebCacheGroup(context, group);
			// A wrapper created here for a new group starts out writable.
			wcGroup.m_isWritable = true;
			return wcGroup;
		}

		public void setParent(WebCacheGroup parent) {
			makeWritable();
			if (parent != null) {
				// The parent is resolved through the cache manager by ID, so the group is linked
				// to the instance the manager holds.
				ArtifactCacheManager acm = m_context.getArtifactCacheManager();
				((Group) m_liveObject).setParent(acm.findGroup(
						((Group) parent.m_liveObject).getID(), m_context));
			} else
				((Group) m_liveObject).setParent(null);
		}

		/**
		 * A new wrapper is built on every call.
		 */
		public WebCacheGroup getParent() {
			Group group = ((Group) m_liveObject).getParent();
			if (group == null)
				return null;
			else
				return new WebCacheGroup(m_context, group);
		}

		public User.WebCacheUser[] getUsers() {
			User[] users = ((Group) m_liveObject).getUsers();
			User.WebCacheUser[] wcUsers = new User.WebCacheUser[users.length];
			for (int i = 0; i < users.length; i++)
				wcUsers[i] = new User.WebCacheUser(m_context, users[i]);
			return wcUsers;
		}

		public WebCacheGroup[] getSubGroups() {
			Group[] subGroups = ((Group) m_liveObject).getSubGroups();
			WebCacheGroup[] wcSubGroups = new WebCacheGroup[subGroups.length];
			for (int i = 0; i < subGroups.length; i++)
				wcSubGroups[i] = new WebCacheGroup(m_context, subGroups[i]);
			return wcSubGroups;
		}

		public boolean isMember(User.WebCacheUser user) {
			if (user != null)
				return ((Group) m_liveObject).isMember((User) user.m_liveObject);
			else
				return false;
		}

		public String getName() {
			return ((Group) m_liveObject).getName();
		}

		public void setName(String name) {
			makeWritable();
			((Group) m_liveObject).setName(name);
		}

		public String getDescription() {
			return ((Group) m_liveObject).getDescription();
		}

		public void setDescription(String description) {
			makeWritable();
			((Group) m_liveObject).setDescription(description);
		}

		public GroupType getGroupType() {
			return ((Group) m_liveObject).getGroupType();
		}

		public void setGroupType(GroupType type) {
			makeWritable();
			((Group) m_liveObject).setGroupType(type);
		}

		public boolean isRoot() {
			return ((Group) m_liveObject).isRoot();
		}

		public boolean isBuiltin() {
			return ((Group) m_liveObject).isBuiltin();
		}
	}

	/**
	 * Represents the {@link Group} to which all {@link User} objects belong.
	 * 
	 * Read-only instance of this {@link Group} is available for operations with
	 * different treatment depending on whether {@link User} is considered
	 * member of this pseudo {@link Group} or not
	 */
	public static final Group ALL_USERS = new Group(null, new Group_Data(
			Integer.MIN_VALUE, "All Users", true, null));

	/**
	 * Represents the built in group "Administrators"
	 */
	public static final Group ADMINISTRATORS = new Group(null, new Group_Data(
			-2147483647, "Administrators", true, null));

	private Group m_parent;
	private Variant.TSHashMap m_users;
	private Variant.TSHashMap m_subgroups;
	private Server m_server;
	private Variant.TSHashMap m_memberUserIDs;

	void initialize() {
		m_parent = null;
		m_memberUserIDs = null;
		m_subgroups = new Variant.TSHashMap();
		m_users = new Variant.TSHashMap();
	}

	/**
	 * The enumerated {@link Group} types.
	 */
	public static final class GroupType extends EnumeratedValue {

		private static final long serialVersionUID = -9002218511208119716L;
		private final int m_id;

		private GroupType(int id) {
			m_id = id;
		}

		/**
		 * Returns the ID of this {@link GroupType}
		 * 
		 * @return the ID
		 */
		public int getID() {
			return m_id;
		}
		
		public int getCode() {
			return getID();
		}
		

		public static final GroupType UNKNOWN = new GroupType(0);
		public static final GroupType TEAM = new GroupType(1);
		public static final GroupType USER = new GroupType(2);

		public static final GroupType ALL[] = { UNKNOWN, TEAM, USER, };

		/**
		 * This applies only to values belonging to Group.Type.TypeProperty; anything else gives
		 * null. A shared constant with the same code and server is preferred, and copyInto is
		 * applied to it before it is returned. Otherwise a new GroupType carrying the code is
		 * built.
		 */
		public static GroupType fromValue(EnumeratedValue value) {
			// Try to unwrap if possible, but don't return it unless
			// indeed it is correct form
			if (value != null
					&& value.getParentProperty() instanceof Group.Type.TypeProperty) {
				for (int i = 0; i < ALL.length; i++) {
					if (ALL[i].getID() == value.getCode()
							&& sameServer(ALL[i], value)) {
						value.copyInto(ALL[i]);
						return ALL[i];
					}
				}
			}

			// Okay, but if the value looks like it can be consumed
			// by this property then convert to Group.GroupType anyway
			// for safety
			//
			if (value != null
					&& value.getParentProperty() instanceof Group.Type.TypeProperty) {
				GroupType gt = new GroupType(value.getCode());
				value.copyInto(gt);
				return gt;
			}

			return null;
		}

		/**
		 * Returns null for any ID other than 0, 1 or 2.
		 */
		public static GroupType fromID(int id) {
			for (int i = 0; i < ALL.length; i++) {
				if (ALL[i].getID() == id) {
					return ALL[i];
				}
			}

			return null;
		}

		/**
		 * Equality is by ID alone, so a GroupType built by fromValue equals the constant with the
		 * same code.
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;

			if (obj instanceof GroupType)
				return m_id == ((GroupType) obj).m_id;

			return false;
		}

		public int hashCode() {
			return m_id;
		}
	}

	/**
	 * Schema {@link Type} for {@link Group} objects
	 */
	static public final class Type extends Principal.Type {
		/**
		 * The well-known name of this {@link Type}.
		 */
		public static final String NAME = "Group";

		/**
		 * Schema {@link Property} for the human-readable description of
		 * {@link Group} objects
		 */
		public static final class DescriptionProperty extends TextProperty {
			/**
			 * The well-known name of this {@link Property}.
			 * <p>
			 * Use this name to find this {@link Property} within a generic
			 * {@link PropertyCollection} of {@link Property}s for any subclass
			 * of {@link TypedResource}.
			 * <p>
			 * For example:
			 * 
			 * <pre>
			 * 
			 * PropertyCollection&lt;Type&gt; properties = type.getProperties();
			 * Property&lt;Type&gt; property = properties.findByName(Group.Type.DescriptionProperty.NAME);
			 * </pre>
			 */
			public static final String NAME = "GroupDescription";

			DescriptionProperty(Type type, Property.MetaData metaData) {
				super(type, metaData);
			}
		}

		/**
		 * Schema {@link Property} for the human-readable name of
		 * {@link Group} objects
		 */
		public static final class NameProperty extends TextProperty {
			/**
			 * The well-known name of this {@link Property}.
			 * <p>
			 * Use this name to find this {@link Property} within a generic
			 * {@link PropertyCollection} of {@link Property}s for any subclass
			 * of {@link TypedResource}.
			 * <p>
			 * For example:
			 * 
			 * <pre>
			 * 
			 * PropertyCollection&lt;Type&gt; properties = type.getProperties();
			 * Property&lt;Type&gt; property = properties.findByName(Group.Type.NameProperty.NAME);
			 * </pre>
			 */
			public static final String NAME = "GroupName";

			NameProperty(Type type, Property.MetaData metaData) {
				super(type, metaData);
			}
		}

		/**
		 * Schema {@link Property} for the ID of the parent {@link Group} of the
		 * represented {@link Group} object. If the instance property is 'null',
		 * then the {@link Group} object represents a root {@link Group}
		 */
		public static final class ParentProperty extends ObjectProperty {
			/**
			 * The well-known name of this {@link Property}.
			 * <p>
			 * Use this name to find this {@link Property} within a generic
			 * {@link PropertyCollection} of {@link Property}s for any subclass
			 * of {@link TypedResource}.
			 * <p>
			 * For example:
			 * 
			 * <pre>
			 * 
			 * PropertyCollection&lt;Type&gt; properties = type.getProperties();
			 * Property&lt;Type&gt; property = properties.findByName(Group.Type.ParentProperty.NAME);
			 * </pre>
			 */
			public static final String NAME = "ParentID";

			ParentProperty(Type type, Property.MetaData metaData) {
				super(type, metaData);
			}
		}

		/**
		 * Schema {@link Property} for the privilege mask of the represented
		 * {@link Group} object
		 */
		public static final class PrivilegeMaskProperty extends IntegerProperty {
			/**
			 * The well-known name of this {@link Property}.
			 * <p>
			 * Use this name to find this {@link Property} within a generic
			 * {@link PropertyCollection} of {@link Property}s for any subclass
			 * of {@link TypedResource}.
			 * <p>
			 * For example:
			 * 
			 * <pre>
			 * 
			 * PropertyCollection&lt;Type&gt; properties = type.getProperties();
			 * Property&lt;Type&gt; property = properties.findByName(Group.Type.PrivilegeMaskProperty.NAME);
			 * </pre>
			 */
			public static final String NAME = "PrivilegeMask";

			PrivilegeMaskProperty(Type type, Property.MetaData metaData) {
				super(type, metaData);
			}
		}

		/**
		 * Schema {@link Property} for the type of {@link Group}
		 * 
		 */
		public static final class TypeProperty extends EnumeratedProperty {
			/**
			 * The well-known name of this {@link Property}.
			 * <p>
			 * Use this name to find this {@link Property} within a generic
			 * {@link PropertyCollection} of {@link Property}s for any subclass
			 * of {@link TypedResource}.
			 * <p>
			 * For example:
			 * 
			 * <pre>
			 * 
			 * PropertyCollection&lt;Type&gt; properties = type.getProperties();
			 * Property&lt;Type&gt; property = properties.findByName(Group.Type.TypeProperty.NAME);
			 * </pre>
			 */
			public static final String NAME = "Type";

			TypeProperty(Type type, Property.MetaData metaData) {
				super(type, metaData);
			}

			protected EnumeratedValue createInstance(int id) {
				return GroupType.fromID(id);
			}

			public EnumeratedValue fromValue(Group.Type value) {
				if (value == null)
					return null;
				return findValue(value.getID());
			}

			/**
			 * A Group.Type value is mapped to the enumerated value that has its ID before the base
			 * conversion runs.
			 */
			protected EnumeratedValue[] toEnumeratedValues(Object value) {
				if (value instanceof Group.Type)
					value = fromValue((Group.Type) value);

				return super.toEnumeratedValues(value);
			}

		}

		protected Type(Server server, com.cylavan.Type.MetaData metaData) {
			super(server, metaData);
		}

		/**
		 * Internal property names are mapped to their typed property classes; any other name is
		 * left to the base type.
		 */
		protected Property getProperty(Property.MetaData metaData) {
			String name = metaData.getInternalName();
			if (name.equals("CreatedUserID")) {
				return new LiveObject.Type.CreatedByProperty(this, metaData);
			} else if (name.equals("CreatedTime")) {
				return new LiveObject.Type.CreatedTimeProperty(this, metaData);
			} else if (name.equals("ModifiedUserID")) {
				return new TrackedObject.Type.ModifiedByProperty(this, metaData);
			} else if (name
					.equals("ModifiedTime")) {
				return new TrackedObject.Type.ModifiedTimeProperty(this,
						metaData);
			} else if (name.equals("DeletedUserID")) {
				return new LiveObject.Type.DeletedByProperty(this, metaData);
			} else if (name.equals("DeletedTime")) {
				return new LiveObject.Type.DeletedTimeProperty(this, metaData);
			} else if (name.equals(Group.Type.NameProperty.NAME)) {
				return new Group.Type.NameProperty(this, metaData);
			} else if (name.equals(Group.Type.DescriptionProperty.NAME)) {
				return new Group.Type.DescriptionProperty(this, metaData);
			} else if (name.equals("ID")) {
				return new TypedResource.Type.IDProperty(this, metaData);
			} else if (name.equals(PrivilegeMaskProperty.NAME)) {
				return new PrivilegeMaskProperty(this, metaData);
			} else if (name.equals(ParentProperty.NAME)) {
				return new ParentProperty(this, metaData);
			} else if (name.equals("Flags")) {
				return new LiveObject.Type.FlagsProperty(this, metaData);
			} else if (name.equals(TypeProperty.NAME)) {
				return new TypeProperty(this, metaData);
			} else
				return super.getProperty(metaData);
		}

		protected com.cylavan.PropertyCollection newPropertyCollection(Property[] properties) {
			return new PropertyCollection(this, properties);
		}

		/**
		 * Property collection of this {@link Type}
		 */
		public static final class PropertyCollection extends
				com.cylavan.PropertyCollection {
			/**
			 * Field initializers run after the super constructor, so find() sees the properties
			 * passed in. A property of a different class fails its cast here.
			 */
			protected PropertyCollection(Group.Type type, Property[] properties) {
				super(type, properties);
			}

			/**
			 * {@link LiveObject.Type.CreatedByProperty} instance for this
			 * class
			 */
			public final LiveObject.Type.CreatedByProperty CREATED_BY = (LiveObject.Type.CreatedByProperty) find("CreatedUserID");

			/**
			 * {@link LiveObject.Type.CreatedTimeProperty} instance for this
			 * class
			 */
			public final LiveObject.Type.CreatedTimeProperty CREATED_TIME = (LiveObject.Type.CreatedTimeProperty) find("CreatedTime");

			/**
			 * {@link TrackedObject.Type.ModifiedByProperty} instance for this
			 * class
			 */
			public final TrackedObject.Type.ModifiedByProperty MODIFIED_BY = (TrackedObject.Type.ModifiedByProperty) find("ModifiedUserID");

			/**
			 * {@link TrackedObject.Type.ModifiedTimeProperty} instance for this
			 * class
			 */
			public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME = (TrackedObject.Type.ModifiedTimeProperty) find("ModifiedTime");

			/**
			 * {@link LiveObject.Type.DeletedByProperty} instance for this class
			 */
			public final LiveObject.Type.DeletedByProperty DELETED_BY = (LiveObject.Type.DeletedByProperty) find("DeletedUserID");

			/**
			 * {@link LiveObject.Type.DeletedTimeProperty} instance for this
			 * class
			 */
			public final LiveObject.Type.DeletedTimeProperty DELETED_TIME = (LiveObject.Type.DeletedTimeProperty) find("DeletedTime");

			/**
			 * {@link NameProperty} instance for this class
			 */
			public final NameProperty NAME = (NameProperty) find(NameProperty.NAME);

			/**
			 * {@link DescriptionProperty} instance for this class
			 */
			public final DescriptionProperty DESCRIPTION = (DescriptionProperty) find(DescriptionProperty.NAME);

			/**
			 * {@link IDProperty} instance for this class
			 */
			public final TypedResource.Type.IDProperty ID = (TypedResource.Type.IDProperty) find("ID");

			/**
			 * {@link PrivilegeMaskProperty} instance for this class
			 */
			public final PrivilegeMaskProperty PRIVILEGE_MASK = (PrivilegeMaskProperty) find(PrivilegeMaskProperty.NAME);

			/**
			 * {@link ParentProperty} instance for this class
			 */
			public final ParentProperty PARENT = (ParentProperty) find(ParentProperty.NAME);

			/**
			 * {@link FlagsProperty} instance for this class
			 */
			public final LiveObject.Type.FlagsProperty FLAGS = (LiveObject.Type.FlagsProperty) find("Flags");

			/**
			 * {@link TypeProperty} instance for this class
			 */
			public final TypeProperty TYPE = (TypeProperty) find(TypeProperty.NAME);
		}
	}

	/**
	 * Gets the property collection of the {@link Type} of this {@link Group}.
	 * 
	 * @return the property collection of the {@link Type} of this
	 *         {@link Group}.
	 */
	public Group.Type.PropertyCollection getProperties() {
		Server server = getServer();

		// The schema cannot be read while the server is locked.
		if (server.isLocked())
			throw new IllegalStateException(Res.getString("SERVER_LOCK_STATUS_LOCKED"));
		
		return (Group.Type.PropertyCollection) server.getTypes().GROUP.getProperties();
	}

	Group_Data getData() {
		// Pending changes take precedence over the cached data.
		return (Group_Data) (m_newData != null ? m_newData : getCachedObject());
	}

	private Group_Data getNewGroupData() {
		// Copy-on-write: the first change copies the current data.
		if (m_newData == null)
			m_newData = (Group_Data) getData().copy();

		return (Group_Data) m_newData;
	}

	/**
	 * Determines whether this {@link Group} is new or has pending calls to
	 * operations that change its state
	 * 
	 * @return 'true' if this {@link Group} is new or has pending calls to
	 *         operations that change its state, 'false' otherwise.
	 * @see #update()
	 */
	public boolean isDirty() {
		return isNew() || m_newData != null;
	}

	Group getGroupAccount() {
		Server server = getServer();
		return server.getAdministration().findGroup(getID());
	}

	/**
	 * Returns a list of the {@link User} objects that belong to this
	 * {@link Group}.
	 * 
	 * @param recursive
	 *            If 'true', recursively include {@link User} objects belonging
	 *            to {@link Group subgroups} of this {@link Group}.
	 * @return An array of {@link User} objects belonging to this
	 *         {@link Group}. The set may change based on whether 'recursive'
	 *         was set to 'true'.
	 */
	public User[] fetchMembers(boolean recursive) {
		if (isDeleted())
			return new User[0];

		Group groupAccount = getGroupAccount();

		// A group that is missing from the administration or deleted there has no members.
		if (groupAccount == null || groupAccount.isDeleted())
			return new User[0];

		try {
			Server server = ((m_type == null) ? null : getServer());

			int[] IDs = groupAccount.fetchMemberUserIDs(recursive);

			Vector userList = new Vector();

			for (int i = 0; i < IDs.length; i++) {
				User user = server.findCachedUser(IDs[i]);
				if (user != null) {
					userList.add(user);
				}
			}

			// IDs with no cached user are skipped, so the result may be shorter than the ID list.
			return (User[]) userList.toArray(new User[userList.size()]);
		} catch (ServerException ex) {
			if (isUserGroupNotFoundException(ex)) {
				getServer().getAdministration().refresh();
				// The administration's group cache was refreshed; fetch again with the same flag.
				return fetchMembers(recursive); // refreshed group cache, try
												// again.
			}
			throw ex;
		}
	}

	/**
	 * A CStSecurityException with error code 7 is treated as "user or group not found". Callers
	 * refresh or refetch on it.
	 */
	static boolean isUserGroupNotFoundException(ServerException ex) {
		String className = ex.getClassName();
		int code = ex.getErrorCode();
		return (className.equals("CStSecurityException") && code == 7);
	}

	/**
	 * Produces a copy of this {@link Group}. The data is copied; the parent,
	 * subgroup and member references are shared with this {@link Group}.
	 * 
	 * @return A copy of this {@link Group}
	 */
	public Group copy() {
		Server server = getServer();
		// The constructor may leave a pending copy; clearing it makes the copy start clean. The
		// maps are shared, not duplicated.
		Group groupCopy = new Group(server, (Group_Data) getData().copy());
		groupCopy.m_newData = null;
		groupCopy.m_parent = m_parent;
		groupCopy.m_subgroups = m_subgroups;
		groupCopy.m_users = m_users;
		groupCopy.m_memberUserIDs = m_memberUserIDs;

		return groupCopy;
	}

	Group(Server server, Group_Data data) {
		// With no server, or a server that is locked or not logged on, the group has no type.
		// getServer() then falls back to m_server.
		super(server == null || server.isLocked() || !server.isLoggedOn() ? null
				: getType(server), data);
		initialize();

		// Only set the properties if the connection is valid
		//
		if (server != null && !server.isLocked() && data.m_typeData != null)
			setProperties(data);

		// Always store the server reference
		//
		m_server = server;
	}

	/**
	 * The pending copy is also made the cached object. Name, description, parent and mask go
	 * through setters, which also fill the property cache when type data is present. Type, ID and
	 * the built-in flag are not copied here.
	 */
	private void setProperties(Group_Data data) {
		Group_Data groupData = getNewGroupData();
		setCachedObject(groupData);
		groupData.setDescription(data.getDescription());
		groupData.setParentID(data.getParentID());
		groupData.setName(data.getName());
		groupData.setPermissionFlags(data.getPermissionsFlags());
	}

	/**
	 * Creates a new {@link Group}. Call {@link #setParent} to add the
	 * {@link Group} to an existing {@link Group} and {@link #setName} to assign
	 * a name to it, then call {@link #update} to save the changes to the
	 * server.
	 * 
	 * @param server
	 *            The server to connect to
	 */
	public Group(Server server) {
		// initialize() runs again after the chained constructor and resets the parent and the
		// maps. That constructor changes only the data.
		this(server, newData(server));

		initialize();
	}

	private static Group_Data newData(Server server) {
		com.cylavan.Type type = getType(server);
		type.ensureProperties();
		return new Group_Data(type.getTypeData());
	}

	private static com.cylavan.Type getType(Server server) {
		return server.getTypes().GROUP;
	}

	/**
	 * Determines whether this {@link Group} is new, i.e. not yet saved to the
	 * server.
	 * 
	 * @return 'true' if this {@link Group} is new, 'false' otherwise.
	 */
	public boolean isNew() {
		return getData().isNew();
	}

	/**
	 * Determines whether this {@link Group} is deleted.
	 * 
	 * @return 'true' if this {@link Group} is deleted; 'false' otherwise.
	 */
	public boolean isDeleted() {
		return getData().isDeleted();
	}

	public String toString() {
		return getName();
	}

	String getDebugString() {
		return "Group: " + getName() + " (id: 0x"
				+ Integer.toHexString(getID()) + (isDeleted() ? " deleted)" : ")");
	}

	void setDeleted(boolean deleted) {
		getNewGroupData().setDeleted(deleted);
	}

	/**
	 * The unique ID of this {@link Group}.
	 * 
	 * @return the unique ID of this {@link Group}.
	 */
	public int getID() {
		return getData().getID();
	}

	protected void setID(int id) {
		getNewGroupData().setID(id);
	}

	/**
	 * Human-readable name of this {@link Group}; the same as
	 * {@link Group#getName()}.
	 * 
	 * @return The display name of this {@link Group}
	 */
	public String getDisplayName() {
		return getName();
	}

	/**
	 * The name of this {@link Group}.
	 * 
	 * @return the name of this {@link Group}.
	 */
	public String getName() {
		return getData().getName();
	}

	/**
	 * Sets the name of this {@link Group}. This change does not happen on the
	 * server until {@link #update} is called.
	 * 
	 * @param value
	 *            The new name
	 */
	public void setName(String value) {
		getNewGroupData().setName(value);
		setValue(getProperties().NAME, value);
	}

	/**
	 * Full name of this {@link Group}, in the form of 'Group1\Group2\...',
	 * starting below the root {@link Group} and proceeding down to the 'N'th
	 * subgroup.
	 * 
	 * @return The full name of the {@link Group}.
	 */
	public String getFullName() {
		String name = getName();

		Group parent = getParent();
		if (parent != null && !parent.isRoot()) {
			// The root's name is left out. For example, with root R, then A, then B, B's full name
			// is "A\B".
			name = parent.getFullName() + "\\" + name;
		}

		return name;
	}

	/**
	 * The human-readable description of this {@link Group}, if any.
	 * 
	 * @return The description of this {@link Group}.
	 */
	public String getDescription() {
		// Account info is loaded lazily only while there are no pending changes, so those changes
		// are not overwritten.
		if (!isDirty() && !getData().hasAccountInfoLoaded())
			getMyGroupAccountInfo();

		return getData().getDescription();
	}

	/**
	 * Sets the description of this {@link Group}. This change does not happen
	 * on the server until {@link #update} is called.
	 * 
	 * @param description
	 *            The new description of this {@link Group}.
	 */
	public void setDescription(String description) {
		getNewGroupData().setDescription(description);
		setStringValue(getProperties().DESCRIPTION, description);
	}

	/**
	 * Determines whether this {@link Group} is a root {@link Group}. A root
	 * {@link Group} is defined as a {@link Group} with no parent {@link Group}.
	 * 
	 * @return 'true' if this {@link Group} is a root {@link Group}; 'false' if
	 *         this {@link Group} is a non-root {@link Group}
	 */
	public boolean isRoot() {
		return getParent() == null;
	}

	/**
	 * Gets the parent {@link Group} of this {@link Group}.
	 * 
	 * @return The parent {@link Group} of this {@link Group}, or null if this
	 *         {@link Group} is a root {@link Group}
	 */
	public Group getParent() {
		if (!isNew() && !getData().hasAccountInfoLoaded())
			getMyGroupAccountInfo();
		return m_parent;
	}

	/**
	 * The parent, subgroup, user and member-ID maps are shared by reference with the
	 * administration's copy of this group. Changes to either copy are seen by both.
	 */
	private void getMyGroupAccountInfo() {
		if (getServer() == null)
			return;

		Group ga = getServer().getAdministration().findGroup(getID());
		if (ga == null)
			return;

		m_parent = ga.m_parent;
		m_subgroups = ga.m_subgroups;
		m_users = ga.m_users;
		m_memberUserIDs = ga.m_memberUserIDs;
		setCachedObject(ga.getData());
	}

	int getParentID() {
		return getData().getParentID();
	}

	/**
	 * Make the specified {@link Group} the parent of this {@link Group}. This
	 * change does not happen on the server until {@link #update} is called.
	 * <p>
	 * This {@link Group} becomes a {@link Group#isRoot()} if the given value is
	 * null.
	 * 
	 * @param parent
	 *            The new parent of this {@link Group}. May be null.
	 */
	public void setParent(Group parent) {
		// Comparison is by reference. The group is detached from the old parent's subgroup map
		// before it joins the new one.
		if (parent != m_parent) {
			if (m_parent != null) {
				m_parent.removeGroupAccount(this);
			}

			m_parent = parent;

			if (m_parent != null) {
				m_parent.addGroupAccount(this);
				// addGroupAccount keys the entry by this group's current ID. For a new group that
				// is -1, which is why update() re-registers it after the add command.
				if (getParentID() != m_parent.getID()) {
					getNewGroupData().setParentID(m_parent.getID());
				}
			} else if (getParentID() != -1) {
				getNewGroupData().setParentID(-1);
				setValue(getProperties().PARENT, new Integer(-1));
			}
		}
	}

	int getPermissionFlags() {
		if (!isNew() && !getData().hasAccountInfoLoaded())
			getMyGroupAccountInfo();

		return getData().getPermissionsFlags();
	}

	/**
	 * Gets the set of permissions that this {@link Group} has.
	 * 
	 * @return The {@link PermissionCollection}
	 */
	public PermissionCollection getPermissions() {
		if (!isNew() && !getData().hasAccountInfoLoaded())
			getMyGroupAccountInfo();

		PermissionCollection ret = PermissionCollection.getPermissions(
				getData().getPermissionsFlags(), getServer());
		// The returned collection is read-only; changes go through addPermission and
		// removePermission.
		ret.setReadOnly(true);
		return ret;
	}

	/**
	 * Determines whether this {@link Group} has the specified permission.
	 * 
	 * @param permission
	 *            The {@link Permission} to look for.
	 * @return 'true' if this {@link Group} has the specified permission, 'false'
	 *         otherwise
	 */
	public boolean hasPermission(Permission permission) {
		if (!isNew() && !getData().hasAccountInfoLoaded())
			getMyGroupAccountInfo();

		if (permission == null) {
			return false;
		}

		// A group holding all permissions has every permission.
		if (getPermissions().contains(Permission.ALL_PERMISSIONS)) {
			return true;
		}

		return getData().hasPermission(permission.getID());
	}

	/**
	 * Adds the specified permission to this {@link Group}. This change does not
	 * happen on the server until {@link #update} is called.
	 * 
	 * @param permission
	 *            The {@link Permission} to add.
	 */
	public void addPermission(Permission permission) {
		if (permission != null) {
			if (!hasPermission(permission)) {
				getNewGroupData().addPermission(permission.getID());
				// The mask property is refreshed from the pending copy, which getData now returns.
				setIntegerValue(getProperties().PRIVILEGE_MASK,
						getPermissionFlags());
			}
		}
	}

	/**
	 * Removes the specified permission from this {@link Group}. This change
	 * does not happen on the server until {@link #update} is called.
	 * 
	 * @param permission
	 *            The {@link Permission} to remove.
	 */
	public void removePermission(Permission permission) {
		if (permission != null) {
			if (hasPermission(permission)) {
				getNewGroupData().removePermission(permission.getID());
				setIntegerValue(getProperties().PRIVILEGE_MASK,
						getPermissionFlags());
			}
		}
	}

	/**
	 * Gets the server to which this {@link Group} belongs.
	 * 
	 * @return The {@link Server} of this {@link Group}, or 'null' if there is
	 *         no associated server
	 */
	public Server getServer() {
		// A connected server is preferred over the cache's server.
		if (m_type == null)
			return m_server;
		
		// No use for disconnected proxy if we have a connected version handy
		//
		else if (m_type.getServer().isConnected())
			return m_type.getServer();
		else
			return m_type.getCache().getServer();
	}

	/**
	 * Sets the {@link GroupType} of this {@link Group}. This change does not
	 * happen on the server until a call to {@link #update()} is made.
	 * 
	 * @param type
	 *            the {@link GroupType} of this {@link Group}. Must not be
	 *            'null'.
	 */
	public void setGroupType(GroupType type) {
		// This dereferences m_type, so the group must have a type. Group types need a server that
		// passes the release check.
		m_type.getServer().getSupportedFeatures().verifyIsRelease120Server();

		if (type == null)
			Assert.nullArgument("Group.GroupType");

		getNewGroupData().setType(type.getCode());
		setValue(getProperties().TYPE, type);
	}

	/**
	 * Gets the {@link GroupType} of this {@link Group}.
	 */
	public GroupType getGroupType() {
		m_type.getServer().getSupportedFeatures().verifyIsRelease120Server();

		if (!isDirty() && !getData().hasAccountInfoLoaded())
			getMyGroupAccountInfo();

		return GroupType.fromID(getData().getType());
	}

	/**
	 * Gets the set of {@link Group} children of this {@link Group}.
	 * 
	 * @return An array of {@link Group} objects that are children of this
	 *         {@link Group}. May be of zero length, but never null.
	 */
	public Group[] getSubGroups() {
		if (!isNew() && !getData().hasAccountInfoLoaded())
			getMyGroupAccountInfo();

		// The array follows the map's key order.
		Group[] subGroups = new Group[m_subgroups.size()];

		int i = 0;
		Object[] keys = m_subgroups.keys();
		for (int j = 0; j < keys.length; j++) {
			Group g = (Group) m_subgroups.get(keys[j]);
			subGroups[i++] = g;
		}

		return subGroups;
	}

	/**
	 * Gets the set of {@link User} objects that belong to this {@link Group}
	 * 
	 * @return An array of immediate {@link User} members of this {@link Group}
	 *         (non-recursive). This array may be of zero length, but never null.
	 */
	public User[] getUsers() {
		// For a saved group, explicit membership is rebuilt from all users of the administration.
		// A new group keeps only users added locally.
		if (!isNew()) {
			User[] allUsers = ((m_type == null) ? null : getServer())
					.getAdministration().getUsers();

			for (int i = 0; i < allUsers.length; i++) {
				if (allUsers[i].isExplicitMemberOf(this))
					m_users.put(new Integer(allUsers[i].getID()), allUsers[i]);
				else
					m_users.remove(new Integer(allUsers[i].getID()));
			}
		}

		User[] retArray = new User[m_users.size()];
		int i = 0;
		Object[] keys = m_users.keys();
		for (int j = 0; j < keys.length; j++) {
			User u = (User) m_users.get(keys[j]);
			retArray[i++] = u;
		}

		return retArray;
	}

	/**
	 * Determines whether a specified {@link User} is a member of this
	 * {@link Group} (including {@link Group subgroup} membership).
	 * 
	 * @param user
	 *            The {@link User} to look for.
	 * @return 'true' if {@link User} is a member of this {@link Group} (or
	 *         partake of membership in a subgroup); 'false' if that {@link User}
	 *         is not a member of this {@link Group}.
	 */
	public boolean isMember(User user) {
		Server server = ((m_type == null) ? null : getServer());
		int uid = user != null ? user.getID() : -1;
		// A null user gets ID -1. The logged-in user's membership is answered from that user's own
		// view.
		if (uid == server.getLoggedInUser().getID()) {
			return server.getLoggedInUser().isMemberOf(this);
		}

		if (!isDeleted()) {
			Group[] allGroups = server.getAdministration().getGroups();

			for (int i = 0, l = allGroups.length; i < l; i++) {
				// Member IDs and subgroups are refreshed from the administration's copy with the
				// same ID.
				if (getID() == allGroups[i].getID()) {
					setUserIDs(allGroups[i].getUserIDs());

					Group[] subGroups = allGroups[i].getSubGroups();
					m_subgroups.clear();
					for (int j = 0; j < subGroups.length; j++) {
						m_subgroups.put(new Integer(subGroups[j].getID()),
								subGroups[j]);
					}
				}
			}

			if (getMemberUserIDs().containsKey(new Integer(uid))) {
				return true;
			}

			Object[] keys = m_subgroups.keys();
			for (int i = 0; i < keys.length; i++) {
				// Membership in any subgroup, at any depth, counts as membership.
				if (((Group) m_subgroups.get(keys[i])).isMember(user)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Saves the pending changes of this {@link Group} to the server. Call this
	 * method when you are done making a series of changes to make those
	 * changes apply to the server.
	 * 
	 * @throws IllegalStateException
	 *             if this function is called on {@link #ALL_USERS}, or on a
	 *             new {@link Group} without a parent
	 * @see #remove
	 */
	public void update() throws IllegalStateException {
		// ALL_USERS cannot be saved to the server.
		if (this == ALL_USERS) {
			throw new IllegalStateException();
		}

		// When there are no pending changes, no command is sent.
		if (!isDirty()) {
			return;
		}

		// A new group must have a parent before it can be added; isRoot() here means no parent has
		// been set.
		if (isNew()) {
			if (isRoot()) {
				throw new IllegalStateException(
						Res.getString("NULL_PARENT_GROUP"));
			}

			new CmdAddGroup(getServer(), this).execute();

			// Re-register this group under its parent with its new ID.
			Group oldParent = m_parent;
			// setParent registered this group under the ID it had while new, which is -1
			// (0xffffffff as an int). CmdAddGroup has now set the server-assigned ID, so the -1
			// entry is dropped and the group is added again under its real key. Without this, the
			// parent's subgroup map would keep a stale -1 key.
			oldParent.removeGroupAccountByID(0xffffffff);
			oldParent.addGroupAccount(this);
		} else {
			new CmdModifyGroup(getServer(), this).execute();
		}

		// The group and group account caches are marked stale so other lookups reload from the
		// server.
		getType().getCache().getGroupCache(getServer()).setAllDirty();
		getType().getCache().getGroupAccountCache(getServer()).setAllDirty();

		// The account info is marked loaded so that later getters do not replace the saved data
		// with the administration copy.
		getData().setAccountInfoLoaded(true);
		// The saved data becomes the cached object and the pending copy is dropped, so isDirty()
		// is false again.
		setCachedObject(getData());
		m_newData = null;
	}

	private static final class CmdModifyGroup extends CmdMacroSecureServerCommand {
		private Group m_group;

		public CmdModifyGroup(Server server, Group group) {
			super(server, true);
			m_group = group;
		}

		public boolean isRetrySupported() {
			return true;
		}

		public void push(Command outgoing) throws IOException {
			// The leading int tells this modify apart from the add sent by CmdAddGroup over the
			// same route.
			outgoing.writeInt(2);
			writeGroupAccount(outgoing, m_group);
		}

		public void pop(Command incoming) throws IOException {
			int gid = incoming.readInt();

			// The server echoes the group ID; any other ID is treated as an internal error.
			if (gid != m_group.getID()) {
				Assert
						.internalError("CmdModifyGroup.pop(), gid=" + gid
								+ ", m_group.getID()=" + m_group.getID() + ".");
			}
		}

		private final static CommandRoute m_route = new CommandRoute(
				1073741824, 0, 2022,
				"SRVR_CMD_ADD_EDIT_GROUP_INFO");

		CommandRoute getCommandRoute() {
			return m_route;
		}
	}

	private static final class CmdAddGroup extends CmdMacroSecureServerCommand {

		private Group m_group;

		public CmdAddGroup(Server server, Group group) {
			super(server, true);
			m_group = group;
		}

		public boolean isRetrySupported() {
			return isRetrySupportedForEditCommand();
		}

		public void push(Command outgoing) throws IOException {
			// The leading int tells this add apart from the modify sent by CmdModifyGroup over the
			// same route.
			outgoing.writeInt(1);
			writeGroupAccount(outgoing, m_group);
		}

		public void pop(Command incoming) throws IOException {
			// The server assigns the ID, and the group is then registered with the administration
			// under it.
			m_group.setID(incoming.readInt());
			m_group.getServer().getAdministration().addGroupAccount(m_group);
		}

		private final static CommandRoute m_route = new CommandRoute(
				1073741824, 0, 2022,
				"SRVR_CMD_ADD_EDIT_GROUP_INFO");

		CommandRoute getCommandRoute() {
			return m_route;
		}
	}

	/**
	 * Removes this {@link Group} and all of its subgroups from the server and
	 * removes their {@link User} members from them. Not allowed for
	 * {@link #ALL_USERS}.
	 * 
	 * @throws IllegalStateException
	 *             If this {@link Group} cannot be removed
	 * @see #getCanRemove()
	 */
	public void remove() throws IllegalStateException {
		if (this == ALL_USERS) {
			throw new IllegalStateException();
		}

		if (isNew()) {
			throw new IllegalStateException(Res.getString("GROUP_IS_NEW"));
		}

		if (!getCanRemove()) {
			if (isBuiltin())
				throw new IllegalStateException(
						Res.getString("GROUP_NO_REMOVE_BUILT_IN"));

			throw new IllegalStateException(
					Res.getString("GROUP_NO_GROUP_MEMBERSHIP"));
		}

		// Every group in the subtree is dropped, in Hashtable order, not parent-first.
		Hashtable allSubGroups = new Hashtable();
		findAllGroups(allSubGroups);

		Group[] doomedGroups = (Group[]) allSubGroups.keySet().toArray(
				new Group[0]);

		for (int z = 0; z < doomedGroups.length; z++) {
			Group group = doomedGroups[z];
			Server server = group.getServer();
			new CmdRemoveGroup(group.getID()).execute(server.useConnection(),
					server.getSession().getID(), 0, 0);
			// After the server drop, each group is marked deleted and unlinked from its parent.
			// Its explicit members are then removed from it, and each user is saved.
			group.setDeleted(true);
			if (group.m_parent != null)
				group.m_parent.removeGroupAccount(group);

			// m_parent still holds the old parent here, so setParent removes the entry again,
			// clears the link and sets the parent ID to -1.
			group.setParent(null);

			User[] users = group.getUsers();

			for (int i = 0; i < users.length; i++) {
				User user = users[i];

				user.removeFrom(group);
				user.update();
			}
		}

		// Both group caches are marked stale, and only this group's account is discarded.
		getType().getCache().getGroupCache(getServer()).setAllDirty();
		getType().getCache().getGroupAccountCache(getServer()).setAllDirty();
		getType().getCache().getGroupAccountCache(getServer()).discard(getID());
	}

	private static final class CmdRemoveGroup extends CommandMacro {
		private int m_gid;

		public CmdRemoveGroup(int gid) {
			m_gid = gid;
		}

		public boolean isRetrySupported() {
			return isRetrySupportedForEditCommand();
		}

		public void push(Command outgoing) throws IOException {
			outgoing.writeInt(m_gid);
		}

		public void pop(Command incoming) throws IOException {
		}

		private final static CommandRoute m_route = new CommandRoute(
				1073741824, 0, 2023,
				"SRVR_CMD_DROP_GROUP");

		CommandRoute getCommandRoute() {
			return m_route;
		}
	}

	/**
	 * Determines whether this {@link Group} is allowed to be removed.
	 * 
	 * @return 'true' if this {@link Group} is allowed to be removed; 'false'
	 *         otherwise.
	 */
	public boolean getCanRemove() {
		// Built-in groups can never be removed. Otherwise removal is refused if any user in this
		// subtree belongs only to groups inside the subtree.
		if (isBuiltin()) {
			return false;
		}

		Hashtable allGroups = new Hashtable();
		Hashtable allUsers = new Hashtable();

		findAllGroupsAndUsers(allGroups, allUsers);

		User[] users = (User[]) allUsers.keySet().toArray(new User[0]);
		for (int i = 0; i < users.length; i++) {
			User user = users[i];

			if (wouldOrphanUser(user, allGroups)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Determines whether this {@link Group} is part of a <b>built-in</b> set.
	 * Such {@link Group}s cannot be removed
	 * 
	 * @return 'true' if this {@link Group} is part of a <b>built-in</b> set;
	 *         'false' otherwise.
	 */
	public boolean isBuiltin() {
		if (!isNew() && !getData().hasAccountInfoLoaded())
			getMyGroupAccountInfo();

		return getData().isBuiltin();
	}

	private void findAllGroupsAndUsers(Hashtable allGroups, Hashtable allUsers) {
		// Hashtable keys use Group.equals and hashCode, so the same group reached twice is stored
		// once.
		if (!allGroups.containsKey(this)) {
			allGroups.put(this, this);
		}

		User[] theseUsers = getUsers();
		for (int i = 0; i < theseUsers.length; i++) {
			User user = theseUsers[i];
			if (!allUsers.containsKey(user)) {
				allUsers.put(user, user);
			}
		}

		Object[] keys = m_subgroups.keys();
		for (int i = 0; i < keys.length; i++) {
			Group subGroup = (Group) m_subgroups.get(keys[i]);
			subGroup.findAllGroupsAndUsers(allGroups, allUsers);
		}
	}

	private void findAllGroups(Hashtable allGroups) {
		if (!allGroups.containsKey(this)) {
			allGroups.put(this, this);
		}

		Object[] keys = m_subgroups.keys();
		for (int i = 0; i < keys.length; i++) {
			Group subGroup = (Group) m_subgroups.get(keys[i]);
			subGroup.findAllGroups(allGroups);
		}
	}

	/**
	 * This returns true when every group of the user is in the set. A user with no groups also
	 * yields true.
	 */
	private boolean wouldOrphanUser(User user, Hashtable allGroups) {
		Group[] userGroups = user.getGroups();

		for (int j = 0; j < userGroups.length; j++) {
			if (!allGroups.containsKey(userGroups[j])) {
				return false;
			}
		}

		return true;
	}

	protected void readGuts(Command incoming) throws IOException {
		getData().read(incoming);
	}

	protected void writeGuts(Command outgoing) throws IOException {
		getData().write(outgoing);
	}

	void addGroupAccount(Group groupAccount) {
		Integer id = new Integer(groupAccount.getID());

		m_subgroups.put(id, groupAccount);
	}

	private void removeGroupAccount(Group groupAccount) {
		removeGroupAccountByID(groupAccount.getID());
	}

	void removeGroupAccountByID(int groupAccountID) {
		m_subgroups.remove(new Integer(groupAccountID));
	}

	void addUserAccount(User userAccount) {
		Integer id = new Integer(userAccount.getID());

		m_users.put(id, userAccount);
		// This may first fetch the member IDs from the server, so the cache also includes the new
		// user.
		getMemberUserIDs().put(id, id);
	}

	void removeUserAccount(User userAccount) {
		removeUserAccountByID(userAccount.getID());
	}

	void removeUserAccountByID(int userAccountID) {
		Integer id = new Integer(userAccountID);

		m_users.remove(id);
		getMemberUserIDs().remove(id);
	}

	/**
	 * The direct members are fetched lazily from the server, without subgroups.
	 */
	private Variant.TSHashMap getMemberUserIDs() {
		if (m_memberUserIDs == null) {
			setUserIDs(fetchMemberUserIDs(false));
		}

		return m_memberUserIDs;
	}

	private void setUserIDs(int[] userIDs) {
		Variant.TSHashMap newMemberUserIDs = new Variant.TSHashMap();

		for (int i = 0; i < userIDs.length; i++) {
			Integer userID = new Integer(userIDs[i]);
			newMemberUserIDs.put(userID, userID);
		}

		m_memberUserIDs = newMemberUserIDs;
	}

	/**
	 * The IDs follow the map's key order.
	 */
	int[] getUserIDs() {
		// Get keys from the map
		Integer keys[] = (Integer[]) getMemberUserIDs().keys(new Integer[0]);

		// Convert to int[]
		//
		int ids[] = new int[keys.length];
		for (int i = 0; i < keys.length; i++)
			ids[i] = keys[i].intValue();

		return ids;
	}

	private int[] getIntArray(Hashtable userIDsTable) {
		int nSize = userIDsTable.size();
		int IDs[] = new int[nSize];
		Object[] keys = userIDsTable.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			// The array is filled from the end, so the IDs come out in reverse key order. The
			// values read are the Integer IDs stored as both key and value.
			--nSize;
			IDs[nSize] = ((Integer) userIDsTable.get(keys[i])).intValue();
		}
		return IDs;
	}

	private void getUserIDsFromAccounts(
			boolean includeUsersOfSubgroups, Hashtable _userIDs) {
		// This always recurses into every subgroup. The flag is only passed down.
		int[] array = getUserIDsFromAccounts(false);
		for (int i = 0; i < array.length; i++) {
			Integer userID = new Integer(array[i]);
			_userIDs.put(userID, userID);
		}

		Group[] subGroups = getSubGroups();
		for (int i = 0; i < subGroups.length; i++) {
			Group subGroup = subGroups[i];
			subGroup.getUserIDsFromAccounts(includeUsersOfSubgroups,
					_userIDs);
		}
	}

	int[] getUserIDsFromAccounts(boolean includeUsersOfSubgroups) {
		if (includeUsersOfSubgroups) {
			Hashtable userIDsTable = new Hashtable();
			getUserIDsFromAccounts(includeUsersOfSubgroups, userIDsTable);
			return getIntArray(userIDsTable);
		}

		User[] users = getUsers();
		int[] array = new int[users.length];
		for (int i = 0; i < users.length; i++) {
			User user = users[i];
			array[i] = user.getID();
		}

		return array;
	}

	private void hashtablePutAll(Hashtable firstTable, Hashtable secondTable) {
		Object[] keys = firstTable.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			Object uid = firstTable.get(keys[i]);
			secondTable.put(uid, uid);
		}
	}

	private void getUserIDsFromFetchedHahstables(boolean includeUsersOfSubGroups,
			Hashtable _userIDs, Hashtable fetchedGroupMemberIDs) {
		Hashtable thisGroupUserIDs = (Hashtable) fetchedGroupMemberIDs
				.get(new Integer(getID()));
		hashtablePutAll(thisGroupUserIDs, _userIDs);

		if (includeUsersOfSubGroups) {
			Group[] subGroups = getSubGroups();

			for (int i = 0; i < subGroups.length; i++) {
				Group subGroup = subGroups[i];
				subGroup.getUserIDsFromFetchedHahstables(
						includeUsersOfSubGroups, _userIDs, fetchedGroupMemberIDs);
			}
		}
	}

	/**
	 * A single all-groups fetch fills the member cache of every group it returns. Later groups in
	 * the loop are then skipped. A group the server did not return keeps a null cache and causes
	 * another full fetch.
	 */
	static void fetchAllMemberUserIDs(ServerAdministration admin) {
		Group[] groups = admin.getGroups();
		for (int i = 0; i < groups.length; i++) {
			Group group = groups[i];

			if (group.m_memberUserIDs == null) {
				CmdGetGroupMemberIDs cmd = new CmdGetGroupMemberIDs(admin
						.getServer());
				cmd.execute();
				int[] groupIDs = cmd.getIDs();
				int[][] memberIDs = cmd.getMemberIDs();

				// set userID cache for all groups
				for (int j = 0; j < groupIDs.length; j++) {
					Group g = admin.findGroup(groupIDs[j]);
					if (g != null) {
						g.setUserIDs(memberIDs[j]);
					}
				}
			}
		}
	}

	int[] fetchMemberUserIDs(boolean includeUsersOfSubGroups) {
		if (includeUsersOfSubGroups) {
			int[][] groupMemberIDs = null;
			int[] groupIDs = null;

			try {
				CmdGetGroupMemberIDs cmd = new CmdGetGroupMemberIDs(
						getServer());
				cmd.execute();

				groupMemberIDs = cmd.getMemberIDs();
				groupIDs = cmd.getIDs();
			} catch (ServerException ex) {
				// When the all-groups request fails with this error, members are fetched with one
				// request per known group instead.
				if (isUserGroupNotFoundException(ex)) {
					// The command for all groups fails as a whole, so fetch
					// the members group by group
					//
					Group[] groups = getServer().getAdministration()
							.getGroups();
					groupMemberIDs = new int[groups.length][];
					groupIDs = new int[groups.length];
					for (int i = 0; i < groups.length; i++) {
						CmdGetGroupMemberIDs cmd = new CmdGetGroupMemberIDs(
								getServer(), groups[i].getID());
						cmd.execute();
						// A request for one group is read as a single record, so index 0 holds its
						// members.
						groupMemberIDs[i] = cmd.getMemberIDs()[0];
						groupIDs[i] = groups[i].getID();
					}
				} else {
					throw ex;
				}
			}

			Hashtable fetchedGroupMemberIDs = new Hashtable();
			for (int i = 0; i < groupMemberIDs.length; i++) {
				Hashtable h = new Hashtable();
				int[] aGroupMemberIDs = groupMemberIDs[i];
				for (int j = 0; j < aGroupMemberIDs.length; j++) {
					Integer uid = new Integer(aGroupMemberIDs[j]);
					h.put(uid, uid);
				}
				fetchedGroupMemberIDs.put(new Integer(groupIDs[i]), h);
			}

			Hashtable allUserIDs = new Hashtable();
			getUserIDsFromFetchedHahstables(includeUsersOfSubGroups, allUserIDs,
					fetchedGroupMemberIDs);
			return getIntArray(allUserIDs);
		} else {
			CmdGetGroupMemberIDs cmd = new CmdGetGroupMemberIDs(getServer(),
					getID());
			cmd.execute();
			return cmd.getMemberIDs()[0];
		}
	}

	private static final class CmdGetGroupMemberIDs extends CmdMacroSecureServerCommand {
		public CmdGetGroupMemberIDs(Server server) {
			super(server, true);
		}

		public CmdGetGroupMemberIDs(Server server, int gid) {
			this(server);
			m_groupID = gid;
		}

		public boolean isRetrySupported() {
			return true;
		}

		public int[] getIDs() {
			return m_IDs;
		}

		public int[][] getMemberIDs() {
			return m_memberIDs;
		}

		private void initializeIDArrays() {
			m_IDs = new int[m_nSize];
			m_parentIDs = new int[m_nSize];
			m_memberIDs = new int[m_nSize][];
		}

		private void popByIndex(Command incoming, int idx) throws IOException {
			m_IDs[idx] = incoming.readInt();
			m_parentIDs[idx] = incoming.readInt();
			m_memberIDs[idx] = incoming.readIntArray();
		}

		public void push(Command outgoing) throws IOException {
			outgoing.writeInt(m_groupID);
		}

		/**
		 * The reply layout depends on the request. For -1 it is a count followed by that many
		 * records; for a single group it is one record with no count.
		 */
		public void pop(Command incoming) throws IOException {
			// -1 requests the members of all groups
			if (m_groupID == -1) {
				m_nSize = incoming.readInt();
				initializeIDArrays();
				for (int i = 0; i < m_nSize; i++) {
					popByIndex(incoming, i);
				}
			} else {
				m_nSize = 1;
				initializeIDArrays();
				popByIndex(incoming, 0);
			}
		}

		/**
		 * -1 is the default, so the one-argument constructor asks for every group.
		 */
		private int m_groupID = -1;
		private int m_nSize = -1;
		private int[] m_IDs;
		private int[] m_parentIDs;
		private int[][] m_memberIDs;

		private final static CommandRoute m_route = new CommandRoute(
				1073741824, 0, 2060,
				"SRVR_CMD_GET_GROUP_MEMBERS");

		CommandRoute getCommandRoute() {
			return m_route;
		}
	}

	/**
	 * Gets the corresponding value of this {@link Group} for the given schema
	 * {@link Property}.
	 * 
	 * @param property
	 *            the property in question
	 * @return the current value of the property in question
	 * @throws NoSuchPropertyException
	 *             if the given property identifier could not be found
	 * @see Property#toValue
	 */
	public Object getValue(Property property) throws NoSuchPropertyException {
		// Object properties hold an Integer ID and object-array properties hold an int[]. Both are
		// turned into objects on this group's server.
		Object ret = getDefaultValue(property);
		if (property instanceof ObjectProperty)
			ret = transformTRV((ObjectProperty) property, getServer(),
					(Integer) ret);
		else if (property instanceof ObjectArrayProperty)
			ret = transform((ObjectArrayProperty) property, getServer(),
					(int[]) ret);
		return ret;
	}

	Object getDefaultValue(Property property) {
		if (property == null) {
			return null;
		}

		int pid = property.getID();

		// The pending copy is read if there is one, and none is created here. Without one, or for
		// a pid the pending copy has no value for, this falls back to the cached object.
		Group_Data groupData = (Group_Data) m_newData;
		if (groupData == null || !groupData.hasValueForPid(pid)) {
			groupData = (Group_Data) getCachedObject();
		}

		if (property.getName().equals(Type.NameProperty.NAME)) {
			return groupData.getName();
		}

		if (property.getName().equals(Type.DescriptionProperty.NAME)) {
			return groupData.getDescription();
		}

		if (property.getName().equals(Type.TypeProperty.NAME)) {
			// The stored int is converted to the GroupType that the property maps it to.
			return property.toValue(new Integer(groupData.getType()));
		}

		return groupData.getByName(property.getName());
	}

	Cacheable getCachedObject() {
		Cacheable coreData = super.getCachedObject();

		// If nothing is cached, an empty data object is created and cached, so this never returns
		// null.
		if (coreData == null) {
			coreData = new Group_Data(getTypeData());
			setCachedObject(coreData);
		}

		return coreData;
	}

	protected void clearNewData() {
		if (m_newData != null) {
			m_newData = null;
		}
	}

	boolean hasValue(String name) {
		return getNewGroupData().hasValueForName(name);
	}

	public Object setValue(Property property, Object value)
			throws NoSuchPropertyException, ClassCastException {
		if (property == null)
			throw new IllegalArgumentException();

		// The pending copy becomes the cached object as well. The property is looked up by name so
		// this group's own property instance is used.
		Group_Data groupData = getNewGroupData();
		setCachedObject(groupData);
		String name = property.getName();
		property = ensureProperty(name);
		// Name and description need a String value and the type needs a GroupType; any other value
		// fails the cast.
		Object cachedValue = property.toValue(value);

		// Redirect to the typed setters of the group data
		//
		if (property.getName().equals(Type.NameProperty.NAME))
			groupData.setName((String) value);

		else if (property.getName().equals(Type.DescriptionProperty.NAME))
			groupData.setDescription((String) value);

		else if (property.getName().equals(Type.TypeProperty.NAME))
			groupData.setType(((GroupType) value).getCode());

		// Stash an instance of the new value in the property cache
		//
		return groupData.putByName(name, cachedValue);
	}

	/**
	 * Groups match when their data is equal and their direct members are the same. Members are
	 * compared by position first, then as sorted ID lists. For example, members [5, 2] and [2, 5]
	 * differ by position, but both sort to [2, 5], so they match.
	 */
	public boolean isEqualTo(Group group) {
		if (this == group) {
			return true;
		}

		if (group == null) {
			return false;
		}

		if (getData().isEqualTo(group.getData())) {
			User[] userA = fetchMembers(false);
			User[] userB = group.fetchMembers(false);

			if (userA.length != userB.length) {
				return false;
			} else {
				boolean differ = false;
				for (int i = 0, l = userA.length; i < l; i++) {
					if (!userA[i].equals(userB[i])) {
						differ = true;
						break;
					}
				}

				if (differ) {
					int[] userAIDs = new int[userA.length];
					for (int i = 0; i < userA.length; i++) {
						userAIDs[i] = userA[i].getID();
					}
					int[] userBIDs = new int[userB.length];
					for (int i = 0; i < userB.length; i++) {
						userBIDs[i] = userB[i].getID();
					}

					QuickSort.sortInts(userAIDs);
					QuickSort.sortInts(userBIDs);

					for (int i = 0, l = userAIDs.length; i < l; i++) {
						if (userAIDs[i] != userBIDs[i]) {
							return false;
						}
					}
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Determines whether this {@link Group} is equivalent to another
	 * {@link Group}. Two {@link Group} objects are considered equal if and only
	 * if they are referencing the same servers and their IDs match.
	 * 
	 * @param group
	 *            The {@link Group} to compare to.
	 * @return 'true' if the groups are the same; 'false' otherwise.
	 * @see Principal#equals(Object)
	 */
	public boolean equals(Object group) {
		if (this == group) {
			return true;
		}

		// ALL_USERS equals nothing but itself, even a group that has the same ID.
		if (this == ALL_USERS || group == ALL_USERS) {
			return false;
		} else {
			boolean retCode = false;

			if (group != null && group instanceof Group) {
				retCode = getID() == ((Group) group).getID()
						&& verifyServer(this, (Group) group);
			}

			return retCode;
		}
	}

	/**
	 * Two groups are on the same server when their repository IDs match. If either group has no
	 * server, the result is false.
	 */
	private boolean verifyServer(Group groupOne, Group groupTwo) {
		Server serverOne = groupOne.getServer();
		Server serverTwo = groupTwo.getServer();
		if (serverOne != null && serverTwo != null) {
			return serverOne.getRepositoryID().equals(serverTwo.getRepositoryID());
		}

		return false;
	}

	private static void writeGroupAccount(Command outgoing, Group groupAccount)
			throws IOException {
		groupAccount.writeGuts(outgoing);
	}

	/**
	 * Computes a hash code for this {@link Group}, which is derived from but
	 * not equivalent to the {@link Group#getID ID} of this {@link Group}.
	 * 
	 * @return a hash code for this {@link Group}.
	 * @see #equals
	 */
	public int hashCode() {
		// ALL_USERS is hashed by its ID alone, without consulting its type.
		if (this == ALL_USERS) {
			// We cannot check m_type here, assume All Users
			// group will have unique hashtable location
			return getID();
		} else {
			if (getType() != null) {
				// Equal groups share an ID. For example, a class ID of 10 and a group ID of 3 give
				// 10 + 3 * 37 = 121.
				return getType().getClassID() + getID() * 37;
			} else {
				return getID();
			}
		}
	}

	static final class Group_Data extends TypedResource_Data {
		private int m_id = -1;
		private int m_rights = 0;
		private String m_name = "";
		private String m_description = "";
		private int m_parentID = -1;
		private boolean m_isBuiltIn = false;
		private boolean m_active = true;
		private boolean m_hasAccountInfo = false;
		private int m_type = Group.GroupType.UNKNOWN.getCode();

		Group_Data(com.cylavan.Type.MetaData typeData) {
			super(typeData);
		}

		/**
		 * This is used for groups that have no type data, such as ALL_USERS. Account info starts
		 * as not loaded.
		 */
		Group_Data(int id, String name, boolean active, com.cylavan.Type.MetaData typeData) {
			this(typeData);
			m_id = id;
			m_name = name;
			m_active = active;
			m_hasAccountInfo = false;
		}

		/**
		 * -1 is the ID of a group that has not been saved yet.
		 */
		boolean isNew() {
			return m_id == -1;
		}

		boolean isDeleted() {
			return !m_active;
		}

		void setDeleted(boolean deleted) {
			m_active = !deleted;
		}

		int getID() {
			return m_id;
		}

		/**
		 * The value is mirrored into the property cache only when type data is present. The other
		 * setters do the same.
		 */
		void setID(int id) {
			m_id = id;

			if (m_typeData != null)
				putByName("ID", Variant.toInteger(m_id));
		}

		String getName() {
			return m_name;
		}

		void setName(String name) {
			m_name = name;

			if (m_typeData != null)
				putByName(Type.NameProperty.NAME, m_name);
		}

		String getDescription() {
			return m_description;
		}

		void setDescription(String description) {
			m_description = description;

			if (m_typeData != null)
				putByName(Type.DescriptionProperty.NAME, m_description);
		}

		/**
		 * Unlike the other setters, this does not fill the property cache; setValue stores that
		 * separately.
		 */
		void setType(int groupTypeValue) {
			m_type = groupTypeValue;
		}

		int getType() {
			return m_type;
		}

		int getParentID() {
			return m_parentID;
		}

		void setParentID(int parentID) {
			m_parentID = parentID;

			if (m_typeData != null)
				putByName(Type.ParentProperty.NAME, Variant
						.toInteger(m_parentID));
		}

		int getPermissionsFlags() {
			return m_rights;
		}

		void setPermissionFlags(int permissionFlags) {
			m_rights = permissionFlags;

			if (m_typeData != null)
				putByName(Type.PrivilegeMaskProperty.NAME, Variant
						.toInteger(m_rights));
		}

		boolean hasPermission(int permissionID) {
			// The all-permissions ID matches only when the whole mask equals it. Any other ID
			// matches if it shares at least one set bit with the mask.
			if (permissionID == Permission.ALL_PERMISSIONS.getID()) {
				return m_rights == permissionID;
			}

			return (m_rights & permissionID) != 0;
		}

		void addPermission(int permissionID) {
			// Bitwise set. For example, a mask of 0b0101 with 0b0010 added becomes 0b0111.
			m_rights |= permissionID;
		}

		void removePermission(int permissionID) {
			// Bitwise clear. For example, a mask of 0b0111 with 0b0100 removed becomes 0b0011.
			m_rights &= ~permissionID;
		}

		boolean isBuiltin() {
			return m_isBuiltIn;
		}

		/**
		 * This is a shallow clone. It returns null if cloning fails.
		 */
		Object copy() {
			Group_Data retObj = null;

			try {
				retObj = (Group_Data) super.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}

			return retObj;
		}

		/**
		 * The field order must match write() and the server's layout. The type int is read only
		 * from servers that pass the revision check.
		 */
		void read(Command incoming) throws IOException {
			m_id = incoming.readInt();
			m_parentID = incoming.readInt();
			m_rights = incoming.readInt();
			m_name = incoming.readString();
			m_description = incoming.readString();
			m_isBuiltIn = incoming.readBoolean();
			if (isServerSupportingGroupTypeEnums(incoming.getServer())) {
				m_type = incoming.readInt();
			}
		}

		/**
		 * This mirrors read() but sends no built-in flag. The type int is written only to servers
		 * that pass the revision check.
		 */
		void write(Command outgoing) throws IOException {
			outgoing.writeInt(m_id);
			outgoing.writeInt(m_parentID);
			outgoing.writeInt(m_rights);
			outgoing.writeString(m_name);
			outgoing.writeString(m_description);
			if (isServerSupportingGroupTypeEnums(outgoing.getServer())) {
				outgoing.writeInt(m_type);
			}
		}

		/**
		 * This decides for both read() and write() whether the group type int is on the wire.
		 */
		boolean isServerSupportingGroupTypeEnums(Server server) {
			return SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(), server
					.getCommandAPIRevisionLevel(),
					(short) 100,
					"1.93");
		}

		boolean isEqualTo(Cacheable obj) {
			if (this == obj) {
				return true;
			}

			if (obj != null && obj instanceof Group_Data) {
				Group_Data ugData = (Group_Data) obj;

				return getID() == ugData.getID()
						&& getName().equals(ugData.getName())
						&& isDeleted() == ugData.isDeleted()
						&& getDescription().equals(ugData.getDescription())
						&& getType() == ugData.getType()
						&& getParentID() == ugData.getParentID()
						&& getPermissionsFlags() == ugData
								.getPermissionsFlags();
			}

			return false;
		}

		boolean hasAccountInfoLoaded() {
			return m_hasAccountInfo;
		}

		void setAccountInfoLoaded(boolean accountInfoLoaded) {
			m_hasAccountInfo = accountInfoLoaded;
		}
	}
}
