/*
 * Reads the encrypted groups2inds.xml asset once and keeps, per group name, a list of its
 * indications and a list of its exceptions. getInstance creates the single instance and calls
 * load, which runs a SAX parse with GroupHandler. The handler's constructor installs fresh maps,
 * and its callbacks fill them as each group closes. The getters then look up those maps by group
 * name and return null for unknown groups.
 */
package at.fenlebex.ralfmuellerbooklet.parser;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.EncryptedAssets;

import com.galmerel.lib.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A utility class that can load group to indications
 * mapping.
 **/
public class GroupIndications {
	
	//singleton instance
	private static GroupIndications instance; 

	//class variables
	private Map<String, ArrayList<String>> indicationsByGroup;
	/**
	 * Holds only groups that had at least one except element.
	 */
	private Map<String, ArrayList<String>> exceptionsByGroup;
	
	/**Don't call this yourself.**/
	private GroupIndications() {
	}

	/**
	 * Anything thrown out of construction or load leaves no instance, so the next call tries
	 * again; exceptions that load catches itself never reach this catch, so an instance is still
	 * returned after them.
	 */
	public static synchronized GroupIndications getInstance() {
		if (instance==null) {
			try {
				Logger.logInfo("Loading groups2inds parser.");
				instance = new GroupIndications();
				instance.load();
			} catch (Throwable e) {
				instance = null;
				return null;
			}
		}
		return instance;
	}
	
	/** Clear instance. */
	public static void clearInstance() {
		// The next getInstance call loads the file again.
		instance = null;
	}
	
	private boolean load() {
		boolean success = false;
		try {
			EncryptedAssets.EncryptedSource stream = EncryptedAssets.openEncryptedStream("groups2inds.xml");
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			SAXParser parser = parserFactory.newSAXParser();
			GroupHandler handler = new GroupHandler();
			// The handler writes straight into indicationsByGroup and exceptionsByGroup as it
			// parses.
			parser.parse(stream.getSource(), handler);
			stream.close();
			success = true;
		} catch (ParserConfigurationException e) {
			Logger.logException(e);
		} catch (SAXException e) {
			Logger.logException(e);
		} catch (IOException e) {
			Logger.logException(e);
		}
		return success;
	}
	
	public ArrayList<String> getIndications(String group) {
		// Returns the stored list itself, or null if the group is unknown.
		return indicationsByGroup.get(group);
	}
	
	public ArrayList<String> getExceptions(String group) {
		return exceptionsByGroup.get(group);
	}

	/**
	 * Handler for groups2inds.xml
	 **/
	private class GroupHandler extends DefaultHandler {
		
		//state
		private ArrayList<String> currentIndications;
		private ArrayList<String> currentExceptions;
		private StringBuilder text;
		private String groupName;
		private String openTag;

		/**
		 * Creating a handler replaces both maps with empty ones, so a fresh load starts from
		 * nothing.
		 */
		public GroupHandler() {
			indicationsByGroup = new HashMap<String, ArrayList<String>>();
			exceptionsByGroup = new HashMap<String, ArrayList<String>>();
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// text is non-null only between the start and end of an ind or except element, so
			// whitespace between structural tags is ignored.
			if (text != null) { //inside a text node
				String value = String.valueOf(ch, start, length);
				if (value.length()>0) {
					text.append(value);
				}
			}
		}
		
		@Override
		public void endDocument() {
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			// openTag is set only for ind and except. Closing that element clears it and falls
			// through to store the text. Any other closing tag inside it is copied back into the
			// text, so <ind>a<b>x</b></ind> stores a<b>x</b>.
			if (openTag!=null && openTag.equals(localName)) {
				openTag = null;
			} else if (openTag!=null && !openTag.equals(localName)) {
				text.append("</");
				text.append(localName);
				text.append(">");
				return;
			}
			if ("groups2inds".equals(localName)) {
				//this should be the closing root node
			} else if ("group".equals(localName)) {
				if (groupName!=null) {
					// A group needs a name and at least one indication; otherwise the error is
					// reported through Logger.logErrorAndThrow.
					if (this.currentIndications==null || this.currentIndications.size()==0) {
						Logger.logErrorAndThrow("No indications specified for the current group.");
					} else {
						indicationsByGroup.put(groupName, this.currentIndications);
					}
					// Empty exception lists are not stored, so getExceptions returns null for such
					// groups.
					if (currentExceptions!=null && currentExceptions.size()>0) {
						exceptionsByGroup.put(groupName, currentExceptions);
					}
				} else {
					Logger.logErrorAndThrow("No group name specified.");
				}
				groupName = null;
			} else if ("ind".equals(localName)) {
				String value = text.toString();
				currentIndications.add(value);
			} else if ("except".equals(localName)) {
				String value = text.toString();
				currentExceptions.add(value);
			} else {
				throw new AppException("Invalid closing node found.");
			}
			// Clears the buffer after every handled closing tag so that characters stops
			// collecting.
			text = null;
		}

		@Override
		public void error(SAXParseException e) {
			Logger.logException(e);
		}

		@Override
		public void fatalError(SAXParseException e) {
			Logger.logException(e);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			// Nested tags inside ind or except are re-serialized with their attributes into the
			// text instead of being processed as elements.
			if (openTag!=null) { //inside node
				text.append("<");
				text.append(localName);
				XmlUtils.appendAttributes(attributes, text);
				text.append(">");
				return; 
			}
			if ("groups2inds".equals(localName)) {
				//root node, don't need to do anything here since handler is for this file
			} else if ("group".equals(localName)) {
				groupName = attributes.getValue("name");
				currentIndications = new ArrayList<String>();
				// An empty list from the previous group is reused. A non-empty one is already
				// stored in exceptionsByGroup, so a new list keeps that stored group's exceptions
				// from growing.
				if (currentExceptions==null || currentExceptions.size()>0) {
					currentExceptions = new ArrayList<String>();
				}
			} else if ("ind".equals(localName)) {
				text = new StringBuilder();
				openTag = localName;
			} else if ("except".equals(localName)) {
				text = new StringBuilder();
				openTag = localName;
			} else {
				// Only groups2inds, group, ind and except are accepted outside an ind or except
				// element.
				throw new AppException("Invalid opening node found.");
			}
		}

		@Override
		public void warning(SAXParseException e) {
			Logger.logWarningException(e);
		}
	}
	
}
