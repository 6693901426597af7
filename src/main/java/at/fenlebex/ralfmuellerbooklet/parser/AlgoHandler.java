/*
 * Fills a Page from an algo XML element as a SAX handler built on XmlTagHandler. startElement
 * picks which tags collect their inner markup as text through pushElement, and it creates the
 * Scenario and the choice TextBlock. The base class then calls the listener on each end tag with
 * the parent tag, the collected text and the attributes. Because callbacks fire on end tags,
 * children are handled before their parent: steps are in the Scenario before it is attached, and
 * the root algo branch runs last. Any tag and parent pair not listed throws AppException.
 */
package at.fenlebex.ralfmuellerbooklet.parser;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.entry.CountedLabel;
import at.fenlebex.ralfmuellerbooklet.entry.Keyword;
import at.fenlebex.ralfmuellerbooklet.entry.LinkTarget;
import at.fenlebex.ralfmuellerbooklet.entry.Page;
import at.fenlebex.ralfmuellerbooklet.entry.Scenario;

import java.util.HashMap;

import org.xml.sax.Attributes;

/**
 * Baut einen Algorithmus aus XML auf
 *
 */
public class AlgoHandler extends XmlTagHandler {

	public AlgoHandler(final Page target) {
		this.target = target;
		listener = new Listener() {
			@Override
			public void onElement(String parentTag, String data, String tag, HashMap<String,String> attrs) {
					// Reached only at the closing root tag. cat is split on whitespace, and each
					// word is passed to setXmlName.
					if("algo".equals(tag) && parentTag==null) {
						//top label -- id
						String id = getAttribute(attrs, "id");
						String cat = getAttribute(attrs, "cat");
						String versions = getAttribute(attrs, "versions");
						target.setXmlId(id);
						target.setCategory(versions);
						addWords(target, cat);
					} else 
					if("title".equals(tag) && "algo".equals(parentTag)) {
						target.setTitle(data);
					} else
					if("description".equals(tag) && "algo".equals(parentTag)) {
						target.setDescription(data);
					} else
					if("b".equals(tag) && "description".equals(parentTag)) {
						
					} else
					if("info".equals(tag) && "algo".equals(parentTag)) {
						target.setName(data);
					} else
					if("keywords".equals(tag) && "algo".equals(parentTag)) {
						//keywords auf
					} else
					if("kw".equals(tag) && "keywords".equals(parentTag)) {
						target.addKeyword(new Keyword(data));
					} else
					if("indications".equals(tag) && "algo".equals(parentTag)) {
						//indications auf
					} else
					if("ind".equals(tag) && "indications".equals(parentTag)) {
						String page = getAttribute(attrs, "page");
						// The page attribute is stored one lower, so page="3" gives 2; a
						// non-numeric value throws NumberFormatException.
						if(page != null)
							target.addIndication(new CountedLabel(data, Integer.parseInt(page) -1));
						else
							target.addIndication(new CountedLabel(data));
					} else 
					if("steps".equals(tag) && "algo".equals(parentTag)) {
						String start = getAttribute(attrs, "start");
						// The Scenario was created at the steps start tag and already holds every
						// step and choice, because those children end first.
						steps.setTitle(start);
						target.setScenario(steps);
					} else
					if("step".equals(tag) && "steps".equals(parentTag)) {
						String id = getAttribute(attrs, "id");
						String next = getAttribute(attrs, "next");
						String color = getAttribute(attrs, "color");
						String gravity = getAttribute(attrs, "gravity");
						Scenario.StyledText text = new Scenario.StyledText(data, next, color, gravity);
						steps.addStep(id, text);
					} else 
					if("choice".equals(tag) && "steps".equals(parentTag)) {
						String id = getAttribute(attrs, "id");
						// The choice's lines were added by its step and option children before this
						// callback.
						steps.addStep(id, choice);
					} else
					if(("step".equals(tag) || "option".equals(tag)) && "choice".equals(parentTag)) {
						// Steps and options inside a choice carry no id; they are kept in order as
						// the choice's lines.
						String next = getAttribute(attrs, "next");
						String color = getAttribute(attrs, "color");
						String gravity = getAttribute(attrs, "gravity");
						Scenario.StyledText text = new Scenario.StyledText(data, next, color, gravity);
						choice.getLines().add(text);
					} else 
					if("refs".equals(tag) && "algo".equals(parentTag)) {
						//refs auf
					} else
					if("a".equals(tag) && "refs".equals(parentTag)) {
						String href = getAttribute(attrs, "href");
						target.addReference(new LinkTarget(href, data));
					} else { 
						throw new AppException("Invalid node nesting found: "+tag+" inside "+parentTag);
					} 
				}	
		};
	}

	Page target;
	/**
	 * Created when steps opens under algo; each step or choice that ends below it is added here.
	 */
	Scenario steps;
	/**
	 * Replaced by a new TextBlock at each choice start tag, so lines from one choice never go into
	 * the next.
	 */
	Scenario.TextBlock choice;
	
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
		} else if("description".equals(localName) && "algo".equals(parentTag)) {
			pushElement(localName, attributes);
		} else if("steps".equals(localName) && "algo".equals(parentTag)) {
			steps = new Scenario();
		} else if("step".equals(localName) && "steps".equals(parentTag)) {
			pushElement(localName, attributes);
		} else if("step".equals(localName) && "choice".equals(parentTag)) {
			pushElement(localName, attributes);
		} else if("info".equals(localName) && "algo".equals(parentTag)) {
			pushElement(localName, attributes);
		} else if("choice".equals(localName) && "steps".equals(parentTag)) {
			choice = new Scenario.TextBlock();
		} else if("option".equals(localName) && "choice".equals(parentTag)) {
			pushElement(localName, attributes);
		} 
		// Tags not handled above are pushed only while no pushElement tag is open; tags nested
		// inside one are appended to its text instead and produce no callback.
		pushIfIdle(localName, attributes);
	}
	
	
}
