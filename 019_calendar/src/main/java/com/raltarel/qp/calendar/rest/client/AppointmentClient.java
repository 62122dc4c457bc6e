/*
 * Declares the calls for reading branches, services, appointments and system information from the
 * central appointment service, and for registering, updating and deleting appointments there. init
 * is meant to run before the other calls. Every method reports failures as CalException.
 * Appointments come in two forms, QPAppointment and QP53Appointment, and each form has its own
 * read, update and register method.
 */
package com.raltarel.qp.calendar.rest.client;

import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.rest.client.model.QP53Appointment;
import com.raltarel.qp.calendar.rest.client.model.QPAppointment;
import com.raltarel.qp.calendar.rest.client.model.QPAppointmentService;
import com.raltarel.qp.calendar.rest.client.model.QPBranchInformation;
import com.raltarel.qp.calendar.rest.client.model.QPTinyBranch;

import java.util.List;

public interface AppointmentClient {

    public void init() throws CalException;
    
    public boolean isInitialized() throws CalException;

    public List<QPTinyBranch> getBranches() throws CalException;

    public QPBranchInformation getBranch(Integer qpId) throws CalException;

    public List<QPAppointmentService> getServicesForBranch(Integer qpBranchId) throws CalException;

    public QPAppointmentService getService(Integer qpId) throws CalException;

    public List<QPAppointment> getAppointmentsForBranch(Integer qpBranchId) throws CalException;

    /**
     * Reads the same branch appointments as getAppointmentsForBranch, but in the QP53Appointment
     * form. In AppointmentServiceClient both methods call the same endpoint.
     */
    public List<QP53Appointment> get53AppointmentsForBranch(Integer qpBranchId) throws CalException;

    public void updateAppointment(Appointment appointment) throws CalException;

    public void update53Appointment(Appointment appointment) throws CalException;

    public void deleteAppointment(Integer qpId, String userName) throws CalException;

    public QPAppointment registerAppointment(Appointment appointment) throws CalException;

    public QP53Appointment register53Appointment(Appointment appointment) throws CalException;

    public SystemInformation getSystemInformation() throws CalException;
    

}
