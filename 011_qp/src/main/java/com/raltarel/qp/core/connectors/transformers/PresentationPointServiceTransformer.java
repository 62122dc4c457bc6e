/*
 * Declares branch-scoped lookups of presentation points, either as a list filtered by a device
 * type string or a single one by id.
 */
package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.PresentationPoint;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface PresentationPointServiceTransformer {
    List<PresentationPoint> getPresentationPointsByDeviceType(Integer branchId, String type) throws QException;

    PresentationPoint getPresentationPoint(Integer branchId, Integer id) throws QException;
}
