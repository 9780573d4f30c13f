package com.cylavan.events;

import com.cylavan.Server;

import java.util.EventObject;

/**
 * An MPX message was received on this server.
 */
public final class MPXMessageEvent extends EventObject
{
   /**
    * These fields are not transient, so they survive serialization. The server source does not,
    * because EventObject keeps its source transient.
    */
   private String m_serverGuid;
   private String m_strType;
   private String m_strSubtype;
   private String m_strVerb;
   private String m_className;
   /**
    * Meaningful only when the message is a view notification.
    */
   private int    m_viewID;
   private static final long serialVersionUID = -3557081587399184530L;

   MPXMessageEvent( Server _server, String _serverGuid, String _eventType, String _eventSubtype, String _eventVerb, String _className, int _viewID )
   {
      // The server the message arrived on. getSource returns it.
      super(_server);
      m_serverGuid = _serverGuid;
      m_strType = _eventType;
      m_strSubtype = _eventSubtype;
      m_strVerb = _eventVerb;
      m_className = _className;
      m_viewID = _viewID;
   }

   /**
    * Get the event type for this message. 
    */
   public String getEventType()
   {
      return m_strType;
   }

   /**
    * Get the server guid for this message. 
    */
   public String getServerGUID()
   {
      return m_serverGuid;
   }
   
   /**
    * Get the event subtype for this message. 
    */
   public String getEventSubtype()
   {
      return m_strSubtype;
   }

   /**
    * Get the event verb for this message 
    */
   public String getEventVerb()
   {
      return m_strVerb;
   }

   /**
    * Get the className for this message. 
    */
   public String getClassName()
   {
      return m_className;
   }

   /**
    * Get the ViewID for this message if the message is a view notification.
    */
   public int getViewID()
   {
      return m_viewID;
   }
}
