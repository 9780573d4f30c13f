package com.cylavan;

import com.cylavan.util.Assert;

/**
*  The <code>EffectiveACE</code> class represents ACEs that were defined
*  explicitly (in an object or container ACL) and those that were defined
*  implicitly (via group privileges, object ownership, etc.). See the
*  {@link #isExplicitACE()} and {@link #isImpliedACE()} methods.
*
*  @see ACE
*/
public final class EffectiveACE extends ACE
{
   /**
    * Read once at class load, so later comparisons use these plain ints.
    */
   static final int ID_ALL_USERS=Group.ALL_USERS.getID();
   static final int ALL_PERMISSIONS=Permission.ALL_PERMISSIONS.getID();

   private static final int GROUP_PRIVILEGES=1;
   private static final int OBJECT_OWNERSHIP=2;
   private static final int OBJECT_ACL=3;
   private static final int CONTAINER_ACL=4;
   private static final int MISSING_ACE=5;
   private static final int MISSING_ACL=6;

   private static final String EMPTY="";

   private int m_type;
   private ISecurable m_object;
   private ISecurableContainer m_container;
   private Type m_objtype;

   /**
    * Group privileges are always granted and carry the group's own permission flags.
    */
   static EffectiveACE forGroupPrivileges(Server srv, Group g)
   {
      return new EffectiveACE(srv, g, true, g.getPermissionFlags(), GROUP_PRIVILEGES);
   }

   static EffectiveACE forObjectACE(Server srv, ACE ace, ISecurable obj)
   {
      EffectiveACE eff_ace=new EffectiveACE(srv, ace, OBJECT_ACL);
      eff_ace.m_object=obj;
      eff_ace.m_context=obj;
      return eff_ace;
   }

   static EffectiveACE forContainerACE(Server srv, ACE ace, ISecurableContainer obj, Type t)
   {
      EffectiveACE eff_ace=new EffectiveACE(srv, ace, CONTAINER_ACL);
      eff_ace.m_container=obj;
      eff_ace.m_context=obj;
      eff_ace.m_objtype=t;
      return eff_ace;
   }

   /**
    * A missing ACE denies the given flags to all users.
    */
   static EffectiveACE forMissingACE(Server srv, int permission_flags)
   {
      return new EffectiveACE(srv, Group.ALL_USERS, false, permission_flags, MISSING_ACE);
   }

   /**
    * A missing ACL grants every permission to all users.
    */
   static EffectiveACE forMissingACL(Server srv)
   {
      return new EffectiveACE(srv,Group.ALL_USERS,true, ALL_PERMISSIONS, MISSING_ACL);
   }

   private EffectiveACE(Server srv, ACE ace, int type)
   {
      this(srv, ace.getPrncpl(), ace.isGranted(), ace.getPermissionFlags(), type);
   }

   /**
    * The principal and granted flag go to the superclass before the permissions are added.
    */
   private EffectiveACE(Server srv, Principal prncpl, boolean granted, int permission_flags, int type)
   {
      super(prncpl, granted);
      this.addPermissions(permission_flags);
      m_type=type;
   }

   public boolean isFromGroupPrivileges()
   {
      return (m_type==GROUP_PRIVILEGES);
   }

   public boolean isFromObjectOwnership()
   {
      return (m_type==OBJECT_OWNERSHIP);
   }

   public boolean isFromObjectACL()
   {
      return (m_type==OBJECT_ACL);
   }

   public boolean isFromContainerACL()
   {
      return (m_type==CONTAINER_ACL);
   }
   
   public boolean isFromMissingACE()
   {
      return (m_type==MISSING_ACE);
   }
   
   public boolean isFromMissingACL()
   {
      return (m_type==MISSING_ACL);
   }
   
   /**
    *  Returns a group if that's what this ACE is defined against, otherwise null
    */
   public Group getGroup()
   {
      return (m_principal instanceof Group ? (Group) m_principal : null);
   }

   
   /**
    *  Returns a user if that's what this ACE is defined against, otherwise null
    */
   public User getUser()
   {
      return (m_principal instanceof User ? (User) m_principal : null);
   }

   /**
    *  Returns the name of the user or group to which this ACE applies
    */
   public String getName()
   {
      User u=getUser();
      if( u != null )
         return u.getName();
      Group g=getGroup();
      if( g != null )
         return g.getName();
      // Falls back to an empty string when the principal is neither a user nor a group.
      return EMPTY;
   }

   /**
    *  Returns the object whose ACL this ACE comes from, or null
    *  if not applicable.
    */
   public ISecurable getObject()
   {
      return m_object;
   }


   /**
    *  Returns the container whose ACL this ACE comes from, or null
    *  if not applicable.
    */
   public ISecurableContainer getContainer()
   {
      return m_container;
   }

   /**
    *  Returns the object type relevant in the context of this EffectiveACE
    *  or null if not applicable.
    */
   public Type getObjectType()
   {
      // A container ACE must carry the object type it governs. Other kinds report the type of
      // their object, or null when they have none.
      Type t=null;
      if( isFromContainerACL() ){
         t=m_objtype;
         if( t == null )
            Assert.internalError("EffectiveACE.getObjectType()");
      }
      else {
         ISecurable obj=getObject();
         if( obj != null )
            t=obj.getType();
      }
      return t;
   }

   /**
    *  Tests whether this ACE has some kind of explicit definition
    *  defined within the object or container's ACL
    */
   public boolean isExplicitACE()
   {
      return isFromObjectACL() || isFromContainerACL();
   }

   /**
    *  Tests whether this ACE has some kind of implied definition
    *  and is not explicitly defined within the object or container's ACL.
    *
    *  @see #isExplicitACE()
    */
   public boolean isImpliedACE()
   {
      return ! isExplicitACE();
   }

   /**
    *  Returns a readable description of this EffectiveACE.
    */
   public String getDescription()
   {
      // Starts empty so an unknown type still yields a string if internalError returns.
      String s=EMPTY;
      if( m_type==GROUP_PRIVILEGES )
      {
         Object[] params={getAccountDescription()};
         s=Res.formatKey("ACE_GROUP_PRIVILEGES_FMT", params);
      }
      else if( m_type==OBJECT_OWNERSHIP )
      {
         User u=getUser();
         if( u==null )
            Assert.internalError("EffectiveACE.getDescription(), user=null");
         ISecurable obj=getObject();
         if( obj==null )
            Assert.internalError("EffectiveACE.getDescription(), owned.obj=null");
         Object[] params={u.getName(), getDescription(obj)};
         s=Res.formatKey("ACE_OBJECT_OWNERSHIP_FMT", params);
      }
      else if( m_type==OBJECT_ACL )
      {
         ISecurable obj=getObject();
         if( obj==null )
            Assert.internalError("EffectiveACE.getDescription(), acl.obj=null");
         Object[] params={getGrantedOrDenied(), getAccountDescription(), getDescription(obj)};
         s=Res.formatKey("ACE_OBJECT_ACL_FMT", params);
      }
      else if( m_type==CONTAINER_ACL )
      {
         ISecurableContainer container=getContainer();
         if( container==null )
            Assert.internalError("EffectiveACE.getDescription(), container=null");
         Type t=getObjectType();
         if( t==null )
            Assert.internalError("EffectiveACE.getDescription(), type=null");
         Object[] params={getGrantedOrDenied(), getAccountDescription(), t.getDisplayName(), getDescription(container)};
         s=Res.formatKey("ACE_CONTAINER_ACL_FMT", params);
      }
      else if( m_type==MISSING_ACE )
      {
         s=Res.getString("ACE_MISSING");
      }
      else if( m_type==MISSING_ACL )
      {
         s=Res.getString("ACE_MISSING_ACL");
      }
      else
         Assert.internalError("EffectiveACE.getDescription(), type="+m_type);
      return s;
   }

   /**
    * A container that is not a TypedResource gets a generic parent-container text.
    */
   private String getDescription(ISecurableContainer container)
   {
      if( container instanceof TypedResource )
         return getDescription( (TypedResource) container );
      else
         return Res.getString("GENERIC_PARENT_CONTAINER");
   }

   /**
    * A TypedResource describes itself by display name; any other securable is described
    * generically by its type's display name.
    */
   private String getDescription(ISecurable securable)
   {
      if( securable instanceof TypedResource )
         return getDescription((TypedResource)securable);
      Type t=securable.getType();
      String ext=t.getDisplayName();
      Object[] args = {ext};
      return Res.formatKey("GENERIC_INSTANCE_OF_TYPE_FMT", args);
   }

   private String getDescription(TypedResource tr)
   {
      return tr.getDisplayName();
   }

   private String getGrantedOrDenied()
   {
      return (isGranted() ? Res.getString("GRANTED") : Res.getString("DENIED"));
   }
   
   private String getAccountDescription()
   {
      Object[] params=null;
      User u=getUser();
      String mess;
      if( u != null ){
         params=new Object[1];
         params[0]=u.getName();
         mess="USER_DESCRIPTION_FMT";
      } else {
         Group g=getGroup();
         if( g != null ){
            params=new Object[1];
            params[0]=g.getName();
            mess="GROUP_MEMBERS_DESCRIPTION_FMT";
         } else {
            // mess stays null here so formatKey is skipped if internalError returns.
            mess=null;
            Assert.internalError("EffectiveACE.getAccountDescription()");
         }
      }
      String s=EMPTY;
      if( mess != null )
         s=Res.formatKey(mess, params);
      return s;
   }

   public int hashCode()
   {
      // Equal instances always share m_type, so hashing on the type alone stays consistent with
      // equals, even though many entries land in one bucket.
      return m_type;
   }

   public boolean equals(Object o)
   {
      if( this == o){
         return true;
      }
      if( ! (o instanceof EffectiveACE)){
         return false;
      }
      return isEqualTo(((EffectiveACE)o));
   }

   /**
    * Only the source type, principal, granted flag, object type class ID, object and container
    * are compared; permissions take no part. A null object type, object or container on either
    * side matches anything.
    */
   protected boolean isEqualTo(EffectiveACE that)
   {
      if( this == that ){
         return true;
      }
      if( that == null ){
         return false;
      }
      if( that.m_type != this.m_type ){
         return false;
      }
      if( that.isGranted() != this.isGranted() ){
         return false;
      }
      if( that.m_principal == null ? this.m_principal != null
            : !that.m_principal.equals(this.m_principal) ){
         return false;
      }
      if( that.m_objtype != null && this.m_objtype != null
            && (that.m_objtype.getClassID() != this.m_objtype.getClassID()) ){
         return false;
      }
      if( that.m_object != null && this.m_object != null
            && (that.m_object.equals(this.m_object) == false) ){
         return false;
      }
      if( that.m_container != null && this.m_container != null
            && (that.m_container.equals(this.m_container) == false) ){
         return false;
      }
      return true;
   }

}
