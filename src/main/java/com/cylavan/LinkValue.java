package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.DotNotation;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Summary information about a link between CylaVan items.
 * <BR>
 * A <I>LinkValue</I> identifies the target of a <code>Link</code>, either as
 * an internal reference to a CylaVan item or as an external URL.
 *
 * @see Link
 *
 */
public final class LinkValue
{
	/**
	 * Value of the <B><I>m_typeOfReference</I></B> field that
	 * <B><I>LinkValue</I></B> uses to code any CylaVan -style
	 * references.
	 */
	private final static int REFERENCE_TYPE_CYLAVAN = 0;

	/**
	 * Default value of the <B><I>m_typeOfReference</I></B> field, used when
	 * the type of the reference is not known.
	 */
	private final static int REFERENCE_TYPE_UNKNOWN = -1;

	/**
	 * Represents a value identical to <I>null</I>.
	 */
	public static final LinkValue VALUE_NOT_SET = null;

	/**
	 * Internal reference to handy constant.
	 */
	private static String EMPTY_STRING = "";

	/**
	 * A reference to the Server for which LinkValue describes a Link.
	 */
	private Server m_server;

	/**
	 * Internal code describing the type of the reference contained
	 * by this object.
	 */
	private int m_typeOfReference = REFERENCE_TYPE_UNKNOWN;

	/**
	 * The CylaVan ID of the project that contains this link.
	 */
	private int m_projectID = -1;

	/**
	 * The CylaVan ID of the view that contains this link.
	 */
	private int m_viewID = -1;

	/**
	 * The CylaVan ClassID of the thing to which this is a link.
	 */
	private int m_classIDOfValue = -1;

	/**
	 * The CylaVan ID of the thing to which this is a link.
	 */
	private int m_vmID = -1;

	/**
	 * The time of snapshot of the thing to which this is a link.
	 */
	private DateTime m_timestamp = DateTimeProperty.VALUE_NOT_SET;

	/**
	 * The external identifier of the thing to which this is a link.
	 */
	private String m_externalID = EMPTY_STRING;

	/**
	 * The version identifier of the thing to which this is a link.
	 */
	private String m_versionID = EMPTY_STRING;

	/**
	 * An optional ad-hoc description of this link.
	 */
	private String m_description = EMPTY_STRING;

	/**
	 * The history of the thing to which this is a link.
	 */
	transient ViewMemberCollection m_history;

	/**
	 * Number of structured fields in a serialized LinkValue.
	 */
	private static final int NPARTS = 9;

	/**
	 * Index in the packed representation of the source type.
	 */
	private static final int TYPE_PART = 0;

	/**
	 * Index in the packed representation of the project ID.
	 */
	private static final int PROJECT_PART = 1;

	/**
	 * Index in the packed representation of the view ID.
	 */
	private static final int VIEW_PART = 2;

	/**
	 * Index in the packed representation of the ClassID.
	 */
	private static final int CLASSID_PART = 3;

	/**
	 * Index in the packed representation of the item ID.
	 */
	private static final int ITEM_PART = 4;

	/**
	 * Index in the packed representation of the timestamp.
	 */
	private static final int TIME_PART = 5;

	/**
	 * Index in the packed representation of the external ID.
	 */
	private static final int EXTERNALID_PART = 6;

	/**
	 * Index in the packed representation of the version ID.
	 */
	private static final int VERSIONID_PART = 7;

	/**
	 * Index in the packed representation of the description.
	 */
	private static final int DESCRIPTION_PART = 8;

	/**
	 * Get an up-to-date, valid LinkValue referring to the given ViewMember.
	 * Uses information about the view of the ViewMember, and the View that the
	 * LinkValue will reside in, to determine whether the LinkValue
	 * returned should be internal or external.
	 *
	 * @param vm the ViewMember the LinkValue is to refer to.
	 * @param v the View in which the LinkValue will reside.
	 */
    public static LinkValue getLinkTo(ViewMember vm, View v)
    {
        if (vm == null)
        {
            Assert.nullArgument("ViewMember");
        }
        if (v == null)
        {
            Assert.nullArgument("View");
        }
        return isExternalLinkRequired(vm, v) ? getExternalLinkTo(vm) : getInternalLinkTo(vm);
    }

    /**
     * Get a valid LinkValue referring to the given ViewMember. The
     * LinkValue will have a timestamp equal to the ViewMember given
     * as an argument. Uses information about the
     * view of the ViewMember, and the View that the LinkValue will reside in,
     * to determine whether the LinkValue returned should be internal or
     * external.
     *
     * @param vm the ViewMember the LinkValue is to refer to.
     * @param v the View in which the LinkValue will reside.
     */
    public static LinkValue forViewMember(ViewMember vm, View v)
    {
        if (vm == null)
        {
            Assert.nullArgument("Item");
        }
        if (v == null)
        {
            Assert.nullArgument("View");
        }
        return isExternalLinkRequired(vm, v) ? forExternalLink(vm) : forInternalLink(vm);
    }

    /**
     * Create a LinkValue for an external link, having the URL of the
     * internal link to the given ViewMember.
     *
     * @param vm the ViewMember the LinkValue is to refer to.
     * @return newly instantiated LinkValue.
     */
    public static LinkValue forExternalLink(ViewMember vm)
    {
        if (vm == null)
        {
            Assert.nullArgument("Item");
        }

        LinkValue tmp = forInternalLink(vm);
        String tmpURL = tmp.getURL();

        LinkValue result = forURL(tmpURL, Res.formatKey("EXTERNAL_CYLAVAN_LINK_FMT",
                                new Object[] {vm.getDisplayName(), vm.getView().getProject().getName()}));
        // The member's server stays with the link, so that toCylaVanItem can resolve its URL.
        result.m_server = tmp.m_server;
        return result;
    }


    /**
     * Creates a link to the specified ViewMember.
     *
     * @param vm ViewMember to create the LinkValue for
     * @return an Internal link to vm.
     */
    private static LinkValue forInternalLink(ViewMember vm)
    {
        if (vm == null)
        {
            Assert.nullArgument("Item");
        }

        LinkValue result = new LinkValue();
        result.m_server = vm.getType().getServer();
        result.m_typeOfReference = REFERENCE_TYPE_CYLAVAN;
        result.m_projectID = vm.getView().getProject().getID();
        result.m_viewID = vm.getView().getID();
        result.m_classIDOfValue = vm.getType().getClassID();
        result.m_vmID = vm.getCommandVMID();
        result.m_timestamp = vm.getModifiedTime();
        if (vm.getDotNotation() != null)
            result.m_versionID = "?dot=" + vm.getDotNotation().toString();
        result.m_description = vm.getDisplayName();
        return result;
    }

    /**
     * Produces a LinkValue for the given link endpoint.
     *
     * @param le a LinkEndpoint to provide the linked data.
     * @return newly instantiated LinkValue.
     */
    static LinkValue forLinkEndpoint(Link.Endpoint le)
    {
        LinkValue result = new LinkValue();

        result.m_classIDOfValue = le.m_type.getClassID();
        result.m_description = le.getParent().getComment();
        result.m_projectID = le.getView().getProject().getID();
        result.m_viewID = le.getViewID();
        result.m_server = le.getType().getServer();
        result.m_timestamp = le.getParent().getCreatedTime();
        result.m_typeOfReference = REFERENCE_TYPE_CYLAVAN;
        result.m_versionID = "?dot=" + le.getDotNotation().toString();
        result.m_vmID = le.getVMID();

        return result;
    }

	/**
	 * Get an up-to-date, valid LinkValue referring to the given ViewMember. The
	 * LinkValue will always be internal.
	 */
    public static LinkValue getInternalLinkTo(ViewMember vm)
    {
        if (vm == null)
        {
            Assert.nullArgument("ViewMember");
        }
        return getInternalLinkTo(vm, null, null);
    }

	Server getServer()
	{
		return m_server;
	}

    /**
     * Get an up-to-date, valid LinkValue referring to the given ViewMember. The
     * LinkValue will always be internal.
     *
     * @param citem source of the link
     * @param description of the link
     * @param timeStamp time of the link creation
     * @return created link
     */
	static LinkValue getInternalLinkTo(ViewMember citem, final String description, DateTime timeStamp)
	{
	    if (citem == null)
				Assert.internalError("LinkValue.getInternalLinkTo(), vm=null");

		// Null description and timestamp fall back to the member's display name and modified time.
		String descr = description != null ? description : citem.getDisplayName();
		DateTime ts = timeStamp != null ? timeStamp : citem.getModifiedTime();

		LinkValue result = new LinkValue();
		result.m_server = citem.getType().getServer();
		result.m_typeOfReference = REFERENCE_TYPE_CYLAVAN;
		result.m_projectID = citem.getView().getProject().getID();
		result.m_viewID = citem.getView().getID();
		result.m_classIDOfValue = citem.getType().getClassID();
		result.m_vmID = citem.getVMID();
		result.m_timestamp = ts;

		// Without a dot notation the version ID stays empty, so the link's pinned state then
		// depends on the timestamp alone.
		if (citem.getDotNotation() != null)
			result.m_versionID = "?dot="+citem.getDotNotation().toString();

		result.m_description = descr;

		return result;
	}

	/**
	 * Copy constructor.
	 */
	public LinkValue(LinkValue src)
	{
		this();
		this.m_server = src.m_server;
		this.m_typeOfReference = src.m_typeOfReference;
		this.m_projectID = src.m_projectID;
		this.m_viewID = src.m_viewID;
		this.m_classIDOfValue = src.m_classIDOfValue;
		this.m_vmID = src.m_vmID;
		this.m_timestamp = src.m_timestamp;
		this.m_externalID = src.m_externalID;
		this.m_versionID = src.m_versionID;
		this.m_description = src.m_description;
	}

	/**
	 * Creates a new LinkValue that is identical to the current one but having another OriginTS
	 *
	 * @param originTS - another OriginTS value.
	 * @return a LinkValue object identical to the current one but having another OriginTS.
	 */
	LinkValue asOf(final DateTime originTS)
	{
	    LinkValue result = new LinkValue(this);
	    // A new object is built, so the receiver keeps its own timestamp.
	    result.m_timestamp = originTS;
	    return result;
	}

    /**
     * Produces a LinkValue for the LinkEndpoint.
     *
     * @param le - a LinkEndpoint to provide the linked data.
     * @param server - a server to which the LinkEndpoint is related.
     */
	static LinkValue fromLinkEndpoint(Link.Endpoint le, Server server)
	{
		LinkValue result = new LinkValue();
		result.m_server = server;
	    if (le.m_type != null)
		{
			result.m_typeOfReference = REFERENCE_TYPE_CYLAVAN;
			result.m_classIDOfValue = le.m_type.getClassID();
		}
		result.m_projectID = -1;
	    result.m_viewID = le.getViewID();
	    result.m_vmID = le.getVMID();
	    result.m_versionID = "?dot=" + le.getDotNotation();
		result.m_description = "";

		return result;
	}

	/**
	 * Get an up-to-date, valid LinkValue referring to the given ViewMember.
	 * The LinkValue will always be external.
	 */
    public static LinkValue getExternalLinkTo(ViewMember vm)
    {
        if (vm == null)
        {
            Assert.nullArgument("ViewMember");
        }

        LinkValue tmp = getInternalLinkTo(vm);
        String tmpURL = tmp.getURL();

        LinkValue result = forURL(tmpURL, Res.formatKey("EXTERNAL_CYLAVAN_LINK_FMT",
                                new Object[] {vm.getDisplayName(), vm.getView().getProject().getName()}));
        // The member's server stays with the link, so that toCylaVanItem can resolve its URL.
        result.m_server = tmp.m_server;
        return result;
    }

	/**
	 * Retrieves the external link to the specified URL.
	 *
	 * @param url - the URL that identifies target of this link;
	 * @param description - an optional description of the link.
	 * @return A LinkValue object for the given URL.
	 */
	public static LinkValue forURL(String url, String description)
	{
		LinkValue result = new LinkValue();
    	result.m_description = description;

    	// Only cylavan URLs that contain a '?' are split: everything before the first '?' becomes
    	// the external ID, and the '?' with everything after it becomes the version ID. For
    	// example "…?dot=1.2" gives a version ID of "?dot=1.2", which getDotNotation and isPinned
    	// then read.
    	if (url.startsWith("cylavan://") && url.indexOf("?") != -1)
        {
            // split the query part off as the version ID
        	result.m_externalID = url.substring(0, url.indexOf("?"));
        	result.m_versionID = url.substring(url.indexOf("?"), url.length());
        }
        else
		{
            result.m_externalID = url;
		}

	    // The reference type is set from the scheme alone. The VM ID stays -1, so a URL link is a
	    // CylaVan link but never an internal one.
	    if (url.startsWith("cylavan:"))
			result.m_typeOfReference = REFERENCE_TYPE_CYLAVAN;

		return result;
	}

    /**
     * Produces a LinkValue for the link endpoint and specified ViewMember.
     *
     * @param projectID - the ID of the target project.
     * @param le - a LinkEndpoint to provide the linked data.
     * @param vm - a ViewMember that the LinkEndpoint refers to; may be null.
     * @return A new LinkValue object describing the link target.
     */
    static LinkValue forLinkEndpoint(int projectID, Link.Endpoint le, ViewMember vm)
    {
        if (le == null)
        {
            Assert.nullArgument("LinkEndpoint");
        }

        // When no member is supplied it is resolved from the endpoint. The project and view from
        // the arguments then override those taken from that member.
        ViewMember citem = (vm != null) ? vm : le.resolveToDisembodiedRevision();

        LinkValue result = getInternalLinkTo(citem);

        result.m_projectID = projectID;
        result.m_viewID = le.getViewID();

        return result;
    }

    /**
     * Check if we need to create external link or the internal one
     * between source and target
     *
     * @param source The source ViewMember to be linked
     * @param target The target View to create a link within
     * @return true if we need to create external link, false otherwise
     */
    private static boolean isExternalLinkRequired(ViewMember source, View target)
    {
        // The same Server object, or two servers on the same repository ID, can hold an internal
        // link. Only distinct repositories force an external URL link.
        if (source.getProject().getServer() == target.getProject().getServer())
        {
            return false;
        }

        if (source.getProject().getServer().getRepositoryID().equals(target.getProject().getServer().getRepositoryID()))
        {
            return false;
        }

        return true;
    }

	/**
	 * Private constructor.
	 */
	private LinkValue()
	{
	}

	/**
	 * Retrieves the description of this LinkValue.
	 */
	public String getDescription()
	{
		return m_description;
	}

	/**
	 * True iff this LinkValue refers to a CylaVan item by its ID.
	 *
	 * @return True if the target is a CylaVan item; otherwise false.
	 */
	public boolean isInternalLink()
	{
		// -1 is the "no item" sentinel that every factory leaves in place except those built from
		// a ViewMember, endpoint or Variant. This test, not the reference type, decides internal
		// versus external.
		return (m_vmID != -1);
	}

	/**
	 * Gets the ViewMember ID.  If this is an internal link, this value is
	 * meaningful.  Otherwise, not.
	 */
	public int getVMID()
	{
		return m_vmID;
	}

	/**
	 * True iff the contained source is located in a CylaVan project.
	 *
	 * @return True if the contained target is a CylaVan item; otherwise false.
	 */
	public boolean isCylaVanLink()
	{
		return (m_typeOfReference == REFERENCE_TYPE_CYLAVAN);
	}

	public boolean isInternalTo(View view)
	{
		return isInternalLink()
			&& m_viewID == view.getID()
			&& getServer().getRepositoryID().equals(view.getServer().getRepositoryID());
	}

    /**
     * Checks whether the Link is internal to the Project from the argument
     *
     * @param project Project to check the link against
     *
     * @return true if the Link within the Project given
     */
	public boolean isInternalTo(Project project)
	{
	    return isInternalLink()
			&& m_projectID == project.getID()
			&& getServer().getRepositoryID().equals(project.getServer().getRepositoryID());
	}

	/**
	 * Retrieves the target as a String.
	 */
	public String getURL()
	{
		if (isInternalLink())
		{
			Server s = getServer();
		    // With no server, a disconnected one or one whose types are not loaded, an internal
		    // link yields an empty URL, because the class name below comes from the server's
		    // types.
		    if(s == null || !s.isConnected() || !s.hasTypes())
				return EMPTY_STRING;

		    String link = EMPTY_STRING;
			View linkedIn = getView(m_viewID);
		    // A reference view is addressed through its parent view, with the reference view's own
		    // ID moved into a "refview" query parameter. Every '?' in the version ID becomes '&'
		    // so it appends to that query, e.g. refview 7 with "?dot=1.2" ends in
		    // "?refview=7&dot=1.2".
		    if(linkedIn != null && linkedIn.getParentView() != null && linkedIn.isReference()){ // reference views are addressed through their parent view
		        link = "cylavan://" + s.getRepositoryID().getCanonicalFormat() + ";id=guid" +"/"+
						m_projectID +
						";ns=" + Type.MetaData.getCanonicalName("Project") + ";scheme=id" +"/"+
						linkedIn.getParentView().getID()+
						";ns=" + Type.MetaData.getCanonicalName("View") + ";scheme=id" +"/"+
						m_vmID +
						";ns=" + s.getTypes().find(m_classIDOfValue).getName() + ";scheme=id" +
						";scope=full" +
						"?refview=" + m_viewID + m_versionID.replace('?', '&');
		    }else{
				link = "cylavan://" + s.getRepositoryID().getCanonicalFormat() + ";id=guid" +"/"+
						m_projectID +
						";ns=" + Type.MetaData.getCanonicalName("Project") + ";scheme=id" +"/"+
						m_viewID +
						";ns=" + Type.MetaData.getCanonicalName("View") + ";scheme=id" +"/"+
						m_vmID +
						";ns=" + s.getTypes().find(m_classIDOfValue).getName() + ";scheme=id" +
						";scope=full" + m_versionID;
			}

			return link;
		}
		// An external link rebuilds its target by joining the two halves that forURL split apart:
		// the external ID followed by the version query.
		String result = EMPTY_STRING;
		if (m_externalID != null)
			result += m_externalID;
		if (m_versionID != null  &&  m_versionID.length() > 0)
			result += m_versionID;

		return result;
	}

    /**
     * Retrieves the time stamp of the linked view member.
     *
     * @return a DateTime object representing the time stamp of the linked view member.
     * @throws UnsupportedOperationException if this is not an internal link.
     */
    public DateTime getTimeStamp()
    {
        // External links have no meaningful timestamp, so asking for one is refused rather than
        // returning the default.
        if(isInternalLink())
        {
            return m_timestamp;
        }
        throw new UnsupportedOperationException();
    }

    /**
     * Set the time of the link to "float"
     */
    void setToFloat()
    {
        m_timestamp = DateTime.CURRENT_SERVER_TIME;
        // The version ID must be cleared as well as the timestamp, otherwise isPinned would still
        // report true.
        m_versionID = EMPTY_STRING;
    }

	/**
	 * Determines whether this is a pinned link.
	 *
	 * @return true, The link is pinned (has a time stamp or a version);
	 *			<p>false, otherwise</p>.
	 *
	 *
	 */
	public boolean isPinned()
	{
		// A link is pinned if either its timestamp is not CURRENT_SERVER_TIME or its version ID is
		// non-empty. Both must be cleared for it to float, which is why setToFloat resets both
		// fields.
		return (!m_timestamp.equals(DateTime.CURRENT_SERVER_TIME))
		    || (!m_versionID.equals(EMPTY_STRING));
	}

	/**
	 * Determines whether this is a floating link.
	 *
	 * @return true, The link is floating (refers to the most recent version of an artifact);
	 *			<p>false, otherwise</p>.
	 *
	 *
	 */
	public boolean isFloating()
	{
		return !isPinned();
	}

	/**
	 * Gets Link target version ID.
	 */
	public String getVersionID()
	{
		return (m_versionID);
	}

	/**
	 * Returns the Link target version.
	 */
	public String getVersion()
	{
		// Processing DOT, if exists
		DotNotation dot = getDotNotation();
		if (dot != null)
			return dot.toString();

		String tmp = getVersionID();
		if (tmp != null)
		{
			// The version ID is split on '?' and '&' and the first non-empty token is returned,
			// with anything up to its first '=' removed. For example "?rev=5&x=7" gives "5", and a
			// bare "=" token is skipped.
			StringTokenizer stok = new StringTokenizer(tmp, "?&");
			while (stok.hasMoreTokens())
			{
				String tmp1 = stok.nextToken().trim();
				if (tmp1.length() != 0)
					if (tmp1.indexOf("=") >= 0)
						tmp1 = tmp1.substring(tmp1.indexOf("=") + 1).trim();

				if (tmp1.length() != 0)
					return (tmp1);
			}
		}

		return ("");
	}

    /**
     * Retrieves the ViewMemberType of the linked item, if specified.
     */
    public ViewMember.Type getType()
    {
        // The type is looked up by class ID on the server, which only an internal link carries.
        if (!isInternalLink())
        {
            Assert.internalError("LinkValue.resolve()");
        }

        return (ViewMember.Type)getServer().getTypes().find(m_classIDOfValue);
    }

	/**
	 * Returns the Link target dot notation.
	 */
	public DotNotation getDotNotation()
	{
			String tmp = getVersionID();
			if (tmp != null)
			{
				final String DOT_NOTATION = "dot=";

				// Only a parameter starting exactly with "dot=" counts; the first match is used
				// and later ones are ignored.
				StringTokenizer stok = new StringTokenizer(tmp, "?&");
			    while (stok.hasMoreTokens())
				{
					tmp = stok.nextToken().trim();
					if (tmp.startsWith(DOT_NOTATION))
                        {
                                tmp = tmp.substring(DOT_NOTATION.length()).trim();
                                return new DotNotation(tmp);
                        }
				}
			}

		return null;
	}

	/**
	 * Gets the ClassID of the linked item.  This is just shorthand for
	 * querying the ViewMemberType.
	 */
	int getClassID()
	{
		return m_classIDOfValue;
	}

	/**
	 * Factory method, creating a LinkValue from a Variant.
	 */
	static LinkValue fromVariant(Server server, Variant src)
	{
		return (src == null) ? LinkValue.VALUE_NOT_SET : LinkValue.fromVariant(server, src.getVariantArray());
	}

	/**
	 * Factory method, creating a LinkValue from a structure.
	 */
	static LinkValue fromVariant(Server server, Variant[] variants)
	{
        if (variants == null || variants.length == 0)
        {
            return LinkValue.VALUE_NOT_SET;
        }

        // A structure must carry exactly NPARTS fields in the *_PART index order; anything else is
        // rejected with a ClassCastException. A null or empty array is not an error and maps to
        // VALUE_NOT_SET.
        if (variants.length != NPARTS)
        {
            String msg = Res.formatKey("PROPERTY_CANNOT_CONVERT_VALUE_OF_TYPE_FMT",
                                       new Object[] {variants.toString(),
                                                     "Variant[" + variants.length + "]",
                                                     LinkValue.class.getName()});
            throw new ClassCastException(msg);
        }

		LinkValue achieved = new LinkValue();
		achieved.m_server = server;
		achieved.m_typeOfReference = variants[TYPE_PART    ].getInt();
		achieved.m_projectID       = variants[PROJECT_PART ].getInt();
		achieved.m_viewID          = variants[VIEW_PART    ].getInt();
		achieved.m_classIDOfValue  = variants[CLASSID_PART ].getInt();
		achieved.m_vmID       = variants[ITEM_PART    ].getInt();
		achieved.m_timestamp    = variants[TIME_PART    ].getTime();
		achieved.m_externalID   = variants[EXTERNALID_PART].getString();
		achieved.m_versionID    = variants[VERSIONID_PART ].getString();
		achieved.m_description  = variants[DESCRIPTION_PART ].getString();
		return achieved;
	}

	/**
	 * Factory method, creating a Variant from a LinkValue.
	 */
	static Variant toVariant(LinkValue src)
	{
		return (src == null) ? Variant.NULL_STRUCT : src.toVariant();
	}

    /**
     * Get the variant array from a LinkValue object.
     */
    private Variant toVariant()
    {
        // The slot order here must stay in step with fromVariant, since the two use the same
        // *_PART indices to round-trip a value.
        Variant[] src = new Variant[NPARTS];
        src[TYPE_PART        ] = new Variant(m_typeOfReference);
        src[PROJECT_PART     ] = new Variant(m_projectID);
        src[VIEW_PART        ] = new Variant(m_viewID);
        src[CLASSID_PART     ] = new Variant(m_classIDOfValue);
        src[ITEM_PART   ] = new Variant(m_vmID);
        src[TIME_PART        ] = new Variant(m_timestamp);
        src[EXTERNALID_PART  ] = new Variant(m_externalID);
        src[VERSIONID_PART   ] = new Variant(m_versionID);
        src[DESCRIPTION_PART ] = new Variant(m_description);
        return new Variant(src);
    }

	/**
	 * Builds the structure used to query for links to the same target,
	 * ignoring reference type, time, version and description.
	 */
	Variant toQueryVariant()
	{
		Variant[] src = new Variant[NPARTS];
		// -1, CURRENT_SERVER_TIME and empty strings replace the type, time, version and
		// description, so only project, view, class, item and external ID identify the target in
		// the query.
		src[TYPE_PART        ] = new Variant( -1);
		src[PROJECT_PART     ] = new Variant(m_projectID);
		src[VIEW_PART        ] = new Variant(m_viewID);
		src[CLASSID_PART     ] = new Variant(m_classIDOfValue);
		src[ITEM_PART   ] = new Variant(m_vmID);
		src[TIME_PART        ] = new Variant(DateTime.CURRENT_SERVER_TIME);
		src[EXTERNALID_PART  ] = new Variant(m_externalID);
		src[VERSIONID_PART   ] = new Variant(EMPTY_STRING);
		src[DESCRIPTION_PART ] = new Variant(EMPTY_STRING);
		return new Variant(src);
	}

	/**
	 * Checks whether contents of given LinkValue is equal to the contents of this object.
	 */
	public boolean isEqualTo(LinkValue other)
	{
		if (other == null) return false;
		if(this == other) return true;

		// Server and class ID are not compared; two links differing only in those are equal.
		if(m_typeOfReference != other.m_typeOfReference)
			return false;

		if(m_projectID != other.m_projectID )
			return false;

		if(m_viewID != other.m_viewID )
			return false;

		if(m_vmID != other.m_vmID)
			return false;

		if(!m_timestamp.equals( other.m_timestamp))
			return false;

		if(!m_externalID.equals(other.m_externalID))
			return false;

		if(!m_versionID.equals(other.m_versionID))
			return false;

		if(!m_description.equals(other.m_description))
			return false;

		return true;
	}

	/**
	 * Evaluates whether a given object is equal to this object.
	 */
	public boolean equals( Object obj )
	{
		if (this == obj) return true;

		if( obj instanceof LinkValue)
			return isEqualTo((LinkValue) obj);

		return false;
	}

	public int hashCode()
	{
	 	// The server and class ID are left out here just as in isEqualTo, so values that compare
	 	// equal always hash alike.
	 	int result = m_typeOfReference;
	 	result = 37 * result + m_projectID;
	 	result = 37 * result + m_viewID;
	 	result = 37 * result + m_vmID;
	 	result = 37 * result + m_timestamp.hashCode();
	 	result = 37 * result + m_externalID.hashCode();
	 	result = 37 * result + m_versionID.hashCode();
	 	result = 37 * result + m_description.hashCode();
	 	return result;
	}

	public String toString()
	{
		return(getURL());
	}

    /**
     * Retrieves the target as a ViewMember
     */
    public ViewMember toCylaVanItem()
    {
        if (isInternalLink())
        {
            Project proj = getServer().findProject(m_projectID);
            if (proj != null)
            {
                View view = proj.findView(m_viewID);
                if (view != null)
                {
                    return resolveTo(view);
                }
            }
        }

        // When the project or view cannot be found, or the link is external, resolution falls back
        // to the application's URL resolver. A link made by forURL alone has no server, and so
        // no application to resolve it: it resolves to null.
        return (getServer() == null) ? null : (ViewMember)getServer().getApplication().resolve(getURL());
    }

	View getView()
	{
		return getView(m_viewID);
	}

    /**
     * Returns the View with the given ID in the project of this link,
     * if the server is connected and has its types loaded.
     *
     * @param viewID ID of the view
     */
	View getView(int viewID)
	{
	    Server s = getServer();
	    // Returns null rather than failing when the server is absent, disconnected or has no types
	    // loaded.
	    if(s == null || !s.isConnected() || !s.hasTypes()) return null;

		Project proj = s.findProject(m_projectID);
		if (proj != null)
			return proj.findView(viewID);

		return null;
	}

	/**
	 * Loads, in bulk, the history of the items the given links refer to.
	 */
	static void getHistory(LinkValue[] links)
	{
		Hashtable<ViewMember, Vector<LinkValue>> dict = new Hashtable<ViewMember, Vector<LinkValue>>();
		ViewMemberCollection vms = new ViewMemberCollection();

        for (int a = 0; a < links.length; a++)
        {
			// Links are skipped unless the server supports the release twelve features and the
			// link has no history yet, so calling this twice does not reload.
			if (links[a].getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
	            if (links[a].m_history == null)
		        {
					View view = links[a].getView();
					if (view != null)
					{
						com.cylavan.ViewMember vm = view.findViewMember(links[a].getType(), links[a].getVMID());
						if (vm != null)
						{
	                        vms.add(vm);
						}
					}
				}
		}
		// This first pass only gathers the members so their cache is populated in one call. The
		// second pass below repeats the same lookups.
		vms.getCache().populate();

        ViewMemberCollection vms1 = new ViewMemberCollection();
        for (int a = 0; a < links.length; a++)
		{
			if (links[a].getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
	            if (links[a].m_history == null)
		        {
					View view = links[a].getView();
					if (view != null)
					{
						com.cylavan.ViewMember vm = view.findViewMember(links[a].getType(), links[a].getVMID());
						if (vm != null)
						{
		                    // Only members modified after the link's pinned time need history.
		                    // Links at or after the member's current time are grouped in the
		                    // dictionary but add nothing to the history query.
		                    if (links[a].m_timestamp.compareTo(vm.getModifiedTime()) < 0)
								vms1.add(vm);

		                    // Several links can point at the same member; grouping them lets every
		                    // one of them receive the same history container.
		                    if (!dict.containsKey(vm))
		                        dict.put(vm, new Vector<LinkValue>());

		                    dict.get(vm).add(links[a]);
						}
					}
		        }
		}

		ViewMemberCollection.HistoryContainer hc = vms1.getHistory();
		ViewMember[] vms2 = dict.keySet().toArray(new ViewMember[dict.size()]);
        for (int a = 0; a < vms2.length; a++)
		{
		    Vector<LinkValue> v = dict.get(vms2[a]);
			LinkValue[] links0 = v.toArray(new LinkValue[v.size()]);

			for (int b = 0; b < links0.length; b++)
		    	links0[b].m_history = hc.getHistory(vms2[a]);
		}
	}

	/**
	 * Resolves this link to return an item that is a member of the
	 * given view.
	 */
	ViewMember resolveTo(View view)
	{
		if (!isInternalLink())
			Assert.internalError("LinkValue.resolve()");

	    // The link must be stored against exactly this view, and that view must not be a referent
	    // view of it. Otherwise this is treated as an internal error.
	    if (view == null  ||  m_viewID != view.getID() || view.isReferentView(m_viewID))
	        Assert.internalError("LinkValue.resolve(), v1=" + m_viewID + "; v2=" + ((view != null)?view.getID():-1));

	    ViewMember.Type type =
	        (ViewMember.Type)view.getServer().getTypes().find(this.getClassID());
		ViewMember result = view.findViewMember(type, this.getVMID());
		if (result != null)
            return resolveTo(result, true);

		// When the member is not found in the view, a disembodied member is built from the same
		// type and ID instead of returning null.
		return view.getDisembodiedViewMember(type, this.getVMID());
	}

	/**
	 * Resolves this link in terms of the specified ViewMember.
	 */
	ViewMember resolveTo(ViewMember vm, boolean asCopy)
	{
		if (vm == null) return null;

		// A floating link (timestamp equal to CURRENT_SERVER_TIME) returns the given member
		// unchanged. A pinned link is resolved to a historical revision, or else to a copy stamped
		// with the link's time.
		if (!DateTime.CURRENT_SERVER_TIME.equals(m_timestamp))
		{
			// History is fetched only when the member changed after the pinned time. If it did
			// not, the member already shows the pinned state and only needs copying.
			if (this.m_timestamp.compareTo(vm.getModifiedTime()) < 0)
		    {
				// The history may already have been loaded in bulk by getHistory; it is fetched
				// per link only when that did not happen.
				if (m_history == null)
			        m_history = vm.getHistory();

		        // The history is walked in the order it is stored, and the first revision whose
		        // modified time is at or before the link's timestamp wins, so that order decides
		        // which revision comes back. The result carries the link's timestamp as its
		        // snapshot time.
		        ViewMember[] items = (ViewMember[])m_history.toArray(new ViewMember[0]);
		        for (int a = 0; a < items.length; a++)
		        {
		            if (this.m_timestamp.compareTo(items[a].getModifiedTime()) >= 0)
		            {
		                ViewMember item = items[a];
		                item.setSnapshotTime(this.m_timestamp);
		                return item;
		            }
		        }
			}

	        vm = asCopy ? vm.copy() : vm.copyViewMember(1);
	        vm.setSnapshotTime(m_timestamp);
		}

		return vm;
	}

    int getProjectID()
    {
        return m_projectID;
    }

    int getViewID()
    {
        return m_viewID;
    }

    void resolveToReferenceView(View referenceView)
    {
        // The stored view ID is replaced only when the given view is a reference view whose
        // referent is the stored view, so later resolution targets the reference view.
        if (referenceView.isReference() && referenceView.isReferentView(m_viewID))
            m_viewID = referenceView.getID();
    }

    public static final class WebCacheLinkValue
    {
        private ArtifactCacheManager.Context m_context;
        LinkValue m_link;

        WebCacheLinkValue(ArtifactCacheManager.Context context, LinkValue link)
        {
            super();
            m_context = context;
            m_link = link;
        }

        /**
         * Creates LinkValue from the strings.
         * @param context context to associate the LinkValue with
         * @param url the String url contained by the returned <B><I>LinkValue</I></B>,
         *            quite according to the LinkValue interface.
         * @param description the explicit, optional String description
         *                    contained by the returned <B><I>LinkValue</I></B>,
         *                    quite according to the LinkValue interface.
         */
        public static LinkValue.WebCacheLinkValue create(ArtifactCacheManager.Context context,
                                                        String url, String description)
        {
            LinkValue link = LinkValue.forURL(url, description);
            return new LinkValue.WebCacheLinkValue(context, link);
        }

////////////////// Public methods (core wrapper)

        public String getDescription()
        {
            return m_link.getDescription();
        }

        public boolean isInternalLink()
        {
            return m_link.isInternalLink();
        }

        public int getID()
        {
            return m_link.getVMID();
        }

        public boolean isCylaVanLink()
        {
            return m_link.isCylaVanLink();
        }

        public boolean isInternalTo(Project.WebCacheProject project)
        {
            if(project == null)
            {
                return false;
            }
            return m_link.isInternalTo(project.getProject());
        }

        public boolean isInternalTo(View.WebCacheView view)
        {
            if(view == null)
            {
                return false;
            }
            return m_link.isInternalTo(view.getView());
        }

        public String getURL()
        {
            return m_link.getURL();
        }

        public boolean isPinned()
        {
            return m_link.isPinned();
        }

        public String getVersionID()
        {
            return m_link.getVersionID();
        }

        public String getVersion()
        {
            return m_link.getVersion();
        }

        public boolean isFloating()
        {
            return !isPinned();
        }

        public View.WebCacheView getView()
        {
            if(!isInternalLink())
            {
                return null;
            }

            View view = m_link.getView();
            if(view == null)
            {
                return null;
            }
            return (View.WebCacheView)view.getProxy(m_context);
        }

        public ViewMember.Type.WebCacheViewMemberType getType()
        {
            if(!isInternalLink())
            {
                return null;
            }

            return (ViewMember.Type.WebCacheViewMemberType)
                m_link.getType().getProxy(m_context);
        }

        public DateTime getTimeStamp()
        {
            // Unlike LinkValue.getTimeStamp, an external link gives null here instead of throwing.
            if(isInternalLink())
            {
                return m_link.getTimeStamp();
            }
            return null;
        }

		public static LinkValue.WebCacheLinkValue[] getTargets(LinkValue.WebCacheLinkValue[] changes)
        {
            User user = null;
            if(changes == null)
            {
                return new LinkValue.WebCacheLinkValue[0];
            }

            Vector<LinkValue> changePackages = new Vector<LinkValue>();
            Vector<Task> tasks = new Vector<Task>();
            ArtifactCache cache = null;
            Server.WebCacheServer server = null;

            for(int i = 0; i < changes.length; i++)
            {
                // All entries must share one user; a second user trips the argument assertion. The
                // cache and server are taken from the first entry.
                if(user == null)
                {
                    user = changes[i].m_context.getUserEx();
                }
                else if(user.getID() != changes[i].m_context.getUserEx().getID())
                {
                    Assert.argIsTrue(false, "getTargets");
                }

                if(cache == null)
                {
                    cache = changes[i].m_context.getArtifactCache();
                }
                if(server == null)
                {
                    server = changes[i].m_context.getServer();
                }

                LinkValue link = changes[i].m_link;
                if(link.isInternalLink() &&
                   "ChangePackage".equals(link.getType().getName()))
                {
                    changePackages.add(link);
                }
                // A task contributes only if its project is found, its view and type are cached,
                // the task exists, and its process usage is set and not OTHER; otherwise it is
                // skipped silently.
                if(link.isInternalLink() &&
                   "Task".equals(link.getType().getName()) &&
                   cache != null)
                {
                    Project.WebCacheProject project = server.findProject(link.m_projectID);
                    if(project == null)
                    {
                        continue;
                    }
                    View.WebCacheView view = project.findView(link.m_viewID);
                    ViewMember.Type.WebCacheViewMemberType type =
                        (ViewMember.Type.WebCacheViewMemberType)server.findType(link.m_classIDOfValue);
                    if(!cache.isCached(view, type))
                    {
                        continue;
                    }
                    Task.WebCacheTask task =
                        (Task.WebCacheTask)view.findViewMember(type,
                            link.m_vmID);
                    if(task == null)
                    {
                        continue;
                    }
                    EnumeratedValue[] processUsage = (EnumeratedValue[])task.getValue("StTaskProcessUsage");
                    if(processUsage == null ||
                       processUsage[0].equals(Task.ProcessUsage.OTHER))
                    {
                        continue;
                    }
                    tasks.add((Task)task.m_liveObject);
                }
            }

            // With nothing to query, an empty array is returned before any context is built.
            if(changePackages.size() == 0 &&
               tasks.size() == 0)
            {
                return new LinkValue.WebCacheLinkValue[0];
            }

            ArtifactCacheManager.Context context =
                new ArtifactCacheManager.Context(user.getServer().getRepositoryID().toString(),
                                                                       user.getID());

            // The table is used as a set: targets reached through several tasks or change packages
            // collapse into one entry, because equality and hash come from the wrapped LinkValue.
            Hashtable<LinkValue.WebCacheLinkValue, Boolean> dict =
                new Hashtable<LinkValue.WebCacheLinkValue, Boolean>();

			Task[] tasks1 = tasks.toArray(new Task[tasks.size()]);
            for(int a = 0; a < tasks1.length; a++)
            {
                LinkValue[] tLinks = JobRunner.queryLinksEx(user,
                    context.getArtifactCacheManager(),
                    tasks1[a]);
                for(int i = 0; i < tLinks.length; i++)
                {
                    dict.put(new LinkValue.WebCacheLinkValue(context, tLinks[i]),
                        Boolean.TRUE);
                }
            }

            Change[] cPacks = JobRunner.queryChanges(user,
                cache.getManager(),
                changePackages.toArray(new LinkValue[changePackages.size()]));

            for(int i = 0; i < cPacks.length; i++)
            {
                LinkValue link0 = cPacks[i].getTargetLink();
                dict.put(new LinkValue.WebCacheLinkValue(context, link0),
                    Boolean.TRUE);
            }

            return dict.keySet().toArray(new LinkValue.WebCacheLinkValue[dict.size()]);
        }

        public DotNotation getDotNotation()
        {
            return m_link.getDotNotation();
        }

////////////////// Helper methods

        public boolean equals(Object obj)
        {
            if(this == obj)
            {
                return true;
            }

            if(obj instanceof LinkValue.WebCacheLinkValue)
            {
                return ((LinkValue.WebCacheLinkValue)obj).m_link.equals(m_link);
            }
            return false;
        }

        public int hashCode()
        {
            return m_link.hashCode();
        }
    }

} // class LinkValue
