/*
 * Fills a Sources object from a doc XML element through the same end-tag callbacks as the other
 * XmlTagHandler subclasses. Besides title, description, keywords, indications and references, each
 * src element adds a Sources.Resource, built from its file attribute and its text, in document
 * order. Only ind and description collect nested markup as text. The root doc branch runs last,
 * after all children.
 */
package at.fenlebex.ralfmuellerbooklet.parser;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.entry.CountedLabel;
import at.fenlebex.ralfmuellerbooklet.entry.Keyword;
import at.fenlebex.ralfmuellerbooklet.entry.LinkTarget;
import at.fenlebex.ralfmuellerbooklet.entry.Sources;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Baut ein Dokument aus XML auf
 *
 */
public class DocHandler extends XmlTagHandler {

	public DocHandler(final Sources target) {
		this.target = target;
		listener = new Listener() {
			@Override
			public void onElement(String parentTag, String data, String tag, HashMap<String,String> attrs) {
					if("doc".equals(tag) && parentTag==null) {
						//top label -- id
						String id = getAttribute(attrs, "id");
						String cat = getAttribute(attrs, "cat");
						String versions = getAttribute(attrs, "versions");
						target.setXmlId(id);
						target.setCategory(versions);
						addWords(target, cat);
					} else 
					if("title".equals(tag) && "doc".equals(parentTag)) {
						target.setTitle(data);
					} else
					if("description".equals(tag) && "doc".equals(parentTag)) {
						target.setDescription(data);
					} else
					if("keywords".equals(tag) && "doc".equals(parentTag)) {
						//keywords auf
					} else
					if("kw".equals(tag) && "keywords".equals(parentTag)) {
						target.addKeyword(new Keyword(data));
					} else
					if("indications".equals(tag) && "doc".equals(parentTag)) {
						//indications auf
					} else
					if("ind".equals(tag) && "indications".equals(parentTag)) {
						String page = getAttribute(attrs, "page");
						// Page numbers become zero-based: page="1" gives 0.
						if(page != null)
							target.addIndication(new CountedLabel(data, Integer.parseInt(page)-1));
						else
							target.addIndication(new CountedLabel(data));
					} else 
					if("srcs".equals(tag) && "doc".equals(parentTag)) {
						//srcs auf
					} else
					if("src".equals(tag) && "srcs".equals(parentTag)) {
						String file = getAttribute(attrs, "file");
						// setSortOrder gets the source count before this src is added, which is
						// the index the src will take: a default src that follows two others sets
						// 2. A later default src overrides an earlier one.
						if("true".equals(getAttribute(attrs, "default")))
							target.setSortOrder(target.getSources().size());
						Sources.Resource res = new Sources.Resource(file, data);
						target.addSource(res);
					} else 
					if("refs".equals(tag) && "doc".equals(parentTag)) {
						//refs auf
					} else
					if("a".equals(tag) && "refs".equals(parentTag)) {
						String href = getAttribute(attrs, "href");
						target.addReference(new LinkTarget(href, data));
					} else { 
						// Any other tag and parent pair, including an unknown tag, aborts parsing
						// with AppException.
						throw new AppException("Invalid node nesting found: "+tag+" inside "+parentTag);
					} 
				}	
		};
	}

	Sources target;
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		//append start tag
		appendStartTag(localName, attributes);
		//parentTag tag from stack
		String parentTag = null;
		if(!tagStack.isEmpty())
			parentTag = tagStack.peek();
		
		
		//start element
		if("ind".equals(localName) && "indications".equals(parentTag)) {
			// Tags started here keep their inner markup as part of their data text.
			pushElement(localName, attributes);
		} else if("description".equals(localName) && "doc".equals(parentTag)) {
			pushElement(localName, attributes);
		}
		// Every other tag, including srcs and src, is pushed only when no capturing tag is open.
		pushIfIdle(localName, attributes);
	}
	
	
}
