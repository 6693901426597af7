/*
 * Splits the encrypted entities.xml into one raw XML string per entry and stores each one in
 * EntityDatabase. load() runs a namespace-aware SAX parse with an EntityHandler. The handler
 * starts capturing at an element whose name EntityDatabase.EntryTypes accepts and writes every tag
 * and text inside it back into a buffer. At that element's end tag it inserts the string with a
 * running count and the id. endDocument ends the bulk insert, and parse errors are logged, not
 * thrown.
 */
package at.fenlebex.ralfmuellerbooklet.parser;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.EncryptedAssets;
import at.fenlebex.ralfmuellerbooklet.database.EntityDatabase;

import com.galmerel.lib.Logger;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class EntityParser {
	/** Singleton instance. */
	private static EntityParser instance = null;

	/**
	 * Gets the singleton instance.
	 * @return singleton instance
	 */
	public static synchronized EntityParser getInstance() {
		if (instance == null) {
			instance = new EntityParser();
		}
		return instance;
	}

	private EntityParser() {
	}	


	/**
	 * Exceptions of the three checked kinds are logged here and not rethrown.
	 */
	public void load() {
		try {
			EncryptedAssets.EncryptedSource src = EncryptedAssets.openEncryptedStream("entities.xml");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			parser.parse(src.getSource(), new EntityHandler());
			src.close();
		} catch (ParserConfigurationException e) {
			Logger.logException(e);
		} catch (SAXException e) {
			Logger.logException(e);
		} catch (IOException e) {
			Logger.logException(e);
		} 
	}

	private class EntityHandler extends DefaultHandler {

		private String entityName;
		private String entityId;
		private int entityCount;
		private StringBuilder buffer;

		public EntityHandler() {
			entityName = null;
			// Starts at -1 so that the first captured entry gets number 0.
			entityCount = -1;
		}

		@Override
		public void characters(char[] ch, int start, int len) {
			if (entityName != null) {
				int end = start + len;
				boolean afterWhitespace = false;

				// skip line breaks, collapse whitespace runs and escape markup characters
				for (int i = start; i < end; i++) {
					switch (ch[i]) {
					case '\r':
					case '\n':
					case '\f':
						break;
					default:
						// afterWhitespace resets on each call, so runs collapse only within one
						// chunk; in "a  \n  b" the first space is kept and the line break and
						// other spaces are dropped, giving "a b".
						boolean whitespace = Character.isWhitespace(ch[i]);

						if (!afterWhitespace || !whitespace) {
							switch (ch[i]) {
							case '&':
								buffer.append("&amp;");
								break;
							case '<':
								buffer.append("&lt;");
								break;
							case '>':
								buffer.append("&gt;");
								break;
							case '%':
								buffer.append("&#37;");
								break;
							default:
								buffer.append(ch[i]);
							}

							afterWhitespace = whitespace;
						}
						break;
					}
				}
			}
			
		}

		@Override
		public void endDocument() {
			EntityDatabase.getInstance().endBulkInsert();
		}

		@Override
		public void endElement(String uri, String localname, String qname) {

			// The closing tag is appended before the end check, so the entry's own end tag is part
			// of the stored XML.
			if (entityName != null) {
				buffer.append("</");
				buffer.append(localname);
				buffer.append(">");
			}
			
			if (entityName != null && localname.equals(entityName)) {
				String rawXml = buffer.toString();
				EntityDatabase.getInstance().insertRawEntity(
						entityCount, entityId, entityName, rawXml);
				buffer = null;
				entityName = null;
			}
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
		public void startElement(String uri, String localname, String qname,
				Attributes attributes) {
			
			// While an entry is open, nested elements of a known type do not start a new one; they
			// are written into the current buffer.
			if (entityName == null && EntityDatabase.EntryTypes.isKnownType(localname)) {
				entityName = localname;
				buffer = new StringBuilder();
				entityCount++;

				// The count is checked after it is raised, so numbers 0 to 9999 are allowed and
				// the 10001st entry stops the parse.
				if (entityCount >= 10000)
					throw new AppException("Please incr)ease MAX_ENTITY_COUNT.");
				entityId = attributes.getValue("id");
			}

			if (entityName != null) {
				buffer.append("<");
				buffer.append(localname);
				XmlUtils.appendAttributes(attributes, buffer);
				buffer.append(">");
			} 
		}

		@Override
		public void warning(SAXParseException e) {
			Logger.logWarningException(e);
		}
	}
}
