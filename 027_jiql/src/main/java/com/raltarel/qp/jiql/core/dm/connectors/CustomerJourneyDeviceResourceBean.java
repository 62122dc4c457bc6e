/*
 * Serves customer-journey content under the derived name CUSTOMER_JOURNEY, delegating to
 * JourneyServiceTransformer. Prefetch paths are returned only while the branch's local time falls
 * inside the schedule read from the jiql.media.download.intervals key. The branch time zone comes
 * from BranchManager. Both constructors build that schedule, and the setters can replace any
 * collaborator.
 */
package com.raltarel.qp.jiql.core.dm.connectors;

import com.raltarel.qp.api.connectors.device.CustomerJourneyDeviceResource;
import com.raltarel.qp.api.connectors.dto.Journey;
import com.raltarel.qp.core.connectors.transformers.JourneyServiceTransformer;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.util.ScheduledTimeUtil;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class CustomerJourneyDeviceResourceBean extends AbstractDeviceResource implements CustomerJourneyDeviceResource {

    private JourneyServiceTransformer journeyServiceTransformer;
    private BranchManager branchManager;
    private ScheduledTimeUtil scheduledTimeUtil;
    
    /**
     * Leaves the transformer and branch manager null until their setters are called.
     */
    public CustomerJourneyDeviceResourceBean() {
        scheduledTimeUtil = new ScheduledTimeUtil("jiql.media.download.intervals");
    }
    
    public CustomerJourneyDeviceResourceBean(JourneyServiceTransformer journeyServiceTransformer, BranchManager branchManager) {
        this.journeyServiceTransformer = journeyServiceTransformer;
        this.branchManager = branchManager;
        scheduledTimeUtil = new ScheduledTimeUtil("jiql.media.download.intervals");
    }

    @Override
    public Set<String> findPrefetchContentPaths(
            Integer branchId) throws QException {
        Set<String> content = new HashSet<>();
        // Outside the schedule, the caller gets an empty, mutable HashSet; inside it, it gets the
        // transformer's set itself.
        if (outsideOfBusinessHours(branchId)) {
            content = journeyServiceTransformer.findPrefetchContent(branchId);
        }
        return content;
    }

    @Override
    public Journey findCurrentJourney(Integer serviceOrigId, Integer branchId) throws QException {
        return journeyServiceTransformer.findCurrentJourney(serviceOrigId, branchId);
    }

    @Override
    public String findCurrentJourneyContent(Integer serviceOrigId, Integer branchId, Integer surfaceId) throws QException {
        return journeyServiceTransformer.findCurrentJourneyContent(serviceOrigId, branchId, surfaceId);
    }

    /**
     * Despite the name, this returns true when the current time in the branch's zone is inside the
     * configured download schedule.
     */
    private boolean outsideOfBusinessHours(Integer branchId) throws QException {
        String timeZone = branchManager.getTimeZoneForBranch(branchId);
        Calendar now = Calendar.getInstance();
        // An unrecognised zone id makes TimeZone.getTimeZone fall back to GMT, so the schedule is
        // then checked in GMT.
        now.setTimeZone(TimeZone.getTimeZone(timeZone));
        return scheduledTimeUtil.inSchedule(now);
    }

    public void setJourneyServiceTransformer(
            JourneyServiceTransformer journeyServiceTransformer) {
        this.journeyServiceTransformer = journeyServiceTransformer;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    /**
     * Replaces the schedule built in the constructor.
     */
    public void setScheduledTimeUtil(ScheduledTimeUtil scheduledTimeUtil) {
        this.scheduledTimeUtil = scheduledTimeUtil;
    }


}
