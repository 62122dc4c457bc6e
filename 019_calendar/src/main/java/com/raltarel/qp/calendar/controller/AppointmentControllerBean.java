/*
 * Creates calendar appointments for a branch, either as reservations or as bookings, through one
 * private routine that the two public methods call with different flags, customers and booking
 * details. The routine parses the start, adds the duration to get the end, and rejects the slot if
 * a blocking appointment of that branch overlaps it. It then fills an Appointment with UTC times,
 * status, title, services and customer IDs, and loads the appointment profiles matching the
 * branch-local start, duration, branch and service public IDs. Next it asks the resource resolver
 * for a resource and passes the appointment to the semaphore, whose result is returned. Any failed
 * check throws CalException before the semaphore is called.
 */
package com.raltarel.qp.calendar.controller;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.AppointmentProfileDao;
import com.raltarel.qp.calendar.manager.AuditManager;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.model.Resource;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.resourceresolver.ResourceResolver;
import com.raltarel.qp.calendar.rest.dto.BaseBookingInformationDTO;
import com.raltarel.qp.calendar.util.CacheUtil;
import com.raltarel.qp.calendar.util.TimeUtil;
import com.raltarel.qp.calendar.util.semaphore.AppointmentResourceSemaphore;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AppointmentControllerBean implements AppointmentController {

    private static final Logger log = LoggerFactory.getLogger(AppointmentControllerBean.class);

    @Autowired
    AppointmentProfileDao appointmentProfileDao;

    @Autowired
    AppointmentResourceSemaphore appointmentResourceSemaphore;

    @Autowired
    @Qualifier("defaultResourceResolver")
    ResourceResolver resourceResolver;

    @Autowired
    AppointmentDao appointmentDao;

    @Autowired
    AuditManager auditManager;

    @Override
    public Appointment reserveAppointment(Branch branch, List<Service> servicesList, Minutes duration, String fullISOStartDate, String dateString) throws CalException {
        // A reservation carries no customers and no booking details, so the routine gives it
        // status 10 and the title "Pending reservation".
        return createOrReserveAppointment(branch, servicesList, duration, new ArrayList<Customer>(), fullISOStartDate, null, true, dateString);
    }

    @Override
    public Appointment bookAppointment(Branch branch, List<Service> services, Minutes duration, List<Customer> customers, String start, BaseBookingInformationDTO bookingDto,
            String dateString) throws CalException {
        // A booking passes the caller's customers and details; with the flag false it gets status
        // 20.
        return createOrReserveAppointment(branch, services, duration, customers, start, bookingDto, false, dateString);
    }

    private Appointment createOrReserveAppointment(Branch branch, List<Service> services, Minutes duration,
            List<Customer> customers, String start, BaseBookingInformationDTO bookingDto,
            boolean isReservation, String dateString) throws CalException {
        //Calculate start and end UTC times
        DateTime startDateTime = TimeUtil.parseToDateTime(start);
        // The end is the parsed start plus the duration, e.g. a 09:00 start with 30 minutes ends
        // at 09:30.
        DateTime end = startDateTime.plus(duration);
        String startUtc = TimeUtil.toUTC(start);
        // The overlap test compares these UTC strings with stored ones by compareTo, so it relies
        // on them sharing one format.
        String endUtc = TimeUtil.toUTC(end);
        
        //Check if any blocking appointment overlapping with desired appointment
        if (isBlockedByAppointment(branch.getId(), startDateTime, endUtc)) {
            String branchStart = TimeUtil.toLocalDateTimeStringInTimeZone(startUtc, branch.getFullTimeZone());
            throw new CalException("No resource is available for the selected date and time [" + branchStart + "]", CalExceptionCode.E440);
        }

        //Create appointment-object
        Appointment appointment = new Appointment();
        appointment.setStart(startUtc);
        appointment.setEnd(endUtc);
        //Status code: 10 for a reservation, 20 for a booking
        appointment.setStatus(isReservation ? 10 : 20);

        if (bookingDto != null) {
            appointment.setTitle(bookingDto.getTitle());
            appointment.setNotes(bookingDto.getNotes());
            appointment.setCustom(bookingDto.getCustom());
        } else {
            appointment.setTitle("Pending reservation");
        }

        appointment.setBranch(branch);
        appointment.setServices(services);
        //Set customer IDs (if any)
        if (customers != null && customers.size() > 0) {
            for (Customer customer : customers) {
                appointment.getCustomers().add(customer.getId().intValue());
            }
        }

        // Profiles are matched on the start expressed in the branch's time zone, not in UTC.
        DateTime localDateTime = TimeUtil.toDateTimeInTimeZone(start, TimeZone.getTimeZone(branch.getTimeZone()));
        List<String> servicePublicIds = getServicePublicIds(services);
        List<AppointmentProfile> appointmentProfiles = appointmentProfileDao.getAppointmentProfilesForAppointmentAndBranchAndServices(localDateTime, duration.getMinutes(), branch.getPublicId(), servicePublicIds);
        // No profile for this branch, time, duration and services ends the request with E540
        // before any resource is sought.
        if (appointmentProfiles.size() == 0) {
            throw new CalException("No resource available for the specified branch and service", CalExceptionCode.E540);
        }

        // The resolver gets the raw start string, the profiles and dateString unchanged; a null
        // result is reported with the same E440 message as a blocked slot.
        Resource resource = resourceResolver.selectResource(branch.getId(), services, start, duration, appointmentProfiles, dateString);
        if (resource == null) {
            String branchStart = TimeUtil.toLocalDateTimeStringInTimeZone(startUtc, branch.getFullTimeZone());
            throw new CalException("No resource is available for the selected date and time [" + branchStart + "]", CalExceptionCode.E440);
        }
        appointment.setResource(resource);

        // The appointment goes to the semaphore with the flag, and the instance it returns, not
        // the one built here, is what the caller receives.
        appointment = appointmentResourceSemaphore.createAppointment(appointment, isReservation);

        return appointment;
    }

    /**
     * Keeps the order of the services; an empty list gives an empty list.
     */
    private List<String> getServicePublicIds(List<Service> services) {
        List<String> publicIds = new ArrayList<>();
        for (Service service : services) {
            publicIds.add(service.getPublicId());
        }
        return publicIds;
    }

    /**
     * Test if any blocking appointment exists for specified branch at specified timespan and date
     *
     * @param branchId  which branch to search for appointments
     * @param start     start of timespan
     * @param endUtc    end of timespan in UTC
     * @return true if a blocking appointment overlaps the timespan
     */
    private boolean isBlockedByAppointment(Long branchId, DateTime start, String endUtc) {
        // The search window runs from the start of the day containing start to the start of the
        // next day, both as UTC strings from TimeUtil, so that whole day's blocking appointments
        // are fetched.
        String startOfDayUTC = TimeUtil.getStartOfDayInUTCTimeForDateInTimeZone(start);
        String endOfDayUTC = TimeUtil.getStartOfDayInUTCTimeForDateInTimeZone(start.plusDays(1));
        String startUtc = TimeUtil.toUTC(start);
        // The key depends only on branch and day start, so every check for the same branch and day
        // passes the same key to the DAO.
        String cacheKey = CacheUtil.getBlockingAppointmentCacheKey(branchId, startOfDayUTC);
        List<Appointment> blockingAppointments = appointmentDao.getBlockingAppointments(startOfDayUTC, endOfDayUTC, branchId, cacheKey);
        // Example: a block from 10:00 to 11:00 and a request from 11:00 to 11:30 do not overlap,
        // since the block's end equals the request start and is not greater.
        for (Appointment appt : blockingAppointments) {
            //Bounds are exclusive, so touching timespans do not count as overlapping
            if (appt.getStart().compareTo(endUtc) < 0 && appt.getEnd().compareTo(startUtc) > 0) {
                return true;
            }
        }
        return false;
    }

}
