/*
 * Implements the /v2 API on top of the shared base bean. Tickets are always issued without a
 * delay. Branch searches here ignore service membership, and branch-scoped calls first confirm the
 * branch exists, throwing E8001 with the id when it does not. The remaining calls pass straight
 * through to VisitAppService, except that wait-info entries are copied through the ServiceWaitInfo
 * copy constructor before they are returned.
 */
package com.raltarel.qp.mobile.connector;

import com.raltarel.common.geo.Branch;
import com.raltarel.common.geo.BranchGeoCalculator;
import com.raltarel.qp.api.connectors.dto.ServiceWaitInfo;
import com.raltarel.qp.api.connectors.dto.VisitStatus;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.mobile.dto.Ticket;
import com.raltarel.qp.mobile.dto.VisitParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.Local;
import javax.ejb.Stateless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Stateless
@Local(MobileServiceV2.class)
public class MobileServiceBeanV2 extends MobileServiceAbstractBean implements MobileServiceV2 {
    private static final Logger log = LoggerFactory.getLogger(MobileServiceBeanV2.class);

    @Override
    public Ticket issueTicket(Long serviceId, Long branchId) throws QException {
        // A delay of 0 makes createVisit use the non-delayed overload.
        return createVisit(branchId, serviceId, 0, new HashMap<String, String>());
    }

    @Override
    public Ticket issueTicket(Long serviceId, Long branchId, VisitParams params) throws QException {
        return createVisit(branchId, serviceId, 0, params.getParameters());
    }

    @Override
    public List<Branch> getBranchesForLocation(Double longitude, Double latitude, Integer radius) throws QException {
        if ((longitude == null) || (latitude == null) || (radius == null)) {
            throw new QException(QExceptionCode.E8086);
        }
        // The radius bounds the result and the count argument is 0, which is the reverse of
        // getBranchesNearest.
        return getBranchesAnyService(longitude, latitude, radius, 0);
    }

    @Override
    public Branch getBranch(Long branchId) throws QException {
        // The visit app's branch lookup takes an int, so the Long id is narrowed with intValue.
        com.raltarel.qp.visitapp.Branch branch = visit.getBranch(branchId.intValue());
        if (branch == null) {
            throw new QException(QExceptionCode.E8001, new String[] { branchId.toString() });
        }

        // Unlike the list searches, a branch lacking coordinates is still returned, with 0.0
        // filled in by the defaults helper.
        return visitAppBranchToBranchDTOWithDefaultValues(branch);
    }

    @Override
    public List<Branch> getBranchesNearest(Double longitude, Double latitude, Integer maxNrOfBranches) throws QException {
        if ((longitude == null) || (latitude == null) || (maxNrOfBranches == null)) {
            throw new QException(QExceptionCode.E8076);
        }
        // Here the count bounds the result and the radius argument is 0, and the null check uses
        // E8076 rather than E8086.
        return getBranchesAnyService(longitude, latitude, 0, maxNrOfBranches);
    }

    @Override
    public List<com.raltarel.qp.mobile.dto.Service> getServices(Long branchId) throws QException {
        // The branch is fetched only to prove it exists, so that an unknown id gives E8001 instead
        // of whatever the service listing would return.
        com.raltarel.qp.visitapp.Branch branch = visit.getBranch(branchId.intValue());
        if (branch == null) {
            throw new QException(QExceptionCode.E8001, new String[] { branchId.toString() });
        }

        return serviceListToDtoList(visit.getServices(branchId));
    }

    @Override
    public List<ServiceWaitInfo> getServicesWithWaitingInformation(Long branchId) throws QException {
        com.raltarel.qp.visitapp.Branch branch = visit.getBranch(branchId.intValue());
        if (branch == null) {
            throw new QException(QExceptionCode.E8001, new String[] { branchId.toString() });
        }

        // The same existence check precedes the wait-info query, and the entries are copied before
        // return.
        return createServiceWaitInfoListWithoutInternalInformation(visit.getServicesWithWaitingInfoOnBranch(branchId));
    }

    /**
     * Copies each entry through the ServiceWaitInfo copy constructor, leaving out internal information
     * 
     * @param servicesWithWaitingInfoOnBranch
     * @return List with the copied entries
     */
    private List<ServiceWaitInfo> createServiceWaitInfoListWithoutInternalInformation(List<ServiceWaitInfo> servicesWithWaitingInfoOnBranch) {
        // The result is a new list, so the caller never receives the visit app's list or its entry
        // objects.
        List<ServiceWaitInfo> serviceWatiInfoList = new ArrayList<>();
        for (ServiceWaitInfo serviceWaitInfo : servicesWithWaitingInfoOnBranch) {
            serviceWatiInfoList.add(new ServiceWaitInfo(serviceWaitInfo));
        }
        return serviceWatiInfoList;
    }

    protected List<Branch> getBranchesAnyService(Double longitude, Double latitude, Integer radius, Integer maxNumberOfBranches)
            throws QException {
        // This uses the unfiltered getBranches(), so branches of every service are included, minus
        // those without coordinates.
        List<Branch> branches = getBranches();
        // Map to DTO objects first, then filter by range and maximum count sorted by distance
        branches = new BranchGeoCalculator().sortBranchesByDistance(branches, longitude, latitude, radius, maxNumberOfBranches);
        return branches;
    }

    @Override
    public Map<Long, VisitStatus> getVisitsOnBranch(Long branchId) throws QException {
        // The map comes straight from the visit app, without the existence check the other
        // branch-scoped calls make.
        return visit.getVisitsOnBranch(branchId);
    }

    @Override
    public void addGenericVisitEvent(Long branchId, Long visitId, String eventName, Map<String, String> parameters) throws QException {
        // The event name and parameter map are forwarded unchanged, with no validation here.
        visit.addGenericVisitEvent(branchId, visitId, eventName, parameters);
    }
}
