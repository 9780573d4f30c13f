package com.cylavan;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class is used to parse the XML file that contains the settings for the
 * MPX client.
 * 
 *  <p>The following elements are recognized:
 *  <li> CylaVan: Root element
 *  <li> CylaVanMPXClient: Root of recognized MPX client elements
 *  <li> ServerProfiles: Contains for ServerProfile elements
 *  <li> ServerProfile: Contains ServerDescription and MPXProfileName elements
 *  <li> ServerDescription: Returns the description of the server.
 *  <li> MPXProfileName: Returns the name of the profile for the server.
 *  
 *  <p> Example XML - StarbaseMPXClient is also accepted in place of CylaVanMPXClient
 *  <code>
 *  	CylaVan (root)
 *  		|
 *  		|-- CylaVanMPXClient
 *   				|
 *   				|-- ServerProfiles
 *   					  |
 *  				    	|--- ServerProfile
 *  							   |
 * 								    |-- ServerDescription
 * 								    | 
 *    								|-- MPXProfileName
 *  </code>
 */
abstract class MPXClientSettingsParser {
	/** All of these are local to this class and don't need to be localized */
	static final String ELT_ROOT = "CylaVan";
	/**
	 * The expected nesting is CylaVan, then CylaVanMPXClient (or StarbaseMPXClient),
	 * ServerProfiles, ServerProfile, then its two children.
	 */
	static final String ELT_MPXROOT = "CylaVanMPXClient";
	static final String ELT_PROFILE_LIST = "ServerProfiles";
	static final String ELT_PROFILE = "ServerProfile";
	static final String ELT_SERVER_NAME = "ServerDescription";
	static final String ELT_PROFILE_NAME = "MPXProfileName";
	static final String ELT_MPXROOT_OLD = "StarbaseMPXClient";

	private static final class Handler extends DefaultHandler {
		MPXClientSettingsParser m_parser;

		/**
		 * Number of currently open elements: 0 before the root, 4 inside a ServerProfile.
		 */
		private int depth = 0;

		private StringBuffer m_buffer = null;

		private String m_description = null;

		private String m_profileName = null;

		private boolean m_bDescription = false;

		private boolean m_bProfileName = false;

		public Handler(MPXClientSettingsParser parser) {
			m_parser = parser;
		}

		private void expected(String s1, String s2) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("CYLAVAN_XML_EXPECTED_BEGINNING_TAG_FMT",
				Res.formatKey("CYLAVAN_XML_EXPECTED_BEGINNING_TAG_FMT", new Object[]{s1, s2}));
		}

		public void startElement(String uri, String localName, String qName, Attributes attrs) {
			// Inside a ServerProfile the first child must be ServerDescription and the second
			// MPXProfileName; a third child is rejected.
			if (depth == 4) {
				if (m_description == null) {
					if (!qName.equals(ELT_SERVER_NAME)) {
						expected(ELT_SERVER_NAME, qName);
					}
					// A non-null buffer turns on text collection, so only text inside these two
					// child elements is kept.
					m_buffer = new StringBuffer();
					m_bDescription = true;
				} else {
					if (m_profileName != null) {
						throw new ProtocolException.CommandExceptionEx().nwSDKRE("CYLAVAN_XML_UNEXPECTED_ENDING_TAG_FMT",
							Res.formatKey("CYLAVAN_XML_UNEXPECTED_ENDING_TAG_FMT", new Object[]{ELT_PROFILE, qName}));
					}
					if (!qName.equals(ELT_PROFILE_NAME)) {
						expected(ELT_PROFILE_NAME, qName);
					}
					m_buffer = new StringBuffer();
					m_bProfileName = true;
				}
			} else if (depth == 3) {
				if (!qName.equals(ELT_PROFILE)) {
					expected(ELT_PROFILE, qName);
				}
			} else if (depth == 2) {
				if (!qName.equals(ELT_PROFILE_LIST)) {
					expected(ELT_PROFILE_LIST, qName);
				}
			} else if (depth == 1) {
				// Both root names are accepted, but the error message names only
				// CylaVanMPXClient.
				if (!qName.equals(ELT_MPXROOT) && !qName.equals(ELT_MPXROOT_OLD)) {
					expected(ELT_MPXROOT, qName);
				}
			} else if (depth == 0) {
				if (!qName.equals(ELT_ROOT)) {
					expected(ELT_ROOT, qName);
				}
			} else {
				// Any element nested below the ServerProfile children is rejected.
				throw new ProtocolException.CommandExceptionEx().nwSDKRE("SUB_ELEMENT_NOT_ALLOWED_FMT",
					Res.formatKey("SUB_ELEMENT_NOT_ALLOWED_FMT", new Object[]{qName}));
			}
			depth++;
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
			if (m_buffer != null) {
				// The parser may deliver one element's text in several calls, so the pieces are
				// appended.
				m_buffer.append(ch, start, length);
			}
		}

		public void endElement(String uri, String localName, String qName) {
			// depth is decremented first, so 4 here means a ServerProfile child just closed and 3
			// means a ServerProfile closed.
			depth--;

			if (depth == 4 && m_buffer != null) {
				// The text is trimmed, e.g. " Main " becomes "Main"; an empty element gives "",
				// which still counts as present.
				String value = m_buffer.toString().trim();
				if (m_bDescription) {
					m_description = value;
				} else if (m_bProfileName) {
					m_profileName = value;
				}
				m_buffer = null;
				m_bDescription = false;
				m_bProfileName = false;
			} else if (depth == 3) {
				if (m_description == null) {
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("CYLAVAN_XML_MISSING_TAG_FMT",
						Res.formatKey("CYLAVAN_XML_MISSING_TAG_FMT", new Object[]{ELT_SERVER_NAME, ELT_PROFILE}));
				} else if (m_profileName == null) {
					throw new ProtocolException.CommandExceptionEx().nwSDKRE("CYLAVAN_XML_MISSING_TAG_FMT",
						Res.formatKey("CYLAVAN_XML_MISSING_TAG_FMT", new Object[]{ELT_PROFILE_NAME, ELT_PROFILE}));
				}

				// Profiles are reported one at a time in document order; both fields are then
				// reset for the next ServerProfile.
				m_parser.loadProfile(m_description, m_profileName);
				m_description = null;
				m_profileName = null;
			}
		}
	}

	/**
	 * Construct a MPXClientSettingsParser.
	 */
	protected MPXClientSettingsParser() {
	}

	/**
	 * This routine parses the specified file containing the
	 * XML.
	 * 
	 * @param f the File that contains the XML.
	 * 
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public void parse(File f) throws FileNotFoundException, IOException {
		InputStream input = null;
		try {
			// The file is read through a 64 KB (0x10000) buffer.
			input = new BufferedInputStream(new FileInputStream(f), 0x10000);
			DefaultHandler handler = new Handler(this);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// External entities are not resolved.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(input, handler);
		} catch (SAXException e) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("CYLAVAN_XML_INVALID_FORMAT_FMT",
				Res.getString("CYLAVAN_XML_INVALID_FORMAT_FMT"), e);
		} catch (ParserConfigurationException e) {
			throw new ProtocolException.CommandExceptionEx().nwSDKRE("CYLAVAN_XML_UNEXPECTED_ERROR_PARSING",
				Res.getString("CYLAVAN_XML_UNEXPECTED_ERROR_PARSING"), e);
		} finally {
			// The stream is closed even when parsing fails; if the file cannot be opened, the
			// FileNotFoundException propagates unwrapped.
			if (input != null) input.close();
		}
	}

	/**
	 * This routine is called when the server description and MPX profile name
	 * of a profile have been successfully parsed.
	 * 
	 * @param description the server description.
	 * @param profileName the MPX profile name.
	 */
	protected abstract void loadProfile(String description, String profileName);
}
