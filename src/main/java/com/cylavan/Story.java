/*
 * Models a story work item and gives typed access to its stored properties. The live Story reads
 * and writes each value through its per-server Story.Type. That type builds each property object
 * from its internal name and caches them once in a PropertyCollection. The nested WebCacheStory
 * proxy reads from the wrapped live story and sends most writes through the artifact cache by
 * property-name string. Enumerated fields are stored as integer codes: nested value classes turn
 * codes into shared constants, and the matching Type properties turn constants back into server
 * values. Links to tasks and sprints are worked out from traces, not from stored properties.
 */
package com.cylavan;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Live story item in a tree; every typed getter and setter below goes through getProperties(), so
 * the Type's cached property objects decide which stored field each call touches.
 */
public class Story extends TreeItem {

    /**
     * Passes Type.NAME ("Story") as the type name, the same string WebCacheStory.create later
     * passes to findType, so both sides resolve the same server type.
     */
    Story(Server server, View view) {
        super(Type.NAME, server, view);
    }

    /**
     * Builds a story from an existing one through the TreeItem copy constructor, then calls
     * setLast on the new instance before returning.
     */
    public Story(Story story) {
        super(story);
        super.setLast();
    }

    /**
     * Creates a new story inside the given folder using the STORY type registered on that folder's
     * server; the cast holds as long as that type's createItem yields Story instances.
     */
    public static Story create(Folder folder) {
        return (Story) folder.getServer().getTypes().STORY.createItem(folder);
    }

    /**
     * Supplies the cache proxy for this story; WebCacheStory keeps this live object as
     * m_liveObject, which its getters read from directly.
     */
    LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
        return new WebCacheStory(context, this);
    }

    /**
     * The cast relies on Type.newPropertyCollection, which builds a Story.Type.PropertyCollection,
     * so its named fields such as RISK and STATUS can be used without a lookup.
     */
    public Type.PropertyCollection getProperties() {
        return (Type.PropertyCollection) getType().getProperties();
    }

    /**
     * <p>Web cache proxy of a <code>Story</code>. Reads go to the underlying story, writes go through the cache.</p>
     */
    public static class WebCacheStory extends TreeItem.WebCacheTreeItem {

        /**
         * Package-private; callers outside the package get proxies through Story.getProxy or the
         * static create methods.
         */
        WebCacheStory(ArtifactCacheManager.Context context, Story story) {
            super(context, story);
        }

        /**
         * Creates a new story under the cached folder by finding the "Story" type on the context's
         * server by name; that name has to match Type.NAME or the lookup will not find this type.
         */
        public static WebCacheStory create(ArtifactCacheManager.Context context, Folder.WebCacheFolder folder) {
            return (WebCacheStory) TreeItem.WebCacheTreeItem.create(context, folder,
                    (TreeItem.Type.WebCacheTreeItemType) context.getServer().findType("Story"));
        }

        /**
         * Builds a proxy from an existing story proxy by delegating to the generic tree-item
         * create; the result is cast back to WebCacheStory.
         */
        public static WebCacheStory create(ArtifactCacheManager.Context context, WebCacheStory story) {
            return (WebCacheStory) TreeItem.WebCacheTreeItem.create(context, story);
        }

        /**
         * Unwraps the live story that backs this proxy, for callers in the package that need the
         * underlying object.
         */
        Story getStory() {
            return (Story) m_liveObject;
        }

        /**
         * Each plain getter in this class reads the live story directly, while the matching setter
         * calls setValue with a property internal name; a value set through the cache is not
         * passed to the live object by any line shown here.
         */
        public String getName() {
            return ((Story) m_liveObject).getName();
        }

        /**
         * The string "Name" has to equal the internal name handled by Type.getProperty, the same
         * way every other literal passed to setValue below does.
         */
        public void setName(String name) {
            setValue("Name", name);
        }

        public String getDescription() {
            return ((Story) m_liveObject).getDescription();
        }

        public void setDescription(String description) {
            setValue("Description", description);
        }

        /**
         * Wraps the live story's rich description in a cache proxy built for this context; a story
         * with no rich description returns null instead of an empty wrapper.
         */
        public Content.WebCacheContent getRichDescription() {
            Content richDescription = ((Story) m_liveObject).getRichDescription();
            if (richDescription == null) return null;
            return new Content.WebCacheContent(m_context, richDescription);
        }

        /**
         * Unwraps the proxy to its underlying Content before storing it, so the cache holds the
         * live content object; a null argument stores null and clears the value.
         */
        public void setRichDescription(Content.WebCacheContent content) {
            Content value = null;
            if (content != null) value = content.getContent();
            setValue("RichDescription", value);
        }

        public String getAcceptanceCriteria() {
            return ((Story) m_liveObject).getAcceptanceCriteria();
        }

        public void setAcceptanceCriteria(String criteria) {
            setValue("AcceptanceCriteria", criteria);
        }

        /**
         * Returns the shared constant, or a null result from EstimatedPoints.fromID when the
         * stored code matches none of the known point values.
         */
        public EstimatedPoints getEstimatedPoints() {
            return ((Story) m_liveObject).getEstimatedPoints();
        }

        public void setEstimatedPoints(EstimatedPoints points) {
            setValue("EstimatedPoints", points);
        }

        public String getNotes() {
            return ((Story) m_liveObject).getNotes();
        }

        public void setNotes(String notes) {
            setValue("Notes", notes);
        }

        public Risk getRisk() {
            return ((Story) m_liveObject).getRisk();
        }

        public void setRisk(Risk risk) {
            setValue("Risk", risk);
        }

        public StoryType getStoryType() {
            return ((Story) m_liveObject).getStoryType();
        }

        public void setStoryType(StoryType type) {
            setValue("StoryType", type);
        }

        public StoryValue getStoryValue() {
            return ((Story) m_liveObject).getStoryValue();
        }

        public void setStoryValue(StoryValue value) {
            setValue("StoryValue", value);
        }

        public StreamState getStreamState() {
            return ((Story) m_liveObject).getStreamState();
        }

        public void setStreamState(StreamState state) {
            setValue("StreamState", state);
        }

        /**
         * Order and rank are separate double fields stored under "StoryOrder" and "Rank"; setting
         * one does not change the other.
         */
        public double getOrder() {
            return ((Story) m_liveObject).getOrder();
        }

        public double getRank() {
            return ((Story) m_liveObject).getRank();
        }

        /**
         * The double is boxed because setValue takes an object; for example setRank(2.5) stores
         * Double 2.5 under "Rank".
         */
        public void setRank(double rank) {
            setValue("Rank", new Double(rank));
        }

        /**
         * The property name here is "StoryOrder", not "Order", which matches
         * StoryOrderProperty.NAME.
         */
        public void setOrder(double order) {
            setValue("StoryOrder", new Double(order));
        }

        /**
         * Unlike the other getters, this reads through the cache with getValue, so the result has
         * to already be a User.WebCacheUser for the cast to hold.
         */
        public User.WebCacheUser getSponsor() {
            return (User.WebCacheUser) getValue("Sponsor");
        }

        /**
         * Stores the unwrapped live user, not the proxy; passing null clears the sponsor instead
         * of throwing.
         */
        public void setSponsor(User.WebCacheUser user) {
            setValue("Sponsor", user != null ? user.m_liveObject : null);
        }

        /**
         * Tags and incoming streams are multi-valued enumerated properties read through the cache
         * as arrays of raw EnumeratedValue, with no typed constant class.
         */
        public EnumeratedValue[] getTags() {
            return (EnumeratedValue[]) getValue("Tag");
        }

        public void setTags(EnumeratedValue[] tags) {
            setValue("Tag", tags);
        }

        /**
         * Uses the internal name "IncomingStream", which matches IncomingStreamProperty.NAME.
         */
        public EnumeratedValue[] getIncomingStreams() {
            return (EnumeratedValue[]) getValue("IncomingStream");
        }

        public void setIncomingStreams(EnumeratedValue[] streams) {
            setValue("IncomingStream", streams);
        }

        /**
         * Read-only here: the live story's setStatus is package-private, and this proxy exposes no
         * setter for it.
         */
        public Status getStatus() {
            return ((Story) m_liveObject).getStatus();
        }

        /**
         * Asks the artifact cache for the items at the far end of this story's traces, filtered to
         * the server's TASK type and to what the context's user may see.
         */
        public Task.WebCacheTask[] getTasks() {
            ViewMember[] endPoints = m_context.getArtifactCache()
                    .getTraceEndPoints(m_context.getUserEx(), (ViewMember) m_liveObject,
                            m_context.getServerEx().getTypes().TASK);
            // The result keeps the order and the length of the end-point array; an empty array
            // gives an empty result, never null.
            Task.WebCacheTask[] tasks = new Task.WebCacheTask[endPoints.length];
            for (int i = 0; i < endPoints.length; i++) {
                // Each end point is cast to Task and wrapped through its own getProxy, so the
                // filter passed above has to return only tasks.
                tasks[i] = (Task.WebCacheTask) ((Task) endPoints[i]).getProxy(m_context);
            }
            return tasks;
        }

        /**
         * Wraps each live release view in a proxy for this context, keeping the order the live
         * story returns.
         */
        public View.WebCacheView[] getTargetReleases() {
            View[] releases = ((Story) m_liveObject).getTargetReleases();
            View.WebCacheView[] views = new View.WebCacheView[releases.length];
            for (int i = 0; i < releases.length; i++) {
                views[i] = (View.WebCacheView) releases[i].getProxy(m_context);
            }
            return views;
        }

        /**
         * Converts the proxy views back to live views and writes straight to the live story
         * instead of through setValue.
         */
        public void setTargetReleases(View.WebCacheView[] views) {
            // Null is treated as "no releases", so the live story receives an empty array and the
            // stored list is cleared.
            if (views == null) views = new View.WebCacheView[0];
            View[] releases = new View[views.length];
            for (int i = 0; i < views.length; i++) {
                releases[i] = views[i].getView();
            }
            // makeWritable is called before the direct write to the live object, because this
            // write does not pass through the cache's setValue path.
            makeWritable();
            ((Story) m_liveObject).setTargetReleases(releases);
        }

        /**
         * <p>Returns the sprint this story is traced to, or <code>null</code> unless exactly one sprint is linked.</p>
         */
        public Sprint.WebCacheSprint getParentSprint() {
            // Works the same way as getTasks, but filtered to the SPRINT type.
            ViewMember[] endPoints = m_context.getArtifactCache()
                    .getTraceEndPoints(m_context.getUserEx(), (ViewMember) m_liveObject,
                            m_context.getServerEx().getTypes().SPRINT);
            Sprint sprint = null;
            // Zero or several linked sprints both give null; for example, a story traced to two
            // sprints yields null here, while the live Story.getParentSprint returns the first one
            // it meets.
            if (endPoints.length == 1) sprint = (Sprint) endPoints[0];
            if (sprint != null) return new Sprint.WebCacheSprint(m_context, sprint);
            return null;
        }
    }

    /**
     * <p>The valid values of the <code>Risk</code> Property of a <code>Story</code>. See {@link #getRisk()} and {@link
     * #setRisk(com.cylavan.Story.Risk)}.</p>
     *
     * @see #getRisk()
     * @see #setRisk(com.cylavan.Story.Risk)
     */
    public final static class Risk extends EnumeratedValue {
        /**
         * Stored code of this risk level; equals and hashCode use only this field.
         */
        private final int m_id;

        private Risk(int id) {
            m_id = id;
        }

        public int getID() {
            return m_id;
        }

        public int getCode() {
            return getID();
        }

        /**
         * Codes run from LOW=100 to HIGH=102, so fromID(101) gives MEDIUM and any code outside
         * 100..102 gives null.
         */
        public static final Risk
                HIGH = new Risk(102),
                MEDIUM = new Risk(101),
                LOW = new Risk(100);

        /**
         * Lookup table scanned by fromID and fromValue, ordered from lowest to highest risk.
         */
        public static final Risk ALL[] = {
                LOW, MEDIUM, HIGH
        };

        /**
         * Linear search over ALL that returns the shared constant with the matching code, or null
         * when there is none.
         */
        public static Risk fromID(int i) {
            for (final Risk ALL1 : ALL)
                if (ALL1.getID() == i)
                    return ALL1;
            return null;
        }


        /**
         * <p>Returns the constant matching the given value, preferring one from the same server. See {@link
         * com.cylavan.EnumeratedValue#sameServer(com.cylavan.EnumeratedValue, com.cylavan.EnumeratedValue)}.</p>
         *
         * @see com.cylavan.EnumeratedValue#sameServer(com.cylavan.EnumeratedValue, com.cylavan.EnumeratedValue)
         */
        public static Risk fromValue(EnumeratedValue v) {
            // Only values whose parent property is a RiskProperty are accepted; a value from any
            // other property, or a null value, falls through to the final null return.
            if ((v != null) && (v.getParentProperty() instanceof Type.RiskProperty)) {
                // Looks for a constant with the same code that sameServer reports as matching the
                // given value.
                for (final Risk ALL1 : ALL)


                    if ((ALL1.getID() == v.getCode()) && EnumeratedValue.sameServer(ALL1, v)) {
                        // Copies the server's value data into the shared constant before returning
                        // it, so the constant now carries what v carried.
                        v.copyInto(ALL1);
                        return ALL1;
                    }
            }

            // No constant matched on both code and server, so a fresh Risk is built with v's code
            // and filled from v; it is still equal to the constant with that code because equals
            // compares codes only.
            if ((v != null) && (v.getParentProperty() instanceof Type.RiskProperty)) {
                final Risk t = new Risk(v.getCode());
                v.copyInto(t);
                return t;
            }
            return null;
        }


        /**
         * Two risks are equal exactly when their codes match, so a fresh instance from fromValue
         * with code 102 equals HIGH.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof Risk)
                return (m_id == ((Risk) obj).m_id);
            return false;
        }


        /**
         * Returns the code, which keeps hashCode consistent with the code-only equals.
         */
        public int hashCode() {
            return m_id;
        }

        private static final long serialVersionUID = 8837764310095687250L;
    } // Risk

    /**
     * <p>The valid values of the <code>StoryValue</code> Property of a <code>Story</code>. See {@link #getStoryValue()}
     * and {@link #setStoryValue(com.cylavan.Story.StoryValue)}.</p>
     *
     * @see #getStoryValue()
     * @see #setStoryValue(com.cylavan.Story.StoryValue)
     */
    public final static class StoryValue extends EnumeratedValue {
        /**
         * Code of this value level, used on its own by equals and hashCode.
         */
        private final int m_id;

        private StoryValue(int id) {
            m_id = id;
        }

        public int getID() {
            return m_id;
        }

        public int getCode() {
            return getID();
        }

        /**
         * Uses the same 100..102 code range as Risk; codes are compared only within this class, so
         * StoryValue.HIGH never equals Risk.HIGH.
         */
        public static final StoryValue
                HIGH = new StoryValue(102),
                MEDIUM = new StoryValue(101),
                LOW = new StoryValue(100);

        public static final StoryValue ALL[] = {
                LOW, MEDIUM, HIGH
        };

        /**
         * Returns the shared constant for the code, or null for a code outside 100..102.
         */
        public static StoryValue fromID(int i) {
            for (final StoryValue ALL1 : ALL)
                if (ALL1.getID() == i)
                    return ALL1;
            return null;
        }


        /**
         * <p>Returns the constant matching the given value, preferring one from the same server. See {@link
         * com.cylavan.EnumeratedValue#sameServer(com.cylavan.EnumeratedValue, com.cylavan.EnumeratedValue)}.</p>
         *
         * @see com.cylavan.EnumeratedValue#sameServer(com.cylavan.EnumeratedValue, com.cylavan.EnumeratedValue)
         */
        public static StoryValue fromValue(EnumeratedValue v) {
            // Follows the same pattern as Risk.fromValue: a shared constant from the same server
            // first, otherwise a new instance, but only for values of a StoryValueProperty.
            if ((v != null) && (v.getParentProperty() instanceof Type.StoryValueProperty)) {
                for (final StoryValue ALL1 : ALL)


                    if ((ALL1.getID() == v.getCode()) && EnumeratedValue.sameServer(ALL1, v)) {
                        // The shared constant takes on the server value's data before it is handed
                        // back.
                        v.copyInto(ALL1);
                        return ALL1;
                    }
            }

            // Reached when no constant matches on both code and server; the new instance is built
            // from v's code and data.
            if ((v != null) && (v.getParentProperty() instanceof Type.StoryValueProperty)) {
                final StoryValue t = new StoryValue(v.getCode());
                v.copyInto(t);
                return t;
            }
            return null;
        }


        /**
         * Equality by code alone, matching hashCode below.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof StoryValue)
                return (m_id == ((StoryValue) obj).m_id);
            return false;
        }


        public int hashCode() {
            return m_id;
        }

        private static final long serialVersionUID = 8837764310095687250L;
    } // StoryValue

    /**
     * Stream state of a story, with codes starting at 0 instead of the 100-based codes used by the
     * other value classes.
     */
    public final static class StreamState extends EnumeratedValue {
        private final int m_id;

        private StreamState(int id) {
            m_id = id;
        }

        public int getID() {
            return m_id;
        }

        public int getCode() {
            return getID();
        }

        /**
         * Codes 0 through 3; fromID(2) gives ACCEPTED, and fromID(4) gives null.
         */
        public static final StreamState NOT_STREAMED = new StreamState(0);
        public static final StreamState PENDING = new StreamState(1);
        public static final StreamState ACCEPTED = new StreamState(2);
        public static final StreamState REJECTED = new StreamState(3);

        public static final StreamState ALL[] = {
                NOT_STREAMED, PENDING, ACCEPTED, REJECTED
        };

        /**
         * Linear search over ALL; unknown codes give null.
         */
        public static StreamState fromID(int i) {
            for (final StreamState ALL1 : ALL)
                if (ALL1.getID() == i)
                    return ALL1;
            return null;
        }

        /**
         * Accepts only values owned by a StreamStateProperty; others, and null, return null.
         */
        public static StreamState fromValue(EnumeratedValue value) {

            if ((value != null) && (value.getParentProperty() instanceof Type.StreamStateProperty)) {

                for (final StreamState ALL1 : ALL) {

                    // A constant is reused only when both its code and its server match the given
                    // value.
                    if ((ALL1.getID() == value.getCode()) && EnumeratedValue.sameServer(ALL1, value)) {

                        // Loads the server value's data into the shared constant that is about to
                        // be returned.
                        value.copyInto(ALL1);
                        return ALL1;

                    }
                }
            }

            // Builds a separate instance when no shared constant matched; for a code such as 7 it
            // still returns a StreamState with code 7, unlike fromID.
            if ((value != null) && (value.getParentProperty() instanceof Type.StreamStateProperty)) {

                final StreamState t = new StreamState(value.getCode());
                value.copyInto(t);
                return t;

            }
            return null;

        }

        /**
         * Equal when codes match, whether the object is a shared constant or an instance built by
         * fromValue.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (obj instanceof StreamState)
                return (m_id == ((StreamState) obj).m_id);

            return false;
        }

        public int hashCode() {
            return m_id;
        }

        private static final long serialVersionUID = -5867807772999881343L;
    }

    /**
     * Kind of story, with codes from 100 to 104.
     */
    public static final class StoryType extends EnumeratedValue {
        private final int m_id;

        private StoryType(int id) {
            m_id = id;
        }

        public int getID() {
            return m_id;
        }

        public int getCode() {
            return getID();
        }

        /**
         * USER_STORY=100 up to DEFECT=104; fromID(102) gives EPIC.
         */
        public static final StoryType USER_STORY = new StoryType(100);
        public static final StoryType TECHNICAL_TODO = new StoryType(101);
        public static final StoryType EPIC = new StoryType(102);
        public static final StoryType THEME = new StoryType(103);
        public static final StoryType DEFECT = new StoryType(104);

        public static final StoryType ALL[] = {USER_STORY, TECHNICAL_TODO, EPIC, THEME, DEFECT};

        /**
         * Returns the constant with the given code, or null when no constant in ALL has it.
         */
        public static StoryType fromID(int i) {
            for (final StoryType ALL1 : ALL)
                if (ALL1.getID() == i)
                    return ALL1;
            return null;
        }

        /**
         * Reuses a shared constant from the same server when one exists, otherwise builds a new
         * one; only values of a StoryTypeProperty are converted.
         */
        public static StoryType fromValue(EnumeratedValue value) {
            if ((value != null) &&
                    (value.getParentProperty() instanceof Type.StoryTypeProperty)) {
                for (final StoryType ALL1 : ALL)


                    if ((ALL1.getID() == value.getCode()) && EnumeratedValue.sameServer(ALL1, value)) {
                        // The constant takes on the server value's data before it is returned.
                        value.copyInto(ALL1);
                        return ALL1;
                    }
            }

            if ((value != null) &&
                    (value.getParentProperty() instanceof Type.StoryTypeProperty)) {
                // Fallback instance carrying the value's own code, even one that is not in ALL.
                final StoryType t = new StoryType(value.getCode());
                value.copyInto(t);
                return t;
            }
            return null;
        }


        /**
         * Code-only equality, consistent with hashCode.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof StoryType)
                return (m_id == ((StoryType) obj).m_id);
            return false;
        }


        public int hashCode() {
            return m_id;
        }

        private static final long serialVersionUID = 2080169536405554094L;
    }

    /**
     * <p>The valid values of the <code>EstimatedPoints</code> Property of a <code>Story</code>. See {@link
     * #getEstimatedPoints()} and {@link #setEstimatedPoints(com.cylavan.Story.EstimatedPoints)}.</p>
     *
     * @see #getEstimatedPoints()
     * @see #setEstimatedPoints(com.cylavan.Story.EstimatedPoints)
     */
    public final static class EstimatedPoints extends EnumeratedValue {
        /**
         * Code of this estimate; for each constant defined here the code equals the number of
         * points in its name.
         */
        private final int m_id;

        private EstimatedPoints(int id) {
            super();
            m_id = id;
        }

        public int getID() {
            return m_id;
        }

        public int getCode() {
            return getID();
        }

        /**
         * Codes 0, 1, 2, 3, 5, 8, 13, 21, 40 and 100; a code such as 4 has no constant, so
         * fromID(4) returns null.
         */
        public static final EstimatedPoints
                ZERO = new EstimatedPoints(0),
                ONE = new EstimatedPoints(1),
                TWO = new EstimatedPoints(2),
                THREE = new EstimatedPoints(3),
                FIVE = new EstimatedPoints(5),
                EIGHT = new EstimatedPoints(8),
                THIRTEEN = new EstimatedPoints(13),
                TWENTY_ONE = new EstimatedPoints(21),
                FORTY = new EstimatedPoints(40),
                ONE_HUNDRED = new EstimatedPoints(100);

        /**
         * Scanned in ascending point order by both lookups below.
         */
        public static final EstimatedPoints ALL[] = {
                ZERO, ONE, TWO, THREE, FIVE, EIGHT, THIRTEEN, TWENTY_ONE, FORTY, ONE_HUNDRED,
        };

        /**
         * <p>Returns the constant matching the given value, preferring one from the same server. See {@link
         * com.cylavan.EnumeratedValue#sameServer(com.cylavan.EnumeratedValue, com.cylavan.EnumeratedValue)}.</p>
         *
         * @see com.cylavan.EnumeratedValue#sameServer(com.cylavan.EnumeratedValue, com.cylavan.EnumeratedValue)
         */
        public static EstimatedPoints fromValue(EnumeratedValue v) {
            // Accepts only values owned by an EstimatedPointsProperty; it returns a shared
            // constant when both code and server match, otherwise a new instance.
            if ((v != null) && (v.getParentProperty() instanceof Type.EstimatedPointsProperty)) {
                for (final EstimatedPoints ALL1 : ALL)


                    if ((ALL1.getID() == v.getCode()) && EnumeratedValue.sameServer(ALL1, v)) {
                        // Copies the server value's data into the shared constant before it is
                        // returned.
                        v.copyInto(ALL1);
                        return ALL1;
                    }
            }

            if ((v != null) && (v.getParentProperty() instanceof Type.EstimatedPointsProperty)) {
                // Fallback: a new instance with the value's own code, built when no constant
                // matched on both code and server.
                final EstimatedPoints t = new EstimatedPoints(v.getCode());
                v.copyInto(t);
                return t;
            }
            return null;
        }

        /**
         * Linear search returning the shared constant or null.
         */
        public static EstimatedPoints fromID(int i) {
            for (final EstimatedPoints ALL1 : ALL)
                if (ALL1.getID() == i)
                    return ALL1;
            return null;
        }


        /**
         * Equal when the point codes match, so an instance built by fromValue with code 8 equals
         * EIGHT.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof EstimatedPoints)
                return (m_id == ((EstimatedPoints) obj).m_id);
            return false;
        }


        public int hashCode() {
            return m_id;
        }

        private static final long serialVersionUID = 7966072048532311866L;
    } // EstimatedPoints

    /**
     * Progress status of a story, with codes 100..102; Story.getStatus defaults to NOT_STARTED
     * when nothing is stored.
     */
    public final static class Status extends EnumeratedValue {
        private final int m_id;

        private Status(int id) {
            m_id = id;
        }

        public int getID() {
            return m_id;
        }

        public int getCode() {
            return getID();
        }

        /**
         * NOT_STARTED=100, STARTED=101, COMPLETED=102.
         */
        public static final Status NOT_STARTED = new Status(100);
        public static final Status STARTED = new Status(101);
        public static final Status COMPLETED = new Status(102);

        public static final Status ALL[] = {
                NOT_STARTED, STARTED, COMPLETED
        };

        /**
         * <p>Returns the constant matching the given value, preferring one from the same server. See {@link
         * com.cylavan.EnumeratedValue#sameServer(com.cylavan.EnumeratedValue, com.cylavan.EnumeratedValue)}.</p>
         *
         * @see com.cylavan.EnumeratedValue#sameServer(com.cylavan.EnumeratedValue, com.cylavan.EnumeratedValue)
         */
        public static Status fromValue(EnumeratedValue v) {
            // Converts only values owned by a StatusProperty; getStatus depends on this, and a
            // value from any other property gives null.
            if ((v != null) && (v.getParentProperty() instanceof Type.StatusProperty)) {
                for (final Status ALL1 : ALL)


                    if ((ALL1.getID() == v.getCode()) && EnumeratedValue.sameServer(ALL1, v)) {
                        // The shared constant takes on the server value's data before it is
                        // returned.
                        v.copyInto(ALL1);
                        return ALL1;
                    }
            }

            if ((v != null) && (v.getParentProperty() instanceof Type.StatusProperty)) {
                // New instance built when no shared constant matched on both code and server.
                final Status t = new Status(v.getCode());
                v.copyInto(t);
                return t;
            }
            return null;
        }

        /**
         * Returns the constant for the code, or null.
         */
        public static Status fromID(int i) {
            for (final Status ALL1 : ALL)
                if (ALL1.getID() == i)
                    return ALL1;
            return null;
        }


        /**
         * Code-only equality, consistent with hashCode.
         */
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof Status)
                return (m_id == ((Status) obj).m_id);
            return false;
        }


        public int hashCode() {
            return m_id;
        }

        private static final long serialVersionUID = 1101067554773067911L;
    } // Status

    /**
     * Server-side description of the story type; it creates the typed property objects and caches
     * them in PropertyCollection.
     */
    public static final class Type extends TreeItem.Type {
        protected Type(Server server, com.cylavan.Type.MetaData md) {
            super(server, md);
        }

        /**
         * Returns the story-specific collection, which is why Story.getProperties can cast to
         * Story.Type.PropertyCollection.
         */
        protected com.cylavan.PropertyCollection newPropertyCollection(Property[] props) {
            return new PropertyCollection(this, props);

        }

        // Maps a property's internal name to its typed property class.
        protected Property getProperty(Property.MetaData data) {
            // Walks a fixed chain of string tests and returns on the first match, so the order
            // decides the class when a name appears more than once; any name not listed falls back
            // to TreeItem.Type.
            String internalName = data.getInternalName();
            // For example "Risk" matches RiskProperty.NAME and yields a RiskProperty; "Foo"
            // matches nothing and goes to super.getProperty.
            if (internalName.equals("Name")) return new LiveObject.Type.NameProperty(this, data);
            if (internalName.equals("Description")) return new LiveObject.Type.DescriptionProperty(this, data);
            // StoryTypeProperty.NAME is "StoryType"; the typed NAME constants and the literal
            // strings in this chain have to match the server's internal names exactly.
            if (internalName.equals(StoryTypeProperty.NAME)) return new StoryTypeProperty(this, data);
            if (internalName.equals(RiskProperty.NAME)) return new RiskProperty(this, data);
            if (internalName.equals(StoryValueProperty.NAME)) return new StoryValueProperty(this, data);
            if (internalName.equals(EstimatedPointsProperty.NAME)) return new EstimatedPointsProperty(this, data);
            if (internalName.equals(StoryOrderProperty.NAME)) return new StoryOrderProperty(this, data);
            if (internalName.equals(RankProperty.NAME)) return new RankProperty(this, data);
            if (internalName.equals(AcceptanceCriteriaProperty.NAME)) return new AcceptanceCriteriaProperty(this, data);
            if (internalName.equals(NotesProperty.NAME)) return new NotesProperty(this, data);
            if (internalName.equals(SponsorProperty.NAME)) return new SponsorProperty(this, data);
            if (internalName.equals(TagProperty.NAME)) return new TagProperty(this, data);
            if (internalName.equals(StatusProperty.NAME)) return new StatusProperty(this, data);
            if (internalName.equals(StreamStateProperty.NAME)) return new StreamStateProperty(this, data);
            if (internalName.equals(RichDescriptionProperty.NAME)) return new RichDescriptionProperty(this, data);
            if (internalName.equals(IncomingStreamProperty.NAME)) return new IncomingStreamProperty(this, data);
            if (internalName.equals(StreamStateProperty.NAME)) return new StreamStateProperty(this, data);
            if (internalName.equals(TargetReleasesProperty.NAME)) return new TargetReleasesProperty(this, data);
            if (internalName.equals("CreatedTime")) return new LiveObject.Type.CreatedTimeProperty(this, data);
            if (internalName.equals("CreatedUserID")) return new LiveObject.Type.CreatedByProperty(this, data);
            if (internalName.equals("DeletedTime")) return new LiveObject.Type.DeletedTimeProperty(this, data);
            if (internalName.equals("DeletedUserID")) return new LiveObject.Type.DeletedByProperty(this, data);
            if (internalName.equals("EndModifiedTime")) return new TrackedObject.Type.EndModifiedTimeProperty(this, data);
            if (internalName.equals("RevisionNumber")) return new VersionedObject.Type.RevisionNumberProperty(this, data);
            if (internalName.equals("RevisionFlags")) return new VersionedObject.Type.RevisionFlagsProperty(this, data);
            if (internalName.equals("ShortComment")) return new VersionedObject.Type.ShortCommentProperty(this, data);
            if (internalName.equals("CommentID")) return new VersionedObject.Type.CommentIDProperty(this, data);
            if (internalName.equals("AttachmentCount")) return new ViewMember.Type.AttachmentCountProperty(this, data);
            if (internalName.equals("AttachmentIDs")) return new ViewMember.Type.AttachmentIDsProperty(this, data);
            if (internalName.equals("AttachmentNames")) return new ViewMember.Type.AttachmentNamesProperty(this, data);
            if (internalName.equals("DotNotation")) return new ViewMember.Type.DotNotationProperty(this, data);
            if (internalName.equals("Comment")) return new ViewMember.Type.CommentProperty(this, data);
            if (internalName.equals("ConfigurationTime")) return new ViewMember.Type.ConfigurationTimeProperty(this, data);
            if (internalName.equals("ReadOnly")) return new ViewMember.Type.IsReadOnlyProperty(this, data);
            if (internalName.equals("ExclusiveLocker")) return new ViewMember.Type.ExclusiveLockerProperty(this, data);
            if (internalName.equals("NonExclusiveLockers")) return new ViewMember.Type.NonExclusiveLockersProperty(this, data);
            if (internalName.equals("ShareState")) return new ViewMember.Type.ShareStateProperty(this, data);
            if (internalName.equals("ItemDeletedTime")) return new ViewMember.Type.ItemDeletedTimeProperty(this, data);
            if (internalName.equals("ItemDeletedUserID")) return new ViewMember.Type.ItemDeletedByProperty(this, data);
            if (internalName.equals("FlagUserList")) return new ViewMember.Type.FlaggedByUsersProperty(this, data);
            if (internalName.equals("ReadStatusUserList")) return new ViewMember.Type.UnreadByUsersProperty(this, data);
            // Both "StoryStatus" (StatusProperty.NAME, tested above) and the plain name "Status"
            // produce a StatusProperty.
            if (internalName.equals("Status")) return new StatusProperty(this, data);
            if (internalName.equals("Name")) return new LiveObject.Type.NameProperty(this, data);
            if (internalName.equals("ID")) return new TypedResource.Type.IDProperty(this, data);
            if (internalName.equals("ModifiedTime")) return new TrackedObject.Type.ModifiedTimeProperty(this, data);
            if (internalName.equals("ModifiedUserID")) return new TrackedObject.Type.ModifiedByProperty(this, data);
            if (internalName.equals("Description")) return new LiveObject.Type.DescriptionProperty(this, data);
            if (internalName.equals(NotesProperty.NAME)) return new NotesProperty(this, data);
            if (internalName.equals("ExternalReference")) return new Item.Type.ExternalReferenceProperty(this, data);
            if (internalName.equals("ParentID")) return new TreeItem.Type.ParentIDProperty(this, data);
            if (internalName.equals("NotificationCount")) return new Item.Type.NotificationCountProperty(this, data);
            if (internalName.equals("NotificationIDs")) return new Item.Type.NotificationIDsProperty(this, data);
            // Names not in the chain get the parent type's default property class.
            return super.getProperty(data);
        }

        /**
         * Type name used by the Story constructor and expected by WebCacheStory.create's findType
         * lookup.
         */
        public final static String NAME = "Story";

        /**
         * Maps the server's StoryValue enumeration to and from the StoryValue constants.
         */
        public final static class StoryValueProperty extends EnumeratedProperty {

            StoryValueProperty(Type pType, Property.MetaData pMetaData) {

                super(pType, pMetaData);

            }

            /**
             * Turns a stored code into a shared StoryValue constant; an unknown code gives null.
             */
            protected EnumeratedValue createInstance(int value) {

                return StoryValue.fromID(value);

            }

            /**
             * Goes the other way: from a constant to this property's own enumerated value, looked
             * up by code; for example MEDIUM asks findValue for 101.
             */
            public EnumeratedValue fromValue(StoryValue value) {

                if (value == null) return null;
                return findValue(value.getID());

            }

            public static final String NAME = "StoryValue";

            /**
             * Lets callers pass a StoryValue constant where an enumerated value is expected; it is
             * converted to the server's value before the generic handling, and other objects pass
             * through unchanged.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object value) {

                if (value instanceof StoryValue) value = fromValue((StoryValue) value);

                return super.toEnumeratedValues(value);

            }

        }

        /**
         * Maps the server's story-type enumeration to and from the StoryType constants.
         */
        public final static class StoryTypeProperty extends EnumeratedProperty {

            StoryTypeProperty(Type pType, Property.MetaData pMetaData) {
                super(pType, pMetaData);
            }

            /**
             * Code to constant, via StoryType.fromID.
             */
            protected EnumeratedValue createInstance(int value) {
                return StoryType.fromID(value);
            }

            /**
             * <p>Returns the enumerated value of this property's server that corresponds to the given story type.</p>
             */
            public EnumeratedValue fromValue(StoryType value) {
                if (value == null) return null;
                return findValue(value.getID());
            }

            public static final String NAME = "StoryType";

            /**
             * Converts a StoryType constant to this server's value before the generic conversion;
             * other objects pass through unchanged.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object value) {
                if (value instanceof StoryType) value = fromValue((StoryType) value);
                return super.toEnumeratedValues(value);
            }
        }

        /**
         * Plain text property for a story's acceptance criteria.
         */
        public final static class AcceptanceCriteriaProperty extends TextProperty {

            AcceptanceCriteriaProperty(Type pType, Property.MetaData pMetaData) {
                super(pType, pMetaData);
            }

            public static final String NAME = "AcceptanceCriteria";
        }

        /**
         * <p>Enumerated property for Status.</p>
         */
        public final static class StatusProperty extends EnumeratedProperty {

            /**
             * Backs both the "StoryStatus" and "Status" names in getProperty.
             */
            protected StatusProperty(Type type, Property.MetaData md) {
                super(type, md);
            }

            protected EnumeratedValue createInstance(int id) {
                return Status.fromID(id);
            }


            /**
             * <p>Returns the enumerated value of this property's server that corresponds to the given status.</p>
             */
            public EnumeratedValue fromValue(Status value) {
                if (value == null) return null;
                return findValue(value.getID());
            }


            /**
             * Internal name "StoryStatus"; the PropertyCollection and the default displayable list
             * look the property up by this name.
             */
            public static final String NAME = "StoryStatus";

            /**
             * Converts a Status constant to this server's value by code before the generic
             * conversion.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object value) {
                if (value instanceof Status) value = fromValue((Status) value);
                return super.toEnumeratedValues(value);
            }
        }

        /**
         * <p>Enumerated property holding the stream state of a story. See
         * {@link #fromValue(com.cylavan.Story.StreamState)}.</p>
         *
         * @see #fromValue(com.cylavan.Story.StreamState)
         */
        public final static class StreamStateProperty extends EnumeratedProperty {

            StreamStateProperty(Type type, Property.MetaData md) {
                super(type, md);
            }

            /**
             * Code to constant via StreamState.fromID, so codes 0..3 come back as shared
             * constants.
             */
            protected EnumeratedValue createInstance(int id) {
                return StreamState.fromID(id);
            }

            /**
             * <p>Returns the enumerated value that corresponds to the given stream state.</p>
             */
            public EnumeratedValue fromValue(StreamState value) {
                if (value == null) return null;
                return findValue(value.getID());
            }

            public static final String NAME = "StreamState";

            /**
             * Converts a StreamState constant to this server's value before the generic
             * conversion; other objects pass through unchanged.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object value) {
                if (value instanceof StreamState) value = fromValue((StreamState) value);
                return super.toEnumeratedValues(value);
            }
        }

        /**
         * Multi-valued enumeration without a typed constant class; callers work with raw
         * EnumeratedValue arrays.
         */
        public final static class IncomingStreamProperty extends EnumeratedProperty {

            protected IncomingStreamProperty(Type pType, Property.MetaData pMetaData) {
                super(pType, pMetaData);
            }

            public static final String NAME = "IncomingStream";
        }

        /**
         * Tag enumeration, read and written as raw EnumeratedValue arrays by getTags and setTags.
         */
        public final static class TagProperty extends EnumeratedProperty {

            protected TagProperty(Type pType, Property.MetaData pMetaData) {
                super(pType, pMetaData);
            }

            public static final String NAME = "Tag";
        }

        /**
         * Content-valued property holding the rich description object.
         */
        public final static class RichDescriptionProperty extends ContentProperty {

            RichDescriptionProperty(Type pType, Property.MetaData pMetaData) {
                super(pType, pMetaData);
            }

            public static final String NAME = "RichDescription";
        }

        public final static class NotesProperty extends TextProperty {

            NotesProperty(Type pType, Property.MetaData pMetaData) {
                super(pType, pMetaData);
            }

            public static final String NAME = "Notes";
        }

        /**
         * Object-valued property referring to the sponsoring user; the live setter stores the
         * user's integer ID.
         */
        public final static class SponsorProperty extends ObjectProperty {

            SponsorProperty(Type pType, Property.MetaData pMetaData) {
                super(pType, pMetaData);
            }

            public static final String NAME = "Sponsor";
        }

        /**
         * Double-valued rank, separate from the story order.
         */
        public final static class RankProperty extends DoubleProperty {

            RankProperty(Type pType, Property.MetaData pMetaData) {
                super(pType, pMetaData);
            }

            public static final String NAME = "Rank";
        }

        /**
         * Double-valued order, exposed through Story.getOrderProperty.
         */
        public final static class StoryOrderProperty extends DoubleProperty {

            StoryOrderProperty(Type pType, Property.MetaData pMetaData) {
                super(pType, pMetaData);
            }

            public static final String NAME = "StoryOrder";
        }

        /**
         * Maps the server's point enumeration to and from the EstimatedPoints constants.
         */
        public final static class EstimatedPointsProperty extends EnumeratedProperty {

            EstimatedPointsProperty(Type pType, Property.MetaData pMetaData) {
                super(pType, pMetaData);
            }

            /**
             * Code to constant; for example 13 gives THIRTEEN and 4 gives null.
             */
            protected EnumeratedValue createInstance(int value) {
                return EstimatedPoints.fromID(value);
            }

            public EnumeratedValue fromValue(EstimatedPoints value) {

                if (value == null) return null;
                return findValue(value.getID());

            }

            public static final String NAME = "EstimatedPoints";

            /**
             * Converts an EstimatedPoints constant to this server's value before the generic
             * conversion.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object value) {

                if (value instanceof EstimatedPoints) value = fromValue((EstimatedPoints) value);

                return super.toEnumeratedValues(value);

            }
        }

        /**
         * Array-valued object property holding the release views; Story.setTargetReleases writes a
         * duplicate-free array into it.
         */
        public final static class TargetReleasesProperty extends ObjectArrayProperty {

            TargetReleasesProperty(Type pType, Property.MetaData pMetaData) {
                super(pType, pMetaData);
            }

            public static final String NAME = "TargetReleases";
        }

        /**
         * <p>Enumerated property holding the risk of a story. See
         * {@link #fromValue(com.cylavan.Story.Risk)}.</p>
         *
         * @see #fromValue(com.cylavan.Story.Risk)
         */
        public final static class RiskProperty extends EnumeratedProperty {

            /**
             * Built by getProperty for the internal name "Risk".
             */
            RiskProperty(Type type, Property.MetaData md) {
                super(type, md);
            }

            /**
             * Code to constant via Risk.fromID.
             */
            protected EnumeratedValue createInstance(int id) {
                return Risk.fromID(id);
            }

            /**
             * <p>Returns the enumerated value that corresponds to the given risk.</p>
             */
            public EnumeratedValue fromValue(Risk value) {
                // For example HIGH looks up this property's value with code 102; a null constant
                // gives null.
                if (value == null) return null;
                return findValue(value.getID());
            }

            public static final String NAME = "Risk";

            /**
             * Converts a Risk constant before the generic handling, so setValue callers may pass
             * either form.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object value) {
                if (value instanceof Risk) value = fromValue((Risk) value);
                return super.toEnumeratedValues(value);
            }
        }

        /**
         * Uses the Name property as the summary field; the cast expects Name to be a TextProperty.
         */
        public TextProperty getSummaryProperty() {
            return (TextProperty) super.getProperties().find("Name");
        }

        public TextProperty getDescriptionProperty() {
            return (TextProperty) super.getProperties().find("Description");
        }

        /**
         * Story type serves as the sub-type property.
         */
        public Property getSubTypeProperty() {
            return super.getProperties().find(Story.Type.StoryTypeProperty.NAME);
        }

        /**
         * Sponsor serves as the assignable property.
         */
        public Property getAssignableProperty() {
            return super.getProperties().find(Story.Type.SponsorProperty.NAME);
        }


        /**
         * Caches each story property once, so typed getters do not search by name on every call; a
         * field is null when the server defined no property with that name.
         */
        public final static class PropertyCollection extends Item.Type.PropertyCollection {
            protected PropertyCollection(Type t, Property[] props) {
                // Java runs the field initializers below, such as NAME and RISK, after super(t,
                // props) returns and before the assignments in this body, so both groups of
                // lookups happen after the parent constructor.
                super(t, props);
                // Blank final fields must be assigned exactly once here; the fields with
                // initializers are already set by this point.
                STATUS = (Type.StatusProperty) find(Type.StatusProperty.NAME);
                STREAM_STATE = (Type.StreamStateProperty) find(Type.StreamStateProperty.NAME);
                RICH_DESCRIPTION = (Type.RichDescriptionProperty) find(Type.RichDescriptionProperty.NAME);
                INCOMING_STREAM = (Type.IncomingStreamProperty) find(Type.IncomingStreamProperty.NAME);
                TARGET_RELEASES = (Type.TargetReleasesProperty) find(Type.TargetReleasesProperty.NAME);
                ATTACHMENT_COUNT = (ViewMember.Type.AttachmentCountProperty) find("AttachmentCount");
                ATTACHMENT_IDS = (ViewMember.Type.AttachmentIDsProperty) find("AttachmentIDs");
                ATTACHMENT_NAMES = (ViewMember.Type.AttachmentNamesProperty) find("AttachmentNames");
                CREATED_TIME = (LiveObject.Type.CreatedTimeProperty) find("CreatedTime");
                CREATED_BY = (LiveObject.Type.CreatedByProperty) find("CreatedUserID");
                DELETED_TIME = (LiveObject.Type.DeletedTimeProperty) find("DeletedTime");
                DELETED_BY = (LiveObject.Type.DeletedByProperty) find("DeletedUserID");
                END_MODIFIED_TIME = (TrackedObject.Type.EndModifiedTimeProperty) find("EndModifiedTime");
                REVISION_FLAGS = (VersionedObject.Type.RevisionFlagsProperty) find("RevisionFlags");
                REVISION_NUMBER = (VersionedObject.Type.RevisionNumberProperty) find("RevisionNumber");
                SHORT_COMMENT = (VersionedObject.Type.ShortCommentProperty) find("ShortComment");
                COMMENT_ID = (VersionedObject.Type.CommentIDProperty) find("CommentID");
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

                ID = (TypedResource.Type.IDProperty) find("ID");
                MODIFIED_TIME = (TrackedObject.Type.ModifiedTimeProperty) find("ModifiedTime");
                MODIFIED_BY = (TrackedObject.Type.ModifiedByProperty) find("ModifiedUserID");
                UNREAD_BY_USERS = (ViewMember.Type.UnreadByUsersProperty) find("ReadStatusUserList");
                PARENT_ID = (TreeItem.Type.ParentIDProperty) find("ParentID");
                NOTIFICATION_COUNT = (Item.Type.NotificationCountProperty) find("NotificationCount");
                NOTIFICATION_IDS = (Item.Type.NotificationIDsProperty) find("NotificationIDs");
            }

            /**
             * Initialized at declaration, which runs right after the super constructor call and
             * before the constructor body.
             */
            public final LiveObject.Type.NameProperty NAME = (LiveObject.Type.NameProperty) find("Name");
            public final LiveObject.Type.DescriptionProperty DESCRIPTION = (LiveObject.Type.DescriptionProperty) find("Description");
            public final Type.StoryTypeProperty STORY_TYPE = (Type.StoryTypeProperty) find(Type.StoryTypeProperty.NAME);
            public final Type.RiskProperty RISK = (Type.RiskProperty) find(Type.RiskProperty.NAME);
            public final Type.StoryValueProperty STORY_VALUE = (Type.StoryValueProperty) find(Type.StoryValueProperty.NAME);
            public final Type.EstimatedPointsProperty ESTIMATED_POINTS = (Type.EstimatedPointsProperty) find(Type.EstimatedPointsProperty.NAME);
            public final Type.StoryOrderProperty STORY_ORDER = (Type.StoryOrderProperty) find(Type.StoryOrderProperty.NAME);
            public final Type.RankProperty RANK = (Type.RankProperty) find(Type.RankProperty.NAME);
            public final Type.AcceptanceCriteriaProperty ACCEPTANCE_CRITERIA = (Type.AcceptanceCriteriaProperty) find(Type.AcceptanceCriteriaProperty.NAME);
            public final Type.NotesProperty NOTES = (Type.NotesProperty) find(Type.NotesProperty.NAME);
            public final Type.SponsorProperty SPONSOR = (Type.SponsorProperty) find(Type.SponsorProperty.NAME);
            /**
             * Blank final; its value comes from the "StoryStatus" lookup in the constructor.
             */
            public final Type.StatusProperty STATUS;
            public final Type.TagProperty TAG = (Type.TagProperty) find(Type.TagProperty.NAME);
            public final Type.StreamStateProperty STREAM_STATE;
            public final ContentProperty RICH_DESCRIPTION;
            public final ViewMember.Type.AttachmentCountProperty ATTACHMENT_COUNT;
            public final Item.Type.NotificationCountProperty NOTIFICATION_COUNT;
            public final Item.Type.NotificationIDsProperty NOTIFICATION_IDS;

            public final ViewMember.Type.AttachmentIDsProperty ATTACHMENT_IDS;
            public final ViewMember.Type.AttachmentNamesProperty ATTACHMENT_NAMES;
            public final ViewMember.Type.FlaggedByUsersProperty FLAGGED_BY_USERS;
            public final TreeItem.Type.ParentIDProperty PARENT_ID;
            public final Type.IncomingStreamProperty INCOMING_STREAM;
            public final LiveObject.Type.CreatedTimeProperty CREATED_TIME;
            public final LiveObject.Type.CreatedByProperty CREATED_BY;
            public final LiveObject.Type.DeletedTimeProperty DELETED_TIME;
            public final LiveObject.Type.DeletedByProperty DELETED_BY;
            public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME;
            public final TrackedObject.Type.ModifiedByProperty MODIFIED_BY;
            public final TrackedObject.Type.EndModifiedTimeProperty END_MODIFIED_TIME;
            public final VersionedObject.Type.RevisionNumberProperty REVISION_NUMBER;
            public final VersionedObject.Type.RevisionFlagsProperty REVISION_FLAGS;
            public final VersionedObject.Type.ShortCommentProperty SHORT_COMMENT;
            public final VersionedObject.Type.CommentIDProperty COMMENT_ID;
            public final ViewMember.Type.DotNotationProperty DOT_NOTATION;
            public final ViewMember.Type.CommentProperty COMMENT;
            public final ViewMember.Type.ConfigurationTimeProperty CONFIGURATION_TIME;
            public final ViewMember.Type.IsReadOnlyProperty IS_READ_ONLY;
            public final ViewMember.Type.ExclusiveLockerProperty EXCLUSIVE_LOCKER;
            public final ViewMember.Type.NonExclusiveLockersProperty NON_EXCLUSIVE_LOCKERS;
            public final ViewMember.Type.ShareStateProperty SHARE_STATE;
            public final ViewMember.Type.ItemDeletedTimeProperty ITEM_DELETED_TIME;
            public final ViewMember.Type.ItemDeletedByProperty ITEM_DELETED_BY;
            public final ViewMember.Type.UnreadByUsersProperty UNREAD_BY_USERS;
            public final Type.TargetReleasesProperty TARGET_RELEASES;

            public final TypedResource.Type.IDProperty ID;
        } // PropertyCollection

        /**
         * Builds a fixed list of default columns for stories in this order: name, responsibility,
         * status, notes, comment, risk, acceptance criteria, sponsor, order, story type, value.
         */
        com.cylavan.PropertyCollection getDefaultDisplayableProperties() {
            com.cylavan.PropertyCollection defaults = super.getDefaultDisplayableProperties();

            // A new collection is built instead of changing the parent's defaults, so the parent's
            // collection stays as it was.
            com.cylavan.PropertyCollection overriddenDefaults = new com.cylavan.PropertyCollection();

            // Each entry is looked up by name in the parent's defaults.
            overriddenDefaults.add(defaults.find("Name"));
            overriddenDefaults.add(defaults.find("Responsibility"));
            overriddenDefaults.add(defaults.find(Story.Type.StatusProperty.NAME));
            overriddenDefaults.add(defaults.find(Story.Type.NotesProperty.NAME));
            overriddenDefaults.add(defaults.find("Comment"));
            overriddenDefaults.add(defaults.find(Story.Type.RiskProperty.NAME));
            overriddenDefaults.add(defaults.find(Story.Type.AcceptanceCriteriaProperty.NAME));
            overriddenDefaults.add(defaults.find(Story.Type.SponsorProperty.NAME));
            overriddenDefaults.add(defaults.find(Story.Type.StoryOrderProperty.NAME));
            overriddenDefaults.add(defaults.find(Story.Type.StoryTypeProperty.NAME));
            overriddenDefaults.add(defaults.find(Story.Type.StoryValueProperty.NAME));

            // Marked read-only before it is returned.
            overriddenDefaults.setReadOnly(true);
            return overriddenDefaults;
        }

    } // Type

    /**
     * Each getter and setter below reads or writes through the cached property from
     * getProperties().
     */
    public String getName() {
        return getStringValue(getProperties().NAME);
    }

    public void setName(String name) {
        setValue(getProperties().NAME, name);
    }

    public String getDescription() {
        return getStringValue(getProperties().DESCRIPTION);
    }

    public void setDescription(String description) {
        setStringValue(getProperties().DESCRIPTION, description);
    }

    /**
     * Reads the first stored code and maps it to a shared constant; unlike getStatus there is no
     * length check, so at least one enumerated value must be stored, and an unknown code returns
     * null.
     */
    public StoryType getStoryType() {
        return StoryType.fromID(getEnumeratedValues(getProperties().STORY_TYPE)[0].getCode());
    }

    /**
     * Stores the constant's integer code, not the constant; a null argument throws
     * NullPointerException from getID.
     */
    public void setStoryType(StoryType strType) {
        setValue(getProperties().STORY_TYPE, new Integer(strType.getID()));
    }

    /**
     * Works like getStoryType: the first code becomes a constant through fromID, so codes outside
     * 0..3 give null.
     */
    public StreamState getStreamState() {
        return StreamState.fromID(getEnumeratedValues(getProperties().STREAM_STATE)[0].getCode());
    }

    public void setStreamState(StreamState state) {
        setValue(getProperties().STREAM_STATE, new Integer(state.getID()));
    }


    /**
     * Returns the stored Content object, cast without conversion.
     */
    public Content getRichDescription() {
        return (Content) getValue(getProperties().RICH_DESCRIPTION);
    }

    public void setRichDescription(Content description) {
        setValue(getProperties().RICH_DESCRIPTION, description);
    }

    /**
     * Stores the releases with duplicates removed; null is taken as an empty list.
     */
    public void setTargetReleases(View[] rels) {
        if (rels == null) rels = new View[0];
        // drop duplicate views
        Hashtable<View, View> h = new Hashtable<View, View>();
        // Uses a Hashtable as a set, so duplicates are judged by View's equals and hashCode; for
        // example [A, B, A] is stored as two views.
        for (int i = 0; i < rels.length; i++) {
            h.put(rels[i], rels[i]);
        }

        // The stored order follows the Hashtable's key iteration, which is not guaranteed to match
        // the order passed in.
        setValue(getProperties().TARGET_RELEASES, h.keySet().toArray(new View[0]));

    }

    /**
     * Returns the stored array as it is, cast to View[].
     */
    public View[] getTargetReleases() {
        return (View[]) getValue(getProperties().TARGET_RELEASES);
    }


    /**
     * First stored code mapped through Risk.fromID; it expects at least one stored value.
     */
    public Risk getRisk() {
        return Risk.fromID(getEnumeratedValues(getProperties().RISK)[0].getCode());
    }

    public void setRisk(Risk risk) {
        setValue(getProperties().RISK, new Integer(risk.getID()));
    }

    public StoryValue getStoryValue() {
        return StoryValue.fromID(getEnumeratedValues(getProperties().STORY_VALUE)[0].getCode());
    }

    public void setStoryValue(StoryValue storyValue) {
        setValue(getProperties().STORY_VALUE, new Integer(storyValue.getID()));
    }

    /**
     * First stored code mapped through EstimatedPoints.fromID; a code such as 4 gives null.
     */
    public EstimatedPoints getEstimatedPoints() {
        return EstimatedPoints.fromID(getEnumeratedValues(getProperties().ESTIMATED_POINTS)[0].getCode());
    }

    public void setEstimatedPoints(EstimatedPoints estimatedPoints) {
        setValue(getProperties().ESTIMATED_POINTS, new Integer(estimatedPoints.getID()));
    }

    /**
     * Order and rank are read from separate double properties.
     */
    public double getOrder() {
        return getDoubleValue(getProperties().STORY_ORDER);
    }

    public double getRank() {
        return getDoubleValue(getProperties().RANK);
    }

    public DoubleProperty getOrderProperty() {
        return getProperties().STORY_ORDER;
    }

    /**
     * Boxes the double for setValue; for example 3.0 is stored as Double 3.0.
     */
    public void setOrder(double order) {
        setValue(getProperties().STORY_ORDER, new Double(order));
    }

    public void setRank(double rank) {
        setValue(getProperties().RANK, new Double(rank));
    }


    /**
     * Text value of the acceptance criteria property.
     */
    public String getAcceptanceCriteria() {
        return getStringValue(getProperties().ACCEPTANCE_CRITERIA);
    }

    public void setAcceptanceCriteria(String description) {
        setValue(getProperties().ACCEPTANCE_CRITERIA, description);
    }

    public String getNotes() {
        return getStringValue(getProperties().NOTES);
    }

    public void setNotes(String notes) {
        setValue(getProperties().NOTES, notes);
    }

    /**
     * Raw enumerated tag values, returned without conversion to typed constants.
     */
    public EnumeratedValue[] getTags() {
        return (EnumeratedValue[]) getValue(getProperties().TAG);
    }

    public void setTags(EnumeratedValue[] tags) {
        setValue(getProperties().TAG, tags);
    }

    /**
     * Raw enumerated values of the incoming stream property.
     */
    public EnumeratedValue[] getIncomingStreams() {
        return (EnumeratedValue[]) getValue(getProperties().INCOMING_STREAM);
    }

    public void setIncomingStreams(EnumeratedValue[] tags) {
        setValue(getProperties().INCOMING_STREAM, tags);
    }

    /**
     * Returns the stored object cast to User.
     */
    public User getSponsor() {
        return (User) getValue(getProperties().SPONSOR);
    }

    /**
     * Stores only the user's integer ID; a null user throws NullPointerException from getID,
     * unlike the proxy's setSponsor, which clears the value.
     */
    public void setSponsor(User value) {
        setIntegerValue(getProperties().SPONSOR, value.getID());
    }

    // Tasks linked to this story at either end of a trace.
    public Task[] getTasks() {
        // Collects tasks from this story's traces in trace order; a trace adds at most one task.
        Vector<TrackedObject> tasks = new Vector<TrackedObject>();
        // Passes false to getTraces, the same argument getParentSprint uses.
        TraceCollection traces = getTraces(false);
        for (int i = 0; i < traces.size(); ++i) {
            ViewMember to = null;
            Trace trace = traces.getAt(i);

            // Checks the source end first; an external link counts as no item.
            LinkValue source = trace.getSource();
            to = source.isInternalLink() ? source.toCylaVanItem() : null;
            // When the source is a task, the target of that trace is not examined.
            if (to instanceof Task)
                tasks.add(to);
            else {
                // Falls back to the target end only when the source was not a task.
                LinkValue target = trace.getTarget();
                to = target.isInternalLink() ? target.toCylaVanItem() : null;
                if (to instanceof Task) tasks.add(to);

            }
        }

        if (isFromHistory()) {
            ViewMemberCollection vc = new ViewMemberCollection();
            vc.addAll(tasks.toArray());
        }

        // Copies the collected items into a Task array of exact size; no tasks gives an empty
        // array.
        Task[] result = new Task[tasks.size()];
        result = tasks.toArray(result);
        return result;
    }

    /**
     * Unlike the other enumerated getters, this handles an empty value list and maps the stored
     * value through fromValue instead of fromID.
     */
    public Status getStatus() {
        final Property prop = getProperties().STATUS;
        final EnumeratedValue[] evs = getEnumeratedValues(prop);
        // No stored value gives NOT_STARTED; otherwise fromValue gives a shared constant, a new
        // instance for an unknown code, or null if the value is not owned by a StatusProperty.
        return evs.length == 0 ? Status.NOT_STARTED : Status.fromValue(evs[0]);
    }

    /**
     * Package-private and stores the Status object itself; StatusProperty.toEnumeratedValues is
     * where a Status constant gets converted to a server value.
     */
    void setStatus(Status status) {
        setValue(getProperties().STATUS, status);
    }

    /**
     * Returns the first sprint found while walking traces in order, so with several linked sprints
     * the earliest trace wins; the proxy's version returns null in that case.
     */
    public Sprint getParentSprint() {
        TraceCollection traces = getTraces(false);
        int all = traces.size();
        for (int i = 0; i < all; i++) {
            Trace trace = traces.getAt(i);
            LinkValue source = trace.getSource(), target = trace.getTarget();
            // Takes the source end if it is an internal sprint link, otherwise checks the target
            // end of the same trace.
            ViewMember tm = source.isInternalLink() ? source.toCylaVanItem() : null;
            if (!(tm instanceof Sprint))
                tm = target.isInternalLink() ? target.toCylaVanItem() : null;

            if (tm instanceof Sprint)
                return (Sprint) tm;
        }
        // No trace reached a sprint at either end.
        return null;
    }

}
