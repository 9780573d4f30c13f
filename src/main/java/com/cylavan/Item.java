/*
 * Models a repository item that lives in a folder of a view, together with its item type and the
 * client-side caches that hold item data. Web-cache proxies (WebCacheItem, WebCacheItemType) wrap
 * items and types for servlet use: they pass work to JobRunner, and a type proxy switches to a
 * private copy of the cached type before its first change. Item.Type reads and writes XML
 * component definitions and creates or modifies types on the server. Item operations such as move,
 * share, remove and update send protocol commands, then adjust the parent folder's item lists and
 * tell the view's item notifier for the type. Task_Cache keeps per-task maps of work-record and
 * dependency IDs, filled by server fetches and adjusted by MPX events, and Item_Cache applies MPX
 * item modifications to cached data.
 */
package com.cylavan;

import com.cylavan.events.ItemUpdateEvent;
import com.cylavan.events.ItemUpdateListener;
import com.cylavan.exceptions.ServerException;
import com.cylavan.util.Assert;
import com.cylavan.util.DateTime;
import com.cylavan.util.TimeSpan;
import com.cylavan.util.XMLUtils;
import com.cylavan.viewcomparemerge.DefaultActionProperty;
import com.cylavan.viewcomparemerge.DifferenceTypeProperty;
import com.cylavan.viewcomparemerge.IsActionOverriddenProperty;
import com.cylavan.viewcomparemerge.MergeActionProperty;
import com.cylavan.viewcomparemerge.MergeStatusProperty;
import com.cylavan.xml.XMLAttribute;
import com.cylavan.xml.XMLDocument;
import com.cylavan.xml.XMLElement;
import com.cylavan.xml.XMLException;

import java.io.IOException;
import java.util.BitSet;
import java.util.EventListener;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 a CylaVan item.
 */
public class Item extends ViewMember
{
    /**
     * Each call builds a new WebCacheItem around this live item, bound to the given context; a
     * caller that needs a writable proxy sets that flag itself, as create does.
     */
    LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context)
    {
        return new WebCacheItem(context, this);
    }

    /**
    represents a web-cache proxy for <code>com.cylavan.Item</code>.<p>

    This class can be used inside servlets to manipulate CylaVan artifact data.
    */
    public static class WebCacheItem extends ViewMember.WebCacheViewMember
    {
        /**
         * Package-private: code outside the package gets proxies from getProxy, create or
         * createInstance. The superclass holds the context and the live object.
         */
        WebCacheItem(ArtifactCacheManager.Context context, Item liveObject)
        {
            super(context, liveObject);
        }

        /** Constructs a new item in the specified folder.<p>
        @param context the web-cache context
        @param destFolder the folder that is to contain the new item
        @param type the item type
        @return the <code>com.cylavan.Item.WebCacheItem</code> representing the newly-created item
        */
        public static WebCacheItem create(ArtifactCacheManager.Context context, Folder.WebCacheFolder destFolder, Item.Type.WebCacheItemType type)
        {
            // Any null argument yields null rather than an exception, so callers of create must
            // check the result before using it.
            if (null == context || null == destFolder || null == type)
                return null;
            // The item is created through JobRunner as the context's user, from the live folder
            // and the raw Item.Type taken out of the two proxies.
            Item item = JobRunner.create(context.getUserEx(), (Folder)destFolder.m_liveObject, (Item.Type)type.m_type);
            // The proxy for the new item comes from the item's own getProxy and is cast to
            // WebCacheItem, so it shares the context passed in.
            WebCacheItem proxy = (WebCacheItem)item.getProxy(context);
            // Unlike other proxies built in this file, the proxy returned by create is flagged
            // writable right away.
            proxy.m_isWritable = true;
            return proxy;
        }

        /** Moves this item to the specified folder. */
        public void moveTo(Folder.WebCacheFolder destFolder)
        {
            ArtifactCacheManager arm = getManager();
            // JobRunner.move returns the item object to use after the move, and it replaces the
            // wrapped live object, so later calls on this proxy act on the moved item.
            m_liveObject = JobRunner.move(m_context.getUserEx(), arm, (Item)m_liveObject, (Folder)destFolder.m_liveObject);
            // Cleared after each move, so a proxy that was writable before the move is not
            // writable afterwards.
            m_isWritable = false;
        }

        /** Moves this item to the root folder of the specified view. */
        public void moveTo(View.WebCacheView destView)
        {
            // The destination view's root folder is resolved through the context's cache with the
            // context's user, cast to Folder, and handed to the folder overload of moveTo.
            Folder folder = (Folder)getManager().getCache(m_context).findViewMember(m_context.getUserEx(), ((View)destView.m_liveObject).getRootFolder());
            moveTo(new Folder.WebCacheFolder(m_context, folder));
        }

        /** Returns the label(s) attached to this object. */
        public Label.WebCacheLabel[] getLabels()
        {
            // Labels are queried through JobRunner on each call and not kept in the proxy; each
            // Label is wrapped by its own getProxy, and the array keeps the query's order.
            Label[] labels = JobRunner.queryLabels(m_context.getUserEx(), m_context.getArtifactCacheManager(), (Item)m_liveObject);
            Label.WebCacheLabel[] proxies = new Label.WebCacheLabel[labels.length];
            for (int i = 0; i < labels.length; i++)
                proxies[i] = (Label.WebCacheLabel)labels[i].getProxy(m_context);
            return proxies;
        }

        /** Returns the link(s) attached to this object. */
        public Trace.WebCacheTrace[] getLinks()
        {
            // Same pattern as getLabels: links are queried on each call, and each Trace is wrapped
            // by its own getProxy in query order.
            Trace[] links = JobRunner.queryLinks(m_context.getUserEx(), m_context.getArtifactCacheManager(), (Item)m_liveObject);
            Trace.WebCacheTrace[] proxies = new Trace.WebCacheTrace[links.length];
            for (int i = 0; i < links.length; i++)
                proxies[i] = (Trace.WebCacheTrace)links[i].getProxy(m_context);
            return proxies;
        }

        /** Returns the parent folder of this item. */
        public Folder.WebCacheFolder getParentFolder()
        {
            // A new folder proxy is built on each call around the live item's current parent
            // folder, so repeated calls return distinct proxy objects.
            Folder folder = ((Item)m_liveObject).getParentFolder();
            return new Folder.WebCacheFolder(m_context, folder);
        }


        /**
         * Builds a proxy of this class for another view member; the member must be an Item,
         * otherwise the cast throws ClassCastException.
         */
        ViewMember.WebCacheViewMember createInstance(ArtifactCacheManager.Context context, ViewMember viewMember)
        {
            return new WebCacheItem(context, (Item)viewMember);
        }


    }//class WebCacheItem

    /**
     * Item type. An unsaved or edited type keeps its pending changes in new data (getNewData),
     * which the setters change and update sends to the server.
     */
    public static class Type extends ViewMember.Type
    {
        public static final String NAME = "Item";

        /**
         * Each call returns a new WebCacheItemType bound to the given context; the proxy is not
         * flagged writable here.
         */
        com.cylavan.Type.WebCacheType getProxy(ArtifactCacheManager.Context context)
        {
            return new WebCacheItemType(context, this);
        }

        /**
        represents a web-cache proxy for <code>com.cylavan.Item.Type</code>.
        */
        public static class WebCacheItemType extends ViewMember.Type.WebCacheViewMemberType
        {
            /**
             * True when m_type is a new type or a private copy owned by this proxy; makeWritable,
             * create and fromXml set it, while refresh and update clear it.
             */
            boolean m_isWritable;

            WebCacheItemType(ArtifactCacheManager.Context context, Item.Type type)
            {
                super(context, type);
            }

            /** Creates a writable type proxy from an XML component definition. */
            public static WebCacheItemType fromXml(ArtifactCacheManager.Context context, String cd)
            {
                // The parsed type decides the proxy class: a TreeItem.Type is wrapped in
                // WebCacheTreeItemType, any other type in this class.
                Item.Type type = Item.Type.fromXml(context.getServerEx(), cd);
                WebCacheItemType proxy;
                if (type instanceof TreeItem.Type)
                    proxy = new TreeItem.Type.WebCacheTreeItemType(context, (TreeItem.Type)type);
                else
                    proxy = new WebCacheItemType(context, type);
                // A type parsed from a definition is a fresh object that no cache holds, so its
                // proxy is writable from the start and makeWritable never copies it.
                proxy.m_isWritable = true;
                return proxy;
            }

            /** Creates a writable proxy for a new type with the given name. */
            public static WebCacheItemType create(ArtifactCacheManager.Context context, String name)
            {
                // The Type constructor builds an unsaved type whose ID is -1, so update on this
                // proxy takes the create branch.
                Item.Type type = new Item.Type(context.getServerEx(), name);
                WebCacheItemType proxy = new WebCacheItemType(context, type);
                proxy.m_isWritable = true;
                return proxy;
            }

            /**
             * Unwraps each property proxy and passes the collection to Item.Type.setProperties,
             * which asserts that the type is new and the collection is non-empty; a null array
             * throws NullPointerException at its length.
             */
            public void setProperties(Property.WebCacheProperty[] properties)
            {
                com.cylavan.PropertyCollection propList = new com.cylavan.PropertyCollection();
                for (int i = 0; i < properties.length; i++)
                    propList.add(properties[i].m_property);
                ((Item.Type)m_type).setProperties(propList);
            }

            public boolean isNew()
            {
                return ((Item.Type)m_type).isNew();
            }

            public boolean isEnabled()
            {
                return ((Item.Type)m_type).isEnabled();
            }

            public void setEnabled(boolean isEnabled)
            {
                // Each setter first switches to a private copy, so the change lands on that copy
                // and not on the type held by the server cache.
                makeWritable();
                ((Item.Type)m_type).setEnabled(isEnabled);
            }

            public void setMetaProperties(Map metaProperties)
            {
                // Same copy-before-write step as setEnabled, then the whole meta-property map is
                // handed to the type.
                makeWritable();
                ((Item.Type)m_type).setMetaProperties(metaProperties);
            }

            public Map getMetaProperties()
            {
                return ((Item.Type)m_type).getMetaProperties();
            }

            public void setDisplayName(String displayName)
            {
                // Same copy-before-write step; on the copy, setDisplayName marks the new data
                // dirty unless the name is unchanged.
                makeWritable();
                ((Item.Type)m_type).setDisplayName(displayName);
            }

            public int getID()
            {
                return m_type.getID();
            }

            /** Discards local modifications by re-reading the type from the server cache. */
            public void refresh()
            {
                // Only a writable proxy holds local changes; finding the type again by ID in the
                // server's type list drops them. A proxy that is not writable already points at
                // the cached type and is left as it is.
                if (m_isWritable)
                {
                    m_type = (Item.Type)getManager().getCache(m_context).getServer().getTypes().find(m_type.getID());
                    m_isWritable = false;
                }
            }

            // switches to a private copy of the cached type before the first modification
            private void makeWritable()
            {
                if (!m_isWritable)
                {
                    // The copy is taken from the server's current cached type found by ID, not
                    // from m_type, so it starts from the cached state. Proxies from create or
                    // fromXml are already writable and skip this step.
                    m_type = (Item.Type)getManager().getCache(m_context).getServer().getTypes().find(m_type.getID()).copy();
                    m_isWritable = true;
                }
            }

            ArtifactCacheManager getManager()
            {
                ArtifactCacheManager arm = m_context.getArtifactCacheManager();
                // A context without an artifact cache manager is reported through
                // Assert.nullArgument before the manager is used.
                if (null == arm)
                    Assert.nullArgument("arm == null");
                return arm;
            }

            /** Creates a new type on the server, or saves the modifications of an existing one. */
            public void update()
            {
                // ID -1 marks a type that is not yet on the server: its XML definition is sent
                // through JobRunner.createType, and the returned server type replaces the local
                // object.
                if (m_type.getID() == -1)
                {
                    m_type = (Item.Type)JobRunner.createType(m_context.getUserEx(), m_context.getArtifactCacheManager(), toXml(), true);
                    m_isWritable = false;
                }
                else if (m_isWritable)
                {
                    ArtifactCacheManager arm = getManager();
                    // JobRunner.save returns the type to keep, which replaces the copy; with the
                    // flag cleared, the next setter makes a fresh copy.
                    m_type = (Item.Type)JobRunner.save(m_context.getUserEx(), arm, m_type);
                    m_isWritable = false;
                }
            }

            public String toXml()
            {
                // Serialises the wrapped type from its new data; see Item.Type.toXml for the
                // element layout.
                return ((Item.Type)m_type).toXml();
            }
        }

        /**
        Dynamically create a Type from an XML file for a Work Item type.

        @param cd XML text for creating a new type
        @return A Type object corresponding to the the "definition" of the Work Item.  It has not yet been created.
        */
        public static Type fromXml(Server server, String cd)
        {
            // A null definition yields null before the logon check, so the logon state matters
            // only for non-null input.
            if(cd == null)
                return null;

            // Parsing needs a logged-on server; otherwise IllegalStateException is thrown with the
            // localised LOGON_REQUIRED text.
            if(!server.isLoggedOn())
                throw new IllegalStateException(Res.getString("LOGON_REQUIRED"));

            XMLDocument doc = null;
            try
            {
                // The text is turned into bytes with the platform default charset before parsing,
                // so non-ASCII names depend on that charset.
                doc = XMLDocument.build(cd.getBytes(), false);
            }
            catch(IOException e)
            {
                // IO and XML parse failures are both passed to CommandExceptionEx.nwSDKRE with the
                // original message and cause, and the exception it returns is thrown.
                ProtocolException.CommandExceptionEx cee = new ProtocolException.CommandExceptionEx();
                throw cee.nwSDKRE(null, e.getMessage(), e);
            }
            catch(XMLException e)
            {
                ProtocolException.CommandExceptionEx cee = new ProtocolException.CommandExceptionEx();
                throw cee.nwSDKRE(null, e.getMessage(), e);
            }

            XMLElement r = doc.getRootElement();

            // A root other than ComponentDefinition, or a missing Component, ComponentType or
            // ClassDisplayName, yields null instead of an error.
            if(!r.getName().equals("ComponentDefinition"))
                return null; //it's not Item xml.

            XMLElement c = r.getChild("Component");
            if(c == null)
                return null; //same as above.

            if(c.getChild("ComponentType") == null || c.getChild("ClassDisplayName") == null)
                return null; //required elements not found.

            // The name attribute becomes the type's internal name; the constructor also uses it as
            // the first display name until ClassDisplayName replaces it.
            String name = c.getAttributeValue("name");
            String isChange = c.getChild("ComponentType").getText();
            // PrimaryDescriptor is optional; with no element pd stays null, and equals(null) is
            // false, so no property is marked primary.
            String pd = null;
            if(c.getChild("PrimaryDescriptor") != null)
                pd = c.getChild("PrimaryDescriptor").getText();

            //populate the descriptor list
            XMLElement[] dd = c.getChildren("Descriptor");
            // Descriptor texts are stored as keys for lookup by property name; repeated names
            // collapse into one entry.
            Hashtable descriptors = new Hashtable();
            for(int i=0; i<dd.length; i++)
                descriptors.put(dd[i].getText(), Boolean.TRUE);

            // The default attribute of ClassDisplayName becomes the display name, replacing the
            // name the constructor set.
            String displayName = c.getChild("ClassDisplayName").getAttributeValue("default");
            Item.Type it = null;
            //component type "1" is a plain item type, anything else a tree item type
            if(isChange.equals("1"))
                it = new Item.Type(server, name);
            else
                it = new TreeItem.Type(server, name);
            it.setDisplayName(displayName);

            XMLElement p = c.getChild("Properties");
            // Without a Properties element the type is returned with no property list, and
            // setProperties with its non-empty assertion is not reached.
            if(p == null) return it;

            XMLElement[] pp = p.getChildren("Property");
            com.cylavan.PropertyCollection propList = new com.cylavan.PropertyCollection();
            for(int i=0; i<pp.length; i++)
            {
                // Each Property gives its name from an attribute, and optional DisplayName and
                // Type children; a missing Type leaves propertyType null.
                String propertyName = pp[i].getAttributeValue("name");
                XMLElement de = pp[i].getChild("DisplayName");
                String propertyDisplayName = null;
                if(de!=null)
                    propertyDisplayName = de.getAttributeValue("default");
                XMLElement te = pp[i].getChild("Type");
                String propertyType = null;
                if(te!=null)
                    propertyType = te.getText();


                Property prop = null;
                // The Type code picks the property factory. Each Property must carry an integer
                // code, because Integer.parseInt throws NumberFormatException on null or
                // non-numeric text.
                if(Integer.parseInt(propertyType) == 14) // boolean
                {
                    // The default is true only when the DefaultValue text is exactly "TRUE" with
                    // its surrounding double quotes; plain TRUE, any other text or no element
                    // gives false.
                    XMLElement dv = pp[i].getChild("DefaultValue");
                    boolean defValue = false;
                    if(dv!=null)
                        defValue = dv.getText().equals("\"TRUE\"");

                    prop = it.newBooleanProperty(propertyName);
                    ((BooleanProperty)prop).setDefaultValue(defValue);

                }
                else if(Integer.parseInt(propertyType) == 17) // content
                {
                    prop = it.newContentProperty(propertyName);
                }
                else if(Integer.parseInt(propertyType) == 7) // date or date-time
                {
                    // IgnoreTime text "1" selects a date-only property; no element, or any other
                    // text, selects a date-time property.
                    boolean isDate = false;
                    XMLElement it2 = pp[i].getChild("IgnoreTime");
                    if(it2!=null)
                        isDate = it2.getText().equals("1");

                    if (isDate)
                    {
                        prop = it.newDateProperty(propertyName);
                    }
                    else
                    {
                        prop = it.newDateTimeProperty(propertyName);
                    }

                }
                else if(Integer.parseInt(propertyType) == 6) // double
                {
                    prop = it.newDoubleProperty(propertyName);
                }
                else if(Integer.parseInt(propertyType) == 2) // enumerated
                {
                    // Multi-select is on only when Flags has multiselect="true"; a missing Flags
                    // element or attribute leaves it off.
                    boolean multibool = false;
                    XMLElement mibo= pp[i].getChild("Flags");
                    if(mibo != null)
                        multibool = "true".equals(mibo.getAttributeValue("multiselect"));

                    String boond = "";

                    //get the default value list
                    Hashtable dfHash = new Hashtable();
                    // Default values are enum codes stored as Integer keys, so each Enum below can
                    // be tested by code; a non-numeric DefaultValue text throws
                    // NumberFormatException.
                    XMLElement[] df = pp[i].getChildren("DefaultValue");
                    if(df != null)
                    {
                        for(int v=0; v<df.length; v++)
                            dfHash.put(Integer.valueOf(df[v].getText()), Boolean.TRUE);
                    }

                    // Each Enum becomes an EnumeratedValue in document order; its code attribute
                    // is required and must parse as an int.
                    XMLElement[] opt = pp[i].getChildren("Enum");
                    Vector optV = new Vector();
                    Vector defaultV = new Vector();
                    for(int j=0; j<opt.length; j++)
                    {
                        String constant = opt[j].getAttributeValue("code");

                        String userName = null;
                        XMLElement un = opt[j].getChild("EnumName");
                        if(un != null)
                            userName = un.getAttributeValue("default");

                        String parentCode = null;
                        XMLElement pc = opt[j].getChild("ParentCode");
                        if(pc != null)
                            parentCode = pc.getText();

                        String order = null;
                        XMLElement or = opt[j].getChild("Order");
                        if(or != null)
                            order = or.getText();

                        // An enum value is selectable only when its Flags element has
                        // selectable="true"; with no Flags element or attribute it is not
                        // selectable.
                        boolean selectable = false;
                        XMLElement fp = opt[j].getChild("Flags");
                        if(fp != null)
                        {
                            String selAttr = fp.getAttributeValue("selectable");
                            if(selAttr != null)
                                selectable = selAttr.equals("true");
                        }

                        // ParentCode and Order are applied only when present, and their text must
                        // parse as an int.
                        EnumeratedValue eval = new EnumeratedValue(Integer.parseInt(constant), userName);
                        if(parentCode != null)
                            eval.setParentCode(Integer.parseInt(parentCode));
                        if(order != null)
                            eval.setSortOrder(Integer.parseInt(order));
                        eval.setSelectable(selectable);

                        // Defaults are matched by code. Example: DefaultValue 3 with Enum codes 1,
                        // 2 and 3 gives a default list holding only value 3, and a default code
                        // with no matching Enum adds nothing.
                        if(dfHash.containsKey(new Integer(constant)))
                            defaultV.add(eval);

                        optV.add(eval);
                    }

                    // All values are passed in document order, then the default subset follows
                    // with the same relative order.
                    prop = it.newEnumeratedProperty(
                            propertyName,
                            (EnumeratedValue[])optV.toArray(new EnumeratedValue[0]),
                            multibool);

                    ((EnumeratedProperty)prop).setDefaultValues(
                            (EnumeratedValue[])defaultV.toArray(new EnumeratedValue[0]));

                }
                else if(Integer.parseInt(propertyType) == 1) // integer
                {
                    prop = it.newIntegerProperty(propertyName);
                }
                else if(Integer.parseInt(propertyType) == 16) // long integer
                {
                    prop = it.newLongIntegerProperty(propertyName);
                }
                else if(Integer.parseInt(propertyType) == 19) // map
                {
                    // Length is optional; when it is absent, -1 is passed to setMaxLength.
                    int length = -1;
                    XMLElement l = pp[i].getChild("Length");
                    if(l != null)
                        length = Integer.parseInt(l.getText());

                    prop = it.newMapProperty(propertyName);
                    ((VectorProperty)prop).setMaxLength(length);
                }
                else if(Integer.parseInt(propertyType) == 13) // object array
                {
                    // The referenced principal type is chosen from ExternClassName, as for
                    // single-object properties below.
                    boolean isUserArr = false;
                    XMLElement ec = pp[i].getChild("ExternClassName");
                    if(ec != null)
                        isUserArr = ec.getText().equals("User"); //not user, must be group
                    // Only the exact text "User" selects USER; a missing element or any other text
                    // selects GROUP.
                    Principal.Type internalType = null;
                    if(isUserArr)
                        internalType = server.getTypes().USER;
                    else
                        internalType = server.getTypes().GROUP;

                    // Length handling is the same as for map properties: absent means -1.
                    int length = -1;
                    XMLElement l = pp[i].getChild("Length");
                    if(l != null)
                        length = Integer.parseInt(l.getText());

                    prop = it.newObjectArrayProperty(propertyName, internalType);
                    ((VectorProperty)prop).setMaxLength(length);
                }
                else if(Integer.parseInt(propertyType) == 4) // object
                {
                    // Same USER or GROUP choice as for object arrays, without a length limit.
                    boolean isUserObj = false;
                    XMLElement ec = pp[i].getChild("ExternClassName");
                    if(ec != null)
                        isUserObj = ec.getText().equals("User"); //not user, must be group
                    Principal.Type internalType = null;
                    if(isUserObj)
                        internalType = server.getTypes().USER;
                    else
                        internalType = server.getTypes().GROUP;

                    prop = it.newObjectProperty(propertyName, internalType);
                }
                else if(Integer.parseInt(propertyType) == 8) // text
                {
                    // Text length follows the same rule: the Length element's integer, or -1 when
                    // absent.
                    int length = -1;
                    XMLElement l = pp[i].getChild("Length");
                    if(l != null)
                        length = Integer.parseInt(l.getText());

                    prop = it.newTextProperty(propertyName);
                    ((VectorProperty)prop).setMaxLength(length);
                }
                else if(Integer.parseInt(propertyType) == 15) // time span
                {
                    prop = it.newTimeSpanProperty(propertyName);
                }
                else
                {
                    // An unrecognised code is reported through Assert.argIsTrue, with the code as
                    // the message text.
                    Assert.argIsTrue(false, Integer.toString(Integer.parseInt(propertyType)));
                }

                // Display name and descriptor flags come from separate elements, so they are
                // applied after the property is built.
                if(propertyDisplayName != null)
                    prop.setDisplayName(propertyDisplayName);

                // A property named both by PrimaryDescriptor and by a Descriptor element gets both
                // calls, primary first.
                if(propertyName.equals(pd))
                    prop.setPrimaryDescriptor();

                if(descriptors.containsKey(propertyName))
                    prop.setDescriptor();

                propList.add(prop);
            }

            // All properties are set at once; an empty Properties element reaches setProperties
            // with an empty collection, which its assertion rejects.
            it.setProperties(propList);

            return it;
        }

        /** @exclude*/
        public void setProperties(com.cylavan.PropertyCollection p)
        {
            // Only a new type (ID -1) accepts a property list, and the list must be non-null and
            // non-empty.
            if(!isNew()) Assert.argIsTrue(false, "!this.isNew()");

            if(p == null || p.size() == 0) Assert.argIsTrue(false, "pp == null || pp.length == 0");

            // The server must pass verifyIsRelease120Server; the properties are then stored as an
            // array on the new data, which toXml and getProperties read.
            getServer().getSupportedFeatures().verifyIsRelease120Server();
            getNewData().m_newProperties = (com.cylavan.Property[])p.toArray(new com.cylavan.Property[0]);
        }


        /**
        @exclude
        */
        public com.cylavan.PropertyCollection getProperties()
        {
            // A new type reads the pending array from its new data and wraps it in a fresh
            // collection on each call; an existing type uses the superclass collection.
            if(isNew())
                return new com.cylavan.PropertyCollection(getNewData().m_newProperties);
            else
                return super.getProperties();
        }

        /**
        Returns the XML component definition of this new type.
        @exclude
        */
        public String toXml()
        {
            // The definition is built by string concatenation from the new data, in the shape
            // fromXml reads: Component name, ClassDisplayName, ComponentType, descriptors, then
            // Properties.
            com.cylavan.Type.MetaData data = getNewData();
            // ComponentType is "1" for a branchable type and "0" otherwise; fromXml turns "1" into
            // Item.Type and any other value into TreeItem.Type.
            String branchable = data.m_branchable ? "1" : "0";
            StringBuffer xml = new StringBuffer();
            xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"  standalone=\"no\"?>");
            xml.append("<ComponentDefinition version=\"1.1\">");
            // The type name and display name pass through XMLUtils.escape before they go into
            // attribute values.
            xml.append("<Component name=\"").append(XMLUtils.escape(data.getName())).append("\">");
            xml.append("<ClassDisplayName default=\"").append(XMLUtils.escape(data.getDisplayName())).append("\"></ClassDisplayName>");
            xml.append("<ComponentType>").append(branchable).append("</ComponentType>");

            Property[] pp = data.m_newProperties;
            for (int i = 0; i < pp.length; i++)
            {
                // m_descriptor works as three states: null means no descriptor, TRUE the primary
                // descriptor, any other value a secondary Descriptor element.
                if (pp[i].m_descriptor != null)
                {
                    if (Boolean.TRUE.equals(pp[i].m_descriptor))
                        xml.append("<PrimaryDescriptor>").append(pp[i].getPropertyData().getInternalName()).append("</PrimaryDescriptor>");
                    else
                        xml.append("<Descriptor>").append(pp[i].getPropertyData().getInternalName()).append("</Descriptor>");
                }
            }

            xml.append("<Properties>");
            // Each property writes its own XML fragment, in the order of the new data's array.
            for (int i = 0; i < pp.length; i++)
                xml.append(pp[i].toXml());
            xml.append("</Properties>");
            xml.append("</Component>");
            xml.append("</ComponentDefinition>");
            return xml.toString();
        }

        /**
        Creates this type on the server if it is new, otherwise saves its modifications.
        @exclude
        */
        public void update()
        {
            // A new type is created on the server from its own XML, and this object takes on the
            // cached object of the type the server returns.
            if (isNew())
            {
                setCachedObject(getServer().createType(toXml(), true).getCachedObject());
            }
            else
            {
                // For an existing type the command gets both the pending new data and the current
                // type data; CmdModifyType.push writes the first against the second.
                getServer().getSupportedFeatures().verifyIsRelease120Server();
                new CmdModifyType(getServer(), getClassID(), getNewData(), getTypeData()).execute();
                // These steps run only after execute returns, so if the command throws, the
                // pending new data is kept. On success it becomes the cached object, is marked
                // clean, and the server's type cache is marked dirty as a whole and for this class
                // ID.
                setCachedObject(m_newData);
                m_newData.setDirty(false);
                m_newData = null;
                getServer().getServerCacheManager().getTypeCache().setCacheDirty(true);
                getServer().getServerCacheManager().getTypeCache().setObjectDirty(getClassID());
            }
        }


        /**
         * Global service command that writes pending type data against the current data; its
         * response carries nothing that pop reads.
         */
        private static final class CmdModifyType extends CmdMacroGlobalServiceCommand
        {
            private com.cylavan.Type.MetaData m_source;
            private com.cylavan.Type.MetaData m_old;

            public CmdModifyType(Server server, int classId, com.cylavan.Type.MetaData source, com.cylavan.Type.MetaData old)
            {
                super(server, classId);
                m_source = source;
                m_old = old;
            }

            /**
             * Retry is allowed for every attempt of this command.
             */
            public boolean isRetrySupported()
            {
                return true;
            }

            public void push(Command command) throws IOException
            {
                m_source.writeGuts(command, m_old);
            }

            public void pop(Command command) throws IOException
            {
                // handles "PROJ_CMD_MODIFY_CLASS_INFO"
            }

            /**
             * Fixed route that identifies this request; a single static instance serves all
             * commands of this class.
             */
            private static final CommandRoute m_route = new CommandRoute(0x01000000, 0x50000, 1166, "PROJ_CMD_MODIFY_CLASS_INFO");
            CommandRoute getCommandRoute()
            {
                return m_route;
            }
       }



        /**
         * Builds an unsaved type from a name; the release check runs after the superclass
         * constructor, so an unsupported server throws once the metadata exists.
         */
        public Type(Server s, String name)
        {
            super(s, new com.cylavan.Type.MetaData(-1, name, name));
            s.getSupportedFeatures().verifyIsRelease120Server();
            //Default to branchable.
            getNewData().m_branchable = true;
            // For a new type setDisplayName skips the equality check and the translation caching,
            // and builds a TranslationCache from the name when none exists.
            setDisplayName(name);
        }

        /** @exclude*/
        protected Type(Server s, com.cylavan.Type.MetaData typeData)
        {
            super(s, typeData);
        }

        /**
        Creates a new Item of this type.<p>

        @param f the folder to contain the new Item
        @return an empty Item instance (having the current type) that was created in the specified folder
        */
        public Item createItem(Folder f)
        {
            return super.createItemEx(f);
        }

        /**
        The items of this type directly in the folder; their list is loaded first if needed.
        */
        Item[] getItems(Folder folder)
        {
            // Gets the folder's item collection for this type name, loads it if needed, and copies
            // its refs into an Item array of the same length that swapInPlace then receives with
            // the folder.
            Item_CacheRefCollection coll = folder.getItemCollection(getName());
            coll.populateItems();
            Object[] refs = coll.getRefs();
            Item[] items = new Item[refs.length];
            System.arraycopy(refs, 0, items, 0, refs.length);
            return swapInPlace(folder, items);
        }

        /**
        Loads the items of this type in the folder and depth levels below it with the named
        properties; only what is not loaded yet is fetched, so no listener is told.
        */
        void populate(Folder folder, String[] propertyNames, int depth)
        {
            // The folder's collections for this type name down to depth come from
            // getItemCollections; the null third argument means no notifier is passed, unlike
            // refresh.
            Item_CacheRefCollection.populate(folder.getItemCollections(getName(), depth), propertyNames, null);
        }

        boolean isRefreshRequired(Folder folder, String[] propertyNames, int depth)
        {
            // Decided by Item_CacheRefCollection over the same folder-and-depth collections that
            // populate and refresh use.
            return Item_CacheRefCollection.isRefreshRequired(folder.getItemCollections(getName(), depth), propertyNames);
        }

        /**
        Refreshes the item lists, and with bRetrieve their named properties; the view's listeners
        for this type hear of the items added, changed or removed.
        */
        void refresh(Folder folder, String[] propertyNames, int depth, boolean bRetrieve)
        {
            // bRetrieve is forwarded as given; the notifier is the view's notifier for this type
            // as getNotifier returns it, which may be null.
            Item_CacheRefCollection.refresh(folder.getItemCollections(getName(), depth), propertyNames, getNotifier(folder.getView()), bRetrieve);
        }

        void discard(Folder folder, int depth)
        {
            // Every collection down to depth is discarded, then clearItemsForType is called on the
            // view with only the type name, no folder.
            Object[] colls = folder.getItemCollections(getName(), depth).toArray();
            for (int i = 0; i < colls.length; i++)
                ((Item_CacheRefCollection)colls[i]).discard();
            folder.getView().clearItemsForType(getName());
        }

        ItemUpdateListener getNotifier(View view)
        {
            // Null when the view has no notifier for this type.
            return view.getItemNotifier(this, false);
        }


        /**
        Returns the {@link Property property} most suitable for "assignment" in this type. An
        assignable property is useful to associate a person to an Item.
        */
        public Property getAssignableProperty()
        {
            // Returns null when the primary descriptor is not a TextProperty; otherwise
            // Responsibility is preferred and CreatedUserID is the fallback, which is null when
            // absent.
            Property prop1 = getPrimaryDescriptor();
            if (!(prop1 instanceof TextProperty))
            {
                return null;
            }
            prop1 = super.getProperties().find("Responsibility");
            if(prop1 != null)
                return prop1;

            return super.getProperties().find("CreatedUserID");
        }

        /**
         * Remembered status property, filled on the first lookup that finds one; it is assigned
         * only in getStatusProperty.
         */
        EnumeratedProperty m_statusProperty = null;

        /**
        Returns the status {@link Property property} for this type.<p>
        */
        public EnumeratedProperty getStatusProperty()
        {
            // Servers without release-twelve features get null without any lookup.
            if (!getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
                    return null;

            // When several properties report isStatusProperty, the last one in collection order is
            // kept, because the loop does not break.
            Property[] pp = (Property[])getProperties().toArray(new Property[0]);
            if(m_statusProperty == null)
                for(int i = 0; i < pp.length; i++)
                    if(pp[i] instanceof EnumeratedProperty && ((EnumeratedProperty)pp[i]).isStatusProperty())
                        m_statusProperty = (EnumeratedProperty)pp[i];
            return m_statusProperty;
        }

        /**
        Returns the priority {@link Property property} for this type.

        @exclude
        */
        public Property getPriorityProperty()
        {
            // Found by the name Priority; null when the type has no such property.
            return super.getProperties().find("Priority");
        }

        /**
        @exclude
        */
        public Property getSubTypeProperty()
        {
            return null;
        }

        /**
        Returns the {@link TextProperty property} that contains this type's description field.
        It's just a convenient way to access the secondary descriptor.<p>
        */
        public TextProperty getDescriptionProperty()
        {
            // Null when the secondary descriptor is absent or is not a TextProperty.
            Property secDesc = getSecondaryDescriptor();
            if(secDesc instanceof TextProperty)
                return (TextProperty)secDesc;

            return null;
        }


        /**
        Returns the {@link TextProperty property} that contains this type's summary field.
        It's just a convenient way to access the primary descriptor. <p>
        */
        public TextProperty getSummaryProperty()
        {
            // The primary descriptor must be a TextProperty or null, since the cast is unchecked;
            // any other property throws ClassCastException here.
            return (TextProperty)getPrimaryDescriptor();
        }

        /**
        @exclude
        */
        public static final class NewRevisionCommentProperty extends TextProperty
        {
            /**
             * Client-side text property with an empty default; its method name is the one
             * Item.invoke maps to getNewRevisionComment, which returns empty text.
             */
            protected NewRevisionCommentProperty(Item.Type type)
            {
                super(type, CLIENTPROP_NEW_REVISION_COMMENT_id,
                      134217728, NAME,
                      NameUtils.getTranslations("GENERIC_NEW_REVISION_COMMENT"),
                      8, -1, new Variant(STR_EMPTY));
                setMethod(CLIENTPROP_NEW_REVISION_COMMENT_method);
            }


            public static final String NAME = "NewRevisionComment";

            private static final String STR_EMPTY = "";
            private static final int CLIENTPROP_NEW_REVISION_COMMENT_id = 3207169;
            private static final String CLIENTPROP_NEW_REVISION_COMMENT_method = "getNewRevisionComment";
        }

        /**
        @exclude
        */
        public static final class ExternalReferenceProperty extends TextProperty
        {
            /**
             * Like the named property classes below, this adds only a NAME constant and hands the
             * metadata to its base property class.
             */
            ExternalReferenceProperty(Item.Type type, Property.MetaData propertyData)
            {
                super(type, propertyData);
            }

            public static final String NAME = "ExternalReference";
        }

        /**
        The notification count property of an item.

        @exclude
        */
        public static final class NotificationCountProperty extends IntegerProperty
        {
            protected NotificationCountProperty(Item.Type t, Property.MetaData propertyData)
            {
                super(t, propertyData);
            }

            public static final String NAME = "NotificationCount";
        }

        /**
        The notification IDs property of an item.

        @exclude
        */
        public static final class NotificationIDsProperty extends ObjectArrayProperty
        {
            protected NotificationIDsProperty(Item.Type t, Property.MetaData propertyData)
            {
                super(t, propertyData);
            }

            public static final String NAME = "NotificationIDs";
        }

        /**
        A property that models the containing {@link Folder folder}.
        */
        public static final class FolderProperty extends TextProperty
        {
            protected FolderProperty(Item.Type t, Property.MetaData propertyData)
            {
                super(t, propertyData);
            }

            public static final String NAME = "Folder";
        }


        /**
        @exclude
        */
        protected com.cylavan.PropertyCollection newPropertyCollection(com.cylavan.Property[] properties)
        {
            // Item types use the collection class below, which appends the merge-related
            // properties to the given ones.
            return new PropertyCollection(this, properties);
        }

        /**
         * Property collection of an item type that also carries five view-compare-merge properties
         * as public fields.
         */
        public static class PropertyCollection extends ViewMember.Type.PropertyCollection
        {
            public final MergeStatusProperty MERGE_STATUS;
            public final DifferenceTypeProperty DIFFERENCE_TYPE;
            public final MergeActionProperty MERGE_ACTION;
            public final DefaultActionProperty DEFAULT_ACTION;
            public final IsActionOverriddenProperty IS_ACTION_OVERRIDDEN;

            /**
             * The collection is writable only while the five merge properties are appended; the
             * finally block makes it read-only again even if a constructor or add throws.
             */
            protected PropertyCollection(Item.Type type, com.cylavan.Property[] pp)
            {
                super(type, pp);
                setReadOnly(false);
                try
                {
                    MERGE_STATUS = new MergeStatusProperty(type);
                    add(MERGE_STATUS, false);
                    DIFFERENCE_TYPE = new DifferenceTypeProperty(type);
                    add(DIFFERENCE_TYPE, false);
                    MERGE_ACTION = new MergeActionProperty(type);
                    add(MERGE_ACTION, false);
                    DEFAULT_ACTION = new DefaultActionProperty(type);
                    add(DEFAULT_ACTION, false);
                    IS_ACTION_OVERRIDDEN = new IsActionOverriddenProperty(type);
                    add(IS_ACTION_OVERRIDDEN, false);
                }
                finally
                {
                    setReadOnly(true);
                }
            }
        }

        /**
        Mark this item as new.
        @exclude
        */
        public boolean isNew()
        {
            // ID -1 marks a type that has not been created on the server.
            return getID() == -1;
        }

        /**
        @exclude
        */
        public boolean isEnabled()
        {
            // Servers without release-twelve features report every type as enabled. Otherwise
            // pending new data wins over the stored type data, so an unsaved setEnabled is visible
            // here.
            if (!getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
                return true;

            ensureProperties();
            if (null != m_newData)
                return m_newData.getEnabled();

            return getTypeData().getEnabled();
        }

        /**
        @exclude
        */
        public void setEnabled(boolean isEnabled)
        {
            getServer().getSupportedFeatures().verifyIsRelease120Server();
            // A call that would not change the effective value returns before touching new data,
            // so the type is not marked dirty.
            if (isEnabled() == isEnabled)
                return;
            getNewData().setEnabled(isEnabled);
            getNewData().setDirty(true);
        }

        /**
        @exclude
        */
        public Map getMetaProperties()
        {
            // Older servers get an empty Hashtable. With pending data its meta-properties are
            // transformed and the result cloned; otherwise the stored type data's meta-properties
            // are transformed and returned.
            if (!getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
            {
                return new Hashtable();
            }
            else
            {
                if (null != m_newData)
                    return (Map)MapProperty.transform(getServer(), m_newData.getMetaProperties()).clone();
                return MapProperty.transform(getServer(), getTypeData().getMetaProperties());
            }
        }

        /**
        @exclude
        */
        public void setMetaProperties(Map metaProperties)
        {
            getServer().getSupportedFeatures().verifyIsRelease120Server();
            // A map equal to the current one changes nothing; otherwise it is stored in its
            // structured-string form and the new data marked dirty. A null map throws
            // NullPointerException at equals.
            if (metaProperties.equals(getMetaProperties()))
                return;
            getNewData().setMetaProperties(MapProperty.toStructuredString(metaProperties));
            getNewData().setDirty(true);
        }

        /**
        @exclude
        */
        public void setDisplayName(String displayName)
        {
            getServer().getSupportedFeatures().verifyIsRelease120Server();
            // An existing type whose name is unchanged returns early; a new type always goes on,
            // which is how the constructor's call builds the first translation cache.
            if (!isNew() && getDisplayName().equals(displayName))
                return;

            // Before the first change to an existing type its translations are cached, so the
            // cache read below holds them.
            if (!isNew() && !hasCachedTranslations())
                cacheTranslations();

            TranslationCache translations = getTypeData().getTranslationCache();
            // A new type may have no translation cache yet; one is then built from the given
            // display name.
            if (isNew() && translations == null)
                translations = new TranslationCache(displayName);
            // copyForModify is called with the JVM's default locale and the new name; its result,
            // after setDisplayName, becomes the new data's translation cache.
            translations = translations.copyForModify(Locale.getDefault(), displayName);
            translations.setDisplayName(displayName);
            getNewData().setTranslationCache(translations);
            getNewData().setDirty(true);
        }

        /**
        @exclude
        */
        public void setDisplayNameTranslations(Translations translations)
        {
            getServer().getSupportedFeatures().verifyIsRelease120Server();
            // Equal translations change nothing; otherwise existing translations are cached first
            // and a TranslationCache built from the argument replaces the new data's cache.
            Translations t = getDisplayNameTranslations();
            if (null != t && t.equals(translations))
                return;
            TranslationCache cache = new TranslationCache(translations);
            if (!hasCachedTranslations())
                cacheTranslations();
            getNewData().setTranslationCache(cache);
        }

    }

    /**
     * A plain copy is copyItem with no flag bits set.
     */
    public ViewMember copy()
    {
        return copyItem(0);
    }

    /**
    @exclude
    */
    public Item copyItem(int flags)
    {
        // Creates a new item of the same type in the same parent folder, then copies state into
        // it; the flag bits go to copyInto unchanged.
        Item item = ((Item.Type)getType()).createItemEx(m_parentFolder);
        copyInto(item, flags);
        return item;
    }

    /**
    @exclude
    */
    void copyInto(ViewMember view, int flags)
    {
        // After the superclass copies shared view-member state, the pending transactional-move
        // folder is copied as a reference to the same Folder.
        super.copyInto(view, flags);
        Item item = (Item)view;
        item.m_folderToMoveTo = m_folderToMoveTo;
    }

    /**
    Compares two Items to see if the represent the exact same properties.<p>

    @param item The Item to compare against.
    @return <code>true</code> if the Items are equal to each other, <code>false</code> otherwise.
    */
    public boolean isEqualTo(Item item)
    {
        // Identity and null are settled first, then cheap field checks, and only then are both
        // items populated for the superclass property comparison.
        if (this == item)
        {
            return true;
        }
        if (item == null)
        {
            return false;
        }

        // Items differ when their view-member IDs, view IDs, new, disembodied or history flags
        // differ, when only one has a parent folder, or when their move folders differ. Example:
        // move folders with IDs 5 and 7 make them unequal, and two items with no move folder pass
        // that check.
        if (item.getVMID() != this.getVMID() ||
            item.m_view.getID() != this.m_view.getID() ||
            item.m_bIsNew != this.m_bIsNew ||
            item.m_disembodied != this.m_disembodied ||
            (item.m_parentFolder == null ? true : false) !=  (this.m_parentFolder == null ? true : false) ||
            (item.m_folderToMoveTo == null && this.m_folderToMoveTo != null)  ||
            (item.m_folderToMoveTo != null && this.m_folderToMoveTo == null) ||
            (null != item.m_folderToMoveTo && null != this.m_folderToMoveTo && item.m_folderToMoveTo.getID() != this.m_folderToMoveTo.getID()) ||
            item.m_bIsFromHistory != this.m_bIsFromHistory)
        {
            return false;
        }

        // The null-ness of both parents already matched above, so when this parent is set the
        // other is too; parents compare by item ID.
        if (this.m_parentFolder != null && item.m_parentFolder.getItemID() != this.m_parentFolder.getItemID())
        {
            return false;
        }

        populate();
        item.populate();

        return super.isEqualTo(item);
    }


    /**
     * Setting a parent also adopts that folder's view when the item has none; an existing view is
     * never replaced, and a null folder just clears the parent.
     */
    void setParentFolder(Folder f)
    {
        m_parentFolder = f;
        if (null == m_view && null != m_parentFolder)
        {
            m_view = m_parentFolder.getView();
        }
    }


    /**
    @exclude
    */
    public Folder getParentFolder()
    {
        return super.getParentFolder();
    }


    /**
    @exclude
    */
    Folder getParentFolderWithoutRetrieval()
    {
        // Returns the stored field without going through the superclass getter.
        return m_parentFolder;
    }

    /**
    Moves this item to the specified folder.<p>

    @param f The destination folder.
    */
    public void moveTo(Folder f)
    {
        // A null folder fails through Assert.nullArgument; the move then runs with bDirty true, so
        // listeners are told.
        if (null == f) Assert.nullArgument("Folder");
        moveImpl(f, true);
    }

    /**
     * Target folder recorded for a transactional move; isEqualTo compares it and copyInto copies
     * it.
     */
    private Folder m_folderToMoveTo;

    /**
    @exclude
    */
    void setFolderForTransactionalMove(Folder f)
    {
        m_folderToMoveTo = f;
    }

    /**
    @exclude
    */
    Folder getFolderForTransactionalMove()
    {
        return m_folderToMoveTo;
    }

    /**
    @exclude
    */
    void moveImpl(Folder f, boolean bDirty)
    {
        if (null == f) Assert.nullArgument("Folder");

        // Items move only within one server; disembodied items are then rejected by
        // verifyNotDisembodied.
        if (!fromSameServer(this, f))
        {
            throw new IllegalArgumentException(Res.getString("MOVE_ITEMS_WITHIN_SAME_SERVER"));
        }

        verifyNotDisembodied();


        Item oldItem = null;
        ItemEventNotifier eventNotifier = null, oldEventNotifier = null;

        // Notifiers are looked up only when bDirty is true, so with bDirty false no move events
        // fire. The first comes from the item's current view, the second from the destination
        // view.
        if (bDirty)
        {
            View destinationView = f.getView();

            eventNotifier = getView().getItemNotifier(getType(), false);
            oldEventNotifier = destinationView.getItemNotifier(getType(), false);
        }

        // A copy of the item before the move is made only when some notifier will receive it,
        // since copying creates a new item.
        if (eventNotifier != null || oldEventNotifier != null)
        {
            oldItem = (Item)copy();
        }

        Vector items = new Vector();
        items.addElement(this);

        Server server = f.getServer();
        View view = f.getView();
        // The old parent is read before the command, because setParentFolder below replaces it.
        Folder oldParentFolder = getParentFolder();

        // The command runs on the destination folder's server connection, session and view
        // session, with this item's type class ID.
        CmdMoveItems cmd = new CmdMoveItems(items, f);
        cmd.execute(server.useConnection(), server.getSession().getID(),
            server.getViewSession(view).getID(), getType().getClassID());

        // Local state changes only after execute returns; if the command throws, the item stays in
        // its old folder locally.
        oldParentFolder.removeItem(this);

        // The ID read back by CmdMoveItems replaces the item's ID; when the server returns none,
        // the ID written by push is kept.
        setVMID(cmd.getItemID(0));
        setParentFolder(f);
        // relocate points the item at the destination server and view before it joins the new
        // folder's list.
        relocate(f.getServer(), f.getView());

        f.addItem(this);

        // Both views' notifiers hear of the move, but one notifier shared by both views is told
        // only once.
        if (eventNotifier != null)
        {
            eventNotifier.onItemMoved(oldItem, this);
        }
        if (oldEventNotifier != null && oldEventNotifier != eventNotifier)
        {
            oldEventNotifier.onItemMoved(oldItem, this);
        }
    }

    /**
     * Moves a list of items to a new parent; all of them are described using the first item's
     * server, view and view configuration.
     */
    private static final class CmdMoveItems extends CommandMacro
    {
        public CmdMoveItems(Vector items, Folder newParent)
        {
            m_newParent = newParent;
            m_items = items;
            // An empty item list is reported as an internal error.
            if (items.size() <= 0)
                Assert.internalError("CmdMoveItems.CmdMoveItems()");
            Server s = newParent.getServer();
            // Whether pop reads new IDs depends on the server revision levels passing the given
            // threshold; the values are passed to SystemRevisionNumbers as they are.
            m_popsIDs = SystemRevisionNumbers.equalOrGreater(s.getRevisionLevel(),
                s.getCommandAPIRevisionLevel(), (short)100, "1.93");
            // One ID slot per item: push fills it with the current IDs and pop overwrites them
            // when the server returns new ones.
            m_ids = new int[m_items.size()];
        }

        /**
         * Meaningful only after push; before that each slot holds 0.
         */
        public int getItemID(int idx)
        {
            return m_ids[idx];
        }

        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }

        public void push(Command command) throws IOException
        {
            // Writes repository ID, view ID, view configuration, destination folder ID, the item
            // count, then one ID per item, in that order, recording each written ID.
            Item first = (Item)m_items.elementAt(0);
            command.writeGUID(first.getServer().getRepositoryID());
            command.writeInt(first.getView().getViewID());
            first.getView().getConfiguration().writeGuts(command);
            command.writeInt(m_newParent.getCommandVMID());
            Item[] items = (Item[])m_items.toArray(new Item[0]);
            command.writeInt(items.length);
            for(int i = 0; i < items.length; i++)
            {
                Item item = items[i];
                command.writeInt(item.getCommandVMID());
                m_ids[i] = item.getCommandVMID();
            }
        }

        public void pop(Command command) throws IOException
        {
            // handles "PROJ_CMD_MOVE_ITEMS"; newer servers return the new item IDs
            if (m_popsIDs)
            {
                // Reads one ID per item in push order; when this branch is skipped m_ids keeps the
                // pushed IDs, so moveImpl leaves the item's ID unchanged.
                for (int i = 0; i < m_ids.length; i++)
                    m_ids[i] = command.readInt();
            }
        }

        private static final CommandRoute m_route = new CommandRoute(0x80000000, 0x80000, 2020, "PROJ_CMD_MOVE_ITEMS");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }

        private Folder m_newParent;
        private Vector m_items;
        private boolean m_popsIDs;
        private int[] m_ids;
    }


    /**
    Determines if reverse sharing this item under a folder is recommended. This will return
    <code>true</code> under the following conditions:
    <ul>
    <li> this item and the {@link Folder folder} come from the same server
    <li> this item's parent folder is not null
    <li> if the parent folder and the {@link Folder folder} share a root object, the parent folder's
    share has the {@link Folder folder} as its parent share; otherwise this item's view relates to the
    {@link Folder folder}'s view as a reverse share
    </ul>

    @param f The destination folder.

    @return <code>true</code> if the share is recommened between the two folders
    */
    public boolean isReverseShareRecommended(Folder f)
    {
        // A null folder fails the argument check and a disembodied item is rejected before any
        // comparison.
        if (null == f) Assert.nullArgument("Folder");
        verifyNotDisembodied();

        if (!fromSameServer(f, this))
        {
            return false; //if items from different servers, it's surely not ok
        }

        // The item's own parent folder is compared with the target; an item without a parent is
        // never recommended for reverse sharing.
        Folder qualifier = getParentFolder();
        if (null == qualifier)
        {
            return false;
        }

        if (qualifier.getRootObjectID() == f.getRootObjectID())
        {
            /* if same root object ID, we must check if this is a share/branch */
            if (!isReverseShare(qualifier, f))
            {
                return false;
            }
        }
        else
        {
            // Folders with different root objects fall back to the view-level reverse-share test
            // in ViewMember.
            if (!ViewMember.isReverseShare(getView(), f.getView()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when f1 is a share whose parent share's view-member ID equals f2's item ID; an
     * IllegalStateException from getParentShare counts as false.
     */
    private static boolean isReverseShare(Folder f1, Folder f2)
    {
        Share share = f1.getShare();
        if (null != share)
        {
            try
            {
                Share parentShare = share.getParentShare();
                if (null != parentShare && parentShare.getVMID() == f2.getItemID())
                {
                    return true;
                }
            }
            catch (IllegalStateException e)
            {
                return false;
            }
        }
        return false;
    }


    /**
    Smartly shares this item. If {@link #isReverseShareRecommended(Folder) a reverse share is recommended},
    this reverse shares the item; otherwise the item is shared into the specified folder.

    @param f The destination folder.
    @return The new Share created (referencing either the folder supplied, or the root folder if this
    resulted in a reverse share) or snapshot.
    */
    public Item smartShareTo(Folder f)
    {
        // A null folder is rejected first; a recommended reverse share is used as is, and
        // otherwise a normal share may have its behaviour pinned below.
        if (null == f) Assert.nullArgument("Folder");
        if (isReverseShareRecommended(f))
        {
            return reverseShareTo(f);
        }
        else
        {
            Item item = shareTo(f);
            // When the destination view branches on share, the new share is pinned to a time: the
            // item's modified time for a history item, the source's pinned time when the source is
            // pinned, or current server time.
            if (f.getView().isBranchOnShare())
            {
                ViewMemberBehavior behavior = item.getBehavior();
                ViewMemberBehavior thisBehavior = this.getBehavior();
                DateTime dt = DateTime.CURRENT_SERVER_TIME;

                if (isFromHistory())
                {
                    dt = getModifiedTime();
                }
                else
                {
                    if (thisBehavior.isPinned())
                    {
                        dt = thisBehavior.getConfiguration().getTime();
                    }
                }
                ViewConfiguration config = ViewConfiguration.createFrom(dt);
                behavior.setConfiguration(config);

                // Branch-on-change is turned on only for branchable items; setBehavior is called
                // after both configuration and flag are set.
                if (item.isBranchable())
                {
                    behavior.setBranchOnChange(true);
                }
                item.setBehavior(behavior, true);
            }
            else if (isFromHistory())
            {
                // Outside branch-on-share views only a history item's share is changed: it is
                // pinned to the item's modified time and branches on change when branchable.
                ViewMemberBehavior behavior = item.getBehavior();
                if (item.isBranchable())
                {
                    behavior.setBranchOnChange(true);
                }
                ViewConfiguration config = ViewConfiguration.createFrom(getModifiedTime());
                behavior.setConfiguration(config);
                item.setBehavior(behavior, true);
            }
            return item;
        }
    }


    /**
    Shares this item in a specified folder.<p>

    @param f The destination folder.

    @return The new Share created (referencing the folder supplied) or snapshot.
    */
    public Item shareTo(Folder f)
    {
        if (null == f) Assert.nullArgument("Folder");
        // Shares with behaviour management and dirty notification on, and shortcut-link
        // preservation, reverse sharing and share-under-share off.
        return (Item)shareImpl(f, true, false, false, false, true);
    }

    /**
    @exclude
    */
    ViewMember shareImpl(Folder f, boolean bManageBehavior, boolean preserveShortcutLink, boolean reverseShare, boolean shareUnderShare, boolean bDirty)
    {
        // After the superclass creates the share, the destination view's listeners for the item's
        // type hear of the addition.
        Item item = (Item)super.shareImpl(f, bManageBehavior, preserveShortcutLink, reverseShare, shareUnderShare, bDirty);
        ItemEventNotifier itemUpdateNotifier = f.getView().getItemNotifier(item.getType(), false);
        if (itemUpdateNotifier != null)
        {
            // the listeners receive the new item with its data retrieved
            item.retrieveReplicatedData();
            itemUpdateNotifier.onItemAdded(item);
        }
        return item;
    }

    /**
    @exclude
    */
    public Item reverseShareTo(Folder f)
    {
        return reverseShareTo(f, null);
    }

    /**
     * The current behaviour and share are passed along with the shortcut and share-under-share
     * flags off, and only the first key enumerated from the result is returned.
     */
    public Item reverseShareTo(Folder f, View destinationView)
    {
        Item oldItem = (Item)reverseShareToImpl(f, destinationView, false, null,
                                       false, false, getBehavior(), getShare()).keys().nextElement();
        return oldItem;
    }

    /**
    @exclude
    */
    ViewMember reverseShareImpl(Folder f, boolean bManageBehavior, boolean bDirty)
    {
        // Reverse shares go through shareImpl with shortcut-link preservation, reverse sharing and
        // share-under-share all on.
        return (Item)shareImpl(f, bManageBehavior, true, true, true, bDirty);
    }

    /**
    @exclude
    */
    Folder getParentImpl()
    {
        return getParentFolder();
    }

    /**
    @exclude
    */
    void attach(ViewMember item, Folder folder)
    {
        ((Item)item).setParentFolder(folder);
        // The parent is set first, which also fills a missing view, and only then is the item
        // added to the folder's list.
        folder.addItem((Item)item);
    }

    /**
    @exclude
    */
    void detach(ViewMember item, Folder folder)
    {
        // Only the folder's list changes; the item's parent field is left as it is.
        folder.removeItem((Item)item);
    }

    /**
    Determines whether the item is a root share.

    @return true if the item is a root share, false otherwise
    */
    public boolean isRootShare()
    {
        return isRootShareImpl();
    }

    /**
    Removes this item.
    */
    public void remove()
    {
        // Removal through the public method always notifies listeners (bDirty true).
        removeImpl(true);
    }

    /**
    @exclude
    */
    void removeImpl(boolean bDirty)
    {
        // An item already deleted is ignored, so a second remove does nothing.
        if (!isDeleted())
        {
            removeMyself();
            // A disembodied item is in no folder list, so only embodied items leave their parent's
            // list.
            if (!isDisembodied())
            {
                getParentFolder().removeItem(this);
            }

            markDeleted(true, true);
            // Listeners hear of the removal only with bDirty, after the item is marked deleted.
            if (bDirty)
            {
                ItemEventNotifier eventNotifier = getView().getItemNotifier(getType(), false);
                if (eventNotifier != null)
                {
                    eventNotifier.onItemRemoved(this);
                }
            }
        }
    }


    /**
    @exclude
    */
    boolean hasEmptyCacheFor(Property[] pp)
    {
        // A null array means every property of the type is checked.
        if (null == pp)
        {
            pp = (Property[])getType().getProperties().toArray(new Property[0]);
        }

        // Missing or empty cached data counts as empty and full data as not empty; only partly
        // loaded data needs the per-property check.
        ViewMember_Data data = (ViewMember_Data)super.getCachedObject();
        if (null == data || data.isEmpty())
        {
            return true;
        }
        if (data.isFull())
        {
            return false;
        }

        for (int i = 0; i < pp.length; i++)
        {
            Property property = pp[i];
            // A stored property needs both an index and a value. Example: a property with an index
            // but no value makes the result true.
            if (!property.isClientCalculated())
            {
                if (!data.hasIndexForPid(property.getID()))
                    return true;
                if (!data.hasValueForPid(property.getID()))
                    return true;

            }
            else
            {
                // A client-calculated property has no stored value of its own, so the properties
                // it depends on are checked instead.
                Property[] myDependents = property.getMyDependents();
                for (int j = 0 ; j < myDependents.length; j++)
                {
                    Property dp = myDependents[j];
                    if (!data.hasIndexForPid(dp.getID()))
                        return true;
                    if (!data.hasValueForPid(dp.getID()))
                        return true;
                }
            }
        }
        return false;
    }

    /**
    @exclude
    */
    Item(String commandIn, Server s, View view)
    {
        // The type is found by name twice, once for the superclass and once for initialize, and a
        // fresh ID comes from getNextID.
        super(s.getTypes().find(commandIn));
        initialize(s.getTypes().find(commandIn), view, s, getNextID());
    }

    /**
    @exclude
    */
    Item(String commandIn, Server s, View view, int nOA)
    {
        // Same as above but with the given ID, and the item is marked not new.
        super(s.getTypes().find(commandIn));
        initialize(s.getTypes().find(commandIn), view, s, nOA);
        setNew(false);
    }

    /**
    @exclude
    */
    protected Item(String simpleNameIn, Folder parent)
    {
        // Builds through the name-based constructor with the folder's server and view, then
        // records the folder as parent.
        super(simpleNameIn, parent.getServer(), parent.getView());
        setParentFolder(parent);
    }

    /**
    @exclude
    */
    protected Object invoke(String method) throws IOException
    {
        // Maps three method names to getters of this class; any other name goes to the superclass.
        if ("getParentFolderQualifiedName".equals(method))
        {
            return getParentFolderQualifiedName();
        }
        if ("getNewRevisionComment".equals(method))
        {
            return getNewRevisionComment();
        }
        if ("getParentFolderName".equals(method))
        {
            return getParentFolderName();
        }
        return super.invoke(method);
    }

    /**
    @exclude
    */
    public int getItemID()
    {
        return getVMID();
    }

    /**
    @return The item ID of this item as text.
    */
    public String toString()
    {
        return String.valueOf(getItemID());
    }

    /**
    @exclude
    */
    public com.cylavan.PropertyCollection getDisplayableProperties()
    {
        // Runs the layout loading only while the type has no displayable properties; every path
        // sets them on the type, so later calls go straight to the view.
        if (getType().getDisplayableProperties() == null)
        {
            Server server = getServer();
            com.cylavan.PropertyCollection defaultDp = getType().getDefaultDisplayableProperties();

            // Without the extensions project, or without its Projects folder, the type's defaults
            // are stored and returned directly instead of the view's result.
            Project extensionsProject = server.findProject("StarFlow Extensions");
            if (extensionsProject == null)
            {
                getType().setDisplayableProperties(defaultDp);
                return defaultDp;
            }
            Folder extensionsRootFolder = extensionsProject.getDefaultView().getRootFolder();

            // Folder and file lists of the extensions root are refreshed before the searches below
            // read them.
            extensionsRootFolder.refreshItems(server.getTypes().FOLDER, null, -1);
            Folder layoutFolder = findFolder(extensionsProject.getDefaultView().getRootFolder(), "Projects");

            if (layoutFolder == null)
            {
                getType().setDisplayableProperties(defaultDp);
                return defaultDp;
            }

            extensionsRootFolder.refreshItems(server.getTypes().FILE, null, -1);
            // The Projects folder may hold the type's default layout, each subfolder named after a
            // project a project layout, and each of its subfolders named after a view a view
            // layout.
            java.io.File defaultLayoutFile = checkout(layoutFolder, getType());
            Folder[] projectFolders = layoutFolder.getSubFolders();
            for (int i=0; i<projectFolders.length; i++)
            {
                Project project = server.findProject(projectFolders[i].getName());
                if (project != null)
                {
                    java.io.File projectLayoutFile = checkout(projectFolders[i], getType());
                    if (projectLayoutFile != null)
                    {
                        project.setDisplayableProperties(getType(), fromLayoutXml(getType(), projectLayoutFile));
                        // Each temporary layout file is deleted once it has been parsed.
                        projectLayoutFile.delete();
                    }

                    //check views
                    Folder[] viewFolders = projectFolders[i].getSubFolders();
                    for (int j=0; j<viewFolders.length; j++)
                    {
                        View view = project.findView(viewFolders[j].getName());
                        if (view != null)
                        {
                            java.io.File viewLayoutFile = checkout(viewFolders[j], getType());
                            if (viewLayoutFile != null)
                            {
                                view.setDisplayableProperties(getType(), fromLayoutXml(getType(), viewLayoutFile));
                                viewLayoutFile.delete();
                            }
                        }

                    }
                }
            }

            // The default layout, if any, is applied to the type last; without it the type keeps
            // its built-in defaults.
            if (defaultLayoutFile != null)
            {
                getType().setDisplayableProperties(fromLayoutXml(getType(), defaultLayoutFile));
                defaultLayoutFile.delete();
            }
            else
                getType().setDisplayableProperties(defaultDp);
        }
        // The result comes from the view, which may differ from the type-level collection stored
        // above.
        return getView().getDisplayableProperties(getType());
    }

    /**
     * Copies the file named after the type, for example Defect.Layout.xml for a type named Defect,
     * into a new temp file by forced checkout; returns null when the file is absent or the
     * checkout fails, deleting a partial temp file.
     */
    private static java.io.File checkout(Folder parent, com.cylavan.Type type)
    {
        ViewMemberCollection items = parent.getItems(parent.getServer().getTypes().FILE);
        java.io.File local = null;
        File layoutFile = (File)items.find(type.getName() + ".Layout.xml", true);
        if (layoutFile != null)
        {
            try
            {
                local = java.io.File.createTempFile(type.getName(), ".Layout.xml");
                CheckoutManager cm = parent.getView().createCheckoutManager();
                cm.getOptions().setForceCheckout(true);
                cm.checkoutTo(layoutFile, local);
                cm.commit();
            }
            catch (IOException ioE)
            {
                // the incomplete temp file is discarded
                if (local != null)
                    local.delete();
                local = null;
            }
        }
        return local;
    }

    /**
     * Only direct subfolders are searched, names compared case-insensitively, and the first match
     * wins.
     */
    private static Folder findFolder(Folder parent, String path)
    {
        Folder[] subfolder = parent.getSubFolders();
        for (int i=0; i<subfolder.length; i++)
        {
            if (subfolder[i].getName().equalsIgnoreCase(path))
            {
                return subfolder[i];
            }
        }
        return null;
    }

    /**
     * Any parse failure is rethrown as a command exception; the resulting collection is read-only.
     */
    private static com.cylavan.PropertyCollection fromLayoutXml(com.cylavan.Type type, java.io.File layoutXml)
    {
        XMLDocument doc = null;
        try
        {
            doc = XMLDocument.build(layoutXml, false);
        }
        catch (Exception e)
        {
            ProtocolException.CommandExceptionEx cee = new ProtocolException.CommandExceptionEx();
            throw cee.nwSDKRE(null, e.getMessage(), e);
        }
        Hashtable walkList = new Hashtable();
        walkList = walkDOM(doc.getRootElement(), type, walkList);
        // Property order follows the Hashtable's key order, not the document order, and each
        // property appears once however often it is named.
        Property[] propertySelection = (Property[])walkList.keySet().toArray(new Property[0]);
        com.cylavan.PropertyCollection pc = new com.cylavan.PropertyCollection(propertySelection);
        pc.setReadOnly(true);
        return pc;
    }

    /**
     * Depth-first walk that adds the type's property for each attribute named property, skipping
     * unknown names; it fills and returns the same table, so recursive return values can be
     * ignored.
     */
    private static Hashtable walkDOM(XMLElement doc, com.cylavan.Type type, Hashtable properties)
    {
        XMLAttribute[] attributes = doc.getAttributes();
        for (int i=0; i < attributes.length; i++)
        {
            if (attributes[i].getName().equals("property"))
            {
                Property property = type.getProperties().find(attributes[i].getValue());
                if (property != null)
                {
                    properties.put(property, property);
                }
            }

        }
        XMLElement[] elementList = doc.getChildren();
        for (int i = 0; i<elementList.length; i++)
        {
            walkDOM(elementList[i], type, properties);
        }
        return properties;
    }

    /**
    Flush this object to the server.
    */
    void updateMyself(boolean validateProperties, boolean bFireDirty)
    {
        // A new, embodied item whose parent folder is also new is rejected with
        // CANNOT_CREATE_ITEM_IN_NEW_FOLDER.
        if (!isDisembodied() &&
            isNew() && getParentFolder().isNew())
        {
            ProtocolException.CommandExceptionEx cee = new ProtocolException.CommandExceptionEx();
            throw cee.nwSDKRE("CANNOT_CREATE_ITEM_IN_NEW_FOLDER", Res.getString("CANNOT_CREATE_ITEM_IN_NEW_FOLDER"));
        }

        // Read before the put, whose response gives a new item its server ID.
        boolean bIsCreation = isNew();
        if (bIsCreation)
        {
            verifyNotDisembodied();

            Folder parentFolder = getParentFolder();
            if (!parentFolder.isDisembodied())
            {
                // load the parent folder's items of this type
                parentFolder.getItems((com.cylavan.Item.Type)getType());
            }
        }

        // A clean item sends nothing and drops any pending data.
        if (!isDirty())
        {
            m_newData = null;
            return;
        }

        // A disembodied item from history cannot be updated.
        if (isDisembodied() && isFromHistory())
        {
            throw new IllegalStateException();
        }
        // The old data is marked dirty and kept, while a copy becomes the cached object for the
        // put to fill; the kept data later serves as the old item's data for onItemChanged.
        ViewMember_Data oldData = (ViewMember_Data)getCachedObject();
        oldData.setDirty(true);
        setCachedObject((ViewMember_Data)oldData.copy());

        // Dirty properties and the pending comment are collected, and unsetDirtyComment takes the
        // comment; the put runs at once because execute is true.
        Property[] pp = getDirtyProperties();
        String ch = unsetDirtyComment();
        SharedData pp2 = new SharedData(pp, ch, null, false);
        putObject(pp2, true);

        if (bIsCreation && !getParentFolder().isDisembodied())
        {
            // add the newly created item to its parent folder
            getParentFolder().addItem(this);
        }
        // The item is marked clean only after the put and the folder update succeed.
        markClean();

        // With bFireDirty, listeners get onItemAdded for a creation, or onItemChanged with a copy
        // holding the data from before the update.
        if (bFireDirty)
        {
            ItemEventNotifier eventNotifier = getView().getItemNotifier(getType(), false);
            if (eventNotifier != null)
            {
                if (bIsCreation)
                {
                    eventNotifier.onItemAdded(this);
                }
                else
                {
                    // copyItem(1) makes the old-item copy, whose cached object is then replaced by
                    // the data saved before the put.
                    Item oldItem = copyItem(1);
                    oldItem.setCachedObject(oldData);
                    eventNotifier.onItemChanged(oldItem, this);
                }
            }
        }
    }

    /**
     * Collects Content values from dirty content properties and from dirty map values across all
     * items not marked for delete, then saves them in one Content.save call on the server of the
     * last item that added one.
     */
    static void saveContent(ViewMemberCollection set)
    {
        Vector contentPropertyList = null;
        Server server = null;
        for (int i = 0; i < set.size(); i++)
        {
            if (set.getAt(i) instanceof Item && !set.getAt(i).isMarkedForDelete())
            {
                Property[] pp = set.getAt(i).getDirtyProperties();
                for (int j = 0; j < pp.length; j++)
                {
                    if (pp[j] instanceof ContentProperty)
                    {
                        Content c = (Content)((Item)set.getAt(i)).getDefaultValue(pp[j]);
                        if (null != c)
                        {
                            if (null == contentPropertyList)
                                contentPropertyList = new Vector();
                            contentPropertyList.add(c);
                            // server is overwritten by each contributing item, so the last one's
                            // server is used for the save.
                            server = set.getAt(i).getServer();
                        }
                    }
                    else if (pp[j] instanceof MapProperty)
                    {
                        Map map = (Map)((Item)set.getAt(i)).getDefaultValue(pp[j]);
                        Object[] objs = map.values().toArray();
                        for (int k = 0; k < objs.length; k++)
                        {
                            if (objs[k] instanceof Content)
                            {
                                if (null == contentPropertyList)
                                    contentPropertyList = new Vector();
                                contentPropertyList.add(objs[k]);
                                server = set.getAt(i).getServer();
                            }
                        }
                    }
                }
            }
        }
        if (null != contentPropertyList && null != server)
        {
            Content.save(server, contentPropertyList.toArray());
        }
    }

    /**
     * Same collection as the static version for one item; nothing is saved for null or empty input
     * or when no Content is found.
     */
    void saveContent(Property[] dirtyProperties)
    {
        if (null == dirtyProperties || dirtyProperties.length == 0)
        {
            return;
        }
        Server destination = getServer();
        Vector contentPropertyList = null;
        for (int i = 0; i < dirtyProperties.length; i++)
        {
            if (dirtyProperties[i] instanceof ContentProperty)
            {
                Content c = (Content)getDefaultValue(dirtyProperties[i]);
                if (null != c)
                {
                    if (null == contentPropertyList)
                        contentPropertyList = new Vector();
                    contentPropertyList.add(c);
                }
            }
            else if (dirtyProperties[i] instanceof MapProperty)
            {
                Map map = (Map)getDefaultValue(dirtyProperties[i]);
                Object[] objs = map.values().toArray();
                for (int j = 0; j < objs.length; j++)
                {
                    if (objs[j] instanceof Content)
                    {
                        if (null == contentPropertyList)
                            contentPropertyList = new Vector();
                        contentPropertyList.add(objs[j]);
                    }
                }
            }
        }

        if (null != contentPropertyList)
        {
            Content.save(destination, contentPropertyList.toArray());
        }
    }


    /**
    @exclude
    */
    CommandMacro putObject(SharedData pp2, boolean execute)
    {
        // The put is built when the item is new or has dirty properties; content is saved first in
        // either case, even when execute is false.
        Property[] dirtyProperties = pp2.objectProperties;
        String comment = pp2.comment;

        if (isNew() || dirtyProperties.length > 0)
        {
            saveContent(dirtyProperties);
            Server dst = getServer();

            CmdPutItemData cmd = new CmdPutItemData(this, dirtyProperties, comment, new TypedResource_Marshaler(), false);
            // With execute false the unexecuted command is returned for the caller to run; every
            // other path returns null.
            if (!execute) return cmd;
            cmd.execute(dst.useConnection(), dst.getSession().getID(), dst.getViewSession(getView()).getID(), getType().getClassID());
         }
        return null;
    }

    /**
     * Sends an item's dirty properties and reads back its ID, time and data.
     */
    private static final class CmdPutItemData extends CommandMacro
    {
        public CmdPutItemData(Item item, Property[] propertiesToPut,
                              String comment,
                              TypedResource_Marshaler marshaler,
                              boolean force)
        {
            m_item = item;
            // The parent is kept only for embodied items; push writes -1 in its place for
            // disembodied ones.
            if (!m_item.isDisembodied())
                m_parent = item.getParentFolder();
            m_unsavedProperties = propertiesToPut;
            m_reason = comment;
            m_marshaler = marshaler;
            m_force = force;
            // The type's full property collection is kept for reading the response in pop.
            m_properties = m_item.getType().getProperties();
        }

        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }

        public void push(Command command) throws IOException
        {
            // Writes force flag, item ID, parent ID or -1, marshalled dirty properties, comment,
            // snapshot time in OA form, then a fixed trailing int, in that order.
            command.writeInt(m_force ? 1 : 0);
            command.writeInt(m_item.getCommandVMID());
            if (m_item.isDisembodied())
            {
                command.writeInt(-1);
            }
            else
            {
                command.writeInt(m_parent.getCommandVMID());
            }
            m_marshaler.writeItemProperties(m_item, m_unsavedProperties, command);
            command.writeString(m_reason);
            command.writeTime(m_item.getSnapshotTime().toOATime());
            command.writeInt(1);
        }

        public void pop(Command command) throws IOException
        {
            // handles PROJ_CMD_UPDATE_ITEM

            m_newVMID = command.readInt();
            // Only a new item takes the returned ID; an existing item keeps its own.
            if (m_item.isNew())
            {
                m_item.setVMID(m_newVMID);
            }
            double lastAccessed = command.readTime();

            // The response data is read into the item, then its snapshot time is set and its
            // deleted flag cleared.
            m_marshaler.readItem(m_item, command, m_properties);
            m_item.setSnapshotTime(new DateTime(lastAccessed));
            m_item.markDeleted(false, false); //clear the deleted flag.


        }

        private Item m_item;
        private Folder m_parent;
        private Property[] m_unsavedProperties;
        private int m_newVMID;
        private String m_reason;
        private TypedResource_Marshaler m_marshaler;
        private boolean m_force;
        private com.cylavan.PropertyCollection m_properties;

        private static final CommandRoute m_route = new CommandRoute(0x80000000, 0x00080000, 2004, "PROJ_CMD_UPDATE_ITEM");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }


    /**
    @exclude
    */
    public String getDebugString()
    {
        return getView().getDebugString(this);
    }


    /**
    Asks the server to resolve the merge point between the specified item (the source)
    and this item (the target).

    @param sink the source item of the merge
    @return the merge point returned by the server
    */
    public MergePoint resolveMergePoint(Item sink)
    {
        // Both items must share repository ID and type name. sink is sent as the source revision
        // and this item as the target, each as object ID and revision number.
        verifySameTypeAndServer(sink);
        MergePoint.Revision source = new MergePoint.Revision(sink.getObjectID(), sink.getRevisionNumber());
        MergePoint.Revision target = new MergePoint.Revision(getObjectID(), getRevisionNumber());

        CmdMergeResolve cmd = new CmdMergeResolve(getType().getClassID(), source, target);
        try
        {
            cmd.execute(getServer().useConnection(), getServer().getSession().getID(), 0, 65535);
            return cmd.getMergePoint();
        }
        catch(ServerException e)
        {
            throw e;
        }

    }

    /**
    @exclude
    */
    public MergePoint resolveMergePointEx(Item sink)
    {
        // Items with different root objects are rejected before any server call.
        if(sink.getRootObjectID() != getRootObjectID())
        {
            ProtocolException.CommandExceptionEx cee = new ProtocolException.CommandExceptionEx();
            throw cee.nwSDKRE("CANNOT_RESOLVE_MERGE_POINT_BETWEEN_UNRELATED_ITEMS", Res.getString("CANNOT_RESOLVE_MERGE_POINT_BETWEEN_UNRELATED_ITEMS"));
        }

        MergePoint explicitMergePoint = null;
        // The first recorded change whose source and target items both exist gives an explicit
        // merge point; changes missing either item are skipped.
        ChangeCollection c = Change.find(this, sink);
        if (c != null && c.size() > 0)
        {
            for (int i = 0; i < c.size(); i++)
            {
                Change change = (Change)c.get(i);
                Item target = change.getTargetItem();
                if (target == null)
                {
                    continue;
                }
                Item source = change.getSourceItem();
                if (source == null)
                {
                    continue;
                }
                MergePoint.Revision sourceRev = new MergePoint.Revision(source.getObjectID(), source.getRevisionNumber());
                MergePoint.Revision sinkRev = new MergePoint.Revision(target.getObjectID(), target.getRevisionNumber());
                explicitMergePoint = new MergePoint(sourceRev, sinkRev);
                break;
            }
        }

        // The server-resolved point is fetched even when an explicit one was found, so the two can
        // be compared.
        MergePoint simpleMergePoint = resolveMergePoint(sink);
        // With only one point it is used, and with none the result is null. Example: explicit
        // source (object 10, revision 5) against server source (10, 3) gives the explicit point;
        // (12, 1) against (10, 3) also gives explicit since 12 is greater; (10, 2) against (10, 3)
        // gives the server point.
        if(explicitMergePoint == null && simpleMergePoint == null)
            return null;
        else if(explicitMergePoint == null || simpleMergePoint == null)
            return (explicitMergePoint == null ? simpleMergePoint : explicitMergePoint);

        //if the sources are the same object, use the "explicit" merge point when its revision is newer
        if(explicitMergePoint.getSource().getObjectID() == simpleMergePoint.getSource().getObjectID() &&
           explicitMergePoint.getSource().getRevisionNumber() > simpleMergePoint.getSource().getRevisionNumber())
            return explicitMergePoint;
        //if the source objects differ, prefer the "explicit" merge point when its source object ID is greater
        if(explicitMergePoint.getSource().getObjectID() > simpleMergePoint.getSource().getObjectID())
            return explicitMergePoint;
        //otherwise use the merge point resolved by the server
        return simpleMergePoint;
    }

    /**
     * Sends the class ID and both revisions; pop reads a source and target pair with the reader
     * CmdMergeHistory defines.
     */
    private static final class CmdMergeResolve extends CommandMacro
    {
        private MergePoint.Revision m_source;
        private MergePoint.Revision m_target;
        private int m_classID;
        private MergePoint m_result;

        public CmdMergeResolve(int classID, MergePoint.Revision source, MergePoint.Revision target)
        {
            m_classID = classID;
            m_source = source;
            m_target = target;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        /**
         * Null until pop has run.
         */
        public MergePoint getMergePoint() { return m_result; }

        public void push(Command command) throws IOException
        {
            command.writeInt(m_classID);
            m_source.writeGuts(command);
            m_target.writeGuts(command);
        }

        public void pop(Command command) throws IOException
        {
            // handles "SRVC_CMD_MERGE_RESOLVE"

            MergePoint.Revision source = CmdMergeHistory.readRevision(command);
            MergePoint.Revision target = CmdMergeHistory.readRevision(command);
            m_result = new MergePoint(source, target);
        }

        private static final CommandRoute m_route = new CommandRoute(0x01000000, 0x000C0000, 1, "SRVC_CMD_MERGE_RESOLVE");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }

    }

    /**
    Records a merge point between the specified item (the source) and this item (the target).
    Both items must be of the same type, come from the same server, be on different branches
    and share the same root object.

    @param targetItem the item recorded as the source of the merge point
    @return the recorded merge point
    */
    public MergePoint recordMergePoint(Item targetItem)
    {
        // After the same-server and same-type check, the same object ID is rejected as one branch,
        // then different root objects as unrelated.
        verifySameTypeAndServer(targetItem);
        if (getObjectID() == targetItem.getObjectID())
        {
            throw new IllegalArgumentException(Res.getString("CANNOT_RECORD_MERGE_POINT_ON_SAME_BRANCH"));
        }
        else if (getRootObjectID() != targetItem.getRootObjectID())
        {
            throw new IllegalArgumentException(Res.getString("CANNOT_RECORD_MERGE_POINT_BETWEEN_UNRELATED_ITEMS"));
        }
        // targetItem becomes the source of the recorded point and this item the target.
        MergePoint mergePoint = new MergePoint(new MergePoint.Revision(targetItem.getObjectID(), targetItem.getRevisionNumber()), new MergePoint.Revision(getObjectID(), getRevisionNumber()));
        CmdMergeRecord cmd = new CmdMergeRecord(getType().getClassID(), mergePoint);
        try
        {
            cmd.execute(getServer().useConnection(), getServer().getSession().getID(), 0, 65535);
            // The locally built point is returned; pop reads nothing from the response.
            return mergePoint;
        }
        catch(ServerException e)
        {
            throw e;
        }
    }

    private static final class CmdMergeRecord extends CommandMacro
    {
        private int m_classID;
        private MergePoint m_point;

        public CmdMergeRecord(int classID, MergePoint point)
        {
            m_classID = classID;
            m_point = point;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public void push(Command command) throws IOException
        {
            command.writeInt(m_classID);
            m_point.getSource().writeGuts(command);
            m_point.getTarget().writeGuts(command);
        }

        public void pop(Command command) throws IOException
        {
            // handles "SRVC_CMD_MERGE_RECORD"
        }

        private static final CommandRoute m_route = new CommandRoute(0x01000000, 0x000C0000, 2, "SRVC_CMD_MERGE_RECORD");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }

    }

    /**
    Removes an existing merge point.
    @param point The merge point that should be removed.
    */
    public void deleteMergePoint(MergePoint point)
    {
        // No checks are made on the point; only the class ID of this item's type is added to the
        // request.
        CmdMergeDelete cmd = new CmdMergeDelete(getType().getClassID(), point);
        try
        {
            cmd.execute(getServer().useConnection(), getServer().getSession().getID(), 0, 65535);
        }
        catch(ServerException e)
        {
            throw e;
        }
    }

    /**
     * Asks the server for the merge points recorded for one revision; its readRevision is shared
     * with CmdMergeResolve.
     */
    private static final class CmdMergeHistory extends CmdMacroGlobalServiceCommand
    {
        private MergePoint.Revision m_revisionID;
        private int m_classID;
        private MergePoint[] m_mergePoints;

        /**
         * The revision is this item's object ID and current revision number; the branch and class
         * values are passed to the command as they are.
         */
        public static MergePoint[] getMergeHistory(Item item)
        {
            MergePoint.Revision id = new MergePoint.Revision(item.getObjectID(), item.getRevisionNumber());
            CmdMergeHistory cmd = new CmdMergeHistory(item.getServer(), 65535, item.getType().getClassID(), id);
            cmd.execute();
            return cmd.getMergePoints();
        }

        public CmdMergeHistory(Server server, int branchID, int classID, MergePoint.Revision revisionID)
        {
            super(server, branchID);
            m_classID = classID;
            m_revisionID = revisionID;
        }

        public boolean isRetrySupported()
        {
            return true;
        }

        public MergePoint[] getMergePoints() { return m_mergePoints; }

        public void push(Command command) throws IOException
        {
            command.writeInt(m_classID);
            m_revisionID.writeGuts(command);
        }

        public void pop(Command command) throws IOException
        {
            // handles "SRVC_CMD_MERGE_HISTORY"

            Vector points = new Vector();
            // Reads a count, then that many source and target revision pairs; a count of 0 gives
            // an empty array.
            int size = command.readInt();
            for(int i = 0; i < size; i++)
            {
                MergePoint.Revision source = readRevision(command);
                MergePoint.Revision target = readRevision(command);
                points.addElement(new MergePoint(source, target));
            }
            m_mergePoints = (MergePoint[])points.toArray(new MergePoint[points.size()]);
        }

        private static final CommandRoute m_route = new CommandRoute(0x01000000, 0x000C0000, 4, "SRVC_CMD_MERGE_HISTORY");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }

        /**
         * Reads two ints, object ID then version number.
         */
        static MergePoint.Revision readRevision(Command command) throws IOException
        {
            int objectID = command.readInt();
            int versionNumber = command.readInt();
            return new MergePoint.Revision(objectID, versionNumber);
        }
    }

    private static final class CmdMergeDelete extends CommandMacro
    {
        private int m_classID;
        private MergePoint m_point;

        public CmdMergeDelete(int classID, MergePoint point)
        {
            m_classID = classID;
            m_point = point;
        }

        public boolean isRetrySupported()
        {
            return isRetrySupportedForEditCommand();
        }

        public void push(Command command) throws IOException
        {
            command.writeInt(m_classID);
            m_point.getSource().writeGuts(command);
            m_point.getTarget().writeGuts(command);
        }

        public void pop(Command command) throws IOException
        {
            // handles "SRVC_CMD_MERGE_DELETE"
        }

        private static final CommandRoute m_route = new CommandRoute(0x01000000, 0x000C0000, 3, "SRVC_CMD_MERGE_DELETE");
        CommandRoute getCommandRoute()
        {
            return m_route;
        }
    }

    /**
    Asks the server for the merge history of this item's current revision.
    */
    public MergePoint[] getMergeHistory()
    {
        return CmdMergeHistory.getMergeHistory(this);
    }

    /**
     * Servers compare by repository ID and types by name, not by class ID; getCommonAncestor
     * compares class IDs instead.
     */
    private void verifySameTypeAndServer(Item sink)
    {
        if (null == sink) Assert.nullArgument("Item");
        if(!getServer().getRepositoryID().equals(sink.getServer().getRepositoryID()))
        {
            throw new IllegalArgumentException(Res.getString("ITEMS_FROM_DIFFERENT_SERVERS"));
        }

        if(!getType().getName().equals(sink.getType().getName()))
        {
            throw new IllegalArgumentException(Res.getString("ITEMS_DIFFERENT_TYPES"));
        }
    }

    public String getParentFolderName()
    {
        // Disembodied items and items without a parent give empty text; the path, hierarchy and
        // qualified-name getters below follow the same rule.
        return (isDisembodied() || getParentFolder() == null ? "" : getParentFolder().getName());
    }

    public String getParentFolderPath()
    {
        return (isDisembodied() || getParentFolder() == null ? "" : getParentFolder().getPath());
    }

    public String getParentFolderHierarchy()
    {
        return (isDisembodied() || getParentFolder() == null ? "" : getParentFolder().getFolderHierarchy());
    }


    public String getParentFolderQualifiedName()
    {
        return (isDisembodied() || getParentFolder() == null ? "" : getParentFolder().getQualifiedName());
    }

    /**
     * @exclude
     */
    public String getNewRevisionComment()
    {
        // Always empty here; this is the value invoke returns for the NewRevisionComment method
        // name.
        return "";
    }

    /**
     * @exclude
     */
    void makeEmbodied(Folder folder)
    {
        // The parent is set even when null, but only a non-null folder clears the disembodied
        // flag.
        setParentFolder(folder);
        if(folder != null)
            m_disembodied = false;
    }

    /**
     * @exclude
     */
    void fireChangedEvent(Cacheable oldData)
    {
        // Nothing fires when the cached object is still the same reference as oldData.
        if (oldData == getCachedObject()) return;

        Item oldItem = null;
        ItemEventNotifier eventNotifier = getView().getItemNotifier(getType(), false);
        if (eventNotifier != null)
        {
            oldItem = copyItem(1);
            oldItem.setCachedObject(oldData);
            eventNotifier.onItemChanged(oldItem, this);
        }
    }


    /**
     * Returns the latest revision that this item and another item of the same type have in common
     * in their histories. If none is found, a null is returned.
     * @param sink The other item of the same type.
     * @return The common ancestor, or null if the two items share no revision.
     */

    public Item getCommonAncestor(Item sink)
    {
        // Types compare by class ID; both items' full histories are fetched and handed to the
        // three-argument form.
        if(getType().getClassID() != sink.getType().getClassID())
            throw new IllegalArgumentException(Res.getString("ITEMS_DIFFERENT_TYPES"));
        return getCommonAncestor(sink, getHistory().toArray(), sink.getHistory().toArray());
    }

    /**
    @exclude
    */
    Item getCommonAncestor(Item sink, Object[] sourceHistory, Object[] sinkHistory)
    {
        // The class-ID check is repeated because this form can be called directly with histories.
        if(getType().getClassID() != sink.getType().getClassID())
            throw new IllegalArgumentException(Res.getString("ITEMS_DIFFERENT_TYPES"));

        // getTruncatedHistory locks each item in turn while it walks, and this item is locked
        // afterwards.
        Vector truncatedSourceHistory = getTruncatedHistory(this, sourceHistory);
        Vector truncatedSinkHistory = getTruncatedHistory(sink, sinkHistory);
        synchronized(this)
        {

            Object[] sourceArray = truncatedSourceHistory.toArray();
            Object[] sinkArray = truncatedSinkHistory.toArray();

            int sourceLength = sourceArray.length;
            int sinkLength = sinkArray.length;

            // Histories are compared from the oldest revision, and the ancestor is the last
            // position where both agree before the first difference. Example: source A1 A2 A3 and
            // sink A1 A2 B1 give A2; different first entries give null.
            int max = (sourceLength > sinkLength ? sinkLength : sourceLength);
            Item ancestor = null;

            for(int i = 0; i < max; i++)
            {
                Item sourceItem = (Item)sourceArray[i];
                Item sinkItem = (Item)sinkArray[i];
                if(sameRevisions(sourceItem, sinkItem))
                    ancestor = sourceItem;
                else
                    break; //histories diverge here.
            }

            return ancestor;
        }
    }


    // returns the history from the item's own revision back to the oldest one, oldest first
    private static Vector getTruncatedHistory(Item item, Object[] itemHistory)
    {
        synchronized(item)
        {
            Vector historyVector = new Vector();
            boolean found = false;
            // Entries before the one matching the item's revision are skipped, and each later
            // entry is inserted at the front. Example: history r5, r4, r3, r2 for an item at r4
            // yields r2, r3, r4.
            for(int i = 0; i < itemHistory.length; i++)
            {
                Item otherItem = (Item)itemHistory[i];
                if(!found && sameRevisions(item, otherItem))
                    found = true;

                if(found)
                    historyVector.insertElementAt(otherItem, 0);
            }
        return historyVector;
        }
    }

    private static boolean sameRevisions(Item one, Item two)
    {
        // Two entries are the same revision when object ID and view version both match.
        return one.getObjectID() == two.getObjectID() && one.getViewVersion() == two.getViewVersion();
    }

    /** @exclude*/
    public ISecurableContainer getParentContainer()
    {
        return getParentFolder();
    }

    /** @exclude */
    public Item resolve()
    {
        // An embodied item resolves to itself. A disembodied one is looked up in its view, then in
        // its project, then in the project and view of its last recorded revision, then on each
        // server of the application; null when nothing matches.
        if(!isDisembodied())
            return this;

        Item item = null;
        item = getView().findItem((Item.Type)m_type, getVMID());
        if(item != null)
            return item;

        Project project = getView().getProject();
        item = Application.findItem(project, (Item.Type)m_type, -1, getVMID());
        if(item != null)
            return item;


        // The last entry of the revision list supplies the project and view IDs used for the
        // remaining searches.
        ViewMemberRevision[] history = getViewMemberRevisions();
        int prjID = history[history.length-1].getProject().getID();
        int viewID = history[history.length-1].getView().getID();

        Server server1 = project.getServer();
        item = Application.findItem(server1.findProject(prjID), (Item.Type)m_type, viewID, getVMID());
        if(item != null)
            return item;
        //searches for the described item on other servers.
        Server[] servers = server1.getApplication().getServers();

        // Each server is searched for a project with the same ID, so a project found on another
        // server must share that ID.
        for(int index = 0; index < servers.length; index++)
        {
            item = Application.findItem(servers[index].findProject(prjID), (Item.Type)m_type, viewID, getVMID());

            if(item != null)
                return item;
        }

        return null;
    }

    /**
     * Snapshot of which cached property slots held a value, indexed like the type's property
     * collection; null while no backup is active.
     */
    private boolean m_bHasValue[];

    /**
     * @exclude
     */
    void backupCachedValues()
    {
        // An existing backup is kept, so repeated calls keep the earliest snapshot.
        if (null != m_bHasValue)
            return;

        int length = getType().getProperties().size();
        m_bHasValue = new boolean[length];
        for (int i = 0; i < length; i++)
        {
            m_bHasValue[i] = hasValue(i);
        }
    }

    /**
     * @exclude
     */
    void restoreCachedValues(boolean clearValues)
    {
        // Only values loaded since the backup are discarded; values present then are kept even if
        // changed. Example: slot 3, empty at backup and filled now, is discarded.
        if (null == m_bHasValue)
            return;

        int length = getType().getProperties().size();
        for (int i = 0; i < length; i++)
        {
            if (!m_bHasValue[i] && hasValue(i))
            {
                discardCachedValue(i);
            }
        }
        // With clearValues false the snapshot stays, so a later restore compares against the same
        // backup.
        if (clearValues)
        {
            m_bHasValue = null;
        }
    }


    /**
     * Represents the current active cache for Task related objects.
     */
    static class Task_Cache extends Item_Cache
    {
        /**
         * Loads the property definitions of the task, task dependency and work record types, and
         * keeps the task type ID and the two related types for building records and finding
         * sub-caches.
         */
        Task_Cache(ItemType_CacheManager mgr, com.cylavan.Type.MetaData mtype)
        {
            super(mgr, mtype);
            Server server = mgr.getServerCacheManager().getServer();
            server.getTypes().TASK.ensureProperties();
            server.getTypes().TASK_DEPENDENCY.ensureProperties();
            server.getTypes().WORK_RECORD.ensureProperties();
            m_taskTypeID = server.getTypes().TASK.getTypeID();
            m_dependencyType = server.getTypes().TASK_DEPENDENCY;
            m_workRecordType = server.getTypes().WORK_RECORD;
        }

        /**
         * The collection is created once, on the first call with tasks, and returned for each
         * later call with non-empty tasks whatever tasks are passed; null when tasks are empty or
         * a needed cache or the server types are unavailable.
         */
        TaskDepCacheRefCollection getTaskDepCacheRefCollection(Task[] tasks)
        {
            if (null == tasks || tasks.length == 0)
                return null;

            Server server = tasks[0].getServer();
            //get the task dependency data
            if (null == m_taskdeprefs)
            {
                if (null == getViewConfigCacheManager())
                {
                    return null;
                }
                if (!server.hasTypes())
                {
                    return null;
                }
                if (getViewConfigCacheManager().getViewMemberCacheManager(server.getTypes().TASK.getTypeID()) == null)
                {
                    return null;
                }
                View.TaskDependency_Cache taskdepcache = getViewConfigCacheManager().getViewMemberCacheManager(server.getTypes().TASK.getTypeID()).getTaskDependencyCache();
                m_taskdeprefs = new TaskDepCacheRefCollection(taskdepcache, tasks);
                server.getTypes().TASK_DEPENDENCY.ensureProperties();
            }
            return m_taskdeprefs;
        }


        /**
         * Same create-once pattern as the dependency collection, over the work-record cache of the
         * task view-member cache.
         */
        WorkRecCacheRefCollection getWorkRecCacheRefCollection(Task[] tasks)
        {
            if (null == tasks || tasks.length == 0)
                return null;

            Server server = tasks[0].getServer();
            //get the work record data
            if (null == m_workrecs)
            {
                ViewConfiguration_CacheManager viewConfigCacheManager = getViewConfigCacheManager();
                if (null == viewConfigCacheManager)
                {
                    return null;
                }
                if (!server.hasTypes())
                {
                    return null;
                }
                ViewMember_CacheManager vmcache = viewConfigCacheManager.getViewMemberCacheManager(server.getTypes().TASK.getTypeID());
                if (null == vmcache)
                {
                    return null;
                }
                View.WorkRecord_Cache wrcache = vmcache.getWorkRecordCache();
                m_workrecs = new WorkRecCacheRefCollection(wrcache, tasks);
                server.getTypes().WORK_RECORD.ensureProperties();
            }
            return m_workrecs;
        }

        class TaskDepCacheRefCollection extends CacheRefCollection
        {
            TaskDepCacheRefCollection(View.TaskDependency_Cache cache, Task[] userTbl)
            {
                super(cache, userTbl);
            }

            public void refresh(Task[] tasks)
            {
                // Refreshes against the stored timestamp, appends the refs returned, then takes
                // the parent's current timestamp for the next refresh; the work-record collection
                // below does the same.
                Vector refairs = new Vector();
                View.TaskDependency_Cache cache = (View.TaskDependency_Cache)m_cache;
                cache.refreshAllImpl(tasks, refairs, m_timestamp);
                m_refs.addAll(refairs);
                m_timestamp = Task_Cache.this.getParent().getTimestamp();
            }
        }

        class WorkRecCacheRefCollection extends CacheRefCollection
        {
            WorkRecCacheRefCollection(View.WorkRecord_Cache cache, Task[] tasks)
            {
                super(cache, tasks);
            }

            public void refresh(Task[] tasks)
            {
                Vector refairs = new Vector();
                View.WorkRecord_Cache cache = (View.WorkRecord_Cache)m_cache;
                cache.refreshAllImpl(tasks, refairs, m_timestamp);
                m_refs.addAll(refairs);
                m_timestamp = Task_Cache.this.getParent().getTimestamp();
            }
        }

        /**
        Hashtable to map a Task to work records
        keys are Integer(taskID)
        */
        private Hashtable m_TaskToWrTable = new Hashtable();
        /**
        Hashtable to map a Task to its dependency records
        keys are Integer(taskID)
        */
        private Hashtable m_TaskToDependenciesTable = new Hashtable();
        private WorkRecCacheRefCollection m_workrecs;
        private TaskDepCacheRefCollection m_taskdeprefs;
        /**
         * Type ID of the task type, used to find the task view-member cache that holds the
         * work-record and dependency sub-caches.
         */
        private Integer m_taskTypeID;
        private TaskDependency.Type m_dependencyType;
        private WorkRecord.Type m_workRecordType;


        /**
         * Beyond the superclass discard, empties the work-record and dependency sub-caches of the
         * task view-member cache when they exist.
         */
        public synchronized void discardAll()
        {
            super.discardAll();

            ViewConfiguration_CacheManager viewConfigCacheManager = getViewConfigCacheManager();
            if (null == viewConfigCacheManager)
            {
                return;
            }
            ViewMember_CacheManager vmcache = viewConfigCacheManager.getViewMemberCacheManager(m_taskTypeID);
            if (null == vmcache)
            {
                return;
            }

            View.WorkRecord_Cache wrcache = vmcache.getWorkRecordCache();
            View.TaskDependency_Cache tdcache = vmcache.getTaskDependencyCache();
            if (null != wrcache)
                wrcache.discardAll();
            if (null != tdcache)
                tdcache.discardAll();
        }


        /**
         * Every member must be a Task. On release-twelve servers a task is stale when its data is
         * dirty or lacks needed values, or when its work-record or dependency set is not loaded.
         */
        public boolean checkRefresh(Object[] viewMembers, BitSet valuesNeeded, Vector outOfDateFairies)
        {
            if(viewMembers.length == 0) return false;

            Server s = ((ViewMember)viewMembers[0]).getServer();
            if(!s.getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
                return super.checkRefresh(viewMembers, valuesNeeded, outOfDateFairies);

            for(int index = 0; index < viewMembers.length; index++)
            {
                ViewMember ref = (ViewMember)viewMembers[index];
                ViewMember_Data data = (ViewMember_Data)ref.getCachedObject();
                // With a null vector the first stale task returns true; otherwise every stale task
                // is collected and true means at least one.
                if(data.isDirty() || !data.hasValues(valuesNeeded) || isWorkRecordsRefreshRequired((Task)ref) || isTaskDependencyRefreshRequired((Task)ref))
                {
                    if(outOfDateFairies == null)
                        return true;
                    outOfDateFairies.addElement(ref);
                }
            }
            return outOfDateFairies != null && outOfDateFairies.size() > 0;
        }

        /**
         * After the tasks themselves, the cached work records and dependencies known for each task
         * are updated in place as well.
         */
        synchronized public void updateInPlace(Object server, Vector vms, Cacheable[] cd)
        {
            super.updateInPlace(server, vms, cd);
            Task[] tasks = (Task[])vms.toArray(new Task[0]);
            if(tasks.length == 0) return;

            Server s = tasks[0].getServer();

            WorkRecCacheRefCollection workRecRefCollection = getWorkRecCacheRefCollection(tasks);
            TaskDepCacheRefCollection tdependRefCollection = getTaskDepCacheRefCollection(tasks);

            for (int i = 0; i < tasks.length; i++)
            {
                Set wrkIDs = (Set)m_TaskToWrTable.get(new Integer(tasks[i].getObjectID()));
                if(wrkIDs != null && wrkIDs.size() > 0)
                {
                    Integer[] wrkRecIDs = (Integer[])wrkIDs.toArray(new Integer[0]);

                    Vector wrecIDs = new Vector();
                    Vector refRecs = new Vector();

                    // Only IDs with a ref in the collection are used; with no collection the ID
                    // lists stay empty.
                    for (int j = 0; j < wrkRecIDs.length; j++)
                    {
                        if(workRecRefCollection != null)
                        {
                            CacheRef ref = workRecRefCollection.getByID(wrkRecIDs[j]);
                            //skip work records without a cached ref
                            if (ref == null)
                                continue;

                            refRecs.add(ref);
                            wrecIDs.add(new Integer(wrkRecIDs[j].intValue()));
                        }
                    }

                    int wrecIDsArr[] = new int[wrecIDs.size()];
                    for(int j = 0; j < wrecIDs.size(); j++)
                        wrecIDsArr[j] = ((Integer)wrecIDs.get(j)).intValue();

                    // getCached gets the IDs in the same order as refRecs, so refs and cached data
                    // line up position by position.
                    View.WorkRecord_Cache wrCache = getViewConfigCacheManager().getViewMemberCacheManager(s.getTypes().TASK.getTypeID()).getWorkRecordCache();
                    wrCache.updateInPlace(server, refRecs, wrCache.getCached(wrecIDsArr));
                }

                Set depIDs = (Set)m_TaskToDependenciesTable.get(new Integer(tasks[i].getObjectID()));
                if(depIDs != null && depIDs.size() > 0)
                {
                    Integer[] depRecIDs = (Integer[])depIDs.toArray(new Integer[0]);
                    Vector tdpenIDs = new Vector();
                    Vector refTdeprecs = new Vector();

                    for (int j = 0; j < depRecIDs.length; j++)
                    {
                        if(tdependRefCollection != null)
                        {
                            CacheRef ref = tdependRefCollection.getByID(depRecIDs[j]);
                            //skip dependencies without a cached ref
                            if (ref == null)
                            {
                                continue;
                            }

                            refTdeprecs.add(ref);
                            tdpenIDs.add(new Integer(depRecIDs[j].intValue()));
                        }
                    }

                    View.TaskDependency_Cache tdRecs = getViewConfigCacheManager().getViewMemberCacheManager(s.getTypes().TASK.getTypeID()).getTaskDependencyCache();

                    int[] depRecIDsArr = new int[tdpenIDs.size()];
                    for(int j = 0; j < tdpenIDs.size(); j++)
                        depRecIDsArr[j] = ((Integer)tdpenIDs.get(j)).intValue();

                    tdRecs.updateInPlace(server, refTdeprecs, tdRecs.getCached(depRecIDsArr));
                }
            }
        }

        /**
         * A task is refetched when its dependency set is unknown, when isMPXAvailable is false, or
         * on servers without release-twelve features; its old set is dropped first.
         */
        Cacheable[] getTaskDependencies(Task[] tasks)
        {
            Vector depVec = new Vector(tasks.length);
            com.cylavan.Project proj = tasks[0].getProject();
            boolean supportsTaskScheduling = proj.getServer().getSupportedFeatures().supportsReleaseTwelveZeroFeatures();
            for (int i = 0; i<tasks.length; i++)
            {
                // Under MPX on a newer server a task with a known set skips the server, since MPX
                // events keep its set current.
                if (!m_TaskToDependenciesTable.containsKey(new Integer(tasks[i].getObjectID()))
                    || !isMPXAvailable() || !supportsTaskScheduling)
                {
                    m_TaskToDependenciesTable.remove(new Integer(tasks[i].getObjectID()));
                    depVec.add(tasks[i]);
                }
            }

            if (depVec.size() == 0)
                return new Cacheable[0];

            return fetchDependenciesFromServer((Task[])depVec.toArray(new Task[0]));
        }

        /**
         * A new task gets an empty list. Otherwise two commands run for the task, with 0 and then
         * 1 as the last argument, and their results are joined.
         */
        private Vector getTaskDependenciesForPre120Server(Server server, Task context)
        {
            Vector tasks = new Vector();
            if (context.isNew())
                return tasks;

            Task.CmdGetTaskDependencies cmd = new Task.CmdGetTaskDependencies(server, new Task[] { context }, 0);
            cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(context.getView()).getID(), server.getComponentID(ServerComponentInfo.TASK));
            tasks = cmd.getDependencies();

            Task.CmdGetTaskDependencies successorsCommand = new Task.CmdGetTaskDependencies(server, new Task[] {context}, 1);
            successorsCommand.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(context.getView()).getID(), server.getComponentID(ServerComponentInfo.TASK));
            tasks.addAll(successorsCommand.getDependencies());

            return tasks;
        }

        /**
         * Builds the ID sets for the given tasks from the server's dependency records.
         */
        Cacheable[] fetchDependenciesFromServer(Task[] tasks)
        {
            if(tasks.length == 0) return new Cacheable[0];
            Server server = tasks[0].getServer();


            Hashtable fetchingMap = new Hashtable();
            for (int i=0; i<tasks.length; i++)
                fetchingMap.put(new Integer(tasks[i].getObjectID()), tasks[i]);

            server.getTypes().TASK_DEPENDENCY.ensureProperties();

            for(int j=0; j<tasks.length; j++)
            {
                tasks[j].getIntegerValue(tasks[j].getProperties().ID);
            }

            Cacheable[] alldeps;
            // Older servers are asked through the single-task helper with tasks[0]; newer ones get
            // one command for the whole array.
            if (!server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures())
            {
                Vector forwardDeps = getTaskDependenciesForPre120Server(server, tasks[0]);
                alldeps = (Cacheable[])forwardDeps.toArray(new Cacheable[0]);
            }
            else
            {
                Task.CmdGetTaskDependencies cmd = new Task.CmdGetTaskDependencies(server, tasks, 2);
                View contextView = tasks[0].getView();
                cmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(contextView).getID(), server.getComponentID(ServerComponentInfo.TASK));
                alldeps = cmd.getTaskDepData();
            }
            // Each dependency ID joins the sets of both its task and its predecessor. Example:
            // dependency 40 between task 7 and predecessor 3 enters the sets of 7 and 3.
            for(int i = 0; i < alldeps.length; i++)
            {
                TypedResource.TypedResource_Data data = (TypedResource.TypedResource_Data)alldeps[i];

                Integer predIDForData = (Integer)data.getByName("StDependencyPredecessorID");
                Integer succIDForData = (Integer)data.getByName("StDependencyTaskID");
                Set tdepEntry = (Set)m_TaskToDependenciesTable.get(succIDForData);
                if(tdepEntry == null)
                {
                    tdepEntry = new HashSet();
                }
                // adding the ID found in data
                tdepEntry.add(new Integer(data.getID()));
                m_TaskToDependenciesTable.put(succIDForData, tdepEntry);

                //do the same for pred
                Set tdepEntry2 = (Set)m_TaskToDependenciesTable.get(predIDForData);
                if(tdepEntry2 == null)
                {
                    tdepEntry2 = new HashSet();
                }
                // adding the ID found in data
                tdepEntry2.add(Variant.toInteger(data.getID()));

                m_TaskToDependenciesTable.put(predIDForData, tdepEntry2);
            }

            //tasks without dependencies get an empty set
            for(int i = 0; i < tasks.length; i++)
            {
                // An empty set marks a task as loaded, so isTaskDependencyRefreshRequired stops
                // reporting it.
                if(!m_TaskToDependenciesTable.containsKey(new Integer(tasks[i].getObjectID())))
                m_TaskToDependenciesTable.put(Variant.toInteger(tasks[i].getObjectID()), new HashSet());
            }
            return alldeps;
        }



        /**
         * An unknown task gives an empty array; IDs without a cached ref are skipped.
         */
        TaskDependency[] getPredecessors(Task context)
        {
            Set depIDs = (Set)m_TaskToDependenciesTable.get(new Integer(context.getObjectID()));
            if(depIDs == null)
                return new TaskDependency[0];

            Integer[] deps = (Integer[])depIDs.toArray(new Integer[0]);

            Vector result = new Vector();
            //For each of these IDs, get a TaskDep Ref
            for(int i = 0; i < deps.length; i++)
            {
                TaskDependency refFairy = (TaskDependency)getTaskDepCacheRefCollection(new Task[]{context}).getByID(deps[i]);

                if(refFairy != null)
                {
                    Integer delByID = (Integer)refFairy.getCachedValue(refFairy.getProperties().DELETED_BY);
                    // DELETED_BY null or -1 means the record is live; any other value excludes it.
                    boolean isDeleted = delByID != null && delByID.intValue() != -1;

                    boolean isPredecessor = refFairy.getTaskID() == context.getObjectID();
                    //only add to result if not marked for delete AND is a pred.
                    if(!isDeleted && isPredecessor) result.add(refFairy);
                }
            }
            return (TaskDependency[])result.toArray(new TaskDependency[0]);
        }

        /**
         * Mirror of getPredecessors: keeps live records whose predecessor ID is this task.
         */
        TaskDependency[] getSuccessors(Task context)
        {
            Set depIDs = (Set)m_TaskToDependenciesTable.get(new Integer(context.getObjectID()));
            if(depIDs == null)
                return new TaskDependency[0];

            Integer[] deps = (Integer[])depIDs.toArray(new Integer[0]);

            Vector result = new Vector();
            //For each of these IDs, get a TaskDep Ref
            for(int i = 0; i < deps.length; i++)
            {
                TaskDependency refFairy = (TaskDependency)getTaskDepCacheRefCollection(new Task[]{context}).getByID(deps[i]);

                if(refFairy != null)
                {
                    Integer delByID = (Integer)refFairy.getCachedValue(refFairy.getProperties().DELETED_BY);
                    boolean isDeleted = delByID != null && delByID.intValue() != -1;

                    boolean isSuccessor = refFairy.getPredecessorID() == context.getObjectID();
                    //only add to result if not marked for delete AND is a successor.
                    if(!isDeleted && isSuccessor) result.add(refFairy);
                }
            }
            return (TaskDependency[])result.toArray(new TaskDependency[0]);
        }


        /**
         * Only tasks whose work-record set is unknown are passed on to the fetch.
         */
        Cacheable[] getWorkRecords(Task[] tasks)
        {
            Vector depVec = new Vector(tasks.length);
            for (int i = 0; i<tasks.length; i++)
            {
                if (!m_TaskToWrTable.containsKey(new Integer(tasks[i].getObjectID())))
                {
                    depVec.add(tasks[i]);
                }
            }
            return fetchWorkRecordsFromServer((Task[])depVec.toArray(new Task[0]));
        }

        Cacheable[] fetchWorkRecordsFromServer(Task[] tasks)
        {
            // No tasks, or none with work records below, means no server call.
            if(tasks.length == 0) return new Cacheable[0];

            Server server = tasks[0].getServer();


            Vector subRefTasks = new Vector();
            for(int ii = 0; ii<tasks.length; ii++)
            {
                Task task = tasks[ii];
                // A task with a zero work-record count gets an empty set without a server call;
                // the count must be set, since intValue on null throws.
                Integer wrCount = (Integer)task.getDefaultValue(task.getProperties().WORK_RECORD_COUNT);
                if(wrCount.intValue() > 0)
                    subRefTasks.add(task);
                else
                    m_TaskToWrTable.put(new Integer(task.getObjectID()), new HashSet());
            }
            if(subRefTasks.size() == 0)
                return new TypedResource.TypedResource_Data[0];

            View tipCtx = tasks[0].getView();
            Task.CmdGetWorkRecords wrCmd = new Task.CmdGetWorkRecords(server, (Task[])subRefTasks.toArray(new Task[0]), tipCtx);
            wrCmd.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(tipCtx).getID(), server.getComponentID(ServerComponentInfo.TASK));

            //Map the task IDs to the new sets of IDs
            Hashtable taskTable = wrCmd.getRecords();
            // The command's map from task ID to work-record ID set is merged in, replacing entries
            // for the same task.
            m_TaskToWrTable.putAll(taskTable);

            return wrCmd.getWorkRecordsData();
        }

        /**
         * Task events go to the superclass; work-record and dependency events update this cache's
         * maps and sub-caches; other subtypes are ignored.
         */
        synchronized void handleMPXObjectEvent(MPXEvent.MPXObjectEvent objectEvent)
        {
            String objectType = objectEvent.getEventSubtype();
            if(objectType.equals(com.cylavan.Type.MetaData.getCanonicalName("Task")))
            {
                super.handleMPXObjectEvent(objectEvent);
                return;
            }
            if(objectType.equals(com.cylavan.Type.MetaData.getCanonicalName("WorkRecord")))
            {
                OnWorkRecObjectEvent(objectEvent);
            }
            if(objectType.equals(com.cylavan.Type.MetaData.getCanonicalName("Dependencies")))
            {
                OnTaskDepObjectEvent(objectEvent);
            }
        }


        /**
         * The event becomes a work-record record, and each cached view member of the owning task
         * is checked.
         */
        public void OnWorkRecObjectEvent(MPXEvent.MPXObjectEvent objectEvent)
        {
            TypedResource.TypedResource_Data wrkData = getWorkRecordData(objectEvent);
            Integer objectID = (Integer)wrkData.getByName("StWorkTaskID"); //this is the task's object ID.
            int[] viewMemberIDs = getViewMemberIDsForObjectID(objectID);
            if (viewMemberIDs != null && viewMemberIDs.length > 0)
            {
                for (int i=0; i < viewMemberIDs.length; i++)
                {
                    int viewMemberID = viewMemberIDs[i];
                    try
                    {
                        ViewMember_Data data = (ViewMember_Data)getCached(viewMemberID);
                        if ( null != data &&
                             ((Integer)data.get(OBJECT_ID_INDEX)).intValue() == objectID.intValue() )
                        {
                            DateTime snapshotTime = (DateTime)data.get(CONFIGURATION_TIME_INDEX);

                            // Only tip members react, those with no configuration time or time 0;
                            // pinned members are left as they are.
                            boolean isTip = snapshotTime == null || snapshotTime.toOATime() == 0;
                            if (isTip)
                            {
                                String eventType = objectEvent.getEventVerb();

                                // A New event drops the task's work-record set so the next access
                                // refetches it.
                                if(eventType.equals("New"))
                                    m_TaskToWrTable.remove(objectID);

                                // Modify and Delete replace the cached record only when one exists
                                // and differs, then return without checking further members.
                                if(eventType.equals("Modify") || eventType.equals("Delete"))
                                {
                                    //update the work record cache immediately
                                    View.WorkRecord_Cache wrCache = getViewConfigCacheManager().getViewMemberCacheManager(m_taskTypeID).getWorkRecordCache();
                                    TypedResource.TypedResource_Data wrRec = (TypedResource.TypedResource_Data)wrCache.getCached(((Integer)objectEvent.getValue("ID")).intValue());
                                    if(wrRec != null&& !wrRec.equals(wrkData))
                                    {
                                        wrCache.set(wrkData);
                                    }
                                    return;
                                }
                            }
                        }
                    }
                    catch (RuntimeException e)
                    {
                        // Any runtime failure marks that view member dirty instead of propagating.
                        setViewMemberDirty(viewMemberID);
                    }
                }
            }

        }


        /**
         * Same flow as for work records, keyed by the dependency's task ID.
         */
        public void OnTaskDepObjectEvent(MPXEvent.MPXObjectEvent objectEvent)
        {
            TypedResource.TypedResource_Data depData = getTaskDepData(objectEvent);
            Integer objectID = (Integer)depData.getByName("StDependencyTaskID");
            int[] viewMemberIDs = getViewMemberIDsForObjectID(objectID);
            if (viewMemberIDs != null && viewMemberIDs.length > 0)
            {
                for (int i=0; i < viewMemberIDs.length; i++)
                {
                    int viewMemberID = viewMemberIDs[i];
                    try
                    {
                        ViewMember_Data data = (ViewMember_Data)getCached(viewMemberID);
                        if ( null != data &&
                             ((Integer)data.get(OBJECT_ID_INDEX)).intValue() == objectID.intValue() )
                        {
                            DateTime snapshotTime = (DateTime)data.get(CONFIGURATION_TIME_INDEX);
                            boolean isTip = snapshotTime == null || snapshotTime.toOATime() == 0;
                            if (isTip)
                            {
                                String eventType = objectEvent.getEventVerb();

                                if(eventType.equals("New"))
                                    m_TaskToDependenciesTable.remove(objectID);

                                if(eventType.equals("Modify") || eventType.equals("Delete"))
                                {
                                    //update the task dependency cache immediately
                                    View.TaskDependency_Cache depCache = getViewConfigCacheManager().getViewMemberCacheManager(m_taskTypeID).getTaskDependencyCache();
                                    TypedResource.TypedResource_Data depRec = (TypedResource.TypedResource_Data)depCache.getCached(((Integer)objectEvent.getValue("ID")).intValue());
                                    // An equal cached record stops processing; otherwise the
                                    // event's record is stored, even when none was cached.
                                    if(depRec != null && depRec.equals(depData))
                                    {
                                        return;
                                    }
                                    depCache.set(depData);
                                    return;
                                }
                            }
                        }
                    }
                    catch (RuntimeException e)
                    {
                        setViewMemberDirty(viewMemberID);
                    }
                }
            }
        }



        /**
        Generates a TypedResource_Data object so that we can stick it in the cache.
        */
        TypedResource.TypedResource_Data getTaskDepData(MPXEvent.MPXPropertiesEvent propEvent)
        {
            // Copies the dependency fields present in the event into a record of the dependency
            // type; absent fields stay unset.
            Integer objID = (Integer)propEvent.getValue("StDependencyTaskID");
            Integer tdID = (Integer)propEvent.getValue("ID");
            Integer lgTme = (Integer)propEvent.getValue("StDependencyLagTime");
            Integer delByID = (Integer)propEvent.getValue("DeletedUserID");
            Integer depType = (Integer)propEvent.getValue("StDependencyType");
            Integer preID = (Integer)propEvent.getValue("StDependencyPredecessorID");


            TypedResource.TypedResource_Data data = new TypedResource.TypedResource_Data(m_dependencyType.getTypeData());
            if(objID != null)
                data.putByName("StDependencyTaskID", objID);

            if(lgTme != null)
                data.putByName("StDependencyLagTime", lgTme);

            if(preID != null)
                data.putByName("StDependencyPredecessorID", preID);

            if(depType != null)
                data.putByName("StDependencyType", depType);

            if(delByID != null)
                data.putByName("DeletedUserID", delByID);

            if(tdID != null)
                data.putByName("ID", tdID);

            return data;
        }


        /**
        Generates a TypedResource_Data object so that we can stick it in the cache.
        */
        TypedResource.TypedResource_Data getWorkRecordData(MPXEvent.MPXPropertiesEvent propEvent)
        {
            // Hour values arrive as Doubles and are stored as TimeSpan values through fromHours;
            // other present fields are copied as they are.
            Integer id = (Integer)propEvent.getValue("ID");
            DateTime workDate = (DateTime)propEvent.getValue("StWorkDate");
            Integer workerID = (Integer)propEvent.getValue("StWorkUserID");
            Integer taskID = (Integer)propEvent.getValue("StWorkTaskID");
            Integer delByID = (Integer)propEvent.getValue("DeletedUserID");

            Double remTime = (Double)propEvent.getValue("StWorkRemainingHours");
            String comment = (String)propEvent.getValue("StWorkComment");

            Double toDateHours = (Double)propEvent.getValue("StWorkHours");
            Double remainHours = (Double)propEvent.getValue("StWorkRemainingHours");

            TypedResource.TypedResource_Data data = new TypedResource.TypedResource_Data(m_workRecordType.getTypeData());
            if(id != null)
                data.putByName("ID", id);

            if(taskID != null)
                data.putByName("StWorkTaskID", taskID);

            if(delByID != null)
                data.putByName("DeletedUserID", delByID);

            if(workDate != null)
                data.putByName("StWorkDate", workDate);

            if(remTime != null)
                data.putByName("StWorkRemainingHours", TimeSpan.fromHours(remTime.doubleValue()));

            if(comment != null)
                data.putByName("StWorkComment", comment);

            if(workerID != null)
                data.putByName("StWorkUserID", workerID);

            if(toDateHours != null)
                data.putByName("StWorkHours", TimeSpan.fromHours(toDateHours.doubleValue()));

            if(remainHours != null)
                data.putByName("StWorkRemainingHours", TimeSpan.fromHours(remainHours.doubleValue()));

            return data;
        }

        /**
         * Tasks whose ID value is not cached are skipped; otherwise both ID sets for the task are
         * dropped.
         */
        void discard(Task task)
        {
            if(!task.hasValue(((Task.Type.PropertyCollection)task.getType().getProperties()).ID.getCacheIndex())) return;

            Integer objectIDOb = new Integer(task.getObjectID());
            m_TaskToWrTable.remove(objectIDOb);
            m_TaskToDependenciesTable.remove(objectIDOb);
        }

        /**
         * True when the map has no entry under the task's cached ID value; the dependency check
         * below works the same way.
         */
        boolean isWorkRecordsRefreshRequired(Task task)
        {
            Object objectID = task.getMyCachedValue(((Task.Type.PropertyCollection)task.getType().getProperties()).ID);
            return !m_TaskToWrTable.containsKey(objectID);
        }

        boolean isTaskDependencyRefreshRequired(Task task)
        {
            Object objectID = task.getMyCachedValue(((Task.Type.PropertyCollection)task.getType().getProperties()).ID);
            return !m_TaskToDependenciesTable.containsKey(objectID);
        }


        /**
         * The set is refetched through the view when it is missing or its size differs from the
         * task's work-record count.
         */
        WorkRecord[] getWorkRecords(Task task)
        {
            int wrCount = task.getWorkRecordCount();
            // Example: a count of 3 with a cached set of 2 IDs triggers a refetch.
            if(!m_TaskToWrTable.containsKey(new Integer(task.getObjectID())) || m_TaskToWrTable.get(new Integer(task.getObjectID())) == null || ((Set)m_TaskToWrTable.get(new Integer(task.getObjectID()))).size() != wrCount)
            {
                //refetch the work records of this task
                m_TaskToWrTable.remove(new Integer(task.getObjectID()));
                Task[] requestMe = new Task[]{task};
                task.getView().populateWorkRecords(requestMe);
            }

            Integer[] workRecs = (Integer []) ((Set) m_TaskToWrTable.get(new Integer(task.getObjectID()))).toArray(new Integer[0]);

            Vector result = new Vector();
            //For each of these IDs, get a WorkRecord Ref
            for(int i = 0; i < workRecs.length; i++)
            {
                WorkRecord refFairy = (WorkRecord)getWorkRecCacheRefCollection(new Task[]{task}).getByID(workRecs[i]);

                // A record is returned only when DELETED_BY is null or -1.
                Integer delByID = (Integer)refFairy.getCachedValue(refFairy.getProperties().DELETED_BY);
                boolean isDeleted = delByID != null && delByID.intValue() != -1;
                //only add to result if not marked for delete.
                if(!isDeleted) result.add(refFairy);
            }
            return (WorkRecord[])result.toArray(new WorkRecord[0]);
        }

        /**
         * Without MPX, or on older servers, refreshed tasks lose their work-record sets so they
         * are fetched again.
         */
        public void internalRefresh(Object originator, Vector viewMembers)
        {
            if(viewMembers.size() > 0)
            {
                Server server = ((Task)viewMembers.get(0)).getProject().getServer();
                boolean bSupportsMPX = server.isMPXEnabled();
                if(!server.getSupportedFeatures().supportsReleaseTwelveZeroFeatures()
                    || !bSupportsMPX)
                {
                    Task[] tasks = (Task[])viewMembers.toArray(new Task[0]);
                    for (int i = 0; i < tasks.length; i++)
                    {
                        if(tasks[i].hasValue("ID"))
                            m_TaskToWrTable.remove(new Integer(tasks[i].getObjectID()));
                    }
                }
                super.internalRefresh(originator, viewMembers);
            }
         }
    }


    /**
     * View-member cache for item types that also sends item-update events and applies MPX modify
     * events to cached data.
     */
    static class Item_Cache extends ViewMember_Cache
    {
        public Item_Cache(ItemType_CacheManager mgr, com.cylavan.Type.MetaData mdata)
        {
            super(mgr, mdata);
            m_mgr = mgr;
            // Set true here, so Modify events are applied in place unless the public field is
            // turned off.
            m_bHasMpxItemModifyFix = true;
        }

        /**
         * After the superclass handling, an item-update listener gets an ItemUpdateEvent when both
         * the new and old values are items.
         */
        protected void onChanged(ViewMember value, ViewMember oldValue, EventListener listener)
        {
            super.onChanged(value, oldValue, listener);
            if (listener instanceof ItemUpdateListener &&
                value instanceof Item && oldValue instanceof Item)
            {
                ItemUpdateEvent updateEvent = new ItemUpdateEvent((Item)value, (Item)oldValue);
                ((ItemUpdateListener)listener).itemChanged(updateEvent);
            }
        }

        /**
         * Only a Modify event with the flag on is applied in place; any other verb marks the
         * member dirty.
         */
        synchronized void handleMPXItemEvent(MPXEvent.MPXItemEvent itemEvent)
        {
            if (itemEvent.getEventVerb().equals("Modify") && m_bHasMpxItemModifyFix)
            {
                OnItemChanged(itemEvent);
            }
            else
            {
                setViewMemberDirty(itemEvent.getItemID());
            }
        }

        /**
         * When false, Modify events only mark the member dirty, like the other verbs.
         */
        public boolean m_bHasMpxItemModifyFix;

        /**
         * Cached properties change only when the member is already cached; the view configuration
         * cache manager's read-only state is passed along.
         */
        private void OnItemChanged(MPXEvent.MPXItemEvent event)
        {
                int vmID = event.getItemID();
                ViewMember_Data vmInCache = (ViewMember_Data)getCached(vmID);
                if (vmInCache != null)
                updateCachedProperties(vmID, event, getViewConfigCacheManager().isReadOnly());
        }
    }


}
