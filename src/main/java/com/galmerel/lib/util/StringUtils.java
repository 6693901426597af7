/*
 * Assorted string helpers: counting a character, formatting HTML resources with escaped arguments,
 * a Soundex-style phonetic code, regex-based tag removal and extraction, word splitting, blank and
 * null handling, and conversion of HTML to plain text. Several methods compile their regex
 * patterns on first use and cache them in static fields for later calls. htmlToPlainText runs its
 * steps in a fixed order: remove the head section, collapse whitespace, drop tags, collapse spaces
 * again, then handle entities.
 */
package com.galmerel.lib.util;

import android.content.Context;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{
	
	/**
	 * A null value throws NullPointerException.
	 */
	public static int countChar(String value, char test)
	{
		int result = 0;
		
		for (int i = 0; i < value.length(); i++)
		{
			if (value.charAt(i) == test)
				result++;
		}
		
		return result;
	}
	
	/**
	 * String arguments are HTML-escaped in place in the caller's array, so any markup in them
	 * shows as text. The styled resource text is turned into HTML, filled in by String.format,
	 * then parsed back into styled text.
	 */
	public static CharSequence formatHtmlString(Context context, int resourceId, Object ... formatArgs)
	{
		for (int i = 0; i < formatArgs.length; i++)
			formatArgs[i] = formatArgs[i] instanceof String 
					? TextUtils.htmlEncode((String)formatArgs[i])
					: formatArgs[i];
		CharSequence htmlSequence = context.getText(resourceId);
		SpannedString newSpan = new SpannedString(htmlSequence);
		String htmlString = Html.toHtml(newSpan);
		return Html.fromHtml(String.format(htmlString, formatArgs));
	}
	
    /**
     * Keeps the first character, upper-cased, then turns every character into a digit, with vowels
     * and any unlisted character becoming '0'. An empty string throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String soundex(String text)
    {
        char[] work = text.toUpperCase(Locale.US).toCharArray();
        char firstLetter = work[0];
 
        for (int i = 0; i < work.length; i++)
        {
            switch (work[i])
            {
                case 'B':
                case 'F':
                case 'P':
                case 'V':
                    work[i] = '1';
                    break;
                case 'C':
                case 'G':
                case 'J':
                case 'K':
                case 'Q':
                case 'S':
                case 'X':
                case 'Z':
                case '\u00DF':
                    work[i] = '2';
                    break;
                case 'D':
                case 'T':
                    work[i] = '3';
                    break;
                case 'L':
                    work[i] = '4';
                    break;
                case 'M':
                case 'N':
                    work[i] = '5';
                    break;
                case 'R':
                    work[i] = '6';
                    break;
                default:
                    work[i] = '0';
            }
        }
 
        String result = "" + firstLetter;
 
        // Skips zeros and any digit equal to the one before it. For "ROBERT" the digits are
        // 6,0,1,0,6,3, which gives "R163".
        for (int i = 1; i < work.length; i++)
            if (work[i] != work[i - 1] && work[i] != '0') result += work[i];
 
        // Pads short results with zeros and cuts long ones, so the result is always 4 characters:
        // "Lee" gives "L000".
        result = (result + "0000").substring(0, 4);
 
        return result;
    }
	
	private static HashMap<String, Pattern> tagPatterns;
	/**
	 * Removes opening and closing tags whose name starts with tag, attributes included. tag goes
	 * into the regex unquoted, so "b" also removes <br>.
	 */
	public static String removeTags(String text, String tag)
	{
		// When the text has no '<', the regex is skipped entirely.
		if (text.indexOf('<') >= 0)
		{
			if (tagPatterns == null)
				tagPatterns = new HashMap<String, Pattern>();
			Pattern pattern = tagPatterns.get(tag);
			if (pattern == null)
			{
				pattern = Pattern.compile("<\\s*/?\\s*" + tag + ".*?>");
				tagPatterns.put(tag, pattern);
			}
			text = pattern.matcher(text).replaceAll("");
		}
		
		return text;
	}
	
	public static boolean containsString(String[] values, String value)
	{
		boolean result = false;
		
		for (int i = 0; i < values.length; i++)
		{
			if (values[i].equals(value))
			{
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the inner text of each tag pair, matched case-insensitively. There is no DOTALL
	 * flag, so a pair spanning a line break is not found, and nested tags of the same name end at
	 * the first closing tag.
	 */
	public static String[] extractTagContents(String text, String tag, boolean toLowerCase)
	{
		List<String> results = new ArrayList<String>();
	
		Pattern pattern = Pattern.compile("<\\s*" + tag + ".*?>(.*?)<\\s*/\\s*" + tag + "\\s*>", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(text);
		while (matcher.find())
		{
			String match = matcher.group(1);
			if (toLowerCase)
				match = match.toLowerCase();
			results.add(match);
		}
	
		return results.toArray(new String[0]);
	}
	
	public static String[] splitWords(String text)
    {
		// Splits on runs of non-word characters. Leading punctuation gives an empty first element:
		// ",hi there" gives ["", "hi", "there"].
		return text.split("\\W+");
    }
	
	/**
	 * True for null, for the empty string, and for text made only of characters that
	 * Character.isWhitespace accepts.
	 */
	public static boolean isBlank(String value)
	{
		boolean result = true;
		
		int length = value == null ? 0 : value.length();
		
		if (length == 0)
			result = true;
		else
		{
			for (int i = 0; i < length; i++)
			{
				char c = value.charAt(i);
				if (!Character.isWhitespace(c))
				{
					result = false;
					break;
				}
			}
		}
		
		return result;
	}
	
	public static String nullToEmpty(String text)
	{
		if (text == null)
			text = "";
		
		return text;
	}
	
	private static Pattern TAG_PATTERN;
	/**
	 * Returns null for null. Each <...> span within a line is removed, and a '<' with no later '>'
	 * on its line is kept.
	 */
	public static String stripTags(String text)
	{
		if (text == null)
			text = null;
		else if (text.indexOf('<') >= 0)
		{
			if (TAG_PATTERN == null)
				TAG_PATTERN = Pattern.compile("<.*?>");
			text = TAG_PATTERN.matcher(text).replaceAll("");
		}
		
		return text;
	}
	
	private static Pattern HEAD_PATTERN;
	private static Pattern LINE_BREAK_PATTERN;
	private static Pattern TAG_GROUP_PATTERN;
	private static Pattern SPACES_PATTERN;
	private static Pattern ENTITY_PATTERN;
	public static String htmlToPlainText(String value)
	{
		value = StringUtils.nullToEmpty(value);
		if (HEAD_PATTERN == null)
			HEAD_PATTERN = Pattern.compile("(<\\s*head\\s*>)(.*?)(<\\s*/\\s*head\\s*>)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		// Only the first head element is removed, and DOTALL lets it span lines.
		value = HEAD_PATTERN.matcher(value).replaceFirst("");
		
		if (LINE_BREAK_PATTERN == null)
			LINE_BREAK_PATTERN = Pattern.compile("(\\r?\\n)|(\\s+)");
		// Newlines and whitespace runs become single spaces first, so a tag split across lines
		// sits on one line for the tag pattern.
		value = LINE_BREAK_PATTERN.matcher(value).replaceAll(" ");
		if (TAG_GROUP_PATTERN == null)
			TAG_GROUP_PATTERN = Pattern.compile("(<.*?>)");
		value = TAG_GROUP_PATTERN.matcher(value).replaceAll("");
	
		if (SPACES_PATTERN == null)
			SPACES_PATTERN = Pattern.compile("\\s+"); 
		// Removing tags can leave spaces next to each other, so runs are collapsed again here.
		value = SPACES_PATTERN.matcher(value).replaceAll(" ");
		
		// &amp; is decoded last so that "&amp;lt;" is not turned into "<". The next step then
		// removes any entity still left, including one this step produced.
		value = value.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		
		if (ENTITY_PATTERN == null)
			ENTITY_PATTERN = Pattern.compile("&#?\\w+;");
		// Any other named or numeric entity, such as &nbsp; or &#39;, is dropped rather than
		// decoded.
		value = ENTITY_PATTERN.matcher(value).replaceAll("");
	
		value = value.trim();
		
		return value;
	}
	
}
