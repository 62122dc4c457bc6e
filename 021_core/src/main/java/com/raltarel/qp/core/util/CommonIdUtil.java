/*
 * Reads the branch part of a composite id by taking a remainder.
 */
package com.raltarel.qp.core.util;

/**
 * Reads the parts of the composite unit and device ids (see {@link Constants}).
 */
public class CommonIdUtil {

    /**
     * The branch id, held in the lowest digits of a unit or device id: 3200400007 gives 7.
     */
    public static Integer getBranchId(final Long id) {
        // A null id throws on unboxing; a negative id gives a negative result, as Java's % keeps
        // the sign of the dividend.
        return (int) (id % Constants.MAX_BRANCH);
    }
}
