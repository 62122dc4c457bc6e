/*
 * Local EJB contract for reading the journey schedule mappings around a selected date's month and
 * for saving edited mappings back.
 */
package com.raltarel.qp.surfaceexplorer.manager;

import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;

import java.util.Calendar;
import java.util.List;

import javax.ejb.Local;

@Local
public interface JourneyScheduleService {

    List<ScheduleMapping<ServiceJpa>> getScheduling(Calendar selectedDate) throws QException;

	void updateScheduling(List<ScheduleMapping<ServiceJpa>> scheduling) throws QException;

}
