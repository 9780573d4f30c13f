/*
 * Base for macro commands sent to the server itself, with view session and component ID both
 * passed as 0.
 */
package com.cylavan;

import com.cylavan.util.GUID;

import java.io.IOException;

abstract class CmdMacroSecureServerCommand extends CommandMacro {
   private Connection m_connection;
   private GUID m_sessionID;

   public CmdMacroSecureServerCommand(Server server, boolean useSession) {
      this.m_connection = server.useConnection();
      // When useSession is false the session ID is null, and the command is sent without one.
      this.m_sessionID = useSession ? server.getSession().getID() : null;
   }

   public void execute() {
      this.execute(this.m_connection, this.m_sessionID, 0, 0);
   }

   public abstract void push(Command command) throws IOException;

   public abstract void pop(Command command) throws IOException;

   abstract CommandRoute getCommandRoute();
}
