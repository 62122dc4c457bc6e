/*
 * Turns services into DTOs carrying the public id, name, durations and custom data. Only services
 * that are both publicly enabled and active are kept, and the input order is preserved.
 */
package com.raltarel.qp.calendar.util;

import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.dto.ServiceDTO;

import java.util.ArrayList;
import java.util.List;

public class ServiceConverter {

	public List<ServiceDTO> convertPublicEnabledToServiceDTOList(List<Service> services) {
		List<ServiceDTO> serviceDTOs = new ArrayList<ServiceDTO>();

		for (Service service : services) {
			if (service.getPublicEnabled() && service.getActive()) {
				serviceDTOs.add(new ServiceDTO(
					service.getPublicId(), 
					service.getName(), 
					service.getDuration(), 
					service.getAdditionalCustomerDuration(), 
					service.getCustom()
				));	
			}			

		}

		return serviceDTOs;
	}

}
