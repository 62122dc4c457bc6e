/*
 * Exposes public REST calls under /api/v2/branches for reserving, confirming and booking
 * appointments, and for listing available dates, times, branches and service groups. Booking calls
 * resolve customers and reject duplicates. They load the branch and services and check that one
 * appointment profile of the branch holds every requested service. The local date and time are
 * turned into a DST-adjusted UTC string in the branch's time zone, a slot duration is computed,
 * and AppointmentController does the booking. The result is then synced and rendered through the
 * public entity mapper. Duration comes either from a bounded customSlotLength matrix parameter or
 * from the services and customer count, and matrix parameters are always read from the path
 * segment named after the call.
 */
package com.raltarel.qp.calendar.rest.pub.v2;

import com.raltarel.qp.api.util.UriInfoUtil;
import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.controller.AppointmentController;
import com.raltarel.qp.calendar.controller.CustomerResolver;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.AppointmentProfileDao;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.dao.ServiceDao;
import com.raltarel.qp.calendar.dao.external.CustomerExternalDao;
import com.raltarel.qp.calendar.manager.AuditManager;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;
import com.raltarel.qp.calendar.rest.dto.MultiCustomerBookingInformationDTO;
import com.raltarel.qp.calendar.rest.dto.MultiServiceBookingInformationDTO;
import com.raltarel.qp.calendar.rest.dto.ServiceGroupDTO;
import com.raltarel.qp.calendar.rest.response.EntityMapper;
import com.raltarel.qp.calendar.sync.AppointmentSync;
import com.raltarel.qp.calendar.sync.CustomerSync;
import com.raltarel.qp.calendar.util.AppointmentTimeZoneConverter;
import com.raltarel.qp.calendar.util.DurationUtil;
import com.raltarel.qp.calendar.util.SettingsUtil;
import com.raltarel.qp.calendar.util.TimeUtil;
import com.raltarel.qp.calendar.util.cache.CacheEvictionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Request scope gives each HTTP request its own instance, so the injected UriInfo and the logger
 * field belong to that single request.
 */
@Component
@Scope("request")
@Path("/api/v2/branches")
public class PubBranchEndpointV2 {

    /**
     * These fragments are joined into messages such as "The matrix parameter customSlotLength is
     * smaller than the configured minimum allowed slot length of 15 minutes".
     */
    private static final String SMALLER = "smaller";
    private static final String GREATER = "greater";
    private static final String MINIMUM = "minimum";
    private static final String MAXIMUM = "maximum";
    private static final String THE_MATRIX_PARAMETER = "The matrix parameter customSlotLength is ";
    private static final String THAN_THE_CONFIGURED = " than the configured ";
    private static final String ALLOWED_SLOT_LENGTH_OF = " allowed slot length of ";
    private static final String MINUTES = " minutes";


    /**
     * Not final, so setLog can replace it.
     */
    Logger log = LoggerFactory.getLogger(PubBranchEndpointV2.class);



    @Autowired
    private CacheEvictionHelper cacheEvictionHelper;
    /**
     * Injected by JAX-RS. Query parameters and the matrix parameters of named path segments are
     * both read from it.
     */
    @Context
    UriInfo uriInfo;
    @Autowired(required = true)
    BranchDao branchDao;
    @Autowired(required = true)
    ServiceDao serviceDao;
    @Autowired(required = true)
    CustomerExternalDao customerDao;
    @Autowired(required = true)
    AppointmentDao appointmentDao;
    @Autowired
    AppointmentController appointmentController;
    @Autowired
    CustomerResolver customerResolver;
    @Qualifier("publicEntityMapper")
    @Autowired
    EntityMapper entityMapper;
    @Autowired
    AppointmentSync appointmentSync;
    @Autowired
    CustomerSync customerSync;
    @Autowired
    AppointmentTimeZoneConverter appointmentTimeZoneConverter;
    @Autowired
    AuditManager auditManager;
    @Autowired
    AppointmentProfileDao appointmentProfileDao;
    @Autowired
    SettingsUtil settingsUtil;


    @POST
    @Path("/appointments/{publicAppointmentId}/confirm")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response confirmAppointmentReservation(@PathParam("publicAppointmentId") String publicAppointmentId,
                                                  MultiCustomerBookingInformationDTO bookingInformationDTO) throws CalException {
        // Confirmation works only on an existing appointment looked up by its public id; an
        // unknown id ends in E142.
        Appointment appt = appointmentDao.findByPublicId(publicAppointmentId);
        if (appt == null) {
            throw new CalException("Specified appointment does not exist", CalExceptionCode.E142);
        }
        // status 10 = reserved
        if (appt != null && appt.getStatus().intValue() != 10) {
            throw new CalException("Specified appointment is not in RESERVED state", CalExceptionCode.E460);
        }

        // Cache entries for the appointment are evicted before customers are resolved or any field
        // changes, so a later exception still leaves them evicted.
        cacheEvictionHelper.wipeAffectedLocalDateTimesFromCache(appt);

        // Uniqueness is checked on the resolved customers, so two request entries that resolve to
        // the same stored customer are rejected with E452.
        List<Customer> identifiedOrCreatedCustomers = customerResolver.identifyAndAssociateCustomers(bookingInformationDTO.getCustomers());
        validateUniqueCustomers(identifiedOrCreatedCustomers);
        appt.setTitle(bookingInformationDTO.getTitle());
        appt.setNotes(bookingInformationDTO.getNotes());
        // status 20 = confirmed
        appt.setStatus(20);
        // The appointment keeps customers as Integer ids, so each resolved id is narrowed with
        // intValue.
        List<Integer> customerIdList = new ArrayList<>();
        for (Customer c : identifiedOrCreatedCustomers) {
            customerIdList.add(c.getId().intValue());
        }
        appt.setCustomers(customerIdList);
        appt.setCustom(bookingInformationDTO.getCustom());
        // The instance returned by update is used from here on, so the audit, the sync and the
        // response all see the persisted state.
        appt = appointmentDao.update(appt);

        // A confirmation is audited and synced as a creation, attributed to "QP-PUBLIC".
        auditManager.auditCreate(appt, "QP-PUBLIC");
        appointmentSync.syncCreatedAppointment(appt);
        // The customers synced here are the ones from the request DTO, not the resolved list.
        customerSync.syncUpdatedCustomers(bookingInformationDTO.getCustomers());

        AppointmentDTO dto = new AppointmentDTO(appt);
        dto.setCustomers(identifiedOrCreatedCustomers);
        // Plain query parameters, not matrix parameters, drive time-zone conversion and entity
        // rendering in this call.
        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
        appointmentTimeZoneConverter.applyTimeZoneFromBranch(dto, params);
        return Response.ok(entityMapper.buildEntity(dto, params)).build();
    }


    @POST
    @Path("/{branchPublicId}/services/{servicePublicId}/dates/{date}/times/{time}/book")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response bookMultiCustomerAppointment(@PathParam("branchPublicId") String branchPublicId,
                                                 @PathParam("servicePublicId") String servicePublicId,
                                                 @PathParam("date") String date, @PathParam("time") String time,
                                                 MultiCustomerBookingInformationDTO bookingInformationDTO) throws CalException  {
        // The try block only logs a CalException at warn level and rethrows it unchanged; other
        // exceptions pass through without this log line.
        try {
            Branch branch = branchDao.findByPublicId(branchPublicId);
            Service service = serviceDao.findByPublicId(servicePublicId);

            // Customers are resolved before the branch and service are checked for null, so
            // resolution runs even when an id does not match anything.
            List<Customer> identifiedOrCreatedCustomers = customerResolver.identifyAndAssociateCustomers(bookingInformationDTO.getCustomers());
            validateUniqueCustomers(identifiedOrCreatedCustomers);
            validateHasBranchAndService(branch, service);
            // The single service is wrapped in a list so the same duration computation and
            // controller method serve both single-service and multi-service booking.
            List<Service> servicesList = new ArrayList<>();
            servicesList.add(service);
            validateThatTimeZoneIsSet(branch);
            // The date and time path strings are read as wall-clock values in the branch's full
            // time zone, which validateThatTimeZoneIsSet has just required to be non-null.
            String dstAdjustedDate = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(date, time, branch.getFullTimeZone());
            // Matrix parameters come from the "book" segment, for example
            // ".../book;customSlotLength=30".
            MultivaluedMap<String, String> matrixParams = UriInfoUtil.getMatrixParameters(uriInfo, "book");
            // In booking calls the customer count is the number of resolved customers. The reserve
            // and availability calls read it from a matrix parameter instead.
            int numberOfCustomers = identifiedOrCreatedCustomers.size();
            Minutes duration = computeDuration(matrixParams, servicesList, numberOfCustomers);
            // The original date string goes to the controller alongside the UTC-adjusted one,
            // together with the request DTO.
            Appointment appointment = appointmentController.bookAppointment(branch, servicesList, duration, identifiedOrCreatedCustomers, dstAdjustedDate, bookingInformationDTO, date);
            appointmentSync.syncCreatedAppointment(appointment);
            customerSync.syncUpdatedCustomers(bookingInformationDTO.getCustomers());
            if (log.isDebugEnabled()) {
                log.debug("Successfully booked appointment for " + appointment.getResource().getId() + " at " + appointment.getStart());
            }
            AppointmentDTO appointmentDto = createAppointmentDto(identifiedOrCreatedCustomers, appointment);
            return Response.ok(entityMapper.buildEntity(appointmentDto, uriInfo.getQueryParameters())).build();
        } catch (CalException e) {
            log.warn("Unable to process appointment booking", e);
            throw e;
        }
    }

    /**
     * Relies on the HashSet size: for resolved customers [A, B, A] the set has 2 entries and the
     * list has 3, so E452 is thrown. An empty list passes.
     */
    private void validateUniqueCustomers(List<Customer> identifiedOrCreatedCustomers) throws CalException {
        HashSet<Customer> uniqueCustomers = new HashSet<>(identifiedOrCreatedCustomers);
        // Duplicates are detected through Customer's equals/hashCode
        if (uniqueCustomers.size() != identifiedOrCreatedCustomers.size() ) {
            throw new CalException("Customers are not unique", CalExceptionCode.E452);
        }
    }

    @POST
    @Path("/{branchPublicId}/dates/{date}/times/{time}/book")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response bookMultiCustomerMultiServiceAppointment(@PathParam("branchPublicId") String branchPublicId,
                                                             @PathParam("date") String date, @PathParam("time") String time,
                                                             MultiServiceBookingInformationDTO servicesAndCustomers)
                                                                throws CalException {
        Branch branch = branchDao.findByPublicId(branchPublicId);

        List<Customer> identifiedOrCreatedCustomers = customerResolver.identifyAndAssociateCustomers(servicesAndCustomers.getCustomers());
        validateUniqueCustomers(identifiedOrCreatedCustomers);
        // Only the public id of each requested service is used later; getServicesFromDatabase
        // replaces the request objects with stored ones.
        List<Service> servicesBeforeFilter = servicesAndCustomers.getServices();
        validateHasServices(servicesBeforeFilter);

        List<Service> services = getServicesFromDatabase(servicesBeforeFilter);

        // The profile check runs on the stored services, so it compares entities loaded by the DAO
        // rather than the request bodies.
        validateThatServicesExistsInSameAppointmentProfile(branch, services);

        validateThatTimeZoneIsSet(branch);
        String dstAdjustedDate = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(date, time, branch.getFullTimeZone());
        MultivaluedMap<String, String> matrixParams = UriInfoUtil.getMatrixParameters(uriInfo, "book");
        int numberOfCustomers = identifiedOrCreatedCustomers.size();
        // The duration covers all requested services for all resolved customers, unless a custom
        // slot length is given.
        Minutes totalDuration = computeDuration(matrixParams, services, numberOfCustomers);
        Appointment appointment = appointmentController.bookAppointment(branch, services, totalDuration,
                identifiedOrCreatedCustomers, dstAdjustedDate, servicesAndCustomers, date);

        appointmentSync.syncCreatedAppointment(appointment);
        customerSync.syncUpdatedCustomers(servicesAndCustomers.getCustomers());
        if (log.isDebugEnabled()) {
            log.debug("Successfully booked appointment for " + appointment.getResource().getId() + " at " + appointment.getStart());
        }
        AppointmentDTO appointmentDto = createAppointmentDto(identifiedOrCreatedCustomers, appointment);

        return Response.ok(entityMapper.buildEntity(appointmentDto, uriInfo.getQueryParameters())).build();
    }

    @POST
    @Path("/{branchPublicId}/dates/{date}/times/{time}/reserve")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response reserveAppointment(@PathParam("branchPublicId") String branchPublicId,
                                       @PathParam("date") String date, @PathParam("time") String time,
                                       MultiServiceBookingInformationDTO servicesDTO) throws CalException {

        // Matrix parameters from the "reserve" segment also serve as the parameter map for
        // time-zone conversion and rendering at the end of this call.
        MultivaluedMap<String, String> matrixParameters = UriInfoUtil.getMatrixParameters(uriInfo, "reserve");
        Branch branch = branchDao.findByPublicId(branchPublicId);

        validateHasServices(servicesDTO.getServices());
        List<Service> services = getServicesFromDatabase(servicesDTO.getServices());
        validateThatServicesExistsInSameAppointmentProfile(branch, services);

        // No customers exist at reservation time, so the count comes from the numberOfCustomers
        // matrix parameter and defaults to 1.
        int numberOfCustomers = getNumberOfCustomers(matrixParameters);
        Minutes duration = computeDuration(matrixParameters, services, numberOfCustomers);
        String dstAdjustedDate = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(date, time, branch.getFullTimeZone());
        // Unlike booking, no customers are resolved or synced; the appointment is synced as
        // reserved.
        Appointment appointment = appointmentController.reserveAppointment(branch, services, duration, dstAdjustedDate, date);

        appointmentSync.syncReservedAppointment(appointment);

        AppointmentDTO dto = new AppointmentDTO(appointment);
        appointmentTimeZoneConverter.applyTimeZoneFromBranch(dto, matrixParameters);
        return Response.ok(entityMapper.buildEntity(dto, matrixParameters)).build();
    }

    @GET
    @Path("/{branchPublicId}/dates")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAvailableAppointmentDates(@PathParam("branchPublicId") String branchPublicId) throws CalException {
        Branch branch = branchDao.findByPublicId(branchPublicId);
        MultivaluedMap<String, String> matrixParams = UriInfoUtil.getMatrixParameters(uriInfo, "dates");
        // The list is null when no servicePublicId is given, and validateHasServices then throws
        // E142 with "No services was defined".
        List<String> servicePublicIds = matrixParams.get("servicePublicId");

        validateHasServices(servicePublicIds);
        List<Service> services = getServicesFromDatabaseByString(servicePublicIds);
        validateThatServicesExistsInSameAppointmentProfile(branch, services);
        
        int numberOfCustomers = getNumberOfCustomers(matrixParams);
        Minutes duration = computeDuration(matrixParams, services, numberOfCustomers);

        // The DAO receives the raw public ids. The loaded services are used only for the profile
        // check and the duration.
        Set<LocalDate> entities = appointmentProfileDao.getAvailableAppointmentDates(branchPublicId, servicePublicIds, duration);

        // The TreeSet keeps the formatted dates in natural string order and drops duplicates.
        SortedSet<String> isoDates = new TreeSet<>();
        for (LocalDate ld : entities) {
            isoDates.add(TimeUtil.formatAsStringWithoutTimezone(ld.toDateTimeAtStartOfDay()));
        }
        return Response.ok(entityMapper.buildArrayResponse(String.class, "dates", isoDates, matrixParams)).build();
    }

    /**
     * Defaults to 1 when the parameter is absent, and uses only the first value when it is
     * repeated: ";numberOfCustomers=3" gives 3. No range check is made, so the parsed value goes
     * straight into the duration computation.
     */
    public int getNumberOfCustomers(MultivaluedMap<String, String> matrixParams) throws CalException {
        int numberOfCustomers = 1;
        if (matrixParams.containsKey("numberOfCustomers")) {
            numberOfCustomers = Integer.parseInt(matrixParams.getFirst("numberOfCustomers"));
        }
        return numberOfCustomers;
    }

    /**
     * Get matrix parameter customSlotLength from matrix parameters and return it as Minutes,
     * or if not present, compute duration from services and customers instead.
     * @param matrixParams the matrix parameters
     * @param services the services
     * @param numberOfCustomers the number of customers
     * @return the duration
     * @throws CalException
     */
    public Minutes computeDuration(MultivaluedMap<String, String> matrixParams, List<Service> services, int numberOfCustomers) throws CalException{

        // The presence of the key alone selects the custom path. The checks then run in order: the
        // setting must be enabled (E530), the value must appear once (E541) and parse as an
        // integer (E510), and it must lie within the configured bounds (E161). For example, with
        // bounds 10 to 60, ";customSlotLength=90" fails the maximum check.
        Minutes duration;
        if (matrixParams.containsKey("customSlotLength")) {
            validateCustomSlotSettingIsAllowed();
            duration = getDurationFromParameter(matrixParams);
            validateCustomSlotLength(duration.getMinutes());
        } else {
            // Without a custom length, how services and customer count combine into minutes is
            // decided by DurationUtil.
            duration = computeDurationFromServicesAndCustomers(services, numberOfCustomers);
        }

        return duration;
    }

    /**
     * Validate that the system setting is enabled.
     * @throws CalException with error code E530 if it is not enabled.
     */
    public void validateCustomSlotSettingIsAllowed() throws CalException {
        if (!settingsUtil.isCustomSlotLengthEnabled()) {
            throw new CalException("customSlotLength is not enabled.", CalExceptionCode.E530);
        }
    }

    /**
     * Parse the customSlotLength matrix parameter as a number of minutes.
     * @param matrixParams containing the duration
     * @return duration as Minutes.
     * @throws CalException when the parameter is repeated, malformed or missing
     */
    private Minutes getDurationFromParameter(MultivaluedMap<String, String> matrixParams) throws CalException {

        // The repeat check runs before getFirst, so ";customSlotLength=15;customSlotLength=30" is
        // rejected instead of silently taking 15.
        validateOnlyOneCustomLengthParameter(matrixParams);

        String requestedSlotLength = matrixParams.getFirst("customSlotLength");
        // A null first value skips parsing and ends in E530 below.
        if (requestedSlotLength != null) {
            int durationInMinutes;
            try {
                // Values such as "abc" or "1.5" end in E510. A negative integer parses and is left
                // to the minimum check.
                durationInMinutes = Integer.parseInt(requestedSlotLength);
            } catch (NumberFormatException exception) {
                throw new CalException("Bad format on customSlotLength", CalExceptionCode.E510);
            }

            return Minutes.minutes(durationInMinutes);
        }

        throw new CalException("Missing matrix parameter: {customSlotLength}", CalExceptionCode.E530);
    }

    private void validateOnlyOneCustomLengthParameter(MultivaluedMap<String, String> matrixParams)
            throws CalException {
        // Precondition: the key is present. This is called only after computeDuration has checked
        // containsKey, because otherwise get would return null.
        if (matrixParams.get("customSlotLength").size() > 1) {
            throw new CalException("Can only serve one customSlotLength", CalExceptionCode.E541);
        }
    }

    /**
     * Both bounds are inclusive: with a minimum of 10 and a maximum of 60, both 10 and 60 are
     * accepted. The minimum is checked first, so a value failing both reports the minimum message.
     */
    void validateCustomSlotLength(int durationInMinutes) throws CalException {
        validateSlotLengthIsNotSmallerThanMinumum(durationInMinutes);
        validateSlotLengthIsNotLargerThanMaximum(durationInMinutes);
    }

    private void validateSlotLengthIsNotSmallerThanMinumum(int durationInMinutes) throws CalException {
        // The minimum is read from settings on each call, so a change to the setting applies to
        // the next request.
        int customSlotLengthMin = settingsUtil.getCustomSlotLengthMin();
        boolean isDurationSmallerThanAllowedMinimum = durationInMinutes < customSlotLengthMin;
        if (isDurationSmallerThanAllowedMinimum) {
            throw new CalException(getCustomSlotLengthValidationErrorMin(customSlotLengthMin), CalExceptionCode.E161);
        }
    }

    private void validateSlotLengthIsNotLargerThanMaximum(int durationInMinutes) throws CalException {
        // The maximum is also read on each call; exceeding it throws the same E161 code as the
        // minimum, and only the message tells them apart.
        int customSlotLengthMax = settingsUtil.getCustomSlotLengthMax();
        boolean isDurationGreaterThanAllowedMaximum = durationInMinutes > customSlotLengthMax;
        if (isDurationGreaterThanAllowedMaximum) {
            throw new CalException(getCustomSlotLengthValidationErrorMax(customSlotLengthMax), CalExceptionCode.E161);
        }
    }

    /**
     * With a minimum of 15 this builds "The matrix parameter customSlotLength is smaller than the
     * configured minimum allowed slot length of 15 minutes".
     */
    private String getCustomSlotLengthValidationErrorMin(int customSlotLengthMin){
        return THE_MATRIX_PARAMETER
                + SMALLER
                + THAN_THE_CONFIGURED
                + MINIMUM
                + ALLOWED_SLOT_LENGTH_OF
                + customSlotLengthMin
                + MINUTES;
    }

    /**
     * With a maximum of 120 this builds "... is greater than the configured maximum allowed slot
     * length of 120 minutes".
     */
    private String getCustomSlotLengthValidationErrorMax(int customSlotLengthMax){
        return THE_MATRIX_PARAMETER
                + GREATER
                + THAN_THE_CONFIGURED
                + MAXIMUM
                + ALLOWED_SLOT_LENGTH_OF
                + customSlotLengthMax
                + MINUTES;
    }

    private Minutes computeDurationFromServicesAndCustomers(List<Service> services, int numberOfCustomers) {

        return Minutes.minutes(DurationUtil.calculateTotalDuration(services, numberOfCustomers));
    }

    @GET
    @Path("/{branchPublicId}/dates/{date}/times")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAvailableAppointmentTimesForDateOnServiceAndBranch(
            @PathParam("branchPublicId") String branchPublicId, @PathParam("date") String date) throws CalException {
        // Works like the dates call but takes the "times" segment and a single date, and returns
        // the DAO's sorted time strings without reformatting them.
        Branch branch = branchDao.findByPublicId(branchPublicId);
        MultivaluedMap<String, String> matrixParams = UriInfoUtil.getMatrixParameters(uriInfo, "times");
        List<String> servicePublicIds = matrixParams.get("servicePublicId");

        validateHasServices(servicePublicIds);
        List<Service> services = getServicesFromDatabaseByString(servicePublicIds);
        validateThatServicesExistsInSameAppointmentProfile(branch, services);

        int numberOfCustomers = getNumberOfCustomers(matrixParams);
        Minutes duration = computeDuration(matrixParams, services, numberOfCustomers);
        SortedSet<String> entities = appointmentProfileDao.getAvailableAppointmentTimesForDate(branchPublicId, servicePublicIds,
                date, duration);
        return Response.ok(entityMapper.buildArrayResponse(String.class, "times", entities, matrixParams)).build();
    }

    @GET
    @Path("/available")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Branch> listAllAvailable() throws CalException {
        // No validation is done here. When no servicePublicId is given, the DAO receives null, and
        // the list is returned directly rather than through the entity mapper.
        MultivaluedMap<String, String> matrixParams = UriInfoUtil.getMatrixParameters(uriInfo, "available");
        List<String> servicePublicIds = matrixParams.get("servicePublicId");
        return branchDao.getAvailableBranches(servicePublicIds);
    }


    @GET
    @Path("/{branchPublicId}/services/groups")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ServiceGroupDTO> getPublicBookableServiceGroups(@PathParam("branchPublicId") String branchPublicId)
            throws CalException {
        // Starts as an empty list so the DAO gets an empty selection rather than null when no
        // servicePublicId is given.
        List<String> selectedServicePublicIds = new ArrayList<>();
        MultivaluedMap<String, String> matrixParams = UriInfoUtil.getMatrixParameters(uriInfo, "groups");
        if (matrixParams.containsKey("servicePublicId")) {
            selectedServicePublicIds = matrixParams.get("servicePublicId");
        }

        return serviceDao.getPublicAvailableServiceGroupsForBranch(branchPublicId, selectedServicePublicIds);
    }

    /**
     * Converts the appointment's times using the request's query parameters, then attaches the
     * resolved customers, which AppointmentDTO(appointment) does not set itself in these calls.
     */
    public AppointmentDTO createAppointmentDto(List<Customer> identifiedOrCreatedCustomers, Appointment appointment) {
        AppointmentDTO appointmentDto = new AppointmentDTO(appointment);
        appointmentTimeZoneConverter.applyTimeZoneFromBranch(appointmentDto, uriInfo.getQueryParameters());
        appointmentDto.setCustomers(identifiedOrCreatedCustomers);
        return appointmentDto;
    }

    /**
     * Checks the branch first, so when both are missing the branch message is reported. Both
     * failures use E142.
     */
    public void validateHasBranchAndService(Branch branch, Service service) throws CalException {
        validateHasBranch(branch);
        validateHasService(service);
    }

    private void validateHasBranch(Branch branch) throws CalException {
        if ( branch == null ) {
            throw new CalException("No branch was identified for the supplied ID", CalExceptionCode.E142);
        }
    }

    private void validateHasService(Service service) throws CalException {
        if ( service == null ) {
            throw new CalException("No service was identified for the supplied ID", CalExceptionCode.E142);
        }
    }

    /**
     * Takes a raw List so it can check both Service lists and public-id String lists. Null and
     * empty give different messages under the same code E142.
     */
    private void validateHasServices(List services) throws CalException {
        if ( services == null ) {
            throw new CalException("No services was defined", CalExceptionCode.E142);
        } else if ( services.isEmpty() ) {
            throw new CalException("Services list must not be empty", CalExceptionCode.E142);
        }
    }

    /**
     * The first profile whose services contain every requested service ends the check. Matching
     * uses List.contains, and so Service equality. For example, with profiles {A, B} and {C}, a
     * request for [A, B] passes and [A, C] fails with E162. A branch with no profiles always
     * fails.
     */
    protected void validateThatServicesExistsInSameAppointmentProfile(Branch branch, List<Service> services) throws CalException {
        List<AppointmentProfile> appointmentProfilesForBranch = appointmentProfileDao.getAppointmentProfilesForBranch(branch.getPublicId());

        for ( AppointmentProfile profile : appointmentProfilesForBranch ) {
            List<Service> appointmentServices = profile.getServices();

            // Reset for each profile and cleared on the first requested service the profile lacks.
            boolean matchingProfileExists = true;
            for ( Service service : services ) {
                if ( !appointmentServices.contains(service) ) {
                    matchingProfileExists = false;
                    break;
                }
            }

            if ( matchingProfileExists ) {
                return;
            }
        }

        throw new CalException("No appointment profile was found that matches the requested services", CalExceptionCode.E162);
    }

    /**
     * Only a null time zone is rejected here with E540; whether the value is a valid zone id is
     * left to TimeUtil.
     */
    private void validateThatTimeZoneIsSet(Branch branch) throws CalException {
        if ( branch.getFullTimeZone() == null ) {
            throw new CalException("Cannot book appointment, Branch has no full time zone specified, e.g. 'Europe/Stockholm' or similar", CalExceptionCode.E540);
        }
    }

    /**
     * Keeps the request order, adding exactly one DAO lookup result per requested service.
     */
    private List<Service> getServicesFromDatabase(List<Service> servicesBeforeFilter) throws CalException {
        List<Service> services = new ArrayList<>();
        for (Service service : servicesBeforeFilter) {
            services.add(serviceDao.findByPublicId(service.getPublicId()));
        }

        return services;
    }

    /**
     * Same as getServicesFromDatabase but keyed by public-id strings from matrix parameters. The
     * order and count of the input are kept.
     */
    private List<Service> getServicesFromDatabaseByString(List<String> servicesIds) throws CalException {
        List<Service> services = new ArrayList<>();
        for (String serviceId : servicesIds) {
            services.add(serviceDao.findByPublicId(serviceId));
        }
        return services;
    }


    /**
     * Each setter replaces its field directly, so dependencies can be supplied without Spring or
     * JAX-RS injection. setSettingsUtil is package-private.
     */
    public void setLog(Logger log) {
        this.log = log;
    }

    public void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    public void setBranchDao(BranchDao dao) {
        this.branchDao = dao;
    }

    public void setServiceDao(ServiceDao serviceDao) {
        this.serviceDao = serviceDao;
    }

    public void setCustomerDao(CustomerExternalDao customerDao) {
        this.customerDao = customerDao;
    }

    public void setAppointmentDao(AppointmentDao appointmentDao) {
        this.appointmentDao = appointmentDao;
    }

    public void setAppointmentController(AppointmentController appointmentController) {
        this.appointmentController = appointmentController;
    }

    public void setCustomerResolver(CustomerResolver customerResolver) {
        this.customerResolver = customerResolver;
    }

    public void setEntityMapper(EntityMapper entityMapper) {
        this.entityMapper = entityMapper;
    }

    public void setAppointmentSync(AppointmentSync appointmentSync) {
        this.appointmentSync = appointmentSync;
    }

    public void setAppointmentTimeZoneConverter(AppointmentTimeZoneConverter appointmentTimeZoneConverter) {
        this.appointmentTimeZoneConverter = appointmentTimeZoneConverter;
    }

    public void setCustomerSync(CustomerSync customerSync) {
        this.customerSync = customerSync;
    }

    public void setAppointmentProfileDao(AppointmentProfileDao appointmentProfileDao) {
        this.appointmentProfileDao = appointmentProfileDao;
    }

    void setSettingsUtil(SettingsUtil settingsUtil) {
        this.settingsUtil = settingsUtil;
    }

}
