package com.cylavan;
import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.util.Assert;
import com.cylavan.util.MD5;
import com.cylavan.util.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * <p>ViewMember is an abstract class that is the base class for all the main objects that can be placed into a view.
 */
public abstract class ViewMember extends VersionedObject implements LockableObject, ISecurable
{
	
	private boolean compare(ViewMember one, ViewMember two) {
		Type t1 = (Type)one.getType();
		Type t2 = (Type)two.getType();
		
		// Members match only when both have a type with the same ID and both servers report an
		// equal repository ID. Anything missing gives false.
		if (t1 == null || t2 == null)
			return false;
		
		if (t1.getID() != t2.getID())
			return false;
		
		Server s1 = t1.getServer();
		Server s2 = t2.getServer();
		
		if (s1 == null || s2 == null)
			return false;
		
		if (!s1.hasRepositoryID() || !s2.hasRepositoryID())
			return false;
		
		return s1.getRepositoryID().equals(s2.getRepositoryID());
		
	}
	
	/**
	 * The hash is the VMID, which setVMID can change. A member whose VMID changes while it sits in
	 * a hash-based collection will not be found there again.
	 */
	public int hashCode()
	{
		return m_VMID;
	}
	
    public boolean isEqualTo(ViewMember vm) {
        if (this == vm)
            return true;
        
        // Both members need a view here, since their view IDs are read. Pending attachments are
        // compared by array identity, so equal but distinct arrays count as different.
        if ( (vm == null) 
                || (vm.m_VMID != m_VMID)
                || (vm.m_view.getID() != m_view.getID())
                || (vm.m_bIsNew != m_bIsNew)
                || (vm.m_disembodied != m_disembodied)
                || (vm.m_markForDelete != m_markForDelete)
                || (vm.m_content != m_content)
                || (vm.m_bIsFromHistory != m_bIsFromHistory))
            return false;

        // Both members are added to one collection and its cache is populated before the
        // superclass comparison runs.
        ViewMemberCollection testThis = new ViewMemberCollection();
        testThis.add(this, false);
        
        testThis.add(vm, false);
       
        CacheService cs = testThis.getCache();
        cs.populate();
        
        return super.isEqualTo(vm);
    }
	
	/**Indicates that this object is disembodied.
	 **/
	protected boolean m_disembodied = false;
	
	/*-------------------------------------------------------------------
	 * Data Members
	 *-------------------------------------------------------------------
	 */
	
	protected View     m_view = null;
	private   int      m_VMID;
	private   Content[] m_content = null;
	private   boolean  m_markForDelete = false;
	
	/*-------------------------------------------------------------------
	 * METHODS
	 *-------------------------------------------------------------------
	 */
	
	/**
	 * Returns the value used to reference this object in cache.
	 * @return the value used to track this object
	 */
	int getRefID()
	{
		return getVMID();
	}
	
	/**This method retrieves the cached item held by this view member Object.
	 * @return The cached item.
	 **/
	Cacheable getCachedObject ()
	{
		Cacheable c = super.getCachedObject();
		if (c == null)
		{
			// The data is created on first use and keyed by the current VMID, so the member must
			// have a type by then.
			c = new ViewMember_Data(getVMID(), getType().getTypeData());
			setCachedObject(c);
		}
		return c;
	}
	
	/**This method stores a cached item.
	 * @param cache The new cached item.
	 **/
	void setCachedObject (Cacheable cache)
	{
		super.setCachedObject (cache);
	}
	
	void setNewData (TypedResource.TypedResource_Data newData)
	{
		m_newData = newData;
	}
	
	/**
	 * Resets the dirty properties in this ViewMember.
	 */
	void markClean()
	{
		setNewData(null);
		
		com.cylavan.Type t = getType();
		// The dirty set is sized to the type's cacheable properties. Without a type, the old set
		// is kept.
		if (t != null)
			m_dirtyProperties = new BitSet(t.getCacheablePropertyCount());	
	}
	
	/**This method is called to mark an Item as deleted.  This means that the object has
	 * already been marked as deleted on the server, so there is no reason to do this again.
	 * Instead, this simply sets a flag in the ViewMember_Data structure marking it as deleted.
	 *@param toDelete If true, then the object should be marked for deletion.
	 *@param forceClear If true together with toDelete, the cached deletion time and user are discarded.
	 **/
	void markDeleted(boolean toDelete, boolean forceClear)
	{
		// The superclass getter is used so that no cached data is created here. A member with no
		// cached data is left unchanged.
		ViewMember_Data c = (ViewMember_Data)super.getCachedObject();
		
		if (c == null)
			return;
		
		ViewMember_Data d = c;
	
		//If we are already marked properly, then there is no need to change anything.
		if ((c.isDeleted() != null) && (c.isDeleted().booleanValue() != toDelete))
		{
			//work on a copy of the cached data
			d = (ViewMember_Data) c.copy();
			setCachedObject(d);
			c.setDirty(true);
		}
		
		// forceClear has no effect unless toDelete is also true.
		if ((forceClear) && (toDelete))
		{
			discardCachedValue(getType().indexForName("ItemDeletedTime"));
			discardCachedValue(getType().indexForName("ItemDeletedUserID"));
		}
		
		d.setDeleted(toDelete);
	}
	
	/**Call this method to obtain the view where this item resides.
	 *@return The view.
	 **/
	public View getView()
	{
		return m_view;
	}
	
	Project getProject()
	{
		return m_view == null ? null: m_view.getProject();
	}
	
	/**Call this method to set the view for this item.
	 *@param view The view object.
	 **/
	void setView(View view)
	{
		m_view = view;
	}
	
	/**View member ID.  This ID is a short term internal object identifier.  If unique
	 * identifier is needed, use the object ID.
	 *@return The view member ID.
	 **/
	public int getVMID()
	{
		return m_VMID;
	}
	
	/**View member ID to be used for command operation.
	 *@return The view member ID, or -1 if it is not set.
	 */
	int getCommandVMID()
	{
		// Every negative VMID is reported as -1.
		if (m_VMID <= -1)
			return -1;
		
		return m_VMID;
	}
	
	/**Call this method to set a VMID for this item.  This method ensures that the given VMID
	 * is propagated to the cached data.
	 *@param vmid The vmid to set.
	 **/
	void setVMID(int vmid)
	{
		// Any non-negative VMID clears the new flag. This runs before the early return, so it also
		// applies when the VMID is unchanged.
		if (vmid > -1)
			setNew(false);
		
		if (vmid == m_VMID) { 
			return;
		}
		
		m_VMID = vmid;
		
		// Without a type, only the field is updated and the cached data is not touched.
		if (getType() == null)
			return;
		
		// The superclass getter avoids creating data. Existing data with a different ID is
		// replaced by an updated copy, and the previous object is not altered.
		ViewMember_Data d = (ViewMember_Data)super.getCachedObject();
		if (d != null) {
			if (vmid != d.getID()) {
				d = (ViewMember_Data)d.copy();
				d.setVMID(vmid);
				setCachedObject(d);
			}
		}
	}
	
	/**
	 * View member ID.  This ID is a short term internal object identifier.  If unique
	 * identifier is needed, use the object ID.
	 *@return The view member ID.
	 **/
	public int getID()
	{
		return getVMID();
	}
	
	/**Determines whether this item is read-only.  It does
	 * in turn invoke the view's isReadOnly(ViewMember) method when the item has a view.
	 * 
	 *@return True if this item is read-only.  False otherwise.
	 **/
	public boolean isReadOnly()
	{
	    if (getView() == null)
	        return amIReadOnly();
	    
	    return getView().isReadOnly(this);
	}
	
	// Checks local information only:
	// ViewMember.ReadOnly, View.getConfiguration->isTip(), View.isReadOnly
	boolean amIReadOnly()
	{
		// new item is not read-only
		if (isNew())
			return false;
		
		// A member with no view, or a disembodied one, is never read-only.
		if (getView() == null || isDisembodied())
			return false;
		
		// 1. first, check the ReadOnly property
	    com.cylavan.Type itemType = getType();
		// ReadOnly is optional per type. When it is set, it wins even in a floating Tip view.
		if (itemType.getProperties().find("ReadOnly") != null &&
		    getBooleanValue(itemType.getProperties().find("ReadOnly")))
	        return true;
		
	    // 2. If this item's view is a floating view of 
	    // the Tip configuration, then the item is not read-only.
	    ViewConfiguration vwCfg = getView().getConfiguration();
	    if (vwCfg.isTip() == true)
	        return false;
		
	    // 3. Do we have read-only access?
	    return getView().isReadOnly();
	}

    /**
     * Returns an array of integers; the AttachmentIDs are trimmed to the attachment count.
     */
    public int[] getIntegerArrayValue(Property property)
    {
		// AttachmentIDs is returned trimmed to the effective attachment count rather than as
		// stored.
		if (property.getName().equals("AttachmentIDs"))
            return getAttachmentIDs();

        return super.getIntegerArrayValue(property);
    }
    
    /**Call this method to specify a comment for the current revision of this item.
     * To obtain the comment, use getValue with the "Comment" field name.
     * @param comment The new comment for the current revision of this item.
     **/
    public void updateRevisionComment(String comment)
    {
        View vw = getView();
        if (vw == null)
            updateMyRevisionComment(comment);
        else
            vw.updateRevisionComment(this, comment);
    }

    void updateMyRevisionComment(String comment)
    {
        if (comment == null)
            Assert.nullArgument("String");

        int vmid       = getVMID();

        // A VMID of -1 marks an item that has not been saved, which has no revision to comment on.
        if (vmid == -1)
        {
            String errMsg = Res.getString("NEW_ITEM_UPDATE_REVISION_COMMENT");
            throw new IllegalStateException(errMsg);
        }
        
        int objectID   = getObjectID();
        int version    = getRevisionNumber();

        CmdUpdateRevisionComment cmd = new CmdUpdateRevisionComment( vmid, objectID, version, comment);
		Server server = getServer();
		cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession( getView()).getID(), getType().getClassID());

        // The cached server-calculated Comment is dropped. For anything but a folder, the new text
        // is stored directly instead of being fetched again.
        Property commentProp = getType().getProperties().find("Comment");
        removeCachedServerCalculatedProperty(commentProp);
        // since we already have the new value, don't bother to refresh the cache
        if (!(this instanceof Folder))
            initializeReplicaValue(commentProp, comment);
    }

    /**
     * Updates the revision comment for the specified revision of an object
     */
    private static final class CmdUpdateRevisionComment extends CommandMacro
    {
        /**
         *  CmdUpdateRevisionComment
         */
        public CmdUpdateRevisionComment( int vmid, int objectID, int version, String comment)
        {
            m_itemID = vmid;
            m_objectID = objectID;
            m_version = version;
            m_comment = comment;
        }

        @Override
        public boolean isRetrySupported()
        {
            // This command can always be retried, since it only sends fixed values.
            return true;
        }

        /**
         * @param command
         * @throws IOException
         */
        @Override
        public void push( Command command ) throws IOException
        {
            // The server reads the fields in this order: view member ID, object ID, revision
            // number, comment.
            command.writeInt(m_itemID);
            command.writeInt(m_objectID);
            command.writeInt(m_version);
            command.writeString(m_comment);
        }

        @Override
        public void pop( Command command ) throws IOException
        {
        }

        private int m_itemID;
        private int m_objectID;
        private int m_version;
        private String m_comment;

        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE,
                                                                     524288,
                                                                     2031,
                                                                     "PROJ_CMD_UPDATE_REVISION_COMMENT");

        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }
    
    void executeCommand(CommandMacro cmd)
    {
		Server server = getServer();
		// The project component ID is sent here, while updateMyRevisionComment sends the type's
		// class ID.
		cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(getView()).getID(), server.getComponentID(ServerComponentInfo.PROJECT));
	}
	
	/**
	 * Retrieve the configuration behavior for this object within the current view.
	 * 
	 * @return the configuration behavior for this object within the current view.
	 */
	public ViewMemberBehavior getBehavior ()
	{
	    if (getView() == null)
	        return getMyViewMemberBehavior();
	    
	    return getView().getBehavior(this);
	}
	
	/**
	 * Fetch the behavior object for myself as an standalone object.
	 * 
	 * @return the behavior object for myself as an standalone object.
	 */
	ViewMemberBehavior getMyViewMemberBehavior ()
	{
		// The behaviour of a disembodied member cannot be read.
		verifyNotDisembodied();
		// A standalone collection holding only this member supplies its behaviour.
		ViewMemberCollection coll = new ViewMemberCollection(this);
		ViewMemberBehavior behavior = coll.getViewMemberBehavior().getBehavior(this);
		return behavior;
	}
	
	/**Set the behavior of how this object should behave in the current view
	 * configuration for this object.
	 * 
	 * After the behavior is set, the given behavior object is filled in from
	 * this object's current behavior, using getBehavior.
	 * 
	 * @param behavior the behavior flags on this item.
	 */
	public void setBehavior ( ViewMemberBehavior behavior)
	{
		setBehavior(behavior, false);
	}
	
	/**Second parameter indicates whether the given behavior object is left
	 * as it is. If false, the behavior object is afterwards set from this
	 * object's current behavior.
	 */
	void setBehavior(ViewMemberBehavior behavior, boolean useIncomingBehavior)
	{
		if (behavior == null)
			Assert.nullArgument("ViewMemberBehavior");
		
		if (getView() == null)
		    setMyBehavior(behavior);
		else
		    getView().setBehavior(this, behavior);

        // The caller's behaviour object is overwritten with the behaviour actually in effect after
        // the change.
        if (! useIncomingBehavior)
            behavior.setFrom(getBehavior());
	}
	
	void setMyBehavior(ViewMemberBehavior behavior)
	{
		verifyNotDisembodied();
		// The current data is marked dirty and then replaced by a copy, so the new behaviour is
		// applied to fresh data.
		Cacheable c = getCachedObject();
		c.setDirty(true);
		
		c = c.copy();
		setCachedObject((ViewMember_Data)c);
		
		ViewMemberCollection.BehaviorContainer bc = new ViewMemberCollection.BehaviorContainer();
		bc.setBehavior(this, behavior);
		ViewMemberCollection.setViewMemberBehavior(bc);
		
		ViewConfigCacheManager cmg = getView().getViewConfigCacheManager();
		
		CacheManager vcm = cmg.getViewMemberCacheManager(getType());
		Cache cache = vcm.getCache();
		cache.discard(getVMID());

		refresh();			
	}
	
	/**Set the behavior of this object to float with the tip revision.
	 */
	public void setFloatingConfiguration()
	{
	    // Unlike setBehavior, this does not copy the resulting behaviour back into any object.
	    ViewMemberBehavior behavior = new ViewMemberBehavior(ViewConfiguration.createTip());
	    if (getView() == null)
	        setMyBehavior(behavior);
	    else
	        getView().setBehavior(this, behavior);
	}
	
	/**Sets the configuration of this object so that it is bound to the given
	 * configuration instead of following the current view configuration.
	 * 
	 * @param config the configuration that will bind with this member.
	 */
	public void setFixedConfiguration(ViewConfiguration config)
	{
	    ViewMemberBehavior behavior = new ViewMemberBehavior(config);
        if (getView() == null)
            setMyBehavior(behavior);
        else
            getView().setBehavior(this, behavior);
	}
	
	/**Set the option of whether this object should branch on change or not.
	 * 
	 * @param branchOnChange true if you want your objects to branch
	 * whenever the object changes and false otherwise.
	 */
	public void setBranchOnChange(boolean branchOnChange)
	{
	    ViewMemberBehavior behavior = new ViewMemberBehavior(branchOnChange);
	    if (getView() == null)
	        setMyBehavior(behavior);
	    else
	        getView().setBehavior(this,  behavior);
	}
	
	String unsetDirtyComment()
	{
		String comment = "";
		try
		{
			String commentPropName = "Comment";
			if ( isDirty(commentPropName) )
			{
				// A null comment is returned as "". The dirty flag is cleared, so a second call
				// returns "" until the comment is changed again.
				comment = getStringValue(getType().getProperties().find(commentPropName));
				if (comment == null)
					comment = "";
				
				setDirty(commentPropName, false);
			}
		}
		catch (NoSuchPropertyException e)
		{
			// A type without a Comment property yields "".
			comment = "";
		}
		
		return comment;
	}
    
    /**
     * Retrieves all properties with unsaved changes. Client calculated and server
     * calculated properties are not returned.
     */
	Property[] getDirtyProperties()
	{
		Property[] allProps = (Property[])getType().getProperties().toArray(new Property[] {});
		int numProps = allProps.length;
		Vector list = new Vector();
		for (int i=0; i < numProps; i++)
		{
			Property p = allProps[i];
			
			// Client-calculated and server-calculated properties are never reported as dirty.
			if (p.isClientCalculated())
			    continue;
				
			if (p.isServerCalculated())
			    continue;
			
			// Dirty state is tracked by cache index, not by position in the property list.
			int k = p.getCacheIndex();
			if (! isDirtyProperty(k))
			    continue;

			list.addElement(p);
		}

		Property[] dirties = (Property[])list.toArray(new Property[list.size()]);
		return dirties;
	}

    /**
     * Retrieves an attachment from the attachment list.
     * @param attachmentID ID of the attachment
     * @param out OutputStream the attachment content will be written to.
     * @param server
     * @throws IOException
     */
    void getAttachment(int attachmentID, OutputStream out, Server server) throws IOException
    {
        new CmdGetAttachment(attachmentID, out)
                .execute(server.useConnection(), server.getSession().getID(), 0, getType().getClassID());
    }

    /**
     * Command that retrieves an attachment from the attachment list
     */
    private static final class CmdGetAttachment extends CommandMacro
    {
        /**
         * CmdGetAttachment constructor
         * @param attachmentID ID of the attachment
         * @param out OutputStream the attachment content will be written to.
         */
        public CmdGetAttachment( int attachmentID, OutputStream out)
        {
            m_id = attachmentID;
            m_out = out;
            m_bCanRetry = true;
        }

        @Override
        public boolean isRetrySupported()
        {
            return m_bCanRetry;
        }

        /**
         * @param command
         * @throws IOException
         */
        @Override
        public void push( Command command ) throws IOException
        {
            command.writeInt(m_id);
        }

        /**
         * @param command
         * @throws IOException
         */
        @Override
        public void pop( Command command ) throws IOException
        {
            InputStream in = null;
            MD5 md5gen = new MD5();
			Server server = command.getServer();
            boolean useCompression = SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(), server.getCommandAPIRevisionLevel(),
                    (short) 100, "1.93");
            
            // Retry is allowed only until pop starts. After that, bytes may already be in m_out
            // and cannot be replayed.
            m_bCanRetry = false;
            
            if (useCompression)
            {
                // From 1.93 the server sends a flag before the chunk stream. When it is true, the
                // chunks are gzip-compressed.
                boolean hasGZIPchunks = false;
                try
                {
                    hasGZIPchunks = command.readBoolean();
                    
                    if (hasGZIPchunks)                
                    {
                        command.setHasGZIPContents(true);
                        in = new GZIPInputStream(command.getChunkStream());
                    }
                    else
                    {
                        in = command.getChunkStream();
                    }
                    StreamUtils.bufferedTransfer(in, m_out, 65536,md5gen);
                }
                finally
                {
                    // The GZIP reading flags are reset in finally, so the command returns to plain
                    // reading even when the transfer fails. Only the input stream is closed here;
                    // m_out is left open.
                    if (hasGZIPchunks)                
                    {
                        command.setHasGZIPContents(false);
                        command.setReadingGZIPContents(false);
                    }
                    if (in != null)
                    {
                        in.close();
                    }
                }
            }
            else    // BEHAVIOR PRE 1.93
            {
                // Before 1.93 the stream is copied directly and flushed, but not closed.
                command.readStream(m_out);
                m_out.flush();
            }
        }

        private OutputStream m_out;
        private int m_id;
        private boolean m_bCanRetry;

        private static final CommandRoute m_route = new CommandRoute(16777216,
                                                                     131072,
                                                                     1016,
                                                                     "PROJ_CMD_LIST_GET_ATTACHMENT");
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }

    }
    
	    
    /**
     *  CmdCreateAttachment
     * 
     * Command that adds an attachment to the attachment list.
     * The source stream is not closed by the command.
     */
    private static final class CmdCreateAttachment extends CommandMacro
    {
        public CmdCreateAttachment( Content content, InputStream src)
        {
            m_content = content;
            m_name = m_content.getName();
            m_source = src;
        }

        /**
         * @return int
         */
        public int getAttachmentID()
        {
            return m_id;
        }

        @Override
        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }

        /**
         * @param command
         * @throws IOException
         */
        @Override
        public void push( Command command ) throws IOException
        {
            Server server = command.getServer();
            boolean useHiveSave = SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(), server.getCommandAPIRevisionLevel(),
                    (short) 100, "1.82");
            boolean sendSizeAsLong = SystemRevisionNumbers.equalOrGreater(server.getRevisionLevel(), server.getCommandAPIRevisionLevel(),
                    (short) 100, "1.87");
            
            // The write order must be kept. From 1.82: a saved flag; if saved, the MD5, hive ID
            // and compression level, and from 1.87 also the size as a long. The name follows. The
            // content stream is sent only when it was not already saved, or always before 1.82.
            if (useHiveSave)
            {
                command.writeBoolean(m_content.isSaved());
                if (m_content.isSaved())
                {
                    command.writeBlob(m_content.getMD5().getData());
                    command.writeInt(m_content.getHiveID());
                    command.writeInt(m_content.getCompressionLevel());
                    if (sendSizeAsLong)
                    {
                        command.writeLong(m_content.getSize());
                    }
                }
            }
            
            command.writeString(m_name);
            if (!useHiveSave)        //    BEHAVIOR PRE 1.82
            {
                command.writeStream(m_source, null);
            }
            else
            {
                if (!m_content.isSaved())
                {
                    command.writeFileStream(m_source, m_content.getSize(), null);
                }
            }
        }

        /**
         * @param command
         * @throws IOException
         */
        @Override
        public void pop( Command command ) throws IOException
        {
            m_id = command.readInt();
        }

        private InputStream m_source;
        private String m_name;
        private int m_id;
        private Content m_content;

        private static final CommandRoute m_route = new CommandRoute(16777216,
                                                                     131072,
                                                                     1015,
                                                                     "PROJ_CMD_LIST_ADD_ATTACHMENT");
        @Override
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

	/** Creates an attachment on the server
	 * @param content Content that describes the attachment. The name of this content is used to set the name of the attachment.
	 * @param src InputStream that contains the attachment. This stream will not be closed by the command, so the caller must be sure to close it when the command returns.
	 * @return the id of the attachment added
	 */
	private int createAttachment(Content content, InputStream src) throws IOException
	{
		Server server = getServer();
        content.getMD5();
        Content.checkVault(server, new Object[] { content });
        
		//    Perform the command.
		CmdCreateAttachment cmd = new CmdCreateAttachment(content, src);
		cmd.execute( server.useConnection(), server.getSession().getID(), 0, getType().getClassID());
		// The ID is the value the server returned in pop.
		return cmd.getAttachmentID();
	}
	
	/**Returns the attachment IDs from the cached object.  This method does not refresh the
	 * object.
	 **/
	int[] getAttachmentIDs()
	{
		/* Get the data that is to be parsed. */
		int numAttachments = getAttachmentCount();
		// IDs beyond the effective count are dropped. Example: an effective count of 3 with 5
		// stored IDs returns the first 3.
		int[] IDs = Property.toObjectIDArray(getCachedValue(getType().getProperties().find("AttachmentIDs")));
		int[] IDs2 = new int[numAttachments];
		
		for (int i = 0; i < IDs2.length; i++)
		{
			IDs2[i] = IDs[i];
		}
		
		return IDs2;
	}
	
	/**Returns the attachment names from the cached object.  This method does not refresh the
	 * object.
	 **/
	String[] getAttachmentNames()
	{
		int numAttachments = getAttachmentCount();
		String[] names = getStringArray("AttachmentNames","\n", false);
		String[] names2 = new String[numAttachments];
		
		for (int i = 0; i < names2.length; i++)
		{
			names2[i] = names[i];
		}
		
		return names2;
	}
	
	/**This method sets the attachments for an Item.
	 **/
	void setAttachments(String[] names, int[] IDs)
	{
		int i;
		
		//Check inputs
		if (names == null)
			Assert.nullArgument("String[]", "names");
		
		if (IDs == null)
			Assert.nullArgument("int[]", "IDs");
		
		int count = IDs.length;
		
		// Names and IDs are paired by index, so both arrays must be the same length.
		if (names.length != count)
		{
			String errMsg = Res.getString("ATTACHMENT_NAMES_AND_IDS_MUST_MATCH");
			throw new IllegalArgumentException(errMsg);
		}
		
		String allStrings = "";
		String oneString;
		
		//Create the string with the correct separator value.
		for (i = 0; i < count; i++)
		{
			//Get the current string.
			oneString = names[i];
			
			// Names are joined with newlines and split on them again when read, so a name
			// containing a newline would shift every later name.
			if (oneString.indexOf("\n") != -1) // newline
			{
				String errMsg = Res.getString("ATTACHMENT_NAME_CONTAIN_NEWLINE");
				throw new IllegalArgumentException(errMsg);
			}
			
			if (i > 0)
			{
				// Example: {"a.txt", "b.txt"} becomes "a.txt\nb.txt". Empty arrays give "" and a
				// count of 0.
				allStrings = allStrings + "\n";
			}
			
			allStrings = allStrings + oneString;
		}
		
		//  Set the attachment names, ids and count.

		setCachedValue("AttachmentNames", allStrings);
		setCachedValue("AttachmentIDs", IDs);
		setCachedValue("AttachmentCount", new Integer(count));
	}
	
	/** This method removes a single attachment from the array cached for this object.
	 * @param attToRemove The id of the attachment to remove
	 */
	private void removeAttachment(int attToRemove)
	{
		/* Get the array of attachments. */
		int[] attachments = getAttachmentIDs();
		int i, k;
		
		/* Find the ID of the attachment in the part list. */
		int removeIndex = -1;
		
		// Only the first matching ID is removed. An ID that is absent throws.
		for (i = 0; i < attachments.length; i++)
		{
			if (attachments[i] == attToRemove)
			{
				removeIndex = i;
				break;
			}
		}
		
		if (removeIndex == -1)
		{
			String errMsg = Res.getString("ATTACHMENT_ID_MISSING");
			throw new IllegalArgumentException(errMsg);
		}
		
		/* Remove the objects from the list. */
		String newSIds = "";
		
		k = 0;
		String[] names = getAttachmentNames();
		
		// Names are trimmed to the same count as the IDs, so the index found among the IDs is
		// normally within the names.
		if (removeIndex >= names.length)
		{
			Assert.internalError("Item.removeAttachment()");
		}
	
		for (i = 0; i < names.length; i++)
		{
			if (i == removeIndex)
			{
				continue;
			}
			
			//If we are currently using the first element, then just assign it.
			// Otherwise, append the new element, including a newline,
			//   to the string.
			if (k++ == 0)
			{
				newSIds = names[i];
			}
			else
			{
				newSIds = newSIds + "\n" + names[i];
			}
		}
		
		//Set the values
		com.cylavan.Type t = getType();
		removeFromIntegerArray(t.getProperties().find("AttachmentCount"), t.getProperties().find("AttachmentIDs"), attToRemove);
		setCachedValue("AttachmentNames", newSIds);
	}
	
	/**This method returns the number of attachments for this current object, as stated
	 * by the cached data.  The count is limited to the number of cached attachment IDs
	 * and attachment names.
	 **/
	private int getAttachmentCount()
	{
	    /* Get the data that is to be parsed. */
		com.cylavan.PropertyCollection ptc = getType().getProperties();
		// The count is the smallest of the stored count, the number of IDs and the number of
		// names. Example: count 5, 4 IDs and 3 names gives 3. The ID and name getters therefore
		// never index past either array.
		int countVal1 = ((Integer)getCachedValue(ptc.find("AttachmentCount"))).intValue();
		
		int countVal2 = Property.toObjectIDArray(getCachedValue(ptc.find("AttachmentIDs"))).length;
		int countVal3 = getStringArray("AttachmentNames", "\n", false).length;
		
		if (countVal1 > countVal2)
			countVal1 = countVal2;
		
		if (countVal1 > countVal3)
			countVal1 = countVal3;
		
		return countVal1;
	}
	
	/**Returns an array of attachments associated with this object.
	 *@return An array of attachments or an empty array if this object's type
	 * has no attachments.
	 **/
	public Content[] getAttachments()
	{
		// A type without an AttachmentIDs property has no attachments, so an empty array is
		// returned.
		if (getType().getProperties().find( "AttachmentIDs") == null)
		{
			Content[] rootList = new Content[]{};
			return rootList;
		}
		
		int[] IDs = getAttachmentIDs();
		String[] names = getAttachmentNames();
		
		Content[] list = new Content[IDs.length];

		for (int i = 0; i < IDs.length; i++)
		{
		    list[i] = new Content();
			list[i].setAttachmentSource(this, IDs[i]);
			list[i].setName(names[i]);
		}
		
		return list;
	}
	
	// Saves the pending attachments of the members that are not marked for deletion
	static void saveAttachments(ViewMemberCollection vmc)
	{
		int j;
		for (j = 0; j < vmc.size(); j++)
		{
			ViewMember vm = vmc.getAt(j);
			
			// Members marked for deletion keep their pending attachments and are not saved.
			if (vm.isMarkedForDelete())
            	continue; 
			
			if (vm.m_content == null)
				continue;
			
			vm.setAttachments(vm.m_content);
			// Pending attachments are cleared once handed over, so a second save does not send
			// them again.
			vm.m_content = null;
		}
	}
	
	void transactAttachments(Content[] contentArray)
	{
		// A null array is rejected, but an empty one is accepted and stored.
		if (contentArray == null)
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("ERROR_ATTACHMENT_NAME_REQUIRED",
					Res.getString("ERROR_ATTACHMENT_NAME_REQUIRED"));

		// The array is kept by reference until saveAttachments runs.
		m_content = contentArray;
	}
}
