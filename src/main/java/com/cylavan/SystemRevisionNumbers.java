/*
 * Holds the API revision strings known for command revision level 100 and compares a server's
 * revision against them. The static block registers each release through addRevision, which
 * insists on ascending order and inserts at the front, so the list ends newest first.
 * equalOrGreater compares the short revision numbers first and only falls back to dot-notation
 * ancestry when they are equal. chooseAPIRevision returns the requested revision when the server's
 * maximum supports it, otherwise the newest registered revision that it supports.
 */
package com.cylavan;

import com.cylavan.util.Assert;
import com.cylavan.util.DotNotation;

import java.util.Hashtable;
import java.util.Vector;

/**
 * SystemRevisionNumbers contains information about support for
 * various revision numbers.  These numbers correspond to CylaVan Releases
 */

final class SystemRevisionNumbers {
    private SystemRevisionNumbers(){};


  public final static short REV_FORWARD_COMPATIBILITY = 100;

  private static final Hashtable m_revinfo;
  private static final Vector m_commandRevisionLevels;
  // Always holds only REV_FORWARD_COMPATIBILITY.
  private final static short m_supportedRevs[] = { REV_FORWARD_COMPATIBILITY };

  public static final String RELEASE_110 = "1.74";
  public static final String RELEASE_120 = "1.93";
  public static final String RELEASE_125 = "1.99";
  public static final String RELEASE_130 = "1.103";

  /// ///////////////////////////////////////////////////////////////////////////
  // Historical values
  /// ///////////////////////////////////////////////////////////////////////////
  static {
      m_commandRevisionLevels = new Vector();
      m_revinfo = new Hashtable();
      addRevision("11.0.0.49",RELEASE_110);
      addRevision("12.0.0.0",RELEASE_120);
      addRevision("12.5.0.0",RELEASE_125);
      addRevision("13.0.0.0",RELEASE_130);
  }
  private static void addRevision(String productVersion, String dotNotation){
      addRevision(new CommandRevisionLevel(REV_FORWARD_COMPATIBILITY,
        new DotNotation(dotNotation)));
      m_revinfo.put(new Short(REV_FORWARD_COMPATIBILITY),productVersion);
  }
  private static void addRevision(CommandRevisionLevel revLevel){
      // Element 0 is always the most recently added level, so the new level must compare strictly
      // greater than it.
      if((m_commandRevisionLevels.size() > 0) && 
          (((CommandRevisionLevel)m_commandRevisionLevels.elementAt(0)).compareTo(revLevel) >= 0))
      { // revisions must be added in ascending order.
          Assert.internalError("SystemRevisionNumbers.addRevision()");
      }
      // Inserting at index 0 keeps the list newest first, which lets chooseAPIRevision stop at the
      // first supported candidate and still get the highest one.
      m_commandRevisionLevels.insertElementAt(revLevel,0);
  }
  
  public static short[] getSupportedRevs(){
      return m_supportedRevs;
  }
  
  /**
   * A higher lhsRev wins whatever the strings hold. For example, a server at level 100 asked about
   * RELEASE_120 succeeds only if "1.93" is the same as, or an ancestor of, the server's own
   * revision string.
   */
  public static boolean equalOrGreater(short lhsRev, String lhsVer, short rhsRev, String rhsVer){
      if(lhsRev > rhsRev ) return true;
      if(lhsRev == rhsRev) return isSameOrAncestor(rhsVer,lhsVer);
      return false;
  }
  
  private static boolean isSameOrAncestor(String result, String str){
      DotNotation dnChk = new DotNotation(result);
      DotNotation dnStr = new DotNotation(str);
      return dnChk.isAncestorOf( dnStr );
  }
  
  static String chooseAPIRevision(short revNum, String verNum, String requestedVer){
      
      CommandRevisionLevel max = new CommandRevisionLevel(revNum, new DotNotation(verNum));
      
      CommandRevisionLevel requested = null;
      // A null request skips straight to the registered list.
      if(requestedVer != null){
          requested = new CommandRevisionLevel(revNum, new DotNotation(requestedVer));
          if(requested.isSupportedBy(max)){
              return requested.getDotNotation().toString();
          }
      }
      // The array copy is walked newest first. Null comes back when no registered level is
      // supported by the server's maximum.
      Object[] lookingAt = m_commandRevisionLevels.toArray();
      for(int i=0; i< lookingAt.length; i++){
          CommandRevisionLevel candidate = (CommandRevisionLevel) lookingAt[i];
          if(candidate.isSupportedBy(max)){
              return candidate.getDotNotation().toString();
          } 
      }
      return null;
  }
  private final static class CommandRevisionLevel {
      public final static short REV_FORWARD_COMPATIBILITY = 100;
      private final int        m_base;
      private final DotNotation m_level;
      public CommandRevisionLevel(int baseNum, DotNotation dnNum){
          // A base below 100 must come with no level, and a base of 100 or more must come with
          // one. Any other pairing is an internal error.
          if(( baseNum < REV_FORWARD_COMPATIBILITY) != ( dnNum == null ) ){
              Assert.internalError("CommandRevisionLevel(), base="
                + baseNum + ", level=" + dnNum);
          }
          m_base = baseNum;
          m_level = dnNum;
      }
      
      public DotNotation getDotNotation(){
          return m_level;
      }
      public boolean isSupportedBy( CommandRevisionLevel rhs ){
          if( m_base == rhs.m_base){
              // Below level 100 there is no dot notation to compare, so an equal base is enough.
              if( rhs.m_base < REV_FORWARD_COMPATIBILITY){
                  return true;
              } else {
                  return m_level.isAncestorOf( rhs.m_level );
              }
          }
          return false;
      }
      public int compareTo( CommandRevisionLevel rhs){
          return compare(this, rhs);
      }
      public static int compare(CommandRevisionLevel lhs, CommandRevisionLevel rhs){
          int res =  lhs.m_base - rhs.m_base;
          if(res < 0){
              return -1;
          } else if ( res > 0){
              return 1;
          } else { // equal
              // When either level is null, the two count as equal.
              if(lhs.m_level == null || rhs.m_level == null){
                  return 0;
              }
              return lhs.m_level.compareTo(rhs.m_level);
          }
      }
      public String toString(){
          // This produces text such as [100, "1.93"], or just [99] when there is no level.
          StringBuffer res = new StringBuffer();
          res.append('[');
          res.append(m_base);
          if(m_level != null){
              res.append(", \"");
              res.append(m_level.toString());
              res.append("\"");
          }
          res.append(']');
          return res.toString();
      }
  }
}
