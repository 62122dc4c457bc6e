/*
 * Declares branch-scoped service point lookups by id or by device type, a display status, the
 * lists of service points valid for pool transfers, and a generic service point event.
 */
package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.ServicePoint;
import com.raltarel.qp.api.connectors.dto.ServicePointStatus;
import com.raltarel.qp.exception.QException;

import java.util.List;
import java.util.Map;

public interface ServicePointServiceTransformer {
    ServicePoint getServicePoint(Integer branchId, Integer servicePointId) throws QException;

    List<ServicePoint> getServicePointsByDeviceType(Integer branchId, String type) throws QException;

    List<ServicePoint> getFullServicePointsByDeviceType(Integer branchId, String type) throws QException;

    /**
     * Takes a unit id rather than a service point id and returns one status object.
     */
    ServicePointStatus getServicePointStatusForDisplay(Integer branchId, String unitId) throws QException;

    /**
     * The two transfer lists differ only by the kind of pool they allow transfers into, service
     * point or user.
     */
    List<ServicePoint> getServicePointsValidForServicePointPoolTransfer(Integer branchId) throws QException;

    List<ServicePoint> getServicePointsValidForUserPoolTransfer(Integer branchId) throws QException;    
    
    /**
     * This is the only method here with no QException clause, and its map has String values, while
     * the appointment event takes Object values.
     */
    void addGenericServicePointEvent(Integer branchId, Integer servicePointId, String servicePointEventType, Map<String, String> map);
}
