package com.raltarel.qp.jiql.core.connectors;

import com.raltarel.qp.api.Branch;
import com.raltarel.qp.api.connectors.dto.Appointment;
import com.raltarel.qp.api.connectors.dto.BranchInformation;
import com.raltarel.qp.api.connectors.dto.GenericCustomer;
import com.raltarel.qp.api.connectors.dto.Service;
import com.raltarel.qp.api.connectors.dto.SystemInformation;
import com.raltarel.qp.api.connectors.dto.TinyBranch;
import com.raltarel.qp.api.connectors.rest.AppointmentService;
import com.raltarel.qp.api.util.TimeUtilV2;
import com.raltarel.qp.core.aaa.exception.AAAException;
import com.raltarel.qp.core.aaa.util.LdapUtil;
import com.raltarel.qp.core.aaa.util.SecurityUtil;
import com.raltarel.qp.core.connectors.transformers.AppointmentServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.CustomerServiceTransformer;
import com.raltarel.qp.core.connectors.transformers.TagServiceTransformer;
import com.raltarel.qp.core.util.BranchMapperUtil;
import com.raltarel.qp.exception.QException;
import com.raltarel.qp.exception.QExceptionCode;
import com.raltarel.qp.jiql.core.BranchManager;
import com.raltarel.qp.jiql.core.cfm.semaphore.BranchInfoBranchSemaphore;
import com.raltarel.qp.jiql.core.domain.app.AppointmentManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Business bean for the AppointmentService REST services
 */
public class AppointmentJiqlServiceBean implements AppointmentService {

    /**
     * Collaborators are injected through the setters below; any left unset stays null and fails
     * with a NullPointerException on first use.
     */
    private AppointmentServiceTransformer appointmentServiceTransformer;
    private CustomerServiceTransformer customerServiceTransformer;
    private BranchManager branchManager;
    private TagServiceTransformer tagServiceTransformer;
    private BranchInfoBranchSemaphore branchInfoBranchSemaphore;
    /**
     * Created here rather than injected, so every instance uses its own default TimeUtilV2 for
     * offset formatting.
     */
    private TimeUtilV2 timeUtilV2 = new TimeUtilV2();
    private AppointmentManager appointmentManager;

    public AppointmentJiqlServiceBean() {
    }

    public void setAppointmentServiceTransformer(AppointmentServiceTransformer appointmentServiceTransformer) {
        this.appointmentServiceTransformer = appointmentServiceTransformer;
    }

    public void setCustomerServiceTransformer(CustomerServiceTransformer customerServiceTransformer) {
        this.customerServiceTransformer = customerServiceTransformer;
    }

    public void setBranchManager(BranchManager branchManager) {
        this.branchManager = branchManager;
    }

    public void setTagServiceTransformer(TagServiceTransformer tagServiceTransformer) {
        this.tagServiceTransformer = tagServiceTransformer;
    }

    public void setAppointmentManager(AppointmentManager appointmentManager) {
        this.appointmentManager = appointmentManager;
    }

    /**
     * This is the only setter marked for autowiring; the other dependencies depend on their
     * setters being called during bean setup.
     */
    @Autowired
    public void setBranchInfoBranchSemaphore(BranchInfoBranchSemaphore branchInfoBranchSemaphore) {
        this.branchInfoBranchSemaphore = branchInfoBranchSemaphore;
    }

    /**
     * Pings the service
     *
     * @return HTTP status code 204 (no content)
     * @throws QException
     */
    public Response ping() throws QException {
        // Does no work and checks no permission, so a 204 only shows that the endpoint is
        // reachable.
        return Response.noContent().build();
    }


    /**
     * Returns only the branches where the current user has the "appointment" module.
     */
    @Override
    public List<TinyBranch> getBranches() throws QException {
        List<TinyBranch> branches = branchInfoBranchSemaphore.getBranches();
        // The branch ids go to the LDAP filter, and the branches it keeps are mapped back to the
        // TinyBranch objects. For example, from branches 1, 2 and 3 with access to 1 and 3,
        // branches 1 and 3 come back.
        return BranchMapperUtil.toTinyBranchList(LdapUtil.getFilteredBranches("appointment", BranchMapperUtil.toIdList(branches)), branches);
    }

    @Override
    public BranchInformation getBranch(Integer branchId) throws QException {
        // Access is checked before any lookup. An AAAException becomes E1094, carrying the user
        // name, the module and the branch id as text.
        try {
            SecurityUtil.checkPermission("appointment", branchId);

        } catch (AAAException e) {
            //user doesn't have access to module "appointment" with given branch
            throw new QException(QExceptionCode.E1094, new String[]{e.getCurrentUserName(), e.getModule(), branchId + ""});
        }

        // The access check alone does not prove that the branch exists, so a missing branch is
        // reported separately as E8001.
        Branch branch = branchManager.getBranch(branchId);
        if (branch == null) {
            throw new QException(QExceptionCode.E8001, new String[]{branchId.toString()});
        }
        BranchInformation dto = new BranchInformation();
        dto.setId(branch.getId());
        dto.setName(branch.getName());
        dto.setDescription(branch.getDescription());
        // The branch must have a time zone. The DTO gets both the formatted offset and the zone
        // ID, so clients can use either.
        dto.setTimeZone(timeUtilV2.timeZoneOffsetAsString(branch.getTimeZone()));
        dto.setTimeZoneID(branch.getTimeZone().getID());
        return dto;
    }

    /**
     * Retrieve a list of services
     *
     * @param branchId
     * @return every bookable service of the branch
     */
    @Override
    public List<com.raltarel.qp.api.connectors.dto.AppointmentService> getServices(Integer branchId) throws QException {
        // Same check as getBranch: no service data is read unless the user has "appointment" on
        // this branch.
        try {
            SecurityUtil.checkPermission("appointment", branchId);

        } catch (AAAException e) {
            //user doesn't have access to module "appointment" with given branch
            throw new QException(QExceptionCode.E1094, new String[]{e.getCurrentUserName(), e.getModule(), branchId + ""});
        }

        List<com.raltarel.qp.api.connectors.dto.AppointmentService> aServices = new ArrayList<>();

        // Only bookable services are listed. Each is converted so its name and description prefer
        // the external values.
        List<com.raltarel.qp.api.connectors.dto.Service> services = tagServiceTransformer.getBookableServices(branchId);
        for (com.raltarel.qp.api.connectors.dto.Service service : services) {
            aServices.add(ServiceDTOtoAppointmentService(service));
        }
        return aServices;
    }

    /**
     * Retrieve a single service
     *
     * @param branchId
     * @param serviceId
     * @return a single service
     */
    @Override
    public com.raltarel.qp.api.connectors.dto.AppointmentService getService(Integer branchId, Integer serviceId) throws QException {
        try {
            SecurityUtil.checkPermission("appointment", branchId);

        } catch (AAAException e) {
            //user doesn't have access to module "appointment" with given branch
            throw new QException(QExceptionCode.E1094, new String[]{e.getCurrentUserName(), e.getModule(), branchId + ""});
        }
        // Goes through the same bookable-service lookup as getServices, so both endpoints apply
        // the same filter.
        return ServiceDTOtoAppointmentService(tagServiceTransformer.getBookableService(branchId, serviceId));
    }

    /**
     * Retrieve a list of appointments for a branch
     *
     * @param branchId
     * @return the appointments of the branch
     */
    @Override
    public List<Appointment> getAppointmentsForBranch(Integer branchId) throws QException {
        // Branch access is checked before the appointments are loaded.
        try {
            SecurityUtil.checkPermission("appointment", branchId);
        } catch (AAAException e) {
            //user doesn't have access to module "appointment" with given branch
            throw new QException(QExceptionCode.E1094, new String[]{e.getCurrentUserName(), e.getModule(), branchId + ""});
        }

        return appointmentServiceTransformer.getAppointments(branchId);
    }

    /**
     * Retrieve a single appointment for a given branch
     *
     * @param branchId
     * @param appointmentId
     * @return a single appointment
     */
    @Override
    public Appointment getAppointmentForBranch(Integer branchId, Integer appointmentId) throws QException {
        try {
            SecurityUtil.checkPermission("appointment", branchId);
        } catch (AAAException e) {
            //user doesn't have access to module "appointment" with given branch
            throw new QException(QExceptionCode.E1094, new String[]{e.getCurrentUserName(), e.getModule(), branchId + ""});
        }

        // The appointment is loaded by id alone, so its branch is compared with the requested one
        // afterwards.
        Appointment appointment = appointmentServiceTransformer.getAppointment(appointmentId);
        // The values are compared with intValue, because == on two Integer objects compares
        // references and can fail for equal ids.
        if (appointment.getBranchId().intValue() == branchId.intValue()) {
            return appointment;
        } else {

            // Throw exception if the appointment is not in the defined branch
            throw new QException(QExceptionCode.E8101, new String[]{appointmentId.toString(), branchId.toString()});
        }
    }

    /**
     * Creates an appointment using the AppointmentServiceTransformer
     *
     * @param appointment it is the model that the appointment has to be created from
     * @return the appointment created
     * @throws QException
     */
    @Override
    public Appointment createAppointment(Appointment appointment) throws QException {
        // Passed straight to the transformer; this method reads and changes nothing.
        return appointmentServiceTransformer.createAppointment(appointment);
    }

    /**
     * Adds a generic event to an appointment.
     *
     * @param branchId      the branch where is the appointment we are looking for
     * @param appointmentId the appointment id
     * @param eventName     the name of the event
     * @param parameters    the parameters of the event
     * @throws QException
     */
    @Override
    public void addGenericAppointmentEvent(Integer branchId, Integer appointmentId, String eventName, Map<String, Object> parameters) throws QException {
        // The branch id is passed along with the appointment id, so the transformer resolves the
        // appointment within that branch.
        appointmentServiceTransformer.addGenericAppointmentEvent(branchId, appointmentId, eventName, parameters);
    }


    /**
     * Gets a single Appointment entity identified by an id.
     *
     * @param appointmentId it is the id of the appointment the customer is looking for
     * @return the Appointment with the provided id
     * @throws QException
     */
    @Override
    public Appointment getAppointment(Integer appointmentId) throws QException {
        return this.appointmentServiceTransformer.getAppointment(appointmentId);
    }

    /**
     * Updates a single appointment, from which values should be updates is obtained from appointment
     *
     * @param appointmentId it is the id of the appointment the customer is looking for
     * @param appointment   it contains the values to update
     * @throws QException
     */
    @Override
    public void updateAppointment(Integer appointmentId, Appointment appointment) throws QException {
        this.appointmentServiceTransformer.updateAppointment(appointmentId, appointment);

    }

    /**
     * Deletes a single appointment, from the appointmentId is looked for the appointment to be deleted
     *
     * @param appointmentId is the id of the appointment to be deleted
     * @param userName      the user name (not used)
     * @throws QException
     */
    @Override
    public void deleteAppointment(Integer appointmentId, String userName) throws QException {
        this.appointmentServiceTransformer.deleteAppointment(appointmentId);

    }

    /**
     * Gets the appointment that has an external id that matches the one provided.
     *
     * @param externalId The external id
     * @return the matching appointment
     * @throws QException
     */
    @Override
    public Appointment getAppointmentByExternalId(String externalId) throws QException {
        // A String argument selects the external-id overload of getAppointment, not the numeric-id
        // lookup used by getAppointment(Integer).
        return this.appointmentServiceTransformer.getAppointment(externalId);
    }


    /**
     * Gets a <code>List</code> of appointments that match the query parameters specified in the UriInfo.
     *
     * @param uriInfo in this parameter is stored the query values to make a list
     * @return the list of available appointments
     * @throws QException
     */
    @Override
    public List<Appointment> findAppointments(UriInfo uriInfo) throws QException {
        // All filtering comes from the query parameters in uriInfo; none are read here.
        return appointmentServiceTransformer.findAppointments(uriInfo);

    }


    /**
     * Search appointments that match the query parameters specified.
     *
     * @param branchId        The branch id or null for all branches.
     * @param resourceId      The resource id or null.
     * @param resourceGroupId The resource group id or null.
     * @param fromDate        Return appointments bookings from date.
     * @param toDate          Return appointments bookings to date.
     * @param updateTimeFrom  Return appointments that have been
     *                        updated after this time.
     * @param updateTimeTo    Return appointments that have been
     *                        updated before this time.
     * @param maxResults      Limitation of number of results to retrieve.
     * @return The list of appointments.
     * @throws QException If something goes wrong during the search operation.
     */
    @Override
    public List<Appointment> findAppointments(Integer branchId, Integer resourceId,
                                              Integer resourceGroupId, String fromDate, String toDate,
                                              String updateTimeFrom, String updateTimeTo,
                                              Integer maxResults) throws QException {
        // The arguments are passed through in order. The dates stay as strings and are parsed by
        // the transformer.
        return appointmentServiceTransformer.findAppointments(branchId, resourceId,
                resourceGroupId, fromDate, toDate, updateTimeFrom, updateTimeTo, maxResults);
    }

    /**
     * @param customer is the GenericCustomer to be created
     * @return the created customer
     * @throws QException
     */
    @Override
    public GenericCustomer createCustomer(GenericCustomer customer) throws QException {
        // Customer writes go through customerServiceTransformer, while customer reads below go
        // through appointmentServiceTransformer.
        return this.customerServiceTransformer.createCustomer(customer);
    }

    /**
     * Gets a single Customer identified by an id.
     *
     * @param customerId is the Id of the customer we are looking for
     * @return the Customer with the provided id
     * @throws QException
     */
    @Override
    public GenericCustomer getCustomer(Long customerId) throws QException {
        // Read through appointmentServiceTransformer, not the customerServiceTransformer used for
        // create, update and delete.
        return appointmentServiceTransformer.getCustomer(customerId);

    }

    /**
     * Updates a single Customer, the id of the customer is the one provided in the path parameter.
     *
     * @param customerId is the id of the customer to be updated
     * @param customer   it contains the updated values
     * @throws QException
     */
    @Override

    public void updateCustomer(Long customerId, GenericCustomer customer) throws QException {
        this.customerServiceTransformer.updateCustomer(customerId, customer);
    }


    /**
     * Deletes a single Customer.
     *
     * @param customerId is the id of the Customer to be deleted
     * @throws QException
     */
    @Override
    public void deleteCustomer(Long customerId) throws QException {
        this.customerServiceTransformer.deleteCustomer(customerId);
    }

    @Override
    public void deleteCustomer(Integer customerId) throws QException {
        deleteCustomer(customerId.longValue());
    }

    /**
     * Gets a list of Customers that match the query parameters defined in the UriInfo.
     *
     * @param info required query parameters to get a list
     * @return a list of customers
     * @throws QException
     */
    @Override
    public List<GenericCustomer> findCustomers(UriInfo info) throws QException {
        return appointmentServiceTransformer.findCustomers(info);

    }

    /**
     * Gets a list of Customers that match the given search text.
     *
     * @param searchText
     * @return a list of customers
     * @throws QException
     */
    @Override
    public List<GenericCustomer> searchCustomers(String searchText) throws QException {
        // The search text is passed unchanged; no trimming or length check is done here.
        return appointmentServiceTransformer.searchCustomers(searchText);
    }


    /**
     * Gets a list of Customers that match the query parameters defined in the UriInfo.
     *
     * @param info required query parameters to get a list
     * @return a list of customers
     * @throws QException
     */
    @Override
    public List<GenericCustomer> identifyCustomers(UriInfo info) throws QException {
        return this.appointmentServiceTransformer.identifyCustomers(info);
    }

    /**
     * Gets a List of Customers that match the customerIds list.
     *
     * @param ids it is a list of Customers ids
     * @return a list of customers
     * @throws QException
     */
    @Override
    public List<GenericCustomer> fetchCustomers(List<Long> ids) throws QException {
        // The ids list is passed as given; this method does not remove duplicates or check for an
        // empty list.
        return this.appointmentServiceTransformer.fetchCustomers(ids);
    }


    @Override
    public SystemInformation getSystemInformation() throws QException {
        // Comes from the same branch semaphore used by getBranches.
        return this.branchInfoBranchSemaphore.getSystemInformation();
    }


    /**
     * Gets today's appointments for a customer.
     * @param customerId the id of the customer
     * @return a list of appointments
     * @throws QException
     */
    @Override
    public List<Appointment> getAppointmentsForCustomer(Long customerId) throws QException {
        // Only today's appointments are returned, as the manager method name states.
        return appointmentManager.getTodaysAppointmentByCustomer(customerId);
    }

    /**
     * Transform
     * com.raltarel.qp.api.connectors.dto.Service
     * to
     * com.raltarel.qp.api.connectors.dto.AppointmentService
     *
     * @param dto the com.raltarel.qp.api.connectors.dto.Service to be transformed
     * @return the transformed com.raltarel.qp.api.connectors.dto.AppointmentService
     */
    private static com.raltarel.qp.api.connectors.dto.AppointmentService ServiceDTOtoAppointmentService(Service dto) {
        com.raltarel.qp.api.connectors.dto.AppointmentService service = new com.raltarel.qp.api.connectors.dto.AppointmentService();

        service.setId(dto.getId());

        // The external name is used only when it is non-null and non-empty. For example, an
        // external name "" with internal name "Loans" gives "Loans".
        if (dto.getExternalName() != null) {
            if (dto.getExternalName().length() > 0) {
                service.setName(dto.getExternalName());
            } else {
                service.setName(dto.getInternalName());
            }
        } else {
            service.setName(dto.getInternalName());
        }

        // Same fallback as the name: a null or empty external description falls back to the
        // internal one, which may itself be null.
        if (dto.getExternalDescription() != null) {
            if (dto.getExternalDescription().length() > 0) {
                service.setDescription(dto.getExternalDescription());
            } else {
                service.setDescription(dto.getInternalDescription());
            }
        } else {
            service.setDescription(dto.getInternalDescription());
        }
        return service;
    }
}
