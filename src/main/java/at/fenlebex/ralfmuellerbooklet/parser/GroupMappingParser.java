/*
 * Loads groupmapping.xml once into a map of replacement values and translates single strings
 * through it. getInstance creates the singleton and parses the file with MappingHandler, where
 * each map element under the typemapping root adds one from/text pair and any other element throws
 * AppException. reset() drops the instance so that the next call loads the file again.
 */
package at.fenlebex.ralfmuellerbooklet.parser;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.EncryptedAssets;

import com.galmerel.lib.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class GroupMappingParser {
	private static GroupMappingParser instance;

	private Map<String, String> mapping;

	public static synchronized GroupMappingParser getInstance() {
		if (instance == null) {
			try {
				Logger.logInfo("Loading groupmapping parser.");
				instance = new GroupMappingParser();
				instance.load();
			} catch (Throwable e) {
				// After any Throwable the instance is cleared and null is returned, so the next
				// getInstance call tries to load again.
				instance = null;
				return null;
			}
		}

		return instance;
	}

	public static void reset() {
		instance = null;
	}

	private boolean load() {
		try {
			EncryptedAssets.EncryptedSource source = EncryptedAssets
					.openEncryptedStream("groupmapping.xml");

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();

			MappingHandler handler = new MappingHandler();
			saxParser.parse(source.getSource(), handler);

			source.close();
			return true;
		} catch (ParserConfigurationException e) {
			Logger.logException(e);
		} catch (SAXException e) {
			Logger.logException(e);
		} catch (IOException e) {
			Logger.logException(e);
		}
		return false;
	}

	/**
	 * Values with no entry pass through unchanged: with <map from="x">y</map>, map("x") gives y
	 * and map("z") gives z.
	 */
	public String map(String value) {
		String mapped = mapping.get(value);
		return mapped != null ? mapped : value;
	}

	private class MappingHandler extends DefaultHandler {

		private String currentFrom;
		private StringBuilder currentText;

		public MappingHandler() {
			// A new map per handler means each parse starts empty; a repeated from value keeps its
			// last text.
			GroupMappingParser.this.mapping = new HashMap<String, String>();
		}

		@Override
		public void characters(char[] ch, int start, int len) {

			// currentText is non-null only inside a map element, so text anywhere else is ignored.
			if (currentText == null)
				return;

			String text = String.valueOf(ch, start, len);
			if (text.length() > 0) {
				currentText.append(text);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("typemapping".equals(localName)) {
				// End of the root node
			} else if ("map".equals(localName)) {
				String text = currentText.toString();

				GroupMappingParser.this.mapping.put(currentFrom, text);
			} else {
				throw new AppException("Invalid closing node found.");
			}
			// Cleared after every end tag, including the root's, so trailing whitespace is not
			// collected.
			currentText = null;
		}

		@Override
		public void error(SAXParseException exception) {
			Logger.logException(exception);
		}

		@Override
		public void fatalError(SAXParseException exception) {
			Logger.logException(exception);
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {

			if ("typemapping".equals(localName)) {
				// Root node, nothing to do
			} else if ("map".equals(localName)) {

				currentFrom = attributes.getValue("from");
				currentText = new StringBuilder();
			} else {
				throw new AppException("Invalid opening node found.");
			}
		}

		@Override
		public void warning(SAXParseException exception) {
			Logger.logWarningException(exception);
		}
	}
}
