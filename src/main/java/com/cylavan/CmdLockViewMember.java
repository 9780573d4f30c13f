/*
 * Sends one lock-status change for a batch of view members to the server and records the reply in
 * each member's replica values. setViewMemberLocks splits a member-to-item map into groups that
 * share one view and one type, and runs one command per group. push writes each member's command
 * ID and lock status. pop reads back the exclusive locker and the non-exclusive locker IDs, and
 * populateNonExclusiveLockers turns the stored IDs into replica values after the command has run.
 */
package com.cylavan;

import com.cylavan.exceptions.ServerException;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

final class CmdLockViewMember extends CommandMacro {
   public static final int UNCHANGED = 3;
   /**
    * OR'd into every member's lock status in push when the command was built with breakLock, so a
    * status of 3 is sent as 3 | 16 = 19.
    */
   public static final int BREAK_FLAG = 16;
   private Object[] m_vms;
   private boolean m_cmdHasBulkSupport;
   /**
    * Filled by pop with each member's raw non-exclusive locker IDs, keyed by member, until
    * populateNonExclusiveLockers converts them.
    */
   private Hashtable m_nonExclusiveLockers;
   private Property m_exclusiveLocker;
   private int m_LockStatus;
   private boolean m_break;

   public static void setViewMemberLocks(Server server, Hashtable locks, ViewMember.LockType lockType, boolean breakLock, boolean ignoreErrors) {
      if (locks.size() == 0) {
         return;
      }
      // Group the members that are not deleted by view, then by type.
      Hashtable byView = new Hashtable();
      Object[] members = locks.keySet().toArray();

      for(int i = 0; i < members.length; ++i) {
         ViewMember member = (ViewMember)members[i];
         Boolean deleted = ((ViewMember.ViewMember_Data)member.getCachedObject()).isDeleted();
         // A null deleted flag counts as not deleted, so members whose state is unknown are still
         // locked.
         if (deleted == null || !deleted) {
            View view = ((Item)locks.get(member)).getView();
            IdentityKey key = new IdentityKey(view);
            if (!byView.containsKey(key)) {
               byView.put(key, new Hashtable());
            }

            Hashtable byType = (Hashtable)byView.get(key);
            if (!byType.containsKey(member.getType())) {
               byType.put(member.getType(), new Vector());
            }

            ((Vector)byType.get(member.getType())).add(member);
         }
      }

      Object[] viewKeys = byView.keySet().toArray();

      for(int i = 0; i < viewKeys.length; ++i) {
         IdentityKey key = (IdentityKey)viewKeys[i];
         Hashtable byType = (Hashtable)byView.get(key);
         Object[] types = byType.keySet().toArray();

         for(int j = 0; j < types.length; ++j) {
            Type type = (Type)types[j];
            Object[] typeMembers = ((Vector)byType.get(type)).toArray();
            // Every member in a group shares the view session, the type's class ID passed to
            // execute, and the ExclusiveLocker property taken from the first member's type.
            CmdLockViewMember command = new CmdLockViewMember(server, typeMembers, lockType.getID(), breakLock);

            try {
               command.execute(server.useConnection(), server.getSession().getID(), server.getViewSession((View)key.m_obj).getID(), type.getClassID());
            } catch (ServerException e) {
               // With ignoreErrors a failing group is skipped and later groups still run;
               // otherwise the first failure stops all remaining groups.
               if (!ignoreErrors) {
                  throw e;
               }
            }

            // Runs even after an ignored failure, and then touches only members whose reply pop
            // had already stored.
            command.populateNonExclusiveLockers();
         }
      }

   }

   /**
    * The count prefix is written only for more than one member, so a single-member command carries
    * just one ID and status pair.
    */
   public boolean isBulkCommand() {
      return this.m_cmdHasBulkSupport && this.m_vms.length > 1;
   }

   public CmdLockViewMember(ViewMember member, int lockStatus, boolean breakLock) {
      this.m_nonExclusiveLockers = new Hashtable();
      this.m_LockStatus = lockStatus;
      this.m_break = breakLock;
      this.m_cmdHasBulkSupport = true;
      this.m_vms = new Object[]{member};
      this.m_exclusiveLocker = member.getType().getProperties().find("ExclusiveLocker");
   }

   public CmdLockViewMember(Server server, Object[] members, int lockStatus, boolean breakLock) {
      this.m_nonExclusiveLockers = new Hashtable();
      this.m_LockStatus = lockStatus;
      this.m_break = breakLock;
      this.m_cmdHasBulkSupport = true;
      this.m_vms = members;
      // An empty array leaves m_exclusiveLocker null; setViewMemberLocks never builds an empty
      // group.
      if (members.length > 0) {
         this.m_exclusiveLocker = ((ViewMember)members[0]).getType().getProperties().find("ExclusiveLocker");
      }

   }

   public void populateNonExclusiveLockers() {
      Object[] members = this.m_nonExclusiveLockers.keySet().toArray();

      for(int i = 0; i < members.length; ++i) {
         ViewMember member = (ViewMember)members[i];
         // Reads the table that pop fills, so this must run after the command has executed.
         member.initializeReplicaValue("NonExclusiveLockers", member.getNonExclusiveLockers((int[])this.m_nonExclusiveLockers.get(member)));
      }

   }

   public boolean isRetrySupported() {
      return true;
   }

   public void push(Command command) throws IOException {
      if (this.isBulkCommand()) {
         command.writeInt(this.m_vms.length);
      }

      for(int i = 0; i < this.m_vms.length; ++i) {
         command.writeInt(((ViewMember)this.m_vms[i]).getCommandVMID());
         int lockStatus = this.m_LockStatus;
         if (this.m_break) {
            lockStatus |= BREAK_FLAG;
         }

         command.writeInt(lockStatus);
      }

   }

   public void pop(Command command) throws IOException {
      // Per member: the exclusive locker, then the count and IDs of the non-exclusive lockers.
      for(int i = 0; i < this.m_vms.length; ++i) {
         ViewMember member = (ViewMember)this.m_vms[i];
         // The exclusive locker ID is stored under the property looked up in the constructor.
         member.initializeReplicaValue(this.m_exclusiveLocker, new Integer(command.readInt()));
         int count = command.readInt();
         int[] lockers = new int[count];

         for(int j = 0; j < count; ++j) {
            lockers[j] = command.readInt();
         }

         this.m_nonExclusiveLockers.put(member, lockers);
      }

   }

   private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 524288, 2006, "PROJ_CMD_SET_ITEM_LOCK");

   CommandRoute getCommandRoute() {
      return m_route;
   }
}
