/*
 * Serves the public branch API: read-only lookups of branches, their services, and available
 * dates, times and slots, plus a two-step reserve-then-confirm flow and a one-step book flow.
 * Handlers resolve the branch and service by public id and derive an appointment length from the
 * service and a customer count. The requested local date and time are turned into a UTC string
 * using the branch's full time zone, then passed to AppointmentController or
 * AppointmentProfileDao. New or changed appointments are pushed through AppointmentSync and
 * CustomerSync. Responses pass through AppointmentTimeZoneConverter and the public EntityMapper,
 * which both read the request's query parameters. Confirm only accepts an appointment that is
 * still at status 10.
 */
package com.raltarel.qp.calendar.rest.pub;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;
import static javax.ws.rs.core.Response.Status.NOT_FOUND;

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
import com.raltarel.qp.calendar.model.Branch;
import com.raltarel.qp.calendar.model.Customer;
import com.raltarel.qp.calendar.model.Service;
import com.raltarel.qp.calendar.rest.dto.AppointmentDTO;
import com.raltarel.qp.calendar.rest.dto.BookingInformationDTO;
import com.raltarel.qp.calendar.rest.response.EntityMapper;
import com.raltarel.qp.calendar.sync.AppointmentSync;
import com.raltarel.qp.calendar.sync.CustomerSync;
import com.raltarel.qp.calendar.util.AppointmentTimeZoneConverter;
import com.raltarel.qp.calendar.util.DurationUtil;
import com.raltarel.qp.calendar.util.SettingsUtil;
import com.raltarel.qp.calendar.util.TimeUtil;
import com.raltarel.qp.calendar.util.cache.CacheEvictionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
 * Request scope gives each HTTP request its own instance, so the injected UriInfo always describes
 * the request being handled.
 */
@Component
@Scope("request")
@Path("/api/v1/branches")
public class PubBranchEndpoint {
	Logger log = LoggerFactory.getLogger(PubBranchEndpoint.class);

	/**
	 * Used only by the confirm flow, to drop cached entries for the local date-times the
	 * appointment covers.
	 */
	@Autowired
	private CacheEvictionHelper cacheEvictionHelper;

	@Context
	UriInfo uriInfo;

	@Autowired(required=true)
	BranchDao dao;

	@Autowired(required=true)
	ServiceDao serviceDao;

	@Autowired(required=true)
	CustomerExternalDao customerDao;
	
	@Autowired(required=true)
	AppointmentDao appointmentDao;

	@Autowired
	AppointmentController appointmentController;

	@Autowired(required=true)
	AppointmentProfileDao appointmentProfileDao;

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
	SettingsUtil settingsUtil;
	
	@Autowired 
	AppointmentTimeZoneConverter appointmentTimeZoneConverter;
	
	@Autowired
	AuditManager auditManager;

	/**
	 * Holds a slot without any customer or booking details; confirmAppointment completes it later,
	 * and it accepts only appointments still at status 10.
	 */
	@POST
	@Path("/{branchPublicId}/services/{servicePublicId}/dates/{date}/times/{time}/reserve")
	@Produces(APPLICATION_JSON)
	public Response reserveAppointment(@PathParam("branchPublicId") String branchPublicId, @PathParam("servicePublicId") String servicePublicId,
		@PathParam("date") String date, @PathParam("time") String time) throws CalException {
		MultivaluedMap<String, String> params = uriInfo.getQueryParameters();

		Branch branch = dao.findByPublicId(branchPublicId);
		Service service = serviceDao.findByPublicId(servicePublicId);
		validateHasBranchAndService(branch, service);
		
		List<Service> servicesList = new ArrayList<Service>();
		servicesList.add(service);

		int numberOfCustomers = 1;
		// Only the first numberOfCustomers value counts, and a non-numeric value makes
		// Integer.parseInt throw NumberFormatException. Without the parameter, the length is
		// computed for one customer.
		if(params.containsKey("numberOfCustomers")) {
			numberOfCustomers = Integer.parseInt(params.get("numberOfCustomers").get(0));
		}

		Minutes duration = DurationUtil.calculateTotalDuration(service, numberOfCustomers);
		
		// The path date and time are read as local to the branch, and its full time zone turns
		// them into a UTC string that accounts for daylight saving. The raw date is still passed
		// on alongside it.
		String dstAdjustedDate = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(date, time, branch.getFullTimeZone());
		Appointment appointment = appointmentController.reserveAppointment(branch, servicesList, duration, dstAdjustedDate, date);
		appointmentSync.syncReservedAppointment(appointment);
		AppointmentDTO dto = new AppointmentDTO(appointment);
		// Shifts the DTO's times to the branch time zone, taking the query parameters into
		// account, before the mapper serialises it.
		appointmentTimeZoneConverter.applyTimeZoneFromBranch(dto, params);  
		return Response.ok(entityMapper.buildEntity(dto, params)).build();
	}
	
	@POST
	@Path("/appointments/{publicAppointmentId}/confirm")
	@Consumes(APPLICATION_JSON)
	@Produces(APPLICATION_JSON)
	public Response confirmAppointment(@PathParam("publicAppointmentId") String publicAppointmentId, BookingInformationDTO bookingInformationDTO) throws CalException {
		Appointment appt = appointmentDao.findByPublicId(publicAppointmentId);
		if (appt == null) { 
			throw new CalException("Specified appointment does not exist", CalExceptionCode.E142);
		}
		// 10 = reserved
		if (appt != null && appt.getStatus().intValue() != 10) {
			throw new CalException("Specified appointment is not in RESERVED state", CalExceptionCode.E460);
		}
		// Cache entries are wiped before any field changes, so they are computed from the reserved
		// appointment as it was stored.
		cacheEvictionHelper.wipeAffectedLocalDateTimesFromCache(appt);
		// The resolver may return null, and the appointment is then confirmed with an empty
		// customer list.
		Customer customer = customerResolver.identifyAndAssociateCustomer(bookingInformationDTO.getCustomer());
		List<Customer> customerList = new ArrayList<Customer>();
		if (customer != null) {
			customerList.add(customer);
		} 

		appt.setTitle(bookingInformationDTO.getTitle());
		appt.setNotes(bookingInformationDTO.getNotes());
		// After this the status is no longer 10, so confirming the same id a second time fails
		// with E460.
		appt.setStatus(20);

		// Only the numeric customer ids are stored on the appointment; the full Customer object is
		// added to the DTO separately below.
		List<Integer> customerIdList = new ArrayList<Integer>();
		for (Customer c : customerList) {
			customerIdList.add(c.getId().intValue());
		}
		appt.setCustomers(customerIdList);
		// The instance returned by update replaces appt, so the audit and sync calls work on what
		// update hands back.
		appt = appointmentDao.update(appt);
		auditManager.auditCreate(appt, "QP-PUBLIC");
		appointmentSync.syncCreatedAppointment(appt);
		// Sync and merge use the customer data from the request body. Merge also gets the resolved
		// customer, which may be null.
		customerSync.syncUpdatedCustomer(bookingInformationDTO.getCustomer());
		customerResolver.merge(bookingInformationDTO.getCustomer(), customer);

		AppointmentDTO dto = new AppointmentDTO(appt);
		if (customer != null) {
			dto.getCustomers().add(customer);
		}

		MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
		appointmentTimeZoneConverter.applyTimeZoneFromBranch(dto, params);  
		return Response.ok(entityMapper.buildEntity(dto, params)).build();
	}

	/**
	 * Creates the appointment in one step with its customer and booking details, instead of the
	 * reserve-then-confirm pair.
	 */
	@POST
	@Path("/{branchPublicId}/services/{servicePublicId}/dates/{date}/times/{time}/book")
	@Consumes(APPLICATION_JSON)
	@Produces(APPLICATION_JSON)
	public Response bookAppointment(@PathParam("branchPublicId") String branchPublicId, @PathParam("servicePublicId") String servicePublicId,
		@PathParam("date") String date, @PathParam("time") String time, BookingInformationDTO bookingInformationDTO) throws CalException {

		Branch branch = dao.findByPublicId(branchPublicId);
		Service service = serviceDao.findByPublicId(servicePublicId);

		// The customer is resolved before the branch and service checks, so this lookup runs even
		// when validation then throws E142.
		Customer customer = customerResolver.identifyAndAssociateCustomer(bookingInformationDTO.getCustomer()); 
		validateHasBranchAndService(branch, service);
		
		List<Service> servicesList = new ArrayList<Service>();
		servicesList.add(service);
		
		List<Customer> customerList = new ArrayList<Customer>();
		if (customer != null) {   
			customerList.add(customer);
		} 
		
		// Checked before the time conversion below, which needs a zone id such as the one in the
		// message.
		if (branch.getFullTimeZone() == null) {
			throw new CalException("Cannot book appointment, Branch has no full time zone specified, e.g. 'Europe/Stockholm' or similar", CalExceptionCode.E540);
		}
		
		// Here the customer count is the size of the resolved list, not a query parameter. It is 1
		// when a customer was found and 0 when none was.
		Minutes duration = DurationUtil.calculateTotalDuration(service, customerList.size());
			
		String dstAdjustedDate = TimeUtil.buildDSTAdjustedUTCDateForTimeZone(date, time, branch.getFullTimeZone());
		Appointment appointment = appointmentController.bookAppointment(branch, servicesList, duration, customerList, dstAdjustedDate, bookingInformationDTO, date);
		appointmentSync.syncCreatedAppointment(appointment);
		customerSync.syncUpdatedCustomer(bookingInformationDTO.getCustomer());
 
		customerResolver.merge(bookingInformationDTO.getCustomer(), customer);

		// The guard skips building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("Successfully booked appointment for " + appointment.getResource().getId() + " at " + appointment.getStart());
		}
		 

		AppointmentDTO dto = new AppointmentDTO(appointment);
		if (customer != null) {
			dto.getCustomers().add(customer);
		}
		
		appointmentTimeZoneConverter.applyTimeZoneFromBranch(dto, uriInfo.getQueryParameters());  
		return Response.ok(entityMapper.buildEntity(dto, uriInfo.getQueryParameters())).build();
	}

	/**
	 * A missing branch is reported before a missing service, and both use code E142.
	 */
	private void validateHasBranchAndService(Branch branch, Service service) throws CalException {
		if(branch == null) {
			throw new CalException("No branch was identified for the supplied ID", CalExceptionCode.E142);
		}
		
		if(service == null) {
			throw new CalException("No service was identified for the supplied ID", CalExceptionCode.E142);
		}
	}

	@GET
	@Path("/{branchPublicId}")
	@Produces(APPLICATION_JSON)
	public Response findByPublicId(@PathParam("branchPublicId") String branchPublicId) throws CalException {
		// Unlike the other handlers, a missing branch gives a plain 404 response rather than a
		// CalException.
		Branch entity = dao.findByPublicId(branchPublicId);
		if (entity == null){
			return Response.status(NOT_FOUND).build();
		}
		return Response.ok(entityMapper.buildResponse(entity, uriInfo.getQueryParameters())).build();
	}

	@GET
	@Path("/{branchPublicId}/services")
	@Produces(APPLICATION_JSON)
	public Response getServicesForBranch(@PathParam("branchPublicId") String branchPublicId) throws CalException {
		// Passing null skips the service lookup, so only the branch id is checked.
		verifyBranchAndService(branchPublicId, null);
		MultivaluedMap<String, String> params = uriInfo.getQueryParameters();
		List<Service> entities = serviceDao.getServicesForBranch(branchPublicId, params);
		return Response.ok(entityMapper.buildArrayResponse(Service.class, entities, params)).build();
	}

	@GET
	@Path("/{branchPublicId}/services/{servicePublicId}/dates")
	@Produces(APPLICATION_JSON)
	public Response getAvailableAppointmentDates(
		@PathParam("branchPublicId") String branchPublicId, 
		@PathParam("servicePublicId") String servicePublicId) throws CalException {
		verifyBranchAndService(branchPublicId, servicePublicId);
		MultivaluedMap<String, String> params = uriInfo.getQueryParameters();

		int numberOfCustomers = 1;
		if(params.containsKey("numberOfCustomers")) {
			numberOfCustomers = Integer.parseInt(params.get("numberOfCustomers").get(0));
		}

		Service service = serviceDao.findByPublicId(servicePublicId);
		Minutes duration = DurationUtil.calculateTotalDuration(service, numberOfCustomers);
		// The DAO receives the total length derived from the customer count, not the count itself.
		Set<LocalDate> entities = appointmentProfileDao.getAvailableAppointmentDates(branchPublicId, servicePublicId, duration);
		// The TreeSet returns the formatted dates in natural string order and collapses any that
		// format identically.
		SortedSet<String> isoDates = new TreeSet<String>();
		for (LocalDate ld : entities) {
			isoDates.add(TimeUtil.formatAsStringWithoutTimezone(ld.toDateTimeAtStartOfDay()));
		}
		return Response.ok(entityMapper.buildArrayResponse(String.class, "dates", isoDates, uriInfo.getQueryParameters())).build();
	}

	@GET
	@Path("/{branchPublicId}/services/{servicePublicId}/dates/{date}/times")
	@Produces(APPLICATION_JSON)
	public Response getAvailableAppointmentTimesForDateOnServiceAndBranch(
		@PathParam("branchPublicId") String branchPublicId, 
		@PathParam("servicePublicId") String servicePublicId, 
		@PathParam("date") String date) throws CalException {
		verifyBranchAndService(branchPublicId, servicePublicId);
		MultivaluedMap<String, String> params = uriInfo.getQueryParameters();

		int numberOfCustomers = 1;
		if(params.containsKey("numberOfCustomers")) {
			numberOfCustomers = Integer.parseInt(params.get("numberOfCustomers").get(0));
		}

		Service service = serviceDao.findByPublicId(servicePublicId);
		Minutes duration = DurationUtil.calculateTotalDuration(service, numberOfCustomers);
		SortedSet<String> entities = appointmentProfileDao.getAvailableAppointmentTimesForDate(branchPublicId, servicePublicId, date, duration);
		return Response.ok(entityMapper.buildArrayResponse(String.class, "times", entities, uriInfo.getQueryParameters())).build();
	}

	@GET
	@Path("/{branchPublicId}/services/{servicePublicId}/dates/{date}/slots")
	@Produces(APPLICATION_JSON)
	public Response getPossibleAppointmentTimesForDateOnServiceAndBranch(@PathParam("branchPublicId") String branchPublicId, @PathParam("servicePublicId") String servicePublicId, @PathParam("date") String date) throws CalException {
		verifyBranchAndService(branchPublicId, servicePublicId);
		MultivaluedMap<String, String> params = uriInfo.getQueryParameters();

		int numberOfCustomers = 1;
		if(params.containsKey("numberOfCustomers")) {
			numberOfCustomers = Integer.parseInt(params.get("numberOfCustomers").get(0));
		}

		// This slots endpoint gives the DAO the raw customer count instead of a computed duration,
		// unlike the times endpoint above.
		SortedSet<String> entities = appointmentProfileDao.getPossibleAppointmentTimesForDate(branchPublicId, servicePublicId, date, numberOfCustomers);
		return Response.ok(entityMapper.buildArrayResponse(String.class, "times", entities, uriInfo.getQueryParameters())).build();
	}
	
	@GET
	@Path("/{branchPublicId}/services/date/{date}")
	@Produces(APPLICATION_JSON)
	public Response getServicesProvidedOnDate(@PathParam("branchPublicId") String branchPublicId, @PathParam("date") String date) throws CalException {
		verifyBranchAndService(branchPublicId, null);
		List<Service> serviceList = appointmentProfileDao.getServicesProvidedOnDate(branchPublicId, date);
		return Response.ok(entityMapper.buildArrayResponse(Service.class, serviceList, uriInfo.getQueryParameters())).build();
	}

	@GET
	@Produces(APPLICATION_JSON)
	public Response listAll () throws CalException {
		// The same query parameters filter the DAO query and shape the mapper's output.
		Map<String, List<String>> params = uriInfo.getQueryParameters();
		return Response.ok(entityMapper.buildArrayResponse(Branch.class, dao.getAll(params), params)).build();
	}

	// the lookups are only done to check that the given ids exist
	private void verifyBranchAndService(String branchPublicId, String servicePublicId) throws CalException{
		// A null id skips that lookup, which is how the branch-only endpoints call this.
		if(branchPublicId != null){
			dao.findByPublicId(branchPublicId);
		}
		
		if(servicePublicId != null){
			serviceDao.findByPublicId(servicePublicId);
		}
	}
}
