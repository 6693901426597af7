/*
 * Turns stored XML entries into parsed Element objects and keeps the five most recently used ones
 * in memory. A caller passes a name or an index, and getEntry checks the cache first. On a miss it
 * reads the raw XML and type from EntityDatabase, parseEntity picks the Element subclass and SAX
 * handler for that type, and the result is cached under its index. preload runs the same getEntry
 * path on a background AsyncTask, so a later getEntry call finds the entry already cached. The
 * public methods are synchronized on the single shared instance, so a background load and a
 * foreground lookup never parse at the same time.
 */
package at.fenlebex.ralfmuellerbooklet.parser;

import android.os.AsyncTask;

import at.fenlebex.ralfmuellerbooklet.AppException;
import at.fenlebex.ralfmuellerbooklet.AppUtils;
import at.fenlebex.ralfmuellerbooklet.database.EntityDatabase;
import at.fenlebex.ralfmuellerbooklet.entry.Element;
import at.fenlebex.ralfmuellerbooklet.entry.GlossaryEntry;
import at.fenlebex.ralfmuellerbooklet.entry.Link;
import at.fenlebex.ralfmuellerbooklet.entry.Monograph;
import at.fenlebex.ralfmuellerbooklet.entry.Page;
import at.fenlebex.ralfmuellerbooklet.entry.Sources;

import com.galmerel.lib.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Class for (asynchronously) preloading and parsing
 * glossary entries, doc (source) entries, algo entries,
 * drug entries, custom entries.
 **/
public class EntityLoader {
	private static EntityLoader instance;
	
	/**
	 * Up to five parsed entries stay in memory; LruMap evicts any beyond that.
	 */
	private static final int CACHE_SIZE = 5;
	//pending ids - keeps track of entries being loaded
	private LinkedList<Integer> pendingIds = new LinkedList<Integer>();
	/**
	 * Wrapped in a synchronized map because LoadTask also writes to it from its background thread;
	 * only successfully parsed entries are stored.
	 */
	private Map<Integer, Element> cache = Collections.synchronizedMap(new LruMap<Integer, Element>(CACHE_SIZE));
	/**
	 * Holds the element under construction during parseEntity; because this is shared instance
	 * state, parseEntity depends on being synchronized.
	 */
	private Element parsed;
	
	private EntityLoader() {
	}
	
	public static synchronized EntityLoader getInstance() {
		if (instance==null) {
			instance = new EntityLoader();
		}
		return instance;
	}
	
	/**
	 * Resolves the name to its index through EntityDatabase, then goes through getEntry so the
	 * cache is used.
	 */
	public synchronized Element fetchByName(String name) {
		EntityDatabase db = EntityDatabase.getInstance();
		int xmlIndex = db.getEntityId(name);
		return getEntry(xmlIndex);
	}
	
	
	public synchronized Element parseEntity(String xmlData, String type) {
		try {
			parsed = null;
			// The stored data has no XML declaration, so one is prepended to declare UTF-8 before
			// SAX reads it.
			StringReader reader = new StringReader("<?xml version=\"1.0\" encoding=\"utf-8\"?>"+xmlData);
			InputSource source = new InputSource(reader);
			SAXParserFactory parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
			SAXParser parser = parserFactory.newSAXParser();
			
			//different handlers for each entry type
			XmlTagHandler handler = null;
			// Each type creates an empty Element subclass and a handler bound to that same object;
			// the handler fills it while parsing, so parsed is the result afterwards. For example,
			// type "doc" yields a Sources object filled by DocHandler.
			if ("drug".equals(type)) {
				parsed = new Monograph();
				handler = new DrugParser((Monograph)parsed);
			} else if ("doc".equals(type)) {
				parsed = new Sources();
				handler = new DocHandler((Sources)parsed);
			} else if ("custom".equals(type)) {
				parsed = new Link();
				handler = new CustomHandler((Link)parsed);
			} else if ("algo".equals(type)) {
				parsed = new Page();
				handler = new AlgoHandler((Page)parsed);
			} else if ("glos".equals(type)) {
				parsed = new GlossaryEntry();
				handler = new GlossaryParser((GlossaryEntry)parsed);
			} else {
				throw new AppException("Unsupported entity type.");
			}
			
			//parse
			if (handler!=null) {
				parser.parse(source, handler);
			}
			
			//a sign for a bad parse
			if (parsed.getPrimaryName()==null) {
				parsed = null;
			}
			
			reader.close();
		} catch (ParserConfigurationException e) {
			Logger.logException(e);
		} catch (SAXException e) {
			Logger.logException(e);
			// A SAX error discards any partly filled element.
			parsed = null;
		} catch (IOException e) {
			Logger.logException(e);
		}
		return parsed;
	}
	
	/**
	 * Preload an entry in a background thread.
	 */
	public synchronized void preload(int xmlIndex) {
		if (pendingIds.contains(xmlIndex) && !cache.containsKey(xmlIndex)) {
			return;
		}
		//add page that is to be loaded
		pendingIds.add(xmlIndex);
		//start loading task
		LoadTask task = new LoadTask();
		// Starts the AsyncTask with the index as its single parameter; the task then calls
		// getEntry on a background thread.
		AppUtils.executeTask(task, new Integer[]{xmlIndex});
	}
	
	/**
	 * Blocks until parsing of the entry is complete.
	 */
	public synchronized Element getEntry(int index) {
		// On a cache hit the entry is returned without touching the database; a failed parse is
		// not cached, so the next call with the same index parses again.
		Element entry = cache.get(index);
		if (entry==null) {
			EntityDatabase db = EntityDatabase.getInstance();
			EntityDatabase.RawEntry rawEntry = db.getRawEntry(index);
			if (rawEntry!=null) {
				String rawData = rawEntry.rawData;
				String type = rawEntry.type;
				entry = parseEntity(rawData, type);
				if (entry!=null) {
					// Records the index on the element before caching so the element carries its
					// own position.
					entry.setXmlIndex(index);
					cache.put(index, entry);
				}
			} else {
				// A missing database row is reported through Logger.logErrorAndThrow.
				Logger.logErrorAndThrow("Query result was null.");
			}
		}
		return entry;
	}
	
	/**
	 * AsyncTask for loading entries.
	 * Fetches, parses and caches element.
	 **/
	private class LoadTask extends AsyncTask<Integer, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Integer... params) {
			return loadEntry(params);
		}
		protected Boolean loadEntry(Integer... index) {
			try {
				// Only the first parameter is used; preload passes exactly one.
				int xmlIndex = index[0];
				// Calls the synchronized getEntry, so this background load waits while another
				// caller holds the loader.
				Element entry = getEntry(xmlIndex);
				if (entry!=null) {
					cache.put(xmlIndex, entry);
				}
				return true;
			} catch (Exception e) {
				Logger.logException(e);
				// Any failure is logged and reported as false instead of propagating out of the
				// background thread.
				return false;
			}
		}
		@Override
		protected void onPostExecute(Boolean result) {
			finishLoad(result);
		}
		protected void finishLoad(Boolean result) {
			pendingIds.remove();
		}
	}
	
	private static class LruMap<K,V> extends LinkedHashMap<K, V> {
	
		private static final long serialVersionUID = -1753955225970978504L;
		private final int maxEntries;
		
		public LruMap(int maxEntries) {
			// An initial capacity one above the limit with load factor 1 means the table does not
			// resize before eviction; the true flag orders entries by access, so get moves an
			// entry to the most recent end.
			super(maxEntries+1, 1f, true); //load factor of 100 percent, access order
			this.maxEntries = maxEntries;
		}
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) { 
			return super.size()>maxEntries;
		}
	}
	
}
