package com.raltarel.qp.api.connectors.device;

import com.raltarel.qp.exception.QException;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface TP311XDeviceResource extends DeviceResource {
	
	public List<byte[]> renderTicket(Integer serviceId, Map<String, Serializable> parameters) throws QException;
	
	/**
	 * Same signature as renderTicket, which takes a service id instead of a print template id.
	 */
	public List<byte[]> renderTicketByTemplateId(Integer printTemplateId, Map<String, Serializable> parameters) throws QException;
	

}
