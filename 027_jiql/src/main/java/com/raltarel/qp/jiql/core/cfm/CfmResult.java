/*
 * Gathers the outcome of a CFM operation: the session, service point, work profile, queue and
 * current visit involved, the visits to send to statistics, and a list of QPEvents. Incoming
 * EventJpa objects are turned into QPEvents by EventTransformationUtil, and addEvent, setEvents
 * and the varargs event paths re-sort the list by each event's sort order through EventComparator.
 * Most constructors chain through the session constructor and can merge earlier results with
 * addCfmResults. getNow computes and caches the current time in the session's time zone, falling
 * back to an explicitly given zone.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.common.QPEvent;
import com.raltarel.qp.jiql.core.domain.cfm.EventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.QueueJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.VisitJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfmResult {
    private final Logger log = LoggerFactory.getLogger(CfmResult.class);
    private ServicePointJpa servicePoint;
    private SessionJpa session;
    private WorkProfileJpa workProfile;
    private QueueJpa queueJpa;
    private VisitJpa currentVisit;
    /**
     * Filled both by addVisitToSendToStat and by merged results; the getter hands out this live
     * list.
     */
    private List<VisitJpa> visitsToSendToStat = new ArrayList<VisitJpa>();
    /**
     * Cached by getNow on first use; it stays null when neither the session nor timeZone gives a
     * zone, and getNow then returns null.
     */
    private DateTime now;
    private List<QPEvent> events = new ArrayList<QPEvent>();
    /**
     * Set only by the String constructor and consulted only when the session is absent or has no
     * time zone.
     */
    private String timeZone;
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
    private EventTransformationUtil eventTransformationUtil = new EventTransformationUtil();

    /**
     * Starts with one QPEvent already in place and no session; this event is stored as given,
     * without transformation or sorting.
     */
    public CfmResult(QPEvent event) {
	this.events.add(event);
    }

    public CfmResult(String timezone) {
	this.timeZone = timezone;
    }

    public CfmResult(SessionJpa session) {
	super();
	this.session = session;
    }

    public CfmResult(SessionJpa session, ServicePointJpa servicePoint) {
	this(session);
	this.servicePoint = servicePoint;
    }

    public CfmResult(SessionJpa session, VisitJpa currentVisit) {
	this(session);
	this.currentVisit = currentVisit;
    }

    public CfmResult(SessionJpa session, ServicePointJpa servicePoint, VisitJpa currentVisit) {
	this(session, servicePoint);
	this.currentVisit = currentVisit;
    }

    public CfmResult(SessionJpa session, WorkProfileJpa workProfile, VisitJpa currentVisit) {
	this(session, currentVisit);
	this.workProfile = workProfile;
    }

    public CfmResult(SessionJpa session, CfmResult... cfmResults) {
	this(session);
	addCfmResults(cfmResults);

	// Merged events are appended result by result, so this sort restores sort-order across all the
	// merged results.
	sortEvents(this.events);
    }

    public CfmResult(SessionJpa session, EventJpa... events) {
	this(session);
	addEvents(events);
    }

    public CfmResult(SessionJpa session, VisitJpa currentVisit, EventJpa... events) {
	this(session);
	this.currentVisit = currentVisit;
	addEvents(events);
    }

    public CfmResult(SessionJpa session, ServicePointJpa servicePoint, EventJpa... events) {
	this(session, servicePoint);
	addEvents(events);
    }

    public CfmResult(SessionJpa session, ServicePointJpa servicePoint, VisitJpa currentVisit, CfmResult... cfmResults) {
	// Chains to the merging constructor first, then overwrites servicePoint and currentVisit, so
	// the given values replace any taken from the merged results, even when the given values are
	// null.
	this(session, cfmResults);
	this.servicePoint = servicePoint;
	this.currentVisit = currentVisit;
    }

    public CfmResult(SessionJpa session, ServicePointJpa servicePoint, VisitJpa currentVisit, CfmResult oldCfmResult,
	    EventJpa... events) {
	// servicePoint and currentVisit are set after delegating, so they override whatever was copied
	// from oldCfmResult.
	this(session, oldCfmResult, events);
	this.servicePoint = servicePoint;
	this.currentVisit = currentVisit;
    }

    /**
     * Add new events to the previous result.
     * 
     * @param session
     * @param oldCfmResult
     * @param events
     */
    public CfmResult(SessionJpa session, CfmResult oldCfmResult, EventJpa... events) {
	this(session);
	// Merges first so oldCfmResult fills the empty fields; addEvents then transforms the new
	// events and sorts the combined list. A null oldCfmResult arrives as a one-element array
	// holding null and is skipped.
	addCfmResults(oldCfmResult);

	addEvents(events);

    }

    public CfmResult(SessionJpa session, VisitJpa currentVisit, VisitEventJpa visitEventForCreate,
	    CfmResult... cfmResults) {
	this(session);
	this.currentVisit = currentVisit;
	addCfmResults(cfmResults);
	// addEvent sorts the whole list, including the merged events; if visitEventForCreate is null
	// it returns early and the merged events stay in their appended order.
	addEvent(visitEventForCreate);
    }

    public CfmResult(Collection<VisitEventJpa> events) {
	// Converting to a VisitEventJpa array lets the collection pass as the EventJpa varargs; null
	// elements are skipped by addEvents.
	addEvents(events.toArray(new VisitEventJpa[0]));
    }

    public ServicePointJpa getServicePoint() {
	return servicePoint;
    }

    public void setServicePoint(ServicePointJpa servicePoint) {
	this.servicePoint = servicePoint;
    }

    public SessionJpa getSession() {
	return session;
    }

    public void setSession(SessionJpa session) {
	this.session = session;
    }

    public WorkProfileJpa getWorkProfile() {
	return workProfile;
    }

    public void setWorkProfile(WorkProfileJpa workProfile) {
	this.workProfile = workProfile;
    }

    public QueueJpa getQueueJpa() {
	return queueJpa;
    }

    public void setQueueJpa(QueueJpa queueJpa) {
	this.queueJpa = queueJpa;
    }

    public VisitJpa getCurrentVisit() {
	return currentVisit;
    }

    public void setCurrentVisit(VisitJpa currentVisit) {
	this.currentVisit = currentVisit;
    }

    public List<VisitJpa> getVisitsToSendToStat() {
	return visitsToSendToStat;
    }

    public void addVisitToSendToStat(VisitJpa visitToSendToStat) {
	this.visitsToSendToStat.add(visitToSendToStat);
    }

    public DateTime getNow() {
	// The session's zone takes priority over timeZone. Example: session zone set, timeZone also
	// set, so the session zone is used. The result is cached, so later calls return the same
	// instant even if the session changes.
	if (now == null) {
	    if (session != null && session.getTimeZone() != null) {
		now = timeUtilV2.getCurrentTimeAsDateTime(session.getTimeZone());
	    } else if (timeZone != null) {
		now = timeUtilV2.getCurrentTimeAsDateTime(timeZone);
	    }
	}
	return now;
    }

    public void setNow(DateTime now) {
	this.now = now;
    }

    public List<QPEvent> getEvents() {
	return events;
    }

    /**
     * Appends to the existing list rather than replacing it; a null argument adds nothing, but the
     * list is still sorted.
     */
    public void setEvents(List<EventJpa> eventJpas) {
	if (eventJpas != null) {
	    EventJpa eventJpa;
	    for (EventJpa eventJpasIterator : eventJpas) {
		eventJpa = eventJpasIterator;
		transformToQPEventAndAddToEvents(eventJpa);
	    }
	}

	sortEvents(events);
    }

    public void addVisitEvent(VisitEventJpa visitEvent) {
	// Unlike addEvent, this does not re-sort, so the list can be out of order until a later
	// sorting call.
	transformToQPEventAndAddToEvents(visitEvent);
    }

    public void addEvent(EventJpa event) {
	if (event == null) {
	    return;
	}
	transformToQPEventAndAddToEvents(event);
	sortEvents(events);
    }

    /**
     * Every EventJpa that enters the result passes through here to become a QPEvent.
     */
    private void transformToQPEventAndAddToEvents(EventJpa event) {
	QPEvent qpEvent = eventTransformationUtil.getQPEvent(event);
	events.add(qpEvent);
    }

    public void addCfmResults(CfmResult... cfmResults) {

	if (cfmResults != null) {

	    for (CfmResult cfmResult : cfmResults) {
		if (cfmResult != null) {
		    // A field that is already set is kept, and merged results only fill gaps. Example:
		    // merging A (servicePoint X) then B (servicePoint Y) into an empty result yields X.
		    if (servicePoint == null) {
			servicePoint = cfmResult.getServicePoint();
		    }

		    if (workProfile == null) {
			workProfile = cfmResult.getWorkProfile();
		    }

		    if (currentVisit == null) {
			currentVisit = cfmResult.getCurrentVisit();
		    }
		    // Visits and events are appended from every non-null result without deduplication;
		    // nothing is sorted here, so callers sort afterwards where order matters.
		    visitsToSendToStat.addAll(cfmResult.getVisitsToSendToStat());

		    if (!cfmResult.getEvents().isEmpty()) {
			events.addAll(cfmResult.getEvents());
		    }
		}
	    }
	}

    }

    public String getTimeZone() {
	// Same priority as getNow: the session's zone first, then the constructor-given zone, else
	// null.
	if (session != null && session.getTimeZone() != null) {
	    return session.getTimeZone();
	} else if (timeZone != null) {
	    return timeZone;
	} else {
	    return null;
	}

    }

    // Private methods

    private void addEvents(EventJpa... events) {
	// A null or empty array and null elements add nothing, but the sort below still runs.
	if (events != null && events.length > 0) {
	    EventJpa event;
	    for (EventJpa anEvent : events) {
		event = anEvent;
		if (event != null) {
		    transformToQPEventAndAddToEvents(event);
		}
	    }
	}

	sortEvents(this.events);
    }

    private void sortEvents(List<QPEvent> events) {
	// A null or empty list is left alone; otherwise it is sorted in place. Each caller here passes
	// the events field itself, so the reassignment points to the same list.
	if (events != null && events.size() > 0) {
	    Collections.sort(events, new EventComparator());
	    this.events = events;
	}
    }

    /**
     * Orders events by the natural ordering of getSortOrder. A failure, for example o1 having no
     * sort order, is logged with both events and rethrown, which aborts the whole sort.
     */
    class EventComparator implements Comparator<QPEvent> {

	@Override
	public int compare(QPEvent o1, QPEvent o2) {

	    try {
		return o1.getSortOrder().compareTo(o2.getSortOrder());
	    } catch (Exception e) {
		log.error("Failed to compare event: {} with event: {}", o1.toString(), o2.toString());
		throw e;
	    }
	}
    }
}
