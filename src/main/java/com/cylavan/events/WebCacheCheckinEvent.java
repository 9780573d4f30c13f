package com.cylavan.events;

import com.cylavan.CheckinManager;
import com.cylavan.CheckinOptions;
import com.cylavan.File;

import java.util.EventObject;

/**
 * The status event occurs while a file is being checked in.  One or more
 * will be sent for each file.
 */
public final class WebCacheCheckinEvent extends EventObject
{
   /**
    * The wrapped CheckinEvent holds all progress state. The status, result and error getters read
    * it on each call, so they follow its changes.
    */
   private CheckinEvent m_ci_evt;
   private CheckinManager.WebCacheCheckinManager m_wcci_mgr;
   private CheckinOptions.WebCacheCheckinOptions m_options;
   private File.WebCacheFile m_file;
   private static final long serialVersionUID = 7830076498776783159L;

   WebCacheCheckinEvent( CheckinEvent progressfileevent,
      CheckinManager.WebCacheCheckinManager m,
      CheckinOptions.WebCacheCheckinOptions o,
      File.WebCacheFile file )
   {
      // The wrapped event is also this event's source.
      super( progressfileevent );

      // Manager, options and file are fixed when the event is built.
      m_wcci_mgr = m;
      m_ci_evt = progressfileevent;
      m_options = o;
      m_file = file;
   }

   /**
    * Get the CheckinManager that is executing.
    */
   public CheckinManager.WebCacheCheckinManager getCheckinManager()
   {
      return m_wcci_mgr;
   }

   /**
    * Get the CheckinOptions currently being used.
    */
   public CheckinOptions.WebCacheCheckinOptions getOptions()
   {
      return m_options;
   }

   /**
    * Get the file that is currently checking in.
    */
   public File.WebCacheFile getCurrentFile()
   {
      return m_file;
   }

   /**
    * Get the file currently being acted upon.
    */
   public java.io.File getCurrentWorkingFile()
   {
      return m_ci_evt.getCurrentWorkingFile();
   }

   /**
    * Set the file currently being acted upon.
    */
   public void setCurrentWorkingFile( java.io.File file )
   {
      // Writes through to the wrapped event, so anyone holding that CheckinEvent sees the new
      // working file.
      m_ci_evt.setCurrentWorkingFile( file );
   }

   /**
    * If true, then we will no longer be sending events for this file.
    */
   public boolean isFinished()
   {
      return m_ci_evt.isFinished();
   }

   /**
    * If true, then the file was explicitly canceled by you.
    */
   public boolean isCanceled()
   {
      return m_ci_evt.isCanceled();
   }

   /**
    * If true, then the checkin of this file was successful.
    */
   public boolean isSuccessful()
   {
      return m_ci_evt.isSuccessful();
   }

   /**
    * Get the result of the current file checkin.
    */
   public File.CheckInResult getCheckinResult()
   {
      return m_ci_evt.getCheckinResult();
   }

   /**
    * If the operation failed, return the exception.
    */
   public Throwable getError()
   {
      return m_ci_evt.getError();
   }

   /**
    * If the operation failed, return the exception text.
    */
   public String getErrorMessage()
   {
      return m_ci_evt.getErrorMessage();
   }

   /**
    * Get a description of this event.
    */
   public String toString()
   {
      // Prints the wrapped event's text.
      return m_ci_evt.toString();
   }
}
