package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.api.connectors.dto.Visit;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.exception.QException;

public interface PrinterDeviceResource extends DeviceResource {
	
	Visit createVisit(Long customerId, Integer serviceId) throws QException;
	
	/**
	 * Overload that takes a VisitParameters object instead of a single service id.
	 */
	Visit createVisit(Long customerId, VisitParameters params) throws QException;
	
}
