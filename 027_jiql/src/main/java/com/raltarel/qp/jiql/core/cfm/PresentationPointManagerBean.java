/*
 * Sends visit-call events to a branch's display devices (presentation points) and keeps each
 * device busy for a minimum display time. nextVisit finds the target displays in the cache and
 * takes a per-branch lock. If no display has a running timer, sendEventsAndScheduleThreads sends
 * one private call per display plus one public call and schedules a timer task per display. The
 * timer's Future is recorded in ThreadDisplayMap. If any display is busy, the event is parked in
 * the branch's DisplayQueue. processEventFromDisplayQueueAndScheduleThreads later sends each
 * parked entry whose displays are all free, and drops an entry after three failed attempts.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.cache.PresentationPointCacheManagerBean;
import com.raltarel.qp.jiql.core.cfm.displayqueue.AppContext;
import com.raltarel.qp.jiql.core.cfm.displayqueue.BranchSemaphoreMap;
import com.raltarel.qp.jiql.core.cfm.displayqueue.DisplayQueue;
import com.raltarel.qp.jiql.core.cfm.displayqueue.DisplayQueueElement;
import com.raltarel.qp.jiql.core.cfm.displayqueue.DisplayQueueTaskInterface;
import com.raltarel.qp.jiql.core.cfm.displayqueue.ThreadDisplayMap;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPoint;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointDao;
import com.raltarel.qp.jiql.core.domain.cfm.PresentationPointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitDao;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.util.EventTime;
import com.raltarel.qp.jiql.core.util.EventTimeUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

public class PresentationPointManagerBean implements PresentationPointManager {

	private final Logger log = LoggerFactory.getLogger(getClass());
	private PresentationPointDao presentationPointDao;
	private ThreadPoolTaskScheduler threadPoolTaskScheduler;
	private VisitEventManagerBean visitEventManagerBean;
	private PresentationPointCacheManagerBean presentationPointCacheManager;
	private CfmSendCommandManagerBean cfmSendCommandManagerBean;
	private BranchManager branchManager;
	private VisitDao visitDao;
	
	private EventTimeUtil eventTimeUtil = new EventTimeUtil();
	/**
	 * Hands out one lock object per branch for nextVisit. The map belongs to this instance, so it
	 * only serialises callers that go through the same bean.
	 */
	private BranchSemaphoreMap branchSemaphoreMap = new BranchSemaphoreMap();

	public PresentationPointManagerBean() {
	}
	
	/**
	 * @param visitDao the visitDao to set
	 */
	public void setVisitDao(VisitDao visitDao) {
		this.visitDao = visitDao;
	}

	public void setPresentationPointDao(PresentationPointDao presentationPointDao) {
		this.presentationPointDao = presentationPointDao;
	}

	public void setThreadPoolTaskScheduler(ThreadPoolTaskScheduler threadPoolTaskScheduler) {
		this.threadPoolTaskScheduler = threadPoolTaskScheduler;
	}

	@Autowired
	public void setVisitEventManagerBean(VisitEventManagerBean visitEventManagerBean) {
		this.visitEventManagerBean = visitEventManagerBean;
	}

	@Autowired
	public void setCfmSendCommandManagerBean(CfmSendCommandManagerBean cfmSendCommandManagerBean) {
		this.cfmSendCommandManagerBean = cfmSendCommandManagerBean;
	}

	@Autowired
	public void setPresentationPointCacheManager(PresentationPointCacheManagerBean presentationPointCacheManager) {
		this.presentationPointCacheManager = presentationPointCacheManager;
	}

	public void setBranchManager(BranchManager branchManager) {
		this.branchManager = branchManager;
	}

	@Override
	public CfmResult nextVisit(final EventTime eventTime, final VisitJpa visit, final VisitEventJpa visitEventJpa, final boolean fromQueue)
			throws QException {
		// Both ids are read from the event's parameter map and cast to Long, so they must have
		// been stored as Long values.
		Long queueId = (Long) visitEventJpa.getParameter("queueId");
		Long servicePointId = (Long) visitEventJpa.getParameter("servicePointId");
		List<PresentationPoint> ppList;
		// A queue call narrows the displays to those bound to the queue, service point and branch.
		// Otherwise every display of the service point in the visit's branch is used.
		if (fromQueue) {
			ppList = presentationPointCacheManager.findPresentationPointsForQueueAndServicePointAndBranch(
					visitEventJpa.getBranchId(), servicePointId, queueId);
		} else {
			ppList = presentationPointCacheManager.findPresentationPointsForServicePoint(visit.getBranchId(),
					servicePointId);
		}
		// Lock monitor to protect the race condition that a thread has start on specific display and is stopping
		// and then this statement jump in and think the the display is available but then a new thread is starting
		// which will execute for x seconds.
		synchronized (branchSemaphoreMap.getDisplayMonitorLock(visit.getBranchId())) {
			// The availability check and the send or queue step run under the same branch lock.
			// Without it, a display could look free while another call is about to start its
			// timer.
			if (isDisplaysAvailable(ppList)) {
				return sendEventsAndScheduleThreads(eventTime, visit, visitEventJpa, ppList);
			} else {
				addDisplayEventToDisplayQueue(visitEventJpa, ppList);
			}
		}
		// A null result means the call was queued, not sent, and callers must allow for it.
		return null;
	}

	private boolean isDisplaysAvailable(List<PresentationPoint> ppList) {
		// A display counts as busy while ThreadDisplayMap holds a timer for its id. With an empty
		// list this returns true, and only the public call is sent.
		for (PresentationPoint pp : ppList) {
			if (ThreadDisplayMap.threadForDisplayExist(pp.getId())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Add event to display queue
	 * 
	 * @param visitEventJpa
	 * @param ppList
	 */
	protected void addDisplayEventToDisplayQueue(VisitEventJpa visitEventJpa, List<PresentationPoint> ppList) {
		if (log.isDebugEnabled()) {
			log.debug("Add Visit Event with ticket id {} to Display queue ", visitEventJpa.getVisit().getTicketId());
		}
		// The element keeps the display list with the event, so the call waits for and later
		// targets exactly the same displays. visitId is stored for the error log in the drain
		// loop.
		DisplayQueueElement displayQueueElement = new DisplayQueueElement(visitEventJpa, ppList);
		displayQueueElement.setVisitId(visitEventJpa.getVisit().getId());
		DisplayQueue.getInstance(visitEventJpa.getBranchId()).add(displayQueueElement);

		if (log.isDebugEnabled()) {
			DisplayQueue dq = DisplayQueue.getInstance(visitEventJpa.getBranchId());
			log.debug("Display queue for Branch {} has size: {}", visitEventJpa.getVisit().getBranchId(),
					DisplayQueue.getInstance(visitEventJpa.getBranchId()).size());
			log.debug("content of displayQueue:");
			for (DisplayQueueElement displayQueueElement2 : dq) {
				log.debug(displayQueueElement2.toString());
			}
		}
	}

	protected CfmResult sendEventsAndScheduleThreads(EventTime eventTime, VisitJpa visit, VisitEventJpa visitEventForNext,
			List<PresentationPoint> presentationPointJpaList) throws QException {
		// The result is labelled with the branch's time zone, the same zone later passed to each
		// display task.
		String timeZone = branchManager.getTimeZoneForBranch(visit.getBranchId());
		CfmResult cfmResult = new CfmResult(timeZone);

		// One call event is built per call. It is sent unchanged as the public event after the
		// loop, and cloned once for each display inside the loop.
		VisitEventJpa visitEventForCall = visitEventManagerBean.createVisitEventForVisitCall(eventTime, visit, visitEventForNext);
		for (PresentationPoint ppp : presentationPointJpaList) {
			// The scheduled Future is put in ThreadDisplayMap right away, which marks the display
			// busy until the timer task runs.
			Future future = scheduleThread(visitEventForNext, ppp, timeZone);
			ThreadDisplayMap.setThreadForDisplay(ppp.getId(), future);
			// Each display gets its own clone with unitId set to the display id and publicEvent
			// false. The shared event stays untouched for the public send. For two displays the
			// result holds three events: two clones, then the public event.
			VisitEventJpa visitCallEventForPP = visitEventForCall.clone();
			visitCallEventForPP.setUnitId(ppp.getId());
			visitCallEventForPP.setParameter("publicEvent", false);
			// The display command carries the per-display clone.
			cfmSendCommandManagerBean.sendCommandVisitCall(ppp.getId(), visitCallEventForPP, visit);
			cfmResult.addEvent(visitCallEventForPP);
		}

		// Set the call time and send the public call event
		setCallTimeOnVisit(visitEventForNext.getVisit(), visitEventForCall);
		cfmSendCommandManagerBean.sendCommandVisitCall(visitEventForCall.getUnitId(), visitEventForCall, visit);
		cfmResult.addEvent(visitEventForCall);
		return cfmResult;
	}

	/**
	 * Set the calltime on visit
	 * 
	 * @param visit
	 * @param visitEvent
	 * @throws QException
	 */
	protected void setCallTimeOnVisit(VisitJpa visit, VisitEventJpa visitEvent) throws QException {
		// Only the first call sets and saves the call time, so a recall keeps the time of the
		// first call.
		if (visit.getCallTime() == null) {
			visit.setCallTime(visitEvent.getEventTime());
			visitDao.update(visit);
		}
	}

	protected Future scheduleThread(VisitEventJpa visitEventJpa, PresentationPoint ppp, String timeZone) {
		// The hold time defaults to 3000 ms. minVisitDisplayTime is read as an Integer count of
		// seconds, so a value of 5 gives 5000 ms and the task runs five seconds from now.
		Integer timeToWait = 3000;
		if (ppp.getParameter("minVisitDisplayTime") != null) {
			timeToWait = ((Integer) ppp.getParameter("minVisitDisplayTime")) * 1000;
		} else if (log.isDebugEnabled()) {
			log.debug("Parameter minVisitDisplayTime not found in unit. Using default time " + timeToWait);
		}

		Long now = System.currentTimeMillis();
		Date executeTime = new Date(now + (timeToWait));
		if (log.isDebugEnabled()) {
			log.debug("Timer for branch {} and presentationPoint {} started", visitEventJpa.getBranchId(), ppp.getName());
		}

		DisplayQueueTaskInterface task = createDisplayQueueTask(visitEventJpa, ppp, timeZone);

		// Execute the task when sleep time reached
		return threadPoolTaskScheduler.schedule(task, executeTime);
	}

	private DisplayQueueTaskInterface createDisplayQueueTask(VisitEventJpa visitEventJpa, PresentationPoint ppp, String timeZone) {
		ApplicationContext ctx = AppContext.getApplicationContext();

		// The task is fetched by bean name from the application context held in AppContext. It is
		// then set up with the branch, the time zone, the event's queueId and the display id it
		// releases.
		DisplayQueueTaskInterface task = (DisplayQueueTaskInterface) ctx.getBean("displayQueueTaskInterface");
		task.setBranchId(visitEventJpa.getBranchId());
		task.setTimeZone(timeZone);	
		task.setQueueId((Long) visitEventJpa.getParameter("queueId"));		
		task.setPresentationPointId(ppp.getId());
		return task;
	}

	@Override
	public CfmResult processEventFromDisplayQueueAndScheduleThreads(Integer branchId, Long queueId,
			String timeZone) {

		// Each branch has its own DisplayQueue instance, which addDisplayEventToDisplayQueue
		// fills.
		DisplayQueue displayQueue = DisplayQueue.getInstance(branchId);
		// Stays null when the queue is empty. Once an element is visited, a CfmResult is returned
		// even if nothing could be sent.
		CfmResult cfmResult = null;
		// Search through display queue and work it out. Start with first element
		// and work our way down
		if (log.isDebugEnabled()) {
			log.debug("processEvent : Display queue for Branch {} has size: {}",
					branchId, DisplayQueue.getInstance(branchId).size());
			log.debug("content of displayQueue:");
			for (DisplayQueueElement displayQueueElement : displayQueue) {
				log.debug(displayQueueElement.toString());
			}
		}
		if (displayQueue != null) {
			for (DisplayQueueElement displayQueueElement : displayQueue) {
				if (log.isDebugEnabled()) {
					log.debug("Processing DisplayQueueElement  with ticket id {}",
							displayQueueElement.getVisitEventJpa().getVisit().getTicketId());
				}
				try {
					if (cfmResult == null) {
						cfmResult = new CfmResult(branchManager.getTimeZoneForBranch(branchId));
					}
					CfmResult callVisitCfmResult = processQueueElement(
							displayQueueElement, displayQueue);
					// Only results that carry events are merged, so entries still waiting for busy
					// displays add nothing.
					if (callVisitCfmResult != null && !callVisitCfmResult.getEvents().isEmpty()) {
						cfmResult.addCfmResults(callVisitCfmResult);
					}
				} catch (Exception e) {
					log.error("Error displaying visit with visitid=  "
							+ displayQueueElement.getVisitId()
							+ " Message: " + e.getMessage(),
							QException.getQPStackTrace(e));
					// Retries count failures before the current one. Failures one and two raise
					// the counter to 1 and 2, and the third failure, seen with 2, removes the
					// element.
					int retries = displayQueueElement.getRetries();
					if (retries >= 2) {
						displayQueue.remove(displayQueueElement);

						log.info("*****************************************************************");
						log.info("Error displaying visit. Removing from display queue after three retries. Resume operations with next visit in displayQueue.");
						log.info("*****************************************************************");

					} else {
						retries++;
						displayQueueElement.setRetries(retries);
					}
					// continue in the FOR LOOP
				}
			}
		}

		return cfmResult;
	}

	@Override
	public List<PresentationPointJpa> getPresentationPointsByDeviceType(Integer branchId, String deviceType)
			throws QException {
		// The device-type argument is passed to the DAO as the device code and read straight from
		// the database, not from the presentation-point cache.
		return presentationPointDao.getPresentationPointsByDeviceCode(branchId, deviceType);
	}

	/**
	 * Tries to send the call visit command for the DisplayQueueElement be the point is that PP's has to be available for update.
	 * 
	 * @param displayQueueElement
	 *        the displayQueueElement
	 * @param displayQueue
	 *        the displayQueue the element is removed from when processed
	 * @throws QException
	 */
	private CfmResult processQueueElement(DisplayQueueElement displayQueueElement,
			DisplayQueue displayQueue) throws QException {
		// The element is sent only when every one of its displays is free. Otherwise it stays in
		// the queue and null is returned.
		List<PresentationPoint> presentationPointList = displayQueueElement.getPresentationPointList();
		boolean sendEvents = areAllPresentationPointsAvailableForUpdating(presentationPointList);
		CfmResult cfmResult = null;

		if (sendEvents) {
			VisitEventJpa visitEventJpa = displayQueueElement.getVisitEventJpa();
			// The event time is computed fresh for the branch at send time, not taken from when
			// the element was queued.
			EventTime eventTime = eventTimeUtil.getEventTime(branchManager, visitEventJpa.getBranchId());
			// If sending throws, the removal below is skipped, so the element stays queued and the
			// caller's retry counting applies.
			cfmResult = sendEventsAndScheduleThreads(eventTime, visitEventJpa.getVisit(), visitEventJpa, presentationPointList);
			// Remove the displayQueueElement we are done with it
			displayQueue.remove(displayQueueElement);

			if (log.isDebugEnabled()) {
				VisitJpa visit = displayQueueElement.getVisitEventJpa().getVisit();
				log.debug("DisplayQueueElement removed for branch {} visitId {} ", visit.getBranchId(), visit.getTicketId());
			}
		}
		return cfmResult;
	}

	/**
	 * Check if all the display available for new update, if the PP thread is found in ThreadDisplayMap the display is still processing the last visit,
	 * same check as in isDisplaysAvailable
	 * 
	 * @param presentationPointList
	 *        the presentationPointList
	 * @return true if all display available for new update
	 */
	private boolean areAllPresentationPointsAvailableForUpdating(List<PresentationPoint> presentationPointList) {
		// The rule is the same as in isDisplaysAvailable: the first display with a registered
		// timer makes the whole list unavailable.
		boolean allPresentationPointsAvailable = true;
		for (PresentationPoint presentationPoint : presentationPointList) {
			if (ThreadDisplayMap.threadForDisplayExist(presentationPoint.getId())) {
				allPresentationPointsAvailable = false;
				break;
			}
		}
		return allPresentationPointsAvailable;
	}

	@Override
	public void clearCache(Integer branchId) {
		
		presentationPointCacheManager.clearCache(branchId);
	}

}
