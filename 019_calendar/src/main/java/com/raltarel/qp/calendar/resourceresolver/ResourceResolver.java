/*
 * Resource selection contract: selectResource picks one resource for a booking at a given start
 * and duration across several appointment profiles, and findBookableResources lists one profile's
 * candidates for a whole day.
 */
package com.raltarel.qp.calendar.resourceresolver;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.Service;

import java.util.List;
import java.util.Set;

import org.joda.time.Minutes;

public interface ResourceResolver {

	public Resource selectResource(Long branchId, List<Service> service, String apptStartString, Minutes duration, List<AppointmentProfile> applicableAppPrfs, String dateString) throws CalException;
	public Set<Resource> findBookableResources(Long branchId, List<Service> service, String date, Minutes duration,AppointmentProfile appointmentProfile) throws CalException;
}
