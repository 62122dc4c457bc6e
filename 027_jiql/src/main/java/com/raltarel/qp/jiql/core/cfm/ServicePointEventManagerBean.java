/*
 * Builds and stores events that describe activity at a service point. A private builder fills each
 * event with service point details and details of the session user. The public methods add
 * event-specific parameters such as work profile data, transaction counts or entries supplied by
 * the caller. Only the open event is passed to the DAO for creation; the close and generic events
 * are returned without being stored. The remaining methods pass finds and deletes straight through
 * to the DAO.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.api.event.ServicePointEventType;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointEventDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointEventJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServicePointJpa;
import com.raltarel.qp.jiql.core.domain.cfm.SessionJpa;
import com.raltarel.qp.jiql.core.domain.cfm.WorkProfileJpa;
import com.raltarel.qp.jiql.core.util.CommonUtil;
import com.raltarel.qp.jiql.core.util.EventTime;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ServicePointEventManagerBean {
    private ServicePointEventDao servicePointEventDao;

    @Autowired
    public void setServicePointEventDao(ServicePointEventDao servicePointEventDao) {
        this.servicePointEventDao = servicePointEventDao;
    }

    /**
     * Both user and userName receive the session's user name, and the first and last names are
     * read from the session parameters and cast to String.
     */
    private ServicePointEventJpa createServicePointEvent(EventTime eventTime, String eventName, SessionJpa session,
                                                         ServicePointJpa servicePoint) {
        ServicePointEventJpa servicePointEvent = new ServicePointEventJpa(eventTime, eventName, session, servicePoint.getId(),
                servicePoint.getTransactionId());

        servicePointEvent.setParameter("servicePointLogicId", servicePoint.getLogicId());
        servicePointEvent.setParameter("servicePointName", servicePoint.getName());
        servicePointEvent.setParameter("servicePointProfileUnitName", servicePoint.getProfileUnitName());

        servicePointEvent.setParameter("user", session.getUserName());
        servicePointEvent.setParameter("userName", session.getUserName());
        servicePointEvent.setParameter("userId", session.getUserId());
        servicePointEvent.setParameter("firstName", (String) session.getParameter("firstName"));
        servicePointEvent.setParameter("lastName", (String) session.getParameter("lastName"));

        return servicePointEvent;
    }

    /**
     * A null work profile adds nothing, so the open event then carries no work profile parameters.
     */
    private void addWorkProfileInfo(WorkProfileJpa workProfile, ServicePointEventJpa servicePointEvent) {
        if (workProfile != null) {
            servicePointEvent.setParameter("workProfileName", workProfile.getName());
            servicePointEvent.setParameter("workProfile", workProfile.getId());
            servicePointEvent.setParameter("workProfileOrigId", workProfile.getOrigId());
        }
    }

    public ServicePointEventJpa createStartEventForServicePoint(EventTime eventTime, SessionJpa session, ServicePointJpa servicePoint,
                                                                WorkProfileJpa workProfile) throws QException {
        String eventName = ServicePointEventType.SERVICE_POINT_OPEN.name();
        ServicePointEventJpa servicePointEvent = createServicePointEvent(eventTime, eventName, session, servicePoint);
        addWorkProfileInfo(workProfile, servicePointEvent);
        // Each of the three public create methods marks its event with sendEvent set to true.
        servicePointEvent.setParameter("sendEvent", true);
        // The event is created through the DAO before it is returned, so the caller receives the
        // stored event.
        servicePointEventDao.create(servicePointEvent);
        return servicePointEvent;
    }

    public ServicePointEventJpa createEndEventForServicePoint(EventTime eventTime, SessionJpa session, ServicePointJpa servicePoint)
            throws QException {
        String eventName = ServicePointEventType.SERVICE_POINT_CLOSE.name();
        ServicePointEventJpa servicePointEvent = createServicePointEvent(eventTime, eventName, session, servicePoint);
        // Records the service point's transaction count at close; this event is not passed to the
        // DAO here, so storing it is left to the caller.
        servicePointEvent.setParameter("numberOfTransactions", servicePoint.getNumberOfTransactions());
        servicePointEvent.setParameter("sendEvent", true);
        return servicePointEvent;
    }

    public ServicePointEventJpa findOpenServicePointEvent(ServicePointJpa servicePoint) throws QException {
        // Searches by service point id and the open event name, the same name that
        // createStartEventForServicePoint stores.
        return servicePointEventDao.find(servicePoint.getId(), ServicePointEventType.SERVICE_POINT_OPEN.name());
    }

    public List<ServicePointEventJpa> findByServicePointAndEvent(Long servicePointId, String eventName) throws QException {
        return servicePointEventDao.findByServicePointAndEvent(servicePointId, eventName);
    }

    public List<ServicePointEventJpa> findEventsForServicePoint(ServicePointJpa servicePoint) throws QException {
        return servicePointEventDao.findByServicePoint(servicePoint.getId());
    }

    public ServicePointEventJpa findLatestUserServicePointSessionStart(Long servicePointId) throws QException {
        // The branch id is derived from the service point id, so callers supply only the service
        // point.
        int branchId = CommonUtil.getBranchId(servicePointId);

        return servicePointEventDao.findLatestUserServicePointSessionStart(branchId, servicePointId);
    }

    public void deleteByServicePoint(Long servicePointId) throws QException {
        servicePointEventDao.deleteByServicePoint(servicePointId);
    }

    public ServicePointEventJpa createAddGenericServicePointEvent(EventTime eventTime, SessionJpa session, ServicePointJpa servicePoint,
                                                                  String eventName, Map<String, String> parameters) {
        // The stored event name is always the generic type; the caller's eventName is kept in the
        // genericServicePointEvent parameter instead.
        String genericName = ServicePointEventType.SERVICE_POINT_GENERIC.name();
        ServicePointEventJpa servicePointEvent = createServicePointEvent(eventTime, genericName, session, servicePoint);
        servicePointEvent.setParameter("sendEvent", true);

        servicePointEvent.setParameter("genericServicePointEvent", eventName);

        // Caller entries are set after the fixed parameters, so a map key such as sendEvent is
        // applied last; a null map adds nothing.
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                servicePointEvent.setParameter(key, parameters.get(key));
            }
        }
        return servicePointEvent;
    }
}
