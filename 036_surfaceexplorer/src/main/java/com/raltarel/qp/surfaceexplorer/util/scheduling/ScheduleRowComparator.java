/*
 * Sorts schedule rows alphabetically by their key's name, using the internal name for ServiceJpa
 * keys and the name for SurfaceApplication keys.
 */
package com.raltarel.qp.surfaceexplorer.util.scheduling;

import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.se.SurfaceApplication;
import com.raltarel.qp.surfaceexplorer.web.mbean.scheduling.ScheduleRow;

import java.util.Comparator;

/**
 * Orders schedule rows by the name of their mapping key
 */
public class ScheduleRowComparator<MappingKey> implements Comparator<ScheduleRow<MappingKey>> {
    @Override
    public int compare(ScheduleRow<MappingKey> row1, ScheduleRow<MappingKey> row2) {
        String name1 = "";
        String name2 = "";

        MappingKey key1 = row1.getMappingKey();
        MappingKey key2 = row2.getMappingKey();

        if (key1 instanceof ServiceJpa && key2 instanceof ServiceJpa) {
            name1 = ((ServiceJpa)key1).getInternalName();
            name2 = ((ServiceJpa)key2).getInternalName();
        } else if (key1 instanceof SurfaceApplication && key2 instanceof SurfaceApplication) {
            name1 = ((SurfaceApplication)key1).getName();
            name2 = ((SurfaceApplication)key2).getName();
        } else {
            // Both rows must hold keys of the same supported type, so a list must be uniform
            // before sorting; mixed or other types throw.
            throw new UnsupportedOperationException("Unsupported object: " + key1 + ", " + key2);
        }

        // String.compareTo orders by UTF-16 code and is case-sensitive, so "Zeta" sorts before
        // "alpha".
        return name1.compareTo(name2);
    }
}
