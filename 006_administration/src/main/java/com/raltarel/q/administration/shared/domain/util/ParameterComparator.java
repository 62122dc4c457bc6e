/*
 * Orders unit parameters by sort order, then by label when the sort orders are equal.
 */
package com.raltarel.q.administration.shared.domain.util;

import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.Comparator;

public class ParameterComparator implements Comparator<UnitParameterUI> {

	@Override
	public int compare(UnitParameterUI o1, UnitParameterUI o2) {
		// A missing sort order counts as 0, so it sorts together with parameters whose order is 0.
		Integer order1 = o1.getSortOrder() != null ? o1.getSortOrder().intValue() : 0;
		Integer order2 = o2.getSortOrder() != null ? o2.getSortOrder().intValue() : 0;
		if (order1.equals(order2)) {
			// Null labels become empty strings, which places them before any non-empty label.
			String label1 = o1.getLabel() != null ? o1.getLabel() : "";
			String label2 = o2.getLabel() != null ? o2.getLabel() : "";
			return label1.compareTo(label2);
		} else {
			return order1.compareTo(order2);
		}
	}

}
