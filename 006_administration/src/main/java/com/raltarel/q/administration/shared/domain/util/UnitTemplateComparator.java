/*
 * Sorts UnitTemplateUI objects by name with compareToIgnoreCase.
 */
package com.raltarel.q.administration.shared.domain.util;

import com.raltarel.q.administration.shared.domain.UnitTemplateUI;

import java.util.Comparator;

/**
 * Orders unit templates by name, ignoring case. A null name sorts as empty.
 */
public class UnitTemplateComparator implements Comparator<UnitTemplateUI> {

	@Override
	public int compare(UnitTemplateUI o1, UnitTemplateUI o2) {
		// Mapping a null name to "" makes null and "" compare equal, and both come before "Alpha".
		// "abc" and "ABC" also compare equal.
		String name1 = o1.getName() != null ? o1.getName() : "";
		String name2 = o2.getName() != null ? o2.getName() : "";
		return name1.compareToIgnoreCase(name2);
	}
}
