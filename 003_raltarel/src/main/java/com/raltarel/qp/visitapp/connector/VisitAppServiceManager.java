/*
 * Serves branches, services, queues and visits to a visit app client, reading configuration from
 * the DAOs and the published configuration and sending visit and queue operations to the queue
 * engine that handles a branch. Read methods load JPA entities or published XML services, keep
 * only mobile-enabled entries (branches must also be published), and map them to app DTOs stamped
 * with the clientId taken from the license manager in init. Operations validate required
 * arguments, build a named CFM QPCommand, and pass it to forwardToAgent, which adds the caller's
 * host and user name before sending. The JSON result is then converted into connector DTOs.
 */
package com.raltarel.qp.visitapp.connector;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raltarel.qp.api.command.Command;
import com.raltarel.qp.api.command.CommandType;
import com.raltarel.qp.api.connectors.dto.EntryPoint;
import com.raltarel.qp.api.connectors.dto.InternalServiceWaitInfo;
import com.raltarel.qp.api.connectors.dto.ServiceWaitInfo;
import com.raltarel.qp.api.connectors.dto.TinyQueue;
import com.raltarel.qp.api.connectors.dto.TransferSortPolicy;
import com.raltarel.qp.api.connectors.dto.VisitParameters;
import com.raltarel.qp.api.connectors.dto.VisitStatus;
import com.raltarel.qp.api.device.DefaultDeviceType;
import com.raltarel.qp.core.util.JsonUtil;
import com.raltarel.qp.cfm.manager.publish.PublishConfigurationManager;
import com.raltarel.qp.core.CentralSystemManager;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.common.QPCommand;
import com.raltarel.qp.core.common.QPResult;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchJpa;
import com.raltarel.qp.core.domain.cfm.BranchParameterValueJpa;
import com.raltarel.qp.core.domain.cfm.ServiceDao;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.lic.LicenseManager;
import com.raltarel.qp.core.lic.LicenseManagerException;
import com.raltarel.qp.core.util.ProxyHelper;
import com.raltarel.qp.core.xml.qagent.JiqlServiceXml;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.exception.QRuntimeException;
import com.raltarel.qp.visitapp.Branch;
import com.raltarel.qp.visitapp.License;
import com.raltarel.qp.visitapp.Service;
import com.raltarel.qp.visitapp.Visit;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.annotation.PostConstruct;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Visitapp connector service.
 */
@Stateless
@Local(VisitAppService.class)
public class VisitAppServiceManager implements VisitAppService {
    public static final Logger log = LoggerFactory.getLogger(VisitAppServiceManager.class);

    /**
     * Used as index 0 in two places: to pick the first entry point in createVisit and to pick the
     * first expected name in validateHasRequiredParameters.
     */
    private static final int FIRST_SERVICE = 0;
    /**
     * These names are what the E1105 error reports, matched by position to the values passed to
     * validateHasRequiredParameters.
     */
    private static final String BRANCH_ID = "branchId";
    private static final String SERVICE_ID = "serviceId";
    private static final String DELAY = "delay";

    @EJB
    private ServiceDao serviceDao;

    @EJB
    private BranchDao branchDao;

    @EJB
    private LicenseManager lm;
    
    @EJB
    private CentralSystemManager systemManager;

    @EJB
    private ProxyHelper proxyHelper;

    @EJB
    private PublishConfigurationManager publishConfigurationManager;

    /**
     * Set once in init and copied into every Service, Branch, Visit and License this class builds.
     */
    private String clientId;
    private String clientName;
    /**
     * Returned by isCloudEnabled; nothing in this class assigns it after construction.
     */
    private boolean cloudEnabled = false;

    /**
     * Runs after injection, so lm is available. If either license call throws, clientId is
     * replaced by a fixed marker string, even when getSerial had succeeded. clientName then stays
     * null if getLicensee was the call that failed.
     */
    @PostConstruct
    public void init() {
        try {
            this.clientId = lm.getSerial();
            this.clientName = lm.getLicensee();
        } catch (LicenseManagerException e) {
            log.error("Could not start VisitAppServiceManager, Orchestra Serial number could not be retrieved: " + e.getMessage());
            this.clientId = "COULD_NOT_RETRIEVE_SERIAL";
        }
    }

    /**
     * Package-private, so only code in this package can swap the injected branchDao.
     */
    void setBranchDao(BranchDao branchDao) {
        this.branchDao = branchDao;
    }

    /**
     * Package-private counterpart of setBranchDao for the published configuration source.
     */
    void setPublishConfigurationManager(PublishConfigurationManager publishConfigurationManager) {
        this.publishConfigurationManager = publishConfigurationManager;
    }

    /**
     * Get all mobile enabled services configured on the API.
     *
     * @return a list of mobile enabled services.
     */
    @Override
    public List<Service> getServices() throws QException {
        // Covers every service in the database, not only published ones. The mobile-enabled
        // filtering happens in convert.
        List<ServiceJpa> allServices = serviceDao.getServicesOrderedByInternalName();
        return convert(allServices);
    }

    /**
     * Get all mobile enabled services published on the specified branch.
     *
     * @return a list of mobile enabled services.
     */
    @Override
    public List<Service> getServices(Long branchId) throws QException {
        // A null branchId throws E1105 naming "branchId" before intValue could throw a
        // NullPointerException.
        validateHasRequiredParameters(getStringList(BRANCH_ID), branchId);

        // Reads the published XML for the branch, so the ids returned are the services' origIds
        // rather than database ids.
        List<JiqlServiceXml> servicesXml = publishConfigurationManager.getPublishedServicesForBranch(branchId.intValue());
        return convertFromXml(servicesXml);
    }

    /**
     * Keeps argument order, because validateHasRequiredParameters pairs names with values by
     * index. A null varargs array gives an empty list.
     */
    private List<String> getStringList(String... contents) {
        List<String> stringList = new ArrayList<>();
        if (contents != null) {
            for (String content : contents) {
                stringList.add(content);
            }
        }
        return stringList;
    }

    /**
     * A null mobileEnabled flag counts as disabled. Input order is kept, so the DAO's
     * internal-name order carries through to the result.
     */
    private List<Service> convert(List<ServiceJpa> allServices) {
        List<Service> services = new ArrayList<>();
        for (ServiceJpa jpaService : allServices) {
            if (jpaService.getMobileEnabled() != null
                    && jpaService.getMobileEnabled()) {
                Service service = new Service();
                service.setId(jpaService.getId().longValue());
                service.setClientId(clientId);
                service.setName(jpaService.getExternalName());
                service.setExternalDescription(jpaService.getExternalDescription());
                services.add(service);
            }
        }
        return services;
    }

    /**
     * Same mapping as convert, but the id comes from getOrigId of the published service.
     */
    private List<Service> convertFromXml(List<JiqlServiceXml> allServices) {
        List<Service> services = new ArrayList<>();
        for (JiqlServiceXml serviceXml : allServices) {
            if (serviceXml.getMobileEnabled() != null
                    && serviceXml.getMobileEnabled()) {
                Service service = new Service();
                service.setId(serviceXml.getOrigId().longValue());
                service.setClientId(clientId);
                service.setName(serviceXml.getExternalName());
                service.setExternalDescription(serviceXml.getExternalDescription());
                services.add(service);
            }
        }
        return services;
    }

    /**
     * Get all published, mobile enabled branches configured on the API.
     *
     * @return a list of published, mobile enabled branches.
     */
    @Override
    public List<Branch> getBranches() throws QException {
        // The DAO list is pruned in place by removeUnpublishedBranches, so it must be modifiable.
        // The mobile-enabled filter is applied afterwards during mapping.
        List<BranchJpa> apiBranches = this.branchDao.getAll();
        removeUnpublishedBranches(apiBranches);
        List<Branch> branches = apiBranchesToVisitAppBranches(apiBranches);

        return branches;
    }

    /**
     * Iterator.remove deletes entries during the loop. Calling apiBranches.remove inside a
     * for-each would raise ConcurrentModificationException. Each branch costs a linear contains
     * check on the published id list.
     */
    private void removeUnpublishedBranches(List<BranchJpa> apiBranches) {
        List<Integer> publishedBranchIDs = publishConfigurationManager.getPublishedBranchIDs();

        Iterator<BranchJpa> branchJpaIterator = apiBranches.iterator();
        while (branchJpaIterator.hasNext()) {
            BranchJpa branchJpa = branchJpaIterator.next();
            if (!publishedBranchIDs.contains(branchJpa.getId())) {
                branchJpaIterator.remove();
            }
        }
    }

    /**
     * Get the branch with the specified id, if it is published and mobile enabled.
     *
     * @return the Branch object with the specified id, or null
     */
    @Override
    public Branch getBranch(Integer branchId) throws QException {
        // Returns null in three cases: the branch is unknown, it is not published, or its
        // mobileEnabled flag is null or false.
        Branch branch = null;

        BranchJpa branchJpa = this.branchDao.getBranch(branchId);

        if (branchJpa != null) {
            // Checking the published state first means an unpublished branch is rejected even when
            // it is mobile enabled.
            if (!isBranchPublished(branchJpa)) {
                return null;
            }

            if (branchJpa.getMobileEnabled() != null && branchJpa.getMobileEnabled()) {
                branch = jpaToDtoBranch(branchJpa);
            }
        }
        return branch;
    }

    /**
     * Fetches the published id list again on each call; nothing is cached between calls.
     */
    private boolean isBranchPublished(BranchJpa branchJpa) {
        List<Integer> publishedBranchIDs = publishConfigurationManager.getPublishedBranchIDs();
        return publishedBranchIDs.contains(branchJpa.getId());
    }

    /**
     * Get all published branches on the API configured with the specified serviceId.
     *
     * @param serviceId the id of the service
     * @return a list of branches filtered by the serviceId
     */
    @Override
    public List<Branch> getBranches(Long serviceId) throws QException {
        // A null serviceId throws E1105 naming "serviceId".
        validateHasRequiredParameters(getStringList(SERVICE_ID), serviceId);

        ServiceJpa serviceJpa = this.serviceDao.findById(serviceId.intValue());
        // If the service is not mobile enabled, an empty list is returned without looking at any
        // branch.
        if (serviceJpa.getMobileEnabled() != null
                && serviceJpa.getMobileEnabled()) {
            List<Integer> publishedBranchIDs = publishConfigurationManager.getPublishedBranchIDs();

            // Narrowed to Integer so equals against getOrigId compares Integer with Integer. A
            // Long compared with an Integer by equals is always false.
            Integer serviceIdAsInteger = serviceId.intValue();
            List<Integer> branchIds = new ArrayList<>();

            // Every published branch is checked by scanning its published services. matchFound
            // stops the scan at the first hit, so a branch is added at most once. For example,
            // service 7 published on branches 1 and 3 gives branchIds [1, 3].
            for (Integer branchId : publishedBranchIDs) {
                List<JiqlServiceXml> services = publishConfigurationManager.getPublishedServicesForBranch(branchId);
                if (services != null && !services.isEmpty()) {
                    Iterator iterator = services.iterator();
                    boolean matchFound = false;
                    while (iterator.hasNext() && !matchFound) {
                        JiqlServiceXml service = (JiqlServiceXml) iterator.next();
                        if (service.getOrigId().equals(serviceIdAsInteger)) {
                            branchIds.add(branchId);
                            matchFound = true;
                        }
                    }
                }
            }

            // The DAO query runs only when at least one branch matched. Otherwise an empty list is
            // returned.
            if (branchesExist(branchIds)) {
                // The loaded branches are filtered for mobile enablement again while being mapped.
                List<BranchJpa> apiBranches = branchDao.getBranches(branchIds);
                return apiBranchesToVisitAppBranches(apiBranches);
            } else {
                return new ArrayList<>();  // return empty list
            }
        } else {
            return new ArrayList<>();  // return empty list
        }
    }

    private boolean branchesExist(List<Integer> branchIds) {
        return branchIds.size() > 0;
    }

    /**
     * Branches whose mobileEnabled flag is null or false are dropped. The rest keep their input
     * order.
     */
    private List<Branch> apiBranchesToVisitAppBranches(List<BranchJpa> apiBranches) {
        List<Branch> branches = new ArrayList<>();
        for (BranchJpa apiBranch : apiBranches) {
            if (apiBranch.getMobileEnabled() != null
                    && apiBranch.getMobileEnabled()) {
                Branch branch = jpaToDtoBranch(apiBranch);
                branches.add(branch);
            }
        }
        return branches;
    }

    /**
     * Missing opening or closing hours become empty strings. The time zone is stored as its
     * display name.
     */
    private Branch jpaToDtoBranch(BranchJpa apiBranch) {
        Branch branch = new Branch();
        branch.setId(apiBranch.getId().longValue());
        branch.setClientId(clientId);
        branch.setName(apiBranch.getName());
        branch.setOpeningTime(apiBranch.getOpeningHour() != null ? apiBranch.getOpeningHour().toString() : "");
        branch.setClosingTime(apiBranch.getClosingHour() != null ? apiBranch.getClosingHour().toString() : "");
        branch.setTimeZone(apiBranch.getTimeZone().getDisplayName());

        // Get location specific parameters
        String strLongitude = getBranchParameterValue(apiBranch.getBranchParameters(), "label.longitude");
        // A missing parameter gives a null coordinate. A present value is parsed, so "18.06"
        // becomes 18.06, and a non-numeric value throws NumberFormatException.
        if (strLongitude != null) {
            branch.setLongitude(Double.parseDouble(strLongitude));
        } else {
            branch.setLongitude(null);
        }

        String strLatitude = getBranchParameterValue(apiBranch.getBranchParameters(), "label.latitude");
        if (strLatitude != null) {
            branch.setLatitude(Double.parseDouble(strLatitude));
        } else {
            branch.setLatitude(null);
        }

        branch.setAddressLine1(getBranchParameterValue(apiBranch.getBranchParameters(), "label.address1"));
        branch.setAddressLine2(getBranchParameterValue(apiBranch.getBranchParameters(), "label.address2"));
        branch.setAddressLine3(getBranchParameterValue(apiBranch.getBranchParameters(), "label.address3"));
        branch.setAddressLine4(getBranchParameterValue(apiBranch.getBranchParameters(), "label.city"));
        branch.setAddressLine5(getBranchParameterValue(apiBranch.getBranchParameters(), "label.country"));
        branch.setAddressPostalCode(getBranchParameterValue(apiBranch.getBranchParameters(), "label.postcode"));
        return branch;
    }

    /**
     * Does a linear scan and returns the first entry whose parameter key matches, or null if none
     * does. If two entries share a key, the result depends on the set's iteration order.
     */
    private static String getBranchParameterValue(Set<BranchParameterValueJpa> branchParameters, String key) {
        for (BranchParameterValueJpa branchParameter : branchParameters) {
            if (branchParameter.getBranchParameter().getParameterKey().equals(key)) {
                return branchParameter.getValue();
            }
        }
        return null;
    }

    @Override
    public Integer getWaitingTime(Long branchId, Long serviceId) throws QException {
        // When both ids are null, the error lists "branchId,serviceId".
        validateHasRequiredParameters(getStringList(BRANCH_ID, SERVICE_ID), branchId, serviceId);

        // Passes no visit parameters, so the engine reports the queue for the service alone.
        final TinyQueue queue = getQueueForService(branchId, serviceId, null);
        return queue.getWaitingTime();
    }

    @Override
    public Visit createVisit(Long branchId, Long serviceId, Integer delay, Map<String, String> parameters) throws QException {
        // Delay is required here. The overload without a delay passes 0.
        validateHasRequiredParameters(getStringList(BRANCH_ID, SERVICE_ID, DELAY),
            branchId, serviceId, delay);

        // Throws E1103 when the service is not mobile enabled, before the branch is looked up.
        isServiceMobileEnabled(serviceId);

        // An unknown branch throws E1102 with its id, before any command reaches the engine.
        BranchJpa dbBranch = this.branchDao.getBranch(branchId.intValue());
        if (dbBranch == null) {
            throw new QException(QExceptionCode.E1102, new String[]{branchId.toString()});
        }

        // Asks the branch's engine for entry points of the visit app device type.
        List<EntryPoint> entryPoints = getEntryPointsFromQAgent(branchId);

        // use the first entry point from the list
        EntryPoint visitAppEntryPoint = entryPoints.get(FIRST_SERVICE);

        // The visit carries exactly one service. createVisitOnQAgent sends only index 0 of this
        // list.
        VisitParameters params = new VisitParameters();
        List<Integer> services = new ArrayList<>();
        services.add(serviceId.intValue());
        params.setServices(services);
        params.setDelay(delay);
        params.setParameters(parameters);

        // The visit is created on the queue engine. The reply supplies id, ticket, checksum and
        // current service.
        com.raltarel.qp.api.connectors.dto.Visit dtoVisit = createVisitOnQAgent(branchId, visitAppEntryPoint, params);

        Integer queueId = null;

        // Prefers the start queue reported by the engine in the visit parameters. Only when it is
        // absent is a second round trip made with QUEUE_FOR_SERVICE.
        if (dtoVisit.getParameter("startQueueOrigId") != null) {
            queueId = (Integer) dtoVisit.getParameter("startQueueOrigId");
        } else {
        	TinyQueue queue = getQueueForService(branchId, serviceId, null);
        	queueId = queue.getId();
        }

        // Builds the app-facing visit. The branch name comes from the database, and the service
        // name comes from the engine's external name.
        Visit v = new Visit();
        v.setBranchId(branchId);
        v.setBranchName(dbBranch.getName());
        v.setClientId(this.clientId);
        v.setId(dtoVisit.getId());
        v.setQueueId(queueId.longValue());
        v.setServiceId(serviceId);
        v.setServiceName(dtoVisit.getCurrentVisitService().getServiceExternalName());
        v.setTicketNumber(dtoVisit.getTicketId());
        v.setDelay(delay);
        v.setChecksum(dtoVisit.getChecksum());

        return v;
    }

    @Override
    public Visit createVisit(Long branchId, Long serviceId, Map<String, String> parameters) throws QException {
        // Delegates with a delay of 0, so validation still sees a non-null delay.
        return createVisit(branchId, serviceId, 0, parameters);
    }



    /**
     * Asks the branch's engine for the entry points registered for the SW_VISITAPP device type and
     * parses the JSON array into a list.
     */
    private List<EntryPoint> getEntryPointsFromQAgent(Long branchId) throws QException {
        QPCommand command = new QPCommand("GET_ENTRY_POINTS_ON_QAGENT", CommandType.CFM);
        command.setParameter("branchId", branchId.intValue());

        command.setParameter("deviceType", DefaultDeviceType.SW_VISITAPP.name());

        QPResult result = forwardToAgent(branchId, command);

        return JsonUtil.convertArrayResult(result.getResult(), EntryPoint[].class, EntryPoint.class);
    }

    /**
     * Parameters travel as "visitParams". Callers in this class pass null.
     */
    private TinyQueue getQueueForService(Long branchId, Long serviceId, Map<String, String> parameters) throws QException {
        log.debug("getQueueForService are called central for branch id {}  and service id {}", branchId, serviceId);

        QPCommand command = new QPCommand("QUEUE_FOR_SERVICE", CommandType.CFM);
        command.setParameter("branchId", branchId.intValue());
        command.setParameter("serviceId", serviceId.intValue());
        command.setParameter("visitParams", (HashMap) parameters);

        QPResult result = forwardToAgent(branchId, command);

        return JsonUtil.convert(result.getResult(), TinyQueue.class);
    }

    /**
     * Every engine call goes through here. It resolves the queue engine id for the branch, stamps
     * the caller's host and principal, then sends the command. The result is returned unchanged.
     */
    private QPResult forwardToAgent(Long branchId, QPCommand command) throws QException {
        String queueEngineId = this.proxyHelper.getQueueEngineId(branchId.intValue());
        addSecuritySubject(command);
        return this.proxyHelper.send(command, queueEngineId);
    }

    /**
     * Despite its name it returns nothing. It throws E1103 unless the service's mobileEnabled flag
     * is true, and null counts as false.
     */
    private void isServiceMobileEnabled(Long serviceId) throws QException {
        ServiceJpa jpa = this.serviceDao.findById(serviceId.intValue());

        if (jpa.getMobileEnabled() != null && jpa.getMobileEnabled()) {
            // Service found and mobile enabled, do nothing.
            return;
        } else {
            throw new QException(QExceptionCode.E1103, new String[]{serviceId.toString()});
        }
    }
    /**
     * Sends the first service, the delay and the visit parameters to the chosen entry point, with
     * the SORTED transfer sort policy. The JSON reply is read as a connector Visit.
     */
    private com.raltarel.qp.api.connectors.dto.Visit createVisitOnQAgent(Long branchId, 
    		final EntryPoint visitAppEntryPoint,
    		final VisitParameters params) throws QException {
        QPCommand command = new QPCommand("CREATE_VISIT_ON_QAGENT", CommandType.CFM);
        command.setParameter("branchId", branchId.intValue());
        command.setParameter("entryPointId", visitAppEntryPoint.getId());

        command.setParameter("serviceId", params.getServices().get(0));
        command.setParameter("delay", params.getDelay());
        command.setParameter("visitParams", (HashMap) params.getParameters());
        command.setParameter("sortPolicy", TransferSortPolicy.SORTED.name());

        QPResult result = forwardToAgent(branchId, command);

        return JsonUtil.<com.raltarel.qp.api.connectors.dto.Visit>convert(result.getResult(),
                com.raltarel.qp.api.connectors.dto.Visit.class);
    }

    @Override
    public void removeTicket(Visit visit) throws QException {
        QPCommand command = new QPCommand("REMOVE_VISIT_ON_QAGENT", CommandType.CFM);
        command.setParameter("branchId", visit.getBranchId().intValue());
        command.setParameter("visitId", visit.getId());
        command.setParameter("removeByCustomer", true);

        forwardToAgent(visit.getBranchId(), command);
    }

    @Override
    public Calendar getCurrentTimeOfBranch(Long branchId) throws QException {
        try {
            BranchJpa b = this.branchDao.getBranch(branchId.intValue());

            if (b != null && b.getTimeZone() != null) {
                TimeZone branchTZ = b.getTimeZone();
                return Calendar.getInstance(branchTZ);
            } else {
                return Calendar.getInstance();
            }
        } catch (QException e) {
            throw new QException(QExceptionCode.E1108, new String[]{branchId.toString()});
        }
    }

    @Override
    public License getLicense() throws QException {
        // E1109 is thrown only for a null or empty clientId. After a failed init, clientId holds
        // the marker string, so a License is still returned.
        if (clientId == null || clientId.isEmpty()) {
            throw new QException(QExceptionCode.E1109);
        } else {
            License lic = new License();
            lic.setClientId(clientId);
            lic.setClientName(clientName);
            return lic;
        }
    }

    @Override
    public boolean isCloudEnabled() {
        return this.cloudEnabled;
    }

    @Override
    public Map<Long, VisitStatus> getVisitsOnBranch(Long branchId) throws QException {
        validateHasRequiredParameters(getStringList(BRANCH_ID), branchId);

        QPCommand command = new QPCommand("GET_VISITS_ON_BRANCH", CommandType.CFM);
        command.setParameter("branchId", branchId.intValue());

        QPResult result = forwardToAgent(branchId, command);

        return convertVisitStatusMapFromJson(result);
    }

    /**
     * The result is cast to String and parsed with a TypeReference. Generic types are erased, so
     * Jackson needs it to read keys as Long and values as VisitStatus. An IOException is rethrown
     * as an unchecked QRuntimeException carrying only its message.
     */
    private Map<Long, VisitStatus> convertVisitStatusMapFromJson(QPResult result) {
        try {
            ObjectMapper mapper = JsonUtil.getObjectMapper();
            Map<Long, VisitStatus> visits = mapper.readValue((String) result.getResult(), new TypeReference<Map<Long, VisitStatus>>() {
            });

            return visits;
        } catch (IOException e) {
            throw new QRuntimeException(e.getMessage());
        }
    }

    @Override
    public List<ServiceWaitInfo> getServicesWithWaitingInfoOnBranch(Long branchId) throws QException {
        validateHasRequiredParameters(getStringList(BRANCH_ID), branchId);
        QPCommand command = new QPCommand("CMD_GET_SERVICES_WITH_QUEUE_INFO_ON_BRANCH", CommandType.CFM);
        command.setParameter("branchId", branchId.intValue());
        QPResult result = forwardToAgent(branchId, command);

        List<InternalServiceWaitInfo> serviceWaitingInfoList = JsonUtil.convertArrayResult(result.getResult(), InternalServiceWaitInfo[].class, InternalServiceWaitInfo.class);

        return getMobileEnabledServices(serviceWaitingInfoList);

    }

    /**
     * BooleanUtils.isTrue treats a null flag as false. Entries are added through a raw List, so
     * each InternalServiceWaitInfo object is returned as it is.
     */
    private List<ServiceWaitInfo> getMobileEnabledServices(List<InternalServiceWaitInfo> serviceWaitingInfoList) {
        List<ServiceWaitInfo> result = new ArrayList<>();
        for (InternalServiceWaitInfo queueServiceData : serviceWaitingInfoList) {
            if (BooleanUtils.isTrue(queueServiceData.getMobileEnabled())) {
                ((List) result).add(queueServiceData);
            }
        }
        return result;
    }

    /**
     * Pairs names with values by index, so expectedParameters must be at least as long as
     * actualParameters. For names (branchId, serviceId, delay) and values (5, null, null), it
     * throws E1105 with "serviceId,delay". A null varargs array reports only the first name.
     */
    protected void validateHasRequiredParameters(List<String> expectedParameters, final Object... actualParameters)
            throws QException {
        final List<String> missingParameterNames = new ArrayList<>();
        if (actualParameters == null) {
            missingParameterNames.add(expectedParameters.get(FIRST_SERVICE));
        } else {
            int parameterIndex = 0;
            for (Object actualParameter : actualParameters) {
                if (actualParameter == null) {
                    missingParameterNames.add(expectedParameters.get(parameterIndex));
                }
                parameterIndex++;
            }
        }

        // Every value is checked before throwing, so one error lists all missing names.
        if (!missingParameterNames.isEmpty()) {
            throw new QException(QExceptionCode.E1105, new String[]{
                StringUtils.join(missingParameterNames.toArray(), ",")
            });
        }
    }

    /**
     * Puts the current remote host and user name from SecurityUtil on the command, under
     * proxiedRemoteHost and proxiedPrincipal.
     */
    private void addSecuritySubject(final Command cmd) {
        final String origin = SecurityUtil.getRemoteHost();
        cmd.setParameter("proxiedRemoteHost", origin);
        final String principal = SecurityUtil.getCurrentUserName();
        cmd.setParameter("proxiedPrincipal", principal);
    }
    
    @Override
    public void addGenericVisitEvent(Long branchId, Long visitId, String eventName, Map<String, String> parameters) throws QException {
        QPCommand command = new QPCommand("ADD_GENERIC_VISIT_EVENT", CommandType.CFM);
        command.setParameter("branchId", branchId.intValue());
        command.setParameter("visitId", visitId);
        command.setParameter("eventName", eventName);
        command.setParameter("parameters", (HashMap) parameters);

        forwardToAgent(branchId, command);        
    }
}
