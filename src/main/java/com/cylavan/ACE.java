package com.cylavan;

import com.cylavan.util.Assert;

/**
 *  An access control entry.
 *  <P>
 *  An access control entry refers to a user or group and holds the
 *  permissions being granted or denied to it.
 */
public class ACE
{
    /**
     * When false, m_names is never created, so every use of m_names below is guarded by this flag.
     */
    static boolean      gUseACENames;
    static ACE          ZERO_ACE;

    static
    {
        gUseACENames = true;
        // Built with the no-argument constructor: null principal, zero flags and zero permissions.
        ZERO_ACE = new ACE();
    }
    
    /**
     * Wraps an ACE and adds a cache context. Equality and hashing come straight from the wrapped
     * ACE.
     */
    public static final class WebCacheACE
    {
        ArtifactCacheManager.Context m_context;
        ACE m_ace;

        /**
         * This constructor and the next leave m_context null, so getServer, getContext and
         * getPrincipal only work on instances built with a context.
         */
        public WebCacheACE( Principal.WebCachePrincipal principal, boolean granted )
        {
            m_ace = new ACE( (Principal)principal.m_liveObject, granted );
        }
        public WebCacheACE( Principal.WebCachePrincipal principal, PermissionCollection pc, boolean granted )
        {
            m_ace = new ACE( (Principal)principal.m_liveObject, pc, granted );
        }
        WebCacheACE( ArtifactCacheManager.Context context, ACE ace )
        {
            if( context == null || ace == null )
                Assert.nullArgument( "context == null || ace == null" );
            m_context = context;
            m_ace = ace;
        }
        public Server.WebCacheServer getServer()
        {
            return m_context.getServer();
        }
        public ArtifactCacheManager.Context getContext()
        {
            return m_context;
        }
        public void addPermission( Permission perm ) { m_ace.addPermission( perm ); }
        public boolean equals( Object obj )
        {
            if( this == obj )
                return true;
            if( obj instanceof WebCacheACE )
                return m_ace.equals( ((WebCacheACE)obj).m_ace );
            return false;
        }
        public PermissionCollection getPermissions()
        {
            return m_ace.getPermissions();
        }
        public Principal.WebCachePrincipal getPrincipal()
        {
            // Maps the wrapped principal back to its proxy in this wrapper's context.
            return (Principal.WebCachePrincipal)m_ace.getPrincipal().getProxy(m_context);
        }
        public int hashCode() { return m_ace.hashCode(); }
        public boolean hasPermission( Permission perm )
        {
            return m_ace.hasPermission( perm );
        }
        public boolean isGranted() { return m_ace.isGranted(); }
        public void removePermission( Permission perm )
        { 
            m_ace.removePermission( perm ); 
        }
        public void setGranted( boolean granted ) { m_ace.setGranted( granted ); }
    }


    /*-------------------------------------------------------
     Fields
     -------------------------------------------------------*/
    int                 m_flags;
    int                 m_perms;
    Principal           m_principal;
    Object              m_context;
    /**
     * Maps a permission ID, as an Integer, to that permission's name. getPermissions uses it to
     * fill in empty names.
     */
    private Variant.TSHashMap    m_names;


    /**
     *  Create an access control entry assigned to a single user or group.
     *  <P>
     *  A user or user group must be specified. Set grant to false to 
     *  deny access permissions to the user or group.
     *
     *  @param principal the user or group associated with the access list
     *  @param grant true to grant perms, false to deny the user perms
     */
    public ACE( Principal principal, boolean grant )
    {
        this( principal, null, grant );
    }

    /**
     *  Create an access control entry assigned to a single user or group.
     *  
     *  <P>
     *  A user or user group must be specified. Set grant to false to 
     *  deny access permissions to the user or group.
     *
     *  @param principal the user or group associated with the access list
     *  @param perms the permissions collection
     *  @param grant true to grant perms, false to deny the user perms
     *  @see com.cylavan.Permission
     */
    public ACE( Principal principal, PermissionCollection perms, boolean grant )
    {
        if( principal == null )
        {
            Assert.nullArgument("Principal");
        }
        m_perms = 0;
        m_principal = principal;                
        // flag 2 = access allowed, flag 1 = access denied
        m_flags = grant ? 2 : 1;
        if( gUseACENames )
        {
            m_names = new Variant.TSHashMap(); 
        }
        if( perms != null )
        {
            m_perms = perms.getPermissions();
            Permission[] pa = (Permission[])perms.toArray( new Permission[ 0 ] );
            if( gUseACENames )
            {
                for (int i=0; i<pa.length; i++ )
                {
                    m_names.put( Variant.toInteger(pa[i].getID()),
                                 Variant.toString(pa[i].getName()) );
                }
            }
        }
    } // End constructor

    /** Create a blank access control entry. */
    ACE()
    {
    }
    
    public boolean equals( Object o )
    {
        if( this == o )
            return true;
        if( !(o instanceof ACE) )
            return false;
        ACE ace = (ACE)o;
        if( m_principal == null && ace.m_principal != null )
            return false;
        if( m_principal != null && ace.m_principal == null )
            return false;
        // Two entries without principals are equal when their flags and permission bits match.
        if( m_principal == null && ace.m_principal == null )
            return ace.m_flags == m_flags && ace.m_perms == m_perms;
        // Principals are compared by ID only, which matches hashCode.
        return ace.m_principal.getID() == m_principal.getID() 
                && ace.m_flags == m_flags && ace.m_perms == m_perms;
    }

    public int hashCode()
    {
        // For example, principal ID 5, flags 2 and perms 3 give (5*37+2)*37+3 = 6922.
        int val = ( m_principal == null ? 0 : m_principal.getID() ) * 37 + m_flags;
        return val * 37 + m_perms;
    }

    Principal getPrncpl() { return m_principal; }

    /** get the principal (user or group) to which this acl entry refers.
     */
    public Principal getPrincipal() 
    {
        return getPrncpl();
    }

    /** returns true if the principal for this ace is a Group.
     *  @return the true or false
     */
    public boolean isGroup()
    {
        return m_principal instanceof Group;
    }


    /** Get the permissions of this access control entry
     *  @return a read-only collection of the permissions
     *  @see com.cylavan.Permission
     *  @see com.cylavan.PermissionCollection
     */
    public PermissionCollection getPermissions()
    {
        PermissionCollection perms = PermissionCollection.getPermissions( m_perms, m_context );
        // Names are restored only when there is no context. Names already set on a permission are
        // kept.
        if( m_context == null )
        {
            Permission[] pa = (Permission[])perms.toArray( new Permission[perms.size()] );
            if( gUseACENames )
            {
                for( int i = 0; i < pa.length; ++i)
                {
                    if( pa[i].getName().length() == 0)
                    {
                        pa[i].setName( (String)m_names.get( new Integer(pa[i].getID()) ) );
                    }
                }
            }
        }
        // Callers cannot change the entry through this collection. Changes go through
        // addPermission and removePermission.
        perms.setReadOnly( true );
        return perms;
    }

    /** Set the granted flag.
     * 
     *  <P> 
     *  When the flag is true the access is granted, when false the access is 
     *  denied.
     *
     *  @param grant true to grant perms, false to deny the user perms
     */
    public void setGranted (boolean grant)
    {
        if( grant )
        {
            m_flags |= 2;
            // Clears the deny bit so that the entry is never both granted and denied.
            m_flags &= ~1;
        }
        else
        {
            m_flags |=  1;
            // Clears the grant bit so that the entry is never both granted and denied.
            m_flags &= ~2;
        }
    }

    /** return the granted flag.
     *
     *  @return true if the entry gives permission to the user or group, 
     *  false otherwise.
     */
    public boolean isGranted ()
    {
        return ( m_flags & 2 ) != 0;
    }

    int getPermissionFlags ()
    {
        return m_perms;
    }

    /** 
     * Add the permission to the access control entry.  If the permission already exists in
     * the ACE, then the call has no effect. 
     * @param perm the permission to be added
     * @see com.cylavan.Permission
     */
    public void addPermission( Permission perm )
    {
        // drop the permission if it's already set or is null
        if( hasPermission (perm) || perm == null )
        {
            return;
        }

        // A permission ID is a bit mask OR-ed into m_perms.
        m_perms |= perm.getID();
        if( gUseACENames )
        {
            m_names.put( Variant.toInteger(perm.getID()), perm.getName() );
        }
    }


    void addPermissions( int perms )
    {
        m_perms |= perms;
    }


    /** 
     * Remove an existing permission from the access control entry.  If the permission
     * doesn't exist in the ACE, then the call has no effect.
     *
     * @param perm the permission to be removed
     * @see com.cylavan.Permission
     */
    public void removePermission( Permission perm )
    {
        // drop the permission if it is not set
        if( !hasPermission( perm ) )
        {
            return;
        }

        // Clears every bit of the ID. The name stays in m_names.
        m_perms &= ~perm.getID();
        if( gUseACENames )
        {
            m_names.put( Variant.toInteger(perm.getID()), perm.getName() );
        }
    }

    /**
     * Returns true if the specified permission is set for 
     * this access control entry.
     * @param perm the permission to be tested
     * @return true if the permission is set, false otherwise
     * @see com.cylavan.Permission
     */
    public boolean hasPermission( Permission perm )
    {
        // A null permission is never set
        if( perm != null )
        {
            // ALL_PERMISSIONS matches only when every bit is set. Any other permission matches
            // when it shares at least one bit.
            if( Permission.ALL_PERMISSIONS.equals( perm ) )
            {
                return m_perms == Permission.ALL_PERMISSIONS.getID();
            }
            return (m_perms & perm.getID()) != 0;
        }
        return false;
    }

    /** Get the flags that control the type of access 
    */
    protected int getFlags()
    {
        return m_flags;
    }
    /** Set the flags that control the type of access 
    *   @param flags the access flags
    */
    protected void setFlags( int flags )
    {
        m_flags = flags;
    }
    /** Set the permissions 
    *   @param perms the permission bits
    */
    protected void setPerms( int perms )
    {
        m_perms = perms;
    }
}
