package at.fenlebex.ralfmuellerbooklet.parser;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.entry.Element;

import com.galmerel.lib.Logger;
import com.galmerel.lib.util.StringUtils;

import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Baut XML strukturen aus dem Endresultat auf
 *	Nutzer muss selbst einen listener implementieren um auf tags zu reagieren
 */
public abstract class XmlTagHandler  extends DefaultHandler {

	/**
	 * tagStack and attrStack are always pushed and popped together, so they keep the same depth.
	 */
	Stack<String> tagStack = new Stack<String>();
	Stack<HashMap<String,String>> attrStack = new Stack<HashMap<String,String>>();
	StringBuilder text;
	/**
	 * Non-null while an element's content is being collected as text. Nested tags inside it are
	 * written back into text as markup instead of being pushed.
	 */
	String currentTag = null;
	
	protected Listener listener;
	
	/**
	 * Returns value for key
	 */
	protected String getAttribute(HashMap<String,String> attrs, String key) {
		if(attrs!=null && attrs.containsKey(key))
			return attrs.get(key);
		return null;
	}
	
	
	/**
	 * Converts the attributes to a map, null if there are none
	 */
	protected HashMap<String,String> toMap(Attributes attrsIn) {
		int attrCount = attrsIn.getLength();
		HashMap<String,String> out = null;
		if(attrCount>0) {
			out = new HashMap<String, String>();
			for(int i=0; i<attrCount; i++) {
				String name = attrsIn.getQName(i);
				out.put(name, attrsIn.getValue(name));
			}
		}
		return out;
	}
	
	/**
	 * If tag contains one or more words, split and pass each to setXmlName
	 */
	protected void addWords(Element element, String words) {
		if(!StringUtils.isBlank(words)) {
			// Only a literal space triggers splitting; the split then breaks on any run of
			// whitespace.
			if(words.indexOf(' ') >= 0) {
				String[] tags = words.split("\\s+");
				for(String tag : tags) {
					element.setXmlName(tag);
				}
			} else {
				element.setXmlName(words);
			}
		}
	}
	
	/**
	 * Starts a new entity (element) on the stack
	 */
	protected void pushElement(String tag, Attributes attrsIn) {
		//set current for cascading tags
		currentTag = tag;
		//new text
		if(text == null )
			text = new StringBuilder();
		else
			text.setLength(0);
		//save
		attrStack.push( toMap(attrsIn) );
		tagStack.push(tag);
	}
	
	/**
	 * Reconstructs xml string
	 */
	protected void appendStartTag(String tag, Attributes attrsIn) {
		//fill old string
		if(currentTag!=null) {
			// While collecting, nested start tags become part of the collected text. Outside
			// collection, each start tag discards any text read so far.
			text.append("<").append(tag);
			XmlUtils.appendAttributes(attrsIn, text);
			text.append(">");
		} else {
			//new text
			text = new StringBuilder();
		}
	}
	
	/**
	 * Pushes the tag only if no element text is being collected
	 */
	protected void pushIfIdle(String tag, Attributes attrsIn) {
		// Skipped while collecting, which also keeps a tag just passed to pushElement from being
		// pushed twice.
		if(currentTag == null) {
			attrStack.push( toMap(attrsIn) );
			tagStack.push(tag);
		}
	}
	
	/**
	 * Collects the text of the current element
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		String data = String.valueOf(ch, start, length);
		if(text!=null)
			text.append(data);
	}

	/**
	 * Called at end of element 
	 */
	@Override
	public void endElement(String uri, String localName, String qName) {
		// Collection ends at the first closing tag with the collected name, so collected content
		// must not nest an element of that same name.
		if(localName.equals(currentTag)) {
			currentTag = null;
		}

		// While still collecting, a nested closing tag is written back as markup. Otherwise the
		// element is popped and reported. An uncollected element with child elements gets null
		// data, because text is dropped after each callback.
		if(currentTag != null) {
			//append
			text.append("</"+localName+">");
		} else {
			//pop and callback
			String endTag = tagStack.pop();
			if(!localName.equals(endTag)) 
				throw new AppException("Unbalanced xml tags.");
			//pop attributes
			HashMap<String, String> attrs = attrStack.pop();
			//get string
			String out = (text != null) ? XmlUtils.cleanBuilder(text, true) : null;
			//determine parentTag
			String parentTag = null;
			if(!tagStack.isEmpty())
				parentTag = tagStack.peek();
			//callback
			listener.onElement(parentTag, out, localName, attrs);
			//free string builder
			text = null;
		}
		
	}

	/**
	 * Normal error
	 */
	@Override
	public void error(SAXParseException exception) {
		// Errors are only logged and not rethrown, so recoverable errors do not stop the parse.
		Logger.logException(exception);
	}

	/**
	 * Fatal error
	 */
	@Override
	public void fatalError(SAXParseException exception) {
		Logger.logException(exception);
	}

	/**
	 * Warnings
	 */
	@Override
	public void warning(SAXParseException exception) {
		Logger.logWarningException(exception);
	}
	
	/**
	 * onElement runs once per element as it closes, so children are reported before their parent
	 * and the root last. attrs is null when the element had no attributes.
	 */
	protected static abstract class Listener {
		public abstract void onElement(String parentTag, String data, String tag, HashMap<String,String> attrs);
	}
	


}
