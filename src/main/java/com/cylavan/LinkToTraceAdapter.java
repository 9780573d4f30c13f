/*
 * Adapts a Link so it can be handled through the Trace API. The link constructor checks the link
 * and its parent member. It builds a target value from the parent and a source value from the
 * child endpoint, then decides which side is source and which is target. That choice ranks the two
 * members by type, then by root object ID, then by VMID. The other constructor copies an existing
 * trace and has no link. copy() and isEqualTo() carry and compare the link by its ID.
 */
package com.cylavan;

import com.cylavan.util.Assert;

/**
 * Internal use only.
 * 
 * Provides Trace API to a Link
 */
public final class LinkToTraceAdapter extends Trace
{
    // ------------------------------------------------------------------

    final Link m_link;

    // ------------------------------------------------------------------

    LinkToTraceAdapter(Trace ref)
    {
        // Copies an existing trace: the adapter keeps no link and takes the VMID and all other
        // state from ref.
        super(ref.getView());

        setVMID(ref.getVMID());
        m_link = null;
        m_bIsNew = false;
        ref.copyInto(this);
    }

    LinkToTraceAdapter(Link link)
    {
        // The link is checked here, before the superclass is built, so a null link is reported
        // through Assert.nullArgument before any other work.
        super(LinkToTraceAdapter.validateView(link));

        m_link = link;
        View view = LinkToTraceAdapter.validateView(link);
        ViewMember parentItem = LinkToTraceAdapter.validateParent(link);
        LinkValue targetval = LinkValue.getInternalLinkTo(parentItem);

        if (link.getParentEndpoint() != null)
        {
            // A parent endpoint that is not pinned marks the target value as floating.
            if (!link.getParentEndpoint().isPinned())
            {
                targetval.setToFloat();
            }
        }
        Link.Endpoint endpoint = link.getChildEndpoint();

        ViewMember baseline = link.getChildForCreate();
        int projectID = -1;

        // The child member is kept only if it is embodied and its VMID matches the child
        // endpoint's VMID.
        if (baseline != null)
        {
            if (baseline.isDisembodied()
                    || baseline.getVMID() != endpoint.getVMID())
                baseline = null;
        }
        // The project ID comes from the baseline's project if there is one. Otherwise it comes
        // from this view's project, but only when the endpoint lies in this same view. In every
        // other case it stays -1.
        if (baseline != null)
        {
            projectID = baseline.getView().getProject().getID();
        }
        else
        {
            if (endpoint.getViewID() == view.getID())
            {
                projectID = view.getProject().getID();
            }
            else
                projectID = -1;
        }
        setDescription(link.getComment());
        setValue(getProperties().find("CreatedUserID"), new Integer(
                m_link.m_createdUserID));
        setValue(getProperties().find("CreatedTime"), m_link.m_createdTime);

        LinkValue sourceval = null;

        // With no known project the source is built from the child endpoint alone, and the order
        // comparison below is skipped.
        if (projectID == -1)
        {
            setTarget(targetval);
            sourceval = LinkValue.fromLinkEndpoint(m_link.m_child, getServer());

            if (!m_link.m_child.isPinned())
            {
                sourceval.setToFloat();
            }
            setSource(sourceval);
            return;
        }

        // The child lies in another view, so its member is looked up by type and VMID in that view
        // of the resolved project.
        if (baseline == null)
        {
            Project project = parentItem.getServer().getApplication()
                    .resolveProject(parentItem.getServer(), projectID);
            View cross = parentItem.getServer().getApplication().resolveView(
                    project, endpoint.getViewID());
            baseline = cross.findViewMember(endpoint.getType(),
                    endpoint.getVMID());
        }
        // If the lookup finds nothing, the endpoint's disembodied revision serves as the baseline.
        if (baseline == null)
        {
            baseline = endpoint.resolveToDisembodiedRevision();
        }

        sourceval = LinkValue.forLinkEndpoint(projectID, endpoint, baseline);

        if (!endpoint.isPinned())
            sourceval.setToFloat();

        // line up the child property by sort order
        int cmp = compare(parentItem, baseline);

        // Example: a Task parent (rank 30) and a Requirement child (rank 10) give 30 - 10 = 20.
        // That is greater than 0, so the child becomes the source.
        if (cmp > 0)
        {
            // parent sorts after child --> child is source, parent is target
            setSource(sourceval);
            setTarget(targetval);
        }
        else
        {
            // parent sorts before child --> parent is source, child is target
            setSource(targetval);
            setTarget(sourceval);
        }

    }

    private static View validateView(Link link)
    {
        if (link == null)
        {
            Assert.nullArgument("Link");
        }
        return link.getView();
    }

    private static ViewMember validateParent(Link link)
    {
        View v1 = LinkToTraceAdapter.validateView(link);
        ViewMember parent = link.getParentForCreate();
        if (parent == null)
        {
            Assert
                    .internalError("LinkToTraceAdapter.validateParentItem(), parent=null");
        }
        if (parent.getView().getID() != v1.getID())
        {
            Assert
                    .internalError("LinkToTraceAdapter.validateParentItem(); id1="
                            + v1.getID()
                            + "id2="
                            + parent.getView().getID());
        }
        // A parent with no parent folder is treated as disembodied and rejected.
        if (parent.m_parentFolder == null)
        {
            Assert
                    .internalError("LinkToTraceAdapter.validateParentItem(), parent.isDisembodied()");
        }
        return parent;

    }

    //----------------------------------------

    private LinkToTraceAdapter(View savedView, Link link)
    {
        super(savedView);

        m_link = link;
    }

    private static int compare(ViewMember o1, ViewMember o2)
    {
        // Ties on type rank fall through to root object ID, then to VMID, each compared by
        // subtraction.
        int sortorder1 = compare(o1.getType(), o2.getType());
        if (sortorder1 != 0)
            return sortorder1;

        // Sort by rootobjectID
        int diff = o1.getRootObjectID() - o2.getRootObjectID();
        if (diff != 0)
            return diff;

        // secondary sort (by vmid)

        return o1.getVMID() - o2.getVMID();
    }

    private static int compare(com.cylavan.Type t1, com.cylavan.Type t2)
    {
        int sortorder1 = getSortOrder(t1);
        int sortorder2 = getSortOrder(t2);

        return sortorder1 - sortorder2;
    }

    private static int getSortOrder(com.cylavan.Type t)
    {
        String typeName = t.getName();

        // A lower rank sorts first: Requirement 10, ChangeRequest 20, Task 30, Topic 40, Folder
        // 50, File 60, and any other type 70.
        if (typeName.equals("File"))
            return 60;
        if (typeName.equals("ChangeRequest"))
            return 20;
        if (typeName.equals("Task"))
            return 30;
        if (typeName.equals("Requirement"))
            return 10;
        if (typeName.equals("Folder"))
            return 50;
        if (typeName.equals("Topic"))
            return 40;
        else
            return 70;

    }

    // ----------------------------------------

    public Link getLink()
    {
        return m_link;
    }

    public com.cylavan.ViewMember copy()
    {
        // The private constructor skips link validation and shares the same link. copyInto then
        // fills in the trace state.
        LinkToTraceAdapter liveObj = new LinkToTraceAdapter(getView(), m_link);

        copyInto(liveObj, 1);

        return liveObj;
    }

    public boolean isEqualTo(com.cylavan.ViewMember z)
    {
        if (this == z)
            return true;

        if (z instanceof com.cylavan.LinkToTraceAdapter)
        {
            com.cylavan.LinkToTraceAdapter o = (com.cylavan.LinkToTraceAdapter) z;

            // Two adapters are unequal if only one of them has a link, or if their link IDs
            // differ. When both have no link, the comparison falls through to the superclass.
            if (m_link == null || o.m_link == null
                    ? m_link != o.m_link
                    : m_link.getID() != o.m_link.getID())
                return false;
            else
                return super.isEqualTo(z);
        }
        else
        {
            return false;
        }
    }

    // ----------------------------------------

}
