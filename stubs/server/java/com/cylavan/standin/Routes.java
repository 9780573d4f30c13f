/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): the
 * commands it serves, each read and answered with the layout the SDK's own push/pop use for it.
 */
package com.cylavan.standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Dispatch by route: the service (high 16 bits of the component ID) and the command ID. ROUTES
 * names every route the SDK sends (its CommandRoute names); a route with no handler gets the
 * server-error reply naming it. A route whose flags ask for a secure session (0x40000000,
 * 0x80000000, 0x01000000) needs a logged-on session, and while the server is locked only the
 * users the lock mode lets in may work.
 * <pre>
 * service  command  name                                   handler (SDK class whose push/pop it follows)
 * 0        1        SRVR_CMD_CONNECT                       ServerRoutes.connect (Connection.CmdServerConnect)
 * 0        2        SRVR_CMD_GET_REQUIRED_ENCRYPTION_LEVEL ServerRoutes (Server.CmdRequiredEncryption): 0, none
 * 0        3, 4     SRVR_CMD_BEGIN/END_KEY_EXCHANGE        Encryption.begin/end (Connection.CmdBeginKeyExchange, CmdEndKeyExchange)
 * 0        9        SRVR_CMD_GET_CURRENT_SERVER_TIME       ServerRoutes (Server.CmdGetCurrentServerTime)
 * 0        10       SRVR_CMD_BEGIN_LOGIN                   ServerRoutes.beginLogin (Server.CmdBeginLogin)
 * 0        14       SRVR_CMD_SERVER_LOGIN                  ServerRoutes.serverLogin (Server.CmdNewServerLogin)
 * 0        20-22    SRVR_CMD_TRANSACTION_BEGIN/COMMIT/ROLLBACK  ServerRoutes (Server.CmdTransaction*)
 * 0        51, 52   SRVR_CMD_CONFIGURATION_GET/SET         AdminRoutes.get/setNamedOptions (ServerAdministration.Cmd_ServerCfgNamedOptions*)
 * 0        59       SRVR_CMD_DUMP                          AdminRoutes.dump (ServerAdministration.CmdServerDump): the command statistics
 * 0        102      SRVR_CMD_GET_MAIL_AVAILABILITY         AdminRoutes (Server.CmdGetMailAvailability): whether started with -mail
 * 0        103      SRVR_COMMAND_GET_EVENT_HANDLER_PROPERTIES   MpxRoutes (MPXClient.CmdGetEventHandlerProps)
 * 0        104      SRVR_COMMAND_SET_EVENT_HANDLER_PROPERTIES   MpxRoutes.setHandlerProperties (EventHandlerInfo.CmdSetEventHandlerProps)
 * 0        105, 106 SRVR_COMMAND_GET/SET_EVENT_HANDLER_PROFILE  MpxRoutes.profile, setProfile (EventHandlerProfile)
 * 0        107      SRVR_COMMAND_GET_EVENT_HANDLER_PROFILE_NAMES  MpxRoutes (EventHandlerInfo)
 * 0        108      SRVR_COMMAND_DELETE_EVENT_HANDLER_PROFILE   MpxRoutes.deleteProfile (EventHandlerProfile)
 * 0        109      SRVR_COMMAND_GET_EVENT_HANDLER_NAMES   MpxRoutes (Server.CmdGetEventHandlerNames): the MPX transmitter when started with MPX
 * 0        115, 116 SRVR_COMMAND_GET/SET_HIVES             AdminRoutes (HiveManager): no hives
 * 0        118      SRVR_COMMAND_TEST_LDAP                 AdminRoutes.testDirectoryService (ServerAdministration.CmdTestLDAP): no directory service
 * 0        1001     SRVR_CMD_GET_PROJECT_LIST              ProjectRoutes.projectList (Project_CacheRefCollection)
 * 0        1002     SRVR_CMD_GET_PROJECT_VIEWS             ProjectRoutes.projectViews (View_CacheRefCollection)
 * 0        1011     SRVR_CMD_PROJECT_LOGIN                 ProjectRoutes.createProject (Project.Project_Cmd_Create)
 * 0        1021     SRVR_CMD_RELEASE_CLIENT                ServerRoutes.releaseClient (Server.CmdServerLogOff)
 * 0        1052     SRVR_CMD_PROJECT_OPEN                  ProjectRoutes.openProject (ViewSession.Project_Cmd_Open)
 * 0        1053     SRVR_CMD_PROJECT_CLOSE                 ProjectRoutes.closeProject (ViewSession.Project_Cmd_Close)
 * 0        2001     SRVR_CMD_GET_USERS_AND_GROUPS          ServerRoutes.usersAndGroups (Server_CacheManager)
 * 0        2021     SRVR_CMD_GET_GROUP_INFO                ServerRoutes.groupInfo (Server_CacheManager.CmdGetGroups)
 * 0        2003     SRVR_CMD_GET_EMAIL_USERS               AdminRoutes.mailUsers (Server.CmdGetMailUsers)
 * 0        2024     SRVR_CMD_GET_USER_INFO                 ServerRoutes.userInfo (Server_CacheManager, User)
 * 0        2031     SRVR_CMD_GET_MAIN_LOG_LAST64K          AdminRoutes.mainLog (ServerAdministration.CmdGetServerLog): the commands served
 * 0        2032     SRVR_CMD_GET_SERVER_CONFIG             ServerRoutes.serverConfiguration (public part), AdminRoutes.configuration (full)
 * 0        2033     SRVR_CMD_SET_SERVER_CONFIG             AdminRoutes.setConfiguration (ServerAdministration.CmdSetServerConfig)
 * 0        2037     SRVR_CMD_GET_SYSTEM_POLICY             AdminRoutes.getPolicy (ServerAdministration.CmdGetSystemPolicy)
 * 0        2038     SRVR_CMD_SET_SYSTEM_POLICY             AdminRoutes.setPolicy (ServerAdministration.CmdSetSystemPolicy)
 * 0        2039     SRVR_CMD_GET_SECURITY_LOG              AdminRoutes.securityLog (ServerAdministration.Cmd_GetSecurityLog): logons, logoffs, policy changes
 * 0        2040     SRVR_CMD_GET_SERVER_COMMAND_STATS      AdminRoutes.commandStatistics (ServerAdministration.CmdGetServerCommandStats)
 * 0        2041     SRVR_CMD_SET_SERVER_COMMAND_MODE       ServerRoutes.setCommandMode (ServerAdministration)
 * 0        2042, 2043  SRVR_CMD_SHUTDOWN, SRVR_CMD_RESTART    AdminRoutes: after the reply, stop / close every connection
 * 0        2045     SRVR_CMD_GET_SERVER_COMMAND_MODE       ServerRoutes (ServerAdministration.CmdGetServerLock)
 * 0        2046     SRVR_CMD_GET_LOG                       AdminRoutes.log (ServerAdministration.CmdGetLog)
 * 0        2050     SRVR_CMD_GET_COMPONENT_LIST            ServerRoutes.componentList (TypeCollection)
 * 0        2051     SRVR_CMD_PURGE_CONTROL                 AdminRoutes.purge (PurgeController): nothing to purge
 * 0        1024, 2062, 2063  licence commands              ServerRoutes.licence: always refused
 * 0        10001    PROJ_CMD_PING                          ServerRoutes (Server.CmdPingServer): check-in pings a server with an inactivity timeout
 * 0        10021    PROJ_CMD_GET_FOLDERS                   ProjectRoutes.folders (Folder.View_Cmd_GetFolders)
 * 0        10023    PROJ_CMD_ADD_FOLDERS                   ProjectRoutes.addFolders (Folder.CmdAddFolders)
 * 0        10085    PROJ_CMD_GET_PROJECT_PROPERTIES        ProjectRoutes.properties (Project.Project_Cmd_GetProperties)
 * 0        10091    PROJ_CMD_ADD_VIEW                      ProjectRoutes.addView (View.View_Cmd_Create)
 * 0        10093    PROJ_CMD_GET_VIEW_PROPERTIES           ProjectRoutes.properties (Project.View_Cmd_GetProperties)
 * 0x50000  1161     PROJ_CMD_GET_CLASS_INFO                ServerRoutes.classInfo (Type.CmdGetClassInfo)
 * 0x40000  1035, 1036  PROJ_CMD_QUERY_ADD/MODIFY             QueryRoutes.save (Query.CmdQueryAdd, CmdQueryModify)
 * 0x40000  1038     PROJ_CMD_QUERY_GET_LIST                QueryRoutes.list (Query_Cache.CmdQueryGetList)
 * 0x40000  1039     PROJ_CMD_QUERY_DELETE                  QueryRoutes.delete (Query.CmdQueryDelete)
 * 0x80000  2001     PROJ_CMD_GET_FOLDER_ITEMS              ItemRoutes.folderItems (View.ViewMember_Cmd_GetVMIDs, Item_Cmd_GetVMIDs)
 * 0x80000  2002     PROJ_CMD_REFRESH_ITEMS                 ItemRoutes.refreshItems (ViewMember_Cmd_GetData)
 * 0x80000  2004     PROJ_CMD_UPDATE_ITEM                   ItemRoutes.updateItem (Item.CmdPutItemData, CmdPutViewMember, Task.CmdUpdateTask)
 * 0x80000  2005     PROJ_CMD_DELETE_ITEM                   ItemRoutes.deleteItem (ViewMember.CmdDeleteViewMember)
 * 0x90000  2007     PROJ_CMD_DELETE_TREE_ITEM              ItemRoutes.deleteTreeItem (TreeItem.CmdDeleteTreeItem)
 * 0x80000  5001     PROJ_CMD_GET_ITEMS_VERSIONS            ItemRoutes.itemsVersions (PopulateViewMembers)
 * 0        10202-10226  PROJ_CMD_LABEL_* (properties, delete, info, create, attach, attach items, detach, detach items)  LabelRoutes (Label.LabelMethods)
 * 0        10229    PROJ_CMD_LABEL_GETITEMIDS              LabelRoutes.labelledItems (Label.LabelCommand07)
 * 0x60000  1152     PROJ_CMD_CATALOG_LOADSET               LabelRoutes.catalogSet (Catalog, Label.CmdGetDeletedObjectIDs)
 * 0x70000  1018     PROJ_CMD_MAIL_LIST_ITEMS               AdminRoutes.sendMail (Server.CmdSendMail): a file in the -mail folder
 * 0x80000  2003     PROJ_CMD_GET_ITEM                      LabelRoutes.memberAt (ViewMemberCollection.CmdGetViewMemberFromHistory)
 * 0        10100    PROJ_CMD_GET_FOLDER_PATH               FileRoutes.folderPath (Folder.CmdGetParentFolders)
 * 0        10104    FILE_CMD_CHECKOUT                      FileRoutes.checkout (CheckoutFromServer.CmdCheckOutInputStream)
 * 0x80000  2004     PROJ_CMD_UPDATE_ITEM (File class)      FileRoutes.updateFiles (CmdFileUpdate, CheckinManager.CmdBulkFileUpdate)
 * 0x80000  2006     PROJ_CMD_SET_ITEM_LOCK                 FileRoutes.lock (CmdLockViewMember)
 * 0x80000  2010     PROJ_CMD_GET_ITEM_HISTORY              FileRoutes.history (ViewMemberCollection.CmdGetHistory)
 * 0xE0000  1-3      SRVR_CMD_VAULT_PUT/GET/ARCHIVES_EXIST  FileRoutes.vaultPut/Get/Exists (Content.CMGSC02, CMGSC03, CMGSC01)
 * 0        10027    PROJ_CMD_GET_DELETED_FOLDERS           CompareRoutes.deletedFolders (RecycleBin.View_Cmd_GetDeletedFolders)
 * 0x80000  2008     PROJ_CMD_GET_FOLDER_DELETED_ITEMS      CompareRoutes.deletedItems (RecycleBin.Item_Cmd_GetDeletedVMIDs)
 * 0        10060, 10061  PROJ_CMD_GET/SET_ITEM_PROPERTIES  CompareRoutes.behaviors, setBehaviors (ViewMemberCollection.CmdGet/SetViewMemberBehavior)
 * 0        10062    PROJ_CMD_GET_ITEM_REFERENCES           CompareRoutes.itemReferences (ViewMember.ItemRefsCommandEx)
 * 0        10402, 10403  CHANGE_PACKAGE_CMD_GET/ADD_CHANGES  CompareRoutes.changes, addChanges (ChangePackage.LiveChangeCollection); a package given changes is committed with its transaction (TransactionID, CommitTime), each change from one object into another a merge point
 * 0        10300-10302, 10310, 10311  PROJ_CMD_LINK_* (get info, create, delete, properties, pins)  LinkRoutes (ViewMember.CmdGetLinks, Link)
 * 0        6000     PROJ_CMD_QUERY_LINK_VALUES             LinkRoutes.traces (TraceFinder.TraceQueryCommandMacroEx)
 * 0x20000  1015, 1016  PROJ_CMD_LIST_ADD/GET_ATTACHMENT     LinkRoutes (ViewMember.CmdCreateAttachment, CmdGetAttachment)
 * 0        10402    TASK_CMD_GET_WORKRECS (Task component)  LinkRoutes.workRecords (Task.CmdGetWorkRecords); stored by ItemRoutes.updateItem
 * 0        10408-10411  TASK_CMD_*_TASK_PREDECESSOR, GET_TASK_DEPENDENCIES  LinkRoutes (Task.Cmd*TaskDependency, CmdGetTaskDependencies)
 * 0        10065    PROJ_CMD_GET_ITEM_REVISIONS            StructureRoutes.revisions (ViewMember.CmdGetViewMemberRevisions)
 * 0x80000  2031     PROJ_CMD_UPDATE_REVISION_COMMENT       StructureRoutes.revisionComment (ViewMember.CmdUpdateRevisionComment)
 * 0xC0000  1-4      SRVC_CMD_MERGE_RESOLVE/RECORD/DELETE/HISTORY  StructureRoutes (Item.CmdMerge*)
 * 0x80000  2020, 2022  PROJ_CMD_MOVE_ITEMS, SHARE_ITEMS     StructureRoutes.moveItems, shareItems (Item.CmdMoveItems, ViewMember.CmdShareItem)
 * 0x90000  2021, 2023  PROJ_CMD_MOVE/SHARE_TREE_ITEMS       StructureRoutes (TreeItem.CmdMoveTreeItem, CmdShareTreeItem)
 * 0        10024-10026, 10054  PROJ_CMD_DELETE/MOVE/SHARE_FOLDER, SET_FOLDER_PROPERTIES  StructureRoutes (Folder.Cmd*)
 * 0        10094, 10095  PROJ_CMD_SET_VIEW_PROPERTIES, DELETE_VIEW  StructureRoutes (View.View_Cmd_SetProperties, View_Cmd_Delete)
 * 0        10083, 10086-10088  PROJ_CMD_DELETE_PROJECT, SET_PROJECT_PROPERTIES, GET/SET_PROJECT_SETTINGS  StructureRoutes (Project.*)
 * 0x10000  1014, 1020, 1021  PROJ_CMD_LIST_SET_READ, LIST_ANY/GET_NEWITEMS  StructureRoutes (ViewMember.CmdListSetRead, View.NotifyMethods)
 * 0x100000 1001     PROJ_CMD_SET_BOOKMARK                  StructureRoutes.mark (ViewMember.CmdSetBookmark)
 * 0x50000  1162-1166  PROJ_CMD_MODIFY_FIELD_CLASS_INFO, ADD_CUSTOM_FIELD, CONVERT_FIELD_TYPE, FIELD_TYPE_LIMITS, MODIFY_CLASS_INFO  SchemaRoutes (Property.Cmd*, VectorProperty, Item.Type)
 * 0        2056     SRVR_CMD_ADD_CUSTOM_COMPONENT          SchemaRoutes.addComponent (Server.CmdCreateCustomComponent)
 * </pre>
 */
final class Routes
{
	interface Handler
	{
		void serve(Session s, Wire.Request in, Wire.Reply out) throws IOException;
	}

	/** "service command NAME" for every CommandRoute of the SDK. */
	private static final String ROUTES = ""
		+ "0x0 1 SRVR_CMD_CONNECT\n"
		+ "0x0 2 SRVR_CMD_GET_REQUIRED_ENCRYPTION_LEVEL\n"
		+ "0x0 3 SRVR_CMD_BEGIN_KEY_EXCHANGE\n"
		+ "0x0 4 SRVR_CMD_END_KEY_EXCHANGE\n"
		+ "0x0 5 SRVR_CMD_SERVER_RECONNECT\n"
		+ "0x0 9 SRVR_CMD_GET_CURRENT_SERVER_TIME\n"
		+ "0x0 10 SRVR_CMD_BEGIN_LOGIN\n"
		+ "0x0 14 SRVR_CMD_SERVER_LOGIN\n"
		+ "0x0 20 SRVR_CMD_TRANSACTION_BEGIN\n"
		+ "0x0 21 SRVR_CMD_TRANSACTION_COMMIT\n"
		+ "0x0 22 SRVR_CMD_TRANSACTION_ROLLBACK\n"
		+ "0x0 51 SRVR_CMD_CONFIGURATION_GET\n"
		+ "0x0 52 SRVR_CMD_CONFIGURATION_SET\n"
		+ "0x0 59 SRVR_CMD_DUMP\n"
		+ "0x0 102 SRVR_CMD_GET_MAIL_AVAILABILITY\n"
		+ "0x0 103 SRVR_COMMAND_GET_EVENT_HANDLER_PROPERTIES\n"
		+ "0x0 104 SRVR_COMMAND_SET_EVENT_HANDLER_PROPERTIES\n"
		+ "0x0 105 SRVR_COMMAND_GET_EVENT_HANDLER_PROFILE\n"
		+ "0x0 106 SRVR_COMMAND_SET_EVENT_HANDLER_PROFILE\n"
		+ "0x0 107 SRVR_COMMAND_GET_EVENT_HANDLER_PROFILE_NAMES\n"
		+ "0x0 108 SRVR_COMMAND_DELETE_EVENT_HANDLER_PROFILE\n"
		+ "0x0 109 SRVR_COMMAND_GET_EVENT_HANDLER_NAMES\n"
		+ "0x0 115 SRVR_COMMAND_GET_HIVES\n"
		+ "0x0 116 SRVR_COMMAND_SET_HIVES\n"
		+ "0x0 118 SRVR_COMMAND_TEST_LDAP\n"
		+ "0x0 1001 SRVR_CMD_GET_PROJECT_LIST\n"
		+ "0x0 1002 SRVR_CMD_GET_PROJECT_VIEWS\n"
		+ "0x0 1011 SRVR_CMD_PROJECT_LOGIN\n"
		+ "0x0 1021 SRVR_CMD_RELEASE_CLIENT\n"
		+ "0x0 1024 SRVR_CMD_GET_LICENSE_INFO\n"
		+ "0x0 1052 SRVR_CMD_PROJECT_OPEN\n"
		+ "0x0 1053 SRVR_CMD_PROJECT_CLOSE\n"
		+ "0x0 1170 PROJ_CMD_CONVERT_FILE_ARCHIVE_TO_NATIVE_II\n"
		+ "0x0 2001 SRVR_CMD_GET_USERS_AND_GROUPS\n"
		+ "0x0 2003 SRVR_CMD_GET_EMAIL_USERS\n"
		+ "0x0 2021 SRVR_CMD_GET_GROUP_INFO\n"
		+ "0x0 2022 SRVR_CMD_ADD_EDIT_GROUP_INFO\n"
		+ "0x0 2023 SRVR_CMD_DROP_GROUP\n"
		+ "0x0 2024 SRVR_CMD_GET_USER_INFO\n"
		+ "0x0 2025 SRVR_CMD_EDIT_USER_INFO\n"
		+ "0x0 2026 SRVR_CMD_DROP_USER\n"
		+ "0x0 2027 SRVR_CMD_SET_USER_ACCOUNT_STATUS\n"
		+ "0x0 2030 SRVR_CMD_ACCESS_TEST\n"
		+ "0x0 2031 SRVR_CMD_GET_MAIN_LOG_LAST64K\n"
		+ "0x0 2032 SRVR_CMD_GET_SERVER_CONFIG\n"
		+ "0x0 2033 SRVR_CMD_SET_SERVER_CONFIG\n"
		+ "0x0 2034 SRVR_CMD_GET_SERVER_ACL\n"
		+ "0x0 2035 SRVR_CMD_DROP_SERVER_ACL\n"
		+ "0x0 2036 SRVR_CMD_SET_SERVER_ACL\n"
		+ "0x0 2037 SRVR_CMD_GET_SYSTEM_POLICY\n"
		+ "0x0 2038 SRVR_CMD_SET_SYSTEM_POLICY\n"
		+ "0x0 2039 SRVR_CMD_GET_SECURITY_LOG\n"
		+ "0x0 2040 SRVR_CMD_GET_SERVER_COMMAND_STATS\n"
		+ "0x0 2041 SRVR_CMD_SET_SERVER_COMMAND_MODE\n"
		+ "0x0 2042 SRVR_CMD_SHUTDOWN\n"
		+ "0x0 2043 SRVR_CMD_RESTART\n"
		+ "0x0 2045 SRVR_CMD_GET_SERVER_COMMAND_MODE\n"
		+ "0x0 2046 SRVR_CMD_GET_LOG\n"
		+ "0x0 2050 SRVR_CMD_GET_COMPONENT_LIST\n"
		+ "0x0 2051 SRVR_CMD_PURGE_CONTROL\n"
		+ "0x0 2052 SRVR_CMD_SYNCHRONIZE_KEYS\n"
		+ "0x0 2056 SRVR_CMD_ADD_CUSTOM_COMPONENT\n"
		+ "0x0 2060 SRVR_CMD_GET_GROUP_MEMBERS\n"
		+ "0x0 2061 SRVR_CMD_GET_LICENSE_SERVER_INFO_LIST\n"
		+ "0x0 2062 SRVR_CMD_CONSUME_LICENSE\n"
		+ "0x0 2063 SRVR_CMD_RELEASE_LICENSE\n"
		+ "0x0 2064 SRVR_CMD_WEB_LOGIN_COUNT\n"
		+ "0x0 2065 SRVR_CMD_GET_USER_GROUP_MEMBERSHIP\n"
		+ "0x0 6000 PROJ_CMD_QUERY_LINK_VALUES\n"
		+ "0x0 10001 PROJ_CMD_PING\n"
		+ "0x0 10011 PROJ_CMD_GET_CONTAINER_ACL\n"
		+ "0x0 10012 PROJ_CMD_SET_CONTAINER_ACL\n"
		+ "0x0 10013 PROJ_CMD_GET_CONTAINER_LEVEL_ACL\n"
		+ "0x0 10014 PROJ_CMD_SET_CONTAINER_LEVEL_ACL\n"
		+ "0x0 10015 PROJ_CMD_GET_OBJECT_ACL\n"
		+ "0x0 10016 PROJ_CMD_SET_OBJECT_ACL\n"
		+ "0x0 10018 PROJ_CMD_ITEM_ACCESS_TEST\n"
		+ "0x0 10021 PROJ_CMD_GET_FOLDERS\n"
		+ "0x0 10023 PROJ_CMD_ADD_FOLDERS\n"
		+ "0x0 10024 PROJ_CMD_DELETE_FOLDER\n"
		+ "0x0 10025 PROJ_CMD_MOVE_FOLDER\n"
		+ "0x0 10026 PROJ_CMD_SHARE_FOLDER\n"
		+ "0x0 10027 PROJ_CMD_GET_DELETED_FOLDERS\n"
		+ "0x0 10032 PROJ_CMD_CONTAINER_ACCESS_TEST\n"
		+ "0x0 10035 PROJ_CMD_GET_OBJECT2_ACL\n"
		+ "0x0 10036 PROJ_CMD_SET_OBJECT2_ACL\n"
		+ "0x0 10038 PROJ_CMD_OBJECT_ACCESS_TEST\n"
		+ "0x0 10041 PROJ_CMD_GET_PROJECT_VIEW_ACL_BULK\n"
		+ "0x0 10042 PROJ_CMD_GET_PROJECT_VIEW_LEVEL_ACL_BULK\n"
		+ "0x0 10054 PROJ_CMD_SET_FOLDER_PROPERTIES\n"
		+ "0x0 10060 PROJ_CMD_GET_ITEM_PROPERTIES\n"
		+ "0x0 10061 PROJ_CMD_SET_ITEM_PROPERTIES\n"
		+ "0x0 10062 PROJ_CMD_GET_ITEM_REFERENCES\n"
		+ "0x0 10063 PROJ_CMD_GET_ITEM_REFERENCE\n"
		+ "0x0 10065 PROJ_CMD_GET_ITEM_REVISIONS\n"
		+ "0x0 10083 PROJ_CMD_DELETE_PROJECT\n"
		+ "0x0 10085 PROJ_CMD_GET_PROJECT_PROPERTIES\n"
		+ "0x0 10086 PROJ_CMD_SET_PROJECT_PROPERTIES\n"
		+ "0x0 10087 PROJ_CMD_GET_PROJECT_SETTINGS\n"
		+ "0x0 10088 PROJ_CMD_SET_PROJECT_SETTINGS\n"
		+ "0x0 10091 PROJ_CMD_ADD_VIEW\n"
		+ "0x0 10093 PROJ_CMD_GET_VIEW_PROPERTIES\n"
		+ "0x0 10094 PROJ_CMD_SET_VIEW_PROPERTIES\n"
		+ "0x0 10095 PROJ_CMD_DELETE_VIEW\n"
		+ "0x0 10100 PROJ_CMD_GET_FOLDER_PATH\n"
		+ "0x0 10104 FILE_CMD_CHECKOUT\n"
		+ "0x0 10202 PROJ_CMD_LABEL_GET_PROPERTIES\n"
		+ "0x0 10203 PROJ_CMD_LABEL_SET_PROPERTIES\n"
		+ "0x0 10206 PROJ_CMD_LABEL_DELETE\n"
		+ "0x0 10221 PROJ_CMD_LABEL_GET_INFO_EX\n"
		+ "0x0 10222 PROJ_CMD_LABEL_CREATE_EX\n"
		+ "0x0 10223 PROJ_CMD_LABEL_ATTACH_EX\n"
		+ "0x0 10224 PROJ_CMD_LABEL_ATTACH_ITEMS\n"
		+ "0x0 10225 PROJ_CMD_LABEL_DETACH_EX\n"
		+ "0x0 10226 PROJ_CMD_LABEL_DETACH_ITEMS\n"
		+ "0x0 10229 PROJ_CMD_LABEL_GETITEMIDS\n"
		+ "0x0 10300 PROJ_CMD_LINK_GET_INFO\n"
		+ "0x0 10301 PROJ_CMD_LINK_CREATE\n"
		+ "0x0 10302 PROJ_CMD_LINK_DELETE\n"
		+ "0x0 10310 PROJ_CMD_LINK_UPDATE_PROPERTIES\n"
		+ "0x0 10311 PROJ_CMD_LINK_UPDATE_PINS\n"
		+ "0x0 10400 PROJ_CMD_PROMOTION_GET\n"
		+ "0x0 10401 PROJ_CMD_PROMOTION_SET\n"
		+ "0x0 10402 CHANGE_PACKAGE_CMD_GET_CHANGES/TASK_CMD_GET_WORKRECS\n"
		+ "0x0 10403 CHANGE_PACKAGE_CMD_ADD_CHANGES\n"
		+ "0x0 10404 CHANGE_PACKAGE_CMD_FIND_CHANGES\n"
		+ "0x0 10408 TASK_CMD_DELETE_TASK_PREDECESSOR\n"
		+ "0x0 10409 TASK_CMD_GET_TASK_DEPENDENCIES\n"
		+ "0x0 10410 TASK_CMD_ADD_TASK_PREDECESSOR\n"
		+ "0x0 10411 TASK_CMD_UPDATE_TASK_PREDECESSOR\n"
		+ "0x10000 1014 PROJ_CMD_LIST_SET_READ\n"
		+ "0x10000 1020 PROJ_CMD_LIST_ANY_NEWITEMS\n"
		+ "0x10000 1021 PROJ_CMD_LIST_GET_NEWITEMS\n"
		+ "0x100000 1001 PROJ_CMD_SET_BOOKMARK\n"
		+ "0x20000 1015 PROJ_CMD_LIST_ADD_ATTACHMENT\n"
		+ "0x20000 1016 PROJ_CMD_LIST_GET_ATTACHMENT\n"
		+ "0x40000 1030 PROJ_CMD_FILTER_ADD\n"
		+ "0x40000 1031 PROJ_CMD_FILTER_MODIFY\n"
		+ "0x40000 1033 PROJ_CMD_FILTER_GET_LIST\n"
		+ "0x40000 1034 PROJ_CMD_FILTER_DELETE\n"
		+ "0x40000 1035 PROJ_CMD_QUERY_ADD\n"
		+ "0x40000 1036 PROJ_CMD_QUERY_MODIFY\n"
		+ "0x40000 1038 PROJ_CMD_QUERY_GET_LIST\n"
		+ "0x40000 1039 PROJ_CMD_QUERY_DELETE\n"
		+ "0x50000 1161 PROJ_CMD_GET_CLASS_INFO\n"
		+ "0x50000 1162 PROJ_CMD_MODIFY_FIELD_CLASS_INFO\n"
		+ "0x50000 1163 PROJ_CMD_ADD_CUSTOM_FIELD_CLASS_INFO_EX\n"
		+ "0x50000 1164 PROJ_CMD_CONVERT_FIELD_TYPE\n"
		+ "0x50000 1165 PROJ_CMD_GET_FIELD_TYPE_LIMITS\n"
		+ "0x50000 1166 PROJ_CMD_MODIFY_CLASS_INFO\n"
		+ "0x60000 1151 PROJ_CMD_CATALOG_LOADALL\n"
		+ "0x60000 1152 PROJ_CMD_CATALOG_LOADSET\n"
		+ "0x70000 1018 PROJ_CMD_MAIL_LIST_ITEMS\n"
		+ "0x80000 2001 PROJ_CMD_GET_FOLDER_ITEMS\n"
		+ "0x80000 2002 PROJ_CMD_REFRESH_ITEMS\n"
		+ "0x80000 2003 PROJ_CMD_GET_ITEM\n"
		+ "0x80000 2004 PROJ_CMD_UPDATE_ITEM\n"
		+ "0x80000 2005 PROJ_CMD_DELETE_ITEM\n"
		+ "0x80000 2006 PROJ_CMD_SET_ITEM_LOCK\n"
		+ "0x80000 2008 PROJ_CMD_GET_FOLDER_DELETED_ITEMS\n"
		+ "0x80000 2010 PROJ_CMD_GET_ITEM_HISTORY\n"
		+ "0x80000 2020 PROJ_CMD_MOVE_ITEMS\n"
		+ "0x80000 2022 PROJ_CMD_SHARE_ITEMS\n"
		+ "0x80000 2031 PROJ_CMD_UPDATE_REVISION_COMMENT\n"
		+ "0x80000 5001 PROJ_CMD_GET_ITEMS_VERSIONS\n"
		+ "0x90000 2007 PROJ_CMD_DELETE_TREE_ITEM\n"
		+ "0x90000 2021 PROJ_CMD_MOVE_TREE_ITEMS\n"
		+ "0x90000 2023 PROJ_CMD_SHARE_TREE_ITEMS\n"
		+ "0xC0000 1 SRVC_CMD_MERGE_RESOLVE\n"
		+ "0xC0000 2 SRVC_CMD_MERGE_RECORD\n"
		+ "0xC0000 3 SRVC_CMD_MERGE_DELETE\n"
		+ "0xC0000 4 SRVC_CMD_MERGE_HISTORY\n"
		+ "0xD0000 1 SRVC_CMD_GET_COMPONENT_ACL\n"
		+ "0xD0000 2 SRVC_CMD_SET_COMPONENT_ACL\n"
		+ "0xD0000 3 SRVC_CMD_GET_COMPONENT_LEVEL_ACL\n"
		+ "0xD0000 4 SRVC_CMD_SET_COMPONENT_LEVEL_ACL\n"
		+ "0xD0000 5 SRVC_CMD_GET_COMPONENT_OBJECT_ACL\n"
		+ "0xD0000 6 SRVC_CMD_SET_COMPONENT_OBJECT_ACL\n"
		+ "0xD0000 8 SRVC_CMD_COMPONENT_OBJECT_ACCESS_TEST\n"
		+ "0xD0000 10 SRVC_CMD_COMPONENT_LEVEL_ACCESS_TEST\n"
		+ "0xE0000 1 SRVR_CMD_VAULT_PUT\n"
		+ "0xE0000 2 SRVR_CMD_VAULT_GET\n"
		+ "0xE0000 3 SRVR_CMD_VAULT_ARCHIVES_EXIST\n"
		;

	private static final Map<Integer, String> NAMES = new HashMap<>();
	private static final Map<Integer, Handler> HANDLERS = new HashMap<>();

	static
	{
		for (String line : ROUTES.split("\n"))
		{
			String[] f = line.split(" ");
			NAMES.put(key(Integer.decode(f[0]), Integer.parseInt(f[1])), f[2]);
		}
		ServerRoutes.register();
		ProjectRoutes.register();
		ItemRoutes.register();
		QueryRoutes.register();
		MpxRoutes.register();
		FileRoutes.register();
		LabelRoutes.register();
		AdminRoutes.register();
		CompareRoutes.register();
		LinkRoutes.register();
		StructureRoutes.register();
		SchemaRoutes.register();
		AccessRoutes.register();
		UserRoutes.register();
		ViewRoutes.register();	// last: it wraps the change routes registered before it
	}

	private Routes() {}

	private static int key(int service, int command)
	{
		return service | command;
	}

	static void add(int service, int command, Handler h)
	{
		HANDLERS.put(key(service, command), h);
	}

	/** The handler registered for a route, or null. */
	static Handler handler(int service, int command)
	{
		return HANDLERS.get(key(service, command));
	}

	/** The route's name, as the SDK names it, or its numbers. */
	static String name(Wire.Request r)
	{
		String n = NAMES.get(key(r.service(), r.commandID));
		return n != null ? n : "command " + r.commandID + " of service 0x" + Integer.toHexString(r.service());
	}

	static void dispatch(Session s, Wire.Request r, Wire.Reply out) throws IOException
	{
		Handler h = HANDLERS.get(key(r.service(), r.commandID));
		if (h == null)
			throw new StandInServer.Fault("CStServerException", 1, "The stand-in server does not serve " + name(r) + ".");
		if ((r.flags & SECURE) != 0 && !s.isLoggedOn())
			throw new StandInServer.Fault("CStSecurityException", 6, name(r) + " needs a logged-on session.");
		if (s.isLoggedOn() && r.commandID != 1021 && !s.store.mayWork(s.userID))
			throw new StandInServer.Fault("StTransactionException", 4, "The server is locked.");
		h.serve(s, r, out);
		if (s.store.mpx != null)
			s.store.mpx.publishChanges(s.store);	// the MPX events of what the command changed
	}

	/** Route flags of commands that need a logged-on session (secure server / project, global service). */
	private static final int SECURE = 0x40000000 | 0x80000000 | 0x01000000;
}
