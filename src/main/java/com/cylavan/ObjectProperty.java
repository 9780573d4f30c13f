/*
 * Models a property whose value is a single object ID, with a web cache wrapper that delegates to
 * it and proxies the returned type and query parts. The value's type comes from the class ID in
 * the property data and is resolved only while the server is connected, logged on and has types.
 * evaluate replaces the logged-in-user marker before comparing. getDisplayValue turns an ID into a
 * name through server lookups or the type's catalog, and inject writes the extern class node.
 */
package com.cylavan;

import com.cylavan.util.Assert;

/**
 * The ObjectProperty class represents read-only ObjectPropertys and
 * read-write ObjectProperty instances.  Instances of ObjectProperty may
 * be retrieved through <code>getAllProperties</code> or
 * <code>getProperty</code> on Type or its derivatives.  Instances of
 * ObjectProperty may also be created through one of the new<em>Xxxxx</em>Property
 * methods on Type or its derivatives.
 */
public class ObjectProperty extends Property
{
  public static class WebCacheObjectProperty extends WebCacheProperty
  {
    /**
     * Creates a writable web cache property whose value is a user.
     * @param context cache context
     * @param canonicalType type the property is added to
     * @param name name of the property
     * @return the new property
     */
    static WebCacheObjectProperty createUserProperty(ArtifactCacheManager.Context context, ViewMember.Type.WebCacheViewMemberType canonicalType, String name)
    {
      // Builds the property on the type returned by copy() and marks the wrapper writable;
      // createGroupProperty repeats these steps with GROUP.
      ViewMember.Type tmp = (ViewMember.Type) canonicalType.m_type.copy();
      ObjectProperty p = tmp.newObjectProperty(name, canonicalType.m_type.getServer().getTypes().USER);
      WebCacheObjectProperty webCacheProp = new WebCacheObjectProperty(context, p);
      webCacheProp.m_isWritable = true;

      return webCacheProp;
    }

    static WebCacheObjectProperty createGroupProperty(ArtifactCacheManager.Context context, ViewMember.Type.WebCacheViewMemberType canonicalType, String name)
    {
      ViewMember.Type tmp = (ViewMember.Type) canonicalType.m_type.copy();
      ObjectProperty p = tmp.newObjectProperty(name, canonicalType.m_type.getServer().getTypes().GROUP);
      WebCacheObjectProperty webCacheProp = new WebCacheObjectProperty(context, p);
      webCacheProp.m_isWritable = true;
      return webCacheProp;
    }

    WebCacheObjectProperty(ArtifactCacheManager.Context ctx, Property p) {
      super(ctx,p);
    }
    
    /**
     * The getter reads from the wrapped property, while the setter goes through the wrapper's
     * generic setter.
     */
    public int getDefaultValue() { return ((ObjectProperty)m_property).getDefaultValue(); }
    public void setDefaultValue( int value ) { setGenericDefaultValue( new Integer(value) ); }
    public Type.WebCacheType getTypeOfValue() 
    { 
      // Null here means the wrapped property could not resolve a type, e.g. while disconnected;
      // the proxy is made only for a real type.
      Type type = ((ObjectProperty)m_property).getTypeOfValue();
      if (type == null) {
        return null;
      }
      return type.getProxy(m_context); 
    }
    
    public QueryPart.WebCacheQueryPart newQueryPart(QueryPart.Relation relation, int value) {
      // The wrapped property checks the relation, so an unsupported one fails before any wrapper
      // is built.
      QueryPart qp = ((ObjectProperty)m_property).newQueryPart(relation, value);
      return new QueryPart.WebCacheQueryPart(m_context,qp);
    }

  }

  /**
   * Marks an unset reference; new properties start with it, and getDisplayValue shows -1 as an
   * empty string.
   */
  public static final int VALUE_NOT_SET = -1;

  WebCacheProperty getProxy(ArtifactCacheManager.Context context) { return new WebCacheObjectProperty(context, this); }

  /**
   * Creates an ObjectProperty with the given XML elements.
   */
  protected ObjectProperty( Type parent, MetaData e )
  {
    super( parent, e );
  }


  /**
   * Creates the Property
   * @param parent Type that the Property belongs to.
   * @param name Name of the Property.
   * @param enumTypes Type of the values.
   */
   ObjectProperty(Type parent, String name, Type enumTypes)
   {
     super( parent, name, 4 );
     // Starts unset and records the value type's class ID in the pending data.
     setDefaultValue(VALUE_NOT_SET);
     getNewData().setClassID(enumTypes.getClassID());
   }

  /**
   * This constructor form is used to construct an ObjectProperty from
   * individual property values.
   *
   */
  ObjectProperty( Type parent, int classID, int type, String name, Translations descs,
             int widthInEditField, int widthInViewColumn, Variant defaultValue )
  {
      super(parent, classID, type, name, descs,
              widthInEditField, widthInViewColumn,
              defaultValue,null);

  }

  static MetaData fixup(MetaData pd, Type parent)
  {
    // Metadata with another type code is forced to 4 and given the parent's class ID; metadata
    // already at 4 is left as is. The same object is returned either way.
    if (pd.getType() != 4)
    {
      pd.setType(4);
      pd.setClassID(parent.getClassID());
    }
    return pd;
  }
  
  public boolean isQueryRelationSupported( QueryPart.Relation r )
  {
    // Compares by identity, so only these two constants are accepted.
    return r == QueryPart.Relation.EQUAL_TO ||
            r == QueryPart.Relation.NOT_EQUAL_TO;
  }

  public int getDefaultValue()
  {
    return toInteger(getGenericDefaultValue());
  }

  public void setDefaultValue( int u )
  {
    setGenericDefaultValue(new Integer(u));
  }

  /**
   * Returns the Type of object values in property.
   */
  public Type getTypeOfValue()
  {
  	Server s = getServer();
  	if ( (s == null) || (!s.isConnected()) || (!s.isLoggedOn()) || (!s.hasTypes()) )
  	  return null;

    // Looks the type up by the stored class ID.
    return s.getTypes().find(getPropertyData().getClassID());
  }
  
  int getClassIDOfValue()
  {
    return getPropertyData().getClassID();
  }

  public QueryPart newQueryPart( QueryPart.Relation relation, int test )
  {
    verifyIsQueryOperatorSupported(relation);
    
    return new QueryPart( this, relation, new Variant(test) );
  }

  boolean evaluate( Query.Context context, QueryPart qp, Object unknown )
  {
    int test = toInteger(unknown);
    int actual = toInteger(qp.getValue());

    Server s = getType().getServer();
    // Only user-valued properties get marker replacement.
    if ( s.getTypes().USER.equals(getTypeOfValue()) )
    {
      // The LOGGED_IN_USER ID is replaced by the context user's ID, falling back to the server's
      // logged-in user; e.g. if that user has ID 42, a marker compares as 42.
      if ( test == User.LOGGED_IN_USER.getID() )
      {
        if ( (context != null) && (context.getMe() != null) )
        {
          test = context.getMe().getID();
        }
        else
        {
          test = s.getLoggedInUser().getID();
        }
      }
      if ( actual == User.LOGGED_IN_USER.getID() )
      {
        if ( (context != null) && (context.getMe() != null) )
        {
          actual = context.getMe().getID();
        }
        else
        {
          actual = s.getLoggedInUser().getID();
        }
      }
    }

    // Passes the tested value first and the query value second.
    return qp.evaluate( test, actual );
  }

  public String getDisplayValue( Object o )
  {
  	Server s = getType().getServer();
  	// A disconnected server yields an empty string before any lookup.
  	if ( !s.isConnected() )
  	  return "";

  	int id;
  	// Accepts a resource or an Integer; anything else, like an ID of -1, shows as empty.
  	if ( o instanceof TypedResource )
  	  id = ((TypedResource)o).getID();
  	else if ( o instanceof Integer )
  	  id = ((Integer)o).intValue();
  	else
  	  id = -1;
  	if ( id == -1 )
  	  return "";

    Type type = getTypeOfValue();
    if ( type == null )
      return "";

    // Users, groups, projects and views are fetched from the server and shown by name, or as empty
    // when not found.
    if ( type instanceof User.Type )
    {
      User temp = s.findUser( id );
      return ( temp != null ) ? temp.getName() : "";
    }
    else if ( type instanceof Group.Type )
    {
      Group temp = s.findGroup( id );
      return ( temp != null ) ? temp.getName() : "";
    }
    else if ( type instanceof Label.Type )
    {
      // NEXT_BUILD shows a localized string only when the stored class ID is the LABEL type's;
      // other label IDs continue to the catalog lookup below.
      if ( id == Label.NEXT_BUILD.getID() )
      {
        Type typeLabel = s.getTypes().LABEL;
        if ( (getClassIDOfValue() == typeLabel.getClassID()) )
          return Res.getString("NEXT_BUILD");
      }
    }
    else if ( type instanceof Project.Type )
    {
      Project temp = s.findProject( id );
      return ( temp != null ) ? temp.getName() : "";
    }
    else if ( type instanceof View.Type )
    {
      View temp = s.findView( id );
      return ( temp != null ) ? temp.getName() : "";
    }

    // For other types, the catalog fetches this one ID when it lacks it; the ID's primary
    // descriptor value is then formatted by the type's primary descriptor property.
    Catalog catalog = type.getCatalog();
    if ( !catalog.hasID(id) )
      catalog.refreshIDs( new int[] { id } );

    Property primary = getPrimaryDescriptor( type );
    if (primary == null)
    {
      // A type with no primary descriptor is reported as an internal error.
      Assert.internalError("ObjectProperty.getDisplayValue(), primary=null");
    }

    Object temp = catalog.getPrimaryDescriptor( id );
    return ( temp != null ) ? primary.getDisplayValue(temp) : "";
  }

  protected Object toValue(Object o) { return toIntegerValue(o); }

  int getTypeCode()
  {
    return 4;
  }

  /**
   * Returns a node describing the extern class that this object is
   * supposed to be.
   *
   */
  String inject()
  {
    // Unlike ObjectArrayProperty.inject, this starts empty rather than from the inherited text.
    StringBuffer sb = new StringBuffer();
    String externClass = "";
    // Compares the stored class ID with USER's ID; any other value is written as Group.
    if (getClassIDOfValue() == getServer().getTypes().USER.getID())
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
