/*
 * Public REST resource for appointments. It reads, deletes and reschedules appointments by public
 * ID, and takes a callback that records a status pushed in by QP ID. Request scope gives each
 * request its own instance, with UriInfo injected per request and the DAOs, sync, audit and cache
 * helpers set through autowired setters. Reads and successful reschedules return an AppointmentDTO
 * enriched with customer data, shaped by the public EntityMapper from the request's query
 * parameters. Deletes and reschedules are written through the DAO, audited under the label
 * QP-PUBLIC and then pushed out through AppointmentSync, while rejected requests answer 400 or 404
 * with a one-field JSON msg body.
 */
package com.raltarel.qp.calendar.rest.pub;

import com.raltarel.qp.calendar.common.CalException;
import com.raltarel.qp.calendar.dao.AppointmentDao;
import com.raltarel.qp.calendar.dao.ResourceDao;
import com.raltarel.qp.calendar.manager.AuditManager;
import com.raltarel.qp.calendar.model.Appointment;
import com.raltarel.qp.calendar.rest.client.model.QPAppointment;
import com.raltarel.qp.calendar.rest.client.model.QPAppointmentStatus;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;
import com.raltarel.qp.calendar.rest.response.EntityMapper;
import com.raltarel.qp.calendar.sync.AppointmentSync;
import com.raltarel.qp.calendar.util.AppointmentCustomerHelper;
import com.raltarel.qp.calendar.util.QPAppointmentStatusUtil;
import com.raltarel.qp.calendar.util.TimeUtil;
import com.raltarel.qp.calendar.util.cache.CacheEvictionHelper;

import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("request")
@Path("/api/v1/appointments")
public class PubAppointmentEndpoint {

    Logger log = LoggerFactory.getLogger(PubBranchEndpoint.class);

	@Context
	UriInfo uriInfo;

	AppointmentDao appointmentDao;

	AppointmentSync appointmentSync;

	EntityMapper entityMapper;

	AppointmentCustomerHelper appointmentCustomerHelper;
	
	private ResourceDao resourceDao;

	AuditManager auditManager;

	private CacheEvictionHelper cacheEvictionHelper;
	

	@GET
	@Path("/{publicId}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAppointment(@PathParam("publicId") String publicId) throws CalException {
		// A CalException from the lookup is not caught here, so the registered ExceptionMapper
		// turns it into the response.
		Appointment appt = appointmentDao.findByPublicId(publicId);
		AppointmentDTO dto = appointmentCustomerHelper.enrichWithCustomer(appt);

        return Response.ok(entityMapper.buildResponse(dto, "appointment", uriInfo.getQueryParameters())).build();
	}


	@PUT
	@Path("/callback")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response appointmentStateCallback(QPAppointment qpAppointment) throws CalException {
        // The stored status is an integer, and QPAppointmentStatusUtil.from converts in both
        // directions: int to enum for the comparison, enum to int for storage.
        Appointment dbAppointment = appointmentDao.findByQpId(qpAppointment.getId());
        QPAppointmentStatus status = qpAppointment.getStatus();

        // A different status is stored and answered with 204. An equal status answers 304 without
        // writing anything.
        if (status != QPAppointmentStatusUtil.from(dbAppointment.getStatus().intValue())) {
            // new status
            dbAppointment.setStatus(QPAppointmentStatusUtil.from(status));
            appointmentDao.update(dbAppointment);
            return Response.noContent().build();
        }
        // same status no need to update
        return Response.notModified().build();
    }



	/**
	 * DELETE an Appointment based on its public ID.
	 * The delete will also be propagated to Orchestra.
	 * The delete will only be allowed if the Appointment has a state of CREATED, NO_SHOW, COMPLETE or CANCELLED.
	 */
	@DELETE
	@Path("{publicId}")
	public Response deleteByPublicId(@PathParam("publicId") String publicId) throws CalException {
	    Appointment entity = appointmentDao.findByPublicId(publicId);
	    // The stored integer is converted to the enum so it can be checked against the allowed
	    // delete states.
	    QPAppointmentStatus status = QPAppointmentStatusUtil.from(entity.getStatus().intValue());
	    if (isAllowedStatusForDelete(status)) {
	        return deleteAppointment(entity);
	    }
	    // ARRIVED and CALLED get their own messages. Any other state that is not allowed falls
	    // through to the generic message, which names the enum constant.
	    if (status.equals(QPAppointmentStatus.ARRIVED)) {
	        return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Appointment in state ARRIVED, unable to delete\"}").build();
	    }
        if (status.equals(QPAppointmentStatus.CALLED)) {
            return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Appointment in state CALLED, unable to delete\"}").build();
        }
        return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Appointment in non allowed state [" + status.name() + "], unable to delete\"}").build();
	
	}
	
	@PUT
    @Produces(MediaType.APPLICATION_JSON)
    @Path("{publicId}/reschedule")
    public Response rescheduleAppointmentByPublicId(@PathParam("publicId") String publicId, @QueryParam("start") String start,
            @QueryParam("end") String end) throws CalException {
        
        Appointment dbAppt = null;
                
        // Unlike getAppointment, a failed lookup is caught here and answered with 404, quoting the
        // requested public ID.
        try {
            dbAppt = appointmentDao.findByPublicId(publicId);
        } catch (CalException e ) {
            return Response.status(Status.NOT_FOUND).entity("{\"msg\":\"No Appointment found for publicId '" + publicId + "'\"}" ).build();
        }
        
        // The presence checks run before anything reads the branch or the resource: the time zone
        // below comes from the branch, and the schedule checks use the resource's ID and name.
        if (!validateHasResource(dbAppt)) {
            return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Cannot reschedule an Appointment that has no associated Resource\"}").build();
        }
        
        if (!validateHasBranch(dbAppt)) {
            return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Cannot reschedule an Appointment that has no associated Branch\"}").build();
        }
        
        if (!validateHasService(dbAppt)) {
            return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Cannot reschedule an Appointment that has no Service\"}").build();
        }

        // Both query strings are read as local times in the branch's zone and converted by
        // TimeUtil. Any exception thrown during that conversion becomes a 400 that echoes the raw
        // value received.
        TimeZone branchTz = dbAppt.getBranch().getFullTimeZone();
        
        DateTime startDt = null;
        DateTime endDt = null;

        try {
            startDt = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(start, branchTz);                                
        } catch (Exception e) {
            return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Invalid start date format, expects format: yyyy-MM-ddTHH:mm:ss. Actual: " + start + "\"}").build();
        }
        
        try {
            endDt = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(end, branchTz);            
        } catch (Exception e) {
            return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Invalid end date format, expects format: yyyy-MM-ddTHH:mm:ss. Actual: " + end + "\"}").build();
        }
        
        // The checks run in a fixed order: not in the past, start before end, allowed by the week
        // schedule, free of other bookings, and finally the appointment's own state. The first
        // check that fails decides the message.
        if(!validateNotInThePast(branchTz, startDt, endDt)) {
            return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Rescheduled start and end time cannot be in the past\"}").build();
        }

        if (!validateStartBeforeEnd(startDt, endDt)) {
            return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Rescheduled start time must be before the end time\"}").build();
        }

        if (!resourceDao.isResourceBookableAccordingToWeekSchedule(dbAppt.getResource().getId(), startDt, endDt)) {
            // The requested time must be allowed by the resource's week schedule(s)
            return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"The week schedule(s) of resource '" + dbAppt.getResource().getName() + "' does not allow a booking at " + start + " - " + end + "\"}").build();
        }
        
        // The appointment's own ID is passed along with the resource ID and the new interval.
        if (!resourceDao.isResourceAvailableForReschedule(dbAppt.getId(), dbAppt.getResource().getId(), startDt, endDt)) {
            return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Selected resource " + dbAppt.getResource().getName() + " is unavailable at " + start + " - " + end + "\"}").build();
        }
        
        // Check Appointment status
        if (dbAppt.getStatus().intValue() != QPAppointmentStatusUtil.from(QPAppointmentStatus.CREATED)) {
            // The stored integer is converted back to the enum so the message names the current
            // state.
            return Response.status(Status.BAD_REQUEST).entity("{\"msg\":\"Cannot update an Appointment in state " + QPAppointmentStatusUtil.from(dbAppt.getStatus().intValue()) + ". Only Appointments in state CREATED can be rescheduled" + "\"}").build();
        }

        // Wipe local cache before changing the state of the Appointment
        cacheEvictionHelper.wipeAffectedLocalDateTimesFromCache(dbAppt);

        // Create a snapshot of the state of the Appointment before updating it
        Appointment oldDbAppointment = new Appointment(dbAppt);
        
        // Passed all of the validation. Perform the reschedule.
        dbAppt.setStart(TimeUtil.toUTC(startDt));
        // The new times are stored after conversion with TimeUtil.toUTC. The cache wipe above ran
        // before these setters, while the appointment still held its old start and end.
        dbAppt.setEnd(TimeUtil.toUTC(endDt));
        // update returns the persisted instance, which replaces dbAppt so the audit, the sync and
        // the response all use it.
        dbAppt = appointmentDao.update(dbAppt);
        
        // The audit receives the updated appointment together with the copy taken before the
        // setters ran.
        auditManager.auditUpdate(dbAppt, oldDbAppointment, "QP-PUBLIC");

        // Propagate change to Orchestra
        appointmentSync.syncUpdatedAppointment(dbAppt);
        // The response is built the same way as in getAppointment.
        AppointmentDTO dto = appointmentCustomerHelper.enrichWithCustomer(dbAppt);
        return Response.ok(entityMapper.buildResponse(dto, "appointment", uriInfo.getQueryParameters())).build();
    }

    private boolean validateStartBeforeEnd(DateTime startDt, DateTime endDt) {
        // Equal instants are rejected: a start of 10:00 and an end of 10:00 compare as 0, so a
        // zero-length slot is refused.
        if (startDt.compareTo(endDt) >= 0) {
            return false;
        } else {
            return true;
        }
    }

    private boolean validateNotInThePast(TimeZone branchTz, DateTime startDt, DateTime endDt) {            
        // Rescheduled times need to be in the future
        DateTime now = DateTime.now(DateTimeZone.forID(branchTz.getID()));        
        if (startDt.compareTo(now) >= 0 && endDt.compareTo(now) >= 0) {
            return true;
        } else {
            return false;
        }
    }

    private boolean validateHasBranch(Appointment dbAppt) {
        if (dbAppt.getBranch() == null) {
            return false;
        } else {
            return true;
        }
    }

    private boolean validateHasResource(Appointment dbAppt) {

        if (dbAppt.getResource() == null) {
            return false;
        } else {
            return true;
        }
    }

    private boolean validateHasService(Appointment dbAppt) {
        // A null service list and an empty one both count as having no service.
        if (dbAppt.getServices() == null || dbAppt.getServices().size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    private boolean isAllowedStatusForDelete(QPAppointmentStatus status) {
	    return status.equals(QPAppointmentStatus.CREATED) || 
                status.equals(QPAppointmentStatus.NO_SHOW)||
                status.equals(QPAppointmentStatus.COMPLETE) ||
                status.equals(QPAppointmentStatus.CANCELLED);
    }

    private Response deleteAppointment(Appointment entity) throws CalException {
        
	    if (entity == null) {
	        return Response.status(Status.NOT_FOUND).build();
	    }
	    
        // These values are copied out before the row is deleted because the sync call after the
        // deletion needs them. resourceId stays null when there is no resource.
        Integer qpId = entity.getQpId();
        String publicId = entity.getPublicId();
        Long resourceId = null;
        if (entity.getResource() != null) {
            resourceId = entity.getResource().getId();
        }
        
		// The appointment is read again by ID to audit it and to supply the user name for the
		// sync, and getUserName returns null when this read finds nothing.
		Appointment dbAppointment = appointmentDao.findById(entity.getId());
		auditManager.auditDelete(dbAppointment, "QP-PUBLIC");
		
        // The audit runs before the delete, so the record it audits still exists.
        appointmentDao.deleteById(entity.getId());

		// Send delete to Orchestra
		appointmentSync.syncDeletedAppointmentToOrchestra(qpId, entity.getId(), publicId, resourceId, getUserName(dbAppointment));
		
        return Response.noContent().build();
    }
    
    private String getUserName(Appointment appointment) {
        if (appointment == null) {
            return null;
        }
        return appointment.getUserName();
    }

	@Autowired(required = true)
	public void setAppointmentDao(AppointmentDao appointmentDao) {
		this.appointmentDao = appointmentDao;

	}
	
	public void setUriInfo(UriInfo uriInfo) {
		this.uriInfo = uriInfo;
	}

	@Autowired
	public void setAppointmentSync(AppointmentSync appointmentSync) {
		this.appointmentSync = appointmentSync;
	}
	
	@Autowired
    public void setResourceDao(ResourceDao resourceDao) {
        this.resourceDao = resourceDao;
    }

	@Autowired
	public void setAppointmentCustomerHelper(AppointmentCustomerHelper appointmentCustomerHelper) {
		this.appointmentCustomerHelper = appointmentCustomerHelper;
	}

	/**
	 * The qualifier picks the publicEntityMapper bean, which sets how all responses from this
	 * resource are shaped.
	 */
	@Autowired
	@Qualifier("publicEntityMapper")
	public void setEntityMapper(EntityMapper entityMapper) {
		this.entityMapper = entityMapper;
	}


	@Autowired
	public void setAuditManager(AuditManager auditManager) {
		this.auditManager = auditManager;
	}
	
	@Autowired
    public void setCacheEvictionHelper(CacheEvictionHelper cacheEvictionHelper) {
        this.cacheEvictionHelper = cacheEvictionHelper;
    }
}
