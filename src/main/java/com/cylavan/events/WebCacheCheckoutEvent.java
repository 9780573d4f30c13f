package com.cylavan.events;

import com.cylavan.CheckoutManager;
import com.cylavan.CheckoutOptions;
import com.cylavan.File;

import java.util.EventObject;

/**
 * The status event occurs while a file is being downloaded.  One or more
 * events will be sent for each file.
 */
public final class WebCacheCheckoutEvent extends EventObject
{
   /**
    * Progress, byte counts, result and error all come from this wrapped CheckoutEvent. Only the
    * manager, options and the two revisions are held here.
    */
   private CheckoutEvent m_co_evt;
   private CheckoutManager.WebCacheCheckoutManager m_wcco_mgr;
   private CheckoutOptions.WebCacheCheckoutOptions m_options;
   /**
    * The revision being checked out and the original revision are kept separately and returned by
    * separate getters.
    */
   private File.WebCacheFile m_checkoutRevisionFile;
   private File.WebCacheFile m_originalRevisionFile;
   private static final long serialVersionUID = -904431354699710933L;

   WebCacheCheckoutEvent( CheckoutEvent progressfileevent,
      CheckoutManager.WebCacheCheckoutManager m,
      CheckoutOptions.WebCacheCheckoutOptions o,
      File.WebCacheFile checkoutRevisionFile,
      File.WebCacheFile originalRevisionFile )
   {
      // The wrapped event is the source.
      super( progressfileevent );

      m_co_evt = progressfileevent;
      m_wcco_mgr = m;
      m_options = o;
      m_checkoutRevisionFile = checkoutRevisionFile;
      m_originalRevisionFile = originalRevisionFile;
   }

   /**
    * Get the CheckoutManager that is executing.
    */
   public CheckoutManager.WebCacheCheckoutManager getCheckoutManager()
   {
      return m_wcco_mgr;
   }

   /**
    * Get the CheckoutOptions currently being used.
    */
   public CheckoutOptions.WebCacheCheckoutOptions getOptions()
   {
      return m_options;
   }

   /**
    * Get the index of this checkout thread.
    */
   public int getCheckoutThreadIndex()
   {
      // Delegated, so the index is whatever the wrapped event reports.
      return m_co_evt.getCheckoutThreadIndex();
   }

   /**
    * InternalUse: indicates if we are downloading extras in the MPXCacheAgent.
    */
   public boolean isMPXCacheAgentThread()
   {
      return m_co_evt.isMPXCacheAgentThread();
   }

   /**
    * Get the original revision of this file being acted upon.
    */
   public File.WebCacheFile getOriginalRevision()
   {
      return m_originalRevisionFile;
   }

   /**
    * Get the revision of this file being acted upon.
    */
   public File.WebCacheFile getCheckoutRevision()
   {
      return m_checkoutRevisionFile;
   }

   /**
    * Get the local file that we are checking out.
    */
   public java.io.File getCurrentWorkingFile()
   {
      return m_co_evt.getCurrentWorkingFile();
   }

   /**
    * Set the local file that we are checking out.
    */
   public void setCurrentWorkingFile( java.io.File file )
   {
      // Writes through to the wrapped event, so the new local file is visible there as well.
      m_co_evt.setCurrentWorkingFile( file );
   }

   /**
    * Get the currently expected total file size.
    */
   public long getCurrentBytesExpected()
   {
      // Each call reads the wrapped event afresh rather than a value stored here.
      return m_co_evt.getCurrentBytesExpected();
   }

   /**
    * Get the bytes downloaded so far.
    */
   public long getCurrentBytesSoFar()
   {
      return m_co_evt.getCurrentBytesSoFar();
   }

   /**
    * If true, then we will no longer be sending events for this file.
    */
   public boolean isFinished()
   {
      return m_co_evt.isFinished();
   }

   /**
    * If true, then the file was explicitly canceled by you.
    */
   public boolean isCanceled()
   {
      return m_co_evt.isCanceled();
   }

   /**
    * If true, then the checkout of this file was successful.
    */
   public boolean isSuccessful()
   {
      return m_co_evt.isSuccessful();
   }

   /**
    * Get the result of the current file checkout.
    */
   public File.CheckOutResult getCheckoutResult()
   {
      return m_co_evt.getCheckoutResult();
   }

   /**
    * If the operation failed, return the exception.
    */
   public Throwable getError()
   {
      return m_co_evt.getError();
   }

   /**
    * If the operation failed, return the exception text.
    */
   public String getErrorMessage()
   {
      return m_co_evt.getErrorMessage();
   }

   /**
    * Get a short string description of the event.
    */
   public String toString()
   {
      // Prints the wrapped event's text.
      return m_co_evt.toString();
   }
}
