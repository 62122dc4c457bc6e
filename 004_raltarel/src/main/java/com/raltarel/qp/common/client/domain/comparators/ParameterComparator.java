package com.raltarel.qp.common.client.domain.comparators;

import com.raltarel.qp.common.client.domain.UnitParameterUI;

import java.util.Comparator;

/**
 * Sorts parameters by sort order, and alphabetically by label within the same sort order.
 */
public class ParameterComparator implements Comparator<UnitParameterUI> {


    /**
     * A null sort order counts as 0, so it sorts after negative orders; u1's label must be
     * non-null when orders tie.
     */
    @Override
    public int compare(UnitParameterUI u1, UnitParameterUI u2) {
        Integer u1Order = u1.getSortOrder() != null ? u1.getSortOrder() : 0;
        Integer u2Order = u2.getSortOrder() != null ? u2.getSortOrder() : 0;
        if (u1Order.equals(u2Order)) {
            return u1.getLabel().compareTo(u2.getLabel());
        } else {
            return u1Order.compareTo(u2Order);
        }
    }
}
