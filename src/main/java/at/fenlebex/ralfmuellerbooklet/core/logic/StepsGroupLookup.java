/*
 * Builds every slider step set once in the static initializer and returns them by key. Most keys
 * map to a DoseList with a single unlabelled DoseValues entry. The two multi-entry bodyweight keys
 * offer labelled sets to switch between, and their selectedIndex chooses the set shown first.
 */
package at.fenlebex.ralfmuellerbooklet.core.logic;

import at.fenlebex.ralfmuellerbooklet.ui.components.DoseList;
import at.fenlebex.ralfmuellerbooklet.ui.components.DoseValues;
import at.fenlebex.ralfmuellerbooklet.ui.components.DoseValues.DoseValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Slider steps by key: "age_*" groups hold ages in years, "bodyweight_*" groups weights in kg.
 * Each entry of a group is one selectable set of steps; its precision is the index of the
 * default step.
 */
public class StepsGroupLookup {

	/** The bodyweight groups of children. */
	public static final String[] BODYWEIGHT_KEYS = { "bodyweight_fg", "bodyweight_ng", "bodyweight_sgl",
			"bodyweight_child1to5", "bodyweight_child6to10", "bodyweight_child11to18", "bodyweight_child1to9" };

	/**
	 * Filled only by the static block below; getStepsGroup only reads it.
	 */
	private static Map<String, DoseList> groups = new HashMap<String, DoseList>();

	static {
		// Index 5 counts 15, 20, 25, 30, 35 and lands on 40.
		groups.put("age_15to65", single(new DoseValues(
				new String[] { "15", "20", "25", "30", "35", "40", "45", "50", "55", "60", "65" }, 5)));
		// The first three steps carry labels with values -2, -1 and 0, and ages 1 to 18 follow, so
		// index 12 is age 10.
		groups.put("age_fg2child", single(new DoseValues(new DoseValue[] {
				new DoseValue("FG", -2), new DoseValue("NG", -1), new DoseValue("SGL", 0),
				new DoseValue(1), new DoseValue(2), new DoseValue(3), new DoseValue(4), new DoseValue(5),
				new DoseValue(6), new DoseValue(7), new DoseValue(8), new DoseValue(9), new DoseValue(10),
				new DoseValue(11), new DoseValue(12), new DoseValue(13), new DoseValue(14), new DoseValue(15),
				new DoseValue(16), new DoseValue(17), new DoseValue(18) }, 12)));

		// Named because several groups use the same objects; their indexes pick 1.5, 3.5, 7, 20
		// and 70.
		DoseValues fg = new DoseValues(new String[] { "0.5", "0.75", "1", "1.25", "1.5", "1.75", "2", "2.5", "3" }, 4);
		DoseValues ng = new DoseValues(new String[] { "2", "2.5", "3", "3.5", "4", "4.5", "5" }, 3);
		DoseValues sgl = new DoseValues(new String[] { "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" }, 4);
		DoseValues child = new DoseValues(
				new String[] { "10", "12", "14", "16", "18", "20", "25", "30", "35", "40", "45", "50" }, 5);
		DoseValues adult = new DoseValues(
				new String[] { "50", "60", "70", "80", "90", "100", "110", "120", "130", "140", "150" }, 2);

		groups.put("bodyweight_fg", single(fg));
		groups.put("bodyweight_ng", single(ng));
		groups.put("bodyweight_sgl", single(sgl));
		groups.put("bodyweight_child1to5", single(new DoseValues(
				new String[] { "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "20", "22" }, 4)));
		groups.put("bodyweight_child6to10", single(new DoseValues(
				new String[] { "16", "18", "20", "22", "24", "26", "28", "30", "32", "35", "40" }, 5)));
		groups.put("bodyweight_child11to18", single(new DoseValues(
				new String[] { "25", "30", "35", "40", "45", "50", "55", "60", "65", "70", "75", "80", "85", "90" }, 5)));
		// Index 6 picks 20.
		groups.put("bodyweight_child1to9", single(new DoseValues(
				new String[] { "8", "10", "12", "14", "16", "18", "20", "22", "24", "26", "28", "30", "35", "40" }, 6)));

		DoseList child9toadult = new DoseList();
		child9toadult.addEntry(child, "Kind");
		child9toadult.addEntry(adult, "Erwachsener");
		// Index 1 is the Erwachsener entry, so the adult steps come up first.
		child9toadult.selectedIndex = 1;
		groups.put("bodyweight_child9toadult", child9toadult);

		DoseList child2adult = new DoseList();
		child2adult.addEntry(ng, "NG");
		child2adult.addEntry(sgl, "SGL");
		child2adult.addEntry(child, "Kind");
		child2adult.addEntry(adult, "Erwachsener");
		// Index 3 selects the adult steps again, after NG, SGL and Kind.
		child2adult.selectedIndex = 3;
		groups.put("bodyweight_child2adult", child2adult);
	}

	/**
	 * Adds an entry without a label, for groups that have one set of steps.
	 */
	private static DoseList single(DoseValues steps) {
		DoseList group = new DoseList();
		group.addEntry(steps);
		return group;
	}

	/**
	 * Null for an unknown key.
	 */
	public static DoseList getStepsGroup(String key) {
		return groups.get(key);
	}
}
