package app.contacts;

import androidx.core.graphics.x_2;

import java.util.List;

public abstract class ListUtils {

	/**
	 * Wraps a single element in a list. ContactDetailLoader uses it to hand one contact to
	 * deliverResult.
	 */
	public static List singletonList(Object element) {
		List contacts = x_2.a(new Object[]{element});
		return contacts;
	}
	
}
