package at.fenlebex.ralfmuellerbooklet.ui.components;

import java.util.ArrayList;
import java.util.List;

/*
 *	List of dose value sets, each entry with an associated count.
 */
public class DoseList {
	public List<DoseListEntry> entries = new ArrayList<DoseListEntry>();
	public int selectedIndex = 0;
	public int entryCount = 0;
	
	/**
	 * The new entry gets a count of zero. Neither addEntry overload changes selectedIndex or
	 * entryCount.
	 */
	public void addEntry(DoseValues value) {
		DoseListEntry entry = new DoseListEntry();
		entry.value = value;
		entry.freqCount = 0;
		entries.add(entry);
	}
	
	public void addEntry(DoseValues value, int freqCount) {
		DoseListEntry entry = new DoseListEntry();
		entry.value = value;
		entry.freqCount = freqCount;
		entries.add(entry);
	}
	
	public boolean hasSingleEntry() {
		return entries.size() == 1;
	}
	
	public DoseValues getFirstValue() {
		// An empty list throws IndexOutOfBoundsException.
		return entries.get(0).value;
	}
	
	/**
	 * Entry of the dose list: a set of dose values and a count.
	 */
	public static class DoseListEntry {
		public DoseValues value;
		public int freqCount;
	}
}
