/*
 * Converts between stored service-to-vertical-message mappings and the generic schedule mappings
 * that callers edit. Reading builds one calendar month's list: the month's stored mappings, an
 * empty placeholder for each service without one, and each service's next later mapping. Writing
 * saves or removes each changed entry. When any entry changed, it marks journey and media agent
 * configuration as updated and sends an internal event with the saved and deleted mapping ids and
 * the affected services.
 */
package com.raltarel.qp.surfaceexplorer.manager;

import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.agent.ConfigurationGroup;
import com.raltarel.qp.core.agent.ConfigurationTimestampManager;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.domain.vm.ServiceMapping;
import com.raltarel.qp.core.domain.vm.VerticalMessage;
import com.raltarel.qp.core.domain.vm.VerticalMessageDao;
import com.raltarel.qp.core.event.jms.MessageDestination;
import com.raltarel.qp.core.event.jms.MessageSender;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.surfaceexplorer.dao.JourneyScheduleDao;
import com.raltarel.qp.surfaceexplorer.manager.domain.ScheduleMapping;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;

@Stateless
public class JourneyScheduleServiceBean implements JourneyScheduleService {

	private JourneyScheduleDao journeyScheduleDao;
	private VerticalMessageDao verticalMessageDao;
	/**
	 * Ids of services already covered by a mapping in the month. Each getScheduling call resets
	 * it, and populateWithServices reads it, so the two populate steps must run in that order
	 * within one call.
	 */
	private Set<Integer> addedServices;
	private MessageSender messageSender;
	private ConfigurationTimestampManager configurationTimestampManager;

	/**
	 * The month bounds use only the selected date's year and month; its day and time are ignored.
	 */
	public List<ScheduleMapping<ServiceJpa>> getScheduling(Calendar selectedDate) throws QException {
		addedServices = new HashSet<>();
		List<ScheduleMapping<ServiceJpa>> scheduleMappings = new ArrayList<>();
		Calendar startDate = createStartOfMonth(selectedDate);
		Calendar endDate = createEndOfMonth(selectedDate);
		List<ServiceMapping> serviceMappings = journeyScheduleDao.getScheduling(startDate, endDate);
		populateWithMappings(serviceMappings, scheduleMappings);

		// Services are visited after the month's mappings, so the result lists those mappings
		// first and then, per service, a placeholder and/or a later mapping.
		List<ServiceJpa> services = verticalMessageDao.getAllServices();
		populateWithServices(services, scheduleMappings, endDate);
		return scheduleMappings;

	}

	/**
	 * Saves each journey schedule if it is changed. If the service mapping has
	 * a vertical message it will be saved or updated. If the service mapping
	 * does not have a vertical message assigned the mapping is removed.
	 */
	@Override
	public void updateScheduling(List<ScheduleMapping<ServiceJpa>> scheduling) throws QException {
		ArrayList<Integer> changedServiceMappings = new ArrayList<>();
		ArrayList<Integer> deletedServiceMappings = new ArrayList<>();
        HashSet<Integer> uniqueServiceIds = new HashSet<>();

		for (ScheduleMapping<ServiceJpa> journeySchedule : scheduling) {
			if (journeySchedule.isChanged()) {
				ServiceMapping serviceMapping = createServiceMapping(journeySchedule);
				// A mapping with a message is saved, and the id of the returned mapping is
				// recorded as changed.
				if (serviceMapping.getVerticalMessage() != null) {
					serviceMapping = journeyScheduleDao.saveMapping(serviceMapping);
					changedServiceMappings.add(serviceMapping.getId());
				} else if (serviceMapping.getId() != null) {
					deletedServiceMappings.add(serviceMapping.getId());
					journeyScheduleDao.removeMapping(serviceMapping);
				}
                // Added for every changed entry, including one with neither message nor id, so
                // such an entry still triggers the timestamp update below.
                uniqueServiceIds.add(serviceMapping.getService().getId());
			}
		}
		
		updateTimestampsForJourneys(uniqueServiceIds);
		sendJourneySchedulesUpdateMessage(changedServiceMappings,
				deletedServiceMappings, uniqueServiceIds);
	}

	private void updateTimestampsForJourneys(HashSet<Integer> uniqueServiceIds)
			throws QException {
        // Both configuration groups are marked updated once per call, not once per service, and
        // only when at least one changed entry was seen.
        if (!uniqueServiceIds.isEmpty()) {
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.JOURNEY);
            configurationTimestampManager.agentConfigurationUpdated("0", ConfigurationGroup.MEDIA);
        }
	}

	private void sendJourneySchedulesUpdateMessage(
			ArrayList<Integer> changedServiceMappings,
			ArrayList<Integer> deletedServiceMappings,
			HashSet<Integer> uniqueServiceIds)
			throws QException {
		// No event is sent when nothing was saved or removed, even if the service set is
		// non-empty.
		if (changedServiceMappings.size() > 0 || deletedServiceMappings.size() > 0) {
			QPEvent eventJourneyScheduleUpdate = new QPEvent(
					"UPDATE_JOURNEY_SCHEDULES", EventType.CUSTOMER_JOURNEY);
			eventJourneyScheduleUpdate.setParameter("journeySchedules",
					changedServiceMappings);
			eventJourneyScheduleUpdate.setParameter("journeySchedulesDeleted",
					deletedServiceMappings);
			eventJourneyScheduleUpdate.setParameter("services",
					uniqueServiceIds);
			messageSender.sendObjectMessage(MessageDestination.INTERNAL,
					eventJourneyScheduleUpdate);
		}
	}

	/**
	 * Uses a new Calendar in the default time zone, set to day 1 of the selected month at
	 * 00:00:00.000.
	 */
	private Calendar createStartOfMonth(Calendar selectedDate) {
		Calendar startDate = Calendar.getInstance();
		startDate.set(selectedDate.get(Calendar.YEAR),
				selectedDate.get(Calendar.MONTH), 1, 0, 0, 0);
		startDate.set(Calendar.MILLISECOND, 0);
		return startDate;
	}

	/**
	 * Sets the last day of the month at midnight, not the end of that day: for a day in February
	 * of a leap year, getActualMaximum gives 29, so the bound is the 29th at 00:00:00.000.
	 */
	private Calendar createEndOfMonth(Calendar selectedDate) {
		Calendar endDate = Calendar.getInstance();
		endDate.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH),
				selectedDate.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0, 0);
		endDate.set(Calendar.MILLISECOND, 0);
		return endDate;
	}

	/**
	 * Copies each stored mapping into a schedule mapping and records its service id in
	 * addedServices.
	 */
	protected void populateWithMappings(List<ServiceMapping> serviceMappings, List<ScheduleMapping<ServiceJpa>> scheduleMappings) {
		for (ServiceMapping serviceMapping : serviceMappings) {
			ScheduleMapping<ServiceJpa> scheduleMapping = createScheduleMapping(serviceMapping);
			scheduleMappings.add(scheduleMapping);
			addedServices.add(serviceMapping.getService().getId());
		}
	}

	protected void populateWithServices(List<ServiceJpa> services,
			List<ScheduleMapping<ServiceJpa>> scheduleMappings, Calendar endDate) throws QException {
		for (ServiceJpa service : services) {
			// A service with no mapping in the month gets a placeholder that holds only the
			// service, with no id, dates or message.
			if (!addedServices.contains(service.getId())) {
				ScheduleMapping<ServiceJpa> mapping = new ScheduleMapping<ServiceJpa>();
				mapping.setMappingKey(service);
				scheduleMappings.add(mapping);
			}
			// Queried for every service, mapped or not; a non-null result is added as an extra
			// entry.
			ServiceMapping laterMapping = journeyScheduleDao.getFirstAfterDate(service, endDate);
			if (laterMapping != null) {
				ScheduleMapping<ServiceJpa> mappingInFuture = createScheduleMapping(laterMapping);
				scheduleMappings.add(mappingInFuture);
			}
		}
	}

	protected ScheduleMapping<ServiceJpa> createScheduleMapping(ServiceMapping serviceMapping) {
		ScheduleMapping<ServiceJpa> scheduleMapping = new ScheduleMapping<ServiceJpa>();
		scheduleMapping.setId(serviceMapping.getId());
		scheduleMapping.setStartDate(serviceMapping.getStartDate());
		scheduleMapping.setEndDate(serviceMapping.getEndDate());
		scheduleMapping.setMappingKey(serviceMapping.getService());
		scheduleMapping.setScheduleValue(serviceMapping.getVerticalMessage());
		return scheduleMapping;
	}

	/**
	 * Reverses createScheduleMapping; the cast to VerticalMessage throws ClassCastException for a
	 * non-null schedule value of any other type.
	 */
	protected ServiceMapping createServiceMapping(ScheduleMapping<ServiceJpa> scheduleMapping) {
		ServiceMapping serviceMapping = new ServiceMapping();
		serviceMapping.setId(scheduleMapping.getId());
		serviceMapping.setStartDate(scheduleMapping.getStartDate());
		serviceMapping.setEndDate(scheduleMapping.getEndDate());
		serviceMapping.setService(scheduleMapping.getMappingKey());
		serviceMapping.setVerticalMessage((VerticalMessage) scheduleMapping.getScheduleValue());
		return serviceMapping;
	}

	@EJB
	public void setJourneyScheduleDao(JourneyScheduleDao journeyScheduleDao) {
		this.journeyScheduleDao = journeyScheduleDao;
	}

	@EJB
	public void setVerticalMessageDao(VerticalMessageDao verticalMessageDao) {
		this.verticalMessageDao = verticalMessageDao;
	}

    @EJB
	public void setMessageSender(MessageSender messageSender) {
		this.messageSender = messageSender;
	}

    @EJB
    public void setConfigurationTimestampManager(ConfigurationTimestampManager configurationTimestampManager) {
        this.configurationTimestampManager = configurationTimestampManager;
    }
    
}
