package com.cylavan;
import com.cylavan.exceptions.LockingException;
import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.util.DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public abstract class ViewMember
  extends VersionedObject
  implements LockableObject, ISecurable  
{  
  protected Folder     m_parentFolder;
  protected boolean    m_disembodied = false;  
  protected View       m_view;
  
  public void setAttachments( Content[] contents )
  {
    // Attachments need the AttachmentIDs property on this member's type. Without it the call fails
    // before any content is checked or written.
    if( getType().getProperties().find( "AttachmentIDs" ) == null )
      throw new ProtocolException.CommandExceptionEx()
                .nwSDKRE( "ERROR_UNSUBSCRIBED_TO_ATTACHMENT_SERVICE_FMT",
                          Res.formatKey( "ERROR_UNSUBSCRIBED_TO_ATTACHMENT_SERVICE_FMT",
                                         new String[] { getType().getName() } ) );
    
    // A null array is treated as an empty list, so the final call sets no attachments at all.
    if (contents == null) contents = new Content[0];
    
    Hashtable ACIDs = new Hashtable();
    
    for (int i = 0; i < contents.length; i++)
    {
      if( contents[i].getName() == null )
        throw new ProtocolException.CommandExceptionEx()
                  .nwSDKRE( "ERROR_ATTACHMENT_NAME_REQUIRED", Res.getString( "ERROR_ATTACHMENT_NAME_REQUIRED" ) );
      
      // Only contents that already have an ID and whose container is this member are gathered
      // here. Contents from another container are not gathered.
      if (contents[i].getID() != -1 &&
          equals(contents[i].getAttachmentContainer()) == true)
        ACIDs.put(new Integer(contents[i].getID()), contents[i]);
        
      // A content with ID -1 is new. Its stream is opened and closed here only as a check, so a
      // missing stream fails before any attachment is created or removed.
      if (contents[i].getID() == -1)
      {
        try
        {
          InputStream in = contents[i].getStreamFromDataSource();
          if (in != null)
            in.close();
          else
            throw new ProtocolException.CommandExceptionEx()
                      .nwSDKRE( "ERROR_ATTACHMENT_STREAM_REQUIRED_FMT",
                                Res.formatKey( "ERROR_ATTACHMENT_STREAM_REQUIRED_FMT",
                                               new String[] { contents[i].getName() } ) );
        }
        catch(IOException e)
        {
          // Only the message of the IOException is kept in the thrown command exception.
          throw new ProtocolException.CommandExceptionEx()
                    .nwSDKRE( null, e.getMessage() );          
        }          
      }      
    }
    
    // After this loop, ACIDs holds only the gathered IDs that are not among the member's current
    // attachment IDs.
    int[] attachmentIDs = getAttachmentIDs();
    
    for (int i = 0; i < attachmentIDs.length; i++)
      ACIDs.remove(new Integer(attachmentIDs[i]));
      
    
    // New contents are created in a second pass. The stream is opened again because the check
    // above closed it.
    for (int i = 0; i < contents.length; i++)
    {
      if (contents[i].getID() == -1)
      {
        InputStream in = null;
        int attachmentID = -1;
        
        try
        {        
          in = contents[i].getStreamFromDataSource();
          attachmentID = createAttachment(contents[i], in);
        }
        catch( IOException e )
        {          
          throw new ProtocolException.CommandExceptionEx()
                    .nwSDKRE( null, e.getMessage() );          
        }
        finally
        {
         // Errors from close are ignored, so an attachment that was already created is still
         // recorded below.
         if (in != null)
           try { in.close(); } catch(IOException e) {}
        }
          
        // set the ID of the newly created attachment
        contents[i].setAttachmentSource(this, attachmentID);
      }
    }
    
    // now delete the unreferenced attachments
    Object[] toRemove = ACIDs.keySet().toArray();
    for (int i = 0; i < toRemove.length; i++)
      removeAttachment(((Integer)(toRemove[i])).intValue());
      
    // pass the final attachment IDs and names on
    
    int[] attachmentIDs2 = new int[contents.length];
    String[] attachmentNames = new String[contents.length];
    
    // Both arrays follow the order of contents. New contents now carry the IDs set by
    // setAttachmentSource.
    for (int i = 0; i < contents.length; i++)
    {
      attachmentIDs2[i] = contents[i].getID();
      attachmentNames[i] = contents[i].getName();
    }
    
    setAttachments(attachmentNames, attachmentIDs2);
  } 
  
  
  /**
   * Returns null for non-branchable types. Otherwise a new wrapper is built on every call.
   */
  private BranchableObjectImpl getBranchableObject()
  {
    if (getType().isBranchable() == false)
      return null;
      
    return new BranchableObjectImpl(this);
  }
  
  public boolean isBranchable()
  {
    return getType().isBranchable();
  }
  
  @Override
	public int getViewVersion()
  {
    BranchableObjectImpl ba = getBranchableObject(); 
    if (ba != null)
      return ba.getViewVersion();
      
    return super.getViewVersion();  
  }
  
  @Override
	public int getRootObjectID()
  {
    BranchableObjectImpl ba = getBranchableObject(); 
    if (ba != null)
      return ba.getRootObjectID();
      
    return super.getRootObjectID();
  }
  
  /**
   * Non-branchable members report parent revision 0.
   */
  public int getParentRevision()
  {
    BranchableObjectImpl ba = getBranchableObject(); 
    if (ba != null)
      return ba.getParentRevision();

    return 0;
  }
   
   
  /**
   * Gets the name of the user with the given ID from the server,
   * or null if no such user is found.
   */
  String getMyUserName( int id )
  {
    User user = getServer().findUser( id );
    if (user != null)
      return user.getName();
      
    return null;    
  }
  
  /**
   * Returns the lock type that the current user holds on this viewMember.
   */
  public LockType getMyLockType()
  {
    // This reads through the view, while getLocker and getExclusiveLocker read the cached value.
    Integer exclLocker = (Integer)getDefaultValue( getType().getProperties().find( "ExclusiveLocker" ) );
    final int myUserID = getProject().getServer().getSession().getUserID();    
    // An exclusive lock is checked first, so a user holding both kinds of lock gets EXCLUSIVE.
    if(exclLocker!=null && exclLocker.intValue() == myUserID)
      return LockType.EXCLUSIVE;
      
    String currentUser = getMyUserName( myUserID );
    
    String nonExclLocker = getStringValue(getType().getProperties().find( "NonExclusiveLockers" ));
    // The name is matched as a substring of the locker list, not as an exact entry. A user whose
    // name cannot be found is never reported as a non-exclusive locker.
    if (currentUser != null && nonExclLocker != null && nonExclLocker.indexOf(currentUser) != -1)
      return LockType.NON_EXCLUSIVE;
        
    return LockType.UNLOCKED;    
  }

  /**
   * Locker The locker of this viewMember.
   */
  public User getLocker()
  {
    Integer lockerID = (Integer)getCachedValue( "ExclusiveLocker" );
    if(lockerID == null)
      return null;
    return getProject().getServer().findCachedUser( lockerID );
  }
  

  /**
   * This method returns the user who holds an exclusive lock on the item
   *
   * @returns the user which holds an exclusive lock, or null if there's none
   */
  public User getExclusiveLocker()
  {
  	Integer lockerID = (Integer)getCachedValue( "ExclusiveLocker" );
    if(lockerID==null)
      return null;
    return getProject().getServer().findCachedUser( lockerID );
  }

  
  /**
   * This method exclusively locks an item
   */
  public void lockExclusive()
  {
    putLock(LockType.EXCLUSIVE, false);
  }
  
  /**
   * This method exclusively locks an item
   * @param skipMarkerRules passed on with the lock request
   */
  public void lockExclusive(final boolean skipMarkerRules)
  {
    putLock(LockType.EXCLUSIVE, skipMarkerRules);
  }
  
  /**
   * This method locks an item in the non-exclusive mode.
   */
  public void lockNonExclusive()  
  {
    putLock(LockType.NON_EXCLUSIVE, false);
  }
  
  /**
   * This method removes a lock from an item
   */
  public void unlock()
  {
    putLock(LockType.UNLOCKED, false);
  }

  /**
   * Set the lock type of this viewMember to newLockType.
   * @param newLockType The new lock type of this viewMember.
   * @param skipMarkerRules passed on with the lock request
   */
  public void putLock( LockType newLockType, boolean skipMarkerRules )
  {    
    getView().putLock(this, newLockType, skipMarkerRules);
  } 

  void putMyLock( LockType newLockType, boolean skipMarkerRules )
  {    
    Server server = getServer();
    // UNCHANGED sends nothing to the server.
    if(LockType.UNCHANGED.equals(newLockType))
      return;    
    if(LockType.EXCLUSIVE.equals(newLockType))
    {
      Property exlusiveLockProp = getType().getProperties().find( "ExclusiveLocker" );
      // If the type has no ExclusiveLocker property, an exclusive lock request returns silently.
      if(exlusiveLockProp==null)
        return;
      User currentLocker = getExclusiveLocker();
      int currentLockerID = currentLocker == null ? -1 : currentLocker.getID();
      // already locked exclusively by the command user
      if( hasMyValues( new Property[]{ exlusiveLockProp } ) && server.getCommandUser() == currentLockerID )
        return;
    }
      
    
    CmdLockViewMember cmd = new CmdLockViewMember( this, newLockType.getID(), skipMarkerRules );
    
    try
    {
      cmd.execute(server.useConnection(),
                  server.getSession().getID(),
                  server.getViewSession(getView()).getID(),
                  getType().getClassID() );
    }
    catch(LockingException e)
    {
      // The exception is tied to this member before it is rethrown to the caller.
      new ProtocolException.CommandExceptionEx().setVM( e, this );
      throw e;
    }
    
    
    // Runs only when execute returned without a LockingException.
    cmd.populateNonExclusiveLockers();    
  }  
 
  /**
   * Helper that builds a comma separated list of the names of the given users
   */
  String getNonExclusiveLockers(int[] ids)
  {
    // Example: ids {3, 7} with names "a" and "b" give "a, b". An empty array gives "".
    String users = "";
    for(int i=0; i<ids.length; i++)
    {
      final int id = ids[i];
      String name = null;
      User user = getServer().findUser( id );
      // For an unknown user, name stays null, and string concatenation appends the text "null".
      if (user != null)
      {
        name = user.getName();
        if (name == null) name = "";
      }
      // The separator depends on the text built so far, so if the first name is empty the next
      // name gets no leading ", ".
      if (users.equals("") == false)
        users += ", ";
      users += name;
    }
    return users;
  }
  
  /**
   * Get all Labels attached to this ViewMember.
   * @return an array of labels attached to this ViewMember. Note that only
   * labels attached to this ViewMember will be returned, not labels attached
   * to other ViewMembers that were previous versions of this ViewMember.
   * @see #getAllLabels()
   */
  public Label[] getAttachedLabels()
  {
    return getView().getLabels(this, false);
  }

  /**
   * Get all Labels in the View containing this ViewMember
   * that are associated with this ViewMember or any previous version
   * of this ViewMember.
   * This method differs from {@link #getAttachedLabels()}
   * in that it also returns labels attached to any of the previous versions
   * of this ViewMember.
   * @see #getAttachedLabels()
   */
  public Label[] getAllLabels()
  {
    return getView().getLabels(this, true);
  }
  
  Label[] getMyLabels(boolean includePrevious)
  {
    // Fails for a disembodied member that has no parent folder.
    verifyNotDisembodied();
    
    View view = getView();
    // The project ID is passed in the root position of getLabels.
    int rootID = view.getProject().getID();
    int nViewID = view.getID();
    int nItemID = getVMID();
    Label[] labels = null;
    
    // Serializes label lookups made through this member.
    synchronized(this)
    {
      Label.LabelMethods lm = new Label.LabelMethods( view );
      labels = lm.getLabels( rootID,nViewID,nItemID,true,true,includePrevious);      
    }

    return  labels;
  }
  
  
  /**
   * Gets the item from the history of this item that corresponds to the
   * specified label.
   * @return the corresponding item, or <code>null</code> if there is none
   */
  public ViewMember getFromHistory(Label filter)
  {
    ViewMemberCollection collection = new ViewMemberCollection(this);
    ViewMemberCollection matches = collection.getFromHistory(filter);
    // If several items match, only the first one is returned.
    return matches.size() > 0 ? matches.getAt(0) : null;
  }
  

  /**
   * Gets the item from the history of this item that corresponds to the
   * specified promotion state.
   * @return the corresponding item, or <code>null</code> if there is none
   * @see #getFromHistory(Label)
   */
  public ViewMember getFromHistory(PromotionState filter)
  {
    ViewMemberCollection collection = new ViewMemberCollection(this);
    ViewMemberCollection matches = collection.getFromHistory(filter);
    return matches.size() > 0 ? matches.getAt(0) : null;
  }
 
  /**
   * Gets the item from the history of this item that corresponds to the
   * specified date and time.
   * @return the corresponding item, or <code>null</code> if there is none
   * @see #getFromHistory(Label)
   */
  public ViewMember getFromHistory(DateTime filter)
  {
    ViewMemberCollection collection = new ViewMemberCollection(this);
    ViewMemberCollection matches = collection.getFromHistory(filter);
    return matches.size() > 0 ? matches.getAt(0) : null;
  }
  
  /**
   * Does nothing.
   */
  void setParentFolder( Folder parentFolder )
  {
  }
  
  /**
   * Gets a corresponding item from the history of this item based on the view 
   * version to which it corresponds.
   * @param viewVersion the view version of the item to be retrieved
   * @return the item from the history with a view version equal
   * to the parameter passed in, or <code>null</code> if no such item exists
   * @see #getFromHistory(Label)
   */
  public ViewMember getFromHistory(final int viewVersion)
  {
    // Linear scan of a snapshot of the history. The first item with an equal view version wins.
    synchronized(this)
    {
      ViewMember result = null;
      Object[] history = getHistory().toArray();    
      for(int i=0; i<history.length; i++)
      {
        ViewMember vm = (ViewMember)history[i];
        if(vm.getViewVersion()==viewVersion)
        {
          result = vm;
          break;
        }
      }
      return result;
    }
  }
  
  
  /**
   * Gets the history of this item, through its view if it has one.
   * @return the history of this item
   */
  public ViewMemberCollection getHistory()
  {    
    // A member without a view builds its history from a standalone collection.
    if( m_view != null )
      return getView().getHistory(this);    
    return getMyViewMemberHistory();
  }
  ViewMemberCollection getMyViewMemberHistory()
  {
    ViewMemberCollection vmc = new ViewMemberCollection(this);
    return vmc.getHistory().getHistory(this);
  }
  
  DateTime getSnapshotTime()
  {
    return ((ViewMember_Data)getCachedObject()).getSnapshotTime();
  }
  
  void setSnapshotTime(DateTime newTime)
  {
    ((ViewMember_Data)getCachedObject()).setSnapshotTime(newTime);
  }
  
  void setDisembodied( boolean b )
  {
    m_disembodied = b;
  }
  
  /**
   * Checks to see if this item is disembodied.
   * @return <code>true</code> if this item is disembodied, <code>false</code> otherwise
   * @see #isNew()
   */
  public boolean isDisembodied()
  {
    return m_disembodied;
  }
  
  /**
   * Internal helper method to throw disembodied exception, if appropriate.
   */
  void verifyNotDisembodied()
  {
    // Throws only when the member is disembodied and has no parent folder. In every other case it
    // returns quietly.
    if( !isDisembodied() )
      return;
    if( m_parentFolder != null )
      return;
    new ProtocolException.CommandExceptionEx()
        .thrwDE( getDisembodiedMessage(), this );
  }
  
  String getDisembodiedMessage()
  {
    return Res.getString( "DISEMBODIED_ITEM_OPERATION" );
  }
  
  /**
   * Removes this item from the repository.
   */
  public void remove()
  {
    removeMyself();
  }

  /**
   * Specialized remove for view members.
   */
  void removeMyself()
  {    
    // A new member has no server copy, so nothing is sent.
    if (isNew() == true)
      return;
      
    CmdDeleteViewMember cmd = new CmdDeleteViewMember(getVMID());
    
    Server s = getServer();
    
    cmd.execute(s.useConnection(), 
                s.getSession().getID(),
                s.getViewSession(getView()).getID(),
                getType().getClassID());
    
    // Only plain view member types are removed from the view collection and announced here. Item
    // and TreeItem types are not handled by this block.
    if (getType() instanceof ViewMember.Type &&
        (getType() instanceof Item.Type) == false &&
        (getType() instanceof TreeItem.Type) == false)
    {                       
        ViewMemberCollection vmc = getView().getViewMembers((ViewMember.Type)getType());
        vmc.removeViewMember(this);
        
        ViewMemberEventNotifier n = getView().getViewMemberNotifier(getType(), false);
        if (n != null)
          n.onViewMemberRemoved(this);
    }        
  }
    
  private final static class CmdDeleteViewMember
    extends CommandMacro
  {
    private int m_itemid;
    
    public CmdDeleteViewMember( int itemid )
    {
      m_itemid = itemid;
    }
    
    public boolean isRetrySupported()
    {
      return isRetrySupportedForEditCommand();
    }
    public void push( Command cmd )
      throws IOException
    {
      // The delete request carries only the item ID, and no reply data is read.
      cmd.writeInt(m_itemid);
    }
    public void pop( Command cmd )
      throws IOException
    {
    }
    
    private final static CommandRoute m_route = new CommandRoute( Integer.MIN_VALUE,
                                  524288,
                                  2005,
                                  "PROJ_CMD_DELETE_ITEM" );
    
    CommandRoute getCommandRoute()
    {
      return m_route; 
    }
  }
   
  
  /**
   * Updates this item. Only the attributes which have been set or changed
   * are updated.
   */
  public void update()
  {
    // When nothing is dirty, pending new data is simply discarded.
    if (isDirty())
    {
      ensureUpdateableForWorkflow();
      getView().update( this, false, true );
      unbindWorkflow();
    }
    else 
      m_newData = null;    
  }
  
  static class SharedData
  {
    Property[] objectProperties;
    String comment;
    ViewMember_Data olddata;
    boolean bNew;
    
    SharedData( Property[] objectProperties, String comment, ViewMember_Data olddata, boolean bNew )
    {
      this.objectProperties = objectProperties;
      this.comment = comment;
      this.olddata = olddata;
      this.bNew = bNew;
    }
  }

  void updateMyself(boolean bStagedProperties, boolean bFireCallbacks)
  {    
    SharedData data = null;
    
    {            
      // The order matters: preUpdate swaps in the copy of the data, putObject sends the dirty
      // properties, then postUpdate registers the member and fires events.
      data = preUpdate();
      putObject(data, true);
    }
    
    postUpdate(data.bNew, bFireCallbacks, data.olddata);
  }
  
  SharedData preUpdate()
  {    
    boolean bNew = isNew();
    
    if (bNew == true)
    {
      // New members must not be disembodied without a parent folder.
      verifyNotDisembodied();
      
      // The collection must exist before postUpdate calls addViewMember.
      getView().getViewMembers((ViewMember.Type)getType()); // this just ensures that the collection has been created
    }
        
    ViewMember_Data olddata = (ViewMember_Data)getCachedObject();    
    // The old data is marked dirty and kept for change notification. The copy becomes the live
    // cached data that the reply fills in.
    olddata.setDirty(true);
    ViewMember_Data newdata = (ViewMember_Data)olddata.copy();
    setCachedObject(newdata);
    
    Property[] objectProperties = getDirtyProperties();
    // The dirty comment is taken and cleared here, so it is sent at most once.
    String comment = unsetDirtyComment();
    
    SharedData data = new SharedData(objectProperties, comment, olddata, bNew);
    return data;
  }
  
  void postUpdate(boolean bNew, boolean bFireCallbacks, ViewMember_Data olddata)
  {
    if (bNew == true)
    {
      getView().addViewMember(this);
    }      
    
    markClean();
        
    if (bFireCallbacks == true)
    {
      ViewMemberEventNotifier n = getView().getViewMemberNotifier(getType(), false);
      if (n != null)
      {
        if (bNew == true)
          n.onViewMemberAdded(this);
        else // changed item
        {          
          // The "old" member passed to listeners is a copy that carries the data from before the
          // update.
          ViewMember old = copyViewMember(1);
          old.setCachedObject(olddata);
          n.onViewMemberChanged(old, this);
        }          
      } 
    }    
  }

  CommandMacro putObject(SharedData data, boolean executeImmediately)  
  {
    Property[] objectProperties = data.objectProperties;
    String comment = data.comment;    
    
    // A new member is always sent, even with no dirty properties. An existing member with nothing
    // dirty is not sent.
    if (isNew() == true ||
          objectProperties.length > 0) // there are properties to save
    {      
      Server server = getServer();
      
      final CmdPutViewMemberData put = new CmdPutViewMemberData(
                                this,
                                objectProperties,
                                comment,
                                new TypedResource_Marshaler(),
                                0,
                                false,
                                data);    
      // Bulk callers get the unexecuted command to batch. Null means either that nothing needed
      // saving or that the command already ran.
      if(!executeImmediately)
        return put;
      put.execute( server.useConnection(),
                   server.getSession().getID(),
                   server.getViewSession(getView()).getID(),
                   getType().getClassID() );
      
    }  
    return null;
  }
  
  void forceUpdate()
  {
    View view = getView();
    Server server = getServer();
    
    // Unlike updateMyself, this path neither marks the member clean nor fires callbacks, and it
    // carries no SharedData.
    String comment = unsetDirtyComment();    
    
    CmdPutViewMemberData data = new CmdPutViewMemberData( this,
                                                          getDirtyProperties(),
                                                          comment,
                                                          new TypedResource_Marshaler(),
                                                          1, // forced
                                                          true, // isForceUpdate
                                                          null );
    data.execute( server.useConnection(),
                  server.getSession().getID(),
                  server.getViewSession(view).getID(),
                  getType().getClassID() );
  }
  
  final static class CmdBulkViewMemberUpdate
    extends CmdPutViewMemberData
  {
    private Vector m_commands = new Vector();
    
    public CmdBulkViewMemberUpdate()
    {
    }
        
    public void add( CmdPutViewMemberData cmd )
    {
      m_commands.addElement(cmd);
    }
    
    public boolean isRetrySupported()
    {
      Object[] cmds = m_commands.toArray();
      
      // A bulk update can be retried only if every batched command allows retry.
      for (int i = 0; i < cmds.length; i++)
        if (((CmdPutViewMemberData)cmds[i]).isRetrySupported() == false)
          return false;
          
      return true;          
    }
    
    public void prepareForRetry()
    {
      Object[] cmds = m_commands.toArray();
      
      for (int i = 0; i < cmds.length; i++)
        ((CmdPutViewMemberData)cmds[i]).prepareForRetry();      
    }
    
    public boolean isBulkCommand()
    {
      return true;
    }
            
    public void push( Command cmd )
      throws IOException
    {
      // The count is written first, then each command in insertion order. pop must read the
      // replies in that same order.
      cmd.writeInt(m_commands.size());
      
      Object[] cmds = m_commands.toArray();

      for (int i = 0; i < cmds.length; i++)
        ((CmdPutViewMemberData)cmds[i]).push(cmd);
    }
    
    public void pop( Command cmd )
      throws IOException
    {
      Object[] cmds = m_commands.toArray();

      for (int i = 0; i < cmds.length; i++)
        ((CmdPutViewMemberData)cmds[i]).pop(cmd);
    }
    
    Hashtable getVMs()
    {
      Hashtable result = new Hashtable();
      
      // This maps each member to its SharedData. A member added twice keeps the last entry, and a
      // command with null data would make Hashtable.put throw.
      CmdPutViewMemberData[] datas =
          (CmdPutViewMemberData[])m_commands.toArray(new CmdPutViewMemberData[m_commands.size()]);
          
      for (int i = 0; i < datas.length; i++)
      {
        result.put(datas[i].getViewMember(), datas[i].getData());
      }
      
      return result;
    }         
  }
  
  static class CmdPutViewMemberData
    extends CommandMacro
  {
    private ViewMember    m_vm;
    private Property[]    m_unsavedProperties;
    private int           m_newVMID;
    private TypedResource_Marshaler m_marshaler;
    private String  m_reason;
    private int m_flags;
    private boolean m_isForceUpdate;
    private SharedData m_data;
    private Folder m_root;
    private PropertyCollection m_properties;
    
    private CmdPutViewMemberData()
    {
    }
    
    public CmdPutViewMemberData( ViewMember vm,
                                 Property[] unsavedProperties,
                                 String reason,
                                 TypedResource_Marshaler marshaler,
                                 int flags,
                                 boolean isForceUpdate,
                                 SharedData data )
    {
      m_vm = vm;
      m_unsavedProperties = unsavedProperties;
      m_reason = reason;
      m_marshaler = marshaler;
      m_flags = flags;
      m_isForceUpdate = isForceUpdate;
      m_data = data;
      // m_root is set only for embodied members. push relies on this and writes -1 for disembodied
      // ones.
      if(!m_vm.isDisembodied())
        m_root = m_vm.getView().getRootFolder();
      m_properties = m_vm.getType().getProperties();
    }
    
    SharedData getData() { return m_data; }
    
    public boolean isRetrySupported()
    {
      return isRetrySupportedForEditCommand();
    }
    
    public int getViewMemberID()
    {
      return m_newVMID;
    }
    
    public void push( Command cmd )
      throws IOException
    {
      // Wire order: force flag, member ID, root folder ID, properties, reason, snapshot time,
      // flags.
      cmd.writeInt(m_isForceUpdate ? 1 : 0);
      cmd.writeInt(m_vm.getCommandVMID());

      if (m_vm.isDisembodied())
        cmd.writeInt(-1);
      else
        cmd.writeInt(m_root.getCommandVMID());
      
      m_marshaler.writeItemProperties(this.m_vm,this.m_unsavedProperties,cmd);
      cmd.writeString(this.m_reason);
      cmd.writeTime(m_vm.getSnapshotTime().toOATime());
      cmd.writeInt(m_flags);
    }
    
    public void pop( Command cmd )
      throws IOException
    {
      m_newVMID = cmd.readInt();

      // The returned ID is applied only to new members, so existing members keep their ID.
      if (m_vm.isNew() == true)
      {
        m_vm.setVMID(m_newVMID);
      }
      
      // The time precedes the item data in the reply, but the snapshot time is set only after
      // readItem has run.
      double newTime = cmd.readTime();

      m_marshaler.readItem(this.m_vm,cmd,m_properties);
      m_vm.setSnapshotTime(new DateTime(newTime));
      // A successful save always clears the deleted mark.
      m_vm.markDeleted( false, false );
    }
    private final static CommandRoute m_route = new CommandRoute( Integer.MIN_VALUE,
                                  524288,
                                  2004,
                                  "PROJ_CMD_UPDATE_ITEM" );
    
    CommandRoute getCommandRoute()
    {
      return m_route; 
    }
    
    ViewMember getViewMember() { return m_vm; }     
 }
  
   /**
   * Gets the value of a property of this item
   *
   * @param property the desired property
   * @return res value of the property. <b>Note:</b> you must cast the
   * <code>res</code> to the appropriate Java value type,
   * depending on the <code>PropertyType</code> of the desired property
   * @exception NoSuchPropertyException Thrown if the specified property
   * does not exist
   * @see #getCachedValue(String)
   */
  public Object getValue( final Property property )
    throws NoSuchPropertyException
  {
    Object val = getDefaultValue(property);

    // Object properties hold an Integer ID and array properties hold an int[]. Both are turned
    // into objects here, and other types are returned as read.
    if (property instanceof ObjectProperty) 
      val = transform((ObjectProperty)property, (Integer)val);
    else if (property instanceof ObjectArrayProperty) 
      val = (Object)transform( (ObjectArrayProperty)property, getProject().getServer(), (int[])val);          

    return val;
  }  
    
  Object getDefaultValue( final Property property )
  {
    View view = getView();
    // Returns null when the property or the view is null, rather than throwing.
    return (property==null || view==null ? null : property.toValue(view.getValue(this, property)));
  }  
}
