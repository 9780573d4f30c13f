/*
 * Base for macro commands sent to one server component: the connection, session ID, view session
 * ID and component class ID are captured at construction and passed to the inherited execute.
 */
package com.cylavan;

import com.cylavan.util.GUID;

import java.io.IOException;

abstract class CmdMacroComponentServiceCommand extends CommandMacro {
   private Connection m_connection;
   private GUID m_sessionID;
   private int m_viewSessionID;
   private int m_componentClassID;

   public CmdMacroComponentServiceCommand(Server server, View view, Type type) {
      this(server, view, type.getClassID());
   }

   public CmdMacroComponentServiceCommand(Server server, View view, int componentClassID) {
      this.m_connection = server.useConnection();
      this.m_sessionID = server.getSession().getID();
      // A null view sends view session 0 instead of looking one up.
      this.m_viewSessionID = view != null ? server.getViewSession(view).getID() : 0;
      this.m_componentClassID = componentClassID;
   }

   public void execute() {
      this.execute(this.m_connection, this.m_sessionID, this.m_viewSessionID, this.m_componentClassID);
   }

   public abstract void push(Command command) throws IOException;

   public abstract void pop(Command command) throws IOException;

   abstract CommandRoute getCommandRoute();
}
