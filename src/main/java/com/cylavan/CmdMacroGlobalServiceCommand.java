/*
 * Base for macro commands sent to a server component without a view: execute always passes view
 * session 0, and subclasses write typed values through the push helpers.
 */
package com.cylavan;

import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;

import java.io.IOException;

abstract class CmdMacroGlobalServiceCommand extends CommandMacro {
   private Connection m_connection;
   private GUID m_sessionID;
   private int m_componentClassID;

   public CmdMacroGlobalServiceCommand(Server server, int componentClassID) {
      // Connection and session ID are read once here and reused by every call to execute.
      this.m_connection = server.useConnection();
      this.m_sessionID = server.getSession().getID();
      this.m_componentClassID = componentClassID;
   }

   public void execute() {
      this.execute(this.m_connection, this.m_sessionID, 0, this.m_componentClassID);
   }

   public abstract void push(Command command) throws IOException;

   public abstract void pop(Command command) throws IOException;

   abstract CommandRoute getCommandRoute();

   // Each value is written as id, type tag, value.
   public void pushInt(Command command, int id, int value) throws IOException {
      command.writeInt(id);
      command.writeInt(1);
      command.writeInt(value);
   }

   public void pushTime(Command command, int id, DateTime value) throws IOException {
      command.writeInt(id);
      command.writeInt(3);
      // The time is sent as the double from toOATime, written with writeTime.
      command.writeTime(value.toOATime());
   }

   public void pushString(Command command, int id, String value) throws IOException {
      command.writeInt(id);
      command.writeInt(4);
      command.writeString(value);
   }
}
