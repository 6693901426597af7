package at.fenlebex.ralfmuellerbooklet.ui.components;

import java.util.ArrayList;
import java.util.List;

/*
 *	List of dose value sets, each entry with an associated label.
 */
public class DoseList {
	public List<DoseListEntry> entries = new ArrayList<DoseListEntry>();
	public int selectedIndex = 0;
	public int entriesPerLine = 0;
	
	/**
	 * The new entry gets no label. Neither addEntry overload changes selectedIndex or
	 * entriesPerLine.
	 */
	public void addEntry(DoseValues steps) {
		DoseListEntry entry = new DoseListEntry();
		entry.steps = steps;
		entry.label = null;
		entries.add(entry);
	}
	
	public void addEntry(DoseValues steps, String label) {
		DoseListEntry entry = new DoseListEntry();
		entry.steps = steps;
		entry.label = label;
		entries.add(entry);
	}
	
	public boolean hasSingleEntry() {
		return entries.size() == 1;
	}
	
	public DoseValues getFirstValue() {
		// An empty list throws IndexOutOfBoundsException.
		return entries.get(0).steps;
	}
	
	/**
	 * Entry of the dose list: a set of dose values and a label.
	 */
	public static class DoseListEntry {
		public DoseValues steps;
		public String label;
	}
}
