/*
 * Wraps one element in a fixed-size, array-backed list through Arrays.asList.
 */
package app.contacts;

import java.util.Arrays;
import java.util.List;

public abstract class ListUtils {

	public static List singletonList(Object element) {
		return Arrays.asList(element);
	}
	
}
