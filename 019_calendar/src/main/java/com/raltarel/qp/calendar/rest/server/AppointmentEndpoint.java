/*
 * Serves the REST operations for appointments: create, read, list, search, update and delete, plus
 * per-appointment and period-wide audit history and a manual sync trigger. Create and update share
 * a path: validate the request, turn the branch-local wall-clock times into UTC, persist through
 * the DAO, record an audit entry, clear the blocking-appointment cache for global blocking
 * appointments, then hand the result to the sync component. Reads load entities, attach customers,
 * shift times into the requested branch zone and render JSON through the entity mapper. The
 * current request's query parameters are passed to the DAO, the time-zone converter and the mapper
 * alike.
 */
package com.raltarel.qp.calendar.rest.server;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.controller.CustomerResolver;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.BranchDao;
import com.raltarel.qp.calendar.dao.ServiceDao;
import com.raltarel.qp.calendar.dao.external.CustomerExternalDao;
import com.raltarel.qp.calendar.manager.AuditManager;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.model.Audit;
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.resourceresolver.ResourceResolver;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;
import com.raltarel.qp.calendar.rest.dto.AuditEventDTO;
import com.raltarel.qp.calendar.rest.response.EntityMapper;
import com.raltarel.qp.calendar.sync.AppointmentSync;
import com.raltarel.qp.calendar.util.AppointmentCustomerHelper;
import com.raltarel.qp.calendar.util.AppointmentTimeZoneConverter;
import com.raltarel.qp.calendar.util.ResponseBuilder;
import com.raltarel.qp.calendar.util.SettingsUtil;
import com.raltarel.qp.calendar.util.TimeUtil;
import com.raltarel.qp.calendar.util.cache.CacheEvictionHelper;
import com.raltarel.qp.core.aaa.util.SecurityUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeFieldType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Request scope gives each HTTP request its own instance, so the injected UriInfo and its query
 * parameters always belong to the request being served.
 */
@Component
@Scope("request")
@Path("/v1/appointments")
public class AppointmentEndpoint {

    private static final Logger log = LoggerFactory.getLogger(AppointmentEndpoint.class);

    @Autowired
    private CacheEvictionHelper cacheEvictionHelper;

    /**
     * Injected by JAX-RS for the current request; nearly every handler reads its query parameters
     * and passes them on to the DAO, the converter or the mapper.
     */
    @Context
    UriInfo uriInfo;

    @Autowired
    AppointmentDao appointmentDao;

    @Autowired
    BranchDao branchDao;

    @Autowired
    ServiceDao serviceDao;

    @Autowired
    CustomerExternalDao customerDao;

    /**
     * The bean named internalEntityMapper builds every JSON body returned below, either as a
     * single entity or as a named array.
     */
    @Autowired
    @Qualifier("internalEntityMapper")
    EntityMapper entityMapper;

    @Autowired
    AppointmentSync appointmentSync;

    @Autowired
    SettingsUtil settingsUtil;

    @Autowired
    CustomerResolver customerResolver;

    @Autowired
    AppointmentCustomerHelper appointmentCustomerHelper;

    @Autowired
    AppointmentTimeZoneConverter appointmentTimeZoneConverter;

    @Autowired
    @Qualifier("defaultResourceResolver")
    ResourceResolver resourceResolver;

    @Autowired
    AuditManager auditManager;

    /**
     * The full query map drives three things: the DAO filter, the zone the times are shown in, and
     * how the mapper renders the list.
     */
    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response find() throws CalException {
        Map<String,List<String>> params =  uriInfo.getQueryParameters();
        List<Appointment> all = appointmentDao.search(params);
        List<AppointmentDTO> dtoList = appointmentCustomerHelper.enrichWithCustomers(all);
        appointmentTimeZoneConverter.applyTimeZoneFromBranch(dtoList, params);
        return Response.ok(entityMapper.buildArrayResponse(AppointmentDTO.class, "appointmentList", dtoList,params)).build();
    }

    /**
     * Checks run from cheapest to most costly: branch presence, branch lookup, customer
     * resolution, time order, then past start. The first failure returns 400 and nothing is saved.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(final AppointmentDTO entity) throws CalException {

        // First, validate that Appointment creation is valid (if not, return
        // Bad Request)
        if (branchMissingForNonBlockingAppointment(entity)) {
            return ResponseBuilder.badRequest("error.cannot.create.appointment.without.branch",
                    "Cannot create an appointment that is not blocking without a branch");
        }

        // Lookup the Branch given in the request, if any
        Branch branch = null;
        // Only the branch id from the request is used; all branch data comes from the stored
        // record.
        if (entity.getBranch() != null) {
            branch = branchDao.findById(entity.getBranch().getId());
        }
        // Catches a branch id that points to no stored branch. A non-blocking appointment is
        // rejected, but a blocking one goes on with no branch and is treated as global.
        if (branch == null && !entity.getBlocking()) {
            return ResponseBuilder.badRequest("error.cannot.create.appointment.without.branch",
                    "Cannot create an appointment that is not blocking without a branch");
        }

        // If entity has customers, identify and associate them
        if (entity.getCustomers() != null) {
            // Customers are resolved before the time checks, so this runs even for requests that
            // are rejected a few lines later.
            entity.setCustomers(customerResolver.identifyAndAssociateCustomers(entity.getCustomers()));
        }

        // We have to have a valid start (< end)
        if (!validateStartBeforeEnd(entity)) {
            return ResponseBuilder.badRequest("error.cannot.create.appointment.start.after.end", "Cannot create an appointment [{0} - {1}], start must be before end", entity.getStart(), entity.getEnd());

        }

        // Since Appointments are booked in the TimeZone of a branch,
        // get the TimeZone
        TimeZone timeZoneToUse = TimeZone.getDefault();
        if (branch != null) {
            timeZoneToUse = branch.getFullTimeZone();
        }

        // Start of an Appointment has to be in the future
        // (time zone of the branch if branch exists)
        if (isAppointmentStartInThePast(entity, timeZoneToUse)) {
            // The branch's current time is fetched again only so the error message can show it.
            Calendar branchTime = TimeUtil.getCurrentTimeInTimeZoneOfBranch(timeZoneToUse);
            return ResponseBuilder.badRequest("error.cannot.create.appointment.past",
                    "Cannot create an appointment [{0} - {1}] that starts in the past. Local time of branch is {2}", entity.getStart(), entity.getEnd(), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                            .format(branchTime.getTime()));
        }

        // We've now checked that an Appointment without branch only can be
        // blocking
        // Now we can save the Appointment to the database and audit save
        Appointment appointment = new Appointment(entity);
        // A status of 0 defaults to 20
        appointment.setStatus((appointment.getStatus() == 0) ? 20 : appointment.getStatus());

        // Overwrites the times copied into the appointment with UTC values built from the
        // request's local wall-clock times. The multi-day check reads these converted values back
        // into the zone, so this step must come first.
        adjustStartAndEndTimeToUTCRelativeBranch(entity, timeZoneToUse, appointment);
        appointment.setBranch(branch);

        // Unlike the other rejections, this one returns a plain-text body rather than a
        // ResponseBuilder error.
        if (isInvalidMultiDay(appointment, timeZoneToUse))
            return Response.status(Status.BAD_REQUEST).
                    entity("Cannot create an Appointment spanning multiple dates having a Service. Only appointments without services can span multiple days").build();


        // Save the appointment and audit it
        appointment = appointmentDao.createAppointment(appointment);
        // The audit entry is written after the save, so it records the appointment as the DAO
        // returned it.
        String username = SecurityUtil.getCurrentUserName();
        auditManager.auditCreate(appointment, username);


        // If this is a global blocking Appointment, invalidate the
        // blocking appointment cache
        invalidateCacheIfGlobalAppointment(appointment);

        // Sync the created Appointment to Orchestra
        appointmentSync.syncCreatedAppointment(appointment);

        // Return Appointment
        AppointmentDTO appointmentDTO = appointmentCustomerHelper.enrichWithCustomer(appointment);
        // The DTO is built from the saved appointment, so the branch looked up earlier is set on
        // it again before rendering.
        appointmentDTO.setBranch(branch); // Reapply Branch into DTO
        // Services in the request may carry only an id. Their names are filled in before the
        // response is rendered.
        enrichWithServiceNames(appointmentDTO);
        appointmentTimeZoneConverter.applyTimeZoneFromBranch(appointmentDTO, uriInfo.getQueryParameters());
        return Response.ok(entityMapper.buildEntity(appointmentDTO, uriInfo.getQueryParameters())).build();
    }

    /**
     * A pure request check that runs before any database lookup, so a non-blocking request with no
     * branch at all costs no queries.
     */
    private boolean branchMissingForNonBlockingAppointment(AppointmentDTO entity) {
        return !entity.getBlocking() && entity.getBranch() == null;
    }

    /**
     * Only appointments that have at least one service are limited to a single day. Both times are
     * moved into the zone and their day-of-month fields compared: 23:00 on the 3rd to 01:00 on the
     * 4th gives 3 against 4 and is rejected, while an appointment with no services may span days.
     */
    private boolean isInvalidMultiDay(Appointment appointment, TimeZone timeZone) {
        if (!(appointment.getServices() == null || appointment.getServices().size() == 0)) {
            DateTime start = TimeUtil.toDateTimeInTimeZone(appointment.getStart(), timeZone);
            DateTime end = TimeUtil.toDateTimeInTimeZone(appointment.getEnd(), timeZone);
            if (start.get(DateTimeFieldType.dayOfMonth()) != end.get(DateTimeFieldType.dayOfMonth())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A null start or end fails, and so does an equal pair, which rules out zero-length
     * appointments. The String comparison orders the values only while both use the same layout,
     * for example T09:00 against T10:00 on the same day.
     */
    private boolean validateStartBeforeEnd(AppointmentDTO entity) {
        if (entity.getStart() == null || entity.getEnd() == null) {
            return false;
        }
        if (entity.getStart().compareTo(entity.getEnd()) >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Characters 0 to 9 of the start give the date and 11 to 15 give HH:mm, so seconds are
     * ignored. That wall-clock time is turned into a UTC instant for the zone and compared with
     * now. create calls validateStartBeforeEnd first, so start is not null here.
     */
    private boolean isAppointmentStartInThePast(AppointmentDTO entity, TimeZone timeZone) {
        Calendar currentTimeInTimeZoneOfBranch = TimeUtil.getCurrentTimeInTimeZoneOfBranch(timeZone);
        String adjustedStartUtc = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(entity.getStart().substring(0, 10), entity.getStart().substring(11, 16), timeZone);
        Calendar startTime = TimeUtil.toCalendar(adjustedStartUtc);
        if (startTime.compareTo(currentTimeInTimeZoneOfBranch) < 0) {
            return true;
        }
        return false;
    }

    /**
     * A null zone leaves the times exactly as they were copied from the request. Only the date and
     * HH:mm parts are read, as in isAppointmentStartInThePast.
     */
    private void adjustStartAndEndTimeToUTCRelativeBranch(AppointmentDTO entity, TimeZone timeZone, Appointment appointment) {
        if (timeZone != null) {
            String adjustedStartUtc = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(entity.getStart().substring(0, 10), entity.getStart().substring(11, 16), timeZone);
            String adjustedEndUtc = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(entity.getEnd().substring(0, 10), entity.getEnd().substring(11, 16), timeZone);
            appointment.setStart(adjustedStartUtc);
            appointment.setEnd(adjustedEndUtc);
        }
    }

    /**
     * Global means blocking with no resource or no branch. A blocking appointment that has a
     * branch but no resource therefore still clears the whole cache.
     */
    private void invalidateCacheIfGlobalAppointment(Appointment appointment) {
        if ((appointment.getResource() == null || appointment.getBranch() == null) && appointment.getBlocking()) {
            appointmentDao.invalidateBlockingAppointmentCache();
            if (log.isDebugEnabled()) {
                log.debug("Invalidated entire Blocking Appointment Cache since created appointment is global/blocking one");
            }
        }

    }

    /**
     * Issues one service lookup for each service that has no name; named services are left as they
     * are.
     */
    private void enrichWithServiceNames(AppointmentDTO appointmentDTO) throws CalException {
        // Return the names of the services
        if (appointmentDTO.getServices() != null) {
            for (Service s : appointmentDTO.getServices()) {
                if (s.getName() == null) {
                    s.setName(((Service) serviceDao.findById(s.getId())).getName());
                }
            }
        }
    }

    /**
     * The digits-only pattern keeps literal segments such as search, sync, publicid and history
     * from matching this path.
     */
    @DELETE
    @Path("/{id:[0-9][0-9]*}")
    public Response deleteById(@PathParam("id") Long id) throws CalException {
        Appointment entity = (Appointment) appointmentDao.findById(id);
        return deleteAppointment(entity);
    }

    /**
     * A missing appointment gives 404. A successful delete returns 204 with no body.
     */
    private Response deleteAppointment(Appointment entity) throws CalException{
        if (entity == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // Take copy of data before deletion
        Integer qpId = entity.getQpId();
        String publicId = entity.getPublicId();
        // Stays null when the appointment has no resource; the sync call receives it as null.
        Long resourceId = null;
        if (entity.getResource() != null) {
            resourceId = entity.getResource().getId();
        }

        // Delete the Appointment
        Appointment dbAppointment = (Appointment) appointmentDao.findById(entity.getId());
        String username = SecurityUtil.getCurrentUserName();
        auditManager.auditDelete(dbAppointment, username);
        // The audit runs before this delete so it still sees the row. The sync that follows uses
        // only the values copied above, because the record is gone by then.
        appointmentDao.deleteById(entity.getId());

        // Sync the deletion to Orchestra
        appointmentSync.syncDeletedAppointmentToOrchestra(qpId, entity.getId(), publicId, resourceId, this.getUserName(dbAppointment));

        return Response.noContent().build();
    }

    /**
     * Returns null for a null appointment, so a record that vanished between the lookups still
     * lets sync proceed.
     */
    private String getUserName(Appointment appointment) {
        if(appointment == null) return null;
        return appointment.getUserName();
    }

    /**
     * Returns 404 for an unknown id. Otherwise it returns the appointment with customers attached
     * and times in the zone chosen by the query parameters.
     */
    @GET
    @Path("/{id:[0-9][0-9]*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response findById(@PathParam("id") Long id) throws CalException {
        Appointment entity = (Appointment) appointmentDao.findById(id);
        if (entity == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        AppointmentDTO appointmentDTO = appointmentCustomerHelper.enrichWithCustomer(entity);
        appointmentTimeZoneConverter.applyTimeZoneFromBranch(appointmentDTO, uriInfo.getQueryParameters());
        return Response.ok(entityMapper.buildResponse(appointmentDTO, "appointment", uriInfo.getQueryParameters())).build();
    }

    /**
     * Same response as findById, but the lookup uses the public identifier from the path.
     */
    @GET
    @Path("/publicid/{publicId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response findByPublicId(@PathParam("publicId") String publicId) throws CalException {
        Appointment entity = appointmentDao.findByPublicId(publicId);
        if (entity == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        AppointmentDTO appointmentDTO = appointmentCustomerHelper.enrichWithCustomer(entity);
        appointmentTimeZoneConverter.applyTimeZoneFromBranch(appointmentDTO, uriInfo.getQueryParameters());
        return Response.ok(entityMapper.buildResponse(appointmentDTO, "appointment", uriInfo.getQueryParameters())).build();
    }

    /**
     * Same pipeline as find, except that the DAO's getAll reads the query map instead of search.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listAll() throws CalException {
        Map<String,List<String>> params =  uriInfo.getQueryParameters();
        List<Appointment> all = appointmentDao.getAll(params);
        List<AppointmentDTO> dtoList = appointmentCustomerHelper.enrichWithCustomers(all);
        appointmentTimeZoneConverter.applyTimeZoneFromBranch(dtoList, params);
        return Response.ok(entityMapper.buildArrayResponse(AppointmentDTO.class, "appointmentList", dtoList,params)).build();
    }

    /**
     * The rule for past starts differs from create: an unchanged start may stay in the past. Time
     * conversion happens on the request DTO before any validation, so every check compares
     * converted values.
     */
    @PUT
    @Path("/{id:[0-9][0-9]*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("id") Long id, final AppointmentDTO entity) throws CalException {

        // If entity not found in db, return not found code
        Appointment dbAppointment = (Appointment) appointmentDao.findById(id);
        if (dbAppointment == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Copied before anything changes so the audit can compare old and new. The cache eviction
        // that follows uses the still-stored times, clearing the dates of the slot the appointment
        // is leaving.
        Appointment oldDbAppointment = new Appointment(dbAppointment);

        // Copy parsed entity into managed one, we need to set the identifier
        entity.setId(id);

        // Wipe the affected local date times from the cache
        cacheEvictionHelper.wipeAffectedLocalDateTimesFromCache(dbAppointment);

        // Make sure we do not accept updates to qpId on appointment
        if (dbAppointment.getQpId() != null) {
            // A stored qpId always overrides the request's value. When none is stored, whatever
            // the request sends is kept.
            entity.setQpId(dbAppointment.getQpId());
        }

        // Read once and reused for the time conversion and for rendering the response.
        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
        adjustAppointmentTimeOnUpdate(entity, params);

        if (!validateStartBeforeEnd(entity)) {
            // Start at or after end, or a missing time, is rejected with both times shown to the
            // minute.
            return ResponseBuilder.badRequest("error.cannot.create.appointment.past", "Cannot create an appointment [{0} - {1}], start must be before end", TimeUtil.formatToMinuteFromString(entity.getStart()),
                    TimeUtil.formatToMinuteFromString(entity.getEnd()));
        }

        // When updating an appointment, the start time may stay in the
        // past if it is unchanged. However if the start time has
        // changed, it cannot be in the past as seen in local time.
        if (!validateStartEnd(dbAppointment, entity)) {
            // Fails only when the start has moved to a time earlier than now; see
            // validateStartEnd.
            return ResponseBuilder.badRequest("error.cannot.update.appointment.past", "Cannot update appointment [{0} - {1}], the start time cannot be in the past in the local time of the Branch", TimeUtil.formatToMinuteFromString(entity
                .getStart()), TimeUtil.formatToMinuteFromString(entity.getEnd()));
        }

        // Built from the converted DTO, so the values handed to the DAO are the UTC forms.
        Appointment appointmentToSave = new Appointment(entity);
        // The multi-day check on update uses the zone of the stored branch, or the default zone without one.
        if (isInvalidMultiDay(appointmentToSave, getStoredBranchTimeZone(dbAppointment))) {
            // Plain-text 400 when an appointment with services would cross a day boundary in the
            // stored branch's zone.
            return Response.status(Status.BAD_REQUEST).
                    entity("Cannot update an Appointment spanning multiple dates having a Service. Only appointments without services can span multiple days").build();
        }

        // The persisted result is audited against the snapshot taken before the changes, then used
        // for cache clearing, sync and the response.
        dbAppointment = appointmentDao.update(appointmentToSave);
        String username = SecurityUtil.getCurrentUserName();
        auditManager.auditUpdate(dbAppointment, oldDbAppointment, username);

        // If this is a global blocking Appointment, invalidate the
        // blocking appointment cache
        invalidateCacheIfGlobalAppointment(dbAppointment);

        // Sync to Orchestra
        appointmentSync.syncUpdatedAppointment(dbAppointment);

        // Return the updated Appointment
        AppointmentDTO appointmentDTO = appointmentCustomerHelper.enrichWithCustomer(dbAppointment);
        // Times are shifted back into the zone chosen by the query parameters before rendering, as
        // the GET handlers do.
        appointmentTimeZoneConverter.applyTimeZoneFromBranch(appointmentDTO, params);
        return Response.ok(entityMapper.buildEntity(appointmentDTO, params)).build();
    }

    /**
     * An unchanged start, compared to the minute, is accepted even if it now lies in the past, so
     * an appointment that has already begun can still be edited. A changed start must not be
     * earlier than the current time in the zone of the stored branch, not the branch in the
     * request, or in the default zone when no branch is stored.
     */
    private boolean validateStartEnd(Appointment dbAppointment, AppointmentDTO entity) {
        if(TimeUtil.isSameMinute(dbAppointment.getStart(),entity.getStart())) return true;

        Calendar currentTimeInTimeZoneOfBranch = TimeUtil.getCurrentTimeInTimeZoneOfBranch(getStoredBranchTimeZone(dbAppointment));
        if (TimeUtil.formatToMinuteFromString(entity.getStart()).compareTo(TimeUtil.fromCalendar(currentTimeInTimeZoneOfBranch)) < 0) {
            return false;
        }
        return true;
    }

    /**
     * Falls back to the JVM default zone when the appointment has no stored branch.
     */
    private TimeZone getStoredBranchTimeZone(Appointment appointment) {
        return appointment.getBranch() != null ? appointment.getBranch().getFullTimeZone() : TimeZone.getDefault();
    }

    /**
     * Picks the zone used to turn local request times into UTC, in order of precedence: a
     * timeZoneBranchId query parameter, then the branch in the request body, then plain UTC
     * conversion. Only one case applies to each request.
     */
    private void adjustAppointmentTimeOnUpdate(AppointmentDTO entity, MultivaluedMap<String, String> params) throws CalException {

        if (params.containsKey("timeZoneBranchId")) {
            String branchTzIdString = params.getFirst("timeZoneBranchId");
            // A parameter that is present but has a null first value leaves the times exactly as
            // sent, with no conversion at all.
            if (branchTzIdString != null) {
                try {
                    Branch tzBranch = branchDao.findById(Long.parseLong(branchTzIdString));
                    // An unknown branch id, or a branch with no zone, fails with E410 before any
                    // time is changed.
                    if (tzBranch == null || tzBranch.getFullTimeZone() == null) {
                        throw new CalException("No Branch identified by timeZoneBranchId " + branchTzIdString + " or branch had no TimeZone set." , CalExceptionCode.E410);
                    }
                    String adjustedStartUtc = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(entity.getStart().substring(0, 10), entity.getStart().substring(11, 16), tzBranch.getFullTimeZone());
                    String adjustedEndUtc = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(entity.getEnd().substring(0, 10), entity.getEnd().substring(11, 16), tzBranch.getFullTimeZone());
                    entity.setStart(adjustedStartUtc);
                    entity.setEnd(adjustedEndUtc);

                } catch (NumberFormatException e) {
                    // A non-numeric timeZoneBranchId, such as "abc", becomes a CalException with
                    // E161 instead of a raw NumberFormatException.
                    throw new CalException("The supplied query parameter 'timeZoneBranchId' could not be parsed into a number", CalExceptionCode.E161);
                }
            }
        } else if (entity.getBranch() != null && entity.getBranch().getFullTimeZone() != null) { // Since Appointments are booked in the TimeZone of a branch,
            // get the TimeZone and convert to UTC before storage
            Branch dbBranch = branchDao.findById(entity.getBranch().getId());
            // The zone comes from the stored branch found by the request's branch id. The zone in
            // the request body only decides whether this case applies.
            String adjustedStartUtc = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(entity.getStart().substring(0, 10), entity.getStart().substring(11, 16), dbBranch.getFullTimeZone());
            String adjustedEndUtc = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(entity.getEnd().substring(0, 10), entity.getEnd().substring(11, 16), dbBranch.getFullTimeZone());
            entity.setStart(adjustedStartUtc);
            entity.setEnd(adjustedEndUtc);
        }
        // Else we store the timezone in UTC which is the default for times
        else {
            // With no branch zone available, both values go through TimeUtil.toUTC instead of the
            // date and HH:mm rebuild.
            entity.setStart(TimeUtil.toUTC(entity.getStart()));
            entity.setEnd(TimeUtil.toUTC(entity.getEnd()));
        }
    }

    /**
     * Filters by customer id together with the query parameters; the rest of the pipeline is the
     * same as listAll.
     */
    @GET
    @Path("/customer/{customerId}/appointments")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAppointmentsForCustomer(@PathParam("customerId") Long customerId) throws CalException {
        Map<String,List<String>> params =  uriInfo.getQueryParameters();
        List<Appointment> appointments = appointmentDao.getAppointmentsForCustomer(customerId,params);
        List<AppointmentDTO> dtoList = appointmentCustomerHelper.enrichWithCustomers(appointments);
        appointmentTimeZoneConverter.applyTimeZoneFromBranch(dtoList, params);
        return Response.ok(entityMapper.buildArrayResponse(AppointmentDTO.class, "appointmentList", dtoList,params)).build();
    }

    @GET
    @Path("/service/{serviceId}/appointments")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAppointmentsForService(@PathParam("serviceId") Long serviceId) throws CalException {
        Map<String,List<String>> params =  uriInfo.getQueryParameters();
        // The result of the service lookup is passed to the DAO as it is, together with the query
        // parameters.
        Service service = (Service) serviceDao.findById(serviceId);
        List<Appointment> appointments = appointmentDao.getAppointmentsForService(service,params);
        List<AppointmentDTO> dtoList = appointmentCustomerHelper.enrichWithCustomers(appointments);
        appointmentTimeZoneConverter.applyTimeZoneFromBranch(dtoList, params);
        return Response.ok(entityMapper.buildArrayResponse(AppointmentDTO.class, "appointmentList", dtoList,params)).build();
    }

    @POST
    @Path("/sync")
    public Response syncAppointments() throws CalException {
        // Runs the sync component's full synchronisation and returns a fixed text confirmation.
        appointmentSync.sync();
        return Response.ok("Appointments synced from Orchestra").build();
    }

    // AUDITING

    /**
     * Get history (audit information) for a specific appointment.
     *
     * @param id
     *            appointment identifier
     * @return Response OK if appointment history found, NOT_FOUND otherwise
     * @throws CalException
     */
    @GET
    @Path("/{id:[0-9][0-9]*}/history")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAppointmenthistoryById(@PathParam("id") Long id) throws CalException {
        List<Audit> auditEvents  = auditManager.getAuditInformationForAppointment(id);

        // A null or empty list gives 404, so an appointment with no audit entries cannot be told
        // apart from an unknown one.
        if (auditEvents != null && auditEvents.size() != 0) {
            List<AuditEventDTO> dtoList = new ArrayList<AuditEventDTO>();
            for (Audit event : auditEvents) {
                dtoList.add(new AuditEventDTO(event));
            }
            return Response.ok(entityMapper.buildArrayResponse(AuditEventDTO.class, "history", dtoList, uriInfo.getQueryParameters())).build();
        }
        return Response.status(Response.Status.NOT_FOUND).build();
    }

    /**
     * Returns audit information for Appointments between start and end
     * depending on the operation, optionally limited to a branch.
     *
     * @param start
     *            start of the period
     * @param end
     *            end of the period
     * @param operation
     *            the audited operation
     * @param qpBranchId
     *            QP id of the branch, used together with maxResults
     * @param maxResults
     *            maximum number of results, used together with qpBranchId
     * @return an array of appointment audit information
     * @throws CalException
     */
    @GET
    @Path("/history")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAppointmentHistory(
            @QueryParam("start") String start,
            @QueryParam("end") String end,
            @QueryParam("operation") String operation,
            @QueryParam("qpBranchId") Integer qpBranchId,
            @QueryParam("maxResults") Integer maxResults) throws CalException {

        List<Audit> auditEvents = null;
        // The branch filter and result cap apply only when both are given. The branch's QP id is
        // turned into its internal id for the audit query; with either one missing, only start,
        // end and operation filter the results.
        if(qpBranchId != null && maxResults != null){
            Branch branch = branchDao.findByQpId(qpBranchId);
            auditEvents = auditManager.findAuditInformationForAppointments(start, end, operation, branch.getId(), maxResults);
        }else{
            auditEvents = auditManager.findAuditInformationForAppointments(start, end, operation);
        }

        // Each audit record becomes one DTO, in the order returned, under the array name history.
        List<AuditEventDTO> dtoList = new ArrayList<AuditEventDTO>();
        for (Audit event : auditEvents) {
            dtoList.add(new AuditEventDTO(event));
        }

        return Response.ok(entityMapper.buildArrayResponse(AuditEventDTO.class, "history", dtoList, uriInfo.getQueryParameters())).build();
    }


    /**
     * Delete history (audit information) for a specific appointment.
     *
     * @param appointmentId
     *            appointment identifier
     * @return Response OK if deletion succeeds
     * @throws CalException
     */
    @DELETE
    @Path("/{id:[0-9][0-9]*}/history")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteAppointmentHistoryById(@PathParam("id") Long appointmentId) throws CalException {
        // Returns 200 with a fixed text once the audit manager returns; failures reach the caller
        // only as a CalException.
        auditManager.deleteAuditInformationForAppointment(appointmentId);
        return Response.ok("Audit information deleted").build();
    }

    // Setters
    public void setAppointmentDao(AppointmentDao appointmentDao) {
        // These setters replace the injected collaborators directly; setUriInfo lets a caller
        // supply the request context outside a JAX-RS request.
        this.appointmentDao = appointmentDao;
    }

    public void setBranchDao(BranchDao branchDao) {
        this.branchDao = branchDao;
    }

    public void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    public void setAppointmentSync(AppointmentSync appointmentSync) {
        this.appointmentSync = appointmentSync;
    }

    public void setAppointmentCustomerHelper(AppointmentCustomerHelper appointmentCustomerHelper) {
        this.appointmentCustomerHelper = appointmentCustomerHelper;
    }

    public void setAppointmentTimeZoneConverter(AppointmentTimeZoneConverter appointmentTimeZoneConverter) {
        this.appointmentTimeZoneConverter = appointmentTimeZoneConverter;
    }

    public void setEntityMapper(EntityMapper entityMapper) {
        this.entityMapper = entityMapper;
    }

    public void setAuditManager(AuditManager auditManager) {
        this.auditManager = auditManager;
    }

    public void setCacheEvictionHelper(CacheEvictionHelper cacheEvictionHelper) {
        this.cacheEvictionHelper = cacheEvictionHelper;
    }
}
