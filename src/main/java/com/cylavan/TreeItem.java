package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class represents a "tree item" in the project.
 * <p>
 * The parent of a tree item is set with <code>setParent()</code> and found with
 * <code>getParent()</code>, which returns null for an item that has no parent.
 * The children of an item are returned by <code>getChildren()</code>.
 * <p>
 * This class is the superclass of all tree item classes.
 * <p/>
 * <b>Re-ordering methods</b>
 * <ul>
 * <li>setLast()
 * <li>setFirst()
 * <li>setAfter(TreeItem c)
 * <li>setBefore(TreeItem c)
 * <li>setBetween(TreeItem p, TreeItem g)
 * </ul>
 *
 * @see Item
 */
public class TreeItem extends Item
{
   /** The parent of this tree item, if we cached one */
   TreeItem m_parent;

   /** The tree parent this item is moved to within a transaction */
   TreeItem m_parentToMoveTo;

   public static class Type extends Item.Type
   {
      public static final String NAME = "TreeItem";   // not translatable

      public static final class ParentIDProperty extends IntegerProperty
      {
         public static final String NAME = "ParentID"; //NOI18N

         ParentIDProperty(TreeItem.Type type, Property.MetaData data)
         {
            super(type, data);
         }
      }

      protected Type(Server server, com.cylavan.Type.MetaData data)
      {
         super(server, data);
      }

      /**
       * Constructs a new tree item type object on the specified Server.
       *
       * @param server the <code>Server</code> on which to create the type
       * @param displayName the name of the type
       */
      public Type(Server server, String displayName)
      {
         // -1 as the ID is used for a type that does not exist on the server yet.
         super(server, new com.cylavan.Type.MetaData(-1, displayName, displayName));

         // Creating a tree item type is rejected on servers without the required release support.
         server.getSupportedFeatures().verifyIsRelease120Server();

         // Tree item types created here are not branchable.
         getNewData().m_branchable = false;

         setDisplayName(displayName);
      }

      /*WebCache*/com.cylavan.Type.WebCacheType getProxy(ArtifactCacheManager.Context context)
      {
         return new WebCacheTreeItemType(context, this);
      }

      TreeItem swapInPlace(TreeItem parent, TreeItem child)
      {
         // The child becomes an instance of the component class registered for its parent's
         // identifying value, and takes that value.
         return Server.createInstance(getIdentifyingProperty(), parent, child);
      }

      public static class  WebCacheTreeItemType extends Item.Type.WebCacheItemType
      {
         WebCacheTreeItemType(ArtifactCacheManager.Context context, TreeItem.Type original)
         {
            super(context, original);
         }

         public static Item.Type.WebCacheItemType create(ArtifactCacheManager.Context context, String displayName)
         {
            TreeItem.Type obj = new TreeItem.Type(context.getServerEx(), displayName);
            WebCacheTreeItemType proxy = new WebCacheTreeItemType(context, obj);
            // The proxy wraps a type that has just been created, so it is writable from the start.
            proxy.m_isWritable = true;
            return proxy;
         }
      }
   }

   TreeItem(String typeName, Server server, View view)
   {
      super(typeName, server, view);
   }

   TreeItem(String typeName, Server server, View view, int id)
   {
      super(typeName, server, view, id);
   }

   protected TreeItem(String typeName, Folder parentFolder)
   {
      super(typeName, parentFolder);
   }

   protected TreeItem(TreeItem parent)
   {
      // A child built this way gets its parent's type and folder, and its ParentID is set to the
      // parent's item ID.
      this(parent.getType().getName(), parent.getParentFolder());
      setParentID(parent.getItemID());
   }

   /*package*/void copyInto(ViewMember that, int copyLevel)
   {
      // The pending move target is carried into the copy so it survives with the rest of the
      // state.
      super.copyInto(that, copyLevel);
      ((TreeItem)that).m_parentToMoveTo = this.m_parentToMoveTo;
   }

   public TreeItem createChild()
   {
      verifyNotDisembodied();

      Server server = getServer();
      TreeItem child = ((TreeItem.Type)getType()).swapInPlace(this, server.newChildItem(this));
      // A new child is placed after its existing siblings; with no order property this does
      // nothing.
      child.setLast();
      return child;
   }

   public boolean isEqualTo(TreeItem item)
   {
      if ( this == item )
      {
         return true;
      }
      // Besides the basic identity checks, a pending transactional move must agree: both absent,
      // or both present with the same target ID.
      if ( item == null ||
         item.getVMID() != getVMID() ||
         item.m_view.getID() != m_view.getID() ||
         item.m_bIsNew != m_bIsNew ||
         item.m_disembodied != m_disembodied ||
         (item.m_parentFolder == null) != (m_parentFolder == null) ||
         (item.m_parentToMoveTo != null) && (m_parentToMoveTo == null) ||
         (item.m_parentToMoveTo == null) && (m_parentToMoveTo != null) ||
         (item.m_parentToMoveTo != null) && (m_parentToMoveTo != null) &&
         (item.m_parentToMoveTo.getID() != m_parentToMoveTo.getID()) ||
         item.m_bIsFromHistory != m_bIsFromHistory )
      {
         return false;
      }
      return super.isEqualTo(item);
   }

   /**
    * Gets the parent id for this tree item. If this item has no associated parent, return -1.
    *
    * @return the parent ID
    */
   public int getParentID()
   {
      // A new item has no stored parent ID yet, so it reports the object ID of its cached parent,
      // or -1 without one.
      return isNew() ? ( (getParent() != null) ? getParent().getObjectID() : -1) : getIntegerValue(getObjectIDProperty());
   }

   /**
    * Get the parent of this artifact. If the artifact does not have a parent, null is returned.
    * @return the parent of this artifact
    */
   public TreeItem getParent()
   {
      verifyNotDisembodied();

      // Return a cached value if we have one
      if (m_parent != null)
      {
         return m_parent;
      }
      // Look up the parent ID
      int parentID = getIntegerValue(getObjectIDProperty());

      // -1 or less means no parent.
      if (parentID <= -1)
      {
         return null;
      }

      // Find the ID Property
      Folder f = getParentFolder();
      // The parent is searched among this folder's items of the same type; a parent in another
      // folder is not found and ends in the exception below.
      Item[] items = f.getItems((TreeItem.Type)getType(), true);
      ViewMemberCollection col = new ViewMemberCollection();
      Property idProp = getType().getProperties().find("ID"); // NOI18N
      // If this item is new, we have to find the ViewMemberID prop, not ID
      if (isNew())
         idProp = getType().getProperties().find("ViewMemberID"); // NOI18N
      Property[] thisProp = new Property[]{ idProp };
      // Populate properties
      for (int i = 0; i < items.length; i++)
      {
         // Only items missing the ID property are collected so they can be populated in one batch
         // instead of one round trip per item.
         if (!items[i].isPopulated(thisProp))
           col.add(items[i],false);
      }
      col.getCache().populate(new com.cylavan.PropertyCollection(thisProp));
      // Find the parent
      for (int i = 0; i < items.length; i++)
      {
         int itemPID = items[i].getIntegerValue(idProp);
         if (itemPID == parentID)
            return (TreeItem)items[i];
      }
      // A parent ID with no matching item in the folder is an error, not a null result.
      throw new ProtocolException.CommandExceptionEx().nwSDKRE("CANNOT_FIND_PARENT_TREE_ITEM_FMT", Res.formatKey("CANNOT_FIND_PARENT_TREE_ITEM_FMT", // NOI18N
                                             new Object[] { getDefaultValue(getObjectIDProperty()) } ));
   }

   /**
    *  Set the parent ID.
    */
   void setParentID(int parentID)
   {
      setValue(getObjectIDProperty(), new Integer(parentID));
   }

   /**
    * Set the parent of this artifact. The parent is cached; if it is not new,
    * the parent ID is set as well.
    */
   void setParent(TreeItem value)
   {
      // A null parent is ignored, so this cannot clear an existing parent.
      if (value == null)
         return;

      m_parent = value;
      // A new parent has no ID yet; it is only cached, and update() writes the ID once the parent
      // has been saved.
      if (!(value).isNew())
      {
         setParentID(value.getID());
      }
   }

   void setTreeParentForTransactionalMove(TreeItem treeParent)
   {
      m_parentToMoveTo = treeParent;
   }

   TreeItem getTreeParentForTransactionalMove()
   {
      return m_parentToMoveTo;
   }

   public void update()
   {
      // The parent must be saved before its child, because the child stores the parent's ID.
      if (m_parent != null && m_parent.isNew())
         throw new IllegalArgumentException();

      if (m_parent != null)
         setParentID(m_parent.getID());

      // The cache is cleared so later getParent() calls read the stored parent ID.
      m_parent = null;
      super.update();
   }

   Property getObjectIDProperty()
   {
      return getType().getProperties().find(TreeItem.Type.ParentIDProperty.NAME);
   }

   /**
    * Move the item from its existing folder to another folder.
    *
    * @param newFolder The target folder that will own the item.
    * @throws IllegalArgumentException If the new folder and the item are not
    *         on the same server.
    */
   public void moveTo(Folder newFolder)
   {
      if (newFolder == null)
         Assert.nullArgument("Folder"); // NOI18N

      moveImpl(newFolder, true);
   }

   void moveImpl(Folder newFolder, boolean notify)
   {
      if (newFolder == null)
      {
         Assert.nullArgument("Folder"); // NOI18N
      }
      if (! fromSameServer(this, newFolder) )
      {
         throw new IllegalArgumentException( Res.getString("SHARE_ITEMS_WITHIN_SAME_SERVER") ); // NOI18N
      }

      verifyNotDisembodied();
      newFolder.verifyNotDisembodied();

      // Just avoid the useless work if we can...
      if (getParent() == null && getParentFolder() == newFolder)
      {
         return;
      }

      // Reached also when the item already sits in newFolder but under a parent item; the command
      // is then sent with no parent item.
      CmdMoveTreeItem command = new CmdMoveTreeItem(this, newFolder);
      moveTo(newFolder, command, notify);
      setParentID(-1);
   }

   private static final class CmdMoveTreeItem extends CommandMacro
   {
      public CmdMoveTreeItem(TreeItem item, Folder parentFolder)
      {
         if (item == null)
            Assert.internalError("CmdMoveTreeItem(), item=null"); // NOI18N
         if (parentFolder == null)
            Assert.internalError("CmdMoveTreeItem(), folder=null"); // NOI18N
         m_item = item;
         m_newParentFolderID = parentFolder.getCommandVMID();
         // -1 for the parent item tells the command there is no tree parent, only a folder.
         m_newParentItemID   = -1;
      }
      public CmdMoveTreeItem(TreeItem item, TreeItem parentItem)
      {
         if (item == null)
            Assert.internalError("CmdMoveTreeItem(), item=null"); // NOI18N
         if (parentItem == null)
            Assert.internalError("CmdMoveTreeItem(), parentItem=null"); // NOI18N
         if (parentItem.getParentFolder() == null)
            Assert.internalError("CmdMoveTreeItem(), parentFolder=null"); // NOI18N

         m_item   = item;
         m_newParentFolderID = parentItem.getParentFolder().getCommandVMID();
         m_newParentItemID = parentItem.getCommandVMID();
      }

      public boolean isRetrySupported()
      {
         return isRetrySupportedForEditCommand();
      }
      /**
       * Field order is the wire format of the move command and must match what pop() and the
       * server expect.
       */
      public void push(Command inCmd) throws IOException
      {
         inCmd.writeGUID(m_item.getServer().getRepositoryID());
         inCmd.writeInt(m_item.getView().getViewID());
         m_item.getView().getConfiguration().writeGuts(inCmd);
         inCmd.writeInt(m_newParentFolderID);
         inCmd.writeInt(m_newParentItemID);
         inCmd.writeInt(m_item.getCommandVMID());
      }
      public void pop(Command outCmd) throws IOException
      {
         // Reads a count followed by that many IDs; a count of 0 gives an empty array, and moveTo
         // then fails when reading index 0.
         int numResults = outCmd.readInt();
         m_movedIDs = new int [numResults];

         for(int i = 0; i < numResults; ++i)
         {
            m_movedIDs[i] = outCmd.readInt();
         }
      }
      public int [] getMovedIDs()
      {
         return( m_movedIDs );
      }

      private TreeItem m_item;
      private int      m_newParentFolderID, m_newParentItemID;
      private int      m_movedIDs[];

      private static final CommandRoute m_route =
         new CommandRoute(Integer.MIN_VALUE, 589824, 2021,
            "PROJ_CMD_MOVE_TREE_ITEMS"); // NOI18N
      CommandRoute getCommandRoute()
      {
         return( m_route );
      }
   }


   /**
    * Move this item under the specified parent item, into that item's folder.
    * @param parentItem the new parent item
    */
   public void moveTo(TreeItem parentItem)
   {
      if (null == parentItem)
         Assert.nullArgument("TreeItem"); //NOI18N

      String t1 = getType().getName();
      String t2 = parentItem.getType().getName();

      // Types are compared by name; a tree item can only be placed under an item of the same tree
      // item type.
      if (!t1.equals(t2))
      {
         String msg = Res.formatKey("PARENT_TREE_ITEM_HAS_WRONG_TYPE_FMT", new Object[] { t1 } ); // NOI18N
         throw new IllegalArgumentException(msg);
      }

      if (! fromSameServer(this, parentItem) )
      {
         throw new IllegalArgumentException( Res.getString("SHARE_ITEMS_WITHIN_SAME_SERVER") ); // NOI18N
      }

      verifyNotDisembodied();
      parentItem.verifyNotDisembodied();

      CmdMoveTreeItem command = new CmdMoveTreeItem(this, parentItem);
      moveTo(parentItem.getParentFolder(), command, true);
      // The local parent ID is set only after the command returns without throwing, so a failed
      // move leaves it unchanged.
      setParentID(parentItem.getObjectID());
   }


   private void moveTo(Folder newFolder, CmdMoveTreeItem cmd, boolean notify)
   {
      Folder oldFolder = getParentFolder();

      ItemEventNotifier eventNotifier = notify ?
                                       (getView().getItemNotifier(getType(), false)) : null;
      ItemEventNotifier eventNotifier2 = notify ?
                                         (newFolder.getView().getItemNotifier(getType(), false)) : null;

      //Issue the command
      com.cylavan.Type type = getType();
      Server server = newFolder.getServer();
      View view = newFolder.getView();
      // The command moves this item together with its subtree; the result holds every moved ID,
      // and index 0 must be this item.
      cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(view).getID(), type.getClassID());

      //Array of IDs of the items that have been moved.
      int idArray[] = cmd.getMovedIDs();

      //Move the items on the client side
      if (getCommandVMID() != idArray[0])
         Assert.internalError("TreeItem.moveTo()"); // NOI18N

      // The table is only used as a set, so each ID is stored as both key and value.
      Hashtable idTable = new Hashtable();

      //Put idArray into a Hashtable for fast cross-reference
      for (int i = 0; i<idArray.length; i++)
      {
         Integer id = new Integer(idArray[i]);
         idTable.put(id, id);
      }

      //Iterate through the returned array; move any items found in the table.
      for (int i = 0; i < idArray.length; i++)
      {
         Item itemToMove = null;
         boolean needUnmarkModified = false;

         if (i == 0)
         {
            itemToMove = this;
         }
         else
         {
            // Looking up ID -1 is done only to force the old view's item list to load fully, so
            // the lookup by real ID that follows can find descendants.
            oldFolder.getView().findItem((TreeItem.Type)getType(), -1);      //Force the item list to be fully loaded
            itemToMove = oldFolder.getView().findItem((TreeItem.Type)getType(), idArray[i]); //Find the idArray[i] item
         }

         //Determine if this was one of the moved items
         if (itemToMove != null && idTable.containsKey(new Integer(itemToMove.getID())))
         {
            Item origItemRef = null;
            // The copy is taken before the item is detached, so listeners receive its state in the
            // old folder next to the moved item.
            if (eventNotifier != null || eventNotifier2 != null)
               origItemRef = (Item)itemToMove.copy();
            // Order matters: remove from the old folder, reassign folder and server/view, then add
            // to the new folder, so the item is never listed in two folders.
            oldFolder.removeItem(itemToMove);
            itemToMove.setParentFolder(newFolder);
            itemToMove.relocate(newFolder.getServer(), newFolder.getView());
            newFolder.addItem(itemToMove);

            if (itemToMove == this && needUnmarkModified)
            {
               setFixedConfiguration(ViewConfiguration.createTip());
            }

            if (eventNotifier != null)
               eventNotifier.onItemMoved(origItemRef, itemToMove);

            // The second notifier fires only if it is a different object, so a move within one
            // view notifies once.
            if (eventNotifier2 != null && eventNotifier2 != eventNotifier)
               eventNotifier2.onItemMoved(origItemRef, itemToMove);
         }
      } // for (int i = 0; i < idArray.length; i++)
   }

   /**
    * Share this item and its descendants to the given folder.
    * @param folder the target folder
    */
   public Item shareTo(Folder folder)
   {
      if (null == folder)
         Assert.nullArgument("Folder"); // NOI18N
      return (Item)shareImpl(folder, true, false, false, false, true);
   }

   /**
    * Smart share this item to the given folder. If the target view branches on share,
    * the behavior of the shared item is applied to all of its descendants.
    * @param folder the target folder
    */
   public Item smartShareTo(Folder folder)
   {
      if (null == folder)
         Assert.nullArgument("Folder"); // NOI18N

      TreeItem ret = (TreeItem)super.smartShareTo(folder);

      // Apply the behavior to all descendants
      if (folder.getView().isBranchOnShare())
      {
         Hashtable h = new Hashtable();
         getDescendants(ret, h);
         if (h.size() > 0)
         {
            Object[] oa = h.keySet().toArray();
            ViewMemberCollection.BehaviorContainer bc = new ViewMemberCollection().getViewMemberBehavior();
            ViewMemberBehavior vb = ret.getBehavior();
            for (int i = 0; i < oa.length; i++)
            {
               bc.setBehavior((ViewMember)oa[i], vb);
            }
            ViewMemberCollection.setViewMemberBehavior(bc);
         }
      }
      return ret;
   }

   /**
    * Common back end for share operations.
    * @param folder the target folder
    * @param moveFlag not used
    * @param legacyShare passed on to the share command
    * @param branchOnShareFlag whether the shared items branch on share
    * @param nativeReverseShare whether this is a native reverse share
    * @param useServerTime for a native reverse share, whether the current server time
    *                      is used as the share configuration
    */
   ViewMember shareImpl(Folder folder, boolean moveFlag, boolean legacyShare,
                        boolean branchOnShareFlag, boolean nativeReverseShare,
                        boolean useServerTime)
   {
      // Folder and this must be in the same server
      folder.verifyNotDisembodied();
      if (! fromSameServer(folder, this) )
      {
         throw new IllegalArgumentException( Res.getString("SHARE_ITEMS_WITHIN_SAME_SERVER") ); // NOI18N
      }

      Server server = getServer();
      com.cylavan.Type type = getType();
      View view = folder.getView();
      ItemEventNotifier eventNotifier = view.getItemNotifier(type, false);

      // Find the newest modification time of this item and all its descendants
      Hashtable h = new Hashtable();
      getDescendants(this, h);
      // Uses the newest modification time of the item and all descendants as the share
      // configuration, so every item in the subtree exists as of that time. For times 10:00, 10:05
      // and 10:02 the share uses 10:05.
      DateTime rliTime = getModifiedTime();
      Object[] oa = h.keySet().toArray();
      for (int i = 0; i < oa.length; i++)
      {
         Item item = (Item)oa[i];
         DateTime c = item.getModifiedTime();
         if (c.isAfter(rliTime))
         {
            rliTime = c;
         }
      }

      //Issue the command
      ViewConfiguration cfg = ViewConfiguration.createFrom(rliTime);
      CmdShareTreeItem cmd = new CmdShareTreeItem(folder, this, legacyShare, cfg,
                                                  branchOnShareFlag, nativeReverseShare,
                                                  useServerTime);
      cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(folder.getView()).getID(), type.getClassID());

      //Array of IDs of the items that have been shared
      int idArray[] = cmd.getSharedIDs();

      // At least the shared copy of this item must come back; an empty result is an internal
      // error.
      if (idArray.length == 0)
         Assert.internalError("TreeItem.shareTo(), length=0"); // NOI18N

      //Add the shared items on the client side
      if (getServer().isMPXEnabled())
      {
         // With MPX on, the cached ShareState value is dropped so it is fetched again after the
         // share.
         discardCachedValue(getType().indexForName("ShareState")); // NOI18N
      }
      Item firstItem = null;
      for (int i = 0; i < idArray.length; i++)
      {
         Item newItem = server.newItem(type, view);
         newItem.setVMID(idArray[i]);

         if (i == 0)
         {
            // Only the first returned ID takes this item's property values; the others get only
            // their ID, folder and, with a notifier, replicated data.
            copySharedProperties(newItem);
         }

         newItem.setParentFolder(folder);
         folder.addItem(newItem);

         // Replicated data is fetched only when someone listens, so the notified item carries its
         // property values.
         if (eventNotifier != null)
         {
            //make the item more like the normal case
            newItem.retrieveReplicatedData();

            eventNotifier.onItemAdded(newItem);
         }

         if (firstItem == null)
            firstItem = newItem;
      }
      // Returns the item for the first returned ID, or null only if no IDs came back, which the
      // check above treats as an internal error.
      return firstItem;
   }

   private static final class CmdShareTreeItem extends CommandMacro
   {
      public CmdShareTreeItem(Folder folder, Item item, boolean legacyShare, ViewConfiguration cfg,
                              boolean branchOnShare, boolean nativeReverseShare, boolean useServerTime)
      {
         m_item = item;
         m_folder = folder;
         m_view = m_item.getView();

         // For deleted items, use the last known config when trying to share
         m_config = m_view.getConfiguration();
         // A deleted item would not be found at the view's current configuration, so it is
         // addressed as of its last modification time.
         if (m_item.isDeleted())
         {
            // Use the last known modified time.
            m_config = ViewConfiguration.createFrom(m_item.getModifiedTime());
         }
         m_shareConfig = cfg;
         m_branchOnShare = branchOnShare;
         m_nativeReverseShare = nativeReverseShare;

         // For a native reverse share, optionally share as of the current server time
         if (m_nativeReverseShare && useServerTime) {
            m_shareConfig = ViewConfiguration.createFrom(DateTime.CURRENT_SERVER_TIME);
         }
      }

      public boolean isRetrySupported()
      {
         return isRetrySupportedForEditCommand();
      }
      public int[] getSharedIDs()
      {
         return( m_IDs );
      }
      /**
       * Field order is the wire format of the share command; the booleans and the share
       * configuration follow the item IDs.
       */
      public void push(Command inCmd) throws IOException
      {
         inCmd.writeGUID(m_item.getServer().getRepositoryID());
         inCmd.writeInt(m_view.getViewID());
         m_config.writeGuts(inCmd);
         inCmd.writeInt(m_folder.getCommandVMID());
         inCmd.writeInt(m_item.getCommandVMID());

         inCmd.writeBoolean(m_nativeReverseShare);
         m_shareConfig.writeGuts(inCmd);
         inCmd.writeBoolean(m_branchOnShare);
      }
      public void pop(Command outCmd) throws IOException
      {
         // Set the new shared IDs

         int numResults = outCmd.readInt();
         m_IDs = new int [numResults];

         for(int i = 0; i < numResults; ++i)
         {
            m_IDs[i] = outCmd.readInt();
         }
      }

      private View m_view;
      private ViewConfiguration m_config;
      private ViewConfiguration m_shareConfig;
      private boolean m_nativeReverseShare;
      private boolean m_branchOnShare;
      private Item m_item;
      private Folder m_folder;
      private int[] m_IDs;

      private static final CommandRoute m_route =
         new CommandRoute(Integer.MIN_VALUE, 589824, 2023,
            "PROJ_CMD_SHARE_TREE_ITEMS"); // NOI18N
      /*MethodTable*/CommandRoute getCommandRoute()
      {
         return( m_route );
      }
   }

   /**
    * Remove this item from the view.
    */
   public void remove()
   {
      removeImpl(true);
   }

   /**
    * Internally used by remove(), this API deletes an item and, optionally,
    * generates a delete notification.
    */
   void removeImpl(boolean generateNotification)
   {
      if (isDeleted())
        return; // Already deleted

      // The command will return a list of all deleted items
      // We may not have the IDs of all these items, handle this
      Object [] all = null;
      // Disembodied items are not looked up in their folder
      if (!isDisembodied())
        all = getParentFolder().getItems((com.cylavan.Item.Type)getType()).toArray();

      // Issue the command
      Server server = getServer();
      com.cylavan.Type type = getType();
      int itemid = getCommandVMID();
      CmdDeleteTreeItem command = new CmdDeleteTreeItem(itemid);
      command.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(getView()).getID(), type.getClassID());
      // Now, mark all the deleted items deleted
      int IDs[] = command.getDeletedIDs();
      if (IDs == null)
         Assert.internalError("TreeItem.remove(), IDs=null");
      if (IDs.length<1)
         Assert.internalError("TreeItem.remove(), length=" + IDs.length);
      // The server lists the requested item first; the loop below relies on that order to run from
      // descendants back to this item.
      if (IDs[0]!=itemid)
         Assert.internalError("TreeItem.remove(), IDs[0]=" + IDs[0] + "; expected " + itemid); // NOI18N

      if (all != null)
      {
         // Keyed by item ID so each returned ID can be matched to the folder's item list taken
         // before the command ran.
         Hashtable hash = new Hashtable();
         for (int i = 0; i<all.length; i++)
         {
            Item item = (Item)all[i];
            hash.put(new Integer(item.getItemID()), item);
         }
         // Now, iterate in reverse so we issue a delete for children first:
         for (int i = IDs.length-1; i>=0; i--)
         {
            // IDs the client has not loaded come back null and are skipped. doDelete ignores items
            // already deleted, so a repeated ID does no harm.
            Item item = (Item)hash.get(new Integer(IDs[i]));
            if (item!=null)
               doDelete(item, generateNotification);
         }
      }
      else // Just do this item
         doDelete(this, generateNotification);
   }

   private static final class CmdDeleteTreeItem extends CommandMacro
   {
      public CmdDeleteTreeItem(int itemid)
      {
         m_itemid = itemid;
      }

      public boolean isRetrySupported()
      {
         return isRetrySupportedForEditCommand();
      }
      public void push(Command inCmd) throws IOException
      {
         inCmd.writeInt(m_itemid);
      }

      public void pop(Command outCmd) throws IOException
      {
         int numResults = outCmd.readInt();
         m_deletedIDs = new int [numResults];

         for(int i = 0; i < numResults; ++i)
         {
            m_deletedIDs[i] = outCmd.readInt();
         }
      }
      public int[] getDeletedIDs()
      {
         return( m_deletedIDs );
      }

      private int m_itemid;
      private int m_deletedIDs[];

      private static final CommandRoute m_route =
         new CommandRoute(Integer.MIN_VALUE, 589824, 2007,
            "PROJ_CMD_DELETE_TREE_ITEM"); // NOI18N
      /*MethodTable*/CommandRoute getCommandRoute()
      {
         return( m_route );
      }
   }

   static private void doDelete(Item item, boolean generateNotification)
   {
      if (item.isDeleted())
         return; // Already deleted

      // Detach from the parent folder
      if (!item.isDisembodied())
         item.getParentFolder().removeItem(item);
      item.markDeleted(true, true);
      if (generateNotification)
      {
         ItemEventNotifier notifier = item.getView().getItemNotifier(item.getType(), false);
         if (notifier != null)
            notifier.onItemRemoved(item);
      }
   }

   /**
    * Get all of the item's children
    *
    * @return The children of this tree item
    *
    * @see TreeItem#getParent
    * @see Item#getParentFolder
    */
   public TreeItem[] getChildren()
   {
      verifyNotDisembodied();

      Item [] items = getParentFolder().getItems((TreeItem.Type)getType(), true);
      // A new item has no object ID, so children cannot be matched by ParentID; they are the items
      // whose cached parent is this very object.
      int parentID = getObjectID();
      if (parentID <= -1)
      {
         Vector allChildren = new Vector();

         for (int i=0; i < items.length; i++)
         {
            TreeItem item = (TreeItem)items[i];

            if (item.m_parent == this)
            {
               allChildren.add(item);
            }
         }
         return (TreeItem[]) allChildren.toArray( new TreeItem[0] );
      }

      // Make sure we have what we need
      ViewMemberCollection col = new ViewMemberCollection();
      Property parentIDProp = getObjectIDProperty();
      Property[] thisProp = new Property[] {parentIDProp};
      // Ensure properties are populated
      for (int i = 0; i < items.length; i++)
      {
         if (!items[i].isPopulated(thisProp))
            col.add(items[i], false);
      }
      // Batch-populates ParentID for items that lack it before they are compared.
      col.getCache().populate(new com.cylavan.PropertyCollection(thisProp));

      Vector kids = new Vector();
      // Now find all items that have this as a parent
      for (int i = 0; i < items.length; i++)
         if (items[i].getIntegerValue(parentIDProp)==parentID)
            kids.add(items[i]);
      return (TreeItem [])kids.toArray(new TreeItem[0]);
   }

   public boolean hasChildren()
   {
      verifyNotDisembodied();

      Object [] all = getParentFolder().getItems((com.cylavan.Item.Type)getType()).toArray();
      int parentID = getObjectID();
      boolean hasChildren = false;
      // Same two paths as getChildren(), but stops at the first child found.
      if (parentID <= -1)
      {
         for (int i = 0; i < all.length; i++)
         {
            if (((TreeItem)all[i]).m_parent==this)
            {
               hasChildren = true;
               break;
            }
         }
         return hasChildren;
      }

      // Make sure we have what we need
      ViewMemberCollection col = new ViewMemberCollection();
      Property parentIDProp = getObjectIDProperty();
      Property[] thisProp = new Property[] {parentIDProp};
      // Ensure properties are populated
      for (int i = 0; i < all.length; i++)
      {
         Item thisItem = (Item)all[i];
         if (!thisItem.isPopulated(thisProp))
            col.add(all[i], false);
      }
      col.getCache().populate(new com.cylavan.PropertyCollection(thisProp));
      for (int i = 0; i < all.length; i++)
      {
         Item thisItem = (Item)all[i];
         if (thisItem.getIntegerValue(parentIDProp)==parentID)
         {
            hasChildren = true;
            break;
         }
      }
      return hasChildren;
   }

   static private Boolean isTrue = Variant.toBoolean(true);
   /**
    * Recursively get all the descendants, and put them into the hash table.
    * The hash table may already contain items.
    */
   static private void getDescendants(TreeItem item, Hashtable h)
   {
      // The table is used as a set; the item itself is added, so the result always holds at least
      // the starting item.
      h.put(item, isTrue);
      // The result is unused; the call populates the ParentID property of the folder's items,
      // which the loop below reads.
      item.getChildren();

      int parentID = item.getObjectID();
      Folder f = item.getParentFolder();
      Object[] oa = f.getItems((com.cylavan.Item.Type)item.getType()).toArray();
      Property pp = item.getObjectIDProperty();

      // Recurses depth first into each child; items already in the table are visited again if
      // reached twice.
      for (int i = 0; i < oa.length; i++)
      {
         Item item2 = (Item)oa[i];
         if (item2.getIntegerValue(pp) == parentID)
         {
            getDescendants((TreeItem)item2, h);
         }
      }
   }

   /**
    * Return the doubleproperty, if present, which determines our order.
    */
   public DoubleProperty getOrderProperty()
   {
      // Returning null here makes every reordering method return without changing anything for
      // this class, unless a type overrides this to supply its order property.
      return null;
   }

   /**
    * Picks a value a third to two thirds of the way from prev1 to prev2, because Math.random() is
    * in [0, 1) and the factor is (1 + r) / 3. For 1.0 and 4.0 the result is in [2.0, 3.0). Keeping
    * a margin on both sides leaves room for later inserts; the random offset makes equal values
    * from two clients inserting into the same gap unlikely.
    */
   private double createOrderValueBetween(double prev1, double prev2)
   {
      return prev1 + (prev2 - prev1) * ( (1.0 + Math.random()) / 3.0d );
   }

   private double createOrderValueAfter(double prev2)
   {
      // Uses a gap of 2 above prev2, so for 5.0 the result is in [5.667, 6.333). No existing
      // sibling value is checked.
      double prev1 = prev2;
      prev2 += 2;
      return createOrderValueBetween(prev1, prev2);
   }

   private double createOrderValueBefore(double prev2)
   {
      // Mirrors the after case with a gap of 2 below prev2, so for 5.0 the result is in [3.667,
      // 4.333).
      double prev1 = prev2 - 2;
      return createOrderValueBetween(prev1, prev2);
   }

   /**
    * Set this between two other TreeItems, in order of ascending order value.
    * Note that these do not ordinarily have sequential order values, so that it is
    * usually possible to insert elements between them.
    */
   public void setBetween(TreeItem prev1, TreeItem prev2)
   {
      DoubleProperty p = getOrderProperty();
      if (p == null)
         return;
      if (prev1 == null || prev2 == null)
         throw new IllegalArgumentException();
      if (!prev1.getType().equals(getType()) || !prev2.getType().equals(getType()))
         throw new IllegalArgumentException();

      // All three items must share one parent, since order values only mean something among
      // siblings. Parent IDs come from getParentID(), so a new item compares by its cached parent.
      if (prev1.getParentID() != getParentID() || prev2.getParentID() != getParentID())
         throw new IllegalArgumentException();

      double v1 = prev1.getDoubleValue(p);
      double v2 = prev2.getDoubleValue(p);
      // The new value must fall strictly between the two, so prev2 must already be ordered after
      // prev1; equal values would leave no gap.
      if (v2 <= v1)        // We don't expect this
         throw new ProtocolException.CommandExceptionEx().nwSDKRE("UNEXPECTED_ARTIFACT_ORDER_FMT", // NOI18N
                                                Res.formatKey("UNEXPECTED_ARTIFACT_ORDER_FMT", // NOI18N
                                                              new Object[] {
                                                                 new Integer( prev1.getID()), new Double(v1),
                                                                 new Integer( prev2.getID()), new Double(v2)
                                                              })
                                               );

      double d = createOrderValueBetween(v1, v2);
      setDoubleValue(p, d);
   }

   private void setAfter(TreeItem prev1, TreeItem[] siblings)
   {
      DoubleProperty p = getOrderProperty();
      if (p == null)
         return;
      if (prev1 == null)
         throw new IllegalArgumentException();

      if (!prev1.getType().equals(getType()))
         throw new IllegalArgumentException();

      if (prev1.getParentID() != getParentID())
         throw new IllegalArgumentException();

      // Find the item after prev1
      int id1 = prev1.getID();
      boolean past1 = false;
      TreeItem prev2 = null;
      // Walks siblings in array order and takes the first one after prev1 that is not this item.
      // Skipping this item keeps its own current value from being used as the upper bound when it
      // already sits right after prev1.
      for (int i = 0; i < siblings.length; i++)
      {
         if (past1 && siblings[i].getID() != getID())
         {
            prev2 = siblings[i];
            break;
         }
         if (siblings[i].getID() == id1)
            past1 = true;
      }

      double v1 = prev1.getDoubleValue(p);
      double v2;
      if (prev2 != null)
      {
         v2 = prev2.getDoubleValue(p);
         if (v2 <= v1)        // We don't expect this
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("UNEXPECTED_ARTIFACT_ORDER_FMT", // NOI18N
                                                   Res.formatKey("UNEXPECTED_ARTIFACT_ORDER_FMT", // NOI18N
                                                                 new Object[] {
                                                                    new Integer(prev1.getID()), new Double(v1),
                                                                    new Integer(prev2.getID()), new Double(v2)
                                                                 })
                                                  );

         double d = createOrderValueBetween(v1, v2);
         setDoubleValue(p, d);
      }
      else // No sibling after prev1
      {
         setDoubleValue(p, createOrderValueAfter(v1));
      }
   }

   private void setBefore(TreeItem prev2, TreeItem[] siblings)
   {
      DoubleProperty p = getOrderProperty();
      if (p == null)
         return;
      if (prev2 == null)
         throw new IllegalArgumentException();

      if (!prev2.getType().equals(getType()))
         throw new IllegalArgumentException();
      if (prev2.getParentID() != getParentID())
         throw new IllegalArgumentException();

      // Find the item preceding prev2
      TreeItem prev1 = null;
      int id2 = prev2.getID();
      boolean past2 = false;
      // Same scan run backwards, taking the nearest sibling before prev2 other than this item.
      for (int i = siblings.length-1; i >= 0; i--)
      {
         TreeItem ti = siblings[i];
         if (past2 && ti.getID() != getID())
         {
            prev1 = ti;
            break;
         }
         if (ti.getID() == id2)
            past2 = true;
      }

      double v2 = prev2.getDoubleValue(p);
      double v1;
      if (prev1 != null) // A sibling exists before prev2
      {
         v1 = prev1.getDoubleValue(p);
         if (v2 <= v1)        // We don't expect this
            throw new ProtocolException.CommandExceptionEx().nwSDKRE("UNEXPECTED_ARTIFACT_ORDER_FMT", // NOI18N
                                                   Res.formatKey("UNEXPECTED_ARTIFACT_ORDER_FMT", // NOI18N
                                                                 new Object[] {
                                                                    new Integer(prev1.getID()), new Double(v1),
                                                                    new Integer(prev2.getID()), new Double(v2)
                                                                 })
                                                  );
         double d = createOrderValueBetween(v1, v2);
         setDoubleValue(p, d);
      }
      else
      {
         setDoubleValue(p, createOrderValueBefore(v2));
      }
   }

   /**
    * Put this item after the specified item.
    * <p><b> This does NOT immediately update the server, call update() when finished reordering items. </b></p>
    * @param prev the item that this item should appear after
    */
   public void setAfter(TreeItem prev)
   {
      // An item without a parent gets an empty sibling list, so setAfter always falls back to a
      // value just above prev's.
      TreeItem[] items = getParent()!=null ? getParent().getChildren() : new TreeItem[0];
      setAfter(prev, items);
   }

   /**
    * Put this item before the specified item.
    * <p><b> This does NOT immediately update the server, call update() when finished reordering items. </b></p>
    * @param next The item that this item should appear before.
    */
   public void setBefore(TreeItem next)
   {
      TreeItem[] items = getParent()!=null ? getParent().getChildren() : new TreeItem[0];
      setBefore(next, items);
   }

   /**
    * Put this item last in the order among its siblings.
    * <p><b> This does NOT immediately update the server, call update() when finished reordering items. </b></p>
    */
   public void setLast()
   {
      TreeItem[] items = getParent()!=null ? getParent().getChildren() : new TreeItem[0];
      setLast(items);
   }

   private void setLast(TreeItem[] siblings)
   {
      DoubleProperty p = getOrderProperty();
      if (p == null)
         return;
      // Take the last sibling, skipping this item if another sibling exists
      TreeItem prev1 = null;
      if (siblings.length > 0)
      {
         prev1 = siblings[siblings.length-1];
         // If this item is last, the one before it is used instead, so this item is not placed
         // after itself. When it is the only sibling, prev1 stays this item and it gets a value
         // 2/3 to 4/3 above its own.
         if (prev1.getID() == getID())
            if (siblings.length > 1)
               prev1 = siblings[siblings.length-2];
      }

      if (prev1 != null) // No siblings: leave the order as is
      {
         double v1 = prev1.getDoubleValue(p);
         double d = createOrderValueAfter(v1);
         setDoubleValue(p, d);
      }
   }

   /**
    * Put this item first in the order among its siblings.
    * <p><b> This does NOT immediately update the server, call update() when finished reordering items. </b></p>
    */
   public void setFirst()
   {
      TreeItem[] items = getParent()!=null ? getParent().getChildren() : new TreeItem[0];
      setFirst(items);
   }

   private void setFirst(TreeItem[] siblings)
   {
      DoubleProperty p = getOrderProperty();
      if (p == null)
         return;
      // Take the first sibling, skipping this item if another sibling exists
      TreeItem prev2 = null;
      if (siblings.length > 0)
      {
         prev2 = siblings[0];
         // If this item is first, the next one is used; as the only sibling it moves 2/3 to 4/3
         // below its own value.
         if (prev2.getID() == getID())
            if (siblings.length > 1)
               prev2 = siblings[1];
      }

      if (prev2 != null) // No siblings: leave the order as is
      {
         double v2 = prev2.getDoubleValue(p);
         double d = createOrderValueBefore(v2);
         setDoubleValue(p, d);
      }
   }

   /*WebCache*/LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context)
   {
      return new TreeItem.WebCacheTreeItem(context, this);
   }

   public static class WebCacheTreeItem extends Item.WebCacheItem
   {
      WebCacheTreeItem(ArtifactCacheManager.Context context, TreeItem original)
      {
         super(context, original);
      }

      /**
       * Create a Proxy <tt>TreeItem</tt> object for the create transaction.
       *
       * @param parentFolder parent folder for this item
       * @param treeType Type of tree item to create (there may be many)
       */
      public static WebCacheTreeItem create(ArtifactCacheManager.Context context,
                                            Folder.WebCacheFolder parentFolder, TreeItem.Type.WebCacheTreeItemType treeType)
      {
         return (WebCacheTreeItem) Item.WebCacheItem.create(context, parentFolder, treeType);
      }

      /**
       * Create a new tree item from the given proxy and place it last among its siblings.
       * Returns null if the context or the template is null.
       */
      public static WebCacheTreeItem create(ArtifactCacheManager.Context context, WebCacheTreeItem template)
      {
         if (context == null || template == null)
         {
            return null;
         }
         // The template's live tree item is created through the job runner; the returned object's
         // proxy is the result.
         TreeItem obj = (TreeItem) template.m_liveObject;
         // we got a reference, now return the Proxy
         WebCacheTreeItem proxy = (WebCacheTreeItem) JobRunner.create(context.getUserEx(), obj).getProxy(context);
         proxy.m_isWritable = true;
         // The new item is placed last among its siblings as found in the artifact cache.
         proxy.setLast();
         return proxy;
      }

      /**
       * Move this item under the specified parent item.
       */
      public void moveTo(WebCacheTreeItem newParentItem)
      {
         ArtifactCacheManager cacheMgr = getManager();
         TreeItem obj = (TreeItem) m_liveObject;
         // The move returns the moved object, which replaces the live object; the proxy is then
         // read-only until made writable again.
         m_liveObject = JobRunner.move(m_context.getUserEx(), cacheMgr,
                                       obj, (TreeItem) newParentItem.m_liveObject);
         m_isWritable = false;
      }

      public WebCacheTreeItem getParent()
      {
         ArtifactCache cache = m_context.getArtifactCache();
         if (m_liveObject.isNew())
         {
            TreeItem obj = (TreeItem) m_liveObject;
            TreeItem parent = obj.getParent(); // the physical parent
            if (parent == null)
            {
               return null;
            }
            // A new parent has no entry in the cache, so its proxy is built directly; a saved
            // parent is looked up and gives null if the cache does not hold it.
            if (parent.isNew())
            {
               return (WebCacheTreeItem) parent.getProxy(m_context);
            } else
            {
               ViewMember vParent = cache.findViewMember(m_context.getUserEx(), parent);
               if (vParent == null)
               {
                  return null;
               } else
               {
                  return (WebCacheTreeItem) vParent.getProxy(m_context);
               }
            }
         } else
         {
            TreeItem obj = (TreeItem) m_liveObject;
            ViewMember parent = cache.getParent(m_context.getUserEx(), obj);
            if (parent == null)
            {
               return null;
            }
            return (WebCacheTreeItem) parent.getProxy(m_context);
         }
      }

      public boolean hasChildren()
      {
         ArtifactCache cache = m_context.getArtifactCache();
         TreeItem[] children = cache.getChildren(m_context.getUserEx(), (TreeItem) m_liveObject, null);
         return children.length > 0;
      }

      TreeItem[] getChildren(com.cylavan.Filter filter)
      {
         ArtifactCache cache = m_context.getArtifactCache();
         TreeItem[] children = cache.getChildren(m_context.getUserEx(), (TreeItem) m_liveObject,
                                                 (filter==null)?(null) : filter);
         return children;
      }

      /**
       * Returns child tree items
       * @param filter Lets API determine only what properties it needs
       */
      public WebCacheTreeItem[] getChildren(com.cylavan.Filter.WebCacheFilter filter)
      {
         ArtifactCache cache = m_context.getArtifactCache();
         TreeItem[] children = cache.getChildren(m_context.getUserEx(), (TreeItem) m_liveObject,
                                                 (filter == null) ? (null) : filter.m_filter);
         WebCacheTreeItem[] proxies = new WebCacheTreeItem[children.length];
         for (int i = 0; i < children.length; i++)
         {
            TreeItem.WebCacheTreeItem proxy = (TreeItem.WebCacheTreeItem) children[i].getProxy(m_context);
            proxies[i] = proxy;
         }
         return proxies;
      }

      /**
       * Put this item between two other tree items, and lets the system choose an order value
       * which positions us between those tree values.
       */
      public void setBetween(WebCacheTreeItem prev1, WebCacheTreeItem prev2)
      {
         // Each reordering method makes the proxy writable before changing the order value of the
         // live object.
         makeWritable();
         ((TreeItem) m_liveObject).setBetween((TreeItem) prev1.m_liveObject, (TreeItem) prev2.m_liveObject);
      }

      /**
       * Put this item after the specified item.
       */
      public void setAfter(WebCacheTreeItem prev1)
      {
         makeWritable();
         ArtifactCache cache = m_context.getArtifactCache();
         TreeItem obj = (TreeItem) m_liveObject;
         TreeItem parent = cache.getParent(m_context.getUserEx(), obj);
         // we need all the items at this level, put the TreeItems in an array so we can get them
         TreeItem[] items;
         // Siblings come from the artifact cache rather than the folder; a root-level item gets an
         // empty list, as in the non-proxy methods.
         if (parent != null)
         {
            items = cache.getChildren(m_context.getUserEx(), parent, null);
         }
         else
         {
            // Root level object, use empty array
            items = new TreeItem[0];
         }
         TreeItem prev = (TreeItem) prev1.m_liveObject;
         obj.setAfter(prev, items);
      }

      /**
       * Put this item before the specified item.
       */
      public void setBefore(WebCacheTreeItem next)
      {
         makeWritable();
         ArtifactCache cache = m_context.getArtifactCache();
         TreeItem obj = (TreeItem) m_liveObject;
         TreeItem parent = cache.getParent(m_context.getUserEx(), obj);
         // we need all the items at this level, put the TreeItems in an array so we can get them
         TreeItem[] items;
         if (parent != null)
         {
            items = cache.getChildren(m_context.getUserEx(), parent, null);
         }
         else
         {
            // Root level object, use empty array
            items = new TreeItem[0];
         }
         TreeItem nxt = (TreeItem) next.m_liveObject;
         obj.setBefore(nxt, items);
      }

      /**
       * Put this item first in the order among its siblings.
       */
      public void setFirst()
      {
         makeWritable();
         ArtifactCache cache = m_context.getArtifactCache();
         TreeItem obj = (TreeItem) m_liveObject;
         TreeItem parent = cache.getParent(m_context.getUserEx(), obj);

         // we need all the items at this level, put the TreeItems in an array so we can get them
         TreeItem[] items;
         if (parent != null)
         {
            items = cache.getChildren(m_context.getUserEx(), parent, null);
         }
         else
         {
            // Root level object, use empty array
            items = new TreeItem[0];
         }
         obj.setFirst(items);
      }

      /**
       * Put this item last in the order among its siblings.
       */
      public void setLast()
      {
         makeWritable();
         ArtifactCache cache = m_context.getArtifactCache();
         TreeItem obj = (TreeItem) m_liveObject;
         TreeItem parent = cache.getParent(m_context.getUserEx(), obj);

         // we need all the items at this level, put the TreeItems in an array so we can get them
         TreeItem[] items;
         if (parent != null)
         {
            items = cache.getChildren(m_context.getUserEx(), parent, null);
         }
         else
         {
            // Root level object, use empty array
            items = new TreeItem[0];
         }
         obj.setLast(items);
      }


   }
}
