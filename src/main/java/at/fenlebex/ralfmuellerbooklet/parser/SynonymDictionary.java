/*
 * Loads the encrypted syndefs.xml asset once into Term objects, each holding its synonyms, a
 * definition and see-also links. It indexes these terms by id and by lower-cased synonym text.
 * getInstance creates the single instance, and load runs SynDefHandler over the file; the handler
 * builds each Term when its closing tag arrives. Lookups then go through getTerm, getTermById,
 * synonymsOf and filteredSynonyms, which select synonyms by five tri-state flags via matches. Term
 * and Synonym can also be written to and read from an Android Parcel.
 */
package at.fenlebex.ralfmuellerbooklet.parser;

import android.os.Parcel;
import android.os.Parcelable;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.EncryptedAssets;
import at.fenlebex.ralfmuellerbooklet.entry.LinkTarget;

import com.galmerel.lib.Logger;
import com.galmerel.lib.io.AssetLoader;
import com.galmerel.lib.util.StringUtils;
import com.galmerel.parcel.ParcelUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse synonyms.
 **/
public class SynonymDictionary {
	
	//singleton instance
	private static SynonymDictionary instance; //only a single instance of this class can exist
	
	//class variables
	private Map<String, Term> termsBySynonym;
	/**
	 * Keyed by the term's id attribute; a term without one is stored under null.
	 */
	private Map<String, Term> termsById;
	/**
	 * Snapshot of all synonym keys, taken on the first filteredSynonyms call.
	 */
	private String[] allSynonyms = null;
	/**
	 * Maps a five-letter flag code to the set that filteredSynonyms computed for it.
	 */
	private HashMap<String, Set<String>> filterCache = null;
	
	/**Don't call this yourself.**/
	private SynonymDictionary() {}

	public static synchronized SynonymDictionary getInstance() {
		if (instance==null) { //only creates instance once
			Logger.logInfo("Loading syndefs parser.");
			instance = new SynonymDictionary();
			instance.load();
		}
		return instance;
	}
	
	/**
	 * Each Boolean acts as a filter: null accepts either value, otherwise the synonym's flag must
	 * be equal. A null text accepts any text. Example: abbrev TRUE with everything else null keeps
	 * only abbreviations.
	 */
	private static boolean matches(Synonym syn, String text, Boolean abbrev, Boolean indicator, Boolean index,
			Boolean lookupTag, Boolean group) {
		return
				(abbrev==null || syn.abbrev==abbrev) &&
				(indicator==null || syn.indicator==indicator) &&
				(index==null || syn.index==index) &&
				(lookupTag==null || syn.lookupTag==lookupTag) &&
				(group==null || syn.group==group) &&
				(text==null || syn.text.equals(text));
	}
	
	/**
	 * Open the synonym definitions file and parse it.
	 */
	private boolean load() {
		boolean success = false;
		try {
			EncryptedAssets.EncryptedSource stream = EncryptedAssets.openEncryptedStream("syndefs.xml");
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			SAXParser parser = parserFactory.newSAXParser();
			// The handler's constructor creates the two maps, which it fills while parsing.
			SynDefHandler handler = new SynDefHandler();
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
	
	/**
	 * Get the term for the specified synonym key (case-insensitive).
	 */
	public Term getTerm(String key) {
		Term term = null;
		if (key!=null) {
			if (key!=null) {
				key = key.toLowerCase();
			}
			// Map keys are lower-cased at load time, so lower-casing here makes the lookup
			// case-insensitive.
			term = termsBySynonym.get(key);
		}
		return term;
	}
	
	public List<String> synonymsOf(String key, Boolean abbrev, Boolean indicator, Boolean index,
			Boolean lookupTag, Boolean group) {
		Term term = getTerm(key);
		List<String> synonyms;
		// An unknown key comes back as a one-element list holding the key itself, unfiltered. A
		// known term may yield an empty list if no synonym passes the filters.
		if (term==null) {
			synonyms = new ArrayList<String>();
			synonyms.add(key);
		} else {
			synonyms = term.filterSynonyms(abbrev, indicator, index, lookupTag, group);
		}
		return synonyms;
	}
	
	/**
	 * Filter all synonyms.
	 * @param abbrev Only the abbreviations.
	 * @param indicator Only the indicator terms.
	 * @param index Only the index terms.
	 * @param lookupTag Only the taxonomy lookup tag terms.
	 * @param group Only the group terms.
	 * @return Matching synonyms.
	 */
	public Set<String> filteredSynonyms(Boolean abbrev, Boolean indicator, Boolean index, Boolean lookupTag,
			Boolean group) {
		// Each filter becomes n for null, t or f. So abbrev true, index false and the rest null
		// give the cache key tnfnn.
		String key = (abbrev==null ? "n" : (abbrev ? "t" : "f"))
				+ (indicator==null ? "n" : (indicator ? "t" : "f"))
				+ (index==null ? "n" : (index ? "t" : "f"))
				+ (lookupTag==null ? "n" : (lookupTag ? "t" : "f"))
				+ (group==null ? "n" : (group ? "t" : "f"));
		if (filterCache==null) filterCache = new HashMap<String, Set<String>>();
		if (filterCache.containsKey(key)) {
			// A cached set is returned as the same instance on each call, so changing it changes
			// later results for that key.
			return filterCache.get(key);
		} else {
			//get all synonyms, keys of this map
			if (allSynonyms==null) {
				this.allSynonyms = termsBySynonym.keySet().toArray(new String[0]);
			}
			//filter
			Set<String> filtered = new HashSet<String>();
			// A term is reached once through each of its synonym keys, so its synonyms are checked
			// repeatedly; the HashSet keeps each text once. Texts are added in their original
			// case, not the lower-cased key form.
			for (String synonymKey:allSynonyms) {
				Term term = termsBySynonym.get(synonymKey);
				List<Synonym> synonyms = term.synonyms;
				for (int i=0, len=synonyms.size(); i<len; i++) {
					Synonym synonym = synonyms.get(i);
					if (matches(synonym, null, abbrev, indicator, index, lookupTag, group)) {
						filtered.add(synonym.text);
					}
				}
			}
			filterCache.put(key, filtered);
			return filtered;
		}
	}
	
	public Term getTermById(String id) {
		return termsById.get(id);
	}
	
	/**
	 * Get all synonyms.
	 */
	public Set<String> getAllSynonyms() {
		// With every filter null, this uses the cache key nnnnn.
		return filteredSynonyms(null, null, null, null, null);
	}
	
	/**
	 * Handler for syndefs.xml
	 **/
	private class SynDefHandler extends DefaultHandler {
		/**
		 * Set from the fromasset attribute of def; it decides whether the definition text is an
		 * asset name.
		 */
		boolean definitionFromAsset;
		private StringBuilder textBuffer;
		private String termId;
		private List<Synonym> termSynonyms;
		private List<LinkTarget> seeReferences;
		Pattern whitespacePattern;
		private String definitionText;
		private String openTag; //element whose inner markup is kept as text (<def>)
		private String[] synTypes;
		private String seeHref;
		private boolean seeHighlight;

		/**
		 * Creating the handler installs fresh maps, so each parse starts empty.
		 */
		public SynDefHandler() {
			termsBySynonym = new HashMap<String, Term>();
			termsById = new HashMap<String, Term>();
		}
		
		@Override
		public void characters(char[] ch, int start, int length) {
			// Line feeds, carriage returns and form feeds are dropped, and each run of other
			// whitespace keeps only its first character: a, space, line feed, tab, b is stored as
			// "a b". The space flag starts false on each call, so a run split across two calls can
			// leave two characters.
			if (textBuffer!=null) { //inside a text node
				int end = start+length;
				boolean space=false;
				for (int i=start; i<end; i++) {
					char val = ch[i];
					if (val=='\r' || val=='\n' || val=='\f') {
						continue;
					}
					boolean whiteSpace = Character.isWhitespace(val);
					if (!space || !whiteSpace) {
						textBuffer.append(ch[i]);
					}
					space = whiteSpace;
				}
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) {
			//tags inside nodes may get parsed out - we have to re-insert them
			// Closing def ends raw-markup mode. It then falls through so that the def branch below
			// stores the text.
			if (openTag!=null && openTag.equals(localName)) {
				openTag = null;
			} else if (openTag!=null && !openTag.equals(localName)) {
				textBuffer.append("</");
				textBuffer.append(localName);
				textBuffer.append(">");
				return;
			}
			// XmlUtils.cleanBuilder turns literal backslash-n sequences into newlines and trims
			// the result; with no buffer open it yields null.
			String cleaned = XmlUtils.cleanBuilder(textBuffer, true);
			
			if ("syndefs".equals(localName)) {
				//this should be the closing root node
			} else if ("term".equals(localName)) {
				// A term ends here. The synonyms, definition and see-also links collected since
				// its start tag go into the new Term, and the per-term fields are reset so the
				// next term does not inherit them.
				Term term = new Term(termId);
				term.setSynonyms(this.termSynonyms);
				term.setDefinition(definitionText, definitionFromAsset);
				term.setSeeAlso(seeReferences);
				definitionText = null; //clear pre-state
				definitionFromAsset = false; //clear pre-state
				termId = null; //clear pre-state

				//add to "id" map
				termsById.put(term.id, term);
				
				List<Synonym> synonyms = this.termSynonyms;
				if (synonyms!=null) {
					for (int i=0, len=synonyms.size(); i<len; i++) {
						Synonym synonym = synonyms.get(i);
						String synLower = synonym.text.toLowerCase();
						// Matching is case-insensitive and the first term wins: if one term lists
						// ACE and a later one lists ace, ace still maps to the first term. The
						// later term keeps the synonym in its own list.
						if (termsBySynonym.containsKey(synLower)) {
							Logger.logWarning("Duplicate synonym. Using only first \""+synonym+"\"");
						} else {
							termsBySynonym.put(synLower, term);
						}
					}
				} else {
					// termSynonyms is created only by a term start tag.
					Logger.logErrorAndThrow("Synonym list was not initialized.");
				}
			} else if ("def".equals(localName)) {
				// Holds the def text, including any inner markup re-inserted while openTag was
				// def.
				definitionText = cleaned;
			} else if ("see".equals(localName)) {
				// A see element without an href is reported through Logger.logErrorAndThrow.
				if (StringUtils.isBlank(seeHref)) {
					Logger.logErrorAndThrow("syndef: see: href uri missing.");
				}
				LinkTarget link = new LinkTarget(seeHref, cleaned, seeHighlight);
				seeReferences.add(link);
			} else if ("syn".equals(localName)) {
				// Tokens from the type attribute set the flags, so type="abbrev idx" marks both an
				// abbreviation and an index term; unknown tokens are ignored.
				Synonym syn = new Synonym(cleaned);
				//type attr
				if (synTypes!=null) {
					for (String type:synTypes) {
						if ("abbrev".equals(type)) {
							syn.abbrev = true;
						} else if ("idx".equals(type)) {
							syn.index = true;
						} else if ("ind".equals(type)) {
							syn.indicator = true;
						} else if ("ltg".equals(type)) {
							syn.lookupTag = true;
						} else if ("grp".equals(type)) {
							syn.group = true;
						}
					}
				}			
				termSynonyms.add(syn);
			} else {
				throw new AppException("Invalid closing node found.");
			}
			// Reset after each handled closing tag so that characters stops buffering between
			// elements.
			textBuffer = null;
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
			// Within def, child elements are written back into the text as tags with their
			// attributes rather than processed.
			if (openTag!=null) { //inside node
				textBuffer.append("<");
				textBuffer.append(localName);
				XmlUtils.appendAttributes(attributes, textBuffer);
				textBuffer.append(">");
				return; 
			}
			if ("syndefs".equals(localName)) {
				//root node, don't need to do anything here since handler is for this file
			} else if ("term".equals(localName)) {
				// New lists for each term, so the previous Term keeps its own.
				this.seeReferences = new ArrayList<LinkTarget>();
				this.termSynonyms = new ArrayList<Synonym>();
				if (attributes!=null && attributes.getLength()>0) {
					// Attributes.getValue returns null when there is no id attribute.
					this.termId = attributes.getValue("id"); //should be null if no id is specified
				} else {
					this.termId = null;
				}
			} else if ("see".equals(localName)) {
				textBuffer = new StringBuilder();
				if (attributes!=null && attributes.getLength()>0) {
					this.seeHref = attributes.getValue("href");
					// Only the exact value true turns highlight on.
					seeHighlight = "true".equals(attributes.getValue("highlight"));
				} else {
					this.seeHref = null;
					this.seeHighlight = false;
				} //attributes; might be null
			} else if ("def".equals(localName)) {
				textBuffer = new StringBuilder();
				this.openTag = localName;
				if (attributes!=null && attributes.getLength()>0) {
					this.definitionFromAsset = "true".equals(attributes.getValue("fromasset"));
				} else {
					this.definitionFromAsset = false;
				}
			} else if ("syn".equals(localName)) {
				// Cleared first so that a previous syn's types never carry over to a syn without a
				// type attribute.
				synTypes = null;
				if (attributes!=null && attributes.getLength()>0) {
					String typeAttr = attributes.getValue("type");
					if (!StringUtils.isBlank(typeAttr)) {
						if (whitespacePattern==null) {
							// Compiled once and reused for all later syn elements.
							whitespacePattern = Pattern.compile("\\s+");
						}
						this.synTypes = whitespacePattern.split(typeAttr);
					}
				}
				textBuffer = new StringBuilder();
			} else {
				// Only syndefs, term, see, def and syn are accepted outside def.
				throw new AppException("Invalid opening node found.");
			}			
		}

		@Override
		public void warning(SAXParseException e) {
			Logger.logWarningException(e);
		}
		
	}
	
	/**
	 * A term consisting of multiple synonyms with possibly
	 * different filter values.
	 **/
	public static class Term implements Parcelable {
		String id;
		List<Synonym> synonyms;
		String definition;
		List<LinkTarget> seeAlso;
		boolean fromAsset;
		
		public Term(String id) {
			this.id = id;
		}
		
		/**
		 * Reads the fields in exactly the order writeToParcel writes them: id, definition, the
		 * fromAsset byte, synonyms, then seeAlso.
		 */
		public Term(Parcel parcel) {
			this.id = parcel.readString();
			this.definition = parcel.readString();
			this.fromAsset = parcel.readByte()!=0;
			this.synonyms = new ArrayList<Synonym>();
			parcel.readList(synonyms, Synonym.class.getClassLoader());
			this.seeAlso = new ArrayList<LinkTarget>();
			parcel.readList(seeAlso, LinkTarget.class.getClassLoader());
		}
		
		public List<LinkTarget> getSeeAlso() {
			return seeAlso;
		}
		/**
		 * Keeps document order; with all filters null, it returns every synonym text.
		 */
		public List<String> filterSynonyms(Boolean abbrev, Boolean indicator, Boolean index, Boolean lookupTag, Boolean group) {
			List<String> ret = new ArrayList<String>();
			for (int i=0, len=synonyms.size(); i<len; i++) {
				Synonym synonym = synonyms.get(i);
				if (matches(synonym, null, abbrev, indicator, index, lookupTag, group)) {
					ret.add(synonym.text);
				}
			}
			return ret;
		}

		void setDefinition(String text, boolean fromAsset) {
			this.definition = text;
			this.fromAsset = fromAsset;
		}
		void setSynonyms(List<Synonym> synonyms) {
			this.synonyms = synonyms;
		}
		/**
		 * Returns unfiltered synonyms.
		 * @see #filterSynonyms
		 */
		public List<String> getSynonyms() {
			return filterSynonyms(null, null, null, null, null);
		}
		public void setSeeAlso(List<LinkTarget> seeReferences) {
			this.seeAlso = seeReferences;
		}
		public boolean isFromAsset() {
			return fromAsset;
		}
		/**
		 * With fromAsset set, the stored definition is a file name read from the defs/ asset
		 * folder. If that file is missing, the error is reported, and an empty string is returned
		 * if the logger call returns.
		 */
		public String getDefinition() {
			String def;
			if (fromAsset) {
				def = AssetLoader.readAsset("defs/"+definition); //asset file containing definition
				if (def==null) {
					Logger.logErrorAndThrow("Asset \""+definition+"\" for term definition not found.");
					def = "";
				}
			} else {
				def = this.definition;
			}
			return def;
		}
		
		public String getId() {
			return id;
		}
		@Override
		public String toString() {
			String syn = "";
			for (int i=0, len=synonyms.size(); i<len; i++) {
				Synonym synonym = synonyms.get(i);
				// Appends [abbrev] after abbreviations and separates entries with a comma and a
				// space.
				syn += synonym.text + (synonym.abbrev ? " [abbrev]" : "");
				if (i<len-1) syn+= ", ";
			}
			return "Syn.: "+syn+" Def.: "+this.definition;
		}
		
		/*--- Parcelable interface stuff follows ----------*/
		public static final Parcelable.Creator<Term> CREATOR = ParcelUtils.creatorFor(Term.class);

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.id);
			dest.writeString(this.definition);
			// Stores the boolean as one byte, 1 for true, which the Parcel constructor reads back
			// as non-zero.
			dest.writeByte(this.fromAsset ? (byte)1 : 0);
			dest.writeList(this.synonyms);
			dest.writeList(this.seeAlso);
		}
		/*--- Parcelable interface stuff ends ---------*/
		
	}
	
	/**
	 * A single synonym in a synonym dictionary.
	 **/
	public static class Synonym implements Parcelable {
		String text;
		boolean abbrev;
		boolean indicator;
		boolean index;
		boolean lookupTag;
		boolean group;
		
		public Synonym(String text) {
			this.text = text;
		}
		
		/**
		 * Must mirror writeToParcel: five flag bytes in this order, then the text.
		 */
		public Synonym(Parcel parcel) {
			this.abbrev = parcel.readByte()!=0;
			this.indicator = parcel.readByte()!=0;
			this.index = parcel.readByte()!=0;
			this.lookupTag = parcel.readByte()!=0;
			this.group = parcel.readByte()!=0;
			this.text = parcel.readString();
		}
		
		/**
		 * Get the string value of the receiving synonym.
		 */
		public String getText() {
			return this.text;
		}
		
		/**
		 * Returns if synonym is abbreviated.
		 */
		public boolean isAbbrev() {
			return abbrev;
		}

		/**
		 * Returns if synonym is indicator.
		 */
		public boolean isIndicator() {
			return indicator;
		}
		
		/**
		 * Returns if synonym is index term.
		 */
		public boolean isIndex() {
			return index;
		}
		
		/**
		 * Returns if synonym is lookup tag term.
		 */
		public boolean isLookupTag() {
			return lookupTag;
		}
		
		/**
		 * Returns if synonym is group term.
		 */
		public boolean isGroup() {
			return group;
		}
		
		@Override
		public String toString() {
			return text;
		}
		
		/*--- Parcelable interface stuff follows ----------*/
		public static final Parcelable.Creator<Synonym> CREATOR = ParcelUtils.creatorFor(Synonym.class);

		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeByte(this.abbrev ? (byte)1 : 0);
			dest.writeByte(this.indicator ? (byte)1 : 0);
			dest.writeByte(this.index ? (byte)1 : 0);
			dest.writeByte(this.lookupTag ? (byte)1 : 0);
			dest.writeByte(this.group ? (byte)1 : 0);
			dest.writeString(text);
		}
		/*--- Parcelable interface stuff ends ---------*/
		
	}
}
