/*
 * Holds where a command is sent, set once in the constructor: CommandMacro.prepare ORs in its flag
 * and passes its service, command code and name when it builds and starts a command.
 */
package com.cylavan;

final class CommandRoute
{
    private int m_flag;
    private int m_service;
    private int m_command;
    private String m_commandName;

    public CommandRoute(int flag, int service, int cmd, String cmdName)
    {
        m_flag = flag;
        m_service = service;
        m_command = cmd;
        m_commandName = cmdName;
    }

    public int getFlag()
    {
        return m_flag;
    }

    public int getService()
    {
        return m_service;
    }

    public int getCommand()
    {
        return m_command;
    }

    public String getCommandName()
    {
        return m_commandName;
    }
}
