/*
 * Holds one revision record of an item, decodes it from a Command stream and prints every field in
 * readable form.
 */
package com.cylavan;

import com.cylavan.util.DateTime;

import java.io.IOException;
import java.io.PrintStream;

final class ItemRevisionEX {
    private static final String EMPTY = "";
    
    public MergePoint.Revision m_revisionID;
    public int m_pathRevision;
    public String m_dotNotation;
    public double m_time;
    public int m_userID;
    public int m_viewID;
    public String m_comment;

    /**
     * Defaults mark fields as unknown: -1 for IDs, empty text and time 0; m_revisionID stays null
     * until read sets it.
     */
    public ItemRevisionEX()
    {
        m_pathRevision = -1;
        m_dotNotation = EMPTY;
        m_time = 0.0;
        m_userID = -1;
        m_viewID = -1;
        m_comment = EMPTY;
    }

    static MergePoint.Revision readRevisionID(Command cmd) throws IOException
    {
        // The two ints are read left to right, so the first value read becomes the Revision's
        // first constructor argument.
        return new MergePoint.Revision(cmd.readInt(), cmd.readInt());
    }

    /**
     * Fields must be read in exactly this order, since each call consumes the next value from the
     * stream; an IOException from any read aborts the whole record.
     */
    public static ItemRevisionEX read(Command cmd) throws IOException
    {
        ItemRevisionEX ret = new ItemRevisionEX();
        ret.m_revisionID = ItemRevisionEX.readRevisionID(cmd);
        ret.m_pathRevision = cmd.readInt();
        ret.m_dotNotation = cmd.readString();
        ret.m_time = cmd.readTime();
        ret.m_userID = cmd.readInt();
        ret.m_viewID = cmd.readInt();
        ret.m_comment = cmd.readString();
        return ret;
    }

    public void dump(PrintStream ps)
    {
        ps.println("===== ItemRevision =====");
        ps.println("Revision: " + m_revisionID);
        ps.println("PathRevision: " + m_pathRevision);
        ps.println("DotNotation: " + m_dotNotation);
        ps.println("Time: " + new DateTime(m_time));
        ps.println("UserID: " + m_userID);
        ps.println("ViewID: " + m_viewID);
        ps.println("Comment: " + m_comment);
        ps.println("===== End ItemRevision =====");
    }
}
