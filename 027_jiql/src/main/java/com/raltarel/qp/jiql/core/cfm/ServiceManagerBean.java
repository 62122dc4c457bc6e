/*
 * Implements ServiceManager by passing each lookup to the service, delivered service and outcome
 * DAOs. The DAOs are set through setters or, for the service DAO, through the constructor. Most
 * methods forward their arguments unchanged. A few add checks: the bookable lookups filter on the
 * booking flag, and getServiceByOrigId throws when nothing is found. The branch-and-list form of
 * getServices rejects an empty request and any id missing from the result.
 */
package com.raltarel.qp.jiql.core.cfm;

import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.domain.cfm.DeliveredServiceDao;
import com.raltarel.qp.jiql.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeDao;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceManagerBean implements ServiceManager {
    private final Logger log = LoggerFactory.getLogger(ServiceManagerBean.class);

    private ServiceDao serviceDao;
    private DeliveredServiceDao deliveredServiceDao;
    private OutcomeDao outcomeDao;
    private SessionManager sessionManager;

    /**
     * Leaves every DAO unset, so the setters must run before any lookup.
     */
    public ServiceManagerBean() {}

    public ServiceManagerBean(ServiceDao serviceDao) {
        this.serviceDao = serviceDao;
    }

    public void setServiceDao(ServiceDao serviceDao) {
        this.serviceDao = serviceDao;
    }

    public void setDeliveredServiceDao(DeliveredServiceDao deliveredServiceDao) {
        this.deliveredServiceDao = deliveredServiceDao;
    }

    public void setOutcomeDao(OutcomeDao outcomeDao) {
        this.outcomeDao = outcomeDao;
    }

    public void setSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public List<ServiceJpa> getServices(Integer branchId) throws QException {
        return serviceDao.getTinyServices(branchId);
    }

    @Override
    public List<ServiceJpa> getBookableServices(Integer branchId) throws QException {

        // Loads every service of the branch and keeps the bookable ones; a null result from the
        // DAO yields an empty list, not null.
        List<ServiceJpa> allServices = serviceDao.getByBranch(branchId);
        List<ServiceJpa> bookableServices = new ArrayList<ServiceJpa>();
        if (allServices != null) {
            for (ServiceJpa service : allServices) {
                if (service.getBookingEnabled()) {
                    bookableServices.add(service);
                }
            }
        }
        return bookableServices;
    }

    @Override
    public ServiceJpa getBookableService(Integer branchId, Integer serviceId) throws QException {
        // A missing service and a service with booking disabled both raise E8013, with the service
        // id and branch id as message arguments.
        ServiceJpa serviceJpa = serviceDao.getByOrigId(branchId, serviceId);
        if (serviceJpa != null && serviceJpa.getBookingEnabled()) {
            return serviceJpa;
        } else {
            log.debug("Service with id {} for Branch with id {} does not exist", serviceId, branchId);
            throw new QException(QExceptionCode.E8013, new String[]{Long.toString(serviceId), Integer.toString(branchId)});
        }
    }

    @Override
    public ServiceJpa getServiceByOrigId(Integer branchId, Integer serviceOrigId) throws QException {
        ServiceJpa service = serviceDao.getByOrigId(branchId, serviceOrigId);

        // Unlike getTinyService, which runs the same DAO lookup, a miss here raises E8031 instead
        // of returning null.
        if (service == null) {
            throw new QException(QExceptionCode.E8031, new String[]{Integer.toString(serviceOrigId), Integer.toString(branchId)});
        }
        return service;
    }

    @Override
    public List<DeliveredServiceJpa> getDeliveredServices(Integer branchId, Integer serviceOrigId) throws QException {

        return deliveredServiceDao.findByBranchAndService(branchId, serviceOrigId);
    }

    @Override
    public List<OutcomeJpa> getOutcomes(Integer branchId, Integer serviceOrigId) throws QException {

        return outcomeDao.findByBranchAndService(branchId, serviceOrigId);
    }

    @Override
    public List<OutcomeJpa> getOutcomes(Integer branchId, Integer serviceOrigId, Integer deliveredServiceId) throws QException {

        // Only the delivered service id is passed to the DAO; branchId and serviceOrigId have no
        // effect on the result.
        return outcomeDao.findByDeliveredService(deliveredServiceId);
    }

    @Override
    public List<OutcomeJpa> getOutcomesForDeliveredService(Integer branchId, Integer serviceOrigId, Integer deliveredServiceOrigId)
            throws QException {
        return outcomeDao.findByBranchAndDeliveredServiceOrigId(branchId, serviceOrigId, deliveredServiceOrigId);
    }

    @Override
    public List<ServiceJpa> getServices(List<Integer> serviceIdList) throws QException {
        return serviceDao.getServices(serviceIdList);
    }

    @Override
    public Map<Integer, ServiceJpa> getServices(Integer branchId, List<Integer> serviceOrigIdList) throws QException {
        // A null or empty id list is rejected with E8004 before the DAO is called.
        if (serviceOrigIdList == null || serviceOrigIdList.size() == 0) {
            throw new QException(QExceptionCode.E8004);
        }
        Map<Integer, ServiceJpa> services = serviceDao.getServicesByBranchAndIds(branchId, serviceOrigIdList);

        // Every requested id must be a key of the returned map. For example, asking for ids 5 and
        // 7 when only 5 comes back throws E8013 naming 7 and the branch. A null map skips this
        // check and is returned as is.
        if (services != null) {
            for (Integer newOrigServiceId : serviceOrigIdList) {
                if (!services.containsKey(newOrigServiceId)) {
                    throw new QException(QExceptionCode.E8013,
                            new String[]{Integer.toString(newOrigServiceId), Integer.toString(branchId)});
                }
            }
        }

        return services;

    }

    @Override
    public DeliveredServiceJpa getDeliveredService(Integer branchId, Integer serviceOrigId, Integer deliveredServiceOrigId)
            throws QException {
        return deliveredServiceDao.getDeliveredServiceByBranchAndServiceAndId(branchId, serviceOrigId, deliveredServiceOrigId);
    }

    @Override
    public List<DeliveredServiceJpa> getDeliveredServices(List<Integer> deliveredServiceIdList) throws QException {
        return deliveredServiceDao.getDeliveredServices(deliveredServiceIdList);
    }

    @Override
    public OutcomeJpa getOutcomeByBranchAndDeliveredServiceAndCode(Integer branchId, Integer serviceOrigId, Integer deliveredServiceId,
            Integer outcomeCode) throws QException {
        return outcomeDao.getOutcomeByBranchAndDeliveredServiceAndCode(branchId, serviceOrigId, deliveredServiceId, outcomeCode);
    }

    @Override
    public OutcomeJpa getTinyOutcomeByBranchAndServiceAndCode(Integer branchId, Integer serviceId, Integer outcomeCode) throws QException {
        return outcomeDao.getTinyOutcomeByBranchAndServiceAndCode(branchId, serviceId, outcomeCode);
    }

    @Override
    public List<OutcomeJpa> getOutcomes(List<Integer> outcomeIdList) throws QException {
        return outcomeDao.getOutcomes(outcomeIdList);
    }

    @Override
    public ServiceJpa getTinyService(Integer branchId, Integer serviceOrigId) throws QException {
        // No existence check is made here, so a miss in the DAO comes back as null.
        return serviceDao.getByOrigId(branchId, serviceOrigId);
    }
}
