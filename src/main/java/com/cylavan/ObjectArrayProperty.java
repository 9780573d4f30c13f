/*
 * Models a property whose value is an array of object IDs, plus a web cache wrapper that delegates
 * to the wrapped property through m_property. The wrapper turns returned types and query parts
 * into proxies in its own context. Values and defaults pass through toObjectIDArray, so they are
 * handled as int ID arrays. getTypeOfMembers works out the member type, and both evaluate, which
 * swaps the logged-in-user marker for a real user ID, and inject, which names the extern class,
 * depend on it.
 */
package com.cylavan;

public class ObjectArrayProperty extends VectorProperty
{
  private static final int MEMBER_SIZE = 4;

  private static final int LENGTH_SIZE = 4;

  private static final int FIELD_SIZE = 256;
  
  /**
   * Worked: (256 - 4) / 4 = 63 members fit in one field, the limit reported for older servers.
   */
  private static final int MAX_FIELD_LENGTH = (FIELD_SIZE-LENGTH_SIZE)/MEMBER_SIZE;

  /**
   * Each call builds a new wrapper around this property; nothing here caches the proxy.
   */
  WebCacheProperty getProxy(ArtifactCacheManager.Context context) { return new WebCacheObjectArrayProperty(context, this); }
  
  public static class WebCacheObjectArrayProperty extends WebCacheVectorProperty
  {
    /**
     * Creates a writable web cache property whose members are users.
     * @param context cache context
     * @param canonicalType type the property is added to
     * @param name name of the property
     * @return the new property
     */
    static WebCacheObjectArrayProperty createUserArrayProperty(ArtifactCacheManager.Context context, ViewMember.Type.WebCacheViewMemberType canonicalType, String name)
    {
      // The new property is created on the type returned by copy(), not on canonicalType.m_type
      // itself.
      ViewMember.Type tmp = (ViewMember.Type) canonicalType.m_type.copy();
      ObjectArrayProperty p = tmp.newObjectArrayProperty(name, canonicalType.m_type.getServer().getTypes().USER);
      WebCacheObjectArrayProperty webCacheProp = new WebCacheObjectArrayProperty(context, p);
      // Marking the wrapper writable lets callers edit the property it wraps.
      webCacheProp.m_isWritable = true;
      return webCacheProp;
    }

   /**
    * Same steps as createUserArrayProperty, but the members are of the GROUP type.
    */
   static WebCacheObjectArrayProperty createGroupArrayProperty(ArtifactCacheManager.Context context, ViewMember.Type.WebCacheViewMemberType canonicalType, String name)
    {
      ViewMember.Type tmp = (ViewMember.Type) canonicalType.m_type.copy();
      ObjectArrayProperty p = tmp.newObjectArrayProperty(name, canonicalType.m_type.getServer().getTypes().GROUP);
      WebCacheObjectArrayProperty webCacheProp = new WebCacheObjectArrayProperty(context, p);
      webCacheProp.m_isWritable = true;
      return webCacheProp;
    }

    WebCacheObjectArrayProperty(ArtifactCacheManager.Context ctx, Property p) {
      super(ctx,p);
    }

    /**
     * Returns null when the wrapped property resolves no member type, for example when the server
     * is offline or the name is AttachmentIDs; otherwise the type is proxied in this wrapper's
     * context.
     */
    public Type.WebCacheType getTypeOfMembers() {
      Type type = ((ObjectArrayProperty)m_property).getTypeOfMembers();
      if (type == null) {
        return null;
      }
      return type.getProxy(m_context);
    }

    public int[] getDefaultValue() { return Property.toObjectIDArray(this.getGenericDefaultValue()); }
    public void  setDefaultValue(int[] set) {        this.setGenericDefaultValue(set);      }
    
    /**
     * The wrapped property checks the relation, so an unsupported one fails there before any
     * wrapper is built.
     */
    public QueryPart.WebCacheQueryPart newQueryPart(QueryPart.Relation relation, int[] o) {
      QueryPart qp = ((ObjectArrayProperty)m_property).newQueryPart(relation, o);
      return new QueryPart.WebCacheQueryPart(m_context, qp);
    }

  }
  
  /**
   *  Create a new object array property.  ObjectArrayProperty(ies) are
   *  read-write so instantiating is much easier than it is for most properties.
   *  
   *  Note: This constructor fails if the server cannot create
   *  this property type.
   */
  ObjectArrayProperty(Type parent, String name, Type memberType)
  {
    super(parent, name, 11);
    // Starts with an empty array so the default is an array from the outset, then stores the
    // member type's class ID and a maximum length of 128 in the pending data.
    setDefaultValue(new int[0]);
    getNewData().setClassID(memberType.getClassID());
    getNewData().setMaxLength(128);
    
    // Runs after the fields are set, so a server that lacks the feature rejects a fully built
    // object.
    parent.getServer().getSupportedFeatures().verifyCanCreatePropertyType(this.getClass());
  }

  /**
   * Creates an ObjectArrayProperty with the given XML elements.
   */
  protected ObjectArrayProperty( Type parent, MetaData e )
  {
    super( parent, e );
  }

  /**
   * Returns the Property default value.
   */
  public int[] getDefaultValue()
  {
    return toObjectIDArray(getGenericDefaultValue());
  }

  /**
   * Sets the Property default value.
   */
  public void setDefaultValue( int[] u )
  {
    setGenericDefaultValue(u);
  }

  public boolean isQueryRelationSupported( QueryPart.Relation r )
  {
    // Uses equals on the constants, so a null relation yields false.
    return QueryPart.Relation.CONTAINS.equals(r) ||
            QueryPart.Relation.EQUAL_TO.equals(r) ||
            QueryPart.Relation.NOT_EQUAL_TO.equals(r);
  }

  public QueryPart newQueryPart( final QueryPart.Relation relation, final int[] value )
  {
    // Rejects relations that isQueryRelationSupported does not accept, then wraps the ID array in
    // a Variant.
    verifyIsQueryOperatorSupported(relation);
    return new QueryPart( this, relation, new Variant(value) );
  }

  boolean evaluate( Query.Context context, QueryPart qp, Object unknown )
  {
    int[] test = toObjectIDArray(unknown);
    int[] actual = toObjectIDArray(qp.getValue());

    Server s = getType().getServer();
    // Marker replacement happens only when members are users; for any other member type the arrays
    // are compared as given.
    if ( s.getTypes().USER.equals(getTypeOfMembers()) )
    {
      // Only a one-element array holding LOGGED_IN_USER's ID is rewritten, to the context user or
      // else the server's logged-in user; e.g. [marker] becomes [42] when that user has ID 42,
      // while longer arrays keep the marker.
      if ( (test.length == 1) && (test[0] == User.LOGGED_IN_USER.getID()) )
      {
        if ( (context != null) && (context.getMe() != null) )
        {
          test[0] = context.getMe().getID();
        }
        else
        {
          test[0] = s.getLoggedInUser().getID();
        }
      }
      if ( (actual.length == 1) && (actual[0] == User.LOGGED_IN_USER.getID()) )
      {
        if ( (context != null) && (context.getMe() != null) )
        {
          actual[0] = context.getMe().getID();
        }
        else
        {
          actual[0] = s.getLoggedInUser().getID();
        }
      }
    }

    // Passes the query value first and the tested value second.
    return qp.evaluate( actual, test );
  }

  /**
   * Returns the Type of members in the ObjectArrayProperty.
   */
  public Type getTypeOfMembers() {
    return getTypeOfMembers( getServer() );
  }

  /**
   *  This method determines the type of the members from the property
   *  name and, where the server supports it, the stored class ID.
   */
  Type getTypeOfMembers( Server server )
  {
    // With no connected, logged-on server that has its types loaded, no type can be looked up, so
    // the result is null.
    if ( (server == null) || (!server.isConnected()) ||
         (!server.isLoggedOn()) || (!server.hasTypes()) )
    {
      return null;
    }

    String propName = getName();
    // These two names never get a member type.
    if ( (propName.equals("AttachmentIDs")) || (propName.equals("DefaultTypes")) )
    {
      return null;
    }
    else if ( (propName.equals("StateIDs")) )
    {
      // StateIDs always maps to PROMOTION_STATE, whatever class ID is stored.
      return server.getTypes().PROMOTION_STATE;
    }
    else
    {
      // The stored class ID is used only when the server supports creating this property type and
      // the ID is not -1; otherwise members default to USER.
      int classID = getClassID();
      if ( server.getSupportedFeatures().canCreatePropertyType(ObjectArrayProperty.class) &&
           (classID != -1) )
        return server.getTypes().find(classID);
      else
        return server.getTypes().USER;
    }
  }

  public String getDisplayValue( Object obj )
  {
    String[] elements;

    // Group and User arrays show names; any other input is converted to IDs and shown as numbers.
    if (obj instanceof Group[])
    {
      Group[] modelNames = (Group[])obj;
      elements = new String[modelNames.length];
      for (int i = 0; i < modelNames.length; i++)
      {
        elements[i] = modelNames[i].getName();
      }
    }
    else if (obj instanceof User[])
    {
      User[] modelNames = (User[])obj;
      elements = new String[modelNames.length];
      for (int i = 0; i < modelNames.length; i++)
      {
        elements[i] = modelNames[i].getName();
      }
    }
    else
    {
      int[] ids = toObjectIDArray(obj);
      elements = new String[ids.length];
      for (int i = 0; i < ids.length; i++)
      {
        elements[i] = Integer.toString(ids[i]);
      }
    }

    // Joins with commas inside brackets, e.g. IDs 3 and 7 give "[3,7]" and an empty array gives
    // "[]".
    StringBuffer buf = new StringBuffer();
    buf.append("[");
    for (int i = 0; i < elements.length; i++)
    {
      if (i != 0)
      {
        buf.append(",");
      }
      buf.append(elements[i]);
    }
    buf.append("]");

    return buf.toString();
  }

  /**
   * Always 63; see MAX_FIELD_LENGTH.
   */
  int getAbsoluteMaxLengthForOldServer()
  {
    return MAX_FIELD_LENGTH;
  }

  protected Object toValue(Object o) { return Property.toObjectIDArray(o); }

  int getTypeCode() 
  {
    return 13;
  }

  /**
   * This appends to the inherited representation a node describing
   * the extern class that this object is supposed to be.
   *
   */
  String inject()
  {
    StringBuffer sb = new StringBuffer(super.inject());
    String externClass = "";
    // Any member type not equal to USER, including a null one, is written as Group.
    if (getServer().getTypes().USER.equals( getTypeOfMembers() ))
    {
      externClass = "User";
    }
    else
    {
      externClass = "Group";
    }

    sb.append("<ExternClassName>");
    sb.append(externClass);
    sb.append("</ExternClassName>");

    return sb.toString();
  }
}
