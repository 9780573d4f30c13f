package com.cylavan;
// Not compiled: a second copy of CheckVersion; CommandProcessor.java keeps the first. The other
// members of this piece stand in CommandProcessor.java.
public final class CommandProcessor {

  private static final class CheckVersion extends Command {
    private CheckVersion(final String command,
                         final CommandProcessor processor) {
      super(command, processor);
    }

    protected boolean canParse() {
      return m_command.startsWith("version");
    }

    protected boolean canReturnResults() {
      return false;
    }

    protected void parse() {
      split(m_command);

      if (!m_args[0].equals("version")) {
        throw new ProtocolException.CommandExceptionEx().nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{m_command, m_args[0], Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
      }
    }

    protected String[][] execute() {
      parse();

      return new String[][]{
          {BuildNumber.getBuildString()}
      };
    }
  }
}
