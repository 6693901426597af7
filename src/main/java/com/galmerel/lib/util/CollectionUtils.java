/*
 * Static helpers that join collections, lists and arrays into strings, build an access-ordered map
 * capped at a given size, remove duplicates from a list in place, and search lists and arrays
 * using equals. The join and indexOf methods call toString or equals on each element, so a null
 * element throws NullPointerException.
 */
package com.galmerel.lib.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils
{	
	// Creates a string out of the strings in a collection.
	public static <T> String join(Collection<T> collection, String delimiter)
	{
		// Iterate through collection, appending each value, delimited.
	    StringBuilder buffer = new StringBuilder();
	    
	    for (T value : collection)
	    {
	    	buffer.append(value.toString());
	    	buffer.append(delimiter);
	    }

	    // Get rid of the last delimiter.
	    String result = buffer.toString();
	    // Only one trailing delimiter is removed, so a last value that ends with the delimiter
	    // keeps it: ["a,"] joined with "," builds "a,," and returns "a,".
	    if (result.endsWith(delimiter))
	    	result = result.substring(0, result.length() - delimiter.length());
	     
	    return result;
	}
	
	// Creates a string out of the strings in a collection.
	public static <T> String join(List<T> list, String delimiter)
	{
		// Iterate through collection, appending each value, delimited.
		StringBuilder buffer = new StringBuilder();
		
	    for (int i = 0, listSize = list.size(); i < listSize; i++)
	    {
	    	if (i > 0)
	    		buffer.append(delimiter);
	    	
	    	buffer.append(list.get(i).toString());
	    }
	
	    return buffer.toString();
	}
	
	public static String join(Object[] array, String delimiter)
	{
		StringBuilder buffer = new StringBuilder();
		
	    for (int i = 0; i < array.length; i++)
	    {
	    	if (i > 0)
	    		buffer.append(delimiter);
	    	buffer.append(array[i].toString());
	    }
	
	    return buffer.toString();
	}
	
	public static <K,V> Map<K,V> createLruMap(final int maxCapacity)
	{
	    // A capacity of maxCapacity*10/7 at load factor 0.7 gives a resize threshold of at least
	    // maxCapacity (70 gives 100, which the map rounds up to a power of two), so the table need
	    // not grow before eviction starts. The true flag orders entries by access, so a get makes
	    // an entry the newest.
	    return new LinkedHashMap<K,V>(maxCapacity*10/7, 0.7f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<K,V> eldest)
			{
				// Checked after each insertion. Once size passes maxCapacity, the least recently
				// accessed entry is dropped, so size settles back at maxCapacity.
				return size() > maxCapacity;
			}
		};
	}
	
	/**
	 * Keeps the first occurrence of each element in its original order and rewrites the list in
	 * place, so the list must support clear and addAll.
	 */
	public static <T> void removeDuplicates(List<T> list)
	{
		HashSet<T> set = new HashSet<T>();
		List<T> newList = new ArrayList<T>();
	
		for (int i = 0, size = list.size(); i < size; i++)
		{
			T item = list.get(i);
			if (set.add(item))
				newList.add(item);
		}
	
		list.clear();
		list.addAll(newList);
	}
	
	public static <T> boolean contains(List<T> list, T item)
	{
		return indexOf(list, item) >= 0;
	}
	
	public static <T> boolean contains(T[] array, T item)
	{
		return indexOf(array, item) >= 0;
	}
	
	/**
	 * Returns the first index whose element equals item, or -1. The call is listItem.equals(item),
	 * so a null element throws.
	 */
	public static <T> int indexOf(List<T> list, T item)
	{
		int result = -1;
		
		for (int i = 0; i < list.size(); i++)
		{
			T listItem = list.get(i);
			
			if (listItem.equals(item))
			{
				result = i;
				break;
			}
		}
		
		return result;
	}

	public static <T> int indexOf(T[] array, T item)
	{
		int result = -1;
		
		for (int i = 0; i < array.length; i++)
		{
			T arrayItem = array[i];
			
			if (arrayItem.equals(item))
			{
				result = i;
				break;
			}
		}
		
		return result;
	}

}
