/*
 * Reads app assets and raw resources through the Context from PrefsApplication.getContext(). The
 * read methods decode the whole stream to a String with readStream and close it. The open methods
 * return the stream itself, and the caller must close it. A missing file or an I/O error is logged
 * and reported as null.
 */
package com.galmerel.lib.io;

import android.content.res.AssetManager;
import android.content.res.Resources;

import com.galmerel.lib.Logger;
import com.galmerel.lib.PrefsApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class AssetLoader
{
	public static String readRawResource(int id)
	{
		return readRawResource(id, "UTF-8");
	}
	
	public static String readRawResource(int id, String encoding)
	{
		String result = null;
		
		try
		{
			InputStream stream = PrefsApplication.getContext().getResources().openRawResource(id);
			
			result = readStream(stream, encoding);
			// Closes only after readStream returns, so this line is skipped if reading throws.
			stream.close();
		}
		catch (Resources.NotFoundException e)
		{
			Logger.logException(e);
		}
		catch (IOException e)
		{
			Logger.logException(e);
		}
		
		return result;
	}
	
	private static String readStream(InputStream stream, String encoding)
	{		
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token. An empty stream makes next() throw NoSuchElementException, which neither
		// read method catches.
		return new Scanner(stream, encoding).useDelimiter("\\A").next();
	}
	
	public static String readAsset(String filename)
	{
		return readAsset(filename, "UTF-8");
	}
	
	public static String readAsset(String filename, String encoding)
	{
		String result = null;
		
		try
		{
			AssetManager am = PrefsApplication.getContext().getAssets();
			InputStream stream = am.open(filename);
			
			if (stream != null)
			{
				result = readStream(stream, encoding);
				
				if (stream != null)
					stream.close();
			}
		}
		catch (IOException e)
		{
			Logger.logException(e);
		}
		
		return result;
	}
	
	/**
	 * The caller owns the returned stream and must close it. Returns null if the id is not found.
	 */
	public static InputStream openRawResource(int id)
	{
		InputStream result = null;
		
		try
		{
			result = PrefsApplication.getContext().getResources().openRawResource(id);
		}
		catch (Resources.NotFoundException e)
		{
			Logger.logException(e);
		}
		
		return result;
	}
	/**
	 * Works like openRawResource but looks the asset up by path. Returns null when the asset
	 * cannot be opened.
	 */
	public static InputStream openAsset(String path)
	{
		AssetManager assetManager = PrefsApplication.getContext().getAssets();
		InputStream is = null;
		try
		{
			is = assetManager.open(path);
		}
		catch (IOException e)
		{
			Logger.logException(e);
		}
		
		return is;
	}
	
}
