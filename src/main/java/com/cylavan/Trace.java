package com.cylavan;

import com.cylavan.util.Assert;

public class Trace extends ViewMember {

	LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
		return new WebCacheTrace(context, this);
	}

	/**
	 * A web-cache wrapper around a live Trace. Reads and most edits pass through to the live
	 * object, and the link getters filter out links the current user cannot see.
	 */
	public static class WebCacheTrace extends WebCacheViewMember {

		WebCacheTrace(ArtifactCacheManager.Context context, Trace liveObj) {
			super(context, liveObj);
		}

		public static WebCacheTrace create(ArtifactCacheManager.Context context, View.WebCacheView parent) {
			if (context == null || parent == null) {
				Assert.nullArgument("context == null || parent == null");
			}

			// The live trace is built in the parent's view. It starts writable, so no makeWritable
			// call is needed before the first edit.
			final WebCacheTrace wch = new WebCacheTrace(context, new Trace((View) parent.m_liveObject));
			wch.m_isWritable = true;
			return wch;
		}

		/**
		 * Access the source of this relationship.
		 * 
		 * @return the source object of this relationship; may be <i>null</i>
		 */
		public WebCacheViewMember getSource() {
			// An adapter-backed trace resolves its source straight from the adapter's view ID,
			// type name and member ID. Any other trace goes through the artifact cache's trace
			// lookup.
			if (m_liveObject instanceof LinkToTraceAdapter) {
				final LinkToTraceAdapter liveObj = (LinkToTraceAdapter) m_liveObject;
				return m_context.getArtifactCache().findViewMember(m_context.getUser(), liveObj.getSource().getViewID(), liveObj.getSource().getType().getName(), liveObj.getSource().getVMID());
			}
			return findViewMember(true);
		}

		/**
		 * Access the source of this relationship, as a link value.
		 * 
		 * @return the link to the source of this relationship; may be <i>null</i>
		 */
		public LinkValue.WebCacheLinkValue getSourceLink() {
			final LinkValue ret = ((Trace) m_liveObject).getSource();
			if (ret == null) {
				return null;
			}
			// A link the current user may not see is reported as absent, just as if no source were
			// set.
			if (!isVisible(m_context, ret)) {
				return null;
			}
			return new LinkValue.WebCacheLinkValue(m_context, ret);
		}

		/**
		 * Set the object that is the source of this relationship.
		 * 
		 * @param source
		 *            the object that is the source of this relationship; may not be <i>null</i>
		 */
		public void setSource(ViewMember.WebCacheViewMember source) {
			if (source == null) {
				Assert.nullArgument("source == null");
			}
			makeWritable();
			((Trace) m_liveObject).setSource((ViewMember) source.m_liveObject);
		}

		/**
		 * Set the link that points to the source of this relationship.
		 * 
		 * @param source
		 *            the link that points to the source of this relationship; may not be <i>null</i>
		 */
		public void setSource(LinkValue.WebCacheLinkValue source) {
			if (source == null) {
				Assert.nullArgument("source == null");
			}
			makeWritable();
			((Trace) m_liveObject).setSource(source.m_link);
		}

		/**
		 * Access the target of this relationship.
		 * 
		 * @return the target object of this relationship; may be <i>null</i>
		 */
		public WebCacheViewMember getTarget() {
			// This mirrors getSource: an adapter resolves its target directly, and any other trace
			// uses the cache lookup with source=false.
			if (m_liveObject instanceof LinkToTraceAdapter) {
				final LinkToTraceAdapter liveObj = (LinkToTraceAdapter) m_liveObject;
				return m_context.getArtifactCache().findViewMember(m_context.getUser(), liveObj.getTarget().getViewID(), liveObj.getTarget().getType().getName(), liveObj.getTarget().getVMID());
			}
			return findViewMember(false);
		}

		/**
		 * Access the target of this relationship, as a link value.
		 * 
		 * @return the link to the target of this relationship; may be <i>null</i>
		 */
		public LinkValue.WebCacheLinkValue getTargetLink() {
			final LinkValue ret = ((Trace) m_liveObject).getTarget();
			if (ret == null) {
				return null;
			}
			if (!isVisible(m_context, ret)) {
				return null;
			}
			return new LinkValue.WebCacheLinkValue(m_context, ret);
		}

		/**
		 * Decides whether a link should be shown to the context's user. It returns false only when
		 * canSeeLinks denies a member that was found in the cache.
		 */
		private boolean isVisible(ArtifactCacheManager.Context context, LinkValue linkValue) {
			// Each early return treats the link as visible. Only a link that resolves to a
			// project, a view, a cached type and a member found in the cache goes through the
			// canSeeLinks check.
			if (!context.getServerEx().getSupportedFeatures().supportsReleaseThirteenZeroFeatures()) {
				return true;
			}
			if (!linkValue.isInternalLink()) {
				return true;
			}
			final Project project = context.getServerEx().findProject(linkValue.getProjectID());
			if (project == null) {
				return true;
			}
			final View view = project.findView(linkValue.getViewID());
			if (view == null) {
				return true;
			}

			final View.WebCacheView webCacheView = (View.WebCacheView) view.getProxy(context);
			final ViewMember.Type.WebCacheViewMemberType type = (ViewMember.Type.WebCacheViewMemberType) context.getServer().findType(linkValue.getClassID());
			final ArtifactCache ac = context.getArtifactCache();
			// When the member type is not cached for that view, the link counts as visible and no
			// member lookup is tried.
			if (!ac.isCached(webCacheView, type)) {
				return true;
			}

			final User.WebCacheUser user = context.getUser();

			final WebCacheViewMember vm = ac.findViewMember(user, linkValue.getViewID(), linkValue.getType().getName(), linkValue.getVMID());
			if (vm == null) {
				return true;
			}

			return ac.canSeeLinks((User) user.m_liveObject, (ViewMember) vm.m_liveObject);
		}

		/**
		 * Set the object that is the target of this relationship.
		 * 
		 * @param target
		 *            the object that is the target of this relationship; may not be <i>null</i>
		 */
		public void setTarget(ViewMember.WebCacheViewMember target) {
			if (target == null) {
				Assert.nullArgument("target == null");
			}
			makeWritable();
			((Trace) m_liveObject).setTarget((ViewMember) target.m_liveObject);
		}

		/**
		 * Set the link that points to the target of this relationship.
		 * 
		 * @param target
		 *            the link that points to the target of this relationship; may not be <i>null</i>
		 */
		public void setTarget(LinkValue.WebCacheLinkValue target) {
			if (target == null) {
				Assert.nullArgument("target == null");
			}
			makeWritable();
			((Trace) m_liveObject).setTarget(target.m_link);
		}

		WebCacheViewMember createInstance(ArtifactCacheManager.Context context, ViewMember liveObj) {
			return new WebCacheTrace(context, (Trace) liveObj);
		}

		/**
		 * Get the description for this trace.
		 * 
		 * @return the description
		 */
		public String getDescription() {
			return ((Trace) m_liveObject).getDescription();
		}

		/**
		 * Set the description for this trace.
		 * 
		 * @param description
		 *            the description to set
		 */
		public void setDescription(String description) {
			// The live object is made writable before it changes. The setSource and setTarget
			// overloads in this class also call makeWritable.
			makeWritable();
			((Trace) m_liveObject).setDescription(description);
		}

		/**
		 * Get the value indicating whether this trace is suspect.
		 * 
		 * @return true if this trace is suspect, false otherwise
		 */
		public boolean isSuspect() {
			return ((Trace) m_liveObject).isSuspect();
		}

		/**
		 * Set the value indicating whether this trace is suspect.
		 * 
		 * @param suspect
		 *            the value indicating the suspect status to set
		 */
		public void setSuspect(boolean suspect) {
			makeWritable();
			((Trace) m_liveObject).setSuspect(suspect);
		}

		/**
		 * Get the type of this trace.
		 * 
		 * @return the TraceType value that represents the trace type
		 */
		public TraceType getTraceType() {
			return ((Trace) m_liveObject).getTraceType();
		}

		/**
		 * Set the trace type.
		 * 
		 * @param traceType
		 *            the type to set
		 */
		public void setTraceType(TraceType traceType) {
			makeWritable();
			((Trace) m_liveObject).setTraceType(traceType);
		}

		/**
		 * Get the status of this trace.
		 * 
		 * @return the Status value that represents the trace status
		 */
		public Status getStatus() {
			return ((Trace) m_liveObject).getStatus();
		}

		/**
		 * Set the trace status.
		 * 
		 * @param status
		 *            the status to set
		 */
		public void setStatus(Status status) {
			makeWritable();
			((Trace) m_liveObject).setStatus(status);
		}

		/**
		 * Change the source to a floating link.
		 */
		public void unpinSource() {
			makeWritable();
			((Trace) m_liveObject).unpinSource();
		}

		/**
		 * Pin the source link.
		 */
		public void pinSource() {
			makeWritable();
			((Trace) m_liveObject).pinSource();
		}

		/**
		 * Change the target to a floating link.
		 */
		public void unpinTarget() {
			makeWritable();
			((Trace) m_liveObject).unpinTarget();
		}

		/**
		 * Pin the target link.
		 */
		public void pinTarget() {
			makeWritable();
			((Trace) m_liveObject).pinTarget();
		}

		/**
		 * source=true resolves the source end and false the target end. Null is returned when the
		 * cache finds no member.
		 */
		private WebCacheViewMember findViewMember(boolean source) {
			final ViewMember vm = m_context.getArtifactCache().findViewMember(m_context.getUserEx(), (Trace) m_liveObject, source);
			if (vm == null) {
				return null;
			}
			return (WebCacheViewMember) vm.getProxy(m_context);
		}
	}

	/**
	 * The type of a trace.
	 */
	public static final class TraceType extends EnumeratedValue {
		private TraceType(int code) {
			m_id = code;
		}

		public int getID() {
			return m_id;
		}

		/**
		 * @see EnumeratedValue#getCode()
		 */
		public int getCode() {
			return getID();
		}

		public static final TraceType UNDEFINED = new TraceType(0);
		public static final TraceType REQUIREMENT_DEPENDENCY = new TraceType(1);
		public static final TraceType TASK_DEPENDENCY = new TraceType(2);
		public static final TraceType WORK_ITEM = new TraceType(3);
		public static final TraceType RESOLUTION_POINT = new TraceType(4);
		public static final TraceType VALIDATION_TEST = new TraceType(5);
		public static final TraceType MANUAL = new TraceType(6);
		public static final TraceType PROCESS_ITEM = new TraceType(7);
		public static final TraceType COPY = new TraceType(8);
		public static final TraceType BREAKDOWN = new TraceType(9);
		public static final TraceType EXECUTION = new TraceType(10);
		public static final TraceType DEFECT_STREAM = new TraceType(11);
		public static final TraceType REQUIREMENT_STREAM = new TraceType(12);
		public static final TraceType BACKLOG_STREAM = new TraceType(13);
		public static final TraceType CARRY_OVER = new TraceType(14);

		/**
		 * Entries are not in code order: CARRY_OVER (14) sits before DEFECT_STREAM (11). Lookups
		 * match on getID, never on array index, so the position has no effect on fromID or
		 * fromValue.
		 */
		public static final TraceType[] ALL = { UNDEFINED, REQUIREMENT_DEPENDENCY, TASK_DEPENDENCY, WORK_ITEM, RESOLUTION_POINT, VALIDATION_TEST, MANUAL, PROCESS_ITEM, COPY, BREAKDOWN,
				EXECUTION, CARRY_OVER, DEFECT_STREAM, REQUIREMENT_STREAM, BACKLOG_STREAM };

		/**
		 * Converts the value to the TraceType format.
		 * 
		 * @return the converted value
		 */
		public static TraceType fromValue(EnumeratedValue value) {
			TraceType ret;
			if (value != null && value.getParentProperty() instanceof Trace.Type.TraceTypeProperty) {
				for (int i = 0; i < ALL.length; i++) {
					// On a match, the value's data is copied into the shared constant and that
					// constant is returned, so callers get the same instance the ALL table holds.
					// The match needs both the same code and the same server.
					if (ALL[i].getID() == value.getCode() && EnumeratedValue.sameServer(ALL[i], value)) {
						value.copyInto(ALL[i]);
						ret = ALL[i];
						return ret;
					}
				}
			}

			// This point is reached only when no constant matched. A code the table lacks still
			// yields a new, non-constant instance. Null comes back only for a null value or one
			// whose parent property is not a TraceTypeProperty.
			if (value != null && value.getParentProperty() instanceof Trace.Type.TraceTypeProperty) {
				ret = new TraceType(value.getCode());
				value.copyInto(ret);
			} else {
				ret = null;
			}
			return ret;
		}

		/**
		 * Converts the value to the TraceType format.If the id provided is not supported, this will return null.
		 * 
		 * @return the converted value
		 */
		public static TraceType fromID(int id) {
			for (int i = 0; i < ALL.length; i++) {
				if (ALL[i].getID() == id) {
					return ALL[i];
				}
			}
			return null;
		}

		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			// Equality and hashCode use only the code, so two instances from different servers
			// with the same code compare equal.
			if (o instanceof TraceType) {
				return m_id == ((TraceType) o).m_id;
			}

			return false;
		}

		public int hashCode() {
			return m_id;
		}

		private static final long serialVersionUID = -1267503531680070561L;

		private final int m_id;
	}

	/**
	 * The status of a trace.
	 */
	public static final class Status extends EnumeratedValue {
		private Status(int code) {
			m_id = code;
		}

		public int getID() {
			return m_id;
		}

		/**
		 * @see EnumeratedValue#getCode()
		 */
		public int getCode() {
			return getID();
		}

		public static final Status UNDEFINED = new Status(0);

		/**
		 * UNDEFINED is the only constant. fromID returns null for every code but 0, and fromValue
		 * builds a new instance for any other code.
		 */
		public static final Status[] ALL = { UNDEFINED };

		/**
		 * Converts the value to the Status format.
		 * 
		 * @return the converted value
		 */
		public static Status fromValue(EnumeratedValue value) {
			Status ret;
			if (value != null && value.getParentProperty() instanceof Trace.Type.StatusProperty) {
				for (int i = 0; i < ALL.length; i++) {
					// As in TraceType.fromValue, the matching shared constant receives the value's
					// data and is returned.
					if (ALL[i].getID() == value.getCode() && EnumeratedValue.sameServer(ALL[i], value)) {
						value.copyInto(ALL[i]);
						ret = ALL[i];
						return ret;
					}
				}
			}

			if (value != null && value.getParentProperty() instanceof Trace.Type.StatusProperty) {
				ret = new Status(value.getCode());
				value.copyInto(ret);
			} else {
				ret = null;
			}
			return ret;
		}

		/**
		 * Converts the value to the Status format.If the id provided is not supported, this will return null.
		 * 
		 * @return the converted value
		 */
		public static Status fromID(int id) {
			for (int i = 0; i < ALL.length; i++) {
				if (ALL[i].getID() == id) {
					return ALL[i];
				}
			}
			return null;
		}

		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o instanceof Status) {
				return m_id == ((Status) o).m_id;
			}

			return false;
		}

		public int hashCode() {
			return m_id;
		}

		private static final long serialVersionUID = 2806706245863441325L;

		private final int m_id;
	}

	/**
	 * Trace type.
	 * 
	 */
	public static final class Type extends ViewMember.Type {

		protected Type(Server server, MetaData metaData) {
			super(server, metaData);
		}

		/**
		 * Internal property names map to their typed property classes. Any name not listed falls
		 * through to the ViewMember.Type mapping.
		 */
		protected Property getProperty(Property.MetaData pmd) {
			final String propName = pmd.getInternalName();
			if (propName.equals("Comment")) return new CommentProperty(this, pmd);
			if (propName.equals("CommentID")) return new CommentIDProperty(this, pmd);
			if (propName.equals("CreatedTime")) return new CreatedTimeProperty(this, pmd);
			if (propName.equals("CreatedUserID")) return new CreatedByProperty(this, pmd);
			if (propName.equals("DeletedTime")) return new DeletedTimeProperty(this, pmd);
			if (propName.equals("DeletedUserID")) return new DeletedByProperty(this, pmd);
			if (propName.equals("Description")) return new DescriptionProperty(this, pmd);
			if (propName.equals("EndModifiedTime")) return new EndModifiedTimeProperty(this, pmd);
			if (propName.equals("ID")) return new IDProperty(this, pmd);
			if (propName.equals("ModifiedTime")) return new ModifiedTimeProperty(this, pmd);
			if (propName.equals("ModifiedUserID")) return new ModifiedByProperty(this, pmd);
			if (propName.equals("Name")) return new NameProperty(this, pmd);
			if (propName.equals("RevisionFlags")) return new RevisionFlagsProperty(this, pmd);
			if (propName.equals("RevisionNumber")) return new RevisionNumberProperty(this, pmd);
			if (propName.equals("ShortComment")) return new ShortCommentProperty(this, pmd);
			if (propName.equals("ExclusiveLocker")) return new ExclusiveLockerProperty(this, pmd);
			if (propName.equals("NonExclusiveLockers")) return new NonExclusiveLockersProperty(this, pmd);
			if (propName.equals("ConfigurationTime")) return new ConfigurationTimeProperty(this, pmd);
			if (propName.equals("ReadOnly")) return new IsReadOnlyProperty(this, pmd);
			if (propName.equals("ShareState")) return new ShareStateProperty(this, pmd);
			if (propName.equals("RootObjectID")) return new RootObjectIDProperty(this, pmd);
			if (propName.equals("ParentObjectID")) return new ParentObjectIDProperty(this, pmd);
			if (propName.equals("ParentRevision")) return new ParentBranchRevisionProperty(this, pmd);
			if (propName.equals("PathRevision")) return new ParentBranchLengthProperty(this, pmd);
			if (propName.equals("ViewID")) return new ViewProperty(this, pmd);
			if (propName.equals("DotNotation")) return new DotNotationProperty(this, pmd);

			if (propName.equals(TraceTypeProperty.NAME)) return new TraceTypeProperty(this, pmd);
			if (propName.equals("AttachmentCount")) return new AttachmentCountProperty(this, pmd);
			if (propName.equals("AttachmentIDs")) return new AttachmentIDsProperty(this, pmd);
			if (propName.equals("AttachmentNames")) return new AttachmentNamesProperty(this, pmd);
			if (propName.equals("Source")) return new SourceProperty(this, pmd);
			if (propName.equals("Target")) return new TargetProperty(this, pmd);
			if (propName.equals("BranchOnChange")) return new IsBranchOnChangeProperty(this, pmd);
			if (propName.equals("BranchState")) return new BranchStateProperty(this, pmd);
			if (propName.equals("ItemDeletedTime")) return new ItemDeletedTimeProperty(this, pmd);
			if (propName.equals("ItemDeletedUserID")) return new ItemDeletedByProperty(this, pmd);
			if (propName.equals("ReadStatusUserList")) return new UnreadByUsersProperty(this, pmd);
			if (propName.equals("FlagUserList")) return new FlaggedByUsersProperty(this, pmd);
			if (propName.equals(StatusProperty.NAME)) return new StatusProperty(this, pmd);
			if (propName.equals(IsSuspectProperty.NAME)) return new IsSuspectProperty(this, pmd);

			return super.getProperty(pmd);
		}

		protected com.cylavan.PropertyCollection newPropertyCollection(Property[] properties) {
			return new PropertyCollection(this, properties);
		}

		public final static class PropertyCollection extends ViewMember.Type.PropertyCollection {

			/**
			 * Each field is looked up by its internal name and cast to its typed class. The cast
			 * fails if getProperty made a different class for that name. ReadStatus and Bookmark
			 * are not mapped in this type's getProperty.
			 */
			protected PropertyCollection(Type type, Property[] properties) {
				super(type, properties);
				CREATED_TIME = (CreatedTimeProperty) find("CreatedTime");
				CREATED_BY = (CreatedByProperty) find("CreatedUserID");
				DELETED_TIME = (DeletedTimeProperty) find("DeletedTime");
				DELETED_BY = (DeletedByProperty) find("DeletedUserID");
				MODIFIED_TIME = (ModifiedTimeProperty) find("ModifiedTime");
				MODIFIED_BY = (ModifiedByProperty) find("ModifiedUserID");
				END_MODIFIED_TIME = (EndModifiedTimeProperty) find("EndModifiedTime");
				REVISION_NUMBER = (RevisionNumberProperty) find("RevisionNumber");
				REVISION_FLAGS = (RevisionFlagsProperty) find("RevisionFlags");
				SHORT_COMMENT = (ShortCommentProperty) find("ShortComment");
				ROOT_OBJECT_ID = (RootObjectIDProperty) find("RootObjectID");
				PARENT_OBJECT_ID = (ParentObjectIDProperty) find("ParentObjectID");
				PARENT_BRANCH_REVISION = (ParentBranchRevisionProperty) find("ParentRevision");
				PARENT_BRANCH_LENGTH_REVISION = (ParentBranchLengthProperty) find("PathRevision");
				VIEW = (ViewProperty) find("ViewID");
				DOT_NOTATION = (DotNotationProperty) find("DotNotation");
				COMMENT_ID = (CommentIDProperty) find("CommentID");
				DESCRIPTION = (DescriptionProperty) find("Description");
				TRACE_TYPE = (TraceTypeProperty) find(TraceTypeProperty.NAME);
				ATTACHMENT_COUNT = (AttachmentCountProperty) find("AttachmentCount");
				ATTACHMENT_IDS = (AttachmentIDsProperty) find("AttachmentIDs");
				SOURCE = (SourceProperty) find("Source");
				TARGET = (TargetProperty) find("Target");
				COMMENT = (com.cylavan.ViewMember.Type.CommentProperty) find("Comment");

				CONFIGURATION_TIME = (ConfigurationTimeProperty) find("ConfigurationTime");
				IS_READ_ONLY = (IsReadOnlyProperty) find("ReadOnly");
				EXCLUSIVE_LOCKER = (ExclusiveLockerProperty) find("ExclusiveLocker");
				NON_EXCLUSIVE_LOCKERS = (NonExclusiveLockersProperty) find("NonExclusiveLockers");
				IS_BRANCH_ON_CHANGE = (IsBranchOnChangeProperty) find("BranchOnChange");
				BRANCH_STATE = (BranchStateProperty) find("BranchState");
				SHARE_STATE = (ShareStateProperty) find("ShareState");
				ITEM_DELETED_TIME = (ItemDeletedTimeProperty) find("ItemDeletedTime");
				ITEM_DELETED_BY = (ItemDeletedByProperty) find("ItemDeletedUserID");
				UNREAD_BY_USERS = (UnreadByUsersProperty) find("ReadStatusUserList");
				FLAGGED_BY_USERS = (FlaggedByUsersProperty) find("FlagUserList");
				ATTACHMENT_NAMES = (AttachmentNamesProperty) find("AttachmentNames");
				STATUS = (StatusProperty) find(StatusProperty.NAME);
				IS_UNREAD = (IsUnreadProperty) find("ReadStatus");
				IS_BOOKMARKED = (IsBookmarkedProperty) find("Bookmark");
				IS_SUSPECT = (IsSuspectProperty) find(IsSuspectProperty.NAME);

			}

			public final IsSuspectProperty IS_SUSPECT;

			public final CommentProperty COMMENT;
			public final CommentIDProperty COMMENT_ID;
			public final CreatedTimeProperty CREATED_TIME;
			public final CreatedByProperty CREATED_BY;
			public final DeletedTimeProperty DELETED_TIME;
			public final DeletedByProperty DELETED_BY;
			public final DescriptionProperty DESCRIPTION;
			public final DotNotationProperty DOT_NOTATION;
			public final EndModifiedTimeProperty END_MODIFIED_TIME;
			/**
			 * This initializer runs right after the superclass constructor and before the
			 * assignments in the constructor body.
			 */
			public final IDProperty ID = (IDProperty) find("ID");
			public final ModifiedTimeProperty MODIFIED_TIME;
			public final ModifiedByProperty MODIFIED_BY;
			public final ParentObjectIDProperty PARENT_OBJECT_ID;
			public final ParentBranchRevisionProperty PARENT_BRANCH_REVISION;
			public final ParentBranchLengthProperty PARENT_BRANCH_LENGTH_REVISION;
			public final RevisionFlagsProperty REVISION_FLAGS;
			public final RevisionNumberProperty REVISION_NUMBER;
			public final RootObjectIDProperty ROOT_OBJECT_ID;
			public final ShortCommentProperty SHORT_COMMENT;
			public final ViewProperty VIEW;
			public final ConfigurationTimeProperty CONFIGURATION_TIME;
			public final IsReadOnlyProperty IS_READ_ONLY;
			public final ExclusiveLockerProperty EXCLUSIVE_LOCKER;
			public final NonExclusiveLockersProperty NON_EXCLUSIVE_LOCKERS;
			public final IsBranchOnChangeProperty IS_BRANCH_ON_CHANGE;
			public final BranchStateProperty BRANCH_STATE;
			public final ShareStateProperty SHARE_STATE;
			public final ItemDeletedTimeProperty ITEM_DELETED_TIME;
			public final ItemDeletedByProperty ITEM_DELETED_BY;
			public final UnreadByUsersProperty UNREAD_BY_USERS;
			public final FlaggedByUsersProperty FLAGGED_BY_USERS;
			public final IsUnreadProperty IS_UNREAD;
			public final IsBookmarkedProperty IS_BOOKMARKED;
			public final AttachmentCountProperty ATTACHMENT_COUNT;
			public final AttachmentIDsProperty ATTACHMENT_IDS;
			public final AttachmentNamesProperty ATTACHMENT_NAMES;

			// TRACE SPECIFIC PROPERTIES:
			public final TraceTypeProperty TRACE_TYPE;
			public final SourceProperty SOURCE;
			public final TargetProperty TARGET;

			public final StatusProperty STATUS;
		}

		public boolean isMPXSupported() {
			return true;
		}

		public static final class IsSuspectProperty extends BooleanProperty {
			public final static String NAME = "IsSuspect";

			protected IsSuspectProperty(Type type, MetaData pmd) {
				super(type, fixup(pmd));
			}
		}

		public static final class StatusProperty extends EnumeratedProperty {
			public final static String NAME = "Status";

			protected StatusProperty(Type type, MetaData pmd) {
				super(type, pmd);
			}

			/**
			 * Codes other than 0 yield null here because Status.ALL holds only UNDEFINED.
			 */
			protected EnumeratedValue createInstance(int code) {
				return Status.fromID(code);
			}

			/**
			 * Gets the value of the property from the specified value.
			 * 
			 * @param status
			 *            the enumeration from which to get the value
			 * @return the value
			 */
			public EnumeratedValue fromValue(Status status) {
				// The Status is matched to the property's own enumerated value by ID, so the
				// server-side instance is what gets stored.
				return (status == null ? null : this.findValue(status.getID()));
			}

			protected EnumeratedValue[] toEnumeratedValues(Object value) {
				// A Status passed to setEnumeratedValues is converted here first, so callers can
				// pass either form.
				if (value instanceof Status) value = this.fromValue((Status) value);
				return super.toEnumeratedValues(value);
			}

		}

		/**
		 * Trace type property.
		 */
		public static final class TraceTypeProperty extends EnumeratedProperty {
			protected TraceTypeProperty(Type type, MetaData pmd) {
				super(type, pmd);
			}

			protected EnumeratedValue createInstance(int code) {
				return TraceType.fromID(code);
			}

			/**
			 * Gets the value of the property from the specified value.
			 * 
			 * @param traceType
			 *            the enumeration from which to get the value
			 * @return the value
			 */
			public EnumeratedValue fromValue(TraceType traceType) {
				// The TraceType is matched to the property's server-side value by its ID. Null
				// maps to null.
				return (traceType == null ? null : this.findValue(traceType.getID()));
			}

			protected EnumeratedValue[] toEnumeratedValues(Object value) {
				if (value instanceof TraceType) value = this.fromValue((TraceType) value);
				return super.toEnumeratedValues(value);
			}

			public final static String NAME = "Type";
		}

		ViewMember newViewMember(View view) {
			return new Trace(view);
		}

		ViewMemberCollection newViewMemberCollection(View view) {
			return new TraceCollection(view);
		}

		public static final String NAME = "Trace";
	}

	public Type.PropertyCollection getProperties() {
		return (Type.PropertyCollection) getType().getProperties();
	}

	/**
	 * Gets the type of the trace.
	 * 
	 * @return the TraceType value that represents the trace type
	 */
	public TraceType getTraceType() {
		final EnumeratedValue[] evs = getEnumeratedValues(getProperties().TRACE_TYPE);
		EnumeratedValue sev = null;
		// Only the first enumerated value counts. With no value, fromValue(null) makes this return
		// null.
		if (evs.length != 0) {
			sev = evs[0];
		}
		return TraceType.fromValue(sev);
	}

	/**
	 * Set the trace type.
	 * 
	 * @param tt
	 *            the type to set
	 */
	public void setTraceType(TraceType tt) {
		// toEnumeratedValues turns the TraceType into this property's server value by ID. A null
		// type becomes a null value.
		this.setEnumeratedValues(getProperties().TRACE_TYPE, getProperties().TRACE_TYPE.toEnumeratedValues(tt));
	}

	/**
	 * Get the status of this trace.
	 * 
	 * @return the Status value that represents the trace status
	 */
	public Status getStatus() {
		// Same rule as getTraceType: the first value or null, and codes other than 0 yield a
		// non-constant Status.
		final EnumeratedValue[] evs = getEnumeratedValues(getProperties().STATUS);
		EnumeratedValue sev = null;
		if (evs.length != 0) {
			sev = evs[0];
		}
		return Status.fromValue(sev);
	}

	/**
	 * Set the trace status.
	 * 
	 * @param st
	 *            the status to set
	 * 
	 */
	public void setStatus(Status st) {
		this.setEnumeratedValues(getProperties().STATUS, getProperties().STATUS.toEnumeratedValues(st));
	}

	/**
	 * Access the source of this relationship, as a link value.
	 * 
	 * @return the link to the source of this relationship; may be <i>null</i>
	 */
	public LinkValue getSource() {
		LinkValue source = null;
		// A member passed to setSource(ViewMember) and not yet written by update() takes
		// precedence over the stored SOURCE property. This view is used when the trace's own view
		// is a referent of the source's view; otherwise the source's own view is used.
		if (m_source != null) {
			View view = (this.getView().isReferentView(m_source.getView().getID())) ? this.getView() : m_source.getView();
			source = LinkValue.forViewMember(m_source, view);
		} else {
			source = this.getLinkValue(getProperties().SOURCE);
		}
		if (source != null) {
			// Both paths are resolved against this trace's view, so a pending member and a stored
			// link come back in the same form.
			source.resolveToReferenceView(getView());
		}
		return source;
	}

	/**
	 * Set the link that points to the source of this relationship.
	 * 
	 * @param source
	 *            the link that points to the source of this relationship; may not be <i>null</i>
	 */
	public void setSource(LinkValue source) {
		this.setLinkValue(getProperties().SOURCE, source);
	}

	/**
	 * Set the object that is the source of this relationship.
	 * 
	 * @param source
	 *            the object that is the source of this relationship; may not be <i>null</i>
	 */
	public void setSource(ViewMember source) {
		// Null is silently ignored here, while the web-cache wrapper asserts on null. A Trace
		// cannot be the endpoint of another trace.
		if (source == null) {
			return;
		}
		if (source instanceof Trace) {
			throw new IllegalArgumentException();
		}
		// The member is also kept in m_source so that update() can rebuild the link and check the
		// member has been saved.
		m_source = source;
		LinkValue lv = this.getLinkValue(getProperties().SOURCE);
		LinkValue sourceLV = LinkValue.getLinkTo(source, getView());
		// An existing floating link keeps floating when the endpoint changes. A pinned or empty
		// link becomes whatever getLinkTo returns.
		if (lv != null && lv.isFloating()) {
			sourceLV.setToFloat();
		}
		this.setLinkValue(getProperties().SOURCE, sourceLV);
	}

	/**
	 * Changes the source link to a floating link.
	 * 
	 * @throws IllegalStateException
	 *             if the source is empty or not a CylaVan link.
	 */
	public void unpinSource() {
		// getSource() is evaluated twice. The first call only checks for a missing source and the
		// second supplies the link that is used.
		if (getSource() == null) {
			throw new IllegalStateException();
		}

		final LinkValue sourceLink = getSource();

		if (!sourceLink.isCylaVanLink()) {
			throw new IllegalStateException();
		}

		// The stored link is replaced with a modified copy; the LinkValue returned by getSource is
		// left unchanged.
		LinkValue unpinnedLink = new LinkValue(sourceLink);
		unpinnedLink.setToFloat();

		setLinkValue(getProperties().SOURCE, unpinnedLink);
	}

	/**
	 * Pins the source link.
	 * 
	 * @throws IllegalStateException
	 *             if the source is empty or not a CylaVan link.
	 */
	public void pinSource() {
		if (getSource() == null) {
			throw new IllegalStateException();
		}

		final LinkValue sourceLink = getSource();

		if (!sourceLink.isCylaVanLink()) {
			throw new IllegalStateException();
		}

		// A floating link is made again to the source's current revision, which pins it; a pinned
		// link is kept as it is.
		LinkValue pinnedLink = sourceLink.isFloating() ? LinkValue.getLinkTo(sourceLink.toCylaVanItem(), getView()) : new LinkValue(sourceLink);

		setLinkValue(getProperties().SOURCE, pinnedLink);
	}

	/**
	 * Changes the target link to a floating link.
	 * 
	 * @throws IllegalStateException
	 *             if the target is empty or not a CylaVan link.
	 */
	public void unpinTarget() {
		if (getTarget() == null) {
			throw new IllegalStateException();
		}

		final LinkValue targetLink = getTarget();

		if (!targetLink.isCylaVanLink()) {
			throw new IllegalStateException();
		}

		LinkValue unpinnedLink = new LinkValue(targetLink);
		unpinnedLink.setToFloat();

		setLinkValue(getProperties().TARGET, unpinnedLink);
	}

	/**
	 * Pins the target link.
	 * 
	 * @throws IllegalStateException
	 *             if the target is empty or not a CylaVan link.
	 */
	public void pinTarget() {
		if (getTarget() == null) {
			throw new IllegalStateException();
		}

		final LinkValue targetLink = getTarget();

		if (!targetLink.isCylaVanLink()) {
			throw new IllegalStateException();
		}

		LinkValue pinnedLink = targetLink.isFloating() ? LinkValue.getLinkTo(targetLink.toCylaVanItem(), getView()) : new LinkValue(targetLink);

		setLinkValue(getProperties().TARGET, pinnedLink);
	}

	/**
	 * Access the target of this relationship, as a link value.
	 * 
	 * @return the link to the target of this relationship; may be <i>null</i>
	 */
	public LinkValue getTarget() {
		LinkValue target = null;
		if (m_target != null) {
			// The rule differs from getSource: a target in a reference view is linked through that
			// view's parent view, and any other target through its own view.
			View view = m_target.getView().isReference() ? m_target.getView().getParentView() : m_target.getView();
			target = LinkValue.forViewMember(m_target, view);
		} else {
			target = this.getLinkValue(getProperties().TARGET);
		}
		if (target != null) {
			target.resolveToReferenceView(getView());
		}
		return target;
	}

	/**
	 * Set the link to the target of this relationship.
	 * 
	 * @param target
	 *            the link that points to the target of this relationship; may not be <i>null</i>
	 */
	public void setTarget(LinkValue target) {
		this.setLinkValue(getProperties().TARGET, target);
	}

	/**
	 * Set the object that is the target of this relationship.
	 * 
	 * @param target
	 *            the object that is the target of this relationship; may not be <i>null</i>
	 */
	public void setTarget(ViewMember target) {
		if (target == null) {
			return;
		}
		if (target instanceof Trace) {
			throw new IllegalArgumentException();
		}

		m_target = target;

		LinkValue lv = this.getLinkValue(getProperties().TARGET);
		LinkValue targetLV = LinkValue.getLinkTo(target, getView());
		if (lv != null && lv.isFloating()) {
			targetLV.setToFloat();
		}
		this.setLinkValue(getProperties().TARGET, targetLV);
	}

	/**
	 * Get the description for this trace.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return this.getStringValue(getProperties().DESCRIPTION);
	}

	/**
	 * Set the description for this trace.
	 * 
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.setStringValue(getProperties().DESCRIPTION, description);
	}

	/**
	 * Get the value indicating whether this trace is suspect.
	 * 
	 * @return true if this trace is suspect, false otherwise
	 */
	public boolean isSuspect() {
		return getBooleanValue(getProperties().IS_SUSPECT);
	}

	/**
	 * Set the value indicating whether this trace is suspect.
	 * 
	 * @param susp
	 *            the value indicating the suspect status to set
	 */
	public void setSuspect(boolean susp) {
		this.setBooleanValue(getProperties().IS_SUSPECT, susp);
	}

	public View getView() {
		// The view is resolved once and cached. This needs the VIEW value to be cached.
		// m_projectID stays 0 unless setProjectID was called.
		if (m_view == null) {
			Integer viewID = (Integer) getCachedValue(getProperties().VIEW);
			Project proj = this.getServer().getApplication().resolveProject(this.getServer(), m_projectID);
			m_view = this.getServer().getApplication().resolveView(proj, viewID.intValue());
		}
		return m_view;
	}

	protected Trace(Server server, View view) {
		super(com.cylavan.Type.MetaData.getCanonicalName("Trace"), server, view);
	}

	Trace(Server server) {
		super((Type) (server.getTypes()).typeForName("Trace"));
	}

	public Trace(View view) {
		super((Type) view.getProject().getServer().getTypes().typeForName("Trace"), view);
	}

	CommandMacro putObject(SharedData shareData, boolean execute) {
		Property[] properties = shareData.objectProperties;
		String stringSourceView = shareData.comment;
		CmdPutViewMemberData cmd = null;
		// Only a dirty trace produces a command. With execute=false the unexecuted command is
		// returned for the caller to run; otherwise it runs immediately and null is returned. A
		// clean trace returns null in both cases.
		if (this.isDirty()) {
			Server server = this.getServer();
			// The shared data's comment is passed as the source-view string for the command.
			cmd = new CmdPutViewMemberData(this, properties, stringSourceView, new TypedResource_Marshaler(), 1, false, shareData);
			if (!execute) {
				return cmd;
			}
			cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(getView()).getID(), this.getType().getClassID());
		}
		return null;
	}

	void setProjectID(int projectID) {
		m_projectID = projectID;
	}

	int getProjectID() {
		return m_projectID;
	}

	public boolean isReverseShareRecommended(View projViewTarget) {
		if (projViewTarget == null) Assert.nullArgument("View");
		// The null check and the disembodied check run before any share comparison, so either
		// failure raises before a result is returned.
		this.verifyNotDisembodied();
		if (!ViewMember.isReverseShare(this.getView(), projViewTarget)) return false;
		return true;
	}

	/**
	 * Chooses an appropriate share method, and shares this view member into another view.
	 * 
	 * @param onToView
	 *            The view to share to.
	 * 
	 * @return The shared view member.
	 * 
	 */
	public Trace smartShareTo(View onToView) {
		if (isReverseShareRecommended(onToView)) {
			return this.reverseShareTo(onToView);
		} else {
			return this.shareTo(onToView);
		}
	}

	/**
	 * Shares this object to the root folder of the specified view.
	 * 
	 * @param targetView
	 *            the view to share into
	 * @return the object as represented in the target view
	 * 
	 */
	public Trace shareTo(View targetView) {
		if (targetView == null) Assert.nullArgument("View");
		return (Trace) this.shareImpl(targetView.getRootFolder(), true, false, true, false, true);
	}

	/**
	 * Shares this view member into the specified folder and notifies the folder's view of the new member.
	 * 
	 * @param folder
	 *            the Folder into which the share is placed.
	 * @param includeChildren
	 *            flag indicating whether to include child view members.
	 * @param withHistory
	 *            flag indicating whether to keep the view member's history.
	 * @param skipLocked
	 *            flag indicating whether to skip locked view members.
	 * @param reverseShare
	 *            if true then a reverse share will be performed. Otherwise it is a regular share operation.
	 * @param ignoreErrors
	 *            flag indicating whether operation continues upon encountering errors with child view members.
	 * 
	 * @return the newly created view member.
	 * 
	 */
	@Override
	ViewMember shareImpl(Folder folder, boolean includeChildren, boolean withHistory, boolean skipLocked, boolean reverseShare, boolean ignoreErrors) {
		Trace newObj = (Trace) super.shareImpl(folder, includeChildren, withHistory, skipLocked, reverseShare, ignoreErrors);
		ViewMemberEventNotifier vmen = folder.getView().getViewMemberNotifier(newObj.getType(), false);
		// Listeners are told only when the target view already has a notifier for this type.
		// Replicated data is fetched before the event, so listeners receive the shared trace
		// populated.
		if (vmen != null) {
			newObj.retrieveReplicatedData();
			vmen.onViewMemberAdded(newObj);
		}
		return newObj;
	}

	/**
	 * Shares this view member using the "reverse share" operation, into the root folder of the targetView.
	 * 
	 * @param targetView
	 *            the view to which this object will be reverse-shared.
	 * 
	 * @return the shared view member.
	 */
	public Trace reverseShareTo(View targetView) {
		return reverseShareTo(targetView, null);
	}

	/**
	 * Shares this view member as with {@link #reverseShareTo(View)}, using the specified target reference view.
	 * 
	 * @param targetView
	 *            the view to which this object will be reverse-shared.
	 * @param targetReferenceView
	 *            the reference view to share into; may be <b>null</b>.
	 * 
	 */
	protected Trace reverseShareTo(View targetView, View targetReferenceView) {
		// The reverse share returns a table of shared members. Its first key is taken as this
		// trace's share. targetView must be non-null.
		return (Trace) reverseShareToImpl(targetView.getRootFolder(), targetReferenceView, false, null, false, false, getBehavior(), getShare()).keys().nextElement();
	}

	public void update() {
		// An endpoint that is new has no server identity to link to, so update refuses it before
		// anything is written.
		if (m_source != null && m_source.isNew()) {
			throw new IllegalArgumentException();
		}
		if (m_target != null && m_target.isNew()) {
			throw new IllegalArgumentException();
		}

		// The pending endpoints are reapplied so their links are built against the current view. A
		// null pending endpoint is a no-op in setSource and setTarget.
		this.setSource(m_source);
		this.setTarget(m_target);
		// Clearing these before the save makes later getSource/getTarget calls read the stored
		// properties instead of the in-memory members.
		m_source = null;
		m_target = null;

		super.update();
	}

	/**
	 * Returns the description, which may be null.
	 */
	public String toString() {
		return getDescription();
	}

	private int m_projectID = 0;
	ViewMember m_source;
	ViewMember m_target;
}
