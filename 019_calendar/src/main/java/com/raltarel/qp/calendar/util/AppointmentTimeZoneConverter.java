package com.raltarel.qp.calendar.util;

import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AppointmentTimeZoneConverter {
    private static final Logger log = LoggerFactory.getLogger(AppointmentTimeZoneConverter.class);

    @Autowired
    BranchDao branchDao;

    /**
     * Convert String start/end in AppointmentDTO from Greenwich Mean Time (+00:00) to
     * the timezone of given branchId
     * @param dto AppointmentDTO to convert timezone in start/end
     * @param params query parameters to this request
     * @param tzCache cache of TimeZones already retrieved from branch, can be null
     */
    public void applyTimeZoneFromBranch(AppointmentDTO dto, Map<String, List<String>> params, HashMap<String, TimeZone> tzCache) {
        // Apply timezone from branch parameter
        if(params.get("timeZoneBranchId") != null) {
            try {
                // Only the first value of timeZoneBranchId is used. A non-numeric value throws
                // here, lands in the catch below, and leaves the DTO with its UTC strings.
                Long branchId = Long.parseLong(params.get("timeZoneBranchId").get(0));
                Branch branch = branchDao.findById(branchId);
                if(branch != null && branch.getTimeZone() != null) {
                    TimeZone tz = getOrPutTimeZoneFromCache(tzCache, branch);
                    dto.setStart(TimeUtil.toLocalDateTimeStringInTimeZone(dto.getStart(), tz));
                    dto.setEnd(TimeUtil.toLocalDateTimeStringInTimeZone(dto.getEnd(), tz));
                } else {
                    log.error("Could not apply timezone specified by timeZoneBranchId parameter. No branch identified by: {} or this branch had no TimeZone specified", "" + branchId);
                }
            } catch (Throwable t) {
                // Errors are logged, never rethrown, so one bad branch or date does not fail the
                // request.
                log.error("Could not apply timezone specified by timeZoneBranchId parameter: {}", t.getMessage());
            }
        } else if (log.isDebugEnabled()) {
            log.debug("No {} on parameter request, not converting start/end to any non-UTC timezone", "timeZoneBranchId");
        }
    }

    private TimeZone getOrPutTimeZoneFromCache(HashMap<String, TimeZone> tzCache, Branch branch) {
        // With no cache, the branch's full time zone is returned directly and nothing is stored.
        if(tzCache == null && branch != null && branch.getTimeZone() != null) {
            return branch.getFullTimeZone();
        }
        // The cache is keyed by the branch's time-zone string, so branches sharing a zone string
        // share one TimeZone object.
        if(!tzCache.containsKey(branch.getTimeZone())) {
            tzCache.put(branch.getTimeZone(), branch.getFullTimeZone());
        }
        return tzCache.get(branch.getTimeZone());
    }

    /**
     * Convert each String start/end in list of AppointmentDTO from Greenwich Mean Time (+00:00) to
     * the timezone of given branchId
     * @param dtoList AppointmentDTO list of objects to convert timezone of
     * @param params query parameters to this request
     */
    public void applyTimeZoneFromBranch(List<AppointmentDTO> dtoList, Map<String, List<String>> params) {
        // One cache per call, shared across the list, so each distinct zone string is resolved
        // once. The parameter is checked here too, so an absent parameter skips the loop without
        // per-DTO debug logging.
        HashMap<String,TimeZone> tzCache = new HashMap<>();
        if(params.get("timeZoneBranchId") != null) {
            for(AppointmentDTO dto : dtoList) {
                applyTimeZoneFromBranch(dto, params, tzCache);
            }
        }
    }

    /**
     * Convert String start/end in AppointmentDTO from Greenwich Mean Time (+00:00) to
     * the timezone of given branchId
     * @param dto AppointmentDTO to convert timezone in start/end
     * @param params query parameters to this request
     */
    public void applyTimeZoneFromBranch(AppointmentDTO dto, Map<String, List<String>> params) {
        // A null cache makes the time zone be resolved from the branch on every call.
        applyTimeZoneFromBranch(dto, params, null);
    }
}
