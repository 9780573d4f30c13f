package com.cylavan;

import com.cylavan.util.DateTime;
import com.cylavan.viewcomparemerge.DifferenceType;
import com.cylavan.viewcomparemerge.ItemDifference;

import java.io.IOException;

/**
 * One change recorded in a change package: the source item (null for an item that did not exist
 * before), the target item it became, both as pinned links, and the kind of change as a
 * DifferenceType ID. A change is sent with its package's update and read back with the package.
 */
public final class Change extends LiveObject {

    LiveObject.WebCacheLiveObject getProxy(ArtifactCacheManager.Context context) {
        return new WebCacheChange(context, this);
    }

    public static class WebCacheChange extends LiveObject.WebCacheLiveObject {
        WebCacheChange(ArtifactCacheManager.Context context, Change obj) {
            super(context, obj);
        }
    }

    public static final class Type extends LiveObject.Type {
        public static final String NAME = "Change";
        public static final class ChangeTypeProperty extends IntegerProperty {
            public static final String NAME = "ChangeType";
            protected ChangeTypeProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
        }
        public static final class ChangePackageProperty extends ObjectProperty {
            public static final String NAME = "ChangePackageID";
            protected ChangePackageProperty(Type parent, Property.MetaData metaData) { super(parent, metaData); }
        }
        protected Type(Server server, com.cylavan.Type.MetaData metaData) {
            super(server, metaData);
        }
        protected Property getProperty(Property.MetaData metaData) {
            String name = metaData.getInternalName();
            if (name.equals("ID")) return new TypedResource.Type.IDProperty(this, metaData);
            if (name.equals("CreatedTime")) return new LiveObject.Type.CreatedTimeProperty(this, metaData);
            if (name.equals("CreatedUserID")) return new LiveObject.Type.CreatedByProperty(this, metaData);
            if (name.equals("Source")) return new LiveObject.Type.SourceProperty(this, metaData);
            if (name.equals("Target")) return new LiveObject.Type.TargetProperty(this, metaData);
            if (name.equals(ChangeTypeProperty.NAME)) return new ChangeTypeProperty(this, metaData);
            if (name.equals(ChangePackageProperty.NAME)) return new ChangePackageProperty(this, metaData);
            return super.getProperty(metaData);
        }
        protected com.cylavan.PropertyCollection newPropertyCollection(Property[] propertyInfo) {
            return new PropertyCollection(this, propertyInfo);
        }
        public static final class PropertyCollection extends com.cylavan.PropertyCollection {
            protected PropertyCollection(Type parent, Property[] propertyInfo) {
                super(parent, propertyInfo);
            }
            public final IDProperty ID = (IDProperty)find("ID");
            public final CreatedTimeProperty CREATED_TIME = (CreatedTimeProperty)find("CreatedTime");
            public final CreatedByProperty CREATED_BY = (CreatedByProperty)find("CreatedUserID");
            public final SourceProperty SOURCE = (SourceProperty)find("Source");
            public final TargetProperty TARGET = (TargetProperty)find("Target");
            public final ChangeTypeProperty CHANGE_TYPE = (ChangeTypeProperty)find(ChangeTypeProperty.NAME);
            public final ChangePackageProperty CHANGE_PACKAGE = (ChangePackageProperty)find(ChangePackageProperty.NAME);
        }
    }

    public Change.Type.PropertyCollection getProperties() {
        return (Change.Type.PropertyCollection)getType().getProperties();
    }

    private ChangePackage m_cp;
    private Item m_source;
    private Item m_target;

    /**
     * A change read from a find reply; readFrom() finds its package.
     */
    Change(Server server) {
        super(server.getTypes().CHANGE);
    }

    /**
     * A change of the package, to be read from the package's populate reply.
     */
    Change(ChangePackage cp) {
        this(cp.getServer());
        m_cp = cp;
    }

    Change(ChangePackage cp, ItemDifference difference) {
        this(cp, difference, false);
    }

    /**
     * reverseTarget records the difference the other way round: the target item as source and
     * the source item as target.
     */
    Change(ChangePackage cp, ItemDifference difference, boolean reverseTarget) {
        this(cp, reverseTarget ? difference.getTargetItem() : difference.getSourceItem(),
            reverseTarget ? difference.getSourceItem() : difference.getTargetItem(), difference.getDifferenceType().getID());
    }

    /**
     * A new change of the package from source (may be null) to target, of the DifferenceType
     * with the ID changeType. The items are linked at their current revision.
     */
    Change(ChangePackage cp, Item source, Item target, int changeType) {
        this(cp);
        initNew();
        m_source = source;
        m_target = target;
        if (source != null)
            setLinkValue(getProperties().SOURCE, LinkValue.getInternalLinkTo(source));
        if (target != null)
            setLinkValue(getProperties().TARGET, LinkValue.getInternalLinkTo(target));
        setIntegerValue(getProperties().CHANGE_TYPE, changeType);
        setIntegerValue(getProperties().CHANGE_PACKAGE, cp.getID());
    }

    public ChangePackage getChangePackage() {
        return m_cp;
    }

    /**
     * Null when no change type is recorded.
     */
    public DifferenceType getChangeType() {
        int id = getIntegerValue(getProperties().CHANGE_TYPE);
        return id <= 0 ? null : DifferenceType.fromID(id);
    }

    public LinkValue getSourceLink() {
        return getLinkValue(getProperties().SOURCE);
    }

    public LinkValue getTargetLink() {
        return getLinkValue(getProperties().TARGET);
    }

    /**
     * The item the change was made from, as the pinned link gives it; null if there is none.
     */
    public Item getSourceItem() {
        if (m_source == null && getSourceLink() != null)
            m_source = (Item)getSourceLink().toCylaVanItem();
        return m_source;
    }

    public Item getTargetItem() {
        if (m_target == null && getTargetLink() != null)
            m_target = (Item)getTargetLink().toCylaVanItem();
        return m_target;
    }

    /**
     * Creation stamps come from the server, so they do not make the change dirty.
     */
    void setCreatedTime(double time) {
        initializeCachedProperty(getProperties().CREATED_TIME, new DateTime(time));
    }

    void setCreatedBy(int uid) {
        initializeCachedProperty(getProperties().CREATED_BY, new Integer(uid));
    }

    /**
     * Reads the change's properties. With resolvePackage, its package is found in the view by the
     * change's ChangePackageID.
     */
    void readFrom(Command cmd, View view, boolean resolvePackage) throws IOException {
        getCacheData();
        new TypedResource_Marshaler().readItem(this, cmd, getProperties());
        setNew(false);
        if (resolvePackage)
            m_cp = (ChangePackage)view.findViewMember(getServer().getTypes().CHANGE_PACKAGE, getIntegerValue(getProperties().CHANGE_PACKAGE));
    }

    /**
     * Writes what the client records of a change: package, source, target and change type.
     */
    void writeTo(Command cmd) throws IOException {
        Change.Type.PropertyCollection pp = getProperties();
        new TypedResource_Marshaler().writeItemProperties(this, new Property[] { pp.CHANGE_PACKAGE, pp.SOURCE, pp.TARGET, pp.CHANGE_TYPE }, cmd);
    }

    /**
     * After the server has stored the change (and given it its ID): the pending values become the
     * change's own, and the change is stamped with the time and user of the package revision
     * that recorded it.
     */
    void onCommit(ChangePackage.Type.PropertyCollection cpp) {
        setCachedObject(getTypedResourceData());
        m_newData = null;
        m_dirtyProperties.clear();
        setNew(false);
        setCreatedTime(m_cp.getDateTimeValue(cpp.MODIFIED_TIME).toOATime());
        setCreatedBy(m_cp.getIntegerValue(cpp.MODIFIED_BY));
    }

    /**
     * The changes recorded from source (any revision) to sink (any revision), as the server finds
     * them in the change packages.
     */
    static ChangeCollection find(Item source, Item sink) {
        ChangeCollection result = new ChangeCollection();
        Server server = sink.getServer();
        CommandMacro macro = new CmdFindChanges(result, sink.getView(), LinkValue.getInternalLinkTo(source), LinkValue.getInternalLinkTo(sink));
        macro.execute(server.useConnection(), server.getSession().getID(), server.getViewSession(sink.getView()).getID(), ChangeCollection.getComponentID(server));
        result.setReadOnly(true);
        return result;
    }

    private static final class CmdFindChanges extends CommandMacro {
        private final ChangeCollection m_result;
        private final View m_view;
        private final LinkValue m_source;
        private final LinkValue m_target;

        CmdFindChanges(ChangeCollection result, View view, LinkValue source, LinkValue target) {
            m_result = result;
            m_view = view;
            m_source = source;
            m_target = target;
        }

        public boolean isRetrySupported() {
            return true;
        }

        /**
         * Request: the source selector, then the target selector.
         */
        public void push(Command cmd) throws IOException {
            ChangeCollection.writeQuery(m_source, cmd);
            ChangeCollection.writeQuery(m_target, cmd);
        }

        /**
         * Reply: a change count, then the changes.
         */
        public void pop(Command cmd) throws IOException {
            int n = cmd.readInt();
            for (int i = 0; i < n; i++)
                m_result.addChange(m_view.getServer(), cmd, m_view);
        }

        CommandRoute getCommandRoute() {
            return m_route;
        }

        private static final CommandRoute m_route = new CommandRoute(Integer.MIN_VALUE, 0, 10404, "CHANGE_PACKAGE_CMD_FIND_CHANGES");
    }
}
