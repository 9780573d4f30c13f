/*
 * Holds how a view member behaves in its view: which ViewConfiguration it follows, whether that
 * configuration is pinned, whether it branches on change, and its branch state as an integer code.
 * Two dirty flags, m_bUpdateConfig and m_bUpdateBranch, record which half of the behavior should
 * be applied. The constructors and setters set these flags, and writeGuts sends them after the
 * values. readGuts fills the fields from a Command stream and writeGuts writes them, each in its
 * own fixed order.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.Platform;

import java.io.IOException;

public final class ViewMemberBehavior
{
    /**
     * Copies every value from other and marks both halves for update, so the copy goes out as a
     * full change. The branch state goes back to its integer code through
     * getBranchState().getID().
     */
    void setFrom(ViewMemberBehavior other)
    {
        m_ViewConfiguration = other.getConfiguration();
        m_bBranchOnChange = other.isBranchOnChange();
        m_bFixedConfig = other.isPinned();

        m_nBranchState = other.getBranchState().getID();
        m_bUpdateConfig = true;
        m_bUpdateBranch = true;
    }

    public ViewMemberBehavior(ViewMemberBehavior other)
    {
        // A null source is reported through Assert.nullArgument, because setFrom dereferences it
        // at once.
        if(other == null)
            Assert.nullArgument("ViewMemberBehavior");
        setFrom(other);  
    }

    /* package */ ViewMemberBehavior()
    {
        // Starts unpinned, not branching on change and with branch state unsupported.
        // m_ViewConfiguration stays null until it is set or read.
        m_bFixedConfig = false;
        m_bBranchOnChange = false;

        m_nBranchState = BRANCH_STATE_NOT_SUPPORTED;

        m_bUpdateConfig = true;
        m_bUpdateBranch = true;
    }

    /* package */ ViewMemberBehavior(ViewConfiguration config)
    {
        this();
        setConfiguration(config);
        // this() set both update flags to true, so the branch flag is cleared after the setter
        // runs and only the configuration half stays marked.
        m_bUpdateBranch = false;
    }

    /* package */ ViewMemberBehavior(boolean bBranchOnChange)
    {
        this();
        setBranchOnChange(bBranchOnChange);
        // Mirrors the configuration constructor: only the branch half stays marked for update.
        m_bUpdateConfig = false;
    }

    public ViewConfiguration getConfiguration()
    {
        return m_ViewConfiguration;
    }

    public void setConfiguration(ViewConfiguration value)
    {
        // Null means a floating configuration, so a fresh tip configuration takes its place.
        if(value == null)
        {
            value = ViewConfiguration.createTip();            
        }

        // The comparison is by reference. Passing the same object again leaves the pinned and
        // update flags untouched, while any other instance re-derives them.
        if(value != m_ViewConfiguration)
        {
            m_ViewConfiguration = value;
            // A non-tip configuration pins the member and a tip configuration unpins it.
            m_bFixedConfig = !m_ViewConfiguration.isTip();
            m_bUpdateConfig = true;
        }
    }

    /**
     * Set the Item configuration to a floating (tip) configuration.
     */
    public void setFloatingConfiguration()
    {
        setConfiguration(null);
    }

    public boolean isBranchOnChange()
    {
        return m_bBranchOnChange;
    }

    public void setBranchOnChange(boolean value)
    {
        // Only a real change marks the branch half for update.
        if(value != m_bBranchOnChange)
        {
            m_bBranchOnChange = value;
            m_bUpdateBranch = true;
        }
    }

    public boolean isPinned()
    {
        // Needs both the stored flag and a non-tip configuration, so a true flag read in alongside
        // a tip configuration still gives false.
        return (m_bFixedConfig && !m_ViewConfiguration.isTip());
    }

    public TypedResource.BranchState getBranchState()
    {
        return TypedResource.BranchState.fromID(m_nBranchState);
    }

    public String toString()
    {
        // Writes one labelled line per field, joined by the platform line separator; the branch
        // state line gets no trailing separator.
        StringBuffer sb = new StringBuffer(500);
        String eol = Platform.getEOL();

        sb.append("  FixConfig: ");
        if(m_bFixedConfig)
            sb.append("true");
        else
            sb.append("false");
        sb.append(eol);

        sb.append("  ViewConfiguration: ");
        if(m_ViewConfiguration != null)
            sb.append(m_ViewConfiguration.toString());
        sb.append(eol);

        sb.append("  BranchOnChange: ");
        if(m_bBranchOnChange)
            sb.append("true");
        else
            sb.append("false");
        sb.append(eol);

        sb.append("  BranchState: ");
        switch(m_nBranchState)
        {
        case BRANCH_STATE_BRANCHABLE: sb.append("BRANCH_STATE_BRANCHABLE"); break;
        case BRANCH_STATE_BRANCHED: sb.append("BRANCH_STATE_BRANCHED"); break;
        case BRANCH_STATE_ROOT: sb.append("BRANCH_STATE_ROOT"); break;
        case BRANCH_STATE_NOT_SUPPORTED: sb.append("BRANCH_STATE_NOT_SUPPORTED"); break;
        // A code outside the four constants prints UNKNOWN!!! rather than failing.
        default:
            sb.append("UNKNOWN!!!");
        }

        return sb.toString();
    }

    protected void readGuts(Command cmd) throws IOException
    {
        // Read order: pinned flag, configuration, branch-on-change flag, branch state int, then
        // one boolean that is read and discarded.
        m_bFixedConfig = cmd.readBoolean();
        // A fresh tip configuration is created to receive the streamed configuration data.
        m_ViewConfiguration = ViewConfiguration.createTip();
        m_ViewConfiguration.readGuts(cmd);
        m_bBranchOnChange = cmd.readBoolean();
        m_nBranchState = cmd.readInt();
        cmd.readBoolean(); // read and ignored
    }

    protected void writeGuts(Command cmd) throws IOException
    {
        // Write order: pinned flag, the configuration (a fresh tip when none is set),
        // branch-on-change flag, a constant false, then the two update flags.
        cmd.writeBoolean(m_bFixedConfig);
        (m_ViewConfiguration != null ? m_ViewConfiguration : ViewConfiguration.createTip()).writeGuts(cmd);
        cmd.writeBoolean(m_bBranchOnChange);
        cmd.writeBoolean(false);
        cmd.writeBoolean(m_bUpdateConfig);
        cmd.writeBoolean(m_bUpdateBranch);
    }

    /**
     * Dirty flags for the receiver; readGuts does not set them.
     */
    private boolean m_bUpdateConfig;
    private boolean m_bUpdateBranch;

    private boolean m_bFixedConfig;
    private ViewConfiguration m_ViewConfiguration;
    private boolean m_bBranchOnChange;
    /**
     * Holds one of the BRANCH_STATE_ codes below, or whatever integer readGuts received.
     */
    private int m_nBranchState;

    private static final int BRANCH_STATE_BRANCHABLE = 0;
    private static final int BRANCH_STATE_BRANCHED = 1;
    private static final int BRANCH_STATE_ROOT = 2;
    private static final int BRANCH_STATE_NOT_SUPPORTED = 3;
}
