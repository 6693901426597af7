package at.fenlebex.ralfmuellerbooklet.parser;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.entry.CountedLabel;
import at.fenlebex.ralfmuellerbooklet.entry.GlossaryEntry;
import at.fenlebex.ralfmuellerbooklet.entry.Keyword;
import at.fenlebex.ralfmuellerbooklet.entry.LinkTarget;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Parses the XML of a glossary entry.
 */
public class GlossaryParser extends XmlTagHandler {
	/**
	 * Compiled on first use and reused for later entries.
	 */
	Pattern whitespace;

	/** The target object to parse the XML into. */
	GlossaryEntry target;

	public GlossaryParser(final GlossaryEntry entry) {
		target = entry;

		listener = new Listener() {
			@Override
			public void onElement(final String parent, final String value,
					final String node, final HashMap<String, String> attrs) {

				if ("glos".equals(node) && parent == null) {
					String words = getAttribute(attrs, "cat");
					String versions = getAttribute(attrs, "versions");
					entry.setCategory(versions);

					addWords(entry, words);

				} else if ("title".equals(node) && "glos".equals(parent)) {
					entry.setTitle(value);

				} else if ("description".equals(node) && "glos".equals(parent)){
					entry.setDescription(value);
				} else if ("keywords".equals(node) && "glos".equals(parent)) {
					// handled by kw, keywords

				} else if ("kw".equals(node) && "keywords".equals(parent)) {
					entry.addKeyword(new Keyword(value));

				} else if ("indications".equals(node) && "glos".equals(parent)) {
					// handled by ind, indications

				} else if ("ind".equals(node) && "indications".equals(parent)) {
					// The page is 1-based in the XML and stored 0-based, so page "5" becomes 4.
					String page = getAttribute(attrs, "page");
					if (page != null) {
						int pageNum = Integer.parseInt(page);
						entry.addIndication(new CountedLabel(value, pageNum-1));
					} else {
						entry.addIndication(new CountedLabel(value));
					}
				} else if ("srcs".equals(node) && "glos".equals(parent)) {
					// handled by src, srcs

				} else if ("src".equals(node) && "srcs".equals(parent)) {
					// ignored

				} else if ("refs".equals(node) && "glos".equals(parent)) {
					// handled by a, refs

				// add reference
				} else if ("a".equals(node) && "refs".equals(parent)) {
					String link = getAttribute(attrs, "href");
					LinkTarget ref = new LinkTarget(link, value);
					entry.addReference(ref);

				} else {
					throw new AppException("Invalid node nesting found: " + node + " inside " + parent);
				}

			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {

		appendStartTag(localName, attributes);

		String parent = null;
		if (! tagStack.isEmpty()) {
			parent = tagStack.peek();
		}

		if ("glos".equals(localName) && parent == null) {
			// The id is set when glos opens, before any child callback runs; the title indices
			// are added first, because setXmlId chooses the title from them.
			// titleindices holds 1-based numbers separated by whitespace and is stored
			// 0-based; "1 3" gives 0 and 2. A leading space yields an empty token and a
			// non-number throws NumberFormatException.
			String indices = attributes.getValue("titleindices");
			if (indices != null) {
				// add title indices
				if (whitespace == null)
					whitespace = Pattern.compile("\\s+");
				for (String index : whitespace.split(indices)) {
					target.addIndex(Integer.parseInt(index) - 1); // begins with 0
				}
			}
			String id = attributes.getValue("id");
			target.setXmlId(id);
		} else if ("ind".equals(localName) && "indications".equals(parent)) {
			pushElement(localName, attributes);
		}

		pushIfIdle(localName, attributes);
	}
}
