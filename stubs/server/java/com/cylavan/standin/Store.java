/*
 * Stand-in for the CylaVan repository server (test support, not part of the SDK's jar): what the
 * server holds, in memory only.
 */
package com.cylavan.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The server's data: its types (classes) and their properties, and the objects of every type,
 * each an Obj holding its property values by name (users, groups, projects, views, folders, and
 * later items, revisions, labels). Every access goes through this object's lock.
 */
final class Store
{
	/** Property types as the client's Type.getProperty tells them apart. */
	static final int P_INT = 1, P_ENUM = 2, P_OBJECT = 4, P_DOUBLE = 6, P_TIME = 7, P_TEXT = 8, P_OBJECTS = 11,
		P_BOOL = 12, P_TIMESPAN = 13, P_LONG = 14, P_CONTENT = 15, P_LINK = 16, P_MAP = 17, P_BINARY = 10;

	/** Property flags the client reads (Property.MetaData). */
	static final int F_SYSTEM = 0x20000, F_PRIMARY = 0x1000000, F_DESCRIPTOR = 0x2000000, F_MODIFIABLE = 0x4000000,
		F_REQUIRED = 0x100, F_SERVER_CALCULATED = 0x500000, F_CLIENT_CALCULATED = 0x300000, F_MULTI_SELECT = 0x80,
		F_CLOSED_STATE = 0x1000000;	// of an enumerated value (EnumeratedValue.isClosedState)

	/** Properties shared by several classes, and lists of enumerated codes (see TYPES). */
	private static final String LIVE = " CreatedUserID:4>UserObject CreatedTime:7 DeletedUserID:4>UserObject DeletedTime:7",
		TRACKED = LIVE + " ModifiedUserID:4>UserObject ModifiedTime:7 EndModifiedTime:7",
		VERSIONED = TRACKED + " RevisionNumber:1 RevisionFlags:1 CommentID:1 ShortComment:8 Comment:8:MS",
		BRANCH_STATE = "{0=Not branched,1=Branched,2=Root,3=Not supported}",
		VIEW_MEMBER = VERSIONED + " ItemID:1 ViewID:4>View ParentObjectID:1 RootObjectID:1 ParentRevision:1 PathRevision:1"
			+ " DotNotation:8 ConfigurationTime:7 BranchOnChange:12 BranchState:2" + BRANCH_STATE
			+ " ShareState:2{1=Not shared,2=Root share,3=Derived share} ReadOnly:12 ExclusiveLocker:4>UserObject:S"
			+ " NonExclusiveLockers:8:S Bookmark:12 ReadStatus:12 ReadStatusUserList:11>UserObject FlagUserList:11>UserObject"
			+ " AttachmentCount:1 AttachmentIDs:11 AttachmentNames:8 ItemDeletedUserID:4>UserObject ItemDeletedTime:7",
		ITEM = VIEW_MEMBER + " Responsibility:4>UserObject:M NotificationCount:1 NotificationIDs:11>UserObject ExternalReference:8:M",
		STREAM_STATE = "{0=Pending,1=Accepted,2=Rejected}", USAGE = "{0=Other,1=Check-in,2=Promote,3=Rebase,4=Replicate}",
		REQUIREMENT_TYPE = "{0=Business Requirement,1=Business Specification,2=Hardware Requirement,3=Hardware Specification"
			+ ",4=Human Resources,5=Information Technology,6=Software Requirement,7=Software Specification}";

	/**
	 * The built-in classes: server table name, display name, class flags (B branchable, A attachment
	 * container), then the properties the SDK reads (the client-calculated ones its own property
	 * collections add are left out), each "Name:type[>ValueClass][:flags][{code=Name,...}]" with
	 * flags P primary descriptor, D descriptor, M user modifiable, R required, T date only (on an
	 * enumerated property the same bit makes it the type's status, whose values a process item's
	 * states are), S server calculated; a '+' in a name stands for a blank. The enumerated codes are
	 * those the SDK's EnumeratedValue classes use where it has them, under the names NameUtils and
	 * Resources give them; a value marked '!' is its status's one closed state (the one the SDK takes
	 * as closed on a server without process rules).
	 */
	private static final String[][] TYPES = {
		{"Project", "Project", "", "ID:1 Name:8:PMR Description:8:DM" + LIVE + " DefaultViewID:4>View GUID:8 Mail:1:M"
			+ " Compaction:1 KWFileExt:8:M UseKeywords:12:M RequireLockForCheckin:12:M ForceCheckinReason:12:M"
			+ " MarkUnlockedFilesReadOnly:12:M ProcessRequired:12:M UseCheckinCP:1:M DefaultTypes:11 State:2:M{0=Active,1=Parked}"
			+ " Methodology:2:M{0=Agile,1=Kanban,2=Waterfall,3=Migration} Encryption:2{0=No encryption,1=RC4,2=RC2-ECB,3=RC2-CBC,4=RC2-CFB}"},
		{"View", "View", "", "ID:1 Name:8:PMR Description:8:DM ProjectID:4>Project ParentViewID:4>View RootMemberID:1 Flags:1"
			+ " ShareFlags:1:M Type:2:M{0=Unknown,1=Main,2=Sandbox,3=Release} BaseConfigType:1 BaseConfigData:7 ResolvedViewID:4>View"
			+ " PromotionID:4>PromotionState StartDate:7:M EndDate:7:M WorkingFolder:8:M DeleteComplete:12 IsViewPurged:12" + LIVE},
		{"UserObject", "User", "", "ID:1 Full_Name:8:PMR Email_Address:8:M Picture:15:M"},
		{"GroupObject", "Group", "", "ID:1 GroupName:8:PMR GroupDescription:8:DM ParentID:4>GroupObject PrivilegeMask:1 Flags:1"
			+ " Type:2{0=Unknown,1=Team,2=User}" + TRACKED},
		{"Folder", "Folder", "B", "ID:1 Name:8:PMR Description:8:DM CreateProjectID:4>Project WorkingFolder:8:M ExcludeSpec:8:M"
			+ " ExcludeFlags:2:M{0=None,1=Local,2=Inherited}" + VIEW_MEMBER},
		{"File", "File", "B", "ID:1 Name:8:PMR Description:8:DM Type:2:M{0=Text,1=Binary} FileSize:14 MD5:10 Compression:1 HiveID:1"
			+ " ContentVersion:1 Executable:12:M Modified:7 EOL:2:M{0=Client Defined,1=CR,2=LF,3=CR/LF}"
			+ " Charset:2:M{0=ASCII,1=Binary,2=Unicode}" + ITEM},
		{"Change", "Change Request", "BA", "ID:1 ChangeNumber:1:P Synopsis:8:DMR Description:8:M Name:8"
			+ " Type:2:M{0=Defect,1=Suggestion} Status:2:MT{0=New,1=Open,2=In Progress,3=Cannot Reproduce,4=As Designed,5=Fixed!"
			+ ",6=Documented,7=Is Duplicate,8=Deferred,9=Verified Cannot Reproduce,10=Verified As Designed,11=Verified Fixed"
			+ ",12=Verified Documented,13=Verified Is Duplicate,14=Verified Deferred,15=Closed Cannot Reproduce"
			+ ",16=Closed As Designed,17=Closed Fixed,18=Closed Documented,19=Closed Is Duplicate,20=Closed Deferred}"
			+ " Severity:2:M{0=Low,1=Medium,2=High} Priority:2:M{0=No,1=Yes} Platform:2:M{0=All,1=Windows 95,2=Windows 98"
			+ ",3=Windows NT,4=MacOS,5=Unix,6=Other,7=Windows 2000,8=Windows XP,9=Windows 2003,10=Windows Vista,11=Windows 2008}"
			+ " Category:8:M Component:8:M EnteredBy:4>UserObject"
			+ " EnteredOn:7 AddressedBy:4>UserObject:M AddressedIn:4>ConfigLabel AddressedInView:4>View ClosedOn:7 ResolvedOn:7"
			+ " VerifiedOn:7 LastBuildTested:4>ConfigLabel Fix:8:M WorkAround:8:M TestCommand:8:M StreamState:2" + STREAM_STATE + ITEM},
		{"Topic", "Topic", "BA", "ID:1 TopicNumber:1:P Title:8:DMR Description:8:M Status:2:M{0=Active,1=Inactive}"
			+ " Priority:2:M{0=Low,1=Normal,2=High} ParentTopicID:1 RecipientCount:1 RecipientIDs:11>UserObject RecipientNames:8" + ITEM},
		{"Requirement", "Requirement", "BA", "ID:1 RequirementNumber:1:P Name:8:DMR Description:8:M Type:2:M" + REQUIREMENT_TYPE
			+ " Status:2:MT{0=Submitted,1=Pending,2=Accepted,3=Draft,4=Deferred,5=Review,6=Complete!,7=ReadyForCCB,8=Rejected,9=Approved}"
			+ " Priority:2:M{0=Unassigned,1=Essential,2=Useful,3=Desirable} Owner:4>UserObject:M ParentRequirementID:1"
			+ " AmbiguitiesFound:1 Comments:8:M Notes:8:M Disabled:12 ExpectedEffort:1:M HighEffort:1:M LowEffort:1:M"
			+ " ResponsibleCount:1 ResponsibleIDs:11>UserObject ResponsibleNames:8 ReviewedByIDs:11>UserObject RevisedDescription:8"
			+ " StreamState:2" + STREAM_STATE + ITEM},
		{"Task", "Task", "BA", "ID:1 StTaskNumber:1:P StTaskName:8:DMR StTaskDescription:8:M"
			+ " StTaskStatus:2:MT{0=Pending,1=Ready To Start,2=In Progress,3=Finished!,4=Closed,5=Hold} StTaskPriority:2:M{0=Do Not Level"
			+ ",1=Highest,2=Very High,3=Higher,4=High,5=Medium,6=Low,7=Lower,8=Very Low,9=Lowest}"
			+ " StTaskResponsibility:4>UserObject:M StTaskParentID:1 StTaskGUID:8 StTaskUniqueID:1 StTaskOrder:6 StTaskWBSCode:8"
			+ " StTaskNotes:8:M StTaskAttentionNotes:8 StTaskNeedsAttention:12 StTaskBlocked:12 StTaskMilestone:12"
			+ " StTaskPercentComplete:1:M StTaskActualStart:7:T StTaskActualFinish:7:T StTaskActualHours:13 StTaskEstimatedStart:7:MT"
			+ " StTaskEstimatedFinish:7:MT StTaskEstimatedHours:13:M StTaskEstimatedStartVariance:1 StTaskEstimatedFinishVariance:1"
			+ " StTaskEstimatedHoursVariance:6 StTaskDuration:13 StTaskConstraintType:2{1=As Late As Possible"
			+ ",2=As Soon As Possible,3=Finish No Earlier Than,4=Finish No Later Than,5=Must Finish On,6=Must Start On"
			+ ",7=Start No Earlier Than,8=Start No Later Than} StTaskConstraintDate:7 StTaskType:2{0=Fixed Duration,1=Fixed Units"
			+ ",2=Fixed Work} StTaskLifecyleType:2{0=Unknown,1=Development,2=QA,3=Documentation} StTaskOrigin:2{0=CylaVan,1=Project file}"
			+ " StTaskProcessUsage:2" + USAGE + " Usr_TaskProcessUsage:2" + USAGE
			+ " StTaskMSProjectFileName:8 StTaskMSProjectLastUpdate:7 StTaskResourceCount:1 StTaskResourceIDs:11>UserObject"
			+ " StTaskResourceNames:8 StWorkDependencyLastUpdate:7 WorkRecCount:1 RichDescription:15:M" + ITEM},
		{"Dependencies", "Task Dependency", "", "ID:1 StDependencyTaskID:1 StDependencyPredecessorID:1 StDependencyLagTime:1"
			+ " StDependencyType:2{0=Finish to start,1=Start to finish,2=Finish to finish,3=Start to start}" + VERSIONED},
		{"WorkRecord", "Work Record", "", "ID:1 StWorkTaskID:1 StWorkUserID:4>UserObject StWorkDate:7:T StWorkHours:13"
			+ " StWorkRemainingHours:13 StWorkComment:8:M" + TRACKED},
		{"Trace", "Trace", "B", "ID:1 Source:16 Target:16 Description:8:PM IsSuspect:12 Type:2{0=Undefined,1=Requirement Dependency"
			+ ",2=Task Dependency,3=Work Item,4=Resolution Point,5=Validation Test,6=Manual,7=Process Item,8=Copy,9=Breakdown"
			+ ",10=Execution,11=Defect Stream,12=Requirement Stream,13=Backlog Stream,14=Carry Over} Status:2{0=Undefined}" + VIEW_MEMBER},
		{"ChangePackage", "Change Package", "", "ID:1 Name:8:PMR Description:8:DM State:2{0=New,1=Compared,2=Active,3=Committed}"
			+ " SessionType:2{0=Rebase,1=Promote,2=Replicate,3=Checkin} SourceViewID:4>View TargetViewID:4>View"
			+ " CommitUserID:4>UserObject CommitTime:7 CommittedInBuild:4>ConfigLabel TransactionID:1 PreCommitViewLabel:4>ConfigLabel"
			+ " PostCommitViewLabel:4>ConfigLabel PreCommitRevisionLabel:4>ConfigLabel PostCommitRevisionLabel:4>ConfigLabel"
			+ " Responsibility:4>UserObject" + VIEW_MEMBER},
		{"ChangePackageChange", "Change", "", "ID:1 ChangePackageID:4>ChangePackage ChangeType:1 Source:16 Target:16"
			+ " CreatedUserID:4>UserObject CreatedTime:7"},
		{"ConfigLabel", "Label", "", "ID:1 Name:8:PMR Description:8:DM ProjectID:4>Project ViewID:4>View LabelTime:7 MemberID:1"
			+ " Flags:1" + LIVE},
		{"Audits", "Audit", "", "ID:1 EventID:2{1=Created,2=Modified,3=Branched,4=Deleted,5=Moved From,6=Moved To"
			+ ",7=Shared,8=Added,9=Checked In,16=Checked Out,17=Locked,18=Unlocked,19=Lock Broken,20=Vault Converted"
			+ ",21=Item Overwritten,22=Comment Edited} ProjectID:4>Project ViewID:4>View UserID:4>UserObject"
			+ " TransactionID:1 FolderVMID:1 ClassID:1 ObjectID:1 RevisionTime:7 Info:8:P ClassID2:1 ObjectID2:1 RevisionTime2:7 Info2:8"
			+ " ClassID3:1 ObjectID3:1 RevisionTime3:7 Info3:8" + TRACKED},
		{"ItemReference", "Item Reference", "", "ID:1 Flags:1" + TRACKED + " View+ID:4>View Project+ID:4>Project Item+Object+ID:1"
			+ " Project+Name:8 View+Path:8 Item+ID:1 Folder+Item+ID:1 Item+Revision:8 Derived+Count:1"},
		{"ItemRevision", "Item Revision", "", "ID:1 ObjectID:1 ObjectTime:7 Time:7 UserID:4>UserObject ProjectID:4>Project"
			+ " ViewID:4>View LocationItemID:1 ParentItemID:1 BranchFlag:12 BranchState:2" + BRANCH_STATE},
		{"PromotionModel", "Promotion Model", "", "ID:1 Name:8:PMR Description:8:DM StateCount:1 StateIDs:11>PromotionState" + LIVE},
		{"PromotionState", "Promotion State", "", "ID:1 Name:8:PMR Description:8:DM LabelID:4>ConfigLabel" + LIVE},
		{"Sprint", "Sprint", "BA", "ID:1 Name:8:PMR Description:8:DM StartDate:7:M EndDate:7:M Owner:4>UserObject:M" + ITEM},
		{"Story", "Story", "BA", "ID:1 Name:8:PMR Description:8:DM ParentID:1 AcceptanceCriteria:8:M Notes:8:M Rank:6 StoryOrder:6"
			+ " Sponsor:4>UserObject:M EstimatedPoints:2:M{0=0,1=1,2=2,3=3,5=5,8=8,13=13,21=21,40=40,100=100}"
			+ " Risk:2:M{100=Low,101=Medium,102=High} StoryStatus:2:M{100=Not Started,101=Started,102=Completed}"
			+ " StoryType:2:M{100=User Story,101=Technical Todo,102=Epic,103=Theme,104=Defect} StoryValue:2:M{100=Low,101=Medium,102=High}"
			+ " Tag:2:M{0=None} IncomingStream:2{0=Local,1=Incoming} StreamState:2{0=Not Streamed,1=Pending,2=Accepted,3=Rejected}"
			+ " TargetReleases:11>View RichDescription:15:M" + ITEM},
		{"Test", "Test", "BA", "ID:1 TestID:1 Name:8:PMR Description:15:M ParentID:1 Path:8 ExternalID:8 ExternalURL:8 GlobalID:8" + ITEM},
		{"TestRun", "Test Run", "BA", "ID:1 TestRunID:1 Name:8:PMR Description:15:M TestName:8 TestVersion:8 Build:8:M Product:8:M"
			+ " ExecutedAt:7:M ExecutedBy:8:M Duration:13 IsBlocked:12:M Status:8:M"
			+ " StatusReason:8:M ExternalID:8 ExternalURL:8 GlobalID:8" + ITEM},
		{"Plan", "Plan", "BA", "ID:1 PlanID:1 Name:8:PMR StartDate:7:M EndDate:7:M PlanType:2:M{0=Plan,1=Release}"
			+ " WeeklyCapacity:6:M ExternalID:8 ExternalURL:8 GlobalID:8" + ITEM},
	};

	/** A property of a class. */
	static final class PropDef
	{
		int id;
		String name, displayName;
		int type, flags;
		int valueClassID = -1;
		String valueClassName;
		final List<Object[]> enums = new ArrayList<>();	// {Integer code, String name[, Integer flags: F_CLOSED_STATE]}
		Object givenDefault;	// the default the client gave the property (SchemaRoutes), else null: defaultValue()

		/**
		 * The Variant tag this property's values travel with: int for IDs, references, booleans
		 * and enumerated codes, double for numbers and time spans (hours), time, text, long, int
		 * array for object lists and multi-select codes, struct for content and links, bytes for
		 * binary values (MD5).
		 */
		int tag()
		{
			switch (type)
			{
			case P_DOUBLE: case P_TIMESPAN:	return 2;
			case P_TIME:					return 3;
			case P_TEXT: case P_MAP:		return 4;
			case P_LONG:					return 5;
			case P_OBJECTS:					return 7;
			case P_ENUM:					return (flags & F_MULTI_SELECT) != 0 ? 7 : 1;
			case P_CONTENT: case P_LINK:	return 8;
			case P_BINARY:					return 6;
			default:						return 1;
			}
		}

		/**
		 * The value a new object starts with: -1 (none) for IDs, parent IDs (a tree item's parent
		 * item), a change package's commit transaction and object references, the first enumerated
		 * code (no codes for a multi-select property), zero or empty text.
		 */
		Object defaultValue()
		{
			switch (type)
			{
			case P_INT:		return name.equals("ID") || name.equals("TransactionID") || name.contains("Parent") && name.endsWith("ID") ? -1 : 0;
			case P_OBJECT:	return -1;
			case P_BOOL:	return 0;
			case P_ENUM:	return (flags & F_MULTI_SELECT) != 0 ? new int[0] : enums.isEmpty() ? null : enums.get(0)[0];
			case P_DOUBLE:	return 0d;
			case P_LONG:	return 0L;
			case P_TEXT: case P_MAP:	return "";
			case P_TIMESPAN:	return 0d;
			case P_OBJECTS:	return new int[0];
			case P_CONTENT: case P_LINK:	return new Object[0];
			default:		return null;
			}
		}
	}

	/** A class: its ID, table name, display name, flags and properties. */
	static final class TypeDef
	{
		int id;
		String table, displayName;
		boolean branchable, attachmentContainer;
		final List<PropDef> props = new ArrayList<>();

		PropDef prop(String name)
		{
			for (PropDef p : props)
				if (p.name.equals(name))
					return p;
			return null;
		}

		/** Whether objects of the class are view members with revisions (folders, files, items). */
		boolean isMember()
		{
			return prop("ViewID") != null && prop("RevisionNumber") != null;
		}
	}

	/** An object of a class, its property values by name. */
	static final class Obj
	{
		final TypeDef type;
		final int id;
		final Map<String, Object> values = new LinkedHashMap<>();

		Obj(TypeDef type, int id)
		{
			this.type = type;
			this.id = id;
			values.put("ID", id);
		}

		Object get(String name)				{ return values.get(name); }
		String str(String name)				{ Object v = values.get(name); return v == null ? "" : v.toString(); }
		int num(String name)				{ Object v = values.get(name); return v instanceof Integer ? (Integer)v : -1; }
		Obj put(String name, Object value)	{ values.put(name, value); return this; }

		Obj copy()
		{
			Obj c = new Obj(type, id);
			c.values.putAll(values);
			return c;
		}
	}

	final byte[] serverGUID = guid();
	final Map<Integer, TypeDef> types = new LinkedHashMap<>();
	/** Objects by class ID, then by object ID. */
	private final Map<Integer, Map<Integer, Obj>> m_objects = new LinkedHashMap<>();
	private final Map<Integer, Integer> m_nextID = new LinkedHashMap<>();
	/** Logon name (lower case) to user ID, and user ID to password bytes (as the client sends them). */
	private final Map<String, Integer> m_logons = new LinkedHashMap<>();
	private final Map<Integer, byte[]> m_passwords = new LinkedHashMap<>();
	/** Server command mode: 1 locked, 2 unlocked, 3 locked exclusively; and the user who locked exclusively. */
	int lockMode = 2;
	int lockOwner = -1;
	private int m_nextNumber = 1;
	/** The public server configuration: inactivity timeout (seconds, 0 none), check-ins create change packages. */
	int inactivityTimeout = 0;
	boolean createCheckinChangePackage = false;
	/** The rest of the full server configuration as it was last set, by name (AdminRoutes.CONFIGURATION); an unset one has its default. */
	final Map<String, Object> configuration = new LinkedHashMap<>();
	/** The named configuration options set, other than those loginOptions holds, by name. */
	final Map<String, String> namedOptions = new LinkedHashMap<>();
	/** The system policy: SystemPolicy's nine ints, as ServerAdministration.setPolicy last sent them (all 0 until then). */
	int[] policy = new int[9];
	/** The status of the last purge (PurgeController.Status: 0 ready, 2 completed). */
	int purgeStatus = 0;
	/** Every command served, oldest first: the server log, the command statistics and the security log read them. */
	final List<AdminRoutes.Served> served = new ArrayList<>();
	/** The folder each mail message sent is written to as a file; null: the server has no mail. */
	java.nio.file.Path mailFolder;
	/** The saved queries of every class, by ID (QueryRoutes). */
	final Map<Integer, QueryRoutes.Saved> queries = new LinkedHashMap<>();
	/** The saved filters, access lists and system policy (AccessRoutes). */
	final AccessRoutes.Data access = new AccessRoutes.Data();
	/** The MPX transmitter that publishes the events of changes; null when the server runs without MPX. */
	MpxPublisher mpx;
	/** The vault: every file content put, by its MD5 (hex); a file revision names its content by MD5. */
	final Map<String, byte[]> vault = new LinkedHashMap<>();
	/**
	 * Server options the logon reply carries (Server.CmdNewServerLogin), by name: mixed line ends are
	 * text (0), not binary (1); the address of CylaVan Agile's web client (none).
	 */
	final Map<String, Object> loginOptions = new LinkedHashMap<>(Map.of("MixedEOLAsBinary", 0, "CylaVanAgileWebAddress", ""));
	/**
	 * Records the client reaches only through the commands that serve them, of no class it knows:
	 * links between view members, attachments (LinkRoutes) and merge points (StructureRoutes).
	 * They are objects of classes the class list leaves out, so a rollback takes them back too.
	 */
	final TypeDef links = hidden(-1, "Link"), attachments = hidden(-2, "Attachment"), mergePoints = hidden(-3, "MergePoint");
	/** The components added by the custom component command (SchemaRoutes): {byte[] GUID, Integer class ID}. */
	final List<Object[]> customComponents = new ArrayList<>();

	private static TypeDef hidden(int id, String table)
	{
		TypeDef t = new TypeDef();
		t.id = id;
		t.table = t.displayName = table;
		return t;
	}

	Store(String adminName, String adminPassword)
	{
		int classID = 1;
		for (String[] t : TYPES)
		{
			TypeDef td = new TypeDef();
			td.id = classID++;
			td.table = t[0];
			td.displayName = t[1];
			td.branchable = t[2].contains("B");
			td.attachmentContainer = t[2].contains("A");
			types.put(td.id, td);
		}
		for (String[] t : TYPES)
			parseProperties(type(t[0]), t[3]);
		Obj admin = addUser(adminName, adminName, adminPassword);
		Obj admins = create(type("GroupObject"));
		admins.put("GroupName", "Administrators").put("GroupDescription", "").put("ParentID", -1).put("PrivilegeMask", -1)
			.put("Type", 1).put("BuiltIn", true).put("Members", new int[] {admin.id});
	}

	/**
	 * Adds a class of items and its component (SchemaRoutes): an ID, the properties of the spec
	 * (as in TYPES), then those every item has. Its ID is one more than the highest.
	 */
	synchronized TypeDef addItemType(String table, String displayName, boolean branchable, String spec)
	{
		TypeDef td = new TypeDef();
		td.id = java.util.Collections.max(types.keySet()) + 1;
		td.table = table;
		td.displayName = displayName;
		td.branchable = branchable;
		td.attachmentContainer = true;
		types.put(td.id, td);
		parseProperties(td, "ID:1 " + spec + ITEM);
		customComponents.add(new Object[] {guid(), td.id});
		return td;
	}

	private static final java.util.regex.Pattern VALUE_CLASS = java.util.regex.Pattern.compile(">(\\w+)");

	private void parseProperties(TypeDef td, String spec)
	{
		int pid = 1;
		for (String s : splitSpec(spec))
		{
			PropDef p = new PropDef();
			p.id = pid++;
			String enums = null;
			int brace = s.indexOf('{');
			if (brace >= 0)
			{
				enums = s.substring(brace + 1, s.length() - 1);
				s = s.substring(0, brace);
			}
			java.util.regex.Matcher m = VALUE_CLASS.matcher(s);
			if (m.find())
			{
				p.valueClassName = m.group(1);
				p.valueClassID = type(p.valueClassName).id;
				s = s.substring(0, m.start()) + s.substring(m.end());
			}
			String[] f = s.split(":");
			p.name = f[0].replace('+', ' ');
			p.displayName = p.name;
			p.type = Integer.parseInt(f[1]);
			p.flags = F_SYSTEM;
			String letters = f.length > 2 ? f[2] : "";
			if (letters.contains("P"))	p.flags |= F_PRIMARY | F_DESCRIPTOR;
			if (letters.contains("D"))	p.flags |= F_DESCRIPTOR;
			if (letters.contains("M"))	p.flags |= F_MODIFIABLE;
			if (letters.contains("R"))	p.flags |= F_REQUIRED;
			if (letters.contains("T"))	p.flags |= 0x10000000;
			if (letters.contains("S"))	p.flags |= F_SERVER_CALCULATED;
			if (enums != null)
				for (String e : enums.split(","))
				{
					int eq = e.indexOf('='), closed = e.endsWith("!") ? 1 : 0;
					p.enums.add(new Object[] {Integer.parseInt(e.substring(0, eq)), e.substring(eq + 1, e.length() - closed), closed * F_CLOSED_STATE});
				}
			else if (p.type == P_BOOL)
			{
				p.enums.add(new Object[] {0, "No"});
				p.enums.add(new Object[] {1, "Yes"});
			}
			td.props.add(p);
		}
	}

	/** Splits a property spec at blanks that are outside braces. */
	private static List<String> splitSpec(String spec)
	{
		List<String> out = new ArrayList<>();
		int depth = 0, start = 0;
		for (int i = 0; i <= spec.length(); i++)
		{
			char c = i < spec.length() ? spec.charAt(i) : ' ';
			if (c == '{')	depth++;
			if (c == '}')	depth--;
			if (c == ' ' && depth == 0)
			{
				if (i > start)
					out.add(spec.substring(start, i));
				start = i + 1;
			}
		}
		return out;
	}

	static byte[] guid()
	{
		UUID u = UUID.randomUUID();
		byte[] b = new byte[16];
		for (int i = 0; i < 8; i++)
		{
			b[i] = (byte)(u.getMostSignificantBits() >>> (56 - 8 * i));
			b[8 + i] = (byte)(u.getLeastSignificantBits() >>> (56 - 8 * i));
		}
		return b;
	}

	// ---- Types ----

	TypeDef type(String table)
	{
		for (TypeDef t : types.values())
			if (t.table.equals(table))
				return t;
		throw new IllegalStateException("no class " + table);
	}

	// ---- Objects ----

	synchronized Obj create(TypeDef type)
	{
		// view members (folders, files, items) share one sequence: a view member ID names one member
		// whatever its class, as commands that send only the ID (labels, folder paths) need; users
		// and groups share another, as an access list names a user or group by ID alone
		boolean principal = type.table.equals("UserObject") || type.table.equals("GroupObject");
		int id = m_nextID.merge(type.isMember() ? 0 : principal ? -1 : type.id, 1, Integer::sum);
		Obj o = new Obj(type, id);
		m_objects.computeIfAbsent(type.id, k -> new LinkedHashMap<>()).put(id, o);
		return o;
	}

	synchronized Obj get(TypeDef type, int id)
	{
		Map<Integer, Obj> m = m_objects.get(type.id);
		return m == null ? null : m.get(id);
	}

	synchronized List<Obj> all(TypeDef type)
	{
		Map<Integer, Obj> m = m_objects.get(type.id);
		return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
	}

	/**
	 * An object as it was at the given revision number: the object itself while that is its
	 * current revision, else the copy kept in its "Revisions" list (null if there is none).
	 */
	synchronized Obj revision(TypeDef type, int id, int revisionNumber)
	{
		Obj o = get(type, id);
		if (o == null || o.num("RevisionNumber") == revisionNumber || o.get("RevisionNumber") == null)
			return o;
		for (Obj r : revisions(o))
			if (r.num("RevisionNumber") == revisionNumber)
				return r;
		return null;
	}

	/** A member's revisions, oldest first: the copies in its "Revisions" list, then the member itself. */
	static List<Obj> revisions(Obj member)
	{
		List<Obj> all = new ArrayList<>();
		@SuppressWarnings("unchecked")
		List<Obj> kept = (List<Obj>)member.get("Revisions");
		if (kept != null)
			all.addAll(kept);
		all.add(member);
		return all;
	}

	/**
	 * The revision of a member current at the time (OA date): of the member and the copies in its
	 * "Revisions" list, the newest modified (or, never modified, created) at or before it.
	 */
	static Obj revisionAt(Obj member, double time)
	{
		Obj at = null;
		for (Obj r : revisions(member))
		{
			Object t = r.get("ModifiedTime") != null ? r.get("ModifiedTime") : r.get("CreatedTime");
			if (t instanceof Wire.Time && ((Wire.Time)t).oa <= time && (at == null || r.num("RevisionNumber") > at.num("RevisionNumber")))
				at = r;
		}
		return at;
	}

	/**
	 * Keeps a copy of the member's current revision in its "Revisions" list (oldest first), where
	 * revision finds it. The list is replaced, not changed in place, so a transaction's snapshot
	 * keeps the old one.
	 */
	static void keepRevision(Obj member)
	{
		Obj copy = member.copy();
		copy.values.remove("Revisions");
		List<Obj> revisions = revisions(member);
		revisions.set(revisions.size() - 1, copy);
		member.put("Revisions", revisions);
	}

	/**
	 * The member of a view that the client knows by the view member ID: its item ID, which a
	 * variant view's copy shares with the member it copies (ViewRoutes.copyTree); null if none.
	 */
	synchronized Obj member(TypeDef type, int viewID, int itemID)
	{
		Obj o = get(type, itemID);
		if (o != null && o.num("ViewID") == viewID && o.num("ItemID") == itemID)
			return o;
		for (Obj m : all(type))
			if (m.num("ViewID") == viewID && m.num("ItemID") == itemID)
				return m;
		return null;
	}

	/** The member of a view (folder, file or item, live or deleted) with the view member ID, whatever its class; null if none. */
	synchronized Obj member(int viewID, int vmid)
	{
		for (TypeDef t : types.values())
			if (t.isMember() && member(t, viewID, vmid) != null)
				return member(t, viewID, vmid);
		return null;
	}

	/** The view member (folder, file or item, live or deleted) with the view member ID, whatever its class; null if none. */
	synchronized Obj member(int vmid)
	{
		for (TypeDef t : types.values())
			if (t.isMember() && get(t, vmid) != null)
				return get(t, vmid);
		return null;
	}

	/** The objects of a class whose property holds the given value. */
	synchronized List<Obj> children(TypeDef type, String property, Object value)
	{
		List<Obj> out = new ArrayList<>();
		for (Obj o : all(type))
			if (value.equals(o.get(property)))
				out.add(o);
		return out;
	}

	/** Sets the created-by and created-time properties of a new object, and (a class that keeps them) its modified-by and modified-time: its first revision. */
	void stamp(Obj o, int userID)
	{
		o.put("CreatedUserID", userID).put("CreatedTime", Wire.Time.now());
		if (o.type.prop("ModifiedTime") != null)
			o.put("ModifiedUserID", userID).put("ModifiedTime", o.get("CreatedTime"));
	}

	/**
	 * A new folder of a view; parentID is the ID of its parent folder, -1 for the root. The
	 * parent is kept as ParentFolderID, which the stand-in does not send as a property.
	 */
	synchronized Obj addFolder(Obj view, int parentID, String name, int userID)
	{
		Obj f = create(type("Folder"));
		stamp(f, userID);
		f.put("Name", name).put("Description", "").put("WorkingFolder", name).put("ViewID", view.id).put("ParentFolderID", parentID)
			.put("CreateProjectID", view.get("ProjectID")).put("ItemID", f.id).put("RootObjectID", f.id).put("ParentObjectID", -1)
			.put("RevisionNumber", 1).put("ExcludeFlags", 0).put("ExcludeSpec", "");
		return f;
	}

	/** Where each byte of a GUID's canonical text lies in its 16 bytes in memory order. */
	private static final int[] GUID_ORDER = {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};

	/** A GUID's canonical text. */
	static String guidText(byte[] g)
	{
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 16; i++)
		{
			if (i == 4 || i == 6 || i == 8 || i == 10)
				b.append('-');
			b.append(String.format("%02X", g[GUID_ORDER[i]]));
		}
		return b.toString();
	}

	// ---- Transactions ----

	/** A copy of every object, to go back to when a transaction is rolled back. */
	synchronized Object snapshot()
	{
		Map<Integer, Map<Integer, Obj>> copy = new LinkedHashMap<>();
		for (Map.Entry<Integer, Map<Integer, Obj>> e : m_objects.entrySet())
		{
			Map<Integer, Obj> objs = new LinkedHashMap<>();
			for (Obj o : e.getValue().values())
				objs.put(o.id, o.copy());
			copy.put(e.getKey(), objs);
		}
		return new Object[] {copy, new LinkedHashMap<>(m_nextID)};
	}

	@SuppressWarnings("unchecked")
	synchronized void restore(Object snapshot)
	{
		Object[] s = (Object[])snapshot;
		m_objects.clear();
		m_objects.putAll((Map<Integer, Map<Integer, Obj>>)s[0]);
		m_nextID.clear();
		m_nextID.putAll((Map<Integer, Integer>)s[1]);
	}

	// ---- Users and logon ----

	synchronized Obj addUser(String logonName, String fullName, String password)
	{
		Obj u = create(type("UserObject")).put("Full_Name", fullName).put("Email_Address", "").put("LogonName", logonName);
		m_logons.put(logonName.toLowerCase(), u.id);
		m_passwords.put(u.id, password.getBytes(StandardCharsets.UTF_8));
		return u;
	}

	/** The user ID of a logon name, or -1. */
	synchronized int userForLogon(String logonName)
	{
		Integer id = m_logons.get(logonName.toLowerCase());
		return id == null ? -1 : id;
	}

	synchronized boolean checkPassword(int userID, byte[] password)
	{
		return Arrays.equals(m_passwords.get(userID), password);
	}

	synchronized void setPassword(int userID, byte[] password)
	{
		m_passwords.put(userID, password);
	}

	/** The IDs of the groups the user is a member of. */
	synchronized int[] groupsOf(int userID)
	{
		List<Integer> ids = new ArrayList<>();
		for (Obj g : all(type("GroupObject")))
			for (int m : (int[])g.get("Members"))
				if (m == userID)
					ids.add(g.id);
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Members of the built-in Administrators group may work while the server is locked and change its mode. */
	synchronized boolean isPrivileged(int userID)
	{
		for (int g : groupsOf(userID))
			if (get(type("GroupObject"), g).str("GroupName").equals("Administrators"))
				return true;
		return false;
	}

	/** Whether the user may log on and work in the server's command mode (locked: administrators; locked exclusively: the user who locked). */
	synchronized boolean mayWork(int userID)
	{
		return lockMode == 2 || lockMode == 1 && isPrivileged(userID) || lockMode == 3 && lockOwner == userID;
	}

	/** A new number for a logon or a transaction. */
	synchronized int newNumber()
	{
		return m_nextNumber++;
	}

	/**
	 * The server components the client knows by GUID (its ServerComponentInfo), each with the
	 * table name of its primary class.
	 */
	private static final String[][] COMPONENTS = {
		{"8202F933-D901-11d0-95F8-0060976EA26D", "Audits"},
		{"8202F934-D901-11d0-95F8-0060976EA26D", "File"},
		{"8202F935-D901-11d0-95F8-0060976EA26D", "Change"},
		{"8202F936-D901-11d0-95F8-0060976EA26D", "Topic"},
		{"C52ACFFF-8F06-11d2-9FCF-00805F9B0DF2", "Task"},
		{"40a9697a-dc52-4842-a254-3999b5cebbcf", "Trace"},
		{"992087CA-C88C-420f-98CF-884330D6FDD6", "ChangePackage"},
		{"796DA6DF-E691-4B8E-BE98-C278975FF042", "Story"},
		{"A86AFBC7-2D7F-4BFE-897F-EF999DB70349", "Sprint"},
		{"3f650429-d29a-4c7e-b086-4a60d853678d", "Requirement"},
	};

	/** The components whose primary class the store has: {byte[] GUID, Integer class ID}. */
	synchronized List<Object[]> components()
	{
		List<Object[]> out = new ArrayList<>();
		for (String[] c : COMPONENTS)
			for (TypeDef t : types.values())
				if (t.table.equals(c[1]))
					out.add(new Object[] {guid(c[0]), t.id});
		out.addAll(customComponents);
		return out;
	}

	/** The 16 bytes of a GUID in its canonical text form, in memory order. */
	static byte[] guid(String canonical)
	{
		String h = canonical.replace("-", "");
		byte[] b = new byte[16];
		for (int i = 0; i < 16; i++)
			b[GUID_ORDER[i]] = (byte)Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
