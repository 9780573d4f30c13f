package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.DotNotation;
import com.cylavan.util.Platform;

import java.io.IOException;

public final class Link {

    private static final String EMPTY = "";

    // ----------------------------------------------------------------------------------------
    //                                     Attributes
    // ----------------------------------------------------------------------------------------

    private View m_view;
    private int m_ID;
    
    /** 
     * The link's parent endpoint, which is the source of the link.
     */
    Endpoint m_parent;            
    
    /** 
     * The link's child endpoint, which is the destination of the link.
     */
    Endpoint m_child;   
    
    /* The user ID of the user who created this link. */
    int m_createdUserID;
    /* The user who created this link. */
    User m_createdUser;
    
    // The time the link was created.
    DateTime m_createdTime;
    
    String m_comment;
    int m_folderItemID; // The objectID of the item that sent back this link.
    
    /**
     * Notified on add, change and removal when set.
     */
    private LinkCache m_cache;

    // ----------------------------------------------------------------------------------------
    //                               Creation/Initialization
    // ----------------------------------------------------------------------------------------

    
    /**
     * For use on the server locally.
     * @param parentMember must be non-null member of a local view.
     * @param childMember must be non-null; may be a local or a remote member.
     */
    public Link(ViewMember parentMember, int parentRevision, ViewMember childMember, int childRevision) {
        // The link's view is always the parent member's view.
        m_view = parentMember.getView();
        
        m_parentViewMember = parentMember;
        m_childViewMember  = childMember;
        
        // The first revisions are kept apart from the endpoints and are sent as their own fields
        // on create. The endpoints themselves start with revision -1 and no dot notation, so they
        // report as unpinned either way.
        m_nFirstParentRevision = parentRevision;
        m_nFirstChildRevision  = childRevision;
        
        // The object ID is only recorded when a specific revision is given.
        int objectID = (parentRevision == -1 ? -1 : parentMember.getObjectID());
        
        // Passing -1 as the revision makes this endpoint unpinned. The object ID is still recorded
        // when a first revision was given.
        m_parent = new Endpoint(this,
                                parentMember.getType(),
                                parentMember.getVMID(),
                                objectID,
                                -1,
                                null,
                                parentMember.getView().getViewID(),
                                getParentFolderID(parentMember));

        // Same rule as the parent: the object ID is recorded only with a first revision.
        objectID = (childRevision == -1 ? -1 : childMember.getObjectID());
        m_child = new Endpoint(this,
                               childMember.getType(),
                               childMember.getVMID(),
                               objectID,
                               -1,
                               null,
                               childMember.getView().getViewID(),
                               getParentFolderID(childMember));

        // -1 marks a link the server has not created yet; update() uses it to choose create over
        // update.
        m_ID = -1;
        m_comment = "";
    }

    
    /**
     * This constructor is for use on the server locally.
     * 
     * This constructor creates a new unpinned link.
     * @param parentMember must be non-null member of a local view.
     * @param childMember must be non-null; may be a local or a remote member.
     */
    public Link(ViewMember parentMember, ViewMember childMember)
    {
        // Both revisions -1: nothing is pinned.
        this (parentMember, -1, childMember, -1);
    }

    /**
     * This class captures the information associated with one of the ends (child or parent)
     * of a link.
     */
    public static final class Endpoint { 
                 
        private Link   m_parentLink; 
       
        ViewMember.Type m_type;  
        
        /** The VMID of the view member that this endpoint represents. */
        private int    m_VMID; 
        
        /** 
         * The object ID of the specific revision of the item this endpoint
         * represents. This object ID is constant across all revisions of the same
         * item.
         */
        private int    m_objectID; 
        /**
         * -1 means unpinned.
         */
        private int    m_revisionNumber;
        
        /** 
         * The dot-notation of the specific revision of the item this endpoint
         * represents.
         */
        private DotNotation m_dotNotation; 
        
        /**
         * The view ID that corresponds to this endpoint. Note that this may
         * be a different view than the "default" view, which is returned by
         * the getView() method.
         */
        private int m_viewID;
        
        /**
         * The OID of the folder containing the item represented by this endpoint. This
         * OID is not necessarily (a revision of) the parent folder of the item. Resolution
         * of the parent should instead consult the view member corresponding to the item.
         * Most clients should not use this value for a pointer to the parent folder.
         */
        private int m_folderObjectID;
        

        /*
         * There are 2 ways to create a pinned endpoint. One, by giving
         * an object ID and a revision number, or two, by giving a dot-notation.
         */
        Endpoint(Link parent, Type type, int VMID, int objectID, int revisionNumber, DotNotation dotNotation, int viewID, int folderObjectID) {
            // Sets the view and folder IDs to -1 first; the values below overwrite them.
            this(parent);

            /*
             * If dotNotation is not null, the link is partially pinned because the revision
             * of the endpoint is no longer a view member in the default view
             * of the project. Don't know the objectID/revision number of
             * such a revision.
             */

            // Verify the parameters.
            if (parent == null)
                Assert.internalError("Endpoint.Endpoint(), parentLink=null");

            if (type == null)
                Assert.internalError("Endpoint.Endpoint(), type=null");

            // VMIDs must be zero or greater. For the view ID only -1 is rejected.
            if (VMID <= -1)
                Assert.internalError("Endpoint.Endpoint(), vmid=-1");

            if (viewID == -1)
                Assert.internalError("Endpoint.Endpoint(), viewID=-1");

            // Initialize the data members.
            m_type = (ViewMember.Type)type; // checked to be non-null
            m_VMID = VMID;
            m_objectID = objectID;
            m_revisionNumber = revisionNumber;
            m_dotNotation = dotNotation;
            m_viewID = viewID;
            m_folderObjectID = folderObjectID;
        }

        
        /**
         * Shell endpoint. Fields not set here keep Java defaults: type null, VMID 0, object ID 0,
         * revision 0, so isPinned() is true until copyInto() fills it. Only use it as a target for
         * copyInto().
         */
        Endpoint(Link parent) {
            m_parentLink = parent;  
            m_viewID = -1;
            m_folderObjectID = -1;
        }

        
        public ViewMember.Type getType() {
            return m_type;
        }
        
        public int getVMID() {
            return m_VMID;
        }
        
        /**
         * Returns the object id associated with this endpoint.
         */
        public int getObjectID() {
            return m_objectID;
        }

        /**
         * Returns the revision number associated with this endpoint, or -1 if
         * the endpoint is not pinned.
         */
        public int getRevisionNumber() {
            return m_revisionNumber;
        }
        
        /**
         * Returns the dot-notation associated with this endpoint.
         */
        public DotNotation getDotNotation() {
            return m_dotNotation;
        }

        Link getParent() {
            return m_parentLink;
        }
        
        /**
         * Returns the view ID of the view that corresponds to this endpoint.
         * Note that this may be a different view than the "default" view,
         * which is returned by the getView() method.
         */
        public int getViewID() {
            return m_viewID;
        }
        
        /**
         * Returns the object ID of the folder containing the item
         * represented by this endpoint. This object ID is not necessarily
         * (a revision of) the folder into which the item is (currently)
         * placed.  Most clients should not use this value for a pointer
         * to the parent folder.
         */
        public int getFolderObjectID() {
            return m_folderObjectID;
        }
        
        /**
         * For use on the server locally.
         */
        public boolean isPinned() {
            // Pinning depends on the revision number alone; the dot notation is not consulted.
            return (getRevisionNumber() != -1);
        }
        
        /**
         * A disembodied member is a member that is has no view associated with it.
         * The view it would otherwise be in has been removed, along with all other
         * view members for the item associated with the member.
         */
        public ViewMember getDisembodiedViewMember() {
            // Uses this link's view, not the endpoint's own view ID.
            return m_parentLink.getView().getDisembodiedViewMember(m_type, m_VMID);
        }
        
        /**
         * Returns the thin object correspond to the same item that this
         * endpoint represents.
         */
        public ViewMember resolve() {
            // First, check if the link is local.
            if (getView().getID() == m_viewID) { // test for local link.
                return resolve(getView(), null);
            }
            
            // The link is remote.
            Server server = getView().getProject().getServer();
            
            // ------------------------------------------------------------------------------------
            // This is a hacky way of finding an item's project. The problem is that we don't know which 
            // project an item id belongs to, since the disembodied link
            // will contain a view id but not a project id! There is not a lot to be done in this case
            // but let's go for a simple strategy which covers most of
            // the cases.
            
            // Get the disembodied item. 
            if ((m_type instanceof Item.Type) || 
                (m_type instanceof TreeItem.Type)) {
                // Items are looked up through the project of their newest revision, so the
                // revision array must not be empty.
                Item item = (Item)getDisembodiedViewMember();
                ViewMemberRevision[] revisions = item.getViewMemberRevisions();
                
                // Use the project of the last revision to find the item.
                Item localItem = Application.findItem(server.findProject(revisions[revisions.length -1].getProject().getID()), (Item.Type)m_type, m_viewID, m_VMID);
                if (localItem != null)
                    return getRevision(localItem, null);
                
                // Null when the item is not found in that project. Non-item types fall through and
                // are resolved in the view with this endpoint's view ID.
                return null;
            }
            
            // The type is not item. 
            // The assumption is that since the view ID is almost always correct, cross-project link
            // resolution is not supported, so this code does not work cross-project. It is
            // necessary because link endpoints do not have a project. 
            return resolve(server.findView(m_viewID), null);
        }
        

        ViewMember resolve(View view, ViewMemberCollection.HistoryContainer container) {
            // The view must be the one this endpoint was recorded in; another view's VMIDs would
            // address a different member.
            if (view.getViewID() != m_viewID)
                 Assert.internalError("View.resolve(); v1=" + view.getViewID() + ", v2=" + m_viewID);
            
            ViewMember member = view.findViewMember(m_type, m_VMID);
            return getRevision(member, container);
        }
        
        /**
         * Only a pinned endpoint whose member is not already that exact revision searches history.
         * The match is by dot notation, not by object ID and revision number. If no history entry
         * matches, the member itself is returned, and a null member is returned unchanged.
         */
        private ViewMember getRevision(ViewMember member, ViewMemberCollection.HistoryContainer container) {
            /*If the end-point is pinned and is different from the view member*/
            if (member != null && isPinned() && (m_objectID != member.getObjectID() || m_revisionNumber != member.getRevisionNumber())) {
                ViewMemberCollection history = null;
                
                // History from the caller's container is used first; the member's own history is
                // the fallback when the container has none for it.
                if (container != null)
                    history = container.getHistory(member);
                
                if (history == null)
                    history = member.getHistory();
                
                /*Find the endpoint revision*/
                for (int i = 0; i < history.size(); ++i) {
                    ViewMember revision = (ViewMember) history.get(i);
                    
                    if (m_dotNotation.equals(revision.getDotNotation()))
                        return revision;
                }
            }

            return member;
        }
        
        /**
         * Looks the member up in this link's view, not the endpoint's view ID. A pinned endpoint
         * picks the history entry with the same dot notation and falls back to the disembodied
         * member itself.
         */
        ViewMember resolveToDisembodiedRevision() {
            View view = getView();
            int vmid = getVMID();
            ViewMember viewMember = view.getDisembodiedViewMember(getType(), vmid);
            
            if (isPinned()) {
            	ViewMemberCollection history = viewMember.getHistory();
                int nCount =  history.size();
                
                for (int i = 0; i < nCount; ++i) {
                	ViewMember vm = history.getAt(i);
                	
                    if (getDotNotation().equals(vm.getDotNotation()))
                    	return vm;
                }
            }
            return viewMember;
        }
        
        
        
        /**
         * The object ID, revision number and dot notation are compared only when both endpoints
         * are pinned. Two unpinned endpoints can match even when those fields differ.
         */
        public boolean isEqualTo(Endpoint other) {
            if (this == other)
                return true;
            
            if (other == null)
                return false;
            
            // m_parentLink not compared.
            
            if (m_VMID != other.m_VMID)
                return false;
        
            // if isPinned() of one endpoint is not equal to that of the other,
            // then the two links can't be equal.
            if (isPinned() != other.isPinned())
                return false;
                        
            if (isPinned()) {
                if(m_objectID != other.m_objectID)
                    return false;
                
                if (m_revisionNumber != other.m_revisionNumber)
                    return false;
                                            
                if(m_dotNotation != null) {
                    if (!m_dotNotation.equals(other.m_dotNotation))
                        return false;
                }
                else if (other.m_dotNotation != null)
                    return false;
            }
            
            if (m_viewID != other.m_viewID)
                return false;
                        
            if (m_type != null) {
                if(!m_type.equals(other.m_type))
                    return false;
            }
            else if (other.m_type != null)
                return false;
            
            if (m_folderObjectID != other.m_folderObjectID)
                return false;
            
            return true;
        }
        
        
        /**
         * Returns a copy of this endpoint.
         */
        public Endpoint copy() {
            // The copy keeps the same parent link.
            return copy(m_parentLink);  
        }
        
        
        /**
         * Returns a copy of this endpoint, with a new parent link. 
         */
     
        Endpoint copy(Link link) {
            Endpoint ep = new Endpoint(link);
            copyInto(ep);
            return ep;
        }
            

        /**
         * Copies every field except the parent link. The DotNotation reference is shared, not
         * duplicated.
         */
        void copyInto(Endpoint other) {
            other.m_VMID = m_VMID;
            other.m_objectID = m_objectID;
            other.m_revisionNumber = m_revisionNumber;
            other.m_dotNotation = m_dotNotation;
            other.m_viewID = m_viewID;
            other.m_type = m_type;
            other.m_folderObjectID = m_folderObjectID;
        }
        
        
        public String getDebugString()  {
            StringBuffer sb = new StringBuffer(200);
            String os = Platform.getEOL();
            
            sb.append("m_isPinned: " + isPinned() + os);
            sb.append("m_type: " + m_type + os);
            sb.append("m_VMID: " + m_VMID + os);
            sb.append("m_objectID: " + m_objectID + os);
            sb.append("m_revisionNumber: " + m_revisionNumber + os);
            sb.append("m_dotNotation: " + m_dotNotation + os);
            sb.append("m_viewID: " + m_viewID + os);
            sb.append("m_folderObjectID: " + m_folderObjectID + os);
            
            return sb.toString();
        }

        /**
         * The link's view, which may differ from the view named by m_viewID.
         */
        View getView() {
            return m_parentLink.getView();
        }
    }


    /** 
     * For use on the server locally; creates a local proxy (meaning it's only for reading/writing). 
     */
    Link(ViewMember vm, Server server, View view) {
        // Endpoints stay null here and must be set before any call that reads them.
        this();
        m_parentViewMember = vm;
        m_view = view;
    }

    
    // ----------------------------------------------------------------------------------------
    //                                     Methods
    // ----------------------------------------------------------------------------------------
                
    
    public Endpoint getParentEndpoint() {
        return m_parent;
    }
    
    
    protected void setParentEndpoint(Endpoint p) {
        m_parent = p;
    }
    

    /**
     * (revisionNumber == -1) if no revision is pinned.
     */
    protected int getFirstParentRevision() {
        return m_nFirstParentRevision;
    }

    
    /**
     * (revisionNumber == -1) if no revision is pinned.
     */
    protected int getFirstChildRevision() {
        return m_nFirstChildRevision;
    }

    
    public Endpoint getChildEndpoint() {        
        return m_child;    
    }
    
    
    protected void setChildEndpoint(Endpoint c) {
        m_child = c;
    }
    
    public int getID() {
        return m_ID;
    }

    
    protected void setID(int nID) {
        m_ID = nID;
    }

    
    protected void setCreatedUserID(int n) {
        m_createdUserID = n;
    }

    
    protected boolean getUpdateComment() {
        return m_bUpdateComment;
    }
   
    protected void setUpdateComment(boolean b) {
        m_bUpdateComment = b;
    }

    
    // Whether parent's revision has been pinned.
    protected boolean getUpdateParentPin() {
        return m_bUpdateParentPin;
    }
      
    
    protected void setUpdateParentPin(boolean b) {
        m_bUpdateParentPin = b;
    }

    
    // Whether child's revision has been pinned. 
    protected boolean getUpdateChildPin() {
        return m_bUpdateChildPin;
    }
    
          
    protected void setUpdateChildPin(boolean b) {
        m_bUpdateChildPin = b;
    }
    
    protected ViewMember getParentForCreate() {
        return m_parentViewMember;
    }

    
    protected ViewMember getChildForCreate() {
        return m_childViewMember;
    }

    
    public int getParentFolderItemID() {
        return m_folderItemID;
    }

    
    protected void setParentFolderItemID(int n) {
        m_folderItemID = n;
    }

    
    public DateTime getCreatedTime() {
        return m_createdTime;
    }

    
    protected void setCreatedTime(DateTime date) {
        m_createdTime = date;
    }

    
    /**
     * Looked up again from the server's user cache on every call.
     */
    public User getCreatedBy() {
        m_createdUser = getServer().findCachedUser(m_createdUserID);
        return m_createdUser;
    }

    
    /** 
     * Returns the view of one of the parent or child members of this link.  
     */
    public View getView() {
        return m_view;
    }
    
    
    public Server getServer() {
        return m_view.getServer();
    }

    
    public String getComment() {
        return m_comment;
    }
    
    
    /**
     * An equal comment is a no-op and leaves the link clean. Otherwise the snapshot is taken
     * before the change.
     */
    public void setComment(String comment) {
        if (! m_comment.equals(comment)) {
            saveCopy();
            m_comment = comment;
            m_bUpdateComment = true;
        }
    }

    /**
     *  Resolves the parent of THIS link; returns a disembodied item that corresponds to the version
     *  of that item required by this link.
     */
    public ViewMember getDisembodiedParent() {    
        // The member used for creation is returned directly when it is already the required
        // revision. That means the same VMID, plus either a matching object ID and revision when
        // pinned, or a non-history member when unpinned. Otherwise the endpoint resolves it from
        // history.
        Endpoint parent = getParentEndpoint();
        
        ViewMember vm = getParentForCreate();
        if (vm != null && vm.getVMID() == parent.getVMID()) {
            if (parent.isPinned()) {
                if (vm.getObjectID() == parent.getObjectID() 
                    && vm.getRevisionNumber() == parent.getRevisionNumber()) {
                    return vm;
                }
            }
            else {
                if (vm.isFromHistory() == false)
                    return vm;
            }
        }
        
        return parent.resolveToDisembodiedRevision();
    }
        

    /**
     *  Resolves the child of THIS link; returns a disembodied item that corresponds to the version
     *  of that item required by this link.
     */
    public ViewMember getDisembodiedChild() {
        // The child has no such shortcut and always resolves through its endpoint.
        Endpoint child = getChildEndpoint();
        return child.resolveToDisembodiedRevision();
    }

    
    /**
     *  Resolves the parent of THIS link to a view member.
     */
    public ViewMember resolveParent() {
        return getParentEndpoint().resolve();
    }

    
    /**
     *  Resolves the child of THIS link to a view member.
     */
    public ViewMember resolveChild() {
        return getChildEndpoint().resolve();
    }

    
    LinkCache getCache() {
        return m_cache;
    }
    
    /**
     * A link belongs to at most one cache. Clearing it with null or setting the same cache again
     * is allowed; switching to a different cache is an internal error.
     */
    protected void setCache(LinkCache cache) {
        if ((m_cache != null) && (cache != null) && (m_cache != cache))
            Assert.internalError("Link.setCache()");
        
        m_cache = cache;
    }
    
    public boolean isEqualTo(Link obj) {
        if (this == obj)
            return true;
        
        if (obj == null)
            return false;
        
        // m_cache is not compared
        // m_view is not compared
        
        if (m_ID != obj.m_ID)
            return false;
                    
        if (m_parent != null) {
            if (!m_parent.isEqualTo(obj.m_parent))
                return false;
        }
        else if (obj.m_parent != null)
            return false;
        
        if (m_child != null) {
            if (!m_child.isEqualTo(obj.m_child))
                return false;
        }
        else if (obj.m_child != null)
            return false;
        
        // m_createdUserID not compared.
        // m_createdUser not compared.
        // m_createdTime not compared.
        
        if (m_comment != null) {
            if (!m_comment.equals(obj.m_comment))
                return false;
        }
        else if (obj.m_comment != null)
            return false;
        
        // m_folderItemID not compared
        
        return true;
    }

    
    /**
     * The snapshot is taken before the endpoint changes, so the cache later sees the old pin. The
     * endpoint is replaced, not mutated, so endpoints handed out earlier keep their old values.
     * Type, VMID, view ID and folder ID are kept; object ID, revision and dot notation come from
     * vm.
     */
    public void pinParent(ViewMember vm) {
        saveCopy();
        m_bUpdateParentPin = true;
        m_parent = new Endpoint(this, m_parent.getType(), m_parent.getVMID(), vm.getObjectID(), vm.getRevisionNumber(), vm.getDotNotation(), m_parent.getViewID(), m_parent.getFolderObjectID());
    }

    
    public void unpinParent() {
        saveCopy();
        m_bUpdateParentPin = true;
        // Unpinning stores -1 for object ID and revision, with an empty dot notation rather than
        // null.
        m_parent = new Endpoint(this, m_parent.getType(), m_parent.getVMID(), -1, -1, new DotNotation(""), m_parent.getViewID(), m_parent.getFolderObjectID());
    }

    
    public void pinChild(ViewMember vm) {
        saveCopy();
        m_bUpdateChildPin = true;
        m_child = new Endpoint(this, m_child.getType(), m_child.getVMID(), vm.getObjectID(), vm.getRevisionNumber(), vm.getDotNotation(), m_child.getViewID(), m_child.getFolderObjectID());
    }

    
    public void unpinChild() {
        saveCopy();
        m_bUpdateChildPin = true;
        m_child = new Endpoint(this, m_child.getType(), m_child.getVMID(), -1, -1, new DotNotation(""), m_child.getViewID(), m_child.getFolderObjectID());
    }

    
    /**
     * The cache is told of the removal only after the server command returns.
     */
    public void delete() {
        Server server = getServer();
        CommandMacro deleteCmd = new CmdDeleteLink(this);
        deleteCmd.execute(
            server.useConnection(), 
            server.getSession().getID(), 
            server.getViewSession(getView()).getID(), 
            server.getComponentID(ServerComponentInfo.PROJECT));
            
        if (m_cache != null)
            m_cache.notifyLinkRemoved(this);
    }

    
    private static final class CmdDeleteLink extends CommandMacro {
        private Link m_Link = null;
        
        public CmdDeleteLink(Link Link) {
            m_Link = Link;
        }
        
        public boolean isRetrySupported() {
            return isRetrySupportedForEditCommand();
        }
        
        /**
         * Sent as link ID, then parent VMID, then child VMID.
         */
        public void push(Command command) throws IOException {
            command.writeInt(m_Link.getID());
            command.writeInt(m_Link.getParentEndpoint().getVMID());
            command.writeInt(m_Link.getChildEndpoint().getVMID());
        }

        public void pop(Command command) throws IOException {
            // Expecting no data.
        }
        
        private static final CommandRoute m_route =
            new CommandRoute(
                Integer.MIN_VALUE,
                0,
                10302,
                "PROJ_CMD_LINK_DELETE");
                    
        CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    
    /**
     * Only links already on the server can be copied. The copy's endpoints keep this link as their
     * parent link. The cache and snapshot are not copied, so the copy has no cache.
     */
    public Link copy() {
        
        if (getID() == -1)
            throw new IllegalStateException();

        Link copy = new Link();
        
        copy.m_parent = new Endpoint(this);
        copy.m_child = new Endpoint(this);
        
        copyInto(copy);
        
        return copy;
    }
    

    
    /**
     * The ID decides the path: -1 creates, anything else updates.
     */
    public void update() {
        if (getID() == -1)
            createNewLink();  // New link create
        else
            updateLink(); // Link update
    }

    
    private void createNewLink() {
        // Creation goes through the child member's server and view session. This link's own view
        // comes from the parent member.
        Server server = getChildForCreate().getServer();
        CommandMacro putCmd = new CmdPutLink(this);
        putCmd.execute(
            server.useConnection(),
            server.getSession().getID(),
            server.getViewSession(getChildForCreate().getView()).getID(),
            server.getComponentID(ServerComponentInfo.PROJECT));

        // Notified after popImpl has assigned the server ID.
        if (m_cache != null)
            m_cache.notifyLinkAdded(this);
    }
     
    /**
     * Pending comment and pin changes are sent first. Then the server's current copy of this link,
     * found by ID among the parent member's links, is copied back into this object. The loop stops
     * at the first match; with no match, local state is kept. Requires the link to have a parent
     * member for create, which the member constructors set.
     */
    private void updateLink() {
        if (getUpdateComment()) {
            updateLinkComment();
        }        
        if (getUpdateParentPin() || getUpdateChildPin()) {
            updateLinkPins();
        }
        
        Link[] links = getParentForCreate().findLinks();
        
        for (int i = 0; i < links.length; ++i) {
            if (links[i].getID() == getID()) {
                // The endpoints taken over here still have links[i] as their parent link, so their
                // getView() goes through that object rather than this one.
                setParentEndpoint(links[i].getParentEndpoint());
                setChildEndpoint(links[i].getChildEndpoint());
                // setComment marks the comment dirty when the server text differs, so the flag is
                // cleared again just below. That stops the next update() from sending it back.
                setComment(links[i].getComment());
                setCreatedUserID(links[i].getCreatedBy().getID());
                setCreatedTime(links[i].getCreatedTime());
                setUpdateComment(false);
                break;
            }
        }
                
        // m_saved is the snapshot taken by saveCopy() before the first change. It is null when no
        // change was snapshotted since the last update.
        if (m_cache != null)
            m_cache.notifyLinkChanged(m_saved, this);
        
        // Cleared so that the next edit after this update takes a fresh snapshot.
        m_saved = null;    
    }
            
    private void updateLinkComment() {
        CommandMacro CmdUpdateLinkProperties =
            new CmdUpdateLinkProperties(
                    this,
                    getParentEndpoint().getVMID(),
                    getChildEndpoint().getVMID(),
                    getComment());
        
        Server server = getServer();
        CmdUpdateLinkProperties.execute(
                server.useConnection(),
                server.getSession().getID(),
                server.getViewSession(getView()).getID(),
                server.getComponentID(ServerComponentInfo.PROJECT));
        
        // Cleared only after execute returns, so a failed send is retried on the next update().
        setUpdateComment(false);
    }
    
    
    private static final class CmdPutLink extends CommandMacro {
        private Link m_link = null;

        public CmdPutLink(Link link) {
            this.m_link = link;
        }
        
        public boolean isRetrySupported() {
            return isRetrySupportedForEditCommand();
        }
        
        public void push(Command command) throws IOException {

            if (m_link == null)
                Assert.internalError("CmdPutLink.push(), link=null");

            pushImpl(command, m_link);
        }

        protected static void pushImpl(Command command, Link link) throws IOException {
            
            // (01) Repository ID
            // (02) Configuration
            command.writeGUID(link.getServer().getRepositoryID());
            // The view ID goes between the repository ID and the configuration. The field order
            // must match what the server reads.
            command.writeInt(link.getView().getViewID());
            link.getView().getConfiguration().writeGuts(command);

            // (03) VMID of parent
            // (04) Object ID of parent (-1 if not pinned)
            // (05) Revision number of parent (-1 if not pinned)
            // (06) Object ID of parent 
            // (07) Revision number of parent (-1 if not pinned)
            // (08) Pin parent?
            // (09) VMID of child
            // (10) Object ID of child (-1 if not pinned)
            // (11) Revision number of child (-1 if not pinned)
            // (12) Object ID of child 
            // (13) Revision number of child (-1 if not pinned)
            // (14) Pin child?
            // (15) Comment
            // (16) Flag to indicate if it is an new link or an update comment
            command.writeInt(link.getParentEndpoint().getVMID());
            // Without a first revision, both the first object ID and first revision go out as -1.
            command.writeInt(link.getFirstParentRevision() == -1 ? -1 : link.getParentEndpoint().getObjectID());
            command.writeInt(link.getFirstParentRevision());
            // The current endpoint object ID and revision are sent whether or not the pin flag is
            // set.
            command.writeInt(link.getParentEndpoint().getObjectID());
            command.writeInt(link.getParentEndpoint().getRevisionNumber());
            command.writeInt(link.getUpdateParentPin() ? 1 : 0);

            command.writeInt(link.getChildEndpoint().getVMID());
            command.writeInt(link.getFirstChildRevision() == -1 ? -1 : link.getChildEndpoint().getObjectID());
            command.writeInt(link.getFirstChildRevision());
            command.writeInt(link.getChildEndpoint().getObjectID());
            command.writeInt(link.getChildEndpoint().getRevisionNumber());
            command.writeInt(link.getUpdateChildPin() ? 1 : 0);

            command.writeString(link.getComment());

            // 1 when an existing link is being rewritten through this command.
            command.writeInt(link.getUpdateExistingLink() ? 1 : 0 );
        }

        public void pop(Command command) throws IOException {
            if (m_link == null)
                Assert.internalError("CmdPutLink.pop(), link=null");
            
            popImpl(command, m_link);
        }
        
        

        /**
         * The server replies with the new link ID. All dirty flags are cleared, since the create
         * carried every pending change.
         */
        protected static void popImpl(Command command, Link link) throws IOException {
            // (01) Link ID
            link.setID(command.readInt());
            link.setUpdateParentPin(false);
            link.setUpdateChildPin(false);
            link.setUpdateComment(false);
        }
        
        private static final CommandRoute m_route = 
            new CommandRoute(
                    Integer.MIN_VALUE,
                    0,
                    10301,
                    "PROJ_CMD_LINK_CREATE");

        public CommandRoute getCommandRoute() {
            return m_route;
        }   
    }

    private static final class CmdUpdateLinkProperties extends CommandMacro {
        private Link m_Link = null;
        private int m_nParentItemID;
        private int m_nChildItemID;
        private String m_comment; 
         
        
        
        /**
         * The VMIDs and comment are captured now; the link ID is read when the command is pushed.
         */
        public CmdUpdateLinkProperties(Link Link, int nParentItemID, int nChildItemID, String comment) {
            m_Link = Link;
            m_nParentItemID = nParentItemID;
            m_nChildItemID = nChildItemID;
            m_comment = comment;
        }
        
        public boolean isRetrySupported() {
            return true;
        }
        
        public void push(Command command) throws IOException {
            command.writeInt(m_Link.getID());
            command.writeInt(m_nParentItemID);
            command.writeInt(m_nChildItemID);
            command.writeString(m_comment);
        }

        public void pop(Command command) throws IOException {
            // Expecting no data.
        }
        
        private static final CommandRoute m_route =
            new CommandRoute(
                Integer.MIN_VALUE,
                0,
                10310,
                "PROJ_CMD_LINK_UPDATE_PROPERTIES");
                    
        CommandRoute getCommandRoute() {
            return m_route;
        }
    }
    
    
    /**
     * Both endpoints' revisions are always sent; the two flags tell the server which pin to apply.
     * An unpinned endpoint sends -1 for both numbers.
     */
    private void updateLinkPins() {
        MergePoint.Revision parentMergePointEndpoint = new MergePoint.Revision(getParentEndpoint().getObjectID(), getParentEndpoint().getRevisionNumber());
        MergePoint.Revision childMergePointEndpoint = new MergePoint.Revision(getChildEndpoint().getObjectID(), getChildEndpoint().getRevisionNumber());
        
        CommandMacro CmdUpdateLinkPins =
                new CmdUpdateLinkPins(
                        this,
                        parentMergePointEndpoint,
                        getUpdateParentPin(),
                        childMergePointEndpoint,
                        getUpdateChildPin());
            
        Server server = getServer();
        CmdUpdateLinkPins.execute(
                server.useConnection(),
                server.getSession().getID(),
                server.getViewSession(getView()).getID(),
                server.getComponentID(ServerComponentInfo.PROJECT));
        
        // The flags are cleared only after execute returns, so if it throws they stay set and the
        // next update() sends the pins again.
        setUpdateParentPin(false);
        setUpdateChildPin(false);
    }
    
    
    private static final class CmdUpdateLinkPins extends CommandMacro {
        private Link m_Link = null;
        private MergePoint.Revision m_parentRevID;
        private boolean             m_bUpdateParent;
        private MergePoint.Revision m_childRevID;
        private boolean             m_bUpdateChild; 
         
        
        
        public CmdUpdateLinkPins(       Link                   Link, 
                                        MergePoint.Revision    parentRevID,
                                        boolean                bUpdateParent,
                                        MergePoint.Revision    childRevID,
                                        boolean                bUpdateChild) {
            m_Link          = Link;
            m_parentRevID   = parentRevID;
            m_bUpdateParent = bUpdateParent;
            m_childRevID    = childRevID;
            m_bUpdateChild  = bUpdateChild;
        }
        
        public boolean isRetrySupported() {
            return true;
        }
        
        public void push(Command command) throws IOException {
            command.writeInt(m_Link.getID());
            command.writeInt(m_Link.getParentEndpoint().getVMID());
            m_parentRevID.writeGuts(command);
            command.writeBoolean(m_bUpdateParent);
            command.writeInt(m_Link.getChildEndpoint().getVMID());
            m_childRevID.writeGuts(command);
            command.writeBoolean(m_bUpdateChild);
        }

        public void pop(Command command) throws IOException {
            // Expecting no data.
        }
        
        private static final CommandRoute m_route =
            new CommandRoute(
                Integer.MIN_VALUE,
                0,
                10311,
                "PROJ_CMD_LINK_UPDATE_PINS");
                    
        CommandRoute getCommandRoute() {
            return m_route;
        }
    }

    
    /**
     * ID -1 and all dirty flags false, so update() treats the link as new. The view and endpoints
     * are left null.
     */
    private Link() {
        m_nFirstParentRevision = -1;
        m_nFirstChildRevision = -1;
        m_bUpdateExistingLink = false;
        m_bUpdateComment = false;
        m_bUpdateParentPin = false;
        m_bUpdateChildPin = false;            
        m_createdUser = null;
        m_comment = EMPTY;
        m_folderItemID = -1;
        m_ID = -1;
    }
    
    
    /**
     * The copy's endpoints must already exist, because their fields are filled in place. m_cache,
     * m_saved and m_createdUser are not copied.
     */
    void copyInto(Link copy) {
        
        copy.m_view = m_view;
        copy.m_ID = m_ID;
        
        m_parent.copyInto(copy.m_parent);
        m_child.copyInto(copy.m_child);
        
        copy.m_createdUserID = m_createdUserID;
        copy.m_createdTime = m_createdTime;
        copy.m_comment = m_comment;
        copy.m_folderItemID = m_folderItemID;
        copy.m_nFirstParentRevision = m_nFirstParentRevision;
        copy.m_nFirstChildRevision = m_nFirstChildRevision;
        copy.m_bUpdateExistingLink = m_bUpdateExistingLink;
        copy.m_bUpdateComment = m_bUpdateComment;
        copy.m_bUpdateParentPin = m_bUpdateParentPin;
        copy.m_bUpdateChildPin = m_bUpdateChildPin;
        copy.m_parentViewMember = m_parentViewMember;
        copy.m_childViewMember = m_childViewMember;
    }

    
    /**
     * Calls copy(), so it needs a link that exists on the server. Only the view members and
     * endpoints are swapped.
     */
    Link inverse() {
        /*
         * Make a copy of self, invert the parent and child ends of self. 
         */
    
        Link ls = copy();
        
        // Swap the view members.
        ViewMember vm = ls.m_childViewMember;
        ls.m_childViewMember = ls.m_parentViewMember;
        ls.m_parentViewMember = vm;
        
        // Swap the endpoints.
        Endpoint endpoint = ls.m_child; 
        ls.m_child = ls.m_parent;
        ls.m_parent = endpoint;
        
        return ls;
    }
    

    /**
     * -1 for non-items, disembodied items and items without a parent folder.
     */
    protected int getParentFolderID(ViewMember parentMember) {
        if (parentMember instanceof Item) {
            Item item = (Item)parentMember;

            if (! item.isDisembodied()) {
                Folder folder = item.getParentFolder();

                if (folder != null)
                    return folder.getObjectID();
            }
        }
        return -1;
    }
    

    /**
     * Pre-change snapshot handed to the cache on update, or null.
     */
    private Link m_saved = null;

    /**
     * A snapshot is taken at most once per update cycle, and only for links that have a cache and
     * already exist on the server. Later edits before update() keep the first snapshot, so the
     * cache is told the state before all of them.
     */
    private void saveCopy() {
        if ( (m_cache != null)       // There is a cache.
             && (m_ID != -1)         // It is an update.
             && (m_saved == null) ) { // The copy hasn't already been made.
            m_saved = copy();
        }
    }
    
    public String getDebugString()  {
        StringBuffer sb = new StringBuffer(200);
        String os = Platform.getEOL();
        
        sb.append("m_ID: " + m_ID + os);
        sb.append("m_view: " + m_view + os);
        sb.append("m_createdUserID: " + m_createdUserID + os);
        sb.append("m_createdTime: " + m_createdTime + os);
        // Prints the server under this label.
        sb.append("m_itemStore: " + getServer() + os);    
        sb.append("m_comment: " + m_comment + os); 
        
        sb.append("m_parent: " + os + "\t" + m_parent.getDebugString() + "\t" + os);
        sb.append("m_child: " + os + "\t" + m_child.getDebugString() + "\t");
        
        return sb.toString();
    }
    
    protected boolean getUpdateExistingLink() {
        return m_bUpdateExistingLink;
    }
    protected void setUpdateExistingLink(boolean b) {
        m_bUpdateExistingLink = b;
    }

    private boolean m_bUpdateExistingLink;
    /**
     * Dirty flags, sent and cleared by update() or by the create reply.
     */
    boolean m_bUpdateComment;
    // Whether parent's revision has been pinned.
    boolean m_bUpdateParentPin;
    // Whether child's revision has been pinned.
    boolean m_bUpdateChildPin;
    
    ViewMember   m_parentViewMember;
    ViewMember   m_childViewMember;
    /**
     * -1 when no revision was given at creation.
     */
    int    m_nFirstParentRevision;
    int    m_nFirstChildRevision;
    
}
