/*
 * Finds the branches where a customer has an appointment on that branch's current local date. It
 * loads branch-id and start-time pairs for the customer from AppointmentDao. It then builds a map
 * from each branch id to that branch's current date string using BranchDao and TimeUtilV2.
 * Appointments are kept when their start-time string begins with their branch's date string.
 * Branches with no time zone never enter the map, so their appointments are always dropped. The
 * distinct branch ids are returned as a set.
 */
package com.raltarel.qp.appointment;

import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.appointment.domain.AppointmentBranchIdAndStartTime;
import com.raltarel.qp.appointment.domain.AppointmentDao;
import com.raltarel.qp.core.domain.cfm.BranchDao;
import com.raltarel.qp.core.domain.cfm.BranchIdAndTimeZone;
import com.raltarel.qp.exception.QException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.ejb.EJB;
import javax.ejb.Stateless;

import org.joda.time.DateTime;

@Stateless
public class CustomerAppointmentResolver {

    /**
     * Injected by field; branchDao also has a setter so it can be replaced from outside.
     */
    @EJB
    private AppointmentDao appointmentDao;

    @EJB
    private BranchDao branchDao;

    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    /**
     * Get the ids of the branches that the given customer has an appointment at today (branch local time). Only
     * branches with a time zone set are taken into consideration.
     *
     * @param customerId The customer id to retrieve list of branches id.
     * @return Set of branches ids, example [1,2,3]
     * @throws QException
     */
    public Set<Integer> getBranchesThatHasAnAppointmentForTodayForCustomer(final Long customerId) throws QException {
        List<AppointmentBranchIdAndStartTime> appointmentsForCustomer = appointmentDao
                .getAppointmentBranchIdAndStartTimeByCustomer(customerId);

        List<AppointmentBranchIdAndStartTime> appointmentsForToday = getAppointmentsForToday(appointmentsForCustomer);

        return getBranchesForAppointments(appointmentsForToday);
    }

    private List<AppointmentBranchIdAndStartTime> getAppointmentsForToday(
            List<AppointmentBranchIdAndStartTime> appointments) throws QException {

        List<AppointmentBranchIdAndStartTime> appointmentsForToday = new ArrayList<>();

        // The map is built once per call, before the loop, so each branch's date is computed once
        // rather than once per appointment. It covers all branches, not only those in the
        // customer's appointments.
        Map<Integer, String> branchCurrentDateMap = getBranchCurrentDateMap();

        for (AppointmentBranchIdAndStartTime appointment : appointments) {
            if (isAppointmentForToday(appointment, branchCurrentDateMap)) {
                appointmentsForToday.add(appointment);
            }
        }

        return appointmentsForToday;
    }

    /**
     * Package-private. A branch whose TimeZone is null is left out, which is what later excludes
     * its appointments.
     */
    Map<Integer, String> getBranchCurrentDateMap() throws QException {
        Map<Integer, String> branchCurrentDateMap = new HashMap<>();

        List<BranchIdAndTimeZone> branches = branchDao.getIdAndTimeZoneForAllBranches();

        for (BranchIdAndTimeZone branch : branches) {
            if (isTimeZoneSet(branch.getTimeZone())) {
                // Despite the method's name, the stored value is the year-month-day string, not a
                // time.
                String currentDate = getCurrentLocalTimeForBranch(branch.getTimeZone());
                branchCurrentDateMap.put(branch.getId(), currentDate);
            }
        }

        return branchCurrentDateMap;
    }

    private String getCurrentLocalTimeForBranch(TimeZone branchTimeZone) {
        String timeZoneId = branchTimeZone.getID();
        // Current instant expressed in the branch's zone, so a branch ahead of or behind the
        // server can be on a different date.
        DateTime localDateTime = timeUtilV2.getCurrentTimeAsDateTime(timeZoneId);
        return timeUtilV2.getYearMonthDay(localDateTime);
    }

    private boolean isAppointmentForToday(AppointmentBranchIdAndStartTime appointment,
            Map<Integer, String> branchCurrentDateMap) {
        if (doesAppointmentBelongToABranchThatHasAKnownTimeZone(appointment, branchCurrentDateMap)) {
            // Branches absent from the map yield false without reading the start time.
            return appointmentStartTimeStartsWithBranchesCurrentDate(appointment, branchCurrentDateMap);
        }
        return false;
    }

    private boolean doesAppointmentBelongToABranchThatHasAKnownTimeZone(AppointmentBranchIdAndStartTime appointment,
            Map<Integer, String> branchCurrentDateMap) {
        return branchCurrentDateMap.containsKey(appointment.getBranchId());
    }

    private boolean appointmentStartTimeStartsWithBranchesCurrentDate(AppointmentBranchIdAndStartTime appointment,
            Map<Integer, String> branchCurrentDateMap) {
        String startTime = appointment.getStartTime();
        String branchCurrentDate = branchCurrentDateMap.get(appointment.getBranchId());
        // This is a prefix match on text, so it holds only when the stored start time begins with
        // exactly the format getYearMonthDay produces. A null start time throws
        // NullPointerException.
        return startTime.startsWith(branchCurrentDate);
    }

    private Set<Integer> getBranchesForAppointments(List<AppointmentBranchIdAndStartTime> appointmentsForToday) {
        // The HashSet removes duplicates: three appointments today at branch 5 and one at branch 7
        // give {5, 7}. An empty input gives an empty set.
        Set<Integer> branchIds = new HashSet<>();
        for (AppointmentBranchIdAndStartTime appointment : appointmentsForToday) {
            branchIds.add(appointment.getBranchId());
        }
        return branchIds;
    }

    private boolean isTimeZoneSet(TimeZone branchTimeZone) {
        return branchTimeZone != null;
    }

    @EJB
    public void setBranchDao(BranchDao branchDao) {
        this.branchDao = branchDao;
    }

    /**
     * Package-private hook for same-package code to supply a different TimeUtilV2, which controls
     * what "today" means.
     */
    void setTimeUtilV2(TimeUtilV2 timeUtilV2) {
        this.timeUtilV2 = timeUtilV2;
    }
}
