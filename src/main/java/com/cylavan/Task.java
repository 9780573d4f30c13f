/*
 * Models a task item on the client. Typed getters and setters read and write cached property
 * values through the inherited value API, and nested EnumeratedValue classes turn stored integer
 * codes into shared constants. The nested Type maps server property metadata to task-specific
 * Property classes, which it gathers in a Task.Type.PropertyCollection. Each Task also keeps its
 * own work records and predecessor/successor links; these load lazily from the view or the task
 * cache, guarded by m_cachedWorkRecords and m_cachedDependencyLinks, and edits are queued in new
 * and deleted collections until update(). putObject sends the task and its work-record changes in
 * one CmdUpdateTask, then separate add, update and delete commands for each changed dependency
 * link.
 */
package com.cylavan;

import com.cylavan.exceptions.NoSuchPropertyException;
import com.cylavan.util.Assert;
import com.cylavan.util.Date;
import com.cylavan.util.DateTime;
import com.cylavan.util.GUID;
import com.cylavan.util.TimeSpan;
import com.cylavan.viewcomparemerge.MergePreview;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * A <code>Task</code> element represents a task or a subtask.
 */
public class Task extends TreeItem
{     
	 /**
	  * Overrides the generic proxy factory so that web-cache callers receive a WebCacheTask, whose
	  * task-specific methods cast m_liveObject back to Task.
	  */
	 LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context)
   {
        return new WebCacheTask(context, this);
    }
    /**
     * Context-bound wrapper around a Task held in m_liveObject. Getters forward to the task.
     * Mutators call makeWritable before touching the task, or go through the inherited setValue
     * with an internal property name. Collection getters make sure the live task's work records or
     * links are loaded through JobRunner.queryTaskAttributes, then wrap each element in its own
     * web-cache type, so callers never handle raw live objects.
     */
    public static class WebCacheTask extends TreeItem.WebCacheTreeItem
    {
	WebCacheTask(ArtifactCacheManager.Context context, Task liveObject)
	{
	    super(context, liveObject);
	}

	/**
	 * Looks up the server's type named "Task" and hands it to the generic tree-item factory
	 * together with the target folder; the result is cast to WebCacheTask.
	 */
	public static WebCacheTask create(ArtifactCacheManager.Context context, Folder.WebCacheFolder folder)
	{
	    return (WebCacheTask) TreeItem.WebCacheTreeItem.create(context, folder,
	            (TreeItem.Type.WebCacheTreeItemType) context.getServer().findType("Task"));
	}

	/**
	 * Delegates to the generic tree-item factory with an existing task wrapper as the source and
	 * casts the result back to WebCacheTask.
	 */
	public static WebCacheTask create(ArtifactCacheManager.Context context, WebCacheTask task)
	{
	    return (WebCacheTask) TreeItem.WebCacheTreeItem.create(context, task);
	}

	/**
	 * makeWritable runs before anything else so that the link is added to a writable task. When
	 * the live task has no cached dependency links, JobRunner loads them first, so the new link is
	 * appended to the loaded list.
	 */
	public void addPredecessorLink(int predecessor, int lagTime, int type)
	{
	    makeWritable(); 
	    if (! ((Task)m_liveObject).m_cachedDependencyLinks)
	    {
                JobRunner.queryTaskAttributes(m_context.getUserEx(),m_context.getArtifactCacheManager(),(Task)m_liveObject);
	    }
	    ((Task)m_liveObject).addPredecessorLink(predecessor, lagTime, type);
	}

	/**
	 * Loads the live task's work records through JobRunner when they are not cached yet, so the
	 * record created next joins the existing set. It then wraps the new WorkRecord in a web-cache
	 * wrapper bound to this context.
	 */
	public WorkRecord.WebCacheWorkRecord createWorkRecord(User.WebCacheUser user)
	{
	    makeWritable(); 
	    if (!((Task)m_liveObject).m_cachedWorkRecords)
	      JobRunner.queryTaskAttributes(m_context.getUserEx(),m_context.getArtifactCacheManager(),(Task)m_liveObject);
	    WorkRecord work = ((Task)m_liveObject).createWorkRecord((User) user.m_liveObject);
	    return new WorkRecord.WebCacheWorkRecord(m_context, work);
	}

	/**
	 * A null wrapper becomes a null live user, which Task.removeResource turns into the ID -1
	 * before removing it from the resource array.
	 */
	public void removeResource(User.WebCacheUser user)
	{
	    User tempUser = (user == null) ? null : (User) user.m_liveObject;
	    makeWritable(); 
	    ((Task)m_liveObject).removeResource( tempUser);
	}

	/**
	 * Asks each live User for its proxy in this context and collects the proxies in a Vector,
	 * which is then copied into a typed array of the same length and order as the live task's
	 * resources.
	 */
	public User.WebCacheUser[] getResources()
	{
	    User[] users =  ((Task)m_liveObject).getResources();
	    Vector userv = new Vector();
	    for (int i = 0; i < users.length; i++)
	    {
		userv.add( users[i].getProxy(m_context));
	    }

	    return (User.WebCacheUser[]) userv.toArray(new User.WebCacheUser[userv.size()]);
	}

	/**
	 * A null wrapper is passed on as a null user, which Task.addResource stores as the ID -1.
	 */
	public void addResource(User.WebCacheUser user)
	{
	    User tempUser = (user == null) ? null : (User) user.m_liveObject;
	    makeWritable(); 
	    ((Task)m_liveObject).addResource( tempUser );
	}

	/**
	 * Decides whether to fetch before reading. On servers with release-12 features, the fetch
	 * happens only while the live task's link cache is empty; on older servers it happens on every
	 * call. The result then wraps each TaskDependency in order, so an empty list gives an empty
	 * array, not null.
	 */
	public TaskDependency.WebCacheTaskDependency[] getPredecessorLinks()
	{ 
	    boolean fetchNeeded = false;
	    if (m_liveObject.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
	    {
		if (!((Task)m_liveObject).m_cachedDependencyLinks)
		{
		    fetchNeeded = true;
		}
	    } 
	    else
	    {
		fetchNeeded=true;
	    }

	    if (fetchNeeded)
	    {
		JobRunner.queryTaskAttributes(m_context.getUserEx(), m_context.getArtifactCacheManager(),(Task)m_liveObject);
	    } 

	    TaskDependency[] depends = ((Task)m_liveObject).getPredecessorLinks();
	    TaskDependency.WebCacheTaskDependency[] returnDepends = new TaskDependency.WebCacheTaskDependency[depends.length];
	    for (int i = 0; i < depends.length; i++)
	    {
		returnDepends[i] = new TaskDependency.WebCacheTaskDependency(m_context, depends[i]);
	    }

	    return returnDepends;
	}

	/**
	 * Same fetch rule as getPredecessorLinks: fetch only while uncached on release-12 servers, and
	 * on every call on older ones. The successor links are then wrapped one for one.
	 */
	public TaskDependency.WebCacheTaskDependency[] getSuccessorLinks()
	{
	    boolean fetchNeeded = false;
	    if (m_liveObject.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
	    {
		if (!((Task)m_liveObject).m_cachedDependencyLinks)
		{
		    fetchNeeded = true;
		}
	    } else 
	    {
		fetchNeeded=true;
	    }

	    if (fetchNeeded)
	    {
		JobRunner.queryTaskAttributes(m_context.getUserEx(), m_context.getArtifactCacheManager(),(Task)m_liveObject);
	    } 

	    TaskDependency[] depends = ((Task)m_liveObject).getSuccessorLinks();
	    TaskDependency.WebCacheTaskDependency[] returnDepends = new TaskDependency.WebCacheTaskDependency[depends.length];
	    for (int i = 0; i < depends.length; i++)
	    {
		returnDepends[i] = new TaskDependency.WebCacheTaskDependency(m_context, depends[i]);
	    }

	    return returnDepends;
	}

	/**
	 * Same fetch rule, applied to the m_cachedWorkRecords flag. Each live WorkRecord returned by
	 * the task is wrapped in this context, in the order the task returns them.
	 */
	public WorkRecord.WebCacheWorkRecord[] getWorkRecords()
	{
	    boolean fetchNeeded = false;
	    if (m_liveObject.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
	    {
		if (!((Task)m_liveObject).m_cachedWorkRecords)
		{
		    fetchNeeded = true;
		}
	    } 
	    else
	    {
		fetchNeeded=true;
	    }
	    if (fetchNeeded)
	    {
		JobRunner.queryTaskAttributes(m_context.getUserEx(), m_context.getArtifactCacheManager(),(Task)m_liveObject);
	    }

	    WorkRecord[] works = ((Task)m_liveObject).getWorkRecords();
	    WorkRecord.WebCacheWorkRecord[] retVals = new WorkRecord.WebCacheWorkRecord[works.length];
	    for (int i = 0; i < works.length; i++)
	    {
		retVals[i] = new WorkRecord.WebCacheWorkRecord(m_context, works[i]);
	    }
	    return retVals;
	}

	/**
	 * The wrapper's m_work field is the live record; it is handed to Task.removeWorkRecord, which
	 * throws IllegalArgumentException when the task does not hold it.
	 */
	public void removeWorkRecord(WorkRecord.WebCacheWorkRecord work)
	{
	    makeWritable(); 
	    ((Task)m_liveObject).removeWorkRecord(work.m_work);
	}

	/**
	 * Passes the wrapped m_dependency to the live task, which queues it for deletion or throws if
	 * it is in neither link list.
	 */
	public void removeDependency(TaskDependency.WebCacheTaskDependency dep)
	{
	    makeWritable(); 
	    ((Task)m_liveObject).removeDependency( dep.m_dependency);
	}

	public String getName()
	{
	    return ((Task)m_liveObject).getName();
	}

	public void setDescription(String description)
	{
	    makeWritable();
	    ((Task)m_liveObject).setDescription(description);
	}

	public String getDescription()
	{
	    return ((Task)m_liveObject).getDescription();
	}

	/**
	 * A task with no rich description returns null instead of an empty wrapper.
	 */
	public Content.WebCacheContent getRichDescription()
	{
	    Content content = ((Task)m_liveObject).getRichDescription();
	    if (content == null)
		return null;
	    return new Content.WebCacheContent(m_context, content);
	}

	/**
	 * A null wrapper clears the rich description; otherwise its inner Content is stored.
	 * Task.setRichDescription checks for a release-13 server before writing.
	 */
	public void setRichDescription(Content.WebCacheContent content)
	{
	    makeWritable();
	    Content contentTmp = null;
	    if (content != null) contentTmp = content.getContent();
	    ((Task)m_liveObject).setRichDescription(contentTmp);
	}

	/**
	 * Unlike setDescription, the name goes through the inherited setValue keyed by the internal
	 * property name "StTaskName", not through Task.setName.
	 */
	public void setName(String strName)
	{
	    setValue("StTaskName", strName);
	}

	public String getNotes()
	{
	    return ((Task)m_liveObject).getNotes();
	}

	public void setNotes(String strNotes)
	{
	    // Writes through the same name-keyed setValue path, using "StTaskNotes".
	    setValue("StTaskNotes", strNotes);
	}
	public Priority getPriority()
	{
	  return ((Task)m_liveObject).getPriority();
	}

	/**
	 * Returns null when no user is responsible. Otherwise it returns the user's proxy for this
	 * context, cast to the user wrapper type.
	 */
	public User.WebCacheUser getResponsibility()
	{
	    	User user = ((Task)m_liveObject).getResponsibility();
		if ( user != null )
		     return (User.WebCacheUser)user.getProxy(m_context);
		else
		     return null;
		
	}

	public void setResponsibility(User.WebCacheUser user)
	{
	    // Passes the user wrapper itself to the name-keyed setValue for "StTaskResponsibility".
	    setValue("StTaskResponsibility", user);
	}


	public void setPriority(Priority priority)
	{
	    setValue("StTaskPriority", priority);
	}

	public Status getStatus()
	{
	  return 	((Task)m_liveObject).getStatus();
	}

	public void setStatus(Status status)
	{
	    setValue("StTaskStatus", status);
	}

	// get Trace and make a Story, return  it.
	public Story.WebCacheStory getParentStory()
	{
	    ViewMember member = (ViewMember) m_liveObject;
	    ViewMember [] traceEndPoints = 
		m_context.getArtifactCache().getTraceEndPoints(m_context.getUserEx(),member,m_context.getServerEx().getTypes().STORY);
	    Story story = null;
	    if(traceEndPoints.length == 1)
	    {
		story = (Story)traceEndPoints[0]; 
	    }

	    return (story == null) ? null : new Story.WebCacheStory(m_context, story);
	}

	public LifeCycleType getLifeCycleType()
	{
	    return ((Task)m_liveObject).getLifeCycleType();
	}

	public void setLifeCycleType(LifeCycleType lifeCycle)
	{
	    // Task.setLifeCycleType requires a release-12 server and reads the ID of the value passed
	    // in.
	    makeWritable();
	    ((Task)m_liveObject).setLifeCycleType(lifeCycle);
	}

	public boolean isBlocked()
	{
	    return ((Task)m_liveObject).isBlocked();
	}

	public void  setBlocked( boolean blocked)
	{
	    makeWritable();
	    ((Task)m_liveObject).setBlocked( blocked);
	}

	/**
	 * Order is a double, so a task can be placed between two others by using a value between their
	 * orders, for example 1.5 between 1.0 and 2.0.
	 */
	public void setOrder(double order)
	{
	    makeWritable();
	    ((Task)m_liveObject).setOrder( order);
	}

	public double getOrder()
	{
	    return ((Task)m_liveObject).getOrder();
	}

	public int getNumber()
	{
	    return ((Task)m_liveObject).getNumber();
	}

	public int getUniqueID()
	{
	    return ((Task)m_liveObject).getUniqueID();
	}

	public Constraint  getConstraint()
	{
	  return ((Task)m_liveObject).getConstraint();
	}

	public TimeSpan getEstimatedTotalWork()
	{
	    return ((Task)m_liveObject).getEstimatedTotalWork();
	}

	/**
	 * The span is stored in the task's StTaskEstimatedHours property.
	 */
	public void setEstimatedTotalWork(TimeSpan Duration)
	{
	    makeWritable();
	    ((Task)m_liveObject).setEstimatedTotalWork( Duration);
	}
    }

    /** 
     * Represents the Process Usage code assigned to a task in the view.
     * Return value for <code>getUsage()</code>.
     */
    public static final class ProcessUsage extends EnumeratedValue
    {
        private static final long serialVersionUID = 2797292932287155231L;
        
        /**
         * Numeric code stored on the server; equals and hashCode use only this field, never the
         * name.
         */
        private final int      m_id;
        /**
         * Display name taken from the resource bundle when the constant is built; a per-server
         * copy made by fromValue reuses the matching constant's name.
         */
        private       String   m_name;

        private ProcessUsage(int id, String name)
        {
            m_id   = id;
            m_name = name;
        }
        public int    getID() 
        {
            return m_id; 
        }
        public int    getCode() 
        {
            return getID(); 
        }
        public String getName() 
        {
            return m_name; 
        }

        /**
         * Returns the display name of this enumerated value, which is the same
         * as the one returned by <code>getName()</code>.
         *
         * @exclude KEEP OUT
         */
        public String getDisplayName()
        {
        	return m_name;
        }

        /** A task not associated with a process. */
        public static final ProcessUsage OTHER = new ProcessUsage(
        0, Res.getString("TASK_USAGE_OTHER"));

        /** Task associated with a request to check in a source file. */
        public static final ProcessUsage CHECKIN = new ProcessUsage(
        1, Res.getString("TASK_USAGE_CHECKIN"));

        /** Task to promote an existing change request to a new lifecycle state. */
        public static final ProcessUsage PROMOTE = new ProcessUsage(
        2, Res.getString("TASK_USAGE_PROMOTE"));

        /** Task associated with a request to rebase the server. */
        public static final ProcessUsage REBASE = new ProcessUsage(
        3, Res.getString("TASK_USAGE_REBASE"));

        /** Identifies newly replicated tasks. */
        public static final ProcessUsage REPLICATE = new ProcessUsage(
        4, Res.getString("TASK_USAGE_REPLICATE"));

        /**
         * Lookup table for fromValue and fromID; its order sets the search order, and each ID
         * appears once.
         */
        public static final ProcessUsage[] ALL = 
        {
            OTHER, CHECKIN, PROMOTE, REBASE, REPLICATE
        };

        /**
         * Returns null when the value is null or its parent property is not a
         * ProcessUsageProperty. A code that matches a constant from the same server returns that
         * shared constant, after value.copyInto is applied to it. A matching code from another
         * server returns a new instance with the constant's name. A code matching no constant, for
         * example 7, returns null.
         */
        public static ProcessUsage fromValue(EnumeratedValue value)
        {
            ProcessUsage result = null;
            if (value == null 
                || ! (value.getParentProperty() instanceof Type.ProcessUsageProperty)) return null;
            for (int i = 0; i < ALL.length; i++)
            { 
                if (ALL[i].getID() == value.getCode() 
                    && EnumeratedValue.sameServer(ALL[i], value))
                {
                    value.copyInto(ALL[i]);
                    return ALL[i];
                }
            }
            if (value != null 
                && value.getParentProperty() instanceof Type.ProcessUsageProperty)
            {
                for (int i = 0; i < ALL.length; i++)
                { 
                    if (ALL[i].getID() == value.getCode())
                    {
                        result = new ProcessUsage(value.getCode(), ALL[i].m_name);
                        value.copyInto(result);
                        return result;
                    }
                }
            }
            return result;
        }

        /**
         * Linear search over ALL; any ID outside 0 to 4 returns null.
         */
        public static ProcessUsage fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id) return ALL[i];
            }
            return null;
        }

        /**
         * Equality is by numeric ID alone, so a per-server copy from fromValue equals the shared
         * constant with the same ID.
         */
        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj instanceof ProcessUsage)
            {
                return m_id == ((ProcessUsage) obj).m_id;
            }
            return false;
        }

        /**
         * Uses the ID as the hash, which matches equals.
         */
        public int hashCode()
        {
            return m_id;
        }
        
		/**
		 * Maps codes 0 to 4 straight to the shared constants without the server check that
		 * fromValue makes. Any other code goes to Assert.internalError, and null is returned if
		 * that call returns.
		 */
		static ProcessUsage get(EnumeratedValue ev)
		{
			switch (ev.getCode())
			{
				case 0: return OTHER;
				case 1: return CHECKIN;
				case 2: return PROMOTE;
				case 3: return REBASE;
				case 4: return REPLICATE;
				default: Assert.internalError("Usage::get"); return null;
			}
		}
    }

    /** 
     * Represents the status assigned to a task in the view.
     * Return value for <code>getStatus()</code>.
     */
    public static final class Status extends EnumeratedValue
    {
        private static final long serialVersionUID = 6989664019925489012L;
        
        /**
         * Numeric status code; the only field that equals and hashCode compare.
         */
        private final int m_id;

        private Status(int id) 
        {
            m_id = id;
        }

        public int getID() 
        {
            return m_id;
        }
        /**
         * On servers without release-12 features, and only when a parent property is attached,
         * FINISHED (ID 3) counts as closed. In every other case the superclass decides, so on
         * newer servers FINISHED is closed only if the superclass says so.
         */
        public boolean isClosedState()
        {
            // Finished is the closed state on pre-12.0 servers
            if ((getParentProperty() != null) &&
                (! getParentProperty().getServer().getSupportedFeatures().
                    supportsReleaseTwelveZeroFeatures()))
            {
                if (m_id == Status.FINISHED.m_id)
                {
                    return true;
                } 
            }
           return super.isClosedState();
        }
        public int getCode() 
        {
            return getID(); 
        }

        public static final Status PENDING         = new Status(0);
        public static final Status READY_TO_START  = new Status(1);
        public static final Status IN_PROGRESS     = new Status(2);
        public static final Status FINISHED        = new Status(3);
        public static final Status CLOSED          = new Status(4);
        public static final Status HOLD            = new Status(5);
        
        /**
         * Search table used by fromValue and fromID; it holds the six predefined codes 0 to 5.
         */
        public static final Status[] ALL           = { PENDING, READY_TO_START, IN_PROGRESS, FINISHED, CLOSED, HOLD };

        /**
         * After the null and parent-property checks, this returns the shared constant when the
         * code and server match. Otherwise it builds a new Status for the raw code, so an extra
         * project status such as code 9 still yields an object. Once the property check passes,
         * the result is never null.
         */
        public static Status fromValue(EnumeratedValue value)
        {
            Status result = null;
            if (value == null 
                || ! (value.getParentProperty() instanceof Type.StatusProperty)) return null;
            for (int i = 0; i < ALL.length; i++)
            { 
                if (ALL[i].getID() == value.getCode() 
                    && EnumeratedValue.sameServer(ALL[i], value))
                {
                    value.copyInto(ALL[i]);
                    return ALL[i];
                }
            }
            if (value != null 
                && value.getParentProperty() instanceof Type.StatusProperty)
            {
                result = new Status(value.getCode());
                value.copyInto(result);
                return result;
            }
            return result;
        }

        /**
         * Returns only predefined constants; unknown IDs such as 9 give null, unlike fromValue.
         */
        public static Status fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id) return ALL[i];
            }
            return null;
        }

        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj instanceof Status)
            {
                return m_id == ((Status) obj).m_id;
            }
            return false;
        }

        public int hashCode()
        {
            return m_id;
        }
    }

    /** 
     * Represents the origin assigned to a task in a view.
     * Return value for <code>getOrigin()</code>.
     */
    public static final class Origin extends EnumeratedValue
    {
        private static final long serialVersionUID = -2044336123226323961L;
        
        /**
         * Origin code; the only field that equals and hashCode compare.
         */
        private final int m_id;

        private Origin(int id) 
        {
            m_id = id;
        }

        public int getID() 
        {
            return m_id;
        }
        public int getCode() 
        {
            return getID(); 
        }

        /** Task was not replicated from Microsoft Project and originated in CylaVan. */
        public static final Origin CYLAVAN   = new Origin(0);

        /** Task was replicated from Microsoft Project. */
        public static final Origin MSPROJECT  = new Origin(1);

        /**
         * Two entries, IDs 0 and 1; isReplicated compares against MSPROJECT by reference, which
         * relies on fromValue returning these shared objects.
         */
        public static final Origin[] ALL      = { CYLAVAN, MSPROJECT };

        /**
         * Same three-way result as Status.fromValue: null for a null value or a foreign parent
         * property, the shared constant for a same-server match, and a new Origin for any other
         * code.
         */
        public static Origin fromValue(EnumeratedValue value)
        {
            Origin result = null;
            if (value == null 
                || ! (value.getParentProperty() instanceof Type.OriginProperty)) return null;
            for (int i = 0; i < ALL.length; i++)
            { 
                if (ALL[i].getID() == value.getCode() 
                    && EnumeratedValue.sameServer(ALL[i], value))
                {
                    value.copyInto(ALL[i]);
                    return ALL[i];
                }
            }
            if (value != null 
                && value.getParentProperty() instanceof Type.OriginProperty)
            {
                result = new Origin(value.getCode());
                value.copyInto(result);
                return result;
            }
            return result;
        }
        
        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj instanceof Origin)
            {
                return m_id == ((Origin) obj).m_id;
            }
            return false;
        }

        public static Origin fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id) return ALL[i];
            }
            return null;
        }

        public int hashCode()
        {
            return m_id;
        }
    }

    /** 
     * Represents the Microsoft Projects constraint types.
     * This property is stored in CylaVan just as it is in Microsoft Project.
     * Return value for <code>getConstraint()</code>.
     */
    public static final class Constraint extends EnumeratedValue
    {
        private static final long serialVersionUID = -3875898385524469171L;
        
        /**
         * Constraint codes start at 1; no constant uses 0, so fromID(0) returns null.
         */
        private final int m_id;

        private Constraint(int id)
        {
            m_id = id;
        }

        public int getID()
        {
            return m_id;
        }
        public int getCode() 
        {
            return getID(); 
        }

        /** Schedule as late as possible. */
        public static final Constraint AS_LATE_AS_POSSIBLE    = new Constraint(1);

        /** Schedule as soon as possible. */
        public static final Constraint AS_SOON_AS_POSSIBLE    = new Constraint(2);

        /** Finish no earlier than Constraint date. */
        public static final Constraint FINISH_NO_EARLIER_THAN = new Constraint(3);

        /** Finish no later than Constraint date. */
        public static final Constraint FINISH_NO_LATER_THAN   = new Constraint(4);

        /** Must finish on Constraint date. */
        public static final Constraint MUST_FINISH_ON         = new Constraint(5);

        /** Must start on Constraint date. */
        public static final Constraint MUST_START_ON          = new Constraint(6);

        /** Start no earlier than Constraint date. */
        public static final Constraint START_NO_EARLIER_THAN  = new Constraint(7);

        /** Start no later than Constraint date. */
        public static final Constraint START_NO_LATER_THAN    = new Constraint(8);

        /**
         * The eight constraint kinds, in ID order 1 to 8.
         */
        public static final Constraint[] ALL =
        {
            AS_LATE_AS_POSSIBLE, AS_SOON_AS_POSSIBLE, FINISH_NO_EARLIER_THAN,
            FINISH_NO_LATER_THAN, MUST_FINISH_ON, MUST_START_ON,
            START_NO_EARLIER_THAN, START_NO_LATER_THAN
        };

        public static Constraint fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id) return ALL[i];
            }
            return null;
        }

        /**
         * Null when the value is null or not from a ConstraintProperty. Otherwise it returns the
         * shared constant for a same-server match, or a new Constraint for any other code.
         */
        public static Constraint fromValue(EnumeratedValue value)
        {
            Constraint result = null;
            if (value == null 
                || ! (value.getParentProperty() instanceof Type.ConstraintProperty)) return null;
            for (int i = 0; i < ALL.length; i++)
            { 
                if (ALL[i].getID() == value.getCode() 
                    && EnumeratedValue.sameServer(ALL[i], value))
                {
                    value.copyInto(ALL[i]);
                    return ALL[i];
                }
            }
            if (value != null 
                && value.getParentProperty() instanceof Type.ConstraintProperty)
            {
                result = new Constraint(value.getCode());
                value.copyInto(result);
                return result;
            }
            return result;
        }
        
        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj instanceof Constraint)
            {
                return m_id == ((Constraint) obj).m_id;
            }
            return false;
        }
        public int hashCode()
        {
            return m_id;
        }
    }

    /** 
     * Represents the Microsoft Projects task type.
     * Return value for <code>getMSProjectTaskType()</code>.
     */
    public static final class TaskType extends EnumeratedValue
    {
        private static final long serialVersionUID = 1275980873731135731L;
        
        /**
         * Task-type code 0 to 2 for the predefined constants.
         */
        private final int m_id;

        private TaskType(int id)
        {
            m_id = id;
        }

        public int getID()
        {
            return m_id;
        }
        public int getCode() 
        {
            return getID(); 
        }

        public static final TaskType FIXED_DURATION = new TaskType(0);
        public static final TaskType FIXED_UNITS    = new TaskType(1);
        public static final TaskType FIXED_WORK     = new TaskType(2);

        public static final TaskType[] ALL =
        {
            FIXED_DURATION, FIXED_UNITS, FIXED_WORK
        };

        /**
         * Null for a null value or a foreign parent property. Otherwise it returns the shared
         * constant, or a new TaskType carrying the raw code.
         */
        public static TaskType fromValue(EnumeratedValue value)
        {
            TaskType result = null;
            if (value == null 
                || ! (value.getParentProperty() instanceof Type.TaskTypeProperty)) return null;
            for (int i = 0; i < ALL.length; i++)
            { 
                if (ALL[i].getID() == value.getCode() 
                    && EnumeratedValue.sameServer(ALL[i], value))
                {
                    value.copyInto(ALL[i]);
                    return ALL[i];
                }
            }
            if (value != null 
                && value.getParentProperty() instanceof Type.TaskTypeProperty)
            {
                result = new TaskType(value.getCode());
                value.copyInto(result);
                return result;
            }
            return result;
        }

        public static TaskType fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id) return ALL[i];
            }
            return null;
        }

        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj instanceof TaskType)
            {
                return m_id == ((TaskType) obj).m_id;
            }
            return false;
        }

        public int hashCode()
        {
            return m_id;
        }
    }

    /** 
     * Represents the priority of a task.
     * Return value for <code>getPriority()</code>.
     */
    public static final class Priority extends EnumeratedValue
    {
        private static final long serialVersionUID = 8837764310095687250L;
        
        /**
         * Priority code. IDs 1 to 9 run from HIGHEST to LOWEST, and 0 marks DO_NOT_LEVEL rather
         * than a rank.
         */
        private final int m_id;

        private Priority(int id)
        {
            m_id = id;
        }

        public int getID()
        {
            return m_id;
        }
        public int getCode() 
        {
            return getID(); 
        }

        /** Do not level task with resource conflict. */
        public static final Priority DO_NOT_LEVEL = new Priority(0);

        /** Highest possible leveling priority for task. */
        public static final Priority HIGHEST      = new Priority(1);

        /** Very high priority. */
        public static final Priority VERY_HIGH    = new Priority(2);

        /** Higher priority. */
        public static final Priority HIGHER       = new Priority(3);

        /** High priority. */
        public static final Priority HIGH         = new Priority(4);

        /** Medium priority. */
        public static final Priority MEDIUM       = new Priority(5);

        /** Low priority. */
        public static final Priority LOW          = new Priority(6);

        /** Lower priority. */
        public static final Priority LOWER        = new Priority(7);

        /** Very low priority. */
        public static final Priority VERY_LOW     = new Priority(8);

        /** Lowest possible leveling priority for task. */
        public static final Priority LOWEST       = new Priority(9);

        /**
         * Ten constants in ID order 0 to 9.
         */
        public static final Priority[] ALL =
        {
            DO_NOT_LEVEL, HIGHEST, VERY_HIGH, HIGHER, HIGH, MEDIUM, LOW, LOWER, VERY_LOW, LOWEST
        };

        public static Priority fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id) return ALL[i];
            }
            return null;
        }

        /**
         * Null for a null value or a foreign parent property. Otherwise it returns the shared
         * constant for a same-server match, or a new Priority for any other code.
         */
        public static Priority fromValue(EnumeratedValue value)
        {
            Priority result = null;
            if (value == null 
                || ! (value.getParentProperty() instanceof Type.PriorityProperty)) return null;
            for (int i = 0; i < ALL.length; i++)
            { 
                if (ALL[i].getID() == value.getCode() 
                    && EnumeratedValue.sameServer(ALL[i], value))
                {
                    value.copyInto(ALL[i]);
                    return ALL[i];
                }
            }
            if (value != null 
                && value.getParentProperty() instanceof Type.PriorityProperty)
            {
                result = new Priority(value.getCode());
                value.copyInto(result);
                return result;
            }
            return result;
        }

        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj instanceof Priority)
            {
                return m_id == ((Priority) obj).m_id;
            }
            return false;
        }

        public int hashCode()
        {
            return m_id;
        }
    }

    /** 
     * Represents the type of lifecycle associated with a task.
     * Return value for <code>getLifeCycleType()</code>.
     */
    public static final class LifeCycleType extends EnumeratedValue
    {
        private static final long serialVersionUID = -2044336123226323961L;
        
        /**
         * Lifecycle code 0 to 3 for the predefined constants.
         */
        private final int m_id;

        private LifeCycleType(int id)
        {
            m_id = id;
        }

        public int getID()
        {
            return m_id;
        }
        public int getCode() 
        {
            return getID(); 
        }

        /** Indicates an unregulated lifecycle. */
        public static final LifeCycleType UNKNOWN = new LifeCycleType(0);

        /** Indicates a development lifecycle. */
        public static final LifeCycleType DEVELOPMENT = new LifeCycleType(1);

        /** Indicates a QA lifecycle. */
        public static final LifeCycleType QA = new LifeCycleType(2);

        /** Indicates a Document lifecycle. */
        public static final LifeCycleType DOCUMENTATION = new LifeCycleType(3);

        /**
         * Four constants in ID order 0 to 3.
         */
        public static final LifeCycleType[] ALL =
        {
            UNKNOWN, DEVELOPMENT, QA, DOCUMENTATION
        };

        /**
         * Null for a null value or a foreign parent property. Otherwise it returns the shared
         * constant, or a new LifeCycleType for any other code.
         */
        public static LifeCycleType fromValue(EnumeratedValue value)
        {
            LifeCycleType result = null;
            if (value == null 
                || ! (value.getParentProperty() instanceof Type.LifeCycleTypeProperty)) return null;
            for (int i = 0; i < ALL.length; i++)
            { 
                if (ALL[i].getID() == value.getCode() 
                    && EnumeratedValue.sameServer(ALL[i], value))
                {
                    value.copyInto(ALL[i]);
                    return ALL[i];
                }
            }
            if (value != null 
                && value.getParentProperty() instanceof Type.LifeCycleTypeProperty)
            {
                result = new LifeCycleType(value.getCode());
                value.copyInto(result);
                return result;
            }
            return result;
        }

        public boolean equals(Object obj)
        {
            if (this == obj) return true;
            if (obj instanceof LifeCycleType)
            {
                return m_id == ((LifeCycleType) obj).m_id;
            }
            return false;
        }

        public static LifeCycleType fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if (ALL[i].getID() == id) return ALL[i];
            }
            return null;
        }

        public int hashCode()
        {
            return m_id;
        }
    }

    /**
     * Task's type description. getProperty turns each server metadata entry into a task-specific
     * Property subclass. newPropertyCollection wraps them in the Task collection, whose fields are
     * found by the same internal names. After refresh or populate, it gathers the folder's tasks
     * and preloads their dependency links and work records in bulk.
     */
    public static class Type extends TreeItem.Type 
    {
	/**
	 * Internal type name used when constructing Task objects.
	 */
	public static final String NAME = "Task";
 	
	/**
	 * Returns the Property that represents the "responsibility" property.
	 */

	public Property getAssignableProperty() 
	{
		return super.getProperties().find("StTaskResponsibility");
	}

	/**
	 * Returns the Property that represents the status.
	 */

	public EnumeratedProperty getStatusProperty() 
	{
		// pre-12.0 servers use the StTaskStatus property
		if ( getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures() )
		{
			// On release-12 servers the status property is resolved by the superclass; the cast
			// below applies only on older servers.
			return super.getStatusProperty();
		}
		return (EnumeratedProperty) super.getProperties().find("StTaskStatus");
	}

	/**
	 * Returns the Property that represents priority for resource leveling.
	 */

	public Property getPriorityProperty() 
	{
		return super.getProperties().find("StTaskPriority");
	}

	/**
	 * Returns the Property that represents sub type. In practice, this is the
	 * "TaskType" property.
	 */

	public Property getSubTypeProperty() 
	{
		// Subtype resolves to the "StTaskType" property.
		return super.getProperties().find("StTaskType");
	}

	/** * Returns the TextProperty that contains the Task's description. */

	public TextProperty getDescriptionProperty() 
	{
		// The description property for this type resolves to the "StTaskNotes" property, not
		// "StTaskDescription".
		return (TextProperty) super.getProperties().find("StTaskNotes");
	}

	public TextProperty getSummaryProperty() 
	{
		// The summary property resolves to the task name, "StTaskName".
		return (TextProperty) super.getProperties().find("StTaskName");
	}

	protected Type(Server server, MetaData metaData) 
        {
	    super(server, metaData);
	}

	/**
	 * Chooses the Property subclass from the metadata's internal name; any name not listed falls
	 * through to the superclass. Each name here must match the one used by the find-and-cast in
	 * PropertyCollection. If a branch builds a different class, that cast throws
	 * ClassCastException. "StTaskLifecyleType" must stay spelled exactly as setLifeCycleType and
	 * PropertyCollection look it up.
	 */
	protected Property getProperty(Property.MetaData metaData) 
        {
		Property property = null;

		String iName = metaData.getInternalName();
		if (iName.equals("CreatedTime"))
			property = new LiveObject.Type.CreatedTimeProperty(this, metaData);
		else if (iName.equals("CreatedUserID"))
			property = new LiveObject.Type.CreatedByProperty(this, metaData);
		else if (iName.equals("DeletedTime"))
			property = new LiveObject.Type.DeletedTimeProperty(this, metaData);
		else if (iName.equals("DeletedUserID"))
			property = new LiveObject.Type.DeletedByProperty(this, metaData);

		else if (iName.equals("EndModifiedTime"))
			property = new TrackedObject.Type.EndModifiedTimeProperty(this, metaData);

		else if (iName.equals("RevisionNumber"))
			property = new VersionedObject.Type.RevisionNumberProperty(this, metaData);
		else if (iName.equals("RevisionFlags"))
			property = new VersionedObject.Type.RevisionFlagsProperty(this, metaData);
		else if (iName.equals("ShortComment"))
			property = new VersionedObject.Type.ShortCommentProperty(this, metaData);
		else if (iName.equals("CommentID"))
			property = new VersionedObject.Type.CommentIDProperty(this, metaData);

		else if (iName.equals("AttachmentCount"))
			property = new ViewMember.Type.AttachmentCountProperty(this, metaData);
		else if (iName.equals("AttachmentIDs"))
			property = new ViewMember.Type.AttachmentIDsProperty(this, metaData);
		else if (iName.equals("AttachmentNames"))
			property = new ViewMember.Type.AttachmentNamesProperty(this, metaData);
		else if (iName.equals("DotNotation"))
			property = new ViewMember.Type.DotNotationProperty(this, metaData);
		else if (iName.equals("Comment"))
			property = new ViewMember.Type.CommentProperty(this, metaData);
		else if (iName.equals("ConfigurationTime"))
		{
			property = new ViewMember.Type.ConfigurationTimeProperty(this,
					metaData);
		}

		else if (iName.equals("ReadOnly"))
			property = new ViewMember.Type.IsReadOnlyProperty(this, metaData);
		else if (iName.equals("ExclusiveLocker")) {
			property = new ViewMember.Type.ExclusiveLockerProperty(this,
					metaData);
		} else if (iName.equals("NonExclusiveLockers")) {
			property = new ViewMember.Type.NonExclusiveLockersProperty(this,
					metaData);
		}

		else if (iName.equals("ShareState"))
			property = new ViewMember.Type.ShareStateProperty(this, metaData);

		else if (iName.equals("ItemDeletedTime"))
			property = new ViewMember.Type.ItemDeletedTimeProperty(this,
					metaData);
		else if (iName.equals("ItemDeletedUserID"))
			property = new ViewMember.Type.ItemDeletedByProperty(this, metaData);
		else if (iName.equals("FlagUserList"))
			property = new ViewMember.Type.FlaggedByUsersProperty(this,
					metaData);
		else if (iName.equals("ReadStatusUserList"))
			property = new ViewMember.Type.UnreadByUsersProperty(this, metaData);

		else if (iName.equals("StTaskEstimatedFinish"))
			property = new EstimatedFinishProperty(this, metaData);
		else if (iName.equals("StTaskPercentComplete"))
			property = new PercentCompleteProperty(this, metaData);
		else if (iName.equals("StTaskEstimatedHours"))
			property = new EstimatedHoursProperty(this, metaData);
		else if (iName.equals("StTaskStatus"))
			property = new StatusProperty(this, metaData);
		else if (iName.equals("StTaskResourceIDs"))
			property = new ResourcesProperty(this, metaData);
		else if (iName.equals("StTaskName"))
			property = new NameProperty(this, metaData);
		else if (iName.equals("StTaskOrigin"))
			property = new OriginProperty(this, metaData);
		else if (iName.equals("StTaskActualHours"))
			property = new ActualHoursProperty(this, metaData);
		else if (iName.equals("StTaskEstimatedStart"))
			property = new EstimatedStartProperty(this, metaData);
		else if (iName.equals("StTaskNotes"))
			property = new NotesProperty(this, metaData);
		else if (iName.equals("StTaskConstraintDate"))
			property = new ConstraintDateProperty(this, metaData);
		else if (iName.equals("StTaskNumber"))
			property = new NumberProperty(this, metaData);
		else if (iName.equals("StTaskAttentionNotes"))
			property = new AttentionNotesProperty(this, metaData);
		else if (iName.equals("StTaskWBSCode"))
			property = new WBSCodeProperty(this, metaData);
		else if (iName.equals("StTaskMilestone"))
			property = new MilestoneProperty(this, metaData);
		else if (iName.equals("StTaskMSProjectFileName"))
			property = new MSProjectFileNameProperty(this, metaData);
		else if (iName.equals("StTaskResponsibility"))
			property = new ResponsibilityProperty(this, metaData);
		else if (iName.equals("StTaskConstraintType"))
			property = new ConstraintProperty(this, metaData);
		else if (iName.equals("StTaskEstimatedHoursVariance"))
			property = new EstimatedHoursVarianceProperty(this, metaData);
		else if (iName.equals("StTaskProcessUsage"))
			property = new ProcessUsageProperty(this, metaData);
		else if (iName.equals("StTaskType"))
			property = new TaskTypeProperty(this, metaData);
		else if (iName.equals("StTaskEstimatedStartVariance"))
			property = new EstimatedStartVarianceProperty(this, metaData);
		else if (iName.equals("StTaskActualStart"))
			property = new ActualStartProperty(this, metaData);
		else if (iName.equals("StTaskGUID"))
			property = new GUIDProperty(this, metaData);
		else if (iName.equals("StTaskNeedsAttention"))
			property = new NeedsAttentionProperty(this, metaData);
		else if (iName.equals("StTaskActualFinish"))
			property = new ActualFinishProperty(this, metaData);
		else if (iName.equals("StWorkDependencyLastUpdate"))
			property = new WorkDependencyLastUpdateProperty(this, metaData);
		else if (iName.equals("WorkRecCount"))
			property = new WorkRecordCountProperty(this, metaData);
		else if (iName.equals("StTaskResourceCount"))
			property = new ResourceCountProperty(this, metaData);
		else if (iName.equals("StTaskPriority"))
			property = new PriorityProperty(this, metaData);
		else if (iName.equals("StTaskParentID"))
			property = new ParentTaskIDProperty(this, metaData);
		else if (iName.equals("StTaskMSProjectLastUpdate"))
			property = new MSProjectLastUpdateProperty(this, metaData);
		else if (iName.equals("StTaskEstimatedFinishVariance"))
			property = new EstimatedFinishVarianceProperty(this, metaData);
		else if (iName.equals("StTaskUniqueID"))
			property = new UniqueIDProperty(this, metaData);
		else if (iName.equals("StTaskResourceNames"))
			property = new ResourceNamesProperty(this, metaData);
		else if (iName.equals("StTaskDuration"))
			property = new DurationProperty(this, metaData);

		else if (iName.equals("ID"))
			property = new TypedResource.Type.IDProperty(this, metaData);
		else if (iName.equals("ModifiedTime"))
			property = new TrackedObject.Type.ModifiedTimeProperty(this,
					metaData);
		else if (iName.equals("ModifiedUserID"))
			property = new TrackedObject.Type.ModifiedByProperty(this, metaData);
		else if (iName.equals("StTaskBlocked"))
			property = new BlockedProperty(this, metaData);
		else if (iName.equals("StTaskDescription"))
			property = new DescriptionProperty(this, metaData);
		else if (iName.equals("StTaskOrder"))
			property = new OrderProperty(this, metaData);
		else if (iName.equals("StTaskLifecyleType"))
			property = new LifeCycleTypeProperty(this, metaData);
		else if (iName.equals("RichDescription"))
			property = new RichDescriptionProperty(this, metaData);
		else
			property = super.getProperty(metaData);

		// Exactly one branch assigns the property, so the result is the task-specific class or
		// whatever the superclass returns.
		return property;
	}

	/**
	 * Returning the Task-specific collection is what lets Task.getProperties cast
	 * getType().getProperties() safely.
	 */
	protected com.cylavan.PropertyCollection newPropertyCollection(Property[] properties) 
	{
		return new PropertyCollection(this, properties);
	}
	/**
	 * The superclass refresh runs first, then the refreshed tasks are gathered and their links and
	 * work records preloaded in two bulk calls. On servers without release-12 features, gather
	 * returns an empty array, and both populate methods return before checking the server version.
	 */
	void refresh(Folder fold, String[] ids, int task_it,boolean bRetrieve)
	{
		super.refresh(fold,ids,task_it,bRetrieve);
		Task [] tasks = gather( fold,ids,task_it);
		Task.populateTaskDependencies(tasks);
		Task.populateWorkRecords( tasks);
	}
	/**
	 * Mirrors refresh: the superclass populate runs first, then the tasks under nParentID get
	 * bulk-loaded links and work records.
	 */
	void populate(Folder fold, String[] ids, int nParentID)
	{
	    	super.populate(fold,ids, nParentID);
		Task [] tasks = gather( fold,ids,nParentID);
		Task.populateTaskDependencies(tasks);
		Task.populateWorkRecords( tasks);

	}
	/**
	 * Collects every reference held by the folder's "Task" item collections for nParentID into one
	 * array. Each reference must be a Task, or the typed toArray throws ArrayStoreException.
	 */
	private Task [] gather(Folder fold, String[] ids,int nParentID)
	{
	    // Older servers get an empty array, which makes the populate helpers return at once.
	    if (!fold.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
	    {
		return new Task[0];
	    } 
	    Vector vRef = fold.getItemCollections("Task", nParentID);
		Vector vRetVal = new Vector();

		Object[] o = vRef.toArray();

		for (int it = 0; it != o.length; it++) 
                {
			Item_CacheRefCollection irf = (Item_CacheRefCollection) o[it];
			Object[] o1 = irf.getRefs();

			for (int it1 = 0; it1 < o1.length; it1++) 
                    {   
			    vRetVal.addElement(o1[it1]);
			}
		}
		return (Task[])(vRetVal.toArray(new Task[vRetVal.size()]));
	}

       /**
        * Field-per-property view of the Task type's properties. Each final field is bound once, by
        * internal name, to an existing server property or to a client-calculated one added at the
        * end of the constructor.
        */
       public static class PropertyCollection extends Item.Type.PropertyCollection 
	{
		public final ViewMember.Type.UnreadByUsersProperty UNREAD_BY_USERS;

		public final EstimatedFinishProperty ESTIMATED_FINISH;

		public final PercentCompleteProperty PERCENT_COMPLETE;

		public final EstimatedHoursProperty ESTIMATED_HOURS;

		public final StatusProperty STATUS;

		public final ResourcesProperty RESOURCES;

		public final NameProperty NAME;

		public final IsMyTaskProperty IS_MY_TASK;

		public final OriginProperty ORIGIN;

		public final LifeCycleTypeProperty LIFECYCLETYPE;

		public final ProcessUsageProperty PROCESS_USAGE;

		public final ActualHoursProperty ACTUAL_HOURS;

		public final EstimatedStartProperty ESTIMATED_START;

		public final ConstraintDateProperty CONSTRAINT_DATE;

		public final NumberProperty NUMBER;

		public final AttentionNotesProperty ATTENTION_NOTES;

		public final WBSCodeProperty WBS_CODE;

		public final MilestoneProperty MILESTONE;

		public final BlockedProperty BLOCKED;

		public final DescriptionProperty DESCRIPTION;

		public final RichDescriptionProperty RICH_DESCRIPTION;

		public final OrderProperty ORDER;

		public final MSProjectFileNameProperty MSPROJECT_FILENAME;

		public final ResponsibilityProperty RESPONSIBILITY;

		public final ConstraintProperty CONSTRAINT;

		public final NotesProperty NOTES;

		public final EstimatedHoursVarianceProperty ESTIMATED_HOURS_VARIANCE;

		public final TaskTypeProperty TASK_TYPE;

		public final EstimatedStartVarianceProperty ESTIMATED_START_VARIANCE;

		public final ActualStartProperty ACTUAL_START;

		public final GUIDProperty GUID;

		public final NeedsAttentionProperty NEEDS_ATTENTION;

		public final ActualFinishProperty ACTUAL_FINISH;

		public final WorkDependencyLastUpdateProperty WORK_DEPENDENCY_LAST_UPDATE;

		public final WorkRecordCountProperty WORK_RECORD_COUNT;

		public final ResourceCountProperty RESOURCE_COUNT;

		public final IsReplicatedProperty IS_REPLICATED;

		public final PriorityProperty PRIORITY;

		public final ParentTaskIDProperty PARENT_TASK_ID;

		public final MSProjectLastUpdateProperty MSPROJECT_LAST_UPDATE;

		public final EstimatedFinishVarianceProperty ESTIMATED_FINISH_VARIANCE;

		public final UniqueIDProperty UNIQUE_ID;

		public final ResourceNamesProperty RESOURCE_NAMES;

		public final DurationProperty DURATION;
		
		public final ChildrenCountProperty CHILDREN_COUNT;
		
		/**
		 * Field initializers run after super(type, properties) returns and before the rest of the
		 * constructor body, so find can already search the collection here.
		 */
		public final LiveObject.Type.CreatedTimeProperty CREATED_TIME = (LiveObject.Type.CreatedTimeProperty) find("CreatedTime");

		public final LiveObject.Type.CreatedByProperty CREATED_BY = (LiveObject.Type.CreatedByProperty) find("CreatedUserID");

		public final LiveObject.Type.DeletedTimeProperty DELETED_TIME = (LiveObject.Type.DeletedTimeProperty) find("DeletedTime");

		public final LiveObject.Type.DeletedByProperty DELETED_BY = (LiveObject.Type.DeletedByProperty) find("DeletedUserID");

		public final TrackedObject.Type.EndModifiedTimeProperty END_MODIFIED_TIME = (TrackedObject.Type.EndModifiedTimeProperty) find("EndModifiedTime");

		public final VersionedObject.Type.RevisionNumberProperty REVISION_NUMBER;

		public final VersionedObject.Type.RevisionFlagsProperty REVISION_FLAGS = (VersionedObject.Type.RevisionFlagsProperty) find("RevisionFlags");

		public final VersionedObject.Type.ShortCommentProperty SHORT_COMMENT;

		public final VersionedObject.Type.CommentIDProperty COMMENT_ID;

		public final ViewMember.Type.AttachmentCountProperty ATTACHMENT_COUNT;

		public final ViewMember.Type.AttachmentIDsProperty ATTACHMENT_IDS;

		public final ViewMember.Type.AttachmentNamesProperty ATTACHMENT_NAMES;

		public final ViewMember.Type.DotNotationProperty DOT_NOTATION;

		public final ViewMember.Type.CommentProperty COMMENT;

		public final ViewMember.Type.ConfigurationTimeProperty CONFIGURATION_TIME;

		public final ViewMember.Type.IsReadOnlyProperty IS_READ_ONLY;

		public final ViewMember.Type.ExclusiveLockerProperty EXCLUSIVE_LOCKER;

		public final ViewMember.Type.NonExclusiveLockersProperty NON_EXCLUSIVE_LOCKERS;

		public final ViewMember.Type.ShareStateProperty SHARE_STATE;

		public final ViewMember.Type.ItemDeletedTimeProperty ITEM_DELETED_TIME;

		public final ViewMember.Type.ItemDeletedByProperty ITEM_DELETED_BY;

		public final ViewMember.Type.FlaggedByUsersProperty FLAGGED_BY_USERS;

		public final ViewMember.Type.IsUnreadProperty IS_UNREAD;

		public final ViewMember.Type.IsBookmarkedProperty IS_BOOKMARKED;

		public final TypedResource.Type.IDProperty ID;

		public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME;

		public final TrackedObject.Type.ModifiedByProperty MODIFIED_USER_ID;

		public final TrackedObject.Type.FolderPathProperty FOLDER_PATH;

		public final Item.Type.NewRevisionCommentProperty NEW_REVISION_COMMENT;

		/**
		 * The superclass receives the server-derived properties first. Each find result is then
		 * cast to the class that Type.getProperty builds for that name.
		 */
		protected PropertyCollection(Type type, Property[] properties) 
		{
			super(type, properties);
			REVISION_NUMBER = (VersionedObject.Type.RevisionNumberProperty) find("RevisionNumber");
			SHORT_COMMENT = (VersionedObject.Type.ShortCommentProperty) find("ShortComment");
			COMMENT_ID = (VersionedObject.Type.CommentIDProperty) find("CommentID");
			ATTACHMENT_COUNT = (ViewMember.Type.AttachmentCountProperty) find("AttachmentCount");
			ATTACHMENT_IDS = (ViewMember.Type.AttachmentIDsProperty) find("AttachmentIDs");
			ATTACHMENT_NAMES = (ViewMember.Type.AttachmentNamesProperty) find("AttachmentNames");
			DOT_NOTATION = (ViewMember.Type.DotNotationProperty) find("DotNotation");
			COMMENT = (ViewMember.Type.CommentProperty) find("Comment");
			CONFIGURATION_TIME = (ViewMember.Type.ConfigurationTimeProperty) find("ConfigurationTime");
			IS_READ_ONLY = (ViewMember.Type.IsReadOnlyProperty) find("ReadOnly");
			EXCLUSIVE_LOCKER = (ViewMember.Type.ExclusiveLockerProperty) find("ExclusiveLocker");
			NON_EXCLUSIVE_LOCKERS = (ViewMember.Type.NonExclusiveLockersProperty) find("NonExclusiveLockers");
			SHARE_STATE = (ViewMember.Type.ShareStateProperty) find("ShareState");
			ITEM_DELETED_TIME = (ViewMember.Type.ItemDeletedTimeProperty) find("ItemDeletedTime");
			ITEM_DELETED_BY = (ViewMember.Type.ItemDeletedByProperty) find("ItemDeletedUserID");
			FLAGGED_BY_USERS = (ViewMember.Type.FlaggedByUsersProperty) find("FlagUserList");
			ESTIMATED_FINISH = (EstimatedFinishProperty) find("StTaskEstimatedFinish");
			PERCENT_COMPLETE = (PercentCompleteProperty) find("StTaskPercentComplete");
			ESTIMATED_HOURS = (EstimatedHoursProperty) find("StTaskEstimatedHours");
			STATUS = (StatusProperty) find("StTaskStatus");
			RESOURCES = (ResourcesProperty) find("StTaskResourceIDs");
			NAME = (NameProperty) find("StTaskName");
			ORIGIN = (OriginProperty) find("StTaskOrigin");
			ACTUAL_HOURS = (ActualHoursProperty) find("StTaskActualHours");
			ESTIMATED_START = (EstimatedStartProperty) find("StTaskEstimatedStart");
			CONSTRAINT_DATE = (ConstraintDateProperty) find("StTaskConstraintDate");
			NUMBER = (NumberProperty) find("StTaskNumber");
			ATTENTION_NOTES = (AttentionNotesProperty) find("StTaskAttentionNotes");
			WBS_CODE = (WBSCodeProperty) find("StTaskWBSCode");
			MILESTONE = (MilestoneProperty) find("StTaskMilestone");
			MSPROJECT_FILENAME = (MSProjectFileNameProperty) find("StTaskMSProjectFileName");
			RESPONSIBILITY = (ResponsibilityProperty) find("StTaskResponsibility");
			CONSTRAINT = (ConstraintProperty) find("StTaskConstraintType");
			NOTES = (NotesProperty) find("StTaskNotes");
			ESTIMATED_HOURS_VARIANCE = (EstimatedHoursVarianceProperty) find("StTaskEstimatedHoursVariance");
			TASK_TYPE = (TaskTypeProperty) find("StTaskType");
			ESTIMATED_START_VARIANCE = (EstimatedStartVarianceProperty) find("StTaskEstimatedStartVariance");
			ACTUAL_START = (ActualStartProperty) find("StTaskActualStart");
			GUID = (GUIDProperty) find("StTaskGUID");
			NEEDS_ATTENTION = (NeedsAttentionProperty) find("StTaskNeedsAttention");
			ACTUAL_FINISH = (ActualFinishProperty) find("StTaskActualFinish");
			WORK_DEPENDENCY_LAST_UPDATE = (WorkDependencyLastUpdateProperty) find("StWorkDependencyLastUpdate");
			WORK_RECORD_COUNT = (WorkRecordCountProperty) find("WorkRecCount");
			RESOURCE_COUNT = (ResourceCountProperty) find("StTaskResourceCount");
			PRIORITY = (PriorityProperty) find("StTaskPriority");
			PARENT_TASK_ID = (ParentTaskIDProperty) find("StTaskParentID");
			MSPROJECT_LAST_UPDATE = (MSProjectLastUpdateProperty) find("StTaskMSProjectLastUpdate");
			ESTIMATED_FINISH_VARIANCE = (EstimatedFinishVarianceProperty) find("StTaskEstimatedFinishVariance");
			UNIQUE_ID = (UniqueIDProperty) find("StTaskUniqueID");
			RESOURCE_NAMES = (ResourceNamesProperty) find("StTaskResourceNames");
			DURATION = (DurationProperty) find("StTaskDuration");

			ID = (TypedResource.Type.IDProperty) find("ID");
			MODIFIED_TIME = (TrackedObject.Type.ModifiedTimeProperty) find("ModifiedTime");
			MODIFIED_USER_ID = (TrackedObject.Type.ModifiedByProperty) find("ModifiedUserID");

			PROCESS_USAGE = (ProcessUsageProperty) find("StTaskProcessUsage");

			UNREAD_BY_USERS = (ViewMember.Type.UnreadByUsersProperty) find("ReadStatusUserList");

			IS_UNREAD = (ViewMember.Type.IsUnreadProperty) find("ReadStatus");

			IS_BOOKMARKED = (ViewMember.Type.IsBookmarkedProperty) find("Bookmark");

			LIFECYCLETYPE = (LifeCycleTypeProperty) find("StTaskLifecyleType");

			BLOCKED = (BlockedProperty) find("StTaskBlocked");

			DESCRIPTION = (DescriptionProperty) find("StTaskDescription");

			ORDER = (OrderProperty) find("StTaskOrder");
		
		// The rich-description binding comes last among the server properties; the
		// client-calculated ones follow.
		RICH_DESCRIPTION = (RichDescriptionProperty) find("RichDescription");

			// client-side calculated properties
			setReadOnly(false);
			// The collection is opened for writing only while the five client-calculated
			// properties are added; the finally block makes it read-only again even if a
			// constructor throws.
			try 
			{
				// Calculated properties are added with add(..., false) and their objects are kept
				// in fields, so callers reach them the same way as server properties.
				CHILDREN_COUNT = new ChildrenCountProperty(type);
				add(CHILDREN_COUNT, false);
				IS_MY_TASK = new IsMyTaskProperty(type);
				add(IS_MY_TASK, false);
				IS_REPLICATED = new IsReplicatedProperty(type);
				add(IS_REPLICATED, false);
				FOLDER_PATH = new TrackedObject.Type.FolderPathProperty(type);
				add(FOLDER_PATH, false);
				NEW_REVISION_COMMENT = new Item.Type.NewRevisionCommentProperty(type);
				add(NEW_REVISION_COMMENT, false);
			} finally 
			{
				setReadOnly(true);
			}
		}
	}

	/**
	 * Date-valued estimated finish, read by getEstimatedFinishDate.
	 */
	public static final class EstimatedFinishProperty extends DateProperty 
	{
		/**
		 * Each NAME constant repeats the internal name that Type.getProperty matches; changing one
		 * without the other breaks the lookups in PropertyCollection.
		 */
		public static final String NAME = "StTaskEstimatedFinish";

		EstimatedFinishProperty(Type type, MetaData metaData) 
		{
			super(type, metaData);
		}
	}

	public static final class PercentCompleteProperty extends IntegerProperty 
	{
		public static final String NAME = "StTaskPercentComplete";

		PercentCompleteProperty(Type type, MetaData metaData)
		{
			super(type, metaData);
		}
	}

	public static final class EstimatedHoursProperty extends TimeSpanProperty 
	{
		public static final String NAME = "StTaskEstimatedHours";

		EstimatedHoursProperty(Type type, MetaData metaData) 
		{
			super(type, metaData);
		}
	}

	/**
	 * Status property that maps codes to Status constants. On pre-12.0 servers it also acts as the
	 * type's status property.
	 */
	public static final class StatusProperty extends EnumeratedProperty 
	{
		public static final String NAME = "StTaskStatus";

		StatusProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}

		/**
		 * Uses fromID, so codes outside the six predefined ones produce null here, unlike
		 * Status.fromValue.
		 */
		protected EnumeratedValue createInstance(int code) 
		{
			return Status.fromID(code);
		}

		/**
		 * Converts a Status object to this property's own enumerated value with the same ID; a
		 * null status stays null.
		 */
		public EnumeratedValue fromValue(Status poStatus)
		{
			return (poStatus == null) ? null : findValue(poStatus.getID());
		}

		/**
		 * Lets callers pass a Status directly to setValue; it is swapped for the property's
		 * matching value before the superclass converts it.
		 */
		protected EnumeratedValue[] toEnumeratedValues(Object value) 
		{
			if (value instanceof Status)
				value = fromValue((Status) value);
			return super.toEnumeratedValues(value);
		}

		/**
	     * Returns whether this is the "status" property for a Type. On servers
	     * older than 12.0 this is always <code>true</code>.
	     *
	     * @return <code>true</code> if this is the "status" property.
	     */
	    public boolean isStatusProperty()
	    {
	        // Pre-12.0 servers have no separate status property, so this one always qualifies
	        // there.
	        if (!getType().getServer().getSupportedFeatures().
                   supportsReleaseTwelveZeroFeatures())
	        	return true;
	        return super.isStatusProperty();
	    }
	    
	}

	/**
	 * Holds the assigned user IDs; getResources reads it together with StTaskResourceCount.
	 */
	public static final class ResourcesProperty extends ObjectArrayProperty {
		public static final String NAME = "StTaskResourceIDs";

		ResourcesProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class NameProperty extends TextProperty {
		public static final String NAME = "StTaskName";

		NameProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	/**
	 * Client-calculated yes/no value telling whether the session's user is among the task's
	 * resources. It declares the name and resource-ID properties as its dependent properties.
	 */
	public static final class IsMyTaskProperty extends BooleanProperty {
		private static final int ID = 0x300001;

		public static final String NAME = "StTaskIsMyTask";

		IsMyTaskProperty(Type type) {
			super(type, ID, 0, NAME, NameUtils
					.getTranslations("TASK_IS_MY_TASK"), 12, -1,
					new Variant(0), new EnumeratedValue[] {
							new EnumeratedValue(0, NameUtils
									.getTranslations("TASK_IS_MY_TASK_NO")),
							new EnumeratedValue(1, NameUtils
									.getTranslations("TASK_IS_MY_TASK_YES")) });
			setDependentProperties(new Property[] {
					type.getProperties().find("StTaskName"),
					type.getProperties().find("StTaskResourceIDs") });
		}

		/**
		 * Boxes the result of isMyTask and converts it with this property's toValue.
		 */
		protected Object calculate(TypedResource item) {
			Boolean b = new Boolean(((Task) item).isMyTask());
			return toValue(b);
		}
	}

	public static final class OriginProperty extends EnumeratedProperty {
		public static final String NAME = "StTaskOrigin";

		OriginProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}

		/**
		 * Unlike StatusProperty, any code yields an Origin object, including codes outside 0 and
		 * 1.
		 */
		protected EnumeratedValue createInstance(int code) {
			return new Origin(code);
		}

		public EnumeratedValue fromValue(Origin poOrigin) {
			return (poOrigin == null) ? null : findValue(poOrigin.getID());
		}

		/**
		 * Swaps an Origin argument for this property's matching enumerated value before the
		 * superclass conversion.
		 */
		protected EnumeratedValue[] toEnumeratedValues(Object value) {
			if (value instanceof Origin)
				value = fromValue((Origin) value);
			return super.toEnumeratedValues(value);
		}
	}

	public static final class ActualHoursProperty extends TimeSpanProperty {
		public static final String NAME = "StTaskActualHours";

		ActualHoursProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class EstimatedStartProperty extends DateProperty {
		public static final String NAME = "StTaskEstimatedStart";

		EstimatedStartProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	/**
	 * Date-and-time value, unlike the date-only estimated and actual start and finish properties.
	 */
	public static final class ConstraintDateProperty extends DateTimeProperty {
		public static final String NAME = "StTaskConstraintDate";

		ConstraintDateProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class NumberProperty extends IntegerProperty {
		public static final String NAME = "StTaskNumber";

		NumberProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class AttentionNotesProperty extends TextProperty {
		public static final String NAME = "StTaskAttentionNotes";

		AttentionNotesProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class WBSCodeProperty extends TextProperty {
		public static final String NAME = "StTaskWBSCode";

		WBSCodeProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	/**
	 * The metadata passes through BooleanProperty.fixup before construction, as it does for
	 * NeedsAttention and Blocked.
	 */
	public static final class MilestoneProperty extends BooleanProperty {
		public static final String NAME = "StTaskMilestone";

		MilestoneProperty(Type type, MetaData metaData) {
			super(type, BooleanProperty.fixup(metaData));
		}
	}

	public static final class MSProjectFileNameProperty extends TextProperty {
		public static final String NAME = "StTaskMSProjectFileName";

		MSProjectFileNameProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	/**
	 * Object-valued: getResponsibility casts the stored value to User, and setResponsibility
	 * writes the user ID, or -1 for none.
	 */
	public static final class ResponsibilityProperty extends ObjectProperty {
		public static final String NAME = "StTaskResponsibility";

		ResponsibilityProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class ConstraintProperty extends EnumeratedProperty {
		public static final String NAME = "StTaskConstraintType";

		ConstraintProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}

		/**
		 * Codes outside 1 to 8 produce null.
		 */
		protected EnumeratedValue createInstance(int code) {
			return Constraint.fromID(code);
		}

		public EnumeratedValue fromValue(Constraint poConstraint) {
			return (poConstraint == null) ? null : findValue(poConstraint.getID());
		}

		protected EnumeratedValue[] toEnumeratedValues(Object value) {
			if (value instanceof Constraint)
				value = fromValue((Constraint) value);
			return super.toEnumeratedValues(value);
		}
	}

	public static final class NotesProperty extends TextProperty {
		public static final String NAME = "StTaskNotes";

		NotesProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	/**
	 * A double stored in hours; Task.getEstimatedHoursVariance turns it into a TimeSpan.
	 */
	public static final class EstimatedHoursVarianceProperty extends
			DoubleProperty {
		public static final String NAME = "StTaskEstimatedHoursVariance";

		EstimatedHoursVarianceProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	/**
	 * Enumerated property for process usage whose metadata is normalised by fixup before the
	 * superclass sees it.
	 */
	public static final class ProcessUsageProperty extends EnumeratedProperty {
		public static final String NAME = "StTaskProcessUsage";

		ProcessUsageProperty(Type type, MetaData metaData) {
			super(type, fixup(metaData));
		}

		/**
		 * Codes outside 0 to 4 produce null.
		 */
		protected EnumeratedValue createInstance(int code) {
			return ProcessUsage.fromID(code);
		}

		// turns the property into an enumerated one with the usage values
		private static MetaData fixup(MetaData metaData) {
			// Metadata already of type 2 is returned untouched, keeping the server's enumeration.
			// Otherwise the type is switched and five values are installed, with IDs taken from
			// the ProcessUsage constants and internal names made of pfx plus a fixed suffix, for
			// example pfx followed by "Checkin" for ID 1.
			if (metaData.getType() != 2) {
				metaData.setType(2);
				String pfx = "CylaVan.EnumeratedValues.UsageProperty.";
				EnumeratedValue ev0 = new EnumeratedValue(ProcessUsage.OTHER
						.getID(), NameUtils.getTranslations(
						"TASK_USAGE_OTHER"));
				ev0.setInternalName(new StringBuffer().append(pfx).append(
						"Other").toString());
				EnumeratedValue ev1 = new EnumeratedValue(ProcessUsage.CHECKIN
						.getID(), NameUtils.getTranslations(
						"TASK_USAGE_CHECKIN"));
				ev1.setInternalName(new StringBuffer().append(pfx).append(
						"Checkin").toString());
				EnumeratedValue ev2 = new EnumeratedValue(ProcessUsage.PROMOTE
						.getID(), NameUtils.getTranslations(
						"TASK_USAGE_PROMOTE"));
				ev2.setInternalName(new StringBuffer().append(pfx).append(
						"Promote").toString());
				EnumeratedValue ev3 = new EnumeratedValue(ProcessUsage.REBASE
						.getID(), NameUtils.getTranslations(
						"TASK_USAGE_REBASE"));
				ev3.setInternalName(new StringBuffer().append(pfx).append(
						"Rebase").toString());
				EnumeratedValue ev4 = new EnumeratedValue(
						ProcessUsage.REPLICATE.getID(), NameUtils
								.getTranslations("TASK_USAGE_REPLICATE"));
				ev4.setInternalName(new StringBuffer().append(pfx).append(
						"Replicate").toString());
				// The five values are passed in ID order 0 to 4; the second argument to setEnums
				// is null.
				metaData.setEnums(new EnumeratedValue[] { ev0, ev1, ev2, ev3,
						ev4 }, null);
			}
			return metaData;
		}

		/**
		 * Finds this property's value with the usage's ID; a null usage stays null.
		 */
		public EnumeratedValue fromValue(ProcessUsage poUsage) {
			return (poUsage == null) ? null : findValue(poUsage.getID());
		}

		/**
		 * Lets setUsage pass a ProcessUsage directly; it is replaced by the property's own value
		 * first.
		 */
		protected EnumeratedValue[] toEnumeratedValues(Object value) {
			if (value instanceof ProcessUsage)
				value = fromValue((ProcessUsage) value);
			return super.toEnumeratedValues(value);
		}
	}

	public static final class TaskTypeProperty extends EnumeratedProperty 
	{
		public static final String NAME = "StTaskType";

		TaskTypeProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}

		/**
		 * Codes outside 0 to 2 produce null.
		 */
		protected EnumeratedValue createInstance(int code) {
			return TaskType.fromID(code);
		}

		/**
		 * Finds this property's value by the task type's ID; a null argument stays null.
		 */
		public EnumeratedValue fromValue(TaskType poTaskType)
		{
			return (poTaskType == null) ? null : findValue(poTaskType.getID());
		}

		protected EnumeratedValue[] toEnumeratedValues(Object value) 
		{
			if (value instanceof TaskType)
				value = fromValue((TaskType) value);
			return super.toEnumeratedValues(value);
		}
	}

	/**
	 * Integer variance, read by getEstimatedStartVariance.
	 */
	public static final class EstimatedStartVarianceProperty extends
			IntegerProperty {
		public static final String NAME = "StTaskEstimatedStartVariance";

		EstimatedStartVarianceProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class ActualStartProperty extends DateProperty {
		public static final String NAME = "StTaskActualStart";

		ActualStartProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	/**
	 * Text-valued GUID; setOrigin writes it as an empty string for non-MSPROJECT origins, and
	 * getGUID wraps the text.
	 */
	public static final class GUIDProperty extends TextProperty {
		public static final String NAME = "StTaskGUID";

		GUIDProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class NeedsAttentionProperty extends BooleanProperty {
		public static final String NAME = "StTaskNeedsAttention";

		NeedsAttentionProperty(Type type, MetaData metaData) {
			super(type, BooleanProperty.fixup(metaData));
		}
	}

	public static final class ActualFinishProperty extends DateProperty {
		public static final String NAME = "StTaskActualFinish";

		ActualFinishProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	/**
	 * Date-time property read by getDependencyLastUpdate.
	 */
	public static final class WorkDependencyLastUpdateProperty extends
			DateTimeProperty {
		public static final String NAME = "StWorkDependencyLastUpdate";

		WorkDependencyLastUpdateProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class WorkRecordCountProperty extends IntegerProperty {
		public static final String NAME = "WorkRecCount";

		WorkRecordCountProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class ResourceCountProperty extends IntegerProperty {
		public static final String NAME = "StTaskResourceCount";

		ResourceCountProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	/**
	 * Client-calculated value reporting whether the task's origin is Origin.MSPROJECT; its
	 * dependent property is StTaskOrigin. Writes to it are intercepted in Task.setValue.
	 */
	public static final class IsReplicatedProperty extends IntegerProperty {
		private static final int ID = 0x300000;

		public static final String NAME = "Is Replicated";

		IsReplicatedProperty(Type type) {
			super(type, ID, 0, NAME, NameUtils
					.getTranslations("TASK_IS_REPLICATED"), 1, -1,
					new Variant(0));
			setDependentProperties(new Property[] { type.getProperties().find(
					"StTaskOrigin") });
		}

		/**
		 * Alternate constructor taking every descriptor field explicitly; unlike the one-argument
		 * form, it registers no dependent properties.
		 */
		IsReplicatedProperty(Type type, int id, int flags, String name,
				Translations translatedName, int lengthType, int precision,
				Variant defaultValue) {
			super(type, id, flags, name, translatedName, lengthType, precision,
					defaultValue);
		}

		/**
		 * Boxes the result of isReplicated; toValue then converts it for this integer property.
		 */
		protected Object calculate(TypedResource item) {
			Boolean b = new Boolean(((Task) item).isReplicated());
			return toValue(b);
		}
	}

	/**
	 * Client-calculated integer counting the task's children, with ID and name as its dependent
	 * properties.
	 */
	public static final class ChildrenCountProperty extends IntegerProperty {
		public static final String NAME = "ChildrenCount";

		private static final int CLIENTPROP_MIN_ID = 0xf000;
		private static final int ID = 0x30f005;

		ChildrenCountProperty(Type type) {
			super(type, ID, 0, NAME, NameUtils
					.getTranslations("TASK_CHILDREN_COUNT"), 1, -1,
					new Variant(0));
			setDependentProperties(new Property[] { type.getProperties().find(
					"ID"), type.getProperties().find("StTaskName") });
		}

		/**
		 * The count is the length of the array from getChildren, so a leaf task yields 0.
		 */
		protected Object calculate(TypedResource item) {
			int childCount = ((Task) item).getChildren().length;
			return toValue(new Integer(childCount));
		}
	}

	public static final class PriorityProperty extends EnumeratedProperty {
		public static final String NAME = "StTaskPriority";

		PriorityProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}

		/**
		 * Codes outside 0 to 9 produce null.
		 */
		protected EnumeratedValue createInstance(int code) {
			return Priority.fromID(code);
		}

		/**
		 * Finds this property's value with the priority's ID; a null priority stays null.
		 */
		public EnumeratedValue fromValue(Priority poPriority) {
			return (poPriority == null) ? null : findValue(poPriority.getID());
		}

		/**
		 * Lets callers pass a Priority directly; it is replaced by the property's own value first.
		 */
		protected EnumeratedValue[] toEnumeratedValues(Object value) {
			if (value instanceof Priority)
				value = fromValue((Priority) value);
			return super.toEnumeratedValues(value);
		}
	}

	/**
	 * getObjectIDProperty returns this property for Task.
	 */
	public static final class ParentTaskIDProperty extends IntegerProperty {
		public static final String NAME = "StTaskParentID";

		ParentTaskIDProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class MSProjectLastUpdateProperty extends
			DateTimeProperty {
		public static final String NAME = "StTaskMSProjectLastUpdate";

		MSProjectLastUpdateProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class EstimatedFinishVarianceProperty extends
			IntegerProperty {
		public static final String NAME = "StTaskEstimatedFinishVariance";

		EstimatedFinishVarianceProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class UniqueIDProperty extends IntegerProperty {
		public static final String NAME = "StTaskUniqueID";

		UniqueIDProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class ResourceNamesProperty extends TextProperty {
		public static final String NAME = "StTaskResourceNames";

		ResourceNamesProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class DurationProperty extends TimeSpanProperty {
		public static final String NAME = "StTaskDuration";

		DurationProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class DescriptionProperty extends TextProperty {
		public static final String NAME = "StTaskDescription";

		DescriptionProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class RichDescriptionProperty extends ContentProperty {
		public static final String NAME = "RichDescription";

		RichDescriptionProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	/**
	 * Double-valued order used by setOrder and getOrder; getOrderProperty exposes it.
	 */
	public static final class OrderProperty extends DoubleProperty {
		public static final String NAME = "StTaskOrder";

		OrderProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}
	}

	public static final class LifeCycleTypeProperty extends EnumeratedProperty {
		public static final String NAME = "StTaskLifecyleType";

		LifeCycleTypeProperty(Type type, MetaData metaData) {
			super(type, metaData);
		}

		/**
		 * Any code yields a LifeCycleType object, even one outside 0 to 3.
		 */
		protected EnumeratedValue createInstance(int code) {
			return new LifeCycleType(code);
		}

		/**
		 * Finds this property's value by lifecycle ID; a null argument stays null.
		 */
		public EnumeratedValue fromValue(LifeCycleType poLifeCycleType) {
			return (poLifeCycleType == null) ? null : findValue(poLifeCycleType
					.getID());
		}

		/**
		 * Lets callers pass a LifeCycleType directly; it is replaced by the property's own value
		 * first.
		 */
		protected EnumeratedValue[] toEnumeratedValues(Object value) {
			if (value instanceof LifeCycleType)
				value = fromValue((LifeCycleType) value);
			return super.toEnumeratedValues(value);
		}
	}

	public static final class BlockedProperty extends BooleanProperty {
		public static final String NAME = "StTaskBlocked";

		BlockedProperty(Type type, MetaData metaData) {
			super(type, BooleanProperty.fixup(metaData));
		}
	}

	  /**
	   * Builds a new collection of twelve entries, in a fixed display order, from the superclass's
	   * displayable properties, and makes it read-only before returning it.
	   */
	  com.cylavan.PropertyCollection getDefaultDisplayableProperties() {
			com.cylavan.PropertyCollection navProps = super.getDefaultDisplayableProperties();
			com.cylavan.PropertyCollection dispProps = new com.cylavan.PropertyCollection();
			dispProps.add(navProps.find(NeedsAttentionProperty.NAME));
			dispProps.add(navProps.find(AttentionNotesProperty.NAME));
			dispProps.add(navProps.find(NameProperty.NAME));
			dispProps.add(navProps.find(ResponsibilityProperty.NAME));
			dispProps.add(navProps.find(StatusProperty.NAME));
			dispProps.add(navProps.find(DurationProperty.NAME));
			dispProps.add(navProps.find(MilestoneProperty.NAME));
			dispProps.add(navProps.find(PriorityProperty.NAME));
			dispProps.add(navProps.find(PercentCompleteProperty.NAME));
			dispProps.add(navProps.find(ResourcesProperty.NAME));
			dispProps.add(navProps.find(NotesProperty.NAME));
			dispProps.add(navProps.find("Comment"));
			dispProps.setReadOnly(true);
			return dispProps;
		}
    }
    

	/**
	 * Every work record known to this task, keyed by Integer ID. Server records use their server
	 * IDs; records not yet saved use negative temporary IDs from m_nextNewID.
	 */
	private Hashtable m_records;

	/**
	 * Work records created since the last update, sent as "new" by CmdUpdateTask and emptied by
	 * update().
	 */
	private Vector m_newRecords;

	/**
	 * Removed records that were not new, keyed by ID; they are sent as "deleted" on the next
	 * update.
	 */
	private Hashtable m_deletedRecords;

	/**
	 * Loaded predecessor links plus links added through addPredecessorLink since the last fetch.
	 */
	private Vector m_predecessorLinks;

	/**
	 * Loaded successor links; nothing in this class adds to it except a fetch.
	 */
	private Vector m_successorLinks;

	/**
	 * Predecessor links awaiting CmdAddTaskDependency in putObject.
	 */
	private Vector m_newPredecessorLinks;

	/**
	 * Links removed through removeDependency, whether predecessor or successor, awaiting
	 * CmdDeleteTaskDependency.
	 */
	private Vector m_deletedPredecessorLinks;

	/**
	 * True once the link lists reflect a fetch; resetCache and setTaskDependenciesDirty clear it.
	 */
	private boolean m_cachedDependencyLinks;

	/**
	 * True once m_records holds the server's records; resetCache and setWorkRecordsDirty clear it.
	 */
	private boolean m_cachedWorkRecords;

	/**
	 * Counter for temporary work-record IDs. It starts at -1 and is pre-decremented, so the first
	 * new record gets -2, the next -3.
	 */
	private int m_nextNewID;

	/**
	 * Shared by every constructor. It gives each task its own empty collections, clears both cache
	 * flags and re-enables the linked-story update.
	 */
	private void initialize() 
        {
		m_records = new Hashtable();
		m_newRecords = new Vector();
		m_deletedRecords = new Hashtable();
		m_predecessorLinks = new Vector();
		m_successorLinks = new Vector();
		m_newPredecessorLinks = new Vector();
		m_deletedPredecessorLinks = new Vector();
		resetCache();
		m_nextNewID = -1;
		m_updateLinkedStory = true;
	}

	/**
	 * Resolves each ID through the server's cached users, so the array has the same length and
	 * order as the ID array.
	 */
	private User[] toUserArray(int[] ids) 
        {
		User[] users = new User[ids.length];
		for (int i = 0; i < ids.length; i++)
			users[i] = getProject().getServer().findCachedUser(ids[i]);
		return users;
	}

	/**
	 * Constructs a disembodied Task.
	 * 
	 * @param server
	 *            A <code>Server</code> object.
	 * @param view
	 *            A <code>View</code> object.
	 */
	Task(Server server, View view) 
        {
	    super(Task.Type.NAME, server, view);
	    initialize();
	}

	/**
	 * Constructs a Task with a known object ID.
	 * 
	 * @param server
	 *            A <code>Server</code> object.
	 * @param view
	 *            A <code>View</code> object.
	 * @param objectID
	 *            An object ID.
	 */
	Task(Server server, View view, int objectID) 
        {
	    super(Task.Type.NAME, server, view, objectID);
	    initialize();
	}

	/**
	 * Constructs a Task under the specified folder.
	 * 
	 * @param parent
	 *            A <code>Folder</code> object.
	 */
	Task(Folder parent) 
        {
		// The base constructor gets the folder's server and view; the parent is attached only
		// after initialize has built the collections.
		super(Task.Type.NAME, parent.getProject().getServer(), parent
				.getView());
		initialize();
		setParentFolder(parent);
	}

	/**
	 * Constructs a Task under the specified folder.
	 * 
	 * @param parent
	 *            A <code>Folder</code> object.
	 * 
	 * @see Folder
	 */
	public static Task create(Folder parent) 
        {
		// Goes through the TASK type's createItem instead of calling the constructor, so the type
		// decides how the item is built.
		return (Task) parent.getServer().getTypes().TASK.createItem(parent);
	}

	/**
	 * Copy constructor. The new version of this item is returned as a
	 * disembodied copy of this Task.
	 * 
	 * @param original
	 *            The <code>Task</code> to copy.
	 */
	public Task(Task original) 
        {
		// The copy starts with fresh empty collections and cleared cache flags; copyInto is what
		// carries cache state to another Task.
		super(original);
		initialize();
		setLast();
	}

	/**
	 * Copies the cache flags and the temporary-ID counter, and gives the target shallow clones of
	 * every collection. The target can add or drop entries without affecting this task, but both
	 * share the same WorkRecord and TaskDependency objects.
	 */
	void copyInto(ViewMember vmOther, int nRevisionNumber) 
        {
		super.copyInto(vmOther, nRevisionNumber);
		Task other = (Task) vmOther;
		other.m_cachedDependencyLinks = m_cachedDependencyLinks;
		other.m_cachedWorkRecords = m_cachedWorkRecords;
		other.m_nextNewID = m_nextNewID;
		other.m_deletedPredecessorLinks = (Vector) m_deletedPredecessorLinks
				.clone();
		other.m_deletedRecords = (Hashtable) m_deletedRecords.clone();
		other.m_newPredecessorLinks = (Vector) m_newPredecessorLinks.clone();
		other.m_newRecords = (Vector) m_newRecords.clone();
		other.m_predecessorLinks = (Vector) m_predecessorLinks.clone();
		other.m_records = (Hashtable) m_records.clone();
		other.m_successorLinks = (Vector) m_successorLinks.clone();
	}

	/**
	 * Set the value of the specified Property. Returns the old value.
	 */
	public Object setValue(Property property, Object value)
			throws NoSuchPropertyException, ClassCastException 
        {
		if (property == null)
			throw new IllegalArgumentException();

		String ID = property.getName();

		if (property instanceof Task.Type.IsReplicatedProperty) 
                {
			boolean oldVal = isReplicated();
			// Any nonzero integer counts as replicated, so setting 5 behaves like setting 1.
			boolean newVal = getProperties().find(ID).toIntegerValue(value)
					.intValue() != 0;
			setReplicated(newVal);
			return new Integer(oldVal ? 1 : 0);
		} 
                else if (property instanceof Task.Type.OriginProperty) 
                {
			Origin oldVal = getOrigin();
			// The incoming value is converted to enumerated values; an empty result is passed to
			// fromValue as null.
			EnumeratedValue[] evs = getProperties().find(ID)
					.toEnumeratedValues(value);
			Origin newVal = Origin
					.fromValue(evs.length == 0 ? null : evs[0]);
			setOrigin(newVal);
			return new Integer(oldVal.getID());
		}

		else {
			return super.setValue(property, value);
		}
	}

	void validateForPut(String ID, Property prop, Object newValue) 
                throws ClassCastException, NoSuchPropertyException 
        {
	    // Validation is skipped only for "StTaskOrigin"; that property is written through
	    // setOrigin, which enforces its own rule.
	    if (!ID.equals("StTaskOrigin"))
		super.validateForPut(ID, prop, newValue);
	}

	/**
	 * Safe cast because Type.newPropertyCollection always builds a Task.Type.PropertyCollection.
	 */
	public Task.Type.PropertyCollection getProperties() 
	{
		return (Task.Type.PropertyCollection) getType().getProperties();
	}

	/**
	 * The stored double is a count of hours, so 1.5 becomes a TimeSpan of one and a half hours.
	 */
	public TimeSpan getEstimatedHoursVariance()
	{
		return TimeSpan.fromHours(getDoubleValue(getProperties().ESTIMATED_HOURS_VARIANCE));
	}

	public int getEstimatedStartVariance()
	{
		return getIntegerValue(getProperties().ESTIMATED_START_VARIANCE);
	}

	public int getEstimatedFinishVariance()
	{
		return getIntegerValue(getProperties().ESTIMATED_FINISH_VARIANCE);
	}

	/**
	 * A task's object-ID property is its parent-task ID property.
	 */
	Property getObjectIDProperty() 
	{
		return getProperties().PARENT_TASK_ID;
	}

	/**
	 * <p>Returns the estimated total length of the task as a calendar
	 * <code>TimeSpan</code>.</p>
	 * 
	 * @return A calendar <code>TimeSpan</code>. 
	 */
	public TimeSpan getScheduledCalendarTime()
	{
		// Reads StTaskDuration, not StTaskEstimatedHours; the latter is read by
		// getEstimatedTotalWork.
		return getTimeSpanValue(getProperties().DURATION);
	}

	/**
	 * <p>
	 * Sets the duration of the task.
	 * </p>
	 * 
	 * @param timSpnDuration A calendar <code>TimeSpan</code>.
	 */
	public void setScheduledCalendarTime(TimeSpan timSpnDuration)
	{
		setTimeSpanValue(getProperties().DURATION, timSpnDuration);
	}

	/**
	 * Returns the wbs-relative number assigned to this task.
	 */
	public int getNumber()
	{
		// Reads the stored StTaskNumber; nothing here computes it.
		return getIntegerValue(getProperties().NUMBER);
	}

	/**
	 * Returns whether this task requires attention.
	 */
	public boolean isAttentionRequired()
	{
		return getBooleanValue(getProperties().NEEDS_ATTENTION);
	}

	/**
	 * Sets whether this task requires attention.
	 */
	public void setAttentionRequired(boolean require)
	{
		setBooleanValue(getProperties().NEEDS_ATTENTION, require);
	}

	/**Returns the name of this task.
	 */
	public String getName()
	{
		return getStringValue(getProperties().NAME);
	}

	/**
	 * <p>
	 * Sets the name of this task.  
	 * For the Notes value take a look at 
	 * the <code>{@link #setNotes Task.setNotes}</code>.
	 * </p>
	 *
	 * @param taskName A valid task name.
	 */
	public void setName(String taskName)
	{
		// Goes through setValue, so the write passes validateForPut like any other ordinary
		// property.
		setValue(getProperties().NAME, taskName);
	}

	/**
	 * Returns the attention notes of this task.
	 */
	public String getAttentionNotes()
	{
		return getStringValue(getProperties().ATTENTION_NOTES);
	}

	/**
	 * Sets the attention notes of this task.
	 */
	public void setAttentionNotes(String task)
	{
		setValue(getProperties().ATTENTION_NOTES, task);
	}

	/** Returns the notes associated with this task. */
	public String getNotes()
	{
		return getStringValue(getProperties().NOTES);
	}

	/** Sets the description of this task. */

	public void setDescription(String description) {
	    // Throws through verifyIsRelease120Server on older servers before the value is written;
	    // getDescription checks the same way.
	    getProject().getServer().getSupportedFeatures()
               .verifyIsRelease120Server();
		setValue(getProperties().DESCRIPTION, description);
	}

	/** Returns the description associated with this task. */

	public String getDescription() {
	    getProject().getServer().getSupportedFeatures()
               .verifyIsRelease120Server();
		return getStringValue(getProperties().DESCRIPTION);
	}
		public Content getRichDescription()
	{
		// Reads without a server-version check, while setRichDescription requires a release-13
		// server.
		return (Content) getValue(getProperties().RICH_DESCRIPTION);
	}

	public void setRichDescription(Content cont)
	{
		getProject().getServer().getSupportedFeatures().verifyIsRelease130Server();
		setValue(getProperties().RICH_DESCRIPTION, (Object) cont);
	}

	/**
	 * Sets the display order of this Task in a tree view.
	 * 
	 * @param order order of this Task in a tree view.
	 */
	public void setOrder(double order) 
	{
	    // Requires release-12 features; order is a double so one task can go between two
	    // neighbours.
	    getProject().getServer().getSupportedFeatures()
               .verifyIsRelease120Server();
		setDoubleValue(getProperties().ORDER, order);
	}

	/**
	 * Returns the display order of this Task.
	 */
	public double getOrder() 
	{
	    getProject().getServer().getSupportedFeatures()
               .verifyIsRelease120Server();
		return getDoubleValue(getProperties().ORDER);
	}
    
    public DoubleProperty getOrderProperty() 
    {
        return getProperties().ORDER;
    }
    
	/**
	 * Sets the notes associated with this task.
	 */
	public void setNotes(String notes)
	{
		setValue(getProperties().NOTES, notes);
	}

	/**
	 * Returns the percent of work complete for this task.
	 */
	public int getPercentComplete()
	{
		return getIntegerValue(getProperties().PERCENT_COMPLETE);
	}

	/**
	 * Sets the percent of work complete for this task.
	 *
	 * @param percentComplete A value in the range 0-100.
	 */
	public void setPercentComplete( int percentComplete)
	{
		// Boxes the int for setValue; the range 0 to 100 from the javadoc is not checked here.
		setValue(getProperties().PERCENT_COMPLETE, new Integer(percentComplete));
	}

	/**Specifies whether the task is blocked or not.
	 * @return <code>true</code> is this <code>Task</code> is blocked.
	 */

	public boolean isBlocked() {
	    // Both blocked accessors check for a release-12 server first.
	    getProject().getServer().getSupportedFeatures()
               .verifyIsRelease120Server();
		return getBooleanValue(getProperties().BLOCKED);
	}
	
	/** Sets whether the task is blocked.
	 * @param blocked Set this to <code>true</code> to block this task.
	*/

	public void setBlocked(boolean blocked) 
	{
	    getProject().getServer().getSupportedFeatures()
               .verifyIsRelease120Server();
		setBooleanValue(getProperties().BLOCKED, blocked);
	}

	/**
	 * Returns whether this task is a milestone.
	 */
	public boolean isMilestone() 
	{
		return getBooleanValue(getProperties().MILESTONE);
	}

	/**
	 * Sets whether this task is a milestone.
	 */
	public void setMilestone(boolean isMilestone) 
	{
		setBooleanValue(getProperties().MILESTONE, isMilestone);
	}

	/**
	 * Returns the TaskType imported from Microsoft Project.
	 */
	public TaskType getMSProjectTaskType() 
	{
		// Only the first enumerated value is used; an empty value array gives fromValue a null,
		// which returns null.
		EnumeratedValue[] evs = getEnumeratedValues(getProperties().TASK_TYPE);
		return TaskType.fromValue(evs.length == 0 ? null : evs[0]);
	}

	/**
	 * Returns the Priority of this task.
	 */
	public Priority getPriority() 
	{
		EnumeratedValue[] evs = getEnumeratedValues(getProperties().PRIORITY);
		return Priority.fromValue(evs.length == 0 ? null : evs[0]);
	}

	/**
	 * Sets the priority for this task.
	 */
	public void setPriority(Priority priority) 
	{
		// Stores the priority's numeric ID, not the object; getPriority maps the code back through
		// Priority.fromValue.
		setValue(getProperties().PRIORITY, new Integer(priority.getID()));
	}

	/** Returns the Microsoft Project task constraint. */
	public Constraint getConstraint() 
	{		
		EnumeratedValue[] evs = getEnumeratedValues(getProperties().CONSTRAINT);
		return Constraint.fromValue(evs.length == 0 ? null : evs[0]);
	}

	/** Returns the Microsoft Project constraint-related date. */
	public DateTime getConstraintDate() 
	{
		return getDateTimeValue(getProperties().CONSTRAINT_DATE);
	}

	/**
	 * Returns the user responsible for this task.
	 */
	public User getResponsibility() 
	{		
		// The stored value is cast straight to User.
		return (User) getValue(getProperties().RESPONSIBILITY);
	}

	/**
	 * Sets the user responsible for this task. A <code>null</code> user is
	 * stored as -1. You must <code>update()</code> the Task to commit your
	 * modification.
	 */
	public void setResponsibility(User responsibility) 
	{
		int userID = (responsibility != null) ? responsibility.getID() : -1;
		setValue(getProperties().RESPONSIBILITY, new Integer(userID));
	}

	/**
	 * Returns the Global Unique Identifier (GUID) of this Task.
	 */
	public GUID getGUID() 
	{
		// Wraps whatever text is stored in the GUID property in a new GUID object on each call.
		return new GUID(getStringValue(getProperties().GUID));
	}

	/** Returns the estimated total work required on this task. */
	public TimeSpan getEstimatedTotalWork() 
	{
		return getTimeSpanValue(getProperties().ESTIMATED_HOURS);
	}

	/** Sets the estimated total work required on this task. */
	public void setEstimatedTotalWork(TimeSpan work) 
	{
		setTimeSpanValue(getProperties().ESTIMATED_HOURS, work);
	}

	/**
	 * Returns a unique identifier used by Microsoft Project to identify this
	 * Task.
	 */
	public int getUniqueID() 
	{
		return getIntegerValue(getProperties().UNIQUE_ID);
	}

	/**
	 * Returns the date on which the work on this task is scheduled to start.
	 */

	public Date getEstimatedStartDate() 
	{
		return getDateValue(getProperties().ESTIMATED_START);
	}

	/**
	 * Sets the date on which the work on this task is scheduled to start.
	 */

	public void setEstimatedStartDate(Date start) 
	{
		setValue(getProperties().ESTIMATED_START, start);
	}

	/** Returns the WBS associated with this Task. */
	public String getWBSCode() 
	{
		return getStringValue(getProperties().WBS_CODE);
	}

	/**
	 * Returns the date on which the work on this task is scheduled to end.
	 */
	public Date getEstimatedFinishDate() 
	{
		return getDateValue(getProperties().ESTIMATED_FINISH);
	}

	/**
	 * Sets the date on which the work on this task is scheduled to end.
	 */
	public void setEstimatedFinishDate(Date finish) 
	{
		setValue(getProperties().ESTIMATED_FINISH, finish);
	}

	/**
	 * Returns the file name from which this item was replicated.
	 */
	public String getMSProjectFileName()
	{
		return getStringValue(getProperties().MSPROJECT_FILENAME);
	}

	/**
	 * Returns the amount of actual work to date on this task.
	 */
	public TimeSpan getActualWorkToDate() 
	{
		return getTimeSpanValue(getProperties().ACTUAL_HOURS);
	}

	/**
	 * Returns the time at which this item was last imported from a Microsoft
	 * Project file.
	 */
	public DateTime getMSProjectLastUpdate() 
	{
		return getDateTimeValue(getProperties().MSPROJECT_LAST_UPDATE);
	}

	/**
	 * Returns the date on which the first work was performed on this task.
	 */
	public Date getActualStartDate() 
	{
		return getDateValue(getProperties().ACTUAL_START);
	}

	/**
	 * Sets the date on which the first work was performed on this task.
	 */
	public void setActualStartDate(Date date) 
	{
		setValue(getProperties().ACTUAL_START, date);
	}

	/**
	 * Returns the date on which the work on this task was finished.
	 */
	public Date getActualFinishDate() 
	{
		return getDateValue(getProperties().ACTUAL_FINISH);
	}

	/**
	 * Sets the date on which the work on this task was finished.
	 */
	public void setActualFinishDate(Date date) 
	{
		setValue(getProperties().ACTUAL_FINISH, date);
	}

	/**
	 * Returns the <b>StTaskResourceCount</b> property value for this task.
	 */
	public int getResourceCount() 
	{
		return getIntegerValue(getProperties().RESOURCE_COUNT);
	}

	/** Returns the users (resources) assigned to this task. */
	public User[] getResources() 
	{
		// The resource IDs are read as an integer array whose size comes from the
		// StTaskResourceCount property, then resolved to cached users.
		int[] userIDs = getIntegerArrayValue(getProperties().RESOURCE_COUNT,
				getProperties().RESOURCES);
		return toUserArray(userIDs);
	}

	/**
	 * Returns the <b>WorkRecCount</b> property value for this task.
	 */
	public int getWorkRecordCount() 
	{
		return getIntegerValue(getProperties().WORK_RECORD_COUNT);
	}

	/** Returns an the resource names assigned to this task. */
	public String[] getResourceNames() 
	{
		// For each resource, searches the server's user list by ID and takes that user's name. The
		// result keeps resource order; a resource not found on the server leaves a null entry, so
		// for resources 7 and 12 where only 7 exists the result is a name followed by null.
		User[] users = getResources();
		String[] sRet = new String[users.length];
		User[] serverUsers = getProject().getServer().getUsers();
		for (int j = 0; j < users.length; j++)
		{
			for (int i = 0; i < serverUsers.length; i++)
			{
				if (serverUsers[i].getID() == users[j].getID())
				{
					sRet[j] = serverUsers[i].getName();
					break;
				}
			}
		}
		return sRet;
	}

	/**
	 * Returns a value indicating whether the currently logged on user is
	 * assigned to this task.
	 */
	public boolean isMyTask() 
	{
		// Compares each resource ID with the session's user ID and returns at the first match; a
		// task with no resources returns false.
		User[] users = getResources();
		int userID = getServer().getSession().getUserID();
		for (int i = 0; i < users.length; i++)
		{
			if (users[i].getID() == userID)
			{
				return true;
			}
		}
		return false;
	}

	/** Returns a value indicating the lifecycle type associated with a task. */
	public LifeCycleType getLifeCycleType() 
	{
		getProject().getServer().getSupportedFeatures().verifyIsRelease120Server();
		EnumeratedValue[] evs = getEnumeratedValues(getProperties().LIFECYCLETYPE);
		return LifeCycleType.fromValue(evs.length == 0 ? null : evs[0]);
	}

	/**
	 * Sets the associated lifecycle type for this task.
	 * @param lifecycletype A valid <code>LifeCycleType</code>.
	 */
	public void setLifeCycleType(LifeCycleType lifecycletype) 
	{
		getProject().getServer().getSupportedFeatures().verifyIsRelease120Server();
		// Looks up the property by its internal name instead of the LIFECYCLETYPE field, then
		// stores the lifecycle ID as an Integer.
		setValue(getProperties().find("StTaskLifecyleType"), new Integer(
				lifecycletype.getID()));
	}

	/**
	 * Returns the origin of this task. (i.e., the product from which this
	 * artifact originated).
	 * @exclude KEEP OUT - Internal Use Only
	 */
	public Origin getOrigin()
	{
		// Only the first value is used; an empty array gives null.
		EnumeratedValue[] evs = getEnumeratedValues(getProperties().ORIGIN);
		return Origin.fromValue(evs.length == 0 ? null : evs[0]);
	}

	/**
	 * Sets the origin of this task. (i.e., the product from which this artifact
	 * originated).
	 * @exclude KEEP OUT
	 */
	public void setOrigin(Origin origin) 
	{
            // Only the property names are kept here; they go into the message, and the
            // non-MSPROJECT branch uses them to find the properties.
            String name   = "StTaskOrigin"; // for error message
            String origID = "StTaskGUID";
            String origName = getProperties().ORIGIN.getEnumDisplayName(origin.getID());

            // Origins other than Origin.MSPROJECT are written through super.setValue. This
            // bypasses Task.setValue, whose Origin branch would call back into this method. The
            // GUID is then cleared in the same way.
            if (origin != Origin.MSPROJECT)
            {
                super.setValue(getProperties().find(name), new Integer(origin.getID()));

                /* clear the GUID value */
                super.setValue(getProperties().find(origID), ""); 

                return;
            }
            // Origin.MSPROJECT cannot be set here: the code builds a formatted message naming the
            // origin property, the display name of the requested origin and the GUID property,
            // then throws.
            Object[] args = new Object[] { 
                name, 
                origName, 
                origID 
            };
            String message = Res.formatKey("MSPROJECT_ORIGIN_FMT", args);
            throw new IllegalArgumentException(message);
	}

	/**
	 * Retrieves the all/predecessor/successor links for multiple Tasks. This method may
	 * be more efficient than using <code>getPredecessorLinks</code> and
	 * <code>getSuccessorLinks</code> from the Task class when multiple Tasks
	 * will need the dependency information.
	 * 
	 * @exclude KEEP OUTs
	 */
	public static void populateTaskDependencies(Task[] tasks) 
	{
		if (tasks.length == 0)
			return;
		View view = tasks[0].getView();
		ViewConfiguration config = view.getConfiguration();
		view.getServer().getSupportedFeatures().verifyIsRelease120Server();
		for (int i = 1; i < tasks.length; i++)
        {
			View v = tasks[i].getView();
			if (!v.equals(view) || !v.getConfiguration().equals(config))
				throw new IllegalArgumentException("Task[]");
		}
		view.populateTaskDependencies(tasks);
    }

	/**
	 * <p>
	 * Preloads the work record information for a collection of tasks from the
	 * server. This method may be more efficient than using
	 * <code>getWorkRecords</code> from the
	 * <code>com.cylavan.Task</code> class when multiple tasks
	 * will need the work record information.
	 * </p>
	 * @param tasks An array of <code>Task</code> objects, all in the same view
	 * and view configuration.
	 */
	public static void populateWorkRecords(Task[] tasks)
	{
		// Same contract as populateTaskDependencies: nothing happens for an empty array, the
		// server must have release-12 features, and all tasks must share one view and
		// configuration before the view loads work records for them all.
		if (tasks.length == 0)
		{
			return;
		}
		View view = tasks[0].getView();
		ViewConfiguration config = view.getConfiguration();
		view.getServer().getSupportedFeatures().verifyIsRelease120Server();
		for (int i = 1; i < tasks.length; i++)
        {
			View v = tasks[i].getView();
			if (!v.equals(view) || !v.getConfiguration().equals(config))
				throw new IllegalArgumentException("Task[]");
		}
		view.populateWorkRecords(tasks);
    }

	/**
	 * <p>
	 * Returns the current status of this task. Configure your project
	 * to add or remove status values found here.
	 * </p>
	 * 
	 * @return The current status of a task during its life cycle.
	 */
	public Status getStatus() 
	{
		// Only the first value is used; Status.fromValue yields null only for an empty array or a
		// value not from a StatusProperty.
		EnumeratedValue[] evs = getEnumeratedValues(getProperties().STATUS);
		return Status.fromValue(evs.length == 0 ? null : evs[0]);
	}

	/**
	 * <p>
	 * Sets the current status of this task. Configure your project
	 * to add or remove status values found here.
	 * </p>
	 * @param status A valid <code>Status</code>.
	 */
	public void setStatus(Status status)
	{
		// The Status object is passed as is; StatusProperty.toEnumeratedValues converts it to the
		// property's own value.
		setValue(getProperties().STATUS, status);
	}

	/**
	 * Guards the linked-story step in update(): getLinkedStory clears it and update sets it back
	 * at the end, so the step runs at most once per update.
	 */
	boolean m_updateLinkedStory;

	/**
	 * When this task's status has a pending change, finds the story linked to it by an EXECUTION
	 * trace. It recomputes that story's status from the statuses of all tasks linked to the story.
	 * The story is returned only if its status now has a pending change; the caller updates it
	 * after the task.
	 */
	Story getLinkedStory()
	{
		m_updateLinkedStory = false;
		Story story = null;
		Story.Status oriStatus = null;
		// Fallbacks used when the project defines no not-started or completed values; otherwise
		// the first value the project lists for each category replaces them.
		Status lastNotStartedEnum = Status.PENDING;
		Status lastCompletedEnum = Status.FINISHED;
		Hashtable oriNotClosedStatus = new Hashtable();
		Task task = this;
		Status status = task.getStatus();
		// Returns null without touching the story when the task is new or has no status, when the
		// view is a MergePreview, when the server lacks release-13 features, or when the status
		// property has no pending change.
		if (task.isNew() || status == null || task.getView() instanceof MergePreview
				|| !task.getProject().getServer().
                          getSupportedFeatures().supportsReleaseThirteenZeroFeatures()
				|| !task.hasNewValue(task.getProperties().STATUS.getCacheIndex()))
		{
			return null;
		}

		// determine state of Task
		Status[] nsEnums = task.getProject().getStatus(Story.Status.NOT_STARTED);
		if (nsEnums.length > 0)
		{
			lastNotStartedEnum = nsEnums[0];
			if (status.getCode() == nsEnums[0].getCode())
			{
				oriStatus = Story.Status.NOT_STARTED;
			}
		}
		Status[] completedEnums = task.getProject().getStatus(Story.Status.COMPLETED);
		if (completedEnums.length > 0)
		{
			lastCompletedEnum = completedEnums[0];
			if (oriStatus == null && status.getCode() == completedEnums[0].getCode())
				oriStatus = Story.Status.COMPLETED;
		}
		Status[] cNEnums = task.getProject().getStatus(Story.Status.STARTED);
		for (int i = 0; i < cNEnums.length; i++)
		{
			// Every started value is recorded, whether or not it matches, so the later scan can
			// recognise started statuses of other tasks.
			oriNotClosedStatus.put(cNEnums[i], cNEnums[i]);
			if (oriStatus == null && status.getCode() == cNEnums[i].getCode())
				oriStatus = Story.Status.STARTED;
		}
		// A status in none of the three categories leaves oriStatus null, and the story is left
		// alone.
		if (oriStatus != null)
		{
			// get the parentstory
			Story.Type storyType = task.getServer().getTypes().STORY;
			// A view without stories cannot hold a link, so the trace scan is skipped.
			if (task.getView().getViewMembers(storyType).size() == 0) return null;
				
			// populate the trace end points
			Trace.Type traceType = task.getProject().getServer().getTypes().TRACE;
			// Preloads the source, target and trace-type properties of all traces in one populate
			// call before the loops read them trace by trace.
			traceType.ensureProperties();
			Trace.Type.PropertyCollection pc = (Trace.Type.PropertyCollection) traceType
					.getProperties();
			TraceCollection traces = task.getView().getTraces();
			com.cylavan.PropertyCollection tpc = new com.cylavan.PropertyCollection();
			tpc.add(pc.SOURCE);
			tpc.add(pc.TARGET);
			tpc.add(pc.TRACE_TYPE);
			traces.getCache().populate(tpc);

			// populate the status of all tasks in the view
			Task.Type taskType = task.getServer().getTypes().TASK;
			taskType.ensureProperties();
			Task.Type.PropertyCollection pc2 =
				(Task.Type.PropertyCollection) taskType.getProperties();
			ViewMemberCollection tasks = task.getView().getViewMembers(taskType);
			com.cylavan.PropertyCollection tpc_task =
				new com.cylavan.PropertyCollection();
			tpc_task.add(pc2.STATUS);
			tasks.getCache().populate(tpc_task);

			Trace[] traceArray = (Trace[]) traces.toArray(new Trace[0]);
			int linkedID = -1;
			// Takes the first EXECUTION trace with internal links at both ends that joins this
			// task to a story in either direction; only its VMID is kept.
			for (int i = 0; i < traceArray.length; i++)
			{
				Trace t = traceArray[i];
				if (!Trace.TraceType.EXECUTION.equals(t.getTraceType()) ||
                                    !t.getSource().isInternalLink() ||
                                    !t.getTarget().isInternalLink()) 
                                {
					continue;
				}
				if (t.getSource().getType() instanceof Task.Type
						&& t.getTarget().getType() instanceof Story.Type
						&& t.getSource().getVMID() == task.getVMID()) 
                                {
					linkedID = t.getTarget().getVMID();
					break;
				}
				if (t.getTarget().getType() instanceof Task.Type
						&& t.getSource().getType() instanceof Story.Type
						&& t.getTarget().getVMID() == task.getVMID()) 
                                {
					linkedID = t.getSource().getVMID();
					break;
				}
			}
			if (linkedID != -1)
				story = (Story) task.getView()
						.findViewMember(storyType, linkedID);
			if (story != null) // story is now keyed of the current task
			{
				Story.Status oldStatus = story.getStatus();
				// The story is changed only when its current status code differs from the category
				// the task's new status maps to.
				if (oldStatus.getCode() != oriStatus.getCode())
				{
					// Collects every task linked to the story by an EXECUTION trace, in either
					// direction. This task replaces its looked-up copy, so its unsaved new status
					// takes part in the decision.
					Vector taskVector = new Vector();
					for (int i = 0; i < traceArray.length; i++)
					{
						Trace t = traceArray[i];
						Task tas = null;
						if (!Trace.TraceType.EXECUTION.equals(t.getTraceType()) ||
                                                    !t.getSource().isInternalLink() ||
                                                    !t.getTarget().isInternalLink()) 
                                                {
							continue;
						}
						else if (t.getSource().getType() instanceof Task.Type
								&& t.getTarget().getType() instanceof Story.Type
								&& t.getTarget().getVMID() == story.getVMID()) 
                                                        {
							tas =
								(Task) task
										.getView()
										.findViewMember(
												taskType,
												t.getSource().getVMID());
						}
						else if (t.getTarget().getType() instanceof Task.Type
								&& t.getSource().getType() instanceof Story.Type
								&& t.getSource().getVMID() == story.getVMID()) 
                                                        {
							tas =
								(Task) task
										.getView()
										.findViewMember(
												taskType,
												t.getTarget().getVMID());
						}
						if (tas != null) 
                                                {								
							if (tas.getID() == getID()) 
                                                        {
								taskVector.add(this);
							}
							else {
								taskVector.add(tas);
							}

						}
					}
					Task[] tasksNew = (Task[]) taskVector.toArray(new Task[0]);
					boolean allNS = true;
					boolean allCom = true;
					// Tasks whose status falls in no category are skipped. Among the rest, any
					// non-not-started status clears allNS and any non-completed status clears
					// allCom. For example, {PENDING, FINISHED} clears both, giving STARTED;
					// {PENDING, PENDING} keeps allNS, giving NOT_STARTED when the story is not
					// already there.
					for (int i = 0; i < tasksNew.length; i++) 
                                        {
						Status oldBeginStatus = tasksNew[i].getStatus();
						if (lastNotStartedEnum.equals(oldBeginStatus) ||
                                                    lastCompletedEnum.equals(oldBeginStatus) ||
                                                    oriNotClosedStatus.containsKey(oldBeginStatus)) 
                                                {

							if (!lastNotStartedEnum.equals(oldBeginStatus))
								allNS = false;
							if (!lastCompletedEnum.equals(oldBeginStatus))
								allCom = false;
						}
					}
					if (allNS && !Story.Status.NOT_STARTED.equals(oldStatus))
					{
						story.setStatus(Story.Status.NOT_STARTED);
					}
					else if (allCom && !Story.Status.COMPLETED.equals(oldStatus))
					{
						story.setStatus(Story.Status.COMPLETED);
					}
					else
					{
						story.setStatus(Story.Status.STARTED);
					}
				}
			}
		}
		// A story whose status was not changed above, or that was never found, gives null, so
		// update() has nothing extra to save.
		return (story != null
				&& story.hasNewValue(((Story.Type.PropertyCollection) task.getProject()
						.getServer().getTypes().STORY.getProperties()).STATUS.getCacheIndex()))
				? story
				: null;
	}

	/** Returns the Microsoft Project dependency link imported to CylaVan. */
	public DateTime getDependencyLastUpdate() 
	{
		return getDateTimeValue(getProperties().WORK_DEPENDENCY_LAST_UPDATE);
	}

	/** Returns an array of <code>WorkRecord</code> objects 
	 * which have been performed on this task. */
	public WorkRecord[] getWorkRecords() 
	{
            // A task without a view is served from its own cache; otherwise the view answers.
            if (getView() == null) {
                return getMyWorkRecords();
            } else {
                return getView().getWorkRecords(this);
            }
	}

	/**
	 * Creates the view-member cache manager for the class ID if needed (the true argument), so the
	 * Task_Cache casts below have a cache to use.
	 */
	private ViewMember_CacheManager getViewMemberCache(Integer classID) {
		return getView().getViewConfigCacheManager().
			getViewMemberCacheManager(classID, true);
	}

	boolean isWorkRecordsCached() 
	{
		return m_cachedWorkRecords;
	}

	/**
	 * Asks the task cache whether this task's records are stale; the decision is made there, not
	 * here.
	 */
	boolean isWorkRecordsRefreshRequired() 
	{
		Item.Task_Cache cache =
			(Item.Task_Cache) getViewMemberCache(
					getType().getTypeID()).getCache();
		return cache.isWorkRecordsRefreshRequired(this);
	}

	boolean isTaskDependencyRefreshRequired() 
	{
		Item.Task_Cache cache =
			(Item.Task_Cache) getViewMemberCache(
					getType().getTypeID()).getCache();
		return cache.isTaskDependencyRefreshRequired(this);
	}

	/**
	 * Fills m_records once, then returns all its values in Hashtable order. Tasks from history
	 * fetch their records from the server through a CmdGetWorkRecords call. Other existing tasks
	 * first drop entries with positive IDs, keeping unsaved records under non-positive keys, and
	 * reload from the task cache. A new task skips loading and returns only its unsaved records.
	 */
	WorkRecord[] getMyWorkRecords()
	{
		if (isFromHistory()) 
                {
			if (!m_cachedWorkRecords) 
                        {
				TypedResource_Data[] recData =
					getWorkRecords(getServer(), new Task[]{this}, getView());
				for (int i = 0; i < recData.length; i++) 
                                {
					WorkRecord woRecord = new WorkRecord(this, recData[i]);
					m_records.put(new Integer(woRecord.getID()), woRecord);
				}
				m_cachedWorkRecords = true;
			}
		}
		else 
                {
			if (!m_cachedWorkRecords && !isNew()) 
                        {
				Integer[] keys =
					(Integer[]) m_records.keySet().toArray(new Integer[0]);
				Vector vNegativeIds = new Vector();
				for (int i = 0; i < keys.length; i++) 
                                {
					// Collects only keys above zero; temporary IDs of new records are negative and
					// so survive the reload.
					Integer key = keys[i];
					// Do not remove the new Work records in memory.
					if (key.intValue() > 0) vNegativeIds.add(key);
				}
				keys =
					(Integer[]) vNegativeIds.toArray(new Integer[0]);
				for (int i = 0; i < keys.length; i++) 
                                {
					Integer nID = keys[i];
					m_records.remove(nID);
				}
				Item.Task_Cache cache =
					(Item.Task_Cache) getViewMemberCache(
							getType().getTypeID()).getCache();
				// Records from the task cache are put under their own IDs, replacing entries
				// removed just above.
				WorkRecord[] recs = cache.getWorkRecords(this);
				for (int i = 0; i < recs.length; i++) 
                                {
					WorkRecord woRecord = recs[i];
					m_records.put(new Integer(woRecord.getID()), woRecord);
				}
				m_cachedWorkRecords = true;
			}
		}
		return (WorkRecord[]) m_records.values().toArray(new WorkRecord[0]);
	}

	/**
	 * Runs a CmdGetWorkRecords call for the given tasks on the server's TASK component and returns
	 * the raw record data. The command's pop also fills each task's m_records.
	 */
	final static TypedResource_Data[] getWorkRecords(Server server,Task[] arts,
			                     View view)
	{
		// The WORK_RECORD property collection is requested before the command runs; its result is
		// discarded.
		server.getTypes().WORK_RECORD.getProperties();

		CmdGetWorkRecords gwr = new CmdGetWorkRecords(server,arts,view);
		gwr.execute(server.useConnection(), server.getSession().getID(),
		   server.getViewSession(view).getID(), server.getComponentID(ServerComponentInfo.TASK));
	        return gwr.getWorkRecordsData();
	}

	/**
	 * Command macro fetching work records for one or more tasks. push writes the task IDs and a
	 * time, and pop reads the records. Each record goes both into a raw list and into its owning
	 * task's m_records, and a task-to-record-ID map is kept for getRecords.
	 */
	static final class CmdGetWorkRecords extends CommandMacro 
	{
	
		private Task [] m_tasks;
		private boolean m_cmdHasBulkSupport;
		private final Hashtable  m_taskToWorkrecords = new Hashtable();
		private final Hashtable m_originalTasks = new Hashtable();
		private Vector m_WorkRecords;
		private View m_view;
		private DateTime m_configTime;
		private Task.Type.PropertyCollection m_taskProperties;
	
		/**
		 * For existing tasks it reads the ID, modified time and record count values and records
		 * the view's configuration time; a call of only new tasks leaves m_configTime null. Each
		 * task is then indexed by its ID value so pop can find the owner of each record.
		 */
		public CmdGetWorkRecords(Server server, Task [] t,View view)
		{
			m_tasks = t;
			m_view = view;
			for (int it = 0; it != m_tasks.length; it++) {
			    Task task = m_tasks[it];
			    if (!task.isNew()) 
                            {
				task.getDefaultValue(task.getProperties().ID);
				task.getDefaultValue(task.getProperties().MODIFIED_TIME);
				task.getDefaultValue(task.getProperties().WORK_RECORD_COUNT);
				m_configTime = m_view.getConfigurationTime();
			    }
			}
			
			m_taskProperties = (Task.Type.PropertyCollection)server.getTypes().TASK.getProperties();
			// Whether the server accepts the bulk form is decided once here from its revision
			// levels; push writes a leading task count only in that case.
			m_cmdHasBulkSupport = SystemRevisionNumbers.equalOrGreater(
							server.getRevisionLevel(), server.getCommandAPIRevisionLevel(), (short)100, "1.93");
			for (int it = 0; it < m_tasks.length; it++)
                        {
				m_tasks[it].getDefaultValue(m_tasks[it].getProperties().ID);
			}
			
			for (int it = 0; it != m_tasks.length; it++)
                        {
				m_originalTasks.put(m_tasks[it].getDefaultValue(m_taskProperties.ID), m_tasks[it]);
			}
				
		}
		
		public Hashtable getRecords()
		{
			return m_taskToWorkrecords;
		}
		
		public TypedResource_Data [] getWorkRecordsData()
		{
			return (TypedResource_Data[])m_WorkRecords.toArray(new TypedResource_Data[0]);
		}
	
		public boolean isRetrySupported()
		{
			return true;
		}
	
		/**
		 * Layout: task count (bulk form only), one ID per task, then a time. One task sends its
		 * own modified time; several send the configuration time, or 0.0 when none was recorded.
		 * For two tasks on a bulk server that is count 2, two IDs, the configuration time.
		 */
		public void push(Command cmd) throws IOException
		{ 
		    int nLen = m_tasks.length; 
                    if (isBulkCommand()) cmd.writeInt(nLen); 
                    
                    for (int it = 0; it != nLen; it++) 
                    {
                        cmd.writeInt(((Integer) m_tasks[it].getDefaultValue(m_taskProperties.ID)).intValue());
                    }
                    double ttime;
                    if (m_tasks.length == 1) {
			ttime = ((DateTime) m_tasks[0].getDefaultValue(m_taskProperties.MODIFIED_TIME)).toOATime();
		    } else 
                    {
			ttime = (m_configTime == null) ? 0.0 : m_configTime.toOATime();
		    }
                    cmd.writeTime(ttime);
		}
		
		public boolean isBulkCommand()
		{
		    return m_cmdHasBulkSupport; 
		}
		
		/**
		 * Reads a record count and then each record. Every record is added to the raw list and the
		 * ID map, put into its owning task's m_records under its server ID, and that task is
		 * marked cached. Tasks that received no records get an empty set in the map but keep their
		 * cache flag unchanged.
		 */
		public void pop(Command cmd) throws IOException 
		{
		    m_WorkRecords = new Vector();
			int totalCount = cmd.readInt(); 
			for (int i = 0; i < totalCount; i++)
			{	
				TypedResource_Data trdata = readWorkRecord(cmd);
				m_WorkRecords.add(trdata);
				Integer taskID = (Integer)trdata.getByName("StWorkTaskID");
				Integer workRecID = Variant.toInteger(trdata.getID());
				mapTaskToWorkRec(taskID, workRecID);
				// The owner is looked up by the record's StWorkTaskID in the map built by the
				// constructor.
				Task orTask = (Task)m_originalTasks.get(taskID);
				orTask.m_records.put(new Integer(trdata.getID()), new WorkRecord(orTask, trdata));
				orTask.m_cachedWorkRecords = true;
			}
			
			for (int i = 0; i < m_tasks.length; i++) {
			    if (!m_taskToWorkrecords.containsKey(new Integer(m_tasks[i].getObjectID()))) {
				m_taskToWorkrecords.put(Variant.toInteger(m_tasks[i].getObjectID()), new HashSet());
			    }
			}
		}
		
		
		/**
		 * Adds the record ID to the task's set, creating the set on first use; a duplicate ID
		 * leaves the set unchanged.
		 */
		void mapTaskToWorkRec(Integer taskID, Integer workRecID)
		{
			Set s = (Set)m_taskToWorkrecords.get(taskID);
			if (s == null)
			{
				s = new HashSet();
			}
			s.add(workRecID);
			m_taskToWorkrecords.put(taskID, s);
		}
		
		private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10402, "TASK_CMD_GET_WORKRECS");
		CommandRoute getCommandRoute()
		{
			return m_route;
		}

        /**
         * Builds an empty record with the WORK_RECORD type's layout and lets WorkRecord.readGuts
         * fill it from the stream.
         */
        protected static TypedResource_Data readWorkRecord(Command cmd) throws IOException 
        {
            WorkRecord.Type type = cmd.getServer().getTypes().WORK_RECORD;
            TypedResource_Data trdata = new TypedResource_Data(type.getTypeData());
            WorkRecord.readGuts(cmd, trdata);
            return trdata;
        }
	}

	/**
	 * Deletes a work record from this task.
	 * 
	 * @param work
	 *            The <code>WorkRecord</code> to delete.
	 * 
	 * @see WorkRecord
	 */
	public void removeWorkRecord(WorkRecord work)
	{
		// A null argument goes to Assert.nullArgument.
		if (work == null)
			Assert.nullArgument("WorkRecord");
		// Existing records are loaded first so the membership check below sees the server's
		// records, not only new ones.
		if (!m_cachedWorkRecords && !isNew()) 
                {
			getWorkRecords();
		}
		if (!m_records.containsKey(new Integer(work.getID())))
			throw new IllegalArgumentException(Res
					.getString("TASK_REMOVEWORKRECORD"));
		Integer key = new Integer(work.getID());
		m_records.remove(key);
		// A record created since the last update is dropped from the new list and nothing is sent
		// for it. Any other record is queued in m_deletedRecords so CmdUpdateTask deletes it on
		// the server.
		WorkRecord deletedWork = findWorkRecord(m_newRecords, key);
		if (deletedWork != null) 
                {
			m_newRecords.remove(deletedWork);
		}
		else 
                {
			m_deletedRecords.put(key, work);
		}
	}

	/**
	 * Linear search by ID over a snapshot of the vector; returns the first match or null.
	 */
	private static WorkRecord findWorkRecord(Vector vWorkRec, int id)
	{
		Object[] o1 = vWorkRec.toArray();
		for (int it1 = 0; it1 < o1.length; it1++)
                {
			WorkRecord wo = (WorkRecord) o1[it1];
			if (wo.getID() == id)
                        {
				return wo;
			}
		}
		return null;
	}

	/**
	 * Returns an array of <code>TaskDependency</code> objects describing the
	 * tasks that must complete before this one can start.
	 * 
	 * @return An array of immediate predecessor <code>TaskDependency</code>
	 *         objects.
	 */
	public TaskDependency[] getPredecessorLinks()
	{
		// An uncached list is cleared before the fetch, so links added earlier through
		// addPredecessorLink no longer appear in it; they stay queued in m_newPredecessorLinks.
		// The flag is then set whichever fetch path ran.
		if (!m_cachedDependencyLinks)
		{
			m_predecessorLinks.clear();
			fetchTaskDependencies();
		}
		m_cachedDependencyLinks = true;
		return (TaskDependency[]) m_predecessorLinks
				.toArray(new TaskDependency[m_predecessorLinks.size()]);
	}

	/**
	 * Defines a predecessor/successor relationship for this task.
	 * 
	 * @param predecessorTaskID
	 *            ID of the predecessor task.
	 * @param lagTime
	 *            Lag time between the tasks.
	 * @param type
	 *            Type code for the relationship between the tasks.
	 */
	public void addPredecessorLink(int predecessorTaskID, int lagTime, int type) 
	{
		// The new link names this task as the successor by its current ID value; putObject
		// replaces an ID of -1 or below with the task's object ID before sending.
		int taskID = getIntegerValue(getProperties().ID);
		TaskDependency.Type depType =
			getServer().getTypes().TASK_DEPENDENCY;
		TaskDependency newLink =
			new TaskDependency(predecessorTaskID, taskID, lagTime, type, depType);
		// Fetching before appending matters because fetchMyDependencies clears both lists;
		// fetching afterwards would drop the new link from m_predecessorLinks.
		if (!m_cachedDependencyLinks) 
                {
			fetchTaskDependencies();
		}
		m_predecessorLinks.addElement(newLink);
		m_newPredecessorLinks.addElement(newLink);
	}

	/**
	 * Deletes a predecessor or successor dependency of this Task.
	 * 
	 * @param dependency
	 *            The <code>TaskDependency</code> to delete.
	 * 
	 * @see TaskDependency
	 */
	public void removeDependency(TaskDependency dependency)
	{
		if (dependency == null)
			Assert.nullArgument("TaskDependency");
		if (!m_cachedDependencyLinks)
			fetchTaskDependencies();
		// The predecessor list is tried first and the successor list only if that fails. A link
		// found in either is queued in m_deletedPredecessorLinks; one found in neither throws
		// IllegalArgumentException.
		if (!m_predecessorLinks.removeElement(dependency)
				&& !m_successorLinks.removeElement(dependency))
		{
			throw new IllegalArgumentException(Res
					.getString("TASK_REMOVEDEPENDENCY"));
		}
		m_deletedPredecessorLinks.addElement(dependency);
	}

	/**
	 * Returns an array of <code>TaskDependency</code> objects describing the
	 * tasks that can not start until this one completes. <br>
	 * This method triggers a lookup on the server if the cache of successor
	 * links has not already been populated.
	 * 
	 * @return An array of immediate successor <code>TaskDependency</code>
	 *         objects.
	 */
	public TaskDependency[] getSuccessorLinks()
	{
		// Unlike getPredecessorLinks, nothing is cleared here before the fetch.
		if (!m_cachedDependencyLinks)
			fetchTaskDependencies();
		m_cachedDependencyLinks = true;
		return (TaskDependency[]) m_successorLinks
				.toArray(new TaskDependency[m_successorLinks.size()]);
	}

	/** Assigns a user (or resource) to this task. */
	public void addResource(User resource) 
	{
		// A null resource is added as ID -1, the same code setResponsibility uses for no user.
		int addValueID = (resource != null) ? resource.getID() : -1;
		addToIntegerArray(getProperties().RESOURCE_COUNT, getProperties().RESOURCES,
				addValueID);
	}

	/** Removes a user (or resource) from this task. */
	public void removeResource( User value)
	{
		// A null user removes the entry -1.
		int removeValue = (value != null) ? value.getID() : -1;
		removeFromIntegerArray(getProperties().RESOURCE_COUNT,
				getProperties().RESOURCES, removeValue);
	}

	/**
	 * Updates this item on the server and in the cache.
	 */
	public void update() 
	{
		// For existing tasks the ID and modified time are read first.
		if (!isNew())
		{
			getDefaultValue(getProperties().ID);
			getDefaultValue(getProperties().MODIFIED_TIME);
                }
		Story oStory = null;
		// The linked story is computed before super.update, while hasNewValue can still report the
		// pending STATUS change that getLinkedStory requires.
		if (this.m_updateLinkedStory)
		{
			oStory = getLinkedStory();
		}
		// The temporary IDs of new records are saved now, because CmdUpdateTask.pop gives those
		// records their server IDs and re-puts them under the new keys.
		WorkRecord[] newRecs = (WorkRecord[]) m_newRecords
				.toArray(new WorkRecord[0]);
		int recCount = newRecs.length;
		int[] recIDs = new int[recCount];
		for (int i = 0; i < recCount; i++)
		{
			recIDs[i] = newRecs[i].getID();
		}
		super.update();
		// drop the entries stored under the temporary IDs of the new records
		for (int i = 0; i < recCount; i++)
			m_records.remove(new Integer(recIDs[i]));
		// Pending lists are replaced only after super.update returns.
		m_newRecords = new Vector();
		m_deletedRecords = new Hashtable();
		m_newPredecessorLinks = new Vector();
		m_deletedPredecessorLinks = new Vector();
		// The story is saved after the task, so its new status goes to the server only once the
		// task update has completed.
		if (oStory != null)
		{
		oStory.update();
		}
		m_updateLinkedStory = true;
	}

	WorkRecord[] getNewWorkRecords() 
	{
		return (WorkRecord[]) m_newRecords.toArray(new WorkRecord[m_newRecords
				.size()]);
	}

	/**
	 * Dirty records that are not new, so a new record that is also dirty is sent only once, as
	 * new.
	 */
	WorkRecord[] getModifiedWorkRecords()
	{
		Vector vRecords = new Vector();
		Object[] o = m_records.keySet().toArray();
		for (int i = 0; i < o.length; i++)
		{
			WorkRecord rec = (WorkRecord) m_records.get(o[i]);
			if (rec.isDirty() && findWorkRecord(m_newRecords, rec.getID()) == null)
			{
				vRecords.addElement(rec);
			}
		}
		return (WorkRecord[]) vRecords.toArray(new WorkRecord[vRecords.size()]);
	}

	WorkRecord[] getDeletedWorkRecords()
	{
		return (WorkRecord[]) m_deletedRecords.values().toArray(
				new WorkRecord[0]);
	}

	/**
	 * A task with no pending work-record change returns false; CmdUpdateTask uses this to choose
	 * its layout.
	 */
	boolean hasDirtyWorkRecords() 
	{
		return getNewWorkRecords().length != 0
				|| getDeletedWorkRecords().length != 0
				|| getModifiedWorkRecords().length != 0;
	}

	TaskDependency[] getNewPredecessorLinks() 
	{
		return (TaskDependency[]) m_newPredecessorLinks
				.toArray(new TaskDependency[m_newPredecessorLinks
						.size()]);
	}

	// dirty links among both the predecessor and the successor links
	TaskDependency[] getModifiedDependencies() 
	{
		// A link present in both lists would be returned twice.
		Vector vDepend = new Vector();
		TaskDependency[] depends =
			(TaskDependency[]) m_predecessorLinks
					.toArray(new TaskDependency[0]);
		for (int i = 0; i < depends.length; i++)
		{
			TaskDependency dep = depends[i];
			if (dep.isDirty())
			{
				vDepend.addElement(dep);
			}
		}
		depends = (TaskDependency[]) m_successorLinks.toArray(new TaskDependency[0]);
		for (int i = 0; i < depends.length; i++) 
                {
			TaskDependency dep = depends[i];
			if (dep.isDirty()) 
                        {
				vDepend.addElement(dep);
			}
		}
		return (TaskDependency[]) vDepend.toArray(new TaskDependency[vDepend.size()]);
	}

	TaskDependency[] getDeletedPredecessorLinks()
	{
		return (TaskDependency[]) m_deletedPredecessorLinks
				.toArray(new TaskDependency[m_deletedPredecessorLinks.size()]);
	}

	/**
	 * Any new, deleted or dirty link counts; isDirty and putObject's forceUpdate flag both depend
	 * on it.
	 */
	boolean hasDirtyDependencies() 
	{
		return getNewPredecessorLinks().length != 0
				|| getDeletedPredecessorLinks().length != 0
				|| getModifiedDependencies().length != 0;
	}

	private void fetchTaskDependencies() 
	{
	    // A task without a view fills its own lists; otherwise the view does the fetch.
	    if (getView() == null) {
		fetchMyDependencies();
	    } else {
		getView().fetchTaskDependencies(this);
	    }	
	}
	
	/**
	 * Clears both link lists. For an existing task it has the view populate dependencies for this
	 * one task, then copies predecessors and successors from the task cache. A new task ends with
	 * empty lists; either way it is marked cached.
	 */
	void fetchMyDependencies()
	{
		m_predecessorLinks.clear();
		m_successorLinks.clear();

		if (!isNew())
		{
			Task[] tasks = new Task[] { this };
			getView().populateTaskDependencies(tasks);
			Item.Task_Cache cache =
				(Item.Task_Cache) getViewMemberCache(
						getType().getTypeID()).getCache();
			TaskDependency[] deps = cache.getPredecessors(this);
			for (int i = 0; i < deps.length; i++)
			{
				m_predecessorLinks.addElement(deps[i]);
			}
			deps = cache.getSuccessors(this);
			for (int i = 0; i < deps.length; i++)
			{
				m_successorLinks.addElement(deps[i]);
			}
		}
		m_cachedDependencyLinks = true;
	}

	/**
	 * Command macro fetching dependency links for one or more tasks. It sends a selector
	 * (PREDECESSORS, SUCCESSORS or ALL), task IDs and a snapshot time, and turns each returned
	 * link into TypedResource_Data in TASK_DEPENDENCY layout. The task array must not be empty,
	 * since the constructor reads the first task's view.
	 */
	static final class CmdGetTaskDependencies extends CommandMacro
	{
		public static final int PREDECESSORS = 0;
		public static final int SUCCESSORS = 1;
		public static final int ALL = 2;

		private Task[] m_tasks;
		private Server m_server;
		TaskDependency.Type m_taskDependencyType;
		private int[] m_taskID;
		private double m_snapshotTime;
		private int m_type;
		private boolean m_cmdHasBulkSupport;
		private Vector m_taskDepData;
		private double m_configTime;

		public CmdGetTaskDependencies(Server server, Task[] tasks, int type)
		{
			m_tasks = tasks;
			m_type = type;
			m_server = server;
			m_taskDependencyType = m_server.getTypes().TASK_DEPENDENCY;
			// Bulk support is decided once from the server's revision levels and changes both the
			// push layout and the reply parsing.
			m_cmdHasBulkSupport = SystemRevisionNumbers.equalOrGreater(
                            server.getRevisionLevel(),server.getCommandAPIRevisionLevel(), (short)100, "1.93");
            View view = m_tasks[0].getView();
            m_configTime = (view.getConfigurationTime() == null ? 0.0 : view.getConfigurationTime().toOATime());
            
			// The bulk form uses the view's configuration time, or 0.0 when none is set. The
			// single form uses the first task's snapshot time, or the current time when that is
			// null.
			if (isBulkCommand()) 
			{
                m_snapshotTime = m_configTime;
            }
			else 
			{
				if (m_tasks[0].getSnapshotTime() != null)
				{
					m_snapshotTime = m_tasks[0].getSnapshotTime().toOATime();
				}
				else
				{
		    		DateTime	dt = new DateTime();
		    		m_snapshotTime = dt.toOATime();
				}
			}

			// Task IDs are read once here, so push sends the IDs as they were at construction.
			m_taskID = new int[m_tasks.length];
			for (int it = 0; it < m_tasks.length; it++)
			{
				m_taskID[it] =
					m_tasks[it].getIntegerValue(m_tasks[it].getProperties().ID);
			}
			m_taskDepData = new Vector();
		}

		public boolean isBulkCommand()
		{
			return m_cmdHasBulkSupport;
		}

		public Vector getDependencies()
		{
			return m_taskDepData;
		}

		public boolean isRetrySupported()
		{
			return true;
		}

		/**
		 * Layout: task count (bulk only), selector, one ID per task, snapshot time. For example, a
		 * bulk request for ALL links of two tasks writes 2, 2, both IDs, then the time.
		 */
		public void push(Command cmd) throws IOException
		{
			if (isBulkCommand()) cmd.writeInt(m_tasks.length);
			cmd.writeInt(m_type);
			for (int it = 0; it != m_tasks.length; it++)
			{
				cmd.writeInt(m_taskID[it]);
		}
			cmd.writeTime(m_snapshotTime);
		}

		/**
		 * Each link arrives as the five StDependency integers, copied into a TASK_DEPENDENCY
		 * record. Servers with release-12 features add creator and modifier IDs and times, which
		 * must be read in exactly this order to keep the stream aligned.
		 */
		public void pop(Command cmd) throws IOException
		{
			final int number = cmd.readInt();
			for (int i = 0; i < number; i++)
			{
				StDependency st = new StDependency();
				st.readGuts(cmd);
				TypedResource_Data trdata = new TypedResource_Data(m_taskDependencyType.getTypeData());
				trdata.putByName("StDependencyLagTime", Variant.toInteger(st.m_lagTime));
				trdata.putByName("StDependencyPredecessorID", Variant.toInteger(st.m_predecessorID));
				trdata.putByName("StDependencyType", Variant.toInteger(st.m_typeCode));
				trdata.putByName("StDependencyTaskID", Variant.toInteger(st.m_taskID));
				trdata.putByName("ID", Variant.toInteger(st.m_objectID));
				if (cmd.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
				{
					trdata.putByName("CreatedUserID", Variant.toInteger(cmd.readInt()));
					trdata.putByName("CreatedTime", Variant.toDateTime(new DateTime(cmd.readTime())));
					trdata.putByName("ModifiedUserID", Variant.toInteger(cmd.readInt()));
					trdata.putByName("ModifiedTime", Variant.toDateTime(new DateTime(cmd.readTime())));
				}
				m_taskDepData.addElement(trdata);
			}
			
			// the non-bulk reply ends with a list of task IDs, which is skipped
			if (!isBulkCommand())
			{
				int skip = cmd.readInt();
				for (int a = 0; a < skip; a++ )
				{
					// The value read is discarded.
					cmd.readInt();  // skip over 
				}
			}
		}

		Cacheable[] getTaskDepData()
		{
			return (Cacheable[]) m_taskDepData.toArray(new Cacheable[0]);
		}

		/**
		 * Route shared by every instance of this command.
		 */
		private final static CommandRoute route = new CommandRoute(
                    Integer.MIN_VALUE, 0, 10409, "TASK_CMD_GET_TASK_DEPENDENCIES");

                CommandRoute getCommandRoute() 
                {
                    return route;
                }
	}

	/**
	 * Whether the task is stale is computed before super.refresh, which may change that state. The
	 * cache flags are then cleared when the task was stale, and on every refresh against a
	 * release-12 server.
	 */
	void refresh(Property[] notifyProperties) {
		boolean stale = isRefreshRequired(notifyProperties);
		super.refresh(notifyProperties);
        
		if (stale || getServer().getSupportedFeatures().
                        supportsReleaseTwelveZeroFeatures())
		{
			resetCache();
		}
	}

	/**
	 * Only the flags are cleared; the lists stay until the next fetch replaces them.
	 */
	void resetCache() 
        {
		m_cachedWorkRecords = false;
		m_cachedDependencyLinks = false;
	}

	void setWorkRecordsDirty() 
        {
		m_cachedWorkRecords = false;
	}

	void setTaskDependenciesDirty() 
        {
		m_cachedDependencyLinks = false;
	}

	/**
	 * Replaces every collection with an empty one, so pending new and deleted records and links
	 * are lost, clears both flags, and drops this task from the task cache.
	 */
	void discardCachedMembers() 
        {
		m_records = new Hashtable();
		m_newRecords = new Vector();
		m_deletedRecords = new Hashtable();
		m_predecessorLinks = new Vector();
		m_successorLinks = new Vector();
		m_newPredecessorLinks = new Vector();
		m_deletedPredecessorLinks = new Vector();
		resetCache();
		Item.Task_Cache cache =
			(Item.Task_Cache) getViewMemberCache(
					getType().getTypeID()).getCache();
		cache.discard(this);
	}

	public void discard() 
	{
		// Task-local state is discarded before the superclass discards the item.
		discardCachedMembers();
		super.discard();
	}

	/**
	 * A task with unchanged properties but a pending work record or link change still reports
	 * dirty.
	 */
	public boolean isDirty()
	{
		return super.isDirty() || hasDirtyWorkRecords()
				|| hasDirtyDependencies();
	}

	/**
	 * Returns whether this item was imported from Microsoft Project.
	 */
	public boolean isReplicated() 
	{
		// Reference comparison with the shared constant. A same-server origin of ID 1 matches, but
		// a per-server copy built by Origin.fromValue for another server does not.
		return getOrigin() == Origin.MSPROJECT;
	}

	/**
	 * Declares whether this task as being from Microsoft Project or not.
	 * 
	 * @exclude KEEP OUT
	 */
	public void setReplicated(boolean replicatedFromMSP) 
	{
		// Only false succeeds: true asks setOrigin for Origin.MSPROJECT, which throws
		// IllegalArgumentException.
		setOrigin(replicatedFromMSP ? Origin.MSPROJECT : Origin.CYLAVAN);
	}

	public WorkRecord createWorkRecord(User performer) 
	{
		// The record is registered first, which gives it a temporary negative ID, and only then
		// gets its performer.
		WorkRecord wo = new WorkRecord(this);
		addMyWorkRecord(wo);
		wo.setWorkPerformedBy(performer);
		return wo;
	}

	void addMyWorkRecord(WorkRecord woRecord)
	{
            // IDs of zero or above are treated as already registered and left alone.
            if (woRecord.getID() >= 0) return; // already added
	    
            // Existing records are loaded first so that a later reload does not drop the new
            // record.
            if (!m_cachedWorkRecords && !isNew()) 
            {
                getWorkRecords();
            }
            Integer nKey = new Integer(woRecord.getID());
            // A record with a negative ID that is already present is removed from both collections
            // and registered again under a fresh ID.
            if (m_records.containsKey(nKey))
            {
		m_records.remove(nKey);
		m_newRecords.remove(woRecord);
            }

            // Pre-decrement: with the counter at -1, the record gets -2 and the counter stays at
            // -2.
            int nWorkRecID = --m_nextNewID;
            woRecord.setID(nWorkRecID);

            m_records.put(new Integer(nWorkRecID), woRecord);
            m_newRecords.addElement(woRecord);
	}

	/**
	 * Sends the task's properties and work-record changes in one CmdUpdateTask, then one command
	 * per new, dirty and deleted dependency link, in that order. Nothing here clears the pending
	 * lists; update() does that afterwards.
	 */
	CommandMacro putObject(SharedData sd, boolean unlockOptional) 
	{
		Property[] properties = sd.objectProperties;
		String strReason = sd.comment;
		Server server = getServer();
		View view = getView();
		
		// force the task update when its dependencies have changed
		boolean forceUpdate = false;
		// Pending link changes set forceUpdate, which CmdUpdateTask writes into its header when
		// there are no work-record changes.
		if ((getNewPredecessorLinks().length > 0)
			|| (getModifiedDependencies().length > 0)
			|| (getDeletedPredecessorLinks().length > 0))
		{
			forceUpdate = true;
		}
	
		saveContent(properties);
		CmdUpdateTask cmd =
			new CmdUpdateTask(this, properties, strReason, new TypedResource_Marshaler(), forceUpdate);
		cmd.execute(server.useConnection(), server.getSession().getID(), server
				.getViewSession(view).getID(), getType().getClassID());
	
		TaskDependency[] deps = getNewPredecessorLinks();
		int nLen = deps.length;
		if (nLen > 0) 
         {
			for (int it = 0; it < nLen; it++) 
            {
                TaskDependency dep = deps[it];
                // These commands run after CmdUpdateTask has executed. A link whose task ID is -1
                // or below gets this task's object ID before it is sent.
                if (dep.getTaskID() <= -1)
                    dep.cacheValue("StDependencyTaskID", new Integer(getObjectID()));
                
                CmdAddTaskDependency cmdAdd = new CmdAddTaskDependency(dep);
                cmdAdd.execute(server.useConnection(),server.getSession().getID(), 
                    server.getViewSession(view).getID(),server.getComponentID(ServerComponentInfo.TASK));
                
                // The server-assigned ID is cached on the link so later update or delete commands
                // can refer to it.
                dep.cacheValue("ID", new Integer(cmdAdd.getID()));
			}
		}	
	
		deps = getModifiedDependencies();
		nLen = deps.length;
		if (nLen > 0)
                {
			for (int i = 0; i < nLen; i++) 
                        {
                            TaskDependency dep = deps[i];
                            CmdUpdateTaskDependency cmdUpdate = new CmdUpdateTaskDependency(dep);
                            cmdUpdate.execute(server.useConnection(), server.getSession().getID(),
					server.getViewSession(view).getID(), server.getComponentID(ServerComponentInfo.TASK));
                        }
		}
	
		deps = getDeletedPredecessorLinks();
		nLen = deps.length;
		if (nLen > 0)
                {
			for (int i = 0; i < nLen; i++) 
                        {
                            TaskDependency dep = deps[i];
                            // Deletion sends only the link's ID value.
                            int depCID = ((Integer)dep.getDefaultValue(dep.getProperties().ID)).intValue();
                            new CmdDeleteTaskDependency(depCID)
					.execute(server.useConnection(), server.getSession().getID(),
							server.getViewSession(view).getID(), server.getComponentID(ServerComponentInfo.TASK));
                        }
		}
		return null;
	}

	/**
	 * Sends a link's current fields under its existing object ID; pop marks the link clean, so
	 * getModifiedDependencies stops returning it.
	 */
	private static final class CmdUpdateTaskDependency extends CommandMacro {

		private TaskDependency m_dependency;

		public CmdUpdateTaskDependency(TaskDependency dep) 
        {
			m_dependency = dep;
		}

		public boolean isRetrySupported()
		{
			return true;
		}

		public void push(Command cmd) throws IOException 
		{
			StDependency sdep = new StDependency();
			sdep.m_taskID = m_dependency.getTaskID();
			sdep.m_predecessorID = m_dependency.getPredecessorID();
			sdep.m_lagTime = m_dependency.getLagTime();
			sdep.m_typeCode = m_dependency.getPredecessorType().getID();
			sdep.m_objectID = ((Integer)m_dependency.getDefaultValue(m_dependency.getProperties().ID)).intValue();
			sdep.writeGuts(cmd);
		}

		public void pop(Command cmd) throws IOException
		{
			m_dependency.markClean(); // client-side only.
		}
    
	    private static final CommandRoute route = new CommandRoute(Integer.MIN_VALUE, 0, 10411, "TASK_CMD_UPDATE_TASK_PREDECESSOR");
	    CommandRoute getCommandRoute() {return route ;}
	}

	/**
	 * Command macro that saves one task. push writes a header, the task and parent VMIDs, the
	 * changed properties, the reason, the snapshot time, and optionally a work-record section. pop
	 * applies the new VMID, the snapshot time and the returned item values, then gives server IDs
	 * to new work records.
	 */
	private static final class CmdUpdateTask extends CommandMacro 
	{
		private Task m_task;

		private Property[] m_unsavedProperties;

		private int m_newVMID;

		private WorkRecord[] m_newRecs = null;

		private WorkRecord[] m_modifiedRecs = null;

		private WorkRecord[] m_deletedRecs = null;

		private TypedResource_Marshaler m_marshaler;

		private String m_reason = "";

		/**
		 * Set in push and read in pop, so pop reads a work-record section only when push wrote
		 * one.
		 */
		private boolean m_updatingWorkRecs = false;
		
		boolean m_forceUpdate = false;

		private com.cylavan.PropertyCollection m_properties;

		public CmdUpdateTask(Task task, Property[] properties, String reason,
				TypedResource_Marshaler marshaler, boolean forceUpdate)
		{
			m_task = task;
			m_unsavedProperties = properties;
			m_reason = reason;
			m_marshaler = marshaler;
			m_forceUpdate = forceUpdate;		
			m_properties = m_task.getType().getProperties();
		}

		public boolean isRetrySupported()
		{
			return isRetrySupportedForEditCommand();
		}

		public void push(Command cmd) throws IOException
		{
			// The first integer is 102 when work records are pending; otherwise it is 1 or 0
			// according to forceUpdate.
			if (m_task.hasDirtyWorkRecords()) {
				cmd.writeInt(102);
				m_updatingWorkRecs = true;
			} 
                        else {
				cmd.writeInt((m_forceUpdate) ? 1 : 0);
				m_updatingWorkRecs = false;
			}
			cmd.writeInt(m_task.getCommandVMID());
			// A disembodied task has no parent folder, so -1 is sent in place of the folder's
			// VMID.
			if (m_task.isDisembodied()){
			    cmd.writeInt(-1);
			}
			else
			{
			    cmd.writeInt(m_task.getParentFolder().getCommandVMID());
			}
			m_marshaler.writeItemProperties(m_task, m_unsavedProperties, cmd);
			cmd.writeString(m_reason);
			cmd.writeTime(m_task.getSnapshotTime().toOATime());
			// Work-record section: total count, each record's guts in the order new, modified,
			// deleted, the same total again, then one action code per record in the same order.
			// With one new and two deleted records: 3, three records, 3, then 0, 2, 2.
			if (m_task.hasDirtyWorkRecords()) 
                        {
				cmd.writeInt(102);
				m_newRecs = m_task.getNewWorkRecords();
				m_modifiedRecs = m_task.getModifiedWorkRecords();
				m_deletedRecs = m_task.getDeletedWorkRecords();
				cmd.writeInt(m_newRecs.length + m_modifiedRecs.length + m_deletedRecs.length);
				for (int it = 0; it < m_newRecs.length; it++)
                                {
					m_newRecs[it].writeGuts(cmd, m_properties);
				}
				for (int it = 0; it < m_modifiedRecs.length; it++) 
                                {
					m_modifiedRecs[it].writeGuts(cmd, m_properties);
				}
				for (int it = 0; it < m_deletedRecs.length; it++)
                                {
					m_deletedRecs[it].writeGuts(cmd, m_properties);
				}
				cmd.writeInt(m_newRecs.length + m_modifiedRecs.length + m_deletedRecs.length);

				// action codes: 0 = new, 1 = modified, 2 = deleted
				for (int it = 0; it < m_newRecs.length; it++)
                                {
					cmd.writeInt(0);
				}				
				for (int it = 0; it < m_modifiedRecs.length; it++)
                                {
					cmd.writeInt(1);
				}				
				for (int it = 0; it < m_deletedRecs.length; it++)
                                {
					cmd.writeInt(2);
				}
			}
			else 
                        {
				// Without pending records the section is replaced by a single 1.
				cmd.writeInt(1);
			}
		}

		public void pop(Command cmd) throws IOException 
		{
			m_newVMID = cmd.readInt();
		
			// Only a new task takes the VMID from the reply; an existing one keeps its own.
			if (m_task.isNew())
				m_task.setVMID(m_newVMID);

			double dt = cmd.readTime();

			m_task.setSnapshotTime(new DateTime(dt));

			m_marshaler.readItem(m_task, cmd, m_properties);
			if (m_updatingWorkRecs) 
			{
                            int waCount = cmd.readInt();
                            // The reply must list one ID per record sent; a mismatch is reported
                            // through Assert.internalError with all counts.
                            if (waCount != m_newRecs.length + m_modifiedRecs.length + m_deletedRecs.length)
                            {
                                Assert.internalError(new StringBuffer()
                                    .append("CmdUpdateTask.pop(), ")
                                    .append("count=").append(waCount)
                                    .append(", m_newRecs.length=").append(m_newRecs.length)
                                    .append(", m_modifiedRecs.length=").append(m_modifiedRecs.length)
                                    .append(", m_deletedRecs.length=").append(m_deletedRecs.length).append(".").toString());
                            }

                            // New records receive server IDs in the order they were sent and are
                            // put into m_records under those IDs. update() then removes the old
                            // temporary-ID entries.
                            for (int it = 0; it < m_newRecs.length; it++)
                            {
                                int recId = cmd.readInt();
                                m_newRecs[it].setID(recId);
                                m_task.m_records.put(new Integer(m_newRecs[it].getID()), m_newRecs[it]);
                            }
                            // IDs for modified and deleted records are read only to keep the
                            // stream aligned.
                            for (int it = 0; it < m_modifiedRecs.length; it++)
                            {
                                cmd.readInt();
                            }				
                            for (int it = 0; it < m_deletedRecs.length; it++)
                            {
                                cmd.readInt();
                            }
			}
		}
    
    	private final static CommandRoute route = new CommandRoute(
            Integer.MIN_VALUE, 0x00080000, 0x07d4, "PROJ_CMD_UPDATE_ITEM");
        CommandRoute getCommandRoute() {return route ;}
	}

	/**
	 * Creates one dependency link on the server; push sends -1 as the object ID, and pop reads
	 * back the ID the server assigned.
	 */
	private static final class CmdAddTaskDependency extends CommandMacro
	{
		private TaskDependency m_dependency;
		private int m_ID;

		public CmdAddTaskDependency(TaskDependency dep)
		{
			m_dependency = dep;
		}

		public int getID()
		{
			return m_ID;
		}

		public boolean isRetrySupported()
		{
			return isRetrySupportedForEditCommand();
		}

		public void push(Command cmd) throws IOException
		{
			StDependency sdep = new StDependency();
			sdep.m_taskID = m_dependency.getTaskID();
			sdep.m_predecessorID = m_dependency.getPredecessorID();
			sdep.m_lagTime = m_dependency.getLagTime();
			sdep.m_typeCode = m_dependency.getPredecessorType().getID();
			sdep.m_objectID = -1;
			sdep.writeGuts(cmd);
		}

		public void pop(Command cmd) throws IOException 
		{
			m_ID = cmd.readInt();
		}
        
	    private static final CommandRoute route = new CommandRoute(
                Integer.MIN_VALUE, 0, 10410, "TASK_CMD_ADD_TASK_PREDECESSOR");
	    CommandRoute getCommandRoute() { return route ;}
	}

	/**
	 * Deletes one link by object ID; the reply carries nothing that pop reads.
	 */
	private static final class CmdDeleteTaskDependency extends CommandMacro
	{
		private int m_ID;

		public CmdDeleteTaskDependency(int id) 
		{
			m_ID = id;
		}

		public boolean isRetrySupported()
		{
			return isRetrySupportedForEditCommand();
		}

		public void push(Command cmd) throws IOException 
		{
			cmd.writeInt(m_ID);
		}

		public void pop(Command cmd) throws IOException 
		{
		}
        
	    private static final CommandRoute route = new CommandRoute(
                Integer.MIN_VALUE, 0, 10408, "TASK_CMD_DELETE_TASK_PREDECESSOR");
	    CommandRoute getCommandRoute() { return route ;}
	}

	/**
	 * The five integers of a dependency, written and read in the same order: task, predecessor,
	 * lag, type code, object ID.
	 */
	private static final class StDependency 
	{
		public int m_taskID;

		public int m_predecessorID;

		public int m_lagTime;

		public int m_typeCode;

		public int m_objectID;

		public void readGuts(Command cmd) throws IOException
		{
			m_taskID = cmd.readInt();
			m_predecessorID = cmd.readInt();
			m_lagTime = cmd.readInt();
			m_typeCode = cmd.readInt();
			m_objectID = cmd.readInt();
		}

		public void writeGuts(Command cmd) throws IOException
		{
			cmd.writeInt(m_taskID);
			cmd.writeInt(m_predecessorID);
			cmd.writeInt(m_lagTime);
			cmd.writeInt(m_typeCode);
			cmd.writeInt(m_objectID);
		}
	}

        /**
         * When the type has no StTaskProcessUsage property, the write goes to the
         * "Usr_TaskProcessUsage" property instead.
         */
        public void setUsage(Task.ProcessUsage poUsage) {
          Property f = getProperties().PROCESS_USAGE;
          if (f == null)
            f = getProperties().find("Usr_TaskProcessUsage");
          setValue(f, poUsage);
        }

        /**
         * Uses the same fallback property as setUsage. It returns OTHER when neither property
         * exists or the stored value is empty, and otherwise maps the first value's code through
         * ProcessUsage.get.
         */
        public Task.ProcessUsage getUsage() {
          Property field = getProperties().PROCESS_USAGE;
          if (field == null) {
            field = getType().getProperties().find("Usr_TaskProcessUsage");
          }
          if (field == null) return Task.ProcessUsage.OTHER;
            EnumeratedValue[] evs = (EnumeratedValue[]) getDefaultValue(field);
          if (evs.length == 0)
            return Task.ProcessUsage.OTHER;
          Task.ProcessUsage usage = Task.ProcessUsage.get(evs[0]);

          return usage;
        }

        /**
         * A task counts as a process task for any usage except OTHER, including when getUsage
         * falls back to OTHER.
         */
        public boolean isProcessTask() {
          return !getUsage().equals(Task.ProcessUsage.OTHER);
        }

	/**
	 * Returns a textual representation the task.
	 * 
	 * @return the textual representation of the task.
	 */
	public String toString() 
	{
	    // Returns the task name, so a task with no name yields whatever getStringValue returns for
	    // it.
	    return getName();
	}

}
