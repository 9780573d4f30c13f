package com.cylavan;

import com.cylavan.exceptions.NoSuchPropertyException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A view of a project. It keeps its ID, configuration, caches and labels. For a view not yet
 * created it also keeps the settings that are used only at create time.
 */
public class View extends LiveObject implements ISecurable, ISecurableContainer {

  protected     int                          m_nViewID;
  private       Project                      m_project;
  private       String                       m_fullName;
  private       String                        m_sRootDir;
  private       String                        m_sOverrideRootDir;
  private       Folder                       m_rootFolder;
  private       boolean                      m_bPopulated;
  private       boolean                      m_bDiscarded;
  protected       ViewConfiguration            m_config;
  private       PromotionModel               m_promotionModel;
  private       Variant.TSHashMap               m_ItemIDsByType;
  protected      View_CacheManager          m_viewCacheManager;
  private       ViewConfiguration_CacheManager       m_viewConfigCacheManager;
  private       Label_CacheRefCollection     m_labels;
  private       Label_CacheRefCollection     m_activeLabels;
  private       View                         m_parentView;
  private       ViewConfiguration            m_configForCreate;
  private       boolean                      m_bIsVariantView;
  private       boolean                      m_bIsROView;
  private       int                          m_nRootFolderID;       // root folder id for create view (only)
  private       String                       m_defaultWorkingFolder;// to use for create view (only)
  
  private       boolean                      m_bIsBranched;         // for create view (only)
  
	// Item types shared at create view time:
	//    -2 means share no items
	//    -1 means share all items
	//    otherwise, use the type id list to indicate which types to share.	
	int[] m_typesSharedOnCreate;
	
	// Properties set on a new view that are not applied when the view is created
	private Hashtable m_unsavedNewProperties;
	
	public static final class Type extends LiveObject.Type {
    public static final String NAME = "View";

    protected Type(Server server, com.cylavan.Type.MetaData metaData) {
      super(server, metaData);
    }

    /**
     * Turns the server's internal property names into the typed property classes of this view.
     * Names not listed here go to the parent type.
     */
    protected Property getProperty(Property.MetaData metaData) {
      Property property = null;
      String internalName = metaData.getInternalName();
      if (internalName.equals("CreatedUserID"))
        return new LiveObject.Type.CreatedByProperty(this, metaData); 
      else if (internalName.equals("CreatedTime"))
        return new LiveObject.Type.CreatedTimeProperty(this, metaData); 
      else if (internalName.equals("DeletedUserID"))
        return new LiveObject.Type.DeletedByProperty(this, metaData); 
      else if (internalName.equals("DeletedTime"))
        return new LiveObject.Type.DeletedTimeProperty(this, metaData); 
      else if (internalName.equals("Name"))
        return new LiveObject.Type.NameProperty(this, metaData); 
      else if (internalName.equals("Description"))
        return new LiveObject.Type.DescriptionProperty(this, metaData); 
      else if (internalName.equals("ID"))
        return new TypedResource.Type.IDProperty(this, metaData); 
      else if (internalName.equals(RootFolderIDProperty.NAME))
    	  return new RootFolderIDProperty(this, metaData);
      else if (internalName.equals(PromotionStateProperty.NAME))
        return new PromotionStateProperty(this, ObjectProperty.fixup(metaData, getServer().getTypes().PROMOTION_STATE));
      else if (internalName.equals(IsDeleteCompleteProperty.NAME))
        return new IsDeleteCompleteProperty(this, metaData);
      else if (internalName.equals("Flags"))
        return new LiveObject.Type.FlagsProperty(this, metaData);
      else if (internalName.equals(ShareFlagsProperty.NAME))
        return new ShareFlagsProperty(this, metaData);
      else if (internalName.equals("WorkingFolder"))
        return new LiveObject.Type.WorkingFolderProperty(this, metaData); 
      else if (internalName.equals(IsPurgedProperty.NAME))
        return new IsPurgedProperty(this, metaData); 
      else if (internalName.equals(ParentViewProperty.NAME))
        return new ParentViewProperty(this, metaData); 
      else if (internalName.equals(ResolvedViewProperty.NAME))
        return new ResolvedViewProperty(this, metaData); 
      else if (internalName.equals("ProjectID"))
        return new TypedResource.Type.ProjectProperty(this, metaData); 
    else if (internalName.equals(BaseConfigurationTypeProperty.NAME))
      return new BaseConfigurationTypeProperty(this, metaData); 
    else if (internalName.equals(BaseConfigurationDataProperty.NAME))
      return new BaseConfigurationDataProperty(this, metaData); 
    else if (internalName.equals(TypeProperty.NAME))
        return new TypeProperty(this, metaData); 
    else if (internalName.equals(StartDateProperty.NAME))
        return new StartDateProperty(this, metaData); 
    else if (internalName.equals(EndDateProperty.NAME))
        return new EndDateProperty(this, metaData); 
      else
        property = super.getProperty(metaData);
      return property;
    }

    protected com.cylavan.PropertyCollection newPropertyCollection(Property[] properties) {
      return new PropertyCollection(this, properties);
    }

    /**
     * Held under the name RootMemberID; lookups must use NAME and not the class name.
     */
    public static final class RootFolderIDProperty extends IntegerProperty {
      public  static final String NAME = "RootMemberID";
      RootFolderIDProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }
    public static final class BaseConfigurationDataProperty extends DateTimeProperty {
    public  static final String NAME = "BaseConfigData";
    BaseConfigurationDataProperty(Type type, Property.MetaData metaData) {
      super(type, metaData);
    }
  }
    public static final class BaseConfigurationTypeProperty extends IntegerProperty {
    public  static final String NAME = "BaseConfigType";
    BaseConfigurationTypeProperty(Type type, Property.MetaData metaData) {
      super(type, metaData);
    }
  }

    public static final class ResolvedViewProperty extends ObjectProperty {
      public  static final String NAME = "ResolvedViewID";
      ResolvedViewProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }
    public static final class ParentViewProperty extends ObjectProperty {
      public  static final String NAME = "ParentViewID";
      ParentViewProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }

    public static final class IsPurgedProperty extends BooleanProperty {
      public  static final String NAME = "IsViewPurged";
      IsPurgedProperty(Type type, Property.MetaData metaData) {
        // The metadata goes through fixup before the boolean property is built.
        super(type, fixup(metaData));
      }
    }

    public static final class PromotionStateProperty extends ObjectProperty {
      public  static final String NAME = "PromotionID";
      PromotionStateProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }

    public static final class IsDeleteCompleteProperty extends BooleanProperty {
      public  static final String NAME = "DeleteComplete";
      IsDeleteCompleteProperty(Type type, Property.MetaData metaData) {
        super(type, fixup(metaData));
      }
    }

    public static final class TypeProperty extends EnumeratedProperty
    {
        public static final String NAME = "Type";

        TypeProperty(Type paramType, Property.MetaData metaData)
        {
            super(paramType, metaData);
        }

        protected EnumeratedValue createInstance(int i)
        {
            return ViewType.fromID(i);
        }

        /**
         * A null view type gives null and not a lookup.
         */
        public EnumeratedValue fromValue(ViewType viewType)
        {
            if(viewType == null)
                return null;
            else
                return findValue(viewType.getID());
        }

        protected EnumeratedValue[] toEnumeratedValues(Object obj)
        {
            // A ViewType is turned into its enumerated value before the base conversion sees it.
            if(obj instanceof ViewType)
                obj = fromValue((ViewType)obj);
            return super.toEnumeratedValues(obj);
        }
    }

    public static final class StartDateProperty extends DateTimeProperty {
      public  static final String NAME = "StartDate";
      StartDateProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }
    public static final class EndDateProperty extends DateTimeProperty {
      public  static final String NAME = "EndDate";
      EndDateProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }

	public static final class ShareFlagsProperty extends IntegerProperty {
      public  static final String NAME = "ShareFlags";
      ShareFlagsProperty(Type type, Property.MetaData metaData) {
        super(type, metaData);
      }
    }
    

    /**
     * Each field is found by the same name getProperty matched, so the cast matches the class made
     * there; a NAME change affects both places.
     */
    public static final class PropertyCollection extends com.cylavan.PropertyCollection {
      public  final   LiveObject.Type.CreatedByProperty       CREATED_BY        = (LiveObject.Type.CreatedByProperty)find("CreatedUserID");
      public  final   LiveObject.Type.CreatedTimeProperty     CREATED_TIME      = (LiveObject.Type.CreatedTimeProperty)find("CreatedTime");
      public  final   LiveObject.Type.DeletedByProperty       DELETED_BY        = (LiveObject.Type.DeletedByProperty)find("DeletedUserID");
      public  final   LiveObject.Type.DeletedTimeProperty     DELETED_TIME      = (LiveObject.Type.DeletedTimeProperty)find("DeletedTime");
      public  final   LiveObject.Type.NameProperty            NAME              = (LiveObject.Type.NameProperty)find("Name");
      public  final   LiveObject.Type.DescriptionProperty     DESCRIPTION       = (LiveObject.Type.DescriptionProperty)find("Description");
      public  final   TypedResource.Type.IDProperty                    ID                = (TypedResource.Type.IDProperty)find("ID");
      public  final   RootFolderIDProperty                   ROOT_FOLDER_ID  = (RootFolderIDProperty)find(RootFolderIDProperty.NAME);
      public  final   PromotionStateProperty                 PROMOTION_STATE  = (PromotionStateProperty)find(PromotionStateProperty.NAME);
      public final    BaseConfigurationDataProperty BASE_CONFIGURATION_DATA = (BaseConfigurationDataProperty)find(BaseConfigurationDataProperty.NAME);
      public final    BaseConfigurationTypeProperty BASE_CONFIGURATION_TYPE = (BaseConfigurationTypeProperty)find(BaseConfigurationTypeProperty.NAME);
      public final ResolvedViewProperty RESOLVED_VIEW = (ResolvedViewProperty)find(ResolvedViewProperty.NAME);
      public final ParentViewProperty PARENT_VIEW = (ParentViewProperty)find(ParentViewProperty.NAME);
      public  final   TypedResource.Type.ProjectProperty               PROJECT           = (TypedResource.Type.ProjectProperty)find("ProjectID");
      public  final   LiveObject.Type.FlagsProperty           FLAGS             = (LiveObject.Type.FlagsProperty)find("Flags");
      public  final   ShareFlagsProperty           SHARE_FLAGS             = (ShareFlagsProperty)find(ShareFlagsProperty.NAME);
      public  final   IsDeleteCompleteProperty               IS_DELETE_COMPLETE  = (IsDeleteCompleteProperty)find(IsDeleteCompleteProperty.NAME);
      public  final   IsPurgedProperty                       IS_PURGED         = (IsPurgedProperty)find(IsPurgedProperty.NAME);
      public  final   LiveObject.Type.WorkingFolderProperty   WORKING_FOLDER    = (LiveObject.Type.WorkingFolderProperty)find("WorkingFolder");
      public final    TypeProperty TYPE = (TypeProperty)find(TypeProperty.NAME);
      public final    StartDateProperty START_DATE = (StartDateProperty)find(StartDateProperty.NAME);
      public final    EndDateProperty END_DATE = (EndDateProperty)find(EndDateProperty.NAME);

      protected PropertyCollection(Type dtype, Property[] aprops) {
        super(dtype, aprops);
      }
    }
  }

  /**
   * The cast holds because newPropertyCollection always builds this PropertyCollection class.
   */
  public Type.PropertyCollection getProperties() {
    return (Type.PropertyCollection)getType().getProperties();
  }

  /**
   * Create a child view of this view sharing all of its items.
   * @param newViewName the name of the new view.
   * @param newViewDescription the description of the new view.
   * @param rootDirectory the root folder of the new view.
   * @param workingFolder the working folder of the new view.
   * @param cfg the configuration of the new view.
   * @param newViewIsBranched whether the new view is branched.
   * @return a live object representing the newly created view.
   **/
  public View createChildViewShareAllItems(String newViewName, String newViewDescription,
    Folder rootDirectory, String workingFolder, ViewConfiguration cfg,
    boolean newViewIsBranched)
  {
    // The new child is a variant and not read-only.
    View newView = (View)new View(this,true,false,newViewName, newViewDescription,
    		rootDirectory,workingFolder,cfg, newViewIsBranched);
    
	// Marks the new view to share all item types.
	int[] typeIds =  {-1};  // all types
	newView.m_typesSharedOnCreate = typeIds;
    return newView;
  }

  /**
   * Create a child view of this view - default shared items
   * @param newViewName the name of the new view.
   * @param newViewDescription the description of the new view.
   * @param rootDirectory the root folder of the new view.
   * @param workingFolder the working folder of the new view.
   * @param cfg the configuration of the new view.
   * @param newViewIsBranched whether the new view is branched.
   * @return a live object representing the newly created view.
   **/
  public View createChildViewShareDefaultItems(String newViewName, String newViewDescription,
	Folder rootDirectory, String workingFolder, ViewConfiguration cfg,
	boolean newViewIsBranched)
  {
	View newView = (View)new View(this,true,false,newViewName, newViewDescription,
			rootDirectory,workingFolder, cfg, newViewIsBranched);
    
    // An empty list marks the new view to share the default item types.
    int[] typeIds =  {};  // default types
    newView.m_typesSharedOnCreate = typeIds;
	return newView;
  }
  /**
   * Create a child view of this view sharing none of its items.
   * @param newViewName the name of the new view.
   * @param newViewDescription the description of the new view.
   * @param rootDirectory the root folder of the new view.
   * @param workingFolder the working folder of the new view.
   * @param cfg the configuration of the new view.
   * @param newViewIsBranched whether the new view is branched.
   * @return a live object representing the newly created view.
   **/
  public View createChildViewShareNoItems(String newViewName, String newViewDescription,
	Folder rootDirectory, String workingFolder, ViewConfiguration cfg,
	boolean newViewIsBranched)
  {
	View newView = (View)new View(this,true,false,newViewName, newViewDescription,
			rootDirectory,workingFolder, cfg, newViewIsBranched);
		
    // Marks the new view to share no item types.
    int[] typeIds =  {-2};  // no types
    newView.m_typesSharedOnCreate = typeIds;
	return newView;
  }
  /**
   * Create a child view of this view, sharing the specified item types.
   * @param newViewName the name of the new view.
   * @param newViewDescription the description of the new view.
   * @param rootDirectory the root folder of the new view.
   * @param workingFolder the working folder of the new view.
   * @param cfg the configuration of the new view.
   * @param newViewIsBranched whether the new view is branched.
   * @param typesToShare a collection of item types that will be shared among views (if any).
   * @return a live object representing the newly created view.
   **/
  public View createChildViewShareTheseItems(String newViewName, String newViewDescription,
	Folder rootDirectory, String workingFolder, ViewConfiguration cfg,
	boolean newViewIsBranched, TypeCollection typesToShare)
  {
      View newView = null;

      // A null collection falls back to default sharing. An empty collection gives an empty array,
      // which is the same as the default case.
      Object[] arr = (typesToShare == null) ? null : typesToShare.toArray();
      if (arr == null) { // default
    	  newView = createChildViewShareDefaultItems(newViewName, newViewDescription, rootDirectory,
    			  workingFolder, cfg, newViewIsBranched);
		}
      else {
          newView = (View)new View(this,true,false,newViewName, newViewDescription,
        		  rootDirectory,workingFolder, cfg, newViewIsBranched);
          int[] typeIds = new int[arr.length];
          
          for (int i=0; i<arr.length; i++) {
            com.cylavan.Type type = (com.cylavan.Type)arr[i];
            // The class ID of each type is what goes into the share list, one entry per type in
            // collection order.
            typeIds[i] = type.getClassID();
          }
          newView.m_typesSharedOnCreate = typeIds;
      }
    return newView;
  }

  /**
   * Builds a view from data. The view ID is set only when the data holds an ID.
   */
  View(Server server, Project project, TypedResource.TypedResource_Data data) {
	super(server.getTypes().VIEW, data);
    intiialize();
    setServer(server);
    setProject(project);

    if ((data != null) && data.hasValueForName("ID"))
      setViewID(((TypedResource.TypedResource_Data)data).getID());
  }

  View(Server server, Project project, int viewID, String fname, String description) {
    this(server, project, viewID, fname, description, ViewConfiguration.createTip());
  }

  /**
  * Create a new child view of the given parent view.
  */
  public View(View parentView, boolean variantView, boolean readOnlyView,
		  String newViewName, String newViewDescription,
		  Folder rootDirectory, String workingFolder,
		  ViewConfiguration cfg,
		  boolean newViewIsBranched) {
    // When parentView is null this passes a null server, and the private constructor throws
    // IllegalArgumentException before the checks below run.
    this(parentView == null
            ? null
            : parentView.getProject().getServer(),
         parentView == null
            ? null
            : parentView.getProject(),
         -1,
         newViewName,
         newViewDescription,
         ViewConfiguration.createTip());

    // Name, description, root folder and working folder are all required; a null for any of them
    // throws.
    if ((parentView == null) || (newViewName == null) || (newViewDescription == null) || 
        (rootDirectory == null) || (workingFolder == null))
      throw new IllegalArgumentException();

    m_bIsNew                = true;
    // A null configuration falls back to the tip.
    this.m_configForCreate     = (cfg == null) ? ViewConfiguration.createTip() : cfg;

    this.m_parentView          = parentView;
    this.m_bIsVariantView      = variantView;
    this.m_bIsROView           = readOnlyView;
    // Only the folder's ID is kept for create, and the root folder object is cleared.
    m_nRootFolderID          = rootDirectory.getCommandVMID();
    setRootFolder(null);

    this.m_defaultWorkingFolder= workingFolder;
    m_bIsBranched            = newViewIsBranched;
    
  }

  /**
   * Create a new branched variant view of the given parent view.
   * 
   * @param newViewName the name of the new view.
   * @param newViewDescription the description of the new view.
   * @param workingFolder the working folder of the new view.
   **/
  public View(View parentView, String newViewName, String newViewDescription,
              String workingFolder) 
  {
    // A null parentView gives a null server here, so the private constructor throws
    // IllegalArgumentException; that is why the check below does not test parentView.
    this(parentView == null
           ? null
           : parentView.getServer(),
         parentView == null
           ? null
           : parentView.getProject(),
         -1,
          newViewName,
          newViewDescription,
         ViewConfiguration.createTip());

    if ((newViewName == null) || (newViewDescription == null) ||
        (workingFolder == null))
      throw new IllegalArgumentException();

    m_bIsNew               = true;
    this.m_configForCreate = ViewConfiguration.createTip();

    this.m_parentView      = parentView;
    this.m_bIsVariantView  = true;
    this.m_bIsROView       = false;
    // -1 means no root folder ID is given for create.
    m_nRootFolderID      = -1;
    setRootFolder(null);

    this.m_defaultWorkingFolder = workingFolder;
    m_bIsBranched             = true;

  }

  public View(View base, ViewConfiguration cfg) {
    // The null tests in this super call stop a NullPointerException, so a null base still ends in
    // the IllegalArgumentException below.
    super(base == null ? null : base.getServer().getTypes().VIEW, 
          new TypedResource.TypedResource_Data(base == null ? null : base.getServer().getTypes().VIEW.getTypeData())
    );
    if ((base == null) || (cfg == null))
      throw new IllegalArgumentException();

    intiialize();
    init(base.getServer(), base.getProject(), base.getViewID(),
         base.getName(), base.getDescription(), cfg, base.getParentView(),
         base.getDerivedViews());
    setFullName(base.getFullName());
    // Registers this copy with the project as a view rolled back to cfg.
    base.getProject().cacheRolledBackView(this, cfg, false);
  }

  /**
   * The ID passed in is applied only after init, so init and openViewSession run with view ID 0,
   * and the given ID (-1 for a new view) replaces it afterwards.
   */
  private View(Server server, Project project, int viewID, String fname,
               String description, ViewConfiguration cfg) {
    super(server == null ? null : server.getTypes().VIEW, 
          new TypedResource.TypedResource_Data(server == null ? null : server.getTypes().VIEW.getTypeData())
    );
    if (server == null)
      throw new IllegalArgumentException();

    intiialize();
    init(server, project, 0, fname, description, cfg, null, null);
    setViewID(viewID);
  }

  /**
   * All fields are set before openViewSession, which runs last and is handed this fully set-up
   * object.
   */
  private void init(Server server, Project project, int viewID, String fname,
                    String description, ViewConfiguration cfg, View parentView,
                    View[] subviews) 
  {
          setServer(server);
          setProject(project);
          setViewID(viewID);
          setInitialName(fname);
          setInitialDescription(description);
          setConfiguration(cfg);
          setParentView(parentView);
          setDerivedViews(subviews);
          setRootFolder(null);

          server.openViewSession(this, viewID);
     }

    /**
     * Returns the value of a Property for this View.
     *
     * @param property the Property for which the value is being requested 
     *
     * @return the value of the Property
     *
     * @throws NoSuchPropertyException if the source of the Property cannot
     * be found.
     **/
    public Object getValue(Property property)
      throws NoSuchPropertyException 
    {
      // Object properties are held as Integer IDs and object arrays as int[]; both are turned into
      // objects through the project's server. Any other stored type makes these casts fail.
      Object result = getDefaultValue(property); 
      if (property instanceof ObjectProperty) {
    	result = transformTRV((ObjectProperty)property, 
      			getProject().getServer(), (Integer)result);
      	
      }
      else if  (property instanceof ObjectArrayProperty) {
    	result = transform((ObjectArrayProperty)property, 
      			getProject().getServer(), (int[])result);
      }

      return result;
    }

   /**
   * Returns the value of a Property for this View, taking into account
   * changes made with setValue(). Properties are retrieved first if they
   * are not yet known.
   *
   * @param property the Property for which the value is being requested 
   *
   * @return the value associated with the supplied property, or null if
   * property is null.
   **/
    Object getDefaultValue(Property property) {
    if (property == null)
      return null;

    int pid = property.getID();

    Object result = null;
    // Values set but not yet saved win over the cached server data.
    TypedResource.TypedResource_Data newData = this.m_newData;
    if ((newData != null) && newData.hasValueForPid(pid))
      result = property.toValue(newData.get(newData.indexForPid(pid)));
    else {
      // This parses as !(hasValue && (!m_bDiscarded || isDeleted())), so properties are fetched
      // again when this one has no cached value, or when the view is discarded but not deleted.
      boolean cacheExpired = hasValue(property.getName()) && (!m_bDiscarded || isDeleted()) ? false : true;
      if(cacheExpired)
          retrieveProperties();
      result = property.toValue(getCacheData().getByPid(pid));
    }
    return result;
  }
    
   /**
   * Sets the value of a Property for this View.
   *
   * @param property the Property for which the value is being set.
   * @param value the value being set for the Property.  This
   * value must be compatible with the Property.
   *
   * @return the value of the Property upon the completion, which may
   * be different from what was set.
   *
   * @throws ClassCastException if the supplied value cannot be assigned
   * to the property.
   * @throws NoSuchPropertyException if this object does not contain the
   * specified property.
   **/
  public Object setValue(Property property, Object value)
    throws NoSuchPropertyException, ClassCastException 
  {
        if (property == null)
          throw new IllegalArgumentException();

    String pname = property.getName();
    // While the view is new, properties that are not set on view create are also kept aside here,
    // keyed by name; a later value for the same name replaces the earlier one.
    if(m_bIsNew && !isSetOnViewCreate(pname))
        m_unsavedNewProperties.put(pname, value);
        Object result;


        // Writes lock the shared cached object, so concurrent setters on views that share it go
        // one at a time.
        synchronized (getCachedObject()) {
          result = super.setValue(property, value);
        }
        return result;
  }
  
    /**
   * Sets the value of a Property for this View, given the property id.
   *
   * @param id the id of the Property for which the value is being set.
   * @param value the value being set for the Property.  This
   * value must be compatible with the Property.
   *
   * @return the value of the Property upon the completion, which may
   * be different from what was set.
   *
   * @throws ClassCastException if the supplied value cannot be assigned
   * to the id.
   * @throws NoSuchPropertyException if this object does not contain a
   * Property that can be associated with the specified id.
   */
  Object setByPropertyID(int id, Object value)
    throws NoSuchPropertyException, ClassCastException 
  {
   Property property = (Property)getType().getProperties().find(id);
   if (property == null) {
     // generate common exception
     new ProtocolException.CommandExceptionEx().thrwNSPE(getType().getName(), id);
   }
   return setValue(property, value);
  }

  public void populate() {
    // Properties are retrieved only the first time; use refresh to update them later.
    if (!m_bPopulated)
      retrieveProperties();
  }

  public boolean isRefreshRequired() {
    // New or unpopulated views always report that a refresh is needed, without asking the cache.
    if (isNew() || !m_bPopulated)
      return true;
    return getCache().isRefreshRequired(this);

  }

  public void refresh() {
    if (isRefreshRequired())
      refreshCache();
  }

  /**
  * Create a copy of this object.
  */
  public View copy() {
    // Flags 3 set the bit for value 2, so an accessible view is populated before it is copied.
    return copy(3);
  }

  View copy(int flags) {
    // Only the bit with value 2 is tested; other bits have no effect here.
    if (((flags & 2) != 0) &&
        isAccessible())
      populate();
    // Null data means no ID is taken from data; the ID and other state come from copyInto.
    View result = new View(m_project.getServer(), m_project, null);
    copyInto(result);
    return result;
  }

  /**
   * The copy shares references to the configuration, caches, labels and root folder. Only the
   * unsaved-properties map is new, so later puts on one view do not show in the other, though the
   * values stay shared.
   */
  void copyInto(TypedResource m) {
    View newView = (View)m;
    super.copyInto(newView);
    newView.m_bIsNew = this.m_bIsNew;
    newView.m_nViewID = this.m_nViewID;
    newView.setDerivedViews(this.getDerivedViews());
    newView.m_fullName = this.m_fullName;
    newView.m_sRootDir = this.m_sRootDir;
    newView.m_sOverrideRootDir = this.m_sOverrideRootDir;
    newView.m_rootFolder = this.m_rootFolder;
    newView.m_parentView = this.m_parentView;
    newView.m_bDiscarded = this.m_bDiscarded;
    newView.m_config = this.m_config;
    newView.m_promotionModel = this.m_promotionModel;
    newView.m_ItemIDsByType = this.m_ItemIDsByType;
    newView.m_viewCacheManager= this.m_viewCacheManager;
    newView.m_viewConfigCacheManager = this.m_viewConfigCacheManager;
    newView.m_labels = this.m_labels;
    newView.m_activeLabels = this.m_activeLabels;
    newView.m_bPopulated = this.m_bPopulated;
    if (m_unsavedNewProperties != null) {
	    newView.m_unsavedNewProperties = new Hashtable();
		// The keys are taken as an array first, so the loop does not walk the live key set while
		// reading.
		Object[] kss = m_unsavedNewProperties.keySet().toArray();
		for (int i=0; i< kss.length; i++) {
			Object key = kss[i];
		    Object val = m_unsavedNewProperties.get(key);
	        newView.m_unsavedNewProperties.put(key, val);
	    }
	}
    
  }

  public boolean isEqualTo(View that) {
    if (this == that)
      return true;

    if (that == null)
      return false;

    // Both sides are populated first, so the comparison is made on retrieved data and not on
    // partly loaded data.
    this.populate();
    that.populate();

    return getTypedResourceData().isEqualTo(that.getTypedResourceData());
  }

  /**
   * Returns whether this view is a reference view.
   * @return a boolean indicating whether the view is a reference view.
   **/
  public boolean isReference() {
    verifyAccessRights();
    // Each flag test checks one bit of Flags. Here the bit is 1; the methods below use 0x10000000,
    // 4, 8, 0x10000 and 0x20000.
    return (getIntegerValue(getProperties().FLAGS) & 1) == 1;
  }
  
  public boolean isReadOnly() {
    verifyAccessRights();
    return (getIntegerValue(getProperties().FLAGS) & 0x10000000) == 0x10000000;
  }

  /**
   * Returns whether this is a root view.
   * @return a boolean indicating whether the view is a root view.
   **/
  public boolean isRoot() {
    verifyAccessRights();
      return getParentView() == null;
  }

  /**
   * Returns whether this is a branch.
   * @return a boolean indicating whether the view is a branch view.
   **/
  public boolean isBranch() {
    verifyAccessRights();
      return (getIntegerValue( getProperties().FLAGS) & 4) == 4;
  }

  /**
   * Returns whether this view is marked as non-derived.
   */
  public boolean isNonDerived() {
    verifyAccessRights();
    return (getIntegerValue(getProperties().FLAGS) & 8) == 8;

  }

  /**
   * Returns whether this view is marked as "All revisions are branched".
   */
  public boolean isBranchAll() {
    verifyAccessRights();
    return (getIntegerValue(getProperties().FLAGS) & 0x10000)  == 0x10000;
  }

  /**
   * Returns whether this view is marked as "No revisions are branched".
   */
  public boolean isBranchNone() {
    verifyAccessRights();
    return (getIntegerValue( getProperties().FLAGS) & 0x20000)  == 0x20000; 

  }

  /**
   * Returns whether this is a branch on share.
   * @return a boolean indicating whether the view is a branch on share.
   **/
  public boolean isBranchOnShare() {
    verifyAccessRights();
    boolean b = false;
    // If the type has no ShareFlags property, the view is reported as not a branch on share.
    try
      {
      b = (getIntegerValue( getProperties().SHARE_FLAGS) & 1) == 1;
      }
    catch(NoSuchPropertyException nsp)
      {
      // no share flags: not a branch on share
      }

    return b;
  }
  
  /**
   * Sets the View's isBranchOnShare property, which physically is turning on/off an extra bit in the ShareFlags property.
   * @throws NoSuchPropertyException
   */
  public void setBranchOnShare(boolean on)
  throws NoSuchPropertyException
  {
      verifyAccessRights();
      // A new view has no ShareFlags stored yet, so it starts from 0. Example: f = 6 gives 7 when
      // on; f = 7 gives 6 when off. Other bits are kept.
      int f = m_bIsNew?0:getIntegerValue(getProperties().SHARE_FLAGS);
      int newFlags;
      if(on)  {
          // or in the branching-share flag
           newFlags = f | 1;
      }
      else
           newFlags = f & ~1; // unset the bit

      setValue(getProperties().SHARE_FLAGS, new Integer(newFlags));
      
  }
  /**
   * Returns whether this view is new or has been created on the server.
   * @return a boolean indicating whether the view is accessible.
   **/
  public boolean isAccessible() {
      // -1 is the ID given to a view that has not been created yet. Such a view counts as
      // accessible only while it is still marked new.
      return m_bIsNew==true || m_nViewID != -1;
  }

  /**
   * Returns the ID or this View.
   *
   * @return the ID.
   **/
  public int getViewID() {
    verifyAccessRights();
    return getID();
  }

  public int getID()
  {
    // -1 means the ID is not known here, so it is read from the ID property, which may fetch
    // properties.
    if(m_nViewID != -1)
        return m_nViewID;
    return ((Integer)getValue(getProperties().ID)).intValue();
  }

  public Label[] getLabels() {
    verifyAccessRights();
    getLabelCacheRefCollection().populate();
    Vector vCache = getLabelCacheRefCollection().getRefs();
    // The array is sized to the vector, so toArray fills it and does not allocate a new one.
    Label []labels = (Label [])vCache.toArray(new Label[vCache.size()]);
    return labels;
  }

  public Label[] getActiveLabels() {
    verifyAccessRights();
    getActiveLabelCacheRefCollection().populate();
    Vector vCache = getActiveLabelCacheRefCollection().getRefs();
    // Deleted labels are dropped, so the result can be shorter than the cached list.
    Vector vActive = new Vector();
    Object[] ls = vCache.toArray();
    for (int i=0; i<ls.length; i++) {
    	Label lc = (Label)ls[i];
    	if (!lc.isDeleted())
    		vActive.add(lc);
    }
    Label []activeLabels = (Label [])vActive.toArray(new Label[vActive.size()]);
    return activeLabels;
  }
  


}
