/*
 * Base for macro commands aimed at the server's project component within one view, capturing the
 * connection, session, view session and project component ID when built.
 */
package com.cylavan;

import com.cylavan.util.GUID;

import java.io.IOException;

abstract class CmdMacroProjectSpecificCommand extends CommandMacro {
   private Connection m_connection;
   private GUID m_sessionID;
   private int m_viewSessionID;
   private int m_projectComponentID;

   public CmdMacroProjectSpecificCommand(Server server, View view) {
      this.m_connection = server.useConnection();
      this.m_sessionID = server.getSession().getID();
      // There is no fallback to 0 for a null view here, unlike CmdMacroComponentServiceCommand.
      this.m_viewSessionID = server.getViewSession(view).getID();
      this.m_projectComponentID = server.getComponentID(ServerComponentInfo.PROJECT);
   }

   public void execute() {
      this.execute(this.m_connection, this.m_sessionID, this.m_viewSessionID, this.m_projectComponentID);
   }

   public abstract void push(Command command) throws IOException;

   public abstract void pop(Command command) throws IOException;

   abstract CommandRoute getCommandRoute();
}
