/*
 * Runs the whole lifecycle of a customer visit in a branch. It creates a visit and queues it,
 * calls it to a service point, and can recall, recycle, confirm or mark it as a no-show. It also
 * transfers the visit between queues and pools, edits its services, delivered services, outcomes,
 * marks and customers, and ends or resets it. Most public operations follow one order: fetch the
 * caller's session, run visitManagerUtil checks, load the visit with a branch check, change queue
 * and visit state, create visit events through visitEventManagerBean, send them with
 * cfmSendCommandManagerBean, persist through visitDao and sessionManager, then merge everything
 * into a CfmResult. The session's visit id and user state link a user to the visit being served;
 * ending, recycling, transferring and no-show clear that link. Visit parameters such as
 * waitingTime, totWaitTime, confirmNeeded, isConfirmed and isAppointmentTransaction are written in
 * one operation and read by later ones.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.api.cfm.QueueType;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.UserState;
import com.raltarel.qp.api.connectors.dto.VisitState;
import com.raltarel.qp.api.connectors.dto.VisitStatus;
import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.SystemParameterCache;
import com.raltarel.qp.jiql.core.cfm.notifications.NotificationEventUtil;
import com.raltarel.qp.jiql.core.cfm.queue.CachedQueueTemplate;
import com.raltarel.qp.jiql.core.cfm.queue.PoolManagerBean;
import com.raltarel.qp.jiql.core.cfm.queue.QPQueue;
import com.raltarel.qp.jiql.core.cfm.queue.QueueCacheManager;
import com.raltarel.qp.jiql.core.cfm.queue.QueueElementManagerBean;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManagerUtil;
import com.raltarel.qp.jiql.core.domain.app.AppointmentJpa;
import com.raltarel.qp.jiql.core.domain.app.AppointmentManager;
import com.raltarel.qp.jiql.core.domain.app.CustomerJpa;
import com.raltarel.qp.jiql.core.domain.cfm.DeliveredServiceDao;
import com.raltarel.qp.jiql.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.EntryPointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.EventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.MarkJpa;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueInfo;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateDao;
import com.raltarel.qp.jiql.core.domain.cfm.QueueTemplateJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitDao;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventDao;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitInfoInQueue;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitsInQueue;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.stat.TransactionIdUtil;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;
import com.raltarel.qp.jiql.core.util.EventTimeUtil;
import com.raltarel.qp.util.QExceptionUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityNotFoundException;

import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VisitManagerBean implements VisitManager {

	/**
	 * Used for warnings when customer data or configuration cannot be read, and for errors when
	 * visits or events are removed during cleanup.
	 */
	private final Logger log = LoggerFactory.getLogger(VisitManagerBean.class);

	private AppointmentManager appointmentManager;
	private CfmSendCommandManagerBean cfmSendCommandManagerBean;
	private CfmSendEventManager cfmSendEventManager;
	private EntryPointManager entryPointManager;
	private MarkManager markManager;
	private QueueManager queueManager;
	private QueueCacheManager queueCacheManager;
	private ServiceManager serviceManager;
	private SessionManager sessionManager;
	private VisitDao visitDao;
	private VisitEventDao visitEventDao;
	private VisitEventManagerBean visitEventManagerBean;
	private QueueDao queueDao;
	private QueueElementManagerBean queueElementManagerBean;
	private PoolManagerBean poolManager;
	private PresentationPointManager presentationPointManager;
	private ServicePointDao servicePointDao;
	private ServicePointManager servicePointManager;
	private BranchManager branchManager;
	private CustomerManager customerManager;
	private ProcessStoreNextManager processStoreNextManager;
	private QueueTemplateDao queueTemplateDao;
	private VisitManagerNewTx visitManagerNewTx;
	private WorkProfileManager workProfileManager;

	/**
	 * The helpers below are built in place so they are ready without injection; the matching
	 * setters can replace them.
	 */
	private VisitManagerUtil visitManagerUtil = new VisitManagerUtil();
	private UserStateUtil userStateUtil = new UserStateUtil();
	private NotificationEventUtil notificationEventUtil = new NotificationEventUtil();
	private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
	/**
	 * Turns a branch into an EventTime. Used by operations whose callers pass no event time, such
	 * as removeService, removeDeliveredService and removeCustomerFromVisit.
	 */
	private EventTimeUtil eventTimeUtil = new EventTimeUtil();

	private ServiceDao serviceDao;
	private DeliveredServiceDao deliveredServiceDao;
	/**
	 * Prepares transaction ids when a visit starts a new service, a delivered service or a new
	 * visit transaction (after a transfer).
	 */
	private TransactionIdUtil transactionIdUtil = new TransactionIdUtil();
	/**
	 * Source of the configuration values cfm.recycle.max.no.recycles, cfm.recycle.insert.delay and
	 * cfm.sort.policy, read by recycling and by the multi-service requeue.
	 */
	private SystemParameterCache systemParameterCache;

	public void setAppointmentManager(AppointmentManager appointmentManager) {
		this.appointmentManager = appointmentManager;
	}

	@Autowired
	public void setCfmSendCommandManagerBean(CfmSendCommandManagerBean cfmSendCommandManagerBean) {
		this.cfmSendCommandManagerBean = cfmSendCommandManagerBean;
	}

	public void setCfmSendEventManager(CfmSendEventManager cfmSendEventManager) {
		this.cfmSendEventManager = cfmSendEventManager;
	}

	public void setEntryPointManager(EntryPointManager entryPointManager) {
		this.entryPointManager = entryPointManager;
	}

	public void setTransactionIdUtil(TransactionIdUtil transactionIdUtil) {
		this.transactionIdUtil = transactionIdUtil;
	}

	@Autowired
	public void setVisitManagerNewTx(VisitManagerNewTx visitManagerNewTx) {
		this.visitManagerNewTx = visitManagerNewTx;
	}

	public void setMarkManager(MarkManager markManager) {
		this.markManager = markManager;
	}

	public void setQueueManager(QueueManager queueManager) {
		this.queueManager = queueManager;
	}

	public void setVisitDao(VisitDao visitDao) {
		this.visitDao = visitDao;
	}

	public void setVisitEventDao(VisitEventDao visitEventDao) {
		this.visitEventDao = visitEventDao;
	}

	@Autowired
	public void setQueueCacheManager(QueueCacheManager queueCacheManager) {
		this.queueCacheManager = queueCacheManager;
	}

	public void setEventTimeUtil(EventTimeUtil eventTimeUtil) {
		this.eventTimeUtil = eventTimeUtil;
	}

	@Autowired
	public void setVisitEventManagerBean(VisitEventManagerBean visitEventManagerBean) {
		this.visitEventManagerBean = visitEventManagerBean;
	}

	public void setServiceManager(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public void setQueueDao(QueueDao queueDao) {
		this.queueDao = queueDao;
	}

	@Autowired
	public void setQueueElementManagerBean(QueueElementManagerBean queueElementManagerBean) {
		this.queueElementManagerBean = queueElementManagerBean;
	}

	public void setPoolManager(PoolManagerBean poolManager) {
		this.poolManager = poolManager;
	}

	public void setPresentationPointManager(PresentationPointManager presentationPointManager) {
		this.presentationPointManager = presentationPointManager;
	}

	public void setServicePointDao(ServicePointDao servicePointDao) {
		this.servicePointDao = servicePointDao;
	}

	public void setServicePointManager(ServicePointManager servicePointManager) {
		this.servicePointManager = servicePointManager;
	}

	public void setBranchManager(BranchManager branchManager) {
		this.branchManager = branchManager;
	}

	public void setCustomerManager(CustomerManager customerManager) {
		this.customerManager = customerManager;
	}

	public void setProcessStoreNextManager(ProcessStoreNextManager processStoreNextManager) {
		this.processStoreNextManager = processStoreNextManager;
	}

	public void setServiceDao(ServiceDao serviceDao) {
		this.serviceDao = serviceDao;
	}

	@Autowired
	public void setQueueTemplateDao(QueueTemplateDao queueTemplateDao) {
		this.queueTemplateDao = queueTemplateDao;
	}

	public void setVisitManagerUtil(VisitManagerUtil visitManagerUtil) {
		this.visitManagerUtil = visitManagerUtil;
	}

	public void setUserStateUtil(UserStateUtil ust) {
		this.userStateUtil = ust;
	}

	public void setNotificationEventUtil(NotificationEventUtil notificationEventUtil) {
		this.notificationEventUtil = notificationEventUtil;
	}

	@Autowired
	public void setWorkProfileManager(WorkProfileManager workProfileManager) {
		this.workProfileManager = workProfileManager;
	}

	@Autowired
	public void setDeliveredServiceDao(DeliveredServiceDao deliveredServiceDao) {
		this.deliveredServiceDao = deliveredServiceDao;
	}

	/**
	 * Creates a visit and places it in the queue of its first service. The origin decides which
	 * unit is resolved: an entry point, or a service point that must exist (E8094 otherwise).
	 * Other origins resolve neither. If an appointment id is given, the appointment's customers
	 * replace the requested ones, and the appointment's services come before any requested
	 * services. The visit is persisted before it is queued, so the queue element and the events
	 * can refer to its id. After the create command is sent, store-next processing runs for the
	 * branch and the appointment is marked ARRIVED.
	 */
	@Override
	public CfmResult createVisit(EventTime eventTime, Integer branchId, Long unitId, List<Integer> serviceOrigIdList,
			List<Long> customerIdList, Map<String, String> parameters, Integer userId, Integer delay,
			Integer appointmentId, TransferSortPolicy sortPolicy, UnitType origin) throws QException {

		EntryPointJpa entryPoint = null;
		ServicePointJpa servicePoint = null;
		switch (origin) {
		case ENTRY_POINT:
			entryPoint = entryPointManager.getEntryPoint(unitId);
			break;
		case SERVICE_POINT:
			servicePoint = servicePointManager.getServicePoint(unitId);
			if (servicePoint == null) {
				throw new QException(QExceptionCode.E8094, unitId.toString());
			}
			break;
		default:
			break;
		}

		SessionJpa session = sessionManager.getCurrentSession(branchId, unitId);

		WorkProfileJpa workProfile = getWorkProfile(session);

		// Null inputs become empty collections, because the customer helpers below add to both.
		if (parameters == null) {
			parameters = new HashMap<String, String>();
		}
		if (customerIdList == null) {
			customerIdList = new ArrayList<Long>();
		}

		// With an appointment, this clears customerIdList and refills it from the appointment, so
		// customer ids passed by the caller are dropped.
		fetchCustomerIdsFromAppointment(customerIdList, appointmentId);

		fetchCustomerNames(customerIdList, parameters);

		// The visit is built only after the customer names have been written into parameters, so
		// they end up among its stored parameters.
		VisitJpa visit = new VisitJpa(branchId, customerIdList, parameters);

		// Validates the appointment (it must exist and be CREATED) and stamps its id, start time
		// and isAppointmentTransaction on the visit. It returns null when there is no appointment.
		AppointmentJpa appointment = addAppointmentInfo(eventTime, visit, appointmentId);

		// Persisting here gives the visit the id that the queue element and visit events need.
		visit = visitDao.create(visit);

		// Must run before addVisitToQueue, because element 0 of this list chooses the queue.
		// Example: appointment services [5, 7] plus requested [9] give [5, 7, 9], and the visit
		// enters the queue for service 5.
		serviceOrigIdList = getServiceList(serviceOrigIdList, appointment);

		QueueElementJpa queueElementJpa = queueManager.addVisitToQueue(eventTime, branchId, visit, delay,
				serviceOrigIdList.get(0), session.getTimeZone(), appointment, sortPolicy);
		// Records where the visit started, so later steps can refer to the starting queue template
		// after transfers.
		visit.setParameter("startQueueOrigId", queueElementJpa.getQueue().getQueueTemplate().getOrigId());
		Map<Integer, ServiceJpa> serviceMap = getServiceMapIfAppointment(branchId, serviceOrigIdList, appointment);

		// The appointment flag only survives when the visit actually landed in an
		// APPOINTMENT_QUEUE. An appointment visit routed to an ordinary queue loses it here.
		if (!queueElementJpa.getQueue().getQueueTemplate().getQueueType().equals(QueueType.APPOINTMENT_QUEUE)) {
			visit.removeParameter("isAppointmentTransaction");
		}

		// Produces every event for the creation, including the VISIT_CREATE event. The false
		// argument and the delay are passed straight to the event manager.
		List<VisitEventJpa> visitEventsForCreate = visitEventManagerBean.createVisitEventsForVisitCreate(eventTime,
				visit, session, servicePoint, entryPoint, serviceMap, serviceOrigIdList, queueElementJpa, delay, false,
				workProfile);

		VisitEventJpa visitEventForCreate = getVisitCreateEvent(visitEventsForCreate);
		// A missing VISIT_CREATE event stops creation with E8026. The visit row created above is
		// left for the surrounding transaction to handle.
		if (visitEventForCreate == null) {
			throw new QException(QExceptionCode.E8026);
		}
		// Tags the create event with the origin name (for example ENTRY_POINT), so consumers can
		// tell where the visit came from.
		visitEventForCreate.setParameter("type", origin.name());

		cfmSendCommandManagerBean.sendCommandVisitCreate(visitEventForCreate, origin);
		// The branch name is stored as a visit parameter, and the update below persists it
		// together with the parameter changes made after visitDao.create.
		setBranchName(visit, branchId);
		visit = visitDao.update(visit);

		// A newly queued visit may satisfy service points waiting in the store-next state, so that
		// list is processed right after the visit is queued.
		CfmResult storeNextCfmResult = processStoreNextManager.processStoreNextList(eventTime, branchId);

		setAppointmentAsArrived(eventTime, visit, appointmentId);

		CfmResult mergedCfmResult = null;
		// A delayed visit (delay > 0) does not yet count as waiting in its queue, so no
		// queue-populated notification is built. Delay null or 0 builds one.
		if (delay != null && delay > 0) {
			mergedCfmResult = new CfmResult(session, visit, visitEventForCreate, storeNextCfmResult);
		} else {
			CfmResult queuePopulatedCfmResult = notificationEventUtil.createQueuePopulatedCfmResult(eventTime, delay,
					branchId, visit, queueElementJpa, storeNextCfmResult);
			mergedCfmResult = new CfmResult(session, visit, visitEventForCreate, storeNextCfmResult, queuePopulatedCfmResult);
		}
		// The create event was already passed to the CfmResult constructor. This loop adds only
		// the remaining events, so the create event is not added twice.
		for (VisitEventJpa visitEvent : visitEventsForCreate) {
			if (visitEvent.getEventName().equals(VisitEventType.VISIT_CREATE.name())) {
				continue;
			}
			mergedCfmResult.addVisitEvent(visitEvent);
		}

		mergedCfmResult.setServicePoint(servicePoint);
		mergedCfmResult.setWorkProfile(workProfile);
		return mergedCfmResult;
	}

	/**
	 * Returns the first event named VISIT_CREATE, or null if none is in the list.
	 */
	private VisitEventJpa getVisitCreateEvent(List<VisitEventJpa> visitEventsForCreate) {

		for (VisitEventJpa visitEvent : visitEventsForCreate) {
			if (visitEvent.getEventName().equals(VisitEventType.VISIT_CREATE.name())) {
				return visitEvent;
			}
		}
		return null;
	}

	/**
	 * Does nothing without an appointment id. Otherwise it empties the list first, so the result
	 * holds only the appointment's customers, and throws E8057 when the appointment cannot be
	 * found.
	 */
	private void fetchCustomerIdsFromAppointment(List<Long> customerIdList, Integer appointmentId) throws QException {
		if (appointmentId != null) {
			customerIdList.clear();

			AppointmentJpa appointment = appointmentManager.findById(appointmentId);
			if (appointment == null) {
				throw new QException(QExceptionCode.E8057, appointmentId.toString());
			}

			for (CustomerJpa customer : appointment.getCustomers()) {
				customerIdList.add(customer.getId());
			}
		}
	}

	/**
	 * Without an appointment, the request must name at least one service (E8004). With an
	 * appointment, the appointment must have services (E8059 with the appointment id), and
	 * requested ids are appended after them. The order matters because callers treat element 0 as
	 * the first service.
	 */
	protected List<Integer> getServiceList(List<Integer> requestServiceIds, AppointmentJpa appointment)
			throws QException {

		if (appointment == null) {
			if (CollectionUtils.isEmpty(requestServiceIds)) {
				throw new QException(QExceptionCode.E8004);
			}

			return requestServiceIds;
		} else {
			List<Integer> serviceIds = appointment.getServiceIds();
			if (CollectionUtils.isEmpty(serviceIds)) {
				throw new QException(QExceptionCode.E8059, appointment.getId().toString());
			}

			if (CollectionUtils.isEmpty(requestServiceIds) == false) {
				serviceIds.addAll(requestServiceIds);
			}

			return serviceIds;
		}
	}

	/**
	 * Builds the origId-to-ServiceJpa map passed to event creation. With an appointment, only the
	 * appointment's services are looked up one by one, so extra requested services are not in the
	 * map.
	 */
	protected Map<Integer, ServiceJpa> getServiceMapIfAppointment(Integer branchId, List<Integer> serviceOrigIdList,
			AppointmentJpa appointment) throws QException {

		if (appointment == null) {
			return serviceManager.getServices(branchId, serviceOrigIdList);
		} else {
			List<Integer> serviceIds = appointment.getServiceIds();
			Map<Integer, ServiceJpa> serviceMap = new HashMap<Integer, ServiceJpa>();
			for (Integer serviceOrigId : serviceIds) {
				ServiceJpa service = serviceManager.getServiceByOrigId(branchId, serviceOrigId);
				serviceMap.put(service.getOrigId(), service);
			}
			return serviceMap;
		}
	}

	/**
	 * Requires the appointment to exist (E8057) and to be in status CREATED (E8058). This rejects
	 * one that has already arrived, been called or finished, before any visit row is created.
	 */
	protected AppointmentJpa addAppointmentInfo(EventTime eventTime, VisitJpa visit, Integer appointmentId)
			throws QException {

		if (appointmentId != null) {
			AppointmentJpa appointment = appointmentManager.findById(appointmentId);
			if (appointment == null) {
				throw new QException(QExceptionCode.E8057, appointmentId.toString());
			}
			if (appointment.getStatus() != AppointmentStatus.CREATED) {
				throw new QException(QExceptionCode.E8058, appointmentId.toString());
			}

			visit.setAppointmentId(appointmentId);
			visit.setAppointmentStartTime(appointment.getStartTime());
			visit.setParameter("isAppointmentTransaction", true);
			return appointment;
		}
		return null;
	}

	/**
	 * Called only after the visit is created and queued, so a failure earlier in createVisit
	 * leaves the appointment in CREATED.
	 */
	protected void setAppointmentAsArrived(EventTime eventTime, VisitJpa visit, Integer appointmentId) throws QException {
		if (appointmentId != null) {
			appointmentManager.updateAppointmentStatus(eventTime, appointmentId, AppointmentStatus.ARRIVED);
		}
	}

	/**
	 * Fills the customers and customerIds parameters. With no customer ids, a caller-supplied
	 * customerName is copied into customers and nothing else is set. Each id is looked up through
	 * the customer manager. On code E3122 or E3123 it logs and returns without setting any name. A
	 * QException with any other code is caught and that customer is simply left out.
	 */
	private void fetchCustomerNames(List<Long> customerIdList, Map<String, String> parameters) throws QException {
		if (customerIdList == null || customerIdList.size() == 0) {
			if (parameters.containsKey("customerName")) {
				String parameterCustomerName = parameters.get("customerName");
				parameters.put("customers", parameterCustomerName);
			}
			return;
		}

		List<GenericCustomer> customers = new ArrayList<GenericCustomer>();

		for (Long id : customerIdList) {
			try {
				customers.add(customerManager.getCustomer(id));
			} catch (QException e) {
				if (e.getQExceptionCode() == QExceptionCode.E3122 || e.getQExceptionCode() == QExceptionCode.E3123) {
					log.warn(
							"Could not retrieve customer name for ID " + id + " while creating visit, no connection to central"
									+ ". No customer name will be set" + " on the visit.");
					return;
				}
			}
		}

		// Joins names and ids with commas and then trims the trailing comma. Example: Ann Lee (id
		// 4) and Bo with a null last name (id 9) give customers "Ann Lee,Bo " and customerIds
		// "4,9".
		StringBuilder customersStr = new StringBuilder();
		StringBuilder idsStr = new StringBuilder();
		for (GenericCustomer gc : customers) {
			customersStr.append(cleanCustomerName(gc) + ",");
			idsStr.append(gc.getId() + ",");
		}
		if (customersStr.length() > 0) {
			customersStr.setLength(customersStr.length() - 1);
		}
		if (idsStr.length() > 0) {
			idsStr.setLength(idsStr.length() - 1);
		}

		// If every lookup was skipped, nothing is written, so older customers values in the map
		// stay as they were.
		if (customers.size() > 0) {
			parameters.put("customers", customersStr.toString());
			parameters.put("customerIds", idsStr.toString());
		}
	}

	/**
	 * Null names become empty strings, and commas and colons are removed so they cannot be
	 * confused with the separators of the joined list. Example: first name "Smith, Jr" and last
	 * name "Doe" give "Smith Jr Doe". A null customer gives "".
	 */
	private String cleanCustomerName(GenericCustomer gc) {
		if (gc == null) {
			return "";
		}
		String firstName = gc.getFirstName();
		if (firstName == null) {
			firstName = "";
		}
		String lastName = gc.getLastName();
		if (lastName == null) {
			lastName = "";
		}

		return (firstName + " " + lastName).replaceAll(",", "").replaceAll(":", "");
	}

	/**
	 * Starts a service point session only when the user has none or is at a different service
	 * point, and returns its result. It returns null when the user is already at servicePointId,
	 * and callers pass that null into the merged CfmResult.
	 */
	protected CfmResult startUserServicePointSessionIfNotStarted(EventTime eventTime, SessionJpa session,
			Integer branchId, Long servicePointId) throws QException {

		CfmResult cfmResult = null;
		if (session.getServicePointId() == null || !session.getServicePointId().equals(servicePointId)) {
			cfmResult = sessionManager.startUserServicePointSession(eventTime, branchId, servicePointId);
		}
		return cfmResult;
	}

	/**
	 * Ends the visit the caller is currently serving. Ownership of visitId is checked first, but
	 * the visit actually ended is the one read from the session. If that visit has vanished,
	 * checkThatVisitExists repairs the session and a result holding only the session is returned.
	 */
	@Override
	public CfmResult endVisit(EventTime eventTime, Integer branchId, Long visitId, EndType forceType) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);
		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa currentVisit = checkThatVisitExists(session.getVisitId(), session);

		if (currentVisit != null) {
			CfmResult cfmResult = endVisit(eventTime, branchId, session, currentVisit, forceType);
			sessionManager.updateSession(session);
			return cfmResult;
		}

		return new CfmResult(session);
	}

	/**
	 * Ends the session's current visit, if there is one, and returns null when there is none. The
	 * minimum-time-between-calls rule applies only to an ordinary VISIT_END with a known service
	 * point; forced end types skip it.
	 */
	@Override
	public CfmResult endUserVisit(EventTime eventTime, Integer branchId, SessionJpa session, ServicePointJpa servicePoint,
			EndType forceType) throws QException {
		CfmResult cfmResult = null;
		if (session.getVisitId() != null) {
			VisitJpa currentVisit = checkThatVisitExists(session.getVisitId(), session);

			if (currentVisit != null) {
				if (forceType.equals(EndType.VISIT_END) && servicePoint != null) {
					hasMinimumTimeBetweenCallNextElapsed(eventTime, currentVisit, servicePoint);
				}
				cfmResult = endVisit(eventTime, branchId, session, currentVisit, forceType);
			}
		}
		return cfmResult;
	}

	/**
	 * Returns the visit, or repairs a stale session. A lookup failure is swallowed and treated as
	 * missing. In that case the session's visit id is cleared and a SERVING user becomes INACTIVE,
	 * so the user can call a new visit instead of staying tied to a deleted one. The session is
	 * persisted immediately.
	 */
	protected VisitJpa checkThatVisitExists(Long visitId, SessionJpa session) throws QException {
		VisitJpa visit = null;
		try {
			visit = getVisit(visitId);
		} catch (QException e) {
		}
		if (visit == null) {
			Object[] debugParams = { visitId, session.getId(), session.getUserName() };
			log.error("Visit with id {} does not exist anymore. Setting visit id to null for session with id {} "
					+ "and username {}", debugParams);
			session.setVisitId(null);

			if (session.getUserState() == UserState.SERVING) {
				session.setUserState(UserState.INACTIVE);
			}
			sessionManager.updateSession(session);
			return null;
		} else {
			return visit;
		}
	}

	/**
	 * Links the session to the called visit and counts one more transaction for the user.
	 * recycleVisit later reverses the matching count on the service point.
	 */
	protected void updateUserWithVisit(SessionJpa currentSession, VisitJpa visit) throws QException {
		currentSession.setVisitId(visit.getId());
		currentSession.incrementNumberOfTransactions();

		userStateUtil.setUserStateServing(currentSession);
		sessionManager.updateSession(currentSession);
	}

	/**
	 * Calls the next visit for the user's work profile at a service point. The order matters: the
	 * service point session is started first so getServicePoint reads the right unit, and the
	 * current visit is ended before a new one is fetched. When no queue element is available, the
	 * session goes into the store-next state and is persisted. Otherwise the element is called
	 * with CallType.WORK_PROFILE.
	 */
	@Override
	public CfmResult nextVisit(EventTime eventTime, Integer branchId, Long servicePointId) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkThatWorkProfileIsSetForUser(session);

		CfmResult cfmResultForStart = startUserServicePointSessionIfNotStarted(eventTime, session, branchId,
				servicePointId);

		// Read from the session after the possible session start, so it reflects servicePointId
		// when a switch just happened.
		ServicePointJpa servicePoint = getServicePoint(session);

		CfmResult endVisitCfmResult = endUserVisit(eventTime, branchId, session, servicePoint, EndType.VISIT_END);

		QueueElementJpa queueElement = servicePointManager.nextVisit(branchId, session);

		CfmResult callVisitCfmResult;
		VisitJpa visit = null;
		if (queueElement == null) {
			callVisitCfmResult = servicePointManager.putSessionInStoreNextState(eventTime, branchId, session, servicePoint);
			sessionManager.updateSession(session);
		} else {
			callVisitCfmResult = callVisit(eventTime, branchId, queueElement, session, servicePoint, CallType.WORK_PROFILE);
			if (callVisitCfmResult != null) {
				visit = callVisitCfmResult.getCurrentVisit();
			}
		}

		return new CfmResult(session, servicePoint, visit, cfmResultForStart, endVisitCfmResult, callVisitCfmResult);
	}

	/**
	 * Moves a fetched queue element to the user. It copies the element's enterQueueTime onto the
	 * visit, creates the next event and computes the waiting time up to that event's time. It then
	 * sets the confirm flags, persists the visit, marks the appointment CALLED and links the
	 * session to the visit. Only after that is the command sent and the presentation point told.
	 */
	@Override
	public CfmResult callVisit(EventTime eventTime, Integer branchId, QueueElementJpa queueElement, SessionJpa session,
			ServicePointJpa servicePoint, CallType callType) throws QException {

		VisitJpa visit = getVisit(branchId, queueElement.getVisitId());
		visit.setParameter("enterQueueTime", queueElement.getEnterQueueTime());

		WorkProfileJpa workProfile = getWorkProfile(session);
		VisitEventJpa visitEventForNext = visitEventManagerBean.createVisitEventForVisitNext(eventTime, visit, session, servicePoint,
				new Queues(queueElement, null), callType, workProfile);
		// Uses the event's own time as "now", so the stored waitingTime matches the recorded call.
		// Example: entered at 10:00:00, event at 10:02:30, so waitingTime is 150 seconds.
		setWaitingTime(visit, queueElement.getEnterQueueTime(), visitEventForNext.getEventTime());

		setConfirmNeeded(visit, servicePoint);

		visitDao.update(visit);

		updateAppointmentStatus(eventTime, visit, AppointmentStatus.CALLED);

		servicePoint.incrementNumberOfTransactions();
		updateUserWithVisit(session, visit);

		cfmSendCommandManagerBean.sendCommandForVisitEvent(visitEventForNext);
		QueueType queueType = queueElement.getQueue().getQueueTemplate().getQueueType();
		boolean fromQueue = true;
		// Pool elements are handed to the presentation point as not coming from a queue; every
		// other queue type counts as from a queue.
		if (queueType.equals(QueueType.SERVICE_POINT_POOL) || queueType.equals(QueueType.USER_POOL)) {
			fromQueue = false;
		}

		CfmResult nextVisitCfmResult = presentationPointManager.nextVisit(eventTime, visit, visitEventForNext, fromQueue);

		// The service point's transaction counter was incremented above, so it is persisted here.
		servicePointManager.update(servicePoint);

		CfmResult callVisitCfmResult = new CfmResult(session, servicePoint, visit, nextVisitCfmResult, visitEventForNext);
		callVisitCfmResult.setWorkProfile(workProfile);
		return callVisitCfmResult;
	}

	/**
	 * A no-op for visits without an appointment, so every visit flow can call it unconditionally.
	 */
	protected void updateAppointmentStatus(EventTime eventTime, VisitJpa visit, AppointmentStatus appointmentStatus)
			throws QException {
		if (visit.getAppointmentId() != null) {
			appointmentManager.updateAppointmentStatus(eventTime, visit.getAppointmentId(), appointmentStatus);
		}
	}

	/**
	 * The duration is divided by 1000 to get whole seconds, which are stored as waitingTime and
	 * added to totWaitTime. Example: a first wait of 120 seconds, then a recycle and a wait of 30
	 * seconds, gives waitingTime 30 and totWaitTime 150.
	 */
	protected void setWaitingTime(VisitJpa visit, String enterQueueTime, String now) {

		Long waitingTime = timeUtilV2.calculateDuration(enterQueueTime, now) / 1000;
		visit.setParameter("waitingTime", waitingTime.intValue());
		Integer totWaitTime = (Integer) visit.getParameter("totWaitTime");
		if (totWaitTime != null) {
			totWaitTime += waitingTime.intValue();
		} else {
			totWaitTime = waitingTime.intValue();
		}
		visit.setParameter("totWaitTime", totWaitTime);
	}

	/**
	 * Copies the service point's confirmNeeded setting onto the visit and resets isConfirmed to
	 * false. When the service point lacks that parameter, confirmNeeded is false and isConfirmed
	 * is left untouched. Ending a visit, adding delivered services and similar steps are refused
	 * while confirmation is pending.
	 */
	private void setConfirmNeeded(VisitJpa visit, ServicePointJpa servicePoint) {

		if (servicePoint.getParameterNames().contains("confirmNeeded")) {
			visit.setParameter("confirmNeeded", (Boolean) servicePoint.getParameter("confirmNeeded"));
			visit.setParameter("isConfirmed", false);
		} else {
			visit.setParameter("confirmNeeded", false);
		}
	}

	/**
	 * Presents the visit the user is already serving again at the presentation point. It creates a
	 * recall event but changes no queue, visit or session state. Each check must pass: work
	 * profile, service point session, matching service point, a current visit that can be
	 * recalled, and that visit having been called.
	 */
	@Override
	public CfmResult recallVisit(EventTime eventTime, Integer branchId, Long servicePointId) throws QException {
		SessionJpa currentSession = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkThatWorkProfileIsSetForUser(currentSession);

		visitManagerUtil.checkUserServicePointSession(currentSession);

		visitManagerUtil.checkUserServicePoint(currentSession, branchId, servicePointId);

		visitManagerUtil.verifyThatUserHasVisit(currentSession);

		VisitJpa visit = getVisit(branchId, currentSession.getVisitId());

		visitManagerUtil.checkIfVisitCanBeRecalled(visit);

		visitManagerUtil.checkThatVisitCalled(visit);

		ServicePointJpa servicePoint = getTinyServicePoint(servicePointId);

		VisitEventJpa visitEventForRecall = visitEventManagerBean.createVisitEventForRecall(eventTime, visit, currentSession,
				servicePoint);

		// Only a recall of a visit called from an ordinary QUEUE counts as from a queue; pool and
		// other queue types pass false.
		boolean calledFromQueue = false;
		if (visitEventForRecall.getParameter("queueType").equals(QueueType.QUEUE.name())) {
			calledFromQueue = true;
		}
		CfmResult callVisitCfmResult = presentationPointManager.nextVisit(eventTime, visit, visitEventForRecall, calledFromQueue);

		WorkProfileJpa workProfile = getWorkProfile(currentSession);
		callVisitCfmResult.setWorkProfile(workProfile);
		// The null event array avoids adding the recall event a second time, because it is already
		// inside callVisitCfmResult from the presentation point.
		return new CfmResult(currentSession, servicePoint, visit, callVisitCfmResult, (EventJpa[]) null);
	}

	/**
	 * Sends the current visit back to where it came from, or turns it into a no-show once the
	 * recycle limit is reached. Walk-direct visits and visits that may not be recycled are
	 * refused. In both branches the session's visit link is cleared and the service point is
	 * persisted afterwards.
	 */
	@Override
	public CfmResult recycleVisit(EventTime eventTime, Integer branchId, Long servicePointId) throws QException {
		SessionJpa currentSession = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkThatWorkProfileIsSetForUser(currentSession);

		visitManagerUtil.checkUserServicePointSession(currentSession);

		visitManagerUtil.checkUserServicePoint(currentSession, branchId, servicePointId);

		visitManagerUtil.verifyThatUserHasVisit(currentSession);

		VisitJpa visit = getVisit(branchId, currentSession.getVisitId());

		visitManagerUtil.checkThatVisitIsNotAWalkDirect(visit);

		visitManagerUtil.checkIfVisitCanBeRecycled(visit);

		visitManagerUtil.checkThatVisitCalled(visit);

		ServicePointJpa servicePoint = getServicePoint(currentSession);

		WorkProfileJpa workProfile = getWorkProfile(currentSession);

		String maxRecylesStr = systemParameterCache.getSystemParameterValue("cfm.recycle.max.no.recycles");

		CfmResult cfmResult;
		// At the limit, noShowVisit deletes the visit and ends the appointment as NO_SHOW, instead
		// of queueing it again.
		if (isMaxNoOfRecyclesReached(visit, maxRecylesStr)) {
			cfmResult = noShowVisit(eventTime, branchId, visit.getId());
		} else {
			cfmResult = new CfmResult(currentSession);
			VisitEventJpa visitEvent = recycleVisit(eventTime, branchId, servicePoint, currentSession, visit, maxRecylesStr,
					workProfile);
			cfmResult.addEvent(visitEvent);
		}

		currentSession.setVisitId(null);
		sessionManager.updateSession(currentSession);

		servicePointManager.update(servicePoint);

		cfmResult.setServicePoint(servicePoint);
		cfmResult.setWorkProfile(workProfile);
		return cfmResult;
	}

	/**
	 * Compares the visit's recycle count with the configured maximum for exact equality. Example:
	 * with a maximum of "2", a count of 2 returns true and 1 returns false. A value that is not a
	 * number throws NumberFormatException.
	 */
	protected boolean isMaxNoOfRecyclesReached(VisitJpa visit, String noOfRecyleStr) throws QException {

		if (visit.getRecycled() == Integer.parseInt(noOfRecyleStr)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The last visit event tells where the visit was called from: with a queueId parameter it
	 * returns to that queue with the configured insert delay, and without one it returns to the
	 * pool in its pool parameter. The counters and flags are then reset for a fresh call: the
	 * recycle count goes up by one, maxRecycles is stored, callTime is cleared and isConfirmed
	 * becomes false.
	 */
	protected VisitEventJpa recycleVisit(EventTime eventTime, Integer branchId, ServicePointJpa servicePoint,
			SessionJpa session, VisitJpa visit, String maxRecylesStr, WorkProfileJpa workProfile) throws QException {

		VisitEventJpa lastVisitEvent = visitEventDao.findLastByVisit(visit.getId());

		Serializable value = lastVisitEvent.getParameter("queueId");

		QueueElementJpa newQueueElement;
		Integer delay = 0;

		if (value == null) {
			newQueueElement = recycleVisitToPool(eventTime, branchId, session, visit, lastVisitEvent);
		} else {
			newQueueElement = recycleVisitToQueue(eventTime, branchId, session, visit, lastVisitEvent, servicePoint.getId());

			// The same configuration value is read again inside recycleVisitToQueue; this copy is
			// the delay recorded on the recycle event. A pool recycle keeps delay 0.
			String insertDelayStr = systemParameterCache.getSystemParameterValue("cfm.recycle.insert.delay");
			delay = Integer.valueOf(insertDelayStr);
		}

		visit.setRecycled(visit.getRecycled() + 1);
		visit.setParameter("maxRecycles", Integer.valueOf(Integer.parseInt(maxRecylesStr)));
		visit.setCallTime(null);
		visit.setParameter("isConfirmed", false);

		VisitEventJpa visitEventRecycle = visitEventManagerBean.createVisitEventRecycle(eventTime, visit, session,
				new Queues(null, newQueueElement), delay, servicePoint, workProfile);

		cfmSendCommandManagerBean.sendCommandForVisitEvent(visitEventRecycle);

		visitDao.update(visit);

		updateAppointmentStatus(eventTime, visit, AppointmentStatus.ARRIVED);

		userStateUtil.recycle(session);
		// Undoes the transaction counted for this call in callVisit, so a recycled call does not
		// count as served at the service point.
		servicePoint.decrementNumberOfTransactions();

		return visitEventRecycle;
	}

	/**
	 * Puts the visit back at the front of its last queue, using TransferSortPolicy.FIRST and the
	 * configured insert delay. The session's visit id is passed as the current-visit context, and
	 * the trailing true is passed to the queue manager as given.
	 */
	protected QueueElementJpa recycleVisitToQueue(EventTime eventTime, Integer branchId, SessionJpa session, VisitJpa visit,
			VisitEventJpa lastVisitEvent, Long servicePointId) throws QException {

		Long queueId = (Long) lastVisitEvent.getParameter("queueId");

		String insertDelayStr = systemParameterCache.getSystemParameterValue("cfm.recycle.insert.delay");
		int delay = Integer.valueOf(insertDelayStr);

		Queues newQueueElement = queueManager.transferVisitToQueue(eventTime, visit, branchId, queueId, session.getVisitId(),
				TransferSortPolicy.FIRST, delay, session.getTimeZone(), true);

		updateAppointmentStatus(eventTime, visit, AppointmentStatus.ARRIVED);

		return newQueueElement.getToQueueElement();
	}

	/**
	 * The pool parameter is a composite unit id. CommonUtil extracts its unit type to choose
	 * between the service point pool and the user pool, and its logic id to name the target. The
	 * origin is always SERVICE_POINT because recycling happens at a counter.
	 */
	protected QueueElementJpa recycleVisitToPool(EventTime eventTime, Integer branchId, SessionJpa session, VisitJpa visit,
			VisitEventJpa lastVisitEvent) throws QException {

		Long poolId = (Long) lastVisitEvent.getParameter("pool");

		int unitTypeId = CommonUtil.getUnitTypeId(poolId);
		Queues queues = null;

		if (unitTypeId == UnitType.SERVICE_POINT.getIndex()) {
			Integer servicePointIdForPool = CommonUtil.getUnitLogicId(poolId);

			queues = poolManager.transferVisitToServicePointPool(eventTime, visit, branchId, servicePointIdForPool,
					session.getVisitId(), UnitType.SERVICE_POINT, true);
		} else {
			Integer userIdForPool = CommonUtil.getUnitLogicId(poolId);
			queues = poolManager.transferVisitToUserPool(eventTime, visit, branchId, userIdForPool, session.getVisitId(),
					UnitType.SERVICE_POINT, true);
		}

		updateAppointmentStatus(eventTime, visit, AppointmentStatus.ARRIVED);
		return queues.getToQueueElement();
	}

	/**
	 * Calls a specific visit from a service point's pool. It follows nextVisit's order (start
	 * session, end the current visit, then fetch), but takes the element straight from the pool.
	 * The presentation point is told the visit did not come from a queue.
	 */
	@Override
	public CfmResult callVisitFromServicePointPool(EventTime eventTime, Integer branchId, Long servicePointId, Long visitId)
			throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);
		visitManagerUtil.checkThatWorkProfileIsSetForUser(session);
		CfmResult cfmResultForStart = startUserServicePointSessionIfNotStarted(eventTime, session, branchId, servicePointId);
		ServicePointJpa servicePoint = servicePointManager.getServicePoint(servicePointId);
		CfmResult endVisitCfmResult = endUserVisit(eventTime, branchId, session, servicePoint, EndType.VISIT_END);
		QueueElementJpa queueElement = poolManager.callVisitFromServicePointPool(branchId, servicePointId, visitId);
		VisitJpa visit = getVisit(branchId, visitId);
		visit.setParameter("enterQueueTime", queueElement.getEnterQueueTime());

		WorkProfileJpa workProfile = getWorkProfile(session);
		VisitEventJpa visitEventForNext = visitEventManagerBean.createVisitEventForNextVisitFromPool(eventTime, visit, session,
				new Queues(queueElement, null), servicePoint, workProfile);
		setWaitingTime(visit, queueElement.getEnterQueueTime(), visitEventForNext.getEventTime());

		setConfirmNeeded(visit, servicePoint);

		visitDao.update(visit);

		cfmSendCommandManagerBean.sendCommandForVisitEvent(visitEventForNext);

		CfmResult callVisitCfmResult = presentationPointManager.nextVisit(eventTime, visit, visitEventForNext, false);

		// The counter and session link are updated after the presentation point call. The service
		// point is then persisted with the new count.
		servicePoint.incrementNumberOfTransactions();
		updateUserWithVisit(session, visit);

		servicePointManager.update(servicePoint);

		CfmResult cfmResult = new CfmResult(session, servicePoint, visit, cfmResultForStart, endVisitCfmResult, callVisitCfmResult);
		cfmResult.addEvent(visitEventForNext);
		cfmResult.setWorkProfile(workProfile);
		return cfmResult;
	}

	/**
	 * Same flow as callVisitFromServicePointPool, but the element is taken from userId's personal
	 * pool rather than a service point pool.
	 */
	@Override
	public CfmResult callVisitFromUserPool(EventTime eventTime, Integer branchId, Long servicePointId, Integer userId,
			Long visitId) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);
		visitManagerUtil.checkThatWorkProfileIsSetForUser(session);
		CfmResult cfmResultForStart = startUserServicePointSessionIfNotStarted(eventTime, session, branchId, servicePointId);
		ServicePointJpa servicePoint = servicePointManager.getServicePoint(servicePointId);
		CfmResult endVisitCfmResult = endUserVisit(eventTime, branchId, session, servicePoint, EndType.VISIT_END);
		QueueElementJpa queueElement = poolManager.callVisitFromUserPool(branchId, userId, visitId);
		VisitJpa visit = getVisit(branchId, visitId);
		visit.setParameter("enterQueueTime", queueElement.getEnterQueueTime());

		WorkProfileJpa workProfile = getWorkProfile(session);
		VisitEventJpa visitEventForNext = visitEventManagerBean.createVisitEventForNextVisitFromPool(eventTime, visit, session,
				new Queues(queueElement, null), servicePoint, workProfile);
		setWaitingTime(visit, queueElement.getEnterQueueTime(), visitEventForNext.getEventTime());

		setConfirmNeeded(visit, servicePoint);

		visitDao.update(visit);

		cfmSendCommandManagerBean.sendCommandForVisitEvent(visitEventForNext);

		CfmResult callVisitCfmResult = presentationPointManager.nextVisit(eventTime, visit, visitEventForNext, false);

		servicePoint.incrementNumberOfTransactions();
		updateUserWithVisit(session, visit);

		servicePointManager.update(servicePoint);

		CfmResult cfmResult = new CfmResult(session, servicePoint, visit, cfmResultForStart, endVisitCfmResult, callVisitCfmResult);
		cfmResult.addEvent(visitEventForNext);
		cfmResult.setWorkProfile(workProfile);
		return cfmResult;
	}

	/**
	 * Ends the visit or moves it on to its next service. Only EndType.VISIT_END enforces the
	 * rules: confirmation done, outcomes and delivered services set, and the visit called. Other
	 * end types end it regardless. A visit with an unserved-service list is requeued for its next
	 * service and stays alive. Otherwise it is deleted, and only then is it added for statistics.
	 */
	protected CfmResult endVisit(EventTime eventTime, Integer branchId, SessionJpa session, VisitJpa visit, EndType forceType)
			throws QException {

		if (forceType.equals(EndType.VISIT_END)) {

			visitManagerUtil.checkIfConfirmIsNeeded(visit);

			checkThatAllOutcomesAndDeliveredServicesSet(visit);

			visitManagerUtil.checkThatVisitCalled(visit);
		}

		// The session's service point wins. A session without one falls back to the service point
		// recorded on the visit's latest VISIT_NEXT event.
		Long servicePointId = getServicePointId(visit, session);

		ServicePointJpa servicePoint = getTinyServicePoint(servicePointId);

		WorkProfileJpa workProfile = getWorkProfile(session);

		VisitEventJpa endVisitVisitEvent = null;
		CfmResult endServiceCfmResult = null;
		if (visit.getUnservedServiceIdList() != null) {
			endServiceCfmResult = endVisitWithUnservedServices(eventTime, branchId, session, visit, forceType, servicePoint,
					workProfile);
		} else {
			endVisitVisitEvent = endVisitWithoutUnservedServices(eventTime, session, visit, servicePoint, forceType, workProfile);
		}

		CfmResult result = new CfmResult(session, servicePoint, visit, endServiceCfmResult, endVisitVisitEvent);
		result.setWorkProfile(workProfile);
		if (endVisitVisitEvent != null) {
			result.addVisitToSendToStat(visit);
		}
		return result;
	}

	/**
	 * Finishes a visit for good: event, command, appointment COMPLETE, then the events and the
	 * visit row are deleted. Events are deleted before the visit they belong to. Finally the
	 * session's visit link is cleared and the user state moves on.
	 */
	protected VisitEventJpa endVisitWithoutUnservedServices(EventTime eventTime, SessionJpa session, VisitJpa visit,
			ServicePointJpa servicePoint, EndType forceType, WorkProfileJpa workProfile) throws QException {

		VisitEventJpa endVisitVisitEvent = visitEventManagerBean.createVisitEventForEnd(eventTime, visit, session, servicePoint,
				workProfile, forceType);

		cfmSendCommandManagerBean.sendCommandForVisitEvent(endVisitVisitEvent);
		updateAppointmentStatus(eventTime, visit, AppointmentStatus.COMPLETE);

		visitEventDao.deleteVisitEvents(visit.getId());
		visitDao.delete(visit);

		session.setVisitId(null);
		userStateUtil.endVisit(session);
		sessionManager.updateSession(session);
		return endVisitVisitEvent;
	}

	/**
	 * Closes the current service and queues the visit for its next one. The first unserved entry
	 * is the id of the add-service visit event, and its serviceOrigId picks the queue. The visit
	 * is added with delay 0, using the sort policy from configuration. The end-service event
	 * records that queue's id, and the next service becomes current. The user is then released,
	 * and the returned result carries no current visit.
	 */
	protected CfmResult endVisitWithUnservedServices(EventTime eventTime, Integer branchId, SessionJpa session, VisitJpa visit,
			EndType forceType, ServicePointJpa servicePoint, WorkProfileJpa workProfile) throws QException {
		Integer nextServiceOriginId = getServiceOriginIdForNextService(visit, visit.getUnservedServiceIdList().get(0));

		// A requeued visit has not been called at the next counter yet, so its call time is
		// cleared.
		visit.setCallTime(null);
		TransferSortPolicy sortPolicy = getConfiguredSortPolicy();

		QueueElementJpa queueElementJpa = queueManager.addVisitToQueue(eventTime, branchId, visit, 0, nextServiceOriginId,
				session.getTimeZone(), sortPolicy);
		Long queueId = queueElementJpa.getQueue().getId();

		Long nextServiceId = getNextUnservedServiceId(visit);
		VisitEventJpa visitEventForEndService = endCurrentService(eventTime, visit, session, queueId, servicePoint, forceType,
				workProfile, nextServiceId);
		setNextCurrentService(visit, nextServiceId);

		CfmResult storeNextCfmResult = processStoreNextManager.processStoreNextList(eventTime, visit.getBranchId());

		visit.removeParameter("isAppointmentTransaction");
		VisitEventJpa visitEnterQueueEvent;
		// Ordinary ends record the visit entering the queue. PUBLISH and RESET instead record a
		// start-service event built for resets.
		if (isNotResetOrPublish(forceType)) {
			visitEnterQueueEvent = visitEventManagerBean.createVisitEnterQueueEvent(eventTime, visit, servicePoint, session,
					workProfile, queueElementJpa);
		} else {
			visitEnterQueueEvent = visitEventManagerBean.createVisitEventForStartServiceByReset(eventTime, visit, forceType,
					queueManager);
		}
		// The external name of the new current service is cached on the visit for status views
		// such as createVisitStatusFromVisitJpa.
		VisitEventJpa visitEventForService = visitEventManagerBean.findVisitEventForService(visit, visit.getCurrentServiceId());
		visit.setCurrentServiceExtName((String) visitEventForService.getParameter("serviceExtName"));

		visit.setParameter("isConfirmed", false);
		visitDao.update(visit);
		session.setVisitId(null);

		userStateUtil.endVisit(session);
		sessionManager.updateSession(session);

		CfmResult cfmResult = new CfmResult(session, storeNextCfmResult, visitEnterQueueEvent, visitEventForEndService);
		cfmResult.setCurrentVisit(null);

		return cfmResult;
	}

	private boolean isNotResetOrPublish(EndType forceType) {
		return !isResetOrPublish(forceType);
	}

	/**
	 * PUBLISH and RESET are the forced end types that skip the normal enter-queue event.
	 */
	private boolean isResetOrPublish(EndType forceType) {

		return (EndType.PUBLISH.equals(forceType) || EndType.RESET.equals(forceType));
	}

	/**
	 * Reads cfm.sort.policy with SORTED as default. Only the exact strings "FIRST" and "LAST"
	 * select those policies, so "last" in lower case falls back to SORTED. Any failure while
	 * reading is logged and SORTED is used.
	 */
	private TransferSortPolicy getConfiguredSortPolicy() {
		TransferSortPolicy sortPolicy = TransferSortPolicy.SORTED;

		try {
			String policy = systemParameterCache.getSystemParameterValue("cfm.sort.policy", TransferSortPolicy.SORTED.name());
			if (policy.equals("FIRST")) {
				sortPolicy = TransferSortPolicy.FIRST;
			} else if (policy.equals("LAST")) {
				sortPolicy = TransferSortPolicy.LAST;
			} else {
				sortPolicy = TransferSortPolicy.SORTED;
			}
		} catch (Exception e) {
			log.warn("Could not get multi service sort policy parameter. Using default policy (SORTED)");
		}

		return sortPolicy;
	}

	/**
	 * Scans all events and keeps overwriting the match, so the latest VISIT_NEXT event's
	 * servicePointId is returned. It stays null if the session has none and no such event exists.
	 */
	private Long getServicePointId(VisitJpa visit, SessionJpa currentSession) {

		Long servicePointId = currentSession.getServicePointId();
		if (servicePointId == null) {
			for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
				if (visitEvent.getEventName().equals(VisitEventType.VISIT_NEXT.name())) {
					servicePointId = (Long) visitEvent.getParameter("servicePointId");
				}
			}
		}
		return servicePointId;

	}

	/**
	 * Finds the event whose id equals the given unserved-service id and returns its serviceOrigId.
	 * It returns null when no event matches.
	 */
	private Integer getServiceOriginIdForNextService(VisitJpa visit, Long visitEventForNextService) {
		for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
			if (visitEvent.getId().equals(visitEventForNextService)) {
				return (Integer) visitEvent.getParameter("serviceOrigId");
			}
		}
		return null;
	}

	/**
	 * Stops a user from ending a visit too soon after calling it. With a call time, it compares
	 * whole seconds since the call with the service point's minTimeBetweenCalls (default 0).
	 * Example: a minimum of 30 and a call 12 seconds ago throws E8041, while 45 seconds passes.
	 */
	private void hasMinimumTimeBetweenCallNextElapsed(EventTime eventTime, VisitJpa currentVisit, ServicePointJpa sp)
			throws QException {

		if (currentVisit != null) {
			String callTime = currentVisit.getCallTime();
			if (callTime != null) {
				Integer minTimeBetweenCalls = 0;
				if (sp.getParameter("minTimeBetweenCalls") != null) {
					minTimeBetweenCalls = (Integer) sp.getParameter("minTimeBetweenCalls");
				}

				// The stored call time and the current event time are both strings; the duration
				// between them is divided by 1000 to give seconds.
				Long durationInSeconds = timeUtilV2.calculateDuration(callTime, eventTime.getEventTime()) / 1000;
				if (durationInSeconds < minTimeBetweenCalls) {
					throw new QException(QExceptionCode.E8041);
				} else {
					return;
				}

			} else {
				// No call time: re-present a call older than five minutes, then refuse
				List<VisitEventJpa> events = currentVisit.getVisitEvents();
				// Only the newest event is examined, so a VISIT_NEXT earlier in the history does
				// not trigger the re-presentation.
				VisitEventJpa event = events.get(events.size() - 1);
				if (event != null && event.getEventName().equals(VisitEventType.VISIT_NEXT.toString())) {
					// The call is shown again only if more than five minutes have passed since the
					// VISIT_NEXT event. Either way E8040 is thrown next.
					long callNextTimePlus5Min = timeUtilV2.parseToDateTime(event.getEventTime()).plusMinutes(5).getMillis();
					long currentTime = timeUtilV2.parseToDateTime(eventTime.getEventTime()).getMillis();
					if (callNextTimePlus5Min < currentTime) {

						// A call that carried a queueId came from a queue; otherwise it came from
						// a pool.
						boolean fromQueue = false;
						if (event.getParameter("queueId") != null) {
							fromQueue = true;
						}
						presentationPointManager.nextVisit(eventTime, currentVisit, event, fromQueue);
					}
				}
				throw new QException(QExceptionCode.E8040);
			}
		}
	}

	/**
	 * Maps each unfinished VisitState to its own error code. States not listed in the switch fall
	 * through without an error, as OK does.
	 */
	protected void checkThatAllOutcomesAndDeliveredServicesSet(VisitJpa visit) throws QException {

		VisitState visitState = VisitStateUtil.getVisitState(visit);
		if (visitState != VisitState.OK) {

			switch (visitState) {
			case DELIVERED_SERVICE_NEEDED:
				throw new QException(QExceptionCode.E8035);
			case OUTCOME_FOR_DELIVERED_SERVICE_NEEDED:
				throw new QException(QExceptionCode.E8037);
			case OUTCOME_NEEDED:
				throw new QException(QExceptionCode.E8036);
			case OUTCOME_OR_DELIVERED_SERVICE_NEEDED:
				throw new QException(QExceptionCode.E8039);
			default:
				break;
			}
		}
	}

	/**
	 * Marks the current visit as confirmed, which lifts the block that checkIfConfirmIsNeeded puts
	 * on ending, delivered services and customer changes. The flags are persisted before the
	 * confirm event is created and sent.
	 */
	@Override
	public CfmResult confirmVisit(EventTime eventTime, Integer branchId, Long visitId) throws QException {

		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkThatWorkProfileIsSetForUser(session);

		visitManagerUtil.checkUserServicePointSession(session);

		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa visit = getVisit(branchId, visitId);

		visitManagerUtil.checkThatVisitCalled(visit);

		ServicePointJpa servicePoint = getServicePoint(UnitType.SERVICE_POINT, session.getServicePointId());

		WorkProfileJpa workProfile = getWorkProfile(session);

		visit.setParameter("confirmNeeded", false);
		visit.setParameter("isConfirmed", true);
		visitDao.update(visit);

		VisitEventJpa visitEvent = visitEventManagerBean.createVisitEventConfirm(eventTime, visit, session, servicePoint,
				workProfile);

		cfmSendCommandManagerBean.sendCommandForVisitEvent(visitEvent);

		CfmResult result = new CfmResult(session, servicePoint, visit, null, visitEvent);
		result.setWorkProfile(workProfile);
		return result;
	}

	/**
	 * Ends a called visit as a no-show. The appointment becomes NO_SHOW, the command is sent, and
	 * the session is released before the events and the visit row are deleted. recycleVisit also
	 * calls this once the recycle limit is reached.
	 */
	@Override
	public CfmResult noShowVisit(EventTime eventTime, Integer branchId, Long visitId) throws QException {

		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkThatWorkProfileIsSetForUser(session);

		visitManagerUtil.checkUserServicePointSession(session);

		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa visit = getVisit(branchId, visitId);

		visitManagerUtil.checkIfVisitCanBeSetAsNoShow(visit);

		visitManagerUtil.checkThatVisitCalled(visit);

		// Loaded through the DAO rather than the service point manager. The session's service
		// point is used even when visitId differs from the visit in the session, once the
		// ownership check above has passed.
		ServicePointJpa servicePoint = servicePointDao.getServicePoint(session.getServicePointId());

		WorkProfileJpa workProfile = getWorkProfile(session);

		VisitEventJpa visitEventJpa = visitEventManagerBean.createVisitEventForNoShow(eventTime, visit, session, servicePoint,
				workProfile);

		updateAppointmentStatus(eventTime, visit, AppointmentStatus.NO_SHOW);

		cfmSendCommandManagerBean.sendCommandForVisitEvent(visitEventJpa);

		session.setVisitId(null);
		userStateUtil.noShow(session);
		sessionManager.updateSession(session);

		visitEventDao.deleteVisitEvents(visit.getId());
		visitDao.delete(visit);

		CfmResult result = new CfmResult(session, servicePoint, visitEventJpa);
		result.setWorkProfile(workProfile);
		// The deleted visit object is still passed on, so statistics receive its final state.
		result.addVisitToSendToStat(visit);
		return result;
	}

	/**
	 * Returns the visit the user is serving. It fails when the user has no work profile or no
	 * current visit.
	 */
	@Override
	public CfmResult getCurrentVisit(Integer branchId) throws QException {

		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkThatWorkProfileIsSetForUser(session);

		visitManagerUtil.verifyThatUserHasVisit(session);

		VisitJpa visit = getVisit(branchId, session.getVisitId());

		return new CfmResult(session, visit);
	}

	/**
	 * Uses the cached queue template, turns it into a queue id with CommonUtil (null service point
	 * and user parts), and reads the visits from the queue cache.
	 */
	@Override
	public List<VisitInfoInQueue> getTinyVisitsInQueue(Integer branchId, Integer queueTemplateOrigId) throws QException {

		CachedQueueTemplate queueTemplate = queueCacheManager.getQueueTemplateForBranchAndQueueTemplateId(branchId,
				queueTemplateOrigId);
		Long queueId = CommonUtil.calculateQueueId(branchId, null, null, queueTemplate);
		return queueCacheManager.findByQueue(branchId, queueId);
	}

	/**
	 * Builds one status per visit in the branch. Every visit starts as CALLED, and visits found in
	 * a queue are then changed to IN_QUEUE or DELAYED, so only visits outside all queues remain
	 * CALLED.
	 */
	@Override
	public Map<Long, VisitStatus> getVisitStatusesOnBranch(Integer branchId) throws QException {

		Map<Long, VisitStatus> visitsInBranch = getVisitsAsVisitStatusesOnBranch(branchId);

		visitsInBranch = addQueueInfoToVisitStatusesInBranch(visitsInBranch, branchId);

		return visitsInBranch;
	}

	private Map<Long, VisitStatus> getVisitsAsVisitStatusesOnBranch(Integer branchId) throws QException {

		List<VisitJpa> visits = visitDao.findByBranchId(branchId);

		Map<Long, VisitStatus> visitsInBranch = new HashMap<Long, VisitStatus>();

		for (VisitJpa visit : visits) {

			VisitStatus visitStatus = createVisitStatusFromVisitJpa(visit);
			visitsInBranch.put(visit.getId(), visitStatus);
		}
		return visitsInBranch;
	}

	/**
	 * Copies identity, appointment and waiting data. The status defaults to CALLED, and the staff
	 * and counter details come from the latest VISIT_CALL event, if any.
	 */
	protected VisitStatus createVisitStatusFromVisitJpa(VisitJpa visit) {
		VisitStatus visitStatus = new VisitStatus();
		visitStatus.setVisitId(visit.getId());
		visitStatus.setAppointmentId(visit.getAppointmentId());
		visitStatus.setAppointmentTime(visit.getAppointmentStartTime());
		visitStatus.setChecksum(visit.getChecksum());
		visitStatus.setTotalWaitingTime((Integer) visit.getParameter("totWaitTime"));
		visitStatus.setTicketId(visit.getTicketId());
		visitStatus.setCurrentStatus(VisitStatus.CurrentStatus.CALLED);
		visitStatus.setCurrentServiceName(visit.getCurrentServiceExtName());
		visitStatus = populateValuesFromLastVisitCallEvent(visitStatus, visit);
		return visitStatus;
	}

	private VisitStatus populateValuesFromLastVisitCallEvent(VisitStatus visitStatus, VisitJpa visit) {
		VisitEventJpa visitCallEvent = getLastVisitCallEvent(visit);
		if (visitCallEvent != null) {
			visitStatus.setStaffFirstName((String) visitCallEvent.getParameter("firstName"));
			visitStatus.setStaffLastName((String) visitCallEvent.getParameter("lastName"));
			visitStatus.setServicePointLogicId((Integer) visitCallEvent.getParameter("servicePointLogicId"));
			visitStatus.setServicePointName((String) visitCallEvent.getParameter("servicePointName"));
		}
		return visitStatus;
	}

	/**
	 * Walks the events from the newest down to the second one and returns the first VISIT_CALL. It
	 * returns null when none is found or the list is null.
	 */
	private VisitEventJpa getLastVisitCallEvent(VisitJpa visit) {
		if (visit.getVisitEvents() != null) {
			for (int pos = visit.getVisitEvents().size() - 1; pos > 0; pos--) {
				VisitEventJpa oldVisitEvent = visit.getVisitEvents().get(pos);
				if (oldVisitEvent.getEventName().equals(VisitEventType.VISIT_CALL.toString())) {
					return oldVisitEvent;
				}
			}
		}
		return null;
	}

	/**
	 * Queue positions and waiting times are computed in the branch's time zone. Each queue's type
	 * and name come from the queue cache, and each visit listed in that queue has its status
	 * updated.
	 */
	private Map<Long, VisitStatus> addQueueInfoToVisitStatusesInBranch(Map<Long, VisitStatus> visitsInBranch, Integer branchId)
			throws QException {
		String timeZone = branchManager.getTimeZoneForBranch(branchId);
		List<VisitsInQueue> visitsInQueues = queueDao.findVisitsByBranch(branchId, timeZone);

		for (VisitsInQueue visitsInQueue : visitsInQueues) {
			QueueInfo queueInfo = queueCacheManager.getInfoForQueue(branchId, visitsInQueue.getQueueId());
			for (Long visitId : visitsInQueue.getVisitIds()) {
				VisitStatus visitStatus = visitsInBranch.get(visitId);
				addQueueInfoToVisitStatusInBranch(visitsInQueue, queueInfo, visitId, visitStatus);
			}
		}
		return visitsInBranch;
	}

	/**
	 * A visit in a delay queue is only marked DELAYED and gets no queue id, name, size, position
	 * or waiting time. Any other queue fills those fields from the VisitsInQueue snapshot.
	 */
	protected void addQueueInfoToVisitStatusInBranch(VisitsInQueue visitsInQueue, QueueInfo queueInfo, Long visitId,
			VisitStatus visitStatus) {
		if (isInDelayQueue(queueInfo)) {
			visitStatus.setCurrentStatus(VisitStatus.CurrentStatus.DELAYED);
		} else {
			visitStatus.setCurrentStatus(VisitStatus.CurrentStatus.IN_QUEUE);
			visitStatus.setQueueId(queueInfo.getId());
			visitStatus.setQueueName(queueInfo.getName());
			visitStatus.setQueueSize(visitsInQueue.getQueueSize());
			visitStatus.setPositionInQueue(visitsInQueue.getPositionInQueueForVisit(visitId));
			visitStatus.setWaitingTime(visitsInQueue.getWaitingTimeForVisit(visitId));
		}
	}

	private boolean isInDelayQueue(QueueInfo queueInfo) {
		return QueueType.DELAY_QUEUE.toString().equals(queueInfo.getQueueType());
	}

	/**
	 * Reads straight from the database by queue id, unlike the overload taking a template id,
	 * which uses the queue cache.
	 */
	@Override
	public List<VisitInfoInQueue> getTinyVisitsInQueue(Integer branchId, Long queueId) throws QException {

		return queueDao.findByQueue(branchId, queueId);
	}

	/**
	 * Resolves the template through the DAO and computes the queue id the same way as the cached
	 * overload. It returns full visits with times in the branch's time zone.
	 */
	@Override
	public List<VisitJpa> getFullVisitsInQueue(Integer branchId, Integer queueTemplateOrigId) throws QException {

		String timeZone = branchManager.getTimeZoneForBranch(branchId);
		QueueTemplateJpa queueTemplate = queueTemplateDao.getByBranchAndOrigId(branchId, queueTemplateOrigId);
		Long queueId = CommonUtil.calculateQueueId(branchId, null, null, queueTemplate);
		return queueDao.findVisitsByQueue(branchId, queueId, timeZone);

	}

	/**
	 * Adds a service to a visit from a service point or an entry point. The session is fetched
	 * without validation so entry points can call this. Only SERVICE_POINT origin must have a
	 * service point session, and the unit for the other origin stays null. A visit that is not the
	 * user's own must be in a queue.
	 */
	@Override
	public CfmResult addService(EventTime eventTime, Integer branchId, Long visitId, Integer serviceOrigId, UnitType origin)
			throws QException {
		SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(branchId);

		if (origin == UnitType.SERVICE_POINT) {
			visitManagerUtil.checkUserServicePointSession(session);
		}

		ServicePointJpa servicePoint = getServicePoint(origin, session.getServicePointId());
		// For entry points the unit id comes from the session's unitId parameter, not from an
		// argument.
		EntryPointJpa entryPoint = getEntryPoint(origin, (Long) session.getParameter("unitId"));

		WorkProfileJpa workProfile = getWorkProfile(session);

		ServiceJpa service = serviceManager.getTinyService(branchId, serviceOrigId);
		VisitJpa visit = getVisit(branchId, visitId);

		if (!visitManagerUtil.isUsersVisit(visitId, session)) {
			queueManager.verifyThatVisitExistInAQueue(visit);
		}
		VisitEventJpa visitEvent = visitEventManagerBean.createVisitEventForAddService(eventTime, visit, service, session,
				servicePoint, entryPoint, workProfile);

		// The unserved list stores the id of this add-service event, not a service id. Later steps
		// that pick the next service look its serviceOrigId up through that event.
		visit.addUnservedServiceId(visitEvent.getId());
		visit = visitDao.update(visit);

		CfmResult result = new CfmResult(session, servicePoint, visit, null, visitEvent);
		result.setWorkProfile(workProfile);
		return result;
	}

	/**
	 * Switches the current visit to a chosen unserved service without requeueing it. That service
	 * must be in the unserved list, and confirmation must be done. The current service is ended
	 * with no queue id, the chosen one becomes current, and a start event is created for it.
	 */
	@Override
	public CfmResult serveService(EventTime eventTime, Integer branchId, Long visitId, Long nextServiceId) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkUserServicePointSession(session);

		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa visit = getVisit(branchId, visitId);

		visitManagerUtil.checkIfConfirmIsNeeded(visit);

		visitManagerUtil.checkThatVisitServiceExistAsUnserved(visit, nextServiceId);

		ServicePointJpa servicePoint = getTinyServicePoint(session.getServicePointId());

		WorkProfileJpa workProfile = getWorkProfile(session);
		VisitEventJpa visitEventForEndService = endCurrentService(eventTime, visit, session, null, servicePoint,
				EndType.VISIT_END, workProfile, nextServiceId);
		setNextCurrentService(visit, nextServiceId);
		VisitEventJpa startServiceEvent = visitEventManagerBean.createVisitStartServiceEvent(eventTime, visit, servicePoint,
				session, workProfile, nextServiceId, queueManager);

		VisitEventJpa visitEventForService = visitEventManagerBean.findVisitEventForService(visit, visit.getCurrentServiceId());
		visit.setCurrentServiceExtName((String) visitEventForService.getParameter("serviceExtName"));

		visit = visitDao.update(visit);

		CfmResult result = new CfmResult(session, servicePoint, visit, null, visitEventForEndService, startServiceEvent);
		result.setWorkProfile(workProfile);
		return result;
	}

	/**
	 * Moves the user's visit on to the first unserved service while it stays at the counter.
	 * queueId is only recorded on the end-service event. It throws E8110 when the visit has no
	 * unserved services left.
	 */
	@Override
	public CfmResult nextService(EventTime eventTime, Integer branchId, Long visitId, Long visitServiceId, Long queueId)
			throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkUserServicePointSession(session);

		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		ServicePointJpa servicePoint = getTinyServicePoint(session.getServicePointId());

		WorkProfileJpa workProfile = getWorkProfile(session);

		VisitJpa visit = getVisit(branchId, visitId);

		if (visit.getUnservedServiceIdList() != null && !visit.getUnservedServiceIdList().isEmpty()) {

			Long nextServiceId = getNextUnservedServiceId(visit);
			VisitEventJpa visitEventForEndService = endCurrentService(eventTime, visit, session, queueId, servicePoint,
					EndType.VISIT_END, workProfile, nextServiceId);
			setNextCurrentService(visit, nextServiceId);
			VisitEventJpa startServiceEvent = visitEventManagerBean.createVisitStartServiceEvent(eventTime, visit, servicePoint,
					session, workProfile, nextServiceId, queueManager);

			VisitEventJpa visitEventForService = visitEventManagerBean.findVisitEventForService(visit,
					visit.getCurrentServiceId());
			visit.setCurrentServiceExtName((String) visitEventForService.getParameter("serviceExtName"));
			visitDao.update(visit);

			CfmResult noCfmResult = null;

			return new CfmResult(session, servicePoint, visit, noCfmResult, visitEventForEndService, startServiceEvent);
		}
		throw new QException(QExceptionCode.E8110);
	}

	/**
	 * Makes nextServiceId current and removes it from the unserved list. New transaction ids are
	 * then prepared from that service's add-service event, so later events belong to the new
	 * service.
	 */
	protected void setNextCurrentService(VisitJpa visit, Long nextServiceId) {
		visit.setCurrentServiceId(nextServiceId);
		visit.removeUnservedServiceId(nextServiceId);

		VisitEventJpa visitEventForService = visitEventManagerBean.getVisitEventById(visit, visit.getCurrentServiceId());
		transactionIdUtil.prepareTransactionIdsForNewService(visitEventForService, visit);
	}

	/**
	 * The rule check runs only for VISIT_END. The event is created before the served list changes,
	 * so it describes the service being ended. That service is then recorded as served.
	 */
	protected VisitEventJpa endCurrentService(EventTime eventTime, VisitJpa visit, SessionJpa session, Long queueId,
			ServicePointJpa servicePoint, EndType forceType, WorkProfileJpa workProfile, Long nextServiceId) throws QException {

		if (forceType.equals(EndType.VISIT_END)) {
			checkThatAllOutcomesAndDeliveredServicesSet(visit);
		}

		VisitEventJpa visitEventJpa = visitEventManagerBean.createVisitEventForEndService(eventTime, visit, session, servicePoint,
				queueId, nextServiceId, workProfile, forceType);
		cfmSendCommandManagerBean.sendCommandForVisitEvent(visitEventJpa);
		visit.addServedServiceId(visit.getCurrentServiceId());
		return visitEventJpa;
	}

	/**
	 * Reorders the visit's unserved services. Counter callers must own the visit, and entry point
	 * callers can only reorder a visit that is in a queue. The submitted ids must match the stored
	 * ones as a set before they are written back through addUnservedServiceIds.
	 */
	@Override
	public CfmResult sortUnservedServices(Integer branchId, Long visitId, List<Long> unservedServiceIds, UnitType origin)
			throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);
		if (origin == UnitType.SERVICE_POINT) {
			visitManagerUtil.checkUserServicePointSession(session);
			visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);
		}

		VisitJpa visit = getVisit(branchId, visitId);

		if (origin == UnitType.ENTRY_POINT) {
			queueManager.verifyThatVisitExistInAQueue(visit);
		}

		visitManagerUtil.verifyThatListsContainsSameIds(unservedServiceIds, visit.getUnservedServiceIdList());

		visit.addUnservedServiceIds(unservedServiceIds);
		visit = visitDao.update(visit);

		return new CfmResult(session, visit);
	}

	/**
	 * Returns the first unserved entry (an add-service event id), or null when the list is null or
	 * empty.
	 */
	protected Long getNextUnservedServiceId(VisitJpa visit) {

		List<Long> unservedServices = visit.getUnservedServiceIdList();
		Long nextServiceId = null;

		if (unservedServices != null && unservedServices.size() > 0) {
			nextServiceId = unservedServices.get(0);
		}
		return nextServiceId;
	}

	/**
	 * Records a delivered service under one of the visit's services. visitServiceId selects the
	 * service event, whose serviceOrigId limits which delivered services are valid. Transaction
	 * ids are prepared before the start-transaction event is created, so that event belongs to the
	 * new delivered service. The service event's pending flags are then marked as set.
	 */
	@Override
	public CfmResult addDeliveredService(EventTime eventTime, Integer branchId, Long visitId, Long visitServiceId,
			Integer deliveredServiceOrigId) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkUserServicePointSession(session);

		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa visit = getVisit(branchId, visitId);

		visitManagerUtil.checkIfConfirmIsNeeded(visit);

		VisitEventJpa visitEventForService = visitEventManagerBean.findVisitEventForService(visit, visitServiceId);

		Integer serviceOrigId = (Integer) visitEventForService.getParameter("serviceOrigId");

		ServicePointJpa servicePoint = getServicePoint(session);
		DeliveredServiceJpa deliveredService = serviceManager.getDeliveredService(branchId, serviceOrigId,
				deliveredServiceOrigId);

		WorkProfileJpa workProfile = getWorkProfile(session);
		VisitEventJpa addDeliveredServiceVisitEvent = visitEventManagerBean.createVisitEventForAddDeliveredService(eventTime,
				visit, session, deliveredService, servicePoint, workProfile);

		transactionIdUtil.prepareTransactionIdsForNewDeliveredService(visit);
		VisitEventJpa startDeliveredServiceTransactionVisitEvent = visitEventManagerBean
				.createStartDeliveredServiceTransactionVisitEvent(visit, addDeliveredServiceVisitEvent);
		setDeliveredServiceAndOutcomeNotNeeded(visitEventForService);

		userStateUtil.addDeliveredService(session);
		sessionManager.updateSession(session);
		updateVisit(visit);

		return new CfmResult(session, servicePoint, visit, null, addDeliveredServiceVisitEvent,
				startDeliveredServiceTransactionVisitEvent);

	}

	/**
	 * Only flags that already exist are changed to "set"; a flag that was never added stays
	 * absent. The event is persisted either way.
	 */
	protected void setDeliveredServiceAndOutcomeNotNeeded(VisitEventJpa visitEventForService) throws QException {
		if (visitEventForService.getParameter("deliveredServiceStatus") != null) {
			visitEventForService.setParameter("deliveredServiceStatus", "set");
		}
		if (visitEventForService.getParameter("outcome") != null) {
			visitEventForService.setParameter("outcome", "set");
		}
		visitEventDao.update(visitEventForService);
	}

	/**
	 * Looks the mark up by id. Unlike the by-code variants, the session is taken for the branch
	 * alone.
	 */
	@Override
	public CfmResult addMarkById(EventTime eventTime, Integer branchId, Long visitId, Integer markId, Long servicePointId)
			throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		VisitJpa visitJpa = getVisit(branchId, visitId);
		MarkJpa mark = markManager.getMark(markId);

		return addMark(eventTime, session, visitJpa, mark, servicePointId);
	}

	/**
	 * Finds the mark from the mark type name and code. The session is taken for the branch and the
	 * given service point.
	 */
	@Override
	public CfmResult addMarkByCode(EventTime eventTime, Integer branchId, Long visitId, String markTypeName, Integer code,
			Long servicePointId) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId, servicePointId);

		VisitJpa visitJpa = getVisit(branchId, visitId);
		MarkJpa mark = markManager.getMarkByCode(markTypeName, code);

		return addMark(eventTime, session, visitJpa, mark, servicePointId);
	}

	/**
	 * Same as the name-based variant, but the mark type is given by its orig id.
	 */
	@Override
	public CfmResult addMarkByCode(EventTime eventTime, Integer branchId, Long visitId, Integer markTypeOrigId, Integer code,
			Long servicePointId) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId, servicePointId);

		VisitJpa visitJpa = getVisit(branchId, visitId);
		MarkJpa mark = markManager.getMarkByCode(markTypeOrigId, code);

		return addMark(eventTime, session, visitJpa, mark, servicePointId);
	}

	/**
	 * Creates only the add-mark event; the visit itself is not updated here.
	 */
	private CfmResult addMark(EventTime eventTime, SessionJpa session, VisitJpa visitJpa, MarkJpa mark, Long servicePointId)
			throws QException {
		ServicePointJpa servicePoint = getTinyServicePoint(servicePointId);

		WorkProfileJpa workProfile = getWorkProfile(session);
		VisitEventJpa visitEventForAddMark = visitEventManagerBean.createVisitEventForAddMark(eventTime, visitJpa, session,
				servicePoint, mark, workProfile);

		CfmResult result = new CfmResult(session, servicePoint, visitJpa, null, visitEventForAddMark);
		result.setWorkProfile(workProfile);
		return result;
	}

	/**
	 * Removes an unserved service from the visit. It must be in the unserved list, and the current
	 * service cannot be removed (E8043). Counter callers must own the visit, and entry point
	 * callers need the visit to be in a queue. The event time comes from the branch clock because
	 * no time is passed in.
	 */
	@Override
	public CfmResult removeService(Integer branchId, Long visitId, Long visitServiceId, UnitType origin) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		ServicePointJpa servicePoint = null;
		if (origin == UnitType.SERVICE_POINT) {
			visitManagerUtil.checkUserServicePointSession(session);

			visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

			servicePoint = getServicePoint(origin, session.getServicePointId());
		}

		VisitJpa visit = getVisit(branchId, visitId);

		visitManagerUtil.checkThatVisitServiceExistAsUnserved(visit, visitServiceId);
		if (visitServiceId.equals(visit.getCurrentServiceId())) {
			throw new QException(QExceptionCode.E8043);
		}

		EntryPointJpa entryPoint = null;
		if (origin == UnitType.ENTRY_POINT) {
			queueManager.verifyThatVisitExistInAQueue(visit);
			entryPoint = getEntryPoint(origin, (Long) session.getParameter("unitId"));
		}

		VisitEventJpa visitEventForAddService = visitEventDao.findById(visitServiceId);
		// The id read from the add-service event's serviceOrigId parameter is passed to the
		// service DAO's findById.
		Integer serviceId = (Integer) visitEventForAddService.getParameter("serviceOrigId");
		ServiceJpa service = serviceDao.findById(serviceId);

		visitManagerUtil.removeServiceIdFromVisit(visit, visitServiceId);

		EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
		VisitEventJpa visitEvent = visitEventManagerBean.createVisitEventForRemoveService(eventTime, visit, service, session,
				servicePoint, entryPoint, getWorkProfile(session), visitEventForAddService);

		visit = visitDao.update(visit);

		return new CfmResult(session, null, visit, null, visitEvent);
	}

	/**
	 * Withdraws a delivered service by flagging its event as removed rather than deleting it.
	 * Confirmation must be done, and checkIfDeliveredServiceNeeded checks the current service
	 * event before the flag is set.
	 */
	@Override
	public CfmResult removeDeliveredService(Integer branchId, Long visitId, Long visitDeliveredServiceId, UnitType origin)
			throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkUserServicePointSession(session);

		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa visit = getVisit(branchId, visitId);

		visitManagerUtil.checkIfConfirmIsNeeded(visit);

		// Both lookups search the visit's own events. The first gives the deliveredServiceId
		// parameter and the second the event itself; either can be null when nothing matches.
		Integer deliveredServiceId = getDeliveredServiceId(visitDeliveredServiceId, visit);

		VisitEventJpa deliveredServiceEvent = getVisitEventFromVisit(visitDeliveredServiceId, visit);

		VisitEventJpa visitEventForService = visitEventManagerBean.findVisitEventForService(visit, visit.getCurrentServiceId());
		visitManagerUtil.checkIfDeliveredServiceNeeded(visit, visitEventForService);

		deliveredServiceEvent.setRemoved(true);
		visitEventDao.update(deliveredServiceEvent);

		DeliveredServiceJpa deliveredService = deliveredServiceDao.findById(deliveredServiceId);

		ServicePointJpa servicePoint = getServicePoint(origin, session.getServicePointId());

		EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);

		VisitEventJpa visitEvent = visitEventManagerBean.createVisitEventForRemoveDeliveredService(eventTime, visit,
				deliveredService, session, servicePoint, deliveredServiceEvent);

		visit = visitDao.update(visit);

		return new CfmResult(session, null, visit, null, visitEvent);
	}

	/**
	 * Returns the deliveredServiceId parameter of the matching event, or null when no event has
	 * that id.
	 */
	private Integer getDeliveredServiceId(Long visitDeliveredServiceId, VisitJpa visit) {
		Integer deliveredServiceOrigId = null;
		List<VisitEventJpa> visitEvents = visit.getVisitEvents();
		for (VisitEventJpa visitEvent : visitEvents) {
			if (visitDeliveredServiceId.equals(visitEvent.getId())) {
				deliveredServiceOrigId = (Integer) visitEvent.getParameter("deliveredServiceId");
				break;
			}
		}
		return deliveredServiceOrigId;
	}

	/**
	 * Returns null and logs at debug level when the id is not among the visit's events.
	 */
	protected VisitEventJpa getVisitEventFromVisit(Long visitEventId, VisitJpa visit) {
		for (VisitEventJpa visitEvent : visit.getVisitEvents()) {
			if (visitEvent.getId().equals(visitEventId)) {
				return visitEvent;
			}
		}
		log.debug("There is no visit event with id {} on visit {}", visitEventId, visit.getId());
		return null;
	}

	/**
	 * Withdraws a mark. The event must be an ADD_MARK event of this visit (E8095 otherwise). It is
	 * flagged as removed rather than deleted, and a remove-mark event is created for statistics.
	 */
	@Override
	public CfmResult removeMark(EventTime eventTime, Integer branchId, Long visitId, Long visitMarkId, Long servicePointId)
			throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkUserServicePointSession(session);

		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa visit = getVisit(branchId, visitId);

		VisitEventJpa markVisit = getMarkVisit(visit.getVisitEvents(), visitMarkId);
		if (markVisit == null) {
			throw new QException(QExceptionCode.E8095, new String[] { Long.toString(visitMarkId) });
		}

		markVisit.setRemoved(true);

		visitEventDao.update(markVisit);

		MarkJpa mark = getMark(markVisit);

		ServicePointJpa servicePoint = getServicePoint(session);

		WorkProfileJpa workProfile = getWorkProfile(session);
		VisitEventJpa visitEventForStat = visitEventManagerBean.createVisitEventForRemoveMark(eventTime, visit, session,
				servicePoint, mark, markVisit, workProfile);

		visit = visitDao.update(visit);

		CfmResult result = new CfmResult(session, servicePoint, visit);
		result.addEvent(visitEventForStat);
		result.setWorkProfile(workProfile);
		return result;
	}

	/**
	 * The mark is looked up from the markId parameter stored on the add-mark event.
	 */
	private MarkJpa getMark(VisitEventJpa visitEvent) throws QException {
		Integer markId = (Integer) visitEvent.getParameter("markId");

		return markManager.getMark(markId);
	}

	/**
	 * Both the id and the ADD_MARK event name must match, so an id belonging to another kind of
	 * event is not treated as a mark.
	 */
	private VisitEventJpa getMarkVisit(List<VisitEventJpa> visitEvents, Long visitMarkId) {
		for (VisitEventJpa event : visitEvents) {
			if (event.getId().equals(visitMarkId) && event.getEventName().equals(VisitEventType.ADD_MARK.name())) {
				return event;
			}
		}
		return null;
	}

	/**
	 * Sets an outcome on a delivered service. The delivered-service event is loaded by id and must
	 * be an ADD_DELIVERED_SERVICE event. The outcome is resolved against the current service and
	 * that delivered service. The event's outcome flag is then marked set and persisted.
	 */
	@Override
	public CfmResult setOutcomeForDeliveredService(EventTime eventTime, Integer branchId, Long visitId,
			Long visitDeliveredServiceId, Integer outcomeCode) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkUserServicePointSession(session);

		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa visit = getVisit(branchId, visitId);

		ServicePointJpa servicePoint = getTinyServicePoint(session.getServicePointId());

		WorkProfileJpa workProfile = getWorkProfile(session);

		VisitEventJpa visitEventForDeliveredService = getVisitEventForDeliveredService(visitDeliveredServiceId);

		Integer deliveredServiceId = (Integer) visitEventForDeliveredService.getParameter("deliveredServiceId");

		Integer serviceOrigId = getCurentServiceIdFromVisit(visit);

		OutcomeJpa outcome = serviceManager.getOutcomeByBranchAndDeliveredServiceAndCode(branchId, serviceOrigId,
				deliveredServiceId, outcomeCode);

		VisitEventJpa visitEvent = visitEventManagerBean.createOrUpdateVisitEventForOutcome(eventTime,
				visitEventForDeliveredService, outcome, session, visit, servicePoint, workProfile);
		visitEventForDeliveredService.setParameter("outcome", "set");
		visitEventDao.update(visitEventForDeliveredService);

		userStateUtil.setOutcomeForDeliveredService(session);
		sessionManager.updateSession(session);

		CfmResult cfmResult = new CfmResult(session, servicePoint, visit);
		cfmResult.addEvent(visitEvent);

		return cfmResult;
	}

	/**
	 * Returns the serviceOrigId parameter from the event of the visit's current service.
	 */
	private Integer getCurentServiceIdFromVisit(VisitJpa visit) throws QException {
		VisitEventJpa serviceEvent = visitEventManagerBean.findVisitEventForService(visit, visit.getCurrentServiceId());
		return (Integer) serviceEvent.getParameter("serviceOrigId");
	}

	/**
	 * A missing event and an event of the wrong kind both give E8019 with the requested id.
	 */
	private VisitEventJpa getVisitEventForDeliveredService(Long visitDeliveredServiceId) throws QException {
		VisitEventJpa visitEventForDeliveredService = visitEventDao.findById(visitDeliveredServiceId);
		if (visitEventForDeliveredService == null) {
			throw new QException(QExceptionCode.E8019, Long.toString(visitDeliveredServiceId));
		}
		if (!visitEventForDeliveredService.getEventName().equals(VisitEventType.ADD_DELIVERED_SERVICE.name())) {
			throw new QException(QExceptionCode.E8019, Long.toString(visitDeliveredServiceId));
		}
		return visitEventForDeliveredService;
	}

	/**
	 * Sets an outcome on a service. The service id is read from the service event's "service"
	 * parameter, and the outcome is resolved by branch, service and code.
	 */
	@Override
	public CfmResult setOutcomeForService(EventTime eventTime, Integer branchId, Long visitId, Long visitServiceId,
			Integer outcomeCode) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkUserServicePointSession(session);

		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa visit = getVisit(branchId, visitId);

		VisitEventJpa visitEventForService = visitEventManagerBean.findVisitEventForService(visit, visitServiceId);
		Integer serviceId = (Integer) visitEventForService.getParameter("service");

		ServicePointJpa servicePoint = getTinyServicePoint(session.getServicePointId());

		WorkProfileJpa workProfile = getWorkProfile(session);

		OutcomeJpa outcome = serviceManager.getTinyOutcomeByBranchAndServiceAndCode(branchId, serviceId, outcomeCode);
		VisitEventJpa visitEvent = visitEventManagerBean.createOrUpdateVisitEventForOutcome(eventTime, visitEventForService,
				outcome, session, visit, servicePoint, workProfile);

		setDeliveredServiceAndOutcomeNotNeeded(visitEventForService);
		userStateUtil.setOutcomeForService(session);
		sessionManager.updateSession(session);

		CfmResult cfmResult = new CfmResult(session, servicePoint, visit);
		cfmResult.addEvent(visitEvent);
		return cfmResult;
	}

	/**
	 * Moves a visit into a service point's pool, possibly in another branch (checkBranches). The
	 * end-transaction event is created before the transaction ids are renewed, so it closes the
	 * old transaction, and the transfer event opens the new one. The visit must be called again at
	 * the target, so callTime and isConfirmed are reset.
	 */
	@Override
	public CfmResult transferVisitToServicePointPool(EventTime eventTime, Integer fromBranchId, Long fromUnitId, Long visitId,
			Integer toBranchId, Integer toServicePointLogicId, UnitType origin) throws QException {

		visitManagerUtil.checkBranches(fromBranchId, toBranchId);
		SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(toBranchId);

		ServicePointJpa servicePoint = getServicePoint(origin, fromUnitId);
		EntryPointJpa entryPoint = getEntryPoint(origin, fromUnitId);

		WorkProfileJpa workProfile = getWorkProfile(session);

		VisitJpa visit = getVisit(fromBranchId, visitId);

		Queues queues = poolManager.transferVisitToServicePointPool(eventTime, visit, toBranchId, toServicePointLogicId,
				session.getVisitId(), origin, false);
		QueueElementJpa toPoolElement = queues.getToQueueElement();
		VisitEventJpa visitEventForVisitEndTransaction = visitEventManagerBean.createVisitEventForVisitEndTransaction(eventTime,
				visit, servicePoint, entryPoint, session, workProfile, queues);
		transactionIdUtil.prepareTransactionIdsForNewVisitTransaction(visit);
		visit.removeParameter("isAppointmentTransaction");
		VisitEventJpa visitEventTransferToPool = visitEventManagerBean.createVisitEventsForTransferToServicePointPool(eventTime,
				visit, session, servicePoint, entryPoint, queues, workProfile);
		cfmSendCommandManagerBean.sendCommandForVisitEvent(visitEventTransferToPool);

		visit.setCallTime(null);
		visit.setParameter("isConfirmed", false);

		visit = visitDao.update(visit);

		updateSessionStateAfterTransfer(visitId, origin, session);

		sessionManager.updateSession(session);

		// Built after the session is saved; the copy addressed to the receiving service point is
		// added to the result.
		VisitEventJpa visitEventReceivingSP = sendTransferEventToReceivingUnit(fromBranchId, toServicePointLogicId, origin,
				session, visitEventTransferToPool);

		// Store-next processing and the queue-populated notification run for the target branch
		// with delay 0, because pool transfers have no delay.
		CfmResult processStoreNextResult = processStoreNextManager.processStoreNextList(eventTime, toBranchId);
		CfmResult cfmResult = new CfmResult(session, servicePoint, visit, processStoreNextResult, visitEventReceivingSP,
				visitEventForVisitEndTransaction, visitEventTransferToPool);
		CfmResult queuePopulatedCfmResult = notificationEventUtil.createQueuePopulatedCfmResult(eventTime, 0, toBranchId, visit,
				toPoolElement, processStoreNextResult);
		CfmResult finalCfmResult = new CfmResult(session, cfmResult, queuePopulatedCfmResult);
		finalCfmResult.setWorkProfile(workProfile);
		return finalCfmResult;
	}

	/**
	 * Returns a copy of the event addressed to the target service point, or null when a counter
	 * user transfers to their own service point. Example: a user at logic id 3 sending to pool 3
	 * gets null, while sending to 5 gets a copy whose unit id is built from fromBranchId, 5 and
	 * SERVICE_POINT. Entry point transfers always produce a copy.
	 */
	protected VisitEventJpa sendTransferEventToReceivingUnit(Integer fromBranchId, Integer toServicePointLogicId, UnitType origin,
			SessionJpa session, VisitEventJpa visitEvent) throws QException {
		int userServicePointLogicId = 0;
		VisitEventJpa visitEventReceivingSP = null;
		if (origin == UnitType.SERVICE_POINT) {
			userServicePointLogicId = CommonUtil.getUnitLogicId(session.getServicePointId());
		}

		if (origin == UnitType.ENTRY_POINT || userServicePointLogicId != toServicePointLogicId) {
			long servicePointId = CommonUtil.createUnitId(fromBranchId, toServicePointLogicId, UnitType.SERVICE_POINT);
			visitEventReceivingSP = visitEvent.clone();
			visitEventReceivingSP.setUnitId(servicePointId);
		}
		return visitEventReceivingSP;
	}

	/**
	 * Same flow as transferVisitToServicePointPool, but targets the pool of user toUserId. That
	 * user must currently be logged in at a service point.
	 */
	@Override
	public CfmResult transferVisitToUserPool(EventTime eventTime, Integer fromBranchId, Long fromUnitId, Long visitId,
			Integer toBranchId, Integer toUserId, UnitType origin) throws QException {

		visitManagerUtil.checkBranches(fromBranchId, toBranchId);
		SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(toBranchId);

		ServicePointJpa servicePoint = getServicePoint(origin, fromUnitId);
		EntryPointJpa entryPoint = getEntryPoint(origin, fromUnitId);

		WorkProfileJpa workProfile = getWorkProfile(session);

		checkThatUserIsLoggedInOnServicePoint(toUserId);

		VisitJpa visit = getVisit(fromBranchId, visitId);

		Queues queues = poolManager.transferVisitToUserPool(eventTime, visit, toBranchId, toUserId, session.getVisitId(),
				origin, false);

		QueueElementJpa poolElement = queues.getToQueueElement();
		VisitEventJpa visitEventForVisitEndTransaction = visitEventManagerBean.createVisitEventForVisitEndTransaction(eventTime,
				visit, servicePoint, entryPoint, session, workProfile, queues);
		transactionIdUtil.prepareTransactionIdsForNewVisitTransaction(visit);
		visit.removeParameter("isAppointmentTransaction");
		VisitEventJpa visitEventTransferToPool = visitEventManagerBean.createVisitEventsForTransferToUserPool(eventTime, visit,
				session, servicePoint, entryPoint, toUserId, queues, workProfile);
		cfmSendCommandManagerBean.sendCommandForVisitEvent(visitEventTransferToPool);

		visit.setCallTime(null);
		visit.setParameter("isConfirmed", false);

		visit = visitDao.update(visit);

		updateSessionStateAfterTransfer(visitId, origin, session);

		sessionManager.updateSession(session);

		VisitEventJpa visitEventReceivingSP = sendTransferEventToReceivingUnit(toUserId, origin, session, visitEventTransferToPool);

		CfmResult processStoreNextResult = processStoreNextManager.processStoreNextList(eventTime, toBranchId);
		CfmResult cfmResult = new CfmResult(session, servicePoint, visit, processStoreNextResult, visitEventReceivingSP,
				visitEventForVisitEndTransaction, visitEventTransferToPool);
		CfmResult queuePopulatedCfmResult = notificationEventUtil.createQueuePopulatedCfmResult(eventTime, 0, toBranchId, visit,
				poolElement, processStoreNextResult);
		CfmResult finalCfmResult = new CfmResult(session, cfmResult, queuePopulatedCfmResult);
		finalCfmResult.setWorkProfile(workProfile);

		return finalCfmResult;
	}

	/**
	 * Returns a copy of the event addressed to the service point where toUserId is logged in.
	 * Transfers to oneself from a service point get null, and entry point transfers always produce
	 * a copy.
	 */
	protected VisitEventJpa sendTransferEventToReceivingUnit(Integer toUserId, UnitType origin, SessionJpa session,

			VisitEventJpa visitEvent) throws QException {
		VisitEventJpa visitEventReceivingSP = null;

		if (origin == UnitType.ENTRY_POINT || !toUserId.equals(session.getUserId())) {
			SessionJpa toUserSession = sessionManager.findByUser(toUserId);
			Long servicePointId = toUserSession.getServicePointId();
			visitEventReceivingSP = visitEvent.clone();
			visitEventReceivingSP.setUnitId(servicePointId);
		}

		return visitEventReceivingSP;
	}

	/**
	 * A user without a session, or with one but not at a service point, cannot receive a pool
	 * transfer (E8068 with the user id).
	 */
	protected void checkThatUserIsLoggedInOnServicePoint(Integer toUserId) throws QException {
		SessionJpa recievingSession = sessionManager.findByUser(toUserId);
		if (recievingSession == null || recievingSession.getServicePointId() == null) {
			throw new QException(QExceptionCode.E8068, new String[] { toUserId.toString() });
		}
	}

	/**
	 * Moves a visit into a queue chosen by its orig id in the target branch. The sort policy and
	 * delay go to the queue manager, and the delay is also passed on to the event and to the
	 * queue-populated notification. As with pool transfers, the old transaction is closed before
	 * transaction ids are renewed, and the call state is reset.
	 */
	@Override
	public CfmResult transferVisitToQueue(EventTime eventTime, Integer fromBranchId, Long fromUnitId, Long visitId,
			Integer toBranchId, Integer toQueueOrigId, TransferSortPolicy sortPolicy, Integer delay, UnitType origin)
			throws QException {

		visitManagerUtil.checkBranches(fromBranchId, toBranchId);
		SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(toBranchId);

		ServicePointJpa servicePoint = getServicePoint(origin, fromUnitId);
		EntryPointJpa entryPoint = getEntryPoint(origin, fromUnitId);

		WorkProfileJpa workProfile = getWorkProfile(session);

		QPQueue queue = queueManager.getQueue(toBranchId, toQueueOrigId);
		Long toQueueId = queue.getQueueId();

		VisitJpa visit = getVisit(fromBranchId, visitId);

		Queues newQueueElement = queueManager.transferVisitToQueue(eventTime, visit, toBranchId, toQueueId,
				session.getVisitId(), sortPolicy, delay, session.getTimeZone(), false);
		VisitEventJpa visitEventForVisitEndTransaction = visitEventManagerBean.createVisitEventForVisitEndTransaction(eventTime,
				visit, servicePoint, entryPoint, session, workProfile, newQueueElement);
		transactionIdUtil.prepareTransactionIdsForNewVisitTransaction(visit);
		visit.removeParameter("isAppointmentTransaction");
		VisitEventJpa queues = visitEventManagerBean.createVisitEventsForTransferToQueue(eventTime, visit, session, servicePoint,
				entryPoint, newQueueElement, delay, workProfile);
		cfmSendCommandManagerBean.sendCommandForVisitEvent(queues);

		visit.setCallTime(null);
		visit.setParameter("isConfirmed", false);

		visit = visitDao.update(visit);

		updateSessionStateAfterTransfer(visitId, origin, session);

		sessionManager.updateSession(session);

		CfmResult processStoreNextResult = processStoreNextManager.processStoreNextList(eventTime, toBranchId);
		CfmResult cfmResult = new CfmResult(session, servicePoint, visit, processStoreNextResult, visitEventForVisitEndTransaction,
				queues);
		CfmResult queuePopulatedCfmResult = notificationEventUtil.createQueuePopulatedCfmResult(eventTime, delay, toBranchId,
				visit, newQueueElement.getToQueueElement(), processStoreNextResult);
		CfmResult finalCfmResult = new CfmResult(session, cfmResult, queuePopulatedCfmResult);
		finalCfmResult.setWorkProfile(workProfile);
		return finalCfmResult;
	}

	/**
	 * The session is released only for a counter user transferring their own visit. Entry point
	 * transfers and transfers of other visits leave the session untouched.
	 */
	private void updateSessionStateAfterTransfer(Long visitId, UnitType origin, SessionJpa session) throws QException {
		if (origin == UnitType.SERVICE_POINT && visitManagerUtil.isUsersVisit(visitId, session)) {
			userStateUtil.transfer(session);
			session.setVisitId(null);
		}
	}

	/**
	 * Fails with E8011 when the visit does not exist and E8012 when it belongs to another branch.
	 * Most operations load visits through this method so they cannot touch another branch's visit.
	 */
	protected VisitJpa getVisit(Integer branchId, Long visitId) throws QException {
		VisitJpa visitJpa = visitDao.findById(visitId);
		if (visitJpa == null) {
			log.debug("There is no visit with id {}", visitId);
			throw new QException(QExceptionCode.E8011, Long.toString(visitId));
		} else if (!visitJpa.getBranchId().equals(branchId)) {
			log.debug("The visit with id {} does not belong to the branch with id {}", visitId, branchId);
			throw new QException(QExceptionCode.E8012, Long.toString(visitId), Integer.toString(branchId));
		} else {
			return visitJpa;
		}
	}

	/**
	 * The branch is part of the DAO query, so a ticket in another branch is reported as missing
	 * (E8011).
	 */
	protected VisitJpa getVisit(Integer branchId, String ticketId) throws QException {
		VisitJpa visitJpa = visitDao.findByTicketId(ticketId, branchId);
		if (visitJpa == null) {
			log.debug("There is no visit with ticket id {}", ticketId);
			throw new QException(QExceptionCode.E8011, ticketId);
		} else {
			return visitJpa;
		}
	}

	/**
	 * Removes a visit from outside a counter flow, with byCustomer set to false.
	 */
	@Override
	public CfmResult removeVisit(EventTime eventTime, Integer branchId, Long visitId, Long unitId, UnitType origin)
			throws QException {
		return removeVisit(eventTime, branchId, visitId, unitId, origin, false);
	}

	/**
	 * Takes the visit out of its queue, records the removal (byCustomer marks who asked), sends
	 * the command, and then deletes the events and the visit. Events go before the visit row.
	 */
	@Override
	public CfmResult removeVisit(EventTime eventTime, Integer branchId, Long visitId, Long unitId, UnitType origin,
			boolean byCustomer) throws QException {
		SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(branchId);

		VisitJpa visit = getVisit(branchId, visitId);

		QueueElementJpa queueElement = queueManager.removeVisit(visit, false);

		ServicePointJpa servicePoint = getServicePoint(origin, unitId);
		EntryPointJpa entryPoint = getEntryPoint(origin, unitId);

		WorkProfileJpa workProfile = getWorkProfile(session);

		VisitEventJpa removeVisitEvent = visitEventManagerBean.createVisitEventForVisitRemove(eventTime, visit, session,
				servicePoint, entryPoint, queueElement, byCustomer, workProfile);

		cfmSendCommandManagerBean.sendCommandForVisitEvent(removeVisitEvent);
		visitEventDao.deleteVisitEvents(visit.getId());

		visitDao.delete(visit);

		CfmResult result = new CfmResult(session, servicePoint, removeVisitEvent);
		result.setWorkProfile(workProfile);
		result.addVisitToSendToStat(visit);
		return result;

	}

	/**
	 * Removes by ticket id, from a user at a service point with a work profile; the removal is
	 * recorded with byCustomer false.
	 */
	@Override
	public CfmResult removeVisit(EventTime eventTime, Integer branchId, String ticketId, Long unitId) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkThatWorkProfileIsSetForUser(session);

		visitManagerUtil.checkUserServicePointSession(session);

		VisitJpa visit = getVisit(branchId, ticketId);

		QueueElementJpa queueElement = queueManager.removeVisit(visit, false);

		ServicePointJpa servicePoint = getServicePoint(UnitType.SERVICE_POINT, unitId);

		WorkProfileJpa workProfile = getWorkProfile(session);

		VisitEventJpa removeVisitEvent = visitEventManagerBean.createVisitEventForVisitRemove(eventTime, visit, session,
				servicePoint, null, queueElement, false, workProfile);

		cfmSendCommandManagerBean.sendCommandForVisitEvent(removeVisitEvent);
		visitEventDao.deleteVisitEvents(visit.getId());

		visitDao.delete(visit);

		CfmResult result = new CfmResult(session, servicePoint, removeVisitEvent);
		result.setWorkProfile(workProfile);
		result.addVisitToSendToStat(visit);
		return result;
	}

	/**
	 * Links a customer to the user's current visit once confirmation is done. An already linked
	 * customer returns the unchanged visit and creates no event.
	 */
	@Override
	public CfmResult addCustomerToVisit(EventTime eventTime, Integer branchId, Long visitId, Long customerId)
			throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkUserServicePointSession(session);

		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa visit = getVisit(branchId, visitId);

		visitManagerUtil.checkIfConfirmIsNeeded(visit);

		if (visitManagerUtil.isCustomerAlreadyConnectedToVisit(visit, customerId)) {
			return new CfmResult(session, visit);
		}
		ServicePointJpa servicePoint = getTinyServicePoint(session.getServicePointId());

		WorkProfileJpa workProfile = getWorkProfile(session);

		VisitEventJpa visitEvent = visitEventManagerBean.createVisitEventForAddCustomer(eventTime, visit, session, customerId,
				servicePoint, null, workProfile);

		visit.addCustomerId(customerId);
		visit = visitDao.update(visit);

		CfmResult result = new CfmResult(session, servicePoint, visit);
		result.addVisitEvent(visitEvent);
		result.setWorkProfile(workProfile);
		return result;
	}

	/**
	 * Lets an entry point add a customer to a visit still in a queue. The session is not
	 * validated, and no service point or work profile is recorded on the event.
	 */
	@Override
	public CfmResult addCustomerToQueuedVisit(EventTime eventTime, Integer branchId, Long visitId, Long customerId,
			Long entryPointId) throws QException {
		SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(branchId);

		VisitJpa visit = getVisit(branchId, visitId);

		queueManager.verifyThatVisitExistInAQueue(visit);

		if (visitManagerUtil.isCustomerAlreadyConnectedToVisit(visit, customerId)) {
			return new CfmResult(session, visit);
		}
		EntryPointJpa entryPoint = entryPointManager.getEntryPoint(entryPointId);

		VisitEventJpa visitEvent = visitEventManagerBean.createVisitEventForAddCustomer(eventTime, visit, session, customerId,
				null, entryPoint, null);

		visit.addCustomerId(customerId);
		visit = visitDao.update(visit);

		CfmResult result = new CfmResult(session, visit);
		result.addVisitEvent(visitEvent);
		return result;
	}

	/**
	 * Unlinks a customer from the user's visit. The visit is persisted before the event is
	 * created, using the branch clock because no event time is passed in.
	 */
	@Override
	public CfmResult removeCustomerFromVisit(Integer branchId, Long visitId, Long customerId) throws QException {

		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkUserServicePointSession(session);

		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa visitJpa = getVisit(branchId, visitId);

		visitManagerUtil.checkIfConfirmIsNeeded(visitJpa);

		removeCustomerIdFromVisit(visitJpa, customerId);
		visitJpa = visitDao.update(visitJpa);

		ServicePointJpa servicePoint = getTinyServicePoint(session.getServicePointId());

		WorkProfileJpa workProfile = getWorkProfile(session);

		EventTime eventTime = eventTimeUtil.getEventTime(branchManager, branchId);
		VisitEventJpa visitEvent = visitEventManagerBean.createVisitEventForRemoveCustomer(eventTime, visitJpa, session,
				customerId, servicePoint, workProfile);

		CfmResult cfmResult = new CfmResult(session, visitJpa);
		cfmResult.addEvent(visitEvent);

		return cfmResult;
	}

	/**
	 * Rebuilds the customer list without every copy of customerId. Example: [4, 9, 4] minus 4
	 * gives [9]. An id not in the list leaves it as it was.
	 */
	protected void removeCustomerIdFromVisit(VisitJpa visit, Long customerId) throws QException {

		List<Long> customerIdList = visit.getCustomerIdList();

		visit.setCustomerIds(null);
		if (customerIdList != null) {
			for (Long savedCustomerId : customerIdList) {
				if (!savedCustomerId.equals(customerId)) {
					visit.addCustomerId(savedCustomerId);
				}
			}
		}
	}

	/**
	 * The history is the visit's event list, loaded with the branch check.
	 */
	@Override
	public List<VisitEventJpa> getVisitHistory(Integer branchId, Long visitId) throws QException {

		VisitJpa visit = getVisit(branchId, visitId);
		return visit.getVisitEvents();
	}

	/**
	 * Searches visits by parameter matrix and fills in their waiting time against now. A visit
	 * without enterQueueTime gets a waiting time of 0 seconds.
	 */
	@Override
	public List<VisitJpa> findVisits(Integer branchId, String now, Map<String, List<String>> parameters) throws QException {

		List<VisitJpa> visits = visitDao.findByMatrix(branchId, parameters);

		for (VisitJpa visit : visits) {
			String enterQueueTime = (String) visit.getParameter("enterQueueTime");
			if (enterQueueTime == null) {
				enterQueueTime = now;
			}
			setWaitingTime(visit, enterQueueTime, now);
		}
		return visits;
	}

	/**
	 * Looks the visit up by id without a branch check and throws E8011 when it is absent.
	 * checkThatVisitExists relies on that exception to detect a stale session.
	 */
	@Override
	public VisitJpa getVisit(Long visitId) throws QException {

		VisitJpa visit = visitDao.findById(visitId);
		if (visit == null) {
			throw new QException(QExceptionCode.E8011, visitId.toString());
		}
		return visit;
	}

	/**
	 * Each given entry overwrites the visit parameter of the same key. Nothing is persisted when
	 * the map is null.
	 */
	@Override
	public CfmResult updateVisitParameters(Integer branchId, Long visitId, Map<String, String> parameters) throws QException {

		VisitJpa visit = getVisit(branchId, visitId);

		if (parameters != null) {
			for (String key : parameters.keySet()) {
				visit.setParameter(key, parameters.get(key));
			}
			visit = visitDao.update(visit);
		}

		SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(branchId);

		return new CfmResult(session, visit);
	}

	/**
	 * Puts the user into wrap-up for their current visit once confirmation is done. Only the user
	 * state changes; the visit is left as it is.
	 */
	@Override
	public CfmResult startWrapup(EventTime eventTime, Integer branchId, Long visitId) throws QException {

		SessionJpa session = sessionManager.getCurrentSession(branchId);

		visitManagerUtil.checkUserServicePointSession(session);
		visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);

		VisitJpa visitJpa = getVisit(branchId, visitId);
		visitManagerUtil.checkIfConfirmIsNeeded(visitJpa);

		ServicePointJpa servicePoint = getTinyServicePoint(session.getServicePointId());

		WorkProfileJpa workProfile = getWorkProfile(session);
		VisitEventJpa wrapUpEvent = visitEventManagerBean.createVisitEventForStartWrapup(eventTime, visitJpa, session,
				servicePoint, workProfile);

		userStateUtil.startWrapup(session);
		sessionManager.updateSession(session);

		CfmResult result = new CfmResult(session, servicePoint, wrapUpEvent);
		result.setWorkProfile(workProfile);
		return result;
	}

	/**
	 * The tiny variant is used where only identifying data of the service point is needed.
	 */
	private ServicePointJpa getTinyServicePoint(Long servicePointId) throws QException {
		return servicePointManager.getTinyServicePoint(servicePointId);
	}

	protected void setBranchName(VisitJpa visit, Integer branchId) throws QException {
		String branchName = branchManager.getBranchName(branchId);
		visit.setParameter("branchName", branchName);
	}

	/**
	 * Passes the event type straight to the DAO.
	 */
	@Override
	public List<VisitEventJpa> getVisitEventsByType(Integer branchId, String eventType) throws QException {
		return visitDao.getVisitEventsByType(branchId, eventType);
	}

	/**
	 * Calls the visit booked for an appointment, in the same order as nextVisit: start the session
	 * if needed, end the current visit, fetch the element, then call it with CallType.CHERRY_PICK.
	 */
	@Override
	public CfmResult callAppointment(EventTime eventTime, Integer branchId, Long servicePointId, Integer appointmentId)
			throws QException {

		SessionJpa session = sessionManager.getCurrentSession(branchId);

		CfmResult startUserServicePointSessionCfmResult = startUserServicePointSessionIfNotStarted(eventTime, session, branchId,
				servicePointId);

		ServicePointJpa servicePoint = getServicePoint(session);

		CfmResult endVisitCfmResult = endUserVisit(eventTime, branchId, session, servicePoint, EndType.VISIT_END);

		QueueElementJpa queueElement = queueManager.callVisitByAppointmentId(branchId, appointmentId);

		CfmResult callVisitCfmResult = callVisit(eventTime, branchId, queueElement, session, servicePoint, CallType.CHERRY_PICK);

		return new CfmResult(session, startUserServicePointSessionCfmResult, endVisitCfmResult, callVisitCfmResult);
	}

	/**
	 * Cherry-picks a visit by id. The returned result names the called visit as current.
	 */
	@Override
	public CfmResult callVisit(EventTime eventTime, Integer branchId, Long servicePointId, Long visitId) throws QException {

		SessionJpa session = sessionManager.getCurrentSession(branchId);

		CfmResult startUserServicePointSessionCfmResult = startUserServicePointSessionIfNotStarted(eventTime, session, branchId,
				servicePointId);

		ServicePointJpa servicePoint = getServicePoint(session);

		CfmResult endVisitCfmResult = endUserVisit(eventTime, branchId, session, servicePoint, EndType.VISIT_END);

		QueueElementJpa queueElement = queueManager.callVisitByVisitId(branchId, visitId);

		CfmResult callVisitCfmResult = callVisit(eventTime, branchId, queueElement, session, servicePoint, CallType.CHERRY_PICK);

		return new CfmResult(session, null, callVisitCfmResult.getCurrentVisit(), startUserServicePointSessionCfmResult,
				endVisitCfmResult, callVisitCfmResult);
	}

	/**
	 * Cherry-picks a visit by ticket id, in the same order as the id-based variant.
	 */
	@Override
	public CfmResult callVisit(EventTime eventTime, Integer branchId, Long servicePointId, String ticketId) throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);

		CfmResult startUserServicePointSessionCfmResult = startUserServicePointSessionIfNotStarted(eventTime, session, branchId,
				servicePointId);

		ServicePointJpa servicePoint = getServicePoint(session);

		CfmResult endVisitCfmResult = endUserVisit(eventTime, branchId, session, servicePoint, EndType.VISIT_END);

		QueueElementJpa queueElement = queueManager.callVisitByTicketId(branchId, ticketId);

		CfmResult callVisitCfmResult = callVisit(eventTime, branchId, queueElement, session, servicePoint, CallType.CHERRY_PICK);

		return new CfmResult(session, null, callVisitCfmResult.getCurrentVisit(), startUserServicePointSessionCfmResult,
				endVisitCfmResult, callVisitCfmResult);
	}

	/**
	 * Adds the live waiting time and the current queue template's orig id when the visit is in a
	 * queue. These parameters are set on the loaded object only and are not persisted here.
	 */
	@Override
	public CfmResult getVisitById(Integer branchId, Long visitId) throws QException {

		SessionJpa session = sessionManager.getCurrentSessionWithoutValidation(branchId);

		VisitJpa visit = getVisit(branchId, visitId);

		QueueElementJpa queueElement = queueElementManagerBean.findByVisitId(visitId);
		if (queueElement != null) {
			Integer waitingTime = QueueManagerUtil.getWaitingTime(queueElement.getEnterQueueTime(), session.getTimeZone());
			visit.setParameter("waitingTime", waitingTime);
			visit.setParameter("currentQueueOrigId", queueElement.getQueue().getQueueTemplate().getOrigId());
		}
		return new CfmResult(session, visit);
	}

	/**
	 * Ends every visit in the branch with the given end type. Each visit is ended separately, and
	 * a failure is logged without stopping the others. The chained result (null when nothing was
	 * ended) is sent through sendEventsNoMIOrStat. Any visits still left are then deleted in bulk.
	 */
	@Override
	public CfmResult resetVisits(EventTime eventTime, Integer branchId, EndType endType) {

		CfmResult aggregatedResult = null;
		List<VisitJpa> visits = getVisitsIgnoringExceptions(branchId);
		if (visits != null && visits.size() > 0) {

			for (VisitJpa visit : visits) {

				try {
					CfmResult singularEndVisitResult = endVisitByReset(eventTime, visit, endType);
					aggregatedResult = new CfmResult(null, aggregatedResult, singularEndVisitResult);
				} catch (Exception e) {
					Long visitId = visit != null ? visit.getId() : null;
					log.error("Could not reset visit with id: " + visitId + " for branch with id: " + branchId,
							QException.getQPStackTrace(e));
				}
			}
		}
		cfmSendEventManager.sendEventsNoMIOrStat(aggregatedResult);
		deleteAnyRemainingVisitsAndEvents(branchId);
		return aggregatedResult;
	}

	/**
	 * Last cleanup after a reset; a failure is only logged, so resetVisits still returns its
	 * result.
	 */
	private void deleteAnyRemainingVisitsAndEvents(Integer branchId) {

		try {
			visitDao.deleteByBranch(branchId);
		} catch (Exception e) {
			log.error("Could not delete any remaining visits for branch with id: " + branchId, QException.getQPStackTrace(e));
		}
	}

	/**
	 * On failure it logs and returns an empty list, so a reset still runs its bulk deletion.
	 */
	private List<VisitJpa> getVisitsIgnoringExceptions(Integer branchId) {

		try {
			return visitDao.findByBranchId(branchId);
		} catch (Exception e) {
			log.error("Could not find visits for branch with id: " + branchId, QException.getQPStackTrace(e));
			return new ArrayList<VisitJpa>();
		}
	}

	/**
	 * An EntityNotFoundException while loading is passed to visitManagerNewTx, which deletes the
	 * broken rows and loads again. Any other runtime exception is wrapped into a QException.
	 */
	@Override
	public List<VisitEventJpa> getVisitEvents(Integer branchId) throws QException {
		try {
			return visitDao.getVisitEvents(branchId);
		} catch (RuntimeException e) {
			if (e instanceof EntityNotFoundException) {
				return visitManagerNewTx.deleteCorruptAndFetchCorrectEvents(branchId);
			}
			throw QExceptionUtil.createQException(e);
		}
	}

	/**
	 * Returns whatever the DAO finds for the appointment in the branch; no exception is thrown
	 * here when nothing is found.
	 */
	@Override
	public VisitJpa getVisitForAppointment(Integer appointmentId, Integer branchId) throws QException {
		return visitDao.findByAppointmentId(appointmentId, branchId);
	}

	/**
	 * Ends one visit during a reset and returns null for a null visit. It removes the visit from
	 * its queue, then closes each remaining service in turn and records the end event. The
	 * appointment becomes ENDED_BY_RESET and the visit is deleted. If any step fails, the events
	 * and visit are still deleted and null is returned; a failed deletion throws a QException.
	 */
	protected CfmResult endVisitByReset(EventTime eventTime, VisitJpa visit, EndType endType) throws QException {

		if (visit == null) {
			return null;
		}

		CfmResult result = null;

		try {

			QueueElementJpa queueElementJpa = queueManager.removeVisit(visit, true);

			ServicePointJpa servicePoint = null;
			// A visit with no queue element is taken to be at a counter, and its service point
			// comes from the latest service point event.
			if (queueElementJpa == null) {
				Long unitId = getLastServicePointId(visit);
				if (unitId != null) {
					servicePoint = servicePointManager.getTinyServicePoint(unitId);
				}
			}

			List<VisitEventJpa> startAndEndServicesEvents = startAndEndAllExceptTheLastService(eventTime, visit, endType);

			VisitEventJpa endVisitEventJpa = visitEventManagerBean.createVisitEventForEndByReset(eventTime, visit,
					queueElementJpa, servicePoint, endType);

			updateAppointmentStatus(eventTime, visit, AppointmentStatus.ENDED_BY_RESET);

			startAndEndServicesEvents.add(endVisitEventJpa);

			visitEventDao.deleteVisitEvents(visit.getId());
			visitDao.delete(visit);

			result = new CfmResult(startAndEndServicesEvents);
			result.addVisitToSendToStat(visit);

		} catch (Exception e) {
			log.warn("Failed to end visit with id: " + visit.getId() + " by reset. Deleting the visit events and the visit anyway."
					+ " Error: {}", e.getMessage(), QException.getQPStackTrace(e));
			tryToDeleteVisitEventsForVisitThatCouldNotBeEndedByReset(visit);
			tryToDeleteVisitThatCouldNotBeEndedByReset(visit);
		}

		return result;
	}

	/**
	 * Each pass ends the current service and starts the next, and the loop ends once
	 * getUnservedServiceIds() returns null. Example: a current service plus two unserved ones give
	 * four events, end and start twice.
	 */
	private List<VisitEventJpa> startAndEndAllExceptTheLastService(EventTime eventTime, VisitJpa visit, EndType endType)
			throws QException {

		List<VisitEventJpa> events = new ArrayList<VisitEventJpa>();

		while (visitHasUnservedServices(visit)) {
			events.addAll(endCurrentServiceAndStartNextService(eventTime, visit, endType));
		}

		return events;
	}

	private boolean visitHasUnservedServices(VisitJpa visit) {
		return visit.getUnservedServiceIds() != null;
	}

	/**
	 * The end event is created before the served list changes, so it refers to the service being
	 * ended. The next service then becomes current and gets its start event, and the visit is
	 * persisted.
	 */
	private List<VisitEventJpa> endCurrentServiceAndStartNextService(EventTime eventTime, VisitJpa visit, EndType endType)
			throws QException {

		List<VisitEventJpa> events = new ArrayList<VisitEventJpa>();

		Long nextServiceId = getNextUnservedServiceId(visit);
		VisitEventJpa visitEventForEndService = visitEventManagerBean.createVisitEventForEndServiceByReset(eventTime, visit,
				nextServiceId, endType);
		visit.addServedServiceId(visit.getCurrentServiceId());
		setNextCurrentService(visit, nextServiceId);
		events.add(visitEventForEndService);

		VisitEventJpa visitEventForStartService = visitEventManagerBean.createVisitEventForStartServiceByReset(eventTime, visit,
				endType, queueManager);
		events.add(visitEventForStartService);

		// Save changes from setNextCurrentService()
		visitDao.update(visit);

		return events;
	}

	/**
	 * Logs and rethrows as a QException when the events cannot be deleted, which skips the visit
	 * deletion that follows.
	 */
	private void tryToDeleteVisitEventsForVisitThatCouldNotBeEndedByReset(VisitJpa visit) throws QException {
		try {
			visitEventDao.deleteVisitEvents(visit.getId());
			log.warn("Deleted visit events for visit that could not be ended with id: " + visit.getId() + " by reset.");
		} catch (Exception visitEventException) {
			log.error(
					"Failed to delete visit events for visit that " + "could not be ended with id: " + visit.getId() + " by reset.");
			throw new QException(visitEventException);
		}
	}

	/**
	 * Logs and rethrows as a QException; resetVisits catches it and moves on to the next visit.
	 */
	private void tryToDeleteVisitThatCouldNotBeEndedByReset(VisitJpa visit) throws QException {
		try {
			visitDao.delete(visit);
			log.warn("Deleted visit that could not be ended with id: " + visit.getId() + " by reset.");
		} catch (Exception exception) {
			log.error("Failed to delete visit that could not be ended with id: " + visit.getId() + " by reset.");
			throw new QException(exception);
		}
	}

	/**
	 * Scans from the newest event down to the second one and returns the unit id of the first
	 * event recorded at a service point, or null.
	 */
	protected Long getLastServicePointId(VisitJpa visit) {

		for (int i = visit.getVisitEvents().size(); i > 1; i--) {

			VisitEventJpa visitEvent = visit.getVisitEvents().get(i - 1);

			if (visitEvent.getUnitType() == UnitType.SERVICE_POINT) {
				return visitEvent.getUnitId();
			}
		}

		return null;
	}

	/**
	 * Swaps the service behind the visit's current service by updating that service's event in
	 * place. No visit event is created and the visit row is not changed. Counter callers must own
	 * the visit, and entry point callers need it in a queue.
	 */
	@Override
	public CfmResult changeCurrentService(Integer branchId, Long visitId, Integer serviceOrigId, UnitType origin)
			throws QException {
		SessionJpa session = sessionManager.getCurrentSession(branchId);
		if (origin == UnitType.SERVICE_POINT) {
			visitManagerUtil.checkUserServicePointSession(session);
			visitManagerUtil.checkThatVisitBelongsToUser(visitId, session);
		}

		VisitJpa visit = getVisit(branchId, visitId);

		if (origin == UnitType.ENTRY_POINT) {
			queueManager.verifyThatVisitExistInAQueue(visit);
		}
		ServiceJpa service = serviceManager.getTinyService(branchId, serviceOrigId);

		VisitEventJpa serviceEvent = visitEventManagerBean.findVisitEventForService(visit, visit.getCurrentServiceId());

		visitEventManagerBean.addServiceInfoToVisitEvent(serviceEvent, service);
		visitEventManagerBean.updateVisitEvent(serviceEvent);

		return new CfmResult(session, visit);
	}

	/**
	 * Persists the visit as it is; addDeliveredService uses it to save its changes.
	 */
	@Override
	public void updateVisit(VisitJpa visit) throws QException {
		visitDao.update(visit);
	}

	/**
	 * Records a custom event on a visit, or on a visit id that no longer exists. In that case a
	 * transient visit marked as not persisted is built, and sendGenericEventDirectlyToStat adds it
	 * to the result for statistics. Without an origin, the session is taken for the branch and no
	 * work profile is recorded. A SERVICE_POINT origin must have a service point session.
	 */
	@Override
	public CfmResult addGenericVisitEvent(EventTime eventTime, Integer branchId, Long unitId, Long visitId, String eventName,
			Map<String, String> parameters, UnitType origin) throws QException {

		validateGenericEventName(eventName);
		SessionJpa session = null;
		WorkProfileJpa workProfile = null;
		VisitJpa visit = visitDao.findById(visitId);
		if (visit == null) {
			visit = new VisitJpa();
			visit.setId(visitId);
			visit.setBranchId(branchId);
			visit.setVisitPersisted(false);
		}

		ServicePointJpa servicePoint = null;
		EntryPointJpa entryPoint = null;

		if (origin == null) {
			session = sessionManager.getCurrentSession(branchId);
		} else {
			session = sessionManager.getCurrentSession(branchId, unitId);
			workProfile = getWorkProfile(session);
			if (origin.equals(UnitType.SERVICE_POINT)) {
				visitManagerUtil.checkUserServicePointSession(session);
				servicePoint = getTinyServicePoint(unitId);
			} else if (origin.equals(UnitType.ENTRY_POINT)) {
				entryPoint = getEntryPoint(origin, unitId);
			}
		}

		VisitEventJpa genericEvent = visitEventManagerBean.createVisitEventGeneric(eventTime, visit, session, eventName, branchId,
				servicePoint, entryPoint, workProfile, parameters);
		CfmResult cfmResult = new CfmResult(session, visit, genericEvent, (CfmResult[]) null);
		sendGenericEventDirectlyToStat(visit, cfmResult);
		return cfmResult;
	}

	/**
	 * Only visits that are not persisted are added to the result for statistics here.
	 */
	private void sendGenericEventDirectlyToStat(VisitJpa visit, CfmResult cfmResult) {
		if (visit.isVisitPersisted() == false) {
			cfmResult.addVisitToSendToStat(visit);
		}
	}

	/**
	 * Names of built-in event types are rejected with E8098, matched in any case; for example
	 * "visit_next" fails. valueOf throws IllegalArgumentException for any other name such as
	 * "MY_EVENT", which is caught and lets it through. The QException thrown inside the try is not
	 * caught by that clause.
	 */
	private void validateGenericEventName(String eventName) throws QException {
		try {
			VisitEventType.valueOf(eventName.toUpperCase());
			throw new QException(QExceptionCode.E8098, new String[] { eventName });
		} catch (IllegalArgumentException e) {
			// Not a built-in event type, so the name is allowed
		}
	}

	/**
	 * Loads the full service point of the session's unit, unlike the tiny lookup used elsewhere.
	 */
	protected ServicePointJpa getServicePoint(SessionJpa session) throws QException {
		return servicePointManager.getServicePoint(session.getServicePointId());
	}

	/**
	 * Returns null for any origin other than SERVICE_POINT, so callers can pass both this and
	 * getEntryPoint's result and only one is set.
	 */
	protected ServicePointJpa getServicePoint(UnitType origin, Long unitId) throws QException {
		if (origin == UnitType.SERVICE_POINT) {
			return servicePointManager.getTinyServicePoint(unitId);
		}
		return null;
	}

	/**
	 * Returns null for any origin other than ENTRY_POINT.
	 */
	protected EntryPointJpa getEntryPoint(UnitType origin, Long unitId) throws QException {
		if (origin == UnitType.ENTRY_POINT) {
			return entryPointManager.getEntryPoint(unitId);
		}
		return null;
	}

	/**
	 * Returns null when the session has no work profile; callers then pass null into event
	 * creation and results.
	 */
	protected WorkProfileJpa getWorkProfile(SessionJpa session) throws QException {
		if (session.getWorkProfileId() != null) {
			return workProfileManager.getTinyWorkProfile(session.getWorkProfileId());
		}
		return null;
	}

	@Autowired
	public void setSystemParameterCache(SystemParameterCache systemParameterCache) {

		this.systemParameterCache = systemParameterCache;
	}
}
