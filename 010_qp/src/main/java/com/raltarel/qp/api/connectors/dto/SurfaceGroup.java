/*
 * Names four surface groups and offers a filtered list of them.
 */
package com.raltarel.qp.api.connectors.dto;

import java.util.ArrayList;
import java.util.List;

public enum SurfaceGroup {
    TOUCH,
    MEDIA,
    POSITIONAL,
    TICKET;

    /**
     * Returns a new list holding every constant except TICKET, in declaration order: TOUCH, MEDIA,
     * POSITIONAL.
     */
    public static List<SurfaceGroup> surfaceApplicationValues() {
        List<SurfaceGroup> result = new ArrayList<>();
        for(SurfaceGroup surfaceGroupItem : SurfaceGroup.values()) {
            if(!surfaceGroupItem.equals(SurfaceGroup.TICKET)) {
                result.add(surfaceGroupItem);
            }
        }
        return result;
    }


}
