/*
 * Declares two ways to create an appointment for a branch, services and duration from a given
 * start: a reservation without customers, or a booking with customers and booking details.
 */
package com.raltarel.qp.calendar.controller;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.dto.BaseBookingInformationDTO;

import java.util.List;

import org.joda.time.Minutes;

public interface AppointmentController {

    Appointment reserveAppointment(Branch branch, List<Service> servicesList, Minutes duration, String fullISOStartDate, String dateString) throws CalException;

    Appointment bookAppointment(Branch branch, List<Service> services, Minutes duration, List<Customer> customers, String start,
            BaseBookingInformationDTO bookingDto, String dateString) throws CalException;

}
