package com.cylavan;

import com.cylavan.util.Assert;

import java.io.IOException;

/**
 * Pairs the revision that was merged with the revision it was merged into. Both are set through
 * checked setters.
 */
public final class MergePoint {
    public static final class Revision {
        Revision(int objectID, int revisionNumber) {
            m_objectID = objectID;
            m_revision = revisionNumber;
        }

        /**
         * Get the CylaVan object ID of this Revision instance
         * @return int the Revision's object ID
         */
        public int getObjectID() {
            return m_objectID;
        }

        /**
         * Assign a new value to this Revision's object ID
         * @param objectID an integer value
         */
        void setObjectID(int objectID) {
            m_objectID = objectID;
        }

        /**
         * Return the revisionNumber of this Revision instance
         * @return int the Revision's revision number
         */
        public int getRevisionNumber() {
            return m_revision;
        }

        /**
         * Assign a new value to this Revision's revision number
         * @param revisionNumber an integer value
         */
        void setRevisionNumber(int revisionNumber) {
            m_revision = revisionNumber;
        }

        /**
         * Return true if this Revision refers to the tip revision.
         * @return boolean
         */
        public boolean isTip() {
            // A revision number of -1 marks the tip rather than a fixed revision.
            return m_revision == -1;
        }

        /**
         * Return the description string of this Revision instance
         * @return String
         */
        @Override
        public String toString() {
            // Formats as "[RevID: 12 : -1]" for object 12 at the tip.
            return "[RevID: " + m_objectID + " : " + m_revision + "]";
        }

        //
        // Protected interface
        //
        protected void writeGuts(Command cmd) throws IOException {
            // revision struct
            cmd.writeInt(m_objectID);           // int
            // Writes two ints, object ID first. Swapping these lines changes the bytes written for
            // the struct.
            cmd.writeInt(m_revision);           // int
        }

        //
        // Data
        //
        private int m_objectID;
        private int m_revision;
    }

    /**
     * Construct a MergePoint instance from a pair of Revision instances.
     * @param source The Revision that was merged
     * @param target The Revision that was merged into
     */
    MergePoint(Revision source, Revision target) {
    	// Goes through the setters so that both arguments get the null check.
    	setSource(source);
    	setTarget(target);
    }

    /**
     * Return the source revision of this MergePoint instance.
     * @return Revision the source Revision
     */
    public Revision getSource() {
        return m_source;
    }

    /**
     * Assign a new value to this MergePoint's source Revision.
     * @param source a Revision instance
     */
    void setSource(Revision source) {
        if (source == null) {
            // Source and target report the same argument name, "Revision", on null.
            Assert.nullArgument("Revision");
        }
        m_source = source;
    }

    /**
     * Return the target revision of this MergePoint instance.
     * @return Revision the target Revision
     */
    public Revision getTarget() {
        return m_target;
    }

    /**
     * Assign a new value to this MergePoint's target Revision.
     * @param target a Revision instance
     */
    void setTarget(Revision target) {
        if (target == null) {
            Assert.nullArgument("Revision");
        }
        m_target = target;
    }

    //
    // Data members
    //
    private Revision m_source;
    private Revision m_target;
}
