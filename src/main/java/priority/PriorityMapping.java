/*
 * Converts between Priority values and stored ints in both directions. The static block fills the
 * forward map once and then builds the reverse SparseArray from it. Priorities missing from the
 * map fail in toValue, and unknown ints fail in fromValue.
 */
package priority;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Set;

import transport.Priority;

/**
 * Maps each Priority to an int value and back.
 */
public abstract class PriorityMapping {
	public static SparseArray<Priority> priorities;
	public static HashMap<Priority, Integer> valueByPriority;

	static {
		priorities = new SparseArray<>();
		valueByPriority = new HashMap<>();
		valueByPriority.put(Priority.DEFAULT, 0);
		valueByPriority.put(Priority.VERY_LOW, 1);
		valueByPriority.put(Priority.HIGHEST, 2);
		// The loop builds the reverse lookup from the map. SparseArray.append places a key
		// correctly even when HashMap iteration gives the keys out of order.
		for (Priority prio : (Set<Priority>) valueByPriority.keySet()) priorities.append(valueByPriority.get(prio), prio);
	}

	public static int toValue(Priority priority) {
		Integer result = valueByPriority.get(priority);
		// A Priority missing from the map, null included, ends here, because HashMap.get returns
		// null for it.
		if (result == null) throw new IllegalStateException("PriorityMapping is missing known Priority value "+priority);
		return result;
	}

	public static Priority fromValue(int code) {
		Priority result = priorities.get(code);
		// For example, 2 gives HIGHEST, while 3 or -1 throws.
		if (result == null) throw new IllegalArgumentException("Unknown Priority for value "+code);
		return result;
	}
}
