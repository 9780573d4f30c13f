package com.cylavan.events;

import java.util.EventListener;

/**
 * The MPXMessageListener interface is implemented by objects that wish to be notified of 
 * incoming MPX messages through the listener pattern. The event provided on receipt
 * does not indicate the reason that the message was sent, just that it was sent.
 */
public interface MPXMessageListener extends EventListener
{
   /**
    * This method is called when a MPX message arrives for the server with which this listener is registered.
    */
   public void received( MPXMessageEvent evt );
}
