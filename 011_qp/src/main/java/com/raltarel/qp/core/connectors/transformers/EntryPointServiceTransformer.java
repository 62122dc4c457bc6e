/*
 * Declares branch-scoped lookups of entry points: lists filtered by a device type string, in a
 * plain and a full form, or a single entry point by its Integer id.
 */
package com.raltarel.qp.core.connectors.transformers;

import com.raltarel.qp.api.connectors.dto.EntryPoint;
import com.raltarel.qp.exception.QException;

import java.util.List;

public interface EntryPointServiceTransformer {
    List<EntryPoint> getEntryPointsByDeviceType(Integer branchId, String type) throws QException;

    List<EntryPoint> getFullEntryPointsByDeviceType(Integer branchId, String type) throws QException;

    EntryPoint getEntryPoint(Integer branchId, Integer id) throws QException;
}
