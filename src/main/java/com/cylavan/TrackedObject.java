package com.cylavan;

import com.cylavan.util.DateTime;

public abstract class TrackedObject extends LiveObject
{
/*** S T A T I C    M E M B E R S ***/
	public static class WebCacheTrackedObject extends WebCacheLiveObject
	{
		WebCacheTrackedObject(ArtifactCacheManager.Context context_, TrackedObject fi)
		{
			super(context_, fi);
		}


		/*** P U B L I C    M E T H O D S ***/

		public DateTime getModifiedTime()
		{
			// Delegates to the wrapped tracked object on every call.
			return ((TrackedObject) m_liveObject).getModifiedTime();
		}


		/*****************************************************************************/

		public User.WebCacheUser getModifiedBy()
		{
			// The wrapped user is returned as a proxy for this cache context; null stays null.
			User user = ((TrackedObject) m_liveObject).getModifiedBy();
			if(user == null)
				return null;
			else
				return (User.WebCacheUser) user.getProxy(m_context);
		}
	}

	public static abstract class Type extends LiveObject.Type
	{
		protected Type(Server server_, com.cylavan.Type.MetaData metaData)
		{
			super(server_, metaData);
		}


		// Property specializations for the Type TrackedObject.

		public static final class EndModifiedTimeProperty extends DateTimeProperty
		{
			EndModifiedTimeProperty(TrackedObject.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}

			public static final String NAME = "EndModifiedTime";

		}

		public static final class ModifiedTimeProperty extends DateTimeProperty
		{
			ModifiedTimeProperty(TrackedObject.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}

			public static final String NAME = "ModifiedTime";

		}

		public static final class TransactionIDProperty extends IntegerProperty
		{
			TransactionIDProperty(TrackedObject.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}

			public static final String NAME = "TransactionID";

		}
		public static final class ModifiedByProperty extends ObjectProperty
		{
			ModifiedByProperty(TrackedObject.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}

			/**
			 * The property is looked up by this name, which differs from the class name.
			 */
			public static final String NAME = "ModifiedUserID";

		}

		public static final class ParentFolderNameProperty extends TextProperty
		{
			ParentFolderNameProperty(TrackedObject.Type type, int pid, String folderStringKey)
			{
				super(type, pid, 0, "Folder", NameUtils.getTranslations(folderStringKey), 8, -1,
				  new Variant(""));

				// The value is client-calculated through the named method rather than read from
				// the server.
				setMethod(CLIENTPROP_PARENT_FOLDER_NAME_method);
			}

			protected Object calculate(TypedResource fi)
			{
				// Only Items have a parent folder name; other resources get the property's default
				// value.
				return (fi instanceof Item) ? ((Item) fi).getParentFolderName() : getDefaultValue();
			}

			public static final String NAME = "Folder";

			static final String CLIENTPROP_PARENT_FOLDER_NAME_method = "getParentFolderName";
		}
		public static final class FolderPathProperty extends TextProperty
		{
			protected FolderPathProperty(TrackedObject.Type type)
			{
				// Builds a client-calculated property with the fixed ID also held in ID. The
				// second constructor takes its ID from server metadata instead.
				super(type, 3207168, 0, "Folder Path",
				  NameUtils.getTranslations("GENERIC_FOLDER_PATH"), 8, -1, new Variant(""));

				setMethod(CLIENTPROP_FOLDER_PATH_method);
			}

			FolderPathProperty(TrackedObject.Type type, Property.MetaData metaData)
			{
				super(type, metaData);
			}

			public static final String NAME = "Folder Path";

			static final String CLIENTPROP_FOLDER_PATH_method = "getParentFolderQualifiedName";
			private static final int ID = 3207168;

		}
		

		public static final String NAME = "TrackedObject";
	}


/*** C O N S T R U C T O R S ***/

	protected TrackedObject(com.cylavan.Type type)
	{
		super(type);
	}

	protected TrackedObject(com.cylavan.Type type, TypedResource.TypedResource_Data data)
	{
		super(type, data);
	}

/*** P U B L I C    M E T H O D S ***/

	/**
	* Get the modification time as a DateTime value.
	* <P>
	* The value is read from the Property identified by "ModifiedTime".
	* @return The DateTime value representing the modification time.
	*/
	public DateTime getModifiedTime()
	{
		// The property is found by name on each call, so the Type must define "ModifiedTime".
		return getDateTimeValue(getType().getProperties().find(Type.ModifiedTimeProperty.NAME));
	}

	/**
	* Get the last user to modify this tracked object
	* <P>
	* The value is read from the Property identified by "ModifiedUserID".
	* @return The User who last modified this object.
	*/
	public User getModifiedBy()
	{
		// The property is found by name on each call, so the Type must define "ModifiedUserID".
		return (User) getValue(getType().getProperties().find(Type.ModifiedByProperty.NAME));
	}


	private static final String EMPTY_STRING = "";

}
