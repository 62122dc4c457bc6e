/*
 * Mirrors appointments between the local calendar store and the Orchestra (QP) appointment service
 * in both directions, and pushes change events to connected clients. The pull path, sync, walks
 * each local branch that has a QP id, fetches that branch's remote appointments through the call
 * that matches the configured version, and updates or creates local rows for those that start in
 * the future, auditing each one as "QP-SYNC". The push methods are called after local changes.
 * When push events are enabled, they first queue a client event on the shared executor. Then, if
 * Orchestra sync is on, they hand the remote work to SyncTask beans or inline runnables on that
 * same executor.
 */
package com.raltarel.qp.calendar.sync;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.dao.ResourceDao;
import com.raltarel.qp.calendar.dao.ServiceDao;
import com.raltarel.qp.calendar.dao.external.CustomerExternalDao;
import com.raltarel.qp.calendar.manager.AuditManager;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.push.EventSender;
import com.raltarel.qp.calendar.push.event.AppointmentCreatedEvent;
import com.raltarel.qp.calendar.push.event.AppointmentDeletedEvent;
import com.raltarel.qp.calendar.push.event.AppointmentReservedEvent;
import com.raltarel.qp.calendar.push.event.AppointmentUpdatedEvent;
import com.raltarel.qp.calendar.rest.client.AppointmentClient;
import com.raltarel.qp.calendar.rest.client.model.BaseQPAppointment;
import com.raltarel.qp.calendar.rest.client.model.QP53Appointment;
import com.raltarel.qp.calendar.rest.client.model.QPAppointment;
import com.raltarel.qp.calendar.rest.client.model.QPAppointmentService;
import com.raltarel.qp.calendar.rest.client.model.QPCustomer;
import com.raltarel.qp.calendar.rest.response.EntityMapper;
import com.raltarel.qp.calendar.sync.task.SyncTask;
import com.raltarel.qp.calendar.util.CustomerConverter;
import com.raltarel.qp.calendar.util.QPAppointmentStatusUtil;
import com.raltarel.qp.calendar.util.SettingsUtil;
import com.raltarel.qp.calendar.util.TimeUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.core.task.TaskExecutor;
import org.springframework.stereotype.Component;

@Component
public class AppointmentSync {
	
	private static final Logger log = LoggerFactory.getLogger(AppointmentSync.class);
	
	/**
	 * Used only to fetch the SyncTask beans by name on each push call.
	 */
	private ApplicationContext appContext;

	AppointmentDao appointmentDao;
	
	BranchDao branchDao;
	
	ServiceDao serviceDao;
	
	CustomerExternalDao customerDao;
	
	ResourceDao resourceDao;
	
	AppointmentClient appointmentServiceClient;
	
    /**
     * Every client event and every Orchestra write runs on this executor, so the public push
     * methods return before that work is done, and failures there only reach the log.
     */
    TaskExecutor myExecutor;
    
    EventSender eventSender;
    
    EntityMapper entityMapper;
    
    SettingsUtil settingsUtil;
    
    AuditManager auditManager;
	
	CustomerConverter customerConverter = new CustomerConverter();
	
    @Autowired
    public void setAppContext(ApplicationContext appContext) {
		this.appContext = appContext;
	}

	@Autowired
	public void setAppointmentDao(AppointmentDao appointmentDao) {
		this.appointmentDao = appointmentDao;
	}
	
	@Autowired
	public void setBranchDao(BranchDao branchDao) {
		this.branchDao = branchDao;
	}
	
	@Autowired
	public void setServiceDao(ServiceDao serviceDao) {
		this.serviceDao = serviceDao;
	}
	
	@Autowired
	public void setCustomerDao(CustomerExternalDao customerDao) {
		this.customerDao = customerDao;
	}
	
	@Autowired
	public void setResourceDao(ResourceDao resourceDao) {
		this.resourceDao = resourceDao;
	}
	
	@Qualifier("appointmentServiceClient")
	@Autowired
	public void setAppointmentServiceClient(AppointmentClient appointmentServiceClient) {
		this.appointmentServiceClient = appointmentServiceClient;
	}
	
	@Autowired
	public void setMyExecutor(TaskExecutor myExecutor) {
		this.myExecutor = myExecutor;
	}
	
	@Autowired
	public void setEventSender(EventSender eventSender) {
		this.eventSender = eventSender;
	}
	
	@Qualifier("internalEntityMapper")
	@Autowired
	public void setEntityMapper(EntityMapper entityMapper) {
		this.entityMapper = entityMapper;
	}
	
	@Autowired
	public void setSettingsUtil(SettingsUtil settingsUtil) {
		this.settingsUtil = settingsUtil;
	}
	
	@Autowired
	public void setAuditManager(AuditManager auditManager) {
		this.auditManager = auditManager;
	}

	/**
	 * Returns at once when Orchestra sync is off. The client is initialised lazily here, outside
	 * the try, so a failing init escapes to the caller. Inside the try, the first CalException
	 * ends the loop for all remaining branches and is only logged, not rethrown.
	 */
	public void sync() throws CalException {
		
		if (!settingsUtil.getOrchestraSyncStatus()) {
			return;
		}
		
		if (!appointmentServiceClient.isInitialized()) {
			appointmentServiceClient.init();
		}
		
		try {
			List<Branch> branches = branchDao.getAll();
			
			for (Branch branch : branches) {
				// Both null and -1 mean the branch is not linked to Orchestra.
				if (branch.getQpId() == null || branch.getQpId() == -1) {
					log.warn(
							"Tried to sync Appointments for Branch {}, but this branch has no QP ID set. Skipping.",
							branch.getName());
					continue;
				}
				
				// versionize the call
				if (settingsUtil.getOrchestraVersionSetting().equals("PRE_53")) {
					syncPre53Appointments(branch);
				} else {
					syncPost53Appointments(branch);					
				}
			}
		} catch (CalException e) {
			log.error("Some error occured synching Appointments from Orchestra: {}", e.getMessage());
			e.printStackTrace();
		}

	}

	/**
	 * Start times from the 5.3 API are compared with "now" after it is converted through
	 * TimeUtil.fromCalendar, and they are turned into UTC using the branch's own zone. Because the
	 * check is <= 0, an appointment starting exactly now is skipped as past. A lookup failing with
	 * E141 leads to a local create. Any other CalException code is swallowed, so that appointment
	 * is skipped. An exception thrown while creating propagates and stops the whole sync run.
	 */
	private void syncPost53Appointments(Branch branch) throws CalException {
		Calendar now = getCurrentTimeInTimeZoneOfBranch(branch);
		List<QP53Appointment> appointments = appointmentServiceClient.get53AppointmentsForBranch(branch.getQpId());

		for (QP53Appointment orchAppt : appointments) {
			if (orchAppt.getStartTime().compareTo(TimeUtil.fromCalendar(now)) <= 0) {
				continue;
			}
			Appointment appointment;	
			try {
				appointment = appointmentDao.findByQpId(orchAppt.getId());
				// An update overwrites only start, end and status; title, services, customers and
				// resource keep their local values.
				appointment.setStart(TimeUtil.toUTCFromTZ(orchAppt.getStartTime(), branch.getFullTimeZone()));
				appointment.setEnd(TimeUtil.toUTCFromTZ(orchAppt.getEndTime(), branch.getFullTimeZone()));
				appointment.setStatus(QPAppointmentStatusUtil.from(orchAppt.getStatus()));
				Appointment updatedAppointment = appointmentDao.update(appointment);
				// The audit receives both the instance returned by the DAO and the edited one.
				auditManager.auditUpdate(updatedAppointment, appointment, "QP-SYNC");
			} catch (CalException e) {
				if (e.getCalExceptionCode() == CalExceptionCode.E141) {
					appointment = createCalendarAppointment(branch, orchAppt);	
					appointment.setStart(TimeUtil.toUTCFromTZ(orchAppt.getStartTime(), branch.getFullTimeZone()));
					appointment.setEnd(TimeUtil.toUTCFromTZ(orchAppt.getEndTime(), branch.getFullTimeZone()));
					appointment = appointmentDao.createAppointment(appointment);
					auditManager.auditCreate(appointment, "QP-SYNC");
				}
			}
		}
	}

	/**
	 * Here start times are Calendar objects compared directly with the branch-zoned "now". They
	 * are converted with TimeUtil.toUTC, without passing the branch zone as the post-5.3 path
	 * does. The handling of E141 and of other exception codes is the same as in the post-5.3 path.
	 */
	private void syncPre53Appointments(Branch branch) throws CalException {
		Calendar now = getCurrentTimeInTimeZoneOfBranch(branch);

		List<QPAppointment> appointments = appointmentServiceClient.getAppointmentsForBranch(branch.getQpId());

		for (QPAppointment orchAppt : appointments) {
			if (orchAppt.getStartTime().compareTo(now) <= 0) {
				continue;
			}
			Appointment appointment;	
			try {
				appointment = appointmentDao.findByQpId(orchAppt.getId());
				appointment.setStart(TimeUtil.toUTC(TimeUtil.fromCalendar(orchAppt.getStartTime())));
				appointment.setEnd(TimeUtil.toUTC(TimeUtil.fromCalendar(orchAppt.getEndTime())));
				appointment.setStatus(QPAppointmentStatusUtil.from(orchAppt.getStatus()));
				Appointment updatedAppointment = appointmentDao.update(appointment);
				auditManager.auditUpdate(updatedAppointment, appointment, "QP-SYNC");
			} catch (CalException e) {
				if (e.getCalExceptionCode() == CalExceptionCode.E141) {
					appointment = createCalendarAppointment(branch, orchAppt);	
					appointment.setStart(TimeUtil.toUTC(TimeUtil.fromCalendar(orchAppt.getStartTime())));
					appointment.setEnd(TimeUtil.toUTC(TimeUtil.fromCalendar(orchAppt.getEndTime())));
					appointment = appointmentDao.createAppointment(appointment);
					auditManager.auditCreate(appointment, "QP-SYNC");
				}
			}
		}
	
	}
	
		
	/**
	 * Builds an unsaved Appointment; the caller must set start and end before persisting it. Each
	 * remote service must already exist locally by QP id, otherwise findByQpId throws and the
	 * create is abandoned. Customers with a null id are skipped, and the rest are stored as int
	 * ids.
	 */
	private Appointment createCalendarAppointment(Branch branch, BaseQPAppointment orchAppt) throws CalException {
		Appointment appointment = new Appointment();
		appointment.setStatus(QPAppointmentStatusUtil.from(orchAppt.getStatus()));
		appointment.setQpId(orchAppt.getId());
		appointment.setTitle("Imported from Orchestra");
		appointment.setBranch(branch);			
				
		if (hasServices(orchAppt)) {
			for (QPAppointmentService s : orchAppt.getServices()) {
				appointment.getServices().add(serviceDao.findByQpId(s.getId()));
			}
		}

		if (hasCustomers(orchAppt)) {
			for(QPCustomer c : orchAppt.getCustomers()) {
				if (c.getId() != null) {
					appointment.getCustomers().add(c.getId().intValue());
				}
			}
		}
	
		if (hasResource(orchAppt)) {
			addResource(orchAppt, appointment);
		} 								
		return appointment;
	}

	/**
	 * Without a branch zone this falls back to a zero-offset (GMT) calendar. Either way it holds
	 * the current instant; the zone only changes the field values that later comparisons read.
	 */
	private Calendar getCurrentTimeInTimeZoneOfBranch(Branch branch) {
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Z"));
		if(branch.getFullTimeZone() != null) {
			now = Calendar.getInstance(branch.getFullTimeZone());
		}
		return now;
	}

	private boolean hasServices(BaseQPAppointment appt) {
		return appt.getServices() != null && appt.getServices().size() > 0;
	}

	/**
	 * If the lookup fails with any CalException, a resource is created from the remote id and
	 * name, with a default colour as its custom JSON. The second lookup then attaches the stored
	 * instance; if that lookup fails, the exception propagates to the caller.
	 */
	private void addResource(BaseQPAppointment tb, Appointment appointment) throws CalException {
    	Resource resource = null;
		try {
			resource = resourceDao.findByQpId(tb.getResourceId());
		} catch (CalException e) {
			// Resource not known locally yet, create it
			resource = new Resource();
			resource.setQpId(tb.getResourceId());
			resource.setName(tb.getResourceName());
			resource.setCustom("{\"color\":\"#3a87ad\"}");
			 resource = resourceDao.create(resource);
		}
		appointment.setResource(resourceDao.findByQpId(tb.getResourceId()));
	}
	
	private boolean hasResource( BaseQPAppointment appt) {
		// -1 is treated as "no resource", like the branch QP id check.
		return appt.getResourceId() != null && appt.getResourceId() != -1;
	}

	private boolean hasCustomers(BaseQPAppointment appt) {
		return appt.getCustomers() != null && appt.getCustomers().size() != 0;
	}
	
	/**
	 * The update event goes out before the sync flag is checked, so clients are notified even when
	 * Orchestra sync is off. An appointment with no QP id is handed to syncCreatedAppointment,
	 * which queues a created event as well. For example, with push enabled, such an appointment
	 * produces both an updated and a created event.
	 */
	public void syncUpdatedAppointment(Appointment appointment) {
		if (settingsUtil.getPushEventsEnabled()) {
			sendUpdateEventToClients(appointment);
		}
		if (!settingsUtil.getOrchestraSyncStatus()) {
			return;
		}
		
		if (appointment.getQpId() == null) {
			// The Appointment does not exist in Orchestra yet, so create it there
			syncCreatedAppointment(appointment);
			return;
		}
		
		// A task is fetched by name on each call, given the appointment, and only then submitted.
		SyncTask task = (SyncTask) appContext.getBean("syncAppointmentUpdateTask");
		task.setAppointment(appointment);
		myExecutor.execute(task);
	}

	/**
	 * The runnable holds a reference to the appointment, and the entity is built only when the
	 * executor runs it. Any change made to the appointment in the meantime therefore appears in
	 * the event. A resource-specific event is added only when a resource is set.
	 */
	private void sendUpdateEventToClients(final Appointment appointment) {
		myExecutor.execute(new Runnable() {
			@Override
			public void run() {
				AppointmentUpdatedEvent event = new AppointmentUpdatedEvent();
				try {
					event.setTimeStamp(TimeUtil.getServerTimeAsString());
					event.setAppointment(entityMapper.buildEntity(appointment, new HashMap<String, List<String>>()));
					eventSender.sendEvent(event);
					
					if (appointment.getResource() != null) {
						eventSender.sendResourceEvent(event, appointment.getResource().getId());
					}
				} catch (CalException e) {
					log.error("Could not send event to client for AppointmentCreateEvent: " + e.getMessage());
				}
				
			}
					
		});
	
	}

	/**
	 * The steps run in a fixed order: client event, sync flag, required branch, resource
	 * enrichment, blocking check, then service check. Blocking appointments are never created in
	 * Orchestra; an earlier synced copy is deleted instead. With push enabled, such a copy yields
	 * both a created and a deleted client event.
	 */
	public void syncCreatedAppointment(Appointment appointment) {
		if (settingsUtil.getPushEventsEnabled()) {
			sendCreateEventToClients(appointment);
		}
		if (!settingsUtil.getOrchestraSyncStatus()) {
			return;
		}

		if (appointment.getBranch() == null) {
			if (log.isWarnEnabled()) {
				log.warn("Will not sync Appointment [{}] with Orchestra, no branch specified which is required by Orchestra", appointment.getTitle());
			}
			return;
		}
		
		replaceResource(appointment);
		boolean qpIdFound = false;
		// Only sync it if valid services exists to this branch 
		// and it is not a blocking appointment.
		
		if (appointment.getBlocking()) {
			deleteAppointmentInOrchestra(appointment);
			if (log.isDebugEnabled()) {
				if (appointment.getQpId() == null) {
					log.debug("Will not sync Appointment [{}] with Orchestra. It is a 'blocking' appointment.", appointment.getTitle());
				}
			}
			return;
		}
		try {
			// Copies each stored service's QP id onto the appointment's service, matched by local
			// id. One service with a QP id is enough. For example, services A (no QP id) and B (QP
			// id 7) give B the value 7 and set qpIdFound, and A still travels with the task. A
			// lookup failure ends the loop but keeps the ids found so far.
			for (Service apptService : appointment.getServices()) {
				Service service = serviceDao.findById(apptService.getId());
				if (service.getQpId() != null) {
					apptService.setQpId(service.getQpId());
					qpIdFound = true;
				}
			}
		} catch (CalException e) {
			log.error("Error reading Service object before syncing appointment to Orchestra: " + e.getMessage());
		}
		
		if (!qpIdFound) { 	
			if (log.isDebugEnabled()) {
				log.debug("Will not sync Appointment [{}] with Orchestra. It has no Orchestra services.", appointment.getTitle());
			}
			return;
		}
		
		SyncTask task = (SyncTask) appContext.getBean("syncAppointmentCreateTask");
		task.setAppointment(appointment);
		myExecutor.execute(task);
	}
	
	// Replaces the Resource with the full stored Resource, including its custom information.
	
	private void replaceResource(Appointment appointment) {
		// On a lookup failure the original resource stays on the appointment and syncing goes on.
		if (appointment.getResource() != null) {
			Resource r;
			try {
				r = resourceDao.findById(appointment.getResource().getId());
				appointment.setResource(r);
			} catch (CalException e) {
				log.warn("Error setting enriched Resource instance on Appointment due to syncing with Orchestra.");
			}
		}
	}

	private void sendCreateEventToClients(final Appointment appointment) {
		myExecutor.execute(new Runnable() {
			@Override
			public void run() {
				AppointmentCreatedEvent event = new AppointmentCreatedEvent();
				try {
					event.setTimeStamp(TimeUtil.getServerTimeAsString());
					event.setAppointment(entityMapper.buildEntity(appointment, new HashMap<String, List<String>>()));
					eventSender.sendEvent(event);

					if (appointment.getResource() != null) {
						eventSender.sendResourceEvent(event, appointment.getResource().getId());
					}
				} catch (CalException e) {
					log.error("Could not send event to client for AppointmentCreateEvent: " + e.getMessage());
				}
			}
					
		});
	
	}

	/**
	 * Only an appointment already linked by a QP id is deleted remotely. The resource id is passed
	 * along so that the deleted event also reaches that resource's listeners.
	 */
	private void deleteAppointmentInOrchestra(Appointment appointment) {
		// If the appointment has earlier been synced to Orchestra, delete it there
		Integer qpId = appointment.getQpId();
		if (qpId != null) {
			Long resourceId = null;
			 if (appointment.getResource() != null) {
				 resourceId = appointment.getResource().getId();
			 }
			 syncDeletedAppointmentToOrchestra(qpId, appointment.getId(), appointment.getPublicId(), resourceId, appointment.getUserName());
			if (log.isDebugEnabled()) {
				log.debug("Deleted Appointment [{}] in Orchestra. It is a 'blocking' appointment.", appointment.getTitle());
			}
		}
	}

	/**
	 * Takes plain values rather than the entity. The client event is queued first. The remote
	 * delete runs only when sync is on and the QP id is non-null, and its CalException is only
	 * logged. A null QP id therefore produces only the event.
	 */
	public void syncDeletedAppointmentToOrchestra(final Integer qpId, final Long id, final String publicId, final Long resourceId, final String userName) {
		
		if (settingsUtil.getPushEventsEnabled()) {
			myExecutor.execute(new Runnable() {
				@Override
				public void run() {
					AppointmentDeletedEvent event = new AppointmentDeletedEvent();
					event.setTimeStamp(TimeUtil.getServerTimeAsString());
					event.setId(id);
					event.setPublicId(publicId);
					eventSender.sendEvent(event);

					if (resourceId != null) {
						eventSender.sendResourceEvent(event, resourceId);
					}		
				}
			});
		}
		
		if (!settingsUtil.getOrchestraSyncStatus()) {
			return;
		}
		
		if ( qpId != null) {
			myExecutor.execute(new Runnable()  {
				
				@Override
				public void run() {
					try {
						appointmentServiceClient.deleteAppointment(qpId, userName);
					} catch (CalException e) {
						log.error(e.getMessage());
					}
				}
			});
		}
	}
	
	/**
	 * A reserved appointment produces only a client event; nothing is sent to Orchestra here.
	 */
	public void syncReservedAppointment(Appointment appointment) {				
		if (settingsUtil.getPushEventsEnabled()) {
			sendReservedEventToClients(appointment);
		}
	}
	
	private void sendReservedEventToClients(final Appointment appointment) {
		myExecutor.execute(new Runnable() {
			@Override
			public void run() {
				AppointmentReservedEvent event = new AppointmentReservedEvent();
				try {
					event.setTimeStamp(TimeUtil.getServerTimeAsString());
					event.setAppointment(entityMapper.buildEntity(appointment, new HashMap<String, List<String>>()));
					eventSender.sendEvent(event);

					if (appointment.getResource() != null) {
						eventSender.sendResourceEvent(event, appointment.getResource().getId());
					}
				} catch (CalException e) {
					log.error("Could not send event to client for AppointmentCreateEvent: " + e.getMessage());
				}
			}
					
		});
	
	}


}
