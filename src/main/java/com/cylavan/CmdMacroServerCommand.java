/*
 * Base for server-level macro commands whose session ID and route flag depend on a security mode
 * chosen by the subclass; execute passes view session and component ID as 0.
 */
package com.cylavan;

import com.cylavan.util.GUID;

import java.io.IOException;

abstract class CmdMacroServerCommand extends CommandMacro {
   private Connection m_connection;
   private GUID m_sessionID;
   /**
    * Default route flag; both paths that clear the session ID replace it with the other value.
    */
   public int m_commandRouteFlag = 1073741824;
   protected static final int SECURED_OR_NONSECURED_COMMAND = 0;
   protected static final int SECURED_COMMAND = 1;
   protected static final int NONSECURED_COMMAND = 2;

   public CmdMacroServerCommand(Server server, int securityMode) {
      this.m_connection = server.useConnection();
      // A mode other than 0, 1 or 2 leaves the session ID null and keeps the default flag.
      switch (securityMode) {
         case 0:
            // Without a logged-in user the command is sent unsecured.
            if (server.getSession().getUserID() == -1) {
               this.m_sessionID = null;
               this.m_commandRouteFlag = 268435456;
            } else {
               this.m_sessionID = server.getSession().getID();
            }
            break;
         case 1:
            this.m_sessionID = server.getSession().getID();
            break;
         case 2:
            this.m_sessionID = null;
            this.m_commandRouteFlag = 268435456;
      }

   }

   public void execute() {
      this.execute(this.m_connection, this.m_sessionID, 0, 0);
   }

   protected abstract void push(Command command) throws IOException;

   protected abstract void pop(Command command) throws IOException;

   abstract CommandRoute getCommandRoute();
}
