package com.cylavan;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Abstract base class for Lockable objects and View-specific objects.
 * <P>
 * Call {@link #getView()} to find the {@link View} of which this object is
 * a member.
 */
public abstract class ViewMember extends VersionedObject
        implements LockableObject, ISecurable
{
    /**
     * Precondition: prop is server-calculated and has no unsaved change; either violation is an
     * internal error. The value is removed from both the cache and any pending new data, and the
     * dirty flag is cleared.
     */
    void removeCachedServerCalculatedProperty(Property prop)
    {
        if (!prop.isServerCalculated())
            Assert.internalError("ViewMember.removeCachedServerCalculatedProperty(), !prop.isServerCalculated()");
        int index = prop.getCacheIndex();
        if (isDirtyProperty(index))
            Assert.internalError("ViewMember.removeCachedServerCalculatedProperty(), isDirty( index )");
        discardCachedValue(index);
        if (m_newData != null)
            getNewData().remove(index);
        setDirty(index, false);
    }

    /**
     * Sets the ACL for this ViewMember. If the ViewMember belongs to a View,
     * the ACL is set through that View.
     * See {@link View#setACL(ViewMember, ACE[])}
     * @param aces aces to apply
     */
    public void setRights(ACE[] aces)
    {
        // A member of a View has its ACL set through that View; otherwise it is set directly.
        if (getView() == null)
            setMyACL(aces);
        else                       
            getView().setACL(this, aces);
    }

    void setMyACL(ACE[] aces)
    {
        verifyNotDisembodied();
        // Setting the ACL needs a live object, and the verify call on the previous line enforces
        // that.
        SecurityAccess.setItemACL(getServer(), getView(), getVMID(), getObjectID(), getType().getID(), aces);
    }

    /**
     * Returns the Folder to which this item belongs.
     * @return the ViewMember's Folder
     */
    protected Folder getParentFolder()
    {
        verifyNotDisembodied();
        // The parent folder is fetched from the server once and then cached in m_parentFolder.
        if (m_parentFolder == null)
        {
            m_parentFolder = getServer().getParentFolder(this);
        }
        return m_parentFolder;
    }

    protected Folder m_parentFolder;

    /**
     * True only when both views come from the same server, viewA has a parent view, that parent is
     * accessible, and its view ID equals viewB's. With no parent view the result is false.
     */
    static boolean isReverseShare(View viewA, View viewB)
    {
        if (!fromSameServer(viewA, viewB))
            return false;

        // Am I a reverse-share from viewA?
        View parentView = viewA.getParentView();
        if (parentView != null)
        {
            if (!parentView.isAccessible())
                return false;

            if (parentView.getViewID() == viewB.getViewID())
                return true;
        }
        return false;
    }

    static boolean fromSameServer(View viewA, View viewB)
    {
        // The servers count as the same when they are the same object or share a repository ID.
        return viewA.getServer() == viewB.getServer()
                || viewA.getServer()
                        .getRepositoryID()
                        .equals(viewB.getServer().getRepositoryID());
    }

    static boolean fromSameServer(ViewMember viewMember,
            ViewMember viewMember2)
    {
        return fromSameServer(viewMember.getView(), viewMember2.getView());
    }

    /**
     * Shares this item into the target Folder.
     * @param target the Target Folder to add the item to.
     * @return the shared item
     * @throws IllegalArgumentException if the Target Folder is from a
     *         different Server than the current object.
     */
    ViewMember shareImpl(Folder target, boolean increaseVersionAfterShare,
            boolean deduceSharedVersion, boolean canCollideNames,
            boolean isReversing, boolean isRrsImplicityReverseShare)
    {
        if (target == null)
            Assert.nullArgument("Folder");
        if (!fromSameServer(target, this))
            throw new IllegalArgumentException(Res // $NON-NLS-1
                    .getString("SHARE_ITEMS_WITHIN_SAME_SERVER"));
        target.verifyNotDisembodied();
        
        Server server = getServer();
        com.cylavan.Type type = getType();

        // The share is taken as of this item's modification time. The command may replace that
        // time for an implicit reverse share.
        CmdShareItem cmd = new CmdShareItem(target, this,
                deduceSharedVersion, ViewConfiguration
                        .createFrom(getModifiedTime()), canCollideNames,
                isReversing, isRrsImplicityReverseShare);
        cmd.execute(server.useConnection(), server.getSession().getID(), server
                .getViewSession(target.getView()).getID(), type.getClassID());
        // The command added the item to the target folder
        ViewMember itemReference = server.newViewMember(type, target.getView());
        // The new item's VMID is known only from the server's reply, so it is set after execute.
        itemReference.setVMID(cmd.getItemID());
        itemReference.getType().ensureProperties();

        copySharedProperties(itemReference);
        // The cached values are copied before the new item is added to the target View's
        // collection, so the collection holds the item with its values in place.
        attach(itemReference, target);

        // With MPX enabled, this item's cached ShareState is dropped so the next read reflects the
        // new share.
        if (getServer().isMPXEnabled())
            discardCachedValue(getType().indexForName("ShareState")); // $NON-NLS-1

        return itemReference;
    }

    private static final class CmdShareItem extends CommandMacro
    {
        public CmdShareItem(Folder folder, ViewMember vm,
                boolean incVerAfterShare, ViewConfiguration shareConfig,
                boolean setMasterReparentVerID, boolean reverseShare,
                boolean isRrsImplicitReverseShare)
        {
            m_vm = vm;
            m_folder = folder;
            m_view = m_vm.getView();
            // Items are read at the View's configuration, except deleted ones.
            m_config = m_view.getConfiguration();

            // A deleted item is read at its own modification time.
            if (m_vm.isDeleted())
                m_config = ViewConfiguration.createFrom(m_vm.getModifiedTime());
            m_shareConfig = shareConfig;
            m_branchOnShare = setMasterReparentVerID;
            m_nativeReverseShare = reverseShare;
            // An implicit native reverse share is made at the current server time.
            if (m_nativeReverseShare && isRrsImplicitReverseShare)
                m_shareConfig = ViewConfiguration
                        .createFrom(DateTime.CURRENT_SERVER_TIME);
        }

        @Override
        public boolean isRetrySupported()
        {
            // Retry follows the rule for edit commands, while the read-only commands in this class
            // always allow retry.
            return isRetrySupportedForEditCommand();
        }

        public int getItemID()
        {
            return m_newVMID;
        }

        /**
         * The field order of this request is fixed. Exactly one item is sent, which is why pop
         * expects a count of 1.
         */
        public void push(Command cmd) throws IOException
        {
            cmd.writeGUID(m_vm.getServer().getRepositoryID());
            cmd.writeInt(m_view.getViewID());
            m_config.writeGuts(cmd);
            cmd.writeInt(m_folder.getCommandVMID());
            cmd.writeInt(1);
            cmd.writeInt(m_vm.getCommandVMID());
            // Should we increase item version number after sharing
            cmd.writeBoolean(true);
            cmd.writeBoolean(m_nativeReverseShare);
            m_shareConfig.writeGuts(cmd);
            cmd.writeBoolean(m_branchOnShare);
            // The object ID is sent only when branching on share; otherwise -1.
            cmd.writeInt(m_branchOnShare ? m_vm.getObjectID() : -1);
        }

        public void pop(Command cmd) throws IOException
        {
            int count = cmd.readInt();
            if (count != 1)
                Assert.internalError("CmdShareItem.pop(), count=" + count + "."); // $NON-NLS-1$ // $NON-NLS-2
            m_newVMID = cmd.readInt();
        }

        private ViewMember m_vm;
        private View m_view;
        private ViewConfiguration m_config;
        private ViewConfiguration m_shareConfig;

        private boolean m_branchOnShare;
        private boolean m_nativeReverseShare;
        private Folder m_folder;
        private int m_newVMID;
        CommandRoute getCommandRoute()
        { return m_route; }
        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE, 524288, 
            2022,
            "PROJ_CMD_SHARE_ITEMS" );
    }

    /**
     * Copies every non-client-calculated, non-view-specific property that has a value here into
     * child's cache, and drops child's view-specific values. Client-calculated properties and
     * properties without a value here are left alone.
     */
    void copySharedProperties(ViewMember child)
    {
        Object[] propArray = getType().getProperties().toArray();
        ViewMember_Data data = (ViewMember_Data)child
                .getCachedObject();
        for (int i = 0; i < propArray.length; i++)
        {
            Property prop = (Property) propArray[i];
            if (!prop.isClientCalculated() && !prop.isViewSpecific()
                    && hasValue(prop.getName()))
            {
                data.putByName(prop.getName(), getDefaultValue(prop));
            } else if (prop.isViewSpecific())
            {
                int index = data.indexForName(prop.getName());
                data.remove(index);
            }
        }
        // The child is marked undeleted and clean so the copied values are not treated as pending
        // edits.
        data.setDeleted(false);
        data.setDirty(false);
    }

    /**
     * Defaults: use the tip, do not reuse the version, use the current time.
     */
    Hashtable reverseShareToImpl(Folder target, View tip, Item sourceItem,
            ViewMemberBehavior theBehavior, Share share)
    {
        return reverseShareToImpl(target, tip, true, sourceItem, false, true,
                theBehavior, share);
    }

    /**
     * Reverse-Shares this item back into the target Folder.
     * @param toFolder
     *            The reverse-shared object will be located under this Folder
     * @param tipView
     *            The tip View of this item's View, or null to have it
     *            created here.
     * @param sourceItem
     *            The reverse-sharing result must have the same content as this
     *            item, so its property values override the newly
     *            reverse-shared values.
     * @return a table mapping the reverse-shared ViewMember to the
     *         ViewMember it was shared from.
     * @throws IllegalArgumentException
     *             if tipView is not the tip of this item's View
     */
    Hashtable reverseShareToImpl(Folder toFolder, View tipView, boolean useTip,
            ViewMember sourceItem, boolean reuseVersion, boolean useCurrentTime,
            ViewMemberBehavior theBehavior, Share share)
    {
        if (toFolder == null)
            Assert.nullArgument("Folder"); // $NON-NLS-1

        verifyNotDisembodied();
        View theView = getView();

        // A supplied tipView must have the same ID as this item's View and a tip configuration;
        // otherwise the call is rejected before anything is shared.
        if (tipView != null
                && (theView.getID() != tipView.getID() || !tipView
                        .getConfiguration().isTip()))
        {
            String msg = Res.getString("REVERSE_SHARE_FROM_WRONG_VIEW"); // $NON-NLS-1
            throw new IllegalArgumentException(msg);
        }

        ViewConfiguration cfg = theView.getConfiguration();

        // Only a tip, non-history object is shared directly; anything else is redirected to the
        // tip's copy of the same VMID.
        if (!isFromHistory() && cfg.isTip())
        {
            Folder parent = getParentImpl();
            Server server = getProject().getServer();
            boolean startedTransaction = false;
            // The transaction is started only when none is open, and only then committed or rolled
            // back here; a transaction the caller already holds is left for the caller to finish.
            if (!(startedTransaction = !server.isInTransaction()))
            {
                // Leave it
            } else
                server.beginTransaction();

            ViewMember reversed = null;
            boolean savedChildren = false;
            try
            {
                try
                {
                    // A missing sourceItem marks the reverse share as implicit, which makes the
                    // command share at the current server time.
                    reversed = reverseShareImpl(toFolder, useTip,
                            sourceItem == null ? true : false);
                } catch (ServerException ex)
                {
                    throw ex;
                }

                // The sourceItem and reversed must have the same content.
                ViewMember src = reversed, trg = this;
                // A differing version means the reversed item must be rolled back to sourceItem's
                // content. A branchable item first gets a comment and a forced update on this
                // object before the values are copied.
                if (sourceItem != null
                        && src.getViewVersion() != sourceItem.getViewVersion())
                {

                    if (isBranchable())
                    {
                        trg.setComment(Res // $NON-NLS-1
                                .getString("BRANCH_AFTER_REVERSE_SHARE_NON_TIP"));
                        trg.forceUpdate();
                    }
                    String rev = sourceItem.getDotNotation().toString();
                    src.makeRevisionFrom(sourceItem, Res.formatKey( // $NON-NLS-1
                            "REVERSE_SHARE_OF_NON_TIP_CAUSES_ROLLBACK_FMT", //$NON-NLS-1
                            new Object[] { rev }), true, null);

                }

                if (startedTransaction)
                    server.commitTransaction();
            } catch (Throwable x)
            {
                if (startedTransaction)
                    server.rollbackTransaction();

                rollbackReverseShare(reversed, toFolder, parent, savedChildren);
                if (x instanceof RuntimeException)
                    throw (RuntimeException) x;
                throw new ProtocolException.CommandExceptionEx().nwSDKRE(x);
            }
            Hashtable rs = new Hashtable();
            rs.put(reversed, this);

            discardLockProperties(this, reversed);

            return rs;
        }
        // Not from the tip: reverse-share the tip's version of this item.
        else
        {
            if (tipView == null)
                tipView = new View(theView, ViewConfiguration.createTip());

            ViewMember tipReference = tipView.findViewMember(
                    (ViewMember.Type) getType(), getVMID());

            if (tipReference == null)
            {
                String msg = Res.getString("REVERSE_SHARE_ITEM_MISSING_FROM_TIP"); // $NON-NLS-1
                throw new IllegalStateException(msg);
            }
            // When the tip already holds this version no content rollback is needed, so null is
            // passed and the version check in the tip branch is skipped.
            ViewMember refNum = this;
            if (tipReference.getViewVersion() == getViewVersion())
                refNum = null;
            // The recursive call runs on the tip's copy, so it takes the tip branch; its view must
            // match tipView or the argument check throws.
            return tipReference.reverseShareToImpl(toFolder, tipView, true,
                    refNum, true, useCurrentTime, theBehavior, share);
        }
    }

    ViewMember reverseShareImpl(Folder toFolder, boolean reuseVersion,
            boolean reverseWasImplicit)
    {
        return shareImpl(toFolder, reuseVersion, true, true, true,
                reverseWasImplicit);
    }

    Folder getParentImpl()
    {
        return getView().getRootFolder();
    }

    /**
     * Copies the non-calculated, user-modifiable property values of srcItem
     * into this object and, if updateNow is set and something changed,
     * updates it with the given comment.
     */
    void makeRevisionFrom(ViewMember srcItem, String message, boolean updateNow,
            java.io.File associatedFile)
    {
        // For branchable types, srcItem must share this item's root object.
        if (m_type.isBranchable() && this.getRootObjectID() != srcItem.getRootObjectID())
            Assert.internalError("Item.makeRevisionFrom()");

        Property[] properties = (Property[]) getType()
                .getProperties().toArray(new Property[0]);
        Property prop;
        for (int i = 0; i < properties.length; i++)
        {
            prop = properties[i];
            // Only non-calculated, user-modifiable properties are copied.
            if (!prop.isCalculated())
                if (prop.isUserModifiable())
                    setCachedValue(prop, srcItem.getDefaultValue(prop));
        }
        // Nothing is sent when the copy changed nothing; the comment is set only when an update
        // follows.
        if (updateNow && isDirty())
        {
            if (message != null)
                setComment(message);
            update();
        }
    }

    /**
     * Both objects use the cache index from src's type, so both rely on the same layout for these
     * properties.
     */
    private static void discardLockProperties(ViewMember src, ViewMember trg)
    {
        // Discard the cached lock properties of both objects.
        int index = src.getType().indexForName("ExclusiveLocker"); // $NON-NLS-1
        ((ViewMember_Data) src.getCachedObject())
                .remove(index);
        ((ViewMember_Data) trg.getCachedObject())
                .remove(index);
        index = src.getType().indexForName("NonExclusiveLockers"); // $NON-NLS-1
        ((ViewMember_Data) src.getCachedObject())
                .remove(index);
        ((ViewMember_Data) trg.getCachedObject())
                .remove(index);
    }

    void rollbackReverseShare(ViewMember INOUTreverseShared, Folder target,
            Folder oldParent, boolean savedChildren)
    {
        // A null reversed item means the share never completed, so there is nothing to detach or
        // discard.
        if (INOUTreverseShared != null)
        {
            if (target != null)
                detach(INOUTreverseShared, target);
            INOUTreverseShared.discard();
        }
    }

    void attach(ViewMember reverseShared, Folder target)
    {
        ViewMemberCollection col = target.getView().getViewMembers(
                (ViewMember.Type) reverseShared.getType());
        // The collection is opened for writing only for the add and is made read-only again in
        // finally, even if add throws.
        try
        {
            col.setReadOnly(false);
            col.add(reverseShared, false);
        } finally
        {
            col.setReadOnly(true);
        }
    }

    void detach(ViewMember reverseShared, Folder target)
    {
        ViewMemberCollection col = target.getView().getViewMembers(
                (ViewMember.Type) reverseShared.getType());
        try
        {
            col.setReadOnly(false);
            col.remove(reverseShared);
        } finally
        {
            col.setReadOnly(true);
        }
    }

    /**
     * The type is looked up by name in the given server's type table, so that server must define a
     * type with the same name.
     */
    void relocate(Server server, View srcServerView)
    {
        m_type = server.getTypes().find(getType().getName());
        setView(srcServerView);
    }

    boolean isFirstShareOfNewBranch(Share derivedItem)
    {
        return derivedItem != null ? derivedItem.isFirstOfItsBranch() : false;
    }

    boolean isRootShareImpl()
    {
        com.cylavan.Type itemType = getType();
        com.cylavan.Property propShareState;
        // ShareState, when the type has it, decides the answer: anything other than DERIVED_SHARE
        // is a root share. The value is populated first if it is not cached.
        if (itemType.getProperties().find("ShareState") != null)
        { // $NON-NLS-1
            propShareState = itemType.getProperties().find("ShareState"); // $NON-NLS-1
            if (!hasValue(propShareState.getName()))
                populate();
            if (isPopulated(new Property[] { propShareState }))
            {
                return getIntegerValue(propShareState) != ShareState.DERIVED_SHARE
                        .getID();
            }
        }
        // Without ShareState, the share tree decides. No share, or an IllegalStateException from
        // the parent lookup, yields false.
        Share share = getShare();
        if (share != null)
        {
            try
            {
                return share.getParentShare() == null;
            } catch (IllegalStateException e)
            {
                return false;
            }
        } else
            return false;
    }

    /**
     * Gets the Item Reference object associated with this ViewMember, if the
     * Item is shared.
     * @return the specific Item Reference associated with the current item, or
     *         null if no Item Reference number exists.
     */
    public Share getShare(ViewConfiguration config)
    {
        verifyNotDisembodied();
        getServer().getTypes().SHARE.ensureProperties();
        Server server = getServer();
        CmdGetItemReference cmd = new CmdGetItemReference(
                server.getTypes().SHARE, getCommandVMID(), config);
        cmd.execute(server.useConnection(), server.getSession().getID(),
                server.getViewSession(getView()).getID(), server.getComponentID(
                        ServerComponentInfo.PROJECT));
        // Every call sends a server request, and the reply is not cached.
        return cmd.getItemReference();
    }

    private static final class CmdGetItemReference extends CommandMacro
    {
        CommandRoute getCommandRoute()
        { return m_route; }
        
        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE, 0, 
            10063,
            "PROJ_CMD_GET_ITEM_REFERENCE" );

        public CmdGetItemReference(com.cylavan.Type type, int itemID,
                ViewConfiguration config)
        {
            m_itemID = itemID;
            m_config = config;
            m_type = type;
        }

        @Override
        public boolean isRetrySupported()
        {
            return true;
        }

        public Share getItemReference()
        {
            return m_itemReference;
        }

        public void push(Command cmd) throws IOException
        {
            cmd.writeInt(m_itemID);
            m_config.writeGuts(cmd);
        }

        public void pop(Command cmd) throws IOException
        {
            // A reply with a count of 0 still yields a Share, one with no property values set.
            m_itemReference = new Share(m_type);
            int count = cmd.readInt();
            for (int i = 0; i < count; i++)
            {
                int propID = cmd.readInt();
                Variant v = Variant.read(cmd);
                m_itemReference.setByPropertyID(propID, v.getData());
            }
        }

        private int m_itemID;
        private ViewConfiguration m_config;
        private Share m_itemReference;
        private com.cylavan.Type m_type;
    }

    /**
     * Gets the item reference that is directly associated with this object, if
     * any.
     * @return the Item Reference associated with the specific item, or null if
     *         there is none.
     */
    public Share getShare()
    {
        // All shares are fetched, and the one with this item's VMID is returned; null if none
        // matches.
        Share[] refs = getAllShares();
        for (int i = 0; i < refs.length; i++)
        {
            Share ref = refs[i];
            if (ref.getVMID() == getVMID())
                return ref;
        }
        return null;
    }

    /**
     * Gets all of the Item Reference objects for the current item
     * @return an array of all the Item References for this item.
     */
    public Share[] getAllShares()
    {
        verifyNotDisembodied();
        getServer().getTypes().SHARE.ensureProperties();
        return getReferencesImpl();
    }

    private Share[] getReferencesImpl()
    {
        Server server = getServer();
        // The request is made for the peer object in the server view, with ID and RevisionNumber
        // populated first.
        ViewMember viewMember = getView().getPeerViewMemberForServerView(this);
        com.cylavan.Type itemRefsType = viewMember.getType();
        Property[] properties = new Property[2];
        
        properties[0] = itemRefsType.getProperties().find("ID");
        properties[1] = itemRefsType.getProperties().find("RevisionNumber"); //$NON-NLS-1
        viewMember.populate(properties);
        ItemRefsCommand cmd = new ItemRefsCommandEx(viewMember,
                server);
        cmd.execute(server.useConnection(), server.getSession().getID(), server
                .getViewSession(viewMember.getView()).getID(), server
                .getComponentID(ServerComponentInfo.PROJECT));
        Share[] itemRefs = cmd.getReferences();

        // Set up the parent/children relationship among item references.
        buildShareTree(itemRefs);

        return itemRefs;
    }

    private abstract static class ItemRefsCommand extends CommandMacro
    {
        CommandRoute getCommandRoute()
        { return m_route; }
        private final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE, 0, 
            10062,
            "PROJ_CMD_GET_ITEM_REFERENCES" );

        
        public ItemRefsCommand(ViewMember obj)
        {
            m_theItem = obj;
        }

        ViewMember m_theItem;

        public abstract Share[] getReferences();
    }

    /**
     * Establishes the parent/child relationships between item references in a
     * flat list containing one or more item reference trees packed in a
     * depth-first order. References left over after the first tree get no
     * children.
     * @param itemRefs
     *            all the item references for an item.
     */
    private void buildShareTree(Share[] itemRefs)
    {
        // References come depth-first, each followed by its derived subtree. For example,
        // A(derived 2), B(0), C(1), D(0), E gives A the children B and C, gives C the child D,
        // returns index 4, and leaves E with null children.
        if (itemRefs != null && itemRefs.length > 0)
        {
            int lastIndex = buildShareTree(itemRefs[0], null, 1, itemRefs);
            if (lastIndex != itemRefs.length)
            {
                for (int i = lastIndex; i < itemRefs.length; i++)
                {
                    Share node = itemRefs[i];
                    node.setChildren(null);
                }
            }
        }
    }

    /**
     * Recursively builds the Item Reference tree below one node.
     * @param child  the node whose children are collected
     * @param currentNode  the parent of child
     * @param currentIndex  the index of the next unused reference in itemRefs
     * @param itemRefs  the references in depth-first order
     * @return the index of the first reference not taken into the tree
     */
    private int buildShareTree(Share child,
            Share currentNode, int currentIndex,
            Share[] itemRefs)
    {
        // Set up the current parent - child relationship
        child.setParent(currentNode);
        int count = child.getDerivedCount();
        Share[] childArray = new Share[count];
        // When the list runs out early, the remaining slots of childArray stay null, so a node can
        // report more derived children than it has non-null entries.
        for (int i = 0; i < count; i++)
        {
            // Stop taking children when the list runs out.
            if (currentIndex < itemRefs.length)
            {
                Share nextChild = itemRefs[currentIndex++];
                currentIndex = buildShareTree(nextChild, child, currentIndex, itemRefs);
                childArray[i] = nextChild; // Remember derived item
            }
        }
        // Set the children
        child.setChildren(childArray);
        // Returning the advanced index lets the caller continue after this whole subtree, not just
        // after this node.
        return currentIndex;
    }

    /**
     * Returns true exactly when the current user's ID is in ReadStatusUserList. A missing list
     * gives false.
     */
    public boolean isUnread()
    {
        Object objets = getDefaultValue(getType().getProperties().find("ReadStatusUserList")); // $NON-NLS-1
        if (objets == null)
        {
            return false;
        }
        int[] curList = (int[]) objets;
        int userId = this.getProject().getServer().getSession().getUserID();
        for( int i = 0; i < curList.length; i++ )
            if( curList[ i ] == userId )
                return true;
        return false;
    }

    /**
     * Sets the read status of this Item for the current user. If the Item
     * belongs to a View, the change is made through that View.
     * @param markAsRead
     *            the read status to set.
     */
    public void modifyReadStatus(boolean markAsRead)
    {
        if (getView() == null)
        {
            modifyMyReadStatusForUser(markAsRead);
        } else
        {
            getView().modifyReadStatusForUser(this, markAsRead);
        }
    }

    void modifyMyReadStatusForUser(boolean read)
    {
        String typeTypeName = getType().getName();
        if ("Folder".equals(typeTypeName) || "File".equals(typeTypeName)) //$NON-NLS-1 //$NON-NLS-2
        {
            // Folder and File types are rejected with IllegalStateException.
            throw new IllegalStateException(typeTypeName);
        } else
        {
            // The refresh makes the following check use the server's current list.
            refresh();
            // The command is sent only when isUnread() equals the requested value; otherwise the
            // call does nothing.
            if (isUnread() != read)
                return;
            modifyMyReadStatusForUserEx(read);
        }
    }

    void modifyMyReadStatusForUserEx(boolean read)
    {
        int vmid = getVMID(); 

        CmdListSetRead cmd = new CmdListSetRead(vmid, read);
        cmd.execute(getServer().useConnection(), getServer().getSession()
                .getID(), getServer().getViewSession(getView()).getID(),
                getType().getClassID());

        // Drop the cached read status list so it is fetched again.
        int indexOfFlagList = getType().getProperties().find("ReadStatusUserList") // $NON-NLS-1
                .getCacheIndex();
        // Dropping the cached list makes the next isUnread() fetch it again.
        discardCachedValue(indexOfFlagList);
    }

    /**
     * Checks if the item is bookmarked.
     * @return Returns true if the item has been marked with the Flag
     */
    public boolean isBookmarked()
    {
        // Returns true exactly when the current user's ID is in FlagUserList. A missing list gives
        // false.
        Object objets = getDefaultValue(getType().getProperties().find("FlagUserList")); // $NON-NLS-1
        if (objets == null)
        {
            return false;
        }
        int[] curList = (int[]) objets;
        int userId = this.getProject().getServer().getSession().getUserID();
        for( int i = 0; i < curList.length; i++ )
            if( curList[ i ] == userId )
                return true;
        return false;
    }

    /**
     * Marks the item with the "bookmark" flag, or removes the mark, depending on
     * <code>flag</code> value. If the item belongs to a View, the change is
     * made through that View.
     * @param flag <code>true</code> to set a mark, <code>false</code> to reset a mark.
     */
    public void modifyBookmark(boolean flag)
    {
        // A member of a View has its flag changed through that View.
        if (getView() == null)
        {
            modifyMyFlagForUser(flag);
        } else
        {
            getView().modifyFlagForUser(this, flag);
        }
    }

    static final class CmdListSetRead extends CommandMacro
    {
        /**
         * Convenience constructor for a single item ID.
         */
        public CmdListSetRead(int id, boolean setAsRead)
        {
            m_itemIDs = new int[] { id };
            m_bSetAsRead = setAsRead;
        }

        public CmdListSetRead(int[] ids, boolean setAsRead)
        {
            m_itemIDs = ids;
            m_bSetAsRead = setAsRead;
        }

        @Override
        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command cmd) throws IOException
        {
            cmd.writeIntArray(m_itemIDs);
            cmd.writeBoolean(m_bSetAsRead);
        }

        /**
         * The reply carries no data.
         */
        public void pop(Command cmd) throws IOException
        {
        }

        private int[] m_itemIDs;
        private boolean m_bSetAsRead;
        CommandRoute getCommandRoute()
        { return m_route; }
        private static final CommandRoute m_route = new CommandRoute(
            Integer.MIN_VALUE, 65536, 
            1014,
            "PROJ_CMD_LIST_SET_READ" );
    }
}
