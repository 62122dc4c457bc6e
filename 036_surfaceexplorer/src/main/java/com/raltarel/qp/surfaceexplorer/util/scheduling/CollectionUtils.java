/*
 * Collection helpers for the scheduling code: a union that prefers prior's elements over equal
 * ones from backup, and a filter that drops excluded elements while keeping prior's order and
 * duplicates.
 */
package com.raltarel.qp.surfaceexplorer.util.scheduling;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CollectionUtils {

    public static <T> Set<T> union(Collection<T> prior, Collection<T> backup) {
        Set<T> union = new HashSet<T>();

        union.addAll(prior);

        for (T next : backup) {
            // An element equal to one from prior is not added, so prior's instance is the one
            // kept.
            if (!prior.contains(next)) {
                union.add(next);
            }
        }
        return union;
    }

    public static <T> List<T> exclusion(Collection<T> prior, Collection<T> exclusions) {
        List<T> WithoutExclusions = new ArrayList<T>();

        for (T next : prior) {
            if (!exclusions.contains(next)) {
                WithoutExclusions.add(next);
            }
        }
        return WithoutExclusions;
    }
}
