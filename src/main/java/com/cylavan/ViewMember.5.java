package com.cylavan;
import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.DotNotation;

import java.util.Vector;

/**
 * Abstract base class for <code>View</code> members.
 *
 * @see View
 */

public abstract class ViewMember extends com.cylavan.VersionedObject
    implements com.cylavan.LockableObject, com.cylavan.ISecurable {

    private boolean m_markForDelete;
    protected Folder m_parentFolder;
    protected View m_view;

    /**
     * Converts the integer ID held by an object property into the object
     * it refers to. Returns <b>null</b> if the ID is not set or the object
     * cannot be found.
     */
    private Object transform(ObjectProperty prop, Integer id) {
        if (id == null || prop == null) {
            return null;
        }
        // An ID of -1 means the reference is not set.
        if (id.intValue() == -1) {
            return null;
        }

        com.cylavan.Type type = getProject().getServer().getTypes().find(prop.getClassIDOfValue());
        if (type instanceof User.Type) {
            return getProject().getServer().findCachedUser(id);
        }
        if (type instanceof Group.Type) {
            return getProject().getServer().findCachedGroup(id);
        }
        if (type instanceof Project.Type) {
            // The current view's project, and below the current view itself, are returned directly
            // before asking the server.
            int projectID = id;
            if (getView().getProject().getID() == projectID) {
                return getView().getProject();
            }
            return getServer().findProject(projectID);
        }
        if (type instanceof View.Type) {
            int viewID = id;
            if (getView().getID() == viewID) {
                return getView();
            }
            if (getProject().findView(viewID) != null) {
                return getProject().findView(viewID);
            }
            return getServer().findView(viewID);
        }
        if (type instanceof Label.Type) {
            int labelID = id;
            // The label is looked up in the current view first. After that, the project's
            // accessible views are searched in order, and the first match wins.
            Label label = getView().findLabel(labelID);
            if (label != null) {
                return label;
            }
            // Look for the label in the other accessible views of the project
            View[] views = getView().getProject().getAccessibleViews();
            for (int i = 0; i < views.length; i++) {
                Label other = views[i].findLabel(labelID);
                if (other != null) {
                    return other;
                }
            }
        }
        else {
            // Only User, Group, Project, View and Label references are handled here.
            Assert.internalError("ViewMember::transform " + type.getName());
        }
        return null;
    }

    /**
     * Returns the value of the specified property. The attachment count
     * and attachment IDs are computed directly, client-calculated
     * properties are calculated, and all others come from the cache.
     * This method is for internal use only.
     */
    Object getMyValue(Property prop)
        throws NoSuchPropertyException {

        if (prop == null) {
            return null;
        }
        else if (prop.getName().equals("AttachmentCount")) {
            // The attachment count and IDs are matched by property name. They are computed on each
            // call rather than read from the cache.
            return new Integer(getAttachmentCount());
        }
        else if (prop.getName().equals("AttachmentIDs")) {
            return getAttachmentIDs();
        }
        else {
            return prop.isClientCalculated() ?
                prop.calculate(this) : getCachedValue(prop);
        }
    }

    /**
     * Returns the value of the specified property using the property's
     * integer property ID rather than its string name.
     * This method is for internal use only.
     *
     * @param id the internal ID of the property that is to be returned.
     *
     * @return the value of the specified property.
     */
    Object getByPropertyID(int id) throws NoSuchPropertyException {
        Property prop = getType().getProperties().find(id);

        if (prop == null) {
            // An unknown ID is reported through thrwNSPE with the type name and the ID.
            new ProtocolException.CommandExceptionEx().thrwNSPE(getType().getName(), id);
        }
        return getDefaultValue(prop);
    }

    /**
     * Sets the value of the property that's associated with the specified
     * property identifier. The return value is the object value previously
     * associated with the property.
     *
     * @param prop the property that is to be updated.
     * @param value the new value of the specified property.
     * @return an object that represents what the value of the property
     *   was before the update operation.
     *
     * @throws ClassCastException the specified value
     *   cannot be cast to the proper data type for the specified property.
     * @throws com.cylavan.exceptions.NoSuchPropertyException the specified
     *   property isn't associated with <b>this</b> object.
     * @throws java.lang.IllegalArgumentException the specified property
     *    is <b>null</b>.
     */

    public Object setValue(Property prop, Object value) throws
        ClassCastException, NoSuchPropertyException {

        if (prop == null) {
            throw new IllegalArgumentException();
        }

        // Validation runs before the value is written to the cache.
        validateForPut(prop.getName(), prop, value);
        return setCachedValue(prop, value);
    }

    /**
     * Sets the value of the specified property using the property's
     * integer property ID rather than its string name.
     * This method is for internal use only.
     */
    Object setByPropertyID(int id, Object value)
        throws ClassCastException, NoSuchPropertyException {

        Property prop = getType().getProperties().find(id);

        if (prop == null) {
            // An unknown ID is reported through thrwNSPE with the type name and the ID.
            new ProtocolException.CommandExceptionEx().thrwNSPE(getType().getName(), id);
        }
        return setValue(prop, value);
    }

    /**
     * Returns <b>true</b> if all of the specified properties
     * have been retrieved from the server. If the argument
     * is <b>null</b> or empty, returns <b>true</b> if all properties
     * have been retrieved.
     *
     * @param properties the <code>Property</code> objects for which
     *   to check caching status.
     *
     * @see #populate(Property[])
     */

    boolean isPopulated(Property[] properties) {
        if (getView() != null) {
            return getView().hasValues(this, properties);
        } else {
            return hasMyValues(properties);
        }
    }

    /**
     * See description of View.hasValues()
     */
    boolean hasMyValues(Property[] properties) {
        // A null or empty list means every cacheable property must be present.
        if (properties == null || properties.length == 0) {
            return hasAllValues();
        }

        ViewMember_Data vmdata = (ViewMember_Data)super.getCachedObject();
        // With specific properties asked for, missing or empty data means nothing is cached. Full
        // data means everything is.
        if (vmdata == null || vmdata.isEmpty()) {
            return false;
        }
        else if (vmdata.isFull()) {
            return true;
        }

        for (int i=0; i < properties.length; i++) {
            int cacheIndex = properties[i].getCacheIndex();
            // A non-negative index is checked directly. An index of -1 marks a property without
            // its own slot, which counts as present only when all its dependents are cached. Other
            // negative indices are not checked.
            if (cacheIndex >= 0) {
                if (!hasValue(cacheIndex)) {
                    return false;
                }
            }
            else if (cacheIndex == -1) {
                Property[] dependents = properties[i].getMyDependents();
                for (int si=0; si < dependents.length; si++) {
                    if (!hasValue(dependents[si].getCacheIndex())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Gets the new data for this view member, and if there isn't any
     * then it creates it.
     */
    TypedResource_Data getNewData() {
        // New data is created lazily from the type's data on first use.
        if(m_newData == null) {
            m_newData = new TypedResource_Data(m_type.getTypeData());
        }
        return m_newData;
    }

    /**
     * Called by the cache during refresh/populate operations to
     * initialize a property to a new value.
     */
    void initializeCachedProperty(Property prop, Object value) {
        initializeReplicaValue(prop, value);
    }

    /**
     * Initialize the value of a replica property, given the property's
     * string name. In a view member, replica properties are cached
     * by this method.
     */
    void initializeReplicaValue(String prop_name, Object value) {

        int cacheIndex = indexForName(prop_name);
        // A property without a cache slot is not stored. The object is still marked not new either
        // way.
        if (cacheIndex >= 0) {
            getReplica().put(cacheIndex, value);
        }
        setNew(false);
    }

    /**
     * Initialize the value of a replica property, given the property
     * to initialize. In a view member, replica properties
     * are cached by this method.
     */
    void initializeReplicaValue(Property prop, Object value) {

        int cacheIndex = prop.getCacheIndex();
        // A property without a cache slot is not stored. The object is still marked not new either
        // way.
        if (cacheIndex >= 0) {
            getReplica().put(cacheIndex, value);
        }
        setNew(false);
    }

    void discardCachedValue(int cacheIndex) {
        // With no cached object there is no replica to remove a value from.
        if (getCachedObject() != null) {
            getReplica().remove(cacheIndex);
        }
    }

    /**
     * Returns from the cache the value of a property, given the string
     * name of the property.
     */
    Object getCachedValue(String prop_name) throws NoSuchPropertyException {
        return getCachedValue(getType().getProperties().find(prop_name));
    }

    /**
     * Returns the replica value of the given property. If the value has
     * not been cached yet, a new object gets the generic default value and
     * any other object retrieves its data from the server.
     */
    Object getReplicaValue(Property prop) {

        int cacheIndex = prop.getCacheIndex();
        if (!getReplica().hasValue(cacheIndex)) {
            // A new object has nothing on the server to fetch, so the generic default is stored in
            // the replica and later reads find it there.
            if (isNew()) {
                getReplica().put(cacheIndex, prop.getGenericDefaultValue());
            }
            else {
                String failedSite =
                    getType().getName()+".get(\""+prop.getName()+"\")";
                // The property that forced a server round trip is recorded on the server for the
                // duration of the fetch. The finally block clears it even when the fetch throws.
                getProject().getServer().setPropertyTriggersServerFetch(prop.getName());
                try {
                    NetMonitor.println(
                        Res.formatKey("FETCH_TRIGGERED_NET_MONITOR_MSG_FMT", new Object[] { failedSite }));
                    // If the cached data was laid out for a different number of cacheable
                    // properties than the property's type now has, its slots do not match the
                    // property's cache index, so it is dropped before the fetch refills it.
                    if (((ViewMember_Data)getCachedObject()).m_typeData.getCacheablePropertyCount()
                        != prop.getType().getCacheablePropertyCount()) {
                        //The replica data doesn't match the new property, so
                        //throw out the replica
                        setCachedObject(null);
                    }
                    retrieveReplicatedData(getProject().getServer());
                }
                finally {
                    getProject().getServer().setPropertyTriggersServerFetch(null);
                }
            }
        }
        return getReplica().get(cacheIndex);
    }

    /**
     * Returns from the cache the value of the given property, going through
     * the view when this object belongs to one.
     */
    Object getCachedValue(Property prop) {
        if (m_view != null) {
            return getView().getCachedValue(this, prop);
        }
        else {
            return getMyCachedValue(prop);
        }
    }

    /**
     * Returns from the cache the value of the given property without going
     * through the view. A newly set value takes precedence over the
     * replica value.
     */
    Object getMyCachedValue(Property prop) {
        int cacheIndex = prop.getCacheIndex();
        return hasNewValue(cacheIndex) ?
            getNewData().get(cacheIndex) :
            getReplicaValue(prop);
    }

    /**
     * Sets the value of a property in the cache, given the property's
     * string name.
     */
    Object setCachedValue(String prop_name, Object value) {
        return setCachedValue(getType().getProperties().find(prop_name), value);
    }

    /**
     * Sets the value of a property in the cache, given the property
     * to set.
     */
    Object setCachedValue(Property prop, Object value) {
        //Before setting the value, validate the workflow transition that is
        //happening as a result of the change to the cache
        authorizeForWorkflow(prop, value);

        return setValueEx(prop, value, false);
    }

    Object setValueEx(Property prop, Object value, boolean ignoreFlowOrder) {
        Object result = null;
        if (getView() != null) {
            result = getView().setCachedValue(this, prop, value);
        }
        else {
            result = setMyCachedValue(prop, value);
        }

        // Only a caller passing true skips re-syncing the cache with the workflow. setCachedValue
        // always passes false.
        if (!ignoreFlowOrder) {
            //Make sure the cache agrees with the workflow.
            initializeFromWorkflow(prop);
        }

        return result;
    }

    /**
     * Sets the value of a property in the cache, given the property
     * to set, without going through the view.
     */
    Object setMyCachedValue(Property prop, Object value) {
        Object result = null;
        Object obj = null;
        // A non-null value is converted with the property's toValue. A null value is replaced by
        // the property's own null value, so the cache never holds a raw null for a set property.
        if (value != null) {
            obj = prop.toValue(value);
        }
        else {
            obj = getNullValue(prop);
        }

        // A comment is always flagged as dirty.
        boolean dirty_state = true;

        // Every property except Comment is flagged dirty only when the converted value differs
        // from the replica value. The new value is stored in either case, so an unchanged value is
        // kept but not sent as a change.
        if (!prop.getName().equals("Comment")) {
            //If the value is the same as the current value, then it
            //really isn't a dirtying operation.  If it is the same,
            //then store the new value, but don't flag the property
            //as dirty.
            dirty_state = !Property.areValuesEqual(obj, getReplicaValue(prop));
        }

        int cacheIndex = prop.getCacheIndex();
        result = getNewData().put(cacheIndex, obj);
        setDirty(cacheIndex, dirty_state);
        return result;
    }

    /**
     * Returns <b>true</b> if all cacheable properties of this object
     * have values.
     */
    boolean hasAllValues() {
        // Cacheable properties occupy slots 0 through count minus 1.
        for (int i=0; i < getType().getCacheablePropertyCount(); i++) {
            if (!hasValue(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Retrieves the properties of this object from the server and updates
     * the cache with the results.
     */
    void retrieveReplicatedData() {
        retrieveReplicatedData(getServer());
    }

    void retrieveReplicatedData(Server server) {
        Vector v = new Vector();
        v.addElement(this);
        new PopulateViewMembers(server).populateValues(v, null, false);
    }

    /**
     * Returns a read-only collection of the traces of this artifact,
     * optionally including its links as traces.
     *
     * @param link <b>true</b> to include the links of this artifact;
     * <b>false</b> to leave them out.
     * @return a read-only <code>TraceCollection</code>.
     *
     * @see #findLinks()
     */
    public TraceCollection getTraces(boolean link) {
        TraceCollection tmcTraces = new TraceCollection();
        if (link) {
            // Links come first in the collection, followed by the traces found by the trace
            // finder. The result is read-only.
            Link links[] = findLinks();
            for (int i = 0; i < links.length; i++) {
                Trace t = new LinkToTraceAdapter(links[i]);
                // The adapter is marked not new only while it is added to the collection. It is
                // set back to new right after.
                t.m_bIsNew = false;
                tmcTraces.add(t);
                t.m_bIsNew = true;
            }
        }

        TraceCollection dot = getServer().getApplication().getTraceFinder().getTraces(this, TraceFinder.Direction.ANY, TraceFinder.PinType.ANY);
        Trace[] ats = (Trace[]) dot.toArray(new Trace[dot.size()]);
        for (int i = 0; i < ats.length; i++) {
            tmcTraces.add(ats[i]);
        }

        tmcTraces.setReadOnly(true);
        return tmcTraces;
    }

    /**
     * Returns an array of all <code>Link</code> objects emanating
     * from or pointing to the current object.
     *
     * @return an array of <code>Link</code> objects.
     */
    public Link[] findLinks() {
        Server server = getServer();
        ViewMember vm = getView().getPeerViewMemberForServerView(this);
        // Without a peer member in the server view there is nothing to ask the server about, so no
        // links are returned.
        if (vm == null) {
            return new Link[0];
        }

        if (vm instanceof Item && !vm.isDisembodied()) {
            Folder folder = ((Item)vm).getParentFolder();
            if (folder != null) {
                folder.getObjectID();
            }
        }

        // The command runs under the view session of the peer member's view, not necessarily this
        // object's view.
        CmdGetLinks cgl = new CmdGetLinks(vm);
        cgl.execute(server.useConnection(),
                    server.getSession().getID(),
                    server.getViewSession(vm.getView()).getID(),
                    server.getComponentID(com.cylavan.ServerComponentInfo.PROJECT));
        return cgl.getLinks();
    }

    /**
     * Command macro for PROJ_CMD_LINK_GET_INFO
     */
    static class CmdGetLinks extends com.cylavan.CommandMacro {
        private ViewMember m_vm;
        private Link m_links[];

        /**
         * Construct a command to get all links to or from the specified view
         * member object.
         *
         * @param vm the view member object used to search for links.
         */
        public CmdGetLinks(ViewMember vm) {
            m_vm = vm;
        }

        /**
         * After a successful execution, returns a <b>Link[]</b> of the
         * <code>Link</code> objects.
         *
         * @return an array of <code>Link</code> objects.
         */
        public Link[] getLinks() {
            return m_links;
        }

        /**
         * Returns <b>true</b> to indicate that this command can be
         * automatically retried.
         */
        public boolean isRetrySupported() {
            return (true);
        }

        /**
         * Pushes the request data onto the argument stack.
         */
        public void push(com.cylavan.Command cmd)
            throws java.io.IOException {

            if (m_vm == null) {
                com.cylavan.util.Assert.internalError("CmdGetLinks.push()");
            }
            pushImpl(cmd, m_vm);
        }

        protected static void pushImpl(com.cylavan.Command cmd, ViewMember vm)
            throws java.io.IOException {

            // The request is this member's command VMID followed by a time of 0.0.
            cmd.writeInt(vm.getCommandVMID());
            cmd.writeTime(0.0D);
        }

        /**
         * Pops the response data off of the result stack.
         */
        public void pop(com.cylavan.Command cmd)
            throws java.io.IOException {

            if (m_vm == null) {
                com.cylavan.util.Assert.internalError("CmdGetLinks.pop()");
            }
            m_links = popImpl(cmd, m_vm);
        }

        protected static Link[] popImpl(com.cylavan.Command cmd, ViewMember vm)
            throws java.io.IOException {

            // The response is a count followed by that many link records. A count of zero yields
            // an empty array.
            int n = cmd.readInt();
            Link[] links = new Link[n];
            for (int i = 0; i < n; i++) {
                links[i] = readLink(cmd, vm);
            }
            return links;
        }

        private static Link readLink(com.cylavan.Command cmd, ViewMember vm)
            throws java.io.IOException {

            Server server = vm.getServer();
            Link lnk = new Link(vm, server, vm.getView());
            lnk.setID(cmd.readInt());
            lnk.setCreatedUserID(cmd.readInt());
            lnk.setCreatedTime(new com.cylavan.util.DateTime(cmd.readTime()));

            // Fields must be read in exactly the order the server writes them. Each link record is
            // parent view ID, parent type ID, parent dot notation, then the child fields and
            // finally the comment.
            int viewIDParent = cmd.readInt();
            int typeIDParent = cmd.readInt();
            String dotNotParent = cmd.readString();
            // The parent endpoint's folder is the item's parent folder object ID. It stays -1 for
            // a non-Item, a disembodied item, or an item without a folder.
            int itemIDParent = -1;
            if (vm instanceof Item) {
                Item item = (Item)vm;
                if (!item.isDisembodied()) {
                    Folder folder = item.getParentFolder();
                    if (folder != null) {
                        itemIDParent = folder.getObjectID();
                    }
                }
            }
            Link.Endpoint epParent = new Link.Endpoint(
                lnk, vm.getType(), vm.getCommandVMID(),
                viewIDParent, typeIDParent, new DotNotation(dotNotParent),
                vm.getView().getViewID(), itemIDParent
            );

            int kidViewID = cmd.readInt();
            // The parent folder item ID comes between the child's view ID and the child's folder
            // ID in the stream.
            lnk.setParentFolderItemID(cmd.readInt());
            int kidFolderID =
                cmd.readInt();

            int kidVMID =
                cmd.readInt();
            com.cylavan.Type t =
                server.getTypes().find(cmd.readInt());
            int viewIDKid = cmd.readInt();
            int typeIDKid = cmd.readInt();
            // These two strings are part of the record but not kept. They are read only to advance
            // the stream to the child's dot notation.
            cmd.readString();
            cmd.readString();
            String dotNotKid = cmd.readString();
            Link.Endpoint epKid = new Link.Endpoint(
                lnk, t, kidVMID,
                viewIDKid, typeIDKid, new DotNotation(dotNotKid),
                kidViewID, kidFolderID
            );

            lnk.setComment(cmd.readString());
            lnk.setParentEndpoint(epParent);
            lnk.setChildEndpoint(epKid);
            return lnk;
        }

        private static final CommandRoute m_route
            = new CommandRoute(
            Integer.MIN_VALUE,
            0,
            10300,
            "PROJ_CMD_LINK_GET_INFO"
        );

        com.cylavan.CommandRoute getCommandRoute() {
            return m_route;
        }

    }


    /**
     * Returns the text value of the specified property in a
     * presentation-friendly form.
     *
     * @param prop the property that is to be returned.
     *
     * @return a <code>String</code> that represents the value of the
     * property.
     */
    public String getDisplayValue(Property prop) {
        return prop.getDisplayValue(getDefaultValue(prop));
    }

    /**
     * Discards all properties from the cache. If any properties are
     * modified and the <code>save()</code> operation has not been called
     * before this method, those changes will be lost.
     */
    void discard() {
        if (getView() == null) {
            discardMyself();
        } else {
            getView().discard(this);
        }
    }

    void validateForPut(String prop_name, Property prop, Object value) {
        if (!isDisembodied() && m_parentFolder != null && !m_parentFolder.isDisembodied()) {
            getServer();
        }
        super.validateForPut(prop_name, prop, value);
    }

    /**
     * Discards all properties of this object from the local cache.
     * If any properties have been inserted or modified, and the
     * changes have not been saved to the server, the values are
     * destroyed. An object from history keeps its ID and revision number.
     */
    void discardMyself() {
        // Only an object that is not from history has an entry under its VMID in the view's member
        // cache to drop.
        if (!isFromHistory()) {
            getView().getViewConfigCacheManager().getViewMemberCacheManager(getType()).getCache().discard(getVMID());
        }
        Object id = null;
        Object reviNum = null;
        // ID and RevisionNumber must be read before the cached object is cleared, because clearing
        // removes them. For an object from history they are put back afterwards, so it still
        // identifies the same revision.
        if (isFromHistory()) {
            id = getCachedValue("ID");
            reviNum = getCachedValue("RevisionNumber");
        }
        setCachedObject(null);
        if (isFromHistory()) {
            getReplica().putByName("ID", id);
            getReplica().putByName("RevisionNumber", reviNum);
        }
        markClean();
    }

    boolean isDiscarded() {
        ViewMember_Data vmdata = (ViewMember_Data)super.getCachedObject();
        // Data counts as discarded when it is missing, or when it is empty and its deleted state
        // is still unknown.
        if (vmdata == null || (vmdata.isDeleted() == null && vmdata.isEmpty())) {
            return true;
        }
        return false;
    }


    void markForTransactionalDeletion(boolean delete) {
        m_markForDelete = delete;
    }

    boolean isMarkedForDelete() {
        return m_markForDelete;
    }

    /**
     * Returns <b>true</b> if the ViewMember has been deleted.  This will return
     * <b>false</b> for a ViewMember that is new and not yet in the repository or
     * for a ViewMember from history.
     *
     * @return <b>true</b> if the ViewMember has been deleted.  Otherwise
     *         <b>false</b>.
     */
    public boolean isDeleted()
    {
        if (!isNew() && !isFromHistory())
        {
            //If the object is not new and not from history then it may have
            //been discarded, so make sure all properties are cached
            if (isDiscarded() == true)
            {
                refresh();
            }

            //If the ViewMember is not yet marked deleted, then we need to check
            //the server to see if it is actually deleted.
            if (((ViewMember_Data)getCachedObject()).isDeleted() == null)
            {
                // The deleted state is set to false before the lookup, so it is no longer unknown.
                // It is raised to true only when ItemDeletedUserID is set and is not -1.
                markDeleted(false, false);
                Integer delUser =
                    (Integer)getDefaultValue(
                        getType().getProperties().find("ItemDeletedUserID"));
                if(delUser != null && delUser.intValue() != -1)
                {
                    markDeleted(true, false);
                }
            }
            return ((ViewMember_Data)getCachedObject()).isDeleted();
        }
        return false;
    }

    /**
     * Returns the time the ViewMember was deleted.  If the ViewMember has not been
     * deleted then the <code>DateTimeProperty.VALUE_NOT_SET</code> value will be returned.
     * To make sure the ViewMember has been deleted <code>isDeleted()</code> can be called.
     *
     * @return if the <code>ViewMember</code> has been deleted then the time it was deleted.
     *         otherwise <code>DateTimeProperty.VALUE_NOT_SET</code>.
     *
     * @see #isDeleted()
     */
    public DateTime getDeletedTime()
    {
        // An object that is not deleted reports VALUE_NOT_SET instead of reading ItemDeletedTime.
        if(isDeleted())
        {
            return getDateTimeValue(
                getType().getProperties().find("ItemDeletedTime") );
        }
        else
        {
            return DateTimeProperty.VALUE_NOT_SET;
        }
    }

    /**
     * Returns the <code>User</code> who deleted the ViewMember, or
     * <b>null</b> if it has not been deleted.
     */
    public User getDeletedBy()
    {
        if(isDeleted())
        {
            return(User)getValue(
                getType().getProperties().find("ItemDeletedUserID") );
        }
        else
        {
            return null;
        }
    }



    /**
     * Populates the <code>View</code> member with all properties
     * from the server.
     *
     * @see #populate(Property[])
     */

    void populate() {
        populate((Property[])null);
    }

    /**
     * Populates all specified properties from the server.
     *
     * @param propertyList the properties that are to be populated.
     *
     * @see #populate()
     */
    void populate(Property[] propertyList) {
        // The type's properties are ensured before the view decides what to fetch.
        getType().ensureProperties();
        getView().populate(this, propertyList);
    }

    /**
     * Worker method. View members calls this method once they have decided
     * that a given set of "populate" properties must be actually sought
     * from the server.
     * @param propertyList a list of properties that are to be populated.
     */
    void populateMyself(Property[] propertyList) {
        String[] populateNames = null;

        if (propertyList != null) {
            populateNames = new String[propertyList.length];
            for (int i=0; i < propertyList.length; i++) {
                populateNames[i] = propertyList[i].getName();
            }
        }
        Vector v = new Vector();
        v.addElement(this);
        // Disembodied objects and objects from history are populated without the view cache and
        // without a change event. A new object that is neither of these is not fetched at all.
        if (isDisembodied() || isFromHistory()) {
            new PopulateViewMembers(getServer()).populateValues(v, populateNames, false);
        }
        else {
            if (!isNew()) {
                // The old cached object is kept so the change event can tell whether the populate
                // replaced it.
                Cacheable cachedOld = super.getCachedObject();
                PopulateViewMembers pvms = new PopulateViewMembers(getServer());
                pvms.populateValues(v, populateNames, true);
                fireChangedEvent(cachedOld);
            }
        }
    }

    /**
     * Returns <B>true</B> if any of the properties in this View Member
     * require a refresh.
     */
    boolean isRefreshRequired() {
        return isRefreshRequired((Property[])null);
    }

    /**
     * Returns <B>true</B> if the given properties of this View Member
     * require a refresh.
     *
     * @param properties the properties to check.
     */
    boolean isRefreshRequired(Property[] properties) {
        return getView().isRefreshPropertiesRequired(this, properties);
    }
    /**
     * This is a worker method that performs the bulk of the work
     * for <B>isRefreshRequired</B>
     */
    boolean isRefreshMyPropertiesRequired(Property[] properties) {
        final String[] populateNames;

        if (properties == null) {
            populateNames = null;
        }
        else {
            populateNames = new String[properties.length];
            for (int i=0; i < properties.length; i++) {
                populateNames[i] = properties[i].getName();
            }
        }

        // Objects outside the view cache cannot tell which values are current, so they always
        // report that a refresh is needed.
        if (isDisembodied() || isFromHistory()) {
            // A disembodied object or one from history always
            // needs a refresh.
            return true;
        }

        Vector v = new Vector();
        v.addElement(this);
        return getView().getViewConfigCacheManager().
            getViewMemberCacheManager(getType()).getCache().isRefreshRequired(v.toArray(), populateNames);
    }

    /**
     * Refreshes all properties from the server. If a property has
     * been modified but not saved, those modifications will be lost.
     *
     * @see #isRefreshRequired()
     * @see #refresh(Property[])
     */
    void refresh() {
        refresh((Property[])null);
    }

    /**
     * Refreshes the specified properties from the server. If the properties
     * are modified and the <code>save()</code> operation has not been called,
     * changes to those properties will be lost.
     *
     * @param properties the properties that are to be refreshed.
     *
     * @see #isRefreshRequired(Property[])
     * @see #refresh()
     */
    void refresh(Property[] properties) {
        // The type's properties are ensured before the view decides what to refresh.
        getType().ensureProperties();
        getView().refresh(this, properties);
    }

    /**
     * Worker method.  The ViewMember uses this method to refresh some or all
     * of its properties, as requested by the caller.
     *
     * @param refresh_property_list the list of properties to refresh.
     */
    void refreshMyself(Property[] refresh_property_list) {
        java.lang.String[] populateNames = null;

        if (refresh_property_list != null) {
            populateNames = new String[refresh_property_list.length];
            for (int i=0; i < refresh_property_list.length; i++) {
                populateNames[i] = refresh_property_list[i].getName();
            }
        }

        if (isRefreshRequired(refresh_property_list)) {
            // A disembodied object or one from history is emptied and fully repopulated. Any other
            // object is refreshed through the view's member cache and reports the change.
            if (isDisembodied() || isFromHistory()) {
                discard();  // If it's disembodied, discard everything
                populate(refresh_property_list);
            }
            else {
                Cacheable cachedOld = getCachedObject();
                Vector v = new Vector();
                v.addElement(this);
                getView().getViewConfigCacheManager().getViewMemberCacheManager(getType()).getCache().refresh(getView(), v, populateNames, null);
                fireChangedEvent(cachedOld);
            }
        }
    }

    public CacheService getCache()
    {
        return new CacheServiceEx(this);
    }

    void fireChangedEvent(Cacheable old) {
        // The comparison is by reference. A change event fires only when a populate or refresh
        // installed a different cached object. The copy carries the old data, so a listener
        // receives both the old and the current state.
        if (!(old == getCachedObject())) {
            ViewMember copy = null;
            ViewMemberEventNotifier chaNotify = getView().getViewMemberNotifier(getType(), false);
            if (chaNotify != null) {
                copy = copyViewMember(1);
                copy.setCachedObject(old);
                chaNotify.onViewMemberChanged(copy, this);
            }
        }
    }
    /**
     * Returns the rights that are associated with <b>this</b> object. If the
     * object has no view, returns the ACL of this object; otherwise the
     * view supplies the ACL.
     */
    public ACE[] getRights() {
        if (getView() == null) {
            return getMyACL();
        }
        else {
            return getView().getACL(this);
        }
    }

    ACE[] getMyACL() {
        verifyNotDisembodied();

        final int[] oids = new int[]{ getVMID() };
        ISecurable[] securables = new ISecurable[]{this};
        SecurityAccess.GetACLDetails detail = SecurityAccess.getItemACL(getServer(), getView(), oids, securables, true);
        ACE[] retval = SecurityAccess.ACEManager.fromRaw(detail.exists(getVMID()), detail.getAceManagers(getVMID()), this);
        return retval;
    }

    ACE[] getCachedRights() {
        verifyNotDisembodied();

        final int[] oids = new int[]{ getVMID() };
        ISecurable[] securables = new ISecurable[]{this};
        // Unlike getMyACL, this passes false. When no details come back, the result is an empty
        // ACE array rather than null.
        SecurityAccess.GetACLDetails detail = SecurityAccess.getItemACL(getServer(), getView(), oids, securables, false);
        if(detail == null)
        {
            return SecurityAccess.ZERO_ACES;
        }
        ACE[] retval = SecurityAccess.ACEManager.fromRaw(detail.exists(getVMID()), detail.getAceManagers(getVMID()), this);
        return retval;
    }

    /**
     * Returns the <code>ISecurableContainer</code> that holds this
     * ViewMember, which is its View.
     */
    public ISecurableContainer getParentContainer() {
        return getView();
    }

    /**
     * Returns <B>true</B> if the current user has each of the given Permissions.
     * Returns <B>false</B> if any one of the Permissions are not held.
     */
    public boolean hasPermissions(PermissionCollection coll){
        // A null collection counts as holding no permissions.
        if (coll == null) {
            return false;
        }

        if (getView() == null) {
            return hasMyPermission(coll.getPermissions());
        }
        else {
            return getView().hasPermission(this, coll.getPermissions());
        }
    }

    boolean hasMyPermission(int rightsFlag) {
        verifyNotDisembodied();
        return SecurityAccess.itemAccessTest(getServer(),
                getView(), getVMID(), rightsFlag);
    }
}
