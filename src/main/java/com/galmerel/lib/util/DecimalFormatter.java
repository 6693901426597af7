/*
 * Parses and formats numbers as text using a decimal separator held in one static field. The parse
 * methods first pass the input through normalizeDecimal, so either '.' or ',' works as the decimal
 * point, and they fall back to the caller's default when the input is blank or cannot be parsed.
 * The format methods choose fewer decimal places for larger values and write decimalSeparator,
 * which setDecimalSeparator limits to '.' or ','. The separator is shared static state, so
 * changing it affects every later format call.
 */
package com.galmerel.lib.util;

import com.galmerel.lib.WrappedRuntimeException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.regex.Pattern;

public class DecimalFormatter
{
	public static final char DOT_SEPARATOR = '.';
	public static final char DECIMAL_POINT = '.';
	public static final char COMMA_SEPARATOR = ',';
	
	/**
	 * Starts as ','. createFormat and formatBigDecimal read it, while the parse methods ignore it.
	 */
	private static char decimalSeparator = COMMA_SEPARATOR;
	private final static char[] SEPARATORS = new char[]{DOT_SEPARATOR, COMMA_SEPARATOR};

	private static BigDecimal ONE_HUNDRED = new BigDecimal(100);
	private static BigDecimal TEN = new BigDecimal(10);
	private static BigDecimal ONE = new BigDecimal(1);
	
	/**
	 * The lazy *? keeps as few digits as possible in group 1 and lets 0+ take every trailing zero:
	 * "1.500" leaves group 1 as ".5".
	 */
	private static Pattern TRAILING_ZEROS = Pattern.compile("(\\.[0-9]*?)0+$");
	private static Pattern TRAILING_DOT = Pattern.compile("\\.$");

	
    
    // Keeps only the right-most '.' or ',' as the decimal point; any other separators are dropped.
    private static String normalizeDecimal(String value)
    {
    	int len = value.length();
    	StringBuilder result = new StringBuilder();
    	boolean decimalAdded = false;
    	
    	// Scanning from the right keeps the last separator: "1.234,56" becomes "1234.56" and
    	// "1,234" becomes "1.234".
    	for (int i = len - 1; i >= 0; i--)
    	{
    		char c = value.charAt(i);
    		
    		if (c != DECIMAL_POINT && c != COMMA_SEPARATOR)
    		{
    			result.insert(0, c);
    		}
    		else
    		{
    			if (!decimalAdded)
				{
					result.insert(0, DECIMAL_POINT);
					decimalAdded = true;
				}
    		}
    	}
    	
    	return result.toString();
    }
	
	/**
	 * Returns defaultValue for null, blank or whitespace-only input, or when the normalized text
	 * is rejected by Double.parseDouble.
	 */
	public static double parseDouble(String value, double defaultValue)
    {
    	if (!StringUtils.isBlank(value))
    	{
	    	try
	    	{
	    		value = normalizeDecimal(value);
	    		defaultValue = Double.parseDouble(value);
	    	}
	    	catch (Exception ex)
	    	{
	    		
	    	}
    	}
    	
        return defaultValue;
    }
    
    public static float parseFloat(String value, float defaultValue)
    {
    	if (!StringUtils.isBlank(value))
    	{
	    	try
	    	{
	    		value = normalizeDecimal(value);
	    		defaultValue = Float.parseFloat(value);
	    	}
	    	catch (Exception ex)
	    	{
	    		
	    	}
    	}
    	
        return defaultValue;
    }
    
    
    /**
     * Uses 0 places from 100 up, 1 from 10, 2 from 1, 3 from 0.1, and 4 below that, including
     * every negative value. For example, 12.345 gets 1 place.
     */
    public static String formatDouble(double value)
    {
    	int decimalPlaces = 4;
    	
    	if (value >= 100.0)
    		decimalPlaces = 0;
    	else if (value >= 10.0)
    		decimalPlaces = 1;
    	else if (value >= 1.0)
    		decimalPlaces = 2;
    	else if (value >= .1)
    		decimalPlaces = 3;
    	
    	return formatDouble(value, decimalPlaces);
    }
    
    /**
     * Zero or negative places skip DecimalFormat and round to a whole number with Math.round,
     * which rounds halves up: 2.5 gives "3".
     */
    public static String formatDouble(double value, int decimalPlaces)
    {
    	String result = null;
    	
    	if (decimalPlaces > 0)
    	{
    		DecimalFormat format = createFormat(decimalPlaces);
    		// The '#' pattern drops trailing zeros and rounds HALF_EVEN, which is DecimalFormat's
    		// default. It also drops the leading zero: 0.25 at 3 places gives ",25" with the
    		// default separator.
    		result = format.format(value);
    	}
    	else
    	{
			result = String.valueOf(Math.round(value));
    	}
    	
    	return result;
    }
    
    /**
     * Uses the same thresholds as formatDouble, compared as floats.
     */
    public static String formatFloat(float value)
    {
    	int decimalPlaces = 4;
    	
    	if (value >= 100f)
    		decimalPlaces = 0;
    	else if (value >= 10f)
    		decimalPlaces = 1;
    	else if (value >= 1f)
    		decimalPlaces = 2;
    	else if (value >= .1f)
    		decimalPlaces = 3;
    	
    	return formatFloat(value, decimalPlaces);
    }
    
    public static String formatFloat(float value, int decimalPlaces)
    {
    	String result = null;
    	
    	if (decimalPlaces > 0)
    	{
    		DecimalFormat format = createFormat(decimalPlaces);
    		result = format.format(value);
    	}
    	else
    	{
			result = String.valueOf(Math.round(value));
    	}
    	
    	return result;
    }
    
    public static String formatBigDecimal(BigDecimal value)
    {
    	// Below 1 this uses 3 places, not 4, and every negative value also gets 3.
    	int decimalPlaces = 3;
    	
    	if (value.compareTo(ONE_HUNDRED) >= 0)
    		decimalPlaces = 0;
    	else if (value.compareTo(TEN) >= 0)
    		decimalPlaces = 1;
    	else if (value.compareTo(ONE) >= 0)
    		decimalPlaces = 2;
    	
    	return formatBigDecimal(value, decimalPlaces);
    }
    
    public static String formatBigDecimal(BigDecimal value, int decimalPlaces)
    {
		// setScale rounds HALF_UP, so 2.345 at 2 places gives "2.35".
		String result = value.setScale(decimalPlaces, RoundingMode.HALF_UP).toString();
		
		// Strip trailing zeroes after the decimal point, then a decimal point left at the end.
		result = TRAILING_ZEROS.matcher(result).replaceAll("$1");
		// After the zero strip, "3.000" has become "3.", and this removes the point. Text with no
		// point, such as "100", matches neither pattern, so its zeros stay.
		result = TRAILING_DOT.matcher(result).replaceAll("");
		
		// The separator is swapped only after stripping, because both patterns look for '.'.
		if (DECIMAL_POINT != decimalSeparator)
			result = result.replace(DECIMAL_POINT, decimalSeparator);
    	
    	return result;
    }
    
    public static BigDecimal parseBigDecimal(String value)
    {
    	return parseBigDecimal(value, null);
    }
    
    /**
     * new BigDecimal rejects anything left after normalization that is not a plain or exponent
     * number, and the method then returns defaultValue. The one-argument overload uses null as the
     * default.
     */
    public static BigDecimal parseBigDecimal(String value, BigDecimal defaultValue)
    {
    	if (!StringUtils.isBlank(value))
    	{
	    	try
	    	{
	    		value = normalizeDecimal(value);
	    		defaultValue = new BigDecimal(value);
	        }
	    	catch (Exception ex)
	    	{
	    		
	    	}
    	}
    	
        return defaultValue;
    }

    /**
     * Builds "#." followed by one '#' per place, e.g. "#.###" for 3. The symbols come from the
     * default locale, with only the decimal separator replaced.
     */
    private static DecimalFormat createFormat(int decimalPlaces)
    {
    	char[] hashes = new char[decimalPlaces];
    	Arrays.fill(hashes, '#');
		DecimalFormat result = new DecimalFormat("#." + new String(hashes));
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setDecimalSeparator(decimalSeparator);
		result.setDecimalFormatSymbols(symbols);
		
		return result;
    }
    
    /**
     * Throws WrappedRuntimeException for anything other than '.' or ','. The new value applies
     * only to format calls made afterwards.
     */
    public static void setDecimalSeparator(char separator)
    {
    	// allowed separators.
    	boolean notSeparator = true;
    	for (int i = 0; i < SEPARATORS.length; i++)
    	{
    		if (SEPARATORS[i] == separator)
    			notSeparator = false;
    	}
    	
    	if (notSeparator)
    		throw new WrappedRuntimeException("This decimal separator is not valid.");
    	
    	DecimalFormatter.decimalSeparator = separator;
    }
    
    /**
     * Defaults to NaN, so callers detect a failed parse with Float.isNaN.
     */
    public static float parseFloat(String value)
    {
    	return parseFloat(value, Float.NaN);
    }
	
    public static double parseDouble(String value)
    {
    	return parseDouble(value, Double.NaN);
    }

}
