package com.cylavan;

import com.cylavan.util.Assert;

/**
  *  SupportedFeatures is a set of assertions that describe what
  *  functionality is available on an open CylaVan Session.
  *
  *  Once a user opens a Session on a CylaVan server, they can
  *  use the object model to determine what features are available
  *  on that system.
  */
public final class SupportedFeatures {

   /* ========================================================================
      Members
      ======================================================================== */

   private short m_revisionLevel;
   /**
    * Null in the three Boolean fields below means the release check has not run yet.
    */
   private String m_apiRevision;
   private String m_displayName;
   private Boolean m_supportsReleaseTwelveZero;
   private Boolean m_supportsReleaseTwelveFive;
   private Boolean m_supportsReleaseThirteenZero;
   private Boolean m_supportsReleaseFourteenZero;

    // Cache for the property Class objects, loaded on first use.
    static private Class contentPropertyClass;
    static private Class textPropertyClass;
    static private Class mapPropertyClass;
    static private Class integerPropertyClass;
    static private Class enumeratedPropertyClass;
    static private Class objectPropertyClass;
    static private Class dateTimePropertyClass;
    static private Class datePropertyClass;
    static private Class doublePropertyClass;
    static private Class objectArrayPropertyClass;
    static private Class binaryPropertyClass;
    static private Class booleanPropertyClass;
    static private Class timeSpanPropertyClass;
    static private Class longIntegerPropertyClass;
    static private Class linkPropertyClass;

    /**
     * Construct a version that describes what features are available on
     * the specified version of the CylaVan server.
     *
     * @param revisionLevel The command revision level of the server.
     * @param apiRevision A "dot notation" string that describes the
     *        depth of functionality being required.
     * @param displayName The user-friendly name, like "CylaVan 12.0",
     *        that describes the server product release.
     */
    SupportedFeatures(short revisionLevel, String apiRevision, String displayName) {
        m_revisionLevel = revisionLevel;
        m_apiRevision = apiRevision;
        m_displayName = displayName;
    }

    /* ========================================================================
       Private methods
       ======================================================================== */

    /**
     *  Return true if the server version is greater than or equal to
     *  the version specified by the revision level and API revision string.
     */
    private boolean supports(String apiRevision) {
        // The server's command revision is compared against REV_FORWARD_COMPATIBILITY. A higher
        // server revision satisfies every release. An equal one is decided by the dot-notation API
        // revision. A lower one satisfies none.
        return SystemRevisionNumbers.equalOrGreater(m_revisionLevel, m_apiRevision, 
                                                    SystemRevisionNumbers.REV_FORWARD_COMPATIBILITY, 
                                                    apiRevision);
    }

    /* ========================================================================
       Public methods
       ======================================================================== */

    /**
     * Return <code>true</code> if the property type can be used with the
     * server. <code>Property</code> values for the current server will always
     * have one of these types.
     *
     * @param c The property class to be checked for.
     */
    public boolean hasPropertyType(java.lang.Class c) 
    {
        
        // A null c would fall through every comparison and reach c.getName(), so it is rejected
        // before the chain.
        if ( c == null ) Assert.nullArgument( "Class" );
        // Each comparison loads its Class on first use and caches it in the static field. Reaching
        // the innermost block means c matched none of the fifteen types. This method never returns
        // false: a recognized type gives true and anything else throws IllegalArgumentException.
        if ( c != (  contentPropertyClass == null ?  contentPropertyClass = loadClass( "com.cylavan.ContentProperty" ) :  contentPropertyClass) ) 
            if ( c != (  textPropertyClass == null ?  textPropertyClass = loadClass( "com.cylavan.TextProperty" ) :  textPropertyClass) ) 
                if ( c != (  mapPropertyClass == null ?  mapPropertyClass = loadClass( "com.cylavan.MapProperty" ) :  mapPropertyClass) ) 
                    if ( c != (  integerPropertyClass == null ?  integerPropertyClass = loadClass( "com.cylavan.IntegerProperty" ) :  integerPropertyClass) ) 
                        if ( c != (  enumeratedPropertyClass == null ?  enumeratedPropertyClass = loadClass( "com.cylavan.EnumeratedProperty" ) :  enumeratedPropertyClass) ) 
                            if ( c != (  objectPropertyClass == null ?  objectPropertyClass = loadClass( "com.cylavan.ObjectProperty" ) :  objectPropertyClass) ) 
                                if ( c != (  dateTimePropertyClass == null ?  dateTimePropertyClass = loadClass( "com.cylavan.DateTimeProperty" ) :  dateTimePropertyClass) ) 
                                    if ( c != (  datePropertyClass == null ?  datePropertyClass = loadClass( "com.cylavan.DateProperty" ) :  datePropertyClass) ) 
                                        if ( c != (  doublePropertyClass == null ?  doublePropertyClass = loadClass( "com.cylavan.DoubleProperty" ) :  doublePropertyClass) ) 
                                            if ( c != (  objectArrayPropertyClass == null ?  objectArrayPropertyClass = loadClass( "com.cylavan.ObjectArrayProperty" ) :  objectArrayPropertyClass) ) 
                                                if ( c != (  binaryPropertyClass == null ?  binaryPropertyClass = loadClass( "com.cylavan.BinaryProperty" ) :  binaryPropertyClass) ) 
                                                    if ( c != (  booleanPropertyClass == null ?  booleanPropertyClass = loadClass( "com.cylavan.BooleanProperty" ) :  booleanPropertyClass) ) 
                                                        if ( c != (  timeSpanPropertyClass == null ?  timeSpanPropertyClass = loadClass( "com.cylavan.TimeSpanProperty" ) :  timeSpanPropertyClass) ) 
                                                            if ( c != (  longIntegerPropertyClass == null ?  longIntegerPropertyClass = loadClass( "com.cylavan.LongIntegerProperty" ) :  longIntegerPropertyClass) ) 
                                                                if ( c != (  linkPropertyClass == null ?  linkPropertyClass = loadClass( "com.cylavan.LinkProperty" ) :  linkPropertyClass) ) 
                                                                { 
                                                                    // The message names the unrecognized class.
                                                                    String msg = Res.formatKey("PROPERTY_TYPE_UNRECOGNIZED_FMT",  new Object[]{c.getName()});
                                                                    throw new java.lang.IllegalArgumentException( msg );
                                                                }

        return true;
    }

    /**
     * Throws UnsupportedOperationException naming the property type. An unrecognized class fails
     * earlier, inside hasPropertyType, with IllegalArgumentException.
     */
    protected void verifyHasPropertyType(Class clazz) 
    {
        if ( !hasPropertyType( clazz ) ) 
        {
            String name = Property.getPropertyTypeName( clazz );
            String msg  = Res.formatKey( "PROPERTY_TYPE_UNSUPPORTED_FMT", new Object[]{ name } );
            throwUnsupportedException( msg, false );
        }
    }

    /**
     * Return <code>true</code> if the <code>Property</code> class can
     * be created on the the server.
     */
    public boolean canCreatePropertyType(java.lang.Class c) 
    {
        
        // Checked here as well, because the identity tests below run before anything would
        // dereference c.
        if ( c == null ) Assert.nullArgument( "Class" );

        // If the server doesn't support the property type, return false
        if ( !hasPropertyType( c ) ) return false;

        // These property types can only be created on a 12.0 or later server.
        if ( c == (  datePropertyClass == null ?  datePropertyClass = loadClass( "com.cylavan.DateProperty" ) :  datePropertyClass)
                || c == (  contentPropertyClass == null ?  contentPropertyClass = loadClass( "com.cylavan.ContentProperty" ) :  contentPropertyClass)
                || c == (  mapPropertyClass == null ?  mapPropertyClass = loadClass( "com.cylavan.MapProperty" ) :  mapPropertyClass)
                || c == (  objectArrayPropertyClass == null ?  objectArrayPropertyClass = loadClass( "com.cylavan.ObjectArrayProperty" ) :  objectArrayPropertyClass) ) 
        {
            // The answer depends on the server release and is cached per instance, so a
            // DateProperty is creatable only on a 12.0 or later server.
            return supportsReleaseTwelveZeroFeatures();
        }
        else 
        {
            // These property types can always be created.
            if ( c == (  longIntegerPropertyClass == null ?  longIntegerPropertyClass = loadClass( "com.cylavan.LongIntegerProperty" ) :  longIntegerPropertyClass)
                    || c == (  timeSpanPropertyClass == null ?  timeSpanPropertyClass = loadClass( "com.cylavan.TimeSpanProperty" ) :  timeSpanPropertyClass)
                    || c == (  booleanPropertyClass == null ?  booleanPropertyClass = loadClass( "com.cylavan.BooleanProperty" ) :  booleanPropertyClass)
                    || c == (  textPropertyClass == null ?  textPropertyClass = loadClass( "com.cylavan.TextProperty" ) :  textPropertyClass)
                    || c == (  integerPropertyClass == null ?  integerPropertyClass = loadClass( "com.cylavan.IntegerProperty" ) :  integerPropertyClass)
                    || c == (  enumeratedPropertyClass == null ?  enumeratedPropertyClass = loadClass( "com.cylavan.EnumeratedProperty" ) :  enumeratedPropertyClass)
                    || c == (  objectPropertyClass == null ?  objectPropertyClass = loadClass( "com.cylavan.ObjectProperty" ) :  objectPropertyClass)
                    || c == (  dateTimePropertyClass == null ?  dateTimePropertyClass = loadClass( "com.cylavan.DateTimeProperty" ) :  dateTimePropertyClass)
                    || c == (  doublePropertyClass == null ?  doublePropertyClass = loadClass( "com.cylavan.DoubleProperty" ) :  doublePropertyClass) )
                return true;
            else if ( c == (  binaryPropertyClass == null ?  binaryPropertyClass = loadClass( "com.cylavan.BinaryProperty" ) :  binaryPropertyClass)
                    || c == (  linkPropertyClass == null ?  linkPropertyClass = loadClass( "com.cylavan.LinkProperty" ) :  linkPropertyClass) )
                // No versions of the server will create these property types.
                return false;
        }
        { 
            // Reached only by a type that hasPropertyType accepts but that none of the three
            // groups above lists. A type added to hasPropertyType must also be placed in one of
            // those groups, or it ends here.
            String msg = Res.formatKey("PROPERTY_TYPE_UNRECOGNIZED_FMT",  new Object[]{c.getName()});
            throw new java.lang.IllegalArgumentException( msg );
        }

    }

    /**
     * Fails for BinaryProperty and LinkProperty on every server. Date, Content, Map and
     * ObjectArray properties fail on servers before 12.0.
     */
    protected void verifyCanCreatePropertyType(Class c) 
    {
        if ( !canCreatePropertyType( c ) ) 
        {
            String name = Property.getPropertyTypeName( c );
            String msg  = Res.formatKey( "PROPERTY_CREATION_UNSUPPORTED_FMT", new Object[]{ name } );
            throwUnsupportedException( msg, false );
        }
    }

    /**
     * Return <code>true</code> if the <code>Property</code> value can be
     * converted from one type to another.
     *
     * @param src The <code>Class</code> that indicates the format of the
     *            source <code>Property</code>.
     * @param dest The <code>Class</code> that indicates the desired
     *             output format.
     */
    public boolean canConvertPropertyType(Class src, Class dest) 
    {
        // Check if the source property type can be handled
        if ( !hasPropertyType( src ) ) return false;

        // Check if the destination property type can be handled
        if ( !canCreatePropertyType( dest ) ) return false;

        // Only two conversions exist: Enumerated to Boolean and Double to TimeSpan. The
        // destination has already passed canCreatePropertyType, and both BooleanProperty and
        // TimeSpanProperty are creatable on every server.
        if ( src == (  enumeratedPropertyClass == null ?  enumeratedPropertyClass = loadClass( "com.cylavan.EnumeratedProperty" ) :  enumeratedPropertyClass) ) 
        {
            return (dest == (  booleanPropertyClass == null ?  booleanPropertyClass = loadClass( "com.cylavan.BooleanProperty" ) :  booleanPropertyClass));
        }

        if ( src == (  doublePropertyClass == null ?  doublePropertyClass = loadClass( "com.cylavan.DoubleProperty" ) :  doublePropertyClass) ) 
        {
            return (dest == (  timeSpanPropertyClass == null ?  timeSpanPropertyClass = loadClass( "com.cylavan.TimeSpanProperty" ) :  timeSpanPropertyClass));
        }

        // Any other conversion is unsupported.
        return false;
    }

    // ========================================================================
    // Methods to check versions
    // ========================================================================

    public boolean supportsReleaseTwelveZeroFeatures() {
        // Null means not yet computed. The revision fields are set only in the constructor, so the
        // first answer stays valid for the life of this instance.
        if (m_supportsReleaseTwelveZero == null) {
            m_supportsReleaseTwelveZero = new Boolean(supports(SystemRevisionNumbers.RELEASE_120));
        }
        return m_supportsReleaseTwelveZero.booleanValue();
    }

    public boolean supportsReleaseTwelveFiveFeatures() {
        if (m_supportsReleaseTwelveFive == null) {
            m_supportsReleaseTwelveFive = new Boolean(supports(SystemRevisionNumbers.RELEASE_125));
        }
        return m_supportsReleaseTwelveFive.booleanValue();
    }

    public boolean supportsReleaseThirteenZeroFeatures() {
        if (m_supportsReleaseThirteenZero == null) {
            m_supportsReleaseThirteenZero = new Boolean(supports(SystemRevisionNumbers.RELEASE_130));
        }
        return m_supportsReleaseThirteenZero.booleanValue();
    }

    /**
     * The revision of release 14.0 is not among SystemRevisionNumbers, so any API revision after
     * that of release 13.0 counts.
     */
    public boolean supportsReleaseFourteenZeroFeatures() {
        if (m_supportsReleaseFourteenZero == null) {
            m_supportsReleaseFourteenZero = new Boolean(supports("1.104"));
        }
        return m_supportsReleaseFourteenZero.booleanValue();
    }

    // ========================================================================
    // Methods to use to throw exceptions when a version is not satisfied
    // ========================================================================

    /**
     * Verify the server is the 12.0 version or later.
     */
    void verifyIsRelease120Server() {
        if (!supportsReleaseTwelveZeroFeatures()) {
            // Passed as a key, so it is resolved through Res.getString before formatting.
            throwUnsupportedException("RELEASE_12_0_FEATURES_UNSUPPORTED", true);
        }
    }
    /**
     * Verify the server is the 12.5 version or later.
     */
    void verifyIsRelease125Server() {
        if (!supportsReleaseTwelveFiveFeatures()) {
            throwUnsupportedException("RELEASE_12_5_FEATURES_UNSUPPORTED", true);
        }
    }

    /**
     * Both types are checked for recognition first, so an unknown class fails there and not with
     * the conversion message.
     */
    void verifyCanConvertPropertyType(Class src, Class dest) 
    {
        verifyHasPropertyType( src );
        verifyHasPropertyType( dest );

        if ( !canConvertPropertyType( src, dest ) ) 
        {
            String srcname = Property.getPropertyTypeName( src );
            String destname = Property.getPropertyTypeName( dest );
            throwUnsupportedException(
                Res.formatKey(
                    "PROPERTY_CONVERSION_UNSUPPORTED_FMT",
                    new Object[]{
                        srcname,
                        destname
                    }
                ),
                false
            );
        }
    }

    /**
     * content is either a resource key (isKey true) or an already formatted message. Either way it
     * is wrapped together with the server's display name, and this method always throws.
     */
    void throwUnsupportedException(String content, boolean isKey) {
        if (isKey) {
            content = Res.getString(content);
        }
        throw new UnsupportedOperationException(Res.formatKey("UNSUPPORTED_SERVER_OPERATION_FMT", new Object[]{content, m_displayName}));
    }

    /**
     * Verify the server is the 13.0 version or later.
     */
    void verifyIsRelease130Server() {
        if (!supportsReleaseThirteenZeroFeatures()) {
            throwUnsupportedException("RELEASE_13_0_FEATURES_UNSUPPORTED", true);
        }
    }

    /**
     * Verify the server is the 15.1 version or later: API revision 1.158, from which the server
     * configuration carries the SMTP settings.
     */
    void verifyIsRelease151Server() {
        if (!supports("1.158")) {
            throwUnsupportedException("RELEASE_15_1_FEATURES_UNSUPPORTED", true);
        }
    }

    /**
     * Wraps ClassNotFoundException in an unchecked NoClassDefFoundError, keeping it as the cause,
     * so the lazy-loading expressions need no throws clause.
     */
    static Class loadClass(String className){
        try{
            return Class.forName(className);
        } catch (ClassNotFoundException e ) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

} // class SupportedFeatures
