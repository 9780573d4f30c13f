/*
 * Builds the list of source-control keywords for one file revision. A Keywords object holds an
 * ordered Vector of File.Keyword objects: either empty placeholders from initBlank, or values
 * filled by setFrom from KeywordValues read off a Command, the file, its revision history and user
 * and view name tables. Each keyword finds its "$Name...$" token in text through matches and
 * rebuilds it through expand. SimpleKeyword handles one-line values, and MultiLineKeyword adds an
 * optional "[n]" limit for Log, LogUTC and History, whose entries LogLine lays out as
 * word-wrapped, column-aligned comment lines. MultiLineKeyword.matches stores the parsed limit in
 * fields that expand later reads, so matches must run before expand on the same instance.
 */
package com.cylavan;

import com.cylavan.util.DateTime;
import com.cylavan.util.DateTimeFormat;
import com.cylavan.util.XMLUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;
import java.util.Vector;

final class Keywords
{
	/**
	 * Value given to the Log, LogUTC and History keywords, whose text comes from their lines
	 * rather than from a stored value.
	 */
	private static final String EMPTY_STRING = "";

	/*
	 * KeywordValues -- A class to hold the values of item/revision keywords...they
	 *                                are read from the input stream via the command.
	 * Central to getting keyword values from server.
	 */
	static final class KeywordValues
	{
		private static final String EMPTY = "";

		public String m_author;
		public String m_header;
		public String m_locker;
		public String m_workfile;
		public String m_project;
		public String m_folder;
		/**
		 * Path revision of the item; stays -1 unless read replaces it.
		 */
		public int m_revision;
		/**
		 * Time as the double that DateTime takes; 0.0 until read fills it.
		 */
		public double m_date;
		public String [] m_log;
		public String [] m_reason;

		/**
		 * Every string starts empty and every array starts with zero length, so setFrom can call
		 * m_locker.length() and dump can loop even on an object that read never filled.
		 */
		public KeywordValues()
		{
			// defaults...
			m_author = "";
			m_header = "";
			m_locker = "";
			m_workfile = "";
			m_project = "";
			m_folder = "";
			m_revision = -1;
			m_date = 0.0;
			m_log = new String[0];
			m_reason = new String[0];
		}

		/**
		 * Read the keyword values from the series.  The reading has to be kept in the
		 * same order as the writing
		 */
		public static KeywordValues read(Command cmd) throws IOException
		{
			KeywordValues kw = new KeywordValues();

			kw.m_author        = cmd.readString();
			kw.m_header        = cmd.readString();
			kw.m_locker        = cmd.readString();
			kw.m_workfile    = cmd.readString();
			kw.m_project       = cmd.readString();
			kw.m_folder        = cmd.readString();
			kw.m_revision      = cmd.readInt();
			kw.m_date          = cmd.readTime();

			// Each array is preceded by its own count. A count of zero gives an empty array and
			// reads no strings, and a negative count makes the array creation throw
			// NegativeArraySizeException.
			int logCount       = cmd.readInt();
			kw.m_log           = new String[logCount];

			for (int i=0;i<logCount;i++)
				kw.m_log[i] = cmd.readString();

			int reasonCount    = cmd.readInt();
			kw.m_reason        = new String[reasonCount];

			for (int ii=0;ii<reasonCount;ii++)
				kw.m_reason[ii] = cmd.readString();

			return kw;
		}

		/**
		 * Prints one line per field, with the date both as the raw double and as a DateTime, and
		 * each log and reason entry with its index.
		 */
		public void dump(PrintStream ps)
		{
			ps.println("===== Keyword Values =====");
			ps.println("Author: " + m_author);
			ps.println("Header: " + m_header);
			ps.println("Locker: " + m_locker);
			ps.println("WorkFile: " + m_workfile);
			ps.println("Project: " + m_project);
			ps.println("Folder: " + m_folder);
			ps.println("Revision: " + m_revision);
			ps.println("Date: " + m_date + " " + new DateTime(m_date));
			for (int i = 0; i < m_log.length; i++)
				ps.println("Log [" + i  + "]: " + m_log[i]); 
			for (int i = 0; i < m_reason.length; i++)
				ps.println("Reason [" + i  + "]: " + m_reason[i]); 
			ps.println("===== End Keyword Values =====");
		}
	}

	/**
	 * A new Keywords already holds the full list of names with empty values, before any revision
	 * data is known.
	 */
	public Keywords()
	{
		initBlank();
	}

	/**
	 * Takes the full user list from the file's server and passes it on, so author names can be
	 * looked up by ID.
	 */
	public void setFrom(File file, KeywordValues vals, ItemRevisionEX[] history, View [] views) throws IOException
	{
		setFrom(file, vals, history, views, file.getServer().getUsers());
	}

	/**
	 * Turns the view and user arrays into Integer-keyed name tables; if two entries share an ID,
	 * the later one replaces the earlier. The Hashtable overload then does the real work.
	 */
	public void setFrom(File file, KeywordValues vals, ItemRevisionEX[] history, View [] views, User [] users) throws IOException
	{
		Hashtable viewTable = new Hashtable();
		Hashtable userTable = new Hashtable();
		for (int i = 0; i < views.length; i++)
			viewTable.put(new Integer(views[i].getViewID()), views[i].getName());
		for (int j = 0; j < users.length; j++)
		{
			User user = users[j];
			userTable.put(new Integer(user.getID()), user.getName());
		}
		setFrom(file, vals, history, userTable, viewTable);
	}

	/**
	 * Returns an empty string when the server finds no user with this ID.
	 */
	private String getUserName(Server server, int userid)
	{
		User user = server.findUser(userid);
		if (user != null)
			return user.getName();
		else
			return "";
	}

	/**
	 * Rebuilds the list from scratch, so keywords from an earlier call never linger; the names
	 * added are the same sixteen that initBlank adds.
	 */
	public void setFrom(File file, KeywordValues vals, ItemRevisionEX[] history, Hashtable userTable, Hashtable viewTable) throws IOException
	{
		clear();

		String baseName = file.getName();
		DateTime tme = new DateTime(vals.m_date);
		String author = vals.m_author;
		String locker = vals.m_locker;
		// When the server sent no locker, the file's EXCLUSIVE_LOCKER default is read as an
		// Integer user ID. -1 leaves the locker empty, and any other ID becomes that user's name,
		// or stays empty if the user is unknown.
		if (locker.length() == 0)
		{
		    Object obj = file.getDefaultValue(file.getProperties().EXCLUSIVE_LOCKER);		    
                    if (obj != null)
                    {
			Integer possibleID = (Integer)obj;
			if (possibleID.intValue() != -1)
				locker = getUserName(file.getServer(), possibleID);
		    }
		}

		int rev = vals.m_revision;

		add(new NoKeywords());
		add(new SimpleKeyword("Workfile", baseName));
		// A disembodied file gets empty Subproject, Folder and Project values, so both branches
		// add the same names.
		if (!file.isDisembodied())
		{
			add(new SimpleKeyword("Subproject", file.getParentFolder().getName()));
			add(new SimpleKeyword("Folder", file.getParentFolder().getName()));
			add(new SimpleKeyword("Project", file.getView().getProject().getName()));
		}
		else
		{
			add(new SimpleKeyword("Subproject",""));
			add(new SimpleKeyword("Folder",""));
			add(new SimpleKeyword("Project",""));
		}
		add(new SimpleKeyword("Author", author));
		add(new SimpleKeyword("Revision", Integer.toString(rev)));
		add(new SimpleKeyword("Date", formatDate(tme,false)));
		add(new SimpleKeyword("DateUTC", formatDate(tme, true)));
		add(new SimpleKeyword("Locker", locker));

		Vector	logLines = new Vector(); 
		Vector	history2Lines = new Vector(); 
		// Keeps only history entries at or below the current revision, in array order; with rev 3
		// and path revisions 1 to 5, entries 1, 2 and 3 are kept. Each kept entry yields both a
		// LogLine and a HistoryLine with the same data.
		for (int i = 0; i < history.length; i++)
		{
			ItemRevisionEX hist = history[i];
			if (rev >= hist.m_pathRevision)
			{
				LogLine line = new LogLine();
				line.setVersion(hist.m_pathRevision);
				line.setViewName(viewName(hist.m_viewID, viewTable));
				line.setDotNotation(hist.m_dotNotation);
				line.setDateTime(new DateTime(hist.m_time));
				line.setAuthor(userName(hist.m_userID, userTable));
				line.setComment(hist.m_comment);
				logLines.addElement(line);

				HistoryLine hisLine = new HistoryLine();
				hisLine.setVersion(hist.m_pathRevision);
				hisLine.setViewName(viewName(hist.m_viewID, viewTable));
				hisLine.setDotNotation(hist.m_dotNotation);
				hisLine.setDateTime(new DateTime(hist.m_time));
				hisLine.setAuthor(userName(hist.m_userID, userTable));
				hisLine.setComment(hist.m_comment);
				history2Lines.addElement(hisLine);
			}
		}

		// Log and LogUTC share one array of lines; only the flag passed at construction decides
		// which date format is used when they expand.
		LogLine[] logArray = (LogLine[])logLines.toArray(new LogLine[logLines.size()]);
		add(new LogKeyword(logArray, false));
		add(new LogKeyword(logArray, true));
		// History gets only the first kept entry, or null when none was kept, in which case its
		// expansion writes no line.
		add(new HistoryKeyword(history2Lines.size() == 0 ? null : (HistoryLine)history2Lines.get(0)));

		// Headers don't escape any embedded \r\n or special HTML characters.
	    add(new SimpleKeyword("Header",
							  baseName + ", " + Integer.toString(rev) + ", " +
							  formatDate(tme, false) + ", " + author));

	    // Same as Header, except that the date is in UTC.
	    add(new SimpleKeyword("HeaderUTC",
							  baseName + ", " + Integer.toString(rev) + ", " +
							  formatDate(tme, true) + ", " + author));
			
		// Dot notation of the history entry whose path revision equals rev. If several entries
		// match, the last one wins, and if none matches, the value stays empty.
		String vRev = "";
		for (int i = 0; i < history.length; i++)
		{
			ItemRevisionEX hist = history[i];
			if (rev == hist.m_pathRevision)
			{
				vRev = hist.m_dotNotation;
			}
		}

		// With a base name "a.c", dot notation "1.3" and author "bob", this gives "a.c,v 1.3, "
		// followed by the UTC date, ", bob".
		add(new SimpleKeyword("Id",
							  baseName + ",v " + vRev + ", " + 
							  formatDate(tme, true) + ", " + author));
	}

	/**
	 * Returns "" for an ID not in the table, so LogLine fields never hold null.
	 */
	private String viewName(int viewID, Hashtable viewTable) throws IOException
    {
		Integer id = new Integer(viewID);

		String value = (String)viewTable.get(id);
		if (value == null)
			value = "";
		return value;
    }

	/**
	 * Same rule as viewName: a missing user ID gives an empty author.
	 */
	private String userName(int userID, Hashtable userTable) throws IOException
    {
		Integer id = new Integer(userID);
		String value = (String) userTable.get(id);
		if (value == null)
			value = "";
		return value;
    }

	/**
	 * Shared formatter, used only by the local branch of formatDate.
	 */
	private static DateTimeFormat LOCAL_FORMAT = DateTimeFormat.getLocalDateTimeInstance();
	
	/**
	 * Keywords in the order add was called; getKeywords returns them in that order.
	 */
	Vector m_keywords = new Vector();

	/**
	 * Copies the current references into a new array sized to the list; later add or clear calls
	 * do not change an array that was already returned.
	 */
	public File.Keyword [] getKeywords()
	{
		Vector keywordsCopy = m_keywords;
		File.Keyword[] kwArray = new  File.Keyword[keywordsCopy.size()];
		return (File.Keyword[])keywordsCopy.toArray(kwArray);
	}

	public void add(File.Keyword keyword)
	{
		m_keywords.addElement(keyword);
	}

	public void clear()
	{
		m_keywords.removeAllElements();
	}

	/**
	 * Adds the same sixteen names that setFrom adds, all with empty values. History gets a default
	 * HistoryLine here rather than null.
	 */
	public void initBlank()
	{
		clear();

		add(new NoKeywords());
		add(new SimpleKeyword("Workfile", ""));
		add(new SimpleKeyword("Subproject", ""));
		add(new SimpleKeyword("Folder", ""));
		add(new SimpleKeyword("Project", ""));
		add(new SimpleKeyword("Author", ""));
		add(new SimpleKeyword("Revision", ""));
		add(new SimpleKeyword("Date", ""));
		add(new SimpleKeyword("DateUTC", ""));
		add(new SimpleKeyword("Header", ""));
		add(new SimpleKeyword("HeaderUTC", ""));
		add(new SimpleKeyword("Locker", ""));
		add(new SimpleKeyword("Id", ""));
		add(new LogKeyword(new LogLine[0], false));
		add(new LogKeyword(new LogLine[0], true));
		add(new HistoryKeyword(new HistoryLine()));
	}

    /**
     * The UTC branch builds a new GMT formatter on each call, and its pattern always gives a
     * 20-character string shaped "yyyy-MM-dd HH:mm:ssZ". LogLine pads that string to 21
     * characters.
     */
    public static String formatDate(DateTime d, boolean utc)
	{
		if (utc)
		{
			final SimpleTimeZone gmt = new SimpleTimeZone(0, "GMT");
			final DateFormat formatter = new SimpleDateFormat("yyyy'-'MM'-'dd' 'HH':'mm':'ss'Z'");
			formatter.setTimeZone(gmt);
			return formatter.format(new Date(d.toJavaMsec()));
		}
		else
		{
			// Local dates go through the shared LOCAL_FORMAT.
			return LOCAL_FORMAT.format(d);
		}
    }

	//
	// Classes to implement various keyword types
	//
	
	static class SimpleKeyword implements File.Keyword
	{
		/**
		 * Keyword name without the '$' signs; matches compares it right after the opening '$'.
		 */
		private String m_name;
		private String m_value;

		public SimpleKeyword(String name, String value)
		{
			m_name = name;
			m_value = value;
		}

		public String getName()
		{
			return m_name;
		}

		public String getValue()
		{
			return m_value;
		}

		/**
		 * Only NoKeywords overrides this to return true.
		 */
		public boolean getStopExpanding()
		{
			return false;
		}

		/**
		 * Returns true if last returned endIndex in keyword string can span
		 * more than one line.
		 *
		 * @return false
		 */
		public boolean getIsMultiLine()
		{
			return false;
		}

		/*
		 * Returns true if a keyword is detected. If so endIndex is
		 * set to 1 + last character of the keyword
		 */
		public boolean matches(String text, int startIndex, int[] rEndIndex)
		{
			// startIndex is the index of the opening '$'.
			String name = getName();
			final int remaining = text.length() - startIndex;
			final int length = name.length();

			// Makes sure the character just after the name exists. For "$Revision$" at startIndex
			// 0, the length is 8 and 10 characters remain, so the test passes and charAt(9) is in
			// range.
			if (length + 2 > remaining)
				return false;

			if (!text.regionMatches(startIndex + 1, name, 0, length))
				return false;

			final int lastNameCharIndex = startIndex + length + 1;

			// Checking the character after the name keeps "Date" from matching "$DateUTC$", since
			// 'U' follows the name there. The stored end index is that of the closing '$', here 9.
			if (text.charAt(lastNameCharIndex) == '$')
			{
				rEndIndex[0] = lastNameCharIndex;
				return true;
			}
			// For "$Revision: 5 $", the ':' is at 9 and the closing '$' is at 13, which is stored.
			// If no '$' follows, the result is false, because a simple keyword is not multi-line.
			if (text.charAt(lastNameCharIndex) == ':')
			{
				final int endIndex = text.indexOf('$', lastNameCharIndex);
				rEndIndex[0] = endIndex;
				if ((endIndex != -1) || getIsMultiLine())
					return true;
			}
			return false;
		}

        /**
         * prefix and eol are not used here. The result has no leading '$': "Revision: 5$" when
         * expanded, or "Revision$" when doExpand is false. The three extra characters of capacity
         * cover ": " and '$'.
         */
        public String expand(String prefix, String eol, boolean doExpand)
		{
			final StringBuffer buffer = new StringBuffer(m_name.length() +  m_value.length() + 3);
			buffer.append(m_name);
			if (doExpand)
			{
				buffer.append(": ");
				buffer.append(m_value);
			}
			buffer.append('$');

			return buffer.toString();
		}

		/**
		 * Escapes both the name and the value, so quotes or angle brackets in a value cannot break
		 * the attribute.
		 */
		public String getXMLString()
		{
			final StringBuffer buffer = new StringBuffer();

			buffer.append("<keyword ");
			buffer.append("name=\"");
			XMLUtils.writeEscaped(getName(), buffer);
			buffer.append("\"");
			buffer.append(" value=\"");
			XMLUtils.writeEscaped(getValue(), buffer);
			buffer.append("\"");
			buffer.append("/>");

			return buffer.toString();
		}
	}

	/**
	 * Marker keyword. getStopExpanding returns true, and it always expands to "NoKeywords$",
	 * whatever doExpand is.
	 */
	private static final class NoKeywords extends SimpleKeyword
	{
		public NoKeywords()
		{
			super("NoKeywords", "");
		}

		public boolean getStopExpanding()
		{
			return  true;
		}

        public String expand(String prefix, String eol, boolean doExpand)
		{
			return getName()  + "$";
		}
	}

	//
	// MultiLineKeyword -- Abstract base class for keywords that may
	// span multiple lines
	//

	static abstract class MultiLineKeyword extends SimpleKeyword
	{
		/**
		 * Set by matches, through isValidLength, and read by the subclasses' expand, so they hold
		 * whatever the last match on this instance found.
		 */
		protected boolean m_hasMax = false;
		protected int m_max = -1;

		
		public MultiLineKeyword(String name, String value)
		{
			super(name,value);
		}

		public boolean getIsMultiLine()
		{
			return true;
		}

		/**
		 * Both fields are reset first, so a failed match leaves no limit from an earlier token.
		 */
		public boolean matches(String text, int startIndex, int[] rEndIndex)
		{
			m_hasMax = false;
			m_max = -1;

			String name = getName();
			final int remaining = text.length() - startIndex;
			final int length = name.length();

			if (length + 2 > remaining)
				return false;

			if (!text.regionMatches(startIndex + 1, name, 0, length))
				return false;

			// Index of the first character after the name; the text from here up to ':' or '$'
			// must be blank or a "[n]" limit.
			final int afterNameIndex = startIndex + name.length() + 1;

			// Optional "[n]" length between the name and the ':' or '$'
			final int colonIndex = text.indexOf(':', afterNameIndex);
			// The ':' form is tried first. For "$Log[3]: ...", the text "[3]" sets a limit of 3.
			// The end index is the next '$' after the colon and may be -1, which still counts as a
			// match for a multi-line keyword. Because the ':' search is not bounded by '$', a
			// later colon can be found; the text before it then fails the check, and the '$' form
			// is tried.
			if (colonIndex != -1 && isValidLength(text.substring(afterNameIndex, colonIndex)))
			{
				rEndIndex[0] = text.indexOf('$', colonIndex);
				return true;
			}

			// The '$' form is "$Log$" or "$Log[2]$". For "$LogUTC$" with the name "Log", the text
			// "UTC" fails the check, so Log never claims LogUTC.
			final int dollarIndex = text.indexOf('$', afterNameIndex);
			if (dollarIndex != -1 && isValidLength(text.substring(afterNameIndex, dollarIndex)))
			{
				rEndIndex[0] = dollarIndex;
				return true;
			}
			return false;
		}

		/**
		 * Resets the limit fields itself, so a failed ':' attempt does not pass its values on to
		 * the '$' attempt.
		 */
		private boolean isValidLength(String lengthSpec)
		{
			m_hasMax = false;
			m_max = -1;

			String trimmed = lengthSpec.trim();
			if (trimmed.length() == 0)
				return true;

			// "[]" is rejected, because its length is not greater than 2.
			if (trimmed.startsWith("[") && trimmed.endsWith("]") && trimmed.length() > 2)
			{
				String number = trimmed.substring(1, trimmed.length() - 1);
				try
				{
					int max = Integer.parseInt(number);
					// Only a number above 1 turns the limit on. With "[1]", m_max is 1 but
					// m_hasMax stays false, so expand writes neither "[1]" nor a cap. Non-numeric
					// text such as "[abc]" is still accepted, with no limit.
					if (max > 1)
						m_hasMax = true;
					m_max = max;
					return true;
				}
				catch (NumberFormatException e)
				{
					return true;
				}
			}
			return false;
		}

		/**
		 * Only HistoryKeyword gives this a body; the LogKeyword version adds nothing.
		 */
		protected abstract void append(File.KeywordReader kr, StringBuffer buffer, boolean utc) throws IOException;
	}

	/**
	 * One history entry, laid out as fixed-width columns followed by its word-wrapped comment.
	 */
	static class LogLine
	{
		private static final String EMPTY_STRING = "";
		private static final String TAB = "\t";
		private static final String SPACE = " ";
		private static final String CR = "\r";
		private static final String LF = "\n";
		private static final String WHITE = " \t\r\n";

		private int m_Version;
		private String m_ViewName = EMPTY_STRING;
		private String m_Dot = EMPTY_STRING;
		private DateTime m_Date = DateTime.now();
		private String m_Author = EMPTY_STRING;
		private String m_Comment = EMPTY_STRING;

		/**
		 * Column widths for the header: version 5, view 10, a space, dot notation 12, date 21
		 * (UTC) or 23 (local), author 15 and a space, which is 65 characters in UTC. pad never
		 * truncates, so a longer value pushes the later columns to the right.
		 */
		private int m_nMaxColumnWidth = 80;
		private int m_nVersionWidth = 5;
		private int m_nViewWidth = 10;
		private int m_nDotWidth = 12;
		private int m_nDateWidth;
		private int UTC_DATE_WIDTH = 21;
		private int LOCAL_DATE_WIDTH = 23;
		private int m_nAuthorWidth = 15;
		private int m_firstCommentWidth = 0;
		private int m_restCommentWidth = 0;

		public LogLine()
		{
		}

		public void setVersion(int version)
		{
			m_Version = version;
		}

		public void setViewName(String viewName)
		{
			m_ViewName = viewName;
		}

		public void setDotNotation(String dot)
		{
			m_Dot = dot;
		}

		public void setDateTime(DateTime date)
		{
			m_Date = date;
		}

		public void setAuthor(String author)
		{
			m_Author = author;
		}

		public void setComment(String comment)
		{
			m_Comment = comment;
		}

		/**
		 * Continuation lines are indented by 6 spaces after the prefix, one more than the version
		 * column.
		 */
		private int commentIndent()
		{
			return 1 + m_nVersionWidth;
		}

		/**
		 * The widths are instance fields recomputed on each call, and insertWord reads them.
		 */
		String format(String prefix, String eol, boolean utc)
		{
			m_nDateWidth = utc ? UTC_DATE_WIDTH : LOCAL_DATE_WIDTH;

			// The first line has room for the full width minus the prefix and one space; with a
			// two-character prefix such as " *", that is 80 - 3 = 77.
			m_firstCommentWidth = m_nMaxColumnWidth - (prefix.length() + 1);
			if (m_firstCommentWidth < 0)
				m_firstCommentWidth = 0;

			// Later lines also lose the indent: 80 - (1 + 2 + 6) = 71 for the same prefix. A long
			// prefix drives both widths to 0 rather than below it.
			m_restCommentWidth = m_nMaxColumnWidth - (1 + prefix.length() + commentIndent());
			if (m_restCommentWidth < 0)
				m_restCommentWidth = 0;

			final int prefixLength = prefix.length();

			// The header columns and the comment are wrapped as one run of text, so a long header
			// can already push the comment onto a continuation line.
			StringBuffer header = new StringBuffer(m_nMaxColumnWidth);
			header.append(pad(Integer.toString(m_Version), m_nVersionWidth));
			header.append(pad(m_ViewName, m_nViewWidth));
			header.append(SPACE);
			header.append(pad(m_Dot, m_nDotWidth));
			header.append(dateString(utc));
			header.append(pad(m_Author, m_nAuthorWidth));
			header.append(SPACE);

			StringBuffer buffer = new StringBuffer(m_nMaxColumnWidth);
			buffer.append(prefix);
			buffer.append(SPACE);
			buffer.append(commentString(header.toString(), prefixLength, prefix, eol));
			buffer.append(eol);

			return buffer.toString();
		}

		private String dateString(boolean utc)
		{
			return pad(Keywords.formatDate(m_Date, utc), m_nDateWidth);
		}

		/**
		 * Trailing spaces are trimmed before the break, then the next line begins with the prefix
		 * and the indent. column is reset by the callers and does not count the indent, which the
		 * rest width already allows for.
		 */
		private void addEOL(StringBuffer buffer, int indent, String prefix, String eol)
		{
			trim(buffer);
			buffer.append(eol);
			buffer.append(prefix);
			for (int i = 0; i < indent; i++)
				buffer.append(SPACE);
		}

		// Removes trailing spaces
		private void trim(StringBuffer buffer)
		{
			if (buffer.length() == 0)
				return;

			while (buffer.charAt(buffer.length() - 1) == ' ')
				buffer.setLength(buffer.length() - 1);
		}

		// Word-wraps the header and comment to the column width
		private String commentString(String header, int prefixLength, String prefix, String eol)
		{
			String text = header + m_Comment;
			// With returnDelims set to true, every space, tab, CR and LF comes back as its own
			// one-character token, so insertWord can see line breaks and single spaces.
			StringTokenizer tokenizer = new StringTokenizer(text, WHITE, true);
			StringBuffer buffer = new StringBuffer(text.length());

			int indent = commentIndent();
			// One-element arrays act as mutable holders, so insertWord can update the column and
			// the current width across calls.
			int[] width = { m_firstCommentWidth };
			int[] column = { 0 };
			String prevToken = null;

			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				insertWord(buffer, token, prevToken, prefix, indent, eol, column, width);
				prevToken = token;
			}

			return buffer.toString();
		}

		/**
		 * A lone CR, a lone LF and a CR LF pair each make one line break; consecutive LFs make
		 * blank continuation lines.
		 */
		private void insertWord(StringBuffer buffer, String word, String prevWord, String prefix, int indent, String eol,
				int[] column, int[] width)
		{
			if (word.equals(CR))
			{
				addEOL(buffer, indent, prefix, eol);
				width[0] = m_restCommentWidth;
				column[0] = 0;
			}
			else if (word.equals(LF))
			{
				// a CR LF pair makes just one line break
				if (!CR.equals(prevWord))
				{
					addEOL(buffer, indent, prefix, eol);
					width[0] = m_restCommentWidth;
					column[0] = 0;
				}
			}
			else
			{
				// A tab counts as a single space.
				if (TAB.equals(word))
					word = SPACE;

				// skip spaces at the start of a line
				if (column[0] != 0 || !SPACE.equals(word))
				{
					String rest = word;
					String[] parts = new String[2];
					// Places the word in pieces until nothing is left; each pass either fits a
					// head on the current line or moves to a new one.
					while (rest.length() > 0)
					{
						int room = width[0] - column[0];
						if (room < 0)
							room = 0;

						// With width 71 and column 68, room is 3. A 6-character word gets no head,
						// so it goes whole onto a new line with column 6. A 100-character word
						// gets a 2-character head, then a 70-character piece, then the last 28
						// characters.
						split(rest, room, width[0], parts);
						String head = parts[0];
						rest = parts[1];

						if (head.length() > 0)
						{
							buffer.append(head);
							column[0] += head.length();
							if (rest.length() > 0)
							{
								addEOL(buffer, indent, prefix, eol);
								width[0] = m_restCommentWidth;
								column[0] = 0;
							}
							continue;
						}

						// Nothing fitted, so the remainder starts a new line.
						addEOL(buffer, indent, prefix, eol);
						width[0] = m_restCommentWidth;
						// A space that would begin the new line is dropped.
						if (SPACE.equals(rest))
							rest = "";
						buffer.append(rest);
						column[0] = rest.length();
						rest = "";
					}
				}
			}
		}

		private void split(String word, int room, int width, String[] parts)
		{
			final int length = word.length();
			// The word goes on the current line only when it is strictly shorter than the room, so
			// a word of exactly the room's length moves to the next line.
			if (length < room)
			{
				parts[0] = word;
				parts[1] = "";
			}
			else if (room != 0 && (length - room > width || length > width))
			{
				// A word longer than the full width is cut to room - 1 characters on this line, so
				// a single huge token is still wrapped.
				parts[0] = word.substring(0, room - 1);
				parts[1] = word.substring(room - 1);
			}
			else
			{
				parts[0] = "";
				parts[1] = word;
			}
		}

		/**
		 * Pads with spaces on the right up to the width; text already at or past the width is
		 * returned unchanged.
		 */
		private String pad(String text, int width)
		{
			final int length = text.length();
			StringBuffer buffer = new StringBuffer(text);
			for (int i = 0; i < width - length; i++)
				buffer.append(SPACE);
			return buffer.toString();
		}

		/**
		 * Wraps the shared field body in a logline element; HistoryLine uses the same body with a
		 * different tag.
		 */
		public String getXMLString()
		{
			final String eol = "\n";
			StringBuffer buffer = new StringBuffer();

			buffer.append("<logline>" + eol);
			buffer.append(getXmlBody(eol));
			buffer.append("</logline>");

			return buffer.toString();
		}

		/**
		 * Each field goes on its own line, indented 8 spaces and XML-escaped. The date is always
		 * written as ISO 8601, whatever date format the keyword uses.
		 */
		protected String getXmlBody(String eol)
		{
			final String indent = "        ";
			StringBuffer buffer = new StringBuffer();

			buffer.append(indent);
			buffer.append("<version>");
			buffer.append(Integer.toString(m_Version));
			buffer.append("</version>" + eol);

			buffer.append(indent);
			buffer.append("<view>");
			XMLUtils.writeEscaped(m_ViewName, buffer);
			buffer.append("</view>" + eol);

			buffer.append(indent);
			buffer.append("<dotnotation>");
			XMLUtils.writeEscaped(m_Dot, buffer);
			buffer.append("</dotnotation>" + eol);

			buffer.append(indent);
			buffer.append("<date>");
			XMLUtils.writeEscaped(m_Date.toISO8601String(), buffer);
			buffer.append("</date>" + eol);

			buffer.append(indent);
			buffer.append("<author>");
			XMLUtils.writeEscaped(m_Author, buffer);
			buffer.append("</author>" + eol);

			buffer.append(indent);
			buffer.append("<comment>");
			XMLUtils.writeEscaped(m_Comment, buffer);
			buffer.append("</comment>" + eol);

			return buffer.toString();
		}
	}

	/**
	 * Expands to the list of kept history entries, with local or UTC dates chosen by the
	 * constructor flag.
	 */
	private static final class LogKeyword extends MultiLineKeyword
	{
		private LogLine[] m_loglines;
		private boolean m_utcDates;

		public LogKeyword(LogLine[] loglines, boolean utcDates)
		{
			super(utcDates ? "LogUTC" : "Log", EMPTY_STRING);
			m_loglines = loglines;
			m_utcDates = utcDates;
		}

        /**
         * With two entries, no limit, prefix "//" and eol "\n", the result is "Log:\n// entry1\n//
         * entry2\n//$". Each entry line comes from LogLine.format, which starts it with the prefix
         * and a space.
         */
        public String expand(String prefix, String eol, boolean doExpand)
		{
			final StringBuffer buffer = new StringBuffer(100);

			buffer.append(getName());
			// The limit read by matches is written back, so it survives the next expansion.
			if (m_hasMax)
			{
				buffer.append("[" + m_max + "]");
			}

			if (doExpand)
			{
				buffer.append(":" + eol);
				final int count = m_loglines.length;
				// With a limit of 3, at most the first three entries are written, in the order
				// setFrom kept them.
				for (int i = 0; i < count && (!m_hasMax || i < m_max); i++)
				{
					buffer.append(m_loglines[i].format(prefix, eol, m_utcDates));
				}
				// The prefix before '$' puts the closing marker on its own comment line.
				buffer.append(prefix);
			}

			buffer.append('$');
			return buffer.toString();
		}

		/**
		 * Each line is indented 4 spaces inside the logkeyword element; a null array gives an
		 * empty element.
		 */
		public String getXMLString()
		{
			StringBuffer buffer = new StringBuffer();
			final String eol = "\n";
			final String prefix = "    ";

			buffer.append("<logkeyword>" + eol);
			if (m_loglines != null)
			{
				for (int i = 0; i < m_loglines.length; i++)
				{
					buffer.append(prefix);
					buffer.append(m_loglines[i].getXMLString());
					buffer.append(eol);
				}
			}
			buffer.append("</logkeyword>");

			return buffer.toString();
		}

		/**
		 * Log adds nothing to the buffer here.
		 */
		protected void append(File.KeywordReader kr, StringBuffer buffer, boolean utc) throws IOException
		{
		}
	}

	/**
	 * Log entry laid out like LogLine, but its two-argument format always uses UTC dates.
	 */
	static final class HistoryLine extends LogLine
	{
		public HistoryLine()
		{
		}

		public String format(String prefix, String eol)
		{
			return super.format(prefix, eol, true);
		}

		public String getXMLString()
		{
			StringBuffer buffer = new StringBuffer();
			final String eol = "\n";

			buffer.append("<historyline>" + eol);
			buffer.append(getXmlBody(eol));
			buffer.append("</historyline>");

			return buffer.toString();
		}
	}


	/**
	 * Expands to at most one entry, the first history entry kept by setFrom, always with UTC
	 * dates.
	 */
	private static final class HistoryKeyword extends MultiLineKeyword
	{
		private HistoryLine m_HistoryLine;

		public HistoryKeyword(HistoryLine hl)
		{
			super("History", EMPTY_STRING);
			m_HistoryLine = hl;
		}

        /**
         * A "[n]" limit is echoed back, but at most one line is written whatever its value.
         */
        public String expand(String prefix, String eol, boolean doExpand)
		{			
			final StringBuffer buffer = new StringBuffer(100);

			buffer.append(getName());
			if (m_hasMax)
			{
				
				buffer.append("[" + m_max +  "]");
			}

			if (doExpand)
			{
				buffer.append(":" + eol);
				// When m_HistoryLine is null, because setFrom kept no entries, only the heading
				// and the closing prefix are written.
				if (m_HistoryLine != null)
				{
					buffer.append(m_HistoryLine.format(prefix, eol));
				}
				buffer.append(prefix);
			}

			buffer.append('$');
			return buffer.toString();
		}

		public String getXMLString()
		{
			StringBuffer buffer = new StringBuffer();
			final String eol = "\n";
			final String prefix = "    ";

			buffer.append("<historykeyword>" + eol);
			if (m_HistoryLine != null)
			{
				buffer.append(prefix);
				buffer.append(m_HistoryLine.getXMLString());
				buffer.append(eol);
			}
			buffer.append("</historykeyword>");

			return buffer.toString();
		}

		// Re-expands the existing multi-line content, separating the
		// entries with the content's end-of-line string.
		protected void append(File.KeywordReader kr, StringBuffer buffer, boolean utc) throws IOException
		{
			// Does nothing unless the content has at least two elements and the reader is in
			// append mode.
			Object[] mlContent = kr.getMultiLineContent();
			if (mlContent.length < 2)
				return;
			
			if (kr.getAppend())
			{
				// Element 1 is an Integer that picks the end-of-line string; this string is
				// written first and then used as the separator.
				String eol = kr.getEOLString(((Integer)mlContent[1]).intValue());
				
				kr.expandToBuffer(eol, buffer);
				int nContent = 2;
				// Strings are taken from even indices starting at 2, and the odd slots after index
				// 1 are not read. With six elements, the output is eol, element 2, eol, element 4,
				// then eol in UTC mode or nothing otherwise.
				for (int i = 2; i < mlContent.length; i+=2)
				{
					kr.expandToBuffer((String)mlContent[i], buffer);
					nContent++;
					if (nContent < mlContent.length)
					{
						String sEOL = eol;
						// Outside UTC mode, the separator is left empty once two or fewer elements
						// remain.
						if (!utc && (mlContent.length - nContent) <= 2)
						{
							sEOL = "";
						}
						kr.expandToBuffer(sEOL, buffer);
						nContent++;
					}
				}
			}
		}
	}

}
