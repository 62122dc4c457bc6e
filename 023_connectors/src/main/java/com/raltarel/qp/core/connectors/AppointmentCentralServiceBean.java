/*
 * Serves the appointment connector API by handing each call to the appointment, branch and
 * customer managers and mapping their results into connector DTOs. Branch-scoped reads first check
 * the "appointment" permission for that branch and turn any AAAException into a QException with
 * code E1094, so no manager is reached for a branch the caller may not use. Branch details and
 * service lists are copied field by field into connector DTOs by private helpers. Appointment
 * updates must pass a status guard before they are stored. Customer calls go straight to
 * CustomerServiceTransformer.
 */
package com.raltarel.qp.core.connectors;

import com.raltarel.q.core.config.api.dto.BranchParameterDTO;
import com.raltarel.qp.api.appointment.AppointmentStatus;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.BranchParameter;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.rest.AppointmentService;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.appointment.AppointmentManager;
import com.raltarel.qp.cfm.api.BranchManager;
import com.raltarel.qp.cfm.api.dto.BranchDTO;
import com.raltarel.qp.cfm.manager.ServiceManager;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.connectors.managers.BranchServiceManager;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.core.domain.cfm.ServiceJpa;
import com.raltarel.qp.core.util.BranchMapperUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;

import java.sql.Time;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A stateless bean, so any pooled instance may serve a call. Apart from the injected beans, its
 * only field is timeUtilV2, which getBranch uses only to format offsets.
 */
@Stateless
@Local(AppointmentService.class)
public class AppointmentCentralServiceBean implements AppointmentService {

    private static final Logger log = LoggerFactory.getLogger(AppointmentCentralServiceBean.class);

    /**
     * Built once per bean instance; getBranch uses it to turn a branch time zone into an offset
     * string.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();

    @EJB
    private BranchServiceManager branchServiceManager;

    @EJB
    private BranchManager branchManager;

    @EJB
    private ServiceManager serviceManager;

    @EJB
    private AppointmentManager appointmentManager;

    @EJB
    private CustomerServiceTransformer customerServiceTransformer;

    @Override
    public Response ping() throws QException {
        return Response.noContent().build();
    }

    @Override
    public List<TinyBranch> getBranches() throws QException {
        // The ids are pulled out of the branch list and passed to LdapUtil under the "appointment"
        // module. The ids that come back are matched against the original list, so the result
        // holds the same TinyBranch objects, minus the branches that were filtered out.
        List<TinyBranch> branches = branchServiceManager.getBranches();
        // Apply LDAP filtering to the branches
        return BranchMapperUtil.toTinyBranchList(LdapUtil.getFilteredBranches("appointment", BranchMapperUtil.toIdList(branches)), branches);
    }

    @Override
    public BranchInformation getBranch(Integer branchId) throws QException {
        try {
            // Runs before any branch data is read. A failed check ends the call here as a
            // QException and never returns partial data.
            SecurityUtil.checkPermission("appointment", branchId);
        } catch (AAAException e) {
            // The message arguments are the current user name, the module from the exception, and
            // the branch id turned into a string by concatenation.
            throw new QException(QExceptionCode.E1094, new String[] { e.getCurrentUserName(), e.getModule(), "" + branchId });
        }
        BranchDTO branch = branchManager.getBranch(branchId);
        BranchInformation dto = new BranchInformation();
        dto.setId(branch.getId());
        dto.setName(branch.getName());
        dto.setDescription(branch.getDescription());
        // The zone is stored twice: once as an offset string from TimeUtilV2 and once as its zone
        // ID, so callers get both forms.
        dto.setTimeZone(timeUtilV2.timeZoneOffsetAsString(branch.getTimeZone()));
        dto.setTimeZoneID(branch.getTimeZone().getID());
        dto.setEnabled(branch.isEnabled());
        // Opening and closing hours are cut to hours and minutes by getShortFormat; a missing hour
        // stays null.
        dto.setOpeningHour(getShortFormat(branch.getOpeningHour()));
        dto.setClosingHour(getShortFormat(branch.getClosingHour()));
        dto.setBranchParameters(convertToConnectorDTO(branch.getBranchParameters()));

        return dto;
    }

    /**
     * Copies each key/value pair into a new connector BranchParameter. A null input gives an empty
     * set, so getBranch never sets null parameters.
     */
    private Set<BranchParameter> convertToConnectorDTO(Set<BranchParameterDTO> bpDto) {
        Set<BranchParameter> branchParameters = new HashSet<>();
        if (bpDto != null) {
            for (BranchParameterDTO branchParameterDTO : bpDto) {
                BranchParameter bp = new BranchParameter();
                bp.setKey(branchParameterDTO.getKey());
                bp.setValue(branchParameterDTO.getValue());
                branchParameters.add(bp);
            }
        }
        return branchParameters;
    }

    /**
     * java.sql.Time.toString gives "hh:mm:ss", so keeping the first five characters gives "hh:mm";
     * for example, 09:30:00 becomes "09:30". A null time returns null and does not throw.
     */
    private String getShortFormat(Time time) {
        if (time == null) {
            return null;
        }
        return time.toString().substring(0, 5);
    }

    @Override
    public List<com.raltarel.qp.api.connectors.dto.AppointmentService> getServices(Integer branchId) throws QException {
        try {
            SecurityUtil.checkPermission("appointment", branchId);
        } catch (AAAException e) {
            throw new QException(QExceptionCode.E1094, new String[] { e.getCurrentUserName(), e.getModule(), "" + branchId });
        }

        List<com.raltarel.qp.api.connectors.dto.AppointmentService> services = new ArrayList<com.raltarel.qp.api.connectors.dto.AppointmentService>();
        // Every ServiceJpa the appointment manager returns for the branch is mapped through
        // serviceJpatoAppointmentService. The debug log counts these as bookable services.
        List<ServiceJpa> jpaServices = appointmentManager.getServices(branchId);
        for (ServiceJpa service : jpaServices) {
            services.add(serviceJpatoAppointmentService(service));
        }
        log.debug("{} bookable services found.", services.size());
        return services;
    }

    @Override
    public com.raltarel.qp.api.connectors.dto.AppointmentService getService(Integer branchId, Integer serviceId) throws QException {
        try {
            SecurityUtil.checkPermission("appointment", branchId);
        } catch (AAAException e) {
            throw new QException(QExceptionCode.E1094, new String[] { e.getCurrentUserName(), e.getModule(), "" + branchId });
        }

        // Loads the same full service list that getServices uses and scans it in order. The first
        // entry whose id equals serviceId is mapped and returned.
        List<ServiceJpa> jpaServices = appointmentManager.getServices(branchId);
        for (ServiceJpa service : jpaServices) {
            if (service.getId().equals(serviceId)) {
                return serviceJpatoAppointmentService(service);
            }
        }
        // Reached only when no service in the branch list matched. The arguments are the service
        // id, then the branch id.
        throw new QException(QExceptionCode.E8003, new String[] { serviceId.toString(), branchId.toString() });
    }

    @Override
    public List<Appointment> getAppointmentsForBranch(Integer branchId) throws QException {
        try {
            SecurityUtil.checkPermission("appointment", branchId);
        } catch (AAAException e) {
            throw new QException(QExceptionCode.E1094, new String[] { e.getCurrentUserName(), e.getModule(), "" + branchId });
        }

        return appointmentManager.getAppointments(branchId);
    }

    @Override
    public Appointment getAppointmentForBranch(Integer branchId, Integer appointmentId) throws QException {
        try {
            SecurityUtil.checkPermission("appointment", branchId);
        } catch (AAAException e) {
            throw new QException(QExceptionCode.E1094, new String[] { e.getCurrentUserName(), e.getModule(), "" + branchId });
        }
        // The appointment is looked up by id alone, and only afterwards checked against the branch
        // in the path.
        Appointment appointment = appointmentManager.getAppointment(appointmentId);
        // Compares int values instead of Integer references, so equal ids held in different
        // Integer objects still match.
        if (appointment.getBranchId().intValue() == branchId.intValue()) {
            return appointment;
        }
        // An appointment that exists but belongs to another branch is rejected with E8101 and is
        // never returned to this branch's caller.
        throw new QException(QExceptionCode.E8101, new String[] { appointmentId.toString(), branchId.toString() });
    }

    @Override
    public Appointment createAppointment(Appointment appointment) throws QException {
        return appointmentManager.createAppointment(appointment);
    }

    @Override
    public void addGenericAppointmentEvent(Integer branchId, Integer appointmentId, String eventName, Map<String, Object> parameters)
            throws QException {
        appointmentManager.addGenericAppointmentEvent(branchId, appointmentId, eventName, parameters);
    }

    @Override
    public Appointment getAppointment(Integer appointmentId) throws QException {
        return appointmentManager.getAppointment(appointmentId);
    }

    @Override
    public void updateAppointment(Integer appointmentId, Appointment appointment) throws QException {
        // The status guard runs first. An update that carries a blocked status throws before
        // appointmentManager is called, so nothing is written.
        checkStatus(appointment.getStatus());
        appointmentManager.updateAppointment(appointmentId, appointment, true);
    }

    @Override
    public void deleteAppointment(Integer appointmentId, String userName) throws QException {
        appointmentManager.deleteAppointment(appointmentId, userName);
    }

    @Override
    public Appointment getAppointmentByExternalId(String externalId) throws QException {
        // Uses the String overload of getAppointment, which looks up by external id instead of the
        // numeric appointment id.
        return appointmentManager.getAppointment(externalId);
    }

    @Override
    public List<Appointment> findAppointments(UriInfo uriInfo) throws QException {
        return appointmentManager.findAppointments(uriInfo);
    }

    @Override
    public List<Appointment> findAppointments(Integer branchId, Integer resourceId, Integer resourceGroupId, String fromDate,
            String toDate, String updateTimeFrom, String updateTimeTo, Integer maxResults) throws QException {
        try {
            SecurityUtil.checkPermission("appointment", branchId);
        } catch (AAAException e) {
            throw new QException(QExceptionCode.E1094, new String[] { e.getCurrentUserName(), e.getModule(), "" + branchId });
        }
        return appointmentManager.findAppointments(branchId, resourceId, resourceGroupId, fromDate, toDate, updateTimeFrom,
                updateTimeTo, maxResults);
    }

    @Override
    public GenericCustomer createCustomer(GenericCustomer customer) throws QException {
        return customerServiceTransformer.createCustomer(customer);
    }

    @Override
    public GenericCustomer getCustomer(Long customerId) throws QException {
        return customerServiceTransformer.getCustomer(customerId);
    }

    @Override
    public void updateCustomer(Long customerId, GenericCustomer customer) throws QException {
        customerServiceTransformer.updateCustomer(customerId, customer);
    }

    @Override
    public void deleteCustomer(Long customerId) throws QException {
        customerServiceTransformer.deleteCustomer(customerId);
    }

    @Override
    public void deleteCustomer(Integer customerId) throws QException {
        // longValue yields a primitive long. Only the Long overload can take it after boxing, so
        // this calls deleteCustomer(Long) and does not recurse.
        deleteCustomer(customerId.longValue());
    }

    @Override
    public List<GenericCustomer> findCustomers(UriInfo info) throws QException {
        return customerServiceTransformer.findCustomers(info);
    }

    @Override
    public List<GenericCustomer> identifyCustomers(UriInfo info) throws QException {
        return customerServiceTransformer.identifyCustomers(info);
    }

    @Override
    public List<GenericCustomer> fetchCustomers(List<Long> ids) throws QException {
        return customerServiceTransformer.fetchCustomers(ids);
    }

    @Override
    public List<GenericCustomer> searchCustomers(String searchText) throws QException {
        return customerServiceTransformer.searchCustomers(searchText);
    }

    @Override
    public SystemInformation getSystemInformation() throws QException {
        return branchServiceManager.getSystemInformation();
    }

    @Override
    public List<Appointment> getAppointmentsForCustomer(@PathParam("customerId") Long customerId) throws QException {
        // Only appointments from findTodaysAppointments are returned for the customer, not the
        // customer's full history.
        return appointmentManager.findTodaysAppointments(customerId);
    }

    /**
     * Builds the connector service DTO, taking the id and using the target transaction time as the
     * duration.
     */
    private com.raltarel.qp.api.connectors.dto.AppointmentService serviceJpatoAppointmentService(ServiceJpa jpa) {
        com.raltarel.qp.api.connectors.dto.AppointmentService service = new com.raltarel.qp.api.connectors.dto.AppointmentService();
        service.setId(jpa.getId());
        service.setDuration(jpa.getTargetTransactionTime());
        // handle external name and description

        if (jpa.getExternalName() != null) {
            if (jpa.getExternalName().length() > 0) {
                service.setName(jpa.getExternalName());
            } else {
                service.setName(jpa.getInternalName());
            }
        } else {
            service.setName(jpa.getInternalName());
        }

        // Applies the same rule as the name: a null or empty external description falls back to
        // the internal description.
        if (jpa.getExternalDescription() != null) {
            if (jpa.getExternalDescription().length() > 0) {
                service.setDescription(jpa.getExternalDescription());
            } else {
                service.setDescription(jpa.getInternalDescription());
            }
        } else {
            service.setDescription(jpa.getInternalDescription());
        }
        return service;
    }

    /**
     * Throws E8060, with the status text as its argument, for ARRIVED, CALLED, COMPLETE, NO_SHOW
     * and NEVER_ARRIVED; every other status passes. A switch on a null enum throws
     * NullPointerException, so a null status never reaches the update.
     */
    private void checkStatus(AppointmentStatus status) throws QException {
        switch(status) {
        case ARRIVED:
        case CALLED:
        case COMPLETE:
        case NO_SHOW:
        case NEVER_ARRIVED:
            throw new QException(QExceptionCode.E8060, new String[] { status.toString() });
        default:
            break;
        }

    }
}
