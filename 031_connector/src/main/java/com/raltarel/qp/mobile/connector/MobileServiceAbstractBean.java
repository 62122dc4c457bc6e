/*
 * Holds the behaviour shared by the V1 and V2 beans: it calls the injected VisitAppService and
 * turns its service, branch and visit objects into the mobile DTOs. Branch queries first fetch
 * visit-app branches, drop those without coordinates, and build a Branch for each, which costs one
 * current-time call per branch to get its time zone. Those Branch objects then go to
 * BranchGeoCalculator for range or distance filtering. Ticket issuing and removal are thin
 * wrappers that build or forward a Visit.
 */
package com.raltarel.qp.mobile.connector;

import com.raltarel.common.geo.Branch;
import com.raltarel.common.geo.BranchGeoCalculator;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.mobile.dto.Ticket;
import com.raltarel.qp.visitapp.Visit;
import com.raltarel.qp.visitapp.connector.VisitAppService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MobileServiceAbstractBean {
    private static final Logger log = LoggerFactory.getLogger(MobileServiceAbstractBean.class);
    /**
     * Dummy license key, set as client id on issued tickets.
     */
    public static final String DUMMY_LICENSE_KEY = "XXXX-XXXX-XXXX-XXXX-XXXX-XXXX-XXXX";

    /**
     * One calculator is created per bean instance and reused for every range, distance and
     * open/close computation.
     */
    private BranchGeoCalculator geoCalculator = new BranchGeoCalculator();

    /**
     * The container injects this, and every public method here depends on it.
     */
    @EJB
    protected VisitAppService visit;

    public List<com.raltarel.qp.mobile.dto.Service> getServices() throws QException {
        return serviceListToDtoList(visit.getServices());
    }

    /**
     * Convert VisitService service object to secure Service object
     * 
     * @param services
     * @return List with secure Service objects
     */
    protected List<com.raltarel.qp.mobile.dto.Service> serviceListToDtoList(List<com.raltarel.qp.visitapp.Service> services) {
        // The loop copies only the id, name and external description, so any other visit-app
        // service fields never reach the client.
        List<com.raltarel.qp.mobile.dto.Service> returnList = new ArrayList<>();
        for (com.raltarel.qp.visitapp.Service service : services) {
            com.raltarel.qp.mobile.dto.Service s = new com.raltarel.qp.mobile.dto.Service();
            s.setId(service.getId());
            s.setName(service.getName());

            // Use external description
            s.setExternalDescription(service.getExternalDescription());
            returnList.add(s);
        }

        return returnList;
    }

    public List<Branch> getBranchesForServiceAndLocation(Long serviceId, Double longitude, Double latitude, Integer radius) throws QException {
        // All three values are needed for the range cull, so a missing one fails fast with E8086
        // before any branch lookup.
        if ((longitude == null) || (latitude == null) || (radius == null)) {
            throw new QException(QExceptionCode.E8086);
        }

        // getBranches has already dropped branches without coordinates, so the calculator only
        // sees branches it can measure.
        return geoCalculator.cullBranchesOutOfRange(getBranches(serviceId), longitude, latitude, radius);
    }

    public List<Branch> getNearestBranchesForServiceAndLocation(Long serviceId, Double longitude, Double latitude, Integer maxNrOfBranches)
            throws QException {
        // This is the nearest-branches check, which uses a different error code (E8077) from the
        // radius search.
        if ((longitude == null) || (latitude == null) || (maxNrOfBranches == null)) {
            throw new QException(QExceptionCode.E8077);
        }

        // The radius argument is 0 here, the same way V2's getBranchesAnyService passes 0 for
        // whichever limit was not requested.
        return geoCalculator.sortBranchesByDistance(getBranches(serviceId), longitude, latitude, 0, maxNrOfBranches);
    }

    public Branch getBranch(Long serviceId, Long branchId) throws QException {
        // TODO Is it okay here to return a new empty branch if branchid was not found?
        for (Branch branch : getBranches(serviceId)) {
            if (branch.getId() == branchId) {
                // The wait time and the open/close flags are filled in only for the single branch
                // returned, not for list results.
                branch.setEstimatedWaitTime(getWaitingTime(branchId, serviceId));
                geoCalculator.determineOpenCloseFlags(branch);
                return branch;
            }
        }
        // When no branch matches, the caller gets an empty Branch rather than an exception or
        // null.
        return new Branch();
    }

    /**
     * This always yields a number: if the visit app fails with a QException, the wait time is
     * reported as 0.
     */
    public Integer getWaitingTime(Long branchId, Long serviceId) {
        try {
            return visit.getWaitingTime(branchId, serviceId);
        } catch (QException x) {
            return Integer.valueOf(0);
        }
    }

    /**
     * A visit id is required, while the branch id is passed through unchecked; only these two ids
     * are set on the Visit handed to removeTicket.
     */
    public void deleteTicket(Long branchId, Long visitId) throws QException {
        if (visitId == null) {
            throw new QException(QExceptionCode.E8078);
        }
        Visit v = new Visit();
        v.setBranchId(branchId);
        v.setId(visitId);
        visit.removeTicket(v);
    }

    private List<Branch> getBranches(Long serviceId) throws QException {
        List<com.raltarel.qp.visitapp.Branch> visitAppBranches = visit.getBranches(serviceId);
        return getBranchesDtoFromVisitAppBranches(visitAppBranches);
    }

    /**
     * This is package-private and not service-filtered, and V2 uses it for the any-service branch
     * search.
     */
    List<Branch> getBranches() throws QException {
        List<com.raltarel.qp.visitapp.Branch> visitAppBranches = visit.getBranches();

        return getBranchesDtoFromVisitAppBranches(visitAppBranches);
    }

    protected List<Branch> getBranchesDtoFromVisitAppBranches(List<com.raltarel.qp.visitapp.Branch> visitAppBranches) throws QException {
        List<Branch> branches = new ArrayList<Branch>();
        for (com.raltarel.qp.visitapp.Branch branch : visitAppBranches) {
            // Both coordinates must be present, otherwise the branch is logged at info level and
            // left out of the result.
            if (branch.getLatitude() != null && branch.getLongitude() != null) {
                Branch branchDTO = visitAppBranchToBranchDTO(branch);
                branches.add(branchDTO);
            } else {
                log.info("Skipping branch " + branch.getId() + " since longitude and latitude is not set");
            }
        }
        return branches;
    }

    /**
     * Convert VisitService branch object to secure Branch object
     * 
     * @param branch
     * @return Secure branch object
     * @throws QException
     */
    protected com.raltarel.common.geo.Branch visitAppBranchToBranchDTO(com.raltarel.qp.visitapp.Branch branch) throws QException {
        // The time zone id is read from the branch's current-time Calendar, so each conversion
        // makes an extra call to the visit app and fails if that call fails.
        return new Branch.Builder().name(branch.getName()).addressLine1(branch.getAddressLine1())
                .addressLine2(branch.getAddressLine2()).addressLine3(branch.getAddressLine3()).addressLine4(branch.getAddressLine4())
                .addressLine5(branch.getAddressLine5()).addressPostalCode(branch.getAddressPostalCode())
                .timeZone(getCurrentTimeOfBranch(branch.getId()).getTimeZone().getID()).closeTime(branch.getClosingTime())
                .openTime(branch.getOpeningTime()).id(branch.getId()).latitude(branch.getLatitude()).longitude(branch.getLongitude()).build();
    }

    /**
     * This mutates the passed visit-app branch, replacing missing coordinates with 0.0, so that a
     * single-branch lookup still converts instead of being skipped.
     */
    protected com.raltarel.common.geo.Branch visitAppBranchToBranchDTOWithDefaultValues(com.raltarel.qp.visitapp.Branch branch) throws QException {
        if (branch.getLatitude() == null) {
            branch.setLatitude(0.0);
        }
        if (branch.getLongitude() == null) {
            branch.setLongitude(0.0);
        }
        return visitAppBranchToBranchDTO(branch);
    }

    /**
     * Get the current time in the branch's timezone
     * 
     * @param branchId
     * @return CurrentTime
     * @throws QException
     */
    // TODO: Validate if this is really needed
    public Calendar getCurrentTimeOfBranch(Long branchId) throws QException {
        Calendar returnValue;
        returnValue = visit.getCurrentTimeOfBranch(branchId);
        log.debug("Get current time for branch: {} , time: {}", branchId, returnValue.getTime());
        return returnValue;
    }

    protected Ticket createVisit(Long branchId, Long serviceId, Integer delay, Map<String, String> params) throws QException {
        Visit v;
        // Only a positive delay picks the delayed overload: for example 5 goes to createVisit with
        // the delay, while null, 0 or -3 take the immediate path.
        if (delay != null && delay > 0) {
            v = visit.createVisit(branchId, serviceId, delay, params);
        } else {
            v = visit.createVisit(branchId, serviceId, params);
        }
        Ticket ticket = new Ticket();
        ticket.setTicketNumber(v.getTicketNumber());
        ticket.setBranchId(v.getBranchId());
        // The client id is always the fixed DUMMY_LICENSE_KEY, never a value from the request.
        ticket.setClientId(DUMMY_LICENSE_KEY);
        ticket.setServiceId(v.getServiceId());
        ticket.setServiceName(v.getServiceName());
        ticket.setQueueId(v.getQueueId());
        ticket.setVisitId(v.getId());
        ticket.setChecksum(v.getChecksum());

        return ticket;
    }

}
