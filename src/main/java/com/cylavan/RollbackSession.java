package com.cylavan;

import com.cylavan.util.DateTime;
import com.cylavan.util.Platform;
import com.cylavan.util.StreamUtils;

import java.io.IOException;
import java.util.Hashtable;

/**
 * A session that rolls back the changes of a view member,
 * using working directories on disk.
 */
public final class RollbackSession
{
   public static final class MergeAction
   {
      private int m_ID;
      private String m_name;

      public int getID()
      {
         return m_ID;
      }

      public String getName()
      {
         return m_name;
      }

      /**
       * private constructor
       */
      private MergeAction(int id, String name)
      {
         m_ID = id;
         m_name = name;
      }

      /**
       * The display names are resolved through Res when the class is initialized.
       */
      public static final MergeAction ADD = new MergeAction(1, Res.getString("ADD"));
      public static final MergeAction DELETE = new MergeAction(2, Res.getString("DELETE"));
      public static final MergeAction MERGE = new MergeAction(3, Res.getString("MERGE"));
      /**
       * OVERWRITE shares MERGE's ID but is a separate instance, so getID() cannot tell the two
       * apart. Compare the instances instead, as commit does.
       */
      public static final MergeAction OVERWRITE = new MergeAction(MERGE.getID(), Res.getString("OVERWRITE"));
      public static final MergeAction IGNORE = new MergeAction(4, Res.getString("IGNORE"));
   }
   /**
    * nested class containing changes
    * tracked by a rollback session
    */
   public static final class Change
   {
      private File m_rollbackRevision;
      private File m_targetRevision;
      private File m_ancestorRevision;

      public File getRollbackRevision()
      {
         return m_rollbackRevision;
      }

      void setRollbackRevision(File revision)
      {
         m_rollbackRevision = revision;
      }

      public File getAncestorRevision()
      {
         return m_ancestorRevision;
      }

      public File getTargetRevision()
      {
         return m_targetRevision;
      }

      void setTargetRevision(File revision)
      {
         m_targetRevision = revision;
      }

      private java.io.File m_rollback;

      public java.io.File getRollback()
      { return m_rollback; }

      void setRollback(java.io.File rollback)
      { m_rollback = rollback; }

      void setAncestorRevision(File revision)
      {
         m_ancestorRevision = revision;
      }

      private java.io.File m_ancestor;

      public java.io.File getAncestor()
      { return m_ancestor; }

      void setAncestor(java.io.File val)
      { m_ancestor = val; }

      private java.io.File m_target;

      public java.io.File getTarget()
      { return m_target; }

      void setTarget(java.io.File target)
      { m_target = target; }

      private java.io.File m_merged;

      public java.io.File getMerged()
      { return m_merged; }

      public void setMerged(java.io.File merged)
      { m_merged = merged; }

      private boolean m_conflictDetected;

      public boolean isRollbackConflictDetected()
      { return m_conflictDetected; }

      public void setRollbackConflictDetected(boolean val)
      { m_conflictDetected = val; }
      
      private MergeAction m_defaultAction;
      private MergeAction m_action;
      
      public MergeAction getDefaultAction(){ return m_defaultAction; }
      
      public MergeAction getAction(){ return m_action; }
   
      /**
       * A null value is ignored. The first non-null action becomes the default. After that, only
       * the default or IGNORE is accepted and any other action throws.
       */
      public void setAction(MergeAction val)
      {
         if (val == null) return;
         // the first action set becomes the default action
         if (m_defaultAction == null)
         {
            m_defaultAction = val;
         }
         if (val.equals(m_defaultAction) || MergeAction.IGNORE.equals(val))
         {
            // setting this variable is allowed
            // or, it's OK to ignore this conflict
         }
         else {
            throw new IllegalStateException(val.toString());
         }
         m_action = val;
      }
   
      /**
       * default constructor
       */
      Change()
      {
         // empty
      }
   }

   /**
    * internal constructor
    */
   RollbackSession(ViewMember rollbackVM)
   {
      // m_vm must be set before createSession, which names the directory after its ID.
      m_vm = rollbackVM;
      createSession();
      m_changes = new Hashtable();
   }

   /**
    * internal method, creates the session directories
    */
   private void createSession()
   {
      try {
         java.io.File rootDir = ConfigFiles.getViewCompareMergeRootDir();
         // One directory per view member, such as "rollback_42". Two sessions for the same member
         // share these directories.
         m_sessionRootDirName = "rollback" + "_" + m_vm.getID();
         m_sessionRootDir = new java.io.File(rootDir, m_sessionRootDirName);
         m_sessionRootDir.mkdirs();

         // Converted to an absolute path so the subdirectories do not depend on the working
         // directory.
         m_sessionRootDirName = m_sessionRootDir.getAbsolutePath();

         m_merged = new java.io.File(m_sessionRootDirName, "merged");
         m_merged.mkdirs();
         m_sources = new java.io.File(m_sessionRootDirName, "source");
         m_sources.mkdirs();
         m_targets = new java.io.File(m_sessionRootDirName, "target");
         m_targets.mkdirs();
         m_ancestors = new java.io.File(m_sessionRootDirName, "ancestor");
         m_ancestors.mkdirs();

      } catch (IOException ex) {
         // The IOException is rethrown as the SDK command exception.
         throw new ProtocolException.CommandExceptionEx().nwSDKRE(null, ex.getMessage());
      }
   }


   /**
    * the view member being rolled back
    */
   private ViewMember m_vm;
   private String m_sessionRootDirName;
   private java.io.File m_sessionRootDir;
   /**
    * the directory of the merged files
    */
   private java.io.File m_merged;
   /**
    * the directory of the source revision files
    */
   private java.io.File m_sources;
   /**
    * the directory of the target (current) revision files
    */
   private java.io.File m_targets;
   /**
    * the directory of the ancestor revision files
    */
   private java.io.File m_ancestors;

   private Hashtable m_changes;

   /**
    * internal
    * @param rollback the revision to roll back
    * @param target the target revision
    * @param ancestor the ancestor revision
    * @return the new change item
    */
   Change addChange(File rollback, File target, File ancestor)
   {
      Change retval = new Change();
      retval.m_rollbackRevision = rollback;
      retval.m_targetRevision = target;
      retval.m_ancestorRevision = ancestor;
      // Keyed by rollback revision, so adding the same revision again replaces the earlier change.
      // A null revision cannot be a Hashtable key.
      m_changes.put(rollback, retval);
      return retval;
   }

   /**
    * Obtain a change item for a rollback revision
    * @param m the rollback revision
    * @return the change associated with this revision
    */
   Change getChange(File m)
   {
      if (m == null)
         return null;
      return (Change)m_changes.get(m);
   }

   /**
    * Obtain all the changes associated with this rollback session
    * @return all the change items
    */
   public Change[] getChanges()
   {
      // The order of the returned changes is unspecified.
      return (Change[])m_changes.values().toArray(new Change[0]);
   }

   /**
    * Removes all the files of this rollback session.
    */
   public void remove()
   {
      removeFromWorkspace(m_sessionRootDir);
   }

   /**
    * private static method to recursively remove
    * all nested files from the passed directory
    */
   private static void removeFromWorkspace(java.io.File pWSDir)
   {
      // Makes each file writable before deleting it so that read-only files can also be removed.
      // Failures are ignored, so anything that cannot be deleted stays on disk.
      if (!pWSDir.exists())
      {
        return;
      }
      if (!pWSDir.isDirectory())
      {
         try {
            Platform.setFileWritable(pWSDir, true);
         } catch (IOException ex) {
         }
         pWSDir.delete(); // don't bother to check return on files
      }
      java.io.File[] fl = pWSDir.listFiles();      
      if (fl != null)
      {
         for (int i = 0; i < fl.length; i++)
         {
            if (!fl[i].isDirectory())
            {
               try {
                  Platform.setFileWritable(fl[i], true);
               } catch (IOException ex) {
               }
               fl[i].delete(); // don't bother to check return on this call
            }
            else removeFromWorkspace(fl[i]);
         }
      }
      try {
         Platform.setFileWritable(pWSDir, true);
      } catch (IOException ex) {
      }
      pWSDir.delete(); // don't bother to check return on this call
   }

   /**
    * Test if the rollback session can be committed.
    * The session cannot be committed while a change that is not
    * ignored has a conflict, or when all changes are ignored.
    * @return true if session can be committed, false otherwise
    */
   public boolean canCommit()
   {
      Change[] changes = getChanges();
      // Counts the changes that are not ignored. A session with no changes, or with every change
      // ignored, reaches 0 and cannot be committed.
      int numResolved = changes.length;
      for (int i = 0; i < changes.length; i++)
      {
         // check if item will be ignored, if so, no conflict
         if (MergeAction.IGNORE.equals(changes[i].m_action))
         {
            numResolved--;
         }
         else if (changes[i].m_conflictDetected)
         {
            return false;
         }
      }
      // the session cannot be committed unless there
      // is at least one changed item
      return (numResolved != 0);
   }

   /**
    * Checks in all changes of this rollback session, records a trace
    * from the change package to the rolled back view member and
    * removes the session files.
    * An exception is thrown if the session cannot be committed.
    * @param options the checkin options to use
    * @param cp the change package to use
    * @return the change package of the checkin
    */
   public ChangePackage commit(CheckinOptions options, ChangePackage cp)
   {
      if (canCommit())
      {
         View vw = m_vm.getView();
         CheckinManager mgr = vw.createCheckinManager(options);
         mgr.getOptions().setForceCheckin(true);
         // Reformats the ISO string, so "yyyy-MM-ddTHH:mm:ss.sss" becomes "yyyy/MM/dd HH:mm:ss
         // GMT". A '.' must be present, since substring fails on index -1.
         String date = DateTime.now().toISO8601String();
         date = date.replace('-', '/').replace('T', ' ');
         int pointIndex = date.lastIndexOf('.');
         date = date.substring(0, pointIndex) + " GMT";
         // cp may be null. Without a change package name, a name is built from the view
         // member's VMID and the date.
         if (cp != null && cp.getName() != null && cp.getName().length() > 0)
         {
            mgr.setName(cp.getName());
         } else {
            mgr.setName(Res.formatKey("ROLLBACK_SESSION_FMT", new Object[]{new Integer(m_vm.getVMID()), date}));
         }
         Change[] changes = getChanges();
         for (int i = 0; i < changes.length; i++)
         {
            // check if item will be ignored
            if (!MergeAction.IGNORE.equals(changes[i].m_action))
            {            
               File.Type type = vw.getServer().getTypes().FILE;
               // calculate kind of item to be committed
               File rev = (File)vw.findItem(type, changes[i].m_rollbackRevision.getVMID());
               // MERGE and OVERWRITE are separate instances, so both must be tested. Either one
               // checks the merged file in over the current item.
               if (changes[i].getAction().equals(MergeAction.MERGE) || changes[i].getAction().equals(MergeAction.OVERWRITE))
               {
                  mgr.checkinFrom(rev, changes[i].getMerged());
               }
               else if (changes[i].getAction().equals(MergeAction.DELETE))
               {
                  mgr.remove(changes[i].getRollbackRevision(), false);
               }
               else // restore deleted item with modified revisions
               {
                  // Any remaining action recreates the item as a new file in the rollback
                  // revision's folder, with the same name and character set.
                  java.io.File mrg = changes[i].getMerged();
                  File fls1 = new File(changes[i].m_rollbackRevision.getParentFolder());
                  fls1.setName(changes[i].m_rollbackRevision.getName());
                  fls1.setCharacterSet(changes[i].m_rollbackRevision.getCharacterSet());
                  mgr.checkinFrom(fls1, mrg);
               }
            }
         }
         // The change package has to be set before the commit that uses it.
         mgr.setChangePackage(cp);
         mgr.commit();
         // The trace links the committed change package to the rolled back member. Session files
         // are removed only once commit and trace succeed.
         Trace trace = new Trace(m_vm.getView());
         trace.setSource(mgr.getChangePackage());
         trace.setTarget(m_vm);
         trace.setDescription(mgr.getName());
         trace.update();
         remove();
         return mgr.getChangePackage();
      } else throw new ProtocolException.CommandExceptionEx().nwSDKRE("CANNOT_COMMIT_WORKSPACE_SESSION",
         Res.getString("CANNOT_COMMIT_WORKSPACE_SESSION"));
   }

   public void checkout() throws java.io.IOException
   {
      View vw = m_vm.getView();
      File.Type type = m_vm.getServer().getTypes().FILE;
      Change[] changes = getChanges();
      for (int i = 0; i < changes.length; i++)
      {
         if (MergeAction.DELETE.equals(changes[i].getAction()))
         {
            File rev = (File)vw.findItem(type, changes[i].m_rollbackRevision.getID());
            java.io.File fle = new java.io.File(rev.getFullName());
            fle.delete();
            continue;
         }         
         File rev = (File)vw.findItem(type, changes[i].m_rollbackRevision.getID());
         // Falls back to the rollback revision when the view no longer holds the item.
         if (rev == null)
         {
            rev = changes[i].getRollbackRevision();
         }
         java.io.File fle = new java.io.File(rev.getFullName());
         // The working file is deleted before the merged file is copied into its folder.
         fle.delete();
         StreamUtils.copy(changes[i].getMerged(), rev.getParentFolderPath());
      }
   }

   /**
    * get the absolute path on disk leading up to
    * the merged directory
    * @return String containing the path to the merged directory
    */
   String getMergedPath()
   { return m_merged.getAbsolutePath(); }

   /**
    * get the absolute path on disk leading up to
    * the source directory
    * @return String containing the path to the source directory
    */
   String getSourcePath()
   {  return m_sources.getAbsolutePath(); }

   /**
    * get the absolute path on disk leading up to
    * the target (current) directory
    * @return String containing the path to the current directory
    */
   String getTargetPath()
   { return m_targets.getAbsolutePath(); }

   /**
    * get the absolute path on disk leading up to
    * the ancestor directory
    * @return String containing the path to the ancestor directory
    */
   String getAncestorPath()
   { return m_ancestors.getAbsolutePath(); }

}
