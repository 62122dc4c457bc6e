/*
 * Turns XML service descriptions into stored outcomes, delivered services and services. An
 * existing record is reused when one with matching fields and matching linked lists is found, and
 * a new one is created otherwise. saveOutcomes comes first, because its code-keyed map is how
 * saveServices and the delivered-service steps resolve each outcome reference. Each saved service
 * is added to the given branch. The deleteUnused methods remove rows whose ids are absent from the
 * DAOs' used-id lists, logging rather than throwing on QException.
 */
package com.raltarel.qp.jiql.core.cm.cfm;

import com.raltarel.qp.core.xml.qagent.JiqlDeliveredServiceXml;
import com.raltarel.qp.core.xml.qagent.JiqlOutcomeXml;
import com.raltarel.qp.core.xml.qagent.JiqlServiceOutcomeXml;
import com.raltarel.qp.core.xml.qagent.JiqlServiceXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.cm.CfmCollectionsUtil;
import com.raltarel.qp.jiql.core.domain.BranchJpa;
import com.raltarel.qp.jiql.core.domain.cfm.DeliveredServiceDao;
import com.raltarel.qp.jiql.core.domain.cfm.DeliveredServiceJpa;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeDao;
import com.raltarel.qp.jiql.core.domain.cfm.OutcomeJpa;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceDao;
import com.raltarel.qp.jiql.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.jiql.core.ticket.TicketTemplateDao;
import com.raltarel.qp.jiql.core.ticket.TicketTemplateJpa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceConfigurationManagerBean implements ServiceConfigurationManager {

    private static final Logger log = LoggerFactory.getLogger(ServiceConfigurationManagerBean.class);

    private DeliveredServiceDao deliveredServiceDao;
    private OutcomeDao outcomeDao;
    private ServiceDao serviceDao;
    private TicketTemplateDao ticketTemplateDao;

    public void setDeliveredServiceDao(DeliveredServiceDao deliveredServiceDao) {
        this.deliveredServiceDao = deliveredServiceDao;
    }

    public void setServiceDao(ServiceDao serviceDao) {
        this.serviceDao = serviceDao;
    }

    public void setTicketTemplateDao(TicketTemplateDao ticketTemplateDao) {
        this.ticketTemplateDao = ticketTemplateDao;
    }

    public void setOutcomeDao(OutcomeDao outcomeDao) {
        this.outcomeDao = outcomeDao;
    }

    @Override
    public Map<Integer, OutcomeJpa> saveOutcomes(List<JiqlOutcomeXml> jiqlOutcomeXmls) throws QException {
        OutcomeJpa outcomeJpa;
        OutcomeJpa existingOutcome;
        Map<Integer, OutcomeJpa> outcomeMap = null;
        // A null list returns null rather than an empty map; getOutcomeList calls get on this map,
        // so services that reference outcomes need a non-null map.
        if (jiqlOutcomeXmls != null) {
            outcomeMap = new HashMap<Integer, OutcomeJpa>();
            for (JiqlOutcomeXml jiqlOutcomeXml : jiqlOutcomeXmls) {
                // A stored outcome is reused only when both name and code match; a match on just
                // one of them leads to a new outcome being created.
                existingOutcome = outcomeDao.findByNameAndCode(jiqlOutcomeXml.getName(), jiqlOutcomeXml.getCode());
                if (existingOutcome == null) {
                    outcomeJpa = new OutcomeJpa(jiqlOutcomeXml.getCode(), jiqlOutcomeXml.getName(), jiqlOutcomeXml.getOrigId());
                    outcomeJpa = outcomeDao.create(outcomeJpa);
                    // The map is keyed by code alone, so when two entries share code 2 with
                    // different names, both are stored or reused and the later one replaces the
                    // earlier in the map.
                    outcomeMap.put(outcomeJpa.getCode(), outcomeJpa);
                } else {
                    outcomeMap.put(existingOutcome.getCode(), existingOutcome);
                }
            }
        }
        return outcomeMap;
    }

    @Override
    public List<ServiceJpa> saveServices(BranchJpa branchJpa, List<JiqlServiceXml> jiqlServiceXmls, Map<Integer, OutcomeJpa> outcomeMap) throws QException {
        ServiceJpa serviceJpa;
        // A null list gives a null result; otherwise the list keeps the input order, with one
        // saved or reused service per entry.
        List<ServiceJpa> serviceJpas = null;
        if (jiqlServiceXmls != null) {
            serviceJpas = new ArrayList<ServiceJpa>();
            for (JiqlServiceXml jiqlServiceXml : jiqlServiceXmls) {
                serviceJpa = saveService(branchJpa, jiqlServiceXml, outcomeMap);
                serviceJpas.add(serviceJpa);
            }
        }
        return serviceJpas;
    }

    /**
     * Outcomes and delivered services are resolved before the existence check because
     * checkIfServiceExists compares them against what a stored service links to. Delivered
     * services are therefore saved or reused even when the service itself already exists.
     */
    protected ServiceJpa saveService(BranchJpa branchJpa, JiqlServiceXml jiqlServiceXml, Map<Integer, OutcomeJpa> outcomeMap) throws QException {
        List<OutcomeJpa> outcomeList = getOutcomeList(outcomeMap, jiqlServiceXml.getOutcomes());
        List<DeliveredServiceJpa> deliveredServiceList = saveDeliveredServices(jiqlServiceXml, outcomeMap);

        ServiceJpa serviceJpa = checkIfServiceExists(jiqlServiceXml, outcomeList, deliveredServiceList);
        if (serviceJpa == null) {
            TicketTemplateJpa ticketTemplateJpa = null;
            // Any failure to look up the template is swallowed and logged at debug level, and the
            // new service is then created with no ticket template.
            try {
                ticketTemplateJpa = ticketTemplateDao.findById(jiqlServiceXml.getTicketTemplateId());
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Ticket with id " + jiqlServiceXml.getTicketTemplateId() + "not found.", QException.getQPStackTrace(e));
                }
            }
            serviceJpa = createServiceJpa(jiqlServiceXml, ticketTemplateJpa, deliveredServiceList, outcomeList);
        }
        // Reused and newly created services alike are attached to the branch.
        branchJpa.addService(serviceJpa);
        return serviceJpa;
    }

    /**
     * The result of serviceDao.create, rather than the local instance, is returned and later
     * attached to the branch.
     */
    protected ServiceJpa createServiceJpa(JiqlServiceXml jiqlServiceXml, TicketTemplateJpa ticketTemplateJpa,
            List<DeliveredServiceJpa> deliveredServiceList, List<OutcomeJpa> outcomeList) throws QException {
        ServiceJpa service = new ServiceJpa();
        service.setOrigId(jiqlServiceXml.getOrigId());
        service.setInternalName(jiqlServiceXml.getInternalName());
        service.setExternalName(jiqlServiceXml.getExternalName());
        service.setInternalDescription(jiqlServiceXml.getInternalDescription());
        service.setExternalDescription(jiqlServiceXml.getExternalDescription());
        service.setTargetTransactionTime(jiqlServiceXml.getTargetTransactionTime());
        service.setTicketTemplate(ticketTemplateJpa);
        service.setDeliveredServices(deliveredServiceList);
        service.setOutcomes(outcomeList);
        service.setBookingEnabled(jiqlServiceXml.getBookingEnabled());
        service.setMobileEnabled(jiqlServiceXml.getMobileEnabled());
        service = serviceDao.create(service);
        return service;
    }

    /**
     * Resolves each referenced outcome code through the map; a null reference list yields null. A
     * code missing from the map adds a null element: codes 1 and 4 against a map holding only 1
     * give [outcome 1, null].
     */
    protected List<OutcomeJpa> getOutcomeList(Map<Integer, OutcomeJpa> outcomeMap, List<JiqlServiceOutcomeXml> jiqlOutcomeXmls) {
        List<OutcomeJpa> outcomes = null;
        if (jiqlOutcomeXmls != null) {
            outcomes = new ArrayList<OutcomeJpa>();
            for (JiqlServiceOutcomeXml jiqlOutcomeXml : jiqlOutcomeXmls) {
                outcomes.add(outcomeMap.get(jiqlOutcomeXml.getCode()));
            }
        }
        return outcomes;
    }

    /**
     * Saves or reuses one delivered service per entry, keeping the input order; with no delivered
     * services in the XML the result is null, not empty.
     */
    protected List<DeliveredServiceJpa> saveDeliveredServices(JiqlServiceXml jiqlServiceXml, Map<Integer, OutcomeJpa> outcomeMap) throws QException {
        DeliveredServiceJpa deliveredService;
        List<DeliveredServiceJpa> deliveredServiceList = null;
        if (jiqlServiceXml.getDeliveredServices() != null) {
            deliveredServiceList = new ArrayList<DeliveredServiceJpa>();
            for (JiqlDeliveredServiceXml jiqlDeliveredServiceXml : jiqlServiceXml.getDeliveredServices()) {
                deliveredService = saveDeliveredService(jiqlDeliveredServiceXml, outcomeMap);
                deliveredServiceList.add(deliveredService);
            }
        }
        return deliveredServiceList;
    }

    /**
     * The outcome list is built first because a stored delivered service is reused only when both
     * its name and its outcome list match.
     */
    protected DeliveredServiceJpa saveDeliveredService(JiqlDeliveredServiceXml jiqlDeliveredServiceXml, Map<Integer, OutcomeJpa> outcomeMap) throws QException {
        DeliveredServiceJpa deliveredService;
        List<JiqlServiceOutcomeXml> jiqlOutcomeXmls = jiqlDeliveredServiceXml.getOutcomes();
        List<OutcomeJpa> outcomes = getOutcomeList(outcomeMap, jiqlOutcomeXmls);

        deliveredService = checkIfDeliveredServiceExists(jiqlDeliveredServiceXml.getName(), outcomes);
        if (deliveredService == null) {
            deliveredService = new DeliveredServiceJpa(jiqlDeliveredServiceXml.getOrigId(), jiqlDeliveredServiceXml.getName(), outcomes);
            deliveredService = deliveredServiceDao.create(deliveredService);
        }
        return deliveredService;
    }

    /**
     * Candidates are the stored services with the same origId. The first one is returned whose
     * plain fields match and whose stored outcomes and delivered services equal the new lists, as
     * judged by CfmCollectionsUtil. Null means a new service must be created. Each list query runs
     * only after the previous check has passed.
     */
    protected ServiceJpa checkIfServiceExists(JiqlServiceXml jiqlServiceXml, List<OutcomeJpa> newOutcomeList, List<DeliveredServiceJpa> newDeliveredServiceList)
            throws QException {
        List<ServiceJpa> savedServices = serviceDao.getByOrigId(jiqlServiceXml.getOrigId());

        if (savedServices == null) {
            return null;
        }

        List<OutcomeJpa> oldOutcomeList;
        List<DeliveredServiceJpa> oldDeliveredServiceList;

        for (ServiceJpa savedService : savedServices) {
            // Null entries in the DAO result are skipped rather than compared.
            if (savedService == null) {
                continue;
            }
            if (areServicesTheSame(savedService, jiqlServiceXml)) {
                oldOutcomeList = outcomeDao.findByServiceId(savedService.getId());
                if (CfmCollectionsUtil.areOutcomeListsEqual(oldOutcomeList, newOutcomeList)) {
                    oldDeliveredServiceList = deliveredServiceDao.getByService(savedService.getId());
                    if (CfmCollectionsUtil.areDeliveredServiceListsEqual(oldDeliveredServiceList, newDeliveredServiceList)) {
                        return savedService;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Compares the scalar fields that createServiceJpa copies, apart from origId, which the caller
     * already matched. The internal name is compared directly with equals, so it must be non-null
     * on the stored service; the other fields go through the null-tolerant objectsAreDifferent.
     */
    protected boolean areServicesTheSame(ServiceJpa savedService, JiqlServiceXml jiqlServiceXml) {
        if (!savedService.getInternalName().equals(jiqlServiceXml.getInternalName())) {
            return false;
        }
        if (objectsAreDifferent(savedService.getExternalName(), jiqlServiceXml.getExternalName())) {
            return false;
        }
        if (objectsAreDifferent(savedService.getInternalDescription(), jiqlServiceXml.getInternalDescription())) {
            return false;
        }
        if (objectsAreDifferent(savedService.getExternalDescription(), jiqlServiceXml.getExternalDescription())) {
            return false;
        }
        // a service may have been saved without a ticket template
        TicketTemplateJpa savedTicketTemplate = savedService.getTicketTemplate();
        // The template is compared by id, so a saved service with no template matches only XML
        // whose template id is null.
        if (objectsAreDifferent(savedTicketTemplate == null ? null : savedTicketTemplate.getId(), jiqlServiceXml.getTicketTemplateId())) {
            return false;
        }
        if (objectsAreDifferent(savedService.getTargetTransactionTime(), jiqlServiceXml.getTargetTransactionTime())) {
            return false;
        }
        if (objectsAreDifferent(savedService.getBookingEnabled(), jiqlServiceXml.getBookingEnabled())) {
            return false;
        }
        if (objectsAreDifferent(savedService.getMobileEnabled(), jiqlServiceXml.getMobileEnabled())) {
            return false;
        }
        return true;
    }

    /**
     * Null-tolerant inequality: two nulls count as equal, exactly one null as different, and
     * otherwise equals decides. For example, (null, null) gives false, (null, 5) gives true and
     * (5, 5) gives false.
     */
    protected boolean objectsAreDifferent(Object one, Object two) {
        if ((one == null) && (two == null)) {
            return false;
        }
        if ((one == null) && (two != null)) {
            return true;
        }
        if ((one != null) && (two == null)) {
            return true;
        }
        return !one.equals(two);
    }

    /**
     * Checks every stored delivered service with this name and returns the first whose stored
     * outcome list equals the new one, or null if none does.
     */
    protected DeliveredServiceJpa checkIfDeliveredServiceExists(String name, List<OutcomeJpa> newOutcomeList) throws QException {
        List<DeliveredServiceJpa> deliveredServices = deliveredServiceDao.findByName(name);
        if (deliveredServices != null) {
            for (DeliveredServiceJpa deliveredService : deliveredServices) {
                List<OutcomeJpa> oldOutcomeList = outcomeDao.findByDeliveredService(deliveredService.getId());
                if (CfmCollectionsUtil.areOutcomeListsEqual(oldOutcomeList, newOutcomeList)) {
                    return deliveredService;
                }
            }
        }
        return null;
    }

    /**
     * Any stored service whose id is not in the DAO's used-id list is deleted. The ids go into a
     * HashSet so each membership check is a hash lookup rather than a list scan.
     */
    @Override
    public void deleteUnusedServices() {
        try {
            List<Integer> usedServiceIds = serviceDao.getAllUsedServiceIds();
            Set<Integer> usedServiceSet = new HashSet<Integer>();
            for (Integer id : usedServiceIds) {
                usedServiceSet.add(id);
            }
            List<ServiceJpa> allServices = serviceDao.getAll();

            for (ServiceJpa service : allServices) {
                if (!usedServiceSet.contains(service.getId())) {
                    serviceDao.delete(service);
                }
            }
        } catch (QException e) {
            log.error("Failed to delete unused services" + e.getMessage(), QException.getQPStackTrace(e));
        }
    }

    /**
     * Follows the same pattern as deleteUnusedServices, applied to delivered services against
     * their own used-id list.
     */
    @Override
    public void deleteUnusedDeliveredServices() {
        try {
            List<Integer> usedDeliveredServiceIds = deliveredServiceDao.getAllUsedDeliveredServiceIds();
            Set<Integer> usedDeliveredServiceSet = new HashSet<Integer>();
            for (Integer id : usedDeliveredServiceIds) {
                usedDeliveredServiceSet.add(id);
            }
            List<DeliveredServiceJpa> allDeliveredServices = deliveredServiceDao.getAll();

            for (DeliveredServiceJpa deliveredService : allDeliveredServices) {
                if (!usedDeliveredServiceSet.contains(deliveredService.getId())) {
                    deliveredServiceDao.delete(deliveredService);
                }
            }
        } catch (QException e) {
            log.error("Failed to delete unused delivered services" + e.getMessage(), QException.getQPStackTrace(e));
        }
    }

    /**
     * Ids from both used-id queries are merged into one set, so an outcome is deleted only when it
     * appears in neither list.
     */
    @Override
    public void deleteUnusedOutcomes() {
        try {
            List<Integer> usedServiceOutcomeIds = outcomeDao.getAllUsedServiceOutcomeIds();
            Set<Integer> usedOutcomeSet = new HashSet<Integer>();
            for (Integer id : usedServiceOutcomeIds) {
                usedOutcomeSet.add(id);
            }
            List<Integer> usedDeliveredServiceOutcomeIds = outcomeDao.getAllUsedDeliveredServiceOutcomeIds();
            for (Integer id : usedDeliveredServiceOutcomeIds) {
                usedOutcomeSet.add(id);
            }

            List<OutcomeJpa> allOutcomes = outcomeDao.getAll();

            for (OutcomeJpa outcome : allOutcomes) {
                if (!usedOutcomeSet.contains(outcome.getId())) {
                    outcomeDao.delete(outcome);
                }
            }
        } catch (QException e) {
            log.error("Failed to delete unused outcomes" + e.getMessage(), QException.getQPStackTrace(e));
        }
    }
}
