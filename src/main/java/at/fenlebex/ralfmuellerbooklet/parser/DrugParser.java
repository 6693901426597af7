/*
 * Fills a Monograph from the XML of one drug entry. The Listener set in the constructor gets each
 * element with its parent name, text value and attributes, and branches on the node/parent pair to
 * set flags and to add compound info, references, contraindications, remarks and indication
 * groups; a pair it does not know throws AppException. The overridden startElement prepares state
 * these branches read: overrideList when compound opens, and the IndicationGroup and inheritedDil
 * when indos opens. The private helpers write the resulting dil lists into the d tags of each
 * dosage text.
 */
package at.fenlebex.ralfmuellerbooklet.parser;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.entry.BoldElement;
import at.fenlebex.ralfmuellerbooklet.entry.CountedLabel;
import at.fenlebex.ralfmuellerbooklet.entry.DisplayContent;
import at.fenlebex.ralfmuellerbooklet.entry.IndicationGroup;
import at.fenlebex.ralfmuellerbooklet.entry.LinkTarget;
import at.fenlebex.ralfmuellerbooklet.entry.Monograph;
import at.fenlebex.ralfmuellerbooklet.entry.MoreCompound;
import at.fenlebex.ralfmuellerbooklet.entry.ParsableContent;
import at.fenlebex.ralfmuellerbooklet.entry.PlainLabel;
import at.fenlebex.ralfmuellerbooklet.entry.Remark;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

/**
 * Parses the XML of a drug monograph.
 */
public class DrugParser extends XmlTagHandler {
	/** The target object to parse the XML into. */
	Monograph target;

	public DrugParser(final Monograph monograph) {
		target = monograph;

		listener = new Listener() {
			@Override
			public void onElement(final String parent, final String value,
					final String node, final HashMap<String, String> attrs) {

				// The root drug element carries the id, the versions string stored as category,
				// and the cat words handed to addWords.
				if ("drug".equals(node) && parent == null) {
					String id = getAttribute(attrs, "id");
					String versions = getAttribute(attrs, "versions");
					monograph.setXmlId(id);
					monograph.setCategory(versions);

					String words = getAttribute(attrs, "cat");
					addWords(monograph, words);
				} else if ("properties".equals(node)
						&& "drug".equals(parent)) {
					// handled by prop, properties
				} else if ("prop".equals(node) && "properties".equals(parent)) {
					String type = getAttribute(attrs, "type");
					if ("cigravidity".equals(type)) {
						monograph.getFlags().pregnancyContraindicated = true;
					} else if ("temp".equals(type)) {
						// stable maps to STATE_LOW and labile to STATE_HIGH; any other text leaves
						// temperatureSensitivity as it was.
						if ("stable".equals(value)) {
							monograph.getFlags().temperatureSensitivity = Monograph.Flags.STATE_LOW;
						} else if ("labile".equals(value)) {
							monograph.getFlags().temperatureSensitivity = Monograph.Flags.STATE_HIGH;
						}
					} else if ("photosensitive".equals(type)) {
						monograph.getFlags().photosensitive = true;
					} else if ("storage".equals(type)) {
						monograph.getFlags().storage = value;
					}
				} else if ("compound".equals(node) && "drug".equals(parent)) {
					// handled by the subnodes of compound
				} else if ("name".equals(node) && "compound".equals(parent)) {
					BoldElement compound = new BoldElement(value);

					String headline = getAttribute(attrs, "headline");
					// Only the exact string true counts, so a missing headline or hidden
					// attribute, or a value such as TRUE, gives false.
					compound.setVisible("true".equals(headline));

					String hidden = getAttribute(attrs, "hidden");
					compound.setActive("true".equals(hidden));

					monograph.addCompoundInfo(compound);
				} else if ("dil".equals(node) && "compound".equals(parent)) {
					// Each dil adds its override to overrideList, or its own text when there is
					// none, followed by a semicolon; two dil children with texts a and b leave
					// a;b; for the indos that comes later.
					String override = getAttribute(attrs, "override");
					
					if (override != null) {
						overrideList += override + ";";
					} else if (override == null || !override.trim().equals("")) {
						overrideList += value + ";";
					}
					
					ParsableContent dil = new ParsableContent(value, override);

					String headline = getAttribute(attrs, "headline");
					dil.setVisible("true".equals(headline));

					String hidden = getAttribute(attrs, "hidden");
					dil.setActive("true".equals(hidden));

					monograph.addCompoundInfo(dil);
				} else if ("type".equals(node) && "compound".equals(parent)) {
					String override = getAttribute(attrs, "override");
					DisplayContent type = new DisplayContent(value, override);

					String headline = getAttribute(attrs, "headline");
					type.setVisible("true".equals(headline));

					String hidden = getAttribute(attrs, "hidden");
					type.setActive("true".equals(hidden));

					monograph.addCompoundInfo(type);
				} else if ("more".equals(node) && "compound".equals(parent)) {
					MoreCompound compound = new MoreCompound(value);

					String headline = getAttribute(attrs, "headline");
					compound.setVisible("true".equals(headline));

					String hidden = getAttribute(attrs, "hidden");
					compound.setActive("true".equals(hidden));

					monograph.addCompoundInfo(compound);
				} else if ("indos".equals(node) && "drug".equals(parent)) {
					// add constructed ind/dos group from previous nodes
					monograph.addIndicationGroup(indicationGroup);
				} else if ("refs".equals(node) && "drug".equals(parent)) {
					// handled by a, refs
				} else if ("a".equals(node) && "refs".equals(parent)) {
					String link = getAttribute(attrs, "href");
					LinkTarget ref = new LinkTarget(link, value);
					monograph.addReference(ref);

				// group subnodes of ind/dos
				// only gets included in monograph when all subvalues loaded
				} else if ("ind".equals(node) && "indos".equals(parent)) {
					String hidden = getAttribute(attrs, "hidden");
					CountedLabel indication = new CountedLabel(value, "true".equals(hidden));
					indicationGroup.addIndication(indication);
				} else if ("dos".equals(node) && "indos".equals(parent)) {
					// The dos dil attribute comes first; without it the indos-level list applies,
					// and the word parent inside it is replaced by that list, so dil="x;parent"
					// under an inherited a;b; becomes x;a;b;.
					currentDil = getAttribute(attrs, "dil");
					if (currentDil == null) currentDil = inheritedDil;	
					else currentDil = currentDil.replace("parent", inheritedDil);

					String newValue = new String(value);
					// Each d tag in the dosage text is rewritten: a tag with no dil attribute gets
					// currentDil added, a tag whose dil contains parent has it expanded, and any
					// other dil is left alone. For example <d n="1"> with currentDil a;b; becomes
					// <d n="1" dil="a;b;">.
					Pattern pattern = Pattern.compile("<d(.*?)>");
					Matcher matcher = pattern.matcher(value);
					while (matcher.find()) {
						String dText = matcher.group(0);
						if (hasDil(dText)) {
							if (matchesDil(dText)) 
								newValue = newValue.replace(dText, replaceDil(dText, currentDil));
						} else {
							newValue = newValue.replace(dText, appendDil(dText, currentDil));
						}
					}

					PlainLabel dosing = new PlainLabel(newValue);
					indicationGroup.addDosage(dosing);
				} else if ("ind".equals(node) && "contrainds".equals(parent)) {
					CountedLabel contraind = new CountedLabel(value);
					monograph.addContraindication(contraind);
				} else if ("remark".equals(node) && "remarks".equals(parent)) {
					Remark remark = new Remark(value);
					monograph.addRemark(remark);
				} else if ("contrainds".equals(node) && "drug".equals(parent)) {
					// handled by ind, contrainds

				} else if ("remarks".equals(node) && "drug".equals(parent)) {
					// handled by remark, remarks

				} else {
					// A node/parent pair not listed above stops parsing with this exception, so a
					// new element type needs its own branch here.
					throw new AppException(
							"Invalid node nesting found: " + node + " inside " + parent);
				}
			}
		};
	}

	/**
	 * inheritedDil is set when indos opens and read by each dos; currentDil holds the list for the
	 * dos being handled and is the value replaceDil inserts.
	 */
	private String inheritedDil;
	private String currentDil;
	private Pattern dilPattern;
	/**
	 * overrideList gathers one entry per dil of the current compound; it stays null until a
	 * compound opens.
	 */
	private String overrideList;
	private IndicationGroup indicationGroup = null;

	/**
	 * The four groups keep the text around the word parent, and currentDil is spliced in between
	 * semicolons, so <d dil="parent"> with currentDil a; becomes <d dil=";a;;">.
	 */
	private String replaceDil(String dText, String dil) {
		if (dilPattern == null) {
			dilPattern = Pattern.compile("<d (.*?)dil=\"(.*?)parent(.*?)\"(.*?)>");
		} 
		Matcher match = dilPattern.matcher(dText);
		return match.replaceAll("<d $1dil=\"$2;"+currentDil+";$3\"$4>");
	}

	private boolean hasDil(String dText) {
		return dText.contains("dil=\"");
	}

	/**
	 * Inserts the attribute before the closing bracket; dText holds exactly one > because the d
	 * pattern stops at the first one.
	 */
	private String appendDil(String dText, String dil) {
		return dText.replace(">", " dil=\""+dil+"\">");
	}

	/**
	 * matches() needs the whole tag to fit the pattern, so the tag must begin with <d and a space,
	 * and its dil value must contain parent.
	 */
	private boolean matchesDil(String dText) {
		if (dilPattern == null) {
			dilPattern = Pattern.compile("<d (.*?)dil=\"(.*?)parent(.*?)\"(.*?)>");
		} 
		Matcher match = dilPattern.matcher(dText);
		return match.matches();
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

		if ("ind".equals(localName) && "indos".equals(parent)) {
			pushElement(localName, attributes);
		} else if("dos".equals(localName) && "indos".equals(parent)) {
			pushElement(localName, attributes);
		} else if ("ind".equals(localName) && "contrainds".equals(parent)) {
			pushElement(localName, attributes);
		} else if ("more".equals(localName) && "compound".equals(parent)) {
			pushElement(localName, attributes);
		} else if ("remark".equals(localName) && "remarks".equals(parent)) {
			pushElement(localName, attributes);
		} else if ("description".equals(localName) && "drug".equals(parent)) {
			pushElement(localName, attributes);
		} else if ("indos".equals(localName) && "drug".equals(parent)) {
			// Each indos starts a new group, so its ind and dos children stay apart from an
			// earlier group. The indos dil attribute, with parent replaced by overrideList, or
			// overrideList itself when the attribute is absent, becomes the list each dos
			// inherits; a compound must therefore open before indos.
			indicationGroup = new IndicationGroup();
			inheritedDil = attributes.getValue("dil");
			if (inheritedDil == null) inheritedDil = overrideList;
			else
				inheritedDil = inheritedDil.replace("parent", overrideList);
		} else if ("compound".equals(localName) && "drug".equals(parent)) {
			// init
			overrideList = "";
		}

		pushIfIdle(localName, attributes);
	}
}
