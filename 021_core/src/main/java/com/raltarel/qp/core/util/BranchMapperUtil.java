/*
 * Converts a list of TinyBranch to its ids and picks branches back out of a list by id.
 */
package com.raltarel.qp.core.util;

import com.raltarel.qp.api.connectors.dto.TinyBranch;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps branch lists to their ids and back, e.g. around an id filter.
 */
public class BranchMapperUtil {

    public static List<Integer> toIdList(final List<TinyBranch> branches) {
        final List<Integer> ids = new ArrayList<Integer>(branches.size());
        // Keeps order, duplicates and null ids one for one.
        for (TinyBranch branch : branches) {
            ids.add(branch.getId());
        }
        return ids;
    }

    /**
     * The branches of the given list whose ids are in ids, in the order of ids.
     */
    public static List<TinyBranch> toTinyBranchList(final List<Integer> ids, final List<TinyBranch> branches) {
        final List<TinyBranch> result = new ArrayList<TinyBranch>(ids.size());
        // Ids with no match, and null ids, are skipped; a duplicate id adds its branch again, and
        // when several branches share an id the first wins, e.g. ids [3, 1, 9] over branches 1, 2,
        // 3 give branch 3 then branch 1.
        for (Integer id : ids) {
            for (TinyBranch branch : branches) {
                if (id != null && id.equals(branch.getId())) {
                    result.add(branch);
                    break;
                }
            }
        }
        return result;
    }
}
