package com.cylavan;
import com.cylavan.exceptions.SDKRuntimeException;
import com.cylavan.util.Encoding;
import com.cylavan.viewcomparemerge.FolderScope;
import com.cylavan.viewcomparemerge.ItemDifference;
import com.cylavan.viewcomparemerge.MergeAction;
import com.cylavan.viewcomparemerge.Session;
import java.util.Vector;

public final class CommandProcessor {
    private Server m_server;
    private View m_view;
    private Folder m_folder;
    private transient String m_command;

    /**
     * Removes every item of the named item type that matches the where clause, in one checkin
     * manager commit. The rows returned come from the output clause, or else from ViewMemberID,
     * DeletedUserID and DeletedTime.
     */
    private static final class BulkDelete extends Command {
        private String m_typeName = null;
        private boolean m_deleteLocal = false;

        private BulkDelete(String command, CommandProcessor processor) {
            super(command, processor);
        }

        protected boolean canParse() {
            return this.m_command.startsWith("delete");
        }

        protected boolean canReturnResults() {
            return true;
        }

        protected String[][] execute() {
            this.parse();
            if (this.m_processor.m_server != null && this.m_processor.m_view != null) {
                Type type = this.m_processor.m_server.getTypes().find(this.m_typeName);
                // The name must resolve to an item type. An unknown name or a non-item type is
                // rejected before any query runs.
                if (type == null || !(type instanceof Item.Type)) {
                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_TYPE_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_TYPE_FMT", new Object[]{this.m_command, this.m_typeName}));
                } else {
                    String[][] results = new String[0][0];

                    try {
                        ViewMemberCollection vmc = this.executeWhereClause(this.m_processor.m_view, type);
                        Object[] objs = vmc.toArray();
                        // The project settings are read before they are changed, so that the
                        // finally block can restore the caller's values.
                        boolean processItemRequired = this.m_processor.m_view.getProject().isProcessItemRequired();
                        boolean forceCheckinReasonRequired = this.m_processor.m_view.getProject().isForceCheckinReasonRequired();
                        CheckinManager manager = this.m_processor.m_view.createCheckinManager();

                        // The project's process item and checkin reason requirements are suspended for the bulk removal.
                        try {
                            this.m_processor.m_view.getProject().setProcessItemRequired(false);
                            this.m_processor.m_view.getProject().setForceCheckinReasonRequired(false);

                            for (int i = 0; i < objs.length; ++i) {
                                // The second argument carries the "local" flag from parse, so one
                                // flag applies to every matched item.
                                manager.remove((Item) objs[i], this.m_deleteLocal);
                            }

                            // All removals are sent in one commit, after the whole match list has
                            // been queued.
                            manager.commit();
                        } catch (Throwable t) {
                            if (t instanceof SDKRuntimeException) {
                                throw (SDKRuntimeException) t;
                            } else {
                                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{this.m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                            }
                        } finally {
                            // This restore runs even when remove or commit throws, so the project
                            // never keeps the suspended settings.
                            this.m_processor.m_view.getProject().setProcessItemRequired(processItemRequired);
                            this.m_processor.m_view.getProject().setForceCheckinReasonRequired(forceCheckinReasonRequired);
                        }

                        PropertyCollection pcoll1 = this.executeOutputClause(type);
                        if (pcoll1 == null) {
                            pcoll1 = new PropertyCollection();
                            pcoll1.add(type.getProperties().find("ViewMemberID"), false);
                            pcoll1.add(type.getProperties().find("DeletedUserID"), false);
                            pcoll1.add(type.getProperties().find("DeletedTime"), false);
                        }

                        // Results are read from the same collection that was deleted, so each row
                        // describes an item removed by this command.
                        results = this.getResults(vmc, pcoll1);
                    } catch (Throwable t) {
                        // An SDKRuntimeException passes through unchanged so its own message key
                        // survives. Anything else is wrapped as INVALID_COMMAND_STATE_FMT, with
                        // the stack trace text in the message.
                        if (t instanceof SDKRuntimeException) {
                            throw (SDKRuntimeException) t;
                        }

                        throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{this.m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                    }

                    return results;
                }
            } else {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{this.m_command}));
            }
        }

        protected void parse() {
            this.split(this.m_command);
            // canParse only checks the prefix, so "deletex ..." reaches this point and is rejected
            // because the first token must equal "delete" exactly.
            if (!this.m_args[0].equals("delete")) {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            } else {
                // The second token is taken as the type name. Where and output clauses may follow
                // anywhere after it.
                this.m_typeName = this.m_args[1];

                try {
                    this.m_deleteLocal = this.found("local");
                    this.findOutputClause();
                    this.findWhereClause();
                } catch (Throwable t) {
                    if (t instanceof SDKRuntimeException) {
                        throw (SDKRuntimeException) t;
                    }

                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[0] + " " + CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                }

            }
        }
    }

    /**
     * Creates items of a non-file item type. Values come either inline after "values", or one item
     * per line from the file named after "from", with the fields split on the separator.
     */
    private static final class BulkInsert extends Command {
        private String m_typeName = null;
        private String[] m_propertyNames = null;
        private String[] m_propertyValues = null;
        private String m_fileName;

        private BulkInsert(String command, CommandProcessor processor) {
            super(command, processor);
        }

        protected boolean canParse() {
            return this.m_command.startsWith("insert");
        }

        protected boolean canReturnResults() {
            return true;
        }

        protected void parse() {
            this.split(this.m_command);
            if (!this.m_args[0].equals("insert")) {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            } else {
                int i = -1;

                try {
                    // "into" must be exactly the second token, which fixes the type name at index
                    // 2.
                    if ((i = this.find("into")) != 1) {
                        throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, "into", Res.getString("ILLEGAL_COMMAND_BULK_INSERT_SPECIFIER")}));
                    }

                    this.m_typeName = this.m_args[2];
                    int to = this.findOutputClause();
                    // "values" is required even when the values come from a file, because its
                    // position ends the property name list.
                    if ((i = this.find("values")) == -1) {
                        throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, "values", Res.getString("ILLEGAL_COMMAND_BULK_INSERT_SPECIFIER")}));
                    }

                    // Property names run from index 3, or from the index findOutputClause returns,
                    // up to the token before "values". For example, with no output clause and
                    // "values" at index 5, names are read from tokens 3 to 4.
                    this.m_propertyNames = this.findCSVPNs(to == -1 ? 3 : to, i - 1);
                    if (this.m_propertyNames != null && this.m_propertyNames.length != 0) {
                        int find = this.find("from");
                        if (find == -1) {
                            this.m_propertyValues = this.findCSVPNs(i + 1, this.m_args.length - 1);
                            // Inline values must match the property names one to one, in order.
                            if (this.m_propertyValues == null || this.m_propertyValues.length != this.m_propertyNames.length) {
                                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_TYPE_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_TYPE_FMT", new Object[]{this.m_command, this.m_args[find], Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER")}));
                            }
                        } else {
                            // The file name is the token after "from". A "separator" keyword
                            // replaces the field separator with the token that follows it.
                            this.m_fileName = this.m_args[find + 1];
                            int separator = this.find("separator");
                            if (separator != -1) {
                                this.m_fieldSeparator = this.m_args[separator + 1];
                            }
                        }

                    } else {
                        throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_TYPE_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_TYPE_FMT", new Object[]{this.m_command, this.m_args[3], Res.getString("ILLEGAL_COMMAND_PROPERTY_NAMES_SPECIFIER")}));
                    }
                } catch (Throwable t) {
                    // i may still be -1, or the index of a keyword that was not found, so it is
                    // clamped to the last argument before being used in the error text.
                    if (i < 0 || i >= this.m_args.length) {
                        i = this.m_args.length - 1;
                    }

                    if (t instanceof SDKRuntimeException) {
                        throw (SDKRuntimeException) t;
                    }

                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[i] + " " + CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                }

            }
        }

        protected String[][] execute() {
            this.parse();
            if (this.m_processor.m_server != null && this.m_processor.m_view != null) {
                Type type = this.m_processor.m_server.getTypes().find(this.m_typeName);
                // File types are excluded, and only item types can be created here.
                if (type != null && type instanceof Item.Type && !(type instanceof File.Type)) {
                    PropertyCollection collection = new PropertyCollection();

                    for (int j = 0; j < this.m_propertyNames.length; ++j) {
                        Property prop = type.getProperties().find(this.m_propertyNames[j]);
                        // Calculated properties of any kind cannot be assigned, so naming one
                        // rejects the whole command before any item is created.
                        if (prop == null || prop.isCalculated() || prop.isClientCalculated() || prop.isServerCalculated() || prop.isGenericCalculated()) {
                            throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", new Object[]{this.m_command, this.m_propertyNames[j]}));
                        }

                        collection.add(prop, false);
                    }

                    ViewMemberCollection members = new ViewMemberCollection();
                    int i;
                    Property property;
                    // An inline insert creates a single item and saves it with update(). It does
                    // not use a checkin manager and does not suspend the project requirements.
                    if (this.m_propertyValues != null) {
                        Item item = ((Item.Type) type).createItem(this.m_processor.m_folder);

                        for (i = 0; i < collection.size(); ++i) {
                            property = (Property) collection.get(i);
                            item.setValue(property, property.coerce(this.m_propertyValues[i]));
                        }

                        item.update();
                        members.add(item, false);
                    } else {
                        // Every line is turned into an item before anything is checked in. A line
                        // whose field count differs from the name count therefore aborts the
                        // command with nothing committed.
                        String[] lines = this.readInputFile(this.m_fileName);

                        String[] fields;
                        for (i = 0; i < lines.length; ++i) {
                            String line = lines[i];
                            fields = this.split(line, this.m_fieldSeparator);
                            if (fields.length != collection.size()) {
                                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_PROPERTY_FMT", new Object[]{this.m_command, line}));
                            }

                            Item item = ((Item.Type) type).createItem(this.m_processor.m_folder);

                            for (int j = 0; j < collection.size(); ++j) {
                                property = (Property) collection.get(j);
                                item.setValue(property, property.coerce(fields[j]));
                            }

                            members.add(item, false);
                        }

                        // The settings are captured before the suspension so the finally block
                        // below can put them back.
                        boolean processItemRequired = this.m_processor.m_view.getProject().isProcessItemRequired();
                        boolean forceCheckinReasonRequired = this.m_processor.m_view.getProject().isForceCheckinReasonRequired();

                        // The project's process item and checkin reason requirements are suspended for the bulk checkin.
                        try {
                            this.m_processor.m_view.getProject().setProcessItemRequired(false);
                            this.m_processor.m_view.getProject().setForceCheckinReasonRequired(false);
                            CheckinManager manager = this.m_processor.m_view.createCheckinManager();

                            for (int j = 0; j < members.size(); ++j) {
                                manager.update((Item) members.getAt(j));
                            }

                            manager.commit();
                        } catch (Throwable t) {
                            if (t instanceof SDKRuntimeException) {
                                throw (SDKRuntimeException) t;
                            }

                            throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{this.m_command, CommandProcessor.printStackTrace(t)}), t);
                        } finally {
                            this.m_processor.m_view.getProject().setProcessItemRequired(processItemRequired);
                            this.m_processor.m_view.getProject().setForceCheckinReasonRequired(forceCheckinReasonRequired);
                        }
                    }

                    // ViewMemberID is appended so the default result shows the id of each new
                    // item. An output clause replaces the entire column set instead.
                    collection.add(type.getProperties().find("ViewMemberID"), false);
                    PropertyCollection pcoll2 = this.executeOutputClause(type);
                    if (pcoll2 != null) {
                        collection = pcoll2;
                    }

                    return this.getResults(members, collection);
                } else {
                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_INVALID_TYPE_FMT", Res.formatKey("ILLEGAL_COMMAND_INVALID_TYPE_FMT", new Object[]{this.m_command, this.m_typeName}));
                }
            } else {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{this.m_command}));
            }
        }
    }

    /**
     * Compares the view with the workspace and commits the resulting merge actions. The scope is
     * the target folder, or the whole view when the folder is the root.
     */
    private static final class Synchronize extends Command {
        private Boolean m_direction;
        private boolean m_overwrite;
        private boolean m_attachNewLabel;
        private boolean m_notInViewFolders;

        private Synchronize(String command, CommandProcessor processor) {
            super(command, processor);
        }

        protected boolean canParse() {
            return this.m_command.startsWith("sync");
        }

        protected boolean canReturnResults() {
            // With "-q" the command still runs but is reported as producing no results.
            return !this.found("-q");
        }

        protected void parse() {
            this.split(this.m_command);
            if (!this.m_args[0].equals("sync")) {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[0], Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}));
            } else {
                String direction = this.m_args[1];
                if (direction.equals("view") || direction.equals("workspace") || direction.equals("both")) {
                    this.m_overwrite = this.found("-o");
                    this.m_notInViewFolders = this.found("-nivf");
                    this.m_activeProcessItem = this.found("-active");
                    // A null direction means "both". The direction-specific action pass below is
                    // then skipped, and only overwrite handling and checkin options apply.
                    this.m_direction = direction.equals("view") ? Boolean.FALSE : (direction.equals("workspace") ? Boolean.TRUE : null);
                    this.findProcessItem();
                    this.m_markProcessItemComplete = this.found("-mark");
                    this.m_labelName = this.findKVPs("-vl");
                    this.m_attachNewLabel = this.found("-nomove");
                    this.m_codePage = this.findKVPs("-cp");
                    this.m_quiet = this.found("-q");
                    this.findLockType();
                    this.findRevisionComment();
                } else {
                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_SYNTAX_FMT", Res.formatKey("ILLEGAL_COMMAND_SYNTAX_FMT", new Object[]{this.m_command, this.m_args[1], Res.getString("ILLEGAL_COMMAND_SYNCHRONIZE_SPECIFIER")}));
                }
            }
        }

        protected String[][] execute() {
            this.parse();
            if (this.m_processor.m_server != null && this.m_processor.m_view != null) {
                String[][] results = new String[0][0];

                try {
                    Session session = new Session(this.m_processor.m_view);
                    // A scope is set only for a non-root folder. The root folder leaves the
                    // session at its own default scope.
                    if (this.m_processor.m_folder.getID() != this.m_processor.m_view.getRootFolder().getID()) {
                        session.setScope(new FolderScope(this.m_processor.m_folder));
                    }

                    session.getOptions().setFindNotInViewFolders(this.m_notInViewFolders);
                    session.compare();
                    ItemDifference[] differences = session.getDifferences();
                    int i;
                    ItemDifference difference;
                    int id;
                    // TRUE updates the workspace from the view, FALSE the view from the workspace.
                    if (this.m_direction != null) {
                        for (i = 0; i < differences.length; ++i) {
                            difference = differences[i];
                            id = difference.getDifferenceType().getID();
                            // Only these four difference type IDs receive an explicit action for
                            // this direction. Every other difference keeps the action the session
                            // assigned.
                            if (this.m_direction.equals(Boolean.TRUE) && (id == 9905 || id == 9910 || id == 9915 || id == 9950)) {
                                if (id == 9905) {
                                    difference.setAction(MergeAction.DELETE);
                                } else if (id == 9910) {
                                    difference.setAction(MergeAction.CHECKOUT_AND_OVERWRITE);
                                } else if (id == 9915) {
                                    difference.setAction(MergeAction.CHECKOUT);
                                } else {
                                    difference.setAction(MergeAction.MOVE_BACK);
                                }
                            }

                            // Only these four difference type IDs receive an explicit action for
                            // this direction.
                            if (this.m_direction.equals(Boolean.FALSE) && (id == 9925 || id == 9930 || id == 9935 || id == 9945)) {
                                if (id == 9925) {
                                    difference.setAction(MergeAction.DELETE);
                                } else if (id == 9930) {
                                    difference.setAction(MergeAction.CHECKIN_AND_OVERWRITE);
                                } else if (id == 9935) {
                                    difference.setAction(MergeAction.CHECKIN);
                                } else {
                                    difference.setAction(MergeAction.MOVE_BACK);
                                }
                            }
                        }
                    }

                    // Differences are fetched again after the direction pass. Difference type 9940
                    // is changed only with "-o", and only the "view" direction checks in over it.
                    // "workspace" and "both" check out and overwrite.
                    for (differences = session.getDifferences(), i = 0; i < differences.length; ++i) {
                        difference = differences[i];
                        if (difference.getDifferenceType().getID() == 9940 && this.m_overwrite) {
                            if (this.m_direction != null && !this.m_direction.equals(Boolean.TRUE)) {
                                difference.setAction(MergeAction.CHECKIN_AND_OVERWRITE);
                            } else {
                                difference.setAction(MergeAction.CHECKOUT_AND_OVERWRITE);
                            }
                        }
                    }

                    // Checkin options are needed only when the sync can write to the view, which
                    // is the "view" and "both" directions.
                    if (this.m_direction == null || this.m_direction.equals(Boolean.FALSE)) {
                        Item item = this.loadProcessItem();
                        Label label = this.findLabel(this.m_labelName);
                        CheckinOptions options = new CheckinOptions(this.m_processor.m_view);
                        options.setForceCheckin(this.m_force);
                        options.setMarkUnlockedFilesReadOnly(this.m_markWorkingFilesReadOnly);
                        if (item != null) {
                            options.setProcessItem(item);
                        }

                        options.setMarkProcessItemComplete(this.m_markProcessItemComplete);
                        options.setLockType(this.m_lockType);
                        if (this.m_revisionComment != null) {
                            options.setCheckinReason(this.m_revisionComment);
                        }

                        if (label != null) {
                            options.setRevisionLabel(label);
                        }

                        options.setAttachNewLabelsOnly(this.m_attachNewLabel);
                        if (this.m_codePage != null) {
                            options.setFileEncoding(Encoding.forName(this.m_codePage));
                        }

                        session.getOptions().setCheckinOptions(options);
                    }

                    // When the session cannot commit, nothing is written and the empty result is
                    // returned.
                    if (session.canCommit()) {
                        session.commit();
                        Vector vector = new Vector();
                        differences = session.getDifferences();

                        for (i = 0; i < differences.length; ++i) {
                            difference = differences[i];
                            // Differences left at IGNORE were not acted on, so they are not
                            // reported.
                            if (!difference.getAction().equals(MergeAction.IGNORE)) {
                                vector.add(difference);
                            }
                        }

                        // In quiet mode the commit still happens, but no rows are returned.
                        if (this.m_quiet) {
                            results = new String[0][0];
                        } else {
                            // There are five columns per row: merged item display name, merged
                            // item ID, action name, difference type description, and the name from
                            // getType().
                            results = new String[vector.size()][5];

                            for (int j = 0; j < vector.size(); ++j) {
                                difference = (ItemDifference) vector.get(j);
                                results[j][0] = difference.getMergedItem().getDisplayName();
                                results[j][1] = (new Integer(difference.getMergedItem().getID())).toString();
                                results[j][2] = difference.getAction().getName();
                                results[j][3] = difference.getDifferenceType().getDescription();
                                results[j][4] = difference.getType().getName();
                            }
                        }
                    }
                } catch (Throwable t) {
                    if (t instanceof SDKRuntimeException) {
                        throw (SDKRuntimeException) t;
                    }

                    throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("INVALID_COMMAND_STATE_FMT", Res.formatKey("INVALID_COMMAND_STATE_FMT", new Object[]{this.m_command, CommandProcessor.printStackTrace(t), Res.getString("ILLEGAL_COMMAND_UNEXPECTED_ERROR_SPECIFIER")}), t);
                }

                return results;
            } else {
                throw (new ProtocolException.CommandExceptionEx()).nwSDKRE("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", Res.formatKey("ILLEGAL_COMMAND_TARGET_VIEW_NOT_SET_FMT", new Object[]{this.m_command}));
            }
        }
    }
}
