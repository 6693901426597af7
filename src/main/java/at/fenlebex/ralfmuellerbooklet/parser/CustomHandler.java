/*
 * Fills a Link from a custom XML element, using the same end-tag callback flow as the other
 * XmlTagHandler subclasses. Besides title, description, keywords, indications and references, it
 * builds a ValueSet from params. Plain param values go into its values map, each paramgroup
 * becomes a ContentValues in extraValues, and values marked index="true" are also joined into the
 * Link's target text. params, group and indexKeys hold this state from the start tags, which
 * create them, to the end tags, which consume them.
 */
package at.fenlebex.ralfmuellerbooklet.parser;

import android.content.ContentValues;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.entry.CountedLabel;
import at.fenlebex.ralfmuellerbooklet.entry.Keyword;
import at.fenlebex.ralfmuellerbooklet.entry.Link;
import at.fenlebex.ralfmuellerbooklet.entry.LinkTarget;
import at.fenlebex.ralfmuellerbooklet.entry.ValueSet;

import com.galmerel.lib.util.CollectionUtils;
import com.galmerel.lib.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Baut einen Custom-Eintrag aus XML auf
 *
 */
public class CustomHandler extends XmlTagHandler {

	Link target;
	
	public CustomHandler(final Link target) {
		this.target = target;
		listener = new Listener() {
			@Override
			public void onElement(String parentTag, String data, String tag, HashMap<String,String> attrs) {
					if("custom".equals(tag) && parentTag==null) {
						//top label -- id
						String id = getAttribute(attrs, "id");
						String clazz = getAttribute(attrs, "class");
						String cat = getAttribute(attrs, "cat");
						String versions = getAttribute(attrs, "versions");
						target.setXmlId(id);
						target.setCategory(versions);
						target.setClassName(clazz);
						addWords(target, cat);
					} else if("title".equals(tag) && "custom".equals(parentTag)) {
						target.setTitle(data);
					} else if("description".equals(tag) && "custom".equals(parentTag)) {
						target.setDescription(data);
					} else if("params".equals(tag) && "custom".equals(parentTag)) {
						// At the closing params tag every param has been seen. Index values are
						// joined with spaces, so "Foo" and "Bar" give "Foo Bar", and
						// StringUtils.stripTags is then applied.
						target.setClassRef(params);
						target.setTarget(StringUtils.stripTags(CollectionUtils.join(indexKeys, " ")));
						// Cleared so that the next params block starts with a new ValueSet at its
						// start tag.
						params = null;
					} else if("param".equals(tag) && "params".equals(parentTag)) {
						String key = getAttribute(attrs, "key");
						// Only the exact attribute value "true" marks a param for the index; index
						// values are kept in document order.
						if("true".equals(getAttribute(attrs, "index")))
							indexKeys .add(data);
						params.values.put(key, data);
					} else if("param".equals(tag) && "paramgroup".equals(parentTag)) {
						String key = getAttribute(attrs, "key");
						if("true".equals(getAttribute(attrs, "index")))
							indexKeys .add(data);
						group.put(key, data);
					} else if("paramgroup".equals(tag) && "params".equals(parentTag)) {
						// The group was filled by its param children before this end tag; it is
						// then cleared so a later paramgroup gets a new ContentValues.
						params.extraValues.add(group);
						group = null;
					} else if("keywords".equals(tag) && "custom".equals(parentTag)) {
						//keywords auf
					} else if("kw".equals(tag) && "keywords".equals(parentTag)) {
						target.addKeyword(new Keyword(data));
					} else if("indications".equals(tag) && "custom".equals(parentTag)) {
						//indications auf
					} else if("ind".equals(tag) && "indications".equals(parentTag)) {
						String page = getAttribute(attrs, "page");
						if(page != null)
							target.addIndication(new CountedLabel(data, Integer.parseInt(page)-1));
						else
							target.addIndication(new CountedLabel(data));
					} else if("refs".equals(tag) && "custom".equals(parentTag)) {
						//refs auf
					} else if("a".equals(tag) && "refs".equals(parentTag)) {
						String href = getAttribute(attrs, "href");
						target.addReference(new LinkTarget(href, data));
					} else { 
						throw new AppException("Invalid node nesting found: "+tag+" inside "+parentTag);
					}	
				}	
		};
	}

	private ValueSet params;
	private ContentValues group;
	private ArrayList<String> indexKeys = null;
	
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
			pushElement(localName, attributes);
		} else if ("params".equals(localName) && "custom".equals(parentTag)) {
			// params is null here once any earlier params block has ended, so each block gets its
			// own ValueSet; indexKeys is always replaced.
			if(params==null)
				params = new ValueSet();
			indexKeys = new ArrayList<String>();
		} else if ("paramgroup".equals(localName) && "params".equals(parentTag)) {
			group = new ContentValues();
		} else if ("param".equals(localName) && ("params".equals(parentTag)||"paramgroup".equals(parentTag))) {
			pushElement(localName, attributes);
		} else if("description".equals(localName) && "custom".equals(parentTag)) {
			pushElement(localName, attributes);
		}
		pushIfIdle(localName, attributes);
	}
	
	
}
