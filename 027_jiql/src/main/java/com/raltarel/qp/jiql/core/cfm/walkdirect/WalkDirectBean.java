/*
 * Serves a visit at a service point with its waiting time recorded as zero, either for a newly
 * created visit (walk direct) or for an existing one picked by id (cherry pick). Both start
 * methods wrap a VisitFactory in a Walker. The Walker's constructor prepares the user's session,
 * ends any visit the user is still serving and then obtains the visit. The caller then invokes
 * callNext, end and compileResult on the Walker, and each step folds its CfmResult and visit
 * events into one accumulated result. Managers and DAOs are set through setters and shared by
 * every Walker.
 */
package com.raltarel.qp.jiql.core.cfm.walkdirect;

import com.raltarel.qp.api.UnitType;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.event.VisitEventType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.CallType;
import com.raltarel.qp.jiql.core.cfm.CfmResult;
import com.raltarel.qp.jiql.core.cfm.CfmSendCommandManagerBean;
import com.raltarel.qp.jiql.core.cfm.EndType;
import com.raltarel.qp.jiql.core.cfm.Queues;
import com.raltarel.qp.jiql.core.cfm.ServiceManager;
import com.raltarel.qp.jiql.core.cfm.ServicePointManager;
import com.raltarel.qp.jiql.core.cfm.SessionManager;
import com.raltarel.qp.jiql.core.cfm.UserStateUtil;
import com.raltarel.qp.jiql.core.cfm.VisitEventManagerBean;
import com.raltarel.qp.jiql.core.cfm.VisitManager;
import com.raltarel.qp.jiql.core.cfm.WorkProfileManager;
import com.raltarel.qp.jiql.core.cfm.queue.QueueManager;
import com.raltarel.qp.jiql.core.domain.cfm.QueueElementJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitDao;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class WalkDirectBean implements WalkDirect {
	private final Logger log = LoggerFactory.getLogger(WalkDirectBean.class);

	private CfmSendCommandManagerBean cfmSendCommandManagerBean;
	private VisitEventManagerBean visitEventManagerBean;
	private ServiceManager serviceManager;
	private SessionManager sessionManager;
	private QueueManager queueManager;
	private VisitDao visitDao;
	private ServicePointDao servicePointDao;	
	private ServicePointManager servicePointManager;
	private BranchManager branchManager;
	private VisitManager visitManager;
	private WorkProfileManager workProfileManager;
	/**
	 * Created here rather than injected; used only to mark the session as serving.
	 */
	private UserStateUtil userStateUtil = new UserStateUtil();


	@Autowired
	public void setCfmSendCommandManagerBean(CfmSendCommandManagerBean cfmSendCommandManagerBean) {
		this.cfmSendCommandManagerBean = cfmSendCommandManagerBean;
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
	
	public void setQueueManager(QueueManager queueManager) {
		this.queueManager = queueManager;
	}
	
	public void setVisitDao(VisitDao visitDao) {
		this.visitDao = visitDao;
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
	
	@Autowired
	public void setVisitManager(VisitManager visitManager) {
		this.visitManager = visitManager;
	}

	@Autowired
	public void setWorkProfileManager(WorkProfileManager workProfileManager) {
		this.workProfileManager = workProfileManager;
	}

	/**
	 * Passed as the delay both to the queue and to the creation events, so the two agree.
	 */
	private static final Integer DELAY = 0;

	/**
	 * Builds a factory that creates, stores and queues a fresh visit from the given parameters.
	 * The returned object keeps state: getInitialEvents reads the list that getVisit fills, so it
	 * must be called after getVisit.
	 */
	VisitFactory getVisitCreator(final VisitParameters parameters) {
		return new VisitFactory() {
			
			List<VisitEventJpa> visitInitialEvents;
			
			public VisitJpa getVisit(SessionJpa session, ServicePointJpa servicePoint, Integer branchId, EventTime initialTime)
					throws QException {
				
				// Resolves the requested services for this branch; the map is handed to the event
				// builder below.
				Map<Integer, ServiceJpa> servicesMap = serviceManager.getServices(branchId, parameters.getServices());
				
				VisitJpa visit = new VisitJpa(branchId, parameters.getCustomers(), parameters.getParameters());
				// The stored instance returned by create replaces the local one and is what gets
				// queued, described by events and returned.
				visit = visitDao.create(visit);
				
				// Only the first requested service picks the queue, so the service list must not
				// be empty, or get(0) throws.
				QueueElementJpa queueElementJpa = queueManager.addVisitToQueue(initialTime, branchId, visit, DELAY, parameters.getServices().get(0), session.getTimeZone(), TransferSortPolicy.LAST);
				visit.setParameter("startQueueOrigId", queueElementJpa.getQueue().getQueueTemplate().getOrigId());
				
				// The events are kept in the field so that getInitialEvents can later hand this
				// same list to the Walker; the work profile is null when the session has none.
				visitInitialEvents = visitEventManagerBean.createVisitEventsForVisitCreate(initialTime, visit, session, servicePoint,
						null, servicesMap, parameters.getServices(), queueElementJpa, DELAY, true, getWorkProfile(session));
				
				VisitEventJpa visitEventForCreate = getVisitCreateEvent(visitInitialEvents);
				// Without a VISIT_CREATE event the call fails with E8026, after the visit has
				// already been stored and queued.
				if (visitEventForCreate == null) {
					throw new QException(QExceptionCode.E8026);
				}
				// Only the VISIT_CREATE event is sent as a command here; all initial events still
				// reach the Walker's result through getInitialEvents.
				cfmSendCommandManagerBean.sendCommandVisitCreate(visitEventForCreate, UnitType.SERVICE_POINT);
				
				return visit;
			}

			public VisitEventJpa[] getInitialEvents() {
				return visitInitialEvents.toArray(new VisitEventJpa[0]);
			}
		};
	}

	/**
	 * Builds a stateless factory for cherry pick: getVisit only loads the visit by id and checks
	 * its branch, and getInitialEvents is always empty because nothing is created.
	 */
	VisitFactory getVisitRetriever(final Long visitId) {
		return new VisitFactory() {
			public VisitJpa getVisit(SessionJpa session, ServicePointJpa servicePoint, Integer branchId, EventTime initialTime) throws QException{
				VisitJpa visitJpa = visitDao.findById(visitId);
				// A missing visit gives E8011 with the id; a visit of another branch gives E8012
				// with both ids.
				if (visitJpa == null) {
					log.debug("There is no visit with id {}", visitId);
					throw new QException(QExceptionCode.E8011, new String[]{Long.toString(visitId)});
				} else if (!visitJpa.getBranchId().equals(branchId)) {
					log.debug("The visit with id {} does not belong to the branch with id {}", visitId, branchId);
					throw new QException(QExceptionCode.E8012, new String[]{Long.toString(visitId), Integer.toString(branchId)});
				}
				return visitJpa;
			}

			public VisitEventJpa[] getInitialEvents() {
				return new VisitEventJpa[0];
			}
		};
	}
	
	/**
	 * All lookups and side effects run in the Walker constructor, so any failure throws before a
	 * session object is returned.
	 */
	public WalkDirectSession startWalkDirect(Integer branchId, Long servicePointId, VisitParameters visitParameters, EventTime initialTime) throws QException{
		VisitFactory visitCreator = getVisitCreator(visitParameters);
		return new Walker(branchId, servicePointId, visitCreator, initialTime);
	}

	public WalkDirectSession startCherryPick(Integer branchId, Long servicePointId, Long visitId, EventTime initialTime) throws QException{
		VisitFactory visitRetriever = getVisitRetriever(visitId);
		return new Walker(branchId, servicePointId, visitRetriever, initialTime);
	}

	/**
	 * Returns null when the session is already on this service point; otherwise it returns the
	 * result of starting a service point session there. For example, a session on point 5 asked
	 * for 5 gives null, and asked for 7 starts a new one. Callers pass the value to appendResult,
	 * which ignores null.
	 */
	private CfmResult startUserServicePointSessionIfNotStarted(EventTime eventTime, SessionJpa session,
			Integer branchId, Long servicePointId) throws QException {
		CfmResult cfmResult = null;		
		if (session.getServicePointId() == null || !session.getServicePointId().equals(servicePointId)) {
			cfmResult = sessionManager.startUserServicePointSession(eventTime, branchId, servicePointId);
		}
		return cfmResult;
	}
	
	/**
	 * Null when the session has no work profile id; callers pass the null on.
	 */
	private WorkProfileJpa getWorkProfile(SessionJpa session) throws QException {
		if (session.getWorkProfileId() != null) {
			return workProfileManager.getTinyWorkProfile(session.getWorkProfileId());
		}
		return null;
	}

	/**
	 * callNext calls this just before saving the visit, so the name is stored with it.
	 */
	private void setBranchName(VisitJpa visit, Integer branchId) throws QException {
		String branchName = branchManager.getBranchName(branchId);
		visit.setParameter("branchName", branchName);
	}
	
	/**
	 * Links the session to the visit, counts one more transaction and marks the user serving. The
	 * session is saved last so that all three changes are written.
	 */
	private void updateUserWithVisit(SessionJpa currentSession, VisitJpa visit) throws QException {
		currentSession.setVisitId(visit.getId());
		currentSession.incrementNumberOfTransactions();	
		userStateUtil.setUserStateServing(currentSession);
		sessionManager.updateSession(currentSession);
	}

	
	/**
	 * Returns the first event named VISIT_CREATE, or null when there is none or the list is empty.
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
	 * Holds one walk through: the session, service point and visit fixed at construction, plus the
	 * result every step adds to. Call callNext, then end, then compileResult.
	 */
	private class Walker implements WalkDirectSession {
		private final WorkProfileJpa workProfile;
		private final ServicePointJpa servicePoint;
		private final SessionJpa session;
		private final Long servicePointId;
		private final Integer branchId;
		/**
		 * Replaced in callNext by the instance the update returns.
		 */
		private VisitJpa visit;
		private CfmResult result;
		
		/**
		 * Order matters: the user is placed on the service point, removed from its in-store next
		 * list, and has any visit still being served ended with VISIT_END. Only then is the new
		 * visit obtained.
		 */
		public Walker(Integer branchId, Long servicePointId, VisitFactory visitFactory, EventTime initialTime) throws QException {
			this.branchId = branchId;
			session = sessionManager.getCurrentSession(branchId);
			this.servicePointId = servicePointId;
			servicePoint = servicePointDao.findById(servicePointId);
			
			appendResult(
					startUserServicePointSessionIfNotStarted(initialTime, session, branchId, servicePointId)
					);
			servicePointManager.removeSessionFromInStoreNext(initialTime, branchId, session.getId());
			appendResult(
					visitManager.endUserVisit(initialTime, branchId, session, servicePoint, EndType.VISIT_END)
						);
			
			workProfile = getWorkProfile(session);
			
			visit = visitFactory.getVisit(session, servicePoint, branchId, initialTime);
			// This result is never null, so after appendResult the field is set even if both
			// earlier results were null; the next two lines depend on that.
			CfmResult visitRetrievalResult = new CfmResult(session, servicePoint, visit);
			appendResult(visitRetrievalResult);
			
			this.result.setCurrentVisit(visit);
			addVisitEvents(visitFactory.getInitialEvents());
		}
		
		/**
		 * The first non-null result becomes the accumulator, later ones are merged into it with
		 * addCfmResults, and null is skipped.
		 */
		private void appendResult(CfmResult result) {
			if (result != null) {
				if (this.result == null) {
					this.result = result;
				} else {
					this.result.addCfmResults(result);
				}
			}
		}

		/**
		 * Records zero waiting time, the branch name and the call time, saves the visit, takes it
		 * out of its queue and binds it to the user. It then emits a NEXT event and a CALL event,
		 * and adds both to the accumulated result.
		 */
		public void callNext(EventTime time) throws QException {
			servicePoint.incrementNumberOfTransactions();
			
			visit.setParameter("waitingTime", Integer.valueOf(0));
			WalkDirectBean.this.setBranchName(visit, branchId);
			visit.setCallTime(time.getEventTime());
			// Later steps use the instance returned by update, so it replaces the field.
			visit = visitDao.update(visit);
			
			// The removed queue element becomes the queue information of the NEXT event.
			QueueElementJpa queueElement = queueManager.removeVisit(visit, false);
			
			updateUserWithVisit(session, visit);
			
			VisitEventJpa visitEventForNext = visitEventManagerBean
					.createVisitEventForVisitNext(time, visit, session, servicePoint,
							new Queues(queueElement, null), CallType.WALK_DIRECT, workProfile);
			cfmSendCommandManagerBean.sendCommandForVisitEvent(visitEventForNext);
			
			// The CALL event is derived from the NEXT event, so NEXT must be created first.
			VisitEventJpa visitEventForCall = visitEventManagerBean.createVisitEventForVisitCall(time, visit, visitEventForNext);
			cfmSendCommandManagerBean.sendCommandVisitCall(servicePointId, visitEventForCall, visit);
			
			servicePointManager.update(servicePoint);
			addVisitEvents(visitEventForNext, visitEventForCall);
		}

		
		/**
		 * A null array and null entries are skipped; result is always set by the time the
		 * constructor first calls this.
		 */
		private void addVisitEvents(VisitEventJpa... events) {
			if (events != null) {
				for (VisitEventJpa event : events) {
					if (event != null) {
						result.addEvent(event);
					}
				}
			}
		}
		
		/**
		 * Ends the visit by id with VISIT_END and merges that outcome into the accumulated result.
		 */
		public void end(EventTime time) throws QException {
			CfmResult endResult = visitManager.endVisit(time, branchId, visit.getId(), EndType.VISIT_END);
			appendResult(endResult);
		}

		/**
		 * Attaches the work profile, possibly null, and returns the accumulated result; repeated
		 * calls return the same object.
		 */
		public CfmResult compileResult() throws QException {
			result.setWorkProfile(workProfile);
			return result;
		}
	}

}
