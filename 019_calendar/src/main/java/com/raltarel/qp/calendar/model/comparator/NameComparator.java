/*
 * Sorts nameable items such as branches, groups, resources and services by name without regard to
 * case.
 */
package com.raltarel.qp.calendar.model.comparator;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders by name, ignoring case. Null names sort first.
 */
public class NameComparator implements Comparator<Nameable>, Serializable {

	@Override
	public int compare(Nameable o1, Nameable o2) {
		String n1 = o1.getName();
		String n2 = o2.getName();
		if (n1 == null || n2 == null) {
			// Example: null against "A" gives -1, "A" against null gives 1, and two nulls give 0.
			return n1 == null ? (n2 == null ? 0 : -1) : 1;
		}
		return n1.compareToIgnoreCase(n2);
	}
}
