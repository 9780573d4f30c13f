/*
 * Models a change package as a view member: scalar properties are read and written through the
 * property collection that the nested Type builds from server metadata, and the package's Change
 * objects live in a lazily created LiveChangeCollection. That collection is filled by a
 * get-changes command macro, whose pop calls addChange for each record it reads. update() saves
 * the package and then pushes any pending changes with an add-changes macro that writes back the
 * server-assigned change IDs. WebCacheChangePackage wraps a package for one cache context and
 * turns every related object into a proxy for that context. Replay lookups combine parent/child
 * links with traces between change packages, ordering the two ends by VMID.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.viewcomparemerge.ItemDifference;

import java.io.IOException;
import java.util.Vector;

public final class ChangePackage extends ViewMember {

  /**
   * Builds a new wrapper on every call; nothing here caches the proxy, so two calls give two
   * distinct objects over the same package.
   */
  LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
    return new WebCacheChangePackage(context, this);
  }
  /**
   * Each getter casts m_liveObject back to ChangePackage and delegates to it. Related views, users
   * and labels come back as proxies made with m_context, and a null from the package stays null.
   */
  public static class WebCacheChangePackage extends WebCacheViewMember {

    WebCacheChangePackage(ArtifactCacheManager.Context context, ChangePackage obj) {
      super(context, obj);
    }

    public String getName() {
      return ((ChangePackage)m_liveObject).getName();
    }

    public String getDescription() {
      return ((ChangePackage)m_liveObject).getDescription();
    }

    public SessionType getSessionType() {
      return ((ChangePackage)m_liveObject).getSessionType();
    }

    /**
     * The View handed back by ChangePackage.getSourceView may be this package's own view (when the
     * stored one is a referent view) or a placeholder View, and either is proxied the same way.
     */
    public View.WebCacheView getSourceView() {
      View source = ((ChangePackage)m_liveObject).getSourceView();
      if (source == null)
        return null;
      else
        return (View.WebCacheView) source.getProxy(m_context);
    }

    public View.WebCacheView getTargetView() {
      View target = ((ChangePackage)m_liveObject).getTargetView();
      if (target == null)
        return null;
      else
        return (View.WebCacheView) target.getProxy(m_context);
    }

    public State getState() {
      return ((ChangePackage)m_liveObject).getState();
    }

    public User.WebCacheUser getResponsibility() {
      User responsibility = ((ChangePackage)m_liveObject).getResponsibility();
      if (responsibility == null)
        return null;
      else
        return (User.WebCacheUser) responsibility.getProxy(m_context);
    }

    /**
     * Compares against the context's userID, not the server's logged-in user as
     * ChangePackage.isMyResponsibility does; a package with no responsible user gives false.
     */
    public boolean isMyResponsibility() {
      User.WebCacheUser responsibility = getResponsibility();
      if (responsibility == null)
        return false;
      else
        return (responsibility.getID() == m_context.userID);
    }

    /**
     * Unlike the view and label getters, this wraps the Transaction directly instead of calling
     * getProxy. The package builds a fresh Transaction on each call, so each call also gives a
     * fresh wrapper.
     */
    public Transaction.WebCacheTransaction getCommitTransaction() {
      Transaction transaction = ((ChangePackage)m_liveObject).getCommitTransaction();
      if (transaction == null)
        return null;
      else
        return new Transaction.WebCacheTransaction(m_context, transaction);
    }

    /**
     * Active means only "not committed", and committed is decided by the TRANSACTION_ID property,
     * not by getState.
     */
    public boolean isActive() {
      return !isCommitted();
    }

    public boolean isCommitted() {
      return ((ChangePackage)m_liveObject).isCommitted();
    }

    /**
     * All four label getters give null before commit, because the package's own label getters
     * return null unless isCommitted is true.
     */
    public Label.WebCacheLabel getPreCommitViewLabel() {
      Label label = ((ChangePackage)m_liveObject).getPreCommitViewLabel();
      if (label == null)
        return null;
      else
        return (Label.WebCacheLabel) label.getProxy(m_context);
    }

    public Label.WebCacheLabel getPostCommitViewLabel() {
      Label label = ((ChangePackage)m_liveObject).getPostCommitViewLabel();
      if (label == null)
        return null;
      else
        return (Label.WebCacheLabel) label.getProxy(m_context);
    }

    public Label.WebCacheLabel getPreCommitRevisionLabel() {
      Label label = ((ChangePackage)m_liveObject).getPreCommitRevisionLabel();
      if (label == null)
        return null;
      else
        return (Label.WebCacheLabel) label.getProxy(m_context);
    }

    public Label.WebCacheLabel getPostCommitRevisionLabel() {
      Label label = ((ChangePackage)m_liveObject).getPostCommitRevisionLabel();
      if (label == null)
        return null;
      else
        return (Label.WebCacheLabel) label.getProxy(m_context);
    }

    public String toString () {
      return ((ChangePackage)m_liveObject).toString();
    }

    /**
     * On first use, getChanges on the package creates and populates the live collection, which can
     * mean a server round trip. Each Change is then proxied, and the collection's order is kept.
     */
    public Change.WebCacheChange[] getChanges () {
      Object[] objs = ((ChangePackage)m_liveObject).getChanges().toArray();
      Change.WebCacheChange[] WACC = new Change.WebCacheChange[objs.length];
      for (int i = 0; i < objs.length; i++)
        WACC[i] = (Change.WebCacheChange) ((Change) objs[i]).getProxy(m_context);
      return WACC;
    }

  }
  /**
   * Fixed enumeration keyed by ids 0 to 3. Equality and hashCode use only m_id, so a State made on
   * the fly by fromValue equals the shared constant with the same id.
   */
  public static final class State extends EnumeratedValue {
    private static final long serialVersionUID = 182115182029632117L;
    private State(int id) {
      m_id = id;
    }
    private final int m_id;
    public int getID() { return m_id; }
    public int getCode() { return getID(); }
    public static final State NEW = new State(0);
    public static final State COMPARED = new State(1);
    public static final State ACTIVE = new State(2);
    public static final State COMMITTED = new State(3);
    public static final State[] ALL = { NEW, COMPARED, ACTIVE, COMMITTED };
    /**
     * The first pass looks for a constant with the same code that also passes sameServer; it
     * copies the value's data into that shared constant and returns it. If no constant passes, a
     * new State with the value's code gets the copy. Example: code 3 failing sameServer gives new
     * State(3), which still equals COMMITTED. A null value or one whose parent property is not a
     * StateProperty gives null.
     */
    public static State fromValue(EnumeratedValue value) {
      if (value != null && value.getParentProperty() instanceof ChangePackage.Type.StateProperty)
        for (int i=0; i<ALL.length; i++)
          if (ALL[i].getID() == value.getCode() && EnumeratedValue.sameServer((EnumeratedValue)ALL[i], value)) {
            value.copyInto((EnumeratedValue)ALL[i]);
            return ALL[i];
          }
      if (value != null && value.getParentProperty() instanceof ChangePackage.Type.StateProperty) {
        State _value = new State(value.getCode());
        value.copyInto(_value);
        return _value;
      }
      return null;
    }
    /**
     * Looks up the shared constant by id; any id outside 0 to 3 gives null.
     */
    public static State fromID(int id) {
      for (int i=0; i<ALL.length; i++)
        if (ALL[i].getID() == id)
          return ALL[i];
      return null;
    }
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj instanceof State)
        return m_id == ((State)obj).m_id;
      return false;
    }
    public int hashCode() { return m_id; }
  }
  /**
   * Same id-based pattern as State. Each constant also carries a display name taken from Res,
   * which getName, getDisplayName and toString all return.
   */
  public static final class SessionType extends EnumeratedValue {
    private static final long serialVersionUID = -3017988840439227407L;
    private SessionType(int id, String name) {
      m_name = name;
      m_id = id;
    }
    private final int m_id;
    private String m_name;
    public int getID() { return m_id; }
    public int getCode() { return getID(); }
    public static final SessionType REBASE = new SessionType(0, Res.getString("REBASE"));
    public static final SessionType PROMOTE = new SessionType(1, Res.getString("PROMOTE"));
    public static final SessionType REPLICATE = new SessionType(2, Res.getString("REPLICATE"));
    public static final SessionType CHECKIN = new SessionType(3, Res.getString("CHECKIN"));
    public static final SessionType[] ALL = { REBASE, PROMOTE, REPLICATE, CHECKIN };
    /**
     * Unlike State.fromValue, the fallback only builds an instance when the code matches a known
     * id, and it borrows that constant's name. Example: a code of 7 matches nothing in either pass
     * and gives null.
     */
    public static SessionType fromValue(EnumeratedValue value) {
      if (value != null && value.getParentProperty() instanceof ChangePackage.Type.SessionTypeProperty)
        for (int i=0; i<ALL.length; i++)
          if (ALL[i].getID() == value.getCode() && EnumeratedValue.sameServer((EnumeratedValue)ALL[i], value)) {
            value.copyInto((EnumeratedValue)ALL[i]);
            return ALL[i];
          }
      if (value != null && value.getParentProperty() instanceof ChangePackage.Type.SessionTypeProperty)
        for (int i=0; i<ALL.length; i++)
          if (ALL[i].getID() == value.getCode()) {
            SessionType _value = new SessionType(value.getCode(), ALL[i].m_name);
            value.copyInto(_value);
            return _value;
          }
      return null;
    }
    public static SessionType fromID(int id) {
      for (int i=0; i<ALL.length; i++)
        if (ALL[i].getID() == id)
          return ALL[i];
      return null;
    }
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj instanceof SessionType)
        return m_id == ((SessionType)obj).m_id;
      return false;
    }
    public int hashCode() { return m_id; }
    public String getName() { return m_name; }
    public String getDisplayName() { return m_name; }
    public String toString() { return getName(); }
  }
  /**
   * Turns server property metadata into the typed Property classes below, by internal name, and
   * supplies the collection whose public fields give typed access to them.
   */
  public static final class Type extends ViewMember.Type {
    public static final String NAME = "ChangePackage";
    public static final class SourceViewProperty extends ObjectProperty {
      public static final String NAME = "SourceViewID";
      protected SourceViewProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
    }
    public static final class TargetViewProperty extends ObjectProperty {
      public static final String NAME = "TargetViewID";
      protected TargetViewProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
    }
    /**
     * createInstance maps a stored int to the shared State constant, and fromValue maps back
     * through findValue by id. toEnumeratedValues turns a State into this property's own
     * enumerated value before delegating, so callers may set a State object directly.
     */
    public static final class StateProperty extends EnumeratedProperty {
      public static final String NAME = "State";
      protected StateProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
      protected EnumeratedValue createInstance(int value) { return State.fromID(value); }
      public EnumeratedValue fromValue(State value) { if (value == null) return null; return findValue(value.getID()); }
      protected EnumeratedValue[] toEnumeratedValues(Object value) { if (value instanceof State) value = fromValue((State)value); return super.toEnumeratedValues(value); }
    }
    public static final class CommittedTimeProperty extends DateTimeProperty {
      public static final String NAME = "CommitTime";
      protected CommittedTimeProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
    }
    public static final class CommittedByProperty extends ObjectProperty {
      public static final String NAME = "CommitUserID";
      protected CommittedByProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
    }
    public static final class CommittedInBuildProperty extends ObjectProperty {
      public static final String NAME = "CommittedInBuild";
      protected CommittedInBuildProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
    }
    public static final class PreCommitViewLabelProperty extends ObjectProperty {
      public static final String NAME = "PreCommitViewLabel";
      protected PreCommitViewLabelProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
    }
    public static final class PreCommitRevisionLabelProperty extends ObjectProperty {
      public static final String NAME = "PreCommitRevisionLabel";
      protected PreCommitRevisionLabelProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
    }
    public static final class PostCommitViewLabelProperty extends ObjectProperty {
      public static final String NAME = "PostCommitViewLabel";
      protected PostCommitViewLabelProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
    }
    public static final class PostCommitRevisionLabelProperty extends ObjectProperty {
      public static final String NAME = "PostCommitRevisionLabel";
      protected PostCommitRevisionLabelProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
    }
    /**
     * Mirrors StateProperty for SessionType: int to constant through fromID, and constant back to
     * the property's value by id before the superclass converts it.
     */
    public static final class SessionTypeProperty extends EnumeratedProperty {
      public static final String NAME = "SessionType";
      protected SessionTypeProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
      protected EnumeratedValue createInstance(int value) { return SessionType.fromID(value); }
      public EnumeratedValue fromValue(SessionType value) { if (value == null) return null; return findValue(value.getID()); }
      protected EnumeratedValue[] toEnumeratedValues(Object value) { if (value instanceof SessionType) value = fromValue((SessionType)value); return super.toEnumeratedValues(value); }
    }
    protected Type(Server server, com.cylavan.Type.MetaData metaData) {
      super(server, metaData);
    }
    /**
     * Checks the internal name against this list in order, and the first match decides the class.
     * Any name not listed, for example "ReadStatus" or "Bookmark", falls through to the ViewMember
     * mapping.
     */
    protected Property getProperty(Property.MetaData metaData) {
      String name = metaData.getInternalName();
      if (name.equals("Comment")) return new ViewMember.Type.CommentProperty(this, metaData);
      if (name.equals("CommentID")) return new VersionedObject.Type.CommentIDProperty(this, metaData);
      if (name.equals("CreatedTime")) return new LiveObject.Type.CreatedTimeProperty(this, metaData);
      if (name.equals("CreatedUserID")) return new LiveObject.Type.CreatedByProperty(this, metaData);
      if (name.equals("DeletedTime")) return new LiveObject.Type.DeletedTimeProperty(this, metaData);
      if (name.equals("DeletedUserID")) return new LiveObject.Type.DeletedByProperty(this, metaData);
      if (name.equals("Name")) return new LiveObject.Type.NameProperty(this, metaData);
      if (name.equals("Description")) return new LiveObject.Type.DescriptionProperty(this, metaData);
      if (name.equals("EndModifiedTime")) return new TrackedObject.Type.EndModifiedTimeProperty(this, metaData);
      if (name.equals("ID")) return new TypedResource.Type.IDProperty(this, metaData);
      if (name.equals("ModifiedTime")) return new TrackedObject.Type.ModifiedTimeProperty(this, metaData);
      if (name.equals("ModifiedUserID")) return new TrackedObject.Type.ModifiedByProperty(this, metaData);
      if (name.equals("Name")) return new LiveObject.Type.NameProperty(this, metaData);
      if (name.equals("RevisionFlags")) return new VersionedObject.Type.RevisionFlagsProperty(this, metaData);
      if (name.equals("RevisionNumber")) return new VersionedObject.Type.RevisionNumberProperty(this, metaData);
      if (name.equals("ShortComment")) return new VersionedObject.Type.ShortCommentProperty(this, metaData);
      if (name.equals("ExclusiveLocker")) return new ViewMember.Type.ExclusiveLockerProperty(this, metaData);
      if (name.equals("NonExclusiveLockers")) return new ViewMember.Type.NonExclusiveLockersProperty(this, metaData);
      if (name.equals("ConfigurationTime")) return new ViewMember.Type.ConfigurationTimeProperty(this, metaData);
      if (name.equals("ReadOnly")) return new ViewMember.Type.IsReadOnlyProperty(this, metaData);
      if (name.equals("ShareState")) return new ViewMember.Type.ShareStateProperty(this, metaData);
      if (name.equals("DotNotation")) return new ViewMember.Type.DotNotationProperty(this, metaData);
      if (name.equals("AttachmentCount")) return new ViewMember.Type.AttachmentCountProperty(this, metaData);
      if (name.equals("AttachmentIDs")) return new ViewMember.Type.AttachmentIDsProperty(this, metaData);
      if (name.equals("AttachmentNames")) return new ViewMember.Type.AttachmentNamesProperty(this, metaData);
      if (name.equals("ItemDeletedTime")) return new ViewMember.Type.ItemDeletedTimeProperty(this, metaData);
      if (name.equals("ItemDeletedUserID")) return new ViewMember.Type.ItemDeletedByProperty(this, metaData);
      if (name.equals("ReadStatusUserList")) return new ViewMember.Type.UnreadByUsersProperty(this, metaData);
      if (name.equals("FlagUserList")) return new ViewMember.Type.FlaggedByUsersProperty(this, metaData);
      if (name.equals("SessionType")) return new SessionTypeProperty(this, metaData);
      if (name.equals("Responsibility")) return new ViewMember.Type.ResponsibilityProperty(this, metaData);
      if (name.equals("SourceViewID")) return new SourceViewProperty(this, metaData);
      if (name.equals("TargetViewID")) return new TargetViewProperty(this, metaData);
      if (name.equals("State")) return new StateProperty(this, metaData);
      if (name.equals("CommitTime")) return new CommittedTimeProperty(this, metaData);
      if (name.equals("CommitUserID")) return new CommittedByProperty(this, metaData);
      if (name.equals("TransactionID")) return new TrackedObject.Type.TransactionIDProperty(this, metaData);
      if (name.equals("CommittedInBuild")) return new CommittedInBuildProperty(this, metaData);
      if (name.equals("PreCommitViewLabel")) return new PreCommitViewLabelProperty(this, metaData);
      if (name.equals("PreCommitRevisionLabel")) return new PreCommitRevisionLabelProperty(this, metaData);
      if (name.equals("PostCommitViewLabel")) return new PostCommitViewLabelProperty(this, metaData);
      if (name.equals("PostCommitRevisionLabel")) return new PostCommitRevisionLabelProperty(this, metaData);
      return super.getProperty(metaData);
    }
    /**
     * Makes the type's collection a ChangePackage.Type.PropertyCollection, which the downcast in
     * getProperties relies on.
     */
    protected com.cylavan.PropertyCollection newPropertyCollection(Property[] propertyInfo) {
      return new PropertyCollection(this, propertyInfo);
    }
    /**
     * Every field is resolved once by find with its internal name: the inline initializers run
     * right after the super constructor, and the constructor body sets the rest. A cast fails at
     * construction if the name maps to a different Property class.
     */
    public static final class PropertyCollection extends ViewMember.Type.PropertyCollection {
      protected PropertyCollection(Type parent, Property[] propertyInfo) {
        super(parent, propertyInfo);
        END_MODIFIED_TIME = (EndModifiedTimeProperty)find("EndModifiedTime");
        REVISION_NUMBER = (RevisionNumberProperty)find("RevisionNumber");
        REVISION_FLAGS = (RevisionFlagsProperty)find("RevisionFlags");
        SHORT_COMMENT = (ShortCommentProperty)find("ShortComment");
        DOT_NOTATION = (ViewMember.Type.DotNotationProperty)find("DotNotation");
        COMMENT_ID = (VersionedObject.Type.CommentIDProperty)find("CommentID");
        DESCRIPTION = (DescriptionProperty)find("Description");
        ATTACHMENT_COUNT = (AttachmentCountProperty)find("AttachmentCount");
        ATTACHMENT_IDS = (AttachmentIDsProperty)find("AttachmentIDs");
        COMMENT = (ViewMember.Type.CommentProperty)find("Comment");
        CONFIGURATION_TIME = (ConfigurationTimeProperty)find("ConfigurationTime");
        IS_READ_ONLY = (IsReadOnlyProperty)find("ReadOnly");
        EXCLUSIVE_LOCKER = (ExclusiveLockerProperty)find("ExclusiveLocker");
        NON_EXCLUSIVE_LOCKERS = (NonExclusiveLockersProperty)find("NonExclusiveLockers");
        SHARE_STATE = (ShareStateProperty)find("ShareState");
        ITEM_DELETED_TIME = (ItemDeletedTimeProperty)find("ItemDeletedTime");
        ITEM_DELETED_BY = (ItemDeletedByProperty)find("ItemDeletedUserID");
        UNREAD_BY_USERS = (UnreadByUsersProperty)find("ReadStatusUserList");
        FLAGGED_BY_USERS = (FlaggedByUsersProperty)find("FlagUserList");
        ATTACHMENT_NAMES = (AttachmentNamesProperty)find("AttachmentNames");
        NAME = (NameProperty)find("Name");
        SESSION_TYPE = (Type.SessionTypeProperty)find("SessionType");
        RESPONSIBILITY = (ResponsibilityProperty)find("Responsibility");
        SOURCE_VIEW = (Type.SourceViewProperty)find("SourceViewID");
        TARGET_VIEW = (Type.TargetViewProperty)find("TargetViewID");
        STATE = (Type.StateProperty)find("State");
        COMMITTED_TIME = (Type.CommittedTimeProperty)find("CommitTime");
        COMMITTED_BY = (Type.CommittedByProperty)find("CommitUserID");
        TRANSACTION_ID = (TransactionIDProperty)find("TransactionID");
        COMMITTED_IN_BUILD = (Type.CommittedInBuildProperty)find("CommittedInBuild");
        PRE_COMMIT_VIEW_LABEL = (Type.PreCommitViewLabelProperty)find("PreCommitViewLabel");
        PRE_COMMIT_REVISION_LABEL = (Type.PreCommitRevisionLabelProperty)find("PreCommitRevisionLabel");
        POST_COMMIT_VIEW_LABEL = (Type.PostCommitViewLabelProperty)find("PostCommitViewLabel");
        POST_COMMIT_REVISION_LABEL = (Type.PostCommitRevisionLabelProperty)find("PostCommitRevisionLabel");
        // These two names are not matched in getProperty above, so whatever the ViewMember mapping
        // produced for them must be of these classes for the casts to succeed.
        IS_UNREAD = (IsUnreadProperty)find("ReadStatus");
        IS_BOOKMARKED = (IsBookmarkedProperty)find("Bookmark");
      }
             public final ViewMember.Type.CommentProperty COMMENT;
             public final VersionedObject.Type.CommentIDProperty COMMENT_ID;
             public final CreatedTimeProperty CREATED_TIME = (CreatedTimeProperty)find("CreatedTime");
             public final CreatedByProperty CREATED_BY = (CreatedByProperty)find("CreatedUserID");
             public final DeletedTimeProperty DELETED_TIME = (DeletedTimeProperty)find("DeletedTime");
             public final DeletedByProperty DELETED_BY = (DeletedByProperty)find("DeletedUserID");
             public final DescriptionProperty DESCRIPTION;
             public final ViewMember.Type.DotNotationProperty DOT_NOTATION;
             public final EndModifiedTimeProperty END_MODIFIED_TIME;
             public final IDProperty ID = (IDProperty)find("ID");
             public final ModifiedTimeProperty MODIFIED_TIME = (ModifiedTimeProperty)find("ModifiedTime");
             public final ModifiedByProperty MODIFIED_BY = (ModifiedByProperty)find("ModifiedUserID");
             public final RevisionFlagsProperty REVISION_FLAGS;
             public final RevisionNumberProperty REVISION_NUMBER;
             public final ShortCommentProperty SHORT_COMMENT;
             public final ConfigurationTimeProperty CONFIGURATION_TIME;
             public final IsReadOnlyProperty IS_READ_ONLY;
             public final ExclusiveLockerProperty EXCLUSIVE_LOCKER;
             public final NonExclusiveLockersProperty NON_EXCLUSIVE_LOCKERS;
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
             public final NameProperty NAME;
             public final Type.SessionTypeProperty SESSION_TYPE;
             public final ResponsibilityProperty RESPONSIBILITY;
             public final Type.SourceViewProperty SOURCE_VIEW;
             public final Type.TargetViewProperty TARGET_VIEW;
             public final Type.StateProperty STATE;
             public final Type.CommittedTimeProperty COMMITTED_TIME;
             public final Type.CommittedByProperty COMMITTED_BY;
             public final TransactionIDProperty TRANSACTION_ID;
             public final Type.CommittedInBuildProperty COMMITTED_IN_BUILD;
             public final Type.PreCommitViewLabelProperty PRE_COMMIT_VIEW_LABEL;
             public final Type.PreCommitRevisionLabelProperty PRE_COMMIT_REVISION_LABEL;
             public final Type.PostCommitViewLabelProperty POST_COMMIT_VIEW_LABEL;
             public final Type.PostCommitRevisionLabelProperty POST_COMMIT_REVISION_LABEL;
    }
    /**
     * Factories through which the view-member machinery of this type gets an empty
     * ChangePackageCollection or a new ChangePackage for a given view.
     */
    ViewMemberCollection newViewMemberCollection(View view) {
      return new ChangePackageCollection(view);
    }
    ViewMember newViewMember(View view) {
      return new ChangePackage(view);
    }
    public boolean isMPXSupported() { return true; }
  }

  /**
   * The downcast holds because newPropertyCollection above always returns the ChangePackage
   * subclass.
   */
  public ChangePackage.Type.PropertyCollection getProperties() {
    return (ChangePackage.Type.PropertyCollection)getType().getProperties();
  }

  protected ChangePackage(Server s, View p) {
    super(com.cylavan.Type.MetaData.getCanonicalName("ChangePackage"), s, p);
  }
  /**
   * Looks the type up by name in the view's server, while the data constructor below takes the
   * CHANGE_PACKAGE type directly.
   */
  ChangePackage(View view) {
    super(view.getServer().getTypes().typeForName("ChangePackage"), view);
  }

  protected ChangePackage(View view, TypedResource.TypedResource_Data data) {
    super(view.getServer().getTypes().CHANGE_PACKAGE, data);
  }

  /** Updates the change package, then commits its pending changes. */
  public void update() {
    // Evaluated before super.update() so the pending-changes check sees the state from before the
    // save. The changes are committed only after the package itself is saved, and that commit
    // reaches LiveChangeCollection.commit, which demands that the server be in a transaction.
    boolean bChanges = isCommitChangesRequired();
    super.update();
    if (bChanges) {
      LiveChangeCollection changes = (LiveChangeCollection)getChanges();
      changes.commit();
    }
  }

  /**
   * A package that isn't dirty on its own still counts as dirty while it is uncommitted and holds
   * recorded changes. Calling this may populate the change list from the server.
   */
  public boolean isDirty() {
    if (super.isDirty())
      return true;
    return isCommitChangesRequired();
  }

  /**
   * True only when there is no commit transaction and the change collection is non-empty. Example:
   * a new package with two recorded changes gives true, and a committed one gives false whatever
   * its size.
   */
  private boolean isCommitChangesRequired()
  {
    LiveChangeCollection changes = (LiveChangeCollection)getChanges();
    return (getCommitTransaction() == null) && (changes.size() > 0);
  }

  public String getName() {
    return (String)getCachedValue(getProperties().NAME);
  }

  void setName(String name) {
    setCachedValue(getProperties().NAME, name);
  }

  public String getDescription() {
    return (String)getCachedValue(getProperties().DESCRIPTION);
  }

  public void setDescription(String description) {
    setCachedValue(getProperties().DESCRIPTION, description);
  }

  public SessionType getSessionType() {
    // Only the first enumerated value is used, mapped to a SessionType through fromValue.
    return SessionType.fromValue(getEnumeratedValues(getProperties().SESSION_TYPE)[0]);
  }

  void setSessionType(SessionType sessionType1) {
    setCachedValue(getProperties().SESSION_TYPE, sessionType1);
  }

  /**
   * Caches the resolved source view between calls; it is replaced when the stored view id changes
   * and reset to null when there is no source.
   */
  private View m_source = null;

  /**
   * An absent SOURCE_VIEW gives id -1 and a null result. Otherwise the cached view is reused while
   * its view id matches. If not, the server is asked, and when it has no such view a placeholder
   * View is built from this view's project and type data and given the id. Example: id 5 unknown
   * to the server gives a new View with id 5. A referent view of this package's view is replaced
   * by the view itself.
   */
  public View getSourceView() {
    View view = (View)getValue(getProperties().SOURCE_VIEW);
    int vid = view != null ? view.getID() : -1;
    if (vid != -1) {
      if (m_source == null || m_source.getViewID() != vid) {
        m_source = getServer().findView(vid);
        if (m_source == null) {
          View v = getView();
          TypedResource_Data data = new TypedResource_Data(v.getType().getTypeData());
          m_source = new View(getServer(), v.getProject(), data);
          m_source.setViewID(vid);
        }
        if (getView().isReferentView(m_source.getID())) {
          m_source = getView();
        }
      }
    }
    else
      m_source = null;
    return m_source;
  }

  /**
   * Stores the view id, or -1 for null, and primes the cache so the next getSourceView can reuse
   * the object.
   */
  void setSourceView(View view) {
    int vid = view != null ? view.getViewID() : -1;
    setCachedValue(getProperties().SOURCE_VIEW, new Integer(vid));
    m_source  = view;
  }

  /**
   * Not cached. Like the source view, it is replaced by this package's own view when the stored
   * one is a referent view of it.
   */
  public View getTargetView() {
    View view = (View)getValue(getProperties().TARGET_VIEW);
    if (view != null && getView().isReferentView(view.getID())) {
      view = getView();
    }
    return view;
  }

  /**
   * Dereferences the view, so it needs a non-null argument; there is no -1 path here as in
   * setSourceView.
   */
  void setTargetView(View view) {
    setCachedValue(getProperties().TARGET_VIEW, new Integer(view.getViewID()));
  }

  public State getState() {
    return State.fromValue(getEnumeratedValues(getProperties().STATE)[0]);
  }

  public User getResponsibility() {
    return (User)getValue(getProperties().RESPONSIBILITY);
  }

  /**
   * A null user is stored as -1.
   */
  public void setResponsibility(User user) {
    int uid = user != null ? user.getID() : -1;
    setCachedValue(getProperties().RESPONSIBILITY, new Integer(uid));
  }

  /**
   * Reads the raw stored id and compares it with the server's logged-in user, without building a
   * User object.
   */
  public boolean isMyResponsibility() {
    int uid = getIntegerValue(getProperties().RESPONSIBILITY);
    return uid == getServer().getLoggedInUser().getID();
  }

  /**
   * New packages and a TRANSACTION_ID of -1 both give null. Otherwise a new Transaction is built
   * on each call from the stored id, the committing user and the commit time, so callers should
   * not count on identity.
   */
  public Transaction getCommitTransaction() {
    if (isNew())
      return null;
    int transactionID = getIntegerValue(getProperties().TRANSACTION_ID);
    if (transactionID == -1)
      return null;
    Transaction result = new Transaction(getServer(), transactionID);
    result.setUserID((Integer) getDefaultValue(getProperties().COMMITTED_BY));
    result.setDateTime(getDateTimeValue(getProperties().COMMITTED_TIME));
    return result;
  }

  public boolean isActive() {
    return !isCommitted();
  }

  /**
   * Commit status comes from TRANSACTION_ID alone (-1 means not committed), not from the State
   * property.
   */
  public boolean isCommitted() {
    return (getIntegerValue(getProperties().TRANSACTION_ID) != -1);
  }

  /**
   * The label getters all return null for an uncommitted package, even if a value is stored.
   */
  public Label getPreCommitViewLabel() {
    return isCommitted() ? (Label)getValue(getProperties().PRE_COMMIT_VIEW_LABEL) : null;
  }

  public Label getPostCommitViewLabel() {
    return isCommitted() ? (Label)getValue(getProperties().POST_COMMIT_VIEW_LABEL) : null;
  }

  public Label getPreCommitRevisionLabel() {
    return isCommitted() ? (Label)getValue(getProperties().PRE_COMMIT_REVISION_LABEL) : null;
  }

  public Label getPostCommitRevisionLabel() {
    return isCommitted() ? (Label)getValue(getProperties().POST_COMMIT_REVISION_LABEL) : null;
  }

  /**
   * Nothing is sent when the package is clean. A new revision is requested unless the package is
   * uncommitted and already has recorded changes. Example: uncommitted with three changes gives
   * editFlags 102. When executeCommand is true the macro runs at once and null is returned;
   * otherwise the caller gets the macro to run later.
   */
  CommandMacro putObject(SharedData options, boolean executeCommand) {
    Property[] properties = options.objectProperties;
    String comment = options.comment;
    if (!isDirty())
      return null;
    boolean newRevision = true;
    if (!isCommitted()) {
      if (getChanges().size() > 0)
        newRevision = false;
    }
    // edit flags: 1 creates a new revision, 102 does not
    int editFlags = newRevision ? 1 : 102;
    Server server = getServer();
    CommandMacro macro = new CmdPutViewMemberData(this, properties, comment, new TypedResource_Marshaler(), editFlags, false, options);
    if (executeCommand)
      macro.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(getView()).getID(), this.getType().getClassID());
    else
      return macro;
    return null;
  }

  /**
   * Returns the cached name, which may be null.
   */
  public String toString(){
    return getName();
  }

  /**
   * Created on first getChanges, and populate runs only then. A new package's collection starts
   * populated, so no server fetch happens for it.
   */
  private LiveChangeCollection m_changes;
  public ChangeCollection getChanges() {
    if (m_changes == null) {
      m_changes = new LiveChangeCollection(this);
      m_changes.getCache().populate();
    }
    return m_changes;
  }

  /**
   * Called from the get-changes macro's pop once for each change record. It reads one Change from
   * the stream and stamps it with the time and user read from that package's block header.
   */
  protected Change addChange(Command cmd, View view, double time, int uid)
    throws IOException {
    Change result = new Change(this);
    result.readFrom(cmd, view, false);
    result.setCreatedTime(time);
    result.setCreatedBy(uid);
    addChange(result);
    return result;
  }

  /**
   * Records the change built from the difference and, when asked, a second reversed change; only
   * the first is returned.
   */
  protected Change addChange(ItemDifference difference, boolean needReverseTarget) {
    Change change = new Change(this, difference);
    addChange(change);
    if (needReverseTarget) {
      Change changeReverseTarget = new Change(this, difference, true);
      addChange(changeReverseTarget);
    }
    return change;
  }

  /**
   * recordChange lifts the collection's read-only flag for the add and restores it in a finally
   * block.
   */
  void addChange(Change change) {
    ((LiveChangeCollection)getChanges()).recordChange(change);
  }

  /**
   * Committed packages open read-only and others open editable.
   */
  public ChangeSession open() {
    return open(isCommitted());
  }

  /**
   * Both restore and restart refuse committed packages. They differ from each other only in the
   * last two flags handed to ChangeSession.open.
   */
  public ChangeSession restore() {
    if (isCommitted())
      throw new IllegalStateException(Res.getString("COMMITTED_SESSION_IS_READ_ONLY"));
    return ChangeSession.open(this, getSourceForChangeSession(), false, false, false);
  }

  public ChangeSession restart() {
    if (isCommitted())
      throw new IllegalStateException(Res.getString("COMMITTED_SESSION_IS_READ_ONLY"));
    return ChangeSession.open(this, getSourceForChangeSession(), false, true, true);
  }

  /**
   * Throws only for an editable session on a committed package; a read-only request always goes
   * through.
   */
  public ChangeSession open(boolean readOnly) {
    if (isCommitted() && !readOnly)
      throw new IllegalStateException(Res.getString("COMMITTED_SESSION_IS_READ_ONLY"));
    return ChangeSession.open(this, getSourceForChangeSession(), readOnly, false, true);
  }

  /**
   * Protected hook that tells ChangeSession.open which view member to open; here it is the package
   * itself.
   */
  protected ViewMember getSourceForChangeSession() { return this; }

  /**
   * An uncommitted package resolves to an empty read-only collection. For a committed one, the
   * first pass maps each typed change's target VMID to its item in the target view, or to a
   * disembodied item marked deleted when the view lacks it. If two changes share a VMID, the later
   * put wins.
   */
  public ViewMemberCollection resolve() {
    if (!isCommitted()) {
      ViewMemberCollection result = new ViewMemberCollection();
      result.setReadOnly(true);
      return result;
    }
    ChangeCollection changes = getChanges();
    int num = changes.size();
    Variant.TSHashMap vmids = new Variant.TSHashMap();
    for (int i=0; i<num; i++) {
      Change change = (Change)changes.get(i);
      if (change.getChangeType() != null) {
        LinkValue link = change.getTargetLink();
        if (link != null) {
          Item.Type itemType = (Item.Type)getServer().getTypes().find(link.getClassID());
          Item item = getTargetView().findItem(itemType, link.getVMID());
          if (item == null) {
            item = getTargetView().getDisembodiedItem(itemType, link.getVMID());
                        item.markDeleted(true, false);
          }
          vmids.put(new Integer(link.getVMID()), item);
        }
      }
    }
    ViewMemberCollection deletedItems = new ViewMemberCollection();
    deletedItems.addAll(vmids.values());
    // Loads the collected items in one batch before the second pass reads them.
    deletedItems.getCache().populate((com.cylavan.PropertyCollection)null);
    ViewMemberCollection result = new ViewMemberCollection();
    // The second pass keeps only target items in this package's view. A disembodied target is
    // swapped for the item mapped to its VMID in the first pass.
    for (int i=0; i<num; i++) {
      Change change = (Change)changes.get(i);
      if (change.getChangeType() != null) {
        Item item = change.getTargetItem();
        if (item != null && item.getView().getID() == getView().getID()) {
          if (item.isDisembodied() && vmids.containsKey(new Integer(item.getVMID())))
            result.add(vmids.get(new Integer(item.getVMID())), false);
          else
            result.add(item, false);
        }
      }
    }
    result.setReadOnly(true);
    return result;
  }
  
  /**
   * Sources are packages whose VMID is lower than this package's; getReplayTargets asks for the
   * higher ones through the same helper.
   */
  public ChangePackageCollection getReplaySources() {
    TraceFinder f = getServer().getApplication().getTraceFinder();
    TraceCollection traces = f.getTraces(this, TraceFinder.Direction.ANY, TraceFinder.PinType.ANY);
    return getReplays(this, findLinks(), true, false, traces);
  }

  public ChangePackageCollection getReplayTargets() { 
    TraceFinder f = getServer().getApplication().getTraceFinder();
    TraceCollection traces = f.getTraces(this, TraceFinder.Direction.ANY, TraceFinder.PinType.ANY);
    return getReplays(this, findLinks(), false, true, traces); 
  }
  
  /**
   * Direct links count only when the child is a change package: a child VMID below the parent's is
   * a source, one above is a target. Example: parent 40 and child 12 give a source. Traces count
   * only when both ends are change-package links and this package is one of them; the other end is
   * then classed by the same lower-or-higher VMID rule.
   */
  static ChangePackageCollection getReplays(ChangePackage cp, Link[] links, boolean fromSource, boolean toTarget, TraceCollection traces) {
    ChangePackageCollection result = new ChangePackageCollection();
    for (int i=0; i<links.length; i++) {
      Link link = links[i];
      Link.Endpoint child = link.getChildEndpoint();
      if (child.getType() instanceof ChangePackage.Type) {
        int sid = link.getParentEndpoint().getVMID();
        int did = child.getVMID();
        if (fromSource && did < sid)
          result.add(link.resolveChild(), false);
        if (toTarget && did > sid)
          result.add(link.resolveChild(), false);
      }
    }
    // Gathers the matching trace ends for the batched history fetch described below.
    Vector histories = new Vector();
    for (int i=0; i<traces.size(); i++) {
      Trace trace = traces.getAt(i);
      LinkValue source = trace.getSource();
      LinkValue target = trace.getTarget();
      if (source != null && target != null && source.isCylaVanLink() && target.isCylaVanLink() && source.getClassID() == cp.getServer().getTypes().CHANGE_PACKAGE.getClassID() && target.getClassID() == cp.getServer().getTypes().CHANGE_PACKAGE.getClassID()) {
        if (source.getVMID() == cp.getVMID()) {
          if (fromSource && target.getVMID() < source.getVMID())
            histories.add(target);
        }
        else if (target.getVMID() == cp.getVMID()) {
          if (toTarget && source.getVMID() > target.getVMID())
            histories.add(source);
        }
      }
    }
    // On 12.0 servers, the histories of all matched trace ends are fetched in one batch before
    // toCylaVanItem() resolves them. The second loop's filter must match the first so the batch
    // covers every item resolved.
    if (cp.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
      LinkValue.getHistory((LinkValue[])histories.toArray(new LinkValue[0]));
    // Repeats the first trace pass and converts each matched end into an item for the result.
    for (int i=0; i<traces.size(); i++) {
      Trace trace = traces.getAt(i);
      LinkValue source = trace.getSource();
      LinkValue target = trace.getTarget();
      if (source != null && target != null && source.isCylaVanLink() && target.isCylaVanLink() && source.getClassID() == cp.getServer().getTypes().CHANGE_PACKAGE.getClassID() && target.getClassID() == cp.getServer().getTypes().CHANGE_PACKAGE.getClassID()) {
        if (source.getVMID() == cp.getVMID()) {
          if (fromSource && target.getVMID() < source.getVMID())
            result.add(target.toCylaVanItem(), false);
        }
        else if (target.getVMID() == cp.getVMID()) {
          if (toTarget && source.getVMID() > target.getVMID())
            result.add(source.toCylaVanItem(), false);
        }
      }
    }
    // The result is read-only, and the same holds for resolve() and the change collection.
    result.setReadOnly(true);
    return result;
  }
  
  /**
   * Does nothing unless the server reports supportsReleaseTwelveZeroFeatures. Otherwise it
   * collects the changes' source links (getSource true) or target links and fetches their
   * histories in one batch call.
   */
  void getChangeHistory(boolean getSource) {
    if (!getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
      return;
    Change[] changes = (Change[])getChanges().toArray(new Change[0]);
    Vector histories = new Vector();
    for (int i=0; i<changes.length; i++) {
      LinkValue link = null;
      if (getSource)
        link = changes[i].getSourceLink();
      if (link != null)
        histories.add(link);
      if (getSource == false)
        link = changes[i].getTargetLink();
      if (link != null)
        histories.add(link);
    }
    LinkValue.getHistory((LinkValue[])histories.toArray(new LinkValue[0]));
  }
  
    /**
     * Read-only to outside callers: every internal change (recordChange, the cache's refresh and
     * discard) sets read-only to false and restores it in a finally block. Elements come from the
     * get-changes macro, and pending changes go out through commit.
     */
    static final class LiveChangeCollection extends ChangeCollection {
        /**
         * Supports only the empty property set: any non-null, non-empty PropertyCollection passed
         * to populate or isRefreshRequired throws UnsupportedOperationException.
         */
        private static final class CacheServiceEx implements CacheService {
            private final LiveChangeCollection m_changes;
      private boolean m_isPopulated;

            /**
             * The populated flag is a copy taken when getCache is called, so marking this service
             * populated does not change the collection's own m_isPopulated.
             */
            private CacheServiceEx(LiveChangeCollection changes, boolean isPopulated) {
                m_changes = changes;
                m_isPopulated = isPopulated;
            }

            /**
             * Refreshes only if this service is not yet marked populated, and refresh still checks
             * isRefreshRequired before loading anything.
             */
            public void populate(com.cylavan.PropertyCollection propertyInfo) {
                if (propertyInfo != null && propertyInfo.size() > 0)
                    throw new UnsupportedOperationException();
                if (!areElementsPopulated())
                    refresh(propertyInfo);
            }

            public boolean areElementsPopulated() {
                return m_isPopulated;
            }

            /**
             * Always false, whatever is loaded, because the collection carries no property values.
             */
            public boolean isPopulated(com.cylavan.PropertyCollection propertyInfo) {
                return false; // this collection does not support properties,
                // so it can never be "populated"
            }

            /**
             * Delegates to the collection: a reload is needed only for a committed package whose
             * list is still empty.
             */
            public boolean isRefreshRequired(com.cylavan.PropertyCollection propertyInfo) {
                if (propertyInfo != null && propertyInfo.size() > 0)
                    throw new UnsupportedOperationException();
                return m_changes.isRefreshRequired();
            }

            /**
             * Synchronizes on the collection so concurrent refreshes run one after another. It
             * clears the list and reloads it from the server, and read-only is restored even if
             * loading throws. The service is marked populated even when no reload was needed.
             * Example: an uncommitted package loads nothing and is marked populated.
             */
            public void refresh(com.cylavan.PropertyCollection propertyInfo) {
                synchronized (m_changes) {
                    if (isRefreshRequired(propertyInfo))
                    {
                        try
                        {
                            m_changes.setReadOnly(false);
                            m_changes.clear();
                            m_changes.refresh();
                        }
                        finally
                        {
                            m_changes.setReadOnly(true);
                        }
                    }
                    m_isPopulated = true;
                }
            }

            /**
             * Empties the list and marks this service unpopulated; the finally block puts
             * read-only back.
             */
            public void discard() {
                try
                {
                    m_changes.setReadOnly(false);
                    m_changes.clear();
                    m_isPopulated = false;
                } finally {
                    m_changes.setReadOnly(true);
                }
            }

            /**
             * These no-argument overloads pass an empty PropertyCollection, which passes the size
             * checks above.
             */
            public boolean isPopulated() {
                return isPopulated(new com.cylavan.PropertyCollection());
            }

            public boolean isRefreshRequired() {
                return isRefreshRequired(new com.cylavan.PropertyCollection());
            }

            public void populate()
            {
                populate(new com.cylavan.PropertyCollection());
            }

            public void refresh()
            {
                refresh(new com.cylavan.PropertyCollection());
            }

            /**
             * Counts as discarded whenever the list is empty, including a package that simply has
             * no changes.
             */
            public boolean isDiscarded() {
                return m_changes.isEmpty();
            }
        }
		private final ChangePackage m_cp;
		private boolean m_isPopulated;

		public LiveChangeCollection(ChangePackage cp) {
			m_cp = cp;
            // A new package has nothing stored on the server, so it starts populated and its cache
            // never fetches.
            m_isPopulated = m_cp.isNew();
			// Makes sure the Change type's properties are loaded before any Change is read or
			// written through this collection.
			m_cp.getServer().getTypes().CHANGE.ensureProperties();
		}

		public void recordChange(Change change)
        {
            try
            {
                setReadOnly(false);
                add(change, false);
            } finally {
                setReadOnly(true);
            }
        }

        public CacheService getCache() {
            return new CacheServiceEx(this, m_isPopulated);
        }

        /**
         * Committed and still empty. An uncommitted package never triggers a reload here, so its
         * list holds only changes recorded in this session.
         */
        private boolean isRefreshRequired() {
            return (m_cp.getCommitTransaction() != null) && (this.size() == 0);
        }

        /**
         * When the server lacks supportsReleaseTwelveFiveFeatures and the package's view is a
         * reference view, the command runs in the parent view's session; otherwise it uses the
         * package's own view. Results arrive through the macro's pop, which calls the package's
         * addChange and so recordChange.
         */
        private void refresh() {
            Server server = m_cp.getServer();
            CommandMacro macro = getPopulateCommand(server);
            View view = !server.getSupportedFeatures().supportsReleaseTwelveFiveFeatures() && m_cp.getView().isReference() ? m_cp.getView().getParentView() : m_cp.getView();
                        view.isReference();
            macro.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(view).getID(), getComponentID(server));
        }

        /**
         * Makes the same view choice as refresh and wraps this single package in a
         * ChangePackageCollection for the macro.
         */
        private CommandMacro getPopulateCommand(Server server)
        {
            View view = !server.getSupportedFeatures().supportsReleaseTwelveFiveFeatures() && m_cp.getView().isReference() ? m_cp.getView().getParentView() : m_cp.getView();
            return getPopulateCommand(view, new ChangePackageCollection(m_cp));
        }

        /**
         * Public static entry point, so one command can fetch the changes of several packages in a
         * single round trip.
         */
        public static CommandMacro getPopulateCommand(View view, ChangePackageCollection cc) {
            return new CommandMacroEx01(view, cc);
        }

        /**
         * Takes a snapshot of the packages and their object IDs at construction. push writes the
         * count and then each ID, and pop reads one block per package: ID, time, user, change
         * count, then that many change records. Example: push writes 2, 101, 205, and pop then
         * expects a block for each of 101 and 205.
         */
        private static final class CommandMacroEx01 extends CommandMacro
        {
            private final ChangePackage[] cc;
            private final int[] oids;
            private Variant.TSHashMap h;
            private View m_View;

            private CommandMacroEx01(View view, ChangePackageCollection cc)
            {
                this.cc = (ChangePackage[]) cc.toArray(new ChangePackage[0]);
                this.oids = new int[this.cc.length];
                for (int i = 0; i < this.cc.length; i++)
                    this.oids[i] = this.cc[i].getObjectID();
                // Filled during push, so pop must run after push on the same instance for its ID
                // lookup to work.
                h = new Variant.TSHashMap();
                m_View = view;
            }

            public boolean isRetrySupported()
            {
                return isRetrySupportedForEditCommand();
            }             

            public void push(Command cmd) throws IOException {
                cmd.writeInt(cc.length);
                for (int i = 0; i < cc.length; i++) {
                    ChangePackage cp = cc[i];
                    int id = oids[i];
					cmd.writeInt(oids[i]);
                    h.put(new Integer(id), cp);
                }
            }

            /**
             * An ID not sent in push triggers Assert.internalError. Every change in a block gets
             * that block's time and user.
             */
            public void pop(Command cmd) throws IOException {
                int n = cmd.readInt();
                for (int i = 0; i < n; i++) {
                    int id = cmd.readInt();
                    ChangePackage cp = (ChangePackage) h.get(new Integer(id));
                    if (cp == null)
                        Assert.internalError("CHANGE_PACKAGE_CMD_GET_CHANGES.pop(), id=" + id);
                    double time = cmd.readDouble();
                    int uid = cmd.readInt();
                    int nn = cmd.readInt();
                    for (int j = 0; j < nn; j++)
                        cp.addChange(cmd, m_View, time, uid);
                }
            }

            CommandRoute getCommandRoute() {
                return m_populateCommandRoute;
            }
        }

        /**
         * A single route shared by every get-changes macro, built once in the static initializer.
         */
        private static final CommandRoute m_populateCommandRoute;
        static
        {
            m_populateCommandRoute = new CommandRoute(Integer.MIN_VALUE, 0, 10402, "CHANGE_PACKAGE_CMD_GET_CHANGES");
        }

        /**
         * Must be called inside a server transaction, or an internal error is raised; update()
         * reaches it only after the package itself is saved. Every change in the collection is
         * sent, not just new ones.
         */
        public void commit()
        {
            Server server = m_cp.getServer();
            if (!server.isInTransaction())
                Assert.internalError("LiveChangeCollection.commit()");
            CommandMacro macro = new CommandMacroEx02(this);
            macro.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(m_cp.getView()).getID(), getComponentID(server));
        }

        /**
         * Takes a snapshot of the changes at construction, so changes recorded later are not sent.
         * push writes the package's object ID, the count and each change, and pop reads one
         * assigned ID per change.
         */
        private static final class CommandMacroEx02 extends CommandMacro
        {
            LiveChangeCollection m_lcc;

            Change[] m_cc;

            Change.Type.PropertyCollection m_pp;

            ChangePackage.Type.PropertyCollection m_cpp;

            Property m_idProperty;

            int m_cpoid;

            CommandMacroEx02(LiveChangeCollection lcc)
            {
                m_lcc = lcc;
                m_cpoid = m_lcc.m_cp.getObjectID();
                m_cc = (Change[])lcc.toArray(new Change[0]);
                m_pp = (Change.Type.PropertyCollection)m_lcc.m_cp.getServer().getTypes().CHANGE.getProperties();
                m_cpp = (ChangePackage.Type.PropertyCollection)m_lcc.m_cp.getServer().getTypes().CHANGE_PACKAGE.getProperties();
                // The Change ID property is looked up once here so pop can write each assigned ID
                // without searching again.
                m_idProperty = m_pp.find("ID");
            }

            public boolean isRetrySupported()
            {
                return true;
            }             

            public void push(Command cmd)
                throws IOException
            {
                cmd.writeInt(m_cpoid);
                cmd.writeInt(m_cc.length);
                for (int i = 0; i < m_cc.length; i++)
                    m_cc[i].writeTo(cmd);

            }

            public void pop(Command cmd)
                throws IOException
            {
                int n = cmd.readInt();
                // The reply must carry exactly as many IDs as were pushed; a mismatch reports the
                // count received and the collection's current size.
                if (n != m_cc.length)
                    Assert.internalError((new StringBuffer()).append("CHANGE_PACKAGE_CMD_ADD_CHANGES.pop(); n=").append(n).append("; s=").append(m_lcc.size()).toString());
                // IDs are matched to changes by position, so the reply must keep the order of
                // push. After its ID is set, each change's onCommit receives the change-package
                // properties.
                for (int i = 0; i < m_cc.length; i++)
                {
                    int id = cmd.readInt();
                    Change t = m_cc[i];
                    t.setIntegerValue(m_idProperty, id);
                    t.onCommit(m_cpp);
                }

            }

            CommandRoute getCommandRoute()
            {
				return m_addCommandRoute;
            }

        }

        /**
         * A single route shared by every add-changes macro, built once in the static initializer.
         */
        private static final CommandRoute m_addCommandRoute;
        static
        {
            m_addCommandRoute = new CommandRoute(Integer.MIN_VALUE, 0, 10403, "CHANGE_PACKAGE_CMD_ADD_CHANGES");
        }
	}

}
