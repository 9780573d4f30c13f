package com.cylavan;

import com.cylavan.exceptions.SDKRuntimeException;
import java.io.IOException;

/**
 * This class provides the ability for callers to submit commands to a CylaVan Server.<br>
 * <br>
 * <b>List of Supported Commands</b><br>
 * <table border=0>
 * <tr valign='top' align='left'> <td>Command Name&nbsp;&nbsp;&nbsp;</td> <td>Description</td> </tr>
 * <tr valign='top' align='left'> <td><b>describe</b></td> <td>Describes the server's types, or the properties of one type.</td> </tr>
 * <tr valign='top' align='left'> <td><b>set-personal-options</b></td> <td>Sets a personal option of the default <code>CylaVanClientOptions</code> object.</td> </tr>
 * </table>
 *
 * @see Command
 */
public final class CommandProcessor {
    private Server m_server;
    private View m_view;
    private transient String m_command;

    /**
     * Represents the set-personal-options command.
     */
    private static final class PersonalOptions extends Command {

        private PersonalOptions(String command, CommandProcessor processor) {
            super(command, processor);
        }

        protected boolean canParse() {
            // A prefix match only routes the command here, so a token such as
            // "set-personal-optionsX" is accepted at this stage and then rejected in parse, which
            // needs the first token to match exactly.
            return m_command.startsWith("set-personal-options");
        }

        protected boolean canReturnResults() {
            return false;
        }

        protected void parse() {
            split(m_command);
            if (!m_args[0].equals("set-personal-options")) {
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                                Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                                        new Object[]{m_command, m_args[0],
                                                Res.getString("ILLEGAL_COMMAND_NETMON_SPECIFIER")}));
            }

            // now validate the arguments
            if (m_args.length == 1 || m_args.length == 3 || m_args.length > 4) {
                // Only two shapes pass: two tokens (a bare option name) or four tokens (name, "=",
                // value). One token, three tokens or more than four are rejected, and the last
                // token is reported as the offending one.
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                                Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                                        new Object[]{m_command, m_args[m_args.length - 1],
                                                Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
            }

            // make sure that the arguments from args[2] on make sense.
            if (m_args.length > 3 && !m_args[2].equals("=")) {
                // Only the four-token form gets here, and its third token must be exactly "=", so
                // "a = b" is accepted but "a : b" is not.
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                                Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                                        new Object[]{m_command, m_args[2],
                                                Res.getString("ILLEGAL_COMMAND_MISSING_PARAMETERS_SPECIFIER")}));
            }
        }

        protected String[][] execute() {
            // Every call to execute parses the command string again, so the fields always reflect
            // the current command text.
            parse();
            try {
                CylaVanClientOptions opts = CylaVanClientOptions.getDefault();
                String key = m_args[1];
                // Exactly one leading "-" or "/" is stripped, so "-x" and "/x" both store as "x",
                // while "--x" stores as "-x".
                if (key.startsWith("-") || key.startsWith("/")) {
                    key = key.substring(1);
                }
                // a bare option name is stored as "true"
                opts.setComponentOption("CommandProcessor", key, m_args.length == 4 ? decode(m_args[3]) : "true");
                // The option is persisted right away, and any IOException from saving is rethrown
                // as a command exception that carries the stack trace text.
                opts.save();
            } catch (IOException e) {
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE(null, CommandProcessor.printStackTrace(e), e);
            }
            // This command yields no rows, which matches canReturnResults returning false.
            return new String[0][0];
        }
    }

    /**
     * Represents the describe command.
     */
    private static final class DescribeSchema extends Command {
        private boolean m_types = false;
        private String m_typeName = null;

        private DescribeSchema(String command, CommandProcessor processor) {
            super(command, processor);
        }

        protected boolean canParse() {
            // A prefix match only routes the command here; parse still requires the first token to
            // be exactly "describe".
            return m_command.startsWith("describe");
        }

        protected boolean canReturnResults() {
            return true;
        }

        protected void parse() {
            split(m_command);
            if (!m_args[0].equals("describe")) {
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT",
                                Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                                        new Object[]{m_command, m_args[0],
                                                Res.getString("ILLEGAL_COMMAND_NETMON_SPECIFIER")}));
            }
            try {
                // A lone "describe" lists every type. Otherwise the second token names one type,
                // and any later tokens are ignored.
                m_types = m_args.length == 1;
                if (!m_types) {
                    m_typeName = m_args[1];
                }
            } catch (Throwable t) {
                // SDK exceptions pass through unchanged, and any other failure is wrapped as a
                // command exception.
                if (t instanceof SDKRuntimeException) {
                    throw (SDKRuntimeException) t;
                } else {
                    throw new ProtocolException.CommandExceptionEx().
                            nwSDKRE("INVALID_COMMAND_STATE_FMT",
                                    Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT",
                                            new Object[]{m_command, "",
                                                    Res.getString("ILLEGAL_COMMAND_NETMON_SPECIFIER")}), t);
                }
            }
        }

        protected String[][] execute() {
            parse();
            String[][] result = new String[0][0];
            // Both a server and a view must be set, even though only the server is read below.
            if (m_processor.m_server == null || m_processor.m_view == null) {
                throw new ProtocolException.CommandExceptionEx().
                        nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                                Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT",
                                        new Object[]{m_command}));
            } else {
                if (m_typeName != null) {
                    Type type = m_processor.m_server.getTypes().find(m_typeName);
                    PropertyCollection props = type.getProperties();
                    // Row 0 holds the column names and each property takes one row after it, so a
                    // type with 5 properties gives a 6 by 17 table.
                    result = new String[props.size() + 1][17];
                    result[0][0] = "typeName";
                    result[0][1] = "typeID";
                    result[0][2] = "propertyName";
                    result[0][3] = "propertyID";
                    result[0][4] = "propertyTypeName";
                    result[0][5] = "clientCalculated";
                    result[0][6] = "serverCalculated";
                    result[0][7] = "stored";
                    result[0][8] = "enabled";
                    result[0][9] = "disabled";
                    result[0][10] = "userModifiable";
                    result[0][11] = "userCustomized";
                    result[0][12] = "userDefined";
                    result[0][13] = "required";
                    result[0][14] = "viewSpecific";
                    result[0][15] = "revisionIndependent";
                    result[0][16] = "propertyDisplayName";
                    for (int i = 0; i < props.size(); i++) {
                        Property prop = (Property) props.get(i);
                        result[i + 1][0] = type.getName();
                        // The class ID is written as a decimal string so that every cell in the
                        // table is a String.
                        result[i + 1][1] = Integer.toString(type.getClassID());
                        result[i + 1][2] = prop.getName();
                        result[i + 1][3] = Integer.toString(prop.getID());
                        result[i + 1][4] = prop.getPropertyTypeName();
                        result[i + 1][5] = Variant.toBoolean(prop.isClientCalculated()).toString();
                        result[i + 1][6] = Variant.toBoolean(prop.isServerCalculated()).toString();
                        result[i + 1][7] = Variant.toBoolean(prop.isStored()).toString();
                        result[i + 1][8] = Variant.toBoolean(prop.isEnabled()).toString();
                        result[i + 1][9] = Variant.toBoolean(prop.isDisabled()).toString();
                        result[i + 1][10] = Variant.toBoolean(prop.isUserModifiable()).toString();
                        result[i + 1][11] = Variant.toBoolean(prop.isUserCustomized()).toString();
                        result[i + 1][12] = Variant.toBoolean(prop.isUserDefined()).toString();
                        result[i + 1][13] = Variant.toBoolean(prop.isRequired()).toString();
                        result[i + 1][14] = Variant.toBoolean(prop.isViewSpecific()).toString();
                        result[i + 1][15] = Variant.toBoolean(prop.isRevisionIndependent()).toString();
                        result[i + 1][16] = prop.getDisplayName();
                    }
                } else {
                    TypeCollection types = m_processor.m_server.getTypes();
                    // Row 0 holds the column names and each type takes one row after it, so 3
                    // types give a 4 by 6 table.
                    result = new String[types.size() + 1][6];
                    result[0][0] = "typeName";
                    result[0][1] = "typeID";
                    result[0][2] = "branchable";
                    result[0][3] = "attachmentContainer";
                    result[0][4] = "component";
                    result[0][5] = "supportsMPX";
                    for (int i = 0; i < types.size(); i++) {
                        Type type = (Type) types.get(i);
                        result[i + 1][0] = type.getName();
                        result[i + 1][1] = Integer.toString(type.getClassID());
                        result[i + 1][2] = Variant.toBoolean(type.isBranchable()).toString();
                        result[i + 1][3] = Variant.toBoolean(type.isAttachmentContainer()).toString();
                        result[i + 1][4] = Variant.toBoolean(type.isComponentType()).toString();
                        result[i + 1][5] = Variant.toBoolean(type.isMPXSupported()).toString();
                    }
                }
            }
            return result;
        }
    }

}
