/*
 * Records which version of an item a view member config selects (the current one, one at a time, a
 * specific revision, a label or a promotion) and writes that choice to a Command. Each setter
 * switches m_type and fills only the fields its kind needs. writeGuts then writes the type code
 * followed by just those fields.
 */
package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;

/* package */ final class ViewMemberConfig
{
    public static final int CURRENT      = 0;
    public static final int TIME         = 1;
    public static final int REVISION     = 2;
    public static final int LABEL        = 3;
    public static final int PROMOTION    = 4;

    public ViewMemberConfig()
    {
        m_ID      = -1;
        m_time    = 0;
        m_version = -1;
        m_type    = CURRENT;
    }

    /**
     * Leaves m_ID, m_time and m_version as they were. writeGuts writes nothing after the CURRENT
     * code, so stale values never reach the stream.
     */
    public void setCurrent()
    {
        m_type = CURRENT;
    }

    public void setLabel(int labelID)
    {
        m_type = LABEL;
        m_ID   = labelID;
    }

    public void setTime(double time)
    {
        m_type = TIME;
        m_time = time;
    }

    public void setRevision(int revisionID, int revisionVersion)
    {
        m_type    = REVISION;
        m_ID      = revisionID;
        m_version = revisionVersion;
    }

    public void setPromotion(int promotionID)
    {
        m_type = PROMOTION;
        m_ID   = promotionID;
    }

    public void readGuts(Command cmd) throws IOException
    {
        // Reports an internal error through Assert instead of reading anything.
        Assert.internalError("ItemConfig.readGuts()");
    }

    public void writeGuts(Command cmd) throws IOException
    {
        // Example: setRevision(7, 3) writes the ints 2, 7, 3, and setLabel(9) writes 3, 9.
        cmd.writeInt(m_type);
        switch(m_type)
        {
        case CURRENT:
            break;

        case TIME:
            cmd.writeTime(m_time);
            break;

        case REVISION:
            cmd.writeInt(m_ID);
            cmd.writeInt(m_version);
            break;

        case LABEL:
        case PROMOTION:
            cmd.writeInt(m_ID);
            break;

        default:
            Assert.internalError("ItemConfig.writeGuts(), m_type=" + m_type);
        }
    }

    public boolean supportsDeletedItems()
    {
        // CURRENT, TIME and REVISION give true; LABEL, PROMOTION and any other code give false.
        switch(m_type)
        {
        case CURRENT:
        case TIME:
        case REVISION:
            return true;
        default:
            return false;
        }
    }

    private int m_type;
    private int m_ID;
    private double m_time;
    private int m_version;
}
