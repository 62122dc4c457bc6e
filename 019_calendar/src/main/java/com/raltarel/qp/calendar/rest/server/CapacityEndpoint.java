/*
 * Serves the week schedule (capacity) REST resource: it searches, lists, reads, creates, updates
 * and deletes capacities, and it also returns an unsaved seven-day template. Create checks every
 * start and end time against the HH:mm pattern before anything reaches the DAO. Update first
 * merges the request's per-day block lists into the lists of the stored entity, then saves and
 * reads the entity back for the response. Delete is refused while any appointment profile refers
 * to the capacity. The request scope gives each request its own instance, so the SimpleDateFormat
 * field is never shared between requests.
 */
package com.raltarel.qp.calendar.rest.server;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.common.CalExceptionCode;
import com.raltarel.qp.calendar.dao.CapacityDao;
import com.raltarel.qp.calendar.model.AppointmentProfile;
import com.raltarel.qp.calendar.model.Capacity;
import com.raltarel.qp.calendar.model.CapacityBlock;
import com.raltarel.qp.calendar.model.CapacityDay;
import com.raltarel.qp.calendar.rest.response.EntityMapper;
import com.raltarel.qp.calendar.util.ResponseBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("request")
@Path("/v1/capacities")
public class CapacityEndpoint {
    private static final Logger log = LoggerFactory.getLogger(CapacityEndpoint.class);

    /**
     * A 24-hour hour:minute pattern, used only to check times; validateTimeAssignments makes it
     * strict before any parsing.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    @Context
    protected UriInfo uriInfo;

    @Autowired(required = true)
    CapacityDao dao;

    @Qualifier("internalEntityMapper")
    @Autowired
    EntityMapper entityMapper;

    @GET
    @Path("/search")
    @Produces(MediaType.APPLICATION_JSON)
    public Response find() throws CalException {
        final MultivaluedMap<String, String> criterias = uriInfo.getQueryParameters();
        ArrayList<Capacity> capacities = (ArrayList<Capacity>) dao.search(criterias);
        return Response.ok(entityMapper.buildDeepArrayResponse(Capacity.class, capacities, criterias)).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(Capacity entity) throws CalException {
        // Validation comes first, so a bad time aborts with E510 before the DAO sees the entity.
        validateTimeAssignments(entity);
        dao.create(entity);
        // The response is built from the request object itself, without query-parameter filtering.
        return Response.ok(entityMapper.buildEntityWithoutFiltering(entity)).build();
    }

    private void validateTimeAssignments(Capacity c) throws CalException {
        // Strict parsing rejects values such as "25:00" or "10:75" instead of rolling them over;
        // parseTime relies on this having been set.
        dateFormat.setLenient(false);

        parseTime(c.getStart());
        parseTime(c.getEnd());
        // Days whose block list is null are skipped; every block's start and end are checked the
        // same way as the capacity's own times.
        for (CapacityDay cd : c.getCapacityDays()) {
            if (cd.getCapacityBlocks() != null) {
                for (CapacityBlock cb : cd.getCapacityBlocks()) {
                    parseTime(cb.getStart());
                    parseTime(cb.getEnd());
                }
            }
        }
    }

    /**
     * The parsed value is thrown away and only success matters: "09:15" passes, while "9.15"
     * raises a ParseException that becomes CalException E510 quoting the bad text.
     */
    private void parseTime(String time) throws CalException {
        try {
            dateFormat.parse(time);
        } catch (ParseException e) {
            throw new CalException("Invalid time format [" + time + "]", CalExceptionCode.E510);
        }
    }

    @DELETE
    @Path("/{id:[0-9][0-9]*}")
    public Response deleteById(@PathParam("id") Long id) throws CalException {
        Capacity entity = dao.findById(id);

        if (entity == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        //Check which appointment profiles are using this capacity
        List<AppointmentProfile> appointmentProfiles = dao.getAppointmentProfilesForCapacity(entity.getId());
        // For example, one referencing profile is enough to refuse the delete, and the message
        // reports the schedule name and the count 1.
        if (appointmentProfiles.size() > 0) {
            // There are appointment profiles referencing this capacity so it cannot be deleted.
            return ResponseBuilder.serverError("error.delete.capacity", "Could not delete Week Schedule '{0}', is in use by {1} Appointment Profile(s)", entity.getName(), appointmentProfiles.size());
        } else {
            // Safe to delete.
            dao.deleteById(entity.getId());
            return Response.noContent().build();
        }
    }

    @GET
    @Path("/{id:[0-9][0-9]*}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response findById(@PathParam("id") Long id) throws CalException {
        Capacity entity = dao.findById(id);
        if (entity == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return Response.ok(entityMapper.buildDeepResponse(entity, uriInfo.getQueryParameters())).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response listAll() throws CalException {
        MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
        ArrayList<Capacity> all = (ArrayList<Capacity>) dao.getAll(params);
        // Unlike find, this passes the name "capacities" to the mapper along with the list.
        return Response.ok(entityMapper.buildDeepArrayResponse(Capacity.class, "capacities", all, params)).build();
    }

    @PUT
    @Path("/{id:[0-9][0-9]*}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(@PathParam("id") Long id, Capacity entity) throws CalException {
        // The id in the path always wins over any id in the request body.
        entity.setId(id);
        // The stored entity is needed for the block merge below, so a missing id ends in 404
        // before anything is changed.
        final Capacity storedEntity = dao.findById(id);
        if (storedEntity == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // The merge must happen before update so the saved entity carries the stored block lists.
        syncBlockedDayArrays(entity, storedEntity);
        entity = dao.update(entity);

        // Read back by id so the response shows the persisted state, unfiltered.
        return Response.ok(entityMapper.buildEntityWithoutFiltering(dao.findById(entity.getId()))).build();
    }

    /**
     * For each incoming day whose id matches a stored day, the incoming day takes over the stored
     * day's block list object, which is emptied and refilled with the request's blocks. For
     * example, stored day 3 with blocks [A, B] and incoming day 3 with [C] ends up holding the
     * stored list containing only [C]; if the incoming day has null blocks, it gets the stored
     * list emptied. Incoming days with no matching stored id keep their own lists.
     */
    private void syncBlockedDayArrays(Capacity entity, final Capacity storedEntity) {
        for (CapacityDay dayItem : entity.getCapacityDays()) {
            for (CapacityDay storedDayItem : storedEntity.getCapacityDays()) {
                if (storedDayItem.getId().equals(dayItem.getId())) {
                    List<CapacityBlock> capacityBlocks = dayItem.getCapacityBlocks();
                    dayItem.setCapacityBlocks(storedDayItem.getCapacityBlocks());
                    // Clearing first means stored blocks that are absent from the request are
                    // dropped rather than kept alongside the new ones.
                    dayItem.getCapacityBlocks().clear();
                    if (capacityBlocks != null) {
                        dayItem.getCapacityBlocks().addAll(capacityBlocks);
                    }
                }
            }
        }
    }

    @GET
    @Path("/template")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTemplate() throws CalException {

        // The template is never saved and is returned as is, without going through the
        // EntityMapper.
        Capacity capacity = buildCapacityTemplate();
        return Response.ok(capacity).build();
    }

    private Capacity buildCapacityTemplate() {
        Capacity capacity = new Capacity();

        capacity.setName("Capacity Template");
        capacity.setStart("");
        capacity.setEnd("");
        capacity.setCapacityDays(new ArrayList<CapacityDay>());

        // Weekdays 0 to 6 are created in order: 0 to 4 become available working days and 5 and 6
        // become unavailable non-working days, each with an empty block list.
        for (int weekday = 0; weekday < 7; weekday++) {
            CapacityDay capacityDay = new CapacityDay();
            capacityDay.setCapacityBlocks(new ArrayList<CapacityBlock>());
            capacityDay.setWeekdayId(weekday);

            if (weekday < 5) {
                capacityDay.setAsAvailableWorkingDay();
            } else {
                capacityDay.setAsUnavailableAndAsNonWorkingDay();
            }

            capacity.getCapacityDays().add(capacityDay);
        }

        return capacity;
    }
}
