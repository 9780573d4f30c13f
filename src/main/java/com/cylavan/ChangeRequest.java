/*
 * Models a change request as an Item whose fields live in typed properties looked up through
 * ChangeRequest.Type.PropertyCollection: each getter reads one property with getStringValue,
 * getValue, getDateTimeValue or getEnumeratedValues, and each setter writes it back with setValue,
 * setStringValue or setIntegerValue. Nested EnumeratedValue subclasses hold fixed id constants;
 * their fromValue turns a value read from the server into a shared constant or a new instance, and
 * the matching property classes in Type turn constants back into their own values with findValue.
 * WebCacheChangeRequest wraps a live ChangeRequest, calls makeWritable before every setter and
 * wraps Label, User and View results with getProxy. Type builds each property object from its
 * metadata name, and its PropertyCollection resolves them into final fields when it is
 * constructed.
 */
package com.cylavan;

import com.cylavan.util.DateTime;

/**
 * Each accessor reaches its field through a final field of the collection returned by
 * getProperties, so a property the server does not define is seen through whatever find returned
 * for that name when the collection was built.
 */
public class ChangeRequest extends Item
{
    /**
     * Both constructors pass Type.NAME to the Item base, together with either a server and root
     * view or the folder that holds the new item.
     */
    ChangeRequest(Server server,View root_object_view)
    {
        super(Type.NAME,server,root_object_view);
    }

    ChangeRequest(Folder folder)
    {
        super(Type.NAME,folder);
    }
    
    /**
     * The cast holds because ChangeRequest.Type.newPropertyCollection builds its collections as
     * this subclass; every typed getter and setter below goes through it to reach a named property
     * field.
     */
    public ChangeRequest.Type.PropertyCollection getProperties()
    {
        return (ChangeRequest.Type.PropertyCollection) getType().getProperties();
    }

    
    /**
     * External reference, synopsis, description, category, component, test command, work-around
     * and fix are all plain text properties read with getStringValue and written with
     * setStringValue, with no checking in this class.
     */
    public String getExternalReference()
    {
        return getStringValue( getProperties().EXTERNAL_REFERENCE );
    }
    
    public void setExternalReference(String externalReference)
    {
        setStringValue( getProperties().EXTERNAL_REFERENCE, externalReference );
    }

    
    /**
     * The change number is read as an int through CHANGE_NUMBER; toString also uses it, so it
     * serves as the item's displayed identity.
     */
    public int getNumber()
    {
        return getIntegerValue( getProperties().CHANGE_NUMBER );
    }

    /**
     * Package-private, and takes text rather than an int: the text is parsed with new Integer, so
     * "42" stores 42, while null or non-numeric text throws NumberFormatException before anything
     * is set.
     */
    void setNumber(String number)
    {
        setValue( getProperties().CHANGE_NUMBER, new Integer( number ) );
    }    
    
    public String getSynopsis()
    {
        return getStringValue( getProperties().SYNOPSIS );
    }

    public void setSynopsis(String synopsis)
    {
        setStringValue( getProperties().SYNOPSIS, synopsis );
    }
    
    
    /**
     * The server may return several enumerated values; only the first is used, and an empty array
     * means the field is unset.
     */
    public ChangeRequestType getRequestType()
    {
        EnumeratedValue[] values = getEnumeratedValues( getProperties().CHANGE_REQUEST_TYPE );
        // Passing null for an empty array makes fromValue return null, so an unset type is
        // reported as null and never as DEFECT.
        return ChangeRequestType.fromValue( values.length == 0 ? null : values[0] );
    }

    /**
     * The constant is handed over as is; when ChangeRequestTypeProperty converts it in
     * toEnumeratedValues, it swaps in the property's own value with the same id through findValue
     * before the base conversion runs.
     */
    public void setRequestType(ChangeRequestType requestType)
    {
        setValue( getProperties().CHANGE_REQUEST_TYPE, requestType );
    }    
    

    /**
     * Same first-value rule as getRequestType; the result is either a shared Status constant, a
     * new Status for a code not among the constants, or null when unset.
     */
    public Status getStatus()
    {
        EnumeratedValue[] values = getEnumeratedValues( getProperties().STATUS );
        return Status.fromValue( values.length == 0 ? null : values[0] );
    }
    
    /**
     * Like setRequestType, the Status object itself is passed, and
     * StatusProperty.toEnumeratedValues maps it to the property's value with the same id.
     */
    public void setStatus(Status status)
    {
        setValue( getProperties().STATUS, status );
    }
    
    
    /**
     * Unlike the other enumerated getters, this one maps the code with fromID, so it returns only
     * one of the three shared constants or null, and an unknown code also gives null.
     */
    public StreamState getStreamState() 
    {
        EnumeratedValue[] values = getEnumeratedValues( getProperties().STREAM_STATE );
        // Example: a stored code of 1 gives ACCEPTED; a stored code of 7 gives null because no
        // StreamState constant has id 7.
        return values.length == 0 ? null : StreamState.fromID( values[0].getCode() );
    }
    
    /**
     * The state is stored as a plain Integer id rather than as the constant, so
     * StreamStateProperty.toEnumeratedValues sees an Integer and passes it straight to the base
     * conversion; a null state throws NullPointerException at getID.
     */
    public void setStreamState(StreamState state)
    {
        // The feature check runs before any value is set, so if it throws, the property is left as
        // it was.
        getProject().getServer().getSupportedFeatures().verifyIsRelease130Server();
        setValue( getProperties().STREAM_STATE, new Integer( state.getID() ) );
    }
    
    
    /**
     * Same first-value rule as getStatus; an unset severity gives null.
     */
    public Severity getSeverity()
    {
        EnumeratedValue[] values = getEnumeratedValues( getProperties().SEVERITY );
        return Severity.fromValue( values.length == 0 ? null : values[0] );
    }
    
    public void setSeverity(Severity severity)
    {
        setValue( getProperties().SEVERITY, severity );
    }
    
    
    /**
     * The AddressedIn property holds an object reference, and the value read is cast to Label; an
     * unset reference comes back as whatever getValue gives for it.
     */
    public Label getAddressedIn()
    {
        return (Label) getValue( getProperties().ADDRESSED_IN );
    }
    
    /**
     * A label is stored by its ID, with -1 standing for no label: a label with ID 7 stores 7, and
     * null stores -1.
     */
    public void setAddressedIn(Label label)
    {
        int labelID = label == null ? -1 : label.getID();
        setIntegerValue( getProperties().ADDRESSED_IN, labelID );
    }
    

    /**
     * Entered-by, addressed-by and responsibility are object properties read back as User objects
     * through getValue.
     */
    public User getEnteredBy()
    {
        return (User) getValue( getProperties().ENTERED_BY );
    }
    
    /**
     * A user is stored by ID as an Integer through setValue, with -1 for null; labels and views go
     * through setIntegerValue with the same -1 rule.
     */
    public void setEnteredBy(User user)
    {
        int id = user != null ? user.getID() : -1;
        setValue( getProperties().ENTERED_BY, new Integer( id ) );
    }
    

    public User getAddressedBy()
    {
        return (User) getValue( getProperties().ADDRESSED_BY );
    }
    
    public void setAddressedBy(User user)
    {
        int id = user != null ? user.getID() : -1;
        setValue( getProperties().ADDRESSED_BY, new Integer( id ) );
    }

    
    /**
     * The addressed-in view is read back as a View object and written as its ID.
     */
    public View getAddressedInView()
    {
        return (View) getValue( getProperties().ADDRESSED_IN_VIEW );
    }
    
    /**
     * Example: a view with ID 12 stores 12; passing null stores -1.
     */
    public void setAddressedInView(View view)
    {
        int viewID = view == null ? -1 : view.getID();
        setIntegerValue( getProperties().ADDRESSED_IN_VIEW, viewID );
    }

    
    /**
     * Last build tested is a label reference, stored and read the same way as AddressedIn.
     */
    public Label getLastBuildTested()
    {
        return (Label) getValue( getProperties().LAST_BUILD_TESTED );
    }
        
    public void setLastBuildTested(Label label)
    {
        int labelID = label == null ? -1 : label.getID();
        setIntegerValue( getProperties().LAST_BUILD_TESTED, labelID );
    }

    
    /**
     * Reads the user held in the Responsibility property, which Type.getAssignableProperty also
     * names as the assignable property.
     */
    public User getResponsibility()
    {
        return (User) getValue( getProperties().RESPONSIBILITY );
    }
    
    public void setResponsibility(User user)
    {
        int id = user != null ? user.getID() : -1;
        setValue( getProperties().RESPONSIBILITY, new Integer( id ) );
    }

    
    /**
     * Same first-value rule as the other enumerated getters; Priority ids are not contiguous, so
     * the code is matched by id, never by position.
     */
    public Priority getPriority()
    {
       EnumeratedValue[] values = getEnumeratedValues( getProperties().PRIORITY );
       return Priority.fromValue( values.length == 0 ? null : values[0] );
    }
    
    /**
     * The priority is stored as an Integer id, so PriorityProperty.toEnumeratedValues sees an
     * Integer rather than a Priority; a null priority throws NullPointerException at getID.
     */
    public void setPriority(Priority priority)
    {
        setValue( getProperties().PRIORITY, new Integer( priority.getID() ) );
    }

    
    public String getDescription()
    {
        return getStringValue( getProperties().DESCRIPTION );
    }

    public void setDescription(String description)
    {
        setStringValue( getProperties().DESCRIPTION, description );
    }

    
    /**
     * Same first-value rule; an unset platform gives null.
     */
    public Platform getPlatform()
    {
        EnumeratedValue[] values = getEnumeratedValues( getProperties().PLATFORM );
        return Platform.fromValue( values.length == 0 ? null : values[0] );
    }

    /**
     * Passes the Platform constant itself, which PlatformProperty.toEnumeratedValues maps to its
     * own value with the same id.
     */
    public void setPlatform(Platform platform)
    {
        setValue( getProperties().PLATFORM, platform );
    }
    
    
    public String getCategory()
    {
        return getStringValue( getProperties().CATEGORY );
    }
    
    public void setCategory(String category)
    {
        setStringValue( getProperties().CATEGORY, category );
    }

    
    public String getComponent()
    {
        return getStringValue( getProperties().COMPONENT );
    }
    
    public void setComponent(String component)
    {
        setStringValue( getProperties().COMPONENT, component );
    }
    
    
    public String getTestCommand()
    {
        return getStringValue( getProperties().TEST_COMMAND );
    }
    
    public void setTestCommand(String testCmd)
    {
        setStringValue( getProperties().TEST_COMMAND, testCmd );
    }

    
    public String getWorkAround()
    {
        return getStringValue( getProperties().WORK_AROUND );
    }
    
    public void setWorkAround(String workAround)
    {
        setStringValue( getProperties().WORK_AROUND, workAround );
    }

    
    public String getFix()
    {
        return getStringValue( getProperties().FIX );
    }
    
    public void setFix(String fix)
    {
        setStringValue( getProperties().FIX, fix );
    }

    
    /**
     * The closed, entered, verified and resolved times have getters only; this class declares no
     * setters for them.
     */
    public DateTime getClosedOn()
    {
        return getDateTimeValue( getProperties().CLOSED_ON );
    }

    
    public DateTime getEnteredOn()
    {
        return getDateTimeValue( getProperties().ENTERED_ON );
    }
    

    public DateTime getVerifiedOn()
    {
        return getDateTimeValue( getProperties().VERIFIED_ON );
    }

    
    public DateTime getResolvedOn()
    {
        return getDateTimeValue( getProperties().RESOLVED_ON );
    }

    /**
     * Example: a change number of 1234 gives "1234".
     */
    public String toString()
    {
        return Integer.toString( getNumber() );
    }


    /* ----- Change Request Type ----- */
    
    public static final class ChangeRequestType extends EnumeratedValue
    {
        private static final long serialVersionUID = 1848746494579707155L;

        /**
         * The id doubles as the enumerated code: getCode returns it, which lets fromValue compare
         * a constant's id directly with a server value's code.
         */
        private final int m_id;

        /**
         * The constructor is private, so instances come only from the constants below or from
         * fromValue when a code matches no constant.
         */
        private ChangeRequestType(int id)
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
        
        public static final ChangeRequestType DEFECT = new ChangeRequestType(0);

        public static final ChangeRequestType SUGGESTION = new ChangeRequestType(1);

        /**
         * ALL is the lookup table for fromValue and fromID; a constant left out of it can never be
         * returned by either.
         */
        public static final ChangeRequestType[] ALL =
            { DEFECT, SUGGESTION };

        /**
         * Returns a shared constant when one matches the value's code and sameServer holds for the
         * pair, a new instance carrying the value's code when the value belongs to a
         * ChangeRequestTypeProperty but no constant matches, and null for a null value or one from
         * another property.
         */
        public static ChangeRequestType fromValue(EnumeratedValue value)
        {
            // The parent-property check keeps codes from other enumerated properties from being
            // read as change request types even when the numbers coincide.
            if ( null != value && value.getParentProperty() instanceof Type.ChangeRequestTypeProperty )
            {
                for (int i = 0; i < ALL.length; i++)
                {
                    // Both the id and the sameServer test must pass; if sameServer fails for a
                    // known code, the loop moves on and the method falls through to build a new
                    // instance.
                    if (ALL[i].getID() == value.getCode() && sameServer(ALL[i], value))
                    {
                        // The shared static constant is passed to value.copyInto before it is
                        // returned, so whatever copyInto writes lands on an object seen by every
                        // caller of this constant.
                        value.copyInto(ALL[i]);
                        return ALL[i];
                    }
                }
            }
            
            // Repeats the first test so the fallback runs only for values from this property: a
            // code such as 5 becomes a new ChangeRequestType(5) with the value's data copied in.
            if ( null != value && value.getParentProperty() instanceof Type.ChangeRequestTypeProperty )
            {
                ChangeRequestType requestType = new ChangeRequestType(value.getCode());
                value.copyInto(requestType);
                return requestType;
            }
            else
            {
                // Reached for a null value or for a value whose parent property is not a
                // ChangeRequestTypeProperty.
                return null;
            }
        }
        
        /**
         * Linear search over ALL by id; ChangeRequestTypeProperty.createInstance relies on it and
         * gets null for an id with no constant.
         */
        public static ChangeRequestType fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if ( ALL[i].getID() == id )
                {
                    return ALL[i];
                }
            }
            return null;
        }

        /**
         * Equality uses only the id, so a new instance from fromValue with code 0 equals DEFECT
         * even though it is a different object with its own copied data.
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            else if (obj instanceof ChangeRequestType)
            {
                return m_id == ((ChangeRequestType) obj).m_id;
            }
            else
            {
                return false;
            }
        }

        /**
         * Returning the id keeps hashCode consistent with equals, which also compares only ids.
         */
        public int hashCode()
        {
            return m_id;
        }
    }

    
    /* ----- Platform ------ */
    
    public static final class Platform extends EnumeratedValue
    {
        private static final long serialVersionUID = 8187923886743525544L;

        /**
         * Same id-as-code rule as ChangeRequestType; the constants here run from 0 to 11 with no
         * gaps.
         */
        private final int m_id;

        private Platform(int id)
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
        
        /**
         * ALL_PLATFORMS is an ordinary constant with id 0; nothing in this class treats it as
         * matching the other platforms.
         */
        public static final Platform ALL_PLATFORMS = new Platform(0);

        public static final Platform WINDOWS_95 = new Platform(1);

        public static final Platform WINDOWS_98 = new Platform(2);

        public static final Platform WINDOWS_NT = new Platform(3);

        public static final Platform MAC_OS = new Platform(4);

        public static final Platform UNIX = new Platform(5);

        public static final Platform OTHER = new Platform(6);
        
        public static final Platform WINDOWS_2000 = new Platform(7);

        public static final Platform WINDOWS_XP = new Platform(8);

        public static final Platform WINDOWS_2003 = new Platform(9);
        
        public static final Platform WINDOWS_VISTA = new Platform(10);

        public static final Platform WINDOWS_2008 = new Platform(11);
        
        /**
         * The order of ALL follows the ids, but lookups still search by id, so reordering the
         * array changes nothing except search order.
         */
        public static final Platform[] ALL =
        { ALL_PLATFORMS, WINDOWS_95, WINDOWS_98, WINDOWS_NT, MAC_OS, UNIX, OTHER,
                WINDOWS_2000, WINDOWS_XP, WINDOWS_2003, WINDOWS_VISTA, WINDOWS_2008 };

        /**
         * Same matching rules as ChangeRequestType.fromValue, restricted to values whose parent
         * property is a PlatformProperty; a matched constant is handed to copyInto and returned,
         * an unmatched code gives a new Platform.
         */
        public static Platform fromValue(EnumeratedValue value)
        {
            if ( null != value && value.getParentProperty() instanceof Type.PlatformProperty )
            {
                for (int i = 0; i < ALL.length; i++)
                {
                    if (ALL[i].getID() == value.getCode() && sameServer(ALL[i], value))
                    {
                        value.copyInto(ALL[i]);
                        return ALL[i];
                    }
                }
            }

            // Example: a PlatformProperty value with code 14 matches no constant and returns new
            // Platform(14); a value from another property returns null.
            if ( null != value && value.getParentProperty() instanceof Type.PlatformProperty )
            {
                Platform platform = new Platform(value.getCode());
                value.copyInto(platform);
                return platform;
            }
            else
            {
                return null;
            }
        }

        /**
         * Used by PlatformProperty.createInstance; an id outside 0 to 11 gives null.
         */
        public static Platform fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if ( ALL[i].getID() == id )
                {
                    return ALL[i];
                }
            }
            return null;
        }

        /**
         * Equality and hashCode use only the id, as in the other enumerated classes.
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            else if (obj instanceof Platform)
            {
                return m_id == ((Platform) obj).m_id;
            }
            else
            {
                return false;
            }
        }

        public int hashCode()
        {
            return m_id;
        }
    }

    
    /* ----- Priority ----- */
    
    public static final class Priority extends EnumeratedValue
    {
        private static final long serialVersionUID = -2909442497186341920L;

        /**
         * Priority ids are not positions in ALL: they are 0, 1 and then 100 to 104.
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
        
        /**
         * NOT_PRIORITIZED has id 0, so an explicit "no priority" is a real value, distinct from
         * the null that getPriority returns when the property is unset.
         */
        public static final Priority NOT_PRIORITIZED = new Priority(0);

        public static final Priority PRIORITY_ONE = new Priority(1);

        /**
         * From the second priority on, ids jump to 100; fromID(100) returns PRIORITY_TWO, while
         * fromID(2) returns null.
         */
        public static final Priority PRIORITY_TWO = new Priority(100);

        public static final Priority PRIORITY_THREE = new Priority(101);

        public static final Priority PRIORITY_FOUR = new Priority(102);

        public static final Priority PRIORITY_FIVE = new Priority(103);

        public static final Priority PRIORITY_SIX = new Priority(104);

        /**
         * Because lookups compare ids, ALL[2] is PRIORITY_TWO with id 100; code that indexed ALL
         * by id would pick the wrong constant or run past the end.
         */
        public static final Priority[] ALL =
            { NOT_PRIORITIZED, PRIORITY_ONE, PRIORITY_TWO, PRIORITY_THREE, PRIORITY_FOUR, PRIORITY_FIVE,
                    PRIORITY_SIX };

        /**
         * Same matching rules as the other fromValue methods, for values from a PriorityProperty;
         * a code such as 105 comes back as a new Priority(105).
         */
        public static Priority fromValue(EnumeratedValue value)
        {
            if ( null != value && value.getParentProperty() instanceof Type.PriorityProperty )
            {
                for (int i = 0; i < ALL.length; i++)
                {
                    if (ALL[i].getID() == value.getCode() && sameServer(ALL[i], value))
                    {
                        value.copyInto(ALL[i]);
                        return ALL[i];
                    }
                }
            }

            if ( null != value && value.getParentProperty() instanceof Type.PriorityProperty )
            {
                Priority priority = new Priority(value.getCode());
                value.copyInto(priority);
                return priority;
            }
            else
            {
                return null;
            }
        }

        /**
         * Linear search by id; PriorityProperty.createInstance gets null for any id not in 0, 1 or
         * 100 to 104.
         */
        public static Priority fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if ( ALL[i].getID() == id )
                {
                    return ALL[i];
                }
            }
            return null;
        }

        /**
         * Two Priority objects are equal when their ids match, whichever of them came from
         * fromValue.
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            else if (obj instanceof Priority)
            {
                return m_id == ((Priority) obj).m_id;
            }
            else
            {
                return false;
            }
        }

        public int hashCode()
        {
            return m_id;
        }
    }

    
    /* ----- Severity ----- */

    public static final class Severity extends EnumeratedValue
    {
        private static final long serialVersionUID = -3950817853582981158L;

        /**
         * Severity ids run from 0 to 2 and double as codes through getCode.
         */
        private final int m_id;

        private Severity(int id)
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

        /**
         * LOW is id 0, so an unset severity (null from getSeverity) and LOW are different answers.
         */
        public static final Severity LOW = new Severity(0);

        public static final Severity MEDIUM = new Severity(1);

        public static final Severity HIGH = new Severity(2);

        public static final Severity[] ALL =
        { LOW, MEDIUM, HIGH };

        /**
         * Same matching rules as the other fromValue methods, for values from a SeverityProperty;
         * a matched constant gets the value's data through copyInto, and an unknown code gives a
         * new Severity.
         */
        public static Severity fromValue(EnumeratedValue value)
        {
            if ( null != value && value.getParentProperty() instanceof Type.SeverityProperty )
            {
                for (int i = 0; i < ALL.length; i++)
                {
                    if (ALL[i].getID() == value.getCode() && sameServer(ALL[i], value))
                    {
                        value.copyInto(ALL[i]);
                        return ALL[i];
                    }
                }
            }
            
            if ( null != value && value.getParentProperty() instanceof Type.SeverityProperty )
            {
                Severity severity = new Severity(value.getCode());
                value.copyInto(severity);
                return severity;
            }
            else
            {
                return null;
            }    
        }

        
        /**
         * Used by SeverityProperty.createInstance; an id outside 0 to 2 gives null.
         */
        public static Severity fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if ( ALL[i].getID() == id )
                {
                    return ALL[i];
                }
            }
            return null;
        }

        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            else if (obj instanceof Severity)
            {
                return m_id == ((Severity) obj).m_id;
            }
            else
            {
                return false;
            }
        }

        public int hashCode()
        {
            return m_id;
        }
    }
 
    
    /* ---- Status ----- */
    
    public static final class Status extends EnumeratedValue
    {
        private static final long serialVersionUID = 8466241762162469697L;

        /**
         * Status ids run from 0 to 20 without gaps: the open states, then resolved, verified and
         * closed variants in blocks of six.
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

        public int getCode()
        {
            return getID();
        }

        public boolean isClosedState() 
        {
            // Before 12.0 servers, FIXED is treated as a closed state.
            if( null != getParentProperty() && 
                ! getParentProperty().getServer().getSupportedFeatures( ).supportsReleaseTwelveZeroFeatures() && 
                m_id == FIXED.getID() )
            {
                // This branch applies only when the status has a parent property to reach the
                // server through, and only to id 5; a null parent property, any other id, or a
                // server that supports the 12.0 features all fall through to the base rule.
                return true;
            }
            else
            {
                // For every other status, and for FIXED on newer servers, the closed test is
                // whatever the base EnumeratedValue decides.
                return super.isClosedState();
            }
        }
        
        public static final Status NEW = new Status(0);

        public static final Status OPEN = new Status(1);

        public static final Status IN_PROGRESS = new Status(2);

        public static final Status CANNOT_REPRODUCE = new Status(3);

        public static final Status AS_DESIGNED = new Status(4);

        /**
         * FIXED is id 5, the only id isClosedState treats specially.
         */
        public static final Status FIXED = new Status(5);

        public static final Status DOCUMENTED = new Status(6);

        public static final Status IS_DUPLICATE = new Status(7);

        public static final Status DEFERRED = new Status(8);

        public static final Status VERIFIED_CANNOT_REPRODUCE = new Status(9);

        public static final Status VERIFIED_AS_DESIGNED = new Status(10);

        public static final Status VERIFIED_FIXED = new Status(11);

        public static final Status VERIFIED_DOCUMENTED = new Status(12);

        public static final Status VERIFIED_IS_DUPLICATE = new Status(13);

        public static final Status VERIFIED_DEFERRED = new Status(14);

        public static final Status CLOSED_CANNOT_REPRODUCE = new Status(15);

        public static final Status CLOSED_AS_DESIGNED = new Status(16);

        public static final Status CLOSED_FIXED = new Status(17);

        public static final Status CLOSED_DOCUMENTED = new Status(18);

        public static final Status CLOSED_IS_DUPLICATE = new Status(19);

        public static final Status CLOSED_DEFERRED = new Status(20);

        /**
         * ALL lists all 21 statuses in id order and is the table for both fromValue and fromID.
         */
        public static final Status[] ALL =
            { NEW, OPEN, IN_PROGRESS, CANNOT_REPRODUCE, AS_DESIGNED, FIXED, DOCUMENTED,
                    IS_DUPLICATE, DEFERRED, VERIFIED_CANNOT_REPRODUCE, VERIFIED_AS_DESIGNED, VERIFIED_FIXED,
                    VERIFIED_DOCUMENTED, VERIFIED_IS_DUPLICATE, VERIFIED_DEFERRED, CLOSED_CANNOT_REPRODUCE,
                    CLOSED_AS_DESIGNED, CLOSED_FIXED, CLOSED_DOCUMENTED, CLOSED_IS_DUPLICATE, CLOSED_DEFERRED };

        /**
         * Same matching rules as the other fromValue methods, for values from a StatusProperty;
         * getStatus relies on it, so a status the server reports with an unknown code still comes
         * back as a Status object rather than null.
         */
        public static Status fromValue(EnumeratedValue value)
        {
            if ( null != value && value.getParentProperty() instanceof Type.StatusProperty )
            {
                for (int i = 0; i < ALL.length; i++)
                {
                    if (ALL[i].getID() == value.getCode() && sameServer(ALL[i], value))
                    {
                        value.copyInto(ALL[i]);
                        return ALL[i];
                    }
                }
            }

            if ( null != value && value.getParentProperty() instanceof Type.StatusProperty )
            {
                Status status = new Status(value.getCode());
                value.copyInto(status);
                return status;
            }
            else
            {
                return null;
            }
        }
        
        /**
         * Used by StatusProperty.createInstance; an id outside 0 to 20 gives null.
         */
        public static Status fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if ( ALL[i].getID() == id )
                {
                    return ALL[i];
                }
            }
            return null;
        }

        /**
         * Only ids are compared, so a status read from one server equals the same constant read
         * from another.
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            else if (obj instanceof Status)
            {
                return m_id == ((Status) obj).m_id;
            }
            else
            {
                return false;
            }
        }

        public int hashCode()
        {
            return m_id;
        }
    }
    
    
    /* ----- Stream State ----- */
    
    public static final class StreamState extends EnumeratedValue
    {
        private static final long serialVersionUID = -5259554875531460288L;

        /**
         * StreamState ids are 0 to 2; getStreamState maps codes through fromID, so only these
         * three values reach callers of that getter.
         */
        private final int m_id;

        private StreamState(int id)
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

        public static final StreamState PENDING = new StreamState(0);

        public static final StreamState ACCEPTED = new StreamState(1);

        public static final StreamState REJECTED = new StreamState(2);

        public static final StreamState[] ALL =
            { PENDING, ACCEPTED, REJECTED };

        /**
         * Declared before fromValue here but works the same as the other fromID methods: linear
         * search by id, null when no constant matches.
         */
        public static StreamState fromID(int id)
        {
            for (int i = 0; i < ALL.length; i++)
            {
                if ( ALL[i].getID() == id )
                {
                    return ALL[i];
                }
            }
            return null;
        }

        /**
         * Same matching rules as the other fromValue methods, for values from a
         * StreamStateProperty; an unmatched code gives a new StreamState.
         */
        public static StreamState fromValue(EnumeratedValue value)
        {
            if ( null != value && value.getParentProperty() instanceof Type.StreamStateProperty )
            {
                for (int i = 0; i < ALL.length; i++)
                {
                    if (ALL[i].getID() == value.getCode() && sameServer(ALL[i], value))
                    {
                        value.copyInto(ALL[i]);
                        return ALL[i];
                    }
                }
            }

            if ( null != value && value.getParentProperty() instanceof Type.StreamStateProperty )
            {
                StreamState state = new StreamState(value.getCode());
                value.copyInto(state);
                return state;
            }
            else
            {
                return null;
            }
        }
        
        /**
         * Equality and hashCode use only the id.
         */
        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            else if (obj instanceof StreamState)
            {
                return m_id == ((StreamState) obj).m_id;
            }
            else
            {
                return false;
            }
        }

        public int hashCode()
        {
            return m_id;
        }
    }
    
    
    /**
     * Looks up the change request type on the folder's server and asks it to create the item in
     * that folder; the cast assumes that type's createItem yields a ChangeRequest.
     */
    public static ChangeRequest create(Folder folder)
    {
        return (ChangeRequest) folder.getServer().getTypes().CHANGE_REQUEST.createItem( folder );
    }

    /**
     * A new wrapper is built on each call, tied to the given cache context; callers should not
     * expect the same proxy object twice.
     */
    LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context)
    {
        return new WebCacheChangeRequest(context, this);
    }

    public static class WebCacheChangeRequest
        extends Item.WebCacheItem
    {
        /**
         * The wrapped ChangeRequest becomes m_liveObject, which every accessor below casts back to
         * ChangeRequest.
         */
        WebCacheChangeRequest(ArtifactCacheManager.Context context, ChangeRequest liveObject)
        {
            super(context, liveObject);
        }

        /**
         * Uses the generic item factory with the type found by Type.NAME on the context's server;
         * the cast to WebCacheChangeRequest assumes the factory builds this class for that type.
         */
        public static WebCacheChangeRequest create(ArtifactCacheManager.Context context, Folder.WebCacheFolder parent)
        {
            WebCacheChangeRequest item =
                (WebCacheChangeRequest) Item.WebCacheItem.create(
                    context,
                    parent,
                    (Item.Type.WebCacheItemType) context.getServer().findType(Type.NAME));
            return item;
        }

        /**
         * Every setter calls makeWritable before delegating, so the live object is changed only
         * after the wrapper has been made writable.
         */
        public void setSynopsis(String synopsis)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setSynopsis(synopsis);
        }

        public String getSynopsis()
        {
            return ((ChangeRequest) m_liveObject).getSynopsis();
        }

        public String getDescription()
        {
            return ((ChangeRequest) m_liveObject).getDescription();
        }

        public void setDescription(String description)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setDescription(description);
        }

        public String getExternalReference()
        {
            return ((ChangeRequest) m_liveObject).getExternalReference();
        }

        public void setExternalReference(String externalRef)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setExternalReference(externalRef);
        }

        /**
         * Getters forward directly to the live ChangeRequest with no makeWritable call, so reads
         * do not change the wrapper's state.
         */
        public int getNumber()
        {
            return ((ChangeRequest) m_liveObject).getNumber();
        }

        /**
         * Package-private like ChangeRequest.setNumber, and it parses the text the same way, so
         * bad text throws after makeWritable has run.
         */
        void setNumber(String number)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setNumber(number);
        }

        public ChangeRequestType getRequestType()
        {
            return ((ChangeRequest) m_liveObject).getRequestType();
        }

        public void setRequestType(ChangeRequestType changeRequestType)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setRequestType(changeRequestType);
        }

        public Status getStatus()
        {
            return ((ChangeRequest) m_liveObject).getStatus();
        }

        public void setStatus(Status status)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setStatus( status );
        }


        public StreamState getStreamState()
        {
            return ((ChangeRequest) m_liveObject).getStreamState();
        }
        
        public void setStreamState(StreamState streamState)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setStreamState( streamState );
        }
        
        
        public Severity getSeverity()
        {
            return ((ChangeRequest) m_liveObject).getSeverity();
        }

        public void setSeverity(Severity severity)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setSeverity( severity );
        }

        /**
         * Object-valued getters wrap the live result in a proxy for the same context; a null label
         * stays null instead of being wrapped.
         */
        public Label.WebCacheLabel getAddressedIn()
        {
            Label label = ((ChangeRequest) m_liveObject).getAddressedIn();
            Label.WebCacheLabel label_wc = label == null ? null : (Label.WebCacheLabel) label.getProxy(m_context);
            return label_wc;
        }

        /**
         * Setters unwrap the proxy to its live Label; a null proxy passes null on, which the live
         * setter stores as -1.
         */
        public void setAddressedIn(Label.WebCacheLabel label)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setAddressedIn(label == null ? null : (Label) label.m_liveObject);
        }

        /**
         * A user is read from the live object and returned as a User.WebCacheUser proxy for this
         * context, or null when no user is set.
         */
        public User.WebCacheUser getEnteredBy()
        {
            User user = ((ChangeRequest) m_liveObject).getEnteredBy();
            User.WebCacheUser user_wc = user == null ? null : (User.WebCacheUser) user.getProxy(m_context);
            return user_wc;
        }

        /**
         * The proxy's m_liveObject is cast to User before being passed on; a null proxy clears the
         * field to -1 through the live setter.
         */
        public void setEnteredBy(User.WebCacheUser user)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setEnteredBy(user == null ? null : (User) user.m_liveObject);
        }

        public User.WebCacheUser getAddressedBy()
        {
            User user = ((ChangeRequest) m_liveObject).getAddressedBy();
            return user == null ? null : (User.WebCacheUser) user.getProxy(m_context);
        }

        public void setAddressedBy(User.WebCacheUser user)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setAddressedBy( user == null ? null : (User) user.m_liveObject );
        }

        public View.WebCacheView getAddressedInView()
        {
            View view = ((ChangeRequest) m_liveObject).getAddressedInView();
            View.WebCacheView view_wc = view == null ? null : (View.WebCacheView) view.getProxy(m_context);
            return view_wc;
        }

        /**
         * The view proxy is unwrapped to its live View; null maps to -1 in
         * ChangeRequest.setAddressedInView.
         */
        public void setAddressedInView(View.WebCacheView view)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setAddressedInView(view == null ? null : (View) view.m_liveObject);
        }

        public Label.WebCacheLabel getLastBuildTested()
        {
            Label label = ((ChangeRequest) m_liveObject).getLastBuildTested();
            return label == null ? null : (Label.WebCacheLabel) label.getProxy(m_context);
        }

        public void setLastBuildTested(Label.WebCacheLabel label)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setLastBuildTested(label == null ? null : (Label) label.m_liveObject);
        }

        public User.WebCacheUser getResponsibility()
        {
            User user = ((ChangeRequest) m_liveObject).getResponsibility();
            return user == null ? null : (User.WebCacheUser) user.getProxy(m_context);
        }

        public void setResponsibility(User.WebCacheUser user)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setResponsibility(user == null ? null : (User) user.m_liveObject);
        }

        /**
         * Enumerated values are returned as the same Priority objects the live getter returns;
         * they need no proxy.
         */
        public Priority getPriority()
        {
            return ((ChangeRequest) m_liveObject).getPriority();
        }

        public void setPriority(Priority priority)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setPriority(priority);
        }

        public Platform getPlatform()
        {
            return ((ChangeRequest) m_liveObject).getPlatform();
        }

        public void setPlatform(Platform platform)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setPlatform(platform);
        }

        public String getCategory()
        {
            return ((ChangeRequest) m_liveObject).getCategory();
        }

        public void setCategory(String category)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setCategory(category);
        }

        public String getComponent()
        {
            return ((ChangeRequest) m_liveObject).getComponent();
        }

        public void setComponent(String component)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setComponent(component);
        }

        public String getTestCommand()
        {
            return ((ChangeRequest) m_liveObject).getTestCommand();
        }

        public void setTestCommand(String testCmd)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setTestCommand(testCmd);
        }

        public String getWorkAround()
        {
            return ((ChangeRequest) m_liveObject).getWorkAround();
        }

        public void setWorkAround(String workAround)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setWorkAround(workAround);
        }

        public String getFix()
        {
            return ((ChangeRequest) m_liveObject).getFix();
        }

        public void setFix(String fix)
        {
            makeWritable();
            ((ChangeRequest) m_liveObject).setFix(fix);
        }

        /**
         * Date fields are read-only through this wrapper too, matching the live class, which has
         * no setters for them.
         */
        public DateTime getClosedOn()
        {
            return ((ChangeRequest) m_liveObject).getClosedOn();
        }

        public DateTime getEnteredOn()
        {
            return ((ChangeRequest) m_liveObject).getEnteredOn();
        }

        public DateTime getVerifiedOn()
        {
            return ((ChangeRequest) m_liveObject).getVerifiedOn();
        }

        public DateTime getResolvedOn()
        {
            return ((ChangeRequest) m_liveObject).getResolvedOn();
        }
    }

    /**
     * Supplies the change-request meanings for the generic item roles (assignable, status,
     * priority, subtype, description, summary) and creates the property objects for this type's
     * metadata.
     */
    public static class Type
            extends Item.Type
    {
       /**
         * The actual name of the ChangeRequest type object.
         */
        public static final String NAME = "ChangeRequest";

        /**
         * The assignable property is the one named "Responsibility", the same property
         * ChangeRequest.getResponsibility reads.
         */
        public Property getAssignableProperty()
        {
            return super.getProperties().find("Responsibility");
        }

        public EnumeratedProperty getStatusProperty()
        {
            // Before 12.0 servers, the "Status" property serves as the status property.
            if( ! getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures() )
            {
                // The cast holds because getProperty creates a StatusProperty, which is an
                // EnumeratedProperty, for metadata named "Status".
                return (EnumeratedProperty) super.getProperties().find("Status");
            }
            // On servers with the 12.0 features the choice is left to the base type;
            // StatusProperty.isStatusProperty uses the same server test.
            return super.getStatusProperty();
        }

        public Property getPriorityProperty()
        {
            return super.getProperties().find("Priority");
        }

        /**
         * The subtype role maps to the property named "Type", which getProperty builds as a
         * ChangeRequestTypeProperty.
         */
        public Property getSubTypeProperty()
        {
            return super.getProperties().find("Type");
        }

        public TextProperty getDescriptionProperty()
        {
            return (TextProperty) super.getProperties().find("Description");
        }

        /**
         * The summary role maps to "Synopsis", so generic code that shows an item's summary shows
         * the change request's synopsis.
         */
        public TextProperty getSummaryProperty()
        {
            return (TextProperty) super.getProperties().find("Synopsis");
        }

        
        /**
         * Each property class below carries a NAME that must equal the server's internal metadata
         * name, because getProperty compares against it when building properties and
         * PropertyCollection finds by it.
         */
        public static final class SynopsisProperty
            extends TextProperty
        {
            public static final String NAME = "Synopsis";

            SynopsisProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        /**
         * AddressedBy, AddressedIn, AddressedInView, EnteredBy and LastBuildTested are
         * ObjectProperty subclasses; ChangeRequest writes them as integer IDs and reads them back
         * as objects.
         */
        public static final class AddressedByProperty
            extends ObjectProperty
        {
            public static final String NAME = "AddressedBy";

            AddressedByProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        public static final class AddressedInProperty
            extends ObjectProperty
        {
            public static final String NAME = "AddressedIn";

            AddressedInProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        public static final class AddressedInViewProperty
            extends ObjectProperty
        {
            public static final String NAME = "AddressedInView";

            AddressedInViewProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }


        /**
         * The enumerated property classes pair with the nested value classes: createInstance
         * builds from an id, fromValue maps a constant to this property's own value, and
         * toEnumeratedValues accepts constants as input.
         */
        public static final class StatusProperty
            extends EnumeratedProperty
        {
            public static final String NAME = "Status";

            StatusProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }

            /**
             * Returns the shared Status constant for the id, or null when no constant has that id.
             */
            protected EnumeratedValue createInstance(int id)
            {
                return Status.fromID(id);
            }

            /**
             * findValue looks up the property's own value with the same id; a null status gives
             * null without a lookup.
             */
            public EnumeratedValue fromValue(Status status)
            {
                return status == null ? null : findValue(status.getID());
            }

            /**
             * Only Status objects are converted here; an Integer or any other object goes to the
             * base conversion unchanged.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object value)
            {
            	// A Status constant is replaced by the property's own value with the same id, so
            	// the base conversion receives a value that belongs to this property rather than a
            	// static constant.
            	if ( value instanceof Status )
            	{
            		value = fromValue( (Status) value );
            	}
            	
                return super.toEnumeratedValues(value);
            }
            
            /**
             * On servers without the 12.0 features this property always reports itself as the
             * status property, which agrees with Type.getStatusProperty returning "Status" for
             * those servers.
             */
            public boolean isStatusProperty()
            {
                if( ! getType( ).getServer( ).getSupportedFeatures( ).supportsReleaseTwelveZeroFeatures() )
                {
                    return true;
                }
                else
                {
                    return super.isStatusProperty();
                }
            }
        }

        
        /**
         * ChangeRequest.setStreamState passes an Integer id, so the StreamState branch of
         * toEnumeratedValues is taken only by callers that pass the constant itself.
         */
        public static final class StreamStateProperty
            extends EnumeratedProperty
        {
            public static final String NAME = "StreamState";

            StreamStateProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }

            /**
             * Returns one of the three StreamState constants for ids 0 to 2, null otherwise.
             */
            protected EnumeratedValue createInstance(int id)
            {
                return StreamState.fromID(id);
            }

            public EnumeratedValue fromValue(StreamState streamState)
            {
                return streamState == null ? null : findValue(streamState.getID());
            }

            /**
             * Swaps a StreamState constant for this property's value with the same id; anything
             * else goes to the base unchanged.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object value)
            {
            	if ( value instanceof StreamState )
            	{
            		value = fromValue( (StreamState) value );
            	}
            	
                return super.toEnumeratedValues(value);
            }
        }
        
        
        /**
         * Its NAME is "Type", which is also the name Type.getSubTypeProperty looks up.
         */
        public static final class ChangeRequestTypeProperty
            extends EnumeratedProperty
        {
            public static final String NAME = "Type";

            ChangeRequestTypeProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }

            protected EnumeratedValue createInstance(int id)
            {
                return ChangeRequestType.fromID(id);
            }

            /**
             * Maps DEFECT or SUGGESTION to this property's value with id 0 or 1 through findValue;
             * null gives null.
             */
            public EnumeratedValue fromValue(ChangeRequestType type)
            {
                return type == null ? null : findValue(type.getID());
            }

            protected EnumeratedValue[] toEnumeratedValues(Object value)
            {
            	if ( value instanceof ChangeRequestType )
            	{
            		value = fromValue( (ChangeRequestType) value );
            	}
            	
                return super.toEnumeratedValues(value);
            }
        }


        public static final class CategoryProperty
            extends TextProperty
        {
            public static final String NAME = "Category";

            CategoryProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        /**
         * The change number is an IntegerProperty, which is why ChangeRequest.setNumber stores an
         * Integer parsed from its text.
         */
        public static final class ChangeNumberProperty
            extends IntegerProperty
        {
            public static final String NAME = "ChangeNumber";

            ChangeNumberProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        /**
         * ClosedOn, EnteredOn, ResolvedOn and VerifiedOn are DateTimeProperty subclasses read
         * through getDateTimeValue.
         */
        public static final class ClosedOnProperty
            extends DateTimeProperty
        {
            public static final String NAME = "ClosedOn";

            ClosedOnProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        public static final class ComponentProperty
            extends TextProperty
        {
            public static final String NAME = "Component";

            ComponentProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        /**
         * EnteredBy is written by ChangeRequest as an Integer user ID with -1 for none.
         */
        public static final class EnteredByProperty
            extends ObjectProperty
        {
            public static final String NAME = "EnteredBy";

            EnteredByProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        public static final class EnteredOnProperty
            extends DateTimeProperty
        {
            public static final String NAME = "EnteredOn";

            EnteredOnProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }
        
        
        public static final class FixProperty
            extends TextProperty
        {
            public static final String NAME = "Fix";

            FixProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        public static final class LastBuildTestedProperty
            extends ObjectProperty
        {
            public static final String NAME = "LastBuildTested";

            LastBuildTestedProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        /**
         * PlatformProperty follows the same createInstance, fromValue and toEnumeratedValues
         * pattern as StatusProperty, for Platform constants.
         */
        public static final class PlatformProperty
            extends EnumeratedProperty
        {
            public static final String NAME = "Platform";

            PlatformProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }

            protected EnumeratedValue createInstance(int id)
            {
                return Platform.fromID(id);
            }

            public EnumeratedValue fromValue(Platform platform)
            {
                return platform == null ? null : findValue(platform.getID());
            }

            protected EnumeratedValue[] toEnumeratedValues(Object value)
            {
            	if ( value instanceof Platform )
            	{
            		value = fromValue( (Platform) value );
            	}
            	
                return super.toEnumeratedValues(value);
            }
        }

        
        /**
         * PriorityProperty follows the same pattern for Priority constants, whose ids include 100
         * to 104.
         */
        public static final class PriorityProperty
            extends EnumeratedProperty
        {
            public static final String NAME = "Priority";

            PriorityProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }

            protected EnumeratedValue createInstance(int id)
            {
                return Priority.fromID(id);
            }

            public EnumeratedValue fromValue(Priority priority)
            {
                return priority == null ? null : findValue(priority.getID());
            }

            /**
             * ChangeRequest.setPriority passes an Integer id, so that path skips the Priority
             * branch and goes straight to the base conversion.
             */
            protected EnumeratedValue[] toEnumeratedValues(Object value)
            {
            	if ( value instanceof Priority )
            	{
            		value = fromValue( (Priority) value );
            	}
            	
                return super.toEnumeratedValues(value);
            }
        }

        
        public static final class ResolvedOnProperty
            extends DateTimeProperty
        {
            public static final String NAME = "ResolvedOn";

            ResolvedOnProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        /**
         * SeverityProperty follows the same pattern for the three Severity constants.
         */
        public static final class SeverityProperty
            extends EnumeratedProperty
        {
            public static final String NAME = "Severity";

            SeverityProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }

            protected EnumeratedValue createInstance(int id)
            {
                return Severity.fromID(id);
            }

            public EnumeratedValue fromValue(Severity severity)
            {
                return severity == null ? null : findValue(severity.getID());
            }

            protected EnumeratedValue[] toEnumeratedValues(Object value)
            {
            	if ( value instanceof Severity )
            	{
            		value = fromValue( (Severity) value );
            	}
            	
                return super.toEnumeratedValues(value);
            }
        }

        
        public static final class TestCommandProperty
            extends TextProperty
        {
            public static final String NAME = "TestCommand";

            TestCommandProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        public static final class VerifiedOnProperty
            extends DateTimeProperty
        {
            public static final String NAME = "VerifiedOn";

            VerifiedOnProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }

        
        public static final class WorkAroundProperty
            extends TextProperty
        {
            public static final String NAME = "WorkAround";

            WorkAroundProperty(ChangeRequest.Type parent, Property.MetaData metaData)
            {
                super(parent, metaData);
            }
        }
       
        
        /**
         * Protected; change request types are created by the server code that reads the type
         * metadata.
         */
        protected Type(Server server, com.cylavan.Type.MetaData metaData)
        {
            super(server, metaData);
        }

        /**
         * Builds a new collection of 22 properties in a fixed order, whatever else the base list
         * holds, picking each by name from the base type's default displayable properties.
         */
        com.cylavan.PropertyCollection getDefaultDisplayableProperties()
        {
            com.cylavan.PropertyCollection props_all = super.getDefaultDisplayableProperties();

            com.cylavan.PropertyCollection props_result = new com.cylavan.PropertyCollection();
            // Names such as "Name" and "ModifiedTime" come from the base properties, so this list
            // depends on those names being present in the base collection.
            props_result.add(props_all.find("Name"));
            props_result.add(props_all.find("Responsibility"));
            props_result.add(props_all.find(StatusProperty.NAME));
            props_result.add(props_all.find("Comment"));
            props_result.add(props_all.find(EnteredOnProperty.NAME));
            props_result.add(props_all.find(EnteredByProperty.NAME));
            props_result.add(props_all.find("ModifiedTime"));
            props_result.add(props_all.find(AddressedInProperty.NAME));
            props_result.add(props_all.find(AddressedByProperty.NAME));
            props_result.add(props_all.find(LastBuildTestedProperty.NAME));
            props_result.add(props_all.find(PriorityProperty.NAME));
            props_result.add(props_all.find(ChangeRequestTypeProperty.NAME));
            props_result.add(props_all.find(SynopsisProperty.NAME));
            props_result.add(props_all.find(CategoryProperty.NAME));
            props_result.add(props_all.find("ExternalReference"));
            props_result.add(props_all.find(SeverityProperty.NAME));
            props_result.add(props_all.find(PlatformProperty.NAME));
            props_result.add(props_all.find(ComponentProperty.NAME));
            props_result.add(props_all.find(TestCommandProperty.NAME));
            props_result.add(props_all.find("Description"));
            props_result.add(props_all.find(WorkAroundProperty.NAME));
            props_result.add(props_all.find(FixProperty.NAME));

            // Marked read-only before return so the fixed list cannot be altered through the
            // returned collection.
            props_result.setReadOnly(true);
            return props_result;
        }

        /**
         * Factory hook: collections built for this type are ChangeRequest.Type.PropertyCollection
         * instances, which is what lets ChangeRequest.getProperties cast safely to this class.
         */
        protected com.cylavan.PropertyCollection newPropertyCollection(Property[] properties)
        {
            return new ChangeRequest.Type.PropertyCollection(this, properties);
        }

        /**
         * The initialized final fields run after the super constructor has stored the properties
         * and before the rest of this constructor's body, so each find sees the full set of
         * server-defined properties.
         */
        public static class PropertyCollection
                extends Item.Type.PropertyCollection
        {
            /**
             * The first block repeats the properties shared with other item types, each found by
             * its internal name and cast to its class from getProperty.
             */
            public final TypedResource.Type.IDProperty ID =
                    (TypedResource.Type.IDProperty) find("ID");
            public final LiveObject.Type.CreatedTimeProperty CREATED_TIME =
                    (LiveObject.Type.CreatedTimeProperty) find("CreatedTime");
            public final LiveObject.Type.CreatedByProperty CREATED_BY =
                    (LiveObject.Type.CreatedByProperty) find("CreatedUserID");
            public final LiveObject.Type.DeletedTimeProperty DELETED_TIME =
                    (LiveObject.Type.DeletedTimeProperty) find("DeletedTime");
            public final LiveObject.Type.DeletedByProperty DELETED_BY =
                    (LiveObject.Type.DeletedByProperty) find("DeletedUserID");
            public final TrackedObject.Type.ModifiedTimeProperty MODIFIED_TIME =
                    (TrackedObject.Type.ModifiedTimeProperty) find("ModifiedTime");
            public final TrackedObject.Type.ModifiedByProperty MODIFIED_BY =
                    (TrackedObject.Type.ModifiedByProperty) find("ModifiedUserID");
            public final TrackedObject.Type.EndModifiedTimeProperty END_MODIFIED_TIME =
                    (TrackedObject.Type.EndModifiedTimeProperty) find("EndModifiedTime");
            public final VersionedObject.Type.RevisionNumberProperty REVISION_NUMBER =
                    (VersionedObject.Type.RevisionNumberProperty) find("RevisionNumber");
            public final VersionedObject.Type.RevisionFlagsProperty REVISION_FLAGS =
                    (VersionedObject.Type.RevisionFlagsProperty) find("RevisionFlags");
            public final VersionedObject.Type.ShortCommentProperty SHORT_COMMENT =
                    (VersionedObject.Type.ShortCommentProperty) find("ShortComment");
            public final ViewMember.Type.RootObjectIDProperty ROOT_OBJECT_ID =
                    (ViewMember.Type.RootObjectIDProperty) find("RootObjectID");
            public final ViewMember.Type.ParentObjectIDProperty PARENT_OBJECT_ID =
                    (ViewMember.Type.ParentObjectIDProperty) find("ParentObjectID");

            public final ViewMember.Type.ParentBranchRevisionProperty PARENT_BRANCH_REVISION =
                    (ViewMember.Type.ParentBranchRevisionProperty) find("ParentRevision");
            public final ViewMember.Type.ParentBranchLengthProperty PARENT_BRANCH_LENGTH =
                    (ViewMember.Type.ParentBranchLengthProperty) find("PathRevision");
            public final TypedResource.Type.ViewProperty VIEW =
                    (TypedResource.Type.ViewProperty) find("ViewID");
            public final ViewMember.Type.DotNotationProperty DOT_NOTATION =
                    (ViewMember.Type.DotNotationProperty) find("DotNotation");
            public final VersionedObject.Type.CommentIDProperty COMMENT_ID =
                    (VersionedObject.Type.CommentIDProperty) find("CommentID");
            public final ViewMember.Type.CommentProperty COMMENT =
                    (ViewMember.Type.CommentProperty) find("Comment");
            public final ViewMember.Type.ConfigurationTimeProperty CONFIGURATION_TIME =
                    (ViewMember.Type.ConfigurationTimeProperty) find("ConfigurationTime");
            public final ViewMember.Type.IsReadOnlyProperty IS_READ_ONLY =
                    (ViewMember.Type.IsReadOnlyProperty) find("ReadOnly");
            public final ViewMember.Type.ExclusiveLockerProperty EXCLUSIVE_LOCKER =
                    (ViewMember.Type.ExclusiveLockerProperty) find("ExclusiveLocker");
            public final ViewMember.Type.NonExclusiveLockersProperty NON_EXCLUSIVE_LOCKERS =
                    (ViewMember.Type.NonExclusiveLockersProperty) find("NonExclusiveLockers");
            public final ViewMember.Type.IsBranchOnChangeProperty IS_BRANCH_ON_CHANGE =
                    (ViewMember.Type.IsBranchOnChangeProperty) find("BranchOnChange");
            public final TypedResource.Type.BranchStateProperty BRANCH_STATE =
                    (TypedResource.Type.BranchStateProperty) find("BranchState");
            public final ViewMember.Type.ShareStateProperty SHARE_STATE =
                    (ViewMember.Type.ShareStateProperty) find("ShareState");
            public final ViewMember.Type.ItemDeletedTimeProperty ITEM_DELETED_TIME =
                    (ViewMember.Type.ItemDeletedTimeProperty) find("ItemDeletedTime");
            public final ViewMember.Type.ItemDeletedByProperty ITEM_DELETED_BY =
                    (ViewMember.Type.ItemDeletedByProperty) find("ItemDeletedUserID");
            public final ViewMember.Type.FlaggedByUsersProperty FLAGGED_BY_USERS =
                    (ViewMember.Type.FlaggedByUsersProperty) find("FlagUserList");
            public final ViewMember.Type.AttachmentCountProperty ATTACHMENT_COUNT =
                    (ViewMember.Type.AttachmentCountProperty) find("AttachmentCount");
            public final ViewMember.Type.AttachmentIDsProperty ATTACHMENT_IDS =
                    (ViewMember.Type.AttachmentIDsProperty) find("AttachmentIDs");
            public final ViewMember.Type.AttachmentNamesProperty ATTACHMENT_NAMES =
                    (ViewMember.Type.AttachmentNamesProperty) find("AttachmentNames");

            /**
             * The change-request fields below are found by the NAME constants of the nested
             * classes, so changing a NAME changes both how the property is built and how it is
             * found.
             */
            public final AddressedByProperty ADDRESSED_BY =
                    (AddressedByProperty) find(AddressedByProperty.NAME);
            public final AddressedInProperty ADDRESSED_IN =
                    (AddressedInProperty) find(AddressedInProperty.NAME);
            public final AddressedInViewProperty ADDRESSED_IN_VIEW =
                    (AddressedInViewProperty) find(AddressedInViewProperty.NAME);
            public final CategoryProperty CATEGORY =
                    (CategoryProperty) find(CategoryProperty.NAME);
            public final ChangeNumberProperty CHANGE_NUMBER =
                    (ChangeNumberProperty) find(ChangeNumberProperty.NAME);
            public final ClosedOnProperty CLOSED_ON =
                    (ClosedOnProperty) find(ClosedOnProperty.NAME);
            public final ComponentProperty COMPONENT =
                    (ComponentProperty) find(ComponentProperty.NAME);
            /**
             * Description and ExternalReference are found by literal names because their classes
             * come from LiveObject.Type and Item.Type rather than from this type.
             */
            public final LiveObject.Type.DescriptionProperty DESCRIPTION =
                    (LiveObject.Type.DescriptionProperty) find("Description");
            public final EnteredByProperty ENTERED_BY =
                    (EnteredByProperty) find(EnteredByProperty.NAME);
            public final EnteredOnProperty ENTERED_ON =
                    (EnteredOnProperty) find(EnteredOnProperty.NAME);
            public final Item.Type.ExternalReferenceProperty EXTERNAL_REFERENCE =
                    (Item.Type.ExternalReferenceProperty) find("ExternalReference");
            public final FixProperty FIX =
                    (FixProperty) find(FixProperty.NAME);
            /**
             * PARENT_FOLDER_NAME, FOLDER_PATH and NEW_REVISION_COMMENT are blank finals: they are
             * created in the constructor rather than found among the server's properties.
             */
            public final TrackedObject.Type.ParentFolderNameProperty PARENT_FOLDER_NAME;
            public final TrackedObject.Type.FolderPathProperty FOLDER_PATH;
            public final LastBuildTestedProperty LAST_BUILD_TESTED =
                    (LastBuildTestedProperty) find(LastBuildTestedProperty.NAME);
            public final PlatformProperty PLATFORM =
                    (PlatformProperty) find(PlatformProperty.NAME);
            public final PriorityProperty PRIORITY =
                    (PriorityProperty) find(PriorityProperty.NAME);
            public final ChangeRequestTypeProperty CHANGE_REQUEST_TYPE =
                    (ChangeRequestTypeProperty) find(ChangeRequestTypeProperty.NAME);
            public final ResolvedOnProperty RESOLVED_ON =
                    (ResolvedOnProperty) find(ResolvedOnProperty.NAME);
            public final ViewMember.Type.ResponsibilityProperty RESPONSIBILITY =
                    (ViewMember.Type.ResponsibilityProperty) find("Responsibility");
            public final SeverityProperty SEVERITY =
                    (SeverityProperty) find(SeverityProperty.NAME);
            public final StatusProperty STATUS =
                    (StatusProperty) find(StatusProperty.NAME);
            public final SynopsisProperty SYNOPSIS =
                    (SynopsisProperty) find(SynopsisProperty.NAME);
            public final TestCommandProperty TEST_COMMAND =
                    (TestCommandProperty) find(TestCommandProperty.NAME);
            public final VerifiedOnProperty VERIFIED_ON =
                    (VerifiedOnProperty) find(VerifiedOnProperty.NAME);
            public final WorkAroundProperty WORK_AROUND =
                    (WorkAroundProperty) find(WorkAroundProperty.NAME);
            public final Item.Type.NewRevisionCommentProperty NEW_REVISION_COMMENT;
            public final ViewMember.Type.UnreadByUsersProperty UNREAD_BY_USERS =
                    (ViewMember.Type.UnreadByUsersProperty) find("ReadStatusUserList");
            public final ViewMember.Type.IsUnreadProperty IS_UNREAD =
                    (ViewMember.Type.IsUnreadProperty) find("ReadStatus");
            public final ViewMember.Type.IsBookmarkedProperty IS_BOOKMARKED =
                    (ViewMember.Type.IsBookmarkedProperty) find("Bookmark");
            /**
             * STREAM_STATE is found by its NAME like the other fields; getProperty builds it as a
             * StreamStateProperty when the metadata has that name.
             */
            public final StreamStateProperty STREAM_STATE =
                (ChangeRequest.Type.StreamStateProperty) find(ChangeRequest.Type.StreamStateProperty.NAME);

            /**
             * The collection is opened for writing only long enough to add the three locally
             * created properties.
             */
            protected PropertyCollection(ChangeRequest.Type parent, Property[] properties)
            {
                super(parent, properties);

                // The base constructor leaves the collection read-only, so it has to be unlocked
                // before add is called.
                setReadOnly(false);
                try
                {
                    // Built from the parent type with a fixed number and the name
                    // "CHANGEREQUEST_FOLDER"; the field is assigned before add so the final field
                    // holds the same object that was added.
                    PARENT_FOLDER_NAME = new TrackedObject.Type.ParentFolderNameProperty(
                            parent,
                            3145728,
                            "CHANGEREQUEST_FOLDER");
                    add(PARENT_FOLDER_NAME, false);

                    FOLDER_PATH = new TrackedObject.Type.FolderPathProperty(parent);
                    add(FOLDER_PATH, false);

                    // NEW_REVISION_COMMENT is the last of the three properties added here.
                    NEW_REVISION_COMMENT = new Item.Type.NewRevisionCommentProperty(parent);
                    add(NEW_REVISION_COMMENT, false);
                }
                finally
                {
                    // The finally block restores read-only mode even if creating or adding a
                    // property throws, so no partly built collection stays writable.
                    setReadOnly(true);
                }
            }
        }

        /**
         * Builds the concrete property object for one metadata entry by comparing its internal
         * name; names not matched here, such as "ReadStatus", "Bookmark" and "Name", go to the
         * base type's getProperty.
         */
        protected Property getProperty(Property.MetaData metaData)
        {
            Property property = null;
            // Each branch compares metaName with equals, so the match is case-sensitive and must
            // be exact.
            String metaName = metaData.getInternalName();
            // The shared properties come first; no name in this chain appears twice, so the order
            // of the branches does not change the result.
            if (metaName.equals("ID"))
            {
                property = new TypedResource.Type.IDProperty(this, metaData);
            }
            else if (metaName.equals("CreatedTime"))
            {
                property = new LiveObject.Type.CreatedTimeProperty(this, metaData);
            }
            else if (metaName.equals("CreatedUserID"))
            {
                property = new LiveObject.Type.CreatedByProperty(this, metaData);
            }
            else if (metaName.equals("DeletedTime"))
            {
                property = new LiveObject.Type.DeletedTimeProperty(this, metaData);
            }
            else if (metaName.equals("DeletedUserID"))
            {
                property = new LiveObject.Type.DeletedByProperty(this, metaData);
            }
            else if (metaName.equals("ModifiedTime"))
            {
                property = new TrackedObject.Type.ModifiedTimeProperty(this, metaData);
            }
            else if (metaName.equals("ModifiedUserID"))
            {
                property = new TrackedObject.Type.ModifiedByProperty(this, metaData);
            }
            else if (metaName.equals("EndModifiedTime"))
            {
                property = new TrackedObject.Type.EndModifiedTimeProperty(this, metaData);
            }
            else if (metaName.equals("RevisionNumber"))
            {
                property = new VersionedObject.Type.RevisionNumberProperty(this, metaData);
            }
            else if (metaName.equals("RevisionFlags"))
            {
                property = new VersionedObject.Type.RevisionFlagsProperty(this, metaData);
            }
            else if (metaName.equals("ShortComment"))
            {
                property = new VersionedObject.Type.ShortCommentProperty(this, metaData);
            }
            else if (metaName.equals("RootObjectID"))
            {
                property = new ViewMember.Type.RootObjectIDProperty(this, metaData);
            }
            else if (metaName.equals("ParentObjectID"))
            {
                property = new ViewMember.Type.ParentObjectIDProperty(this, metaData);
            }
            else if (metaName.equals("ParentRevision"))
            {
                property = new ViewMember.Type.ParentBranchRevisionProperty(this, metaData);
            }
            else if (metaName.equals("PathRevision"))
            {
                property = new ViewMember.Type.ParentBranchLengthProperty(this, metaData);
            }
            else if (metaName.equals("ViewID"))
            {
                property = new TypedResource.Type.ViewProperty(this, metaData);
            }
            else if (metaName.equals("DotNotation"))
            {
                property = new ViewMember.Type.DotNotationProperty(this, metaData);
            }
            else if (metaName.equals("CommentID"))
            {
                property = new VersionedObject.Type.CommentIDProperty(this, metaData);
            }
            else if (metaName.equals("Comment"))
            {
                property = new ViewMember.Type.CommentProperty(this, metaData);
            }
            else if (metaName.equals("ConfigurationTime"))
            {
                property = new ViewMember.Type.ConfigurationTimeProperty(this, metaData);
            }
            else if (metaName.equals("ReadOnly"))
            {
                property = new ViewMember.Type.IsReadOnlyProperty(this, metaData);
            }
            else if (metaName.equals("ExclusiveLocker"))
            {
                property = new ViewMember.Type.ExclusiveLockerProperty(this, metaData);
            }
            else if (metaName.equals("NonExclusiveLockers"))
            {
                property = new ViewMember.Type.NonExclusiveLockersProperty(this, metaData);
            }
            else if (metaName.equals("BranchOnChange"))
            {
                property = new ViewMember.Type.IsBranchOnChangeProperty(this, metaData);
            }
            else if (metaName.equals("BranchState"))
            {
                property = new TypedResource.Type.BranchStateProperty(this, metaData);
            }
            else if (metaName.equals("ShareState"))
            {
                property = new ViewMember.Type.ShareStateProperty(this, metaData);
            }
            else if (metaName.equals("ItemDeletedTime"))
            {
                property = new ViewMember.Type.ItemDeletedTimeProperty(this, metaData);
            }
            else if (metaName.equals("ItemDeletedUserID"))
            {
                property = new ViewMember.Type.ItemDeletedByProperty(this, metaData);
            }
            else if (metaName.equals("FlagUserList"))
            {
                property = new ViewMember.Type.FlaggedByUsersProperty(this, metaData);
            }
            else if (metaName.equals("AttachmentCount"))
            {
                property = new ViewMember.Type.AttachmentCountProperty(this, metaData);
            }
            else if (metaName.equals("AttachmentIDs"))
            {
                property = new ViewMember.Type.AttachmentIDsProperty(this, metaData);
            }
            else if (metaName.equals("AttachmentNames"))
            {
                property = new ViewMember.Type.AttachmentNamesProperty(this, metaData);
            }
            else if (metaName.equals(AddressedByProperty.NAME))
            {
                // From here on the change-request properties are matched by their NAME constants,
                // the same names PropertyCollection later uses with find.
                property = new AddressedByProperty(this, metaData);
            }
            else if (metaName.equals(AddressedInProperty.NAME))
            {
                property = new AddressedInProperty(this, metaData);
            }
            else if (metaName.equals(AddressedInViewProperty.NAME))
            {
                property = new AddressedInViewProperty(this, metaData);
            }
            else if (metaName.equals(CategoryProperty.NAME))
            {
                property = new CategoryProperty(this, metaData);
            }
            else if (metaName.equals(ChangeNumberProperty.NAME))
            {
                property = new ChangeNumberProperty(this, metaData);
            }
            else if (metaName.equals(ClosedOnProperty.NAME))
            {
                property = new ClosedOnProperty(this, metaData);
            }
            else if (metaName.equals(ComponentProperty.NAME))
            {
                property = new ComponentProperty(this, metaData);
            }
            else if (metaName.equals("Description"))
            {
                // "Description" and "ExternalReference" get the generic LiveObject and Item
                // property classes, which is why PropertyCollection casts them to those classes.
                property = new LiveObject.Type.DescriptionProperty(this, metaData);
            }
            else if (metaName.equals(EnteredByProperty.NAME))
            {
                property = new EnteredByProperty(this, metaData);
            }
            else if (metaName.equals(EnteredOnProperty.NAME))
            {
                property = new EnteredOnProperty(this, metaData);
            }
            else if (metaName.equals("ExternalReference"))
            {
                property = new Item.Type.ExternalReferenceProperty(this, metaData);
            }
            else if (metaName.equals(FixProperty.NAME))
            {
                property = new FixProperty(this, metaData);
            }
            else if (metaName.equals(LastBuildTestedProperty.NAME))
            {
                property = new LastBuildTestedProperty(this, metaData);
            }
            else if (metaName.equals(PlatformProperty.NAME))
            {
                property = new PlatformProperty(this, metaData);
            }
            else if (metaName.equals(PriorityProperty.NAME))
            {
                property = new PriorityProperty(this, metaData);
            }
            else if (metaName.equals(ChangeRequestTypeProperty.NAME))
            {
                property = new ChangeRequestTypeProperty(this, metaData);
            }
            else if (metaName.equals(ResolvedOnProperty.NAME))
            {
                property = new ResolvedOnProperty(this, metaData);
            }
            else if (metaName.equals("Responsibility"))
            {
                property = new ViewMember.Type.ResponsibilityProperty(this, metaData);
            }
            else if (metaName.equals(SeverityProperty.NAME))
            {
                property = new SeverityProperty(this, metaData);
            }
            else if (metaName.equals(StatusProperty.NAME))
            {
                // "Status" becomes a StatusProperty on every server; whether it acts as the status
                // property is decided later by isStatusProperty.
                property = new StatusProperty(this, metaData);
            }
            else if (metaName.equals(SynopsisProperty.NAME))
            {
                property = new SynopsisProperty(this, metaData);
            }
            else if (metaName.equals(TestCommandProperty.NAME))
            {
                property = new TestCommandProperty(this, metaData);
            }
            else if (metaName.equals(VerifiedOnProperty.NAME))
            {
                property = new VerifiedOnProperty(this, metaData);
            }
            else if (metaName.equals(WorkAroundProperty.NAME))
            {
                property = new WorkAroundProperty(this, metaData);
            }
            else if (metaName.equals("ReadStatusUserList"))
            {
                property = new ViewMember.Type.UnreadByUsersProperty(this, metaData);
            }
            else if (metaName.equals(StreamStateProperty.NAME))
            {
                // StreamState is checked last among the named properties; a server whose metadata
                // lacks it leaves STREAM_STATE with whatever find returns for a missing name.
                property = new StreamStateProperty(this, metaData);
            }
            else
            {
                // Any metadata name not listed above is left to the base type to build.
                property = super.getProperty(metaData);
            }
            // Exactly one branch sets property, so the method returns either an object built here
            // or the base type's result.
            return property;
        }
    }
}
