package com.raltarel.qp.calendar.util;

import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.resourceresolver.CalcAppointment;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * DTO type converter.
 */
public class AppointmentConverter {

    /**
     * Create an Appointment DTO from given Appointment that enriches statically
     * the Appointment's ID only property with an actual domain Customer object.
     *
     * @param appt - Appointment to convert from
     * @param customerList - Customer list to add to converted Appointment
     * @return AppointmentDTO
     */
    public AppointmentDTO convert(final Appointment appt, List<Customer> customerList) {
        AppointmentDTO dto = new AppointmentDTO(appt);
        dto.setCustomers(customerList);
        return dto;
    }

    /**
     * Create an Appointment from DTO without enrichment.
     * @param dto - AppointmentDTO to convert from.
     * @return Appointment
     */
    public Appointment convert(final AppointmentDTO dto) {
        return new Appointment(dto);
    }

    /**
     * Builds one CalcAppointment per appointment, in input order. An appointment without a branch
     * falls back to the JVM default time zone, so its times are read in the server zone rather
     * than a branch zone. Empty input gives an empty list.
     */
    public static List<CalcAppointment> toCalcAppointmentList(List<Appointment> appointments) {
        ArrayList<CalcAppointment> list = new ArrayList<>();
        for (Appointment a : appointments) {
            list.add(new CalcAppointment(a.getStart(), a.getEnd(), a.getAllDay(), a.getBranch() != null ? a.getBranch().getFullTimeZone() : TimeZone.getDefault()));
        }
        return list;
    }

}
