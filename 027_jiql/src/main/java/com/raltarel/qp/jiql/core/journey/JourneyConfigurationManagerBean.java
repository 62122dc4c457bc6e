/*
 * Syncs journeys and their schedules from central into the local store, and answers which journey
 * a service should show now or next. Data arrives as XML, either in event parameters or as a
 * command reply. It is parsed into JourneyXml or JourneyScheduleListXml, copied into JPA entities,
 * and written through the three DAOs. Whenever a journey is actually created or changed, a public
 * copy of the event goes to the device manager. Lookups of the current or next journey turn the
 * branch's time zone into a date string and let the schedule DAO choose.
 */
package com.raltarel.qp.jiql.core.journey;

import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.device.DeviceManager;
import com.raltarel.qp.api.event.Event;
import com.raltarel.qp.api.event.EventType;
import com.raltarel.qp.core.api.ConnectionManager;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.core.domain.vm.VerticalMessageComponentType;
import com.raltarel.qp.core.xml.XmlUtil;
import com.raltarel.qp.core.xml.journey.JourneyContentXml;
import com.raltarel.qp.core.xml.journey.JourneyScheduleListXml;
import com.raltarel.qp.core.xml.journey.JourneyScheduleXml;
import com.raltarel.qp.core.xml.journey.JourneyXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.ServiceManager;
import com.raltarel.qp.jiql.core.cm.content.CustomerJourneyUtil;
import com.raltarel.qp.jiql.core.connectors.transformers.ContentTransformUtil;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.jiql.core.journey.domain.JourneyContentDao;
import com.raltarel.qp.jiql.core.journey.domain.JourneyContentJpa;
import com.raltarel.qp.jiql.core.journey.domain.JourneyDao;
import com.raltarel.qp.jiql.core.journey.domain.JourneyJpa;
import com.raltarel.qp.jiql.core.journey.domain.JourneyScheduleDao;
import com.raltarel.qp.jiql.core.journey.domain.JourneyScheduleJpa;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the local journeys and journey schedules in step with central, as
 * PlaylistConfigurationManagerBean does for playlists, and finds the journey of a service by the
 * current date of the branch. Dependencies are injected through setters.
 */
public class JourneyConfigurationManagerBean implements JourneyConfigurationManager, JourneyScheduleManager, JourneyContentManager {

	private static final Logger log = LoggerFactory.getLogger(JourneyConfigurationManagerBean.class);
	private ConnectionManager connectionManager;
	private DeviceManager deviceManager;
	private ServiceManager serviceManager;
	private BranchManager branchManager;
	private JourneyDao journeyDao;
	private JourneyContentDao journeyContentDao;
	private JourneyScheduleDao journeyScheduleDao;

	@Override
	public void handleEvtJourneyUpdate(Event evtJourneyUpdate) throws QException {
		// The "journey" parameter is cast to String and parsed as a JourneyXml. The event is
		// passed along so that persistJourney forwards it only if the journey was created or
		// updated.
		persistJourney(evtJourneyUpdate, parse((String) evtJourneyUpdate.getParameter("journey"), JourneyXml.class));
	}

	/**
	 * The "journey" parameter carries the journey id. A journey not stored here is ignored.
	 */
	@Override
	public void handleEvtJourneyDelete(Event evtJourneyDelete) throws QException {
		JourneyJpa journey = journeyDao.findById(evtJourneyDelete.getParameter("journey"));
		if (journey != null) {
			journeyDao.delete(journey);
			// The device manager hears of the delete only when a row was actually removed.
			sendDeviceManagerEvent(evtJourneyDelete);
		}
	}

	/**
	 * Sends the orig ids of the branch's services and the locally known schedule ids with their
	 * modify times; each schedule in the reply is then saved or deleted locally.
	 */
	@Override
	public void getJourneySchedulesFromCentral(String agentId, Integer branchId) throws QException {
		// Built as a QAGENT_MANAGER command and addressed by the agent id.
		QPCommand command = new QPCommand("CMD_GET_JOURNEY_SCHEDULES", CommandType.QAGENT_MANAGER);
		command.setParameter("qAgentId", agentId);
		ArrayList<Integer> serviceIds = new ArrayList<>();
		// Collects orig ids, not local ids. A branch with no services sends an empty list.
		for (ServiceJpa service : serviceManager.getServices(branchId)) {
			serviceIds.add(service.getOrigId());
		}
		command.setParameter("services", serviceIds);
		HashMap<String, Serializable> schedules = new HashMap<>();
		// Keyed by the schedule id as a string, with the modify time as the value. Every locally
		// stored schedule is sent, whatever its service.
		for (JourneyScheduleJpa schedule : journeyScheduleDao.getAll()) {
			schedules.put(schedule.getId().toString(), schedule.getModifyTime());
		}
		command.setParameter("journeySchedules", schedules);
		// The reply's result is cast to String and parsed as a JourneyScheduleListXml.
		String xml = (String) connectionManager.sendCommand(command).getResult();
		saveJourneySchedules(parse(xml, JourneyScheduleListXml.class));
	}

	@Override
	public void handleEvtJourneySchedulesUpdate(Event event) throws QException {
		saveJourneySchedules(parse((String) event.getParameter("journeySchedules"), JourneyScheduleListXml.class));
		// Sent once after saving, even when the list was empty or nothing changed, and in addition
		// to any UPDATE_JOURNEY events sent while journeys were saved.
		sendDeviceManagerEvent(event);
	}

	@Override
	public Set<String> getContentForActiveJourneys(String firstCurrentDate, String lastCurrentDate) throws QException {
		// All three content queries share getContentFromSchedules and differ only in which
		// schedules the DAO selects for the given date strings.
		return getContentFromSchedules(journeyScheduleDao.getAllActiveSchedules(firstCurrentDate, lastCurrentDate));
	}

	@Override
	public Set<String> getContentForSchedulesWithStartDateBetweenDates(String startDate, String endDate) throws QException {
		return getContentFromSchedules(journeyScheduleDao.getSchedulesWithStartDateBetweenDates(startDate, endDate));
	}

	@Override
	public Set<String> getContentForActiveAndFutureJourneys(String currentDate) throws QException {
		return getContentFromSchedules(journeyScheduleDao.getActiveAndFutureSchedules(currentDate));
	}

	@Override
	public JourneyJpa findCurrentJourney(Integer serviceOrigId, Integer branchId) throws QException {
		// The date is the branch's current date in its own time zone, so branches in different
		// zones can get different journeys at the same instant.
		return journeyScheduleDao.findCurrentJourney(serviceOrigId, getCurrentDate(branchId));
	}

	@Override
	public JourneyJpa findNextJourney(Integer serviceOrigId, Integer branchId) throws QException {
		return journeyScheduleDao.findNextJourney(serviceOrigId, getCurrentDate(branchId));
	}

	@Override
	public JourneyContentJpa findContent(Integer journeyId, Integer surfaceApplicationId) throws QException {
		// Delegates straight to the DAO with no date check, so content is found even for a journey
		// that is not currently scheduled.
		return journeyContentDao.findByJourneyAndSurface(journeyId, surfaceApplicationId);
	}

	/**
	 * The paths of the image contents; other content is text.
	 */
	private Set<String> getContentFromSchedules(List<JourneyScheduleJpa> schedules) {
		// A set, so an image used by several schedules or contents is returned only once.
		Set<String> content = new HashSet<String>();
		for (JourneyScheduleJpa schedule : schedules) {
			for (JourneyContentJpa journeyContent : schedule.getJourney().getJourneyContents()) {
				if (VerticalMessageComponentType.IMAGE.equals(journeyContent.getType())) {
					// Each image content goes through stripPathFromHtml, and the result is what
					// goes into the set.
					content.add(ContentTransformUtil.stripPathFromHtml(journeyContent.getContent()));
				}
			}
		}
		return content;
	}

	private void saveJourneySchedules(JourneyScheduleListXml journeyScheduleListXml) throws QException {
		// A reply with no schedule list leaves everything unchanged.
		if (journeyScheduleListXml.getJourneySchedules() != null) {
			log.debug("There are {} journey schedules that need to be updated.", journeyScheduleListXml.getJourneySchedules().size());
			for (JourneyScheduleXml journeyScheduleXml : journeyScheduleListXml.getJourneySchedules()) {
				saveJourneySchedule(journeyScheduleXml);
			}
		}
	}

	/**
	 * A deleted schedule is removed, and so is every journey no schedule uses any more. Otherwise
	 * the schedule is stored after its journey.
	 */
	private void saveJourneySchedule(JourneyScheduleXml journeyScheduleXml) throws QException {
		// Looked up first so that an existing schedule is updated in place rather than duplicated.
		JourneyScheduleJpa schedule = journeyScheduleDao.findById(journeyScheduleXml.getId());
		// Boolean.TRUE.equals treats a null flag as false, so a schedule without the flag is
		// saved.
		if (Boolean.TRUE.equals(journeyScheduleXml.getDeleteSchedule())) {
			if (schedule != null) {
				journeyScheduleDao.delete(schedule);
			}
			// The sweep for unused journeys runs even when the schedule was not stored here, and
			// each id is loaded again before it is deleted.
			for (Integer journeyId : journeyDao.findUnusedJourneys()) {
				journeyDao.delete(journeyDao.findById(journeyId));
			}
		} else {
			if (schedule == null) {
				schedule = new JourneyScheduleJpa();
			}
			// Every field is overwritten from the XML, whether or not the schedule's modify time
			// changed.
			schedule.setId(journeyScheduleXml.getId());
			schedule.setServiceOrigId(journeyScheduleXml.getServiceOrigId());
			schedule.setStartDate(journeyScheduleXml.getStartDate());
			schedule.setEndDate(journeyScheduleXml.getEndDate());
			schedule.setModifyTime(journeyScheduleXml.getModifyTime());
			// Each journey that is new or newer gets its own UPDATE_JOURNEY event to the device
			// manager.
			schedule.setJourney(persistJourney(new QPEvent("UPDATE_JOURNEY", EventType.PUBLIC), journeyScheduleXml.getJourney()));
			// update is called for both new and existing schedules.
			journeyScheduleDao.update(schedule);
		}
	}

	/**
	 * A new journey is created and announced; a stored one is rewritten and announced only when
	 * the incoming modify time is later. Returns the stored journey.
	 */
	private JourneyJpa persistJourney(Event event, JourneyXml journeyXml) throws QException {
		JourneyJpa journey = journeyDao.findById(journeyXml.getId());
		if (journey == null) {
			// Both the create path and the update path build a fresh entity from the XML, so
			// nothing from the stored journey is kept.
			journey = journeyDao.create(toJourneyJpa(journeyXml));
		} else if (journeyXml.getModifyTime().compareTo(journey.getModifyTime()) > 0) {
			journey = journeyDao.update(toJourneyJpa(journeyXml));
		} else {
			// Returns early for an unchanged journey, so no event is sent.
			return journey;
		}
		// The caller's event is forwarded as given: handleEvtJourneyUpdate passes its original
		// event, and saveJourneySchedule passes a new UPDATE_JOURNEY event.
		sendDeviceManagerEvent(event);
		return journey;
	}

	/**
	 * Copies the journey and links each content back to it. It relies on a new JourneyJpa
	 * returning a collection from getJourneyContents that can be added to.
	 */
	private JourneyJpa toJourneyJpa(JourneyXml journeyXml) {
		JourneyJpa journey = new JourneyJpa();
		journey.setId(journeyXml.getId());
		journey.setName(journeyXml.getName());
		journey.setModifyTime(journeyXml.getModifyTime());
		journey.setWorkstationMessage(journeyXml.getWorkstationMessage());
		// A journey without contents is stored with none.
		if (journeyXml.getJourneyContents() != null) {
			for (JourneyContentXml contentXml : journeyXml.getJourneyContents()) {
				JourneyContentJpa content = new JourneyContentJpa();
				content.setId(contentXml.getId());
				content.setJourney(journey);
				content.setSurfaceApplicationId(contentXml.getSurfaceApplicationId());
				content.setType(contentXml.getType());
				content.setContent(contentXml.getContent());
				journey.getJourneyContents().add(content);
			}
		}
		return journey;
	}

	private <T> T parse(String xml, Class<T> type) throws QException {
		// Encodes the text as UTF-8 bytes and lets XmlUtil bind them to the given class.
		return new XmlUtil().xml2Java(IOUtils.toInputStream(xml, Charset.forName("UTF-8")), type);
	}

	private String getCurrentDate(Integer branchId) throws QException {
		return CustomerJourneyUtil.getCurrentDate(branchManager.getTimeZoneForBranch(branchId));
	}

	private void sendDeviceManagerEvent(Event event) throws QException {
		// Sends a copy of the event marked PUBLIC to the device manager.
		QPEvent qpEvent = new QPEvent(event);
		// Setting the type on the copy leaves the caller's event with its own type.
		qpEvent.setEventType(EventType.PUBLIC);
		deviceManager.handleEvent(qpEvent);
	}

	/**
	 * Each setter only stores the reference, so calling a handler before all of them are set ends
	 * in a NullPointerException.
	 */
	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public void setDeviceManager(DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public void setBranchManager(BranchManager branchManager) {
		this.branchManager = branchManager;
	}

	public void setJourneyDao(JourneyDao journeyDao) {
		this.journeyDao = journeyDao;
	}

	public void setJourneyContentDao(JourneyContentDao journeyContentDao) {
		this.journeyContentDao = journeyContentDao;
	}

	public void setJourneyScheduleDao(JourneyScheduleDao journeyScheduleDao) {
		this.journeyScheduleDao = journeyScheduleDao;
	}
}
