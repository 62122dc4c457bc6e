/*
 * Sorts UnitTypeUI objects by name with compareToIgnoreCase.
 */
package com.raltarel.q.administration.shared.domain.util;

import com.raltarel.q.administration.shared.domain.UnitTypeUI;

import java.util.Comparator;

/**
 * Orders unit types by name, ignoring case. A null name sorts as empty.
 */
public class UnitTypeComparator implements Comparator<UnitTypeUI> {

	@Override
	public int compare(UnitTypeUI o1, UnitTypeUI o2) {
		// Null and "" compare equal and sort first, and a case difference alone gives 0. For
		// example, "Unit" equals "unit".
		String name1 = o1.getName() != null ? o1.getName() : "";
		String name2 = o2.getName() != null ? o2.getName() : "";
		return name1.compareToIgnoreCase(name2);
	}
}
