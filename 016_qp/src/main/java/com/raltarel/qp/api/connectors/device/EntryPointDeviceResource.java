/*
 * Device resource contract for entry points. Both event overloads take a name-to-value parameter
 * map, and one of them also names the entry point by its logic id.
 */
package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.UserStatus;
import com.raltarel.qp.exception.QException;

import java.util.Map;

/**
 * Actions an entry point performs on visits: adding a customer to a queued visit and recording
 * generic visit events.
 */
public interface EntryPointDeviceResource extends DeviceResource {

    UserStatus addCustomerToQueuedVisit(Integer branchId, Integer entryPointId, Long visitId, Long customerLogicId) throws QException;

    void addGenericVisitEvent(Integer branchId, Integer entryPointLogicId, Long visitId, String eventName,
                              Map<String, String> parameters) throws QException;

    /**
     * Records the same kind of event without naming an entry point.
     */
    void addGenericVisitEvent(Integer branchId, Long visitId, String eventName, Map<String, String> parameters) throws QException;
}
