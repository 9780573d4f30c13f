package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DotNotation;

/**
 * <p>
 * A repository object that carries revision information: a revision number,
 * a comment and, for instances taken from version history, a DotNotation value.
 * </p>
 *
 * @see com.cylavan.View
 */

public class VersionedObject extends TrackedObject
{

	/**
	 * TrackedObject Type sub-class holding the descriptor
	 * meta-data of versioned objects.
	 */
	public static class Type extends TrackedObject.Type
	{
		/**
		 * The "Versioned Object" canonical type name
		 */
		public static final String NAME = "VersionedObject";

		// ====================================================
		// Concrete Type descriptor meta-data property classes
		// ====================================================

		public static final class RevisionFlagsProperty extends IntegerProperty
		{
			public static final String NAME = "RevisionFlags";
			RevisionFlagsProperty(VersionedObject.Type type, Property.MetaData md){super(type, md);}
		}

		public static final class RevisionNumberProperty extends IntegerProperty
		{
			public static final String NAME = "RevisionNumber";
			RevisionNumberProperty(VersionedObject.Type type, Property.MetaData md){super(type, md);}
		}

		public static final class CommentIDProperty extends IntegerProperty
		{
			public static final String NAME = "CommentID";
			CommentIDProperty(VersionedObject.Type type, Property.MetaData md){super(type, md);}
		}

		public static final class ShortCommentProperty extends TextProperty
		{
			public static final String NAME = "ShortComment";
			ShortCommentProperty(VersionedObject.Type type, Property.MetaData md){super(type, md);}
		}

		// ==================================================
		// Type descriptor construction
		// ==================================================

		/**
		 * Construct a new VersionedObject Type meta-data instance
		 * @param server the server
		 * @param md the meta data
		 */
		protected Type(Server server, com.cylavan.Type.MetaData md){super(server, md);}
	}

	// =====================================================================
	// Variable members
	// =====================================================================

	protected boolean m_bIsFromHistory = false;											// Indicate that this instance of VersionedObject was extracted from version history

	// =====================================================================
	// Construction
	// =====================================================================

	/**
	 * Constructs a VersionedObject of the given type.
	 * @param type the type
	 */
	protected VersionedObject(com.cylavan.Type type){
		super(type);
	}

	/**
	 * <b>Note:</b> This protected method is for internal use only. <u>Do Not</u> use it.
	 * @param type the type
	 * @param data the underlying TypedResource_Data instance that backs this VersionedObject.
	 */
	protected VersionedObject(com.cylavan.Type type, TypedResource.TypedResource_Data data){
		super(type, data);
	}

	// =====================================================================
	// Public interface
	// =====================================================================

	public int getRevisionNumber(){
		return getIntegerValue(getType().getProperties().find(Type.RevisionNumberProperty.NAME));
	}

	/**
	 * Gets the comment associated with this VersionedObject
	 *
	 * @return the comment associated with this VersionedObject
	 */
	public String getComment(){
		return getStringValue(getType().getProperties().find("Comment"));
	}

	/**
	 * sets the comment associated with this VersionedObject
	 *
	 * @param comment the comment associated with this VersionedObject
	 */
	public void setComment(String comment){
		setStringValue(getType().getProperties().find("Comment"), comment);
	}

	/**
	 * Gets the view version associated with this VersionedObject
	 *
	 * @return the view version associated with this VersionedObject
	 */
	public int getViewVersion(){
		if (getType().isBranchable()){
			Assert.internalError("VersionedObject.getViewVersion() on branchable object.");
			return -1;
		}
		int iRet = 0;
		if (getType().getProperties().find(Type.RevisionNumberProperty.NAME) != null) {
			iRet = getRevisionNumber();
			iRet++;	// view versions are offset by one
		}
		return iRet;
	}

	/**
	 * Gets the root objectID associated with this VersionedObject
	 *
	 * @return the root objectID associated with this VersionedObject
	 */
	public int getRootObjectID(){
		return getObjectID();
	}

	/**
	 * Gets the DotNotation value of this versioned object.
	 *
	 * @return the DotNotation value of this versioned object, or null if it has none
	 *
	 * @see com.cylavan.VersionedObject#isFromHistory
	 */
	public DotNotation getDotNotation(){
		String sDotNotation = getStringValue(getType().getProperties().find("DotNotation"));
		if (sDotNotation == null)
			return null;
		else
			return new DotNotation(sDotNotation);
	}

	/**
	 * Indicates whether this VersionedObject instance was taken from
	 * the revision history of its object.
	 *
	 * @return true whenever this instance of this VersionedObject comes from a historical revision
	 */
	public boolean isFromHistory() {
		return m_bIsFromHistory;
	}

	/**
	 * Marks whether this instance was taken from revision history.
	 *
	 * @param val true if this instance comes from revision history
	 */
	void setFromHistory(boolean val) {
		m_bIsFromHistory = val;
	}

	/**
	 * Gets the view version of the given DotNotation value,
	 * i.e. its history length.
	 *
	 * @return the view version associated with this DotNotation value
	 */
	public static int getViewVersion(DotNotation DN) {
		return DN.getHistoryLength();
	}

	/**
	 * Gets the branch revision of the given DotNotation value.
	 *
	 * @return the branch revision of this DotNotation value
	 */
	public static int getBranchRevision(DotNotation DN) {
		return	DN.getBranchRevision();
	}

	// =====================================================================
	// WebCache support
	// =====================================================================

	/**
	 * <b>Note:</b> This internal class exists in support of
	 * the Web Cache functionality and is not for public use.
	 */
	public static class WebCacheVersionedObject extends TrackedObject.WebCacheTrackedObject
	{
		WebCacheVersionedObject(ArtifactCacheManager.Context cacheContext, VersionedObject to) {
			super(cacheContext, to);
		}

		public int getRevisionNumber() {return ((VersionedObject)m_liveObject).getRevisionNumber();}
		public String getComment() {return ((VersionedObject)m_liveObject).getComment();}
		public DotNotation getDotNotation() {return ((VersionedObject)m_liveObject).getDotNotation();}
		public int getRootObjectID() {return ((VersionedObject)m_liveObject).getRootObjectID();}
		public boolean isFromHistory() {return ((VersionedObject)m_liveObject).isFromHistory();}
		public int getViewVersion() {return ((VersionedObject)m_liveObject).getViewVersion();}
	}
}
