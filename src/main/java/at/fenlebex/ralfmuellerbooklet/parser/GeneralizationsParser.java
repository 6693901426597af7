/*
 * Loads generalizations.xml once into a map from a name to its more general parent, and answers
 * parent and ancestor lookups from that map. getInstance creates the singleton and fills the map
 * through a SAX parse with GeneralizationsHandler, in which each g element adds one from/text
 * pair. reset() drops the instance so that the next getInstance loads the file again.
 */
package at.fenlebex.ralfmuellerbooklet.parser;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.EncryptedAssets;

import com.galmerel.lib.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class GeneralizationsParser {
	private static GeneralizationsParser instance;

	private Map<String, String> generalizations;

	private List<String> chain;

	public static synchronized GeneralizationsParser getInstance() {
		if (instance == null) {
			try {
				Logger.logInfo("Loading generalizations parser.");
				instance = new GeneralizationsParser();
				instance.load();
			} catch (Throwable e) {
				Logger.logException(e);
				return null;
			}
		}

		return instance;
	}

	public static void reset() {
		instance = null;
	}

	/**
	 * Checked parse and IO exceptions are logged here and false is returned; getInstance does not
	 * read that result, so it still keeps the instance.
	 */
	private boolean load() {
		try {
			EncryptedAssets.EncryptedSource source = EncryptedAssets
					.openEncryptedStream("generalizations.xml");

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			SAXParser saxParser = factory.newSAXParser();

			GeneralizationsHandler handler = new GeneralizationsHandler();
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

	public String getParent(
			String name) {

		return generalizations.get(name);
	}

	/**
	 * Follows parent links until a name has none, nearest first: with c→b and b→a, getAncestors(c)
	 * returns [b, a], and a name with no entry gives an empty list. The mapping must have no
	 * cycles, or the loop never ends.
	 */
	public List<String> getAncestors(String name) {
		chain = new ArrayList<String>();
		String parent = getParent(name);

		while (parent != null) {
			chain.add(parent);
			parent = getParent(parent);
		}
		return chain;
	}

	private class GeneralizationsHandler extends DefaultHandler {

		private String currentFrom;
		private StringBuilder currentText;

		public GeneralizationsHandler() {
			// Each handler puts a new map on the outer parser, so a new parse starts from an empty
			// mapping.
			GeneralizationsParser.this.generalizations = new HashMap<String, String>();
		}

		@Override
		public void characters(char[] ch, int start, int len) {

			// Text is collected only between a g start tag and its end tag; whitespace between
			// elements is dropped here.
			if (currentText == null)
				return;

			String text = String.valueOf(ch, start, len);
			if (text.length() > 0) {
				currentText.append(text);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("generalizations".equals(localName)) {
				// End of the root node
			} else if ("g".equals(localName)) {
				// The text is stored untrimmed, and a later g with the same from value overwrites
				// the earlier parent.
				String text = currentText.toString();

				GeneralizationsParser.this.generalizations.put(currentFrom,
						text);
			} else {
				throw new AppException("Invalid closing node found.");
			}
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

			if ("generalizations".equals(localName)) {
				// Root node, nothing to do
			} else if ("g".equals(localName)) {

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
