package com.cylavan.events;

import java.util.EventListener;

/**
 * The checkin listener interface is implemented by objects
 * that wish to display checkin status or cancel checkins.
 */
public interface WebCacheCheckinListener extends EventListener
{
   /**
    * This method is called to notify you that the checkin of a file will begin.
    */
   void startFile( WebCacheCheckinEvent evt );
	
   /**
    * This method is called periodically during the checkin process.  Inside, you may
    * update your status window.
    */
   void notifyProgress( final WebCacheCheckinEvent evt );
}
