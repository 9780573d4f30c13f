package com.cylavan.events;

import java.util.EventListener;

/**
 * The status listener interface is implemented by objects
 * that wish to display download status or cancel downloading.
 */
public interface WebCacheCheckoutListener extends EventListener
{
   /**
    * This method is called to notify you that the checkout of a file will begin.
    */
   void startFile( final WebCacheCheckoutEvent evt );
	
   /**
    * This method is called periodically during the download of a file.  Inside, you may
    * update your status window.
    */
   void notifyProgress( final WebCacheCheckoutEvent evt );
}
