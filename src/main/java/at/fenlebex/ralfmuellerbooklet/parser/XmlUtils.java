package at.fenlebex.ralfmuellerbooklet.parser;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;

public class XmlUtils {
	private static Pattern pattern;
	
	/**
	 * 
	 * <ul>
	 * <li>Replaces literal \n sequences, together with one following
	 * whitespace character if present, with newline characters.</li>
	 * <li>Trims text if requested.</li>
	 * </ul>
	 * @param text
	 * String with \n sequences.
	 * @param trim
	 * Trim text.
	 * @return String.
	 */
	protected static String cleanText(String text, boolean trim) {
		String clean;
		if (text==null) {
			//for when we call this with a null string
			clean = null;
		} else {
			if (text.indexOf("\\n")>-1) {
				if (pattern==null) {
					// Compiled on first use. It matches a backslash-n pair plus at most one
					// whitespace character, so "a\n b" becomes "a", a newline, then "b".
					pattern = Pattern.compile("\\\\n\\s?");
				}
				clean = pattern.matcher(text).replaceAll("\n");
			} else {
				clean = text;
			}
			if (trim) {
				clean = clean.trim();
			}
		}
		return clean;
	}

	protected static String cleanBuilder(StringBuilder builder, boolean trim) {
		return cleanText(builder==null ? null : builder.toString(), trim);
	}

	protected static void appendAttributes(Attributes atts, StringBuilder builder) {
		int count = atts.getLength();
		if (count>0) {
			// Writes each attribute as name="value" followed by a space. For a=1 and b=2 this
			// gives ' a="1" b="2" '.
			builder.append(" ");
		}
		for (int i=0; i<count; i++) {
			builder.append(atts.getQName(i));
			builder.append("=\"");
			builder.append(atts.getValue(i));
			builder.append("\" ");
		}
	}
}
